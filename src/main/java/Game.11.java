/*
 * Runs a full-screen MIDP Canvas game as a set of screen handlers that all share static state.
 * Each handler takes a phase code: 0 enters the screen, 1 reads input and updates, 2 draws, 3
 * leaves, and 4/5 do handler-specific work. The handlers do not return a next screen. They call
 * setState, set fadeSteps/fadeMode and raise dialogs through beginLoadScreen, whose result comes
 * back later through updateRequested, lastKey and dialogChoice. The upgrade screen works on a
 * three-type, three-tier economy from costTable. Its budget is the value stored in GameSaveData
 * plus points still pending on screen, and Player limits are rebuilt from the number of tiers the
 * budget covers.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Static fields hold nearly all game state, so every handler and helper reads and writes the same
 * values no matter which instance is running.
 */
public final class Game extends Canvas implements Runnable {
    /**
     * Read in order as button ids by the intro screen, one per slot. Its length also sets how many
     * slots the two-column touch layout tests.
     */
    private static int[] intBuffer;
    /**
     * Upgrade-screen scratch, recreated on every entry: [0] the selected type row (0..2), [1] the
     * tier column (0..2), [2] points placed but not yet committed, [3] set to 1 once a point is
     * placed, [5] a wrapped target row with [4] flagging it, [7] set by key navigation, and [9] a
     * snapshot of cameraMode used to detect a change.
     */
    public static int[] itemsState;
    /**
     * A set high bit marks an entry that the cursor scan skips and that touch hit-tests ignore.
     */
    private static boolean screenLocked;
    public static boolean inputEnabled;
    private static int currentLevelType;
    private static boolean[] entityLoaded;
    public static byte[][][] levelLayers;
    public static int distanceTraveled;
    static int pointerX;
    static int pointerY;
    public static int offsetX;
    public static int offsetY;
    public static int limitX;
    public static int limitY;
    public static int mouseDragging;
    /**
     * Indexed [upgradeType][tier] with three tiers per type. Every affordability helper sums a row
     * from tier 0 upward, so costs are cumulative.
     */
    /**
     * The drawing size comes from Config. The message screen centres its text and sets its wrap
     * width from these values.
     */
    /**
     * Both tables are filled once in the constructor. They map Integer key codes to Integer action
     * numbers.
     */

