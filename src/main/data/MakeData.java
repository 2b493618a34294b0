/*
 * Builds every binary resource of the game and writes each one as a file under the output
 * directory. `main` sets the static `out`, and that has to happen before any call to `write`. Most
 * files go through `pack`, which puts an offset table in front of a list of entries. Those entries
 * come from these builders: `Buf` for little-endian bytes,
 * `sheet`/`box`/`glyphFrame`/`font`/`uiSheet` for sprite and font sheets, `midi` for one-note
 * clips, `level` for map layers, tile attributes, entity records and cue tracks (parsed by
 * `cues`), and `textPack` for string tables read from a sectioned text file. The one file that
 * skips `pack` is the wide-glyph font, which is written as raw bytes.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes every resource of the game at the jar root: packs "0".."26" and "FL12".
 * Run: java src/main/data/MakeData.java target/classes   (texts come from texts.txt beside this file)
 *
 * Formats (little-endian): pack = u16 N, (N+1) x u32 offset from the end of the table, data;
 * texts = u16 count, count x (u16 length, UTF-8); object = u16 count, count x s16;
 * sheet = "SHT1" (lineHeight, spaceWidth, charSpacing, bold, palettes, frames kind 0/1/2, animations);
 * tile layer = {u16 cols, u16 rows} + tile bytes (255 empty) + flag bytes (1 mirror X, 2 mirror Y);
 * level entry 3 = nibble-packed tile attributes; 4 = entity words; 5 = cue scripts.
 *
 * What each level exercises; every level fades in (132), sets a checkpoint (136),
 * talks with a portrait (111), opens the option menu (119-121) and ends with 114:
 *  L0  training: the minimap unlocked (112 on flag 40), pickups and rewards 133 (coins, item,
 *      refill, flag bit), 152, 157, 115, 117,
 *      enemies of types 6 and 11 alerted by 131, alert marker 141, one opcode skipped by size
 *  L1  camp: shop 151 (options 0-3; 4-6 in the bases 10 and 12), camera 113, shake 138, transitions 132, loading text 118
 *  L2  snowfield (snow code): conditions and flags 103-110, 112, 128
 *  L3  bridge: scripted moves 122/123/134, actor commands 10-12 and 20-26 in an actor-bound cue
 *  L4  canyon: vehicles (types 7, 15), 130 link into the truck, 131 group 999 (type 17)
 *  L5  gate: partner 140 follow, 139 control switch, 137 dismiss
 *  L6  reflexes: choice 145/146, cutscene track (flag 1), 100 modes 0-2, 101 modes 0-2, 102
 *  L7  rooftops (attribute 1 becomes 13): jump 148, 147, 156, 142, 143
 *  L8  tower (background layer /26): 129 on a type-4 zone, spawns 135 (0-4), 155, 154 (state 11)
 *      left by a cutscene, a type-3 cue
 *  L9  far side (objective overlay): 144 kills the player (back to the checkpoint)
 *  L10 north base: shop, pickup in a base level, 150
 *  L11 east base: meter labels 166/167;  L12 south base (background, text 203);
 *  L13 last base (background, palette 1): 116, 124, 149, back to the main menu (114 50)
 */
public class MakeData {

    /**
     * Destination directory that `write` resolves every file name against; while it is null,
     * `out.resolve` throws a NullPointerException.
     */
    static Path out;

    // ---------------------------------------------------------------- byte helpers
    static class Buf {
        /**
         * Collects bytes in memory; every writer returns this, so calls chain.
         */
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        /**
         * Keeps only the low 8 bits, so -1 is written as 255 and 300 as 44.
         */
        Buf u8(int v) { o.write(v & 255); return this; }
        /**
         * Low byte first: 0x1234 becomes 34 12. A negative value such as -1 becomes FF FF, and
         * bits above 16 are dropped.
         */
        Buf u16(int v) { u8(v); u8(v >> 8); return this; }
        /**
         * Writes the low half and then the high half, so 0xFF203050 becomes 50 30 20 FF.
         */
        Buf u32(int v) { u16(v); u16(v >>> 16); return this; }
        Buf bytes(byte[] b) { o.writeBytes(b); return this; }
        /**
         * Returns a copy of everything written so far.
         */
        byte[] get() { return o.toByteArray(); }
    }

    /**
     * Layout is a u16 count, then count+1 u32 offsets, then the data. Entries of 3 and 5 bytes
     * give 02 00, offsets 0, 3, 8, then 8 bytes. Entry i spans offset i up to offset i+1, counted
     * from the end of the table. An empty list writes a count of 0 and a single offset of 0.
     */
    static byte[] pack(List<byte[]> entries) {
        Buf buf = new Buf().u16(entries.size());
        int off = 0;
        // The leading zero lets a reader take any entry's length as the difference of two
        // neighbouring offsets, the first entry included.
        buf.u32(0);
        for (byte[] entry : entries) { off += entry.length; buf.u32(off); }
        // Data follows in offset order with no padding. A zero-length entry gives two equal
        // offsets.
        for (byte[] entry : entries) buf.bytes(entry);
        return buf.get();
    }

    /**
     * The file is named by `name` alone, with no extension, and an existing file is overwritten.
     */
    static void write(String name, List<byte[]> entries) throws Exception {
        Files.write(out.resolve(name), pack(entries));
    }

    // ---------------------------------------------------------------- sprite sheets
    static class Frame {
        /**
         * `ox`/`oy` place the top-left corner relative to the draw point, so they are negative for
         * centred or bottom anchors. Only kind 2 frames carry `px`, one palette index per pixel in
         * row-major order. Kind 1 frames use `colour` instead.
         */
        int ox, oy, w, h, kind, colour;
        byte[] px;
        /**
         * Leaves `kind` and `colour` at 0 and `px` null; a frame built here alone is written by
         * `sheet` without pixels.
         */
        Frame(int ox, int oy, int w, int h) { this.ox = ox; this.oy = oy; this.w = w; this.h = h; }
    }

    /** Filled rectangle (colour 1) with a 1-px outline (colour 2). */
    static Frame box(int w, int h, int ox, int oy) {
        // Palette index 2 marks the border and 1 the inside. A 3x3 box has only its centre pixel
        // at 1, and a box with a side of 1 or 2 is all outline.
        Frame f = new Frame(ox, oy, w, h);
        f.kind = 2;
        f.px = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                f.px[y * w + x] = (byte) (x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 2 : 1);
        return f;
    }

    /** Anchor codes: C centre, TL top-left, TR top-right, BL bottom-left, BR bottom-right, BC bottom-centre, TC top-centre. */
    static Frame box(int w, int h, String anchor) {
        // An anchor ending in L gives an x offset of 0, one ending in R gives -w, and anything
        // else gives -w/2 (the same rule applies to T/B for y). For example, (24, 12, "BL") gives
        // ox 0 and oy -12. "C" centres on both axes, and an odd width rounds toward zero: w 5
        // gives -2.
        int ox = anchor.endsWith("L") ? 0 : anchor.endsWith("R") ? -w : -w / 2;
        int oy = anchor.startsWith("T") ? 0 : anchor.startsWith("B") ? -h : -h / 2;
        return box(w, h, ox, oy);
    }

