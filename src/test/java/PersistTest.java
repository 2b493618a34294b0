import static org.junit.Assert.*;
import java.io.File;
import org.junit.Test;

/** Job 17: the difficulty and progress chosen in one run come back from the file record store on the next start. */
public class PersistTest {
    @Test
    public void difficultySurvivesARestartOfTheEmulator() throws Exception {
        File home = new File("target/home-" + System.currentTimeMillis());
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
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
        Emu.press(Emu.SOFT1);                                 // pause
        Emu.waitState(10, 3000);
        Emu.press(Emu.UP);                                    // wraps to the last entry: exit
        Emu.press(Emu.FIRE);
        assertEquals("the exit question", 35, GameScreen.lastKey);
        Emu.press(Emu.UP);                                    // yes
        Emu.press(Emu.FIRE);
        Thread.sleep(500);
        assertTrue("Exit quit the MIDlet", BaseCanvas.stopped);
        // A phone starts the next run in a fresh VM: forget what this run holds in memory.
        BaseCanvas.stopped = false;
        GameScreen.moveCount = 0;
        GameScreen.flags = null;
        Emu.start("--rms", "file");
        Emu.waitState(3, 20000);
        assertEquals(3, GameScreen.moveCount);
    }
}
