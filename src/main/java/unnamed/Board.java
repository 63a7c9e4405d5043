package unnamed;

/**
 * The rules engine: squares, players, dice, cards, trades, auctions, saved game and statistics.
 * Declarations only; the behaviour is completed by the issue "Board and Player: the rules engine".
 */
public class Board {

    public static int[] playerColors = {0xC8383C, 0x3C64C8, 0x3CA050, 0xD8A020};
    public static int[] groupColors = {0, 0x7A8B99, 0x4FC3B0, 0xA98BD6, 0xE0A040, 0xE0607E, 0x8DBF4E, 0x3E8FB0, 0xB04030};

    private static Player[] players = {new Player(), new Player()};

    public Board() {
    }

    public static void init(Engine engine, GameCanvas canvas) {}
    public static void newGame() {}
    public static void loadGame() {}
    public static boolean hasSave() { return false; }
    public static void clearSave() {}
    public static void endGame() {}
    public static boolean gameOver() { return false; }
    public static void startTurn() {}
    public static int playerCount() { return players.length; }
    public static Player player(int i) { return players[i]; }
    public static int currentIndex() { return 0; }
    public static Player currentPlayer() { return players[0]; }
    public static int previousIndex() { return 0; }
    public static Player previousPlayer() { return players[0]; }
    public static int humanCount() { return 0; }
    public static int statistic(int id) { return 0; }

    public static void rollDice(boolean forMove) {}
    public static int die(int i) { return 1; }
    public static int diceTotal() { return 2; }
    public static boolean rolledDoubles() { return false; }
    public static boolean canAdvance() { return false; }
    public static void advance() {}
    public static void finishMove() {}
    public static int goSalary() { return 0; }
    public static int goBonus() { return 0; }

    public static int landingType() { return 0; }
    public static int deckType() { return 0; }
    public static int cardIndex() { return 0; }
    public static int cardOrder(int deck, int card, int field) { return 0; }
    public static int cardAction() { return 0; }

    public static int group(int square) { return 0; }
    public static int groupSize(int group) { return 0; }
    public static int nextInGroup(int group, int square) { return 0; }
    public static int owner(int square) { return -1; }
    public static int oldOwner(int square) { return -1; }
    public static int newOwner(int square) { return -1; }
    public static int houses(int square) { return 0; }
    public static int hotelLevel() { return 5; }
    public static int housePrice(int square) { return 0; }
    public static boolean limitedSupply() { return false; }
    public static int housesLeft() { return 0; }
    public static int hotelsLeft() { return 0; }
    public static int canBuild(int square, boolean apply) { return 0; }
    public static int canSell(int square, boolean apply) { return 0; }
    public static int housesInGroup(int group) { return 0; }
    public static int price(int square) { return 0; }
    public static int rent(int square) { return 0; }
    public static int rentDue(int square) { return 0; }
    public static int tax() { return 0; }
    public static int jackpot() { return 0; }
    public static boolean isMortgaged(int square) { return false; }
    public static int mortgageValue(int square) { return 0; }
    public static int unmortgageCost(int square) { return 0; }

    public static void beginManage(int player) {}
    public static int managedIndex() { return 0; }
    public static Player managedPlayer() { return players[0]; }
    public static int pendingCost() { return 0; }
    public static void applyChanges() {}

    public static void startTrade(int first, int second) {}
    public static int tradePlayer(int side) { return 0; }
    public static int tradeMoney() { return 0; }
    public static boolean inTrade(int square) { return false; }
    public static boolean jailCardInTrade(int card) { return false; }
    public static boolean hasOffer(int side) { return false; }
    public static void setAccepted(int side, boolean accepted) {}
    public static void swapTrade() {}
    public static void completeTrade() {}
    public static void resetTrade() {}

    public static int auctionStatus() { return 0; }
    public static void startAuction(int square) {}
    public static int auctionSquare() { return 0; }
    public static int currentBid() { return 0; }
    public static int topBidder() { return -1; }
    public static int auctionWinner() { return -1; }
    public static boolean auctionClosed() { return false; }
    public static int bidStatus(int i) { return 0; }
    public static int queuedAuction(int n) { return -1; }
    public static int debt(int i) { return 0; }

    // Members GameCanvas never calls, for GameController (setup, trade, manage, auction).
    public static boolean[] houseRules = new boolean[4];
    public static void setPlayers(int count) {}
    public static void setFirstPlayer(int index) {}
    public static void toggleTrade(int square) {}
    public static void toggleJailCard(int card) {}
    public static void setTradeMoney(int amount) {}
    public static void cancelManage() {}
    public static int nextBidder() { return -1; }
    public static void bid(int player, int amount) {}
    public static void pass(int player) {}
    public static int computerBid(int player) { return 0; }
    public static void finishAuction() {}
}
