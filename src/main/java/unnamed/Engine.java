package unnamed;

import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The screen, the game loop, input, texts, fonts, sounds and stored options.
 * Declarations only for now; written whole by the issue "Build, start class and platform layer".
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

    public Engine() {}

    public void run() {}
    protected void paint(Graphics g) {}

    public static int screenWidth() { return 480; }
    public static int screenHeight() { return 640; }
    public static Text getText(int id) { return new Text(); }
    public static Text loadText(int id, Text buffer) { return buffer; }
    public static void loadTexts() {}
    public static Text join(Text a, Text b) { return a; }
    public static int languageCount() { return 1; }
    public static Text languageName(int i) { return new Text(); }
    public static void setLanguage(int i) {}
    public static Font loadFont(int id) { return new Font(); }
    public static void loadSounds() {}
    public static void loadSound(int slot, int resource) {}
    public static void play(int slot, int loops) {}
    public static boolean isPlaying(int slot) { return false; }
    public static void stopMusic() {}
    public static void setSoundEnabled(boolean enabled) {}
    public static void setVibrationEnabled(boolean enabled) {}
    public static void vibrate(int ms) {}
    public static void saveOptions() {}
    public static void startClock() {}
    public static void drawLoading(Painter g, int progress, int total) {}
    public static void clearTouchAreas() {}
    public static void addTouchArea(int id, int x1, int y1, int x2, int y2) {}
    public static void addTouchRect(int id, Rect r) {}
    public static void addTouchRectOffset(int id, Rect r, int dx, int dy) {}
    public static void removeTouchArea(int id) {}
    public static void resetKeys() {}
    public static void resetPointer() {}

    public void exit() {}
}
