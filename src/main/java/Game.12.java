/*
 * Runs a MIDP canvas from its own thread. startGameThread seeds the shared Random and starts run,
 * which loops while threadState is non-negative: it repaints, rolls the per-frame key state,
 * handles the debug cheat menu, calls updateGame, and then waits out the rest of frameInterval.
 * renderFrame draws one of three things: the cheat menu, a modal menu overlay in one of three
 * layouts, or the normal softkeys. It then adds optional heap and FPS bars. hideNotify and
 * showNotify pause and resume the loop through the shared static suspended flag, keeping a status
 * from SettingsManager to replay on resume. When the loop ends, buffers are dropped and the MIDlet
 * is told it was destroyed.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Main game canvas: runs the frame loop, draws menus and debug overlays,
 * and handles the MIDP lifecycle notifications.
 */
public final class Game extends Canvas
    implements Runnable

{
  // Comments here keep this piece's names: updateGame is updateFrame,
  // notifyEvent is handleStateMessage, SettingsManager is Entity's sound channels, and
  // Options.level/unlocked are GameSaveData.cameraMode/wasFlagged.
  /**
   * Values 10, 15 and 20 pick special handling in renderFrame and showNotify.
   */
  // screenState … blockCount (39 fields): declared in Game.java
  /**
   * Key bits gathered since the last frame. Each frame run copies them, minus clearMask, into
   * blockCount and then zeroes them.
   */
  // heldKeys, combinedKeys, keyMask: declared in Game.java
  /**
   * Counts frames the same key mask stays held. If combinedKeys differs from keyMask it becomes
   * -1, and it gains one when the old mask was non-zero. Holding mask 4 gives -1, then 0, then 1
   * on later frames.
   */
  // inputFlags … holdStart (4 fields): declared in Game.java
  /**
   * Frames since blockCount was last non-zero; holdStart keeps that value.
   */
  // holdFrames, enemyCount, comboKeys: declared in Game.java
  /**
   * Position reached in the comboKeys sequence that opens the debug menu.
   */
  // comboIndex … cheatIndex (4 fields): declared in Game.java
  /**
   * Progress through the corner-tap sequence, from 0 up to 10.
   */
  // cheatIndex2: declared in Game.java
  /**
   * Index 0 turns on the FPS bar, 11 overrides Options.unlocked and level, and 12 turns on the
   * heap bar.
   */
  // cheatEnabled … screenGraphics (17 fields): declared in Game.java
  static boolean suspended;
  static int threadState;
  /**
   * Milliseconds per frame, using integer division; a targetFps of 25 gives 40.
   */
  // lastFrameTime: declared in Game.java; frameInterval: declared in Game.java
  /**
   * Negative means no override. 0 makes run yield each frame, and a positive value is a fixed
   * sleep in ms.
   */
  private static int sleepOverride = -1;
  private static boolean flagO = true;
  private static boolean flagP = false;
  private static int pressedBits;
  private static byte[][] byteTables;
  private static int dataCount;
  private static int[] lastTapX;
  private static int[] lastTapY;
  private static int[] panelColors;
  private static int[] lastTapStateX;
  private static int[] lastTapStateY;

private void renderFrame() {
      // highest pressed key slot, or -1 when none is down
      int pressedKey = -1;
      // With nameHelper, nameBytes holds one byte per slot, and 1 marks a pressed slot. Otherwise
      // bits of pressedBits are scanned from bit fontSize-1 down, so pressedBits 0b1010 gives
      // pressedKey 3.
      if (Config.nameHelper) {
         for (int index = fontSize - 1; index >= 0; index--) {
            if (nameBytes[index] == 1) {
               pressedKey = index;
               break;
            }
         }
      } else if (pressedBits != 0) {
         for (int index = fontSize - 1; index >= 0; index--) {
            if ((pressedBits & 1 << index) != 0) {
               pressedKey = index;
               break;
            }
         }
      }

      if (pressedKey != -1) {
         lastActionTick = tickCount;
      }

      // After more than idleLimit ticks with no input, the idle marker is reset to 0.
      if (tickCount - lastActionTick > idleLimit) {
         lastActionTick = 0;
      }

      // The debug menu replaces the whole frame, so overlays and SettingsManager.onFrameDrawn are
      // skipped.
      if (debugMode) {
         drawDebugOverlay();
         return;
      }

      // The screen is cleared to black only when a redraw was requested, and never while
      // screenState or actionParam is 10.
      if (screenState != 10 && (needsRedraw || forceRedraw) && actionParam != 10) {
         screenGraphics.setColor(0);
         fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
      }

      if (menuVisible) {
         // The clip goes to the full screen first, so the overlay's fill covers everything. The
         // color is saved and restored around the fill.
         setClip(screenGraphics, 0, 0, screenWidth, screenHeight, true);
         int color = screenGraphics.getColor();
         screenGraphics.setColor(0);
         fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
         screenGraphics.setColor(color);

         if (menuMode == 2) {
            // Estimated height of the list: cameraY plus 16 per item plus 172. The block is
            // centred on y 200; with cameraY 0 and 3 items, height is 220 and y is 90.
            int height = cameraY + (menuItems.length << 4) + 172;
            spriteSheets[55].drawFrame(screenGraphics, 13, 0, 400, 240, 0, 0, 0);
            int y = 200 - (height >> 1) + (cameraY >> 1);
            // Moves the title up 16 to leave room for hint 324, which is drawn under the list on
            // the same condition.
            if (!alternateMode && lastKey == 46) {
               y -= 16;
            }

            spriteSheets[1].setColorIndex(1);
            textWidths = spriteSheets[1].wrapText(currentLabel, 738, false);
            spriteSheets[1].drawWrappedText(screenGraphics, currentLabel, textWidths, screenWidth >> 1, y, 0, 999, 3, -1, false);

            // The first item centre sits 86 plus cameraY/2 below the title, and items step 70
            // pixels. With y 90 the first centre is 176 and its box top is 126.
            int itemY = y + ((cameraY >> 1) + 16 + 70);
            for (int item = 0; item < menuItems.length; item++) {
               screenGraphics.setColor(12632256);
               // Each button is drawn in layers: a shadow fill, an outline, a frame (the selected
               // item gets its own color), then the inner fill.
               fillRect(screenGraphics, 255, itemY - 25 - 25 + 3, 296, 53);
               screenGraphics.setColor(0);
               drawRect(screenGraphics, 251, itemY - 25 - 25 - 4, 297, 57);
               screenGraphics.setColor(16777215);
               if (item == cameraX) {
                  screenGraphics.setColor(16711680);
               }
               fillRect(screenGraphics, 252, itemY - 25 - 25 - 3, 296, 56);
               screenGraphics.setColor(0);
               fillRect(screenGraphics, 255, itemY - 25 - 25, 290, 50);
               spriteSheets[1].setColorIndex(0);

               // Hover highlight applies only to the item whose index equals cameraX and whose
               // buttonFlags bit 31 is clear.
               if (item == cameraX && (buttonFlags[item] & 0x80000000) != Integer.MIN_VALUE && isPressedIn(255, itemY - 25 - 25, 289, 50)) {
                  drawHighlight(255, itemY - 25 - 25, 290, 50);
                  spriteSheets[1].setColorIndex(0);
               }

               // Bit 31 of a menu entry selects style 2. The low 28 bits are the string id passed
               // to getString.
               if ((menuItems[item] & 0x80000000) != 0) {
                  spriteSheets[1].setColorIndex(2);
               }

               spriteSheets[1].drawText(screenGraphics, getString2(menuItems[item] & 0xfffffff), screenWidth >> 1, itemY - 1 - 25, 3);

               // Tapping the focused item starts a 3-frame highlight. It keeps the box top, index
               // and text y so the item can be redrawn after the loop.
               if (item == cameraX && (buttonFlags[item] & 0x80000000) != Integer.MIN_VALUE && isHeldIn(255, itemY - 25 - 25, 289, 50)) {
                  enemyCount = 3;
                  hoverX = itemY - 25 - 25;
                  energy = item;
                  coins = itemY - 1 - 25;
               }

               itemY += 70;
            }

            // keep the tapped item highlighted for a few frames
            if (enemyCount > 0) {
               drawHighlight(255, hoverX, 289, 50);
               spriteSheets[1].setColorIndex(0);
               spriteSheets[1].drawText(screenGraphics, getString2(menuItems[energy] & 0xfffffff), screenWidth >> 1, coins, 3);
               // The countdown is clamped at zero; a value of 3 shows the highlight on three
               // frames.
               if (--enemyCount < 0) {
                  enemyCount = 0;
               }
            }

            if (!alternateMode && lastKey == 46) {
               String hint = getString2(324);
               spriteSheets[1].setColorIndex(1);
               textWidths = spriteSheets[1].wrapText(hint, 738, false);
               spriteSheets[1].drawWrappedText(screenGraphics, hint, textWidths, screenWidth >> 1, itemY + 70 - 95, 0, 999, 3, -1, false);
            }
         } else if (menuMode == 0) {
            // Layout 0 shows only the wrapped label, centred at y 200.
            spriteSheets[55].drawFrame(screenGraphics, 13, 0, 400, 240, 0, 0, 0);
            spriteSheets[1].setColorIndex(1);
            textWidths = spriteSheets[1].wrapText(currentLabel, 738, false);
            spriteSheets[1].drawWrappedText(screenGraphics, currentLabel, textWidths, screenWidth >> 1, 200, 0, 999, 3, -1, false);
            spriteSheets[1].setColorIndex(0);
         } else if (menuMode == 1) {
            // Layout 1 is a two-button prompt. Its height counts ammo lines at 16 each, and
            // lastKey 232 lifts the block 20 pixels.
            int height = cameraY + (ammo << 4) + 204;
            spriteSheets[55].drawFrame(screenGraphics, 13, 0, 400, 240, 0, 0, 0);
            int y = 200 - (height >> 1) + 16 + (cameraY >> 1) + (lastKey == 232 ? -20 : 0);

            spriteSheets[1].setColorIndex(1);
            textWidths = spriteSheets[1].wrapText(currentLabel, 738, false);
            spriteSheets[1].drawWrappedText(screenGraphics, currentLabel, textWidths, screenWidth >> 1, y, 0, 999, 3, -1, false);

            int itemY = y + ((cameraY >> 1) + 70 + 16);
            screenGraphics.setColor(12632256);
            fillRect(screenGraphics, 255, itemY - 25 + 3, 296, 53);
            fillRect(screenGraphics, 255, itemY - 25 + 70 + 3, 296, 53);
            screenGraphics.setColor(0);
            drawRect(screenGraphics, 251, itemY - 25 - 4, 297, 57);
            drawRect(screenGraphics, 251, itemY - 25 + 70 - 4, 297, 57);
            screenGraphics.setColor(16777215);
            fillRect(screenGraphics, 252, itemY - 25 - 3, 296, 56);
            fillRect(screenGraphics, 252, itemY - 25 + 70 - 3, 296, 56);

            if (!actionPending && (lastKey == 46 || lastKey == 232)) {
               screenGraphics.setColor(16711680);
               // cameraX 1 marks the top button (offset 0); any other value marks the bottom one,
               // 70 lower.
               int offset = cameraX == 1 ? 0 : 70;
               fillRect(screenGraphics, 253, itemY - 25 - 2 + offset, 293, 54);
            }

            screenGraphics.setColor(0);
            fillRect(screenGraphics, 255, itemY - 25, 290, 50);
            fillRect(screenGraphics, 255, itemY - 25 + 70, 290, 50);

            // cameraX 3 stops hover highlighting, but a tap on the bottom button still starts the
            // countdown.
            if (cameraX != 3 && isPressedIn(255, itemY - 25 + (cameraX == 1 ? 0 : 70), 289, 50)) {
               drawHighlight(255, itemY - 25 + (cameraX == 1 ? 0 : 70), 290, 50);
            }

            if (isHeldIn(255, itemY - 25 + (cameraX == 1 ? 0 : 70), 289, 50)) {
               enemyCount = 3;
            }

            if (enemyCount > 0) {
               drawHighlight(255, itemY - 25 + (cameraX == 1 ? 0 : 70), 290, 50);
               if (--enemyCount < 0) {
                  enemyCount = 0;
               }
            }

            spriteSheets[1].setColorIndex(0);
            // lastKey 232 swaps the labels to strings 298 and 299 and adds a hint below: 329 when
            // cameraX is 0, otherwise 328.
            spriteSheets[1].drawText(screenGraphics, lastKey == 232 ? getString2(298) : getString2(6), screenWidth >> 1, itemY, 3);
            itemY += 70;
            spriteSheets[1].setColorIndex(0);
            spriteSheets[1].drawText(screenGraphics, lastKey == 232 ? getString2(299) : getString2(7), screenWidth >> 1, itemY, 3);

            if (lastKey == 232) {
               String hint = getString2(328);
               if (cameraX == 0) {
                  hint = getString2(329);
               }

               // An empty string stands in for a missing text, so wrapText always gets a String.
               if (hint == null) {
                  hint = "";
               }

               spriteSheets[1].setColorIndex(1);
               textWidths = spriteSheets[1].wrapText(hint, 738, false);
               spriteSheets[1].drawWrappedText(screenGraphics, hint, textWidths, screenWidth >> 1, itemY + (cameraY << 1) + 70 - 20, 0, 999, 3, -1, false);
            }

            spriteSheets[1].setColorIndex(0);
         }

         // Softkeys are drawn with a temporary pending action picked from backAllowed and lastKey.
         // The saved lastIndex, pendingArg1 and flagR are then put back, so the game's own pending
         // action survives the overlay.
         int savedPending = pendingArg1;
         int savedIndex = lastIndex;
         boolean savedFlag = flagR;
         if (backAllowed) {
            if (lastKey == 28) {
               setPendingAction(-3, -2, true);
            } else {
               setPendingAction(-2, -2, true);
            }
         } else {
            setPendingAction(-1, -2, true);
         }

         drawSoftkeys();
         setPendingAction(savedIndex, savedPending, savedFlag);
         // Cleared so the black clear at the top of renderFrame waits for the next request.
         needsRedraw = false;
      } else {
         handleStateMessage(2);
         drawSoftkeys();
      }

      // Heap bar across the top 20 pixels, where used memory is total minus free in KB. Total
      // 2048K and free 512K prints HEAP = 1536K / 2048K.
      if (cheatEnabled[12]) {
         int freeKb = (int) (Runtime.getRuntime().freeMemory() / 1024L);
         int totalKb = (int) (Runtime.getRuntime().totalMemory() / 1024L);
         // Drawn only once sprite sheet 1 and its image exist.
         if (spriteSheets != null && spriteSheets[1] != null && spriteSheets[1].cache != null) {
            setClip(screenGraphics, 0, 0, screenWidth, screenHeight, true);
            screenGraphics.setColor(-16777216);
            fillRect(screenGraphics, 0, 0, screenWidth, 20);
            screenGraphics.setColor(-1);
            drawString(new StringBuffer().append("HEAP = ").append(totalKb - freeKb).append("K / ").append(totalKb).append("K")
                  .append("    usetime :").append(formatTime()).toString(), 5, 5, 20);
         }
      }

      // fontHeight counts frames and fontWidth holds the rate. After over a second, the rate is
      // frames times 1000 divided by the elapsed ms, so 30 frames in 1200 ms gives 25.
      if (cheatEnabled[0]) {
         fontHeight++;
         long now = System.currentTimeMillis();
         if (now - fpsTimestamp > 1000L) {
            fontWidth = 1000 * fontHeight / (int) (now - fpsTimestamp);
            fontHeight = 0;
            fpsTimestamp = now;
         }

         if (spriteSheets != null && spriteSheets[1] != null && spriteSheets[1].cache != null) {
            // When both bars are shown, the FPS box goes under the heap bar.
            int top = cheatEnabled[12] ? 20 : 0;
            setClip(screenGraphics, 0, 0, screenWidth, screenHeight, true);
            screenGraphics.setColor(-16777216);
            fillRect(screenGraphics, 0, top, screenWidth / 3, 20);
            screenGraphics.setColor(-1);
            drawString(new StringBuffer().append("FPS = ").append(fontWidth).toString(), 5, top + 5, 20);
         }
      }

      Entity.onFrameDrawn();
      // The cheat menu is drawn over the finished frame while any cheat is on.
      if (cheatsActive) {
         drawDebugOverlay();
      }
   }

public final void hideNotify() {
      // flagG keeps the opposite of flagT at the moment the canvas was hidden.
      if (flagT) {
         flagG = false;
      } else {
         flagG = true;
      }

      // A second hide while already suspended changes nothing more.
      if (suspended) {
      } else {
         try {
            // A missing status, code 16 or any exception all become -1, which showNotify treats as
            // nothing to replay.
            if (Entity.isActive(0)) {
               lastStatus = Entity.getActiveId(0);
               if (lastStatus == 16) {
                  lastStatus = -1;
               }
            } else {
               lastStatus = -1;
            }
         } catch (Exception e) {
            e.printStackTrace();
            lastStatus = -1;
         }

         // Pending work is aborted before the loop and SettingsManager are paused, and only then
         // is event 5 sent.
         abortPending();
         suspendGame();
         handleStateMessage(5);
      }
   }

public final void showNotify() {
      // Acts only on a real resume, that is, while suspended.
      if (!suspended) {
      } else {
         // Timers are reset before events go out, so the time spent hidden is not counted as frame
         // time.
         this.resumeGame();
         handleStateMessage(4);
         if (screenState == 20) {
            handleStateMessage(1);
         }

         if (screenState != 10) {
            // Replays the status saved by hideNotify through promptChoice.
            if (lastStatus != -1) {
               promptChoice(lastStatus);
            }

            if (screenState == 15) {
               // In screenState 15 the cursor starts at 1 when bit 31 of buttonFlags[0] is set,
               // and at 0 otherwise.
               if ((buttonFlags[0] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                  cursor = 1;
               } else {
                  cursor = 0;
               }
            }
            needsRedraw = true;
         } else if (!isTransitionActive()) {
            flagJ = true;
            setState(7);
         }

         // The two-button prompt gets its focus back: lastKey 28 picks the top button (cameraX 1),
         // anything else the bottom (0).
         if (menuVisible && menuMode == 1) {
            if (lastKey == 28) {
               cameraX = 1;
            } else {
               cameraX = 0;
            }

            needsRedraw = true;
         }

      }
   }

protected final void startGameThread() {
      // Does nothing unless threadState is negative. Setting it to 0 before the thread starts lets
      // run's loop run and blocks a second start until run ends.
      if (threadState < 0) {
         screenWidth = Config.defaultWidth;
         screenHeight = Config.defaultHeight;

         // Sized to fontSize slots, matching the scan in renderFrame.
         if (Config.nameHelper) {
            nameBytes = new byte[fontSize];
            scoreBytes = new byte[fontSize];
         }

         if (Config.loadCampImage && Config.loadCampImage) {
            dataCount = 0;
            if (Config.layerCount > 1) {
               // Per-layer arrays are made only while activeFlags is null. panelColors is zeroed
               // on every start.
               if (activeFlags == null) {
                  panelX = new int[Config.layerCount];
                  panelY = new int[Config.layerCount];
                  lastTapX = new int[Config.layerCount];
                  lastTapY = new int[Config.layerCount];
                  lastTapStateX = new int[Config.layerCount];
                  lastTapStateY = new int[Config.layerCount];
                  panelColors = new int[Config.layerCount];
                  activeFlags = new boolean[Config.layerCount];
                  doneFlags = new boolean[Config.layerCount];
                  loopFlags = new boolean[Config.layerCount];
               }

               for(int layer = 0; layer < Config.layerCount; ++layer) {
                  panelColors[layer] = 0;
               }
            }
         }

         long now = System.currentTimeMillis();
         // Reseeded from the clock on every start, including when the Random already exists.
         if (random == null) {
            random = new Random(now);
         } else {
            random.setSeed(now);
         }

         threadState = 0;
         (new Thread(this)).start();
      }
   }

private static void suspendGame() {
      // Pauses SettingsManager once per suspension, however often it is called.
      if (!suspended) {
         suspended = true;
         Entity.pauseAll();
      }

   }

private void resumeGame() {
      if (suspended) {
         // All timestamps move to now, so the next frame's wait is measured from the resume.
         currentTime = System.currentTimeMillis();
         idleTime = currentTime;
         lastFrameTime = currentTime;
         suspended = false;
         maximize();
         // Makes the next renderFrame clear the screen; run resets it after that frame.
         forceRedraw = true;
         // flagN is set false when run starts.
         if (Config.repaintOnResume && !flagN) {
            this.repaint();
         }

         clearBuffers();
      }

   }

public final void sizeChanged(int width, int height) {
      // With fixedScreenSize, the size set at thread start is kept.
      if (!Config.fixedScreenSize) {
         screenWidth = width;
         screenHeight = height;
      }

   }

private void maximize() {
      this.setFullScreenMode(true);
      // The canvas is made current only when a Display is known and another displayable is
      // showing.
      if (display != null && display.getCurrent() != this) {
         display.setCurrent(this);
      }
   }

public final void run() {
      try {
         maximize();
         flagN = false;
         // The loop ends when threadState turns negative. An exception also sets it to -1 and
         // falls through to the cleanup below.
         while (threadState >= 0) {
            if (!suspended) {
               this.repaint();
               // serviceRepaints makes the pending paint finish before input and update run for
               // this frame.
               if (Config.serviceRepaints) {
                  this.serviceRepaints();
               }

               if (blockCount != 0) {
                  holdStart = blockCount;
                  holdFrames = 0;
               }
               holdFrames++;
               if (keyMask != combinedKeys) {
                  inputFlags = -1;
               }
               if (keyMask != 0) {
                  inputFlags++;
               }
               keyMask = combinedKeys;
               // blockCount gets this frame's new keys without clearMask bits, and actionKeys gets
               // clearMask. Those bits leave combinedKeys, and heldKeys and clearMask start empty
               // for the next frame.
               blockCount = heldKeys & ~clearMask;
               actionKeys = clearMask;
               combinedKeys &= ~clearMask;
               heldKeys = 0;
               clearMask = 0;

               if (debugMode) {
                  // While the menu is open, cheat 11 holds Options.level at 2; otherwise the level
                  // comes from option 23.
                  if (cheatEnabled[11]) {
                     GameSaveData.cameraMode = 2;
                  } else {
                     GameSaveData.cameraMode = GameSaveData.getSaveValue(23);
                  }

                  // Twelve rows, 40 pixels tall, in the left 220-pixel column. A tap toggles that
                  // row's cheat, and cheatsActive becomes the OR of all of them.
                  for (int row = 0; row < 12; row++) {
                     if (isHeldIn(0, row * 40, 220, 40)) {
                        cheatIndex = row;
                        new StringBuffer().append("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXxx======cheat=")
                              .append(cheatIndex).append(" ").append(row);
                        cheatEnabled[cheatIndex] = !cheatEnabled[cheatIndex];
                        cheatsActive = false;
                        for (int n = 0; n < cheatNames.length; n++) {
                           cheatsActive |= cheatEnabled[n];
                        }
                     }
                  }

                  // Two key masks move the selection with wrap-around and a third toggles it. Any
                  // other key, or a tap in the right-hand area, closes the menu.
                  if (units(1028)) {
                     if (--cheatIndex < 0) {
                        cheatIndex = cheatNames.length - 1;
                     }
                  } else if (units(2304)) {
                     if (++cheatIndex >= cheatNames.length) {
                        cheatIndex = 0;
                     }
                  } else if (units(16416)) {
                     cheatEnabled[cheatIndex] = !cheatEnabled[cheatIndex];
                     cheatsActive = false;
                     for (int n = 0; n < cheatNames.length; n++) {
                        cheatsActive |= cheatEnabled[n];
                     }

                     // Turning cheat 11 on unlocks and sets level 8; turning it off restores both
                     // from options 19 and 23.
                     if (cheatIndex == 11) {
                        if (cheatEnabled[11]) {
                           GameSaveData.wasFlagged = true;
                           GameSaveData.cameraMode = 8;
                        } else {
                           GameSaveData.wasFlagged = GameSaveData.getSaveValue(19) == 1;
                           GameSaveData.cameraMode = GameSaveData.getSaveValue(23);
                        }
                     }
                  } else if (hasKeysDown() || isHeldIn(220, 0, 580, 480)) {
                     debugMode = false;
                     needsRedraw = true;
                     clearKeyState();
                  }
               } else {
                  // tapping the corners in order opens the cheat menu
                  if (cheatIndex2 >= 0 && cheatIndex2 <= 3) {
                     if (isHeldIn(0, 0, 100, 100)) {
                        cheatIndex2++;
                     } else if (isPointerReleased(0)) {
                        cheatIndex2 = 0;
                     }
                  } else if (cheatIndex2 >= 4 && cheatIndex2 <= 6) {
                     if (isHeldIn(700, 0, 100, 100)) {
                        cheatIndex2++;
                     } else if (isPointerReleased(0)) {
                        cheatIndex2 = 0;
                     }
                  } else if (cheatIndex2 >= 7) {
                     if (isHeldIn(0, 380, 100, 100)) {
                        cheatIndex2++;
                     } else if (isPointerReleased(0)) {
                        cheatIndex2 = 0;
                     }
                  } else {
                     cheatIndex2 = 0;
                  }

                  if (cheatIndex2 == 10) {
                     cheatIndex2 = 0;
                     clearKeyState();
                     debugMode = true;
                  }

                  // a key combo also opens it
                  if (cheatsActive && units(262144)) {
                     clearKeyState();
                     debugMode = true;
                  } else if (units(comboKeys[comboIndex])) {
                     if (++comboIndex == comboKeys.length) {
                        comboIndex = 0;
                        clearKeyState();
                        debugMode = true;
                     }
                  } else if (hasKeysDown()) {
                     comboIndex = 0;
                  }
               }

               // Game logic is frozen while the debug menu is open.
               if (!debugMode) {
                  this.updateFrame();
               }

               forceRedraw = false;
               long now = System.currentTimeMillis();
               // Taking the minimum keeps the elapsed time from going negative if the clock steps
               // back.
               lastFrameTime = Math.min(lastFrameTime, now);
               // Pacing: an override yields or sleeps a fixed time. Otherwise the loop sleeps the
               // rest of the frame (at least 1 ms) or yields until frameInterval has passed. A 15
               // ms frame with interval 40 sleeps 25.
               if (Config.useSleepOverride && sleepOverride >= 0) {
                  if (sleepOverride == 0) {
                     Thread.yield();
                  } else {
                     Thread.sleep(sleepOverride);
                  }
               } else if (Config.useSleep) {
                  Thread.sleep(Math.max(1L, frameInterval - (now - lastFrameTime)));
               } else {
                  while (now - lastFrameTime < frameInterval) {
                     Thread.yield();
                     now = System.currentTimeMillis();
                     lastFrameTime = Math.min(lastFrameTime, now);
                  }
               }
               // The next frame is timed from the end of this wait.
               lastFrameTime = System.currentTimeMillis();
               continue;
            }

            // While suspended, the loop only idles, sleeping pausedSleepMs or yielding.
            lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
            if (Config.useSleep) {
               Thread.sleep(Config.pausedSleepMs);
               continue;
            }
            Thread.yield();
         }
      } catch (Exception e) {
         threadState = -1;
      }

      // Runs after the loop ends, normally or by exception: buffers are released, an optional GC
      // runs, and the MIDlet is told it was destroyed.
      if (Config.nameHelper) {
         nameBytes = null;
         scoreBytes = null;
      }
      byteTables = null;
      if (Config.gcOnExit) {
         System.gc();
      }
      midlet.notifyDestroyed();
   }
}
