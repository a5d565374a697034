/**
 * Keeps the game's persistent save, a 36-byte record stored and reloaded through Game under the
 * name "SPIDEMAN4", and an in-memory snapshot of a running level that can be restored later.
 * Settings and progress go through numbered slots. getSaveValue and setSaveValue change only the
 * loaded buffer, so a load must come first and writeSaveBuffer must follow before the store sees
 * any change. captureWorldState copies units, camera, player, partner and the static counters into
 * arrays, and restoreWorldState rebuilds the level and writes them back. Bit 4 of Game.stateFlags
 * is set by a restore and tells resetCapturedState whether to keep snapshot values or reload saved
 * ones.
 */
public final class GameSaveData {
    /**
     * The record read from or written to storage. It is null until a load or createEmptySave, and
     * getSaveValue and setSaveValue report an error while it is null.
     */
    private static byte[] saveBuffer;
    /**
     * Animation kind of the camera target at capture time, or 0 when there was none; it is
     * reapplied to the camera target after a restore.
     */
    private static int capturedTargetAnimation;
    /**
     * One row of seven ints per unit index at capture: level, x, y, state, animation kind, facing
     * sign and flags in columns 0 to 6. Rows of skipped units stay all zero.
     */
    private static int[][] capturedEntities;
    /**
     * 29 values: camera and scroll in 0-2, player motion and position in 3-8, partner in 9-14,
     * then player and counter values in 15-28.
     */
    private static int[] capturedState;
    /**
     * Set by captureWorldState, and by loadProgress when slot 15 is 0; restoreWorldState refuses
     * to run while it is false.
     */
    private static boolean stateCaptured;
    static int specialEnergy = 0;
    static int shopPoints = 0;
    static int defeatCount = 0;
    static int reactionBonus = 0;
    static int healthLimit = 0;
    static int hitStreak = 0;
    static int restoreCount = 0;
    static int playTimeMillis = 0;
    static int healthUpgradePoints = 0;
    static int attackUpgradePoints = 0;
    static int energyUpgradePoints = 0;
    static int chosenSpecial = 0;
    static int chosenDifficulty = 0;
    /**
     * soundOnChoice starts at 1, while every other counter starts at 0.
     */
    static int soundOnChoice = 1;
    static boolean energySpecialUnlocked = false;
    static {
        // capturedTargetAnimation stays -1 until the first capture.
        capturedTargetAnimation = -1;
        stateCaptured = false;
    }
    
	public static void createEmptySave() {
		// A new Java array is all zeros, so every slot of the new record starts from zero bytes
		// until written.
		saveBuffer = new byte[36];
		Game.saveBytes("SPIDEMAN4", GameSaveData.saveBuffer);
	}
	
	private static void loadSaveBuffer() {
		GameSaveData.saveBuffer = Game.loadBytes("SPIDEMAN4");
		// When nothing is stored yet, the error is reported and a fresh empty record is both kept
		// in memory and written out, so later slot reads work on it.
		if (GameSaveData.saveBuffer == null) {
			Game.reportError();
			createEmptySave();
		}
	}
	
	private static void writeSaveBuffer() {
		Game.saveBytes("SPIDEMAN4", GameSaveData.saveBuffer);
	}
	
	// ------------------- Save values
	
	// Slots up to 14 are single bytes; higher slots are shorts stored after them
	public static int getSaveValue(int index) {
		// Reads before any load report an error and yield -1, which callers such as loadProgress
		// store directly into their fields.
		if (GameSaveData.saveBuffer == null) {
			Game.reportError();
			return -1;
		}
		// Example: slot 15 maps to offset 14 + 2 = 16 and slot 24 to 14 + 20 = 34, whose two bytes
		// end at the last byte of the 36-byte record.
		if (index > 14) {
			index -= 14;
			return Game.readShort(GameSaveData.saveBuffer, 14 + (index << 1));
		}
		return Game.readByte(GameSaveData.saveBuffer, index);
	}
	
	public static void setSaveValue(int index, int value) {
		if (GameSaveData.saveBuffer == null) {
			Game.reportError();
			return;
		}
		if (index > 14) {
			index -= 14;
			// The cast keeps only the low 16 bits, so values outside the short range wrap; byte
			// slots likewise keep only the low 8 bits.
			Game.writeShort(GameSaveData.saveBuffer, 14 + (index << 1), (short) value);
		} else {
			Game.writeByte(GameSaveData.saveBuffer, index, (byte) value);
		}
	}
	
