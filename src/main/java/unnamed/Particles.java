package unnamed;

/**
 * Sparkles, coins and fireworks.
 * Declarations only; the behaviour is completed by the issue "BoardView and Particles".
 */
public class Particles {

    public Particles(Engine engine) {}

    public void init() {}
    public void clear() {}
    public void emit(int kind, int x, int y, int tx, int ty, int color1, int color2, int life, int count, int gravity) {}
    public void update(int delta) {}
    public void paint(Painter g) {}
}
