/**
 * Game state save/load and snapshot manager.
 * Persists progress to the RMS (per-game key), takes/restores level snapshots, and exposes stage/level counters.
 */
public final class SaveManager {
  /**
   * Thirty-six-byte progress record mirrored to persistent storage; it stays null until initStore
   * or load runs, and readValue and writeValue refuse to work while it is null.
   */
  private static byte[] saveBuffer;
  static int savedStage = 0;
  static int savedLevel = 0;
  static int savedEnergy = 0;
  static int savedTimer = 0;
  static int savedCount = 0;
  static int savedCounterA = 0;
  static int actionCount = 0;
  static int savedPart = 0;
  static int savedBonusA = 0;
  static int savedBonusB = 0;
  static int savedTotal = 0;
  static int savedExtra = 0;
  static int savedMax = 0;
  /**
   * Part count of the canvas captured by takeSnapshot and reapplied as the canvas animation by
   * restoreSnapshot; 0 when there is no canvas.
   */
  private static int cachedCount = -1;
  /**
   * Gates restoreSnapshot; set by takeSnapshot, cleared by clearSnapshot, and also derived from
   * store slot 15 in loadProgress.
   */
  private static boolean snapshotTaken = false;
  static boolean savedFlag = false;
  /**
   * Level-wide values captured by takeSnapshot: indices 0–2 world position, 3–8 player velocity,
   * radius and position, 9–14 the same for the auxiliary unit, 15–17 player health, carrier state
   * and animation timer, 18–28 the session counters.
   */
  private static int[] snapshot;
  /**
   * One row per unit slot: 0 index, 1–2 position, 3 state, 4 carrier state, 5 facing sign, 6
   * animation timer.
   */
  private static int[][] entitySnapshot;

  /**
   * Replaces the stored record with a fresh zero-filled buffer, so every slot reads back as 0
   * until written.
   */
  public static void initStore() {
    saveBuffer = new byte[36];
    Util.writeStore("SPIDEMAN4", saveBuffer);
  }

  private static void load() {
    // A missing record is reported and then recreated empty, so later reads see zeros rather than
    // failing.
    if ((saveBuffer = Util.readStore("SPIDEMAN4")) == null) {
      Util.reportError();
      initStore();
    }
  }

  private static void flush() {
    Util.writeStore("SPIDEMAN4", saveBuffer);
  }

  /**
   * Slots 0–14 are single bytes at their own index; higher slots are shorts packed after byte 14,
   * at 14 + 2*(slot-14). For example slot 15 lands at byte 16 and slot 24 at byte 34, the last
   * short that fits in 36 bytes. Returns -1 when no buffer is loaded.
   */
  public static int readValue(int offset) {
    if (saveBuffer == null) {
      Util.reportError();
      return -1;
    } else if (offset > 14) {
      offset -= 14;
      return Util.readShort(saveBuffer, 14 + (offset << 1));
    } else {
      return Util.readByte(saveBuffer, offset);
    }
  }

  /**
   * Uses the same slot layout as readValue; values are narrowed by cast, so a byte slot given 300
   * stores 44. Nothing reaches storage until flush.
   */
  public static void writeValue(int offset, int value) {
    if (saveBuffer == null) {
      Util.reportError();
    } else if (offset > 14) {
      offset -= 14;
      Util.writeShort(saveBuffer, 14 + (offset << 1), (short) value);
    } else {
      Util.writeByte(saveBuffer, offset, (byte) value);
    }
  }

  /**
   * Sound, effects and vibration flags go to byte slots 11–13 as 1 for on, then the whole record
   * is written out.
   */
  public static void saveSettings(boolean force) {
    writeValue(11, Game.soundOn ? 1 : 0);
    writeValue(13, Game.vibrateOn ? 1 : 0);
    writeValue(12, Game.effectsOn ? 1 : 0);
    flush();
  }

  /**
   * Reloads the record first, so the settings reflect storage rather than unflushed buffer
   * changes.
   */
  public static void loadSettings(boolean force) {
    load();
    Game.soundOn = readValue(11) == 1;
    Game.effectsOn = readValue(12) == 1;
    Game.vibrateOn = readValue(13) == 1;
  }

