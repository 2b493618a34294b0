import javax.microedition.lcdui.Image;

/**
 * Screen handlers are driven by step: 0 prepares, 1 reads keys and updates, 2 paints. Where
 * present, 3 stores the cursor position or releases images.
 */
public final class GameScreen extends BaseCanvas implements Drawable, Renderable {

    static Screen screen;
    public static boolean dirty = false;

    static int loadingState = 0;
    static int stage = 3,
            mode = 1;
    static int frameTicks;
    public static int previousState,
            screenState,
            frameCount;
    public static boolean firstFrame;
    public static int frameCount2;
    public static int elapsedTime,
            lives;
    public static int counter2,
            heroY,
            heroDir,
            heroFrame;
    public static boolean gameOver,
            dirty3;
    public static int lastKey,
            choice;
    public static boolean allowCancel;
    public static int[] selectionIndexes,
            entryKeys;
    public static int bonus2,
            bonusCount,
            itemCount,
            scrollOffset,
            subState,
            scrollDirection,
            blinkOffset;
    public static final int[][] levelTable;
    public static final int[] keyCodes;
    public static final int[][] mapTable;
    public static final int[] cursorPath;
    public static final int[] cinematicOffsets;
    public static final int[] levelData;
    public static final int[] doorTable;
    public static final int[] keyTable;
    public static final int[] bossTable;
    static int flagF2,
            lastY2,
            cinematicCount2,
            backgroundCount2,
            activeCount2;
    public static final int[] colorsPair;
    public static int cursorY,
            spinCount;
    public static boolean isTransitioning,
            inMenu;
    public static int animationStep2;
    public static Image[] backgroundImages;
    public static Actor[] spriteSheets;
    public static ButtonStyle listPanel;
    public static String currentLabel2;
    public static int cursorRow,
            bounceCount;
    public static Image fadeInImage,
            darkImage;
    public static int bossPhase,
            bonus,
            currentTrack;
    public static boolean forceAnimation,
            alternate;
    public static int cooldown;
    public static boolean active;
    public static int levelIndex;
    public static Sprite armorStyle;
    public static int moveCount;
    public static int selectedMap;
    public static boolean hasBonus;
    public static byte[] saveData;
    public static int mapHeight;
    public static String creditsText2;
    public static int lineSpacing;
    public static String helpText;
    public static short[] hintCells;
    public static boolean hintShown;
    public static final int[] levelTimes;
    static boolean cacheFlag;
    static int baseValue;
    public static int bufferD,
            bufferE,
            bufferF;

    private void handleTitleScreen(int step) {
        if (step == 0) {
            setItemList(1, bossTable, 7);
            setHint(2, 0, false);
            // With no moveCount yet, entry 56 is taken out of the list.
            if (moveCount == 0) {
                removeItem(56, false);
            }
        }
        if (step == 3) {
            // Step 3 only records the cursor in selectionIndexes[1], slot 1 of this screen.
            selectionIndexes[1] = bonus2;
        }
        if (step == 1) {
            if (dirty3) {
                dirty3 = false;
                cacheFlag = true;
                // showLabelWithChoice(66, ...) below opens the dialog answered here: lastKey holds
                // its id and choice 1 accepts it.
                if (lastKey == 66 && choice == 1) {
                    saveHeaderSafely();
                    showLabelById(67);
                } else if (lastKey == 67) {
                    setNextState(3);
                    return;
                }
            } else {
                handleKeys();
                int key;
                // Keys 18, 5 and 11 all act on the highlighted entry. Key 19 backs out of the
                // screen.
                if ((key = BaseCanvas.readKey()) == 18 || key == 5 || key == 11) {
                    playOutroCue();
                    // Masking with 268435455 (0x0FFFFFFF) clears the top four bits of the entry
                    // key before it is compared with an id.
                    if ((entryKeys[bonus2] & 268435455) == 25) {
                        selectionIndexes[2] = isSoundOn() ? 0 : 1;
                        subState = 1;
                        setNextState(9);
                    } else if ((entryKeys[bonus2] & 268435455) == 56) {
                        selectionIndexes[6] = moveCount - 1;
                        subState = 2;
                        setNextState(14);
                    } else if ((entryKeys[bonus2] & 268435455) == 63) {
                        showLabelWithChoice(66, 0, true);
                    }
                } else if (key == 19) {
                    playRetryCue();
                    setNextState(6);
                }
            }
        }
        if (step == 2) {
            // The static backdrop is repainted only when cacheFlag or repaintNeeded is set. Scroll
            // bars are redrawn every frame.
            if (cacheFlag || BaseCanvas.repaintNeeded) {
                BaseCanvas.graphics.drawImage(backgroundImages[0], 0, 0, 0);
                if (!gameOver) {
                    spriteSheets[9].draw(BaseCanvas.graphics, 151, BaseCanvas.width() >> 1, 156, 0);
                    spriteSheets[3].setFrame(0);
                    drawText(spriteSheets[3], BaseCanvas.graphics, lookupText(48), BaseCanvas.width() >> 1, 83, 3);
                    drawEntries(BaseCanvas.graphics, 198);
                }
                cacheFlag = false;
            }
            if (!gameOver) {
                drawScrollBars(198);
            }
        }
    }

