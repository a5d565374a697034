/*
 * Runs two menu screens of a Canvas game, and all of its state lives in static fields. Each update
 * method takes a phase code. Phase 0 builds the screen: it clears units, loads a script block from
 * cachedBlocks and removes entries that don't apply. Phase 1 reads touch and keys, phase 2 draws,
 * and phase 3 clears or saves what the next visit needs. Input moves cursor, an index into
 * buttonFlags whose low 28 bits hold item ids. The chosen id then opens another screen, queues
 * work in actionFlag/actionParam, or changes state. Results come back on a later frame through
 * actionPending together with lastKey and cameraX.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable {
    /**
     * Shared drawing target for the helpers. The start-menu draw pass points it at
     * offscreenGraphics while units render, then back at backBuffer, so what it draws on depends
     * on where that pass is.
     */
    private static boolean isRunning = false;
    private static long lastTimeMs;

    /**
     * Only bit 0 is tested here. When set, the options menu removes or replaces items 46, 90, 71
     * and 73, shows 5 entries instead of 7, and goes back to state 7 instead of 5.
     */



    /**
     * Slot 2 keeps the start menu's cursor between visits: phase 3 saves it and phase 0 restores
     * it when it is non-zero.
     */
    /**
     * One word per menu entry. If the top bit is set, the touch tests skip that entry. The low 28
     * bits (mask 268435455, 0x0FFFFFFF) hold the item id that the confirm key compares. Example:
     * 0x8000005A is skipped for touch and reads as id 90.
     */
    /**
     * Index into buttonFlags of the highlighted entry; both touch and the confirm key act on it.
     */
    /**
     * Read together with lastKey and cameraX. Both methods clear it before acting, so each result
     * is handled on one frame. lastKey is compared with the same ids these methods pass to
     * beginLoadScreen and beginSlotScreen.
     */
    /**
     * In the start menu, a countdown for the flash on the last held entry. It is set to 3, drawn
     * black, red, black, and lowered by one per draw pass down to 0.
     */
    /**
     * Holds the URL-SUPPORT app property. Only the exact value "0" removes entry 105, which shifts
     * every later start-menu cursor index down by one.
     */
    /**
     * Set when entry 269 is confirmed; the start-menu draw pass turns it into setState(20) once
     * the flash countdown reaches 0.
     */


    /**
     * Options menu. Phase 1 returns as soon as a held toggle is handled, so that frame skips
     * updateTransition and the key checks.
     */
    private static void updateMenuState(int state) {


        if (state == 0) {


            setPendingAction(-2, -2, false);

            // The options list: three switches, difficulty, reset, credits and help; the cursor is kept
            // in keyBuffer[1], which the main menu clears on entry 69.
            setEntries(1, menuIconsE, 9);


            // clearAll runs before loadScript with the same argument 1, so units from the previous
            // screen are gone before the script block is loaded.
            Unit.clearAll(1);


            loadScript(cachedBlocks[3], 1);


            // Item 90 is dropped while busy is set, unless alternateMode is on.
            if (busy && !alternateMode) {


                removeItem(90, false);


            }


            // With bit 0 set, confirmFlag is cleared, which lets the phase 2 branch below call
            // sortAll. Items 46, 71 and 73 are removed and 90 is replaced.
            if ((stateFlags & 1) != 0) {


                confirmFlag = false;


                removeItem(46, false);


                replaceItem(90, 71);


                removeItem(71, true);


                removeItem(73, true);


            }


            // Same draw-field reset as the confirmed-action path below.
            drawPhase = 1;


            backgroundMode = 0;


            needsRedraw = true;


        }


        if (state == 3) {


            Unit.clearAll(1);


        }


        if (state == 1) {


            // The count must match the entries that exist. With bit 0 set it is 5, so indices 5
            // and 6 are never tested.
            if ((stateFlags & 1) != 0) {


                slotCount = 5;


            } else {


                slotCount = 7;


            }


            for (int index = 0; index < slotCount; index++) {


                // The first three entries are toggles at x 230, 111x51, stacked 95 px apart. Index
                // 2 spans y 378 to 429 (188 + 2*95 = 378).
                if (index < 3) {


                    // A press only moves the cursor. The held test below performs the toggle and
                    // then returns.
                    if (isPressedIn(230, 188 + (index * 95), 111, 51)) {


                        cursor = index;


                    }


                    if (isHeldIn(230, 188 + (index * 95), 111, 51)) {


                        cursor = index;


                        if (index == 0) {


                            cancelPending();


                            flagA = !flagA;


                            // flagA flips first; promptChoice then gets 15 when stateFlags bit 0
                            // is set and 18 otherwise.
                            if ((stateFlags & 1) != 0) {


                                promptChoice(15);


                                return;


                            }


                            promptChoice(18);


                            return;


                        }


                        if (index == 1) {


                            // The assignment inside the condition flips flagZ and tests the new
                            // value, so cancelPending runs only when it turns on.
                            if (flagZ = !flagZ) {


                                cancelPending();


                            }


                            selectRank(33);


                            return;


                        }


                        if (index == 2) {


                            selectRank(33);


                            // Same pattern: vibrate(300) runs only when dirtyFlagD becomes true,
                            // while settings are saved either way.
                            if (dirtyFlagD = !dirtyFlagD) {


                                vibrate(300);


                            }


                            GameSaveData.saveSettings(true);


                        }


                        return;


                    }


                } else if (index == 3 || index == 4) {
                    // Entries 3 and 4 sit at x 417, 95 px apart from y 30, so index 4 is at y 125.
                    // Entries with the top bit set cannot take the cursor.
                    if ((buttonFlags[index] & 0x80000000) != Integer.MIN_VALUE && isPressedIn(417, 30 + (index - 3) * 95, 346, 51)) {

                        cursor = index;

                    }

                    if ((buttonFlags[index] & 0x80000000) != Integer.MIN_VALUE && isHeldIn(417, 30 + (index - 3) * 95, 346, 51)) {

                        cursor = index;

                        // Holding stores 49184 in blockCount, the same value that isKeyPressedNow
                        // is asked about for confirm below; nothing is dispatched here.
                        blockCount = 49184;

                    }


                } else if (index == 5) {


                    // Fixed boxes for indices 5 and 6, reached only when itemCount is 7.
                    if ((buttonFlags[index] & 0x80000000) != Integer.MIN_VALUE && isPressedIn(603, 224, 162, 51)) {

                        cursor = index;

                    }


                    if ((buttonFlags[index] & 0x80000000) != Integer.MIN_VALUE && isHeldIn(603, 224, 162, 51)) {

                        cursor = index;

                        blockCount = 49184;
                    }


                } else if (index == 6) {


                    if ((buttonFlags[index] & 0x80000000) != Integer.MIN_VALUE && isPressedIn(558, 329, 206, 51)) {

                        cursor = index;

                    }

                    if ((buttonFlags[index] & 0x80000000) != Integer.MIN_VALUE && isHeldIn(558, 329, 206, 51)) {

                        cursor = index;

                        blockCount = 49184;
                    }

                }


            }


            if (actionPending) {


                actionPending = false;


                backgroundMode = 0;


                drawPhase = 1;


                // 93 is the id given to beginLoadScreen for item 90 below. With cameraX 1 the
                // flags go off, the save buffer is cleared, difficulty becomes 1 and sound comes
                // on. Settings are then saved and progress reloaded before item 90 is removed and
                // text screen 94 opens.
                if (lastKey == 93 && cameraX == 1) {


                    alternateMode = false;


                    dirtyFlagD = false;


                    GameSaveData.clearSaveBuffer();


                    GameSaveData.difficulty = 1;


                    soundOn = true;


                    GameSaveData.saveSettings(true);


                    GameSaveData.loadProgress(true);


                    removeItem(90, false);


                    cursor = 0;


                    beginTextScreen(94, false);


                    menuVisible = true;


                } else if (lastKey == 46 && cameraX != 3) {


                    // 46 matches beginSlotScreen(itemIds, 46, ...). Any cameraX except 3 is stored
                    // and saved; for example, cameraX 2 sets unlockLevel 2, then state 17 follows.
                    GameSaveData.unlockLevel = cameraX;


                    GameSaveData.saveProgress(true);


                    setState(17);


                }


            } else {


                // Unit.paused is true only for the duration of drawAll and is reset right after.
                Unit.paused = true;


                Unit.drawAll(1);


                Unit.paused = false;


                if (isKeyPressedNow(49184) || isKeyPressedNow(4112) || isKeyPressedNow(8256)) {


                    // Item 46 answers to any of the keys 49184, 4112 and 8256, but items 90, 73
                    // and 71 below answer only to 49184.
                    if ((buttonFlags[cursor] & 268435455) == 46) {


                        selectRank(33);


                        actionFlag = 2;


                        beginSlotScreen(itemIds, 46, true);


                    }


                    if (isKeyPressedNow(49184)) {


                        if ((buttonFlags[cursor] & 268435455) == 90) {


                            selectRank(33);


                            actionFlag = 2;


                            beginLoadScreen(93, 3, true);


                        } else if ((buttonFlags[cursor] & 268435455) == 73) {


                            selectRank(33);


                            actionFlag = 4;


                            actionParam = 12;


                        } else if ((buttonFlags[cursor] & 268435455) == 71) {


                            selectRank(33);


                            actionFlag = 4;


                            actionParam = 11;


                        }


                    }


                    // Set for any of the three keys, even when the cursor's item matched nothing.
                    needsRedraw = true;


                } else if (isKeyPressedNow(65536) || isHeldIn(695, 433, 105, 47)) {


                    // Back is key 65536 or holding the box at (695,433), 105x47; the target state
                    // depends on stateFlags bit 0.
                    selectRank(33);


                    if ((stateFlags & 1) != 0) {


                        setState(7);


                    } else {


                        setState(5);


                    }


                }


            }


            // Runs on every input frame that did not return from a held toggle.
            updateTransition(true);


        }


        // Units are sorted only when neither menuVisible nor confirmFlag is set.
        if (state == 2 && !menuVisible && !confirmFlag) {


            Unit.sortAll(1);


        }


    }

    /**
     * Start menu with the same phase codes. Phase 1 handles touch boxes, then either a pending
     * result or the confirm key. Phase 2 draws units offscreen, then the background, press and
     * flash highlights, and collisionTarget.
     */
    private void updateStartMenu(int state) {


        int left;


        if (state == 0) {


            flagI = false;


            resetState(false);


            setEntries(2, dataTableC, 9);


            Unit.clearAll(1);


            loadScript(cachedBlocks[2], 1);


            // A null property, or any value other than "0", keeps entry 105 and starts the cursor
            // at 1.
            if ((pendingText = midlet.getAppProperty("URL-SUPPORT")) == null || pendingText.compareTo("0") != 0) {


                cursor = 1;


            } else {


                removeItem(105, true);


            }


            if (GameSaveData.cameraMode == 0) {


                // Entry 269 is removed when GameSaveData.cameraMode is 0.
                removeItem(269, false);


            }


            setPendingAction(-1, -2, false);


            // Negated test: lastStatus becomes -1 only when currentState is not 6, entity 0 is
            // unlocked and getStatus(0) returns 16. getStatus runs only if the first two tests
            // pass, and otherwise lastStatus keeps its old value. A status of 12 leaves lastStatus
            // at 12.
            if (!(currentState == 6 || !Entity.isActive(0) || (lastStatus = Entity.getActiveId(0)) != 16)) {


                lastStatus = -1;


            }


            // left only holds lastChoice for the range check. cancelPending runs for values 0 to
            // 18 inclusive; -1 or 19 skip it.
            if (Entity.isActive(0) && (left = lastChoice) >= 0 && left <= 18) {


                cancelPending();


            }


            clearKeyState();


            drawPhase = 1;


            backgroundMode = 0;


            needsRedraw = true;


            // Restores the cursor saved in phase 3. A saved 0 is not restored, so the cursor keeps
            // the value set above.
            if (keyBuffer[2] != 0) {


                cursor = keyBuffer[2];


            }


        }


        if (state == 3) {


            // Resets the flash counter and clears units. If there is an active enemy, it reloads
            // that enemy's script from the block indexed by stats[14].
            enemyCount = 0;


            flagJ = false;


            Unit.clearAll(1);


            if (Unit.activeEnemy != null) {


                loadScript(cachedBlocks[Unit.activeEnemy.stats[14]], 1);


            }


            // Screen 10 discards the cursor; any other screen keeps it for the next phase 0.
            if (currentScreen == 10) {


                keyBuffer[2] = 0;


            } else {


                keyBuffer[2] = cursor;


            }


        }


        // Every phase except 1 ends at the return below after its own branch.
        if (state != 1) {


            if (state == 2 && currentScreen == -1) {


                if (!menuVisible) {


                    // Units render through screenGraphics while it points at offscreenGraphics
                    // with an 800x480 clip. It must be pointed back at backBuffer with a
                    // full-screen clip before the background is drawn, or drawImage would also go
                    // to the offscreen context.
                    Graphics offscreen = offscreenGraphics;


                    screenGraphics = offscreen;


                    Graphics graphics = offscreen;


                    int i_setclip = 0;


                    setClip(offscreen, i_setclip, i_setclip, 800, 480, true);


                    Unit.sortAll(1);


                    screenGraphics = null;


                    screenGraphics = backBuffer;


                    int i2 = screenWidth;


                    int i_setclip3 = 0;


                    Graphics target;


                    setClip(target = screenGraphics, i_setclip3, i_setclip3, i2, screenHeight, true);


                }


                needsRedraw = false;


                // When menuVisible is set, the pass ends after the background, with no highlights,
                // no countdown and no collisionTarget.
                screenGraphics.drawImage(backgroundImage, 0, 0, 0);


                if (menuVisible) {


                    return;


                }


                // When pendingText is exactly "0", frame 41 of spriteSheets[55] is drawn at
                // (33,175).
                if (!(pendingText == null || pendingText.compareTo("0") != 0)) {


                    TileMap sprite = spriteSheets[55];


                    Graphics g = screenGraphics;


                    int sel_index = 0;


                    TileMap spriteCopy = sprite;


                    sprite.drawFrame(g, 41, sel_index, 33, 175, sel_index, sel_index, 0);


                }


                if (!(pendingText == null || pendingText.compareTo("0") == 0)) {


                    // Per button: a press fills its box red (setColor -65536, low 24 bits
                    // 0xFF0000). Otherwise, if the cursor's item is this button's id and the
                    // countdown is running, 3 fills black, 2 red and 1 black.
                    if (isPressedIn(37, 180, 341, 51)) {


                        screenGraphics.setColor(-65536);


                        fillRect(screenGraphics, 37, 180, 341, 51);


                    } else if (!((buttonFlags[cursor] & 268435455) != 105 || enemyCount <= 0)) {


                        if (enemyCount == 3) {


                            screenGraphics.setColor(0);


                            fillRect(screenGraphics, 37, 180, 341, 51);


                        } else if (enemyCount == 2) {


                            screenGraphics.setColor(-65536);


                            fillRect(screenGraphics, 37, 180, 341, 51);


                        } else if (enemyCount == 1) {


                            screenGraphics.setColor(0);


                            fillRect(screenGraphics, 37, 180, 341, 51);


                        }


                    }


                }


                if (isPressedIn(37, 334, 205, 51)) {


                    screenGraphics.setColor(-65536);


                    fillRect(screenGraphics, 37, 334, 205, 51);


                } else if (!((buttonFlags[cursor] & 268435455) != 100 || enemyCount <= 0)) {


                    if (enemyCount == 3) {


                        screenGraphics.setColor(0);


                        fillRect(screenGraphics, 37, 334, 205, 51);


                    } else if (enemyCount == 2) {


                        screenGraphics.setColor(-65536);


                        fillRect(screenGraphics, 37, 334, 205, 51);


                    } else if (enemyCount == 1) {


                        screenGraphics.setColor(0);


                        fillRect(screenGraphics, 37, 334, 205, 51);


                    }


                }


                // Entry 269 is drawn only while the top bit of buttonFlags[2] is clear.
                if ((buttonFlags[2] & 0x80000000) != Integer.MIN_VALUE && isPressedIn(419, 120, 341, 51)) {


                    screenGraphics.setColor(-65536);


                    fillRect(screenGraphics, 419, 120, 341, 51);


                } else if (!((buttonFlags[2] & 0x80000000) == Integer.MIN_VALUE || (buttonFlags[cursor] & 268435455) != 269 || enemyCount <= 0)) {


                    if (enemyCount == 3) {


                        screenGraphics.setColor(0);


                        fillRect(screenGraphics, 419, 120, 341, 51);


                    } else if (enemyCount == 2) {


                        screenGraphics.setColor(-65536);


                        fillRect(screenGraphics, 419, 120, 341, 51);


                    } else if (enemyCount == 1) {


                        screenGraphics.setColor(0);


                        fillRect(screenGraphics, 419, 120, 341, 51);


                    }


                }


                if (isPressedIn(419, 28, 205, 51)) {


                    screenGraphics.setColor(-65536);


                    fillRect(screenGraphics, 419, 28, 205, 51);


                } else if (!((buttonFlags[cursor] & 268435455) != 101 || enemyCount <= 0)) {


                    if (enemyCount == 3) {


                        screenGraphics.setColor(0);


                        fillRect(screenGraphics, 419, 28, 205, 51);


                    } else if (enemyCount == 2) {


                        screenGraphics.setColor(-65536);


                        fillRect(screenGraphics, 419, 28, 205, 51);


                    } else if (enemyCount == 1) {


                        screenGraphics.setColor(0);


                        fillRect(screenGraphics, 419, 28, 205, 51);


                    }


                }


                if (isPressedIn(419, 238, 244, 48)) {


                    screenGraphics.setColor(-65536);


                    fillRect(screenGraphics, 419, 238, 244, 48);


                } else if (!((buttonFlags[cursor] & 268435455) != 70 || enemyCount <= 0)) {


                    if (enemyCount == 3) {


                        screenGraphics.setColor(0);


                        fillRect(screenGraphics, 419, 238, 244, 48);


                    } else if (enemyCount == 2) {


                        screenGraphics.setColor(-65536);


                        fillRect(screenGraphics, 419, 238, 244, 48);


                    } else if (enemyCount == 1) {


                        screenGraphics.setColor(0);


                        fillRect(screenGraphics, 419, 238, 244, 48);


                    }


                }


                if (isPressedIn(419, 305, 244, 50)) {


                    screenGraphics.setColor(-65536);


                    fillRect(screenGraphics, 419, 305, 244, 50);


                } else if (!((buttonFlags[cursor] & 268435455) != 60 || enemyCount <= 0)) {


                    if (enemyCount == 3) {


                        screenGraphics.setColor(0);


                        fillRect(screenGraphics, 419, 305, 244, 50);


                    } else if (enemyCount == 2) {


                        screenGraphics.setColor(-65536);


                        fillRect(screenGraphics, 419, 305, 244, 50);


                    } else if (enemyCount == 1) {


                        screenGraphics.setColor(0);


                        fillRect(screenGraphics, 419, 305, 244, 50);


                    }


                }


                if (isPressedIn(591, 376, 168, 51)) {


                    screenGraphics.setColor(-65536);


                    fillRect(screenGraphics, 591, 376, 168, 51);


                } else if (!((buttonFlags[cursor] & 268435455) != 333 || enemyCount <= 0)) {


                    if (enemyCount == 3) {


                        screenGraphics.setColor(0);


                        fillRect(screenGraphics, 591, 376, 168, 51);


                    } else if (enemyCount == 2) {


                        screenGraphics.setColor(-65536);


                        fillRect(screenGraphics, 591, 376, 168, 51);


                    } else if (enemyCount == 1) {


                        screenGraphics.setColor(0);


                        fillRect(screenGraphics, 591, 376, 168, 51);


                    }


                }


                // Checked before the decrement. A hold sets 3, then frames draw 3, 2 and 1. The
                // frame showing 1 drops the counter to 0, and the next frame calls setState(20) if
                // flagI is set.
                if (flagI && enemyCount == 0) {


                    setState(20);


                    flagI = false;


                }


                enemyCount--;


                if (enemyCount < 0) {


                    enemyCount = 0;


                }


                // Drawn last so it sits on top of the highlights.
                Unit.collisionTarget.render(screenGraphics, 0, null);


            }


            return;


        }


        // The (37,180) box exists only when pendingText is non-null and not "0". As for every box
        // below, a press moves the cursor. Holding also starts the 3-frame flash, calls
        // selectRank(33) and stores 49184 in blockCount.
        if (pendingText != null && pendingText.compareTo("0") != 0 && isPressedIn(37, 180, 341, 51)) {

            cursor = 0;

        }

        if (pendingText != null && pendingText.compareTo("0") != 0 && isHeldIn(37, 180, 341, 51)) {

            enemyCount = 3;

            selectRank(33);

            cursor = 0;

            blockCount = 49184;

        }

        // Indices are one lower when pendingText is "0" because entry 105 was removed. The
        // (37,334) box gives 1 normally and 0 without it, and (419,28) gives 3 or 2.
        if (isPressedIn(37, 334, 205, 51)) {

            if (pendingText != null && pendingText.compareTo("0") == 0) {
                cursor = 0;
            } else {
                cursor = 1;
            }

        }

        if (isHeldIn(37, 334, 205, 51)) {

            enemyCount = 3;

            selectRank(33);

            if (pendingText != null && pendingText.compareTo("0") == 0) {
                cursor = 0;
            } else {
                cursor = 1;
            }

            blockCount = 49184;

        }

        // Like the draw pass, this box needs the top bit of buttonFlags[2] clear.
        if ((buttonFlags[2] & 0x80000000) != Integer.MIN_VALUE && isPressedIn(419, 120, 341, 51)) {

            if (pendingText != null && pendingText.compareTo("0") == 0) {
                cursor = 1;
            } else {
                cursor = 2;
            }

        }

        if ((buttonFlags[2] & 0x80000000) != Integer.MIN_VALUE && isHeldIn(419, 120, 341, 51)) {

            enemyCount = 3;

            selectRank(33);

            if (pendingText != null && pendingText.compareTo("0") == 0) {
                cursor = 1;
            } else {
                cursor = 2;
            }

            blockCount = 49184;

        }

        if (isPressedIn(419, 28, 205, 51)) {

            if (pendingText != null && pendingText.compareTo("0") == 0) {
                cursor = 2;
            } else {
                cursor = 3;
            }

        }

        if (isHeldIn(419, 28, 205, 51)) {

            enemyCount = 3;

            selectRank(33);

            if (pendingText != null && pendingText.compareTo("0") == 0) {
                cursor = 2;
            } else {
                cursor = 3;
            }

            blockCount = 49184;

        }

        if (isPressedIn(419, 238, 244, 48)) {

            if (pendingText != null && pendingText.compareTo("0") == 0) {
                cursor = 3;
            } else {
                cursor = 4;
            }

        }

        if (isHeldIn(419, 238, 244, 48)) {

            enemyCount = 3;

            selectRank(33);

            if (pendingText != null && pendingText.compareTo("0") == 0) {
                cursor = 3;
            } else {
                cursor = 4;
            }

            blockCount = 49184;

        }

        if (isPressedIn(419, 305, 244, 50)) {

            if (pendingText != null && pendingText.compareTo("0") == 0) {
                cursor = 4;
            } else {
                cursor = 5;
            }

        }

        if (isHeldIn(419, 305, 244, 50)) {

            enemyCount = 3;

            selectRank(33);

            if (pendingText != null && pendingText.compareTo("0") == 0) {
                cursor = 4;
            } else {
                cursor = 5;
            }

            blockCount = 49184;

        }

        if (isPressedIn(591, 376, 168, 51)) {

            if (pendingText != null && pendingText.compareTo("0") == 0) {
                cursor = 5;
            } else {
                cursor = 6;
            }

        }

        if (isHeldIn(591, 376, 168, 51)) {

            enemyCount = 3;

            selectRank(33);

            if (pendingText != null && pendingText.compareTo("0") == 0) {
                cursor = 5;
            } else {
                cursor = 6;
            }

            blockCount = 49184;

        }

        if (actionPending) {

            actionPending = false;

            backgroundMode = 0;

            drawPhase = 1;

            // 103 matches the beginLoadScreen id for item 60. With cameraX 1, settings are saved
            // and state 3 follows with transitionType 2 and actionParam 5.
            if (lastKey == 103 && cameraX == 1) {

                GameSaveData.saveSettings(true);

                transitionType = 2;

                actionParam = 5;

                setState(3);

                return;

            }

            // 102 matches the beginLoadScreen id for item 101.
            if (lastKey == 102 && cameraX == 1) {

                resetGame();

                return;

            }

            // 39 matches the id for item 333. Progress and settings are saved, the thread waits
            // one second with any interruption ignored, and exitCode becomes -1.
            if (lastKey == 39 && cameraX == 1) {

                GameSaveData.saveProgress(true);

                GameSaveData.saveSettings(true);

                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                }

                threadState = -1;

                return;

            }

        } else {

            // handleMenuInput runs before the confirm key is read, so it can move the cursor
            // first.
            Unit.drawAll(1);

            handleInput();

            if (isKeyPressedNow(49184)) {

                if ((buttonFlags[cursor] & 268435455) == 100) {

                    actionFlag = 4;

                    actionParam = 10;

                } else if ((buttonFlags[cursor] & 268435455) == 101) {

                    actionFlag = 2;

                    beginLoadScreen(102, 3, false);

                } else if ((buttonFlags[cursor] & 268435455) == 70) {

                    actionFlag = 4;

                    actionParam = 6;

                } else if ((buttonFlags[cursor] & 268435455) == 71) {

                    actionFlag = 4;

                    actionParam = 11;

                } else if ((buttonFlags[cursor] & 268435455) == 60) {

                    actionFlag = 2;

                    beginLoadScreen(103, 3, false);

                } else if ((buttonFlags[cursor] & 268435455) == 105) {

                    // Entry 105 reads the property again through GloftTASM.instance and calls
                    // platformRequest only when it is non-null. debugMode2 is set and settings
                    // saved even if it is missing. Any exception is printed and dropped.
                    prepareForPlatformRequest();

                    try {
                        String url;

                        if ((url = ((MIDlet) GloftTASM.instance).getAppProperty("URL-SUPPORT")) != null) {
                            midlet.platformRequest(url);
                        }

                        debugMode2 = true;

                        GameSaveData.saveSettings(true);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if ((buttonFlags[cursor] & 268435455) == 333) {

                    actionFlag = 2;

                    beginLoadScreen(39, 3, false);

                } else if ((buttonFlags[cursor] & 268435455) == 269) {

                    // Only sets flagI; the state change happens in the draw pass once the flash
                    // countdown ends.
                    flagI = true;

                }

            }

            // Runs on every input frame that had no pending result.
            updateTransition(true);

        }


    }

    /**
     * Entry 105 leaves the game for the support page: the sound is stopped before the request.
     */
    private static void prepareForPlatformRequest() {
        cancelPending();
    }
}
