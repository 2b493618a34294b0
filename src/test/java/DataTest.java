/*
 * Opens each level pack in turn and hands its entries to GameScreen's static loaders through
 * reflection, then checks the static fields they leave behind: cue script offsets, the player and
 * other entity records, and tile bytes against tileAttributes. The pack is closed at the end of
 * each pass, before the next is opened. A second test scans GameScreen's source for literal text
 * ids passed to the label functions and checks that each resolves to non-empty text in the loaded
 * string table.
 */
import static org.junit.Assert.*;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/** The generated data agrees with the code that reads it: levels through GameScreen's own loaders, and texts. */
public class DataTest {
    /**
     * Looks the method up by name and single parameter type; setAccessible lets it reach
     * non-public methods, and the null target works only because they are static.
     */
    static Object call(String name, Class<?> type, Object arg) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name, type);
        m.setAccessible(true);
        return m.invoke(null, arg);
    }

    @Test
    public void everyLevelPackParsesThroughTheGamesLoaders() throws Exception {
        assertEquals(14, GameScreen.levelNames.length);
        for (int level = 0; level < GameScreen.levelNames.length; level++) {
            String at = "level " + level;
            BaseCanvas.openPack(GameScreen.levelNames[level]);
            byte[] cues = BaseCanvas.readEntry(5);
            call("loadCinematicData", byte[].class, cues);
            // The offset stored at index cueCount marks where the last script ends, so it must
            // equal the entry's byte length.
            assertEquals(at + ": the cue scripts end where the entry ends", cues.length,
                    GameScreen.cueStarts[GameScreen.cueCount]);
            assertTrue(at + ": track 0 exists", GameScreen.cinematicCount > 0 && GameScreen.cinematicIds[0] == 0);

            // Entry 3 goes through unpackNibbles before the tile bytes of entry 1 are checked
            // against tileAttributes.
            call("unpackNibbles", byte[].class, BaseCanvas.readEntry(3));
            byte[] tiles = BaseCanvas.readEntry(1);
            for (int i = 0; i < tiles.length; i++) {
                // The & 255 reads the byte unsigned (0 to 255); 255 is the one value exempt from
                // the table bound.
                int tile = tiles[i] & 255;
                assertTrue(at + ": attribute for tile " + tile, tile == 255 || tile < GameScreen.tileAttributes.length);
            }

            // The list walked below is static and starts at Sprite.first, so it is emptied before
            // each level's entities are loaded.
            Sprite.clearEntities();
            call("loadEntities", byte[].class, BaseCanvas.readEntry(4));
            assertNotNull(at + ": a player record", GameScreen.player);
            assertEquals(at + ": the player is a playable character", 5, GameScreen.player.type);
            boolean enemy = false, cameraWall = false;
            for (Sprite s = Sprite.first; s != null; s = s.next) {
                enemy |= s.type == 6 || s.type == 11;
                cameraWall |= s.type == 4 && s.properties[0] == 8;
            }
            if (level == 11) assertTrue("the meter of level 11 has an enemy to measure", enemy);
            if (level == 8) {
                assertTrue("level 8 keeps a camera wall", cameraWall);
                assertTrue("the zone its script opens (129 50) is none", Sprite.findById(50).properties[0] != 8);
            }
            BaseCanvas.closePack();
        }
    }

    @Test
    public void everyTextIdTheScreensUseIsPresent() throws Exception {
        BaseCanvas.tryLoadStrings("/1", 0, 1);
        String code = new String(Files.readAllBytes(new File("src/main/java/GameScreen.java").toPath()), "UTF-8");
        // Only calls whose first argument is a literal number match; ids computed at run time are
        // not checked.
        Matcher m = Pattern.compile("(?:lookupText|showLabelById|showLabelWithChoice)\\((\\d+)").matcher(code);
        int seen = 0;
        while (m.find()) {
            int id = Integer.parseInt(m.group(1));
            if (id >= 258) continue;                         // 258 + p0: a level's own texts, loaded with the level
            String text = BaseCanvas.getLabel(id);
            assertTrue("text " + id, text != null && text.length() > 0);
            seen++;
        }
        // Guards against the pattern matching almost nothing, which would let the test pass while
        // checking nothing.
        assertTrue(seen > 50);
    }
}
