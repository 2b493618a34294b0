/*
 * Opens About from the main menu and checks that the credits text contains the MIDlet-Version
 * application property. It then measures the scroll speed three times through Emu.perSecond, with
 * no key, with UP held and with DOWN held, and leaves with the right soft key, waiting for state
 * 6.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** About: the credits scroll up with the version filled in; up speeds them, down reverses. */
public class AboutTest {
    @Test
    public void creditsScrollFasterAndBackwardsAndBackReturns() throws Exception {
        Menus.toMainMenu();
        Menus.pick(51);
        Emu.waitState(18, 3000);
        assertTrue(GameScreen.textBlock, GameScreen.textBlock.indexOf("VERSION " + BaseCanvas.midlet.getAppProperty("MIDlet-Version")) >= 0);
        // This is the baseline, and it must be positive, or the check that UP more than doubles it
        // proves nothing.
        int slow = rate(0);
        assertTrue(slow > 0);
        assertTrue(rate(Emu.UP) > 2 * slow);
        assertTrue(rate(Emu.DOWN) < 0);
        Emu.press(Emu.SOFT2);
        Emu.waitState(6, 3000);
    }

    /** How far the credits move up per second of play, with the key held (0: none). */
    static int rate(int key) throws Exception {
        // progress is negated so that upward movement counts as growth: normal scrolling gives a
        // positive rate and backward scrolling a negative one.
        return Emu.perSecond(key, new Emu.Value() { public int get() { return -GameScreen.progress; } });
    }
}
