/*
 * Drives GameScreen's private static menu helpers by reflection, with no emulator running, and
 * checks the rules they keep for scrolling lists, removing entries, yes/no dialogs, the mission
 * count and numbered placeholders. The helpers share static state: call invokes a static method by
 * its exact parameter types, key sets BaseCanvas.frameKey before calling a key handler so the
 * handler reads it as this frame's key, and list fills list slot 7 from a saved row. Results are
 * read straight from GameScreen's static fields, so each assertion depends on what the previous
 * step left behind.
 */
import static org.junit.Assert.*;
import java.lang.reflect.Method;
import org.junit.Test;

/** The rules the menus rest on, called directly on GameScreen's statics. */
public class MenuRulesTest {
    /**
     * getDeclaredMethod matches the exact parameter types, so primitive classes such as int.class
     * must be passed; a null receiver works only because every target is static, and an exception
     * thrown inside arrives wrapped in an InvocationTargetException.
     */
    static void call(String name, Class[] types, Object[] args) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        m.invoke(null, args);
    }

    /**
     * The key is written before the call so the handler sees it; it stays in frameKey until the
     * next key call overwrites it.
     */
    static void key(String method, int key) throws Exception {
        BaseCanvas.frameKey = key;
        call(method, new Class[0], new Object[0]);
    }

    static void list(int[] keys, int rows, int saved) throws Exception {
        // The saved row for list 7 is stored first; the assertions show setItemList restores it as
        // selectedIndex, so 6 gives 6 and a row past the end gives 0.
        GameScreen.selectionIndexes[7] = saved;
        call("setItemList", new Class[]{int.class, int[].class, int.class}, new Object[]{7, keys, rows});
    }

    @Test
    public void listScrollsWrapsAndSkipsDisabledEntries() throws Exception {
        // Eight entries, three visible rows, saved row 6: the window top bonusCount becomes 4 (6 -
        // 3 + 1), so rows 4 to 6 show.
        list(new int[]{1, 2, 3, 4, 5, 6, 7, 8}, 3, 6);
        assertEquals(6, GameScreen.selectedIndex);
        assertEquals(4, GameScreen.bonusCount);     // the saved row is the last visible one
        list(new int[]{1, 2, 3, 4, 5, 6, 7, 8}, 3, 9);
        assertEquals(0, GameScreen.selectedIndex);         // a saved row past the list falls back to 0
        // The sign bit marks entry 1 disabled while the text id stays in the low bits, which is
        // why the other tests mask with 0xFFFFFFF.
        GameScreen.entryKeys[1] |= 0x80000000;
        key("handleKeys", 2);
        assertEquals(2, GameScreen.selectedIndex);         // down skips the disabled row
        // Keys 14 and 2 carry the selection from 2 to 4, below the window of rows 0 to 2, so the
        // top moves to 2 (4 - 3 + 1).
        key("handleKeys", 14);
        key("handleKeys", 2);
        assertEquals(4, GameScreen.selectedIndex);
        assertEquals(2, GameScreen.bonusCount);     // scrolled to keep it visible
        // Keys 1, 8 and 1 bring the selection from 4 back to 0 in three steps because row 1 is
        // still disabled and skipped, and the window top follows it to 0.
        key("handleKeys", 1);
        key("handleKeys", 8);
        key("handleKeys", 1);
        assertEquals(0, GameScreen.selectedIndex);
        assertEquals(0, GameScreen.bonusCount);
        key("handleKeys", 1);                       // up from the top wraps to the last page
        assertEquals(7, GameScreen.selectedIndex);
        // The wrap lands on entry 7 with the window top at 5 (8 - 3), the last full page.
        assertEquals(5, GameScreen.bonusCount);
        key("handleKeys", 2);                       // down from the bottom wraps to the top
        assertEquals(0, GameScreen.selectedIndex);
        assertEquals(0, GameScreen.bonusCount);
    }

    @Test
    public void removeItemMarksOrDropsAnEntry() throws Exception {
        // Saved row 3 starts the selection on the last of the four entries.
        list(new int[]{70, 42, 41, 48}, 7, 3);
        // With false the entry stays in its slot and only gains the disabled bit, so itemCount
        // stays 4.
        call("removeItem", new Class[]{int.class, boolean.class}, new Object[]{41, false});
        assertEquals(4, GameScreen.itemCount);
        assertEquals(41 | 0x80000000, GameScreen.entryKeys[2]);
        // With true entry 0 is dropped and the later entries close the gap, so 42 moves to index 0
        // and 48 from index 3 to 2.
        call("removeItem", new Class[]{int.class, boolean.class}, new Object[]{70, true});
        assertEquals(3, GameScreen.itemCount);
        assertEquals(42, GameScreen.entryKeys[0]);
        assertEquals(48, GameScreen.entryKeys[2]);
        assertEquals(3, GameScreen.selectedIndex);
    }

    @Test
    public void yesNoDialogFlipsConfirmsAndCancels() throws Exception {
        // Fresh flags and an Actor in spriteSheets slot 3 give showLabelWithChoice the static
        // state it reads when called without the emulator.
        GameScreen.flags = new byte[64];
        GameScreen.spriteSheets = new Actor[20];
        GameScreen.spriteSheets[3] = new Actor();
        // Dialog 35 with cancel not allowed: key 19 leaves it open, then keys 8 and 5 close it
        // with choice 1.
        call("showLabelWithChoice", new Class[]{int.class, int.class, boolean.class}, new Object[]{35, 0, false});
        key("handleDialogInput", 19);                     // no cancel allowed here
        assertTrue(GameScreen.dialogShown);
        key("handleDialogInput", 8);
        key("handleDialogInput", 5);
        assertFalse(GameScreen.dialogShown);
        assertTrue(GameScreen.dialogClosed);
        assertEquals(1, GameScreen.choice);
        // With the third argument true, key 19 closes dialog 66 at once and sets choice 2.
        call("showLabelWithChoice", new Class[]{int.class, int.class, boolean.class}, new Object[]{66, 0, true});
        key("handleDialogInput", 19);
        assertFalse(GameScreen.dialogShown);
        assertEquals(2, GameScreen.choice);
    }

    @Test
    public void missionListEndsAtTheFirstLevelWithAClosedRequirement() throws Exception {
        // With every flag zero only the first mission is listed.
        GameScreen.flags = new byte[80];
        call("computeItemCount", new Class[0], new Object[0]);
        assertEquals(1, GameScreen.itemCount);      // level 1 needs flag 56
        GameScreen.flags[56] = 1;
        // Flag 56 plus flags 29 to 31 give four entries; the list stops before the next level,
        // which still needs flag 67.
        GameScreen.flags[29] = GameScreen.flags[30] = GameScreen.flags[31] = 1;
        call("computeItemCount", new Class[0], new Object[0]);
        assertEquals(4, GameScreen.itemCount);      // level 4 also needs flag 67
        // With every flag set no requirement closes the list, so it reaches its full ten entries.
        for (int i = 0; i < 80; i++) {
            GameScreen.flags[i] = 1;
        }
        call("computeItemCount", new Class[0], new Object[0]);
        assertEquals(10, GameScreen.itemCount);
    }

    @Test
    public void formatArgsFillsNumberedPlaceholders() {
        // The digit after %s picks the argument, and placeholders may repeat or come in any order;
        // text without a placeholder, a lone % and a %s with no digit after it all pass through
        // unchanged.
        assertEquals("b-a-b", GameScreen.formatArgs("%s1-%s0-%s1", new String[]{"a", "b"}));
        assertEquals("no args", GameScreen.formatArgs("no args", new String[0]));
        assertEquals("100%", GameScreen.formatArgs("100%", new String[]{"x"}));
        assertEquals("up 5%s", GameScreen.formatArgs("up 5%s", new String[]{"x"}));
    }
}