  /**
   * Music and hints are stored inverted, with 0 meaning on. When Game.flags has the 8 bit set, the
   * maximum difficulty is stored instead of the current one.
   */
  public static void saveProgress(boolean force) {
    writeValue(15, Game.musicOn ? 0 : 1);
    writeValue(19, savedFlag ? 1 : 0);
    writeValue(16, (Game.flags & 8) != 0 ? Game.maxDifficulty : Game.difficulty);
    writeValue(17, savedMax);
    writeValue(20, savedBonusA);
    writeValue(21, savedBonusB);
    writeValue(22, savedTotal);
    writeValue(23, savedExtra);
    writeValue(24, savedLevel);
    writeValue(18, Game.hintsOn ? 0 : 1);
    flush();
  }

  /**
   * Only rereads storage when force is true; otherwise it decodes whatever the buffer already
   * holds. snapshotTaken is derived from the same slot as musicOn.
   */
  public static void loadProgress(boolean force) {
    if (force) {
      load();
    }

    Game.difficulty = readValue(16);
    Game.musicOn = readValue(15) == 0;
    savedFlag = readValue(19) == 1;
    snapshotTaken = readValue(15) == 0;
    savedBonusA = readValue(20);
    savedBonusB = readValue(21);
    savedTotal = readValue(22);
    savedExtra = readValue(23);
    savedLevel = readValue(24);
    savedMax = readValue(17);
    Game.hintsOn = readValue(18) == 0;
  }

  /**
   * Does nothing if no record was ever loaded; otherwise zeroes all 36 bytes and writes them,
   * ignoring any storage exception.
   */
  public static void clearStore() {
    if (saveBuffer == null) {
      return;
    }

    for (int idx = 0; idx < 36; ++idx) {
      saveBuffer[idx] = 0;
    }

    try {
      Util.writeStore("SPIDEMAN4", saveBuffer);
    } catch (Exception e) {
    }
  }

  /**
   * Capture the current level state.
   * Stores positions/animation for all active units, world coords, and stage/level/counter state.
   */
  public static void takeSnapshot() {
    // Rows for skipped units (type 7001, flag 131072, or a minion with zero health) keep their
    // default values.
    entitySnapshot = new int[Unit.unitCount][7];
    for (int unitIdx = 0; unitIdx < Unit.unitCount; ++unitIdx) {
      if (Unit.activeSprites[unitIdx].unitType != 7001
          && !Unit.activeSprites[unitIdx].hasFlag(131072)
          && (!Unit.activeSprites[unitIdx].isMinion() || Unit.activeSprites[unitIdx].health != 0)) {
        entitySnapshot[unitIdx][0] = Unit.activeSprites[unitIdx].index;
        entitySnapshot[unitIdx][1] = Unit.activeSprites[unitIdx].posX;
        entitySnapshot[unitIdx][2] = ((Unit) Unit.activeSprites[unitIdx]).posY;
        entitySnapshot[unitIdx][6] = Unit.activeSprites[unitIdx].animTimer;
        // Only unit types 26, 15 and 14 attached to a carrier have their state, carrier state and
        // facing recorded; facing is reduced to -1 or 1.
        if ((Unit.activeSprites[unitIdx].unitType == 26
                || Unit.activeSprites[unitIdx].unitType == 15
                || Unit.activeSprites[unitIdx].unitType == 14)
            && Unit.activeSprites[unitIdx].carrier != null) {
          entitySnapshot[unitIdx][3] = Unit.activeSprites[unitIdx].state;
          entitySnapshot[unitIdx][4] = Unit.activeSprites[unitIdx].carrierState();
          entitySnapshot[unitIdx][5] = Unit.activeSprites[unitIdx].getFacing() < 0 ? -1 : 1;
        }
      }
    }

    cachedCount = Unit.canvas == null ? 0 : Unit.canvas.partCount();
    (snapshot = new int[29])[0] = Game.gameX;
    snapshot[1] = Game.gameY;
    snapshot[2] = Game.gameZ;
    snapshot[3] = ((Unit) Unit.player).velX;
    snapshot[4] = ((Unit) Unit.player).velY;
    snapshot[5] = Unit.player.radius;
    snapshot[6] = Unit.player.posX;
    snapshot[7] = ((Unit) Unit.player).posY;
    snapshot[8] = ((Unit) Unit.player).posZ;
    // Slots 9–14 are left at their initial values when there is no auxiliary unit.
    if (Game.hasAuxUnit()) {
      snapshot[9] = ((Unit) Unit.player.target).velX;
      snapshot[10] = ((Unit) Unit.player.target).velY;
      snapshot[11] = Unit.player.target.radius;
      snapshot[12] = Unit.player.target.posX;
      snapshot[13] = ((Unit) Unit.player.target).posY;
      snapshot[14] = ((Unit) Unit.player.target).posZ;
    }

    snapshot[15] = Unit.player.health;
    snapshot[16] = Unit.player.carrierState();
    snapshot[17] = Unit.player.animTimer;
    snapshot[18] = savedStage;
    snapshot[19] = savedLevel;
    snapshot[21] = savedTimer;
    snapshot[22] = savedCount;
    snapshot[23] = savedExtra;
    snapshot[20] = savedPart;
    snapshot[24] = savedBonusA;
    snapshot[25] = savedBonusB;
    snapshot[26] = savedTotal;
    snapshot[28] = savedEnergy;
    snapshot[27] = savedFlag ? 1 : 0;
    snapshotTaken = true;
  }

