/**
 * Plays cinematic scripts. Each script is a set of tracks of timed commands that move the camera
 * and units, show dialogs, play sounds and trigger game actions.
 */
public final class Cinematic
{
	/**
	 * Set to true here each time a skip is taken.
	 */
	public static boolean interrupted = false;
	/**
	 * Static, so it is shared by every Cinematic. While true, dialogs and sound effects are
	 * suppressed and steps run without waiting for the frame timer.
	 */
	public static boolean skipping;
	/**
	 * Holds the result of the key check in command 102. It is put back to false as soon as an
	 * answer is recorded.
	 */
	public static boolean choiceKeyPressed = false;
	/**
	 * While true and not skipping, update returns at once, so the script's position and timer do
	 * not move.
	 */
	public boolean suspended;
	// Last randomly picked sounds, so the same one is not picked twice in a row.
	private static int lastSoundFrom4To8 = -1;
	private static int lastSoundFrom9To12 = -1;
	/**
	 * Key mask that, once skipAllowed is set, starts a skip. Pressing it also clears the key state
	 * and plays effect 33.
	 */
	private static final int SKIP_KEY = 0x10000;
	/**
	 * Screen rectangle at x 695, y 433, 105 by 105, where a release counts as a skip request.
	 */
	private static final int SKIP_BUTTON_X = 695;
	private static final int SKIP_BUTTON_Y = 433;
	private static final int SKIP_BUTTON_W = 105;
	private static final int SKIP_BUTTON_H = 105;

	public Cinematic()
	{
	}

	/**
	 * Loads the script at index id with no bound unit. Position stays -1, so nothing runs until
	 * begin() is called.
	 */
	public final void play(int id)
	{
		start(id, null);
	}
    
    /**
     * Resets all per-run state. It then reads each track's last two bytes as the offset of that
     * track's first key frame. The track is finished once its offset reaches length - 2.
     */
    private void start(int id, Unit unit)
    {
        // When unit is non-null, every unit-bound track acts on this unit instead of looking one
        // up by id.
        target = unit;
        // -1 marks a script that is loaded but not started: isRunning and isEnded both return
        // false.
        position = -1;
        frameTimer = 0;
        cameraScripted = false;
        held = false;
        skipping = false;
        held = false;
        skipAllowed = false;
        suspended = false;
        byte tracks[][] = Game.cinematicScripts[id];
        frameOffsets = null;
        frameOffsets = new int[tracks.length];
        for(int j = 0; j < tracks.length; j++)
        {
            byte track[] = tracks[j];
            // The stored start offset sits in the track's final two bytes. These bytes are never
            // read as commands, because update stops a track once its offset reaches length - 2.
            frameOffsets[j] = Game.readShort(track, track.length - 2);
        }

        cinematicId = id;
    }

    /**
     * Starts stepping. Position 0 is the first step, and cp equals 0 only on that first update
     * step.
     */
    public final void begin()
    {
        skipping = false;
        position = 0;
    }

    /**
     * Marks the script ended (position -2). If system command 0 set held, it restarts the same
     * script at step 0 with the same bound unit instead.
     */
    public final void end()
    {
        skipAllowed = false;
        skipping = false;
        position = -2;
        // A camera track sets cameraScripted. At the end, the boss and current units are let go
        // unless the player's attackBox2 still overlaps them, and world flag 0 is restored.
        if(cameraScripted)
        {
            // A unit is released, with its flag 64 cleared and its reference dropped, only when
            // Unit.player.rangeBox does not intersect the unit's bounds.
            if(Unit.bossInstance != null && !Unit.intersects(Unit.player.rangeBox, Unit.bossInstance.bounds))
            {
                Unit.bossInstance.clearFlag(64);
                Unit.bossInstance = null;
            }
            if(Unit.current != null && !Unit.intersects(Unit.player.rangeBox, Unit.current.bounds))
            {
                Unit.current.clearFlag(64);
                Unit.current = null;
            }
            Game.setCameraMode(0);
        }
        // Looping: start() resets position to -1, so position must be set back to 0 to keep
        // running without a new begin() call. frameOffsets and target are kept.
        if(held)
        {
            Cinematic cinematic = this;
            frameTimer = 0;
            cinematic.skipAllowed = false;
            cinematic.start(cinematicId, cinematic.target);
            cinematic.position = 0;
            return;
        }

        // Only a finished, non-looping script drops its offsets and bound unit. cinematicId is
        // kept, so isEnded stays true through the -2 position.
        frameOffsets = null;
        target = null;
    }

    public final void suspend()
    {
        suspended = true;
    }

    public final void resume()
    {
        suspended = false;
    }

    /**
     * Maps a script id (the label stored in commands) to its index in Game.cinematicIds by linear
     * search, returning the first match. Ids of zero or below, and ids not found, give -1.
     */
    public static int indexOf(int id)
    {
        if(id <= 0)
            return -1;
        for(int j = 0; j < Game.cinematicIds.length; j++)
            if(Game.cinematicIds[j] == id)
                return j;

        return -1;
    }

    /**
     * True only after begin() and before end(). A script that is started but not begun has
     * position -1 and is not running.
     */
    public final boolean isRunning()
    {
        if(cinematicId >= 0 && position >= 0)
            return true;
        return false;
    }

    /**
     * True when no script was ever loaded (cinematicId -1) or after end() set position to -2.
     */
    public final boolean isEnded()
    {
        if(cinematicId < 0)
            return true;
        if(position == -2)
            return true;
        return false;
    }