    /**
     * Intro slot screen. Phase 0 builds the slot list and places the cursor, phase 1 handles touch
     * and key selection, phase 2 draws the units, and phase 3 clears them.
     */
    private static void handleIntroState(int state) {
        if (state == 0) {
            currentLevelType = 0;

            // Counts leading non-zero save values, stopping at the first zero or after ten. For
            // example, values 5, 3, 0 give currentLevelType 2.
            for (int ix = 0; ix < 10 && GameSaveData.getSaveValue(ix) != 0; ix++) {
                currentLevelType++;
            }
            setPendingAction(-2, -2, false);
            // The ten stage buttons, strings 238 to 247; the scan below places the cursor.
            setEntries(-1, dataTableB, 10);
            Unit.clearAll(1);
            loadScript(cachedBlocks[6], 1);

            // With at most one slot in use, releases every kind-0 extra unit that comes after the
            // first kind-2 one. compactExtra then closes the gaps left by the released units.
            if (currentLevelType <= 1) {
                int usedFlag = 0;

                for (int jx = 0; jx < Unit.extraCount; jx++) {
                    Unit stuff;
                    if ((stuff = Unit.effects2[jx]).kind2 == 2) {
                        usedFlag = 1;
                    } else if (usedFlag != 0 && stuff.kind2 == 0) {
                        stuff.release();
                    }
                }
                Unit.compactExtra();
            }
            // Adds a button for each slot from currentLevelType to 9 unless cheatEnabled[1] is
            // set.
            if (!cheatEnabled[1]) {
                for (int ixx = currentLevelType; ixx < 10; ixx++) {
                    removeItem(dataTableB[ixx], false);
                }
            }
            drawPhase = 1;
            backgroundMode = 0;
            needsRedraw = true;
            // Starting at -1 makes the first pass land on entry 0. Moving past the last visible
            // row scrolls by one: with maxVisible 4 and scrollOffset 0, cursor 4 raises
            // scrollOffset to 1. Reaching itemCount wraps both values back to 0.
            cursor = -1;
            // Advance to the first entry whose high bit (locked) is clear, scrolling as needed
            do {
                if (++cursor > scrollOffset + pageSize - 1) {
                    scrollOffset++;
                }

                if (cursor == slotCount) {
                    cursor = 0;
                    scrollOffset = 0;
                }
            } while ((buttonFlags[cursor] & 0x80000000) == Integer.MIN_VALUE);
            // The previous slot is recorded here so that later code can compare it with the new
            // selection.
            stateFlags |= 8;
            cursorIndex = stage;
        }
        if (state == 1) {
            // Slots 0..3 sit in a left column at x=36, y=166+i*70. From slot 4 on, the right
            // column starts at x=421, y=36+(i-4)*70, so slot 5 is at (421,106). Every hit box is
            // 192x48.
            boolean secondColumn = false;
            int buttonX = 36;
            int buttonY = 166;

            for (int i = 0; i < dataTableB.length; i++) {
                if (i >= 4 && !secondColumn) {
                    buttonX = 421;
                    buttonY = 36;
                    secondColumn = true;
                }

                if (!secondColumn) {
                    // A press only moves the highlight. The held test below commits the slot, then
                    // starts a 10-step fade and leaves through setState(3).
                    if ((buttonFlags[i] & 0x80000000) != Integer.MIN_VALUE
                            && isPressedIn(buttonX, buttonY + i * 70, 192, 48)) {
                        cursor = i;
                    }

                    if ((buttonFlags[i] & 0x80000000) != Integer.MIN_VALUE
                            && isHeldIn(buttonX, buttonY + i * 70, 192, 48)) {
                        selectRank(33);
                        cursor = i;
                        stage = i;
                        actionFlag = 1;

                        actionParam = 10;
                        transitionType = 1;
                        setState(3);
                    }
                } else {
                    if ((buttonFlags[i] & 0x80000000) != Integer.MIN_VALUE
                            && isPressedIn(buttonX, buttonY + (i - 4) * 70, 192, 48)) {
                        cursor = i;
                    }

                    if ((buttonFlags[i] & 0x80000000) != Integer.MIN_VALUE
                            && isHeldIn(buttonX, buttonY + (i - 4) * 70, 192, 48)) {
                        selectRank(33);
                        cursor = i;
                        stage = i;
                        actionFlag = 1;

                        actionParam = 10;
                        transitionType = 1;
                        setState(3);
                    }
                }
            }

            // A pending dialog result only restarts the background animation here; nothing else
            // reads it on this screen.
            if (actionPending) {
                actionPending = false;
                backgroundMode = 0;
                drawPhase = 1;
            }

            Unit.drawAll(1);

            // Key mask 49184 commits the highlighted slot. Key mask 65536, or the 105x105 box at
            // (695,433), sets menuAction 4 with a 5-step fade but no state change. Any other input
            // goes to handleInput.
            if (isKeyPressedNow(49184)) {
                selectRank(33);
                stage = cursor;
                actionFlag = 1;

                actionParam = 10;
                transitionType = 1;
                setState(3);
            } else if (!isKeyPressedNow(65536) && !isHeldIn(695, 433, 105, 105)) {
                handleInput();
            } else {
                selectRank(33);
                actionFlag = 4;

                actionParam = 5;
            }
            updateTransition(true);
        }

        if (state == 2 && !menuVisible) {
            Unit.sortAll(1);
        }

        if (state == 3) {
            enemyCount = 0;
            Unit.clearAll(1);
        }
    }

    /**
     * Returns the budget minus the cost of the first upToLevel tiers, excluding that tier itself.
     * With a row {2,3,5}, budget 4 and upToLevel 2, the result is 4-5 = -1, so it can be negative.
     */
    static int getAvailableAfterSpend(int upgradeType, int upToLevel) {
        int spent = 0;

        for (int i = 0; i < upToLevel; i++) {
            spent += costTable[upgradeType][i];
        }
        int budget = getBudget(upgradeType);
        return budget - spent;
    }

