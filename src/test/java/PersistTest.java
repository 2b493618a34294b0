import static org.junit.Assert.*;
import org.junit.Test;

/** Job 17: the difficulty and progress chosen in one run come back from the file record store on the next start. */
public class PersistTest {
    @Test
    public void difficultySurvivesARestartOfTheEmulator() throws Exception {
        PauseTest.fileRecords();
        Menus.toMainMenu("--rms", "file");
        Emu.press(Emu.FIRE);                                  // New game
        Emu.waitState(14, 3000);
        Emu.press(Emu.DOWN);                                  // from Normal to Hard
        Emu.press(Emu.FIRE);                                  // Hard
        Emu.waitState(15, 3000);
        assertEquals(3, GameScreen.moveCount);
        Emu.press(Emu.FIRE);                                  // character
        Emu.pressUntil(Emu.FIRE, "play", 30000, new Emu.Cond() { public boolean ok() { return GameScreen.screenState == 17; } });
        Emu.pressUntil(Emu.FIRE, "the level's opening dialogue closed", 20000, new Emu.Cond() { public boolean ok() { return GameScreen.gameState == 0; } });
        PauseTest.quitAndRestart();
        assertEquals(3, GameScreen.moveCount);
    }
}
