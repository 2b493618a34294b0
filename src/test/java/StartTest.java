/*
 * Starts the MIDlet in the emulator and follows GameScreen through screen state 4 and then 3. It
 * waits for dialog 24 to show, answers it and the prompt after it, and ends on screen state 6.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** The MIDlet starts in the emulator and its frame loop runs GameScreen's first states. */
public class StartTest {
    @Test
    public void startsThroughLogoAndLoadingToTheSoundQuestionAndMainMenu() throws Exception {
        Emu.start();
        Emu.waitState(4, 5000);             // logo shown, then the loading screen
        Emu.waitState(3, 20000);            // boot assets loaded: the sound question
        // Reaching state 3 does not mean the dialog is already up, so dialogShown is polled on its
        // own.
        Emu.waitFor("the sound question", 3000, new Emu.Cond() { public boolean ok() { return GameScreen.dialogShown; } });
        assertEquals(24, GameScreen.dialogId);
        Emu.press(Emu.FIRE);                // answer it
        Emu.waitFor("dialog closed", 3000, new Emu.Cond() { public boolean ok() { return !GameScreen.dialogShown; } });
        Emu.press(Emu.FIRE);                // the blinking prompt
        Emu.waitState(6, 3000);
    }
}
