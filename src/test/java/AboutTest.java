import static org.junit.Assert.*;
import org.junit.Test;

/** Job 8: the credits scroll up with the version filled in; up speeds them, down reverses. */
public class AboutTest {
    @Test
    public void creditsScrollFasterAndBackwardsAndBackReturns() throws Exception {
        Menus.toMainMenu();
        Menus.pick(51);
        Emu.waitState(18, 3000);
        assertTrue(GameScreen.creditsText2, GameScreen.creditsText2.indexOf("VERSION " + BaseCanvas.midlet.getAppProperty("MIDlet-Version")) >= 0);
        int y = GameScreen.counter2;
        Thread.sleep(1000);
        int slow = y - GameScreen.counter2;
        assertTrue(slow > 0);
        y = GameScreen.counter2;
        Emu.hold(Emu.UP, 1000);
        assertTrue(y - GameScreen.counter2 > 2 * slow);
        Emu.shot("job8-credits");
        y = GameScreen.counter2;
        Emu.hold(Emu.DOWN, 500);
        assertTrue(GameScreen.counter2 > y);
        Emu.press(Emu.SOFT2);
        Emu.waitState(6, 3000);
    }
}
