/*
 * Drives the game rules through the static Board and Player calls in the order a turn runs, and
 * asserts the money, ownership, jail, building, trade, auction, debt and save outcomes. setUp
 * resets Board's shared static state before every test. It empties the in-memory record stores,
 * installs a proxy emulator, fixes the house rules, seeds the random source and calls Board.init.
 * The helpers game, roll, move and land stand in for canvas states: roll forces each throw through
 * Board.nextDice, and land follows card actions until a final landing type comes back. All helpers
 * act on whoever Board.currentPlayer names at that moment.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Random;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Rule tests through Board and Player, called in the order GameCanvas calls them. The record
 * stores live in MicroEmulator's in-memory store manager, installed without a display.
 */
public class BoardTest {

    /**
     * One manager shared by every test; the static field outlives each test, so setUp empties it
     * instead of replacing it.
     */
    static final MemoryRecordStoreManager STORES = new MemoryRecordStoreManager();

    @Before
    public void setUp() {
        // Emptying the stores first makes hasSave and the statistics start from nothing in every
        // test; saveAndLoadGiveTheSameGame and debtsAndBankruptcy check both.
        STORES.deleteStores();
        // The proxy answers getRecordStoreManager with STORES and returns null for every other
        // method, so the code under test can reach the emulator only for record stores.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? STORES : null));
        // The expected amounts below were worked out under these four flags; changing them may
        // change the asserted numbers.
        Board.houseRules = new boolean[] {true, true, true, false};
        Board.nextDice = null;
        // A fixed seed makes computerPlayersPlayToTheEnd replay the same game each run, because
        // computerTurn draws its dice from this same Random.
        Board.random = new Random(7);
        // The same call with nulls reloads stored data in saveAndLoadGiveTheSameGame.
        Board.init(null, null);
    }

    /** A new game with the given players (true = human), its first turn begun as in states 9 and 12. */
    static void game(boolean... humans) {
        // Player count and human flags are set before newGame.
        Board.setPlayers(humans.length);
        for (int i = 0; i < humans.length; i++) {
            Board.player(i).human = humans[i];
        }
        Board.newGame();
        // Two startTurn calls are needed: after newGame the current index is -1, and only the
        // second call makes the first player current, as turnLandsOnEveryKindOfSquare checks.
        Board.startTurn();
        Board.startTurn();
    }

    /**
     * Read fresh on every call, so after a startTurn it names the new player.
     */
    static Player cur() {
        return Board.currentPlayer();
    }

    /** States 14 and 15: a throw of a + b; returns the landing as move() does, 0 if still jailed. */
    static int roll(int a, int b) {
        // Forces the throw. A jailed player leaves jail only on doubles and then moves by that
        // same throw; from 10, a 4 + 4 ends on 18.
        Board.nextDice = new int[] {a, b};
        Board.rollDice(true);
        if (cur().inJail()) {
            if (!Board.rolledDoubles()) {
                cur().stayInJail();
                return 0;
            }
            cur().releaseFromJail();
        }
        return move();
    }

    /** State 16 and the landing dispatch of 17/18, with the card states 22/42; 6 when jailed. */
    static int move() {
        // Recorded first so that a move which sends the player to jail returns 6 at once. A player
        // who was already jailed falls through to the landing instead.
        boolean wasJailed = cur().inJail();
        // canAdvance is false after a failed jail throw, so finishMove closes the move without
        // advancing and the current square is dispatched.
        if (!Board.canAdvance()) {
            Board.finishMove();
        } else {
            Board.advance();
            if (cur().inJail() && !wasJailed) {
                return 6;
            }
        }
        return land();
    }

    static int land() {
        int type = Board.landingType();
        // Types 3 and 4 are the card squares. Actions 6 to 8 move the player again and return that
        // move's result without finishMove. Action 9 dispatches the new square after finishMove.
        // Any other action returns the card square's own type.
        if (type == 3 || type == 4) {
            int action = Board.cardAction();
            if (action >= 6 && action <= 8) {
                return move();
            }
            Board.finishMove();
            if (action == 9) {
                return land();
            }
        }
        return type;
    }

