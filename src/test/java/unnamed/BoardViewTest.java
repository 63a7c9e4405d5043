/*
 * Plays one game in name order and checks the board view's camera and the particle system against
 * pixels and positions, from the splash screen through a dice walk to game over. The later tests
 * share the static canvas c and view v set by earlier ones, so the fixed method order matters: b
 * needs the game a started, c and d need the human turn b leads to, and e ends that game. Calls on
 * view and canvas state run on the game loop through Harness.onLoop, while waits poll canvas state
 * from the test thread. f alone uses its own Particles object.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The board, its camera and the particles, in one game played in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardViewTest {

    /**
     * Set by a_splash and read by every later test, so a later test run on its own finds it null.
     */
    static GameCanvas c;
    static BoardView v;

    /**
     * Reads a single pixel into a one-element array and masks off the alpha byte, so results
     * compare with plain 0xRRGGBB colours.
     */
    static int pixel(Image m, int x, int y) {
        int[] rgb = new int[1];
        m.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Waits up to 90 s, confirming computer players' screens. */
    static void waitLong(String what, Callable<Boolean> done) {
        // Each pass waits one second; the assertion fails with that wait's message after 90 failed
        // passes.
        for (int i = 0; ; i++) {
            try {
                Harness.waitFor(what, done, 1000);
                return;
            } catch (AssertionError e) {
                assertTrue(e.getMessage(), i < 90);
                // Key 1 is pressed only for a computer player in state 22 or with a dialog open,
                // so prompts meant for the human are left alone.
                if (!Board.currentPlayer().human && (c.state == 22 || c.dialogOpen)) {
                    Harness.key(1);
                }
            }
        }
    }

    static void sparks(int state) {
        // Each wait allows 20 s: first for particles to appear in the given state, then for every
        // one of them to expire.
        Harness.waitFor("any", () -> c.state == state && c.particles.count > 0, 20000);
        Harness.waitFor("none", () -> c.particles.count == 0, 20000);
    }

    @Test
    public void a_splash() {
        c = Harness.start();
        Harness.waitState(45);
        Harness.key(1);
        Harness.waitState(0);
        Harness.key(1);
        sparks(1);
        Harness.waitFor("prompt", () -> GameCanvas.promptShown);
        Harness.key(1);
        Harness.waitState(2);
    }

    @Test
    public void b_newGameBoard() {
        Harness.key(1);
        Harness.key(1); // past the trial picture
        Harness.waitState(7);
        // At most 12 presses of key 3 look for menu entry 9, so a missing entry cannot loop
        // forever.
        for (int i = 0; i < 12 && c.menuCursor != 9; i++) {
            Harness.key(3);
        }
        Harness.key(1);
        Harness.waitFor("order", () -> c.setupMode == 3);
        Harness.key(1);
        Harness.waitFor("board", () -> c.boardView.size > 0);
        v = c.boardView;
        int[] seen = new int[3];
        // Runs on the game loop, so the board image, the view and the token are sampled within one
        // frame.
        Harness.onLoop(() -> {
            Rect b = c.boardRect;
            Rect r = c.squareRects[1];
            seen[0] = pixel(c.boardImage, r.x - b.x + r.width / 2, r.y - b.y + 5);
            // In the close-up the first token drawn stands in the middle of square 0.
            Image m = Image.createImage(c.width, c.height);
            v.paint(new Painter(m.getGraphics(), c.width, c.height));
            // The view's centres are relative to the board centre and offset by the camera, so a
            // square's screen point is the board centre plus centerX minus cameraX.
            seen[1] = pixel(m, b.x + b.width / 2 + v.centerX(0) - v.cameraX, b.y + b.height / 2 + v.centerY(0) - v.cameraY);
            // Draws the token of the player after the current one, wrapping at playerCount, alone
            // on a 64x64 image so its centre pixel can be compared with the close-up.
            c.tokens.setAnimation(40 + (Board.currentIndex() + 1) % Board.playerCount());
            m = Image.createImage(64, 64);
            c.tokens.draw(new Painter(m.getGraphics(), 64, 64), 0, 0);
            seen[2] = pixel(m, c.tokens.getWidth() / 2, c.tokens.getHeight() / 2);
        });
        for (int i = 0; i < Board.playerCount(); i++) {
            assertEquals(0, Board.player(i).position);
        }
        assertEquals("band", Board.groupColors[Board.group(1)], seen[0]);
        assertEquals("token", seen[2], seen[1]);
    }

    @Test
    public void c_viewFollowsWalk() {
        waitLong("turn", () -> c.state == 13 && Board.currentPlayer().human && c.dialogOpen);
        Harness.key(1);
        Harness.waitFor("dice", () -> c.animTimer == 4002);
        Harness.drag(c.centerX, c.centerY / 2, c.centerX, c.height - 80);
        Harness.waitFor("walk", () -> c.state == 39 && c.animPhase == 3);
        Player p = Board.currentPlayer();
        // seen[0] is the last square reached, starting from where the walk begins; seen[1] counts
        // steps.
        int[] seen = {p.previousPosition, 0};
        Harness.waitFor("walked", () -> {
            // The square the token (and camera) is on
            for (int s = 0; s < 40 && c.animPhase == 3; s++) {
                // A square counts as reached when the Manhattan distance from its centre to the
                // view target is below size/18; the square already recorded is skipped, so
                // standing still adds nothing.
                if (s != seen[0] && Math.abs(v.centerX(s) - v.targetX) + Math.abs(v.centerY(s) - v.targetY) < v.size / 18) {
                    assertEquals("next", (seen[0] + 1) % 40, s);
                    seen[0] = s;
                    seen[1]++;
                }
            }
            return c.state != 39 || c.animPhase != 3;
        });
        // Steps equal the forward distance mod 40: from 38 to 3 that is (3 - 38 + 40) % 40 = 5.
        assertEquals("steps", (p.position - p.previousPosition + 40) % 40, seen[1]);
    }

    @Test
    public void d_cameraLimits() {
        waitLong("human", () -> c.state != 39 && Board.currentPlayer().human && c.squareRects[0].width == c.squareRects[10].width);
        // Half the board width less one corner square: for example a 400-pixel board with 50-pixel
        // corners gives 150.
        int half = (c.boardRect.width >> 1) - c.squareRects[0].width;
        for (int k = 0; k < 40; k += 5) {
            int s = k;
            // Out of range: ignored; 0 ms or less: a jump
            Harness.onLoop(() -> {
                v.scrollTo(39 - s, 1000);
                v.focus(-1);
                v.scrollTo(40, 0);
                v.scrollTo(s, -s);
            });
            // Two frames let the jump take effect before the camera is read.
            Harness.frames(2);
            assertTrue(Math.abs(v.cameraX) + half <= v.size && Math.abs(v.cameraY) + half <= v.size);
            assertTrue("square " + s, Math.abs(v.centerX(s) - v.cameraX) < half && Math.abs(v.centerY(s) - v.cameraY) < half);
        }
        for (int kind = 1; kind <= 6; kind++) {
            assertTrue(v.duration(3, kind) > 0);
        }
    }

    @Test
    public void e_gameOverParticles() {
        Harness.onLoop(() -> {
            // The player at index 1 - currentIndex is marked bankrupt, and any dialog is removed
            // before state 37 is set; particles are then expected in state 38.
            Board.player(1 - Board.currentIndex()).bankrupt = true;
            c.dialog.clear();
            c.dialogOpen = false;
            // setState declares checked exceptions, and the loop callback cannot throw them, hence
            // the wrapping.
            try {
                c.setState(37);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        sparks(38);
    }

    @Test
    public void f_particlesFly() {
        Particles p = new Particles(null);
        p.init();
        // One particle flies from (240, 0) to (240, 400) over 1000 ms; y is held with 8 fraction
        // bits, so y >> 8 after 500 ms must lie between 100 and 320, and after 1300 ms in all,
        // none are left.
        p.emit(1, 240, 0, 240, 400, 0, 0, 1000, 1, 0);
        p.update(500);
        assertTrue(p.y[0] >> 8 > 100 && p.y[0] >> 8 < 320);
        p.update(800);
        assertEquals(0, p.count);
        // The test expects exactly 256 live particles from this second emit call.
        p.emit(2, 240, 320, 260, 320, 0, 0, 500, 300, 5);
        assertEquals(256, p.count);
    }
}
