import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state lives in static fields, so every instance of this screen shares it. The loader
 * below runs one step per call and relies on these fields keeping their values between calls.
 *
 * Screen handlers are driven by step: 0 prepares, 1 reads keys and updates, 2 paints. Where
 * present, 3 stores the cursor position or releases images.
 */
public final class GameScreen extends BaseCanvas implements Drawable, Renderable {
	
	static Screen font;
        
        /**
         * When this is true, drawTextLines treats a backslash followed by a digit as a style
         * switch.
         */
        public static boolean escapesEnabled = false;

	/**
	 * These are outputs of measureText: the widest line in pixels and the total height.
	 */
	static int textWidth = 0;

	static int textHeight = 0;

	/**
	 * These are extra pixels added between lines, on top of the actor's lineHeight.
	 */
	static int lineGap = 3;

	/**
	 * This is subtracted from the width of the last measured line only.
	 */
	static int trailingSpacing = 1;

	static int savedTextStyle;

	static int textStyle;

	static short lineBreakBuffer[] = new short[500];

	public static int previousState;

	public static int screenState;

	public static int pendingState;

	public static boolean stateChangePending;

	public static boolean firstFrame;

	public static int frameCount;

	public static int elapsedTime;

	static boolean wasLandscape;

	public static int loadPhase;

	public static int progress;

	public static int loadStepCount;

	public static int nextLoadPhase;

	public static int stateAfterLoad;

	public static int loadingScreenType;

	public static boolean canAdvance;

	public static boolean finished;

	public static boolean drawEnabled;

	public static boolean clearBackground;

	public static String loadingText;

	public static String statusText;

	public static int leftHintId = -1;

	public static int rightHintId = -1;

	public static boolean hintBarFilled = false;

	public static boolean dialogShown = false;

	public static boolean dialogClosed = false;

	public static int dialogMode;

	public static int dialogId;

	public static String currentLabel;

	public static int choice;

	public static boolean allowCancel;

	public static int dialogTextHeight;

	public static int defaultChoice;

	public static int selectionIndexes[] = new int[8];

	public static int entryKeys[] = new int[20];

	public static int selectedIndex;

	public static int bonusCount;

	public static int itemCount;

	public static int visibleRows;

	public static int subState;

	public static int lastArrowOffset = 9999;

	public static final int mainMenuEntries[] =
	{ 70, 42, 41, 48, 49, 51, 54 };

	public static final int levelTable[][] =
	{
	{ 0, 56, -1 },
	{ 1, 29, 56 },
	{ 2, 30, 56 },
	{ 3, 31, 56 },
	{ 4, 32, 29, 30, 31, 67 },
	{ 5, 33, 29, 30, 31, 67 },
	{ 6, 34, 29, 30, 31, 67 },
	{ 7, 35, 32, 33, 34, 68 }, { 8, 36, 35 }, { 9, 57, 36 }, { 10, -1, 57 }, { 11, -1, 57 }, { 12, -1, 57 }, { 13, -1, 57 } };

	public static final int baseLevels[] =
	{ -1, 10, 10, 10, 11, 11, 11, -1, -1, 12, -1, -1, -1, -1 };

	public static final int characterTable[][] =
	{
	{ 204, 0 },
	{ 205, 1 },
	{ 206, 2 }, { 207, 3 } };

	public static final int idleAnimations[] =
	{ 15, 2, 20, 4, 159, 2, 31, 2, 65, 1 };

	public static final int helpIconFrames[] =
	{ 15, 34, 42, 52, 61, 71 };

	public static final int pauseMenuEntries[] =
	{ 71, 25, 49, 52, 40, 54 };

	public static final int onOffEntries[] =
	{ 30, 31 };

	public static final int difficultyEntries[] =
	{ 57, 58, 59 };

	public static final int optionsEntries[] =
	{ 25, 56, 63 };

	public static final int validLocales[] =
	{ 0 };

	static int loopingTrack = -1;

	static int musicRestartTimer = 0;

	static short stoppedTracks[] = new short[128];

	static int cinematicCount;

	static short cinematicIds[];

	static byte trackCueCounts[];

	static int cueCount;

	static short cueStarts[];

	static byte scriptData[];

	static boolean cueActive[];

	static int cueDelay[];

	static byte cueTypes[];

	static byte cueFlags[];

	static int colorTable[];

	static int scriptPos[];

	static int scriptEnd[];

	static int deltaX[];

	static int deltaY[];

	static Sprite cinematicActors[];

	static Sprite cinematicObjects[];

	static int trackCueCount;

	static int trackCueStart;

	static boolean cinematicFound;

	static Sprite currentActor;

	static Sprite currentObject;

	static int choicePromptTimer;

	public static boolean sweepVisible = true;

	public static int sweepY;

	public static Image sweepImage = null;

	public static final int doorMarkerColors[] =
	{ 0xC51D1D, 0xFFA020, 0xFFA020, 0xA01818 };

	public static final int alertMarkerColors[] =
	{ 0xC51D1D, 0x32FA32, 0x32FA32, 0xA01818 };

	public static final int defaultMarkerColors[] =
	{ 0xC51D1D, 0xFF2424, 0xFF2424, 0xA01818 };

	public static final int heroMarkerColors[] =
	{ 0x346B38, 0xFFFFFF, 0xFFFFFF, 0x234425 };

	public static final int bigMarkerColors[] =
	{ 0, 0xFF0000 };

	public static int cameraX;

	public static int cameraY;

	public static int lastTileX;

	public static int lastTileY;

	public static int maxCameraX;

	public static int maxCameraY;

	public static int bufferPixels[];

	public static int clipRect[] = new int[4];

	public static int intersectRect[] = new int[4];

	public static int bufferWidth;

	public static int bufferHeight;

	static int minimapX = 182;

	static int clipLeft;

	static int clipTop;

	static int clipWidth;

	static int clipHeight;

	public static byte collisionMap[];

	public static byte walkableMap[];

	static int weatherStarX[] = new int[32];

	static int weatherStarY[] = new int[32];

	static int weatherStarSpeed[] = new int[32];

	public static boolean cheatMode;

	public static boolean mute;

	public static int firstCodeProgress = 0;

	public static int firstCodeKeys[] =
	{ 8, 14, 13, 14, 9, 9 };

	public static int secondCodeProgress = 0;

	public static int secondCodeKeys[] =
	{ 12, 8, 10, 7, 8, 6 };

	public static int unlockAllCodeProgress = 0;

	public static int unlockAllCodeKeys[] =
	{ 12, 8, 10, 7, 8, 6 };

	public static int unlockCodeProgress = 0;

	public static int unlockCodeKeys[] =
	{ 8, 9, 8, 14, 10, 14 };

	public static boolean gamePaused;

	public static boolean inMenu;

	public static Image backgroundImages[];

	public static Actor spriteSheets[];

	public static Actor levelTileset;

	public static Actor backgroundTileset;

	public static byte tileAttributes[] = null;

	public static Actor characterSheet;

	public static ButtonStyle characterPreview;

	public static ButtonStyle bonusIcon;

	public static ButtonStyle cursorA;

	public static ButtonStyle cursorB;

	public static int textLineHeight;

	public static boolean hiddenBoundsSet;

	public static int hiddenBounds[] = new int[4];

	public static boolean hiddenScanStopped;

	public static int hiddenStopLeft;

	public static int hiddenStopTileY;

	public static int hiddenStopTop;

	public static ButtonStyle sceneLayer;

	public static boolean saveBeforeLoad = false;

	public static boolean canMove = true;

	public static boolean completionSavePending = false;

	public static int pauseKeyDelay = 0;

	public static boolean menuMusicPending = false;

	public static boolean onLadder;

    /**
     * Bits 0-7 are set flags. Bits 8-15 are flags whose reward has been paid.
     */
	public static int flagBits;

	public static String messageText;

	public static Image shadeTile;

	public static Image fadeInImage;

	public static Image darkImage;

	public static boolean hasAlert;

	public static boolean hasEffect;

	public static int shownCoinCount;

	public static int coinCount;

	public static boolean dying;

	public static boolean bossAlive;

	public static boolean hasSpeaker = true;

	public static boolean checkpointSet = false;

	public static int checkpointPos[] = new int[2];

	public static int checkpointStock[] = new int[12];

	public static int checkpointCue;

	public static int checkpointPartner;

	public static int shakeTimer;

	public static int shakeAmount;

	public static int randomDirection;

	public static boolean cheatOn = false;

	public static boolean skipNextDraw = false;

	public static boolean isLocked = false;

	public static int lockX;

	public static int lockY;

	public static int attackCooldown = 0;

	public static int healthIconTimer = 0;

	public static boolean hudHidden;

	public static final int bestDistMax = BaseCanvas.toFixed(75);

	public static final int bestDistHigh = BaseCanvas.toFixed(49);

	public static final int bestDistLow = BaseCanvas.toFixed(26);

	public static int bestDist = 0;

	public static int gameState;

	public static int returnState;

	public static ButtonStyle logoAnimation = null;

	public static boolean fpsShown = false;

	public static int viewWidth = 0;

	public static int viewHeight = 0;

	static int viewRect[] = new int[4];

	public static int halfViewHeight = 0;

	public static int levelIndex = 0;

	public static Sprite camera;

	public static Sprite player;

	public static Sprite activeCharacter;

	public static int difficulty = 1;

	public static int selectedCharacter;

	public static boolean replayMode;

	public static int startVehicleIndex = -20;

	public static int controlledId;

	public static boolean minimapOn = true;

	public static byte flags[];

	public static int counterStates[];

    /**
     * Result of the current condition chain, built by commands 103 and 106 and tested by 107..110.
     */
	public static boolean conditionTrue;

	public static boolean orChain;

    /**
     * Left and right operands for the comparisons in command 106, loaded by commands 104 and 105.
     */
	public static int leftOperand;

	public static int rightOperand;

	public static int pageFirstLine;

	public static int textBlockLines;

	public static String textBlock = null;

	public static short textBlockBreaks[] = new short[100];

	public static int linesPerPage;

	public static String speakerName = null;

	public static int speakerModel;

	public static int speakerVariant;

	public static int speakerType;

	public static int captionPhase;

	public static int captionSlide;

	public static String helpText = null;

	public static short textBreaks[] = null;

	public static boolean hintShown = false;

	public static int frameAccum = 0;

	public static int options[][] = null;

	public static int selectedOption = 0;

	public static int optionLineCounts[] = null;

	public static int optionCount = 0;

	public static String optionTitle = null;

	public static Sprite optionSpeaker = null;

	public static ButtonStyle optionPlayerView = null;

	public static ButtonStyle optionSpeakerView = null;

	public static short optionTitleBreaks[] = null;

	public static String optionsText = null;

	public static short optionBreaks[][] = null;

	public static short optionsTextBreaks[] = null;

	public static int scriptedMoves = 0;

	public static int moveWaitFrames = 0;

	public static int ambientSoundDelay = 50;

	public static int bufferB = 0;

	public static ButtonStyle speakerPortrait;

	public static ButtonStyle levelButtonB = null;

	public static ButtonStyle levelButtonC = null;

	public static ButtonStyle choicePrompt = null;

	public static int choiceDigit;

	public static boolean choiceMode;

	public static boolean aborted;

	public static boolean inputLocked = false;

	public static final int levelUnlocks[][] =
	{
	{ 10, 56 },
	{ 11, 29, 30, 31 },
	{ 7, 32, 33, 34 },
	{ 8, 35 }, { 12, 36 } };

	public static final String[] levelNames =
	{ "/12", "/13", "/14", "/15", "/16", "/17", "/18", "/19", "/20", "/21", "/22", "/23", "/24", "/25" };

	public static final String[] menuHints =
	{ "/9", "/10", "/11" };

	public static final int[] menuIndexes =
	{ 8, 10, 13 };

	public static final int[] menuTargets =
	{ 1, 0, 2, 0, 3, 2, 0, 4, 3, 2, 1, 1, 3, 2 };

	public static final int[] levelIcons =
	{ 1, 0, 3, 0, 2, 3, 0, 4, 2, 3, 1, 1, 2, 2 };

	public static final int[] levelTimes =
	{ 1, 5, 6, 5, 3, 6, 5, 6, 3, 3, 4, 4, 4, 6 };

	public static final int[] menuLevels =
	{ 1, 1, 2, 1, 1, 1, 1, 1, 1, 4, 1, 2, 1, 4 };

	static boolean useSystemFont = false;

	static int systemFontColors[];

	static boolean redrawPending = false;

	static boolean cacheReady;

	static int levelListIndex;

	public static int cacheSize;

	public static boolean busy;

	public static int parkedX;

	public static int parkedY;

	public static int controlTargetId = -10;

	public static int controlRequests;

	public static int transitionMode = -1;

	public static int transitionTimer = 0;

	public static int transitionLength = 0;

	static int fadeStrip[];

    public static int redrawTimer;

  public static String wrappedLabel;

  public static int halfViewWidth;

    public static int currentTrack;

    public static int timer;

    public static int lightLevel;

    public static int completedLevel;

    public static int checkpointCoins;

    public static int coinCounterTimer;

    public static int lastScrollX;

    public static int lastScrollY;

    public static int[] trackedPos;

    public static boolean running;

    public static int arrowOffset;

    public static String unlockMessage;

    public static int deathStep;

    public static int scrollOffset, scrollDirection;

	/**
	 * This loads the wide-glyph font from the "/FL12" resource into font. drawTextLines needs font
	 * set before it meets any character above 0xFF.
	 */
	private static void loadFont() {
		InputStream inputstream = null;
		try {
			inputstream = "".getClass().getResourceAsStream("/FL12");
			font = new Screen();
			font.load(inputstream);
			inputstream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			try {
				inputstream.close();
			} catch (Exception exception2) {
			}
		}
	}

        /**
         * This draws the whole string using the given anchor flags.
         */
        static void drawText(final Actor actor, final Graphics graphics, final String s, final int x, final int y, final int anchor) {
            drawTextAligned(actor, graphics, s,  0, s.length(), x, y, anchor);
        }
	private static void drawTextAligned(final Actor actor, final Graphics graphics, final String s, final int start, final int end, final int x, final int y, final int anchor) {
		int drawX = x;
		int drawY = y;
		// Of the Graphics anchors, only HCENTER, VCENTER, RIGHT and BOTTOM need the
		// measured width. LEFT and TOP draw at the given point unchanged.
		if ((anchor & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) != 0) {
			measureText(actor, s);
			if ((anchor & Graphics.RIGHT) != 0) {
				drawX -= textWidth;
			}
			else if ((anchor & Graphics.HCENTER) != 0) {
				drawX -= textWidth >> 1;
			}
			// The vertical shift uses a single line height, not the total height measured in
			// textHeight.
			if ((anchor & Graphics.BOTTOM) != 0) {
				drawY -= lineHeightOf(actor);
			}
			else if ((anchor & Graphics.VCENTER) != 0) {
				drawY -= lineHeightOf(actor) >> 1;
			}
		}
                drawTextLines(actor, graphics, s, drawX, drawY);
	}

        private static void drawTextLines(final Actor actor, final Graphics graphics, final String s, final int startX, final int startY) {
		int x = startX;
		int y = startY;
		// A negative Actor.rangeStart or rangeEnd selects the whole string. Both are reset to -1
		// at the end, so a range set by a caller applies to one draw only.
		final int start = (Actor.rangeStart >= 0) ? Actor.rangeStart : 0;
		final int end = (Actor.rangeEnd >= 0) ? Actor.rangeEnd : s.length();
		// These colours are declared outside the loop. A style other than 0 to 5 therefore keeps
		// the colours of the previous wide glyph, or white on white for the first.
		int fontColor = 0xFFFFFF;
                int fontGlowColor = 0xFFFFFF;
		// Each character above 0xFF is drawn from the shared font as a fixed-width glyph. A run of
		// lower characters is handed to the actor's drawString as a single substring. Fonts are
		// mixed this way in one pass, with x advancing after each piece.
		for (int i = start; i < end; ++i) {
			final char c = s.charAt(i);
	    // When escapes are on, a backslash not followed by 'n' consumes the next character as a
	    // style digit. A backslash must therefore never be the last character in the range.
	    if (escapesEnabled && c == '\\') {
	        if ((s.charAt(i + 1) & 0xFF) != 'n') {
	          ++i;
	          actor.setPalette(s.charAt(i) - '0');
	        }
			} else if (c > '\u00ff') {
					switch (actor.style) {
					case 0: {
						if (actor == GameScreen.spriteSheets[2]) {
							fontColor = 0x4D402F;
                                                        fontGlowColor = 0xB0A08D;
							break;
						}
						fontColor = 0xFFFFFF;
						fontGlowColor = 0;
						break;
					}
					case 1: {
						fontColor = 0xFFFFFF;
						fontGlowColor = 0xFF6B00;
						break;
					}
					case 2: {
						fontColor = 0xF5B800;
						fontGlowColor = 0x513434;
						break;
					}
					case 3: {
						fontColor = 0xADADAD;
						fontGlowColor = 0x8A8A8A;
						break;
					}
					case 4: {
						fontColor = 0x537611;
						fontGlowColor = 0x8A8A8A;
						break;
					}
					case 5: {
						fontColor = 0x671404;
						fontGlowColor = 0xB8917E;
						break;
					}
					}
				// wide glyphs get a one-pixel outline in the glow colour
				graphics.setColor(fontGlowColor);
                                font.drawChar(graphics, c, x - 1, y);
                                font.drawChar(graphics, c, x, y - 1);
                                font.drawChar(graphics, c, x + 1, y);
                                font.drawChar(graphics, c, x, y + 1);
				graphics.setColor(fontColor);
				font.drawChar(graphics, c, x, y);
				// Every wide glyph advances by the same amount that measureText counts for it, so
				// measured and drawn widths agree.
				x += glyphWidth();
			} else if (c > ' ') {
				String substring = "";
				final int runStart = i;
				try {
                                    // The run starts with the character at runStart and stops at the
                                    // first character at or above 0xFF. Spaces and other low
                                    // characters stay inside it, so the run can span several
                                    // words.
                                    for (++i; i < end; ++i) {
                                        if (s.charAt(i) >= '\u00ff') {
                                            break;
                                        }
                                }
                                    substring = s.substring(runStart, i);
                                } catch (Exception ex) {
					ex.printStackTrace();
				}
				// This clears the shared range before drawString sees it. This loop already copied
				// its bounds into start and end, so clearing it here does not shorten the loop.
				Actor.setRange(-1, -1);
                                int yOffset;
                                if (actor == GameScreen.spriteSheets[2]) {
                                    yOffset = 6;
                                }
                                else {
                                    yOffset = 8;
                                }
                                // Anchor 6 is VCENTER|LEFT, so the extra 6 or 8 pixels move the
                                // run's centre down to line up with the wide glyphs drawn at y.
                                actor.drawString(graphics, substring, x, y + yOffset, Graphics.VCENTER | Graphics.LEFT);
				// The run's width is summed character by character because drawString does not
				// move x. Each backslash and the character after it add no width. An index past
				// lastGlyph falls back to glyph 0.
				for (int j = runStart; j < i; ++j) {
					final char runChar = s.charAt(j);
                                        if (runChar == '\\') {
						++j;
					}
					else {
						int frame = actor.charIndex(runChar);
						if (frame > actor.lastGlyph()) {
							frame = 0;
						}
						x += actor.frameWidth(frame) + actor.charSpacing;
					}
				}
				// The for loop increments i again, so this step back makes the next pass start on
				// the character that ended the run.
				--i;
			} else if (c == ' ') {
				x += actor.spaceWidth;
			} else if (c == '^' || c == '\n') {
				x = startX;
				y += GameScreen.lineGap + lineHeightOf(actor);
			}
		}
		Actor.rangeStart = -1;
		Actor.rangeEnd = -1;
	}

	/**
	 * This sets textWidth to the widest line and textHeight to the total height. For example, with
	 * "AB\nC", glyphs 5 wide, charSpacing 1, lineHeight 10, lineGap 3 and trailingSpacing 1, line
	 * one gives 12. textHeight becomes 10 + 10 + 3 = 23. The last line gives 6 - 1 = 5, so textWidth
	 * stays 12.
	 */
	public static void measureText(final Actor actor, final String s) {
		GameScreen.textWidth = 0;
		GameScreen.textHeight = lineHeightOf(actor);
		int lineWidth = 0;
		for (int i = (Actor.rangeStart >= 0) ? Actor.rangeStart : 0; i < ((Actor.rangeEnd >= 0) ? Actor.rangeEnd : s.length()); ++i) {
			final char c;
			if ((c = s.charAt(i)) > ' ') {
				// A '%' makes the next character count as zero width.
				if (c == '%') {
					++i;
				}
				else if (c == '\\') {
					// A backslash skips the following character unless that character is 'n'. It
					// reads i + 1, so it cannot be the last character.
					if ((s.charAt(i + 1) & 0xFF) != 'n') {
						++i;
					}
				}
				else if (c > '\u00ff') {
					lineWidth += glyphWidth();
				}
				else {
					int frame;
					if ((frame = actor.charIndex(c)) > actor.lastGlyph()) {
						frame = 0;
					}
					lineWidth += actor.frameWidth(frame) + actor.charSpacing;
				}
			}
			else if (c == ' ') {
				if (c > '\u00ff') {
					lineWidth += actor.spaceWidth;
				}
				else {
					lineWidth += actor.spaceWidth;
				}
			}
			else if (c == '\n') {
				if (lineWidth > GameScreen.textWidth) {
					GameScreen.textWidth = lineWidth;
				}
				GameScreen.textHeight += lineHeightOf(actor) + GameScreen.lineGap;
				lineWidth = 0;
			}
		}
		final int lastLineWidth;
		// Only the last line has trailingSpacing subtracted before it is compared. Lines ending in '\n' are
		// compared at full width.
		if ((lastLineWidth = lineWidth - GameScreen.trailingSpacing) > GameScreen.textWidth) {
			GameScreen.textWidth = lastLineWidth;
		}
	}

	/**
	 * This is a fixed advance shared by drawing and measuring. Changing it alters every wide-glyph
	 * layout.
	 */
	private static int glyphWidth() {
		return 13;
	}

	private static int lineHeightOf(final Actor actor) {
		return actor.lineHeight;
	}

	/**
	 * This matches ASCII punctuation together with the full-width and typographic forms used in
	 * wide-glyph text.
	 */
	private static boolean isPunctuation(final char c) {
		return c == '.' || c == '?' || c == '!' || c == ',' || c == '\u3002' || c == '\uff0c' || c == '\u2026' || c == '\uff1b'
				|| c == '\uff01' || c == '\uff1a' || c == '\u201c' || c == '\u201d';
	}