    /**
     * Same geometry as the box, but kind 1 with colour 3, so `sheet` writes no pixel bytes even
     * though `px` was filled.
     */
    static Frame fill(int w, int h, String anchor) {
        Frame f = box(w, h, anchor);
        f.kind = 1;
        f.colour = 3;
        return f;
    }

    /**
     * Index 0 stays fully transparent (alpha 0), and the other three entries get alpha 0xFF. Every
     * palette has four colours, which `sheet` relies on.
     */
    static int[] pal(int fill, int outline, int ink) {
        return new int[]{0, 0xFF000000 | fill, 0xFF000000 | outline, 0xFF000000 | ink};
    }

    /**
     * Palette i fills with `shade(base, i)` and keeps the same outline and ink. Palette 0
     * therefore uses the base colour unchanged.
     */
    static int[][] tints(int n, int base) {
        int[][] palettes = new int[n][];
        for (int i = 0; i < n; i++) palettes[i] = pal(shade(base, i), 0xE0E0E0, 0xFFFFFF);
        return palettes;
    }

    /**
     * Adds 23, 41 and 67 per step to red, green and blue, wrapping modulo 256. For example,
     * `shade(0x405060, 1)` gives r 0x57, g 0x79, b 0xA3, so 0x5779A3.
     */
    static int shade(int rgb, int i) {
        int r = (rgb >> 16 & 255) + i * 23, g = (rgb >> 8 & 255) + i * 41, b = (rgb & 255) + i * 67;
        return (r % 256) << 16 | (g % 256) << 8 | b % 256;
    }

    /** anims[i] = frames of animation i, 150 ms each. */
    static byte[] sheet(int lineH, int spaceW, int spacing, int bold, int[][] pals, List<Frame> frames, int[][] anims) {
        // Magic "SHT1" followed by four one-byte font metrics; sheets that are not fonts pass
        // zeros.
        Buf buf = new Buf().u8('S').u8('H').u8('T').u8('1').u8(lineH).u8(spaceW).u8(spacing).u8(bold);
        // The entry count is taken from `pals[0]`, so `pals` must not be empty and every palette
        // must have that same length.
        buf.u16(pals.length).u16(pals[0].length);
        for (int[] p : pals) for (int c : p) buf.u32(c);
        buf.u16(frames.size());
        for (Frame f : frames) {
            // Offsets pass through `u16`, so -12 is stored as 0xFFF4.
            buf.u16(f.ox).u16(f.oy).u16(f.w).u16(f.h).u8(f.kind).u8(f.colour);
            // Only kind 2 adds w*h pixel bytes, so a reader has to check the kind to know how far
            // to skip.
            if (f.kind == 2) buf.bytes(f.px);
        }
        buf.u16(anims.length);
        for (int[] anim : anims) {
            buf.u16(anim.length);
            // Each step is 9 bytes: frame index, a duration of 150, two zero words and a zero
            // byte.
            for (int frame : anim) buf.u16(frame).u16(150).u16(0).u16(0).u8(0);
        }
        return buf.get();
    }

    /** Animation i shows frame i % frameCount. */
    static int[][] anims(int n, int frames) {
        // Cycles through the frames, so `anims(5, 3)` gives {0}, {1}, {2}, {0}, {1}. `frames` must
        // be above zero or the modulo throws.
        int[][] animations = new int[n][];
        for (int i = 0; i < n; i++) animations[i] = new int[]{i % frames};
        return animations;
    }

    /**
     * Makes separate Frame objects, so changing one frame's pixels (as `uiSheet` does for frame
     * 194) leaves the others untouched.
     */
    static List<Frame> boxes(int n, int w, int h, String anchor) {
        List<Frame> list = new ArrayList<>();
        for (int i = 0; i < n; i++) list.add(box(w, h, anchor));
        return list;
    }

    /**
     * n identical frames, `palettes` tints of `colour`, and `animCount` one-step animations that
     * cycle over those frames.
     */
    static byte[] simple(int n, int w, int h, String anchor, int palettes, int colour, int animCount) {
        return sheet(0, 0, 0, 0, tints(palettes, colour), boxes(n, w, h, anchor), anims(animCount, n));
    }

    // ---------------------------------------------------------------- bitmap font (5x7, columns, bit 0 = top row)
    static final String FONT =
        "0000000000 00005F0000 0007000700 147F147F14 242A7F2A12 2313086462 3649552250 0005030000 "
      + "001C224100 0041221C00 082A1C2A08 08083E0808 0050300000 0808080808 0060600000 2010080402 "
      + "3E5149453E 00427F4000 4261514946 2141454B31 1814127F10 2745454539 3C4A494930 0171090503 "
      + "3649494936 064949291E 0036360000 0056360000 0008142241 1414141414 4122140800 0201510906 "
      + "324979413E 7E1111117E 7F49494936 3E41414122 7F4141221C 7F49494941 7F09090101 3E41415132 "
      + "7F0808087F 00417F4100 2040413F01 7F08142241 7F40404040 7F0204027F 7F0408107F 3E4141413E "
      + "7F09090906 3E4151215E 7F09192946 4649494931 01017F0101 3F4040403F 1F2040201F 7F2018207F "
      + "6314081463 0304780403 6151494543 00007F4141 0204081020 41417F0000 0402010204 4040404040 "
      + "0001020400 2054545478 7F48444438 3844444420 384444487F 3854545418 087E090102 081454543C "
      + "7F08040478 00447D4000 2040443D00 007F102844 00417F4000 7C04180478 7C08040478 3844444438 "
      + "7C14141408 081414187C 7C08040408 4854545420 043F444020 3C4040207C 1C2040201C 3C4030403C "
      + "4428102844 0C5050503C 4464544C44 0008364100 00007F0000 0041360800 0201020402";

    /**
     * Splits FONT on spaces and takes group c-32. Each group's ten hex digits become five column
     * bytes, and bit y of a column is row y. A character below 32 or past the last group throws.
     */
    static int[] glyph(int c) {
        String[] glyphs = FONT.split(" ");
        String hex = glyphs[c - 32];
        int[] columns = new int[5];
        for (int i = 0; i < 5; i++) columns[i] = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return columns;
    }

