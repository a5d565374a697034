/*
 * Runs a main-menu screen on a Canvas, and also provides a pixel-scaling helper and a cheat/debug
 * overlay; all state lives in static fields that every method shares. handleStage is driven by a
 * stage number. Stage 0 builds the menu entries, loads the script and restores the saved
 * selection. Stage 1 turns hover and tap regions into a selected index and synthetic key presses,
 * then acts on the chosen entry. Stage 2 redraws the off-screen buffer when it is dirty and paints
 * highlights and tap-flash feedback, and stage 3 stores the selection.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all instances and static methods share one copy of the menu, input,
 * scaling and rendering state.
 */
public final class Game extends Canvas implements Runnable {
    /**
     * Slot 0 carries this menu's selection from stage 3 to the next stage 0; stage 1 resets slot 1
     * to 0 when entry 69 is chosen.
     */
    /**
     * Each entry keeps an item id in its low 28 bits (read with mask 0xFFFFFFF), and a set top bit
     * marks the entry as hidden. entryCount bounds the used part, and visibleCount is the size of
     * the window that starts at scrollOffset.
     */
    /**
     * Geometry the lookup tables were last built for; scaleImage compares against these four
     * values to decide whether to rebuild.
     */
    private static int cachedSrcWidth;
    private static int cachedSrcHeight;
    private static int cachedDstWidth;
    private static int cachedDstHeight;
    /**
     * Per-destination column and row lookups into the source; they must be at least as long as the
     * largest dstWidth and dstHeight passed to scaleImage.
     */
    private static short[] xMap;
    private static short[] yMap;
    /**
     * srcRowOffsets[y] is the start of source row yMap[y] (multiplied by srcStride), and
     * dstRowOffsets[y] is y times the destination width.
     */
    private static int[] srcRowOffsets;
    private static int[] dstRowOffsets;
    /**
     * Key bits for the current frame. A tap in stage 1 writes 49184 into both this and heldKeys,
     * so the isKeyPressedNow(49184) check later in the same update activates the selected entry.
     */
    private static int wideSrcWidth;
    private static int wideSrcHeight;
    private static int wideDstWidth;
    private static int wideDstHeight;
    /**
     * Counts down a three-frame tap flash. Stage 1 sets it to 3, and stage 2 draws black at 3, red
     * at 2 and black at 1, then decrements it and clamps it at 0.
     */
    private static int flashCounter;
    /**
     * One flag per cheat. drawDebugOverlay lists these against cheatNames and reads index 14 for
     * unit outlines; stage 0 reads index 1.
     */
    private static boolean[] extraFlags;
    private static int lastSelectedIndex;
    /**
     * Bit flags. Stage 0 reads 0x8 to restore currentSlot and then clears bits 0x01, 0x02, 0x08,
     * 0x10 and 0x20; choosing entry 267 sets 0x2.
     */
    /**
     * Requests a redraw of the units into the off-screen buffer on the next stage 2. alwaysRedraw
     * forces that redraw every frame, and forceRedraw is folded into this flag once.
     */
    /**
     * Target of the drawing helpers; stage 2 points it at bufferGraphics while units draw, then
     * back at screenGraphics for the overlays.
     */
    /**
     * Off-screen image copied to the screen every frame in stage 2; bufferGraphics draws into it.
     */