    /** Puts a card on top of its deck. */
    static void topCard(int deck, int card) {
        // Swaps the matching card with the top slot. Once it sits at index 0, later indices can't
        // match unless the card appears twice, and a card a player holds lies beyond deckSizes and
        // is not found.
        int[] d = Board.decks[deck];
        for (int i = 0; i < Board.deckSizes[deck]; i++) {
            if (d[i] == card) {
                d[i] = d[0];
                d[0] = card;
            }
        }
    }

    static void own(int player, int... squares) {
        for (int sq : squares) {
            // Writes owners directly, so no money changes hands.
            Board.owners[sq] = player;
        }
    }

    @Test
    public void turnLandsOnEveryKindOfSquare() {
        Board.setPlayers(2);
        // Player 1 is chosen to begin; newGame leaves current at -1 and next at 1 until the
        // startTurn calls.
        Board.setFirstPlayer(1);
        Board.newGame();
        assertEquals(-1, Board.currentIndex());
        assertEquals(1, Board.nextIndex());
        Board.startTurn();
        Board.startTurn();
        assertEquals("first turn kept", 1, Board.currentIndex());
        assertEquals("next player", 0, Board.nextIndex());
        Player a = cur();
        Player b = Board.player(0);

        // Unowned square: buy it; a repeated dispatch has no effect.
        assertEquals(1, roll(1, 2));
        assertEquals(3, a.position);
        assertTrue(Board.mayBuy() && a.canBuy(3));
        a.setBuying(true);
        assertEquals(16000 - 800, a.money);
        assertEquals(1, Board.owner(3));
        assertEquals(5, Board.landingType());
        assertFalse(Board.mayThrow());

        // Deck 0 card with money, applied once; the card goes under the deck.
        topCard(0, 5);
        // From 3, 2 + 2 reaches 7, a deck 0 square; the doubles allow another throw. After
        // finishMove the money is back at 16000, so the card paid 800 once. It then lies at index
        // 15, the bottom of the deck.
        assertEquals(3, roll(2, 2));
        assertTrue(Board.mayThrow());
        assertEquals(0, Board.deckType());
        assertEquals(5, Board.cardIndex());
        assertEquals(1, Board.cardAction());
        assertEquals(1, Board.cardAction());
        Board.finishMove();
        assertEquals(16000, a.money);
        assertEquals(5, Board.decks[0][15]);

        // Passing start pays the salary once; deck 1 card "back to square 1" lands there.
        a.position = 38;
        topCard(1, 15);
        Board.nextDice = new int[] {1, 3};
        Board.rollDice(true);
        Board.advance();
        assertTrue(a.passedGo());
        assertEquals(16000 + 2400, a.money);
        assertEquals(1, land());
        assertEquals(1, a.position);
        assertEquals(16000 + 2400, a.money);
        // Buying square 1 for 600 gives a both squares 1 and 3.
        a.setBuying(true);

        // Rent from the other player: double for the whole group, nothing when mortgaged.
        Board.startTurn();
        assertSame(b, cur());
        // b goes from 0 by 3 onto square 3. The rent of 160 is twice the 80 asserted once square 1
        // is mortgaged. a's cash is 16000 + 2400 salary - 600 for square 1 + 160.
        assertEquals(2, roll(1, 2));
        assertEquals("whole group", 160, Board.rentDue(3));
        assertEquals(16000 - 160, b.money);
        assertEquals(16000 + 2400 - 600 + 160, a.money);
        // The mortgage is set directly. From 39, 1 + 1 wraps to square 1 with no rent; the doubles
        // give a throw from 1 to 3 at the single rent of 80.
        Board.mortgaged[1] = true;
        b.position = 39;
        assertEquals(2, roll(1, 1));
        assertEquals(0, Board.rentDue(1));
        assertEquals(2, roll(1, 1));
        assertEquals(80, Board.rentDue(3));

        // Taxes feed the jackpot, which the corner pays out.
        b.position = 0;
        b.money = 10000;
        // 0 + 4 lands on square 4 (type 7); incomeTax reports 1000 for cash of 10000.
        assertEquals(7, roll(1, 3));
        assertEquals(1000, b.incomeTax());
        b.position = 35;
        // 35 + 3 lands on 38 (type 8). The jackpot of 2200 equals the 2200 b lost to both taxes.
        assertEquals(8, roll(1, 2));
        assertEquals(2200, Board.jackpot());
        assertEquals(10000 - 2200, b.money);
        b.position = 17;
        // 17 + 3 lands on the corner at 20 (type 5); the whole jackpot returns to b, restoring
        // 10000.
        assertEquals(5, roll(1, 2));
        assertEquals(0, Board.jackpot());
        assertEquals(10000, b.money);

        // The send-to-jail corner.
        b.position = 27;
        // 27 + 3 reaches 30, the send-to-jail corner, so move returns 6. The player sits at 10,
        // previousPosition keeps 30 and jailTurns starts at 0.
        assertEquals(6, roll(1, 2));
        assertTrue(b.inJail());
        assertEquals(10, b.position);
        assertEquals(30, b.previousPosition);
        assertEquals(0, b.jailTurns);
        assertFalse(Board.mayThrow());
    }

