/**
 * Game screen that keeps the shared game state and runs script commands.
 */
public final class GameScreen extends BaseCanvas implements GameListener, InputListener {

    static Screen loader;
    static int maxLineWidth = 0;
    static int defaultLevel = 3;

    static int cursorRow2;
    static short[] eventCodes;
    public static int elapsedTime;
    public static int heroY, heroDir, heroFrame;
    public static boolean jumpFlag;
    public static String currentText;

    public static int[] selectionIndexes;
    public static int visibleRows;
    public static final int[][] levelTable;
    public static final int[] cinematicOffsets;
    static byte[] paletteData;
    static Sprite currentObject;
    static int fpsVisible;
    public static int arrowY, cursorX, animationStep;
    public static int lastSelect;
    public static Actor[] spriteSheets;
    public static boolean hasAlert;
    public static boolean onLadder;
    public static String creditsText;
    public static int bonus;
    public static int bossTimer;
    public static boolean forceAnimation;
    public static boolean fogOn;
    public static boolean hasTarget;
    public static boolean alternate;
    public static int[] pickupCount;
    public static int[] enemyHp;
    public static int attackPower;
    public static int cooldown;
    public static boolean cheatOn;
    public static boolean active;
    public static boolean cheatFlag;
    public static int gameState;
    public static int cellWidth;
    public static int cellHeight;
    public static int levelIndex;
    public static Sprite cursorSprite;
    public static Sprite armorStyle;
    public static boolean hasBonus;
    public static byte[] flags;
    public static int[] counterStates;
    /**
     * Result of the current condition chain, built by commands 103 and 106 and tested by 107..110.
     */
    public static boolean conditionTrue;
    public static boolean conditionNegated;
    /**
     * Left and right operands for the comparisons in command 106, loaded by commands 104 and 105.
     */
    public static int mapOffsetX, mapOffsetY;
    public static String bgmName;
    public static int cityIndex;
    public static int bonusTime;
    public static int bonusTimeMax;
    public static int bounceHeight;
    public static int dashTime;
    public static int[][] gridCells;
    public static int eventCount, eventIndex;
    public static String eventTitle;
    public static Sprite eventTile;
    public static int bufferA;
    public static int levelCount;
    public static int bufferB;
    public static ButtonStyle dialogImage;
    public static ButtonStyle dialogButtons;
    public static int bufferC;
    public static boolean choiceMode;
    public static boolean aborted;
    public static boolean inputLocked;
    static boolean cacheReady;
    static int baseValue;
    public static boolean busy;
    public static int cacheHead, cacheTail;
    public static int cacheLimit;
    public static int cacheHits;
    public static int bufferD;
    public static int bufferE, bufferF;

