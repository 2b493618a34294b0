public final class GameScreen extends BaseCanvas implements Drawable, Renderable {
    static Screen screen;
    static int focusIndex = 0;
    static int counter = 1;
    static int mode;
    public static int cursorRow;
    public static int frameCount;
    public static int elapsedTime;
    public static int lives;
    public static boolean drawEnabled;
    public static String currentText;
    public static int hintTarget;
    public static boolean gameOver;
    public static boolean menuVisible;
    public static boolean dirty3;
    public static int[] selectionIndexes;
    public static final int[] keyCodes;
    public static final int[] keyMasks;
    static int lastY;
    static int[] deltaY;
    static short[] glyphWidths;
    static int fpsVisible;
    public static int cameraX;
    public static int cameraY;
    public static int cursorX;
    public static int cursorY;
    public static int cameraY2;
    public static int cameraX2;
    public static int scrollX;
    public static int animStep;
    public static int animFrame;
    public static int bufferHeight;
    static int clipTop;
    static int[] charCodes;
    public static int lastIndex;
    public static int pathPosition;
    public static Actor[] spriteSheets;
    public static boolean hasAlert;
    public static boolean hasEffect;
    public static int bossPhase;
    public static int bonus;
    public static int bossStep;
    public static boolean bossAlive;
    public static boolean hasTarget;
    public static int shakeTimer;
    public static int shakeAmount;
    public static int randomDirection;
    public static boolean isLocked;
    public static int doorsOpen;
    public static int keysHeld;
    public static int attackCooldown;
    public static int checkpoint;
    public static final int bestDistMax;
    public static final int bestDistHigh;
    public static final int bestDistLow;
    public static int bestDist;
    public static int gameState;
    public static int menuState;
    public static boolean dialogOpen;
    static int[] inventory;
    public static int bagSlots;
    public static int clampMinY;
    public static int levelIndex;
    public static Sprite cursorSprite;
    public static Sprite armorStyle;
    public static Sprite activeCharacter;
    public static boolean hasBonus;
    public static boolean allowSave;
    public static byte[] flags;
    public static int mapWidth;
    public static int mapHeight;
    public static String creditsText2;
    public static short[] lineWidths;
    public static int lineSpacing;
    public static String bgmName;
    public static int cityIndex;
    public static int bonusTime;
    public static int bonusTimeMax;
    public static int bounceHeight;
    public static int dashTime;
    public static short[] hintCells;
    public static int frameAccum;
    public static int[][] gridCells;
    public static int eventIndex;
    public static int[] gridRows;
    public static int eventCount;
    public static String eventTitle;
    public static Sprite eventTile;
    public static ButtonStyle gridButtonA;
    public static ButtonStyle gridButtonB;
    public static short[] gridIcons;
    public static String fullText;
    public static short[][] levelLayouts;
    public static short[] fullGlyphs;
    public static int bufferA;
    public static int levelCount;
    public static int levelTarget;
    public static ButtonStyle dialogImage;
    public static ButtonStyle dialogButtons;
    public static int bufferC;
    public static boolean choiceMode;
    public static boolean aborted;
    public static int cacheSize;
    public static boolean busy;

    private static void closeOverlay() {
        cursorSprite.setState(23, -1);
        try {
            Sprite.updateAll();
        } catch (Exception ex) {}
        setGameState(0);
    }

    static void setSpriteState(int id, int state, int param, int extra) {
        Sprite sprite;
        // An unknown id does nothing.
        if ((sprite = Sprite.findById(id)) != null) {
            sprite.setState(state, param);
        }
    }

    private void renderFrame() {
        // Resets to the full screen so no clip left from the last frame cuts into this one.
        BaseCanvas.graphics.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
        Sprite.beginFrame();
        checkCheatCode1();
        switch (gameState) {
            case 5:
                drawSelectionMenu();
                break;
        }

        if (levelIndex == 2) {
            drawSnow(BaseCanvas.graphics);
        }

        if (gameState == 0 && !Sprite.ridingMode) {
            int j = 0;
            if (armorStyle.maxHealth > 0) {
                // Gives 0..12 for health up to max, picking frame 79 (empty) down to 67 (full).
                // For example, 50 of 100 gives frame 73. The maxHealth check avoids dividing by
                // zero.
                j = armorStyle.health * 12 / armorStyle.maxHealth;
            }

            if (checkpoint > 0) {
                checkpoint -= BaseCanvas.frameTime;
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 79 - j, armorStyle.screenX, armorStyle.screenY, 0);
            }
        }

        if (!isSpecialMode() && armorStyle.statusFlags[21] != 1) {
            this.drawStatusBars();
            if (allowSave && flags[40] == 1 && !Sprite.ridingMode) {
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 150, BaseCanvas.getScreenWidth(), 0, 0);
                paintMinimap(BaseCanvas.graphics);
            }
        }
        drawTransition(BaseCanvas.graphics);

        if (hasEffect) {
            drawEffect();
        }

        Sprite.drawOverlays();
        int l;
        // In this mode the scene is drawn first and the status bars go on top. The earlier status
        // bar block skips this mode, so they are drawn once per frame.
        if (armorStyle.statusFlags[21] == 1) {
            drawScene((BaseCanvas.getScreenWidth()>>1) + Sprite.offsetX, (BaseCanvas.getScreenHeight()>>1) + Sprite.offsetY);
            this.drawStatusBars();
            if (allowSave && (flags[40] == 1 || hasBonus) && !Sprite.ridingMode) {
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 150, BaseCanvas.getScreenWidth(), 0, 0);
                paintMinimap(BaseCanvas.graphics);
            }
        }

        if (busy && cacheSize == 0) {
            drawScene(BaseCanvas.getScreenWidth() >> 1, BaseCanvas.getScreenHeight() >> 1);
        }

        if (Sprite.ridingMode) {
            spriteSheets[9].drawFrame(BaseCanvas.graphics, 148, 0, BaseCanvas.getScreenHeight(), 0);
            Sprite.drawRideOverlay();
            Sprite.drawRideInfo();
        }


        if (dialogButtons != null && choiceMode) {
            drawBackground(true);
            armorStyle.weaponView.direction = armorStyle.facing;
            Sprite.models[armorStyle.modelIndex].variant = armorStyle.costume % 10;
            l = armorStyle.costume / 10;
            if (!bossAlive) {
                l = 3 + armorStyle.costume / 10;
            }

            armorStyle.weaponView.sprite.setFrame(l);
            armorStyle.weaponView.draw();
            dialogButtons.setPosition(armorStyle.screenX, armorStyle.screenY - 96);
            dialogButtons.update(BaseCanvas.frameTime);
            dialogButtons.draw();
            fpsVisible = 0;
        }
        // After a choice ends, the buttons stay on screen until fpsVisible runs out in
        // milliseconds. While the choice is open, it is held at 0.
        if( dialogButtons != null && fpsVisible > 0 ) {
            fpsVisible -= BaseCanvas.frameTime;
            dialogButtons.setPosition(armorStyle.screenX, armorStyle.screenY - 96);
            dialogButtons.update(BaseCanvas.frameTime);
            dialogButtons.draw();
        }

        if (gameState == 1 ){
            drawCaption();
        }
    }

    private void updateFrame() throws InterruptedException {
        int key;
        // Every 1000 frames, collects garbage and yields briefly.
        if( frameCount % 1000 == 0 ) {
            System.gc();
            Thread.sleep(10L);
        }

        key = BaseCanvas.getKeyCode();
        // The key just past 6 by bufferC cancels the pending choice.
        if( bufferC > 0 && key == 6 + bufferC ) {
            aborted = true;
            choiceMode = false;
        }

        int tick = 0;
        frameAccum += BaseCanvas.frameTime;
        // Game logic runs on 66 ms ticks, and the remainder carries over. At 50 ms per frame the
        // accumulator goes 50, 100→34 (tick), 84→18 (tick), so about one frame in four has no
        // tick.
        if (frameAccum >= 66) {
            frameAccum %= 66;
            tick = 1;
        }

        switch (gameState) {
            case 0:
                if( levelIndex == 2 ) {
                    // On level 2 the sound plays again after a random 50..150 frame wait.
                    if( levelTarget > 0 ) {
                        levelTarget--;
                    } else {
                        levelTarget = BaseCanvas.randomRange(50, 150);
                        playTrackInternal(1, 18, false, 1);
                    }
                }

                if( tick == 0 ) break;

                // The toggle is read only on tick frames, so a press on any other frame is
                // ignored.
                if( key == 17 ) {
                    allowSave = !allowSave;
                }

                stopBackgroundCinematics();
                break;

            case 1:
                // Phase 0 pages the text while key 11 or 5 is held. Phase 1 slides the box in
                // until the offset reaches 0. Phase 2 slides it out and, after 65 units, returns
                // to the stored state.
                switch( bounceHeight ) {
                    case 0:
                        if( BaseCanvas.isKeyDown(11) || BaseCanvas.isKeyDown(5) ) {
                            mapWidth += lineSpacing;
                        }

                        // Stepping back keeps mapWidth on the last page while the box slides out.
                        if( mapWidth >= mapHeight ) {
                            mapWidth -= lineSpacing;
                            bounceHeight = 2;
                        }
                        break;

                    case 1:
                        // Multiplication binds before >>, so the step is scrollSpeed * frameTime /
                        // 1024. For example, 1024 and 50 ms give 50 units.
                        dashTime -= Timer.scrollSpeed * BaseCanvas.frameTime >> 10;
                        if( dashTime <= 0) {
                            dashTime = 0;
                            bounceHeight = 0;
                        }
                        break;

                    case 2:
                        dashTime += Timer.scrollSpeed * BaseCanvas.frameTime >> 10;
                        if( dashTime >= BaseCanvas.toWorld(65) ) {
                            setGameState(menuState);
                        }
                        break;
                }
                break;

            case 2:
                if( tick != 0 ) {
                    stopBackgroundCinematics();
                    updateCinematics();

                }
                break;

            case 3:
                if( tick != 0 ) {
                    closeOverlay();
                }
                break;

            case 5:
                handleMenuInput();
                break;

            case 7:
            case 8:
                levelCount++;
                // Leaves when the buffer empties or after 450 frames, whichever comes first.
                if( bufferA == 0 || levelCount > 450 ) {
                    bufferA = 0;
                    setGameState(menuState);
                }

                if( tick != 0 ) {
                    stopBackgroundCinematics();
                }
                break;

            case 11:
                if( tick != 0 ) {
                    stopBackgroundCinematics();
                }
                break;
        }

        // The camera follows only while the player isn't paused and the state is not 1, 5 or 9.
        // Otherwise only the shake is reapplied around the current camera position.
        if (!armorStyle.paused && gameState != 1 && gameState != 5 &&gameState != 9) {
            int j;
            int k4;
            int l4;

            if (activeCharacter != null) {
                k4 = 0;
                l4 = 0;
                if (armorStyle != null) {
                    j = 0;
                    // The direction comes from the player unless the followed character is type 7
                    // or 15. Those keep 0 and so get the large upward lead below. With status flag
                    // 3 set, the direction is forced by flag 17.
                    if (activeCharacter.type != 7 && activeCharacter.type != 15) {
                        if (armorStyle.statusFlags[3] == 0) {
                            j = armorStyle.getDirection();
                        } else if (armorStyle.statusFlags[17] == 0) {
                            j = 0;
                        } else if (armorStyle.statusFlags[17] == 2) {
                            j = 2;
                        } else if (armorStyle.statusFlags[17] == 4) {
                            j = 4;
                        } else {
                            j = 6;
                        }
                    }

                    if (armorStyle.statusFlags[7] == 1) {
                        j = 4;
                    }

                    // Directions run 0..7. Directions 1..3 lead the camera right by 40, and 5..7
                    // lead it left. Directions 3..5 lead it down by 53, and 0, 1 and 7 lead it up.
                    // Directions 2 and 6 add no vertical lead.
                    if (j > 0 && j < 4) {
                        k4 = BaseCanvas.toWorld(40);
                    } else if (j > 4 && j < 8) {
                        k4 = -BaseCanvas.toWorld(40);
                    }

                    if (j >= 2 && j <= 6) {
                        if (j > 2 && j < 6) {
                            l4 = BaseCanvas.toWorld(53);
                        }
                    } else if (activeCharacter.type == 7 || activeCharacter.type == 15) {
                        l4 = -BaseCanvas.toWorld(120);
                    } else {
                        l4 = -BaseCanvas.toWorld(53);
                    }
                }

                if (busy) {
                    k4 = 0;
                    l4 = -BaseCanvas.toWorld(40);
                }

                int h1, i1;
                // Camera target priority: tracked target, then the fixed focus point, then the
                // midpoint between the player and partner, then the followed character plus lead.
                // The first two also release the lock.
                if (Sprite.trackingTarget) {
                    h1 = BaseCanvas.clamp(armorStyle.target.worldX, bagSlots);
                    i1 = BaseCanvas.clamp(armorStyle.target.worldY, clampMinY);
                    isLocked = false;
                } else if (armorStyle.statusFlags[21] == 1) {
                    h1 = BaseCanvas.clamp(Sprite.focusPoint[0], bagSlots);
                    i1 = BaseCanvas.clamp(Sprite.focusPoint[1], clampMinY);
                    isLocked = false;
                } else if (armorStyle.partner != null && !Sprite.ridingMode && !Sprite.sceneLocked) {
                    // Addition binds before >>, so this is the average of both positions.
                    h1 = BaseCanvas.clamp(armorStyle.worldX + armorStyle.partner.worldX >> 1, bagSlots);
                    i1 = BaseCanvas.clamp(armorStyle.worldY + armorStyle.partner.worldY >> 1, clampMinY);
                } else {
                    h1 = BaseCanvas.clamp(activeCharacter.worldX, bagSlots) + k4;
                    i1 = BaseCanvas.clamp(activeCharacter.worldY, clampMinY) + l4;
                }

                if (activeCharacter.type == 7 || activeCharacter.type == 15) {
                    cursorSprite.moveTowards(h1, i1, Drawable.CAMERA_SPEED_VEHICLE);
                } else if (isLocked) {

                    if (BaseCanvas.abs(doorsOpen - activeCharacter.worldX) > BaseCanvas.toWorld(10) || BaseCanvas.abs(keysHeld - activeCharacter.worldY) > BaseCanvas.toWorld(10) || gameState != 0) {
                        isLocked = false;
                    }
                } else {
                    cursorSprite.moveTowards(h1, i1, Drawable.CAMERA_SPEED);
                    doorsOpen = activeCharacter.worldX;
                    keysHeld = activeCharacter.worldY;

                    // The lock is taken only when the camera has exactly reached its target while
                    // the player is in state 128.
                    if (cursorSprite.worldX == h1 && cursorSprite.worldY == i1 && armorStyle.state == 128) {
                        isLocked = true;
                    }
                }

                // While the cooldown is zero and the condition holds, the effect replays and
                // checkpoint resets to 2500 every frame. renderFrame counts checkpoint down in
                // milliseconds to show the health icon.
                if (attackCooldown > 0) {
                    attackCooldown--;

                } else if (armorStyle.health < armorStyle.maxHealth && (armorStyle.state == 128 || armorStyle.state == 133 || armorStyle.state == 134) || armorStyle.statusFlags[7] == 1) {
                    armorStyle.playEffect(15);
                    checkpoint = 2500;
                }
                int k3 = 0;
                int i3 = 0;
                if (shakeTimer > 0) {
                    shakeTimer--;

                    k3 = BaseCanvas.randomRange(0, 4);
                    // A repeat of the last direction is turned into its opposite, so the shake
                    // never moves the same way two frames in a row.
                    if( k3 == randomDirection ) {
                        randomDirection = (k3 + 2) % 4;
                    } else {
                        randomDirection = k3;
                    }

                    // Direction 1 shifts right, 3 left, 0 up and 2 down. Any other value gives no
                    // offset.
                    k3 = randomDirection != 1 ? randomDirection != 3 ? 0 : -shakeAmount : shakeAmount;
                    i3 = randomDirection != 0 ? randomDirection != 2 ? 0 : shakeAmount : -shakeAmount;
                }

                // Must run before the layer origin is set, and the visible-rect values below must
                // follow it, or they describe last frame's camera.
                moveTrackedTarget();
                ButtonStyle.setLayerOrigin(1, BaseCanvas.toScreen(cursorSprite.worldX) + k3, BaseCanvas.toScreen(cursorSprite.worldY) + i3);
                // inventory[0..3] hold the visible world rectangle as left, top, right and bottom,
                // taken from layer 1's screen origin.
                inventory[0] = BaseCanvas.toWorld(ButtonStyle.getLayerX(1));
                inventory[1] = BaseCanvas.toWorld(ButtonStyle.getLayerY(1));
                inventory[2] = BaseCanvas.toWorld(ButtonStyle.getLayerX(1) + BaseCanvas.getScreenWidth());
                inventory[3] = BaseCanvas.toWorld(ButtonStyle.getLayerY(1) + BaseCanvas.getScreenHeight());
            }
            if (armorStyle.vehicle != null && Sprite.ridingMode) {
                armorStyle.vehicle.updatePosition();
            }
        } else {
            if (shakeTimer > 0) {
                shakeTimer--;
                int l3 = BaseCanvas.randomRange(0, 4);
                if( l3 == randomDirection ) {
                    randomDirection = (l3 + 2) % 4;

                } else {
                    randomDirection = l3;
                }

                int j4 = randomDirection != 1 ? randomDirection != 3 ? 0 : -shakeAmount : shakeAmount;
                int l2 = randomDirection != 0 ? randomDirection != 2 ? 0 : shakeAmount : -shakeAmount;
                ButtonStyle.setLayerOrigin(1, BaseCanvas.toScreen(cursorSprite.worldX) + j4, BaseCanvas.toScreen(cursorSprite.worldY) + l2);
            }

        }

        if (armorStyle != null) {
            if (hasAlert) {
                Sprite.updateAlerts();
            }
        }

        Sprite.updateAll();
        Sprite.finishUpdate();

        updateRegionBounds();
        updateCameraPosition();
    }

    static void setGameState(int state) {
        // Entering state 3 keeps the earlier return state instead of recording the current one, so
        // returns via menuState skip over it. gameState is assigned last so each case still sees
        // the old state.
        if (state != 3) {
            menuState = gameState;
        }
        switch (state) {
            case 5:
                if (eventTile.type == 2) {
                    gridButtonB = new ButtonStyle(Sprite.altModels[eventTile.modelIndex], 0, 0);
                } else {
                    gridButtonB = new ButtonStyle(Sprite.models[armorStyle.modelIndex], 0, 0);
                }
                gridButtonB.setAnimation(0, -1);
                gridButtonB.setPosition(204, 164);
                short[] titleLines;
                gridIcons = new short[(titleLines = computeLineBreaks(spriteSheets[2], eventTitle, 166)).length];
                try{
                    BaseCanvas.arraycopy(titleLines, 0, gridIcons, 0, titleLines.length);
                } catch (Exception ex) {}

                gridButtonA = new ButtonStyle(Sprite.models[armorStyle.modelIndex], 0, 0);
                gridButtonA.setAnimation(0, -1);
                gridButtonA.setPosition(68, 236);
                fullText = "";
                gridRows = new int[eventCount];
                levelLayouts = new short[eventCount][];
                for (int i = 0; i < eventCount; i++) {
                    String title = lookupText(gridCells[i][0]);
                    // Each entry reads "- (n) title" with a newline, wrapped to 119 px. gridRows
                    // keeps that entry's line count, and fullText gathers every entry for the
                    // combined layout.
                    String line = new StringBuffer().append("- (").append(i + 1).append(") ").append(title).append("\n").toString();
                    short[] lineBreaks = computeLineBreaks(spriteSheets[2], line, 119);
                    gridRows[i] = lineBreaks[0];
                    levelLayouts[i] = lineBreaks;
                    fullText = fullText.concat(line);
                }

                short[] allLines;
                fullGlyphs = new short[(allLines = computeLineBreaks(spriteSheets[2], fullText, 119)).length];
                try{
                    BaseCanvas.arraycopy(allLines, 0, fullGlyphs, 0, allLines.length);
                } catch (Exception ex) {}

                eventIndex = 0;
                break;

            case 2:
                cursorSprite.setState(22, -1);
                break;

            case 1:
                if (armorStyle != null) {
                    armorStyle.statusFlags[21] = 0;
                    armorStyle.statusFlags[22] = 0;
                }
                break;

            case 0:
                // While riding, the vehicle is followed if there is one; otherwise activeCharacter
                // is left unchanged.
                if (armorStyle != null && !Sprite.ridingMode)
                    activeCharacter = armorStyle;
                else if (armorStyle.vehicle != null) {
                    activeCharacter = armorStyle.vehicle;
                }
                break;
        }
        gameState = state;
    }

    private static void setTextBlock(String text) {
        if (gameState != 2) {
            armorStyle.stop();
        }
        creditsText2 = text;
        // Paragraphs are padded to start on a multiple of 3 lines, matching the 3-line step used
        // to page the text in state 1.
        lineSpacing = 3;
        if (hasTarget) {
            // Wraps narrower when a target is shown, leaving room beside the text.
            hintCells = computeLineBreaks(spriteSheets[2], creditsText2, 172);
        } else {
            hintCells = computeLineBreaks(spriteSheets[2], creditsText2, 202);
        }
        wrapText(creditsText2, hintCells, lineWidths, lineSpacing);
        // mapHeight is the padded line count and mapWidth the first shown line. Paging stops once
        // mapWidth reaches mapHeight.
        mapHeight = lineWidths[0];
        mapWidth = 0;
    }

    // Copies the line breaks; a blank line pads the output with empty lines up to the next multiple of step.
    private static void wrapText(String text, short[] src, short[] dst, int step) {
        int i2 = 0;
        // Starts as the source line count and is adjusted for each blank line removed and each
        // padding line added. It is written to dst[0] at the end, so dst must have room for the
        // padded count.
        int k2 = src[0];
        int dstIndex = 0;
        for (int srcIndex = 0; srcIndex < src[0]; srcIndex++) {
            // A zero second entry marks an empty line. Only a blank line ("\n\n" at the end of the
            // previous line) is expanded. The first source line must not be empty here, because
            // the previous output line at dstIndex - 1 is patched.
            if (src[2 * srcIndex + 2] == 0) {
                if (text.charAt(i2) == '\n' && text.charAt(i2 + 1) == '\n') {
                    dst[2 * (dstIndex - 1) + 1] = (short)(dst[2 * (dstIndex - 1) + 1] + 2);
                    k2--;
                    while (dstIndex % step != 0) {
                        dst[2 * dstIndex + 1] = (short)(i2 + 2);
                        dst[2 * dstIndex + 2] = 0;
                        dstIndex++;
                        k2++;
                    }
                }
            } else {
                dst[2 * dstIndex + 1] = src[2 * srcIndex + 1];
                dst[2 * dstIndex + 2] = src[2 * srcIndex + 2];
                dstIndex++;
            }
            // i2 always holds the end offset of the line just handled, which the blank-line test
            // reads as a text index.
            i2 = src[2 * srcIndex + 1];
        }

        dst[0] = (short)k2;
    }


    private static void drawHealthBar() {
        // Lower ranges blink faster: the alternate frame shows every 20th, 10th or 5th frame.
        if (bestDist > bestDistHigh) {
            if (frameCount % 20 != 0) {
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 93, Hud.barX, Hud.barY, 0);
            }
            else {
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 94, Hud.barX, Hud.barY, 0);
            }
        }
        else if (bestDist > bestDistLow) {
            if (frameCount % 10 != 0) {
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 95, Hud.barX, Hud.barY, 0);
            }
            else {
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 96, Hud.barX, Hud.barY, 0);
            }
        }
        else if (frameCount % 5 != 0) {
            spriteSheets[9].drawFrame(BaseCanvas.graphics, 97, Hud.barX, Hud.barY, 0);
        }
        else {
            spriteSheets[9].drawFrame(BaseCanvas.graphics, 98, Hud.barX, Hud.barY, 0);
        }
        // Mirrored markers sit k px either side of the centre. k scales the position within the
        // current range, minus the bar offset and 5, to 50 px.
        int k = bestDist % bestDistMax;
        int l = k - (Sprite.barOffset + 5);
        k = (l * 50) / bestDistMax;
        spriteSheets[9].drawFrame(BaseCanvas.graphics, 99, Hud.barX - k, Hud.barY, 0);
        spriteSheets[9].drawFrame(BaseCanvas.graphics, 99, Hud.barX + 1 + k, Hud.barY, 1);
        if (levelIndex == 11) {
            if (gameState != 1) {
                drawSpriteText(3, 0, lookupText(166), BaseCanvas.getScreenWidth() >> 1, Hud.barY - 20, 3);
                drawSpriteText(3, 0, lookupText(167), BaseCanvas.getScreenWidth() >> 1, 24 + Hud.barY, 3);
            }
        } else {
            drawSpriteText(3, 0, lookupText(164), BaseCanvas.getScreenWidth() >> 1, Hud.barY - 20, 3);
            drawSpriteText(3, 0, lookupText(165), BaseCanvas.getScreenWidth() >> 1, 24 + Hud.barY, 3);
        }
    }

    private void drawStatusBars() {
        int k;

        // The displayed value approaches bonus by 11 per frame when the gap is above 11, and by 1
        // otherwise. Each change keeps the counter visible for 30 more frames.
        if (bossPhase < bonus ) {
            if(( ( bonus - bossPhase < 0 ) ? -(bonus - bossPhase) : bonus - bossPhase ) > 11 ) {
                bossPhase += 11;
            } else {
                bossPhase++;
            }
            bossStep = 30;
        } else if (bossPhase > bonus) {
            if(( ( bonus - bossPhase < 0 ) ? -(bonus - bossPhase) : bonus - bossPhase ) > 11 ) {
                bossPhase -= 11;
            } else {
                bossPhase--;
            }
            bossStep = 30;
        }

        if( levelIndex > 9 || bossStep > 0 ) {
            // Shows three digits, so values are expected in 0..999. For example, 347 draws 3, 4,
            // 7.
            k =  (bossPhase / 100);
            int i1 = (bossPhase % 100) / 10;
            int j1 = bossPhase % 10;
            spriteSheets[9].drawFrame( BaseCanvas.graphics, 198, 0, 0, 0 );
            spriteSheets[9].drawFrame(BaseCanvas.graphics,  0 + k, 32, 12, 0);
            spriteSheets[9].drawFrame(BaseCanvas.graphics, 0 + i1, 38, 12, 0);
            spriteSheets[9].drawFrame(BaseCanvas.graphics, 0 + j1, 44, 12, 0);
            if( bossStep > 0 ) {
                bossStep--;
            }
        }

        if (!Sprite.ridingMode && hintTarget == -1 && !gameOver) {
            // Caps the current count at the maximum before it picks a frame or a bar width.
            if (armorStyle.weaponInfo[1] > armorStyle.weaponInfo[2]) {
                armorStyle.weaponInfo[1] = armorStyle.weaponInfo[2];
            }

            int i = armorStyle.weaponInfo[1];
            int k1 = 1;
            if ((armorStyle.state == 132) && Sprite.isWeaponBlocked(armorStyle.weaponInfo)) {
                i = 0;
            }

            if (Sprite.specialWeapon) {
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 91, 137, BaseCanvas.getScreenHeight(), 0);
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 0 + armorStyle.hudIcons[1], 225, 308, 0);
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 0, 172, 308, 0);
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 0, 178, 308, 0);
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 1, 184, 308, 0);
            } else {
                switch (armorStyle.weaponInfo[0]) {
                    case 1:
                    case 6:
                        spriteSheets[9].drawFrame(BaseCanvas.graphics, 23, 137, BaseCanvas.getScreenHeight(), 0);
                        spriteSheets[9].drawFrame(BaseCanvas.graphics, 24, 137, BaseCanvas.getScreenHeight(), 0);
                        spriteSheets[9].drawFrame(BaseCanvas.graphics, 0 + armorStyle.hudIcons[1], 225, 308, 0);
                        break;

                    case 5:
                        spriteSheets[9].drawFrame(BaseCanvas.graphics, 23, 137, BaseCanvas.getScreenHeight(), 0);

                        // The bar is 2 px per unit plus a 2 px edge when nonzero. For example, 15
                        // gives a 32 px clip.
                        int width = i * 60 / 30;
                        if (i > 0) {
                            width += 2;
                        }
                        if (i > 0) {
                            BaseCanvas.graphics.setClip(141, 287, width, 8);
                            spriteSheets[9].drawFrame(BaseCanvas.graphics, 24, 137, BaseCanvas.getScreenHeight(), 0);
                            // The clip is restored at once so later HUD drawing is not cut off.
                            BaseCanvas.graphics.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                        } else {
                            spriteSheets[9].drawFrame(BaseCanvas.graphics, 24, 137, BaseCanvas.getScreenHeight(), 0);
                        }

                        spriteSheets[9].drawFrame(BaseCanvas.graphics, 0 + armorStyle.hudIcons[1], 225, 308, 0);
                        break;

                    case 10:
                        spriteSheets[9].drawFrame(BaseCanvas.graphics, 85, 137, BaseCanvas.getScreenHeight(), 0);
                        spriteSheets[9].drawFrame(BaseCanvas.graphics, 0 + armorStyle.hudIcons[1], 225, 308, 0);

                        // For this weapon the number shown is weaponInfo[2] / 4. The bar spans 60
                        // px for 2000. For example, 1000 gives 30 + 2 = 32 px.
                        k1 = 4;
                        i = armorStyle.weaponInfo[2];
                        int j = i * 60 / 2000;
                        if (i > 0) {
                            j += 2;
                        }
                        BaseCanvas.graphics.setClip(141, 287, j, 8);
                        spriteSheets[9].drawFrame(BaseCanvas.graphics, 86, 137, BaseCanvas.getScreenHeight(), 0);
                        BaseCanvas.graphics.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                        break;

                    case 0:
                    case 2:
                    case 3:
                    case 4:
                    case 7:
                    case 9:
                    default:
                        spriteSheets[9].drawFrame(BaseCanvas.graphics, 22 - i, 164, BaseCanvas.getScreenHeight(), 0);
                        spriteSheets[9].drawFrame(BaseCanvas.graphics, 0 + armorStyle.hudIcons[1], 225, 308, 0);
                        break;

                    case 8:
                        spriteSheets[9].drawFrame(BaseCanvas.graphics, 92 - armorStyle.weaponInfo[1], 137, BaseCanvas.getScreenHeight(), 0);
                        spriteSheets[9].drawFrame(BaseCanvas.graphics, 0 + armorStyle.hudIcons[1], 225, 308, 0);
                        break;

                    case 11:
                        spriteSheets[9].drawFrame(BaseCanvas.graphics, 228 - armorStyle.weaponInfo[1], 137, BaseCanvas.getScreenHeight(), 0);
                        spriteSheets[9].drawFrame(BaseCanvas.graphics, 0 + armorStyle.hudIcons[1], 225, 308, 0);
                        break;
                }
                if (armorStyle.weaponInfo[0] != 1 && armorStyle.weaponInfo[0] != 9) {
                    i = armorStyle.weaponInfo[2] / k1;
                    int l1 = i / 100;
                    int i2 = (i % 100) / 10;
                    int j2 = i % 10;
                    spriteSheets[9].drawFrame(BaseCanvas.graphics, 0 + l1, 172, 308, 0);
                    spriteSheets[9].drawFrame(BaseCanvas.graphics, 0 + i2, 178, 308, 0);
                    spriteSheets[9].drawFrame(BaseCanvas.graphics, 0 + j2, 184, 308, 0);
                }
            }
        }
        if (
                bestDist < bestDistMax &&
                        gameState != 2 &&
                        gameState != 1 &&
                        gameState != 5 &&
                        armorStyle.statusFlags[21] != 1
        ) {
            drawHealthBar();
        }

        if (armorStyle.statusFlags[22] == 1) {
            armorStyle.weaponView.setMode(24);
            drawProgressBar(elapsedTime - Sprite.timerStart, 1000);
        }


        if (levelIndex == 9 && Sprite.showObjective) {
            Sprite.drawObjective();
        }

        if (dialogOpen) {
            BaseCanvas.setColor(-1978180);
            BaseCanvas.fillRect((BaseCanvas.getScreenWidth() >> 1) - 23, 0, 45, 15);
            // The + 1 avoids dividing by zero. A 33 ms frame shows 29.
            k = 1000 / (BaseCanvas.frameTime + 1);
            drawSpriteText(2, 0, new StringBuffer().append("FPS: ").append(k).toString(), (BaseCanvas.getScreenWidth() >> 1) - 23, 0, 20);
        }
    }

    private static void drawCaption(){
        // The slide offset moves the whole caption down by the same amount, so 0 is fully shown.
        int bonusOffset = BaseCanvas.toScreen(dashTime);
        if( dialogImage != null ) {
            spriteSheets[9].drawFrame(BaseCanvas.graphics, 80, BaseCanvas.getScreenWidth() >> 1, BaseCanvas.getScreenHeight() + bonusOffset, 0);
            if (bonusTimeMax != 2 ) {
                Sprite.models[cityIndex].variant = bonusTime;
            } else if( bonusTimeMax == 2 && cityIndex == 26 ) {
                Sprite.altModels[cityIndex].variant = bonusTime;
            }
            dialogImage.setPosition(dialogImage.posX, 257 + bonusOffset + 45);
            dialogImage.update(BaseCanvas.frameTime);
            dialogImage.draw();
            // The name and frame are drawn on the side opposite the image.
            if( dialogImage.posX > BaseCanvas.getScreenWidth() >> 1 ) {
                drawSpriteText(3, 4, bgmName, 199, 263 + bonusOffset, 40);
                drawSpriteFrame(2, 0, 199, 263 + bonusOffset + 4, 24);
            } else {
                drawSpriteText(3, 4, bgmName, 46, 263 + bonusOffset, 36);
                drawSpriteFrame(2, 0, 46, 263 + bonusOffset + 4, 20);
            }
            spriteSheets[9].drawFrame(BaseCanvas.graphics, 223, BaseCanvas.getScreenWidth() >> 1, BaseCanvas.getScreenHeight() + bonusOffset, 0);
        } else {
            spriteSheets[9].drawFrame(BaseCanvas.graphics, 176, BaseCanvas.getScreenWidth() >> 1, BaseCanvas.getScreenHeight() + bonusOffset, 0);
            drawSpriteText(3, 4, bgmName, 24, 263 + bonusOffset, 36);
            drawSpriteFrame(2, 0, 120, 285 + bonusOffset - 2, 3);
        }
    }
}
