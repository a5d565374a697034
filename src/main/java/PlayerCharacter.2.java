final class PlayerCharacter extends Unit {
    private static short[][] animationTriples = {{176, 175, 27}, {262, 261, 260}, {259, 258, 257}, {348, 347, 346}};
    private int activeSlot = -1;
    static int cooldown1;
    private int cooldown2;
    int cooldown3;
    boolean attackReady;
    private boolean flagC;
    boolean finished;
    boolean walking;
    boolean flagE;
    int baseY;
    int offsetK;
    private Unit cachedEntity;
    Unit backupTarget;
    Unit auxUnit;
    int moveCount;
    private Unit pendingTarget;
    private boolean aborted;

    final void update2() {
        if (Game.lastBoss) {
            return;
        }
        if (Game.frames()) {
            super.update2();
            return;
        }
        if ((armed || state != 0) && animSet != null && (Game.body == null || !Game.body.isBlocking())) {
            advanceAnimation(MathUtil.frameTime);
            if (effect != null) {
                if (!Game.slowMotion || effect.getAnimation() != 132) {
                    effect.advanceAnimation(MathUtil.frameTime);
                }
                if (effect.isAnimationDone()) {
                    effect = null;
                }
            }
        }
        if (cachedEntity == null) {
            for (int i1 = 0; i1 < unitCount; i1++) {
                if (activeSprites[i1].index == 6006) {
                    cachedEntity = activeSprites[i1];
                    break;
                }
            }
            if (cachedEntity == null) {
                cachedEntity = createActor(posX, posY, -1, -1, -1, layer + 1, 100);
                cachedEntity.index = 6006;
            }
            cachedEntity.cacheIndex = 128;
        }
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
        if (Game.buttons[2]) {
            Sprite.resetLayer(2);
            Sprite.resetLayer(0);
            if (Game.units(1028)) posY -= 5120;
            if (Game.units(2304)) posY += 5120;
            if (Game.units(4112)) posX -= 5120;
            if (Game.units(8256)) posX += 5120;
            return;
        }
        if (timer >= 62) {
            timer -= 62;
            timer += MathUtil.frameTime;
            if (Game.gameState == 10 && Game.gameSubState != 16) {
                if (Game.spriteSheet != null && !hasFlag(256)) {
                    walking = false;
                    return;
                }
                if (Game.body != null && !hasFlag(512)) {
                    return;
                }
                if (shouldDropTarget()) {
                    target2 = null;
                } else if (target2 == null) {
                    target2 = findTarget(this, true);
                } else if (health > 0 && state != 55) {
                    boolean recheckAi = false;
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
                            recheckAi = !(!target2.hasFlag(131072) && target2.hasFlag(16) && target2.hasFlag(2048)
                                    && (target == null || target.kind2 != 7)
                                    && (isAheadOf(target2) || !target2.isMinion() && !target2.isStatic()));
                            if (recheckAi && target2.kind2 == 12 && !configure() && !isComboWindow()) {
                                recheckAi = false;
                            }
                            if (!recheckAi && (target2.isMinion() || target2.isStatic())) {
                                recheckAi = approxDistanceBetween(posX, posY, target2.posX, target2.posY) > 240;
                                if (configure()) {
                                    recheckAi |= !isAheadOf(target2);
                                }
                            }
                            break;
                    }
                    if (recheckAi) {
                        target2 = findTarget(this, true);
                    }
                }
                if (animSet.findMarker(currentFrameId(), 4, offsets) != null) {
                    setScale(10);
                } else if (animSet.findMarker(currentFrameId(), 5, offsets) != null) {
                    resetScale();
                }
                if (cooldown3 > 0) cooldown3--;
                if (cooldown1 > 0) cooldown1--;
                if (moveCount <= 7) moveCount++;
                flagC = flagC || isComboWindow() && target2 != null && (target2.isMinion() && target2.isIdleState() || target2.isNearTarget());
                done: {
                    toIdle: {
                        finishAnimation: {
                            switch (state) {
                                case 0:
                                    hasLeader();
                                    if (isAnimationDone()) {
                                        shouldRetreat();
                                    }
                                    clearVelocity();
                                    if (armed) {
                                        if (getAnimation() != 188) {
                                            if (!startEffect()) {
                                                if (checkIdleTurn()) {
                                                    return;
                                                }
                                                tickCooldown();
                                                if (!updateChase2() && !seekTarget()) {
                                                    if (counters[27] != 0) {
                                                        setVelocity(counters[27], 0);
                                                        if (Game.altAnimations()) setAnimation(362, -1);
                                                        else setAnimation(stateAnimations[2][0], -1);
                                                    }
                                                    if (Game.keyDown(16350)) setState(2);
                                                }
                                            }
                                            break done;
                                        }
                                        tickCooldown();
                                        updateChase2();
                                        break done;
                                    }
                                    placeNearPlayer();
                                    break done;
                                case 1:
                                    if (getFrame() == counters[11]) {
                                        tryAttack();
                                    } else if (getFrame() == counters[12]) {
                                        layer = stats[9];
                                    }
                                    if (tryAnimation(0)) {
                                        isAirborne2();
                                    } else if (tryAnimation(7)) {
                                        Game.playSound(37);
                                        Game.playSound(27);
                                    }
                                    if (isAnimationDone()) {
                                        layer = stats[9];
                                        canAct();
                                    }
                                    break done;
                                case 2:
                                    if (counters[27] != 0 && seekTarget()) {
                                        break done;
                                    }
                                    checkIdleTurn();
                                    tickCooldown();
                                    if (!updateChase2() && !startEffect()) {
                                        if (target2 != null && target2.isMinion() && isAheadOf(target2) && target2.isMobile()) {
                                            target2.updateBox(100);
                                            if (intersects(rangeBox, target2.rangeBox)) {
                                                target2.setReaction(30, 48);
                                                Game.playSound(29);
                                                setState(69);
                                                break done;
                                            }
                                        }
                                        startAttack();
                                    }
                                    break done;
                                case 3: {
                                    int startX = posX;
                                    int startY = posY;
                                    posY -= posZ;
                                    updateBox(100);
                                    int hit;
                                    if ((hit = checkCollision(rangeBox, this)) != 0) {
                                        int dx = Game.viewBounds[0] + 30720 - posX;
                                        int dy = Game.viewBounds[1] + 40960 - posY;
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
                                                MathUtil.hitDx = 0;
                                                MathUtil.hitDy = 0;
                                                posY = startY - posZ;
                                                break;
                                            }
                                        }
                                        counters[13] = posX + MathUtil.hitDx;
                                        counters[14] = posY + MathUtil.hitDy;
                                        posX = startX;
                                        posZ = 0;
                                        setState(26);
                                        break done;
                                    }
                                    posY = startY;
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
                                            updateBehavior();
                                            break;
                                        default:
                                            break;
                                    }
                                    if (!isAnimationDone() && getLoopCount() >= 0) {
                                        break done;
                                    }
                                    clearVelocity();
                                    switch (getAnimation()) {
                                        case 120:
                                            setAnimation(121, 1);
                                            break done;
                                        case 121:
                                        case 446:
                                            canAct();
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
                                            canAct();
                                            break done;
                                    }
                                }
                                case 4:
                                    if (!isAnimationDone() && getLoopCount() >= 0) {
                                        break done;
                                    }
                                    player.health = 0;
                                    Game.changeState(15);
                                    break done;
                                case 5:
                                    updateBehavior();
                                    if (isAnimationDone()) {
                                        body = null;
                                        if (checkCollision(rangeBox, this) == 0) {
                                            canAct();
                                        } else {
                                            dispatchAction(rangeBox, false);
                                        }
                                    }
                                    break done;
                                case 6: {
                                    int fallSpeed = scaleForPerspective(this, 8960);
                                    setVelocity(0, fallSpeed);
                                    if (posZ >= 0) {
                                        posZ = 0;
                                        move();
                                        clearVelocity();
                                        updateBox(100);
                                        if (dispatchAction(rangeBox, false) >= 0) {
                                            clearVelocity();
                                            if (state == 6) canAct();
                                            break done;
                                        }
                                        posZ = posY - baseY;
                                        if (posZ >= 81920) {
                                            body = null;
                                            setState(60);
                                            break done;
                                        }
                                        updateBox(100);
                                        int hit;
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
                                    setVelocity(0, -posZ);
                                    walking = false;
                                    move();
                                    posZ = 0;
                                    updateBox(100);
                                    if (dispatchAction(rangeBox, false) >= 0) {
                                        clearVelocity();
                                        if (state == 6) canAct();
                                    }
                                    break done;
                                }
                                case 7:
                                case 63:
                                case 91:
                                case 95:
                                case 97:
                                    break finishAnimation;
                                case 8:
                                case 10:
                                case 12:
                                    posZ = 0;
                                    hasLeader();
                                    tickCooldown();
                                    if (!updateChase2()) {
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
                                case 9:
                                    tickCooldown();
                                    if (!updateChase2()) {
                                        if (Game.units(15700)) {
                                            boolean wasFlipped = isFlipped();
                                            if (Game.units(1028)) setVelocity(0, -2048);
                                            else if (Game.units(2304)) setVelocity(0, 2048);
                                            else if (Game.units(4112)) {
                                                disableFlip();
                                                setVelocity(-1024, -MathUtil.fromFixed(MathUtil.sin(35) << 10));
                                            } else if (Game.units(8256)) {
                                                disableFlip();
                                                setVelocity(1024, MathUtil.fromFixed(MathUtil.sin(35) << 10));
                                            }
                                            if (updateAi4()) {
                                                clearVelocity();
                                                setState(state - 1);
                                            } else {
                                                if (wasFlipped != isFlipped()) clearVelocity();
                                                else {
                                                    updateHealthBar();
                                                    setAnimation(stateAnimations[state][0], stateAnimations[state][1]);
                                                }
                                                dispatchAction(rangeBox, true);
                                            }
                                        } else setState(state - 1);
                                    }
                                    break done;
                                case 11:
                                    tickCooldown();
                                    if (!updateChase2()) {
                                        if (Game.units(15700)) {
                                            boolean wasFlipped = isFlipped();
                                            if (Game.units(1028)) {
                                                setVelocity(0, -2048);
                                                counters[21] = 1028;
                                            } else if (Game.units(2304)) {
                                                setVelocity(0, 2048);
                                                counters[21] = 2304;
                                            } else if (Game.units(4112)) {
                                                enableFlip();
                                                setVelocity(-2048, 0);
                                                counters[21] = 4112;
                                            } else if (Game.units(8256)) {
                                                disableFlip();
                                                setVelocity(2048, 0);
                                                counters[21] = 8256;
                                            }
                                            if (updateAi4()) {
                                                clearVelocity();
                                                setState(state - 1);
                                            } else {
                                                if (wasFlipped != isFlipped()) clearVelocity();
                                                else {
                                                    updateHealthBar();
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
                                case 13:
                                    tickCooldown();
                                    if (!updateChase2()) {
                                        if (Game.units(12368)) {
                                            boolean wasFlipped = isFlipped();
                                            if (Game.units(4112)) {
                                                enableFlip();
                                                setVelocity(-2048, 0);
                                            } else if (Game.units(8256)) {
                                                disableFlip();
                                                setVelocity(2048, 0);
                                            }
                                            if (wasFlipped != isFlipped()) clearVelocity();
                                            else {
                                                updateHealthBar();
                                                dispatchAction(rangeBox, true);
                                            }
                                        } else setState(state - 1);
                                    }
                                    break done;
                                case 14:
                                    if (counters[8] == 0 && target2.kind2 == 9 && Game.keyHeld(16416)) counters[8] = 1;
                                    spawnCenterEffect();
                                    if (isAnimationDone()) isAggressive();
                                    break done;
                                case 15: {
                                    spawnCenterEffect();
                                    int duration = counters[12] - counters[11];
                                    int endX = counters[2];
                                    int endY = counters[3];
                                    if (getFrame() >= counters[11] && getFrame() < counters[12]) {
                                        setVelocity((endX - counters[0]) / duration, (endY - counters[1]) / duration);
                                        int depthDelta = target2.stats[11] - counters[7];
                                        player.stats[11] = (short) (counters[7] + (getFrame() - counters[11]) * depthDelta / duration);
                                        if (target2.kind2 == 93 && attackReady && target2.stats[13] == 0 && player.stats[11] < 100) {
                                            layer = 35;
                                            attackReady = false;
                                            Game.cameraReset = true;
                                            return;
                                        }
                                    } else {
                                        clearVelocity();
                                    }
                                    if (isAnimationDone()) {
                                        clearVelocity();
                                        posX = endX;
                                        posY = endY;
                                        stats[11] = target2.stats[11];
                                        target2.setFlags(2048);
                                        if (target2.kind2 == 26) {
                                            attackReady = stats[11] < 100;
                                            layer = 100;
                                            if (stats[11] == 100) endCapture();
                                            leader = target2;
                                            target2 = null;
                                            setState(90);
                                            resetState();
                                        } else {
                                            attackReady = stats[11] < 100;
                                            layer = 100;
                                            if (target2.stats[17] == -1) {
                                                scratchBox[0] = target2.posX;
                                                scratchBox[2] = target2.posX + 1;
                                                scratchBox[1] = target2.posY - 1;
                                                scratchBox[3] = target2.posY;
                                                int hit;
                                                if ((hit = checkCollision(scratchBox, target2)) == 4) {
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
                                case 16:
                                    if (target2 == null) target2 = findTarget(this, true);
                                    tickCooldown();
                                    if (updateChase2()) {
                                        resetScale();
                                        break done;
                                    }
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
                                            if (moveTowards(0, 5120, stats[11], true) == 0) {
                                                posY = groundY + MathUtil.hitDy;
                                            }
                                            resetScale();
                                            updateBox(100);
                                            dispatchAction(rangeBox, false);
                                            if (state == 16) {
                                                target = null;
                                            }
                                        }
                                        break done;
                                    }
                                    updateBox(100);
                                    if (dispatchAction(rangeBox, false) != -2) resetScale();
                                    break done;
                                case 17:
                                    if (counters[8] == 0 && target2.kind2 == 9 && Game.keyHeld(16416)) counters[8] = 1;
                                    if (target2.kind2 == 26 || target2.stats[13] == 2) spawnCenterEffect();
                                    if (isAnimationDone()) {
                                        if (target2.kind2 == 12) {
                                            if (target2.stats[13] == 0 && target2.stats[11] < 100) layer = 35;
                                            setState(14);
                                        } else if (target2.kind2 == 26) {
                                            setState(14);
                                        }
                                    }
                                    break done;
                                case 18:
                                    spawnCenterEffect();
                                    updateBehavior();
                                    if (isAnimationDone()) isAggressive();
                                    break done;
                                case 19:
                                    if (target2 != null && (target2.kind2 == 15 || target2.isMinion())) {
                                        spawnCenterEffect();
                                        int distance = scaleForPerspective(this, approxDistanceBetween(posX, posY, target2.posX, target2.posY));
                                        int minDistance = scaleForPerspective(this, 0);
                                        if (isApproaching()) {
                                            resetScale();
                                            if (distance > minDistance) {
                                                setState(71);
                                                break done;
                                            }
                                            // continues with the carry handling after the switch
                                            break;
                                        }
                                        if (target2.target == null || !target2.target.isStatic()) {
                                            if (distance > minDistance) {
                                                if (aborted) setScale(100);
                                            } else resetScale();
                                        }
                                        if (Game.keyTapped(16416)) startWait(16416);
                                        break;
                                    }
                                    canAct();
                                    break done;
                                case 20: {
                                    if (placeNearPlayer()) {
                                        if (target != null && target.kind2 == 15) target.becomeBuilding();
                                        break done;
                                    }
                                    if (target.isMinion()) {
                                        if (!target.hasPendingOrder()) {
                                            canAct();
                                            break done;
                                        }
                                        setAnimation(228, -1);
                                        int holdX = posX;
                                        int holdY = posY;
                                        tryAnimation(0);
                                        target.posX = holdX + offsets[0];
                                        target.posY = holdY;
                                        target.posZ = offsets[1];
                                        if (Game.keyTapped(16416)) {
                                            Game.clearKeys();
                                            setState(78);
                                        } else if (Game.keyTapped(1028)) {
                                            Game.clearKeys();
                                            target2 = findTargetInDirection(this, 192, true);
                                            Game.playSound(29);
                                            setState(50);
                                        } else if (!isFlipped() && Game.keyTapped(4112) || isFlipped() && Game.keyTapped(8256)) {
                                            Game.clearKeys();
                                            turnAround();
                                            setState(49);
                                        } else if (!isFlipped() && Game.keyTapped(8256) || isFlipped() && Game.keyTapped(4112)) {
                                            Game.clearKeys();
                                            setState(49);
                                        } else if (Game.keyTapped(2304)) {
                                            Game.clearKeys();
                                            target2 = findTargetInDirection(this, 64, true);
                                            setState(53);
                                        }
                                        clearPendingAction();
                                        break done;
                                    }
                                    int throwAngle = -1;
                                    int speedY = 1536 * MathUtil.perspective(19) >> 8;
                                    clearVelocity();
                                    if (cachedEntity2 != null && cachedEntity2.kind2 == 36) faceTarget(cachedEntity2);
                                    if (Game.units(1028)) setVelocity(0, -speedY);
                                    else if (Game.units(2304)) setVelocity(0, speedY);
                                    else if (Game.units(4112)) {
                                        setVelocity(-1536, 0);
                                        enableFlip();
                                        target2 = findTarget(this, true);
                                        target.enableFlip();
                                    } else if (Game.units(8256)) {
                                        setVelocity(1536, 0);
                                        disableFlip();
                                        target2 = findTarget(this, true);
                                        target.disableFlip();
                                    } else if (Game.units(2)) {
                                        setVelocity(-1536, -speedY);
                                        enableFlip();
                                        target2 = findTarget(this, true);
                                        target.enableFlip();
                                    } else if (Game.units(128)) {
                                        setVelocity(-1536, speedY);
                                        enableFlip();
                                        target2 = findTarget(this, true);
                                        target.enableFlip();
                                    } else if (Game.units(8)) {
                                        setVelocity(1536, -speedY);
                                        disableFlip();
                                        target2 = findTarget(this, true);
                                        target.disableFlip();
                                    } else if (Game.units(512)) {
                                        setVelocity(1536, speedY);
                                        disableFlip();
                                        target2 = findTarget(this, true);
                                        target.disableFlip();
                                    } else if (Game.keyDown(16416)) {
                                        Game.playSound(29);
                                        if (cachedEntity2 != null && cachedEntity2.kind2 == 36) {
                                            faceTarget(cachedEntity2);
                                            target2 = cachedEntity2;
                                        }
                                        int angle;
                                        if (target2 != null) {
                                            int dx = target2.posX - target.posX;
                                            int dy = target2.posY - (target.posY + target.posZ);
                                            if (target2.isMinion()) dy -= 10240;
                                            else if (target2.kind2 == 16) dy -= 12800;
                                            angle = MathUtil.atan2(dx, dy);
                                        } else angle = isFlipped() ? 128 : 0;
                                        throwAngle = angle;
                                    }
                                    if (velX == 0 && velY == 0) {
                                        setAnimation(stateAnimations[state][0], -1);
                                        hasLeader();
                                    } else {
                                        setAnimation(174, -1);
                                        counters[31] = 0;
                                        counters[32] = 0;
                                    }
                                    if (throwAngle != -1) {
                                        clearVelocity();
                                        counters[4] = throwAngle;
                                        setState(21);
                                        resetState();
                                        update2();
                                        break done;
                                    }
                                    walking = chooseRandomDir();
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
                                case 21:
                                    if (getFrame() <= counters[11]) {
                                        if (tryAnimation(0)) {
                                            target.posX = posX + offsets[0];
                                            target.posY = posY;
                                            target.posZ = offsets[1];
                                        }
                                        if (getFrame() == counters[11]) resetCameraBounds();
                                    }
                                    if (isAnimationDone()) canAct();
                                    break done;
                                case 22:
                                    if (getAnimation() == 443) {
                                        updateBehavior();
                                        walking = true;
                                        moveSprite(false, this);
                                        clearVelocity();
                                    }
                                    if (isAnimationDone()) {
                                        if (leader != null) canAct();
                                        else if (target2 != null && target2.kind2 == 12 && posY < target2.posY + (target2.stats[14] << 8)) {
                                            target2.setFlags(2048);
                                            target = target2;
                                            target2 = findTarget(this, true);
                                            setState(16);
                                        } else dispatchAction(rangeBox, false);
                                    }
                                    break done;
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
                                                if ((unit = activeSprites[i1]).canBeTargeted() && unit.canAttack()) {
                                                    Unit marker;
                                                    (marker = createActor(posX, posY, 5, -1, 415, layer, stats[11])).stats[10] = 128;
                                                    marker.stats[13] = (short) animationId;
                                                    int slot = 1;
                                                    int nextId;
                                                    for (; remaining > 0 && slot < 6 && (nextId = animationId + counters[0] * slot) <= 421; remaining--, slot++) {
                                                        marker.stats[slot + 13] = (short) nextId;
                                                    }
                                                    unit.markTargeted();
                                                    marker.target = unit;
                                                    marker.faceTarget(unit);
                                                    animationId++;
                                                }
                                                unit.setFlags(65536);
                                            }
                                        }
                                        stats[10] = 128;
                                        setState(24);
                                    }
                                    break done;
                                case 24: {
                                    if (Game.fadeColor == Game.fadeTarget && counters[1] >= counters[0]) {
                                        if (layer == stats[9]) {
                                            Game.fadeTarget = 0;
                                            Game.fadeSpeed = 32;
                                            stats[10] = -1;
                                            if (counters[0] > 0) {
                                                onDeath(true);
                                                score += 5;
                                            }
                                            canAct();
                                            for (int i1 = 0; i1 < unitCount; i1++) {
                                                activeSprites[i1].setFlags(65536);
                                            }
                                        } else layer = stats[9];
                                    }
                                    boolean effectRunning = false;
                                    for (int i2 = 0; i2 < activeCount; i2++) {
                                        if (effectRunning || actorsC[i2].kind2 == 7001 && actorsC[i2].stats[4] == 5) {
                                            effectRunning = true;
                                        }
                                    }
                                    if (!effectRunning) {
                                        Game.fadeColor = Game.fadeTarget;
                                        counters[1] = counters[0];
                                    }
                                    break done;
                                }
                                case 25:
                                    tryChargeAttack();
                                    break done;
                                case 26: {
                                    int animation;
                                    if ((animation = getAnimation()) == 363) {
                                        if (isAnimationDone()) {
                                            break toIdle;
                                        }
                                        break done;
                                    }
                                    int frame = getFrame();
                                    int stepX = 0;
                                    int stepY = 0;
                                    if (frame != cooldown2) {
                                        int shift = animSet.frameOffsetX(animation, frame) - animSet.frameOffsetX(animation, cooldown2);
                                        cooldown2 = frame;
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
                                    if (velX == 0 && velY == 0) {
                                        if (target != null && target.kind2 == 40) {
                                            target.detach();
                                            target = null;
                                            setAnimation(363, 1);
                                        } else canAct();
                                    }
                                    break done;
                                }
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
                                    if (counters[1] >= counters[14]) {
                                        int midFrame = (counters[11] + counters[12]) / 2;
                                        if (frame < midFrame && animSet.findMarker(currentFrameId(), 6, offsets) != null) {
                                            counters[8] = 1;
                                            layer = 35;
                                        } else if (counters[8] == 0 && animSet.findMarker(currentFrameId(), 1, offsets) != null) {
                                            layer = 100;
                                        } else if (counters[8] == 1 && frame > midFrame && stats[11] == 50
                                                && animSet.findMarker(currentFrameId(), 6, offsets) != null) {
                                            attackReady = true;
                                            counters[8] = 0;
                                            layer = 101;
                                        }
                                    } else if (animSet.findMarker(currentFrameId(), 6, offsets) != null) {
                                        layer = 100;
                                    }
                                    if (isAnimationDone()) {
                                        clearVelocity();
                                        layer = 100;
                                        Game.cameraReset = true;
                                        canAct();
                                    }
                                    break done;
                                }
                                case 28:
                                    spawnCenterEffect();
                                    if (isAnimationDone()) {
                                        if (target2.waypoint == null) target2.waypoint = Waypoint.findByKind(target2.stats[16]);
                                        int destX = target2.posX + 30720;
                                        int destY = target2.posY + 40960;
                                        if (target2.waypoint != null) {
                                            destX = target2.waypoint.x;
                                            destY = target2.waypoint.y;
                                        }
                                        counters[5] = approxDistanceBetween(posX, posY, counters[2], counters[3]);
                                        counters[26] = counters[4] = MathUtil.atan2(posX - counters[2], posY - counters[3]);
                                        counters[7] = player.stats[11];
                                        counters[6] = MathUtil.atan2(destX - counters[2], destY - counters[3]);
                                        counters[8] = approxDistanceBetween(destX, destY, counters[2], counters[3]);
                                        setState(29);
                                    }
                                    break done;
                                case 29: {
                                    if (target2 == null) {
                                        aborted = false;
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
                                    int radiusDelta = counters[8] - counters[5];
                                    counters[5] += radiusDelta * travelled / total;
                                    int depthDelta = target2.stats[11] - counters[7];
                                    int depthRadius = counters[5] * depthDelta / 100;
                                    posX = counters[0] = counters[2] + MathUtil.cos(counters[4]) * (counters[5] + depthRadius * travelled / total);
                                    posY = counters[1] = counters[3] + MathUtil.sin(counters[4]) * (counters[5] + depthRadius * travelled / total);
                                    stats[11] = (short) (counters[7] + depthDelta * travelled / total);
                                    setFrame(travelled * (getFrameCount() - 1) / total);
                                    if (arrived) {
                                        aborted = false;
                                        if (stats[11] == 100) {
                                            attackReady = false;
                                            endCapture();
                                        } else attackReady = stats[11] < 100;
                                        setState(30);
                                    }
                                    break done;
                                }
                                case 30:
                                    if (target2 != null) target2.setFlags(2048);
                                    if (isAnimationDone() && dispatchAction(rangeBox, false) == -2) {
                                        if (target2 != null && target2.kind2 == 12 && target2.stats[15] == 1) setScale(10);
                                        counters[14] = 16;
                                        target = target2;
                                        target2 = findTarget(this, true);
                                        setState(16);
                                    }
                                    break done;
                                case 31:
                                    if (stopMoving()) {
                                        posX = counters[13];
                                        posY = counters[14];
                                        if (target != null && target.kind2 == 14 && target.stats[13] == 2 && target.getAnimation() == target.stats[6]) {
                                            faceX(target.posX);
                                            setState(25);
                                        }
                                    }
                                    break done;
                                case 32: {
                                    if (getLoopCount() < 0) {
                                        canAct();
                                        break done;
                                    }
                                    updateBehavior();
                                    if (Game.keyTapped(16416)) {
                                        if (backupTarget != null && moveCount < 7) {
                                            target2 = backupTarget;
                                            backupTarget = null;
                                            setState(76);
                                            break done;
                                        }
                                        startWait(16416);
                                    } else if (Game.keyDown(4112)) {
                                        startWait(4112);
                                    } else if (Game.keyTapped(8256)) {
                                        startWait(8256);
                                    }
                                    boolean comboReady = flagC && isApproaching();
                                    if (!isAnimationDone() && (!comboReady || getFrame() != counters[24])) {
                                        break done;
                                    }
                                    if (comboReady && getAction() == 16416) {
                                        clearPendingAction();
                                        if (backupTarget != null) {
                                            faceTarget(backupTarget);
                                            target2 = backupTarget;
                                            backupTarget = null;
                                        }
                                        setState(33);
                                        break done;
                                    }
                                    if (getAction() == 4112) enableFlip();
                                    else if (getAction() == 8256) disableFlip();
                                    canAct();
                                    break done;
                                }
                                case 33: {
                                    updateBehavior();
                                    if (!isFlipped() && Game.keyDown(4112) || isFlipped() && Game.keyDown(8256)) {
                                        startWait(4112);
                                    } else if (!isFlipped() && Game.keyDown(8256) || isFlipped() && Game.keyDown(4112)) {
                                        startWait(8256);
                                    } else if (Game.keyTapped(1028)) {
                                        startWait(1028);
                                    } else if (Game.keyTapped(2304)) {
                                        startWait(2304);
                                    } else if (Game.keyTapped(1)) {
                                        startWait(1);
                                    } else if (Game.keyTapped(16416)) {
                                        startWait(16416);
                                        if (backupTarget != null && moveCount < 7) {
                                            target2 = backupTarget;
                                            backupTarget = null;
                                            setState(76);
                                            break done;
                                        }
                                    }
                                    boolean comboReady = flagC && isApproaching();
                                    if (!isAnimationDone() && (!comboReady || getFrame() != counters[24])) {
                                        break done;
                                    }
                                    if (comboReady) {
                                        if (Game.randomInput && getAction() == 16416) {
                                            int[] actions = {16416, 16416, 16416, 16416, 16416, 4112, 8256, 1028, 2048};
                                            startWait(actions[MathUtil.random(0, actions.length)]);
                                        }
                                        switch (getAction()) {
                                            case 1:
                                                setState(40);
                                                break;
                                            case 1028:
                                                setState(41);
                                                break;
                                            case 2304:
                                                if (target2 != null && (target2.isStatic() || target2.isThreatening() && !target2.isLeaderState())) {
                                                    Unit spark;
                                                    (spark = createActor(0, 0, 27, -1, MathUtil.random(16, 16), 200, stats[11])).posX = target2.hitBox[0]
                                                            + target2.hitBox[2] >> 1;
                                                    spark.posY = target2.hitBox[1] + target2.hitBox[3] >> 1;
                                                    spark.cacheIndex = cacheIndex | 0x100 | 0x200 | 0x40;
                                                    spark.startAnimation(spark.getAnimation(), 1, true);
                                                    setState(63);
                                                    break;
                                                }
                                                if (flagC) {
                                                    setState(39);
                                                    break;
                                                }
                                                canAct();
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
                                                    target2 = backupTarget;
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
                                    canAct();
                                    break done;
                                }
                                case 34:
                                case 65: {
                                    if (Game.keyTapped(16416)) {
                                        startWait(16416);
                                        if (backupTarget != null && moveCount < 7) {
                                            target2 = backupTarget;
                                            backupTarget = null;
                                            setState(76);
                                            break done;
                                        }
                                    } else if (Game.keyTapped(1028)) {
                                        startWait(1028);
                                    } else if (Game.keyTapped(4112)) {
                                        startWait(4112);
                                    } else if (Game.keyTapped(8256)) {
                                        startWait(8256);
                                    }
                                    updateBehavior();
                                    boolean comboReady = flagC && isApproaching();
                                    if (!isAnimationDone() && (!comboReady || getFrame() != counters[24])) {
                                        break done;
                                    }
                                    if (Game.randomInput && getAction() == 16416) {
                                        int[] actions = {16416, 16416, 16416, 16416, 16416, 16416, 4112, 8256, 1028};
                                        startWait(actions[MathUtil.random(0, actions.length)]);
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
                                                    target2 = backupTarget;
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
                                                canAct();
                                                break;
                                        }
                                    } else {
                                        canAct();
                                    }
                                    clearPendingAction();
                                    break done;
                                }
                                case 35: {
                                    if (Game.keyTapped(1)) startWait(1);
                                    updateBehavior();
                                    boolean comboReady = flagC && isApproaching();
                                    if (!isAnimationDone() && (!comboReady || getFrame() != counters[24])) {
                                        break done;
                                    }
                                    turnAround();
                                    if (getAction() == 1) {
                                        setState(101);
                                    } else {
                                        target2 = findNearestSkippingPartner(this);
                                        if (updateApproach()) {
                                            clearPendingAction();
                                            setPhase(77);
                                        } else {
                                            canAct();
                                        }
                                    }
                                    clearPendingAction();
                                    break done;
                                }
                                case 36:
                                    if (getFrame() == counters[11]) tryAttack();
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
                                        isAirborne2();
                                    }
                                    if (isAnimationDone()) canAct();
                                    break done;
                                case 37: {
                                    if (Game.keyTapped(1)) startWait(1);
                                    updateBehavior();
                                    boolean comboReady = flagC && isApproaching();
                                    if (!isAnimationDone() && (!comboReady || getFrame() != counters[24])) {
                                        break done;
                                    }
                                    if (getAction() == 1) {
                                        setState(102);
                                    } else {
                                        Unit partner;
                                        if ((partner = findNearestSkippingPartner(this)) != null) target2 = partner;
                                        if (updateApproach()) {
                                            if (getAction() == 16416) setPhase(68);
                                            else setPhase(0);
                                        } else canAct();
                                    }
                                    clearPendingAction();
                                    break done;
                                }
                                case 38:
                                    updateBehavior();
                                    if (isAnimationDone()) {
                                        posZ = 0;
                                        walking = chooseRandomDir();
                                        moveSprite(false, this);
                                        clearVelocity();
                                        canAct();
                                    }
                                    break done;
                                case 39: {
                                    if (Game.keyDown(4112)) startWait(4112);
                                    else if (Game.keyDown(8256)) startWait(8256);
                                    else if (Game.keyTapped(1)) startWait(1);
                                    updateBehavior();
                                    boolean comboReady = flagC && isApproaching();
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
                                                canAct();
                                            }
                                            clearPendingAction();
                                            break done;
                                        }
                                        if (getAction() == 4112) enableFlip();
                                        else if (getAction() == 8256) disableFlip();
                                        clearPendingAction();
                                        canAct();
                                        break done;
                                    }
                                    clearPendingAction();
                                    canAct();
                                    break done;
                                }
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
                                            spawnCenterEffect();
                                            break;
                                        case 44:
                                        case 67:
                                        case 101:
                                        case 102:
                                            if (tryAnimation(0)) {
                                                Game.playSound(34);
                                                Unit shot;
                                                (shot = createActor(0, 0, 22, -1, 0, 50, stats[11])).posX = posX + offsets[0];
                                                shot.posY = posY + offsets[1];
                                                shot.setAnimation(10, 1);
                                                shot.cacheIndex &= ~3;
                                                shot.cacheIndex |= cacheIndex & 3;
                                                shot.updateBox(2);
                                                if (checkCollision(shot.bounds, shot) != 0) {
                                                    shot.setFlags(160);
                                                    shot.release();
                                                }
                                            }
                                            break;
                                        case 82:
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
                                    if (Game.keyDown(4112)) startWait(4112);
                                    else if (Game.keyDown(8256)) startWait(8256);
                                    updateBehavior();
                                    if (!isAnimationDone() && getLoopCount() >= 0) {
                                        break done;
                                    }
                                    if (state == 82 && target2.isLeaderState()) {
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
                                    canAct();
                                    clearPendingAction();
                                    break done;
                                case 41: {
                                    updateBehavior();
                                    if (!isApproaching()) {
                                        if (Game.keyTapped(1)) {
                                            startWait(1);
                                        } else if (Game.keyTapped(17444)) {
                                            startWait(16416);
                                            if (backupTarget != null && moveCount < 7) {
                                                target2 = backupTarget;
                                                backupTarget = null;
                                                setState(76);
                                                break done;
                                            }
                                            if (target2 != null && target2.isMinion()
                                                    && (!target2.isMinion() || !target2.isInState(41))) {
                                                if (isFlipped()) startWait(4112);
                                                else startWait(8256);
                                            }
                                        } else if (Game.keyTapped(4112) && !isFlipped() || Game.keyTapped(8256) && isFlipped()) {
                                            startWait(4112);
                                        } else if (Game.keyTapped(4112) && isFlipped() || Game.keyTapped(8256) && !isFlipped()) {
                                            startWait(8256);
                                        }
                                    }
                                    boolean comboReady = flagC && isApproaching();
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
                                                target2 = findNearestSkippingPartner(this);
                                                if (canThrow()) {
                                                    target2.setFlags(16);
                                                    setPhase(38);
                                                    break;
                                                }
                                                canAct();
                                                break;
                                            case 8256:
                                                target2 = findNearestSkippingPartner(this);
                                                if (canThrow()) {
                                                    target2.setFlags(16);
                                                    setPhase(38);
                                                    break;
                                                }
                                                canAct();
                                                break;
                                            case 16416:
                                                if (backupTarget != null) {
                                                    faceTarget(backupTarget);
                                                    target2 = backupTarget;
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
                                    canAct();
                                    break done;
                                }
                                case 42: {
                                    updateBehavior();
                                    if (Game.keyTapped(17444)) {
                                        startWait(16416);
                                        if (target2 != null && target2.isMinion() && !target2.isInState(42)) {
                                            if (isFlipped()) startWait(4112);
                                            else startWait(8256);
                                        }
                                    } else if (Game.keyTapped(4112) && !isFlipped() || Game.keyTapped(8256) && isFlipped()) {
                                        startWait(4112);
                                    } else if (Game.keyTapped(4112) && isFlipped() || Game.keyTapped(8256) && !isFlipped()) {
                                        startWait(8256);
                                    }
                                    boolean comboReady = flagC && isApproaching();
                                    if (!isAnimationDone() && (!comboReady || getFrame() != counters[24])) {
                                        break done;
                                    }
                                    if (comboReady) {
                                        switch (getAction()) {
                                            case 4112:
                                                turnAround();
                                                target2 = findNearestSkippingPartner(this);
                                                if (canThrow()) {
                                                    target2.setFlags(16);
                                                    setPhase(38);
                                                    break;
                                                }
                                                canAct();
                                                break;
                                            case 8256:
                                                target2 = findNearestSkippingPartner(this);
                                                if (canThrow()) {
                                                    target2.setFlags(16);
                                                    setPhase(38);
                                                    break;
                                                }
                                                canAct();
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
                                    canAct();
                                    break done;
                                }
                                case 45:
                                    updateBehavior();
                                    if (Game.keyDown(4112)) startWait(4112);
                                    else if (Game.keyDown(8256)) startWait(8256);
                                    else if (!isApproaching() && Game.keyHeld(1)) startWait(1);
                                    if (isAnimationDone()) {
                                        if (getAction() == 4112) {
                                            enableFlip();
                                            clearPendingAction();
                                            canAct();
                                        } else if (getAction() == 8256) {
                                            disableFlip();
                                            clearPendingAction();
                                            canAct();
                                        } else if (!isApproaching() && target2 != null && !target2.isTargetable()
                                                && (target2.isMinion() || target2.kind2 == 15)
                                                && (!target2.isMinion() || target2.isAttackable())
                                                && (target2.kind2 != 15 || target2.isBuilding()) && target2.isInAttackRange()
                                                && target2.isWithinStrikeRange()) {
                                            setState(47);
                                        } else {
                                            clearPendingAction();
                                            setState(46);
                                        }
                                    }
                                    break done;
                                case 46:
                                    if (Game.keyDown(4112)) startWait(4112);
                                    else if (Game.keyDown(8256)) startWait(8256);
                                    updateBehavior();
                                    if (tryAnimation(0)) {
                                        Game.playSound(37);
                                        spawnChild(target2, posX + offsets[0], posY + offsets[1], 14, 7, 0, 80, 0, 30);
                                    }
                                    if (isAnimationDone()) {
                                        if (getAction() == 4112) enableFlip();
                                        else if (getAction() == 8256) disableFlip();
                                        clearPendingAction();
                                        canAct();
                                    }
                                    break done;
                                case 47:
                                    spawnCenterEffect();
                                    if (aborted && target2 != null && target2.isMinion()
                                            && counters[5] >= approxDistanceBetween(counters[0], counters[1], counters[2], counters[3])) {
                                        target2.setReaction(30, 47);
                                        if (target2 != null && target2.isMinion() && target2.isOutOfBounds()) {
                                            if (overlay != null && overlay.hasFlag(32) && target != null) {
                                                showGauge(21, posX + target2.posX >> 1, posY + scaleForPerspective(this, -33280));
                                            } else {
                                                showGauge(21, posX + target2.posX >> 1, posY + scaleForPerspective(this, -33280));
                                                update2Pending();
                                                target = createActor(0, 0, 19, -1, 0, 200, 100);
                                                target.stats[14] = 50;
                                            }
                                            target.posX = posX + target2.posX >> 1;
                                            target.posY = posY + scaleForPerspective(this, -23040);
                                            update2Pending();
                                            short gauge;
                                            if ((gauge = target.stats[14]) <= 0) {
                                                target2.setReaction(0, 47);
                                                target.release();
                                                target = null;
                                                releaseTarget();
                                                canAct();
                                            } else if (gauge >= 100) {
                                                target.release();
                                                target = null;
                                                releaseTarget();
                                                setDestination(isFlipped() ? posX - 10240 : posX + 10240, posY);
                                                counters[0] = target2.posX;
                                                counters[1] = target2.posY;
                                                target2.setState(78);
                                                Game.playSound(29);
                                                setState(79);
                                            }
                                        }
                                    }
                                    updateBehavior();
                                    if (target2 != null && target2.isMinion() && target2.isThreatening() && !target2.isGrabbed()
                                            && !target2.isLeaderState() || !Game.keyHeld(1)
                                            && (target2 == null || target2.kind2 != 15 || target2.target != cachedEntity2)) {
                                        break done;
                                    }
                                    setDestination(isFlipped() ? posX - 10240 : posX + 10240, posY);
                                    if (target2 != null) {
                                        counters[0] = target2.posX;
                                        counters[1] = target2.posY;
                                        Game.playSound(29);
                                        target2.attach(this, target2.posX, target2.posY + target2.posZ, 0);
                                        setState(48);
                                        break done;
                                    }
                                    canAct();
                                    break done;
                                case 48: {
                                    int speed = scaleForPerspective(this, 6400);
                                    if (target2 != null) {
                                        int stepX = 0;
                                        int stepY = 0;
                                        int dx = counters[13] - target2.posX;
                                        int dy = counters[14] - target2.posY;
                                        int absX = MathUtil.abs(dx);
                                        int absY = MathUtil.abs(dy);
                                        if (absX >= absY) {
                                            if (absX > speed) {
                                                stepX = dx > 0 ? speed : -speed;
                                                int scaled = absY * speed / absX;
                                                stepY = dy > 0 ? scaled : -scaled;
                                            } else {
                                                target2.posX = counters[13];
                                                target2.posY = counters[14];
                                            }
                                        } else if (absY > speed) {
                                            stepY = dy > 0 ? speed : -speed;
                                            int scaled = absX * speed / absY;
                                            stepX = dx > 0 ? scaled : -scaled;
                                        } else {
                                            target2.posX = counters[13];
                                            target2.posY = counters[14];
                                        }
                                        target2.setVelocity(stepX, stepY);
                                        target2.move();
                                        target2.clearVelocity();
                                    }
                                    spawnCenterEffect();
                                    if (isAnimationDone()) {
                                        setState(69);
                                    }
                                    break done;
                                }
                                case 49:
                                    if (!isFlipped() && Game.keyDown(4112) || isFlipped() && Game.keyDown(8256)) {
                                        startWait(4112);
                                    } else if (!isFlipped() && Game.keyDown(8256) || isFlipped() && Game.keyDown(4112)) {
                                        startWait(8256);
                                    }
                                    updateBehavior();
                                    if (isAnimationDone()) {
                                        if (getAction() != 4112 && getAction() != 8256) {
                                            canAct();
                                        } else if (target != null && target.isMinion() && !target.isInState(26)
                                                && !target.isInState(27) && !target.isTargetable()
                                                && (target.state == 51 || target.isWithinStrikeRange())) {
                                            target2 = target;
                                            target2.setState(71);
                                            setState(72);
                                        } else {
                                            canAct();
                                        }
                                        clearPendingAction();
                                    }
                                    break done;
                                case 72:
                                    aborted = true;
                                    spawnCenterEffect();
                                    // falls through
                                case 51:
                                    if (!isFlipped() && Game.keyDown(4112) || isFlipped() && Game.keyDown(8256)) {
                                        startWait(4112);
                                    } else if (!isFlipped() && Game.keyDown(8256) || isFlipped() && Game.keyDown(4112)) {
                                        startWait(8256);
                                    }
                                    if (target2 != null && target2.health > 0 && (target2.isInState(71) || target2.isInState(51))) {
                                        updateBehavior();
                                        boolean comboReady = flagC && isApproaching();
                                        if (!isAnimationDone() && (!comboReady || getFrame() != counters[24])) {
                                            break done;
                                        }
                                        turnAround();
                                        if (isApproaching() && target2 != null && target2.health > 0) {
                                            setState(72);
                                            target2.turnAround();
                                        } else {
                                            if (target2 != null) {
                                                faceX((target2.bounds[0] + target2.bounds[2]) / 2);
                                            }
                                            setState(92);
                                        }
                                        clearPendingAction();
                                        break done;
                                    }
                                    if (target2 != null) {
                                        faceX((target2.bounds[0] + target2.bounds[2]) / 2);
                                    }
                                    setState(92);
                                    break done;
                                case 54: {
                                    if (target == null) {
                                        canAct();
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
                                    if (Game.keyHeld(16350)) startWait(16350);
                                    if (isAnimationDone()) {
                                        if (animation == target.stats[16] - 1) {
                                            if (target.stats[17] >= 0 && isApproaching()) {
                                                clearVelocity();
                                                canAct();
                                            } else {
                                                Game.playSound(29);
                                                setAnimation(target.stats[16], 1);
                                            }
                                        } else if (animation == target.stats[16]) {
                                            move();
                                            clearVelocity();
                                            setAnimation(target.stats[16] + 1, 1);
                                        } else {
                                            clearVelocity();
                                            updateBox(100);
                                            int hit = dispatchAction(rangeBox, true);
                                            if (state == 54) {
                                                settle();
                                                if (hit == 0) canAct();
                                                else setState(6);
                                            }
                                        }
                                    }
                                    break done;
                                }
                                case 55: {
                                    if (!isApproaching()) {
                                        if (Game.keyTapped(1)) startWait(1);
                                        else if (Game.keyTapped(16416)) startWait(16416);
                                    }
                                    int startX = posX;
                                    int startY = posY;
                                    int destX;
                                    int destY;
                                    if (target2 != null) {
                                        if (nextState == 38) {
                                            if (getAnimation() == 256) {
                                                if (!isAnimationDone()) {
                                                    return;
                                                }
                                                setAnimation(192, -1);
                                            }
                                            destX = target2.posX;
                                            destY = target2.posY + posZ;
                                        } else {
                                            destX = target2.posX + (counters[13] << 8);
                                            destY = target2.posY;
                                        }
                                    } else {
                                        destX = counters[13];
                                        destY = counters[14];
                                    }
                                    int dx = destX - posX;
                                    int dy = destY - posY;
                                    int absX = MathUtil.abs(dx);
                                    int absY = MathUtil.abs(dy);
                                    int speed = scaleForPerspective(this, 5120);
                                    boolean horizontal;
                                    int steps;
                                    if (horizontal = absX >= absY) {
                                        steps = absX / speed;
                                    } else {
                                        steps = absY / speed;
                                    }
                                    boolean arrived = true;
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
                                    boolean blocked = target2 != null && intersects(rangeBox, target2.rangeBox);
                                    if (nextState == 38) {
                                        if (arrived) {
                                            posX = destX;
                                            posY = destY;
                                            if (target2 != null) {
                                                target2.clearFlags(16);
                                                target2.applyStatus(7, 100, -1);
                                                setState(38);
                                            } else {
                                                canAct();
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
                                    if (nextState != 0 && !blocked) {
                                        setState(nextState);
                                        break done;
                                    }
                                    if (isApproaching() && getAction() == 16416) {
                                        setState(32);
                                        break done;
                                    }
                                    canAct();
                                    break done;
                                }
                                case 56:
                                    if (isAnimationDone()) {
                                        target2 = null;
                                        canAct();
                                        turnAround();
                                    }
                                    break done;
                                case 57:
                                case 58:
                                case 62:
                                    break done;
                                case 59: {
                                    if (waypoint == null) {
                                        canAct();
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
                                        if (waypoint.cinematicId >= 0 && (cinematic = CinematicPlayer.indexOf(waypoint.cinematicId)) >= 0) {
                                            layer = 100;
                                            int animation = getAnimation();
                                            canAct();
                                            setAnimation(animation, -1);
                                            (Game.spriteSheet = new CinematicPlayer()).start(cinematic);
                                            Game.spriteSheet.rewind();
                                        } else {
                                            waypoint = Waypoint.findByKind(waypoint.nextId);
                                            if (waypoint == null) {
                                                layer = 100;
                                                canAct();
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
                                case 61:
                                    player.health = 0;
                                    player.layer = 201;
                                    switch (subPhase) {
                                        case 0:
                                            setTarget(21, Game.cameraX + 46080, Game.cameraY + 25600, -1, false);
                                            update2Pending();
                                            overlay.layer = 200;
                                            posY = Game.viewBounds[1];
                                            subPhase = 1;
                                            break done;
                                        case 1:
                                            setVelocity(0, 1280);
                                            move();
                                            if (posY > Game.viewBounds[3] + 5120) {
                                                Game.changeState(15);
                                                break done;
                                            }
                                            if (posY >= Game.viewBounds[1] + 7680 && posY <= Game.viewBounds[1] + 76800) {
                                                setTarget(21, Game.cameraX + 46080, Game.cameraY + 25600, -1, false);
                                                update2Pending();
                                                overlay.layer = 200;
                                                if (Game.keyTapped(1)) {
                                                    hideOverlay();
                                                    releaseTarget();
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
                                                if (posY < Game.viewBounds[1]) {
                                                    if (SaveManager.hasSnapshot()) {
                                                        SaveManager.restoreSnapshot();
                                                    } else {
                                                        Game.restart();
                                                    }
                                                }
                                            }
                                            break done;
                                        default:
                                            break done;
                                    }
                                case 64:
                                    if (getAnimation() != 166 && getAnimation() != 167) {
                                        updateBehavior();
                                    } else if (getFrame() >= counters[11] && getFrame() <= counters[12]) {
                                        setVelocity(counters[13], counters[14]);
                                        if (target2 != null) target2.updateBox(100);
                                        if (target2 != null && getAnimation() == 166 && intersects(rangeBox, target2.rangeBox)) {
                                            posY = target2.posY;
                                            posZ = 0;
                                            clearVelocity();
                                        } else {
                                            moveSprite(false, this);
                                            clearVelocity();
                                        }
                                    }
                                    if (isAnimationDone()) {
                                        if (target2 != null && (target2.isMinion() || target2.isStatic())) {
                                            faceTarget(target2);
                                        }
                                        canAct();
                                    }
                                    break done;
                                case 66:
                                    if (Game.keyDown(4112)) startWait(4112);
                                    else if (Game.keyDown(8256)) startWait(8256);
                                    updateBehavior();
                                    if (isAnimationDone()) {
                                        if (getAction() == 4112) enableFlip();
                                        else if (getAction() == 8256) disableFlip();
                                        canAct();
                                        clearPendingAction();
                                    }
                                    break done;
                                case 69:
                                    break;
                                case 70:
                                    if (isAnimationDone() && target.kind2 == 7) {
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
                                    spawnCenterEffect();
                                    if (isAnimationDone()) {
                                        canAct();
                                    }
                                    break done;
                                case 73: {
                                    counters[0] -= 10;
                                    if (counters[0] < 10) counters[0] = 10;
                                    target2.tryAnimation(0);
                                    int anchorX = target2.posX + offsets[0];
                                    int anchorY = target2.posY + offsets[1];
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
                                        Game.changeState(15);
                                    }
                                    break done;
                                }
                                case 74:
                                    if (isAnimationDone()) setAnimation(267, -1);
                                    if (!Game.units(16416)) {
                                        if (getAnimation() == 267) {
                                            int distance = 61;
                                            if (target2 != null && (target2.isMinion() || target2.isStatic())) {
                                                distance = approxDistanceBetween(posX, posY, target2.posX, target2.posY);
                                            }
                                            if (target2 != null && !target2.isTargetable() && distance > scaleForPerspective(this, 60)
                                                    && (!target2.isStatic() || target2.isAirborne())) {
                                                if (target2 != null && (target2.isMinion() || target2.isStatic())) {
                                                    short animation = stateAnimations[75][0];
                                                    int frameCount = animSet.countFrames(animation);
                                                    offsets[0] = 0;
                                                    offsets[1] = 0;
                                                    for (int i2 = 0; i2 < frameCount; i2++) {
                                                        if (animSet.findMarker(animSet.frameSpriteAt(animation, i2), 1, offsets) != null) {
                                                            offsets[0] += animSet.frameOffsetX(animation, i2);
                                                            offsets[1] += animSet.frameOffsetY(animation, i2);
                                                            break;
                                                        }
                                                    }
                                                    offsets[0] = offsets[0] << 8;
                                                    offsets[1] = offsets[1] << 8;
                                                    player.posX = isFlipped() ? target2.posX + offsets[0] : target2.posX - offsets[0];
                                                    player.posY = target2.posY;
                                                    if (target2.isStatic()) {
                                                        setState(91);
                                                    } else {
                                                        setState(75);
                                                    }
                                                } else {
                                                    setPhase(75);
                                                }
                                            } else {
                                                setState(91);
                                            }
                                        } else {
                                            canAct();
                                        }
                                    }
                                    break done;
                                case 75:
                                    if (target2 == null) {
                                        canAct();
                                        return;
                                    }
                                    spawnCenterEffect();
                                    if (getFrame() < counters[11]) {
                                        if (!target2.isInState(82) && intersects(attackBox, target2.hitBox)) {
                                            target2.applyStatus(82, getPower() / 2, counters[12] - getFrame());
                                        }
                                    } else if (getFrame() <= counters[12]) {
                                        if (getFrame() == counters[12]) {
                                            Game.playSound(34);
                                        }
                                        int remaining = counters[12] - getFrame() + 1;
                                        int dx = target2.posX - posX;
                                        int dy = target2.posY - posY;
                                        posX += dx / remaining;
                                        posY += dy / remaining;
                                    }
                                    if (isAnimationDone()) {
                                        Game.consumeKey(16416);
                                        canAct();
                                    }
                                    break done;
                                case 76:
                                    if (tryAnimation(0)) {
                                        Unit spark;
                                        (spark = createActor(0, 0, 27, -1, MathUtil.random(14, 16), 200, stats[11])).posX = posX + offsets[0];
                                        spark.posY = posY + offsets[1];
                                        spark.cacheIndex = cacheIndex | 0x100 | 0x200 | 0x40;
                                        spark.startAnimation(spark.getAnimation(), 1, true);
                                    }
                                    break finishAnimation;
                                case 78:
                                    if (Game.keyTapped(16416)) startWait(16416);
                                    else if (Game.keyTapped(1028)) startWait(1028);
                                    else if (!isFlipped() && Game.keyTapped(4112) || isFlipped() && Game.keyTapped(8256)) {
                                        startWait(4112);
                                    } else if (!isFlipped() && Game.keyTapped(8256) || isFlipped() && Game.keyTapped(4112)) {
                                        startWait(8256);
                                    } else if (Game.keyTapped(2304)) startWait(2304);
                                    if (target.isMinion() && !target.hasPendingOrder()) {
                                        canAct();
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
                                        insertSorted(target);
                                    } else if (getFrame() < counters[12]) {
                                        aborted = false;
                                        target.layer = layer + 1;
                                        target.posX = holdX;
                                        target.posY = holdY;
                                    } else if (offsets[0] == 0 && offsets[1] == 0 && target != null) {
                                        resetCameraBounds();
                                        target = null;
                                    }
                                    if (isAnimationDone()) {
                                        if (target != null) {
                                            resetCameraBounds();
                                            target = null;
                                        }
                                        canAct();
                                    }
                                    break done;
                                }
                                case 80:
                                case 81: {
                                    if (overlay != null && overlay.hasFlag(32) && target != null) {
                                        showGauge(26, posX, posY + scaleForPerspective(this, -33280));
                                    } else {
                                        showGauge(26, posX, posY + scaleForPerspective(this, -33280));
                                        update2Pending();
                                        target = createActor(0, 0, 19, -1, 0, 200, 100);
                                        target.stats[14] = 10;
                                    }
                                    target.posX = posX;
                                    target.posY = posY + scaleForPerspective(this, -23040);
                                    update2Pending();
                                    short gauge;
                                    if ((gauge = target.stats[14]) < 10) {
                                        target.stats[14] = 10;
                                        setState(80);
                                        break done;
                                    }
                                    if (gauge >= 100) {
                                        target.release();
                                        target = null;
                                        releaseTarget();
                                        setState(82);
                                        break done;
                                    }
                                    setState(81);
                                    break done;
                                }
                                case 83:
                                    if (target != null && target.kind2 == 15) {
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
                                            if (target.kind2 == 15 && getFrame() == counters[11] + 2) {
                                                target.setAnimation(target.stats[6] + 1, -1);
                                            }
                                            int duration = counters[12] - counters[11];
                                            int stepX = (holdX - target.posX) / duration;
                                            int stepY = (holdY - target.posY) / duration;
                                            target.setVelocity(stepX, stepY);
                                            target.move();
                                            target.clearVelocity();
                                            insertSorted(target);
                                        } else if (target != null && getFrame() >= counters[12]) {
                                            aborted = false;
                                            target.setAnimation(target.stats[6] + 2, -1);
                                            if (offsets[0] == 0 && offsets[1] == 0) {
                                                target.setFlags(2048);
                                                if (target2 == null || target2 == target) {
                                                    target2 = findTarget(this, true);
                                                }
                                                applyCameraZone(false);
                                                resetCameraBounds();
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
                                                if (target2 == null || target2 == target) {
                                                    target2 = findTarget(this, true);
                                                }
                                                applyCameraZone(false);
                                                resetCameraBounds();
                                                if (auxUnit == target) {
                                                    auxUnit = null;
                                                }
                                                target = null;
                                            }
                                            canAct();
                                        }
                                        break done;
                                    }
                                    canAct();
                                    break done;
                                case 85:
                                    updateBehavior();
                                    spawnCenterEffect();
                                    if (isAnimationDone()) {
                                        setState(86);
                                    }
                                    break done;
                                case 86: {
                                    if (overlay != null && overlay.hasFlag(32) && target != null) {
                                        showGauge(26, posX, posY + scaleForPerspective(this, -33280));
                                    } else {
                                        showGauge(26, posX, posY + scaleForPerspective(this, -33280));
                                        update2Pending();
                                        target = createActor(0, 0, 19, -1, 0, 200, 100);
                                        target.stats[14] = 50;
                                    }
                                    update2Pending();
                                    target.posX = overlay.posX;
                                    target.posY = posY + scaleForPerspective(this, -23040);
                                    spawnCenterEffect();
                                    short gauge;
                                    if ((gauge = target.stats[14]) <= 0) {
                                        target.release();
                                        target = null;
                                        aborted = false;
                                        target2 = null;
                                        releaseTarget();
                                        setState(88);
                                        break done;
                                    }
                                    if (gauge >= 100) {
                                        target.release();
                                        target = null;
                                        aborted = false;
                                        target2 = null;
                                        releaseTarget();
                                        setState(87);
                                    }
                                    break done;
                                }
                                case 89:
                                    if (target2 != null) {
                                        target = target2.target;
                                        if (target != null) {
                                            target.clearFlags(96);
                                        }
                                    }
                                    if (getFrame() >= counters[11] && getFrame() < counters[12]) {
                                        int remaining = counters[12] - getFrame();
                                        int depthDelta = stats[11] - target2.stats[11];
                                        target2.stats[11] += depthDelta / remaining;
                                        target2.tryAnimation(1);
                                        if (target2.stats[4] == 43) {
                                            offsets[0] = -47;
                                            offsets[1] = -157;
                                            adjustOffsets(2);
                                        }
                                        int dx = posX - target2.posX - offsets[0];
                                        int dy = posY - target2.posY - offsets[1];
                                        int stepX = dx / remaining;
                                        int stepY = dy / remaining;
                                        posX -= stepX;
                                        posY -= stepY;
                                        if (leader != null) {
                                            leader.posX += stepX << 2;
                                            leader.posY += stepY << 2;
                                            leader.layer = layer + 1;
                                            leader.stats[11] += depthDelta / remaining << 2;
                                            if (!intersects(leader.bounds, Game.viewBounds)) {
                                                leader.release();
                                                leader = null;
                                            }
                                        }
                                        Unit previous = target2;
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
                                        target2.stats[11] = stats[11];
                                        target2.tryAnimation(1);
                                        if (target2.stats[4] == 43) {
                                            offsets[0] = -47;
                                            offsets[1] = -157;
                                            adjustOffsets(2);
                                        }
                                        posX = target2.posX + offsets[0];
                                        posY = target2.posY + offsets[1];
                                        Unit previous = target2;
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
                                    spawnCenterEffect();
                                    if (isAnimationDone()) {
                                        leader = target2;
                                        leader.layer = layer - 1;
                                        target2 = target;
                                        if (target2 != null) {
                                            target2.layer = layer - 2;
                                        }
                                        canAct();
                                    }
                                    break done;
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
                                case 93:
                                    hideOverlay();
                                    if (target != null && target.kind2 == 7001) {
                                        target.release();
                                        target = null;
                                    }
                                    if (cachedEntity2 != null && cachedEntity2.kind2 == 24 && !cachedEntity2.isInState(1)) {
                                        break done;
                                    }
                                    canAct();
                                    break done;
                                case 94: {
                                    if (cachedEntity2 == null) {
                                        canAct();
                                        break done;
                                    }
                                    if (cachedEntity2.isInState(5)) {
                                        if (target != null) {
                                            target.release();
                                            target = null;
                                        }
                                        releaseTarget();
                                        canAct();
                                        break done;
                                    }
                                    if (!cachedEntity2.isInState(6)) {
                                        setFrame(0);
                                        break done;
                                    }
                                    if (overlay != null && overlay.hasFlag(32) && target != null) {
                                        showGauge(26, posX, posY + scaleForPerspective(this, -33280));
                                    } else {
                                        showGauge(26, posX, posY + scaleForPerspective(this, -33280));
                                        update2Pending();
                                        target = createActor(0, 0, 19, -1, 0, 200, 100);
                                        target.stats[14] = 10;
                                    }
                                    target.posX = posX;
                                    target.posY = posY + scaleForPerspective(this, -23040);
                                    update2Pending();
                                    int lastFrame = getFrameCount() - 1;
                                    short gauge;
                                    if ((gauge = target.stats[14]) < 10) {
                                        setFrame(0);
                                        applyDamage(350, cachedEntity2);
                                        break done;
                                    }
                                    if (gauge >= 100) {
                                        setFrame(lastFrame);
                                        target.release();
                                        target = null;
                                        releaseTarget();
                                        setState(95);
                                        break done;
                                    }
                                    setFrame(gauge * lastFrame / 100);
                                    break done;
                                }
                                case 96:
                                    if (isAnimationDone()) {
                                        setAnimation(stateAnimations[state][0], stateAnimations[state][1]);
                                    }
                                    if (getAnimation() == stateAnimations[state][0]) {
                                        if (overlay != null && overlay.hasFlag(32) && target != null) {
                                            showGauge(26, posX, posY + scaleForPerspective(this, -33280));
                                        } else {
                                            showGauge(26, posX, posY + scaleForPerspective(this, -33280));
                                            update2Pending();
                                            target = createActor(0, 0, 19, -1, 0, 200, 100);
                                            target.stats[14] = 50;
                                        }
                                        target.posX = posX;
                                        target.posY = posY + scaleForPerspective(this, -23040);
                                        update2Pending();
                                        short gauge;
                                        if ((gauge = target.stats[14]) >= 100) {
                                            target.release();
                                            target = null;
                                            releaseTarget();
                                            setState(97);
                                        }
                                    }
                                    break done;
                                case 98:
                                case 100:
                                    walking = true;
                                    updateBehavior();
                                    moveSprite(isAttackingLocal(), this);
                                    clearVelocity();
                                    spawnCenterEffect();
                                    if (isAnimationDone()) {
                                        if (state == 98) {
                                            setState(99);
                                        } else {
                                            canAct();
                                        }
                                    }
                                    break done;
                                case 99:
                                    if (target2 == null) {
                                        canAct();
                                        break done;
                                    }
                                    spawnCenterEffect();
                                    if (aborted && counters[5] >= approxDistanceBetween(counters[0], counters[1], counters[2], counters[3])) {
                                        switch (target2.state) {
                                            case 21:
                                                target2.releaseTarget();
                                                target2.setState(22);
                                                break;
                                            case 22:
                                                break;
                                            case 23: {
                                                if (overlay != null && overlay.hasFlag(32) && target != null) {
                                                    showGauge(26, posX + target2.posX >> 1, posY + scaleForPerspective(this, -33280));
                                                } else {
                                                    showGauge(26, posX + target2.posX >> 1, posY + scaleForPerspective(this, -33280));
                                                    update2Pending();
                                                    target = createActor(0, 0, 19, -1, 0, 200, 100);
                                                    target.stats[14] = 50;
                                                }
                                                target.posX = posX + target2.posX >> 1;
                                                target.posY = posY + scaleForPerspective(this, -23040);
                                                update2Pending();
                                                short gauge;
                                                if ((gauge = target.stats[14]) <= 0) {
                                                    target2.setState(24);
                                                    target.release();
                                                    target = null;
                                                    releaseTarget();
                                                    setState(92);
                                                    break;
                                                }
                                                if (gauge >= 100) {
                                                    Game.playSound(29);
                                                    target2.setState(25);
                                                    target.release();
                                                    target = null;
                                                    releaseTarget();
                                                    setState(100);
                                                }
                                                break;
                                            }
                                            default:
                                                canAct();
                                                return;
                                        }
                                    }
                                    break done;
                                case 103: {
                                    boolean busy = !(activeEnemyCount <= 0 && queuedEnemyCount <= 0 && spawningEnemyCount <= 0 && leader == null
                                            && (cachedEntity2 == null || !cachedEntity2.canBeAttacked()));
                                    flagE = true;
                                    walking = true;
                                    updateBehavior();
                                    int startX = posX;
                                    moveSprite(false, this);
                                    if (velX != 0 && startX == posX) {
                                        clearPendingAction();
                                    }
                                    clearVelocity();
                                    if (getFrame() == 2) {
                                        Game.playSound(29);
                                    }
                                    if (startX != posX && Game.keyTapped(1)) {
                                        startWait(1);
                                    }
                                    if (aborted) {
                                        counters[5] += 50;
                                    } else if (tryAnimation(0)) {
                                        Game.playSound(37);
                                        counters[0] = posX + offsets[0];
                                        counters[1] = posY + offsets[1];
                                        counters[2] = isFlipped() ? posX - 30720 : posX + 30720;
                                        counters[3] = Game.viewBounds[1] - 81920;
                                        counters[4] = MathUtil.atan2(counters[2] - counters[0], counters[3] - counters[1]);
                                        counters[5] = 50;
                                        aborted = true;
                                        counters[28] = 0;
                                    }
                                    if (!busy && getAction() == 1 && getFrame() == counters[24] && rangeBox[0] > cameraBounds[0]
                                            && rangeBox[2] < cameraBounds[2]) {
                                        clearPendingAction();
                                        aborted = false;
                                        if (getAnimation() == 397) {
                                            setAnimation(398, 1);
                                        } else {
                                            setAnimation(397, 1);
                                        }
                                        renderFrame();
                                    }
                                    if (isAnimationDone()) {
                                        clearPendingAction();
                                        moveTowards(isFlipped() ? 2560 : -2560, 0, stats[11], true);
                                        posX += MathUtil.hitDx;
                                        posY += MathUtil.hitDy;
                                        canAct();
                                    }
                                    break done;
                                }
                                case 104:
                                    if (isAnimationDone()) {
                                        setAnimation(412, -1);
                                    }
                                    if (getAnimation() == 412) {
                                        if (overlay != null && overlay.hasFlag(32) && target != null) {
                                            showGauge(62, posX + target2.posX >> 1, posY + scaleForPerspective(this, -33280));
                                        } else {
                                            showGauge(62, posX + target2.posX >> 1, posY + scaleForPerspective(this, -33280));
                                            update2Pending();
                                            target = createActor(0, 0, 19, -1, 0, 200, 100);
                                            target.stats[14] = 50;
                                        }
                                        target.posX = posX + target2.posX >> 1;
                                        target.posY = posY + scaleForPerspective(this, -23040);
                                        update2Pending();
                                        short gauge;
                                        if ((gauge = target.stats[14]) <= 0) {
                                            target2.setState(12);
                                            target.release();
                                            target = null;
                                            releaseTarget();
                                            setState(109);
                                        } else if (gauge >= 100) {
                                            target2.setState(11);
                                            target.release();
                                            target = null;
                                            releaseTarget();
                                            setState(108);
                                        }
                                    }
                                    break done;
                                case 105:
                                case 106: {
                                    if (target2 == null) {
                                        canAct();
                                        break done;
                                    }
                                    int destX = target2.posX;
                                    int destY = target2.posY;
                                    if (target2.tryAnimation(0)) {
                                        destX += offsets[0];
                                    }
                                    if (approxDistanceBetween(destX, destY, posX, posY) < 30) {
                                        posX = destX;
                                        posY = destY;
                                        if (state == 105) {
                                            target2.setState(13);
                                            setState(110);
                                            break done;
                                        }
                                        target2.setState(14);
                                        setState(111);
                                        applyDamage(400, target2);
                                        break done;
                                    }
                                    int angle = MathUtil.atan2(destX - posX, destY - posY);
                                    velX = MathUtil.cos(angle) * 30;
                                    velY = MathUtil.sin(angle) * 30;
                                    move();
                                    clearVelocity();
                                    break done;
                                }
                                case 107:
                                    if (cachedEntity2 != null && !cachedEntity2.isInState(1) && !cachedEntity2.isInState(0)) {
                                        break done;
                                    }
                                    canAct();
                                    break done;
                                case 108:
                                case 109:
                                case 110:
                                case 111:
                                    walking = true;
                                    updateBehavior();
                                    moveSprite(isAttackingLocal(), this);
                                    clearVelocity();
                                    if (isAnimationDone()) {
                                        if (state == 108) setState(105);
                                        else if (state == 109) setState(106);
                                        else canAct();
                                    }
                                    break done;
                                default:
                                    break toIdle;
                            }
                            // states 19 and 69 carry the grabbed unit towards the hold point
                            if (target2 != null && (target2.kind2 == 15 || target2.isMinion())) {
                                if (target2.isMinion()) {
                                    target2.setState(48);
                                }
                                int frame;
                                if (!target2.isStatic() && (frame = getFrame()) >= counters[11] && target2 != null) {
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
                                        target2.tryAnimation(0);
                                        target2.posX = holdX - offsets[0];
                                        target2.posY = holdY - offsets[1];
                                    } else {
                                        target2.tryAnimation(0);
                                        int dx = holdX - (target2.posX + offsets[0]);
                                        int dy = holdY - (target2.posY + offsets[1]);
                                        if (duration <= 0) {
                                            duration = 1;
                                        }
                                        target2.setVelocity(dx * elapsed / duration, dy * elapsed / duration);
                                        target2.stats[11] += (short) ((100 - target2.stats[11]) / (duration - elapsed + 1));
                                        target2.move();
                                    }
                                }
                                if (isAnimationDone()) {
                                    if (target2.isStatic()) {
                                        canAct();
                                    } else {
                                        resetScale();
                                        int holdX = posX;
                                        int holdY = posY;
                                        if (tryAnimation(0)) {
                                            holdX += offsets[0];
                                            holdY += offsets[1];
                                        }
                                        target2.tryAnimation(0);
                                        target2.posX = holdX - offsets[0];
                                        target2.posY = holdY;
                                        target2.posZ = -offsets[1];
                                        aborted = false;
                                        target = target2;
                                        if (target.isMinion()) {
                                            target.setReaction(30, 48);
                                        }
                                        target2.setFlags(2048);
                                        target2 = null;
                                        setState(20);
                                    }
                                }
                                break done;
                            }
                            canAct();
                            break done;
                        }
                        clearVelocity();
                        if (isAnimationDone()) {
                            canAct();
                        }
                        break done;
                    }
                    setState(0);
                }
                // shared per-tick movement and hitbox refresh
                if (counters[27] != 0) {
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
                counters[30] = 0;
                walking = chooseRandomDir();
                moveSprite(isAttackingLocal(), this);
                clearVelocity();
                updateBox(2);
                updateBox(100);
                updateBox(0);
                updateBox(1);
                updateBox(99);
                finished = false;
                return;
            }
            return;
        }
        timer += MathUtil.frameTime;
    }
}
