/**
 * Plays scripted cinematics stored in Game.cinematics[index], each an array of byte tracks,
 * advancing one step each time about 62 scaled ticks have built up, or on every update while
 * skipping. Each track has a header whose first byte picks its kind (camera, looked-up object,
 * packed-id object) and ends with a two-byte start cursor. Between them, keyframes hold a start
 * step and a list of ops. These ops ease positions or a stat toward the keyframe, fire once when
 * it is reached, or go to runCommand for codes of 100 and up. Callers run start, then rewind,
 * because start leaves step at -1; stop sets step to -2, or reloads the cinematic when a control
 * op set looping. The choice fields carry state between opcodes 101 and 102 across steps, and the
 * two static last-sound fields are shared by all players.
 */
public final class CinematicPlayer {
    // --- Playback state ---
    public boolean skipping;
    /**
     * While true, update returns at once unless skipping is also set; it also stops unit position
     * easing in update, though not camera easing.
     */
    public boolean paused;
    /**
     * Only while this is true can input 2, flag 0x10000 or Game.isMuted() turn update into
     * skipping; control op 1 sets it, and load and stop clear it.
     */
    public boolean skipAllowed;

    /**
     * Index into Game.cinematics, not an id from Game.cinematicIds; -1 until start is called,
     * which makes isFinished report true.
     */
    private int cinematicId;
    /**
     * -1 after load (update idles), 0 and up while playing, -2 after stop; update compares its
     * value from before the increment against each keyframe's start step.
     */
    private int step;
    /**
     * Scaled time counted toward the 62-tick step threshold; it can go below zero while skipping,
     * because 62 is subtracted on every update.
     */
    private int ticks;
    /**
     * Set by control op 0 and cleared by load, so each looped pass must run that op again for stop
     * to restart the cinematic once more.
     */
    private boolean looping;
    /**
     * Per-track byte offset of the next keyframe to read; a track is exhausted once its cursor
     * reaches its length minus the two trailer bytes.
     */
    public int[] cursors;

    // --- Associated entities ---
    private Unit target;
    /**
     * Set while a camera track (kind 1) has data; on stop it causes hover units outside the
     * player's range box to be cleared and Game.playMusic(0) to be called.
     */
    private boolean cameraScripted;

    // --- Transition ---
    private int nextCinematic;

    // --- Opcode state ---
    private int choiceStartFrame;
    /**
     * Written by opcode 101 and read by opcode 102 on later steps; -1 means no choice has started,
     * and then opcode 102 runs only on its exact keyframe step.
     */
    private int choiceKeyIndex;
    /**
     * Becomes true on the first step that sees the choice flag set, so the reward branch of opcode
     * 102 runs only once per choice.
     */
    private boolean choiceAnswered;
    /**
     * Set together with an answer when Game.allTriggersDone() is true; opcode 101 clears it.
     */
    private boolean blocked;

    // --- Sound tracking ---
    private static int lastSoundFrom4To8 = -1;
    /**
     * Static, so the last random pick in each sound range is shared by every player instance; -1
     * means nothing has been picked yet.
     */
    private static int lastSoundFrom9To12 = -1;

    /**
     * A cinematicId of -1 leaves a new player finished and inactive until start; the other fields
     * keep Java defaults (step 0, no cursors).
     */
    public CinematicPlayer() {
        cinematicId = -1;
        target = null;
        cameraScripted = false;
        skipAllowed = false;
        nextCinematic = -1;
        choiceKeyIndex = -1;
        choiceStartFrame = -1;
        choiceAnswered = false;
        blocked = false;
    }

    /**
     * Loads without a bound target, so each track looks up its unit by id; step stays at -1 and
     * nothing plays until rewind.
     */
    public final void start(int index) {
        load(index, null);
    }

    /**
     * Resets the playback state and reads each track's start cursor; a non-null unit replaces
     * every per-track unit lookup in update.
     */
    private void load(int index, Unit unit) {
        int i=0;
        target = unit;
        step = -1;
        ticks = 0;
        cameraScripted = false;
        looping = false;
        skipping = false;
        looping = false;
        skipAllowed = false;
        paused = false;
        // Each entry is one track's bytes; an index past the end of Game.cinematics throws.
        byte[][] actions = Game.cinematics[index];
        cursors = null;
        cursors = new int[actions.length];
        for(i=0; i<actions.length; i++) {
            byte[] action = actions[i];
            // The last two bytes of each track hold the offset of its first keyframe.
            cursors[i] = MathUtil.readShort(action, action.length-2);
        }
        cinematicId = index;
    }

    /**
     * Makes the player active from step 0; the next update still waits for ticks to reach 62,
     * since skipping is cleared here.
     */
    public final void rewind() {
        skipping = false;
        step = 0;
    }

