package unnamed;

/**
 * A long text wrapped into lines, with scroll arrows.
 * Declarations only; the behaviour is completed by the issue "Dialog and TextPanel".
 */
public class TextPanel {

    public int lineCount;
    public Rect textRect = new Rect();
    public Rect footerRect = new Rect();

    public TextPanel(GameCanvas canvas) {}

    public static void drawScrollBar(int x, int y, int height, int visible, int total, int position) {}

    public void layout(Font font, Text text, Rect rect, Sprite up, Sprite down, int flags) {}
    public void setText(Text text) {}
    public void paint(Painter g) {}
    public boolean scrollUp() { return false; }
    public boolean scrollDown() { return false; }
}