    @Test
    public void doublesAndJail() {
        game(true, true);
        Player p = cur();
        // The offer to buy lapses with the next throw, here onto the jail corner.
        assertEquals(1, roll(3, 3));
        assertTrue(Board.mayBuy());
        assertEquals(5, roll(1, 3));
        assertFalse(Board.mayBuy());
        Board.startTurn();
        Board.startTurn();
        p.position = 10;
        // From 10: 1 + 1 to 12, 2 + 2 to 16, then 3 + 3 as the third doubles in a row.
        roll(1, 1);
        assertTrue(p.rollAgain);
        roll(2, 2);
        assertTrue(p.rollAgain);
        assertEquals(6, roll(3, 3));
        assertTrue("third doubles jail", p.inJail());
        // previousPosition holds the square left for jail, 16; the third doubles also clear
        // rollAgain.
        assertEquals(16, p.previousPosition);
        assertFalse(p.rollAgain);

        // With two players, two startTurn calls return to p. jailTurns counts 1 on the first
        // jailed turn.
        Board.startTurn();
        Board.startTurn();
        assertEquals(1, p.jailTurns);
        assertEquals(0, roll(1, 2));
        assertFalse(Board.canAdvance());
        assertFalse(p.triedJailRoll());
        assertFalse(Board.mayThrow());

        // Doubles free the player and move him, without another throw.
        Board.startTurn();
        Board.startTurn();
        assertEquals(1, roll(4, 4));
        assertFalse(p.inJail());
        assertEquals(18, p.position);
        assertFalse(p.rollAgain);

        // The fine and the jail card.
        p.jail = true;
        // The fine of 500 goes into the jackpot.
        p.leaveJail(false);
        assertEquals(16000 - 500, p.money);
        assertEquals(500, Board.jackpot());
        p.position = 15;
        // From 15, 1 + 1 draws deck 1 card 1, a jail card the player keeps; the deck shrinks from
        // 16 to 15 and grows back when the card is used.
        topCard(1, 1);
        roll(1, 1);
        assertTrue(p.hasJailCard(1));
        assertEquals(15, Board.deckSizes[1]);
        p.jail = true;
        p.useJailCard();
        assertFalse(p.inJail() || p.hasJailCard(1));
        assertEquals(16, Board.deckSizes[1]);

        // The last try fails: pay and move by that throw, or end the turn with the fine as debt.
        p.jail = true;
        p.position = 10;
        // Set to 3 so that the throw in this turn is the last try.
        p.jailTurns = 3;
        Board.startTurn();
        Board.startTurn();
        assertEquals(0, roll(2, 3));
        assertTrue(p.triedJailRoll() && p.rollAgain);
        p.leaveJail(false);
        // Paying the fine after the failed 2 + 3 lets move advance by that throw, from 10 to 15.
        move();
        assertEquals(15, p.position);
        assertFalse(p.rollAgain);
        p.jail = true;
        Board.startTurn();
        Board.startTurn();
        roll(2, 3);
        // 100 can't cover the fine of 500; leaveJail(true) frees the player without a move and
        // leaves the fine as debt.
        p.money = 100;
        p.leaveJail(true);
        assertFalse(p.inJail() || Board.canAdvance());
        assertEquals(500, Board.debt(p.index));
    }

