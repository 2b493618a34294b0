/*
 * Types the two key sequences in the main menu and checks the game's state after each one. A wrong
 * digit resets unlockCodeProgress to 0 before anything is saved. The full first code shows its
 * label, saves byte 56 and sets difficulty 1, and it changes entryKeys. Its dialog is closed
 * before the second code is typed, which saves byte 57 and sets flag 36.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** The two key sequences in the main menu unlock the next mission, then all of them. */
public class UnlockCodeTest {
    @Test
    public void codesUnlockTheNextMissionThenEveryMissionWithTheirMessages() throws Exception {
        Menus.toMainMenu();
        Emu.type("23248");
        Emu.type("1");                          // a wrong key starts the sequence over
        assertEquals(0, GameScreen.unlockCodeProgress);
        assertEquals(0, GameScreen.flags[56]);
        Emu.type("232848");
        Menus.waitDialog(true);
        assertEquals("Training unlocked!", GameScreen.currentLabel);
        assertEquals(1, Menus.saved()[56]);
        assertEquals(1, GameScreen.difficulty);
        Emu.press(Emu.FIRE);
        Menus.waitDialog(false);
        assertEquals(70, GameScreen.entryKeys[0]);   // Continue shown, Select mission open
        assertEquals(41, GameScreen.entryKeys[2]);
        Emu.type("624120");
        Menus.waitDialog(true);
        assertEquals("All missions unlocked!", GameScreen.currentLabel);
        assertEquals(1, Menus.saved()[57]);
        assertEquals(1, GameScreen.flags[36]);
    }
}