	public static void saveSettings(boolean flag) {
		// Slots 11, 12 and 13 hold the sound, music and vibration switches as 1 or 0. The buffer
		// must already be loaded, and the whole record is then written.
		GameSaveData.setSaveValue(11, (Game.soundEnabled ? 1 : 0));
		GameSaveData.setSaveValue(13, (Game.vibrationEnabled ? 1 : 0));
		GameSaveData.setSaveValue(12, (Game.musicEnabled ? 1 : 0));
		GameSaveData.writeSaveBuffer();
	}

	public static void loadSettings(boolean flag) {
		// Reading the store first means a missing record is replaced by the empty one, so any slot
		// that is not 1 turns its switch off.
		GameSaveData.loadSaveBuffer();
		Game.soundEnabled = (GameSaveData.getSaveValue(11) == 1);
		Game.musicEnabled = (GameSaveData.getSaveValue(12) == 1);
		Game.vibrationEnabled = (GameSaveData.getSaveValue(13) == 1);
	}
	
	public static void saveProgress(boolean flag) {
		// Slot 15 stores 1 when the game is not busy; loadProgress turns a 0 back into busy and a
		// pending snapshot.
		GameSaveData.setSaveValue(15, (Game.busy ? 0 : 1));
		GameSaveData.setSaveValue(19, (GameSaveData.energySpecialUnlocked ? 1 : 0));
		// With bit 8 of stateFlags set, progressStage is stored instead of the current stage;
		// loadProgress reads it back into Game.stage.
		GameSaveData.setSaveValue(16, ((Game.stateFlags & 8) != 0 ? Game.progressStage : Game.stage));
		GameSaveData.setSaveValue(17, GameSaveData.chosenDifficulty);
		GameSaveData.setSaveValue(20, GameSaveData.healthUpgradePoints);
		GameSaveData.setSaveValue(21, GameSaveData.attackUpgradePoints);
		GameSaveData.setSaveValue(22, GameSaveData.energyUpgradePoints);
		GameSaveData.setSaveValue(23, GameSaveData.chosenSpecial);
		GameSaveData.setSaveValue(24, GameSaveData.shopPoints);
		GameSaveData.setSaveValue(18, GameSaveData.soundOnChoice);
		GameSaveData.writeSaveBuffer();
	}
	
	public static void loadProgress(boolean reload) {
		// Passing false reuses the buffer already in memory, such as one just written by
		// saveProgress, without touching the store.
		if (reload) {
			GameSaveData.loadSaveBuffer();
		}
		Game.stage = GameSaveData.getSaveValue(16);
		Game.busy = (GameSaveData.getSaveValue(15) == 0);
		GameSaveData.energySpecialUnlocked = (GameSaveData.getSaveValue(19) == 1);
		// stateCaptured may become true here while capturedState is still null; restoreWorldState
		// then skips the rebuild and only restarts or flushes the level.
		GameSaveData.stateCaptured = (GameSaveData.getSaveValue(15) == 0);
		GameSaveData.healthUpgradePoints = GameSaveData.getSaveValue(20);
		GameSaveData.attackUpgradePoints = GameSaveData.getSaveValue(21);
		GameSaveData.energyUpgradePoints = GameSaveData.getSaveValue(22);
		GameSaveData.chosenSpecial = GameSaveData.getSaveValue(23);
		GameSaveData.shopPoints = GameSaveData.getSaveValue(24);
		GameSaveData.chosenDifficulty = GameSaveData.getSaveValue(17);
		GameSaveData.soundOnChoice = GameSaveData.getSaveValue(18);
	}
	
	public static void clearSaveBuffer() { //Clear the save buffer
		// Without a loaded buffer there is nothing to clear, and unlike the slot accessors no
		// error is reported.
		if (GameSaveData.saveBuffer == null) {
			return;
		}
        for (int i = 0; i < 36; ++i) {
            GameSaveData.saveBuffer[i] = 0;
        }
        // Any exception from writing is ignored, so the in-memory record is zeroed even if the
        // store keeps its old content. The static fields keep their values either way.
        try {
            Game.saveBytes("SPIDEMAN4", GameSaveData.saveBuffer);
        }
        catch (Exception ex) {}
    }
	
