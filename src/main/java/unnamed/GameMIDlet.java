package unnamed;

import java.io.IOException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The start class the phone loads. The first start builds Engine (which reads the stored options
 * and language), Board and GameCanvas in that order, starts loading, shows Engine and starts its
 * loop. Later starts resume from a pause.
 */
public class GameMIDlet extends MIDlet {

    /** The running instances, once the first start has built them. */
    static Engine engine;
    static GameCanvas canvas;
    private boolean started;

    protected void startApp() throws MIDletStateChangeException {
        if (started) {
            engine.showNotify();
            return;
        }
        started = true;
        Engine.midlet = this;
        Engine newEngine = new Engine();
        GameCanvas newCanvas = new GameCanvas(newEngine, new Board());
        newEngine.setCanvas(newCanvas);
        try {
            newCanvas.init();
        } catch (IOException e) {
            throw new MIDletStateChangeException(e.toString());
        }
        engine = newEngine;
        canvas = newCanvas;
        Display.getDisplay(this).setCurrent(engine);
        engine.start();
    }

    protected void pauseApp() {
        if (engine != null) {
            engine.pause();
        }
    }

    protected void destroyApp(boolean unconditional) {
        Engine.saveOptions();
        if (engine != null) {
            engine.stop();
        }
    }
}