    private void handleSettingsScreen(int step) {
        if (step == 0) {
            setItemList(2, doorTable, 7);
            setHint(2, 0, false);
        }
        if (step == 1) {
            handleKeys();
            int key;
            if ((key = BaseCanvas.readKey()) == 18 || key == 5 || key == 11) {
                if ((entryKeys[bonus2] & 268435455) == 30) {
                    // Only subState 1 has an effect. The switch has a single case, so no break is
                    // needed.
                    switch (subState) {
                        case 1:
                            setSoundOn(true);
                            // Byte 1 of the save data records the sound setting as 1 or 0.
                            writeSaveByte(1, 1);
                            playTrack(0, 0, true);
                    }
                } else if ((entryKeys[bonus2] & 268435455) == 31) {
                    switch (subState) {
                        case 1:
                            stopChannel(0);
                            setSoundOn(false);
                            writeSaveByte(1, 0);
                    }
                }
                playOutroCue();
                // Either key returns to state 8. The sound screen below returns to state 10
                // instead.
                setNextState(8);
            } else if (key == 19) {
                playRetryCue();
                setNextState(8);
            }
        }
        if (step == 2) {
            if (cacheFlag || BaseCanvas.repaintNeeded) {
                BaseCanvas.graphics.drawImage(backgroundImages[0], 0, 0, 0);
                spriteSheets[3].setFrame(0);
                spriteSheets[9].draw(BaseCanvas.graphics, 151, BaseCanvas.width() >> 1, 156, 0);
                switch (subState) {
                    case 1:
                        drawText(spriteSheets[3], BaseCanvas.graphics, lookupText(25), BaseCanvas.width() >> 1, 83, 3);
                }
                drawEntries(BaseCanvas.graphics, 198);
                cacheFlag = false;
            }
            drawScrollBars(198);
        }
    }

