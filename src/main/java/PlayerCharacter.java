/**
 * Runs the player's hero as a state machine over the field state. runFrame advances animations,
 * then on each fixed tick it re-aims aimTarget, runs the branch for the current state, moves the
 * sprite and refreshes its boxes. setState enters a state, takes its animation from
 * stateAnimationTable and fills frame markers; endAction and dispatchAction turn the zone code
 * under rangeBox into the next state. The int array counters is shared scratch whose slots each
 * state reads in its own way, with counters[8] as the queued action, counters[11] and counters[12]
 * as hit frames and counters[24] as the combo frame. applyDamage handles hits, paint and drawBeams
 * draw, and lookupStat reads powers and energy costs from moveStats.
 */
final class PlayerCharacter extends Unit {
    /**
     * True while a beam is under way. updateBeamTo, state 103 and drawBeams set it when a beam
     * starts, and later calls then grow counters[5] by 50 instead of starting again. Many setState
     * branches and endAction clear it.
     */
    private boolean beamActive;
    /**
     * Picks how the sprite is moved and drawn. It is recomputed from isMovedByFrames before
     * moveSprite in setState, setAnimation and the shared tick step, and paint draws with
     * drawFrame (or the depth-scaled frame) while it is set.
     */
    boolean movedByFrames;
    /**
     * Set by updateCharge once key mask 12368 has been held for 10 or more frames. clearCharge and
     * entering states 0 and 2 reset it, and isCharged reads it.
     */
    boolean charged;
    /**
     * Set when a capture or jump ends at a depth stats[11] below 100, and cleared when it ends at
     * 100. canJump returns it, and state 15 uses it with a type 93 target to cut the travel short.
     */
    boolean attackReady;
    /**
     * Combo latch. runFrame ORs it in on ticks inside states 8 to 13 when aimTarget is an idle
     * minion or is near its own target; setState and resetActions clear it. The chain states
     * advance early only when it is set and an action is queued.
     */
    private boolean flagC;
    /**
     * Cleared at the end of the shared tick step in runFrame. handleActionKeys,
     * setIdleOrWalkAnimation and the entry of state 27 read it together with a target of type 7.
     */
    boolean finished;
    /**
     * Raised by state 103, and ORed with updateCanvas() at the end of setState when the base
     * behaviour is off.
     */
    boolean flagE;
    /**
     * Starts at -1; walkByKeys sets it to 19 the first time the walk mask is down.
     */
    private int activeSlot = -1;
    /**
     * Frame whose offsets were last applied as motion. applyFrameMotion and state 26 move by the
     * offset change from this frame to the current one. setAnimation resets it to 0 when the
     * animation changes, so the next step is measured from frame 0.
     */
    private int motionFrame;
    /**
     * Ticks of hit immunity. applyDamage sets it to 10 (5 for type 39 attackers) and refuses most
     * hits while it is above 0; runFrame counts it down per tick.
     */
    int hitCooldown;
    /**
     * Shared by all instances. An unreacted hit sets it to 10, entering an updateCanvas state
     * clears it, and runFrame counts it down. While it is above 0, regenerate zeroes counters[0]
     * and counters[1], which restarts both 33-tick regeneration gaps.
     */
    static int regenPauseTicks;
    /**
     * posY of the ground line, recorded by setGroundLevel. The fall state 6 treats posY - baseY as
     * height, and a height of 81920 or more sends the hero to state 60.
     */
    int baseY;
    /**
     * Row of frameTable picked by MathUtil.random(0, 2) when state 34 starts. States 65 and 66
     * read the same row, so one combo keeps one set of animations.
     */
    int comboVariant;
    /**
     * Incremented per tick while it is 7 or less, so it stops at 8. Switching to backupTarget
     * through state 76 needs it to be below 7.
     */
    int moveCount;
    /**
     * Attacker of the latest damage that got past applyDamage's early checks. When state 3 is
     * entered, no hurt sound plays if this attacker is a minion.
     */
    private Unit lastAttacker;
    /**
     * Alternate target. When it is set and moveCount is below 7, an attack key switches aimTarget
     * to it and enters state 76; combo steps also face it before they continue. endAction clears
     * it.
     */
    Unit backupTarget;
    /**
     * Unit handed to state 83, whose entry moves it into target and clears this field. Combo state
     * 65 goes to 83 instead of 66 while this unit is attacking or building.
     */
    Unit auxUnit;
    /**
     * Helper unit tagged with level 6006. It is found or created on the first runFrame and then
     * kept, and its layer is set per tick from the player's state.
     */
    private Unit cachedEntity;
    /**
     * Upper limit for health regained by regenerate's perk 1 branch.
     */
    static int maxPlayerHealth;
    /**
     * Upper limit for GameSaveData.specialEnergy regained by regenerate's perk 7 branch.
     */
    static int maxEnergy;

    /**
     * Rows of three animation ids. setIdleOrWalkAnimation indexes it by state and passes column 1
     * as the loop argument; row 2 serves forced walking, and column 0 + 1 or + 2 serves a type 7
     * target. endAction plays row 0. State 34 plays column 2 of the comboVariant row, and states
     * 65 and 66 play columns 1 and 0 of that row.
     */
    private static short[][] frameTable = new short[][] {
            {176, 175, 27},
            {262, 261, 260},
            {259, 258, 257},
            {348, 347, 346}
    };

    /**
     * One row per state, holding {animation id, loop argument}: -1 loops and 1 plays once.
     * createInSlot installs it as stateAnimations, and setState's default branch plays row
     * newState. Some branches add to column 0: +1 or +2 for the direction to the target, +6 in
     * states 14, 15 and 17 when counters[10] is set, and +68 in states 18 and 28 to 30.
     */
    private static short[][] stateAnimationTable = new short[][] {
            {0,  -1},
            {393, 1},
            {7,  -1},
            {57,  1},
            {60,  1},
            {89,  1},
            {15, -1},
            {16,  1},
            {73,  1},
            {72, -1},
            {79,  1},
            {74,  1},
            {81,  1},
            {80, -1},
            {12,  1},
            {13,  1},
            {21, -1},
            {11,  1},
            {116, 1},
            {63,  1},
            {66, -1},
            {69,  1},
            {14,  1},
            {414, 1},
            {422, 1},
            {109, 1},
            {3,  -1},
            {130, 1},
            {117, 1},
            {118, 1},
            {119, 1},
            {6,   1},
            {25,  1},
            {26,  1},
            {27,  1},
            {33,  1},
            {132, 1},
            {35,  1},
            {193, 1},
            {37,  1},
            {28,  1},
            {29,  1},
            {30,  1},
            {31,  1},
            {32,  1},
            {39,  1},
            {42,  1},
            {45, -1},
            {48,  1},
            {230, 1},
            {52,  1},
            {53,  1},
            {54,  1},
            {55,  1},
            {55,  1},
            {114, 1},
            {115, 1},
            {122, 1},
            {123, 1},
            {123, 1},
            {21,  1},
            {252, 1},
            {0,   1},
            {158, 1},
            {166, 1},
            {175, 1},
            {176, 1},
            {177, 1},
            {178, 1},
            {170, 1},
            {170, 1},
            {202, 1},
            {231, 1},
            {0,   1},
            {266, 1},
            {268, 1},
            {263, 1},
            {264, 1},
            {269, 1},
            {270, 1},
            {275, -1},
            {276, -1},
            {277, 1},
            {277, 1},
            {277, 1},
            {277, 1},
            {277, 1},
            {277, 1},
            {277, 1},
            {130, 1},
            {324, 1},
            {335, 1},
            {349, 1},
            {354, 1},
            {357, 1},
            {358, 1},
            {373, -1},
            {374, 1},
            {383, 1},
            {384, -1},
            {385, 1},
            {34,  1},
            {36,  1},
            {396, 1},
            {411, 1},
            {406, 1},
            {409, 1},
            {333, -1},
            {405, 1},
            {408, 1},
            {407, 1},
            {410, 1}
    };


    /**
     * Rows of {power, energy cost}, read through lookupStat. States 32 to 53 use rows 0 to 21, and
     * states 65, 66 and 68 use rows 23, 24 and 26. States 1, 23, 24, 36, 56, 67, 72, 75, 91, 101,
     * 102 and 110 have fixed rows. For example, state 44 reads row 12: power 120, cost 180.
     */
    private static short[][] moveStats = new short[][] {
            {20,  0},
            {30,  0},
            {50,  0},
            {50,  0},
            {300, 600},
            {50,  0},
            {50,  0},
            {100, 0},
            {80,  150},
            {50,  0},
            {50,  0},
            {100, 0},
            {120, 180},
            {0,   0},
            {0,   0},
            {0,   0},
            {0,   0},
            {100, 0},
            {100, 0},
            {100, 0},
            {100, 0},
            {100, 0},
            {20,  0},
            {50,  0},
            {80,  0},
            {100, 0},
            {100, 0},
            {100, 0},
            {300, 400},
            {350, 400},
            {100, 120},
            {100, 120},
            {130, 160},
            {100, 0},
            {600, 800},
            {300, 400}
    };

    public static final short [] difficultyHealth = new short[] {
            2000,
            1300,
            800
    };





    // Builds a new character with its four boxes allocated, sets it up and registers its sprite.
    public static Unit createInSlot(int slot, int col, short [] levels) {
        Unit el = new PlayerCharacter();
        el.hitBox = new int[4];
        el.attackBox = new int[4];
        el.rangeBox = new int[4];
        el.hurtBox = new int[4];
        el.setup(slot, levels);
        // the player's per-state {animation, loops} table (Unit fills stateAnimations only for other kinds)
        el.stateAnimations = stateAnimationTable;
        // the hero takes the keys from the start: without armed, idle (state 0) only listens for the special
        el.armed = true;
        Unit.addSprite(el, 0);
        return el;
    }