    /** Glyph of char c scaled by scale in colour ink, with a shadow one pixel right and down. */
    static Frame glyphFrame(int c, int scale, int oy, int ink, int shadow) {
        // Trims empty columns at both edges, so a glyph is only as wide as its ink. A glyph with
        // no ink at all keeps a single column.
        int[] columns = glyph(c);
        int first = 0, last = 4;
        while (first < 4 && columns[first] == 0) first++;
        while (last > first && columns[last] == 0) last--;
        // The extra pixel on each axis makes room for the shadow offset. At scale 2 with columns 1
        // to 3 inked, w is 3*2+1 = 7 and h is 15.
        int w = (last - first + 1) * scale + 1, h = 7 * scale + 1;
        Frame f = new Frame(0, oy, w, h);
        f.kind = 2;
        f.px = new byte[w * h];
        // The shadow pass (2) runs first, shifted by one pixel, and the ink pass (1) runs second,
        // so ink wins wherever the two overlap.
        for (int pass = 2; pass >= 1; pass--)
            for (int x = first; x <= last; x++)
                for (int y = 0; y < 7; y++)
                    if ((columns[x] >> y & 1) != 0)
                        for (int i = 0; i < scale * scale; i++) {
                            // i walks the scale*scale pixels of one enlarged dot: i%scale is the x
                            // inside the block and i/scale the y. At scale 2, i 3 gives (+1, +1).
                            int px = (x - first) * scale + i % scale + (pass == 2 ? 1 : 0), py = y * scale + i / scale + (pass == 2 ? 1 : 0);
                            f.px[py * w + px] = (byte) (pass == 1 ? ink : shadow);
                        }
        return f;
    }

    /**
     * Frame k holds character 32+k, which matches the char map in file "2" that sends a character
     * c to c-32.
     */
    static byte[] font(int scale, int lineH, int spaceW, int[][] pals) {
        List<Frame> frames = new ArrayList<>();
        for (int c = 32; c < 127; c++) {
            // The space gets an empty kind 0 frame of width spaceW-1. Glyphs are raised by (lineH
            // - 7*scale - 1)/2 - 2: the title font gives (16-15)/2-2 = -2 and the body font gives
            // (12-8)/2-2 = 0. Ink is index 1 and shadow index 2.
            Frame f = c == 32 ? new Frame(0, 0, spaceW - 1, 1) : glyphFrame(c, scale, (lineH - 7 * scale - 1) / 2 - 2, 1, 2);
            frames.add(f);
        }
        // Character spacing 1, not bold, and no animations.
        return sheet(lineH, spaceW, 1, 0, pals, frames, new int[0][]);
    }

    // ---------------------------------------------------------------- UI sheet (/4 entry 8 = spriteSheets[9])
    // frame, w, h, anchor: sizes and anchors from where the code draws each frame
    static final Object[][] UI = {
        {12, 16, 16, "BR"}, {13, 16, 16, "BL"}, {23, 24, 20, "BL"}, {80, 120, 24, "BC"},
        {81, 200, 200, "C"}, {82, 180, 16, "C"}, {84, 200, 18, "C"}, {85, 24, 20, "BL"},
        {91, 24, 20, "BL"}, {93, 64, 8, "TL"}, {94, 64, 8, "TL"}, {95, 64, 8, "TL"}, {96, 64, 8, "TL"},
        {97, 64, 8, "TL"}, {98, 64, 8, "TL"}, {99, 3, 8, "TL"}, {139, 12, 8, "C"}, {140, 8, 12, "C"},
        {148, 64, 40, "BL"}, {150, 54, 60, "TR"}, {151, 220, 40, "C"}, {152, 212, 110, "C"}, {154, 12, 8, "C"},
        {155, 8, 12, "C"}, {156, 12, 8, "C"}, {157, 8, 12, "C"}, {158, 12, 8, "C"}, {159, 8, 12, "C"},
        {165, 220, 200, "C"}, {176, 120, 24, "BC"}, {193, 220, 220, "C"}, {194, 130, 18, "C"}, {195, 24, 24, "C"},
        {196, 24, 24, "C"}, {198, 60, 24, "TL"}, {199, 180, 16, "C"}, {200, 180, 16, "C"}, {202, 212, 150, "C"},
        {203, 100, 100, "C"}, {208, 12, 8, "C"}, {209, 12, 8, "C"}, {212, 200, 80, "C"}, {221, 200, 40, "C"},
        {222, 24, 24, "C"}, {223, 120, 24, "BC"}, {229, 180, 16, "C"}, {230, 10, 10, "TL"},
        {231, 10, 10, "TL"}, {235, 212, 170, "C"},
    };

    /**
     * Builds 236 frames by index range, replaces some with the UI table and fixed offsets, then
     * defines 31 animations. Later steps win over earlier ones.
     */
    static byte[] uiSheet() {
        List<Frame> frames = new ArrayList<>();
        for (int i = 0; i < 236; i++) {
            // The first matching test wins. Because && binds tighter than ||, the ammo test covers
            // three ranges: 10 to 22, 87 to 92 and 225 to 228. Digit frames use ink 3 and shadow
            // 1.
            Frame f = i < 10 ? glyphFrame('0' + i, 1, 0, 3, 1)                    // HUD digits, top-left
                : i <= 22 || i >= 225 && i <= 228 || i >= 87 && i <= 92 ? box(24, 12, "BL")   // ammo frames
                : i >= 67 && i <= 79 ? box(12, 12, -6, -36)                 // health icon over the player
                : i >= 166 && i <= 179 ? box(96, 64, "C")                  // level pictures
                : i >= 204 && i <= 207 ? box(96, 96, "C")                  // characters
                : i >= 213 && i <= 220 ? box(5, 5, "C")                    // minimap markers
                : box(16, 16, "C");
            frames.add(f);
        }
        // Runs after the defaults, so a table entry wins. Frames 12 and 13 stop being ammo boxes
        // and become 16x16 boxes anchored BR and BL.
        for (Object[] entry : UI) frames.set((Integer) entry[0], box((Integer) entry[1], (Integer) entry[2], (String) entry[3]));
        // These two explicit offsets run after the table loop, so they replace whatever frames 24
        // and 86 held.
        frames.set(24, box(62, 8, 4, -33));       // the clip bars, drawn at (137, 320) inside the clip (141, 287, width, 8)
        frames.set(86, box(62, 8, 4, -33));
        // With ox -100 and oy 92, the 200x60 box covers x -100 to 100 and y 92 to 152 around the
        // draw point.
        frames.set(224, box(200, 60, -100, 92));  // the pause list's backdrop, drawn at the centre: only below the stats
        // Masking with 2 turns fill pixels (1) into transparent 0 and keeps outline pixels (2).
        // The loop bound 130*18 depends on frame 194 being the 130x18 table entry.
        for (int i = 0; i < 130 * 18; i++) frames.get(194).px[i] &= 2;   // the option highlight is drawn over its text: outline only
        // By default animation i shows frame 100+i, so animation 0 shows frame 100. The lines
        // below replace 15, 22, 18 to 26, 29 and 30.
        int[][] animations = new int[31][];
        for (int i = 0; i < 31; i++) animations[i] = new int[]{100 + i};
        animations[15] = new int[]{154, 156};
        animations[22] = new int[]{155, 157};
        for (int k = 1; k <= 9; k++) animations[17 + k] = new int[]{k};   // choice buttons 18..26 show the key to press
        animations[29] = new int[]{230};
        animations[30] = new int[]{231};
        // Two four-colour palettes, so palette index 1 switches every UI frame to the second set
        // of colours.
        return sheet(0, 0, 0, 0, new int[][]{pal(0x203050, 0x8090C0, 0xFFFFFF), pal(0x502020, 0xC09080, 0xFFFFFF)}, frames, animations);
    }

