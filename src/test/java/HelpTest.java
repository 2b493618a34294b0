/*
 * Opens Help from the main menu and steps through the pages with LEFT and RIGHT, reading
 * GameScreen's page index and help text after each tap. It leaves with the right soft key and
 * waits for state 6.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** Help shows 11 pages that wrap, with the page counter, and returns to the menu. */
public class HelpTest {
    @Test
    public void helpPagesWrapAndShowTheirTexts() throws Exception {
        Menus.toMainMenu();
        Menus.pick(49);
        Emu.waitState(13, 3000);
        assertEquals(11, GameScreen.itemCount);
        // LEFT from page 0 wraps round to the last page, index 10.
        Emu.press(Emu.LEFT);
        assertEquals(10, GameScreen.selectedIndex);
        assertEquals("Between missions, visit the base to shop and rest. Use Go to base in the pause menu.", GameScreen.helpText);
        Emu.press(Emu.RIGHT);
        assertEquals(0, GameScreen.selectedIndex);
        // Seven taps from page 0 reach page 7.
        for (int i = 0; i < 7; i++) {
            Emu.press(Emu.RIGHT);
        }
        assertEquals("Items you can find or buy in the shop:", GameScreen.helpText);
        Emu.press(Emu.SOFT2);
        Emu.waitState(6, 3000);
    }
}
