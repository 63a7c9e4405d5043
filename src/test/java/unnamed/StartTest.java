package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The job "start the game": loading, the language choice of a first run, then the sound question.
 */
public class StartTest {

    @Test
    public void bootsToLanguageChoiceAndSoundQuestion() {
        GameCanvas canvas = Harness.start();
        Harness.waitState(45);
        Harness.onLoop(() -> {
            assertEquals(-1, Engine.language);
            assertTrue(canvas.menuOpen);
        });
        Harness.key(1);
        Harness.waitState(0);
        Harness.onLoop(() -> {
            assertEquals(0, Engine.language);
            assertEquals("English", Engine.getText(0).toString());
        });
    }
}