    // Nearest-neighbour scaling of a pixel buffer; pixels whose map entries coincide are written in pairs.
    static void scaleImage(int[] src, int[] dst, int srcStride, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        // A 480x200 source is copied unscaled and the method returns early. The copy moves
        // srcWidth * srcHeight elements, so it treats the source as tightly packed.
        if (srcWidth == 480 && srcHeight == 200) {
            System.arraycopy(src, 0, dst, 0, srcWidth * srcHeight);
            return;
        }
        // A padded source wider than 680 pixels is first reduced to a fixed 480x200 target.
        // dstWidth and dstHeight are then replaced with 480 and 200, so the general pass below
        // also runs at that size.
        if (srcStride != srcWidth && srcWidth > 680) {
            for (int x = 0; x < 240; x++) {
                Game.xMap[x] = (short) (x * srcWidth / 480);
            }
            for (int y = 0; y < 100; y++) {
                Game.yMap[y] = (short) (y * srcHeight / 200);
                Game.srcRowOffsets[y] = Game.yMap[y] * srcStride;
                Game.dstRowOffsets[y] = y * 480;
            }
            Game.wideSrcWidth = srcWidth;
            Game.wideSrcHeight = srcHeight;
            Game.wideDstWidth = 480;
            Game.wideDstHeight = 200;
            // Uses the same pairing scheme as the general pass below, over 200 rows of 480
            // columns.
            for (int y = 0; y < 200; y++) {
                int srcRow = Game.srcRowOffsets[y];
                int dstRow = Game.dstRowOffsets[y];
                if (y < 199 && Game.yMap[y] == Game.yMap[y + 1]) {
                    int nextDstRow = Game.dstRowOffsets[y + 1];
                    for (int x = 0; x < 480 && x < Game.wideSrcWidth; x++) {
                        if (x < 479 && Game.xMap[x] == Game.xMap[x + 1]) {
                            int pixel = src[Game.xMap[x] + srcRow];
                            dst[x + 1 + dstRow] = pixel;
                            dst[x + dstRow] = pixel;
                            dst[x + 1 + nextDstRow] = pixel;
                            dst[x + nextDstRow] = pixel;
                            x++;
                        }
                        else {
                            int pixel = src[Game.xMap[x] + srcRow];
                            dst[x + dstRow] = pixel;
                            dst[x + nextDstRow] = pixel;
                        }
                    }
                    y++;
                    // Stops once the row counter passes the source height stored above.
                    if (y > Game.wideSrcHeight) {
                        break;
                    }
                }
                else {
                    for (int x = 0; x < 480; x++) {
                        if (x < 479 && Game.xMap[x] == Game.xMap[x + 1]) {
                            int pixel = src[Game.xMap[x] + srcRow];
                            dst[x + 1 + dstRow] = pixel;
                            dst[x + dstRow] = pixel;
                            x++;
                        }
                        else {
                            dst[x + dstRow] = src[Game.xMap[x] + srcRow];
                        }
                    }
                }
            }
            // The replaced size also feeds the cache check below, so the tables are rebuilt for
            // 480x200 before the general pass.
            dstWidth = Game.wideDstWidth;
            dstHeight = Game.wideDstHeight;
        }
        // rebuild the lookup tables only when the geometry changed
        if (Game.cachedSrcWidth != srcWidth || Game.cachedSrcHeight != srcHeight || Game.cachedDstWidth != dstWidth || Game.cachedDstHeight != dstHeight) {
            for (int x = 0; x < dstWidth; x++) {
                // Integer division truncates, so sampling takes the source column at or below each
                // position. Scaling 240 columns to 480 gives xMap[x] = x / 2, that is 0, 0, 1, 1,
                // 2, 2 and so on.
                Game.xMap[x] = (short) (x * srcWidth / dstWidth);
            }
            for (int y = 0; y < dstHeight; y++) {
                Game.yMap[y] = (short) (y * srcHeight / dstHeight);
                // Source rows are addressed by srcStride rather than srcWidth, so padding at the
                // end of each source row is skipped.
                Game.srcRowOffsets[y] = Game.yMap[y] * srcStride;
                // The destination is written as a packed buffer whose stride is dstWidth.
                Game.dstRowOffsets[y] = y * dstWidth;
            }
        }
        // The cache values are stored on every call, even when the tables were already current.
        Game.cachedSrcWidth = srcWidth;
        Game.cachedSrcHeight = srcHeight;
        Game.cachedDstWidth = dstWidth;
        Game.cachedDstHeight = dstHeight;
        for (int y = 0; y < dstHeight; y++) {
            int srcRow = Game.srcRowOffsets[y];
            int dstRow = Game.dstRowOffsets[y];
            // When the next row samples the same source row, both destination rows are filled in
            // one pass and y advances an extra step. With a 2x vertical scale, every second row is
            // handled this way.
            if (y < dstHeight - 1 && Game.yMap[y] == Game.yMap[y + 1]) {
                int nextDstRow = Game.dstRowOffsets[y + 1];
                for (int x = 0; x < dstWidth; x++) {
                    // Adjacent columns that share a source column get the same pixel. With both
                    // axes doubled, each source pixel fills a 2x2 block from a single read.
                    if (x < dstWidth - 1 && Game.xMap[x] == Game.xMap[x + 1]) {
                        int pixel = src[Game.xMap[x] + srcRow];
                        dst[x + 1 + dstRow] = pixel;
                        dst[x + dstRow] = pixel;
                        dst[x + 1 + nextDstRow] = pixel;
                        dst[x + nextDstRow] = pixel;
                        // Skips the column already filled.
                        x++;
                    }
                    else {
                        int pixel = src[Game.xMap[x] + srcRow];
                        dst[x + dstRow] = pixel;
                        dst[x + nextDstRow] = pixel;
                    }
                }
                // Skips the row already filled through nextDstRow.
                y++;
            }
            else {
                // Single-row case, where only horizontal pairs are merged.
                for (int x = 0; x < dstWidth; x++) {
                    if (x < dstWidth - 1 && Game.xMap[x] == Game.xMap[x + 1]) {
                        int pixel = src[Game.xMap[x] + srcRow];
                        dst[x + 1 + dstRow] = pixel;
                        dst[x + dstRow] = pixel;
                        x++;
                    }
                    else {
                        dst[x + dstRow] = src[Game.xMap[x] + srcRow];
                    }
                }
            }
        }
    }

