package unnamed;

import java.io.IOException;

/**
 * A menu or message box: text lines, titles and selectable options.
 * Declarations only; the behaviour is completed by the issue "Dialog and TextPanel".
 */
public class Dialog {

    public boolean visible;
    public int language;
    public int transparentColor;
    public int lastResult;

    public Dialog(Engine engine, GameCanvas canvas, Board board) {}

    public void create() {}
    public void clear() {}
    public void setMode(int mode) {}
    public void setPosition(int position) {}
    public void setColors(int background, int foreground) {}
    public void setTitleColors(int background, int foreground) {}
    public void addText(int textId) {}
    public void addLine(Text text) {}
    public void addItem(int textId, int action, int style) {}
    public void addTextItem(Text text, int action, int style) {}
    public void addOption(int textId, int result) {}
    public void select(int n) {}
    public Text selectedText() { return null; }
    public void layout() {}
    public void resetScroll() {}
    public void setBounds(int x, int y, int w, int h) {}
    public int getWidth() { return 0; }
    public int getHeight() { return 0; }
    public void paint(Painter g) {}
    public void paintAt(Painter g, int x, int y) {}
    public void update(int delta) {}
    public void keyPressed(int code, int action) throws IOException {}
}
