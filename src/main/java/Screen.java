/*
 * Reads a bitmap font from a stream and paints single characters. load parses the header, the
 * sorted code table and every glyph bitmap into fields. drawChar finds a character's index by
 * binary search over that table and paints its set bits as horizontal runs with fillRect. load
 * must run first; until then codes is empty, so drawChar draws nothing.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

/**
 * The 1-bit wide-glyph font of "/FL12" (little-endian): u16 count, u8 cell width, u8 cell height,
 * count x u16 character codes in ascending order, then count bitmaps of ceil(width * height / 8)
 * bytes, the cell's bits row by row, most significant bit first, 1 = ink.
 */
public class Screen {

    /**
     * Cell size in pixels and bytes per glyph, all set by load.
     */
    private int cellWidth;
    private int cellHeight;
    private int glyphBytes;
    private char[] codes = new char[0];
    private byte[] bitmaps;

    public void load(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // A little-endian u16 is assembled byte by byte, because DataInputStream's own short reads
        // are big-endian.
        int count = data.readUnsignedByte() | data.readUnsignedByte() << 8;
        cellWidth = data.readUnsignedByte();
        cellHeight = data.readUnsignedByte();
        // Bits are rounded up to whole bytes; for example, a 12x12 cell has 144 bits and (144 + 7)
        // >> 3 = 18 bytes.
        glyphBytes = (cellWidth * cellHeight + 7) >> 3;
        char[] read = new char[count];
        for (int i = 0; i < count; i++) {
            read[i] = (char) (data.readUnsignedByte() | data.readUnsignedByte() << 8);
        }
        bitmaps = new byte[count * glyphBytes];
        data.readFully(bitmaps);
        codes = read;
    }

    /** Paints the ink of character c with its top-left at (x, y) in the current colour. */
    public void drawChar(Graphics g, char c, int x, int y) {
        int low = 0;
        int high = codes.length - 1;
        // The search needs codes in ascending order. A character that is not in the table draws
        // nothing.
        while (low <= high) {
            int mid = (low + high) >> 1;
            if (codes[mid] < c) {
                low = mid + 1;
            } else if (codes[mid] > c) {
                high = mid - 1;
            } else {
                // Bit offset of glyph mid's first bit; every glyph starts on a byte boundary.
                int bit = mid * glyphBytes << 3;
                for (int row = 0; row < cellHeight; row++) {
                    int run = 0;
                    for (int column = 0; column < cellWidth; column++, bit++) {
                        // Bit b lives in byte b >> 3 under mask 0x80 >> (b & 7), most significant
                        // bit first.
                        if ((bitmaps[bit >> 3] & 0x80 >> (bit & 7)) != 0) {
                            run++;
                        } else if (run > 0) {
                            // A run of ink ends at the first clear bit and is filled as one
                            // rectangle one pixel high. For example, a row of bits 0,1,1,1,0 gives
                            // one fillRect of width 3 starting at column 1.
                            g.fillRect(x + column - run, y + row, run, 1);
                            run = 0;
                        }
                    }
                    // A run that reaches the cell's right edge is flushed after the row ends.
                    if (run > 0) {
                        g.fillRect(x + cellWidth - run, y + row, run, 1);
                    }
                }
                return;
            }
        }
    }
}
