package unnamed;

import static org.junit.Assert.fail;

import java.util.concurrent.Callable;
import javax.microedition.lcdui.Canvas;

/**
 * Boots the real GameMIDlet under MicroEmulator's Headless host in this JVM and drives it through
 * Engine's own key and pointer entry points. Conditions and onLoop run between two frames, while
 * this thread holds the game loop's lock, so they see a consistent state.
 */
public class Harness {

    public static GameCanvas canvas;
    public static Engine engine;

    /**
     * Starts the game, sees it loading (state 40) and waits until loading is done; returns the
     * canvas.
     */
    public static GameCanvas start() {
        System.setProperty("java.awt.headless", "true");
        String jad = Harness.class.getResource("/unnamed.jad").getPath();
        Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--propertiesjad", jad,
                "--appclassloader", "system", "--resizableDevice", "480", "640", "unnamed.GameMIDlet"}));
        host.setDaemon(true);
        host.start();
        waitFor("GameMIDlet started", () -> GameMIDlet.canvas != null);
        engine = GameMIDlet.engine;
        canvas = GameMIDlet.canvas;
        waitFor("loading (state 40)", () -> canvas.state == 40);
        waitFor("loading done", () -> canvas.state != 40 && canvas.state != 41);
        return canvas;
    }

    /**
     * From a fresh start: picks language 0, answers the sound question, passes the splash and
     * waits for the main menu (state 2).
     */
    public static void toMainMenu() {
        waitState(45);
        key(1);
        waitState(0);
        key(1);
        waitFor("splash prompt", () -> GameCanvas.promptShown, 20000);
        key(1);
        waitState(2);
    }

    /**
     * Presses and releases the key that Engine maps to action (1, 2, 3, 4, 5, 13, 17, 18).
     */
    public static void key(int action) {
        int code;
        if (action == 13 || action == 17 || action == 18) {
            code = action == 13 ? -8 : action == 17 ? -6 : -7;
        } else {
            int[] game = {0, Canvas.FIRE, Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT};
            code = engine.getKeyCode(game[action]);
        }
        engine.keyPressed(code);
        engine.keyReleased(code);
        frames(3);
    }

    public static void tap(int x, int y) {
        engine.pointerPressed(x, y);
        engine.pointerReleased(x, y);
        frames(3);
    }

    /**
     * Presses at (x1, y1), drags to (x2, y2) over a few frames and releases there.
     */
    public static void drag(int x1, int y1, int x2, int y2) {
        engine.pointerPressed(x1, y1);
        frames(2);
        for (int i = 1; i <= 5; i++) {
            engine.pointerDragged(x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
            frames(1);
        }
        engine.pointerReleased(x2, y2);
        frames(3);
    }

    /**
     * Waits until the loop has run n more frames.
     */
    public static void frames(int n) {
        int target = Engine.frameCount + n;
        waitFor(n + " frames", () -> Engine.frameCount >= target);
    }

    public static void waitState(int state) {
        waitFor("state " + state, () -> canvas.state == state);
    }

    public static void waitFor(String what, Callable<Boolean> condition) {
        waitFor(what, condition, 10000);
    }

    static void waitFor(String what, Callable<Boolean> condition, int ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            if (is(condition)) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; state is " + (canvas == null ? "not started" : "" + canvas.state));
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Whether condition holds between two frames of the game loop.
     */
    public static boolean is(Callable<Boolean> condition) {
        return ((Boolean) call(condition)).booleanValue();
    }

    /**
     * The number f gives between two frames of the game loop.
     */
    public static int get(Callable<Integer> f) {
        return ((Integer) call(f)).intValue();
    }

    private static Object call(Callable<?> f) {
        Object[] result = new Object[1];
        onLoop(() -> {
            try {
                result[0] = f.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return result[0];
    }

    /**
     * Runs r between two frames of the game loop (before the loop exists: at once).
     */
    public static void onLoop(Runnable r) {
        if (engine == null) {
            r.run();
            return;
        }
        synchronized (engine) {
            r.run();
        }
    }
}
