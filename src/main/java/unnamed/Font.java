package unnamed;

/**
 * A system font with a colour.
 * Declarations only for now; written whole by the issue "Build, start class and platform layer".
 */
public class Font {

    public int height;

    public void draw(Painter g, Text text, int x, int y) {}
    public int width(Text text) { return 0; }
}
