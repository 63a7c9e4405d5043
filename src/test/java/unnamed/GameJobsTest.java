/*
 * Plays the trial build as a user would, through one game canvas that all tests share in name
 * order: options and language, deleting the save, a three-player setup, rigged dice moves,
 * mortgaging and building, the in-game menu, the end of the trial, then money texts and board
 * geometry. Input goes through Harness keys, taps and drags, while rigging of dice, decks, owners
 * and trial counters is written into Board, Engine and GameController statics on the game loop. b
 * records the human's index in me, which c and d rely on, and each test expects the one before it
 * to have left the game where it starts.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Harness.*;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The player's jobs in the trial build, tried in order in one running game: options, language,
 * deleting the save, setting up and playing a game, manage and build, the in-game menu and the
 * end of the trial.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {

    static GameCanvas c;
    /**
     * Index of the human player, set in b_setUpHumanAndTwoComputers.
     */
    static int me;

    @BeforeClass
    public static void boot() {
        c = start();
        toMainMenu();
    }

    /** Moves the main menu carousel n entries to the right and picks that entry. */
    static void mainMenu(int n) {
        // Waits for state 2 first so the moves are not pressed while another screen is still up.
        waitState(2);
        for (int i = 0; i < n; i++) {
            key(5);
        }
        key(1);
    }

    static void keys(int action, int n) {
        for (int i = 0; i < n; i++) {
            key(action);
        }
    }

    /**
     * Answers every message with fire (computer turns run without animations meanwhile) until
     * the human's turn menu is up. The check and the press happen between the same two frames.
     */
    static void toHumanMenu() {
        onLoop(() -> Engine.options[5] = false);
        // The fire code comes from the engine's own mapping, so the press takes the same path as a
        // real key.
        int fire = engine.getKeyCode(Canvas.FIRE);
        // A human turn must come within two minutes.
        long end = System.currentTimeMillis() + 120000;
        boolean[] done = new boolean[1];
        while (!done[0]) {
            assertTrue("no human turn; state " + c.state, System.currentTimeMillis() < end);
            onLoop(() -> {
                done[0] = c.state == 13 && c.dialogOpen && Board.currentPlayer().human;
                if (!done[0]) {
                    engine.keyPressed(fire);
                    engine.keyReleased(fire);
                }
            });
            // Three frames let each press take effect before the next check.
            frames(3);
        }
        onLoop(() -> Engine.options[5] = true);
    }

    /** Picks the throw in the turn menu (and says yes to a jail throw), then drags the dice: a, b. */
    static void throwDice(int a, int b) {
        // Fixes the next throw to a and b.
        onLoop(() -> Board.nextDice = new int[] {a, b});
        key(1);
        // The second key(1) is pressed only while still in state 13, which is the jail question.
        if (is(() -> c.state == 13)) {
            key(1);
        }
        waitFor("dice", () -> c.state == 39 && c.animPhase == 1 && c.animTimer == 4002);
        drag(c.centerX, c.centerY / 2, c.centerX + 30, c.centerY + 80);
        waitFor("throw", () -> c.state != 39 || c.animPhase != 1);
    }

    static int money() {
        return get(() -> Board.player(me).money);
    }

    @Test
    public void a_optionsAreKeptLanguageChangesSaveIsDeleted() {
        mainMenu(3);
        waitState(3);
        key(5); // sound off
        key(3);
        key(5); // vibration off
        int bar = c.barLeft.getHeight();
        // Rows start at y 47 and lie bar + 4 apart, tapped at their middle: with a bar of 30, row
        // 2 is at 47 + 68 + 15 = 130.
        tap(30, 47 + 2 * (bar + 4) + bar / 2); // left arrow: animations "some"
        tap(c.centerX, 47 + 3 * (bar + 4) + bar / 2); // card tips on
        key(13);
        waitState(2);
        // Every option is inverted in memory first, so the asserts below pass only if the new
        // Engine reads the values back; the display size is kept as it was before the constructor
        // call.
        onLoop(() -> {
            for (int i = 0; i < 8; i++) {
                Engine.options[i] = !Engine.options[i];
            }
            int w = Engine.displayWidth;
            int h = Engine.displayHeight;
            new Engine(); // what a restart reads from the record store
            Engine.displayWidth = w;
            Engine.displayHeight = h;
            assertFalse(Engine.options[0]);
            assertFalse(Engine.options[3]);
            assertTrue(Engine.options[5]);
            assertFalse(Engine.options[6]);
            assertTrue(Engine.options[7]);
        });

        for (int language = 1; language >= 0; language--) {
            mainMenu(3);
            waitState(3);
            keys(3, 5);
            key(1);
            waitState(46);
            key(1);
            waitState(45);
            key(language == 1 ? 3 : 2);
            key(1);
            waitState(3);
            int l = language;
            onLoop(() -> assertEquals(l, Engine.language));
            key(13);
        }
        onLoop(() -> assertEquals("English", Engine.getText(0).toString()));

        // Starting a two-player game directly on Board creates the save that the menu then
        // deletes.
        onLoop(() -> {
            Board.setPlayers(2);
            Board.newGame();
            Board.startTurn();
            assertTrue(Board.hasSave());
        });
        mainMenu(3);
        waitState(3);
        keys(3, 4);
        key(1); // delete the saved game? No is preselected
        waitFor("question", () -> c.dialogOpen);
        // Key 2 moves from the preselected No before key 1 confirms.
        key(2);
        key(1);
        onLoop(() -> {
            assertFalse(Board.hasSave());
            assertEquals(5, c.menuCursor);
        });
        key(13);
    }

    @Test
    public void b_setUpHumanAndTwoComputers() {
        mainMenu(0);
        waitState(48);
        key(1);
        waitState(7);
        int bar = c.barLeft.getHeight();
        // Setup rows start at y 2 and lie bar + 2 apart; y is the middle of row 2.
        int y = 2 + 2 * (bar + 2) + bar / 2;
        tap(c.centerX - 100, y); // second player: empty
        tap(c.centerX, 2 + 5 * (bar + 2) + bar / 2); // start with one player: refused
        assertTrue(is(() -> c.dialogOpen && c.setupMode == 0));
        key(1);
        // Two taps on each of the two player rows, checked below, leave player 0 human and players
        // 1 and 2 computers, each with its own token.
        tap(c.centerX - 100, y);
        tap(c.centerX - 100, y);
        y += bar + 2;
        tap(c.centerX - 100, y);
        tap(c.centerX - 100, y);
        keys(3, 4);
        key(1);
        onLoop(() -> {
            assertEquals(2, c.setupMode);
            assertEquals(3, Board.playerCount());
            assertTrue(Board.player(0).human);
            assertFalse(Board.player(1).human || Board.player(2).human);
            assertTrue(Board.player(0).token != Board.player(1).token && Board.player(1).token != Board.player(2).token
                    && Board.player(0).token != Board.player(2).token);
        });
        key(1);
        waitFor("first player", () -> c.setupMode == 3);
        key(1);
        toHumanMenu();
        me = get(() -> Board.currentIndex());
        onLoop(() -> assertEquals(0, Board.currentPlayer().position));
    }

    @Test
    public void c_playCardRentBuyThenComputersThenJail() {
        int other = (me + 1) % 3;
        onLoop(() -> {
            // Card 3 goes on top of deck 1, square 6 belongs to another player and 9 to nobody:
            // throws of 1+1, 2+2 and 1+2 take the human from 0 to 2 (+1500), 6 (110 rent) and 9
            // (bought).
            Board.decks[1][0] = 3;
            Board.owners[6] = other;
            Board.owners[9] = -1;
        });
        int cash = money();
        throwDice(1, 1);
        toHumanMenu();
        assertEquals(cash + 1500, money());
        int owner = get(() -> Board.player(other).money);
        throwDice(2, 2);
        toHumanMenu();
        assertEquals(cash + 1500 - 110, money());
        assertEquals(owner + 110, get(() -> Board.player(other).money));
        throwDice(1, 2);
        toHumanMenu();
        key(1);
        key(1);
        waitFor("bought", () -> Board.owner(9) == me && c.state == 13 && c.dialogOpen);

        int[] before = new int[3];
        onLoop(() -> {
            for (int i = 0; i < 3; i++) {
                before[i] = Board.player(i).position;
            }
        });
        // Ends the turn; each computer must then have moved or be in jail.
        key(1);
        toHumanMenu();
        for (int i = 0; i < 3; i++) {
            int p = i;
            assertTrue(i == me || is(() -> Board.player(p).position != before[p] || Board.player(p).inJail()));
        }
        // With card 2 on top, 3+5 takes the human from 9 to 17 and into jail; the double 3+3 frees
        // them and moves them on to 16.
        onLoop(() -> Board.decks[1][0] = 2);
        throwDice(3, 5);
        toHumanMenu();
        assertTrue(is(() -> Board.currentPlayer().inJail()));
        onLoop(() -> Board.owners[16] = me);
        throwDice(3, 3);
        toHumanMenu();
        onLoop(() -> {
            assertFalse(Board.currentPlayer().inJail());
            assertEquals(16, Board.currentPlayer().position);
        });
    }

    @Test
    public void d_mortgageBuildAndSell() {
        onLoop(() -> {
            // Squares 1 and 3 become the human's, unbuilt and unmortgaged, ready for state 24.
            Board.owners[1] = Board.owners[3] = me;
            Board.levels[1] = Board.levels[3] = 0;
            Board.mortgaged[1] = Board.mortgaged[3] = false;
        });
        key(3);
        key(1);
        waitState(24);
        onLoop(() -> assertEquals(3, c.selectedSquare));
        key(1);
        int cash = money();
        key(3);
        key(1);
        key(2);
        key(1);
        onLoop(() -> assertTrue(Board.isMortgaged(3)));
        // The mortgage pays 400 and lifting it costs 440, leaving cash - 40.
        assertEquals(cash + 400, money());
        key(1);
        key(3);
        key(1);
        key(2);
        key(1);
        onLoop(() -> assertFalse(Board.isMortgaged(3)));
        assertEquals(cash - 40, money());
        key(1);

        key(1);
        waitState(25);
        key(2);
        key(4);
        key(2);
        key(1);
        key(1);
        waitState(24);
        onLoop(() -> assertTrue(Board.houses(1) == 1 && Board.houses(3) == 1));
        // One house each on squares 1 and 3 costs 1200; selling the one on 1 returns 300, leaving
        // cash - 40 - 900.
        assertEquals(cash - 40 - 1200, money());
        key(1);
        key(3);
        key(1);
        key(1);
        waitState(24);
        onLoop(() -> assertEquals(0, Board.houses(1)));
        assertEquals(cash - 40 - 900, money());
        key(13);
        key(13);
        waitFor("turn menu", () -> c.state == 13 && c.dialogOpen);
    }

    @Test
    public void e_inGameMenu() {
        key(18);
        assertTrue(is(() -> c.menuOpen));
        key(1);
        assertTrue(is(() -> !c.inMenu && c.state == 13));
        int[] states = {3, 4, 5, 8};
        // Entries 1 to 4 of the in-game menu open states 3, 4, 5 and 8; after key 13, key 18
        // closes the menu so each pass opens it again.
        for (int i = 0; i < 4; i++) {
            key(18);
            keys(3, i + 1);
            key(1);
            waitState(states[i]);
            if (i == 0) {
                onLoop(() -> assertEquals(-1, c.menuItems[5][0]));
            } else if (i == 1) {
                key(5);
                onLoop(() -> assertEquals(1, c.menuItems[0][3]));
            }
            key(13);
            waitFor("menu again", () -> c.menuOpen && c.state == 13);
            key(18);
        }
        key(18);
        keys(3, 6);
        key(1);
        key(3);
        key(1);
        assertTrue(is(() -> c.menuOpen && c.state == 13));
        key(2);
        key(2);
        key(1);
        waitState(48);
        key(13);
        waitState(2);
    }

    @Test
    public void f_trialEndsAfterItsTurnsAndStaysUnpaid() {
        mainMenu(0);
        waitState(48);
        key(1);
        waitState(7);
        key(2);
        key(2);
        key(1);
        key(1);
        waitFor("first player", () -> c.setupMode == 3);
        key(1);
        toHumanMenu();
        onLoop(() -> {
            // Moving trialStart back puts the turn count one past TRIAL_TURNS, and from 38 a throw
            // of 1+2 passes GO onto square 1.
            c.controller.trialStart = Board.statistic(0) - GameController.TRIAL_TURNS - 1;
            Board.currentPlayer().position = 38;
        });
        throwDice(1, 2);
        waitFor("passed GO", () -> c.state == 17 && c.dialogOpen);
        onLoop(() -> assertEquals(c.controller.formatMoney(Board.goSalary(), true).toString(), c.valueText.toString()));
        key(1);
        waitFor("trial over", () -> c.state == 49 || c.state == 13 && c.dialogOpen);
        key(1);
        waitState(49);
        // Keys 17 and 1 in state 49 leave the game in state 49, with the trial still over.
        key(17);
        key(1);
        onLoop(() -> {
            assertEquals(49, c.state);
            assertTrue(GameController.trial && GameController.trialOver);
        });
    }

    @Test
    public void g_moneyTextsAndBoardGeometry() {
        onLoop(() -> {
            String currency = Engine.getText(396).toString();
            // The true flag groups thousands with commas and keeps the minus sign; with false,
            // 16000 stays whole while 123456 becomes 123 followed by text 398.
            assertEquals("-" + currency + "1,234,567", c.controller.formatMoney(-1234567, true).toString());
            assertEquals(currency + "16000", c.controller.formatMoney(16000, false).toString());
            assertEquals(currency + "123" + Engine.getText(398), c.controller.formatMoney(123456, false).toString());
            // With the board at (12, 87), 455 square and 62-pixel corners, square 0 sits at 12 +
            // 455 - 62 = 405 and 87 + 455 - 62 = 480.
            c.controller.setBoard(12, 87, 455, 455, 62);
            Rect[] r = c.squareRects;
            assertEquals(405, r[0].x);
            assertEquals(480, r[0].y);
            // Squares 1 to 10 run left from 0, 11 to 20 run up, 21 to 30 run right and 31 to 39
            // run down, back to 0.
            for (int i = 1; i <= 10; i++) {
                assertEquals(r[i - 1].x, r[i].x + r[i].width);
                assertEquals(r[10 + i - 1].y, r[10 + i].y + r[10 + i].height);
                assertEquals(r[20 + i - 1].x + r[20 + i - 1].width, r[(20 + i) % 40].x);
                assertEquals(r[30 + i - 1].y + r[30 + i - 1].height, r[(30 + i) % 40].y);
            }
            assertEquals(12, r[10].x);
            assertEquals(87, r[20].y);
        });
    }
}
