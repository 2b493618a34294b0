/*
 * Starts a game by typing a key sequence and closes the dialog that opens. It then picks the
 * continue entry, waits for play to load and checks that level index 10 was loaded.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** Continue, shown once a game exists, loads the furthest unlocked level. */
public class ContinueTest {
    @Test
    public void continueLoadsTheFurthestUnlockedLevel() throws Exception {
        Menus.toMainMenu();
        Emu.type("232848");      // opens the first mission and starts a game
        Menus.waitDialog(true);
        Emu.press(Emu.FIRE);
        Menus.waitDialog(false);
        Menus.pick(70);
        Menus.loadTo(17);
        assertEquals(10, GameScreen.levelIndex);
    }
}
