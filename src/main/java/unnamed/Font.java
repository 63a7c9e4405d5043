package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A system font with a colour, and optionally a one-pixel outline in a second colour.
 */
public class Font {

    public int height;
    private javax.microedition.lcdui.Font font;
    private int color;
    private int outline;

    /**
     * outline is the outline colour, or -1 for none.
     */
    Font(javax.microedition.lcdui.Font font, int color, int outline) {
        this.font = font;
        this.color = color;
        this.outline = outline;
        height = font.getHeight();
    }

    /**
     * Draws one line with its top-left corner at (x, y) in the painter's coordinates.
     */
    public void draw(Painter g, Text text, int x, int y) {
        Graphics graphics = g.graphics;
        x += g.originX;
        y += g.originY;
        graphics.setFont(font);
        if (outline >= 0) {
            graphics.setColor(outline);
            for (int i = 0; i < 4; i++) {
                graphics.drawChars(text.chars, 0, text.length, x + (i == 0 ? -1 : i == 1 ? 1 : 0),
                        y + (i == 2 ? -1 : i == 3 ? 1 : 0), Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setColor(color);
        graphics.drawChars(text.chars, 0, text.length, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public int width(Text text) {
        return font.charsWidth(text.chars, 0, text.length);
    }
}
