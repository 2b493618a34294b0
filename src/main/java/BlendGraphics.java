import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Graphics BaseCanvas hands the game: every call goes to the frame buffer's Graphics, except
 * drawRGB, which MicroEmulator copies without alpha, clip or translate. Here the pixels become an
 * image first, and drawImage blends and clips them.
 */
final class BlendGraphics extends Graphics {

    private final Graphics g;

    BlendGraphics(Graphics g) {
        this.g = g;
    }

    public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] pixels = rgb;
        if (offset != 0 || scanlength != width) {
            pixels = new int[width * height];
            for (int row = 0; row < height; row++) {
                System.arraycopy(rgb, offset + row * scanlength, pixels, row * width, width);
            }
        }
        g.drawImage(Image.createRGBImage(pixels, width, height, processAlpha), x, y, TOP | LEFT);
    }

    public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
    public void drawArc(int x, int y, int w, int h, int s, int a) { g.drawArc(x, y, w, h, s, a); }
    public void drawChar(char c, int x, int y, int anchor) { g.drawChar(c, x, y, anchor); }
    public void drawChars(char[] c, int o, int n, int x, int y, int anchor) { g.drawChars(c, o, n, x, y, anchor); }
    public void drawImage(Image img, int x, int y, int anchor) { g.drawImage(img, x, y, anchor); }
    public void drawLine(int x1, int y1, int x2, int y2) { g.drawLine(x1, y1, x2, y2); }
    public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
    public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { g.drawRoundRect(x, y, w, h, aw, ah); }
    public void drawString(String s, int x, int y, int anchor) { g.drawString(s, x, y, anchor); }
    public void drawSubstring(String s, int o, int n, int x, int y, int anchor) { g.drawSubstring(s, o, n, x, y, anchor); }
    public void fillArc(int x, int y, int w, int h, int s, int a) { g.fillArc(x, y, w, h, s, a); }
    public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
    public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { g.fillRoundRect(x, y, w, h, aw, ah); }
    public int getBlueComponent() { return g.getBlueComponent(); }
    public int getClipHeight() { return g.getClipHeight(); }
    public int getClipWidth() { return g.getClipWidth(); }
    public int getClipX() { return g.getClipX(); }
    public int getClipY() { return g.getClipY(); }
    public int getColor() { return g.getColor(); }
    public Font getFont() { return g.getFont(); }
    public int getGrayScale() { return g.getGrayScale(); }
    public int getGreenComponent() { return g.getGreenComponent(); }
    public int getRedComponent() { return g.getRedComponent(); }
    public int getStrokeStyle() { return g.getStrokeStyle(); }
    public int getTranslateX() { return g.getTranslateX(); }
    public int getTranslateY() { return g.getTranslateY(); }
    public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
    public void setColor(int rgb) { g.setColor(rgb); }
    public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
    public void setFont(Font font) { g.setFont(font); }
    public void setGrayScale(int v) { g.setGrayScale(v); }
    public void setStrokeStyle(int style) { g.setStrokeStyle(style); }
    public void translate(int x, int y) { g.translate(x, y); }
    public void drawRegion(Image src, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        g.drawRegion(src, sx, sy, w, h, transform, x, y, anchor);
    }
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { g.fillTriangle(x1, y1, x2, y2, x3, y3); }
    public void copyArea(int sx, int sy, int w, int h, int x, int y, int anchor) { g.copyArea(sx, sy, w, h, x, y, anchor); }
    public int getDisplayColor(int rgb) { return g.getDisplayColor(rgb); }
}
