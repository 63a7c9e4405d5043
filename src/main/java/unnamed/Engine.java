package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The screen and the game loop, input, texts, fonts, sounds and stored options. One thread runs
 * the loop: each frame it hands the queued input to GameCanvas, calls its update, and paints it
 * into an off-screen picture that the Canvas then shows. Every call into GameCanvas happens while
 * the frame holds this Engine's lock.
 */
public class Engine extends Canvas implements Runnable {

    public static boolean[] options = new boolean[8];
    public static int language = -1;
    public static boolean paused;
    public static int pointerX;
    public static int pointerY;
    public static boolean pointerDown;
    public static int displayWidth;
    public static int displayHeight;
    public static MIDlet midlet;
    public static TextPanel activePanel;
    /** Util.currentTime() at the last startClock. */
    public static int clockStart;
    /** Frames run so far. */
    static volatile int frameCount;

    private static final int KEY_DOWN = 0;
    private static final int KEY_UP = 1;
    private static final int POINTER_DOWN = 2;
    private static final int POINTER_DRAG = 3;
    private static final int POINTER_UP = 4;
    /** The actions of touch areas 1 to 5: left, right, up, down, fire. */
    private static final int[] AREA_ACTIONS = {0, 4, 5, 2, 3, 1};
    private static final Text EMPTY = new Text();

    private static Text[] texts = new Text[0];
    private static int languages;
    private static Font[] fonts = new Font[3];
    private static Player[] players = new Player[2];
    private static boolean soundEnabled = true;
    private static boolean vibrationEnabled = true;
    /** Input waiting for the loop: {type, code or x, action or y}. */
    private static Vector events = new Vector();
    /** Touch areas, five ints each: id, left, top, right, bottom (right and bottom exclusive). */
    private static int[] areas = new int[100];
    private static int areaCount;
    /** The action sent by the current touch press, sent again on its release; 0 for none. */
    private static int pointerAction;

    private GameCanvas canvas;
    private Image buffer;
    private Painter painter;
    private volatile boolean running;

    /**
     * A new start: not paused, no input waiting, the stored options read.
     */
    public Engine() {
        paused = false;
        resetKeys();
        setFullScreenMode(true);
        sizeChanged(getWidth(), getHeight());
        loadOptions();
    }

