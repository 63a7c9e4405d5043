/*
 * Runs the game's screens as a state machine keyed on the int field state. paint draws according
 * to it, update advances timers by it, and keyPressed and onDialogResult react according to it.
 * setState first calls leaveState to free the old state's resources. It may then divert the
 * request into animation state 39, keeping the real target in nextState, before building the new
 * state's dialog, menu and soft-key labels. update counts animTimer down and then calls
 * setState(nextState). States 40 and 41 load resources one step per update through loadStep and
 * loadBoardStep, and the drawing helpers share scratch rectangles and text buffers.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class GameCanvas {
    /**
     * Static flag read by drawSoftLabels. setState(1) sets it to 1 for the splash steps before the
     * last one, which hides the soft-key bar, and sets it back to 0 on the final step.
     */
    public static int splashMode = 0;
    /**
     * Track last requested through playMusic. It is kept even when sound is off, so applySettings,
     * keyPressed after a pause and update can restart it later; -1 means no music.
     */
    public int musicTrack = -1;
    /**
     * Text IDs of the right and left soft-key labels, where -1 hides a label and, in
     * drawSoftLabels, its half of the bar. keyPressed sends soft-key actions 17 and 18 through
     * mapSoftKey with these values.
     */
    private int rightLabel;
    /**
     * The saved* copies are taken by openMenu and restored by closeMenu, so the labels of the
     * interrupted screen come back when the menu closes.
     */
    private int savedRightLabel;
    private int leftLabel;
    private int savedLeftLabel;
    /**
     * Full height of the card drawn by drawCard. prepareCard recomputes it from the laid-out text,
     * and paint also uses it to place the card above the soft bar.
     */
    public int cardHeight = 10;
    /**
     * One rectangle per board square, allocated in the constructor. squareRects[0] also serves as
     * the corner zoom gauge: update animates its width and height between 0 and cornerSize, and
     * paint leaves out the board overlay while that width is below 2. drawTrade reuses the same
     * rectangles as its card grid.
     */
    public Rect[] squareRects = new Rect[40];
    /**
     * Outer board rectangle used by paint and drawBoardOverlay. drawTrade also overwrites it while
     * filling the two trade halves.
     */
    public Rect boardRect = new Rect();
    /**
     * Scratch rectangles shared by the drawing helpers. A helper that calls another one, as
     * drawPropertyManage calls drawGroupCards last, must be done with its own values first,
     * because the callee overwrites them.
     */
    public Rect tmpRect = new Rect();
    public Rect innerRect = new Rect();
    public Rect frameRect = new Rect();
    /**
     * Off-screen image of width by boardSize, created in loadBoardStep(0); drawBoardOverlay copies
     * its four edge strips onto the screen. releaseBoard drops it, and loadBoardStep then creates
     * a new image and a new painter for it.
     */
    public Image boardImage;
    public Painter boardPainter;
    /**
     * loadTimer collects elapsed milliseconds during the loading states, and one load step runs
     * each time it reaches loadDelay. loadDelay stays 0 in this class, so a step runs on every
     * update.
     */
    public int loadTimer = 0;
    public int loadDelay = 0;
    /**
     * Set by paint once the final splash animation has ended and the prompt text is drawn.
     */
    public static boolean promptShown = false;
    /**
     * Widths computed by computeTabWidths: tabWidth for ordinary player tabs and selectedTabWidth
     * for the focused one. tabTokensFit turns false when tabWidth is below half the token icon
     * width, and drawPlayerTabs then leaves tokens off the ordinary tabs.
     */
    private int tabWidth;
    private int selectedTabWidth;
    private boolean tabTokensFit;
    private Engine engine;
    private Board board;
    public GameController controller;
    public int musicTimer = 0;
    /**
     * Current screen state; drawing, updating and input all switch on it. Change it through
     * setState, except where the code restores a saved value on purpose without running enter
     * code.
     */
    public int state;
    /**
     * State before the last setState. It is recorded even when the transition was diverted through
     * animation state 39, in which case it reads 39.
     */
    private int previousState;
    /**
     * State interrupted by openMenu. closeMenu restores it, and so do the option and text screens
     * when they were reached from the in-game menu.
     */
    private int savedState;
    /**
     * inMenu stays true while the in-game menu owns the screen, including the option screens
     * opened from it. menuOpen is true while the menu Dialog is painted and receives keys.
     */
    public boolean inMenu;
    public boolean menuOpen;
    /**
     * Set by pause and cleared by resume. While it is set, paint asks playMusic to stop the game
     * music.
     */
    public boolean suspended = false;
    /**
     * delta is the time since the previous update, computed from the argument of update; lastTime
     * keeps that argument. In state 39 with fastForward set, update triples delta before using it.
     */
    private int delta;
    private int lastTime;
    /**
     * Splash progress 0..2. State 1 advances it each time animTimer runs out, and step 2 shows the
     * full title art with the sliding logo.
     */
    private int splashStep;
    /**
     * When false, state 18 skips its landing-information dialog and handles the result at once.
     * States 16 and 17, card action 9 and the turn menu set it per case.
     */
    public boolean showLandingInfo = true;
    /**
     * dialogOpen means the shared dialog is showing and takes the keys, and most timed state
     * changes in update wait until it is false. manageDialog marks a dialog opened from management
     * state 24, so that a result of -2 counts as closing it there.
     */
    public boolean dialogOpen;
    public boolean manageDialog;
    public Dialog dialog;
    public Dialog menu;
    public Dialog pauseDialog;
    public Particles particles;
    public BoardView boardView;
    /**
     * animPhase selects the sub-animation of state 39 and the menu slide in state 2. animTimer
     * counts down in most states and counts up in state 22, where it drives the card icon.
     */
    public int animPhase;
    public int animTimer;
    /**
     * Milliseconds kept in 0..749, wrapped on each update. Drawing code folds it into a triangle
     * wave, rising below 375 and falling above, for blinking rims and bouncing arrows.
     */
    public int blinkTimer;
    /**
     * Scratch data for the current animation. For the dice throw (phase 1) each die uses a block
     * of 8 ints at offset 0 or 8: face, start x and y, landing x and y, bounce height, resting x
     * and y. For token movement (phase 3), index 0 is the start square, 1 the end square plus 40
     * when the move wraps, and 2 stays 0 until the pass-GO payment is made.
     */
    public int[] animData = new int[16];
    /**
     * Real target of a transition diverted into state 39; update calls setState with it once
     * animTimer runs out. In state 41 it holds the state to enter after board loading, 9 or 10.
     */
    private int nextState;
    /**
     * Money shown on the player tabs, stepped toward each player's real money by updateMoney.
     * moneyTexts caches the formatted text and is refreshed only when the shown value changes.
     */
    private int[] displayedMoney = new int[4];
    private Text[] moneyTexts = new Text[4];
    /**
     * Horizontal center of the last tab drawn with the remember flag, one entry per player style
     * 0..3.
     */
    public int[] tabCenters = new int[4];
    private int tabGap;
    /**
     * Corner zoom: squareRects[0] grows or shrinks from zoomFrom to zoomTo over zoomDuration
     * milliseconds while zoomLeft counts down to 0. zoomDuration keeps its value after a run, and
     * expandCells and collapseCells read it to tell which direction was last started.
     */
    private int zoomFrom;
    private int zoomTo;
    private int zoomDuration;
    private int zoomLeft;
    /**
     * Key auto-repeat. The *Held fields count presses of left (action 4) and right (action 5) that
     * are still down. The *Repeat fields hold the milliseconds until the next repeat; keyPressed
     * starts them at 1000 on the first press and update reloads them with 50.
     */
    public int leftRepeat;
    public int rightRepeat;
    public int leftHeld;
    public int rightHeld;
    /**
     * Trade screen data: the two player indexes, the cursor (0..39 on the left grid, 40..79 on the
     * right), the phase, the acting side and flags for the button layout. tradeResume reopens a
     * trade already stored in Board, and tradeFromManage starts a trade from the managed player
     * instead of the current one.
     */
    public int[] tradePlayers = new int[2];
    public int tradeCursor;
    public int tradePhase;
    public int tradeSide;
    public boolean tradeProposing;
    public boolean tradeSingleButton;
    public boolean tradeResume;
    public boolean tradeFromManage;
    /**
     * Square highlighted in management state 24 and shown in build state 25; any value outside
     * 0..39 means no selection.
     */
    public int selectedSquare;
    /**
     * managedPlayer is the player whose holdings states 24 and 25 show. focusPlayer, when not -1,
     * picks that player on entering state 24 and marks the highlighted tab in the auction.
     */
    public int managedPlayer;
    public int focusPlayer;
    /**
     * Set while a queued auction from Board.queuedAuction runs. State 36 then skips resolving
     * debt, and setState does not start the phase-14 animation.
     */
    public boolean auctionQueued = false;
    public boolean auctionDone;
    public int auctionStep;
    public int auctionLastHuman;
    public int auctionBidder;
    /**
     * Static flag held true only around dialog.layout calls that should use the full screen width.
     */
    public static boolean fullWidthLayout = false;
    /**
     * Setup screen mode passed on to controller.startSetup. Mode 0 edits the player slots, mode 1
     * draws a menu list, and modes 2 and 3 show dice rolls; setState sets it to -1 before starting
     * a setup.
     */
    public int setupMode;
    /**
     * Row table of the list screens. drawMenuList reads item[0] as -1 for an empty row or, above
     * 0, a title text ID, and item[1] plus item[3] as a text ID or, with item[4] set, as a number.
     * Setup reads [row][3] as slot type and token, [10+n][0..1] as player n's dice and [14][1] as
     * a chosen player.
     */
    public int[][] menuItems = new int[16][5];
    /**
     * Highlighted row. menuScroll is the first row drawn when more than seven rows exist;
     * drawMenuList refreshes menuCount and menuScrollable on every draw.
     */
    public int menuCursor;
    public int menuScroll = 0;
    public int menuCount = 0;
    public boolean menuScrollable = false;
    private Sprite cardSprite;
    private Sprite cardIcon;
    private TextPanel cardPanel;
    private Image softBar;
    private Image bgTile;
    private Image title1;
    private Image title2;
    private Image title3;
    private Image title4;
    private Image logo;
    private Image barSelMid;
    private Image barSelLeft;
    private Image barSelRight;
    private Image barMid;
    public Image barLeft;
    private Image barRight;
    private Image arrowLeft;
    private Image arrowRight;
    private Image arrowUp;
    private Image arrowDown;
    private Image arrowLeftLit;
    private Image arrowRightLit;
    private Image arrowUpLit;
    private Image arrowDownLit;
    public Sprite tokens;
    private Sprite cardArrowUp;
    private Sprite cardArrowDown;
    public Sprite textArrowUp;
    public Sprite textArrowDown;
    public Sprite dice;
    public Sprite icons;
    public Sprite tabs;
    public Sprite keyHint;
    public Font shadowFont;
    public Font font;
    public Font titleFont;
    /**
     * Shared work buffers for the message being built; their content lasts only until the next
     * method writes them, and drawTrade and paint also read text as the previous menu entry.
     */
    public Text text;
    public Text valueText;
    public Text diceLabel;
    /**
     * Scrolling line drawn by drawTicker. update moves tickerX left and adds tickerWidth back once
     * a whole copy has left the screen.
     */
    public Text ticker;
    private int tickerWidth;
    /**
     * Arguments substituted into text 153 through replace; state 4 also fills them when its value
     * reaches 6.
     */
    public Text[] textArgs = new Text[3];
    public int tickerSize;
    private Rect textRect = new Rect();
    public int tickerY;
    public int tickerX;
    /**
     * Sub-pixel remainder below 64 for the ticker scroll, as described in update.
     */
    public int tickerFraction;
    public TextPanel textPanel;
    /**
     * Heights taken from loaded sprites in loadStep(12): the tab row, the soft-key bar and the
     * ownership marker.
     */
    public int tabHeight;
    public int softBarHeight;
    public int markerHeight;
    /**
     * Screen size and center, set once in loadStep(12).
     */
    public int width;
    public int height;
    public int centerX;
    public int centerY;
    /**
     * Board side (a multiple of 13), corner cell size and top-left position, set in loadStep(12)
     * and passed to controller.setBoard.
     */
    private int boardX;
    private int boardY;
    private int boardSize;
    private int cornerSize;
    /**
     * Index of the human whose turn the device last showed; -1 when no human is found. State 35
     * and the trade code call controller.aiTurn when the player about to act is a different human.
     */
    private int localPlayer;
    /**
     * While true, paint keeps track 1 playing unless the game is suspended or in the menu.
     */
    public boolean gameMusic;
    /**
     * Random face animation, picked in setState, for the dice held under the pointer while a human
     * drags them.
     */
    private int diceFace;
    /**
     * Set while the confirm key is held in state 39; update triples delta while it is set.
     */
    public boolean fastForward;
    /**
     * Height of the plain bar image, used to center row text vertically.
     */
    public int itemHeight;
    /**
     * Next step index of loading states 40 and 41.
     */
    private int loadIndex;
    /**
     * Shared label buffers. Methods load text into labelTexts[0] just before drawing it, and some
     * of them replace the element with a new Text.
     */
    public static Text[] labelTexts = new Text[5];
    /**
     * Buffer reused by numberText, so each call overwrites the previous result.
     */
    private static Text numberBuffer = new Text();
    public Image trialImage;

    /**
     * Averages two 0xRRGGBB colors channel by channel, rounding down. Each channel is masked
     * before adding so the sums cannot mix; the red sum is shifted right 17 and back 16, which
     * halves it and drops the carry. Example: red parts 0xFF and 0x01 sum to 0x1000000, and >>17
     * then <<16 gives 0x800000. Blending with 0 halves every channel.
     */
    public static int blend(int from, int to) {
        return ((from & 0xFF0000) + (to & 0xFF0000) >> 17 << 16)
                | ((from & 0xFF00) + (to & 0xFF00) >> 9 << 8)
                | ((from & 0xFF) + (to & 0xFF) >> 1);
    }

    /**
     * Linear blend of two colors by step out of steps: step 0 returns from and step equal to steps
     * returns to; steps must not be 0. Example: red 200 toward red 100 at step 1 of 4 gives (200*3
     * + 100*1)/4 = 175.
     */
    public static int lerpColor(int from, int to, int step, int steps) {
        int progress = steps - step;

        int red   = (((from >> 16) & 0xFF) * progress + ((to >> 16) & 0xFF) * step) / steps;
        int green = (((from >> 8)  & 0xFF) * progress + ((to >> 8)  & 0xFF) * step) / steps;
        int blue  = ((from & 0xFF) * progress + (to & 0xFF) * step) / steps;

        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Hatches the rectangle with 45-degree lines two pixels apart. The first loop starts lines on
     * the top edge and the second on the left edge below the corner; each line's length is cut
     * where it would pass the right or bottom edge. Example: width 10 and height 4 give a line of
     * length 3 from x 0, while the line from x 8 has only 1 pixel left before the right edge.
     */
    public static void drawFrame(Painter g, Rect rect) {
        for (int x = rect.x; x < rect.x + rect.width - 1; x += 2) {
            int step;

            if ((rect.x + rect.width - 1 - x) > (rect.height - 1)) {
                step = rect.height - 1;
            } else {
                step = rect.x + rect.width - 1 - x;
            }

            g.drawLine(x, rect.y, x + step, rect.y + step, 0);
        }

        for (int y = rect.y + 2; y < rect.y + rect.height - 1; y += 2) {
            int step;

            if ((rect.y + rect.height - 1 - y) > (rect.width - 1)) {
                step = rect.width - 1;
            } else {
                step = rect.y + rect.height - 1 - y;
            }

            g.drawLine(rect.x, y, rect.x + step, y + step, 0);
        }
    }

    /**
     * Draws size outlines growing outward one pixel at a time, shaded from color1 through color2
     * and back. weight is 2i up to the middle ring and 2(size-i) after it, so size 4 gives rings
     * weighted 2, 4, 2 and 0 out of 4: halfway, color2, halfway, then color1.
     */
    public final void drawStack(Painter g, Rect rect, int size, int color1, int color2) {
        int i;
        int offset;
        int weight;

        for (i = 1; i <= size; i++) {
            frameRect.setInset(rect, -i, -i);

            if ((offset = size - i * 2) < 0) {
                weight = size + offset;
            } else {
                weight = size - offset;
            }

            g.drawRect(frameRect, lerpColor(color1, color2, weight, size));
        }
    }

    /**
     * Draws size outlines outward from the rectangle, the innermost in color1 and the outermost in
     * color2, spaced evenly between. lerpColor divides by size-1, so size must be at least 2; the
     * callers here pass 2, which gives one ring of each color.
     */
    public final void drawRim(Painter g, Rect rect, int size, int color1, int color2) {
        for (int i = 1; i <= size; i++) {
            frameRect.setInset(rect, -i, -i);

            g.drawRect(frameRect, lerpColor(color1, color2, i - 1, size - 1));
        }
    }

    /**
     * The shadow font is drawn one pixel down and right first, so the main font lands on top of
     * it.
     */
    public final void drawText(Painter g, Text label, int x, int y) {
        this.shadowFont.draw(g, label, x + 1, y + 1);
        this.font.draw(g, label, x, y);
    }

    /**
     * Tiles bgTile over the whole screen. The loops run to the count inclusive, so a partial tile
     * covers the remainder: width 240 with 64-pixel tiles gives 4 columns covering 256 pixels.
     */
    public final void drawBackground(Painter g) {
        int countX = this.width / this.bgTile.getWidth();
        int countY = this.height / this.bgTile.getHeight();

        int x = 0;
        int y;

        for (int i = 0; i <= countX; i++) {
            y = 0;

            for (int j = 0; j <= countY; j++) {
                g.drawImage(this.bgTile, x, y);
                y += this.bgTile.getHeight();
            }

            x += this.bgTile.getWidth();
        }
    }

    /**
     * Maps step in 0..steps to a value between from and to. Curve 0 is linear; curves 1 and 2
     * remap step before the same linear blend, and curves 3 and 4 chain two eased halves. steps
     * must be positive.
     */
    public final int interpolate(int from, int to, int step, int steps, int curve) {
        int firstPart = steps * 3 / 5;
        int secondPart = steps - firstPart;
        switch (curve) {
            case 1:
                // Ease-in: step becomes steps - steps*r*5/(4*(r + steps/4)) with r = steps - step,
                // so it stays small early and reaches steps at the end. Example: steps 100 and
                // step 50 give 100 - 25000/300 = 100 - 83 = 17.
                step = steps - steps * (steps - step) * 5 / (steps - step + (steps >> 2) << 2);
                break;
            case 2:
                // Ease-out: step becomes steps*step*5/(4*(step + steps/4)), rising quickly and
                // then flattening. With steps 100, step 50 gives 25000/300 = 83 and step 100 gives
                // 100.
                step = steps * step * 5 / (step + (steps >> 2) << 2);
                break;
            case 3:
            case 4:
                {
                    // Split into two eased parts that overshoot the target by a tenth
                    int secondCurve;
                    int firstCurve;
                    if (curve == 3) {
                        secondCurve = 2;
                        firstCurve = 1;
                    } else {
                        firstCurve = 2;
                        secondCurve = 1;
                    }
                    // The first three fifths go from from to the overshoot point and the rest
                    // return to to with the other easing; curve 3 eases in then out, curve 4 the
                    // reverse. Example: 0 to 100 over 750 steps reaches 110 at step 450 and
                    // settles at 100 at step 750.
                    if (step >= firstPart) {
                        return interpolate(to + (to - from) / 10, to, step - firstPart, secondPart, secondCurve);
                    }
                    return interpolate(from, to + (to - from) / 10, step, firstPart, firstCurve);
                }
            default:
                break;
        }
        // Integer linear blend: step 0 returns from and step equal to steps returns to.
        return (from * (steps - step) + to * step) / steps;
    }

    /**
     * Plays a track once after stopping the current music. Only tracks 0 and 1 play; any other
     * value, -1 included, returns without touching the music. With sound off (options[0]) it stays
     * silent except in state 3, the screen that edits Engine.options.
     */
    public final void playJingle(int track) {
        if (track >= 0 && track < 2) {
            if (!Engine.options[0] && state != 3) {
                return;
            }
            Engine.stopMusic();
            Engine.play(track, 0);
            return;
        }
    }

    /**
     * Loops a track. The request is stored in musicTrack even when it cannot play, so later calls
     * can resume it, and a track that is already playing is not restarted. Tracks outside 0..1, -1
     * included, stop the music.
     */
    public final void playMusic(int track) {
        if (musicTrack != track) {
            musicTrack = track;
        }
        if (track >= 0 && track < 2) {
            if (!Engine.options[0] && state != 3) {
                return;
            }
            if (!Engine.isPlaying(track)) {
                Engine.stopMusic();
                Engine.play(track, -1);
            }
            return;
        }
        Engine.stopMusic();
    }

    /**
     * Saves the options, then applies options[0] to sound and music and options[3] to vibration.
     * When sound is on, music restarts from the stored musicTrack.
     */
    public final void applySettings() {
        Engine.saveOptions();
        Engine.setSoundEnabled(Engine.options[0]);
        if (Engine.options[0]) {
            playMusic(musicTrack);
        } else {
            Engine.stopMusic();
        }
        Engine.setVibrationEnabled(Engine.options[3]);
    }

    /**
     * Draws copies of the ticker side by side from tickerX until the screen width is covered, so
     * the line appears to loop as tickerX scrolls left. The do-while draws at least one copy;
     * without a ticker nothing is drawn.
     */
    public final void drawTicker(Painter g) {
        if (ticker == null) {
            return;
        }
        int x = tickerX;
        do {
            drawText(g, ticker, x, tickerY);
        } while ((x += tickerWidth) < width);
    }

    /**
     * Resets scrolling for the current ticker text: its width is measured once, it starts at the
     * screen center, and the sub-pixel accumulator is primed at 50 as described in update.
     */
    public final void startTicker(int y) {
        tickerWidth = font.width(ticker);
        tickerFraction = 50;
        tickerX = centerX;
        tickerY = y;
    }

    /**
     * Appends the text for ID first, then the text for ID second only when second is positive.
     * Both lookups go through numberText, whose buffer the next call overwrites, so each result is
     * concatenated before the next lookup.
     */
    public final void appendTicker(int first, int second) {
        ticker = ticker.concat(numberText(first));
        if (second <= 0) {
            return;
        }
        ticker = ticker.concat(numberText(second));
    }

    /**
     * Appends a ready label and then the text loaded for the ID number.
     */
    public final void appendTickerText(Text label, int number) {
        ticker = ticker.concat(label);
        ticker = ticker.concat(numberText(number));
    }

    /**
     * Draws everything over the board view: the cached board edges, ownership markers, blinking
     * rims, the state-24 navigation arrows with their touch areas, and the player tokens.
     */
    private void drawBoardOverlay(Painter g) {
        // Triangle wave from blinkTimer, going from 0 up to 375 and back down over 750 ms. bounce
        // scales it to 0..markerHeight, so blinkTimer 375 gives the full marker height.
        int phase = blinkTimer < 375 ? blinkTimer : 750 - blinkTimer;
        int bounce = markerHeight * phase * 2 / 750;
        if (boardImage != null) {
            int border;
            // While the corner zoom runs, the edge width follows the same interpolation that
            // update applies to squareRects[0]; otherwise it is the full corner size.
            if (zoomLeft > 0) {
                border = interpolate(zoomFrom, zoomTo, zoomDuration - zoomLeft, zoomDuration, 0);
            } else {
                border = cornerSize;
            }
            // Redraw the four board edges from the cached board image
            g.saveClip();
            g.setClip(boardRect.x, boardRect.y, boardRect.width, border + 1);
            g.drawImage(boardImage, boardRect.x, boardRect.y);
            // Each strip is one pixel wider than the border, and the side strips overlap the top
            // and bottom strips by one pixel, so no seam is left between them. The strips are
            // drawn top, left, bottom, right.
            g.setClip(boardRect.x, boardRect.y + border - 1, border + 1, boardRect.height - border * 2 + 2);
            g.drawImage(boardImage, boardRect.x, boardRect.y);
            g.setClip(boardRect.x, boardRect.y + boardRect.height - border - 1, boardRect.width, border + 1);
            g.drawImage(boardImage, boardRect.x, boardRect.y);
            g.setClip(boardRect.x + boardRect.width - border - 1, boardRect.y + border - 1, border + 1,
                    boardRect.height - border * 2 + 2);
            g.drawImage(boardImage, boardRect.x, boardRect.y);
            g.restoreClip();
        }
        for (int square = 0; square < 40; square++) {
            Rect rect = squareRects[square];
            // Owned squares get a marker outside the board edge: squares 0-9 below, 10-19 to the
            // left, 20-29 above and 30-39 to the right. The animation is the side's base plus
            // owner*4, so each owner has a set of four sprites.
            if (Board.owner(square) >= 0) {
                // In state 24 the managed player's markers bounce outward by the blink offset.
                int bouncing = state == 24 && Board.owner(square) == managedPlayer ? 1 : 0;
                int marker = Board.owner(square) << 2;
                if (square < 10) {
                    icons.setAnimation(28 + marker);
                    icons.draw(g, rect.x + (rect.width - icons.getWidth() >> 1), rect.y + rect.height + (bouncing != 0 ? bounce : 0));
                } else if (square < 20) {
                    icons.setAnimation(31 + marker);
                    icons.draw(g, rect.x - icons.getWidth() - (bouncing != 0 ? bounce : 0), rect.y + (rect.height - icons.getHeight() >> 1));
                } else if (square < 30) {
                    icons.setAnimation(29 + marker);
                    icons.draw(g, rect.x + (rect.width - icons.getWidth() >> 1), rect.y - icons.getHeight() - (bouncing != 0 ? bounce : 0));
                } else {
                    icons.setAnimation(30 + marker);
                    icons.draw(g, rect.x + rect.width + (bouncing != 0 ? bounce : 0), rect.y + (rect.height - icons.getHeight() >> 1));
                }
            }
            // Rims blink on squares changing hands (states 32 and 33) or offered in the trade
            // (state 34), the outer ring fading with the same triangle wave.
            if ((state == 33 || state == 32) && Board.newOwner(square) != Board.oldOwner(square) || state == 34 && Board.inTrade(square)) {
                drawRim(g, rect, 2, 16771584, lerpColor(0, 16771584, blinkTimer < 375 ? blinkTimer : 750 - blinkTimer, 375));
            }
        }
        // The state-24 selection gets a steady rim, the outer ring at half the inner color.
        if (state == 24 && selectedSquare >= 0 && selectedSquare < 40) {
            drawRim(g, squareRects[selectedSquare], 2, 16771584, blend(0, 16771584));
        }
        // Four arrows around the board center. An arrow is lit when the selected square lies on
        // the edge it points to, so a corner square lights two: left for 10..20, right for 30..39
        // and 0, up for 20..30 and down for 0..10.
        if (state == 24 && !dialogOpen) {
            int leftX;
            int rightX = (leftX = boardRect.x + (boardRect.width >> 2)) + (boardRect.width >> 1) - arrowRight.getWidth();
            int leftY;
            int rightY = leftY = boardRect.y + (boardRect.height - arrowLeft.getHeight() >> 1) + 10;
            int upX;
            int downX = upX = boardRect.x + (boardRect.width - arrowUp.getWidth() >> 1);
            int upY;
            int downY = (upY = boardRect.y + (boardRect.height >> 2) + 10) + (boardRect.height >> 1) - arrowDown.getHeight();
            if (selectedSquare >= 10 && selectedSquare <= 20) {
                g.drawImage(arrowLeftLit, leftX, leftY);
            } else {
                g.drawImage(arrowLeft, leftX, leftY);
            }
            if (selectedSquare < 30 && selectedSquare != 0) {
                g.drawImage(arrowRight, rightX, rightY);
            } else {
                g.drawImage(arrowRightLit, rightX, rightY);
            }
            if (selectedSquare >= 20 && selectedSquare <= 30) {
                g.drawImage(arrowUpLit, upX, upY);
            } else {
                g.drawImage(arrowUp, upX, upY);
            }
            if (selectedSquare >= 0 && selectedSquare <= 10) {
                g.drawImage(arrowDownLit, downX, downY);
            } else {
                g.drawImage(arrowDown, downX, downY);
            }
            // Touch areas 1-4 pad each arrow by 20 pixels; area 5 is the rectangle between the
            // arrows.
            Engine.addTouchArea(1, leftX - 20, leftY - 20, leftX + arrowLeft.getWidth() + 20, leftY + arrowLeft.getHeight() + 20);
            Engine.addTouchArea(2, rightX - 20, rightY - 20, rightX + arrowRight.getWidth() + 20, rightY + arrowRight.getHeight() + 20);
            Engine.addTouchArea(3, upX - 20, upY - 20, upX + arrowUp.getWidth() + 20, upY + arrowUp.getHeight() + 20);
            Engine.addTouchArea(4, downX - 20, downY - 20, downX + arrowDown.getWidth() + 20, downY + arrowDown.getHeight() + 20);
            Engine.addTouchArea(5, leftX + arrowLeft.getWidth() + 20, upY + arrowUp.getHeight() + 20, rightX - 20, downY - 20);
        }
        // Players are drawn starting with the one after the current player, so the current player
        // comes last and sits on top. stack counts players earlier in this order on the same
        // square, and a jailed player adds 4, which selects the inner layout of square 10 in
        // drawToken.
        for (int n = 0; n < Board.playerCount(); n++) {
            int index;
            if (!Board.player(index = (n + Board.currentIndex() + 1) % Board.playerCount()).bankrupt) {
                int position = Board.player(index).position;
                int stack = 0;
                for (int k = 0; k < n; k++) {
                    if (Board.player((k + 1 + Board.currentIndex()) % Board.playerCount()).position == position) {
                        stack++;
                    }
                }
                if (Board.player(index).inJail()) {
                    stack += 4;
                }
                // The current player's token uses sprite index+5, with sprite 9 drawn over it.
                if (index == Board.currentIndex()) {
                    drawToken(g, position, index + 5, stack);
                    drawToken(g, position, 9, stack);
                } else {
                    drawToken(g, position, index, stack);
                }
            }
        }
    }

    /**
     * Places one token on a square. Ordinary squares push later tokens outward from the board by
     * half a token each, squares 0, 20 and 30 use a two-by-two grid, and square 10 uses fixed
     * slots. Example: the third token on square 15 (stack 2) moves left by one full token width.
     */
    private void drawToken(Painter g, int square, int token, int stack) {
        Rect rect = squareRects[square];
        tokens.setAnimation(40 + token);
        int size = tokens.getWidth();
        int centerX = rect.x + (rect.width >> 1);
        int centerY = rect.y + (rect.height >> 1);
        int x = centerX - (size >> 1);
        int y = centerY - (size >> 1);
        if (square != 0 && square != 20 && square != 30) {
            if (stack != 0) {
                int shift = size * stack >> 1;
                if (square >= 0 && square <= 10) {
                    y += shift;
                } else if (square >= 10 && square <= 20) {
                    x -= shift;
                } else if (square >= 20 && square <= 30) {
                    y -= shift;
                } else if (square >= 30) {
                    x += shift;
                }
            }
        } else {
            // Corner grid: even stacks go a quarter width right and odd stacks a quarter left.
            // With more than two players all of them rise a quarter height, and stacks 2 and 3
            // drop half a height to form the second row.
            if ((stack & 1) != 0) {
                x -= rect.width >> 2;
            } else {
                x += rect.width >> 2;
            }
            if (Board.playerCount() > 2) {
                y -= rect.height >> 2;
            }
            if (stack > 1) {
                y += rect.height >> 1;
            }
        }
        // Jail corner: visitors along the edges, prisoners inside
        if (square == 10) {
            // Stacks 0-3 take fixed spots along the left and bottom edges. Stacks of 4 and more
            // fill a two-column grid from the top-right: stack 5 lands one token left of the right
            // edge at the top, and stack 6 starts the second row.
            if (stack == 0) {
                x = rect.x - 1;
                y = rect.y;
            } else if (stack == 1) {
                x = rect.x - 1;
                y = rect.y + (rect.height >> 1);
            } else if (stack == 2) {
                x = rect.x + (rect.width >> 1);
                y = rect.y + rect.height - size;
            } else if (stack == 3) {
                x = rect.x + rect.width - size;
                y = rect.y + rect.height - size;
            } else {
                int right = rect.x + rect.width - size;
                int top = rect.y + 1;
                x = right - size * (stack - 4 & 1);
                y = top + size * (stack - 4 >> 1);
            }
        }
        tokens.draw(g, x, y);
    }

    /**
     * A color equal to a player's color becomes that player's index, which drawTab uses as the tab
     * style; any other value passes through as the style. A jailed player's tab also gets the
     * style-7 layer.
     */
    public final void drawColorTab(Painter g, Rect rect, int color, int token) {
        for (int i = 0; i < 4; i++) {
            if (color == Board.playerColors[i]) {
                color = i;
            }
        }
        drawTab(g, rect.x, rect.y, rect.width, color, token, null, 2);
        if (color >= 0 && color < Board.playerCount() && Board.player(color).inJail()) {
            drawTab(g, rect.x, rect.y, rect.width, 7, token, null, 2);
        }
    }

    /**
     * Draws a tab of width w from three pieces of the tabs sprite chosen by style*3: a left cap,
     * middle tiles and a right cap. leftWidth is read right after frame `frame` is drawn. A token
     * icon sits at the left, centered when flag 2 is set or it is wider than the tab. Flag 1
     * right-aligns label before the right cap, and remember records the tab's center in tabCenters
     * for styles 0-3.
     */
    private void drawTabFull(Painter g, int x, int y, int w, int style, int token, Text label, int flags, boolean remember) {
        int frame = style * 3;
        tabs.setAnimation(1 + frame);
        int midWidth = tabs.getWidth();
        tabs.drawFrame(frame, g, x, y);
        int leftWidth = tabs.getWidth();
        tabs.setAnimation(2 + frame);
        int rightWidth = tabs.getWidth();
        // Style 7 is snapped down so the middle is a whole number of tiles: caps of 10 and tiles
        // of 8 turn w 103 into 100.
        if (style == 7 && (w - rightWidth - leftWidth) % midWidth != 0) {
            w = rightWidth + leftWidth + (w - rightWidth - leftWidth) / midWidth * midWidth;
        }
        tabs.draw(g, x + w - rightWidth, y);
        // The middle tiles are drawn under a clip that spans from the left edge to the right cap,
        // in absolute coordinates. The loop draws one tile past the span and the clip trims it;
        // when the area lies outside the current clip, the tiles are skipped.
        frameRect.set(x + g.originX, y + g.originY, w - rightWidth, tabHeight);
        if (frameRect.intersects(g.clip)) {
            g.clipTo(frameRect);
            tabs.setAnimation(1 + frame);
            int span = w - leftWidth - rightWidth;
            for (int i = 0; i < span + midWidth; i += midWidth) {
                tabs.draw(g, x + i + leftWidth, y);
            }
            g.restoreClip();
        }
        if (token >= 0 && token < 9) {
            icons.setAnimation(19 + token);
            if (icons.getWidth() <= w && (flags & 2) == 0) {
                icons.draw(g, x, y);
            } else {
                icons.draw(g, x - (icons.getWidth() - w >> 1), y);
            }
        }
        if ((flags & 1) != 0) {
            drawText(g, label, x + w - rightWidth - font.width(label), y + (tabHeight - font.height >> 1));
        }
        if (remember && style >= 0 && style < 4) {
            tabCenters[style] = x + (w >> 1);
        }
    }

    private void drawTab(Painter g, int x, int y, int w, int style, int token, Text label, int flags) {
        drawTabFull(g, x, y, w, style, token, label, flags, false);
    }

    private void drawTabSimple(Painter g, int x, int y, int w, int style, int token, Text label) {
        drawTabFull(g, x, y, w, style, token, label, 0, false);
    }

    /**
     * Splits the width left after one selected and n-1 ordinary tabs into n+1 equal gaps. Width
     * 480, selected 200, tab 80 and 4 players give (480-200-240)/5 = 8.
     */
    private void computeTabSpacing() {
        tabGap = width;
        tabGap -= selectedTabWidth;
        tabGap -= tabWidth * (Board.playerCount() - 1);
        tabGap /= Board.playerCount() + 1;
    }

    /**
     * Draws the tab row at the top. progress 0..750 moves the wide tab from previous to next:
     * extra starts as the full width difference, so previous is wide and next narrow at 0, and the
     * reverse at 750. Each tab starts at gap*(i+1) plus the widths already drawn, and the money
     * text appears only at progress 0 on previous. Bankrupt players use style 4, and jailed
     * players get the style-7 layer.
     */
    private void drawPlayerTabs(Painter g, int progress, int previous, int next) {
        int offset = 0;
        drawSeparator(g, 0);
        if (progress < 0) {
            progress = 0;
        }
        if (progress > 750) {
            progress = 750;
        }
        int extra = (selectedTabWidth - tabWidth) * (750 - progress) / 750;
        for (int i = 0; i < Board.playerCount(); i++) {
            Player player;
            int token = (player = Board.player(i)).token;
            boolean jailed = player.inJail();
            int style;
            if (player.bankrupt) {
                style = 4;
            } else {
                style = i;
            }
            int x = tabGap * (i + 1) + offset;
            if (i == previous) {
                drawTabFull(g, x, 2, tabWidth + extra, style, jailed ? -1 : token, null, 0, true);
                if (jailed) {
                    drawTabSimple(g, x, 2, tabWidth, 7, token, null);
                }
                if (progress == 0) {
                    if (jailed) {
                        drawTab(g, x, 2, selectedTabWidth, 5, -1, moneyTexts[i], 1);
                    } else {
                        drawTab(g, x, 2, selectedTabWidth, 5, token, moneyTexts[i], 1);
                    }
                }
                offset += tabWidth + extra;
            } else if (i == next) {
                drawTabFull(g, x, 2, selectedTabWidth - extra, style, !jailed && tabTokensFit ? token : -1, null, 0, true);
                if (jailed) {
                    drawTabSimple(g, x, 2, tabWidth, 7, tabTokensFit ? token : -1, null);
                }
                offset += selectedTabWidth - extra;
            } else {
                drawTabFull(g, x, 2, tabWidth, style, !jailed && tabTokensFit ? token : -1, null, 0, true);
                if (jailed) {
                    drawTabSimple(g, x, 2, tabWidth, 7, tabTokensFit ? token : -1, null);
                }
                offset += tabWidth;
            }
        }
    }

    /**
     * -2 keeps the current label on that side and -1 hides it.
     */
    public final void setSoftLabels(int right, int left) {
        if (right == -2) {
            right = rightLabel;
        }
        if (left == -2) {
            left = leftLabel;
        }
        rightLabel = right;
        leftLabel = left;
    }

    /**
     * Draws the soft-key bar and its labels, except in states 48 and 49 and during the early
     * splash steps. When one label is hidden, the bar is clipped to the other label's half, and
     * state 1 draws no bar when both are hidden. The Graphics clip is saved before the tiles and
     * restored after them.
     */
    private void drawSoftLabels(Painter g) {
        if (state != 48 && state != 49) {
            if (splashMode != 1) {
                int y = height - softBarHeight + (softBarHeight - titleFont.height >> 1);
                int tiles = 1 + width / softBar.getWidth();
                if (state != 1 || leftLabel != -1 || rightLabel != -1) {
                    int clipX = g.graphics.getClipX();
                    int clipY = g.graphics.getClipY();
                    int clipWidth = g.graphics.getClipWidth();
                    int clipHeight = g.graphics.getClipHeight();
                    if (rightLabel == -1) {
                        g.graphics.setClip(0, height - softBarHeight, width / 2, softBarHeight);
                    } else if (leftLabel == -1) {
                        g.graphics.setClip(width / 2, height - softBarHeight, width / 2, softBarHeight);
                    }
                    for (int i = 0; i < tiles; i++) {
                        g.drawImage(softBar, i * softBar.getWidth(), height - softBarHeight);
                    }
                    g.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                if (leftLabel >= 0) {
                    // State 45 takes the label from Lang in the menu's language instead of the
                    // loaded text table.
                    if (state == 45) {
                        Lang.text(menu.language, leftLabel, labelTexts[0]);
                    } else {
                        Engine.loadText(leftLabel, labelTexts[0]);
                    }
                    titleFont.draw(g, labelTexts[0], 20, y);
                }
                if (rightLabel >= 0) {
                    if (state == 45) {
                        Lang.text(menu.language, rightLabel, labelTexts[0]);
                    } else {
                        Engine.loadText(rightLabel, labelTexts[0]);
                    }
                    titleFont.draw(g, labelTexts[0], width - titleFont.width(labelTexts[0]) - 20, y);
                }
            }
            return;
        }
    }

    /**
     * True when either soft key shows label 256. hasMenuLabel and hasCloseLabel test 258 and 259
     * the same way, and keyPressed uses them to send action 13 to the side holding that label.
     */
    public final boolean hasBackLabel() {
        if (leftLabel != 256 && rightLabel != 256) {
            return false;
        }
        return true;
    }

    public final boolean hasMenuLabel() {
        if (leftLabel != 258 && rightLabel != 258) {
            return false;
        }
        return true;
    }

    public final boolean hasCloseLabel() {
        if (leftLabel != 259 && rightLabel != 259) {
            return false;
        }
        return true;
    }

    /**
     * Draws the trade screen: each half tinted in its player's color, the money box between them
     * with its arrows, the ticker or a hint line, both players' grids with offered items marked,
     * the player tabs, the acting side's buttons and, in phase 0, the dialog.
     */
    public final void drawTrade(Painter g) {
        int headerHeight = (tabHeight + 2) * 2 + font.height;
        for (int side = 0; side < 2; side++) {
            int left;
            int right = (left = side == 0 ? 0 : centerX) + centerX;
            int color;
            // The header uses the player color blended with 0, which halves it; the body uses the
            // color blended with 8421504.
            int dark = blend(color = Board.playerColors[tradePlayers[side]], 0);
            int light = blend(color, 8421504);
            this.boardRect.set(left, 0, right, headerHeight);
            g.fillRect(this.boardRect, dark);
            this.boardRect.set(left, headerHeight, right, height);
            g.fillRect(this.boardRect, light);
            g.drawLine(left, 0, left, height, dark);
            g.drawLine(right - 1, 0, right - 1, height, dark);
        }
        icons.setAnimation(0);
        for (int x = 0; x < width + icons.getWidth(); x += icons.getWidth()) {
            icons.draw(g, x, 0);
            icons.draw(g, x, tabHeight + font.height + 2 + 2);
        }
        drawTabSimple(g, centerX - 100, tabHeight + font.height + 2 + 2, 200, 6, -1, null);
        if (tradePhase >= 1) {
            // The money box shows the amount without its sign. Icon 7 on the left marks a negative
            // amount and icon 8 on the right a positive one.
            if (Board.tradeMoney() >= 0) {
                valueText = controller.format(Board.tradeMoney(), 256);
            } else {
                valueText = controller.format(-Board.tradeMoney(), 256);
            }
            font.draw(g, valueText, centerX - (font.width(valueText) >> 1), tabHeight + font.height + 2 + 2 + (tabHeight - font.height >> 1));
            if (Board.tradeMoney() < 0) {
                icons.setAnimation(7);
                icons.draw(g, (width - 200 >> 1) + 2 + 1, tabHeight + font.height + 2 + 2 + (tabHeight - icons.getHeight() >> 1));
            } else if (Board.tradeMoney() > 0) {
                icons.setAnimation(8);
                icons.draw(g, centerX + 100 - 2 - icons.getWidth(), tabHeight + font.height + 2 + 2 + (tabHeight - icons.getHeight() >> 1));
            }
        }
        if (tradePhase == 1) {
            Engine.removeTouchArea(5);
        }
        // The arrows beside the money box bounce only in phases 1 and 2, the only phases that add
        // touch areas 6 and 7 for them.
        int phase = blinkTimer < 375 ? blinkTimer : 750 - blinkTimer;
        int bounce = arrowLeft.getWidth() * phase * 2 / 750;
        if (tradePhase != 2 && tradePhase != 1) {
            bounce = 0;
        }
        int leftX = (width - 200 >> 1) - arrowLeft.getWidth() - 2 - bounce;
        int leftY = tabHeight + font.height + 2 + 2 + (tabHeight - arrowLeft.getHeight() >> 1);
        g.drawImage(arrowLeft, leftX, leftY);
        if (tradePhase == 2 || tradePhase == 1) {
            Engine.addTouchArea(6, leftX - 10, leftY - 10, leftX + arrowLeft.getWidth() + 10, leftY + arrowLeft.getHeight() + 10);
        }
        int rightX = (width + 200 >> 1) + 2 + bounce + 1;
        int rightY = leftY;
        g.drawImage(arrowRight, rightX, rightY);
        if (tradePhase == 2 || tradePhase == 1) {
            Engine.addTouchArea(7, rightX - 10, rightY - 10, rightX + arrowRight.getWidth() + 10, rightY + arrowRight.getHeight() + 10);
        }
        // The cursor spans both grids, with tradeCursor % 40 giving the square. A property under
        // the cursor shows the ticker, squares 7 and 22 show text 305, and otherwise phase 1 shows
        // text 173.
        if (tradeCursor >= 0 && tradeCursor < 80 && Board.group(tradeCursor % 40) > 0) {
            tickerY = tabHeight + 2;
            drawTicker(g);
        } else if (tradeCursor >= 0 && (tradeCursor % 40 == 7 || tradeCursor % 40 == 22)) {
            Engine.loadText(305, labelTexts[0]);
            drawText(g, labelTexts[0], (width - font.width(labelTexts[0])) / 2, tabHeight + 2);
        } else if (tradePhase == 1) {
            Engine.loadText(173, labelTexts[0]);
            drawText(g, labelTexts[0], (width - font.width(labelTexts[0])) / 2, tabHeight + 2);
        }
        // Each side's grid is drawn with the origin moved right by centerX+7 for side 1. Only
        // properties on the visible pages are drawn, each with touch ID 26+square, plus 40 on the
        // right grid. Squares 7 and 22 double as the slots for jail cards 0 and 1.
        for (int side = 0; side < 2; side++) {
            g.setOrigin((centerX + 7) * side, 0);
            for (int square = 0; square < 40; square++) {
                if (Board.group(square) > 0 && controller.pageOf(square) - 1 >= GameController.firstPage && controller.pageOf(square) - 1 <= GameController.lastPage) {
                    controller.drawSquare(g, squareRects[square], square, Board.owner(square) == tradePlayers[side], square == tradeCursor - side * 40);
                    Engine.addTouchRectOffset(26 + square + 40 * side, squareRects[square], g.originX, g.originY);
                }
            }
            controller.drawSquare(g, squareRects[7], 0, Board.player(tradePlayers[side]).hasJailCard(0), tradeCursor - side * 40 == 7);
            controller.drawSquare(g, squareRects[22], 0, Board.player(tradePlayers[side]).hasJailCard(1), tradeCursor - side * 40 == 22);
            // The jail-card slots take touches only when GameController.lastPage is 10.
            if (GameController.lastPage + 1 == 11) {
                Engine.addTouchRectOffset(33 + 40 * side, squareRects[7], g.originX, g.originY);
                Engine.addTouchRectOffset(48 + 40 * side, squareRects[22], g.originX, g.originY);
            }
        }
        g.setOrigin(0, 0);
        int barY = (tabHeight + 2 << 1) + font.height + 20 + 3 - 10 - 1;
        TextPanel.drawScrollBar(centerX - 8, barY - 6, -3 + (GameController.pageRows + GameController.pageGap) * 6 - GameController.pageGap, 6, 11, GameController.firstPage + 1);
        // One 170-pixel player tab per half. Tokens are hidden when selectedTabWidth is above 200,
        // which happens when computeTabWidths measured a label.
        int tabX = centerX - 200 >> 1;
        for (int side = 0; side < 2; side++) {
            int token = Board.player(tradePlayers[side]).token;
            if (selectedTabWidth > 200) {
                token = -1;
            }
            drawTabFull(g, tabX + 15, 4, 170, tradePlayers[side], token, moneyTexts[tradePlayers[side]], 1, true);
            if (tradePhase > 0 && side == tradeSide) {
                drawTabSimple(g, tabX + 15, 4, 170, 5, token, null);
            }
            // In phase 0 the right tab is highlighted and flanked by arrows with touch areas 1 and
            // 2.
            if (side == 1 && tradePhase == 0) {
                drawTabSimple(g, tabX + 15, 4, 170, 5, token, null);
                int arrowX = tabX - arrowLeft.getWidth() - 2 + 15;
                int arrowY = (tabHeight - arrowLeft.getHeight() >> 1) + 4;
                g.drawImage(arrowLeft, arrowX, arrowY);
                Engine.addTouchArea(1, arrowX - 10, arrowY - 10, arrowX + arrowLeft.getWidth() + 10, arrowY + arrowLeft.getHeight() + 10);
                int otherX = tabX + 200 + 2 - 15;
                int otherY = (tabHeight - arrowLeft.getHeight() >> 1) + 4;
                g.drawImage(arrowRight, otherX, otherY);
                Engine.addTouchArea(2, otherX - 10, otherY - 10, otherX + arrowRight.getWidth() + 10, otherY + arrowRight.getHeight() + 10);
            }
            tabX += centerX;
            g.setOrigin((centerX + 7) * side, 0);
            icons.setAnimation(4);
            for (int square = 0; square < 40; square++) {
                if (Board.group(square) > 0) {
                    if (square == tradeCursor - side * 40) {
                        controller.drawSquare(g, squareRects[square], square, Board.owner(square) == tradePlayers[side], true);
                        icons.setAnimation(4);
                    }
                    // Items on visible pages that are in the trade and owned by this side get an
                    // arrow pointing toward the other half.
                    if (controller.pageOf(square) >= GameController.firstPage + 1 && controller.pageOf(square) <= GameController.lastPage + 1 && Board.inTrade(square) && Board.owner(square) == tradePlayers[side]) {
                        if (side == 0) {
                            g.drawImage(arrowRight, squareRects[square].x + (squareRects[square].width - arrowRight.getWidth() >> 1),
                                    squareRects[square].y + (squareRects[square].height - arrowRight.getHeight() >> 1));
                        } else {
                            g.drawImage(arrowLeft, squareRects[square].x + (squareRects[square].width - arrowRight.getWidth() >> 1),
                                    squareRects[square].y + (squareRects[square].height - arrowRight.getHeight() >> 1));
                        }
                    }
                }
            }
            controller.drawSquare(g, squareRects[7], 0, Board.player(tradePlayers[side]).hasJailCard(0), tradeCursor - side * 40 == 7);
            controller.drawSquare(g, squareRects[22], 0, Board.player(tradePlayers[side]).hasJailCard(1), tradeCursor - side * 40 == 22);
            // Jail cards in the trade get the same arrow when page 10 is the last visible page.
            for (int card = 0; card < 2; card++) {
                if (Board.jailCardInTrade(card) && Board.player(tradePlayers[side]).hasJailCard(card) && GameController.lastPage >= 10) {
                    if (side == 0) {
                        icons.setAnimation(4);
                    } else {
                        icons.setAnimation(3);
                    }
                    int square = 22;
                    if (card == 0) {
                        square = 7;
                    }
                    if (side == 0) {
                        g.drawImage(arrowRight, squareRects[square].x + (squareRects[square].width - arrowRight.getWidth() >> 1),
                                squareRects[square].y + (squareRects[square].height - arrowRight.getHeight() >> 1));
                    } else {
                        g.drawImage(arrowLeft, squareRects[square].x + (squareRects[square].width - arrowLeft.getWidth() >> 1),
                                squareRects[square].y + (squareRects[square].height - arrowLeft.getHeight() >> 1));
                    }
                }
            }
            // The acting side gets two buttons at the positions of squares 0 and 10, labelled with
            // texts 159 and 160 while proposing and 157 and 158 otherwise. On the right half both
            // rectangles move 7 pixels left and are moved back after drawing, because the same
            // rectangles hold the grid positions. The buttons' touch IDs equal those of squares 0
            // and 10.
            if (tradeSide == side) {
                if (tradeProposing) {
                    text = Engine.getText(159);
                    valueText = Engine.getText(160);
                } else {
                    text = Engine.getText(157);
                    valueText = Engine.getText(158);
                }
                if (side == 1) {
                    squareRects[0].x -= 7;
                    squareRects[10].x -= 7;
                }
                drawTabSimple(g, squareRects[0].x, squareRects[0].y - 3, 240, 1, -1, null);
                drawText(g, text, squareRects[0].x + (squareRects[0].width - font.width(text) >> 1), squareRects[0].y + (squareRects[0].height - font.height >> 1));
                tmpRect.setInset(squareRects[0], -1, -1);
                Engine.addTouchRectOffset(26 + 40 * side, squareRects[0], g.originX, g.originY);
                // The second button is left out when proposing with a single button.
                if (tradeProposing && !tradeSingleButton || !tradeProposing) {
                    drawTabSimple(g, squareRects[10].x, squareRects[10].y - 3, 240, 1, -1, null);
                    drawText(g, valueText, squareRects[10].x + (squareRects[0].width - font.width(valueText) >> 1), squareRects[10].y + (squareRects[0].height - font.height >> 1));
                    tmpRect.setInset(squareRects[10], -1, -1);
                    Engine.addTouchRectOffset(36 + 40 * side, squareRects[10], g.originX, g.originY);
                }
                if (tradeCursor - side * 40 == 0 || tradeCursor - side * 40 == 10) {
                    drawRim(g, squareRects[tradeCursor - side * 40], 2, 16771584, blend(0, 16771584));
                }
                if (side == 1) {
                    squareRects[0].x += 7;
                    squareRects[10].x += 7;
                }
            }
            g.setOrigin(0, 0);
        }
        if (tradePhase == 0) {
            dialog.paintAt(g, width - dialog.getWidth() >> 1, tabHeight + (font.height >> 1) + 5);
        }
    }

    /**
     * Draws one property group's cards centered in the area. Cards are 112x150 unless the slots
     * (at least three) do not fit; then the width shares out the area and the height keeps a 53:40
     * ratio, so area 300, gap 5 and three slots give (300-20)/3 = 93 by 123. Mode 0 shades cards
     * by the managed player's ownership and shows houses and build or sell arrows. Mode 1 shades
     * them by any ownership and shows the owner's token.
     */
    private void drawGroupCards(Painter g, int group, int x, int y, int areaWidth, int areaHeight, int gap, int mode, int selected) {
        int cardH = 150;
        int cardW = 112;
        int count = Board.groupSize(group);
        int shown = count;
        int slots = count;
        if (count < 3) {
            slots = 3;
        }
        if ((112 + gap) * slots + gap > areaWidth) {
            cardH = (cardW = (areaWidth - (slots + 1) * gap) / slots) * 53 / 40;
        }
        // Centering uses the real card count while sizing uses at least three slots, so a two-card
        // group is not stretched.
        tmpRect.set(x + (areaWidth - (cardW + gap) * shown + gap >> 1), y + (areaHeight - cardH >> 1), cardW, cardH);
        int square = 0;
        for (int i = 0; i < shown; i++) {
            square = Board.nextInGroup(group, square);
            if (mode == 0) {
                // Mode 0 picks one of three fills: owned by the managed player with a houses value
                // other than -1, owned with -1, or not owned. Mode 1 uses any owner and
                // isMortgaged for the same three fills.
                if (Board.owner(square) == Board.managedIndex() && Board.houses(square) != -1) {
                    g.fillRect(tmpRect, 16777215);
                } else if (Board.owner(square) == Board.managedIndex() && Board.houses(square) == -1) {
                    g.fillRect(tmpRect, 10526880);
                } else {
                    g.fillRect(tmpRect, 8421504);
                }
            } else if (mode == 1) {
                if (Board.owner(square) >= 0 && !Board.isMortgaged(square)) {
                    g.fillRect(tmpRect, 16777215);
                } else if (Board.owner(square) >= 0 && Board.isMortgaged(square)) {
                    g.fillRect(tmpRect, 10526880);
                } else {
                    g.fillRect(tmpRect, 8421504);
                }
            }
            innerRect.setInset(tmpRect, 1, 1);
            g.drawRect(innerRect, 0);
            // In build state 25 each card is a touch target with ID 26+square.
            if (state == 25) {
                Engine.addTouchRect(26 + square, tmpRect);
            }
            // A houses value of -1 shows icon 49 instead of the card face. Color groups 1..8 get a
            // color band 28% of the card high, halved in color when not owned in the mode's sense,
            // above lines drawn every 2 pixels.
            if (Board.houses(square) == -1) {
                icons.setAnimation(49);
                icons.draw(g, tmpRect.x + (tmpRect.width - icons.getWidth() >> 1), tmpRect.y + (tmpRect.height - icons.getHeight() >> 1));
            } else if (group >= 1 && group <= 8) {
                innerRect.setInset(tmpRect, 3, 3);
                innerRect.height = cardH * 28 / 100;
                if (mode == 0 && Board.owner(square) == Board.managedIndex()) {
                    g.fillRect(innerRect, Board.groupColors[group]);
                } else if (mode == 1 && Board.owner(square) != -1) {
                    g.fillRect(innerRect, Board.groupColors[group]);
                } else {
                    g.fillRect(innerRect, blend(Board.groupColors[group], 0));
                }
                int lineColor = Board.isMortgaged(square) ? 8553090 : 11842740;
                for (int lineY = innerRect.y + innerRect.height + 2; lineY < tmpRect.y + tmpRect.height - 1 - 2 - gap; lineY += 2) {
                    g.drawLine(tmpRect.x + gap, lineY, tmpRect.x + tmpRect.width - 1 - gap, lineY, lineColor);
                }
            } else {
                // Other squares each get a fixed icon; a square not listed keeps the animation set
                // before.
                if (square == 12) {
                    icons.setAnimation(47);
                } else if (square == 28) {
                    icons.setAnimation(48);
                } else if (square == 5) {
                    icons.setAnimation(46);
                } else if (square == 15) {
                    icons.setAnimation(52);
                } else if (square == 25) {
                    icons.setAnimation(53);
                } else if (square == 35) {
                    icons.setAnimation(54);
                }
                icons.draw(g, tmpRect.x + (tmpRect.width - icons.getWidth() >> 1), tmpRect.y + (tmpRect.height - icons.getHeight() >> 1));
            }
            if (selected == square) {
                drawRim(g, tmpRect, 2, blend(16771584, 0), 16771584);
                if (mode == 0) {
                    // Build and sell arrows, with touch areas 3 and 4, appear only on the selected
                    // card in mode 0, each when Board reports the action possible.
                    if (Board.canBuild(square, false) != 0) {
                        int arrowX = tmpRect.x + (tmpRect.width - arrowUp.getWidth() >> 1);
                        int arrowY = tmpRect.y - arrowUp.getHeight();
                        g.drawImage(arrowUp, arrowX, arrowY);
                        Engine.addTouchArea(3, arrowX - 10, arrowY - 10, arrowX + arrowUp.getWidth() + 10, arrowY + arrowUp.getHeight() + 10);
                    }
                    if (Board.canSell(square, false) != 0) {
                        int arrowX = tmpRect.x + (tmpRect.width - arrowDown.getWidth() >> 1);
                        int arrowY = tmpRect.y + tmpRect.height;
                        g.drawImage(arrowDown, arrowX, arrowY);
                        Engine.addTouchArea(4, arrowX - 10, arrowY - 10, arrowX + arrowDown.getWidth() + 10, arrowY + arrowDown.getHeight() + 10);
                    }
                }
            }
            if (mode == 0 && Board.houses(square) > 0) {
                if (Board.houses(square) == Board.hotelLevel()) {
                    icons.setAnimation(45);
                } else {
                    icons.setAnimation(44);
                }
                if (Board.houses(square) == Board.hotelLevel()) {
                    icons.draw(g, tmpRect.x + (tmpRect.width - icons.getWidth() >> 1), tmpRect.y + (tmpRect.height - icons.getHeight() >> 1));
                } else {
                    // Houses are laid out in rows of two: 3 houses give 1 + (2>>1) = 2 rows, a
                    // pair and then one centered icon. Each row is centered in an equal share of
                    // the area below the color band.
                    int houses = Board.houses(square);
                    int rows = 1 + (houses - 1 >> 1);
                    int houseX = tmpRect.x + (tmpRect.width - icons.getWidth() >> 1);
                    int houseY = tmpRect.y + cardH * 28 / 100 + ((tmpRect.height - cardH * 28 / 100) / rows - icons.getHeight() >> 1);
                    int pairOffset = tmpRect.width >> 2;
                    // Houses are laid out two per row
                    while (houses > 0) {
                        if (houses > 1) {
                            icons.draw(g, houseX - pairOffset, houseY);
                            icons.draw(g, houseX + pairOffset, houseY);
                            houses -= 2;
                        } else {
                            icons.draw(g, houseX, houseY);
                            houses--;
                        }
                        houseY += (tmpRect.height - cardH * 28 / 100) / rows;
                    }
                }
            } else if (mode == 1 && Board.owner(square) >= 0) {
                icons.setAnimation(19 + Board.player(Board.owner(square)).token);
                icons.draw(g, tmpRect.x + (tmpRect.width - icons.getWidth() >> 1), tmpRect.y + (tmpRect.height - icons.getHeight() >> 1));
            }
            tmpRect.x += cardW + gap;
        }
    }

    /**
     * Draws the build screen: a header with the houses and hotels left and the house price, then
     * the property name and current rent, the player's money after the pending cost, the pending
     * cost itself, and the group's cards filling the space between.
     */
    private void drawPropertyManage(Painter g) {
        innerRect.set(0, 0, width, height);
        g.drawBox(innerRect, 0, 9458862);
        innerRect.set(0, 0, width, height - softBarHeight);
        int x = innerRect.x + 5;
        int y = innerRect.y + 5;
        icons.setAnimation(45);
        int rowHeight = icons.getHeight();
        icons.setAnimation(44);
        icons.draw(g, x, y + (rowHeight - icons.getHeight() >> 1));
        int housesX = x + (icons.getWidth() + 5);
        labelTexts[0] = new Text("x");
        // Without a limited supply both counts show 99.
        if (Board.limitedSupply()) {
            labelTexts[0] = labelTexts[0].appendInt(Board.housesLeft());
        } else {
            labelTexts[0] = labelTexts[0].appendInt(99);
        }
        drawText(g, labelTexts[0], housesX, y + (rowHeight - font.height >> 1));
        int hotelX = housesX + (font.width(labelTexts[0]) + 5 + 5);
        icons.drawFrame(45, g, hotelX, y);
        int hotelsX = hotelX + (icons.getWidth() + 5);
        labelTexts[0] = new Text("x");
        if (Board.limitedSupply()) {
            labelTexts[0] = labelTexts[0].appendInt(Board.hotelsLeft());
        } else {
            labelTexts[0] = labelTexts[0].appendInt(99);
        }
        drawText(g, labelTexts[0], hotelsX, y + (rowHeight - font.height >> 1));
        int leftEnd = hotelsX + (font.width(labelTexts[0]) + 5);
        int right = innerRect.x + innerRect.width - 5 - 1;
        valueText = controller.format(Board.housePrice(selectedSquare), 256);
        labelTexts[0] = new Text("=");
        labelTexts[0] = labelTexts[0].appendText(valueText);
        drawText(g, labelTexts[0], right - font.width(labelTexts[0]), y + (rowHeight - font.height >> 1));
        int priceX = right - (font.width(labelTexts[0]) + 5);
        icons.setAnimation(44);
        icons.draw(g, priceX - icons.getWidth(), y + (rowHeight - icons.getHeight() >> 1));
        // The divider sits halfway between the hotel count and the price group.
        int divider = leftEnd + (priceX - (icons.getWidth() + 5)) >> 1;
        g.drawLine(divider, y, divider, y + rowHeight, 7622535);
        g.drawLine(divider + 1, y, divider + 1, y + rowHeight, 15121915);
        int lineY = y + (rowHeight + 2);
        g.drawLine(innerRect.x + 5, lineY, innerRect.x + innerRect.width - 5 - 1, lineY, 7622535);
        g.drawLine(innerRect.x + 5, lineY + 1, innerRect.x + innerRect.width - 5 - 1, lineY + 1, 15121915);
        lineY += 4;
        lineY += 5;
        Engine.loadText(265 + selectedSquare, labelTexts[0]);
        drawText(g, labelTexts[0], innerRect.x + (innerRect.width - font.width(labelTexts[0])) / 2, lineY);
        int rentY = lineY + (font.height + 2);
        // Rent line: hotel level uses text 232 and other levels 227+houses; a negative houses
        // value shows text 155 instead.
        if (Board.houses(selectedSquare) >= 0) {
            valueText = controller.format(Board.rent(selectedSquare), 256);
            if (Board.houses(selectedSquare) == Board.hotelLevel()) {
                text = Engine.getText(232);
            } else {
                text = Engine.getText(227 + Board.houses(selectedSquare));
            }
            text = text.append(" ");
            text = text.appendText(valueText);
            drawText(g, text, innerRect.x + (innerRect.width - font.width(text) >> 1), rentY);
        } else {
            drawText(g, Engine.getText(155), innerRect.x + (innerRect.width - font.width(Engine.getText(155)) >> 1), rentY);
        }
        int cardsTop = rentY + (font.height + 2);
        // The shown money subtracts the cost still pending, giving the balance after the changes
        // are applied.
        valueText = controller.format(Board.managedPlayer().money - Board.pendingCost(), 256);
        text = Engine.join(Engine.getText(205), valueText);
        tmpRect.set(innerRect.x + 5, innerRect.y + innerRect.height - 6 - font.height - 1, innerRect.width - 10, font.height + 4);
        g.fillRect(tmpRect, 7622535);
        drawText(g, text, tmpRect.x + (tmpRect.width - font.width(text) >> 1), tmpRect.y + 2);
        int costY = tmpRect.y - 2;
        valueText = controller.format(Board.pendingCost(), 256);
        text = Engine.join(Engine.getText(206), valueText);
        drawTabSimple(g, tmpRect.x + (tmpRect.width - 300 >> 1), costY - tabHeight, 300, 6, -1, null);
        font.draw(g, text, tmpRect.x + (tmpRect.width - font.width(text) >> 1), costY - tabHeight + (tabHeight - font.height >> 1));
        // The cards get what remains between the rent line and the separator above the cost tab.
        int bottom = costY - (tabHeight + 2);
        int lineLeft = innerRect.x + 5;
        int lineRight = innerRect.x + innerRect.width - 5 - 1;
        g.drawLine(lineLeft, bottom, lineRight, bottom, 15121915);
        g.drawLine(lineLeft, bottom - 1, lineRight, bottom - 1, 7622535);
        bottom -= 4;
        drawGroupCards(g, Board.group(selectedSquare), innerRect.x, cardsTop, innerRect.width, bottom - cardsTop, 5, 0, selectedSquare);
    }

    /**
     * Draws the auction screen: player tabs in two columns, a header with the current bid and the
     * top bidder's token, the auctioned group's cards, the square's name and price at the bottom,
     * and the dialog in the space reserved under the header.
     */
    private void drawAuction(Painter g) {
        g.fillRect(null, 9458862);
        for (int i = 0; i < Board.playerCount(); i++) {
            // Even players sit in the left half and odd players in the right, two per row, each
            // 220-pixel tab centered in its half.
            int x = centerX - 220 >> 1;
            if ((i & 1) == 1) {
                x += centerX;
            }
            int y = 2 + (i >> 1) * (2 + tabHeight);
            // Bid status -1 gets the grey style 4. A positive status draws icon 50 on the tab and
            // a negative one icon 51, and focusPlayer gets the highlight layer.
            if (Board.bidStatus(i) != -1) {
                drawTabFull(g, x, y, 220, i, Board.player(i).token, moneyTexts[i], 1, true);
            } else {
                drawTab(g, x, y, 220, 4, Board.player(i).token, moneyTexts[i], 1);
            }
            if (i == focusPlayer) {
                drawTabSimple(g, x, y, 220, 5, -1, null);
            }
            if (Board.bidStatus(i) > 0) {
                icons.drawFrame(50, g, x, y);
            } else if (Board.bidStatus(i) < 0) {
                icons.drawFrame(51, g, x, y);
            }
        }
        // The header row lies below (playerCount+1)/2 rows of tabs.
        int y = 2 + (Board.playerCount() + 1 >> 1) * (2 + tabHeight);
        text = Engine.getText(181);
        text = text.append(" ");
        // Before a bid amount applies (status not 2 and no winner), the amount shows text 194 when
        // status is 1 and the auction is closed, otherwise text 391 twice.
        if (Board.auctionStatus() != 2 && Board.auctionWinner() == -1) {
            if (Board.auctionStatus() == 1 && Board.auctionClosed()) {
                text = text.appendText(Engine.getText(194));
            } else {
                text = text.appendText(Engine.getText(391));
                text = text.appendText(Engine.getText(391));
            }
        } else {
            valueText = controller.format(Board.currentBid(), 256);
            text = text.appendText(valueText);
        }
        drawSeparator(g, y);
        if (Board.topBidder() >= 0 && Board.topBidder() < Board.playerCount()) {
            drawTab(g, width - 80 - 2, y, 80, Board.topBidder(), Board.player(Board.topBidder()).token, null, 2);
        }
        font.draw(g, text, width - 80 - 2 - font.width(text) >> 1, y + (tabHeight - font.height >> 1));
        int top = y + (tabHeight + 2);
        // Space for four lines of shadow text plus 30 pixels is kept for the dialog between the
        // header and the cards.
        int reserved = 4 + shadowFont.height * 4 + 2;
        int dialogY = top;
        int cardsTop = top + (reserved + 30);
        cardsTop += 4;
        int bottom = height - softBarHeight - 2;
        valueText = controller.format(Board.price(Board.auctionSquare()), 256);
        text = Engine.join(Engine.getText(265 + Board.auctionSquare()), valueText);
        font.draw(g, text, width - font.width(text) >> 1, bottom - font.height);
        int cardsBottom = bottom - (font.height + 2);
        drawGroupCards(g, Board.group(Board.auctionSquare()), 0, cardsTop, width, cardsBottom - cardsTop, 5, 1, Board.auctionSquare());
        if (!dialogOpen && dialog.visible && !inMenu) {
            dialog.paintAt(g, width - dialog.getWidth() >> 1, dialogY);
        }
    }

    /**
     * Draws the player setup screen. Mode 1 shows a title over the menu list; other modes draw a
     * heading, one bar per player slot and, in mode 0, a bottom bar. Slot n keeps its type in
     * menuItems[2n+1][3] (0 when empty) and its token in menuItems[2n+2][3], and empty slots are
     * drawn only in mode 0. Touch area 6 is the top bar, 7+2n and 8+2n the halves of slot n, and
     * 15 the bottom bar.
     */
    private void drawPlayerSetup(Painter g) {
        if (setupMode == 1) {
            titleFont.draw(g, Engine.getText(26), width - titleFont.width(Engine.getText(26)) >> 1, 0);
            drawMenuList(g);
            return;
        }
        int barHeight = barLeft.getHeight();
        tmpRect.set(width - 438 >> 1, 2, 438, barHeight);
        if (setupMode == 0) {
            if (menuCursor == 0) {
                drawPlainBar(g, centerX - 219, tmpRect.y, 438, true);
            } else {
                drawPlainBar(g, centerX - 219, tmpRect.y, 438, false);
            }
            titleFont.draw(g, Engine.getText(78), width - titleFont.width(Engine.getText(78)) >> 1, tmpRect.y + (tmpRect.height - titleFont.height >> 1));
            Engine.addTouchArea(6, centerX - 219, tmpRect.y, centerX - 219 + 438, tmpRect.y + barLeft.getHeight());
        } else if (setupMode == 2) {
            titleFont.draw(g, Engine.getText(80), width - titleFont.width(Engine.getText(80)) >> 1, tmpRect.y + 18);
        } else if (setupMode == 3) {
            text = Engine.getText(81);
            icons.setAnimation(19 + Board.player(menuItems[14][1]).token);
            int total = 18 + icons.getWidth() + titleFont.width(text);
            icons.draw(g, width - total >> 1, tmpRect.y + (tmpRect.height - icons.getHeight() >> 1));
            titleFont.draw(g, text, 18 + icons.getWidth() + (width - total >> 1), tmpRect.y + 18);
        }
        int active = 0;
        for (int slot = 0; slot < 4; slot++) {
            int typeRow;
            int tokenRow = (typeRow = (slot << 1) + 1) + 1;
            if (setupMode == 0 || menuItems[typeRow][3] != 0) {
                Engine.loadText(96 + menuItems[typeRow][3], labelTexts[0]);
                int labelWidth = font.width(labelTexts[0]);
                tmpRect.y += tmpRect.height + 2;
                tmpRect.height = barHeight;
                if (menuCursor != typeRow && menuCursor != tokenRow && (setupMode != 3 || slot != menuItems[14][1])) {
                    drawBar(g, centerX - 219, tmpRect.y, 438, false, true);
                } else {
                    drawBar(g, centerX - 219, tmpRect.y, 438, true, true);
                }
                Engine.addTouchArea(6 + (slot << 1) + 1, centerX - 219, tmpRect.y, centerX, tmpRect.y + barLeft.getHeight());
                Engine.addTouchArea(6 + (slot << 1) + 2, centerX, tmpRect.y, centerX - 219 + 438, tmpRect.y + barLeft.getHeight());
                if (setupMode == 0) {
                    drawText(g, labelTexts[0], tmpRect.x + (centerX - labelWidth - tmpRect.x + arrowLeft.getWidth() >> 1), tmpRect.y + (tmpRect.height - font.height >> 1));
                }
                // The slot tab uses the running active count as its style, so occupied slots get
                // consecutive player colors; empty slots use grey style 4 without a token.
                drawTab(g, tmpRect.x + (tmpRect.width + centerX - 150 - tmpRect.x - arrowLeft.getWidth() >> 1), tmpRect.y + (tmpRect.height - tabHeight >> 1), 150,
                        menuItems[typeRow][3] != 0 ? active : 4, menuItems[typeRow][3] != 0 ? menuItems[tokenRow][3] : -1, null, 2);
                icons.setAnimation(51);
                if (menuItems[typeRow][3] != 0) {
                    // Mark tokens already chosen by an earlier player
                    for (int other = 0; other < slot; other++) {
                        int otherType;
                        int otherToken = (otherType = (other << 1) + 1) + 1;
                        if (menuItems[otherType][3] != 0 && menuItems[tokenRow][3] == menuItems[otherToken][3]) {
                            icons.draw(g, (width - icons.getWidth() - arrowLeft.getWidth() >> 1) + 109, tmpRect.y + font.height - 12);
                        }
                    }
                }
                if (setupMode == 0) {
                    int arrowY = tmpRect.y + (tmpRect.height >> 1) - (arrowLeft.getHeight() >> 1);
                    int bounce;
                    if (menuCursor != typeRow && menuCursor != tokenRow) {
                        bounce = 0;
                    } else {
                        int phase = blinkTimer < 375 ? blinkTimer : 750 - blinkTimer;
                        bounce = arrowLeft.getWidth() * phase * 2 / 750;
                    }
                    g.drawImage(arrowRight, centerX - 219 + bounce + 2, arrowY);
                    g.drawImage(arrowLeft, centerX + 219 - bounce - arrowLeft.getWidth() - 2, arrowY);
                } else if (animTimer < 1000 * (Board.playerCount() - active)) {
                    int quarter = width - 150 >> 3;
                    dice.setAnimation(6 + menuItems[10 + active][0] - 1);
                    int secondX;
                    int firstX;
                    // The dice sit right beside the tab when two of them fit in the side space;
                    // otherwise they are centered at one and three eighths of the width left over
                    // by the tab.
                    if (dice.getWidth() < quarter << 1) {
                        firstX = (secondX = (width - 150 >> 1) - dice.getWidth()) - dice.getWidth();
                    } else {
                        firstX = quarter - (dice.getWidth() >> 1);
                        secondX = quarter * 3 - (dice.getWidth() >> 1);
                    }
                    if (animTimer <= 1000 * (Board.playerCount() - active - 1)) {
                        dice.setAnimation(6 + menuItems[10 + active][0] - 1);
                        dice.draw(g, firstX, tmpRect.y + (tmpRect.height - dice.getHeight() >> 1));
                        dice.setAnimation(6 + menuItems[10 + active][1] - 1);
                        dice.draw(g, secondX, tmpRect.y + (tmpRect.height - dice.getHeight() >> 1));
                        // In mode 3 the player at menuItems[14][1] gets icon 50 between its dice.
                        if (active == menuItems[14][1] && setupMode == 3) {
                            icons.setAnimation(50);
                            icons.draw(g, firstX + secondX - icons.getWidth() + dice.getWidth() >> 1, tmpRect.y + (tmpRect.height - icons.getHeight() >> 1));
                        }
                    } else {
                        dice.setAnimation(12);
                        dice.setTime(animTimer % 1000);
                        int diceY = tmpRect.y + (tmpRect.height - dice.getHeight() >> 1);
                        dice.draw(g, firstX, diceY);
                        // The second die's rolling animation runs half a second ahead, so the two
                        // dice do not move in step.
                        dice.setTime((animTimer + 500) % 1000);
                        dice.draw(g, secondX, diceY);
                    }
                }
                if (menuItems[typeRow][3] != 0) {
                    active++;
                }
            }
        }
        tmpRect.y += tmpRect.height + 2;
        tmpRect.height = barHeight;
        if (setupMode == 0) {
            if (menuCursor == 9) {
                drawPlainBar(g, centerX - 219, tmpRect.y, 438, true);
            } else {
                drawPlainBar(g, centerX - 219, tmpRect.y, 438, false);
            }
            titleFont.draw(g, Engine.getText(79), width - titleFont.width(Engine.getText(79)) >> 1, tmpRect.y + (tmpRect.height - titleFont.height >> 1));
            Engine.addTouchArea(15, centerX - 219, tmpRect.y, centerX - 219 + 438, tmpRect.y + barLeft.getHeight());
            return;
        }
        if (setupMode == 3) {
            titleFont.draw(g, Engine.getText(10), width - titleFont.width(Engine.getText(10)) >> 1, tmpRect.y + 18);
        }
    }

    /**
     * Draws the list rows from menuItems. Rows take no touches while state 8 has the dialog or
     * menu open, except the last titled row when five or fewer rows exist. More than seven rows
     * get a scroll bar, and drawing then starts at menuScroll.
     */
    private void drawMenuList(Painter g) {
        int interactive = state == 8 && (dialogOpen || inMenu) ? 0 : 1;
        if (setupMode == 1 && interactive == 0 && GameController.trial) {
            textPanel.paint(g);
            return;
        }
        int count = 0;
        int last = -1;
        for (int i = 0; i < 16; i++) {
            if (menuItems[i][0] != -1) {
                count++;
                last = i;
            }
        }
        int barHeight = barLeft.getHeight();
        int rowHeight = barLeft.getHeight();
        tmpRect.set(width - 438 >> 1, 29, 438, barHeight);
        tmpRect.height = 14;
        menuCount = count;
        if (count > 7) {
            TextPanel.drawScrollBar(width - 16 - 2, tmpRect.y + tmpRect.height + 4, 7 * (rowHeight + 4) - 4, 7, count, this.menuScroll + 1);
            menuScrollable = true;
        } else {
            this.menuScroll = 0;
            menuScrollable = false;
        }
        // With scrolling, the end index adds last-count+1, the number of empty entries among
        // indexes 0..last, so empty rows do not count against the seven drawn.
        for (int row = this.menuScroll; row < (count > 7 ? 7 + this.menuScroll + (last - count + 1) : 16); row++) {
            int[] item;
            if ((item = menuItems[row])[0] != -1) {
                // With item[4] set the row shows text 408 followed by the number item[3]+item[1];
                // otherwise item[1]+item[3] is a text ID, so item[3] steps through consecutive
                // texts.
                if (item[4] != 0) {
                    Engine.loadText(408, labelTexts[0]);
                    labelTexts[0] = labelTexts[0].appendInt(item[3] + item[1]);
                } else {
                    Engine.loadText(item[1] + item[3], labelTexts[0]);
                }
                int textWidth = font.width(labelTexts[0]);
                tmpRect.y += tmpRect.height + 4;
                if (item[0] > 0 && count <= 5) {
                    tmpRect.height = rowHeight;
                    if (menuCursor == row) {
                        drawPlainBar(g, centerX - 219, tmpRect.y, 438, true);
                    } else {
                        drawPlainBar(g, centerX - 219, tmpRect.y, 438, false);
                    }
                    if ((interactive != 0 || row == last) && (!dialogOpen || inMenu)) {
                        Engine.addTouchArea(6 + row, centerX - 219, tmpRect.y, centerX - 219 + 438, tmpRect.y + barLeft.getHeight());
                    }
                } else {
                    tmpRect.height = barHeight;
                    if (menuCursor == row) {
                        drawPlainBar(g, centerX - 219, tmpRect.y, 438, true);
                    } else {
                        drawPlainBar(g, centerX - 219, tmpRect.y, 438, false);
                    }
                    if (interactive != 0 && (!dialogOpen || inMenu)) {
                        Engine.addTouchArea(6 + row, centerX - 219, tmpRect.y, centerX - 219 + 438, tmpRect.y + barLeft.getHeight());
                    }
                }
                int shift = 0;
                // Titled rows: with more than five rows, title and value share one line as "title:
                // value"; otherwise the title goes half a line above the value and the value half
                // a line below.
                if (item[0] > 0) {
                    if (count > 5) {
                        Engine.loadText(item[0], labelTexts[1]);
                        labelTexts[1] = labelTexts[1].appendText(new Text(": "));
                        labelTexts[0] = labelTexts[1].appendText(labelTexts[0]);
                        textWidth = font.width(labelTexts[0]);
                    } else {
                        Engine.loadText(item[0], labelTexts[1]);
                        int titleWidth = font.width(labelTexts[1]);
                        shift = font.height >> 1;
                        drawText(g, labelTexts[1], width - titleWidth >> 1, tmpRect.y + (itemHeight - font.height >> 1) - shift);
                    }
                }
                drawText(g, labelTexts[0], width - textWidth >> 1, tmpRect.y + (itemHeight - font.height >> 1) + shift);
                int hasArrows;
                if (item[0] > 0) {
                    hasArrows = 1;
                } else {
                    hasArrows = 0;
                }
                int middle = tmpRect.y + (tmpRect.height >> 1);
                // Titled rows get left and right arrows only when the list is interactive.
                if (hasArrows != 0 && interactive != 0) {
                    int arrowY = middle - (arrowLeft.getHeight() >> 1);
                    g.drawImage(arrowLeft, centerX - 219, arrowY);
                    g.drawImage(arrowRight, centerX + 219 - arrowRight.getWidth(), arrowY);
                }
            }
        }
        tmpRect.y += tmpRect.height + 4;
        tmpRect.height = barHeight;
    }

    /**
     * Draws a 400-pixel-wide card with its animated icon, a title chosen by deck, the laid-out
     * text panel at the bottom and a prompt above the card. A time of -1 shows the end of the icon
     * animation.
     */
    private void drawCard(Painter g, int x, int y, int card, int time) {
        tmpRect.set(x, y, 400, cardHeight);
        g.clipTo(tmpRect);
        g.drawBox(tmpRect, 0, 16777215);
        cardIcon.setAnimation(0);
        if (time == -1) {
            time = cardIcon.getDuration();
        }
        // A non-looping icon's time is wrapped modulo duration+3000, so each cycle restarts after
        // 3000 ms past the animation's end.
        if (!cardIcon.isLooping()) {
            time %= cardIcon.getDuration() + 3000;
        }
        // The icon is hidden in state 42 and during the slide-out phase 11 that follows state 42.
        if (state != 42 && (state != 39 || animPhase != 11 || previousState != 42)) {
            cardIcon.setTime(time);
            cardIcon.draw(g, x + 400 - cardIcon.getWidth() + 7, y + 15);
        }
        titleFont.draw(g, Engine.getText(card < 16 ? 306 : 307), x + 15, y + 8);
        if (cardPanel != null) {
            // The panel is painted with the origin at its position, so its own coordinates start
            // at 0; origin and clip are reset afterwards.
            g.setOrigin(x + 15, y + cardHeight - 8 - cardPanel.footerRect.height);
            cardPanel.paint(g);
        }
        g.setOrigin(0, 0);
        g.restoreClip();
        titleFont.draw(g, Engine.getText(10), x + (400 - titleFont.width(Engine.getText(10)) >> 1), (centerY >> 1) - 60);
    }

    /**
     * Prepares card number card, 0..15 for the first deck and 16..31 for the second. It loads the
     * icon at the order Board reports, picks the card's two text entries and lays them out,
     * growing the text area when needed, then sets cardHeight. In state 42, a variant from
     * Board.cardOrder(..., 4) enabled by options[7] replaces the card text with texts 419 and
     * 420+special.
     */
    private void prepareCard(int card) throws IOException {
        int special = -1;
        if (state == 42) {
            special = Board.cardOrder(card / 16, card % 16, 4);
        }
        if (!Engine.options[7]) {
            special = -1;
        }
        int textId;
        if (card < 16) {
            // Each card uses two resource IDs, so the order is doubled: order 3 gives resources
            // 2568 and 2569.
            int frame = Board.cardOrder(0, card, 3) << 1;
            cardIcon = Util.loadSprite(2562 + frame, -1, 2563 + frame, false);
            // Each card has two consecutive text IDs: 308+2*card in the first deck and
            // 340+2*(card%16) in the second. Both are joined with "||" when neither is empty.
            textId = 308 + card * 2;
        } else {
            int frame = Board.cardOrder(1, card - 16, 3) << 1;
            cardIcon = Util.loadSprite(2562 + frame, -1, 2563 + frame, false);
            textId = 340 + card % 16 * 2;
        }
        cardIcon.setAnimation(0);
        int textWidth = 385 - ((cardIcon.getFlags() & 4) != 0 ? 15 : cardIcon.getWidth());
        if (state == 42 && special != -1) {
            textWidth = 370;
        }
        int textHeight = 276 - titleFont.height;
        textRect.set(0, 0, textWidth, textHeight);
        cardPanel = null;
        cardPanel = new TextPanel(this);
        // In state 42 without a variant, the card takes effect at once through onDialogResult(0),
        // and previousState is then set to 22.
        if (state == 42 && special == -1) {
            onDialogResult(0);
            previousState = 22;
        }
        if (state == 42 && special != -1) {
            text = Engine.getText(419);
            text = text.append("||");
            text = text.appendText(Engine.getText(420 + special));
        } else if (Engine.getText(textId).length > 0 && Engine.getText(textId + 1).length > 0) {
            text = Engine.getText(textId);
            text = text.append("||");
            text = text.appendText(Engine.getText(textId + 1));
        } else if (Engine.getText(textId).length > 0) {
            text = Engine.getText(textId);
        } else {
            text = Engine.getText(textId + 1);
        }
        cardPanel.layout(shadowFont, text, textRect, cardArrowUp, cardArrowDown, 96);
        // The height needed is the line count times the line height plus 14 pixels. When it
        // exceeds the area, the panel is laid out again at that height, limited to 220.
        int needed = cardPanel.lineCount * Lang.lineHeight() + 4 + 10;
        if (textHeight < needed) {
            textHeight = needed;
            if (needed > 220) {
                textHeight = 220;
            }
            textRect.set(0, 0, textWidth, textHeight);
            cardPanel = new TextPanel(this);
            cardPanel.layout(shadowFont, text, textRect, cardArrowUp, cardArrowDown, 96);
        }
        // Card height adds three 8-pixel margins and the title line to the text area.
        cardHeight = textHeight + 8 + 8 + 8 + titleFont.height;
    }

    /**
     * Opens the in-game menu dialog. The interrupted state and labels are saved only on the first
     * opening, so reopening it after an options screen keeps the original values for closeMenu.
     * The right soft key becomes 259, which mapSoftKey turns into closeMenu.
     */
    private void openMenu() {
        Overlay.setVisible(true);
        menu.clear();
        menu.resetScroll();
        menu.addText(66);
        menu.addOption(62, 22);
        menu.addOption(16, 15);
        menu.addOption(19, 16);
        menu.addOption(20, 17);
        menu.addOption(60, 24);
        // Trial builds add option 443 with result 99 and label result 23 with text 21 instead of
        // 61.
        if (GameController.trial) {
            menu.addOption(443, 99);
            menu.addOption(21, 23);
        } else {
            menu.addOption(61, 23);
        }
        menu.select(0);
        menu.layout();
        menu.setColors(7153005, 9260733);
        menu.transparentColor = 16711935;
        if (!inMenu) {
            savedState = state;
            savedRightLabel = rightLabel;
            savedLeftLabel = leftLabel;
        }
        setSoftLabels(259, -1);
        menuOpen = true;
        inMenu = true;
        menuScroll = 0;
    }

    /**
     * Restores the saved state and labels by assignment rather than through setState, so no leave
     * or enter code runs.
     */
    private void closeMenu() {
        Overlay.setVisible(false);
        menuOpen = false;
        inMenu = false;
        state = savedState;
        setSoftLabels(savedRightLabel, savedLeftLabel);
    }

    /**
     * Creates the controller with this canvas and the 40 square rectangles. Tab widths start at
     * 200 and 80 until computeTabWidths runs with real text.
     */
    public GameCanvas(Engine engine, Board board) {
        gameMusic = false;
        itemHeight = 0;
        this.engine = engine;
        this.board = board;
        controller = new GameController(this, engine, board);
        for (int i = 0; i < 40; i++) {
            squareRects[i] = new Rect();
        }
        selectedTabWidth = 200;
        tabWidth = 80;
        tabTokensFit = true;
    }

    private void resetTicker() {
        ticker = new Text(256, tickerSize);
    }

    public final void init() throws IOException {
        startLoading();
    }

    /**
     * Enters loading state 40, after which update runs loadStep on each tick. lastTime is reset so
     * the first delta does not cover the whole time since start.
     */
    public final void startLoading() throws IOException {
        lastTime = Util.currentTime();
        delta = 0;
        setState(40);
    }

    /**
     * All three dialogs are created with the same mode, position and transparent color.
     */
    private Dialog createDialog() throws IOException {
        Dialog created;
        (created = new Dialog(engine, this, board)).create();
        created.setMode(1);
        created.setPosition(0);
        created.transparentColor = 16711935;
        return created;
    }

    /**
     * Runs one loading step; update calls it with indexes 1..12 in order. Later steps rely on
     * earlier ones: step 12 needs the icons from step 7 and the soft bar from step 4. A garbage
     * collection runs before every step.
     */
    public final int loadStep(int step) throws IOException {
        System.gc();
        switch (step) {
            case 1:
                Board.init(engine, this);
                break;
            case 2:
                Engine.loadSounds();
                break;
            case 3:
                {
                    Engine.loadTexts();
                    Lang.init(1);
                    tickerSize = Engine.getText(6).toInt();
                    // font is still null at this call, so no label width is measured yet; states 9
                    // and 10 compute the widths again with the fonts loaded.
                    computeTabWidths();
                    resetTicker();
                    // Every shared label buffer starts with text 6 loaded into it, so each holds a
                    // Text before its first use.
                    for (int i = 0; i < 5; i++) {
                        labelTexts[i] = Engine.loadText(6, labelTexts[i]);
                    }
                    for (int i = 0; i < 3; i++) {
                        textArgs[i] = Engine.loadText(6, textArgs[i]);
                    }
                    shadowFont = Engine.loadFont(0);
                    font = Engine.loadFont(1);
                    titleFont = Engine.loadFont(2);
                    break;
                }
            case 4:
                softBar = Util.loadImage(1025, true);
                break;
            case 5:
                cardArrowUp = Util.loadSprite(3076, -1, 3075, false);
                cardArrowDown = Util.loadSprite(3078, -1, 3077, false);
                textArrowUp = Util.loadSprite(3080, -1, 3079, false);
                textArrowDown = Util.loadSprite(3082, -1, 3081, false);
                keyHint = Util.loadSprite(3072, -1, 3073, true);
                barSelMid = Util.loadImage(2816, true);
                barSelLeft = Util.loadImage(2817, true);
                barSelRight = Util.loadImage(2818, true);
                barMid = Util.loadImage(2819, true);
                barLeft = Util.loadImage(2820, true);
                barRight = Util.loadImage(2821, true);
                itemHeight = barMid.getHeight();
                break;
            case 6:
                dice = Util.loadSprite(1539, -1, 1540, false);
                break;
            case 7:
                icons = Util.loadSprite(2304, -1, 2305, false);
                arrowLeft = Util.loadImage(1543, true);
                arrowRight = Util.loadImage(1544, true);
                arrowUp = Util.loadImage(1541, true);
                arrowDown = Util.loadImage(1542, true);
                arrowLeftLit = Util.loadImage(1547, true);
                arrowRightLit = Util.loadImage(1548, true);
                arrowUpLit = Util.loadImage(1545, true);
                arrowDownLit = Util.loadImage(1546, true);
                tabs = Util.loadSprite(2306, -1, 2307, false);
                break;
            case 8:
                bgTile = Util.loadImage(1536, false);
                break;
            case 9:
                for (int i = 0; i < 2; i++) {
                    Engine.loadSound(i, 6400 + i);
                }
                break;
            case 10:
                dialog = createDialog();
                controller.dialog = dialog;
                menu = createDialog();
                pauseDialog = createDialog();
                break;
            case 11:
                particles = new Particles(engine);
                particles.init();
                break;
            case 12:
                {
                    width = screenWidth();
                    height = screenHeight();
                    centerX = screenWidth() >> 1;
                    centerY = screenHeight() >> 1;
                    icons.setAnimation(0);
                    tabHeight = icons.getHeight();
                    softBarHeight = softBar.getHeight();
                    icons.setAnimation(28);
                    markerHeight = icons.getHeight();
                    // Space left for the board after two marker rows across, and after the tab
                    // row, the soft bar and two marker rows down.
                    int freeWidth = width - markerHeight * 2;
                    int freeHeight = height - tabHeight - softBarHeight - markerHeight * 2;
                    // Board side is a multiple of 13 so squares divide evenly
                    boardSize = Math.min(freeWidth - freeWidth % 13, freeHeight - freeHeight % 13);
                    // The corners take 22/160 of the side: a 390-pixel board, 30 units of 13, gets
                    // 53-pixel corners.
                    cornerSize = boardSize * 22 / 160;
                    boardX = width - boardSize >> 1;
                    // Centered horizontally, and vertically in the gap between the tab row and the
                    // soft bar.
                    boardY = tabHeight + (height - tabHeight - softBarHeight - boardSize >> 1);
                    boardView = new BoardView(engine, this, board);
                    break;
                }
            default:
                break;
        }
        return step;
    }

    /**
     * Runs one of the four board-loading steps called from state 41. The board image is created
     * only when missing, and its painter is rebuilt whenever it is null.
     */
    public final int loadBoardStep(int step) throws IOException {
        switch (step) {
            case 0:
                if (boardImage == null) {
                    boardImage = Image.createImage(width, boardSize);
                    boardPainter = null;
                }
                if (boardPainter == null && boardImage != null) {
                    boardPainter = new Painter(boardImage.getGraphics(), boardImage.getWidth(), boardImage.getHeight());
                }
                break;
            case 1:
                boardView.load();
                break;
            case 2:
                cardSprite = Util.loadSprite(2560, -1, 2561, false);
                break;
            case 3:
                tokens = Util.loadSprite(1537, -1, 1538, false);
                break;
            default:
                break;
        }
        return step;
    }

    /**
     * Drops the board resources when the title menu is entered through setState(2); loadBoardStep
     * recreates them for the next game.
     */
    public final void releaseBoard() {
        cardIcon = null;
        boardImage = null;
        if (boardView != null) {
            boardView.release();
        }
        cardSprite = null;
        tokens = null;
        System.gc();
        System.gc();
    }

    /**
     * Moves each shown balance toward the real one, but only once a game is running (state 12 or
     * later).
     */
    private void updateMoney() {
        if (state < 12) {
            return;
        }
        for (int i = 0; i < Board.playerCount(); i++) {
            int step = delta;
            int target = Board.player(i).money;
            int previous = displayedMoney[i];
            // While the token passes GO in the move animation (phase 3, payment not made, end
            // square 40 or more), or while moving backwards in state 16, the salary already
            // credited is held back so the tab does not run ahead of the animation. Ending on
            // square 0 holds back the GO bonus instead.
            if (i == Board.currentIndex() && (state == 39 && animPhase == 3 && animData[2] == 0 && animData[1] >= 40
                    || state == 16 && Board.currentPlayer().position < Board.currentPlayer().previousPosition)) {
                if (Board.currentPlayer().position == 0) {
                    target -= Board.goBonus();
                } else {
                    target -= Board.goSalary();
                }
            }
            if (previous != target) {
                // The default speed is one unit per millisecond. Gaps above 1000 move at gap/1000
                // per millisecond, so they close in about a second: a gap of 5000 with delta 40
                // steps by 200.
                if (Math.abs(Board.player(i).money - displayedMoney[i]) > 1000) {
                    step = Math.abs(Board.player(i).money - displayedMoney[i]) * delta / 1000;
                }
                if (displayedMoney[i] < target) {
                    displayedMoney[i] += step;
                    if (displayedMoney[i] > target) {
                        displayedMoney[i] = target;
                    }
                } else if (displayedMoney[i] > target) {
                    displayedMoney[i] -= step;
                    if (displayedMoney[i] < target) {
                        displayedMoney[i] = target;
                    }
                }
                // The text is formatted again only when the shown value changed.
                if (previous != displayedMoney[i]) {
                    moneyTexts[i] = controller.formatMoney(displayedMoney[i], false);
                }
            }
        }
    }

    /**
     * Drives the board view in two state-39 phases. In phase 13 the view stays on square 10 while
     * animTimer is below 4500, with a vibration as it passes 3000, and scrolls as it passes 5500.
     * In phase 14 the current token is placed for one duration and then moved during the next one.
     */
    private void updateBoardAnimations() {
        if (state == 39 && animPhase == 13) {
            if (animTimer < 4500) {
                boardView.focus(10);
                if (animTimer <= 3000 && animTimer + delta >= 3000) {
                    Engine.vibrate(500);
                }
            } else if (animTimer <= 5500 && animTimer + delta > 5500) {
                boardView.scrollTo(10, animTimer - 3000 - 1000 - 500);
            }
        }
        if (state == 39 && animPhase == 14) {
            if (animTimer < boardView.duration(Board.currentIndex(), 6)) {
                boardView.placeToken(Board.currentPlayer().position, Board.currentIndex() + Board.playerCount() + 1);
                return;
            }
            if (animTimer <= boardView.duration(Board.currentIndex(), 6) + boardView.duration(Board.currentIndex(), 5)) {
                boardView.moveToken(Board.currentPlayer().position, Board.currentIndex() + Board.playerCount() + 1, animTimer - boardView.duration(Board.currentIndex(), 6));
            }
        }
    }

    /**
     * Maps the current player's landing result to the next state once no dialog is open. Results 1
     * and 2 also open a dialog naming the token with text 405 or 406 and continue to state 15 when
     * the player rolls again, otherwise to state 31. Any unlisted result goes to state 37.
     */
    private void handleLanding() throws IOException {
        if (!dialogOpen) {
            int result;
            switch (result = Board.currentPlayer().landingResult()) {
                case 0:
                    setState(14);
                    return;
                case 1:
                case 2:
                    if (Board.currentPlayer().rollAgain) {
                        setState(15);
                    } else {
                        setState(31);
                    }
                    dialog.clear();
                    addDialogText(243);
                    text = Engine.join(Engine.getText(233 + Board.currentPlayer().token), Engine.getText(result == 1 ? 405 : 406));
                    addDialogLine(text);
                    addDialogText(408);
                    addDialogText(9);
                    dialogOpen = true;
                    return;
                case 3:
                    tradeResume = true;
                    tradeFromManage = false;
                    setState(23);
                    return;
                case 4:
                    setState(34);
                    return;
                case 5:
                    setState(32);
                    return;
                case 6:
                    setState(33);
                    return;
                case 11:
                    setState(19);
                    return;
                case 12:
                    setState(28);
                    return;
                default:
                    setState(37);
                    break;
            }
        }
    }

    /**
     * Advances time-based state once per frame, with now in milliseconds, and does nothing while
     * Engine.paused. The loading states only run their load steps. Otherwise key repeat, blink and
     * menu always advance; when no menu is up, the dialog, particles, board view, ticker, zoom,
     * money and state timers advance too.
     */
    public final void update(int now) throws IOException {
        if (Engine.paused) {
            return;
        }
        delta = now - lastTime;
        lastTime = now;
        // While musicTimer runs, Util.timerElapsed is called when it expires. Otherwise the
        // requested music is requested again each tick outside state 3, which restarts it if it
        // has stopped.
        if (musicTimer > 0) {
            musicTimer -= delta;
            if (musicTimer <= 0) {
                Util.timerElapsed();
            }
        } else if (state != 3 && musicTrack != -1) {
            playMusic(musicTrack);
        }
        if (state != 40 && state != 41) {
            // Auto-repeat for held left/right keys
            if (leftHeld > 0) {
                leftRepeat -= delta;
                if (leftRepeat <= 0) {
                    leftRepeat = 50;
                    // Repeats are sent as actions 19 and 20 rather than 4 and 5, so they do not
                    // raise leftHeld or rightHeld.
                    keyPressed(0, 19);
                }
            }
            if (rightHeld > 0) {
                rightRepeat -= delta;
                if (rightRepeat <= 0) {
                    rightRepeat = 50;
                    keyPressed(0, 20);
                }
            }
            blinkTimer += delta;
            // Wraps at 750; a value that went negative is clamped to 0.
            if (blinkTimer > 750) {
                blinkTimer %= 750;
            } else {
                blinkTimer = Math.max(0, blinkTimer);
            }
            // The menu animates even while open, but everything below is frozen while a menu is
            // up.
            menu.update(delta);
            if (!menuOpen && !this.inMenu) {
                dialog.update(delta);
                particles.update(delta);
                if (boardView != null) {
                    boardView.update(delta);
                }
                if (ticker != null && tickerWidth > 0) {
                    // tickerFraction is a sub-pixel accumulator. Each 64 ms of elapsed time moves the
                    // ticker 1 pixel, and the remainder below 64 is kept. startTicker seeds it
                    // with 50, so the first pixel moves after 14 ms.
                    tickerFraction += delta;
                    tickerX -= tickerFraction >> 6;
                    tickerFraction &= 0x3f;
                    if (tickerX + tickerWidth < 0) {
                        tickerX += tickerWidth;
                    }
                }
                // Zoom animation of squareRects[0]. Entering trade state 23 stops it where it
                // stands.
                if (zoomLeft > 0) {
                    if (state == 23) {
                        zoomLeft = 0;
                    } else {
                        zoomLeft -= delta;
                        zoomLeft = Math.max(zoomLeft, 0);
                        int size = interpolate(zoomFrom, zoomTo, zoomDuration - zoomLeft, zoomDuration, 0);
                        squareRects[0].height = size;
                        squareRects[0].width = size;
                    }
                }
                updateMoney();
                dice.setTime(now);
                updateBoardAnimations();
                // When a trial runs out, all dialogs are dropped and state 49 takes over.
                if (GameController.trial && GameController.trialOver) {
                    dialogOpen = false;
                    menu.clear();
                    dialog.clear();
                    setState(49);
                    return;
                }
                switch (state) {
                    case 1:
                    case 38:
                        // The title and final screens emit random particles and fireworks, about
                        // one emission per 75 ticks and one firework burst per 150.
                        if (splashStep == 2 || state == 38) {
                            if (Util.random(75) == 0) {
                                particles.emit(1, centerX, 0, (width >> 2) + Util.random(width >> 1), Util.random(centerY) + centerY, 16777215, 16777215, 1000, 8, 7);
                            }
                            if (Util.random(150) == 0) {
                                controller.fireworks(5, 20, 10);
                            }
                        }
                        // Each splash step lasts the 3000 ms set in setState(1); entering state 1
                        // again loads the next step's images.
                        if (state == 1) {
                            animTimer -= delta;
                            if (animTimer < 0) {
                                animTimer = 0;
                                if (splashStep < 2) {
                                    splashStep++;
                                    setState(1);
                                    return;
                                }
                            }
                            break;
                        }
                        if (Util.random(75) == 0) {
                            particles.emit(1, centerX, height, (width >> 2) + Util.random(width >> 1), Util.random(centerY) + 50, 16777215, 16777215, 300, 6, -1);
                            return;
                        }
                        break;
                    case 2:
                        gameMusic = false;
                        if (Util.random(75) == 0) {
                            particles.emit(1, centerX, height, (width >> 2) + Util.random(width >> 1), Util.random(centerY) + 50, 16777215, 16777215, 300, 6, -1);
                        }
                        if (animTimer > 0) {
                            animTimer -= delta;
                            if (animTimer <= 0) {
                                animTimer = 0;
                            }
                        }
                        // animPhase 6 with a 500 ms timer drives the bouncing arrows beside the
                        // title menu entry.
                        if (animTimer == 0) {
                            animPhase = 6;
                            animTimer = 500;
                        }
                        // The key hint plays once; keyPressed and setState restart it.
                        if (!keyHint.isFinished()) {
                            keyHint.setTime(keyHint.time + delta);
                            return;
                        }
                        break;
                    case 7:
                        // Setup mode 2 waits for its dice animation, then switches the setup to
                        // mode 3.
                        if (setupMode == 2) {
                            animTimer -= delta;
                            if (animTimer < 0) {
                                controller.startSetup(3);
                                return;
                            }
                        }
                        break;
                    // Once loading has entered state 9 or 10, the game begins: state 9 continues
                    // to 12, and state 10 to 11 with game music on.
                    case 9:
                        if (GameController.trial) {
                            Overlay.reset();
                            Overlay.setVisible(false);
                        }
                        setState(12);
                        return;
                    case 10:
                        gameMusic = true;
                        setState(11);
                        return;
                    // Start of a turn: game over goes to state 38, humans to 13 and others to 31.
                    case 11:
                    case 12:
                        if (Board.gameOver()) {
                            setState(38);
                            return;
                        }
                        if (Board.currentPlayer().human) {
                            setState(13);
                            return;
                        }
                        setState(31);
                        return;
                    case 14:
                        setState(15);
                        return;
                    // After the move, passing GO goes to state 17 for its dialog; otherwise state
                    // 18 runs with showLandingInfo cleared.
                    case 16:
                        if (!dialogOpen) {
                            if (Board.currentPlayer().passedGo()) {
                                setState(17);
                                return;
                            }
                            showLandingInfo = false;
                            setState(18);
                            return;
                        }
                        break;
                    // The card screen counts animTimer upward to drive the card icon.
                    case 22:
                        animTimer += delta;
                        return;
                    case 23:
                        // Trade phase 5 ends the trade. If the acting side's player is not
                        // localPlayer, controller.aiTurn shows its dialog; otherwise the result is
                        // handled at once. Phase 4 moves to 5 once its dialog has closed.
                        if (tradePhase == 5 && !dialogOpen) {
                            if (tradePlayers[tradeSide] != localPlayer) {
                                controller.aiTurn(localPlayer);
                                dialogOpen = true;
                                return;
                            }
                            onDialogResult(0);
                            return;
                        }
                        if (tradePhase == 4 && !dialogOpen) {
                            tradePhase = 5;
                            return;
                        }
                        break;
                    // State 24 counts animTimer down to 0 and stays in the state.
                    case 24:
                        if (animTimer > 0) {
                            animTimer -= delta;
                            if (animTimer < 0) {
                                animTimer = 0;
                                return;
                            }
                            break;
                        }
                        animTimer = 0;
                        return;
                    case 28:
                        controller.auctionTick();
                        return;
                    case 31:
                        handleLanding();
                        return;
                    case 32:
                    case 33:
                    // Ownership and trade messages return to state 31 once read.
                    case 34:
                        if (!dialogOpen) {
                            setState(31);
                            return;
                        }
                        break;
                    case 35:
                        if (!dialogOpen) {
                            setState(12);
                            return;
                        }
                        break;
                    // After debt handling, a queued auction runs next (state 30); otherwise state
                    // 35 follows.
                    case 36:
                        if (!dialogOpen) {
                            if (Board.queuedAuction(0) != -1) {
                                setState(30);
                                return;
                            }
                            setState(35);
                            return;
                        }
                        break;
                    // After a move: game over, debt (state 36) or state 35, once the dialog is
                    // gone.
                    case 37:
                        if (!dialogOpen) {
                            if (Board.gameOver()) {
                                setState(38);
                                return;
                            }
                            if (Board.currentPlayer().hasDebt()) {
                                setState(36);
                                return;
                            }
                            setState(35);
                            return;
                        }
                        break;
                    case 39:
                        if (fastForward) {
                            delta *= 3;
                        }
                        if (animPhase == 1 && animTimer < 2500 && animTimer + delta >= 2500) {
                            playJingle(-1);
                        }
                        if (Board.rolledDoubles() && animPhase == 1 && animTimer < 1650 && animTimer + delta >= 1650) {
                            playJingle(-1);
                        }
                        if (animPhase == 9 && animTimer <= 750 && animTimer + delta > 750) {
                            playJingle(-1);
                        }
                        // The countdown pauses while a dialog is open. It also pauses for a
                        // human's dice throw while animTimer is above 4000, which holds the 4001
                        // and 4002 waiting values until paint sets the timer to 3499.
                        if (!dialogOpen && (animTimer <= 4000 || !Board.currentPlayer().human || animPhase != 1)) {
                            animTimer -= delta;
                        }
                        if (animTimer <= 0) {
                            setState(nextState);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            return;
        }
        // Loading runs one step per elapsed loadDelay. State 40 runs loadStep for indexes 1..12,
        // then shows the language choice (45) when no language is set and state 0 otherwise. State
        // 41 runs loadBoardStep for 0..3 and then enters nextState.
        loadTimer += delta;
        if (loadTimer >= loadDelay) {
            int target = nextState;
            loadTimer = 0;
            if (state == 40) {
                loadStep(loadIndex);
                if (Engine.language < 0) {
                    target = 45;
                } else {
                    target = 0;
                }
            } else {
                loadBoardStep(loadIndex);
            }
            loadIndex++;
            if (loadIndex >= (state == 40 ? 13 : 4)) {
                setState(target);
            }
        }
    }

    /**
     * Tiles icon frame 0 across the width as a separator, one tile past the edge so the last
     * partial tile is covered.
     */
    private void drawSeparator(Painter g, int y) {
        icons.setAnimation(0);
        int step = icons.getWidth();
        for (int x = 0; x < width + step; x += step) {
            icons.draw(g, x, y);
        }
    }

    /**
     * Draws the frame for the current state, then layers, in order: soft keys, dice throw, card,
     * dice label, dialog, particles, menu and pause dialog. During loading only the progress bar
     * and the pause dialog are drawn.
     */
    public final void paint(Painter g) {
        // While gameMusic is set, painting keeps track 1 playing, and stops the music while
        // suspended or in the menu.
        if (gameMusic) {
            if (!suspended && !inMenu) {
                if (musicTrack != 1) {
                    playMusic(1);
                }
            } else {
                playMusic(-1);
            }
        }
        Lang.setGraphics(g.graphics);
        if (state != 40 && state != 41) {
            if (state != 0 && state != 50 && state != 45 && state != 46) {
                if (state == 1) {
                    // Title art is four image quarters placed by title3's size, or title1 centered
                    // when only it exists. On the last splash step the logo slides in from the
                    // left and drops from the center over the final 750 ms.
                    if (splashStep == 2) {
                        g.fillRect(null, 9458862);
                    } else {
                        g.fillRect(null, 14348512);
                    }
                    if (title2 != null) {
                        if (title1 != null) {
                            g.drawImage(title1, 0, 0);
                        }
                        g.drawImage(title2, title3.getWidth(), 0);
                        if (title3 != null) {
                            g.drawImage(title3, 0, title3.getHeight());
                        }
                        if (title4 != null) {
                            g.drawImage(title4, title3.getWidth(), title3.getHeight());
                        }
                    } else if (title1 != null) {
                        g.drawImage(title1, width - title1.getWidth() >> 1,
                                title1.getHeight() >= height ? height - title1.getHeight() : height - softBarHeight - title1.getHeight() >> 1);
                    }
                    if (splashStep == 2) {
                        int x = -width;
                        int y = -height;
                        if (animTimer <= 750) {
                            x = interpolate(-width, 0, 750 - animTimer, 750, 0);
                            y = interpolate(centerY, 0, 750 - animTimer, 750, 4);
                        }
                        g.drawImage(logo, x + (width - logo.getWidth() >> 1), y);
                        shadowFont.draw(g, Engine.getText(7), x + (width - shadowFont.width(Engine.getText(7)) >> 1), y + logo.getHeight() - 19 - (shadowFont.height >> 1));
                        // Once the splash timer runs out, the prompt appears and promptShown is
                        // set.
                        if (animTimer <= 0) {
                            keyHint.setAnimation(1);
                            keyHint.setTime(0);
                            titleFont.draw(g, Engine.getText(10), width - titleFont.width(Engine.getText(10)) >> 1, screenHeight() - softBarHeight - titleFont.height - keyHint.getHeight());
                            promptShown = true;
                        }
                    }
                } else if (state == 23) {
                    drawTrade(g);
                } else if (state == 28) {
                    drawAuction(g);
                } else if (state == 25) {
                    drawPropertyManage(g);
                } else if (state == 48) {
                    g.graphics.setClip(0, 0, Engine.displayWidth, Engine.displayHeight);
                    g.fill(0, 0, Engine.displayWidth, Engine.displayHeight, 0);
                    g.drawImageFlags(trialImage, 0, 0, 0);
                } else if (state == 49) {
                    g.graphics.setClip(0, 0, Engine.displayWidth, Engine.displayHeight);
                    g.fill(0, 0, Engine.displayWidth, Engine.displayHeight, 0);
                    g.drawImageFlags(trialImage, 0, 0, 0);
                } else if (state == 7) {
                    drawBackground(g);
                    drawPlayerSetup(g);
                } else if (state == 3) {
                    drawBackground(g);
                    titleFont.draw(g, Engine.getText(16), width - titleFont.width(Engine.getText(16)) >> 1, 0);
                    drawMenuList(g);
                } else if (state != 70 && state != 4 && state != 5) {
                    if (state == 8) {
                        drawBackground(g);
                        titleFont.draw(g, Engine.getText(26), width - titleFont.width(Engine.getText(26)) >> 1, 0);
                        drawMenuList(g);
                    } else if (state == 2) {
                        gameMusic = false;
                        if (title1 != null) {
                            g.drawImage(title1, 0, 0);
                            if (title2 != null) {
                                g.drawImage(title2, title3.getWidth(), 0);
                            }
                            if (title3 != null) {
                                g.drawImage(title3, 0, title3.getHeight());
                            }
                            if (title4 != null) {
                                g.drawImage(title4, title3.getWidth(), title3.getHeight());
                            }
                            g.drawImage(logo, width - logo.getWidth() >> 1, 0);
                        } else {
                            g.fillRect(null, 9458862);
                            g.drawImage(logo, width - logo.getWidth() >> 1, 0);
                        }
                        shadowFont.draw(g, Engine.getText(7), width - shadowFont.width(Engine.getText(7)) >> 1, logo.getHeight() - 19 - (shadowFont.height >> 1));
                        Text current = menu.selectedText();
                        if (!keyHint.isFinished()) {
                            keyHint.draw(g, width - keyHint.getWidth() >> 1, height - softBarHeight - keyHint.getHeight() - 60);
                            keyHint.draw(g, width - keyHint.getWidth() >> 1, height - softBarHeight - keyHint.getHeight() * 2 - titleFont.height - 60);
                        }
                        // animPhase 7 and 8 slide the entries for 250 ms after a left or right
                        // press: the new entry comes in from one side while the previous entry,
                        // kept in text, leaves by the other.
                        if (animTimer > 0 && (animPhase == 7 || animPhase == 8)) {
                            // Slide the old and new menu entries past each other
                            int slide = interpolate(0, titleFont.height * 2, 250 - animTimer, 250, 0);
                            if (animPhase == 7) {
                                titleFont.draw(g, current, interpolate(-titleFont.width(current), width - titleFont.width(current) >> 1, 250 - animTimer, 250, 0),
                                        height - softBarHeight - titleFont.height - keyHint.getHeight() - titleFont.height * 2 + slide);
                                Text previousText = this.text;
                                titleFont.draw(g, previousText, interpolate(width - titleFont.width(previousText) >> 1, width, 250 - animTimer, 250, 0),
                                        height - softBarHeight - titleFont.height - keyHint.getHeight() - slide);
                            } else if (animPhase == 8) {
                                titleFont.draw(g, current, interpolate(width, width - titleFont.width(current) >> 1, 250 - animTimer, 250, 0),
                                        height - softBarHeight - titleFont.height - keyHint.getHeight() - titleFont.height * 2 + slide);
                                Text previousText = this.text;
                                titleFont.draw(g, previousText, interpolate(width - titleFont.width(previousText) >> 1, -titleFont.width(previousText), 250 - animTimer, 250, 0),
                                        height - softBarHeight - titleFont.height - keyHint.getHeight() - slide);
                            }
                        } else if (current != null) {
                            titleFont.draw(g, current, width - titleFont.width(current) >> 1, height - softBarHeight - titleFont.height - keyHint.getHeight() - 60);
                            // Otherwise the entry is framed by arrows that bounce with the 500 ms
                            // timer, the offset folded at half the arrow width. Touch area 1
                            // covers the left side, 2 the right and 5 the entry between them.
                            int bounce;
                            if ((bounce = interpolate(0, arrowLeft.getWidth(), animTimer, 500, 0)) > arrowLeft.getWidth() >> 1) {
                                bounce = arrowLeft.getWidth() - bounce;
                            }
                            int leftX = (width - titleFont.width(current) >> 1) - arrowLeft.getWidth() - bounce - (arrowLeft.getWidth() >> 1);
                            int leftY = height - softBarHeight - titleFont.height - keyHint.getHeight() - 60 + (titleFont.height - arrowLeft.getHeight() >> 1);
                            g.drawImage(arrowLeft, leftX, leftY);
                            Engine.addTouchArea(1, 0, leftY - 5, leftX + bounce + arrowLeft.getWidth() + 5, leftY + arrowLeft.getHeight() + 5);
                            int rightX = (width + titleFont.width(current) >> 1) + bounce + (arrowRight.getWidth() >> 1);
                            int rightY = height - softBarHeight - titleFont.height - keyHint.getHeight() - 60 + (titleFont.height - arrowRight.getHeight() >> 1);
                            g.drawImage(arrowRight, rightX, rightY);
                            Engine.addTouchArea(2, rightX - bounce - 5, rightY - 5, width, rightY + arrowLeft.getHeight() + 5);
                            Engine.addTouchArea(5, leftX + bounce + arrowLeft.getWidth() + 10, rightY - 5, rightX - bounce - 10, rightY + arrowLeft.getHeight() + 5);
                        }
                    } else {
                        // Board screen: background tiles are skipped where the board covers them
                        // entirely.
                        int cols = width / bgTile.getWidth();
                        int rows = height / bgTile.getHeight();
                        for (int col = 0; col <= cols; col++) {
                            for (int row = 0; row <= rows; row++) {
                                tmpRect.set(col * bgTile.getWidth(), row * bgTile.getHeight(), bgTile.getWidth(), bgTile.getHeight());
                                if (!boardRect.contains(tmpRect)) {
                                    g.drawImage(bgTile, col * bgTile.getWidth(), row * bgTile.getHeight());
                                }
                            }
                        }
                        // A shaded frame as thick as a marker surrounds the board; the clip then
                        // excludes the corner cells.
                        drawStack(g, boardRect, markerHeight, 0, 8421504);
                        tmpRect.setInset(boardRect, squareRects[0].width, squareRects[0].height);
                        g.clipTo(tmpRect);
                        // The board view is drawn unless an open dialog covers the whole inner
                        // area.
                        if (!dialogOpen || dialog.getWidth() < tmpRect.width || dialog.getHeight() < tmpRect.height) {
                            int position = Board.currentPlayer().position;
                            int progress = -1;
                            // During the move animation the token's square and step progress come
                            // from the countdown. Example: 5 to 8 with 200 ms steps and animTimer
                            // 550 past start gives 8 - 550/200 - 1 = 5 and progress
                            // (200-150)*100/200 = 25 percent. At or above the window's end the
                            // token is on the start square, at or below start on the end square.
                            if (state == 39 && animPhase == 3) {
                                int stepTime = boardView.duration(Board.currentIndex(), 2);
                                int end = boardView.duration(Board.currentIndex(), 3) + stepTime * (animData[1] - animData[0]);
                                int start = boardView.duration(Board.currentIndex(), 3);
                                if (animTimer > start && animTimer < end) {
                                    position = animData[1] - (animTimer - start) / stepTime;
                                    position--;
                                    progress = (stepTime - (animTimer - start) % stepTime) * 100 / stepTime;
                                } else {
                                    if (animTimer > start) {
                                        position = animData[0];
                                    } else {
                                        position = animData[1];
                                    }
                                    progress = 0;
                                }
                                if (position == animData[1]) {
                                    progress = 0;
                                }
                                if (position >= 40) {
                                    position -= 40;
                                }
                            }
                            if (state == 24 || progress == -1) {
                                boardView.paint(g);
                            } else {
                                boardView.paintMoving(g, position, progress);
                            }
                            // In state 24 the separator and ticker sit just below the top corner
                            // row.
                            if (state == 24 && selectedSquare >= 0 && selectedSquare < 40) {
                                drawSeparator(g, boardRect.y + squareRects[0].height);
                                drawTicker(g);
                            }
                        }
                        g.restoreClip();
                        // The overlay needs the corner cells to be at least 2 pixels wide.
                        if (squareRects[0].width >= 2 && (!dialogOpen || dialog.getWidth() < boardRect.width || dialog.getHeight() < boardRect.height)) {
                            drawBoardOverlay(g);
                        }
                        // Phase 0 hands the wide tab from the current player to the next as
                        // animTimer falls from 750 to 0; otherwise the managed player (state 24)
                        // or the current player has the wide tab.
                        if (state == 39 && animPhase == 0) {
                            drawPlayerTabs(g, animTimer, Board.nextIndex(), Board.currentIndex());
                        } else {
                            drawPlayerTabs(g, -1, state == 24 ? managedPlayer : Board.currentIndex(), -1);
                        }
                    }
                } else {
                    // Text states 4, 5 and 70 draw the background, the scrolling panel and a
                    // heading. State 4 also shows the entry for menuItems[0] with arrows and touch
                    // areas 1 and 2.
                    drawBackground(g);
                    textPanel.paint(g);
                    if (state == 4) {
                        titleFont.draw(g, Engine.getText(19), width - titleFont.width(Engine.getText(19)) >> 1, 0);
                        titleFont.draw(g, Engine.getText(menuItems[0][1] + menuItems[0][3]), width - titleFont.width(Engine.getText(menuItems[0][1] + menuItems[0][3])) >> 1,
                                height - softBarHeight - (titleFont.height * 3 >> 1) + 10);
                        int leftX = width - titleFont.width(Engine.getText(menuItems[0][1] + menuItems[0][3])) - arrowLeft.getWidth() * 3 >> 1;
                        int leftY = 10 + height - softBarHeight - (titleFont.height * 3 >> 1) + (titleFont.height - arrowLeft.getHeight() >> 1);
                        g.drawImage(arrowLeft, leftX, leftY);
                        Engine.addTouchArea(1, leftX - 10, leftY - 10, leftX + arrowLeft.getWidth() + 10, leftY + arrowLeft.getHeight() + 10);
                        int rightX = width + titleFont.width(Engine.getText(menuItems[0][1] + menuItems[0][3])) + arrowRight.getWidth() >> 1;
                        int rightY = leftY;
                        g.drawImage(arrowRight, rightX, rightY);
                        Engine.addTouchArea(2, rightX - 10, rightY - 10, rightX + arrowRight.getWidth() + 10, rightY + arrowRight.getHeight() + 10);
                    } else if (state == 5) {
                        titleFont.draw(g, Engine.getText(20), width - titleFont.width(Engine.getText(20)) >> 1, 0);
                    } else {
                        titleFont.draw(g, Engine.getText(18), width - titleFont.width(Engine.getText(18)) >> 1, 0);
                    }
                }
            } else {
                drawBackground(g);
            }
            drawSoftLabels(g);
            if (state == 39 && animPhase == 1) {
                // Dice throw animation: rest, fly, bounce and settle
                dice.setLooping(false);
                // The timeline follows the countdown. At 4002 a human's dice wait for a press, and
                // at 4001 they follow the pointer until paint jumps to 3499. From 3500 to 2500 the
                // dice fly from start to landing, and from 2500 to 2000 they bounce. From 2000 to
                // 1650 they slide toward rest, and they then stay until 500, below which the board
                // scrolls to the player.
                if (animTimer <= 500 && animTimer + delta > 500) {
                    boardView.scrollTo(Board.currentPlayer().position, animTimer);
                } else if (animTimer >= 500) {
                    if (animTimer < 1650) {
                        dice.setAnimation(-1);
                        for (int i = 0; i <= 8; i += 8) {
                            dice.setAnimation(6 + animData[i + 0] - 1);
                            dice.draw(g, animData[i + 6] - (dice.getWidth() >> 1), animData[i + 7] - (dice.getHeight() >> 1));
                        }
                    } else if (animTimer < 2000) {
                        for (int i = 0; i <= 8; i += 8) {
                            int elapsed = animTimer - 1150 - 500;
                            int x = interpolate(animData[i + 3], animData[i + 6], 850 - elapsed, 850, 0);
                            int y = interpolate(animData[i + 4], animData[i + 7], 850 - elapsed, 850, 0);
                            dice.setAnimation(6 + animData[i + 0] - 1);
                            dice.draw(g, x - (dice.getHeight() >> 1), y - (dice.getHeight() >> 1));
                        }
                    } else if (animTimer < 2500) {
                        for (int i = 0; i <= 8; i += 8) {
                            int elapsed = animTimer - 1150 - 500;
                            dice.setAnimation(13);
                            dice.setTime(850 - elapsed);
                            int x = interpolate(animData[i + 3], animData[i + 6], 850 - elapsed, 850, 0);
                            int y = interpolate(animData[i + 4], animData[i + 7], 850 - elapsed, 850, 0);
                            int bounceY;
                            if (elapsed - 350 > 250) {
                                bounceY = y - interpolate(0, animData[i + 5], 850 - elapsed, 250, 2);
                            } else {
                                bounceY = y - interpolate(0, animData[i + 5], elapsed - 350, 250, 1);
                            }
                            dice.draw(g, x - (dice.getWidth() >> 1), bounceY - (dice.getWidth() >> 1));
                            dice.setAnimation(12);
                            dice.setTime(850 - elapsed);
                            dice.draw(g, x - (dice.getHeight() >> 1), bounceY - (dice.getHeight() >> 1));
                        }
                    } else if (animTimer < 3500) {
                        for (int i = 0; i <= 8; i += 8) {
                            int elapsed = animTimer - 500 - 350 - 1150 - 500;
                            dice.setAnimation(13);
                            dice.setTime(500 - elapsed);
                            int x = interpolate(animData[i + 1], animData[i + 3], 1000 - elapsed, 1000, 2);
                            int y = interpolate(animData[i + 2], animData[i + 4], 1000 - elapsed, 1000, 1);
                            dice.draw(g, x - (dice.getHeight() >> 1), height - dice.getHeight() >> 1);
                            dice.setAnimation(12);
                            dice.setTime(500 - elapsed);
                            dice.draw(g, x - (dice.getWidth() >> 1), y - (dice.getWidth() >> 1));
                        }
                    } else if (animTimer == 4001) {
                        for (int i = 0; i <= 8; i += 8) {
                            int elapsed = animTimer - 500 - 350 - 1150 - 500;
                            dice.setAnimation(13);
                            dice.setTime(500 - elapsed);
                            int x = Engine.pointerX + (i == 0 ? 0 : dice.getWidth() >> 3);
                            int y = Engine.pointerY + (i == 0 ? 0 : dice.getHeight() >> 3);
                            dice.draw(g, x - (dice.getHeight() >> 1), height - dice.getHeight() >> 1);
                            dice.setAnimation(diceFace);
                            dice.setTime(500 - elapsed);
                            dice.draw(g, x - (dice.getWidth() >> 1), y - (dice.getWidth() >> 1));
                        }
                        // Releasing the pointer, or dragging into the lower part of the screen,
                        // throws the dice from the release point.
                        if (!Engine.pointerDown || Engine.pointerY > centerY - 10) {
                            animData[1] = Engine.pointerX;
                            animData[2] = Engine.pointerY;
                            animData[9] = Engine.pointerX;
                            animData[10] = Engine.pointerY;
                            animTimer = 3499;
                        }
                    } else if (animTimer == 4002) {
                        for (int i = 0; i <= 8; i += 8) {
                            int elapsed = animTimer - 500 - 350 - 1150 - 500;
                            dice.setAnimation(13);
                            dice.setTime(500 - elapsed);
                            int x = centerX + (i == 0 ? 0 : dice.getWidth() >> 3);
                            int y = (centerY >> 1) + (i == 0 ? 0 : dice.getHeight() >> 3);
                            dice.draw(g, x - (dice.getHeight() >> 1), height - dice.getHeight() >> 1);
                            dice.setAnimation(diceFace);
                            dice.setTime(500 - elapsed);
                            dice.draw(g, x - (dice.getWidth() >> 1), y - (dice.getWidth() >> 1));
                            this.text = Engine.getText(11);
                            titleFont.draw(g, this.text, centerX - (titleFont.width(this.text) >> 1), (centerY >> 1) - 60);
                        }
                        // A press in the upper part of the screen picks the dice up, moving from
                        // 4002 to 4001.
                        if (Engine.pointerDown && Engine.pointerY < centerY - 10) {
                            animTimer--;
                        }
                    }
                }
            }
            int cardY;
            // The card sits 30 pixels above the soft bar, but never higher than y 38.
            if ((cardY = height - this.cardHeight - softBarHeight - 30) < 38) {
                cardY = 38;
            }
            // Card phases: 9 lifts the deck sprite from mid-screen off the top, 10 drops the card
            // from above, and 11 slides it off to the left; states 22 and 42 show it at rest.
            if (state == 39 && animPhase == 10 && animTimer <= 750) {
                drawCard(g, width - 400 >> 1, interpolate(-this.cardHeight, cardY, 750 - animTimer, 750, 4), Board.cardIndex() + Board.deckType() * 16, 0);
            } else if (state == 39 && animPhase == 9 && animTimer <= 750) {
                cardSprite.setAnimation(Board.deckType() == 0 ? 0 : 2);
                cardSprite.setTime(750 - animTimer);
                cardSprite.draw(g, width - cardSprite.getWidth() >> 1, interpolate(height - cardSprite.getHeight() >> 1, -cardSprite.getHeight(), 750 - animTimer, 750, 1));
            } else if (state == 39 && animPhase == 11) {
                drawCard(g, interpolate(-400, width - 400 >> 1, animTimer, 500, 4), cardY, Board.cardIndex() + Board.deckType() * 16, -1);
            } else if (state == 22 || state == 42) {
                drawCard(g, width - 400 >> 1, cardY, Board.cardIndex() + Board.deckType() * 16, animTimer);
            }
            if (state == 39 && animPhase == 3) {
                int stepTime = boardView.duration(Board.currentIndex(), 2);
                int start;
                int end = (start = boardView.duration(Board.currentIndex(), 3)) + stepTime * (animData[1] - animData[0]);
                int position;
                if (animTimer > start && animTimer < end) {
                    position = animData[1] - (animTimer - start) / stepTime;
                    position--;
                } else if (animTimer > start) {
                    position = animData[0];
                } else {
                    position = animData[1];
                }
                if (position >= 40) {
                    position -= 40;
                }
                // Pay the GO salary once the token passes GO
                if (animData[2] == 0 && position < animData[0]) {
                    animData[2] = 1;
                    // animData[2] makes the payment happen once per move, and an end square of
                    // exactly 40 (square 0) pays the GO bonus instead of the salary.
                    if (Board.goSalary() != 0) {
                        controller.transfer(-1, Board.currentIndex(), animData[1] == 40 ? Board.goBonus() : Board.goSalary());
                    }
                    if (Board.currentPlayer().human) {
                        controller.fireworks(Util.random(5) + 2, Util.random(20) + 20, Util.random(5) + 5);
                        playJingle(-1);
                    }
                }
            }
            // The dice sum shows at the top of the board while the corner cells are collapsed.
            if (diceLabel != null && (state == 16 || state == 39 && (animPhase == 2 || animPhase == 3 || animPhase == 4)) && squareRects[0].width < 2) {
                titleFont.draw(g, diceLabel, width - titleFont.width(diceLabel) >> 1, boardRect.y);
            }
            if (state == 2) {
                particles.paint(g);
            }
            // Overlays go dialog, particles, menu, then the pause dialog on top. On the title
            // screen the particles go under the dialog instead.
            if (dialogOpen && !inMenu || state == 50) {
                dialog.paint(g);
            }
            if (state != 2 && !inMenu) {
                particles.paint(g);
            }
            if (menuOpen && (inMenu || state == 45 || state == 46)) {
                menu.paint(g);
            }
            if (Engine.paused) {
                pauseDialog.paint(g);
            }
            return;
        }
        // Progress counts state-40 steps offset by 9 out of 22, and board steps out of 4.
        Engine.drawLoading(g, state == 40 ? loadIndex + 9 : loadIndex, state == 40 ? 22 : 4);
        if (Engine.paused) {
            pauseDialog.paint(g);
        }
    }

    /**
     * Turns a soft-key label into an action. Labels 254, 255, 2 and 442 give action 14, and 256,
     * 260, 4 and 441 give 13. 258 and 259 open and close the menu, 257 and 3 deliver dialog result
     * 18, and 261 gives 14 with the cursor reset. -1 means the key was consumed. In setup mode 1
     * every soft key gives 14.
     */
    public final int mapSoftKey(int label, int action) throws IOException {
        if (state == 7 && setupMode == 1) {
            return 14;
        }
        if (label == -1) {
            return -1;
        }
        if (label != 254 && label != 255 && label != 2 && label != 442) {
            if (label != 256 && label != 260 && label != 4 && label != 441) {
                if (label == 258) {
                    openMenu();
                    return -1;
                }
                if (label == 259) {
                    closeMenu();
                    return -1;
                }
                if (label != 257 && label != 3) {
                    if (label == 261) {
                        menuCursor = 0;
                        return 14;
                    }
                    return action;
                }
                onDialogResult(18);
                return -1;
            }
            return 13;
        }
        return 14;
    }

    /**
     * Handles one key action. While paused only 14 or 1 unpauses. Left and right presses count
     * toward auto-repeat, and soft keys are mapped through the labels. The key then goes to its
     * first owner: menu, splash, trial screens, dialog, title menu, then the state's own handler.
     */
    public final boolean keyPressed(int code, int action) throws IOException {
        if (Engine.paused) {
            if (action == 14 || action == 1) {
                Engine.paused = false;
                if (state != 3) {
                    playMusic(musicTrack);
                }
            }
            return true;
        }
        if (action == 4) {
            leftHeld++;
            if (leftHeld == 1) {
                leftRepeat = 1000;
            }
        } else if (action == 5) {
            rightHeld++;
            if (rightHeld == 1) {
                rightRepeat = 1000;
            }
        }
        // Action 13 is redirected to whichever soft key currently shows the menu or close label.
        if (action == 13 && hasMenuLabel()) {
            if (leftLabel == 258) {
                action = 17;
            } else {
                action = 18;
            }
        }
        if (action == 13 && hasCloseLabel()) {
            if (leftLabel == 259) {
                action = 17;
            } else {
                action = 18;
            }
        }
        if (action == 17) {
            if ((action = mapSoftKey(leftLabel, action)) == -1) {
                return true;
            }
        } else if (action == 18 && (action = mapSoftKey(rightLabel, action)) == -1) {
            return true;
        }
        if (menuOpen && (inMenu || state == 45 || state == 46)) {
            menu.keyPressed(code, action);
            return true;
        }
        if (state == 1) {
            if ((action == 14 || action == 1) && animTimer <= 0 && splashStep == 2) {
                setState(2);
            }
            return true;
        }
        if (state == 48) {
            if (action == 13) {
                closeMenu();
                setState(2);
            } else if (action == 14 || action == 1) {
                setState(7);
            }
            return true;
        }
        if (state == 49) {
            if (action == 13) {
                engine.exit();
            } else if (action == 14 || action == 1) {
                controller.buyFull();
            }
            return true;
        }
        if (dialogOpen && !inMenu || state == 50) {
            dialog.keyPressed(code, action);
            return true;
        }
        if (state == 2) {
            if (action != 4 && action != 5) {
                if (action == 2 || action == 3) {
                    return true;
                }
                if (action == 13) {
                    onDialogResult(18);
                    return true;
                }
            } else {
                // Left (4) and right (5) start slide phase 7 or 8 and reach the menu as 2 and 3;
                // up and down are ignored here.
                animPhase = 3 + action;
                animTimer = 250;
                text = menu.selectedText();
                keyHint.setAnimation(1);
                keyHint.setTime(0);
                action -= 2;
            }
            menu.keyPressed(code, action);
            return true;
        }
        if (state != 70 && state != 4 && state != 5) {
            if (state == 23) {
                controller.tradeKey(action);
                return true;
            }
            if (state == 24) {
                controller.manageKey(action);
                return true;
            }
            if (state == 25) {
                controller.cardsKey(action);
                return true;
            }
            if (state == 28) {
                if (dialog.visible) {
                    dialog.keyPressed(code, action);
                }
                return true;
            }
            if (state == 7) {
                controller.setupKey(code, action);
                return true;
            }
            if (state == 39) {
                if (action == 14 || action == 1) {
                    fastForward = true;
                }
            } else if (state == 3) {
                if (action != 13) {
                    controller.optionsKey(action);
                    return true;
                }
                // Leaving the options screen writes the rows back: a row-3 value of 1 or 2 sets
                // options[5], and 2 also sets options[6], which together give setState's animation
                // setting.
                Engine.options[0] = menuItems[0][3] != 0;
                Engine.options[3] = menuItems[2][3] != 0;
                Engine.options[5] = menuItems[3][3] != 0;
                Engine.options[6] = menuItems[3][3] == 2;
                Engine.options[7] = menuItems[4][3] != 0;
                applySettings();
                // From the in-game menu, the menu is reopened and the state restored without
                // setState's enter code.
                if (inMenu) {
                    playMusic(-1);
                    leaveState(savedState);
                    openMenu();
                    state = savedState;
                } else {
                    setState(2);
                }
            } else if (state == 22) {
                // Confirm scrolls the card text first and moves on only when scrollDown returns
                // false.
                if ((action == 14 || action == 1) && !cardPanel.scrollDown()) {
                    setState(42);
                }
            } else if (state == 42) {
                if ((action == 14 || action == 1) && !cardPanel.scrollDown()) {
                    onDialogResult(0);
                }
            } else if (state == 8) {
                if (GameController.trial && action == 17) {
                    controller.buyFull();
                }
                if (action != 14 && action != 13 && action != 1) {
                    if (action == 2) {
                        if (menuScroll > 0) {
                            menuScroll--;
                        }
                    } else if (action == 3 && menuScroll < 1) {
                        menuScroll++;
                    }
                } else if (inMenu) {
                    leaveState(savedState);
                    openMenu();
                    state = savedState;
                } else {
                    setState(2);
                }
            }
        } else {
            if (GameController.trial && state == 70 && action == 17) {
                controller.buyFull();
                return true;
            }
            if (action == 2) {
                textPanel.scrollUp();
            } else if (action == 3) {
                textPanel.scrollDown();
            } else if (action == 13) {
                if (inMenu) {
                    leaveState(savedState);
                    openMenu();
                    state = savedState;
                } else {
                    setState(2);
                }
            } else if (state == 4) {
                // Changing the value in state 4 replaces the panel text with text 29 plus the new
                // value; value 6 also fills all three text arguments with text 37.
                int previousRule = menuItems[0][3];
                controller.optionsKey(action);
                if (menuItems[0][3] != previousRule) {
                    text = Engine.getText(29 + menuItems[0][3]);
                    if (menuItems[0][3] == 6) {
                        Text value = Engine.getText(37);
                        textArgs[2] = value;
                        textArgs[1] = value;
                        textArgs[0] = value;
                    }
                    textPanel.setText(text);
                }
            }
        }
        return true;
    }

    /**
     * Counts releases down, never below 0.
     */
    public final boolean keyReleased(int action) throws IOException {
        if (action == 4) {
            leftHeld--;
        } else if (action == 5) {
            rightHeld--;
        }
        if (leftHeld < 0) {
            leftHeld = 0;
        }
        if (rightHeld < 0) {
            rightHeld = 0;
        }
        if (fastForward && action == 14 || action == 1) {
            fastForward = false;
        }
        return true;
    }

    /**
     * Adds text 63 with yesAction and text 64 with result 65, which several handlers treat as
     * going back.
     */
    public static void addYesNo(Dialog target, int yesAction) {
        target.addOption(63, yesAction);
        target.addOption(64, 65);
    }

    /**
     * The second option always returns result 130, which exits in the menu and title handlers.
     */
    public static void addChoice(Dialog target, int firstText, int secondText, int firstAction) {
        target.addOption(firstText, firstAction);
        target.addOption(secondText, 130);
    }

    /**
     * Handles the result of a menu or dialog choice. With the menu open, results pick menu
     * actions: a language in state 45, a confirmation in 46, entries otherwise. Otherwise the
     * dialog is closed and the state's case picks the next state. A case that leaves the inner
     * switch with a plain break falls to the landing switch, which routes by Board.landingType.
     * Touch areas are cleared at the end.
     */
    public final void onDialogResult(int result) throws IOException {
        if (result == 129) {
            controller.buyFull();
        }
        if (menuOpen) {
            menuOpen = false;
            if (46 == this.state) {
                if (result == 64) {
                    setState(45);
                    return;
                }
                setState(3);
                return;
            }
            if (45 == this.state) {
                // Any result outside the language indexes cancels: back to options when coming
                // from state 3 or 46, otherwise the application exits.
                if (result < 0 || result >= Engine.languageCount()) {
                    if (previousState != 3 && previousState != 46) {
                        engine.exit();
                        return;
                    }
                    setState(3);
                    return;
                }
                Engine.setLanguage(result);
                tickerSize = Engine.getText(6).toInt();
                computeTabWidths();
                if (previousState != 3 && previousState != 46) {
                    setState(0);
                    return;
                }
                setState(3);
                Engine.saveOptions();
            } else {
                // Result 22 and any result not listed close the menu.
                if (result != 22) {
                    if (result == 15) {
                        setState(3);
                        return;
                    }
                    if (result == 16) {
                        setState(4);
                        return;
                    }
                    if (result == 17) {
                        setState(5);
                        return;
                    }
                    if (result == 24) {
                        setState(8);
                        if (GameController.trial) {
                            showTrialInfo();
                            return;
                        }
                        return;
                    }
                    if (result == 38) {
                        if (GameController.trial) {
                            menu.clear();
                            menu.addItem(61, -1, 2);
                            menu.addText(438);
                            menu.addText(408);
                            addChoice(menu, 440, 257, 129);
                            menu.layout();
                            menu.select(3);
                            menuOpen = true;
                            setSoftLabels(256, 254);
                            return;
                        }
                        closeMenu();
                        setState(2);
                        return;
                    }
                    if (result == 23) {
                        menu.clear();
                        menu.addItem(61, -1, 2);
                        if (GameController.trial) {
                            menu.addText(91);
                        } else {
                            menu.addText(87);
                        }
                        menu.addText(408);
                        if (GameController.trial) {
                            addYesNo(menu, 26);
                        } else {
                            addYesNo(menu, 38);
                        }
                        menu.layout();
                        menu.select(3);
                        menuOpen = true;
                        setSoftLabels(256, 254);
                        return;
                    }
                    if (result == 99) {
                        closeMenu();
                        setState(2);
                        menu.clear();
                        setState(48);
                        Overlay.show();
                        return;
                    }
                    if (result == 26) {
                        menu.clear();
                        setState(49);
                        return;
                    }
                    // 65 and -2 reopen the menu; 65 is the second option added by addYesNo.
                    if (result == 65 || result == -2) {
                        openMenu();
                        return;
                    }
                    if (result == 130) {
                        engine.exit();
                        return;
                    }
                }
                closeMenu();
            }
            return;
        }
        dialogOpen = false;
        done: {
            switch (this.state) {
                // Opening sound question: 64 turns sound on and 65 turns it off.
                case 0:
                    if (result == 64) {
                        Engine.options[0] = true;
                    } else if (result == 65) {
                        Engine.options[0] = false;
                    }
                    applySettings();
                    setState(1);
                    break done;
                case 2:
                    gameMusic = false;
                    animPhase = 6;
                    animTimer = 500;
                    if (result == 130) {
                        engine.exit();
                    }
                    // Result 14 asks again with a yes/no dialog whose yes result 39 leads to
                    // setup.
                    if (result == 14) {
                        dialog.clear();
                        addDialogText(GameController.trial ? 437 : 15);
                        addDialogText(88);
                        addYesNo(dialog, 39);
                        dialog.select(2);
                        dialogOpen = true;
                        setSoftLabels(256, 254);
                        break done;
                    }
                    if (result == 39) {
                        if (GameController.trial) {
                            setState(48);
                            break done;
                        }
                        setState(7);
                        break done;
                    }
                    if (result == 13) {
                        setState(10);
                        break done;
                    }
                    if (result == 70) {
                        setState(70);
                        break done;
                    }
                    if (result == 15) {
                        setState(3);
                        break done;
                    }
                    if (result == 16) {
                        setState(4);
                        break done;
                    }
                    if (result == 17) {
                        setState(5);
                        break done;
                    }
                    if (result == 18) {
                        engine.exit();
                        break done;
                    }
                    // Result 26 saves and exits, or in trial builds shows the full-version offer.
                    if (result == 26) {
                        if (GameController.trial) {
                            addDialogText(61);
                            addDialogText(438);
                            addDialogText(408);
                            addChoice(dialog, 440, 257, 129);
                            dialog.select(3);
                            dialogOpen = true;
                            setSoftLabels(256, 254);
                            break done;
                        }
                        Engine.saveOptions();
                        engine.exit();
                        break done;
                    }
                    setState(2);
                    break done;
                // After the question, 64 clears the saved game; actions 2 and 3 are then sent to
                // optionsKey.
                case 3:
                    if (result == 64) {
                        Board.clearSave();
                        Engine.saveOptions();
                    }
                    controller.optionsKey(2);
                    controller.optionsKey(3);
                    break done;
                case 7:
                    if (setupMode == 2) {
                        setState(9);
                    }
                    break done;
                case 13:
                    if (result == 20) {
                        Board.currentPlayer().setBuying(true);
                        setState(19);
                        break done;
                    }
                    if (result == 28) {
                        // A pay result of -1 shows texts 47 and 216 or 217 and stays in the state
                        // instead of moving to 33.
                        if (Board.currentPlayer().pay(Board.currentPlayer().inJail() ? Board.FINE : 0, false) != -1) {
                            setState(33);
                            break done;
                        }
                        addDialogText(47);
                        addDialogText(Board.currentPlayer().inJail() ? 217 : 216);
                        addDialogText(408);
                        addDialogText(9);
                        setSoftLabels(258, 255);
                        dialogOpen = true;
                        break done;
                    }
                    // Result 19 asks to buy when affordable; otherwise it shows the shortfall,
                    // price minus money.
                    if (result == 19) {
                        if (Board.currentPlayer().canBuy(Board.currentPlayer().position)) {
                            addDialogText(243);
                            addDialogText(219);
                            addDialogText(265 + Board.currentPlayer().position);
                            valueText = controller.formatMoney(Board.price(Board.currentPlayer().position), true);
                            text = Engine.join(Engine.getText(210), valueText);
                            text = text.appendText(Engine.getText(391));
                            addDialogLine(text);
                            addYesNo(dialog, 20);
                            dialog.select(3);
                        } else {
                            addDialogText(212);
                            addDialogText(213);
                            valueText = controller.formatMoney(Board.price(Board.currentPlayer().position) - Board.currentPlayer().money, true);
                            text = Engine.join(Engine.getText(214), valueText);
                            text = Engine.join(text, Engine.getText(215));
                            addDialogLine(text);
                            addDialogText(408);
                            addDialogText(9);
                            setSoftLabels(258, 255);
                        }
                        dialogOpen = true;
                        break done;
                    }
                    if (result == 2) {
                        if (Board.currentPlayer().money >= Board.FINE) {
                            addDialogText(243);
                            valueText = controller.formatMoney(Board.FINE, true);
                            text = Engine.join(Engine.getText(93), valueText);
                            text = text.appendText(Engine.getText(391));
                            addDialogLine(text);
                            addYesNo(dialog, 35);
                            dialog.select(2);
                        } else {
                            addDialogText(212);
                            addDialogText(95);
                            addDialogText(408);
                            addDialogText(9);
                        }
                        dialogOpen = true;
                        break done;
                    }
                    if (result == 3) {
                        addDialogText(243);
                        addDialogText(94);
                        addYesNo(dialog, 36);
                        dialog.select(2);
                        dialogOpen = true;
                        break done;
                    }
                    if (result == 21) {
                        addDialogText(243);
                        text = Engine.join(Engine.getText(220), Engine.getText(265 + Board.currentPlayer().position));
                        text = text.appendText(Engine.getText(391));
                        addDialogLine(text);
                        addYesNo(dialog, 71);
                        dialog.select(2);
                        dialogOpen = true;
                        break done;
                    }
                    if (result == 71) {
                        Board.currentPlayer().setBuying(false);
                        setState(28);
                        break done;
                    }
                    if (result == 8) {
                        showLandingInfo = true;
                        setState(18);
                        break done;
                    }
                    // Results 0 and 37 fall through to the roll below. Result 1 goes to state 37
                    // when there is no debt and the player is not both jailed and past a jail
                    // roll; otherwise confirmation 25 comes first.
                    if (result != 0 && result != 37) {
                        if (result == 1) {
                            if (!Board.currentPlayer().hasDebt() && (!Board.currentPlayer().inJail() || !Board.currentPlayer().triedJailRoll())) {
                                setState(37);
                                break done;
                            }
                            addDialogText(243);
                            addDialogText(46);
                            addDialogText(89);
                            addYesNo(dialog, 25);
                            dialog.select(3);
                            dialogOpen = true;
                            break done;
                        }
                        if (result == 27) {
                            addDialogText(243);
                            addDialogText(47);
                            addDialogText(90);
                            addYesNo(dialog, 28);
                            dialog.select(3);
                            dialogOpen = true;
                            break done;
                        }
                        if (result == 25) {
                            if (Board.currentPlayer().inJail()) {
                                Board.currentPlayer().leaveJail(true);
                            }
                            setState(37);
                            break done;
                        }
                        if (result != 35 && result != 36) {
                            if (result == 4) {
                                tradeFromManage = false;
                                tradeResume = false;
                                setState(23);
                                break done;
                            }
                            if (result == 5) {
                                setState(24);
                                break done;
                            }
                            setState(13);
                            break done;
                        }
                        if (result == 35) {
                            Board.currentPlayer().leaveJail(false);
                        } else {
                            Board.currentPlayer().useJailCard();
                        }
                        if (Board.currentPlayer().rollAgain) {
                            setState(15);
                            break done;
                        }
                        setState(13);
                        break done;
                    }
                    // A jailed player who has not tried a roll gets confirmation 37 before rolling
                    // in state 14.
                    if (Board.currentPlayer().inJail() && result == 0 && !Board.currentPlayer().triedJailRoll()) {
                        addDialogText(243);
                        addDialogText(92);
                        addDialogText(408);
                        addYesNo(dialog, 37);
                        dialog.select(3);
                        dialogOpen = true;
                        break done;
                    }
                    setState(14);
                    break done;
                // After the roll a jailed player leaves jail with doubles, or otherwise stays and
                // returns to the turn menu.
                case 15:
                    if (Board.currentPlayer().inJail()) {
                        if (Board.rolledDoubles()) {
                            Board.currentPlayer().releaseFromJail();
                            setState(16);
                            break done;
                        }
                        Board.currentPlayer().stayInJail();
                        setState(13);
                        break done;
                    }
                    setState(16);
                    break done;
                // Only a move ending off square 0 continues to state 18 here; on square 0 the
                // plain break leaves the inner switch and the landing switch below runs.
                case 17:
                    if (Board.currentPlayer().position != 0) {
                        showLandingInfo = false;
                        setState(18);
                        break done;
                    }
                    break;
                // State 18 always falls to the landing switch below.
                case 18:
                    break;
                case 19:
                case 20:
                case 21:
                    setState(13);
                    break done;
                // Phase 3 starts the next side's turn: the offer is reset and the side flips with
                // phase 2. The cursor goes to the right grid's button (50), or to the left grid's
                // button 0 or 10.
                case 23:
                    setSoftLabels(256, 254);
                    if (tradePhase == 3) {
                        Board.resetTrade();
                        tradeSingleButton = false;
                        tradeProposing = false;
                        if (!Board.player(tradePlayers[1]).human && !Board.hasOffer(1) && !tradeResume) {
                            tradeProposing = true;
                            tradeSingleButton = true;
                        }
                        tradePhase = 2;
                        if (tradeSide == 0) {
                            tradeSide = 1;
                            tradeCursor = 50;
                            break done;
                        }
                        tradeSide = 0;
                        if (tradeSingleButton) {
                            tradeCursor = 0;
                            break done;
                        }
                        tradeCursor = 10;
                        break done;
                    }
                    // Phase 6 handles the proposal. Result 30 asks a computer partner: answer 8
                    // marks both sides accepted and swaps, 10 resets and hands the turn over, and
                    // other answers complete a resumed trade or hand over. With a human partner,
                    // aiTurn passes control. 31 accepts outright, 32 and 33 complete the trade,
                    // and 65 or -2 return to editing.
                    if (tradePhase == 6) {
                        if (result != 65 && result != -2) {
                            if (result == 30) {
                                if (!Board.player(tradePlayers[1]).human) {
                                    int response;
                                    if ((response = Board.player(tradePlayers[1]).evaluateTrade()) == 8) {
                                        Board.setAccepted(0, true);
                                        Board.setAccepted(1, true);
                                        Board.swapTrade();
                                        addDialogText(161);
                                        tradePhase = 4;
                                    } else if (response == 10) {
                                        Board.resetTrade();
                                        tradePhase = 3;
                                        tradeSide = tradeSide == 0 ? 1 : 0;
                                        addDialogText(164);
                                    } else {
                                        if (tradeResume) {
                                            Board.completeTrade();
                                            tradePhase = 4;
                                        } else {
                                            tradePhase = 3;
                                            tradeSide = tradeSide == 0 ? 1 : 0;
                                        }
                                        addDialogText(162);
                                    }
                                    addDialogText(9);
                                    dialogOpen = true;
                                    setSoftLabels(256, -1);
                                    break done;
                                }
                                tradePhase = 3;
                                if (tradeSide == 0) {
                                    controller.aiTurn(tradePlayers[1]);
                                } else {
                                    controller.aiTurn(tradePlayers[0]);
                                }
                                dialogOpen = true;
                                break done;
                            }
                            if (result == 31) {
                                Board.setAccepted(0, true);
                                Board.setAccepted(1, true);
                                Board.swapTrade();
                                addDialogText(161);
                                addDialogText(9);
                                setSoftLabels(256, -1);
                                dialogOpen = true;
                                tradePhase = 4;
                                break done;
                            }
                            if (result != 32 && result != 33) {
                                break done;
                            }
                            Board.completeTrade();
                            addDialogText(163);
                            addDialogText(9);
                            dialogOpen = true;
                            tradePhase = 4;
                            break done;
                        }
                        tradePhase = 2;
                        break done;
                    }
                    if (tradePhase == 4) {
                        tradePhase = 5;
                        break done;
                    }
                    if (tradePhase == 5) {
                        setState(previousState);
                    }
                    break done;
                // Management results: 6 opens the build screen, 4 a trade from the managed player
                // and 8 the property card. 7 asks about mortgaging or unmortgaging, or refuses
                // when the group has houses, and 29 performs it.
                case 24:
                    {
                        if (result == 6) {
                            setState(25);
                            Engine.resetPointer();
                            break done;
                        }
                        if (result == 4) {
                            tradeFromManage = true;
                            tradeResume = false;
                            setState(23);
                            break done;
                        }
                        if (result == 8) {
                            addDialogText(57);
                            controller.showProperty(selectedSquare, false);
                            addDialogText(9);
                            fullWidthLayout = true;
                            dialog.layout();
                            fullWidthLayout = false;
                            dialog.resetScroll();
                            dialogOpen = true;
                            setSoftLabels(256, -1);
                            playJingle(-1);
                            this.manageDialog = true;
                            break done;
                        }
                        if (result == 7) {
                            if (Board.isMortgaged(selectedSquare)) {
                                addDialogText(197);
                                valueText = controller.formatMoney(Board.unmortgageCost(selectedSquare), true);
                                text = Engine.join(Engine.getText(203), Engine.getText(265 + selectedSquare));
                                text = Engine.join(text, Engine.getText(210));
                                text = Engine.join(text, valueText);
                                text = text.appendText(Engine.getText(391));
                                addDialogLine(text);
                                addDialogText(408);
                                addYesNo(dialog, 29);
                                dialog.select(3);
                            } else if (Board.housesInGroup(Board.group(selectedSquare)) > 0) {
                                addDialogText(200);
                                addDialogText(265 + selectedSquare);
                                addDialogText(201);
                                addDialogText(202);
                                addDialogText(9);
                            } else {
                                addDialogText(195);
                                valueText = controller.formatMoney(Board.mortgageValue(selectedSquare), true);
                                text = Engine.join(Engine.getText(204), Engine.getText(265 + selectedSquare));
                                text = Engine.join(text, Engine.getText(210));
                                text = Engine.join(text, valueText);
                                text = text.appendText(Engine.getText(391));
                                addDialogLine(text);
                                addDialogText(408);
                                addYesNo(dialog, 29);
                                dialog.select(3);
                            }
                            this.manageDialog = true;
                            dialogOpen = true;
                            break done;
                        }
                        if (result == 29) {
                            int titleId;
                            int messageId;
                            int amount;
                            if (Board.isMortgaged(selectedSquare)) {
                                Board.player(managedPlayer).unmortgage(selectedSquare);
                                titleId = 197;
                                messageId = 198;
                                amount = Board.unmortgageCost(selectedSquare);
                            } else {
                                Board.player(managedPlayer).mortgage(selectedSquare);
                                titleId = 195;
                                messageId = 196;
                                amount = Board.mortgageValue(selectedSquare);
                            }
                            addDialogText(titleId);
                            addDialogText(265 + selectedSquare);
                            addDialogText(messageId);
                            text = controller.format(amount, 256);
                            addDialogLine(text);
                            addDialogText(9);
                            this.manageDialog = true;
                            dialogOpen = true;
                            controller.refreshManage();
                            break done;
                        }
                        // Results 65 and -1, and -2 when a management dialog was open, close it
                        // and send action 14 back into state 24.
                        if (result != 65 && result != -1 && (!this.manageDialog || result != -2)) {
                            break done;
                        }
                        this.manageDialog = false;
                        keyPressed(0, 14);
                        setSoftLabels(256, 254);
                        break done;
                    }
                case 25:
                    // 64 applies the pending changes, returns to management and sends it action
                    // 14.
                    if (result == 64) {
                        Board.applyChanges();
                        if (Board.pendingCost() > 0) {
                            playJingle(-1);
                        }
                        controller.refreshManage();
                        setState(24);
                        keyPressed(0, 14);
                    }
                    break done;
                case 28:
                    this.auctionDone = true;
                    break done;
                // State 39 with phase 13 is set first, so setState(37) does not start the jail
                // animation again.
                case 37:
                    this.state = 39;
                    animPhase = 13;
                    setState(37);
                    break done;
                case 38:
                    setState(2);
                    break done;
                case 42:
                    {
                        // Card actions 3-5 vibrate for a human left in debt and then, like 1, 2
                        // and 11, finish the move before the turn menu. Actions 6-8 go to state
                        // 16, 9 shows landing information and 10 goes to state 37.
                        switch (Board.cardAction()) {
                            case 3:
                            case 4:
                            case 5:
                                if (Board.currentPlayer().human && Board.debt(Board.currentIndex()) > 0) {
                                    Engine.vibrate(500);
                                }
                            case 1:
                            case 2:
                            case 11:
                                Board.finishMove();
                                break;
                            case 6:
                            case 7:
                            case 8:
                                setState(16);
                                break done;
                            case 9:
                                Board.finishMove();
                                showLandingInfo = false;
                                setState(18);
                                break done;
                            case 10:
                                Board.finishMove();
                                setState(37);
                                break done;
                            default:
                                break;
                        }
                        setState(13);
                        break done;
                    }
                case 50:
                    if (result == 64) {
                        setState(2);
                        controller.buyFull();
                        break done;
                    }
                    if (result == 65) {
                        setState(2);
                    }
                    break done;
                default:
                    break done;
            }
            // Landing switch: type 1 gives the turn menu for humans and state 31 for others, 2
            // state 20, 3 and 4 the card, 6 state 37, 7 and 8 state 21, anything else 13.
            switch (Board.landingType()) {
                case 1:
                    if (Board.currentPlayer().human) {
                        setState(13);
                        break;
                    }
                    setState(31);
                    break;
                case 2:
                    setState(20);
                    break;
                case 3:
                case 4:
                    setState(22);
                    break;
                case 6:
                    setState(37);
                    break;
                case 7:
                case 8:
                    setState(21);
                    break;
                default:
                    setState(13);
                    break;
            }
        }
        Engine.clearTouchAreas();
    }

    /**
     * Releases what the current state loaded before newState is entered. The title screen (2) also
     * resets the dialog and particles, then falls into the image release shared with the other
     * menu screens. In-game states 23, 24, 25 and 39 restore the board layout, selection or focus
     * unless the menu is open.
     */
    public final void leaveState(int newState) throws IOException {
        switch (state) {
            case 2:
                dialog.setMode(1);
                dialog.setPosition(0);
                particles.clear();
            case 1:
            case 4:
            case 5:
            case 7:
            case 8:
                logo = null;
                title1 = null;
                title2 = null;
                title3 = null;
                title4 = null;
                textPanel = null;
                trialImage = null;
                break;
            case 3:
                applySettings();
                break;
            case 40:
            case 41:
                clearKeyRepeat();
                Engine.resetKeys();
                break;
            case 70:
                textPanel = null;
                break;
            default:
                break;
        }
        if (!inMenu) {
            switch (state) {
                case 23:
                    controller.setBoard(boardX, boardY, boardSize, boardSize, cornerSize);
                    setSoftLabels(258, 254);
                    GameController.resetTradeView();
                    break;
                case 24:
                    if (newState != 25 && newState != 23) {
                        selectedSquare = -1;
                        boardView.focus(Board.player(managedPlayer).position);
                    }
                    // refreshManage runs while state reads 39, and state is set back to 24
                    // afterwards.
                    state = 39;
                    controller.refreshManage();
                    state = 24;
                    setSoftLabels(258, 254);
                    break;
                case 25:
                    animTimer = 1000;
                    if (newState == 24) {
                        boardView.focus(selectedSquare);
                    }
                    break;
                case 39:
                    if (animPhase != 3 && animPhase != 1) {
                        break;
                    }
                    boardView.focus(Board.currentPlayer().position);
                    break;
                default:
                    break;
            }
        }
        Engine.clearTouchAreas();
    }

    public final void clearKeyRepeat() {
        rightRepeat = 0;
        leftRepeat = 0;
        rightHeld = 0;
        leftHeld = 0;
        fastForward = false;
    }

    private Text diceText(Text previous) {
        return new Text("").appendInt(Board.die(0)).append(" + ").appendInt(Board.die(1)).append(" = ").appendInt(Board.diceTotal());
    }

    /**
     * Moves to newState after clearing touch areas and key repeat and leaving the old state.
     * Unless the menu is open, some transitions are diverted into state 39 with an animation
     * phase, keeping the request in nextState. States 9 and 10 pass through board loading first,
     * and the title menu releases the board. Cases that break instead of returning end with
     * playJingle(-1).
     */
    public final void setState(int newState) throws IOException {
        int oldState = this.state;
        Engine.clearTouchAreas();
        int animationSetting = 0;
        // Animation setting: 0 with options 5 and 6 off, 1 with one of them on, 2 with both; see
        // the skip rule below.
        if (Engine.options[5]) {
            animationSetting++;
        }
        if (Engine.options[6]) {
            animationSetting++;
        }
        leaveState(newState);
        clearKeyRepeat();
        if (!inMenu) {
            // Some transitions first run an animation (state 39) before reaching the target state
            int animating = 1;
            // Ending a turn for another player runs a 750 ms tab handover (phase 0) and scrolls to
            // the next player when human.
            if (this.state == 35 && newState == 12 && Board.nextIndex() != Board.currentIndex()) {
                nextState = newState;
                animTimer = 750;
                animPhase = 0;
                newState = 39;
                if (Board.nextPlayer().human) {
                    boardView.scrollTo(Board.nextPlayer().position, 750);
                }
            } else if (this.state == 14) {
                nextState = newState;
                if (Board.currentPlayer().human) {
                    animTimer = 4002;
                } else {
                    animTimer = 4000;
                }
                animPhase = 1;
                dice.setAnimation(12);
                int offset = 0;
                int direction = 1;
                diceFace = 6 + Util.random(6);
                for (int i = 0; i < 2; i++) {
                    animData[offset + 0] = Board.die(i);
                    if (Board.currentPlayer().human) {
                        animData[offset + 1] = Engine.pointerX;
                        animData[offset + 2] = Engine.pointerY;
                    } else {
                        animData[offset + 1] = (dice.getWidth() >> 2) * direction;
                        animData[offset + 2] = -(dice.getHeight() >> i + 1);
                    }
                    animData[offset + 3] = centerX + Util.random(dice.getWidth() >> 1) - (dice.getWidth() >> 3 - i);
                    animData[offset + 4] = (height - dice.getHeight() * direction >> 1) + Util.random(dice.getHeight() / 3) - dice.getHeight() / 6;
                    animData[offset + 5] = Util.random(dice.getHeight() >> 1);
                    animData[offset + 6] = animData[offset + 3] + Util.random(dice.getWidth()) - (dice.getWidth() >> 1);
                    animData[offset + 7] = animData[offset + 4] + Util.random(dice.getHeight() / 3) - dice.getHeight() / 6;
                    offset += 8;
                    direction = -direction;
                }
                collapseCells(500);
                boardView.pan(63, -147, 500);
                newState = 39;
            } else if (this.state == 16 && !Board.currentPlayer().inJail()) {
                nextState = newState;
                newState = 39;
                animPhase = 3;
                animData[0] = Board.currentPlayer().previousPosition;
                animData[1] = Board.currentPlayer().position;
                animData[2] = 1;
                if (Board.currentPlayer().passedGo()) {
                    animData[2] = 0;
                }
                if (animData[0] > animData[1]) {
                    animData[1] += 40;
                }
                int steps = animData[1] - animData[0];
                animTimer = boardView.duration(Board.currentIndex(), 3) + boardView.duration(Board.currentIndex(), 1) + boardView.duration(Board.currentIndex(), 2) * steps;
            } else if (this.state == 39 && animPhase == 3) {
                nextState = newState;
                expandCells(500);
                newState = 39;
                animPhase = 4;
                animTimer = 250;
            } else if (newState == 22 && (this.state != 39 || animPhase != 9 && animPhase != 10)) {
                nextState = newState;
                newState = 39;
                animPhase = 9;
                animTimer = 1250;
                boardView.pan(63, Board.deckType() == 0 ? -243 : -50, 500);
                prepareCard(Board.cardIndex() + Board.deckType() * 16);
            } else if (this.state == 39 && animPhase == 9) {
                nextState = newState;
                newState = 39;
                animPhase = 10;
                animTimer = 1500;
            } else if (this.state == 42) {
                nextState = newState;
                newState = 39;
                animPhase = 11;
                animTimer = 500;
                if (Board.currentPlayer().inJail()) {
                    boardView.scrollTo(Board.currentPlayer().previousPosition, 500);
                } else {
                    boardView.scrollTo(Board.currentPlayer().position, 500);
                }
            } else if (newState == 16 && (this.state != 39 || animPhase != 2)) {
                nextState = newState;
                newState = 39;
                animPhase = 2;
                animTimer = 250;
                collapseCells(250);
                animData[0] = Board.currentPlayer().position;
            } else if (newState == 37 && Board.currentPlayer().inJail() && Board.currentPlayer().jailTurns == 0 && (this.state != 39 || animPhase != 13)) {
                nextState = newState;
                collapseCells(250);
                newState = 39;
                animPhase = 13;
                animTimer = 6500;
                playJingle(-1);
            } else if (newState == 36 && this.state != 39 && !auctionQueued) {
                nextState = newState;
                newState = 39;
                animPhase = 14;
                collapseCells(250);
                animTimer = boardView.duration(Board.currentIndex(), 1) + boardView.duration(Board.currentIndex(), 5) + boardView.duration(Board.currentIndex(), 6);
            } else {
                animating = 0;
            }
            // With setting 0 every animation is skipped, and with setting 1 the listed phases are.
            // A skip sets animTimer to -1024, which state 15 reads as a roll that was not
            // animated. It enters nextState at once, with 39 recorded as the previous state. A
            // skipped jail animation shows its message as a dialog instead.
            if (animating != 0 && animationSetting == 1 && (animPhase == 5 || animPhase == 9 || animPhase == 3 || animPhase == 2 || animPhase == 4)
                    || animating != 0 && animationSetting == 0) {
                setSoftLabels(258, -1);
                animTimer = -1024;
                newState = nextState;
                this.state = 39;
                if (animPhase == 13) {
                    dialog.clear();
                    addDialogText(243);
                    addDialogText(418);
                    addDialogText(408);
                    addDialogText(9);
                    dialog.layout();
                    dialogOpen = true;
                }
                if (animPhase == 3) {
                    boardView.scrollTo(Board.currentPlayer().position, 250);
                }
            }
        }
        // States 9 and 10 pass through board loading, and state 41 enters nextState when done.
        if (this.state != 41 && (newState == 9 || newState == 10)) {
            nextState = newState;
            newState = 41;
            playMusic(-1);
        }
        // Returning to the title menu frees the board resources.
        if (newState == 2) {
            releaseBoard();
        }
        previousState = this.state;
        this.state = newState;
        switch (this.state) {
            // Opening question; its yes option returns 64.
            case 0:
                addDialogText(86);
                addYesNo(dialog, 64);
                dialog.select(1);
                dialogOpen = true;
                setSoftLabels(-1, 254);
                return;
            // The last splash step loads the full title art and music; earlier steps show one
            // image each, 768+splashStep.
            case 1:
                animTimer = 3000;
                if (splashStep == 2) {
                    splashMode = 0;
                    logo = Util.loadImage(1024, false);
                    title1 = Util.loadImage(1026, false);
                    title2 = Util.loadImage(3083, false);
                    title3 = Util.loadImage(1281, false);
                    title4 = Util.loadImage(1800, false);
                    playMusic(0);
                } else {
                    splashMode = 1;
                    title1 = Util.loadImage(768 + splashStep, false);
                }
                setSoftLabels(-1, -1);
                return;
            case 2:
                gameMusic = false;
                logo = Util.loadImage(1024, false);
                title1 = Util.loadImage(1026, false);
                title2 = Util.loadImage(3083, false);
                title3 = Util.loadImage(1281, false);
                title4 = Util.loadImage(1800, false);
                menu.clear();
                menu.addItem(61, -1, 2);
                // Continue and new-game entries appear only when a save exists outside a trial;
                // otherwise a single entry returns 39, which opens setup.
                if (!GameController.trial && Board.hasSave()) {
                    menu.addOption(14, 13);
                    menu.addOption(15, 14);
                } else {
                    menu.addOption(GameController.trial ? 437 : 15, 39);
                }
                menu.addOption(442, 129);
                menu.addOption(18, 70);
                menu.addOption(16, 15);
                menu.addOption(19, 16);
                menu.addOption(20, 17);
                menu.select(0);
                menu.layout();
                animTimer = 500;
                animPhase = 6;
                keyHint.setAnimation(1);
                dialogOpen = false;
                playMusic(0);
                setSoftLabels(257, 254);
                return;
            case 3:
                {
                    controller.clearOptions();
                    // Option rows: sound, vibration, speed 0..2 from options 5 and 6, option 7,
                    // then value-less rows 5 (outside the in-game menu only) and 6 (only with
                    // several languages). Sound and vibration are enabled while this screen is
                    // open; leaveState's applySettings restores the chosen values.
                    controller.addOption(0, 126, 103, 2, Engine.options[0] ? 1 : 0, false);
                    controller.addOption(2, 128, 103, 2, Engine.options[3] ? 1 : 0, false);
                    int speed = 0;
                    if (Engine.options[5]) {
                        speed++;
                    }
                    if (Engine.options[6]) {
                        speed++;
                    }
                    controller.addOption(3, 129, 130, 3, speed, false);
                    controller.addOption(4, 419, 103, 2, Engine.options[7] ? 1 : 0, false);
                    if (!inMenu) {
                        controller.addOption(5, -2, 134, 1, 0, false);
                    }
                    if (Engine.languageCount() > 1) {
                        controller.addOption(6, -2, 133, 1, 0, false);
                    }
                    Engine.setVibrationEnabled(true);
                    Engine.setSoundEnabled(true);
                    Engine.stopMusic();
                    particles.clear();
                    setSoftLabels(256, -1);
                    return;
                }
            case 4:
            case 5:
                {
                    // Text screens fill the space under the title, and state 4 keeps extra room at
                    // the bottom for its entry row. The backslash-0 marker in text 43 is replaced
                    // by the application version property.
                    textRect.set(5, 5 + titleFont.height, width - 5 - 5, height - softBarHeight - 5 - 5 - (this.state == 4 ? titleFont.height * 2 : titleFont.height));
                    Text content;
                    if (this.state == 4) {
                        content = Engine.getText(29);
                    } else {
                        content = replace(Engine.getText(43), new Text("\\0"), new Text(Engine.midlet.getAppProperty("MIDlet-Version")));
                    }
                    textPanel = null;
                    textPanel = new TextPanel(this);
                    textPanel.layout(font, content, textRect, textArrowUp, textArrowDown, 96);
                    Engine.activePanel = textPanel;
                    textRect.set(textPanel.textRect);
                    if (this.state == 4) {
                        controller.clearOptions();
                        controller.addRow(-2, 22, 7, 0, false);
                    }
                    particles.clear();
                    setSoftLabels(256, -1);
                    return;
                }
            case 7:
                setupMode = -1;
                controller.startSetup(0);
                menuCursor = -1;
                return;
            case 8:
                setupMode = -1;
                controller.startSetup(1);
                menuCursor = -1;
                // Rows 8 and 9 are emptied after the setup list is built.
                menuItems[9][0] = -1;
                menuItems[8][0] = -1;
                setSoftLabels(256, -1);
                return;
            case 9:
            case 10:
                {
                    // Starts a new (9) or loaded (10) game. localPlayer becomes the first
                    // non-bankrupt human from the current player onward, shown money is synced,
                    // the view is focused, and the board layout and tab sizes are recomputed. Only
                    // a new game starts its first turn here.
                    gameMusic = true;
                    if (this.state == 9) {
                        Board.newGame();
                    } else {
                        Board.loadGame();
                    }
                    Engine.saveOptions();
                    localPlayer = -1;
                    int index;
                    if ((index = Board.currentIndex()) < 0) {
                        index = 0;
                    }
                    for (int i = 0; i < Board.playerCount(); i++) {
                        if (Board.player(index).human && !Board.player(index).bankrupt) {
                            localPlayer = index;
                            break;
                        }
                        index = (index + 1) % Board.playerCount();
                    }
                    this.menuOpen = false;
                    inMenu = false;
                    tradeResume = false;
                    tradeFromManage = false;
                    logo = null;
                    title1 = null;
                    title2 = null;
                    title3 = null;
                    title4 = null;
                    for (int i = 0; i < Board.playerCount(); i++) {
                        displayedMoney[i] = Board.player(i).money;
                        moneyTexts[i] = controller.formatMoney(displayedMoney[i], false);
                    }
                    if (Board.currentIndex() < 0) {
                        boardView.focus(0);
                    } else {
                        boardView.focus(Board.currentPlayer().position);
                    }
                    boardView.reset();
                    dialog.setColors(7153005, 9260733);
                    dialog.transparentColor = 16711935;
                    controller.setBoard(boardX, boardY, boardSize, boardSize, cornerSize);
                    computeTabWidths();
                    focusPlayer = -1;
                    computeTabSpacing();
                    if (this.state == 9) {
                        Board.startTurn();
                        Engine.startClock();
                        auctionQueued = false;
                    }
                    playMusic(-1);
                    setSoftLabels(258, 254);
                    return;
                }
            case 11:
                if (Board.currentPlayer().human) {
                    localPlayer = Board.currentIndex();
                    return;
                }
                return;
            case 12:
                {
                    Board.startTurn();
                    if (Board.currentPlayer().human) {
                        localPlayer = Board.currentIndex();
                    }
                    Engine.startClock();
                    auctionQueued = false;
                    return;
                }
            // Computer turns go straight to state 31; humans get the turn dialog with the corners
            // expanded.
            case 13:
                {
                    if (!Board.currentPlayer().human) {
                        setState(31);
                        return;
                    }
                    Engine.startClock();
                    controller.showTurn();
                    dialogOpen = true;
                    expandCells(500);
                    setSoftLabels(258, 254);
                    return;
                }
            case 14:
                {
                    Board.rollDice(true);
                    diceLabel = diceText(diceLabel);
                    return;
                }
            // After the dice, a skipped animation (-1024) shows the roll in a dialog; doubles add
            // text 148 and end with playJingle. A played animation continues through
            // onDialogResult(0) at once.
            case 15:
                if (animTimer <= -1024) {
                    text = diceText(text);
                    addDialogText(147);
                    addDialogText(249);
                    addDialogText(408);
                    addDialogLine(text);
                    if (Board.rolledDoubles()) {
                        addDialogText(148);
                    }
                    addDialogText(408);
                    addDialogText(9);
                    dialogOpen = true;
                    if (Board.rolledDoubles()) {
                        break;
                    }
                    return;
                }
                onDialogResult(0);
                return;
            // Moves the token unless Board says it cannot advance; a move that lands in jail goes
            // straight to state 37. The view starts at the square the move came from.
            case 16:
                {
                    boolean wasJailed = Board.currentPlayer().inJail();
                    if (!Board.canAdvance()) {
                        diceLabel = Engine.getText(408);
                        Board.finishMove();
                    } else {
                        Board.advance();
                        if (Board.currentPlayer().inJail() && !wasJailed) {
                            diceLabel = Engine.getText(408);
                            setState(37);
                            return;
                        }
                    }
                    boardView.focus(Board.currentPlayer().previousPosition);
                    return;
                }
            // GO dialog with the bonus text on square 0 and the salary text otherwise. For a human
            // with the payment still due (animData[2] 0), the payment, fireworks and dialog happen
            // here; otherwise the result is handled at once.
            case 17:
                if (Board.currentPlayer().passedGo()) {
                    text = Engine.getText(265);
                    text = text.appendText(Engine.getText(392));
                    addDialogTextItem(text, -1, 16);
                    dialog.setTitleColors(11468544, 4889149);
                    text = Engine.join(currentPlayerName(), Board.currentPlayer().position == 0 ? Engine.getText(263) : Engine.getText(264));
                    addDialogLine(text);
                    valueText = controller.formatMoney(Board.currentPlayer().position == 0 ? Board.goBonus() : Board.goSalary(), true);
                    text = Engine.join(Engine.getText(151), valueText);
                    addDialogLine(text);
                    addDialogText(408);
                    addDialogText(9);
                    dialog.layout();
                    if (animData[2] == 0 && Board.currentPlayer().human && (Board.currentPlayer().position == 0 ? Board.goBonus() > 0 : Board.goSalary() > 0)) {
                        controller.transfer(-1, Board.currentIndex(), animData[1] == 40 ? Board.goBonus() : Board.goSalary());
                        if (Board.currentPlayer().human) {
                            controller.fireworks(Util.random(5) + 2, Util.random(20) + 20, Util.random(5) + 5);
                            playJingle(-1);
                        }
                        dialogOpen = true;
                        return;
                    }
                    onDialogResult(0);
                    return;
                }
                return;
            // Landing information: negative groups show nothing except -6 with a non-zero jackpot,
            // and an unowned property shows its card to a human; owned properties show nothing.
            // Without content, or with showLandingInfo false, the dialog is cleared and the result
            // handled at once.
            case 18:
                {
                    int skip = 0;
                    switch (Board.group(Board.currentPlayer().position)) {
                        case -8:
                        case -7:
                        case -5:
                        case -4:
                        case -3:
                        case -2:
                        case -1:
                            skip = 1;
                            break;
                        case -6:
                            if (Board.jackpot() != 0) {
                                addDialogItem(265 + Board.currentPlayer().position, -1, 16);
                                dialog.setTitleColors(11468544, 4889149);
                                text = Engine.join(currentPlayerName(), Engine.getText(262));
                                addDialogLine(text);
                                addDialogText(265 + Board.currentPlayer().position);
                                valueText = controller.formatMoney(Board.jackpot(), true);
                                text = Engine.getText(151);
                                text = text.append(" ");
                                text = text.appendText(valueText);
                                addDialogLine(text);
                                addDialogText(408);
                                addDialogText(9);
                                showLandingInfo = true;
                                break;
                            }
                            skip = 1;
                            break;
                        default:
                            if (Board.currentPlayer().human && Board.group(Board.currentPlayer().position) > 0 && Board.owner(Board.currentPlayer().position) != Board.currentIndex()) {
                                if (Board.owner(Board.currentPlayer().position) >= 0) {
                                    skip = 1;
                                } else {
                                    addDialogItem(152, -1, 16);
                                    dialog.setTitleColors(11468544, 4889149);
                                    controller.showProperty(Board.currentPlayer().position, false);
                                    setSoftLabels(256, -1);
                                }
                                addDialogText(9);
                                break;
                            }
                            skip = 1;
                            break;
                    }
                    fullWidthLayout = true;
                    dialog.layout();
                    fullWidthLayout = false;
                    dialog.resetScroll();
                    if (skip == 0 && showLandingInfo) {
                        dialogOpen = true;
                        break;
                    }
                    dialog.clear();
                    onDialogResult(0);
                    return;
                }
            // The purchase message is shown to computer players; for a human the result is handled
            // at once.
            case 19:
                addDialogText(243);
                text = Engine.join(Engine.getText(233 + Board.currentPlayer().token), Engine.getText(211));
                addDialogLine(text);
                addDialogText(265 + Board.currentPlayer().position);
                valueText = controller.formatMoney(Board.price(Board.currentPlayer().position), true);
                text = Engine.join(Engine.getText(210), valueText);
                addDialogLine(text);
                addDialogText(408);
                addDialogText(9);
                fullWidthLayout = true;
                dialog.layout();
                fullWidthLayout = false;
                if (Board.currentPlayer().human) {
                    onDialogResult(0);
                    return;
                }
                dialogOpen = true;
                setSoftLabels(258, 255);
                return;
            // Rent dialog, or the mortgaged notice instead; squares 12 and 28 add text 249. Human
            // payers feel a vibration unless the square is mortgaged.
            case 20:
                if (Board.isMortgaged(Board.currentPlayer().position)) {
                    text = Engine.getText(155);
                    valueText = Engine.getText(156);
                } else {
                    valueText = controller.format(Board.rentDue(Board.currentPlayer().position), 256);
                    textArgs[0] = currentPlayerName();
                    textArgs[1] = valueText;
                    text = replace(Engine.getText(153), new Text("\\0"), textArgs[0]);
                    text = replace(text, new Text("\\1"), textArgs[1]);
                    valueText = Engine.getText(154);
                    valueText = valueText.appendText(Engine.getText(233 + Board.player(Board.owner(Board.currentPlayer().position)).token));
                }
                addDialogItem(372, -1, 16);
                addDialogText(243);
                if (Board.currentPlayer().position == 12 || Board.currentPlayer().position == 28) {
                    addDialogText(249);
                }
                addDialogLine(text);
                addDialogLine(valueText);
                addDialogText(245 + Board.owner(Board.currentPlayer().position));
                addDialogText(9);
                dialog.setTitleColors(15694848, 10110013);
                setSoftLabels(258, 255);
                if (Board.currentPlayer().human && !Board.isMortgaged(Board.currentPlayer().position)) {
                    Engine.vibrate(500);
                }
                dialogOpen = true;
                return;
            // Tax dialog: square 4 charges incomeTax and other squares Board.tax.
            case 21:
                {
                    int titleId;
                    int amount;
                    int messageId;
                    if (Board.currentPlayer().position == 4) {
                        titleId = 401;
                        amount = Board.currentPlayer().incomeTax();
                        messageId = 402;
                    } else {
                        titleId = 403;
                        amount = Board.tax();
                        messageId = 404;
                    }
                    addDialogItem(titleId, -1, 16);
                    valueText = controller.formatMoney(amount, true);
                    textArgs[0] = currentPlayerName();
                    textArgs[1] = valueText;
                    text = replace(Engine.getText(153), new Text("\\0"), textArgs[0]);
                    text = replace(text, new Text("\\1"), textArgs[1]);
                    addDialogLine(text);
                    addDialogText(messageId);
                    addDialogText(408);
                    addDialogText(9);
                    dialog.setTitleColors(15694848, 10110013);
                    if (Board.currentPlayer().human) {
                        Engine.vibrate(500);
                    }
                    dialogOpen = true;
                    return;
                }
            // Card screen: an empty full-width dialog, with animTimer restarted for the card icon.
            case 22:
                dialog.clear();
                fullWidthLayout = true;
                dialog.layout();
                fullWidthLayout = false;
                setSoftLabels(258, 255);
                animTimer = 0;
                return;
            // Trade: side 0 is the current or managed player, and side 1 the next player who is
            // not bankrupt. A resumed trade takes both from Board and lets the other side act
            // first. A new one starts the offer, at phase 1 instead of 0 when exactly two humans
            // play.
            case 23:
                {
                    int first = Board.currentIndex();
                    if (tradeFromManage) {
                        first = managedPlayer;
                    }
                    tradePlayers[0] = first;
                    tradePlayers[1] = (first + 1) % Board.playerCount();
                    while (Board.player(tradePlayers[1]).bankrupt && tradePlayers[1] != first) {
                        tradePlayers[1] = (tradePlayers[1] + 1) % Board.playerCount();
                    }
                    tradeCursor = 30;
                    tradePhase = 0;
                    tradeSide = 0;
                    tradeProposing = true;
                    tradeSingleButton = true;
                    if (tradeResume) {
                        tradeSide = 1;
                        tradePlayers[0] = Board.tradePlayer(0);
                        tradePlayers[1] = Board.tradePlayer(1);
                        tradePhase = 3;
                        tradeSingleButton = false;
                        int other = tradeSide == 0 ? 1 : 0;
                        controller.aiTurn(tradePlayers[other]);
                        dialog.layout();
                        if (tradePlayers[other] != localPlayer) {
                            dialogOpen = true;
                        } else {
                            onDialogResult(0);
                        }
                    } else {
                        Board.startTrade(tradePlayers[0], tradePlayers[1]);
                        if (Board.humanCount() == 2) {
                            tradePhase = 1;
                        }
                        addDialogItem(408, -1, 2);
                        addDialogText(165);
                        addDialogText(9);
                        dialog.layout();
                    }
                    controller.refreshTrade();
                    setSoftLabels(256, 254);
                    return;
                }
            // Management shows the focus player, or the current one. A selection not owned by the
            // current player, unless coming back from a trade, is reset to square 1 and moved by
            // action 5.
            case 24:
                if (focusPlayer != -1) {
                    managedPlayer = focusPlayer;
                } else {
                    managedPlayer = Board.currentIndex();
                }
                if (selectedSquare < 0 || selectedSquare >= 40 || Board.owner(selectedSquare) != Board.currentIndex() && oldState != 23) {
                    selectedSquare = 1;
                    controller.manageKey(5);
                    boardView.focus(selectedSquare);
                }
                controller.refreshManage();
                expandCells(500);
                if (Board.group(selectedSquare) >= 0) {
                    setSoftLabels(256, 254);
                    return;
                }
                setSoftLabels(256, -1);
                return;
            case 25:
                Board.beginManage(managedPlayer);
                setSoftLabels(256, 255);
                return;
            // Auction of the landed square; status 0 returns to the turn menu. auctionLastHuman is
            // the nearest human counting back from the current player, the current player
            // included.
            case 28:
                {
                    if (Board.auctionStatus() == 0) {
                        setState(13);
                        return;
                    }
                    focusPlayer = Board.currentIndex();
                    auctionBidder = -1;
                    auctionStep = 0;
                    addDialogText(176);
                    text = Engine.join(Engine.getText(233 + Board.currentPlayer().token), Engine.getText(175));
                    addDialogLine(text);
                    addDialogText(265 + Board.currentPlayer().position);
                    addDialogText(408);
                    addDialogText(174);
                    addDialogText(9);
                    dialog.layout();
                    dialogOpen = true;
                    auctionLastHuman = -1;
                    for (int i = 0; i < Board.playerCount(); i++) {
                        int index;
                        if ((index = Board.currentIndex() - i) < 0) {
                            index += Board.playerCount();
                        }
                        if (Board.player(index).human) {
                            auctionLastHuman = index;
                            break;
                        }
                    }
                    Board.startAuction(Board.currentPlayer().position);
                    return;
                }
            // Sets auctionStep 4 and writes state 28 directly, skipping its setup.
            case 29:
                auctionStep = 4;
                this.state = 28;
                return;
            // Queued auction: the same setup as state 28 for the first queued square, without the
            // opening dialog.
            case 30:
                {
                    focusPlayer = Board.currentIndex();
                    auctionBidder = -1;
                    auctionStep = 0;
                    auctionQueued = true;
                    controller.refreshManage();
                    auctionLastHuman = -1;
                    for (int i = 0; i < Board.playerCount(); i++) {
                        int index;
                        if ((index = Board.currentIndex() - i) < 0) {
                            index += Board.playerCount();
                        }
                        if (Board.player(index).human) {
                            auctionLastHuman = index;
                            break;
                        }
                    }
                    Board.startAuction(Board.queuedAuction(0));
                    this.state = 28;
                    return;
                }
            case 31:
                if (Board.currentPlayer().human) {
                    setState(13);
                    return;
                }
                return;
            // Ownership message in a dialog sized to the board's inner width and twice that
            // height.
            case 32:
            case 33:
                {
                    expandCells(500);
                    int messageId;
                    if (this.state == 32) {
                        messageId = 223;
                    } else {
                        messageId = 224;
                    }
                    int size = boardSize - (cornerSize << 1);
                    dialog.setBounds(0, 0, size, size + size);
                    addDialogText(243);
                    addDialogText(messageId);
                    addDialogText(408);
                    addDialogText(9);
                    dialog.layout();
                    dialog.resetScroll();
                    controller.refreshManage();
                    dialogOpen = true;
                    setSoftLabels(258, 255);
                    return;
                }
            // Trade summary: each side's text and signed money change, where a positive tradeMoney
            // is shown as minus for the first player and plus for the second. The money lines are
            // left out when no money moves.
            case 34:
                expandCells(500);
                valueText = controller.formatMoney(Board.tradeMoney() > 0 ? Board.tradeMoney() : -Board.tradeMoney(), true);
                dialog.setBounds(0, 0, boardSize - (cornerSize << 1), (boardSize << 1) - (cornerSize << 2));
                addDialogText(245 + Board.tradePlayer(0));
                text = new Text(Board.tradeMoney() > 0 ? "-" : "+");
                text = text.appendText(valueText);
                if (Board.tradeMoney() != 0) {
                    addDialogLine(text);
                }
                addDialogText(225);
                addDialogText(245 + Board.tradePlayer(1));
                text = new Text(Board.tradeMoney() > 0 ? "+" : "-");
                text = text.appendText(valueText);
                if (Board.tradeMoney() != 0) {
                    addDialogLine(text);
                }
                addDialogText(408);
                addDialogText(9);
                dialog.layout();
                dialog.resetScroll();
                controller.refreshManage();
                dialogOpen = true;
                setSoftLabels(258, 255);
                return;
            // Handing over to a human other than localPlayer shows the aiTurn dialog.
            case 35:
                if (Board.nextIndex() != Board.currentIndex() && Board.nextPlayer().human && Board.nextIndex() != localPlayer) {
                    controller.aiTurn(Board.nextIndex());
                    dialogOpen = true;
                    setSoftLabels(258, 255);
                    return;
                }
                return;
            // Outside a queued auction the debt is resolved and explained.
            case 36:
                if (!auctionQueued) {
                    Board.currentPlayer().resolveDebt();
                    addDialogText(221);
                    addDialogText(243);
                    addDialogText(222);
                    addDialogText(408);
                    addDialogText(9);
                    dialog.layout();
                    dialogOpen = true;
                    playJingle(-1);
                }
                controller.refreshManage();
                return;
            // Nothing happens while a dialog is still open; update moves on once it closes. A
            // queued auction comes first.
            case 37:
                if (dialogOpen) {
                    return;
                }
                if (Board.queuedAuction(0) != -1) {
                    setState(30);
                    return;
                }
                if (Board.currentPlayer().human) {
                    localPlayer = Board.currentIndex();
                }
                expandCells(500);
                return;
            case 38:
                {
                    Board.endGame();
                    Engine.startClock();
                    Engine.saveOptions();
                    addDialogText(44);
                    addDialogText(243);
                    addDialogText(45);
                    addDialogText(408);
                    addDialogText(9);
                    dialog.layout();
                    dialogOpen = true;
                    break;
                }
            case 39:
                setSoftLabels(258, -1);
                return;
            case 40:
                loadIndex = 1;
                setSoftLabels(-1, -1);
                return;
            case 41:
                loadIndex = 0;
                setSoftLabels(-1, -1);
                return;
            case 42:
                setSoftLabels(258, 255);
                prepareCard(Board.cardIndex() + Board.deckType() * 16);
                return;
            case 45:
                {
                    menu.addLine(Lang.text(Lang.code(), 1, null));
                    int languages = Engine.languageCount();
                    for (int i = 0; i < languages; i++) {
                        menu.addTextItem(Engine.languageName(i), i, 1);
                    }
                    menu.select(Lang.code());
                    this.menuOpen = true;
                    if (previousState != 3 && previousState != 46) {
                        setSoftLabels(3, -1);
                        return;
                    }
                    setSoftLabels(4, -1);
                    return;
                }
            case 46:
                menu.clear();
                menu.addText(12);
                menu.addText(13);
                addYesNo(menu, 64);
                menu.layout();
                menu.select(2);
                this.menuOpen = true;
                setSoftLabels(256, 254);
                return;
            // Trial images are named by the language code.
            case 48:
                playMusic(-1);
                trialImage = Image.createImage("/" + Lang.code() + "_Free_Trial.png");
                setSoftLabels(441, 261);
                return;
            case 49:
                trialImage = Image.createImage("/" + Lang.code() + "_Trial_over.png");
                setSoftLabels(441, 442);
                return;
            case 50:
                addDialogText(445);
                addYesNo(dialog, 64);
                dialog.select(1);
                dialogOpen = true;
                dialog.layout();
                setSoftLabels(-1, 254);
                return;
            // Statistics: text 138 with the value of statistic -3, then for statistics -2..5 the
            // next title text and its value.
            case 70:
                {
                    int titleId = 138;
                    int stat = -3;
                    if (GameController.trial) {
                        text = Engine.getText(439);
                    } else {
                        text = Engine.getText(138);
                        text = text.append("|-- ");
                        text = text.appendInt(Board.statistic(-3));
                        titleId++;
                        stat++;
                        for (; stat <= 5; stat++) {
                            text = text.append("|");
                            text = text.appendText(Engine.getText(titleId));
                            text = text.append("|-- ");
                            text = text.appendInt(Board.statistic(stat));
                            titleId++;
                        }
                    }
                    textRect.set(5, 5 + titleFont.height, width - 5 - 5, height - softBarHeight - 5 - 5 - titleFont.height);
                    textPanel = null;
                    textPanel = new TextPanel(this);
                    textPanel.layout(font, text, textRect, textArrowUp, textArrowDown, 96);
                    Engine.activePanel = textPanel;
                    textRect.set(textPanel.textRect);
                    particles.clear();
                    if (GameController.trial) {}
                    setSoftLabels(256, -1);
                    return;
                }
            default:
                return;
        }
        playJingle(-1);
    }

    /**
     * Draws a bar from a left cap, tiled middle pieces and a right cap, from the selected or the
     * normal image set; nothing is drawn until all six images are loaded. marker adds a 10-pixel
     * band at the center.
     */
    public final void drawBar(Painter g, int x, int y, int w, boolean selected, boolean marker) {
        if (barSelLeft != null && barSelRight != null && barSelMid != null && barLeft != null && barRight != null && barMid != null) {
            int leftWidth = selected ? barSelLeft.getWidth() : barLeft.getWidth();
            int rightWidth = selected ? barSelRight.getWidth() : barRight.getWidth();
            int midWidth = selected ? barSelMid.getWidth() : barMid.getWidth();
            if (selected) {
                g.drawImageFlags(barSelLeft, x, y, 1073741824);
            } else {
                g.drawImage(barLeft, x, y);
            }
            for (int i = x + leftWidth; i < x + w - rightWidth; i += midWidth) {
                if (selected) {
                    g.drawImageFlags(barSelMid, i, y, 1073741824);
                } else {
                    g.drawImage(barMid, i, y);
                }
            }
            if (selected) {
                g.drawImageFlags(barSelRight, x + w - rightWidth, y, 1073741824);
            } else {
                g.drawImage(barRight, x + w - rightWidth, y);
            }
            if (marker) {
                g.fill(x + (w - 10 >> 1), y, 10, itemHeight, 6750348);
            }
        }
    }

    public final void drawPlainBar(Painter g, int x, int y, int w, boolean selected) {
        drawBar(g, x, y, w, selected, false);
    }

    public final void addDialogText(int textId) {
        dialog.addText(textId);
    }

    private void addDialogLine(Text line) {
        dialog.addLine(line);
    }

    private void addDialogItem(int textId, int action, int style) {
        dialog.addItem(textId, action, style);
    }

    private void addDialogTextItem(Text line, int action, int style) {
        dialog.addTextItem(line, action, style);
    }

    /**
     * Kind 5 and zero amounts are ignored. Other transfers animate through controller.transfer;
     * kinds 4, 6, 7 and 8 then call playJingle when the current player pays or receives, and kind
     * 3 calls it always.
     */
    public final void onTransaction(int from, int to, int amount, int kind) {
        if (kind == 5) {
            return;
        }
        if (amount == 0) {
            return;
        }
        controller.transfer(from, to, amount);
        if (kind != 6 && kind != 4 && kind != 8 && kind != 7) {
            if (kind != 10 && kind != 1) {
                if (kind == 2) {
                    return;
                }
                if (kind == 3) {
                    playJingle(-1);
                }
            }
        } else {
            if (from == Board.currentIndex()) {
                playJingle(-1);
                return;
            }
            if (to == Board.currentIndex()) {
                playJingle(-1);
                return;
            }
        }
    }

    /**
     * Human players get the shared text 242, and computer players text 233 plus their token.
     */
    public final Text currentPlayerName() {
        int textId;
        if (Board.currentPlayer().human) {
            textId = 242;
        } else {
            textId = 233 + Board.currentPlayer().token;
        }
        return Engine.getText(textId);
    }

    public final int screenWidth() {
        return Engine.screenWidth();
    }

    public final int screenHeight() {
        return Engine.screenHeight();
    }

    /**
     * Clears key repeat and fast forward so no held key survives the pause.
     */
    public final void pause() throws IOException {
        Overlay.setVisible(true);
        suspended = true;
        clearKeyRepeat();
        Engine.resetKeys();
        fastForward = false;
    }

    /**
     * A human mid-drag (4001) is set back to waiting (4002) with the pointer marked as released.
     */
    public final void resume() {
        if (GameController.trial) {
            Overlay.setVisible(false);
        }
        if (state == 39 && animPhase == 1 && animTimer == 4001) {
            Engine.pointerDown = false;
            animTimer = 4002;
        }
        suspended = false;
        clearKeyRepeat();
        Engine.resetKeys();
        fastForward = false;
    }

    /**
     * The selected tab is 200 plus the widest of texts 396..399 that are longer than one
     * character, and ordinary tabs shrink from 80 until the row fits in width-3. Example: widest
     * 60, width 480 and 4 players give 80*3+260 = 500, so tabWidth drops by 1 + 23/3 = 8 to 72,
     * for a total of 476.
     */
    private void computeTabWidths() {
        int widest = 0;
        for (int textId = 396; textId <= 399; textId++) {
            if (font != null && Engine.getText(textId).length > 1 && font.width(Engine.getText(textId)) > widest) {
                widest = font.width(Engine.getText(textId));
            }
        }
        selectedTabWidth = 200 + widest;
        tabWidth = 80;
        int total;
        if ((total = tabWidth * (Board.playerCount() - 1) + selectedTabWidth) >= width - 3) {
            tabWidth -= 1 + (total - width + 3) / (Board.playerCount() - 1);
        }
        if (icons != null) {
            icons.setAnimation(19);
            if (tabWidth < icons.getWidth() >> 1) {
                tabTokensFit = false;
                return;
            }
            tabTokensFit = true;
            return;
        }
        tabTokensFit = true;
    }

    /**
     * Starts growing the corners from their current size to cornerSize. The request is ignored
     * while the last zoom started went the same way, even after it finished, so repeated calls do
     * not restart it; collapseCells does the same toward 0.
     */
    private void expandCells(int duration) {
        if (zoomDuration > 0 && zoomTo > zoomFrom) {
            return;
        }
        zoomFrom = squareRects[0].width;
        zoomTo = cornerSize;
        this.zoomLeft = duration;
        zoomDuration = duration;
    }

    private void collapseCells(int duration) {
        if (zoomDuration > 0 && zoomTo < zoomFrom) {
            return;
        }
        zoomFrom = squareRects[0].width;
        zoomTo = 0;
        this.zoomLeft = duration;
        zoomDuration = duration;
    }

    /**
     * Lays out the trial text in the text panel; any exception leaves the screen as it was.
     */
    public final void showTrialInfo() {
        try {
            text = Engine.getText(439);
            textRect.set(5, 5 + titleFont.height, width - 5 - 5, height - softBarHeight - 5 - 5 - titleFont.height);
            textPanel = null;
            textPanel = new TextPanel(this);
            textPanel.layout(font, text, textRect, textArrowUp, textArrowDown, 0);
            setSoftLabels(256, -1);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Loads text ID number into the shared buffer, which the next call overwrites.
     */
    private Text numberText(int number) {
        return Engine.loadText(number, numberBuffer);
    }

    // Replaces the first occurrence of pattern in source with replacement
    public static Text replace(Text source, Text pattern, Text replacement) {
        String sourceString = source.toString();
        String patternString = pattern.toString();
        String replacementString = replacement.toString();
        System.out.println("str= " + sourceString + " substr1= " + patternString + " substr2= " + replacementString);
        // pattern must occur in source; the result is the text before it, then replacement, then
        // the text after it.
        int index = source.indexOf(pattern, 0);
        System.out.println("index= " + index);
        return source.substring(0, index).appendText(replacement).appendText(source.substring(index + pattern.length, source.length));
    }
}