    private void handleLevelScreen(int step) {
        if (step == 0) {
            setItemList(3, levelData, 2);
            setHint(2, 0, false);
            stopChannel(1);
            if (armorStyle != null) {
                // Copies params[2] into the state slot named by params[0] each time this screen is
                // entered.
                Sprite.stateValues[armorStyle.params[0]] = armorStyle.params[2];
            }
            // keyCodes[levelIndex] becomes the next level index when dialog 75 is accepted, so a
            // negative value, or hasBonus, removes entry 52 that leads there.
            if (hasBonus || keyCodes[levelIndex] < 0) {
                removeItem(52, true);
            }
        }
        if (step == 3) {
            selectionIndexes[3] = bonus2;
        }
        if (step == 1) {
            if (dirty3) {
                dirty3 = false;
                if (lastKey == 73 && choice == 1) {
                    selectionIndexes[0] = 0;
                    heroFrame = 3;
                    heroY = 2;
                    heroDir = 6;
                    // big-endian int stored at bytes 24..27 of the save data
                    bossPhase = bonus = (saveData[24] & 0xff) << 24 | (saveData[25] & 0xff) << 16
                            | (saveData[26] & 0xff) << 8 | saveData[27] & 0xff;
                    // Changed sprite state is discarded by reverting to savedStateValues before
                    // state 4 starts.
                    if (Sprite.stateModified) {
                        Sprite.stateValues = Sprite.savedStateValues;
                        Sprite.stateModified = false;
                    }
                    setNextState(4);
                    return;
                }
                if (lastKey == 75 && choice == 1) {
                    levelIndex = keyCodes[levelIndex];
                    baseValue = levelTable[levelIndex][0];
                    heroFrame = 3;
                    heroY = 3;
                    heroDir = 17;
                    alternate = false;
                    cooldown = 0;
                    setNextState(4);
                    return;
                }
                if (lastKey == 35 && choice == 1) {
                    BaseCanvas.quit();
                    return;
                }
                cacheFlag = true;
            } else {
                handleKeys();
                int key;
                if ((key = BaseCanvas.readKey()) == 18 || key == 5 || key == 11) {
                    playOutroCue();
                    if ((entryKeys[bonus2] & 268435455) == 71) {
                        // Params 5 and 6 are cleared in both the live and the saved copies, so
                        // restoring savedParams does not bring them back.
                        if (armorStyle != null && armorStyle.params != null) {
                            armorStyle.params[5] = 0;
                            armorStyle.params[6] = 0;
                            armorStyle.savedParams[5] = 0;
                            armorStyle.savedParams[6] = 0;
                        }
                        setNextState(17);
                    } else if ((entryKeys[bonus2] & 268435455) == 25) {
                        selectionIndexes[2] = isSoundOn() ? 0 : 1;
                        subState = 1;
                        setNextState(12);
                    } else if ((entryKeys[bonus2] & 268435455) == 49) {
                        setNextState(13);
                    } else if ((entryKeys[bonus2] & 268435455) == 40) {
                        showLabelWithChoice(73, 0, true);
                    } else if ((entryKeys[bonus2] & 268435455) == 54) {
                        showLabelWithChoice(35, 0, true);
                    } else if ((entryKeys[bonus2] & 268435455) == 52) {
                        showLabelWithChoice(75, 0, true);
                    }
                } else if (key == 19) {
                    playRetryCue();
                    setNextState(17);
                }
            }
        }
        if (step == 2) {
            if (cacheFlag || BaseCanvas.repaintNeeded) {
                if (gameOver) {
                    hintShown = true;
                }
                drawHud();
                drawBackground(true);
                if (!gameOver) {
                    drawStats(BaseCanvas.graphics);
                }
                cacheFlag = false;
            }
            if (!gameOver) {
                drawEntryList(BaseCanvas.graphics, Renderable.pauseMenuY);
            }
        }
    }

    private void handleSoundScreen(int step) {
        if (step == 0) {
            setItemList(2, doorTable, 2);
            setHint(2, 0, false);
        }
        if (step == 1) {
            handleKeys();
            int key;
            if ((key = BaseCanvas.readKey()) == 18 || key == 5 || key == 11) {
                if ((entryKeys[bonus2] & 268435455) == 30) {
                    switch (subState) {
                        case 1:
                            setSoundOn(true);
                            writeSaveByte(1, 1);
                            playTrack(0, 7, false);
                    }
                } else if ((entryKeys[bonus2] & 268435455) == 31) {
                    switch (subState) {
                        case 1:
                            setSoundOn(false);
                            writeSaveByte(1, 0);
                    }
                }
                setNextState(10);
            } else if (key == 19) {
                playRetryCue();
                setNextState(10);
            }
        }
        if (step == 2) {
            if (cacheFlag || BaseCanvas.repaintNeeded) {
                drawHud();
                drawBackground(true);
                drawStats(BaseCanvas.graphics);
                cacheFlag = false;
            }
            drawEntryList(BaseCanvas.graphics, Renderable.dialogY);
            switch (subState) {
                case 1:
                    drawText(spriteSheets[3], BaseCanvas.graphics, lookupText(25), Renderable.centerX, Renderable.centerY, 17);
            }
        }
    }

