package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.rms.RecordStore;

/**
 * The rules engine: squares, players, dice, cards, rent, taxes, the jackpot, building, trades,
 * auctions, debts, bankruptcy, the saved game and the statistics. All state is static; an
 * instance only exists because GameCanvas and its helpers are handed one. Every payment is made
 * here and reported to the canvas with onTransaction.
 */
public class Board {

    public static int[] playerColors = {0xC8383C, 0x3C64C8, 0x3CA050, 0xD8A020};
    public static int[] groupColors = {0, 0x7A8B99, 0x4FC3B0, 0xA98BD6, 0xE0A040, 0xE0607E, 0x8DBF4E, 0x3E8FB0, 0xB04030};

    /**
     * House rules chosen in the setup and saved with the game: 0 limited building supply
     * (30 houses, 10 hotels), 1 jackpot (taxes, fines and card payments to the bank go to the pot
     * on square 20), 2 auctions (a declined square and the squares of a player bankrupt to the
     * bank are auctioned), 3 double salary for landing exactly on the start square.
     */
    public static boolean[] houseRules = {true, true, true, false};

    static final int START_MONEY = 16000;
    static final int SALARY = 2400;
    static final int FINE = 500;
    /** Cash a computer player keeps back when it buys, bids or builds. */
    static final int RESERVE = 1000;

    /** Group of each square: 1..8 colours, 9 transit, 10 service, below 0 special squares. */
    private static final int[] GROUPS = {-1, 1, -2, 1, -3, 9, 2, -4, 2, 2, -5, 3, 10, 3, 3, 9, 4, -2, 4, 4,
        -6, 5, -4, 5, 5, 9, 6, 6, 10, 6, -7, 7, 7, -2, 7, 9, -4, 8, -8, 8};
    /** Rent of a colour square at each building level, in tenths of its price. */
    private static final int[] RENT_FACTORS = {1, 4, 12, 30, 40, 50};
    /**
     * The two decks, 16 cards each, as {action, amount or square, amount per hotel, tip}. The
     * texts 308-371 and the tips 420-436 follow this order.
     */
    private static final int[][] CARDS = {
        {6, 0, 0, 0, 7, 3, 0, 6, 9, -3, 0, 1, 10, 0, 0, 10, 11, 0, 0, 3, 1, 800, 0, 16, 1, 400, 0, -1, 3, 150, 0, 12,
            5, 250, 1000, 4, 6, 5, 0, 0, 6, 39, 0, 7, 6, 21, 0, 14, 8, 0, 0, 11, 4, 200, 0, 8, 1, 1200, 0, -1, 3, 120, 0, 12},
        {6, 0, 0, 13, 11, 0, 0, 3, 10, 0, 0, 2, 1, 1500, 0, -1, 3, 300, 0, 12, 1, 300, 0, -1, 1, 250, 0, -1, 2, 100, 0, 9,
            1, 900, 0, -1, 3, 700, 0, 5, 3, 400, 0, 15, 1, 250, 0, -1, 5, 300, 900, 4, 1, 150, 0, -1, 1, 800, 0, -1, 9, 1, 0, 1}};
    /** The jail card of each deck. */
    private static final int[] JAIL_CARDS = {4, 1};

    private static GameCanvas canvas;
    /** Dice and shuffles; tests may replace it with a seeded one. */
    static Random random = new Random();
    /** Test hook: faces for the next throws, two per throw, used before random when set. */
    static int[] nextDice;
    private static int diceUsed;

    private static Player[] players;
    private static int current = -1;
    private static int first;
    /** Set by the first startTurn of a game so that its second call keeps the first player. */
    private static boolean hold;

    static int[] owners = new int[40];
    static int[] levels = new int[40];
    static boolean[] mortgaged = new boolean[40];
    private static int[] oldOwners = new int[40];
    private static int[] newOwners = new int[40];
    static int houseStock;
    static int hotelStock;
    static int pot;

    // The running turn.
    private static int[] dice = {1, 1};
    private static int doubles;
    private static boolean jailThrow;
    static boolean movePending;
    private static boolean landingPending;
    /** The current player has thrown this turn. */
    static boolean thrown;
    /** The current player stands on an unowned square he landed on and has not decided yet. */
    static boolean buyPending;
    /** A computer player made its trade proposal of this turn. */
    static boolean proposed;
    private static int rentAmount;

    // Cards: each deck from its top (index 0); tests may arrange it.
    static int[][] decks = new int[2][16];
    static int[] deckSizes = new int[2];
    static int[] jailCardHolders = {-1, -1};
    private static int deck;
    private static int card;
    private static boolean cardOpen;
    private static boolean cardApplied;

    // The manage round.
    private static int managed;
    private static boolean managing;
    private static int[] pending = new int[40];
    private static int lastCost;

    // The trade.
    static int[] traders = {0, 1};
    static boolean[] traded = new boolean[40];
    static boolean[] tradedCards = new boolean[2];
    static int tradeAmount;
    private static boolean[] accepted = new boolean[2];
    static int offerSide = -1;
    static boolean countered;

    // The auction.
    static int auctionState;
    private static int auctionSq;
    private static int bidAmount;
    private static int leader = -1;
    private static int bidder;
    private static boolean closed;
    private static int[] bids = new int[4];
    private static int[] queue = new int[40];
    private static int queued;

    /** owed[debtor][creditor + 1]: what each player owes to the bank (0) and to each player. */
    private static int[][] owed = new int[4][5];

    static int[] stats = new int[9];
    private static boolean saved;
    private static DataInputStream in;
    private static DataOutputStream out;

