package unnamed;

/**
 * A rectangle: position and size.
 */
public class Rect {

    public int x;
    public int y;
    public int width;
    public int height;

    public void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void set(Rect r) {
        set(r.x, r.y, r.width, r.height);
    }

    /**
     * This rect becomes r moved in by dx and dy on every side; negative values grow it.
     */
    public void setInset(Rect r, int dx, int dy) {
        set(r.x + dx, r.y + dy, r.width - 2 * dx, r.height - 2 * dy);
    }

    /**
     * True when the two rects overlap in an area larger than 0.
     */
    public boolean intersects(Rect r) {
        return x < r.x + r.width && r.x < x + width && y < r.y + r.height && r.y < y + height
                && width > 0 && height > 0 && r.width > 0 && r.height > 0;
    }

    /**
     * True when r lies wholly inside this rect.
     */
    public boolean contains(Rect r) {
        return r.x >= x && r.y >= y && r.x + r.width <= x + width && r.y + r.height <= y + height;
    }
}