    @Test
    public void buildEvenlyWithinSupplyAndMortgage() {
        game(true, false);
        Player p = cur();
        own(0, 1, 3, 6, 8);
        // canBuild(square, true) builds and returns the cost; false only checks. Squares 6 and 8
        // are refused because their group is not whole, and a second house on 1 before 3 is
        // refused as uneven.
        Board.beginManage(0);
        assertEquals("group not whole", 0, Board.canBuild(6, false));
        assertEquals(600, Board.canBuild(1, true));
        assertEquals("uneven", 0, Board.canBuild(1, false));
        assertEquals(1, Board.houses(1));
        assertEquals(29, Board.housesLeft());
        Board.canBuild(3, true);
        Board.canBuild(1, true);
        assertEquals("uneven sale", 0, Board.canSell(3, false));
        // Cancelling undoes every pending house since beginManage.
        Board.cancelManage();
        assertEquals(0, Board.houses(1));

        // A stock of 3 allows houses on 1, 3 and 1 only. At 600 each they make the pending cost of
        // 1800, which applyChanges charges and still reports.
        Board.houseStock = 3;
        Board.beginManage(0);
        Board.canBuild(1, true);
        Board.canBuild(3, true);
        Board.canBuild(1, true);
        assertEquals("supply", 0, Board.canBuild(3, false));
        assertEquals(1800, Board.pendingCost());
        Board.applyChanges();
        assertEquals(1800, Board.pendingCost());
        assertEquals(16000 - 1800, p.money);
        assertEquals(0, Board.housesLeft());
        assertEquals(3, Board.housesInGroup(1));

        // Four houses then a hotel; the hotel gives back four houses, so it can't be sold without them.
        Board.houseStock = 6;
        Board.beginManage(0);
        // Builds on both squares in turn until neither can build; level 5 is the hotel. Afterwards
        // 9 houses and 8 hotels are left in stock, and the hotel on 3 rents for 4000.
        while (Board.canBuild(1, true) + Board.canBuild(3, true) > 0) {
            // builds evenly up to the hotels
        }
        assertEquals(5, Board.houses(1));
        assertEquals(5, Board.houses(3));
        Board.applyChanges();
        assertEquals(9, Board.housesLeft());
        assertEquals(8, Board.hotelsLeft());
        assertEquals(4000, Board.rent(3));
        // Selling a hotel returns four houses to its squares, so with 3 in stock the sale is
        // refused. With 4 it is allowed and refunds 300, half the 600 price, shown as a pending
        // cost of -300.
        Board.houseStock = 3;
        Board.beginManage(0);
        assertEquals(0, Board.canSell(1, false));
        Board.houseStock = 4;
        assertEquals(300, Board.canSell(1, true));
        assertEquals(-300, Board.pendingCost());
        Board.cancelManage();

        // Mortgage needs a group without buildings; unmortgage needs the money.
        p.mortgage(1);
        assertFalse(Board.isMortgaged(1));
        p.mortgage(6);
        assertTrue(Board.isMortgaged(6));
        assertEquals(-1, Board.houses(6));
        int money = p.money;
        p.money = 100;
        // With 100 the unmortgage is refused; with the real cash it costs 550 + 60.
        p.unmortgage(6);
        assertTrue(Board.isMortgaged(6));
        p.money = money;
        p.unmortgage(6);
        assertEquals(money - 550 - 60, p.money);
        assertFalse(Board.isMortgaged(6));
    }

