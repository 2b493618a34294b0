/*
 * Parses a sprite sheet from a byte array into per-frame arrays and animation tables, then turns
 * each frame into an Image for a palette or recolour table only when drawFrame or buildImage first
 * needs it. load must run before drawing: it sizes the frame arrays, records where each indexed
 * frame's pixels start in the kept byte array and gives every palette an empty image cache.
 * Palettes added later by remapPalette or buildFlipped, and tables installed by setPaletteData,
 * each get their own cache. drawString and drawLine lay out text with the same frames as glyphs,
 * and the static range fields limit which part of a string is drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A paletted sprite sheet, which is also a bitmap font: glyph i is frame i and its advance is the
 * frame width. The sheet format (little-endian) is:
 * "SHT1", u8 lineHeight, u8 spaceWidth, s8 charSpacing, u8 bold, u16 palettes, u16 colours,
 * palettes x colours ARGB u32, u16 frames of (s16 ox, s16 oy, u16 w, u16 h, u8 kind, u8 colour,
 * kind 2: w*h u8 colour indices), u16 animations of (u16 steps, steps x (u16 frame, u16 ms,
 * s16 dx, s16 dy, u8 flags)). Kind 0 is blank, kind 1 a filled box, kind 2 indexed pixels.
 */
public class Actor {

    /** The character range that drawString and GameScreen's text code use; -1 means the string's end. */
    public static int rangeStart = -1;
    /**
     * Both are static, so one setRange call applies to every sheet's drawString until it is called
     * again.
     */
    public static int rangeEnd = -1;

    /** Drawing transforms for flag values 0 to 3: none, mirror x, mirror y, both. */
    static final int[] TRANSFORMS = {0, 2, 1, 3};

    /** The recolour table used when drawing, if the sheet has it; otherwise the palette style. */
    public int variant;
    public int style;
    /**
     * Zero in the sheet becomes the tallest frame's height; drawString steps lines by this plus 3.
     */
    public int lineHeight;
    /**
     * Zero in the sheet becomes lineHeight / 3, so a lineHeight of 12 gives 4.
     */
    public int spaceWidth;
    /**
     * Read as signed, so a negative value pulls glyphs closer together.
     */
    public int charSpacing;
    /**
     * Added to the x of every line in drawString before anchoring.
     */
    public int offsetX;
    /**
     * A backslash-caret in drawn text flips this, and the flip remains after drawString returns.
     */
    public boolean bold;

    /** Each animation holds 5 ints a step: frame, ms, dx, dy, flags. */
    int[][] animations = new int[0][];

    /**
     * Kept after load because indexed frames are expanded from it only when first drawn.
     */
    private byte[] data;
    /**
     * Read cursor for read(); it only matters while load runs.
     */
    private int pos;
    private int frameCount;
    private short[] frameX;
    private short[] frameY;
    private int[] frameW;
    private int[] frameH;
    private byte[] frameKind;
    private int[] frameColour;
    /**
     * Offset in data of each frame's colour indices, recorded for every frame but read only for
     * kind 2.
     */
    private int[] pixelStart;
    /**
     * Starts as one empty palette, so the fallback to palette 0 always has an entry.
     */
    private int[][] palettes = new int[1][0];
    private int[][] tables = new int[0][];
    /**
     * Image caches parallel to palettes and tables: one slot per frame, null until built.
     */
    private Image[][] paletteImages = new Image[1][0];
    private Image[][] tableImages = new Image[0][];
    /**
     * -1 means no range, so a missing style always falls back to palette 0.
     */
    private int paletteFrom = -1;
    private int paletteTo = -1;
    private short[] charMap;

    public Actor() {
    }

