/*
 * Runs a canvas game's per-frame screen logic and its step-by-step loading. updateFrame handles a
 * pending screen switch by running phase 3 on the old screen and phase 0 on the new one. It then
 * either processes a visible menu's touch and key input or runs phase 1 of the current screen, and
 * finally advances the frame and time counters. runStateStep performs one loading step per call,
 * chosen by transitionType and the cursorX counter, which climbs toward cursorY; loaders read
 * compressed blocks from the resource opened by setResource until resetStream. All state is static
 * and shared between these methods.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
  static int currentFlag;
  private static int frontSpeed;
  private static int frontAlpha;

  /**
   * Called once per frame; the switch block and the reset block run in order in the same call, so
   * a switch costs one frame, in which the old screen's phase 3 and the new screen's phase 0 both
   * run.
   */
  private void updateFrame() {
    // On a switch, the screen being left becomes currentState, the queued currentScreen becomes
    // screenState, and currentScreen drops back to -1 until another switch is queued.
    if (paused) {
      handleStateMessage(3);
      paused = false;
      flagQ2 = true;
      currentState = screenState;
      screenState = currentScreen;
      currentScreen = -1;
    }
    // The counters are zeroed before phase 0, so the new screen's setup sees frameCount 0 and
    // fadeTimer 0.
    if (flagQ2) {
      flagQ2 = false;
      frameCount = 0;
      fadeTimer = 0;
      handleStateMessage(0);
    }
    if (menuVisible) {
      // When lastKey is 42, the two-option hit rectangles below shift down by 20 pixels.
      int offsetY = 0;
      if (lastKey == 42) {
        offsetY = 20;
      }
      int index;
      // Touch on menu rows is ignored when lastKey is 94, and on screen 20 it is ignored unless
      // lastKey is 284 or 309; those cases are served by the hold test further down.
      if (lastKey != 94 && (screenState != 20 || (lastKey == 284 || lastKey == 309))) {
        if (menuMode == 2) {
          for (int item = 0; item < menuItems.length; item++) {
            // Row rectangles are 289 wide and 70 high at x 254; item 0 starts at y 120, item 1 at
            // y 190, and so on.
            int y = 155 + item * 70 - 35;
            // Only entries whose top bit is clear react to touch; a press just moves the
            // highlight, since item % length is the item itself.
            if (isPressedIn(254, y, 289, 70) && (menuItems[item] & 0x80000000) != Integer.MIN_VALUE) {
              cameraX = item % menuItems.length;
            }
            // A hold on an enabled row confirms it with actionFlag 3; confirmFlag is set only when
            // lastKey is 46 and is otherwise left as it was.
            if (isHeldIn(254, y, 289, 70) && (menuItems[item] & 0x80000000) != Integer.MIN_VALUE) {
              selectRank(33);
              if (lastKey == 46) {
                confirmFlag = true;
              }
              actionFlag = 3;
              actionPending = true;
            }
          }
        } else {
          for (index = 0; index < 2; index++) {
            // Two fixed options at y 155 and 225 (plus offsetY); pressing option 0 sets cameraX to
            // 1 and option 1 sets it to 0, through (index + 1) % 2.
            int y = 185 + index * 70 - 30;
            if (isPressedIn(254, y + offsetY, 289, 70)) {
              cameraX = (index + 1) % 2;
            } else {
              if (isHeldIn(254, y + offsetY, 289, 70)) {
                selectRank(33);
                int key = lastKey;
                actionFlag = 3;
                actionPending = true;
                confirmFlag = false;
              }
            }
          }
        }
      }
      if (actionPending) {
        clearKeyState();
      }
      if ((menuMode == 1 || menuMode == 2)) {
        index = cameraX;
        // cameraX wraps within ammo, which must be positive or the modulo throws
        // ArithmeticException; with ammo 4, moving down from 0 gives (-1 + 4) % 4 = 3, and moving
        // up from 3 gives 4 % 4 = 0.
        if (isKeyPressedNow(1028)) {
          cameraX = (--cameraX + ammo) % ammo;
        } else {
          if (isKeyPressedNow(2304)) {
            cameraX = ++cameraX % ammo;
          }
        }
        // Comparing with the saved value means selectRank(32) and a redraw happen only when the
        // highlight actually moved.
        if (cameraX != index) {
          selectRank(32);
          needsRedraw = true;
        }
      }
      // The confirm route covers key mask 49184 and a hold in the rectangle at x 0, y 433, 105 by
      // 47, the latter only in the cases where row touch was bypassed; in mode 0 it forces cameraX
      // to 1, and lastKey is cleared to -1.
      if (isKeyPressedNow(49184) || (isHeldIn(0, 433, 105, 47) && (lastKey == 94 || (screenState == 20 && (lastKey != 284 && lastKey != 309))))) {
        selectRank(33);
        actionFlag = 3;
        actionPending = true;
        if (menuMode == 0) {
          cameraX = 1;
        }
        lastKey = -1;
      }
      // The back route exists only while backAllowed is set; it selects 0 in mode 0 and 3 in the
      // other modes, and clears confirmFlag.
      if (backAllowed && (isKeyPressedNow(65536) || isHeldIn(695, 433, 105, 105))) {
        confirmFlag = false;
        selectRank(33);
        actionPending = true;
        actionFlag = 3;
        if (menuMode == 0) {
          cameraX = 0;
        } else {
          cameraX = 3;
        }
      }
      // updateTransition runs before the visibility check below, so a menu hidden during this
      // frame has its key state cleared and flagV reset in the same frame.
      updateTransition(true);
      if (Config.touchEnabled && (forceRedraw && (menuVisible && menuMode == 1))) {
        if (lastKey == 28) {
          cameraX = 1;
        } else {
          cameraX = 0;
        }
        needsRedraw = true;
      }
      if (!menuVisible) {
        clearKeyState();
        flagV = false;
      }
    } else {
      // With touch enabled and forceRedraw set, frontSpeed and frontAlpha are reset to -1 before
      // the screen's phase 1 runs.
      if (Config.touchEnabled && forceRedraw) {
        frontSpeed = -1;
        frontAlpha = -1;
      }
      handleStateMessage(1);
    }
    // frameCount counts calls, while fadeTimer accumulates frameDelta and so tracks elapsed time.
    frameCount++;
    fadeTimer += frameDelta;
  }

  /**
   * Stores what drawSoftkeys paints: pendingArg for the left corner (-1 nothing, -2 an icon,
   * otherwise a string id), index for the right corner (-1 nothing, -3 and -2 special frames,
   * otherwise a default frame), and flag in flagR.
   */
  private static void setPendingAction(int index, int pendingArg, boolean flag) {
    pendingArg1 = pendingArg;
    lastIndex = index;
    flagR = flag;
  }

  /**
   * Paints nothing from the stored ids unless sprite sheet 1 is loaded; each drawn icon uses a
   * frame pair in sheet 7, with the second frame while its rectangle is pressed.
   */
  private static void drawSoftkeys() {
    if (spriteSheets != null
         && (spriteSheets[1] != null)) {
      spriteSheets[1].setColorIndex(0);
      // The -2 icon (frames 294 and 295 at x 62, y 448) appears only on screen 16, on screen 20
      // with no menu or a mode 0 menu, or when lastKey is 94; any other id is drawn as text at x
      // 3, three pixels above the bottom edge.
      if (pendingArg1 != -1) {
        if (pendingArg1 == -2) {
          if ((screenState == 16)
               || ((screenState == 20)
               && (!menuVisible || menuMode == 0))
               || lastKey == 94) {
            if (isPressedIn(0, 433, 105, 47)) {
              spriteSheets[7].drawFrame(screenGraphics, 295, 62,
                   448, 0, 0, 0);
            } else {
              spriteSheets[7].drawFrame(screenGraphics, 294, 62,
                   448, 0, 0, 0);
            }
          }
        } else {
          int textId;
          spriteSheets[1].drawText(screenGraphics,
               getString2(textId = pendingArg1), 3,
               screenHeight - 3, 36);
        }
      }
      // -3 paints animation frame 136 at (775, 465) unconditionally, -2 paints frames 292 and 293
      // only on the listed screens, and any other id paints frames 370 and 371; all but -3 use the
      // rectangle at x 695, y 433.
      if (lastIndex != -1) {
        if (lastIndex == -3) {
          spriteSheets[7].drawFrame(screenGraphics,
               136, 0, 775, 465, 0, 0, 0);
        } else if (lastIndex == -2) {
          if ((screenState == 11)
               || (screenState == 17)
               || (screenState == 19)
               || (screenState == 20)
               || (screenState == 8)
               || (screenState == 16)
               || (screenState == 6)
               || (screenState == 18)
               || (screenState == 12)
               || (screenState == 20)) {
            if (isPressedIn(695, 433, 105, 47)) {
              spriteSheets[7].drawFrame(screenGraphics, 293, 736,
                   448, 0, 0, 0);
            } else {
              spriteSheets[7].drawFrame(screenGraphics, 292, 736,
                   448, 0, 0, 0);
            }
          }
        } else if (isPressedIn(695, 433, 105, 47)) {
          spriteSheets[7].drawFrame(screenGraphics, 371, 736,
               448, 0, 0, 0);
        } else {
          spriteSheets[7].drawFrame(screenGraphics, 370, 736,
               448, 0, 0, 0);
        }
      }
    }
    // activeMessage must be non-null whenever flagH is set on screen 10; the extra icon is skipped
    // while no unit is selected or the timer runs.
    if (flagH && (screenState == 10)
         && activeMessage.stopped) {
      if (Unit.lastSelected == null || isTimerRunning()) {
        return;
      }
      if (isPressedIn(695, 433, 105, 47)) {
        spriteSheets[7].drawFrame(screenGraphics, 371, 736, 448,
             0, 0, 0);
      } else {
        spriteSheets[7].drawFrame(screenGraphics, 370, 736, 448,
             0, 0, 0);
      }
    }
  }

  /**
   * Each call runs the step numbered cursorX within the sequence chosen by transitionType (0
   * startup, 1 stage load, 2 teardown); any exception from a step is caught and discarded, and the
   * counter still advances.
   */
  private static void runStateStep() {
    try {
      if (transitionType == 0) {
        // Step 10 opens "/5", sizes a 57-slot block cache and loads block 0, steps 11 to 66 load
        // blocks 1 to 56, and step 67 closes the stream.
        if (cursorX >= 10 && cursorX <= 67) {
          if (cursorX == 10) {
            setResource("/5");
            cachedBlocks = new byte[57][];
            for (int i = 0; i < 57; i++) {
              cachedBlocks[i] = null;
            }
            ensureBlockLoaded(0);
          } else if (cursorX == 67) {
            resetStream();
          } else {
            ensureBlockLoaded(cursorX - 10);
          }
        }
        // Step 69 also loads the string table and sets up 48 slots; steps 69 to 116 prepare
        // resources 0 to 47, and step 117 does nothing.
        if (cursorX >= 69  && cursorX <= 117) {
          if (cursorX == 69) {
            loadStringTable("/0");
            Entity.initSlots(48);
            Entity.setLimit(100);
            markDirty(0, 0);
            prepareResource(0);
          } else if (cursorX != 117) {
            int slot;
            markDirty(slot = cursorX - 69, 0);
            prepareResource(cursorX - 69);
          }
        } else switch (cursorX) {
          case 0:
            debugVisible = true;
            break;
          case 1:
            GameSaveData.loadSettings(true);
            GameSaveData.loadProgress(true);
            // The stored difficulty is normalized to 0 or 1 and mirrored in soundOn; busy forces
            // it to 1.
            if (GameSaveData.difficulty == 1 || busy) {
              soundOn = true;
              GameSaveData.difficulty = 1;
            } else {
              soundOn = false;
              GameSaveData.difficulty = 0;
            }
            break;
          case 2:
            {
              int zero = 0;
              int one = 1;
              String path = "/1";
              setResource("/1");
              colorTable = (int[]) readObject(1);
              saveSlotsB = (int[]) readObject(0);
              resetStream();
              break;
            }
          case 3:
            loadBlock("/EN", 0);
            break;
          case 4:
            setResource("/4");
            break;
          case 5:
            loadSprite(5);
            break;
          case 6:
            loadSprite(7);
            break;
          case 7:
            loadSprite(22);
            loadSprite(19);
            break;
          case 8:
            loadSprite(55);
            loadSprite(61);
            break;
          case 9:
            loadSprite(6);
            resetStream();
            break;
          case 118:
            {
              setResource("/11");
              int index = 0;
              byte data[];
              // Block 0 of "/11" is decoded as an encoded image with Image.createImage(byte[],
              // int, int).
              logoImage = Image.createImage(data = readCompressedBlock(0), 0, data.length);
              resetStream();
              stopped.init(GloftTASM.instance, instance, screenWidth,
                   screenHeight);
              break;
            }
          case 119:
            // debugVisible, set by step 0, selects actionParam 4 and sets flagZ and flagA;
            // otherwise actionParam is 2.
            actionParam = 4;
            if (debugVisible != false) {
              flagZ = true;
              flagA = true;
            } else {
              actionParam = 2;
            }
            break;
          default:
            break;
        }
      } else if (transitionType == 1) {
        filterCache = null;
        // Unit images survive only when the stage being loaded is 2 or 7.
        if (stage != 2 && stage != 7) {
          Unit.extraImage = null;
          Unit.cursorImage = null;
          Unit.images = null;
        }
        if (stage != 2 && stage != 7) {
          Unit.animImages = null;
          Unit.altBodyFrames = null;
        }
        frameCounter2 = 0;
        cameraLock = 0;
        if (backCache != null) {
          backCache.setPosition(-1, -1);
        }
        // Step 9 opens "/4" and loads sprite 0, steps 10 to 72 load sprites 1 to 63, and step 73
        // closes the stream, covering the 64 sheets the unload loops walk.
        if (cursorX >= 9 && cursorX <= 73) {
          if (cursorX == 9) {
            setResource("/4");
            loadSprite(0);
          } else if (cursorX == 73) {
            resetStream();
          } else {
            loadSprite(cursorX - 9);
          }
        } else
          switch (cursorX) {
            case 0: {
              resetSession();

              // Sheets for which isStageUnlocked returns false are unloaded and dropped; for any
              // stage above 0, bit 1 of stateFlags is cleared.
              for (int i = 0; i < 64; i++) {
                if (!isStageUnlocked(i)) {
                  if (spriteSheets[i] != null) {
                    spriteSheets[i].dispose();
                    spriteSheets[i] = null;
                  }
                }
              }
              if (stage > 0) {
                stateFlags &= ~0x2;
              }
              break;
            }
            case 1: {
              // Text blocks are offset by one from the stage, so stage 0 reads block 1 of "/EN".
              loadBlock("/EN", 0 + stage + 1);
              break;
            }
            case 2: {
              // For a completed stage the counter is set to 5, and the increment at the end of
              // this call moves it to 6, so steps 3 to 5 are skipped along with their "/9" and
              // "/8" reads.
              if (isStageComplete(stage)) {
                cursorX = 5;
                break;
              }
              if (animations == null) {
                animations = new TileMap[3];
              }
              setResource("/9");
              // A frameTable row holds a slot and layer block at [0] and [1], then 4-byte entries
              // from [4]: slot, layer block, an unused byte here, and a base block for layer data;
              // the flags argument is a bitmask of cached palettes, 1 for palette 0 and 2 for
              // palette 1.
              animations[frameTable[stage][0]] = loadSheet(frameTable[stage][1], 1, true, true);
              break;
            }
            case 3: {
              if (isCurrentStageActive()) {
                animations[frameTable[stage][4]] = loadSheet(frameTable[stage][5], 2, true, true);
                animations[frameTable[stage][4]].setColorIndex(1);
                break;
              }
              animations[frameTable[stage][4]] = loadSheet(frameTable[stage][5], 1, true, true);
              break;
            }
            case 4: {
              for (int i = 8; i < frameTable[stage].length; i += 4) {
                byte id = frameTable[stage][i];
                if (isCurrentStageActive()) {
                  animations[id] = loadSheet(frameTable[stage][i + 1], 2, true, true);
                  animations[id].setColorIndex(1);
                } else {
                  // Layer block 8 is loaded without caching so its palette can be edited first;
                  // the cache for palette 0 is then built and marked by hand, in place of the
                  // build loadLayer would have done.
                  if (frameTable[stage][i + 1] == 8) {
                    animations[id] = loadSheet(frameTable[stage][i + 1], 1, false, false);
                    // Pure black palette entries get only the top bit set
                    for (int j = 0; j < animations[id].pixels[0][0].length; j++) {
                      if ((animations[id].pixels[0][0][j] & 0xffffff) == 0) {
                        animations[id].pixels[0][0][j] = 1 << 31;
                      }
                    }
                    animations[id].addRegion(0, 0, -1, -1);
                    animations[id].setReady(true);
                  } else {
                    animations[id] = loadSheet(frameTable[stage][i + 1], 1, true, true);
                  }
                }
              }
              resetStream();
              break;
            }
            case 5: {
              setResource("/8");
              // For every 4-byte entry from [4], blocks base + 2, base and base + 1 are passed in
              // that order, with the entry's slot in animations as the tiles; the first entry's
              // slot byte is passed for every layer.
              Entity.initViewport(800, 480, 40, 40);
              for (int i = 4; i < frameTable[stage].length; i += 4) {
                Entity
                     .setupLayer(
                          frameTable[stage][i],
                          readCompressedBlock(frameTable[stage][i + 2] + 2),
                          readCompressedBlock(frameTable[stage][i + 2]),
                          readCompressedBlock(frameTable[stage][i + 2] + 1),
                          animations[frameTable[stage][i]], frameTable[stage][4], 16, 1, 2);
              }
              resetStream();
              break;
            }
            case 6: {
              setResource("/6");
              // dataBuffer, loaded here from "/6", is what steps 8 and 76 later read.
              dataBuffer = readCompressedBlock(stage);
              resetStream();
              break;
            }
            case 7: {
              // Splits every animation into its parts; each part gets its command offset appended
              setResource("/7");
              byte[] data = readCompressedBlock(stage);
              int index = 0;
              index++;
              short count;
              // Layout: a count byte; per entry a 2-byte delay, a part-count byte and 2 skipped
              // bytes; per part a type byte, one more byte, 2 extra bytes for types 2 and 3, a
              // 2-byte command count, then commands of 2 bytes, an op-count byte and the ops.
              animFrames = new byte[count = (short) data[0]][][];
              frameDelays = new short[count];
              Object object = null;
              for (int entry = 0; entry < count; entry++) {
                frameDelays[entry] = readShort(data, index);
                index += 2;
                byte partCount = data[index++];
                index += 2;
                animFrames[entry] = new byte[partCount][];
                int[] offsets = new int[partCount];
                for (int part = 0; part < partCount; part++) {
                  int start = index;
                  byte partType = data[index++];
                  index++;
                  switch (partType) {
                    case 2:
                      index += 2;
                      break;
                    case 3:
                      index += 2;
                      break;
                    default:
                      break;
                  }
                  short commandCount = readShort(data, index);
                  index += 2;
                  int commandStart = index;
                  for (int command = 0; command < commandCount; command++) {
                    index += 2;
                    byte opCount = data[index++];
                    for (int op = 0; op < opCount; op++) {
                      int compressionByte;
                      // Opcodes of 100 and above take their operand length from byteTable[code -
                      // 100]; opcodes not listed below have no operand.
                      if ((compressionByte = (data[index++] & 0xff)) >= 100)
                        index += byteTable[compressionByte - 100];
                      else
                        switch (compressionByte) {
                          case 11:
                          case 12:
                          case 21:
                          case 31:
                          case 41:
                            index += 2;
                            index += 2;
                            break;
                          case 22:
                          case 42:
                            index += 3;
                            break;
                          case 23:
                          case 24:
                          case 43:
                          case 44:
                            index += 4;
                            break;
                          case 32:
                            index += 2;
                            break;
                          case 34:
                          case 35:
                          case 36:
                            // Addition binds before the shift, so 34, 35 and 36 skip 4, 6 and 8
                            // bytes, while 37, 38 and 39 below skip 2, 4 and 6.
                            index += ((compressionByte - 34) % 3 + 1 << 1) + 2;
                            break;
                          case 37:
                          case 38:
                          case 39:
                            index += (compressionByte - 34) % 3 + 1 << 1;
                            break;
                          default:
                            break;
                        }
                    }
                  }
                  // Each part is copied whole with two trailing bytes holding the command-list
                  // offset, low byte first; a type 2 part has 6 header bytes, so its trailer is 06
                  // 00.
                  int length = index - start;
                  animFrames[entry][part] = new byte[length + 2];
                  offsets[part] = commandStart - start;
                  System.arraycopy(data, start, animFrames[entry][part], 0, length);
                  animFrames[entry][part][length] = (byte) offsets[part];
                  animFrames[entry][part][length + 1] = (byte) (offsets[part] >> 8);
                }
              }
              resetStream();
              break;
            }
            case 8: {
              loadStageFlags(dataBuffer);
              break;
            }
            case 74: {
              setResource("/10");
              // Each commandTable row is [sheet, module, block]; the block is read from "/10" into
              // that module, skipping sheets not loaded.
              for (int i = 0; i < commandTable.length; i++) {
                if (spriteSheets[commandTable[i][0]] == null) {
                  continue;
                }
                byte[] objDef = readCompressedBlock(commandTable[i][2]);
                spriteSheets[commandTable[i][0]].setModuleData(commandTable[i][1], objDef);
              }
              resetStream();
              break;
            }
            case 75: {
              loadLevelSprites();
              break;
            }
            case 76: {
              loadScript(dataBuffer, 0);
              break;
            }
            case 77: {
              startLevel(false);
              break;
            }
            default:
              break;
          }
      } else {
        if (transitionType == 2) {
          // The layer 63 sheet is loaded into filterCache only when absent, so it survives
          // repeated teardown passes until the stage load sequence clears it.
          if (filterCache == null) {
            setResource("/4");
            filterCache = new TileMap();
            filterCache = loadSheet(63, 1, true, true);
            resetStream();
          }
          switch (cursorX) {
            case 0:
              Unit.clearAllPools();
              resetSession();
              Unit.animImages = null;
              Unit.altBodyFrames = null;
              Unit.extraImage = null;
              Unit.cursorImage = null;
              Unit.images = null;
              break;
            case 1:
              releaseResources();
              break;
            case 2:
              // Sheets for which isStageUnlocked returns false are dropped here as well; the slot
              // is set to null even when it is already empty.
              for (int i = 0; i < 64; i++) {
                if (!isStageUnlocked(i)) {
                  if (spriteSheets[i] != null) {
                    spriteSheets[i].dispose();
                  }
                  spriteSheets[i] = null;
                }
              }
              break;
            case 3:
              setResource("/4");
              // Sheet 3 is reloaded with only palette 0 cached, and entries 0 and 2 of keyBuffer
              // are zeroed.
              spriteSheets[3] = loadSheet(3, 1, true, true);
              resetStream();
              keyBuffer[0] = 0;
              keyBuffer[2] = 0;
              break;
            default:
              break;
          }
        }
      }
    } catch (Exception e) {
    }
    // The step at cursorY still runs, on the call that sets flagT; after that the counter stays at
    // cursorY.
    if (!flagT) {
      if (cursorX >= cursorY) {
        flagT = true;
      } else {
        cursorX++;
      }
    }
  }

  /**
   * Animation slots are unloaded and set to null but the array is kept, so stage step 2 reuses it
   * without reallocating.
   */
  private static void releaseResources() {
    if (animations != null) {
      for (int i = 0; i < animations.length; i++) {
        if (animations[i] != null) {
          animations[i].dispose();
          animations[i] = null;
        }
      }
    }
    for (int i = 0; i < 3; i++) {
      Entity.clearLayer(i);
    }
    Unit.clearView();
  }

  private static TileMap loadLayer(int index, int flags, boolean applyFrames, boolean playOnLoad, boolean locked) {
    // Delegates with param1 and param2 0 and keepLoaded, playOnLoad and keepJumpTable all true.
    return loadLayer(index, flags, 0, 0, true, true, true);
  }

  private static TileMap loadSheet(int index, int flags, boolean applyFrames, boolean playOnLoad) {
    // Same as the full form with param1 and param2 0 and the jump table not kept.
    return loadLayer(index, flags, 0, 0, applyFrames, playOnLoad, false);
  }

  /**
   * Reads block loadIndex from the currently opened resource, so callers open it with setResource
   * first and close it with resetStream afterwards. Each set bit k of framesIndexes builds cache
   * k: 5 (binary 101) builds 0 and 2, and 0 builds none. Block 51 also yields Unit.extraImage.
   */
  private static TileMap loadLayer(int loadIndex, int framesIndexes, int param1,
      int param2, boolean keepLoaded, boolean playOnLoad, boolean keepJumpTable) {
    TileMap sheet;
    int i = loadIndex;
    (sheet = new TileMap()).load(readCompressedBlock(i), 0);
    if (keepJumpTable) {
      sheet.setKeepJumpTable(true);
    }
    for (int bit = 0; framesIndexes >> bit != 0; bit++) {
      if ((framesIndexes >> bit & 0x1) != 0) {
        if (keepLoaded) {
          sheet.addRegion(bit, 0, -1, -1);
        }
      }
    }
    // The sheet is marked cached only when caches were built and playOnLoad also holds.
    if (keepLoaded && playOnLoad) {
      (sheet).setReady(true);
    }
    if (i == 51) {
      Unit.extraImage = Unit.createScaledImage(sheet, 0, 32);
    }
    return sheet;
  }

}