    public final void update(int delta)
    {
        // A skip overrides suspension, so a suspended script is still stepped through when
        // skipping is set.
        if(suspended && !skipping)
            return;
        // The queue is cleared each call. Only a command 102 or 111 resolved during this step can
        // cause a switch at the end of it.
        queuedCinematicId = -1;
        Unit unit = null;
        // Skip input is honoured only after system command 1 has set skipAllowed. Skipping suppresses
        // dialogs and sounds and removes the wait between steps.
        if(skipAllowed && (Game.cheatEnabled[2] || Game.isKeyDown(SKIP_KEY) || Game.isSkipPressed() || Game.isReleasedIn(SKIP_BUTTON_X, SKIP_BUTTON_Y, SKIP_BUTTON_W, SKIP_BUTTON_H)))
        {
            // Only the keyboard path clears the key state and plays the effect. Cheat, skip-button
            // and touch-release skips go straight to setting the flags.
            if(Game.isKeyDown(SKIP_KEY))
            {
                Game.clearKeyState();
                Game.playEffect(33);
            }
            skipping = true;
            interrupted = true;
            Game.resetScene();
        }
        if(cinematicId >= 0 && position >= 0)
        {
            boolean hasMoreCommands = true;
            byte __script[][] = Game.cinematicScripts[cinematicId];
            // cp is the step being processed. position is incremented below, so during commands
            // position equals cp + 1 unless a command steps it back.
            int cp = position;
            // The elapsed time is scaled by Unit.getScale() as a percentage. For example, scale 50
            // turns a delta of 40 into 20, which halves playback speed. Values of 0 or below, and
            // 100, leave delta unchanged.
            if(Unit.getScale() != 100 && Unit.getScale() > 0)
                delta = (delta * Unit.getScale()) / 100;
            // The check uses the timer before delta is added. A step therefore runs on the first
            // call after the accumulated time reaches Unit.TICK_MS, and skipping bypasses the wait
            // entirely.
            if(!skipping && frameTimer < Unit.TICK_MS)
            {
                frameTimer += delta;
                return;
            }
            // Keep the leftover time for the next step.
            frameTimer -= Unit.TICK_MS;
            frameTimer += delta;
            position++;
            for(int tk = 0; tk < __script.length; tk++)
            {
                Unit target = null;
                int targetId = 0;
                byte cmd[] = __script[tk];
                // A track whose offset has reached length - 2 has run out of key frames and is
                // skipped.
                if(frameOffsets[tk] < cmd.length - 2)
                {
                    byte trackType;
                    // Byte 0 of a track gives its type: 1 drives the camera, and 2 and 3 bind the
                    // track to a unit.
                    switch(trackType = cmd[0])
                    {
                    case 1: // '\001'
                        Game.setCameraMode(1);
                        cameraScripted = true;
                        break;

                    case 2: // '\002'
                        {
                        	// Track bound to a unit by id
                            short sel = Game.readShort(cmd, 2);
                            if(this.target != null)
                                target = this.target;
                            else
                                target = Unit.findUnitById(sel);
                            // On the first step, the unit's two lowest unitFlags bits are cleared,
                            // since -4 masks off bits 0 and 1.
                            if(cp == 0 && target != null)
                                target.unitFlags &= -4;
                            if(target == null)
                            {
                                new StringBuffer().append("unknow uid=").append(sel).append(" in CTRACK OBJ LAYER");
                                Game.reportError();
                            }
                            break;
                        }

                    case 3: // '\003'
                        {
                        	// Track bound to a unit by id, cinematic and track index
                            short sel = Game.readShort(cmd, 2);
                            // Builds a composite id from the script index, the stored id and the
                            // track index. For example, script 2, id 5 and track 1 give 512 +
                            // 327680 + 1 = 328193.
                            targetId = (cinematicId << 8) + (sel << 16) + tk;
                            if(this.target != null)
                                target = this.target;
                            else
                                target = Unit.findUnitById(targetId);
                            if(target == null)
                            {
                                new StringBuffer().append("unknow uid=").append(targetId).append(" in SI");
                                Game.reportError();
                            }
                            break;
                        }
                    }
                    // Each key frame is laid out as a 16-bit time (low byte first), a one-byte
                    // command count, and then that many commands with their operands.
                    int tkf = frameOffsets[tk];
                    int moveTargetX = 0;
                    int moveTargetY = 0;
                    short lastTime = -1;
                    short time1 = (short)((cmd[tkf] & 0xff) + ((cmd[tkf + 1] & 0xff) << 8));
                    tkf += 2;
                    byte cmdCount = cmd[tkf++];
                    int tkf2 = tkf;
                    for(int cmdIndex = 0; cmdIndex < cmdCount; cmdIndex++)
                    {
                        // Every command branch must advance tkf2 past its operands even when it
                        // does nothing this step. Otherwise the next command would be read from
                        // the wrong byte.
                        int c = cmd[tkf2++] & 0xff;
                        // Command 103 also replaces the track's target for its remaining commands
                        // and for the movement applied after the loop.
                        if(c == 103)
                        {
                        	// <unit id><value> - move stat 11 of the unit toward the value
                        	target = null;
                            short tid = Game.readShort(cmd, tkf2);
                            if(tid > 0)
                                target = Unit.findUnit(0, tid);
                            tkf2 += 2;
                            int value = Game.readShort(cmd, tkf2);
                            tkf2 += 2;
                            // Before the key frame is reached, stat 11 moves a fraction of the
                            // remaining gap each step. For example, stat 40, value 100, time1 10
                            // and cp 7 give times 4, so the stat rises by 15 to 55. It lands on
                            // the value at time1.
                            if(cp <= time1)
                            {
                            	// Time between the current time and the target time
                                int times = (time1 - cp) + 1;
                                if(target != null)
                                {
                                    if(target.stats[11] < 0)
                                        target.stats[11] = 100;
                                    target.stats[11] += (value - target.stats[11]) / times;
                                }
                            }
                        } else if(c >= 100)
                        {
                            // runCommand returns the operand length for the opcode, so tkf2 skips
                            // the operands whether or not the command ran.
                            tkf2 += runCommand(c, cmd, tkf2, cp, time1);
                            // When position equals time1, the rest of this step is abandoned: the
                            // remaining commands and tracks are not processed and this track's
                            // offset is not advanced. This happens after runCommand steps position
                            // back on the command's own step, or on the step before it.
                            if((c == 102 || c == 111 && Unit.player.target != null || c == 115) && this.position == time1)
                                return;
                        } else
                        {
                            switch(c)
                            {
                            default:
                                break;

                            case 11: // '\013'
                            case 12: // '\f'
                            case 21: // '\025'
                            case 31: // '\037'
                            case 41: // ')'
                                {
                                    // X and Y are signed 16-bit values stored low byte first.
                                    short valueX = (short)((cmd[tkf2] & 0xff) + ((cmd[tkf2 + 1] & 0xff) << 8));
                                    tkf2 += 2;
                                    short valueY = (short)((cmd[tkf2] & 0xff) + ((cmd[tkf2 + 1] & 0xff) << 8));
                                    tkf2 += 2;
                                    // Any move whose key frame is still ahead sets the target that
                                    // the track glides toward after the loop.
                                    if(cp <= time1)
                                    {
                                        moveTargetX = valueX;
                                        moveTargetY = valueY;
                                        // Opcode 12 shifts the point by 400 and 240, which is half
                                        // of the 800 by 480 span used in the clamp below.
                                        if(c == 12)
                                        {
                                            moveTargetX -= 400;
                                            moveTargetY -= 240;
                                        }
                                        // Keep camera targets inside the map
                                        if(c == 11 || c == 12)
                                        {
                                            // While the current stage is active, X is effectively
                                            // unbounded above. Otherwise X is capped at map width
                                            // minus 800 and Y at map height minus 480.
                                            moveTargetX = Unit.clamp(moveTargetX, 0, Game.isCurrentStageActive() ? 99999999 : Entity.mapBounds[0][5] - 800);
                                            moveTargetY = Unit.clamp(moveTargetY, 0, Entity.mapBounds[0][6] - 480);
                                        }
                                        // A value of lastTime of 0 or above marks that a move was
                                        // found, which enables the interpolation after the loop.
                                        lastTime = time1;
                                    }
                                    break;
                                }

                            case 22: // '\026'
                            case 42: // '*'
                                // Commands 22 to 24 and 42 to 44 take effect on their key frame
                                // and on any later rereading, but never before it.
                                if(time1 <= cp)
                                {
                                	// <motion><side> - set sprite motion
                                    short dep = Game.readShort(cmd, tkf2);
                                    byte turn = Game.readByte(cmd, tkf2 + 2);
                                    // A side of 0 is passed as 1, and any other value as -1.
                                    if(target != null && target.anims != null)
                                        target.setAnimation(dep, turn == 0 ? 1 : -1);
                                }
                                tkf2 += 3;
                                break;

                            case 23: // '\027'
                            case 43: // '+'
                                if(time1 <= cp)
                                {
                                	// <mask> - add unitFlags flags
                                    int ret = Game.readInt(cmd, tkf2);
                                    if(target != null)
                                    {
                                        // The mask is ORed into unitFlags. Commands 24 and 44
                                        // below remove the same mask.
                                        target.unitFlags |= ret;
                                        if(target.anims != null)
                                            target.unitFlags |= ret & 3;
                                    }
                                }
                                tkf2 += 4;
                                break;

                            case 24: // '\030'
                            case 44: // ','
                                if(time1 <= cp)
                                {
                                	// <mask> - remove unitFlags flags
                                    int ret = Game.readInt(cmd, tkf2);
                                    if(target != null)
                                    {
                                        target.unitFlags = target.unitFlags & ~ret;
                                        if(target.anims != null)
                                            target.unitFlags = target.unitFlags & ~(ret & 3);
                                    }
                                }
                                tkf2 += 4;
                                break;

                            case 32: // ' '
                                // System commands fire only on their exact key frame step. Their
                                // two-byte code is skipped on all other steps.
                                if(time1 == cp)
                                {
                                    short cmdType = Game.readShort(cmd, tkf2);
                                    switch(cmdType)
                                    {
                                    default:
                                        break;

                                    case 0: // '\0'
                                        // Makes end() restart this script from step 0 instead of
                                        // finishing it.
                                        held = true;
                                        break;

                                    case 1: // '\001'
                                        // Until this runs, the skip check in update is ignored for
                                        // the current run.
                                        skipAllowed = true;
                                        break;

                                    case 2: // '\002'
                                        Game.noop();
                                        break;

                                    case 3: // '\003'
                                        Game.pass();
                                        break;

                                    case 4: // '\004'
                                        Game.ignore();
                                        break;

                                    case 5: // '\005'
                                        Game.idle();
                                        break;

                                    case 8: // '\b'
                                        // Brings the player to rest and ends the player's current
                                        // action, the same as numbered action 3 of the
                                        // one-argument group.
                                        Unit.player.settle();
                                        Unit.player.endAction();
                                        break;

                                    case 9: // '\t'
                                        Game.doNothing();
                                        break;

                                    case 10: // '\n'
                                        Game.skip();
                                        break;

                                    case 11: // '\013'
                                        // Sets Game.doubleUpdate to true. Nothing in this class
                                        // reads it back.
                                        Game.doubleUpdate = true;
                                        break;

                                    case 12: // '\f'
                                        Game.setCameraMode(15);
                                        break;

                                    case 13: // '\r'
                                        Game.startCutsceneMode();
                                        break;

                                    case 14: // '\016'
                                        Game.endCutsceneMode();
                                        break;
                                    }
                                }
                                tkf2 += 2;
                                break;

                            case 34: // '"'
                            case 35: // '#'
                            case 36: // '$'
                            {
                                // The unit id is stored unsigned, low byte first. A unit bound to
                                // the script takes precedence over the lookup.
                                int twhere = (cmd[tkf2] & 0xff) + ((cmd[tkf2 + 1] & 0xff) << 8);
                                tkf2 += 2;
                                if(this.target != null)
                                    unit = this.target;
                                else
                                    unit = Unit.findUnitById(twhere);
                            }
                            // fall through
                            case 37: // '%'
                            case 38: // '&'
                            case 39: // '''
                            {
                                // Maps opcodes to argument counts: 34 and 37 give 1, 35 and 38
                                // give 2, and 36 and 39 give 3. Since offset is always at least 1,
                                // the first argument is always read.
                                int offset = (c - 34) % 3 + 1;
                                int data[] = {-1, -1, -1};
                                if(offset > 0)
                                {
                                    data[0] = (cmd[tkf2] & 0xff) + ((cmd[tkf2 + 1] & 0xff) << 8);
                                    tkf2 += 2;
                                }
                                if(offset >= 2)
                                {
                                    data[1] = (cmd[tkf2] & 0xff) + ((cmd[tkf2 + 1] & 0xff) << 8);
                                    tkf2 += 2;
                                }
                                if(offset >= 3)
                                {
                                    data[2] = (cmd[tkf2] & 0xff) + ((cmd[tkf2 + 1] & 0xff) << 8);
                                    tkf2 += 2;
                                }
                                // The command only runs when no unit was found for it
                                if(unit != null)
                                {
                                    // Clearing the unit means the next 34 to 36 command must look
                                    // its unit up again. The arguments have already been skipped,
                                    // so parsing stays aligned.
                                    unit = null;
                                } else
                                if(time1 == cp)
                                {
									new StringBuffer().append("m_currentCinematicID = ").append(cinematicId);
									Game.reportError();
									// The first argument selects the action within the group
									// chosen by the argument count. The later arguments are its
									// parameters.
									int num = data[0];
									switch(offset)
									{
									case 1:
										switch(num)
										{
										case 0:
											Game.refresh();
											break;
										case 1:
											Game.setCameraMode(0);
											break;
										case 2:
											// Sets fixed values on Unit.stageBoss, clears bit 14
											// of its animation flags (the -16385 mask), and puts
											// it in state 0.
											Unit.stageBoss.counters[0] = 90;
											Unit.stageBoss.counters[10] = 1;
											Unit.stageBoss.setFrame(3);
											Unit.stageBoss.anims.flags &= -16385;
											Unit.stageBoss.setState(0);
											break;
										case 3:
											Unit.player.settle();
											Unit.player.endAction();
											break;
										case 4:
											// The boss is sent in only when no unit is under
											// control.
											if(Unit.controlledUnit == null)
												Unit.sendInBoss();
											break;
										case 5:
											Game.finishStage();
											break;
										}
										break;
									case 2:
										switch(num)
										{
										case 0:
											// The scale read by update as a percentage of elapsed
											// time. For example, a value of 200 plays the script
											// at double speed.
											Unit.setScale(data[1]);
											break;
										case 1:
										{
											Unit replacement_unit = null;
											if( (replacement_unit = Unit.findUnitById(data[1])) != null)
												replacement_unit.release();
											break;
										}
										case 2:
										{
											Unit replacement_unit = null;
											if( (replacement_unit = Unit.findUnitById(data[1])) != null)
												replacement_unit.activate();
											break;
										}
										case 3:
										{
											Unit replacement_unit = null;
											if( (replacement_unit = Unit.findUnitById(data[1])) != null)
												replacement_unit.deactivate();
											break;
										}
										case 4:
											// Lower health, keeping at least 1
											Game.hero.health = Math.max(Game.hero.health -= data[1], 1);
											Game.refresh();
											break;
										case 5:
											Unit replacement_unit = Unit.findUnitById(data[1]);
											Unit.player.target3 = replacement_unit;
											break;
										case 6:
											// Unit.cameraTarget is dereferenced without a null
											// check here.
											Unit.cameraTarget.setAnimation(data[1], -1);
											break;
										case 7:
											// The argument is shifted left by 8 into the same
											// fixed-point scale used for positions, so 3 becomes
											// 768.
											Unit.player.counters[27] = data[1] << 8;
									        Unit.player.child = null;
											break;
										case 8:
											// States 36, 1 and 23 also play effect 46 before the
											// state is set.
											if(data[1] == 36 || data[1] == 1 || data[1] == 23)
												Game.playEffect(46);
											Unit.player.setState(data[1]);
											break;
										}
										break;
									case 3:
										switch(num)
										{
										case 0:
										{
											// <unit id><direction> - facing
											Unit replacement = null;
			                                if( (replacement = Unit.findUnitById(data[1])) != null)
			                                {
			                                    // The facing is also mirrored into stats[9] as a
			                                    // short.
			                                    replacement.facing = data[2];
			                                    replacement.stats[9] = (short)data[2];
			                                }
			                                break;
										}
										case 1:
										{
											// <unit id><cinematic id> - start another cinematic on the unit
											Unit replacement = null;
											int scriptIndex = 0;
											if( (replacement = Unit.findUnitById(data[1])) != null)
											{
												// The stored value is a script id, not an index, so
												// it goes through indexOf. An unknown id starts
												// nothing.
												if( (scriptIndex = Cinematic.indexOf(data[2])) >= 0)
												{
													// skipping is shared, so starting the unit's
													// cinematic keeps a skip of this one going.
													boolean wasSkipping = skipping;
													replacement.behavior = new Cinematic();
													replacement.behavior.play(scriptIndex);
													replacement.behavior.begin();
													skipping = wasSkipping;
												}
											}
											break;
										}
										}
										break;
									}
                                }
                                break;
                            }
                            }
                        }
                    }

                    // If the script has ended during its own commands, stop here without updating
                    // offsets or moving anything.
                    if(isEnded())
                        return;
                    // Once the key frame's time has been reached, the offset moves past its
                    // commands. Before that, the same key frame is reread every step, which is
                    // what drives the gradual moves above.
                    if(time1 == cp)
                        frameOffsets[tk] = tkf2;
                    else
                    if(time1 < cp)
                        frameOffsets[tk] = tkf2;
                    // hasMoreCommands stays true only if every track has run out of key frames. In
                    // that case end() is called after all tracks are processed.
                    if(frameOffsets[tk] < cmd.length - 2)
                        hasMoreCommands = false;
                    if(lastTime >= 0)
                    {
                        if(trackType == 1)
                        {
                            // Positions are fixed point with 8 fractional bits, so map units are
                            // multiplied by 256.
                            moveTargetX = moveTargetX * 256;
                            moveTargetY = moveTargetY * 256;
                            // Each step closes 1 / (steps left + 1) of the gap, which gives linear
                            // motion. For example, camera X at 0, target 100 (25600), lastTime 10
                            // and cp 7 move it by 6400. The next step moves 19200 / 3 = 6400
                            // again, and the camera arrives on step 10.
                            Game.shownCameraX += (moveTargetX - Game.shownCameraX) / ((lastTime - cp) + 1);
                            Game.shownCameraY += (moveTargetY - Game.shownCameraY) / ((lastTime - cp) + 1);
                        } else
                        if(target != null && !suspended)
                        {
                            // Unit tracks use the same stepwise interpolation as the camera, but
                            // they do not move while the script is suspended.
                            int dx = (moveTargetX * 256 - target.posX) / ((lastTime - cp) + 1);
                            int dy = (moveTargetY * 256 - target.posY) / ((lastTime - cp) + 1);
                            target.posX += dx;
                            target.posY += dy;
                            // Sets flag bit 19 (524288) on every unit moved this way. Command 101
                            // sets the same bit on the hero's overlay.
                            target.setFlags(524288);
                            // The ground level is recomputed only for the player, and only when
                            // the camera is not locked.
                            if(target == Unit.player && !Game.isCameraLocked())
                                Unit.player.setGroundLevel();
                        }
                    }
                }
            }

            // A queued switch ends this script, starts the queued index with no bound unit, and
            // immediately runs its first step with Game.frameDelta. The switch therefore happens
            // without a gap.
            if(queuedCinematicId != -1)
            {
                end();
                // end() may have restarted this script if held was set, but play() then replaces
                // it with the queued script.
                play(queuedCinematicId);
                begin();
                queuedCinematicId = -1;
                update(Game.frameDelta);
                return;
            }
            // Ending happens after all tracks are processed, so every finished track still applies
            // its final commands on the last step.
            if(hasMoreCommands)
                end();
        }
    }

