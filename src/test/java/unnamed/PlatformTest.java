/*
 * Boots the game once for the class and holds it at state 45, then checks touch areas, the Text
 * builders and loadText, the Painter's clip stack and origin, and that stored options survive a
 * new Engine. The tests share the running engine, so each leaves it as it found it: the touch test
 * releases its presses and keeps state 45, and the options test puts language back to -1. The
 * painter test uses only an offscreen image from the host.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Faults in what the jobs rest on: touch dispatch, texts, the painter and the stored options.
 * The game runs (at the language choice, state 45) so that the host's Image, RecordStore and
 * the loaded texts are there.
 */
public class PlatformTest {

    @BeforeClass
    public static void boot() {
        Harness.start();
        Harness.waitState(45);
    }

    @Test
    public void touchInsideAnAreaSendsItsActionAndOutsideNothing() {
        GameCanvas canvas = Harness.canvas;
        Engine engine = Harness.engine;
        // Area 2 is "right" (action 5), which GameCanvas counts in rightHeld until the release.
        Harness.onLoop(() -> {
            // Area and press go in one onLoop call so both land between the same two frames; (150,
            // 150) lies inside 100..200 on both axes.
            Engine.addTouchArea(2, 100, 100, 200, 200);
            engine.pointerPressed(150, 150);
        });
        Harness.frames(2);
        Harness.onLoop(() -> assertEquals(1, canvas.rightHeld));
        engine.pointerReleased(150, 150);
        Harness.frames(2);
        Harness.onLoop(() -> assertEquals(0, canvas.rightHeld));
        // A new area 1 ("left", action 4) replaces the old one with its id.
        Harness.onLoop(() -> {
            Engine.addTouchArea(1, 0, 0, 50, 50);
            // Only the second area 1 is expected to count: the press at (10, 10) lies in the
            // replaced one, so leftHeld is 1, and pointerX shows the later press.
            Engine.addTouchArea(1, 300, 100, 400, 200);
            engine.pointerPressed(10, 10);
            engine.pointerPressed(350, 150);
        });
        Harness.frames(2);
        Harness.onLoop(() -> {
            assertEquals(1, canvas.leftHeld);
            assertTrue(Engine.pointerDown);
            assertEquals(350, Engine.pointerX);
        });
        engine.pointerReleased(350, 150);
        Harness.frames(2);
        // Outside every area: no action at all (a fire would pick a language and leave state 45).
        Harness.onLoop(() -> {
            // (470, 5) lies outside both area 2 and the remaining area 1 at 300..400.
            Engine.addTouchArea(2, 100, 100, 200, 200);
            engine.pointerPressed(470, 5);
        });
        Harness.frames(3);
        Harness.onLoop(() -> {
            assertEquals(0, canvas.leftHeld + canvas.rightHeld);
            assertEquals(45, canvas.state);
        });
        // Releasing keeps pointerDown from carrying into the next test on the shared engine.
        engine.pointerReleased(470, 5);
        Harness.frames(2);
    }

    @Test
    public void textBuildersLeaveCachedTextsUnchanged() {
        Harness.onLoop(() -> {
            Text cached = Engine.getText(1);
            String before = cached.toString();
            // Each builder must return a new Text: the checks below expect the cached text 1 to
            // stay the same object with the same contents.
            Text built = cached.append("!").appendInt(-5).concat(Engine.getText(2));
            assertEquals(before + "!-5" + Engine.getText(2), built.toString());
            assertEquals(before + " " + Engine.getText(2), Engine.join(cached, Engine.getText(2)).toString());
            assertNotSame(cached, cached.appendText(new Text()));
            assertEquals(before.substring(1, 3), cached.substring(1, 3).toString());
            assertSame(cached, Engine.getText(1));
            assertEquals(before, cached.toString());
            assertEquals(8, new Text(256, Engine.getText(6).toInt()).length);
        });
    }

    @Test
    public void loadTextFillsItsBuffer() {
        Harness.onLoop(() -> {
            // Starting from "x" shows that loadText replaces the buffer's contents rather than
            // appending to them.
            Text buffer = new Text("x");
            assertSame(buffer, Engine.loadText(1, buffer));
            assertEquals(Engine.getText(1).toString(), buffer.toString());
            String first = Engine.getText(1).toString();
            Engine.loadText(4, buffer);
            assertEquals(Engine.getText(4).toString(), buffer.toString());
            assertEquals(first, Engine.getText(1).toString());
            assertEquals(Engine.getText(2).toString(), Engine.loadText(2, null).toString());
            // The language screen reads text 1 of another language into a buffer the same way.
            Lang.text(1, 1, buffer);
            assertEquals(Engine.readTexts(1, 2)[1].toString(), buffer.toString());
            assertFalse(buffer.toString().equals(first));
        });
    }

    @Test
    public void painterClipStackAndOrigin() {
        Image image = Image.createImage(100, 100);
        Painter g = new Painter(image.getGraphics(), 100, 100);
        // Pixels left outside the clip are later expected to read 0, the colour given here.
        g.fillRect(null, 0);
        g.setOrigin(10, 20);
        g.saveClip();
        g.setClip(0, 0, 30, 30);
        Rect r = new Rect();
        r.set(0, 0, 25, 100);
        // Traced: origin (10, 20) turns setClip(0, 0, 30, 30) into screen 10..40 by 20..50; clipTo
        // takes r in screen coordinates, 0..25 by 0..100, leaving x 10, width 15, height 30. The
        // fill from (-10, -20) covers screen 0..100, so only 10..24 by 20..49 turns red.
        g.clipTo(r);
        assertEquals("10 20 15 30", g.clip.x + " " + g.clip.y + " " + g.clip.width + " " + g.clip.height);
        g.fill(-10, -20, 100, 100, 0xFF0000);
        assertEquals(0xFF0000, pixel(image, 10, 20));
        assertEquals(0xFF0000, pixel(image, 24, 49));
        assertEquals(0, pixel(image, 25, 20));
        assertEquals(0, pixel(image, 10, 50));
        // The first restore expects width 30, the clip before clipTo, so clipTo keeps its own
        // saved entry; the second gives back the full 100 saved by saveClip.
        g.restoreClip();
        assertEquals(30, g.clip.width);
        g.restoreClip();
        assertEquals(100, g.clip.width);
        g.setOrigin(0, 0);
        g.fill(0, 0, 100, 100, 0x00FF00);
        assertEquals(0x00FF00, pixel(image, 0, 0));
        assertEquals(0x00FF00, pixel(image, 99, 99));
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so colours compare as plain RGB.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void optionsAndLanguageSurviveARestart() {
        Harness.onLoop(() -> {
            // Saves twice; the second save, with option 0 off, option 7 on and language 1, is the
            // one expected back.
            Engine.language = 0;
            Engine.saveOptions();
            Engine.options[0] = false;
            Engine.options[7] = true;
            Engine.language = 1;
            Engine.saveOptions();
            Engine.options[0] = true;
            Engine.options[7] = false;
            Engine.language = -1;
            // The new Engine is expected to load the stored options over the opposite values set
            // just above.
            new Engine();
            assertFalse(Engine.options[0]);
            assertTrue(Engine.options[7]);
            assertTrue(Engine.options[3]);
            assertEquals(1, Engine.language);
            // Returns language to -1, its value after boot on a first run.
            Engine.language = -1;
        });
    }
}
