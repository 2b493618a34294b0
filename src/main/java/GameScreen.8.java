import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Drawable, Renderable {
    static App app;
    static int state = 0;
    static int lives = 3;
    static int stage = 1;
    static int nextState;
    public static int gameState;
    public static boolean optionFlag;
    public static int frameCount2;
    public static int elapsedTime;
    public static int tickCount;
    public static int counter2;
    public static int loadTotal;
    public static int loadTarget;
    public static int loadStepCount;
    public static int loadingScreenType;
    public static boolean finished;
    public static boolean drawEnabled;
    public static boolean nextStage2;
    public static String titleText;
    public static boolean gameOver;
    public static boolean dirty;
    public static int lastKey;
    public static int choice;
    public static int menuTop;
    public static int[] selectionIndexes;
    public static int[] entryKeys;
    public static int bonus2;
    public static int entryCount;
    public static int itemCount;
    public static int selectedEntry;
    public static int subState;
    public static int arrowOffset;
    public static final int[][] levelTable;
    public static final int[] stageData;
    public static final int[] stageParams;
    static int pendingTimer;
    static byte[] stateData;
    static int holdCounter;
    static int repeatCounter;
    public static int menuValue;
    public static byte[] tileMarks;
    public static byte[] tileData;
    static int[] weatherStarX;
    static int[] weatherStarY;
    static int[] weatherStarSpeed;
    public static boolean secondCodeActive;
    public static boolean firstCodeActive;
    public static int firstCodeProgress;
    public static int[] attackDamage;
    public static int secondCodeProgress;
    public static int[] windDuration;
    public static int enemyEntryIndex;
    public static int[] enemyPowerIds;
    public static int unlockCodeProgress;
    public static int[] enemyPowerMaxTimers;
    public static boolean gameStarted;
    public static int lastSelect;
    public static Image[] background;
    public static Actor[] spriteSheets;
    public static Actor hudSprite;
    public static ButtonStyle backButton;
    public static String unlockMessage;
    public static boolean levelInitialized;
    public static int[] hiddenBounds;
    public static boolean overflowFlag;
    public static int playerBoundLeft;
    public static int playerBoundBottom;
    public static int playerBoundTop;
    public static boolean needsScrollReset;
    public static boolean needsReset;
    public static int resumePos;
    public static int bonus;
    public static boolean alternate;
    public static ButtonStyle activeDialog;
    public static int levelIndex;
    public static Sprite hudSheet;
    public static int moveCount;
    public static boolean hasBonus;
    public static byte[] flags;
    public static ButtonStyle overlayButton;
    public static final int[] levelIcons;
    static boolean cacheFlag;
    static int baseValue;

    /**
     * Positions outside layer 1 are ignored. Inside it, the index is x + y * width: x 3, y 2 on a
     * 20-wide layer clears bits at index 43.
     */
    public static void clearTileBits(int playerBounds, int lvl, int bits) {
        if (playerBounds < 0 || lvl < 0 || playerBounds >= ButtonStyle.layerWidth(1) || lvl >= ButtonStyle.layerHeight(1)) {
            return;
        }
        int index = playerBounds + lvl * ButtonStyle.layerWidth(1);
        tileMarks[index] &= ~bits;
    }

    /* Grows the hidden-area bounds over marked tiles, or draws the tiles of type 13 when drawing is asked for. */
    public static void updateTileBounds(int[] playerBounds, boolean u2) {
        // Tile coordinates come from screen pixels plus the layer scroll, 16 px per tile: a left
        // edge of 40 with scrollX 100 gives tile (40 + 100) / 16 = 8. Integer division truncates
        // toward zero, so sums from -15 to -1 also land on tile 0.
        int x3 = ButtonStyle.scrollX(1) - 0;
        int y3 = ButtonStyle.scrollY(1) - 0;
        int startTx = (playerBounds[0] + x3) / 16;
        int startTy = (playerBounds[1] + y3) / 16;
        int endTx = (playerBounds[2] + x3) / 16;
        int endTy = (playerBounds[3] + y3) / 16;

        // When only marking (not drawing), the scan keeps at most the last five rows, endTy - 4
        // through endTy.
        if (!u2 && endTy - startTy > 4) {
            startTy = endTy - 4;
        }

        // Each of the four tile indexes is clamped to 0..layerWidth-1 or 0..layerHeight-1: with
        // width 40, startTx -3 becomes 0 and 50 becomes 39. The clamped values fit in an int, so
        // the casts below lose nothing.
        long l2 = ButtonStyle.layerWidth(1) - 1;
        long l3 = l2 < startTx ? l2 : startTx;
        long l4 = 0L;
        long l5;
        if (l4 > l3) {
            l5 = l4;
        } else {
            long l6 = ButtonStyle.layerWidth(1) - 1;
            if (l6 < startTx) {
                l5 = l6;
            } else {
                l5 = startTx;
            }
        }

        long l6v = ButtonStyle.layerHeight(1) - 1;
        long l7 = l6v < startTy ? l6v : startTy;
        long l8 = 0L;
        long l9;
        if (l8 > l7) {
            l9 = l8;
        } else {
            long l10 = ButtonStyle.layerHeight(1) - 1;
            if (l10 < startTy) {
                l9 = l10;
            } else {
                l9 = startTy;
            }
        }

        long l10v = ButtonStyle.layerWidth(1) - 1;
        long l11 = l10v < endTx ? l10v : endTx;
        long l12 = 0L;
        long l13;
        if (l12 > l11) {
            l13 = l12;
        } else {
            long l14 = ButtonStyle.layerWidth(1) - 1;
            if (l14 < endTx) {
                l13 = l14;
            } else {
                l13 = endTx;
            }
        }

        long l14v = ButtonStyle.layerHeight(1) - 1;
        long l15 = l14v < endTy ? l14v : endTy;
        long l16 = 0L;
        long l17;
        if (l16 > l15) {
            l17 = l16;
        } else {
            long l18 = ButtonStyle.layerHeight(1) - 1;
            if (l18 < endTy) {
                l17 = l18;
            } else {
                l17 = endTy;
            }
        }

        int mapWidth = ButtonStyle.layerWidth(1);
        int startY = (int) l9;
        int endY = (int) l17;
        int startX = (int) l5;
        int endX = (int) l13;

        for (int tileY = startY; tileY <= endY; tileY++) {
            // Tiles are stored row by row, so a row starts at startX + tileY * mapWidth and
            // tileIdx advances together with tileX.
            int tileIdx = startX + tileY * mapWidth;
            for (int tileX = startX; tileX <= endX; tileIdx++, tileX++) {
                if (!u2) {
                    // Only bit 16 of the mark counts here; other bits are ignored.
                    if ((tileMarks[tileIdx] & 16) == 16) {
                        int offsetX = 0;
                        int offsetY = 0;
                        int flags = ButtonStyle.tileFlags(1, tileX, tileY);
                        // Flag bit 1 shifts the tile's pixel position 16 px right and bit 2 shifts
                        // it 16 px down, in both branches and in drawTileRegion.
                        if ((flags & 1) != 0) {
                            offsetX = 16;
                        }
                        if ((flags & 2) != 0) {
                            offsetY = 16;
                        }
                        // The first marked tile sets hiddenBounds to its own 16x16 square in
                        // screen pixels; later tiles only move its edges.
                        if (!levelInitialized) {
                            levelInitialized = true;
                            hiddenBounds = new int[]{tileX * 16 - x3 + offsetX, tileY * 16 - y3 + offsetY, tileX * 16 - x3 + offsetX + 16, tileY * 16 - y3 + offsetY + 16};
                        } else {
                            // A marked tile left of and below the current top-left corner stops
                            // the scan at once. It records the edges in the playerBound fields,
                            // and the remaining tiles are not visited.
                            if (tileX * 16 - x3 + offsetX < hiddenBounds[0] && tileY * 16 - y3 + offsetY > hiddenBounds[1]) {
                                overflowFlag = true;
                                playerBoundLeft = hiddenBounds[0];
                                playerBoundBottom = tileY * 16 - y3 + offsetY;
                                playerBoundTop = hiddenBounds[1];
                                return;
                            }
                            // A tile further left moves the left edge; otherwise the right edge is
                            // set to this tile's right side. The top and bottom edges follow the
                            // same rule below.
                            if (hiddenBounds[0] > tileX * 16 - x3 + offsetX) {
                                hiddenBounds[0] = tileX * 16 - x3 + offsetX;
                            } else {
                                hiddenBounds[2] = tileX * 16 - x3 + offsetX + 16;
                            }
                            if (hiddenBounds[1] > tileY * 16 - y3 + offsetY) {
                                hiddenBounds[1] = tileY * 16 - y3 + offsetY;
                            } else {
                                hiddenBounds[3] = tileY * 16 - y3 + offsetY + 16;
                            }
                        }
                    }
                } else if (u2 && tileMarks[tileIdx] == 13) {
                    int offsetX = 0;
                    int offsetY = 0;
                    int flags = ButtonStyle.tileFlags(1, tileX, tileY);
                    if ((flags & 1) != 0) {
                        offsetX = 16;
                    }
                    if ((flags & 2) != 0) {
                        offsetY = 16;
                    }
                    hudSprite.drawFrame(BaseCanvas.graphics, ButtonStyle.tileIndex(1, tileX, tileY), tileX * 16 - x3 + offsetX, tileY * 16 - y3 + offsetY, flags);
                }
            }
        }
    }

    /**
     * playerBounds and aniFrame are the top-left pixel corner, and cameraY and cameraX the
     * bottom-right. Every tile between them is drawn, both ends included, with no mark check.
     */
    private static void drawTileRegion(int playerBounds, int aniFrame, int cameraY, int cameraX) {
        int x4 = ButtonStyle.scrollX(1) - 0;
        int y4 = ButtonStyle.scrollY(1) - 0;
        int startTx = (playerBounds + x4) / 16;
        int startTy = (aniFrame + y4) / 16;
        int endTx = (cameraY + x4) / 16;
        int endTy = (cameraX + y4) / 16;

        long l2 = ButtonStyle.layerWidth(1) - 1;
        long l3 = l2 < startTx ? l2 : startTx;
        long l4 = 0L;
        long l5;
        if (l4 > l3) {
            l5 = l4;
        } else {
            long l6 = ButtonStyle.layerWidth(1) - 1;
            if (l6 < startTx) {
                l5 = l6;
            } else {
                l5 = startTx;
            }
        }

        long l6v = ButtonStyle.layerHeight(1) - 1;
        long l7 = l6v < startTy ? l6v : startTy;
        long l8 = 0L;
        long l9;
        if (l8 > l7) {
            l9 = l8;
        } else {
            long l10 = ButtonStyle.layerHeight(1) - 1;
            if (l10 < startTy) {
                l9 = l10;
            } else {
                l9 = startTy;
            }
        }

        long l10v = ButtonStyle.layerWidth(1) - 1;
        long l11 = l10v < endTx ? l10v : endTx;
        long l12 = 0L;
        long l13;
        if (l12 > l11) {
            l13 = l12;
        } else {
            long l14 = ButtonStyle.layerWidth(1) - 1;
            if (l14 < endTx) {
                l13 = l14;
            } else {
                l13 = endTx;
            }
        }

        long l14v = ButtonStyle.layerHeight(1) - 1;
        long l15 = l14v < endTy ? l14v : endTy;
        long l16 = 0L;
        long l17;
        if (l16 > l15) {
            l17 = l16;
        } else {
            long l18 = ButtonStyle.layerHeight(1) - 1;
            if (l18 < endTy) {
                l17 = l18;
            } else {
                l17 = endTy;
            }
        }

        for (int tileY = (int) l9; tileY <= l17; ++tileY) {
            for (int tileX = (int) l5; tileX <= l13; ++tileX) {
                int offsetX = 0;
                int offsetY = 0;
                int flags = ButtonStyle.tileFlags(1, tileX, tileY);
                if ((flags & 1) != 0) {
                    offsetX = 16;
                }
                if ((flags & 2) != 0) {
                    offsetY = 16;
                }
                hudSprite.drawFrame(BaseCanvas.graphics, ButtonStyle.tileIndex(1, tileX, tileY), tileX * 16 - x4 + offsetX, tileY * 16 - y4 + offsetY, flags);
            }
        }
    }

    /**
     * The three weather arrays must hold at least 32 entries each.
     */
    private static void initSnow() {
        for (int i2 = 0; i2 < 32; i2++) {
            weatherStarX[i2] = BaseCanvas.randomInt(0, 241);
            weatherStarY[i2] = BaseCanvas.randomInt(0, 321);
            weatherStarSpeed[i2] = BaseCanvas.randomInt(5, 18);
        }
    }

    private static void drawSnow(Graphics g1) {
        int i2 = 0;
        g1.setColor(8361628);
        while (i2 < 32) {
            // Past y 320 a streak restarts at a new random x, its top at -speed so its lower end
            // starts at 0.
            if (weatherStarY[i2] > 320) {
                weatherStarX[i2] = BaseCanvas.randomInt(0, 241);
                weatherStarY[i2] = 0 - weatherStarSpeed[i2];
            } else {
                // A streak falls four times its speed per frame: speed 5 moves 20 px.
                weatherStarY[i2] = weatherStarY[i2] + (weatherStarSpeed[i2] << 2);
                weatherStarX[i2] = weatherStarX[i2] + 0;
            }
            // x only changes on respawn, so these branches keep it within 0..240.
            if (weatherStarX[i2] > 240) {
                weatherStarX[i2] = 0;
            } else if (weatherStarX[i2] < 0) {
                weatherStarX[i2] = 240;
            }
            // The streak is a vertical line as long as its speed.
            g1.drawLine(weatherStarX[i2], weatherStarY[i2], weatherStarX[i2], weatherStarY[i2] + weatherStarSpeed[i2]);
            i2++;
        }
    }

    /* Follows two key sequences; completing one toggles its flag. */
    private static boolean checkCheatCode1() {
        // readKey gives -1 when no key is pressed, and that neither advances nor resets progress.
        // The same key is checked against both sequences, so it can advance both.
        int i2 = BaseCanvas.readKey();
        if (i2 == attackDamage[firstCodeProgress]) {
            ++firstCodeProgress;
            if (firstCodeProgress == attackDamage.length) {
                firstCodeProgress = 0;
                firstCodeActive = !firstCodeActive;
                // Returning here skips the second sequence for this key.
                return true;
            }
        } else if (i2 != -1) {
            firstCodeProgress = 0;
        }
        if (i2 == windDuration[secondCodeProgress]) {
            ++secondCodeProgress;
            if (secondCodeProgress == windDuration.length) {
                secondCodeProgress = 0;
                secondCodeActive = !secondCodeActive;
                return true;
            }
        } else if (i2 != -1) {
            secondCodeProgress = 0;
        }
        return false;
    }

    /* Follows two key sequences: one unlocks all entries, the other the next locked one. */
    private static boolean checkUnlockCode() {
        int i2 = BaseCanvas.readKey();
        if (i2 == enemyPowerIds[enemyEntryIndex]) {
            ++enemyEntryIndex;
            if (enemyEntryIndex == enemyPowerIds.length) {
                enemyEntryIndex = 0;
                hasBonus = false;
                // moveCount goes from 0 to 1, but a larger value is left unchanged.
                if (moveCount == 0) {
                    ++moveCount;
                }
                flags[56] = 1;
                flags[29] = 1;
                flags[30] = 1;
                flags[31] = 1;
                flags[32] = 1;
                flags[33] = 1;
                flags[34] = 1;
                flags[35] = 1;
                flags[36] = 1;
                flags[57] = 1;
                flags[67] = 1;
                flags[68] = 1;
                flags[40] = 1;
                flags[28] = 1;
                flags[52] = 1;
                flags[59] = 1;
                // The menu is rebuilt with its selection reset to the top so the newly opened
                // entries show.
                saveProgress();
                selectionIndexes[0] = 0;
                initMenu();
                showLabel(lookupText(98));
                return true;
            }
        } else if (i2 != -1) {
            enemyEntryIndex = 0;
        }
        if (i2 == enemyPowerMaxTimers[unlockCodeProgress]) {
            ++unlockCodeProgress;
            if (unlockCodeProgress == enemyPowerMaxTimers.length) {
                unlockCodeProgress = 0;
                hasBonus = false;
                if (moveCount == 0) {
                    ++moveCount;
                }
                // n2 is the text offset of the unlocked entry, shown as lookupText(207 + n2); flag
                // 67 gives 10, so text 217. The checks follow a fixed order that is not the order
                // of n2.
                int n2 = -1;
                if (flags[56] == 0) {
                    flags[56] = 1;
                    n2 = 0;
                } else if (flags[29] == 0) {
                    flags[29] = 1;
                    n2 = 1;
                } else if (flags[30] == 0) {
                    flags[30] = 1;
                    n2 = 2;
                } else if (flags[31] == 0) {
                    flags[31] = 1;
                    n2 = 3;
                } else if (flags[67] == 0) {
                    flags[67] = 1;
                    n2 = 10;
                } else if (flags[32] == 0) {
                    flags[32] = 1;
                    n2 = 4;
                } else if (flags[33] == 0) {
                    flags[33] = 1;
                    n2 = 5;
                } else if (flags[34] == 0) {
                    flags[34] = 1;
                    n2 = 6;
                } else if (flags[68] == 0) {
                    flags[68] = 1;
                    n2 = 11;
                } else if (flags[35] == 0) {
                    flags[35] = 1;
                    n2 = 7;
                } else if (flags[36] == 0) {
                    flags[36] = 1;
                    n2 = 8;
                } else if (flags[57] == 0) {
                    flags[57] = 1;
                    n2 = 9;
                }
                // With every flag already set, nothing is saved or shown and false is returned,
                // but the sequence still starts over.
                if (n2 >= 0) {
                    saveProgress();
                    selectionIndexes[0] = 0;
                    initMenu();
                    unlockMessage = lookupText(100);
                    unlockMessage = insertParam(unlockMessage, lookupText(207 + n2));
                    showLabel(unlockMessage);
                    return true;
                }
            }
        } else if (i2 != -1) {
            unlockCodeProgress = 0;
        }
        return false;
    }

    /**
     * n2 is the phase: 0 sets up on entry, 1 handles input, 2 draws, 3 releases on exit. The other
     * handlers follow the same scheme.
     */
    private void handleTitleState(int n2) {
        if (n2 == 0) {
            setHint(-1, 4, true);
            playOutroCue();
            if (hasPopup()) {
                backButton = new ButtonStyle(Sprite.sheets[2], 65, 175);
                backButton.setAnimation(17, -1);
                // The bonus grows by 100 per entry and is capped at 999: 950 becomes 999.
                bonus += 100;
                if (bonus > 999) {
                    bonus = 999;
                }
                resumePos = bonus;
            }
            Sprite.sharedSlots[2] = hudSheet.slots[1];
            // The flag is set just before the test, so saveProgress always runs on entry.
            needsScrollReset = true;
            if (needsScrollReset) {
                saveProgress();
                needsScrollReset = false;
            }
        }
        if (n2 == 1) {
            if (BaseCanvas.isKeyDown(11) || BaseCanvas.isKeyDown(5) || BaseCanvas.isKeyDown(18)) {
                setNextState(4);
            }
            if (hasPopup()) {
                backButton.update(BaseCanvas.frameDelta);
            }
        }
        if (n2 == 2) {
            this.layoutChoices();
            drawBackground(true);
            spriteSheets[9].drawFrame(BaseCanvas.graphics, 212, BaseCanvas.screenWidth() >> 1, 150, 0);
            drawSpriteText(3, 1, lookupText(181), BaseCanvas.screenWidth() >> 1, 120, 17);
            drawSpriteText(2, 0, lookupText(207 + lastSelect), BaseCanvas.screenWidth() >> 1, 140, 17);
            if (hasPopup()) {
                backButton.draw();
                drawSpriteText(2, 2, "x 100", 95, 175, 3);
            }
            // Bit 256 of the millisecond clock flips every 256 ms, blinking the prompt.
            if ((System.currentTimeMillis() & 256L) != 0L) {
                drawSpriteText(3, 0, lookupText(34), BaseCanvas.screenWidth() >> 1, (BaseCanvas.screenHeight() >> 1) + (BaseCanvas.screenHeight() >> 2) + 0, 17);
            }
        }
        if (n2 == 3) {
            backButton = null;
        }
    }

    private static boolean hasPopup() {
        // Only lastSelect 1 through 6 shows the bonus popup.
        if (lastSelect > 0 && lastSelect < 7) {
            return true;
        }
        return false;
    }

    private static void initLoadingScreen(int n2) {
        if (n2 == 0) {
            initAudio();
            resetState();
            loadProgress();
            BaseCanvas.loadPack("/1", 0, 1);
            BaseCanvas.setEncoding("UTF-8");
            background = new Image[2];
            spriteSheets = new Actor[17];
            setSoundOn(false);
            gameStarted = false;
        }
        if (n2 == 1) {
            setNextState(2);
        }
    }

    private void handleMapState(int n2) {
        if (n2 == 0) {
            BaseCanvas.openResource("/4");
            spriteSheets[0] = createSpriteFull(0, 1, true, true);
            BaseCanvas.closeResource();
            initAudio();
            try {
                // If the locale string pack fails to load, the error is dropped and setup goes on.
                String path = new StringBuffer().append("/").append(BaseCanvas.localeCode(flags[0])).toString();
                BaseCanvas.loadStrings(path, 1, 0);
            } catch (Exception e2) {
            }
            BaseCanvas.openResource("/2");
            spriteSheets[2] = createSpriteFull(2, 3, true, true);
            short[] sArray = (short[]) BaseCanvas.readObject(0);
            spriteSheets[2].setGlyphMap(sArray);
            BaseCanvas.closeResource();
            activeDialog = new ButtonStyle(spriteSheets[0], 0, 0);
            activeDialog.setAnimation(0, -1);
            // Subtraction binds tighter than >>, so y is (height - frameHeight) / 2: 320 and 40
            // give 140.
            activeDialog.setPosition(BaseCanvas.screenWidth() >> 1, BaseCanvas.screenHeight() - spriteSheets[0].frameHeight(0) >> 1);
            subState = 0;
        }
        // After one second the loading screen runs with three load steps and target state 0.
        if (n2 == 1 && elapsedTime >= 1000) {
            loadStepCount = 3;
            loadingScreenType = 0;
            loadTarget = 0;
            setNextState(4);
        }
        if (n2 == 2) {
            BaseCanvas.setDrawColor(0);
            BaseCanvas.fillRect(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
            if (elapsedTime < 1000) {
                activeDialog.update(BaseCanvas.frameDelta);
                activeDialog.draw();
            }
        }
        if (n2 == 3) {
            activeDialog = null;
            spriteSheets[0] = null;
            spriteSheets[1] = null;
        }
    }

    private void handleLoadingState(int n2) {
        String string;
        if (n2 == 0) {
            setHint(-1, -1, false);
            // The target state's setup runs before the loading screen picks its art.
            enterState(loadTarget);
            stopChannel(0);
            stopChannel(1);
            if (loadingScreenType == 0) {
                // The loading image is read once and kept in background[0] for later screens.
                if (background[0] == null) {
                    BaseCanvas.openResource("/5");
                    byte[] byArray = BaseCanvas.readBytes(0);
                    this.background[0] = Image.createImage(byArray, 0, byArray.length);
                    BaseCanvas.closeResource();
                }
            } else if (loadingScreenType == 1) {
                // Level 12 has its own description text; other levels use 183 + levelIndex.
                if (levelIndex == 12) {
                    this.titleText = wrapString(spriteSheets[2], lookupText(203), 190);
                } else {
                    this.titleText = wrapString(spriteSheets[2], lookupText(183 + levelIndex), 190);
                }
            } else if (loadingScreenType == 3) {
                int n3 = BaseCanvas.randomInt(168, 179);
                this.titleText = wrapString(spriteSheets[2], lookupText(n3), 190);
            }
        }
        if (n2 == 3) {
            // Exiting makes the next loading screen show a tip and lead to state 4.
            loadingScreenType = 3;
            loadTarget = 4;
        }
        if (n2 == 1) {
            Object firstRef = null;
            Object secondRef = null;
            Object thirdRef = null;
            Object fourthRef = null;
            loadAssets();
            if (finished) {
                tryAdvance();
            }
        }
        if (n2 == 2 && drawEnabled) {
            BaseCanvas.graphics.setClip(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
            if (loadingScreenType == 0) {
                BaseCanvas.graphics.drawImage(background[0], 0, 0, 0);
            } else {
                if (nextStage2) {
                    BaseCanvas.setDrawColor(0);
                    BaseCanvas.fillRect(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
                }
                spriteSheets[9].drawFrameTransformed(BaseCanvas.graphics, 221, BaseCanvas.screenWidth() >> 1, (BaseCanvas.screenHeight() >> 1) + 55, 0, 0, 0);
                spriteSheets[5].drawFrameTransformed(BaseCanvas.graphics, 0, BaseCanvas.screenWidth() >> 1, 0, 0, 0, 0);
                if (loadingScreenType != 3) {
                    string = lookupText(207 + levelIndex);
                    drawSpriteText(3, 0, string, BaseCanvas.screenWidth() >> 1, 117, 33);
                }
                // Text wrapped to 190 px starts at (width - 180) >> 1: 30 on a 240-wide screen.
                drawSpriteText(2, 0, this.titleText, BaseCanvas.screenWidth() - 190 + 10 >> 1, 137, 20);
                if (finished) {
                    // Once loading is done, the prompt shows for frames 6..19 of every 20, and
                    // frames 0..5 blank its strip.
                    if (frameCount2 % 20 > 5) {
                        drawSpriteText(3, 1, lookupText(34), BaseCanvas.screenWidth() >> 1, BaseCanvas.screenHeight() - 20, 17);
                    } else {
                        BaseCanvas.setDrawColor(0);
                        BaseCanvas.fillRect(0, BaseCanvas.screenHeight() - 20, BaseCanvas.screenWidth(), 20);
                    }
                }
            }
            if (drawEnabled && !finished) {
                if (loadingScreenType != 0) {
                    spriteSheets[5].drawFrameTransformed(BaseCanvas.graphics, 1, BaseCanvas.screenWidth() >> 1, BaseCanvas.screenHeight() - 12, 0, 0, 0);
                    // The clip reaches the bar's left edge plus its width times counter2 /
                    // loadTotal, so loadTotal must not be zero. On a 240 screen with a 200-px bar,
                    // 5 of 10 gives 20 + 100 = 120.
                    int n3 = (BaseCanvas.screenWidth() - spriteSheets[5].frameWidth(1) >> 1) + spriteSheets[5].frameWidth(1) * counter2 / loadTotal;
                    BaseCanvas.graphics.setClip(0, 0, n3, BaseCanvas.screenHeight());
                    spriteSheets[5].drawFrameTransformed(BaseCanvas.graphics, 2, BaseCanvas.screenWidth() >> 1, BaseCanvas.screenHeight() - 12, 0, 0, 0);
                    BaseCanvas.graphics.setClip(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
                } else {
                    BaseCanvas.setDrawColor(0xFFFFFF);
                    BaseCanvas.drawRect(60, 300, 120, 5);
                    // The red fill is 120 * counter2 / loadTotal capped at 120, drawn 2 px
                    // narrower inside the outline.
                    int n3 = 120 * counter2 / loadTotal;
                    if (n3 > 120) {
                        n3 = 120;
                    }
                    BaseCanvas.setDrawColor(0xFF0000);
                    BaseCanvas.fillRect(61, 301, n3 - 2, 4);
                }
            }
        }
    }

    private static void handleOptionsState(int n2) {
        if (n2 == 0) {
            setHint(-1, -1, false);
            if (gameState == 4 || gameState == 16) {
                showLabelWithChoice(24, 0, false);
            }
        }
        if (n2 == 1) {
            if (dirty) {
                dirty = false;
                // Dialog 24 picks sound: choice 1 turns it on and starts track 0, any other choice
                // turns it off. Either way save byte 1 records it.
                if (lastKey == 24) {
                    if (choice == 1) {
                        setSoundOn(true);
                        writeSaveByte(1, 1);
                        playTrack(0, 0, true);
                    } else {
                        setSoundOn(false);
                        writeSaveByte(1, 0);
                    }
                }
            }
            int n3 = BaseCanvas.readKey();
            if (n3 == 5 || n3 == 11) {
                selectionIndexes[0] = 0;
                setNextState(6);
            }
        }
        if (n2 == 2) {
            BaseCanvas.graphics.drawImage(background[0], 0, 0, 0);
            if (!gameOver && (System.currentTimeMillis() & 512L) != 0L) {
                drawSpriteText(3, 2, lookupText(34), BaseCanvas.screenWidth() >> 1, ScreenLayout.promptY, 3);
            }
        }
    }

    private void handleLevelSelect(int n2) {
        if (n2 == 0) {
            alternate = false;
            needsScrollReset = false;
            setHint(-1, 0, false);
            initMenu();
            if (needsReset) {
                playTrack(0, 0, true);
                needsReset = false;
            }
        }
        if (n2 == 3) {
            selectionIndexes[0] = bonus2;
        }
        if (n2 == 1) {
            if (dirty) {
                dirty = false;
                // Dialog 35 with choice 1 exits the app, so nothing else runs this frame.
                if (lastKey == 35 && choice == 1) {
                    BaseCanvas.exitApp();
                    return;
                }
                // Dialog 38 with choice 1 goes to state 14. Any other answer only forces a full
                // redraw.
                if (lastKey == 38 && choice == 1) {
                    selectionIndexes[6] = 1;
                    subState = 0;
                    setNextState(14);
                } else {
                    cacheFlag = true;
                }
            } else {
                // A completed unlock code consumes this frame's input.
                if (checkUnlockCode()) {
                    return;
                }
                handleKeys();
                int n3 = BaseCanvas.readKey();
                if (n3 == 18 || n3 == 5 || n3 == 11) {
                    playOutroCue();
                    // Only the low 28 bits of an entry key name its action.
                    if ((entryKeys[bonus2] & 0xFFFFFFF) == 42) {
                        // With moveCount 0, entry 42 goes straight to state 14; otherwise dialog
                        // 38 asks first.
                        if (moveCount == 0) {
                            selectionIndexes[6] = 1;
                            subState = 1;
                            setNextState(14);
                        } else {
                            showLabelWithChoice(38, 0, true);
                        }
                    } else if ((entryKeys[bonus2] & 0xFFFFFFF) == 70) {
                        levelIndex = findUnlockedItem();
                        alternate = false;
                        loadingScreenType = 1;
                        hasBonus = false;
                        // The random generator is seeded from the frame count before a level
                        // starts.
                        BaseCanvas.seedRandom(frameCount2);
                        loadStepCount = 17;
                        loadTarget = 1;
                        setNextState(4);
                    } else if ((entryKeys[bonus2] & 0xFFFFFFF) == 41) {
                        selectionIndexes[5] = 0;
                        setNextState(7);
                    } else if ((entryKeys[bonus2] & 0xFFFFFFF) == 48) {
                        selectionIndexes[1] = 0;
                        setNextState(8);
                    } else if ((entryKeys[bonus2] & 0xFFFFFFF) == 49) {
                        setNextState(13);
                    } else if ((entryKeys[bonus2] & 0xFFFFFFF) == 51) {
                        setNextState(18);
                    } else if ((entryKeys[bonus2] & 0xFFFFFFF) == 54) {
                        showLabelWithChoice(35, 0, true);
                    }
                }
            }
        }
        if (n2 == 2) {
            int n3 = 0;
            // The background and entries are repainted only when cacheFlag or a full redraw asks;
            // the scroll bars are drawn every frame.
            if (cacheFlag || BaseCanvas.fullRedraw) {
                BaseCanvas.graphics.drawImage(background[0], 0, 0, 0);
                if (!gameOver) {
                    spriteSheets[3].setPalette(0);
                    drawText(spriteSheets[3], BaseCanvas.graphics, lookupText(39), BaseCanvas.screenWidth() >> 1, 83, 3);
                    spriteSheets[9].drawFrame(BaseCanvas.graphics, 151, BaseCanvas.screenWidth() >> 1, 156, 0);
                    drawEntries(BaseCanvas.graphics, 198);
                }
                cacheFlag = false;
            }
            if (!gameOver) {
                drawScrollBars(198);
            }
        }
    }

    private static void handleLevelList(int n2) {
        if (n2 == 0) {
            setHint(2, 0, false);
            // -999 marks the arrow offset as unset, so the first drawn frame uses the current
            // bounce value.
            arrowOffset = -999;
            if (moveCount == 0) {
                ++moveCount;
            }
            computeItemCount();
            cacheFlag = true;
        }
        if (n2 == 3) {
            // The list position is kept in selectionIndexes[5] when leaving.
            selectionIndexes[5] = baseValue;
        }
        if (n2 == 1) {
            int n3 = BaseCanvas.readKey();
            int n4 = baseValue;
            if (n3 == 18 || n3 == 5 || n3 == 11) {
                // levelTable rows hold the level index in [0] and in [1] the flag that opens it,
                // -1 meaning always open. Confirming on a locked level does nothing.
                if (levelTable[baseValue][1] == -1 || flags[levelTable[baseValue][1]] != 0) {
                    playOutroCue();
                    levelIndex = levelTable[baseValue][0];
                    hasBonus = true;
                    setNextState(15);
                }
            } else if (n3 == 19) {
                playRetryCue();
                setNextState(6);
            } else if (n3 == 4 || n3 == 12) {
                // baseValue stays within 0..itemCount-1; at either end the key is ignored and no
                // sound plays.
                if (baseValue < itemCount - 1) {
                    playIntroCue();
                    ++baseValue;
                    if (baseValue >= itemCount) {
                        baseValue = itemCount - 1;
                    }
                }
            } else if ((n3 == 3 || n3 == 10) && baseValue > 0) {
                playIntroCue();
                --baseValue;
                if (baseValue < 0) {
                    baseValue = 0;
                }
            }
            if (n4 != baseValue) {
                cacheFlag = true;
                // The hint changes when the newly shown level is locked.
                if (levelTable[baseValue][1] != -1 && flags[levelTable[baseValue][1]] == 0) {
                    setHint(2, -1, false);
                } else {
                    setHint(2, 0, false);
                }
            }
        }
        if (n2 == 2) {
            if (cacheFlag || BaseCanvas.fullRedraw) {
                BaseCanvas.graphics.drawImage(background[0], 0, 0, 0);
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 166 + baseValue, BaseCanvas.screenWidth() >> 1, 156, 0);
                spriteSheets[16].drawFrame(BaseCanvas.graphics, levelIcons[baseValue], BaseCanvas.screenWidth() >> 1, 108, 0);
                spriteSheets[3].setPalette(5);
                // The label moves 11 px per level and 5 px left once the number has two digits:
                // index 9 shows 10 at x 26 + 99 - 5 = 120.
                drawText(spriteSheets[3], BaseCanvas.graphics, new StringBuffer().append(lookupText(95)).append(" ").append(baseValue + 1).toString(), 26 + baseValue * 11 - (baseValue + 1 > 9 ? 5 : 0), 86, 6);
                drawStageTitle(BaseCanvas.graphics);
                BaseCanvas.graphics.setClip(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
                cacheFlag = false;
            }
            // The bounce runs 0, 1, 2, 3, 2, 1 over 12 frames, two frames per value.
            int n3 = frameCount2 % 12 >> 1;
            if (n3 > 2) {
                n3 = 6 - n3;
            }
            if (arrowOffset == -999) {
                arrowOffset = n3;
            }
            if (baseValue > 0) {
                // Each arrow is drawn at the previous frame's offset and then at the current one.
                // arrowOffset keeps that previous value.
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 159, 65 - arrowOffset, 135, 0);
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 155, 65 - n3, 135, 0);
            }
            if (baseValue < itemCount - 1) {
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 157, 175 + arrowOffset, 135, 0);
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 140, 175 + n3, 135, 0);
            }
            arrowOffset = n3;
        }
    }
}
