import static org.junit.Assert.*;

import org.junit.Test;

/** Job 14 in level 4 (board the truck from the option menu, ride it), then every level loads to play. */
public class RideTest {

    @Test
    public void rideTheTruckThenEveryLevelLoadsToPlay() throws Exception {
        PlayTest.newGame(4);
        Emu.waitFor("the option menu", 15000, new Emu.Cond() {
            public boolean ok() { if (GameScreen.gameState == 1) PlayTest.page0(); return GameScreen.gameState == 5; } });
        Emu.display().keyPressed(Emu.DOWN);             // a short tap: the menu reads held keys
        Thread.sleep(40);
        Emu.display().keyReleased(Emu.DOWN);
        Thread.sleep(200);
        Emu.press(Emu.FIRE);                            // "Board the truck": command 130 links the player in
        Thread.sleep(800);
        PlayTest.page();
        final Sprite truck = Sprite.findById(40);
        assertTrue(Sprite.ridingMode);
        assertSame(truck, GameScreen.activeCharacter);
        int y = truck.posY;
        Emu.hold(Emu.DOWN, 1200);
        assertTrue(truck.posY > y + (60 << 8));          // the truck drives, faster than walking
        assertEquals(truck.posY, PlayTest.player().posY);
        assertTrue(GameScreen.cursorSprite.posY < truck.posY - (160 << 8)); // camera leads for vehicles
        Emu.shot("ride");

        for (int level = 0; level < 14; level++) {
            if (level == 4) {
                continue;
            }
            GameScreen.dispatchCommand(114, level, -1, -1, -1);
            Emu.waitFor("level " + level + " loading", 10000, new Emu.Cond() {
                public boolean ok() { return GameScreen.screenState == 23 || GameScreen.screenState == 4; } });
            for (int i = 0; i < 100 && GameScreen.screenState != 17; i++) {
                if (GameScreen.screenState == 23 || GameScreen.finished) {
                    Emu.press(Emu.FIRE);
                }
                Thread.sleep(100);
            }
            assertEquals(17, GameScreen.screenState);
            assertEquals(level, GameScreen.levelIndex);
            assertEquals(0, PlayTest.player().groupId);
            assertNotNull(GameScreen.cinematicObjects);
            Thread.sleep(500);
            Emu.shot("level" + level);
        }
    }
}