    @Test
    public void tradesAndAuctions() {
        game(true, false, true);
        Player a = Board.player(0);
        Player b = Board.player(2);
        own(0, 1);
        own(2, 3);
        // Player 2 holds deck 0's jail card and puts it into the trade.
        Board.jailCardHolders[0] = 2;
        Board.startTrade(0, 2);
        Board.toggleTrade(1);
        Board.toggleTrade(3);
        // Square 5 has no owner, so toggling it leaves it out of the trade.
        Board.toggleTrade(5);
        assertFalse("unowned square", Board.inTrade(5));
        Board.toggleJailCard(0);
        // 50000 is limited to 16000. Then 200 flows from a to b, giving 15800 and 16200 after the
        // swap with both sides accepted.
        Board.setTradeMoney(50000);
        assertEquals(16000, Board.tradeMoney());
        Board.setTradeMoney(200);
        Board.setAccepted(0, true);
        Board.setAccepted(1, true);
        Board.swapTrade();
        assertEquals(2, Board.owner(1));
        assertEquals(0, Board.owner(3));
        assertTrue(a.hasJailCard(0));
        assertEquals(15800, a.money);
        assertEquals(16200, b.money);
        // The squares stay selected after the swap.
        assertTrue(Board.inTrade(1));

        Board.startTrade(0, 2);
        Board.toggleTrade(3);
        Board.setTradeMoney(-500);
        // Completing without acceptance changes neither owner nor money.
        Board.completeTrade();
        assertEquals(0, Board.owner(3));
        assertEquals(15800, a.money);

        // A computer partner counters an unfair offer once, then accepts its own counter.
        own(1, 39);
        Board.startTrade(0, 1);
        Board.toggleTrade(39);
        // The computer owner of 39 answers the bare request with 10 and a counter of at least
        // 4400. That counter survives resetTrade; evaluating it gives 8, and lowering the money to
        // 100 gives 9.
        assertEquals(10, Board.player(1).evaluateTrade());
        assertTrue(Board.hasOffer(1));
        assertTrue(Board.tradeMoney() >= 4400);
        Board.resetTrade();
        assertTrue(Board.hasOffer(1));
        assertEquals(8, Board.player(1).evaluateTrade());
        Board.setTradeMoney(100);
        assertEquals(9, Board.player(1).evaluateTrade());

        // Declined square: auction won by the highest bid, round the table.
        cur().position = 11;
        cur().setBuying(false);
        // Declining square 11 makes it auctionable. Bidding starts after the current player, so
        // player 1 bids first, and turns go round the table: 1, 2, 0, 1.
        assertEquals(1, Board.auctionStatus());
        Board.startAuction(11);
        assertEquals(1, Board.nextBidder());
        int bid = Board.computerBid(1);
        assertEquals(800, bid);
        Board.bid(1, bid);
        assertEquals(2, Board.nextBidder());
        Board.bid(2, 900);
        assertEquals(0, Board.nextBidder());
        Board.pass(0);
        assertEquals(1, Board.nextBidder());
        Board.pass(1);
        // Once everyone after the highest bid has passed, the auction is closed, nextBidder is -1,
        // and player 2 wins at 900.
        assertTrue(Board.auctionClosed());
        assertEquals(-1, Board.nextBidder());
        assertEquals(2, Board.auctionWinner());
        Board.finishAuction();
        assertEquals(2, Board.auctionStatus());
        assertEquals(2, Board.owner(11));
        assertEquals(16200 - 900, b.money);

        // Nobody bids: the square stays with the bank.
        Board.startAuction(13);
        // Everyone passes in turn until nextBidder returns -1.
        for (int i = Board.nextBidder(); i >= 0; i = Board.nextBidder()) {
            Board.pass(i);
        }
        Board.finishAuction();
        assertEquals(-1, Board.owner(13));
        assertEquals(-1, Board.auctionWinner());
        assertTrue(Board.auctionClosed());
    }