    private void handleSlotScreen(int step) {
        if (step == 0) {
            setHint(2, -1, false);
            bonus2 = 0;
            itemCount = 12;
            blinkOffset = -999;
            // itemCount ends at 11, so bonus2 wraps over 0..10 and the counter reads "n/11".
            --itemCount;
        }
        if (step == 1) {
            int key;
            if ((key = BaseCanvas.readKey()) == 19) {
                playRetryCue();
                // The screen is reached from two places and returns to state 6 or state 10
                // depending on inMenu.
                setNextState(inMenu ? 6 : 10);
            } else if (key == 4 || key == 12) {
                playMoveCue();
                bonus2 = (bonus2 + 1) % itemCount;
                cacheFlag = true;
            } else if (key == 3 || key == 10) {
                playMoveCue();
                bonus2 = (bonus2 - 1 + itemCount) % itemCount;
                cacheFlag = true;
            }
            if (cacheFlag) {
                if (bonus2 <= 2) {
                    // Each slot owns two consecutive text ids: heading then help. For bonus2 = 1
                    // the heading is 253 and the help is 254.
                    helpText = lookupText(251 + (bonus2 << 1) + 1);
                } else {
                    // Shift binds looser than minus, so this is 77 + ((bonus2 - 3) * 2) + 1. For
                    // bonus2 = 5 the help text id is 82, and the heading drawn below is 81.
                    helpText = lookupText(77 + (bonus2 - 3 << 1) + 1);
                }
            }
        }
        if (step == 2) {
            // Outside the menu everything moves up 20 px to make room for the heading at y 25.
            int yOffset = inMenu ? 0 : -20;
            if (cacheFlag || BaseCanvas.repaintNeeded) {
                if (inMenu) {
                    BaseCanvas.graphics.drawImage(backgroundImages[0], 0, 0, 0);
                } else {
                    drawHud();
                    drawBackground(true);
                    spriteSheets[3].setFrame(0);
                    drawText(spriteSheets[3], BaseCanvas.graphics, lookupText(68), BaseCanvas.width() >> 1, 25, 3);
                }
                measureText(spriteSheets[2], helpText);
                hintCells = computeLineBreaks(spriteSheets[2], helpText, Renderable.wrapWidth);
                hintShown = true;
                spriteSheets[9].draw(BaseCanvas.graphics, 165, BaseCanvas.width() >> 1, 156 + yOffset, 0);
                spriteSheets[3].setFrame(0);
                drawText(spriteSheets[3], BaseCanvas.graphics, lookupText(49), BaseCanvas.width() >> 1, 83 + yOffset, 3);
                spriteSheets[3].setFrame(2);
                if (bonus2 <= 2) {
                    drawText(spriteSheets[3], BaseCanvas.graphics, lookupText(251 + (bonus2 << 1)), BaseCanvas.width() >> 1, 124 + yOffset, 3);
                } else {
                    drawText(spriteSheets[3], BaseCanvas.graphics, lookupText(77 + (bonus2 - 3 << 1)), BaseCanvas.width() >> 1, 124 + yOffset, 3);
                }
                int arrowOffset = 0;
                // Only slot 7 draws the icon row, so its help text moves 14 px lower to clear it.
                if (bonus2 == 7) {
                    int count = cinematicOffsets.length;
                    // Icons are 35 px apart and centred. With width 240 and three offsets, startX
                    // is (240 - 70) / 2 = 85, giving icons at 85, 120 and 155.
                    int startX = (BaseCanvas.width() - (count - 1) * 35) >> 1;
                    for (int index = 0; index < count; index++) {
                        Sprite.icons[2].draw(BaseCanvas.graphics, cinematicOffsets[index], startX, 162 + yOffset, 0);
                        startX += 35;
                    }
                    spriteSheets[2].setFrame(0);
                    drawWrappedLines(spriteSheets[2], BaseCanvas.graphics, helpText, hintCells, (BaseCanvas.width() >> 1) + 5, (Renderable.rowY + yOffset + 14), 0, 9999, 3);
                } else {
                    spriteSheets[2].setFrame(0);
                    drawWrappedLines(spriteSheets[2], BaseCanvas.graphics, helpText, hintCells, (BaseCanvas.width() >> 1) + 5, Renderable.rowY + yOffset, 0, 9999, 3);
                }
                spriteSheets[3].draw(BaseCanvas.graphics, new StringBuffer().append(bonus2 + 1).append("/").append(itemCount).toString(), BaseCanvas.width() >> 1, Renderable.counterY + yOffset, 3);
                cacheFlag = false;
            }
            int bob;
            // Triangle wave over 12 frames: frameCount2 % 12 gives 0..11, the shift halves it to
            // 0..5, and values above 2 fold back, so bob runs 0,1,2,3,2,1. For 5, bob is 6 - 5 =
            // 1.
            if ((bob = (frameCount2 % 12) >> 1) > 2) {
                bob = 6 - bob;
            }
            // -999 is set on entry, so the first frame seeds the trailing arrows with the current
            // bob instead of a far-off position.
            if (blinkOffset == -999) {
                blinkOffset = bob;
            }
            spriteSheets[9].draw(BaseCanvas.graphics, 159, (BaseCanvas.width() >> 1) - 90 - blinkOffset, 122 + yOffset, 0);
            spriteSheets[9].draw(BaseCanvas.graphics, 157, (BaseCanvas.width() >> 1) + 90 + blinkOffset, 122 + yOffset, 0);
            spriteSheets[9].draw(BaseCanvas.graphics, 155, (BaseCanvas.width() >> 1) - 90 - bob, 122 + yOffset, 0);
            spriteSheets[9].draw(BaseCanvas.graphics, 140, (BaseCanvas.width() >> 1) + 90 + bob, 122 + yOffset, 0);
            // blinkOffset keeps this frame's bob, so the next frame draws frames 159/157 one step
            // behind frames 155/140.
            blinkOffset = bob;
        }
    }

