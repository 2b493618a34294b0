import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state lives in static fields, so every instance of this screen shares it. The loader
 * below runs one step per call and relies on these fields keeping their values between calls.
 */
public final class GameScreen extends BaseCanvas implements Drawable, Renderable {
  static Screen screen;

  static int loadingState = 0;

  static int stage = 3;

  static int mode = 1;

  static int frameTicks;

  public static int elapsedTime;

  public static int lives;

  public static int counter2;

  public static int heroX;

  public static int heroDir;

  public static boolean skipRequested;

  public static String statusText;

  public static int hintId;

  public static int hintTarget;

  public static boolean isMoving;

  public static boolean gameOver;

  public static boolean dirty3;

  public static int menuMode;

  public static int lastKey;

  public static String currentLabel;

  public static int choice;

  public static boolean allowCancel;

  public static int coins;

  public static int defaultChoice;

  public static int[] selectionIndexes;

  public static int[] entryKeys;

  public static int bonus2;

  public static int bonusCount;

  public static int itemCount;

  public static int visibleRows;

  public static int subState;

  public static int ammo;

  public static int blinkOffset;

  public static final int[] fogTable;

  public static final int[][] levelTable;

  public static final int[] doorTable;

  static int flagF;

  static int cinematicCount;

  static int backgroundCount;

  static Sprite[] cinematicActors;

  static Sprite[] cinematicObjects;

  static int activeCount;

  static int fpsVisible;

  static int cursorRow;

  static int cursorY;

  public static byte[] collisionMap;

  public static int camOffsetY;

  public static int counterAf;

  public static boolean isTransitioning;

  public static Image[] backgroundImages;

  public static Actor[] spriteSheets;

  public static Actor mainSprite;

  public static Actor boldStyle;

  public static Actor focusWidget;

  public static ButtonStyle listPanel;

  public static ButtonStyle cursorA;

  public static ButtonStyle cursorB;

  public static String currentLabel2;

  public static ButtonStyle sceneLayer;

  public static boolean invincible;

  public static boolean needsReset;

  public static boolean bossAlive;

  public static boolean alternate;

  public static int bestDist;

  public static int cellWidth;

  public static int cellHeight;

  public static int bagSlots;

  public static int clampMinY;

  public static int levelIndex;

  public static Sprite armorStyle;

  public static Sprite activeCharacter;

  public static int moveCount;

  public static int difficulty;

  public static boolean hasBonus;

  public static byte[] flags;

  public static int[] counterStates;

  public static int bufferA;

  public static int bufferB;

  public static ButtonStyle levelButtonB;

  public static ButtonStyle levelButtonC;

  public static ButtonStyle dialogButtons;

  public static int bufferC;

  public static boolean choiceMode;

  public static boolean aborted;

  public static final String[] levelNames;

  public static final String[] menuHints;

  public static final int[] menuIndexes;

  public static final int[] menuTargets;

  public static final int[] menuLevels;

  static boolean cacheFlag;

  static boolean cacheReady;

  static int baseValue;

  public static int transitionMode;

  public static int transitionTimer;

  public static int transitionDuration;