    // ---------------------------------------------------------------- sounds
    static byte[] midi(int note) {
        // Every event carries its own status byte. Delta times below 128 fit in a single
        // variable-length byte, which is why 0x60 (96) is written directly.
        Buf track = new Buf();
        // The instrument depends on the note: note 61 gives program 61%8*8 = 40.
        track.u8(0).u8(0xC0).u8(note % 8 * 8);          // program
        track.u8(0).u8(0x90).u8(note).u8(96);           // note on
        track.u8(0x60).u8(0x80).u8(note).u8(0);         // 96 ticks later note off
        track.u8(0).u8(0xFF).u8(0x2F).u8(0);            // end of track
        // The track is 15 bytes: 3 for the program change and 4 each for note on, note off and end
        // of track.
        byte[] trackBytes = track.get();
        Buf buf = new Buf();
        for (char c : "MThd".toCharArray()) buf.u8(c);
        // MIDI is big-endian, so the header is spelled out byte by byte rather than through
        // `u16`/`u32`: chunk length 6, format 0, one track, 96 ticks per quarter note.
        buf.u8(0).u8(0).u8(0).u8(6).u8(0).u8(0).u8(0).u8(1).u8(0).u8(96);
        for (char c : "MTrk".toCharArray()) buf.u8(c);
        // The 4-byte big-endian track length sets only its low byte, which holds the 15-byte
        // length.
        buf.u8(0).u8(0).u8(0).u8(trackBytes.length).bytes(trackBytes);
        return buf.get();
    }

    // ---------------------------------------------------------------- levels
    // Tiles: 0 floor, 1 wall (attr 8), 2 hidden corner (attr 15 -> 16), 3 roof drawn over sprites (13),
    // 4 rooftop edge (attr 1, becomes 13 on level 7), 255 empty (background layer shows through).
    static final int[] ATTR = {0, 8, 15, 13, 1};

    // Boxes "x y w h tile" inside the 32x32 walled map.
    static final String[] MAPS = {
        "8 2 1 12 1, 8 18 1 12 1, 16 8 10 1 1, 16 20 10 1 1, 28 28 3 3 2, 12 25 4 1 3",
        "10 1 1 10 1, 10 14 1 17 1, 20 6 1 20 1, 14 10 4 2 3, 28 1 3 3 2",
        "6 6 4 4 1, 16 4 3 3 1, 22 14 4 4 1, 8 22 5 2 1, 1 28 3 3 2",
        "1 15 12 2 1, 16 15 15 2 1, 13 12 3 1 3, 28 1 3 3 2",
        "6 1 2 22 1, 14 9 2 22 1, 22 1 2 22 1, 26 26 4 4 2",
        "15 1 2 12 1, 15 16 2 15 1, 4 20 6 1 1, 22 8 6 1 1, 1 1 2 2 2",
        "8 8 16 1 1, 8 23 16 1 1, 8 9 1 6 1, 23 17 1 6 1, 14 14 4 4 3",
        "4 4 10 6 4, 18 4 10 6 4, 4 18 10 8 4, 18 18 10 8 4, 15 12 2 4 3, 29 29 2 2 2",
        "10 10 12 12 255, 4 4 3 1 1, 25 4 3 1 1, 4 27 3 1 1, 25 27 3 1 1",
        "5 5 22 1 1, 5 26 22 1 1, 12 10 8 2 1, 12 20 8 2 1, 28 14 3 4 2",
        "12 12 8 1 1, 12 19 8 1 1, 6 4 4 3 3, 26 26 4 4 2",
        "10 1 1 20 1, 21 11 1 20 1, 1 28 3 3 2",
        "6 6 20 20 255, 2 14 3 1 1, 27 14 3 1 1",
        "8 8 16 16 255, 14 2 4 2 1, 14 28 4 2 1, 1 1 3 3 2",
    };

    // Entities: type, id, tile x, tile y, params[0] (name text + 1000, amount for a pickup, or 8 for a camera-wall
    // zone; every zone blocks walking until 129 opens it), params[5] (alert group), then optional params[1..4]
    // (zone width and height px; pickup item at [3]).
    // Types: 5 player (id 0, first record; at tile 3,3 unless a level lists it) and buddies, 2 NPC with portrait, 3 marker, 4 zone, 6/11 enemies,
    // 7/15 vehicles, 8 pickups, 17 large object. Every record carries 24 params.
    static final int[][][] ENTITIES = {
        {{2, 10, 5, 3, 1101, 0}, {3, 20, 3, 4, 0, 0}, {6, 60, 20, 14, 0, 2}, {6, 61, 24, 24, 0, 2}, {11, 70, 26, 4, 0, 2},
            {8, 80, 3, 6, 9, 0, 0, 0, 2}, {8, 81, 3, 8, 20, 0, 0, 0, 100}},
        {{2, 10, 5, 3, 1103, 0}, {2, 11, 24, 12, 1105, 0}, {3, 20, 3, 4, 0, 0}},
        {{2, 10, 5, 3, 1102, 0}, {3, 20, 3, 4, 0, 0}, {11, 70, 26, 26, 0, 3}, {6, 60, 14, 26, 0, 3}},
        {{2, 10, 5, 3, 1102, 0}, {5, 30, 4, 6, 1120, 0}, {3, 20, 3, 4, 0, 0}, {3, 21, 14, 20, 0, 0},
            {3, 22, 6, 10, 0, 0}, {6, 60, 24, 24, 0, 4}},
        {{2, 10, 3, 6, 1104, 0}, {3, 20, 3, 4, 0, 0}, {7, 40, 4, 10, 0, 0}, {15, 41, 10, 6, 0, 0}, {17, 45, 26, 20, 0, 0}},
        {{2, 10, 5, 3, 1107, 0}, {5, 31, 6, 6, 1120, 0}, {3, 20, 3, 4, 0, 0}, {11, 70, 26, 26, 0, 5}},
        {{5, 0, 3, 12, 1233, 0}, {2, 10, 26, 27, 1108, 0}, {3, 20, 3, 13, 0, 0}},   // player low enough for the sign of 145
        {{2, 10, 2, 14, 1101, 0}, {3, 20, 3, 2, 0, 0}},
        {{2, 10, 5, 3, 1105, 0}, {4, 50, 16, 1, 0, 0, 16, 64}, {4, 51, 0, 1, 8, 0, 8, 480}, {3, 20, 3, 3, 0, 0}, {3, 21, 16, 28, 0, 0},
            {6, 60, 26, 8, 0, 6}, {11, 70, 6, 26, 0, 6}},
        {{2, 10, 5, 3, 1106, 0}, {3, 20, 3, 3, 0, 0}, {6, 60, 16, 8, 0, 7}, {6, 61, 16, 23, 0, 7}, {11, 70, 28, 28, 0, 7}},
        {{2, 10, 5, 3, 1103, 0}, {3, 20, 3, 3, 0, 0}, {8, 80, 6, 6, 4, 0, 0, 0, 11}},
        {{2, 10, 5, 3, 1104, 0}, {3, 20, 3, 3, 0, 0}, {17, 45, 26, 6, 0, 0}, {6, 60, 26, 26, 0, 8}},
        {{2, 10, 5, 3, 1106, 0}, {3, 20, 3, 3, 0, 0}},
        {{2, 10, 5, 4, 1108, 0}, {3, 20, 3, 4, 0, 0}},
    };