    /**
     * offset is where the sheet starts in data; the four magic bytes are skipped, not checked.
     */
    public void load(byte[] data, int offset) {
        if (data == null) {
            return;
        }
        this.data = data;
        pos = offset + 4;
        lineHeight = read(1);
        spaceWidth = read(1);
        // The byte cast makes a stored 0xFF read as -1.
        charSpacing = (byte) read(1);
        bold = read(1) != 0;
        // Java evaluates the two dimensions left to right, so the palette count is read before the
        // colour count.
        palettes = new int[read(2)][read(2)];
        for (int p = 0; p < palettes.length; p++) {
            for (int c = 0; c < palettes[p].length; c++) {
                palettes[p][c] = read(4);
            }
        }
        frameCount = read(2);
        frameX = new short[frameCount];
        frameY = new short[frameCount];
        frameW = new int[frameCount];
        frameH = new int[frameCount];
        frameKind = new byte[frameCount];
        frameColour = new int[frameCount];
        pixelStart = new int[frameCount];
        int tallest = 0;
        for (int f = 0; f < frameCount; f++) {
            frameX[f] = (short) read(2);
            frameY[f] = (short) read(2);
            frameW[f] = read(2);
            frameH[f] = read(2);
            frameKind[f] = (byte) read(1);
            frameColour[f] = read(1);
            // Recorded before the pixels are skipped; for kinds 0 and 1 it is just the next
            // header's position.
            pixelStart[f] = pos;
            if (frameKind[f] == 2) {
                // Only indexed frames carry w*h bytes; a 6x8 frame skips 48.
                pos += frameW[f] * frameH[f];
            }
            if (frameH[f] > tallest) {
                tallest = frameH[f];
            }
        }
        animations = new int[read(2)][];
        for (int a = 0; a < animations.length; a++) {
            animations[a] = new int[read(2) * 5];
            for (int i = 0; i < animations[a].length; i++) {
                // Frame, ms, dx and dy are two bytes each and flags one byte, so position 4 of
                // each step reads 1.
                int v = read(i % 5 == 4 ? 1 : 2);
                // dx and dy are signed
                animations[a][i] = (i % 5 == 2 || i % 5 == 3) ? (short) v : v;
            }
        }
        if (lineHeight == 0) {
            lineHeight = tallest;
        }
        if (spaceWidth == 0) {
            spaceWidth = lineHeight / 3;
        }
        // Caches are only sized here; images are built on first draw or by buildImage.
        paletteImages = new Image[palettes.length][];
        for (int p = 0; p < palettes.length; p++) {
            paletteImages[p] = new Image[frameCount];
        }
    }

    /**
     * Little-endian: byte i is shifted left by 8*i, so bytes 0x34 0x12 give 0x1234. A 4-byte read
     * fills all 32 bits, so a colour whose alpha is above 0x7F comes out as a negative int.
     */
    private int read(int bytes) {
        int v = 0;
        for (int i = 0; i < bytes; i++) {
            v |= (data[pos++] & 0xFF) << (i << 3);
        }
        return v;
    }

    /** Builds the images of palette pal for frames first to last (-1 is the last frame). */
    public void buildImage(int pal, int first, int last, int srcPal) {
        if (last < 0) {
            last = frameCount - 1;
        }
        for (int f = first; f <= last; f++) {
            // Frames that already have an image, and blank frames, are skipped inside image().
            image(palettes[pal], paletteImages[pal], f);
        }
    }

    /**
     * The pixel data stays, so a palette or recolour table chosen later still builds its images
     * on first draw: nothing is left to finish.
     */
    public void finishLoading() {
    }

    /**
     * frameCount 0 makes drawFrame and the size getters ignore every frame until load runs again.
     */
    public void release() {
        data = null;
        frameCount = 0;
        paletteImages = new Image[1][0];
        tableImages = new Image[0][];
    }

    /**
     * Only used when variant selects no installed table, and drawFrame falls back when this
     * palette is absent.
     */
    public void setPalette(int palette) {
        style = palette;
    }

    /** Palettes first to last (-1: no upper bound) that the sheet lacks are drawn with palette first. */
    public void setPaletteRange(int first, int last) {
        paletteFrom = first;
        paletteTo = last;
    }

    /** Installs recolour table i: ARGB u32 colours, the rest taken from palette 0. */
    public void setPaletteData(int i, byte[] colours) {
        // tables and tableImages grow together so their indices stay parallel; skipped indices
        // stay null, which drawFrame treats as no table.
        if (i >= tables.length) {
            int[][] grown = new int[i + 1][];
            System.arraycopy(tables, 0, grown, 0, tables.length);
            tables = grown;
            Image[][] grownImages = new Image[i + 1][];
            System.arraycopy(tableImages, 0, grownImages, 0, tableImages.length);
            tableImages = grownImages;
        }
        int[] table = new int[palettes[0].length];
        for (int c = 0; c < table.length; c++) {
            int at = c << 2;
            // Four bytes per colour, little-endian like the sheet; colours past the supplied bytes
            // keep palette 0's value, so 8 bytes set colours 0 and 1 only.
            table[c] = at + 3 < colours.length ? (colours[at] & 0xFF) | (colours[at + 1] & 0xFF) << 8 | (colours[at + 2] & 0xFF) << 16 | colours[at + 3] << 24 : palettes[0][c];
        }
        tables[i] = table;
        // A fresh cache, so images built from an earlier table at this index are rebuilt.
        tableImages[i] = new Image[frameCount];
    }