    public static void captureWorldState() {
        // Rows follow unit indices, so a skipped unit leaves a zero row that the restore's level
        // search also scans.
        GameSaveData.capturedEntities = new int[Unit.unitCount][7];
        for (int i = 0; i < Unit.unitCount; ++i) {
            // Units of type 7001, type 41 units for which canAttackTarget is true, units with flag
            // 131072 and minions with no health are not recorded. A unit restoreWorldState cannot
            // pair with a row is released.
            if (Unit.allUnits[i].unitType != 7001) {
                if (Unit.allUnits[i].unitType == 41) {
                    if (Unit.allUnits[i].canAttackTarget()) {
                        continue;
                    }
                }
                if (!Unit.allUnits[i].hasFlag(131072)) {
                    if (Unit.allUnits[i].isMinion()) {
                        if (Unit.allUnits[i].health == 0) {
                            continue;
                        }
                    }
                    GameSaveData.capturedEntities[i][0] = Unit.allUnits[i].level;
                    GameSaveData.capturedEntities[i][1] = Unit.allUnits[i].posX;
                    GameSaveData.capturedEntities[i][2] = Unit.allUnits[i].posY;
                    GameSaveData.capturedEntities[i][6] = Unit.allUnits[i].unitFlags;
                    // Only types 26, 15 and 14 with loaded animations keep state, animation kind
                    // and facing. Facing is stored as -1 or 1; for example, facing -3 becomes -1.
                    if ((Unit.allUnits[i].unitType == 26 || Unit.allUnits[i].unitType == 15 || Unit.allUnits[i].unitType == 14) && Unit.allUnits[i].anims != null) {
                        GameSaveData.capturedEntities[i][3] = Unit.allUnits[i].state;
                        GameSaveData.capturedEntities[i][4] = Unit.allUnits[i].kind;
                        GameSaveData.capturedEntities[i][5] = ((Unit.allUnits[i].facing < 0) ? -1 : 1);
                    }
                }
            }
        }
        // Stores 0 when there is no camera target.
        GameSaveData.capturedTargetAnimation = ((Unit.cameraTarget == null) ? 0 : Unit.cameraTarget.kind);
        (GameSaveData.capturedState = new int[29])[0] = Game.cameraX;
        GameSaveData.capturedState[1] = Game.cameraY;
        GameSaveData.capturedState[2] = Game.autoScrollPos;
        GameSaveData.capturedState[3] = Unit.player.velX;
        GameSaveData.capturedState[4] = Unit.player.velY;
        GameSaveData.capturedState[5] = Unit.player.speed;
        GameSaveData.capturedState[6] = Unit.player.posX;
        GameSaveData.capturedState[7] = Unit.player.posY;
        GameSaveData.capturedState[8] = Unit.player.posZ;
        // Without a partner, slots 9 to 14 stay 0.
        if (Game.hasPartner()) {
            GameSaveData.capturedState[9] = Unit.player.target.velX;
            GameSaveData.capturedState[10] = Unit.player.target.velY;
            GameSaveData.capturedState[11] = Unit.player.target.speed;
            GameSaveData.capturedState[12] = Unit.player.target.posX;
            GameSaveData.capturedState[13] = Unit.player.target.posY;
            GameSaveData.capturedState[14] = Unit.player.target.posZ;
        }
        // restoreWorldState sets health to PlayerCharacter.maxPlayerHealth instead of reading
        // index 15.
        GameSaveData.capturedState[15] = Unit.player.health;
        GameSaveData.capturedState[16] = Unit.player.kind;
        GameSaveData.capturedState[17] = Unit.player.unitFlags;
        GameSaveData.capturedState[18] = GameSaveData.specialEnergy;
        GameSaveData.capturedState[19] = GameSaveData.shopPoints;
        GameSaveData.capturedState[21] = GameSaveData.reactionBonus;
        GameSaveData.capturedState[22] = GameSaveData.healthLimit;
        GameSaveData.capturedState[23] = GameSaveData.chosenSpecial;
        GameSaveData.capturedState[20] = GameSaveData.playTimeMillis;
        GameSaveData.capturedState[24] = GameSaveData.healthUpgradePoints;
        GameSaveData.capturedState[25] = GameSaveData.attackUpgradePoints;
        GameSaveData.capturedState[26] = GameSaveData.energyUpgradePoints;
        GameSaveData.capturedState[28] = GameSaveData.defeatCount;
        GameSaveData.capturedState[27] = (GameSaveData.energySpecialUnlocked ? 1 : 0);
        // Set last, after both arrays are filled.
        GameSaveData.stateCaptured = true;
    }
    
