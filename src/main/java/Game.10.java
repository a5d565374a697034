/*
 * Runs several full-screen menu states of a game on a MIDP Canvas: a scrolling credits/title text,
 * a three-entry level menu, an animated stage-result screen and a sound-option prompt. Each update
 * method is called with an actionId: 0 sets the screen up, 1 reads input and advances, 2 paints,
 * and 3 releases what 0 allocated. Together they share static state such as cursor, drawPhase,
 * buttonFlags and rankRow. They leave a screen through setState, after setting transitionType and
 * actionParam where a transition is wanted. Confirmation prompts are opened with
 * beginLoadScreen(id, default, ...) and their outcome arrives later through actionPending, lastKey
 * and cameraX.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable
{
    /**
     * Read by the title and level screens to choose behaviour; value 21 makes the credits stop at
     * the end and wait for confirmation instead of looping.
     */
    /**
     * On the title screen this is the vertical drawing position of the scrolling text: it starts
     * at screenHeight and is decreased every update.
     */

    // 菜单项标志：最高位表示不可选，低 28 位为动作 ID
    /**
     * Index into buttonFlags; the level menu's setup loop keeps it between 0 and slotCount - 1 and
     * never leaves it on an entry whose top bit is set.
     */
    /**
     * Number of visible menu rows; when cursor passes scrollOffset + pageSize - 1 the list scrolls
     * down by one.
     */

    // 结算界面动画阶段

    // 结算界面数据：[0]-[3] 位置与尺寸，[4] 动画计数，[5] 按键结果，[7] 当前项，[8] 统计项序号，[9] 关卡，[10] 得分

    // 结算界面背景像素
    private static int[] screenPixels;

    // 统计项列表：低 28 位为文字 ID，0x20000000 为高亮标记
    /**
     * Per-stage time allowance in minutes, compared against the play time in getScore.
     */
    /**
     * Indexed as [stage][rank]; getStarCount checks rank 0, 1 and 2 in order against the stage's
     * score.
     */
    /**
     * On the title screen, 1 means the text has scrolled fully out in state 21 and the screen now
     * waits for a confirm key or tap.
     */
    /**
     * Target of the level menu's paint pass, while offscreenGraphics receives the sorted units
     * first.
     */
    private static long  chunkStart;
    /**
     * The result screen draws persistent items (icons, stats, final rank) here as well as on
     * screenGraphics, because every paint pass starts by redrawing backgroundImage.
     */

    private static void updateTitleScreen(int actionId) {
          if(actionId == 0) {
               // The left action is -2 outside state 21 and 5 in state 21; the right action is
               // always -1.
               setPendingAction(currentState != 21 ? -2 : 5, -1, false);
               String template = getString2(147);
               currentLabel = template;
               // The application's version string becomes the only argument for the placeholder
               // replacement below.
               String version = midlet.getAppProperty("MIDlet-Version");
               String pattern = template;
               String args[] = {version};
               String source = pattern;
               String result = "";
               int pos;
               // 将 "%s0".."%s9" 替换为对应参数
               if((pos = source.indexOf('%')) < 0) {
                    result = source;
               } else {
                    int start = 0;
                    pos = 0;
                    // Walks each '%': when it is followed by 's' and a digit, the text since start
                    // plus args[digit] is appended and scanning resumes three characters later;
                    // any other '%' is stepped over. At the end, or on a trailing '%', the rest is
                    // appended and pos = -1 stops the loop. With args {"X"}, "Ver %s0!" becomes
                    // "Ver X!".
                    do {
                         if((pos = source.indexOf('%', pos)) < 0 || pos == source.length() - 1) {
                              result += source.substring(start);
                              pos = -1;
                         } else if(source.charAt(pos + 1) == 's') {
                              int argIndex = -1;
                              if(pos + 2 < source.length())
                                   argIndex = source.charAt(pos + 2) - 48;
                              if(argIndex < 0 || argIndex > 9) {
                                   pos++;
                              } else {
                                   result += source.substring(start, pos);
                                   result += args[argIndex];
                                   start = pos = pos + 3;
                              }
                         } else {
                              pos++;
                         }
                    } while(pos >= 0);
               }
               currentLabel = result;
               // The first element of the returned widths array is used below as the line count,
               // so textHeight = lines × line height.
               textWidths = spriteSheets[1].wrapText(currentLabel, screenWidth - 435, false);
               cursorX = screenHeight;
               drawPhase = 0;
               promptChoice(18);
          }
          if(actionId == 1)
          {
               if(!Entity.isActive(0))
                    promptChoice(18);
               // Scroll speed in pixels per update: 10 by default, 20 while the lower arrow zone
               // or its keys are active, 5 for the upper one.
               int step = 10;
               int textHeight = textWidths[0] * spriteSheets[1].getLineHeight();
               // The confirm key or the bottom-right zone skips the credits in state 21, and in
               // any other state leaves for state 6.
               if(isKeyPressedNow(65536) || isHeldIn(695, 433, 105, 47))
               {
                    if(currentState == 21)
                    {
                         if(drawPhase != 1)
                         {
                              selectRank(33);
                              if(stopped.isEnabled())
                              {
                                   // Puts the text 30 pixels above the loop threshold below, so it
                                   // still scrolls for three more updates at step 10 before
                                   // drawPhase turns 1.
                                   cursorX = -textHeight - screenHeight * 3 / 2 - 600;
                                   setPendingAction(-1, -1, false);
                              } else
                              {
                                   transitionType = 2;
                                   actionParam = 5;
                                   setState(3);
                              }
                         }
                    } else
                    {
                         selectRank(33);
                         setState(6);
                    }
               } else
               if(drawPhase == 1 && (isKeyPressedNow(16416) || isPointerReleased(0)) && currentState == 21)
               {
                    // Once the text has ended in state 21, a different key mask or a pointer
                    // release moves on: to state 13 when Feature is enabled, otherwise to state 3.
                    selectRank(33);
                    if(stopped.isEnabled())
                    {
                         setState(13);
                    } else
                    {
                         transitionType = 2;
                         actionParam = 5;
                         setState(3);
                    }
               } else
               if(isKeyPressedNow(2304) || units(2304) || isPressedIn(550, 380, 100, 100))
               {
                    // The sound plays only on the first press, while speed 20 applies for as long
                    // as the key or zone is held.
                    if(isKeyPressedNow(2304))
                         selectRank(32);
                    step = 20;
               } else
               if(units(1028) || isKeyPressedNow(1028) || isPressedIn(550, 0, 100, 100))
               {
                    if(isKeyPressedNow(1028))
                         selectRank(32);
                    step = 5;
               }
               // A tap in either arrow zone only plays the sound; speed changes come from the
               // press checks above.
               if(isTapInZone(550, 380, 100, 100))
               {
                    selectRank(32);
               } else
               if(isTapInZone(550, 0, 100, 100))
               {
                    selectRank(32);
               }
               // 文字滚动，滚出顶部后从底部重新开始
               if(cursorX > -textHeight - screenHeight * 3 / 2 - 30 - 600)
               {
                    // The threshold is -textHeight - 1.5 × screenHeight - 630: with 20 lines of 24
                    // pixels and a 480-pixel screen that is -1830, so the text scrolls until
                    // cursorX is at or below that value.
                    cursorX -= step;
               } else
               if(currentState != 21)
               {
                    cursorX = screenHeight;
               } else
               {
                    drawPhase = 1;
               }
          }
          if(actionId == 2)
          {
               screenGraphics.setColor(0);
               fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
               spriteSheets[55].drawFrame(screenGraphics, 33, 0, 400, 240, 0, 0, 0);
               spriteSheets[1].setColorIndex(5);
               if(drawPhase != 1 || currentState != 21)
                    spriteSheets[1].drawText(screenGraphics, getString2(73), 60, 154, 6);
               // The text is clipped to a 400 × 370 window at (400, 50); the clip is then reset to
               // the full 800 × 480 before the gradient is drawn.
               setClip(screenGraphics, 400, 50, 400, 370, true);
               spriteSheets[1].setColorIndex(0);
               spriteSheets[1].drawWrappedText(screenGraphics, currentLabel, textWidths, (screenWidth >> 1) + 195, cursorX, 0, 999, 17, -1, false);
               setClip(screenGraphics, 0, 0, 800, 480, true);
               // A gradient over the lower half of the screen, drawn after the text, so it lies on
               // top of it.
               fillGradientRect(0, screenHeight >> 1, screenWidth, screenHeight >> 1, 0xff000000, 0, 16);
               if(drawPhase == 1 && currentState == 21)
               {
                    setPendingAction(-1, -1, false);
                    if(stopped.isEnabled())
                    {
                         String hint = getString2(322);
                         spriteSheets[1].setColorIndex(5);
                         textWidths = spriteSheets[1].wrapText(hint, screenWidth - 435, false);
                         spriteSheets[1].drawWrappedText(screenGraphics, hint, textWidths, (screenWidth >> 1) + 195, 240, 0, 999, 3, -1, false);
                    }
                    // Bit 9 of the clock flips every 512 ms, so the prompt blinks on and off at
                    // that rate.
                    if((System.currentTimeMillis() & 512L) != 0L)
                    {
                         spriteSheets[1].setColorIndex(0);
                         String prompt = getString2(38);
                         short[] promptWidths = spriteSheets[1].wrapText(prompt, 350, false);
                         spriteSheets[1].drawWrappedText(screenGraphics, prompt, promptWidths, 595, 385, 0, 100, 17, -1, false);
                    }
               } else
               {
                    int top = 390;
                    int left = 233;
                    int arrowX = 600;
                    int offset = 0;
                    // The arrows bob by 2 pixels every 256 ms; a pressed zone swaps frames 35/36
                    // for 37/38.
                    if((System.currentTimeMillis() & 256L) != 0L)
                        offset = 2;
                    if(screenState == 7)
                        arrowX = 790;
                    if(isPressedIn(550, 0, 100, 100))
                        spriteSheets[55].drawFrame(screenGraphics, 37, 0, arrowX, 38 - offset, 0, 0, 0);
                    else
                        spriteSheets[55].drawFrame(screenGraphics, 35, 0, arrowX, 38 - offset, 0, 0, 0);
                    if(isPressedIn(550, 380, 100, 100))
                    {
                        spriteSheets[55].drawFrame(screenGraphics, 38, 0, arrowX, 428 + offset, 0, 0, 0);
                    } else
                    {
                        spriteSheets[55].drawFrame(screenGraphics, 36, 0, arrowX, 428 + offset, 0, 0, 0);
                    }
                }
          }
     }
     /**
      * Runs the three-entry menu: touch zones or keys move the cursor, confirming either restores
      * a captured world (entry ID 229) or opens prompt 41, and the prompt's answer is handled when
      * actionPending is next seen.
      */
     private void updateLevelSelect(int actionId)
     {
          if(actionId == 0)
          {
               // Reloads the menu entries and units from cachedBlocks[7]; entry 229 is removed
               // when no world state was captured, so it cannot be chosen.
               setEntries(2, buffer, 9);
               Unit.clearAll(1);
               loadScript(cachedBlocks[7], 1);
               if(!GameSaveData.isStateCaptured())
                    removeItem(229, false);
               setPendingAction(-1, -2, false);
               drawPhase = 1;
               backgroundMode = 0;
               cursor = -1;
               // 跳到第一个可选的菜单项
               do
               {
                    // Starting from -1, the first pass reaches 0; entries with the top bit set are
                    // skipped and the index wraps to 0 at slotCount. At least one entry must be
                    // selectable or the loop never ends.
                    if(++cursor > scrollOffset + pageSize - 1)
                         scrollOffset++;
                    if(cursor == slotCount)
                    {
                         cursor = 0;
                         scrollOffset = 0;
                    }
               } while((buttonFlags[cursor] & 0x80000000) == 0x80000000);
               cancelPending();
               try
               {
                    // Pauses 300 ms before the screen begins; an interrupt is ignored.
                    Thread.sleep(300L);
               }
               catch(Exception ignored) { }
               promptChoice(17);
               needsRedraw = true;
          }
          if(actionId == 3)
          {
               flagJ = false;
               Unit.clearAll(1);
          }
          if(actionId == 1)
          {
               frameCounter2 = 0;
               // A press moves the cursor onto a selectable zone, and a hold also stores 49184 in
               // blockCount, the same mask that is tested with isKeyPressedNow below.
               if(isPressedIn(33, 192, 351, 109) && (buttonFlags[0] & 0x80000000) != 0x80000000)
                    cursor = 0;
               if(isHeldIn(33, 192, 351, 109) && (buttonFlags[0] & 0x80000000) != 0x80000000)
               {
                    cursor = 0;
                    blockCount = 49184;
               }
               if(isPressedIn(427, 33, 330, 50) && (buttonFlags[1] & 0x80000000) != 0x80000000)
                    cursor = 1;
               if(isHeldIn(427, 33, 330, 50) && (buttonFlags[1] & 0x80000000) != 0x80000000)
               {
                    cursor = 1;
                    blockCount = 49184;
               }
               if(isPressedIn(427, 243, 330, 50) && (buttonFlags[2] & 0x80000000) != 0x80000000)
                    cursor = 2;
               if(isHeldIn(427, 243, 330, 50) && (buttonFlags[2] & 0x80000000) != 0x80000000)
               {
                    cursor = 2;
                    blockCount = 49184;
               }
               // The answer to prompt 41 arrives here: with choice 1, entry ID 101 resets the game
               // and ID 60 goes to state 3; anything else only returns to the menu.
               if(actionPending)
               {
                    actionPending = false;
                    backgroundMode = 0;
                    drawPhase = 1;
                    if(lastKey == 41 && cameraX == 1)
                    {
                         if((buttonFlags[cursor] & 0xfffffff) == 101)
                         {
                              resetGame();
                              return;
                         }
                         if((buttonFlags[cursor] & 0xfffffff) == 60)
                         {
                              transitionType = 2;
                              actionParam = 5;
                              setState(3);
                         }
                         return;
                    } else
                    {
                         return;
                    }
               } else
               {
                    Unit.drawAll(1);
                    handleInput();
                    // Entry 229 goes straight to state 10 and restores the saved world; every
                    // other entry first asks through prompt 41, marked with actionFlag 2.
                    if(isKeyPressedNow(49184))
                    {
                         selectRank(33);
                         if((buttonFlags[cursor] & 0xfffffff) == 229)
                         {
                              actionFlag = 4;
                              setState(10);
                              GameSaveData.restoreWorldState();
                         } else
                         {
                              beginLoadScreen(41, 3, false);
                              actionFlag = 2;
                         }
                    }
                    updateTransition(true);
                    return;
               }
          }
          if(actionId == 2)
          {
               if(currentScreen != -1)
                    return;
               // Units are sorted and drawn into offscreenGraphics first, then the back buffer is
               // painted with backgroundImage; nothing is painted while currentScreen is not -1.
               setClip(screenGraphics = offscreenGraphics, 0, 0, screenWidth, screenHeight, true);
               Unit.sortAll(1);
               screenGraphics = null;
               setClip(screenGraphics = backBuffer, 0, 0, screenWidth, screenHeight, true);
               needsRedraw = false;
               screenGraphics.drawImage(backgroundImage, 0, 0, 0);
               if(!menuVisible)
               {
                    // The zone under the pointer is filled red as pressed feedback; the cursor's
                    // unit is rendered on top.
                    if((buttonFlags[0] & 0x80000000) != 0x80000000 && isPressedIn(33, 192, 351, 109))
                    {
                         screenGraphics.setColor(0xffff0000);
                         fillRect(screenGraphics, 33, 192, 351, 109);
                    }
                    if(isPressedIn(427, 33, 330, 50))
                    {
                         screenGraphics.setColor(0xffff0000);
                         fillRect(screenGraphics, 427, 33, 330, 50);
                    }
                    if(isPressedIn(427, 243, 330, 50))
                    {
                         screenGraphics.setColor(0xffff0000);
                         fillRect(screenGraphics, 427, 243, 330, 50);
                    }
                    Unit.collisionTarget.render(screenGraphics, 0, null);
               }
          }
     }
     /**
      * Returns the stage score, never below 0. A completed stage counts flagsBits × 10 plus
      * healthLimit × 1000, minus saveVersion × 1000: 50, 3 and 1 give 2500. Otherwise cachedValueF
      * × 100 and chapterIndex are added, and then the time penalty applies.
      */
     private static int getScore()
     {
          int score = 0;
          // reserveCount is in milliseconds; 190000 gives 3 whole minutes.
          int minutes = GameSaveData.reserveCount / 1000 / 60;
          if(isStageComplete(stage))
               score = GameSaveData.flagsBits * 10 + GameSaveData.healthLimit * 1000 - GameSaveData.saveVersion * 1000;
          else
          {
               score = GameSaveData.flagsBits * 10 + GameSaveData.healthLimit * 1000 + GameSaveData.cachedValueF * 100 + GameSaveData.chapterIndex - GameSaveData.saveVersion * 1000;
               // 超出关卡时限的每分钟扣 1000 分
               if(minutes > levelTimeLimits[stage])
               {
                    // With 3 minutes against a limit of 2, 1 minute over takes 1000 points off.
                    int overtime = minutes - levelTimeLimits[stage];
                    score -= overtime * 1000;
               }
          }
          return score <= 0 ? 0 : score;
     }

     /**
      * Converts reserveCount milliseconds to m:ss, padding seconds below 10; 65000 gives "1:05".
      */
     private static String formatTime()
     {
          int totalSeconds = GameSaveData.reserveCount / 1000;
          int minutes = totalSeconds / 60;
          int seconds = totalSeconds % 60;
          if(seconds < 10)
               return minutes + ":0" + seconds;
          else
               return minutes + ":" + seconds;
     }

     /**
      * Returns a rank frame from 2 to 5, where lower is better. Rank 0 is only possible when
      * saveVersion ≤ 0 and healthLimit ≥ 3; otherwise the first threshold of the stage that the
      * score reaches decides.
      */
     private static int getStarCount() {
          int score = getScore();
          int rank;
          // With thresholds {30000, 20000, 10000} and a score of 25000, rank 0 fails, rank 1
          // passes and the result is 3; a score under every threshold leaves rank 3 and returns 5.
          for( rank = 0; rank < 3; rank++)
               if(rank != 0 || GameSaveData.saveVersion <= 0 && GameSaveData.healthLimit >= 3)
                    if(score >= starThresholds[rankRow[9]][rank])
                         break;

          // The +2 makes the result usable directly as a sprite frame of sheet 55 in the result
          // animation.
          return rank + 2;
     }

     /**
      * Draws the next stat line, one per call, and returns true once rankRow[8] has moved past the
      * last entry; it must not be called again after that, because rankHeight[index] would be out
      * of range.
      */
     private static boolean animateStats()
     {
          int index = rankRow[8]; // 当前显示到第几项
          int statType = rankHeight[index] & 0xfffffff;
          String s = null;
          switch(statType)
          {
          default:
               break;

          case 265:
               s = formatNumber(getScore(), sceneWidth);
               break;

          case 262:
               int saveVersion = GameSaveData.saveVersion;
               s = formatNumber(saveVersion, sceneWidth);
               break;

          case 295:
               int chapter = GameSaveData.chapterIndex;
               s = formatNumber(chapter, sceneWidth);
               break;

          case 264:
               s = formatTime();
               break;

          case 261:
               int cachedValue = GameSaveData.cachedValueF;
               s = formatNumber(cachedValue, sceneWidth);
               break;

          case 263:
               int total = GameSaveData.flagsBits + rankRow[10] / 1000;
               s = formatNumber(total, sceneWidth);
               break;
          }
          // Clears the per-phase counter that phase 1 used for icons, and advances to the next
          // stat.
          rankRow[7] = 0;
          rankRow[8]++; // 显示下一项
          // The stats stack downward 22 pixels apart from y 305; the label is drawn left-aligned
          // at x 143 and the value right-aligned at x 383.
          int y = 305 + index * 22;
          if((rankHeight[index] & 0x20000000) != 0)
               spriteSheets[1].setColorIndex(4);
          else
               spriteSheets[1].setColorIndex(1);
          spriteSheets[1].drawText(screenGraphics, getString2(statType), 143, y, 20);
          spriteSheets[1].drawText(screenGraphics, s, 383, y, 24);
          // Drawn into the offscreen image as well, so the line survives the background redraw of
          // the next paint.
          spriteSheets[1].drawText(offscreenGraphics, getString2(statType), 143, y, 20);
          spriteSheets[1].drawText(offscreenGraphics, s, 383, y, 24);
          spriteSheets[1].setColorIndex(0);
          // Returns true once every entry in rankHeight has been drawn.
          if(rankRow[8] >= rankHeight.length)
               return true;
          else
               return false;
     }

     /**
      * Runs the stage-result screen: setup saves progress and snapshots the background, input only
      * records the last recognised key in rankRow[5], and painting steps animPhase 0→1→2 (or
      * 3)→4→7 one frame at a time before waiting for a choice.
      */
     private static void updateResultScreen(int actionId)
     {
          if(actionId == 0)
          {
               if(lostStage)
               {
                    lostStage = false;
               }
               // Left action -2, right action -1.
               setPendingAction(-2, -1, false);
               releaseResources();
               drawPhase = 1;
               backgroundMode = 0;
               animPhase = 0;

               // 初始化结算数据
               rankRow = new int[11];
               rankRow[4] = 10;    // 动画计时器
               rankRow[5] = 0;
               rankRow[0] = 0;
               rankRow[1] = 0;
               rankRow[9] = stage;
               rankRow[10] = getScore();
               // Every 1000 score points add one bonus; a score of 2500 adds 2.
               GameSaveData.bonusCount += rankRow[10] / 1000;
               bannerX = 0;
               cancelPending();
               try
               {
                    if(isStageComplete(stage))
                         Thread.sleep(300L);
                    else
                         Thread.sleep(200L);
               }
               catch(Exception ignored) { }
               promptChoice(15);
               // Unless bit 3 of stateFlags is set, the stage advances. Passing the tenth stage
               // clamps it to 9 and sets bit 4; it also sets bit 5 and alternateMode when
               // unlockLevel is 1 and alternateMode was still off.
               if((stateFlags & 8) == 0)
               {
                    stage++;
                    if(stage >= 10)
                    {
                         stage = 9;
                         stateFlags |= 0x10;
                         if(!alternateMode && GameSaveData.unlockLevel == 1)
                         {
                              stateFlags |= 0x20;
                              alternateMode = true;
                         }
                         if(GameSaveData.cameraMode == 0)
                              GameSaveData.cameraMode = 8;
                    }
               }
               // 只保存更好的评级
               int rank = getStarCount();
               // A stored value of 0 means no record; otherwise the lower, better rank replaces
               // it, so a worse result never overwrites a better one.
               int savedRank = GameSaveData.getSaveValue(rankRow[9]);
               if(savedRank == 0 || savedRank > rank)
                    GameSaveData.setSaveValue(rankRow[9], rank);
               GameSaveData.saveProgress(true);
               GameSaveData.saveSettings(true);

               // 保存当前背景像素
               screenPixels = new int[384000];
               // The 384000 ints are 480 × 800; with scan length 480 the whole image is read row
               // by row.
               backgroundImage.getRGB(screenPixels, 0, 480, 0, 0, 480, 800);

               // 按需加载资源
               if(spriteSheets[55] == null)
               {
                    setResource("/4");
                    spriteSheets[55] = loadSheet(55, 1, false, false);
                    resetStream();
               }
               // The background image and the title text are drawn into the offscreen image once,
               // so every later paint starts from them.
               spriteSheets[55].drawFrame(offscreenGraphics, 1, 0, 400, 240, 0, 0, 0);
               spriteSheets[1].drawText(offscreenGraphics, getString2(320), 125, 154, 6);
               needsRedraw = true;
          }
          if(actionId == 3)
          {
               GameSaveData.saveProgress(true);
               flagJ = false;
               rankRow = null;
               screenPixels = null;
               blockPixels = null;
          }
          if(actionId == 1)
          {
               if(isKeyPressedNow(16416))
               {
                    rankRow[5] = 16416;
               } else
               if(isKeyPressedNow(0x8000) || isHeldIn(0, 433, 105, 105) && animPhase == 7)
               {
                    // The 0x8000 key counts in any phase, but the held zone at (0, 433) counts
                    // only in phase 7, because && binds tighter than ||.
                    rankRow[5] = 0x8000;
               } else
               if(isKeyPressedNow(65536) || isHeldIn(695, 433, 105, 105))
               {
                    rankRow[5] = 65536;
               }
          }
          if(actionId == 2)
          {
               // Every paint starts from backgroundImage; persistent items were drawn into it
               // through offscreenGraphics.
               screenGraphics.drawImage(backgroundImage, 0, 0, 0);
               switch(animPhase)
               {
               case 0: // 背景逐帧缩小
                    rankRow[4]--;
                    // rankRow[4] counts down from 10. The snapshot is always scaled to 240 × 364
                    // and only its position moves: at 9 it is y 41 and x offset 3, and at 0 it is
                    // y 410 and x offset 28, so its left edge lands at x 212.
                    int shrinkY = 410 * rankRow[4] / 10;
                    int shrinkX = 28 * rankRow[4] / 10;

                    if(rankRow[4] == 0)
                    {
                         rankRow[0] = 410;
                         rankRow[1] = 28;
                         rankRow[3] = 364;
                         rankRow[2] = 240;
                         rankRow[7] = 0;
                         animPhase = 1;
                    } else
                    {
                         rankRow[0] = 410 - shrinkY;
                         rankRow[1] = 28 - shrinkX;
                         rankRow[3] = 364;
                         rankRow[2] = 240;
                    }
                    // 将背景缩放显示到屏幕
                    int size = rankRow[2] * rankRow[3];
                    blockPixels = null;
                    blockPixels = new int[size];
                    scaleBitmap(screenPixels, blockPixels, 480, 800, rankRow[2], rankRow[3]);
                    // The scaled bitmap is reallocated and redrawn every frame at x = 480 - 240 -
                    // rankRow[1].
                    screenGraphics.drawRGB(blockPixels, 0, rankRow[2], 480 - rankRow[2] - rankRow[1], rankRow[0], rankRow[2], rankRow[3], true);

                    // 动画结束后将缩放后的背景写入离线缓冲
                    if(rankRow[4] == 0)
                    {
                         // Only the final frame is written into the offscreen image, so the
                         // earlier positions do not remain.
                         offscreenGraphics.drawRGB(blockPixels, 0, rankRow[2], 480 - rankRow[2] - rankRow[1], rankRow[0], rankRow[2], rankRow[3], true);
                         return;
                    }
                    break;

               case 1: // 依次绘制图标
                    // One icon per frame, 60 pixels apart from x 241: with healthLimit 3 they land
                    // at 241, 301 and 361. With healthLimit 0 nothing is drawn and the phase ends
                    // after one frame.
                    int x = 241 + rankRow[7] * 60;
                    if(rankRow[7] < GameSaveData.healthLimit)
                        spriteSheets[55].drawFrame(offscreenGraphics, 10, 0, x, 198, 0, 0, 0);
                    rankRow[7]++;
                    if(rankRow[7] >= GameSaveData.healthLimit)
                    {
                         rankRow[4] = 6;
                         animPhase = 2;
                         return;
                    }
                    break;

               case 2: // 逐项显示统计
                    // A recorded key moves on to phase 3, which keeps drawing the remaining stats
                    // without checking keys again.
                    if(rankRow[5] == 16416 || rankRow[5] == 65536)
                    {
                         animPhase = 3;
                         selectRank(33);
                         return;
                    }
                    if(animateStats())
                    {
                         rankRow[4] = 6;
                         animPhase = 4;
                         return;
                    }
                    break;
               case 3: // 跳过后继续显示剩余统计项
                    if(animateStats())
                    {
                         rankRow[4] = 6;
                         animPhase = 4;
                         return;
                    }
                    break;

               case 4: // 评级图标缩放到最终位置
               {
                    int step = rankRow[4];
                    // Over 7 frames (rankRow[4] from 6 to 0) the scale goes from 2200 to 100 and
                    // the position from (-7, 130) to (83, 400); only the last frame also goes into
                    // the offscreen image.
                    int scale = 100 + step * 350;
                    int iconX = 83 - step * 15;
                    int iconY = 400 - step * 45;
                    int rank = getStarCount();
                    spriteSheets[55].drawFrameScaled(screenGraphics, rank, 0, iconX, iconY, 0, scale);
                    if(rankRow[4] == 0)
                    {
                         selectRank(37);
                         rankRow[6] = 0;
                         rankRow[7] = 0;
                         // A 16416 press that moved the screen past phase 2 is cleared here, so it
                         // does not count as a choice in phase 7.
                         rankRow[5] = rankRow[5] != 16416 ? rankRow[5] : 0;
                         animPhase = 7;
                         spriteSheets[55].drawFrameScaled(offscreenGraphics, rank, 0, iconX, iconY, 0, scale);
                         return;
                    }
                    rankRow[4]--;
                    return;
               }
               case 7: // 动画完成，等待用户选择
                    // While the stage advances, the key 0x8000 leads to state 20 when cameraMode
                    // is non-zero and otherwise to state 3 with parameters 10 and 1. The key 65536
                    // always goes to state 3 with transition 2, parameter 5.
                    if((stateFlags & 8) == 0)
                        setPendingAction(-2, -2, false);
                    if(rankRow[5] == 0x8000 && (stateFlags & 8) == 0)
                    {
                         selectRank(33);
                         if(GameSaveData.cameraMode != 0)
                         {
                              setState(20);
                              return;
                         }
                         actionParam = 10;
                         transitionType = 1;
                         setState(3);
                         return;
                    }
                    if(rankRow[5] == 65536)
                    {
                         selectRank(33);
                         transitionType = 2;
                         actionParam = 5;
                         setState(3);
                    }
                    break;
               default:
                    break;
               }
          }
     }

     /**
      * Opens prompt 232 with the current sound setting as its default, then applies the answer
      * once actionPending is seen: choice 1 or 0 sets soundOn, stores the choice in difficulty and
      * saves.
      */
     private static void updateSoundOptions(int actionId)
     {
          if(actionId == 0)
          {
               setPendingAction(-1, -1, false);
               beginLoadScreen(232, soundOn ? 1 : 0, false);
               menuVisible = true;
               backAllowed = true;
               drawPhase = 1;
               backgroundMode = 0;
          }
          if(actionId == 1 && actionPending)
          {
               actionPending = false;
               if(lastKey == 232)
               {
                    if(cameraX == 1)
                    {
                         soundOn = true;
                         // The chosen value is stored as is; 1 means sound on and 0 means off.
                         GameSaveData.difficulty = cameraX;
                         GameSaveData.saveProgress(true);
                    } else
                    if(cameraX == 0)
                    {
                         soundOn = false;
                         GameSaveData.difficulty = cameraX;
                         GameSaveData.saveProgress(true);
                    }
                    if(cameraX == 3)
                    {
                         menuVisible = true;
                         drawPhase = 1;
                         actionFlag = 4;
                         // Choice 3 opens the slot list with actionFlag 4 and re-enters the
                         // current state instead of going to state 6.
                         beginSlotScreen(itemIds, 46, true);
                         setState(currentState);
                         return;
                    }
                    setState(6);
               }
          }
     }

}
