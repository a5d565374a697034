/*
 * Runs the menu, dialog, fade, level-loading and audio-cue layer of a MIDP Canvas game, with all
 * state held in static fields shared by every method. The current menu is a packed int array
 * (buttonFlags). handleInput moves cursor and scrollOffset over it, drawMenu and drawItemList
 * render it, and disableMenuItem and replaceMenuItem edit it in place. updateTransition ramps
 * backgroundMode between 0 and 600, and when a fade-out ends it applies the action queued in
 * actionFlag. loadScript and loadStageFlags parse a stream of records (a count byte followed by
 * that many shorts) into waypoints, units and per-stage enable flags. Audio cues and rumble go
 * through slot 0 of Entity, gated by the sound, music and vibration switches.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable
{
    // Menu entries hold a text id in the low 28 bits; bit 31 marks a disabled entry,
    // bit 29 a highlighted one and bit 30 an entry that carries an icon.
    // The comments below keep this piece's own names: its cameraX and cameraY are cameraY and
    // cameraX, its menuMode is loadProgress, dialogType is menuMode, dialogActive is flagV, decor
    // is activeMessage, debugSkip is suspended, and MenuLayout.buttonCount is buttonCount.

    // screenState: declared in Game.java
    private static boolean optionFlag;
    private static boolean pendingFlag;
    private static int[] indexTable;
    /**
     * Packed entries of the current menu; slotCount says how many are in use, and every
     * navigation, draw and edit method indexes this array.
     */
    // buttonFlags: declared in Game.java
    /**
     * Absolute index into buttonFlags of the selected entry; scrollOffset is the index of the
     * first visible row and pageSize the number of rows shown.
     */
    // cursor: declared in Game.java
    /**
     * Queued transition action, read by updateTransition when a fade-out reaches 0: 1 goes to
     * state 3, 2 shows the menu, 3 hides it, 4 goes to actionParam.
     */
    // actionFlag: declared in Game.java
    /**
     * Index of the entry that drawSelectionPulse is currently flashing.
     */
    // this index is loadProgress (Game.5 called it menuMode), declared in Game.java
    private static boolean secondColumn;
    /**
     * While set, handleInput ignores every key.
     */
    // dialogActive is flagV, declared in Game.java
    /**
     * Kind of the open dialog: 0 from beginTextScreen, 1 from beginLoadScreen, 2 from
     * beginSlotScreen.
     */
    // dialogType is menuMode, declared in Game.java
    /**
     * In dialogs this holds the value passed as timer, or 3 for the slot screen.
     */
    // this is cameraX, the modal choice (Game.5 called it cameraY), declared in Game.java
    /**
     * Height in pixels of the laid-out dialog text: textWidths[0] times the line height of
     * spriteSheets[1].
     */
    // this is cameraY, the text height (Game.5 called it cameraX), declared in Game.java
    /**
     * Count of usable dialog entries: 2 for the load screen, and for the slot screen items.length,
     * less one unless alternateMode is set.
     */
    // ammo: declared in Game.java
    /**
     * Lazy cache indexed by block id and filled by ensureBlockLoaded.
     */
    // cachedBlocks: declared in Game.java
    public static boolean featureFlag;
    public static boolean eventFlag;
    /**
     * One row per cue id; column 0 is the rank that selectRank compares and also passes to
     * startSlot.
     */
    // animTable: declared in Game.java
    /**
     * Id of the last cue started on slot 0; promptChoice will not interrupt cues 0 to 18 while
     * slot 0 is active.
     */
    // lastChoice: declared in Game.java
    /**
     * When true, selectRank replaces whatever slot 0 is playing regardless of rank.
     */
    private static boolean soundStopped;
    /**
     * Per-stage status indexed by stage: 1 means done, 2 means active.
     */
    // dirTable: declared in Game.java
    public static Entity entity;
    /**
     * Countdown for the selection flash: 3, 2 and 1 draw black, red and black, and 0 means no
     * flash.
     */
    // enemyCount: declared in Game.java
    private static boolean auxFlag;
    private static boolean holdFlag;
    private static boolean lockFlag;
    private static boolean resumeFlag;
    /**
     * Fade direction: positive ramps backgroundMode up to 600, negative ramps it down to 0, and
     * zero means idle.
     */
    // drawPhase: declared in Game.java
    private static boolean iconDrawn;
    /**
     * Value of currentTime before which vibrate ignores requests.
     */
    // lastVibrateTime: declared in Game.java
    /**
     * Number of option buttons drawMenu lays out: 5 in the in-game layout (stateFlags bit 0),
     * else 8 (Game.9 read it as MenuModel.itemCount).
     */
    static int buttonCount;

    // Disables every entry with the given id; when remove is set, the entries after it move up one place.
    private static void removeItem(int id, boolean remove)
    {
        // The 0xfffffff mask ignores flag bits, so already-disabled entries still match. Once a
        // match is found with remove set, shifting stays on for the rest of the loop, so each
        // later slot takes its successor's value.
        boolean shifting = false;
        for(int i = 0; i < slotCount; i++)
        {
            if((buttonFlags[i] & 0xfffffff) == id)
            {
                buttonFlags[i] |= 0x80000000;
                if(remove)
                    shifting = true;
            }
            if(shifting)
                buttonFlags[i] = buttonFlags[i + 1];
        }
        if(shifting)
        {
            // One entry was dropped, so the count shrinks. A cursor past the new end goes back to
            // 0, and a cursor below the first page scrolls so it sits on the last visible row:
            // cursor 6 with pageSize 5 gives scrollOffset 2.
            slotCount--;
            if(cursor > slotCount)
                cursor = 0;
            if(cursor > pageSize - 1)
                scrollOffset = cursor - (pageSize - 1);
        }
    }

    /**
     * Compares the whole packed value, flag bits included, so an entry matches only in the exact
     * flag state given; only the first match is replaced.
     */
    private static void replaceItem(int oldValue, int newValue)
    {
        for(int i = 0; i < slotCount; i++)
        {
            if(buttonFlags[i] == oldValue)
            {
                buttonFlags[i] = newValue;
                return;
            }
        }
    }

    /**
     * Moves the cursor from the current key state, skipping disabled entries and wrapping at both
     * ends, and adjusts scrollOffset so the cursor stays on the visible page. selectRank(32) plays
     * a cue whenever the cursor ends on a different index.
     */
    public static void handleInput()
    {
        if(flagV) return;

        int prevCursor = cursor;

        // On screen states 5 and 7 these two key masks jump the cursor instead of stepping it.
        if((screenState == 5 || screenState == 7) && (isKeyPressedNow(4112) || isKeyPressedNow(8256))) {
            boolean reverse = false;
            // The reverse jump exists only in state 5, and it searches backward for the entry
            // whose id is 69.
            if(isKeyPressedNow(8256) && screenState == 5) {
                reverse = true;
            }
            clearKeyState();
            if(reverse) {
                if((buttonFlags[cursor] & 0xfffffff) != 69) {
                    selectRank(32);
                }
                boolean found = false;
                while(!found)
                {
                    // This loop ends only on an entry whose id is 69. Stepping below 0 wraps to
                    // the last slot with scrollOffset at slotCount - pageSize, floored at 0, so 10
                    // slots and a page of 4 give 6.
                    if((buttonFlags[cursor] & 0xfffffff) == 69)
                    {
                        found = true;
                    } else {
                        cursor--;
                        if(cursor < scrollOffset)
                            scrollOffset--;
                        if(cursor < 0)
                        {
                            cursor = slotCount - 1;
                            scrollOffset = (0 > (slotCount - pageSize) ? 0 : slotCount - pageSize);
                        }
                    }
                }
            } else {
                // From an entry with id 69 or 75 the jump goes to the top. Otherwise key 4112
                // jumps near the end, to the second-to-last slot in state 5 and the last in state
                // 7, so 8 slots in state 5 give cursor 6.
                if((buttonFlags[cursor] & 0xfffffff) == 69 || (buttonFlags[cursor] & 0xfffffff) == 75) {
                    cursor = 0;
                } else if(isKeyPressedNow(4112)) {
                    cursor = (screenState == 5 ? slotCount - 2 : slotCount - 1);
                }
                // From the landing point the cursor walks backward past disabled entries until it
                // finds an enabled one, wrapping the same way.
                boolean found = false;
                while(!found)
                {
                    if((buttonFlags[cursor] & 0x80000000) != 0x80000000)
                    {
                        found = true;
                    } else {
                        cursor--;
                        if(cursor < scrollOffset)
                            scrollOffset--;
                        if(cursor < 0)
                        {
                            cursor = slotCount - 1;
                            scrollOffset = (0 > (slotCount - pageSize) ? 0 : slotCount - pageSize);
                        }
                    }
                }
            }
            needsRedraw = true;
        }

        // Compares the raw value, so only an entry with id 69 and no flag bits blocks normal
        // stepping.
        if(buttonFlags[cursor] == 69) return;

        // Steps up one entry, repeating while the entry is disabled or exactly 69; going below 0
        // wraps to the last slot with the page scrolled to the end.
        if(isKeyPressedNow(1028))
        {
            clearKeyState();
            boolean found = false;
            while(!found)
            {
                cursor--;
                if(cursor < scrollOffset)
                    scrollOffset--;
                if(cursor < 0)
                {
                    cursor = slotCount - 1;
                    scrollOffset = (0 > (slotCount - pageSize) ? 0 : slotCount - pageSize);
                }
                if((buttonFlags[cursor] & 0x80000000) == 0x80000000 || buttonFlags[cursor] == 69) {
                    found = false;
                } else {
                    found = true;
                }
            }
            needsRedraw = true;
        }
        // Steps down in the same way: scrollOffset grows once the cursor passes the last visible
        // row, and reaching slotCount wraps to index 0 with scrollOffset 0.
        if(isKeyPressedNow(2304))
        {
            clearKeyState();
            boolean found = false;
            while(!found)
            {
                cursor++;
                if(cursor > scrollOffset+pageSize-1)
                    scrollOffset++;
                if(cursor == slotCount)
                {
                    cursor = 0;
                    scrollOffset = 0;
                }
                if((buttonFlags[cursor] & 0x80000000) == 0x80000000 || buttonFlags[cursor] == 69) {
                    found = false;
                } else {
                    found = true;
                }
            }
            needsRedraw = true;
        }

        if(cursor != prevCursor) {
            selectRank(32);
        }
    }

    /**
     * Advances the fade by frameDelta and returns true only on the frame the fade reaches its end.
     */
    private static boolean updateTransition(boolean flag)
    {
        // A queued action with no fade running starts a fade-out, so the action takes effect only
        // when backgroundMode reaches 0.
        if(actionFlag != 0 && drawPhase == 0)
            drawPhase = -1;
        if(drawPhase > 0)
        {
            backgroundMode = backgroundMode + frameDelta;
            needsRedraw = true;
            // Clamped at 600: 580 plus a delta of 40 becomes 600 and ends the fade-in.
            if(backgroundMode > 600)
            {
                backgroundMode = 600;
                drawPhase = 0;
                return true;
            }
        }
        else
        if(drawPhase < 0)
        {
            backgroundMode = backgroundMode - frameDelta;
            needsRedraw = true;
            // At 0 the queued action runs. States switch through setState, while actions 2 and 3
            // change menuVisible and start a fade-in, so the menu changes while the screen is
            // fully faded.
            if(backgroundMode <= 0)
            {
                backgroundMode = 0;
                drawPhase = 0;
                if(actionFlag == 4)
                    setState(actionParam);
                else
                if(actionFlag == 1)
                    setState(3);
                else
                if(actionFlag == 2)
                {
                    menuVisible = true;
                    drawPhase = 1;
                } else
                if(actionFlag == 3)
                {
                    menuVisible = false;
                    drawPhase = 1;
                }
                // Cleared last, so the next call does not start another fade-out for the same
                // action.
                actionFlag = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the touch highlights and then the visible rows. Rows start at y 195 and step by 95.
     * Toggle entries show their on or off word at x 287, other entries show their text at x 591,
     * and a few ids use fixed positions.
     */
    public static void drawMenu(TileMap s)
    {
        String s1 = "";
        int y = 195;
        // Bit 0 of stateFlags selects the five-button layout with a backdrop and heading;
        // otherwise eight buttons are checked.
        if((stateFlags & 1) != 0)
        {
            if(spriteSheets[55] != null)
                spriteSheets[55].drawFrame(screenGraphics, 44, 0, 400, 240, 0, 0, 0);
            s.setColorIndex(0);
            s.drawText(screenGraphics, Game.getString2(69).toUpperCase(), 40, 144, Graphics.LEFT | Graphics.TOP);
        }
        if((stateFlags & 1) != 0)
            buttonCount = 5;
        else
            buttonCount = 8;
        // MenuLayout.buttonCount bounds this loop, and each index has its own touch box; index 6
        // has none.
        for(int i = 0; i < buttonCount; i++)
        {
            if(i < 3)
            {
                // The first three boxes stack at x 230, 95 pixels apart, so index 2 sits at y 378;
                // a pressed box is filled red (0xFF0000).
                if(isPressedIn(230, 188 + i * 95, 111, 51))
                {
                    screenGraphics.setColor(16711680);
                    fillRect(screenGraphics, 230, 188 + i * 95, 111, 51);
                }
            } else
            if(i == 3 || i == 4)
            {
                // Boxes 3 to 5 are skipped while their entry is disabled, so a disabled button
                // never shows a press.
                if((buttonFlags[i] & 0x80000000) != 0x80000000 && isPressedIn(417, 30 + (i - 3) * 93, 346, 51))
                {
                    screenGraphics.setColor(16711680);
                    fillRect(screenGraphics, 417, 30 + (i - 3) * 93, 346, 51);
                }
            } else
            if(i == 5)
            {
                if((buttonFlags[i] & 0x80000000) != 0x80000000 && isPressedIn(603, 224, 162, 51))
                {
                    screenGraphics.setColor(16711680);
                    fillRect(screenGraphics, 603, 224, 162, 51);
                }
            } else
            if(i == 7)
            {
                if(isPressedIn(558, 329, 206, 51))
                {
                    screenGraphics.setColor(16711680);
                    fillRect(screenGraphics, 558, 329, 206, 51);
                }
            }
        }

        // Shows at most pageSize rows, and the index wraps modulo slotCount: scrollOffset 3 and
        // row 2 with 4 slots give entry 1.
        for(int i = 0; i < (slotCount < pageSize ? slotCount : pageSize); i++)
        {
            int x = (scrollOffset + i) % slotCount;
            int k = 0;
            int id = buttonFlags[x] & 0xfffffff;
            // Id 46 moves the row position back to 43, so it and the rows after it are drawn from
            // the top.
            if(id == 46)
                y = 43;
            if(x >= 0)
            {
                String s2 = Game.getString2(buttonFlags[x] & 0xfffffff);
                // Disabled entries use colour 3. The selected row keeps the current colour unless
                // it is highlighted. Other rows use 0, or 4 when highlighted.
                if((buttonFlags[x] & 0x80000000) == 0x80000000)
                    s.setColorIndex(3);
                else
                if(i + scrollOffset == cursor)
                {
                    if((buttonFlags[x] & 0x20000000) == 0x20000000)
                        s.setColorIndex(4);
                } else
                {
                    s.setColorIndex(0);
                    if((buttonFlags[x] & 0x20000000) == 0x20000000)
                        s.setColorIndex(4);
                }
                switch(id)
                {
                // Toggle ids set k and s1 so the row shows the on word (34) or off word (35)
                // instead of its name; only k being positive matters below.
                case 30:
                    k = flagA ? 253 : 376;
                    s1 = flagA ? Game.getString2(34) : Game.getString2(35);
                    break;

                // Ids 71 and 73 are drawn at fixed spots and then continue, which skips both the
                // shared draw and the y step, so the next row reuses this y.
                case 71:
                    if((stateFlags & 1) != 0)
                    {
                        if(i + scrollOffset != cursor)
                            s.setColorIndex(0);
                        s.drawText(screenGraphics, s2, 600, 136, Graphics.HCENTER | Graphics.TOP);
                    } else
                    {
                        if(i + scrollOffset != cursor)
                            s.setColorIndex(0);
                        s.drawText(screenGraphics, s2, 662, 341, Graphics.HCENTER | Graphics.TOP);
                    }
                    s.setColorIndex(0);
                    continue;

                case 73:
                    if(i + scrollOffset != cursor)
                        s.setColorIndex(0);
                    s.drawText(screenGraphics, s2, 683, 238, Graphics.HCENTER | Graphics.TOP);
                    s.setColorIndex(0);
                    continue;

                case 91:
                    k = dirtyFlagD ? 253 : 376;
                    s1 = dirtyFlagD ? Game.getString2(34) : Game.getString2(35);
                    break;

                case 291:
                    k = flagZ ? 253 : 376;
                    s1 = flagZ ? Game.getString2(34) : Game.getString2(35);
                    break;

                default:
                    break;
                }
                if(k > 0)
                    s.drawText(screenGraphics, s1, 287, y + 7, Graphics.HCENTER | Graphics.TOP);
                else
                    s.drawText(screenGraphics, s2, 591, y, Graphics.HCENTER | Graphics.TOP);
                s.setColorIndex(0);
            }
            y += 95;
        }
    }

    /**
     * Draws every entry upper-cased at x i, starting at y j and stepping by l + k, with anchor i1.
     * When the list moves to the second column, i becomes 421 and y restarts at 36. secondColumn
     * is cleared at the end so the next call starts in the first column.
     */
    public static void drawItemList(TileMap s, int i, int j, int k, int l, int i1)
    {
        int l1 = j;
        int step = l + k;
        for(int i2 = 0; i2 < colorPalette.length; i2++)
        {
            int j2 = i2;
            if(i2 >= 0)
            {
                String s1;
                // Toggle ids get their on or off word appended to the name.
                if((buttonFlags[j2] & 0xfffffff) == 91)
                    s1 = Game.getString2(91) + " " + (dirtyFlagD ? Game.getString2(34) : Game.getString2(35));
                else
                if((buttonFlags[j2] & 0xfffffff) == 291)
                    s1 = Game.getString2(291) + " " + (flagZ ? Game.getString2(34) : Game.getString2(35));
                else
                if((buttonFlags[j2] & 0xfffffff) == 30)
                    s1 = Game.getString2(30) + " " + (flagA ? Game.getString2(34) : Game.getString2(35));
                else
                    s1 = Game.getString2(buttonFlags[j2] & 0xfffffff);
                String s2 = s1.toUpperCase();
                s.setText(s2, null);
                int k2 = TileMap.columns;
                int l2 = TileMap.rows;
                // The selected row only triggers drawSelectionPulse and sets no colour, so it
                // draws in colour 0, which the previous row's reset left behind.
                if((buttonFlags[j2] & 0x80000000) == 0x80000000)
                    s.setColorIndex(3);
                else
                if(i2 + scrollOffset == cursor)
                    drawSelectionPulse();
                else
                {
                    s.setColorIndex(0);
                    if((buttonFlags[j2] & 0x20000000) == 0x20000000)
                        s.setColorIndex(4);
                }
                // Bit 30 adds an icon right-aligned at x 779; iconDrawn keeps the result of the
                // most recent icon draw.
                if((buttonFlags[j2] & 0x40000000) == 0x40000000)
                    iconDrawn = stopped.drawIcon(screenGraphics, logoImage, 779, l1 + 2, Graphics.RIGHT | Graphics.TOP);
                // On the primary list a non-zero save value picks backdrop frame value + 4, drawn
                // at i + 245 beside the row, so save value 2 gives frame 6.
                if(activeItems == colorPalette && GameSaveData.getSaveValue(j2) != 0)
                    spriteSheets[55].drawFrame(screenGraphics, GameSaveData.getSaveValue(j2) + 4, 0, i + 245, l1 + 30, 0, 0, 0);
                s.drawText(screenGraphics, s1, i + 4, l1 + 4, i1);
                s.setColorIndex(0);
            }
            l1 += step;
            // after the fourth entry the list continues in a second column
            if(j2 >= 3 && !secondColumn)
            {
                secondColumn = true;
                i = 421;
                l1 = 36;
            }
        }
        secondColumn = false;
    }

    /**
     * Acts only on screen state 19. It gives each enabled entry a 192x48 touch box in a two-column
     * grid with rows 70 apart. A held box starts a three-step flash on that entry by setting
     * enemyCount to 3 and menuMode to its index.
     */
    private static void drawSelectionPulse()
    {
        if(screenState == 19)
        {
            int col = 0, x = 36, top = 166;
            for(int n = 0; n < colorPalette.length; n++)
            {
                // Entries from 4 on sit in the right column at x 418, counting from top 26, so
                // entry 5 is at y 96, while left entry 2 is at y 306.
                if(n >= 4 && col == 0)
                {
                    x = 418;
                    top = 26;
                    col = 1;
                }
                if(col == 0)
                {
                    if((buttonFlags[n] & 0x80000000) != 0x80000000 && isPressedIn(x, top + n * 70, 192, 48))
                    {
                        screenGraphics.setColor(16711680);
                        fillRect(screenGraphics, x, top + n * 70, 192, 48);
                    }
                    if((buttonFlags[n] & 0x80000000) != 0x80000000 && isHeldIn(x, top + n * 70, 192, 48))
                    {
                        enemyCount = 3;
                        loadProgress = n;
                    }
                } else
                {
                    if((buttonFlags[n] & 0x80000000) != 0x80000000 && isPressedIn(x, top + (n - 4) * 70, 192, 48))
                    {
                        screenGraphics.setColor(16711680);
                        fillRect(screenGraphics, x, top + (n - 4) * 70, 192, 48);
                    }
                    if((buttonFlags[n] & 0x80000000) != 0x80000000 && isHeldIn(x, top + (n - 4) * 70, 192, 48))
                    {
                        enemyCount = 3;
                        loadProgress = n;
                    }
                }
            }

            // The flash draws black, red and black over successive calls, one step per call, and
            // stops at 0.
            if(enemyCount > 0)
            {
                col = 0;
                x = 36;
                top = 166;
                if(loadProgress >= 4)
                {
                    x = 418;
                    top = 26;
                    col = 1;
                }
                if(col == 0)
                {
                    if(enemyCount == 3)
                    {
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, x, top + loadProgress * 70, 192, 48);
                    }
                    if(enemyCount == 2)
                    {
                        screenGraphics.setColor(16711680);
                        fillRect(screenGraphics, x, top + loadProgress * 70, 192, 48);
                    }
                    if(enemyCount == 1)
                    {
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, x, top + loadProgress * 70, 192, 48);
                    }
                } else
                {
                    if(enemyCount == 3)
                    {
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, x, top + (loadProgress - 4) * 70, 192, 48);
                    }
                    if(enemyCount == 2)
                    {
                        screenGraphics.setColor(16711680);
                        fillRect(screenGraphics, x, top + (loadProgress - 4) * 70, 192, 48);
                    }
                    if(enemyCount == 1)
                    {
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, x, top + (loadProgress - 4) * 70, 192, 48);
                    }
                }
                enemyCount--;
                if(enemyCount < 0)
                    enemyCount = 0;
            }
        }
    }

    /**
     * Opens dialog type 2 over items, which becomes menuItems and is edited in place; the title is
     * text 46.
     */
    private static void beginSlotScreen(int items[], int slot, boolean flag)
    {
        menuMode = 2;
        backAllowed = true;
        menuItems = items;
        lastKey = 46;
        loadText = Game.getString2(46);
        cameraX = 0;
        ammo = items.length;
        cameraX = 3;
        // In alternateMode the last entry is enabled and counted; otherwise it is disabled and
        // left out of ammo, so 4 items give ammo 3.
        if(alternateMode)
            menuItems[ammo - 1] &= 0x7fffffff;
        else
        {
            menuItems[ammo - 1] |= 0x80000000;
            ammo--;
        }

        currentLabel = loadText;
        spriteSheets[1].setColorIndex(1);
        // Text wraps at 738 pixels, and cameraX becomes textWidths[0] times the line height, so 3
        // and 20 give 60.
        textWidths = spriteSheets[1].wrapText(currentLabel, 738, false);

        cameraY = textWidths[0] * spriteSheets[1].getLineHeight();
        needsRedraw = true;
    }

    /**
     * Opens dialog type 0 with text key and no back action; dialogActive keeps handleInput from
     * moving the menu cursor.
     */
    private static void beginTextScreen(int key, boolean flag)
    {
        flagV = true;
        menuMode = 0;
        backAllowed = false;
        lastKey = key;
        loadText = currentLabel = Game.getString2(key);
        spriteSheets[1].setColorIndex(1);

        textWidths = spriteSheets[1].wrapText(currentLabel, 738, false);
        cameraY = textWidths[0] * spriteSheets[1].getLineHeight();

        needsRedraw = true;
    }

    /**
     * Opens dialog type 1: timer goes into cameraY, flag becomes backAllowed, and ammo is fixed at
     * 2.
     */
    private static void beginLoadScreen(int key, int timer, boolean flag)
    {
        flagV = true;
        menuMode = 1;
        backAllowed = flag;
        lastKey = key;
        loadText = Game.getString2(key);
        cameraX = timer;

        ammo = 2;
        currentLabel = loadText;
        spriteSheets[1].setColorIndex(1);
        textWidths = spriteSheets[1].wrapText(currentLabel, 738, false);
        cameraY = textWidths[0] * spriteSheets[1].getLineHeight();

        needsRedraw = true;
    }

    /**
     * Walks records made of a count byte followed by that many values read with readShort; value 0
     * is the record kind. Kind 93 loads a waypoint, kinds 6 and 28 create the player brain, and
     * every other kind creates a unit in group.
     */
    static void loadScript(byte[] data, int group)
    {
        try {
            int k = 0;
            while(k < data.length)
            {
                // A count byte of 0 gives an empty array, so values[0] throws and the catch ends
                // parsing there.
                int l = k++;
                short values[] = new short[data[l] & 0xff];

                for(int i1 = 0; i1 < values.length; i1++)
                {
                    values[i1] = readShort(data, k);
                    k += 2;
                }

                short kind;
                switch(kind = values[0])
                {
                case 93:
                    SpriteData.register(values);
                    break;

                case 6:
                case 28:
                    // The same brain is stored as both activeScene and Unit.player; a finished
                    // stage sets flag 0x40 on it, otherwise 0xc0.
                    activeScene = Unit.player = (PlayerCharacter)PlayerCharacter.createInSlot(kind, group, values);
                    if(isCurrentStageDone())
                        activeScene.setFlags(0x40);
                    else
                        activeScene.setFlags(0xc0);
                    break;

                default:
                    Unit.createUnitOfKind(kind, group, values);
                    break;
                }
            }

        } catch(Exception exception) { }
        // Runs after the catch, so units created before a parse failure are still updated for the
        // group.
        Unit.drawAll(group);
    }

    public static void openScreen(int i)
    {
        showScreen(i, false);
    }

    /**
     * Negative ids do nothing. Otherwise any active enemy and any running cinematic are cleared
     * first. If flag is set, i is already the cinematic index; if not, findCinematic maps it. A
     * negative result leaves no cinematic playing.
     */
    public static void showScreen(int i, boolean flag)
    {
        if(i < 0)
        {
            return;
        } else
        {
            if(Unit.activeEnemy != null)
            {
                Unit.clearAll(1);
                Unit.activeEnemy.state = 0;
                Unit.activeEnemy.interrupted = 0;
                Unit.activeEnemy = null;
            }
            if(activeMessage != null)
            {
                activeMessage.end();
                activeMessage = null;
            }
            int j;
            if(flag)
                j = i;
            else
                j = Cinematic.indexOf(i);
            if(j >= 0)
            {
                // A target that is dying or dead is finished with die() before the cinematic
                // starts.
                if(activeScene != null && activeScene.target != null && (activeScene.target.isDying() || activeScene.target.isDead()))
                    activeScene.target.die();
                activeMessage = new Cinematic();
                activeMessage.play(j);
                activeMessage.begin();
            }
        }
    }

    /**
     * Clears frameCounter, audio and key state, drops the player, map and cinematic, and resets
     * the world. Sprites and units are rebuilt from dataBuffer when one is held, and then the
     * level restarts in state 10.
     */
    public static void resetGame()
    {
        frameCounter = 0;
        abortPending();
        clearKeyState();
        if(activeScene != null)
            activeScene.release();
        Unit.player = null;
        activeScene = null;
        activeDialog = null;
        activeMessage = null;
        Unit.resetWorld();
        if(dataBuffer != null)
        {
            // Sprites are loaded first, then the script records are loaded into group 0.
            loadLevelSprites();
            loadScript(dataBuffer, 0);
        }
        startLevel(false);
        setState(10);
    }

    /**
     * Reads a block only once; while its cache slot is non-null, later calls return at once.
     */
    private static void ensureBlockLoaded(int id)
    {
        if(cachedBlocks[id] != null)
            return;
        cachedBlocks[id] = readCompressedBlock(id);
    }

    /**
     * The bar is always at x 255 and 50 pixels high. It is steady red while enemyCount is 0 or
     * less, and black, red or black for counts 3, 2 and 1; the count is not changed here.
     */
    private static void drawHighlight(int x, int y, int width, int height)
    {
        if(enemyCount <= 0)
        {
            screenGraphics.setColor(16711680);
            fillRect(screenGraphics, 255, y, width, 50);
        }
        if(enemyCount > 0)
        {
            if(enemyCount == 3)
            {
                screenGraphics.setColor(0);
                fillRect(screenGraphics, 255, y, width, 50);
            }
            if(enemyCount == 2)
            {
                screenGraphics.setColor(16711680);
                fillRect(screenGraphics, 255, y, width, 50);
            }
            if(enemyCount == 1)
            {
                screenGraphics.setColor(0);
                fillRect(screenGraphics, 255, y, width, 50);
            }
        }
    }

    /**
     * Does nothing during a transition, while a cinematic plays or while a map is loaded. On a
     * finished stage it requests cue 2 unless slot 0 is already active, and an exception from that
     * check also leads to the request.
     */
    private static void tryResume()
    {
        if(isTransitionActive())
            return;
        if(activeMessage != null)
            return;
        if(activeDialog != null)
            return;
        if(isCurrentStageDone())
        {
            try {
                if(Entity.isActive(0))
                    return;
            } catch(Exception e) { }
            promptChoice(2);
            return;
        }
    }

    /**
     * Ignores cue 31 and does nothing with sound off. An idle slot 0 always gets the new cue. A
     * busy slot is restarted only under the test below, and otherwise the running cue keeps
     * playing. Any exception stops pending audio.
     */
    public static void selectRank(int instruction)
    {
        int priority = 100;
        if(instruction == 31)
            return;

        if(flagZ) {
            try {
                if(Entity.isActive(0)) {
                    int current = Entity.getActiveId(0);

                    // only interrupt the running sound for a more important one
                    if(animTable[current][0] > animTable[instruction][0] || soundStopped) {
                        Entity.cancelSlot(0);
                        lastChoice = instruction;
                        soundStopped = false;
                        Entity.startSlot(0, instruction, 1, priority, animTable[instruction][0]);
                        return;
                    }
                } else {
                    Entity.cancelSlot(0);
                    lastChoice = instruction;
                    soundStopped = false;
                    Entity.startSlot(0, instruction, 1, priority, animTable[instruction][0]);
                }
            } catch (Exception e) {
                abortPending();
            }
        }
    }

    /**
     * Cues 1, 13, 14 and 16 are never played here. While slot 0 is active and the last cue was 0
     * to 18, the new cue is dropped.
     */
    public static void promptChoice(int instruction)
    {
        if(instruction == 1 || instruction == 16 || instruction == 13 || instruction == 14) {
            return;
        }

        boolean skipInterrupt = false;
        try {
            if(Entity.isActive(0)) {
                if(lastChoice >= 0 && lastChoice <= 18) {
                    skipInterrupt = true;
                }
            }
        } catch (Exception e) {}

        // With music on, slot 0 is cancelled and lastChoice updated even when debugSkip stops the
        // new cue from starting.
        if(!skipInterrupt) {
            if(flagA) {
                Entity.cancelSlot(0);
                lastChoice = instruction;
                soundStopped = false;
                int priority = 100;
                int level = 1;
                int rank = instruction;
                if(!suspended) {
                    Entity.startSlot(0, rank, level, priority, 0);
                    Entity.flush();
                }
            }
        }
    }

    /**
     * Marks audio as stopped so selectRank will replace whatever slot 0 holds, then clears and
     * flushes slot 0.
     */
    public static void cancelPending()
    {
        soundStopped = true;
        Entity.cancelSlot(0);
        Entity.flush();
    }

    /**
     * Calls into Entity only when music or audio is on, but always sets soundStopped.
     */
    private static void abortPending()
    {
        if(flagA || flagB)
            cancelPending();
        soundStopped = true;
    }

    /**
     * After one vibration, requests are dropped until currentTime passes the stamp plus 200: a
     * vibration at 1000 allows the next one only after 1200.
     */
    private static void vibrate(int ms)
    {
        if(dirtyFlagD && lastVibrateTime < currentTime) {
            display.vibrate(ms);
            lastVibrateTime = currentTime + 200L;
        }
    }

    private static boolean isStageComplete(int id)
    {
        if(dirTable[id] == 1)
            return true;
        else
            return false;
    }

    static boolean isCurrentStageDone() {
        return isStageComplete(stage);
    }

    static boolean isCurrentStageActive()
    {
        if(dirTable[stage] == 2) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isFinalStage()
    {
        if(stage == 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Default enable flags for ids 0 to 63; id 48 is on only in stages 0 and 6.
     */
    private static boolean isStageUnlocked(int id)
    {
        switch(id)
        {
        case 0:
        case 1:
        case 2:
        case 5:
        case 6:
        case 7:
        case 8:
        case 14:
        case 17:
        case 19:
        case 21:
        case 22:
        case 24:
        case 27:
        case 28:
        case 29:
        case 55:
        case 56:
        case 59:
        case 61:
            return true;
        case 48:
            return stage == 0 || stage == 6;
        default:
            return false;
        }
    }

    /**
     * Resets all 64 flags to the defaults, then walks the same record format as loadScript. For
     * each record whose kind is not listed below, it sets the flag at index values[4], skipping
     * negative indices.
     */
    private static void loadStageFlags(byte[] data)
    {
        if(enabledFlags == null)
            enabledFlags = new boolean[64];
        for(int i = 0; i < 64; i++)
            enabledFlags[i] = isStageUnlocked(i);

        if(data == null)
            return;
        try {
            int i = 0;
            while(i < data.length)
            {
                int j = i++;

                short values[] = new short[data[j] & 0xff];
                for(int k = 0; k < values.length; k++)
                {
                    values[k] = readShort(data, i);
                    i += 2;
                }
                // Kinds in this list carry no flag; for other kinds, a record shorter than five
                // values, or an index of 64 or more, throws and ends the scan.
                switch(values[0])
                {
                case 1:
                case 2:
                case 7:
                case 8:
                case 11:
                case 93:
                case 94:
                case 95:
                case 96:
                    break;

                default:
                    if(values[4] >= 0)
                        enabledFlags[values[4]] = true;
                    break;
                }
            }
        } catch(Exception exception) { }
    }

    /**
     * Releases block stage + 1, drops the player and script data, clears the world, map and
     * cinematic, ends the session and stops audio.
     */
    private static void resetSession()
    {
        releaseBlock(0 + stage + 1);
        if(activeScene != null)
            activeScene.release();
        Unit.player = null;
        activeScene = null;
        dataBuffer = null;
        Unit.resetWorld();
        activeDialog = null;
        activeMessage = null;
        flagH = false;
        abortPending();
    }

    /**
     * Restarts the level as resetGame does, but without tearing down any state first.
     */
    static void flushSession()
    {
        startLevel(false);
    }
}