  /**
   * Each call runs exactly one loading step, picked by lives (the phase) and counter2 (the step),
   * then advances counter2. Steps that have no case do nothing but still count, until counter2
   * reaches heroX and skipRequested stops the advance.
   */
  private void loadAssets() {
    if (lives == 0) {
      switch (counter2) {
      case 1:
        statusText = "OPEN FONT PACK --";
        // This pack stays open until step 4, because step 3 reads the character table from it.
        BaseCanvas.openPack("/2");
        break;
      case 2:
        statusText = "FONTS --";
        // Built only when still null, so a later pass through this phase keeps the existing font
        // sprites.
        if (spriteSheets[2] == null) {
          spriteSheets[2] = createSprite(2, 3, true, true);
        }
        if (spriteSheets[3] == null) {
          spriteSheets[3] = createSprite(1, 1, true, false);
        }
        spriteSheets[2].setPaletteRange(1, -1);
        spriteSheets[2].setPalette(0);
        break;
      case 3: {
        statusText = "CHARACTER MAPPING TABLE --";
        short[] charMap = (short[]) BaseCanvas.readObject(0);
        spriteSheets[2].setCharMap(charMap);
        spriteSheets[3].setCharMap(charMap);
        break;
      }
      case 4:
        statusText = "CLOSE FONT PACK --";
        BaseCanvas.closePack();
        loadSoundEngine();
        break;
      case 5:
        statusText = "LOAD SPLASH IMAGE --";
        if (backgroundImages[0] == null) {
          BaseCanvas.openPack("/5");
          byte[] splashData = BaseCanvas.readEntry(0);
          backgroundImages[0] = Image.createImage(splashData, 0,
              splashData.length);
          BaseCanvas.closePack();
        }
        break;
      case 7:
        // Every slot is reset to -1 first, so any index not assigned below stays -1.
        for (int i = 0; i < Sprite.paletteData.length; i++) {
          Sprite.paletteData[i] = -1;
        }

        Sprite.paletteData[4] = 0;
        Sprite.paletteData[3] = 8;
        Sprite.paletteData[1] = 4;
        Sprite.paletteData[2] = 12;

        Sprite.paletteData[12] = 0;
        Sprite.paletteData[10] = 8;
        Sprite.paletteData[8] = 4;
        Sprite.paletteData[14] = 12;

        Sprite.paletteData[9] = 2;
        Sprite.paletteData[7] = 6;
        Sprite.paletteData[13] = 10;
        Sprite.paletteData[15] = 14;

        statusText = "OPEN SPRITES PACK --";
        // This pack stays open through step 19 and is closed in step 20. Steps 8 to 19 all read
        // from it, so a new step that closes it must come after them.
        BaseCanvas.openPack("/4");
        statusText = "SPRITES --";
        break;
      case 8:
        spriteSheets[4] = createSprite(3, 1, true, true);
        break;
      case 9:
        spriteSheets[5] = createSprite(4, 1, true, true);
        break;
      case 10:
        spriteSheets[6] = createSprite(5, 1, true, true);
        break;
      case 11:
        spriteSheets[7] = createSprite(6, 1, true, true);
        break;
      case 12:
        spriteSheets[8] = createSprite(7, 1, true, true);
        break;
      case 13:
        spriteSheets[9] = createSprite(8, 1, true, true);
        break;
      case 14:
        if (!bossAlive || (hasBonus && difficulty == 3)
            || (!hasBonus && flags[55] == 3)) {
          spriteSheets[10] = createSprite(10, 1, true, true);
        } else {
          spriteSheets[10] = createSprite(9, 1, true, true);
        }
        break;
      case 16:
        spriteSheets[13] = createSprite(12, 1, true, true);
        break;
      case 17:
        spriteSheets[14] = createSprite(13, 1, true, true);
        break;
      case 18:
        spriteSheets[15] = createSprite(14, 1, true, true);
        break;
      case 19:
        spriteSheets[16] = createSprite(15, 1, true, true);
        break;
      case 20:
        BaseCanvas.closePack();
        BaseCanvas.openPack("/7");

        // A new array replaces any earlier actors, so only entries 2 and 21 exist until the level
        // phase loads more.
        Sprite.actors = new Actor[30];
        Sprite.actors[2] = createSprite(2, 1, true, true);
        Sprite.actors[21] = createSprite(21, 1, true, true);
        break;
      case 21:
        statusText = "CLOSE SPRITES PACK --";
        BaseCanvas.closePack();
        levelButtonC = new ButtonStyle(spriteSheets[9], 0, 0);
        levelButtonC.setAnimation(15, -1);
        dialogButtons = new ButtonStyle(spriteSheets[9], BaseCanvas.getScreenWidth() >> 1,
            BaseCanvas.getScreenHeight() >> 1);
        levelButtonB = new ButtonStyle(spriteSheets[9],
            BaseCanvas.getScreenWidth() >> 1, BaseCanvas.getScreenHeight() >> 1);
        levelButtonB.setAnimation(22, -1);
        cursorA = new ButtonStyle(spriteSheets[6], 0, 0);
        cursorA.setAnimation(6, -1);
        cursorB = new ButtonStyle(spriteSheets[6], 0, 0);
        cursorB.setAnimation(0, -1);
        // skip straight to the last loading steps
        counter2 = 23;
        break;
      case 25:
        statusText = "MERC --";
        loadMenuImages();
        break;
      } // end switch
    } else if (lives == 1) {

      switch (counter2) {
      case 0:
        if (invincible) {
          saveProgress();
          invincible = false;
        }
        flags[53] = 0;
        flags[54] = 0;
        Sprite.resetState();
        break;
      case 1: {
        BaseCanvas.openPack("/6");
        mainSprite = createSprite(menuTargets[levelIndex],
            menuLevels[levelIndex], true, true);

        // select the first palette present in the level's mask
        int levelMask = menuLevels[levelIndex];
        int i = 0;
        while ((levelMask >> i) != 0) {
          if (((levelMask >> i) & 0x01) != 0) {
            mainSprite.setPalette(i);
            break;
          }
          i++;
        }

        // Only these levels get the extra tileset, which the code uses as layer 0. Level 13 builds
        // it with mask 2 and selects palette 1, the others use mask 1 and palette 0.
        if ((levelIndex == 8) || (levelIndex >= 12)) {
          int index = 1;

          if (levelIndex == 13) {
            index = 2;
          }

          boldStyle = createSprite(5, index, true, true);
          boldStyle.setPalette(index - 1);
        }
        BaseCanvas.closePack();
        break;
      }
      case 2: {
        boolean water = true;

        if ((levelIndex == 8) || (levelIndex >= 12)) {
          water = false;

          ButtonStyle.initLayers(240, 320, 16, 16);
          BaseCanvas.openPack("/26");
          ButtonStyle.createLayer(0, BaseCanvas.readEntry(0), BaseCanvas.readEntry(1),
              BaseCanvas.readEntry(2), boldStyle, false, 16, 0, 0);
          ButtonStyle.setLayerPosition(0, 0, 0);
          BaseCanvas.closePack();
        }

        // The level pack stays open across steps 2 to 4, which read entries 0 to 5, and is closed
        // in step 4.
        BaseCanvas.openPack(levelNames[levelIndex]);
        try {
          cellWidth = BaseCanvas.getScreenWidth();
          cellHeight = BaseCanvas.getScreenHeight();
          // Half the screen size, converted to tile units.
          bagSlots = BaseCanvas.toTileUnits(cellWidth >> 1);
          clampMinY = BaseCanvas.toTileUnits(cellHeight >> 1);
          if ((levelIndex != 8) && (levelIndex != 12)
              && (levelIndex != 13)) {
            ButtonStyle.initLayers(240, 320, 16, 16);
          }
          ButtonStyle.createLayer(1, BaseCanvas.readEntry(0), BaseCanvas.readEntry(1),
              BaseCanvas.readEntry(2), mainSprite, water, 16, 0, 0);
          ButtonStyle.setLayerPosition(1, 0, 0);
          int spriteX = ButtonStyle.getLayerWidth(1);
          int spriteY = ButtonStyle.getLayerHeight(1);

          unpackNibbles(BaseCanvas.readEntry(3));
          buildWalkableMap();

          // Processing is switched off while the collision map loads and back on afterwards.
          Sprite.processingEnabled = false;
          Sprite.loadMap(spriteX, spriteY, 16, 16, collisionMap);
          Sprite.processingEnabled = true;
        } catch (Exception ex) {
          new StringBuffer().append("Exception : ").append(ex.toString());
        }

        break;
      }
      case 3:
        armorStyle = null;
        loadEntities(BaseCanvas.readEntry(4));
        break;
      case 4:
        loadCinematicData(BaseCanvas.readEntry(5));
        BaseCanvas.closePack();
        break;
      case 5:
        // This pack stays open while steps 5 to 34 load object sprites 0 to 29, one per step, and
        // is closed in step 35.
        BaseCanvas.openPack("/7");
        new StringBuffer().append("load obj sprite step ").append(counter2 - 5);
        Sprite.loadObjectSprite(counter2 - 5);
        break;
      case 35: {
        BaseCanvas.closePack();
        if (Sprite.objectLoaded[26] && Sprite.objectRecolored[26]) {
          BaseCanvas.openPack(menuHints[2]);
          for (int i = 0; i < menuIndexes[2]; i++) {
            Sprite.actors[26].setPaletteData(i, BaseCanvas.readEntry(i));
          }
          BaseCanvas.closePack();
        }

        // This pack stays open for character sprites 0 to 8 in steps 35 to 43, and is closed in
        // step 44.
        BaseCanvas.openPack("/8");
        new StringBuffer().append("load char sprite step ").append(
            counter2 - 35);
        Sprite.loadCharSprite(counter2 - 35);
        break;
      }
      case 44: {
        BaseCanvas.closePack();
        // Always 0 here. Steps 45 to 52 go through the default branch with indexes 1 to 8. Step 53
        // has its own case and so never reaches that branch.
        final int menuIndex = counter2 - 44;

        new StringBuffer().append("load char mmap step ").append(menuIndex);
        if (Sprite.charLoaded[menuIndex] && Sprite.charRecolored[menuIndex]) {
          BaseCanvas.openPack(menuHints[menuIndex]);
          for (int i = 0; i < menuIndexes[menuIndex]; i++) {
            Sprite.charActors[menuIndex].setPaletteData(i,
                BaseCanvas.readEntry(i));
          }
          BaseCanvas.closePack();
        }
        break;
      }
      case 53:
        Sprite.initLevel();
        sceneLayer = new ButtonStyle(Sprite.actors[21], 0, 0);
        sceneLayer.setAnimation(1, -1);
        createOverlayImages();
        initMinimap();
        bufferC = 0;
        aborted = false;
        choiceMode = false;
        fpsVisible = 0;
        cacheReady = false;
        bufferA = 0;
        break;
      case 54:
        try {
          new StringBuffer().append("Lev : ").append(levelIndex);
          String path;
          BaseCanvas.saveRecord(path = (new StringBuffer()).append("/")
              .append(BaseCanvas.numberToString(flags[0])).toString(),
              1, 2 + levelIndex);
        } catch (Exception ioex) {
        }
        counterStates = new int[2];
        // Precondition: armorStyle must have been set again by the entity load in step 3, since
        // step 3 clears it first.
        if (Sprite.useAlternate) {
          activeCharacter = armorStyle.linked;
        } else {
          activeCharacter = armorStyle;
        }
        // Transition state and bestDist are reset here, with the maximum int standing for no
        // distance measured yet.
        transitionMode = 1;
        transitionTimer = 4;
        transitionDuration = 5;
        bestDist = Integer.MAX_VALUE;
        initSnow();
        bufferB = 0;
        setSelectionIndex(0);
        break;

      default:
        if (counter2 > 5 && counter2 < 35) {
          new StringBuffer().append("load obj sprite step ").append(
              counter2 - 5);
          Sprite.loadObjectSprite(counter2 - 5);
        } else if (counter2 > 35 && counter2 < 44) {
          new StringBuffer().append("*load char sprite step ").append(
              counter2 - 35);
          Sprite.loadCharSprite(counter2 - 35);
        } else if (counter2 > 44 && counter2 < 54) {
          final int menuIndex = counter2 - 44;

          new StringBuffer().append("load char mmap step ").append(menuIndex);
          if (Sprite.charLoaded[menuIndex] && Sprite.charRecolored[menuIndex]) {
            BaseCanvas.openPack(menuHints[menuIndex]);
            for (int i = 0; i < menuIndexes[menuIndex]; i++) {
              Sprite.charActors[menuIndex].setPaletteData(i,
                  BaseCanvas.readEntry(i));
            }
            BaseCanvas.closePack();
          }
        }

        break;
      } // end switch
    } else if (lives == 2 || lives == 3) {
      // A hero direction of 6 or 7 means the splash and menu assets are reloaded while the level
      // is unloaded.
      boolean noFlag = (heroDir == 6 || heroDir == 7);
      switch (counter2) {
      case 0:
        statusText = "ENTITIES --";
        try {
          // Failures during cleanup are ignored, so unloading always goes on to the next step.
          Sprite.entityList = null;
          Sprite.clearEntities();
          cinematicActors = null;
          cinematicObjects = null;
          Sprite.clearLists();
        } catch (Exception ex) {
        }
        break;
      case 1:
        statusText = "SPRITES --";
        Sprite.releaseSprites();
        break;
      case 2:
        statusText = "TILESETS --";
        mainSprite.release();
        mainSprite = null;
        if (boldStyle != null) {
          boldStyle.release();
          boldStyle = null;
          ButtonStyle.releaseLayer(0);
        }
        ButtonStyle.releaseLayer(1);
        // Phase 3 unloads and then restarts the level load: after the increment, counter2 becomes
        // 0 in phase 1. The rest of this step still runs before that.
        if (lives == 3) {
          lives = 1;
          counter2 = -1;
        }
        counterStates = null;
        if (noFlag) {
          BaseCanvas.openPack("/5");
          byte[] splashData = BaseCanvas.readEntry(0);
          backgroundImages[0] = Image.createImage(splashData, 0,
              splashData.length);
          BaseCanvas.closePack();
        }
        break;
      case 3:
      {
        if (noFlag) {
          loadMenuImages();
          BaseCanvas.openPack("/4");
          spriteSheets[16] = createSprite(15, 1, true, true);
          BaseCanvas.closePack();
          BaseCanvas.openPack("/7");

          Sprite.actors = new Actor[30];
          Sprite.actors[2] = createSprite(2, 1, true, true);
          BaseCanvas.closePack();

          needsReset = true;
          isTransitioning = false;
        }
      }

      break;
      }
    }

    // The finishing block below runs once, on the step where counter2 first reaches heroX.
    if (!skipRequested) {
      counter2++;
      if (counter2 >= heroX) {
        skipRequested = true;
        if (lives == 1 && alternate && !hasBonus) {
          restoreCharacterState();

        } else if (lives == 1 && levelIndex < 10 && hasBonus) {
          Sprite.stats[8] = LevelTable.values[levelIndex][1];
          Sprite.stats[11] = LevelTable.values[levelIndex][2];
          Sprite.stats[10] = LevelTable.values[levelIndex][3];
          Sprite.stats[2] = LevelTable.values[levelIndex][0];
          armorStyle.attributes[1] = Sprite.stats[2];
          armorStyle.attributes[2] = Sprite.stats[2];
          // Clears attributes 3 and 4 only when the stat copied into attribute 1 is positive.
          if (armorStyle.attributes[1] > 0) {
            armorStyle.attributes[4] = 0;
            armorStyle.attributes[3] = 0;
          }
        }

        else if (lives == 1 && !alternate && !hasBonus && levelIndex > 0) {
          try {
            loadProgress();
            updatePlayerState();
          } catch (Exception ex) {
          }
          // This shares the array reference without copying it, so later changes to Sprite.stats
          // also show in savedStats.
          Sprite.savedStats = Sprite.stats;
          Sprite.statsRestored = true;
        }
        System.gc();
        flags[53] = 0;
      }
    }
  }

