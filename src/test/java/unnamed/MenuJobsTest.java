/*
 * Takes one fresh game from the first-run language screen through the splash to the main menu,
 * checks that the carousel moves and wraps, opens four entries and backs out of each, then pauses
 * and resumes. Every check goes through read, which runs the callable inside Harness.onLoop so it
 * sees a state between two frames; the helpers use the static canvas, so they work only after
 * Harness.start has set it.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** A new player's menu jobs: first start, the carousel, the list and text screens, pause. */
public class MenuJobsTest {

    static GameCanvas canvas;
    /**
     * Carries read's result out of the lambda; each read overwrites it.
     */
    static Object seen;

    /** What f gives, read on the game loop. */
    static Object read(java.util.concurrent.Callable<Object> f) {
        Harness.onLoop(() -> {
            try {
                seen = f.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return seen;
    }

    static String entry() {
        return String.valueOf(read(() -> canvas.menu.selectedText()));
    }

    /** Turns the carousel to the entry of text id and opens it; returns the text panel's lines. */
    static int open(int id, int state) {
        // At most eight right presses; if the entry isn't reached, fire opens whatever is selected
        // and waitState then fails on its timeout.
        for (int i = 0; i < 8 && !entry().equals(Engine.getText(id).toString()); i++) {
            Harness.key(5);
        }
        Harness.key(1);
        Harness.waitState(state);
        // For state 3 no line count is read, so it gives 0.
        return state == 3 ? 0 : (Integer) read(() -> canvas.textPanel.lineCount);
    }

    static void back() {
        Harness.key(13);
        Harness.waitState(2);
    }

    @Test
    public void menuJobs() {
        canvas = Harness.start();
        Harness.waitState(45);
        assertEquals(Engine.languageName(0).toString(), entry());
        Harness.key(3);
        assertEquals("the soft labels' language follows the cursor", 1, read(() -> canvas.menu.language));
        Harness.key(2);
        Harness.key(1);
        Harness.waitState(0);
        Harness.key(1);
        Harness.waitFor("splash prompt", () -> GameCanvas.promptShown);
        Harness.key(1);
        Harness.waitState(2);

        String first = entry();
        Harness.key(5);
        String second = entry();
        assertNotEquals(first, second);
        Harness.key(4);
        assertEquals(first, entry());
        Harness.key(4);
        // From the second entry, the first left press returns to the first and the second wraps
        // round to the last, text 20.
        assertEquals("left of the first entry is the last", Engine.getText(20).toString(), entry());

        open(16, 3);
        assertTrue("options rows", (Integer) read(() -> canvas.menuCount) >= 5);
        back();
        assertTrue(open(19, 4) > 0);
        Object topic = read(() -> canvas.menuItems[0][3]);
        Harness.key(5);
        assertNotEquals("the next rules topic", topic, read(() -> canvas.menuItems[0][3]));
        back();
        assertTrue(open(20, 5) > 0);
        back();
        assertTrue(open(18, 70) > 0);
        back();

        // hideNotify runs under the loop's lock, as the host would call it on losing the
        // foreground; the next line expects it to set paused and give the pause dialog a height.
        Harness.onLoop(() -> Harness.engine.hideNotify());
        assertEquals(Boolean.TRUE, read(() -> Engine.paused && canvas.pauseDialog.getHeight() > 0));
        Harness.key(1);
        assertEquals("OK resumes", Boolean.FALSE, read(() -> Engine.paused));
        assertEquals(2, canvas.state);
    }
}