    /**
     * Called once per frame. It advances the animation and any effect, creates or finds the helper
     * entity and sets its layer. Once timer has gathered Unit.TICK_MS it runs one tick of logic:
     * retargeting, the branch for the state, then shared movement and the box refresh. Inside the
     * switch, break done goes straight to movement, break finishAnimation stops and ends the
     * action when the animation is done, and break toIdle enters state 0 first. A plain break,
     * used by states 19 and 69, reaches the carry code after the switch.
     */
    final void runFrame() {
        // While Game.lastBoss is set the hero is frozen: no animation, no timer and no movement.
        if (Game.lastBoss) {
            return;
        }
        // In base-behaviour mode the Unit implementation runs instead of this state machine.
        if (Game.useBaseBehaviour()) {
            super.runFrame();
            return;
        }
        // The animation advances only when the hero is armed or not idle, and no dialog with
        // hasNoDelay is up, so an unarmed idle hero stands still. The effect overlay follows the
        // same rule.
        if ((armed || state != 0) && anims != null && (Game.activeDialog == null || !Game.activeDialog.hasNoDelay())) {
            advanceBy(Game.frameDelta);
            if (effect != null) {
                // An effect showing animation 132 does not advance during slow motion. A finished
                // effect is dropped so paint stops drawing it.
                if (!Game.slowMotion || effect.getAnimation() != 132) {
                    effect.advanceBy(Game.frameDelta);
                }
                if (effect.isAnimationDone()) {
                    effect = null;
                }
            }
        }
        // Looks for an existing unit of level 6006 before making a new one, so only one helper
        // exists. If none is found, one is created at the player's position one layer above.
        if (cachedEntity == null) {
            for (int i1 = 0; i1 < unitCount; i1++) {
                if (allUnits[i1].level == 6006) {
                    cachedEntity = allUnits[i1];
                    break;
                }
            }
            if (cachedEntity == null) {
                cachedEntity = createActor(posX, posY, -1, -1, -1, layer + 1, 100);
                cachedEntity.level = 6006;
            }
            cachedEntity.unitFlags = 128;
        }
        // In states 18, 28, 29, 30, 54 and 103 the helper goes to layer 59 when dirty is set and
        // to layer 199 otherwise. In all other states it sits just above the player.
        switch (state) {
            case 18:
            case 28:
            case 29:
            case 30:
            case 54:
            case 103:
                if (dirty) {
                    cachedEntity.layer = 59;
                    break;
                }
                cachedEntity.layer = 199;
                break;
            default:
                cachedEntity.layer = layer + 1;
                break;
        }
        // free camera: the direction keys move the character directly
        if (Game.cheatEnabled[2]) {
            Entity.resetLayer(2);
            Entity.resetLayer(0);
            // With the free camera, each held direction shifts the player 5120 units (20 px at
            // 1/256 px) per frame, with no collision and no state change. The return skips the
            // tick logic.
            if (Game.isKeyDown(1028)) posY -= 5120;
            if (Game.isKeyDown(2304)) posY += 5120;
            if (Game.isKeyDown(4112)) posX -= 5120;
            if (Game.isKeyDown(8256)) posX += 5120;
            return;
        }
        // Fixed tick: the logic runs at most once per call, when timer has reached TICK_MS, and
        // the excess plus this frame's delta carries over. For example, timer = TICK_MS + 3 with
        // frameDelta 16 leaves 19. Below TICK_MS the call only adds frameDelta at the end.
        if (timer >= Unit.TICK_MS) {
            timer -= Unit.TICK_MS;
            timer += Game.frameDelta;
            // Tick logic runs only on screen state 10 and only while no switch to screen 16 is
            // pending. Otherwise the tick is used up and nothing happens.
            if (Game.screenState == 10 && Game.nextScreen != 16) {
                // A message on screen pauses the hero unless flag 256 is set; movedByFrames is
                // cleared so paint draws the plain frame.
                if (Game.activeMessage != null && !hasFlag(256)) {
                    movedByFrames = false;
                    return;
                }
                // An active dialog pauses the hero unless flag 512 is set.
                if (Game.activeDialog != null && !hasFlag(512)) {
                    return;
                }
                // Target upkeep: a released or dead aimTarget is dropped, a missing one is
                // searched for, and a live one is checked again below, except in state 55.
                if (shouldDropTarget()) {
                    aimTarget = null;
                } else if (aimTarget == null) {
                    aimTarget = findTarget(this, true);
                } else if (health > 0 && state != 55) {
                    boolean recheckAi = false;
                    // These states are committed actions, and their aimTarget is kept without a
                    // check.
                    switch (state) {
                        case 14:
                        case 15:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 22:
                        case 28:
                        case 29:
                        case 31:
                        case 39:
                        case 45:
                        case 47:
                        case 48:
                        case 51:
                        case 55:
                        case 69:
                        case 72:
                        case 74:
                        case 75:
                        case 79:
                        case 80:
                        case 81:
                        case 82:
                        case 84:
                        case 85:
                        case 86:
                        case 87:
                        case 88:
                        case 99:
                        case 104:
                        case 105:
                        case 106:
                        case 108:
                        case 109:
                            break;
                        default:
                            // recheckAi stays false only while the target lacks flag 131072, has
                            // flags 16 and 2048, our target is not of type 7, and the target is
                            // either ahead of us or neither a minion nor static.
                            recheckAi = !(!aimTarget.hasFlag(131072) && aimTarget.hasFlag(16) && aimTarget.hasFlag(2048)
                                    && (target == null || target.unitType != 7)
                                    && (isAheadOf(aimTarget) || !aimTarget.isMinion() && !aimTarget.isStatic()));
                            // A type 12 target is kept, even though the test above failed, as long
                            // as the hero is not in state 0, 2 or 20 and not in states 8 to 13.
                            if (recheckAi && aimTarget.unitType == 12 && !isFreeMoveState() && !isComboWindow()) {
                                recheckAi = false;
                            }
                            // A minion or static target that passed is still dropped when it is
                            // farther than 240. In states 0, 2 and 20 it is also dropped when it
                            // is not ahead of us.
                            if (!recheckAi && (aimTarget.isMinion() || aimTarget.isStatic())) {
                                recheckAi = approxDistanceBetween(posX, posY, aimTarget.posX, aimTarget.posY) > 240;
                                if (isFreeMoveState()) {
                                    recheckAi |= !isAheadOf(aimTarget);
                                }
                            }
                            break;
                    }
                    if (recheckAi) {
                        aimTarget = findTarget(this, true);
                    }
                }
                // Frame anchors drive the zoom: an anchor of type 4 on the current frame calls
                // setScale(10), and one of type 5 resets the scale.
                if (anims.getAnchor(currentFrame(), 4, offsets) != null) {
                    setScale(10);
                } else if (anims.getAnchor(currentFrame(), 5, offsets) != null) {
                    resetScale();
                }
                // Per-tick countdowns for hit immunity and the shared regeneration pause;
                // moveCount climbs to at most 8.
                if (hitCooldown > 0) hitCooldown--;
                if (regenPauseTicks > 0) regenPauseTicks--;
                if (moveCount <= 7) moveCount++;
                // Once a chain hit finds an idle minion or a target near its own target, flagC
                // stays set until setState or resetActions clears it.
                flagC = flagC || isComboWindow() && aimTarget != null && (aimTarget.isMinion() && aimTarget.isIdleState() || aimTarget.isNearTarget());
                // done leads to the shared movement, facing and box refresh; only the branches
                // that return skip them.
                done: {
                    toIdle: {
                        finishAnimation: {
                            switch (state) {
                                // Idle: regenerates. When armed it tries, in order, a dash, a turn
                                // on the spot, the prompt, a beam and the action keys, and the
                                // first that acts ends the branch.
                                case 0:
                                    regenerate();
                                    // A finished idle or recovery animation is replaced with the
                                    // idle or forced-walk animation.
                                    if (isAnimationDone()) {
                                        setIdleOrWalkAnimation();
                                    }
                                    clearVelocity();
                                    if (armed) {
                                        // While animation 188 plays, the hero can still update the
                                        // prompt and fire a beam, but cannot dash or use the
                                        // action keys.
                                        if (getAnimation() != 188) {
                                            if (!startDash()) {
                                                // A turn on the spot uses up the whole tick: the
                                                // return also skips the shared movement.
                                                if (checkIdleTurn()) {
                                                    return;
                                                }
                                                updatePrompt();
                                                if (!tryBeamAtTarget() && !handleActionKeys()) {
                                                    // counters[27] is a forced horizontal velocity.
                                                    // While it is set the hero walks with it, using
                                                    // animation 362 in alternate mode and
                                                    // stateAnimations[2][0] otherwise.
                                                    if (counters[27] != 0) {
                                                        setVelocity(counters[27], 0);
                                                        if (Game.alternateMode) setAnimation(362, -1);
                                                        else setAnimation(stateAnimations[2][0], -1);
                                                    }
                                                    // Key mask 16350 down starts the walk state 2.
                                                    if (Game.keyDown(16350)) setState(2);
                                                }
                                            }
                                            break done;
                                        }
                                        updatePrompt();
                                        tryBeamAtTarget();
                                        break done;
                                    }
                                    // An unarmed idle hero only listens for the special;
                                    // tryUseSpecial sets armed when it fires.
                                    tryUseSpecial();
                                    break done;
                                // Special 1: the dim starts on hit frame counters[11], and the
                                // layer saved in stats[9] comes back at counters[12]. A frame with
                                // anchor 0 clears the highlights, and one with anchor 7 plays
                                // sounds 37 and 27.
                                case 1:
                                    if (getFrame() == counters[11]) {
                                        dimForSpecial();
                                    } else if (getFrame() == counters[12]) {
                                        layer = stats[9];
                                    }
                                    if (tryAnimation(0)) {
                                        clearHighlights();
                                    } else if (tryAnimation(7)) {
                                        Game.playSound(37);
                                        Game.playSound(27);
                                    }
                                    // Restoring stats[9] here as well covers an animation that
                                    // ends before it reaches frame counters[12].
                                    if (isAnimationDone()) {
                                        layer = stats[9];
                                        endAction();
                                    }
                                    break done;
                                // Walk: under forced walking the action keys are tried first. Then
                                // come the prompt, a beam, a dash, a grab of a minion in front,
                                // and finally walkByKeys.
                                case 2:
                                    if (counters[27] != 0 && handleActionKeys()) {
                                        break done;
                                    }
                                    checkIdleTurn();
                                    updatePrompt();
                                    if (!tryBeamAtTarget() && !startDash()) {
                                        // A minion ahead of us that can be attacked, and whose
                                        // rangeBox touches ours, is grabbed: it gets reaction
                                        // 30/48 and the hero enters the lift state 69.
                                        if (aimTarget != null && aimTarget.isMinion() && isAheadOf(aimTarget) && aimTarget.canBeAttacked()) {
                                            // The target's rangeBox is refreshed (box 100) before
                                            // the overlap test so that it matches the target's
                                            // current position.
                                            aimTarget.updateBox(100);
                                            if (intersects(rangeBox, aimTarget.rangeBox)) {
                                                aimTarget.setReaction(30, 48);
                                                Game.playSound(29);
                                                setState(69);
                                                break done;
                                            }
                                        }
                                        walkByKeys();
                                    }
                                    break done;
                                // Hit reaction: checks the ground under the feet (posY minus
                                // posZ). If that spot is in a zone (code not 0), the hero searches
                                // for free ground and walks there in state 26. Otherwise the hit
                                // animation runs out and chains to its follow-up.
                                case 3: {
                                    int startX = posX;
                                    int startY = posY;
                                    posY -= posZ;
                                    updateBox(100);
                                    int hit;
                                    if ((hit = zoneCodeAt(rangeBox, this)) != 0) {
                                        // The search steps 5120 per try toward a point 30720 to
                                        // the right of and 40960 below the geometry's top-left
                                        // corner. It first tries up to 11 steps sideways, then
                                        // goes back to the starting x and tries up to 11 steps
                                        // vertically.
                                        int dx = Game.geometryBounds[0] + 30720 - posX;
                                        int dy = Game.geometryBounds[1] + 40960 - posY;
                                        int stepX = dx < 0 ? -5120 : 5120;
                                        int stepY = dy < 0 ? -5120 : 5120;
                                        int tries = 0;
                                        // push out sideways first, then vertically
                                        search:
                                        while (hit != 0) {
                                            if ((hit = moveTowards(stepX, 0, stats[11], true)) != 0) {
                                                posX += stepX;
                                            }
                                            if (++tries > 10) {
                                                posX = startX;
                                                int triesY = 0;
                                                do {
                                                    if (hit == 0) {
                                                        break search;
                                                    }
                                                    if ((hit = moveTowards(0, stepY, stats[11], true)) != 0) {
                                                        posY += stepY;
                                                    }
                                                } while (++triesY <= 10);
                                                // No free spot was found in either direction: the
                                                // move offsets are zeroed and posY goes back to the
                                                // feet position, so state 26 is given the feet spot
                                                // itself as its destination.
                                                MathUtil.hitDx = 0;
                                                MathUtil.hitDy = 0;
                                                posY = startY - posZ;
                                                break;
                                            }
                                        }
                                        // The destination is the probe position plus the offset
                                        // moveTowards left in hitDx and hitDy. posX goes back to
                                        // its start and the height is dropped, and state 26 then
                                        // walks there frame by frame.
                                        counters[13] = posX + MathUtil.hitDx;
                                        counters[14] = posY + MathUtil.hitDy;
                                        posX = startX;
                                        posZ = 0;
                                        setState(26);
                                        break done;
                                    }
                                    posY = startY;
                                    // These hit animations carry their own displacement in their
                                    // frame offsets.
                                    switch (getAnimation()) {
                                        case 120:
                                        case 121:
                                        case 232:
                                        case 271:
                                        case 273:
                                        case 352:
                                        case 355:
                                        case 375:
                                        case 377:
                                        case 413:
                                        case 445:
                                        case 446:
                                            applyFrameMotion();
                                            break;
                                        default:
                                            break;
                                    }
                                    // The follow-up waits until the animation is done or
                                    // getLoopCount() has gone negative.
                                    if (!isAnimationDone() && getLoopCount() >= 0) {
                                        break done;
                                    }
                                    clearVelocity();
                                    // Follow-ups: 120 plays 121, 445 plays 446, 355 plays 356 and
                                    // goes to idle, 375 to 377 play 378 in state 96, and 278
                                    // enters state 80. 121, 446 and any other animation end the
                                    // action.
                                    switch (getAnimation()) {
                                        case 120:
                                            setAnimation(121, 1);
                                            break done;
                                        case 121:
                                        case 446:
                                            endAction();
                                            break done;
                                        case 278:
                                            setState(80);
                                            break done;
                                        case 355:
                                            setAnimation(356, 1);
                                            break toIdle;
                                        case 375:
                                        case 376:
                                        case 377:
                                            setAnimation(378, 1);
                                            setState(96);
                                            break done;
                                        case 445:
                                            setAnimation(446, 1);
                                            break done;
                                        default:
                                            endAction();
                                            break done;
                                    }
                                }
                                // When the animation finishes, the shared player's health is set
                                // to 0 and the game moves to game state 15.
                                case 4:
                                    if (!isAnimationDone() && getLoopCount() >= 0) {
                                        break done;
                                    }
                                    player.health = 0;
                                    Game.setState(15);
                                    break done;
                                // Moves by frame offsets. At the end the attached body is dropped;
                                // on zone code 0 the action ends, and otherwise dispatchAction
                                // enters that zone's state.
                                case 5:
                                    applyFrameMotion();
                                    if (isAnimationDone()) {
                                        body = null;
                                        if (zoneCodeAt(rangeBox, this) == 0) {
                                            endAction();
                                        } else {
                                            dispatchAction(rangeBox, false);
                                        }
                                    }
                                    break done;
                                // Fall: while posZ is below 0, the sprite drops by fallSpeed per
                                // tick and the last step covers exactly what is left. For example,
                                // posZ -20000 with fallSpeed 8960 takes steps of 8960, 8960 and
                                // 2080. At posZ 0 or above, the landing zone decides the next
                                // state.
                                case 6: {
                                    int fallSpeed = scaleForPerspective(this, 8960);
                                    setVelocity(0, fallSpeed);
                                    // posZ of 0 or more counts as landed, and a zone code of 0 or
                                    // more from dispatchAction ends the fall.
                                    if (posZ >= 0) {
                                        posZ = 0;
                                        move();
                                        clearVelocity();
                                        updateBox(100);
                                        if (dispatchAction(rangeBox, false) >= 0) {
                                            clearVelocity();
                                            if (state == 6) endAction();
                                            break done;
                                        }
                                        // A negative code means no ground was found. The height is
                                        // measured again from baseY, and a height of 81920 or more
                                        // (320 px) enters state 60.
                                        posZ = posY - baseY;
                                        if (posZ >= 81920) {
                                            body = null;
                                            setState(60);
                                            break done;
                                        }
                                        updateBox(100);
                                        int hit;
                                        // Otherwise a probe of 5120 is made toward the facing. A
                                        // result from 0 to 4 shifts posX by hitDx and lets
                                        // dispatchAction choose a state; failing that, the sprite
                                        // is held at baseY + posZ.
                                        if ((hit = moveTowards(isFlipped() ? -5120 : 5120, 0, stats[11], true)) >= 0 && hit <= 4) {
                                            posX += MathUtil.hitDx;
                                            updateBox(100);
                                            dispatchAction(rangeBox, false);
                                            break done;
                                        }
                                        posY = baseY + posZ;
                                        break done;
                                    }
                                    setVelocity(0, fallSpeed);
                                    if (MathUtil.abs(posZ) > fallSpeed) {
                                        posZ += fallSpeed;
                                        move();
                                        clearVelocity();
                                        break done;
                                    }
                                    // Final step: moves exactly -posZ so the sprite lands on the
                                    // line, then checks the zone as the branch above does.
                                    setVelocity(0, -posZ);
                                    movedByFrames = false;
                                    move();
                                    posZ = 0;
                                    updateBox(100);
                                    if (dispatchAction(rangeBox, false) >= 0) {
                                        clearVelocity();
                                        if (state == 6) endAction();
                                    }
                                    break done;
                                }
                                // These states play their animation to the end and then end the
                                // action in the finishAnimation block.
                                case 7:
                                case 63:
                                case 91:
                                case 95:
                                case 97:
                                    break finishAnimation;
                                // Zone entry states 8, 10 and 12, reached from zone codes 1 or 2,
                                // 3 and 4. The hero stands, regenerates and may fire a beam; the
                                // zone is checked again once the entry animation has been
                                // replaced. Key mask 12368 (in state 12) or 15700 (in the others)
                                // moves on to state 9, 11 or 13.
                                case 8:
                                case 10:
                                case 12:
                                    posZ = 0;
                                    regenerate();
                                    updatePrompt();
                                    if (!tryBeamAtTarget()) {
                                        // While the entry animation from stateAnimations still
                                        // plays, the zone is not checked again.
                                        if (getAnimation() != stateAnimations[state][0]) {
                                            updateBox(100);
                                            dispatchAction(rangeBox, false);
                                        }
                                        clearVelocity();
                                        if (state == 12) {
                                            if (Game.keyDown(12368)) setState(state + 1);
                                        } else if (Game.keyDown(15700)) setState(state + 1);
                                    }
                                    break done;
                                // Zone move state 9: vertical keys move 2048 up or down, and
                                // horizontal keys move 1024 sideways plus a vertical part of
                                // fromFixed(sin(35) << 10), which gives a slanted path. Leaving
                                // the zone id, or releasing mask 15700, returns to state 8.
                                case 9:
                                    updatePrompt();
                                    if (!tryBeamAtTarget()) {
                                        if (Game.isKeyDown(15700)) {
                                            // A flip this tick cancels the move so the turn shows
                                            // first; otherwise the charge is reset and the move
                                            // animation is set.
                                            boolean wasFlipped = isFlipped();
                                            if (Game.isKeyDown(1028)) setVelocity(0, -2048);
                                            else if (Game.isKeyDown(2304)) setVelocity(0, 2048);
                                            else if (Game.isKeyDown(4112)) {
                                                disableFlip();
                                                setVelocity(-1024, -MathUtil.fromFixed(MathUtil.sin(35) << 10));
                                            } else if (Game.isKeyDown(8256)) {
                                                disableFlip();
                                                setVelocity(1024, MathUtil.fromFixed(MathUtil.sin(35) << 10));
                                            }
                                            if (leavesZone()) {
                                                clearVelocity();
                                                setState(state - 1);
                                            } else {
                                                if (wasFlipped != isFlipped()) clearVelocity();
                                                else {
                                                    clearCharge();
                                                    setAnimation(stateAnimations[state][0], stateAnimations[state][1]);
                                                }
                                                // keepState is true, so zone code 0 keeps this state
                                                // instead of entering state 7.
                                                dispatchAction(rangeBox, true);
                                            }
                                        } else setState(state - 1);
                                    }
                                    break done;
                                // Zone move state 11: four directions at 2048. The last key is
                                // stored in counters[21], from which setState(10) picks entry
                                // animation 149 or 76. Positive velY plays 78, negative plays the
                                // table animation, and sideways plays 77 and then loops 75.
                                case 11:
                                    updatePrompt();
                                    if (!tryBeamAtTarget()) {
                                        if (Game.isKeyDown(15700)) {
                                            boolean wasFlipped = isFlipped();
                                            if (Game.isKeyDown(1028)) {
                                                setVelocity(0, -2048);
                                                counters[21] = 1028;
                                            } else if (Game.isKeyDown(2304)) {
                                                setVelocity(0, 2048);
                                                counters[21] = 2304;
                                            } else if (Game.isKeyDown(4112)) {
                                                enableFlip();
                                                setVelocity(-2048, 0);
                                                counters[21] = 4112;
                                            } else if (Game.isKeyDown(8256)) {
                                                disableFlip();
                                                setVelocity(2048, 0);
                                                counters[21] = 8256;
                                            }
                                            if (leavesZone()) {
                                                clearVelocity();
                                                setState(state - 1);
                                            } else {
                                                if (wasFlipped != isFlipped()) clearVelocity();
                                                else {
                                                    clearCharge();
                                                    if (velY > 0) setAnimation(78, stateAnimations[state][1]);
                                                    else if (velY < 0) setAnimation(stateAnimations[state][0], stateAnimations[state][1]);
                                                    else if (getAnimation() != 77 && getAnimation() != 75) setAnimation(77, 1);
                                                    else if (isAnimationDone()) setAnimation(75, stateAnimations[state][1]);
                                                }
                                                dispatchAction(rangeBox, true);
                                            }
                                        } else setState(state - 1);
                                    }
                                    break done;
                                // Zone move state 13 (mask 12368): sideways only, at 2048;
                                // releasing the mask returns to state 12.
                                case 13:
                                    updatePrompt();
                                    if (!tryBeamAtTarget()) {
                                        if (Game.isKeyDown(12368)) {
                                            boolean wasFlipped = isFlipped();
                                            if (Game.isKeyDown(4112)) {
                                                enableFlip();
                                                setVelocity(-2048, 0);
                                            } else if (Game.isKeyDown(8256)) {
                                                disableFlip();
                                                setVelocity(2048, 0);
                                            }
                                            if (wasFlipped != isFlipped()) clearVelocity();
                                            else {
                                                clearCharge();
                                                dispatchAction(rangeBox, true);
                                            }
                                        } else setState(state - 1);
                                    }
                                    break done;
                                // Beam windup 14: counters[8] becomes 1 for a type 9 target while
                                // mask 16416 is held. When the animation ends, startBeamTravel
                                // starts the travel.
                                case 14:
                                    if (counters[8] == 0 && aimTarget.unitType == 9 && Game.keyHeld(16416)) counters[8] = 1;
                                    updateBeam();
                                    if (isAnimationDone()) startBeamTravel();
                                    break done;
                                // Beam travel 15: between hit frames counters[11] and counters[12]
                                // the hero moves (end - start) / duration per tick toward
                                // counters[2], counters[3], and the depth goes in a straight line
                                // from counters[7] to the target's depth. For start depth 100,
                                // target depth 50 and duration 10, frame counters[11] + 4 gives
                                // 100 + 4 * -50 / 10 = 80.
                                case 15: {
                                    updateBeam();
                                    int duration = counters[12] - counters[11];
                                    int endX = counters[2];
                                    int endY = counters[3];
                                    if (getFrame() >= counters[11] && getFrame() < counters[12]) {
                                        setVelocity((endX - counters[0]) / duration, (endY - counters[1]) / duration);
                                        int depthDelta = aimTarget.stats[11] - counters[7];
                                        player.stats[11] = (short) (counters[7] + (getFrame() - counters[11]) * depthDelta / duration);
                                        // Toward a type 93 target whose stats[13] is 0, the travel
                                        // stops once the depth falls below 100: layer 35, the
                                        // camera resets, and the return skips the shared movement.
                                        if (aimTarget.unitType == 93 && attackReady && aimTarget.stats[13] == 0 && player.stats[11] < 100) {
                                            layer = 35;
                                            attackReady = false;
                                            Game.cameraReset = true;
                                            return;
                                        }
                                    } else {
                                        clearVelocity();
                                    }
                                    // Arrival: snaps to the end point and the target's depth. A
                                    // type 26 target becomes leader and the hero enters state 90.
                                    // Otherwise a one-pixel box at the target's feet picks state
                                    // 12 (code 4) or state 10 (code 3, with counters[21] cleared
                                    // so the default animation plays); if neither applies, the
                                    // landing state 22 follows.
                                    if (isAnimationDone()) {
                                        clearVelocity();
                                        posX = endX;
                                        posY = endY;
                                        stats[11] = aimTarget.stats[11];
                                        aimTarget.setFlags(2048);
                                        if (aimTarget.unitType == 26) {
                                            attackReady = stats[11] < 100;
                                            layer = 100;
                                            if (stats[11] == 100) endCapture();
                                            leader = aimTarget;
                                            aimTarget = null;
                                            setState(90);
                                            resetState();
                                        } else {
                                            attackReady = stats[11] < 100;
                                            layer = 100;
                                            // The zone probe runs only when the target has no
                                            // landing animation of its own (stats[17] is -1).
                                            if (aimTarget.stats[17] == -1) {
                                                scratchBox[0] = aimTarget.posX;
                                                scratchBox[2] = aimTarget.posX + 1;
                                                scratchBox[1] = aimTarget.posY - 1;
                                                scratchBox[3] = aimTarget.posY;
                                                int hit;
                                                if ((hit = zoneCodeAt(scratchBox, aimTarget)) == 4) {
                                                    setState(12);
                                                    break done;
                                                }
                                                if (hit == 3) {
                                                    counters[21] = 0;
                                                    setState(10);
                                                    break done;
                                                }
                                            }
                                            setState(22);
                                            if (stats[11] == 100) endCapture();
                                        }
                                    }
                                    break done;
                                }
                                // Drop 16: falls 8960 (perspective-scaled) per tick. With a
                                // target, it lands on the target's top line, posY + (stats[14] <<
                                // 8), settles by a downward moveTowards probe, and lets the
                                // landing zone choose the state. Without a target, any dispatch
                                // result other than -2 resets the zoom.
                                case 16:
                                    if (aimTarget == null) aimTarget = findTarget(this, true);
                                    updatePrompt();
                                    if (tryBeamAtTarget()) {
                                        resetScale();
                                        break done;
                                    }
                                    // A zoomed drop counts counters[14] down (state 30 sets it to
                                    // 16) and resets the zoom once the count passes below 0.
                                    if (isScaled()) {
                                        counters[14]--;
                                        if (counters[14] < 0) resetScale();
                                    }
                                    setVelocity(0, scaleForPerspective(this, 8960));
                                    move();
                                    clearVelocity();
                                    if (target != null) {
                                        target.setFlags(2048);
                                        int groundY = target.posY + (target.stats[14] << 8);
                                        if (posY >= groundY) {
                                            posY = groundY;
                                            posZ = 0;
                                            // A probe result of 0 adds the offset moveTowards left
                                            // in hitDy to the landing y.
                                            if (moveTowards(0, 5120, stats[11], true) == 0) {
                                                posY = groundY + MathUtil.hitDy;
                                            }
                                            resetScale();
                                            updateBox(100);
                                            dispatchAction(rangeBox, false);
                                            // target is cleared only if dispatchAction left the
                                            // hero in state 16.
                                            if (state == 16) {
                                                target = null;
                                            }
                                        }
                                        break done;
                                    }
                                    updateBox(100);
                                    if (dispatchAction(rangeBox, false) != -2) resetScale();
                                    break done;
                                // Windup 17: the beam is updated for a type 26 target or one whose
                                // stats[13] is 2. At the end, a type 12 or type 26 target leads to
                                // windup 14; a type 12 target with stats[13] 0 below depth 100
                                // first sets layer 35.
                                case 17:
                                    if (counters[8] == 0 && aimTarget.unitType == 9 && Game.keyHeld(16416)) counters[8] = 1;
                                    if (aimTarget.unitType == 26 || aimTarget.stats[13] == 2) updateBeam();
                                    if (isAnimationDone()) {
                                        if (aimTarget.unitType == 12) {
                                            if (aimTarget.stats[13] == 0 && aimTarget.stats[11] < 100) layer = 35;
                                            setState(14);
                                        } else if (aimTarget.unitType == 26) {
                                            setState(14);
                                        }
                                    }
                                    break done;
                                // Swing windup 18: beam and frame motion, then startBeamTravel
                                // when the animation ends.
                                case 18:
                                    updateBeam();
                                    applyFrameMotion();
                                    if (isAnimationDone()) startBeamTravel();
                                    break done;
                                // Pull 19 on a type 15 unit or a minion: keeps the beam on it and
                                // zooms to scale 100 while the beam is active and the target is
                                // farther than the scaled minimum. A queued action ends the pull
                                // in state 71 when the target is farther away, and otherwise falls
                                // out of the switch into the carry code.
                                case 19:
                                    if (aimTarget != null && (aimTarget.unitType == 15 || aimTarget.isMinion())) {
                                        updateBeam();
                                        int distance = scaleForPerspective(this, approxDistanceBetween(posX, posY, aimTarget.posX, aimTarget.posY));
                                        int minDistance = scaleForPerspective(this, 0);
                                        if (hasPendingAction()) {
                                            resetScale();
                                            if (distance > minDistance) {
                                                setState(71);
                                                break done;
                                            }
                                            // continues with the carry handling after the switch
                                            break;
                                        }
                                        if (aimTarget.target == null || !aimTarget.target.isStatic()) {
                                            if (distance > minDistance) {
                                                if (beamActive) setScale(100);
                                            } else resetScale();
                                        }
                                        // A tap of mask 16416 is queued, and the break then runs
                                        // the carry code below.
                                        if (Game.keyTapped(16416)) queueAction(16416);
                                        break;
                                    }
                                    endAction();
                                    break done;
                                // Holding 20: a special fires first and turns a held type 15 unit
                                // into a building. A held minion is carried at anchor 0 and a tap
                                // picks the next move; a held non-minion is walked with the
                                // direction keys and thrown with mask 16416.
                                case 20: {
                                    if (tryUseSpecial()) {
                                        if (target != null && target.unitType == 15) target.becomeBuilding();
                                        break done;
                                    }
                                    if (target.isMinion()) {
                                        if (!target.hasPendingOrder()) {
                                            endAction();
                                            break done;
                                        }
                                        setAnimation(228, -1);
                                        int holdX = posX;
                                        int holdY = posY;
                                        // tryAnimation(0) fills offsets with our anchor 0, and the
                                        // held unit is placed relative to the position taken
                                        // before the call.
                                        tryAnimation(0);
                                        target.posX = holdX + offsets[0];
                                        target.posY = holdY;
                                        target.posZ = offsets[1];
                                        // Each tap is cleared from the key state so it drives just
                                        // one transition. 16416 goes to 78; 1028 aims within 192
                                        // and goes to 50; a backward key turns and goes to 49; a
                                        // forward key goes to 49; 2304 aims within 64 and goes to
                                        // 53.
                                        if (Game.keyTapped(16416)) {
                                            Game.clearKeyState();
                                            setState(78);
                                        } else if (Game.keyTapped(1028)) {
                                            Game.clearKeyState();
                                            aimTarget = findTarget(this, 192, true);
                                            Game.playSound(29);
                                            setState(50);
                                        } else if (!isFlipped() && Game.keyTapped(4112) || isFlipped() && Game.keyTapped(8256)) {
                                            Game.clearKeyState();
                                            turnAround();
                                            setState(49);
                                        } else if (!isFlipped() && Game.keyTapped(8256) || isFlipped() && Game.keyTapped(4112)) {
                                            Game.clearKeyState();
                                            setState(49);
                                        } else if (Game.keyTapped(2304)) {
                                            Game.clearKeyState();
                                            aimTarget = findTarget(this, 64, true);
                                            setState(53);
                                        }
                                        clearPendingAction();
                                        break done;
                                    }
                                    int throwAngle = -1;
                                    // speedY is the walk speed 1536 times the perspective ratio.
                                    // With perspective(19) near 128, it comes to about 768.
                                    int speedY = 1536 * MathUtil.perspective(19) >> 8;
                                    clearVelocity();
                                    // Against a type 36 stage boss, the hero keeps facing the
                                    // boss.
                                    if (stageBoss != null && stageBoss.unitType == 36) faceTarget(stageBoss);
                                    if (Game.isKeyDown(1028)) setVelocity(0, -speedY);
                                    else if (Game.isKeyDown(2304)) setVelocity(0, speedY);
                                    else if (Game.isKeyDown(4112)) {
                                        setVelocity(-1536, 0);
                                        enableFlip();
                                        aimTarget = findTarget(this, true);
                                        target.enableFlip();
                                    } else if (Game.isKeyDown(8256)) {
                                        setVelocity(1536, 0);
                                        disableFlip();
                                        aimTarget = findTarget(this, true);
                                        target.disableFlip();
                                    } else if (Game.isKeyDown(2)) {
                                        setVelocity(-1536, -speedY);
                                        enableFlip();
                                        aimTarget = findTarget(this, true);
                                        target.enableFlip();
                                    } else if (Game.isKeyDown(128)) {
                                        setVelocity(-1536, speedY);
                                        enableFlip();
                                        aimTarget = findTarget(this, true);
                                        target.enableFlip();
                                    } else if (Game.isKeyDown(8)) {
                                        setVelocity(1536, -speedY);
                                        disableFlip();
                                        aimTarget = findTarget(this, true);
                                        target.disableFlip();
                                    } else if (Game.isKeyDown(512)) {
                                        setVelocity(1536, speedY);
                                        disableFlip();
                                        aimTarget = findTarget(this, true);
                                        target.disableFlip();
                                    } else if (Game.keyDown(16416)) {
                                        Game.playSound(29);
                                        if (stageBoss != null && stageBoss.unitType == 36) {
                                            faceTarget(stageBoss);
                                            aimTarget = stageBoss;
                                        }
                                        int angle;
                                        if (aimTarget != null) {
                                            int dx = aimTarget.posX - target.posX;
                                            int dy = aimTarget.posY - (target.posY + target.posZ);
                                            if (aimTarget.isMinion()) dy -= 10240;
                                            else if (aimTarget.unitType == 16) dy -= 12800;
                                            angle = MathUtil.atan2(dx, dy);
                                        } else angle = isFlipped() ? 128 : 0;
                                        throwAngle = angle;
                                    }
                                    // Standing still plays the state animation and regenerates;
                                    // walking plays 174 and restarts both regeneration countdowns.
                                    if (velX == 0 && velY == 0) {
                                        setAnimation(stateAnimations[state][0], -1);
                                        regenerate();
                                    } else {
                                        setAnimation(174, -1);
                                        counters[31] = 0;
                                        counters[32] = 0;
                                    }
                                    // The throw starts now: resetState sets timer to TICK_MS, so
                                    // the nested runFrame passes the tick check and runs state 21
                                    // within this same frame.
                                    if (throwAngle != -1) {
                                        clearVelocity();
                                        counters[4] = throwAngle;
                                        setState(21);
                                        resetState();
                                        runFrame();
                                        break done;
                                    }
                                    // Walking moves the sprite here, and the held unit is then
                                    // reattached at the new anchor 0 position.
                                    movedByFrames = isMovedByFrames();
                                    moveSprite(false, this);
                                    clearVelocity();
                                    int holdX = posX;
                                    int holdY = posY;
                                    if (tryAnimation(0)) {
                                        target.posX = holdX + offsets[0];
                                        target.posY = holdY;
                                        target.posZ = offsets[1];
                                    }
                                    break done;
                                }
                                // Throw 21: the held unit stays at anchor 0 up to frame
                                // counters[11], where releaseHeld lets it go.
                                case 21:
                                    if (getFrame() <= counters[11]) {
                                        if (tryAnimation(0)) {
                                            target.posX = posX + offsets[0];
                                            target.posY = posY;
                                            target.posZ = offsets[1];
                                        }
                                        if (getFrame() == counters[11]) releaseHeld();
                                    }
                                    if (isAnimationDone()) endAction();
                                    break done;
                                // Landing 22: animation 443 moves by its frames. At the end: with
                                // a leader the action ends; for a type 12 target, while posY is
                                // still above its top line (posY + (stats[14] << 8)), the hero
                                // drops onto it in state 16; otherwise the landing zone decides.
                                case 22:
                                    if (getAnimation() == 443) {
                                        applyFrameMotion();
                                        movedByFrames = true;
                                        moveSprite(false, this);
                                        clearVelocity();
                                    }
                                    if (isAnimationDone()) {
                                        if (leader != null) endAction();
                                        else if (aimTarget != null && aimTarget.unitType == 12 && posY < aimTarget.posY + (aimTarget.stats[14] << 8)) {
                                            aimTarget.setFlags(2048);
                                            target = aimTarget;
                                            aimTarget = findTarget(this, true);
                                            setState(16);
                                        } else dispatchAction(rangeBox, false);
                                    }
                                    break done;
                                // Special 23, once its animation ends. counters[0] holds the
                                // highlighted count from dimForSpecial. With none, one marker unit
                                // plays 416. Otherwise each unit that can be targeted and attacks
                                // gets a marker with ids 416, 417 and so on in stats[13]. Up to
                                // five more ids go in stats[14..18], stepping by the count, capped
                                // at 421, and drawn from a shared budget of 6 - count.
                                case 23:
                                    if (isAnimationDone()) {
                                        int animationId = 416;
                                        int remaining;
                                        if ((remaining = 6 - counters[0]) < 0) remaining = 0;
                                        if (counters[0] <= 0) {
                                            Unit marker;
                                            (marker = createActor(posX, posY, 5, -1, 415, layer, stats[11])).stats[10] = 128;
                                            marker.stats[13] = 416;
                                            marker.setFlipped(isFlipped());
                                        } else {
                                            for (int i1 = 0; i1 < unitCount; i1++) {
                                                Unit unit;
                                                if ((unit = allUnits[i1]).canBeTargeted() && unit.canAttack()) {
                                                    Unit marker;
                                                    (marker = createActor(posX, posY, 5, -1, 415, layer, stats[11])).stats[10] = 128;
                                                    marker.stats[13] = (short) animationId;
                                                    int slot = 1;
                                                    int nextId;
                                                    // With 2 highlighted units the budget is 4. The
                                                    // first marker gets 416, 418 and 420 (422 is past
                                                    // 421), leaving 2; the second gets 417, 419 and 421.
                                                    for (; remaining > 0 && slot < 6 && (nextId = animationId + counters[0] * slot) <= 421; remaining--, slot++) {
                                                        marker.stats[slot + 13] = (short) nextId;
                                                    }
                                                    unit.markTargeted();
                                                    marker.target = unit;
                                                    marker.faceTarget(unit);
                                                    animationId++;
                                                }
                                                // Every unit in the loop gets flag 65536, whether or
                                                // not it received a marker.
                                                unit.setFlags(65536);
                                            }
                                        }
                                        stats[10] = 128;
                                        setState(24);
                                    }
                                    break done;
                                // Special 24 waits until the fade has reached its colour and
                                // counters[1] has reached counters[0]. The first such tick
                                // restores the layer saved in stats[9]. The next tick fades back,
                                // calls killHighlighted and adds 5 to score when units were
                                // highlighted, ends the action and flags all units with 65536.
                                case 24: {
                                    if (Game.fadeColor == Game.fadeToColor && counters[1] >= counters[0]) {
                                        if (layer == stats[9]) {
                                            Game.fadeToColor = 0;
                                            Game.fadeStep = 32;
                                            stats[10] = -1;
                                            if (counters[0] > 0) {
                                                killHighlighted(true);
                                                score += 5;
                                            }
                                            endAction();
                                            for (int i1 = 0; i1 < unitCount; i1++) {
                                                allUnits[i1].setFlags(65536);
                                            }
                                        } else layer = stats[9];
                                    }
                                    // If no unit of type 7001 with stats[4] 5 remains, the fade is
                                    // forced to its end colour and counters[1] catches up, so the
                                    // branch above can finish.
                                    boolean effectRunning = false;
                                    for (int i2 = 0; i2 < unitCount; i2++) {
                                        if (effectRunning || allUnits[i2].unitType == 7001 && allUnits[i2].stats[4] == 5) {
                                            effectRunning = true;
                                        }
                                    }
                                    if (!effectRunning) {
                                        Game.fadeColor = Game.fadeToColor;
                                        counters[1] = counters[0];
                                    }
                                    break done;
                                }
                                case 25:
                                    tryChargeAttack();
                                    break done;
                                // Walk to spot 26 (from state 3 or a type 40 target). The steps
                                // come from the animation: the change in frame x offset times 256
                                // horizontally, and that times perspective(19) >> 8 vertically,
                                // scaled by depth and capped by the remaining distance. A 3 px
                                // shift gives 768 across and, with the ratio near 128, about 384
                                // in y.
                                case 26: {
                                    int animation;
                                    // Animation 363 is the closing pose: the hero goes idle once
                                    // it is done.
                                    if ((animation = getAnimation()) == 363) {
                                        if (isAnimationDone()) {
                                            break toIdle;
                                        }
                                        break done;
                                    }
                                    int frame = getFrame();
                                    int stepX = 0;
                                    int stepY = 0;
                                    if (frame != motionFrame) {
                                        int shift = anims.frameX(animation, frame) - anims.frameX(animation, motionFrame);
                                        motionFrame = frame;
                                        stepY = MathUtil.abs((stepX = MathUtil.abs(shift << 8)) * MathUtil.perspective(19) >> 8);
                                        if (stats[11] < 100) {
                                            stepX = scaleForPerspective(this, stepX);
                                            stepY = scaleForPerspective(this, stepY);
                                        }
                                    }
                                    int dx = counters[13] - posX;
                                    int dy = counters[14] - posY;
                                    int absX = MathUtil.abs(dx);
                                    int absY = MathUtil.abs(dy);
                                    if (absX < stepX) stepX = absX;
                                    if (absY < stepY) stepY = absY;
                                    setVelocity(dx > 0 ? stepX : -stepX, dy > 0 ? stepY : -stepY);
                                    // Zero velocity ends the walk: a type 40 target is detached
                                    // and plays 363; otherwise the action ends.
                                    if (velX == 0 && velY == 0) {
                                        if (target != null && target.unitType == 40) {
                                            target.detach();
                                            target = null;
                                            setAnimation(363, 1);
                                        } else endAction();
                                    }
                                    break done;
                                }
                                // Jump 27 from counters[0], counters[1] to counters[13],
                                // counters[14] between frames counters[11] and counters[12]. The
                                // duration counts both end frames, so frames 4 to 8 give 5, and a
                                // gap of 10240 moves 2048 per tick. The depth goes from
                                // counters[15] toward counters[7].
                                case 27: {
                                    int frame;
                                    if ((frame = getFrame()) >= counters[11] && frame < counters[12]) {
                                        int duration = counters[12] - counters[11] + 1;
                                        int dx = counters[13] - counters[0];
                                        int dy = counters[14] - counters[1];
                                        int stepX = dx / duration;
                                        int stepY = dy / duration;
                                        int depthDelta = counters[7] - counters[15];
                                        stats[11] = (short) (counters[15] + (frame - counters[11]) * depthDelta / duration);
                                        setVelocity(stepX, stepY);
                                        // On the first travel frame, a minion target that is not
                                        // in state 56 or 32 is sent to the same landing spot and
                                        // depth.
                                        if (frame == counters[11] && target != null && target.isMinion()
                                                && (target.state != 56 && target.state != 32)) {
                                            target.setMoveTarget(counters[13], counters[14], counters[7]);
                                        }
                                    } else if (frame == counters[12]) {
                                        posX = counters[13];
                                        posY = counters[14];
                                        stats[11] = (short) counters[7];
                                        if (stats[11] == 100) {
                                            endCapture();
                                            attackReady = false;
                                        } else if (stats[11] < 100) {
                                            counters[8] = 0;
                                            attackReady = true;
                                            layer = 101;
                                        }
                                    } else clearVelocity();
                                    // When the start is at or below the destination (counters[1]
                                    // >= counters[14]), anchors 6 and 1 change the layer around
                                    // the middle frame. Otherwise an anchor 6 frame sets layer
                                    // 100.
                                    if (counters[1] >= counters[14]) {
                                        int midFrame = (counters[11] + counters[12]) / 2;
                                        if (frame < midFrame && anims.getAnchor(currentFrame(), 6, offsets) != null) {
                                            counters[8] = 1;
                                            layer = 35;
                                        } else if (counters[8] == 0 && anims.getAnchor(currentFrame(), 1, offsets) != null) {
                                            layer = 100;
                                        } else if (counters[8] == 1 && frame > midFrame && stats[11] == 50
                                                && anims.getAnchor(currentFrame(), 6, offsets) != null) {
                                            attackReady = true;
                                            counters[8] = 0;
                                            layer = 101;
                                        }
                                    } else if (anims.getAnchor(currentFrame(), 6, offsets) != null) {
                                        layer = 100;
                                    }
                                    if (isAnimationDone()) {
                                        clearVelocity();
                                        layer = 100;
                                        Game.cameraReset = true;
                                        endAction();
                                    }
                                    break done;
                                }
                                // Swing setup 28 after the windup. The pivot counters[2],
                                // counters[3] is the beam end. counters[5] is the start radius,
                                // counters[4] and counters[26] the start angle, counters[6] and
                                // counters[8] the angle and radius of the destination (the
                                // target's waypoint, or the target's position + 30720, + 40960),
                                // and counters[7] the start depth.
                                case 28:
                                    updateBeam();
                                    if (isAnimationDone()) {
                                        // The waypoint is looked up once through stats[16] and
                                        // cached on the target.
                                        if (aimTarget.waypoint == null) aimTarget.waypoint = SpriteData.findWaypoint(aimTarget.stats[16]);
                                        int destX = aimTarget.posX + 30720;
                                        int destY = aimTarget.posY + 40960;
                                        if (aimTarget.waypoint != null) {
                                            destX = aimTarget.waypoint.x;
                                            destY = aimTarget.waypoint.y;
                                        }
                                        counters[5] = approxDistanceBetween(posX, posY, counters[2], counters[3]);
                                        counters[26] = counters[4] = MathUtil.atan2(posX - counters[2], posY - counters[3]);
                                        counters[7] = player.stats[11];
                                        counters[6] = MathUtil.atan2(destX - counters[2], destY - counters[3]);
                                        counters[8] = approxDistanceBetween(destX, destY, counters[2], counters[3]);
                                        setState(29);
                                    }
                                    break done;
                                // Swing 29: the angle moves 3 per tick toward counters[6] and
                                // clamps there. Per tick, the radius closes a share travelled /
                                // total of the remaining gap, so it reaches counters[8] exactly on
                                // arrival; for example, 100 to 200 over 12 angle units gives 125,
                                // 162, 190, 200.
                                case 29: {
                                    if (aimTarget == null) {
                                        beamActive = false;
                                        setState(30);
                                        break done;
                                    }
                                    boolean decreasing = counters[26] > counters[6];
                                    boolean arrived = false;
                                    int targetAngle = counters[6];
                                    if (decreasing) {
                                        counters[4] -= 3;
                                        if (counters[4] <= targetAngle) {
                                            counters[4] = targetAngle;
                                            arrived = true;
                                        }
                                    } else {
                                        counters[4] += 3;
                                        if (counters[4] >= targetAngle) {
                                            counters[4] = targetAngle;
                                            arrived = true;
                                        }
                                    }
                                    int travelled = MathUtil.abs(counters[26] - counters[4]);
                                    int total = MathUtil.abs(targetAngle - counters[26]);
                                    // a swing that starts at its destination angle is already done
                                    if (total == 0) travelled = total = 1;
                                    int radiusDelta = counters[8] - counters[5];
                                    counters[5] += radiusDelta * travelled / total;
                                    int depthDelta = aimTarget.stats[11] - counters[7];
                                    // The depth change widens the radius by the same share of
                                    // progress: depthRadius is the radius times the depth
                                    // difference, divided by 100.
                                    int depthRadius = counters[5] * depthDelta / 100;
                                    posX = counters[0] = counters[2] + MathUtil.cos(counters[4]) * (counters[5] + depthRadius * travelled / total);
                                    posY = counters[1] = counters[3] + MathUtil.sin(counters[4]) * (counters[5] + depthRadius * travelled / total);
                                    stats[11] = (short) (counters[7] + depthDelta * travelled / total);
                                    // The animation frame follows progress: halfway through a
                                    // 9-frame animation shows frame 4.
                                    setFrame(travelled * (getFrameCount() - 1) / total);
                                    // Arrival: the capture ends at depth 100, attackReady is set
                                    // for depths below 100, and the hero enters state 30.
                                    if (arrived) {
                                        beamActive = false;
                                        if (stats[11] == 100) {
                                            attackReady = false;
                                            endCapture();
                                        } else attackReady = stats[11] < 100;
                                        setState(30);
                                    }
                                    break done;
                                }
                                // After the swing, 30: when the animation ends and the zone result
                                // is -2, the hero drops onto the target in state 16 with
                                // counters[14] = 16 as the zoom countdown. A type 12 target with
                                // stats[15] 1 zooms in first.
                                case 30:
                                    if (aimTarget != null) aimTarget.setFlags(2048);
                                    if (isAnimationDone() && dispatchAction(rangeBox, false) == -2) {
                                        if (aimTarget != null && aimTarget.unitType == 12 && aimTarget.stats[15] == 1) setScale(10);
                                        counters[14] = 16;
                                        target = aimTarget;
                                        aimTarget = findTarget(this, true);
                                        setState(16);
                                    }
                                    break done;
                                // Approach 31: walks to counters[13], counters[14]. Once there, it
                                // starts the charge state 25 if the type 14 target with stats[13]
                                // 2 shows its stats[6] animation.
                                case 31:
                                    if (stepToDestination()) {
                                        posX = counters[13];
                                        posY = counters[14];
                                        if (target != null && target.unitType == 14 && target.stats[13] == 2 && target.getAnimation() == target.stats[6]) {
                                            faceX(target.posX);
                                            setState(25);
                                        }
                                    }
                                    break done;
                                // Attack 32: a negative loop count ends it. A tap queues an
                                // action; a tap of 16416 with a backup target switches to it via
                                // state 76. At the gate a queued 16416 continues with state 33;
                                // otherwise a queued direction sets the facing and the action
                                // ends.
                                case 32: {
                                    if (getLoopCount() < 0) {
                                        endAction();
                                        break done;
                                    }
                                    applyFrameMotion();
                                    if (Game.keyTapped(16416)) {
                                        if (backupTarget != null && moveCount < 7) {
                                            aimTarget = backupTarget;
                                            backupTarget = null;
                                            setState(76);
                                            break done;
                                        }
                                        queueAction(16416);
                                    } else if (Game.keyDown(4112)) {
                                        queueAction(4112);
                                    } else if (Game.keyTapped(8256)) {
                                        queueAction(8256);
                                    }
                                    boolean comboReady = flagC && hasPendingAction();
                                    // Combo gate used by the chain states: wait while the
                                    // animation runs, unless the combo is ready and the frame is
                                    // exactly counters[24], as found by findComboFrame.
                                    if (!isAnimationDone() && (!comboReady || getFrame() != counters[24])) {
                                        break done;
                                    }
                                    if (comboReady && getAction() == 16416) {
                                        clearPendingAction();
                                        if (backupTarget != null) {
                                            faceTarget(backupTarget);
                                            aimTarget = backupTarget;
                                            backupTarget = null;
                                        }
                                        setState(33);
                                        break done;
                                    }
                                    // Without a combo, a queued direction only sets the facing
                                    // before the action ends.
                                    if (getAction() == 4112) enableFlip();
                                    else if (getAction() == 8256) disableFlip();
                                    endAction();
                                    break done;
                                }
                                // Attack 33: side keys queue 4112 or 8256 depending on isFlipped.
                                // At the gate, 1 goes to 40, 1028 to 41, 2304 to 63 or 39, 4112 to
                                // 35, 8256 to 37, and 16416 to 34.
                                case 33: {
                                    applyFrameMotion();
                                    if (!isFlipped() && Game.keyDown(4112) || isFlipped() && Game.keyDown(8256)) {
                                        queueAction(4112);
                                    } else if (!isFlipped() && Game.keyDown(8256) || isFlipped() && Game.keyDown(4112)) {
                                        queueAction(8256);
                                    } else if (Game.keyTapped(1028)) {
                                        queueAction(1028);
                                    } else if (Game.keyTapped(2304)) {
                                        queueAction(2304);
                                    } else if (Game.keyTapped(1)) {
                                        queueAction(1);
                                    } else if (Game.keyTapped(16416)) {
                                        queueAction(16416);
                                        if (backupTarget != null && moveCount < 7) {
                                            aimTarget = backupTarget;
                                            backupTarget = null;
                                            setState(76);
                                            break done;
                                        }
                                    }
                                    boolean comboReady = flagC && hasPendingAction();
                                    if (!isAnimationDone() && (!comboReady || getFrame() != counters[24])) {
                                        break done;
                                    }
                                    if (comboReady) {
                                        // With Game.randomInput, a queued 16416 is replaced by a
                                        // random pick in which 16416 holds 5 of the 9 entries.
                                        if (Game.randomInput && getAction() == 16416) {
                                            int[] actions = {16416, 16416, 16416, 16416, 16416, 4112, 8256, 1028, 2304};
                                            queueAction(actions[MathUtil.random(0, actions.length)]);
                                        }
                                        switch (getAction()) {
                                            case 1:
                                                setState(40);
                                                break;
                                            case 1028:
                                                setState(41);
                                                break;
                                            case 2304:
                                                // Action 2304 against a static target, or a
                                                // threatening one that is not walking, spawns a
                                                // spark at the centre of its hitBox and enters 63.
                                                // Otherwise state 39 needs flagC, and failing that
                                                // the action ends.
                                                if (aimTarget != null && (aimTarget.isStatic() || aimTarget.isThreatening() && !aimTarget.isWalking())) {
                                                    Unit spark;
                                                    (spark = createActor(0, 0, 27, -1, MathUtil.random(16, 16), 200, stats[11])).posX = aimTarget.hitBox[0]
                                                            + aimTarget.hitBox[2] >> 1;
                                                    spark.posY = aimTarget.hitBox[1] + aimTarget.hitBox[3] >> 1;
                                                    spark.unitFlags = unitFlags | 0x100 | 0x200 | 0x40;
                                                    spark.startAnimation(spark.getAnimation(), 1, true);
                                                    setState(63);
                                                    break;
                                                }
                                                if (flagC) {
                                                    setState(39);
                                                    break;
                                                }
                                                endAction();
                                                break;
                                            case 4112:
                                                setState(35);
                                                break;
                                            case 8256:
                                                setState(37);
                                                break;
                                            case 16416:
                                                if (backupTarget != null) {
                                                    faceTarget(backupTarget);
                                                    aimTarget = backupTarget;
                                                    backupTarget = null;
                                                }
                                                setState(34);
                                                break;
                                            default:
                                                break;
                                        }
                                        clearPendingAction();
                                        break done;
                                    }
                                    endAction();
                                    break done;
                                }
                                // Attacks 34 and 65 share code: a queued 16416 leads from 34 to
                                // 65, and from 65 to 83 when auxUnit is attacking or building,
                                // else to 66.
                                case 34:
                                case 65: {
                                    if (Game.keyTapped(16416)) {
                                        queueAction(16416);
                                        if (backupTarget != null && moveCount < 7) {
                                            aimTarget = backupTarget;
                                            backupTarget = null;
                                            setState(76);
                                            break done;
                                        }
                                    } else if (Game.keyTapped(1028)) {
                                        queueAction(1028);
                                    } else if (Game.keyTapped(4112)) {
                                        queueAction(4112);
                                    } else if (Game.keyTapped(8256)) {
                                        queueAction(8256);
                                    }
                                    applyFrameMotion();
                                    boolean comboReady = flagC && hasPendingAction();
                                    if (!isAnimationDone() && (!comboReady || getFrame() != counters[24])) {
                                        break done;
                                    }
                                    if (Game.randomInput && getAction() == 16416) {
                                        int[] actions = {16416, 16416, 16416, 16416, 16416, 16416, 4112, 8256, 1028};
                                        queueAction(actions[MathUtil.random(0, actions.length)]);
                                    }
                                    if (comboReady) {
                                        switch (getAction()) {
                                            case 1028:
                                                setState(41);
                                                break;
                                            case 4112:
                                                setState(35);
                                                break;
                                            case 8256:
                                                setState(37);
                                                break;
                                            case 16416:
                                                if (backupTarget != null) {
                                                    faceTarget(backupTarget);
                                                    aimTarget = backupTarget;
                                                    backupTarget = null;
                                                }
                                                if (state == 34) {
                                                    setState(65);
                                                    break;
                                                }
                                                if (auxUnit != null && (auxUnit.isAttacking() || auxUnit.isBuilding())) {
                                                    setState(83);
                                                    break;
                                                }
                                                setState(66);
                                                break;
                                            default:
                                                endAction();
                                                break;
                                        }
                                    } else {
                                        endAction();
                                    }
                                    clearPendingAction();
                                    break done;
                                }
                                // Turn attack 35: after the gate the hero turns. A queued 1 leads
                                // to 101; otherwise the nearest skipping partner becomes the aim,
                                // and if updateApproach succeeds the hero jumps with landing state
                                // 77.
                                case 35: {
                                    if (Game.keyTapped(1)) queueAction(1);
                                    applyFrameMotion();
                                    boolean comboReady = flagC && hasPendingAction();
                                    if (!isAnimationDone() && (!comboReady || getFrame() != counters[24])) {
                                        break done;
                                    }
                                    turnAround();
                                    if (getAction() == 1) {
                                        setState(101);
                                    } else {
                                        aimTarget = findNearestSkippingPartner(this);
                                        if (updateApproach()) {
                                            clearPendingAction();
                                            jumpToTarget(77);
                                        } else {
                                            endAction();
                                        }
                                    }
                                    clearPendingAction();
                                    break done;
                                }
                                // Special 36: on an anchor 0 frame it spawns 20 debris units, each
                                // with one of 8 random directions, playing 141 + direction, with
                                // stats[14] = (direction * 45 << 8) / 360. Direction 2 gives 64, a
                                // quarter of a 256-unit turn.
                                case 36:
                                    if (getFrame() == counters[11]) dimForSpecial();
                                    else if (getFrame() == counters[12]) layer = stats[9];
                                    if (tryAnimation(0)) {
                                        Game.playSound(37);
                                        for (int i1 = 0; i1 < 20; i1++) {
                                            int direction = MathUtil.random(0, 8);
                                            Unit debris;
                                            (debris = createActor(0, 0, 5, -1, 0, 200, 10)).posX = posX + (isFlipped() ? -offsets[0] : offsets[0]);
                                            debris.posY = posY + offsets[1];
                                            debris.setAnimation(direction + 141, -1);
                                            debris.stats[14] = (short) ((direction * 45 << 8) / 360);
                                            debris.stats[15] = (short) MathUtil.random(0, 2);
                                        }
                                        clearHighlights();
                                    }
                                    if (isAnimationDone()) endAction();
                                    break done;
                                // Back attack 37: a queued 1 leads to 102. Otherwise the nearest
                                // partner, if there is one, becomes the aim, and if updateApproach
                                // succeeds the hero jumps with landing state 68 for a queued
                                // 16416, or 0.
                                case 37: {
                                    if (Game.keyTapped(1)) queueAction(1);
                                    applyFrameMotion();
                                    boolean comboReady = flagC && hasPendingAction();
                                    if (!isAnimationDone() && (!comboReady || getFrame() != counters[24])) {
                                        break done;
                                    }
                                    if (getAction() == 1) {
                                        setState(102);
                                    } else {
                                        Unit partner;
                                        if ((partner = findNearestSkippingPartner(this)) != null) aimTarget = partner;
                                        if (updateApproach()) {
                                            if (getAction() == 16416) jumpToTarget(68);
                                            else jumpToTarget(0);
                                        } else endAction();
                                    }
                                    clearPendingAction();
                                    break done;
                                }
                                // Landing 38 after the throw jump: when the animation ends the
                                // height is dropped, the last frame motion is applied and the
                                // action ends.
                                case 38:
                                    applyFrameMotion();
                                    if (isAnimationDone()) {
                                        posZ = 0;
                                        movedByFrames = isMovedByFrames();
                                        moveSprite(false, this);
                                        clearVelocity();
                                        endAction();
                                    }
                                    break done;
                                // Attack 39: a combo with action 1 turns and enters 67; any other
                                // ending applies a queued direction to the facing and ends the
                                // action.
                                case 39: {
                                    if (Game.keyDown(4112)) queueAction(4112);
                                    else if (Game.keyDown(8256)) queueAction(8256);
                                    else if (Game.keyTapped(1)) queueAction(1);
                                    applyFrameMotion();
                                    boolean comboReady = flagC && hasPendingAction();
                                    if (!isAnimationDone() && (!comboReady || getFrame() != counters[24])) {
                                        break done;
                                    }
                                    if (getAnimation() == stateAnimations[state][0]) {
                                        if (comboReady) {
                                            if (getAction() == 1) {
                                                turnAround();
                                                setState(67);
                                            } else {
                                                if (getAction() == 4112) enableFlip();
                                                else if (getAction() == 8256) disableFlip();
                                                endAction();
                                            }
                                            clearPendingAction();
                                            break done;
                                        }
                                        if (getAction() == 4112) enableFlip();
                                        else if (getAction() == 8256) disableFlip();
                                        clearPendingAction();
                                        endAction();
                                        break done;
                                    }
                                    clearPendingAction();
                                    endAction();
                                    break done;
                                }
                                // Finishers that share one ending: state-specific effects come
                                // first, then a queued direction sets the facing once the
                                // animation is over. State 82 against a walking target goes to 50
                                // or 53 at random instead.
                                case 40:
                                case 43:
                                case 44:
                                case 50:
                                case 52:
                                case 53:
                                case 67:
                                case 68:
                                case 77:
                                case 82:
                                case 87:
                                case 88:
                                case 92:
                                case 101:
                                case 102:
                                    switch (state) {
                                        case 43:
                                            updateBeam();
                                            break;
                                        case 44:
                                        case 67:
                                        case 101:
                                        case 102:
                                            // States 44, 67, 101 and 102 fire a shot (type 22) at
                                            // anchor 0. A shot that starts inside a zone is
                                            // flagged 160 and released at once.
                                            if (tryAnimation(0)) {
                                                Game.playSound(34);
                                                Unit shot;
                                                (shot = createActor(0, 0, 22, -1, 0, 50, stats[11])).posX = posX + offsets[0];
                                                shot.posY = posY + offsets[1];
                                                shot.setAnimation(10, 1);
                                                // The shot takes the hero's low two unitFlags bits
                                                // in place of its own.
                                                shot.unitFlags &= ~3;
                                                shot.unitFlags |= unitFlags & 3;
                                                shot.updateBox(2);
                                                if (zoneCodeAt(shot.bounds, shot) != 0) {
                                                    shot.setFlags(160);
                                                    shot.release();
                                                }
                                            }
                                            break;
                                        case 82:
                                            // State 82 on an anchor 2 frame plays sound 28 for
                                            // animation 360 (27 otherwise) and spawns a spark at
                                            // the anchor.
                                            if (tryAnimation(2)) {
                                                if (getAnimation() == 360) Game.playSound(28);
                                                else Game.playSound(27);
                                                Unit spark;
                                                (spark = createActor(0, 0, 27, -1, 16, layer + 1, stats[11])).startAnimation(16, 1, true);
                                                spark.posX = posX + offsets[0];
                                                spark.posY = posY + offsets[1];
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    if (Game.keyDown(4112)) queueAction(4112);
                                    else if (Game.keyDown(8256)) queueAction(8256);
                                    applyFrameMotion();
                                    if (!isAnimationDone() && getLoopCount() >= 0) {
                                        break done;
                                    }
                                    // MathUtil.random(0, 100) < 50 chooses between states 50 and
                                    // 53.
                                    if (state == 82 && aimTarget.isWalking()) {
                                        if (MathUtil.random(0, 100) < 50) {
                                            setState(50);
                                        } else {
                                            setState(53);
                                        }
                                        clearPendingAction();
                                        break done;
                                    }
                                    if (getAction() == 4112) enableFlip();
                                    else if (getAction() == 8256) disableFlip();
                                    endAction();
                                    clearPendingAction();
                                    break done;
                                // Upper attack 41: an action is queued only when none is pending.
                                // 17444 queues 16416 and, against a minion not in state 41, also a
                                // direction. At the gate, 4112 or 8256 throws through canThrow and
                                // jumpToTarget(38), 1 goes to 44, and 16416 goes to 42.
                                case 41: {
                                    applyFrameMotion();
                                    if (!hasPendingAction()) {
                                        if (Game.keyTapped(1)) {
                                            queueAction(1);
                                        } else if (Game.keyTapped(17444)) {
                                            queueAction(16416);
                                            if (backupTarget != null && moveCount < 7) {
                                                aimTarget = backupTarget;
                                                backupTarget = null;
                                                setState(76);
                                                break done;
                                            }
                                            if (aimTarget != null && aimTarget.isMinion()
                                                    && (!aimTarget.isMinion() || !aimTarget.isInState(41))) {
                                                if (isFlipped()) queueAction(4112);
                                                else queueAction(8256);
                                            }
                                        } else if (Game.keyTapped(4112) && !isFlipped() || Game.keyTapped(8256) && isFlipped()) {
                                            queueAction(4112);
                                        } else if (Game.keyTapped(4112) && isFlipped() || Game.keyTapped(8256) && !isFlipped()) {
                                            queueAction(8256);
                                        }
                                    }
                                    boolean comboReady = flagC && hasPendingAction();
                                    if (!isAnimationDone() && (!comboReady || getFrame() != counters[24])) {
                                        break done;
                                    }
                                    if (comboReady) {
                                        switch (getAction()) {
                                            case 1:
                                                setState(44);
                                                break;
                                            case 4112:
                                                turnAround();
                                                aimTarget = findNearestSkippingPartner(this);
                                                // A throw needs a free landing spot (canThrow); the
                                                // target gets flag 16 before the jump.
                                                if (canThrow()) {
                                                    aimTarget.setFlags(16);
                                                    jumpToTarget(38);
                                                    break;
                                                }
                                                endAction();
                                                break;
                                            case 8256:
                                                aimTarget = findNearestSkippingPartner(this);
                                                if (canThrow()) {
                                                    aimTarget.setFlags(16);
                                                    jumpToTarget(38);
                                                    break;
                                                }
                                                endAction();
                                                break;
                                            case 16416:
                                                if (backupTarget != null) {
                                                    faceTarget(backupTarget);
                                                    aimTarget = backupTarget;
                                                    backupTarget = null;
                                                }
                                                setState(42);
                                                break;
                                            default:
                                                break;
                                        }
                                        clearPendingAction();
                                        break done;
                                    }
                                    endAction();
                                    break done;
                                }
                                // Attack 42 mirrors 41 without action 1; a queued 16416 goes on to
                                // 43.
                                case 42: {
                                    applyFrameMotion();
                                    if (Game.keyTapped(17444)) {
                                        queueAction(16416);
                                        if (aimTarget != null && aimTarget.isMinion() && !aimTarget.isInState(42)) {
                                            if (isFlipped()) queueAction(4112);
                                            else queueAction(8256);
                                        }
                                    } else if (Game.keyTapped(4112) && !isFlipped() || Game.keyTapped(8256) && isFlipped()) {
                                        queueAction(4112);
                                    } else if (Game.keyTapped(4112) && isFlipped() || Game.keyTapped(8256) && !isFlipped()) {
                                        queueAction(8256);
                                    }
                                    boolean comboReady = flagC && hasPendingAction();
                                    if (!isAnimationDone() && (!comboReady || getFrame() != counters[24])) {
                                        break done;
                                    }
                                    if (comboReady) {
                                        switch (getAction()) {
                                            case 4112:
                                                turnAround();
                                                aimTarget = findNearestSkippingPartner(this);
                                                if (canThrow()) {
                                                    aimTarget.setFlags(16);
                                                    jumpToTarget(38);
                                                    break;
                                                }
                                                endAction();
                                                break;
                                            case 8256:
                                                aimTarget = findNearestSkippingPartner(this);
                                                if (canThrow()) {
                                                    aimTarget.setFlags(16);
                                                    jumpToTarget(38);
                                                    break;
                                                }
                                                endAction();
                                                break;
                                            case 16416:
                                                setState(43);
                                                break;
                                            default:
                                                break;
                                        }
                                        clearPendingAction();
                                        break done;
                                    }
                                    endAction();
                                    break done;
                                }
                                // Attack 45 (entered by handleActionKeys while enemies remain): at
                                // the end a queued direction sets the facing and ends the action.
                                // With nothing queued and a suitable pullable target in range the
                                // hero goes to 47, otherwise to 46.
                                case 45:
                                    applyFrameMotion();
                                    if (Game.keyDown(4112)) queueAction(4112);
                                    else if (Game.keyDown(8256)) queueAction(8256);
                                    else if (!hasPendingAction() && Game.keyHeld(1)) queueAction(1);
                                    if (isAnimationDone()) {
                                        if (getAction() == 4112) {
                                            enableFlip();
                                            clearPendingAction();
                                            endAction();
                                        } else if (getAction() == 8256) {
                                            disableFlip();
                                            clearPendingAction();
                                            endAction();
                                        } else if (!hasPendingAction() && aimTarget != null && !aimTarget.isTargetable()
                                                && (aimTarget.isMinion() || aimTarget.unitType == 15)
                                                && (!aimTarget.isMinion() || aimTarget.isAttackable())
                                                && (aimTarget.unitType != 15 || aimTarget.isBuilding()) && aimTarget.isInAttackRange()
                                                && aimTarget.isWithinStrikeRange()) {
                                            setState(47);
                                        } else {
                                            clearPendingAction();
                                            setState(46);
                                        }
                                    }
                                    break done;
                                // Attack 46 fires a child projectile at anchor 0 through
                                // spawnChild, then ends with the queued facing.
                                case 46:
                                    if (Game.keyDown(4112)) queueAction(4112);
                                    else if (Game.keyDown(8256)) queueAction(8256);
                                    applyFrameMotion();
                                    if (tryAnimation(0)) {
                                        Game.playSound(37);
                                        spawnChild(aimTarget, posX + offsets[0], posY + offsets[1], 14, 7, 0, 80, 0, 30);
                                    }
                                    if (isAnimationDone()) {
                                        if (getAction() == 4112) enableFlip();
                                        else if (getAction() == 8256) disableFlip();
                                        clearPendingAction();
                                        endAction();
                                    }
                                    break done;
                                // Tug 47: once the beam length counters[5] reaches the distance
                                // from counters[0..1] to counters[2..3], a minion target gets
                                // reaction 30/47. When that target is out of bounds, a type 19
                                // gauge unit with stats[14] starting at 50 is shown between the
                                // two: 0 or less ends the tug, and 100 or more pulls the target in
                                // state 79.
                                case 47:
                                    updateBeam();
                                    if (beamActive && aimTarget != null && aimTarget.isMinion()
                                            && counters[5] >= approxDistanceBetween(counters[0], counters[1], counters[2], counters[3])) {
                                        aimTarget.setReaction(30, 47);
                                        if (aimTarget != null && aimTarget.isMinion() && aimTarget.isOutOfBounds()) {
                                            // Both branches show the gauge marker; the first tick
                                            // also creates the gauge unit.
                                            if (overlay != null && overlay.hasFlag(32) && target != null) {
                                                showGauge(21, posX + aimTarget.posX >> 1, posY + scaleForPerspective(this, -33280));
                                            } else {
                                                showGauge(21, posX + aimTarget.posX >> 1, posY + scaleForPerspective(this, -33280));
                                                markOverlayShown();
                                                target = createActor(0, 0, 19, -1, 0, 200, 100);
                                                target.stats[14] = 50;
                                            }
                                            target.posX = posX + aimTarget.posX >> 1;
                                            target.posY = posY + scaleForPerspective(this, -23040);
                                            markOverlayShown();
                                            short gauge;
                                            if ((gauge = target.stats[14]) <= 0) {
                                                aimTarget.setReaction(0, 47);
                                                target.release();
                                                target = null;
                                                releaseOverlay();
                                                endAction();
                                            } else if (gauge >= 100) {
                                                target.release();
                                                target = null;
                                                releaseOverlay();
                                                setDestination(isFlipped() ? posX - 10240 : posX + 10240, posY);
                                                counters[0] = aimTarget.posX;
                                                counters[1] = aimTarget.posY;
                                                aimTarget.setState(78);
                                                Game.playSound(29);
                                                setState(79);
                                            }
                                        }
                                    }
                                    applyFrameMotion();
                                    // The tug keeps waiting while the minion is threatening, not
                                    // held and not walking, or while mask 1 is not held (except
                                    // for a type 15 target whose own target is the stage boss).
                                    // Otherwise the hero sets a destination 10240 ahead and drags
                                    // the target in state 48.
                                    if (aimTarget != null && aimTarget.isMinion() && aimTarget.isThreatening() && !aimTarget.isGrabbed()
                                            && !aimTarget.isWalking() || !Game.keyHeld(1)
                                            && (aimTarget == null || aimTarget.unitType != 15 || aimTarget.target != stageBoss)) {
                                        break done;
                                    }
                                    setDestination(isFlipped() ? posX - 10240 : posX + 10240, posY);
                                    if (aimTarget != null) {
                                        counters[0] = aimTarget.posX;
                                        counters[1] = aimTarget.posY;
                                        Game.playSound(29);
                                        aimTarget.attach(this, aimTarget.posX, aimTarget.posY + aimTarget.posZ, 0);
                                        setState(48);
                                        break done;
                                    }
                                    endAction();
                                    break done;
                                // Drag 48: the target moves toward counters[13], counters[14] at
                                // speed 6400 (scaled) on the longer axis and in proportion on the
                                // other. For example, dx 12800 and dy 3200 give steps of 6400 and
                                // 1600. Within one step it snaps. When the animation ends, the
                                // lift state 69 follows.
                                case 48: {
                                    int speed = scaleForPerspective(this, 6400);
                                    if (aimTarget != null) {
                                        int stepX = 0;
                                        int stepY = 0;
                                        int dx = counters[13] - aimTarget.posX;
                                        int dy = counters[14] - aimTarget.posY;
                                        int absX = MathUtil.abs(dx);
                                        int absY = MathUtil.abs(dy);
                                        if (absX >= absY) {
                                            if (absX > speed) {
                                                stepX = dx > 0 ? speed : -speed;
                                                int scaled = absY * speed / absX;
                                                stepY = dy > 0 ? scaled : -scaled;
                                            } else {
                                                aimTarget.posX = counters[13];
                                                aimTarget.posY = counters[14];
                                            }
                                        } else if (absY > speed) {
                                            stepY = dy > 0 ? speed : -speed;
                                            int scaled = absX * speed / absY;
                                            stepX = dx > 0 ? scaled : -scaled;
                                        } else {
                                            aimTarget.posX = counters[13];
                                            aimTarget.posY = counters[14];
                                        }
                                        aimTarget.setVelocity(stepX, stepY);
                                        aimTarget.move();
                                        aimTarget.clearVelocity();
                                    }
                                    updateBeam();
                                    if (isAnimationDone()) {
                                        setState(69);
                                    }
                                    break done;
                                }
                                // Grab turn 49: at the end, a queued direction with a held minion
                                // that is not in states 26 or 27, not targetable, and in state 51
                                // or within strike range makes that minion the aim, puts it in
                                // state 71 and goes to 72. Otherwise the action ends.
                                case 49:
                                    if (!isFlipped() && Game.keyDown(4112) || isFlipped() && Game.keyDown(8256)) {
                                        queueAction(4112);
                                    } else if (!isFlipped() && Game.keyDown(8256) || isFlipped() && Game.keyDown(4112)) {
                                        queueAction(8256);
                                    }
                                    applyFrameMotion();
                                    if (isAnimationDone()) {
                                        if (getAction() != 4112 && getAction() != 8256) {
                                            endAction();
                                        } else if (target != null && target.isMinion() && !target.isInState(26)
                                                && !target.isInState(27) && !target.isTargetable()
                                                && (target.state == 51 || target.isWithinStrikeRange())) {
                                            aimTarget = target;
                                            aimTarget.setState(71);
                                            setState(72);
                                        } else {
                                            endAction();
                                        }
                                        clearPendingAction();
                                    }
                                    break done;
                                // Beam 72 keeps the beam on and then runs the code of state 51.
                                case 72:
                                    beamActive = true;
                                    updateBeam();
                                    // falls through
                                case 51:
                                    if (!isFlipped() && Game.keyDown(4112) || isFlipped() && Game.keyDown(8256)) {
                                        queueAction(4112);
                                    } else if (!isFlipped() && Game.keyDown(8256) || isFlipped() && Game.keyDown(4112)) {
                                        queueAction(8256);
                                    }
                                    // While the aim is alive in state 71 or 51 the hits repeat: at
                                    // the gate a queued action loops to 72 and turns the target;
                                    // otherwise the hero faces the centre of its bounds and goes
                                    // to 92.
                                    if (aimTarget != null && aimTarget.health > 0 && (aimTarget.isInState(71) || aimTarget.isInState(51))) {
                                        applyFrameMotion();
                                        boolean comboReady = flagC && hasPendingAction();
                                        if (!isAnimationDone() && (!comboReady || getFrame() != counters[24])) {
                                            break done;
                                        }
                                        turnAround();
                                        if (hasPendingAction() && aimTarget != null && aimTarget.health > 0) {
                                            setState(72);
                                            aimTarget.turnAround();
                                        } else {
                                            if (aimTarget != null) {
                                                faceX((aimTarget.bounds[0] + aimTarget.bounds[2]) / 2);
                                            }
                                            setState(92);
                                        }
                                        clearPendingAction();
                                        break done;
                                    }
                                    if (aimTarget != null) {
                                        faceX((aimTarget.bounds[0] + aimTarget.bounds[2]) / 2);
                                    }
                                    setState(92);
                                    break done;
                                // Vault 54 over a target: its three animations are stats[16] - 1,
                                // stats[16] and stats[16] + 1. During the middle one the velocity
                                // is counters[13], counters[14] divided by the frame count (both
                                // axes when stats[18] is 1). For example, 10240 over 8 frames
                                // moves 1280 per tick.
                                case 54: {
                                    if (target == null) {
                                        endAction();
                                        break done;
                                    }
                                    int animation;
                                    if ((animation = getAnimation()) == target.stats[16]) {
                                        int frameCount = getFrameCount();
                                        if (target.stats[18] == 1) {
                                            setVelocity(counters[13] / frameCount, counters[14] / frameCount);
                                        } else if (counters[13] != 0) setVelocity(counters[13] / frameCount, 0);
                                        else setVelocity(0, counters[14] / frameCount);
                                    }
                                    if (Game.keyHeld(16350)) queueAction(16350);
                                    if (isAnimationDone()) {
                                        if (animation == target.stats[16] - 1) {
                                            // The lead-in ends the vault early when the target
                                            // allows it (stats[17] >= 0) and an action is queued;
                                            // otherwise the middle animation starts.
                                            if (target.stats[17] >= 0 && hasPendingAction()) {
                                                clearVelocity();
                                                endAction();
                                            } else {
                                                Game.playSound(29);
                                                setAnimation(target.stats[16], 1);
                                            }
                                        } else if (animation == target.stats[16]) {
                                            move();
                                            clearVelocity();
                                            setAnimation(target.stats[16] + 1, 1);
                                        } else {
                                            // Last part: the landing zone decides. While still in
                                            // state 54, code 0 ends the action and any other code
                                            // enters the fall state 6.
                                            clearVelocity();
                                            updateBox(100);
                                            int hit = dispatchAction(rangeBox, true);
                                            if (state == 54) {
                                                setGroundLevel();
                                                if (hit == 0) endAction();
                                                else setState(6);
                                            }
                                        }
                                    }
                                    break done;
                                }
                                // Jump 55 toward aimTarget, or toward counters[13], counters[14]
                                // without one. The longer axis moves at speed 5120 (scaled) and
                                // the other by its share: dx 20480 and dy 5120 give 4 steps of
                                // 5120 by 1280. With one step or less left, the exact remainder is
                                // taken. On arrival nextState is entered; for 38 the target first
                                // gets status 7.
                                case 55: {
                                    if (!hasPendingAction()) {
                                        if (Game.keyTapped(1)) queueAction(1);
                                        else if (Game.keyTapped(16416)) queueAction(16416);
                                    }
                                    int startX = posX;
                                    int startY = posY;
                                    int destX;
                                    int destY;
                                    if (aimTarget != null) {
                                        // For landing state 38, animation 256 must finish (the
                                        // return waits out the tick) before 192 plays, and the
                                        // destination includes our height.
                                        if (nextState == 38) {
                                            if (getAnimation() == 256) {
                                                if (!isAnimationDone()) {
                                                    return;
                                                }
                                                setAnimation(192, -1);
                                            }
                                            destX = aimTarget.posX;
                                            destY = aimTarget.posY + posZ;
                                        } else {
                                            destX = aimTarget.posX + (counters[13] << 8);
                                            destY = aimTarget.posY;
                                        }
                                    } else {
                                        destX = counters[13];
                                        destY = counters[14];
                                    }
                                    int dx = destX - posX;
                                    int dy = destY - posY;
                                    int absX = MathUtil.abs(dx);
                                    int absY = MathUtil.abs(dy);
                                    // The speed is perspective-scaled so that distant jumps cover
                                    // fewer units per tick.
                                    int speed = scaleForPerspective(this, 5120);
                                    boolean horizontal;
                                    int steps;
                                    if (horizontal = absX >= absY) {
                                        steps = absX / speed;
                                    } else {
                                        steps = absY / speed;
                                    }
                                    boolean arrived = true;
                                    // steps of 1 or less means the remaining gap is used as the
                                    // last velocity, so the jump lands exactly.
                                    if (steps <= 1) {
                                        velX = dx;
                                        velY = dy;
                                    } else {
                                        if (horizontal) {
                                            velX = dx > 0 ? speed : -speed;
                                            velY = dy / steps;
                                        } else {
                                            velY = dy > 0 ? speed : -speed;
                                            velX = dx / steps;
                                        }
                                        arrived = false;
                                    }
                                    int prevX = posX;
                                    int prevY = posY;
                                    setVelocity(velX, velY);
                                    move();
                                    clearVelocity();
                                    updateBox(100);
                                    // blocked means our rangeBox overlaps the target's after the
                                    // move; the move is undone and the jump ends there.
                                    boolean blocked = aimTarget != null && intersects(rangeBox, aimTarget.rangeBox);
                                    if (nextState == 38) {
                                        if (arrived) {
                                            posX = destX;
                                            posY = destY;
                                            if (aimTarget != null) {
                                                aimTarget.clearFlag(16);
                                                aimTarget.applyStatus(7, 100, -1);
                                                setState(38);
                                            } else {
                                                endAction();
                                            }
                                        }
                                        break done;
                                    }
                                    if (!arrived && !blocked) {
                                        break done;
                                    }
                                    if (blocked) {
                                        posX = prevX;
                                        posY = prevY;
                                    }
                                    posZ = 0;
                                    // Arrival without blocking enters nextState. When blocked, or
                                    // when nextState is 0, a queued 16416 starts attack 32 and
                                    // otherwise the action ends.
                                    if (nextState != 0 && !blocked) {
                                        setState(nextState);
                                        break done;
                                    }
                                    if (hasPendingAction() && getAction() == 16416) {
                                        setState(32);
                                        break done;
                                    }
                                    endAction();
                                    break done;
                                }
                                // Dodge 56: at the end the aim is dropped, the action ends and the
                                // hero turns round.
                                case 56:
                                    if (isAnimationDone()) {
                                        aimTarget = null;
                                        endAction();
                                        turnAround();
                                    }
                                    break done;
                                // States 57, 58 and 62 have no tick logic; they wait for other
                                // code to change the state.
                                case 57:
                                case 58:
                                case 62:
                                    break done;
                                // Path 59 along waypoints at speed counters[0] per axis. When the
                                // x step is shorter than full speed the waypoint counts as
                                // reached: an arrival cinematic ends the walk and plays, otherwise
                                // the next waypoint is taken and the rest of the step is spent
                                // toward it. For example, speed 2048 with dx 500 leaves 1548.
                                case 59: {
                                    if (waypoint == null) {
                                        endAction();
                                        break done;
                                    }
                                    int dx = waypoint.x - posX;
                                    int dy = waypoint.y - posY;
                                    int stepX = MathUtil.abs(dx) < counters[0] ? dx : dx > 0 ? counters[0] : -counters[0];
                                    setVelocity(stepX, MathUtil.abs(dy) < counters[0] ? dy : dy > 0 ? counters[0] : -counters[0]);
                                    move();
                                    clearVelocity();
                                    if (MathUtil.abs(stepX) < counters[0]) {
                                        layer = 0;
                                        int cinematic;
                                        if (waypoint.arrivalCinematic >= 0 && (cinematic = Cinematic.indexOf(waypoint.arrivalCinematic)) >= 0) {
                                            layer = 100;
                                            int animation = getAnimation();
                                            endAction();
                                            setAnimation(animation, -1);
                                            (Game.activeMessage = new Cinematic()).play(cinematic);
                                            Game.activeMessage.begin();
                                        } else {
                                            waypoint = SpriteData.findWaypoint(waypoint.nextWaypointId);
                                            if (waypoint == null) {
                                                layer = 100;
                                                endAction();
                                            } else if (MathUtil.abs(stepX) < counters[0]) {
                                                int rest = counters[0] - MathUtil.abs(stepX);
                                                setVelocity(stepX > 0 ? rest : -rest, 0);
                                                move();
                                                clearVelocity();
                                            }
                                        }
                                    }
                                    break done;
                                }
                                // State 60: health stays 0 and the sprite falls 8960 per tick on
                                // layer 201. When the fade colour reaches -16777216, the capture
                                // ends and state 61 starts.
                                case 60:
                                    player.health = 0;
                                    player.layer = 201;
                                    setVelocity(0, 8960);
                                    move();
                                    if (Game.fadeColor == -16777216) {
                                        subPhase = 0;
                                        player.stats[11] = 100;
                                        endCapture();
                                        setState(61);
                                    }
                                    break done;
                                // State 61 by subPhase. Phase 0 shows marker 21 and moves to the
                                // top of the geometry. Phase 1 scrolls down 1280 per tick; between
                                // 7680 and 76800 below the top the marker is offered and a tap of
                                // 1 plays 253, and past the bottom + 5120 the game enters state
                                // 15. Phase 2 rises 8960 per tick and, once above the top,
                                // restores the captured world state or resets the game.
                                case 61:
                                    player.health = 0;
                                    player.layer = 201;
                                    switch (subPhase) {
                                        case 0:
                                            setTarget(21, Game.cameraX + 46080, Game.cameraY + 25600, -1, false);
                                            markOverlayShown();
                                            overlay.layer = 200;
                                            posY = Game.geometryBounds[1];
                                            subPhase = 1;
                                            break done;
                                        case 1:
                                            setVelocity(0, 1280);
                                            move();
                                            if (posY > Game.geometryBounds[3] + 5120) {
                                                Game.setState(15);
                                                break done;
                                            }
                                            if (posY >= Game.geometryBounds[1] + 7680 && posY <= Game.geometryBounds[1] + 76800) {
                                                setTarget(21, Game.cameraX + 46080, Game.cameraY + 25600, -1, false);
                                                markOverlayShown();
                                                overlay.layer = 200;
                                                if (Game.keyTapped(1)) {
                                                    hideOverlay();
                                                    releaseOverlay();
                                                    Game.playSound(37);
                                                    setAnimation(253, 1);
                                                    subPhase = 2;
                                                }
                                                break done;
                                            }
                                            hideOverlay();
                                            break done;
                                        case 2:
                                            if (isAnimationDone()) setAnimation(254, -1);
                                            if (getAnimation() == 254) {
                                                setVelocity(0, -8960);
                                                move();
                                                if (posY < Game.geometryBounds[1]) {
                                                    if (GameSaveData.isStateCaptured()) {
                                                        GameSaveData.restoreWorldState();
                                                    } else {
                                                        Game.resetGame();
                                                    }
                                                }
                                            }
                                            break done;
                                        default:
                                            break done;
                                    }
                                // Dash 64: animations 166 and 167 move by counters[13],
                                // counters[14] per tick between the hit frames, since setState
                                // stores the step there. A 166 dash that meets the aim's rangeBox
                                // stops on its line. Other dash animations use frame motion.
                                case 64:
                                    if (getAnimation() != 166 && getAnimation() != 167) {
                                        applyFrameMotion();
                                    } else if (getFrame() >= counters[11] && getFrame() <= counters[12]) {
                                        setVelocity(counters[13], counters[14]);
                                        if (aimTarget != null) aimTarget.updateBox(100);
                                        if (aimTarget != null && getAnimation() == 166 && intersects(rangeBox, aimTarget.rangeBox)) {
                                            posY = aimTarget.posY;
                                            posZ = 0;
                                            clearVelocity();
                                        } else {
                                            moveSprite(false, this);
                                            clearVelocity();
                                        }
                                    }
                                    if (isAnimationDone()) {
                                        if (aimTarget != null && (aimTarget.isMinion() || aimTarget.isStatic())) {
                                            faceTarget(aimTarget);
                                        }
                                        endAction();
                                    }
                                    break done;
                                case 66:
                                    if (Game.keyDown(4112)) queueAction(4112);
                                    else if (Game.keyDown(8256)) queueAction(8256);
                                    applyFrameMotion();
                                    if (isAnimationDone()) {
                                        if (getAction() == 4112) enableFlip();
                                        else if (getAction() == 8256) disableFlip();
                                        endAction();
                                        clearPendingAction();
                                    }
                                    break done;
                                // Lift 69 has no branch of its own and goes straight to the carry
                                // code.
                                case 69:
                                    break;
                                // Climb 70 on a type 7 target: plays stats[16] - 2, then stats[16]
                                // - 1 while moving toward counters[14] at 10240 (scaled). On
                                // arrival the target is triggered and the player jumps in state 27
                                // to hitDx, hitDy at depth hitDepth.
                                case 70:
                                    if (isAnimationDone() && target.unitType == 7) {
                                        setAnimation(target.stats[16] - 1, -1);
                                    }
                                    if (getAnimation() == target.stats[16] - 1) {
                                        int dy = counters[14] - posY;
                                        int speed = scaleForPerspective(this, 10240);
                                        if (MathUtil.abs(dy) < speed) {
                                            clearVelocity();
                                            posY = counters[14];
                                            target.trigger();
                                            player.clearVelocity();
                                            player.counters[15] = player.stats[11];
                                            player.counters[7] = (short) MathUtil.hitDepth;
                                            player.setDestination(MathUtil.hitDx, MathUtil.hitDy);
                                            Game.playSound(29);
                                            player.setState(27);
                                        } else if (dy < 0) {
                                            setVelocity(0, -speed);
                                            move();
                                        } else {
                                            setVelocity(0, speed);
                                            move();
                                        }
                                    }
                                    break done;
                                case 71:
                                    updateBeam();
                                    if (isAnimationDone()) {
                                        endAction();
                                    }
                                    break done;
                                // State 73: counters[0] shrinks by 10 per tick down to 10. The
                                // sprite slides from the left edge and vertical middle of its
                                // bounds toward the attacker's anchor by (100 - counters[0]) / 90,
                                // so 55 puts it half way. paint draws the hero scaled by
                                // counters[0]; at 10, with the fade black, the game enters state
                                // 15.
                                case 73: {
                                    counters[0] -= 10;
                                    if (counters[0] < 10) counters[0] = 10;
                                    aimTarget.tryAnimation(0);
                                    int anchorX = aimTarget.posX + offsets[0];
                                    int anchorY = aimTarget.posY + offsets[1];
                                    int originX = bounds[0];
                                    int originY = bounds[1] + bounds[3] >> 1;
                                    int spanX = anchorX - originX;
                                    int spanY = anchorY - originY;
                                    int relX = posX - originX;
                                    int relY = posY - originY;
                                    int newX = originX + spanX * (100 - counters[0]) / 90;
                                    int newY = originY + spanY * (100 - counters[0]) / 90;
                                    posX = newX + relX;
                                    posY = newY + relY;
                                    if (counters[0] <= 10 && Game.fadeColor == -16777216) {
                                        Game.setState(15);
                                    }
                                    break done;
                                }
                                // Charge 74: animation 267 loops while mask 16416 is held. On
                                // release, a target farther than 60 (scaled), not targetable, and
                                // either not static or airborne is rushed. Minions and static
                                // units are reached by placing the player beside them, at the x of
                                // the first anchor 1 frame of state 75's animation; other targets
                                // are reached by a jump. Otherwise state 91 follows.
                                case 74:
                                    if (isAnimationDone()) setAnimation(267, -1);
                                    if (!Game.isKeyDown(16416)) {
                                        if (getAnimation() == 267) {
                                            // 61 stands in for the distance when the aim is
                                            // neither a minion nor static, and is compared with
                                            // the scaled 60.
                                            int distance = 61;
                                            if (aimTarget != null && (aimTarget.isMinion() || aimTarget.isStatic())) {
                                                distance = approxDistanceBetween(posX, posY, aimTarget.posX, aimTarget.posY);
                                            }
                                            if (aimTarget != null && !aimTarget.isTargetable() && distance > scaleForPerspective(this, 60)
                                                    && (!aimTarget.isStatic() || aimTarget.isAirborne())) {
                                                if (aimTarget != null && (aimTarget.isMinion() || aimTarget.isStatic())) {
                                                    short animation = stateAnimations[75][0];
                                                    int frameCount = anims.frameCount(animation);
                                                    offsets[0] = 0;
                                                    offsets[1] = 0;
                                                    // Finds the first frame that carries anchor 1 and
                                                    // takes its frame offsets; << 8 turns pixels into
                                                    // position units.
                                                    for (int i2 = 0; i2 < frameCount; i2++) {
                                                        if (anims.getAnchor(anims.frameId(animation, i2), 1, offsets) != null) {
                                                            offsets[0] += anims.frameX(animation, i2);
                                                            offsets[1] += anims.frameY(animation, i2);
                                                            break;
                                                        }
                                                    }
                                                    offsets[0] = offsets[0] << 8;
                                                    offsets[1] = offsets[1] << 8;
                                                    player.posX = isFlipped() ? aimTarget.posX + offsets[0] : aimTarget.posX - offsets[0];
                                                    player.posY = aimTarget.posY;
                                                    if (aimTarget.isStatic()) {
                                                        setState(91);
                                                    } else {
                                                        setState(75);
                                                    }
                                                } else {
                                                    jumpToTarget(75);
                                                }
                                            } else {
                                                setState(91);
                                            }
                                        } else {
                                            endAction();
                                        }
                                    }
                                    break done;
                                // Rush 75: before counters[11], an overlap with the target's
                                // hitBox gives it status 82 with half our power, lasting the
                                // frames left until counters[12]. Up to counters[12] the hero
                                // closes 1/remaining of the gap per tick, so 4 frames left and a
                                // gap of 8000 moves 2000.
                                case 75:
                                    if (aimTarget == null) {
                                        endAction();
                                        return;
                                    }
                                    updateBeam();
                                    if (getFrame() < counters[11]) {
                                        if (!aimTarget.isInState(82) && intersects(attackBox, aimTarget.hitBox)) {
                                            aimTarget.applyStatus(82, getPower() / 2, counters[12] - getFrame());
                                        }
                                    } else if (getFrame() <= counters[12]) {
                                        if (getFrame() == counters[12]) {
                                            Game.playSound(34);
                                        }
                                        int remaining = counters[12] - getFrame() + 1;
                                        int dx = aimTarget.posX - posX;
                                        int dy = aimTarget.posY - posY;
                                        posX += dx / remaining;
                                        posY += dy / remaining;
                                    }
                                    if (isAnimationDone()) {
                                        // The fire state of key 16416 is cleared before the action
                                        // ends.
                                        Game.clearFireKeys(16416);
                                        endAction();
                                    }
                                    break done;
                                // Switch 76: spawns a spark on the anchor 0 frame, then finishes
                                // like the wait states.
                                case 76:
                                    if (tryAnimation(0)) {
                                        Unit spark;
                                        (spark = createActor(0, 0, 27, -1, MathUtil.random(14, 16), 200, stats[11])).posX = posX + offsets[0];
                                        spark.posY = posY + offsets[1];
                                        spark.unitFlags = unitFlags | 0x100 | 0x200 | 0x40;
                                        spark.startAnimation(spark.getAnimation(), 1, true);
                                    }
                                    break finishAnimation;
                                // Held minion 78: taps queue an action, and the held unit must
                                // still have an order. Once the animation is done (or 228 is
                                // looping), 1028 goes to 50, 2304 to 53, and a direction or 16416
                                // to 49, with 4112 turning first.
                                case 78:
                                    if (Game.keyTapped(16416)) queueAction(16416);
                                    else if (Game.keyTapped(1028)) queueAction(1028);
                                    else if (!isFlipped() && Game.keyTapped(4112) || isFlipped() && Game.keyTapped(8256)) {
                                        queueAction(4112);
                                    } else if (!isFlipped() && Game.keyTapped(8256) || isFlipped() && Game.keyTapped(4112)) {
                                        queueAction(8256);
                                    } else if (Game.keyTapped(2304)) queueAction(2304);
                                    if (target.isMinion() && !target.hasPendingOrder()) {
                                        endAction();
                                        break done;
                                    }
                                    if (!isAnimationDone() && getAnimation() != 228) {
                                        break done;
                                    }
                                    setAnimation(228, -1);
                                    switch (getAction()) {
                                        case 1028:
                                            setState(50);
                                            break;
                                        case 2304:
                                            setState(53);
                                            break;
                                        case 4112:
                                            turnAround();
                                            // falls through
                                        case 8256:
                                            setState(49);
                                            break;
                                        case 16416:
                                            setState(49);
                                            break;
                                        default:
                                            break;
                                    }
                                    clearPendingAction();
                                    break done;
                                // Pull-in 79 on target: until frame counters[11] the target covers
                                // gap / counters[11] per tick toward anchor 0; until counters[12]
                                // it is held there; after that, a frame without the anchor
                                // releases it.
                                case 79: {
                                    int holdX = posX;
                                    int holdY = posY;
                                    if (tryAnimation(0)) {
                                        holdX += offsets[0];
                                        holdY += offsets[1];
                                    } else {
                                        offsets[0] = 0;
                                        offsets[1] = 0;
                                    }
                                    if (getFrame() < counters[11]) {
                                        int stepX = (holdX - target.posX) / counters[11];
                                        int stepY = (holdY - target.posY) / counters[11];
                                        target.setVelocity(stepX, stepY);
                                        target.move();
                                        target.clearVelocity();
                                        updateBeamTo(target);
                                    } else if (getFrame() < counters[12]) {
                                        beamActive = false;
                                        target.layer = layer + 1;
                                        target.posX = holdX;
                                        target.posY = holdY;
                                    } else if (offsets[0] == 0 && offsets[1] == 0 && target != null) {
                                        releaseHeld();
                                        target = null;
                                    }
                                    if (isAnimationDone()) {
                                        if (target != null) {
                                            releaseHeld();
                                            target = null;
                                        }
                                        endAction();
                                    }
                                    break done;
                                }
                                // Struggle 80 and 81: a gauge unit starting at 10 is shown above
                                // us. Below 10 it is reset to 10 and state 80 is entered; at 100
                                // or more it is released and the hero goes to 82; otherwise the
                                // hero stays in 81.
                                case 80:
                                case 81: {
                                    if (overlay != null && overlay.hasFlag(32) && target != null) {
                                        showGauge(26, posX, posY + scaleForPerspective(this, -33280));
                                    } else {
                                        showGauge(26, posX, posY + scaleForPerspective(this, -33280));
                                        markOverlayShown();
                                        target = createActor(0, 0, 19, -1, 0, 200, 100);
                                        target.stats[14] = 10;
                                    }
                                    target.posX = posX;
                                    target.posY = posY + scaleForPerspective(this, -23040);
                                    markOverlayShown();
                                    short gauge;
                                    if ((gauge = target.stats[14]) < 10) {
                                        target.stats[14] = 10;
                                        setState(80);
                                        break done;
                                    }
                                    if (gauge >= 100) {
                                        target.release();
                                        target = null;
                                        releaseOverlay();
                                        setState(82);
                                        break done;
                                    }
                                    setState(81);
                                    break done;
                                }
                                // Throw 83 on a type 15 target. Between the hit frames the target
                                // is pulled toward anchor 0 by gap / duration per tick, and at
                                // counters[11] + 2 it plays stats[6] + 1. From counters[12] it
                                // plays stats[6] + 2 and is released on a frame without the
                                // anchor.
                                case 83:
                                    if (target != null && target.unitType == 15) {
                                        int holdX = posX;
                                        int holdY = posY;
                                        if (tryAnimation(0)) {
                                            holdX += offsets[0];
                                            holdY += offsets[1];
                                        } else {
                                            offsets[0] = 0;
                                            offsets[1] = 0;
                                        }
                                        if (getFrame() >= counters[11] && getFrame() < counters[12]) {
                                            if (target.unitType == 15 && getFrame() == counters[11] + 2) {
                                                target.setAnimation(target.stats[6] + 1, -1);
                                            }
                                            int duration = counters[12] - counters[11];
                                            int stepX = (holdX - target.posX) / duration;
                                            int stepY = (holdY - target.posY) / duration;
                                            target.setVelocity(stepX, stepY);
                                            target.move();
                                            target.clearVelocity();
                                            updateBeamTo(target);
                                        } else if (target != null && getFrame() >= counters[12]) {
                                            beamActive = false;
                                            target.setAnimation(target.stats[6] + 2, -1);
                                            if (offsets[0] == 0 && offsets[1] == 0) {
                                                target.setFlags(2048);
                                                if (aimTarget == null || aimTarget == target) {
                                                    aimTarget = findTarget(this, true);
                                                }
                                                // makeCarried(false) re-types the held unit before
                                                // release, and auxUnit is cleared if it still points
                                                // to it.
                                                makeCarried(false);
                                                releaseHeld();
                                                if (auxUnit == target) {
                                                    auxUnit = null;
                                                }
                                                target = null;
                                            } else {
                                                target.posX = holdX;
                                                target.posY = holdY;
                                            }
                                        }
                                        if (isAnimationDone()) {
                                            if (target != null) {
                                                target.setFlags(2048);
                                                if (aimTarget == null || aimTarget == target) {
                                                    aimTarget = findTarget(this, true);
                                                }
                                                makeCarried(false);
                                                releaseHeld();
                                                if (auxUnit == target) {
                                                    auxUnit = null;
                                                }
                                                target = null;
                                            }
                                            endAction();
                                        }
                                        break done;
                                    }
                                    endAction();
                                    break done;
                                case 85:
                                    applyFrameMotion();
                                    updateBeam();
                                    if (isAnimationDone()) {
                                        setState(86);
                                    }
                                    break done;
                                // Gauge 86 (after 85): starts at 50 and follows the overlay's x. 0
                                // or less leads to 88 and 100 or more to 87; both drop the beam
                                // and the aim.
                                case 86: {
                                    if (overlay != null && overlay.hasFlag(32) && target != null) {
                                        showGauge(26, posX, posY + scaleForPerspective(this, -33280));
                                    } else {
                                        showGauge(26, posX, posY + scaleForPerspective(this, -33280));
                                        markOverlayShown();
                                        target = createActor(0, 0, 19, -1, 0, 200, 100);
                                        target.stats[14] = 50;
                                    }
                                    markOverlayShown();
                                    target.posX = overlay.posX;
                                    target.posY = posY + scaleForPerspective(this, -23040);
                                    updateBeam();
                                    short gauge;
                                    if ((gauge = target.stats[14]) <= 0) {
                                        target.release();
                                        target = null;
                                        beamActive = false;
                                        aimTarget = null;
                                        releaseOverlay();
                                        setState(88);
                                        break done;
                                    }
                                    if (gauge >= 100) {
                                        target.release();
                                        target = null;
                                        beamActive = false;
                                        aimTarget = null;
                                        releaseOverlay();
                                        setState(87);
                                    }
                                    break done;
                                }
                                // Transfer 89: between the hit frames, the target's depth closes
                                // toward ours and our position closes toward the target's anchor,
                                // by 1/remaining of the gap per tick. The leader moves four times
                                // as far and is released once it is outside the geometry. Chained
                                // units (target, target.target and so on) close in on the previous
                                // unit's counters[2] depth.
                                case 89:
                                    if (aimTarget != null) {
                                        target = aimTarget.target;
                                        if (target != null) {
                                            target.clearFlag(96);
                                        }
                                    }
                                    if (getFrame() >= counters[11] && getFrame() < counters[12]) {
                                        int remaining = counters[12] - getFrame();
                                        int depthDelta = stats[11] - aimTarget.stats[11];
                                        aimTarget.stats[11] += depthDelta / remaining;
                                        aimTarget.tryAnimation(1);
                                        if (aimTarget.stats[4] == 43) {
                                            // An aim whose stats[4] is 43 uses the fixed anchor
                                            // -47, -157 in place of its frame anchor.
                                            offsets[0] = -47;
                                            offsets[1] = -157;
                                            adjustOffsets(2);
                                        }
                                        int dx = posX - aimTarget.posX - offsets[0];
                                        int dy = posY - aimTarget.posY - offsets[1];
                                        int stepX = dx / remaining;
                                        int stepY = dy / remaining;
                                        posX -= stepX;
                                        posY -= stepY;
                                        if (leader != null) {
                                            leader.posX += stepX << 2;
                                            leader.posY += stepY << 2;
                                            leader.layer = layer + 1;
                                            leader.stats[11] += depthDelta / remaining << 2;
                                            if (!intersects(leader.bounds, Game.geometryBounds)) {
                                                leader.release();
                                                leader = null;
                                            }
                                        }
                                        Unit previous = aimTarget;
                                        for (Unit link = target; link != null; link = link.target) {
                                            int linkDelta = previous.counters[2] - link.stats[11];
                                            link.stats[11] += linkDelta / remaining;
                                            previous = link;
                                        }
                                    } else if (getFrame() == counters[12]) {
                                        if (leader != null) {
                                            leader.release();
                                            leader = null;
                                        }
                                        aimTarget.stats[11] = stats[11];
                                        aimTarget.tryAnimation(1);
                                        if (aimTarget.stats[4] == 43) {
                                            offsets[0] = -47;
                                            offsets[1] = -157;
                                            adjustOffsets(2);
                                        }
                                        posX = aimTarget.posX + offsets[0];
                                        posY = aimTarget.posY + offsets[1];
                                        Unit previous = aimTarget;
                                        Unit link = target;
                                        int steps = 0;
                                        short carried = 100;
                                        for (; link != null; link = link.target) {
                                            short linkDepth = link.stats[11];
                                            link.stats[11] = (short) previous.counters[2];
                                            previous.counters[2] = carried;
                                            carried = linkDepth;
                                            previous = link;
                                        }
                                    }
                                    updateBeam();
                                    // At the end, the target becomes leader one layer below us,
                                    // and the next unit in the chain becomes the aim two layers
                                    // below.
                                    if (isAnimationDone()) {
                                        leader = aimTarget;
                                        leader.layer = layer - 1;
                                        aimTarget = target;
                                        if (aimTarget != null) {
                                            aimTarget.layer = layer - 2;
                                        }
                                        endAction();
                                    }
                                    break done;
                                // Follow 90: moves toward the leader's anchor by (dest - pos) /
                                // duration per tick between the hit frames, then snaps, drops body
                                // and finishes in state 7.
                                case 90: {
                                    int duration = counters[12] - counters[11];
                                    leader.tryAnimation(1);
                                    if (leader.stats != null && leader.stats[4] == 43) {
                                        offsets[0] = -47;
                                        offsets[1] = -157;
                                        adjustOffsets(2);
                                    }
                                    int destX = leader.posX + offsets[0];
                                    int destY = leader.posY + offsets[1];
                                    if (getFrame() >= counters[11] && getFrame() < counters[12]) {
                                        setVelocity((destX - posX) / duration, (destY - posY) / duration);
                                        move();
                                        clearVelocity();
                                    }
                                    if (isAnimationDone()) {
                                        posX = destX;
                                        posY = destY;
                                        body = null;
                                        setState(7);
                                    }
                                    break done;
                                }
                                // Wait 93: the overlay hides and a type 7001 target is released.
                                // While a type 24 stage boss is outside its state 1, the wait goes
                                // on.
                                case 93:
                                    hideOverlay();
                                    if (target != null && target.unitType == 7001) {
                                        target.release();
                                        target = null;
                                    }
                                    if (stageBoss != null && stageBoss.unitType == 24 && !stageBoss.isInState(1)) {
                                        break done;
                                    }
                                    endAction();
                                    break done;
                                // Boss struggle 94: the frame stays at 0 until the stage boss is
                                // in state 6, and the boss's state 5 ends the struggle. A gauge
                                // from 10 drives the frame: below 10 the boss deals 350 damage,
                                // 100 or more goes to 95, and otherwise frame = gauge * lastFrame
                                // / 100 (50 with 9 frames gives frame 4).
                                case 94: {
                                    if (stageBoss == null) {
                                        endAction();
                                        break done;
                                    }
                                    if (stageBoss.isInState(5)) {
                                        if (target != null) {
                                            target.release();
                                            target = null;
                                        }
                                        releaseOverlay();
                                        endAction();
                                        break done;
                                    }
                                    if (!stageBoss.isInState(6)) {
                                        setFrame(0);
                                        break done;
                                    }
                                    if (overlay != null && overlay.hasFlag(32) && target != null) {
                                        showGauge(26, posX, posY + scaleForPerspective(this, -33280));
                                    } else {
                                        showGauge(26, posX, posY + scaleForPerspective(this, -33280));
                                        markOverlayShown();
                                        target = createActor(0, 0, 19, -1, 0, 200, 100);
                                        target.stats[14] = 10;
                                    }
                                    target.posX = posX;
                                    target.posY = posY + scaleForPerspective(this, -23040);
                                    markOverlayShown();
                                    int lastFrame = getFrameCount() - 1;
                                    short gauge;
                                    if ((gauge = target.stats[14]) < 10) {
                                        setFrame(0);
                                        applyDamage(350, stageBoss);
                                        break done;
                                    }
                                    if (gauge >= 100) {
                                        setFrame(lastFrame);
                                        target.release();
                                        target = null;
                                        releaseOverlay();
                                        setState(95);
                                        break done;
                                    }
                                    setFrame(gauge * lastFrame / 100);
                                    break done;
                                }
                                // State 96 loops its table animation and shows a gauge from 50; at
                                // 100 or more it goes to 97.
                                case 96:
                                    if (isAnimationDone()) {
                                        setAnimation(stateAnimations[state][0], stateAnimations[state][1]);
                                    }
                                    if (getAnimation() == stateAnimations[state][0]) {
                                        if (overlay != null && overlay.hasFlag(32) && target != null) {
                                            showGauge(26, posX, posY + scaleForPerspective(this, -33280));
                                        } else {
                                            showGauge(26, posX, posY + scaleForPerspective(this, -33280));
                                            markOverlayShown();
                                            target = createActor(0, 0, 19, -1, 0, 200, 100);
                                            target.stats[14] = 50;
                                        }
                                        target.posX = posX;
                                        target.posY = posY + scaleForPerspective(this, -23040);
                                        markOverlayShown();
                                        short gauge;
                                        if ((gauge = target.stats[14]) >= 100) {
                                            target.release();
                                            target = null;
                                            releaseOverlay();
                                            setState(97);
                                        }
                                    }
                                    break done;
                                // Moves 98 and 100 travel by their frames with the beam; 98 leads
                                // to 99, and 100 ends the action.
                                case 98:
                                case 100:
                                    movedByFrames = true;
                                    applyFrameMotion();
                                    moveSprite(isWalkMove(), this);
                                    clearVelocity();
                                    updateBeam();
                                    if (isAnimationDone()) {
                                        if (state == 98) {
                                            setState(99);
                                        } else {
                                            endAction();
                                        }
                                    }
                                    break done;
                                // Contest 99: once the beam reaches the aim, the aim's state
                                // steers. In 21 it drops its overlay and goes to 22. In 23 a gauge
                                // from 50 runs: 0 or less sends the aim to 24 and us to 92, 100 or
                                // more sends it to 25 and us to 100. Other states end the action
                                // and return.
                                case 99:
                                    if (aimTarget == null) {
                                        endAction();
                                        break done;
                                    }
                                    updateBeam();
                                    if (beamActive && counters[5] >= approxDistanceBetween(counters[0], counters[1], counters[2], counters[3])) {
                                        switch (aimTarget.state) {
                                            case 21:
                                                aimTarget.releaseOverlay();
                                                aimTarget.setState(22);
                                                break;
                                            case 22:
                                                break;
                                            case 23: {
                                                if (overlay != null && overlay.hasFlag(32) && target != null) {
                                                    showGauge(26, posX + aimTarget.posX >> 1, posY + scaleForPerspective(this, -33280));
                                                } else {
                                                    showGauge(26, posX + aimTarget.posX >> 1, posY + scaleForPerspective(this, -33280));
                                                    markOverlayShown();
                                                    target = createActor(0, 0, 19, -1, 0, 200, 100);
                                                    target.stats[14] = 50;
                                                }
                                                target.posX = posX + aimTarget.posX >> 1;
                                                target.posY = posY + scaleForPerspective(this, -23040);
                                                markOverlayShown();
                                                short gauge;
                                                if ((gauge = target.stats[14]) <= 0) {
                                                    aimTarget.setState(24);
                                                    target.release();
                                                    target = null;
                                                    releaseOverlay();
                                                    setState(92);
                                                    break;
                                                }
                                                if (gauge >= 100) {
                                                    Game.playSound(29);
                                                    aimTarget.setState(25);
                                                    target.release();
                                                    target = null;
                                                    releaseOverlay();
                                                    setState(100);
                                                }
                                                break;
                                            }
                                            default:
                                                endAction();
                                                return;
                                        }
                                    }
                                    break done;
                                // Free attack 103 (busy is false when no enemies, leader or
                                // attackable boss remain). The beam starts at anchor 0 toward a
                                // point 30720 ahead and 81920 above the geometry top. When not
                                // busy, a queued 1 at the combo frame, with rangeBox inside
                                // cameraBounds, switches between 397 and 398. At the end the hero
                                // is nudged 2560 and the action ends.
                                case 103: {
                                    boolean busy = !(activeEnemyCount <= 0 && queuedEnemyCount <= 0 && spawningEnemyCount <= 0 && leader == null
                                            && (stageBoss == null || !stageBoss.canBeAttacked()));
                                    flagE = true;
                                    movedByFrames = true;
                                    applyFrameMotion();
                                    int startX = posX;
                                    moveSprite(false, this);
                                    // A move that was blocked (velocity set but posX unchanged)
                                    // clears the queued action.
                                    if (velX != 0 && startX == posX) {
                                        clearPendingAction();
                                    }
                                    clearVelocity();
                                    if (getFrame() == 2) {
                                        Game.playSound(29);
                                    }
                                    if (startX != posX && Game.keyTapped(1)) {
                                        queueAction(1);
                                    }
                                    if (beamActive) {
                                        counters[5] += 50;
                                    } else if (tryAnimation(0)) {
                                        Game.playSound(37);
                                        counters[0] = posX + offsets[0];
                                        counters[1] = posY + offsets[1];
                                        counters[2] = isFlipped() ? posX - 30720 : posX + 30720;
                                        counters[3] = Game.geometryBounds[1] - 81920;
                                        counters[4] = MathUtil.atan2(counters[2] - counters[0], counters[3] - counters[1]);
                                        counters[5] = 50;
                                        beamActive = true;
                                        counters[28] = 0;
                                    }
                                    if (!busy && getAction() == 1 && getFrame() == counters[24] && rangeBox[0] > cameraBounds[0]
                                            && rangeBox[2] < cameraBounds[2]) {
                                        clearPendingAction();
                                        beamActive = false;
                                        if (getAnimation() == 397) {
                                            setAnimation(398, 1);
                                        } else {
                                            setAnimation(397, 1);
                                        }
                                        findComboFrame();
                                    }
                                    if (isAnimationDone()) {
                                        clearPendingAction();
                                        moveTowards(isFlipped() ? 2560 : -2560, 0, stats[11], true);
                                        posX += MathUtil.hitDx;
                                        posY += MathUtil.hitDy;
                                        endAction();
                                    }
                                    break done;
                                }
                                // Gauge 104 with the aim: 0 or less puts the aim in 12 and us in
                                // 109; 100 or more puts it in 11 and us in 108.
                                case 104:
                                    if (isAnimationDone()) {
                                        setAnimation(412, -1);
                                    }
                                    if (getAnimation() == 412) {
                                        if (overlay != null && overlay.hasFlag(32) && target != null) {
                                            showGauge(62, posX + aimTarget.posX >> 1, posY + scaleForPerspective(this, -33280));
                                        } else {
                                            showGauge(62, posX + aimTarget.posX >> 1, posY + scaleForPerspective(this, -33280));
                                            markOverlayShown();
                                            target = createActor(0, 0, 19, -1, 0, 200, 100);
                                            target.stats[14] = 50;
                                        }
                                        target.posX = posX + aimTarget.posX >> 1;
                                        target.posY = posY + scaleForPerspective(this, -23040);
                                        markOverlayShown();
                                        short gauge;
                                        if ((gauge = target.stats[14]) <= 0) {
                                            aimTarget.setState(12);
                                            target.release();
                                            target = null;
                                            releaseOverlay();
                                            setState(109);
                                        } else if (gauge >= 100) {
                                            aimTarget.setState(11);
                                            target.release();
                                            target = null;
                                            releaseOverlay();
                                            setState(108);
                                        }
                                    }
                                    break done;
                                // Home-in 105 and 106: moves toward the aim (with its anchor 0 x
                                // offset) along atan2, at cos * 30 and sin * 30. Within 30 it
                                // snaps. Then 105 sets the aim to 13 and us to 110, while 106 sets
                                // it to 14, us to 111, and applies 400 damage to the hero with the
                                // aim as attacker.
                                case 105:
                                case 106: {
                                    if (aimTarget == null) {
                                        endAction();
                                        break done;
                                    }
                                    int destX = aimTarget.posX;
                                    int destY = aimTarget.posY;
                                    if (aimTarget.tryAnimation(0)) {
                                        destX += offsets[0];
                                    }
                                    if (approxDistanceBetween(destX, destY, posX, posY) < 30) {
                                        posX = destX;
                                        posY = destY;
                                        if (state == 105) {
                                            aimTarget.setState(13);
                                            setState(110);
                                            break done;
                                        }
                                        aimTarget.setState(14);
                                        setState(111);
                                        applyDamage(400, aimTarget);
                                        break done;
                                    }
                                    int angle = MathUtil.atan2(destX - posX, destY - posY);
                                    velX = MathUtil.cos(angle) * 30;
                                    velY = MathUtil.sin(angle) * 30;
                                    move();
                                    clearVelocity();
                                    break done;
                                }
                                // Wait 107 until the stage boss, if there is one, is back in state
                                // 0 or 1.
                                case 107:
                                    if (stageBoss != null && !stageBoss.isInState(1) && !stageBoss.isInState(0)) {
                                        break done;
                                    }
                                    endAction();
                                    break done;
                                // Moves 108 to 111 travel by their frames; 108 goes to 105, 109 to
                                // 106, and the others end the action.
                                case 108:
                                case 109:
                                case 110:
                                case 111:
                                    movedByFrames = true;
                                    applyFrameMotion();
                                    moveSprite(isWalkMove(), this);
                                    clearVelocity();
                                    if (isAnimationDone()) {
                                        if (state == 108) setState(105);
                                        else if (state == 109) setState(106);
                                        else endAction();
                                    }
                                    break done;
                                // Any state without a case falls back to idle.
                                default:
                                    break toIdle;
                            }
                            // states 19 and 69 carry the grabbed unit towards the hold point
                            if (aimTarget != null && (aimTarget.unitType == 15 || aimTarget.isMinion())) {
                                // A carried minion is held in state 48 during the lift.
                                if (aimTarget.isMinion()) {
                                    aimTarget.setState(48);
                                }
                                int frame;
                                // From hit frame counters[11], state 69 holds the unit at anchor
                                // 0. State 19 instead pulls it by elapsed / duration of the gap
                                // and raises its depth toward 100 by 1/(duration - elapsed + 1) of
                                // the difference, so depth 40 with duration 10 at elapsed 0 gains
                                // 60/11 = 5.
                                if (!aimTarget.isStatic() && (frame = getFrame()) >= counters[11] && aimTarget != null) {
                                    if (frame == counters[11]) {
                                        Game.playSound(29);
                                    }
                                    int elapsed = frame - counters[11];
                                    int duration = counters[12] - counters[11];
                                    int holdX = posX;
                                    int holdY = posY;
                                    if (tryAnimation(0)) {
                                        holdX += offsets[0];
                                        holdY += offsets[1];
                                    }
                                    if (state == 69) {
                                        aimTarget.tryAnimation(0);
                                        aimTarget.posX = holdX - offsets[0];
                                        aimTarget.posY = holdY - offsets[1];
                                    } else {
                                        aimTarget.tryAnimation(0);
                                        int dx = holdX - (aimTarget.posX + offsets[0]);
                                        int dy = holdY - (aimTarget.posY + offsets[1]);
                                        if (duration <= 0) {
                                            duration = 1;
                                        }
                                        aimTarget.setVelocity(dx * elapsed / duration, dy * elapsed / duration);
                                        aimTarget.stats[11] += (short) ((100 - aimTarget.stats[11]) / (duration - elapsed + 1));
                                        aimTarget.move();
                                    }
                                }
                                // When the lift ends, a static unit ends the action. Otherwise the
                                // unit is placed at anchor 0 with height -offsets[1], becomes the
                                // held target, and the hero holds it in state 20.
                                if (isAnimationDone()) {
                                    if (aimTarget.isStatic()) {
                                        endAction();
                                    } else {
                                        resetScale();
                                        int holdX = posX;
                                        int holdY = posY;
                                        if (tryAnimation(0)) {
                                            holdX += offsets[0];
                                            holdY += offsets[1];
                                        }
                                        aimTarget.tryAnimation(0);
                                        aimTarget.posX = holdX - offsets[0];
                                        aimTarget.posY = holdY;
                                        aimTarget.posZ = -offsets[1];
                                        beamActive = false;
                                        target = aimTarget;
                                        if (target.isMinion()) {
                                            target.setReaction(30, 48);
                                        }
                                        aimTarget.setFlags(2048);
                                        aimTarget = null;
                                        setState(20);
                                    }
                                }
                                break done;
                            }
                            endAction();
                            break done;
                        }
                        // finishAnimation: stop moving and end the action once the animation is
                        // done.
                        clearVelocity();
                        if (isAnimationDone()) {
                            endAction();
                        }
                        break done;
                    }
                    // toIdle: enter idle before the shared movement.
                    setState(0);
                }
                // shared per-tick movement and hitbox refresh
                if (counters[27] != 0) {
                    // Forced walking sets the facing from the sign of counters[27].
                    if (counters[27] > 0) {
                        disableFlip();
                    } else {
                        enableFlip();
                    }
                }
                if (velX == 0) {
                    isFlipped();
                } else {
                    int vx = velX;
                }
                // counters[30] is cleared per tick; startDash, walkByKeys and updateApproach2 read
                // it.
                counters[30] = 0;
                // The sprite moves by the velocity the state left, with walk movement for forced
                // walking and state 2.
                movedByFrames = isMovedByFrames();
                moveSprite(isWalkMove(), this);
                clearVelocity();
                // Boxes are refreshed after moving (2, 100, 0, 1, 99) so the next tick's overlap
                // tests see the new position.
                updateBox(2);
                updateBox(100);
                updateBox(0);
                updateBox(1);
                updateBox(99);
                // finished is cleared at the end of the shared step.
                finished = false;
                return;
            }
            return;
        }
        timer += Game.frameDelta;
    }

    /**
     * Turns the zone code under zoneBox into a state and returns the code. 8 enters 60, 4 enters
     * 12, 3 enters 10, 1 and 2 enter 8 (1 flips the sprite), and 0 enters 7; each does nothing
     * when the hero is already in that zone's states. With keepState, code 0 keeps the state
     * unless child is set. Other codes change nothing. The zone states take focus as child.
     */
    public final int dispatchAction(int[] zoneBox, boolean keepState) {
        int zoneCode;
        switch (zoneCode = Unit.zoneCodeAt(zoneBox, this)) {
            case 8: {
                this.clearVelocity();
                this.child = null;
                this.setState(60);
                break;
            }
            case 4: {
                if (this.isRangedUnit()) break;
                this.clearVelocity();
                this.child = this.focus;
                this.setState(12);
                break;
            }
            case 3: {
                if (this.drawSprite()) break;
                this.child = this.focus;
                this.setState(10);
                break;
            }
            case 2: 
            case 1: {
                if (this.moveScaled()) break;
                this.child = this.focus;
                this.setFlipped(zoneCode == 1);
                this.setState(8);
                break;
            }
            case 0: {
                // Code 0 adopts a type 26 focus as leader when no leader is set.
                if (this.leader == null && this.focus != null && this.focus.unitType == 26) {
                    this.leader = this.focus;
                }
                if (keepState && this.child == null) break;
                this.clearVelocity();
                this.child = null;
                this.setState(7);
                break;
            }
        }
        return zoneCode;
    }

    /**
     * Dash on a held direction: 1028 plays 168, 2304 plays 169, and the side keys play 165 or 166
     * by facing, all in state 64. It needs no forced walk, counters[30] not 1, and either active
     * enemies or an attackable stage boss.
     */
    private boolean startDash() {
        if (counters[27] != 0 || counters[30] == 1) {
            return false;
        }
        if (stageBoss == null || !stageBoss.canBeAttacked()) {
            if (activeEnemyCount <= 0) {
                return false;
            }
        }
        if (Game.keyHeld(1028)) {
            this.setAnimation(168, 1);
            this.setState(64);
            return true;
        }
        if (Game.keyHeld(2304)) {
            this.setAnimation(169, 1);
            this.setState(64);
            return true;
        }
        if (Game.keyHeld(4112)) {
            this.setAnimation(this.isFlipped() ? 166 : 165, 1);
            this.setState(64);
            return true;
        }
        if (Game.keyHeld(8256)) {
            this.setAnimation(this.isFlipped() ? 165 : 166, 1);
            this.setState(64);
            return true;
        }
        return false;
    }

    /**
     * Fires the special chosen in GameSaveData.chosenSpecial once the game has started and run 240
     * ticks, the state allows it, mask 65536 was just pressed, no forced walk is set and behavior
     * is null. Specials 2, 5 and 8 cost lookupStat(23, 1), lookupStat(1, 1) and lookupStat(36, 1):
     * 400, 800 and 600. Energy is clamped at 0, and cheat 10 fires it whatever the energy.
     */
    private boolean tryUseSpecial() {
        if (!(Game.gameStarted && Game.gameTicks >= 240 && this.canStartSpecial())) {
            return false;
        }
        if (!Game.isKeyPressedNow(65536) || counters[27] != 0 || this.behavior != null) {
            return false;
        }
        // The selected skill is used if it is free or enough points are left to pay for it
        if (Game.cheatEnabled[10] || GameSaveData.chosenSpecial == 2 && GameSaveData.specialEnergy >= PlayerCharacter.lookupStat(23, 1) || GameSaveData.chosenSpecial == 5 && GameSaveData.specialEnergy >= PlayerCharacter.lookupStat(1, 1) || GameSaveData.chosenSpecial == 8 && GameSaveData.specialEnergy >= PlayerCharacter.lookupStat(36, 1)) {
            this.resetActions();
            Game.playSound(46);
            this.armed = true;
            // The current layer is saved in stats[9] so that states 1 and 24 can restore it.
            this.stats[9] = (short)this.layer;
            if (GameSaveData.chosenSpecial == 2) {
                GameSaveData.specialEnergy = MathUtil.max(GameSaveData.specialEnergy - PlayerCharacter.lookupStat(23, 1), 0);
                this.setState(23);
            } else if (GameSaveData.chosenSpecial == 5) {
                GameSaveData.specialEnergy = MathUtil.max(GameSaveData.specialEnergy - PlayerCharacter.lookupStat(1, 1), 0);
                this.setState(1);
            } else {
                GameSaveData.specialEnergy = MathUtil.max(GameSaveData.specialEnergy - PlayerCharacter.lookupStat(36, 1), 0);
                this.setState(36);
            }
            return true;
        }
        return false;
    }

    /**
     * Handles the action keys in order: the special; mask 16416 held (walk to a type 40 target,
     * the charge 74 with perk 6, or a backup switch); a short release of 16416 for the normal
     * attack; a fresh side key toward a close partner for a dodge; and a press of mask 1 for
     * climbs, pulls, lifts and beam attacks 45 or 103. Returns true when a state was entered.
     */
    private boolean handleActionKeys() {
        if (this.tryUseSpecial()) {
            return true;
        }
        if (Game.isKeyDown(16416) && counters[27] == 0) {
            if (this.target != null && this.target.unitType == 40) {
                counters[13] = this.target.posX;
                counters[14] = this.target.posY;
                this.setState(26);
                return true;
            }
            // The charge costs lookupStat(75, 1) = 400 energy and needs 5 or more held frames and
            // an aim at our depth that is not targetable and is a minion or static.
            if (Game.hasPerk(6) && GameSaveData.specialEnergy >= PlayerCharacter.lookupStat(75, 1) && Game.holdFrames >= 5 && this.aimTarget != null && this.aimTarget.stats[11] == this.stats[11] && !this.aimTarget.isTargetable() && (this.aimTarget.isMinion() || this.aimTarget.isStatic())) {
                GameSaveData.specialEnergy = MathUtil.max(GameSaveData.specialEnergy - PlayerCharacter.lookupStat(75, 1), 0);
                this.setState(74);
                return true;
            }
            if (this.backupTarget != null && this.moveCount < 7) {
                this.aimTarget = this.backupTarget;
                this.backupTarget = null;
                this.setState(76);
                return true;
            }
            return false;
        }
        // A tap rather than a hold: 16416 was released after 5 frames or fewer.
        if (counters[27] == 0 && Game.isKeyReleasedNow(16416) && Game.holdFrames <= 5) {
            this.queueAction(0);
            if (this.backupTarget != null && this.moveCount < 7) {
                this.aimTarget = this.backupTarget;
                this.backupTarget = null;
                this.setState(76);
                return true;
            }
            if (this.aimTarget == null) {
                this.aimTarget = Unit.findTarget(this, -1, true);
            }
            // With no minion or static aim, a close skipping partner turns the tap into a dodge
            // (56); a partner that is not close enough clears the keys and turns the hero round.
            if (this.aimTarget == null || !this.aimTarget.isMinion() && !this.aimTarget.isStatic()) {
                Unit nearestSkipping = Unit.findNearestSkippingPartner(this);
                if (nearestSkipping != null && (nearestSkipping.isMinion() || nearestSkipping.isStatic())) {
                    if (nearestSkipping.isCloseEnoughToPlayer()) {
                        this.aimTarget = nearestSkipping;
                        this.setState(56);
                        return true;
                    }
                    Game.clearKeyState();
                    this.turnAround();
                }
            }
            // A building target that is too close is lifted at once in state 69.
            if (this.aimTarget != null && this.aimTarget.isBuilding() && this.aimTarget.isTooClose()) {
                Game.playSound(29);
                this.setState(69);
                this.aimTarget.attach(this, this.aimTarget.posX, this.aimTarget.posY + this.aimTarget.posZ, 0);
                return true;
            }
            // When updateApproach finds a charge spot the hero jumps with 32 as the landing state;
            // otherwise attack 32 starts in place.
            if (this.updateApproach()) {
                this.jumpToTarget(32);
                return true;
            }
            this.setState(32);
            return true;
        }
        Unit nearestSkipping;
        if (counters[27] == 0 && (Game.isKeyPressedNow(4112) && !this.isFlipped() || Game.isKeyPressedNow(8256) && this.isFlipped()) && (nearestSkipping = Unit.findNearestSkippingPartner(this)) != null && (nearestSkipping.isMinion() || nearestSkipping.isStatic()) && nearestSkipping.isCloseEnoughToPlayer()) {
            this.aimTarget = nearestSkipping;
            this.setState(56);
            return true;
        }
        if (!Game.isKeyPressedNow(1) && counters[27] == 0) {
            return false;
        }
        this.queueAction(0);
        // With finished set, a type 7 target turns mask 1 into the climb 70.
        if (this.finished) {
            if (counters[27] != 0 && this.target.unitType == 7) {
                Game.playSound(37);
                this.setState(70);
                return true;
            }
            if (this.target.unitType == 7) {
                Game.playSound(37);
                this.setState(70);
                return true;
            }
        }
        // Under forced walking, mask 1 does nothing more.
        if (counters[27] != 0) {
            return false;
        }
        if (this.aimTarget == null) {
            this.aimTarget = Unit.findTarget(this, -1, true);
        }
        if (this.aimTarget != null) {
            // A building in strike range is attached and pulled in 19; out of range but at our
            // depth it is lifted in 69. An idle minion that is too close is lifted, and a type 24
            // target in state 21 starts 98.
            if (this.aimTarget.isBuilding()) {
                if (this.aimTarget.isWithinStrikeRange()) {
                    this.aimTarget.attach(this, this.aimTarget.posX, this.aimTarget.posY + this.aimTarget.posZ, 0);
                    this.queueAction(0);
                    this.setState(19);
                    return true;
                }
                if (this.stats[11] == this.aimTarget.stats[11]) {
                    Game.playSound(29);
                    this.setState(69);
                    this.aimTarget.attach(this, this.aimTarget.posX, this.aimTarget.posY + this.aimTarget.posZ, 0);
                    return true;
                }
            } else {
                if (this.aimTarget.isMinion() && this.aimTarget.isIdleState() && this.aimTarget.isTooClose()) {
                    Game.playSound(29);
                    this.setState(69);
                    return true;
                }
                if (this.aimTarget.unitType == 24 && this.aimTarget.isInState(21)) {
                    this.aimTarget.setFlipped(this.isFlipped());
                    this.setState(98);
                    return true;
                }
            }
        }
        // Enemies that remain, a leader or an attackable boss lead to attack 45; otherwise the
        // free attack 103 starts with its combo frame found.
        if (activeEnemyCount > 0 || queuedEnemyCount > 0 || spawningEnemyCount > 0 || this.leader != null || stageBoss != null && stageBoss.canBeAttacked()) {
            this.setState(45);
            return true;
        }
        this.queueAction(0);
        this.setState(103);
        this.findComboFrame();
        return true;
    }

    /**
     * Walk-style movement applies under forced walking and in the walk state 2.
     */
    private boolean isWalkMove() {
        if (counters[27] != 0) {
            return true;
        }
        switch (this.state) {
            case 2: {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns attackReady.
     */
    public final boolean canJump() {
        return this.attackReady;
    }

    /**
     * False in the travel, fall, zone, scripted and gauge states listed, and in 22 while animation
     * 443 plays; true elsewhere.
     */
    public final boolean isDisabled() {
        switch (this.state) {
            case 5: 
            case 6: 
            case 7: 
            case 15: 
            case 18: 
            case 25: 
            case 26: 
            case 27: 
            case 31: 
            case 54: 
            case 57: 
            case 58: 
            case 59: 
            case 84: 
            case 85: 
            case 86: 
            case 87: 
            case 88: {
                return false;
            }
            case 22: {
                if (this.kind == 443) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True in the moving states 5, 15, 17, 27, 29, 54, 55, 59, 64, 70, 89, 98 and 100, and in 22
     * with animation 443. setState then clears regenPauseTicks and raises flagE, and applyDamage
     * gives no reaction.
     */
    public final boolean updateCanvas() {
        switch (this.state) {
            case 5: 
            case 15: 
            case 17: 
            case 27: 
            case 29: 
            case 54: 
            case 55: 
            case 59: 
            case 64: 
            case 70: 
            case 89: 
            case 98: 
            case 100: {
                return true;
            }
            case 22: {
                if (this.kind == 443) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True in 6, 7, 16 and 22. setState then keeps the height, and applyDamage gives no reaction.
     */
    public final boolean resetArrays() {
        switch (this.state) {
            case 6: 
            case 7: 
            case 16: 
            case 22: {
                return true;
            }
        }
        return false;
    }

    /**
     * Idle, walk and holding (0, 2, 20); retargeting also drops targets behind the hero in these
     * states.
     */
    public final boolean isFreeMoveState() {
        switch (this.state) {
            case 0: 
            case 2: 
            case 20: {
                return true;
            }
        }
        return false;
    }

    /**
     * True in zone states 8 and 9, which belong to zone codes 1 and 2.
     */
    public final boolean moveScaled() {
        switch (this.state) {
            case 8: 
            case 9: {
                return true;
            }
        }
        return false;
    }

    /**
     * True in zone states 10 and 11, which belong to zone code 3.
     */
    public final boolean drawSprite() {
        switch (this.state) {
            case 10: 
            case 11: {
                return true;
            }
        }
        return false;
    }

    /**
     * True in zone states 12 and 13, which belong to zone code 4.
     */
    public final boolean isRangedUnit() {
        switch (this.state) {
            case 12: 
            case 13: {
                return true;
            }
        }
        return false;
    }

    /**
     * Special states 1, 23, 24 and 36; applyDamage ignores hits in them.
     */
    public final boolean isUsingSpecial() {
        switch (this.state) {
            case 1: 
            case 23: 
            case 24: 
            case 36: {
                return true;
            }
        }
        return false;
    }

    /**
     * True on an anchor 0 frame in states 1 and 36, and in 24 while the stage boss has flag 32768.
     */
    public final boolean runAction() {
        switch (this.state) {
            case 1: 
            case 36: {
                return this.tryAnimation(0);
            }
            case 24: {
                if (stageBoss == null || !stageBoss.hasFlag(32768)) break;
                return true;
            }
        }
        return false;
    }

    /**
     * True in states 3 and 64.
     */
    public final boolean clampChildPosition() {
        switch (this.state) {
            case 3: 
            case 64: {
                return true;
            }
        }
        return false;
    }

   /**
    * Enters newState. It applies the pending velocity, saves the old state in facing, resets phase
    * and sets timer to frameDelta, and grounds the hero where that applies. The entry branch then
    * mostly chooses the animation and fills counters. Afterwards, combo states find their combo
    * frame and moving states clear the regeneration pause.
    */
   public final void setState(int newState) {
      if (Game.useBaseBehaviour()) {
         super.setState(newState);
         return;
      } else {
         // The velocity left by the old state is applied before it is cleared.
         this.movedByFrames = this.isMovedByFrames();
         Unit.moveSprite(false, this);
         this.clearVelocity();
         // facing keeps the previous state; state 27's entry and applyDamage compare it with 70
         // and 64.
         this.facing = this.state;
         this.state = (byte)newState;
         this.phase = 0;
         // timer starts at frameDelta, so the first tick of the new state waits a full TICK_MS
         // unless resetState moves it forward.
         this.timer = Game.frameDelta;
         // Grounds the hero (baseY = posY, posZ 0) in idle and free states, or when already at
         // height 0 outside states 6, 7, 16, 22, the moving states and the combo states.
         if (this.state == 0 || this.isFreeMoveState() || super.posZ == 0 && !this.resetArrays() && !this.updateCanvas() && !this.isCancelableState()) {
            this.setGroundLevel();
         }

         // states without their own handling play the table animation for the state
         switch(newState) {
         case 0:
            Unit.bossTimer = 100;
            this.counters[21] = 0;
            this.counters[31] = 0;
            this.counters[32] = 0;
            this.charged = false;
            this.beamActive = false;
            // A type 26 aim survives idling; other aims are searched for again.
            if (this.aimTarget == null || this.aimTarget.unitType != 26) {
               this.aimTarget = Unit.findTarget(this, true);
            }

            // These recovery animations are left to play out; the idle branch replaces them once
            // they are done.
            switch(super.kind) {
            case 121:
            case 356:
            case 363:
            case 413:
               break;
            default:
               this.setIdleOrWalkAnimation();
            }
            break;
         // Special 23 dims first, then shares the entry of states 1 and 36 without sound 29.
         case 23:
            this.dimForSpecial();
         case 1:
         case 36:
            if (this.state != 23) {
               Game.playSound(29);
            }

            this.setAnimation(stateAnimationTable[newState][0], stateAnimationTable[newState][1]);
            // findHitFrames writes the first frames carrying anchors 2 and 3 to counters[11] and
            // counters[12].
            this.findHitFrames();
            break;
         case 2:
            this.charged = false;
            this.setIdleOrWalkAnimation();
            break;
         case 3:
            // With perk 0, the heavy hits 120 and 445 become 413.
            if (super.kind == 120 || super.kind == 445) {
               if (Game.hasPerk(0)) {
                  this.setAnimation(413, 1);
               }
            }

            // No sound plays when the hero was hit by a minion; the heavy hit animations play
            // sound 21 and the others 30.
            if (this.lastAttacker == null || !this.lastAttacker.isMinion()) {
               switch(super.kind) {
               case 120:
               case 232:
               case 271:
               case 273:
               case 352:
               case 355:
               case 375:
               case 377:
               case 445:
                  Game.playSound(21);
                  break;
               default:
                  Game.playSound(30);
               }
            }
            break;
         case 4:
            // A held type 15 unit becomes a building when state 4 starts; animations 272 and 274
            // are kept as they are.
            if (this.target != null && this.target.unitType == 15) {
               this.target.becomeBuilding();
            }

            switch(super.kind) {
            case 272:
            case 274:
               break;
            default:
               this.setAnimation(stateAnimationTable[newState][0], stateAnimationTable[newState][1]);
            }
            break;
         case 5:
            this.child = null;
            this.leader = null;
            break;
         case 6:
            // correct a height offset that drifted from the fall's base line
            if (super.posY - super.posZ != this.baseY) {
               MathUtil.reportError();
               super.posZ = super.posY - this.baseY;
               int moveResult;
               // After the height fix, a sideways probe may shift the hero, as in the fall's
               // landing check.
               if ((moveResult = this.moveTowards(this.isFlipped() ? -5120 : 5120, 0, this.stats[11], true)) >= 0 && moveResult <= 4) {
                  super.posX += MathUtil.hitDx;
                  this.updateBox(100);
               }
            }

            this.beamActive = false;
            this.setAnimation(stateAnimationTable[newState][0], stateAnimationTable[newState][1]);
            break;
         case 7:
         case 16:
            this.beamActive = false;
            this.setAnimation(stateAnimationTable[newState][0], stateAnimationTable[newState][1]);
            break;
         // Zone entries reset the combo, drop the beam, aim again and restart both regeneration
         // countdowns.
         case 8:
         case 12:
            Game.resetCombo();
            this.beamActive = false;
            this.aimTarget = Unit.findTarget(this, true);
            this.setAnimation(stateAnimationTable[newState][0], stateAnimationTable[newState][1]);
            this.counters[31] = 0;
            this.counters[32] = 0;
            break;
         case 9:
         case 11:
         case 24:
         case 96:
            break;
         case 10:
            Game.resetCombo();
            this.beamActive = false;
            this.aimTarget = Unit.findTarget(this, true);
            int inputFlags;
            // counters[21], left by state 11, picks 149 for 2304 or 76 for mask 12368; with 0 or
            // 1028 the table animation plays.
            if ((inputFlags = this.counters[21]) != 0 && !Unit.flagSet(inputFlags, 1028)) {
               if (Unit.flagSet(inputFlags, 2304)) {
                  this.setAnimation(149, stateAnimationTable[newState][1]);
               } else if (Unit.flagSet(inputFlags, 12368)) {
                  this.setAnimation(76, stateAnimationTable[newState][1]);
               }
            } else {
               this.setAnimation(stateAnimationTable[newState][0], stateAnimationTable[newState][1]);
            }

            this.counters[31] = 0;
            this.counters[32] = 0;
            break;
         case 25:
            // The charge state starts with counters[4] and counters[5] at -1; tryChargeAttack sets
            // them in phase 0.
            this.counters[4] = -1;
            this.counters[5] = -1;
            this.setAnimation(stateAnimationTable[newState][0], stateAnimationTable[newState][1]);
            break;
         case 14:
         case 15:
            this.leader = null;
            // Travel 15 toward a target below depth 100 starts a capture.
            if (newState == 15 && this.aimTarget.stats[11] < 100) {
               Unit.beginCapture();
            }

            // A type 26 target uses 322 or 323, and a target with stats[13] 2 uses 285 or 286.
            // Others use the table animation, + 6 when counters[10] is set (tryBeamAtTarget sets
            // it for a target at depth 100).
            if (this.aimTarget.unitType == 26) {
               this.setAnimation(newState == 14 ? 322 : 323, stateAnimationTable[newState][1]);
            } else if (this.aimTarget.stats[13] == 2) {
               this.setAnimation(newState == 14 ? 285 : 286, stateAnimationTable[newState][1]);
            } else if (this.counters[10] == 0) {
               this.beamActive = false;
               this.setAnimation(stateAnimationTable[newState][0], stateAnimationTable[newState][1]);
            } else {
               this.beamActive = false;
               this.setAnimation(stateAnimationTable[newState][0] + 17 - 11, stateAnimationTable[newState][1]);
            }
            break;
         case 17:
            if (this.aimTarget.unitType == 26) {
               this.setAnimation(321, stateAnimationTable[newState][1]);
            } else if (this.aimTarget.stats[13] == 2) {
               this.setAnimation(284, stateAnimationTable[newState][1]);
            } else if (this.counters[10] != 0) {
               this.setAnimation(stateAnimationTable[newState][0] + 17 - 11, stateAnimationTable[newState][1]);
            } else {
               this.setAnimation(stateAnimationTable[newState][0], stateAnimationTable[newState][1]);
            }
            break;
         case 29:
            if (this.aimTarget != null && this.aimTarget.stats[11] < 100) {
               Unit.beginCapture();
            }
         case 18:
         case 28:
         case 30:
            this.leader = null;
            // counters[9] picks the set: 1 plays the table animation, and anything else plays the
            // id 68 higher.
            if (this.counters[9] != 1) {
               this.setAnimation(stateAnimationTable[newState][0] + 184 - 116, stateAnimationTable[newState][1]);
            } else {
               this.setAnimation(stateAnimationTable[newState][0], stateAnimationTable[newState][1]);
            }
            break;
         case 69:
            this.beamActive = false;
            if (this.aimTarget != null) {
               this.aimTarget.stats[11] = this.stats[11];
            }

            // A minion is lifted with 265 and placed at our anchor 0. Other targets fall through
            // to the directional animation choice.
            if (this.aimTarget != null && this.aimTarget.isMinion()) {
               this.setAnimation(265, 1);
               this.findHitFrames();
               this.aimTarget.setState(48);
               int anchorX = super.posX;
               int anchorY = super.posY;
               if (this.tryAnimation(0)) {
                  anchorX = super.posX + Unit.offsets[0];
                  anchorY = super.posY + Unit.offsets[1];
               }

               this.aimTarget.tryAnimation(0);
               this.aimTarget.posX = anchorX - Unit.offsets[0];
               this.aimTarget.posY = anchorY - Unit.offsets[1];
               this.aimTarget.posZ = 0;
               break;
            }
         case 45:
            this.queueAction(0);
         case 19:
         case 21:
         case 46:
         case 47:
         case 48:
         case 71:
            // pick the animation variant from the direction towards the target
            if (this.aimTarget != null) {
               int direction;
               // Directions 15 to 112 and 143 to 240 of a 256-unit turn pick variants: + 1 for 143
               // to 240, + 2 for 15 to 112. The rest use the base animation, so 64 gives + 2 and
               // 128 gives the base.
               if ((direction = MathUtil.angle(this.aimTarget.posX - super.posX, this.aimTarget.posY - super.posY)) < 241 && direction > 14 && (direction < 113 || direction > 142)) {
                  if (direction > 142 && direction < 241) {
                     this.setAnimation(stateAnimationTable[newState][0] + 1, stateAnimationTable[newState][1]);
                  } else {
                     this.setAnimation(stateAnimationTable[newState][0] + 2, stateAnimationTable[newState][1]);
                  }
               } else {
                  this.setAnimation(stateAnimationTable[newState][0], stateAnimationTable[newState][1]);
               }
            } else {
               this.setAnimation(stateAnimationTable[newState][0], stateAnimationTable[newState][1]);
            }

            // Throwing a minion uses animation 230.
            if (this.state == 21 && this.aimTarget != null && this.aimTarget.isMinion()) {
               this.setAnimation(230, stateAnimationTable[newState][1]);
            }

            this.findHitFrames();
            break;
         case 20:
            // Grabbing a minion calls Game.onGrab and plays 228; otherwise the table animation
            // plays and the regeneration counters restart.
            if (this.target.isMinion()) {
               Game.onGrab();
               this.setAnimation(228, 1);
            } else {
               this.counters[31] = 0;
               this.counters[32] = 0;
               this.setAnimation(stateAnimationTable[newState][0], stateAnimationTable[newState][1]);
            }
            break;
         case 22:
            this.beamActive = false;
            // Landing uses the target's own animation stats[17] when it is not -1.
            if (this.aimTarget != null && this.aimTarget.stats[17] != -1) {
               this.setAnimation(this.aimTarget.stats[17], stateAnimationTable[newState][1]);
            } else {
               this.setAnimation(stateAnimationTable[newState][0], stateAnimationTable[newState][1]);
            }
            break;
         case 26:
            this.faceX(this.counters[13]);
            this.setAnimation(stateAnimationTable[newState][0], stateAnimationTable[newState][1]);
            break;
         case 27:
            this.leader = null;
            this.faceX(this.counters[13]);
            this.setAnimation(stateAnimationTable[newState][0], stateAnimationTable[newState][1]);
            // A climb (finished set, or coming from 70) plays the target's stats[16]. A minion
            // target picks 126 to 129 by whether we start above the landing and whether it is in
            // state 56. Both cases begin a capture below depth 100.
            if ((this.finished || this.facing == 70) && this.target.unitType == 7) {
               if (this.counters[7] < 100) {
                  Unit.beginCapture();
               }

               this.setAnimation(this.target.stats[16], 1);
            } else if (this.target.isMinion()) {
               if (this.counters[7] < 100) {
                  Unit.beginCapture();
               }

               if (this.target.state == 56) {
                  this.setAnimation(super.posY <= this.counters[14] ? 129 : 127, 1);
               } else {
                  this.setAnimation(super.posY <= this.counters[14] ? 128 : 126, 1);
               }
            }

            // Starting above the landing draws the hero on layer 35.
            if (super.posY < this.counters[14]) {
               this.layer = 35;
            }

            this.findHitFrames();
            break;
         case 32:
            this.setGroundLevel();
            if (this.aimTarget != null) {
               this.faceTarget(this.aimTarget);
            }

            this.setAnimation(stateAnimationTable[newState][0], stateAnimationTable[newState][1]);
            break;
         case 34:
            this.comboVariant = MathUtil.random(0, 2);
            this.setAnimation(frameTable[this.comboVariant][2], 1);
            break;
         case 39:
            if (this.aimTarget != null && this.strength() >= this.aimTarget.weight) {
               this.setAnimation(stateAnimationTable[newState][0] + 1, stateAnimationTable[newState][1]);
            } else {
               this.setAnimation(stateAnimationTable[newState][0], stateAnimationTable[newState][1]);
            }
            break;
         case 40:
         case 44:
         case 67:
         case 101:
         case 102:
            this.setAnimation(stateAnimationTable[newState][0], stateAnimationTable[newState][1]);
            // pay the move's energy cost when the ability is available, otherwise give up the move
            int cost = lookupStat(this.state, 1);
            if (Game.hasPerk(4) && GameSaveData.specialEnergy >= cost) {
               GameSaveData.specialEnergy = MathUtil.max(GameSaveData.specialEnergy - cost, 0);
            } else {
               this.endAction();
            }
            break;
         case 41:
         case 42:
         case 43:
            this.setAnimation(stateAnimationTable[newState][0], stateAnimationTable[newState][1]);
            break;
         case 54:
            // The vault faces by the sign of counters[13] and drops child and leader.
            this.setFlipped(this.counters[13] < 0);
            this.child = null;
            this.leader = null;
            break;
         case 55:
            // Higher than a scaled 8960 with an aim, the hero uses animation 256.
            if (MathUtil.abs(super.posZ) > Unit.scaleForPerspective(this, 8960) && this.aimTarget != null) {
               this.setAnimation(256, stateAnimationTable[newState][1]);
            } else {
               this.setAnimation(stateAnimationTable[newState][0], stateAnimationTable[newState][1]);
            }
            break;
         case 60:
            this.phase = 0;
            this.releaseOverlay();
            // The fade unit becomes target, and state 60 watches its colour through
            // Game.fadeColor.
            this.target = Game.startColorFade(268435456, -16777216, 32, 199);
            break;
         case 62:
            super.posY -= super.posZ;
            super.posZ = 0;
            this.setAnimation(stateAnimationTable[newState][0], stateAnimationTable[newState][1]);
            break;
         case 64:
            // Dash 166 picks its path. With no aim: 30720 ahead. Within 80 (scaled): 167, to 15360
            // beyond the aim. Within 120: the aim itself. Farther: 120 toward it. The path is then
            // rewritten as a per-tick step over the hit frames, so 30720 over 6 frames gives 5120.
            if (super.kind == 166) {
               if (this.aimTarget == null) {
                  this.setPath(this.isFlipped() ? super.posX - 30720 : super.posX + 30720, super.posY);
               } else {
                  int distance = Unit.approxDistanceBetween(super.posX, super.posY, this.aimTarget.posX, this.aimTarget.posY);
                  int nearRange = Unit.scaleForPerspective(this, 80);
                  int farRange = Unit.scaleForPerspective(this, 120);
                  if (distance <= nearRange) {
                     this.setAnimation(167, 1);
                     this.setPath(this.isFlipped() ? this.aimTarget.posX - 15360 : this.aimTarget.posX + 15360, this.aimTarget.posY);
                  } else if (distance <= farRange) {
                     this.setPath(this.aimTarget.posX, this.aimTarget.posY);
                  } else {
                     int direction = MathUtil.angle(this.aimTarget.posX - super.posX, this.aimTarget.posY - super.posY);
                     this.setPath(super.posX + MathUtil.cos(direction) * farRange, super.posY + MathUtil.sin(direction) * farRange);
                  }
               }

               this.findHitFrames();
               int duration = this.counters[12] - this.counters[11];
               this.setPath((this.counters[13] - this.counters[0]) / duration, (this.counters[14] - this.counters[1]) / duration);
            }
            break;
         case 65:
         case 66:
            // 65 plays column 1 and 66 plays column 0 of the combo's frameTable row.
            this.setAnimation(frameTable[this.comboVariant][66 - newState], 1);
            break;
         case 70:
            this.clearVelocity();
            // The climb path ends at the target's top plus stats[17] pixels.
            this.setPath(super.posX, this.target.bounds[1] + (this.target.stats[17] << 8));
            this.setAnimation(this.target.stats[16] - 2, 1);
            break;
         case 75:
            Unit actor;
            (actor = Unit.createActor(0, 0, 27, -1, 25, this.layer - 1, this.stats[11])).posX = super.posX;
            actor.posY = super.posY;
            actor.unitFlags = this.unitFlags | 256 | 512 | 64;
            actor.startAnimation(actor.kind, 1, true);
            this.setAnimation(stateAnimationTable[newState][0], stateAnimationTable[newState][1]);
            this.clearVelocity();
            this.findHitFrames();
            break;
         case 76:
            Game.playSound(27);
            super.posY -= super.posZ;
            super.posZ = 0;
            this.faceTarget(this.aimTarget);
            this.setAnimation(stateAnimationTable[newState][0], stateAnimationTable[newState][1]);
            break;
         case 79:
            // makeCarried(true) builds a new carried unit from aimTarget.
            this.makeCarried(true);
            this.setAnimation(stateAnimationTable[newState][0], stateAnimationTable[newState][1]);
            this.findHitFrames();
            break;
         case 80:
            if (this.target != null && this.target.unitType == 15) {
               this.target.release();
            }

            // A winding-up aim changes the struggle animations to 369, 359 and 360.
            if (this.aimTarget.isWindingUp()) {
               this.setAnimation(369, stateAnimationTable[newState][1]);
            } else {
               this.setAnimation(stateAnimationTable[newState][0], stateAnimationTable[newState][1]);
            }
            break;
         case 81:
            if (this.aimTarget.isWindingUp()) {
               this.setAnimation(359, stateAnimationTable[newState][1]);
            } else {
               this.setAnimation(stateAnimationTable[newState][0], stateAnimationTable[newState][1]);
            }
            break;
         case 82:
            if (this.aimTarget.isWindingUp()) {
               this.setAnimation(360, stateAnimationTable[newState][1]);
            } else {
               this.setAnimation(stateAnimationTable[newState][0], stateAnimationTable[newState][1]);
            }
            break;
         case 83:
            this.target = this.auxUnit;
            this.auxUnit = null;
            int dx = this.target.posX - super.posX;
            int dy = this.target.posY - super.posY;
            boolean flipped = this.isFlipped();
            // The target's quadrant picks 279 to 282 (mirrored by facing). The target goes one
            // layer behind us when level or above, and one layer in front otherwise.
            if (dx <= 0) {
               if (dy <= 0) {
                  this.setAnimation(flipped ? 279 : 280, 1);
                  this.target.layer = this.layer - 1;
               } else {
                  this.setAnimation(flipped ? 281 : 282, 1);
                  this.target.layer = this.layer + 1;
               }
            } else if (dy <= 0) {
               this.setAnimation(flipped ? 280 : 279, 1);
               this.target.layer = this.layer - 1;
            } else {
               this.setAnimation(flipped ? 282 : 281, 1);
               this.target.layer = this.layer + 1;
            }

            this.findHitFrames();
            break;
         case 84:
         case 86:
            // States 84 to 88 play stats[6] + (newState - 84); 84 and 86 loop, the others play
            // once.
            this.setAnimation(this.stats[6] + newState - 84, -1);
            break;
         case 85:
         case 87:
         case 88:
            this.setAnimation(this.stats[6] + newState - 84, 1);
            break;
         default:
            this.setAnimation(stateAnimationTable[newState][0], stateAnimationTable[newState][1]);
         }
      }

      // Combo states get counters[24]; moving states clear the regeneration pause.
      if (this.isCancelableState()) {
         this.findComboFrame();
      } else if (this.updateCanvas()) {
         regenPauseTicks = 0;
      }

      this.flagE |= this.updateCanvas();
      this.flagC = false;
   }

   /**
    * States whose animation carries the movement: 3 with the listed hit animations, 4, 5, 18, 26,
    * 82, 85, 87, 88, 98, 100, 103 and 108 to 111, 22 with 443, 64 with dashes other than 166 and
    * 167, and the combo states except 36 and 75.
    */
   private boolean isMovedByFrames() {
      switch(this.state) {
      case 3:
         switch(super.kind) {
         case 120:
         case 121:
         case 232:
         case 271:
         case 273:
         case 352:
         case 355:
         case 375:
         case 377:
         case 413:
         case 445:
         case 446:
            return true;
         }
         break;
      case 4:
      case 5:
      case 18:
      case 26:
      case 82:
      case 85:
      case 87:
      case 88:
      case 98:
      case 100:
      case 103:
      case 108:
      case 109:
      case 110:
      case 111:
         return true;
      case 22:
         if (super.kind == 443) {
            return true;
         }

         return false;
      case 36:
      case 75:
         return false;
      case 64:
         if (super.kind != 166 && super.kind != 167) {
            return true;
         }

         return false;
      }

      if (this.isCancelableState()) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * True while carrying a target or in the hit reaction 3.
    */
   public final boolean updateAction() {
      if (isCarryingTarget()) {
         return true;
      } else {
         switch(this.state) {
         case 3:
            return true;
         default:
            return false;
         }
      }
   }

   /**
    * Combo states, whose animation can be cut at the combo frame: 32 to 53, 65 to 68, the listed
    * ones, 3 with 445 or 446, and 64 with 165.
    */
   public final boolean isCancelableState() {
      if (this.state >= 32 && this.state <= 53) {
         return true;
      } else if (this.state >= 65 && this.state <= 68) {
         return true;
      } else {
         switch(this.state) {
         case 3:
            if (super.kind == 445 || super.kind == 446) {
               return true;
            }

            return false;
         case 56:
         case 72:
         case 75:
         case 77:
         case 82:
         case 91:
         case 101:
         case 102:
         case 103:
         case 110:
            return true;
         case 64:
            if (super.kind == 165) {
               return true;
            }
         default:
            return false;
         }
      }
   }

   /**
    * Stores the start (counters[0], counters[1]) and the destination (counters[13], counters[14])
    * read by states 26, 27, 31, 55 and 64.
    */
   public final void setPath(int destX, int destY) {
      this.counters[0] = super.posX;
      this.counters[1] = super.posY;
      this.counters[13] = destX;
      this.counters[14] = destY;
   }

   /**
    * Button-mash charge on a target. Phase 0 lines up at the target's anchor and plays 109. Phase
    * 1 loops 113, with the target's counters[0] starting at half the threshold stats[17]: a fresh
    * key of mask 12368 plays 110, each finished 110 adds 1, and idle 113 ticks take 1 away every
    * 13 ticks. Reaching the threshold plays 111 and moves the target to its next animation;
    * reaching 0 plays 112. Phase 2 goes idle at the end. A threshold of 20 starts at 10.
    */
   private void tryChargeAttack() {
      if (this.target != null && this.target.canBeAttacked()) {
         int currentKind = super.kind;
         short threshold = this.target.stats[17];
         switch(this.phase) {
         case 0:
            this.faceX(this.target.posX);
            if (currentKind != 109 && this.target.tryAnimationIndex(0, 0)) {
               super.posX = this.target.posX + Unit.offsets[0];
               super.posY = this.target.posY + Unit.offsets[1];
               this.setAnimation(109, 1);
            }

            if (currentKind == 109 && this.isAnimationDone()) {
               this.phase = 1;
               this.setAnimation(113, -1);
               this.target.counters[0] = threshold >> 1;
               this.counters[4] = 12;
               this.counters[5] = 0;
            }
            break;
         case 1:
            if (Game.isKeyDown(12368)) {
               // A key sharing bits with the last stored key in counters[5] is ignored, so the
               // same key cannot score twice in a row; keyState 80 is not stored.
               if ((this.counters[5] & Game.keyState) != 0) {
                  return;
               }

               if (Game.keyState != 80) {
                  this.counters[5] = Game.keyState;
               }

               this.counters[4] = 12;
               if (currentKind == 113) {
                  this.setAnimation(110, 1);
               }

               if (this.target.counters[0] >= threshold) {
                  this.target.setAnimation(this.target.kind + 1, 1);
                  this.setAnimation(111, 1);
                  this.counters[5] = -1;
                  this.phase = 2;
               }
            } else {
               if (this.isAnimationDone()) {
                  ++this.target.counters[0];
                  this.setAnimation(113, -1);
               }

               if (currentKind == 113) {
                  --this.counters[4];
                  if (this.counters[4] < 0) {
                     --this.target.counters[0];
                     this.counters[4] = 12;
                  }
               }

               if (this.target.counters[0] <= 0) {
                  this.setAnimation(112, 1);
                  this.phase = 2;
                  return;
               }
            }
            break;
         case 2:
            if (this.isAnimationDone()) {
               this.setState(0);
            }
            break;
         default:
         }

      } else {
         // A missing or unattackable target ends the action.
         this.endAction();
      }
   }

   /**
    * Within 10 of counters[13], counters[14] it snaps there and returns true; otherwise it faces
    * the spot and steps up to 2560 per axis.
    */
   private boolean stepToDestination() {
      int destX = this.counters[13];
      int destY = this.counters[14];
      int distance;
      if ((distance = Unit.approxDistanceBetween(super.posX, super.posY, destX, destY)) <= 10) {
         super.posX = destX;
         super.posY = destY;
         this.clearVelocity();
         return true;
      } else {
         this.faceX(destX);
         this.moveToward(destX, destY, 2560);
         return false;
      }
   }

    /**
     * Finds the nearest type 14 unit with stats[13] 2 in state 7 that is closer than 1000. Its
     * target must be of type 4, it must show its stats[6] animation, no minion aim may be within
     * 30, and 16416 must be pressed. It then becomes target: state 25 if we already stand at its
     * anchor, otherwise a path and state 31.
     */
    private boolean updateApproach() {
        Unit best = null;
        int bestDist = 1000;
        for (int i = 0; i < unitCount; ++i) {
            if (allUnits[i].unitType != 14 || allUnits[i].stats[13] != 2 || !allUnits[i].isInState(7)) continue;
            final int d = approxDistanceBetween(this.posX, this.posY, allUnits[i].posX, allUnits[i].posY);
            if (d >= bestDist) continue;
            bestDist = d;
            best = allUnits[i];
        }
        if (best == null) {
            return false;
        }
        if (best.stats[13] == 2) {
            if (best.target == null || best.target.unitType != 4) {
                return false;
            }
            if (best.kind != best.stats[6]) {
                return false;
            }
            if (this.aimTarget != null && this.aimTarget.isMinion()) {
                final int n = approxDistanceBetween(this.posX, this.posY, this.aimTarget.posX, this.aimTarget.posY);
                if (n < 30) {
                    return false;
                }
            }
            if (Input.isPressed(16416)) {
                this.target = best;
                this.target.loadAnchors(0);
                if (this.posX == this.target.posX + PlayerCharacter.offsets[0] && this.posY == this.target.posY + PlayerCharacter.offsets[1]) {
                    this.setState(25);
                }
                else {
                    this.setPath(this.target.posX + PlayerCharacter.offsets[0], this.target.posY + PlayerCharacter.offsets[1]);
                    this.setState(31);
                }
                return true;
            }
            return false;
        }
        else {
            return false;
        }
    }
    
    /**
     * Walk: horizontal speed 2560 and vertical 2560 * perspective(19) >> 8 (about 1280), halved
     * when counters[30] is 1 and scaled below depth 100. Diagonal keys and key pairs are checked
     * first; left-side keys set flag 1 and right-side keys clear it, and counters[21] holds the
     * last single direction. Without mask 16350 the walk ends in idle.
     */
    private void walkByKeys() {
        int n2 = 0;
        final int n3 = 2560 * Engine.getParam(19) >> 8;
        int n4 = 2560;
        n2 = n3;
        if (this.counters[30] == 1) {
            n4 >>= 1;
            n2 >>= 1;
        }
        if (this.stats[11] < 100) {
            n4 = scaleForPerspective(this, n4);
            n2 = scaleForPerspective(this, n2);
        }
        if (Input.isDown(16350)) {
            // A leader is dropped once the hero stands on zone 0 under a focus other than that
            // leader.
            if (this.leader != null && zoneCodeAt(this.rangeBox, this) == 0 && focus != this.leader) {
                this.leader = null;
            }
            final boolean flipped = this.isFlipped();
            if (this.activeSlot < 0) {
                this.activeSlot = 19;
            }
            // diagonals first, then single directions
            if (Input.isDown(2) || Input.isDownBoth(4112, 1028)) {
                this.setFlags(1);
                this.setVelocity(-n4, -n2);
                this.counters[21] = 0;
            }
            else if (Input.isDown(128) || Input.isDownBoth(4112, 2304)) {
                this.setFlags(1);
                this.setVelocity(-n4, n2);
                this.counters[21] = 0;
            }
            else if (Input.isDown(8) || Input.isDownBoth(8256, 1028)) {
                this.clearFlag(1);
                this.setVelocity(n4, -n2);
                this.counters[21] = 0;
            }
            else if (Input.isDown(512) || Input.isDownBoth(8256, 2304)) {
                this.clearFlag(1);
                this.setVelocity(n4, n2);
                this.counters[21] = 0;
            }
            else if (Input.isDown(1028)) {
                this.setVelocity(0, -n2);
                this.counters[21] = 1028;
            }
            else if (Input.isDown(2304)) {
                this.setVelocity(0, n2);
                this.counters[21] = 2304;
            }
            else if (Input.isDown(4112)) {
                this.setFlags(1);
                this.setVelocity(-n4, 0);
                this.counters[21] = 4112;
            }
            else if (Input.isDown(8256)) {
                this.clearFlag(1);
                this.setVelocity(n4, 0);
                this.counters[21] = 8256;
            }
            // Forced walking overrides the horizontal velocity.
            if (this.counters[27] != 0) {
                this.setVelocity(this.counters[27], this.velY);
            }
            // A turn this tick stops the movement and aims again.
            final boolean b = flipped != this.isFlipped() && this.counters[27] == 0;
            if (b) {
                this.clearVelocity();
                this.aimTarget = findTarget(this, -1, true);
            }
            else {
                this.setIdleOrWalkAnimation();
            }
            // keepState true keeps walking on zone 0 instead of entering state 7.
            this.dispatchAction(this.rangeBox, true);
            return;
        }
        // Releasing mask 4242 sets flag 1 and releasing 8776 clears it before idling.
        if (Input.isReleased(4242)) {
            this.setFlags(1);
        }
        else if (Input.isReleased(8776)) {
            this.clearFlag(1);
        }
        this.setState(0);
    }
    
    /**
     * Queues action 0, which hasPendingAction reads as nothing queued.
     */
    public final void clearPendingAction() {
        this.queueAction(0);
    }
    
    /**
     * counters[8] holds the queued action; 0 means none.
     */
    private boolean hasPendingAction() {
        if (this.counters[8] != 0) {
            return true;
        }
        return false;
    }
    
    private void queueAction(final int n) {
        this.counters[8] = n;
    }
    
    private final int getAction() {
        return this.counters[8];
    }
    
    /**
     * Grounds the hero, zeroes counters[16] (the fixed beam drawBeams adds) and counters[17],
     * drops leader and child, and sets layer 100.
     */
    public final void settle() {
        this.setGroundLevel();
        this.counters[16] = 0;
        this.counters[17] = 0;
        this.leader = null;
        this.child = null;
        this.layer = 100;
    }
    
    /**
     * Ends the current action. Does nothing when health is 0 or below or in base mode. Otherwise
     * it clears the beam, backup target, combo and target (releasing a type 7001 target), lands or
     * falls, then picks the next state from the zone under rangeBox, the held keys or idle.
     */
    public final void endAction() {
        if (health <= 0) {
            return;
        }
        if (Input.isBlocked()) {
            return;
        }
        this.beamActive = false;
        this.backupTarget = null;
        this.resetActions();
        if (this.target != null && this.target.unitType == 7001) {
            this.target.release();
        }
        this.target = null;
        if (this.posZ != 0) {
            // posZ above 0 counts as grounded. Above ground by more than 8960 the hero falls in
            // state 6; less than that snaps him down.
            if (this.posZ >= 0) {
                this.setGroundLevel();
            }
            else {
                if (Engine.abs(this.posZ) > 8960) {
                    this.setState(6);
                    return;
                }
                this.posY -= this.posZ;
                this.setGroundLevel();
            }
        }
        else {
            this.setGroundLevel();
        }
        // An unarmed hero goes straight to idle.
        if (!armed) {
            this.setState(0);
            return;
        }
        final int n = zoneCodeAt(this.rangeBox, this);
        // ally takes focus for the zone states.
        this.ally = focus;
        switch (n) {
            case 1:
            case 2: {
                this.setState(8);
                break;
            }
            case 3: {
                this.setState(10);
                break;
            }
            case 4: {
                this.setState(12);
                break;
            }
            default: {
                // With perk 6, mask 16416 held 5 frames or more and a minion or static aim at our
                // depth, the charge 74 starts again.
                if (Input.hasOption(6) && Input.isDown(16416) && Game.holdFrames >= 5 && this.aimTarget != null && (this.aimTarget.isMinion() || this.aimTarget.isStatic()) && this.aimTarget.stats[11] == this.stats[11]) {
                    this.setState(74);
                    break;
                }
                // Mask 16350 continues walking unless animation 188 plays.
                if (kind != 188 && (Input.isPressed(16350) || Input.isDown(16350))) {
                    this.setState(2);
                    break;
                }
                this.setAnimation(PlayerCharacter.frameTable[0][0], PlayerCharacter.frameTable[0][1]);
                this.setState(0);
                break;
            }
        }
        this.movedByFrames = false;
    }
    
    /**
     * Sets the velocity from the animation: the change in frame x and y offsets from motionFrame
     * to the current frame, times 256, mirrored when flipped and depth-scaled. For example, x
     * going from 5 to 9 gives 1024, or -1024 when flipped. Nothing happens while the frame is
     * unchanged.
     */
    private void applyFrameMotion() {
        this.clearVelocity();
        final int kind = this.kind;
        final int frame = this.animStep;
        if (frame == this.motionFrame) {
            return;
        }
        // In the free attack 103, animations 396 to 398 measure the listed frames from the part's
        // centre and add 256 to a negative offset; the x motion is then made non-negative.
        if (this.state == 103) {
            int n = this.anims.frameX(kind, frame);
            int n2 = this.anims.frameX(kind, this.motionFrame);
            final int partA = this.anims.frameId(kind, frame);
            final int partB = this.anims.frameId(kind, this.motionFrame);
            // for these kinds some frames are measured from the part's centre
            switch (kind) {
                case 396: {
                    if (frame == 30 || frame == 32 || frame == 33) {
                        n += this.anims.frameLeft(partA) + this.anims.frameWidth(partA) / 2;
                    }
                    else if (n < 0) {
                        n += 256;
                    }
                    if (this.motionFrame == 30 || this.motionFrame == 32 || this.motionFrame == 33) {
                        n2 += this.anims.frameLeft(partB) + this.anims.frameWidth(partB) / 2;
                        break;
                    }
                    if (n2 < 0) {
                        n2 += 256;
                        break;
                    }
                    break;
                }
                case 397: {
                    if (frame == 22 || frame == 24 || frame == 25) {
                        n += this.anims.frameLeft(partA) + this.anims.frameWidth(partA) / 2;
                    }
                    else if (n < 0) {
                        n += 256;
                    }
                    if (this.motionFrame == 22 || this.motionFrame == 24 || this.motionFrame == 25) {
                        n2 += this.anims.frameLeft(partB) + this.anims.frameWidth(partB) / 2;
                        break;
                    }
                    if (n2 < 0) {
                        n2 += 256;
                        break;
                    }
                    break;
                }
                case 398: {
                    if (frame == 22 || frame == 24 || frame == 25) {
                        n += this.anims.frameLeft(partA) + this.anims.frameWidth(partA) / 2;
                    }
                    else if (n < 0) {
                        n += 256;
                    }
                    if (this.motionFrame == 22 || this.motionFrame == 24 || this.motionFrame == 25) {
                        n2 += this.anims.frameLeft(partB) + this.anims.frameWidth(partB) / 2;
                        break;
                    }
                    if (n2 < 0) {
                        n2 += 256;
                        break;
                    }
                    break;
                }
            }
            this.velX = n - n2;
            if ((kind == 396 || kind == 397 || kind == 398) && this.velX < 0) {
                this.velX = -this.velX;
            }
        }
        else {
            this.velX = this.anims.frameX(kind, frame) - this.anims.frameX(kind, this.motionFrame);
        }
        // Animation 413 takes its x motion from GameTables.DELTA_OFFSETS by frame.
        if (kind == 413 && frame > 0 && frame < this.anims.frameCount(kind)) {
            this.velX = GameTables.DELTA_OFFSETS[frame];
        }
        this.velY = this.anims.frameY(kind, frame) - this.anims.frameY(kind, this.motionFrame);
        this.motionFrame = frame;
        this.velX <<= 8;
        this.velY <<= 8;
        if (this.isFlipped()) {
            this.velX = -this.velX;
        }
        this.velX = scaleForPerspective(this, this.velX);
        this.velY = scaleForPerspective(this, this.velY);
    }
    
    private void clearCharge() {
        this.charged = false;
    }
    
    public final void updateCharge() {
        if (!this.charged && Input.isDown(12368) && Game.holdFrames >= 10) {
            this.charged = true;
        }
    }
    
    public final boolean isCharged() {
        return this.charged;
    }
    
    /**
     * In base mode it passes straight through. A change of animation resets motionFrame. When the
     * animation is new, or the old one was done, animTimer restarts and, in frame-moved states,
     * the first frame's offset is applied at once as a move.
     */
    final void setAnimation(int startFrame, final int n) {
        if (Input.isBlocked()) {
            super.setAnimation(startFrame, n);
            return;
        }
        boolean b = false;
        if (startFrame != kind) {
            this.motionFrame = 0;
        }
        b = (startFrame >= 0 && kind >= 0 && (this.isAnimationDone() || startFrame != kind));
        super.setAnimation(startFrame, n);
        if (b) {
            this.animTimer = Game.frameDelta;
            this.movedByFrames = this.isMovedByFrames();
            if (this.movedByFrames) {
                int n2 = this.anims.frameX(startFrame, 0) << 8;
                int n3 = this.anims.frameY(startFrame, 0) << 8;
                if (this.isFlipped()) {
                    n2 = -n2;
                }
                this.setVelocity(this.velX + n2, this.velY + n3);
                if (this.stats[11] < 100) {
                    this.velX = scaleForPerspective(this, this.velX);
                    this.velY = scaleForPerspective(this, this.velY);
                }
                Unit.moveSprite(false, this);
                this.clearVelocity();
            }
        }
    }
    
    /**
     * counters[11] is the first frame with an anchor of type 2 and counters[12] the first with
     * type 3, defaulting to 0 and to the frame count. With 8 frames, type 2 at frame 3 and no type
     * 3, they are 3 and 8.
     */
    private void findHitFrames() {
        final int countFrames = this.getFrameCount();
        this.counters[11] = -1;
        this.counters[12] = -1;
        final int kind = this.kind;
        int n = 0;
        for (int i = 0; i < countFrames; ++i) {
            n = this.anims.frameId(kind, i);
            if (this.counters[11] == -1 && this.anims.anchorCount(n, 2) > 0) {
                this.counters[11] = i;
            }
            if (this.counters[12] == -1 && this.anims.anchorCount(n, 3) > 0) {
                this.counters[12] = i;
            }
        }
        if (this.counters[11] < 0) {
            this.counters[11] = 0;
        }
        if (this.counters[12] < 0) {
            this.counters[12] = countFrames;
        }
    }
    
    /**
     * counters[24] is the first frame with an anchor of type 7, or the frame count when none has
     * one, an index past the last frame, so the early combo step cannot match.
     */
    private void findComboFrame() {
        final int countFrames = this.getFrameCount();
        this.counters[24] = countFrames;
        final int kind = this.kind;
        int n = 0;
        for (int i = 0; i < countFrames; ++i) {
            n = this.anims.frameId(kind, i);
            if (this.anims.anchorCount(n, 7) > 0) {
                this.counters[24] = i;
                break;
            }
        }
    }

    /**
     * Starts jump 55 with n as the landing state. For 75, and with no aim, it goes 20480 (scaled)
     * ahead and lands in 0. Otherwise the spot is 60 px (scaled) on our side of the aim; for 38
     * the hero is raised by the last frame's y offset of animation 193.
     */
    private void jumpToTarget(final int n) {
        if (n == 75) {
            this.setPath(this.posX + scaleForPerspective(this, this.isFlipped() ? -20480 : 20480), this.posY);
            this.setStateThen(55, 0);
            return;
        }
        if (this.aimTarget != null) {
            if (this.aimTarget.unitType == 24) {
                this.setPath(this.aimTarget.posX + scaleForPerspective(this, ((this.posX < this.aimTarget.posX) ? -60 : 60) << 8), this.aimTarget.posY);
            }
            else {
                this.setPath(this.aimTarget.posX + scaleForPerspective(this, ((this.posX < this.aimTarget.posX) ? -60 : 60) << 8), this.aimTarget.posY);
            }
            if (n == 38) {
                this.posZ = -scaleForPerspective(this, this.anims.frameY(193, this.anims.frameCount(193) - 1) << 8);
            }
            this.setStateThen(55, n);
        }
        else {
            this.setPath(this.posX + scaleForPerspective(this, this.isFlipped() ? -20480 : 20480), this.posY);
            this.setStateThen(55, 0);
        }
    }

    /**
     * Checks whether a throw can reach its target. It fails when counters[30] is 1, and may aim
     * again through findTarget. The aim must be inside cameraBounds, a living attackable minion at
     * the player's depth in a free state, or a static attacking unit. It must not be targetable,
     * must share our depth, and a type 19 aim must be in state 5. High in the air (beyond 8960) it
     * passes. Otherwise the distance must be from 60 to 180 (scaled), the spot beside the aim must
     * give a zone code of 0 or more, and the angle must fall in 0-57, 71-185 or 199 and up.
     */
    private boolean updateApproach2() {
        if (this.counters[30] == 1) {
            return false;
        }
        if (this.aimTarget != null) {
            if ((activeEnemyCount > 0 && !this.aimTarget.isMinion()) || !this.aimTarget.isStatic()) {
                this.aimTarget = findTarget(this, -1, true);
            }
            if (this.aimTarget != null) {
                if (!isInsideRect(this.aimTarget.posX, this.aimTarget.posY, cameraBounds)) {
                    return false;
                }
                if (this.aimTarget.isMinion()) {
                    boolean b = true;
                    switch (this.aimTarget.state) {
                        case 34:
                        case 50:
                        case 51:
                        case 52:
                        case 53:
                        case 79: {
                            b = false;
                            break;
                        }
                        default: {
                            if (this.aimTarget.isInState(21)) {
                                b = false;
                            }
                            else if (this.aimTarget.health <= 0) {
                                b = false;
                            }
                            else if (this.aimTarget.stats[11] != PlayerCharacter.player.stats[11]) {
                                b = false;
                            }
                            else if (!this.aimTarget.canBeAttacked()) {
                                b = false;
                            }
                            break;
                        }
                        case 25:
                        case 28:
                        case 18:
                        case 19:
                        case 20: {
                            b = false;
                            break;
                        }
                    }
                    if (!b) {
                        return false;
                    }
                }
                else if (!this.aimTarget.isStatic()) {
                    return false;
                }
                else if (!this.aimTarget.isAttacking()) {
                    return false;
                }
                if (this.aimTarget.isTargetable()) {
                    return false;
                }
                if (this.stats[11] != this.aimTarget.stats[11]) {
                    return false;
                }
                if (this.aimTarget.unitType == 19 && !this.aimTarget.isInState(5)) {
                    return false;
                }
                if (Engine.abs(this.posZ) > 8960) {
                    return true;
                }
                final int n = approxDistanceBetween(this.posX, this.posY, this.aimTarget.posX, this.aimTarget.posY);
                final int scaleForPerspective = scaleForPerspective(this, 60);
                final int scaleForPerspective2 = scaleForPerspective(this, 180);
                if (n >= scaleForPerspective && n <= scaleForPerspective2) {
                    int n2 = (this.posX < this.aimTarget.posX) ? -60 : 60;
                    n2 <<= 8;
                    if (this.aimTarget.stats[11] != 100) {
                        n2 = scaleForPerspective(this.aimTarget, n2);
                    }
                    // probe the spot beside the target, then restore the position
                    final int posX = this.posX;
                    final int posY = this.posY;
                    this.posX = this.aimTarget.posX + n2;
                    this.posY = this.aimTarget.posY;
                    this.updateBox(100);
                    final int spotZoneCode = zoneCodeAt(this.rangeBox, this);
                    this.posX = posX;
                    this.posY = posY;
                    this.updateBox(100);
                    if (spotZoneCode < 0) {
                        return false;
                    }
                    final int b2 = Engine.angleTo(this.aimTarget.posX - this.posX, this.aimTarget.posY - this.posY);
                    if (b2 <= 57 || b2 >= 199 || (b2 >= 71 && b2 <= 185)) {
                        return true;
                    }
                    return false;
                }
            }
        }
        return false;
    }
    
    /**
     * Only for a minion aim. updateApproach2 must pass, our rangeBox must lie inside the geometry,
     * and the target's rangeBox, shifted by animation 193's last x offset (mirrored when flipped),
     * must be on zone 0.
     */
    private boolean canThrow() {
        if (this.aimTarget != null && this.aimTarget.isMinion()) {
            if (!this.updateApproach2()) {
                return false;
            }
            if (!Unit.contains(this.rangeBox, Game.geometryBounds)) {
                return false;
            }
            int n = this.anims.frameX(193, this.anims.frameCount(193) - 1) << 8;
            if (isFlipped()) {
                n = -n;
            }
            Unit.scratchBox[0] = this.aimTarget.rangeBox[0] + n;
            Unit.scratchBox[2] = this.aimTarget.rangeBox[2] + n;
            Unit.scratchBox[1] = this.aimTarget.rangeBox[1];
            Unit.scratchBox[3] = this.aimTarget.rangeBox[3];
            final int spotZoneCode = zoneCodeAt(Unit.scratchBox, this);
            if (spotZoneCode == 0) {
                return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * Keeps the beam on aimTarget.
     */
    private void updateBeam() {
        this.updateBeamTo(this.aimTarget);
    }

    /**
     * A running beam grows counters[5] by 50 and reads the end points again: counters[2],
     * counters[3] and the branch end counters[17], counters[19], taken from fixed offsets on a
     * minion's body or from the target's anchor 0 (anchor 3 for type 24). A new beam starts on our
     * anchor 0 frame from our position, with angle counters[4] and length 50.
     */
    private void updateBeamTo(final Unit aimTarget) {
        if (aimTarget == null) {
            return;
        }
        if (this.beamActive) {
            this.counters[5] += 50;
            if (aimTarget.isMinion()) {
                if (aimTarget.state == 71) {
                    aimTarget.anims.getAnchor(aimTarget.anims.frameId(aimTarget.kind, PlayerCharacter.player.animStep), 0, PlayerCharacter.offsets);
                    aimTarget.adjustOffsets(1);
                }
                else if (aimTarget.bounds[2] - aimTarget.bounds[0] <= aimTarget.bounds[3] - aimTarget.bounds[1] || aimTarget.isWindingUp()) {
                    PlayerCharacter.offsets[0] = scaleForPerspective(aimTarget, aimTarget.isFlipped() ? -2560 : 2560);
                    PlayerCharacter.offsets[1] = scaleForPerspective(aimTarget, -10240);
                }
                else {
                    PlayerCharacter.offsets[0] = scaleForPerspective(aimTarget, aimTarget.isFlipped() ? -2560 : 2560);
                    PlayerCharacter.offsets[1] = scaleForPerspective(aimTarget, 2560);
                }
                this.counters[2] = aimTarget.posX + PlayerCharacter.offsets[0];
                this.counters[3] = aimTarget.posY + PlayerCharacter.offsets[1];
                this.counters[17] = aimTarget.posX + PlayerCharacter.offsets[0];
                this.counters[19] = aimTarget.posY + PlayerCharacter.offsets[1];
            }
            else {
                this.counters[2] = aimTarget.posX;
                this.counters[3] = aimTarget.posY;
                this.counters[17] = aimTarget.posX;
                this.counters[19] = aimTarget.posY;
                if (aimTarget.unitType == 24) {
                    if (aimTarget.tryAnimation(3)) {
                        this.counters[2] += PlayerCharacter.offsets[0];
                        this.counters[3] += PlayerCharacter.offsets[1];
                        this.counters[17] += PlayerCharacter.offsets[2];
                        this.counters[19] += PlayerCharacter.offsets[3];
                    }
                }
                else if (aimTarget.tryAnimation(0)) {
                    this.counters[2] += PlayerCharacter.offsets[0];
                    this.counters[3] += PlayerCharacter.offsets[1];
                    this.counters[17] += PlayerCharacter.offsets[2];
                    this.counters[19] += PlayerCharacter.offsets[3];
                }
            }
        }
        else if (this.tryAnimation(0)) {
            Input.fireEvent(37);
            this.counters[0] = this.posX;
            this.counters[1] = this.posY;
            if (aimTarget.unitType == 12) {
                aimTarget.attemptAnimation(0, true);
            }
            else if (aimTarget.isMinion()) {
                PlayerCharacter.offsets[0] = scaleForPerspective(aimTarget, aimTarget.isFlipped() ? -2560 : 2560);
                PlayerCharacter.offsets[1] = scaleForPerspective(aimTarget, -10240);
                PlayerCharacter.offsets[2] = PlayerCharacter.offsets[0];
                PlayerCharacter.offsets[3] = PlayerCharacter.offsets[1];
            }
            else if (aimTarget.unitType == 24) {
                aimTarget.tryAnimation(3);
            }
            else {
                aimTarget.tryAnimation(0);
            }
            this.counters[2] = aimTarget.posX + PlayerCharacter.offsets[0];
            this.counters[3] = aimTarget.posY + PlayerCharacter.offsets[1];
            this.counters[17] = aimTarget.posX + PlayerCharacter.offsets[2];
            this.counters[19] = aimTarget.posY + PlayerCharacter.offsets[3];
            this.counters[4] = Engine.angleTo(this.counters[2] - this.counters[0], this.counters[3] - this.counters[1]);
            this.counters[5] = 50;
            this.beamActive = true;
            this.counters[28] = 0;
        }
    }

    /**
     * Forced walking plays 362 or frameTable[2][0]. With finished and a type 7 target, the hero
     * plays frameTable[state][0] + 1 when at or below the target's waypoint y (or the y of its
     * unit), + 2 otherwise. Else it plays frameTable[state][0] with column 1 as the loop argument.
     */
    private void setIdleOrWalkAnimation() {
        if (this.counters[27] != 0) {
            if (Input.isAltMode()) {
                this.setAnimation(362, -1);
            }
            else {
                this.setAnimation(PlayerCharacter.frameTable[2][0], -1);
            }
            return;
        }
        if (this.finished && this.target != null && this.target.unitType == 7) {
            final SpriteData spriteData = SpriteData.findWaypoint(this.target.stats[15]);
            int posY = this.posY;
            if (spriteData != null) {
                posY = spriteData.y;
            }
            else {
                final Unit sprite = findUnit(0, this.target.stats[15]);
                if (sprite != null) {
                    posY = sprite.posY;
                }
            }
            this.setAnimation((this.posY >= posY) ? (PlayerCharacter.frameTable[this.state][0] + 1) : (PlayerCharacter.frameTable[this.state][0] + 2), PlayerCharacter.frameTable[this.state][1]);
            return;
        }
        this.setAnimation(PlayerCharacter.frameTable[this.state][0], PlayerCharacter.frameTable[this.state][1]);
    }
    


    /**
     * Launches the held type 15 unit. Toward an aim with a pending weapon, or the stage boss (a
     * special held unit aims at its ally), the angle points at the aim, the speed is cos and sin
     * times 30, and the arc is spread over distance / 30 steps. Otherwise it goes straight ahead
     * at angle 0 or 128. target is cleared.
     */
    private void throwHeldUnit() {
        if (target == null || target.unitType != 15) return;

        int arcHeightTotal = 0;
        int heightOffset = 0;
        int moveDuration = -1;
        int pathAngle = 0;

        if (aimTarget != null && (aimTarget.hasPendingWeapon() || aimTarget == Unit.stageBoss)) {
            if (target.unitType == 15 && target.isSpecial() && target.ally != null) aimTarget = target.ally;

            aimTarget.updateBox(0);
            if (!target.isSpecial()) {
                heightOffset = aimTarget.stats[11] - target.stats[11];
            }
            pathAngle = MathUtil.angle(aimTarget.posX - target.posX,
                    aimTarget.posY - target.posY);

            int targetCenterY = aimTarget.posY - ((aimTarget.hitBox[1] + aimTarget.hitBox[3]) >> 1);
            target.updateBox(0);
            int selfCenterY = target.posY - ((target.hitBox[1] + target.hitBox[3]) >> 1);
            // arcHeightTotal is the difference between the two hitBox centres' heights; arcPerStep
            // divides it over moveDuration, or by 1 with no aim.
            arcHeightTotal = selfCenterY - targetCenterY;
            moveDuration = Unit.distance(aimTarget.posX, aimTarget.posY,
                    target.posX, target.posY) / 30;
        } else {
            if (isFlipped()) pathAngle = 128;
        }

        int launchVelX = MathUtil.cos(pathAngle) * 30;
        int launchVelY = MathUtil.sin(pathAngle) * 30;
        int arcPerStep  = arcHeightTotal / (moveDuration > 0 ? moveDuration : 1);
        int gravPerStep = heightOffset / (moveDuration > 0 ? moveDuration : 1);

        target.launchAt(aimTarget, launchVelX, launchVelY, arcPerStep, gravPerStep);
        target = null;
    }

    /**
     * With createNew, a type 12 unit that copies the aim's mode, transform flags and altitude is
     * made at the aim's anchor 0 and becomes target. target is then turned into a type 15 unit in
     * state 3 whose target is the hero; a unit not already of type 15 has its stats[6] base
     * lowered by 3.
     */
    private void makeCarried(boolean createNew) {
        if (createNew) {
            target = createActor(0, 0, 12, aimTarget.mode, 159, aimTarget.layer + 1, 100);
            aimTarget.loadAnchors(0);
            target.posX = aimTarget.posX + offsets[0];
            target.posY = aimTarget.posY + offsets[1];
            target.transformFlags = aimTarget.transformFlags;
            target.stats[7] = (short) aimTarget.altitude;
            target.altitude = aimTarget.altitude;
            target.ally = aimTarget;
        }
        if (target.unitType != 15) target.stats[6] -= 3;
        target.stats[0] = 15;
        target.unitType = 15;
        target.stats[13] = 8;
        target.state = 3;
        target.target = this;
    }

    /**
     * Creates the effect overlay from sprite sheet 29 once; runFrame advances it and paint draws
     * it.
     */
    public final void isIdleStructure() {
        if (effect == null) {
            effect = new Entity();
            effect.setSprite(Game.spriteSheets[29]);
            effect.setAnimation(0, 1);
        }
    }

    /**
     * True when the current zone id is 0 or more and the box moved by the velocity has a different
     * id; states 9 and 11 step back on it.
     */
    private boolean leavesZone() {
        int ownTileX = Unit.zoneIdAt(rangeBox, this);
        // Compute the AI's velocity-adjusted hitbox position to get its next tile.
        Unit.scratchBox[0] = rangeBox[0] + super.velX;
        Unit.scratchBox[2] = rangeBox[2] + super.velX;
        Unit.scratchBox[1] = rangeBox[1] + super.velY;
        Unit.scratchBox[3] = rangeBox[3] + super.velY;
        int aiTile = Unit.zoneIdAt(Unit.scratchBox, this);
        return ownTileX >= 0 && ownTileX != aiTile;
    }

    /**
     * Unhighlights active highlighted units, clears flag 65536 on all units, and sets the fade
     * colour to 0 with step 16.
     */
    private static void clearHighlights() {
        for (int actorIdx = 0; actorIdx < Unit.unitCount; ++actorIdx) {
            Unit unit = Unit.allUnits[actorIdx];
            if (unit.isActive() && unit.isHighlighted()) unit.unhighlight();
            unit.clearFlag(0x10000);
        }
        Game.fadeColor = 0;
        Game.fadeStep = 16;
    }

    /**
     * Only in state 103: tests the box at the feet against target.bounds; a hit ends the action
     * and returns true.
     */
    final boolean checkTargetInRange(Unit target) {
        if (this.state != 103) return false;
        // Check whether target.bounds overlaps the attack box at the feet position.
        int height = super.posY;
        super.posY -= super.posZ;
        updateBox(100);
        super.posY = height;
        if (intersects(rangeBox, target.bounds)) {
            endAction();
            updateBox(100);
            return true;
        }
        return false;
    }

    /**
     * Counts highlighted units into counters[0] and lifts them to layer 200, resets counters[1],
     * starts the dark fade (step 0 for state 23, 32 otherwise), saves our layer in stats[9] and
     * lifts the hero to 200.
     */
    private void dimForSpecial() {
        counters[0] = 0;
        counters[1] = 0;
        for (int actorIdx = 0; actorIdx < Unit.unitCount; ++actorIdx) {
            Unit unit = Unit.allUnits[actorIdx];
            if (unit.isHighlighted()) {
                counters[0]++;
                unit.layer = 200;
            }
        }
        if (this.state == 23) {
            Game.startColorFade(0xFE000000, 0xFF000000, 0, 199);
        } else {
            Game.startColorFade(0x10000000, 0xFF000000, 32, 199);
        }
        this.stats[9] = (short) this.layer;
        this.layer = 200;
    }

    /**
     * Undoes the dim: layer 100, stats[10] -1, and the fade stops.
     */
    public final void isActiveStructure() {
        layer = 100;
        this.stats[10] = -1;
        Game.stopFade();
    }

    /**
     * Makes the current posY the ground line baseY with no height.
     */
    public final void setGroundLevel() {
        baseY = super.posY;
        super.posZ = 0x0000;
    }

    /**
     * Draws the effect (unless it is 132), the attached body, then the sprite. Frame-moved states
     * use drawFrame, depth-scaled below 100; state 73 draws scaled by counters[0]; others use
     * drawCurrentFrame. Some states then draw the aim's following animation, and effect 132 is
     * drawn over the hero and dropped when done.
     */
    public final void paint() {
        if (Game.useBaseBehaviour()) {
            super.paint();
            return;
        }

        if (effect != null && effect.kind != 0x84 && !Game.focusUnit) {
            // The effect sits 2560 above the top of our bounds.
            effect.setPosition(toScreenX(posX, true), toScreenY(bounds[1] - 0xa00, true));
            effect.drawCurrentFrame();
        }

        if (body != null) {
            Unit.drawAttached(body);
        }

        this.prepareFrame();

        this.variant = this.stats[11];
        if (movedByFrames) {
            if (this.stats[11] != 100 && this.stats[11] >= 0) {
                anims.drawSheetFrameScaled(Unit.graphics, this.currentFrame(), this.x, this.y, this.transformFlags, this.stats[11]);
            } else {
                if (this.state == 103) {
                    int stanceId = this.kind;
                    int stepId = this.animStep;
                    int seed = this.currentFrame();
                    // These poses are drawn shifted by the frame's offset plus half its width.
                    if ((stanceId == 0x18c && (stepId == 0x1e || stepId == 0x20 || stepId == 0x21))
                            || (stanceId == 0x18d && (stepId == 0x16 || stepId == 0x18 || stepId == 0x19))
                            || (stanceId == 0x18e && (stepId == 0x16 || stepId == 0x18 || stepId == 0x19))) {
                        int wiggle = anims.frameLeft(seed) + anims.frameWidth(seed) / 2;
                        x += isFlipped() ? wiggle : -wiggle;
                    }
                }
                anims.drawFrame(Unit.graphics, this.currentFrame(), this.x, this.y, this.transformFlags);
            }
        } else if (this.state == 73) {
            if (this.counters[0] > 10) {
                Game.drawPlayerScaled(Unit.graphics, this, this.counters[0]);
            }
        } else {
            // Animation 0x16c from frame 0x3c on is drawn 0x100 further along x.
            if (this.kind == 0x16c && this.animStep >= 0x3c) {
                this.x += 0x100;
            }
            this.drawCurrentFrame();
        }

        // Some states also draw the animation that follows aimTarget's current one.
        switch (state) {
            case 3:
                if (this.kind == 0x116) {
                    aimTarget.anims.drawFrame(Unit.graphics, aimTarget.kind + 1, aimTarget.animStep,
                            this.x, this.y, aimTarget.transformFlags & 3);
                }
                break;
            // Holding and states 60 and 61 return before the effect 132 is drawn.
            case 20:
                return;
            case 60:
            case 61:
                return;
            case 80:
            case 81:
                aimTarget.anims.drawFrame(Unit.graphics, aimTarget.kind + 1, aimTarget.animStep,
                        this.x, this.y, aimTarget.transformFlags & 3);
                break;
        }

        if (!Game.focusUnit && effect != null && effect.kind == 0x84) {
            effect.setPosition(this.x, this.y);
            effect.drawCurrentFrame();
            if (effect.isAnimationDone()) effect = null;
        }
    }

    /**
     * Draws one beam from our anchor 0 to endX, endY and, when branchX is above 0, a second from
     * anchor 2 to the branch end. In trace mode the end comes from traceLine, and a bloom sprite
     * is drawn there when hasBloom is set.
     */
    private void drawBeam(int endX, int endY, int branchX, int branchY,
                          boolean scrollDir, boolean colored, boolean traceMode, boolean hasBloom) {
        int bx1 = posX + offsets[0];
        int by1 = super.posY + offsets[1];
        int startSrcX = toScreenX(bx1, true);
        int startSrcY = toScreenY(by1, true);
        int endSrcX = toScreenX(endX, scrollDir);
        int endSrcY = toScreenY(endY, scrollDir);
        if (traceMode) {
            traceLine(startSrcX, startSrcY, endSrcX, endSrcY);
            if (startSrcX < MathUtil.anchorX) MathUtil.anchorX = MathUtil.anchorX;
            else               MathUtil.anchorX = MathUtil.anchorX;
            if (startSrcY < MathUtil.anchorY) MathUtil.anchorY = MathUtil.anchorY;
            drawMagicTrail(startSrcX, startSrcY, MathUtil.anchorX, MathUtil.anchorY, colored);
            if (hasBloom)
                Game.spriteSheets[14].drawFrame(Unit.graphics, 7, 0, MathUtil.anchorX, MathUtil.anchorY, 0);
        } else
            drawMagicTrail(startSrcX, startSrcY, endSrcX, endSrcY, colored);

        if (branchX > 0) {
            int bx2 = posX + offsets[2];
            int by2 = super.posY + offsets[3];
            int startSrcX1 = toScreenX(bx2, true);
            int startSrcY1 = toScreenY(by2, true);
            int endSrcX1 = toScreenX(branchX, scrollDir);
            int endSrcY1 = toScreenY(branchY, scrollDir);
            if (traceMode) {
                traceLine(startSrcX1, startSrcY1, endSrcX1, endSrcY1);
                drawMagicTrail(startSrcX1, startSrcY1, MathUtil.anchorX, MathUtil.anchorY, colored);
                if (hasBloom)
                    Game.spriteSheets[14].drawFrame(Unit.graphics, 7, 0, MathUtil.anchorX, MathUtil.anchorY, 0);
            } else
                drawMagicTrail(startSrcX1, startSrcY1, endSrcX1, endSrcY1, colored);
        }
    }

    /**
     * Beams by state. State 27 draws one or two rays from the anchors, growing 50 per call up to
     * 560, along angles counters[4] and counters[6]; a target with a pending weapon replaces the
     * first end. States 60 and 61 flash the screen and, in phase 2, draw a rising ray. Other
     * states redraw a running beam to counters[2], counters[3], with a branch to counters[17],
     * counters[19]. counters[16] above 0 adds a fixed beam.
     */
    public final void drawBeams() {
        switch (this.state) {
            case 27: {
                // Beam endpoints come from stored angles and a growing length;
                // a live target replaces the first endpoint.
                if (anims.getAnchor(this.currentFrame(), 0, Unit.offsets) != null) {
                    int rayCount = anims.anchorCount(this.currentFrame(), 0);
                    adjustOffsets(rayCount);
                    if (this.beamActive) {
                        this.counters[5] += 50;
                        if (this.counters[5] >= 560) this.counters[5] = 560;
                    } else {
                        this.beamActive = true;
                        this.counters[5] = 50;
                        // Starting above the landing swaps which ray uses which angle.
                        if (super.posY <= this.counters[14]) {
                            this.counters[4] = isFlipped() ? MathUtil.fromDegrees(240) : MathUtil.fromDegrees(330);
                            this.counters[6] = isFlipped() ? MathUtil.fromDegrees(210) : MathUtil.fromDegrees(300);
                        } else {
                            this.counters[4] = isFlipped() ? MathUtil.fromDegrees(240) : MathUtil.fromDegrees(300);
                            this.counters[6] = isFlipped() ? MathUtil.fromDegrees(210) : MathUtil.fromDegrees(330);
                        }
                    }

                    int gx1 = posX + offsets[0];
                    int gy1 = super.posY + offsets[1];
                    int ex1 = gx1 + MathUtil.cos(this.counters[4]) * this.counters[5];
                    int ey1 = gy1 + MathUtil.sin(this.counters[4]) * this.counters[5];
                    if (target != null && target.hasPendingWeapon()) {
                        ex1 = target.posX;
                        ey1 = target.posY;
                    }
                    int cx1 = x + (offsets[0] >> 8);
                    int cy1 = y + (offsets[1] >> 8);
                    traceLine(cx1, cy1, toScreenX(ex1, true), toScreenY(ey1, true));
                    drawMagicTrail(cx1, cy1, MathUtil.anchorX, MathUtil.anchorY, rayCount > 1);

                    if (rayCount > 1) {
                        int gx2 = posX + offsets[2];
                        int gy2 = super.posY + offsets[3];
                        int ex2 = gx2 + MathUtil.cos(this.counters[6]) * this.counters[5];
                        int ey2 = gy2 + MathUtil.sin(this.counters[6]) * this.counters[5];
                        int cx2 = x + (offsets[2] >> 8);
                        int cy2 = y + (offsets[3] >> 8);
                        traceLine(cx2, cy2, toScreenX(ex2, true), toScreenY(ey2, true));
                        drawMagicTrail(cx2, cy2, MathUtil.anchorX, MathUtil.anchorY, rayCount > 1);
                    }
                }
                break;
            }
            case 60: {
                // State 60 starts the flash at 220; state 61 lowers it 40 per call and wraps back
                // to 220 once it is at or below -100.
                Game.flashLevel = 220;
                // fallthrough to state 61
            }
            case 61: {
                if (Game.flashLevel > -100) {
                    Game.flashLevel -= 40;
                } else {
                    Game.flashLevel = 220;
                }
                Game.drawFlash(Unit.graphics, Game.flashLevel);
                if (this.phase == 2 && this.anims.getAnchor(this.currentFrame(), 0, Unit.offsets) != null) {
                    adjustOffsets(1);
                    if (this.beamActive) {
                        this.counters[5] += 50;
                        if (this.counters[5] >= 560) this.counters[5] = 560;
                    } else {
                        this.beamActive = true;
                        this.counters[5] = 50;
                        this.counters[4] = isFlipped() ? MathUtil.fromDegrees(260) : MathUtil.fromDegrees(280);
                    }

                    int gx1 = posX + offsets[0];
                    int gy1 = super.posY + offsets[1];
                    int ex1 = gx1 + MathUtil.cos(this.counters[4]) * this.counters[5];
                    int ey1 = gy1 + MathUtil.sin(this.counters[4]) * this.counters[5];
                    drawMagicTrail(toScreenX(gx1, true), toScreenY(gy1, true),
                            toScreenX(ex1, true), toScreenY(ey1, true), false);
                }
                return;
            }
            default: {
                // Redraw the beams of an attack that is already under way.
                if (this.beamActive) {
                    Unit prevNode = this;
                    boolean hasSprayRays;
                    switch (state) {
                        case 47: case 48:
                            hasSprayRays = true;
                            break;
                        default:
                            hasSprayRays = prevNode.anims.getAnchor(prevNode.currentFrame(), 1, Unit.offsets) != null;
                            break;
                    }
                    boolean allDone = hasSprayRays;
                    if (loadAnchors(0)) {
                        int rayCount;
                        if ((rayCount = this.anims.anchorCount(this.currentFrame(), 0)) <= 1) {
                            this.counters[17] = 0;
                        }
                        // hasBloom is passed while the beam is shorter than the distance from
                        // start to end.
                        int sprayArc = Unit.distance(this.counters[0], this.counters[1],
                                this.counters[2], this.counters[3]);
                        drawBeam(this.counters[2], this.counters[3],
                                this.counters[17], this.counters[19],
                                true, allDone, true, this.counters[5] < sprayArc);
                    }
                }
                break;
            }
        }
        if (this.counters[16] > 0 && this.anims.getAnchor(this.currentFrame(), 0, Unit.offsets) != null) {
            adjustOffsets(2);
            drawBeam(this.counters[16], this.counters[17],
                    this.counters[18], this.counters[19],
                    false, true, false, false);
        }
    }



    /**
     * Applies a hit of amount from attacker. It is ignored during a screen switch and during
     * specials. Unless a type 39 attacker catches the hero outside the zone states, it is also
     * ignored during hitCooldown, at health 0, with cheat 6, or in states 3, 4, 41 to 43, 60 and
     * 61. The hit aims again, shakes the screen, spawns a burst, and subtracts amount from health
     * and counters[22]. It then picks the reaction state, or state 4 or 73 when health is gone.
     */
    final void applyDamage(int amount, Unit attacker) {
        if (Game.screenSwitchPending) {
            return;
        }
        if (isUsingSpecial()) {
            return;
        }
        if (attacker == null || attacker.unitType != 39 || drawSprite() || isRangedUnit() || moveScaled()) {
            if (hitCooldown <= 0 && health > 0 && !Game.cheatEnabled[6]) {
                switch (state) {
                case 3:
                case 4:
                case 41:
                case 42:
                case 43:
                case 60:
                case 61:
                    return;
                }
            } else
                return;
        }
        lastAttacker = attacker;
        if (target == null || target.unitType != 15 || target.stats[13] != 8) {
            if (aimTarget == null || aimTarget.unitType != 26)
                aimTarget = Unit.findTarget(this, -1, true);
        }
        Game.shakeScreen(2, 0, 5);
        Unit.bossTimer = 100;
        hitCooldown = 10;
        clearVelocity();
        // noReaction holds under forced walking. For a hit that is not from type 39, or that meets
        // the zone states, it also holds in the listed holding states, moving states, airborne
        // (bombs beyond 8960), slow motion, zone states or states 6, 7, 16, 22, and for attackers
        // of type 3, type 15 with stats[13] 7, or type 7001 kind 50 with stats[4] 32. Such hits
        // cost health and pause regeneration.
        boolean noReaction = false;
        if (counters[27] != 0) {
            noReaction = true;
        } else if (attacker == null || attacker.unitType != 39 || drawSprite() || moveScaled() || isRangedUnit()) {
            noReaction = true;
            label0: {
                switch (state) {
                case 20:
                case 21:
                case 69:
                case 71:
                case 73:
                case 78:
                case 79:
                case 81:
                case 83:
                case 89:
                case 94:
                case 111:
                    break label0;
                default:
                    break;
                }

                if (updateCanvas()) {
                    break label0;
                }
                if (MathUtil.abs(bombs) > 8960) {
                    break label0;
                }
                if (Unit.isSlowMotion()) {
                    break label0;
                }
                if (moveScaled()) {
                    break label0;
                }
                if (drawSprite()) {
                    break label0;
                }
                if (resetArrays()) {
                    break label0;
                }
                if (isRangedUnit()) {
                    break label0;
                }
                if (attacker != null) {
                    switch (attacker.unitType) {
                    case 3: // '\003'
                        break label0;

                    case 15: // '\017'
                        if (attacker.stats[13] != 7)
                            break;
                        break label0;

                    case 7001:
                        if (attacker.stats[4] != 32 || attacker.kind != 50)
                            break;
                        break label0;

                    default:
                        break;
                    }
                }
            }
            noReaction = false;
        }
        // A reacting hit drops the hero from the height kept in bombs back to the ground.
        if (!noReaction && super.bombs != 0) {
            super.posY -= super.bombs;
            super.bombs = 0;
        }
        if (!noReaction && target != null && target.unitType == 7001) {
            target.release();
            target = null;
        }
        if (attacker != null && !noReaction)
            if (attacker.unitType == 39) {
                hitCooldown = 5;
                Game.playSound(39);
                if (Unit.player.isInState(2) || Unit.player.isInState(64) || Unit.player.facing == 64) {
                    if (Game.isKeyDown(9292))
                        enableFlip();
                    else
                        turnAround();
                } else {
                    MathUtil.anchorX = attacker.anchorX;
                    if (!attacker.isCarryingTarget() && !attacker.isDying()) {
                        short spread = attacker.stats[15];
                        int startY;
                        int endY = (startY = attacker.computeSpeed(attacker.stats[17], false)) + (spread * MathUtil.sin(32) >> 8);
                        MathUtil.intersectSegments(attacker.counters[0], startY, attacker.counters[2], endY, anchorX - 120, anchorY, anchorX + 120, anchorY);
                    }
                    setFlipped(anchorX >= MathUtil.anchorX);
                }
            } else {
                faceTarget(attacker);
            }
        // The burst uses effect 14 to 16, or 33 with a zoom for a type 16 attacker in state 5.
        int effectId = MathUtil.randomRange(14, 16);
        if (attacker != null && attacker.unitType == 16 && attacker.state == 5) {
            effectId = 33;
            Unit.setScaleOwner(10, 5);
        }
        Unit burst;
        (burst = Unit.createActor(0, 0, 27, -1, effectId, 200, stats[11])).posX = hitBox[0] + hitBox[2] >> 1;
        burst.posY = hitBox[1] + hitBox[3] >> 1;
        burst.unitFlags = unitFlags | 0x100 | 0x200 | 0x40;
        burst.startAnimation(burst.kind, 1, true);
        health -= amount;
        // counters[22] is a separate pool. Once it has run out, the next light hit becomes the
        // heavy 120 and the pool refills to 300.
        counters[22] -= amount;
        if (health > 0) {
            if (amount > 0) {
                // A hit during the struggle (80 or 81) plays 278 in state 3, facing as the aim
                // does.
                if (state == 80 || state == 81) {
                    setFlipped(aimTarget.isFlipped());
                    setAnimation(278, 1);
                    Game.playSound(30);
                    setState(3);
                } else {
                    if (noReaction) {
                        Game.playSound(30);
                        regenPauseTicks = 10;
                        return;
                    }
                    if (attacker != null)
                        switch (attacker.unitType) {
                        default:
                            break;

                        case 13: // '\r'
                            releaseOverlay();
                            if (attacker.stats[13] != 0) {
                                if (isFlipped())
                                    if (posX > attacker.posX)
                                        setAnimation(271, 1);
                                    else
                                        setAnimation(273, 1);
                                else
                                if (posX <= attacker.posX)
                                    setAnimation(271, 1);
                                else
                                    setAnimation(273, 1);
                                setState(3);
                                return;
                            }
                                break;

                        case 24: // '\030'
                            switch (attacker.state) {
                            case 5: // '\005'
                            case 9: // '\t'
                                if (attacker.isHeadOfChain() && attacker.isValidTargetFlag())
                                    setAnimation(377, 1);
                                else
                                    setAnimation(120, 1);
                                break;

                            case 3: // '\003'
                                if (attacker.isHeadOfChain() && attacker.isValidTargetFlag())
                                    setAnimation(375, 1);
                                else
                                    setAnimation(352, 1);
                                break;

                            case 4: // '\004'
                                if (attacker.isHeadOfChain() && attacker.isValidTargetFlag())
                                    setAnimation(376, 1);
                                else
                                    setAnimation(353, 1);
                                break;

                            case 10: // '\n'
                            case 14: // '\016'
                            case 24: // '\030'
                                if (attacker.isHeadOfChain() && attacker.isValidTargetFlag())
                                    setAnimation(377, 1);
                                else
                                    setAnimation(355, 1);
                                break;

                            default:
                                if (attacker.isHeadOfChain() && attacker.isValidTargetFlag())
                                    setAnimation(377, 1);
                                else
                                    setAnimation(stateAnimationTable[3][0] + MathUtil.randomRange(0, 3), stateAnimationTable[3][1]);
                                break;
                            }
                            setState(3);
                            return;

                        case 5: // '\005'
                            setAnimation(120, 1);
                            setState(3);
                            return;

                        case 3: // '\003'
                            if (amount == 110) {
                                setAnimation(232, 1);
                                setState(3);
                                return;
                            }
                            break;

                        case 19: // '\023'
                            switch (attacker.state) {
                            case 4: // '\004'
                                Game.playSound(30);
                                setState(94);
                                return;

                            default:
                                setAnimation(stateAnimationTable[3][0] + MathUtil.randomRange(0, 3), stateAnimationTable[3][1]);
                                break;
                            }
                            setState(3);
                            return;

                        case 9: // '\t'
                        case 10: // '\n'
                            releaseOverlay();
                            break;

                        case 39: // '\''
                            Unit.focus = ally;
                            if (Unit.findOverlap(rangeBox, this, -1) == 0) {
                                setAnimation(445, 1);
                                setState(3);
                                return;
                            }
                            break;

                        case 7001:
                            switch (attacker.stats[4]) {
                            case 32:
                                if (attacker.kind >= 54 && attacker.kind <= 56) {
                                    setAnimation(stateAnimationTable[96][0], stateAnimationTable[96][1]);
                                    Game.playSound(30);
                                    setState(96);
                                    return;
                                }
                                break;
                            }
                            break;
                        }
                    if (counters[22] > 0 && (attacker == null || (!attacker.isIdleReady2() || !attacker.isScaled()) && attacker.unitType != 16 && attacker.unitType != 36)) {
                        setAnimation(stateAnimationTable[3][0] + MathUtil.randomRange(0, 3), stateAnimationTable[3][1]);
                    } else {
                        counters[22] = 300;
                        setAnimation(120, 1);
                    }
                    setState(3);
                }
            }
        } else {
            // Health gone: the height and the overlay and effect are cleared. A type 3 attacker
            // dealing exactly 50 starts state 73 with a fade unit as target, and a type 13
            // attacker with stats[13] 1 plays 272 or 274 by side in state 4. Otherwise state 4
            // starts with sound 30.
            if (super.bombs != 0) {
                super.bombs = 0;
                super.posY = baseY;
            }
            releaseOverlay();
            effect = null;
            clearVelocity();
            if (attacker != null && attacker.unitType == 3 && amount == 50) {
                counters[0] = 100;
                target = Game.startColorFade(268435456, 0xff000000, 16, 200);
                attacker.aimTarget = this;
                aimTarget = attacker;
                attacker.setState(3);
                Game.playSound(30);
                setState(73);
                return;
            }
            if (attacker != null && attacker.unitType == 13 && attacker.stats[13] == 1) {
                if (isFlipped()) {
                    if (posX > attacker.posX)
                        setAnimation(272, 1);
                    else
                        setAnimation(274, 1);
                } else
                if (posX <= attacker.posX)
                    setAnimation(272, 1);
                else
                    setAnimation(274, 1);
                Game.playSound(30);
                setState(4);
                return;
            }
            Game.playSound(30);
            setState(4);
        }
    }

    /**
     * Shakes the screen and lowers counters[0] by 768.
     */
    public final void startDeath() {
        Game.shakeScreen(2, 0, 5);
        counters[0] -= 768;
    }

    /**
     * True in state 3 while one of the heavy hit animations 120, 121, 232, 445 or 446 plays.
     */
    public final boolean isInHitReaction() {
        if (state != 3)
            return false;
        switch (this.kind) {
        default:
            return false;

        case 120: // 'x'
        case 121: // 'y'
        case 232: // '\350'
        case 445:
        case 446:
            return true;
        }
    }

    /**
     * Fires a beam at aimTarget on a press of mask 1 (or any tick under forced walking). A type 12
     * target with stats[13] 1 starts a swing: 18, or 28 from state 16, toggling counters[9]. Other
     * type 12 targets use travel 15 with animation 105 or 104 when our box or their feet lie in
     * zone 4 (or their feet in zone 3), and windup 17 otherwise. A type 26 target ahead uses 17 or
     * 89 by stats[15]. Returns true when a state began.
     */
    private boolean tryBeamAtTarget() {
        if (aimTarget == null)
            aimTarget = Unit.findTarget(this, -1, true);
        if (aimTarget == null)
            return false;
        if (!Game.isKeyPressedNow(1) && counters[27] == 0)
            return false;
        if (target != null && target.unitType == 14)
            return false;
        clearVelocity();
        releaseOverlay();
        int playerOverlap;
        int pointOverlap;
        switch (aimTarget.unitType) {
        default:
            break;

        case 12: // '\f'
            if (aimTarget.stats[13] == 1) {
                if (state == 16) {
                    counters[9] = 1 - counters[9];
                    setState(28);
                } else {
                    counters[9] = 1;
                    setState(18);
                }
                Game.playSound(29);
                return true;
            }
            // counters[10] is 0 for a target below depth 100 and 1 otherwise; the entries of
            // states 14, 15 and 17 read it.
            if (aimTarget.stats[11] < 100)
                counters[10] = 0;
            else
                counters[10] = 1;
            beamActive = false;
            playerOverlap = Unit.overlapType(Unit.player.rangeBox, aimTarget);
            Unit.scratchBox[0] = aimTarget.posX;
            Unit.scratchBox[2] = aimTarget.posX + 1;
            Unit.scratchBox[1] = aimTarget.posY - 1;
            Unit.scratchBox[3] = aimTarget.posY;
            pointOverlap = Unit.overlapType(Unit.scratchBox, aimTarget);
            if (playerOverlap != 4 && pointOverlap != 4 && pointOverlap != 3) {
                setState(17);
            } else {
                counters[7] = Unit.player.stats[11];
                setState(15);
                if (playerOverlap == 4)
                    Unit.player.setAnimation(105, 1);
                else
                    Unit.player.setAnimation(104, 1);
                findHitFrames();
            }
            Game.playSound(29);
            return true;

        case 26: // '\032'
            if (!isAheadOf(aimTarget))
                break;
            switch (aimTarget.stats[15]) {
            case 0: // '\0'
                beamActive = false;
                Game.playSound(29);
                setState(17);
                return true;

            case 1: // '\001'
                beamActive = false;
                setState(89);
                findHitFrames();
                Game.playSound(29);
                return true;
            }
            break;
        }
        return false;
    }

    /**
     * For a type 26 target that is inside the geometry and ahead, or a type 12 target ahead, shows
     * marker 21 above the hero at probeGround's offset, or at posY + 25600 when that would leave
     * the geometry top. A target not ahead, or outside the geometry, makes the held unit be
     * thrown. With no aim, an overlay whose stats[10] is not 2 is released.
     */
    private void updatePrompt() {
        if (target != null && target.unitType == 14)
            return;
        if (aimTarget != null)
            switch (aimTarget.unitType) {
            case 26: // '\032'
                if (!Unit.intersects(aimTarget.bounds, Game.geometryBounds)) {
                    throwHeldUnit();
                    return;
                }
                // fall through
            case 12: // '\f'
                if (!isAheadOf(aimTarget)) {
                    throwHeldUnit();
                    return;
                }
                int spawnY;
                if ((spawnY = super.posY + Unit.probeGround(this, -25600)) < Game.geometryBounds[1])
                    spawnY = super.posY - -25600;
                showGauge(21, posX, spawnY);
                markOverlayShown();
                return;
            }
        else if (overlay != null && overlay.stats[10] != 2)
            releaseOverlay();
    }

    /**
     * Sets up travel from our position to the aim's anchor 0: start in counters[0..1], end in
     * counters[2..3], depth in counters[7], angle in counters[4]. Type 26, and type 12 with
     * stats[13] 0 or 2, travel in 15 (clearing attackReady below depth 100); stats[13] 1 swings in
     * 28. The hit frames are then found.
     */
    private void startBeamTravel() {
        if (aimTarget == null || !isAheadOf(aimTarget)) {
            return;
        }
        switch (aimTarget.unitType) {
        case 12:
        case 26:
            counters[0] = posX;
            counters[1] = super.posY;
            aimTarget.attemptAnimation(0, true);
            counters[2] = aimTarget.posX + Unit.offsets[0];
            counters[3] = aimTarget.posY + Unit.offsets[1];
            counters[7] = Unit.player.stats[11];
            counters[4] = MathUtil.atan2(counters[2] - counters[0], counters[3] - counters[1]);
            if (aimTarget.unitType == 26) {
                setState(15);
            } else {
                switch (aimTarget.stats[13]) {
                case 0:
                case 2:
                    setState(15);
                    if (aimTarget.stats[11] < 100)
                        attackReady = false;
                    break;

                case 1:
                    setState(28);
                    break;
                }
            }
            findHitFrames();
            break;
        }
    }

    /**
     * Leaves a beam's drawn end in anchorX, anchorY, which is normally the end itself. When dirty
     * is set and Unit.lives is not 240 and viewHeight is not 320, a crossing of the 240-wide top
     * edge or of the right edge rescales the end by lives / 240 and viewHeight / 320.
     */
    private static void traceLine(int startX, int startY, int endX, int endY) {
        if (Unit.dirty && Unit.lives != 240 && Unit.viewHeight != 320) {
            int hit;
            if ((hit = MathUtil.intersectSegments(startX, startY, endX, endY, 0, 0, 240, 0)) == 0) hit = MathUtil.intersectSegments(startX, startY, endX, endY, 240, 0, 240, 320);
            if (hit != 0) {
                MathUtil.anchorX = Unit.lives * (endX - startX) / 240 + startX;
                MathUtil.anchorY = Unit.viewHeight * (endY - startY) / 320 + startY;
            } else {
                MathUtil.anchorX = endX;
                MathUtil.anchorY = endY;
            }
        } else {
            MathUtil.anchorX = endX;
            MathUtil.anchorY = endY;
        }
    }

    /**
     * Draws only on screen 10. With beam set: a straight line plus length / 10 sparkle sprites at
     * random points 1/50 to 50/50 along it, so a length of 100 gives 10. Otherwise: a quadratic
     * curve bowed by a fifth of the cross distance, drawn as 16 segments, with a sparkle at a
     * joint when randomRange(0, 100) gives 70 or more.
     */
    public static void drawMagicTrail(int x1, int y1, int x2, int y2, boolean beam) {
        if (Game.nextScreen != 10)
            return;
        MathUtil.setColor(12968179);
        if (beam) {
            MathUtil.drawLine(x1, y1, x2, y2);
            int px = x2;
            int qx = x1;
            int py = y2;
            int qy = y1;
            int length = Unit.distance(px - qx, py - qy);
            for (int i = 0; i < length / 10; i++) {
                int t = MathUtil.randomRange(1, 50);
                int sx = qx + (px - qx) * t / 50;
                int sy = qy + (py - qy) * t / 50;
                int sprite = MathUtil.randomRange(0, 7);
                Game.spriteSheets[14].drawFrame(Unit.graphics, sprite, 0, sx, sy, 0);
            }
        } else {
            int midX, midY;
            int dx = x2 - x1;
            int dy = y2 - y1;
            if (MathUtil.abs(dx) > MathUtil.abs(dy)) {
                midX = (x1 + x2) / 2;
                midY = (y1 + y2) / 2 - dy / 5;
            } else {
                midY = (y1 + y2) / 2;
                midX = (x1 + x2) / 2 + dx / 5;
            }
            int nx = x1;
            int ny = y1;
            for (int i = 1; i <= 16; i++) {
                MathUtil.quadBezier(x1, y1, midX, midY, x2, y2, (i << 8) / 16);
                
                MathUtil.drawLine(nx, ny, MathUtil.curveX, MathUtil.curveY);
                if (MathUtil.randomRange(0, 100) >= 70) {
                    int sprite = MathUtil.randomRange(0, 7);
                    Game.spriteSheets[14].drawFrame(Unit.graphics, sprite, 0, nx, ny, 0);
                }
                nx = MathUtil.curveX;
                ny = MathUtil.curveY;
            }
        }
    }

    /**
     * Specials can start from idle, walk and holding, never under forced walking or in 25, 47, 69,
     * 72 and 103, and otherwise from the combo states.
     */
    public final boolean canStartSpecial() {
        if (counters[27] != 0)
            return false;
        switch (state) {
        case 20:
        case 0:
        case 2:
            return true;

        case 25:
        case 47:
        case 69:
        case 72:
        case 103:
            return false;
        }
        return isCancelableState();
    }

    /**
     * Power of the current state, from lookupStat at level 0.
     */
    final int currentMovePower() {
        return lookupStat(state, 0);
    }

    /**
     * Returns column level of the moveStats row for a state, with row 0 for states not listed. For
     * power (level 0), perk 3 with a hit streak above 10 adds 20%, then the tier bonus applies:
     * state 44 is 120, 144 with perk 3, and 158 with a 10% tier bonus. Perk 8 adds 200 to state
     * 36's power first.
     */
    static int lookupStat(int stateId, int level) {
        int value = moveStats[0][level];
        switch (stateId) {
        default:
            if (stateId >= 32 && stateId <= 53) {
                value = moveStats[stateId - 32][level];
            } else if (stateId >= 65 && stateId <= 68) {
                value = moveStats[stateId - 65 + 23][level];
            }
            break;

        case 1: // '\001'
            value = moveStats[34][level];
            break;

        case 23:
        case 24:
            value = moveStats[35][level];
            break;

        case 56: // '8'
            value = moveStats[22][level];
            break;

        case 67: // 'C'
            value = moveStats[32][level];
            break;

        case 72: // 'H'
            value = moveStats[27][level];
            break;

        case 75: // 'K'
            value = moveStats[28][level];
            break;

        case 91: // '['
            value = moveStats[29][level];
            break;

        case 101: // 'e'
            value = moveStats[30][level];
            break;

        case 102: // 'f'
            value = moveStats[31][level];
            break;

        case 110: // 'n'
            value = moveStats[33][level];
            break;

        case 36: // '$'
            value = moveStats[4][level];
            if (level == 0 && Game.hasPerk(8)) {
                value += 200;
            }
            break;
        }
        if (level == 0) {
            if (Game.hasPerk(3) && GameSaveData.hitStreak > 10) value = value * 120 / 100;
            return value * (100 + Game.tierPercentBonuses[Game.countAffordableTiers(1)]) / 100;
        } else {
            return value;
        }
    }

    /**
     * True in the listed states, and in 75 while threshold exceeds counters[11].
     */
    final boolean isIdleReady() {
        switch (state) {
        case 34:
        case 35:
        case 37:
        case 40:
        case 44:
        case 56:
        case 66:
        case 67:
        case 68:
        case 91:
        case 101:
        case 102:
            return true;

        case 75:
            if (threshold > counters[11])
                return true;
            // fall through
        default:
            return false;
        }
    }

    /**
     * True in the listed states, and in 75 while threshold exceeds counters[11].
     */
    final boolean hasIdleSquad() {
        switch (state) {
        case 1: // '\001'
        case 23:
        case 35:
        case 36:
        case 37:
        case 40:
        case 44:
        case 66:
        case 67:
        case 68:
        case 91:
        case 101:
        case 102:
            return true;

        case 75:
            if (threshold > counters[11])
                return true;
            // fall through
        default:
            return false;
        }
    }

    private void regenerate() {
        if (Unit.freezeTicks > 0 || counters[27] != 0 || (Unit.stageBoss != null && Unit.stageBoss.canBeAttacked() && Unit.intersects(Unit.stageBoss.bounds, Game.geometryBounds)))
            return;
        if (regenPauseTicks > 0) {
            counters[0] = 0;
            counters[1] = 0;
        }
        Unit cure;
        if (Game.hasPerk(1) && health < maxPlayerHealth) {
            if (counters[31] > 112) {
                counters[0]++;
                if (counters[0] > 32) {
                    Game.playSound(42);
                    counters[0] = 0;
                    cure = Unit.createActor(posX, super.posY, 22, -1, 0, 199, 100);
                    if (Unit.player.isInState(12) || Unit.player.isInState(13))
                        cure.setAnimation(22, 1);
                    else
                        cure.setAnimation(19, 1);
                    cure.target = this;
                    health = MathUtil.min(health + 100, maxPlayerHealth);
                }
            } else {
                counters[31]++;
                counters[0] = 32;
            }
        }
        if (Game.hasPerk(7) && GameSaveData.specialEnergy < maxEnergy) {
            if (counters[32] > 112) {
                counters[1]++;
                if (counters[1] > 32) {
                    counters[1] = 0;
                    cure = Unit.createActor(posX, super.posY, 22, -1, 0, 199, 100);
                    if (Unit.player.isInState(12) || Unit.player.isInState(13))
                        cure.setAnimation(23, 1);
                    else
                        cure.setAnimation(20, 1);
                    cure.target = this;
                    GameSaveData.specialEnergy = MathUtil.min(GameSaveData.specialEnergy + 50, maxEnergy);
                }
            } else {
                counters[32]++;
                counters[1] = 32;
            }
        }
    }

    // ==== the player's marker (Unit.overlay): a prompt over the player, or the helper of a cinematic's timed choice ====

    /**
     * Shows animation anim of the marker at x, y (1/256 px) for loops plays (-1 for ever). The marker
     * unit is made on first use; restart plays anim again from its first frame. True when it was made now.
     */
    boolean setTarget(int anim, int x, int y, int loops, boolean restart) {
        boolean made = overlay == null;
        if (made) {
            overlay = createActor(x, y, 21, -1, -1, 199, 100);
        } else if (restart) {
            overlay.kind = -1;
        }
        overlay.posX = x;
        overlay.posY = y;
        overlay.hidden = false;
        overlay.setAnimation(anim, loops);
        return made;
    }

    /** The marker shows anim at x, y for ever (the button prompts of the grab and struggle states). */
    void showGauge(int anim, int x, int y) {
        setTarget(anim, x, y, -1, false);
    }

    /** Marks the marker as up (flag 32): the prompt states then only move it. */
    void markOverlayShown() {
        if (overlay != null) {
            overlay.setFlags(32);
        }
    }

    /** Hides the marker and takes its flag 32 away; setTarget shows it again. */
    void hideOverlay() {
        if (overlay != null) {
            overlay.hidden = true;
            overlay.clearFlag(32);
        }
    }

    /** Lets go of the unit the player holds (makeCarried made it follow the player). */
    private void releaseHeld() {
        if (target != null && target.target == this) {
            target.target = null;
        }
    }

    /** The next update runs a step of the state just set, without waiting for a tick. */
    private void resetState() {
        timer = Unit.TICK_MS;
    }

    /** True when the target must be dropped: it was released or it died. */
    private boolean shouldDropTarget() {
        return aimTarget != null && (aimTarget.hasFlag(131072) || aimTarget.health <= 0);
    }

    /** In one of the three attack chains (states 8 to 13), where a hit on the target continues the combo. */
    private boolean isComboWindow() {
        return moveScaled() || drawSprite() || isRangedUnit();
    }

    /** Idle with a direction key down: turns round on the spot to face it (the walk turns by itself). True when it did. */
    private boolean checkIdleTurn() {
        if (state != 0) {
            return false;
        }
        if (Game.keyDown(4112) && !isFlipped()) {
            setFlags(1);
            return true;
        }
        if (Game.keyDown(8256) && isFlipped()) {
            clearFlag(1);
            return true;
        }
        return false;
    }

    /** The combo ends: flagC (set while hits land in an attack chain) is cleared (endAction, and a special's start). */
    private void resetActions() {
        flagC = false;
    }

    /** One step of at most speed (1/256 px) on each axis toward x, y. */
    private void moveToward(int x, int y, int speed) {
        setVelocity(clamp(x - posX, -speed, speed), clamp(y - posY, -speed, speed));
        moveSprite(false, this);
        clearVelocity();
    }

    /** Enters state s (the jump, 55) with n as the state to take when it lands. */
    private void setStateThen(int s, int n) {
        nextState = n;
        setState(s);
    }

    // Game's maths under the name MathUtil that PlayerCharacter's calls use (it extends Unit only so
    // that MathUtil.hitDx, hitDy and hitDepth name Unit's move results).
    private static final class MathUtil extends Unit {
        static int abs(int v) { return Math.abs(v); }
        static int max(int a, int b) { return Math.max(a, b); }
        static int min(int a, int b) { return Math.min(a, b); }
        // Game.cosFixed reads the first quarter of the cosine (/1 block 1): it is the cosine, so the sine is it a quarter on
        static int sin(int angle) { return Game.cosFixed(Game.quarterTurn - angle); }
        static int cos(int angle) { return Game.cosFixed(angle); }
        static int atan2(int dx, int dy) { return Game.atan2Fixed(dx, dy); }
        static int angle(int dx, int dy) { return Game.atan2Fixed(dx, dy); }
        static int fromDegrees(int degrees) { return Game.fromDegrees(degrees); }
        static int fromFixed(int value) { return Game.fromFixed(value); }
        // tanFixed is the tangent: the depth ratio of a walk step, dy = dx * perspective(19) >> 8, is about 128
        static int perspective(int angle) { return Game.tanFixed(angle); }
        static int random(int low, int high) { return Game.randomRange(low, high); }
        static int randomRange(int low, int high) { return Game.randomRange(low, high); }
        static void reportError() { Game.reportError(); }
        // the crossing point, when there is one, is kept in anchorX, anchorY (Game.gridCols, gridRows);
        // traceLine leaves its end point there too
        static int intersectSegments(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
            int hit = Game.segmentIntersect(x1, y1, x2, y2, x3, y3, x4, y4);
            if (hit > 0) { anchorX = Game.gridCols; anchorY = Game.gridRows; }
            return hit;
        }
        static int anchorX, anchorY;
        // the point is kept in curveX, curveY (Game.gridOffsetX, gridOffsetY)
        static void quadBezier(int x0, int y0, int x1, int y1, int x2, int y2, int t) {
            Game.quadraticPoint(x0, y0, x1, y1, x2, y2, t);
            curveX = Game.gridOffsetX;
            curveY = Game.gridOffsetY;
        }
        static int curveX, curveY;
        static void setColor(int rgb) { Unit.graphics.setColor(rgb); }
        static void drawLine(int x1, int y1, int x2, int y2) { Game.drawLine(Unit.graphics, x1, y1, x2, y2); }
    }

    private static final class Input {
        static boolean isDown(int keys) { return Game.isKeyDown(keys); }
        static boolean isPressed(int keys) { return Game.isKeyPressedNow(keys); }
        static boolean isReleased(int keys) { return Game.isKeyReleasedNow(keys); }
        static boolean isDownBoth(int keysA, int keysB) { return Game.areBothKeysHeld(keysA, keysB); }
        static boolean hasOption(int upgrade) { return Game.hasPerk(upgrade); }
        static boolean isBlocked() { return Game.useBaseBehaviour(); }
        static boolean isAltMode() { return Game.alternateMode; }
        static void fireEvent(int sound) { Game.playSound(sound); }
    }

    private static final class Engine {
        static int abs(int v) { return Math.abs(v); }
        static int angleTo(int dx, int dy) { return Game.atan2Fixed(dx, dy); }
        static int getParam(int angle) { return MathUtil.perspective(angle); }
    }
}
