/*
 * Launches the game on a 320x240 screen and polls the screenshot until the middle band holds more
 * than 100 pure white pixels, taken as the drawn warning. It then checks that the game stayed in
 * its first state and that a corner pixel is black.
 */
import static org.junit.Assert.*;
import java.awt.image.BufferedImage;
import org.junit.Test;

/** A screen wider than tall shows the landscape warning instead of the game. */
public class LandscapeTest {
    @Test
    public void landscapeScreenShowsOnlyTheWarning() throws Exception {
        Emu.launch("--resizableDevice", "320", "240");
        Emu.waitFor("the warning text drawn", 10000, new Emu.Cond() { public boolean ok() { return white() > 100; } });
        assertEquals("the game does not leave its first state", 1, GameScreen.screenState);
        BufferedImage screen = Emu.screen();
        assertEquals(320, screen.getWidth());
        assertEquals("black around it", 0, screen.getRGB(5, 5) & 0xFFFFFF);
    }

    static int white() {
        BufferedImage screen = Emu.screen();
        int white = 0;
        // Counts only rows 80 to 159; it returns 0 while the emulator has no screen yet, so the
        // wait keeps polling.
        for (int y = 80; screen != null && y < 160; y++)
            for (int x = 0; x < screen.getWidth(); x++)
                if ((screen.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF) white++;
        return white;
    }
}
