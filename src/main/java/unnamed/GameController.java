package unnamed;

import java.io.IOException;

/**
 * Joins GameCanvas's screens to the rules engine: options, setup, turn menu, manage and build
 * screens, trade and auction. GameCanvas draws those screens and routes their keys here; a tap
 * on touch area N >= 6 arrives as action 100 + N. The game is sold as a trial: trial holds while
 * the purchase service says unpaid, and a trial game ends after TRIAL_TURNS turns.
 */
public class GameController {

    /** Human turns a trial game lasts; GameCanvas then shows the trial-over screen. */
    public static final int TRIAL_TURNS = 20;
    /** Title of each house rule, in Board.houseRules order: limited buildings, jackpot, auctions, bonus. */
    private static final int[] RULE_TITLES = {109, 107, 108, 106};
    /** Index of the auction rule in Board.houseRules. */
    private static final int AUCTIONS = 2;
    /** Colours of the fireworks. */
    private static final int[] SPARK_COLORS = {16771584, 16729156, 4521796, 4500223, 16744703};

    public static boolean trial;
    public static boolean trialOver;
    public static int firstPage = 0;
    public static int lastPage = 5;
    public static int pageRows;
    public static int pageGap;

    public Dialog dialog;

    private GameCanvas canvas;
    private Engine engine;
    private Board board;

    public GameController(GameCanvas canvas, Engine engine, Board board) {
        this.canvas = canvas;
        this.engine = engine;
        this.board = board;
        trial = !Store.isPaid();
    }

    /** Next row of addRow. */
    private int nextRow;
    /** Setup: type of each player slot (0 empty, 1 human, 2 computer) and its token. */
    private int[] slotType = {1, 2, 0, 0};
    private int[] slotToken = {0, 1, 2, 3};
    /** Setup: the house rules for the next game, in Board.houseRules order. */
    private boolean[] rules = new boolean[4];
    /** Corner size of the last setBoard (squareRects[0] follows the zoom). */
    private int corner;
    /**
     * Board's count of human turns (statistic 0) when this game started; the turns since then
     * are the trial's. Package access: a test shortens a trial with it.
     */
    int trialStart;

    // --- Options and rules lists (states 3 and 4) ---

    /** Empties all 16 rows of menuItems and puts the cursor on the first row. */
    public void clearOptions() {
        for (int i = 0; i < 16; i++) {
            canvas.menuItems[i][0] = -1;
        }
        canvas.menuCursor = 0;
        canvas.menuScroll = 0;
        nextRow = 0;
    }

    /**
     * Fills a row of menuItems: title text (-2 for an untitled action row), base text of the
     * values, number of values, current value, and whether the value shows as a number.
     */
    public void addOption(int row, int title, int base, int count, int value, boolean number) {
        int[] item = canvas.menuItems[row];
        item[0] = title;
        item[1] = base;
        item[2] = count;
        item[3] = value;
        item[4] = number ? 1 : 0;
        nextRow = row + 1;
    }

    /** addOption on the row after the last one filled. */
    public void addRow(int title, int base, int count, int value, boolean number) {
        addOption(nextRow, title, base, count, value, number);
    }

    /**
     * Options screen (state 3): up and down move over the rows, left, right and fire change a
     * value, and fire runs an action row (delete the saved game, change the language). A tap on
     * row r arrives as 106 + r (see tapped). Rules screen (state 4): left, right and fire change
     * the topic.
     */
    public void optionsKey(int action) throws IOException {
        GameCanvas c = canvas;
        int[][] items = c.menuItems;
        action = plain(action);
        if (c.state == 4) {
            if (action == 4 || action == 5 || action == 1 || action == 14) {
                change(items[0], action == 4 ? -1 : 1);
            }
            return;
        }
        c.setSoftLabels(256, -1);
        int row = c.menuCursor;
        if (action >= 106 && action < 122 && items[action - 106][0] != -1) {
            row = c.menuCursor = action - 106;
            action = tapped(items[row]);
        }
        if (action == 2 || action == 3) {
            c.menuCursor = nextRow(row, action == 2 ? -1 : 1);
            return;
        }
        if (row < 0 || (action != 1 && action != 14 && action != 4 && action != 5)) {
            return;
        }
        if (items[row][0] > 0) {
            change(items[row], action == 4 ? -1 : 1);
            applyOptions(row);
        } else if (action != 4 && action != 5 && items[row][1] == 134) {
            dialog.clear();
            dialog.addText(134);
            dialog.addText(135);
            GameCanvas.addYesNo(dialog, 64);
            dialog.select(3);
            dialog.layout();
            c.dialogOpen = true;
            c.setSoftLabels(256, 254);
        } else if (action != 4 && action != 5 && items[row][1] == 133) {
            c.setState(46);
        }
    }

    /**
     * Writes the options screen's values into Engine.options at once, so that the language
     * change (which rebuilds the screen from them) keeps them, and lets the changed one be heard
     * or felt.
     */
    private void applyOptions(int row) {
        int[][] items = canvas.menuItems;
        Engine.options[0] = items[0][3] != 0;
        Engine.options[3] = items[2][3] != 0;
        Engine.options[5] = items[3][3] != 0;
        Engine.options[6] = items[3][3] == 2;
        Engine.options[7] = items[4][3] != 0;
        if (row == 0) {
            if (Engine.options[0]) {
                canvas.playJingle(0);
            } else {
                Engine.stopMusic();
            }
        } else if (row == 2 && Engine.options[3]) {
            Engine.vibrate(300);
        }
    }

