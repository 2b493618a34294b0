import javax.microedition.lcdui.Graphics;

public final class Game extends Engine implements Constants, Renderable {
    static Loader loader;
    public static boolean dirty = false;
    static int counter = 0;
    static int defaultLevel = 3;
    static int mode = 1;
    static int cursorRow2;
    static short[] eventCodes;
    public static int frameCount2;
    public static int elapsedTime;
    public static boolean drawEnabled;
    public static String statusText;
    public static boolean isMoving;
    public static int[] entryKeys;
    public static int bonus2;
    public static int bonusCount;
    public static int itemCount;
    public static int visibleRows;
    public static int blinkOffset;
    public static final int[][] levelTable;
    public static final int[][] mapTable;
    public static final int[] validHeaders;
    static int cinematicCount;
    static int fpsVisible;
    static int exitCode;
    public static Actor[] spriteSheets;
    public static Actor focusWidget;
    public static ButtonStyle listPanel;
    public static String currentLabel2;
    public static int cursorRow;
    public static int bossPhase;
    public static int bonus;
    public static boolean bossAlive;
    public static int timer;
    public static int lightLevel;
    public static boolean alternate;
    public static boolean active;
    public static int levelIndex;
    public static Sprite cursorSprite;
    public static Sprite armorStyle;
    public static int moveCount;
    public static byte[] flags;
    public static String helpText;
    public static short[] hintCells;
    public static int bufferC;
    public static boolean choiceMode;
    public static boolean aborted;
    public static final String[] levelNames;
    public static final int[] levelTimes;
    static boolean cacheFlag;
    static int baseValue;