    /** Only handed to GameCanvas, GameController, Dialog and BoardView; the state is static. */
    public Board() {
    }

    /** Keeps the canvas for payment reports, makes two default players and reads the storage. */
    public static void init(Engine engine, GameCanvas gameCanvas) {
        canvas = gameCanvas;
        setPlayers(2);
        current = -1;
        stats = new int[9];
        byte[] data = Util.readRecord("stats");
        if (data != null) {
            in = new DataInputStream(new ByteArrayInputStream(data));
            try {
                for (int i = 0; i < 9; i++) {
                    stats[i] = in.readInt();
                }
            } catch (IOException e) {
                stats = new int[9];
            }
            in = null;
        }
        saved = Util.readRecord("save") != null;
    }

    /** Fresh players for the setup: player 0 human, the others computer, tokens 0, 1, 2, 3. */
    public static void setPlayers(int count) {
        players = new Player[count];
        for (int i = 0; i < count; i++) {
            players[i] = new Player();
            players[i].index = i;
            players[i].token = i;
            players[i].human = i == 0;
            players[i].money = START_MONEY;
        }
        first = 0;
    }

    public static void setFirstPlayer(int index) {
        first = index;
    }

    /** Starts a game with the configured players and house rules; no player is current yet. */
    public static void newGame() {
        for (int i = 0; i < players.length; i++) {
            Player p = players[i];
            p.money = START_MONEY;
            p.position = p.previousPosition = 0;
            p.bankrupt = p.jail = p.rollAgain = p.tried = p.passed = false;
            p.jailTurns = 0;
            p.proposals = new int[40];
        }
        for (int sq = 0; sq < 40; sq++) {
            owners[sq] = oldOwners[sq] = newOwners[sq] = -1;
            levels[sq] = 0;
            mortgaged[sq] = false;
        }
        houseStock = 30;
        hotelStock = 10;
        pot = 0;
        for (int d = 0; d < 2; d++) {
            for (int c = 0; c < 16; c++) {
                decks[d][c] = c;
            }
            for (int c = 15; c > 0; c--) {
                int k = random.nextInt(c + 1);
                int t = decks[d][c];
                decks[d][c] = decks[d][k];
                decks[d][k] = t;
            }
            deckSizes[d] = 16;
            jailCardHolders[d] = -1;
        }
        owed = new int[4][5];
        queued = 0;
        current = -1;
        hold = false;
        resetTurn();
    }