    private void handleSaveScreen(int step) {
        if (step == 0) {
            setItemList(6, keyTable, 7);
            setHint(2, 0, false);
        }
        if (step == 3) {
            selectionIndexes[6] = bonus2;
        }
        if (step == 1) {
            if (dirty3) {
                dirty3 = false;
                cacheFlag = true;
                setNextState(8);
            } else {
                handleKeys();
                int key;
                if ((key = BaseCanvas.readKey()) == 18 || key == 5 || key == 11) {
                    playOutroCue();
                    // Entry ids 57, 58 and 59 map to moveCount 1, 2 and 3. Any other entry leaves
                    // moveCount unchanged.
                    if ((entryKeys[bonus2] & 268435455) == 57) {
                        moveCount = 1;
                    } else if ((entryKeys[bonus2] & 268435455) == 58) {
                        moveCount = 2;
                    } else if ((entryKeys[bonus2] & 268435455) == 59) {
                        moveCount = 3;
                    }
                    if (subState == 2) {
                        hasBonus = false;
                        saveProgress();
                        currentLabel2 = lookupText(62);
                        // The confirmation text uses id 57 + moveCount - 1, the same id as the
                        // chosen entry.
                        currentLabel2 = formatSingle(currentLabel2, lookupText(57 + (moveCount - 1)));
                        showLabel(currentLabel2);
                    } else {
                        levelIndex = 0;
                        hasBonus = false;
                        setNextState(15);
                    }
                } else if (key == 19) {
                    playRetryCue();
                    if (subState == 2) {
                        setNextState(8);
                    } else {
                        // Backing out from subState 1 clears moveCount. The title screen then
                        // hides entry 56.
                        if (subState == 1) {
                            moveCount = 0;
                        }
                        selectionIndexes[0] = 0;
                        setNextState(6);
                    }
                }
            }
        }
        if (step == 2) {
            if (cacheFlag || BaseCanvas.repaintNeeded) {
                BaseCanvas.graphics.drawImage(backgroundImages[0], 0, 0, 0);
                if (!gameOver) {
                    spriteSheets[9].draw(BaseCanvas.graphics, 151, BaseCanvas.width() >> 1, 156, 0);
                    spriteSheets[3].setFrame(0);
                    drawText(spriteSheets[3], BaseCanvas.graphics, lookupText(subState == 2 ? 56 : 42), BaseCanvas.width() >> 1, 83, 3);
                    spriteSheets[3].setFrame(0);
                    currentLabel2 = lookupText(61);
                    measureText(spriteSheets[3], currentLabel2);
                    cursorRow = spriteSheets[3].lineHeight;
                    hintCells = computeLineBreaks(spriteSheets[3], currentLabel2, 150);
                    drawWrappedLines(spriteSheets[3], BaseCanvas.graphics, currentLabel2, hintCells, BaseCanvas.width() >> 1, 138, 0, 999, 3);
                    drawEntries(BaseCanvas.graphics, 223);
                }
                cacheFlag = false;
            }
            if (!gameOver) {
                drawScrollBars(223);
            }
        }
    }

