/*
 * Runs the options screen (state 8) with its sound (9) and difficulty (14) screens from the main
 * menu and checks that each change reaches the save record, byte 1 for sound and byte 8 for
 * difficulty. Difficulty stays greyed until a game exists, so the test types a key sequence on the
 * main menu that opens a dialog and makes one exist, then sets Hard and resets progress through
 * dialogs 66 and 67.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** Options set the sound and the difficulty, saved, and reset the progress after asking. */
public class OptionsTest {
    @Test
    public void soundDifficultyAndResetAreSaved() throws Exception {
        Menus.toMainMenu();
        Menus.pick(48);
        Emu.waitState(8, 3000);
        // A negative key is the sign-bit disabled mark, here on entry 1.
        assertTrue("difficulty greyed without a game", GameScreen.entryKeys[1] < 0);
        Menus.pick(25);
        Emu.waitState(9, 3000);
        Menus.pick(31);
        Emu.waitState(8, 3000);
        // Entry 31 writes 0 to byte 1 and leaves channel 0 silent; entry 30 writes 1.
        assertEquals(0, Menus.saved()[1]);
        assertFalse(ButtonStyle.isPlaying(0));
        Menus.pick(25);
        Emu.waitState(9, 3000);
        Menus.pick(30);
        Emu.waitState(8, 3000);
        assertEquals(1, Menus.saved()[1]);
        Emu.press(Emu.SOFT2);
        Emu.waitState(6, 3000);
        Emu.type("232848");      // now a game exists
        Menus.waitDialog(true);
        Emu.press(Emu.FIRE);
        Menus.waitDialog(false);
        GameScreen.flags[44] = 7;           // a stock word saved in play (item 11 = 7)
        Menus.pick(48);
        Emu.waitState(8, 3000);
        Menus.pick(56);
        Emu.waitState(14, 3000);
        Menus.pick(59);
        Menus.waitDialog(true);
        // Entry 59 saves difficulty 3 at once, while its confirmation label is still showing and
        // before FIRE closes it.
        assertEquals("Difficulty set to Hard.", GameScreen.currentLabel);
        assertEquals(3, Menus.saved()[8]);
        assertEquals("no player in the menus: the saved stock stays", 7, Menus.saved()[44]);
        Emu.press(Emu.FIRE);
        Emu.waitState(8, 3000);
        Menus.pick(63);
        Menus.waitDialog(true);
        assertEquals(66, GameScreen.dialogId);
        Emu.press(Emu.FIRE);                // No keeps the progress
        Menus.waitDialog(false);
        assertEquals(3, Menus.saved()[8]);
        Menus.pick(63);
        Menus.waitDialog(true);
        // Yes resets the progress: bytes 8 and 56 of the record are 0 while dialog 67 is up, and
        // its FIRE leads back to state 3.
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        Menus.waitDialog(true);
        assertEquals(67, GameScreen.dialogId);
        assertEquals(0, Menus.saved()[8]);
        assertEquals(0, Menus.saved()[56]);
        Emu.press(Emu.FIRE);
        Emu.waitState(3, 3000);
    }
}
