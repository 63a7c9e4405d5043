package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The current language, and the first texts of every language: the language screen shows its
 * title and soft labels (ids 1 to 4) in the language it highlights, whatever language is loaded.
 */
public class Lang {

    /** Ids below this are kept for every language. */
    private static final int HEAD = 5;
    private static Text[][] heads;
    private static Graphics graphics;

    /**
     * The current language; 0 while none is chosen yet.
     */
    public static int code() {
        return Engine.language >= 0 ? Engine.language : 0;
    }

    /**
     * Text id in the given language, written into buffer (a new Text when buffer is null). An
     * unknown language stands for the current one. Ids from 5 up always come from the current one.
     */
    public static Text text(int language, int id, Text buffer) {
        if (heads == null) {
            init(0);
        }
        if (language < 0 || language >= heads.length) {
            language = code();
        }
        Text t = Engine.getText(id);
        if (id >= 0 && id < heads[language].length && heads[language][id] != null) {
            t = heads[language][id];
        }
        if (buffer == null) {
            buffer = new Text();
        }
        buffer.set(t);
        return buffer;
    }

    /**
     * Reads texts 0 to 4 of every language. The flags are not used.
     */
    public static void init(int flags) {
        Text[][] read = new Text[Engine.languageCount()][];
        for (int i = 0; i < read.length; i++) {
            read[i] = Engine.readTexts(i, HEAD);
        }
        heads = read;
    }

    /**
     * The pitch of wrapped text lines: the shadow font's height and 2 pixels.
     */
    public static int lineHeight() {
        return Engine.loadFont(0).height + 2;
    }

    /**
     * Keeps the frame's Graphics for drawing code that gets no Painter.
     */
    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * The Graphics of the frame being painted (origin 0).
     */
    public static Graphics graphics() {
        return graphics;
    }
}