  /**
   * Loads a sprite from the open pack.
   * 
   * @param index the entry to load
   * @param mask bitmask of the palettes to build
   * @param loadFrames build the images
   * @param finalize finish the sprite once done
   */
  static Actor createSprite(int index, int mask, boolean loadFrames,
      boolean finalize) {
    return createSpriteFull(index, mask, 0, 0, loadFrames, finalize);
  }

  /**
   * Loads a sprite from the open pack, applying the given mode to every
   * palette selected by the mask.
   */
  static Actor createSpriteFull(int index, int mask, int mode, int c,
      boolean loadFrames, boolean finalize) {
    Actor output = new Actor();
    output.load(BaseCanvas.readEntry(index), 0);
    int i = 0;
    while ((mask >> i) != 0) {
      if (((mask >> i) & 0x01) != 0) {
        if (mode != 0 && mode == 1) {
          output.remapPalette(i, c);
        } else if (mode != 0 && mode == 2) {
          output.buildFlipped(i);
        }

        if (loadFrames) {
          output.buildImage(i, 0, -1, -1);
        }
      }
      i++;
    }
    // finishLoading runs only when frames were built and finalize is set.
    if (loadFrames && finalize) {
      output.finishLoading();
    }
    return output;
  }

  /** Load the sounds! */
  private static void loadSoundEngine() {
    statusText = "-- LOAD SOUND ENGINE --";
    // Any failure is swallowed, so the game runs on without sound. Sound count 22 must match in
    // both the init call and the loop.
    try {
      BaseCanvas.openSoundPack("/0");
      ButtonStyle.initSounds(22);
      ButtonStyle.setVolume(100);
      for (int i = 0; i < 22; i++) {
        ButtonStyle.loadSound("/3", i);
      }
    } catch (Exception ex) {
    }
  }

