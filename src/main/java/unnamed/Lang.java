package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The current language and texts of any language.
 * Declarations only for now; written whole by the issue "Build, start class and platform layer".
 */
public class Lang {

    public static int code() { return 0; }
    public static Text text(int language, int id, Text buffer) { return buffer; }
    public static void init(int flags) {}
    public static int lineHeight() { return 18; }
    public static void setGraphics(Graphics g) {}
}
