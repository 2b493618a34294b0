import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Drawable, Renderable {
    static Screen loader;
    static int counter = 0;
    static int defaultLevel = 3;
    static int cursorY2;
    static int cursorRow2;
    static short[] eventCodes;
    public static int gameState2;
    public static int screenState;
    public static int seed;
    public static boolean isPaused;
    public static boolean firstFrame;
    public static int frameCount2;
    public static int elapsedTime;
    static boolean dirty2;
    public static int lives;
    public static int counter2;
    public static int heroX;
    public static int heroDir;
    public static int heroFrame;
    public static boolean cinematicEnded;
    public static boolean skipRequested;
    public static boolean drawEnabled;
    public static boolean clearBackground;
    public static String statusText;
    public static boolean gameOver;
    public static int lastKey;
    public static int coins;
    public static int bonusCount;
    public static int itemCount;
    public static int visibleRows;
    public static int subState;
    public static int ammo;
    public static int blinkOffset;
    public static int[] levelData;
    static int savedCursorRow;
    static int lastY;
    static int lastX;
    static int cinematicCount;
    static int backgroundCount;
    public static boolean inMenu;
    public static Image[] backgroundImages;
    public static Actor[] spriteSheets;
    public static byte[] cinematicData;
    public static Actor focusWidget;
    public static ButtonStyle listPanel;
    public static int animTimer;
    public static int bounceCount;
    public static Sprite cursorSprite;
    public static Sprite armorStyle;
    public static int sheetIndex;
    static boolean cacheFlag;

    // Fills eventCodes with the line count at [0], followed by each line's end index and pixel width.
    static short[] computeLineBreaks(Actor actor, String text, int maxWidth) {
        int textLen = text.length();
        short lineWidth = 0;
        short lineIndex = 1;
        short lastSpaceEnd = 0;
        boolean inLine = false;
        short charWidthSinceLastBreak = 0;
        boolean italicAccum = actor.bold;

        for (int pos = 0; pos < textLen; pos++) {
            int ch;
            if ((ch = text.charAt(pos)) == ' ') {
                lineWidth += actor.spaceWidth;
                lastSpaceEnd = (short) pos;
                inLine = true;
                charWidthSinceLastBreak = 0;
                if (lineWidth > maxWidth) {
                    inLine = false;
                    int scan = lastSpaceEnd;
                    // Trailing spaces are removed from the stored width so alignment ignores them.
                    while (scan >= 0 && text.charAt(scan) == ' ') {
                        scan--;
                        lineWidth -= actor.spaceWidth;
                    }
                    for (; lastSpaceEnd < textLen && text.charAt(lastSpaceEnd) == ' '; lastSpaceEnd++) {
                    }
                    // lastSpaceEnd now points at the first non-space after the run. Stepping back
                    // one lets the loop's pos++ land on it, and the stored break index is that
                    // character.
                    pos = --lastSpaceEnd;
                    eventCodes[lineIndex++] = (short) (lastSpaceEnd + 1);
                    eventCodes[lineIndex++] = lineWidth;
                    lineWidth = 0;
                }
            } else if (ch == '\\') {
                // A backslash consumes the next character. Only "\^" has an effect: it toggles the
                // one-pixel-per-glyph widening.
                pos++;
                if (text.charAt(pos) == '^') {
                    italicAccum = !italicAccum;
                }
            } else if (ch == '\n') {
                eventCodes[lineIndex++] = (short) pos;
                eventCodes[lineIndex++] = lineWidth;
                lineWidth = 0;
                charWidthSinceLastBreak = 0;
            } else {
                if (ch < ' ') {
                    // Control code 1 hides itself and the next character at zero width. Code 2
                    // measures the next character as is, skipping the overflow check and mapChar.
                    if (ch == 1) {
                        pos++;
                        continue;
                    }
                    if (ch != 2) {
                        continue;
                    }
                    pos++;
                    ch = text.charAt(pos);
                } else {
                    // This character overflows the line. Stepping back over isPunctuation
                    // characters sets the break before the nearest non-punctuation character. That
                    // character and its punctuation carry onto the new line together, so the line
                    // does not start with punctuation alone. The pos-- lets the loop's pos++
                    // revisit the break character.
                    if (lineWidth > maxWidth) {
                        if (text.charAt(pos) != '.' && text.charAt(pos) != '?' && text.charAt(pos) != '!' && text.charAt(pos) != ','
                                && text.charAt(pos) != '\u3002' && text.charAt(pos) != '\uff0c' && text.charAt(pos) != '\u2026'
                                && text.charAt(pos) != '\u2026' && text.charAt(pos) != '\uff1b' && text.charAt(pos) != '\uff01'
                                && text.charAt(pos) != '\uff1a' && text.charAt(pos) != '\u201c' && text.charAt(pos) != '\u201d') {
                            while (--pos >= 0 && isPunctuation(text.charAt(pos))) {
                            }
                            eventCodes[lineIndex++] = (short) pos;
                            pos--;
                            eventCodes[lineIndex++] = lineWidth;
                            lineWidth = 0;
                            charWidthSinceLastBreak = 0;
                            continue;
                        }
                        while (--pos >= 0 && isPunctuation(text.charAt(pos))) {
                        }
                        eventCodes[lineIndex++] = (short) pos;
                        pos--;
                        eventCodes[lineIndex++] = lineWidth;
                        lineWidth = 0;
                        charWidthSinceLastBreak = 0;
                        continue;
                    }
                    if (ch < 255) {
                        ch = actor.mapChar(ch);
                    }
                }
                int popWidth;
                // Characters above 255 use the fixed glyphWidth(). Codes past the font's range are
                // measured as glyph 0.
                if (ch > 255) {
                    popWidth = glyphWidth();
                } else {
                    if (ch > actor.maxCharCode()) {
                        ch = 0;
                    }
                    popWidth = actor.getCharWidth(ch, 0) + actor.charSpacing;
                    if (italicAccum) {
                        popWidth++;
                    }
                }
                charWidthSinceLastBreak += popWidth;
                // The line overflows and a space was seen since the last break, so the break goes
                // right after that space. The stored width drops the trailing spaces and the
                // partial word that moves down. For example, 100 px minus 30 px of word gives 70
                // px. Setting pos to the space makes the next pass start at the word.
                if ((lineWidth += popWidth) > maxWidth && inLine) {
                    inLine = false;
                    int scan = lastSpaceEnd;
                    while (scan >= 0 && text.charAt(scan) == ' ') {
                        scan--;
                        lineWidth -= actor.spaceWidth;
                    }
                    eventCodes[lineIndex++] = (short) (lastSpaceEnd + 1);
                    eventCodes[lineIndex++] = (short) (lineWidth - charWidthSinceLastBreak);
                    lineWidth = 0;
                    pos = lastSpaceEnd;
                }
            }
        }
        // This records the unfinished last line. If the text ends exactly on a break, no empty
        // line is added, and empty text gives a count of 0.
        if (lineWidth != 0) {
            eventCodes[lineIndex++] = (short) textLen;
            eventCodes[lineIndex++] = lineWidth;
        }
        eventCodes[0] = (short) (lineIndex / 2);
        return eventCodes;
    }

    private static String wrapString(Actor actor, String s, int width) {
        String result = "";
        int lastBreak = 0;
        short[] breaks = computeLineBreaks(actor, s, width);
        for (int i = 0; i < breaks[0]; i++) {
            // A newline goes between segments unless the next segment already starts with the '\n'
            // that caused its break.
            if (lastBreak != 0 && s.charAt(lastBreak) != '\n') {
                result = new StringBuffer().append(result).append("\n").toString();
            }
            result = new StringBuffer().append(result).append(s.substring(lastBreak, breaks[(i << 1) + 1])).toString();
            lastBreak = breaks[(i << 1) + 1];
        }
        return result;
    }

    static void drawWrappedLines(Actor a, Graphics g, String text, short[] breaks,
                                 int x, int y, int startLine, int maxLines, int align) {
        int lineStep;
        int totalBreaks = breaks[0];
        cursorY2 = a.textStyle;
        // -1 means all lines from startLine. The count is clamped so it never runs past the last
        // break.
        if (maxLines == -1) {
            maxLines = totalBreaks;
        }
        if (startLine + maxLines > totalBreaks) {
            maxLines = totalBreaks - startLine;
        }
        int step = (lineStep = lineHeightOf(a));
        // The align bits follow the Graphics anchors: 32 BOTTOM, 2 VCENTER, 8 RIGHT, 1 HCENTER. 43
        // is their union. The block is shifted so the anchor applies to the whole block.
        if ((align & 32) != 0) {
            y -= step * (maxLines - 1);
        } else if ((align & 2) != 0) {
            y -= step * (maxLines - 1) >> 1;
        }
        cursorRow2 = cursorY2;
        int idx = 0;
        int lastLine = startLine;
        while (lastLine < totalBreaks && idx <= maxLines - 1) {
            Actor.rangeStart = lastLine > 0 ? breaks[(lastLine - 1) * 2 + 1] : 0;
            Actor.rangeEnd = breaks[lastLine * 2 + 1];
            // Text from a break at '\n' would start with that newline, so it is skipped.
            if (Actor.rangeStart < text.length() && text.charAt(Actor.rangeStart) == '\n') {
                Actor.rangeStart++;
            }
            int drawX = x;
            int drawY = y + idx * lineStep;
            if ((align & 43) != 0) {
                if ((align & 8) != 0) {
                    // breaks[(line+1)*2] is the pixel width stored for this line.
                    drawX -= breaks[(lastLine + 1) * 2];
                } else if ((align & 1) != 0) {
                    drawX -= breaks[(lastLine + 1) * 2] >> 1;
                }
                if ((align & 32) != 0) {
                    drawY -= lineHeightOf(a);
                } else if ((align & 2) != 0) {
                    drawY -= lineHeightOf(a) >> 1;
                }
            }
            drawText(a, g, text, drawX, drawY, 0);
            idx++;
            lastLine++;
        }
        // The range fields are static and shared by every drawText call, so they are reset once
        // drawing ends.
        Actor.rangeStart = -1;
        Actor.rangeEnd = -1;
        cursorY2 = cursorRow2;
    }

    private static void drawText2(Actor actor, Graphics g, String text, int x, int y, int mode) {
        drawTextBlock(actor, g, text, x, y, mode, 0, text.length());
    }

    private static void drawTextBlock(Actor actor, Graphics g, String text, int x, int y, int mode, int start, int end) {
        int[] lineStarts = new int[500];
        int nLines = Actor.indexSeparators(text, start, end, '\n', lineStarts);
        // This uses one more pixel of spacing than drawWrappedLines. lineStarts caps the text at
        // 500 separator entries.
        int lineStep = lineHeightOf(actor) + 1;
        if ((mode & 32) != 0) {
            y -= lineStep * (nLines - 1);
        } else if ((mode & 2) != 0) {
            y -= (lineStep * (nLines - 1)) >> 1;
        }
        for (int i = 0; i < nLines; i++) {
            Actor.rangeStart = lineStarts[i] + 1;
            Actor.rangeEnd = lineStarts[i + 1];
            drawText(actor, g, text, x, y + (i * lineStep), mode);
        }
        Actor.rangeStart = -1;
        Actor.rangeEnd = -1;
    }

    private static void resetState2() {
        gameState2 = -1;
        seed = -1;
        isPaused = false;
        firstFrame = true;
        frameCount2 = 0;
        elapsedTime = 0;
    }

    /**
     * This only queues the switch; updateFrame carries it out after the current frame.
     */
    private static void setNextState(int stateId) {
        seed = stateId;
        isPaused = true;
    }

    private void runState(int cmd) throws InterruptedException {
        switch (screenState) {
            case 1:
                initLoadingScreen(cmd);
                return;
            case 2:
                handleMapState(cmd);
                return;
            case 3:
                handleOptionsState(cmd);
                return;
            case 4:
                handleLoadingState(cmd);
                return;
            case 6:
                handleLevelSelect(cmd);
                return;
            case 7:
                handleLevelList(cmd);
                return;
            case 8:
                handleTitleScreen(cmd);
                return;
            case 9:
                handleSettingsScreen(cmd);
                return;
            case 10:
                handleLevelScreen(cmd);
                return;
            case 12:
                handleSoundScreen(cmd);
                return;
            case 13:
                handleSlotScreen(cmd);
                return;
            case 14:
                handleSaveScreen(cmd);
                return;
            case 15:
                handleMapScreen(cmd);
                return;
            case 17:
                handleGameScreen(cmd);
                return;
            case 18:
                handleAboutScreen(cmd);
                return;
            case 23:
                handleTitleState(cmd);
                return;
            default:
                new StringBuffer().append("State [").append(screenState).append("] is undefined.");
                return;
        }
    }

    private void updateFrame() {
        try {
            int w = getWidth();
            int h = getHeight();
            // When the screen is wider than tall, only the warning is drawn. dirty2 makes the
            // first portrait frame cycle hideNotify and showNotify.
            if (w > h) {
                dirty2 = true;
                try {
                    drawLandscapeWarning(graphics, w, h);
                } catch (Exception ignored) {
                }
                return;
            }
            if (dirty2) {
                dirty2 = false;
                hideNotify();
                showNotify();
            }
            // runState commands: 0 enters a state, 1 updates it, 2 draws it, 3 leaves it.
            if (firstFrame) {
                firstFrame = false;
                runState(0);
                blinkOffset = 9999;
                cacheFlag = true;
            }
            animTimer += frameTime;
            // In dialog mode the screen is redrawn only when flagged, or every 2000 ms of
            // accumulated frameTime.
            if (animTimer > 2000) {
                animTimer = 0;
                cacheFlag = true;
            }
            if (gameOver) {
                handleInput();
                if (cacheFlag || forceRedraw) {
                    runState(2);
                    cacheFlag = false;
                    if (gameOver) {
                        drawDialog(graphics);
                        draw(graphics);
                    }
                }
                if (gameOver) {
                    layoutChoices();
                }
                // The update resumes in the same frame in which the dialog closes.
                if (!gameOver) {
                    resetKeys();
                    runState(1);
                }
            } else {
                runState(1);
                if (!gameOver) {
                    runState(2);
                    drawStatus(graphics);
                }
            }
            // Switching is deferred to the end of the frame. The old state gets runState(3) before
            // screenState changes, and gameState2 keeps the previous state.
            if (isPaused) {
                runState(3);
                isPaused = false;
                firstFrame = true;
                gameState2 = screenState;
                screenState = seed;
                seed = -1;
            }
            frameCount2++;
            elapsedTime += frameTime;
            updateTrackFade();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void drawLandscapeWarning(Graphics g, int sw, int sh) {
        try {
            g.setColor(0);
            g.setClip(0, 0, sw, sh);
            g.fillRect(0, 0, sw, sh);
            g.setColor(0xFFFFFF);
            int cx = sw >> 1;
            int cy = sh >> 1;
            // Anchor 17 is HCENTER | TOP. The four lines sit 20 px apart around the screen centre.
            g.drawString("The game is not supported", cx, cy - 30, 17);
            g.drawString("in landscape mode.", cx, cy - 10, 17);
            g.drawString("Please switch your phone", cx, cy + 10, 17);
            g.drawString("to portrait mode.", cx, cy + 30, 17);
        } catch (Exception ignored) {
        }
    }

    private static void enterState(int mode) {
        skipRequested = false;
        cinematicEnded = true;
        counter2 = 0;
        lives = mode;
        statusText = "";
        boolean autoAdvance;
        switch (lives) {
            case 0:
                heroX = 26;
                autoAdvance = true;
                inMenu = autoAdvance;
                break;
            case 1:
                // Mode 1 drops references to these resources so they can be released.
                backgroundImages[0] = null;
                spriteSheets[16] = null;
                listPanel = null;
                focusWidget = null;
                Sprite.activeCount = 0;
                heroX = 55;
                autoAdvance = false;
                inMenu = autoAdvance;
                break;
            case 2:
                heroX = 4;
                // Mode 2 enables inMenu only when the pending target heroDir is 6 or 7.
                autoAdvance = heroDir == 7 || heroDir == 6;
                inMenu = autoAdvance;
                break;
            default:
                break;
        }
        drawEnabled = true;
        clearBackground = true;
    }

    /**
     * This advances only once the cinematic has ended and a skip was requested. When heroFrame is
     * nonzero, key 11 or 5 must also be held. Keys are reset on every path so a press counts once.
     */
    private static boolean tryAdvance() {
        if (cinematicEnded && skipRequested) {
            if (heroFrame != 0 && !isKeyPressed(11) && !isKeyPressed(5)) {
                resetKeys();
                return false;
            }
            bounceCount = 10;
            setNextState(heroDir);
            cinematicEnded = false;
            heroDir = -1;
            resetKeys();
            return true;
        }
        resetKeys();
        return false;
    }

    private static void loadSpriteSheet(byte[] data) {
        int pos;
        // The pool is allocated once and kept across loads.
        if (Sprite.pool == null) {
            Sprite.pool = new Sprite[15];
        }

        pos = 0;
        cursorSprite = Sprite.create(new int[]{3, -1, 0, 0, 0});
        Sprite.create(new int[]{-2, -3, 0, 0, 0});
        while (pos < data.length) {
            // Each record is little-endian 16-bit words. Word 4, at bytes 8 and 9, gives the count
            // of extra words, so the record spans count + 5 words. For example, 0x03 0x00 gives 8
            // words, or 16 bytes.
            int count = (((data[pos + 8 + 1] & 255) << 8) | (data[pos + 8] & 255)) + 5;
            int[] frameData = new int[count];
            for (int j = 0; j < count; j++) {
                frameData[j] = ((data[pos + 1] & 255) << 8) | (data[pos] & 255);
                pos += 2;
            }
            Sprite.create(frameData);
        }
        armorStyle.linked = Sprite.fromPool(sheetIndex);
    }

    // Splits each byte into its high and low nibble.
    private static void unpackNibbles(byte[] packed) {
        cinematicData = new byte[packed.length << 1];
        int pos = 0;
        for (int i = 0; i < packed.length; i++) {
            // The high nibble goes first. Masking with 15 undoes sign extension: (byte)0xA7 >> 4
            // is -6, and -6 & 15 is 10, then the low nibble is 7.
            cinematicData[pos++] = (byte) ((packed[i] >> 4) & 15);
            cinematicData[pos++] = (byte) (packed[i] & 15);
        }
    }

}