    private static void handleMapScreen(int step) {
        if (step == 0) {
            setHint(2, 0, false);
            bonus2 = 0;
            itemCount = mapTable.length;
            // When saveData[6] is 0, the last mapTable entry cannot be reached.
            if (saveData[6] == 0) {
                --itemCount;
            }
            listPanel.select(5, -1);
            bonusCount = 0;
            scrollOffset = 0;
            scrollDirection = 0;
        }
        if (step == 1) {
            int key;
            if ((key = BaseCanvas.readKey()) == 19) {
                playRetryCue();
                setNextState(previousState);
            }
            // While a slide runs, confirm and move keys are ignored because they sit in the same
            // else chain. Key 19 is checked above and still works.
            if (scrollDirection != 0) {
                int dir = (scrollDirection < 0) ? -1 : 1;
                // The product is shifted right by 10, i.e. divided by 1024. Precedence applies the
                // shift to the whole product.
                scrollOffset += dir * Renderable.scrollSpeed * BaseCanvas.frameDelta >> 10;
                // When the slide has moved past scrollLimit in either direction, it ends and the
                // offset resets for the next move.
                if ((scrollOffset < 0 ? -scrollOffset : scrollOffset) > Renderable.scrollLimit) {
                    scrollOffset = 0;
                    scrollDirection = 0;
                }
                cacheFlag = true;
            } else if (key == 18 || key == 5 || key == 11) {
                playOutroCue();
                selectedMap = bonus2;
                if (previousState == 14) {
                    // moveCount is put back after saveHeaderSafely, so the value chosen on the
                    // previous screen is the one that saveProgress stores.
                    int savedMoveCount = moveCount;
                    saveHeaderSafely();
                    moveCount = savedMoveCount;
                    // The chosen map index is written to byte 55 of saveData before saving.
                    saveData[55] = (byte) selectedMap;
                    hasBonus = false;
                    saveProgress();
                }
                alternate = false;
                heroFrame = 1;
                BaseCanvas.setSpeed(frameCount2);
                heroDir = 17;
                heroY = 1;
                setNextState(4);
            } else if (key == 4 || key == 12) {
                playMoveCue();
                ++bonus2;
                scrollDirection = 1;
                if (bonus2 >= itemCount) {
                    bonus2 = 0;
                }
            } else if (key == 3 || key == 10) {
                playMoveCue();
                --bonus2;
                scrollDirection = -1;
                if (bonus2 < 0) {
                    bonus2 = itemCount - 1;
                }
            }
            if (listPanel.mode == 5) {
                bonusCount += BaseCanvas.frameDelta;
                // After more than 3000 units of frameDelta idle in mode 5, a random pair from
                // cursorPath is played. cursorPath is flat pairs, so the index is doubled.
                if (bonusCount > 3000) {
                    int index = BaseCanvas.randomInt(0, cursorPath.length >> 1);
                    listPanel.select(cursorPath[index << 1], cursorPath[(index << 1) + 1]);
                }
            } else if (listPanel.isDone()) {
                listPanel.select(5, -1);
                bonusCount = 0;
            }
        }
        if (step == 2) {
            BaseCanvas.graphics.drawImage(backgroundImages[0], 0, 0, 0);
            spriteSheets[3].setFrame(0);
            drawText(spriteSheets[3], BaseCanvas.graphics, lookupText(97), BaseCanvas.width() >> 1, 83, 3);
            cacheFlag = false;
            listPanel.update(BaseCanvas.frameDelta);
            drawPreview(BaseCanvas.graphics, 0, bonus2, true);
            if (scrollDirection == 0) {
                drawPreview(BaseCanvas.graphics, 0, bonus2, false);
                int pulse;
                if ((pulse = (frameCount2 % 12) >> 1) > 2) {
                    pulse = 6 - pulse;
                }
                spriteSheets[9].draw(BaseCanvas.graphics, 155, 13 - pulse, 162, 0);
                spriteSheets[9].draw(BaseCanvas.graphics, 140, Renderable.iconY + pulse, 162, 0);
                return;
            }
            // This is the entry being slid away from. With itemCount 4, bonus2 0 and
            // scrollDirection 1, prevIndex is (0 - 1 + 4) % 4 = 3.
            int prevIndex = (bonus2 - scrollDirection + itemCount) % itemCount;
            if (scrollDirection == 1) {
                drawPreview(BaseCanvas.graphics, BaseCanvas.offsetOf(scrollOffset), prevIndex, false);
                // The new entry trails the outgoing one by scrollLimit, on the side matching the
                // slide direction.
                drawPreview(BaseCanvas.graphics, BaseCanvas.offsetOf(scrollOffset - Renderable.scrollLimit), bonus2, false);
            } else if (scrollDirection == -1) {
                drawPreview(BaseCanvas.graphics, BaseCanvas.offsetOf(scrollOffset), prevIndex, false);
                drawPreview(BaseCanvas.graphics, BaseCanvas.offsetOf(scrollOffset + Renderable.scrollLimit), bonus2, false);
            }
        }
    }