  /** Restore the last snapshot — rebuild entities, reset world, re-position player. */
  public static void restoreSnapshot() {
    // Without a prior snapshot the call only reports an error.
    if (!snapshotTaken) {
      Util.reportError();
      return;
    }

    if (snapshot != null) {
      // The stage is reloaded from scratch, then each freshly spawned unit is matched by index
      // against the saved rows; matches get their saved position and timer back, and any unit not
      // found is released.
      Unit.clearWorld();
      Game.resetState();
      Game.loadStage(Game.stage, 0);
      int index = 0;

      int unitIdx;
      int found;
      for (unitIdx = 0; unitIdx < Unit.unitCount; ++unitIdx) {
        found = 0;

        int savedIdx;
        // Linear search over all saved rows, so restoring costs units times rows comparisons.
        for (savedIdx = 0; savedIdx < entitySnapshot.length; ++savedIdx) {
          if (Unit.activeSprites[unitIdx].index == entitySnapshot[savedIdx][0]) {
            Unit.activeSprites[unitIdx].posX = entitySnapshot[savedIdx][1];
            ((Unit) Unit.activeSprites[unitIdx]).posY = entitySnapshot[savedIdx][2];
            Unit.activeSprites[unitIdx].animTimer = entitySnapshot[savedIdx][6];
            if ((Unit.activeSprites[unitIdx].unitType == 26
                    || Unit.activeSprites[unitIdx].unitType == 15
                    || Unit.activeSprites[unitIdx].unitType == 14)
                && Unit.activeSprites[unitIdx].carrier != null) {
              Unit.activeSprites[unitIdx].state = (byte) entitySnapshot[savedIdx][3];
              Unit.activeSprites[unitIdx].setAnimation(entitySnapshot[savedIdx][4], entitySnapshot[savedIdx][5]);
            }

            // Restored type 23 units lose flag bits 240, and restored minions lose bit 64.
            if (Unit.activeSprites[unitIdx].unitType == 23) {
              Unit.activeSprites[unitIdx].clearFlags(240);
            }

            if (Unit.activeSprites[unitIdx].isMinion()) {
              Unit.activeSprites[unitIdx].clearFlags(64);
            }

            // Type 14 units with stats[13] equal to 2 caught mid-action (state neither 0 nor 7)
            // are forced to state 8 with animation stats[6]+2; state 7 falls back to 0.
            if (Unit.activeSprites[unitIdx].unitType == 14 && Unit.activeSprites[unitIdx].stats[13] == 2) {
              if (Unit.activeSprites[unitIdx].state != 0 && Unit.activeSprites[unitIdx].state != 7) {
                Unit.activeSprites[unitIdx].state = 8;
                Unit.activeSprites[unitIdx].setAnimation(Unit.activeSprites[unitIdx].stats[6] + 2, -1);
              } else if (Unit.activeSprites[unitIdx].state == 7) {
                Unit.activeSprites[unitIdx].state = 0;
              }
            }

            found = 1;
            break;
          }
        }

        // Aim targets are cleared on every unit, matched or not.
        Unit.activeSprites[unitIdx].aimTarget = null;
        if (found == 0) {
          Unit.activeSprites[unitIdx].release();
        }
      }

      Game.gameX = snapshot[0];
      Game.gameY = snapshot[1];
      Game.gameZ = snapshot[2];
      ((Unit) Unit.player).velX = snapshot[3];
      ((Unit) Unit.player).velY = snapshot[4];
      Unit.player.radius = snapshot[5];
      Unit.player.posX = snapshot[6];
      ((Unit) Unit.player).posY = snapshot[7];
      ((Unit) Unit.player).posZ = snapshot[8];
      Unit aux;
      // The auxiliary unit is located through the player's stats[13] and only restored if it is
      // still active.
      if (Game.hasAuxUnit() && (aux = Unit.findActive(Unit.player.stats[13])) != null) {
        aux.velX = snapshot[9];
        aux.velY = snapshot[10];
        aux.radius = snapshot[11];
        aux.posX = snapshot[12];
        aux.posY = snapshot[13];
        aux.posZ = snapshot[14];
      }

      // Health is refilled to the maximum rather than taken from slot 15.
      Unit.player.health = PlayerCharacter.maxPlayerHealth;
      Unit.player.setAnimation(snapshot[16], 1);
      savedStage = snapshot[18];
      savedLevel = snapshot[19];
      savedTimer = snapshot[21];
      savedCount = snapshot[22];
      savedPart = snapshot[20];
      savedExtra = snapshot[23];
      savedBonusA = snapshot[24];
      savedBonusB = snapshot[25];
      savedTotal = snapshot[26];
      savedEnergy = snapshot[28];
      savedFlag = snapshot[27] == 1;
      // The 4 bit of Game.flags marks a restore; clearSnapshot checks it to keep the snapshot's
      // level and count, then clears it.
      Game.flags |= 4;
    }

    // Runs even when snapshot is null, passing false to spawnSquad in that case.
    if (Game.hasAuxUnit()) {
      Game.spawnSquad(snapshot != null);
    } else {
      Game.clearWorld();
    }

    Unit.player.updateBox(100);
    if (Unit.canvas != null) {
      Unit.canvas.setAnim(cachedCount, -1);
    }

    // If the player's range box maps to screen x 0, its current action is ended.
    if (Unit.player.screenX(Unit.player.rangeBox, false) == 0) {
      Unit.player.endAction();
    }

    Game.resetLevel();
    // Counts restores for the session; clearSnapshot resets it to 0.
    ++actionCount;

    for (int layer = 0; layer < 3; ++layer) {
      Sprite.updateLayer(layer);
    }
  }

