/*
 * Walks the main menu before any game exists. It checks the entry count and keys, samples the
 * bottom strip of the screen for soft-key hints, and moves the selection up and down. It then
 * picks the exit entry twice, declining its dialog first and accepting the second time, and waits
 * for BaseCanvas.stopped.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** The main menu wraps, skips greyed entries, shows its soft-key hint and asks before exit. */
public class MainMenuTest {
    @Test
    public void wrapsSkipsGreyedEntriesShowsHintAndExitsOnYes() throws Exception {
        Menus.toMainMenu();
        // no game yet: Continue is gone, Select mission greyed
        assertEquals(6, GameScreen.itemCount);
        assertEquals(42, GameScreen.entryKeys[0]);
        // A negative entry key marks the greyed entry.
        assertTrue(GameScreen.entryKeys[1] < 0);
        assertTrue("left hint drawn at the bottom", Menus.inked(0, 300, 80, 20));
        assertFalse("no right hint", Menus.inked(160, 300, 80, 20));
        // UP from index 0 wraps round to the last entry, 5.
        Emu.press(Emu.UP);
        assertEquals(5, GameScreen.selectedIndex);
        Emu.press(Emu.DOWN);
        // The two DOWN taps go from 5 to 0 and then on to 2, passing over greyed index 1.
        Emu.press(Emu.DOWN);
        assertEquals("greyed entry skipped", 2, GameScreen.selectedIndex);
        Menus.pick(54);
        Menus.waitDialog(true);
        assertEquals(35, GameScreen.dialogId);
        Emu.press(Emu.FIRE);                // the default answer is No
        Menus.waitDialog(false);
        assertEquals(6, GameScreen.screenState);
        assertFalse(BaseCanvas.stopped);
        Menus.pick(54);
        Menus.waitDialog(true);
        Emu.press(Emu.UP);                  // to Yes
        Emu.press(Emu.FIRE);
        Emu.waitFor("the MIDlet ends", 3000, new Emu.Cond() { public boolean ok() { return BaseCanvas.stopped; } });
    }
}
