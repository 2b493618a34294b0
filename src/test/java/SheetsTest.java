/*
 * Builds tiny sheets byte by byte in memory, loads them into an Actor, and checks GameScreen's
 * text measuring, line breaking, wrapping and drawing against numbers worked out by hand. It also
 * checks the answers that ButtonStyle's tile layers give for cells outside their map. A headless
 * MicroEmulator device is installed once before all tests so that Image.createImage and Graphics
 * work outside a phone. font() also replaces GameScreen.spriteSheets, so each test that calls it
 * starts from the same static state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Fonts and tile layers on small sheets built here in the sheet format. */
public class SheetsTest {

    static final int WHITE = 0xFFFFFF;
    static final int RED = 0xFF0000;

    @BeforeClass
    public static void device() throws Exception {
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent display = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return SheetsTest.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        // DeviceFactory holds this device statically, so every test in the class draws through it.
        DeviceFactory.setDevice(DeviceImpl.create(context, SheetsTest.class.getClassLoader(),
                "org/microemu/device/default/device.xml", J2SEDevice.class));
    }

    /**
     * Writes the value little-endian, lowest byte first, and keeps only the low 8 bits of each
     * shift. For example, put(out, 0x0102, 2) writes 0x02 and then 0x01.
     */
    static void put(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (i << 3));
        }
    }

    /** A sheet of kind-1 frames {ox, oy, w, h, colour} and no animations. */
    static Actor sheet(int lineHeight, int spaceWidth, int[][] palettes, int[][] frames) {
        // Layout: the "SHT1" tag, one byte each for line height, space width, a 1 and a 0, then
        // two-byte palette and colour counts. The colour count is taken from palettes[0], so every
        // palette must have that length. Next come four-byte colours, a two-byte frame count, and
        // for each frame four two-byte fields, a kind byte 1 and a colour index. The sheet ends
        // with a zero two-byte count.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('S'); out.write('H'); out.write('T'); out.write('1');
        put(out, lineHeight, 1);
        put(out, spaceWidth, 1);
        put(out, 1, 1);
        put(out, 0, 1);
        put(out, palettes.length, 2);
        put(out, palettes[0].length, 2);
        for (int p = 0; p < palettes.length; p++) {
            for (int c = 0; c < palettes[p].length; c++) {
                put(out, palettes[p][c], 4);
            }
        }
        put(out, frames.length, 2);
        for (int f = 0; f < frames.length; f++) {
            for (int i = 0; i < 4; i++) {
                put(out, frames[f][i], 2);
            }
            put(out, 1, 1);
            put(out, frames[f][4], 1);
        }
        put(out, 0, 2);
        Actor actor = new Actor();
        actor.load(out.toByteArray(), 0);
        return actor;
    }

    /** Glyph 0 (unmapped) 3 wide, 'A' 5 wide, 'B' 7 wide, lines 10 high; palette 1 is red. */
    static Actor font() {
        // Glyphs A and B use colour index 1, so they come out white under palette 0 and red under
        // palette 1. Glyph 0 uses index 0.
        Actor font = sheet(10, 4, new int[][] {{0, 0xFFFFFFFF}, {0, 0xFFFF0000}},
                new int[][] {{0, 0, 3, 10, 0}, {0, 0, 5, 10, 1}, {0, 0, 7, 10, 1}});
        // Every character left unmapped falls back to glyph 0, the 3-wide one.
        short[] map = new short[256];
        map['A'] = 1;
        map['B'] = 2;
        font.setCharMap(map);
        GameScreen.spriteSheets = new Actor[17];
        return font;
    }

    static Image canvas() {
        Image image = Image.createImage(100, 40);
        image.getGraphics().setColor(0);
        image.getGraphics().fillRect(0, 0, 100, 40);
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0] & 0xFFFFFF;
    }

    @Test
    public void measuresLinesWithSpacingAndNewlines() {
        // The expected values come from the glyph widths 5 and 7 and the line height 10 set in
        // font(). The width 14 is 2 more than 5 + 7, and the height 23 is 3 more than two 10-pixel
        // lines.
        GameScreen.measureText(font(), "AB\nA");
        assertEquals(14, GameScreen.textWidth);
        assertEquals(23, Actor.getTextHeight());
    }

    @Test
    public void breaksAtSpacesNewlinesAndCountsBold() throws Exception {
        Actor font = font();
        // The arrays read as a line count followed by pairs of end offset and width, where each
        // glyph adds its width plus 1: A is 6 and AB is 14. The \^ escape is not drawn, but it
        // raises the width of AB from 14 to 16.
        assertArrayEquals(new short[] {3, 3, 14, 6, 14, 8, 14}, copy(GameScreen.computeLineBreaks(font, "AB AB AB", 30), 7));
        assertArrayEquals(new short[] {2, 2, 14, 4, 6}, copy(GameScreen.computeLineBreaks(font, "AB\nA", 100), 5));
        assertArrayEquals(new short[] {1, 4, 16}, copy(GameScreen.computeLineBreaks(font, "\\^AB", 100), 3));
        // wrapString is private, so it is reached by reflection. The width 30 is passed as a boxed
        // Integer, and each space stays before the newline that is inserted after it.
        Method wrap = GameScreen.class.getDeclaredMethod("wrapString", new Class[] {Actor.class, String.class, int.class});
        wrap.setAccessible(true);
        assertEquals("AB \nAB \nAB", wrap.invoke(null, new Object[] {font, "AB AB AB", Integer.valueOf(30)}));
    }

    /**
     * The break array may be longer than the data it holds, so only its first length entries are
     * compared.
     */
    static short[] copy(short[] breaks, int length) {
        short[] out = new short[length];
        System.arraycopy(breaks, 0, out, 0, length);
        return out;
    }

    @Test
    public void drawsCentredTextAndStyleEscapes() {
        Actor font = font();
        Image image = canvas();
        // width 13 and height 10 centred on (50, 20); the run is drawn 8 px lower, centred
        GameScreen.drawText(font, image.getGraphics(), "AB", 50, 20, Graphics.HCENTER | Graphics.VCENTER);
        // A begins at x 44 and leaves a 1-pixel gap at x 49 before B, which ends at x 56.
        assertEquals(WHITE, pixel(image, 44, 18));
        assertEquals(0, pixel(image, 43, 18));
        assertEquals(0, pixel(image, 49, 18));
        assertEquals(WHITE, pixel(image, 56, 27));
        assertEquals(0, pixel(image, 57, 27));
        // The escape \1 switches to style 1, which draws A's colour index 1 from the red palette.
        // The style is still set on the font after the call returns.
        GameScreen.drawText(font, image.getGraphics(), "\\1A", 0, 0, Graphics.TOP | Graphics.LEFT);
        assertEquals(RED, pixel(image, 0, 3));
        assertEquals(1, font.style);
    }

    @Test
    public void layersAnswerEmptyOutsideTheMap() {
        byte[] tiles = new byte[20 * 30];
        byte[] flags = new byte[20 * 30];
        // Only the last cell, (19, 29), holds a tile and flags, so every other cell inside the map
        // stays 0.
        tiles[20 * 30 - 1] = 7;
        flags[20 * 30 - 1] = 3;
        ButtonStyle.initLayers(240, 320, 16, 16);
        // The map size is given as two little-endian 16-bit values, 20 and 30.
        ButtonStyle.createLayer(1, new byte[] {20, 0, 30, 0}, tiles, flags, null, true, 16, 0, 0);
        assertEquals(7, ButtonStyle.tileAt(1, 19, 29));
        assertEquals(3, ButtonStyle.tileFlags(1, 19, 29));
        // Cells past either edge, including column 20, column -1 and row 30, answer 255 for the
        // tile and 0 for the flags.
        assertEquals(255, ButtonStyle.tileAt(1, 20, 29));
        assertEquals(255, ButtonStyle.tileAt(1, -1, 0));
        assertEquals(0, ButtonStyle.tileFlags(1, 19, 30));
    }
}