    private int runCommand(int op, byte cmd[], int pos, int frame, int endFrame)
    {
        // Operand lengths come from a table indexed by op - 100. The caller relies on this value
        // to skip operands even when the command does not run this step.
        byte pc = Game.operandLengths[op - 100];
        // Commands run only on their frame's own step. The exception is 102, which also runs on
        // every earlier step while a timed choice started by 101 is active (choiceKeyIndex >= 0).
        if(choiceKeyIndex >= 0 && op == 102 || frame == endFrame)
        {
            switch(op)
            {
            case 100: // 'd'
            	// Set a new dialog
                if(!skipping)
                {
                    Unit unit = null;
                    // A positive unit id gives the unit its own dialog in unit.body. Zero or an
                    // unknown id uses the global Game.activeDialog. The three following shorts are
                    // passed to DialogBox.start.
                    short unitId = Game.readShort(cmd, pos);
                    if(unitId > 0)
                        unit = Unit.findUnit(0, unitId);
                    if(unit == null)
                    {
                        Game.activeDialog = null;
                        Game.activeDialog = new DialogBox();
                        Game.activeDialog.start(null, Game.spriteSheets[1], Game.readShort(cmd, pos + 2), Game.readShort(cmd, pos + 4), Game.readShort(cmd, pos + 6));
                    } else
                    {
                        unit.body = null;
                        unit.body = new DialogBox();
                        unit.body.start(unit, Game.spriteSheets[1], Game.readShort(cmd, pos + 2), Game.readShort(cmd, pos + 4), Game.readShort(cmd, pos + 6));
                    }
                }
                break;

            case 101: // 'e'
            {
            	// <effect id><param> - start a timed choice; the effect id selects the key to watch
                short targetId = Game.readShort(cmd, pos);
                pos += 2;
                short param = Game.readShort(cmd, pos);
                // Once choiceKeyIndex is 0 or above, command 102 runs on every step before its key
                // frame, not only on it.
                choiceKeyIndex = targetId;
                choiceStartFrame = frame;
                // The hero's target marker is placed 100 units above the hero (100 * 256 in fixed
                // point). The overlay setup below runs only when setTarget returns true.
                if(Game.hero.setTarget(108 + choiceKeyIndex, Game.hero.posX, Game.hero.posY - 100 * 256, -1, true))
                {
                    // A param of 0 or above turns on the shrinking gauge that command 102 animates
                    // through stats[10] == 3 and counters[0].
                    if(param >= 0)
                    {
                        Game.hero.overlay.stats[10] = 3;
                        if(Game.hero.overlay.counters == null)
                        {
                            Game.hero.overlay.counters = new int[1];
                            Game.hero.overlay.counters[0] = 100;
                        }
                    }
                    Game.hero.overlay.setFlags(524288);
                    Game.hero.markOverlayShown();
                }
                // Both answer flags are reset, so a new choice starts unanswered and unlocked.
                Game.resetScene();
                choiceAnswered = false;
                transitionLocked = false;
                break;
            }

            case 102: // 'f'
            	// <true cinematic><false cinematic> - the first is queued when the choice was made in time
                short trueLabel = Game.readShort(cmd, pos);
                pos += 2;
                short falseLabel = Game.readShort(cmd, pos);
                // Before the deadline, an unanswered and unlocked choice shrinks the gauge and
                // polls the key. frame < endFrame keeps the division below away from zero.
                if(frame < endFrame && !choiceAnswered && !transitionLocked)
                {
                    // The gauge moves from its value toward 40 in equal fractions of what is left.
                    // For example, 100 with 4 steps remaining becomes 100 + (-60 / 4) = 85.
                    if(Game.hero.overlay != null && Game.hero.overlay.stats[10] == 3)
                        Game.hero.overlay.counters[0] += (40 - Game.hero.overlay.counters[0]) / (endFrame - frame);
                    // The loop stops early once the key mask at choiceKeyIndex reads as down, so
                    // choiceKeyPressed ends true exactly when that key is held.
                    for(int keyIndex = 0; keyIndex < Game.bitMasks.length && !(choiceKeyPressed = Game.isKeyDown(Game.bitMasks[choiceKeyIndex])); keyIndex++)
                        ;
                    if(choiceKeyPressed)
                    {
                        choiceAnswered = true;
                        choiceKeyPressed = false;
                        transitionLocked = true;
                    }
                    // An answer given while a dialog is busy also locks the choice, so no further
                    // polling happens.
                    if(choiceAnswered && Game.isDialogBusy())
                        transitionLocked = true;
                    if(choiceAnswered)
                    {
                        // An answer in the first half of the window counts as a change. For a
                        // window from 10 to 30 the midpoint is 20: an answer at step 18 sends 76
                        // and adds 500 to reactionBonus, while one at step 24 sends 11 and adds
                        // 300.
                        boolean wasChange = frame <= choiceStartFrame + (endFrame - choiceStartFrame) / 2;
                        // The marker is replaced with 76 or 11 depending on how early the answer
                        // came. The last argument here is 1, where command 101 used -1.
                        Game.hero.setTarget(wasChange ? 76 : 11, Game.hero.posX, Game.hero.posY - 100 * 256, 1, false);
                        Game.hero.markOverlayShown();
                        GameSaveData.reactionBonus = GameSaveData.reactionBonus + (wasChange ? 500 : 300);
                    }
                }
                // On the last step before the deadline, an unanswered choice shows marker 1.
                if(frame == endFrame - 1 && !choiceAnswered)
                {
                    Game.hero.setTarget(1, Game.hero.posX, Game.hero.posY - 100 * 256, 1, false);
                    Game.hero.markOverlayShown();
                }
                // End of animation
                if(frame == endFrame)
                {
                    // The result waits for the overlay animation to finish. Stepping position back
                    // makes update repeat this step and, because position then equals time1,
                    // return right away.
                    if(Game.hero.overlay != null && Game.hero.overlay.anims != null && !Game.hero.overlay.isAnimationDone())
                    {
                        position--;
                        return pc;
                    }
                    // The hero's overlay is released and the hero is stopped before the outcome is
                    // queued.
                    Game.hero.releaseOverlay();
                    Game.hero.velX = 0;
                    Game.hero.velY = 0;
                    // The outcome is only queued here. update performs the switch after it has
                    // finished processing all tracks.
                    if(choiceAnswered)
                    {
                    	// True
                        queueCinematic(trueLabel);
                        
                    } else
                    {
                    	// False
                        GameSaveData.specialEnergy = Math.max(GameSaveData.specialEnergy -= 200, 0);
                        // An unanswered choice also costs 200 special energy, floored at 0. For
                        // example, 150 becomes 0 and 500 becomes 300.
                        queueCinematic(falseLabel);
                    }
                }
                break;

            case 104: // 'h'
            case 105: // 'i'
            	// <unit id><bit> - set (104) or clear (105) a flag bit on the unit
                Unit unit1 = null;
                short unitId = Game.readShort(cmd, pos);
                if(unitId > 0)
                    unit1 = Unit.findUnit(0, unitId);
                pos += 2;
                // The bit number is turned into a mask with 1 << bit. For example, bit 3 sets or
                // clears the value 8.
                short bit = Game.readShort(cmd, pos);
                if(unit1 != null)
                    if(op == 104)
                    	// SetFlag
                        unit1.setFlags(1 << bit);
                    else
                        // UnsetFlag
                    if(op == 105)
                        unit1.clearFlag(1 << bit);
                break;

            case 106: // 'j'
            {
            	// <id><param> - play a sound
                byte soundId = Game.readByte(cmd, pos);
                pos++;
                byte param = Game.readByte(cmd, pos);
                // Ids of 48 and above are rejected and nothing is played.
                if(soundId >= 48)
                {
                    new StringBuffer().append("Wrong commond of PlaySound:").append(soundId);
                    Game.reportError();
                    break;
                }
                // Ids 0 to 18 go to music. Any id above that is played as a sound effect unless
                // skipping.
                if(soundId <= 18)
                {
                    if(!Game.isSkipPressed())
                    {
                        // Ids 0 and 3 share the random pool of id 4.
                        if(soundId == 3 || soundId == 0)
                            soundId = 4;
                        switch(soundId)
                        {
                        case 4: // '\004'
                            // The pool of ids 4 to 8 picks at random. If the pick equals the last
                            // one, the next number is used instead. For example, last 6 and a pick
                            // of 6 play 7.
                            int rnd = Game.randomRange(4, 8);
                            if(lastSoundFrom4To8 != rnd)
                            {
                                lastSoundFrom4To8 = rnd;
                                Game.startMusic(rnd);
                            } else
                            {
                            	++rnd;
                                Game.startMusic(lastSoundFrom4To8 = rnd);
                            }
                            break;
                        case 9: // '\t'
                        case 13: // '\r'
                            // Ids 9 and 13 pick from the 9 to 12 pool, with the same rule against
                            // repeating the last pick.
                            rnd = Game.randomRange(9, 12);
                            if(lastSoundFrom9To12 != rnd)
                            {
                                lastSoundFrom9To12 = rnd;
                                Game.startMusic(rnd);
                            } else
                            {
                            	++rnd;
                                Game.startMusic(lastSoundFrom9To12 = rnd);
                            }
                            break;

                        default:
                            // Ids 1 and 16 start no music.
                            if(soundId != 1 && soundId != 16)
                                Game.startMusic(soundId);
                            break;
                        }
                    }
                } else
                {
                    if(!skipping)
                        Game.playEffect(soundId);
                }
                break;
            }
            // Passes three byte arguments to Game.setColor.
            case 107: // 'k'
            	// Three byte arguments
                Game.setColor(Game.readByte(cmd, pos), Game.readByte(cmd, pos + 1), Game.readByte(cmd, pos + 2));
                break;

            case 108: // 'l'
                // The X value is shifted left by 8 into fixed point before the hero faces it.
                Game.hero.faceX(Game.readShort(cmd, pos) << 8);
                break;

            case 109: // 'm'
            	// Four values into the player's timers 16 to 19
                Unit.player.counters[16] = Game.readShort(cmd, pos);
                // Each value is a short read at offsets 0, 2, 4 and 6 of the operands.
                Unit.player.counters[17] = Game.readShort(cmd, pos + 2);
                Unit.player.counters[18] = Game.readShort(cmd, pos + 4);
                Unit.player.counters[19] = Game.readShort(cmd, pos + 6);
                break;

            case 110: // 'n'
            	// <unit id><state> - set the unit's state
                unit1 = null;
                // After the new state is set, the unit's first two counters are reset to 0 and 1
                // and its stats[6] is set to 86.
                unitId = Game.readShort(cmd, pos);
                if(unitId > 0)
                    unit1 = Unit.findUnit(0, unitId);
                pos += 2;
                if(unit1 != null)
                {
                    unit1.setState(Game.readShort(cmd, pos));
                    unit1.counters[0] = 0;
                    unit1.counters[1] = 1;
                    unit1.stats[6] = 86;
                }
                // Unit.cooldown is set to 80 even when no unit is found.
                Unit.cooldown = 80;
                break;

            case 111: // 'o'
            {
				// <true cinematic><false cinematic> - wait until stat 14 of the player's target reaches 0 or 100
                int xChoice = Game.geometryBounds[0] + 100 * 1024;
                int yChoice = Game.geometryBounds[1] + 60 * 1024;
                // The gauge and its actor are created only when they are not already up. Otherwise
                // only their positions are refreshed.
                if (!(Unit.player.overlay != null && Unit.player.overlay.hasFlag(32) && Unit.player.target != null))
				{
					Unit.player.showGauge(113, xChoice, yChoice - 50 * 256);
					Unit.player.markOverlayShown();
					// The new actor starts with stats[14] at 50, halfway between the two outcomes.
					Unit.player.target = Unit.createActor(0, 0, 19, -1, 0, 200, 100);
					Unit.player.target.posX = xChoice;
					Unit.player.target.posY = yChoice;
					Unit.player.target.stats[14] = 50;
				} else
				{
					// Directly update to last position
					Unit.player.overlay.posX = xChoice;
					Unit.player.overlay.posY = yChoice - 50 * 256;
					Unit.player.target.posX = xChoice;
					Unit.player.target.posY = yChoice;
				}

                // The actor's stats[14] decides the outcome: 0 or below queues the false script
                // with overlay animation 6, and 100 or above queues the true one with animation
                // 16. Anything in between steps position back, so this step repeats and update
                // returns until the gauge settles.
                short gauge = Unit.player.target.stats[14];
                short truelabel = Game.readShort(cmd, pos);
                pos += 2;
                short falselabel = Game.readShort(cmd, pos);
                if(gauge <= 0)
                {
                	// False
            		queueCinematic(falselabel);
                    Unit.player.target.release();
                    Unit.player.target = null;
                    Unit.player.overlay.setAnimation(6, 1);
                } else
                if(gauge >= 100)
                {
                	// True
                	queueCinematic(truelabel);
                    Unit.player.target.release();
                    Unit.player.target = null;
                    Unit.player.overlay.setAnimation(16, 1);
                } else
                {	// Wait
                	--position;
                }
                break;
            }
            case 112: // 'p'
            	// <unit id><x1><y1><x2><y2> - only for units of kind 0
                unit1 = null;
                // The unit id is read first, then two corner points. The operands are always
                // consumed, whether or not a unit is found.
                unitId = Game.readShort(cmd, pos);
                if(unitId > 0)
                    unit1 = Unit.findUnit(0, unitId);
                pos += 2;
                short x1 = Game.readShort(cmd, pos);
                pos += 2;
                short y1 = Game.readShort(cmd, pos);
                pos += 2;
                short x2 = Game.readShort(cmd, pos);
                pos += 2;
                short y2 = Game.readShort(cmd, pos);
                // Only a unit of type 0 is changed. Its counters hold the start point in fixed
                // point and the size of the span. For example, x1 10 and x2 30 give counters[0]
                // 2560 and counters[2] 20.
                if(unit1 != null && unit1.unitType == 0)
                {
                    if(unit1.counters == null)
                        unit1.counters = new int[4];
                    unit1.counters[0] = x1 << 8;
                    unit1.counters[1] = y1 << 8;
                    unit1.counters[2] = x2 - x1;
                    unit1.counters[3] = y2 - y1;
                }
                break;

            case 113: // 'q'
            	// <source unit id><target unit id> - spawn from the source toward the target
                unit1 = null;
                unitId = Game.readShort(cmd, pos);
                if(unitId > 0)
                    unit1 = Unit.findUnit(0, unitId);
                pos += 2;
                short spawnId = Game.readShort(cmd, pos);
                Unit spawnTarget = null;
                if(spawnId > 0)
                    spawnTarget = Unit.findUnit(0, spawnId);
                if(unit1 != null && spawnTarget != null)
                {
                    int count = 0;
                    // Looks for the first animation frame that has an anchor. getAnchor writes the
                    // anchor into Unit.offsets, which then positions the spawn.
                    for(int frameCount = unit1.getFrameCount(); count < frameCount; count++)
                        if(unit1.anims.getAnchor(count, 0, Unit.offsets) != null)
                            break;

                    // The child is spawned at the source unit's position plus the anchor offset
                    // and is aimed at the target unit.
                    unit1.spawnChild(spawnTarget, unit1.posX + Unit.offsets[0], unit1.posY + Unit.offsets[1], 17, 0, 0, 130, 2, 30);
                }
                break;

            case 114: // 'r'
			{
				// <int><int><byte><byte> - set the overlay
				int r = Game.readInt(cmd, pos);
				pos += 4;
				int g = Game.readInt(cmd, pos);
				pos += 4;
				// The two byte arguments are masked to 0 to 255 before being passed to
				// startColorFade.
				int step = Game.readByte(cmd, pos) & 255;
				pos++;
				int delay = Game.readByte(cmd, pos) & 255;
				Game.startColorFade(r, g, step, delay);
				break;
			}
            case 115: // 's'
            {
            	// Wait until the wait object is done
                if(Game.waitObject == null)
                {
                    // The first run creates the wait object and repeats the step. Later runs
                    // repeat it while waitCounter is 0 or above, then clear the object and
                    // continue.
                    Game.beginWait();
                    position--;
                    break;
                }
                if(Game.waitCounter >= 0)
                {
                	// Loop again
                    position--;
                    break;
                } else
                {
                    Game.waitObject = null;
                    break;
                }
            }
            }
        }
        // The operand length is returned even when the command did not run, because the caller
        // depends on it to keep parsing in step.
        return pc;
    }

