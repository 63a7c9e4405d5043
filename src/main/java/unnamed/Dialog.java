package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * A menu or message box: one list of text lines, titles and selectable options, laid out lazily
 * into a box that scrolls when it is taller than the screen allows. Confirming hands the selected
 * option's action to the canvas (-1 when there is no option), back hands it -2; the dialog empties
 * itself first, and keeps the value in lastResult.
 */
public class Dialog {

    /** Style bit of entries added with addLine: they don't count for select. */
    private static final int LINE = 512;
    private static final int PAD = 8;
    private static final int VPAD = 6;

    public boolean visible;
    public int language;
    public int transparentColor;
    public int lastResult;

    private GameCanvas canvas;
    private Vector entries = new Vector();
    private int selected = -1;
    private int scroll;
    private boolean follow;
    private boolean dirty = true;
    private boolean fullWidth;
    private int mode;
    private int position;
    private int frameColor;
    private int fillColor;
    private int titleFill;
    private int titleFrame;
    private int boundsX;
    private int boundsY;
    private int boundsW;
    private int boundsH;
    private int boxW;
    private int boxH;
    private int contentH;
    private int time;
    private Rect rect = new Rect();

    /** One entry: a text id or a Text, its action (-1: not selectable), style, and its laid-out row. */
    private static class Entry {
        int id;
        Text text;
        int action;
        int style;
        int y;
        int height;
        Text[] lines;
    }

    public Dialog(Engine engine, GameCanvas canvas, Board board) {
        this.canvas = canvas;
    }

    /** Sets the default colours and empties the list. The screen size may still be unknown here. */
    public void create() {
        setColors(0x1A0A24, 0x3C1D55);
        transparentColor = 0xFF00FF;
        clear();
    }

    /** Empties the list. Mode, position, colours and transparentColor stay. */
    public void clear() {
        entries.removeAllElements();
        selected = -1;
        scroll = 0;
        follow = false;
        fullWidth = false;
        boundsX = boundsY = boundsW = boundsH = 0;
        setTitleColors(0xAEFF00, 0x4A9A3D);
        visible = false;
        language = Lang.code();
        dirty = true;
    }

    /** 1: a framed box; 0: the entries without a frame. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /** 0: centred on the play area, 1: under the tab row, 2: above the soft bar. */
    public void setPosition(int position) {
        this.position = position;
    }

    /** The box's outline and fill. A colour equal to transparentColor is not drawn. */
    public void setColors(int frame, int fill) {
        frameColor = frame;
        fillColor = fill;
    }

    /** The fill and outline of the header bands (style 16). */
    public void setTitleColors(int fill, int frame) {
        titleFill = fill;
        titleFrame = frame;
    }

    public void addText(int textId) {
        add(textId, null, -1, 0);
    }

    public void addLine(Text text) {
        add(-1, text, -1, LINE);
    }

    /** Style 1 with an action >= 0 is a language entry, 2 a title, 16 a band in the title colours. */
    public void addItem(int textId, int action, int style) {
        add(textId, null, action, style);
    }

    public void addTextItem(Text text, int action, int style) {
        add(-1, text, action, style);
    }

    public void addOption(int textId, int result) {
        add(textId, null, result, 0);
    }

    private void add(int id, Text text, int action, int style) {
        Entry e = new Entry();
        e.id = id;
        e.text = text;
        e.action = action;
        e.style = style;
        entries.addElement(e);
        if (action >= 0 && selected < 0) {
            setSelected(entries.size() - 1);
        }
        visible = true;
        dirty = true;
    }

    private Entry entry(int i) {
        return (Entry) entries.elementAt(i);
    }

    private Text label(Entry e) {
        return e.text != null ? e.text : Engine.getText(e.id);
    }

    /**
     * Selects entry n, counting every entry but the addLine lines. Where that entry can't be
     * selected, the next selectable one is, wrapping to the first (also for n < 0).
     */
    public void select(int n) {
        int i = 0;
        for (int k = 0; i < entries.size(); i++) {
            if ((entry(i).style & LINE) == 0) {
                if (k == n) {
                    break;
                }
                k++;
            }
        }
        i = find(i, 1);
        if (i < 0) {
            i = find(0, 1);
        }
        if (i >= 0) {
            setSelected(i);
        }
        follow = true;
    }

    /** The first selectable entry from i on in direction step, or -1. */
    private int find(int i, int step) {
        for (; i >= 0 && i < entries.size(); i += step) {
            if (entry(i).action >= 0) {
                return i;
            }
        }
        return -1;
    }

