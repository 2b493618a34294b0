/*
 * Shared steps for the emulator-driven menu tests, which press keys through Emu and then wait on
 * GameScreen's static screenState, gameState and dialogShown. toMainMenu is the base every flow
 * starts from and newGame builds on it to reach play, while pick, loadTo, saved and inked act on
 * whatever screen is current. The state numbers match those the other tests assert: 3 after
 * start-up loading, 6 the main menu, 14 difficulty, 15 character select, 4 loading and 17 play.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

/** Shared steps of the menu tests: start to the main menu, pick an entry, start a game, read the saved record. */
public class Menus {
    /** Starts the game, answers the sound question with the default and passes the prompt. */
    public static void toMainMenu(String... args) throws Exception {
        // Up to 25 s for state 3, then the sound dialog must be shown before FIRE answers it; the
        // second FIRE passes the prompt into the main menu, state 6.
        Emu.start(args);
        Emu.waitState(3, 25000);
        waitDialog(true);
        Emu.press(Emu.FIRE);
        waitDialog(false);
        Emu.press(Emu.FIRE);
        Emu.waitState(6, 3000);
    }

    /** Start -> main menu -> New game -> difficulty -> character select (level chosen there) -> play, captions closed. */
    static void newGame(int level, String... args) throws Exception {
        toMainMenu(args);
        Emu.press(Emu.FIRE);
        Emu.waitState(14, 3000);
        Emu.press(Emu.FIRE);
        Emu.waitState(15, 3000);
        // The level is written into the static field while the character screen is up, before the
        // FIRE that starts loading, so the following load picks it up.
        GameScreen.levelIndex = level;
        Emu.press(Emu.FIRE);
        // FIRE is pressed repeatedly until screen 17 with game state 1, the opening caption, and
        // then until game state 0 once it has closed.
        Emu.pressUntil(Emu.FIRE, "play", 30000, state(17, 1));
        Emu.pressUntil(Emu.FIRE, "the opening caption closed", 10000, state(17, 0));
    }

    static Emu.Cond state(final int screen, final int game) {
        return new Emu.Cond() { public boolean ok() { return GameScreen.screenState == screen && GameScreen.gameState == game; } };
    }

    public static void waitDialog(final boolean shown) throws InterruptedException {
        Emu.waitFor("dialog " + shown, 3000, new Emu.Cond() { public boolean ok() { return GameScreen.dialogShown == shown; } });
    }

    /** Moves down the current list to the entry with text id key and confirms it. */
    public static void pick(int key) throws Exception {
        // Only the low 28 bits are compared, so a disabled entry can still be found; after ten
        // DOWN presses the loop gives up and the assertion fails if the entry was not reached.
        for (int i = 0; i < 10 && (GameScreen.entryKeys[GameScreen.selectedIndex] & 0xFFFFFFF) != key; i++) {
            Emu.press(Emu.DOWN);
        }
        assertEquals(key, GameScreen.entryKeys[GameScreen.selectedIndex] & 0xFFFFFFF);
        Emu.press(Emu.FIRE);
    }

    /** Waits for the loading screen to finish, passes its prompt and waits for the state. */
    public static void loadTo(int state) throws Exception {
        Emu.waitState(4, 3000);
        // The FIRE is sent only after finished turns true, since it is what passes the loading
        // prompt.
        Emu.waitFor("loaded", 30000, new Emu.Cond() { public boolean ok() { return GameScreen.finished; } });
        Emu.press(Emu.FIRE);
        Emu.waitState(state, 5000);
    }

    /** The game's one saved record, as the record store holds it now. */
    public static byte[] saved() throws Exception {
        // Opens the first listed store without creating one; closing it in finally runs even when
        // getRecord throws.
        RecordStore rs = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** True when some pixel in the rectangle is brighter than the dark menu backdrop. */
    public static boolean inked(int x, int y, int w, int h) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                int rgb = Emu.screen().getRGB(i, j);
                // The three channels are summed, and above 400 of a possible 765 counts as lit; a
                // mid grey of 140 per channel (420) counts, while 130 per channel (390) does not.
                if ((rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255) > 400) {
                    return true;
                }
            }
        }
        return false;
    }
}
