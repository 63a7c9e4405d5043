/*
 * Checks the rules of Dialog and TextPanel on widgets built inside a game already at the main
 * menu, where boot puts it once for the whole class. Every check runs on the game loop through
 * run, which catches whatever is thrown there and rethrows it on the test thread as an
 * AssertionError, so failures reach JUnit instead of the loop. fresh gives a Dialog with create()
 * already called; sel and text turn a selection or a text id into a String so assertEquals can
 * compare them.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of Dialog and TextPanel, on fresh widgets inside the running game (main menu). */
public class DialogTest {

    /**
     * Unlike Runnable, it may throw checked exceptions, such as those from setState.
     */
    interface Check {
        void run() throws Exception;
    }

    /** Runs c on the game loop; what it throws fails the test. */
    static void run(Check c) {
        // A one-element array lets the lambda hand its failure back to the calling thread.
        Throwable[] failure = new Throwable[1];
        Harness.onLoop(() -> {
            try {
                c.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        if (failure[0] != null) {
            // The original failure is kept as the cause so its stack trace is reported.
            throw new AssertionError(failure[0].getMessage(), failure[0]);
        }
    }

    static Dialog fresh() {
        Dialog d = new Dialog(Harness.engine, Harness.canvas, null);
        d.create();
        return d;
    }

    static String sel(Dialog d) {
        // Maps no selection to null instead of calling toString on null, as happens after the
        // dialog has emptied itself.
        return d.selectedText() == null ? null : d.selectedText().toString();
    }

    static String text(int id) {
        return Engine.getText(id).toString();
    }

    @BeforeClass
    public static void boot() {
        Harness.start();
        Harness.toMainMenu();
    }

    @Test
    public void selectCountsEveryEntryButLines() {
        run(() -> {
            Dialog d = fresh();
            d.addText(86);
            d.addLine(new Text("line"));
            d.addOption(63, 20);
            d.addOption(64, 65);
            // Index 0 is the text, the line takes no index, and the two options are 1 and 2, so 2
            // picks text 64.
            d.select(2);
            assertEquals("the line is not counted", text(64), sel(d));
            d.select(0);
            assertEquals("a text moves on to the next option", text(63), sel(d));
            d.select(9);
            assertEquals("past the end wraps to the first option", text(63), sel(d));
            d.clear();
            d.addLine(new Text("title"));
            d.addTextItem(new Text("zero"), 0, 1);
            d.addTextItem(new Text("one"), 1, 1);
            d.select(1);
            assertEquals("one", sel(d));
            assertEquals(1, d.language);
            d.keyPressed(0, 3);
            assertEquals("moving on wraps round", "zero", sel(d));
            assertEquals("language follows the cursor", 0, d.language);
            d.keyPressed(0, 19);
            assertEquals("19 moves back like 4", "one", sel(d));
        });
    }

    @Test
    public void resultsReachTheCanvasAfterTheDialogEmptied() {
        run(() -> {
            Dialog d = fresh();
            d.addText(86);
            d.addOption(63, 777);
            d.addOption(64, 778);
            // Key 3 moves to the second option and key 14 confirms it, which stores 778 and
            // empties the dialog: no selection, zero height, hidden.
            d.keyPressed(0, 3);
            d.keyPressed(0, 14);
            assertEquals(778, d.lastResult);
            assertNull("emptied", d.selectedText());
            assertEquals(0, d.getHeight());
            assertFalse(d.visible);
            // After the reset, key 1 with no option yields -1, and key 13 later yields -2.
            d.addText(5);
            d.layout();
            assertTrue("a text alone is drawn", d.getHeight() > 0);
            d.keyPressed(0, 1);
            assertEquals("no option: -1", -1, d.lastResult);
            d.addText(86);
            d.addOption(63, 777);
            d.keyPressed(0, 13);
            assertEquals("back: -2", -2, d.lastResult);
            d.addText(86);
            d.addOption(63, 777);
            d.addOption(64, 778);
            // Code 210 is the tap on row 0, a text, so lastResult keeps the -2 from before; code
            // 212 then confirms row 2.
            d.keyPressed(0, 210);
            assertEquals("a tap on a text does nothing", -2, d.lastResult);
            d.keyPressed(0, 212);
            assertEquals("a tap on row 2 confirms it", 778, d.lastResult);
        });
        // State 45 refills the menu without clearing it: only a menu that emptied itself before
        // handing over the result of state 46 shows the current language selected.
        run(() -> Harness.canvas.setState(46));
        Harness.key(1);
        Harness.waitState(45);
        run(() -> assertEquals(Engine.languageName(Lang.code()).toString(), sel(Harness.canvas.menu)));
    }

    @Test
    public void textPanelBreaksLinesAndStopsScrolling() {
        run(() -> {
            Font f = Harness.canvas.font;
            TextPanel p = new TextPanel(Harness.canvas);
            Rect r = new Rect();
            int lh = Lang.lineHeight();
            // The width fits exactly "aa bb", so "cc" wraps and "||" adds a blank line, giving
            // four lines.
            r.set(0, 0, f.width(new Text("aa bb")), 100 * lh);
            p.layout(f, new Text("aa bb cc||dd"), r, null, null, 96);
            assertEquals("aa bb / cc / blank / dd", 4, p.lineCount);
            assertEquals("the panel is as tall as its lines", 4 * lh + 14, p.footerRect.height);
            assertFalse("all fits: no scrolling", p.scrollDown());
            r.width = f.width(new Text("aaa"));
            // At the width of "aaa", seven letters split into 3 + 3 + 1, three lines.
            p.layout(f, new Text("aaaaaaa"), r, null, null, 96);
            assertEquals("a long word breaks between letters", 3, p.lineCount);
            // Two lines fit in this height, so five lines allow exactly two scrollDown calls
            // before the last page is reached.
            r.set(0, 0, f.width(new Text("aa")), 2 * lh + 14);
            p.layout(f, new Text("aa|aa|aa|aa|aa"), r, null, null, 96);
            assertFalse(p.scrollUp());
            assertTrue(p.scrollDown());
            assertTrue(p.scrollDown());
            assertFalse("the last page is shown", p.scrollDown());
            assertTrue(p.scrollUp());
            p.setText(new Text("aa"));
            assertEquals(1, p.lineCount);
            assertFalse("setText starts at the top", p.scrollUp());
        });
    }
}
