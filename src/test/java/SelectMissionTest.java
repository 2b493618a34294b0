/*
 * Unlocks the next mission with the code, closes its dialog and opens the mission list, which must
 * hold 4 entries. Row 1 is locked: it shows no left hint (-1), and FIRE leaves the screen on 7.
 * The cursor stops at row 0 when moved left, and that row loads into play as level 0.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** The mission list browses levels; a locked one cannot start, an open one loads to play. */
public class SelectMissionTest {
    @Test
    public void lockedMissionRefusesAndOpenMissionStarts() throws Exception {
        Menus.toMainMenu();
        Emu.type("232848");
        Menus.waitDialog(true);
        Emu.press(Emu.FIRE);
        Menus.waitDialog(false);
        Menus.pick(41);
        Emu.waitState(7, 3000);
        assertEquals(4, GameScreen.itemCount);
        Emu.press(Emu.RIGHT);
        assertEquals(1, GameScreen.levelListIndex);
        assertEquals(-1, GameScreen.leftHintId);
        Emu.press(Emu.FIRE);                // confirm on a locked mission: nothing happens
        assertEquals(7, GameScreen.screenState);
        Emu.press(Emu.LEFT);
        Emu.press(Emu.LEFT);                // the first row stops the cursor
        assertEquals(0, GameScreen.levelListIndex);
        Emu.press(Emu.FIRE);
        Emu.waitState(15, 3000);
        Emu.press(Emu.FIRE);
        Menus.loadTo(17);
        assertEquals(0, GameScreen.levelIndex);
    }
}