    // Draws the cheat menu, or the cheat marker and unit outlines over the game screen.
    private static void drawDebugOverlay() {
        // The cheat list covers the whole 800x480 area and returns early, so no in-game markers
        // are drawn with it.
        if (Game.debugMode) {
            final TileMap font = Game.spriteSheets[1];
            Game.screenGraphics.setColor(0);
            fillRect(Game.screenGraphics, 0, 0, 800, 480);
            for (int idx = 0; idx < Game.cheatNames.length; idx++) {
                // Rows are 40 pixels apart starting at y = 10, so cheat index 3 draws at y = 130.
                int y = idx * 40 + 10;
                String name = Game.cheatNames[idx];
                String label;
                // Enabled cheats are labelled in red (setColor uses the low 24 bits, 0xFF0000) and
                // disabled ones in white.
                if (Game.cheatEnabled[idx]) {
                    label = new StringBuffer().append(name).append("->Enable").toString();
                    Game.screenGraphics.setColor(-65536);
                }
                else {
                    label = new StringBuffer().append(name).append("->Disable").toString();
                    Game.screenGraphics.setColor(-1);
                }
                font.drawText(Game.screenGraphics, label, 10, y, 6);
                // An asterisk just left of the label marks the cheat under the cursor.
                if (idx == Game.cheatIndex) {
                    drawChar('*', 3, y + 2, 6);
                }
            }
            // Bit 0x200 of the millisecond clock flips every 512 ms, so the exit hint blinks with
            // a period of about one second.
            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                Game.screenGraphics.setColor(-1);
                drawString("Press '0' to Exit", 400, 460, 3);
            }
            return;
        }
        // Outside the cheat list, a red asterisk blinks at the top right on the same 512 ms cycle
        // while cheats are active.
        if (Game.cheatsActive && (System.currentTimeMillis() & 0x200L) != 0L) {
            Game.screenGraphics.setColor(-65536);
            drawChar('*', 795, 10, 24);
        }
        // With cheat flag 14 on, every active unit of kind 95 or 94 gets a yellow outline.
        if (Game.cheatEnabled[14]) {
            for (int idx = 0; idx < Unit.unitCount; idx++) {
                final Unit unit = Unit.allUnits[idx];
                // Kind 95 holds four corner points in stats[6] to stats[13] as x/y pairs, joined
                // in order and closed back to the first.
                if (unit.kind2 == 95) {
                    int x1 = unit.toScreenX(unit.stats[6], false);
                    int y1 = unit.toScreenY(unit.stats[7], false);
                    int x2 = unit.toScreenX(unit.stats[8], false);
                    int y2 = unit.toScreenY(unit.stats[9], false);
                    int x3 = unit.toScreenX(unit.stats[10], false);
                    int y3 = unit.toScreenY(unit.stats[11], false);
                    int x4 = unit.toScreenX(unit.stats[12], false);
                    int y4 = unit.toScreenY(unit.stats[13], false);
                    Game.screenGraphics.setColor(-256);
                    drawLine(Game.screenGraphics, x1, y1, x2, y2);
                    drawLine(Game.screenGraphics, x2, y2, x3, y3);
                    drawLine(Game.screenGraphics, x3, y3, x4, y4);
                    drawLine(Game.screenGraphics, x4, y4, x1, y1);
                }
                else if (unit.kind2 == 94) {
                    // Kind 94 uses bounds as left, top, right, bottom; drawRect gets the
                    // screen-space differences as width and height.
                    int left = unit.toScreenX(unit.bounds[0], true);
                    int top = unit.toScreenY(unit.bounds[1], true);
                    int right = unit.toScreenX(unit.bounds[2], true);
                    int bottom = unit.toScreenY(unit.bounds[3], true);
                    Game.screenGraphics.setColor(-256);
                    drawRect(Game.screenGraphics, left, top, right - left, bottom - top);
                }
            }
        }
    }

    /**
     * Looks up the first entry whose id (low 28 bits) equals itemKey; if none matches, nothing
     * changes. Otherwise it marks that entry and adjusts the kind-42 units that hold a row number
     * in stats[8].
     */
    private static void removeItem(final int itemKey) {
        int newRow = -1;
        for (int idx = 0; idx < Game.slotCount; ++idx) {
            if ((Game.buttonFlags[idx] & 0xFFFFFFF) == itemKey) {
                newRow = idx;
                break;
            }
        }
        if (newRow == -1) {
            return;
        }
        removeItem(itemKey, true);
        Unit effect2 = null;
        for (int idx2 = 0; idx2 < Unit.extraCount; ++idx2) {
            effect2 = Unit.effects2[idx2];
            // Kind-42 units on the matched row get flag 131072, as does the unit stored right
            // after them. Units on later rows have their row number lowered by one: after removing
            // row 3, a unit on row 5 moves to row 4.
            if (effect2.kind2 == 42) {
                if (effect2.stats[8] == newRow) {
                    effect2.setFlags(131072);
                    // Reads one slot past idx2, so a kind-42 unit on the matched row is expected
                    // to be followed by a companion unit in effects2.
                    Unit.effects2[idx2 + 1].setFlags(131072);
                }
                else if (effect2.stats[8] > newRow) {
                    final Unit unit = effect2;
                    --unit.stats[8];
                }
            }
        }
        // Runs once after the scan, whether or not any unit was flagged.
        Unit.compactExtra();
    }

    /**
     * The stage checks are separate ifs. Stage 0 sets up the menu, 3 keeps the selection and
     * clears units, 1 handles input and dialogs, and 2 draws.
     */
    private void handleStage(final int stage) {
        if (stage == 0) {
            Game.flagI = false;
            // Rebuilds the entries from menuTable; optional entries are then removed or marked
            // below, depending on feature state and save data.
            setEntries(0, Game.colorPalette, 9);
            setPendingAction(-1, -2, false);
            // Restarts the fade with direction 1 from step 0 and requests a full redraw.
            Game.drawPhase = 1;
            Game.backgroundMode = 0;
            Game.needsRedraw = true;
            // Bit 0x8 is read before the mask below clears it, so currentSlot is restored from
            // savedSlot once per time the bit is set.
            if ((Game.stateFlags & 0x8) != 0x0) {
                Game.stage = Game.cursorIndex;
            }
            // Clears bits 0x01, 0x02, 0x08, 0x10 and 0x20 (the complement of 0xFFFFFFC4),
            // including the 0x2 that entry 267 sets.
            Game.stateFlags &= 0xFFFFFFC4;
            Unit.clearAll(1);
            loadScript(Game.cachedBlocks[1], 1);
            // With the first feature off, entries 63 and 66 are both removed; with only the second
            // off, just 66 is removed. The tap handlers in stage 1 shift indices 3 to 6 by the
            // same rule.
            if (!stopped.isFirstFeatureEnabled()) {
                removeItem(63);
                removeItem(66);
            }
            else if (!stopped.isSecondFeatureEnabled()) {
                removeItem(66);
            }
            // In modes 3 and 13, a choice prompt for 18 is raised unless slot 0 is in use and at
            // stage 18.
            if ((Game.currentState == 3 || Game.currentState == 13) && (!Entity.isActive(0) || Entity.getActiveId(0) != 18)) {
                promptChoice(18);
            }
            // Entry 268 is marked with false when save value 0 is zero and cheat flag 1 is off;
            // stage 1 acts on 268 only while isMarked(268) is false.
            if (GameSaveData.getSaveValue(0) == 0 && !Game.cheatEnabled[1]) {
                removeItem(268, false);
            }
            // Starts before the first row so the loop lands on the first visible entry. It scrolls
            // the window one step each time the index passes the window's bottom, and wraps to row
            // 0 with scroll reset when it reaches entryCount. At least one entry must be visible,
            // or the loop never exits.
            Game.cursor = -1;
            // entries with the top bit set are hidden and skipped
            do {
                if (++Game.cursor > Game.scrollOffset + Game.pageSize - 1) {
                    ++Game.scrollOffset;
                }
                if (Game.cursor == Game.slotCount) {
                    Game.cursor = 0;
                    Game.scrollOffset = 0;
                }
            } while ((Game.buttonFlags[Game.cursor] & 0x80000000) == Integer.MIN_VALUE);
            // The index found above is replaced by the selection saved in stage 3; what the scan
            // leaves behind is the scroll offset.
            Game.cursor = Game.keyBuffer[0];
            Game.stateFlags &= 0xFFFFFFF7;
        }
        // Stores the selection for the next stage 0 and zeroes the flash counter.
        if (stage == 3) {
            Game.keyBuffer[0] = Game.cursor;
            Unit.clearAll(1);
            Game.flashCounter = 0;
        }
        if (stage == 1) {
            // A dialog has finished; its id and result choose the action, and the fade restarts
            // either way.
            if (Game.actionPending) {
                Game.actionPending = false;
                Game.backgroundMode = 0;
                Game.drawPhase = 1;
                // Dialog 39 answered with 1 writes progress and settings, waits one second, sets
                // runState to -1 and skips the transition update.
                if (Game.lastKey == 39 && Game.cameraX == 1) {
                    GameSaveData.saveProgress(true);
                    GameSaveData.saveSettings(true);
                    try {
                        Thread.sleep(1000L);
                    }
                    catch (Exception ex) {}
                    Game.threadState = -1;
                    return;
                }
                // Dialog 42 answered with 1 switches to slot 0 with a fresh empty save, reloads
                // it, saves settings and switches to state 18.
                if (Game.lastKey == 42 && Game.cameraX == 1) {
                    Game.stage = 0;
                    GameSaveData.createEmptySave();
                    GameSaveData.loadProgress(false);
                    GameSaveData.saveSettings(true);
                    setState(18);
                    return;
                }
            }
            else {
                // Hover checks run in order, and later matches overwrite earlier ones. Entry 2's
                // region counts only while its top bit is clear. The index for the region at
                // 417,25 is 5 with both features on, 4 with only the first, and 3 otherwise.
                if (Game.isPressedIn(31, 143, 249, 51)) {
                    Game.cursor = 0;
                }
                if (Game.isPressedIn(32, 343, 166, 51)) {
                    Game.cursor = 1;
                }
                if ((Game.buttonFlags[2] & 0x80000000) != Integer.MIN_VALUE && Game.isPressedIn(219, 280, 165, 51)) {
                    Game.cursor = 2;
                }
                if (stopped.isFirstFeatureVisible() && Game.isPressedIn(409, 166, 171, 105)) {
                    Game.cursor = 3;
                }
                if (stopped.isSecondFeatureEnabled() && Game.isPressedIn(414, 343, 161, 51)) {
                    Game.cursor = 4;
                }
                if (Game.isPressedIn(417, 25, 345, 51)) {
                    if (stopped.isFirstFeatureVisible() && stopped.isSecondFeatureEnabled()) {
                        Game.cursor = 5;
                    }
                    else if (stopped.isFirstFeatureVisible()) {
                    	Game.cursor = 4;
                    }
                    else {
                    	Game.cursor = 3;
                    }
                }
                if (Game.isPressedIn(596, 382, 169, 51)) {
                    if (stopped.isFirstFeatureVisible() && stopped.isSecondFeatureEnabled()) {
                        Game.cursor = 6;
                    }
                    else if (stopped.isFirstFeatureVisible()) {
                    	Game.cursor = 5;
                    }
                    else {
                    	Game.cursor = 4;
                    }
                }
                // A tap selects the same index as hovering, starts the three-frame flash, plays
                // sound 33 and writes key code 49184, so the activation check below treats the tap
                // as a key press. This first region also pauses for 500 ms.
                if (Game.isHeldIn(31, 143, 249, 51)) {
                	Game.flashCounter = 3;
                    selectRank(33);
                    try {
                        Thread.sleep(500L);
                    }
                    catch (Exception ex2) {}
                    Game.cursor = 0;
                    Game.blockCount = 49184;
                    Game.heldKeys = 49184;
                }
                if (Game.isHeldIn(32, 343, 166, 51)) {
                	Game.flashCounter = 3;
                    selectRank(33);
                    Game.cursor = 1;
                    Game.blockCount = 49184;
                    Game.heldKeys = 49184;
                }
                if ((Game.buttonFlags[2] & 0x80000000) != Integer.MIN_VALUE && Game.isHeldIn(219, 280, 165, 51)) {
                	Game.flashCounter = 3;
                    selectRank(33);
                    Game.cursor = 2;
                    Game.blockCount = 49184;
                    Game.heldKeys = 49184;
                }
                if (stopped.isFirstFeatureVisible() && Game.isHeldIn(409, 166, 171, 105)) {
                	Game.flashCounter = 3;
                    selectRank(33);
                    Game.cursor = 3;
                    Game.blockCount = 49184;
                    Game.heldKeys = 49184;
                }
                if (stopped.isSecondFeatureEnabled() && Game.isHeldIn(414, 343, 161, 51)) {
                	Game.flashCounter = 3;
                    selectRank(33);
                    Game.cursor = 4;
                    Game.blockCount = 49184;
                    Game.heldKeys = 49184;
                }
                if (Game.isHeldIn(417, 25, 345, 51)) {
                	Game.flashCounter = 3;
                    selectRank(33);
                    if (stopped.isFirstFeatureVisible() && stopped.isSecondFeatureEnabled()) {
                        Game.cursor = 5;
                    }
                    else if (stopped.isFirstFeatureVisible()) {
                    	Game.cursor = 4;
                    }
                    else {
                    	Game.cursor = 3;
                    }
                    Game.blockCount = 49184;
                    Game.heldKeys = 49184;
                }
                if (Game.isHeldIn(596, 382, 169, 51)) {
                	Game.flashCounter = 3;
                    selectRank(33);
                    if (stopped.isFirstFeatureVisible() && stopped.isSecondFeatureEnabled()) {
                        Game.cursor = 6;
                    }
                    else if (stopped.isFirstFeatureVisible()) {
                    	Game.cursor = 5;
                    }
                    else {
                    	Game.cursor = 4;
                    }
                    Game.blockCount = 49184;
                    Game.heldKeys = 49184;
                }
                // Only a change of selection marks the buffer dirty, so stage 2 redraws units just
                // when the highlight moves.
                if (Game.lastSelectedIndex != Game.cursor) {
                    Game.lastSelectedIndex = Game.cursor;
                    Game.needsRedraw = true;
                }
                // Units update and handleInput runs before the activation check reads key code
                // 49184.
                Unit.drawAll(1);
                handleInput();
                if (isKeyPressedNow(49184)) {
                    // Entries 99 and 267 both take action 1 to screen 10 with sub-state 1, and 267
                    // also sets stateFlags bit 0x2. Every other id goes through the chain below.
                    if ((Game.buttonFlags[Game.cursor] & 0xFFFFFFF) != 99 && (Game.buttonFlags[Game.cursor] & 0xFFFFFFF) != 267) {
                        if ((Game.buttonFlags[Game.cursor] & 0xFFFFFFF) == 62) {
                            // When fresh starts are allowed and the current slot's save value is
                            // zero, the start is deferred until stage 2 finishes the flash;
                            // otherwise dialog 42 asks for confirmation first.
                            if (Game.busy && GameSaveData.getSaveValue(Game.stage) == 0) {
                            	Game.flagI = true;
                            }
                            else {
                                Game.actionFlag = 2;
                                beginLoadScreen(42, 3, false);
                            }
                        }
                        else if ((Game.buttonFlags[Game.cursor] & 0xFFFFFFF) == 268) {
                            // Entry 268 does nothing while isMarked(268) is true.
                            if (!isMarked(268)) {
                            	Game.actionFlag = 4;
                            	Game.actionParam = 19;
                            }
                        }
                        else if ((Game.buttonFlags[Game.cursor] & 0xFFFFFFF) == 63) {
                        	Game.actionFlag = 4;
                        	Game.actionParam = 13;
                        }
                        else if ((Game.buttonFlags[Game.cursor] & 0xFFFFFFF) == 66) {
                            // Entry 66 cancels any pending action and hands off to
                            // stopped.launchSecondFeature instead of switching screens.
                            cancelPending();
                            stopped.launchSecondFeature();
                        }
                        else if ((Game.buttonFlags[Game.cursor] & 0xFFFFFFF) == 69) {
                        	Game.actionFlag = 4;
                        	Game.actionParam = 6;
                            // Choosing entry 69 also resets savedSelections[1] to 0.
                            Game.keyBuffer[1] = 0;
                        }
                        else if ((Game.buttonFlags[Game.cursor] & 0xFFFFFFF) == 71) {
                        	Game.actionFlag = 4;
                        	Game.actionParam = 11;
                        }
                        else if ((Game.buttonFlags[Game.cursor] & 0xFFFFFFF) == 73) {
                            Game.actionFlag = 4;
                            Game.actionParam = 12;
                        }
                        else if ((Game.buttonFlags[Game.cursor] & 0xFFFFFFF) == 75) {
                        	// Entry 75 opens dialog 39; its answer is handled by the
                        	// confirmPending branch above on a later update.
                        	Game.actionFlag = 2;
                            beginLoadScreen(39, 3, false);
                        }
                    }
                    else {
                    	Game.actionFlag = 1;
                        Game.actionParam = 10;
                        Game.transitionType = 1;
                        if ((Game.buttonFlags[Game.cursor] & 0xFFFFFFF) == 267) {
                            Game.stateFlags |= 0x2;
                        }
                    }
                }
            }
            // Runs on every update, including after a dialog result that did not return early.
            updateTransition(true);
        }
        if (stage == 2) {
            // forceRedraw is consumed here and folds into dirty for this frame only.
            if (Game.cameraLocked) {
                Game.needsRedraw = true;
                Game.cameraLocked = false;
            }
            if (Game.needsRedraw || Game.forceRedraw) {
                // When drawDisabled is set, dirty is still cleared, so the buffer keeps its
                // previous contents.
                if (!Game.menuVisible) {
                    // render the units into the off-screen buffer
                    Game.screenGraphics = Game.offscreenGraphics;
                    Unit.sortAll(1);
                    Game.screenGraphics = null;
                    // Units draw into the buffer; everything after this in the stage draws to the
                    // screen.
                    Game.screenGraphics = Game.backBuffer;
                }
                Game.needsRedraw = false;
            }
            // The buffer is copied every frame, even when nothing was redrawn, so the overlays
            // below always sit on a fresh copy.
            Game.screenGraphics.drawImage(Game.backgroundImage, 0, 0, 0);
            // Only the first hovered region in this order gets the red highlight; this order
            // differs from the hover checks in stage 1.
            if (Game.isPressedIn(31, 143, 249, 51)) {
                Game.screenGraphics.setColor(-65536);
                fillRect(Game.screenGraphics, 31, 143, 249, 51);
            }
            else if (Game.isHeldIn(31, 143, 249, 51)) {
                Game.screenGraphics.setColor(0);
                fillRect(Game.screenGraphics, 31, 143, 249, 51);
                Game.screenGraphics.setColor(-65536);
                fillRect(Game.screenGraphics, 31, 143, 249, 51);
            }
            else if (Game.isPressedIn(32, 343, 166, 51)) {
                Game.screenGraphics.setColor(-65536);
                fillRect(Game.screenGraphics, 32, 343, 166, 51);
            }
            else if (Game.isPressedIn(417, 25, 345, 51)) {
                Game.screenGraphics.setColor(-65536);
                fillRect(Game.screenGraphics, 417, 25, 345, 51);
            }
            else if (stopped.isFirstFeatureVisible() && Game.isPressedIn(409, 166, 171, 105)) {
                Game.screenGraphics.setColor(-65536);
                fillRect(Game.screenGraphics, 409, 166, 171, 105);
            }
            else if (stopped.isSecondFeatureEnabled() && Game.isPressedIn(414, 343, 161, 51)) {
                Game.screenGraphics.setColor(-65536);
                fillRect(Game.screenGraphics, 414, 343, 161, 51);
            }
            else if ((Game.buttonFlags[2] & 0x80000000) != Integer.MIN_VALUE && Game.isPressedIn(219, 280, 165, 51)) {
                Game.screenGraphics.setColor(-65536);
                fillRect(Game.screenGraphics, 219, 280, 165, 51);
            }
            else if (Game.isPressedIn(596, 382, 169, 51)) {
                Game.screenGraphics.setColor(-65536);
                fillRect(Game.screenGraphics, 596, 382, 169, 51);
            }
            // Tap flash for the selected entry. The id picks the region (69 at 417,25; 62 at
            // 32,343; 63 at 409,166; 66 at 414,343; 268 at 219,280; 75 at 596,382), and counter
            // values 3, 2 and 1 draw black, red and black.
            if ((Game.buttonFlags[Game.cursor] & 0xFFFFFFF) == 69 && Game.flashCounter > 0) {
                if (Game.flashCounter == 3) {
                    Game.screenGraphics.setColor(0);
                    fillRect(Game.screenGraphics, 417, 25, 345, 51);
                }
                else if (Game.flashCounter == 2) {
                    Game.screenGraphics.setColor(-65536);
                    fillRect(Game.screenGraphics, 417, 25, 345, 51);
                }
                else if (Game.flashCounter == 1) {
                    Game.screenGraphics.setColor(0);
                    fillRect(Game.screenGraphics, 417, 25, 345, 51);
                }
            }
            else if ((Game.buttonFlags[Game.cursor] & 0xFFFFFFF) != 267 && ((Game.buttonFlags[Game.cursor] & 0xFFFFFFF) != 99 || Game.flashCounter <= 0)) {
                if ((Game.buttonFlags[Game.cursor] & 0xFFFFFFF) == 62 && Game.flashCounter > 0) {
                    if (Game.flashCounter == 3) {
                        Game.screenGraphics.setColor(0);
                        fillRect(Game.screenGraphics, 32, 343, 166, 51);
                    }
                    else if (Game.flashCounter == 2) {
                        Game.screenGraphics.setColor(-65536);
                        fillRect(Game.screenGraphics, 32, 343, 166, 51);
                    }
                    else if (Game.flashCounter == 1) {
                        Game.screenGraphics.setColor(0);
                        fillRect(Game.screenGraphics, 32, 343, 166, 51);
                    }
                }
                else if (stopped.isFirstFeatureVisible() && (Game.buttonFlags[Game.cursor] & 0xFFFFFFF) == 63 && Game.flashCounter > 0) {
                    if (Game.flashCounter == 3) {
                        Game.screenGraphics.setColor(0);
                        fillRect(Game.screenGraphics, 409, 166, 171, 105);
                    }
                    else if (Game.flashCounter == 2) {
                        Game.screenGraphics.setColor(-65536);
                        fillRect(Game.screenGraphics, 409, 166, 171, 105);
                    }
                    else if (Game.flashCounter == 1) {
                        Game.screenGraphics.setColor(0);
                        fillRect(Game.screenGraphics, 409, 166, 171, 105);
                    }
                }
                else if (stopped.isSecondFeatureEnabled() && (Game.buttonFlags[Game.cursor] & 0xFFFFFFF) == 66 && Game.flashCounter > 0) {
                    if (Game.flashCounter == 3) {
                        Game.screenGraphics.setColor(0);
                        fillRect(Game.screenGraphics, 414, 343, 161, 51);
                    }
                    else if (Game.flashCounter == 2) {
                        Game.screenGraphics.setColor(-65536);
                        fillRect(Game.screenGraphics, 414, 343, 161, 51);
                    }
                    else if (Game.flashCounter == 1) {
                        Game.screenGraphics.setColor(0);
                        fillRect(Game.screenGraphics, 414, 343, 161, 51);
                    }
                }
                else if ((Game.buttonFlags[2] & 0x80000000) != Integer.MIN_VALUE && (Game.buttonFlags[Game.cursor] & 0xFFFFFFF) == 268 && Game.flashCounter > 0) {
                    if (Game.flashCounter == 3) {
                        Game.screenGraphics.setColor(0);
                        fillRect(Game.screenGraphics, 219, 280, 165, 51);
                    }
                    else if (Game.flashCounter == 2) {
                        Game.screenGraphics.setColor(-65536);
                        fillRect(Game.screenGraphics, 219, 280, 165, 51);
                    }
                    else if (Game.flashCounter == 1) {
                        Game.screenGraphics.setColor(0);
                        fillRect(Game.screenGraphics, 219, 280, 165, 51);
                    }
                }
                else if ((Game.buttonFlags[Game.cursor] & 0xFFFFFFF) == 75 && Game.flashCounter > 0) {
                    if (Game.flashCounter == 3) {
                        Game.screenGraphics.setColor(0);
                        fillRect(Game.screenGraphics, 596, 382, 169, 51);
                    }
                    else if (Game.flashCounter == 2) {
                        Game.screenGraphics.setColor(-65536);
                        fillRect(Game.screenGraphics, 596, 382, 169, 51);
                    }
                    else if (Game.flashCounter == 1) {
                        Game.screenGraphics.setColor(0);
                        fillRect(Game.screenGraphics, 596, 382, 169, 51);
                    }
                }
            }
            else if (Game.flashCounter == 3) {
                Game.screenGraphics.setColor(0);
                fillRect(Game.screenGraphics, 31, 143, 249, 51);
            }
            else if (Game.flashCounter == 2) {
                Game.screenGraphics.setColor(-65536);
                fillRect(Game.screenGraphics, 31, 143, 249, 51);
            }
            else if (Game.flashCounter == 1) {
                Game.screenGraphics.setColor(0);
                fillRect(Game.screenGraphics, 31, 143, 249, 51);
            }
            // A deferred start fires once the flash has run out. A tap sets the counter to 3,
            // three flash frames follow, and the state change comes on the frame after the counter
            // reaches 0.
            if (Game.flagI && Game.flashCounter == 0) {
                Game.flagI = false;
                setState(18);
            }
            // Clamped at 0 so an idle counter stays at 0.
            --Game.flashCounter;
            if (Game.flashCounter < 0) {
                Game.flashCounter = 0;
            }
            // A collision target of kind 1 is drawn on top, with a variant chosen from its
            // stats[11]. Values 63 or 66 give 1 while the region at 409,166 is hovered and 4
            // otherwise; any other value gives 0.
            if (!Game.menuVisible && Unit.collisionTarget != null && Unit.collisionTarget.kind2 == 1) {
                int drawCursor = 0;
                if (Unit.collisionTarget.stats[11] == 63 || Unit.collisionTarget.stats[11] == 66) {
                    if (stopped.isFirstFeatureVisible() && Game.isPressedIn(409, 166, 171, 105)) {
                        drawCursor = 1;
                    }
                    else {
                        drawCursor = 4;
                    }
                }
                Unit.collisionTarget.render(Game.screenGraphics, drawCursor, null);
            }
            // With the first feature off, frame 39 of sheet 55 is drawn over the region at
            // 409,166; with only the second feature off, frame 40 is drawn there instead.
            if (!stopped.isFirstFeatureEnabled()) {
                final TileMap bmpFont = Game.spriteSheets[55];
                bmpFont.drawFrame(Game.screenGraphics, 39, 0, 409, 166, 0, 0, 0);
            }
            else if (!stopped.isSecondFeatureEnabled()) {
                final TileMap bmpFont = Game.spriteSheets[55];
                bmpFont.drawFrame(Game.screenGraphics, 40, 0, 409, 166, 0, 0, 0);
            }
        }
    }
}
