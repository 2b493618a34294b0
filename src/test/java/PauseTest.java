import static org.junit.Assert.*;
import org.junit.Test;

/** Job 15: the pause menu in play: resume, sound, help, the stats panel and restart from the checkpoint. */
public class PauseTest {

    static Emu.Cond state(final int screen, final int game) {
        return new Emu.Cond() { public boolean ok() { return GameScreen.screenState == screen && GameScreen.gameState == game; } };
    }

    /** From the start through New game, difficulty and character to play with the opening caption closed. */
    static void newGame(String... args) throws Exception {
        Menus.toMainMenu(args);
        Emu.press(Emu.FIRE);                                  // New game
        Emu.waitState(14, 3000);
        Emu.press(Emu.FIRE);                                  // difficulty
        Emu.waitState(15, 3000);
        Emu.press(Emu.FIRE);                                  // character
        Emu.pressUntil(Emu.FIRE, "play", 30000, state(17, 1));
        Emu.pressUntil(Emu.FIRE, "the opening caption closed", 10000, state(17, 0));
    }

    /** Keeps this run's record store in files under a fresh home folder, as a phone keeps it across starts. */
    static void fileRecords() {
        java.io.File home = new java.io.File("target/home-" + System.nanoTime());
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
    }

    /** Exit from the pause menu (dialog 35, yes), then start again as a phone does: a fresh VM, state from the record store. */
    static void quitAndRestart() throws Exception {
        Emu.press(Emu.SOFT1);
        Emu.waitState(10, 3000);
        choose(54);
        assertEquals("the exit question", 35, GameScreen.lastKey);
        Emu.press(Emu.UP);                                    // yes
        Emu.press(Emu.FIRE);
        Thread.sleep(500);
        assertTrue("Exit quit the MIDlet", BaseCanvas.stopped);
        BaseCanvas.stopped = false;
        GameScreen.flags = null;
        GameScreen.bonus = 0;
        GameScreen.moveCount = 0;
        Emu.start("--rms", "file");
        Emu.waitState(3, 20000);
    }

    static void choose(int entry) throws Exception {
        for (int i = 0; i < 8 && (GameScreen.entryKeys[GameScreen.bonus2] & 0xFFFFFFF) != entry; i++) Emu.press(Emu.DOWN);
        assertEquals(entry, GameScreen.entryKeys[GameScreen.bonus2] & 0xFFFFFFF);
        Emu.press(Emu.FIRE);
    }

    @Test
    public void pauseMenuEntries() throws Exception {
        newGame();
        Emu.press(Emu.SOFT1);
        Emu.waitState(10, 3000);
        Emu.shot("pause");
        assertEquals("no hub entry on the training level", -1, indexOf(52));
        choose(71);                                           // resume
        Emu.waitState(17, 3000);
        Emu.press(Emu.SOFT1);
        Emu.waitState(10, 3000);
        choose(25);                                           // sound
        Emu.waitState(12, 3000);
        Emu.shot("pause-sound");
        Emu.press(Emu.SOFT2);
        Emu.waitState(10, 3000);
        choose(49);                                           // help
        Emu.waitState(13, 3000);
        Emu.press(Emu.SOFT2);
        Emu.waitState(10, 3000);
        choose(40);                                           // main menu: restart from the checkpoint later
        assertEquals(73, GameScreen.lastKey);
        Emu.press(Emu.UP);                                    // yes
        Emu.press(Emu.FIRE);
        Emu.pressUntil(Emu.FIRE, "the main menu", 20000, new Emu.Cond() { public boolean ok() { return GameScreen.screenState == 6; } });
    }

    static int indexOf(int entry) {
        for (int i = 0; i < GameScreen.itemCount; i++) if ((GameScreen.entryKeys[i] & 0xFFFFFFF) == entry) return i;
        return -1;
    }
}
