final class PlayerCharacter extends Unit {
    private boolean aborted;
    boolean attackReady;
    boolean finished;
    private int cooldown2;
    int cooldown3;
    static int tickCount;
    int baseY;
    private Unit pendingTarget;
    Unit backupTarget;
    Unit auxUnit;
    static int blockedTicks;
    static int lastTicks;

    private static short[][] frameTable = {{176, 175, 27}, {262, 261, 260}, {259, 258, 257}, {348, 347, 346}};

    final void applyDamage(int amount, Unit attacker) {
        if (Game.paused) {
            return;
        }
        if (updateAi()) {
            return;
        }
        if (attacker == null || attacker.kind2 != 39 || drawSprite() || isRangedUnit() || moveScaled()) {
            if (cooldown3 <= 0 && health > 0 && !Game.stateFlags[6]) {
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
        pendingTarget = attacker;
        if (target == null || target.kind2 != 15 || target.stats[13] != 8) {
            if (target2 == null || target2.kind2 != 26)
                target2 = Unit.findTarget(this, -1, true);
        }
        Game.shakeScreen(2, 0, 5);
        Unit.bossTimer = 100;
        cooldown3 = 10;
        clearVelocity();
        boolean knockback = false;
        if (counters[27] != 0) {
            knockback = true;
        } else if (attacker == null || attacker.kind2 != 39 || drawSprite() || moveScaled() || isRangedUnit()) {
            knockback = true;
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
                if (MathUtil.abs(((Unit) (this)).bombs) > 8960) {
                    break label0;
                }
                if (Unit.isAttacking2()) {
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
                    switch (attacker.kind2) {
                    case 3: // '\003'
                        break label0;

                    case 15: // '\017'
                        if (attacker.stats[13] != 7)
                            break;
                        break label0;

                    case 7001:
                        if (attacker.stats[4] != 32 || ((Sprite) attacker).subKind != 50)
                            break;
                        break label0;

                    default:
                        break;
                    }
                }
            }
            knockback = false;
        }
        if (!knockback && super.bombs != 0) {
            super.posY -= super.bombs;
            super.bombs = 0;
        }
        if (!knockback && target != null && target.kind2 == 7001) {
            target.release();
            target = null;
        }
        if (attacker != null && !knockback)
            if (attacker.kind2 == 39) {
                cooldown3 = 5;
                Game.playSound(39);
                if (Unit.player.isInState(2) || Unit.player.isInState(64) || Unit.player.facing == 64) {
                    if (Game.isKeyDown(9292))
                        enableFlip(1);
                    else
                        toggleFlip(1);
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
        int effectId = MathUtil.randomRange(14, 16);
        if (attacker != null && attacker.kind2 == 16 && attacker.state == 5) {
            effectId = 33;
            Unit.setScaleOwner(10, 5);
        }
        Unit burst;
        (burst = Unit.createActor(0, 0, 27, -1, effectId, 200, stats[11])).posX = hitBox[0] + hitBox[2] >> 1;
        burst.posY = hitBox[1] + hitBox[3] >> 1;
        burst.flagBits = flagBits | 0x100 | 0x200 | 0x40;
        burst.playAnimation(((Sprite) (burst)).subKind, 1, true);
        health -= amount;
        counters[22] -= amount;
        if (health > 0) {
            if (amount > 0) {
                if (state == 80 || state == 81) {
                    setFlipped(target2.isFlipped());
                    setAnimation(278, 1);
                    Game.playSound(30);
                    setState(3);
                } else {
                    if (knockback) {
                        Game.playSound(30);
                        tickCount = 10;
                        return;
                    }
                    if (attacker != null)
                        switch (attacker.kind2) {
                        default:
                            break;

                        case 13: // '\r'
                            releaseTarget();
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
                                    setAnimation(frequencyTable[3][0] + MathUtil.randomRange(0, 3), frequencyTable[3][1]);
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
                                setAnimation(frequencyTable[3][0] + MathUtil.randomRange(0, 3), frequencyTable[3][1]);
                                break;
                            }
                            setState(3);
                            return;

                        case 9: // '\t'
                        case 10: // '\n'
                            releaseTarget();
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
                                if (((Sprite) (attacker)).subKind >= 54 && ((Sprite) (attacker)).subKind <= 56) {
                                    setAnimation(frequencyTable[96][0], frequencyTable[96][1]);
                                    Game.playSound(30);
                                    setState(96);
                                    return;
                                }
                                break;
                            }
                            break;
                        }
                    if (counters[22] > 0 && (attacker == null || (!attacker.isIdleReady2() || !attacker.isScaled()) && attacker.kind2 != 16 && attacker.kind2 != 36)) {
                        setAnimation(frequencyTable[3][0] + MathUtil.randomRange(0, 3), frequencyTable[3][1]);
                    } else {
                        counters[22] = 300;
                        setAnimation(120, 1);
                    }
                    setState(3);
                }
            }
        } else {
            if (super.bombs != 0) {
                super.bombs = 0;
                super.posY = baseY;
            }
            releaseTarget();
            effect = null;
            clearVelocity();
            if (attacker != null && attacker.kind2 == 3 && amount == 50) {
                counters[0] = 100;
                target = Game.createFlash(268435456, 0xff000000, 16, 200);
                attacker.target2 = this;
                target2 = attacker;
                attacker.setState(3);
                Game.playSound(30);
                setState(73);
                return;
            }
            if (attacker != null && attacker.kind2 == 13 && attacker.stats[13] == 1) {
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

    public final void startDeath() {
        Game.shakeScreen(2, 0, 5);
        counters[0] -= 768;
    }

    public final boolean isInHitReaction() {
        if (state != 3)
            return false;
        switch (((Sprite) (this)).subKind) {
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

    private boolean updateChase2() {
        if (target2 == null)
            target2 = Unit.findTarget(this, -1, true);
        if (target2 == null)
            return false;
        if (!Game.isKeyPressed(1) && counters[27] == 0)
            return false;
        if (target != null && target.kind2 == 14)
            return false;
        clearVelocity();
        releaseTarget();
        int playerOverlap;
        int pointOverlap;
        switch (target2.kind2) {
        default:
            break;

        case 12: // '\f'
            if (target2.stats[13] == 1) {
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
            if (target2.stats[11] < 100)
                counters[10] = 0;
            else
                counters[10] = 1;
            aborted = false;
            playerOverlap = Unit.overlapType(Unit.player.rangeBox, target2);
            Unit.scratchBox[0] = target2.posX;
            Unit.scratchBox[2] = target2.posX + 1;
            Unit.scratchBox[1] = ((Unit) target2).posY - 1;
            Unit.scratchBox[3] = ((Unit) target2).posY;
            pointOverlap = Unit.overlapType(Unit.scratchBox, target2);
            if (playerOverlap != 4 && pointOverlap != 4 && pointOverlap != 3) {
                setState(17);
            } else {
                counters[7] = Unit.player.stats[11];
                setState(15);
                if (playerOverlap == 4)
                    Unit.player.setAnimation(105, 1);
                else
                    Unit.player.setAnimation(104, 1);
                updateFade();
            }
            Game.playSound(29);
            return true;

        case 26: // '\032'
            if (!isAheadOf(target2))
                break;
            switch (target2.stats[15]) {
            case 0: // '\0'
                aborted = false;
                Game.playSound(29);
                setState(17);
                return true;

            case 1: // '\001'
                aborted = false;
                setState(89);
                updateFade();
                Game.playSound(29);
                return true;
            }
            break;
        }
        return false;
    }

    private void tickCooldown() {
        if (target != null && target.kind2 == 14)
            return;
        if (target2 != null)
            switch (target2.kind2) {
            case 26: // '\032'
                if (!Unit.intersects(target2.bounds, Game.viewRect)) {
                    throwChild();
                    return;
                }
                // fall through
            case 12: // '\f'
                if (!isAheadOf(target2)) {
                    throwChild();
                    return;
                }
                int spawnY;
                if ((spawnY = super.posY + Unit.probeGround(this, -25600)) < Game.viewRect[1])
                    spawnY = super.posY - -25600;
                trySpawnAt(21, posX, spawnY);
                finishAttack();
                return;
            }
        else if (buildTarget != null && buildTarget.stats[10] != 2)
            releaseTarget();
    }

    private void isAggressive() {
        if (target2 == null || !isAheadOf(target2)) {
            return;
        }
        switch (target2.kind2) {
        case 12:
        case 26:
            counters[0] = posX;
            counters[1] = super.posY;
            target2.attemptAnimation(0, true);
            counters[2] = target2.posX + Unit.offsets[0];
            counters[3] = ((Unit) target2).posY + Unit.offsets[1];
            counters[7] = Unit.player.stats[11];
            counters[4] = MathUtil.atan2(counters[2] - counters[0], counters[3] - counters[1]);
            if (target2.kind2 == 26) {
                setState(15);
            } else {
                switch (target2.stats[13]) {
                case 0:
                case 2:
                    setState(15);
                    if (target2.stats[11] < 100)
                        attackReady = false;
                    break;

                case 1:
                    setState(28);
                    break;
                }
            }
            updateFade();
            break;
        }
    }

    private static void launchAt(int startX, int startY, int endX, int endY) {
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

    public static void drawMagicTrail(int x1, int y1, int x2, int y2, boolean beam) {
        if (Game.currentScreen != 10)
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
                Game.sprites[14].drawFrame(Unit.graphics, sprite, 0, sx, sy, 0);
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
                    Game.sprites[14].drawFrame(Unit.graphics, sprite, 0, nx, ny, 0);
                }
                nx = MathUtil.curveX;
                ny = MathUtil.curveY;
            }
        }
    }

    public final boolean isReadyToStrike() {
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
        return updateCameraZone();
    }

    final int pickIdleAction() {
        return lookupStat(state, 0);
    }

    static int lookupStat(int stateId, int level) {
        int value = amplitudeTable[0][level];
        switch (stateId) {
        default:
            if (stateId >= 32 && stateId <= 53) {
                value = amplitudeTable[stateId - 32][level];
            } else if (stateId >= 65 && stateId <= 68) {
                value = amplitudeTable[stateId - 65 + 23][level];
            }
            break;

        case 1: // '\001'
            value = amplitudeTable[34][level];
            break;

        case 23:
        case 24:
            value = amplitudeTable[35][level];
            break;

        case 56: // '8'
            value = amplitudeTable[22][level];
            break;

        case 67: // 'C'
            value = amplitudeTable[32][level];
            break;

        case 72: // 'H'
            value = amplitudeTable[27][level];
            break;

        case 75: // 'K'
            value = amplitudeTable[28][level];
            break;

        case 91: // '['
            value = amplitudeTable[29][level];
            break;

        case 101: // 'e'
            value = amplitudeTable[30][level];
            break;

        case 102: // 'f'
            value = amplitudeTable[31][level];
            break;

        case 110: // 'n'
            value = amplitudeTable[33][level];
            break;

        case 36: // '$'
            value = amplitudeTable[4][level];
            if (level == 0 && Game.hasPerk(8)) {
                value += 200;
            }
            break;
        }
        if (level == 0) {
            if (Game.hasPerk(3) && SaveManager.savedCounterA > 10) value = value * 120 / 100;
            return value * (100 + Game.bonusPercent[Game.getOption(1)]) / 100;
        } else {
            return value;
        }
    }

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

    private void hasLeader() {
        if (Unit.freezeTicks > 0 || counters[27] != 0 || (Unit.boss != null && Unit.boss.canBeAttacked() && Unit.intersects(Unit.boss.bounds, Game.viewRect)))
            return;
        if (tickCount > 0) {
            counters[0] = 0;
            counters[1] = 0;
        }
        Unit cure;
        if (Game.hasPerk(1) && health < blockedTicks) {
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
                    health = MathUtil.min(health + 100, blockedTicks);
                }
            } else {
                counters[31]++;
                counters[0] = 32;
            }
        }
        if (Game.hasPerk(7) && SaveManager.savedStage < lastTicks) {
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
                    SaveManager.savedStage = MathUtil.min(SaveManager.savedStage + 50, lastTicks);
                }
            } else {
                counters[32]++;
                counters[1] = 32;
            }
        }
    }

}