    /**
     * Queues the script with id label (not an index); update ends this script and plays the queued
     * one at the end of the step. An unknown id queues nothing.
     */
    private void queueCinematic(int label)
    {
        queuedCinematicId = indexOf(label);
    }

    /**
     * Set by system command 0. It makes end() restart the same script instead of finishing.
     */
    private boolean held;
    /**
     * The current step. It is -1 after start, 0 or above while running, and -2 after end. Commands
     * 102, 111 and 115 step it back to repeat a step.
     */
    public int position;
    /**
     * Milliseconds gathered toward the next step, kept in Unit.TICK_MS units.
     */
    private int frameTimer;
    // Unit used instead of looking up each track's unit, or null.
    private Unit target = null;
    /**
     * Set by a camera track. end() then releases units that are out of range and resets the camera
     * mode to 0.
     */
    private boolean cameraScripted = false;
    /**
     * For each track, the byte offset of the next key frame that has not been passed. It starts at
     * the value stored in the track's last two bytes.
     */
    public int frameOffsets[];
    /**
     * Index into Game.cinematicScripts. It stays -1 until a script is loaded, which makes isEnded
     * true.
     */
    private int cinematicId = -1;
    public boolean skipAllowed = false;
    /**
     * Index of the script to switch to at the end of the current step, or -1 for none. It is
     * cleared at the start of each update.
     */
    private int queuedCinematicId = -1;
    /**
     * Set by command 101 to the key index being watched. While it is 0 or above, command 102 runs
     * on steps before its key frame.
     */
    private int choiceKeyIndex = -1;
    /**
     * The step on which the timed choice began. Command 102 uses it to split the answer window in
     * half.
     */
    private int choiceStartFrame = -1;
    // Timed choice state.
    private boolean choiceAnswered = false;
    /**
     * Once set, command 102 stops polling the key and shrinking the gauge.
     */
    private boolean transitionLocked = false;

}