    void setCanvas(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Starts the game loop thread.
     */
    void start() {
        running = true;
        new Thread(this).start();
    }

    public void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            frame();
            repaint();
            serviceRepaints();
            long wait = 33 - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(Math.max(wait, 5));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * One frame: input, update, then paint into the off-screen picture. An error is reported and
     * the next frame goes on.
     */
    private synchronized void frame() {
        frameCount++;
        try {
            dispatch();
            canvas.update(Util.currentTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            int w = screenWidth();
            int h = screenHeight();
            if (buffer == null || buffer.getWidth() != w || buffer.getHeight() != h) {
                buffer = Image.createImage(w, h);
                painter = new Painter(buffer.getGraphics(), w, h);
            }
            painter.reset();
            areaCount = 0;
            canvas.paint(painter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void paint(Graphics g) {
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void sizeChanged(int w, int h) {
        displayWidth = w;
        displayHeight = h;
    }

    /**
     * Game actions UP, DOWN, LEFT, RIGHT and FIRE give 2, 3, 4, 5 and 1; the soft keys -6 and -7
     * give 17 and 18, and clear (-8) gives 13. Any other key gives 0 and is dropped.
     */
    private int keyAction(int keyCode) {
        if (keyCode == -6) {
            return 17;
        }
        if (keyCode == -7) {
            return 18;
        }
        if (keyCode == -8) {
            return 13;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case UP:
                return 2;
            case DOWN:
                return 3;
            case LEFT:
                return 4;
            case RIGHT:
                return 5;
            case FIRE:
                return 1;
            default:
                return 0;
        }
    }

    private static void queue(int type, int a, int b) {
        synchronized (events) {
            events.addElement(new int[] {type, a, b});
        }
    }

    protected void keyPressed(int keyCode) {
        int action = keyAction(keyCode);
        if (action != 0) {
            queue(KEY_DOWN, keyCode, action);
        }
    }

    protected void keyReleased(int keyCode) {
        int action = keyAction(keyCode);
        if (action != 0) {
            queue(KEY_UP, keyCode, action);
        }
    }

    protected void pointerPressed(int x, int y) {
        queue(POINTER_DOWN, x, y);
    }

    protected void pointerDragged(int x, int y) {
        queue(POINTER_DRAG, x, y);
    }

    protected void pointerReleased(int x, int y) {
        queue(POINTER_UP, x, y);
    }

    /**
     * Hands the queued input to GameCanvas, on the loop thread. A touch press becomes a key press
     * with code 0 (see touchAction), and its release releases the same action.
     */
    private void dispatch() throws IOException {
        while (true) {
            int[] e;
            synchronized (events) {
                if (events.isEmpty()) {
                    return;
                }
                e = (int[]) events.elementAt(0);
                events.removeElementAt(0);
            }
            if (e[0] == KEY_DOWN) {
                canvas.keyPressed(e[1], e[2]);
            } else if (e[0] == KEY_UP) {
                canvas.keyReleased(e[2]);
            } else {
                pointerX = e[1];
                pointerY = e[2];
                if (e[0] == POINTER_DOWN) {
                    pointerDown = true;
                    pointerAction = touchAction(e[1], e[2]);
                    if (pointerAction != 0) {
                        canvas.keyPressed(0, pointerAction);
                    }
                } else if (e[0] == POINTER_UP) {
                    pointerDown = false;
                    int action = pointerAction;
                    pointerAction = 0;
                    if (action != 0) {
                        canvas.keyReleased(action);
                    }
                }
            }
        }
    }

    /**
     * The action of a touch at (x, y): 1 while paused; 17 or 18 on the left or right half of the
     * soft bar strip; for the last added area that holds the point, 4, 5, 2, 3, 1 for ids 1 to 5
     * and 100 + id above; 1 when no area is registered at all; otherwise 0 (nothing).
     */
    private int touchAction(int x, int y) {
        if (paused) {
            return 1;
        }
        if (canvas.softBarHeight > 0 && y >= screenHeight() - canvas.softBarHeight) {
            return x < screenWidth() / 2 ? 17 : 18;
        }
        for (int i = areaCount - 1; i >= 0; i--) {
            int k = i * 5;
            if (x >= areas[k + 1] && y >= areas[k + 2] && x < areas[k + 3] && y < areas[k + 4]) {
                int id = areas[k];
                return id < AREA_ACTIONS.length ? AREA_ACTIONS[id] : 100 + id;
            }
        }
        return areaCount == 0 ? 1 : 0;
    }

    protected void hideNotify() {
        pause();
    }

    protected synchronized void showNotify() {
        if (canvas != null) {
            canvas.resume();
        }
    }

    /**
     * The app goes to the background: GameCanvas pauses, the music stops and, once the pause
     * dialog exists, it shows text 5 until the player presses OK.
     */
    synchronized void pause() {
        if (canvas == null) {
            return;
        }
        try {
            canvas.pause();
        } catch (IOException e) {
            e.printStackTrace();
        }
        stopMusic();
        Dialog dialog = canvas.pauseDialog;
        if (dialog != null && !paused) {
            dialog.clear();
            dialog.addText(5);
            dialog.layout();
            paused = true;
        }
    }

    /**
     * Stops the loop after the current frame, and the music.
     */
    void stop() {
        running = false;
        stopMusic();
    }

    /**
     * Ends the app: the loop stops after this frame, the music stops and the host is told. It
     * returns normally, because GameCanvas goes on with its frame.
     */
    public void exit() {
        stop();
        if (midlet != null) {
            midlet.notifyDestroyed();
        }
    }

    /**
     * The logical screen width: the canvas width, or 480 while the canvas reports none.
     */
    public static int screenWidth() {
        return displayWidth > 0 ? displayWidth : 480;
    }

    public static int screenHeight() {
        return displayHeight > 0 ? displayHeight : 640;
    }

    /**
     * Text id of the current language; an unknown id gives an empty text. Never change it.
     */
    public static Text getText(int id) {
        if (id >= 0 && id < texts.length && texts[id] != null) {
            return texts[id];
        }
        return EMPTY;
    }

    /**
     * Writes text id into buffer and returns it; a new Text when buffer is null.
     */
    public static Text loadText(int id, Text buffer) {
        if (buffer == null) {
            buffer = new Text();
        }
        buffer.set(getText(id));
        return buffer;
    }

    /**
     * Loads the texts of the current language (language 0 while none is chosen).
     */
    public static void loadTexts() {
        texts = readTexts(Lang.code(), Integer.MAX_VALUE);
    }

    /**
     * The texts below limit of language code from /lang/code.txt: UTF-8, one "id=text" a line.
     */
    static Text[] readTexts(int code, int limit) {
        String s = null;
        try {
            s = Util.readResource("/lang/" + code + ".txt");
        } catch (IOException e) {
            e.printStackTrace();
        }
        Text[] table = new Text[0];
        int start = 0;
        while (s != null && start < s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            String line = s.substring(start, end);
            start = end + 1;
            int equals = line.indexOf('=');
            int id;
            try {
                id = Integer.parseInt(line.substring(0, Math.max(equals, 0)).trim());
            } catch (NumberFormatException e) {
                continue;
            }
            if (id < 0 || id >= limit) {
                continue;
            }
            if (id >= table.length) {
                Text[] grown = new Text[Math.max(id + 1, table.length * 2)];
                System.arraycopy(table, 0, grown, 0, table.length);
                table = grown;
            }
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            table[id] = new Text(line.substring(equals + 1));
        }
        return table;
    }

    public static Text join(Text a, Text b) {
        return a.append(" ").appendText(b);
    }

    /**
     * The number of text tables /lang/0.txt, /lang/1.txt and so on, at least 1.
     */
    public static int languageCount() {
        if (languages == 0) {
            InputStream in;
            while ((in = Engine.class.getResourceAsStream("/lang/" + languages + ".txt")) != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                languages++;
            }
            languages = Math.max(languages, 1);
        }
        return languages;
    }

    /**
     * The name of language i: its text 0.
     */
    public static Text languageName(int i) {
        return Lang.text(i, 0, null);
    }

    public static void setLanguage(int i) {
        language = i;
        loadTexts();
    }

    /**
     * 0 the shadow font (dark), 1 the main font (white), 2 the title font (bold, white with a dark
     * outline). 0 and 1 have the same size.
     */
    public static Font loadFont(int id) {
        if (fonts[id] == null) {
            javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL,
                    id == 2 ? javax.microedition.lcdui.Font.STYLE_BOLD : javax.microedition.lcdui.Font.STYLE_PLAIN,
                    javax.microedition.lcdui.Font.SIZE_LARGE);
            fonts[id] = new Font(font, id == 0 ? 0x202020 : 0xFFFFFF, id == 2 ? 0x202020 : -1);
        }
        return fonts[id];
    }

    /**
     * Empties the sound slots.
     */
    public static void loadSounds() {
        stopMusic();
        players = new Player[2];
    }

    /**
     * Puts the MIDI file /snd/resource.mid into a slot. A sound that can't be played leaves the
     * slot empty, and then silent.
     */
    public static void loadSound(int slot, int resource) {
        players[slot] = null;
        try {
            InputStream in = Engine.class.getResourceAsStream("/snd/" + resource + ".mid");
            if (in != null) {
                Player player = Manager.createPlayer(in, "audio/midi");
                player.realize();
                player.prefetch();
                players[slot] = player;
            }
        } catch (Exception e) {
            System.out.println("sound " + resource + " stays silent: " + e);
        }
    }

    /**
     * Plays a slot from its start: loops 0 once, -1 for ever.
     */
    public static void play(int slot, int loops) {
        Player player = players[slot];
        if (!soundEnabled || player == null) {
            return;
        }
        try {
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            player.setLoopCount(loops == 0 ? 1 : loops);
            player.setMediaTime(0);
            player.start();
        } catch (Exception e) {
            System.out.println("sound " + slot + " failed: " + e);
        }
    }

    public static boolean isPlaying(int slot) {
        return players[slot] != null && players[slot].getState() == Player.STARTED;
    }

    public static void stopMusic() {
        for (int i = 0; i < players.length; i++) {
            if (isPlaying(i)) {
                try {
                    players[i].stop();
                } catch (Exception e) {
                    players[i] = null;
                }
            }
        }
    }

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        if (!enabled) {
            stopMusic();
        }
    }

    public static void setVibrationEnabled(boolean enabled) {
        vibrationEnabled = enabled;
    }

    public static void vibrate(int ms) {
        if (vibrationEnabled && midlet != null) {
            Display.getDisplay(midlet).vibrate(ms);
        }
    }

    /**
     * Reads the options and the language from the record store; defaults when there are none:
     * sound, vibration and full animations on, alternative card texts off, no language chosen.
     */
    private static void loadOptions() {
        for (int i = 0; i < options.length; i++) {
            options[i] = i == 0 || i == 3 || i == 5 || i == 6;
        }
        language = -1;
        byte[] data = Util.readRecord("options");
        if (data != null) {
            language = data[0];
            for (int i = 0; i < options.length && i + 1 < data.length; i++) {
                options[i] = data[i + 1] != 0;
            }
        }
    }

    /**
     * Stores the options and the language as one record: the language, then one byte an option.
     */
    public static void saveOptions() {
        byte[] data = new byte[options.length + 1];
        data[0] = (byte) language;
        for (int i = 0; i < options.length; i++) {
            data[i + 1] = (byte) (options[i] ? 1 : 0);
        }
        if (!Util.writeRecord("options", data)) {
            System.out.println("options not saved");
        }
    }

    public static void startClock() {
        clockStart = Util.currentTime();
    }

    /**
     * The loading screen: a plain background and a bar filled to progress of total.
     */
    public static void drawLoading(Painter g, int progress, int total) {
        int w = screenWidth();
        int h = screenHeight();
        int barWidth = w * 3 / 4;
        int x = (w - barWidth) / 2;
        int y = h * 2 / 3;
        g.fill(0, 0, w, h, 0x18305A);
        g.fill(x - 2, y - 2, barWidth + 4, 20, 0xFFFFFF);
        g.fill(x, y, barWidth, 16, 0x18305A);
        g.fill(x, y, barWidth * progress / total, 16, 0xF0C030);
    }

    public static void clearTouchAreas() {
        areaCount = 0;
    }

    /**
     * Adds a touch area by its corners; it replaces an area with the same id. The table is also
     * emptied at the start of every paint, which adds the areas it draws.
     */
    public static void addTouchArea(int id, int x1, int y1, int x2, int y2) {
        removeTouchArea(id);
        if (areaCount * 5 == areas.length) {
            int[] grown = new int[areas.length * 2];
            System.arraycopy(areas, 0, grown, 0, areas.length);
            areas = grown;
        }
        int k = areaCount++ * 5;
        areas[k] = id;
        areas[k + 1] = x1;
        areas[k + 2] = y1;
        areas[k + 3] = x2;
        areas[k + 4] = y2;
    }

    public static void addTouchRect(int id, Rect r) {
        addTouchArea(id, r.x, r.y, r.x + r.width, r.y + r.height);
    }

    public static void addTouchRectOffset(int id, Rect r, int dx, int dy) {
        addTouchArea(id, r.x + dx, r.y + dy, r.x + dx + r.width, r.y + dy + r.height);
    }

    public static void removeTouchArea(int id) {
        for (int i = 0; i < areaCount; i++) {
            if (areas[i * 5] == id) {
                System.arraycopy(areas, (i + 1) * 5, areas, i * 5, (areaCount - i - 1) * 5);
                areaCount--;
                return;
            }
        }
    }

    /**
     * Drops the input not yet handed over and forgets the held touch.
     */
    public static void resetKeys() {
        synchronized (events) {
            events.removeAllElements();
        }
        pointerAction = 0;
    }

    /**
     * The touch now down does nothing more: its release sends no action.
     */
    public static void resetPointer() {
        pointerDown = false;
        pointerAction = 0;
    }
}