    private void setSelected(int i) {
        selected = i;
        Entry e = entry(i);
        if ((e.style & 1) != 0) {
            language = e.action;
        }
    }

    /** The label of the selected option, or null when nothing is selected. */
    public Text selectedText() {
        return selected < 0 ? null : label(entry(selected));
    }

    /** Lays the entries out now. With GameCanvas.fullWidthLayout set, the box keeps full width until clear. */
    public void layout() {
        if (GameCanvas.fullWidthLayout) {
            fullWidth = true;
        }
        visible = true;
        measure();
    }

    /** Wraps the entries, sizes the box and keeps the scroll inside the content. */
    private void measure() {
        dirty = false;
        Font font = canvas.font;
        Font titleFont = canvas.titleFont;
        int maxW = boundsW > 0 ? boundsW : Math.min(450, canvas.screenWidth() - 16);
        int needed = 0;
        int y = 0;
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entry(i);
            Text text = label(e);
            e.y = y;
            if (e.action >= 0) {
                e.height = canvas.itemHeight + 4;
                needed = Math.max(needed, font.width(text) + 2 * canvas.itemHeight);
            } else if ((e.style & 16) != 0) {
                e.height = titleFont.height + 8;
                needed = Math.max(needed, titleFont.width(text) + 2 * PAD);
            } else {
                Font f = (e.style & 2) != 0 ? titleFont : font;
                Vector out = new Vector();
                TextPanel.wrap(f, text.toString(), maxW - 2 * PAD, out);
                e.lines = new Text[out.size()];
                out.copyInto(e.lines);
                for (int j = 0; j < e.lines.length; j++) {
                    needed = Math.max(needed, f.width(e.lines[j]));
                }
                e.height = e.lines.length * (f == font ? Lang.lineHeight() : f.height);
            }
            y += e.height;
        }
        contentH = y;
        boxW = boundsW > 0 || fullWidth ? maxW : Math.max(Math.min(240, maxW), Math.min(maxW, needed + 2 * PAD));
        int maxH = canvas.screenHeight() - canvas.softBarHeight - canvas.tabHeight - 16;
        if (boundsH > 0) {
            maxH = Math.min(maxH, boundsH);
        }
        boxH = Math.min(contentH + 2 * VPAD, maxH);
        scrollBy(0);
    }

    /** Lays out when the content changed, and brings the selection into view after select. */
    private void prepare() {
        if (dirty) {
            measure();
        }
        if (follow && selected >= 0) {
            Entry e = entry(selected);
            scroll = Math.min(scroll, e.y);
            scroll = Math.max(scroll, e.y + e.height - (boxH - 2 * VPAD));
            scrollBy(0);
        }
        follow = false;
    }

    private void scrollBy(int dy) {
        scroll = Math.max(0, Math.min(scroll + dy, contentH - (boxH - 2 * VPAD)));
    }

    public void resetScroll() {
        scroll = 0;
        follow = false;
    }

    /** Used as (0, 0, w, h): the box is exactly w wide and at most h tall. x and y shift it. */
    public void setBounds(int x, int y, int w, int h) {
        boundsX = x;
        boundsY = y;
        boundsW = w;
        boundsH = h;
        dirty = true;
    }

    /** The painted width, 0 when empty. */
    public int getWidth() {
        prepare();
        return entries.isEmpty() ? 0 : boxW;
    }

    /** The painted height, 0 when empty. */
    public int getHeight() {
        prepare();
        return entries.isEmpty() ? 0 : boxH;
    }

    /** Draws the box where mode, position and bounds put it. */
    public void paint(Painter g) {
        prepare();
        int y;
        if (position == 1) {
            y = canvas.tabHeight + 8;
        } else if (position == 2) {
            y = canvas.screenHeight() - canvas.softBarHeight - 8 - boxH;
        } else {
            y = canvas.tabHeight + canvas.screenHeight() - canvas.softBarHeight - boxH >> 1;
        }
        paintAt(g, (canvas.screenWidth() - boxW >> 1) + boundsX, y + boundsY);
    }

    /**
     * Draws the box with its top-left corner at (x, y) and makes it touchable: each visible
     * option as id 110 + its index, the whole box as id 5 when it has no option, the scroll arrows
     * as ids 3 and 4.
     */
    public void paintAt(Painter g, int x, int y) {
        prepare();
        if (entries.isEmpty()) {
            return;
        }
        Font font = canvas.font;
        int ox = g.originX;
        int oy = g.originY;
        rect.set(x, y, boxW, boxH);
        if (mode != 0 && fillColor != transparentColor) {
            g.fillRect(rect, fillColor);
        }
        if (mode != 0 && frameColor != transparentColor) {
            g.drawRect(rect, frameColor);
        }
        if (find(0, 1) < 0) {
            Engine.addTouchArea(5, x + ox, y + oy, x + ox + boxW, y + oy + boxH);
        }
        int top = y + VPAD;
        int bottom = top + boxH - 2 * VPAD;
        int innerW = boxW - 2 * PAD;
        rect.set(x + ox, top + oy, boxW, bottom - top);
        if (rect.intersects(g.clip)) {
            g.clipTo(rect);
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entry(i);
                int ey = top + e.y - scroll;
                if (ey >= bottom || ey + e.height <= top) {
                    continue;
                }
                Text text = label(e);
                if (e.action >= 0) {
                    canvas.drawPlainBar(g, x + PAD, ey, innerW, i == selected);
                    canvas.drawText(g, text, x + (boxW - font.width(text) >> 1), ey + (canvas.itemHeight - font.height >> 1));
                    Engine.addTouchArea(110 + i, x + ox + PAD, Math.max(ey, top) + oy, x + ox + PAD + innerW, Math.min(ey + canvas.itemHeight, bottom) + oy);
                } else if ((e.style & 16) != 0) {
                    rect.set(x + PAD, ey + 2, innerW, e.height - 4);
                    g.fillRect(rect, titleFill);
                    g.drawRect(rect, titleFrame);
                    canvas.titleFont.draw(g, text, x + (boxW - canvas.titleFont.width(text) >> 1), ey + 4);
                } else {
                    boolean title = (e.style & 2) != 0;
                    int lineH = e.height / e.lines.length;
                    for (int j = 0; j < e.lines.length; j++) {
                        Text line = e.lines[j];
                        int lx = x + (boxW - (title ? canvas.titleFont : font).width(line) >> 1);
                        if (title) {
                            canvas.titleFont.draw(g, line, lx, ey + j * lineH);
                        } else {
                            canvas.drawText(g, line, lx, ey + j * lineH);
                        }
                    }
                }
            }
            g.restoreClip();
        }
        // The scroll arrows bob with the time that update counts.
        int bob = time / 250 % 2 * 2;
        Sprite up = canvas.textArrowUp;
        Sprite down = canvas.textArrowDown;
        if (scroll > 0 && up != null) {
            arrow(g, up, 3, x + boxW - up.getWidth() - 4, y + 2 - bob);
        }
        if (scroll < contentH - (bottom - top) && down != null) {
            arrow(g, down, 4, x + boxW - down.getWidth() - 4, y + boxH - down.getHeight() - 2 + bob);
        }
    }

    private void arrow(Painter g, Sprite s, int id, int x, int y) {
        s.setAnimation(0);
        s.draw(g, x, y);
        x += g.originX;
        y += g.originY;
        Engine.addTouchArea(id, x - 8, y - 8, x + s.getWidth() + 8, y + s.getHeight() + 8);
    }

    /** Counts the time that moves the scroll arrows. */
    public void update(int delta) {
        time = (time + delta) % 1000;
    }

    /**
     * 2 and 3 (also 4/19 and 5/20, the main menu carousel) move to the previous or next option,
     * scrolling the text first where the box scrolls, and wrapping round. 1 and 14 confirm, 13
     * goes back, 210 + k confirms the tapped option k.
     */
    public void keyPressed(int code, int action) throws IOException {
        prepare();
        if (action == 2 || action == 4 || action == 19) {
            move(-1);
        } else if (action == 3 || action == 5 || action == 20) {
            move(1);
        } else if (action == 13) {
            finish(-2);
        } else if (action == 1 || action == 14) {
            finish(selected < 0 ? -1 : entry(selected).action);
        } else if (action >= 210 && action - 210 < entries.size() && entry(action - 210).action >= 0) {
            setSelected(action - 210);
            finish(entry(selected).action);
        }
    }

    private void move(int step) {
        int next = selected < 0 ? -1 : find(selected + step, step);
        int old = scroll;
        if (next < 0) {
            scrollBy(step * Lang.lineHeight());
            if (scroll != old) {
                return;
            }
            next = find(step > 0 ? 0 : entries.size() - 1, step);
        }
        if (next >= 0) {
            setSelected(next);
            follow = true;
            prepare();
        }
    }

    /** Empties the dialog, then hands the result to the canvas. */
    private void finish(int result) throws IOException {
        lastResult = result;
        clear();
        canvas.onDialogResult(result);
    }
}
