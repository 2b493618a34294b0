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
        int[] codes = {-1, -2, -4, 48, 50, 57, 42, 35, -6, -7};
        int[] keys = {1, 2, 4, 6, 8, 15, 16, 17, 18, 19};
        for (int i = 0; i < codes.length; i++) {
            canvas.keyPressed(codes[i]);
            BaseCanvas.latchKeys();
            assertEquals(keys[i], BaseCanvas.readKey());
        }
        BaseCanvas.resetKeys();
    }

    @Test
    public void fixedPointAndClamp() {
        assertEquals(768, BaseCanvas.toFixed(3));
        assertEquals(-7, BaseCanvas.toPixels(BaseCanvas.toFixed(-7)));
        assertEquals(-1, BaseCanvas.toPixels(-1));
        assertEquals(256, BaseCanvas.sin(450));
        assertEquals(-128, BaseCanvas.sin(-30));
        assertEquals(0, BaseCanvas.clamp(BaseCanvas.toFixed(100), BaseCanvas.toFixed(120)));
        assertEquals(BaseCanvas.toFixed(180), BaseCanvas.clamp(BaseCanvas.toFixed(300), BaseCanvas.toFixed(120)));
    }

    @Test
    public void packReaderOnShortOrMalformedPack() {
        BaseCanvas.openPack("/no-such-pack");
        assertNull(BaseCanvas.readEntry(0));
        BaseCanvas.pack = new byte[] {5};
        assertNull(BaseCanvas.readEntry(0));
        BaseCanvas.pack = new byte[] {3, 0, 0, 0, 0, 0};
        assertNull(BaseCanvas.readEntry(0));
        // two entries: "\1\0\377\377" (one short, -1) and an empty one; then one past the end
        BaseCanvas.pack = new byte[] {3, 0, 0, 0, 0, 0, 4, 0, 0, 0, 4, 0, 0, 0, 9, 0, 0, 0, 1, 0, -1, -1};
        assertArrayEquals(new short[] {-1}, (short[]) BaseCanvas.readObject(0));
        assertEquals(0, BaseCanvas.readEntry(1).length);
        assertNull(BaseCanvas.readEntry(2));
        assertNull(BaseCanvas.readEntry(-1));
        BaseCanvas.pack[18] = 2;
        assertNull(BaseCanvas.readObject(0));
        BaseCanvas.closePack();
        assertNull(BaseCanvas.readEntry(1));
    }

    @Test
    public void getLabelOutsideTheLoadedRange() throws Exception {
        String general = BaseCanvas.getLabel(0);
        assertNotNull(general);
        BaseCanvas.loadStrings("/1", 1, 2);
        assertNotNull(BaseCanvas.getLabel(258));
        assertEquals(general, BaseCanvas.getLabel(0));
        BaseCanvas.loadStrings("/1", 1, 0);
        assertNull(BaseCanvas.getLabel(258));
        assertNull(BaseCanvas.getLabel(-1));
        assertEquals(general, BaseCanvas.getLabel(0));
    }

    @Test
    public void recordRoundTrip() {
        assertNull(BaseCanvas.loadRecord("engine-test"));
        BaseCanvas.saveRecord("engine-test", new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, BaseCanvas.loadRecord("engine-test"));
        BaseCanvas.saveRecord("engine-test", new byte[] {9});
        assertArrayEquals(new byte[] {9}, BaseCanvas.loadRecord("engine-test"));
    }
}
