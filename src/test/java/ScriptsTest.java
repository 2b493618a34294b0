/*
 * Drives the emulator from the main menu to the seventh row of the mission list and then plays
 * that level from the test. The loop polls GameScreen's static fields about every 20 ms for up to
 * a minute and presses one key per pass, depending on what the game shows. The latched flags
 * cutscene, ended and signed carry what has already happened from one pass to the next. The
 * captions are collected and checked once the screen leaves play, and the test then waits for the
 * return to the mission list.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** The reflexes mission's script: captions with a portrait (state 1), the sign of a choice (145/146), a cutscene (state 2 -> 3 -> play) that looks at an actor (113), its tracks, the option menu (5) and the end back to the mission list. */
public class ScriptsTest {
    @Test
    public void reflexesMissionRunsItsScript() throws Exception {
        Menus.toMainMenu();
        Emu.type("624120");                                                // opens every mission
        Emu.press(Emu.FIRE);
        Menus.pick(41);                                                    // select mission
        Emu.waitState(7, 3000);
        // Six RIGHT presses move the cursor from row 0 to row 6, which is the level index asserted
        // once play starts.
        for (int i = 0; i < 6; i++) Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        Emu.waitState(15, 3000);
        Emu.pressUntil(Emu.FIRE, "play", 30000, Menus.state(17, 1));
        assertEquals(6, GameScreen.levelIndex);
        assertNotNull("the speaker's portrait", GameScreen.speakerPortrait);
        boolean cutscene = false, ended = false, signed = false;
        StringBuffer captions = new StringBuffer();
        Sprite actor = Sprite.findById(10);
        long end = System.currentTimeMillis() + 60000;
        while (GameScreen.screenState == 17 && System.currentTimeMillis() < end) {
            // Both flags only latch. ended needs cutscene first, so a gameState of 0 seen before
            // the cutscene is not counted as its end.
            cutscene |= GameScreen.gameState == 2;
            ended |= cutscene && GameScreen.gameState == 0;
            // signed makes the digit 3 be pressed only once, even though choiceMode may stay set
            // over several passes.
            if (GameScreen.choiceMode && !signed) {
                int y = GameScreen.player.screenY - 96;              // where the sign of digit 3 is drawn
                assertTrue("the sign on the screen: " + y, y >= 0 && y < 300);
                Emu.press('3');
                signed = true;
            } else if (GameScreen.gameState == 1) {
                captions.append(GameScreen.textBlock).append('|');
                // The actor is only checked between the start of the cutscene and its end, against
                // a 240 by 320 screen.
                if (cutscene && !ended) {
                    assertTrue("the view stays on the actor the cutscene looks at",
                            actor.screenX >= 0 && actor.screenX < 240 && actor.screenY >= 0 && actor.screenY < 320);
                }
                Emu.press(Emu.FIRE);
            } else if (GameScreen.gameState == 5) {
                assertTrue("the cutscene ran and gave play back", ended);
                Emu.press(Emu.DOWN);
                Emu.press(Emu.FIRE);
            } else Thread.sleep(20);
        }
        // Each caption is followed by '|', so the search matches a caption that ends with text
        // 273. Text 274 must never have been shown.
        assertTrue(captions.toString(), captions.toString().indexOf(GameScreen.lookupText(258 + 15) + "|") >= 0);
        assertTrue(captions.toString(), captions.toString().indexOf(GameScreen.lookupText(258 + 16) + "|") < 0);
        Emu.waitState(23, 5000);
        Emu.pressUntil(Emu.FIRE, "the mission list", 20000, new Emu.Cond() { public boolean ok() { return GameScreen.screenState == 7; } });
    }
}
