package unnamed;

import java.io.IOException;

/**
 * Joins GameCanvas's screens to the rules engine: options, setup, turn menu, manage and build
 * screens, trade and auction.
 * Declarations only; the behaviour is completed by the issues "GameController, part 1" and
 * "GameController, part 2".
 */
public class GameController {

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
    }

    public static void resetTradeView() {}

    public void transfer(int from, int to, int amount) {}
    public Text format(int amount, int n) { return new Text(); }
    public Text formatMoney(int amount, boolean sign) { return new Text(); }
    public void refreshManage() {}
    public void refreshTrade() {}
    public void aiTurn(int player) {}
    public int pageOf(int square) { return 0; }
    public void drawSquare(Painter g, Rect r, int square, boolean owned, boolean selected) {}
    public void fireworks(int a, int b, int c) {}
    public void startSetup(int mode) {}
    public void auctionTick() throws IOException {}
    public void tradeKey(int action) throws IOException {}
    public void manageKey(int action) throws IOException {}
    public void cardsKey(int action) throws IOException {}
    public void setupKey(int code, int action) throws IOException {}
    public void optionsKey(int action) throws IOException {}
    public void buyFull() {}
    public void showProperty(int square, boolean details) {}
    public void setBoard(int x, int y, int w, int h, int corner) {}
    public void clearOptions() {}
    public void addOption(int row, int title, int base, int count, int value, boolean number) {}
    public void addRow(int title, int base, int count, int value, boolean number) {}
    public void showTurn() {}
}