    // Cue scripts. A track is "id flags type[:actor] = commands"; commands are "delay: op & op ; ...",
    // delay in 66-ms ticks, op = dispatchCommand id and p0..p3 (missing ones -1), or "#n" = opcode n
    // with a zeroed payload of its size. Text indices: 0 menu title, 1 explore, 2 end, 3 shop,
    // 4 farewell, 5..13 shop texts, 14 up = the level's own lines. No caption falls in the wait
    // of 123 (state 7): returning from it would leave state 7 returning to the caption.
    static final String OPEN = "0 0 0 = 0: 132 0 2 & 136 20 1 ; 10: 111 14 0 10 ; ";
    /**
     * %d becomes the option count passed to 119, and %s inserts extra 120 rows between row 1 and
     * row 2. With count 3 and "& 120 3 4 ", the result is "119 0 3 10 & 120 1 3 & 120 3 4 & 120 2
     * 2 & 121". In every script the count is two plus the number of inserted rows.
     */
    static final String MENU = "1 0 0 = 0: 119 0 %d 10 & 120 1 3 %s& 120 2 2 & 121";
    // Two shops of at most five rows, so the option menu fits the screen: items 0-3 and items 4-6.
    // Rows 0 and 1 only take the coins and report it in flags[58]; the script gives their item: "if flags[58] == 1: 133 ...".
    static final String IF_BOUGHT = " & 103 0 & 104 4 58 & 105 1 & 106 0 & 108 133 ";
    /**
     * Starts with "|", so it only ever adds tracks. Track 4 is the menu for rows 10 to 13 plus an
     * exit row, and each row track calls 151 with its item and then 100 0 4 two ticks later.
     */
    static final String SHOP_A = "|4 0 0 = 0: 119 5 5 10 & 120 6 10 & 120 7 11 & 120 8 12 & 120 9 13 & 120 13 1 & 121"
        + "|10 0 0 = 0: 151 0" + IF_BOUGHT + "5 11 0 ; 2: 100 0 4"
        + "|11 0 0 = 0: 151 1" + IF_BOUGHT + "1000 10 0 ; 2: 100 0 4"
        + "|12 0 0 = 0: 151 2 ; 2: 100 0 4|13 0 0 = 0: 151 3 ; 2: 100 0 4";
    /**
     * Same pattern as SHOP_A for items 4 to 6 in tracks 14 to 16.
     */
    static final String SHOP_B = "|4 0 0 = 0: 119 5 4 10 & 120 10 14 & 120 11 15 & 120 12 16 & 120 13 1 & 121"
        + "|14 0 0 = 0: 151 4 ; 2: 100 0 4|15 0 0 = 0: 151 5 ; 2: 100 0 4|16 0 0 = 0: 151 6 ; 2: 100 0 4";
    /**
     * %s is put in front of 114 and has to end in "& " or "; 2: ". The last level passes "111 15 0
     * 10 ; 2: " with next 50, giving "6: 111 15 0 10 ; 2: 114 50". Track 3 waits 300 ticks.
     */
    static final String END = "|2 0 0 = 0: 111 4 0 10 ; 2: 157 ; 2: 132 1 2 ; 6: %s114 %d|3 0 0 = 300: 100 0 1";

    /**
     * Track 0 is OPEN followed by `open`, which continues OPEN's command list after its trailing
     * "; ". Then come track 1 (MENU) and tracks 2 and 3 (END). `more` must be empty or start with
     * "|".
     */
    static String script(String open, String extraEntries, int count, String end, int next, String more) {
        return OPEN + open + "|" + String.format(MENU, count, extraEntries) + String.format(END, end, next) + more;
    }

    /**
     * Index l is level l, parallel to MAPS and ENTITIES; `level(l)` reads all three at the same
     * index.
     */
    static final String[] SCRIPTS = {
        script("1: #22 & 111 15 1 10 ; 20: 133 100 100 0 & 133 5 5 0 & 112 1 -1 40 ; 20: 133 2 2 0 & 133 1 101 0 ; "
            + "20: 133 0 99 0 & 152 25 & 136 20 1 ; 10: 117 8 & 115 ; 60: 111 16 0 10 & 131 2 1 & 141 296 232 1 ; 100: 141 ; "
            + "200: 111 17 0 10 & 100 0 1", "", 2, "", 1, ""),
        script("20: 113 11 & 111 15 1 11 ; 30: 113 0 & 138 4 4 ; 20: 138 0 0 & 132 2 0 ; 5: 132 0 0 ; 30: 111 16 0 10 & 100 0 1",
            "& 120 3 4 ", 3, "118 185 & ", 2, SHOP_A),
        script("1: 128 0 -1 0 & 112 0 -1 64 ; 60: 100 0 5 ; 60: 100 0 5 ; 60: 100 0 5 ; 10: 100 0 1", "", 2, "", 3,
            "|5 0 0 = 0: 104 5 0 & 105 2 2 & 103 1 & 106 2 & 107 0 6 & 109 0 7"
            + "|6 0 0 = 0: 104 5 0 & 105 0 & 103 0 & 106 0 & 108 128 2 1 0 & 110 128 2 2 0 ; 1: 111 16 0 10"
            + "|7 0 0 = 0: 111 15 0 10 & 112 2 1 64 & 112 3 -1 65 & 112 4 64 66 & 112 5 0 39 & 128 4 0 1 & 128 5 0 1"
            + " & 128 3 -1 1 & 104 4 66 & 105 1 & 103 0 & 106 1 & 106 3 & 106 4 & 106 5 & 104 3 & 105 3 & 109 1 3"
            + " ; 1: 111 17 0 10"),
        script("1: 111 14 0 30 ; 5: 122 30 21 & 122 60 22 & 123 ; 100: 111 15 0 30 ; 5: 134 0 22 ; 60: 111 16 0 30 ; "
            + "10: 100 0 5 ; 60: 100 0 1", "", 2, "", 4, "|5 0 2:10 = 0: 10 10 ; 10: 11 10 ; 10: 12 10 ; "
            + "10: 20 10 & 21 10 & 22 10 ; 10: 23 10 & 24 10 ; 10: 25 10 & 26 10"),
        script("60: 131 999 1 & 111 16 0 10 ; 30: 100 0 1", "& 120 17 5 ", 3, "", 5,
            "|5 0 0 = 0: 111 15 0 10 ; 1: 130 0 40 ; 300: 100 0 1"),
        script("1: 111 14 0 31 ; 5: 140 31 & 130 0 31 ; 100: 100 0 1", "& 120 17 5 & 120 18 7 ", 4, "", 6,
            "|5 0 0 = 0: 111 15 0 31 ; 1: 139 6 31 ; 300: 100 0 1|6 0 0 = 20: 111 15 0 31"
            + "|7 0 0 = 0: 111 16 0 31 & 140 31 ; 1: 137 ; 100: 100 0 1"),
        script("5: 145 3 ; 60: 146 5 6 ; 10: 100 0 7 ; 5: 100 0 8 ; 20: 101 8 1 ; 20: 101 8 2 ; 20: 101 8 0 & 102 7 ; "
            + "5: 100 0 8 ; 20: 100 1 8 & 100 0 9 ; 20: 100 2 9 ; 30: 100 0 1", "", 2, "", 7,
            "|5 0 0 = 0: 111 15 0 10 & 152 20|6 0 0 = 0: 111 16 0 10"
            + "|7 1 0 = 0: 113 10 ; 10: 111 17 0 10 ; 10: 138 3 3 ; 10: 138 0 0 & 111 18 0 10 ; 1: 113 0"
            + "|8 0 0 = 0: 117 7 & 152 1" + " ; 5: 152 1".repeat(23) + "|9 1 0 = 0: 113 10 ; 100: 113 0"),
        script("10: 148 152 10 -1 ; 40: 111 15 0 10 & 142 1 & 143 ; 10: 143 & 147 ; 10: 156 ; 60: 100 0 1", "", 2, "", 8, ""),
        script("10: 129 50 5 ; 20: 135 0 160 160 & 135 4 200 160 ; 20: 135 1 96 256 & 135 2 300 300 & 135 3 128 128 ; "
            + "10: 111 15 0 10 & 131 6 1 ; 30: 155 0 ; 40: 155 1 ; 10: 154 ; 30: 100 0 9 ; 10: 100 0 5 ; 60: 100 0 1",
            "", 2, "", 9, "|9 1 0 = 0: 113 21 ; 20: 111 16 0 10 ; 10: 113 0|5 0 3:21 = 0: 117 7"),
        script("150: 100 0 1", "& 120 15 5 ", 3, "", 12, "|5 0 0 = 0: 111 16 0 10 ; 1: 144"),
        script("1: 133 20 100 0 ; 30: 100 0 1", "& 120 3 4 & 120 15 5 ", 4, "", 1,
            SHOP_B + "|5 0 0 = 0: 111 16 0 10 ; 1: 150"),
        script("30: 100 0 1", "& 120 3 4 ", 3, "", 4, SHOP_A),
        script("30: 100 0 1", "& 120 3 4 ", 3, "", 13, SHOP_B),
        script("10: 116 & 124 & 149 ; 30: 100 0 1", "", 2, "111 15 0 10 ; 2: ", 50, ""),
    };