    public static void restoreWorldState() {
        // Without a capture or a loaded pending snapshot, only the error is reported and the world
        // stays untouched.
        if (!GameSaveData.stateCaptured) {
            Game.reportError();
            return;
        }
        if (GameSaveData.capturedState != null) {
            // The level is reset and its script reloaded first, so units come back in their
            // initial state before captured values are laid over them.
            Unit.resetWorld();
            Game.loadLevelSprites();
            Game.loadScript(Game.dataBuffer, 0);
            for (int i = 0; i < Unit.unitCount; ++i) {
                boolean found = false;
                for (int slot = 0; slot < GameSaveData.capturedEntities.length; ++slot) {
                    // Units are matched to rows by level, and the first matching row wins; a unit
                    // with no match is released below.
                    if (Unit.allUnits[i].level == GameSaveData.capturedEntities[slot][0]) {
                        Unit.allUnits[i].posX = GameSaveData.capturedEntities[slot][1];
                        Unit.allUnits[i].posY = GameSaveData.capturedEntities[slot][2];
                        Unit.allUnits[i].unitFlags = GameSaveData.capturedEntities[slot][6];
                        if ((Unit.allUnits[i].unitType == 26 || Unit.allUnits[i].unitType == 15 || Unit.allUnits[i].unitType == 14) && Unit.allUnits[i].anims != null) {
                            Unit.allUnits[i].state = GameSaveData.capturedEntities[slot][3];
                            Unit.allUnits[i].setAnimation(GameSaveData.capturedEntities[slot][4], GameSaveData.capturedEntities[slot][5]);
                        }
                        if (Unit.allUnits[i].unitType == 23) {
                            // Clears flag bits 0xF0 (16, 32, 64 and 128) for type 23 units after
                            // their flags were copied back.
                            Unit.allUnits[i].clearFlag(240);
                        }
                        if (Unit.allUnits[i].isMinion()) {
                            Unit.allUnits[i].clearFlag(64);
                        }
                        // For type 14 units with stats[13] equal to 2, state 7 is reset to 0 and
                        // state 0 is kept. Any other state becomes 8 with animation stats[6] + 2
                        // facing -1; for example, state 3 with stats[6] = 10 gives state 8 and
                        // animation 12.
                        if (Unit.allUnits[i].unitType == 14 && Unit.allUnits[i].stats[13] == 2) {
                            if (Unit.allUnits[i].state == 0 || Unit.allUnits[i].state == 7) {
                                if (Unit.allUnits[i].state == 7) {
                                    Unit.allUnits[i].state = 0;
                                }
                            }
                            else {
                                Unit.allUnits[i].state = 8;
                                Unit.allUnits[i].setAnimation(Unit.allUnits[i].stats[6] + 2, -1);
                            }
                        }
                        found = true;
                        break;
                    }
                }
                // aimTarget is cleared on every unit, matched or not, so no unit keeps an aim
                // reference from before the restore.
                Unit.allUnits[i].aimTarget = null;
                if (!found) {
                    Unit.allUnits[i].release();
                }
            }
            Game.cameraX = GameSaveData.capturedState[0];
            Game.cameraY = GameSaveData.capturedState[1];
            Game.autoScrollPos = GameSaveData.capturedState[2];
            Unit.player.velX = GameSaveData.capturedState[3];
            Unit.player.velY = GameSaveData.capturedState[4];
            Unit.player.speed = GameSaveData.capturedState[5];
            Unit.player.posX = GameSaveData.capturedState[6];
            Unit.player.posY = GameSaveData.capturedState[7];
            Unit.player.posZ = GameSaveData.capturedState[8];
            if (Game.hasPartner()) {
                // The partner is found by the id held in the player's stats[13]; if it is gone,
                // the captured partner values are dropped.
                final Unit partner = Unit.findUnitById(Unit.player.stats[13]);
                if (partner != null) {
                    partner.velX = GameSaveData.capturedState[9];
                    partner.velY = GameSaveData.capturedState[10];
                    partner.speed = GameSaveData.capturedState[11];
                    partner.posX = GameSaveData.capturedState[12];
                    partner.posY = GameSaveData.capturedState[13];
                    partner.posZ = GameSaveData.capturedState[14];
                }
            }
            // The player comes back at full health rather than the captured value, in the captured
            // animation with second argument 1.
            Unit.player.health = PlayerCharacter.maxPlayerHealth;
            Unit.player.setAnimation(GameSaveData.capturedState[16], 1);
            GameSaveData.specialEnergy = GameSaveData.capturedState[18];
            GameSaveData.shopPoints = GameSaveData.capturedState[19];
            GameSaveData.reactionBonus = GameSaveData.capturedState[21];
            GameSaveData.healthLimit = GameSaveData.capturedState[22];
            GameSaveData.playTimeMillis = GameSaveData.capturedState[20];
            GameSaveData.chosenSpecial = GameSaveData.capturedState[23];
            GameSaveData.healthUpgradePoints = GameSaveData.capturedState[24];
            GameSaveData.attackUpgradePoints = GameSaveData.capturedState[25];
            GameSaveData.energyUpgradePoints = GameSaveData.capturedState[26];
            GameSaveData.defeatCount = GameSaveData.capturedState[28];
            GameSaveData.energySpecialUnlocked = (GameSaveData.capturedState[27] == 1);
            // Bit 4 marks that a snapshot was applied; resetCapturedState reads and clears it.
            Game.stateFlags |= 0x4;
        }
        if (Game.hasPartner()) {
            // startLevel gets false when stateCaptured came from loadProgress without snapshot
            // arrays.
            Game.startLevel(GameSaveData.capturedState != null);
        }
        else {
            Game.flushSession();
        }
        Unit.player.updateBox(100);
        if (Unit.cameraTarget != null) {
            // If no capture has happened yet, this passes -1.
            Unit.cameraTarget.setAnimation(GameSaveData.capturedTargetAnimation, -1);
        }
        // A zone code of 0 at the player's range box ends the player's current action.
        if (Unit.zoneCodeAt(Unit.player.rangeBox, Unit.player) == 0) {
            Unit.player.endAction();
        }
        Game.refreshDisplay();
        // restoreCount grows with every restore and is reset to 0 by resetCapturedState when no
        // restore is pending.
        ++GameSaveData.restoreCount;
        // Entity slots 0 to 2 are cancelled last, after the display refresh.
        for (int j = 0; j < 3; ++j) {
            Entity.cancelSlot(j);
        }
    }
    
