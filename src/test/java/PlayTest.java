import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 10, 11, 12 and 18 played in level 0 with the keys, in order, in one emulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /** Start -> main menu -> New game -> difficulty -> character select (level chosen there) -> play. */
    static void newGame(int level) throws Exception {
        Menus.toMainMenu();
        Emu.press(Emu.FIRE);
        Emu.waitState(14, 3000);
        Emu.press(Emu.FIRE);
        Emu.waitState(15, 3000);
        GameScreen.levelIndex = level;
        Emu.press(Emu.FIRE);
        Emu.waitFor("the level loaded", 30000, new Emu.Cond() { public boolean ok() { return GameScreen.finished; } });
        Emu.press(Emu.FIRE);
        Emu.waitState(17, 5000);
        page();
    }

    /** Pages through any open dialogue caption. */
    static void page() throws Exception {
        for (int i = 0; i < 25; i++) {
            if (GameScreen.gameState == 1) {
                Emu.press(Emu.FIRE);
            }
            Thread.sleep(80);
        }
    }

    static Sprite player() {
        return GameScreen.armorStyle;
    }

    static int x() { return player().posX >> 8; }
    static int y() { return player().posY >> 8; }

    @BeforeClass
    public static void start() throws Exception {
        newGame(0);
    }

    @Test
    public void a_job10_walkInEightDirectionsWallsBlockCameraFollows() throws Exception {
        assertEquals(0, GameScreen.gameState);
        Emu.shot("play-start");
        int x0 = x(), y0 = y();
        Emu.press(51);                                   // key 3: north-east
        assertTrue(x() > x0 && y() < y0);
        Emu.hold(Emu.RIGHT, 1500);                       // the wall at tile column 8 (x 128) stops it
        assertTrue(x() > 128 - 6 - 5 && x() <= 128 - 6);
        assertTrue(ButtonStyle.getLayerX(1) > 0);        // the camera leads to the right
        Emu.shot("play-wall");
        Emu.hold(Emu.DOWN, 600);                         // walks south onto the two pickups below the start
        page();
        Emu.hold(Emu.LEFT, 900);
        page();
        Emu.hold(Emu.DOWN, 1400);
        page();
        assertTrue(y() > 120);
        assertTrue(ButtonStyle.getLayerY(1) > 0);        // the map scrolled down with the player
        Emu.shot("play-walked");
        assertEquals("the script unlocked the minimap", 1, GameScreen.flags[40]);
        int green = 0;                                   // the minimap's green, where the map is grey
        for (int j = 0; j < 48; j++)
            for (int i = 182; i < 232; i++) {
                int p = Emu.screen().getRGB(i, j);
                if ((p >> 8 & 255) - (p & 255) > 64) green++;
            }
        assertTrue("the minimap is drawn", green > 100);
    }

    @Test
    public void b_job12_pickupsAddItemsUpToTheLimitAndCoins() throws Exception {
        assertNull(Sprite.findById(80));                 // both pickups taken on the walk
        assertNull(Sprite.findById(81));
        assertEquals(Sprite.getItemLimit(2, 3), Sprite.inventory[2]);
        assertEquals(Sprite.inventory[2], player().hudIcons[1]);
        assertEquals(100 + 25 + 20, GameScreen.bonus);   // the script's 100 and 25, the pickup's 20
    }

    @Test
    public void c_job11_fireReloadEnemyDiesPlayerDiesAndReloads() throws Exception {
        final Sprite enemy = Sprite.findById(60);
        Emu.waitFor("the level's alert over", 15000, new Emu.Cond() { public boolean ok() { page0(); return !GameScreen.hasAlert; } });
        enemy.posX = 300 << 8;                           // both in the open row 15, 48 px apart
        enemy.posY = player().posY = 248 << 8;
        player().posX = 252 << 8;
        Emu.press(Emu.RIGHT);
        player().weaponInfo[1] = 0;
        Emu.press(Emu.FIRE);                             // empty clip: reload
        assertEquals(132, player().state);
        Emu.waitFor("reloaded", 2000, new Emu.Cond() { public boolean ok() { return player().weaponInfo[1] > 0; } });
        int rounds = player().weaponInfo[2];
        for (int i = 0; i < 6 && !enemy.dead; i++) {
            Emu.press(Emu.FIRE);
            Thread.sleep(200);
        }
        assertTrue(enemy.dead);
        assertEquals(rounds - 3, player().weaponInfo[2]);
        assertTrue(player().health < player().maxHealth); // it fought back
        Emu.shot("play-fight");
        Sprite other = Sprite.findById(61);              // the second enemy finishes the player
        other.posX = 300 << 8;
        other.posY = 248 << 8;
        player().health = 1;
        final Sprite old = player();
        Emu.waitFor("death and the reload from the checkpoint", 20000, new Emu.Cond() {
            public boolean ok() { page0(); return player() != null && player() != old && GameScreen.animationStep2 == 0; } });
        assertEquals(56, x());                           // checkpoint marker 20
        assertEquals(72, y());
        assertEquals(player().maxHealth, player().health);
        assertFalse(Sprite.findById(60).dead);
        Emu.shot("play-reloaded");
    }

    static void type(int[] keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            Emu.press(keys[i]);
        }
    }

    @Test
    public void d_job18_cheatCodesToggleNoDamageAndSoundOff() throws Exception {
        int[] noDamage = {54, 50, 52, 49, 50, 48};      // 6 2 4 1 2 0
        Emu.waitFor("free play", 10000, new Emu.Cond() { public boolean ok() { page0(); return GameScreen.gameState == 0; } });
        type(noDamage);
        assertTrue(GameScreen.cheatMode);
        final Sprite enemy = Sprite.findById(61);
        enemy.posX = player().posX + (40 << 8);
        enemy.posY = player().posY;
        final int health = player().health;
        Emu.waitFor("the enemy attacking", 5000, new Emu.Cond() { public boolean ok() { page0(); return enemy.isEngaged(); } });
        Thread.sleep(2500);
        assertEquals(health, player().health);
        type(noDamage);
        assertFalse(GameScreen.cheatMode);
        Emu.waitFor("damage again", 5000, new Emu.Cond() { public boolean ok() { page0(); return player().health < health; } });

        int[] soundOff = {50, 56, 55, 56, 51, 51};     // 2 8 7 8 3 3
        type(soundOff);
        assertTrue(GameScreen.mute);
        ButtonStyle.stop(0);
        ButtonStyle.play(0, 0, 0, 100, 3);               // the music does not start
        assertFalse(ButtonStyle.isPlaying(0));
        type(soundOff);
        ButtonStyle.play(0, 0, 0, 100, 3);
        assertTrue(ButtonStyle.isPlaying(0));
    }

    @Test
    public void e_rules() throws Exception {
        // entity record: type, id, x px, y px, n, then n params
        Sprite s = Sprite.create(new int[]{6, 77, 40, 24, 6, 1234, 0, 0, 0, 0, 9});
        assertEquals(6, s.type);
        assertEquals(77, s.groupId);
        assertEquals(40 << 8, s.posX);
        assertEquals(9, s.statusFlags[5]);
        assertSame(s, Sprite.findById(77));
        s.active = false;

        // keys to the 8 directions: one key, or two neighbours together for a diagonal
        Emu.display().keyPressed(Emu.UP);
        Emu.display().keyPressed(Emu.RIGHT);
        Thread.sleep(100);
        assertTrue(GameScreen.isActionHeld(1));
        Emu.display().keyReleased(Emu.UP);
        Emu.display().keyReleased(Emu.RIGHT);
        Thread.sleep(100);
        assertFalse(GameScreen.isActionHeld(1));

        // walls at tile edges: level 0's wall column 8 is x 128..143 from row 2
        assertFalse(GameScreen.isTileBlocked(127, 56, 8));
        assertTrue(GameScreen.isTileBlocked(128, 56, 8));
        assertTrue(GameScreen.isTileBlocked(0, 100, 8));

        // the camera's layer stays inside the 512 x 512 map
        ButtonStyle.setLayerPosition(1, -50, 900);
        assertEquals(0, ButtonStyle.getLayerX(1));
        assertEquals(512 - 320, ButtonStyle.getLayerY(1));

        // items: capped at the carry limit, the excess not taken
        Sprite.inventory[8] = 10;
        assertEquals(5, player().addItem(9, 8));
        assertEquals(Sprite.getItemLimit(8, 3), Sprite.inventory[8]);
        assertEquals(0, player().addItem(1, 8));

        // the save word packs the stock into the record and gives it back on loading
        java.lang.reflect.Method save = GameScreen.class.getDeclaredMethod("saveProgress");
        java.lang.reflect.Method load = GameScreen.class.getDeclaredMethod("loadProgress");
        save.setAccessible(true);
        load.setAccessible(true);
        Sprite.inventory[2] = 5;
        Sprite.inventory[10] = 100;
        Sprite.inventory[11] = 7;
        GameScreen.hasBonus = false;
        save.invoke(null);
        Sprite.inventory[2] = Sprite.inventory[10] = Sprite.inventory[11] = 0;
        load.invoke(null);
        assertEquals(5, Sprite.inventory[2]);
        assertEquals(100, Sprite.inventory[10]);
        assertEquals(7, Sprite.inventory[11]);
        assertEquals(15, Sprite.inventory[8]);

        // an alert reaches every living enemy of its group, no other
        Sprite a = Sprite.findById(60), b = Sprite.findById(70);
        a.alerted = b.alerted = false;
        GameScreen.dispatchCommand(131, 2, 1, -1, -1);
        assertTrue(a.alerted && b.alerted);
        GameScreen.dispatchCommand(131, 3, 1, -1, -1);
        GameScreen.dispatchCommand(131, 2, 0, -1, -1);
        assertFalse(a.alerted || b.alerted);
    }

    static void page0() {
        try {
            if (GameScreen.gameState == 1 || GameScreen.gameState == 5) {
                Emu.display().keyPressed(Emu.FIRE);      // a short tap: the option menu reads held keys
                Thread.sleep(40);
                Emu.display().keyReleased(Emu.FIRE);
                Thread.sleep(200);
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