    /**
     * Types outside 0..2 start from 0. The pending on-screen points in itemsState[2] are added
     * only for the type currently selected in itemsState[0].
     */
    static int getBudget(int upgradeType) {
        int budget = 0;

        switch (upgradeType) {
            case 0:
                budget = GameSaveData.webAmmo;
                break;
            case 1:
                budget = GameSaveData.spiderPower;
                break;
            case 2:
                budget = GameSaveData.timeLimit;
                break;
            default:
                break;
        }

        // Points spent in the open upgrade screen count for the selected type
        if (upgradeType == itemsState[0]) {
            budget += itemsState[2];
        }
        return budget;
    }

    /**
     * True only when the budget covers the cumulative cost of all three tiers, unless
     * cheatEnabled[11] makes every check pass.
     */
    static boolean isFullyUnlocked(int upgradeType) {
        return canAffordUpgrade(upgradeType, 0)
                && canAffordUpgrade(upgradeType, 1)
                && canAffordUpgrade(upgradeType, 2);
    }

    /**
     * Required is the sum of tiers 0..upToLevel inclusive, one tier more than
     * getAvailableAfterSpend counts. cameraMode packs type*3+tier, so cameraMode 7 splits into
     * type 2, tier 1.
     */
    static boolean canAffordUpgrade(int upgradeType, int upToLevel) {
        if (cheatEnabled[11]) {
            return true;
        }
        int selectedType = GameSaveData.cameraMode / 3;
        int selectedTier = GameSaveData.cameraMode % 3;
        int budget = getBudget(upgradeType);
        int required = 0;
        for (int i = 0; i <= upToLevel; i++) {
            required += costTable[upgradeType][i];
        }
        if (upToLevel == 2) {
            if (upToLevel == selectedTier && selectedType == upgradeType && budget >= required) {
                return true;
            }
        }

        return budget >= required;
    }

    /**
     * Unpacks a flat index the same way as cameraMode. For example, 5 means type 1, tier 2.
     */
    static boolean hasPerk(int upgradeIndex) {
        return canAffordUpgrade(upgradeIndex / 3, upgradeIndex % 3);
    }

    /**
     * Adds tier costs until the running total passes the budget and returns that total. The result
     * is therefore the cost of the next tier boundary, or the full row once all tiers are covered.
     * With {2,3,5}: budget 4 gives 5, and budget 10 gives 10.
     */
    static int getCumulativeCost(int upgradeType) {
        int total = 0;

        int budget = getBudget(upgradeType);

        for (int i = 0; i < 3; i++) {
            total += costTable[upgradeType][i];

            if (budget < total) {
                break;
            }
        }
        return total;
    }