  static boolean hasSnapshot() {
    return snapshotTaken;
  }

  /**
   * The level is first reloaded from slot 24, then overridden when a restore has just happened.
   */
  static void clearSnapshot() {
    savedLevel = readValue(24);
    if ((Game.flags & 4) != 0) {
      savedLevel = snapshot[19];
      savedCount = snapshot[22];
      // AND with -5 clears only the 4 bit.
      Game.flags &= -5;
    } else {
      // Without a pending restore, counters revert to stored values, session counters reset to 0
      // and the snapshot is dropped, so restoreSnapshot will refuse until the next takeSnapshot.
      savedFlag = readValue(19) == 1;
      savedExtra = readValue(23);
      savedBonusA = readValue(20);
      savedBonusB = readValue(21);
      savedTotal = readValue(22);
      savedEnergy = 0;
      savedTimer = 0;
      savedCount = 0;
      savedCounterA = 0;
      actionCount = 0;
      savedPart = 0;
      snapshotTaken = false;
      snapshot = null;
    }
  }

  /** Adjust a per-level counter: 0=bonusA, 1=bonusB, 2=total. */
  static void adjustCounter(int which, int delta) {
    // Any other selector is ignored.
    switch (which) {
      case 0:
        savedBonusA += delta;
        break;
      case 1:
        savedBonusB += delta;
        break;
      case 2:
        savedTotal += delta;
    }
  }
}