    // Runs one script command; p0..p3 are its arguments.
    static void dispatchCommand(int id, int p0, int p1, int p2, int p3) {
        // Ids without a case, and 116, 124 and 149, do nothing. Nested calls pass -1 for unused
        // arguments.
        switch (id) {
            case 10:
            case 11:
            case 12:
                runActorCommand(p0, id, -1, -1);
                break;
            case 20:
                runActorCommand(p0, id, -1, -1);
                break;
            case 21:
                runActorCommand(p0, id, -1, -1);
                break;
            case 22:
                runActorCommand(p0, id, -1, -1);
                break;
            case 23:
                runActorCommand(p0, id, -1, -1);
                break;
            case 24:
                runActorCommand(p0, id, -1, -1);
                break;
            case 25:
                runActorCommand(p0, id, -1, -1);
                break;
            case 26:
                runActorCommand(p0, id, -1, -1);
                break;
            case 100:
                switch (p0) {
                    case 0:
                        startCinematicById(p1);
                        break;
                    case 1:
                        stopCinematicById(p1, false);
                        break;
                    case 2:
                        stopCinematicById(p1, true);
                        break;
                }
                break;
            case 101:
                stopTrackById(p0, p1);
                break;
            case 102:
                endTrackById(p0);
                break;
            // Starts a condition chain. p0 0 begins an AND chain (starts true, each later 106 can
            // only clear it). p0 1 begins an OR chain (starts false, each later 106 can only set
            // it). Other values keep the current mode and result.
            case 103:
                switch (p0) {
                    case 0:
                        conditionTrue = true;
                        conditionNegated = false;
                        break;
                    case 1:
                        conditionTrue = false;
                        conditionNegated = true;
                        break;
                }
                break;
            // Loads the left comparison operand. Any p0 below 2, negative ones included, is stored
            // as the literal value. 2 takes p1, 3 takes the current condition as 1 or 0, 4 reads
            // flags[p1], 5 reads counterStates[p1]. p0 above 5 leaves it unchanged.
            case 104:
                if (p0 < 2) mapOffsetX = p0;
                else if (p0 == 2) mapOffsetX = p1;
                else if (p0 == 3) mapOffsetX = conditionTrue ? 1 : 0;
                else if (p0 == 4) mapOffsetX = flags[p1];
                else if (p0 == 5) mapOffsetX = counterStates[p1];
                break;
            case 105:
                if (p0 < 2) mapOffsetY = p0;
                else if (p0 == 2) mapOffsetY = p1;
                else if (p0 == 3) mapOffsetY = conditionTrue ? 1 : 0;
                else if (p0 == 4) mapOffsetY = flags[p1];
                else if (p0 == 5) mapOffsetY = counterStates[p1];
                break;
            // Sets conditionTrue from comparing mapOffsetX (left) with mapOffsetY (right). Without
            // conditionNegated the result is ANDed: conditionTrue stays true only if it was
            // already true and the comparison holds. With conditionNegated it is ORed: a holding
            // comparison sets it true, a failing one leaves it as it was. An unknown p0 changes
            // nothing.
            case 106:
                switch (p0) {
                    case 0:
                        if (conditionNegated) {
                            if (mapOffsetX == mapOffsetY) conditionTrue = true;
                        } else if (mapOffsetX == mapOffsetY && conditionTrue) {
                            conditionTrue = true;
                        } else {
                            conditionTrue = false;
                        }
                        break;
                    case 1:
                        if (conditionNegated) {
                            if (mapOffsetX != mapOffsetY) conditionTrue = true;
                        } else if (mapOffsetX != mapOffsetY && conditionTrue) {
                            conditionTrue = true;
                        } else {
                            conditionTrue = false;
                        }
                        break;
                    case 2:
                        if (conditionNegated) {
                            if (mapOffsetX < mapOffsetY) conditionTrue = true;
                        } else if (mapOffsetX < mapOffsetY && conditionTrue) {
                            conditionTrue = true;
                        } else {
                            conditionTrue = false;
                        }
                        break;
                    case 3:
                        if (conditionNegated) {
                            if (mapOffsetX > mapOffsetY) conditionTrue = true;
                        } else if (mapOffsetX > mapOffsetY && conditionTrue) {
                            conditionTrue = true;
                        } else {
                            conditionTrue = false;
                        }
                        break;
                    case 4:
                        if (conditionNegated) {
                            if (mapOffsetX >= mapOffsetY) conditionTrue = true;
                        } else if (mapOffsetX >= mapOffsetY && conditionTrue) {
                            conditionTrue = true;
                        } else {
                            conditionTrue = false;
                        }
                        break;
                    case 5:
                        if (conditionNegated) {
                            if (mapOffsetX <= mapOffsetY) conditionTrue = true;
                        } else if (mapOffsetX <= mapOffsetY && conditionTrue) {
                            conditionTrue = true;
                        } else {
                            conditionTrue = false;
                        }
                        break;
                }
                break;
            case 107:
                // Runs the same three cinematic actions as command 100, but only when the
                // condition holds. Command 109 is its opposite.
                if (conditionTrue) {
                    if (p0 == 0) startCinematicById(p1);
                    else if (p0 == 1) stopCinematicById(p1, false);
                    else if (p0 == 2) stopCinematicById(p1, true);
                }
                break;
            case 108:
                if (conditionTrue) {
                    // The arguments shift one place left, so p0 becomes the command id and p1..p3
                    // its arguments. The nested command gets at most three real arguments, with -1
                    // in the fourth. A nested 108 or 110 can test again without resetting the
                    // chain.
                    dispatchCommand(p0, p1, p2, p3, -1);
                }
                break;
            case 109:
                if (!conditionTrue) {
                    if (p0 == 0) startCinematicById(p1);
                    else if (p0 == 1) stopCinematicById(p1, false);
                    else if (p0 == 2) stopCinematicById(p1, true);
                }
                break;
            case 110:
                if (!conditionTrue) {
                    dispatchCommand(p0, p1, p2, p3, -1);
                }
                break;
            case 111:
                int textX = 22;
                Sprite speaker = Sprite.findById(p2);
                // A nonzero p2 means the dialogue has a speaker. The portrait is built only when
                // p2 is nonzero and the sprite exists. Otherwise dialogImage stays null from the
                // reset below.
                if (p2 == 0) {
                    hasTarget = false;
                } else {
                    hasTarget = true;
                }
                if (p0 == -100) {
                    showText(lookupText(230));
                } else if (p0 == -101) {
                    showText(lookupText(231));
                } else if (p0 == -102) {
                    showText(lookupText(250));
                } else {
                    // Ordinary text ids are 258 plus p0 modulo 1000, so p0 = 1005 shows text 263.
                    // Java keeps the sign of the remainder, so a negative p0 other than -100..-102
                    // reaches below 258; -5 gives 253.
                    showText(lookupText(258 + p0 % 1000));
                }
                dialogImage = null;
                bonusTime = 0;
                bounceHeight = 1;
                dashTime = BaseCanvas.toUnits(65);
                bgmName = "";
                if (speaker != null && hasTarget) {
                    bonusTimeMax = speaker.type;
                    if (speaker.type == 2) {
                        dialogImage = new ButtonStyle(Sprite.specialPortraits[speaker.subtype], 22, 263);
                    } else {
                        dialogImage = new ButtonStyle(Sprite.portraits[speaker.subtype], 22, 263);
                    }

                    cityIndex = speaker.subtype;
                    // Takes the last decimal digit of variant; variant 37 gives 7.
                    bonusTime = speaker.variant % 10;
                    // This speaker derives the value from stage. Subtraction binds tighter than
                    // the shift, so stage 5 gives (5 - 1) >> 1 = 2, and stage 0 gives -1.
                    if (speaker.type == 2 && speaker.subtype == 26) {
                        bonusTime = speaker.stage - 1 >> 1;
                    }

                    switch (speaker.type) {
                        case 2:
                            bgmName = lookupText(speaker.params[0] % 1000);
                            break;
                        case 5:
                            // The name text is offset by bonusTime only while it is below 4. With
                            // params[0] = 1002 and bonusTime 3 the text id is 1005 % 1000 = 5.
                            int offset = 0;
                            if (bonusTime < 4) {
                                offset = bonusTime;
                            }

                            bgmName = lookupText((speaker.params[0] + offset) % 1000);
                            break;
                    }

                    // p1 1 mirrors the portrait and puts it at the right edge. On a 240-pixel-wide
                    // screen it sits at x = 218.
                    if (p1 == 1) {
                        dialogImage.setTransform(2);
                        textX = BaseCanvas.getScreenWidth() - 22;
                    }

                    dialogImage.setAnimation(0, -1);
                    dialogImage.setPosition(textX, 308);
                }

                setSelection(1);
                break;
            case 112:
                // The value is cast to byte, so it wraps outside -128..127. For example p1 = 300
                // stores 44, and a counter holding 200 copies as -56.
                if (p0 < 2) flags[p2] = (byte) p0;
                else if (p0 == 2) flags[p2] = (byte) p1;
                else if (p0 == 3) flags[p2] = conditionTrue ? (byte) 1 : 0;
                else if (p0 == 4) flags[p2] = flags[p1];
                else if (p0 == 5) flags[p2] = (byte) counterStates[p1];
                break;
            case 113:
                Sprite actor;
                if ((actor = Sprite.findById(p0)) != null) {
                    int pixelX = BaseCanvas.toPixels(actor.posX);
                    int pixelY = BaseCanvas.toPixels(actor.posY);
                    // Centres layer 1 on the actor. With the actor at pixel 100 and cellWidth 40,
                    // the layer's left edge is 80.
                    int left = pixelX - cellWidth / 2;
                    int top = pixelY - cellHeight / 2;
                    if (cheatOn) {
                        active = true;
                    }

                    ButtonStyle.setLayerPosition(1, left, top);
                    // The cursor position is read back from the layer after it is set, so the
                    // cursor matches the layer's stored position.
                    cursorSprite.posX = BaseCanvas.toUnits(ButtonStyle.getLayerX(1));
                    cursorSprite.posY = BaseCanvas.toUnits(ButtonStyle.getLayerY(1));
                    currentObject = null;
                }
                break;
            case 114:
                // The level index before this command decides the next state below, even when the
                // else branch changes levelIndex.
                lastSelect = levelIndex;
                if (hasBonus) {
                    // Finds the first levelTable row whose first column equals levelIndex. With no
                    // match, selectionIndexes[5] keeps its old value.
                    for (int i = 0; i < levelTable.length; ++i) {
                        if (levelTable[i][0] == levelIndex) {
                            selectionIndexes[5] = i;
                            break;
                        }
                    }
                    heroFrame = 3;
                    heroY = 2;
                    heroDir = 7;
                } else if (p0 == 50) {
                    selectionIndexes[0] = 0;
                    heroY = 2;
                    heroDir = 6;
                } else {
                    // p0 is used directly as a row of levelTable, so it must be a valid row index.
                    levelIndex = p0;
                    baseValue = levelTable[levelIndex][0];
                    heroDir = 17;
                    heroY = 3;
                    alternate = false;
                    cooldown = 0;
                }
                // The previous level, not the new one, chooses the next state. Below 10 goes to
                // 23, otherwise to 4.
                if (lastSelect < 10) {
                    setNextState(23);
                } else {
                    setNextState(4);
                }
                break;
            case 115:
                saveProgress();
                break;
            case 116:
                break;
            case 117:
                // Track ids below 7 play on channel 0, the rest on channel 1.
                playTrack(p0 < 7 ? 0 : 1, p0, false);
                break;
            case 118:
                heroFrame = 2;
                // The text is wrapped to 190 pixels using the font in spriteSheets[2].
                currentText = wrapString(spriteSheets[2], lookupText(p0 % 1000), 190);
                break;
            case 119:
                eventCount = 0;
                // The old grid is released and collected before the new one is allocated, so both
                // never need to be held at once. A negative p1 throws when the array is created.
                gridCells = (int[][]) null;
                System.gc();
                eventTitle = lookupText(258 + p0 % 1000);
                gridCells = new int[p1][];

                for (int i = 0; i < p1; ++i) {
                    gridCells[i] = new int[2];
                }

                eventTile = Sprite.findById(p2);
                eventIndex = 0;
                break;
            case 120:
                // Adds one entry to the grid sized by command 119. Entries past that size, or sent
                // before any 119, are dropped silently. eventIndex advances only when both writes
                // succeed.
                try {
                    gridCells[eventIndex][0] = 258 + p0 % 1000;
                    gridCells[eventIndex][1] = p1;
                    ++eventIndex;
                } catch (Exception ignored) {
                }
                break;
            case 121:
                creditsText = null;
                setSelection(5);
                break;
            case 122:
                Sprite mover;
                // Id 0 selects the player sprite. Only sprite types 5 and 6 can be moved, and type
                // 5 gets action 11 instead of 10.
                if (p0 == 0) {
                    mover = armorStyle;
                } else {
                    mover = Sprite.findById(p0);
                }

                Sprite destination = Sprite.findById(p1);
                if (mover != null && destination != null) {
                    if (mover.type == 6 || mover.type == 5) {
                        mover.target = new int[]{destination.posX, destination.posY};
                        mover.moveTo(mover.target);
                        mover.setAction(mover.type == 5 ? 11 : 10, -1);
                        mover.scripted = true;
                        // bufferA counts scripted moves started by this command. Command 123 opens
                        // its selection only when at least one was started.
                        if (mover.target != null) {
                            ++bufferA;
                        }
                    }
                }
                break;
            case 123:
                if (bufferA > 0) {
                    levelCount = 0;
                    setSelection(7);
                }
                break;
            case 124:
                break;
            case 125:
                setSelection(9);
                break;
            case 128:
                // Counters are ints but every stored value passes through a byte cast, so they
                // also wrap into -128..127.
                if (p0 < 2) counterStates[p2] = (byte) p0;
                else if (p0 == 2) counterStates[p2] = (byte) p1;
                else if (p0 == 3) counterStates[p2] = conditionTrue ? (byte) 1 : 0;
                else if (p0 == 4) counterStates[p2] = (byte) counterStates[p1];
                else if (p0 == 5) counterStates[p2] = (byte) counterStates[p1];
                break;
            case 129:
                if ((actor = Sprite.findById(p0)).type == 4) {
                    actor.params[14] = p1;
                }
                break;
            case 130:
                Sprite.findById(p0).link(Sprite.findById(p1));
                break;
            case 131:
                for (Sprite other = Sprite.head; other != null; other = other.next) {
                    // Group 999 alerts every type-17 sprite whatever p1 is. Any other group
                    // touches only living type-6 or type-11 sprites whose params[5] equals p0. For
                    // those, p1 1 raises the alert and any other value clears it.
                    if (p0 == 999) {
                        if (other.type == 17) {
                            other.alerted = true;
                        }
                    } else if ((other.type == 6 || other.type == 11) && other.params[5] == p0 && other.health > 0) {
                        other.alerted = p1 == 1;
                        if (other.type == 6) {
                            if (other.isEngaged()) {
                                other.setState(14);
                            } else if (levelIndex != 0 || p0 != 1) {
                                other.target = new int[]{armorStyle.posX, armorStyle.posY};
                                other.setState(12);
                            }
                        } else if (other.type == 11) {
                            other.wakeUp();
                        }

                        // Restarted for every matching sprite, so the timer runs from the last
                        // one.
                        Sprite.alertTimer = 100;
                    }
                }
                break;
            case 132:
                // Sets bufferD, bufferE and bufferF from a table chosen by p0 and p1. Rows that
                // assign no bufferF (p1 0 and 8) keep its previous value. Under p0 0, an unknown
                // p1 falls back to the p1 2 row. Under p0 1 it changes nothing.
                switch (p0) {
                    case 0:
                        switch (p1) {
                            case 0:
                                bufferD = 0;
                                break;
                            case 1:
                                bufferD = 3;
                                bufferE = 10;
                                bufferF = 10;
                                break;
                            case 2:
                                bufferD = 5;
                                bufferE = 4;
                                bufferF = 4;
                                break;
                            case 3:
                                bufferD = 9;
                                bufferE = 5;
                                bufferF = 5;
                                break;
                            case 4:
                                bufferD = 12;
                                bufferE = 5;
                                bufferF = 5;
                                break;
                            case 5:
                                bufferD = 15;
                                bufferE = 4;
                                bufferF = 5;
                                break;
                            case 6:
                                bufferD = 17;
                                bufferE = 4;
                                bufferF = 5;
                                break;
                            case 7:
                                bufferD = 19;
                                bufferE = 4;
                                bufferF = 5;
                                break;
                            case 8:
                                bufferD = 21;
                                bufferE = 4;
                                break;
                            case 9:
                                bufferD = 23;
                                bufferE = 6;
                                bufferF = 6;
                                break;
                            default:
                                bufferD = 5;
                                bufferE = 4;
                                bufferF = 4;
                                break;
                        }
                        break;
                    case 1:
                        switch (p1) {
                            case 0:
                                bufferD = 1;
                                break;
                            case 1:
                                bufferD = 4;
                                bufferE = 10;
                                bufferF = 10;
                                break;
                            case 2:
                                bufferD = 6;
                                bufferE = 4;
                                bufferF = 4;
                                break;
                            case 3:
                                bufferD = 10;
                                bufferE = 5;
                                bufferF = 5;
                                break;
                            case 4:
                                bufferD = 13;
                                bufferE = 5;
                                bufferF = 5;
                                break;
                            case 5:
                                bufferD = 16;
                                bufferE = 4;
                                bufferF = 5;
                                break;
                            case 6:
                                bufferD = 18;
                                bufferE = 4;
                                bufferF = 5;
                                break;
                            case 7:
                                bufferD = 20;
                                bufferE = 4;
                                bufferF = 5;
                                break;
                            case 8:
                                bufferD = 22;
                                bufferE = 4;
                                break;
                            case 9:
                                bufferD = 24;
                                bufferE = 6;
                                bufferF = 6;
                                break;
                        }
                        break;
                    case 2:
                        bufferD = 11;
                        bufferE = 10;
                        bufferF = 10;
                        break;
                }
                break;
            case 133:
                if (armorStyle != null) {
                    playTrack(1, 17, false);
                    Sprite.messageTimer = 1500;
                    // p1 picks the grant. 100 adds p0 coins through command 152, 99 refills the
                    // player, 101 sets flag bit p0, and any other value adds item p1 in amount p0.
                    // The whole command is skipped when there is no player sprite.
                    if (p1 == 100) {
                        creditsText = null;
                        dispatchCommand(152, p0, -1, -1, -1);
                        if (levelIndex > 9) {
                            saveProgress();
                        }
                    } else if (p1 == 99) {
                        creditsText = lookupText(223);
                        armorStyle.refill();
                        if (levelIndex > 9) {
                            saveProgress();
                        }
                    } else if (p1 == 101) {
                        setFlagBit(p0);
                        creditsText = lookupText(87);
                        saveProgress();
                    } else {
                        int amount = armorStyle.addItem(p0, p1);
                        // The count shown for item 10 is a quarter of what addItem returns, so a
                        // return of 2000 shows as 500.
                        if (p1 == 10) {
                            amount /= 4;
                        }

                        if (levelIndex > 9) {
                            saveProgress();
                        }

                        int textIndex;
                        // Item 11 uses text 229 and unlisted items share text 228; the text id is
                        // 224 plus this index.
                        switch (p1) {
                            case 2:
                                textIndex = 0;
                                break;
                            case 5:
                                textIndex = 1;
                                break;
                            case 8:
                                textIndex = 2;
                                break;
                            case 10:
                                textIndex = 3;
                                break;
                            case 11:
                                textIndex = 5;
                                break;
                            default:
                                textIndex = 4;
                        }

                        creditsText = new StringBuffer().append(lookupText(224 + textIndex)).append(" x ").append(amount).toString();
                    }

                    // A nonzero p2 names a cinematic to stop once the grant is done.
                    if (p2 != 0) {
                        dispatchCommand(100, 1, p2, -1, -1);
                    }
                }
                break;
            case 134:
                Sprite walker;
                if (p0 == 0) {
                    walker = armorStyle;
                } else {
                    walker = Sprite.findById(p0);
                }

                Sprite goal = Sprite.findById(p1);
                if (walker != null && goal != null) {
                    if (walker.type == 6 || walker.type == 5) {
                        walker.target = new int[]{goal.posX, goal.posY};
                        walker.moveTo(walker.target);
                        walker.setAction(walker.type == 5 ? 11 : 10, -1);
                        cacheReady = true;
                        walker.scripted = true;
                    }
                }
                break;
            case 135:
                int spawnX = BaseCanvas.toUnits(p1);
                int spawnY = BaseCanvas.toUnits(p2);
                Sprite spawned = new Sprite();
                // p0 0 and 4 go through Sprite.spawn; 1..3 initialise a new sprite as kinds 7, 6
                // and 3. Other values create nothing.
                switch (p0) {
                    case 0:
                        Sprite.spawn(spawnX, spawnY, 1, false);
                        break;
                    case 1:
                        spawned.init(null, spawnX, spawnY, 7, false);
                        break;
                    case 2:
                        spawned.init(null, spawnX, spawnY, 6, false);
                        break;
                    case 3:
                        spawned.init(null, spawnX, spawnY, 3, false);
                        break;
                    case 4:
                        Sprite.spawn(spawnX, spawnY, 0, false);
                        break;
                }
                break;
            case 136:
                Sprite marker = Sprite.findById(p0);
                alternate = true;
                pickupCount = new int[]{marker.posX, marker.posY};
                // Inventory is synced from the player before the snapshot below, so the saved
                // values are current.
                Sprite.inventory[2] = armorStyle.savedStats[1];
                Sprite.inventory[armorStyle.heldItem[0]] = armorStyle.heldItem[2];
                attackPower = p1;
                // Allocated once and reused. Twelve slots cover the highest saved index, 11.
                if (enemyHp == null) {
                    enemyHp = new int[12];
                }

                enemyHp[5] = Sprite.inventory[5];
                enemyHp[11] = Sprite.inventory[11];
                enemyHp[8] = Sprite.inventory[8];
                enemyHp[10] = Sprite.inventory[10];
                enemyHp[2] = Sprite.inventory[2];
                if (Sprite.partnerActive) {
                    cooldown = armorStyle.partner.level;
                } else {
                    cooldown = 0;
                }

                Sprite.messageTimer = 1500;
                creditsText = lookupText(221);
                bossTimer = bonus;
                break;
            case 137:
                if (armorStyle.partner != null) {
                    armorStyle.partner.dismiss();
                }
                break;
            case 138:
                setViewOffset(p0, p1);
                break;
            case 139:
                // While busy, and for id 0 or a dead actor, the command does nothing.
                if (busy) {
                    return;
                }

                if ((actor = Sprite.findById(p1)) != null) {
                    if (p1 == 0) {
                        return;
                    }

                    if (actor.health <= 0) {
                        return;
                    }

                    // Repeating the current target only counts the repeat and skips the switch, so
                    // cinematic p0 starts only on the first switch.
                    if (cacheLimit == p1) {
                        ++cacheHits;
                        return;
                    }

                    cacheLimit = p1;
                    cacheHits = 1;
                    armorStyle.halt();
                    armorStyle.setAction(1, -1);
                    // The player's position is kept in cacheHead and cacheTail before control
                    // passes to the other sprite.
                    cacheHead = armorStyle.posX;
                    cacheTail = armorStyle.posY;
                    if (Sprite.following) {
                        Sprite.leader.detach();
                    }

                    Sprite.switchTo(p1);
                    Sprite.park(armorStyle);
                    Sprite.findById(p1).takeControl();
                    if (cacheHits == 1) {
                        dispatchCommand(100, 0, p0, -1, -1);
                    }
                }
                break;
            case 140:
                inputLocked = false;
                if (Sprite.following) {
                    armorStyle.unfollow();
                } else {
                    armorStyle.followActor(Sprite.findById(p0));
                }
                break;
            case 141:
                // Acts as a toggle. A call while an alert is up clears it and ignores the
                // arguments.
                if (hasAlert) {
                    hasAlert = false;
                    return;
                }

                hasAlert = true;
                Sprite.alertX = p0;
                Sprite.alertY = p1;
                if (p2 == 1) {
                    Sprite.alertStrong = true;
                    return;
                }

                Sprite.alertStrong = false;
                break;
            case 142:
                bufferB = p0;
                break;
            case 143:
                onLadder = !onLadder;
                break;
            case 144:
                armorStyle.halt();
                armorStyle.mode = 1;
                forceAnimation = true;
                fpsVisible = 0;
                // Health is zeroed before kill so the player counts as dead at once.
                armorStyle.health = 0;
                armorStyle.kill();
                break;
            case 145:
                // Only choices 1..9 are accepted, mapping to button animations 18..26. Other
                // values leave the state unchanged.
                if (p0 >= 1 && p0 <= 9) {
                    choiceMode = true;
                    aborted = false;
                    bufferC = p0;
                    dialogButtons.setAnimation(18 + (p0 - 1), -1);
                    Sprite.redrawNeeded = true;
                }
                break;
            case 146:
                choiceMode = false;
                if (gameState == 2) {
                    endCinematics();
                    resetCursor();
                }

                // An aborted choice starts cinematic p0 and shows animation 29. A completed one
                // starts p1 and shows animation 30. The abort mark is consumed either way.
                if (aborted) {
                    dispatchCommand(100, 0, p0, -1, -1);
                    aborted = false;
                    dialogButtons.setAnimation(29, -1);
                } else {
                    dispatchCommand(100, 0, p1, -1, -1);
                    dialogButtons.setAnimation(30, -1);
                }

                // fpsVisible is reset to 1500 here, as command 144 sets it to 0.
                fpsVisible = 1500;
                Sprite.redrawNeeded = true;
                break;
            case 147:
                armorStyle.reset();
                break;
            case 148:
                Sprite.jumping = true;
                armorStyle.params[21] = 1;
                armorStyle.params[22] = 0;
                Sprite.jumpTarget[0] = armorStyle.posX;
                // The jump target is 40 pixels straight above the player.
                Sprite.jumpTarget[1] = armorStyle.posY - BaseCanvas.toUnits(40);
                armorStyle.jumpTo(Sprite.jumpTarget[0], Sprite.jumpTarget[1]);
                Sprite.grounded = false;
                armorStyle.halt();
                armorStyle.setAction(1, -1);
                // The three arguments are stored in Sprite for a command to run later, not here.
                Sprite.pendingCommand = p0;
                Sprite.pendingParam = p1;
                Sprite.pendingExtra = p2;
                armorStyle.addItem(1, 8);
                break;
            case 149:
                return;
            case 150:
                fogOn = true;
                armorStyle.kill();
                break;
            case 151:
                // The held item's count is written back to inventory before any limit check, so
                // the checks see the current amount.
                Sprite.inventory[armorStyle.heldItem[0]] = armorStyle.heldItem[2];
                switch (p0) {
                    // Shop purchases. Prices are 50, 50, 50, 75, 100, 100 and 100 coins for p0
                    // 0..6. Options 0 and 1 report success in flags[58].
                    case 0:
                        if (bonus >= 50) {
                            bonus -= 50;
                            flags[58] = 1;
                            break;
                        }
                        flags[58] = 0;
                        dispatchCommand(111, -100, 0, 0, -1);
                        break;
                    case 1:
                        if (bonus >= 50) {
                            bonus -= 50;
                            flags[58] = 1;
                            break;
                        }
                        flags[58] = 0;
                        dispatchCommand(111, -100, 0, 0, -1);
                        break;
                    case 2:
                        if (bonus >= 50 && Sprite.inventory[5] < Sprite.getItemLimit(5, 3)) {
                            bonus -= 50;
                            dispatchCommand(133, 100, 5, 0, -1);
                            break;
                        }

                        // At the item limit the "full" text (231) is shown even when coins are
                        // also short. Text 230 appears only when the limit still has room.
                        if (Sprite.inventory[5] >= Sprite.getItemLimit(5, 3)) {
                            dispatchCommand(111, -101, 0, 0, -1);
                            break;
                        }
                        dispatchCommand(111, -100, 0, 0, -1);
                        break;
                    case 3:
                        if (bonus >= 75 && Sprite.inventory[2] < Sprite.getItemLimit(2, 3)) {
                            bonus -= 75;
                            dispatchCommand(133, 1, 2, 0, -1);
                            break;
                        }

                        if (Sprite.inventory[2] >= Sprite.getItemLimit(2, 3)) {
                            dispatchCommand(111, -101, 0, 0, -1);
                            break;
                        }
                        dispatchCommand(111, -100, 0, 0, -1);
                        break;
                    case 4:
                        if (bonus >= 100 && Sprite.inventory[8] < Sprite.getItemLimit(8, 3)) {
                            bonus -= 100;
                            dispatchCommand(133, 5, 8, 0, -1);
                            break;
                        }

                        if (Sprite.inventory[8] >= Sprite.getItemLimit(8, 3)) {
                            dispatchCommand(111, -101, 0, 0, -1);
                            break;
                        }
                        dispatchCommand(111, -100, 0, 0, -1);
                        break;
                    case 5:
                        if (bonus >= 100 && Sprite.inventory[10] < Sprite.getItemLimit(10, 3)) {
                            bonus -= 100;
                            dispatchCommand(133, 2000, 10, 0, -1);
                            break;
                        }

                        if (Sprite.inventory[10] >= Sprite.getItemLimit(10, 3)) {
                            dispatchCommand(111, -101, 0, 0, -1);
                            break;
                        }
                        dispatchCommand(111, -100, 0, 0, -1);
                        break;
                    case 6:
                        if (bonus >= 100) {
                            bonus -= 100;
                            dispatchCommand(133, 0, 99, 0, -1);
                            break;
                        }
                        dispatchCommand(111, -100, 0, 0, -1);
                        break;
                }
                break;
            case 152:
                // Leaving the 999 cap clears coinsFull, even when p0 is positive and the total
                // clamps straight back to 999.
                if (bonus == 999) {
                    Sprite.coinsFull = false;
                }

                // Coins are clamped to 0..999, so 990 plus 20 gives 999 and 10 minus 30 gives 0.
                bonus += p0;
                if (bonus < 0) {
                    bonus = 0;
                    return;
                }

                if (bonus > 999) {
                    bonus = 999;
                    return;
                }
                break;
            case 154:
                int[] offsets = new int[]{-8, 0, 0, 0};
                Sprite.applyOffsets(offsets);
                setSelection(11);
                break;
            case 155:
                cheatFlag = p0 == 0;
                break;
            case 156:
                cacheReady = true;
                armorStyle.animator.play(100, 1);
                break;
            case 157:
                applyFlagRewards();
        }

    }

}
