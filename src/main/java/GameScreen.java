import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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

	static int counter = 0;

	/**
	 * These are extra pixels added between lines, on top of the actor's lineHeight.
	 */
	static int lineSpacing = 3;

	/**
	 * This is subtracted from the width of the last measured line only.
	 */
	static int mode = 1;

	static int cursorRow2;

	static int cursorY2;

	static short textBuffer[] = new short[500];

	public static int gameState2;

	public static int focusIndex;

	public static int frameCount;

	public static boolean isPaused;

	public static boolean firstFrame;

	public static int frameCount2;

	public static int elapsedTime;

	static boolean dirty2;

	public static int lives;

	public static int counter2;

	public static int heroX;

	public static int heroY;

	public static int heroDir;

	public static int heroFrame;

	public static boolean jumpFlag;

	public static boolean finished;

	public static boolean drawEnabled;

	public static boolean clearBackground;

	public static String currentText;

	public static String statusText;

	public static int hintId = -1;

	public static int hintTarget = -1;

	public static boolean isMoving = false;

	public static boolean gameOver = false;

	public static boolean dirty3 = false;

	public static int menuMode;

	public static int lastKey;

	public static String currentLabel;

	public static int choice;

	public static boolean allowCancel;

	public static int coins;

	public static int defaultChoice;

	public static int selectionIndexes[] = new int[8];

	public static int entryKeys[] = new int[20];

	public static int bonus2;

	public static int bonusCount;

	public static int itemCount;

	public static int visibleRows;

	public static int subState;

	public static int ammo;

	public static int blinkOffset = 9999;

	public static final int fogTable[] =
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

	public static final int keyCodes[] =
	{ -1, 10, 10, 10, 11, 11, 11, -1, -1, 12, -1, -1, -1, -1 };

	public static final int mapTable[][] =
	{
	{ 204, 0 },
	{ 205, 1 },
	{ 206, 2 }, { 207, 3 } };

	public static final int cursorPath[] =
	{ 15, 2, 20, 4, 159, 2, 31, 2, 65, 1 };

	public static final int cinematicOffsets[] =
	{ 15, 34, 42, 52, 61, 71 };

	public static final int levelData[] =
	{ 71, 25, 49, 52, 40, 54 };

	public static final int doorTable[] =
	{ 30, 31 };

	public static final int keyTable[] =
	{ 57, 58, 59 };

	public static final int bossTable[] =
	{ 25, 56, 63 };

	public static final int validHeaders[] =
	{ 0 };

	static int flagF = -1;

	static int lastY = 0;

	static short glyphWidths[] = new short[128];

	static int cinematicCount;

	static short cinematicIds[];

	static byte fontData[];

	static int backgroundCount;

	static short shadowWidths[];

	static byte scriptData[];

	static boolean backgroundActive[];

	static int cueChannel[];

	static byte bitmapData[];

	static byte paletteData[];

	static int cueIds[];

	static int cueResumeOffsets[];

	static int scriptEnd[];

	static int deltaX[];

	static int deltaY[];

	static Sprite cinematicActors[];

	static Sprite cinematicObjects[];

	static int activeCount;

	static int activeStart;

	static boolean cinematicFound;

	static Sprite currentActor;

	static Sprite currentObject;

	static int fpsVisible;

	public static boolean overlayEnabled = true;

	public static int arrowY;

	public static Image backgroundImage = null;

	public static final int colorsRed[] =
	{ 12918045, 16752672, 16752672, 10491928 };

	public static final int colorsBlue[] =
	{ 12918045, 3340850, 3340850, 10491928 };

	public static final int colorsOrange[] =
	{ 12918045, 16720932, 16720932, 10491928 };

	public static final int colorsGrey[] =
	{ 3435320, 16777215, 16777215, 2311205 };

	public static final int colorsPair[] =
	{ 0, 16711680 };

	public static int cameraX;

	public static int cameraY;

	public static int cursorX;

	public static int cursorY;

	public static int anchorX;

	public static int cameraX2;

	public static int animStep;

	public static int animFrame;

	public static int bufferPixels[];

	public static int clipRect[] = new int[4];

	public static int intersectRect[] = new int[4];

	public static int bufferWidth;

	public static int bufferHeight;

	static int exitCode = 182;

	static int clipLeft;

	static int clipTop;

	static int clipWidth;

	static int clipHeight;

	public static byte collisionMap[];

	public static byte musicData[];

	static int charCodes[] = new int[32];

	static int hitboxY[] = new int[32];

	static int hitboxW[] = new int[32];

	public static boolean cheatMode;

	public static boolean mute;

	public static int cheatIndex1 = 0;

	public static int attackDamage[] =
	{ 8, 14, 13, 14, 9, 9 };

	public static int animationStep = 0;

	public static int cheatSequence2[] =
	{ 12, 8, 10, 7, 8, 6 };

	public static int camOffsetY = 0;

	public static int healAmount[] =
	{ 12, 8, 10, 7, 8, 6 };

	public static int counterAf = 0;

	public static int stunTime[] =
	{ 8, 9, 8, 14, 10, 14 };

	public static long totalPlayTime = 300;

	public static boolean soundOn;

	public static boolean vibrateOn;

	public static int viewWidth;

	public static int viewHeight;

	public static Image images[];

	public static Actor spriteSheets[];

	public static Actor fontLarge;

	public static Actor fontSmall;

	public static byte cinematicData[] = null;

	public static Actor fontTitle;

	public static ButtonStyle okButton;

	public static ButtonStyle backButton;

	public static ButtonStyle leftButton;

	public static ButtonStyle rightButton;

	public static String titleText;

	public static int cursorRow;

	public static int cursorCol = 0;

	public static int animTick = 0;

	public static int animDelay;

	public static boolean soundPlaying;

	public static int damageTaken[] = new int[4];

	public static boolean shaking;

	public static int shakeX;

	public static int shakeY;

	public static int shakeTime;

	public static ButtonStyle menuButton;

	public static boolean menuOpen;

	public static boolean invincible = false;

	public static boolean canMove = true;

	public static boolean canJump = false;

	public static int bounceCount = 0;

	public static boolean needsReset = false;

	public static boolean onLadder;

	public static int ladderY;

	public static String messageText;

	public static Image powerImage;

	public static Image lifeImage;

	public static Image frameImage;

	public static boolean hudVisible;

	public static int hudValues[];

	public static int hudX;

	public static int hudY;

	public static int hudWidth;

	public static int hudHeight;

	public static boolean hudDirty;

	public static int scoreValue;

	public static int scoreShown;

	public static int scoreStep;

	public static boolean scoreDirty;

	public static boolean bonusActive;

	public static boolean hasTarget = true;

	public static boolean alternate = false;

	public static int targetPos[] = new int[2];

	public static int targetList[] = new int[12];

	public static int attackPower;

	public static int cooldown;

	public static int attackRange;

	public static int attackFrame;

	public static int attackTimer;

	public static boolean cheatOn = false;

	public static boolean active = false;

	public static boolean unlocked;

	public static boolean isLocked = false;

	public static int lockX;

	public static int lockY;

	public static int attackCooldown = 0;

	public static int respawnTimer = 0;

	public static int checkpoint = 0;

	public static boolean checkpointReached;

	public static final int colorBlack = BaseCanvas.getColor(75);

	public static final int colorWhite = BaseCanvas.getColor(49);

	public static final int colorAccent = BaseCanvas.getColor(26);

	public static int bestDist = 0;

	public static int gameState;

	public static int menuState;

	public static ButtonStyle activeDialog = null;

	public static boolean dialogOpen = false;

	public static int cellWidth = 0;

	public static int cellHeight = 0;

	static int inventory[] = new int[4];

	public static int clampMinY = 0;

	public static int clampMaxY;

	public static int levelIndex = 0;

	public static Sprite cursorSprite;

	public static Sprite armorStyle;

	public static Sprite activeCharacter;

	public static int saveSlot = 1;

	public static int difficulty;

	public static boolean hasBonus;

	public static int sheetIndex = -20;

	public static int activeLevelId;

	public static boolean allowSave = true;

	public static byte flags[];

	public static int counterStates[];

	public static boolean conditionTrue;

	public static boolean conditionNegated;

	public static int mapOffsetX;

	public static int mapOffsetY;

	public static int mapWidth;

	public static int mapHeight;

	public static String levelName = null;

	public static short levelTiles[] = new short[100];

	public static int levelTileCount;

	public static String bgmName = null;

	public static int cityIndex;

	public static int bonusTime;

	public static int bonusTimeMax;

	public static int bounceHeight;

	public static int dashTime;

	public static String helpText = null;

	public static short hintCells[] = null;

	public static boolean hintShown = false;

	public static int frameAccum = 0;

	public static int gridCells[][] = null;

	public static int eventCount = 0;

	public static int gridRows[] = null;

	public static int eventIndex = 0;

	public static String eventTitle = null;

	public static Sprite eventTile = null;

	public static ButtonStyle gridButtonA = null;

	public static ButtonStyle gridButtonB = null;

	public static short gridIcons[] = null;

	public static String fullText = null;

	public static short levelLayouts[][] = null;

	public static short fullGlyphs[] = null;

	public static int bufferA = 0;

	public static int levelCount = 0;

	public static int levelTarget = 50;

	public static int bufferB = 0;

	public static ButtonStyle levelButtonA;

	public static ButtonStyle levelButtonB = null;

	public static ButtonStyle levelButtonC = null;

	public static ButtonStyle dialogButtons = null;

	public static int bufferC;

	public static boolean choiceMode;

	public static boolean aborted;

	public static boolean inputLocked = false;

	public static final int doorLinks[][] =
	{
	{ 10, 56 },
	{ 11, 29, 30, 31 },
	{ 7, 32, 33, 34 },
	{ 8, 35 }, { 12, 36 } };

	public static final int doorOffsets[] =
	{ 0, 240, 352, 466, 580, 637, 738, 852, 966 };

	public static final String[] levelFiles =
	{ "/12", "/13", "/14", "/15", "/16", "/17", "/18", "/19", "/20", "/21", "/22", "/23", "/24", "/25" };

	public static final String[] menuFiles =
	{ "/9", "/10", "/11" };

	public static final int[] menuIndexes =
	{ 8, 10, 13 };

	public static final int[] mapOrderA =
	{ 1, 0, 2, 0, 3, 2, 0, 4, 3, 2, 1, 1, 3, 2 };

	public static final int[] mapOrderB =
	{ 1, 0, 3, 0, 2, 3, 0, 4, 2, 3, 1, 1, 2, 2 };

	public static final int[] levelThemes =
	{ 1, 5, 6, 5, 3, 6, 5, 6, 3, 3, 4, 4, 4, 6 };

	public static final int[] levelCounts =
	{ 1, 1, 2, 1, 1, 1, 1, 1, 1, 4, 1, 2, 1, 4 };

	static boolean lastFlag = false;

	static int cacheKeys[];

	static boolean cacheFlag = false;

	static boolean cacheReady;

	static int baseValue;

	public static boolean cacheDirty;

	public static long cacheTime;

	public static int cacheSize;

	public static boolean cacheActive;

	public static int cacheHead;

	public static int cacheTail;

	public static int cacheLimit = -10;

	public static int cacheHits;

	public static int bufferD = -1;

	public static int bufferE = 0;

	public static int bufferF = 0;

	static int cacheMap[];

	/**
	 * This loads the wide-glyph font from the "/FL12" resource into font. drawTextLines needs font
	 * set before it meets any character above 0xFF.
	 */
	private static void main() {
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
         * This draws the whole string using the anchor flags in n3.
         */
        static void drawText(final Actor actor, final Graphics graphics, final String s, final int n, final int n2, final int n3) {
            drawTextAligned(actor, graphics, s,  0, s.length(), n, n2, n3);
        }
	private static void drawTextAligned(final Actor actor, final Graphics graphics, final String s, final int hCharindex, final int iCharindex, final int n, final int n2, final int n3) {
		int x = n;
		int y = n2;
		// 0x2B covers the Graphics anchors HCENTER, VCENTER, RIGHT and BOTTOM. Only these need the
		// measured width. LEFT and TOP draw at the given point unchanged.
		if ((n3 & 0x2B) != 0x0) {
			measureText(actor, s);
			if ((n3 & 0x8) != 0x0) {
				x -= textWidth;
			}
			else if ((n3 & 0x1) != 0x0) {
				x -= textWidth >> 1;
			}
			// The vertical shift uses a single line height, not the total height measured in
			// counter.
			if ((n3 & 0x20) != 0x0) {
				y -= lineHeightOf(actor);
			}
			else if ((n3 & 0x2) != 0x0) {
				y -= lineHeightOf(actor) >> 1;
			}
		}
                drawTextLines(actor, graphics, s, x, y);
	}

        private static void drawTextLines(final Actor actor, final Graphics graphics, final String s, final int n, final int n2) {
		int x = n;
		int y2 = n2;
		final String s2 = s;
		// A negative Actor.rangeStart or rangeEnd selects the whole string. Both are reset to -1
		// at the end, so a range set by a caller applies to one draw only.
		final int n3 = (Actor.rangeStart >= 0) ? Actor.rangeStart : 0;
		final int end = (Actor.rangeEnd >= 0) ? Actor.rangeEnd : s.length();
		// These colours are declared outside the loop. A style other than 0 to 5 therefore keeps
		// the colours of the previous wide glyph, or white on white for the first.
		int fontColor = 16777215;
                int fontGlowColor = 16777215;
		// Each character above 0xFF is drawn from the shared font as a fixed-width glyph. A run of
		// lower characters is handed to the actor's drawString as a single substring. Fonts are
		// mixed this way in one pass, with x advancing after each piece.
		for (int i = n3; i < end; ++i) {
			final char char1 = s2.charAt(i);
			final char char2 = s2.charAt(i);
	    // When escapes are on, a backslash not followed by 'n' consumes the next character as a
	    // style digit. A backslash must therefore never be the last character in the range.
	    if (escapesEnabled && char1 == '\\') {
	        if ((s2.charAt(i + 1) & 0xFF) != 110) {
	          ++i;
	          actor.setStyle(s2.charAt(i) - '0');
	        }
			} else if (char1 > '\u00ff') {
				Label_0153: {
					switch (actor.style) {
					case 0: {
						if (actor == GameScreen.spriteSheets[2]) {
							fontColor = 5062703;
                                                        fontGlowColor = 11575437;
							break Label_0153;
						}
						fontColor = 16777215;
						fontGlowColor = 0;
						break Label_0153;
					}
					case 1: {
						fontColor = 16777215;
						fontGlowColor = 16739072;
						break Label_0153;
					}
					case 2: {
						fontColor = 16103424;
						fontGlowColor = 5321780;
						break Label_0153;
					}
					case 3: {
						fontColor = 11382189;
						fontGlowColor = 9079434;
						break Label_0153;
					}
					case 4: {
						fontColor = 5469713;
						fontGlowColor = 9079434;
						break Label_0153;
					}
					case 5: {
						fontColor = 6755332;
						fontGlowColor = 12095870;
						break;
					}
					}
				}
				int n5 = 0;
				// wide glyphs get a one-pixel outline in the glow colour
				graphics.setColor(fontGlowColor);
                                font.drawChar(graphics, char2, x - 1, y2 - n5 - 0);
                                font.drawChar(graphics, char2, x, y2 - 1 - n5 - 0);
                                font.drawChar(graphics, char2, x + 1, y2 - n5 - 0);
                                font.drawChar(graphics, char2, x, y2 + 1 - n5 - 0);
				graphics.setColor(fontColor);
				font.drawChar(graphics, char2, x, y2 - n5 - 0);
				// Every wide glyph advances by the same amount that measureText counts for it, so
				// measured and drawn widths agree.
				x += glyphWidth();
			} else if (char1 > ' ') {
				String substring = "";
				final int n6 = i;
				try {
                                    // The run starts with the character at n6 and stops at the
                                    // first character at or above 0xFF. Spaces and other low
                                    // characters stay inside it, so the run can span several
                                    // words.
                                    for (++i; i < end; ++i) {
                                        if (s2.charAt(i) >= '\u00ff') {
                                            break;
                                        }
                                }
                                    substring = s2.substring(n6, i);
                                } catch (Exception ex) {
					ex.printStackTrace();
				}
				// This clears the shared range before drawString sees it. This loop already copied
				// its bounds into n3 and end, so clearing it here does not shorten the loop.
				Actor.setRange(-1, -1);
				int n7 = 0;
                                int n6_2;
                                if (actor == GameScreen.spriteSheets[2]) {
                                    n6_2 = 6;
                                }
                                else {
                                    n6_2 = 8;
                                }
                                // Anchor 6 is VCENTER|LEFT, so the extra 6 or 8 pixels move the
                                // run's centre down to line up with the wide glyphs drawn at y2.
                                actor.drawString(graphics, substring, x, y2 + n6_2 - n7, 6);
				// The run's width is summed character by character because drawString does not
				// move x. Each backslash and the character after it add no width. An index past
				// charCount falls back to glyph 0.
				for (int j = n6; j < i; ++j) {
					final char char3 = s2.charAt(j);
                                        if (char3 == '\\') {
						++j;
					}
					else {
						int n8 = actor.charIndex(char3);
						if (n8 > actor.charCount()) {
							n8 = 0;
						}
						x += actor.charWidth(n8, 0) + actor.charSpacing;
					}
				}
				// The for loop increments i again, so this step back makes the next pass start on
				// the character that ended the run.
				--i;
			} else if (char1 == ' ') {
				x += actor.spaceWidth;
			} else if (char1 == '^' || char1 == '\n') {
				x = n;
				y2 += GameScreen.lineSpacing + lineHeightOf(actor);
			}
		}
		Actor.rangeStart = -1;
		Actor.rangeEnd = -1;
	}

	/**
	 * This sets textWidth to the widest line and counter to the total height. For example, with
	 * "AB\nC", glyphs 5 wide, charSpacing 1, lineHeight 10, lineSpacing 3 and mode 1, line one
	 * gives 12. Counter becomes 10 + 10 + 3 = 23. The last line gives 6 - 1 = 5, so textWidth
	 * stays 12.
	 */
	public static void measureText(final Actor actor, final String s) {
		GameScreen.textWidth = 0;
		GameScreen.counter = lineHeightOf(actor);
		int n = 0;
		for (int i = (Actor.rangeStart >= 0) ? Actor.rangeStart : 0; i < ((Actor.rangeEnd >= 0) ? Actor.rangeEnd : s.length()); ++i) {
			final char char1;
			if ((char1 = s.charAt(i)) > ' ') {
				// A '%' makes the next character count as zero width.
				if (char1 == 37) {
					++i;
				}
				else if (char1 == '\\') {
					// A backslash skips the following character unless that character is 'n'. It
					// reads i + 1, so it cannot be the last character.
					if ((s.charAt(i + 1) & 0xFF) != 110) {
						++i;
					}
				}
				else if (char1 > '\u00ff') {
					n += glyphWidth();
				}
				else {
					int n3;
					if ((n3 = actor.charIndex(char1)) > actor.charCount()) {
						n3 = 0;
					}
					n += actor.charWidth(n3, 0) + actor.charSpacing;
				}
			}
			else if (char1 == ' ') {
				if (char1 > '\u00ff') {
					n += actor.spaceWidth;
				}
				else {
					n += actor.spaceWidth;
				}
			}
			else if (char1 == '\n') {
				if (n > GameScreen.textWidth) {
					GameScreen.textWidth = n;
				}
				GameScreen.counter += lineHeightOf(actor) + GameScreen.lineSpacing;
				n = 0;
			}
		}
		final int n4;
		// Only the last line has mode subtracted before it is compared. Lines ending in '\n' are
		// compared at full width.
		if ((n4 = n - GameScreen.mode) > GameScreen.textWidth) {
			GameScreen.textWidth = n4;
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
        
}
