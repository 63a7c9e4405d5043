package unnamed;

import org.junit.Test;

public class WidgetsScratchTest {
    static void p(String s) {
        Harness.onLoop(() -> System.out.println("SCRATCH " + s + " state=" + Harness.canvas.state + " sel=" + Harness.canvas.menu.selectedText() + " anim=" + Harness.canvas.animPhase + "/" + Harness.canvas.animTimer + " held=" + Harness.canvas.upHeld + "," + Harness.canvas.downHeld));
    }
    @Test
    public void scratch() throws Exception {
        Harness.start();
        Harness.toMainMenu();
        p("menu");
        Harness.tap(322, 499);
        p("tap right");
        Thread.sleep(600);
        p("later");
        Harness.tap(322, 499);
        Thread.sleep(600);
        p("tap right 2");
        Harness.key(5);
        Thread.sleep(600);
        p("key right");
    }
}
