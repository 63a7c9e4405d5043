package unnamed;

/**
 * A rectangle: position and size.
 * Declarations only for now; written whole by the issue "Build, start class and platform layer".
 */
public class Rect {

    public int x;
    public int y;
    public int width;
    public int height;

    public void set(int x, int y, int width, int height) {}
    public void set(Rect r) {}
    public void setInset(Rect r, int dx, int dy) {}
    public boolean intersects(Rect r) { return false; }
    public boolean contains(Rect r) { return false; }
}