  private static void loadMenuImages() {
    BaseCanvas.openPack("/8");
    focusWidget = createSprite(0, 1, true, true);
    BaseCanvas.closePack();
    BaseCanvas.openPack("/9");
    // Writes palette data 0 to 7 from this pack into the menu sprite.
    for (int i = 0; i < 8; i++) {
      focusWidget.setPaletteData(i, BaseCanvas.readEntry(i));
    }
    BaseCanvas.closePack();

    listPanel = new ButtonStyle(focusWidget, 0, 0);
  }

  private static void setHint(int target, int id, boolean highlight) {
    hintId = id;
    hintTarget = target;
    isMoving = highlight;
  }

  private static void drawStatus(Graphics graphics) {
    if (isMoving) {
      BaseCanvas.setColor(0xFF000000);
      BaseCanvas.fillRect(0, BaseCanvas.getScreenHeight()
          - 20, BaseCanvas.getScreenWidth(), 20);
    }
    if (spriteSheets[3] != null) {
      spriteSheets[3].setPalette(0);
      // A value of -1 hides this side of the status bar, and -2 draws a fixed frame instead of
      // text.
      if (hintId != -1) {
        if (hintId == -2) {
          spriteSheets[9].drawFrame(BaseCanvas.graphics, 13, 0, BaseCanvas.getScreenHeight(), 0);
        } else {
          drawText(spriteSheets[3], graphics,
              lookupText(hintId), 3, BaseCanvas.getScreenHeight() + 1, 20 | 16);
        }
      }
      if (hintTarget != -1) {
        if (hintTarget == -2) {
          spriteSheets[9].drawFrame(BaseCanvas.graphics, 12, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight(), 0);
        } else {
          drawText(spriteSheets[3], graphics,
              lookupText(hintTarget), BaseCanvas.getScreenWidth() - 3, BaseCanvas.getScreenHeight() + 1, 24 | 16);
        }

      }
    }
  }

