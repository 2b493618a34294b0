/*
 * Clears the stored records and starts level 0 with file-backed records. While in play, it taps
 * FIRE through captions and, at the choice dialog, moves down and confirms. After the results
 * screen it checks the coins and taps through to level 1. It then quits and restarts to check that
 * the coins and difficulty were read back from storage.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** The training level's script runs to its end (114), the level-complete screen saves, a key goes on to level 1, and the coins and the difficulty come back on the next start. */
public class LevelCompleteTest {
    @Test
    public void trainingLevelCompletesSavesAndContinues() throws Exception {
        PauseTest.fileRecords();
        // File records keep the save across the restart further down.
        Menus.newGame(0, "--rms", "file");
        long end = System.currentTimeMillis() + 60000;
        boolean chose = false;
        // The loop ends when play leaves state 17 or after 60 seconds; chose tells which of the
        // two happened.
        while (GameScreen.screenState == 17 && System.currentTimeMillis() < end) {
            if (GameScreen.gameState == 1) Emu.press(Emu.FIRE);            // page the captions
            else if (GameScreen.gameState == 5) {                          // "What now?": end the mission
                Emu.press(Emu.DOWN);
                Emu.press(Emu.FIRE);
                chose = true;
            } else Thread.sleep(20);
        }
        assertTrue(chose);
        Emu.waitState(23, 3000);
        int coins = GameScreen.coinCount;
        assertEquals("125 picked up, 50 for the secret found", 175, coins);
        Emu.pressUntil(Emu.FIRE, "level 1 in play", 30000, Menus.state(17, 1));
        assertEquals(1, GameScreen.levelIndex);
        Emu.pressUntil(Emu.FIRE, "the caption closed", 10000, Menus.state(17, 0));
        PauseTest.quitAndRestart();
        assertEquals(coins, GameScreen.coinCount);
        assertEquals("the difficulty, Normal", 2, GameScreen.difficulty);
    }
}
