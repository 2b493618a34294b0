import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Drawable, Renderable {
    static Screen loader;
    static int state = 0;
    static int levelId = 3;
    static int eventCode;
    static short[] eventCodes;
    public static int count;
    public static int state2;
    public static boolean visible;
    public static int idx;
    public static int elapsedTime;
    public static int maxFrames;
    public static boolean paused;
    public static int selectionTimer;
    public static boolean enabled;
    public static boolean confirmed;
    public static int[] pressCount;
    public static final int[] colorTable;
    public static final int[][] colorTables;
    static boolean dirty;
    static short[] textBuffer;
    public static boolean visible2;
    public static int arrowY;
    public static Image backgroundImage;
    public static final int[] doorMarkerColors;
    public static final int[] alertMarkerColors;
    public static final int[] defaultMarkerColors;
    public static final int[] heroMarkerColors;
    public static final int[] bigMarkerColors;
    public static int cameraX;
    public static int cameraY;
    public static int cursorX;
    public static int cursorY;
    public static int lastX;
    public static int cameraX2Prev;
    public static int cameraX2;
    public static int animFrame;
    public static int[] bufferPixels;
    public static int[] clipRect;
    public static int[] intersectRect;
    public static int bufferWidth;
    public static int bufferHeigh;
    static int minimapX;
    static int clipLeft;
    static int clipTop;
    static int clipWidth;
    static int clipHeight;
    public static byte[] collisionMap;
    public static byte[] bgmMap;
    public static int camX;
    public static int movesTravelled;
    public static int tmr2;
    public static SpriteSheet[] spriteSheets;
    public static byte[] cinematicData;
    /**
     * Bits 0-7 are set flags. Bits 8-15 are flags whose reward has been paid.
     */
    public static int flagBits;
    public static Image img_coin;
    public static Image brown;
    public static boolean hasEffect;
    public static int[] trackedPos;
    public static int resumePos;
    public static int startPos;
    public static int bossTimer;
    public static int[] pickupCount;
    public static int[] enemyHp;
    public static int attackPower;
    public static int cooldown;
    public static boolean cheatFlag;
    public static int gameState;
    public static int nextState;
    public static int trackGroup;
    public static Sprite statusScreenCursor;
    public static Sprite activeCharacter;
    public static int activeLevelId;
    public static byte[] flags;
    public static String titleText;
    public static String messageText;
    public static int[][] menuOptions;
    public static int gameModeMenu;
    public static int canAligStatusScreen;
    public static String characterDesc;
    public static Sprite previewCharacter;
    public static ButtonStyle heroGrid;
    public static ButtonStyle grid;
    public static short[] descLayout;
    public static final int[][] doorLinks;
    public static boolean running;

    /**
     * Draws the grid menu overlay showing the current character sprites,
     * available actions, and stat/description text in a table layout.
     */
    private static void drawSelectionMenu() {
        if (previewCharacter != null && statusScreenCursor != null) {
            // Background
            spriteSheets[9].draw(canvas, 193, canvas_width() >> 1, canvas_height() >> 1, 0);

            if (previewCharacter.type == 2) {
                // Example: levelCode 5 gives heroY 2. Below, styleCode 37 gives 7.
                Sprite.playerSprites[previewCharacter.heroFrame].heroY = (previewCharacter.levelCode - 1) >> 1;
            } else {
                Sprite.enemySprites[previewCharacter.heroFrame].heroY = previewCharacter.styleCode % 10;
            }
            grid.update(deltaTime);
            grid.paint();

            Sprite.enemySprites[statusScreenCursor.heroFrame].heroY = statusScreenCursor.styleCode % 10;
            heroGrid.update(deltaTime);
            heroGrid.paint();

            drawSpriteText(3, 4, lookupText(previewCharacter.textIds[Sprite.currentLabel[previewCharacter.type]] % 1000), 96, 104, 3);

            spriteSheets[2].setFrame(0);
            drawWrappedLines(spriteSheets[2], canvas, characterDesc, descLayout, 96, 140, 0, 99, 3);

            for (int i = 0; i < canAligStatusScreen; i++) {
                // Option text sits 2 pixels below its highlight frame. Rows are 20 pixels apart.
                drawTextLines(spriteSheets[2], canvas, lookupText(menuOptions[i][0]), 132, 205 + (i * 20) + 2, 3);

                // highlight the selected option
                if (gameModeMenu == i) spriteSheets[9].draw(canvas, 194, 132, 205 + (i * 20), 0);
            }
            return;
        }
    }

    /**
     * Handles up/down selection in the option menu and applies the chosen
     * option when the player confirms.
     */
    private static void refreshTileGrid() {
        // An empty menu also prevents indexing menuOptions below.
        if (canAligStatusScreen < 1) {
            return;
        }
        // Up keys are tested before down, and down before confirm, so only one action happens per
        // call.
        if (!BaseCanvas.isKeyDown(8) && !BaseCanvas.isKeyDown(1)) {
            if (!BaseCanvas.isKeyDown(14) && !BaseCanvas.isKeyDown(2)) {
                if (BaseCanvas.isKeyDown(11) || BaseCanvas.isKeyDown(5)) {
                    // The state changes before the chosen option's command is dispatched. The keys
                    // are then cleared so the press is not acted on again.
                    changeState(nextState);
                    dispatchCommand(100, 0, menuOptions[gameModeMenu][1], -1, -1);
                    BaseCanvas.resetKeys();
                }
            } else {
                gameModeMenu++;
                if (gameModeMenu >= canAligStatusScreen) {
                    gameModeMenu = 0;
                    return;
                }
            }
        } else {
            gameModeMenu--;
            if (gameModeMenu < 0) {
                gameModeMenu = canAligStatusScreen - 1;
                return;
            }
        }
    }

    private static void drawBackground(boolean run) {
        int i;
        int j;

        i = 0;
        while (i < canvas_width()) {
            j = 0;
            while (j < canvas_height()) {
                // Anchor 20 is TOP|LEFT. 25-pixel tiles overhang the right and bottom edges.
                if (run) BaseCanvas.drawImage(img_coin, i, j, 20);
                else BaseCanvas.drawImage(brown, i, j, 20);
                j += 25;
            }
            i += 25;
        }
    }

    private static boolean hasChosenCharacter() {
        if (gameState == 9 || gameState == 11 || cheatFlag) return true;
        return false;
    }

    /**
     * Restores the hero's saved stats, position and companion.
     */
    private static void restoreCharacterState() {
        running = false;

        if (Sprite.frameCounts == null) {
            Sprite.frameCounts = new int[12];
        }

        // Only entries 2, 5, 8, 10 and 11 are copied. stats[0] must index one of the 12 slots.
        Sprite.frameCounts[5] = enemyHp[5];
        Sprite.frameCounts[11] = enemyHp[11];
        Sprite.frameCounts[8] = enemyHp[8];
        Sprite.frameCounts[10] = enemyHp[10];
        Sprite.frameCounts[2] = enemyHp[2];

        // stats[1] takes the stored value only while it is below stat value 2.
        if (Sprite.frameCounts[statusScreenCursor.stats[0]] < Sprite.getStatValue(statusScreenCursor.stats[0], 2)) {
            statusScreenCursor.stats[1] = Sprite.frameCounts[statusScreenCursor.stats[0]];
        }

        startPos = resumePos = bossTimer;

        statusScreenCursor.stats[2] = Sprite.frameCounts[statusScreenCursor.stats[0]];
        if (statusScreenCursor.stats[2] <= 0) statusScreenCursor.kill();

        statusScreenCursor.statsBuf[1] = Sprite.frameCounts[2];
        statusScreenCursor.statsBuf[2] = Sprite.frameCounts[2];

        // A positive value clears statsBuf 3 and 4.
        if (statusScreenCursor.statsBuf[1] > 0) {
            statusScreenCursor.statsBuf[4] = 0;
            statusScreenCursor.statsBuf[3] = 0;
        }

        // set position
        statusScreenCursor.posX = pickupCount[0];
        statusScreenCursor.posY = pickupCount[1];

        if (attackPower > 0) dispatchCommand(100, 0, attackPower, -1, -1);
        dispatchCommand(113, statusScreenCursor.groupId, -1, -1, -1);
        dispatchCommand(132, 0, 0, -1, -1);

        // A non-zero cooldown names a companion sprite, placed on the hero. Without one, the hero
        // itself becomes activeCharacter.
        if (cooldown != 0) {
            statusScreenCursor.defaultSettings = Sprite.findById(cooldown);
            statusScreenCursor.defaultSettings.posX = statusScreenCursor.posX;
            statusScreenCursor.defaultSettings.posY = statusScreenCursor.posY;
            statusScreenCursor.refresh();
        } else {
            statusScreenCursor.defaultSettings = null;
            activeCharacter = statusScreenCursor;
        }

        // Rebuilds flagBits big-endian from flags 60..63. Bits 0-7 are flags that are set, and
        // bits 8-15 are flags already rewarded. The & 0xFF stops a negative byte from
        // sign-extending over the higher bytes.
        flagBits = ((flags[60] & 0xFF) << 24) | ((flags[61] & 0xFF) << 16) | ((flags[62] & 0xFF) << 8) | (flags[63] & 0xFF);
    }

    // Size of minimaps
    private static final int MIN_MAP_W = 50;  // width
    private static final int MIN_MAP_H = 48;  // height

    private static void initMinimap() {
        initBuffer();

        int MW = MIN_MAP_W;
        int[] tmp = new int[MW * 10];
        for (int j = 0; j < 10; ++j) {
            // Row j gets alpha 255 - 21*j, fading from 255 at the top to 66 at the bottom.
            int c = argbColor(255 - j * 21, 0x8AA323);
            for (int i = 0; i < MW; ++i)
                tmp[j * MW + i] = c;
        }

        backgroundImage = Image.createRGBImage(tmp, MW, 10, true);
        arrowY = 58;

        // Largest camera offset that keeps the 50-pixel window on the map. For example, 40 columns
        // give 80 - 50 = 30.
        cameraX2 = ButtonStyle.columns(1) * 2 - MW;
        animFrame = ButtonStyle.rows(1) * 2 - MIN_MAP_H;

        System.gc();
    }

    private static void paintMinimap(Graphics g) {
        drawTiledBackground(g);
        drawMarkers(g);

        canvas.setClip(170, 0, 70, 70);

        // Restores the full-canvas clip that drawMarkers left narrowed.
        canvas.setClip(0, 0, canvas_width(), canvas_height());
    }

    private static void updateCameraPosition() {
        // Map pixels to minimap pixels: 16-pixel tiles become 2 pixels. Subtracting 25 and 24
        // centres the hero in the 50x48 window.
        cameraX = toScreen(statusScreenCursor.posX) * 2 / 16 - 25;
        cameraY = toScreen(statusScreenCursor.posY) * 2 / 16 - 24;

        // Equivalent to arrowY < 1. The sweep band climbs one pixel per call and restarts at 58
        // after reaching 0.
        arrowY = arrowY - 1 + 10 < 10 ? 58 : arrowY - 1;

        if (cameraX < 0)
            cameraX = 0;
        else if (cameraX > cameraX2)
            cameraX = cameraX2;

        if (cameraY < 0)
            cameraY = 0;
        else if (cameraY > animFrame)
            cameraY = animFrame;

        updateCamera(cameraX, cameraY);
    }

    private static void drawMarkers(Graphics g) {
        int x = 0;
        int y = 0;
        int left;
        int right = (left = minimapX) + MIN_MAP_W;
        g.setClip(left, MIN_MAP_Y, right - left, MIN_MAP_H);
        // Bounds are shifted by the 2-pixel marker size, and the clip set above trims any
        // overhang.
        left -= 2;
        right -= 2;

        for (Sprite sprite = Sprite.spriteHead; sprite != null; sprite = sprite.next) {
            if (sprite.active) {
                int[] cset = null;
                int w = 2, h = 2;

                if (sprite.type == 5 && sprite.groupId == activeLevelId) {
                    // hero
                    x = minimapX + (toScreen(sprite.posX) * 2 / 16 - cameraX);
                    y = MIN_MAP_Y + (toScreen(sprite.posY) * 2 / 16 - cameraY);
                    if (x > left && x < right && y > 8 && y < 56) {
                        cset = heroMarkerColors;
                    }
                } else if (sprite.type != 6 && sprite.type != 11) {
                    if (sprite.type == 17) {
                        x = minimapX + (toScreen(sprite.posX) * 2 / 16 - cameraX);
                        y = MIN_MAP_Y + (toScreen(sprite.posY) * 2 / 16 - cameraY);
                        w = 17;
                        h = 7;
                        x -= 7;
                        y -= 6;
                        // The 17x7 marker is centred near the sprite and accepted 20 pixels beyond
                        // the window, so partly visible ones still show.
                        if (x > left - 20 && x < right + 20 && y > -12 && y < 76) {
                            cset = bigMarkerColors;
                        }
                    }
                } else if (!sprite.dead
                        && (sprite.type == 6 && sprite.state != 7 || sprite.type == 11 && sprite.state != 5)) {
                    x = minimapX + (toScreen(sprite.posX) * 2 / 16 - cameraX);
                    y = MIN_MAP_Y + (toScreen(sprite.posY) * 2 / 16 - cameraY);
                    if (x > left && x < right && y > 8 && y < 56) {
                        cset = enemyMarkerSelect(sprite);

                        // Sprite icons are drawn only while Sprite.pendingTime is at most 50. The
                        // colour dot is drawn regardless.
                        if (Sprite.pendingTime <= 50)
                            drawMarker(g, sprite, x, y);
                    }
                }

                if (cset != null) {
                    // Only the second entry of a colour set is used.
                    g.setColor(cset[1]);
                    g.fillRect(x, y, w, h);
                }
            }
        }

        if (visible2) {
            // The sweep image is clipped to start no higher than the window top and to end at y
            // 58.
            g.setClip(minimapX - 1, arrowY > MIN_MAP_Y ? arrowY : MIN_MAP_Y, 52, 58 - (arrowY > MIN_MAP_Y ? arrowY : MIN_MAP_Y));
            g.drawImage(backgroundImage, minimapX, arrowY, 0);
        }
    }

    private static int[] enemyMarkerSelect(Sprite mob) {
        int[] cset = null;
        int mobState = mob.state;
        switch (mob.type) {
            case 6:
                if (mobState == 1 || mobState == 3)
                    cset = doorMarkerColors;
                else if (mobState == 6)
                    cset = alertMarkerColors;
                else
                    cset = defaultMarkerColors;
                break;

            case 11:
                if (mobState == 3)
                    cset = doorMarkerColors;
                else if (mobState == 4)
                    cset = alertMarkerColors;
                else
                    cset = defaultMarkerColors;
                break;

            default:
                cset = doorMarkerColors;
                break;
        }

        return cset;
    }

    /**
     * Packs an alpha value (clamped at zero) and an RGB colour into one ARGB value.
     */
    private static int argbColor(int alpha, int rgb) {
        // Only the low end is clamped. Alpha above 255 keeps just its low 8 bits.
        if (alpha < 0x00) alpha = 0x00;
        return ((alpha << 24) & 0xFF000000) | (rgb & 0x00FFFFFF);
    }

    /**
     * First frame of the sprite marker icons in sheet 9.
     */
    private static final int MIN_SPR_CHI = 102 + 111;

    private static final int MIN_MAP_Y = 10;
    private static final int CAMERA_W = 26, CAMERA_H = 25;

    private static void drawMarker(Graphics g, Sprite sprite, int x, int y) {
        int sidx = sprite.markerIndex();
        spriteSheets[9].draw(g, MIN_SPR_CHI + sidx, x, y, 0);
    }

    // tile size
    private static final int MINI_R_W = 2, MINI_R_H = 2;

    /**
     * Bit 3, value 8.
     */
    private static final byte BLOCK_WALL = 1 << 3;
    private static final int FILL_COLOR = 0xA3BB26;
    private static final int FILL_WALL = 0x778F00;

    private static void initBuffer() {
        // 52x50 pixels hold 26x25 tiles, one tile more than the 50x48 window in each direction.
        bufferWidth = 52;
        bufferHeigh = 50;
        bufferPixels = new int[bufferWidth * bufferHeigh];
        setBufferClip(0, 0, 52, 50);

        // Forces a full redraw on the next updateCamera.
        resetDirtyTracking();

        clipLeft = minimapX;
        clipTop = MIN_MAP_Y;
        clipWidth = MIN_MAP_W;
        clipHeight = MIN_MAP_H;
    }

    private static void resetDirtyTracking() {
        cursorX = -1;
        cursorY = -1;
        lastX = -1;
        cameraX2Prev = -1;
    }

    /**
     * Redraws only the tile columns and rows that scrolled into view since the last call.
     */
    private static void markDirtyRect(int x, int y, int tw, int th, int camWidth, int camHeight) {
        // Tile-granular scroll cache. The minimap buffer is a 26x25-tile ring, so only the tile
        // columns and rows newly exposed since the last call are redrawn. Example with tw 2,
        // camWidth 26: x moving from 10 to 14 gives cx 7 and lcx 5. That yields x3 31 and x4 33,
        // so only tile columns 31 and 32 are drawn.
        int cx = x / tw;
        int cy = y / th;
        int lcx = lastX / tw;
        int lcy = cameraX2Prev / th;

        if (cx == cursorX && cy == cursorY) {
            lastX = x;
            cameraX2Prev = y;
            return;
        }

        // Cursor -1 marks the first call after resetDirtyTracking. That call, or a jump of a whole
        // view width or height, redraws the full view instead of strips.
        if (cursorX == -1 && cursorY == -1 || Math.abs(cx - lcx) >= camWidth || Math.abs(cy - lcy) >= camHeight)
            redrawTiles(cx, cy, cx + camWidth, cy + camHeight);
        else {
            int x1 = x >= lastX ? lcx : cx;
            int y1 = y >= cameraX2Prev ? lcy : cy;
            int x2 = cx + lcx - x1;
            int y2 = cy + lcy - y1;
            int x3 = lastX < x ? x1 + camWidth : x1;
            int x4 = x3 - x1 + x2;

            // When the tile column did not change, the strip would be empty. It is widened to one
            // column on the side the camera moved towards.
            if (x3 == x4) {
                if (x > lastX) x3--;
                else if (x < lastX) x4++;
            }

            int y3 = cameraX2Prev <= y ? y2 : y1;
            redrawTiles(x3, y3, x4, y3 + camHeight);

            int y4 = cameraX2Prev < y ? y1 + camHeight : y1;
            int y5 = cameraX2Prev < y ? y2 + camHeight : y2;

            // Same widening for rows when the tile row did not change.
            if (y4 == y5) {
                if (y > cameraX2Prev) y4--;
                else if (y < cameraX2Prev) y5++;
            }

            // Second strip covers rows exposed by vertical movement. With no vertical movement, y4
            // equals y5 and redrawTiles returns at once.
            redrawTiles(x2, y4, x1 + camWidth, y5);
        }

        cursorX = cx;
        cursorY = cy;
        lastX = x;
        cameraX2Prev = y;
    }

    private static void updateCamera(int x, int y) {
        markDirtyRect(x, y, MINI_R_W, MINI_R_H, CAMERA_W, CAMERA_H);
    }

    private static void redrawTiles(int bx, int by, int bxk, int byk) {
        // Only the end bounds are clamped to the map. An empty range in either axis draws nothing.
        if (bxk > ButtonStyle.columns(1)) bxk = ButtonStyle.columns(1);
        if (byk > ButtonStyle.rows(1)) byk = ButtonStyle.rows(1);

        if (bx == bxk || by == byk) return;

        // Update buffer
        setBufferClip(0, 0, 52, 50);

        for (int i = bx; i < bxk; ++i)
            for (int j = by; j < byk; ++j)
                drawTile(i, j);
    }

    private static void drawTile(int i, int j) {
        // The buffer wraps: tile i lands at pixel i*2 mod 52. For example, tile 27 lands at x 2.
        // Tile 0 also lands at x 0, so tiles 26 columns apart share pixels.
        int tx = i * MINI_R_W % 52;
        int ty = j * MINI_R_H % 50;

        int tileColor;

        if (hasTileFlag(i, j, BLOCK_WALL)) tileColor = FILL_WALL;
        else tileColor = FILL_COLOR;

        fillBufferRect(argbColor(0xA0, tileColor), tx, ty, MINI_R_W, MINI_R_H);
    }

    private static void drawTiledBackground(Graphics g) {
        // Unwraps the ring buffer into four pieces. Example: cameraX 60 gives szRemX 8. Buffer
        // columns 8..51 are drawn 44 pixels wide at the left edge, and buffer columns 0..7 fill
        // the last 8 pixels.
        int szRemX = cameraX % 52, szRemY = cameraY % 50;
        int szNormX = 52 - szRemX, szNormY = 50 - szRemY;
        int szRemXComp = 52 - szNormX, szRemYComp = 50 - szNormY;

        int sx = minimapX, sy = MIN_MAP_Y;
        blitBuffer(g, sx, sy, szNormX, szNormY, sx - szRemX, sy - szRemY);               //tl
        blitBuffer(g, sx + szNormX, sy, szRemXComp, szNormY, sx + szNormX, sy - szRemY);          //tr
        blitBuffer(g, sx, sy + szNormY, szNormX, szRemYComp, sx - szRemX, sy + szNormY);          //dl
        blitBuffer(g, sx + szNormX, sy + szNormY, szRemXComp, szRemYComp, sx + szNormX, sy + szNormY); // dr
    }

    private static void blitBuffer(Graphics g, int px, int py, int w, int h, int sx, int sy) {
        if (px < clipLeft) {
            w = w - clipLeft + px;
            px = clipLeft;
        }
        if (py < clipTop) {
            h = h - clipTop + py;
            py = clipTop;
        }
        if (px + w > clipLeft + clipWidth) w = clipLeft + clipWidth - px;
        if (py + h > clipTop + clipHeight) h = clipTop + clipHeight - py;

        if (w > 0 && h > 0) {
            // Blit into canvas
            g.setClip(px, py, w, h);
            // The whole buffer is drawn at (sx, sy). Only the part inside the clip set above
            // reaches the screen.
            g.drawRGB(bufferPixels, 0, bufferWidth, sx, sy, bufferWidth, bufferHeigh, true);
        }
    }

    private static void setBufferClip(int x, int y, int w, int h) {
        if (w <= 0 || h <= 0)
            clipRect[0] = clipRect[1] = clipRect[2] = clipRect[3] = 0;
        else {
            clipRect[0] = Math.max(x, 0);
            clipRect[1] = Math.max(y, 0);
            // Width and height are clamped to the buffer. A non-positive size clears the rectangle
            // to zero.
            clipRect[2] = Math.min(x + w, bufferWidth) - clipRect[0];
            clipRect[3] = Math.min(y + h, bufferHeigh) - clipRect[1];
        }
    }

    private static void intersectClip(int x, int y, int w, int h) {
        intersectRect[0] = Math.max(clipRect[0], x);
        intersectRect[1] = Math.max(clipRect[1], y);
        // Width or height goes negative when there is no overlap. fillBufferRect then writes
        // nothing.
        intersectRect[2] = Math.min(clipRect[0] + clipRect[2], x + w) - intersectRect[0];
        intersectRect[3] = Math.min(clipRect[1] + clipRect[3], y + h) - intersectRect[1];
    }

    private static void fillBufferRect(int color, int x, int y, int w, int h) {
        intersectClip(x, y, w, h);
        x = intersectRect[0];
        y = intersectRect[1];
        w = intersectRect[2];
        h = intersectRect[3];

        for (int i = y; i < y + h; ++i) {
            for (int j = x; j < x + w; ++j) {
                bufferPixels[i * bufferWidth + j] = color;
            }
        }
    }

    /**
     * Starts the tracked position at the sprite, or, when the sprite is off screen,
     * where its line towards the target crosses the screen edge.
     */
    public static void updateTrackedPosition(Sprite sprite) {
        if (trackedPos == null) trackedPos = new int[2];
        hasEffect = true;

        int x = -1, y = -1, x1, y1;

        // Only a sprite outside the canvas is projected onto the edge. An on-screen sprite starts
        // at its own position.
        if (sprite.screenX > canvas_width() || sprite.screenY > canvas_height() || sprite.screenX < 0 || sprite.screenY < 0) {
            if (BaseCanvas.intersects(
                    toScreen(Sprite.targetPos[0]) - ButtonStyle.offsetX(1) + 0,
                    toScreen(Sprite.targetPos[1]) - ButtonStyle.offsetY(1) + 0,
                    sprite.screenX, sprite.screenY,
                    0, 0,
                    canvas_width(), canvas_height()) != 0
            )
                if ((BaseCanvas.touchPoints[0][0] >= toScreen(Sprite.targetPos[0])
                        && BaseCanvas.touchPoints[0][0] <= sprite.screenX)
                        || BaseCanvas.touchPoints[0][0] <= toScreen(Sprite.targetPos[0])
                        && BaseCanvas.touchPoints[0][0] >= sprite.screenX
                )
                    if ((BaseCanvas.touchPoints[1][0] >= toScreen(Sprite.targetPos[0])
                            && BaseCanvas.touchPoints[1][0] <= sprite.screenX)
                            || BaseCanvas.touchPoints[1][0] <= toScreen(Sprite.targetPos[0])
                            && BaseCanvas.touchPoints[1][0] >= sprite.screenX
                    )
                        if (Math.abs(BaseCanvas.touchPoints[1][0] - sprite.screenX) > Math.abs(BaseCanvas.touchPoints[0][0] - sprite.screenX)) {
                            x = BaseCanvas.touchPoints[0][0];
                            y = BaseCanvas.touchPoints[0][1];
                        } else {
                            x = BaseCanvas.touchPoints[1][0];
                            y = BaseCanvas.touchPoints[1][1];
                        }
                    else {
                        x = BaseCanvas.touchPoints[0][0];
                        y = BaseCanvas.touchPoints[0][1];
                    }
                else if ((BaseCanvas.touchPoints[1][0] >= toScreen(Sprite.targetPos[0])
                        && BaseCanvas.touchPoints[1][0] <= sprite.screenX)
                        || BaseCanvas.touchPoints[1][0] <= toScreen(Sprite.targetPos[0])
                        && BaseCanvas.touchPoints[1][0] >= sprite.screenX
                ) {
                    x = BaseCanvas.touchPoints[1][0];
                    y = BaseCanvas.touchPoints[1][1];
                }

            // No crossing chosen: falls back to the second touch point.
            if (x == -1 && y == -1) {
                x1 = 0;
                y1 = 0;
                x = BaseCanvas.touchPoints[1][0];
                y = BaseCanvas.touchPoints[1][1];
            } else {
                x1 = 0;
                y1 = 0;
            }

            // Adds the view offset back to turn the screen point into map pixels.
            trackedPos[0] = (ButtonStyle.offsetX(1) - x1) + x;

            trackedPos[1] = (ButtonStyle.offsetY(1) - y1) + y;
        } else {
            trackedPos[0] = toScreen(sprite.posX);
            trackedPos[1] = toScreen(sprite.posY);
        }
    }

    private static final int CAMERA_SPEED = 66;

    private static void moveTrackedTarget() {
        // Up to three steps per call. Each axis moves 66*deltaTime >> 10. For example, deltaTime
        // 50 gives 3 pixels.
        for (int k = 0; k < 3; k++) {
            Sprite.recordPath(new int[]{-7, 0, trackedPos[0], trackedPos[1]});

            if (trackedPos[0] < toScreen(Sprite.targetPos[0])) trackedPos[0] += CAMERA_SPEED * BaseCanvas.deltaTime >> 10;
            else if (trackedPos[0] > toScreen(Sprite.targetPos[0])) trackedPos[0] -= CAMERA_SPEED * BaseCanvas.deltaTime >> 10;

            if (trackedPos[1] < toScreen(Sprite.targetPos[1])) trackedPos[1] += CAMERA_SPEED * BaseCanvas.deltaTime >> 10;
            else if (trackedPos[1] > toScreen(Sprite.targetPos[1])) trackedPos[1] -= CAMERA_SPEED * BaseCanvas.deltaTime >> 10;

            // Within 10 pixels the effect ends, a sprite is spawned at the target, and trackedPos
            // becomes null. updateTrackedPosition must run again before the next call.
            if (approxLength(trackedPos[0] - toScreen(Sprite.targetPos[0]), trackedPos[1] - toScreen(Sprite.targetPos[1])) < 10) {
                hasEffect = false;
                Sprite.stage = elapsedTime;
                new Sprite();
                Sprite.spawn(Sprite.targetPos[0], Sprite.targetPos[1], 1, false);
                trackedPos = null;
                break;
            }
        }
    }

    /**
     * Returns the id in the first column of the last doorLinks row whose
     * required flags are all set, or 0 if there is none.
     */
    private static int findUnlockedItem() {
        // Scans from the last row, so later rows take priority. A row holding only an id always
        // matches.
        for (int i = doorLinks.length - 1; i >= 0; --i) {
            int alen = doorLinks[i].length;

            // check if all required flags are on
            boolean allFlagsEnabled = true;
            for (int j = 1; j < alen; ++j) {
                if (flags[doorLinks[i][j]] == 0) {
                    allFlagsEnabled = false;
                    break;
                }
            }
            if (allFlagsEnabled) {
                int item = doorLinks[i][0];
                // Item 11 without flag 67 becomes 10. Item 7 without flag 68 becomes 11 and is not
                // lowered further.
                if (item == 11 && flags[67] == 0) item = 10;
                else if (item == 7 && flags[68] == 0) item = 11;
                return item;
            }
        }
        return 0;
    }

    private static void setFlagBit(int index1) {
        // Takes a 1-based index: setFlagBit(1) sets the bit that isFlagSet(0) reads. Indices
        // outside 1..8 are ignored.
        index1--;

        if (index1 >= 8 || index1 < 0) {
            return;
        }

        flagBits |= 1 << index1;
    }

    private static boolean isFlagSet(int index1) {
        if (index1 >= 8 || index1 < 0) {
            return false;
        }

        int bit = 1 << index1;
        if ((flagBits & bit) != 0) {
            return true;
        }

        return false;
    }

    private static void setSecondFlagBit(int index1) {
        if (index1 >= 8 || index1 < 0) {
            return;
        }

        // Shift binds looser than +, so this is 1 << (index1 + 8), i.e. bits 8-15.
        int bit = 1 << index1 + 8;
        flagBits |= bit;
    }

    private static boolean isSecondFlagSet(int index1) {
        if (index1 >= 8 || index1 < 0) {
            return false;
        }

        int bit = 1 << index1 + 8;
        if ((flagBits & bit) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Grants 50 for every flag that is set but not yet rewarded and marks it rewarded.
     */
    private static void applyFlagRewards() {
        int totalBonus = 0;
        // At most 8 flags, so the bonus is at most 400. Each flag is paid only once, because its
        // second bit is set here.
        for (int i = 0; i < 8; i++) {
            if (isFlagSet(i)) {
                if (!isSecondFlagSet(i)) {
                    totalBonus += 50;
                    setSecondFlagBit(i);
                }
            }
        }

        // Sent even when the bonus is 0. Command 111 follows only when something was granted.
        dispatchCommand(152, totalBonus, -1, -1, -1);

        if (totalBonus > 0) {
            dispatchCommand(111, -102, 0, 0, -1);
        }
    }

    /**
     * Builds the walkable map from the tile layer.
     */
    private static void buildWalkableMap() {
        int mapW = ButtonStyle.columns(1);
        int mapH = ButtonStyle.rows(1);

        // Sized with one spare row and column, but indexed with stride mapW. The trailing cells
        // stay 0.
        byte[] tmp = new byte[(mapH + 1) * (mapW + 1)];
        bgmMap = tmp;

        for (int i = 0; i < mapW; i++) {
            for (int j = 0; j < mapH; j++) {
                int tile = ButtonStyle.tileAt(1, i, j);
                byte bi = (tile == 255) ? 0 : cinematicData[tile];

                // Attribute 0x0F becomes 0x10, which drops the wall bit (8). In track group 7,
                // attribute 1 becomes 0x0D, which includes it.
                if (bi == 0x0F) {
                    tmp[i + (j * mapW)] = 0x10;

                } else if (trackGroup == 7 && bi == 1) {
                    tmp[i + (j * mapW)] = 0x0D;

                } else {
                    tmp[i + (j * mapW)] = (tile == 255) ? 0 : cinematicData[tile];
                }
            }
        }

        // bgmMap and collisionMap refer to the same array.
        collisionMap = bgmMap;
    }

    /**
     * Returns true if the tile at the given pixel position has any of the given flags.
     *
     * @param px the x coordinate in pixels
     * @param py the y coordinate in pixels
     * @param flag the tile flags to check
     * @return true if the tile has any of the flags
     */
    public static boolean isTileBlocked(int px, int py, int flag) {
        // Integer division truncates toward zero, so pixels -15..-1 fall on tile 0 instead of
        // outside the map.
        return hasTileFlag(px / 16, py / 16, flag);
    }

    public static boolean isTileOpen(int px, int py) {
        // Arguments are used as tile indices as they are. No division by 16 is applied here.
        if (!hasTileFlag(
                px,
                py,
                BLOCK_WALL)) {
            return true;
        }

        return false;
    }

    /**
     * Tiles outside the map count as having flags 4 and 8.
     */
    private static boolean hasTileFlag(int tile_x, int tile_y, int flag) {
        if (tile_x < 0 || tile_y < 0 ||
                tile_x >= ButtonStyle.columns(1) ||
                tile_y >= ButtonStyle.rows(1)) {
            if ((0xC & flag) != 0) {
                return true;
            }
            return false;
        }
        int idx = tile_x + ButtonStyle.columns(1) * tile_y;
        if ((collisionMap[idx] & flag) != 0) {
            return true;
        }

        return false;
    }

    public static boolean isPathClear(int x1, int y1, int x2, int y2, int flag) {
        return traceLine(x1, y1, x2, y2, flag, null);
    }

    public static boolean traceLine(int x1, int y1, int x2, int y2, int flag, int[] g_result) {
        if (g_result != null) {
            g_result[0] = x1;
            g_result[1] = y1;
        }

        int sx = x2 - x1;
        int sy = y2 - y1;

        // One sample per 16 pixels of the longer axis, plus one. Example: (0,0) to (40,8) gives 3
        // samples, at x of about 13, 26 and 40. The start point is not tested unless the line has
        // zero length.
        int step_count = Math.max(Math.abs(sx) / 16, Math.abs(sy) / 16);

        step_count++;

        // 20.12 fixed point. Differences of 2^19 pixels or more would overflow.
        int stx = (sx << 12) / step_count;
        int sty = (sy << 12) / step_count;

        int xx = x1 << 12;
        int yy = y1 << 12;

        for (int z = 0; z < step_count; z++) {
            xx += stx;
            yy += sty;

            if (isTileBlocked(xx >> 12, yy >> 12, flag)) {
                if (g_result != null) {
                    // On a hit, g_result holds the first blocked sample. Otherwise it keeps the
                    // start point.
                    g_result[0] = xx >> 12;
                    g_result[1] = yy >> 12;
                }
                return false;
            }
        }
        return true;
    }
}
