/*
 * Entities form a singly linked list from first; init appends to it and every pass walks it.
 * updateAll moves the player from held keys, runs enemies, collects pickups and walks scripted
 * targets. finishUpdate then applies queued events, unlinks taken pickups and recomputes pixel
 * bounds and screen positions from layer 1's view, so it must run before drawWorld, which sorts by
 * y and draws. The graphics loaded by loadObjectSprite/loadCharSprite must be present before
 * initLevel builds each entity's view. Inventory, weapon records and many flags are statics shared
 * with GameScreen.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A game entity, and as statics the world: the entity list, the entity graphics, the player's
 * inventory, the direction tables and the flags GameScreen reads. Positions are fixed point
 * (1 pixel = 256 units); screenX/screenY, worldBounds and screenBounds are pixels.
 *
 * Entity record (level pack entry 4, as create receives it): [0] type, [1] id, [2] x px,
 * [3] y px, [4] n, then n properties. Properties: [0] name text id (types 2, 5),
 * amount (type 8) or 8 = wall (type 4); [1] model index (width px for type 4); [2] costume
 * (height px for type 4); [3] item (type 8); [4] cue track to stop (type 8); [5] alert group
 * (types 6, 11). Type 5 = characters (the first one is the player), 6 and 11 enemies, 7 and 15
 * vehicles, 8 pickups, 4 blockers, 3 the camera.
 */
public class Sprite {

    // ---- the world ----
    static Sprite first;
    /**
     * Slots that init fills for types 7 and 15, first free slot first; while the array is null,
     * vehicles are not recorded.
     */
    static Sprite[] vehicles;
    static Object entityList;
    static int activeCount;
    /**
     * Object graphics by index, used by types 2 and 8; every other type draws from models (see
     * makeView).
     */
    static Actor[] actors = new Actor[30];
    static Actor[] models = new Actor[9];
    static boolean[] objectLoaded = new boolean[30];
    static boolean[] objectRecolored = new boolean[30];
    static boolean[] charLoaded = new boolean[9];
    static boolean[] charRecolored = new boolean[9];
    static boolean processingEnabled;
    /**
     * Holds up to 16 events until finishUpdate; queueEvent drops any beyond that.
     */
    private static int[][] queue = new int[16][];
    private static int queued;

    // ---- the player's stock: index = item 0..11 ----
    static int[] inventory = new int[12];
    static int[] savedInventory;
    static boolean inventorySaved;
    /** Per item: column 2 = clip size, column 3 = carry limit. */
    private static final int[][] ITEM_LIMITS = {
        {0, 0, 10, 99}, {0, 0, 10, 99}, {0, 0, 1, 9}, {0, 0, 10, 99}, {0, 0, 10, 99}, {0, 0, 30, 300},
        {0, 0, 10, 99}, {0, 0, 10, 99}, {0, 0, 5, 15}, {0, 0, 10, 99}, {0, 0, 2000, 2000}, {0, 0, 3, 15}};

    // ---- directions 0..7 = N, NE, E, SE, S, SW, W, NW ----
    static int[][] directionVectors = {{0, -256}, {181, -181}, {256, 0}, {181, 181}, {0, 256}, {-181, 181},
        {-256, 0}, {-181, -181}};
    /**
     * Sixteen vectors of length 256, clockwise from north in 22.5-degree steps. Index 2 is {181,
     * -181}, north-east, since 181 is about 256 / sqrt 2; directionVectors uses the same scale.
     */
    static int[][] fineDirectionVectors = {{0, -256}, {98, -237}, {181, -181}, {237, -98}, {256, 0}, {237, 98},
        {181, 181}, {98, 237}, {0, 256}, {-98, 237}, {-181, 181}, {-237, 98}, {-256, 0}, {-237, -98},
        {-181, -181}, {-98, -237}};
    static int[] referenceVector = {0, 0};
    /** Key code to a 16-step heading, 0 = east, counter-clockwise; -1 = none (filled by GameScreen). */
    static int[] headingOfKey = new int[20];

    // ---- flags GameScreen reads and writes ----
    static boolean ridingMode, following, partnerActive, trackingTarget, sceneLocked;
    /**
     * The single sprite that follows the player; updateAll moves it with followPlayer.
     */
    static Sprite follower;
    static boolean jumping, grounded = true, onTarget, hintHidden, specialWeapon, showObjective;
    static boolean coinsFull, redrawNeeded, alertStrong;
    static int[] focusPoint = new int[2];
    static int[] jumpTarget = new int[2];
    static int[] throwTarget = new int[2];
    /**
     * offsetX/offsetY are the scope crosshair's pixel offset from focusPoint. alertX/alertY are
     * pixels, alertTimer counts frames and messageTimer counts milliseconds.
     */
    static int offsetX, offsetY, alertX, alertY, alertTimer, messageTimer, timerStart, pendingTime;
    /**
     * blastTime is an elapsedTime value; drawOverlays shows the blast for 300 ms after it, and 0
     * turns the display off.
     */
    static int barOffset, blastTime, pendingCommand, pendingParam, pendingExtra;
    static int[] namePropertyOfType = new int[18];
    /**
     * Up to eight x,y pixel pairs of the thrown item's path; recordPath drops the oldest pair when
     * the array is full.
     */
    private static int[] trail = new int[16];
    private static int trailCount;