  private static void showLabelById(int id) {
    menuMode = 0;
    lastKey = id;
    currentLabel = lookupText(id);

    // Text wraps at 190 pixels. coins then holds the wrapped text height, which drawDialog uses to
    // choose the frame size.
    currentLabel2 = wrapString(spriteSheets[3], currentLabel, 190);
    measureText(spriteSheets[3], currentLabel2);
    coins = Actor.getTextHeight();
    cacheFlag = true;
    gameOver = true;
  }

  private static void showLabel(String label) {
    menuMode = 0;
    lastKey = -1;
    currentLabel = label;

    currentLabel2 = wrapString(spriteSheets[3], currentLabel, 190);
    measureText(spriteSheets[3], currentLabel2);
    coins = Actor.getTextHeight();
    cacheFlag = true;
    gameOver = true;
  }

  private static void showLabelWithChoice(int id, int defaultChoice,
      boolean allowCancel) {
    menuMode = 1;
    GameScreen.allowCancel = allowCancel;
    lastKey = id;
    currentLabel = lookupText(id);

    choice = defaultChoice;
    GameScreen.defaultChoice = defaultChoice;

    currentLabel2 = wrapString(spriteSheets[3], currentLabel, 190);

    measureText(spriteSheets[3], currentLabel2);
    coins = Actor.getTextHeight();
    cacheFlag = true;
    gameOver = true;
  }