    @Test
    public void debtsAndBankruptcy() {
        game(true, false, false);
        Player a = cur();
        Player b = Board.player(1);
        Player c = Board.player(2);
        // Rent beyond the cash becomes a debt; the turn's end collects it by selling and mortgaging.
        own(1, 37, 39);
        // Level 5 on both squares; from 35, 2 + 2 lands on 39, and the rent of 22000 exceeds the
        // cash of 20000.
        Board.levels[39] = 5;
        Board.levels[37] = 5;
        own(0, 1, 3, 5);
        Board.levels[1] = 1;
        Board.levels[3] = 1;
        a.money = 20000;
        a.position = 35;
        assertEquals(2, roll(2, 2));
        assertEquals(22000, Board.rentDue(39));
        // The rent is recorded as debt instead of being paid, so the cash stays at 20000.
        assertEquals(22000, Board.debt(0));
        assertEquals(20000, a.money);
        assertTrue(a.hasDebt());
        assertEquals("can still pay", -1, a.pay(0, false));
        // To raise 22000, resolveDebt sells the houses on 1 and 3 and mortgages square 5; b
        // receives the full amount.
        a.resolveDebt();
        assertFalse(a.hasDebt() || a.bankrupt);
        assertEquals(0, Board.levels[1]);
        assertTrue(Board.isMortgaged(5));
        assertEquals(16000 + 22000, b.money);

        // Bankrupt to a player: he gets the cash and the squares, still mortgaged.
        a.position = 35;
        // The same landing again can't be covered, so a goes bankrupt to player 1. The squares
        // pass on still mortgaged, oldOwner and newOwner record the change, and a's debt is
        // cleared.
        roll(2, 2);
        a.resolveDebt();
        assertTrue(a.bankrupt);
        assertEquals(1, Board.owner(5));
        assertTrue(Board.isMortgaged(5));
        assertEquals(0, Board.oldOwner(5));
        assertEquals(1, Board.newOwner(5));
        assertEquals(0, Board.debt(0));
        assertEquals(1, Board.nextIndex());

        // Bankrupt to the bank: squares back unmortgaged and queued for auction.
        Board.startTurn();
        assertSame(b, cur());
        // The first call makes b current and the second c; a, bankrupt, does not take the next
        // turn.
        Board.startTurn();
        assertSame(c, cur());
        own(2, 12, 28);
        Board.mortgaged[12] = true;
        c.money = 100;
        c.position = 36;
        // 36 + 2 lands on 38 for a charge of 1200 against 100 cash. c goes bankrupt to the bank;
        // its squares return unmortgaged and are queued for auction in square order.
        assertEquals(8, roll(1, 1));
        assertEquals(1200, Board.debt(2));
        assertEquals(5, c.landingResult());
        assertTrue(c.bankrupt);
        assertEquals(-1, Board.owner(12));
        assertFalse(Board.isMortgaged(12));
        assertEquals(12, Board.queuedAuction(0));
        assertEquals(28, Board.queuedAuction(1));
        Board.startAuction(12);
        Board.finishAuction();
        // Finishing the auction of 12 removes it from the queue, and 28 moves to the front.
        assertEquals(28, Board.queuedAuction(0));

        // One player left: the game is over.
        assertTrue(Board.gameOver());
        // Only b is left. endGame counts the game in the statistics and deletes the save.
        Board.endGame();
        assertEquals(1, Board.statistic(-3));
        assertEquals(1, Board.statistic(-1));
        assertFalse(Board.hasSave());
    }