    /** Steps a row's value by step, wrapping round its number of values. */
    private static void change(int[] item, int step) {
        item[3] = (item[3] + step + item[2]) % item[2];
    }

    /** The next present row of menuItems from row in direction step, wrapping round. */
    private int nextRow(int row, int step) {
        for (int k = 1; k <= 16; k++) {
            int r = ((row + step * k) % 16 + 16) % 16;
            if (canvas.menuItems[r][0] != -1) {
                return r;
            }
        }
        return row;
    }

    /** A tap on a list row: on the left arrow of a titled row it steps back (4), else it fires. */
    private int tapped(int[] item) {
        return item[0] > 0 && Engine.pointerX < canvas.centerX - 160 ? 4 : 1;
    }

    /** Key repeats 19 and 20 count as left and right. */
    private static int plain(int action) {
        return action == 19 ? 4 : action == 20 ? 5 : action;
    }

    // --- New game setup (states 7 and 8) ---

    /**
     * Shows a setup mode in menuItems. 0: the four player slots (rows 2s+1 type, 2s+2 token,
     * row 0 opens the house rules, row 9 goes on). 1: the house rules, rows 0 to 3, with "back"
     * and "start" in rows 8 and 9; in state 8 it is the read-only view of the running game's
     * rules. 2: the players go to Board and roll the dice for the order (rows 10 + n, row 14
     * column 1 the first player). 3: the first player is shown.
     */
    public void startSetup(int mode) {
        GameCanvas c = canvas;
        if (c.setupMode == -1 && c.state == 7) {
            System.arraycopy(Board.houseRules, 0, rules, 0, rules.length);
        }
        c.setupMode = mode;
        if (mode == 3) {
            c.menuCursor = -1;
            c.setSoftLabels(-1, 254);
            return;
        }
        int players = 0;
        if (mode == 2) {
            for (int s = 0; s < 4; s++) {
                if (slotType[s] != 0) {
                    slotType[players] = slotType[s];
                    slotToken[players++] = slotToken[s];
                }
            }
            for (int s = players; s < 4; s++) {
                slotType[s] = 0;
            }
            Board.setPlayers(players);
            for (int i = 0; i < players; i++) {
                Board.player(i).human = slotType[i] == 1;
                Board.player(i).token = slotToken[i];
            }
        }
        clearOptions();
        if (mode == 1) {
            for (int i = 0; i < 4; i++) {
                addOption(i, RULE_TITLES[i], 110, 2, (c.state == 8 ? Board.houseRules[i] : rules[i]) ? 1 : 0, false);
            }
            addOption(8, -2, 112, 1, 0, false);
            addOption(9, -2, 113, 1, 0, false);
            c.setSoftLabels(-1, 253);
            return;
        }
        addOption(0, -2, 78, 1, 0, false);
        for (int s = 0; s < 4; s++) {
            addOption(2 * s + 1, 0, 96, 3, slotType[s], false);
            addOption(2 * s + 2, 0, 233, 9, slotToken[s], false);
        }
        addOption(9, -2, 79, 1, 0, false);
        if (mode == 0) {
            c.setSoftLabels(256, 254);
            return;
        }
        rollForOrder(players);
        c.animTimer = 1000 * players;
        c.menuCursor = -1;
        c.setSoftLabels(-1, -1);
    }

    /** Two dice for each player in rows 10 + n; the highest total (thrown again on a tie) starts. */
    private void rollForOrder(int players) {
        int[][] items = canvas.menuItems;
        int ties;
        do {
            int best = 0;
            ties = 0;
            for (int i = 0; i < players; i++) {
                items[10 + i][0] = Util.random(6) + 1;
                items[10 + i][1] = Util.random(6) + 1;
                int total = items[10 + i][0] + items[10 + i][1];
                if (total > best) {
                    best = total;
                    ties = 0;
                    items[14][1] = i;
                } else if (total == best) {
                    ties++;
                }
            }
        } while (ties > 0);
    }

    /**
     * Setup keys. Modes 0 and 1 are lists: up and down move, left, right and fire change the
     * row's value or run it, a tap on row r arrives as 106 + r; back leaves (mode 1 goes back to
     * the players), and in mode 1 a soft key (14) does too. Mode 2: fire skips the dice. Mode 3:
     * fire starts the game, back returns to the players.
     */
    public void setupKey(int code, int action) throws IOException {
        GameCanvas c = canvas;
        int[][] items = c.menuItems;
        int mode = c.setupMode;
        action = plain(action);
        if (mode >= 2) {
            if (action == 1 || action == 14 || action >= 100) {
                if (mode == 2) {
                    c.animTimer = 0;
                } else {
                    startGame();
                }
            } else if (action == 13 && mode == 3) {
                startSetup(0);
            }
            return;
        }
        if (action == 13 || action == 14 && mode == 1) {
            if (mode == 1) {
                startSetup(0);
            } else {
                c.setState(2);
            }
            return;
        }
        int row = c.menuCursor;
        if (action >= 106 && action < 122 && items[action - 106][0] != -1) {
            row = c.menuCursor = action - 106;
            action = mode == 1 ? tapped(items[row]) : 1;
        } else if (row < 0) {
            c.menuCursor = 0;
            return;
        }
        boolean fire = action == 1 || action == 14;
        if (action == 2 || action == 3) {
            c.menuCursor = nextRow(row, action == 2 ? -1 : 1);
        } else if (!fire && action != 4 && action != 5) {
            return;
        } else if (mode == 0 && row > 0 && row < 9) {
            changeSlot(row, action == 4 ? -1 : 1);
        } else if (mode == 1 && items[row][0] > 0) {
            change(items[row], action == 4 ? -1 : 1);
            rules[row] = items[row][3] != 0;
        } else if (fire && mode == 0 && row == 0) {
            startSetup(1);
        } else if (fire && mode == 1 && row == 8) {
            startSetup(0);
        } else if (fire) {
            int filled = 0;
            for (int s = 0; s < 4; s++) {
                if (slotType[s] != 0) {
                    filled++;
                }
            }
            if (filled >= 2) {
                startSetup(2);
            } else {
                message(82);
            }
        }
    }

