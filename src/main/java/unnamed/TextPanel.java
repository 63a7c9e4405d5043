package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * A long text wrapped into lines that fit a width, shown a page at a time with scroll arrows.
 * "|" ends a line, so "||" leaves a blank one. Flag 0x20 keeps a footer for the arrows, flag 0x40
 * makes them tappable (touch ids 3 and 4, which arrive as up and down).
 */
public class TextPanel {

    public int lineCount;
    public Rect textRect = new Rect();
    public Rect footerRect = new Rect();

    private GameCanvas canvas;
    private Font font;
    private Rect rect = new Rect();
    private Rect clipRect = new Rect();
    private Sprite up;
    private Sprite down;
    private int flags;
    private Text[] lines = new Text[0];
    private int visibleLines;
    private int scroll;

    public TextPanel(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Draws a vertical scroll bar in the 16-pixel column at x, through the Graphics of the frame
     * being painted. position is the first visible item, counted from 1. Nothing is drawn when
     * everything fits.
     */
    public static void drawScrollBar(int x, int y, int height, int visible, int total, int position) {
        Graphics g = Lang.graphics();
        if (g == null || total <= visible) {
            return;
        }
        int thumb = Math.max(8, height * visible / total);
        int thumbY = y + (height - thumb) * (position - 1) / (total - visible);
        g.setColor(0x40204A);
        g.fillRect(x + 6, y, 4, height);
        g.setColor(0xE8D0F8);
        g.fillRect(x + 2, thumbY, 12, thumb);
    }

    /**
     * Splits s into lines no wider than width in font f and adds them to out as Texts. Lines break
     * at "|" and at the last space that fits; a word wider than the width breaks between letters.
     */
    static void wrap(Font f, String s, int width, Vector out) {
        int start = 0;
        int space = -1;
        int length = s.length();
        for (int i = 0; i <= length; i++) {
            char c = i < length ? s.charAt(i) : '|';
            if (c == '|') {
                out.addElement(new Text(s.substring(start, i)));
                start = i + 1;
                space = -1;
            } else if (c == ' ') {
                space = i;
            } else if (i > start && f.width(new Text(s.substring(start, i + 1))) > width) {
                if (space > start) {
                    out.addElement(new Text(s.substring(start, space)));
                    start = space + 1;
                } else {
                    out.addElement(new Text(s.substring(start, i)));
                    start = i;
                }
                space = -1;
            }
        }
    }

    /**
     * Wraps text to the width of r with font f and shows it from the top. r is copied; up and down
     * are the scroll arrows.
     */
    public void layout(Font f, Text text, Rect r, Sprite up, Sprite down, int flags) {
        font = f;
        rect.set(r);
        this.up = up;
        this.down = down;
        this.flags = flags;
        setText(text);
    }

    /**
     * Shows a new text with the font, rect, arrows and flags of the last layout, from the top.
     * The placeholders \0, \1 and \2 take the canvas's textArgs.
     */
    public void setText(Text text) {
        String s = text.toString();
        for (int k = 0; k < 3; k++) {
            String mark = "\\" + k;
            int at;
            while (canvas.textArgs[k] != null && (at = s.indexOf(mark)) >= 0) {
                s = s.substring(0, at) + canvas.textArgs[k].toString() + s.substring(at + 2);
            }
        }
        Vector out = new Vector();
        wrap(font, s, rect.width, out);
        lines = new Text[out.size()];
        out.copyInto(lines);
        lineCount = lines.length;
        int lineHeight = Lang.lineHeight();
        int footer = (flags & 0x20) != 0 ? 10 : 0;
        visibleLines = Math.max(1, (rect.height - 4 - footer) / lineHeight);
        textRect.set(rect.x, rect.y + 2, rect.width, Math.min(visibleLines, lineCount) * lineHeight);
        footerRect.set(rect.x, rect.y, rect.width, Math.min(rect.height, lineCount * lineHeight + 4 + footer));
        scroll = 0;
    }

    /**
     * Draws the visible lines relative to the Painter's origin, clipped to the panel, then the
     * arrows that apply.
     */
    public void paint(Painter g) {
        clipRect.set(rect.x + g.originX, rect.y + g.originY, rect.width, footerRect.height);
        if (!clipRect.intersects(g.clip)) {
            return;
        }
        g.clipTo(clipRect);
        int lineHeight = Lang.lineHeight();
        int end = Math.min(lineCount, scroll + visibleLines);
        for (int i = scroll; i < end; i++) {
            int y = textRect.y + (i - scroll) * lineHeight;
            if (font == canvas.font) {
                canvas.drawText(g, lines[i], rect.x, y);
            } else {
                font.draw(g, lines[i], rect.x, y);
            }
        }
        g.restoreClip();
        if ((flags & 0x20) != 0) {
            // The arrows sit at the right end of the footer and bob with the canvas's blink timer.
            int bob = canvas.blinkTimer < 375 ? 0 : 2;
            int y = rect.y + footerRect.height - 10;
            int x = rect.x + rect.width;
            if (scroll > 0 && up != null) {
                up.setAnimation(0);
                x -= up.getWidth();
                up.draw(g, x, y - bob);
                addArea(g, 3, x, y, up);
            }
            if (end < lineCount && down != null) {
                down.setAnimation(0);
                x -= down.getWidth() + 4;
                down.draw(g, x, y + bob);
                addArea(g, 4, x, y, down);
            }
        }
    }

    /** Makes an arrow tappable (flag 0x40), for the panel of the rules, about and statistics screens only. */
    private void addArea(Painter g, int id, int x, int y, Sprite arrow) {
        if ((flags & 0x40) != 0 && Engine.activePanel == this) {
            x += g.originX - 8;
            y += g.originY - 8;
            Engine.addTouchArea(id, x, y, x + arrow.getWidth() + 16, y + arrow.getHeight() + 16);
        }
    }

    /** Shows the next page; false when the last line is already shown. */
    public boolean scrollDown() {
        return scrollTo(Math.min(scroll + visibleLines, lineCount - visibleLines));
    }

    /** Shows the previous page; false when the first line is already shown. */
    public boolean scrollUp() {
        return scrollTo(scroll - visibleLines);
    }

    private boolean scrollTo(int line) {
        line = Math.max(0, line);
        if (line == scroll) {
            return false;
        }
        scroll = line;
        return true;
    }
}