    /** Makes palette pal a copy of palette 0 with every visible colour replaced by rgb. */
    public void remapPalette(int pal, int rgb) {
        int[] colours = copyPalette(pal);
        for (int c = 0; c < colours.length; c++) {
            // Only colours with non-zero alpha change, and they become fully opaque; transparent
            // entries stay transparent.
            if ((colours[c] >>> 24) != 0) {
                colours[c] = 0xFF000000 | rgb;
            }
        }
    }

    /** Makes palette pal a copy of palette 0; drawFrame mirrors it by its flags. */
    public void buildFlipped(int pal) {
        copyPalette(pal);
    }

    private int[] copyPalette(int pal) {
        if (pal >= palettes.length) {
            int[][] grown = new int[pal + 1][];
            System.arraycopy(palettes, 0, grown, 0, palettes.length);
            palettes = grown;
            Image[][] grownImages = new Image[pal + 1][];
            System.arraycopy(paletteImages, 0, grownImages, 0, paletteImages.length);
            paletteImages = grownImages;
        }
        // Replaces any existing palette pal and discards its cached images; called before load it
        // copies the empty palette 0.
        palettes[pal] = new int[palettes[0].length];
        System.arraycopy(palettes[0], 0, palettes[pal], 0, palettes[pal].length);
        paletteImages[pal] = new Image[frameCount];
        return palettes[pal];
    }

    /**
     * Builds frame f once per cache; a blank frame (kind 0) never gets an image and returns null,
     * which drawFrame skips.
     */
    private Image image(int[] colours, Image[] cache, int f) {
        if (cache[f] == null && frameKind[f] != 0) {
            int[] argb = new int[frameW[f] * frameH[f]];
            for (int i = 0; i < argb.length; i++) {
                // A box frame repeats its one colour index; an indexed frame reads one byte per
                // pixel, row by row.
                int c = frameKind[f] == 1 ? frameColour[f] : data[pixelStart[f] + i] & 0xFF;
                // index 0 of an indexed frame is transparent
                argb[i] = frameKind[f] == 2 && c == 0 ? 0 : colours[c];
            }
            // processAlpha true keeps per-pixel alpha, so index 0 and translucent palette colours
            // show through.
            cache[f] = Image.createRGBImage(argb, frameW[f], frameH[f], true);
        }
        return cache[f];
    }