    /**
     * Returns the tier whose cumulative cost equals the budget exactly, or -1 when the budget
     * falls between boundaries. With {2,3,5}, budget 5 gives 1 and budget 4 gives -1.
     */
    private static int findCurrentLevelIndex(int upgradeType) {
        int budget = getBudget(upgradeType);
        int total = 0;

        for (int i = 0; i < 3; i++) {
            if ((total += costTable[upgradeType][i]) == budget) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts the tiers whose cumulative cost stays within the budget, giving 0..3. With {2,3,5}
     * and budget 4 the count is 1. ammoBonuses and timeBonuses are indexed by this count, so they
     * need four entries.
     */
    static int countAffordableTiers(int upgradeType) {
        int budget = getBudget(upgradeType);
        int tiers = 0;
        int total = 0;

        for (; tiers < 3; tiers++) {
            if ((total += costTable[upgradeType][tiers]) > budget) {
                break;
            }
        }
        return tiers;
    }

    /**
     * Upgrade screen. The same code serves state 7 and other states. Outside state 7 it saves
     * progress on exit and returns through a back button. In state 7 it may leave only when no
     * points are pending.
     */
    private void handleUpgradeState(int state) {
        if (state == 0) {
            if (currentState == 7) {
                setPendingAction(-2, -1, false);
            } else {
                setPendingAction(-1, -2, false);
            }
            mouseDragging = 0;
            Unit.clearAll(1);
            loadScript(cachedBlocks[8], 1);

            drawPhase = 1;
            backgroundMode = 0;
            needsRedraw = true;
            // Pending points and selection start at zero on every entry, so points left
            // uncommitted from an earlier visit are not carried over.
            itemsState = new int[10];
        }

        if (state == 3) {
            if (currentState != 7) {
                GameSaveData.saveProgress(true);
            }
            Unit.clearAll(1);
        }

        if (state == 1) {
            // Without a pending dialog result this runs the interactive pass. With one, the else
            // branch applies the dialog outcome instead.
            if (!actionPending) {
                Unit.paused = true;

                Unit.drawAll(1);
                Unit.paused = false;

                // Snapshots of the previous row and column. The hit tests compare against them so
                // the sound plays only when the selection really changes.
                prevSelection = itemsState[1];
                hoverSlot = itemsState[0];

                // Each row i is 140 pixels below the previous one. A row has an icon box at x=460
                // that starts dragging, then three tier boxes at x=531, 614 and 679 that pick
                // column 0, 1 or 2. The first matching box ends the scan.
                for (int i = 0; i < 3; i++) {
                    if (isPressedIn(460, 16 + i * 140, 80, 80)) {
                        itemsState[0] = i;
                        itemsState[1] = 0;

                        if (hoverSlot != itemsState[0]) {
                            selectRank(33);
                        }
                        // mouseDragging is 1 on a press and 2 while held. Both are cleared when
                        // the type has nothing left to unlock.
                        mouseDragging = 1;

                        if (isFullyUnlocked(itemsState[0])) {
                            mouseDragging = 0;
                        }
                        break;
                    }
                    if (isHeldIn(460, 16 + i * 140, 80, 80)) {
                        itemsState[0] = i;
                        itemsState[1] = 0;

                        mouseDragging = 2;

                        if (isFullyUnlocked(itemsState[0])) {
                            mouseDragging = 0;
                        }
                        break;
                    }
                    if (isPressedIn(531, 16 + i * 140, 83, 89)) {
                        itemsState[0] = i;
                        itemsState[1] = 0;

                        if (prevSelection != itemsState[1] || hoverSlot != itemsState[0]) {
                            selectRank(32);
                        }
                        break;
                    }
                    if (isHeldIn(531, 16 + i * 140, 83, 89)) {
                        itemsState[0] = i;
                        itemsState[1] = 0;
                        break;
                    }
                    if (isPressedIn(614, 59 + i * 140, 63, 86)) {
                        itemsState[0] = i;
                        itemsState[1] = 1;

                        if (prevSelection != itemsState[1] || hoverSlot != itemsState[0]) {
                            selectRank(32);
                        }
                        break;
                    }
                    if (isHeldIn(614, 59 + i * 140, 63, 86)) {
                        itemsState[0] = i;
                        itemsState[1] = 1;
                        break;
                    }
                    if (isPressedIn(679, 20 + i * 140, 80, 80)) {
                        itemsState[0] = i;
                        itemsState[1] = 2;

                        if (prevSelection != itemsState[1] || hoverSlot != itemsState[0]) {
                            selectRank(32);
                        }
                        break;
                    }
                    if (isHeldIn(679, 20 + i * 140, 80, 80)) {
                        itemsState[0] = i;
                        itemsState[1] = 2;
                        break;
                    }
                    // This is reached only for rows where no box matched, so a press turns into
                    // the held state after one row. Having no bonus points left always cancels
                    // dragging.
                    if (mouseDragging == 1) {
                        mouseDragging = 2;
                    }

                    if (GameSaveData.bonusCount <= 0) {
                        mouseDragging = 0;
                    }
                }

                done:
                {
                    // Key navigation runs only when the confirm mask 16416 is neither pressed nor
                    // down and nothing is being dragged. Otherwise the else branch spends points.
                    if (!units(16416) && !isSoftKeyDown(16416) && mouseDragging == 0) {
                        if (isKeyPressedNow(4112)) {
                            selectRank(32);
                            clearKeyState();
                            // Adding 3 before the modulo keeps the wrap non-negative: column 0
                            // moved left becomes 2.
                            itemsState[1] -= 1;
                            itemsState[1] = (itemsState[1] + 3) % 3;
                            itemsState[7] = 1;

                            needsRedraw = true;
                        } else if (isKeyPressedNow(8256)) {
                            selectRank(32);
                            clearKeyState();
                            itemsState[1] += 1;
                            itemsState[1] = itemsState[1] % 3;
                            itemsState[7] = 1;

                            needsRedraw = true;
                        } else if (isKeyPressedNow(1028)) {
                            selectRank(32);
                            clearKeyState();
                            // Up and down do not change the row directly. They store the wrapped
                            // target in [5] and raise [4] for other code to act on.
                            itemsState[5] = itemsState[0];
                            itemsState[5] -= 1;
                            itemsState[5] = (itemsState[5] + 3) % 3;
                            itemsState[4] = 1;

                            itemsState[7] = 1;
                            needsRedraw = true;
                        } else if (isKeyPressedNow(2304)) {
                            selectRank(32);
                            clearKeyState();
                            itemsState[5] = itemsState[0];
                            itemsState[5] += 1;
                            itemsState[5] = itemsState[5] % 3;
                            itemsState[4] = 1;

                            itemsState[7] = 1;
                            needsRedraw = true;
                        }
                    } else {
                        boolean softKeyDown = isSoftKeyDown(16416);
                        int upgradeType = itemsState[0];
                        int totalCost = 0;

                        for (int tier = 0; tier < 3; tier++) {
                            totalCost += costTable[upgradeType][tier];
                        }

                        int budget = getBudget(itemsState[0]);
                        // The points still missing to reach the next tier boundary. With {2,3,5}
                        // and budget 4, getCumulativeCost gives 5, so remaining is 1.
                        int remaining = getCumulativeCost(itemsState[0]) - budget;

                        // When the key is held down or the drag is in state 2, points are still
                        // short, and the type is not complete, placing stops. If some points are
                        // pending, dialog 284 is raised to confirm them.
                        if ((softKeyDown || mouseDragging == 2) && remaining > 0
                                && (GameSaveData.bonusCount > 0 || itemsState[3] == 1)
                                && !isFullyUnlocked(itemsState[0])) {
                            if (itemsState[2] > 0) {
                                beginLoadScreen(284, 3, false);
                                menuVisible = true;

                                drawPhase = 1;
                                backgroundMode = 0;
                            }
                            mouseDragging = 0;
                            break done;
                        }

                        // Moves one bonus point into the pending count. The budget was read before
                        // the increment, so the point is taken back when the budget already
                        // exceeds the whole row. cheatEnabled[4] leaves bonusCount unchanged.
                        if (GameSaveData.bonusCount > 0) {
                            itemsState[2] += 1;

                            if (budget > totalCost) {
                                itemsState[2] -= 1;
                                break done;
                            }

                            if (!cheatEnabled[4]) {
                                GameSaveData.bonusCount -= 1;
                            }
                            remaining -= 1;
                            itemsState[3] = 1;

                            // Reaching a boundary opens the confirm dialog at once. Flat index 8
                            // (type 2, tier 2) uses dialog 284 with argument 0, and every other
                            // boundary uses 309.
                            if (remaining == 0) {
                                int upgradeIndex;
                                if ((upgradeIndex = itemsState[0] * 3 + findCurrentLevelIndex(itemsState[0])) != 8) {
                                    beginLoadScreen(309, 3, false);
                                } else {
                                    beginLoadScreen(284, 0, false);
                                }
                                menuVisible = true;

                                drawPhase = 1;
                                backgroundMode = 0;
                                clearKeyState();
                            }
                        }
                        needsRedraw = true;
                    }
                    // Snapshot cameraMode so that a change made below plays sound 33.
                    itemsState[9] = GameSaveData.cameraMode;

                    boolean selectTier = false;

                    // Only the tier-2 column that can be afforded, or index 8 when wasFlagged is
                    // set, is written back to cameraMode as type*3+tier. For example, row 1 column
                    // 2 stores 5.
                    if (itemsState[1] == 2) {
                        if (canAffordUpgrade(itemsState[0], itemsState[1])) {
                            selectTier = true;
                        }
                    }

                    if (GameSaveData.wasFlagged && itemsState[0] * 3 + itemsState[1] == 8) {
                        selectTier = true;
                    }

                    if (selectTier) {
                        GameSaveData.cameraMode = itemsState[0] * 3 + itemsState[1];
                    }

                    if (itemsState[9] != GameSaveData.cameraMode) {
                        selectRank(33);
                    }
                }

                // In state 7 the back action just re-enters the same state, and only while nothing
                // is pending. The pending action shown depends on whether points are pending.
                if (currentState == 7) {
                    if (itemsState[2] == 0) {
                        if (isKeyPressedNow(65536) || isHeldIn(695, 433, 105, 47)) {
                            selectRank(33);
                            setState(currentState);
                        }
                    }
                    setPendingAction(itemsState[2] != 0 ? -1 : -2, -1, false);
                } else if (isKeyPressedNow(32768) || isHeldIn(0, 433, 105, 47)) {
                    selectRank(33);

                    // The sleep blocks the calling thread for half a second before the screen
                    // changes.
                    try {
                        Thread.sleep(500L);
                    } catch (Exception ignored) {
                    }

                    // Without flag 0x10 the screen fades out to state 3; with it, it jumps
                    // straight to state 21.
                    if ((stateFlags & 0x10) == 0) {
                        actionParam = 10;
                        transitionType = 1;
                        setState(3);
                    } else {
                        setState(21);
                    }
                }
                updateTransition(true);
            } else {
                actionPending = false;
                backgroundMode = 0;
                drawPhase = 1;

                // When lastAction is 0, the tier bonus for the current type is added straight to
                // ammo or time left. Both maxima are then rebuilt from the number of affordable
                // tiers.
                if (menuMode == 0) {
                    if (itemsState[0] == 0) {
                        activeScene.health += bonusThresholds[countAffordableTiers(0)];
                        PlayerCharacter.blockedTicks = PlayerCharacter.defaultLevels[GameSaveData.unlockLevel] + bonusThresholds[countAffordableTiers(0)];
                    } else if (itemsState[0] == 2) {
                        GameSaveData.phaseTimer += bonusCosts[countAffordableTiers(2)];
                        PlayerCharacter.lastTicks = 800 + bonusCosts[countAffordableTiers(2)];
                    }
                    PlayerCharacter.blockedTicks = PlayerCharacter.defaultLevels[GameSaveData.unlockLevel] + bonusThresholds[countAffordableTiers(0)];
                    PlayerCharacter.lastTicks = 800 + bonusCosts[countAffordableTiers(2)];
                    return;
                }

                // Choice 1 of dialog 284/309 commits the pending points through addToCounter; any
                // other choice returns them to bonusCount. Both paths clear the pending count.
                if (lastKey == 284 || lastKey == 309) {
                    if (cameraX == 1) {
                        GameSaveData.addToCounter(itemsState[0], itemsState[2]);
                    } else {
                        GameSaveData.bonusCount += itemsState[2];
                    }
                    itemsState[2] = 0;
                    itemsState[3] = 0;
                    int tier;

                    // itemsState[2] is already 0 here, so findCurrentLevelIndex sees only the
                    // stored budget. The tier message appears only when that budget lands exactly
                    // on a tier boundary.
                    if (cameraX == 1 && (tier = findCurrentLevelIndex(itemsState[0])) != -1) {
                        beginTextScreen(slotCosts[itemsState[0]][tier], false);
                        menuVisible = true;

                        drawPhase = 1;
                        backgroundMode = 0;
                        mouseDragging = 0;
                    }
                    PlayerCharacter.blockedTicks = PlayerCharacter.defaultLevels[GameSaveData.unlockLevel] + bonusThresholds[countAffordableTiers(0)];
                    PlayerCharacter.lastTicks = 800 + bonusCosts[countAffordableTiers(2)];
                    return;
                }
            }
        }

        // A forced redraw draws the units once into offscreenGraphics, then points screenGraphics
        // back at backBuffer with a full-screen clip. Every frame then draws backgroundImage and
        // the units on top.
        if (state == 2) {
            Unit.paused = true;
            if (needsRedraw || forceRedraw) {
                if (!menuVisible) {
                    screenGraphics = offscreenGraphics;
                    Unit.sortAll(1);
                    screenGraphics = null;
                    screenGraphics = backBuffer;
                    setClip(screenGraphics, 0, 0, screenWidth, screenHeight, true);
                }
                needsRedraw = false;
            }
            screenGraphics.drawImage(backgroundImage, 0, 0, 0);
            Unit.sortAll(1);
            Unit.paused = false;
        }

        if (cheatEnabled[4]) {
            // Bit 512 of the clock flips every 512 ms, which makes the banner blink.
            if ((System.currentTimeMillis() & 512L) != 0L) {
                spriteSheets[1].setColorIndex(5);
                spriteSheets[1].drawText(screenGraphics, "CHEAT MAX COINS", 400, 20, 17);
                spriteSheets[1].setColorIndex(0);
            }
        }
        // Phase 4 drops held keys and sends a synthetic release for key code 53.
        if (state == 4) {
            clearKeyState();
            keyReleased(53);
        }
    }

    /**
     * Text screen. Phase 0 picks string 106 when flag 32 is set, or otherwise 330 plus the current
     * level, and wraps it to the screen width minus 20. Phase 1 moves on to state 12 on the
     * confirm mask or a pointer release. Phase 2 draws the text centred with a blinking prompt.
     */
    private static void handleMessageState(int state) {
        if (state == 0) {
            setPendingAction(-1, -1, false);

            if ((stateFlags & 32) != 0) {
                currentLabel = getString2(106);
            } else {
                currentLabel = getString2(330 + GameSaveData.unlockLevel);
            }
            textWidths = spriteSheets[1].wrapText(currentLabel, screenWidth - 20, false);

            drawPhase = 0;
            cancelPending();
        }

        if (state == 1) {
            if (isKeyPressedNow(16416) || isPointerReleased(0)) {
                selectRank(33);
                setState(12);
            }
        }

        if (state == 2) {
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);

            spriteSheets[1].setColorIndex(0);
            spriteSheets[1].drawWrappedText(screenGraphics, currentLabel,
                    textWidths, screenWidth >> 1, screenHeight >> 1, 0, 999, 17, -1, false);
            spriteSheets[1].endBatch();

            if ((System.currentTimeMillis() & 512L) != 0) {
                spriteSheets[1].setColorIndex(0);
                spriteSheets[1].drawText(screenGraphics, getString2(38), 400, 385, 17);
            }
        }
    }

    /**
     * Phase 0 raises dialog 28. Phase 1 always moves to state 4 on its first update, and applies
     * the answer first when one is already pending.
     */
    private static void handleResultState(int state) {
        if (state == 0) {
            setPendingAction(-1, -1, false);
            beginLoadScreen(28, 1, false);
            menuVisible = true;

            drawPhase = 1;
            backgroundMode = 0;
        }

        if (state == 1) {
            if (actionPending) {
                actionPending = false;

                if (lastKey == 28) {
                    // Choice 1 turns music, sound and effects on together, and any other choice
                    // turns all three off. vibrationEnabled is not changed here.
                    if (cameraX == 1) {
                        flagA = true;
                        flagZ = true;
                        flagB = true;
                    } else {
                        flagA = false;
                        flagZ = false;
                        flagB = false;
                    }
                }
            }
            setState(4);
        }

        if (state == 2) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 800, 480);
            screenGraphics.drawImage(backgroundImage, 0, 0, 0);
        }
    }

    /**
     * Phase 1 turns the first matching key mask into a dialog code: 21, 32, 23, 24, 25 or 26, or 0
     * when no key matches. Once selectOption reports true, the screen moves to state 5.
     */
    private static void handleDialogState(int state) {
        if (state == 0) {
            setPendingAction(-1, -1, false);
            cancelPending();
            stopped.open(getString2(36), 0);
        }

        if (state == 1) {
            int key = 0;

            if (isKeyPressedNow(1028)) {
                key = 21;
            } else if (isKeyPressedNow(2304)) {
                key = 32;
            } else if (isKeyPressedNow(4112)) {
                key = 23;
            } else if (isKeyPressedNow(8256)) {
                key = 24;
            } else if (isKeyPressedNow(49184)) {
                key = 25;
            } else if (isKeyPressedNow(65536)) {
                key = 26;
            }
            boolean closed;

            if (closed = stopped.selectOption(key)) {
                setState(5);
            }
        }

        if (state == 2) {
            stopped.draw(screenGraphics);
        }

        // Phases 4 and 5 only hide and show the dialog. Its contents and selection stay as they
        // were.
        if (state == 4) {
            stopped.setVisible(false);
        }
        if (state == 5) {
            stopped.setVisible(true);
        }
    }

    /**
     * The arguments arrive as Object and are cast here, so anything other than a MIDlet and a
     * Display fails with ClassCastException.
     */
    Game(Object midletObject, Object displayObject) {
        instance = this;
        threadState = -1;
        flagN = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;

        setFullScreenMode(true);

        keyToDirMap = new Hashtable();
        (cacheTable = new Hashtable()).put(new Integer(48), new Integer(6));
        cacheTable.put(new Integer(49), new Integer(7));
        cacheTable.put(new Integer(50), new Integer(1));
        cacheTable.put(new Integer(51), new Integer(9));
        cacheTable.put(new Integer(52), new Integer(3));
        cacheTable.put(new Integer(53), new Integer(5));
        cacheTable.put(new Integer(54), new Integer(4));
        cacheTable.put(new Integer(55), new Integer(13));
        cacheTable.put(new Integer(56), new Integer(2));
        cacheTable.put(new Integer(57), new Integer(15));
        cacheTable.put(new Integer(35), new Integer(17));
        cacheTable.put(new Integer(42), new Integer(16));

        // SWAP_SOFT_KEYS exchanges the actions 18 and 19 of the two soft keys, to suit devices
        // whose soft keys are reversed.
        if (Config.SWAP_SOFT_KEYS) {
            cacheTable.put(new Integer(Config.KEY_LEFT_SOFT), new Integer(18));
            cacheTable.put(new Integer(Config.KEY_RIGHT_SOFT), new Integer(19));
        } else {
            cacheTable.put(new Integer(Config.KEY_LEFT_SOFT), new Integer(19));
            cacheTable.put(new Integer(Config.KEY_RIGHT_SOFT), new Integer(18));
        }
        cacheTable.put(new Integer(Config.KEY_BACK), new Integer(24));
        // The centre key and the arrow keys go into a separate table with values 1-5.
        keyToDirMap.put(new Integer(Config.KEY_CENTER), new Integer(5));
        keyToDirMap.put(new Integer(Config.KEY_UP), new Integer(1));
        keyToDirMap.put(new Integer(Config.KEY_LEFT), new Integer(2));
        keyToDirMap.put(new Integer(Config.KEY_RIGHT), new Integer(3));
        keyToDirMap.put(new Integer(Config.KEY_DOWN), new Integer(4));

        // Both timestamps start at the same instant, so the first frame and the first idle
        // measurement begin together.
        lastFrameTime = idleTime = System.currentTimeMillis();

        screenState = 0;
        // currentState starts at -1, so checks such as currentState == 7 fail until a real state
        // is entered. skipRedraw starts true.
        currentState = -1;
        currentScreen = -1;
        paused = false;
        flagQ2 = true;

        frameCount = 0;

        fadeTimer = 0;
    }

    /**
     * Called by GloftTASM.destroyApp after it has saved the progress: ends the game loop as the
     * exit confirmations do, and run() then lets the MIDlet go.
     */
    void shutdown() {
        threadState = -1;
    }
}
