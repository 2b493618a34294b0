/*
 * Starts the emulator once, then holds the canvas's frame thread with hideNotify so the tests can
 * drive GameScreen's script machinery by hand with no frame running at the same time. It checks
 * the cue loader and background runner, the option menu's keys, condition chains, the shops, the
 * zone and control commands, the HUD's clip bars and command 132's transition table. All tests
 * share GameScreen's static state, such as flags, coins, gameState and the sprite made in start,
 * so each one resets what it relies on.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the level scripts rest on, called on the real GameScreen with its frame thread held. */
public class ScriptRulesTest {

    static BaseCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
        Emu.waitState(3, 20000);                     // texts and fonts loaded
        canvas = (BaseCanvas) Display.getDisplay(BaseCanvas.midlet).getCurrent();
        // The sleep gives a frame already under way time to finish before the tests touch shared
        // state.
        canvas.hideNotify();
        Thread.sleep(300);
        // Two counters and no player before Sprite.create makes the sprite the later tests rely
        // on.
        GameScreen.counterStates = new int[2];
        GameScreen.player = null;
        Sprite.create(new int[] {5, 0, 40, 40, 24});
    }

    static Object call(String name, Object arg) throws Exception {
        // The overload is chosen by the argument: none, a byte[] or an int; an Integer argument is
        // unboxed by invoke for the int parameter.
        Method m = arg == null ? GameScreen.class.getDeclaredMethod(name)
                : GameScreen.class.getDeclaredMethod(name, arg instanceof byte[] ? byte[].class : int.class);
        m.setAccessible(true);
        return arg == null ? m.invoke(null) : m.invoke(null, arg);
    }

    /**
     * Parameters a command does not use are passed as -1 throughout.
     */
    static void cmd(int id, int p0, int p1, int p2, int p3) { GameScreen.dispatchCommand(id, p0, p1, p2, p3); }

    /** Track 5, one plain cue: after 3 ticks opcodes 13 and 22 (stepped over by size) and 112 2 7 40; 2 ticks later 112 2 9 41. */
    static final byte[] CUES = {1, 5, 0, 1, 0, 0, 2, 0,
        3, 0, 3, 13, 1, 2, 3, 4, 5, 22, 1, 55, 112, 0, 2, 0, 7, 0, 40, 0, -1, -1,
        2, 0, 1, 55, 112, 0, 2, 0, 9, 0, 41, 0, -1, -1};

    @Test
    public void runnerCountsDelaysFromThePreviousCommandAndStepsOverOpcodesBySize() throws Exception {
        call("loadCinematicData", CUES);
        // cueStarts[1] equal to the array length shows the loader stepped through every cue by its
        // sizes to the end.
        assertEquals("the loader's sizes reach the end", CUES.length, GameScreen.cueStarts[1]);
        GameScreen.flags[40] = GameScreen.flags[41] = 0;
        call("startCinematicById", 5);
        for (int tick = 1; tick <= 6; tick++) {
            call("stepBackgroundCues", null);
            // The first delay of 3 counts from the start, so flag 40 becomes 7 on tick 4; the
            // second delay of 2 counts from that command, so flag 41 becomes 9 on tick 6.
            assertEquals("tick " + tick, tick >= 4 ? 7 : 0, GameScreen.flags[40]);
            assertEquals("tick " + tick, tick >= 6 ? 9 : 0, GameScreen.flags[41]);
        }
        assertFalse("the cue ended", GameScreen.cueActive[0]);
    }

    @Test
    public void optionMenuMovesWithWrapAndStartsTheChosenEntrysTrack() throws Exception {
        call("loadCinematicData", CUES);
        // The second number of each row is the track an entry starts, so entry 2 starts track 5,
        // the one CUES holds.
        GameScreen.options = new int[][] {{259, 3}, {260, 5}};
        GameScreen.optionCount = 2;
        GameScreen.selectedOption = 0;
        GameScreen.returnState = 0;
        GameScreen.gameState = 5;
        int[] keys = {-1, -1, -2, -5};              // up wraps to the last entry, down back to the first, fire
        // With two entries every step changes the selection: the keys -1, -1 and -2 give 1, 0 and
        // 1.
        int[] expect = {1, 0, 1, 1};
        for (int i = 0; i < keys.length; i++) {
            canvas.keyPressed(keys[i]);
            canvas.keyReleased(keys[i]);
            // latchKeys turns the press and release into this frame's key before
            // updateSelectionMenu reads it.
            BaseCanvas.latchKeys();
            // The track is checked idle just before fire, so the final assertion proves the choice
            // started it.
            if (i == 3) assertFalse(GameScreen.cueActive[0]);
            call("updateSelectionMenu", null);
            if (i < 3) assertEquals(expect[i], GameScreen.selectedOption);
        }
        assertEquals("back to play", 0, GameScreen.gameState);
        assertTrue("entry 2 started track 5", GameScreen.cueActive[0]);
    }

    @Test
    public void conditionChainsAndThenOr() {
        // AND: 5 == 5 and 1 < 5 hold, 1 > 5 fails: 108 is skipped, 110 runs
        cmd(103, 0, -1, -1, -1); cmd(104, 2, 5, -1, -1); cmd(105, 2, 5, -1, -1); cmd(106, 0, -1, -1, -1);
        assertTrue(GameScreen.conditionTrue);
        // Left becomes 1 while right stays 5, so 1 < 5 keeps the chain true.
        cmd(104, 2, 1, -1, -1); cmd(106, 2, -1, -1, -1);
        assertTrue(GameScreen.conditionTrue);
        cmd(106, 3, -1, -1, -1);
        cmd(106, 2, -1, -1, -1);
        assertFalse("one failure ends an AND chain", GameScreen.conditionTrue);
        // 108 runs its command only when the chain held and 110 only when it failed; here both run
        // 112 with mode 2, writing a value to a flag.
        cmd(108, 112, 2, 1, 42); cmd(110, 112, 2, 2, 43);
        assertEquals(0, GameScreen.flags[42]);
        assertEquals(2, GameScreen.flags[43]);
        // OR: 1 == 5 fails, 1 < 5 holds, a later failure keeps it; operands from flags and counters
        cmd(103, 1, -1, -1, -1); cmd(106, 0, -1, -1, -1);
        assertFalse(GameScreen.conditionTrue);
        cmd(106, 2, -1, -1, -1); cmd(106, 3, -1, -1, -1);
        assertTrue(GameScreen.conditionTrue);
        // 128 with mode 2 sets counter 1 to 43, and 112 with mode 5 copies counter 1 into flag 44.
        cmd(128, 2, 43, 1, -1); cmd(112, 5, 1, 44, -1);
        // Operand mode 4 reads a flag and mode 5 a counter, so this compares flags[43], 2, with
        // counter 1, 43.
        cmd(103, 0, -1, -1, -1); cmd(104, 4, 43, -1, -1); cmd(105, 5, 1, -1, -1); cmd(106, 0, -1, -1, -1);
        assertFalse("flags[43] (2) is not counter 1 (43)", GameScreen.conditionTrue);
        assertEquals(43, GameScreen.flags[44]);
        // Only the left operand is set; the right one is still counter 1's 43, which flags[44]
        // equals.
        cmd(103, 0, -1, -1, -1); cmd(104, 4, 44, -1, -1); cmd(106, 0, -1, -1, -1);
        assertTrue(GameScreen.conditionTrue);
        cmd(128, 4, 44, 0, -1);
        assertEquals("mode 4 copies a flag into a counter", 43, GameScreen.counterStates[0]);
    }

    @Test
    public void shopChargesItsPricesAndRefusesPastCoinsOrLimits() {
        Sprite.inventory[2] = 0;
        // Row 0 costs 50 (130 to 80) and sets flag 58 instead of filling an inventory slot.
        GameScreen.coinCount = 130;
        cmd(151, 0, -1, -1, -1);
        assertEquals(80, GameScreen.coinCount);
        assertEquals(1, GameScreen.flags[58]);
        cmd(151, 3, -1, -1, -1);                     // grenade, 75
        assertEquals(5, GameScreen.coinCount);
        assertEquals(1, Sprite.inventory[2]);
        // A refused buy leaves the coins as they are, sets textBlock to text 230 and opens a
        // caption, gameState 1.
        cmd(151, 4, -1, -1, -1);                     // darts, 100: too few coins
        assertEquals(5, GameScreen.coinCount);
        assertEquals(GameScreen.lookupText(230), GameScreen.textBlock);
        assertEquals(1, GameScreen.gameState);
        GameScreen.coinCount = 500;
        Sprite.inventory[2] = Sprite.getItemLimit(2, 3);
        cmd(151, 3, -1, -1, -1);                     // grenades full
        assertEquals(500, GameScreen.coinCount);
        assertEquals(GameScreen.lookupText(231), GameScreen.textBlock);
        GameScreen.coinCount = 990;
        // Command 152 adds 20 but caps the coins at 999, so 990 gives 999.
        cmd(152, 20, -1, -1, -1);
        assertEquals(999, GameScreen.coinCount);
        // The caption opened above is closed so later tests start in play.
        GameScreen.gameState = 0;
    }

    @Test
    public void campShopRowsGiveTheirItemsOnceFlag58ReportsThePurchase() throws Exception {
        // Entry 5 of level 1's pack is read as cue data; the pack is closed right after because
        // only the loaded cues are needed.
        BaseCanvas.openPack(GameScreen.levelNames[1]);
        call("loadCinematicData", BaseCanvas.readEntry(5));
        BaseCanvas.closePack();
        Sprite.inventory[11] = 0;
        GameScreen.coinCount = 60;
        for (int i = 0; i < 2; i++) {                // row 0, 50 coins: with 60 coins, then with 10
            GameScreen.gameState = 0;
            call("startCinematicById", 10);
            // One runner step per start: the first pass pays 50 and gives 5 of item 11, the
            // second, with 10 coins left, is refused with text 230.
            call("stepBackgroundCues", null);
        }
        assertEquals(10, GameScreen.coinCount);
        assertEquals(5, Sprite.inventory[11]);
        assertEquals(GameScreen.lookupText(230), GameScreen.textBlock);
        GameScreen.gameState = 0;
    }

    @Test
    public void openingAZoneWithNoSpriteOfThatIdDoesNothing() {
        assertNull(Sprite.findById(77));
        // Id 77 has no sprite, so the command has to return without throwing.
        cmd(129, 77, 5, -1, -1);
    }

    @Test
    public void controlSwitchesAgainOnceTheLevelIsLoadedAgain() {
        Sprite player = GameScreen.player;
        // A second sprite with id 31; command 139 with p1 31 makes it the player.
        Sprite other = Sprite.create(new int[] {5, 31, 60, 40, 24});
        cmd(139, -1, 31, -1, -1);
        assertSame(other, GameScreen.player);
        GameScreen.player = player;              // a new life: the player again, as the level's load gives it
        // After Sprite.initLevel the same command switches control again, as a reloaded level
        // needs.
        Sprite.initLevel();
        cmd(139, -1, 31, -1, -1);
        assertSame("the switch happens again", other, GameScreen.player);
        GameScreen.player = GameScreen.activeCharacter = player;
        // The original player is restored and the second sprite deactivated so later tests see the
        // starting control.
        other.active = false;
    }

    @Test
    public void clipBarsLieInsideTheHudsClip() {
        // Two frames, 24 and 86 (62 apart), each drawn into a fresh 240 by 320 image clipped to
        // the HUD's clip area.
        for (int frame = 24; frame <= 86; frame += 62) {
            Image image = Image.createImage(240, 320);
            Graphics g = image.getGraphics();
            g.setClip(141, 287, 20, 8);              // the HUD's clip for a part-full clip
            // A new mutable image starts all white, so any pixel not pure white afterwards is the
            // bar; over 100 of the 160 clipped pixels must be drawn.
            GameScreen.spriteSheets[9].drawFrame(g, frame, 137, 320, 0);
            int[] bar = new int[20 * 8];
            image.getRGB(bar, 0, 20, 141, 287, 20, 8);
            int drawn = 0;
            for (int i = 0; i < bar.length; i++) if ((bar[i] & 0xFFFFFF) != 0xFFFFFF) drawn++;
            assertTrue("frame " + frame, drawn > 100);
        }
    }

    @Test
    public void transitionTableOfCommand132() {
        // Each row is p0, p1 and then the expected mode, timer and length: 0 and 3 give mode 9
        // with 5 and 5, while 2 and 7 give mode 11 with 10 and 10.
        int[][] cases = {{0, 3, 9, 5, 5}, {1, 8, 22, 4, 5}, {0, 42, 5, 4, 4}, {1, 0, 1, 4, 4}, {2, 7, 11, 10, 10}};
        for (int[] c : cases) {
            cmd(132, c[0], c[1], -1, -1);
            assertArrayEquals(new int[] {c[2], c[3], c[4]}, new int[] {GameScreen.transitionMode, GameScreen.transitionTimer, GameScreen.transitionLength});
        }
    }
}