    /** Steps the type (odd rows) or token (even rows) of a player slot; tokens stay distinct. */
    private void changeSlot(int row, int step) {
        int slot = row - 1 >> 1;
        if ((row & 1) == 1) {
            boolean empty = slotType[slot] == 0;
            slotType[slot] = (slotType[slot] + step + 3) % 3;
            if (empty && tokenTaken(slot, slotToken[slot])) {
                slotToken[slot] = freeToken(slot, slotToken[slot], 1);
            }
        } else {
            slotToken[slot] = freeToken(slot, slotToken[slot], step);
        }
        canvas.menuItems[2 * slot + 1][3] = slotType[slot];
        canvas.menuItems[2 * slot + 2][3] = slotToken[slot];
    }

    /** Whether another filled slot has this token. */
    private boolean tokenTaken(int slot, int token) {
        for (int s = 0; s < 4; s++) {
            if (s != slot && slotType[s] != 0 && slotToken[s] == token) {
                return true;
            }
        }
        return false;
    }

    /** The next token from token in direction step that no other filled slot has. */
    private int freeToken(int slot, int token, int step) {
        do {
            token = (token + step + 9) % 9;
        } while (tokenTaken(slot, token));
        return token;
    }

    /** Hands the setup to Board and starts the game (state 9 loads the board, then newGame). */
    private void startGame() throws IOException {
        System.arraycopy(rules, 0, Board.houseRules, 0, rules.length);
        Board.setFirstPlayer(canvas.menuItems[14][1]);
        canvas.setState(9);
    }

    /** A message box with one text and the closing prompt. */
    private void message(int textId) {
        dialog.clear();
        dialog.addText(textId);
        dialog.addText(408);
        dialog.addText(9);
        dialog.layout();
        canvas.dialogOpen = true;
    }

    // --- Turn menu and hand-over ---

    /**
     * The turn menu of a human player (state 13): name and square, then only the choices that
     * apply now. GameCanvas opens it and handles the results. A trial game ends here once it
     * has had TRIAL_TURNS human turns.
     */
    public void showTurn() {
        Player p = Board.currentPlayer();
        int square = p.position;
        boolean roll = Board.mayThrow() && !p.hasDebt();
        if (trial && Board.statistic(0) - trialStart > TRIAL_TURNS) {
            trialOver = true;
        }
        dialog.clear();
        dialog.addItem(233 + p.token, -1, 16);
        dialog.setTitleColors(11468544, 4889149);
        dialog.addText(p.inJail() ? 68 : 265 + square);
        if (p.bankrupt) {
            dialog.addOption(49, 1);
            dialog.layout();
            return;
        }
        if (Board.mayBuy()) {
            dialog.addOption(55, 19);
            if (Board.houseRules[AUCTIONS]) {
                dialog.addOption(56, 21);
            }
            dialog.addOption(54, 8);
        }
        dialog.addOption(roll ? 48 : 49, roll ? 0 : 1);
        if (p.inJail()) {
            dialog.addOption(50, 2);
            if (p.hasJailCard(0) || p.hasJailCard(1)) {
                dialog.addOption(51, 3);
            }
        }
        if (nextOwned(Board.currentIndex(), 0, 1) >= 0) {
            dialog.addOption(53, 5);
        }
        dialog.addOption(52, 4);
        if (p.hasDebt()) {
            dialog.addOption(47, 27);
        }
        dialog.select(0);
        dialog.layout();
    }

    /** The hot-seat message: hand the phone to this (human) player. */
    public void aiTurn(int player) {
        dialog.clear();
        dialog.addItem(233 + Board.player(player).token, -1, 16);
        dialog.setTitleColors(11468544, 4889149);
        dialog.addText(245 + player);
        dialog.addText(67);
        dialog.addText(408);
        dialog.addText(9);
        dialog.layout();
    }

    // --- Manage (state 24) and build (state 25) ---

    /** The rent of a building level (5: hotel) as a line: label and amount. */
    private Text rentLine(int level, int rent) {
        return Engine.join(Engine.getText(level == Board.hotelLevel() ? 232 : 227 + level), format(rent, 256));
    }

    /** The first square from "from" on, in direction step and wrapping, owned by player; or -1. */
    private static int nextOwned(int player, int from, int step) {
        for (int k = 0; k < 40; k++) {
            int square = ((from + step * k) % 40 + 40) % 40;
            if (Board.owner(square) == player) {
                return square;
            }
        }
        return -1;
    }

