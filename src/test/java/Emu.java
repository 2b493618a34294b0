/*
 * Runs the real App in an in-process headless MicroEmulator and gives tests blocking helpers. Key
 * events go in through the emulator's DisplayAccess. Each wait polls static GameScreen and
 * BaseCanvas fields every 20 ms until a condition holds or a deadline passes. Key delivery is
 * confirmed by a callSerially marker and game progress by watching frameCount, so a caller's next
 * assertion sees the game's reaction.
 */
import java.awt.image.BufferedImage;
import javax.microedition.lcdui.Display;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Test helper: the real App in an in-process headless MicroEmulator, driven by key presses. */
public class Emu {
    /**
     * Negative values are the phone's codes for the arrows, fire and soft keys; digit, '*' and '#'
     * keys use their character codes instead.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    /** Starts App at 240x320 (memory RMS unless args say otherwise); returns once GameScreen runs. */
    public static void start(String... extra) throws Exception {
        launch(extra);
        waitFor("screen state 1 passed", 10000, new Cond() { public boolean ok() { return GameScreen.screenState > 1; } });
    }

    /** Starts App without waiting; later options override the 240x320 device. */
    public static void launch(String... extra) {
        // --appclassloader system loads App with the tests' own class loader, so the tests read
        // the very static fields the game writes.
        String[] base = {"--resizableDevice", "240", "320", "--appclassloader", "system"};
        String[] args = new String[base.length + extra.length + 1];
        System.arraycopy(base, 0, args, 0, base.length);
        System.arraycopy(extra, 0, args, base.length, extra.length);
        // The MIDlet class name must follow every option.
        args[args.length - 1] = "App";
        Headless.main(args);
    }

    public interface Cond { boolean ok(); }

    /**
     * Polls every 20 ms; the timeout error reports both game states to show where the game
     * stopped.
     */
    public static void waitFor(String what, long ms, Cond c) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what
                    + " (screenState " + GameScreen.screenState + ", gameState " + GameScreen.gameState + ")");
            Thread.sleep(20);
        }
    }

    public static void waitState(final int state, long ms) throws InterruptedException {
        waitFor("screen state " + state, ms, new Cond() { public boolean ok() { return GameScreen.screenState == state; } });
    }

    /** Returns once the game's frame thread has run n more frames, or has ended. */
    public static void frames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            // Each pass waits for frameCount to differ from its value now, so several frames run
            // between two polls count as one; stopped lets it return when the MIDlet ends instead
            // of timing out.
            final int frame = GameScreen.frameCount;
            waitFor("a frame", 10000, new Cond() { public boolean ok() { return GameScreen.frameCount != frame || BaseCanvas.stopped; } });
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    /** Returns once the phone has handed the game every key event sent so far (they queue with callSerially's). */
    static void delivered() throws InterruptedException {
        // A one-element array lets the anonymous Runnable set a flag that the waiting thread
        // reads.
        final boolean[] done = {false};
        Display.getDisplay(BaseCanvas.midlet).callSerially(new Runnable() { public void run() { done[0] = true; } });
        waitFor("the key events delivered", 10000, new Cond() { public boolean ok() { return done[0]; } });
    }

    public static void down(int code) throws InterruptedException {
        display().keyPressed(code);
        delivered();
    }

    public static void up(int code) throws InterruptedException {
        display().keyReleased(code);
        delivered();
    }

    /** A tap, as the phone sends it; returns once a whole frame has run with it. */
    public static void press(int code) throws InterruptedException {
        display().keyPressed(code);
        display().keyReleased(code);
        delivered();
        // Two frame changes are awaited because the first may only finish the frame already
        // running when the keys arrived.
        frames(2);
    }

    public interface Value { int get(); }

    /** How fast v grows per second of play over ten frames, with the key held (0: none). */
    public static int perSecond(int key, Value v) throws InterruptedException {
        if (key != 0) down(key);
        frames(1);
        // Sampling starts one frame after the key goes down, so the key is already acting.
        int start = v.get(), time = GameScreen.elapsedTime;
        frames(10);
        // The change is multiplied by 1000 and divided by the elapsedTime difference: for example,
        // 30 units over 500 gives 60.
        int rate = (v.get() - start) * 1000 / (GameScreen.elapsedTime - time);
        if (key != 0) up(key);
        return rate;
    }

    /** Taps the keys of the digits, '*' and '#' in s. */
    public static void type(String s) throws InterruptedException {
        for (int i = 0; i < s.length(); i++) {
            // A char widens to its character code, for example '2' to 50, which is the code the
            // phone sends for that key.
            press(s.charAt(i));
        }
    }

    /** Taps a key until the condition holds (e.g. "press a key" prompts after loading). */
    public static void pressUntil(int code, String what, long ms, Cond c) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            // A zero-millisecond waitFor checks the condition once more and throws the usual
            // timeout error if it still fails.
            if (System.currentTimeMillis() > end) waitFor(what, 0, c);
            press(code);
        }
    }

    /** Holds a key until the condition holds, paging any caption (state 1) that opens meanwhile. */
    public static void holdUntil(int code, String what, long ms, Cond c) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        down(code);
        try {
            while (!c.ok()) {
                if (System.currentTimeMillis() > end) waitFor(what, 0, c);
                // State 1 is a caption that waits for a tap; the held key is released so FIRE
                // arrives alone, then pressed again.
                if (GameScreen.gameState == 1) {
                    up(code);
                    press(FIRE);
                    down(code);
                }
                Thread.sleep(20);
            }
        } finally {
            up(code);
        }
    }

    /** The phone's screen, or null before the emulator has one. */
    public static BufferedImage screen() {
        // The casts rely on the J2SE device implementation that the headless emulator uses.
        J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return image == null ? null : (BufferedImage) image.getImage();
    }
}