    /**
     * Units per 1024 ms. At a 50 ms frame a walking step is 20480 * 50 >> 10 = 1000 units, about
     * 3.9 px.
     */
    private static final int WALK_SPEED = 80 << 8;
    private static final int VEHICLE_SPEED = 140 << 8;
    private static final int ENEMY_SPEED = 50 << 8;

    // ---- one entity ----
    int type, id, posX, posY, state, health, maxHealth, screenX, screenY;
    /**
     * Copied from properties[1] and [2]; when drawn, costume % 10 selects the sheet variant.
     */
    int modelIndex, costume, levelCode, facing, mode;
    /**
     * At least 23 entries. [21] = 1 puts the player in scope mode, [22] = 1 marks a scope shot
     * waiting to resolve, and [14] = 0 makes a type 4 blocker solid.
     */
    int[] properties;
    /**
     * Type 4 only: x1, y1, x2, y2 in units.
     */
    int[] bounds;
    /**
     * Pixels, refreshed by finishUpdate from bounds or from a default box around the position.
     */
    int[] worldBounds = new int[4];
    int[] screenBounds = new int[4];
    /**
     * A point in units that walkToTarget heads for; while it is set, it takes precedence over
     * every other update.
     */
    int[] target;
    /**
     * [0] is the held item, [1] the rounds in the clip and [2] the rounds in total, with [2]
     * mirrored in inventory.
     */
    int[] weaponInfo;
    int[] throwableInfo;
    Sprite next, partner, vehicle, targetSprite;
    ButtonStyle view;
    boolean active, dead, paused, scripted, alerted;
    private boolean cinematic;
    /**
     * timer is milliseconds until the next shot, the reload's end or an enemy's next hit; homeX is
     * the patrol centre.
     */
    private int timer, homeX;

    public Sprite() {
    }

    // ---- the list and records ----

    static Sprite create(int[] record) {
        Sprite s = new Sprite();
        // At least 23 slots, so every property index the code reads exists even for a short
        // record; for example, a 9-int record gives 4 properties followed by zeroes.
        int[] props = new int[record.length - 5 > 23 ? record.length - 5 : 23];
        System.arraycopy(record, 5, props, 0, record.length - 5);
        // Record values are read as signed 16-bit, so 65535 becomes -1; x and y are converted from
        // pixels to units.
        s.init(props, BaseCanvas.toFixed((short) record[2]), BaseCanvas.toFixed((short) record[3]), (short) record[0], false);
        s.id = (short) record[1];
        // The first type 5 record created while no player exists becomes the player, holding
        // weapon item 5 with an empty clip and stock.
        if (s.type == 5 && GameScreen.player == null) {
            GameScreen.player = s;
            GameScreen.controlledId = s.id;
            s.weaponInfo = new int[]{5, 0, 0, 0, 0, 0, 0, 0};
            s.throwableInfo = new int[8];
        }
        return s;
    }

    /** Sets up a new entity at (x, y) in units and appends it to the list. */
    void init(int[] props, int x, int y, int kind, boolean unused) {
        type = kind;
        properties = props != null ? props : new int[23];
        posX = x;
        posY = y;
        homeX = x;
        modelIndex = properties[1];
        costume = properties[2];
        // Only type -2 starts inactive.
        active = type != -2;
        // Characters get 12 health and everything else gets 3.
        maxHealth = health = type == 5 ? 12 : 3;
        // 128 is also the state that halt restores for characters.
        state = type == 6 ? 1 : type == 11 ? 3 : 128;
        if (type == 4) {
            // The blocker box runs from (x, y) over properties[1] pixels wide and [2] pixels high,
            // converted to units.
            bounds = new int[]{x, y, x + BaseCanvas.toFixed(properties[1]), y + BaseCanvas.toFixed(properties[2])};
        }
        // When every slot is taken, the vehicle is not recorded.
        if ((type == 7 || type == 15) && vehicles != null) {
            for (int i = 0; i < vehicles.length; i++) {
                if (vehicles[i] == null) {
                    vehicles[i] = this;
                    break;
                }
            }
        }
        // No view is made before character graphics are loaded; initLevel makes one later.
        if (models[0] != null) {
            makeView();
        }
        // Appends at the tail, so list order is creation order; each append walks the whole list.
        if (first == null) {
            first = this;
        } else {
            Sprite s = first;
            while (s.next != null) {
                s = s.next;
            }
            s.next = this;
        }
    }

