/*
 * Plays one three-player game, set up once in boot and shared, through trades and auctions;
 * NAME_ASCENDING runs a_ to f_ in order, and each starts from the owners, money and turn the
 * previous one left. Tests set Board fields inside onLoop, drive the screens with keys and taps,
 * and read results through get. fireUntil presses fire to move through computer turns and messages
 * until a condition holds.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Harness.*;

import java.util.concurrent.Callable;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Trades and auctions as a player does them, in one game of a human (player 0) and two computer
 * players: trades with computers who accept, counter and decline, a trade between two humans,
 * auctions won, unsold, and after a bankruptcy to the bank.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TradeAuctionTest {

    static GameCanvas c;

    @BeforeClass
    public static void boot() {
        c = start();
        toMainMenu();
        onLoop(() -> {
            // Options 5 and 6 go off and dialogOpen is cleared before setState, all under the
            // lock, so the next frame starts from this setup; setState's checked exception is
            // wrapped because a Runnable can't throw it.
            Engine.options[5] = Engine.options[6] = false;
            Board.setPlayers(3);
            c.dialogOpen = false;
            try {
                c.setState(9);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Fire moves on until the turn menu (state 13 with a dialog) is shown, which must be
        // player 0's.
        fireUntil(() -> c.state == 13 && c.dialogOpen);
        assertEquals(0, get(() -> Board.currentIndex()));
    }

    static int money(int p) {
        return get(() -> Board.player(p).money);
    }

    /** Presses fire until the condition holds; it is checked between the same two frames. */
    static void fireUntil(Callable<Boolean> done) {
        int fire = engine.getKeyCode(Canvas.FIRE);
        long end = System.currentTimeMillis() + 60000;
        // The check and the press run in one get call, so no frame passes between seeing the
        // condition false and pressing; no press is sent once the condition holds. 1 means done.
        while (get(() -> {
            if (done.call()) {
                return 1;
            }
            engine.keyPressed(fire);
            engine.keyReleased(fire);
            return 0;
        }) == 0) {
            assertTrue("stuck in state " + c.state, System.currentTimeMillis() < end);
            frames(3);
        }
    }

    /** Opens the trade from the turn menu (its last entry). */
    static void openTrade() {
        key(2);
        key(1);
        waitState(23);
    }

    /** Taps a trade cell or button (square 0) of a side. */
    static void tapCell(int side, int square) {
        int[] p = new int[2];
        onLoop(() -> {
            Rect r = c.squareRects[square];
            // Side 1's cells sit centerX + 7 to the right of side 0's, its button (square 0) only
            // centerX, since 7 * side is taken back; for side 1, square 6, x is the middle of
            // squareRects[6] plus centerX + 7.
            p[0] = r.x + r.width / 2 + side * (c.centerX + 7) - (square == 0 ? 7 * side : 0);
            p[1] = r.y + r.height / 2;
        });
        tap(p[0], p[1]);
    }

    /** Answers yes to the question on the screen and closes the message that follows. */
    static void yes() {
        waitFor("question", () -> c.dialogOpen);
        key(1);
    }

    static String selected() {
        String[] label = new String[1];
        onLoop(() -> label[0] = c.dialog.selectedText().toString());
        return label[0];
    }

    static void backToMenu() {
        fireUntil(() -> c.state == 13 && c.dialogOpen);
    }

    @Test
    public void a_tradesWithComputersWhoAcceptCounterAndDecline() {
        onLoop(() -> {
            // Player 0 owns square 1 and player 2 owns 6 and 8 for the three trades below.
            Board.owners[1] = 0;
            Board.owners[6] = Board.owners[8] = 2;
        });
        int cash = money(0);
        openTrade();
        key(1);
        key(5);
        tapCell(0, 1);
        tapCell(0, 0);
        yes();
        waitFor("accepted", () -> c.tradePhase == 4);
        backToMenu();
        assertEquals(1, get(() -> Board.owner(1)));
        assertEquals(cash - 100, money(0));

        openTrade();
        key(5);
        key(1);
        tapCell(1, 6);
        tapCell(0, 0);
        yes();
        waitFor("counter-offer", () -> c.tradePhase == 3 && Board.hasOffer(1));
        // The counter-offer's money; accepting it takes this much more from player 0 after the
        // earlier 100.
        int asked = get(() -> Board.tradeMoney());
        assertTrue(asked > 0);
        key(1);
        tapCell(0, 0);
        yes();
        backToMenu();
        assertEquals(0, get(() -> Board.owner(6)));
        assertEquals(cash - 100 - asked, money(0));

        // With 100 left the computer is expected to decline; fire goes back to proposing with
        // square 8 still in the trade, and action 13 then cancels the trade after a yes.
        onLoop(() -> Board.player(0).money = 100);
        openTrade();
        key(5);
        key(1);
        tapCell(1, 8);
        tapCell(0, 0);
        yes();
        waitFor("declined", () -> c.tradePhase == 3);
        key(1);
        onLoop(() -> assertTrue(c.tradeProposing && c.tradeSide == 0 && Board.inTrade(8)));
        key(13);
        yes();
        backToMenu();
        assertEquals(2, get(() -> Board.owner(8)));
        assertEquals(100, money(0));
        // 10000 is the base later tests count from: 9800 in b_ and 9000 in c_.
        onLoop(() -> Board.player(0).money = 10000);
    }

    @Test
    public void b_tradeBetweenTwoHumans() {
        // A human partner makes the trade pass the phone: phase 3 hands it to player 1 (tradeSide
        // 1, not proposing), phase 4 follows his yes and phase 5 hands it back.
        onLoop(() -> Board.player(1).human = true);
        openTrade();
        onLoop(() -> assertEquals(1, c.tradePhase));
        key(5);
        key(5);
        tapCell(0, 6);
        tapCell(0, 0);
        yes();
        waitFor("handed over", () -> c.tradePhase == 3 && c.dialogOpen);
        key(1);
        onLoop(() -> assertTrue(c.tradeSide == 1 && !c.tradeProposing));
        tapCell(1, 0);
        yes();
        waitFor("done", () -> c.tradePhase == 4);
        key(1);
        waitFor("handed back", () -> c.tradePhase == 5 && c.dialogOpen);
        backToMenu();
        assertEquals(1, get(() -> Board.owner(6)));
        assertEquals(9800, money(0));
        onLoop(() -> Board.player(1).human = false);
    }

    /** Throws a and b; lands on an unowned square and declines it for the auction. */
    static void throwAndDecline(int a, int b) {
        // nextDice fixes the throw; down then fire picks the turn-menu entry that asks a question,
        // and up then fire answers it so the square goes to auction in state 28.
        onLoop(() -> Board.nextDice = new int[] {a, b});
        key(1);
        backToMenu();
        key(3);
        key(1);
        waitFor("question", () -> c.dialogOpen);
        key(2);
        key(1);
        waitState(28);
        key(1);
    }

    @Test
    public void c_declineThenWinTheAuctionAgainstAComputer() {
        onLoop(() -> {
            // Square 9 is freed and only player 1 has money to bid against player 0; the first bid
            // put to player 0 is expected at 700.
            Board.owners[9] = -1;
            Board.player(1).money = 1300;
            Board.player(2).money = 0;
        });
        throwAndDecline(4, 5);
        waitFor("my bid", () -> c.auctionStep == 5 && c.auctionBidder == 0);
        assertEquals(700, get(() -> Board.currentBid()));
        key(1);
        waitFor("sold", () -> c.auctionStep == 6);
        key(1);
        waitState(13);
        assertEquals(0, get(() -> Board.owner(9)));
        assertEquals(9000, money(0));
        assertEquals(-1, get(() -> c.focusPlayer));
        onLoop(() -> Board.player(1).money = Board.player(2).money = 10000);
    }

    @Test
    public void d_auctionWhereNobodyBids() {
        key(1);
        fireUntil(() -> c.state == 13 && c.dialogOpen && Board.currentIndex() == 0);
        onLoop(() -> {
            // From position 9 the throw 1 + 2 lands on 12; with both computers at 0 nobody else
            // bids, and up, up, fire leave it unsold, so square 12 stays free and player 0's cash
            // unchanged.
            Board.player(0).position = 9;
            Board.owners[12] = -1;
            Board.player(1).money = Board.player(2).money = 0;
        });
        int cash = money(0);
        throwAndDecline(1, 2);
        waitFor("my bid", () -> c.auctionStep == 5);
        key(2);
        key(2);
        key(1);
        waitFor("unsold", () -> c.auctionStep == 6);
        key(1);
        waitState(13);
        assertEquals(-1, get(() -> Board.owner(12)));
        assertEquals(cash, money(0));
    }

    @Test
    public void e_bankruptcyToTheBankAuctionsTheSquares() {
        onLoop(() -> {
            for (int sq = 0; sq < 40; sq++) {
                // Player 1 keeps only squares 1 and 3, mortgaged and at level 0; his other squares
                // go back to the bank (-1) and other owners stay. With no money, out of jail at
                // square 0 and the throw fixed at 1 + 3, he lands on square 4.
                Board.owners[sq] = sq == 1 || sq == 3 ? 1 : Board.owners[sq] == 1 ? -1 : Board.owners[sq];
            }
            Board.mortgaged[1] = Board.mortgaged[3] = true;
            Board.levels[1] = Board.levels[3] = 0;
            Board.player(1).money = 0;
            Board.player(1).jail = false;
            Board.player(1).position = 0;
            Board.nextDice = new int[] {1, 3};
            Board.player(1).human = true;
        });
        // Player 1, a human now, owes tax he can't pay and chooses Bankruptcy; his menu then
        // holds only End Turn, and the phone goes to player 0 for each auction.
        key(1);
        fireUntil(() -> c.state == 13 && c.dialogOpen && Board.player(1).hasDebt());
        key(2);
        // Up selects text 47; fire and a yes lead to state 33.
        assertEquals(Engine.getText(47).toString(), selected());
        key(1);
        yes();
        waitState(33);
        key(1);
        waitFor("bankrupt's menu", () -> c.state == 13 && c.dialogOpen);
        key(3);
        assertEquals(Engine.getText(49).toString(), selected());
        key(1);
        waitFor("handed over", () -> c.state == 28 && c.auctionStep == 3);
        key(1);
        waitFor("bid", () -> c.auctionStep == 5);
        // Square 1 is auctioned first, with square 3 queued next.
        onLoop(() -> assertTrue(Board.player(1).bankrupt && Board.auctionSquare() == 1 && Board.queuedAuction(1) == 3));
        key(1);
        waitFor("sold", () -> c.auctionStep == 6);
        key(1);
        waitFor("next auction", () -> c.state == 28 && c.auctionStep == 3 && Board.auctionSquare() == 3);
        key(1);
        waitFor("bid", () -> c.auctionStep == 5);
        key(2);
        key(2);
        key(1);
        waitFor("unsold", () -> c.auctionStep == 6);
        // Player 2 gets money back before the last message closes, for f_.
        onLoop(() -> Board.player(2).money = 10000);
        key(1);
        waitFor("queue done", () -> c.state != 28 && Board.queuedAuction(0) == -1);
        assertEquals(0, get(() -> Board.owner(1)));
        assertEquals(-1, get(() -> Board.owner(3)));
    }

    @Test
    public void f_computerProposesATradeToTheHuman() {
        onLoop(() -> {
            // Player 2 owns 6 and 8 and is out of jail, player 0 owns 9; fire then runs until a
            // computer opens a trade in state 23, phase 2.
            Board.owners[6] = Board.owners[8] = 2;
            Board.owners[9] = 0;
            Board.player(2).jail = false;
        });
        fireUntil(() -> c.state == 23 && c.tradePhase == 2);
        // A negative tradeMoney means the computer pays player 0; offer is its size.
        onLoop(() -> assertTrue(c.tradeResume && c.tradeSide == 0 && Board.inTrade(9) && Board.tradeMoney() < 0));
        int cash = money(0);
        int offer = get(() -> -Board.tradeMoney());
        tapCell(0, 0);
        yes();
        int[] after = new int[1];
        // Money is read in the same callable as the owner check, so both come from the same moment
        // between frames.
        waitFor("the trade swapped", () -> {
            after[0] = Board.player(0).money;
            return Board.owner(9) == 2;
        });
        assertEquals(cash + offer, after[0]);
        backToMenu();
    }
}
