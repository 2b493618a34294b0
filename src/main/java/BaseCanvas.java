/*
 * Runs the game loop on its own thread: each pass measures the frame time, latches one queued key,
 * calls onShow to draw into the off-screen buffer through a BlendGraphics wrapper, then flushes
 * and sleeps toward a 50 ms period. Key events from the UI thread fill a short queue and a
 * held-key bit set, both guarded by the keyQueue lock, and latchKeys turns them into one key per
 * frame. Static helpers read data packs and text banks from resources, do fixed-point and
 * line-clipping maths and keep one record per record store.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine under GameScreen: the frame thread, the screen, keys, numbers, data packs, texts and
 * the record store. Everything the game calls is static; App starts the frame thread.
 */
abstract class BaseCanvas extends GameCanvas implements Runnable {

    static MIDlet midlet;

    /** The Graphics of the frame buffer, which keeps its content from one frame to the next. */
    static Graphics graphics;

    static int screenW, screenH;

    /** Milliseconds of the last frame, capped at 100. */
    static int frameTime;

    /** True for one frame after the canvas is shown again. */
    static boolean repaintNeeded;

    /**
     * showNotify sets pendingResume and the next frame copies it into repaintNeeded; hidden makes
     * run idle; stopped ends run.
     */
    static boolean pendingResume, hidden, stopped;

    /** System time of the last key press. */
    static long lastKeyTime;

    /** Game key codes: 1-5 up, down, left, right, fire; 6-15 digits 0-9; 16 '*', 17 '#'; 18/19 soft keys. */
    static int frameKey = -1;
    /**
     * Bit k is set while game key k is down; keys go up to 19, so they fit in an int.
     */
    static int heldKeys;
    /**
     * Presses not yet latched, in press order; presses beyond eight in a frame are dropped.
     */
    static int[] keyQueue = new int[8];
    static int queued;
    /**
     * [0] maps raw key codes, [1] maps game actions; both are checked before the built-in mapping.
     */
    static Hashtable[] keyMaps = {new Hashtable(), new Hashtable()};

    static Random rng = new Random(System.currentTimeMillis());

    /** Intersection points of the last intersects call: [0] entry, [1] exit. */
    static int[][] crossingPoints = new int[2][2];

    /** The open pack: u16 N, (N+1) x u32 offsets from the end of this table, data; little-endian. */
    static byte[] pack;

    static String[] labels = new String[0];
    static String encoding = "UTF-8";
    static String[] soundTypes;

    BaseCanvas(Object midlet, Object display) {
        // false keeps key events coming to keyPressed, keyRepeated and keyReleased.
        super(false);
        BaseCanvas.midlet = (MIDlet) midlet;
        setFullScreenMode(true);
        screenW = getWidth();
        screenH = getHeight();
        // Wrapped so drawRGB goes through an image; rebuilt in run whenever the size changes.
        graphics = new BlendGraphics(getGraphics());
    }

    /** Called once a frame by the frame thread. */
    abstract void onShow();

