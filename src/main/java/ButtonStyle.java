/*
 * Plays frame animations from an Actor sheet. setAnimation picks a step table, update advances it
 * by elapsed milliseconds, and draw paints the current step at posX/posY, mirrored by the
 * transform and the facing. The statics keep two scrolling tile layers: initLayers sizes them,
 * createLayer fills them, setLayerPosition clamps each view's origin and drawLayer paints the
 * visible cells. A second set of statics keeps sound data per id and one MMAPI Player per channel.
 * play replaces a channel's player unless a higher-priority sound is still running there, and
 * update, called once a frame, closes players that have ended.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * An animation player over an Actor's animations, and, as statics, the tile layers of the level
 * map and the sounds.
 */
public class ButtonStyle {

    /** The sheet whose animations this plays. */
    public Actor sheet;
    /** The current animation. */
    public int animation;
    /**
     * Screen pixels; the current step's offsets are added to these when drawing.
     */
    public int posX;
    public int posY;
    /**
     * Index of the current step. Each step is five ints in the animation table (frame, duration,
     * dx, dy, flags), so step s starts at s * 5.
     */
    private int step;
    /**
     * Milliseconds already spent in the current step.
     */
    private int time;
    /**
     * Plays left. Values -1 and 0 never pass the stopping test in update, so the animation repeats
     * for ever.
     */
    private int loops;
    /**
     * True when there is nothing to advance: either no valid animation is set or the last loop has
     * finished.
     */
    private boolean done;
    /**
     * Mirror bits from Actor.TRANSFORMS; draw reads bit 1 as a mirror in x and bit 2 as a mirror
     * in y.
     */
    private int flip;
    /** The facing of what this shows (0..7 = N..NW): 5..7, towards the west, draw mirrored. */
    public int direction;

    /**
     * Starts with animation -1 and done set, so update and draw do nothing until setAnimation
     * chooses an animation.
     */
    public ButtonStyle(Actor sheet, int x, int y) {
        this.sheet = sheet;
        posX = x;
        posY = y;
        animation = -1;
        done = true;
    }