    /**
     * Manage screen: left/up and right/down move the selection to the managed player's previous
     * or next square, fire opens the square's menu, back returns to the turn menu (or to the
     * auction, while focusPlayer marks one running).
     */
    public void manageKey(int action) throws IOException {
        GameCanvas c = canvas;
        int square = c.selectedSquare;
        action = plain(action);
        if (action >= 2 && action <= 5) {
            int step = action == 2 || action == 4 ? -1 : 1;
            int next = nextOwned(c.managedPlayer, square + step, step);
            if (next >= 0 && next != square) {
                c.selectedSquare = next;
                c.boardView.scrollTo(next, 300);
                refreshManage();
            }
        } else if ((action == 1 || action == 14) && square >= 0 && square < 40 && Board.owner(square) == c.managedPlayer) {
            showSquareMenu(square);
        } else if (action == 13) {
            c.setState(c.focusPlayer != -1 ? 29 : 13);
        }
    }

    /** The menu of a managed square: build/sell, (un)mortgage, trade, details. */
    private void showSquareMenu(int square) {
        GameCanvas c = canvas;
        int player = c.managedPlayer;
        int group = Board.group(square);
        dialog.clear();
        dialog.addItem(265 + square, -1, 16);
        dialog.setTitleColors(11468544, 4889149);
        if (group >= 1 && group <= 8 && Board.ownsGroup(player, group)) {
            dialog.addOption(58, 6);
        }
        if (!Board.isMortgaged(square)) {
            dialog.addOption(59, 7);
        } else if (Board.player(player).money >= Board.unmortgageCost(square)) {
            dialog.addOption(69, 7);
        } else {
            dialog.addText(199);
        }
        if (c.focusPlayer == -1) {
            dialog.addOption(52, 4);
        }
        dialog.addOption(70, 8);
        dialog.select(0);
        dialog.layout();
        c.dialogOpen = true;
        c.setSoftLabels(256, 254);
    }

    /**
     * In state 24, shows the selected square's name and rent (or "mortgaged") in the ticker
     * across the board. The other states draw owners and houses from Board every frame, so
     * there is nothing to refresh for them.
     */
    public void refreshManage() {
        GameCanvas c = canvas;
        int square = c.selectedSquare;
        if (c.state != 24 || square < 0 || square >= 40) {
            return;
        }
        Text t = Engine.getText(265 + square);
        if (Board.group(square) > 0) {
            int houses = Board.houses(square);
            t = t.append(" - ");
            if (houses < 0) {
                t = t.appendText(Engine.getText(155));
            } else {
                t = t.appendText(rentLine(houses, Board.rent(square)));
            }
        }
        c.ticker = new Text(256, c.tickerSize).appendText(t);
        c.startTicker(c.boardRect.y + corner + (c.tabHeight - c.font.height >> 1));
    }

    /**
     * Build screen: left and right (or a tap on a card, 126 + square) choose a square of the
     * group, up builds and down sells one step (pending), fire asks to apply the changes, back
     * drops them. Both return to the manage screen with the square's menu open.
     */
    public void cardsKey(int action) throws IOException {
        GameCanvas c = canvas;
        int square = c.selectedSquare;
        int group = Board.group(square);
        action = plain(action);
        if (action >= 126 && action < 166 && Board.group(action - 126) == group) {
            c.selectedSquare = action - 126;
        } else if (action == 5) {
            c.selectedSquare = Board.nextInGroup(group, square);
        } else if (action == 4) {
            for (int i = Board.groupSize(group); i > 1; i--) {
                square = Board.nextInGroup(group, square);
            }
            c.selectedSquare = square;
        } else if (action == 2 && Board.canBuild(square, false) != 0) {
            Board.canBuild(square, true);
        } else if (action == 3 && Board.canSell(square, false) != 0) {
            Board.canSell(square, true);
        } else if (action == 1 || action == 14) {
            if (Board.pendingCost() == 0) {
                c.onDialogResult(64);
                return;
            }
            dialog.clear();
            dialog.addText(207);
            dialog.addLine(Engine.join(Engine.getText(206), format(Board.pendingCost(), 256)));
            GameCanvas.addYesNo(dialog, 64);
            dialog.select(1);
            dialog.layout();
            c.dialogOpen = true;
            c.setSoftLabels(256, 254);
        } else if (action == 13) {
            Board.cancelManage();
            c.setState(24);
            c.keyPressed(0, 14);
        }
    }

    /**
     * Adds a property's details to the dialog (the caller adds the heading before and the
     * prompt after): name, price, rent at each building level, house cost, mortgage value and
     * owner.
     */
    public void showProperty(int square, boolean details) {
        int group = Board.group(square);
        int owner = Board.owner(square);
        dialog.addText(265 + square);
        dialog.addLine(Engine.join(Engine.getText(373), format(Board.price(square), 256)));
        if (group <= 8) {
            for (int level = 0; level <= Board.hotelLevel(); level++) {
                dialog.addLine(rentLine(level, Board.rentAt(square, level)));
            }
            dialog.addLine(Engine.join(Engine.getText(375), format(Board.housePrice(square), 256)));
        } else if (group == 9) {
            dialog.addLine(Engine.join(Engine.getText(227), format(Board.rent(square), 256)));
        }
        dialog.addLine(Engine.join(Engine.getText(374), format(Board.mortgageValue(square), 256)));
        dialog.addLine(Engine.join(Engine.getText(376), owner < 0 ? Engine.getText(377) : playerName(owner)));
        if (Board.isMortgaged(square)) {
            dialog.addText(155);
        }
    }