  /**
   * Reacts to the key pressed while a label is shown: toggles the choice,
   * confirms it or, where allowed, cancels it.
   */
  private static void handleInput() {
    int k = BaseCanvas.getKey();
    if (menuMode == 1
        && (k == 2 || k == 14
            || k == 1 || k == 8)) {
      handleInputChoice();
      // Any up or down key flips the choice between 0 and 1.
      choice = (choice + 1) % 2;
      cacheFlag = true;
    }
    if (k == 18 || k == 5
        || k == 11) {
      playIntroCue();
      dirty3 = true;
      gameOver = false;
    }
    if (menuMode == 1 && allowCancel) {
      if (k == 19) {
        playOutroCue();
        dirty3 = true;
        gameOver = false;
        // A choice of 2 marks a cancel. It is possible only when allowCancel was set for this
        // label.
        choice = 2;
      }
    }
    // Checked last, so a reset overrides any choice made on this key.
    if (BaseCanvas.choiceReset) {
      choice = defaultChoice;
    }
  }

  private static void drawDialog(Graphics graphics) {
    int dy = 160, w;
    if (menuMode == 0) {
      // Text taller than 50 uses the larger frame, moved down by 25.
      if (coins > 50) {
        dy += 25;
        spriteSheets[9].drawFrame(BaseCanvas.graphics, 202, BaseCanvas.getScreenWidth() >> 1,
            (BaseCanvas.getScreenHeight() >> 1) + 25, 0);
      } else {
        spriteSheets[9].drawFrame(BaseCanvas.graphics, 152, BaseCanvas.getScreenWidth() >> 1,
            (BaseCanvas.getScreenHeight() >> 1), 0);
      }

      drawText2(spriteSheets[3], graphics, currentLabel2,
          BaseCanvas.getScreenWidth() >> 1, dy, 3);
    } else if (menuMode == 1) {
      int h = 87;
      if (coins > 60) {
        dy += 30;
        h += 7;
        spriteSheets[9].drawFrame(BaseCanvas.graphics, 235, BaseCanvas.getScreenWidth() >> 1,
            (BaseCanvas.getScreenHeight() >> 1) + 30, 0);
        w = spriteSheets[9].getFrameHeight(235);
      } else if (coins > 30) {
        dy += 25;
        h += 7;
        spriteSheets[9].drawFrame(BaseCanvas.graphics, 202, BaseCanvas.getScreenWidth() >> 1,
            (BaseCanvas.getScreenHeight() >> 1) + 25, 0);
        w = spriteSheets[9].getFrameHeight(202);
      } else {
        spriteSheets[9].drawFrame(BaseCanvas.graphics, 152, BaseCanvas.getScreenWidth() >> 1,
            (BaseCanvas.getScreenHeight() >> 1), 0);
        w = spriteSheets[9].getFrameHeight(152);
      }
      // Worked example: when coins is 30 or less, h is 87 and dy is 160, so dyc is 117. The first
      // answer line then lands at 106 plus half the frame height.
      int dyc = dy - (h >> 1);
      spriteSheets[3].setPalette(0);

      drawText2(spriteSheets[3], graphics, currentLabel2,
          BaseCanvas.getScreenWidth() >> 1, dyc + 3, 3);
      dy = dyc + ((h >> 1) + (w >> 1) - h + 23 + 2 + 8);
      measureText(spriteSheets[3], lookupText(6));
      int h2 = lineHeightOf(spriteSheets[3])
          + 3;
      // highlight bar behind the selected answer
      BaseCanvas.setColor(0x222222);
      BaseCanvas.fillRect(Renderable.DIALOG_X + 1,
          -2 + dy - (h2 >> 1) + (choice == 0 ? 21 : 0), 209, h2);
      // Palette 1 marks the selected answer and palette 5 the other.
      spriteSheets[3].setPalette(choice == 1 ? 1 : 5);
      drawText(spriteSheets[3], graphics,
          lookupText(6),
          BaseCanvas.getScreenWidth() >> 1, dy, 3);
      dy += 21;
      spriteSheets[3].setPalette(choice == 0 ? 1 : 5);
      drawText(spriteSheets[3], graphics,
          lookupText(7),
          BaseCanvas.getScreenWidth() >> 1, dy, 3);
    }

  }