    public void run() {
        long last = System.currentTimeMillis();
        while (!stopped) {
            long now = System.currentTimeMillis();
            try {
                if (hidden) {
                    // While hidden, last keeps pace with the clock, so the first frame after
                    // showing does not count the pause as frame time.
                    last = now;
                    Thread.sleep(100);
                    continue;
                }
                // Clamped to 0..100, so a clock step backwards or a long stall cannot give a
                // negative or huge step.
                frameTime = (int) Math.min(Math.max(now - last, 0), 100);
                last = now;
                if (getWidth() != screenW || getHeight() != screenH) {
                    screenW = getWidth();
                    screenH = getHeight();
                    graphics = new BlendGraphics(getGraphics());
                }
                latchKeys();
                // repaintNeeded is true only for the frame right after showNotify and is cleared
                // once that frame is flushed.
                repaintNeeded = pendingResume;
                pendingResume = false;
                onShow();
                flushGraphics();
                repaintNeeded = false;
                // Sleeps for what remains of 50 ms, at least 1 ms: a frame that took 20 ms sleeps
                // 30. An interrupt only cuts the sleep short.
                Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
    }

    protected void hideNotify() {
        hidden = true;
        // Held keys are cleared so a key released while hidden does not stay down.
        resetKeys();
        ButtonStyle.stop(0);
        ButtonStyle.stop(1);
    }

    protected void showNotify() {
        hidden = false;
        pendingResume = true;
        resetKeys();
    }

    static void exitApp() {
        // stopped is set before notifyDestroyed so the frame loop ends at its next check.
        stopped = true;
        ButtonStyle.stop(0);
        ButtonStyle.stop(1);
        midlet.notifyDestroyed();
    }

    // ---- screen ----

    static int getScreenWidth() {
        return screenW;
    }

    static int getScreenHeight() {
        return screenH;
    }

    static void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    static void drawString(String s, int x, int y, int anchor) {
        graphics.drawString(s, x, y, anchor);
    }

    static void drawImage(Image img, int x, int y, int anchor) {
        graphics.drawImage(img, x, y, anchor);
    }

    // ---- keys ----

    protected void keyPressed(int keyCode) {
        int key = gameKey(keyCode);
        // Stamped for every press, whether or not it maps to a game key.
        lastKeyTime = System.currentTimeMillis();
        if (key > 0) {
            synchronized (keyQueue) {
                // The queue entry lets a press and release inside one frame still be seen through
                // frameKey.
                heldKeys |= 1 << key;
                if (queued < keyQueue.length) {
                    keyQueue[queued++] = key;
                }
            }
        }
    }

    protected void keyRepeated(int keyCode) {
        int key = gameKey(keyCode);
        if (key > 0) {
            synchronized (keyQueue) {
                // Repeats only renew the held bit; they never queue a new frame key.
                heldKeys |= 1 << key;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int key = gameKey(keyCode);
        if (key > 0) {
            synchronized (keyQueue) {
                heldKeys &= ~(1 << key);
            }
        }
    }

    /** The game key of a phone key code, or -1. */
    private int gameKey(int keyCode) {
        // The first match wins: raw-code map, soft keys, game-action map, standard actions, then
        // digits, '*' and '#'.
        Object mapped = keyMaps[0].get(new Integer(keyCode));
        if (mapped != null) {
            return ((Integer) mapped).intValue();
        }
        if (keyCode == -6) {
            return 18;
        }
        if (keyCode == -7) {
            return 19;
        }
        int action = 0;
        // getGameAction rejects unknown codes with IllegalArgumentException; action then stays 0,
        // which matches no case.
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        mapped = keyMaps[1].get(new Integer(action));
        if (mapped != null) {
            return ((Integer) mapped).intValue();
        }
        switch (action) {
            case Canvas.UP:
                return 1;
            case Canvas.DOWN:
                return 2;
            case Canvas.LEFT:
                return 3;
            case Canvas.RIGHT:
                return 4;
            case Canvas.FIRE:
                return 5;
        }
        // Digits that carry a game action have already returned above; KEY_NUM3 otherwise gives 6
        // + 3 = 9.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return 6 + keyCode - Canvas.KEY_NUM0;
        }
        if (keyCode == Canvas.KEY_STAR) {
            return 16;
        }
        return keyCode == Canvas.KEY_POUND ? 17 : -1;
    }

    /** Makes a phone key code (or, with gameAction, a Canvas game action) give gameKey. */
    static void mapKey(boolean gameAction, int code, int gameKey) {
        keyMaps[gameAction ? 1 : 0].put(new Integer(code), new Integer(gameKey));
    }

    /** The next key pressed becomes this frame's key, and a key tapped counts as held in its frame. */
    static void latchKeys() {
        synchronized (keyQueue) {
            frameKey = -1;
            if (queued > 0) {
                frameKey = keyQueue[0];
                // Moves the rest of the queue down one, so presses come out in order, one per
                // frame.
                System.arraycopy(keyQueue, 1, keyQueue, 0, --queued);
            }
        }
    }

    /** The key pressed this frame, or -1; reading it does not consume it. */
    static int readKey() {
        return frameKey;
    }

    static boolean isKeyDown(int key) {
        // frameKey counts as down for its frame even if the key was already released.
        return key > 0 && (key == frameKey || (heldKeys & 1 << key) != 0);
    }

    /** Forgets this frame's key and every held key. */
    static void resetKeys() {
        synchronized (keyQueue) {
            frameKey = -1;
            heldKeys = 0;
        }
    }

    // ---- numbers: fixed point with 8 fraction bits ----

    static int toFixed(int v) {
        // 3 becomes 768.
        return v << 8;
    }

    static int toPixels(int v) {
        // The arithmetic shift rounds down, so -1 gives -1, not 0.
        return v >> 8;
    }

    /** Sine of an angle in degrees, 256 = 1.0. */
    static int sin(int degrees) {
        // Rounded to nearest: 30 degrees gives 128.
        return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 256 + 0.5);
    }

    /** The camera's top-left from a centre point and half the screen. */
    static int cameraOrigin(int value, int half) {
        // Never negative, so the camera stops at the left or top edge.
        return Math.max(0, value - half);
    }

    static int abs(int v) {
        return v < 0 ? -v : v;
    }

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    /**
     * Crosses the line through (x1,y1) and (x2,y2) with the rectangle: crossingPoints gets the entry
     * point and the exit point (towards (x2,y2)); returns how many points there are.
     */
    static int intersects(int x1, int y1, int x2, int y2, int rx, int ry, int rw, int rh) {
        // Parametric clipping: points are (x1,y1) + t*(dx,dy), t0 is the latest entry and t1 the
        // earliest exit over the four edges; t is unbounded, so the whole line is crossed, not
        // just the segment.
        double dx = x2 - x1, dy = y2 - y1, t0 = -Double.MAX_VALUE, t1 = Double.MAX_VALUE;
        double[] p = {-dx, dx, -dy, dy};
        double[] q = {x1 - rx, rx + rw - x1, y1 - ry, ry + rh - y1};
        // A zero-length line has no direction.
        if (dx == 0 && dy == 0) {
            return 0;
        }
        for (int i = 0; i < 4; i++) {
            // Parallel to this edge: lying outside it means no crossing at all.
            if (p[i] == 0) {
                if (q[i] < 0) {
                    return 0;
                }
            } else if (p[i] < 0) {
                t0 = Math.max(t0, q[i] / p[i]);
            } else {
                t1 = Math.min(t1, q[i] / p[i]);
            }
        }
        // Entry after exit means the line misses the rectangle.
        if (t0 > t1) {
            return 0;
        }
        // Rounded half up. From (0,5) to (10,5) with rectangle (2,0,4,10), t0 = 0.2 and t1 = 0.6,
        // giving (2,5) and (6,5).
        crossingPoints[0][0] = (int) Math.floor(x1 + t0 * dx + 0.5);
        crossingPoints[0][1] = (int) Math.floor(y1 + t0 * dy + 0.5);
        crossingPoints[1][0] = (int) Math.floor(x1 + t1 * dx + 0.5);
        crossingPoints[1][1] = (int) Math.floor(y1 + t1 * dy + 0.5);
        // A line that only touches a corner gives t0 == t1 and one point.
        return t0 == t1 ? 1 : 2;
    }

    /** A random integer from min up to, not including, max. */
    static int randomInt(int min, int max) {
        // An empty or reversed range returns min.
        return max > min ? min + rng.nextInt(max - min) : min;
    }

    static void seedRandom(long seed) {
        rng = new Random(seed);
    }

    static void arraycopy(Object src, int srcPos, Object dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    // ---- packs ----

    static byte[] loadResource(String path) throws Exception {
        // A missing resource makes this throw to the caller.
        InputStream in = BaseCanvas.class.getResourceAsStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int count;
        try {
            while ((count = in.read(buf)) > 0) {
                out.write(buf, 0, count);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }

    /** A copy of entry i of a pack, or null when there is none. */
    static byte[] entryOf(byte[] data, int i) {
        if (data == null) {
            return null;
        }
        // base skips the count and the count+1 offsets; each offset is two u16 halves, low half
        // first.
        int count = u16(data, 0), base = 2 + 4 * (count + 1);
        if (i < 0 || i >= count) {
            return null;
        }
        int start = base + (u16(data, 2 + 4 * i) | u16(data, 4 + 4 * i) << 16);
        int end = base + (u16(data, 6 + 4 * i) | u16(data, 8 + 4 * i) << 16);
        // Entry i ends where entry i+1 starts, hence count+1 offsets; offsets 0 and 10 give a
        // 10-byte entry at base.
        byte[] entry = new byte[end - start];
        System.arraycopy(data, start, entry, 0, end - start);
        return entry;
    }

    /** Entry i of the pack at path, leaving the open pack as it is. */
    static byte[] loadEntry(String path, int i) throws Exception {
        return entryOf(loadResource(path), i);
    }

    static void openPack(String path) {
        // Cleared first so a failed load leaves no pack, and readEntry then returns null.
        pack = null;
        try {
            pack = loadResource(path);
        } catch (Exception e) {
        }
    }

    static byte[] readEntry(int i) {
        return entryOf(pack, i);
    }

    /** Entry i read as u16 count, count x s16. */
    static Object readShorts(int i) {
        byte[] data = readEntry(i);
        if (data == null) {
            return null;
        }
        short[] values = new short[u16(data, 0)];
        for (int k = 0; k < values.length; k++) {
            values[k] = (short) u16(data, 2 + 2 * k);
        }
        return values;
    }

    static void closePack() {
        pack = null;
    }

    /** Reads the MIME type of every sound (entry i = type of sound i). */
    static void openSoundPack(String path) throws Exception {
        byte[] data = loadResource(path);
        // Same layout as a data pack; each entry is only the type string in UTF-8.
        String[] types = new String[u16(data, 0)];
        for (int i = 0; i < types.length; i++) {
            byte[] typeBytes = entryOf(data, i);
            types[i] = new String(typeBytes, 0, typeBytes.length, "UTF-8");
        }
        soundTypes = types;
    }

    // ---- texts ----

    /**
     * Loads entry `entry` of the text pack at path (u16 count, count x (u16 length, bytes)) as
     * bank `bank`: bank 0 holds ids 0 up, bank 1 the level texts, ids 258 up. The bank's old texts
     * go; lower ids stay.
     */
    static void loadStrings(String path, int bank, int entry) throws Exception {
        byte[] data = loadEntry(path, entry);
        int base = bank == 0 ? 0 : 258;
        int count = u16(data, 0);
        // Sized for this bank only, so loading bank 0 also drops every bank 1 text.
        String[] texts = new String[base + count];
        // If bank 0 holds fewer than 258 texts, the ids up to 258 stay null and getLabel returns
        // null for them.
        System.arraycopy(labels, 0, texts, 0, Math.min(base, labels.length));
        for (int i = 0, at = 2; i < count; i++) {
            // Each text is a u16 byte length and then its bytes in the current encoding; at moves
            // from text to text.
            int len = u16(data, at);
            texts[base + i] = new String(data, at + 2, len, encoding);
            at += 2 + len;
        }
        labels = texts;
    }

    /** loadStrings for the boot table; a failure leaves the texts as they are. */
    static void tryLoadStrings(String path, int bank, int entry) {
        try {
            loadStrings(path, bank, entry);
        } catch (Exception e) {
        }
    }

    /**
     * Applies only to texts loaded after the call.
     */
    static void setEncoding(String enc) {
        encoding = enc;
    }

    /** The name of the text pack of a language: this build's one text pack, "/1", holds them all. */
    static String textPackName(int language) {
        return "1";
    }

    /** The text of an id, or null when it is not loaded. */
    static String getLabel(int id) {
        return id >= 0 && id < labels.length ? labels[id] : null;
    }

    // ---- records: one record in a record store of its own ----

    static byte[] loadRecord(String name) {
        try {
            // false: a store that does not exist throws, and null is returned.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            try {
                // Only record id 1 is ever used.
                return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    static void saveRecord(String name, byte[] data) {
        try {
            // Creates the store on the first save, then adds record 1 or overwrites it.
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try {
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