    /** Plays animation anim from its first frame, loops times, or for ever when loops is -1. */
    public void setAnimation(int anim, int loops) {
        animation = anim;
        this.loops = loops;
        step = 0;
        time = 0;
        // An index outside the sheet or an empty step table leaves the player done, so update
        // never indexes it.
        done = anim < 0 || anim >= sheet.animations.length || sheet.animations[anim].length == 0;
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /** Takes a MIDP Sprite transform: TRANS_MIRROR (2) draws the animation mirrored about posX. */
    public void setTransform(int transform) {
        // Only the low two bits index the table, so any transform value maps to one of four
        // entries.
        flip = Actor.TRANSFORMS[transform & 3];
    }

    /** Advances the animation by ms milliseconds; a step without a duration lasts 100 ms. */
    public void update(int ms) {
        // Once done, the current step stays as it is, so draw keeps showing that frame.
        if (done) {
            return;
        }
        int[] steps = sheet.animations[animation];
        time += ms;
        // Keeps looping so that one long update can pass several steps; time left over carries
        // into the next step.
        for (;;) {
            // A duration of 0 or less counts as 100 ms. For example, with steps of 0 and 50 ms and
            // ms = 120, the first step uses 100 ms and leaves 20 ms in the second.
            int length = steps[step * 5 + 1] > 0 ? steps[step * 5 + 1] : 100;
            if (time < length) {
                return;
            }
            time -= length;
            // Passing the table's end counts one play. With loops = 2, the first wrap goes back to
            // step 0 and the second wrap stops the animation.
            if (++step * 5 == steps.length) {
                if (loops > 0 && --loops == 0) {
                    // the last frame stays on screen
                    step--;
                    done = true;
                    return;
                }
                step = 0;
            }
        }
    }

    public boolean isDone() {
        return done;
    }

    public void draw() {
        // Nothing is drawn while the animation index is out of range or its table is empty.
        if (animation < 0 || animation >= sheet.animations.length || sheet.animations[animation].length == 0) {
            return;
        }
        int[] steps = sheet.animations[animation];
        int at = step * 5;
        // Facings 5..7 add an x mirror on top of the set transform. Because this is an XOR, a
        // mirrored transform facing west draws unmirrored.
        int flip = direction > 4 ? this.flip ^ 1 : this.flip;
        // When a mirror bit is set, the step's offset on that axis is negated, so the frame lands
        // on the other side of posX/posY. The step's own flags are XORed with the same bits.
        sheet.drawFrame(BaseCanvas.graphics, steps[at], posX + ((flip & 1) != 0 ? -steps[at + 2] : steps[at + 2]),
                posY + ((flip & 2) != 0 ? -steps[at + 3] : steps[at + 3]), steps[at + 4] ^ flip);
    }

    // ---- tile layers: positions in map pixels (the view's top-left corner), sizes in tiles ----

    private static int viewWidth;
    private static int viewHeight;
    private static int tileWidth;
    private static int tileHeight;
    /**
     * Per layer 0 and 1, in tiles. Zero columns means the layer has no map; drawWorld skips layer
     * 0 in that case.
     */
    private static int[] layerColumns;
    private static int[] layerRows;
    /**
     * Per layer, the map pixel at the view's top-left corner, kept in range by setLayerPosition.
     */
    private static int[] layerX;
    private static int[] layerY;
    /**
     * One byte per cell, row by row, so cell (c, r) is at c + r * columns.
     */
    private static byte[][] layerTiles;
    private static byte[][] layerFlags;
    private static Actor[] layerTilesets;
    private static boolean[] layerOpaque;

    /**
     * Must run before any other layer call. It allocates tables for exactly two layers, 0 and 1,
     * and drops any earlier layers.
     */
    public static void initLayers(int viewW, int viewH, int tileW, int tileH) {
        viewWidth = viewW;
        viewHeight = viewH;
        tileWidth = tileW;
        tileHeight = tileH;
        layerColumns = new int[2];
        layerRows = new int[2];
        layerX = new int[2];
        layerY = new int[2];
        layerTiles = new byte[2][];
        layerFlags = new byte[2][];
        layerTilesets = new Actor[2];
        layerOpaque = new boolean[2];
    }

    /**
     * size is u16 columns, u16 rows (little-endian); tiles and flags hold one byte a cell, row by
     * row. Tile 255 is empty; flag bit 1 mirrors the tile in x, bit 2 in y. An opaque layer clears
     * the view to black before its tiles are drawn. The last three values are unused.
     */
    public static void createLayer(int layer, byte[] size, byte[] tiles, byte[] flags, Actor tileset, boolean opaque,
            int unused1, int unused2, int unused3) {
        // Little-endian u16: for example, bytes 0x40 and 0x01 give 64 + 256 = 320 columns.
        layerColumns[layer] = (size[0] & 0xFF) | (size[1] & 0xFF) << 8;
        layerRows[layer] = (size[2] & 0xFF) | (size[3] & 0xFF) << 8;
        layerTiles[layer] = tiles;
        layerFlags[layer] = flags;
        layerTilesets[layer] = tileset;
        layerOpaque[layer] = opaque;
        // A new layer starts with its view at the map's top-left corner.
        layerX[layer] = 0;
        layerY[layer] = 0;
    }

    public static void releaseLayer(int layer) {
        // Zero columns and rows make tileAt report every cell as empty; the view position and the
        // opaque flag keep their values.
        layerColumns[layer] = 0;
        layerRows[layer] = 0;
        layerTiles[layer] = null;
        layerFlags[layer] = null;
        layerTilesets[layer] = null;
    }

    /** Moves the view to (x, y), clamped so that it stays on the map. */
    public static void setLayerPosition(int layer, int x, int y) {
        // The upper bound is map width minus view width. For example, 20 tiles of 16 px with a 240
        // px view allow x from 0 to 80. When the map is narrower than the view, the bound is
        // negative and max turns it into 0.
        layerX[layer] = Math.max(0, Math.min(x, layerColumns[layer] * tileWidth - viewWidth));
        layerY[layer] = Math.max(0, Math.min(y, layerRows[layer] * tileHeight - viewHeight));
    }

    public static int getLayerX(int layer) {
        return layerX[layer];
    }

    public static int getLayerY(int layer) {
        return layerY[layer];
    }

    public static int columns(int layer) {
        return layerColumns[layer];
    }

    public static int rows(int layer) {
        return layerRows[layer];
    }

    /** The tile of a cell, 255 (empty) outside the map. */
    public static int tileAt(int layer, int column, int row) {
        if (column < 0 || row < 0 || column >= layerColumns[layer] || row >= layerRows[layer]) {
            return 255;
        }
        // & 0xFF reads the signed byte as 0..255, so the empty marker compares as 255 rather than
        // -1.
        return layerTiles[layer][column + row * layerColumns[layer]] & 0xFF;
    }

    /** The mirror flags of a cell, 0 outside the map. */
    public static int tileFlags(int layer, int column, int row) {
        if (column < 0 || row < 0 || column >= layerColumns[layer] || row >= layerRows[layer]) {
            return 0;
        }
        // Only the two mirror bits are returned.
        return layerFlags[layer][column + row * layerColumns[layer]] & 3;
    }

    /** Draws the layer's cells that the view shows. */
    public static void drawLayer(Graphics g, int layer) {
        // An opaque layer is cleared first, so empty cells show black instead of what was drawn
        // before.
        if (layerOpaque[layer]) {
            g.setColor(0);
            g.fillRect(0, 0, viewWidth, viewHeight);
        }
        int x = layerX[layer];
        int y = layerY[layer];
        // Visits only the cells that overlap the view. For example, y = 40 with 16 px tiles and a
        // 320 px view covers rows 2 to (40 + 319) / 16 = 22.
        for (int row = y / tileHeight; row <= (y + viewHeight - 1) / tileHeight; row++) {
            for (int column = x / tileWidth; column <= (x + viewWidth - 1) / tileWidth; column++) {
                int tile = tileAt(layer, column, row);
                if (tile != 255) {
                    int flags = tileFlags(layer, column, row);
                    // A mirrored tile is anchored at its far edge, so its x or y moves one tile
                    // further on. The flags are passed on as the frame's transform.
                    layerTilesets[layer].drawFrame(g, tile, column * tileWidth - x + ((flags & 1) != 0 ? tileWidth : 0),
                            row * tileHeight - y + ((flags & 2) != 0 ? tileHeight : 0), flags);
                }
            }
        }
    }

    // ---- sound: channel 0 music, channel 1 effects, MIDI through MMAPI ----

    /** The master volume, 0..100. */
    static int volume = 100;
    /**
     * Raw sound data per id, filled by loadSound; play skips null entries.
     */
    private static byte[][] sounds;
    /**
     * One player per channel, or null when nothing is loaded there.
     */
    private static Player[] players = new Player[2];
    /**
     * The channel percent given to play, later scaled by the master volume in applyVolume.
     */
    private static int[] levels = new int[2];
    /**
     * Priority of the sound last started on each channel; play compares new sounds against it.
     */
    private static int[] priorities = new int[2];
    /**
     * Set only by pause, so update does not free a channel that was stopped on purpose.
     */
    private static boolean[] paused = new boolean[2];

    static void initSounds(int count) {
        sounds = new byte[count][];
    }

    static void setVolume(int percent) {
        // Clamped to 0..100, then applied at once to both channels' current players.
        volume = percent < 0 ? 0 : percent > 100 ? 100 : percent;
        applyVolume(0);
        applyVolume(1);
    }

    private static void applyVolume(int channel) {
        // Effective level is channel percent times master volume / 100; for example, 80 and 50
        // give 40. An empty channel or a missing control throws, and the catch ignores it.
        try {
            ((VolumeControl) players[channel].getControl("VolumeControl")).setLevel(levels[channel] * volume / 100);
        } catch (Throwable t) {
        }
    }

    /** Keeps sound id's data, entry id of the pack at path. */
    static void loadSound(String path, int id) {
        try {
            // A failed load leaves the slot null, so play later skips this id.
            sounds[id] = BaseCanvas.loadEntry(path, id);
        } catch (Throwable t) {
        }
    }

    /**
     * Plays sound id on channel, times times (0 = for ever), at percent of the master volume. A
     * sound of higher priority still playing there is not interrupted.
     */
    static void play(int channel, int id, int times, int percent, int priority) {
        // Returns without touching the channel when muted, when the id has no data, or when a
        // higher-priority sound is still playing there. A sound of equal priority replaces the
        // current one.
        if (GameScreen.mute || sounds == null || id < 0 || id >= sounds.length || sounds[id] == null
                || isPlaying(channel) && priority < priorities[channel]) {
            return;
        }
        // The old player is closed before the new one is made, so a channel never holds two
        // players.
        stop(channel);
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), BaseCanvas.soundTypes[id]);
            player.realize();
            // MMAPI treats -1 as looping for ever, so times = 0 is mapped to it.
            player.setLoopCount(times == 0 ? -1 : times);
            players[channel] = player;
            levels[channel] = percent;
            priorities[channel] = priority;
            // The volume is set after realize and before start, so the sound begins at the scaled
            // level.
            applyVolume(channel);
            player.start();
        } catch (Throwable t) {
            // On any failure the channel is left empty.
            players[channel] = null;
        }
    }

    static void stop(int channel) {
        // The slot is cleared before close, so the channel ends up empty even if close fails. On
        // an empty channel, close on the null reference throws and the catch absorbs it.
        Player player = players[channel];
        players[channel] = null;
        paused[channel] = false;
        try {
            player.close();
        } catch (Throwable t) {
        }
    }

    /** Stops channel where it is; resume goes on from there. */
    static void pause(int channel) {
        // Only a started player is paused, so pausing an idle channel leaves paused false and a
        // later resume does nothing.
        if (isPlaying(channel)) {
            paused[channel] = true;
            try {
                players[channel].stop();
            } catch (Throwable t) {
            }
        }
    }

    static void resume(int channel) {
        if (paused[channel]) {
            paused[channel] = false;
            try {
                players[channel].start();
            } catch (Throwable t) {
            }
        }
    }

    static boolean isPlaying(int channel) {
        Player player = players[channel];
        // A paused, finished or never-started player counts as not playing.
        return player != null && player.getState() == Player.STARTED;
    }

    /** Once a frame: a channel whose sound has ended is freed. */
    static void update() {
        for (int channel = 0; channel < 2; channel++) {
            // A player that is neither started nor paused has ended or failed to start, so it is
            // closed and the channel freed.
            if (players[channel] != null && !paused[channel] && !isPlaying(channel)) {
                stop(channel);
            }
        }
    }
}
