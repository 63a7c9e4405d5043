package unnamed;

import java.io.IOException;

/**
 * Draws the board and moves the camera over it.
 * Declarations only; the behaviour is completed by the issue "BoardView and Particles".
 */
public class BoardView {

    public BoardView(Engine engine, GameCanvas canvas, Board board) {}

    public void load() throws IOException {}
    public void release() {}
    public void reset() {}
    public void update(int delta) {}
    public void paint(Painter g) {}
    public void paintMoving(Painter g, int position, int progress) {}
    public void focus(int square) {}
    public void scrollTo(int square, int ms) {}
    public void pan(int x, int y, int ms) {}
    public int duration(int player, int kind) { return 1; }
    public void placeToken(int square, int actor) {}
    public void moveToken(int square, int actor, int remaining) {}
}