    // payload size of each cue opcode, as loadCinematicData skips it
    static int opSize(int op) {
        // Gives the number of zero bytes written after a "#n" entry; any opcode not listed gets
        // none, so "#22" writes 22 and one zero byte.
        switch (op) {
            case 22: case 42: return 1;
            case 32: case 37: case 53: case 54: case 62: case 65: case 69: case 70: case 81: case 85: return 2;
            case 13: return 5;
            case 35: case 39: case 60: case 61: case 66: case 71: case 78: case 82: case 83: case 84: return 6;
            case 36: case 57: case 59: case 63: return 8;
            // Ten bytes is exactly the five u16 words that `cues` writes after opcode 55 for every
            // ordinary op.
            case 55: return 10;
            case 11: case 12: case 21: case 23: case 24: case 31: case 34: case 38: case 41: case 43: case 44:
            case 50: case 51: case 52: case 56: case 58: case 64: case 67: case 68: case 72: case 73: case 74:
            case 75: case 76: case 77: case 79: case 80: return 4;
        }
        return 0;
    }

    /**
     * Writes a u8 track count, then a 3-byte header per track (u16 id and a cue count of 1), then
     * all bodies. Each body holds a u8 type, u8 flags, an optional u16 actor and a u16 command
     * count, and each command holds a u16 delay, a u8 op count and the ops.
     */
    static byte[] cues(String script) {
        String[] tracks = script.split("\\|");
        Buf head = new Buf().u8(tracks.length), body = new Buf();
        for (String track : tracks) {
            String[] headAndBody = track.split("=");
            // "5 0 2:10" gives id 5, flags 0, type 2 and actor 10.
            String[] fields = headAndBody[0].trim().split(" ");
            head.u16(Integer.parseInt(fields[0])).u8(1);                    // one cue per track
            String[] type = fields[2].split(":");
            body.u8(Integer.parseInt(type[0])).u8(Integer.parseInt(fields[1]));
            // The actor word exists only when the type has a ":" suffix, so a reader has to look
            // at the type to find the command count.
            if (type.length > 1) body.u16(Integer.parseInt(type[1]));
            // A command list must not end in ";": the blank piece after it has no ":", and
            // `delayAndOps[1]` would throw.
            String[] cmds = headAndBody[1].trim().split(";");
            body.u16(cmds.length);
            for (String command : cmds) {
                String[] delayAndOps = command.trim().split(":");
                String[] ops = delayAndOps[1].trim().split("&");
                body.u16(Integer.parseInt(delayAndOps[0].trim())).u8(ops.length);
                for (String item : ops) {
                    String[] words = item.trim().split(" ");
                    // A "#n" entry writes opcode n padded with `opSize(n)` zero bytes; any words
                    // after it are ignored.
                    if (words[0].startsWith("#")) {
                        int op = Integer.parseInt(words[0].substring(1));
                        body.u8(op).bytes(new byte[opSize(op)]);
                        continue;
                    }
                    // Each ordinary op becomes opcode 55 followed by five u16 words: the dispatch
                    // id and p0 to p3, with -1 (0xFFFF) for missing ones. For example, "100 0 1"
                    // becomes 55, 100, 0, 1, FFFF, FFFF. Words past the fifth are dropped.
                    body.u8(55);
                    for (int i = 0; i < 5; i++) body.u16(i < words.length ? Integer.parseInt(words[i]) : -1);
                }
            }
        }
        return head.bytes(body.get()).get();
    }

    /**
     * The map is always 32x32, so both arrays must hold 1024 values. Tile 255 survives the byte
     * cast as 0xFF.
     */
    static byte[][] layer(int[] tiles, int[] flags) {
        byte[] tileBytes = new byte[1024], flagBytes = new byte[1024];
        for (int i = 0; i < 1024; i++) { tileBytes[i] = (byte) tiles[i]; flagBytes[i] = (byte) flags[i]; }
        // Returns three arrays; `List.of` spreads them as varargs into three pack entries (size,
        // tiles, flags).
        return new byte[][]{new Buf().u16(32).u16(32).get(), tileBytes, flagBytes};
    }

