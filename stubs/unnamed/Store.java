package unnamed;

/**
 * Stand-in for the outside purchase (billing) service that sells the full game.
 * Declarations only for now; written by the issue "Build, start class and platform layer".
 */
public class Store {

    public static boolean isPaid() { return false; }
    public static boolean purchase() { return false; }
}