    // --- Board geometry, money texts and effects ---

    /**
     * Sets boardRect and the 40 squareRects: square 0 in the bottom right corner, 1 to 9 going
     * left, 10 bottom left, 11 to 19 going up, 20 top left, 21 to 29 going right, 30 top right,
     * 31 to 39 going down. Corners are corner x corner; the cells between share the rest.
     * Called with state 9 or 10 when a game starts or is loaded: the trial's turns count from here.
     */
    public void setBoard(int x, int y, int w, int h, int corner) {
        if (canvas.state == 9 || canvas.state == 10) {
            trialStart = Board.statistic(0);
        }
        this.corner = corner;
        canvas.boardRect.set(x, y, w, h);
        Rect[] r = canvas.squareRects;
        r[0].set(x + w - corner, y + h - corner, corner, corner);
        r[10].set(x, y + h - corner, corner, corner);
        r[20].set(x, y, corner, corner);
        r[30].set(x + w - corner, y, corner, corner);
        for (int i = 1; i < 10; i++) {
            int left = corner + (i - 1) * (w - 2 * corner) / 9;
            int right = corner + i * (w - 2 * corner) / 9;
            int top = corner + (i - 1) * (h - 2 * corner) / 9;
            int bottom = corner + i * (h - 2 * corner) / 9;
            r[i].set(x + w - right, y + h - corner, right - left, corner);
            r[10 + i].set(x, y + h - bottom, corner, bottom - top);
            r[20 + i].set(x + left, y, right - left, corner);
            r[30 + i].set(x + w - corner, y + top, corner, bottom - top);
        }
    }

    /** A money amount for screens and dialogs, as formatMoney(amount, true). */
    public Text format(int amount, int n) {
        return formatMoney(amount, true);
    }

    /**
     * A new Text for a money amount: the currency texts 396 and 397 around the digits. full
     * groups the thousands with text 395 ("$16,000"); otherwise it stays short for the tabs, with 398 (K) from
     * 100,000 on and 399 (M) from 100,000,000 on.
     */
    public Text formatMoney(int amount, boolean full) {
        int value = Math.abs(amount);
        int unit = 0;
        if (!full && value >= 100000000) {
            value /= 1000000;
            unit = 399;
        } else if (!full && value >= 100000) {
            value /= 1000;
            unit = 398;
        }
        StringBuffer digits = new StringBuffer(Integer.toString(value));
        for (int i = digits.length() - 3; full && i > 0; i -= 3) {
            digits.insert(i, Engine.getText(395).toString());
        }
        Text t = new Text(amount < 0 ? "-" : "").appendText(Engine.getText(396)).append(digits.toString());
        if (unit != 0) {
            t = t.appendText(Engine.getText(unit));
        }
        return t.appendText(Engine.getText(397));
    }

    /**
     * Shows money going from one player's tab to another's (-1: the bank, at the board centre)
     * as a stream of coins. Only shown: Board has already moved the money.
     */
    public void transfer(int from, int to, int amount) {
        GameCanvas c = canvas;
        int tabY = 2 + (c.tabHeight >> 1);
        int bankY = c.boardRect.y + (c.boardRect.height >> 1);
        c.particles.emit(1, from < 0 ? c.centerX : c.tabCenters[from], from < 0 ? bankY : tabY, to < 0 ? c.centerX : c.tabCenters[to],
                to < 0 ? bankY : tabY, 16766720, 16750848, 900, Math.min(24, 4 + amount / 500), 0);
    }

    /** Fireworks in the upper half of the screen: bursts of count sparks, spread * 8 pixels wide. */
    public void fireworks(int bursts, int count, int spread) {
        GameCanvas c = canvas;
        for (int i = 0; i < bursts; i++) {
            int x = 20 + Util.random(c.width - 40);
            int y = 20 + Util.random(c.height >> 1);
            c.particles.emit(2, x, y, x + spread * 8, y, SPARK_COLORS[Util.random(SPARK_COLORS.length)], 16777215, 800 + Util.random(400), count, 5);
        }
    }

    /** Asks the purchase service for the full game. While it answers unpaid nothing changes. */
    public void buyFull() {
        Store.purchase();
        trial = !Store.isPaid();
    }

    // --- Trade and auction ---

    /** Bid steps of the auction prompt, offered while the bidder can pay them. */
    private static final int[] BID_STEPS = {100, 500, 1000};

    /** The squares of one trade page, filled by cellsOf. */
    private int[] cells = new int[40];
    private Rect cellRect = new Rect();
    /** Square the trade ticker was built for, or -1. */
    private int tickerSquare = -1;
    /** The human who held the phone when the auction began. */
    private int auctionHolder;
    /** Time of the last computer bid shown. */
    private int auctionTime;

    /** Makes the next trade start on the first page. */
    public static void resetTradeView() {
        firstPage = 0;
        lastPage = 5;
    }

    /** 1-based trade page of a property (its group); 11 for the jail-card slots 7 and 22. */
    public int pageOf(int square) {
        if (square == 7 || square == 22) {
            return 11;
        }
        return Board.group(square);
    }