    private static void handleAboutScreen(int step) {
        if (step == 0) {
            currentLabel2 = lookupText(141);
            String[] creditsParams = {
                BaseCanvas.midlet.getAppProperty("MIDlet-Version"),
                lookupText(142),
                "\\0ALEX MORGAN",
                "\\0SAM TAYLOR\n\\0JORDAN BLAKE\n\\0CASEY REED\n\\0RILEY BROOKS\n\\0JAMIE PARKER"
            };
            currentLabel2 = formatArgs(currentLabel2, creditsParams);
            setHint(2, -1, false);
            measureText(spriteSheets[3], currentLabel2);
            cursorRow = spriteSheets[3].lineHeight + 0;
            creditsText2 = currentLabel2;
            lineSpacing = 9999;
            hintCells = computeLineBreaks(spriteSheets[3], creditsText2, 220);
            mapHeight = hintCells[0];
            counter2 = BaseCanvas.toFixed(BaseCanvas.height());
            // translucent fade strips for the top and bottom edges of the scrolling text
            int pixelCount;
            int[] topPixels = new int[pixelCount = BaseCanvas.width() * 40];
            int[] bottomPixels = new int[pixelCount];
            int pos = 0;
            for (int row = 0; row < 40; ++row) {
                // Alpha ramps across 40 rows. Row 0 gives 255 on top and 0 on the bottom; row 39
                // gives level 248, so top alpha is 7 and bottom alpha is 248.
                int level = 255 * row / 40;
                // Shift binds looser than minus, so this is (255 - level) << 24: black with that
                // alpha, which createRGBImage keeps because processAlpha is true.
                int topColor = 255 - level << 24;
                int bottomColor = level << 24;
                for (int col = 0; col < BaseCanvas.width(); ++col) {
                    topPixels[pos + col] = topColor;
                    bottomPixels[pos + col] = bottomColor;
                }
                pos += BaseCanvas.width();
            }
            fadeInImage = Image.createRGBImage(topPixels, BaseCanvas.width(), 40, true);
            darkImage = Image.createRGBImage(bottomPixels, BaseCanvas.width(), 40, true);
        }
        if (step == 3) {
            // Drops both fade strips so they are rebuilt on the next entry at step 0.
            fadeInImage = null;
            darkImage = null;
        }
        if (step == 1) {
            int pressed = BaseCanvas.pollKey();
            int speed = Drawable.stepSize;
            if (pressed == 19) {
                playRetryCue();
                setNextState(6);
            } else if (BaseCanvas.isHeld(8) || BaseCanvas.isHeld(1)) {
                // Holding 8 or 1 scrolls four times faster; holding 14 or 2 reverses the
                // direction.
                speed <<= 2;
            } else if (BaseCanvas.isHeld(14) || BaseCanvas.isHeld(2)) {
                speed *= -1;
            }
            // speed * frameDelta is divided by 1024 (>> 10) before it moves the fixed-point
            // position. A positive speed moves the text upward.
            counter2 -= (speed * BaseCanvas.frameDelta >> 10);
            // Once the whole text has passed above the top, it restarts from the bottom edge.
            // Scrolling back past the bottom is clamped to the same edge.
            if (counter2 < -BaseCanvas.toFixed(cursorRow * mapHeight)) {
                counter2 = BaseCanvas.toFixed(BaseCanvas.height());
            } else if (counter2 > BaseCanvas.toFixed(BaseCanvas.height())) {
                counter2 = BaseCanvas.toFixed(BaseCanvas.height());
            }
        }
        if (step == 2) {
            BaseCanvas.setColor(0);
            BaseCanvas.fillRect(0, 0, BaseCanvas.width(), BaseCanvas.height());
            int savedOffset = spriteSheets[3].offsetX;
            spriteSheets[3].offsetX = savedOffset + 0;
            // The credits are clipped to y 80..300. The two fade strips are drawn afterwards at 80
            // and 260, covering the first and last 40 rows of that band.
            BaseCanvas.setClip(0, 80, BaseCanvas.width(), 220);
            dirty = true;
            drawWrappedLines(spriteSheets[3], BaseCanvas.graphics, creditsText2, hintCells, BaseCanvas.width() >> 1, BaseCanvas.offsetOf(counter2), 0, lineSpacing, 17);
            dirty = false;
            spriteSheets[3].offsetX = savedOffset;
            BaseCanvas.setClip(0, 0, BaseCanvas.width(), BaseCanvas.height());
            BaseCanvas.blit(fadeInImage, 0, 80, 20);
            BaseCanvas.blit(darkImage, 0, 260, 20);
            spriteSheets[5].draw(BaseCanvas.graphics, 0, BaseCanvas.width() >> 1, 0, 0, 0, 0);
        }
    }

