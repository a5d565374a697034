/*
 * Holds the game's global state in static fields and drives level setup, full-screen zoom
 * transitions, a nearest-neighbour bitmap scaler, a mirrored sprite effect, an ARGB colour fade
 * and key and pointer input. startLevel and loadLevelSprites build a level from frameTable,
 * ActorBrain and GameSaveData values. The zoom starters set recordIndex, and each drawZoomedScreen
 * call steps it by 10. drawZoomedScreen and drawMirrorSprite both rely on scaleBitmap, whose
 * lookup tables are cached in static arrays. Key and pointer callbacks fold input into bit masks,
 * which the isKey methods then test, with a touch square at 570,355 standing in for the 0x4020
 * action keys.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable {
  // Comments here keep this piece's names: ActorBrain is PlayerCharacter (timeLimit is lastTicks).
  /**
   * Source and destination sizes from the last scaleBitmap call; the lookup tables are rebuilt
   * only when one of these four differs.
   */
  // hudX, hudY, hudWidth, hudHeight: declared in Game.java
  /**
   * For each destination column, the source column it samples; it must hold at least dstW entries.
   */
  // columnMap: declared in Game.java
  /**
   * For each destination row, the source row it samples; this and the next two arrays need at
   * least dstH entries.
   */
  // headingBuffer: declared in Game.java
  /**
   * Start offset of each sampled source row, which is the source row times srcW.
   */
  // buffers2: declared in Game.java
  /**
   * Start offset of each destination row, which is the row times dstW.
   */
  // dstRowStart: declared in Game.java
  /**
   * Holds the current ARGB fade colour, which updateFade moves towards fadeToColor by fadeStep per
   * channel.
   */
  // elapsedTicks: declared in Game.java


  /**
   * keyPressed sets bits here and keyReleased does not clear them; only clearKeyState and
   * clearSoftKeys remove them.
   */
  // heldKeys: declared in Game.java
  /**
   * isKeyRepeating reports true only while this is below 5.
   */
  // holdFrames: declared in Game.java

  public static int keyFireCode;
  /**
   * Together with savedCameraY, keeps the start camera position that startLevel computes, so it
   * can restore cameraX2 and cameraY2 after the camera update passes.
   */
  // healthValue: declared in Game.java
  private static boolean spareFlag;
  private static boolean extraFlag;


  /**
   * When resetAll is false, gold and keyFireCode are cleared, two save values are loaded unless
   * bit 4 of stateFlags is set, and all units are drawn before the camera update. When it is true,
   * those values are kept and the main unit is updated instead.
   */
  static void startLevel(boolean resetAll) {
    stateFlags |= 1;

    if (isCurrentStageActive()) {
      bgOffsetX = 0;
    }

    if (!resetAll) {
      goldEarned = 0;
      keyFireCode = 0;
    }

    // The chained assignment saves the start camera position so the same value can be written back
    // at the end, whatever the update passes leave in cameraX2 and cameraY2.
    cameraX2 = healthValue = ((Unit) activeScene).posX - 102400;
    cameraY2 = savedCameraY = ((Unit) activeScene).posY - 61440;

    if (!isStageComplete(stage)) {
      updateCamera();
    }

    if (resetAll) {
      updateCamera();
      Unit.player.update2();
    } else {
      if ((stateFlags & 4) == 0) {
        GameSaveData.wasFlagged = GameSaveData.getSaveValue(19) == 1;
        GameSaveData.cameraMode = GameSaveData.getSaveValue(23);
      }

      Unit.drawAll(0);
      Unit.drawAll(0);
      updateCamera();
    }

    if (!isStageComplete(stage)) {
      updateCamera();
    }

    cameraX2 = healthValue;
    cameraY2 = savedCameraY;
    shakeY = 0;
    powerValue = 0;
    enabled = false;
    firstRun = false;
    // 15 is the zoom percent at which drawZoomedScreen stops a zoom out, so the zoom starts from
    // its resting value.
    recordIndex = 15;

    Unit.refreshAll();

    fadeActive = false;

    if (spriteSheets[25] != null) {
      spriteSheets[25].flags |= 0x4000;
    }

    boolean shouldReset = stage == 4;
    if (shouldReset) {
      GameSaveData.isStateCaptured();
    }

    // Bit 4 of stateFlags being set skips the timer reset and the stage 0 attachment, which keeps
    // elapsed times across the restart.
    if ((stateFlags & 4) == 0) {
      elapsedA = 0;
      pauseStartTime = 0;
      lastTickMillis = System.currentTimeMillis();

      if (stage == 0) {
        activeScene.effect = new Entity(spriteSheets[7], 0, 0);
        activeScene.effect.setAnimation(132, 1);
      }
    }

    // resetState sets bonusIndex to -1, so isTransitionActive turns false. Clearing engine makes
    // resetScreen build a new one.
    resetState(false);
    engine = null;
    GameSaveData.resetCapturedState();

    // ActorBrain.timeLimit is set in loadLevelSprites, so the phase timer takes the value from the
    // last loadLevelSprites run.
    if (Unit.hasTimeLimit()) {
      GameSaveData.phaseTimer = PlayerCharacter.lastTicks;
    } else {
      GameSaveData.phaseTimer = 0;
    }
  }

  static void loadLevelSprites() {
    // Byte 0 of a stage row indexes animations. From offset 4, every 4 bytes form one record: the
    // first byte is a tile id and the fourth is passed as the fifth element. For example, a row of
    // length 12 has records at 4 and 8 and creates units 8000+id for both.
    for (int offset = 4; offset < frameTable[stage].length; offset += 4) {
      byte tileId = frameTable[stage][offset];
      Unit.createUnitOfKind(
          tileId + 8000,
          0,
          new short[] {
            tileId, (short) (tileId + 8000), 0, 0, frameTable[stage][offset + 3],
          });
    }

    // Unit 17 is always created. Unit 18 and the sheet binding happen only while the stage is not
    // complete.
    Unit.createUnitOfKind(
        17,
        0,
        new short[] {
          17, 6021, 0, 0, 59, -1, -1, 0,
          64, 200, -1, 100, -1, 3,
        });

    if (!isStageComplete(stage)) {
      Unit.createUnitOfKind(
          18, 0, new short[] {18, 6023, 0, 0, 7, -1, 0, 0, 64, 200, -1, 100, -1});

      TileMap la = animations[frameTable[stage][0]];
      byte[][] frameTable1 = frameTable;
      int stage1 = stage;
      Unit.bindSheet(la);
    }

    // Both results of countAffordableTiers must be valid indexes into bonusThresholds and
    // bonusCosts.
    PlayerCharacter.blockedTicks = PlayerCharacter.defaultLevels[GameSaveData.unlockLevel] + bonusThresholds[countAffordableTiers(0)];
    PlayerCharacter.lastTicks = 800 + bonusCosts[countAffordableTiers(2)];
  }

  static boolean isTimerRunning() {
    // For example, with timeLimitSeconds 60 the threshold is 60000, so healthLimit must be below
    // that and Unit.bitSet(stateFlags, 2) must hold.
    if (GameSaveData.healthLimit < (Config.timeLimitSeconds * 1000)
        && Unit.bitSet(stateFlags, 2)) {
      return true;
    }

    return false;
  }

  public static void startZoomIn() {

    // A request is ignored while a message with progress under 10 is shown and the timer runs.
    if (activeMessage != null && isTimerRunning() && activeMessage.position < 10) {
      return;
    }

    // From 15, each drawZoomedScreen call adds 10, so frames are drawn at 25 through 75, and the
    // call that reaches 85 returns without drawing.
    firstRun = true;
    recordIndex = 15;
    selectRank(38);
  }

  public static void startZoomOut() {
    // From 80, each call subtracts 10, so frames are drawn at 70 through 25, and reaching 15 fills
    // the screen black instead.
    firstRun = false;
    recordIndex = 80;
    selectRank(38);
  }

  private static void drawZoomedScreen(Graphics graphics) {
    // The current clip is read before the clip is widened to the full 800x480 screen for the
    // transition.
    int clipX = getOrientedClipX(screenGraphics, true);
    int clipY = getOrientedClipY(screenGraphics, true);
    int clipHeight = getOrientedClipHeight(screenGraphics, true);
    getOrientedClipWidth(screenGraphics, true);
    Game.setClip(screenGraphics, 0, 0, 800, 480, true);

    if (firstRun) {
      if ((recordIndex += 10) >= 80) {
        return;
      }
    } else if ((recordIndex -= 10) <= 15) {
      screenGraphics.setColor(0);

      fillRect(screenGraphics, 0, 0, 800, 480);
      return;
    }

    TileMap sheet = spriteSheets[22];
    int frameIdx = sheet.frameId(14, 0);
    int sheetWidth = sheet.partWidth(frameIdx);
    int sheetHeight = sheet.frameHeight(frameIdx);
    int sheetRows = sheet.variant;

    // The decoded frame goes into pixels, and the spare buffer receives scaled output. 96000 is
    // 800 times 120, one band of the full-screen case.
    int[] pixels = sheet.decodeFrame(frameIdx, sheetRows, null, 2, 0);
    int[] scaled = TileMap.spareBuffer(pixels);

    if (scaled == null || scaled.length < 96000) {
      scaled = new int[96000];
    }

    // recordIndex is the picture size as a percent of the screen. For example, at 50 the picture
    // is 400x240 with offX 200 and offY 120.
    int zoomW = 800 * recordIndex / 100;
    int zoomH = 480 * recordIndex / 100;

    if (recordIndex <= 100) {
      int offX = (800 - zoomW) / 2;
      int offY = (480 - zoomH) / 2;

      // black borders around the shrunken picture
      screenGraphics.setColor(0);
      fillRect(screenGraphics, 0, 0, offX, 480);

      // The right and bottom black strips are 10 pixels larger than the margin they cover.
      fillRect(screenGraphics, offX + zoomW, 0, offX + 10, 480);

      fillRect(screenGraphics, 0, 0, 800, offY);

      fillRect(screenGraphics, 0, offY + zoomH, 800, offY + 10);

      // scaleBitmap receives sheetHeight as the source row length and strip as the row count. For
      // example, a sheetWidth of 480 gives four bands of 120 rows each.
      int strip = sheetWidth >> 2;
      int stripH = zoomH >> 2;
      int stripSize = sheetHeight * strip;

      // the picture is scaled and drawn in four horizontal bands
      for (int band = 0; band < 4; band++) {
        if (band != 0) {
          // Band k is moved to the front of pixels so scaleBitmap always reads from index 0. This
          // overwrites earlier bands, which are already drawn.
          System.arraycopy(pixels, band * stripSize, pixels, 0, stripSize);
        }

        scaleBitmap(pixels, scaled, sheetHeight, strip, zoomW, stripH);

        Game.drawTransformed(
            graphics,
            scaled,
            0,
            zoomW,
            offX,
            offY + stripH * band,
            zoomW,
            stripH,
            true,
            true,
            0,
            -1,
            true);
      }
    } else {
      // Above 100 percent, the picture is cropped instead of shrunk. For example, at 120 the zoom
      // size is 960x576, so cropX is 80 and cropY is 48, and 160 and 96 are cut from the two
      // source extents. Nothing is drawn if the crop leaves no pixels.
      int cropX = (zoomW - 800) / 2;
      int cropY = (zoomH - 480) / 2;

      int cropW = sheetHeight - (cropX << 1);
      int cropH = sheetWidth - (cropY << 1);

      if (cropW <= 0 || cropH <= 0) {
        return;
      }

      for (int row = 0; row < cropH; row++) {
        int dst = row * cropW;
        int src = (row + cropY) * sheetHeight + cropX;

        for (int col = 0; col < cropW; col++) {
          scaled[dst + col] = pixels[src + col];
        }
      }

      int cropSize = cropW * cropH;
      // The cropped block is copied back so the band loop can read it from index 0 with row length
      // cropW.
      for (int idx = 0; idx < cropSize; idx++) {
        pixels[idx] = scaled[idx];
      }

      int bandRows = cropH >> 2;
      int bandSize = cropW * bandRows;

      for (int band = 0; band < 4; band++) {
        if (band != 0) {
          System.arraycopy(pixels, band * bandSize, pixels, 0, bandSize);
        }

        // Each quarter of the crop is stretched to an 800x120 band, so four bands fill the
        // 480-pixel height.
        scaleBitmap(pixels, scaled, cropW, bandRows, 800, 120);

        Game.drawTransformed(
            graphics,
            scaled,
            0,
            800,
            0,
            band * 120,
            800,
            120,
            true,
            true,
            0,
            -1,
            true);
      }
    }

    Game.setClip(screenGraphics, clipX, clipY, clipHeight, clipHeight, true);
  }

  public static void noop() {
    // do nothing
  }

  public static void pass() {
    // do nothing
  }

  public static void ignore() {
    // do nothing
  }

  public static void idle() {
    // do nothing
  }

  public static void doNothing() {
    // do nothing
  }

  public static void skip() {
    // do nothing
  }

  // Cinematic control commands 13 and 14 freeze and release the game (flag enabled, which
  // useBaseBehaviour reports to the player and Game.2 shows as the letterbox).
  public static void showHud() {
    // A repeated call while frozen does not restart freezeTimer. unfreezeFrame and startLevel
    // clear enabled.
    if (enabled) {
      return;
    }

    enabled = true;
    freezeTimer = 0;
  }

  public static void hideHud() {
    enabled = false;
  }

  // Nearest-neighbour scaling; the lookup tables are rebuilt only when the sizes change.
  static void scaleBitmap(int[] src, int[] dst, int srcW, int srcH, int dstW, int dstH) {

    // With equal sizes the pixels are copied directly and the cached tables are left as they are.
    // dst must hold dstW*dstH entries.
    if (srcW == dstW && srcH == dstH) {
      System.arraycopy(src, 0, dst, 0, srcW * srcH);
      return;
    }

    if (hudX != srcW || hudY != srcH || hudWidth != dstW || hudHeight != dstH) {
      for (int i = 0; i < dstW; i++) {
        // For example, with srcW 4 and dstW 8 the map becomes 0,0,1,1,2,2,3,3, so each source
        // pixel fills two columns.
        columnMap[i] = (short) (i * srcW / dstW);
      }

      for (int i = 0; i < dstH; i++) {
        headingBuffer[i] = (short) (i * srcH / dstH);
        buffers2[i] = headingBuffer[i] * srcW;
        dstRowStart[i] = i * dstW;
      }
    }

    // The sizes are stored after the check so the next call with the same sizes reuses the tables.
    hudX = srcW;
    hudY = srcH;
    hudWidth = dstW;
    hudHeight = dstH;

    for (int i = 0; i < dstH; i++) {
      int srcRow = buffers2[i];
      int dstRow = dstRowStart[i];

      // two destination rows from the same source row are filled together
      if (i < dstH - 1 && headingBuffer[i] == headingBuffer[i + 1]) {
        int dstRowNext = dstRowStart[i + 1];

        for (int x = 0; x < dstW; x++) {
          // When two neighbouring columns sample the same source pixel, both are written from one
          // read, and x++ skips the second.
          if (x < dstW - 1 && columnMap[x] == columnMap[x + 1]) {
            int pixel = src[srcRow + columnMap[x]];
            dst[dstRow + x + 1] = pixel;
            dst[dstRow + x] = pixel;
            dst[dstRowNext + x + 1] = pixel;
            dst[dstRowNext + x] = pixel;
            x++;
          } else {
            int pixel = src[srcRow + columnMap[x]];
            dst[dstRow + x] = pixel;
            dst[dstRowNext + x] = pixel;
          }
        }

        // Skips the next row, which the paired writes above already filled.
        i++;
      } else {
        for (int x = 0; x < dstW; x++) {
          if (x < dstW - 1 && columnMap[x] == columnMap[x + 1]) {
            int pixel = src[srcRow + columnMap[x]];
            dst[dstRow + x + 1] = pixel;
            dst[dstRow + x] = pixel;
            x++;
          } else {
            dst[dstRow + x] = src[srcRow + columnMap[x]];
          }
        }
      }
    }
  }

  static void drawMirrorSprite(Graphics graphics, Unit unit, int percent) {
    TileMap sprite = unit.anims;
    int frameNo = unit.currentFrame();
    int frameW = sprite.partWidth(frameNo);
    int frameH = sprite.frameHeight(frameNo);
    // percent sets the shown share of the frame height. The sideways reach, shrunkW, grows as
    // percent falls. For example, with frameW 40, frameH 60 and percent 50, shrunkW is 40, shownH
    // is 30 and shownSize is 1200.
    int shrunkW = (frameW << 1) * (100 - percent) / 100;
    int shownH = frameH * percent / 100;
    int shownSize = frameW * shownH;

    unit.updateBox(2);

    int drawX = unit.toScreenX(unit.bounds[0], true);
    // The shortened image is centred vertically inside the full frame height.
    int drawY = unit.toScreenY(unit.bounds[1], true) + (frameH - shownH) / 2;

    int palette = sprite.paletteFor(unit.kind, unit.animStep, unit.interrupted);
    int[] frames = sprite.decodeFrame(frameNo, 0, null, 2, palette);
    int[] scaledFrames = TileMap.spareBuffer(frames);

    if (scaledFrames == null || scaledFrames.length < shownSize) {
      scaledFrames = new int[shownSize];
    }

    // pixels in either key colour become transparent
    for (int p = 0; p < frames.length; p++) {
      // Only the low 24 bits are compared, so a key colour matches whatever its alpha.
      int rgb = frames[p] & 0xffffff;

      if (rgb == 8323199 || rgb == 16711935) {
        frames[p] = 0;
      }
    }

    // Only the height is scaled; each row keeps frameW pixels.
    scaleBitmap(frames, scaledFrames, frameW, frameH, frameW, shownH);

    int[] shadowBuf = TileMap.spareBuffer(scaledFrames);
    // Each output row is three frame widths long, leaving room for the sideways shift. The buffer
    // is zeroed so pixels no shifted row covers stay 0.
    int stride = frameW * 3;
    int shadowSize = shownH * stride;

    if (shadowBuf == null || shadowBuf.length < shadowSize) {
      shadowBuf = new int[shadowSize];
    }

    for (int k = 0; k < shadowSize; k++) {
      shadowBuf[k] = 0;
    }

    int halfH = shownH / 2;

    // each row is shifted sideways, more towards the top and bottom edges
    for (int row = 0; row < shownH; row++) {
      int dy = halfH - row;
      int abs = Math.abs(dy);
      // ratio runs from 0 at the middle row to 64 at the top and bottom rows. For example, with
      // halfH 15, row 0 gives abs 15 and ratio 64.
      int ratio = (abs << 6) / halfH;

      int shift = quarterTurn - ratio;
      int shiftAmount = sinFixed(shift);

      // The shift grows with the row's distance from the middle and with shrunkW.
      int shadowXGlobal = shiftAmount * abs * shrunkW / halfH >> 8;

      // The copy stays inside its row only while shadowXGlobal lies between 0 and 2*frameW.
      System.arraycopy(
          scaledFrames, row * frameW, shadowBuf, row * stride + shadowXGlobal, frameW);
    }

    Game.drawTransformed(
        graphics, shadowBuf, 0, stride, drawX, drawY, stride, shownH, true, true, 0, -1, true);
  }

  /**
   * A quarter of FULL_TURN, the angle unit passed to sinFixed.
   */
  // QUARTER_TURN is quarterTurn, declared in Game.java
  /**
   * frontSpeed and frontAlpha hold the latest position of the primary pointer. The three boolean
   * fields below record a press, a release and a drag for it.
   */
  // frontSpeed, frontAlpha: declared in Game.3.java
  private static boolean frontVisible;
  private static boolean frontLoaded;
  private static boolean frontDone;
  private static int activePointerId;

  /**
   * Per-pointer positions and press, release and drag flags, indexed by activePointerId.
   */
  private static int[] panelX;
  private static int[] panelY;
  private static boolean[] activeFlags;
  private static boolean[] doneFlags;
  private static boolean[] loopFlags;


  public static Unit fillOverlay(int fromColor, int toColor, int step, int duration) {
    // The start colour is kept in elapsedTicks, and updateFade moves it each call while fadeActive
    // is set.
    elapsedTicks = fromColor;
    fadeToColor = toColor;
    fadeStep = step;

    // The returned unit carries the fade's duration. Its interrupted and level values are set
    // right after creation.
    Unit fade = Unit.createActor(0, 0, -1, -1, 0, duration, 100);
    fade.interrupted = 128;
    fade.level = 6005;
    fadeActive = true;

    return fade;
  }

  public static void stopFade() {
    fadeActive = false;
  }

  // Moves each ARGB channel of the current colour towards the target by fadeStep.
  public static void updateFade() {
    if (fadeActive) {
      if (elapsedTicks != fadeToColor) {
        // Alpha uses an unsigned shift so it reads 0 to 255. The other channels are masked to 8
        // bits.
        int a1 = elapsedTicks >>> 24;
        int r1 = (elapsedTicks >> 16) & 0xff;
        int g1 = (elapsedTicks >> 8) & 0xff;
        int b1 = elapsedTicks & 0xff;

        int a2 = fadeToColor >>> 24;
        int r2 = (fadeToColor >> 16) & 0xff;
        int g2 = (fadeToColor >> 8) & 0xff;
        int b2 = fadeToColor & 0xff;

        int da = a2 - a1;
        if (da != 0) {
          // A channel closer to its target than one step snaps to the target instead of passing
          // it. For example, r1 250, r2 255 and step 8 give 255.
          if (Math.abs(da) < fadeStep) {
            a1 = a2;
          } else if (da > 0) {
            a1 += fadeStep;
          } else {
            a1 -= fadeStep;
          }
        }

        int dr = r2 - r1;
        if (dr != 0) {
          if (Math.abs(dr) < fadeStep) {
            r1 = r2;
          } else if (dr > 0) {
            r1 += fadeStep;
          } else {
            r1 -= fadeStep;
          }
        }

        int dg = g2 - g1;
        if (dg != 0) {
          if (Math.abs(dg) < fadeStep) {
            g1 = g2;
          } else if (dg > 0) {
            g1 += fadeStep;
          } else {
            g1 -= fadeStep;
          }
        }

        int db = b2 - b1;
        if (db != 0) {
          if (Math.abs(db) < fadeStep) {
            b1 = b2;
          } else if (db > 0) {
            b1 += fadeStep;
          } else {
            b1 -= fadeStep;
          }
        }

        elapsedTicks = (a1 << 24) | (r1 << 16) | (g1 << 8) | b1;
      }

      // The screen is filled only while the current colour has nonzero alpha and the target's top
      // byte is 0xff. Once the alpha reaches 0, the fade ends.
      if ((elapsedTicks & 0xff000000) != 0) {
        if (fadeToColor >> 24 == -1) {
          int fillColor = elapsedTicks;

          screenGraphics.setColor(fillColor);
          int screenW = Config.screenWidth;
          int screenH = Config.screenHeight;
          fillRect(screenGraphics, 0, 0, screenW, screenH);
        }
      } else {
        fadeActive = false;
      }
    }
  }

  public static void setPendingMode(int mode) {
    pendingMode = mode;
  }

  public static void startActionCooldown() {
    // Sets the cooldown to 5. resetActionCooldown ignores its argument and sets it back to 0.
    actionTimer = 5;
  }

  public static void resetActionCooldown(int unused) {
    actionTimer = 0;
  }


  public static void resetScreen() {
    // Clears the active enemy's state and reference before the screen restarts.
    if (Unit.activeEnemy != null) {
      Unit.clearAll(1);
      Unit.activeEnemy.state = 0;
      Unit.activeEnemy.interrupted = 0;
      Unit.activeEnemy = null;
    }

    // A bonusIndex of 0 makes isTransitionActive report true until resetState sets it back to -1.
    bonusIndex = 0;

    // The engine entity is built once at 400,240 from sheet 56 and reused. Its animation counters
    // are reset on every call.
    if (engine == null) {
      engine = new Entity(spriteSheets[56], 400, 240);
    }

    engine.animTimer = 0;
    engine.animStep = 0;
    engine.setAnimation(Entity.defaultAnimation, 1);
    engine.setAnimation(0, 1);
    // Clears the masks so keys held before the reset do not act on the new screen.
    clearKeyState();

    fadeY = 1;
    cancelPending();
    promptChoice(16);
    selectRank(44);
  }

  public static boolean isTransitionActive() {
    // Any bonusIndex other than -1 counts as an active transition.
    if (bonusIndex != -1) {
      return true;
    }

    return false;
  }

  private static void resetState(boolean reset) {
    bannerX = 0;
    bonusIndex = -1;

    // The scene is reconfigured only when reset is true; its current state always becomes
    // states[9].
    if (reset && activeScene != null) {
      activeScene.configure();
    }

    activeScene.layer = activeScene.stats[9];
  }

  // Maps a device key code to its bit in the key masks.
  private static int keyCodeToMask(int keyCode) {
    // Digit codes 48 to 57 (Canvas.KEY_NUM0 to KEY_NUM9) map to bits 0 to 9, codes -1 to -8 map to
    // bits 10 to 17, KEY_STAR maps to bit 18 and KEY_POUND to bit 19. Other codes give 0 and leave
    // the masks unchanged. For example, -5 and 53 give 16384 and 32, which together make 16416, or
    // 0x4020.
    switch (keyCode) {
      case -8:
        return 131072;
      case -7:
        return 65536;
      case -6:
        return 32768;
      case -5:
        return 16384;
      case -4:
        return 8192;
      case -3:
        return 4096;
      case -2:
        return 2048;
      case -1:
        return 1024;
      case 35:
        return 524288;
      case 42:
        return 262144;
      case 48:
        return 1;
      case 49:
        return 2;
      case 50:
        return 4;
      case 51:
        return 8;
      case 52:
        return 16;
      case 53:
        return 32;
      case 54:
        return 64;
      case 55:
        return 128;
      case 56:
        return 256;
      case 57:
        return 512;
      default:
        return 0;
    }
  }

  protected final void keyPressed(int keyCode) {
    // keyMask and combinedKeys receive every bit in heldKeys, not only the new key's bit.
    heldKeys |= keyCodeToMask(keyCode);
    keyMask |= heldKeys;
    combinedKeys |= heldKeys;
  }

  protected final void keyReleased(int keyCode) {
    // Only combinedKeys loses released bits. heldKeys and keyMask keep reporting the key until
    // they are cleared elsewhere.
    clearMask |= keyCodeToMask(keyCode);
    combinedKeys &= ~clearMask;
  }

  public static boolean units(int key) {

    if (!isStageComplete(stage)) {
      // While the stage is not complete, a hold or move of pointer 0 in the 125x125 square at
      // 570,355 on screen state 10 replaces keyMask with 16416.
      if (key == 16416) {
        if (!flagH
            && isPressedIn(570, 355, 125, 125)
            && screenState == 0xa) {
          if (isPointerHeld(0) || isPointerMoved(0)) {
            keyMask = 16416;
          }
        }
      }
    }

    // Any shared bit counts, so asking for 16416 matches either of its two keys.
    if ((keyMask & key) != 0) {
      return true;
    }

    return false;
  }

  public static boolean areBothKeysHeld(int keyA, int keyB) {
    if ((keyMask & keyA) != 0 && (keyMask & keyB) != 0) {
      return true;
    }

    return false;
  }

  public static boolean isKeyPressedNow(int key) {
    if (!isStageComplete(stage)) {
      if (key == 16416) {
        // A new press in the touch square sets blockCount to the action pair, which the test below
        // reads.
        if (!flagH && isPressedIn(570, 355, 125, 125)
            && isPointerPressed(0)
            && screenState == 10) {
          blockCount = 16416;
          heldKeys |= keyCodeToMask(16416);
          keyMask |= heldKeys;
          combinedKeys |= heldKeys;
        }
      }
    }

    if ((blockCount & key) != 0) {
      return true;
    }

    return false;
  }

  public static boolean keyDown(int key) {
    if (!isStageComplete(stage)) {
      if (key == 16416) {
        if (!flagH && isPressedIn(570, 355, 125, 125)
            && screenState == 0xa) {
          blockCount = 16416;
          keyMask = 16416;
        }
      }
    }

    // Passes if the key is in either blockCount or keyMask. A touch in the square sets both.
    if ((blockCount & key) != 0 || (keyMask & key) != 0) {
      return true;
    }

    return false;
  }

  public static boolean isSoftKeyDown(int key) {
    if (!isStageComplete(stage)) {
      if (key == 16416) {
        if (!flagH
            && isHeldIn(570, 355, 125, 125)
            && screenState == 0xa) {
          if (screenState == 0xa) {
            actionKeys = 16416;
          }
        }
      }
    }

    // Only actionKeys is tested, which a held touch in the square sets to 16416.
    if ((actionKeys & key) != 0) {
      return true;
    }

    return false;
  }

  public static boolean keyHeld(int key) {
    // True only in the first 5 hold frames, and only when blockCount exactly equals holdStart and
    // shares a bit with key.
    if ((blockCount & key) != 0) {
      if (blockCount == holdStart) {
        if (holdFrames < 5) {
          return true;
        }
      }
    }

    return false;
  }

  public static boolean hasKeysDown() {
    if (blockCount != 0) {
      return true;
    }
    return false;
  }

  public static void clearKeyState() {
    combinedKeys = 0;
    keyMask = 0;
    blockCount = 0;
    heldKeys = 0;
    // actionKeys and clearMask restart at 1, not 0, while the other masks and inputFlags are
    // zeroed.
    actionKeys = 1;
    clearMask = 1;
    inputFlags = 0;
  }

  public static void clearSoftKeys(int key) {
    // The argument is ignored; only the 0x4020 action bits are removed, and combinedKeys is left
    // as it is.
    keyMask &= ~0x4020;
    blockCount &= ~0x4020;
    heldKeys &= ~0x4020;
    inputFlags = 0;
  }

  protected final void pointerPressed(int x, int y) {
    // activePointerId picks the slot for this event.
    int pointerId = activePointerId;

    if (Config.touchEnabled) {
      // With more than one pointer, every slot's position is stored and pointer 0 is also copied
      // to the primary fields. With one pointer, only the primary fields are used.
      if (Config.pointerCount > 1) {
        if (pointerId == 0) {
          frontSpeed = x;
          frontAlpha = y;
        }

        panelX[pointerId] = x;
        panelY[pointerId] = y;

        // mirrorPointerPosition runs after the raw position is stored, so it works on the stored
        // coordinates.
        if (Config.mirrorTouch) {
          mirrorPointerPosition(pointerId);
        }

        activeFlags[pointerId] = true;

        if (pointerId == 0) {
          frontVisible = true;
        }
      } else {
        frontSpeed = x;
        frontAlpha = y;

        if (Config.mirrorTouch) {
          mirrorPointerPosition(0);
        }

        frontVisible = true;
      }
    }

    // Screen state 13 receives the raw x and y arguments, not the mirrored values.
    if (screenState == 13) {
      stopped.touchDown(x, y);
    }
  }

  protected final void pointerReleased(int x, int y) {
    int pointerId = activePointerId;

    if (Config.touchEnabled) {
      if (Config.pointerCount > 1) {
        if (pointerId == 0) {
          frontSpeed = x;
          frontAlpha = y;
        }

        panelX[pointerId] = x;
        panelY[pointerId] = y;

        if (Config.mirrorTouch) {
          mirrorPointerPosition(pointerId);
        }

        // Releases set the per-pointer done flag, and pointer 0 also sets frontLoaded.
        doneFlags[pointerId] = true;

        if (pointerId == 0) {
          frontLoaded = true;
        }
      } else {
        frontSpeed = x;
        frontAlpha = y;

        if (Config.mirrorTouch) {
          mirrorPointerPosition(0);
        }

        frontLoaded = true;
      }
    }

    if (screenState == 13) {
      stopped.touchUp(x, y);
    }
  }

  protected final void pointerDragged(int x, int y) {
    int pointerId = activePointerId;

    if (Config.touchEnabled) {
      if (Config.pointerCount > 1) {
        if (pointerId == 0) {
          frontSpeed = x;
          frontAlpha = y;
        }

        panelX[pointerId] = x;
        panelY[pointerId] = y;

        if (Config.mirrorTouch) {
          mirrorPointerPosition(pointerId);
        }

        // Drags set the per-pointer loop flag, and pointer 0 also sets frontDone.
        loopFlags[pointerId] = true;

        if (pointerId == 0) {
          frontDone = true;
        }
      } else {
        frontSpeed = x;
        frontAlpha = y;

        if (Config.mirrorTouch) {
          mirrorPointerPosition(0);
        }

        frontDone = true;
      }
    }

    // Drags on screen state 13 are forwarded with the raw event coordinates.
    if (screenState == 13) {
      stopped.touchMove(x, y);
    }
  }
}