    @Test
    public void saveAndLoadGiveTheSameGame() {
        game(true, false, true);
        Board.player(1).money = 1234;
        own(1, 6, 8, 9);
        Board.levels[8] = 2;
        Board.mortgaged[6] = false;
        Board.player(2).jail = true;
        Board.player(2).position = 10;
        Board.jailCardHolders[1] = 0;
        // Starting a turn writes a save; the two calls make player 2 current.
        Board.startTurn();
        Board.startTurn();
        assertEquals(2, Board.currentIndex());
        assertTrue(Board.hasSave());
        int turns = Board.statistic(0);
        String before = describe();

        // init reads back only what was stored; statistics survive. loadGame then restores a state
        // that describe cannot tell from the one before.
        Board.init(null, null);
        assertTrue(Board.hasSave());
        assertEquals(turns, Board.statistic(0));
        Board.loadGame();
        assertEquals(before, describe());
        assertEquals(1, cur().jailTurns);

        // Clearing the save keeps the statistics, even across another init.
        Board.clearSave();
        assertFalse(Board.hasSave());
        Board.init(null, null);
        assertFalse(Board.hasSave());
        assertEquals(turns, Board.statistic(0));
    }

    static String describe() {
        // A fingerprint for equality only: current index, each player's fields, owner and houses
        // of all 40 squares, both decks, house stock, jackpot and the deck 1 jail card holder.
        // Values are joined without separators inside a player, so it is not meant to be parsed.
        StringBuilder s = new StringBuilder().append(Board.currentIndex());
        for (int i = 0; i < Board.playerCount(); i++) {
            Player p = Board.player(i);
            s.append(' ').append(p.human).append(p.token).append(p.money).append('/').append(p.position).append(p.inJail()).append(p.jailTurns);
        }
        for (int sq = 0; sq < 40; sq++) {
            s.append(' ').append(Board.owner(sq)).append(Board.houses(sq));
        }
        for (int d = 0; d < 2; d++) {
            for (int i = 0; i < Board.deckSizes[d]; i++) {
                s.append(',').append(Board.decks[d][i]);
            }
        }
        return s.append(Board.housesLeft()).append(Board.jackpot()).append(Board.jailCardHolders[1]).toString();
    }

    @Test
    public void computerPlayersPlayToTheEnd() {
        game(false, false, false, false);
        int turns = 0;
        while (!Board.gameOver()) {
            // The cap of 3000 turns stops a game that never ends.
            assertTrue("game ends", ++turns < 3000);
            Board.startTurn();
            computerTurn();
        }
        int left = 0;
        for (int i = 0; i < 4; i++) {
            left += Board.player(i).bankrupt ? 0 : 1;
        }
        assertEquals(1, left);
    }

    /** State 31 for a computer player, with the auctions and the end of turn of 28, 36 and 37. */
    static void computerTurn() {
        Player p = cur();
        for (int step = 0; step < 100; step++) {
            // Result 0 throws; 1 or 2 with a pending throw moves again; 12 auctions the current
            // square. 4, 5, 6, 11, and 1 or 2 without a throw just ask again. Any other result
            // must be 7, which ends the turn after the queued auctions, debt collection, and the
            // auctions that collection queues.
            int result = p.landingResult();
            assertTrue(p.money >= 0);
            if (result == 0) {
                roll(Board.random.nextInt(6) + 1, Board.random.nextInt(6) + 1);
            } else if ((result == 1 || result == 2) && p.rollAgain) {
                move();
            } else if (result == 12) {
                auction(p.position);
            } else if (result != 4 && result != 5 && result != 6 && result != 11 && result != 1 && result != 2) {
                assertEquals(7, result);
                while (Board.queuedAuction(0) >= 0) {
                    auction(Board.queuedAuction(0));
                }
                if (!Board.gameOver() && p.hasDebt()) {
                    p.resolveDebt();
                    while (Board.queuedAuction(0) >= 0) {
                        auction(Board.queuedAuction(0));
                    }
                }
                return;
            }
        }
        // A hundred steps without result 7 means the turn never ends.
        fail("turn does not end");
    }

    static void auction(int square) {
        Board.startAuction(square);
        for (int i = Board.nextBidder(); i >= 0; i = Board.nextBidder()) {
            // Each bidder in turn bids what computerBid offers or passes when it offers nothing,
            // until nextBidder returns -1.
            int bid = Board.computerBid(i);
            if (bid > 0) {
                Board.bid(i, bid);
            } else {
                Board.pass(i);
            }
        }
        Board.finishAuction();
    }
}
