/*
 * Starts level 4, measures how fast holding DOWN moves the walking player, takes the option menu's
 * second entry to board the truck, then measures the truck the same way. It checks that the truck
 * is faster, that the player's y follows the truck's and that the camera stays more than 160 px
 * above it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** In level 4: board the truck from the option menu and ride it, faster than walking. */
public class RideTest {

    /** Pixels per second of play that holding DOWN moves sprite, over ten frames without a caption. */
    static int speedDown(final Sprite sprite) throws Exception {
        // The measurement is retried while a caption interrupts it, up to six tries, after which
        // the last value is returned anyway.
        for (int i = 0; ; i++) {
            PlayTest.page();
            int speed = Emu.perSecond(Emu.DOWN, new Emu.Value() { public int get() { return sprite.posY >> 8; } });
            if (GameScreen.gameState == 0 || i == 5) {
                return speed;
            }
        }
    }

    @Test
    public void rideTheTruck() throws Exception {
        Menus.newGame(4);
        int walking = speedDown(PlayTest.player());
        assertTrue(walking > 0);
        Emu.waitFor("the option menu", 15000, new Emu.Cond() {
            // Captions before the option menu are paged, but the menu itself is not, since
            // pageOnce would take its first entry.
            public boolean ok() { if (GameScreen.gameState == 1) PlayTest.pageOnce(); return GameScreen.gameState == 5; } });
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);                            // "Board the truck": command 130 links the player in
        final Sprite truck = Sprite.findById(40);
        Emu.waitFor("the player in the truck", 5000, new Emu.Cond() { public boolean ok() { PlayTest.pageOnce(); return Sprite.ridingMode; } });
        assertSame(truck, GameScreen.activeCharacter);
        assertTrue("the truck drives faster than walking", speedDown(truck) > walking);
        Emu.frames(2);
        // Two frames later the player's y equals the truck's, so the player moves with it.
        assertEquals(truck.posY, PlayTest.player().posY);
        // 160 << 8 is 160 px in fixed point; the camera's y must stay more than that above the
        // truck's.
        assertTrue(GameScreen.camera.posY < truck.posY - (160 << 8)); // camera leads for vehicles
    }
}
