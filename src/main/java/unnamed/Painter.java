package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws on a Graphics with an origin and a clip stack.
 * Declarations only for now; written whole by the issue "Build, start class and platform layer".
 */
public class Painter {

    public Graphics graphics;
    public int originX;
    public int originY;
    public Rect clip = new Rect();

    public Painter(Graphics graphics, int width, int height) {}

    public void setOrigin(int x, int y) {}
    public void saveClip() {}
    public void setClip(int x, int y, int w, int h) {}
    public void clipTo(Rect r) {}
    public void restoreClip() {}
    public void drawImage(Image image, int x, int y) {}
    public void drawImageFlags(Image image, int x, int y, int flags) {}
    public void fill(int x, int y, int w, int h, int color) {}
    public void fillRect(Rect r, int color) {}
    public void drawRect(Rect r, int color) {}
    public void drawBox(Rect r, int frame, int fill) {}
    public void drawLine(int x1, int y1, int x2, int y2, int color) {}
}