    static boolean isStateCaptured() {
        return GameSaveData.stateCaptured;
    }
    
    /**
     * Without a pending restore, the saved values are reloaded and the snapshot is dropped. After
     * a restore, only shopPoints and healthLimit come from the snapshot.
     */
    static void resetCapturedState() {
        // Slot 24 is read from the in-memory record, so a value set since the last load counts
        // even if it was never written out.
        GameSaveData.shopPoints = GameSaveData.getSaveValue(24);
        if ((Game.stateFlags & 0x4) == 0x0) {
            GameSaveData.energySpecialUnlocked = (GameSaveData.getSaveValue(19) == 1);
            GameSaveData.chosenSpecial = GameSaveData.getSaveValue(23);
            GameSaveData.healthUpgradePoints = GameSaveData.getSaveValue(20);
            GameSaveData.attackUpgradePoints = GameSaveData.getSaveValue(21);
            GameSaveData.energyUpgradePoints = GameSaveData.getSaveValue(22);
            // These counters have no slot, so they restart at 0 instead of being reloaded.
            GameSaveData.defeatCount = 0;
            GameSaveData.reactionBonus = 0;
            GameSaveData.healthLimit = 0;
            GameSaveData.hitStreak = 0;
            GameSaveData.restoreCount = 0;
            GameSaveData.playTimeMillis = 0;
            GameSaveData.stateCaptured = false;
            GameSaveData.capturedState = null;
        }
        else {
            // This overrides the saved shopPoints read at the top of the method.
            GameSaveData.shopPoints = GameSaveData.capturedState[19];
            GameSaveData.healthLimit = GameSaveData.capturedState[22];
            // Clearing bit 4 makes the next call take the reload path unless another restore
            // happens first.
            Game.stateFlags &= 0xFFFFFFFB;
        }
    }
    
    /**
     * Counter 0 is healthUpgradePoints, 1 is attackUpgradePoints and 2 is energyUpgradePoints. Other counter numbers are
     * ignored. The totals are saved as 16-bit shorts.
     */
    static void addToCounter(final int counter, final int amount) {
        // amount is added without a bound. For example, a total of 40000 would be stored by
        // setSaveValue's short cast as 40000 - 65536 = -25536.
        switch (counter) {
            case 0: {
                GameSaveData.healthUpgradePoints += amount;
                break;
            }
            case 1: {
                GameSaveData.attackUpgradePoints += amount;
                break;
            }
            case 2: {
                GameSaveData.energyUpgradePoints += amount;
                break;
            }
        }
    }
}
