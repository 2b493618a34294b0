/*
 * Starts level 8 and holds LEFT until the player's x is below 32, then keeps pushing for 10 more
 * frames. It records x and holds RIGHT until x has grown by more than 16, so a player stuck at the
 * zone fails on the timeout.
 */
import org.junit.Test;

/** In level 8 the closed zone over the left border column stops the player like the wall, and lets it walk away again. */
public class ZoneTest {
    @Test
    public void thePlayerWalksAwayFromAClosedZone() throws Exception {
        Menus.newGame(8);
        Emu.holdUntil(Emu.LEFT, "the left border (wall x 16, zone 51 x 8..16)", 10000, new Emu.Cond() {
            public boolean ok() { return PlayTest.x() < 32; } });
        Emu.down(Emu.LEFT);
        Emu.frames(10);                                                      // pressed against the border
        Emu.up(Emu.LEFT);
        final int x0 = PlayTest.x();
        Emu.holdUntil(Emu.RIGHT, "walked away from the zone", 10000, new Emu.Cond() {
            public boolean ok() { return PlayTest.x() > x0 + 16; } });
    }
}
