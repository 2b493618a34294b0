/*
 * Takes the canvas the running App shows and calls hideNotify on it. From then on the test calls
 * the key callbacks and BaseCanvas's static key functions directly, so key state changes only when
 * the test latches it. It checks which key latchKeys reports while several are held, what a
 * release does before and after the next latch, that resetKeys clears everything, and that a
 * repeat marks a key down without reporting it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import org.junit.BeforeClass;
import org.junit.Test;

/** BaseCanvas's rules, in the in-process emulator running the real App, its frame thread held. */
public class EngineTest {

    static BaseCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
        Emu.waitFor("the canvas shown", 5000, new Emu.Cond() {
            public boolean ok() { return Display.getDisplay(BaseCanvas.midlet).getCurrent() != null; }
        });
        canvas = (BaseCanvas) Display.getDisplay(BaseCanvas.midlet).getCurrent();
        canvas.hideNotify();
        // Gives the frame thread time to stop before keys are fed in.
        Thread.sleep(300);
    }

    @Test
    public void keyLatchAgainstHeldKeysAndReset() {
        canvas.keyPressed(-5);
        canvas.keyPressed(-3);
        BaseCanvas.latchKeys();
        assertEquals(5, BaseCanvas.readKey());
        assertEquals(5, BaseCanvas.readKey());
        canvas.keyReleased(-5);
        assertTrue(BaseCanvas.isKeyDown(5));
        BaseCanvas.latchKeys();
        assertEquals(3, BaseCanvas.readKey());
        assertFalse(BaseCanvas.isKeyDown(5));
        BaseCanvas.resetKeys();
        assertEquals(-1, BaseCanvas.readKey());
        assertFalse(BaseCanvas.isKeyDown(3));
        canvas.keyRepeated(-3);
        assertTrue(BaseCanvas.isKeyDown(3));
        BaseCanvas.latchKeys();
        assertEquals(-1, BaseCanvas.readKey());
        // The arrays pair by position: 48 gives 6 and -7 gives 19.
        int[] codes = {-1, -2, -4, 48, 50, 57, 42, 35, -6, -7};
        int[] keys = {1, 2, 4, 6, 8, 15, 16, 17, 18, 19};
        for (int i = 0; i < codes.length; i++) {
            canvas.keyPressed(codes[i]);
            BaseCanvas.latchKeys();
            assertEquals(keys[i], BaseCanvas.readKey());
        }
        BaseCanvas.resetKeys();
    }
}