    /**
     * Key is polled once and reused by the second test, so one call moves the selection by at most
     * one step. bonus2 is the selected index and bonusCount the first visible row; both loops keep
     * bonus2 within visibleRows rows of bonusCount.
     */
    private static void handleKeys() {
        int key;
        if ((key = Engine.pollKeys()) == 1 || key == 8) {
            playIntroCue();

            // Skip entries flagged as disabled (top bit set)
            do {
                bonus2--;
                if (bonus2 < bonusCount) {
                    bonusCount--;
                }

                // Wrapping from the first entry to the last scrolls so the last page is full,
                // never below row 0. Example: 12 items and 5 rows give bonusCount 7.
                if (bonus2 < 0) {
                    bonus2 = itemCount - 1;
                    bonusCount = 0 > itemCount - visibleRows ? 0 : itemCount - visibleRows;
                }
            } while ((entryKeys[bonus2] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

            cacheFlag = true;
        }

        if ((key == 2 || key == 14)) {
            playIntroCue();

            do {
                bonus2++;
                if (bonus2 > bonusCount + visibleRows - 1) {
                    bonusCount++;
                }

                // Wrapping past the last entry goes back to the top of the list.
                if (bonus2 == itemCount) {
                    bonus2 = 0;
                    bonusCount = 0;
                }
            } while ((entryKeys[bonus2] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

            cacheFlag = true;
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
                    spriteSheets[3].setFrame(3);
                } else if (row + bonusCount == bonus2) {
                    spriteSheets[3].setFrame(1);
                    Engine.setColor(2236962);
                    Engine.fillRect(11, -2 + y - 10, 219, 20);
                } else {
                    spriteSheets[3].setFrame(5);
                }

                drawText(spriteSheets[3], graphics, text.toUpperCase(), Engine.getWidth() >> 1, y, 3);
            }

            y += 21;
        }
    }

    private static void drawScrollBars(int baseY) {
        int y = baseY - ((((itemCount < visibleRows ? itemCount : visibleRows) - 1) * 21) >> 1);
        int arrowH = 23 + Engine.fontWidth(2 * Engine.scaleOf(elapsedTime >> 1));
        // blinkOffset is only updated at the end of this method, so these two arrows use the
        // previous call's offset.
        spriteSheets[9].drawAt(Engine.graphics, 158, Engine.getWidth() >> 1, y - blinkOffset, 0);
        spriteSheets[9].drawAt(Engine.graphics, 154, Engine.getWidth() >> 1, y - arrowH, 0);
        int bottom = y + 21 * (itemCount < visibleRows ? itemCount : visibleRows);
        bottom -= 25;
        spriteSheets[9].drawAt(Engine.graphics, 156, Engine.getWidth() >> 1, bottom + blinkOffset, 0);
        spriteSheets[9].drawAt(Engine.graphics, 139, Engine.getWidth() >> 1, bottom + arrowH, 0);
        blinkOffset = arrowH;
    }

    private static void drawEntryList(Graphics graphics, int baseY) {
        spriteSheets[2].setFrame(0);
        spriteSheets[9].drawAt(Engine.graphics, 224, Engine.getWidth() >> 1, Engine.getHeight() >> 1, 0);
        // Same centring as drawEntries, but with an 18 px pitch, so the half-offset is 9 per row.
        int y = baseY - ((itemCount < visibleRows ? itemCount : visibleRows) - 1) * 9;

        for (int row = 0; row < (itemCount < visibleRows ? itemCount : visibleRows); row++) {
            int index;
            if ((index = (bonusCount + row) % itemCount) >= 0) {
                String text = lookupText(entryKeys[index] & 268435455);
                measureText(spriteSheets[2], text.toUpperCase());
                int width = Actor.spriteWidth();
                if (row + bonusCount == bonus2) {
                    spriteSheets[9].drawAt(Engine.graphics, 84, Engine.getWidth() >> 1, y - (width >> 1) + 5, 0);
                }

                drawText(spriteSheets[2], graphics, text.toUpperCase(), Renderable.centerX, y, 3);
            }

            y += 18;
        }

        // Steps back from one past the last row onto the last row, for the lower arrow.
        y -= 18;
        int arrowH = 15 + Engine.fontWidth(2 * Engine.scaleOf(elapsedTime >> 1));
        spriteSheets[9].drawAt(Engine.graphics, 208, Renderable.centerX, y + arrowH, 0);
        int count = itemCount < visibleRows ? itemCount : visibleRows;
        spriteSheets[9].drawAt(Engine.graphics, 209, Renderable.centerX, baseY - (count - 1) * 9 - arrowH, 0);
    }

    private static void drawStageTitle(Graphics graphics) {
        spriteSheets[3].setFrame(2);
        drawText(spriteSheets[3], graphics, lookupText(207 + baseValue), Engine.getWidth() >> 1, 172, 17);

        // Column 1 of levelTable is either -1 (no condition) or an index into flags. If that flag
        // is still 0, text 60 replaces the level's own description.
        if (levelTable[baseValue][1] != -1 && flags[levelTable[baseValue][1]] == 0) {
            drawSpriteText(2, 0, wrapString(spriteSheets[2], lookupText(60), Renderable.labelX), Engine.getWidth() >> 1, 216, 3);
        } else {
            drawSpriteText(2, 0, wrapString(spriteSheets[2], lookupText(183 + baseValue), Renderable.labelX), Renderable.labelY, 188, 20);
        }
    }

    private static void drawPreview(Graphics graphics, int index, int value, boolean flag) {
        if (flag) {
            spriteSheets[9].drawAt(Engine.graphics, 203, (Engine.getWidth() >> 1) + 0, 156, 0);
            focusWidget.frameIndex = mapTable[value][1];
            focusWidget.drawAt(Engine.graphics, 30, 55, 186, 0);
            spriteSheets[9].drawAt(Engine.graphics, mapTable[value][0], (Engine.getWidth() >> 1) + 0, 156, 0);
            spriteSheets[3].setFrame(5);
            drawText(spriteSheets[3], graphics, lookupText(232), (Engine.getWidth() >> 1) + 0, 119, 3);
            spriteSheets[2].setFrame(0);
            drawText(spriteSheets[2], graphics, lookupText(233 + value), 107, 144, 36);
            drawText(spriteSheets[2], graphics, lookupText(238 + value), 107, 167, 36);
            // Text keys 233, 238 and 242 are each offset by value, so value must stay within the
            // label ranges.
            currentLabel2 = lookupText(242 + value);
            measureText(spriteSheets[2], currentLabel2);
            cursorRow = spriteSheets[2].selected;
            hintCells = computeLineBreaks(spriteSheets[2], currentLabel2, 122);
            drawTextLines(spriteSheets[2], graphics, currentLabel2, hintCells, 98, 181, 0, 999, 20);
        } else {
            if (index != 0) {
                // Engine.graphics is shared, so any clip set here is reset to the full screen
                // after rendering.
                Engine.graphics.setClip(10, 0, 85, Engine.getHeight());
            }

            focusWidget.frameIndex = mapTable[value][1];
            listPanel.setPosition(55 + index, 276);
            listPanel.render();
            Engine.graphics.setClip(0, 0, Engine.getWidth(), Engine.getHeight());
        }
    }

    private static void drawStats(Graphics graphics) {
        spriteSheets[9].drawAt(Engine.graphics, 81, Engine.getWidth() >> 1, Engine.getHeight() >> 1, 0);
        int digits = armorStyle.displayValue / 10;
        if (!bossAlive) {
            // When bossAlive is false, the tens digit selects a frame 3 further along.
            digits += 3;
        }

        Sprite.digitSprites[0].setFrame(digits);
        Sprite.digitSprites[0].frameIndex = armorStyle.displayValue % 10;
        Sprite.digitSprites[0].drawAt(Engine.graphics, 30, 49, 103, 0);
        new StringBuffer().append("mmp : ").append(armorStyle.displayValue % 10);
        // Bar width scales timer to 60 px per 10 units. Example: timer 5 clips to 30 px.
        int barWidth = (60 * timer) / 10;
        Engine.graphics.setClip(55, 0, barWidth, Engine.getHeight());
        spriteSheets[9].drawAt(Engine.graphics, 82, Engine.getWidth() >> 1, Engine.getHeight() >> 1, 0);
        Engine.graphics.setClip(0, 0, Engine.getWidth(), Engine.getHeight());
        spriteSheets[3].setFrame(0);
        drawText(spriteSheets[3], graphics, lookupText(68), Engine.getWidth() >> 1, 25, 3);
        bossPhase = bonus;
        drawSpriteText(2, 0, new StringBuffer().append("").append(bossPhase).toString(), Engine.getWidth() / 3, (Engine.getHeight() >> 1) - 17, 17);
        drawSpriteText(2, 0, new StringBuffer().append("").append(Sprite.counters[5]).toString(), 178, (Engine.getHeight() >> 1) - 25, 17);
        // When both flags are 0, overlay 199 is drawn and the count is shown only if positive.
        // Otherwise the count is always shown.
        if (flags[54] == 0 && flags[52] == 0) {
            spriteSheets[9].drawAt(Engine.graphics, 199, Engine.getWidth() >> 1, Engine.getHeight() >> 1, 0);
            if (Sprite.counters[10] > 0) {
                drawSpriteText(2, 0, new StringBuffer().append("").append(Sprite.counters[10] / 4).toString(), 178, (Engine.getHeight() >> 1) + 13, 17);
            }
        } else {
            drawSpriteText(2, 0, new StringBuffer().append("").append(Sprite.counters[10] / 4).toString(), 178, (Engine.getHeight() >> 1) + 13, 17);
        }

        if (flags[53] == 0 && flags[28] == 0) {
            spriteSheets[9].drawAt(Engine.graphics, 200, Engine.getWidth() >> 1, Engine.getHeight() >> 1, 0);
            if (Sprite.counters[8] > 0) {
                drawSpriteText(2, 0, new StringBuffer().append("").append(Sprite.counters[8]).toString(), 178, (Engine.getHeight() >> 1) + 48, 17);
            }
        } else {
            drawSpriteText(2, 0, new StringBuffer().append("").append(Sprite.counters[8]).toString(), 178, (Engine.getHeight() >> 1) + 48, 17);
        }

        if (Sprite.counters[11] <= 0) {
            spriteSheets[9].drawAt(Engine.graphics, 229, Engine.getWidth() >> 1, Engine.getHeight() >> 1, 0);
        } else {
            drawSpriteText(2, 0, new StringBuffer().append("").append(Sprite.counters[11]).toString(), 178, (Engine.getHeight() >> 1) + 80, 17);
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
                spriteSheets[9].drawAt(Engine.graphics, 231, x, y, 0);
            } else if (isFlagSet(i)) {
                spriteSheets[9].drawAt(Engine.graphics, 230, x, y, 0);
            }
        }

    }

    private static String formatSingle(String format, String arg) {
        return formatArgs(format, new String[]{arg});
    }

    // Replaces "%s<digit>" placeholders with the matching argument
    public static String formatArgs(String format, String[] args) {
        String result = "";
        int pos;
        if ((pos = format.indexOf('%')) < 0) {
            // With no '%', the same format instance is returned.
            return format;
        } else {
            int start = 0;
            int at = 0;

            do {
                // A trailing '%' or no further '%' ends the scan, and the remaining text is copied
                // as is.
                if ((at = format.indexOf('%', at)) < 0 || at == format.length() - 1) {
                    result = new StringBuffer().append(result).append(format.substring(start)).toString();
                    at = -1;
                    continue;
                }

                if (format.charAt(at + 1) != 's') {
                    new StringBuffer().append("Invalid string format pattern '").append(format).append("'");
                }

                int argIndex;
                if ((argIndex = format.charAt(at + 2) - 48) >= 0 && argIndex <= 9) {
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
        return (text = Engine.getLabel(key)) != null ? text : "";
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

    public static boolean isTimeElapsed(int action, long since) {
        // True only while the action is held and at least since ms have passed since
        // Engine.lastTickTime.
        if (isActionHeld(action) && System.currentTimeMillis() - Engine.lastTickTime >= since) {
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
                if (Engine.isKeyDown(1) || Engine.isKeyDown(8)) {
                    held = true;
                }
                break;
            case 1:
                // Each diagonal counts as held through its two neighbouring keys together, a
                // single key of its own, or the alternate key pair. Any action outside 0..7 is
                // never held.
                if (Engine.isKeyDown(1) && Engine.isKeyDown(4)
                        || Engine.isKeyDown(9)
                        || Engine.isKeyDown(8) && Engine.isKeyDown(12)) {
                    held = true;
                }
                break;
            case 2:
                if (Engine.isKeyDown(4) || Engine.isKeyDown(12)) {
                    held = true;
                }
                break;
            case 3:
                if (Engine.isKeyDown(2) && Engine.isKeyDown(4)
                        || Engine.isKeyDown(15)
                        || Engine.isKeyDown(14) && Engine.isKeyDown(12)) {
                    held = true;
                }
                break;
            case 4:
                if (Engine.isKeyDown(2) || Engine.isKeyDown(14)) {
                    held = true;
                }
                break;
            case 5:
                if (Engine.isKeyDown(2) && Engine.isKeyDown(3)
                        || Engine.isKeyDown(13)
                        || Engine.isKeyDown(14) && Engine.isKeyDown(10)) {
                    held = true;
                }
                break;
            case 6:
                if (Engine.isKeyDown(3) || Engine.isKeyDown(10)) {
                    held = true;
                }
                break;
            case 7:
                if (Engine.isKeyDown(1) && Engine.isKeyDown(3)
                        || Engine.isKeyDown(7)
                        || Engine.isKeyDown(8) && Engine.isKeyDown(10)) {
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
        int hi = Engine.maxOf(dx, dy);
        return dx + dy - (hi >> 1) - (hi >> 2) + (hi >> 4);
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
        int l1 = len;
        int x0 = x;
        v[0] = Engine.toFixed(x) / l1;
        int y = v[1];
        int l2 = len;
        int y0 = y;
        v[1] = Engine.toFixed(y) / l2;
    }

    private static int dotProduct(int[] a, int[] b) {
        int ax = a[0];
        int bx = b[0];
        int ax0 = ax;
        int ay = a[1];
        int by = b[1];
        int ay0 = ay;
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
        int dot;
        if ((dot = dotProduct(Sprite.sinTable[slot], rel)) >= 254) {
            return slot << 1;
        } else {
            int prev = (slot + 15) % 16;
            int next = (slot + 1) % 16;
            int dotPrev = dotProduct(Sprite.sinTable[prev], rel);
            int dotNext = dotProduct(Sprite.sinTable[next], rel);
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
        int dot;
        if ((dot = dotProduct(Sprite.sinTable[slot], rel)) >= 251) {
            return slot;
        } else {
            int prev = (slot + 15) % 16;
            int next = (slot + 1) % 16;
            int dotPrev = dotProduct(Sprite.sinTable[prev], rel);
            int dotNext = dotProduct(Sprite.sinTable[next], rel);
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
        int d2 = dotProduct(Sprite.axisVectors[2], rel);
        int d4 = dotProduct(Sprite.axisVectors[4], rel);
        int d6 = dotProduct(Sprite.axisVectors[6], rel);
        int d0 = dotProduct(Sprite.axisVectors[0], rel);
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
        int d2 = dotProduct(Sprite.axisVectors[2], rel);
        int d4 = dotProduct(Sprite.axisVectors[4], rel);
        int d6 = dotProduct(Sprite.axisVectors[6], rel);
        int d0 = dotProduct(Sprite.axisVectors[0], rel);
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
        int f0 = factor;
        // factor is in 1/256 units. Example: 256 keeps the vector, and 128 halves it.
        v[0] = factor * x >> 8;
        int y = v[1];
        int f1 = factor;
        v[1] = factor * y >> 8;
    }

    public static final int directionOf(int[] v) {
        return quantizeDirection(v, Sprite.referenceVector);
    }

    public static boolean hasSpaceFor(int used, int need) {
        // The boundary counts as enough: equality returns true.
        if (frameCount2 - used >= need) {
            return true;
        } else {
            return false;
        }
    }

    public static int freeSpaceAfter(int used) {
        return frameCount2 - used;
    }

    public static final int inclusiveMax(int a, int b) {
        // Returns the smaller of a and b + 1. Example: (10, 4) gives 5.
        return Engine.min(a, 1 + b);
    }

    // Swept box test: entry time of box a moving by delta against box b, or -1 if they never meet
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
            t1 = (((long) (a[0] - (delta[0] > 0 ? 256 : -256) - b[2]) << 16) / (long) delta[0]);
            t2 = (((long) (a[2] - (delta[0] > 0 ? 256 : -256) - b[0]) << 16) / (long) delta[0]);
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
            t1 = (((long) (a[1] - (delta[1] > 0 ? 256 : -256) - b[3]) << 16) / (long) delta[1]);
            t2 = (((long) (a[3] - (delta[1] > 0 ? 256 : -256) - b[1]) << 16) / (long) delta[1]);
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

    private static void pushCursorOutOfWalls() {
        for (Sprite s = Sprite.spriteList; s != null; s = s.next) {
            // cursorSprite marks the top-left of a screen-sized window in fixed point. Only type 4
            // sprites with flags[0] of 8 that overlap it are handled.
            if (s.type == 4 && s.flags[0] == 8
                    && s.bounds[0] < cursorSprite.posX + Engine.toFixed(Engine.getWidth())
                    && s.bounds[2] > cursorSprite.posX
                    && s.bounds[1] < cursorSprite.posY + Engine.toFixed(Engine.getHeight())
                    && s.bounds[3] > cursorSprite.posY) {
                // Wider blockers push the window vertically and taller ones horizontally, toward
                // whichever side the blocker's near edge lies. Sprites are handled in list order,
                // so a later push can undo an earlier one.
                if (s.bounds[2] - s.bounds[0] > s.bounds[3] - s.bounds[1]) {
                    if (s.bounds[1] < cursorSprite.posY + Engine.toFixed(Engine.getHeight() >> 1)) {
                        cursorSprite.posY = s.bounds[3];
                    } else {
                        cursorSprite.posY = s.bounds[1] - Engine.toFixed(Engine.getHeight());
                    }
                } else if (s.bounds[0] < cursorSprite.posX + Engine.toFixed(Engine.getWidth() >> 1)) {
                    cursorSprite.posX = s.bounds[2];
                } else {
                    cursorSprite.posX = s.bounds[0] - Engine.toFixed(Engine.getWidth());
                }
            }
        }
    }

    private static void unloadEntities() {
        active = true;
        choiceMode = false;
        bufferC = 0;
        aborted = false;
        fpsVisible = 0;
        stopAllCues();
        dispatchCommand(132, 0, 0, -1, -1);
        statusText = "UNLOAD ENTITIES --";

        // Exceptions while releasing sprites are swallowed, so the new level still loads.
        try {
            Sprite.spriteSheet = null;
            Sprite.clear();
            Sprite.unload();
        } catch (Exception ignored) {
        }

        armorStyle = null;
        Engine.loadLevel(levelNames[levelIndex]);
        loadCinematicData(Engine.readResource(4));
        Engine.clearBuffers();
        Sprite.reset();
        // restoreCharacterState runs only when alternate is set, after Sprite.reset.
        if (alternate) {
            restoreCharacterState();
        }

        stopCinematicById(0, levelTimes[levelIndex], true);
        System.gc();
    }

    private static void resetState() {
        // A fresh array starts all zero, so only the listed entries differ. flags[0] keeps only
        // the low byte of validHeaders[0].
        flags = new byte[69];
        flags[9] = 1;
        flags[4] = 1;
        flags[8] = 0;
        flags[0] = (byte) validHeaders[0];
        moveCount = 0;
        bonus = 0;
        bossPhase = 0;
        timer = 0;
        lightLevel = 0;
    }
}
