package unnamed;

import static org.junit.Assert.*;
import static unnamed.Harness.*;

import java.lang.reflect.Field;
import org.junit.Test;

/**
 * The full game's jobs, with the purchase stand-in set to paid for this test alone: the
 * statistics, continuing a saved game from the main menu, quitting it, and a new game after that.
 */
public class GamePaidTest {

    @Test
    public void statisticsThenContinueSavedGameThenQuitThenNewGame() throws Exception {
        Field paid = Store.class.getDeclaredField("paid");
        paid.setAccessible(true);
        paid.setBoolean(null, true);
        GameCanvas c = start();
        toMainMenu();
        onLoop(() -> {
            assertFalse(GameController.trial);
            Board.setPlayers(2);
            Board.newGame();
            Board.startTurn();
        });
        key(5);
        key(5);
        key(1);
        waitState(70);
        onLoop(() -> assertTrue(c.text.toString().startsWith(Engine.getText(138).toString())));
        key(13);
        waitState(2);
        key(1);
        waitFor("saved game", () -> c.state == 13 && c.dialogOpen);
        onLoop(() -> assertEquals(0, Board.currentIndex()));
        key(18);
        for (int i = 0; i < 5; i++) {
            key(3);
        }
        key(1);
        key(1);
        waitState(2);
        onLoop(() -> assertFalse(c.inMenu));
        key(5);
        key(1);
        waitFor("new game question", () -> c.dialogOpen);
        key(1);
        waitState(7);
    }
}
