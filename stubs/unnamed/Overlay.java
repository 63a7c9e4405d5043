package unnamed;

/**
 * STAND-IN for an outside service: the ad overlay that the phone's store shows around pauses and
 * menus of the trial. That service can't be had here, so this stand-in only keeps whether the
 * overlay should be visible and draws nothing.
 */
public class Overlay {

    /** Whether the overlay should be showing now. */
    static boolean visible;

    public static void setVisible(boolean show) {
        visible = show;
    }

    /**
     * Shows the overlay at once (the free-trial screen).
     */
    public static void show() {
        visible = true;
    }

    /**
     * Back to the start state of a new game: hidden.
     */
    public static void reset() {
        visible = false;
    }
}
