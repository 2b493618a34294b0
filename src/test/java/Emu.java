import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Test helper: the real App in an in-process headless MicroEmulator, driven by key presses. */
public class Emu {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    /** Starts App at 240x320 (memory RMS unless args say otherwise); returns once GameScreen runs. */
    public static void start(String... extra) throws Exception {
        launch(extra);
        waitFor("screen state 1 passed", 10000, new Cond() { public boolean ok() { return GameScreen.screenState > 1; } });
    }

    /** Starts App without waiting; later options override the 240x320 device. */
    public static void launch(String... extra) {
        String[] base = {"--resizableDevice", "240", "320", "--appclassloader", "system"};
        String[] args = new String[base.length + extra.length + 1];
        System.arraycopy(base, 0, args, 0, base.length);
        System.arraycopy(extra, 0, args, base.length, extra.length);
        args[args.length - 1] = "App";
        Headless.main(args);
    }

    public interface Cond { boolean ok(); }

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

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    /** Presses and releases a key as the phone does, leaving the game a few frames to see it. */
    public static void press(int code) throws InterruptedException {
        display().keyPressed(code);
        Thread.sleep(120);
        display().keyReleased(code);
        Thread.sleep(150);
    }

    /** Presses a key every half second until the condition holds (e.g. "press a key" prompts after loading). */
    public static void pressUntil(int code, String what, long ms, Cond c) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) waitFor(what, 0, c);
            press(code);
            Thread.sleep(230);
        }
    }

    public static void hold(int code, long ms) throws InterruptedException {
        display().keyPressed(code);
        Thread.sleep(ms);
        display().keyReleased(code);
        Thread.sleep(100);
    }

    public static BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    }

    public static void shot(String name) throws Exception {
        new File("target/shots").mkdirs();
        ImageIO.write(screen(), "png", new File("target/shots/" + name + ".png"));
    }
}