    public static void loadGame() {
        byte[] data = Util.readRecord("save");
        if (data == null) {
            return;
        }
        in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            saveOrLoad();
        } catch (IOException e) {
            // An unreadable save gives a fresh game.
            in = null;
            setPlayers(2);
            newGame();
            startTurn();
            hold = false;
            return;
        }
        in = null;
        owed = new int[4][5];
        queued = 0;
        hold = false;
        for (int i = 0; i < players.length; i++) {
            players[i].index = i;
            players[i].previousPosition = players[i].position;
            players[i].proposals = new int[40];
        }
        resetTurn();
    }

    public static boolean hasSave() {
        return saved;
    }

    /** Deletes the saved game; the statistics stay. */
    public static void clearSave() {
        try {
            RecordStore.deleteRecordStore("save");
        } catch (Exception e) {
            // Nothing was saved.
        }
        saved = false;
    }

    /** Counts the finished game in the statistics and deletes its save. */
    public static void endGame() {
        boolean humans = false;
        boolean won = false;
        for (int i = 0; i < players.length; i++) {
            if (players[i].human) {
                humans = true;
                won |= !players[i].bankrupt;
                fortune(players[i]);
            }
        }
        if (humans) {
            stats[0]++;
            stats[won ? 1 : 2]++;
        }
        writeStats();
        clearSave();
    }

    /** True when at most one player is left in the game. */
    public static boolean gameOver() {
        int left = 0;
        for (int i = 0; i < players.length; i++) {
            if (!players[i].bankrupt) {
                left++;
            }
        }
        return left <= 1;
    }

    /**
     * Makes the next player current and clears the turn. The first call of a game picks the
     * first player; the call right after it keeps him. Saves the game.
     */
    public static void startTurn() {
        if (current < 0) {
            current = nextIndex();
            hold = true;
        } else if (hold) {
            hold = false;
            return;
        } else {
            current = nextIndex();
        }
        resetTurn();
        Player p = players[current];
        if (p.jail) {
            p.jailTurns++;
        }
        if (p.human) {
            stats[3]++;
            fortune(p);
        }
        save();
    }

    /** Clears everything that only lasts one turn. */
    private static void resetTurn() {
        movePending = landingPending = thrown = buyPending = proposed = cardOpen = false;
        doubles = 0;
        auctionState = 0;
        closed = false;
        managing = false;
        lastCost = 0;
        Player p = currentPlayer();
        p.rollAgain = p.tried = p.passed = false;
        for (int sq = 0; sq < 40; sq++) {
            oldOwners[sq] = newOwners[sq] = owners[sq];
        }
    }

    public static int playerCount() {
        return players.length;
    }

    public static Player player(int i) {
        return players[i];
    }

    public static int currentIndex() {
        return current;
    }

    public static Player currentPlayer() {
        return players[current < 0 ? 0 : current];
    }

    /** The player who plays next: the next one in seat order still in the game. */
    public static int nextIndex() {
        int n = players.length;
        int from = current < 0 ? first + n - 1 : current;
        for (int k = 1; k <= n; k++) {
            int i = (from + k) % n;
            if (!players[i].bankrupt) {
                return i;
            }
        }
        return current;
    }

    public static Player nextPlayer() {
        return players[nextIndex()];
    }

    /** Human players still in the game. */
    public static int humanCount() {
        int n = 0;
        for (int i = 0; i < players.length; i++) {
            if (players[i].human && !players[i].bankrupt) {
                n++;
            }
        }
        return n;
    }

    /** Statistic id -3..5: games, won, lost, turns, squares bought, houses, hotels, rent, fortune. */
    public static int statistic(int id) {
        return stats[id + 3];
    }

    /**
     * Throws both dice, which ends an open offer to buy. Doubles out of jail earn another throw;
     * the third one jails.
     */
    public static void rollDice(boolean forMove) {
        Player p = currentPlayer();
        for (int i = 0; i < 2; i++) {
            if (nextDice != null) {
                dice[i] = nextDice[diceUsed++];
                if (diceUsed == nextDice.length) {
                    nextDice = null;
                    diceUsed = 0;
                }
            } else {
                dice[i] = 1 + random.nextInt(6);
            }
        }
        thrown = true;
        buyPending = false;
        movePending = forMove;
        jailThrow = p.jail;
        if (!p.jail) {
            if (rolledDoubles()) {
                doubles++;
            }
            p.rollAgain = rolledDoubles() && doubles < 3;
        }
    }

    public static int die(int i) {
        return dice[i];
    }

    public static int diceTotal() {
        return dice[0] + dice[1];
    }

    public static boolean rolledDoubles() {
        return dice[0] == dice[1];
    }

    /** True while a throw waits to move the current player. */
    public static boolean canAdvance() {
        return movePending;
    }

    /** Moves the current player by the pending throw, or jails him on the third doubles. */
    public static void advance() {
        if (!movePending) {
            return;
        }
        movePending = false;
        Player p = currentPlayer();
        if (!jailThrow && doubles == 3) {
            sendToJail(p, p.position);
            return;
        }
        moveTo(p, (p.position + diceTotal()) % 40);
        p.rollAgain = !jailThrow && rolledDoubles();
    }

    /** Walks forward to a square, paying the salary when square 0 is passed or reached. */
    private static void moveTo(Player p, int square) {
        p.previousPosition = p.position;
        p.passed = square < p.position || square == 0;
        p.position = square;
        if (p.passed) {
            transfer(-1, p.index, square == 0 ? goBonus() : goSalary(), 5);
        }
        landingPending = true;
    }

    private static void sendToJail(Player p, int from) {
        p.previousPosition = from;
        p.position = 10;
        p.jail = true;
        p.jailTurns = 0;
        p.rollAgain = p.passed = p.tried = false;
        movePending = false;
    }

    /** Carries out the move of the drawn card and puts the card back under its deck. */
    public static void finishMove() {
        if (!cardOpen) {
            return;
        }
        cardOpen = false;
        Player p = currentPlayer();
        int action = cardOrder(deck, card, 0);
        int value = cardOrder(deck, card, 1);
        if (action == 6) {
            moveTo(p, value);
        } else if (action == 7) {
            moveTo(p, (p.position + value) % 40);
        } else if (action == 8) {
            moveTo(p, ((p.position + 5) / 10 * 10 + 5) % 40);
        } else if (action == 9) {
            p.previousPosition = p.position;
            p.position = value < 0 ? (p.position + 40 + value) % 40 : value;
            p.passed = false;
            landingPending = true;
        } else if (action == 10) {
            sendToJail(p, p.position);
        }
        if (action != 11) {
            decks[deck][deckSizes[deck]++] = card;
        }
    }

    public static int goSalary() {
        return SALARY;
    }

    public static int goBonus() {
        return houseRules[3] ? 2 * SALARY : SALARY;
    }

    /**
     * Resolves the current player's landing once (rent, tax, card, jail, jackpot) and returns
     * its kind: 1 unowned square, 2 rent, 3/4 card of deck 0/1, 5 nothing, 6 jailed, 7/8 tax.
     */
    public static int landingType() {
        Player p = currentPlayer();
        int sq = p.position;
        int g = GROUPS[sq];
        if (!landingPending) {
            return g > 0 && owners[sq] < 0 ? 1 : 5;
        }
        landingPending = false;
        if (g > 0) {
            int o = owners[sq];
            if (o < 0) {
                buyPending = true;
                return 1;
            }
            if (o == current) {
                return 5;
            }
            rentAmount = mortgaged[sq] ? 0 : rentFor(sq, levels[sq], diceTotal());
            if (players[o].human) {
                stats[7] += rentAmount;
            }
            charge(p, o, rentAmount, 2);
            return 2;
        }
        if (sq == 4) {
            p.tax = worth(p) / 100 * 10;
            p.tax = Math.max(500, Math.min(2000, p.tax));
            charge(p, -1, p.tax, 6);
            return 7;
        }
        if (sq == 38) {
            charge(p, -1, tax(), 6);
            return 8;
        }
        if (sq == 30) {
            sendToJail(p, 30);
            return 6;
        }
        if (sq == 20 && pot > 0) {
            int won = pot;
            pot = 0;
            transfer(-1, current, won, 3);
        }
        if (g == -4 || g == -2) {
            deck = g == -4 ? 0 : 1;
            card = decks[deck][0];
            deckSizes[deck]--;
            System.arraycopy(decks[deck], 1, decks[deck], 0, deckSizes[deck]);
            cardOpen = true;
            cardApplied = false;
            return 3 + deck;
        }
        return 5;
    }

    public static int deckType() {
        return deck;
    }

    public static int cardIndex() {
        return card;
    }

    /** Card data: field 0 action, 1 amount or square, 2 amount per hotel, 3 icon, 4 tip or -1. */
    public static int cardOrder(int deck, int card, int field) {
        if (field == 3) {
            return CARDS[deck][card * 4] - 1;
        }
        return CARDS[deck][card * 4 + (field == 4 ? 3 : field)];
    }

    /** Returns the drawn card's action and applies its money or jail-card part once. */
    public static int cardAction() {
        int action = cardOrder(deck, card, 0);
        if (cardApplied) {
            return action;
        }
        cardApplied = true;
        Player p = currentPlayer();
        int value = cardOrder(deck, card, 1);
        if (action == 1) {
            transfer(-1, current, value, 3);
        } else if (action == 3) {
            charge(p, -1, value, 8);
        } else if (action == 5) {
            int houses = 0;
            int hotels = 0;
            for (int sq = 0; sq < 40; sq++) {
                if (owners[sq] == current) {
                    if (levels[sq] == 5) {
                        hotels++;
                    } else {
                        houses += levels[sq];
                    }
                }
            }
            charge(p, -1, houses * value + hotels * cardOrder(deck, card, 2), 8);
        } else if (action == 11) {
            jailCardHolders[deck] = current;
        } else if (action == 2 || action == 4) {
            for (int i = 0; i < players.length; i++) {
                Player q = players[i];
                if (i == current || q.bankrupt) {
                    continue;
                }
                if (action == 4) {
                    charge(p, i, value, 4);
                } else {
                    charge(q, current, value, 4);
                    raise(q);
                    if (debt(i) > 0) {
                        bankrupt(q, current);
                    }
                }
            }
        }
        return action;
    }

    public static int group(int square) {
        return GROUPS[square];
    }

    public static int groupSize(int group) {
        int n = 0;
        for (int sq = 0; sq < 40; sq++) {
            if (group > 0 && GROUPS[sq] == group) {
                n++;
            }
        }
        return n;
    }

    /** The next square of the group after the given one, wrapping round. */
    public static int nextInGroup(int group, int square) {
        for (int k = 1; k <= 40; k++) {
            int sq = (square + k) % 40;
            if (GROUPS[sq] == group) {
                return sq;
            }
        }
        return square;
    }

    public static int owner(int square) {
        return owners[square];
    }

    /** Owner before the latest bankruptcy of this turn. */
    public static int oldOwner(int square) {
        return oldOwners[square];
    }

    /** Owner after the latest bankruptcy of this turn. */
    public static int newOwner(int square) {
        return newOwners[square];
    }

    /** Building level 0..5 (pending in a manage round), -1 when mortgaged. */
    public static int houses(int square) {
        if (mortgaged[square]) {
            return -1;
        }
        return managing && owners[square] == managed ? pending[square] : levels[square];
    }

    public static int hotelLevel() {
        return 5;
    }

    public static int housePrice(int square) {
        int g = GROUPS[square];
        return g > 0 && g < 9 ? 600 + (g - 1) / 2 * 500 : 0;
    }

    public static boolean limitedSupply() {
        return houseRules[0];
    }

    /** Houses left in the bank, pending changes of the manage round counted. */
    public static int housesLeft() {
        int n = houseStock;
        for (int sq = 0; managing && sq < 40; sq++) {
            n -= housesAt(pending[sq]) - housesAt(levels[sq]);
        }
        return n;
    }

    public static int hotelsLeft() {
        int n = hotelStock;
        for (int sq = 0; managing && sq < 40; sq++) {
            n -= (pending[sq] == 5 ? 1 : 0) - (levels[sq] == 5 ? 1 : 0);
        }
        return n;
    }

    private static int housesAt(int level) {
        return level == 5 ? 0 : level;
    }

    /**
     * Whether one more building step on the square is allowed in the manage round (whole group
     * owned, none mortgaged, even building, supply, money); returns its cost or 0. With apply
     * the step is added to the pending changes.
     */
    public static int canBuild(int square, boolean apply) {
        int g = GROUPS[square];
        int level = pending[square];
        if (!managing || owners[square] != managed || g < 1 || g > 8 || !ownsGroup(managed, g) || level == 5) {
            return 0;
        }
        for (int sq = 0; sq < 40; sq++) {
            if (GROUPS[sq] == g && (mortgaged[sq] || pending[sq] < level)) {
                return 0;
            }
        }
        if (houseRules[0] && (level == 4 ? hotelsLeft() < 1 : housesLeft() < 1)) {
            return 0;
        }
        int cost = level < levels[square] ? housePrice(square) / 2 : housePrice(square);
        if (players[managed].money < pendingCost() + cost + debt(managed)) {
            return 0;
        }
        if (apply) {
            pending[square]++;
        }
        return cost;
    }

    /** Whether one building step may be sold evenly; returns the refund or 0. */
    public static int canSell(int square, boolean apply) {
        int g = GROUPS[square];
        int level = pending[square];
        if (!managing || owners[square] != managed || g < 1 || g > 8 || level == 0) {
            return 0;
        }
        for (int sq = 0; sq < 40; sq++) {
            if (GROUPS[sq] == g && pending[sq] > level) {
                return 0;
            }
        }
        if (level == 5 && houseRules[0] && housesLeft() < 4) {
            return 0;
        }
        if (apply) {
            pending[square]--;
        }
        return level > levels[square] ? housePrice(square) : housePrice(square) / 2;
    }

    /** Building levels (committed) summed over a group. */
    public static int housesInGroup(int group) {
        int n = 0;
        for (int sq = 0; sq < 40; sq++) {
            if (GROUPS[sq] == group) {
                n += levels[sq];
            }
        }
        return n;
    }

    public static int price(int square) {
        int g = GROUPS[square];
        if (g == 9) {
            return 2000;
        }
        if (g == 10) {
            return 1500;
        }
        return g > 0 ? 500 + 100 * square : 0;
    }

    /** Rent at the square's (pending) level; service squares for a throw of 7. */
    public static int rent(int square) {
        return rentAt(square, Math.max(0, houses(square)));
    }

    /** Rent of a square at a building level, for the current owner; service squares for 7. */
    public static int rentAt(int square, int level) {
        return rentFor(square, level, 7);
    }

    private static int rentFor(int square, int level, int diceSum) {
        int g = GROUPS[square];
        int o = owners[square];
        int n = 0;
        boolean whole = true;
        for (int sq = 0; sq < 40; sq++) {
            if (GROUPS[sq] == g) {
                if (owners[sq] == o) {
                    n++;
                }
                whole &= owners[sq] == o && !mortgaged[sq];
            }
        }
        if (o < 0) {
            n = 1;
        }
        if (g == 9) {
            return 300 << (n - 1);
        }
        if (g == 10) {
            return diceSum * (n == 2 ? 120 : 50);
        }
        int base = price(square) / 10;
        return base * (level == 0 && whole && o >= 0 ? 2 : RENT_FACTORS[level]);
    }

    /** Rent charged for the current landing. */
    public static int rentDue(int square) {
        return rentAmount;
    }

    public static int tax() {
        return 1200;
    }

    public static int jackpot() {
        return pot;
    }

    public static boolean isMortgaged(int square) {
        return mortgaged[square];
    }

    public static int mortgageValue(int square) {
        return price(square) / 2;
    }

    /** Mortgage value plus ten per cent, rounded up to 10. */
    public static int unmortgageCost(int square) {
        int value = mortgageValue(square);
        return value + (value + 99) / 100 * 10;
    }

    public static void beginManage(int player) {
        managed = player;
        managing = true;
        System.arraycopy(levels, 0, pending, 0, 40);
        lastCost = 0;
    }

    public static int managedIndex() {
        return managed;
    }

    public static Player managedPlayer() {
        return players[managed];
    }

    /** Net cost of the pending changes; after applyChanges the cost just paid. */
    public static int pendingCost() {
        if (!managing) {
            return lastCost;
        }
        int cost = 0;
        for (int sq = 0; sq < 40; sq++) {
            int d = pending[sq] - levels[sq];
            cost += d * housePrice(sq) / (d > 0 ? 1 : 2);
        }
        return cost;
    }

    /** Commits the manage round: levels, supply, money and statistics. */
    public static void applyChanges() {
        if (!managing) {
            return;
        }
        int cost = pendingCost();
        Player p = players[managed];
        for (int sq = 0; sq < 40; sq++) {
            int from = levels[sq];
            int to = pending[sq];
            houseStock -= housesAt(to) - housesAt(from);
            hotelStock -= (to == 5 ? 1 : 0) - (from == 5 ? 1 : 0);
            if (p.human && to > from) {
                stats[5] += Math.max(0, Math.min(to, 4) - from);
                stats[6] += to == 5 ? 1 : 0;
            }
            levels[sq] = to;
        }
        managing = false;
        lastCost = cost;
        if (cost > 0) {
            charge(p, -1, cost, 9);
        } else {
            transfer(-1, managed, -cost, 9);
        }
    }

    /** Discards the pending steps of the manage round. */
    public static void cancelManage() {
        managing = false;
        lastCost = 0;
    }

    /** An empty trade between two players; side 0 is the one who proposes. */
    public static void startTrade(int first, int second) {
        traders[0] = first;
        traders[1] = second;
        traded = new boolean[40];
        tradedCards = new boolean[2];
        tradeAmount = 0;
        accepted[0] = accepted[1] = false;
        offerSide = -1;
        countered = false;
    }

    public static int tradePlayer(int side) {
        return traders[side];
    }

    /** Positive: side 0 pays side 1; negative: side 1 pays side 0. */
    public static int tradeMoney() {
        return tradeAmount;
    }

    public static boolean inTrade(int square) {
        return traded[square];
    }

    public static boolean jailCardInTrade(int card) {
        return tradedCards[card];
    }

    public static boolean hasOffer(int side) {
        return offerSide == side;
    }

    public static void setAccepted(int side, boolean isAccepted) {
        accepted[side] = isAccepted;
    }

    /** Adds or removes a square of either side that has no buildings in its group. */
    public static void toggleTrade(int square) {
        int o = owners[square];
        if (GROUPS[square] > 0 && (o == traders[0] || o == traders[1]) && housesInGroup(GROUPS[square]) == 0) {
            traded[square] = !traded[square];
            offerSide = -1;
        }
    }

    /** Adds or removes a jail card held by either side. */
    public static void toggleJailCard(int card) {
        int holder = jailCardHolders[card];
        if (holder >= 0 && (holder == traders[0] || holder == traders[1])) {
            tradedCards[card] = !tradedCards[card];
            offerSide = -1;
        }
    }

    /** Sets the money of the trade, kept within what the paying side has. */
    public static void setTradeMoney(int amount) {
        tradeAmount = Math.max(-players[traders[1]].money, Math.min(players[traders[0]].money, amount));
        offerSide = -1;
    }

    /** Carries out the trade; its content stays readable until the next startTrade. */
    public static void swapTrade() {
        for (int sq = 0; sq < 40; sq++) {
            if (traded[sq]) {
                owners[sq] = owners[sq] == traders[0] ? traders[1] : traders[0];
            }
        }
        for (int c = 0; c < 2; c++) {
            if (tradedCards[c]) {
                jailCardHolders[c] = jailCardHolders[c] == traders[0] ? traders[1] : traders[0];
            }
        }
        if (tradeAmount > 0) {
            transfer(traders[0], traders[1], tradeAmount, 10);
        } else if (tradeAmount < 0) {
            transfer(traders[1], traders[0], -tradeAmount, 10);
        }
    }

    /** Ends the trade without an exchange. */
    public static void completeTrade() {
        traded = new boolean[40];
        tradedCards = new boolean[2];
        tradeAmount = 0;
        offerSide = -1;
    }

    /** Clears the acceptance of both sides; the content stays. */
    public static void resetTrade() {
        accepted[0] = accepted[1] = false;
    }

    /** Whether the trade on the table holds nothing: no square, jail card or money. */
    public static boolean tradeEmpty() {
        for (int sq = 0; sq < 40; sq++) {
            if (traded[sq]) {
                return false;
            }
        }
        return tradeAmount == 0 && !tradedCards[0] && !tradedCards[1];
    }

    /**
     * What the trade is worth to the player of a side: the value of the squares and jail cards he
     * gains less what he gives, less a third of what the other side gains, plus the money.
     */
    static int tradeGain(int side) {
        int me = traders[side];
        int other = traders[1 - side];
        int gain = strength(me, true) - strength(me, false) - (strength(other, true) - strength(other, false)) / 3;
        for (int c = 0; c < 2; c++) {
            if (tradedCards[c]) {
                gain += jailCardHolders[c] == me ? -FINE : FINE;
            }
        }
        return gain + (side == 1 ? tradeAmount : -tradeAmount);
    }

    /** Value of a player's squares, complete colour groups counted double. */
    private static int strength(int player, boolean swapped) {
        int value = 0;
        for (int g = 1; g <= 10; g++) {
            int sum = 0;
            boolean whole = true;
            for (int sq = 0; sq < 40; sq++) {
                if (GROUPS[sq] == g) {
                    int o = owners[sq];
                    if (swapped && traded[sq]) {
                        o = o == traders[0] ? traders[1] : traders[0];
                    }
                    if (o == player) {
                        sum += mortgaged[sq] ? price(sq) / 2 : price(sq);
                    } else {
                        whole = false;
                    }
                }
            }
            value += whole && g < 9 ? 2 * sum : sum;
        }
        return value;
    }

    /**
     * A computer player's trade proposal of this turn: a square that completes one of its colour
     * groups, for money. Returns 3 when a human must answer, 4 when a computer partner accepted,
     * 0 when nothing was agreed.
     */
    static int proposeTrade(Player p) {
        proposed = true;
        for (int sq = 0; sq < 40; sq++) {
            int g = GROUPS[sq];
            int o = owners[sq];
            if (g > 8 || o < 0 || o == p.index || p.proposals[sq] >= 2 || housesInGroup(g) > 0) {
                continue;
            }
            if (!p.completes(sq)) {
                continue;
            }
            Player q = players[o];
            int side = q.human ? 1 : 0;
            startTrade(side == 0 ? p.index : o, side == 0 ? o : p.index);
            traded[sq] = true;
            int offer = (Math.max(0, -tradeGain(1 - side)) + 99) / 100 * 100 + 500 * p.proposals[sq];
            tradeAmount = side == 0 ? offer : -offer;
            if (offer > p.money - RESERVE || tradeGain(side) < 0) {
                completeTrade();
                continue;
            }
            p.proposals[sq]++;
            offerSide = side;
            if (q.human) {
                return 3;
            }
            if (q.evaluateTrade() == 8) {
                swapTrade();
                return 4;
            }
            completeTrade();
            return 0;
        }
        return 0;
    }

    public static int auctionStatus() {
        return auctionState;
    }

    /** Opens the bidding on a square among all players still in the game. */
    public static void startAuction(int square) {
        auctionState = 1;
        auctionSq = square;
        bidAmount = 0;
        leader = -1;
        closed = false;
        buyPending = false;
        bidder = current < 0 ? 0 : current;
        for (int i = 0; i < players.length; i++) {
            bids[i] = players[i].bankrupt ? -1 : 0;
        }
    }

    public static int auctionSquare() {
        return auctionSq;
    }

    public static int currentBid() {
        return bidAmount;
    }

    public static int topBidder() {
        return leader;
    }

    /** The leading bidder, who wins when the auction closes. */
    public static int auctionWinner() {
        return leader;
    }

    /** True when nobody but the leader can still bid. */
    public static boolean auctionClosed() {
        if (closed || auctionState == 2) {
            return true;
        }
        for (int i = 0; i < players.length; i++) {
            if (bids[i] >= 0 && i != leader) {
                return false;
            }
        }
        return true;
    }

    /** -1 out, 0 still in without a bid, above 0 the player's last bid. */
    public static int bidStatus(int i) {
        return bids[i];
    }

    /** The player asked to bid next, going round the table; -1 when the auction is over. */
    public static int nextBidder() {
        if (auctionClosed()) {
            return -1;
        }
        do {
            bidder = (bidder + 1) % players.length;
        } while (bids[bidder] < 0 || bidder == leader);
        return bidder;
    }

    /** A bid of the given total, above the current bid and within the bidder's cash. */
    public static void bid(int player, int amount) {
        if (amount > bidAmount && amount <= players[player].money) {
            bidAmount = amount;
            leader = player;
            bids[player] = amount;
        }
    }

    public static void pass(int player) {
        bids[player] = -1;
    }

    /** The total a computer player offers now, 0 to pass. */
    public static int computerBid(int player) {
        Player p = players[player];
        int limit = price(auctionSq);
        for (int sq = 0; sq < 40; sq++) {
            if (GROUPS[sq] == GROUPS[auctionSq] && owners[sq] == player) {
                limit = limit * 3 / 2;
                break;
            }
        }
        limit = Math.min(limit, p.money - RESERVE / 2);
        int next = bidAmount == 0 ? price(auctionSq) / 200 * 100 : bidAmount + (bidAmount < 1000 ? 100 : bidAmount < 5000 ? 500 : 1000);
        return next <= limit ? Math.max(100, next) : 0;
    }

    /** The leader pays and gets the square, or it stays unsold; a queued square is dequeued. */
    public static void finishAuction() {
        closed = true;
        if (leader >= 0) {
            transfer(leader, -1, bidAmount, 1);
            owners[auctionSq] = leader;
            auctionState = 2;
            if (players[leader].human) {
                stats[4]++;
            }
        }
        if (queued > 0 && queue[0] == auctionSq) {
            queued--;
            System.arraycopy(queue, 1, queue, 0, queued);
        }
    }

    /** The n-th square waiting for an auction, -1 if none. */
    public static int queuedAuction(int n) {
        return n < queued ? queue[n] : -1;
    }

    /** What a player owes in all. */
    public static int debt(int i) {
        int sum = 0;
        for (int c = 0; c < 5; c++) {
            sum += owed[i][c];
        }
        return sum;
    }

    /** The player owed most by a debtor, or -1 (the bank) when no player is owed. */
    static int creditor(int i) {
        int best = -1;
        for (int c = 0; c < players.length; c++) {
            if (owed[i][c + 1] > 0 && (best < 0 || owed[i][c + 1] > owed[i][best + 1])) {
                best = c;
            }
        }
        return best;
    }

    /** Moves money that is there; -1 is the bank. Bank income of kinds 6-8 feeds the jackpot. */
    static void transfer(int from, int to, int amount, int kind) {
        if (amount <= 0) {
            return;
        }
        if (from >= 0) {
            players[from].money -= amount;
        }
        if (to >= 0) {
            players[to].money += amount;
        } else if (houseRules[1] && kind >= 6 && kind <= 8) {
            pot += amount;
        }
        if (canvas != null) {
            canvas.onTransaction(from, to, amount, kind);
        }
        if (to >= 0) {
            settle(players[to]);
        }
    }

    /** A payment the player must make: paid when he has the cash, otherwise owed in full. */
    static void charge(Player p, int to, int amount, int kind) {
        if (p.money >= amount) {
            transfer(p.index, to, amount, kind);
        } else {
            owed[p.index][to + 1] += amount;
        }
    }

    /** Pays a player's debts from his cash as far as it goes. */
    private static void settle(Player p) {
        for (int c = 0; c < 5 && p.money > 0; c++) {
            int amount = Math.min(p.money, owed[p.index][c]);
            if (amount > 0) {
                owed[p.index][c] -= amount;
                transfer(p.index, c - 1, amount, 9);
            }
        }
    }

    /** Sells buildings, then mortgages squares, cheapest first, until the debts are paid. */
    static void raise(Player p) {
        while (debt(p.index) > 0 && (sellStep(p) || mortgageOne(p))) {
            // Every step pays what it raised towards the debts.
        }
    }

    /**
     * Sells one building step of the player at half price, from his highest level so that the
     * building stays even; a hotel that can't become four houses is sold with its whole group.
     */
    private static boolean sellStep(Player p) {
        int best = -1;
        for (int sq = 0; sq < 40; sq++) {
            if (owners[sq] == p.index && levels[sq] > 0 && (best < 0 || levels[sq] > levels[best])) {
                best = sq;
            }
        }
        if (best < 0) {
            return false;
        }
        int refund = 0;
        if (levels[best] == 5 && houseRules[0] && houseStock < 4) {
            for (int sq = 0; sq < 40; sq++) {
                if (GROUPS[sq] == GROUPS[best]) {
                    refund += levels[sq] * housePrice(sq) / 2;
                    returnBuildings(sq);
                }
            }
        } else {
            if (levels[best] == 5) {
                hotelStock++;
                houseStock -= 4;
            } else {
                houseStock++;
            }
            levels[best]--;
            refund = housePrice(best) / 2;
        }
        transfer(-1, p.index, refund, 9);
        return true;
    }

    private static void returnBuildings(int sq) {
        if (levels[sq] == 5) {
            hotelStock++;
        } else {
            houseStock += levels[sq];
        }
        levels[sq] = 0;
    }

    /** Mortgages the player's cheapest square that can be mortgaged. */
    private static boolean mortgageOne(Player p) {
        int best = -1;
        for (int sq = 0; sq < 40; sq++) {
            if (owners[sq] == p.index && !mortgaged[sq] && housesInGroup(GROUPS[sq]) == 0 && (best < 0 || price(sq) < price(best))) {
                best = sq;
            }
        }
        if (best >= 0) {
            p.mortgage(best);
        }
        return best >= 0;
    }

    /** Cash plus all a player could raise by selling buildings and mortgaging. */
    static int raisable(Player p) {
        int sum = p.money;
        for (int sq = 0; sq < 40; sq++) {
            if (owners[sq] == p.index) {
                sum += levels[sq] * housePrice(sq) / 2 + (mortgaged[sq] ? 0 : mortgageValue(sq));
            }
        }
        return sum;
    }

    /** Cash plus squares (mortgaged at their mortgage value) plus buildings at cost. */
    static int worth(Player p) {
        int sum = p.money;
        for (int sq = 0; sq < 40; sq++) {
            if (owners[sq] == p.index) {
                sum += (mortgaged[sq] ? mortgageValue(sq) : price(sq)) + levels[sq] * housePrice(sq);
            }
        }
        return sum;
    }

    private static void fortune(Player p) {
        stats[8] = Math.max(stats[8], worth(p));
    }

    /**
     * Takes a player out of the game. His buildings are sold to the bank; a player creditor gets
     * his cash, squares (still mortgaged) and jail cards, the bank takes the squares back
     * unmortgaged and queues them for auction. oldOwner and newOwner show the change.
     */
    static void bankrupt(Player p, int creditor) {
        int i = p.index;
        System.arraycopy(owners, 0, oldOwners, 0, 40);
        int value = 0;
        for (int sq = 0; sq < 40; sq++) {
            if (owners[sq] == i) {
                value += levels[sq] * housePrice(sq) / 2;
                returnBuildings(sq);
            }
        }
        transfer(-1, i, value, 9);
        transfer(i, creditor, p.money, 10);
        for (int sq = 0; sq < 40; sq++) {
            if (owners[sq] == i) {
                owners[sq] = creditor;
                if (creditor < 0) {
                    mortgaged[sq] = false;
                    if (houseRules[2]) {
                        queue[queued++] = sq;
                    }
                }
            }
        }
        for (int c = 0; c < 2; c++) {
            if (jailCardHolders[c] == i) {
                jailCardHolders[c] = creditor;
                if (creditor < 0) {
                    returnJailCard(c);
                }
            }
        }
        for (int k = 0; k < 5; k++) {
            owed[i][k] = 0;
            owed[k % 4][i + 1] = 0;
        }
        p.bankrupt = true;
        p.jail = false;
        p.rollAgain = false;
        System.arraycopy(owners, 0, newOwners, 0, 40);
    }

    /** Puts a used or returned jail card under its deck. */
    static void returnJailCard(int c) {
        jailCardHolders[c] = -1;
        decks[c][deckSizes[c]++] = JAIL_CARDS[c];
    }

    /** True when the current player may throw now: not yet this turn, or again after doubles. */
    public static boolean mayThrow() {
        Player p = currentPlayer();
        return !thrown || p.rollAgain && !p.jail;
    }

    /** True while the current player may buy or decline the unowned square he landed on. */
    public static boolean mayBuy() {
        return buyPending;
    }

    /** True when the player owns every square of the group. */
    public static boolean ownsGroup(int player, int group) {
        for (int sq = 0; sq < 40; sq++) {
            if (GROUPS[sq] == group && owners[sq] != player) {
                return false;
            }
        }
        return true;
    }

    /**
     * A computer player's building: evenly, one group after the other from the dearest, so that
     * hotels free the houses; it keeps a double reserve of cash.
     */
    static void build(Player p) {
        beginManage(p.index);
        for (int g = 8; g > 0; g--) {
            boolean more = true;
            while (more) {
                more = false;
                for (int sq = 0; sq < 40; sq++) {
                    int cost = GROUPS[sq] == g ? canBuild(sq, false) : 0;
                    if (cost > 0 && p.money - pendingCost() - cost >= 2 * RESERVE) {
                        canBuild(sq, true);
                        more = true;
                    }
                }
            }
        }
        applyChanges();
        for (int sq = 0; sq < 40; sq++) {
            if (owners[sq] == p.index && mortgaged[sq] && p.money - unmortgageCost(sq) >= 3 * RESERVE) {
                p.unmortgage(sq);
            }
        }
    }

    /** Reads or writes the saved game, the same fields in the same order either way. */
    private static void saveOrLoad() throws IOException {
        int n = io(players.length);
        if (in != null) {
            players = new Player[n];
        }
        for (int i = 0; i < n; i++) {
            if (in != null) {
                players[i] = new Player();
            }
            Player p = players[i];
            p.human = io(p.human ? 1 : 0) != 0;
            p.token = io(p.token);
            p.money = io(p.money);
            p.position = io(p.position);
            p.bankrupt = io(p.bankrupt ? 1 : 0) != 0;
            p.jail = io(p.jail ? 1 : 0) != 0;
            p.jailTurns = io(p.jailTurns);
        }
        current = io(current);
        first = io(first);
        for (int sq = 0; sq < 40; sq++) {
            owners[sq] = io(owners[sq]);
            levels[sq] = io(levels[sq]);
            mortgaged[sq] = io(mortgaged[sq] ? 1 : 0) != 0;
        }
        houseStock = io(houseStock);
        hotelStock = io(hotelStock);
        pot = io(pot);
        for (int d = 0; d < 2; d++) {
            deckSizes[d] = io(deckSizes[d]);
            for (int c = 0; c < deckSizes[d]; c++) {
                decks[d][c] = io(decks[d][c]);
            }
            jailCardHolders[d] = io(jailCardHolders[d]);
        }
        for (int r = 0; r < houseRules.length; r++) {
            houseRules[r] = io(houseRules[r] ? 1 : 0) != 0;
        }
    }

    private static int io(int value) throws IOException {
        if (out != null) {
            out.writeInt(value);
            return value;
        }
        return in.readInt();
    }

    private static void save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        try {
            saveOrLoad();
            Util.writeRecord("save", bytes.toByteArray());
            saved = true;
        } catch (IOException e) {
            // A byte array stream does not fail.
        }
        out = null;
        writeStats();
    }

    private static void writeStats() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < 9; i++) {
                data.writeInt(stats[i]);
            }
        } catch (IOException e) {
            // A byte array stream does not fail.
        }
        Util.writeRecord("stats", bytes.toByteArray());
    }
}
