package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws on a Graphics with an origin and a clip stack. The origin is added to every draw
 * coordinate by arithmetic, not by translating the Graphics, so the clip stays in screen
 * coordinates. Only the clip methods change the Graphics clip.
 */
public class Painter {

    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    public Graphics graphics;
    public int originX;
    public int originY;
    public Rect clip = new Rect();
    private int width;
    private int height;
    private int[] stack = new int[32];
    private int depth;

    public Painter(Graphics graphics, int width, int height) {
        this.graphics = graphics;
        this.width = width;
        this.height = height;
        reset();
    }

    /**
     * Origin (0, 0), an empty clip stack and the whole surface as clip, as at the start of a frame.
     */
    void reset() {
        originX = 0;
        originY = 0;
        depth = 0;
        clip.set(0, 0, width, height);
        applyClip();
    }

    private void applyClip() {
        graphics.setClip(clip.x, clip.y, clip.width, clip.height);
    }

    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public void saveClip() {
        if (depth + 4 > stack.length) {
            int[] grown = new int[stack.length * 2];
            System.arraycopy(stack, 0, grown, 0, depth);
            stack = grown;
        }
        stack[depth++] = clip.x;
        stack[depth++] = clip.y;
        stack[depth++] = clip.width;
        stack[depth++] = clip.height;
    }

    /**
     * Replaces the clip with the given rect, moved by the origin, without saving the old one.
     */
    public void setClip(int x, int y, int w, int h) {
        clip.set(x + originX, y + originY, w, h);
        applyClip();
    }

    /**
     * Saves the clip, then narrows it to its overlap with r (screen coordinates).
     */
    public void clipTo(Rect r) {
        saveClip();
        int left = Math.max(clip.x, r.x);
        int top = Math.max(clip.y, r.y);
        int right = Math.min(clip.x + clip.width, r.x + r.width);
        int bottom = Math.min(clip.y + clip.height, r.y + r.height);
        clip.set(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
        applyClip();
    }

    public void restoreClip() {
        depth -= 4;
        clip.set(stack[depth], stack[depth + 1], stack[depth + 2], stack[depth + 3]);
        applyClip();
    }

    public void drawImage(Image image, int x, int y) {
        graphics.drawImage(image, x + originX, y + originY, TOP_LEFT);
    }

    /**
     * Draws like drawImage; the flags (0 or 0x40000000) change nothing here.
     */
    public void drawImageFlags(Image image, int x, int y, int flags) {
        drawImage(image, x, y);
    }

    public void fill(int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x + originX, y + originY, w, h);
    }

    /**
     * Fills r, or the whole surface when r is null.
     */
    public void fillRect(Rect r, int color) {
        if (r == null) {
            graphics.setColor(color);
            graphics.fillRect(0, 0, width, height);
        } else {
            fill(r.x, r.y, r.width, r.height, color);
        }
    }

    /**
     * A one-pixel outline on the boundary pixels of r.
     */
    public void drawRect(Rect r, int color) {
        if (r.width > 0 && r.height > 0) {
            graphics.setColor(color);
            graphics.drawRect(r.x + originX, r.y + originY, r.width - 1, r.height - 1);
        }
    }

    /**
     * A box filled with fill and framed in frame.
     */
    public void drawBox(Rect r, int frame, int fill) {
        fillRect(r, fill);
        drawRect(r, frame);
    }

    public void drawLine(int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(color);
        graphics.drawLine(x1 + originX, y1 + originY, x2 + originX, y2 + originY);
    }
}
