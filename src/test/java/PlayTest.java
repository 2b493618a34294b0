/*
 * Plays level 0 in one emulator started once in start, with the tests run in name order a to e
 * because each goes on from the world the previous one left: the position after walking, the items
 * and coins picked up, the death and the reload. Positions are fixed point with 8 fraction bits
 * and are read through x and y. Captions and option menus that scripts open at any time are
 * cleared by page or pageOnce inside the wait conditions, so the waits keep moving. e_rules then
 * checks the underlying rules directly on the live state.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Moving, fighting, picking up and the cheat codes, played in level 0 with the keys, in order, in one emulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /** Pages through any open dialogue caption. */
    static void page() throws Exception {
        // Game state 1 is an open caption; FIRE pages it until any other state comes.
        Emu.pressUntil(Emu.FIRE, "the caption closed", 20000, new Emu.Cond() { public boolean ok() { return GameScreen.gameState != 1; } });
    }

    static Sprite player() {
        return GameScreen.player;
    }

    /**
     * The shift drops the 8 fraction bits, so posX 0x3800 gives 56 pixels.
     */
    static int x() { return player().posX >> 8; }
    static int y() { return player().posY >> 8; }

    @BeforeClass
    public static void start() throws Exception {
        Menus.newGame(0);
    }

    @Test
    public void a_walkInEightDirectionsWallsBlockCameraFollows() throws Exception {
        assertEquals(0, GameScreen.gameState);
        final int x0 = x(), y0 = y();
        // Key code 51 is the character 3, held for a diagonal step up and right.
        Emu.holdUntil(51, "a step north-east (key 3)", 5000, new Emu.Cond() { public boolean ok() { return x() > x0 && y() < y0; } });
        Emu.holdUntil(Emu.RIGHT, "the wall at tile column 8 (x 128) and the camera's lead", 10000, new Emu.Cond() {
            // The player counts as at the wall once x passes 117, within 5 px of 122 (128 - 6),
            // and the camera layer's x turning positive shows it has scrolled ahead.
            public boolean ok() { return x() > 128 - 6 - 5 && ButtonStyle.getLayerX(1) > 0; } });
        // Ten more frames pushing right, after which x must still be at most 122.
        Emu.down(Emu.RIGHT);
        Emu.frames(10);
        Emu.up(Emu.RIGHT);
        assertTrue("the wall stops it", x() <= 128 - 6);
        Emu.holdUntil(Emu.DOWN, "the row of the pickups", 10000, new Emu.Cond() { public boolean ok() { return y() >= 104; } });
        Emu.holdUntil(Emu.LEFT, "the column of the pickups", 10000, new Emu.Cond() { public boolean ok() { return x() <= 56; } });
        Emu.holdUntil(Emu.DOWN, "both pickups taken and the map scrolled down", 20000, new Emu.Cond() {
            // Both pickups are gone once findById no longer finds ids 80 and 81; the layer's y
            // turning positive shows the map has scrolled down.
            public boolean ok() { return Sprite.findById(80) == null && Sprite.findById(81) == null && ButtonStyle.getLayerY(1) > 0; } });
        Emu.waitFor("the script unlocking the minimap and the minimap drawn", 20000, new Emu.Cond() {
            // pageOnce clears the script's caption on each poll; flag 40 at 1 and over 100 green
            // pixels mean the minimap is unlocked and drawn.
            public boolean ok() { pageOnce(); return GameScreen.flags[40] == 1 && minimapGreen() > 100; } });
    }

    /** The minimap's green pixels top right, where the map is grey. */
    static int minimapGreen() {
        int green = 0;
        for (int j = 0; j < 48; j++)
            for (int i = 182; i < 232; i++) {
                int rgb = Emu.screen().getRGB(i, j);
                // A pixel counts as green when its green channel exceeds its blue one by more than
                // 64.
                if ((rgb >> 8 & 255) - (rgb & 255) > 64) green++;
            }
        return green;
    }

    @Test
    public void b_pickupsAddItemsUpToTheLimitAndCoins() throws Exception {
        // The script's captions are paged while waiting, since the coins arrive only as the script
        // goes on.
        Emu.waitFor("the script's coins", 20000, new Emu.Cond() { public boolean ok() { pageOnce(); return GameScreen.coinCount >= 145; } });
        // Slot 2 is filled to its limit and the player's throwableInfo[1] shows the same stock.
        assertEquals(Sprite.getItemLimit(2, 3), Sprite.inventory[2]);
        assertEquals(Sprite.inventory[2], player().throwableInfo[1]);
        assertEquals(100 + 25 + 20, GameScreen.coinCount);   // the script's 100 and 25, the pickup's 20
    }

    @Test
    public void c_fireReloadEnemyDiesPlayerDiesAndReloads() throws Exception {
        final Sprite enemy = Sprite.findById(60);
        Emu.waitFor("the level's alert over", 15000, new Emu.Cond() { public boolean ok() { pageOnce(); return !GameScreen.hasAlert; } });
        // Enemy 60 and the player are set onto y 248 at x 300 and 252, so they fight at a known
        // distance.
        enemy.posX = 300 << 8;                           // both in the open row 15, 48 px apart
        enemy.posY = player().posY = 248 << 8;
        player().posX = 252 << 8;
        Emu.press(Emu.RIGHT);
        // With weaponInfo[1] emptied the next FIRE reloads instead of shooting, putting the player
        // in state 132.
        player().weaponInfo[1] = 0;
        Emu.press(Emu.FIRE);                             // empty clip: reload
        assertEquals(132, player().state);
        Emu.waitFor("reloaded", 2000, new Emu.Cond() { public boolean ok() { return player().weaponInfo[1] > 0; } });
        int rounds = player().weaponInfo[2];
        Emu.pressUntil(Emu.FIRE, "the enemy shot dead", 10000, new Emu.Cond() { public boolean ok() { return enemy.dead; } });
        // Killing the enemy uses exactly 3 rounds of weaponInfo[2].
        assertEquals(rounds - 3, player().weaponInfo[2]);
        assertTrue(player().health < player().maxHealth); // it fought back
        final int health = player().health;
        Emu.press(42);                                   // *: a grenade 80 px ahead
        Emu.waitFor("the blast", 5000, new Emu.Cond() { public boolean ok() { return !GameScreen.hasEffect; } });
        assertEquals("the blast spares the thrower", health, player().health);
        Sprite other = Sprite.findById(61);              // the second enemy finishes the player
        other.posX = 300 << 8;
        other.posY = 248 << 8;
        // With health 1 and enemy 61 moved next to the player, its next hit is fatal.
        player().health = 1;
        final Sprite old = player();
        Emu.waitFor("death and the reload from the checkpoint", 20000, new Emu.Cond() {
            // The reload builds a new player sprite, so death is seen as a change of identity
            // together with deathStep back at 0.
            public boolean ok() { pageOnce(); return player() != null && player() != old && GameScreen.deathStep == 0; } });
        assertEquals(56, x());                           // checkpoint marker 20
        assertEquals(72, y());
        assertEquals(player().maxHealth, player().health);
        // Enemy 60 is alive again, so the reload restored the level's sprites as well.
        assertFalse(Sprite.findById(60).dead);
        assertTrue("the checkpoint came after the level's grants", player().weaponInfo[2] > 0);
    }

    @Test
    public void d_cheatCodesToggleNoDamageAndSoundOff() throws Exception {
        String noDamage = "624120";
        // The code is typed only in free play, once pending captions and menus are cleared.
        Emu.waitFor("free play", 10000, new Emu.Cond() { public boolean ok() { pageOnce(); return GameScreen.gameState == 0; } });
        Emu.type(noDamage);
        assertTrue(GameScreen.cheatMode);
        final Sprite enemy = Sprite.findById(61);
        enemy.posX = player().posX + (40 << 8);
        enemy.posY = player().posY;
        final int health = player().health;
        // The enemy is placed 40 px to the player's side and the wait starts once isEngaged
        // reports it attacking; elapsedTime then has to pass 2500 more, the 2.5 s of its attacks.
        Emu.waitFor("the enemy attacking", 5000, new Emu.Cond() { public boolean ok() { pageOnce(); return enemy.isEngaged(); } });
        final int time = GameScreen.elapsedTime;
        Emu.waitFor("2.5 s of its attacks", 20000, new Emu.Cond() { public boolean ok() { pageOnce(); return GameScreen.elapsedTime - time > 2500; } });
        assertEquals(health, player().health);
        // Typing the same code again switches it off, so damage resumes.
        Emu.type(noDamage);
        assertFalse(GameScreen.cheatMode);
        Emu.waitFor("damage again", 5000, new Emu.Cond() { public boolean ok() { pageOnce(); return player().health < health; } });

        String soundOff = "287833";
        Emu.type(soundOff);
        assertTrue(GameScreen.mute);
        // Channel 0 is stopped first so isPlaying reflects only the next play call.
        ButtonStyle.stop(0);
        ButtonStyle.play(0, 0, 0, 100, 3);               // the music does not start
        assertFalse(ButtonStyle.isPlaying(0));
        Emu.type(soundOff);
        // After the second typing the same call starts the music, so the code toggles.
        ButtonStyle.play(0, 0, 0, 100, 3);
        assertTrue(ButtonStyle.isPlaying(0));
    }

    @Test
    public void e_rules() throws Exception {
        // keys to the 8 directions: one key, or two neighbours together for a diagonal
        Emu.down(Emu.UP);
        // UP and RIGHT held together are action 1, the up-right diagonal, and releasing both
        // clears it.
        Emu.down(Emu.RIGHT);
        assertTrue(GameScreen.isActionHeld(1));
        Emu.up(Emu.UP);
        Emu.up(Emu.RIGHT);
        assertFalse(GameScreen.isActionHeld(1));

        // walls at tile edges: level 0's wall column 8 is x 128..143 from row 2
        assertFalse(GameScreen.isTileBlocked(127, 56, 8));
        // x 127 is one pixel short of column 8 (128 = 8 * 16), so only 128 is blocked; x 0 at y
        // 100 is blocked too.
        assertTrue(GameScreen.isTileBlocked(128, 56, 8));
        assertTrue(GameScreen.isTileBlocked(0, 100, 8));

        // the camera's layer stays inside the 512 x 512 map
        ButtonStyle.setLayerPosition(1, -50, 900);
        // -50 is clamped to 0 and 900 to 192, the 512 px map less a 320 px view.
        assertEquals(0, ButtonStyle.getLayerX(1));
        assertEquals(512 - 320, ButtonStyle.getLayerY(1));

        // items: capped at the carry limit, the excess not taken
        Sprite.inventory[8] = 10;
        // Slot 8 holds 10 and its limit is 15, so adding 9 takes 5 and returns 5; once full,
        // adding 1 takes and returns 0.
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
        GameScreen.replayMode = false;
        save.invoke(null);
        // Zeroing the slots after saving makes the assertions prove the values came back from the
        // record; slot 8, untouched, still reads its capped 15.
        Sprite.inventory[2] = Sprite.inventory[10] = Sprite.inventory[11] = 0;
        load.invoke(null);
        assertEquals(5, Sprite.inventory[2]);
        assertEquals(100, Sprite.inventory[10]);
        assertEquals(7, Sprite.inventory[11]);
        assertEquals(15, Sprite.inventory[8]);

        // an alert reaches every living enemy of its group, no other
        Sprite first = Sprite.findById(60), second = Sprite.findById(70);
        first.alerted = second.alerted = false;
        // Command 131 with p0 2 and p1 1 alerts both enemies 60 and 70, so both belong to group 2.
        GameScreen.dispatchCommand(131, 2, 1, -1, -1);
        assertTrue(first.alerted && second.alerted);
        // Alerting group 3 leaves these two as they are; the following 131 with p1 0 for group 2
        // then clears both.
        GameScreen.dispatchCommand(131, 3, 1, -1, -1);
        GameScreen.dispatchCommand(131, 2, 0, -1, -1);
        assertFalse(first.alerted || second.alerted);
    }

    /** Pages an open caption (1) or takes the option menu's first entry (5). */
    static void pageOnce() {
        try {
            // FIRE is pressed only in states 1 and 5, so the method can run on every poll of a
            // wait condition.
            if (GameScreen.gameState == 1 || GameScreen.gameState == 5) {
                Emu.press(Emu.FIRE);
            }
        } catch (InterruptedException e) {
            // Wrapped unchecked because Cond.ok declares no exceptions.
            throw new RuntimeException(e);
        }
    }
}