  private static void layoutChoices() {
    if (menuMode == 1) {
      int dy = 160, w;
      if (coins > 60) {
        dy += 30;
        dy -= 7;
        w = spriteSheets[9].getFrameHeight(235);
      } else if (coins > 30) {
        dy += 25;
        dy -= 7;
        w = spriteSheets[9].getFrameHeight(202);
      } else {
        w = spriteSheets[9].getFrameHeight(152);
      }
      dy = dy + ((w >> 1) - 87 + 23 + 2 + 8);
      // arrows bob up and down over time
      int f = 23 + BaseCanvas.fixedToInt(
          2 * BaseCanvas.sin(elapsedTime >> 1));
      // 9999 means no earlier position exists. Otherwise the arrows are also drawn at last frame's
      // offset before the current ones.
      if (blinkOffset != 9999) {
        spriteSheets[9].drawFrame(BaseCanvas.graphics, 158, BaseCanvas.getScreenWidth() >> 1,
            dy - blinkOffset, 0);
      }
      spriteSheets[9].drawFrame(BaseCanvas.graphics, 154, BaseCanvas.getScreenWidth() >> 1, dy
          - f, 0);
      dy += 17;

      if (blinkOffset != 9999) {
        spriteSheets[9].drawFrame(BaseCanvas.graphics, 156, BaseCanvas.getScreenWidth() >> 1,
            dy + blinkOffset, 0);
      }
      spriteSheets[9].drawFrame(BaseCanvas.graphics, 139, BaseCanvas.getScreenWidth() >> 1, dy
          + f, 0);
      blinkOffset = f;
    }
  }