    static Sprite findById(int id) {
        // Linear search: with duplicate ids the earliest created wins, and null means no match.
        for (Sprite s = first; s != null; s = s.next) {
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }

    static Sprite vehicleAt(int i) {
        return vehicles != null && i >= 0 && i < vehicles.length ? vehicles[i] : null;
    }

    // ---- level life cycle ----

    static void resetState() {
        // Clears the per-level flags and drops queued events; the entity list itself is cleared by
        // clearEntities.
        ridingMode = following = partnerActive = trackingTarget = sceneLocked = false;
        jumping = onTarget = hintHidden = specialWeapon = showObjective = false;
        grounded = true;
        follower = null;
        alertTimer = messageTimer = offsetX = offsetY = pendingCommand = trailCount = 0;
        queued = 0;
    }

    /** Sprites ask GameScreen (isTileBlocked, traceLine) for the walls of its collision map. */
    static void loadMap(int columns, int rows, int tileW, int tileH, byte[] map) {
    }

    /** Object graphic i from the open pack "/7". */
    static void loadObjectSprite(int i) {
        actors[i] = GameScreen.createSprite(i, 1, true, true);
        objectLoaded[i] = true;
        // Only object 26 is marked recoloured.
        objectRecolored[i] = i == 26;
    }

    /** Character graphic i from the open pack "/8"; 0..2 have recolour packs. */
    static void loadCharSprite(int i) {
        models[i] = GameScreen.createSprite(i, 1, true, true);
        charLoaded[i] = true;
        charRecolored[i] = i < 3;
    }

    /** After the entities and their graphics are loaded (and after a restart). */
    static void initLevel() {
        // Gives every entity a view, including those created before graphics loaded; any existing
        // view is replaced by a new one at animation 0.
        for (Sprite s = first; s != null; s = s.next) {
            s.makeView();
        }
        // The objective counter is shown only on level 9.
        showObjective = GameScreen.levelIndex == 9;
        // the death sequence (command 144) runs until the level is back
        GameScreen.dying = false;
        // a new life or visit switches control afresh (command 139)
        GameScreen.controlTargetId = -10;
        GameScreen.controlRequests = 0;
    }

    private void makeView() {
        // When the index is out of range or the graphic is not loaded, view is left as it was,
        // which is null for a new entity.
        Actor[] sheets = type == 2 || type == 8 ? actors : models;
        if (modelIndex >= 0 && modelIndex < sheets.length && sheets[modelIndex] != null) {
            view = new ButtonStyle(sheets[modelIndex], 0, 0);
            // Animation 0, looping for ever.
            view.setAnimation(0, -1);
        }
    }

    static void clearEntities() {
        // Drops the whole list at once and the player with it, so the next type 5 created becomes
        // the player again.
        first = null;
        GameScreen.player = null;
        follower = null;
        queued = 0;
    }

    static void clearVehicles() {
        if (vehicles != null) {
            for (int i = 0; i < vehicles.length; i++) {
                vehicles[i] = null;
            }
        }
    }

    static void releaseSprites() {
        for (int i = 0; i < actors.length; i++) {
            objectLoaded[i] = false;
            actors[i] = null;
        }
        for (int i = 0; i < models.length; i++) {
            charLoaded[i] = false;
            models[i] = null;
        }
    }

    // ---- the frame ----

    static void updateAll() {
        Sprite player = GameScreen.player;
        // Player and enemy logic run only in game state 0; scripted walks, pickups and followers
        // run in any state.
        boolean play = GameScreen.gameState == 0;
        // Reset so that updateEnemy can record the nearest enemy this frame; it stays at MAX_VALUE
        // when no enemy runs.
        GameScreen.bestDist = Integer.MAX_VALUE;
        coinsFull = GameScreen.coinCount >= 999;
        if (alertTimer > 0 && play) {
            alertTimer--;
        }
        for (Sprite s = first; s != null; s = s.next) {
            // Inactive, dead and camera (type 3) entities are skipped.
            if (!s.active || s.dead || s.type == 3) {
                continue;
            }
            // Only one branch runs per entity, and a pending target wins even for the player.
            if (s.target != null) {
                s.walkToTarget();
            } else if (s == player && play && !s.cinematic) {
                s.updatePlayer();
            } else if ((s.type == 6 || s.type == 11) && play && !s.cinematic && player != null) {
                s.updateEnemy(player);
            } else if (s.type == 8 && player != null && touches(s, player)) {
                s.active = false;
                GameScreen.dispatchCommand(133, s.properties[0], s.properties[3], s.properties[4], -1);
            } else if (player != null && (s == player.partner || s == follower)) {
                s.followPlayer(player);
            }
        }
    }

    private static boolean touches(Sprite a, Sprite b) {
        // True within 12 px on both axes, which tests a square rather than a circle.
        return BaseCanvas.abs(a.posX - b.posX) < (12 << 8) && BaseCanvas.abs(a.posY - b.posY) < (12 << 8);
    }

    /** Housekeeping after the update: drops taken pickups, runs queued events, refreshes bounds. */
    static void finishUpdate() {
        for (int i = 0; i < queued; i++) {
            int[] e = queue[i];
            // Event kind 2 stores the entity with id e[5] in cinematic slot e[1]; other kinds are
            // discarded with the queue.
            if (e[0] == 2 && GameScreen.cinematicObjects != null && e[1] < GameScreen.cinematicObjects.length) {
                GameScreen.cinematicObjects[e[1]] = findById(e[5]);
            }
        }
        queued = 0;
        Sprite prev = null;
        for (Sprite s = first; s != null; s = s.next) {
            // prev does not advance past a removed pickup, so consecutive removals still relink
            // correctly.
            if (s.type == 8 && !s.active) {
                if (prev == null) {
                    first = s.next;
                } else {
                    prev.next = s.next;
                }
                continue;
            }
            int x = BaseCanvas.toPixels(s.posX);
            int y = BaseCanvas.toPixels(s.posY);
            if (s.bounds != null) {
                s.worldBounds[0] = BaseCanvas.toPixels(s.bounds[0]);
                s.worldBounds[1] = BaseCanvas.toPixels(s.bounds[1]);
                s.worldBounds[2] = BaseCanvas.toPixels(s.bounds[2]);
                s.worldBounds[3] = BaseCanvas.toPixels(s.bounds[3]);
            } else {
                // Default box: 16 px wide, from 16 px above the position to 8 px below it.
                s.worldBounds[0] = x - 8;
                s.worldBounds[1] = y - 16;
                s.worldBounds[2] = x + 8;
                s.worldBounds[3] = y + 8;
            }
            // Position relative to layer 1's view origin, the same origin drawOverlays subtracts.
            s.screenX = x - ButtonStyle.getLayerX(1);
            s.screenY = y - ButtonStyle.getLayerY(1);
            prev = s;
        }
    }

    /** Draws the world: the background layer, layer 1, the sprites by depth, the tiles over them. */
    static void drawWorld() {
        Graphics g = BaseCanvas.graphics;
        // Layer 0 is drawn only when it has columns. It is first moved to layer 1's origin,
        // clamped to its own size.
        if (ButtonStyle.columns(0) > 0) {
            ButtonStyle.setLayerPosition(0, ButtonStyle.getLayerX(1), ButtonStyle.getLayerY(1));
            ButtonStyle.drawLayer(g, 0);
        }
        ButtonStyle.drawLayer(g, 1);
        int count = 0;
        for (Sprite s = first; s != null; s = s.next) {
            // Counts first so the sort array has exactly the right length.
            count++;
        }
        Sprite[] order = new Sprite[count];
        count = 0;
        for (Sprite s = first; s != null; s = s.next) {
            int i = count++;
            // Insertion sort by posY, so entities lower on the map are drawn later and appear in
            // front. The sort is stable, so equal y keeps list order.
            while (i > 0 && order[i - 1].posY > s.posY) {
                order[i] = order[i - 1];
                i--;
            }
            order[i] = s;
        }
        for (int i = 0; i < count; i++) {
            Sprite s = order[i];
            // Blockers, the camera, and the player while riding are not drawn.
            if (s.view == null || !s.active || s.dead || s.type == 3 || s.type == 4
                    || s == GameScreen.player && ridingMode) {
                continue;
            }
            // The variant is set on the sheet just before each draw, since several entities can
            // share one sheet.
            s.view.sheet.variant = s.costume % 10;
            s.view.direction = s.facing;
            s.view.setPosition(s.screenX, s.screenY);
            // Views advance only while they are drawn, by one frame's time.
            s.view.update(BaseCanvas.frameTime);
            s.view.draw();
            GameScreen.updateTileBounds(s.screenBounds, true);
        }
    }

    /** The pickup message, the alert marker and the thrown item's trail and blast. */
    static void drawOverlays() {
        Graphics g = BaseCanvas.graphics;
        int sx = ButtonStyle.getLayerX(1);
        int sy = ButtonStyle.getLayerY(1);
        // The trail shows only while GameScreen has an effect; otherwise it is emptied, so the
        // next throw starts fresh.
        if (GameScreen.hasEffect) {
            BaseCanvas.setColor(0xFFFFFF);
            for (int i = 0; i < trailCount; i += 2) {
                BaseCanvas.fillRect(trail[i] - sx - 1, trail[i + 1] - sy - 1, 3, 3);
            }
        } else {
            trailCount = 0;
        }
        if (GameScreen.elapsedTime - blastTime < 300 && blastTime != 0) {
            BaseCanvas.setColor(0xFF8000);
            // throwTarget is in units, so it is converted before the view origin is subtracted.
            BaseCanvas.drawRect(BaseCanvas.toPixels(throwTarget[0]) - sx - 20, BaseCanvas.toPixels(throwTarget[1]) - sy - 20, 40, 40);
        }
        if (GameScreen.hasAlert) {
            BaseCanvas.setColor(alertStrong ? 0xFF0000 : 0xFFFF00);
            BaseCanvas.drawRect(alertX - sx - 8, alertY - sy - 8, 16, 16);
        }
        if (messageTimer > 0) {
            // The message timer counts down in milliseconds, and only here.
            messageTimer -= BaseCanvas.frameTime;
            if (GameScreen.messageText != null) {
                GameScreen.drawText(GameScreen.spriteSheets[2], g, GameScreen.messageText, BaseCanvas.getScreenWidth() >> 1, 40, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /** The vehicle's health while riding, beside the frame GameScreen draws bottom left. */
    static void drawRideOverlay() {
        Sprite v = GameScreen.player.vehicle;
        if (v != null) {
            // 40 px from the left and 12 px above the bottom edge.
            drawNumber(v.health, 40, BaseCanvas.getScreenHeight() - 12);
        }
    }

    /** The held weapon's rounds while riding (the normal ammo read-out is off then). */
    static void drawRideInfo() {
        drawNumber(GameScreen.player.weaponInfo[2], 172, 308);
    }

    /** Level 9: the enemies still standing. */
    static void drawObjective() {
        int standing = 0;
        for (Sprite s = first; s != null; s = s.next) {
            // Counts both enemy types that are not dead, whether active or not.
            if ((s.type == 6 || s.type == 11) && !s.dead) {
                standing++;
            }
        }
        drawNumber(standing, (BaseCanvas.getScreenWidth() >> 1) - 9, 12);
    }

    private static void drawNumber(int value, int x, int y) {
        Actor digits = GameScreen.spriteSheets[9];
        // Always three digits with leading zeros, 6 px apart. Values above 999 show their last
        // three digits; for example, 1234 shows as 234.
        digits.drawFrame(BaseCanvas.graphics, value / 100 % 10, x, y, 0);
        digits.drawFrame(BaseCanvas.graphics, value / 10 % 10, x + 6, y, 0);
        digits.drawFrame(BaseCanvas.graphics, value % 10, x + 12, y, 0);
    }

    // ---- moving ----

    int getDirection() {
        return facing;
    }

    /** Moves toward (x, y) by speed units per 1024 ms, landing exactly when within one step. */
    void moveTowards(int x, int y, int speed) {
        if (cinematic) {
            return;
        }
        // speed is per 1024 ms. For example, CAMERA_SPEED (40960) over a 32 ms frame gives 1280
        // units, which is 5 px.
        int step = speed * BaseCanvas.frameTime >> 10;
        // Each axis moves on its own, so a diagonal covers up to about 1.4 times the step; an axis
        // within one step lands exactly on the goal.
        posX = BaseCanvas.abs(x - posX) <= step ? x : posX + (x > posX ? step : -step);
        posY = BaseCanvas.abs(y - posY) <= step ? y : posY + (y > posY ? step : -step);
    }

    void moveTo(int[] goal) {
        target = goal;
    }

    void halt() {
        target = null;
        // Only characters return to state 128; other types keep their state.
        if (type == 5) {
            state = 128;
        }
    }

    /** Moves by (dx, dy) units where walls and closed blockers allow, one axis at a time. */
    private boolean moveBy(int dx, int dy) {
        boolean moved = false;
        // x is tried first, then y at the new x, so when one axis is blocked the sprite still
        // slides along the other.
        if (dx != 0 && isFree(posX + dx, posY, dx, 0)) {
            posX += dx;
            moved = true;
        }
        if (dy != 0 && isFree(posX, posY + dy, 0, dy)) {
            posY += dy;
            moved = true;
        }
        return moved;
    }

    /**
     * A move is refused if any of four corner points of a 12 px box at the new pixel position (-6
     * and +5) hits a tile. It is also refused if the box at the current position, swept by (dx,
     * dy), meets a solid blocker (properties[14] = 0).
     */
    private boolean isFree(int x, int y, int dx, int dy) {
        int px = BaseCanvas.toPixels(x);
        int py = BaseCanvas.toPixels(y);
        if (GameScreen.isTileBlocked(px - 6, py - 6, 8) || GameScreen.isTileBlocked(px + 5, py - 6, 8)
                || GameScreen.isTileBlocked(px - 6, py + 5, 8) || GameScreen.isTileBlocked(px + 5, py + 5, 8)) {
            return false;
        }
        int[] box = {posX - (6 << 8), posY - (6 << 8), posX + (6 << 8), posY + (6 << 8)};
        int[] delta = {dx, dy};
        for (Sprite s = first; s != null; s = s.next) {
            if (s.type == 4 && s.properties[14] == 0 && GameScreen.sweepIntersect(s.bounds, box, delta) >= 0) {
                return false;
            }
        }
        return true;
    }

    private void step(int dir, int speed) {
        // Scales the 256-long direction vector by the distance. With d = 1000, east moves 1000
        // units in x, while a diagonal moves 181 * 1000 >> 8 = 707 units on each axis.
        int d = speed * BaseCanvas.frameTime >> 10;
        facing = dir;
        moveBy(directionVectors[dir][0] * d >> 8, directionVectors[dir][1] * d >> 8);
    }

    /** A scripted move: walks to target, then ends the move (GameScreen counts them in scriptedMoves). */
    private void walkToTarget() {
        int d = WALK_SPEED * BaseCanvas.frameTime >> 10;
        int dx = target[0] - posX;
        int dy = target[1] - posY;
        // Within one frame's distance, the sprite snaps onto the target and the walk ends.
        if (GameScreen.approxLength(dx, dy) <= d) {
            posX = target[0];
            posY = target[1];
        } else {
            facing = GameScreen.directionOf(new int[]{dx, dy});
            // The move is scaled so that its approximate length is d. If walls block both axes,
            // the walk ends where the sprite stands.
            if (moveBy(dx * d / GameScreen.approxLength(dx, dy), dy * d / GameScreen.approxLength(dx, dy))) {
                return;
            }
        }
        // Ending clears the target and, for a scripted move, lowers GameScreen.scriptedMoves once
        // without going below zero.
        target = null;
        if (scripted) {
            scripted = false;
            if (GameScreen.scriptedMoves > 0) {
                GameScreen.scriptedMoves--;
            }
        }
        // Type 6 returns to state 1 and every other type to 128.
        state = type == 6 ? 1 : 128;
    }

    // ---- the player ----

    private void updatePlayer() {
        // Scope mode replaces walking and shooting for as long as it lasts.
        if (properties[21] == 1) {
            updateScope();
            return;
        }
        int dir = -1;
        // Action a means direction a. Diagonals (odd numbers) win over straight directions when
        // both are held, and within each group the lowest number wins.
        for (int a = 0; a < 8 && dir < 0; a += 2) {
            if (GameScreen.isActionHeld(a + 1)) {
                dir = a + 1;
            }
        }
        for (int a = 0; a < 8 && dir < 0; a += 2) {
            if (GameScreen.isActionHeld(a)) {
                dir = a;
            }
        }
        // While riding, the vehicle moves at vehicle speed and the rider only turns.
        if (ridingMode && vehicle != null) {
            if (dir >= 0) {
                vehicle.step(dir, VEHICLE_SPEED);
                facing = dir;
            }
        } else if (dir >= 0) {
            step(dir, WALK_SPEED);
            // Walking does not override state 132, the reload started in updateWeapon.
            if (state != 132) {
                state = 129;
            }
        } else if (state == 129) {
            state = 128;
        }
        updateWeapon();
    }

    /** Fire (5 or the 5 key), reload when the clip is empty, throw item 2 with '*'. */
    private void updateWeapon() {
        int[] weapon = weaponInfo;
        // With no rounds left, kill is called; for a living holder it switches to the next stocked
        // weapon.
        if (weapon[2] <= 0) {
            kill();
        }
        // No input is read while the timer runs. When an 800 ms reload ends, the clip fills to the
        // item's clip size or to what remains; for example, clip size 10 with 7 left gives 7.
        if (timer > 0) {
            timer -= BaseCanvas.frameTime;
            if (timer <= 0 && state == 132) {
                weapon[1] = Math.min(getItemLimit(weapon[0], 2), weapon[2]);
                state = 128;
            }
            return;
        }
        int key = BaseCanvas.readKey();
        // Keys 5 and 11 fire.
        if (key == 5 || key == 11) {
            if (isClipEmpty(weapon)) {
                // An empty clip with stock left starts a reload instead of firing.
                if (weapon[2] > 0) {
                    state = 132;
                    timer = 800;
                }
            } else {
                // One round leaves both the clip and the total, and inventory follows the total;
                // shots come at most every 250 ms.
                weapon[1]--;
                weapon[2]--;
                inventory[weapon[0]] = weapon[2];
                timer = 250;
                shoot();
            }
        } else if (key == 16 && throwableInfo[1] > 0) {
            // Key 16 throws item 2: the count drops by one and is copied to throwableInfo[2] and
            // inventory.
            throwableInfo[2] = --throwableInfo[1];
            inventory[2] = throwableInfo[1];
            // The throw lands 80 px ahead in the facing direction (256 * 80 units). On a diagonal
            // it is 181 * 80 = 14480 units, about 57 px, on each axis.
            throwTarget[0] = posX + directionVectors[facing][0] * 80;
            throwTarget[1] = posY + directionVectors[facing][1] * 80;
            trailCount = 0;
            GameScreen.updateTrackedPosition(this);
            timer = 500;
        }
    }

    /** The nearest living enemy in the facing direction, in range and in sight, is hit. */
    private void shoot() {
        Sprite best = null;
        // Range starts at 160 px and shrinks to each closer match, so the nearest qualifying enemy
        // is hit.
        int bestLength = 160 << 8;
        for (Sprite s = first; s != null; s = s.next) {
            // Only enemies whose direction from the player quantizes to the current facing and
            // that are in clear sight count.
            if ((s.type == 6 || s.type == 11) && !s.dead
                    && GameScreen.quantizeDirection(new int[]{s.posX, s.posY}, new int[]{posX, posY}) == facing
                    && GameScreen.approxLength(s.posX - posX, s.posY - posY) < bestLength && canSee(s)) {
                best = s;
                bestLength = GameScreen.approxLength(s.posX - posX, s.posY - posY);
            }
        }
        if (best != null) {
            best.hurt(1);
        }
    }

    /**
     * Line of sight between the two pixel positions, checked by GameScreen.traceLine with a size
     * of 8.
     */
    private boolean canSee(Sprite s) {
        return GameScreen.traceLine(BaseCanvas.toPixels(posX), BaseCanvas.toPixels(posY),
                BaseCanvas.toPixels(s.posX), BaseCanvas.toPixels(s.posY), 8, null);
    }

    static boolean isClipEmpty(int[] weapon) {
        return weapon[1] <= 0;
    }

    static int getItemLimit(int item, int column) {
        // Column 2 is the clip size and column 3 the carry limit; item must be 0..11.
        return ITEM_LIMITS[item][column];
    }

    int addItem(int amount, int item) {
        // The amount is cut to the room left under the carry limit. For example, a limit of 15
        // holding 12 with 5 added adds 3 and returns 3; a full stock adds 0.
        int room = getItemLimit(item, 3) - inventory[item];
        if (amount > room) {
            amount = room > 0 ? room : 0;
        }
        inventory[item] += amount;
        // Keeps the held weapon's total and the throwable count in step with inventory.
        if (weaponInfo != null && weaponInfo[0] == item) {
            weaponInfo[2] = inventory[item];
        }
        if (item == 2 && throwableInfo != null) {
            throwableInfo[1] = throwableInfo[2] = inventory[2];
        }
        return amount;
    }

    void refill() {
        health = maxHealth;
    }

    /** The scope view of command 148: keys move the crosshair, fire shoots after a 1 s hold. */
    private void updateScope() {
        // The shot resolves 1000 ms after firing: an aimed enemy loses all its health, reset ends
        // the scope, and any pending command is dispatched.
        if (properties[22] == 1) {
            if (GameScreen.elapsedTime - timerStart >= 1000) {
                Sprite hit = aimed();
                if (hit != null) {
                    hit.hurt(hit.health);
                }
                reset();
                if (pendingCommand != 0) {
                    GameScreen.dispatchCommand(pendingCommand, pendingParam, pendingExtra, -1, -1);
                }
            }
            return;
        }
        // The crosshair moves at 120 px per 1024 ms.
        int d = 120 * BaseCanvas.frameTime >> 10;
        for (int k = 1; k < 16; k++) {
            if (headingOfKey[k] >= 0 && BaseCanvas.isKeyDown(k)) {
                // Converts a counter-clockwise heading (0 = east) to the clockwise-from-north
                // table with (20 - h) & 15. For example, heading 0 gives 4 (east) and heading 4
                // (north) gives 0.
                int[] v = fineDirectionVectors[(20 - headingOfKey[k]) & 15];
                // The offset is clamped to ±100 px horizontally and ±140 px vertically.
                offsetX = Math.max(-100, Math.min(100, offsetX + (v[0] * d >> 8)));
                offsetY = Math.max(-140, Math.min(140, offsetY + (v[1] * d >> 8)));
                hintHidden = true;
            }
        }
        onTarget = aimed() != null;
        int key = BaseCanvas.readKey();
        if (key == 5 || key == 11) {
            // Marks the shot and starts the 1 s wait; movement stops until it resolves.
            properties[22] = 1;
            timerStart = GameScreen.elapsedTime;
        }
    }

    /**
     * The crosshair is the focus point plus the pixel offset, in units. The first living enemy
     * within 16 px in list order is returned, not the nearest.
     */
    private static Sprite aimed() {
        int x = focusPoint[0] + BaseCanvas.toFixed(offsetX);
        int y = focusPoint[1] + BaseCanvas.toFixed(offsetY);
        for (Sprite s = first; s != null; s = s.next) {
            if ((s.type == 6 || s.type == 11) && !s.dead && GameScreen.approxLength(s.posX - x, s.posY - y) < (16 << 8)) {
                return s;
            }
        }
        return null;
    }

    void setFocusPoint(int x, int y) {
        focusPoint[0] = x;
        focusPoint[1] = y;
    }

    /** Back to plain play after a special sequence (command 147). */
    void reset() {
        // Also clears scope properties [21] and [22], the jump flags and the crosshair offset.
        halt();
        properties[21] = 0;
        properties[22] = 0;
        jumping = onTarget = false;
        grounded = true;
        offsetX = offsetY = 0;
    }

    static void applyOffsets(int[] delta) {
        offsetX += delta[0];
        offsetY += delta[1];
    }

    // ---- health ----

    private void hurt(int amount) {
        // Dead entities take no damage, and neither does the player in cheat mode.
        if (dead || this == GameScreen.player && GameScreen.cheatMode) {
            return;
        }
        health -= amount;
        if (health > 0) {
            return;
        }
        // The player's death goes through command 144; any other entity dies at once through kill.
        if (this == GameScreen.player) {
            GameScreen.dispatchCommand(144, -1, -1, -1, -1);
        } else {
            kill();
        }
    }

    /** Dead at no health; otherwise the held weapon is empty and the next stocked one is taken. */
    void kill() {
        // With no health left, the entity is marked dead, its target is cleared, and enemy types
        // get their death state.
        if (health <= 0) {
            health = 0;
            dead = true;
            target = null;
            state = type == 6 ? 7 : type == 11 ? 5 : state;
            return;
        }
        if (weaponInfo == null) {
            return;
        }
        // Otherwise this is treated as running out of ammunition. The first stocked item among 11,
        // 10, 8 and 5 becomes the weapon with a fresh clip; if none is stocked, only the clip is
        // emptied.
        int[] order = {11, 10, 8, 5};
        for (int i = 0; i < order.length; i++) {
            if (inventory[order[i]] > 0) {
                weaponInfo[0] = order[i];
                weaponInfo[2] = inventory[order[i]];
                weaponInfo[1] = Math.min(getItemLimit(order[i], 2), weaponInfo[2]);
                return;
            }
        }
        weaponInfo[1] = 0;
    }

    void playEffect(int anim) {
        // Does nothing when the animation is already set, so calling it every frame does not
        // restart it; it plays once.
        if (view != null && view.animation != anim) {
            view.setAnimation(anim, 1);
        }
    }

    // ---- enemies ----

    private void updateEnemy(Sprite player) {
        // The distance also feeds GameScreen.bestDist, the nearest enemy this frame.
        int length = GameScreen.approxLength(player.posX - posX, player.posY - posY);
        if (length < GameScreen.bestDist) {
            GameScreen.bestDist = length;
        }
        // Seeing the player needs a distance under 112 px and a clear line.
        boolean seen = length < (112 << 8) && canSee(player);
        // Type 11 never moves; it only goes from state 3 to state 4 when it sees the player.
        if (type == 11) {
            if (state == 3 && seen) {
                wakeUp();
            }
        } else if (isEngaged()) {
            // An engaged enemy closes in unless it sees the player within 64 px. It gives up
            // (state 1) once unseen, not alerted and over 200 px away.
            if (length > (64 << 8) || !seen) {
                step(GameScreen.directionOf(new int[]{player.posX - posX, player.posY - posY}), ENEMY_SPEED);
            }
            if (!seen && !alerted && length > (200 << 8)) {
                state = 1;
            }
        } else if (seen) {
            // Spotting the player engages the enemy. If it was not alerted and has an alert group,
            // command 131 raises that group.
            setState(6);
            if (!alerted && properties[5] != 0) {
                GameScreen.dispatchCommand(131, properties[5], 1, -1, -1);
            }
        } else if (alerted && alertTimer > 0) {
            // While the alert lasts, an alerted enemy heads for the player's current position.
            target = new int[]{player.posX, player.posY};
            state = 12;
        } else {
            // patrol: back and forth within 32 px of where it started
            if (posX > homeX + (32 << 8)) {
                // Turns around past 32 px either side of homeX and patrols at half speed.
                facing = 6;
            } else if (posX < homeX - (32 << 8)) {
                facing = 2;
            }
            step(facing == 6 ? 6 : 2, ENEMY_SPEED >> 1);
        }
        // Hits once per 1000 ms when engaged or in state 4, in sight and within 96 px.
        if (timer > 0) {
            timer -= BaseCanvas.frameTime;
        } else if ((isEngaged() || state == 4) && seen && length < (96 << 8)) {
            timer = 1000;
            player.hurt(1);
        }
    }

    boolean isEngaged() {
        return state == 6 || state == 14;
    }

    void wakeUp() {
        state = 4;
    }

    void setState(int s) {
        state = s;
    }

    /** Events: 22 a cue takes the sprite over, 23 releases it, 1 idle; others set the state. */
    void setState(int event, int param) {
        if (event == 22) {
            cinematic = true;
        } else if (event == 23) {
            cinematic = false;
        } else if (event == 1) {
            halt();
        } else {
            state = event;
        }
    }

    /**
     * Unengaged type 6 enemies within 80 px of the alert point, or 160 px for a strong alert, are
     * sent to that point in state 12. Distances are compared in pixels.
     */
    static void updateAlerts() {
        for (Sprite s = first; s != null; s = s.next) {
            if (s.type == 6 && !s.dead && !s.isEngaged()
                    && GameScreen.approxLength(BaseCanvas.toPixels(s.posX) - alertX, BaseCanvas.toPixels(s.posY) - alertY) < (alertStrong ? 160 : 80)) {
                s.target = new int[]{BaseCanvas.toFixed(alertX), BaseCanvas.toFixed(alertY)};
                s.state = 12;
            }
        }
    }

    int markerIndex() {
        return state == 6 || state == 4 ? 1 : 0;
    }

    // ---- effects ----

    static void spawn(int x, int y, int kind, boolean unused) {
        // Only kind 1 has an effect: 3 damage to enemies and to the player within 40 px of (x, y),
        // given in units.
        if (kind != 1) {
            return;
        }
        for (Sprite s = first; s != null; s = s.next) {
            if ((s.type == 6 || s.type == 11 || s == GameScreen.player)
                    && GameScreen.approxLength(s.posX - x, s.posY - y) < (40 << 8)) {
                s.hurt(3);
            }
        }
    }

    static void recordPath(int[] point) {
        // When all 16 slots are full, the oldest pair is shifted out. Elements [2] and [3] of the
        // point are stored.
        if (trailCount == trail.length) {
            System.arraycopy(trail, 2, trail, 0, trail.length - 2);
            trailCount -= 2;
        }
        trail[trailCount++] = point[2];
        trail[trailCount++] = point[3];
    }

    static void queueEvent(int[] event) {
        if (queued < queue.length) {
            queue[queued++] = event;
        }
    }

    // ---- vehicles, partner, control ----

    /** Keeps the rider on this vehicle. */
    void carryRider() {
        GameScreen.player.posX = posX;
        GameScreen.player.posY = posY;
    }

    /** Into the vehicle other; with anything else, out of the vehicle and other becomes the partner. */
    void link(Sprite other) {
        // A vehicle is boarded; otherwise a rider leaves the vehicle and, if it is the player,
        // moves 20 px down. Only when not riding does other become the partner, and null clears
        // the partner.
        if (other != null && (other.type == 7 || other.type == 15)) {
            vehicle = other;
            if (this == GameScreen.player) {
                ridingMode = true;
                GameScreen.activeCharacter = other;
            }
        } else if (vehicle != null) {
            vehicle = null;
            if (this == GameScreen.player) {
                ridingMode = false;
                GameScreen.activeCharacter = this;
                posY += 20 << 8;
            }
        } else {
            partner = other;
            partnerActive = other != null;
        }
    }

    /**
     * Closes in at walking speed only while more than 32 px from the player.
     */
    private void followPlayer(Sprite player) {
        if (GameScreen.approxLength(player.posX - posX, player.posY - posY) > (32 << 8)) {
            step(GameScreen.directionOf(new int[]{player.posX - posX, player.posY - posY}), WALK_SPEED);
        }
    }

    void refresh() {
        partnerActive = partner != null;
    }

    void dismiss() {
        partnerActive = false;
        // Unhooks this sprite only if it is the player's partner; partnerActive is cleared either
        // way.
        if (GameScreen.player != null && GameScreen.player.partner == this) {
            GameScreen.player.partner = null;
        }
    }

    /** other walks behind this sprite. */
    void setFollower(Sprite other) {
        follower = other;
        following = other != null;
    }

    void unfollow() {
        if (follower != null) {
            follower.detach();
        }
    }

    void detach() {
        if (follower == this) {
            follower = null;
        }
        following = false;
    }

    static void switchTo(int id) {
        GameScreen.controlledId = id;
    }

    static void park(Sprite s) {
        s.halt();
    }

    /** This character becomes the one the keys move, with the old one's weapon records. */
    void takeControl() {
        Sprite old = GameScreen.player;
        // The new character takes over the old one's weapon and throwable arrays (the same arrays,
        // now shared) and its partner.
        if (old != null && old != this) {
            weaponInfo = old.weaponInfo;
            throwableInfo = old.throwableInfo;
            partner = old.partner;
            old.partner = null;
        }
        GameScreen.player = this;
        GameScreen.activeCharacter = this;
    }
}
