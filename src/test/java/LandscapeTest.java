import static org.junit.Assert.*;
import java.awt.image.BufferedImage;
import org.junit.Test;

/** Job 1: a screen wider than tall shows the landscape warning instead of the game. */
public class LandscapeTest {
    @Test
    public void landscapeScreenShowsOnlyTheWarning() throws Exception {
        Emu.launch("--resizableDevice", "320", "240");
        Thread.sleep(2000);
        assertEquals("the game does not leave its first state", 1, GameScreen.screenState);
        BufferedImage s = Emu.screen();
        assertEquals(320, s.getWidth());
        int white = 0;
        for (int y = 80; y < 160; y++)
            for (int x = 0; x < 320; x++)
                if ((s.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF) white++;
        assertTrue("warning text drawn", white > 100);
        assertEquals("black around it", 0, s.getRGB(5, 5) & 0xFFFFFF);
    }
}
