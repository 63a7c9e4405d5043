package unnamed;

/**
 * Sparkles, coins and fireworks: a fixed pool of small dots that fly, fall and fade, drawn in
 * screen coordinates. Positions are in 1/256 pixel, speeds in 1/256 pixel per second.
 */
public class Particles {

    /** Pool size; new particles are dropped while it is full. */
    private static final int POOL = 256;

    /** Live particles are the first count entries. */
    int count;
    private int[] x;
    int[] y;
    private int[] speedX;
    private int[] speedY;
    private int[] age;
    private int[] life;
    private int[] gravity;
    private int[] color1;
    private int[] color2;
    private boolean[] streak;

    public Particles(Engine engine) {}

    public void init() {
        x = new int[POOL];
        y = new int[POOL];
        speedX = new int[POOL];
        speedY = new int[POOL];
        age = new int[POOL];
        life = new int[POOL];
        gravity = new int[POOL];
        color1 = new int[POOL];
        color2 = new int[POOL];
        streak = new boolean[POOL];
        count = 0;
    }

    public void clear() {
        count = 0;
    }

    /**
     * Sends count particles from (x, y). Kind 1 aims each at (tx, ty) with a small spread, so that
     * without gravity it arrives after lifeMs; any other kind bursts around (x, y) out to the
     * distance of (tx, ty). Colours go from color1 to color2; gravity pulls down by gravity * 10
     * pixels per second squared (negative lifts).
     */
    public void emit(int kind, int x, int y, int tx, int ty, int color1, int color2, int lifeMs, int count, int gravity) {
        int radius = Math.abs(tx - x) + Math.abs(ty - y);
        for (int n = 0; n < count && this.count < POOL; n++) {
            int k = this.count++;
            int dx;
            int dy;
            if (kind == 1) {
                int spread = (radius >> 3) + 1;
                dx = tx - x + Util.random(spread * 2 + 1) - spread;
                dy = ty - y + Util.random(spread * 2 + 1) - spread;
            } else {
                // A random point of the disc of that radius, by rejection
                do {
                    dx = Util.random(513) - 256;
                    dy = Util.random(513) - 256;
                } while (dx * dx + dy * dy > 65536);
                dx = dx * radius >> 8;
                dy = dy * radius >> 8;
            }
            life[k] = Math.max(1, lifeMs * (80 + Util.random(41)) / 100);
            this.x[k] = x << 8;
            this.y[k] = y << 8;
            speedX[k] = (dx << 8) * 1000 / life[k];
            speedY[k] = (dy << 8) * 1000 / life[k];
            age[k] = 0;
            this.gravity[k] = gravity * 10 << 8;
            this.color1[k] = color1;
            this.color2[k] = color2;
            streak[k] = kind == 1;
        }
    }

    public void update(int delta) {
        for (int k = 0; k < count; k++) {
            age[k] += delta;
            if (age[k] >= life[k]) {
                // The last live particle takes this slot, which is looked at again.
                count--;
                x[k] = x[count];
                y[k] = y[count];
                speedX[k] = speedX[count];
                speedY[k] = speedY[count];
                age[k] = age[count];
                life[k] = life[count];
                gravity[k] = gravity[count];
                color1[k] = color1[count];
                color2[k] = color2[count];
                streak[k] = streak[count];
                k--;
                continue;
            }
            speedY[k] += gravity[k] / 1000 * delta;
            x[k] += speedX[k] / 1000 * delta;
            y[k] += speedY[k] / 1000 * delta;
        }
    }

    /** Dots of 3 pixels that shrink to 1 in the last quarter of their life; kind 1 leaves a short streak. */
    public void paint(Painter g) {
        for (int k = 0; k < count; k++) {
            int px = x[k] >> 8;
            int py = y[k] >> 8;
            int color = GameCanvas.lerpColor(color1[k], color2[k], age[k], life[k]);
            int left = life[k] - age[k];
            int dot = left * 4 < life[k] ? 1 + left * 8 / life[k] : 3;
            if (streak[k]) {
                g.drawLine(px, py, px - speedX[k] / 16000, py - speedY[k] / 16000, GameCanvas.blend(color, 0));
            }
            g.fill(px - (dot >> 1), py - (dot >> 1), dot, dot, color);
        }
    }
}