    static List<byte[]> level(int l) {
        int[] tiles = new int[1024], flags = new int[1024];
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 32; x++) {
                // Border cells are wall tile 1. Flags set mirror X where (7x+3y)%11 is 0 and
                // otherwise mirror Y where (x+5y)%13 is 0, so cell (1, 5) gets 22%11 = 0 and is
                // mirrored in X.
                tiles[y * 32 + x] = x == 0 || y == 0 || x == 31 || y == 31 ? 1 : 0;
                flags[y * 32 + x] = (x * 7 + y * 3) % 11 == 0 ? 1 : (x + y * 5) % 13 == 0 ? 2 : 0;
            }
        // Boxes are painted in order, later over earlier; "8 2 1 12 1" makes column 8, rows 2 to
        // 13, a wall. A box must fit inside the map: x+w past 32 spills into the next row and y+h
        // past 32 throws.
        for (String box : MAPS[l].split(",")) {
            String[] fields = box.trim().split(" ");
            int bx = Integer.parseInt(fields[0]), by = Integer.parseInt(fields[1]), tile = Integer.parseInt(fields[4]);
            for (int y = by; y < by + Integer.parseInt(fields[3]); y++)
                for (int x = bx; x < bx + Integer.parseInt(fields[2]); x++) tiles[y * 32 + x] = tile;
        }
        // Entries 0 to 2 are the layer, so attributes, entities and cues land at 3, 4 and 5.
        List<byte[]> entries = new ArrayList<>(List.of(layer(tiles, flags)));
        Buf attr = new Buf();
        // Packs two attributes per byte with the high nibble first; the five ATTR values give
        // 0x08, 0xFD, 0x10 for every level.
        for (int i = 0; i < ATTR.length; i += 2) attr.u8(ATTR[i] << 4 | (i + 1 < ATTR.length ? ATTR[i + 1] : 0));
        entries.add(attr.get());
        Buf ent = new Buf();
        List<int[]> rows = new ArrayList<>();
        // Adds the player record in front unless the level's first record is already type 5 with
        // id 0, as in level 6.
        if (ENTITIES[l][0][0] != 5 || ENTITIES[l][0][1] != 0) rows.add(new int[]{5, 0, 3, 3, 1233, 0});   // the player, unless placed
        rows.addAll(List.of(ENTITIES[l]));
        for (int[] row : rows) {
            int tile = tiles[row[3] * 32 + row[2]];
            // Zones (type 4) may sit on walls, as zone 51 of level 8 does at x 0. Every other type
            // on tile 1 stops the build.
            if (tile == 1 && row[0] != 4) throw new IllegalStateException("entity " + row[1] + " of level " + l + " stands in a wall");
            // A tile becomes its pixel centre, so tile (3, 3) is stored as (56, 56). The 24 is the
            // parameter count, making each record 29 words.
            ent.u16(row[0]).u16(row[1]).u16(row[2] * 16 + 8).u16(row[3] * 16 + 8).u16(24);
            // p0 comes from `row[4]`, p5 from `row[5]`, and p1 to p4 from `row[6..9]` when
            // present, with the rest 0. For the pickup {8, 80, 3, 6, 9, 0, 0, 0, 2}, that gives p0
            // 9 and p3 2.
            for (int p = 0; p < 24; p++) ent.u16(p == 0 ? row[4] : p == 5 ? row[5] : p < 5 && 5 + p < row.length ? row[5 + p] : 0);
        }
        entries.add(ent.get());
        entries.add(cues(SCRIPTS[l]));
        return entries;
    }

    // ---------------------------------------------------------------- texts
    static byte[] texts(List<String> strings) {
        // Each length is the UTF-8 byte count, not the character count, so "é" is stored with
        // length 2.
        Buf buf = new Buf().u16(strings.size());
        for (String text : strings) {
            byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
            buf.u16(utf8.length).bytes(utf8);
        }
        return buf.get();
    }

    static void put(List<String> list, int index, String s) {
        while (list.size() <= index) list.add("");
        // Pads with empty strings up to `index`, so `put(list, 3, "a")` on an empty list gives
        // ["", "", "", "a"]. A repeated id replaces the earlier text.
        list.set(index, s);
    }

    /**
     * Reads lines of the form "id text" grouped under bracketed section names. Blank lines and
     * lines starting with "#" are skipped, and a literal \n becomes a newline.
     */
    static List<byte[]> textPack(Path file) throws Exception {
        List<String> general = new ArrayList<>(), common = new ArrayList<>();
        List<List<String>> levels = new ArrayList<>();
        for (int l = 0; l < 14; l++) levels.add(new ArrayList<>());
        // Makes the general table at least 258 entries long, whatever the file lists.
        put(general, 257, "");
        String section = "";
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[")) { section = line; continue; }
            int space = line.indexOf(' ');
            // Text starts after the first space; a line with no space makes `indexOf` return -1
            // and the substring throws.
            int id = Integer.parseInt(line.substring(0, space));
            String text = line.substring(space + 1).replace("\\n", "\n");
            // Level ids are offset by 258, so id 258 is index 0. Any section other than [general]
            // or [levels] takes its level from its digits, which must form a number from 0 to 13.
            if (section.equals("[general]")) put(general, id, text);
            else if (section.equals("[levels]")) put(common, id - 258, text);
            else put(levels.get(Integer.parseInt(section.replaceAll("[^0-9]", ""))), id - 258, text);
        }
        // Entry 0 is an empty table, entry 1 the general texts, and entries 2 to 15 levels 0 to
        // 13.
        List<byte[]> entries = new ArrayList<>(List.of(texts(new ArrayList<>()), texts(general)));
        for (List<String> levelTexts : levels) {
            // A level index that is missing or empty takes the common string; non-empty lines a
            // level defines itself are kept.
            for (int i = 0; i < common.size(); i++) if (i >= levelTexts.size() || levelTexts.get(i).isEmpty()) put(levelTexts, i, common.get(i));
            entries.add(texts(levelTexts));
        }
        return entries;
    }

    // ---------------------------------------------------------------- main
    public static void main(String[] args) throws Exception {
        // The first argument is the output directory and the second the text file, each with a
        // default.
        out = Paths.get(args.length > 0 ? args[0] : "target/classes");
        Files.createDirectories(out);
        Path texts = args.length > 1 ? Paths.get(args[1]) : Paths.get("src/main/data/texts.txt");

        List<byte[]> entries = new ArrayList<>();
        // File "0" holds 22 entries, each the same ASCII bytes.
        for (int i = 0; i < 22; i++) entries.add("audio/midi".getBytes(StandardCharsets.UTF_8));
        write("0", entries);
        write("1", textPack(texts));

        // /2: char map (chars 32..126 -> glyph c-32, others -> '?'), title font (6 palettes), body font (3)
        Buf map = new Buf().u16(256);
        // All 256 byte values map to a glyph index; 'A' (65) maps to 33, and anything outside 32
        // to 126 maps to '?' at 31.
        for (int c = 0; c < 256; c++) map.u16(c >= 32 && c < 127 ? c - 32 : '?' - 32);
        int[] inks = {0xFFFFFF, 0xFFE040, 0x808080, 0x60D0FF, 0xFF6060, 0xB0B0B0};
        int[][] titlePals = new int[6][], bodyPals = new int[3][];
        // Palette index 1 is the glyph ink, 2 the shadow colour and 3 black, matching
        // `glyphFrame`'s choice of ink 1 and shadow 2.
        for (int i = 0; i < 6; i++) titlePals[i] = new int[]{0, 0xFF000000 | inks[i], 0xFF202020, 0xFF000000};
        // Body palette 2 takes the fourth ink, so the body font uses inks 0, 1 and 3.
        for (int i = 0; i < 3; i++) bodyPals[i] = new int[]{0, 0xFF000000 | inks[i == 2 ? 3 : i], 0xFF202020, 0xFF000000};
        write("2", List.of(map.get(), font(2, 16, 6, titlePals), font(1, 12, 4, bodyPals)));

        entries = new ArrayList<>();
        // Clips for notes 60 to 81, one entry each.
        for (int i = 0; i < 22; i++) entries.add(midi(60 + i));
        write("3", entries);

        // /4: 0 logo, 3..7 and 9..14 one-frame sheets, 4 loading screen, 5 cursors, 8 UI sheet, 15 level icons
        int[][] one = tints(1, 0x405060);
        // Entries 1, 2 and 11 are zero-length, which keeps the other sheets at their fixed indices
        // up to 15.
        entries = new ArrayList<>();
        entries.add(sheet(0, 0, 0, 0, tints(1, 0x304080), boxes(1, 200, 60, "TC"), anims(1, 1)));
        entries.add(new byte[0]);
        entries.add(new byte[0]);
        entries.add(simple(1, 16, 16, "C", 1, 0x405060, 1));
        // A single animation that shows frame 0. The fill frame is kind 1 and carries no pixels.
        entries.add(sheet(0, 0, 0, 0, one, List.of(box(240, 60, "TC"), box(200, 8, "C"), fill(200, 8, "C")), anims(1, 3)));
        entries.add(simple(7, 12, 12, "C", 1, 0x806020, 7));
        entries.add(simple(1, 16, 16, "C", 1, 0x405060, 1));
        entries.add(simple(1, 16, 16, "C", 1, 0x405060, 1));
        entries.add(uiSheet());
        entries.add(simple(1, 16, 16, "C", 1, 0x405060, 1));
        entries.add(simple(1, 16, 16, "C", 1, 0x405060, 1));
        entries.add(new byte[0]);
        for (int i = 12; i < 15; i++) entries.add(simple(1, 16, 16, "C", 1, 0x405060, 1));
        entries.add(simple(5, 64, 48, "C", 1, 0x305030, 5));
        write("4", entries);

        // /5: the splash screen as a PNG
        BufferedImage img = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        // Canvas of 240x320. `drawRect` with 199x119 outlines 200x120 pixels starting at (20,
        // 100).
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(0x102040));
        g.fillRect(0, 0, 240, 320);
        g.setColor(new java.awt.Color(0x8090C0));
        g.drawRect(20, 100, 199, 119);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The PNG is encoded in memory and stored as the only entry of file "5".
        ImageIO.write(img, "png", png);
        write("5", List.of(png.toByteArray()));

        // /6: tilesets 0..4 (5 tiles, 3 palettes), 5 background tileset (2 tiles, 2 palettes)
        entries = new ArrayList<>();
        // One 16x16 frame per tile id 0 to 4; tile 255 has no frame. Tileset i shades from
        // 0x283828 + i*0x100010, so tileset 1 starts at 0x383838.
        for (int i = 0; i < 5; i++) {
            List<Frame> tiles = boxes(5, 16, 16, "TL");
            int[][] palettes = new int[3][];
            for (int k = 0; k < 3; k++) palettes[k] = new int[]{0, 0xFF000000 | shade(0x283828 + i * 0x100010, k), 0xFF909090, 0xFF000000};
            entries.add(sheet(0, 0, 0, 0, palettes, tiles, new int[0][]));
        }
        // Two tiles, matching the values 0 and 1 of the background layer.
        entries.add(sheet(0, 0, 0, 0, new int[][]{pal(0x101828, 0x202840, 0), pal(0x281810, 0x402820, 0)}, boxes(2, 16, 16, "TL"), new int[0][]));
        write("6", entries);

        // /7: 30 object sheets (2: help icons and the +100 popup; 21: scene layer; 26: recolourable)
        entries = new ArrayList<>();
        // Sheet 2 has 72 frames and the others 8; each sheet has 24 cycling animations and 6
        // palettes.
        for (int i = 0; i < 30; i++) entries.add(simple(i == 2 ? 72 : 8, 16, 16, "C", 6, shade(0x604020, i), 24));
        write("7", entries);
        // /8: 9 character sheets (32 frames, 160 animations, 6 palettes); 0 is also the menu hero
        entries = new ArrayList<>();
        // With 160 animations over 32 frames, animation 33 shows frame 1.
        for (int i = 0; i < 9; i++) entries.add(simple(32, 24, 32, "BC", 6, shade(0x2050A0, i), 160));
        write("8", entries);
        // /9, /10, /11: recolour tables (8, 10, 13) for characters 0, 1, 2 and object 26
        int[] counts = {8, 10, 13};
        // Each entry holds four raw u32 colours (16 bytes) with no count. Bases are 0x3060B0,
        // 0x6060B0 and 0x9060B0, and the shades start at step 1, so no entry uses its base
        // unchanged.
        for (int k = 0; k < 3; k++) {
            entries = new ArrayList<>();
            for (int i = 0; i < counts[k]; i++) {
                Buf buf = new Buf();
                for (int c : pal(shade(0x3060B0 + k * 0x300000, i + 1), 0xE0E0E0, 0xFFFFFF)) buf.u32(c);
                entries.add(buf.get());
            }
            write(String.valueOf(9 + k), entries);
        }

        // Files "12" to "25" hold levels 0 to 13.
        for (int l = 0; l < 14; l++) write(String.valueOf(12 + l), level(l));
        int[] background = new int[1024], noFlags = new int[1024];
        // A checkerboard of 4x4 blocks: the block column is i%32/4 and the block row i/128, and
        // their parity picks tile 0 or 1. For example, i 4 and i 128 both give 1.
        for (int i = 0; i < 1024; i++) background[i] = (i % 32 / 4 + i / 128) & 1;
        // As with levels, the layer becomes three entries.
        write("26", List.of(layer(background, noFlags)));

        // /FL12: wide-glyph font, one 12x12 glyph (U+25A1, a square outline)
        Buf wideFont = new Buf().u16(1).u8(12).u8(12).u16(0x25A1);
        int bits = 0;
        for (int i = 0; i < 144; i++) {
            int x = i % 12, y = i / 12;
            // The ring sits at rows and columns 1 and 10; the outer edge at 0 and 11 stays blank.
            boolean ink = x > 0 && y > 0 && x < 11 && y < 11 && (x == 1 || y == 1 || x == 10 || y == 10);
            bits = bits << 1 | (ink ? 1 : 0);
            // Flushes every 8 bits; 144 is a multiple of 8, so this gives 18 bytes with nothing
            // left over.
            if (i % 8 == 7) { wideFont.u8(bits); bits = 0; }
        }
        Files.write(out.resolve("FL12"), wideFont.get());
    }
}
