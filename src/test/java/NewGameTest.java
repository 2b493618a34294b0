/*
 * Walks the New game flow in the emulator: backing out of difficulty, picking Normal, sliding to
 * the second character, loading level 0, then returning to the main menu through pause. Once a
 * game exists New game first shows dialog 38, where No stays on the main menu and Yes goes on to
 * difficulty.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** New game goes difficulty, character, loading, play; with a game in progress it asks first. */
public class NewGameTest {
    @Test
    public void newGameRunsThroughDifficultyAndCharacterToPlayAndAsksOnceAGameExists() throws Exception {
        Menus.toMainMenu();
        Menus.pick(42);
        Emu.waitState(14, 3000);
        Emu.press(Emu.SOFT2);               // backing out of the difficulty screen
        Emu.waitState(6, 3000);
        // Backing out leaves difficulty at 0, never chosen.
        assertEquals(0, GameScreen.difficulty);
        Menus.pick(42);
        Emu.waitState(14, 3000);
        Menus.pick(58);                     // Normal
        Emu.waitState(15, 3000);
        // Entry 58 sets difficulty 2, which is saved to byte 8 of the record by the time loading
        // starts.
        assertEquals(2, GameScreen.difficulty);
        Emu.press(Emu.RIGHT);
        // FIRE waits until scrollDirection is back to 0, so the choice falls on character 1 and
        // not on a slide still under way.
        Emu.waitFor("the slide to the next character", 3000, new Emu.Cond() { public boolean ok() { return GameScreen.scrollDirection == 0; } });
        Emu.press(Emu.FIRE);
        Emu.waitState(4, 3000);
        assertEquals(1, GameScreen.selectedCharacter);
        assertEquals(2, Menus.saved()[8]);  // difficulty
        Menus.loadTo(17);
        assertEquals(0, GameScreen.levelIndex);
        Emu.pressUntil(Emu.SOFT1, "the pause menu, once play has run 10 frames", 10000, new Emu.Cond() {
            public boolean ok() { return GameScreen.screenState == 10; } });    // pause, then back to the main menu
        Menus.pick(40);
        Menus.waitDialog(true);
        // UP moves the pause dialog to yes before FIRE, and the load then ends on the main menu,
        // state 6.
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        Menus.loadTo(6);
        Menus.pick(42);
        Menus.waitDialog(true);
        assertEquals(38, GameScreen.dialogId);
        Emu.press(Emu.FIRE);                // No keeps the game
        Menus.waitDialog(false);
        assertEquals(6, GameScreen.screenState);
        Menus.pick(42);
        Menus.waitDialog(true);
        // Yes this time gives up the running game and opens difficulty.
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        Emu.waitState(14, 3000);
    }
}
