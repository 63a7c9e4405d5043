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

    static GameCanvas c;
    static BoardView v;

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The square whose centre the camera target is on or near, else -1. */
    static int near() {
        for (int s = 0; s < 40; s++) {
            if (Math.abs(v.centerX(s) - v.targetX) + Math.abs(v.centerY(s) - v.targetY) < v.size / 18) {
                return s;
            }
        }
        return -1;
    }

    /** Waits up to 90 s, confirming what the computer players show. */
    static void waitLong(String what, Callable<Boolean> condition) {
        for (int i = 0; ; i++) {
            try {
                Harness.waitFor(what, condition, 1000);
                return;
            } catch (AssertionError e) {
                if (i == 90) {
                    throw e;
                }
                if (!Board.currentPlayer().human && (c.state == 22 || c.dialogOpen)) {
                    Harness.key(1);
                }
            }
        }
    }

    static void particlesShowAndGo(int state) {
        Harness.waitFor("particles", () -> c.state == state && c.particles.count > 0, 20000);
        Harness.waitFor("no particles", () -> c.particles.count == 0);
    }

    @Test
    public void a_splashParticles() {
        c = Harness.start();
        Harness.waitState(45);
        Harness.key(1);
        Harness.waitState(0);
        Harness.key(1);
        particlesShowAndGo(1);
        Harness.waitFor("prompt", () -> GameCanvas.promptShown);
        Harness.key(1);
        Harness.waitState(2);
    }

    @Test
    public void b_newGameShowsBoardAndTokensOnStart() {
        Harness.key(1);
        if (c.state == 48) {
            Harness.key(1);
        }
        Harness.waitState(7);
        for (int i = 0; i < 12 && c.menuCursor != 9; i++) {
            Harness.key(3);
        }
        Harness.key(1);
        Harness.waitFor("order", () -> c.setupMode == 3);
        Harness.key(1);
        Harness.waitFor("board", () -> c.boardView.size > 0);
        v = c.boardView;
        int[] seen = new int[4];
        Harness.onLoop(() -> {
            Rect r = c.squareRects[1];
            seen[0] = pixel(c.boardImage, r.x - c.boardRect.x + r.width / 2, r.y - c.boardRect.y + 5);
            // The whole close-up: the first token drawn stands in the middle of square 0.
            Image screen = Image.createImage(c.width, c.height);
            v.paint(new Painter(screen.getGraphics(), c.width, c.height));
            seen[1] = pixel(screen, c.boardRect.x + c.boardRect.width / 2 + v.centerX(0) - v.cameraX,
                    c.boardRect.y + c.boardRect.height / 2 + v.centerY(0) - v.cameraY);
            c.tokens.setAnimation(40 + (Board.currentIndex() + 1) % Board.playerCount());
            Image token = Image.createImage(c.tokens.getWidth(), c.tokens.getHeight());
            c.tokens.draw(new Painter(token.getGraphics(), token.getWidth(), token.getHeight()), 0, 0);
            seen[2] = pixel(token, token.getWidth() / 2, token.getHeight() / 2);
            for (int i = 0; i < Board.playerCount(); i++) {
                seen[3] += Board.player(i).position;
            }
        });
        assertEquals("all on the start square", 0, seen[3]);
        assertEquals("band of square 1", Board.groupColors[Board.group(1)], seen[0]);
        assertEquals("token on the start square", seen[2], seen[1]);
    }

    @Test
    public void c_viewFollowsTheWalk() {
        waitLong("human turn", () -> c.state == 13 && Board.currentPlayer().human && c.dialogOpen);
        Engine.options[5] = Engine.options[6] = true;
        Harness.key(1);
        Harness.waitFor("throw", () -> c.state == 39 && c.animPhase == 1 && c.animTimer == 4002);
        Harness.drag(c.centerX, c.centerY / 2, c.centerX, c.height - 80);
        Harness.waitFor("walk", () -> c.state == 39 && c.animPhase == 3);
        Player p = Board.currentPlayer();
        int[] seen = {p.previousPosition, 0};
        Harness.waitFor("walked", () -> {
            int s = near();
            if (c.state == 39 && c.animPhase == 3 && s >= 0 && s != seen[0]) {
                assertEquals("next square", (seen[0] + 1) % 40, s);
                seen[0] = s;
                seen[1]++;
            }
            return c.state != 39 || c.animPhase != 3;
        });
        assertEquals("squares passed", (p.position - p.previousPosition + 40) % 40, seen[1]);
    }

    @Test
    public void d_cameraStaysOnTheBoardAndShowsTheSquare() {
        waitLong("human waits", () -> c.state != 39 && Board.currentPlayer().human && c.squareRects[0].width == c.squareRects[10].width);
        int half = (c.boardRect.width >> 1) - c.squareRects[0].width;
        for (int k = 0; k < 40; k += 5) {
            int s = k;
            // Out-of-range squares change nothing; a scroll of 0 ms or less jumps.
            Harness.onLoop(() -> {
                v.scrollTo(s == 0 ? 39 : s - 1, 1000);
                v.focus(-1);
                v.scrollTo(40, 0);
                v.scrollTo(s, -s);
            });
            Harness.frames(2);
            assertTrue(Math.abs(v.cameraX) + half <= v.size && Math.abs(v.cameraY) + half <= v.size);
            assertTrue("square " + s, Math.abs(v.centerX(s) - v.cameraX) < half && Math.abs(v.centerY(s) - v.cameraY) < half);
        }
        for (int kind = 1; kind <= 6; kind++) {
            assertTrue(v.duration(3, kind) > 0 && v.duration(0, kind) == v.duration(0, kind));
        }
    }

    @Test
    public void e_gameOverParticles() {
        Harness.onLoop(() -> {
            Board.player(1 - Board.currentIndex()).bankrupt = true;
            c.dialog.clear();
            c.dialogOpen = false;
            try {
                c.setState(37);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        particlesShowAndGo(38);
    }

    @Test
    public void f_particlesFlyToTheirTargetAndDie() {
        Particles p = new Particles(null);
        p.init();
        p.emit(1, 240, 0, 240, 400, 0xFFFFFF, 0xFFFFFF, 1000, 8, 0);
        p.update(500);
        for (int k = 0; k < 8; k++) {
            assertTrue(p.y[k] >> 8 > 100 && p.y[k] >> 8 < 320);
        }
        p.update(800);
        assertEquals(0, p.count);
        p.emit(2, 240, 320, 260, 320, 0xFF0000, 0xFFFF00, 500, 300, 5);
        assertEquals(256, p.count);
    }
}