    /** Fills cells with the squares of a 0-based trade page in board order; returns their count. */
    private int cellsOf(int page) {
        if (page == 10) {
            cells[0] = 7;
            cells[1] = 22;
            return 2;
        }
        int n = 0;
        for (int square = 1; square < 40; square++) {
            if (Board.group(square) == page + 1 && square != 7 && square != 22) {
                cells[n++] = square;
            }
        }
        return n;
    }

    /** Column of a trade cell within its page. */
    private int columnOf(int square) {
        int n = cellsOf(pageOf(square) - 1);
        for (int i = 0; i < n; i++) {
            if (cells[i] == square) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Lays out the trade screen in squareRects for the visible pages and rebuilds the ticker when
     * the cursor is on a property. Both sides share the rects; the right side is drawn shifted.
     */
    public void refreshTrade() {
        GameCanvas c = canvas;
        int square = c.tradeCursor % 40;
        int page = square == 7 || square == 22 || Board.group(square) > 0 ? pageOf(square) - 1 : -1;
        if (page >= 0 && page < firstPage) {
            firstPage = page;
        } else if (page > firstPage + 5) {
            firstPage = page - 5;
        }
        lastPage = firstPage + 5;
        int listTop = 2 * (c.tabHeight + 2) + c.font.height + 6;
        c.squareRects[10].set(0, c.height - c.softBarHeight - c.tabHeight + 1, 240, c.tabHeight - 6);
        c.squareRects[0].set(0, c.squareRects[10].y - c.tabHeight - 2, 240, c.tabHeight - 6);
        pageGap = 4;
        pageRows = (c.squareRects[0].y - 3 - 4 - listTop - 5 * pageGap) / 6;
        int w = (c.centerX - 22) / 4;
        for (int p = 0; p < 11; p++) {
            int n = cellsOf(p);
            for (int i = 0; i < n; i++) {
                if (p < firstPage || p > lastPage) {
                    c.squareRects[cells[i]].set(0, -1000, 0, 0);
                } else {
                    c.squareRects[cells[i]].set(2 + i * (w + 4), listTop + (p - firstPage) * (pageRows + pageGap), w, pageRows);
                }
            }
        }
        if (c.tradeCursor >= 80 || Board.group(square) <= 0) {
            tickerSquare = -1;
        } else if (square != tickerSquare) {
            tickerSquare = square;
            Text t = new Text(256, c.tickerSize).appendText(Engine.getText(265 + square)).append(" - ");
            t = t.appendText(Board.isMortgaged(square) ? Engine.getText(155) : formatMoney(Board.price(square), true));
            if (Board.owner(square) >= 0) {
                t = t.append(" - ").appendText(playerName(Board.owner(square)));
            }
            c.ticker = t;
            c.startTicker(0);
        }
    }

    /** One trade cell: a small card, white when the side's player owns it; square 0 is a jail card. */
    public void drawSquare(Painter g, Rect r, int square, boolean owned, boolean selected) {
        if (r.width <= 0) {
            return;
        }
        GameCanvas c = canvas;
        g.fillRect(r, owned ? 16777215 : 8421504);
        cellRect.setInset(r, 1, 1);
        g.drawRect(cellRect, 0);
        int icon = -1;
        int group = Board.group(square);
        if (square == 0) {
            cellRect.setInset(r, r.width / 4, r.height / 5);
            g.drawBox(cellRect, 0, owned ? 15258790 : 10526880);
            cellRect.setInset(cellRect, 3, cellRect.height / 3);
            g.drawRect(cellRect, 0);
        } else if (Board.isMortgaged(square)) {
            icon = 49;
        } else if (group >= 1 && group <= 8) {
            cellRect.setInset(r, 3, 3);
            cellRect.height = r.height * 28 / 100;
            g.fillRect(cellRect, owned ? Board.groupColors[group] : GameCanvas.blend(Board.groupColors[group], 0));
        } else {
            icon = BoardView.squareIcon(square);
        }
        if (icon >= 0) {
            c.icons.setAnimation(icon);
            c.icons.draw(g, r.x + (r.width - c.icons.getWidth() >> 1), r.y + (r.height - c.icons.getHeight() >> 1));
        }
        if (square > 0 && Board.houses(square) > 0) {
            c.icons.setAnimation(Board.houses(square) == Board.hotelLevel() ? 45 : 44);
            c.icons.draw(g, r.x + (r.width - c.icons.getWidth() >> 1), r.y + r.height - c.icons.getHeight() - 3);
        }
        // A dark badge under the arrow GameCanvas draws on an offered cell, so it shows on white.
        if (owned && (square == 0 ? Board.jailCardInTrade(r == c.squareRects[7] ? 0 : 1) : Board.inTrade(square))) {
            cellRect.set(r.x + (r.width >> 1) - 15, r.y + (r.height >> 1) - 15, 30, 30);
            g.drawBox(cellRect, 16771584, 3158064);
        }
        if (selected) {
            c.drawRim(g, r, 2, 16771584, GameCanvas.blend(0, 16771584));
        }
    }

    /**
     * Trade input in phases 0 to 2: choose the partner, move the cursor over both players' cells,
     * the money field and the buttons, put items and money into the offer, and ask before the
     * offer, the answer or the cancel goes out (phase 6, answered in GameCanvas.onDialogResult).
     */
    public void tradeKey(int action) throws IOException {
        GameCanvas c = canvas;
        boolean repeat = action == 19 || action == 20;
        if (repeat) {
            action -= 15;
        }
        if (c.tradePhase >= 3) {
            return;
        }
        if (c.tradePhase == 0) {
            if (action == 4 || action == 5) {
                int n = Board.playerCount();
                int p = c.tradePlayers[1];
                do {
                    p = (p + (action == 4 ? n - 1 : 1)) % n;
                } while (p != c.tradePlayers[1] && (p == c.tradePlayers[0] || Board.player(p).bankrupt));
                c.tradePlayers[1] = p;
                Board.startTrade(c.tradePlayers[0], p);
                refreshTrade();
                return;
            }
            if (action == 13) {
                Board.completeTrade();
                c.tradePhase = 5;
                return;
            }
            dialog.clear();
            c.tradePhase = 1;
            if (action == 1 || action == 14) {
                refreshTrade();
                return;
            }
        }
        if (action == 106 || action == 107 || c.tradeCursor == 30 && (action == 4 || action == 5)) {
            int max = Math.max(0, Board.player(c.tradePlayers[0]).money);
            int min = -Math.max(0, Board.player(c.tradePlayers[1]).money);
            int money = Board.tradeMoney() + (action == 4 || action == 106 ? -1 : 1) * (repeat ? 1000 : 100);
            money = Math.max(min, Math.min(max, money));
            if (money != Board.tradeMoney()) {
                Board.setTradeMoney(money);
                offerChanged();
            }
        } else if (action >= 126 && action < 206) {
            int target = action - 126;
            int square = target % 40;
            if (square == 0 || square == 10 ? target / 40 == c.tradeSide : Board.group(square) > 0 || square == 7 || square == 22) {
                c.tradeCursor = target;
                useCursor();
            }
        } else if (action == 2 || action == 3) {
            moveRow(action == 2 ? -1 : 1);
        } else if (action == 4 || action == 5) {
            moveColumn(action == 4 ? -1 : 1);
        } else if (action == 1 || action == 14) {
            useCursor();
        } else if (action == 13) {
            askTrade(-1, 33);
        }
        if (c.tradePhase < 3) {
            refreshTrade();
        }
    }

    /** Row of the trade cursor: -1 money field, 0 to 10 pages, 11 and 12 the two buttons. */
    private int cursorRow() {
        int square = canvas.tradeCursor % 40;
        if (canvas.tradeCursor == 30) {
            return -1;
        }
        if (square == 0 || square == 10) {
            return square == 0 ? 11 : 12;
        }
        return pageOf(square) - 1;
    }

    /** Up (-1) or down (1): money field, pages, then the acting side's buttons. */
    private void moveRow(int step) {
        GameCanvas c = canvas;
        int side = c.tradeCursor == 30 ? c.tradeSide : c.tradeCursor / 40;
        int row = cursorRow();
        int column = row >= 0 && row <= 10 ? columnOf(c.tradeCursor % 40) : 0;
        row += step;
        if (row < -1 || row == 12 && c.tradeProposing && c.tradeSingleButton || row > 12) {
            return;
        }
        if (row == -1) {
            c.tradeCursor = 30;
        } else if (row >= 11) {
            c.tradeCursor = c.tradeSide * 40 + (row == 11 ? 0 : 10);
        } else {
            c.tradeCursor = side * 40 + cells[Math.min(column, cellsOf(row) - 1)];
        }
    }

    /** Left (-1) or right (1) within a page, crossing to the other player's cells at the ends. */
    private void moveColumn(int step) {
        GameCanvas c = canvas;
        int row = cursorRow();
        if (row < 0 || row > 10) {
            return;
        }
        int side = c.tradeCursor / 40;
        int column = columnOf(c.tradeCursor % 40) + step;
        int n = cellsOf(row);
        if (column < 0 || column >= n) {
            if (side == (step > 0 ? 1 : 0)) {
                return;
            }
            side = 1 - side;
            column = step > 0 ? 0 : n - 1;
        }
        c.tradeCursor = side * 40 + cells[column];
    }

    /** Fire on the cursor: a button asks, a cell goes into or out of the offer. */
    private void useCursor() {
        GameCanvas c = canvas;
        int square = c.tradeCursor % 40;
        int player = c.tradePlayers[c.tradeCursor / 40];
        if (c.tradeCursor == 30) {
            return;
        }
        if (square == 0 || square == 10) {
            if (!c.tradeProposing) {
                askTrade(square == 0 ? 167 : -158, square == 0 ? 31 : 32);
            } else if (square == 10) {
                askTrade(-1, 33);
            } else if (Board.tradeEmpty()) {
                message(168);
            } else {
                askTrade(172, 30);
            }
            return;
        }
        if (square == 7 || square == 22) {
            if (Board.player(player).hasJailCard(square == 7 ? 0 : 1)) {
                Board.toggleJailCard(square == 7 ? 0 : 1);
                offerChanged();
            }
        } else if (Board.owner(square) == player && Board.housesInGroup(Board.group(square)) == 0) {
            Board.toggleTrade(square);
            offerChanged();
        }
    }

    /** An edit by the answering side turns the offer on the table into its own counter-offer. */
    private void offerChanged() {
        if (!canvas.tradeProposing) {
            canvas.tradeProposing = true;
            canvas.tradeSingleButton = false;
        }
    }

    /**
     * Opens a yes/no question in trade phase 6. A negative question -t shows text t with a
     * question mark; -1 asks to cancel the trade.
     */
    private void askTrade(int question, int result) {
        dialog.clear();
        if (question >= 0) {
            dialog.addText(question);
        } else {
            dialog.addLine(Engine.getText(question == -1 ? 160 : -question).appendText(Engine.getText(391)));
        }
        GameCanvas.addYesNo(dialog, result);
        dialog.layout();
        canvas.tradePhase = 6;
        canvas.dialogOpen = true;
    }

    /** Name of a player: the name of its token. */
    private Text playerName(int player) {
        return Engine.getText(233 + Board.player(player).token);
    }

    /**
     * Runs the auction of state 28 step by step (GameCanvas keeps the step in auctionStep and
     * enters step 4 again through state 29 after the bidder raised money). Computer bidders decide
     * at once and their bid shows for a moment; a human bidder gets the phone handed over if
     * needed and answers the inline prompt. When the bidding closes, the winner pays and gets
     * the square, and the game goes on at 13, or at 36 for the next queued auction.
     */
    public void auctionTick() throws IOException {
        GameCanvas c = canvas;
        int bidder = c.auctionBidder;
        switch (c.auctionStep) {
            case 0:
                if (!c.dialogOpen) {
                    c.auctionDone = false;
                    dialog.clear();
                    auctionHolder = c.auctionLastHuman;
                    c.auctionStep = 1;
                }
                return;
            case 1:
                dialog.clear();
                c.auctionDone = false;
                bidder = Board.nextBidder();
                if (bidder < 0 || Board.auctionClosed()) {
                    settleAuction();
                    return;
                }
                c.auctionBidder = bidder;
                c.focusPlayer = bidder;
                if (!Board.player(bidder).human) {
                    int amount = Board.computerBid(bidder);
                    Text t;
                    if (amount > Board.currentBid()) {
                        Board.bid(bidder, amount);
                        t = Engine.join(Engine.join(playerName(bidder), Engine.getText(187)), formatMoney(amount, true));
                    } else {
                        Board.pass(bidder);
                        t = Engine.join(playerName(bidder), Engine.getText(186));
                    }
                    dialog.addLine(t);
                    dialog.layout();
                    auctionTime = Util.currentTime();
                    c.auctionStep = 2;
                } else if (bidder != c.auctionLastHuman) {
                    aiTurn(bidder);
                    c.dialogOpen = true;
                    c.auctionLastHuman = bidder;
                    c.auctionStep = 3;
                } else {
                    c.auctionStep = 4;
                }
                return;
            case 2:
                if (c.auctionDone || Util.currentTime() - auctionTime > 800) {
                    c.auctionStep = 1;
                }
                return;
            case 3:
                if (c.auctionDone) {
                    c.auctionStep = 4;
                }
                return;
            case 4:
                bidPrompt(bidder);
                c.auctionStep = 5;
                return;
            case 5:
                if (!c.auctionDone) {
                    return;
                }
                c.auctionDone = false;
                int result = dialog.lastResult;
                c.auctionStep = 1;
                if (result >= 0 && result < BID_STEPS.length) {
                    Board.bid(bidder, Board.currentBid() + BID_STEPS[result]);
                } else if (result == 3) {
                    Board.pass(bidder);
                } else if (result == 4) {
                    c.auctionStep = 4;
                    c.setState(24);
                } else {
                    c.auctionStep = 4;
                }
                return;
            case 6:
            case 7:
                if (!c.auctionDone) {
                    return;
                }
                c.auctionDone = false;
                if (c.auctionStep == 6 && auctionHolder >= 0 && c.auctionLastHuman != auctionHolder && !Board.player(auctionHolder).bankrupt) {
                    aiTurn(auctionHolder);
                    c.dialogOpen = true;
                    c.auctionStep = 7;
                    return;
                }
                c.focusPlayer = -1;
                c.auctionBidder = -1;
                dialog.clear();
                c.setState(c.auctionQueued ? 36 : 13);
                return;
            default:
                return;
        }
    }

    /** The inline prompt of a human bidder: bid steps that player can pay, pass, raise money. */
    private void bidPrompt(int bidder) {
        dialog.clear();
        dialog.addLine(playerName(bidder));
        for (int i = 0; i < BID_STEPS.length; i++) {
            int amount = Board.currentBid() + BID_STEPS[i];
            if (amount <= Board.player(bidder).money) {
                dialog.addTextItem(Engine.join(Engine.getText(177), formatMoney(amount, true)), i, 0);
            }
        }
        dialog.addOption(178, 3);
        if (nextOwned(bidder, 0, 1) >= 0) {
            dialog.addOption(53, 4);
        }
        dialog.layout();
        canvas.dialogOpen = false;
    }

    /** Closes the bidding: the winner pays and gets the square, or it stays with the bank. */
    private void settleAuction() {
        GameCanvas c = canvas;
        int winner = Board.topBidder();
        int bid = Board.currentBid();
        int square = Board.auctionSquare();
        Board.finishAuction();
        c.focusPlayer = winner;
        dialog.clear();
        dialog.addText(176);
        if (winner >= 0) {
            dialog.addLine(Engine.join(Engine.getText(184), playerName(winner)));
            dialog.addText(265 + square);
            dialog.addLine(formatMoney(bid, true));
        } else {
            dialog.addText(185);
        }
        dialog.addText(408);
        dialog.addText(9);
        dialog.layout();
        c.dialogOpen = true;
        c.auctionStep = 6;
    }
}