    /**
     * Ends playback with step -2 so that isFinished is true. When looping is set, it instead
     * reloads the same index with the same target and resumes at step 0, rather than dropping the
     * cursors and target.
     */
    public final void stop() {
        skipAllowed = false;
        int i=0;
        skipping = false;
        step = -2;
        CinematicPlayer cp = Game.cinematic;
        if(cameraScripted) {
            // A hover unit is dropped only if its bounds no longer meet the player's range box;
            // one still in range stays selected.
            if(Unit.hoverUnit!=null && !Unit.intersects(Unit.player.rangeBox, Unit.hoverUnit.bounds)) {
                Unit.hoverUnit.clearFlags(64);
                Unit.hoverUnit = null;
            }
            if(Unit.hoverUnitAlt!=null && !Unit.intersects(Unit.player.rangeBox, Unit.hoverUnitAlt.bounds)) {
                Unit.hoverUnitAlt.clearFlags(64);
                Unit.hoverUnitAlt = null;
            }
            Game.playMusic(0);
        }
        // load clears ticks, skipping, skipAllowed and looping again, so the restarted pass needs
        // control op 0 to loop once more.
        if(looping) {
            i = cinematicId;
            cp = this;
            cp.ticks = 0;
            cp.skipAllowed = false;
            cp.load(i, cp.target);
            cp.step = 0;
        } else {
            cursors = null;
            target = null;
        }
    }

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
    }

    /**
     * Maps a cinematic id to its position in Game.cinematicIds, which is the index start expects;
     * ids of zero or below, and ids not listed, give -1. With cinematicIds {4, 9}, indexOf(9)
     * returns 1.
     */
    public static int indexOf(int index) {
        if(index<=0) {
            return -1;
        }
        for(int i=0; i<Game.cinematicIds.length; i++) {
            if(Game.cinematicIds[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True only between rewind and stop, since loading alone leaves step at -1.
     */
    public final boolean isActive() {
        if(cinematicId>=0 && step>=0) {
            return true;
        }
        return false;
    }

    /**
     * True before any load or after stop; after start but before rewind, both this and isActive
     * are false.
     */
    public final boolean isFinished() {
        if(cinematicId<0) {
            return true;
        }
        if(step == -2) {
            return true;
        }
        return false;
    }

    /**
     * Advances by at most one step per call. dt is scaled and added to ticks; when a step is due,
     * every track's current keyframe is applied, and the player stops once all tracks are
     * exhausted. Some commands return early from here to hold a step.
     */
    public final void update(int dt) {
        // A paused player still runs while skipping, so a skip keeps stepping through the
        // remaining keyframes.
        if(paused && !skipping) {
            return;
        }
        int i=0;
        int trackIdx;
        // Reset on every update, so only a request made during this step triggers the switch at
        // the end.
        nextCinematic = -1;
        Unit targetUnit = null;
        // Once set, skipping stays true until load or rewind, and every update then takes a step
        // regardless of ticks.
        if(skipAllowed && (Game.inputs[2] || Game.isFlagSet(0x10000) || Game.isMuted())) {
            if(Game.isFlagSet(0x10000)) {
                Game.closeDialog();
                Game.playEffect(33);
            }
            skipping = true;
            Game.refreshView();
        }
        // Nothing plays before rewind (step -1) or after stop (step -2).
        if(cinematicId<0 || step<0) {
            return;
        }
        boolean done = true;
        byte[][] actions = Game.cinematics[cinematicId];
        int stepBefore = step;
        // Unit.getScale() is a percentage: at 50, a dt of 40 becomes 20; a scale of zero or below
        // leaves dt unchanged.
        if(Unit.getScale() != 100 && Unit.getScale() > 0) {
            dt = (dt*Unit.getScale()) / 100;
        }
        // one step is taken every 62 ticks unless the cinematic is being skipped
        if(skipping || ticks >= 62) {
            // The remainder carries over: ticks 70 with dt 30 becomes 70-62+30 = 38. stepBefore
            // keeps the step being processed, and every keyframe test below uses it.
            ticks -= 62;
            ticks += dt;
            step++;
            // All tracks are evaluated for the same step; a command below may return early,
            // leaving later tracks unvisited in this update.
            for(trackIdx=0; trackIdx<actions.length; trackIdx++) {
                Unit trackUnit = null;
                byte[] action = actions[trackIdx];
                // An exhausted track is skipped entirely and no longer keeps done false.
                if(cursors[trackIdx] < action.length-2) {
                    // The first byte selects the track kind. Kinds 2 and 3 resolve trackUnit,
                    // which the position ops move, while a camera track moves the view.
                    final byte trackCmd = action[0];
                    switch(trackCmd) {
                        // Runs on every step while the camera track has data, so Game.playMusic(1)
                        // is called on each of those steps.
                        case 1:
                            Game.playMusic(1);
                            cameraScripted = true;
                            break;
                        case 2: {
                            // Header bytes 2-3 hold the object id; a bound target overrides it.
                            short objId = MathUtil.readShort(action, 2);
                            if(target != null) {
                                trackUnit = target;
                            }else{
                                trackUnit = Unit.findActive(objId);
                            }
                            // On the first step the unit's two lowest flag bits are cleared, since
                            // -4 is ~3.
                            if(stepBefore == 0 && trackUnit != null) {
                                trackUnit.flags &= -4;
                            }
                            if(trackUnit == null) {
                                new StringBuffer().append("unknow uid=").append(objId).append(" in CTRACK OBJ LAYER");
                                MathUtil.fail();
                            }
                            break;
                        }
                        case 3: {
                            // The lookup id packs the header id, the cinematic index and the track
                            // index: id 5 in cinematic 2, track 3 gives (5<<16)+(2<<8)+3 = 328195.
                            int uid = MathUtil.readShort(action, 2) << 16;
                            uid += cinematicId << 8;
                            uid += trackIdx;
                            if(target != null) {
                                trackUnit = target;
                            }else{
                                trackUnit = Unit.findActive(uid);
                            }
                            if(trackUnit == null) {
                                new StringBuffer().append("unknow uid=").append(uid).append(" in SI");
                                MathUtil.fail();
                            }
                            break;
                        }
                    }
                    // A keyframe is a little-endian 16-bit start step, an op count byte, and then
                    // that many ops, each an op code byte followed by its operands.
                    int p = cursors[trackIdx];
                    int dstX = 0;
                    int dstY = 0;
                    short stepEnd = -1;
                    final short stepStart = (short) ((action[p] & 0xFF) + ((action[p+1] & 0xFF) << 8));
                    p+=2;
                    // opsCount is a signed byte, so a count byte of 128 or more gives a negative
                    // count and no ops are read.
                    final byte opsCount = action[p++];
                    for(i=0; i<opsCount; i++) {
                        final int trackAttr = action[p++] & 0xFF;
                        // Op 103 retargets trackUnit to a sprite found by index (null when the
                        // index is 0 or less), so position ops later in this keyframe move that
                        // unit; it then eases stats[11] toward the value.
                        if(trackAttr == 103) {
                            trackUnit = null;
                            short spriteIdx = MathUtil.readShort(action, p);
                            if(spriteIdx > 0) {
                                trackUnit = Unit.findSprite(0, spriteIdx);
                            }
                            p+=2;
                            short value = MathUtil.readShort(action, p);
                            p+=2;
                            // Runs on every step up to and including the keyframe, and remaining
                            // counts the steps left so each step covers an equal share. With
                            // stats[11]=100, value 40, stepBefore 2 and stepStart 4: 100-60/3=80,
                            // then 80-40/2=60, then 40.
                            if(stepBefore <= stepStart) {
                                int remaining = stepStart-stepBefore;
                                remaining++;
                                if(trackUnit != null) {
                                    int attr = trackUnit.unitType;
                                    // A negative stat is treated as 100 before easing.
                                    if(trackUnit.stats[11] < 0) {
                                        trackUnit.stats[11] = 100;
                                    }
                                    trackUnit.stats[11] += (value-trackUnit.stats[11])/remaining;
                                }
                            }
                        } else if (trackAttr < 100) {
                            // Ops below 100 either read their operands and continue to the next
                            // op, or, for 34 to 39, break out to the shared parameter parsing. A
                            // code not listed reads no operand bytes, so the byte after it is
                            // taken as the next op code.
                            switch(trackAttr) {
                                // Position ops store X and Y as the target while the keyframe lies
                                // ahead or is current; stepEnd then marks that easing is due once
                                // all ops of the keyframe are read.
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41: {
                                    final short valueX  = (short) ((action[p] & 0xFF) + ((action[p+1] & 0xFF) << 8));
                                    p+=2;
                                    final short valueY = (short) ((action[p] & 0xFF) + ((action[p+1] & 0xFF) << 8));
                                    p+=2;
                                    if(stepBefore <= stepStart) {
                                        dstX = valueX;
                                        dstY = valueY;
                                        // Op 12 shifts the point by 120 and 160, which are half of
                                        // the 240 and 320 subtracted from the sprite size in the
                                        // bounds below.
                                        if(trackAttr == 12) {
                                            dstX -= 120;
                                            dstY -= 160;
                                        }
                                        // Ops 11 and 12 pass X and Y through Unit.computeSpeed
                                        // with 0 and the sprite-0 width less 240 (a very large
                                        // bound when Game.isUnbounded()), or the height less 320.
                                        if(trackAttr == 11 || trackAttr == 12) {
                                            final int maxRight = Game.isUnbounded() ? 99999999 : Sprite.getWidth(0)-240;
                                            dstX = Unit.computeSpeed(dstX, 0, maxRight);
                                            final int maxBottom = Sprite.getHeight(0)-320;
                                            dstY = Unit.computeSpeed(dstY, 0, maxBottom);
                                        }
                                        stepEnd = stepStart;
                                    }
                                    continue;
                                }
                                case 22:  // set animation
                                case 42:
                                    // Instant ops fire when the keyframe is reached or already
                                    // passed; since the cursor then moves past the keyframe, each
                                    // one fires once per pass.
                                    if(stepStart <= stepBefore) {
                                        final short animId = MathUtil.readShort(action, p);
                                        final byte repeat  = MathUtil.readByte(action, p+2);
                                        if(trackUnit != null && trackUnit.sprite != null) {
                                            // A repeat byte of 0 passes +1; any other value passes
                                            // -1.
                                            trackUnit.setAnimation(animId, repeat==0 ? +1 : -1);
                                        }
                                    }
                                    // Operands are consumed even when the op does not fire, which
                                    // keeps p aligned on the next op.
                                    p+=3;
                                    continue;
                                case 23:  // set flags
                                case 43:
                                    // Flag ops follow the same once-on-reach rule: 23 and 43 OR
                                    // the 32-bit mask into flags, and 24 and 44 remove it.
                                    if(stepStart <= stepBefore) {
                                        final int wakeFlags = MathUtil.readInt(action, p);
                                        if(trackUnit != null) {
                                            trackUnit.flags |= wakeFlags;
                                            if(trackUnit.sprite != null) {
                                                trackUnit.flags |= (wakeFlags&3);
                                            }
                                        }
                                    }
                                    p+=4;
                                    continue;
                                case 24:  // clear flags
                                case 44:
                                    if(stepStart <= stepBefore) {
                                        final int clearFlags = MathUtil.readInt(action, p);
                                        if(trackUnit != null) {
                                            trackUnit.flags &= ~clearFlags;
                                            if(trackUnit.sprite != null) {
                                                trackUnit.flags &= ~(clearFlags&3);
                                            }
                                        }
                                    }
                                    p+=4;
                                    continue;
                                case 32:  // control
                                    // Control ops fire only on the exact keyframe step. A keyframe
                                    // read after its step, such as a second keyframe with the same
                                    // start step read one step later, loses them.
                                    if(stepStart == stepBefore) {
                                        final short ctrlCmd = MathUtil.readShort(action, p);
                                        // Unlisted codes do nothing; code 0 takes effect only
                                        // through stop, which then reloads instead of ending.
                                        switch(ctrlCmd) {
                                            case 1:
                                                skipAllowed = true;
                                                break;
                                            case 0:
                                                looping = true;
                                                break;
                                            case 11:
                                                Game.bossReady = true;
                                                break;
                                            case 12:
                                                Game.setCameraMode(15);
                                                break;
                                            case 8:
                                                Unit.player.settle();
                                                Unit.player.endAction();
                                                break;
                                            case 13:
                                                Game.actionS();
                                                break;
                                            case 3:
                                                Game.actionW();
                                                break;
                                            case 14:
                                                Game.actionT();
                                                break;
                                            case 15:
                                                Game.actionU();
                                                break;
                                            case 2:
                                                Game.actionV();
                                                break;
                                        }
                                    }
                                    p+=2;
                                    continue;
                                // target lookup (unit select)
                                case 34:
                                case 35:
                                case 36: {
                                    // Ops 34 to 36 carry a unit id before their parameters; a
                                    // bound target replaces the lookup.
                                    final int  objId = (action[p] & 0xFF) + ((action[p+1] & 0xFF) << 8);
                                    p+=2;
                                    if(target != null) {
                                        targetUnit = target;
                                    } else {
                                        targetUnit = Unit.findActive(objId);
                                    }
                                    break;
                                }
                                case 37:
                                case 38:
                                case 39:
                                    break;
                                default:
                                    continue;
                            }
                            // commands 34..39 carry one to three parameters
                            final int subOp = (trackAttr-34)%3;
                            // (trackAttr-34)%3 gives 34 and 37 one parameter, 35 and 38 two, and
                            // 36 and 39 three; each is an unsigned little-endian 16-bit value, and
                            // unread ones stay -1.
                            int opCount = subOp+1;
                            int param1 = -1;
                            int param2 = -1;
                            int param3 = -1;
                            if(opCount > 0) {
                                param1 = (action[p] & 0xFF) + ((action[p+1] & 0xFF) << 8);
                                p+=2;
                            }
                            if(opCount >= 2) {
                                param2 = (action[p] & 0xFF) + ((action[p+1] & 0xFF) << 8);
                                p+=2;
                            }
                            if(opCount >= 3) {
                                param3 = (action[p] & 0xFF) + ((action[p+1] & 0xFF) << 8);
                                p+=2;
                            }
                            if(targetUnit != null) {  // a unit was resolved: skip the command
                                targetUnit = null;
                            } else if(stepStart == stepBefore) {
                                // The command runs only on the exact keyframe step and only when
                                // no unit was resolved. For ops 37 to 39 that holds whenever the
                                // step matches; for 34 to 36 it holds only when no target is bound
                                // and the id is not found. Dispatch is on the parameter count,
                                // then on the first parameter.
                                new StringBuffer().append("m_currentCinematicID = ").append(cinematicId);
                                MathUtil.fail();
                                final int op = opCount;
                                final int  v3 = param3;
                                final int  v2 = param2;
                                final int  v1 = param1;
                                if(op == 1) {
                                    switch(v1) {
                                    case 0:
                                        Game.resetScene();
                                        break;
                                    case 5:
                                        Game.nextLevel();
                                        break;
                                    case 2:
                                        // Boss reset: counters, frame 3 and state 0, with bit
                                        // 0x4000 of the sprite attributes cleared, since -16385 is
                                        // ~0x4000.
                                        Unit.boss.counters[0] = 90;
                                        Unit.boss.counters[10] = 1;
                                        Unit.boss.setFrame(3);
                                        Unit.boss.sprite.attributes &= -16385;
                                        Unit.boss.setState(0);
                                        break;
                                    case 1:
                                        Game.triggerPhase(0);
                                        break;
                                    case 3:
                                        Unit.player.settle();
                                        Unit.player.endAction();
                                        break;
                                    case 4:  // spawn_boss
                                        if(Unit.lastBoss == null) {
                                            Unit.spawnBoss();
                                        }
                                        break;
                                    }
                                } else if (op == 2) {
                                    switch(v1) {
                                    case 5:
                                        // The leader is assigned even when the lookup returns
                                        // null.
                                        final Unit t = Unit.findActive(v2);
                                        Unit.player.leader = t;
                                        break;
                                    case 4:  // damage the actor, keeping at least 1 health
                                        // Health drops by the second parameter but not below 1:
                                        // health 10 with v2 25 gives 1, and health 30 gives 5.
                                        Game.actor.health = MathUtil.clampMin((Game.actor.health-v2), 1);
                                        Game.resetScene();
                                        break;
                                    case 3:
                                        final Unit mu = Unit.findActive(v2);
                                        if(mu != null) {
                                            mu.onRemove();
                                        }
                                        break;
                                    case 7:
                                        // Stores v2<<8, so a parameter of 3 becomes 768.
                                        Unit.player.counters[27] = v2 << 8;
                                        Unit.player.child = null;
                                        break;
                                    case 2:
                                        final Unit cu = Unit.findActive(v2);
                                        if(cu != null) {
                                            cu.initFlags();
                                        }
                                        break;
                                    case 8:  // set_state
                                        // States 36, 1 and 23 also play effect 46 before the state
                                        // change.
                                        if(v2 == 36 || v2 == 1 || v2 == 23) {
                                            Game.playEffect(46);
                                        }
                                        Unit.player.setState(v2);
                                        break;
                                    case 0:  // set_scale
                                        // The new percentage scales dt from the next update
                                        // onward, since scaling happens before the tracks run.
                                        Unit.setScale(v2);
                                        break;
                                    case 1:
                                        final Unit ku = Unit.findActive(v2);
                                        if(ku != null) {
                                            ku.release();
                                        }
                                        break;
                                    }
                                } else if (op == 3) {
                                    switch(v1) {
                                    case 1:  // attach a cinematic to the unit
                                        final Unit su = Unit.findActive(v2);
                                        if(su != null) {
                                            // The third parameter is a cinematic id that is mapped
                                            // to an index; ids that are not found attach nothing.
                                            final int ci = indexOf(v3);
                                            if(ci >= 0) {
                                                // The new player is stored as the unit's behavior
                                                // and rewound at once, so it is active right away
                                                // rather than idle at step -1.
                                                final CinematicPlayer bh = new CinematicPlayer();
                                                su.behavior = bh;
                                                bh.start(ci);
                                                bh.rewind();
                                            }
                                        }
                                        break;
                                    case 0:  // set_layer
                                        final Unit la = Unit.findActive(v2);
                                        if(la != null) {
                                            // The layer is written both to the field and, as a
                                            // short, to stats[9].
                                            la.layer = v3;
                                            la.stats[9] = (short) v3;
                                        }
                                        break;
                                    }
                                }
                            }
                        } else {
                            // Codes of 100 and above other than 103 go to runCommand. It returns
                            // the operand length from Game.getCommandLength, so p advances by that
                            // amount whether or not the command fired.
                            p += runCommand(trackAttr, action, p, stepBefore, stepStart);
                            // For 102, for 111 with a live player target, and for 115, update
                            // returns when step equals stepStart. That happens when the keyframe
                            // is the next step, or when runCommand held the step with step--. The
                            // cursor, the remaining tracks and the stop check then wait, and the
                            // keyframe is read again later.
                            if(trackAttr == 102 || (trackAttr == 111 && Unit.player.target != null) || trackAttr == 115) {
                                if(step == stepStart) {
                                    return;
                                }
                            }
                        }
                    }
                    // --- Post-command: cursor advancement and visual sync ---
                    if(isFinished()) {
                        // If the player was finished while this keyframe's ops ran, update ends
                        // here; without looping, stop has set cursors to null, so the writes below
                        // would fail.
                        return;
                    }
                    // The cursor moves past the keyframe once its step has been reached or passed.
                    // A future keyframe is kept and re-read on each later step, which lets easing
                    // ops run on every step up to it.
                    if(stepStart == stepBefore) {
                        cursors[trackIdx] = p;
                    } else if(stepStart < stepBefore) {
                        cursors[trackIdx] = p;
                    }
                    // Any track with data left keeps the cinematic running.
                    if(cursors[trackIdx] < action.length-2) {
                        done = false;
                    }
                    // Easing spreads the gap over stepEnd-stepBefore+1 remaining steps; on the
                    // keyframe step the divisor is 1 and the target is reached exactly.
                    if(stepEnd >= 0) {
                        if(trackCmd == 1) {  // camera track
                            // Targets are shifted into 8-bit fixed point to match Game.viewX and
                            // viewY: from viewX 0 toward X 100 (25600), with stepEnd 5 and
                            // stepBefore 2, the view moves by 25600/4 = 6400.
                            dstX = dstX<<8;
                            dstY = dstY<<8;
                            Game.viewX += (dstX-Game.viewX)/(stepEnd-stepBefore+1);
                            Game.viewY += (dstY-Game.viewY)/(stepEnd-stepBefore+1);
                        } else if (trackUnit != null && !paused) {  // interpolate unit position toward target
                            // The same easing is applied to the unit's fixed-point position; it is
                            // skipped while paused or when no unit was resolved.
                            final int deltaX = ((dstX<<8)-trackUnit.posX)/(stepEnd-stepBefore+1);
                            final int deltaY = ((dstY<<8)-trackUnit.posY)/(stepEnd-stepBefore+1);
                            trackUnit.posX += deltaX;
                            trackUnit.posY += deltaY;
                            trackUnit.addFlags(0x80000);
                            if(trackUnit == Unit.player && !Game.isCutsceneBusy()) {
                                Unit.player.setGroundLevel();
                            }
                        }
                    }
                }
            }
            // A requested next cinematic replaces this one: stop, load, rewind, and then one
            // update with MathUtil.frameDelta in the same call, which starts its tick count.
            if(nextCinematic != -1) {
                stop();
                start(nextCinematic);
                rewind();
                nextCinematic = -1;
                update(MathUtil.frameDelta);
            } else if (done) {
                // All tracks are exhausted, so stop ends the cinematic, or restarts it if looping
                // was set in this pass.
                stop();
            }
        } else {
            // No step is due, so only time builds up.
            ticks += dt;
        }
    }

    /**
     * Runs one command of code 100 or above and returns its operand length, which the caller adds
     * to p. Commands fire only on the keyframe's exact step, except 102 while a choice is open,
     * which also runs on the steps before it. Commands 102 and 111 can hold the step by
     * decrementing step.
     */
    private int runCommand(int cmd, byte[] d, int offset, int stepBefore, int stepStart) {
        int p = offset;
        // Lengths come from the game's table, not from this switch, so the operand layouts read
        // here must match it.
        final int delta = Game.getCommandLength(cmd);
        if((choiceKeyIndex < 0 || cmd != 102) && stepBefore != stepStart) {
            return delta;
        }
        switch(cmd) {
            case 100: {
                // Speech is suppressed while skipping.
                if(skipping) {
                    break;
                }
                short unitId = MathUtil.readShort(d, p);
                Unit speaker = null;
                // A sprite index of 0 or less, or one that is not found, opens the shared
                // Game.speechBubble instead of the unit's own body.
                if(unitId > 0) {
                    speaker = Unit.findSprite(0, unitId);
                }
                if(speaker == null) {
                    Game.speechBubble = null;
                    Game.speechBubble = new SpeechBubble();
                    Game.speechBubble.open(null, Game.panels[1], MathUtil.readShort(d, p+2), MathUtil.readShort(d, p+4), MathUtil.readShort(d, p+6));
                }else{
                    speaker.body = null;
                    speaker.body = new SpeechBubble();
                    speaker.body.open(speaker, Game.panels[1], MathUtil.readShort(d, p+2), MathUtil.readShort(d, p+4), MathUtil.readShort(d, p+6));
                }
                break;
            }
            case 101: {
                final int shId = MathUtil.readShort(d, p);
                p+=2;
                int mode = MathUtil.readShort(d, p);
                choiceKeyIndex = shId;
                // The opening step is recorded so that opcode 102 can split the answer window into
                // an early half and a late half.
                choiceStartFrame = stepBefore;
                // 25600 is 100 in the 8-bit fixed point used for positions, so the target is set
                // 100 units lower in Y than the actor; the block runs only if setTarget reports
                // success.
                if(Game.actor.setTarget(108+choiceKeyIndex, Game.actor.posX, ((Unit) Game.actor).posY-25600, -1, true)) {
                    // A non-negative mode marks the built target with stats[10]=3 and a counter
                    // starting at 100, which opcode 102 drains toward 40 while waiting.
                    if(mode >= 0) {
                        Game.actor.buildTarget.stats[10] = 3;
                        if(Game.actor.buildTarget.counters == null) {
                            Game.actor.buildTarget.counters = new int[1];
                            Game.actor.buildTarget.counters[0] = 100;
                        }
                    }
                    Game.actor.buildTarget.addFlags(0x80000);
                    Game.actor.finishAttack();
                }
                Game.refreshView();
                // Each new choice starts unanswered and unblocked.
                choiceAnswered = false;
                blocked = false;
                break;
            }
            case 102: {
                // Opcode 102 works in three phases. Before its step it drains the counter and
                // polls for the answer; one step before, it shows the unanswered target if still
                // needed; on its step it waits for the built target's animation, then jumps to
                // trueLabel or falseLabel.
                final int trueLabel = MathUtil.readShort(d, p);
                p+=2;
                final int falseLabel = MathUtil.readShort(d, p);
                if(stepBefore < stepStart && !choiceAnswered && !blocked) {
                    if(Game.actor.buildTarget != null && Game.actor.buildTarget.stats[10] == 3) {
                        int hp = Game.actor.buildTarget.counters[0];
                        int dhp = 40-hp;
                        int dstep = stepStart-stepBefore;
                        // The counter closes its gap to 40 in equal shares of the steps left: 100
                        // with 4 steps left becomes 100-60/4 = 85.
                        hp += dhp/dstep;
                        Game.actor.buildTarget.counters[0] = hp;
                    }
                    // Each pass checks the flag at Game.flagIds[choiceKeyIndex] and succeeds as
                    // soon as it is set; an empty flagIds never records an answer.
                    for(int i=0; i<Game.flagIds.length; i++) {
                        if(Game.isFlagSet(Game.flagIds[choiceKeyIndex])) {
                            choiceAnswered = true;
                            break;
                        }
                    }
                    if(choiceAnswered && Game.allTriggersDone()) {
                        blocked = true;
                    }
                    if(choiceAnswered) {
                        boolean twoLess;
                        // An answer in the first half of the window counts as early. With
                        // choiceStartFrame 10 and stepStart 30 the midpoint is 20: an answer at
                        // step 20 or before uses target 76+key and adds 500 to
                        // SaveManager.savedTimer, while a later one uses 11+key and adds 300.
                        int halfStepEnd   = choiceStartFrame+(stepStart-choiceStartFrame)/2;
                        if( stepBefore <= halfStepEnd) {
                            twoLess = true;
                        }else{
                            twoLess = false;
                        }
                        Game.actor.setTarget((twoLess ? 76 : 11)+choiceKeyIndex, Game.actor.posX, ((Unit) Game.actor).posY-25600, 1, false);
                        Game.actor.finishAttack();
                        if(twoLess) {
                            SaveManager.savedTimer += 500;
                        }else{
                            SaveManager.savedTimer += 300;
                        }
                    }
                }
                // Shown once, on the step just before the keyframe, when no answer has come.
                if(stepBefore == stepStart-1 && !choiceAnswered) {
                    Game.actor.setTarget(1+choiceKeyIndex, Game.actor.posX, ((Unit) Game.actor).posY-25600, 1, false);
                    Game.actor.finishAttack();
                }
                if(stepBefore == stepStart) {
                    if(Game.actor.buildTarget != null && Game.actor.buildTarget.sprite != null && !Game.actor.buildTarget.isAnimationDone()) {
                        // Holding the step: step goes back to stepBefore so the keyframe is
                        // re-read on the next step, and the caller returns because step now equals
                        // stepStart.
                        step--;
                        return delta;
                    }
                    Game.actor.releaseOverlay();
                    ((Unit) Game.actor).velX = 0;
                    ((Unit) Game.actor).velY = 0;
                    if(choiceAnswered) {
                        Game.jumpTo(trueLabel);
                    } else {
                        // A missed choice takes 200 from SaveManager.savedStage without going
                        // below 0, so 150 becomes 0.
                        SaveManager.savedStage = MathUtil.clampMin(SaveManager.savedStage-200, 0);
                        Game.jumpTo(falseLabel);
                    }
                }
                break;
            }
            case 104: {  // flag set
                Unit af = null;
                // Layout: a sprite index short, then a bit number short; Java masks int shift
                // counts to 0-31, so bit 33 acts as bit 1.
                int afid = MathUtil.readShort(d, p);
                if(afid > 0) {
                    af = Unit.findSprite(0, afid);
                }
                p+=2;
                afid = MathUtil.readShort(d, p);
                if(af != null) {
                    af.addFlags(1<<afid);
                }
                break;
            }
            case 105: {  // flag clear
                Unit cf = null;
                int cfid = MathUtil.readShort(d, p);
                if(cfid > 0) {
                    cf = Unit.findSprite(0, cfid);
                }
                p+=2;
                cfid = MathUtil.readShort(d, p);
                if(cf != null) {
                    cf.clearFlags(1<<cfid);
                }
                break;
            }
            case 106: {  // play sound
                // Layout: a sound id byte, then a byte that is read and ignored.
                int soundId = MathUtil.readByte(d, p);
                p++;
                MathUtil.readByte(d, p);
                // Ids of 48 and up only reach MathUtil.fail(); ids up to 18 are sounds played
                // through Game.playSound unless muted; 19 to 47 are effects played unless
                // skipping.
                if(soundId >= 48) {
                    new StringBuffer().append("Wrong commond of PlaySound:").append(soundId);
                    MathUtil.fail();
                } else if (soundId <= 18) {
                    if(!Game.isMuted()) {
                        // Ids 0 and 3 share the random pool of 4 to 8.
                        if(soundId == 3 || soundId == 0) {
                            soundId = 4;
                        }
                        switch(soundId) {
                            case 4:  // random pick in 4..8, avoiding an immediate repeat
                                // When the pick equals the last one, the next id up is played and
                                // remembered: with last 6 and a pick of 6, 7 is played.
                                final int nxt = MathUtil.randomRange(4, 8);
                                if(lastSoundFrom4To8 != nxt) {
                                    lastSoundFrom4To8 = nxt;
                                    Game.playSound(nxt);
                                } else {
                                    Game.playSound(++lastSoundFrom4To8);
                                }
                                break;
                            case 9:  // random pick in 9..12, avoiding an immediate repeat
                            case 13:
                                // Ids 9 and 13 share the pool of 9 to 12, with the same repeat
                                // rule.
                                final int el = MathUtil.randomRange(9, 12);
                                if(lastSoundFrom9To12 != el) {
                                    lastSoundFrom9To12 = el;
                                    Game.playSound(el);
                                } else {
                                    Game.playSound(++lastSoundFrom9To12);
                                }
                                break;
                            default:
                                // Ids 1 and 16 play nothing.
                                if(soundId != 1 && soundId != 16) {
                                    Game.playSound(soundId);
                                }
                                break;
                        }
                    }
                } else if (!skipping) {
                    Game.playEffect(soundId);
                }
                break;
            }
            case 107:
                // Three bytes are passed in order to Game.setColor.
                Game.setColor(MathUtil.readByte(d, p), MathUtil.readByte(d, p+1), MathUtil.readByte(d, p+2));
                break;
            case 108:
                // X is given in whole units and shifted into 8-bit fixed point.
                Game.actor.faceX(MathUtil.readShort(d, p)<<8);
                break;
            case 109:
                // Four shorts are copied into player counters 16 to 19.
                Unit.player.counters[16] = MathUtil.readShort(d, p);
                Unit.player.counters[17] = MathUtil.readShort(d, p+2);
                Unit.player.counters[18] = MathUtil.readShort(d, p+4);
                Unit.player.counters[19] = MathUtil.readShort(d, p+6);
                break;
            case 111: {
                // The pointer is offset by 30720 and 40960, which are 120 and 160 in 8-bit fixed
                // point, half the 240 by 320 extent used in the camera bounds.
                final int tx = Game.pointer[0] + 30720;
                final int ty = Game.pointer[1] + 40960;
                // When a build target with flag 32 and a player target both exist, both follow the
                // pointer on each held step; otherwise they are created here, with the target's
                // stats[14] starting at 50.
                if(Unit.player.buildTarget != null && Unit.player.buildTarget.hasFlag(32) && Unit.player.target != null) {
                    Unit.player.buildTarget.posX = tx;
                    ((Unit) Unit.player.buildTarget).posY = ty-12800;
                    Unit.player.target.posX = tx;
                    ((Unit) Unit.player.target).posY = ty;
                } else {
                    Unit.player.trySpawnAt(113, tx, ty-12800);
                    Unit.player.finishAttack();
                    Unit.player.target = Unit.createActor(0, 0, 19, -1, 0, 200, 100);
                    Unit.player.target.posX = tx;
                    ((Unit) Unit.player.target).posY = ty;
                    Unit.player.target.stats[14] = 50;
                }
                // stats[14] decides the branch: 0 or less jumps to the second label with animation
                // 6, and 100 or more jumps to the first label with animation 16.
                final int hp = Unit.player.target.stats[14];
                final int n1 = MathUtil.readShort(d, p);
                p+=2;
                final int n2 = MathUtil.readShort(d, p);
                if(hp <= 0) {
                    Game.jumpTo(n2);
                    Unit.player.target.release();
                    Unit.player.target = null;
                    Unit.player.buildTarget.setAnimation(6, 1);
                } else if (hp >= 100) {
                    Game.jumpTo(n1);
                    Unit.player.target.release();
                    Unit.player.target = null;
                    Unit.player.buildTarget.setAnimation(16, 1);
                } else {  // not resolved yet: hold the current step
                    step--;
                }
                break;
            }
            case 112: {
                Unit ss = null;
                int ssid = MathUtil.readShort(d, p);
                if(ssid > 0) {
                    ss = Unit.findSprite(0, ssid);
                }
                p+=2;
                final int socketX  = MathUtil.readShort(d, p);
                p+=2;
                final int socketY  = MathUtil.readShort(d, p);
                p+=2;
                final int socketX2 = MathUtil.readShort(d, p);
                p+=2;
                final int socketY2 = MathUtil.readShort(d, p);
                // Only units with unitType 0 take the socket; counters is allocated with four
                // entries on first use.
                if(ss != null && ss.unitType == 0) {
                    if(ss.counters == null) {
                        ss.counters = new int[4];
                    }
                    // The start is stored in 8-bit fixed point and the span as a plain difference:
                    // X from 10 to 30 gives counters[0]=2560 and counters[2]=20.
                    ss.counters[0] = socketX<<8;
                    ss.counters[1] = socketY<<8;
                    ss.counters[2] = socketX2-socketX;
                    ss.counters[3] = socketY2-socketY;
                }
                break;
            }
            case 113: {
                Unit sl1 = null;
                int sl1id = MathUtil.readShort(d, p);
                if(sl1id > 0) {
                    sl1 = Unit.findSprite(0, sl1id);
                }
                p+=2;
                int sl2id = MathUtil.readShort(d, p);
                Unit sl2 = null;
                if(sl2id > 0) {
                    sl2 = Unit.findSprite(0, sl2id);
                }
                if(sl1 != null && sl2 != null) {
                    // The loop body is empty: the condition alone advances i until findFrame
                    // returns non-null or the frames run out. The spawn point then adds
                    // Unit.offsets[0] and [1] to sl1's position.
                    final int numFrames = sl1.getFrameCount();
                    // find the first frame that yields an offset into Unit.offsets
                    for(int i=0; i<numFrames && sl1.sprite.findFrame(i, 0, Unit.offsets) == null; i++) {
                    }
                    sl1.spawnChild(sl2, sl1.posX+Unit.offsets[0], sl1.posY+Unit.offsets[1], 17, 0, 0, 80, 2, 30);
                }
                break;
            }
            case 114: {
                // Layout: two 4-byte ints for the position, then unsigned bytes for the type and
                // size.
                final int mx2 = MathUtil.readInt(d, p);
                p+=4;
                final int my2 = MathUtil.readInt(d, p);
                p+=4;
                final int markerType = MathUtil.readByte(d, p) & 0xFF;
                p+=1;
                final int markerSize = MathUtil.readByte(d, p) & 0xFF;
                Game.placeMarker(mx2, my2, markerType, markerSize);
                break;
            }
            // Unlisted codes, 115 included, do nothing here but still advance p by their table
            // length.
            default:
                break;
        }
        return delta;
    }
}