    private void handleGameScreen(int step) throws InterruptedException {
        if (step == 0) {
            setHint(-1, -2, false);
            heroY = 4;
            // Returning from state 10 or 21 resumes the paused track. Any other entry picks the
            // level's track and restarts the animation sequence. playTrack runs in both cases.
            if (previousState == 10 || previousState == 21) {
                resumeChannel(0);
            } else {
                currentTrack = levelTimes[levelIndex];
                animationStep2 = 0;
            }
            playTrack(0, currentTrack, true);
            isTransitioning = false;
        }
        if (step == 1) {
            // bounceCount counts down per frame. Key 18 cannot pause again until it reaches 0.
            if (bounceCount > 0) {
                --bounceCount;
            }
            // A repaint request also pauses, but only once, because isTransitioning blocks repeats
            // until step 0 clears it.
            if ((BaseCanvas.pollKey() == 18 && bounceCount <= 0) || (BaseCanvas.repaintNeeded && !isTransitioning)) {
                isTransitioning = true;
                pauseChannel(0);
                pauseChannel(1);
                BaseCanvas.resetInput();
                selectionIndexes[3] = 0;
                setNextState(10);
            } else {
                updateAnimation();
                // forceAnimation keeps the sequence ticking even at 0: the final else raises step
                // 0 to 1.
                if (animationStep2 > 0 || forceAnimation) {
                    if (animationStep2 == 1) {
                        bufferD = 6;
                        bufferE = 12;
                        bufferF = 12;
                        animationStep2 = 2;
                    } else if (animationStep2 == 2) {
                        // Step 2 waits until bufferD becomes -1, which is not set in this method.
                        // Steps 3..9 then advance one per frame.
                        if (bufferD == -1) {
                            bufferD = 1;
                            ++animationStep2;
                        }
                    } else if (animationStep2 == 10) {
                        // Step 10 unloads entities and starts the second buffer run. Step 11 waits
                        // for bufferD = -1 again and ends at 0.
                        unloadEntities();
                        bufferD = 5;
                        bufferE = 12;
                        bufferF = 12;
                        ++animationStep2;
                    } else if (animationStep2 == 11) {
                        if (bufferD == -1) {
                            animationStep2 = 0;
                        }
                    } else {
                        ++animationStep2;
                    }
                }
            }
        }
        if (step == 2) {
            // When active is set, exactly one frame skips drawing, and the flag is cleared.
            if (active) {
                active = false;
                return;
            }
            drawHud();
        }
    }

    GameScreen(Object screenId, Object restoreState) {
        super(screenId, restoreState);
        // Maps keys 50, 52, 54, 56 and 53 to 8, 10, 12, 14 and 11, the codes tested by the
        // handlers.
        BaseCanvas.mapKey(false, 50, 8);
        BaseCanvas.mapKey(false, 52, 10);
        BaseCanvas.mapKey(false, 54, 12);
        BaseCanvas.mapKey(false, 56, 14);
        BaseCanvas.mapKey(false, 53, 11);
        resetState2();
        screenState = 1;
    }

    public final void sizeChanged(int width, int height) {
    }

    final void onShow() {
        updateFrame();
    }
}
