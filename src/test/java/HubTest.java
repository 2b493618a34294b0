/*
 * Starts a game at level 1 and opens the pause menu with the left soft key. It then picks the base
 * entry, confirms the dialog with UP and FIRE, and taps FIRE until play resumes. Finally it checks
 * that the loaded level is the one baseLevels lists for level 1.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** From a mission reached through the missions in order, the pause menu goes to the base (dialog 75). */
public class HubTest {
    @Test
    public void pauseMenuGoesToTheBase() throws Exception {
        Menus.newGame(1);
        // A negative entry would mean the level has no base, which the next line rejects.
        int base = GameScreen.baseLevels[1];
        assertTrue("level 1 has a base", base >= 0);
        Emu.press(Emu.SOFT1);
        Emu.waitState(10, 3000);
        Menus.pick(52);                                       // go to base
        Menus.waitDialog(true);
        assertEquals(75, GameScreen.dialogId);
        Emu.press(Emu.UP);                                    // yes
        Emu.press(Emu.FIRE);
        Emu.pressUntil(Emu.FIRE, "the base in play", 30000, Menus.state(17, 0));
        assertEquals(base, GameScreen.levelIndex);
    }
}
