package unnamed;

/**
 * STAND-IN for an outside service: the purchase (billing) service that sells the full game. That
 * service can't be had here, so this stand-in always answers that the game is unpaid, and a
 * purchase changes nothing. Only a test may set the private field paid, by reflection, to try the
 * full game.
 */
public class Store {

    private static boolean paid;

    public static boolean isPaid() {
        return paid;
    }

    /**
     * Asks to buy the full game; the answer is whether it is paid, which nothing here changes.
     */
    public static boolean purchase() {
        return paid;
    }
}