    /**
     * Draws frame f with its offset rectangle placed from (x, y). Flag bit 1 mirrors about the
     * vertical line through x, bit 2 about the horizontal line through y.
     */
    public void drawFrame(Graphics g, int f, int x, int y, int flags) {
        if (f < 0 || f >= frameCount) {
            return;
        }
        Image img;
        // A valid installed recolour table takes precedence over style.
        if (variant >= 0 && variant < tables.length && tables[variant] != null) {
            img = image(tables[variant], tableImages[variant], f);
        } else {
            int pal = style;
            // When style names no palette, a style inside paletteFrom..paletteTo uses paletteFrom
            // and any other uses 0. With range 2..5, a missing style 4 draws with palette 2 and a
            // missing style 7 with palette 0.
            if (pal < 0 || pal >= palettes.length || palettes[pal] == null) {
                pal = paletteFrom >= 0 && paletteFrom < palettes.length && pal >= paletteFrom && (paletteTo < 0 || pal <= paletteTo) ? paletteFrom : 0;
            }
            img = image(palettes[pal], paletteImages[pal], f);
        }
        if (img != null) {
            // Bit 1 reflects the box [ox, ox+w) about x to [x-ox-w, x-ox); with x=50, ox=2, w=10,
            // left is 38 instead of 52.
            int left = (flags & 1) != 0 ? x - frameX[f] - frameW[f] : x + frameX[f];
            int top = (flags & 2) != 0 ? y - frameY[f] - frameH[f] : y + frameY[f];
            // The whole image is the region; the transform flips its content to match the
            // reflected position.
            g.drawRegion(img, 0, 0, frameW[f], frameH[f], TRANSFORMS[flags & 3], left, top, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawFrameTransformed(Graphics g, int f, int x, int y, int flags, int dx, int dy) {
        drawFrame(g, f, x + dx, y + dy, flags);
    }

    /**
     * Frames out of range measure 0, so text layout can ask about any glyph.
     */
    public int getFrameHeight(int f) {
        return f < 0 || f >= frameCount ? 0 : frameH[f];
    }

    public int frameWidth(int f) {
        return f < 0 || f >= frameCount ? 0 : frameW[f];
    }

    public void setCharMap(short[] map) {
        charMap = map;
    }

    /** The glyph of character code c, 0 when the map has none. */
    public int charIndex(int c) {
        return charMap != null && c >= 0 && c < charMap.length && charMap[c] >= 0 ? charMap[c] : 0;
    }

    /** The highest valid glyph index. */
    public int lastGlyph() {
        // An empty sheet gives 0, so drawLine's clamp leaves glyph 0, which drawFrame then
        // ignores.
        return frameCount > 0 ? frameCount - 1 : 0;
    }

    /**
     * Draws s (or the range rangeStart..rangeEnd of it) with the Graphics anchor: the horizontal
     * part per line, the vertical part against one lineHeight. '\n' starts a new line 3 px below
     * the last, as measureText counts it; a backslash and the character after it draw nothing,
     * a digit after it selects that palette and '^' toggles bold.
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        // With no range set the whole string is drawn; end is exclusive for drawLine, but the loop
        // runs while i is at most end.
        int i = rangeStart >= 0 ? rangeStart : 0;
        int end = rangeEnd >= 0 ? rangeEnd : s.length();
        // Vertical anchoring uses one lineHeight, not the whole block, so extra lines extend
        // downward from the anchored first line.
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight >> 1;
        }
        while (i <= end) {
            int stop = s.indexOf('\n', i);
            if (stop < 0 || stop > end) {
                // The last line, or a newline past end, stops at end.
                stop = end;
            }
            int lineX = x + offsetX;
            if ((anchor & (Graphics.RIGHT | Graphics.HCENTER)) != 0) {
                // The measuring pass can flip bold through a backslash-caret, so bold is restored
                // to lay out the real pass with the same widths.
                boolean wasBold = bold;
                int width = drawLine(null, s, i, stop, 0, 0);
                bold = wasBold;
                lineX -= (anchor & Graphics.RIGHT) != 0 ? width : width >> 1;
            }
            drawLine(g, s, i, stop, lineX, y);
            // Steps past the newline; when stop equals end, i passes end and the loop ends.
            i = stop + 1;
            y += lineHeight + 3;
        }
    }

    /** Draws (or with g null only measures) s from i to stop on one line and returns its width. */
    private int drawLine(Graphics g, String s, int i, int stop, int x, int y) {
        int start = x;
        for (; i < stop; i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                // The escaped character is always consumed; palette digits apply only when
                // drawing, so measuring leaves style alone.
                c = s.charAt(++i);
                if (c == '^') {
                    bold = !bold;
                } else if (c >= '0' && c <= '9' && g != null) {
                    setPalette(c - '0');
                }
            } else if (c == ' ') {
                x += spaceWidth;
            } else if (c == 1) {
                // code 1 hides itself and the next character
                i++;
            } else if (c == 2 || c > ' ') {
                // code 2 takes the next character as a glyph index as it is
                int glyph = c == 2 ? s.charAt(++i) : charIndex(c);
                // Glyph indices past the sheet draw glyph 0. Control codes other than 1 and 2 draw
                // nothing and take no width.
                if (glyph > lastGlyph()) {
                    glyph = 0;
                }
                if (g != null) {
                    drawFrame(g, glyph, x, y, 0);
                    if (bold) {
                        // Bold draws the glyph a second time one pixel to the right.
                        drawFrame(g, glyph, x + 1, y, 0);
                    }
                }
                // The advance is frame width plus spacing, plus 1 when bold: width 6, spacing 1
                // and bold give 8.
                x += frameWidth(glyph) + charSpacing + (bold ? 1 : 0);
            }
        }
        return x - start;
    }

    public static void setRange(int start, int end) {
        rangeStart = start;
        rangeEnd = end;
    }

    /** The total height of the text that GameScreen.measureText measured last. */
    public static int getTextHeight() {
        return GameScreen.textHeight;
    }

    /**
     * Writes start - 1, the index of each sep in start..end and end into out, and returns the
     * number of lines: line i runs from out[i] + 1 to out[i + 1].
     */
    public static int indexSeparators(String s, int start, int end, char sep, int[] out) {
        // out must hold the separator count plus two ints. For "ab,c" with start 0, end 4 and ',',
        // out becomes {-1, 2, 4} and 2 is returned: lines [0,2) "ab" and [3,4) "c".
        int lines = 0;
        out[0] = start - 1;
        for (int i = start; i < end; i++) {
            if (s.charAt(i) == sep) {
                out[++lines] = i;
            }
        }
        out[++lines] = end;
        return lines;
    }
}
