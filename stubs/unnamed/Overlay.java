package unnamed;

/**
 * Stand-in for the outside ad overlay service.
 * Declarations only for now; written by the issue "Build, start class and platform layer".
 */
public class Overlay {

    public static void setVisible(boolean visible) {}
    public static void show() {}
    public static void reset() {}
}
