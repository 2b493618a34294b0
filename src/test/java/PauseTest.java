/*
 * Checks the pause menu opened with SOFT1 during play: the stats panel's coins are drawn, there is
 * no entry 52 on level 0, and the resume, sound, help and main-menu entries each reach their
 * screen and come back. fileRecords and quitAndRestart support a restart from the record store:
 * one moves the record files into a new folder, the other leaves through the exit entry and starts
 * the emulator again with file-backed records.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** The pause menu in play: resume, sound, help, the stats panel and restart from the checkpoint. */
public class PauseTest {

    /** Keeps this run's record store in files under a fresh home folder, as a phone keeps it across starts. */
    static void fileRecords() {
        // nanoTime gives each call its own folder under target, so no records from an earlier run
        // are found there.
        java.io.File home = new java.io.File("target/home-" + System.nanoTime());
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
    }

    /** Exit from the pause menu (dialog 35, yes), then start again as a phone does: a fresh VM, state from the record store. */
    static void quitAndRestart() throws Exception {
        Emu.press(Emu.SOFT1);
        Emu.waitState(10, 3000);
        Menus.pick(54);
        assertEquals("the exit question", 35, GameScreen.dialogId);
        Emu.press(Emu.UP);                                    // yes
        Emu.press(Emu.FIRE);
        // Exit is seen as BaseCanvas.stopped; the flag and the statics that outlive the stop are
        // cleared by hand, so after the restart their values can only come from the record store.
        Emu.waitFor("Exit quit the MIDlet", 3000, new Emu.Cond() { public boolean ok() { return BaseCanvas.stopped; } });
        BaseCanvas.stopped = false;
        GameScreen.flags = null;
        GameScreen.coinCount = 0;
        GameScreen.difficulty = 0;
        // The file option makes the new start read the records written before the exit.
        Emu.start("--rms", "file");
        Emu.waitState(3, 20000);
    }

    @Test
    public void pauseMenuEntries() throws Exception {
        Menus.newGame(0);
        Emu.press(Emu.SOFT1);
        Emu.waitState(10, 3000);
        // The panel is checked by its pixels: some pixel in the 20 by 10 area at 70, 143 must be
        // lighter than the backdrop.
        Emu.waitFor("the coins on the stats panel, under the list", 3000, new Emu.Cond() {
            public boolean ok() { return Menus.inked(70, 143, 20, 10); } });
        assertEquals("no hub entry on the training level", -1, indexOf(52));
        Menus.pick(71);                                       // resume
        Emu.waitState(17, 3000);
        Emu.press(Emu.SOFT1);
        Emu.waitState(10, 3000);
        Menus.pick(25);                                       // sound
        Emu.waitState(12, 3000);
        Emu.press(Emu.SOFT2);
        Emu.waitState(10, 3000);
        Menus.pick(49);                                       // help
        Emu.waitState(13, 3000);
        Emu.press(Emu.SOFT2);
        Emu.waitState(10, 3000);
        Menus.pick(40);                                       // main menu: restart from the checkpoint later
        assertEquals(73, GameScreen.dialogId);
        Emu.press(Emu.UP);                                    // yes
        Emu.press(Emu.FIRE);
        // FIRE is pressed until the main menu shows, since prompts can come between.
        Emu.pressUntil(Emu.FIRE, "the main menu", 20000, new Emu.Cond() { public boolean ok() { return GameScreen.screenState == 6; } });
    }

    static int indexOf(int entry) {
        // The disabled bit is masked off, so a greyed entry still counts as present; -1 means the
        // entry is absent.
        for (int i = 0; i < GameScreen.itemCount; i++) if ((GameScreen.entryKeys[i] & 0xFFFFFFF) == entry) return i;
        return -1;
    }
}
