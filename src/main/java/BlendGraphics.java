/*
 * Wraps a Graphics and passes each call on unchanged, except drawRGB, which first becomes an Image
 * drawn with drawImage.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Graphics BaseCanvas hands the game: each call the game makes goes to the frame buffer's
 * Graphics, except drawRGB, which MicroEmulator copies without alpha, clip or translate. Here the
 * pixels become an image first, and drawImage blends and clips them.
 */
final class BlendGraphics extends Graphics {

    private final Graphics g;

    BlendGraphics(Graphics g) {
        this.g = g;
    }

    public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        // An empty area draws nothing.
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] pixels = rgb;
        // Pixels are copied into a packed array only when the source has an offset or wider rows:
        // a 4-wide block in a 10-wide scanline copies 4 of every 10 ints.
        if (offset != 0 || scanlength != width) {
            pixels = new int[width * height];
            for (int row = 0; row < height; row++) {
                System.arraycopy(rgb, offset + row * scanlength, pixels, row * width, width);
            }
        }
        // Placed top-left at (x, y) as drawRGB places it; processAlpha decides whether the alpha
        // byte is kept.
        g.drawImage(Image.createRGBImage(pixels, width, height, processAlpha), x, y, TOP | LEFT);
    }

    /**
     * The remaining calls go straight through.
     */
    public void drawImage(Image img, int x, int y, int anchor) { g.drawImage(img, x, y, anchor); }
    public void drawLine(int x1, int y1, int x2, int y2) { g.drawLine(x1, y1, x2, y2); }
    public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
    public void drawString(String s, int x, int y, int anchor) { g.drawString(s, x, y, anchor); }
    public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
    public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
    public void setColor(int rgb) { g.setColor(rgb); }
    public void drawRegion(Image src, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        g.drawRegion(src, sx, sy, w, h, transform, x, y, anchor);
    }
}
