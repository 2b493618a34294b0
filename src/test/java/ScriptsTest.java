import static org.junit.Assert.*;
import org.junit.Test;

/** Job 13: the reflexes mission's script: captions with a portrait (state 1), a cutscene (state 2 -> 3 -> play), its tracks, the option menu (5) and the end back to the mission list. */
public class ScriptsTest {
    @Test
    public void reflexesMissionRunsItsScript() throws Exception {
        Menus.toMainMenu();
        for (char c : "624120".toCharArray()) Emu.hold(c, 20);             // opens every mission
        Emu.press(Emu.FIRE);
        PauseTest.choose(41);                                              // select mission
        Emu.waitState(7, 3000);
        for (int i = 0; i < 6; i++) Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        Emu.waitState(15, 3000);
        Emu.pressUntil(Emu.FIRE, "play", 30000, PauseTest.state(17, 1));
        assertEquals(6, GameScreen.levelIndex);
        assertNotNull("the speaker's portrait", GameScreen.dialogImage);
        Emu.shot("caption");
        boolean cutscene = false, ended = false;
        long end = System.currentTimeMillis() + 60000;
        while (GameScreen.screenState == 17 && System.currentTimeMillis() < end) {
            cutscene |= GameScreen.gameState == 2;
            ended |= cutscene && GameScreen.gameState == 0;
            if (GameScreen.gameState == 1) Emu.hold(Emu.FIRE, 300);
            else if (GameScreen.gameState == 5) {
                assertTrue("the cutscene ran and gave play back", ended);
                Emu.shot("option-menu");
                Emu.hold(Emu.DOWN, 20);
                Emu.hold(Emu.FIRE, 20);
            } else Thread.sleep(30);
        }
        Emu.waitState(23, 5000);
        Emu.pressUntil(Emu.FIRE, "the mission list", 20000, new Emu.Cond() { public boolean ok() { return GameScreen.screenState == 7; } });
    }
}