    // Fills lineBreakBuffer with the line count at [0], followed by each line's end index and pixel width.
    static short[] computeLineBreaks(Actor actor, String text, int maxWidth) {
        int textLen = text.length();
        short lineWidth = 0;
        short lineIndex = 1;
        short lastSpaceEnd = 0;
        boolean spaceSeen = false;
        short wordWidth = 0;
        boolean bold = actor.bold;

        for (int pos = 0; pos < textLen; pos++) {
            int ch;
            if ((ch = text.charAt(pos)) == ' ') {
                lineWidth += actor.spaceWidth;
                lastSpaceEnd = (short) pos;
                spaceSeen = true;
                wordWidth = 0;
                if (lineWidth > maxWidth) {
                    spaceSeen = false;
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
                    lineBreakBuffer[lineIndex++] = (short) (lastSpaceEnd + 1);
                    lineBreakBuffer[lineIndex++] = lineWidth;
                    lineWidth = 0;
                }
            } else if (ch == '\\') {
                // A backslash consumes the next character. Only "\^" has an effect: it toggles the
                // one-pixel-per-glyph widening.
                pos++;
                if (text.charAt(pos) == '^') {
                    bold = !bold;
                }
            } else if (ch == '\n') {
                lineBreakBuffer[lineIndex++] = (short) pos;
                lineBreakBuffer[lineIndex++] = lineWidth;
                lineWidth = 0;
                wordWidth = 0;
            } else {
                if (ch < ' ') {
                    // Control code 1 hides itself and the next character at zero width. Code 2
                    // measures the next character as is, skipping the overflow check and charIndex.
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
                        // The glyphs from the break up to end move down, so the stored width
                        // leaves them out (measureText drops the last glyph's spacing, trailingSpacing).
                        int end = pos;
                        if (text.charAt(pos) != '.' && text.charAt(pos) != '?' && text.charAt(pos) != '!' && text.charAt(pos) != ','
                                && text.charAt(pos) != '\u3002' && text.charAt(pos) != '\uff0c' && text.charAt(pos) != '\u2026'
                                && text.charAt(pos) != '\u2026' && text.charAt(pos) != '\uff1b' && text.charAt(pos) != '\uff01'
                                && text.charAt(pos) != '\uff1a' && text.charAt(pos) != '\u201c' && text.charAt(pos) != '\u201d') {
                            while (--pos >= 0 && isPunctuation(text.charAt(pos))) {
                            }
                            measureText(actor, text.substring(pos, end));
                            lineBreakBuffer[lineIndex++] = (short) pos;
                            pos--;
                            lineBreakBuffer[lineIndex++] = (short) (lineWidth - textWidth - trailingSpacing);
                            lineWidth = 0;
                            wordWidth = 0;
                            continue;
                        }
                        while (--pos >= 0 && isPunctuation(text.charAt(pos))) {
                        }
                        measureText(actor, text.substring(pos, end));
                        lineBreakBuffer[lineIndex++] = (short) pos;
                        pos--;
                        lineBreakBuffer[lineIndex++] = (short) (lineWidth - textWidth - trailingSpacing);
                        lineWidth = 0;
                        wordWidth = 0;
                        continue;
                    }
                    if (ch < 255) {
                        ch = actor.charIndex(ch);
                    }
                }
                int charWidth;
                // Characters above 255 use the fixed glyphWidth(). Codes past the font's range are
                // measured as glyph 0.
                if (ch > 255) {
                    charWidth = glyphWidth();
                } else {
                    if (ch > actor.lastGlyph()) {
                        ch = 0;
                    }
                    charWidth = actor.frameWidth(ch) + actor.charSpacing;
                    if (bold) {
                        charWidth++;
                    }
                }
                wordWidth += charWidth;
                // The line overflows and a space was seen since the last break, so the break goes
                // right after that space. The stored width drops the trailing spaces and the
                // partial word that moves down. For example, 100 px minus 30 px of word gives 70
                // px. Setting pos to the space makes the next pass start at the word.
                if ((lineWidth += charWidth) > maxWidth && spaceSeen) {
                    spaceSeen = false;
                    int scan = lastSpaceEnd;
                    while (scan >= 0 && text.charAt(scan) == ' ') {
                        scan--;
                        lineWidth -= actor.spaceWidth;
                    }
                    lineBreakBuffer[lineIndex++] = (short) (lastSpaceEnd + 1);
                    lineBreakBuffer[lineIndex++] = (short) (lineWidth - wordWidth);
                    lineWidth = 0;
                    pos = lastSpaceEnd;
                }
            }
        }
        // This records the unfinished last line. If the text ends exactly on a break, no empty
        // line is added, and empty text gives a count of 0.
        if (lineWidth != 0) {
            lineBreakBuffer[lineIndex++] = (short) textLen;
            lineBreakBuffer[lineIndex++] = lineWidth;
        }
        lineBreakBuffer[0] = (short) (lineIndex / 2);
        return lineBreakBuffer;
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
        textStyle = a.style;
        // -1 means all lines from startLine. The count is clamped so it never runs past the last
        // break.
        if (maxLines == -1) {
            maxLines = totalBreaks;
        }
        if (startLine + maxLines > totalBreaks) {
            maxLines = totalBreaks - startLine;
        }
        lineStep = lineHeightOf(a);
        // The align bits follow the Graphics anchors: 32 BOTTOM, 2 VCENTER, 8 RIGHT, 1 HCENTER. 43
        // is their union. The block is shifted so the anchor applies to the whole block.
        if ((align & Graphics.BOTTOM) != 0) {
            y -= lineStep * (maxLines - 1);
        } else if ((align & Graphics.VCENTER) != 0) {
            y -= lineStep * (maxLines - 1) >> 1;
        }
        savedTextStyle = textStyle;
        int idx = 0;
        int line = startLine;
        while (line < totalBreaks && idx <= maxLines - 1) {
            Actor.rangeStart = line > 0 ? breaks[(line - 1) * 2 + 1] : 0;
            Actor.rangeEnd = breaks[line * 2 + 1];
            // Text from a break at '\n' would start with that newline, so it is skipped.
            if (Actor.rangeStart < text.length() && text.charAt(Actor.rangeStart) == '\n') {
                Actor.rangeStart++;
            }
            int drawX = x;
            int drawY = y + idx * lineStep;
            if ((align & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) != 0) {
                if ((align & Graphics.RIGHT) != 0) {
                    // breaks[(line+1)*2] is the pixel width stored for this line.
                    drawX -= breaks[(line + 1) * 2];
                } else if ((align & Graphics.HCENTER) != 0) {
                    drawX -= breaks[(line + 1) * 2] >> 1;
                }
                if ((align & Graphics.BOTTOM) != 0) {
                    drawY -= lineHeightOf(a);
                } else if ((align & Graphics.VCENTER) != 0) {
                    drawY -= lineHeightOf(a) >> 1;
                }
            }
            drawText(a, g, text, drawX, drawY, 0);
            idx++;
            line++;
        }
        // The range fields are static and shared by every drawText call, so they are reset once
        // drawing ends.
        Actor.rangeStart = -1;
        Actor.rangeEnd = -1;
        textStyle = savedTextStyle;
    }

    private static void drawMultilineText(Actor actor, Graphics g, String text, int x, int y, int anchor) {
        drawTextBlock(actor, g, text, x, y, anchor, 0, text.length());
    }

    private static void drawTextBlock(Actor actor, Graphics g, String text, int x, int y, int anchor, int start, int end) {
        int[] lineStarts = new int[500];
        int nLines = Actor.indexSeparators(text, start, end, '\n', lineStarts);
        // This uses one more pixel of spacing than drawWrappedLines. lineStarts caps the text at
        // 500 separator entries.
        int lineStep = lineHeightOf(actor) + 1;
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineStep * (nLines - 1);
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= (lineStep * (nLines - 1)) >> 1;
        }
        for (int i = 0; i < nLines; i++) {
            Actor.rangeStart = lineStarts[i] + 1;
            Actor.rangeEnd = lineStarts[i + 1];
            drawText(actor, g, text, x, y + (i * lineStep), anchor);
        }
        Actor.rangeStart = -1;
        Actor.rangeEnd = -1;
    }

    private static void resetStateMachine() {
        previousState = -1;
        pendingState = -1;
        stateChangePending = false;
        firstFrame = true;
        frameCount = 0;
        elapsedTime = 0;
    }

    /**
     * This only queues the switch; updateFrame carries it out after the current frame.
     */
    private static void setNextState(int stateId) {
        pendingState = stateId;
        stateChangePending = true;
    }

    private void runState(int cmd) throws InterruptedException {
        switch (screenState) {
            case 1:
                handleInitState(cmd);
                return;
            case 2:
                handleLogoScreen(cmd);
                return;
            case 3:
                handleTitleScreen(cmd);
                return;
            case 4:
                handleLoadingState(cmd);
                return;
            case 6:
                handleMainMenu(cmd);
                return;
            case 7:
                handleLevelList(cmd);
                return;
            case 8:
                handleOptionsScreen(cmd);
                return;
            case 9:
                handleSettingsScreen(cmd);
                return;
            case 10:
                handlePauseMenu(cmd);
                return;
            case 12:
                handleSoundScreen(cmd);
                return;
            case 13:
                handleHelpScreen(cmd);
                return;
            case 14:
                handleDifficultyScreen(cmd);
                return;
            case 15:
                handleCharacterScreen(cmd);
                return;
            case 17:
                handleGameScreen(cmd);
                return;
            case 18:
                handleAboutScreen(cmd);
                return;
            case 23:
                handleLevelComplete(cmd);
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
            // When the screen is wider than tall, only the warning is drawn. wasLandscape makes the
            // first portrait frame cycle hideNotify and showNotify.
            if (w > h) {
                wasLandscape = true;
                try {
                    drawLandscapeWarning(graphics, w, h);
                } catch (Exception ignored) {
                }
                return;
            }
            if (wasLandscape) {
                wasLandscape = false;
                hideNotify();
                showNotify();
            }
            // runState commands: 0 enters a state, 1 updates it, 2 draws it, 3 leaves it.
            if (firstFrame) {
                firstFrame = false;
                runState(0);
                lastArrowOffset = 9999;
                redrawPending = true;
            }
            redrawTimer += frameTime;
            // In dialog mode the screen is redrawn only when flagged, or every 2000 ms of
            // accumulated frameTime.
            if (redrawTimer > 2000) {
                redrawTimer = 0;
                redrawPending = true;
            }
            if (dialogShown) {
                handleDialogInput();
                if (redrawPending || repaintNeeded) {
                    runState(2);
                    redrawPending = false;
                    if (dialogShown) {
                        drawDialog(graphics);
                        drawDialogHints(graphics);
                    }
                }
                if (dialogShown) {
                    drawChoiceArrows();
                }
                // The update resumes in the same frame in which the dialog closes.
                if (!dialogShown) {
                    resetKeys();
                    runState(1);
                }
            } else {
                runState(1);
                if (!dialogShown) {
                    runState(2);
                    drawStatus(graphics);
                }
            }
            // Switching is deferred to the end of the frame. The old state gets runState(3) before
            // screenState changes, and previousState keeps the previous state.
            if (stateChangePending) {
                runState(3);
                stateChangePending = false;
                firstFrame = true;
                previousState = screenState;
                screenState = pendingState;
                pendingState = -1;
            }
            frameCount++;
            elapsedTime += frameTime;
            updateMusicRestart();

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
            g.drawString("The game is not supported", cx, cy - 30, Graphics.HCENTER | Graphics.TOP);
            g.drawString("in landscape mode.", cx, cy - 10, Graphics.HCENTER | Graphics.TOP);
            g.drawString("Please switch your phone", cx, cy + 10, Graphics.HCENTER | Graphics.TOP);
            g.drawString("to portrait mode.", cx, cy + 30, Graphics.HCENTER | Graphics.TOP);
        } catch (Exception ignored) {
        }
    }

    private static void enterState(int phase) {
        finished = false;
        canAdvance = true;
        progress = 0;
        loadPhase = phase;
        statusText = "";
        switch (loadPhase) {
            case 0:
                loadStepCount = 26;
                inMenu = true;
                break;
            case 1:
                // Phase 1 drops references to these resources so they can be released.
                backgroundImages[0] = null;
                spriteSheets[16] = null;
                characterPreview = null;
                characterSheet = null;
                Sprite.activeCount = 0;
                loadStepCount = 55;
                inMenu = false;
                break;
            case 2:
                loadStepCount = 4;
                // Phase 2 enables inMenu only when the pending target stateAfterLoad is 6 or 7.
                inMenu = stateAfterLoad == 7 || stateAfterLoad == 6;
                break;
            default:
                break;
        }
        drawEnabled = true;
        clearBackground = true;
    }

    /**
     * This advances only once canAdvance is set and the loading has finished. When loadingScreenType
     * is nonzero, key 11 or 5 must also be held. Keys are reset on every path so a press counts once.
     */
    private static boolean tryAdvance() {
        if (canAdvance && finished) {
            if (loadingScreenType != 0 && !isKeyDown(11) && !isKeyDown(5)) {
                resetKeys();
                return false;
            }
            pauseKeyDelay = 10;
            setNextState(stateAfterLoad);
            canAdvance = false;
            stateAfterLoad = -1;
            resetKeys();
            return true;
        }
        resetKeys();
        return false;
    }

    private static void loadEntities(byte[] data) {
        int pos;
        // The vehicle list is allocated once and kept across loads.
        if (Sprite.vehicles == null) {
            Sprite.vehicles = new Sprite[15];
        }

        pos = 0;
        camera = Sprite.create(new int[]{3, -1, 0, 0, 0});
        Sprite.create(new int[]{-2, -3, 0, 0, 0});
        while (pos < data.length) {
            // Each record is little-endian 16-bit words. Word 4, at bytes 8 and 9, gives the count
            // of extra words, so the record spans count + 5 words. For example, 0x03 0x00 gives 8
            // words, or 16 bytes.
            int count = (((data[pos + 8 + 1] & 255) << 8) | (data[pos + 8] & 255)) + 5;
            int[] record = new int[count];
            for (int j = 0; j < count; j++) {
                record[j] = ((data[pos + 1] & 255) << 8) | (data[pos] & 255);
                pos += 2;
            }
            Sprite.create(record);
        }
        player.vehicle = Sprite.vehicleAt(startVehicleIndex);
    }

    // Splits each byte into its high and low nibble.
    private static void unpackNibbles(byte[] packed) {
        tileAttributes = new byte[packed.length << 1];
        int pos = 0;
        for (int i = 0; i < packed.length; i++) {
            // The high nibble goes first. Masking with 15 undoes sign extension: (byte)0xA7 >> 4
            // is -6, and -6 & 15 is 10, then the low nibble is 7.
            tileAttributes[pos++] = (byte) ((packed[i] >> 4) & 15);
            tileAttributes[pos++] = (byte) (packed[i] & 15);
        }
    }

  /**
   * Each call runs exactly one loading step, picked by loadPhase and progress (the step),
   * then advances progress. Steps that have no case do nothing but still count, until progress
   * reaches loadStepCount and finished stops the advance.
   */
  private void loadAssets() {
    if (loadPhase == 0) {
      switch (progress) {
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
        short[] charMap = (short[]) BaseCanvas.readShorts(0);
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
        for (int i = 0; i < Sprite.headingOfKey.length; i++) {
          Sprite.headingOfKey[i] = -1;
        }

        Sprite.headingOfKey[4] = 0;
        Sprite.headingOfKey[3] = 8;
        Sprite.headingOfKey[1] = 4;
        Sprite.headingOfKey[2] = 12;

        Sprite.headingOfKey[12] = 0;
        Sprite.headingOfKey[10] = 8;
        Sprite.headingOfKey[8] = 4;
        Sprite.headingOfKey[14] = 12;

        Sprite.headingOfKey[9] = 2;
        Sprite.headingOfKey[7] = 6;
        Sprite.headingOfKey[13] = 10;
        Sprite.headingOfKey[15] = 14;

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
        if (!bossAlive || (replayMode && selectedCharacter == 3)
            || (!replayMode && flags[55] == 3)) {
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
        choicePrompt = new ButtonStyle(spriteSheets[9], BaseCanvas.getScreenWidth() >> 1,
            BaseCanvas.getScreenHeight() >> 1);
        levelButtonB = new ButtonStyle(spriteSheets[9],
            BaseCanvas.getScreenWidth() >> 1, BaseCanvas.getScreenHeight() >> 1);
        levelButtonB.setAnimation(22, -1);
        cursorA = new ButtonStyle(spriteSheets[6], 0, 0);
        cursorA.setAnimation(6, -1);
        cursorB = new ButtonStyle(spriteSheets[6], 0, 0);
        cursorB.setAnimation(0, -1);
        // skip straight to the last loading steps
        progress = 23;
        break;
      case 25:
        statusText = "MERC --";
        loadMenuImages();
        break;
      } // end switch
    } else if (loadPhase == 1) {

      switch (progress) {
      case 0:
        if (saveBeforeLoad) {
          saveProgress();
          saveBeforeLoad = false;
        }
        flags[53] = 0;
        flags[54] = 0;
        Sprite.resetState();
        break;
      case 1: {
        BaseCanvas.openPack("/6");
        levelTileset = createSprite(menuTargets[levelIndex],
            menuLevels[levelIndex], true, true);

        // select the first palette present in the level's mask
        int levelMask = menuLevels[levelIndex];
        int i = 0;
        while ((levelMask >> i) != 0) {
          if (((levelMask >> i) & 0x01) != 0) {
            levelTileset.setPalette(i);
            break;
          }
          i++;
        }

        // Only these levels get the extra tileset, which the code uses as layer 0. Level 13 builds
        // it with mask 2 and selects palette 1, the others use mask 1 and palette 0.
        if ((levelIndex == 8) || (levelIndex >= 12)) {
          int tilesetMask = 1;

          if (levelIndex == 13) {
            tilesetMask = 2;
          }

          backgroundTileset = createSprite(5, tilesetMask, true, true);
          backgroundTileset.setPalette(tilesetMask - 1);
        }
        BaseCanvas.closePack();
        break;
      }
      case 2: {
        boolean opaque = true;

        if ((levelIndex == 8) || (levelIndex >= 12)) {
          opaque = false;

          ButtonStyle.initLayers(240, 320, 16, 16);
          BaseCanvas.openPack("/26");
          ButtonStyle.createLayer(0, BaseCanvas.readEntry(0), BaseCanvas.readEntry(1),
              BaseCanvas.readEntry(2), backgroundTileset, false, 16, 0, 0);
          ButtonStyle.setLayerPosition(0, 0, 0);
          BaseCanvas.closePack();
        }

        // The level pack stays open across steps 2 to 4, which read entries 0 to 5, and is closed
        // in step 4.
        BaseCanvas.openPack(levelNames[levelIndex]);
        try {
          viewWidth = BaseCanvas.getScreenWidth();
          viewHeight = BaseCanvas.getScreenHeight();
          // Half the screen size, converted to tile units.
          halfViewWidth = BaseCanvas.toFixed(viewWidth >> 1);
          halfViewHeight = BaseCanvas.toFixed(viewHeight >> 1);
          if ((levelIndex != 8) && (levelIndex != 12)
              && (levelIndex != 13)) {
            ButtonStyle.initLayers(240, 320, 16, 16);
          }
          ButtonStyle.createLayer(1, BaseCanvas.readEntry(0), BaseCanvas.readEntry(1),
              BaseCanvas.readEntry(2), levelTileset, opaque, 16, 0, 0);
          ButtonStyle.setLayerPosition(1, 0, 0);
          int mapColumns = ButtonStyle.columns(1);
          int mapRows = ButtonStyle.rows(1);

          unpackNibbles(BaseCanvas.readEntry(3));
          buildWalkableMap();

          // Processing is switched off while the collision map loads and back on afterwards.
          Sprite.processingEnabled = false;
          Sprite.loadMap(mapColumns, mapRows, 16, 16, collisionMap);
          Sprite.processingEnabled = true;
        } catch (Exception ex) {
          new StringBuffer().append("Exception : ").append(ex.toString());
        }

        break;
      }
      case 3:
        player = null;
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
        new StringBuffer().append("load obj sprite step ").append(progress - 5);
        Sprite.loadObjectSprite(progress - 5);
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
            progress - 35);
        Sprite.loadCharSprite(progress - 35);
        break;
      }
      case 44: {
        BaseCanvas.closePack();
        // Always 0 here. Steps 45 to 52 go through the default branch with indexes 1 to 8. Step 53
        // has its own case and so never reaches that branch.
        final int modelIndex = progress - 44;

        new StringBuffer().append("load char mmap step ").append(modelIndex);
        if (Sprite.charLoaded[modelIndex] && Sprite.charRecolored[modelIndex]) {
          BaseCanvas.openPack(menuHints[modelIndex]);
          for (int i = 0; i < menuIndexes[modelIndex]; i++) {
            Sprite.models[modelIndex].setPaletteData(i,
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
        choiceDigit = 0;
        aborted = false;
        choiceMode = false;
        choicePromptTimer = 0;
        cacheReady = false;
        scriptedMoves = 0;
        break;
      case 54:
        try {
          new StringBuffer().append("Lev : ").append(levelIndex);
          BaseCanvas.loadStrings((new StringBuffer()).append("/")
              .append(BaseCanvas.textPackName(flags[0])).toString(),
              1, 2 + levelIndex);
        } catch (Exception ioex) {
        }
        counterStates = new int[2];
        // Precondition: player must have been set again by the entity load in step 3, since
        // step 3 clears it first.
        if (Sprite.ridingMode) {
          activeCharacter = player.vehicle;
        } else {
          activeCharacter = player;
        }
        // Transition state and bestDist are reset here, with the maximum int standing for no
        // distance measured yet.
        transitionMode = 1;
        transitionTimer = 4;
        transitionLength = 5;
        bestDist = Integer.MAX_VALUE;
        initSnow();
        bufferB = 0;
        setGameState(0);
        // Track 0 opens the level.
        startCinematicById(0);
        break;

      default:
        if (progress > 5 && progress < 35) {
          new StringBuffer().append("load obj sprite step ").append(
              progress - 5);
          Sprite.loadObjectSprite(progress - 5);
        } else if (progress > 35 && progress < 44) {
          new StringBuffer().append("*load char sprite step ").append(
              progress - 35);
          Sprite.loadCharSprite(progress - 35);
        } else if (progress > 44 && progress < 54) {
          final int modelIndex = progress - 44;

          new StringBuffer().append("load char mmap step ").append(modelIndex);
          if (Sprite.charLoaded[modelIndex] && Sprite.charRecolored[modelIndex]) {
            BaseCanvas.openPack(menuHints[modelIndex]);
            for (int i = 0; i < menuIndexes[modelIndex]; i++) {
              Sprite.models[modelIndex].setPaletteData(i,
                  BaseCanvas.readEntry(i));
            }
            BaseCanvas.closePack();
          }
        }

        break;
      } // end switch
    } else if (loadPhase == 2 || loadPhase == 3) {
      // A hero direction of 6 or 7 means the splash and menu assets are reloaded while the level
      // is unloaded.
      boolean reloadMenu = (stateAfterLoad == 6 || stateAfterLoad == 7);
      switch (progress) {
      case 0:
        statusText = "ENTITIES --";
        try {
          // Failures during cleanup are ignored, so unloading always goes on to the next step.
          Sprite.entityList = null;
          Sprite.clearEntities();
          cinematicActors = null;
          cinematicObjects = null;
          Sprite.clearVehicles();
        } catch (Exception ex) {
        }
        break;
      case 1:
        statusText = "SPRITES --";
        Sprite.releaseSprites();
        break;
      case 2:
        statusText = "TILESETS --";
        levelTileset.release();
        levelTileset = null;
        if (backgroundTileset != null) {
          backgroundTileset.release();
          backgroundTileset = null;
          ButtonStyle.releaseLayer(0);
        }
        ButtonStyle.releaseLayer(1);
        // Phase 3 unloads and then restarts the level load: after the increment, progress becomes
        // 0 in phase 1. The rest of this step still runs before that.
        if (loadPhase == 3) {
          loadPhase = 1;
          progress = -1;
        }
        counterStates = null;
        if (reloadMenu) {
          BaseCanvas.openPack("/5");
          byte[] splashData = BaseCanvas.readEntry(0);
          backgroundImages[0] = Image.createImage(splashData, 0,
              splashData.length);
          BaseCanvas.closePack();
        }
        break;
      case 3:
      {
        if (reloadMenu) {
          loadMenuImages();
          BaseCanvas.openPack("/4");
          spriteSheets[16] = createSprite(15, 1, true, true);
          BaseCanvas.closePack();
          BaseCanvas.openPack("/7");

          Sprite.actors = new Actor[30];
          Sprite.actors[2] = createSprite(2, 1, true, true);
          BaseCanvas.closePack();

          menuMusicPending = true;
          gamePaused = false;
        }
      }

      break;
      }
    }

    // The finishing block below runs once, on the step where progress first reaches loadStepCount.
    if (!finished) {
      progress++;
      if (progress >= loadStepCount) {
        finished = true;
        if (loadPhase == 1 && checkpointSet && !replayMode) {
          restoreCharacterState();

        } else if (loadPhase == 1 && levelIndex < 10 && replayMode) {
          Sprite.inventory[8] = LevelTable.startingStock[levelIndex][1];
          Sprite.inventory[11] = LevelTable.startingStock[levelIndex][2];
          Sprite.inventory[10] = LevelTable.startingStock[levelIndex][3];
          Sprite.inventory[2] = LevelTable.startingStock[levelIndex][0];
          player.throwableInfo[1] = Sprite.inventory[2];
          player.throwableInfo[2] = Sprite.inventory[2];
          // Clears attributes 3 and 4 only when the stat copied into attribute 1 is positive.
          if (player.throwableInfo[1] > 0) {
            player.throwableInfo[4] = 0;
            player.throwableInfo[3] = 0;
          }
        }

        else if (loadPhase == 1 && !checkpointSet && !replayMode && levelIndex > 0) {
          try {
            loadProgress();
            updatePlayerState();
          } catch (Exception ex) {
          }
          // This shares the array reference without copying it, so later changes to Sprite.inventory
          // also show in Sprite.savedInventory.
          Sprite.savedInventory = Sprite.inventory;
          Sprite.inventorySaved = true;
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
  static Actor createSpriteFull(int index, int mask, int mode, int colour,
      boolean loadFrames, boolean finalize) {
    Actor output = new Actor();
    output.load(BaseCanvas.readEntry(index), 0);
    int i = 0;
    while ((mask >> i) != 0) {
      if (((mask >> i) & 0x01) != 0) {
        if (mode != 0 && mode == 1) {
          output.remapPalette(i, colour);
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
    characterSheet = createSprite(0, 1, true, true);
    BaseCanvas.closePack();
    BaseCanvas.openPack("/9");
    // Writes palette data 0 to 7 from this pack into the menu sprite.
    for (int i = 0; i < 8; i++) {
      characterSheet.setPaletteData(i, BaseCanvas.readEntry(i));
    }
    BaseCanvas.closePack();

    characterPreview = new ButtonStyle(characterSheet, 0, 0);
  }

  private static void setHint(int rightHint, int leftHint, boolean fillBar) {
    leftHintId = leftHint;
    rightHintId = rightHint;
    hintBarFilled = fillBar;
  }

  private static void drawStatus(Graphics graphics) {
    if (hintBarFilled) {
      BaseCanvas.setColor(0xFF000000);
      BaseCanvas.fillRect(0, BaseCanvas.getScreenHeight()
          - 20, BaseCanvas.getScreenWidth(), 20);
    }
    if (spriteSheets[3] != null) {
      spriteSheets[3].setPalette(0);
      // A value of -1 hides this side of the status bar, and -2 draws a fixed frame instead of
      // text.
      if (leftHintId != -1) {
        if (leftHintId == -2) {
          spriteSheets[9].drawFrame(BaseCanvas.graphics, 13, 0, BaseCanvas.getScreenHeight(), 0);
        } else {
          drawText(spriteSheets[3], graphics,
              lookupText(leftHintId), 3, BaseCanvas.getScreenHeight() + 1, Graphics.LEFT | Graphics.BOTTOM);
        }
      }
      if (rightHintId != -1) {
        if (rightHintId == -2) {
          spriteSheets[9].drawFrame(BaseCanvas.graphics, 12, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight(), 0);
        } else {
          drawText(spriteSheets[3], graphics,
              lookupText(rightHintId), BaseCanvas.getScreenWidth() - 3, BaseCanvas.getScreenHeight() + 1, Graphics.RIGHT | Graphics.BOTTOM);
        }

      }
    }
  }

  private static void showLabelById(int id) {
    dialogMode = 0;
    dialogId = id;
    currentLabel = lookupText(id);

    // Text wraps at 190 pixels. dialogTextHeight then holds the wrapped text height, which drawDialog uses to
    // choose the frame size.
    wrappedLabel = wrapString(spriteSheets[3], currentLabel, 190);
    measureText(spriteSheets[3], wrappedLabel);
    dialogTextHeight = Actor.getTextHeight();
    redrawPending = true;
    dialogShown = true;
  }

  private static void showLabel(String label) {
    dialogMode = 0;
    dialogId = -1;
    currentLabel = label;

    wrappedLabel = wrapString(spriteSheets[3], currentLabel, 190);
    measureText(spriteSheets[3], wrappedLabel);
    dialogTextHeight = Actor.getTextHeight();
    redrawPending = true;
    dialogShown = true;
  }

  private static void showLabelWithChoice(int id, int defaultChoice,
      boolean allowCancel) {
    dialogMode = 1;
    GameScreen.allowCancel = allowCancel;
    dialogId = id;
    currentLabel = lookupText(id);

    choice = defaultChoice;
    GameScreen.defaultChoice = defaultChoice;

    wrappedLabel = wrapString(spriteSheets[3], currentLabel, 190);

    measureText(spriteSheets[3], wrappedLabel);
    dialogTextHeight = Actor.getTextHeight();
    redrawPending = true;
    dialogShown = true;
  }

  /**
   * Reacts to the key pressed while a label is shown: toggles the choice,
   * confirms it or, where allowed, cancels it.
   */
  private static void handleDialogInput() {
    int key = BaseCanvas.readKey();
    if (dialogMode == 1
        && (key == 2 || key == 14
            || key == 1 || key == 8)) {
      playIntroCue();
      // Any up or down key flips the choice between 0 and 1.
      choice = (choice + 1) % 2;
      redrawPending = true;
    }
    if (key == 18 || key == 5
        || key == 11) {
      playIntroCue();
      dialogClosed = true;
      dialogShown = false;
    }
    if (dialogMode == 1 && allowCancel) {
      if (key == 19) {
        playOutroCue();
        dialogClosed = true;
        dialogShown = false;
        // A choice of 2 marks a cancel. It is possible only when allowCancel was set for this
        // label.
        choice = 2;
      }
    }
    // Checked last, so a reset overrides any choice made on this key.
    if (BaseCanvas.repaintNeeded) {
      choice = defaultChoice;
    }
  }

  private static void drawDialog(Graphics graphics) {
    int y = 160, frameHeight;
    if (dialogMode == 0) {
      // Text taller than 50 uses the larger frame, moved down by 25.
      if (dialogTextHeight > 50) {
        y += 25;
        spriteSheets[9].drawFrame(BaseCanvas.graphics, 202, BaseCanvas.getScreenWidth() >> 1,
            (BaseCanvas.getScreenHeight() >> 1) + 25, 0);
      } else {
        spriteSheets[9].drawFrame(BaseCanvas.graphics, 152, BaseCanvas.getScreenWidth() >> 1,
            (BaseCanvas.getScreenHeight() >> 1), 0);
      }

      drawMultilineText(spriteSheets[3], graphics, wrappedLabel,
          BaseCanvas.getScreenWidth() >> 1, y, Graphics.HCENTER | Graphics.VCENTER);
    } else if (dialogMode == 1) {
      int h = 87;
      if (dialogTextHeight > 60) {
        y += 30;
        h += 7;
        spriteSheets[9].drawFrame(BaseCanvas.graphics, 235, BaseCanvas.getScreenWidth() >> 1,
            (BaseCanvas.getScreenHeight() >> 1) + 30, 0);
        frameHeight = spriteSheets[9].getFrameHeight(235);
      } else if (dialogTextHeight > 30) {
        y += 25;
        h += 7;
        spriteSheets[9].drawFrame(BaseCanvas.graphics, 202, BaseCanvas.getScreenWidth() >> 1,
            (BaseCanvas.getScreenHeight() >> 1) + 25, 0);
        frameHeight = spriteSheets[9].getFrameHeight(202);
      } else {
        spriteSheets[9].drawFrame(BaseCanvas.graphics, 152, BaseCanvas.getScreenWidth() >> 1,
            (BaseCanvas.getScreenHeight() >> 1), 0);
        frameHeight = spriteSheets[9].getFrameHeight(152);
      }
      // Worked example: when dialogTextHeight is 30 or less, h is 87 and y is 160, so top is 117. The first
      // answer line then lands at 106 plus half the frame height.
      int top = y - (h >> 1);
      spriteSheets[3].setPalette(0);

      drawMultilineText(spriteSheets[3], graphics, wrappedLabel,
          BaseCanvas.getScreenWidth() >> 1, top + 3, Graphics.HCENTER | Graphics.VCENTER);
      y = top + ((h >> 1) + (frameHeight >> 1) - h + 23 + 2 + 8);
      measureText(spriteSheets[3], lookupText(6));
      int barHeight = lineHeightOf(spriteSheets[3])
          + 3;
      // highlight bar behind the selected answer
      BaseCanvas.setColor(0x222222);
      BaseCanvas.fillRect(Renderable.DIALOG_X + 1,
          -2 + y - (barHeight >> 1) + (choice == 0 ? 21 : 0), 209, barHeight);
      // Palette 1 marks the selected answer and palette 5 the other.
      spriteSheets[3].setPalette(choice == 1 ? 1 : 5);
      drawText(spriteSheets[3], graphics,
          lookupText(6),
          BaseCanvas.getScreenWidth() >> 1, y, Graphics.HCENTER | Graphics.VCENTER);
      y += 21;
      spriteSheets[3].setPalette(choice == 0 ? 1 : 5);
      drawText(spriteSheets[3], graphics,
          lookupText(7),
          BaseCanvas.getScreenWidth() >> 1, y, Graphics.HCENTER | Graphics.VCENTER);
    }

  }

  private static void drawChoiceArrows() {
    if (dialogMode == 1) {
      int y = 160, frameHeight;
      if (dialogTextHeight > 60) {
        y += 30;
        y -= 7;
        frameHeight = spriteSheets[9].getFrameHeight(235);
      } else if (dialogTextHeight > 30) {
        y += 25;
        y -= 7;
        frameHeight = spriteSheets[9].getFrameHeight(202);
      } else {
        frameHeight = spriteSheets[9].getFrameHeight(152);
      }
      y = y + ((frameHeight >> 1) - 87 + 23 + 2 + 8);
      // arrows bob up and down over time
      int bob = 23 + BaseCanvas.toPixels(
          2 * BaseCanvas.sin(elapsedTime >> 1));
      // 9999 means no earlier position exists. Otherwise the arrows are also drawn at last frame's
      // offset before the current ones.
      if (lastArrowOffset != 9999) {
        spriteSheets[9].drawFrame(BaseCanvas.graphics, 158, BaseCanvas.getScreenWidth() >> 1,
            y - lastArrowOffset, 0);
      }
      spriteSheets[9].drawFrame(BaseCanvas.graphics, 154, BaseCanvas.getScreenWidth() >> 1, y
          - bob, 0);
      y += 17;

      if (lastArrowOffset != 9999) {
        spriteSheets[9].drawFrame(BaseCanvas.graphics, 156, BaseCanvas.getScreenWidth() >> 1,
            y + lastArrowOffset, 0);
      }
      spriteSheets[9].drawFrame(BaseCanvas.graphics, 139, BaseCanvas.getScreenWidth() >> 1, y
          + bob, 0);
      lastArrowOffset = bob;
    }
  }

  private static void drawDialogHints(Graphics graphics) {
    // The hint state is saved, replaced for the dialog bar, and restored afterwards, so the status
    // bar behind the dialog keeps its own hints.
    int savedLeftHint = leftHintId;
    int savedRightHint = rightHintId;
    boolean savedFillBar = hintBarFilled;
    if (dialogMode == 1) {
      if (allowCancel) {
        setHint(2, 0, false);
      } else {
        setHint(-1, 0, false);
      }
    } else {
      setHint(-1, 1, false);
    }
    drawStatus(graphics);
    setHint(savedRightHint, savedLeftHint, savedFillBar);
  }

  /**
   * Fills the list with the given entries and sets up scrolling.
   */
  private static void setItemList(int index, int[] keys, int rows) {
    // entryKeys must have room for every entry in keys.
    itemCount = keys.length;
    for (int i = 0; i < itemCount; i++) {
      entryKeys[i] = keys[i];
    }
    setScroll(index, rows);
  }

  private static void initMenu() {
    setItemList(0, mainMenuEntries, 7);
    // Key 70 is removed and the rest shifted up, while key 41 is only marked and keeps its slot.
    if (difficulty == 0) {
      removeItem(70, true);
    }
    if (flags[56] == 0) {
      removeItem(41, false);
    }
  }

  private static void computeItemCount() {
    levelListIndex = selectionIndexes[5];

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
  private static void setScroll(int index, int rows) {
    bonusCount = 0;
    visibleRows = rows;
    // A negative index selects row 0, and a saved row beyond itemCount falls back to 0.
    selectedIndex = index < 0 ? 0 : selectionIndexes[index];

    if (selectedIndex > itemCount) {
      selectedIndex = 0;
    }

    // Scrolls so the selected row is the last visible one. For example, with 7 rows and row 9
    // selected, bonusCount is 3 and rows 3 to 9 show.
    if (selectedIndex > visibleRows - 1) {
      bonusCount = selectedIndex
          - (visibleRows - 1);
    }
  }

  /**
   * Marks the entries with the given key; if remove is set, they are also
   * removed by shifting the following entries down.
   */
  private static void removeItem(int key, boolean remove) {
    boolean shifting = false;
    for (int i = 0; i < itemCount; i++) {
      if (entryKeys[i] == key) {
        // Matching keys get their top bit set, which marks them.
        entryKeys[i] |= 0x80000000;
        if (remove) {
          shifting = true;
        }
      }
      // Once a match is found, each following entry moves down by one. This reads
      // entryKeys[itemCount], so the array needs at least itemCount + 1 slots.
      if (shifting) {
        entryKeys[i] = entryKeys[i + 1];
      }
    }
    if (shifting) {
      // Only one entry is dropped, however many keys matched.
      --itemCount;
      if (selectedIndex > itemCount) {
        selectedIndex = 0;
      }
      if (selectedIndex > visibleRows - 1) {
        bonusCount = selectedIndex
            - (visibleRows - 1);
      }
    }
  }

    private static void loadProgress()
    {
        boolean found=false;
        flags=BaseCanvas.loadRecord("FarCry2_v021");
        if(flags==null)
        {
            // replayMode is set so this first save writes only the defaults and volume, not the
            // stats block.
            resetState();
            replayMode = true;
            saveProgress();
        }
        else{
            // Save layout: byte 0 a setting checked against defaultSettings, 1 sound, 2 volume, 8
            // difficulty. Bytes 24-27, 41-44, 45-48 and 60-63 hold big-endian ints.
            ButtonStyle.setVolume(flags[2]);
            if(!replayMode){
                shownCoinCount=coinCount=(flags[24]&0xFF)<<24|(flags[25]&0xFF)<<16|(flags[26]&0xFF)<<8|(flags[27]&0xFF);
                int saveWord=((flags[41]&0xFF)<<24)|((flags[42]&0xFF)<<16)|((flags[43]&0xFF)<<8)|((flags[44]&0xFF));
                unpackSaveWord(saveWord);
                lightLevel=timer=(flags[45]&0xFF)<<24|(flags[46]&0xFF)<<16|(flags[47]&0xFF)<<8|(flags[48]&0xFF);
                // A signed byte, so a difficulty above 127 comes back negative.
                difficulty=flags[8];
                flagBits=(flags[60] & 0xFF) << 24 | (flags[61] & 0xFF) << 16 | (flags[62] & 0xFF) << 8 | (flags[63] & 0xFF);
            }
        }
        // An unknown byte-0 value falls back to the first default setting.
        for(int i=0;i<validLocales.length;i++)
        {
            if(validLocales[i]==flags[0])
            {
                found=true;
                break;
            }
        }
        if(!found){
            flags[0]=(byte)validLocales[0];
        }
    }

    private static void writeSaveByte(int index, int value)
    {
        byte[] data;
        // This reads and writes the stored record, not flags. A later saveProgress writes flags
        // over the record and drops this change unless flags holds it too.
        data=BaseCanvas.loadRecord("FarCry2_v021");
        data[index]=(byte)value;
        BaseCanvas.saveRecord("FarCry2_v021",data);
    }

    private static void updatePlayerState()
    {
        if(player==null)
        {
            return;
        }
        int saveWord;
        saveWord=((flags[41]&0xFF)<<24)|((flags[42]&0xFF)<<16)|((flags[43]&0xFF)<<8)|((flags[44]&0xFF));
        unpackSaveWord(saveWord);
        // Reads the armor's stat back from the shared table that unpackSaveWord just filled.
        player.weaponInfo[2]=Sprite.inventory[player.weaponInfo[0]];
        if(player.weaponInfo[2]<=0)
        {
            player.kill();
        }
        player.throwableInfo[1]=Sprite.inventory[2];
        if(player.throwableInfo[1]>0)
        {
            player.throwableInfo[4]=0;
            player.throwableInfo[3]=0;
        }
    }

    // Resets the save to its defaults but keeps the first 7 bytes
    private static void resetProgress()
    {
        byte[] header=null;
        try{
            header=new byte[7];
            for(int i=0;i<7;i++)
            {
                header[i]=flags[i];
            }
            resetState();
            for(int i=0;i<7;i++)
            {
                flags[i]=header[i];
            }
            replayMode=true;
            saveProgress();
            replayMode=false;
            loadProgress();
        }catch(Exception e)
        {
        }
    }

    private static void saveProgress()
    {
        int saveWord;
        try{
            flags[2]=(byte)ButtonStyle.volume;
            if(!replayMode)
            {
                saveWord = packSaveWord();
                // With no player to pack (-1, as in the menus), the stored stock word is kept.
                if (saveWord != -1) {
                    flags[41] = (byte)(saveWord >>> 24);
                    flags[42] = (byte)(saveWord >>> 16);
                    flags[43] = (byte)(saveWord >>> 8);
                    flags[44] = (byte)(saveWord & 0xff);
                }
                flags[45] = (byte)(lightLevel >>> 24);
                flags[46] = (byte)(lightLevel >>> 16);
                flags[47] = (byte)(lightLevel >>> 8);
                flags[48] = (byte)(lightLevel & 0xff);
                flags[24] = (byte)(coinCount >>> 24);
                flags[25] = (byte)(coinCount >>> 16);
                flags[26] = (byte)(coinCount >>> 8);
                flags[27] = (byte)(coinCount & 0xff);
                // shownCoinCount is kept equal to the saved coinCount, as loadProgress sets it.
                shownCoinCount = coinCount;
                flags[8] = (byte)difficulty;
                flags[60] = (byte)(flagBits >>> 24);
                flags[61] = (byte)(flagBits >>> 16);
                flags[62] = (byte)(flagBits >>> 8);
                flags[63] = (byte)(flagBits);
            }
            // A failed save is silently ignored.
            BaseCanvas.saveRecord("FarCry2_v021", flags);
        }catch(Exception e)
        {
        }
    }

    // Packs stats 5, 10/4, 2, 8 and 11 into one int, highest bits first
    private static int packSaveWord()
    {
        if(Sprite.inventory==null||player==null||player.weaponInfo==null)
        {
            // -1 means there is nothing to pack; unpackSaveWord treats -1 as nothing to restore.
            return -1;
        }
        int saveWord;
        // The armor's current stat is copied into the shared table first, so the packed word holds
        // the live value.
        Sprite.inventory[player.weaponInfo[0]]=player.weaponInfo[2];
        // Stats are packed as stat 5 at bit 21 and up, stat 10 divided by 4 in bits 12 to 20, then
        // stat 2, 8 and 11 in 4 bits each. Example: stats 5=3, 10=100, 2=5, 8=2, 11=7 give 1561,
        // then 24981, 399698 and 6395175.
        saveWord=Sprite.inventory[5]<<9|Sprite.inventory[10]/4;
        saveWord=saveWord<<4|Sprite.inventory[2];
        saveWord=saveWord<<4|Sprite.inventory[8];
        saveWord=saveWord<<4|Sprite.inventory[11];
        return saveWord;
    }

    private static void unpackSaveWord(int saveWord)
    {
        if(player == null || saveWord==-1)
        {
            return;
        }
        // Each 4-bit field only holds 0 to 15, and stat 10 divided by 4 must stay below 512, or it
        // spills into the next field. Stat 10 comes back as a multiple of 4, so 102 returns as
        // 100.
        Sprite.inventory[11]=saveWord&0xf;
        Sprite.inventory[8]=(saveWord>>4)&0xf;
        Sprite.inventory[2]=(saveWord>>8)&0xf;
        Sprite.inventory[5]=(saveWord>>21);
        // The stat 5 bits are taken away instead of masked off. With 6395175 this gives 1561 -
        // 1536 = 25, times 4 = 100.
        Sprite.inventory[10]=((saveWord>>12)-(Sprite.inventory[5]<<9))*4;
    }

    private static void drawSpriteText(int sheet,int palette,String s,int x,int y,int anchor)
    {
        // useSystemFont uses the system font colored from systemFontColors; otherwise the sprite sheet's
        // bitmap font with that palette.
        if(useSystemFont)
        {
            BaseCanvas.setColor(systemFontColors[palette]);
            BaseCanvas.drawString(s,x,y,anchor);
        }else{
            spriteSheets[sheet].setPalette(palette);
            drawText(spriteSheets[sheet],BaseCanvas.graphics,s,x,y,anchor);
        }
    }

    private static void drawTextPage(int sheet,int palette,int x,int y,int anchor)
    {
        spriteSheets[sheet].setPalette(palette);
        drawWrappedLines(spriteSheets[sheet],BaseCanvas.graphics,textBlock,textBlockBreaks,x,y,pageFirstLine,linesPerPage,anchor);
    }

    private static void fillBlack(Graphics graphics)
    {
        graphics.setColor(0x000000);
        graphics.fillRect(0,0,BaseCanvas.getScreenWidth(),BaseCanvas.getScreenHeight());
    }

    private static void drawFade(Graphics graphics)
    {
        // Mode 6 counts the alpha up toward 255 and mode 5 counts it down. Example: with
        // transitionLength=10 and transitionTimer=10, mode 5 starts at 255 and mode 6 at 0. transitionLength must not be
        // zero.
        int alpha=0xff*(transitionMode==6?transitionLength-transitionTimer:transitionTimer)/transitionLength;
        transitionTimer--;
        alpha<<=24;
        if(fadeStrip==null)
        {
            fadeStrip=new int[BaseCanvas.getScreenWidth()*8];
        }
        // The translucent black is drawn in 8-row strips so the buffer only needs width*8 pixels.
        for(int i=0;i<BaseCanvas.getScreenWidth()*8;i++)
        {
            fadeStrip[i]=alpha;
        }
        for(int i=0;i<BaseCanvas.getScreenHeight();i+=8)
        {
            graphics.drawRGB(fadeStrip,0,BaseCanvas.getScreenWidth(),0,i,BaseCanvas.getScreenWidth(),8,true);
        }
        // When the countdown reaches zero the transition ends.
        if(transitionTimer==0)
            transitionMode=-1;
    }

    private static void drawTransition(Graphics graphics)
    {
        switch(transitionMode)
        {

            // Mode 0 ends at once, mode 1 paints black every frame, modes 5 and 6 fade; other
            // modes draw nothing.
            case 0: // '\0'
                transitionMode = -1;
                break;

            case 1: // '\001'
                fillBlack(graphics);
                break;

            case 6: // '\006'
            case 5: // '\005'
                drawFade(graphics);
                break;
        }
    }

    private static void drawProgressBar(int done, int total)
    {
        BaseCanvas.setColor(0);
        BaseCanvas.fillRect(100, 15, 40, 8);
        BaseCanvas.setColor(0xff00);
        // The green part is 40*done/total pixels wide, e.g. done=3 and total=4 give 30. total must
        // not be zero.
        BaseCanvas.fillRect(100, 15, 40 * done / total, 8);
        BaseCanvas.setColor(0xffffff);
        BaseCanvas.drawRect(100, 15, 40, 8);
    }

    private static void createOverlayImages()
    {
        int[] dimPixels=new int[625];
        int[] spotlightPixels=new int[6400];
        int[] faintPixels=new int[625];
        int bufferIndex=0;
        int dx=0;
        int dy=0;
        for (int i = 0; i < 25; i++)
        {
            for (int j = 0; j < 25; j++)
            {
                // Two 25x25 black tiles: alpha 0x11 for darkImage and alpha 0x99 for shadeTile.
                faintPixels[bufferIndex] = 0x11000000;
                dimPixels[bufferIndex++] = 0x99000000;
            }
        }
        int idx=0;
        for(int row=0;row<80;row++)
        {
            dy=row-40;
            for(int col=0;col<80;col++)
            {
                dx=col-40;
                // Inside radius 40 the pixels are white with zero alpha, so the disc is a
                // see-through hole. Row 40 and column 40 stay dark and form a crosshair.
                if(dy*dy + dx*dx<1600&&(!(row>39&&row<41)&&!(col>39&&col<41)))
                {
                    spotlightPixels[idx++]=0xffffff;
                    continue;
                }
                spotlightPixels[idx++]=0x99000000;
            }
        }
        darkImage=Image.createRGBImage(faintPixels,25,25,true);
        shadeTile=Image.createRGBImage(dimPixels,25,25,true);
        fadeInImage=Image.createRGBImage(spotlightPixels,80,80,true);
    }

    private static void drawSpotlight(int cx, int cy)
    {
        // canMove gives one full white frame, then clears itself.
        if (canMove)
        {
            canMove=false;
            BaseCanvas.setColor(0xffffff);
            BaseCanvas.fillRect(0,0,BaseCanvas.getScreenWidth(),BaseCanvas.getScreenHeight());
        }
            int y;
            BaseCanvas.drawImage(fadeInImage, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
            if(Sprite.onTarget)
            {
                if(player.weaponInfo[0]==11)
                    spriteSheets[9].drawFrame(BaseCanvas.graphics, 222, cx, cy, 0);
                else
                    spriteSheets[9].drawFrame(BaseCanvas.graphics, 195, cx, cy, 0);
            }
            else
            if((System.currentTimeMillis() & 512L) != 0L)
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 196, cx, cy, 0);
            // The 0x99 tiles darken everything outside the 80-pixel spotlight. Rows above it are
            // bottom-anchored and rows below it top-anchored, so none overlap the hole.
            for(int i = 0; i < BaseCanvas.getScreenWidth(); i += 25)
            {
                y = cy - 40;
                for(; y > 0; y -= 25)
                    BaseCanvas.drawImage(shadeTile, i, y, Graphics.BOTTOM | Graphics.LEFT);

            }

            for(int i = 0; i < BaseCanvas.getScreenWidth(); i += 25)
            {
                y = cy + 40;
                for(; y < BaseCanvas.getScreenHeight(); y += 25)
                    BaseCanvas.drawImage(shadeTile, i, y, Graphics.TOP | Graphics.LEFT);

            }

            // The clip keeps the side tiles inside the spotlight's 80-pixel band. The left side is
            // right-anchored at cx-40 and works outward.
            BaseCanvas.graphics.setClip(0, cy - 40, BaseCanvas.getScreenWidth(), 80);
            for(int i = cx - 40; i > 0; i -= 25)
            {
                for(y = cy - 40; y < cy + 40; y += 25)
                    BaseCanvas.drawImage(shadeTile, i, y, Graphics.TOP | Graphics.RIGHT);

            }

            for(int i = cx + 40; i < BaseCanvas.getScreenWidth(); i += 25)
            {
                for(y = cy - 40; y < cy + 40; y += 25)
                    BaseCanvas.drawImage(shadeTile, i, y, Graphics.TOP | Graphics.LEFT);

            }

            BaseCanvas.graphics.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
            if(!Sprite.hintHidden)
            {
                int offset = 16;
                if(flags[0] == 10)
                    offset = 5;
                drawMultilineText(spriteSheets[3], BaseCanvas.graphics, GameScreen.lookupText(247),120 + offset, 270, Graphics.HCENTER | Graphics.VCENTER);
            }

    }

    public static void startShake(int amount, int duration)
    {
        // duration goes to shakeTimer and amount to shakeAmount.
        shakeTimer = duration;
        shakeAmount = amount;
        randomDirection = BaseCanvas.randomInt(0, 4);
    }

    public static void clipToRegion(int region[])
    {
        Sprite sprite=Sprite.first;
        while(sprite != null)
        {
            // Bounds are left, top, right, bottom. Only the first matching sprite is drawn,
            // clipped to the overlap, with right and bottom made inclusive by the -1.
            if(region[1] <= sprite.screenBounds[3] && region[3] >= sprite.screenBounds[1] && region[0] <= sprite.screenBounds[2] && region[2] >= sprite.screenBounds[0])
            {
                drawTileRegion(region[0] > sprite.screenBounds[0] ? region[0] : sprite.screenBounds[0], region[1] > sprite.screenBounds[1] ? region[1] : sprite.screenBounds[1], (region[2] < sprite.screenBounds[2] ? region[2] : sprite.screenBounds[2]) - 1, (region[3] < sprite.screenBounds[3] ? region[3] : sprite.screenBounds[3]) - 1);
                sprite=null;
                break;
            }
            sprite = sprite.next;
        }

    }
    private static void updateRegionBounds()
    {
        Sprite sprite=Sprite.first;
        // Screen bounds are world bounds minus the scroll, so this must run after scrolling and
        // before clipToRegion.
        int scrollX=ButtonStyle.getLayerX(1);
        int scrollY=ButtonStyle.getLayerY(1);
        while(sprite!=null)
        {
            sprite.screenBounds[0]=sprite.worldBounds[0]-scrollX;
            sprite.screenBounds[1]=sprite.worldBounds[1]-scrollY;
            sprite.screenBounds[2]=sprite.worldBounds[2]-scrollX;
            sprite.screenBounds[3]=sprite.worldBounds[3]-scrollY;
            sprite=sprite.next;
        }
    }
    private static void setSoundOn(boolean on)
    {
        flags[1]=(byte)(on?1:0);
    }
    private static boolean isSoundOn()
    {
        if(flags[1]==1)
            return true;
        return false;
    }
    static void playTrack(int channel, int trackId, boolean loop)
    {
        playTrackInternal(channel, trackId, loop,3);
    }

    static void playTrackInternal(int channel, int trackId, boolean loop, int priority)
    {
        try
        {
            // A channel that is already playing is not restarted, except track 7 on channel 0.
            if(ButtonStyle.isPlaying(1) && channel == 1 || ButtonStyle.isPlaying(0) && channel == 0)
            {
                if(channel != 0 || trackId != 7)
                {
                    return;
                }
            }
        }
        catch(Exception e) { }

        // Track 2 does not replace the remembered channel 0 track.
        if(channel == 0 && trackId != 2)
        {
            currentTrack = trackId;
        }
        // Only track 0 can loop; every other track plays once.
        if(trackId != 0)
        {
            loop = false;
        }
        try
        {
            if(isSoundOn())
            {
                int times = loop ? 0 : 1;
                ButtonStyle.play(channel, trackId,times , 100, priority);
                if(channel == 0)
                    loopingTrack = loop? trackId : -1;
            }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
    }

    private static void stopChannel(int channel)
    {
        if (isSoundOn())
        {
            ButtonStyle.stop(channel);
            if(channel == 0)
                loopingTrack = -1;
        }
    }
    private static void pauseChannel(int channel)
    {
        if (isSoundOn())
        {
            ButtonStyle.pause(channel);
        }
    }
    private static void resumeChannel(int channel)
    {
        if (isSoundOn())
        {
            ButtonStyle.resume(channel);
        }
    }

    private static void playIntroCue()
    {
        playTrack(1, 8, false);
    }

    private static void playOutroCue()
    {
        playTrack(1, 7, false);
    }

    private static void playRetryCue()
    {
        playTrack(1, 7, false);
    }

    private static void updateMusicRestart()
    {
        // After a resume, music waits 1250 frameTime units, then musicRestartTimer goes to -5000. While it is
        // negative, playback is retried each frame until channel 0 plays or the time runs out.
        if(BaseCanvas.repaintNeeded && loopingTrack >= 0 && !gamePaused)
            musicRestartTimer=1250;
        if(musicRestartTimer > 0)
        {
            musicRestartTimer -= BaseCanvas.frameTime;
            if(musicRestartTimer <= 0)
            {
                musicRestartTimer=-5000;
                playTrack(0, loopingTrack, true);
            }
        }
        else
        if(musicRestartTimer < 0)
        {
            musicRestartTimer += BaseCanvas.frameTime;
            if(musicRestartTimer >= 0)
                musicRestartTimer = 0;
            else
            {
                try
                {
                    if(ButtonStyle.isPlaying(0))
                        musicRestartTimer = 0;
                    else
                        playTrack(0, loopingTrack, true);
                }
                catch(Exception e) { }
            }
        }
        ButtonStyle.update();
    }
    private static void loadCinematicData(byte[] data)
    {
        // index is a short, so cinematic data past 32767 bytes wraps the offsets negative.
        short index = 0;
        cueCount = 0;
        index++;
        cinematicCount = data[0] & 0xff;
        cinematicIds = new short[cinematicCount];
        trackCueCounts = new byte[cinematicCount];
        for(int i = 0; i < cinematicCount; i++)
        {
            // Track header is a 16-bit little-endian id followed by one cue-count byte. That byte
            // is signed, so a count above 127 reads as negative.
            cinematicIds[i] = (short)((data[index + 1] & 0xff) << 8 | data[index] & 0xff);
            index += 2;
            trackCueCounts[i] = data[index++];
            cueCount += trackCueCounts[i];
        }

        cueStarts = new short[cueCount + 1];
        cueActive = new boolean[cueCount];
        cueDelay = new int[cueCount];
        cueTypes = new byte[cueCount];
        cueFlags = new byte[cueCount];
        colorTable = new int[cueCount];
        scriptPos = new int[cueCount];
        scriptEnd = new int[cueCount];
        deltaX = new int[cueCount];
        deltaY = new int[cueCount];
        cinematicActors = new Sprite[cueCount];
        cinematicObjects = new Sprite[cueCount];
        scriptData = data;
        int cue = 0;
        for(int i = 0; i < cinematicCount; i++)
        {
            for(int j = 0; j < trackCueCounts[i]; j++)
            {
                // Each cue records its start offset here, and one extra end entry is added after
                // the loop, so cue i spans cueStarts[i] up to cueStarts[i+1].
                cueStarts[cue] = index;
                cueTypes[cue] = data[index];
                cueFlags[cue] = data[index + 1];
                index += 2;
                // Cue types 2 and 3 carry an extra 2-byte id after the type and flag bytes.
                if(cueTypes[cue] == 2 || cueTypes[cue] == 3)
                    index += 2;
                int commandCount = (short)((data[index + 1] & 0xff) << 8 | data[index] & 0xff);
                index += 2;
                for(int k = 0; k < commandCount; k++)
                {
                    index += 2;
                    int items = data[index++];
                    // Skip the argument bytes of each script command
                    for(int l = 0; l < items; l++)
                    {
                        int op;
                        op = data[index++];
                        index += cueArgSize(op);
                    }

                }

                cue++;
            }

        }

        cueStarts[cueCount] = index;
    }

    // Argument bytes that follow each cue command opcode; loadCinematicData and stepCue share it.
    private static int cueArgSize(int op)
    {
        int size = 0;
						switch(op)
                        {
                            case 11: size += 4; break;
                            case 12: size += 4; break;
                            case 13: size += 5; break;
                            case 21: size += 4; break;
                            case 23: size += 4; break;
                            case 24: size += 4; break;
                            case 31: size += 4; break;
                            case 34: size += 4; break;
                            case 36: size += 8; break;
                            case 38: size += 4; break;
                            case 41: size += 4; break;
                            case 43: size += 4; break;
                            case 44: size += 4; break;
                            case 50: size += 4; break;
                            case 51: size += 4; break;
                            case 52: size += 4; break;
                            case 56: size += 4; break;
                            case 58: size += 4; break;
                            case 64: size += 4; break;
                            case 72: size += 4; break;
                            case 73: size += 4; break;
                            case 74: size += 4; break;
                            case 75: size += 4; break;
                            case 76: size += 4; break;
                            case 77: size += 4; break;
                            case 79: size += 4; break;
                            case 80: size += 4; break;
                            case 55: size += 10;break;
                            case 57: size += 8; break;
                            case 59: size += 8; break;
                            case 60: size += 6; break;
                            case 61: size += 6; break;
                            case 63: size += 8; break;
                            case 66: size += 6; break;
                            case 71: size += 6; break;
                            case 78: size += 6; break;
                            case 82: size += 6; break;
                            case 83: size += 6; break;
                            case 84: size += 6; break;
                            case 53: size += 2; break;
                            case 54: size += 2; break;
                            case 62: size += 2; break;
                            case 65: size += 2; break;
                            case 69: size += 2; break;
                            case 70: size += 2; break;
                            case 81: size += 2; break;
                            case 85: size += 2; break;
                            case 22: size++; break;
                            case 32: size += 2; break;
                            case 37: size += 2; break;
                            case 42: size++; break;
                            case 35: size += 6; break;
                            case 39: size += 6; break;
                            case 67: size += 4; break;
                            case 68: size += 4; break;
                            default: break;
                        }
        return size;
    }

    private static void startCue(int cue, boolean cutscene)
    {
        short id=0;
        stopCue(cue);
        cueActive[cue] = true;
        cueDelay[cue] = -1;
        colorTable[cue] = -1;
        // The cue ends where the next cue begins, using the end entry for the last cue.
        scriptEnd[cue] = cueStarts[cue + 1];
        deltaX[cue] = 0;
        deltaY[cue] = 0;
        // The +2 skips the cue's type and flag bytes.
        int idx = cueStarts[cue] + 2;
        int type=cueTypes[cue];
        Sprite actor=null;
        switch(type)
        {
        case 3:
            id=(short)((scriptData[idx+1]&0xFF)<<8|(scriptData[idx]&0xFF));
            idx+=2;
            int event[]=new int[6];
            event[0]=2;
            event[1]=cue;
            event[2]=0;event[3]=0;event[4]=0;
            event[5]=id;
            Sprite.queueEvent(event);
            break;
        case 2:
            id=(short)((scriptData[idx+1]&0xFF)<<8|(scriptData[idx]&0xFF));
            idx+=2;
            actor=Sprite.findById(id);
            if(actor!=null)
            {
                cinematicActors[cue]=actor;
                if(actor.type==0||actor.type==3||actor.type==1||actor.type==2
                    ||actor.type==6||actor.type==14||actor.type==11||actor.type==5||actor.type==7
                    ||actor.type==8)
                {
                    // The actor is bound with event 22 here and released with event 23 in stopCue.
                    actor.setState(22,-1);
                }
            }
            break;
        default:
            break;
        }

        // The +2 skips the 16-bit command count, so this points at the first command.
        scriptPos[cue]=idx+2;
        if(cutscene)
        {
            // Bit value 2 of the cue flags follows cutscene; -3 is ~2, so the else branch clears
            // only that bit.
            cueFlags[cue] |= 2;
        } else
        {
            cueFlags[cue] &= -3;
        }
    }

    private static void stopCue(int cue)
    {
        cueActive[cue] = false;
        Sprite actor=cinematicActors[cue];

        if(actor!=null)
        {
            actor.setState(23,-1);
        }
        cinematicActors[cue]=null;
        cinematicObjects[cue]=null;
    }

    private static void clearCueFlag(int cue)
    {
        cueFlags[cue] &= -3;
    }

    private static void stopAllCues()
    {
        // Cinematics are ended before the cues when gameState is 2.
        if(gameState == 2)
            closeOverlay();
        for(int i = 0; i < cueCount; i++)
            stopCue(i);

    }

    private static boolean stopTrackById(int trackId, int mode)
    {
        for(int i = 0; i < cinematicCount; i++)
            if(cinematicIds[i] == trackId)
            {
                stopTrackCues(i, mode);
                cacheReady=false;
                return true;
            }

        return false;
    }

    private static boolean endTrackById(int trackId)
    {
        for(int i = 0; i < cinematicCount; i++)
            if(cinematicIds[i] == trackId)
            {
                clearTrackFlags(i);
                return true;
            }

        return false;
    }

    private static void stopTrackCues(int trackIndex, int mode)
    {
        // The +1 keeps the entry non-zero, because a zero entry marks the end of the 128-slot
        // list.
        int entry = (levelIndex << 8) + trackIndex + 1;
        // This method sets cinematicFound but never clears it, so once it is true no more tracks
        // get recorded here.
        for(int slot = 0; slot < 128 && stoppedTracks[slot] != 0 && !cinematicFound; slot++)
            if(entry == stoppedTracks[slot])
                cinematicFound = true;

        if(!cinematicFound)
        {
            int slot;
            for(slot = 0; slot < 128 && stoppedTracks[slot] != 0; slot++);
            if(slot < 128)
                stoppedTracks[slot] = (short)entry;
        }
        trackCueStart = 0;
        // Cues are stored one track after another. Example: with counts 3, 2 and 4, track 2 starts
        // at cue 5.
        for(int i = 0; i < trackIndex; i++)
            trackCueStart += trackCueCounts[i];

        trackCueCount = trackCueCounts[trackIndex];
        for(int i = 0; i < trackCueCount; i++)
        {
            // Mode 0 fully stops each cue, 1 only deactivates it, 2 reactivates it; any other mode
            // does nothing.
            switch(mode)
            {
            case 0: // '\0'
                stopCue(trackCueStart + i);
                break;
            case 1: // '\001'
                cueActive[trackCueStart + i] = false;
                break;

            case 2: // '\002'
                cueActive[trackCueStart + i] = true;
                break;
            }
        }

    }

    private static void clearTrackFlags(int trackIndex)
    {

        int first = 0;
        for(int i = 0; i < trackIndex; i++)
            first += trackCueCounts[i];

        for(int i = 0; i < trackCueCounts[trackIndex]; i++)
            clearCueFlag(first + i);

    }

    // Starts every cue of track id. A track whose first cue has flag bit value 1 is a cutscene: its
    // cues get flag bit value 2 and run in game state 2 until none of them is left.
    private static void startCinematicById(int id)
    {
        for(int i = 0; i < cinematicCount; i++)
            if(cinematicIds[i] == id)
            {
                int first = 0;
                for(int j = 0; j < i; j++)
                    first += trackCueCounts[j];
                boolean cutscene = trackCueCounts[i] > 0 && (cueFlags[first] & 1) != 0;
                for(int j = 0; j < trackCueCounts[i]; j++)
                    startCue(first + j, cutscene);
                if(cutscene)
                    setGameState(2);
                return;
            }
    }

    // Stops every cue of track id; with endCutscene a running cutscene ends too.
    private static void stopCinematicById(int id, boolean endCutscene)
    {
        for(int i = 0; i < cinematicCount; i++)
            if(cinematicIds[i] == id)
            {
                int first = 0;
                for(int j = 0; j < i; j++)
                    first += trackCueCounts[j];
                for(int j = 0; j < trackCueCounts[i]; j++)
                    stopCue(first + j);
            }
        if(endCutscene && gameState == 2)
            closeOverlay();
    }

    // One logic tick of the cutscene cues; when none is left the cutscene ends through state 3.
    private static void updateCinematics()
    {
        boolean running = false;
        int state = gameState;
        for(int i = 0; i < cueCount && gameState == state; i++)
            if(cueActive[i] && (cueFlags[i] & 2) != 0)
            {
                stepCue(i);
                running |= cueActive[i] && (cueFlags[i] & 2) != 0;
            }
        if(!running && gameState == 2)
            setGameState(3);
    }

    // One logic tick of every active cue that is not part of a cutscene. A command that changes
    // the game state (caption, option menu, cutscene) ends the tick: the other cues wait for it.
    private static void stepBackgroundCues()
    {
        int state = gameState;
        for(int i = 0; i < cueCount && gameState == state; i++)
            if(cueActive[i] && (cueFlags[i] & 2) == 0)
                stepCue(i);
    }

    // A command is a 16-bit delay in logic ticks, counted from the previous command, a signed
    // item count, then the items: an opcode byte and its argument bytes. Opcode 55 carries a
    // 16-bit command id and four signed 16-bit arguments for dispatchCommand; the runner steps
    // over the others. cueDelay holds the ticks left before the next command, -1 until armed.
    private static void stepCue(int cue)
    {
        byte[] data = scriptData;
        int state = gameState;
        while(cueActive[cue] && gameState == state)
        {
            int p = scriptPos[cue];
            if(p >= scriptEnd[cue])
            {
                stopCue(cue);
                return;
            }
            if(cueDelay[cue] < 0)
                cueDelay[cue] = (data[p + 1] & 0xff) << 8 | data[p] & 0xff;
            if(cueDelay[cue] > 0)
            {
                cueDelay[cue]--;
                return;
            }
            int itemCount = data[p + 2];
            int end = p + 3;
            for(int i = 0; i < itemCount; i++)
                end += 1 + cueArgSize(data[end]);
            scriptPos[cue] = end;
            cueDelay[cue] = -1;
            currentActor = cinematicActors[cue];
            currentObject = cinematicObjects[cue];
            for(p += 3; p < end; p += cueArgSize(data[p - 1]))
                if(data[p++] == 55)
                {
                    dispatchCommand((data[p + 1] & 0xff) << 8 | data[p] & 0xff,
                        (short)((data[p + 3] & 0xff) << 8 | data[p + 2] & 0xff),
                        (short)((data[p + 5] & 0xff) << 8 | data[p + 4] & 0xff),
                        (short)((data[p + 7] & 0xff) << 8 | data[p + 6] & 0xff),
                        (short)((data[p + 9] & 0xff) << 8 | data[p + 8] & 0xff));
                    // A command that stopped or restarted this cue, or loaded other cue data,
                    // ends its step here.
                    if(data != scriptData || !cueActive[cue] || scriptPos[cue] != end)
                        return;
                }
        }
    }

    // Runs one script command; p0..p3 are its arguments.
    static void dispatchCommand(int id, int p0, int p1, int p2, int p3) {
        // Ids without a case, and 116, 124 and 149, do nothing. Nested calls pass -1 for unused
        // arguments.
        switch (id) {
            case 10:
            case 11:
            case 12:
                setSpriteState(p0, id, -1, -1);
                break;
            case 20:
                setSpriteState(p0, id, -1, -1);
                break;
            case 21:
                setSpriteState(p0, id, -1, -1);
                break;
            case 22:
                setSpriteState(p0, id, -1, -1);
                break;
            case 23:
                setSpriteState(p0, id, -1, -1);
                break;
            case 24:
                setSpriteState(p0, id, -1, -1);
                break;
            case 25:
                setSpriteState(p0, id, -1, -1);
                break;
            case 26:
                setSpriteState(p0, id, -1, -1);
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
                        orChain = false;
                        break;
                    case 1:
                        conditionTrue = false;
                        orChain = true;
                        break;
                }
                break;
            // Loads the left comparison operand. Any p0 below 2, negative ones included, is stored
            // as the literal value. 2 takes p1, 3 takes the current condition as 1 or 0, 4 reads
            // flags[p1], 5 reads counterStates[p1]. p0 above 5 leaves it unchanged.
            case 104:
                if (p0 < 2) leftOperand = p0;
                else if (p0 == 2) leftOperand = p1;
                else if (p0 == 3) leftOperand = conditionTrue ? 1 : 0;
                else if (p0 == 4) leftOperand = flags[p1];
                else if (p0 == 5) leftOperand = counterStates[p1];
                break;
            case 105:
                if (p0 < 2) rightOperand = p0;
                else if (p0 == 2) rightOperand = p1;
                else if (p0 == 3) rightOperand = conditionTrue ? 1 : 0;
                else if (p0 == 4) rightOperand = flags[p1];
                else if (p0 == 5) rightOperand = counterStates[p1];
                break;
            // Sets conditionTrue from comparing leftOperand with rightOperand. Without
            // orChain the result is ANDed: conditionTrue stays true only if it was
            // already true and the comparison holds. With orChain it is ORed: a holding
            // comparison sets it true, a failing one leaves it as it was. An unknown p0 changes
            // nothing.
            case 106:
                switch (p0) {
                    case 0:
                        if (orChain) {
                            if (leftOperand == rightOperand) conditionTrue = true;
                        } else if (leftOperand == rightOperand && conditionTrue) {
                            conditionTrue = true;
                        } else {
                            conditionTrue = false;
                        }
                        break;
                    case 1:
                        if (orChain) {
                            if (leftOperand != rightOperand) conditionTrue = true;
                        } else if (leftOperand != rightOperand && conditionTrue) {
                            conditionTrue = true;
                        } else {
                            conditionTrue = false;
                        }
                        break;
                    case 2:
                        if (orChain) {
                            if (leftOperand < rightOperand) conditionTrue = true;
                        } else if (leftOperand < rightOperand && conditionTrue) {
                            conditionTrue = true;
                        } else {
                            conditionTrue = false;
                        }
                        break;
                    case 3:
                        if (orChain) {
                            if (leftOperand > rightOperand) conditionTrue = true;
                        } else if (leftOperand > rightOperand && conditionTrue) {
                            conditionTrue = true;
                        } else {
                            conditionTrue = false;
                        }
                        break;
                    case 4:
                        if (orChain) {
                            if (leftOperand >= rightOperand) conditionTrue = true;
                        } else if (leftOperand >= rightOperand && conditionTrue) {
                            conditionTrue = true;
                        } else {
                            conditionTrue = false;
                        }
                        break;
                    case 5:
                        if (orChain) {
                            if (leftOperand <= rightOperand) conditionTrue = true;
                        } else if (leftOperand <= rightOperand && conditionTrue) {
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
                int portraitX = 22;
                Sprite speaker = Sprite.findById(p2);
                // A nonzero p2 means the dialogue has a speaker. The portrait is built only when
                // p2 is nonzero and the sprite exists. Otherwise speakerPortrait stays null from the
                // reset below.
                if (p2 == 0) {
                    hasSpeaker = false;
                } else {
                    hasSpeaker = true;
                }
                if (p0 == -100) {
                    setTextBlock(lookupText(230));
                } else if (p0 == -101) {
                    setTextBlock(lookupText(231));
                } else if (p0 == -102) {
                    setTextBlock(lookupText(250));
                } else {
                    // Ordinary text ids are 258 plus p0 modulo 1000, so p0 = 1005 shows text 263.
                    // Java keeps the sign of the remainder, so a negative p0 other than -100..-102
                    // reaches below 258; -5 gives 253.
                    setTextBlock(lookupText(258 + p0 % 1000));
                }
                speakerPortrait = null;
                speakerVariant = 0;
                captionPhase = 1;
                captionSlide = BaseCanvas.toFixed(65);
                speakerName = "";
                if (speaker != null && hasSpeaker) {
                    speakerType = speaker.type;
                    if (speaker.type == 2) {
                        speakerPortrait = new ButtonStyle(Sprite.actors[speaker.modelIndex], 22, 263);
                    } else {
                        speakerPortrait = new ButtonStyle(Sprite.models[speaker.modelIndex], 22, 263);
                    }

                    speakerModel = speaker.modelIndex;
                    // Takes the last decimal digit of costume; costume 37 gives 7.
                    speakerVariant = speaker.costume % 10;
                    // This speaker derives the value from levelCode. Subtraction binds tighter than
                    // the shift, so levelCode 5 gives (5 - 1) >> 1 = 2, and levelCode 0 gives -1.
                    if (speaker.type == 2 && speaker.modelIndex == 26) {
                        speakerVariant = speaker.levelCode - 1 >> 1;
                    }

                    switch (speaker.type) {
                        case 2:
                            speakerName = lookupText(speaker.properties[0] % 1000);
                            break;
                        case 5:
                            // The name text is offset by speakerVariant only while it is below 4. With
                            // properties[0] = 1002 and speakerVariant 3 the text id is 1005 % 1000 = 5.
                            int offset = 0;
                            if (speakerVariant < 4) {
                                offset = speakerVariant;
                            }

                            speakerName = lookupText((speaker.properties[0] + offset) % 1000);
                            break;
                    }

                    // p1 1 mirrors the portrait and puts it at the right edge. On a 240-pixel-wide
                    // screen it sits at x = 218.
                    if (p1 == 1) {
                        speakerPortrait.setTransform(2);
                        portraitX = BaseCanvas.getScreenWidth() - 22;
                    }

                    speakerPortrait.setAnimation(0, -1);
                    speakerPortrait.setPosition(portraitX, 308);
                }

                setGameState(1);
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
                    // Centres layer 1 on the actor. With the actor at pixel 100 and viewWidth 40,
                    // the layer's left edge is 80.
                    int left = pixelX - viewWidth / 2;
                    int top = pixelY - viewHeight / 2;
                    if (cheatOn) {
                        skipNextDraw = true;
                    }

                    ButtonStyle.setLayerPosition(1, left, top);
                    // The cursor position is read back from the layer after it is set, so the
                    // cursor matches the layer's stored position.
                    camera.posX = BaseCanvas.toFixed(ButtonStyle.getLayerX(1));
                    camera.posY = BaseCanvas.toFixed(ButtonStyle.getLayerY(1));
                    currentObject = null;
                }
                break;
            case 114:
                // The level index before this command decides the next state below, even when the
                // else branch changes levelIndex.
                completedLevel = levelIndex;
                if (replayMode) {
                    // Finds the first levelTable row whose first column equals levelIndex. With no
                    // match, selectionIndexes[5] keeps its old value.
                    for (int i = 0; i < levelTable.length; ++i) {
                        if (levelTable[i][0] == levelIndex) {
                            selectionIndexes[5] = i;
                            break;
                        }
                    }
                    loadingScreenType = 3;
                    nextLoadPhase = 2;
                    stateAfterLoad = 7;
                } else if (p0 == 50) {
                    selectionIndexes[0] = 0;
                    nextLoadPhase = 2;
                    stateAfterLoad = 6;
                } else {
                    // p0 is used directly as a row of levelTable, so it must be a valid row index.
                    levelIndex = p0;
                    levelListIndex = levelTable[levelIndex][0];
                    stateAfterLoad = 17;
                    nextLoadPhase = 3;
                    checkpointSet = false;
                    checkpointPartner = 0;
                }
                // The previous level, not the new one, chooses the next state. Below 10 goes to
                // 23, otherwise to 4.
                if (completedLevel < 10) {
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
                loadingScreenType = 2;
                // The text is wrapped to 190 pixels using the font in spriteSheets[2].
                loadingText = wrapString(spriteSheets[2], lookupText(p0 % 1000), 190);
                break;
            case 119:
                selectedOption = 0;
                // The old grid is released and collected before the new one is allocated, so both
                // never need to be held at once. A negative p1 throws when the array is created.
                options = null;
                System.gc();
                optionTitle = lookupText(258 + p0 % 1000);
                options = new int[p1][];

                for (int i = 0; i < p1; ++i) {
                    options[i] = new int[2];
                }

                optionSpeaker = Sprite.findById(p2);
                optionCount = 0;
                break;
            case 120:
                // Adds one entry to the grid sized by command 119. Entries past that size, or sent
                // before any 119, are dropped silently. optionCount advances only when both writes
                // succeed.
                try {
                    options[optionCount][0] = 258 + p0 % 1000;
                    options[optionCount][1] = p1;
                    ++optionCount;
                } catch (Exception ignored) {
                }
                break;
            case 121:
                messageText = null;
                setGameState(5);
                break;
            case 122:
                Sprite mover;
                // Id 0 selects the player sprite. Only sprite types 5 and 6 can be moved, and type
                // 5 gets action 11 instead of 10.
                if (p0 == 0) {
                    mover = player;
                } else {
                    mover = Sprite.findById(p0);
                }

                Sprite destination = Sprite.findById(p1);
                if (mover != null && destination != null) {
                    if (mover.type == 6 || mover.type == 5) {
                        mover.target = new int[]{destination.posX, destination.posY};
                        mover.moveTo(mover.target);
                        mover.setState(mover.type == 5 ? 11 : 10, -1);
                        mover.scripted = true;
                        // scriptedMoves counts scripted moves started by this command. Command 123 opens
                        // its selection only when at least one was started.
                        if (mover.target != null) {
                            ++scriptedMoves;
                        }
                    }
                }
                break;
            case 123:
                if (scriptedMoves > 0) {
                    moveWaitFrames = 0;
                    setGameState(7);
                }
                break;
            case 124:
                break;
            case 125:
                setGameState(9);
                break;
            case 128:
                // Counters are ints but every stored value passes through a byte cast, so they
                // also wrap into -128..127.
                if (p0 < 2) counterStates[p2] = (byte) p0;
                else if (p0 == 2) counterStates[p2] = (byte) p1;
                else if (p0 == 3) counterStates[p2] = conditionTrue ? 1 : 0;
                else if (p0 == 4) counterStates[p2] = flags[p1];
                else if (p0 == 5) counterStates[p2] = (byte) counterStates[p1];
                break;
            case 129:
                if ((actor = Sprite.findById(p0)) != null && actor.type == 4) {
                    actor.properties[14] = p1;
                }
                break;
            case 130:
                Sprite.findById(p0).link(Sprite.findById(p1));
                break;
            case 131:
                for (Sprite other = Sprite.first; other != null; other = other.next) {
                    // Group 999 alerts every type-17 sprite whatever p1 is. Any other group
                    // touches only living type-6 or type-11 sprites whose properties[5] equals p0. For
                    // those, p1 1 raises the alert and any other value clears it.
                    if (p0 == 999) {
                        if (other.type == 17) {
                            other.alerted = true;
                        }
                    } else if ((other.type == 6 || other.type == 11) && other.properties[5] == p0 && other.health > 0) {
                        other.alerted = p1 == 1;
                        if (other.type == 6) {
                            if (other.isEngaged()) {
                                other.setState(14);
                            } else if (levelIndex != 0 || p0 != 1) {
                                other.target = new int[]{player.posX, player.posY};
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
                // Sets transitionMode, transitionTimer and transitionLength from a table chosen by p0 and p1. Rows that
                // assign no transitionLength (p1 0 and 8) keep its previous value. Under p0 0, an unknown
                // p1 falls back to the p1 2 row. Under p0 1 it changes nothing.
                switch (p0) {
                    case 0:
                        switch (p1) {
                            case 0:
                                transitionMode = 0;
                                break;
                            case 1:
                                transitionMode = 3;
                                transitionTimer = 10;
                                transitionLength = 10;
                                break;
                            case 2:
                                transitionMode = 5;
                                transitionTimer = 4;
                                transitionLength = 4;
                                break;
                            case 3:
                                transitionMode = 9;
                                transitionTimer = 5;
                                transitionLength = 5;
                                break;
                            case 4:
                                transitionMode = 12;
                                transitionTimer = 5;
                                transitionLength = 5;
                                break;
                            case 5:
                                transitionMode = 15;
                                transitionTimer = 4;
                                transitionLength = 5;
                                break;
                            case 6:
                                transitionMode = 17;
                                transitionTimer = 4;
                                transitionLength = 5;
                                break;
                            case 7:
                                transitionMode = 19;
                                transitionTimer = 4;
                                transitionLength = 5;
                                break;
                            case 8:
                                transitionMode = 21;
                                transitionTimer = 4;
                                break;
                            case 9:
                                transitionMode = 23;
                                transitionTimer = 6;
                                transitionLength = 6;
                                break;
                            default:
                                transitionMode = 5;
                                transitionTimer = 4;
                                transitionLength = 4;
                                break;
                        }
                        break;
                    case 1:
                        switch (p1) {
                            case 0:
                                transitionMode = 1;
                                break;
                            case 1:
                                transitionMode = 4;
                                transitionTimer = 10;
                                transitionLength = 10;
                                break;
                            case 2:
                                transitionMode = 6;
                                transitionTimer = 4;
                                transitionLength = 4;
                                break;
                            case 3:
                                transitionMode = 10;
                                transitionTimer = 5;
                                transitionLength = 5;
                                break;
                            case 4:
                                transitionMode = 13;
                                transitionTimer = 5;
                                transitionLength = 5;
                                break;
                            case 5:
                                transitionMode = 16;
                                transitionTimer = 4;
                                transitionLength = 5;
                                break;
                            case 6:
                                transitionMode = 18;
                                transitionTimer = 4;
                                transitionLength = 5;
                                break;
                            case 7:
                                transitionMode = 20;
                                transitionTimer = 4;
                                transitionLength = 5;
                                break;
                            case 8:
                                transitionMode = 22;
                                transitionTimer = 4;
                                break;
                            case 9:
                                transitionMode = 24;
                                transitionTimer = 6;
                                transitionLength = 6;
                                break;
                        }
                        break;
                    case 2:
                        transitionMode = 11;
                        transitionTimer = 10;
                        transitionLength = 10;
                        break;
                }
                break;
            case 133:
                if (player != null) {
                    playTrack(1, 17, false);
                    Sprite.messageTimer = 1500;
                    // p1 picks the grant. 100 adds p0 coins through command 152, 99 refills the
                    // player, 101 sets flag bit p0, and any other value adds item p1 in amount p0.
                    // The whole command is skipped when there is no player sprite.
                    if (p1 == 100) {
                        messageText = null;
                        dispatchCommand(152, p0, -1, -1, -1);
                        if (levelIndex > 9) {
                            saveProgress();
                        }
                    } else if (p1 == 99) {
                        messageText = lookupText(223);
                        player.refill();
                        if (levelIndex > 9) {
                            saveProgress();
                        }
                    } else if (p1 == 101) {
                        setFlagBit(p0);
                        messageText = lookupText(87);
                        saveProgress();
                    } else {
                        int amount = player.addItem(p0, p1);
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

                        messageText = new StringBuffer().append(lookupText(224 + textIndex)).append(" x ").append(amount).toString();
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
                    walker = player;
                } else {
                    walker = Sprite.findById(p0);
                }

                Sprite goal = Sprite.findById(p1);
                if (walker != null && goal != null) {
                    if (walker.type == 6 || walker.type == 5) {
                        walker.target = new int[]{goal.posX, goal.posY};
                        walker.moveTo(walker.target);
                        walker.setState(walker.type == 5 ? 11 : 10, -1);
                        cacheReady = true;
                        walker.scripted = true;
                    }
                }
                break;
            case 135:
                int spawnX = BaseCanvas.toFixed(p1);
                int spawnY = BaseCanvas.toFixed(p2);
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
                checkpointSet = true;
                checkpointPos = new int[]{marker.posX, marker.posY};
                // Inventory is synced from the player before the snapshot below, so the saved
                // values are current.
                Sprite.inventory[2] = player.throwableInfo[1];
                Sprite.inventory[player.weaponInfo[0]] = player.weaponInfo[2];
                checkpointCue = p1;
                // Allocated once and reused. Twelve slots cover the highest saved index, 11.
                if (checkpointStock == null) {
                    checkpointStock = new int[12];
                }

                checkpointStock[5] = Sprite.inventory[5];
                checkpointStock[11] = Sprite.inventory[11];
                checkpointStock[8] = Sprite.inventory[8];
                checkpointStock[10] = Sprite.inventory[10];
                checkpointStock[2] = Sprite.inventory[2];
                if (Sprite.partnerActive) {
                    checkpointPartner = player.partner.id;
                } else {
                    checkpointPartner = 0;
                }

                Sprite.messageTimer = 1500;
                messageText = lookupText(221);
                checkpointCoins = coinCount;
                break;
            case 137:
                if (player.partner != null) {
                    player.partner.dismiss();
                }
                break;
            case 138:
                startShake(p0, p1);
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
                    if (controlTargetId == p1) {
                        ++controlRequests;
                        return;
                    }

                    controlTargetId = p1;
                    controlRequests = 1;
                    player.halt();
                    player.setState(1, -1);
                    // The player's position is kept in parkedX and parkedY before control
                    // passes to the other sprite.
                    parkedX = player.posX;
                    parkedY = player.posY;
                    if (Sprite.following) {
                        Sprite.follower.detach();
                    }

                    Sprite.switchTo(p1);
                    Sprite.park(player);
                    Sprite.findById(p1).takeControl();
                    if (controlRequests == 1) {
                        dispatchCommand(100, 0, p0, -1, -1);
                    }
                }
                break;
            case 140:
                inputLocked = false;
                if (Sprite.following) {
                    player.unfollow();
                } else {
                    player.setFollower(Sprite.findById(p0));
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
                player.halt();
                player.mode = 1;
                dying = true;
                choicePromptTimer = 0;
                // Health is zeroed before kill so the player counts as dead at once.
                player.health = 0;
                player.kill();
                break;
            case 145:
                // Only choices 1..9 are accepted, mapping to button animations 18..26. Other
                // values leave the state unchanged.
                if (p0 >= 1 && p0 <= 9) {
                    choiceMode = true;
                    aborted = false;
                    choiceDigit = p0;
                    choicePrompt.setAnimation(18 + (p0 - 1), -1);
                    Sprite.redrawNeeded = true;
                }
                break;
            case 146:
                choiceMode = false;
                if (gameState == 2) {
                    closeOverlay();
                    resetCamera();
                }

                // An aborted choice starts cinematic p0 and shows animation 29. A completed one
                // starts p1 and shows animation 30. The abort mark is consumed either way.
                if (aborted) {
                    dispatchCommand(100, 0, p0, -1, -1);
                    aborted = false;
                    choicePrompt.setAnimation(29, -1);
                } else {
                    dispatchCommand(100, 0, p1, -1, -1);
                    choicePrompt.setAnimation(30, -1);
                }

                // choicePromptTimer is reset to 1500 here, as command 144 sets it to 0.
                choicePromptTimer = 1500;
                Sprite.redrawNeeded = true;
                break;
            case 147:
                player.reset();
                break;
            case 148:
                Sprite.jumping = true;
                player.properties[21] = 1;
                player.properties[22] = 0;
                Sprite.jumpTarget[0] = player.posX;
                // The jump target is 40 pixels straight above the player.
                Sprite.jumpTarget[1] = player.posY - BaseCanvas.toFixed(40);
                player.setFocusPoint(Sprite.jumpTarget[0], Sprite.jumpTarget[1]);
                Sprite.grounded = false;
                player.halt();
                player.setState(1, -1);
                // The three arguments are stored in Sprite for a command to run later, not here.
                Sprite.pendingCommand = p0;
                Sprite.pendingParam = p1;
                Sprite.pendingExtra = p2;
                player.addItem(1, 8);
                break;
            case 149:
                return;
            case 150:
                bossAlive = true;
                player.kill();
                break;
            case 151:
                // The held item's count is written back to inventory before any limit check, so
                // the checks see the current amount.
                Sprite.inventory[player.weaponInfo[0]] = player.weaponInfo[2];
                switch (p0) {
                    // Shop purchases. Prices are 50, 50, 50, 75, 100, 100 and 100 coins for p0
                    // 0..6. Options 0 and 1 report success in flags[58].
                    case 0:
                        if (coinCount >= 50) {
                            coinCount -= 50;
                            flags[58] = 1;
                            break;
                        }
                        flags[58] = 0;
                        dispatchCommand(111, -100, 0, 0, -1);
                        break;
                    case 1:
                        if (coinCount >= 50) {
                            coinCount -= 50;
                            flags[58] = 1;
                            break;
                        }
                        flags[58] = 0;
                        dispatchCommand(111, -100, 0, 0, -1);
                        break;
                    case 2:
                        if (coinCount >= 50 && Sprite.inventory[5] < Sprite.getItemLimit(5, 3)) {
                            coinCount -= 50;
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
                        if (coinCount >= 75 && Sprite.inventory[2] < Sprite.getItemLimit(2, 3)) {
                            coinCount -= 75;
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
                        if (coinCount >= 100 && Sprite.inventory[8] < Sprite.getItemLimit(8, 3)) {
                            coinCount -= 100;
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
                        if (coinCount >= 100 && Sprite.inventory[10] < Sprite.getItemLimit(10, 3)) {
                            coinCount -= 100;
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
                        if (coinCount >= 100) {
                            coinCount -= 100;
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
                if (coinCount == 999) {
                    Sprite.coinsFull = false;
                }

                // Coins are clamped to 0..999, so 990 plus 20 gives 999 and 10 minus 30 gives 0.
                coinCount += p0;
                if (coinCount < 0) {
                    coinCount = 0;
                    return;
                }

                if (coinCount > 999) {
                    coinCount = 999;
                    return;
                }
                break;
            case 154:
                int[] offsets = new int[]{-8, 0, 0, 0};
                Sprite.applyOffsets(offsets);
                setGameState(11);
                break;
            case 155:
                hudHidden = p0 == 0;
                break;
            case 156:
                cacheReady = true;
                player.view.setAnimation(100, 1);
                break;
            case 157:
                applyFlagRewards();
        }

    }

    private static void closeOverlay() {
        camera.setState(23, -1);
        try {
            Sprite.updateAll();
        } catch (Exception ex) {}
        setGameState(0);
    }

    // After a cutscene the camera window jumps back onto the followed character.
    private static void resetCamera() {
        isLocked = false;
        camera.posX = BaseCanvas.cameraOrigin(activeCharacter.posX, halfViewWidth);
        camera.posY = BaseCanvas.cameraOrigin(activeCharacter.posY, halfViewHeight);
    }

    static void setSpriteState(int id, int state, int param, int extra) {
        Sprite sprite;
        // An unknown id does nothing.
        if ((sprite = Sprite.findById(id)) != null) {
            sprite.setState(state, param);
        }
    }

    private void drawHud() {
        // Resets to the full screen so no clip left from the last frame cuts into this one.
        BaseCanvas.graphics.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
        Sprite.drawWorld();
        checkCheatCodes();
        switch (gameState) {
            case 5:
                drawSelectionMenu();
                break;
        }

        if (levelIndex == 2) {
            drawSnow(BaseCanvas.graphics);
        }

        if (gameState == 0 && !Sprite.ridingMode) {
            int healthLevel = 0;
            if (player.maxHealth > 0) {
                // Gives 0..12 for health up to max, picking frame 79 (empty) down to 67 (full).
                // For example, 50 of 100 gives frame 73. The maxHealth check avoids dividing by
                // zero.
                healthLevel = player.health * 12 / player.maxHealth;
            }

            if (healthIconTimer > 0) {
                healthIconTimer -= BaseCanvas.frameTime;
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 79 - healthLevel, player.screenX, player.screenY, 0);
            }
        }

        if (!isHudHidden() && player.properties[21] != 1) {
            this.drawStatusBars();
            if (minimapOn && flags[40] == 1 && !Sprite.ridingMode) {
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 150, BaseCanvas.getScreenWidth(), 0, 0);
                paintMinimap(BaseCanvas.graphics);
            }
        }
        drawTransition(BaseCanvas.graphics);

        if (hasEffect) {
            moveTrackedTarget();
        }

        Sprite.drawOverlays();
        int palette;
        // In this mode the scene is drawn first and the status bars go on top. The earlier status
        // bar block skips this mode, so they are drawn once per frame.
        if (player.properties[21] == 1) {
            drawSpotlight((BaseCanvas.getScreenWidth()>>1) + Sprite.offsetX, (BaseCanvas.getScreenHeight()>>1) + Sprite.offsetY);
            this.drawStatusBars();
            if (minimapOn && (flags[40] == 1 || replayMode) && !Sprite.ridingMode) {
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 150, BaseCanvas.getScreenWidth(), 0, 0);
                paintMinimap(BaseCanvas.graphics);
            }
        }

        if (busy && cacheSize == 0) {
            drawSpotlight(BaseCanvas.getScreenWidth() >> 1, BaseCanvas.getScreenHeight() >> 1);
        }

        if (Sprite.ridingMode) {
            spriteSheets[9].drawFrame(BaseCanvas.graphics, 148, 0, BaseCanvas.getScreenHeight(), 0);
            Sprite.drawRideOverlay();
            Sprite.drawRideInfo();
        }


        if (choicePrompt != null && choiceMode) {
            drawBackground(true);
            player.view.direction = player.facing;
            Sprite.models[player.modelIndex].variant = player.costume % 10;
            palette = player.costume / 10;
            if (!bossAlive) {
                palette = 3 + player.costume / 10;
            }

            player.view.sheet.setPalette(palette);
            player.view.draw();
            choicePrompt.setPosition(player.screenX, player.screenY - 96);
            choicePrompt.update(BaseCanvas.frameTime);
            choicePrompt.draw();
            choicePromptTimer = 0;
        }
        // After a choice ends, the buttons stay on screen until choicePromptTimer runs out in
        // milliseconds. While the choice is open, it is held at 0.
        if( choicePrompt != null && choicePromptTimer > 0 ) {
            choicePromptTimer -= BaseCanvas.frameTime;
            choicePrompt.setPosition(player.screenX, player.screenY - 96);
            choicePrompt.update(BaseCanvas.frameTime);
            choicePrompt.draw();
        }

        if (gameState == 1 ){
            drawCaption();
        }
    }

    private void updatePlay() throws InterruptedException {
        int key;
        // Every 1000 frames, collects garbage and yields briefly.
        if( frameCount % 1000 == 0 ) {
            System.gc();
            Thread.sleep(10L);
        }

        key = BaseCanvas.readKey();
        // The key just past 6 by choiceDigit cancels the pending choice.
        if( choiceDigit > 0 && key == 6 + choiceDigit ) {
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
                    if( ambientSoundDelay > 0 ) {
                        ambientSoundDelay--;
                    } else {
                        ambientSoundDelay = BaseCanvas.randomInt(50, 150);
                        playTrackInternal(1, 18, false, 1);
                    }
                }

                if( tick == 0 ) break;

                // The toggle is read only on tick frames, so a press on any other frame is
                // ignored.
                if( key == 17 ) {
                    minimapOn = !minimapOn;
                }

                stepBackgroundCues();
                break;

            case 1:
                // Phase 0 pages the text while key 11 or 5 is held. Phase 1 slides the box in
                // until the offset reaches 0. Phase 2 slides it out and, after 65 units, returns
                // to the stored state.
                switch( captionPhase ) {
                    case 0:
                        if( BaseCanvas.isKeyDown(11) || BaseCanvas.isKeyDown(5) ) {
                            pageFirstLine += linesPerPage;
                        }

                        // Stepping back keeps pageFirstLine on the last page while the box slides out.
                        if( pageFirstLine >= textBlockLines ) {
                            pageFirstLine -= linesPerPage;
                            captionPhase = 2;
                        }
                        break;

                    case 1:
                        // Multiplication binds before >>, so the step is scrollSpeed * frameTime /
                        // 1024. For example, 1024 and 50 ms give 50 units.
                        captionSlide -= Renderable.scrollSpeed * BaseCanvas.frameTime >> 10;
                        if( captionSlide <= 0) {
                            captionSlide = 0;
                            captionPhase = 0;
                        }
                        break;

                    case 2:
                        captionSlide += Renderable.scrollSpeed * BaseCanvas.frameTime >> 10;
                        if( captionSlide >= BaseCanvas.toFixed(65) ) {
                            setGameState(returnState);
                        }
                        break;
                }
                break;

            case 2:
                if( tick != 0 ) {
                    stepBackgroundCues();
                    updateCinematics();

                }
                break;

            case 3:
                if( tick != 0 ) {
                    closeOverlay();
                }
                break;

            case 5:
                updateSelectionMenu();
                break;

            case 7:
            case 8:
                moveWaitFrames++;
                // Leaves when the buffer empties or after 450 frames, whichever comes first.
                if( scriptedMoves == 0 || moveWaitFrames > 450 ) {
                    scriptedMoves = 0;
                    setGameState(returnState);
                }

                if( tick != 0 ) {
                    stepBackgroundCues();
                }
                break;

            case 11:
                if( tick != 0 ) {
                    stepBackgroundCues();
                }
                break;
        }

        // The camera follows only while the player isn't paused and the state is not 1, 5 or 9.
        // Otherwise only the shake is reapplied around the current camera position.
        if (!player.paused && gameState != 1 && gameState != 5 &&gameState != 9) {
            int direction;
            int leadX;
            int leadY;

            if (activeCharacter != null) {
                leadX = 0;
                leadY = 0;
                if (player != null) {
                    direction = 0;
                    // The direction comes from the player unless the followed character is type 7
                    // or 15. Those keep 0 and so get the large upward lead below. With status flag
                    // 3 set, the direction is forced by flag 17.
                    if (activeCharacter.type != 7 && activeCharacter.type != 15) {
                        if (player.properties[3] == 0) {
                            direction = player.getDirection();
                        } else if (player.properties[17] == 0) {
                            direction = 0;
                        } else if (player.properties[17] == 2) {
                            direction = 2;
                        } else if (player.properties[17] == 4) {
                            direction = 4;
                        } else {
                            direction = 6;
                        }
                    }

                    if (player.properties[7] == 1) {
                        direction = 4;
                    }

                    // Directions run 0..7. Directions 1..3 lead the camera right by 40, and 5..7
                    // lead it left. Directions 3..5 lead it down by 53, and 0, 1 and 7 lead it up.
                    // Directions 2 and 6 add no vertical lead.
                    if (direction > 0 && direction < 4) {
                        leadX = BaseCanvas.toFixed(40);
                    } else if (direction > 4 && direction < 8) {
                        leadX = -BaseCanvas.toFixed(40);
                    }

                    if (direction >= 2 && direction <= 6) {
                        if (direction > 2 && direction < 6) {
                            leadY = BaseCanvas.toFixed(53);
                        }
                    } else if (activeCharacter.type == 7 || activeCharacter.type == 15) {
                        leadY = -BaseCanvas.toFixed(120);
                    } else {
                        leadY = -BaseCanvas.toFixed(53);
                    }
                }

                if (busy) {
                    leadX = 0;
                    leadY = -BaseCanvas.toFixed(40);
                }

                int targetX, targetY;
                // Camera target priority: tracked target, then the fixed focus point, then the
                // midpoint between the player and partner, then the followed character plus lead.
                // The first two also release the lock.
                if (Sprite.trackingTarget) {
                    targetX = BaseCanvas.cameraOrigin(player.targetSprite.posX, halfViewWidth);
                    targetY = BaseCanvas.cameraOrigin(player.targetSprite.posY, halfViewHeight);
                    isLocked = false;
                } else if (player.properties[21] == 1) {
                    targetX = BaseCanvas.cameraOrigin(Sprite.focusPoint[0], halfViewWidth);
                    targetY = BaseCanvas.cameraOrigin(Sprite.focusPoint[1], halfViewHeight);
                    isLocked = false;
                } else if (player.partner != null && !Sprite.ridingMode && !Sprite.sceneLocked) {
                    // Addition binds before >>, so this is the average of both positions.
                    targetX = BaseCanvas.cameraOrigin(player.posX + player.partner.posX >> 1, halfViewWidth);
                    targetY = BaseCanvas.cameraOrigin(player.posY + player.partner.posY >> 1, halfViewHeight);
                } else {
                    targetX = BaseCanvas.cameraOrigin(activeCharacter.posX, halfViewWidth) + leadX;
                    targetY = BaseCanvas.cameraOrigin(activeCharacter.posY, halfViewHeight) + leadY;
                }

                if (activeCharacter.type == 7 || activeCharacter.type == 15) {
                    camera.moveTowards(targetX, targetY, Drawable.CAMERA_SPEED_VEHICLE);
                } else if (isLocked) {

                    if (BaseCanvas.abs(lockX - activeCharacter.posX) > BaseCanvas.toFixed(10) || BaseCanvas.abs(lockY - activeCharacter.posY) > BaseCanvas.toFixed(10) || gameState != 0) {
                        isLocked = false;
                    }
                } else {
                    camera.moveTowards(targetX, targetY, Drawable.CAMERA_SPEED);
                    lockX = activeCharacter.posX;
                    lockY = activeCharacter.posY;

                    // The lock is taken only when the camera has exactly reached its target while
                    // the player is in state 128.
                    if (camera.posX == targetX && camera.posY == targetY && player.state == 128) {
                        isLocked = true;
                    }
                }

                // While the cooldown is zero and the condition holds, the effect replays and
                // healthIconTimer resets to 2500 every frame. drawHud counts healthIconTimer down in
                // milliseconds to show the health icon.
                if (attackCooldown > 0) {
                    attackCooldown--;

                } else if (player.health < player.maxHealth && (player.state == 128 || player.state == 133 || player.state == 134) || player.properties[7] == 1) {
                    player.playEffect(15);
                    healthIconTimer = 2500;
                }
                int shakeX = 0;
                int shakeY = 0;
                if (shakeTimer > 0) {
                    shakeTimer--;

                    shakeX = BaseCanvas.randomInt(0, 4);
                    // A repeat of the last direction is turned into its opposite, so the shake
                    // never moves the same way two frames in a row.
                    if( shakeX == randomDirection ) {
                        randomDirection = (shakeX + 2) % 4;
                    } else {
                        randomDirection = shakeX;
                    }

                    // Direction 1 shifts right, 3 left, 0 up and 2 down. Any other value gives no
                    // offset.
                    shakeX = randomDirection != 1 ? randomDirection != 3 ? 0 : -shakeAmount : shakeAmount;
                    shakeY = randomDirection != 0 ? randomDirection != 2 ? 0 : shakeAmount : -shakeAmount;
                }

                // Must run before the layer origin is set, and the visible-rect values below must
                // follow it, or they describe last frame's camera.
                pushCameraOutOfWalls();
                ButtonStyle.setLayerPosition(1, BaseCanvas.toPixels(camera.posX) + shakeX, BaseCanvas.toPixels(camera.posY) + shakeY);
                // viewRect[0..3] hold the visible world rectangle as left, top, right and bottom,
                // taken from layer 1's screen origin.
                viewRect[0] = BaseCanvas.toFixed(ButtonStyle.getLayerX(1));
                viewRect[1] = BaseCanvas.toFixed(ButtonStyle.getLayerY(1));
                viewRect[2] = BaseCanvas.toFixed(ButtonStyle.getLayerX(1) + BaseCanvas.getScreenWidth());
                viewRect[3] = BaseCanvas.toFixed(ButtonStyle.getLayerY(1) + BaseCanvas.getScreenHeight());
            }
            if (player.vehicle != null && Sprite.ridingMode) {
                player.vehicle.carryRider();
            }
        } else {
            if (shakeTimer > 0) {
                shakeTimer--;
                int shakeDirection = BaseCanvas.randomInt(0, 4);
                if( shakeDirection == randomDirection ) {
                    randomDirection = (shakeDirection + 2) % 4;

                } else {
                    randomDirection = shakeDirection;
                }

                int shakeX = randomDirection != 1 ? randomDirection != 3 ? 0 : -shakeAmount : shakeAmount;
                int shakeY = randomDirection != 0 ? randomDirection != 2 ? 0 : shakeAmount : -shakeAmount;
                ButtonStyle.setLayerPosition(1, BaseCanvas.toPixels(camera.posX) + shakeX, BaseCanvas.toPixels(camera.posY) + shakeY);
            }

        }

        if (player != null) {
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
        // returns via returnState skip over it. gameState is assigned last so each case still sees
        // the old state.
        if (state != 3) {
            returnState = gameState;
        }
        switch (state) {
            case 5:
                if (optionSpeaker.type == 2) {
                    optionSpeakerView = new ButtonStyle(Sprite.actors[optionSpeaker.modelIndex], 0, 0);
                } else {
                    optionSpeakerView = new ButtonStyle(Sprite.models[player.modelIndex], 0, 0);
                }
                optionSpeakerView.setAnimation(0, -1);
                optionSpeakerView.setPosition(204, 164);
                short[] titleLines;
                optionTitleBreaks = new short[(titleLines = computeLineBreaks(spriteSheets[2], optionTitle, 166)).length];
                try{
                    BaseCanvas.arraycopy(titleLines, 0, optionTitleBreaks, 0, titleLines.length);
                } catch (Exception ex) {}

                optionPlayerView = new ButtonStyle(Sprite.models[player.modelIndex], 0, 0);
                optionPlayerView.setAnimation(0, -1);
                optionPlayerView.setPosition(68, 236);
                optionsText = "";
                optionLineCounts = new int[optionCount];
                optionBreaks = new short[optionCount][];
                for (int i = 0; i < optionCount; i++) {
                    String title = lookupText(options[i][0]);
                    // Each entry reads "- (n) title" with a newline, wrapped to 119 px. optionLineCounts
                    // keeps that entry's line count, and optionsText gathers every entry for the
                    // combined layout.
                    String line = new StringBuffer().append("- (").append(i + 1).append(") ").append(title).append("\n").toString();
                    short[] lineBreaks = computeLineBreaks(spriteSheets[2], line, 119);
                    optionLineCounts[i] = lineBreaks[0];
                    optionBreaks[i] = lineBreaks;
                    optionsText = optionsText.concat(line);
                }

                short[] allLines;
                optionsTextBreaks = new short[(allLines = computeLineBreaks(spriteSheets[2], optionsText, 119)).length];
                try{
                    BaseCanvas.arraycopy(allLines, 0, optionsTextBreaks, 0, allLines.length);
                } catch (Exception ex) {}

                selectedOption = 0;
                break;

            case 2:
                camera.setState(22, -1);
                break;

            case 1:
                if (player != null) {
                    player.properties[21] = 0;
                    player.properties[22] = 0;
                }
                break;

            case 0:
                // While riding, the vehicle is followed if there is one; otherwise activeCharacter
                // is left unchanged.
                if (player != null && !Sprite.ridingMode)
                    activeCharacter = player;
                else if (player.vehicle != null) {
                    activeCharacter = player.vehicle;
                }
                break;
        }
        gameState = state;
    }

    private static void setTextBlock(String text) {
        if (gameState != 2) {
            player.halt();
        }
        textBlock = text;
        // Paragraphs are padded to start on a multiple of 3 lines, matching the 3-line step used
        // to page the text in state 1.
        linesPerPage = 3;
        if (hasSpeaker) {
            // Wraps narrower when a target is shown, leaving room beside the text.
            textBreaks = computeLineBreaks(spriteSheets[2], textBlock, 172);
        } else {
            textBreaks = computeLineBreaks(spriteSheets[2], textBlock, 202);
        }
        padLineBreaks(textBlock, textBreaks, textBlockBreaks, linesPerPage);
        // textBlockLines is the padded line count and pageFirstLine the first shown line. Paging stops once
        // pageFirstLine reaches textBlockLines.
        textBlockLines = textBlockBreaks[0];
        pageFirstLine = 0;
    }

    // Copies the line breaks; a blank line pads the output with empty lines up to the next multiple of step.
    private static void padLineBreaks(String text, short[] src, short[] dst, int step) {
        int prevLineEnd = 0;
        // Starts as the source line count and is adjusted for each blank line removed and each
        // padding line added. It is written to dst[0] at the end, so dst must have room for the
        // padded count.
        int lineCount = src[0];
        int dstIndex = 0;
        for (int srcIndex = 0; srcIndex < src[0]; srcIndex++) {
            // A zero second entry marks an empty line. Only a blank line ("\n\n" at the end of the
            // previous line) is expanded. The first source line must not be empty here, because
            // the previous output line at dstIndex - 1 is patched.
            if (src[2 * srcIndex + 2] == 0) {
                if (text.charAt(prevLineEnd) == '\n' && text.charAt(prevLineEnd + 1) == '\n') {
                    dst[2 * (dstIndex - 1) + 1] = (short)(dst[2 * (dstIndex - 1) + 1] + 2);
                    lineCount--;
                    while (dstIndex % step != 0) {
                        dst[2 * dstIndex + 1] = (short)(prevLineEnd + 2);
                        dst[2 * dstIndex + 2] = 0;
                        dstIndex++;
                        lineCount++;
                    }
                }
            } else {
                dst[2 * dstIndex + 1] = src[2 * srcIndex + 1];
                dst[2 * dstIndex + 2] = src[2 * srcIndex + 2];
                dstIndex++;
            }
            // prevLineEnd always holds the end offset of the line just handled, which the blank-line test
            // reads as a text index.
            prevLineEnd = src[2 * srcIndex + 1];
        }

        dst[0] = (short)lineCount;
    }


    private static void drawProximityMeter() {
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
        // Mirrored markers sit markerOffset px either side of the centre. markerOffset scales the position within the
        // current range, minus the bar offset and 5, to 50 px.
        int markerOffset = bestDist % bestDistMax;
        int rangePos = markerOffset - (Sprite.barOffset + 5);
        markerOffset = (rangePos * 50) / bestDistMax;
        spriteSheets[9].drawFrame(BaseCanvas.graphics, 99, Hud.barX - markerOffset, Hud.barY, 0);
        spriteSheets[9].drawFrame(BaseCanvas.graphics, 99, Hud.barX + 1 + markerOffset, Hud.barY, 1);
        if (levelIndex == 11) {
            if (gameState != 1) {
                drawSpriteText(3, 0, lookupText(166), BaseCanvas.getScreenWidth() >> 1, Hud.barY - 20, Graphics.HCENTER | Graphics.VCENTER);
                drawSpriteText(3, 0, lookupText(167), BaseCanvas.getScreenWidth() >> 1, 24 + Hud.barY, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else {
            drawSpriteText(3, 0, lookupText(164), BaseCanvas.getScreenWidth() >> 1, Hud.barY - 20, Graphics.HCENTER | Graphics.VCENTER);
            drawSpriteText(3, 0, lookupText(165), BaseCanvas.getScreenWidth() >> 1, 24 + Hud.barY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private void drawStatusBars() {
        // The displayed value approaches coinCount by 11 per frame when the gap is above 11, and by 1
        // otherwise. Each change keeps the counter visible for 30 more frames.
        if (shownCoinCount < coinCount ) {
            if(( ( coinCount - shownCoinCount < 0 ) ? -(coinCount - shownCoinCount) : coinCount - shownCoinCount ) > 11 ) {
                shownCoinCount += 11;
            } else {
                shownCoinCount++;
            }
            coinCounterTimer = 30;
        } else if (shownCoinCount > coinCount) {
            if(( ( coinCount - shownCoinCount < 0 ) ? -(coinCount - shownCoinCount) : coinCount - shownCoinCount ) > 11 ) {
                shownCoinCount -= 11;
            } else {
                shownCoinCount--;
            }
            coinCounterTimer = 30;
        }

        if( levelIndex > 9 || coinCounterTimer > 0 ) {
            // Shows three digits, so values are expected in 0..999. For example, 347 draws 3, 4,
            // 7.
            int hundreds =  (shownCoinCount / 100);
            int tens = (shownCoinCount % 100) / 10;
            int ones = shownCoinCount % 10;
            spriteSheets[9].drawFrame( BaseCanvas.graphics, 198, 0, 0, 0 );
            spriteSheets[9].drawFrame(BaseCanvas.graphics,  hundreds, 32, 12, 0);
            spriteSheets[9].drawFrame(BaseCanvas.graphics, tens, 38, 12, 0);
            spriteSheets[9].drawFrame(BaseCanvas.graphics, ones, 44, 12, 0);
            if( coinCounterTimer > 0 ) {
                coinCounterTimer--;
            }
        }

        if (!Sprite.ridingMode && rightHintId == -1 && !dialogShown) {
            // Caps the current count at the maximum before it picks a frame or a bar width.
            if (player.weaponInfo[1] > player.weaponInfo[2]) {
                player.weaponInfo[1] = player.weaponInfo[2];
            }

            int count = player.weaponInfo[1];
            int divisor = 1;
            if ((player.state == 132) && Sprite.isClipEmpty(player.weaponInfo)) {
                count = 0;
            }

            if (Sprite.specialWeapon) {
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 91, 137, BaseCanvas.getScreenHeight(), 0);
                spriteSheets[9].drawFrame(BaseCanvas.graphics, player.throwableInfo[1], 225, 308, 0);
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 0, 172, 308, 0);
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 0, 178, 308, 0);
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 1, 184, 308, 0);
            } else {
                switch (player.weaponInfo[0]) {
                    case 1:
                    case 6:
                        spriteSheets[9].drawFrame(BaseCanvas.graphics, 23, 137, BaseCanvas.getScreenHeight(), 0);
                        spriteSheets[9].drawFrame(BaseCanvas.graphics, 24, 137, BaseCanvas.getScreenHeight(), 0);
                        spriteSheets[9].drawFrame(BaseCanvas.graphics, player.throwableInfo[1], 225, 308, 0);
                        break;

                    case 5:
                        spriteSheets[9].drawFrame(BaseCanvas.graphics, 23, 137, BaseCanvas.getScreenHeight(), 0);

                        // The bar is 2 px per unit plus a 2 px edge when nonzero. For example, 15
                        // gives a 32 px clip.
                        int width = count * 60 / 30;
                        if (count > 0) {
                            width += 2;
                        }
                        if (count > 0) {
                            BaseCanvas.graphics.setClip(141, 287, width, 8);
                            spriteSheets[9].drawFrame(BaseCanvas.graphics, 24, 137, BaseCanvas.getScreenHeight(), 0);
                            // The clip is restored at once so later HUD drawing is not cut off.
                            BaseCanvas.graphics.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                        } else {
                            spriteSheets[9].drawFrame(BaseCanvas.graphics, 24, 137, BaseCanvas.getScreenHeight(), 0);
                        }

                        spriteSheets[9].drawFrame(BaseCanvas.graphics, player.throwableInfo[1], 225, 308, 0);
                        break;

                    case 10:
                        spriteSheets[9].drawFrame(BaseCanvas.graphics, 85, 137, BaseCanvas.getScreenHeight(), 0);
                        spriteSheets[9].drawFrame(BaseCanvas.graphics, player.throwableInfo[1], 225, 308, 0);

                        // For this weapon the number shown is weaponInfo[2] / 4. The bar spans 60
                        // px for 2000. For example, 1000 gives 30 + 2 = 32 px.
                        divisor = 4;
                        count = player.weaponInfo[2];
                        int barWidth = count * 60 / 2000;
                        if (count > 0) {
                            barWidth += 2;
                        }
                        BaseCanvas.graphics.setClip(141, 287, barWidth, 8);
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
                        spriteSheets[9].drawFrame(BaseCanvas.graphics, 22 - count, 164, BaseCanvas.getScreenHeight(), 0);
                        spriteSheets[9].drawFrame(BaseCanvas.graphics, player.throwableInfo[1], 225, 308, 0);
                        break;

                    case 8:
                        spriteSheets[9].drawFrame(BaseCanvas.graphics, 92 - player.weaponInfo[1], 137, BaseCanvas.getScreenHeight(), 0);
                        spriteSheets[9].drawFrame(BaseCanvas.graphics, player.throwableInfo[1], 225, 308, 0);
                        break;

                    case 11:
                        spriteSheets[9].drawFrame(BaseCanvas.graphics, 228 - player.weaponInfo[1], 137, BaseCanvas.getScreenHeight(), 0);
                        spriteSheets[9].drawFrame(BaseCanvas.graphics, player.throwableInfo[1], 225, 308, 0);
                        break;
                }
                if (player.weaponInfo[0] != 1 && player.weaponInfo[0] != 9) {
                    count = player.weaponInfo[2] / divisor;
                    int hundreds = count / 100;
                    int tens = (count % 100) / 10;
                    int ones = count % 10;
                    spriteSheets[9].drawFrame(BaseCanvas.graphics, hundreds, 172, 308, 0);
                    spriteSheets[9].drawFrame(BaseCanvas.graphics, tens, 178, 308, 0);
                    spriteSheets[9].drawFrame(BaseCanvas.graphics, ones, 184, 308, 0);
                }
            }
        }
        if (
                bestDist < bestDistMax &&
                        gameState != 2 &&
                        gameState != 1 &&
                        gameState != 5 &&
                        player.properties[21] != 1
        ) {
            drawProximityMeter();
        }

        if (player.properties[22] == 1) {
            player.view.setAnimation(24, -1);
            drawProgressBar(elapsedTime - Sprite.timerStart, 1000);
        }


        if (levelIndex == 9 && Sprite.showObjective) {
            Sprite.drawObjective();
        }

        if (fpsShown) {
            BaseCanvas.setColor(0xFFE1D0BC);
            BaseCanvas.fillRect((BaseCanvas.getScreenWidth() >> 1) - 23, 0, 45, 15);
            // The + 1 avoids dividing by zero. A 33 ms frame shows 29.
            int fps = 1000 / (BaseCanvas.frameTime + 1);
            drawSpriteText(2, 0, new StringBuffer().append("FPS: ").append(fps).toString(), (BaseCanvas.getScreenWidth() >> 1) - 23, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void drawCaption(){
        // The slide offset moves the whole caption down by the same amount, so 0 is fully shown.
        int slideOffset = BaseCanvas.toPixels(captionSlide);
        if( speakerPortrait != null ) {
            spriteSheets[9].drawFrame(BaseCanvas.graphics, 80, BaseCanvas.getScreenWidth() >> 1, BaseCanvas.getScreenHeight() + slideOffset, 0);
            if (speakerType != 2 ) {
                Sprite.models[speakerModel].variant = speakerVariant;
            } else if( speakerType == 2 && speakerModel == 26 ) {
                Sprite.actors[speakerModel].variant = speakerVariant;
            }
            speakerPortrait.setPosition(speakerPortrait.posX, 257 + slideOffset + 45);
            speakerPortrait.update(BaseCanvas.frameTime);
            speakerPortrait.draw();
            // The name and frame are drawn on the side opposite the image.
            if( speakerPortrait.posX > BaseCanvas.getScreenWidth() >> 1 ) {
                drawSpriteText(3, 4, speakerName, 199, 263 + slideOffset, Graphics.BOTTOM | Graphics.RIGHT);
                drawTextPage(2, 0, 199, 263 + slideOffset + 4, Graphics.TOP | Graphics.RIGHT);
            } else {
                drawSpriteText(3, 4, speakerName, 46, 263 + slideOffset, Graphics.BOTTOM | Graphics.LEFT);
                drawTextPage(2, 0, 46, 263 + slideOffset + 4, Graphics.TOP | Graphics.LEFT);
            }
            spriteSheets[9].drawFrame(BaseCanvas.graphics, 223, BaseCanvas.getScreenWidth() >> 1, BaseCanvas.getScreenHeight() + slideOffset, 0);
        } else {
            spriteSheets[9].drawFrame(BaseCanvas.graphics, 176, BaseCanvas.getScreenWidth() >> 1, BaseCanvas.getScreenHeight() + slideOffset, 0);
            drawSpriteText(3, 4, speakerName, 24, 263 + slideOffset, Graphics.BOTTOM | Graphics.LEFT);
            drawTextPage(2, 0, 120, 285 + slideOffset - 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Draws the grid menu overlay showing the current character sprites,
     * available actions, and stat/description text in a table layout.
     */
    private static void drawSelectionMenu() {
        if (optionSpeaker != null && player != null) {
            // Background
            spriteSheets[9].drawFrame(graphics, 193, getScreenWidth() >> 1, getScreenHeight() >> 1, 0);

            if (optionSpeaker.type == 2) {
                // Example: levelCode 5 gives variant 2. Below, costume 37 gives 7.
                Sprite.actors[optionSpeaker.modelIndex].variant = (optionSpeaker.levelCode - 1) >> 1;
            } else {
                Sprite.models[optionSpeaker.modelIndex].variant = optionSpeaker.costume % 10;
            }
            optionSpeakerView.update(frameTime);
            optionSpeakerView.draw();

            Sprite.models[player.modelIndex].variant = player.costume % 10;
            optionPlayerView.update(frameTime);
            optionPlayerView.draw();

            drawSpriteText(3, 4, lookupText(optionSpeaker.properties[Sprite.namePropertyOfType[optionSpeaker.type]] % 1000), 96, 104, Graphics.HCENTER | Graphics.VCENTER);

            spriteSheets[2].setPalette(0);
            drawWrappedLines(spriteSheets[2], graphics, optionTitle, optionTitleBreaks, 96, 140, 0, 99, Graphics.HCENTER | Graphics.VCENTER);

            for (int i = 0; i < optionCount; i++) {
                // Option text sits 2 pixels below its highlight frame. Rows are 20 pixels apart.
                drawText(spriteSheets[2], graphics, lookupText(options[i][0]), 132, 205 + (i * 20) + 2, Graphics.HCENTER | Graphics.VCENTER);

                // highlight the selected option
                if (selectedOption == i) spriteSheets[9].drawFrame(graphics, 194, 132, 205 + (i * 20), 0);
            }
            return;
        }
    }

    /**
     * Handles up/down selection in the option menu and applies the chosen
     * option when the player confirms.
     */
    private static void updateSelectionMenu() {
        // An empty menu also prevents indexing options below.
        if (optionCount < 1) {
            return;
        }
        // Up keys are tested before down, and down before confirm, so only one action happens per
        // call.
        if (!BaseCanvas.isKeyDown(8) && !BaseCanvas.isKeyDown(1)) {
            if (!BaseCanvas.isKeyDown(14) && !BaseCanvas.isKeyDown(2)) {
                if (BaseCanvas.isKeyDown(11) || BaseCanvas.isKeyDown(5)) {
                    // The state changes before the chosen option's command is dispatched. The keys
                    // are then cleared so the press is not acted on again.
                    setGameState(returnState);
                    dispatchCommand(100, 0, options[selectedOption][1], -1, -1);
                    BaseCanvas.resetKeys();
                }
            } else {
                selectedOption++;
                if (selectedOption >= optionCount) {
                    selectedOption = 0;
                    return;
                }
            }
        } else {
            selectedOption--;
            if (selectedOption < 0) {
                selectedOption = optionCount - 1;
                return;
            }
        }
    }

    private static void drawBackground(boolean heavy) {
        int i;
        int j;

        i = 0;
        while (i < getScreenWidth()) {
            j = 0;
            while (j < getScreenHeight()) {
                // 25-pixel tiles overhang the right and bottom edges.
                if (heavy) BaseCanvas.drawImage(shadeTile, i, j, Graphics.TOP | Graphics.LEFT);
                else BaseCanvas.drawImage(darkImage, i, j, Graphics.TOP | Graphics.LEFT);
                j += 25;
            }
            i += 25;
        }
    }

    private static boolean isHudHidden() {
        if (gameState == 9 || gameState == 11 || hudHidden) return true;
        return false;
    }

    /**
     * Restores the hero's saved stats, position and companion.
     */
    private static void restoreCharacterState() {
        running = false;

        if (Sprite.inventory == null) {
            Sprite.inventory = new int[12];
        }

        // Only entries 2, 5, 8, 10 and 11 are copied. weaponInfo[0] must index one of the 12 slots.
        Sprite.inventory[5] = checkpointStock[5];
        Sprite.inventory[11] = checkpointStock[11];
        Sprite.inventory[8] = checkpointStock[8];
        Sprite.inventory[10] = checkpointStock[10];
        Sprite.inventory[2] = checkpointStock[2];

        // weaponInfo[1] takes the stored value only while it is below item limit column 2.
        if (Sprite.inventory[player.weaponInfo[0]] < Sprite.getItemLimit(player.weaponInfo[0], 2)) {
            player.weaponInfo[1] = Sprite.inventory[player.weaponInfo[0]];
        }

        coinCount = shownCoinCount = checkpointCoins;

        player.weaponInfo[2] = Sprite.inventory[player.weaponInfo[0]];
        if (player.weaponInfo[2] <= 0) player.kill();

        player.throwableInfo[1] = Sprite.inventory[2];
        player.throwableInfo[2] = Sprite.inventory[2];

        // A positive value clears throwableInfo 3 and 4.
        if (player.throwableInfo[1] > 0) {
            player.throwableInfo[4] = 0;
            player.throwableInfo[3] = 0;
        }

        // set position
        player.posX = checkpointPos[0];
        player.posY = checkpointPos[1];

        if (checkpointCue > 0) dispatchCommand(100, 0, checkpointCue, -1, -1);
        dispatchCommand(113, player.id, -1, -1, -1);
        dispatchCommand(132, 0, 0, -1, -1);

        // A non-zero checkpointPartner names a companion sprite, placed on the hero. Without one, the hero
        // itself becomes activeCharacter.
        if (checkpointPartner != 0) {
            player.partner = Sprite.findById(checkpointPartner);
            player.partner.posX = player.posX;
            player.partner.posY = player.posY;
            player.refresh();
        } else {
            player.partner = null;
            activeCharacter = player;
        }

        // Rebuilds flagBits big-endian from flags 60..63. Bits 0-7 are flags that are set, and
        // bits 8-15 are flags already rewarded. The & 0xFF stops a negative byte from
        // sign-extending over the higher bytes.
        flagBits = ((flags[60] & 0xFF) << 24) | ((flags[61] & 0xFF) << 16) | ((flags[62] & 0xFF) << 8) | (flags[63] & 0xFF);
    }

    // Size of minimaps
    private static final int MINIMAP_W = 50;  // width
    private static final int MINIMAP_H = 48;  // height

    private static void initMinimap() {
        initBuffer();

        int[] bandPixels = new int[MINIMAP_W * 10];
        for (int j = 0; j < 10; ++j) {
            // Row j gets alpha 255 - 21*j, fading from 255 at the top to 66 at the bottom.
            int c = argbColor(255 - j * 21, 0x8AA323);
            for (int i = 0; i < MINIMAP_W; ++i)
                bandPixels[j * MINIMAP_W + i] = c;
        }

        sweepImage = Image.createRGBImage(bandPixels, MINIMAP_W, 10, true);
        sweepY = 58;

        // Largest camera offset that keeps the 50-pixel window on the map. For example, 40 columns
        // give 80 - 50 = 30.
        maxCameraX = ButtonStyle.columns(1) * 2 - MINIMAP_W;
        maxCameraY = ButtonStyle.rows(1) * 2 - MINIMAP_H;

        System.gc();
    }

    private static void paintMinimap(Graphics g) {
        drawTiledBackground(g);
        drawMarkers(g);

        graphics.setClip(170, 0, 70, 70);

        // Restores the full-canvas clip that drawMarkers left narrowed.
        graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
    }

    private static void updateCameraPosition() {
        // Map pixels to minimap pixels: 16-pixel tiles become 2 pixels. Subtracting 25 and 24
        // centres the hero in the 50x48 window.
        cameraX = toPixels(player.posX) * 2 / 16 - 25;
        cameraY = toPixels(player.posY) * 2 / 16 - 24;

        // Equivalent to sweepY < 1. The sweep band climbs one pixel per call and restarts at 58
        // after reaching 0.
        sweepY = sweepY - 1 + 10 < 10 ? 58 : sweepY - 1;

        if (cameraX < 0)
            cameraX = 0;
        else if (cameraX > maxCameraX)
            cameraX = maxCameraX;

        if (cameraY < 0)
            cameraY = 0;
        else if (cameraY > maxCameraY)
            cameraY = maxCameraY;

        updateCamera(cameraX, cameraY);
    }

    private static void drawMarkers(Graphics g) {
        int x = 0;
        int y = 0;
        int left;
        int right = (left = minimapX) + MINIMAP_W;
        g.setClip(left, MINIMAP_Y, right - left, MINIMAP_H);
        // Bounds are shifted by the 2-pixel marker size, and the clip set above trims any
        // overhang.
        left -= 2;
        right -= 2;

        for (Sprite sprite = Sprite.first; sprite != null; sprite = sprite.next) {
            if (sprite.active) {
                int[] colors = null;
                int w = 2, h = 2;

                if (sprite.type == 5 && sprite.id == controlledId) {
                    // hero
                    x = minimapX + (toPixels(sprite.posX) * 2 / 16 - cameraX);
                    y = MINIMAP_Y + (toPixels(sprite.posY) * 2 / 16 - cameraY);
                    if (x > left && x < right && y > 8 && y < 56) {
                        colors = heroMarkerColors;
                    }
                } else if (sprite.type != 6 && sprite.type != 11) {
                    if (sprite.type == 17) {
                        x = minimapX + (toPixels(sprite.posX) * 2 / 16 - cameraX);
                        y = MINIMAP_Y + (toPixels(sprite.posY) * 2 / 16 - cameraY);
                        w = 17;
                        h = 7;
                        x -= 7;
                        y -= 6;
                        // The 17x7 marker is centred near the sprite and accepted 20 pixels beyond
                        // the window, so partly visible ones still show.
                        if (x > left - 20 && x < right + 20 && y > -12 && y < 76) {
                            colors = bigMarkerColors;
                        }
                    }
                } else if (!sprite.dead
                        && (sprite.type == 6 && sprite.state != 7 || sprite.type == 11 && sprite.state != 5)) {
                    x = minimapX + (toPixels(sprite.posX) * 2 / 16 - cameraX);
                    y = MINIMAP_Y + (toPixels(sprite.posY) * 2 / 16 - cameraY);
                    if (x > left && x < right && y > 8 && y < 56) {
                        colors = enemyMarkerSelect(sprite);

                        // Sprite icons are drawn only while Sprite.pendingTime is at most 50. The
                        // colour dot is drawn regardless.
                        if (Sprite.pendingTime <= 50)
                            drawMarker(g, sprite, x, y);
                    }
                }

                if (colors != null) {
                    // Only the second entry of a colour set is used.
                    g.setColor(colors[1]);
                    g.fillRect(x, y, w, h);
                }
            }
        }

        if (sweepVisible) {
            // The sweep image is clipped to start no higher than the window top and to end at y
            // 58.
            g.setClip(minimapX - 1, sweepY > MINIMAP_Y ? sweepY : MINIMAP_Y, 52, 58 - (sweepY > MINIMAP_Y ? sweepY : MINIMAP_Y));
            g.drawImage(sweepImage, minimapX, sweepY, 0);
        }
    }

    private static int[] enemyMarkerSelect(Sprite mob) {
        int[] colors = null;
        int mobState = mob.state;
        switch (mob.type) {
            case 6:
                if (mobState == 1 || mobState == 3)
                    colors = doorMarkerColors;
                else if (mobState == 6)
                    colors = alertMarkerColors;
                else
                    colors = defaultMarkerColors;
                break;

            case 11:
                if (mobState == 3)
                    colors = doorMarkerColors;
                else if (mobState == 4)
                    colors = alertMarkerColors;
                else
                    colors = defaultMarkerColors;
                break;

            default:
                colors = doorMarkerColors;
                break;
        }

        return colors;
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
    private static final int MARKER_ICON_FRAME = 102 + 111;

    private static final int MINIMAP_Y = 10;
    private static final int CAMERA_W = 26, CAMERA_H = 25;

    private static void drawMarker(Graphics g, Sprite sprite, int x, int y) {
        int icon = sprite.markerIndex();
        spriteSheets[9].drawFrame(g, MARKER_ICON_FRAME + icon, x, y, 0);
    }

    // tile size
    private static final int MINIMAP_TILE_W = 2, MINIMAP_TILE_H = 2;

    /**
     * Bit 3, value 8.
     */
    private static final byte BLOCK_WALL = 1 << 3;
    private static final int FILL_COLOR = 0xA3BB26;
    private static final int FILL_WALL = 0x778F00;

    private static void initBuffer() {
        // 52x50 pixels hold 26x25 tiles, one tile more than the 50x48 window in each direction.
        bufferWidth = 52;
        bufferHeight = 50;
        bufferPixels = new int[bufferWidth * bufferHeight];
        setBufferClip(0, 0, 52, 50);

        // Forces a full redraw on the next updateCamera.
        resetDirtyTracking();

        clipLeft = minimapX;
        clipTop = MINIMAP_Y;
        clipWidth = MINIMAP_W;
        clipHeight = MINIMAP_H;
    }

    private static void resetDirtyTracking() {
        lastTileX = -1;
        lastTileY = -1;
        lastScrollX = -1;
        lastScrollY = -1;
    }

    /**
     * Redraws only the tile columns and rows that scrolled into view since the last call.
     */
    private static void redrawExposedTiles(int x, int y, int tw, int th, int camWidth, int camHeight) {
        // Tile-granular scroll cache. The minimap buffer is a 26x25-tile ring, so only the tile
        // columns and rows newly exposed since the last call are redrawn. Example with tw 2,
        // camWidth 26: x moving from 10 to 14 gives cx 7 and lcx 5. That yields x3 31 and x4 33,
        // so only tile columns 31 and 32 are drawn.
        int cx = x / tw;
        int cy = y / th;
        int lcx = lastScrollX / tw;
        int lcy = lastScrollY / th;

        if (cx == lastTileX && cy == lastTileY) {
            lastScrollX = x;
            lastScrollY = y;
            return;
        }

        // Cursor -1 marks the first call after resetDirtyTracking. That call, or a jump of a whole
        // view width or height, redraws the full view instead of strips.
        if (lastTileX == -1 && lastTileY == -1 || Math.abs(cx - lcx) >= camWidth || Math.abs(cy - lcy) >= camHeight)
            redrawTiles(cx, cy, cx + camWidth, cy + camHeight);
        else {
            int x1 = x >= lastScrollX ? lcx : cx;
            int y1 = y >= lastScrollY ? lcy : cy;
            int x2 = cx + lcx - x1;
            int y2 = cy + lcy - y1;
            int x3 = lastScrollX < x ? x1 + camWidth : x1;
            int x4 = x3 - x1 + x2;

            // When the tile column did not change, the strip would be empty. It is widened to one
            // column on the side the camera moved towards.
            if (x3 == x4) {
                if (x > lastScrollX) x3--;
                else if (x < lastScrollX) x4++;
            }

            int y3 = lastScrollY <= y ? y2 : y1;
            redrawTiles(x3, y3, x4, y3 + camHeight);

            int y4 = lastScrollY < y ? y1 + camHeight : y1;
            int y5 = lastScrollY < y ? y2 + camHeight : y2;

            // Same widening for rows when the tile row did not change.
            if (y4 == y5) {
                if (y > lastScrollY) y4--;
                else if (y < lastScrollY) y5++;
            }

            // Second strip covers rows exposed by vertical movement. With no vertical movement, y4
            // equals y5 and redrawTiles returns at once.
            redrawTiles(x2, y4, x1 + camWidth, y5);
        }

        lastTileX = cx;
        lastTileY = cy;
        lastScrollX = x;
        lastScrollY = y;
    }

    private static void updateCamera(int x, int y) {
        redrawExposedTiles(x, y, MINIMAP_TILE_W, MINIMAP_TILE_H, CAMERA_W, CAMERA_H);
    }

    private static void redrawTiles(int startCol, int startRow, int endCol, int endRow) {
        // Only the end bounds are clamped to the map. An empty range in either axis draws nothing.
        if (endCol > ButtonStyle.columns(1)) endCol = ButtonStyle.columns(1);
        if (endRow > ButtonStyle.rows(1)) endRow = ButtonStyle.rows(1);

        if (startCol == endCol || startRow == endRow) return;

        // Update buffer
        setBufferClip(0, 0, 52, 50);

        for (int i = startCol; i < endCol; ++i)
            for (int j = startRow; j < endRow; ++j)
                drawTile(i, j);
    }

    private static void drawTile(int i, int j) {
        // The buffer wraps: tile i lands at pixel i*2 mod 52. For example, tile 27 lands at x 2.
        // Tile 0 also lands at x 0, so tiles 26 columns apart share pixels.
        int tx = i * MINIMAP_TILE_W % 52;
        int ty = j * MINIMAP_TILE_H % 50;

        int tileColor;

        if (hasTileFlag(i, j, BLOCK_WALL)) tileColor = FILL_WALL;
        else tileColor = FILL_COLOR;

        fillBufferRect(argbColor(0xA0, tileColor), tx, ty, MINIMAP_TILE_W, MINIMAP_TILE_H);
    }

    private static void drawTiledBackground(Graphics g) {
        // Unwraps the ring buffer into four pieces. Example: cameraX 60 gives szRemX 8. Buffer
        // columns 8..51 are drawn 44 pixels wide at the left edge, and buffer columns 0..7 fill
        // the last 8 pixels.
        int szRemX = cameraX % 52, szRemY = cameraY % 50;
        int szNormX = 52 - szRemX, szNormY = 50 - szRemY;

        int sx = minimapX, sy = MINIMAP_Y;
        blitBuffer(g, sx, sy, szNormX, szNormY, sx - szRemX, sy - szRemY);               //tl
        blitBuffer(g, sx + szNormX, sy, szRemX, szNormY, sx + szNormX, sy - szRemY);          //tr
        blitBuffer(g, sx, sy + szNormY, szNormX, szRemY, sx - szRemX, sy + szNormY);          //dl
        blitBuffer(g, sx + szNormX, sy + szNormY, szRemX, szRemY, sx + szNormX, sy + szNormY); // dr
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
            g.drawRGB(bufferPixels, 0, bufferWidth, sx, sy, bufferWidth, bufferHeight, true);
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
            clipRect[3] = Math.min(y + h, bufferHeight) - clipRect[1];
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

        int x = -1, y = -1;
        // The target in screen pixels, as the crossing points are.
        int targetX = toPixels(Sprite.throwTarget[0]) - ButtonStyle.getLayerX(1);

        // Only a sprite outside the canvas is projected onto the edge. An on-screen sprite starts
        // at its own position.
        if (sprite.screenX > getScreenWidth() || sprite.screenY > getScreenHeight() || sprite.screenX < 0 || sprite.screenY < 0) {
            if (BaseCanvas.intersects(
                    targetX,
                    toPixels(Sprite.throwTarget[1]) - ButtonStyle.getLayerY(1),
                    sprite.screenX, sprite.screenY,
                    0, 0,
                    getScreenWidth(), getScreenHeight()) != 0
            )
                if ((BaseCanvas.crossingPoints[0][0] >= targetX
                        && BaseCanvas.crossingPoints[0][0] <= sprite.screenX)
                        || BaseCanvas.crossingPoints[0][0] <= targetX
                        && BaseCanvas.crossingPoints[0][0] >= sprite.screenX
                )
                    if ((BaseCanvas.crossingPoints[1][0] >= targetX
                            && BaseCanvas.crossingPoints[1][0] <= sprite.screenX)
                            || BaseCanvas.crossingPoints[1][0] <= targetX
                            && BaseCanvas.crossingPoints[1][0] >= sprite.screenX
                    )
                        if (Math.abs(BaseCanvas.crossingPoints[1][0] - sprite.screenX) > Math.abs(BaseCanvas.crossingPoints[0][0] - sprite.screenX)) {
                            x = BaseCanvas.crossingPoints[0][0];
                            y = BaseCanvas.crossingPoints[0][1];
                        } else {
                            x = BaseCanvas.crossingPoints[1][0];
                            y = BaseCanvas.crossingPoints[1][1];
                        }
                    else {
                        x = BaseCanvas.crossingPoints[0][0];
                        y = BaseCanvas.crossingPoints[0][1];
                    }
                else if ((BaseCanvas.crossingPoints[1][0] >= targetX
                        && BaseCanvas.crossingPoints[1][0] <= sprite.screenX)
                        || BaseCanvas.crossingPoints[1][0] <= targetX
                        && BaseCanvas.crossingPoints[1][0] >= sprite.screenX
                ) {
                    x = BaseCanvas.crossingPoints[1][0];
                    y = BaseCanvas.crossingPoints[1][1];
                }

            // No crossing chosen: falls back to the second touch point.
            if (x == -1 && y == -1) {
                x = BaseCanvas.crossingPoints[1][0];
                y = BaseCanvas.crossingPoints[1][1];
            }

            // Adds the view offset back to turn the screen point into map pixels.
            trackedPos[0] = ButtonStyle.getLayerX(1) + x;

            trackedPos[1] = ButtonStyle.getLayerY(1) + y;
        } else {
            trackedPos[0] = toPixels(sprite.posX);
            trackedPos[1] = toPixels(sprite.posY);
        }
    }

    private static final int TRACKER_SPEED = 66;

    private static void moveTrackedTarget() {
        // Up to three steps per call. Each axis moves 66*deltaTime >> 10. For example, deltaTime
        // 50 gives 3 pixels.
        for (int k = 0; k < 3; k++) {
            Sprite.recordPath(new int[]{-7, 0, trackedPos[0], trackedPos[1]});

            if (trackedPos[0] < toPixels(Sprite.throwTarget[0])) trackedPos[0] += TRACKER_SPEED * BaseCanvas.frameTime >> 10;
            else if (trackedPos[0] > toPixels(Sprite.throwTarget[0])) trackedPos[0] -= TRACKER_SPEED * BaseCanvas.frameTime >> 10;

            if (trackedPos[1] < toPixels(Sprite.throwTarget[1])) trackedPos[1] += TRACKER_SPEED * BaseCanvas.frameTime >> 10;
            else if (trackedPos[1] > toPixels(Sprite.throwTarget[1])) trackedPos[1] -= TRACKER_SPEED * BaseCanvas.frameTime >> 10;

            // Within 10 pixels the effect ends, a sprite is spawned at the target, and trackedPos
            // becomes null. updateTrackedPosition must run again before the next call.
            if (approxLength(trackedPos[0] - toPixels(Sprite.throwTarget[0]), trackedPos[1] - toPixels(Sprite.throwTarget[1])) < 10) {
                hasEffect = false;
                Sprite.blastTime = elapsedTime;
                new Sprite();
                Sprite.spawn(Sprite.throwTarget[0], Sprite.throwTarget[1], 1, false);
                trackedPos = null;
                break;
            }
        }
    }

    /**
     * Returns the id in the first column of the last levelUnlocks row whose
     * required flags are all set, or 0 if there is none.
     */
    private static int findUnlockedItem() {
        // Scans from the last row, so later rows take priority. A row holding only an id always
        // matches.
        for (int i = levelUnlocks.length - 1; i >= 0; --i) {
            int rowLength = levelUnlocks[i].length;

            // check if all required flags are on
            boolean allFlagsEnabled = true;
            for (int j = 1; j < rowLength; ++j) {
                if (flags[levelUnlocks[i][j]] == 0) {
                    allFlagsEnabled = false;
                    break;
                }
            }
            if (allFlagsEnabled) {
                int item = levelUnlocks[i][0];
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

    private static boolean isFlagSet(int index) {
        if (index >= 8 || index < 0) {
            return false;
        }

        int bit = 1 << index;
        if ((flagBits & bit) != 0) {
            return true;
        }

        return false;
    }

    private static void setSecondFlagBit(int index) {
        if (index >= 8 || index < 0) {
            return;
        }

        // Shift binds looser than +, so this is 1 << (index + 8), i.e. bits 8-15.
        int bit = 1 << index + 8;
        flagBits |= bit;
    }

    private static boolean isSecondFlagSet(int index) {
        if (index >= 8 || index < 0) {
            return false;
        }

        int bit = 1 << index + 8;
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
        byte[] map = new byte[(mapH + 1) * (mapW + 1)];
        walkableMap = map;

        for (int i = 0; i < mapW; i++) {
            for (int j = 0; j < mapH; j++) {
                int tile = ButtonStyle.tileAt(1, i, j);
                byte attribute = (tile == 255) ? 0 : tileAttributes[tile];

                // Attribute 0x0F becomes 0x10, which drops the wall bit (8). In track group 7,
                // attribute 1 becomes 0x0D, which includes it.
                if (attribute == 0x0F) {
                    map[i + (j * mapW)] = 0x10;

                } else if (levelIndex == 7 && attribute == 1) {
                    map[i + (j * mapW)] = 0x0D;

                } else {
                    map[i + (j * mapW)] = (tile == 255) ? 0 : tileAttributes[tile];
                }
            }
        }

        // walkableMap and collisionMap refer to the same array.
        collisionMap = walkableMap;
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

    public static boolean isTileOpen(int tileX, int tileY) {
        // Arguments are used as tile indices as they are. No division by 16 is applied here.
        if (!hasTileFlag(
                tileX,
                tileY,
                BLOCK_WALL)) {
            return true;
        }

        return false;
    }

    /**
     * Tiles outside the map count as having flags 4 and 8.
     */
    private static boolean hasTileFlag(int tileX, int tileY, int flag) {
        if (tileX < 0 || tileY < 0 ||
                tileX >= ButtonStyle.columns(1) ||
                tileY >= ButtonStyle.rows(1)) {
            if ((0xC & flag) != 0) {
                return true;
            }
            return false;
        }
        int idx = tileX + ButtonStyle.columns(1) * tileY;
        if ((collisionMap[idx] & flag) != 0) {
            return true;
        }

        return false;
    }

    public static boolean isPathClear(int x1, int y1, int x2, int y2, int flag) {
        return traceLine(x1, y1, x2, y2, flag, null);
    }

    public static boolean traceLine(int x1, int y1, int x2, int y2, int flag, int[] hitPoint) {
        if (hitPoint != null) {
            hitPoint[0] = x1;
            hitPoint[1] = y1;
        }

        int dx = x2 - x1;
        int dy = y2 - y1;

        // One sample per 16 pixels of the longer axis, plus one. Example: (0,0) to (40,8) gives 3
        // samples, at x of about 13, 26 and 40. The start point is not tested unless the line has
        // zero length.
        int stepCount = Math.max(Math.abs(dx) / 16, Math.abs(dy) / 16);

        stepCount++;

        // 20.12 fixed point. Differences of 2^19 pixels or more would overflow.
        int stepX = (dx << 12) / stepCount;
        int stepY = (dy << 12) / stepCount;

        int fixedX = x1 << 12;
        int fixedY = y1 << 12;

        for (int i = 0; i < stepCount; i++) {
            fixedX += stepX;
            fixedY += stepY;

            if (isTileBlocked(fixedX >> 12, fixedY >> 12, flag)) {
                if (hitPoint != null) {
                    // On a hit, hitPoint holds the first blocked sample. Otherwise it keeps the
                    // start point.
                    hitPoint[0] = fixedX >> 12;
                    hitPoint[1] = fixedY >> 12;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Positions outside layer 1 are ignored. Inside it, the index is x + y * width: x 3, y 2 on a
     * 20-wide layer clears bits at index 43.
     */
    public static void clearTileBits(int tileX, int tileY, int bits) {
        if (tileX < 0 || tileY < 0 || tileX >= ButtonStyle.columns(1) || tileY >= ButtonStyle.rows(1)) {
            return;
        }
        int index = tileX + tileY * ButtonStyle.columns(1);
        collisionMap[index] &= ~bits;
    }

    /* Grows the hidden-area bounds over marked tiles, or draws the tiles of type 13 when drawing is asked for. */
    public static void updateTileBounds(int[] bounds, boolean drawForeground) {
        // Tile coordinates come from screen pixels plus the layer scroll, 16 px per tile: a left
        // edge of 40 with scrollX 100 gives tile (40 + 100) / 16 = 8. Integer division truncates
        // toward zero, so sums from -15 to -1 also land on tile 0.
        int scrollX = ButtonStyle.getLayerX(1);
        int scrollY = ButtonStyle.getLayerY(1);
        int startTx = (bounds[0] + scrollX) / 16;
        int startTy = (bounds[1] + scrollY) / 16;
        int endTx = (bounds[2] + scrollX) / 16;
        int endTy = (bounds[3] + scrollY) / 16;

        // When only marking (not drawing), the scan keeps at most the last five rows, endTy - 4
        // through endTy.
        if (!drawForeground && endTy - startTy > 4) {
            startTy = endTy - 4;
        }

        // Each of the four tile indexes is clamped to 0..layerWidth-1 or 0..layerHeight-1: with
        // width 40, startTx -3 becomes 0 and 50 becomes 39. The clamped values fit in an int, so
        // the casts below lose nothing.
        long lastColumn = ButtonStyle.columns(1) - 1;
        long startTxCapped = lastColumn < startTx ? lastColumn : startTx;
        long startTxClamped;
        if (0L > startTxCapped) {
            startTxClamped = 0L;
        } else {
            startTxClamped = startTxCapped;
        }

        long lastRow = ButtonStyle.rows(1) - 1;
        long startTyCapped = lastRow < startTy ? lastRow : startTy;
        long startTyClamped;
        if (0L > startTyCapped) {
            startTyClamped = 0L;
        } else {
            startTyClamped = startTyCapped;
        }

        long endTxCapped = lastColumn < endTx ? lastColumn : endTx;
        long endTxClamped;
        if (0L > endTxCapped) {
            endTxClamped = 0L;
        } else {
            endTxClamped = endTxCapped;
        }

        long endTyCapped = lastRow < endTy ? lastRow : endTy;
        long endTyClamped;
        if (0L > endTyCapped) {
            endTyClamped = 0L;
        } else {
            endTyClamped = endTyCapped;
        }

        int mapWidth = ButtonStyle.columns(1);
        int startY = (int) startTyClamped;
        int endY = (int) endTyClamped;
        int startX = (int) startTxClamped;
        int endX = (int) endTxClamped;

        for (int tileY = startY; tileY <= endY; tileY++) {
            // Tiles are stored row by row, so a row starts at startX + tileY * mapWidth and
            // tileIdx advances together with tileX.
            int tileIdx = startX + tileY * mapWidth;
            for (int tileX = startX; tileX <= endX; tileIdx++, tileX++) {
                if (!drawForeground) {
                    // Only bit 16 of the mark counts here; other bits are ignored.
                    if ((collisionMap[tileIdx] & 16) == 16) {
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
                        if (!hiddenBoundsSet) {
                            hiddenBoundsSet = true;
                            hiddenBounds = new int[]{tileX * 16 - scrollX + offsetX, tileY * 16 - scrollY + offsetY, tileX * 16 - scrollX + offsetX + 16, tileY * 16 - scrollY + offsetY + 16};
                        } else {
                            // A marked tile left of and below the current top-left corner stops
                            // the scan at once. It records the edges in the hiddenStop fields,
                            // and the remaining tiles are not visited.
                            if (tileX * 16 - scrollX + offsetX < hiddenBounds[0] && tileY * 16 - scrollY + offsetY > hiddenBounds[1]) {
                                hiddenScanStopped = true;
                                hiddenStopLeft = hiddenBounds[0];
                                hiddenStopTileY = tileY * 16 - scrollY + offsetY;
                                hiddenStopTop = hiddenBounds[1];
                                return;
                            }
                            // A tile further left moves the left edge; otherwise the right edge is
                            // set to this tile's right side. The top and bottom edges follow the
                            // same rule below.
                            if (hiddenBounds[0] > tileX * 16 - scrollX + offsetX) {
                                hiddenBounds[0] = tileX * 16 - scrollX + offsetX;
                            } else {
                                hiddenBounds[2] = tileX * 16 - scrollX + offsetX + 16;
                            }
                            if (hiddenBounds[1] > tileY * 16 - scrollY + offsetY) {
                                hiddenBounds[1] = tileY * 16 - scrollY + offsetY;
                            } else {
                                hiddenBounds[3] = tileY * 16 - scrollY + offsetY + 16;
                            }
                        }
                    }
                } else if (drawForeground && collisionMap[tileIdx] == 13) {
                    int offsetX = 0;
                    int offsetY = 0;
                    int flags = ButtonStyle.tileFlags(1, tileX, tileY);
                    if ((flags & 1) != 0) {
                        offsetX = 16;
                    }
                    if ((flags & 2) != 0) {
                        offsetY = 16;
                    }
                    levelTileset.drawFrame(BaseCanvas.graphics, ButtonStyle.tileAt(1, tileX, tileY), tileX * 16 - scrollX + offsetX, tileY * 16 - scrollY + offsetY, flags);
                }
            }
        }
    }

    /**
     * left and top are the top-left pixel corner, and right and bottom the
     * bottom-right. Every tile between them is drawn, both ends included, with no mark check.
     */
    private static void drawTileRegion(int left, int top, int right, int bottom) {
        int scrollX = ButtonStyle.getLayerX(1);
        int scrollY = ButtonStyle.getLayerY(1);
        int startTx = (left + scrollX) / 16;
        int startTy = (top + scrollY) / 16;
        int endTx = (right + scrollX) / 16;
        int endTy = (bottom + scrollY) / 16;

        long lastColumn = ButtonStyle.columns(1) - 1;
        long startTxCapped = lastColumn < startTx ? lastColumn : startTx;
        long startTxClamped;
        if (0L > startTxCapped) {
            startTxClamped = 0L;
        } else {
            startTxClamped = startTxCapped;
        }

        long lastRow = ButtonStyle.rows(1) - 1;
        long startTyCapped = lastRow < startTy ? lastRow : startTy;
        long startTyClamped;
        if (0L > startTyCapped) {
            startTyClamped = 0L;
        } else {
            startTyClamped = startTyCapped;
        }

        long endTxCapped = lastColumn < endTx ? lastColumn : endTx;
        long endTxClamped;
        if (0L > endTxCapped) {
            endTxClamped = 0L;
        } else {
            endTxClamped = endTxCapped;
        }

        long endTyCapped = lastRow < endTy ? lastRow : endTy;
        long endTyClamped;
        if (0L > endTyCapped) {
            endTyClamped = 0L;
        } else {
            endTyClamped = endTyCapped;
        }

        for (int tileY = (int) startTyClamped; tileY <= endTyClamped; ++tileY) {
            for (int tileX = (int) startTxClamped; tileX <= endTxClamped; ++tileX) {
                int offsetX = 0;
                int offsetY = 0;
                int flags = ButtonStyle.tileFlags(1, tileX, tileY);
                if ((flags & 1) != 0) {
                    offsetX = 16;
                }
                if ((flags & 2) != 0) {
                    offsetY = 16;
                }
                levelTileset.drawFrame(BaseCanvas.graphics, ButtonStyle.tileAt(1, tileX, tileY), tileX * 16 - scrollX + offsetX, tileY * 16 - scrollY + offsetY, flags);
            }
        }
    }

    /**
     * The three weather arrays must hold at least 32 entries each.
     */
    private static void initSnow() {
        for (int i = 0; i < 32; i++) {
            weatherStarX[i] = BaseCanvas.randomInt(0, 241);
            weatherStarY[i] = BaseCanvas.randomInt(0, 321);
            weatherStarSpeed[i] = BaseCanvas.randomInt(5, 18);
        }
    }

    private static void drawSnow(Graphics g) {
        int i = 0;
        g.setColor(0x7F969C);
        while (i < 32) {
            // Past y 320 a streak restarts at a new random x, its top at -speed so its lower end
            // starts at 0.
            if (weatherStarY[i] > 320) {
                weatherStarX[i] = BaseCanvas.randomInt(0, 241);
                weatherStarY[i] = -weatherStarSpeed[i];
            } else {
                // A streak falls four times its speed per frame: speed 5 moves 20 px.
                weatherStarY[i] = weatherStarY[i] + (weatherStarSpeed[i] << 2);
            }
            // x only changes on respawn, so these branches keep it within 0..240.
            if (weatherStarX[i] > 240) {
                weatherStarX[i] = 0;
            } else if (weatherStarX[i] < 0) {
                weatherStarX[i] = 240;
            }
            // The streak is a vertical line as long as its speed.
            g.drawLine(weatherStarX[i], weatherStarY[i], weatherStarX[i], weatherStarY[i] + weatherStarSpeed[i]);
            i++;
        }
    }

    /* Follows two key sequences; completing one toggles its flag. */
    private static boolean checkCheatCodes() {
        // readKey gives -1 when no key is pressed, and that neither advances nor resets progress.
        // The same key is checked against both sequences, so it can advance both.
        int key = BaseCanvas.readKey();
        if (key == firstCodeKeys[firstCodeProgress]) {
            ++firstCodeProgress;
            if (firstCodeProgress == firstCodeKeys.length) {
                firstCodeProgress = 0;
                mute = !mute;
                // Returning here skips the second sequence for this key.
                return true;
            }
        } else if (key != -1) {
            firstCodeProgress = 0;
        }
        if (key == secondCodeKeys[secondCodeProgress]) {
            ++secondCodeProgress;
            if (secondCodeProgress == secondCodeKeys.length) {
                secondCodeProgress = 0;
                cheatMode = !cheatMode;
                return true;
            }
        } else if (key != -1) {
            secondCodeProgress = 0;
        }
        return false;
    }

    /* Follows two key sequences: one unlocks all entries, the other the next locked one. */
    private static boolean checkUnlockCode() {
        int key = BaseCanvas.readKey();
        if (key == unlockAllCodeKeys[unlockAllCodeProgress]) {
            ++unlockAllCodeProgress;
            if (unlockAllCodeProgress == unlockAllCodeKeys.length) {
                unlockAllCodeProgress = 0;
                replayMode = false;
                // difficulty goes from 0 to 1, but a larger value is left unchanged.
                if (difficulty == 0) {
                    ++difficulty;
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
        } else if (key != -1) {
            unlockAllCodeProgress = 0;
        }
        if (key == unlockCodeKeys[unlockCodeProgress]) {
            ++unlockCodeProgress;
            if (unlockCodeProgress == unlockCodeKeys.length) {
                unlockCodeProgress = 0;
                replayMode = false;
                if (difficulty == 0) {
                    ++difficulty;
                }
                // unlockedLevel is the text offset of the unlocked entry, shown as
                // lookupText(207 + unlockedLevel); flag 67 gives 10, so text 217. The checks follow a
                // fixed order that is not the order of unlockedLevel.
                int unlockedLevel = -1;
                if (flags[56] == 0) {
                    flags[56] = 1;
                    unlockedLevel = 0;
                } else if (flags[29] == 0) {
                    flags[29] = 1;
                    unlockedLevel = 1;
                } else if (flags[30] == 0) {
                    flags[30] = 1;
                    unlockedLevel = 2;
                } else if (flags[31] == 0) {
                    flags[31] = 1;
                    unlockedLevel = 3;
                } else if (flags[67] == 0) {
                    flags[67] = 1;
                    unlockedLevel = 10;
                } else if (flags[32] == 0) {
                    flags[32] = 1;
                    unlockedLevel = 4;
                } else if (flags[33] == 0) {
                    flags[33] = 1;
                    unlockedLevel = 5;
                } else if (flags[34] == 0) {
                    flags[34] = 1;
                    unlockedLevel = 6;
                } else if (flags[68] == 0) {
                    flags[68] = 1;
                    unlockedLevel = 11;
                } else if (flags[35] == 0) {
                    flags[35] = 1;
                    unlockedLevel = 7;
                } else if (flags[36] == 0) {
                    flags[36] = 1;
                    unlockedLevel = 8;
                } else if (flags[57] == 0) {
                    flags[57] = 1;
                    unlockedLevel = 9;
                }
                // With every flag already set, nothing is saved or shown and false is returned,
                // but the sequence still starts over.
                if (unlockedLevel >= 0) {
                    saveProgress();
                    selectionIndexes[0] = 0;
                    initMenu();
                    unlockMessage = lookupText(100);
                    unlockMessage = formatSingle(unlockMessage, lookupText(207 + unlockedLevel));
                    showLabel(unlockMessage);
                    return true;
                }
            }
        } else if (key != -1) {
            unlockCodeProgress = 0;
        }
        return false;
    }

    /**
     * step is the phase: 0 sets up on entry, 1 handles input, 2 draws, 3 releases on exit. The other
     * handlers follow the same scheme.
     */
    private void handleLevelComplete(int step) {
        if (step == 0) {
            setHint(-1, 4, true);
            playOutroCue();
            if (hasPopup()) {
                bonusIcon = new ButtonStyle(Sprite.actors[2], 65, 175);
                bonusIcon.setAnimation(17, -1);
                // The bonus grows by 100 per entry and is capped at 999: 950 becomes 999.
                coinCount += 100;
                if (coinCount > 999) {
                    coinCount = 999;
                }
                shownCoinCount = coinCount;
            }
            Sprite.inventory[2] = player.throwableInfo[1];
            // The flag is set just before the test, so saveProgress always runs on entry.
            completionSavePending = true;
            if (completionSavePending) {
                saveProgress();
                completionSavePending = false;
            }
        }
        if (step == 1) {
            if (BaseCanvas.isKeyDown(11) || BaseCanvas.isKeyDown(5) || BaseCanvas.isKeyDown(18)) {
                setNextState(4);
            }
            if (hasPopup()) {
                bonusIcon.update(BaseCanvas.frameTime);
            }
        }
        if (step == 2) {
            this.drawHud();
            drawBackground(true);
            spriteSheets[9].drawFrame(BaseCanvas.graphics, 212, BaseCanvas.getScreenWidth() >> 1, 150, 0);
            drawSpriteText(3, 1, lookupText(181), BaseCanvas.getScreenWidth() >> 1, 120, Graphics.HCENTER | Graphics.TOP);
            drawSpriteText(2, 0, lookupText(207 + completedLevel), BaseCanvas.getScreenWidth() >> 1, 140, Graphics.HCENTER | Graphics.TOP);
            if (hasPopup()) {
                bonusIcon.draw();
                drawSpriteText(2, 2, "x 100", 95, 175, Graphics.HCENTER | Graphics.VCENTER);
            }
            // Bit 256 of the millisecond clock flips every 256 ms, blinking the prompt.
            if ((System.currentTimeMillis() & 256L) != 0L) {
                drawSpriteText(3, 0, lookupText(34), BaseCanvas.getScreenWidth() >> 1, (BaseCanvas.getScreenHeight() >> 1) + (BaseCanvas.getScreenHeight() >> 2), Graphics.HCENTER | Graphics.TOP);
            }
        }
        if (step == 3) {
            bonusIcon = null;
        }
    }

    private static boolean hasPopup() {
        // Only completedLevel 1 through 6 shows the bonus popup.
        if (completedLevel > 0 && completedLevel < 7) {
            return true;
        }
        return false;
    }

    private static void handleInitState(int step) {
        if (step == 0) {
            loadFont();
            resetState();
            loadProgress();
            BaseCanvas.tryLoadStrings("/1", 0, 1);
            BaseCanvas.setEncoding("UTF-8");
            backgroundImages = new Image[2];
            spriteSheets = new Actor[17];
            setSoundOn(false);
            inMenu = false;
        }
        if (step == 1) {
            setNextState(2);
        }
    }

    private void handleLogoScreen(int step) {
        if (step == 0) {
            BaseCanvas.openPack("/4");
            spriteSheets[0] = createSprite(0, 1, true, true);
            BaseCanvas.closePack();
            loadFont();
            try {
                // If the locale string pack fails to load, the error is dropped and setup goes on.
                String path = new StringBuffer().append("/").append(BaseCanvas.textPackName(flags[0])).toString();
                BaseCanvas.loadStrings(path, 1, 0);
            } catch (Exception e) {
            }
            BaseCanvas.openPack("/2");
            spriteSheets[2] = createSprite(2, 3, true, true);
            short[] charMap = (short[]) BaseCanvas.readShorts(0);
            spriteSheets[2].setCharMap(charMap);
            BaseCanvas.closePack();
            logoAnimation = new ButtonStyle(spriteSheets[0], 0, 0);
            logoAnimation.setAnimation(0, -1);
            // Subtraction binds tighter than >>, so y is (height - frameHeight) / 2: 320 and 40
            // give 140.
            logoAnimation.setPosition(BaseCanvas.getScreenWidth() >> 1, BaseCanvas.getScreenHeight() - spriteSheets[0].getFrameHeight(0) >> 1);
            subState = 0;
        }
        // After one second the loading screen runs with three load steps and target state 0.
        if (step == 1 && elapsedTime >= 1000) {
            stateAfterLoad = 3;
            loadingScreenType = 0;
            nextLoadPhase = 0;
            setNextState(4);
        }
        if (step == 2) {
            BaseCanvas.setColor(0);
            BaseCanvas.fillRect(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
            if (elapsedTime < 1000) {
                logoAnimation.update(BaseCanvas.frameTime);
                logoAnimation.draw();
            }
        }
        if (step == 3) {
            logoAnimation = null;
            spriteSheets[0] = null;
            spriteSheets[1] = null;
        }
    }

    private void handleLoadingState(int step) {
        if (step == 0) {
            setHint(-1, -1, false);
            // The target state's setup runs before the loading screen picks its art.
            enterState(nextLoadPhase);
            stopChannel(0);
            stopChannel(1);
            if (loadingScreenType == 0) {
                // The loading image is read once and kept in backgroundImages[0] for later screens.
                if (backgroundImages[0] == null) {
                    BaseCanvas.openPack("/5");
                    byte[] imageData = BaseCanvas.readEntry(0);
                    this.backgroundImages[0] = Image.createImage(imageData, 0, imageData.length);
                    BaseCanvas.closePack();
                }
            } else if (loadingScreenType == 1) {
                // Level 12 has its own description text; other levels use 183 + levelIndex.
                if (levelIndex == 12) {
                    this.loadingText = wrapString(spriteSheets[2], lookupText(203), Renderable.descriptionWrapWidth);
                } else {
                    this.loadingText = wrapString(spriteSheets[2], lookupText(183 + levelIndex), Renderable.descriptionWrapWidth);
                }
            } else if (loadingScreenType == 3) {
                int tipTextId = BaseCanvas.randomInt(168, 179);
                this.loadingText = wrapString(spriteSheets[2], lookupText(tipTextId), 190);
            }
        }
        if (step == 3) {
            // Exiting makes the next loading screen show a tip and lead to state 4.
            loadingScreenType = 3;
            nextLoadPhase = 4;
        }
        if (step == 1) {
            loadAssets();
            if (finished) {
                tryAdvance();
            }
        }
        if (step == 2 && drawEnabled) {
            BaseCanvas.graphics.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
            if (loadingScreenType == 0) {
                BaseCanvas.graphics.drawImage(backgroundImages[0], 0, 0, 0);
            } else {
                if (clearBackground) {
                    BaseCanvas.setColor(0);
                    BaseCanvas.fillRect(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                }
                spriteSheets[9].drawFrameTransformed(BaseCanvas.graphics, 221, BaseCanvas.getScreenWidth() >> 1, (BaseCanvas.getScreenHeight() >> 1) + 55, 0, 0, 0);
                spriteSheets[5].drawFrameTransformed(BaseCanvas.graphics, 0, BaseCanvas.getScreenWidth() >> 1, 0, 0, 0, 0);
                if (loadingScreenType != 3) {
                    drawSpriteText(3, 0, lookupText(207 + levelIndex), BaseCanvas.getScreenWidth() >> 1, 117, Graphics.HCENTER | Graphics.BOTTOM);
                }
                // Text wrapped to 190 px starts at (width - 180) >> 1: 30 on a 240-wide screen.
                drawSpriteText(2, 0, this.loadingText, BaseCanvas.getScreenWidth() - 190 + 10 >> 1, 137, Graphics.TOP | Graphics.LEFT);
                if (finished) {
                    // Once loading is done, the prompt shows for frames 6..19 of every 20, and
                    // frames 0..5 blank its strip.
                    if (frameCount % 20 > 5) {
                        drawSpriteText(3, 1, lookupText(34), BaseCanvas.getScreenWidth() >> 1, BaseCanvas.getScreenHeight() - 20, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        BaseCanvas.setColor(0);
                        BaseCanvas.fillRect(0, BaseCanvas.getScreenHeight() - 20, BaseCanvas.getScreenWidth(), 20);
                    }
                }
            }
            if (drawEnabled && !finished) {
                if (loadingScreenType != 0) {
                    spriteSheets[5].drawFrameTransformed(BaseCanvas.graphics, 1, BaseCanvas.getScreenWidth() >> 1, BaseCanvas.getScreenHeight() - 12, 0, 0, 0);
                    // The clip reaches the bar's left edge plus its width times progress /
                    // loadStepCount, so loadStepCount must not be zero. On a 240 screen with a 200-px bar,
                    // 5 of 10 gives 20 + 100 = 120.
                    int clipWidth = (BaseCanvas.getScreenWidth() - spriteSheets[5].frameWidth(1) >> 1) + spriteSheets[5].frameWidth(1) * progress / loadStepCount;
                    BaseCanvas.graphics.setClip(0, 0, clipWidth, BaseCanvas.getScreenHeight());
                    spriteSheets[5].drawFrameTransformed(BaseCanvas.graphics, 2, BaseCanvas.getScreenWidth() >> 1, BaseCanvas.getScreenHeight() - 12, 0, 0, 0);
                    BaseCanvas.graphics.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                } else {
                    BaseCanvas.setColor(0xFFFFFF);
                    BaseCanvas.drawRect(60, 300, 120, 5);
                    // The red fill is 120 * progress / loadStepCount capped at 120, drawn 2 px
                    // narrower inside the outline.
                    int fillWidth = 120 * progress / loadStepCount;
                    if (fillWidth > 120) {
                        fillWidth = 120;
                    }
                    BaseCanvas.setColor(0xFF0000);
                    BaseCanvas.fillRect(61, 301, fillWidth - 2, 4);
                }
            }
        }
    }

    private static void handleTitleScreen(int step) {
        if (step == 0) {
            setHint(-1, -1, false);
            if (previousState == 4 || previousState == 16) {
                showLabelWithChoice(24, 0, false);
            }
        }
        if (step == 1) {
            if (dialogClosed) {
                dialogClosed = false;
                // Dialog 24 picks sound: choice 1 turns it on and starts track 0, any other choice
                // turns it off. Either way save byte 1 records it.
                if (dialogId == 24) {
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
            int key = BaseCanvas.readKey();
            if (key == 5 || key == 11) {
                selectionIndexes[0] = 0;
                setNextState(6);
            }
        }
        if (step == 2) {
            BaseCanvas.graphics.drawImage(backgroundImages[0], 0, 0, 0);
            if (!dialogShown && (System.currentTimeMillis() & 512L) != 0L) {
                drawSpriteText(3, 2, lookupText(34), BaseCanvas.getScreenWidth() >> 1, ScreenLayout.promptY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    private void handleMainMenu(int step) {
        if (step == 0) {
            checkpointSet = false;
            completionSavePending = false;
            setHint(-1, 0, false);
            initMenu();
            if (menuMusicPending) {
                playTrack(0, 0, true);
                menuMusicPending = false;
            }
        }
        if (step == 3) {
            selectionIndexes[0] = selectedIndex;
        }
        if (step == 1) {
            if (dialogClosed) {
                dialogClosed = false;
                // Dialog 35 with choice 1 exits the app, so nothing else runs this frame.
                if (dialogId == 35 && choice == 1) {
                    BaseCanvas.exitApp();
                    return;
                }
                // Dialog 38 with choice 1 goes to state 14. Any other answer only forces a full
                // redraw.
                if (dialogId == 38 && choice == 1) {
                    selectionIndexes[6] = 1;
                    subState = 0;
                    setNextState(14);
                } else {
                    redrawPending = true;
                }
            } else {
                // A completed unlock code consumes this frame's input.
                if (checkUnlockCode()) {
                    return;
                }
                handleKeys();
                int key = BaseCanvas.readKey();
                if (key == 18 || key == 5 || key == 11) {
                    playOutroCue();
                    // Only the low 28 bits of an entry key name its action.
                    if ((entryKeys[selectedIndex] & 0xFFFFFFF) == 42) {
                        // With difficulty 0, entry 42 goes straight to state 14; otherwise dialog
                        // 38 asks first.
                        if (difficulty == 0) {
                            selectionIndexes[6] = 1;
                            subState = 1;
                            setNextState(14);
                        } else {
                            showLabelWithChoice(38, 0, true);
                        }
                    } else if ((entryKeys[selectedIndex] & 0xFFFFFFF) == 70) {
                        levelIndex = findUnlockedItem();
                        checkpointSet = false;
                        loadingScreenType = 1;
                        replayMode = false;
                        // The random generator is seeded from the frame count before a level
                        // starts.
                        BaseCanvas.seedRandom(frameCount);
                        stateAfterLoad = 17;
                        nextLoadPhase = 1;
                        setNextState(4);
                    } else if ((entryKeys[selectedIndex] & 0xFFFFFFF) == 41) {
                        selectionIndexes[5] = 0;
                        setNextState(7);
                    } else if ((entryKeys[selectedIndex] & 0xFFFFFFF) == 48) {
                        selectionIndexes[1] = 0;
                        setNextState(8);
                    } else if ((entryKeys[selectedIndex] & 0xFFFFFFF) == 49) {
                        setNextState(13);
                    } else if ((entryKeys[selectedIndex] & 0xFFFFFFF) == 51) {
                        setNextState(18);
                    } else if ((entryKeys[selectedIndex] & 0xFFFFFFF) == 54) {
                        showLabelWithChoice(35, 0, true);
                    }
                }
            }
        }
        if (step == 2) {
            // The background and entries are repainted only when redrawPending or a full redraw asks;
            // the scroll bars are drawn every frame.
            if (redrawPending || BaseCanvas.repaintNeeded) {
                BaseCanvas.graphics.drawImage(backgroundImages[0], 0, 0, 0);
                if (!dialogShown) {
                    spriteSheets[3].setPalette(0);
                    drawText(spriteSheets[3], BaseCanvas.graphics, lookupText(39), BaseCanvas.getScreenWidth() >> 1, 83, Graphics.HCENTER | Graphics.VCENTER);
                    spriteSheets[9].drawFrame(BaseCanvas.graphics, 151, BaseCanvas.getScreenWidth() >> 1, 156, 0);
                    drawEntries(BaseCanvas.graphics, 198);
                }
                redrawPending = false;
            }
            if (!dialogShown) {
                drawListArrows(198);
            }
        }
    }

    private static void handleLevelList(int step) {
        if (step == 0) {
            setHint(2, 0, false);
            // -999 marks the arrow offset as unset, so the first drawn frame uses the current
            // bounce value.
            arrowOffset = -999;
            if (difficulty == 0) {
                ++difficulty;
            }
            computeItemCount();
            redrawPending = true;
        }
        if (step == 3) {
            // The list position is kept in selectionIndexes[5] when leaving.
            selectionIndexes[5] = levelListIndex;
        }
        if (step == 1) {
            int key = BaseCanvas.readKey();
            int previousIndex = levelListIndex;
            if (key == 18 || key == 5 || key == 11) {
                // levelTable rows hold the level index in [0] and in [1] the flag that opens it,
                // -1 meaning always open. Confirming on a locked level does nothing.
                if (levelTable[levelListIndex][1] == -1 || flags[levelTable[levelListIndex][1]] != 0) {
                    playOutroCue();
                    levelIndex = levelTable[levelListIndex][0];
                    replayMode = true;
                    setNextState(15);
                }
            } else if (key == 19) {
                playRetryCue();
                setNextState(6);
            } else if (key == 4 || key == 12) {
                // levelListIndex stays within 0..itemCount-1; at either end the key is ignored and no
                // sound plays.
                if (levelListIndex < itemCount - 1) {
                    playIntroCue();
                    ++levelListIndex;
                    if (levelListIndex >= itemCount) {
                        levelListIndex = itemCount - 1;
                    }
                }
            } else if ((key == 3 || key == 10) && levelListIndex > 0) {
                playIntroCue();
                --levelListIndex;
                if (levelListIndex < 0) {
                    levelListIndex = 0;
                }
            }
            if (previousIndex != levelListIndex) {
                redrawPending = true;
                // The hint changes when the newly shown level is locked.
                if (levelTable[levelListIndex][1] != -1 && flags[levelTable[levelListIndex][1]] == 0) {
                    setHint(2, -1, false);
                } else {
                    setHint(2, 0, false);
                }
            }
        }
        if (step == 2) {
            if (redrawPending || BaseCanvas.repaintNeeded) {
                BaseCanvas.graphics.drawImage(backgroundImages[0], 0, 0, 0);
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 166 + levelListIndex, BaseCanvas.getScreenWidth() >> 1, 156, 0);
                spriteSheets[16].drawFrame(BaseCanvas.graphics, levelIcons[levelListIndex], BaseCanvas.getScreenWidth() >> 1, 108, 0);
                spriteSheets[3].setPalette(5);
                // The label moves 11 px per level and 5 px left once the number has two digits:
                // index 9 shows 10 at x 26 + 99 - 5 = 120.
                drawText(spriteSheets[3], BaseCanvas.graphics, new StringBuffer().append(lookupText(95)).append(" ").append(levelListIndex + 1).toString(), 26 + levelListIndex * 11 - (levelListIndex + 1 > 9 ? 5 : 0), 86, Graphics.VCENTER | Graphics.LEFT);
                drawStageTitle(BaseCanvas.graphics);
                BaseCanvas.graphics.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                redrawPending = false;
            }
            // The bounce runs 0, 1, 2, 3, 2, 1 over 12 frames, two frames per value.
            int bounce = frameCount % 12 >> 1;
            if (bounce > 2) {
                bounce = 6 - bounce;
            }
            if (arrowOffset == -999) {
                arrowOffset = bounce;
            }
            if (levelListIndex > 0) {
                // Each arrow is drawn at the previous frame's offset and then at the current one.
                // arrowOffset keeps that previous value.
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 159, 65 - arrowOffset, 135, 0);
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 155, 65 - bounce, 135, 0);
            }
            if (levelListIndex < itemCount - 1) {
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 157, 175 + arrowOffset, 135, 0);
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 140, 175 + bounce, 135, 0);
            }
            arrowOffset = bounce;
        }
    }

    private void handleOptionsScreen(int step) {
        if (step == 0) {
            setItemList(1, optionsEntries, 7);
            setHint(2, 0, false);
            // With no difficulty yet, entry 56 is taken out of the list.
            if (difficulty == 0) {
                removeItem(56, false);
            }
        }
        if (step == 3) {
            // Step 3 only records the cursor in selectionIndexes[1], slot 1 of this screen.
            selectionIndexes[1] = selectedIndex;
        }
        if (step == 1) {
            if (dialogClosed) {
                dialogClosed = false;
                redrawPending = true;
                // showLabelWithChoice(66, ...) below opens the dialog answered here: dialogId holds
                // its id and choice 1 accepts it.
                if (dialogId == 66 && choice == 1) {
                    resetProgress();
                    showLabelById(67);
                } else if (dialogId == 67) {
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
                    // Masking with 0x0FFFFFFF clears the top four bits of the entry
                    // key before it is compared with an id.
                    if ((entryKeys[selectedIndex] & 0xFFFFFFF) == 25) {
                        selectionIndexes[2] = isSoundOn() ? 0 : 1;
                        subState = 1;
                        setNextState(9);
                    } else if ((entryKeys[selectedIndex] & 0xFFFFFFF) == 56) {
                        selectionIndexes[6] = difficulty - 1;
                        subState = 2;
                        setNextState(14);
                    } else if ((entryKeys[selectedIndex] & 0xFFFFFFF) == 63) {
                        showLabelWithChoice(66, 0, true);
                    }
                } else if (key == 19) {
                    playRetryCue();
                    setNextState(6);
                }
            }
        }
        if (step == 2) {
            // The static backdrop is repainted only when redrawPending or repaintNeeded is set. Scroll
            // bars are redrawn every frame.
            if (redrawPending || BaseCanvas.repaintNeeded) {
                BaseCanvas.graphics.drawImage(backgroundImages[0], 0, 0, 0);
                if (!dialogShown) {
                    spriteSheets[9].drawFrame(BaseCanvas.graphics, 151, BaseCanvas.getScreenWidth() >> 1, 156, 0);
                    spriteSheets[3].setPalette(0);
                    drawText(spriteSheets[3], BaseCanvas.graphics, lookupText(48), BaseCanvas.getScreenWidth() >> 1, 83, Graphics.HCENTER | Graphics.VCENTER);
                    drawEntries(BaseCanvas.graphics, 198);
                }
                redrawPending = false;
            }
            if (!dialogShown) {
                drawListArrows(198);
            }
        }
    }

    private void handleSettingsScreen(int step) {
        if (step == 0) {
            setItemList(2, onOffEntries, 7);
            setHint(2, 0, false);
        }
        if (step == 1) {
            handleKeys();
            int key;
            if ((key = BaseCanvas.readKey()) == 18 || key == 5 || key == 11) {
                if ((entryKeys[selectedIndex] & 0xFFFFFFF) == 30) {
                    // Only subState 1 has an effect. The switch has a single case, so no break is
                    // needed.
                    switch (subState) {
                        case 1:
                            setSoundOn(true);
                            // Byte 1 of the save data records the sound setting as 1 or 0.
                            writeSaveByte(1, 1);
                            playTrack(0, 0, true);
                    }
                } else if ((entryKeys[selectedIndex] & 0xFFFFFFF) == 31) {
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
            if (redrawPending || BaseCanvas.repaintNeeded) {
                BaseCanvas.graphics.drawImage(backgroundImages[0], 0, 0, 0);
                spriteSheets[3].setPalette(0);
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 151, BaseCanvas.getScreenWidth() >> 1, 156, 0);
                switch (subState) {
                    case 1:
                        drawText(spriteSheets[3], BaseCanvas.graphics, lookupText(25), BaseCanvas.getScreenWidth() >> 1, 83, Graphics.HCENTER | Graphics.VCENTER);
                }
                drawEntries(BaseCanvas.graphics, 198);
                redrawPending = false;
            }
            drawListArrows(198);
        }
    }

    private void handlePauseMenu(int step) {
        if (step == 0) {
            setItemList(3, pauseMenuEntries, 2);
            setHint(2, 0, false);
            stopChannel(1);
            if (player != null) {
                // Copies params[2] into the state slot named by params[0] each time this screen is
                // entered.
                Sprite.inventory[player.weaponInfo[0]] = player.weaponInfo[2];
            }
            // baseLevels[levelIndex] becomes the next level index when dialog 75 is accepted, so a
            // negative value, or replayMode, removes entry 52 that leads there.
            if (replayMode || baseLevels[levelIndex] < 0) {
                removeItem(52, true);
            }
        }
        if (step == 3) {
            selectionIndexes[3] = selectedIndex;
        }
        if (step == 1) {
            if (dialogClosed) {
                dialogClosed = false;
                if (dialogId == 73 && choice == 1) {
                    selectionIndexes[0] = 0;
                    loadingScreenType = 3;
                    nextLoadPhase = 2;
                    stateAfterLoad = 6;
                    // big-endian int stored at bytes 24..27 of the save data
                    shownCoinCount = coinCount = (flags[24] & 0xff) << 24 | (flags[25] & 0xff) << 16
                            | (flags[26] & 0xff) << 8 | flags[27] & 0xff;
                    // Changed sprite state is discarded by reverting to savedInventory before
                    // state 4 starts.
                    if (Sprite.inventorySaved) {
                        Sprite.inventory = Sprite.savedInventory;
                        Sprite.inventorySaved = false;
                    }
                    setNextState(4);
                    return;
                }
                if (dialogId == 75 && choice == 1) {
                    levelIndex = baseLevels[levelIndex];
                    levelListIndex = levelTable[levelIndex][0];
                    loadingScreenType = 3;
                    nextLoadPhase = 3;
                    stateAfterLoad = 17;
                    checkpointSet = false;
                    checkpointPartner = 0;
                    setNextState(4);
                    return;
                }
                if (dialogId == 35 && choice == 1) {
                    BaseCanvas.exitApp();
                    return;
                }
                redrawPending = true;
            } else {
                handleKeys();
                int key;
                if ((key = BaseCanvas.readKey()) == 18 || key == 5 || key == 11) {
                    playOutroCue();
                    if ((entryKeys[selectedIndex] & 0xFFFFFFF) == 71) {
                        // Params 5 and 6 are cleared in both the live and the saved copies, so
                        // restoring savedParams does not bring them back.
                        if (player != null && player.weaponInfo != null) {
                            player.weaponInfo[5] = 0;
                            player.weaponInfo[6] = 0;
                            player.throwableInfo[5] = 0;
                            player.throwableInfo[6] = 0;
                        }
                        setNextState(17);
                    } else if ((entryKeys[selectedIndex] & 0xFFFFFFF) == 25) {
                        selectionIndexes[2] = isSoundOn() ? 0 : 1;
                        subState = 1;
                        setNextState(12);
                    } else if ((entryKeys[selectedIndex] & 0xFFFFFFF) == 49) {
                        setNextState(13);
                    } else if ((entryKeys[selectedIndex] & 0xFFFFFFF) == 40) {
                        showLabelWithChoice(73, 0, true);
                    } else if ((entryKeys[selectedIndex] & 0xFFFFFFF) == 54) {
                        showLabelWithChoice(35, 0, true);
                    } else if ((entryKeys[selectedIndex] & 0xFFFFFFF) == 52) {
                        showLabelWithChoice(75, 0, true);
                    }
                } else if (key == 19) {
                    playRetryCue();
                    setNextState(17);
                }
            }
        }
        if (step == 2) {
            if (redrawPending || BaseCanvas.repaintNeeded) {
                if (dialogShown) {
                    hintShown = true;
                }
                drawHud();
                drawBackground(true);
                if (!dialogShown) {
                    drawStats(BaseCanvas.graphics);
                }
                redrawPending = false;
            }
            if (!dialogShown) {
                drawEntryList(BaseCanvas.graphics, Renderable.pauseMenuY);
            }
        }
    }

    private void handleSoundScreen(int step) {
        if (step == 0) {
            setItemList(2, onOffEntries, 2);
            setHint(2, 0, false);
        }
        if (step == 1) {
            handleKeys();
            int key;
            if ((key = BaseCanvas.readKey()) == 18 || key == 5 || key == 11) {
                if ((entryKeys[selectedIndex] & 0xFFFFFFF) == 30) {
                    switch (subState) {
                        case 1:
                            setSoundOn(true);
                            writeSaveByte(1, 1);
                            playTrack(0, 7, false);
                    }
                } else if ((entryKeys[selectedIndex] & 0xFFFFFFF) == 31) {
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
            if (redrawPending || BaseCanvas.repaintNeeded) {
                drawHud();
                drawBackground(true);
                drawStats(BaseCanvas.graphics);
                redrawPending = false;
            }
            drawEntryList(BaseCanvas.graphics, Renderable.soundMenuY);
            switch (subState) {
                case 1:
                    drawText(spriteSheets[3], BaseCanvas.graphics, lookupText(25), Renderable.centerX, Renderable.soundTitleY, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    private void handleHelpScreen(int step) {
        if (step == 0) {
            setHint(2, -1, false);
            selectedIndex = 0;
            itemCount = 12;
            lastArrowOffset = -999;
            // itemCount ends at 11, so selectedIndex wraps over 0..10 and the counter reads "n/11".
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
                playIntroCue();
                selectedIndex = (selectedIndex + 1) % itemCount;
                redrawPending = true;
            } else if (key == 3 || key == 10) {
                playIntroCue();
                selectedIndex = (selectedIndex - 1 + itemCount) % itemCount;
                redrawPending = true;
            }
            if (redrawPending) {
                if (selectedIndex <= 2) {
                    // Each slot owns two consecutive text ids: heading then help. For selectedIndex = 1
                    // the heading is 253 and the help is 254.
                    helpText = lookupText(251 + (selectedIndex << 1) + 1);
                } else {
                    // Shift binds looser than minus, so this is 77 + ((selectedIndex - 3) * 2) + 1. For
                    // selectedIndex = 5 the help text id is 82, and the heading drawn below is 81.
                    helpText = lookupText(77 + (selectedIndex - 3 << 1) + 1);
                }
            }
        }
        if (step == 2) {
            // Outside the menu everything moves up 20 px to make room for the heading at y 25.
            int yOffset = inMenu ? 0 : -20;
            if (redrawPending || BaseCanvas.repaintNeeded) {
                if (inMenu) {
                    BaseCanvas.graphics.drawImage(backgroundImages[0], 0, 0, 0);
                } else {
                    drawHud();
                    drawBackground(true);
                    spriteSheets[3].setPalette(0);
                    drawText(spriteSheets[3], BaseCanvas.graphics, lookupText(68), BaseCanvas.getScreenWidth() >> 1, 25, Graphics.HCENTER | Graphics.VCENTER);
                }
                measureText(spriteSheets[2], helpText);
                textBreaks = computeLineBreaks(spriteSheets[2], helpText, Renderable.wrapWidth);
                hintShown = true;
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 165, BaseCanvas.getScreenWidth() >> 1, 156 + yOffset, 0);
                spriteSheets[3].setPalette(0);
                drawText(spriteSheets[3], BaseCanvas.graphics, lookupText(49), BaseCanvas.getScreenWidth() >> 1, 83 + yOffset, Graphics.HCENTER | Graphics.VCENTER);
                spriteSheets[3].setPalette(2);
                if (selectedIndex <= 2) {
                    drawText(spriteSheets[3], BaseCanvas.graphics, lookupText(251 + (selectedIndex << 1)), BaseCanvas.getScreenWidth() >> 1, 124 + yOffset, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    drawText(spriteSheets[3], BaseCanvas.graphics, lookupText(77 + (selectedIndex - 3 << 1)), BaseCanvas.getScreenWidth() >> 1, 124 + yOffset, Graphics.HCENTER | Graphics.VCENTER);
                }
                // Only slot 7 draws the icon row, so its help text moves 14 px lower to clear it.
                if (selectedIndex == 7) {
                    int count = helpIconFrames.length;
                    // Icons are 35 px apart and centred. With width 240 and three offsets, startX
                    // is (240 - 70) / 2 = 85, giving icons at 85, 120 and 155.
                    int startX = (BaseCanvas.getScreenWidth() - (count - 1) * 35) >> 1;
                    for (int index = 0; index < count; index++) {
                        Sprite.actors[2].drawFrame(BaseCanvas.graphics, helpIconFrames[index], startX, 162 + yOffset, 0);
                        startX += 35;
                    }
                    spriteSheets[2].setPalette(0);
                    drawWrappedLines(spriteSheets[2], BaseCanvas.graphics, helpText, textBreaks, (BaseCanvas.getScreenWidth() >> 1) + 5, (Renderable.rowY + yOffset + 14), 0, 9999, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    spriteSheets[2].setPalette(0);
                    drawWrappedLines(spriteSheets[2], BaseCanvas.graphics, helpText, textBreaks, (BaseCanvas.getScreenWidth() >> 1) + 5, Renderable.rowY + yOffset, 0, 9999, Graphics.HCENTER | Graphics.VCENTER);
                }
                spriteSheets[3].drawString(BaseCanvas.graphics, new StringBuffer().append(selectedIndex + 1).append("/").append(itemCount).toString(), BaseCanvas.getScreenWidth() >> 1, Renderable.counterY + yOffset, Graphics.HCENTER | Graphics.VCENTER);
                redrawPending = false;
            }
            int bob;
            // Triangle wave over 12 frames: frameCount % 12 gives 0..11, the shift halves it to
            // 0..5, and values above 2 fold back, so bob runs 0,1,2,3,2,1. For 5, bob is 6 - 5 =
            // 1.
            if ((bob = (frameCount % 12) >> 1) > 2) {
                bob = 6 - bob;
            }
            // -999 is set on entry, so the first frame seeds the trailing arrows with the current
            // bob instead of a far-off position.
            if (lastArrowOffset == -999) {
                lastArrowOffset = bob;
            }
            spriteSheets[9].drawFrame(BaseCanvas.graphics, 159, (BaseCanvas.getScreenWidth() >> 1) - 90 - lastArrowOffset, 122 + yOffset, 0);
            spriteSheets[9].drawFrame(BaseCanvas.graphics, 157, (BaseCanvas.getScreenWidth() >> 1) + 90 + lastArrowOffset, 122 + yOffset, 0);
            spriteSheets[9].drawFrame(BaseCanvas.graphics, 155, (BaseCanvas.getScreenWidth() >> 1) - 90 - bob, 122 + yOffset, 0);
            spriteSheets[9].drawFrame(BaseCanvas.graphics, 140, (BaseCanvas.getScreenWidth() >> 1) + 90 + bob, 122 + yOffset, 0);
            // lastArrowOffset keeps this frame's bob, so the next frame draws frames 159/157 one step
            // behind frames 155/140.
            lastArrowOffset = bob;
        }
    }

    private void handleDifficultyScreen(int step) {
        if (step == 0) {
            setItemList(6, difficultyEntries, 7);
            setHint(2, 0, false);
        }
        if (step == 3) {
            selectionIndexes[6] = selectedIndex;
        }
        if (step == 1) {
            if (dialogClosed) {
                dialogClosed = false;
                redrawPending = true;
                setNextState(8);
            } else {
                handleKeys();
                int key;
                if ((key = BaseCanvas.readKey()) == 18 || key == 5 || key == 11) {
                    playOutroCue();
                    // Entry ids 57, 58 and 59 map to difficulty 1, 2 and 3. Any other entry leaves
                    // difficulty unchanged.
                    if ((entryKeys[selectedIndex] & 268435455) == 57) {
                        difficulty = 1;
                    } else if ((entryKeys[selectedIndex] & 268435455) == 58) {
                        difficulty = 2;
                    } else if ((entryKeys[selectedIndex] & 268435455) == 59) {
                        difficulty = 3;
                    }
                    if (subState == 2) {
                        replayMode = false;
                        saveProgress();
                        wrappedLabel = lookupText(62);
                        // The confirmation text uses id 57 + difficulty - 1, the same id as the
                        // chosen entry.
                        wrappedLabel = formatSingle(wrappedLabel, lookupText(57 + (difficulty - 1)));
                        showLabel(wrappedLabel);
                    } else {
                        levelIndex = 0;
                        replayMode = false;
                        setNextState(15);
                    }
                } else if (key == 19) {
                    playRetryCue();
                    if (subState == 2) {
                        setNextState(8);
                    } else {
                        // Backing out from subState 1 clears difficulty. The title screen then
                        // hides entry 56.
                        if (subState == 1) {
                            difficulty = 0;
                        }
                        selectionIndexes[0] = 0;
                        setNextState(6);
                    }
                }
            }
        }
        if (step == 2) {
            if (redrawPending || BaseCanvas.repaintNeeded) {
                BaseCanvas.graphics.drawImage(backgroundImages[0], 0, 0, 0);
                if (!dialogShown) {
                    spriteSheets[9].drawFrame(BaseCanvas.graphics, 151, BaseCanvas.getScreenWidth() >> 1, 156, 0);
                    spriteSheets[3].setPalette(0);
                    drawText(spriteSheets[3], BaseCanvas.graphics, lookupText(subState == 2 ? 56 : 42), BaseCanvas.getScreenWidth() >> 1, 83, Graphics.HCENTER | Graphics.VCENTER);
                    spriteSheets[3].setPalette(0);
                    wrappedLabel = lookupText(61);
                    measureText(spriteSheets[3], wrappedLabel);
                    textLineHeight = spriteSheets[3].lineHeight;
                    textBreaks = computeLineBreaks(spriteSheets[3], wrappedLabel, 150);
                    drawWrappedLines(spriteSheets[3], BaseCanvas.graphics, wrappedLabel, textBreaks, BaseCanvas.getScreenWidth() >> 1, 138, 0, 999, Graphics.HCENTER | Graphics.VCENTER);
                    drawEntries(BaseCanvas.graphics, 223);
                }
                redrawPending = false;
            }
            if (!dialogShown) {
                drawListArrows(223);
            }
        }
    }

    private static void handleCharacterScreen(int step) {
        if (step == 0) {
            setHint(2, 0, false);
            selectedIndex = 0;
            itemCount = characterTable.length;
            // When flags[6] is 0, the last characterTable entry cannot be reached.
            if (flags[6] == 0) {
                --itemCount;
            }
            characterPreview.setAnimation(5, -1);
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
                scrollOffset += dir * Renderable.scrollSpeed * BaseCanvas.frameTime >> 10;
                // When the slide has moved past scrollLimit in either direction, it ends and the
                // offset resets for the next move.
                if ((scrollOffset < 0 ? -scrollOffset : scrollOffset) > Renderable.scrollLimit) {
                    scrollOffset = 0;
                    scrollDirection = 0;
                }
                redrawPending = true;
            } else if (key == 18 || key == 5 || key == 11) {
                playOutroCue();
                selectedCharacter = selectedIndex;
                if (previousState == 14) {
                    // difficulty is put back after resetProgress, so the value chosen on the
                    // previous screen is the one that saveProgress stores.
                    int savedMoveCount = difficulty;
                    resetProgress();
                    difficulty = savedMoveCount;
                    // The chosen map index is written to byte 55 of flags before saving.
                    flags[55] = (byte) selectedCharacter;
                    replayMode = false;
                    saveProgress();
                }
                checkpointSet = false;
                loadingScreenType = 1;
                BaseCanvas.seedRandom(frameCount);
                stateAfterLoad = 17;
                nextLoadPhase = 1;
                setNextState(4);
            } else if (key == 4 || key == 12) {
                playIntroCue();
                ++selectedIndex;
                scrollDirection = 1;
                if (selectedIndex >= itemCount) {
                    selectedIndex = 0;
                }
            } else if (key == 3 || key == 10) {
                playIntroCue();
                --selectedIndex;
                scrollDirection = -1;
                if (selectedIndex < 0) {
                    selectedIndex = itemCount - 1;
                }
            }
            if (characterPreview.animation == 5) {
                bonusCount += BaseCanvas.frameTime;
                // After more than 3000 units of frameTime idle in animation 5, a random pair from
                // idleAnimations is played. idleAnimations is flat pairs, so the index is doubled.
                if (bonusCount > 3000) {
                    int index = BaseCanvas.randomInt(0, idleAnimations.length >> 1);
                    characterPreview.setAnimation(idleAnimations[index << 1], idleAnimations[(index << 1) + 1]);
                }
            } else if (characterPreview.isDone()) {
                characterPreview.setAnimation(5, -1);
                bonusCount = 0;
            }
        }
        if (step == 2) {
            BaseCanvas.graphics.drawImage(backgroundImages[0], 0, 0, 0);
            spriteSheets[3].setPalette(0);
            drawText(spriteSheets[3], BaseCanvas.graphics, lookupText(97), BaseCanvas.getScreenWidth() >> 1, 83, Graphics.HCENTER | Graphics.VCENTER);
            redrawPending = false;
            characterPreview.update(BaseCanvas.frameTime);
            drawPreview(BaseCanvas.graphics, 0, selectedIndex, true);
            if (scrollDirection == 0) {
                drawPreview(BaseCanvas.graphics, 0, selectedIndex, false);
                int pulse;
                if ((pulse = (frameCount % 12) >> 1) > 2) {
                    pulse = 6 - pulse;
                }
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 155, 13 - pulse, 162, 0);
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 140, Renderable.rightArrowX + pulse, 162, 0);
                return;
            }
            // This is the entry being slid away from. With itemCount 4, selectedIndex 0 and
            // scrollDirection 1, prevIndex is (0 - 1 + 4) % 4 = 3.
            int prevIndex = (selectedIndex - scrollDirection + itemCount) % itemCount;
            if (scrollDirection == 1) {
                drawPreview(BaseCanvas.graphics, BaseCanvas.toPixels(scrollOffset), prevIndex, false);
                // The new entry trails the outgoing one by scrollLimit, on the side matching the
                // slide direction.
                drawPreview(BaseCanvas.graphics, BaseCanvas.toPixels(scrollOffset - Renderable.scrollLimit), selectedIndex, false);
            } else if (scrollDirection == -1) {
                drawPreview(BaseCanvas.graphics, BaseCanvas.toPixels(scrollOffset), prevIndex, false);
                drawPreview(BaseCanvas.graphics, BaseCanvas.toPixels(scrollOffset + Renderable.scrollLimit), selectedIndex, false);
            }
        }
    }

    private static void handleAboutScreen(int step) {
        if (step == 0) {
            wrappedLabel = lookupText(141);
            String[] creditsParams = {
                BaseCanvas.midlet.getAppProperty("MIDlet-Version"),
                lookupText(142),
                "\\0ALEX MORGAN",
                "\\0SAM TAYLOR\n\\0JORDAN BLAKE\n\\0CASEY REED\n\\0RILEY BROOKS\n\\0JAMIE PARKER"
            };
            wrappedLabel = formatArgs(wrappedLabel, creditsParams);
            setHint(2, -1, false);
            measureText(spriteSheets[3], wrappedLabel);
            textLineHeight = spriteSheets[3].lineHeight;
            textBlock = wrappedLabel;
            linesPerPage = 9999;
            textBreaks = computeLineBreaks(spriteSheets[3], textBlock, 220);
            textBlockLines = textBreaks[0];
            progress = BaseCanvas.toFixed(BaseCanvas.getScreenHeight());
            // translucent fade strips for the top and bottom edges of the scrolling text
            int pixelCount;
            int[] topPixels = new int[pixelCount = BaseCanvas.getScreenWidth() * 40];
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
                for (int col = 0; col < BaseCanvas.getScreenWidth(); ++col) {
                    topPixels[pos + col] = topColor;
                    bottomPixels[pos + col] = bottomColor;
                }
                pos += BaseCanvas.getScreenWidth();
            }
            fadeInImage = Image.createRGBImage(topPixels, BaseCanvas.getScreenWidth(), 40, true);
            darkImage = Image.createRGBImage(bottomPixels, BaseCanvas.getScreenWidth(), 40, true);
        }
        if (step == 3) {
            // Drops both fade strips so they are rebuilt on the next entry at step 0.
            fadeInImage = null;
            darkImage = null;
        }
        if (step == 1) {
            int pressed = BaseCanvas.readKey();
            int speed = Drawable.creditsScrollSpeed;
            if (pressed == 19) {
                playRetryCue();
                setNextState(6);
            } else if (BaseCanvas.isKeyDown(8) || BaseCanvas.isKeyDown(1)) {
                // Holding 8 or 1 scrolls four times faster; holding 14 or 2 reverses the
                // direction.
                speed <<= 2;
            } else if (BaseCanvas.isKeyDown(14) || BaseCanvas.isKeyDown(2)) {
                speed *= -1;
            }
            // speed * frameTime is divided by 1024 (>> 10) before it moves the fixed-point
            // position. A positive speed moves the text upward.
            progress -= (speed * BaseCanvas.frameTime >> 10);
            // Once the whole text has passed above the top, it restarts from the bottom edge.
            // Scrolling back past the bottom is clamped to the same edge.
            if (progress < -BaseCanvas.toFixed(textLineHeight * textBlockLines)) {
                progress = BaseCanvas.toFixed(BaseCanvas.getScreenHeight());
            } else if (progress > BaseCanvas.toFixed(BaseCanvas.getScreenHeight())) {
                progress = BaseCanvas.toFixed(BaseCanvas.getScreenHeight());
            }
        }
        if (step == 2) {
            BaseCanvas.setColor(0);
            BaseCanvas.fillRect(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
            int savedOffset = spriteSheets[3].offsetX;
            spriteSheets[3].offsetX = savedOffset;
            // The credits are clipped to y 80..300. The two fade strips are drawn afterwards at 80
            // and 260, covering the first and last 40 rows of that band.
            BaseCanvas.setClip(0, 80, BaseCanvas.getScreenWidth(), 220);
            escapesEnabled = true;
            drawWrappedLines(spriteSheets[3], BaseCanvas.graphics, textBlock, textBreaks, BaseCanvas.getScreenWidth() >> 1, BaseCanvas.toPixels(progress), 0, linesPerPage, Graphics.HCENTER | Graphics.TOP);
            escapesEnabled = false;
            spriteSheets[3].offsetX = savedOffset;
            BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
            BaseCanvas.drawImage(fadeInImage, 0, 80, Graphics.TOP | Graphics.LEFT);
            BaseCanvas.drawImage(darkImage, 0, 260, Graphics.TOP | Graphics.LEFT);
            spriteSheets[5].drawFrameTransformed(BaseCanvas.graphics, 0, BaseCanvas.getScreenWidth() >> 1, 0, 0, 0, 0);
        }
    }

    private void handleGameScreen(int step) throws InterruptedException {
        if (step == 0) {
            setHint(-1, -2, false);
            nextLoadPhase = 4;
            // Returning from state 10 or 21 resumes the paused track. Any other entry picks the
            // level's track and restarts the animation sequence. playTrack runs in both cases.
            if (previousState == 10 || previousState == 21) {
                resumeChannel(0);
            } else {
                currentTrack = levelTimes[levelIndex];
                deathStep = 0;
            }
            playTrack(0, currentTrack, true);
            gamePaused = false;
        }
        if (step == 1) {
            // pauseKeyDelay counts down per frame. Key 18 cannot pause again until it reaches 0.
            if (pauseKeyDelay > 0) {
                --pauseKeyDelay;
            }
            // A repaint request also pauses, but only once, because gamePaused blocks repeats
            // until step 0 clears it.
            if ((BaseCanvas.readKey() == 18 && pauseKeyDelay <= 0) || (BaseCanvas.repaintNeeded && !gamePaused)) {
                gamePaused = true;
                pauseChannel(0);
                pauseChannel(1);
                BaseCanvas.resetKeys();
                selectionIndexes[3] = 0;
                setNextState(10);
            } else {
                updatePlay();
                // dying keeps the sequence ticking even at 0: the final else raises step
                // 0 to 1.
                if (deathStep > 0 || dying) {
                    if (deathStep == 1) {
                        transitionMode = 6;
                        transitionTimer = 12;
                        transitionLength = 12;
                        deathStep = 2;
                    } else if (deathStep == 2) {
                        // Step 2 waits until transitionMode becomes -1, which is not set in this method.
                        // Steps 3..9 then advance one per frame.
                        if (transitionMode == -1) {
                            transitionMode = 1;
                            ++deathStep;
                        }
                    } else if (deathStep == 10) {
                        // Step 10 unloads entities and starts the second buffer run. Step 11 waits
                        // for transitionMode = -1 again and ends at 0.
                        reloadLevel();
                        transitionMode = 5;
                        transitionTimer = 12;
                        transitionLength = 12;
                        ++deathStep;
                    } else if (deathStep == 11) {
                        if (transitionMode == -1) {
                            deathStep = 0;
                        }
                    } else {
                        ++deathStep;
                    }
                }
            }
        }
        if (step == 2) {
            // When skipNextDraw is set, exactly one frame skips drawing, and the flag is cleared.
            if (skipNextDraw) {
                skipNextDraw = false;
                return;
            }
            drawHud();
        }
    }

    GameScreen(Object midlet, Object display) {
        super(midlet, display);
        // Maps keys 50, 52, 54, 56 and 53 to 8, 10, 12, 14 and 11, the codes tested by the
        // handlers.
        BaseCanvas.mapKey(false, 50, 8);
        BaseCanvas.mapKey(false, 52, 10);
        BaseCanvas.mapKey(false, 54, 12);
        BaseCanvas.mapKey(false, 56, 14);
        BaseCanvas.mapKey(false, 53, 11);
        resetStateMachine();
        screenState = 1;
    }

    public final void sizeChanged(int width, int height) {
    }

    final void onShow() {
        updateFrame();
    }

    /**
     * Key is polled once and reused by the second test, so one call moves the selection by at most
     * one step. selectedIndex is the selected row and bonusCount the first visible row; both loops keep
     * selectedIndex within visibleRows rows of bonusCount.
     */
    private static void handleKeys() {
        int key;
        if ((key = BaseCanvas.readKey()) == 1 || key == 8) {
            playIntroCue();

            // Skip entries flagged as disabled (top bit set)
            do {
                selectedIndex--;
                if (selectedIndex < bonusCount) {
                    bonusCount--;
                }

                // Wrapping from the first entry to the last scrolls so the last page is full,
                // never below row 0. Example: 12 items and 5 rows give bonusCount 7.
                if (selectedIndex < 0) {
                    selectedIndex = itemCount - 1;
                    bonusCount = 0 > itemCount - visibleRows ? 0 : itemCount - visibleRows;
                }
            } while ((entryKeys[selectedIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

            redrawPending = true;
        }

        if ((key == 2 || key == 14)) {
            playIntroCue();

            do {
                selectedIndex++;
                if (selectedIndex > bonusCount + visibleRows - 1) {
                    bonusCount++;
                }

                // Wrapping past the last entry goes back to the top of the list.
                if (selectedIndex == itemCount) {
                    selectedIndex = 0;
                    bonusCount = 0;
                }
            } while ((entryKeys[selectedIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

            redrawPending = true;
        }
    }

    private static void drawEntries(Graphics graphics, int baseY) {
        // Centres the visible rows on baseY at 21 px per row. Example: 5 rows start at baseY - 42
        // and end at baseY + 42.
        int y = baseY - ((((itemCount < visibleRows ? itemCount : visibleRows) - 1) * 21) >> 1);

        for (int row = 0; row < (itemCount < visibleRows ? itemCount : visibleRows); row++) {
            int index;
            if ((index = (bonusCount + row) % itemCount) >= 0) {
                // The low 28 bits of an entry hold its text key; the top bit marks it disabled.
                String text = lookupText(entryKeys[index] & 268435455);
                measureText(spriteSheets[3], text.toUpperCase());
                // Disabled entries take frame 3 even when selected. The selected entry takes frame
                // 1 and a highlight bar, and the rest take frame 5.
                if ((entryKeys[index] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                    spriteSheets[3].setPalette(3);
                } else if (row + bonusCount == selectedIndex) {
                    spriteSheets[3].setPalette(1);
                    BaseCanvas.setColor(0x222222);
                    BaseCanvas.fillRect(11, -2 + y - 10, 219, 20);
                } else {
                    spriteSheets[3].setPalette(5);
                }

                drawText(spriteSheets[3], graphics, text.toUpperCase(), BaseCanvas.getScreenWidth() >> 1, y, Graphics.HCENTER | Graphics.VCENTER);
            }

            y += 21;
        }
    }

    private static void drawListArrows(int baseY) {
        int y = baseY - ((((itemCount < visibleRows ? itemCount : visibleRows) - 1) * 21) >> 1);
        int arrowDistance = 23 + BaseCanvas.toPixels(2 * BaseCanvas.sin(elapsedTime >> 1));
        // lastArrowOffset is only updated at the end of this method, so these two arrows use the
        // previous call's offset.
        spriteSheets[9].drawFrame(BaseCanvas.graphics, 158, BaseCanvas.getScreenWidth() >> 1, y - lastArrowOffset, 0);
        spriteSheets[9].drawFrame(BaseCanvas.graphics, 154, BaseCanvas.getScreenWidth() >> 1, y - arrowDistance, 0);
        int bottom = y + 21 * (itemCount < visibleRows ? itemCount : visibleRows);
        bottom -= 25;
        spriteSheets[9].drawFrame(BaseCanvas.graphics, 156, BaseCanvas.getScreenWidth() >> 1, bottom + lastArrowOffset, 0);
        spriteSheets[9].drawFrame(BaseCanvas.graphics, 139, BaseCanvas.getScreenWidth() >> 1, bottom + arrowDistance, 0);
        lastArrowOffset = arrowDistance;
    }

    private static void drawEntryList(Graphics graphics, int baseY) {
        spriteSheets[2].setPalette(0);
        spriteSheets[9].drawFrame(BaseCanvas.graphics, 224, BaseCanvas.getScreenWidth() >> 1, BaseCanvas.getScreenHeight() >> 1, 0);
        // Same centring as drawEntries, but with an 18 px pitch, so the half-offset is 9 per row.
        int y = baseY - ((itemCount < visibleRows ? itemCount : visibleRows) - 1) * 9;

        for (int row = 0; row < (itemCount < visibleRows ? itemCount : visibleRows); row++) {
            int index;
            if ((index = (bonusCount + row) % itemCount) >= 0) {
                String text = lookupText(entryKeys[index] & 268435455);
                measureText(spriteSheets[2], text.toUpperCase());
                int textHeight = Actor.getTextHeight();
                if (row + bonusCount == selectedIndex) {
                    spriteSheets[9].drawFrame(BaseCanvas.graphics, 84, BaseCanvas.getScreenWidth() >> 1, y - (textHeight >> 1) + 5, 0);
                }

                drawText(spriteSheets[2], graphics, text.toUpperCase(), Renderable.centerX, y, Graphics.HCENTER | Graphics.VCENTER);
            }

            y += 18;
        }

        // Steps back from one past the last row onto the last row, for the lower arrow.
        y -= 18;
        int arrowDistance = 15 + BaseCanvas.toPixels(2 * BaseCanvas.sin(elapsedTime >> 1));
        spriteSheets[9].drawFrame(BaseCanvas.graphics, 208, Renderable.centerX, y + arrowDistance, 0);
        int count = itemCount < visibleRows ? itemCount : visibleRows;
        spriteSheets[9].drawFrame(BaseCanvas.graphics, 209, Renderable.centerX, baseY - (count - 1) * 9 - arrowDistance, 0);
    }

    private static void drawStageTitle(Graphics graphics) {
        spriteSheets[3].setPalette(2);
        drawText(spriteSheets[3], graphics, lookupText(207 + levelListIndex), BaseCanvas.getScreenWidth() >> 1, 172, Graphics.HCENTER | Graphics.TOP);

        // Column 1 of levelTable is either -1 (no condition) or an index into flags. If that flag
        // is still 0, text 60 replaces the level's own description.
        if (levelTable[levelListIndex][1] != -1 && flags[levelTable[levelListIndex][1]] == 0) {
            drawSpriteText(2, 0, wrapString(spriteSheets[2], lookupText(60), Renderable.descriptionWrapWidth), BaseCanvas.getScreenWidth() >> 1, 216, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            drawSpriteText(2, 0, wrapString(spriteSheets[2], lookupText(183 + levelListIndex), Renderable.descriptionWrapWidth), Renderable.descriptionX, 188, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void drawPreview(Graphics graphics, int offsetX, int mapIndex, boolean showInfo) {
        if (showInfo) {
            spriteSheets[9].drawFrame(BaseCanvas.graphics, 203, BaseCanvas.getScreenWidth() >> 1, 156, 0);
            characterSheet.variant = characterTable[mapIndex][1];
            characterSheet.drawFrame(BaseCanvas.graphics, 30, 55, 186, 0);
            spriteSheets[9].drawFrame(BaseCanvas.graphics, characterTable[mapIndex][0], BaseCanvas.getScreenWidth() >> 1, 156, 0);
            spriteSheets[3].setPalette(5);
            drawText(spriteSheets[3], graphics, lookupText(232), BaseCanvas.getScreenWidth() >> 1, 119, Graphics.HCENTER | Graphics.VCENTER);
            spriteSheets[2].setPalette(0);
            drawText(spriteSheets[2], graphics, lookupText(233 + mapIndex), 107, 144, Graphics.BOTTOM | Graphics.LEFT);
            drawText(spriteSheets[2], graphics, lookupText(238 + mapIndex), 107, 167, Graphics.BOTTOM | Graphics.LEFT);
            // Text keys 233, 238 and 242 are each offset by mapIndex, so mapIndex must stay within
            // the label ranges.
            wrappedLabel = lookupText(242 + mapIndex);
            measureText(spriteSheets[2], wrappedLabel);
            textLineHeight = spriteSheets[2].lineHeight;
            textBreaks = computeLineBreaks(spriteSheets[2], wrappedLabel, 122);
            drawWrappedLines(spriteSheets[2], graphics, wrappedLabel, textBreaks, 98, 181, 0, 999, Graphics.TOP | Graphics.LEFT);
        } else {
            if (offsetX != 0) {
                // BaseCanvas.graphics is shared, so any clip set here is reset to the full screen
                // after rendering.
                BaseCanvas.graphics.setClip(10, 0, 85, BaseCanvas.getScreenHeight());
            }

            characterSheet.variant = characterTable[mapIndex][1];
            characterPreview.setPosition(55 + offsetX, 276);
            characterPreview.draw();
            BaseCanvas.graphics.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
        }
    }

    private static void drawStats(Graphics graphics) {
        spriteSheets[9].drawFrame(BaseCanvas.graphics, 81, BaseCanvas.getScreenWidth() >> 1, BaseCanvas.getScreenHeight() >> 1, 0);
        int palette = player.costume / 10;
        if (!bossAlive) {
            // When bossAlive is false, the tens digit selects a frame 3 further along.
            palette += 3;
        }

        Sprite.models[0].setPalette(palette);
        Sprite.models[0].variant = player.costume % 10;
        Sprite.models[0].drawFrame(BaseCanvas.graphics, 30, 49, 103, 0);
        new StringBuffer().append("mmp : ").append(player.costume % 10);
        // Bar width scales timer to 60 px per 10 units. Example: timer 5 clips to 30 px.
        int barWidth = (60 * timer) / 10;
        BaseCanvas.graphics.setClip(55, 0, barWidth, BaseCanvas.getScreenHeight());
        spriteSheets[9].drawFrame(BaseCanvas.graphics, 82, BaseCanvas.getScreenWidth() >> 1, BaseCanvas.getScreenHeight() >> 1, 0);
        BaseCanvas.graphics.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
        spriteSheets[3].setPalette(0);
        drawText(spriteSheets[3], graphics, lookupText(68), BaseCanvas.getScreenWidth() >> 1, 25, Graphics.HCENTER | Graphics.VCENTER);
        shownCoinCount = coinCount;
        drawSpriteText(2, 0, new StringBuffer().append("").append(shownCoinCount).toString(), BaseCanvas.getScreenWidth() / 3, (BaseCanvas.getScreenHeight() >> 1) - 17, Graphics.HCENTER | Graphics.TOP);
        drawSpriteText(2, 0, new StringBuffer().append("").append(Sprite.inventory[5]).toString(), 178, (BaseCanvas.getScreenHeight() >> 1) - 25, Graphics.HCENTER | Graphics.TOP);
        // When both flags are 0, overlay 199 is drawn and the count is shown only if positive.
        // Otherwise the count is always shown.
        if (flags[54] == 0 && flags[52] == 0) {
            spriteSheets[9].drawFrame(BaseCanvas.graphics, 199, BaseCanvas.getScreenWidth() >> 1, BaseCanvas.getScreenHeight() >> 1, 0);
            if (Sprite.inventory[10] > 0) {
                drawSpriteText(2, 0, new StringBuffer().append("").append(Sprite.inventory[10] / 4).toString(), 178, (BaseCanvas.getScreenHeight() >> 1) + 13, Graphics.HCENTER | Graphics.TOP);
            }
        } else {
            drawSpriteText(2, 0, new StringBuffer().append("").append(Sprite.inventory[10] / 4).toString(), 178, (BaseCanvas.getScreenHeight() >> 1) + 13, Graphics.HCENTER | Graphics.TOP);
        }

        if (flags[53] == 0 && flags[28] == 0) {
            spriteSheets[9].drawFrame(BaseCanvas.graphics, 200, BaseCanvas.getScreenWidth() >> 1, BaseCanvas.getScreenHeight() >> 1, 0);
            if (Sprite.inventory[8] > 0) {
                drawSpriteText(2, 0, new StringBuffer().append("").append(Sprite.inventory[8]).toString(), 178, (BaseCanvas.getScreenHeight() >> 1) + 48, Graphics.HCENTER | Graphics.TOP);
            }
        } else {
            drawSpriteText(2, 0, new StringBuffer().append("").append(Sprite.inventory[8]).toString(), 178, (BaseCanvas.getScreenHeight() >> 1) + 48, Graphics.HCENTER | Graphics.TOP);
        }

        if (Sprite.inventory[11] <= 0) {
            spriteSheets[9].drawFrame(BaseCanvas.graphics, 229, BaseCanvas.getScreenWidth() >> 1, BaseCanvas.getScreenHeight() >> 1, 0);
        } else {
            drawSpriteText(2, 0, new StringBuffer().append("").append(Sprite.inventory[11]).toString(), 178, (BaseCanvas.getScreenHeight() >> 1) + 80, Graphics.HCENTER | Graphics.TOP);
        }

        // Eight slots in two rows of four, 11 px apart. The second row is 14 px lower and odd
        // slots sit 2 px higher.
        for (int i = 0; i < 8; i++) {
            int x = Renderable.slotX + i % 4 * 11;
            int y = Renderable.slotY + (i < 4 ? 0 : 14);
            if (i % 2 == 1) {
                y -= 2;
            }

            // The second flag takes precedence over the first.
            if (isSecondFlagSet(i)) {
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 231, x, y, 0);
            } else if (isFlagSet(i)) {
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 230, x, y, 0);
            }
        }

    }

    private static String formatSingle(String format, String arg) {
        return formatArgs(format, new String[]{arg});
    }

    // Replaces "%s<digit>" placeholders with the matching argument
    public static String formatArgs(String format, String[] args) {
        String result = "";
        if (format.indexOf('%') < 0) {
            // With no '%', the same format instance is returned.
            return format;
        } else {
            int start = 0;
            int at = 0;

            do {
                // A '%' in the last two places or no further '%' ends the scan, and the remaining
                // text is copied as is.
                if ((at = format.indexOf('%', at)) < 0 || at >= format.length() - 2) {
                    result = new StringBuffer().append(result).append(format.substring(start)).toString();
                    at = -1;
                    continue;
                }

                if (format.charAt(at + 1) != 's') {
                    new StringBuffer().append("Invalid string format pattern '").append(format).append("'");
                }

                int argIndex;
                if ((argIndex = format.charAt(at + 2) - '0') >= 0 && argIndex <= 9) {
                    String head = new StringBuffer().append(result).append(format.substring(start, at)).toString();
                    result = new StringBuffer().append(head).append(args[argIndex]).toString();
                    start = at + 3;
                    at = at + 3;
                } else {
                    ++at;
                }
            } while (at >= 0);

            return result;
        }
    }

    static String lookupText(int key) {
        String text;
        // Never returns null; a missing label becomes the empty string.
        return (text = BaseCanvas.getLabel(key)) != null ? text : "";
    }

    public static final boolean hasBit(int value, int mask) {
        return (value & mask) != 0;
    }

    public static final int bitOr(int a, int b) {
        return a | b;
    }

    public static final int bitAndNot(int a, int b) {
        return a & ~b;
    }

    public static boolean isTimeElapsed(int action, long holdMillis) {
        // True only while the action is held and at least holdMillis ms have passed since
        // BaseCanvas.lastKeyTime.
        if (isActionHeld(action) && System.currentTimeMillis() - BaseCanvas.lastKeyTime >= holdMillis) {
            return true;
        } else {
            return false;
        }
    }

    // Actions 0..7 are the eight directions; odd ones are diagonals
    public static boolean isActionHeld(int action) {
        boolean held = false;
        switch (action) {
            case 0:
                if (BaseCanvas.isKeyDown(1) || BaseCanvas.isKeyDown(8)) {
                    held = true;
                }
                break;
            case 1:
                // Each diagonal counts as held through its two neighbouring keys together, a
                // single key of its own, or the alternate key pair. Any action outside 0..7 is
                // never held.
                if (BaseCanvas.isKeyDown(1) && BaseCanvas.isKeyDown(4)
                        || BaseCanvas.isKeyDown(9)
                        || BaseCanvas.isKeyDown(8) && BaseCanvas.isKeyDown(12)) {
                    held = true;
                }
                break;
            case 2:
                if (BaseCanvas.isKeyDown(4) || BaseCanvas.isKeyDown(12)) {
                    held = true;
                }
                break;
            case 3:
                if (BaseCanvas.isKeyDown(2) && BaseCanvas.isKeyDown(4)
                        || BaseCanvas.isKeyDown(15)
                        || BaseCanvas.isKeyDown(14) && BaseCanvas.isKeyDown(12)) {
                    held = true;
                }
                break;
            case 4:
                if (BaseCanvas.isKeyDown(2) || BaseCanvas.isKeyDown(14)) {
                    held = true;
                }
                break;
            case 5:
                if (BaseCanvas.isKeyDown(2) && BaseCanvas.isKeyDown(3)
                        || BaseCanvas.isKeyDown(13)
                        || BaseCanvas.isKeyDown(14) && BaseCanvas.isKeyDown(10)) {
                    held = true;
                }
                break;
            case 6:
                if (BaseCanvas.isKeyDown(3) || BaseCanvas.isKeyDown(10)) {
                    held = true;
                }
                break;
            case 7:
                if (BaseCanvas.isKeyDown(1) && BaseCanvas.isKeyDown(3)
                        || BaseCanvas.isKeyDown(7)
                        || BaseCanvas.isKeyDown(8) && BaseCanvas.isKeyDown(10)) {
                    held = true;
                }
                break;
        }

        return held;
    }

    // Approximate vector length without a square root
    public static int approxLength(int dx, int dy) {
        dx = dx < 0 ? -dx : dx;
        dy = dy < 0 ? -dy : dy;
        int lo = BaseCanvas.min(dx, dy);
        return dx + dy - (lo >> 1) - (lo >> 2) + (lo >> 4);
    }

    public static boolean isWithinRange(int[] a, int[] b, int range) {
        return isWithinDistance(a[0], a[1], b[0], b[1], range);
    }

    public static boolean isWithinDistance(int x1, int y1, int x2, int y2, int range) {
        // The bound is strict: a distance equal to range is out of range.
        if (approxLength(x1 - x2, y1 - y2) < range) {
            return true;
        } else {
            return false;
        }
    }

    public static final int[] subtractVectors(int[] a, int[] b) {
        int[] result;
        (result = new int[2])[0] = a[0] - b[0];
        result[1] = a[1] - b[1];
        return result;
    }

    public static final int[] newVector() {
        return new int[2];
    }

    public static final int[] makeVector(int x, int y) {
        int[] v;
        setVector(v = new int[2], x, y);
        return v;
    }

    private static void setVector(int[] v, int x, int y) {
        v[0] = x;
        v[1] = y;
    }

    public static final void normalizeVector(int[] v) {
        int len;
        // Vectors shorter than 4 are left unscaled, which avoids dividing by zero.
        if ((len = approxLength(v[0], v[1])) < 4) {
            return;
        }

        int x = v[0];
        v[0] = BaseCanvas.toFixed(x) / len;
        int y = v[1];
        v[1] = BaseCanvas.toFixed(y) / len;
    }

    private static int dotProduct(int[] a, int[] b) {
        int ax = a[0];
        int bx = b[0];
        int ay = a[1];
        int by = b[1];
        // Fixed point with 8 fraction bits: 256 times 256, shifted right by 8, gives 256 as the
        // unit value.
        return (ax * bx >> 8) + (ay * by >> 8);
    }

    public static int nearestDirection(int[] v, int[] target) {
        // Results run 0..31. Aligned directions give even values (dir * 4 or a neighbour slot *
        // 2), and odd values fall between two slots.
        int dir = quantizeDirection(v, target);
        int[] rel;
        normalizeVector(rel = subtractVectors(v, target));
        int slot = dir << 1;
        if (dotProduct(Sprite.fineDirectionVectors[slot], rel) >= 254) {
            return slot << 1;
        } else {
            int prev = (slot + 15) % 16;
            int next = (slot + 1) % 16;
            int dotPrev = dotProduct(Sprite.fineDirectionVectors[prev], rel);
            int dotNext = dotProduct(Sprite.fineDirectionVectors[next], rel);
            int bestDot;
            int bestSlot;
            if (dotPrev > dotNext) {
                bestDot = dotPrev;
                bestSlot = prev;
            } else {
                // Equal neighbours keep the quantized slot.
                if (dotPrev >= dotNext) {
                    return slot << 1;
                }

                bestDot = dotNext;
                bestSlot = next;
            }

            if (bestDot >= 254) {
                return bestSlot << 1;
            } else if (bestSlot == prev) {
                // Example: dir 3 gives slot 6; when prev (5) wins below 254 the result is 11,
                // between 10 and 12. Slot 0 wraps prev to 15 and returns 31.
                return ((bestSlot << 1) + 1) % 32;
            } else {
                return ((bestSlot << 1) + 31) % 32;
            }
        }
    }

    public static int roundedDirection(int[] v, int[] target) {
        // Returns a 16-step slot, adjusting dir * 2 by one toward the better neighbour unless the
        // first dot is at least 251. Ties keep dir * 2.
        int dir = quantizeDirection(v, target);
        int[] rel;
        normalizeVector(rel = subtractVectors(v, target));
        int slot = dir << 1;
        if (dotProduct(Sprite.fineDirectionVectors[slot], rel) >= 251) {
            return slot;
        } else {
            int prev = (slot + 15) % 16;
            int next = (slot + 1) % 16;
            int dotPrev = dotProduct(Sprite.fineDirectionVectors[prev], rel);
            int dotNext = dotProduct(Sprite.fineDirectionVectors[next], rel);
            if (dotPrev > dotNext) {
                slot = prev;
            } else if (dotPrev < dotNext) {
                slot = next;
            }

            return slot;
        }
    }

    public static int directionBetween(int x1, int y1, int x2, int y2) {
        return quantizeDirection(new int[]{x1, y1}, new int[]{x2, y2});
    }

    public static int quantizeDirection(int[] v, int[] target) {
        int[] rel;
        // rel points from target to v. A result above 237 of 256 on an axis snaps to that axis;
        // otherwise the signs of d2 and d4 pick the diagonal.
        normalizeVector(rel = subtractVectors(v, target));
        int d2 = dotProduct(Sprite.directionVectors[2], rel);
        int d4 = dotProduct(Sprite.directionVectors[4], rel);
        int d6 = dotProduct(Sprite.directionVectors[6], rel);
        int d0 = dotProduct(Sprite.directionVectors[0], rel);
        if (d2 > 237) {
            return 2;
        } else if (d4 > 237) {
            return 4;
        } else if (d6 > 237) {
            return 6;
        } else if (d0 > 237) {
            return 0;
        } else if (d2 > 0 && d4 > 0) {
            return 3;
        } else if (d2 > 0 && d4 < 0) {
            return 1;
        } else if (d2 < 0 && d4 > 0) {
            return 5;
        } else {
            // When d2 or d4 is exactly 0, as with coincident points, this falls back to 2.
            return d2 < 0 && d4 < 0 ? 7 : 2;
        }
    }

    /**
     * Only 0, 2, 4 or 6 are returned, with 2 when no axis exceeds 181 of 256.
     */
    public static int quantizeDirectionCoarse(int[] v, int[] target) {
        int[] rel;
        normalizeVector(rel = subtractVectors(v, target));
        int d2 = dotProduct(Sprite.directionVectors[2], rel);
        int d4 = dotProduct(Sprite.directionVectors[4], rel);
        int d6 = dotProduct(Sprite.directionVectors[6], rel);
        int d0 = dotProduct(Sprite.directionVectors[0], rel);
        if (d2 > 181) {
            return 2;
        } else if (d4 > 181) {
            return 4;
        } else if (d6 > 181) {
            return 6;
        } else {
            return d0 > 181 ? 0 : 2;
        }
    }

    public static final int vectorLength(int[] v) {
        return approxLength(v[0], v[1]);
    }

    public static final void scaleVector(int factor, int[] v) {
        int x = v[0];
        // factor is in 1/256 units. Example: 256 keeps the vector, and 128 halves it.
        v[0] = factor * x >> 8;
        int y = v[1];
        v[1] = factor * y >> 8;
    }

    public static final int directionOf(int[] v) {
        return quantizeDirection(v, Sprite.referenceVector);
    }

    public static boolean hasSpaceFor(int startFrame, int frames) {
        // The boundary counts as enough: equality returns true.
        if (frameCount - startFrame >= frames) {
            return true;
        } else {
            return false;
        }
    }

    public static int freeSpaceAfter(int startFrame) {
        return frameCount - startFrame;
    }

    public static final int inclusiveMax(int a, int b) {
        // Returns the smaller of a and b + 1. Example: (10, 4) gives 5.
        return BaseCanvas.min(a, 1 + b);
    }

    // Swept box test: entry time of box b moving by delta against box a, or -1 if they never meet
    public static int sweepIntersect(int[] a, int[] b, int[] delta) {
        long enter = 0L;
        long exit = 65536L;
        long t1;
        long t2;
        if (delta[0] == 0) {
            // With no motion on an axis, the boxes must already overlap strictly on it, or there
            // is no hit.
            if (a[0] >= b[2] || a[2] <= b[0]) {
                return -1;
            }
        } else {
            t1 = (((long) (a[0] - (delta[0] > 0 ? 256 : -256) - b[2]) << 16) / delta[0]);
            t2 = (((long) (a[2] - (delta[0] > 0 ? 256 : -256) - b[0]) << 16) / delta[0]);
            if (t1 > t2) {
                long tmp = t1;
                t1 = t2;
                t2 = tmp;
            }

            // enter starts at 0, so an overlap already in progress reports time 0.
            if (t1 > 0L) {
                enter = t1;
            }

            if (t2 < exit) {
                exit = t2;
            }

            // Contacts after the full move, or with the boxes moving apart, leave enter above exit
            // and return -1.
            if (enter > exit) {
                return -1;
            }
        }

        if (delta[1] == 0) {
            if (a[1] >= b[3] || a[3] <= b[1]) {
                return -1;
            }
        } else {
            t1 = (((long) (a[1] - (delta[1] > 0 ? 256 : -256) - b[3]) << 16) / delta[1]);
            t2 = (((long) (a[3] - (delta[1] > 0 ? 256 : -256) - b[1]) << 16) / delta[1]);
            if (t1 > t2) {
                long tmp = t1;
                t1 = t2;
                t2 = tmp;
            }

            if (t1 > enter) {
                enter = t1;
            }

            if (t2 < exit) {
                exit = t2;
            }

            if (enter > exit) {
                return -1;
            }
        }

        return (int) (enter >> 8);
    }

    public static final void subtractInto(int[] a, int[] b, int[] out) {
        out[0] = a[0] - b[0];
        out[1] = a[1] - b[1];
    }

    public static final void addInto(int[] a, int[] b, int[] out) {
        out[0] = a[0] + b[0];
        out[1] = a[1] + b[1];
    }

    public static final void copyVector(int[] dst, int[] src) {
        dst[0] = src[0];
        dst[1] = src[1];
    }

    public static boolean segmentIntersectsRect(int[] rect, int x1, int y1, int x2, int y2) {
        int[] r;
        (r = new int[4])[0] = rect[0];
        r[1] = rect[1];
        r[2] = rect[2];
        r[3] = rect[3];
        // Quick rejection: the segment's extent must touch the rectangle on both axes.
        if ((x1 >= r[0] || x2 >= r[0]) && (x1 <= r[2] || x2 <= r[2]) && (y1 >= r[1] || y2 >= r[1]) && (y1 <= r[3] || y2 <= r[3])) {
            r[0] -= x1;
            r[1] -= y1;
            r[2] -= x1;
            r[3] -= y1;
            int dx = x2 - x1;
            int dy = y2 - y1;
            // The segment's line separates the corners only if they lie on different sides
            int c1 = dx * -r[1] + dy * r[0];
            int c2 = dx * -r[3] + dy * r[0];
            int c3 = dx * -r[1] + dy * r[2];
            int c4 = dx * -r[3] + dy * r[2];
            // Zero cross products count on both sides, so a segment that only touches a corner or
            // edge intersects.
            if ((c1 >= 0 || c2 >= 0 || c3 >= 0 || c4 >= 0) && (c1 <= 0 || c2 <= 0 || c3 <= 0 || c4 <= 0)) {
                return true;
            }
        }

        return false;
    }

    private static void pushCameraOutOfWalls() {
        for (Sprite s = Sprite.first; s != null; s = s.next) {
            // camera marks the top-left of a screen-sized window in fixed point. Only type 4
            // sprites with properties[0] of 8 that overlap it are handled.
            if (s.type == 4 && s.properties[0] == 8
                    && s.bounds[0] < camera.posX + BaseCanvas.toFixed(BaseCanvas.getScreenWidth())
                    && s.bounds[2] > camera.posX
                    && s.bounds[1] < camera.posY + BaseCanvas.toFixed(BaseCanvas.getScreenHeight())
                    && s.bounds[3] > camera.posY) {
                // Wider blockers push the window vertically and taller ones horizontally, toward
                // whichever side the blocker's near edge lies. Sprites are handled in list order,
                // so a later push can undo an earlier one.
                if (s.bounds[2] - s.bounds[0] > s.bounds[3] - s.bounds[1]) {
                    if (s.bounds[1] < camera.posY + BaseCanvas.toFixed(BaseCanvas.getScreenHeight() >> 1)) {
                        camera.posY = s.bounds[3];
                    } else {
                        camera.posY = s.bounds[1] - BaseCanvas.toFixed(BaseCanvas.getScreenHeight());
                    }
                } else if (s.bounds[0] < camera.posX + BaseCanvas.toFixed(BaseCanvas.getScreenWidth() >> 1)) {
                    camera.posX = s.bounds[2];
                } else {
                    camera.posX = s.bounds[0] - BaseCanvas.toFixed(BaseCanvas.getScreenWidth());
                }
            }
        }
    }

    private static void reloadLevel() {
        skipNextDraw = true;
        choiceMode = false;
        choiceDigit = 0;
        aborted = false;
        choicePromptTimer = 0;
        stopAllCues();
        dispatchCommand(132, 0, 0, -1, -1);
        statusText = "UNLOAD ENTITIES --";

        // Exceptions while releasing sprites are swallowed, so the new level still loads.
        try {
            Sprite.entityList = null;
            Sprite.clearEntities();
            Sprite.clearVehicles();
        } catch (Exception ignored) {
        }

        player = null;
        BaseCanvas.openPack(levelNames[levelIndex]);
        loadEntities(BaseCanvas.readEntry(4));
        BaseCanvas.closePack();
        Sprite.initLevel();
        // restoreCharacterState runs only when checkpointSet is set, after Sprite.initLevel.
        if (checkpointSet) {
            restoreCharacterState();
        }

        playTrack(0, levelTimes[levelIndex], true);
        System.gc();
    }

    private static void resetState() {
        // A fresh array starts all zero, so only the listed entries differ. flags[0] keeps only
        // the low byte of validLocales[0].
        flags = new byte[69];
        flags[9] = 1;
        flags[4] = 1;
        flags[8] = 0;
        flags[0] = (byte) validLocales[0];
        difficulty = 0;
        coinCount = 0;
        shownCoinCount = 0;
        timer = 0;
        lightLevel = 0;
    }
}