  private static void draw(Graphics graphics) {
    // The hint state is saved, replaced for the dialog bar, and restored afterwards, so the status
    // bar behind the dialog keeps its own hints.
    int tempp = hintId;
    int tempp2 = hintTarget;
    boolean noting = isMoving;
    if (menuMode == 1) {
      if (allowCancel) {
        setHint(2, 0, false);
      } else {
        setHint(-1, 0, false);
      }
    } else {
      setHint(-1, 1, false);
    }
    drawStatus(graphics);
    setHint(tempp2, tempp, noting);
  }

  /**
   * Fills the list with the given entries and sets up scrolling.
   */
  private static void setItemList(int index, int[] pRoom, int max) {
    // entryKeys must have room for every entry in pRoom.
    itemCount = pRoom.length;
    for (int i = 0; i < itemCount; i++) {
      entryKeys[i] = pRoom[i];
    }
    setScroll(index, max);
  }

  private static void initMenu() {
    setItemList(0, fogTable, 7);
    // Key 70 is removed and the rest shifted up, while key 41 is only marked and keeps its slot.
    if (moveCount == 0) {
      removeItem(70, true);
    }
    if (flags[56] == 0) {
      removeItem(41, false);
    }
  }

  private static void computeItemCount() {
    baseValue = selectionIndexes[5];

    itemCount = 0;
    for (int i = 0; i < 10; i++) {
      for (int k = 2; k < levelTable[i].length; k++) {
        if (levelTable[i][k] > 0 && flags[levelTable[i][k]] == 0) {
          itemCount = i;
          break;
        }
      }
      if (itemCount != 0) {
        break;
      }
    }
    if (itemCount == 0) {
      itemCount = 10;
    }
  }

  /**
   * Sets the selected item and scrolls so that it is visible.
   */
  private static void setScroll(int index, int max) {
    bonusCount = 0;
    visibleRows = max;
    // A negative index selects row 0, and a saved row beyond itemCount falls back to 0.
    bonus2 = index < 0 ? 0 : selectionIndexes[index];

    if (bonus2 > itemCount) {
      bonus2 = 0;
    }

    // Scrolls so the selected row is the last visible one. For example, with 7 rows and row 9
    // selected, bonusCount is 3 and rows 3 to 9 show.
    if (bonus2 > visibleRows - 1) {
      bonusCount = bonus2
          - (visibleRows - 1);
    }
  }

  /**
   * Marks the entries with the given key; if flag is set, they are also
   * removed by shifting the following entries down.
   */
  private static void removeItem(int key, boolean flag) {
    boolean needsCheck = false;
    for (int i = 0; i < itemCount; i++) {
      if (entryKeys[i] == key) {
        // Matching keys get their top bit set, which marks them.
        entryKeys[i] |= 0x80000000;
        if (flag) {
          needsCheck = true;
        }
      }
      // Once a match is found, each following entry moves down by one. This reads
      // entryKeys[itemCount], so the array needs at least itemCount + 1 slots.
      if (needsCheck) {
        entryKeys[i] = entryKeys[i + 1];
      }
    }
    if (needsCheck) {
      // Only one entry is dropped, however many keys matched.
      --itemCount;
      if (bonus2 > itemCount) {
        bonus2 = 0;
      }
      if (bonus2 > visibleRows - 1) {
        bonusCount = bonus2
            - (visibleRows - 1);
      }
    }
  }
}
