final class PlayerCharacter extends Unit {

    private boolean aborted;
    boolean animating;
    boolean marked;
    int baseY;
    Unit linked;
    private static short[][] actionTable = {{176, 175, 27}, {262, 261, 260}, {259, 258, 257}, {348, 347, 346}};

    private void isSafeToWander() {
        if (target == null || target.kind2 != 15) return;

        int arcHeightTotal = 0;
        int heightOffset = 0;
        int moveDuration = -1;
        int pathAngle = 0;

        if (target2 != null && (target2.hasPendingWeapon() || target2 == Unit.boss)) {
            if (target.kind2 == 15 && target.isSpecial() && target.ally != null) target2 = target.ally;

            target2.updateBoxes(0);
            if (!target.isSpecial()) {
                heightOffset = target2.stats[11] - target.stats[11];
            }
            pathAngle = MathUtil.angle(target2.posX - target.posX,
                    target2.posY - target.posY);

            int targetCenterY = target2.posY - ((target2.hitBox[1] + target2.hitBox[3]) >> 1);
            target.updateBoxes(0);
            int selfCenterY = target.posY - ((target.hitBox[1] + target.hitBox[3]) >> 1);
            arcHeightTotal = selfCenterY - targetCenterY;
            moveDuration = Unit.distance(target2.posX, target2.posY,
                    target.posX, target.posY) / 30;
        } else {
            if (isFlipped()) pathAngle = 128;
        }

        int launchVelX = MathUtil.cos(pathAngle) * 30;
        int launchVelY = MathUtil.sin(pathAngle) * 30;
        int arcPerStep  = arcHeightTotal / (moveDuration > 0 ? moveDuration : 1);
        int gravPerStep = heightOffset / (moveDuration > 0 ? moveDuration : 1);

        target.launchAt(target2, launchVelX, launchVelY, arcPerStep, gravPerStep);
        target = null;
    }

    private void setFacingTarget(boolean createAction) {
        if (createAction) {
            target = createActor(0, 0, 12, target2.mode, 159, target2.layer + 1, 100);
            target2.loadAnchors(0);
            target.posX = target2.posX + offsets[0];
            target.posY = target2.posY + offsets[1];
            target.transformFlags = target2.transformFlags;
            target.stats[7] = (short) target2.altitude;
            ((Sprite) target).altitude = target2.altitude;
            target.ally = target2;
        }
        if (target.kind2 != 15) target.stats[6] -= 3;
        target.stats[0] = 15;
        target.kind2 = 15;
        target.stats[13] = 8;
        target.state = 3;
        target.target = this;
    }

    public final void isIdleStructure() {
        if (effect == null) {
            effect = new Sprite();
            effect.setAnimation(Game.frames[29]);
            effect.play(0, 1);
        }
    }

    private boolean updateAi4() {
        int ownTileX = Unit.tileAt(rangeBox, this);
        // Compute the AI's velocity-adjusted hitbox position to get its next tile.
        Unit.scratchBox[0] = rangeBox[0] + super.velX;
        Unit.scratchBox[2] = rangeBox[2] + super.velX;
        Unit.scratchBox[1] = rangeBox[1] + super.velY;
        Unit.scratchBox[3] = rangeBox[3] + super.velY;
        int aiTile = Unit.tileAt(Unit.scratchBox, this);
        return ownTileX >= 0 && ownTileX != aiTile;
    }

    private static void isAirborne2() {
        for (int actorIdx = 0; actorIdx < Unit.unitCount; ++actorIdx) {
            Unit unit = Unit.activeSprites[actorIdx];
            if (unit.isActive() && unit.isHighlighted()) unit.unhighlight();
            unit.clearFlags(0x10000);
        }
        Game.fadeLevel = 0;
        Game.fadeStep = 16;
    }

    final boolean checkTargetInRange(Unit target) {
        if (this.state != 103) return false;
        // Check whether target.bounds overlaps the attack box at the feet position.
        int height = super.posY;
        super.posY -= super.posZ;
        updateBoxes(100);
        super.posY = height;
        if (overlaps(rangeBox, target.bounds)) {
            canAct();
            updateBoxes(100);
            return true;
        }
        return false;
    }

    private void tryAttack() {
        counters[0] = 0;
        counters[1] = 0;
        for (int actorIdx = 0; actorIdx < Unit.activeCount; ++actorIdx) {
            Unit unit = Unit.actorsC[actorIdx];
            if (unit.isHighlighted()) {
                counters[0]++;
                unit.layer = 200;
            }
        }
        if (this.state == 23) {
            Game.fillOverlay(0xFE000000, 0xFF000000, 0, 199);
        } else {
            Game.fillOverlay(0x10000000, 0xFF000000, 32, 199);
        }
        this.stats[9] = (short) this.layer;
        this.layer = 200;
    }

    public final void isActiveStructure() {
        layer = 100;
        this.stats[10] = -1;
        Game.restoreOverlay();
    }

    public final void isMobile() {
        baseY = super.posY;
        super.posZ = 0x0000;
    }

    public final void paint() {
        if (Game.isFrozen()) {
            super.paint();
            return;
        }

        if (effect != null && effect.animId != 0x84 && !Game.focusUnit) {
            effect.setPosition(toScreenX(posX, true), toScreenY(bounds[1] - 0xa00, true));
            effect.draw();
        }

        if (body != null) {
            Unit.drawAttached(body);
        }

        this.prepareFrame();

        ((Sprite) this).variant = this.stats[11];
        if (animating) {
            if (this.stats[11] != 100 && this.stats[11] >= 0) {
                animSet.drawFramePalette(Unit.graphics, this.currentFrame(), this.x2, this.y2, this.drawTransform(), this.stats[11]);
            } else {
                if (this.state == 103) {
                    int stanceId = this.animId;
                    int stepId = this.animStep;
                    int seed = this.currentFrame();
                    // These poses are drawn shifted by the frame's offset plus half its width.
                    if ((stanceId == 0x18c && (stepId == 0x1e || stepId == 0x20 || stepId == 0x21))
                            || (stanceId == 0x18d && (stepId == 0x16 || stepId == 0x18 || stepId == 0x19))
                            || (stanceId == 0x18e && (stepId == 0x16 || stepId == 0x18 || stepId == 0x19))) {
                        int wiggle = animSet.frameLeft(seed) + animSet.frameWidth(seed) / 2;
                        x2 += isFlipped() ? wiggle : -wiggle;
                    }
                }
                animSet.drawFrame(Unit.graphics, this.currentFrame(), this.x2, this.y2, this.drawTransform());
            }
        } else if (this.state == 73) {
            if (this.counters[0] > 10) {
                Game.drawCounter(Unit.graphics, this, this.counters[0]);
            }
        } else {
            if (this.animId == 0x16c && this.animStep >= 0x3c) {
                this.x2 += 0x100;
            }
            this.draw();
        }

        // Some states also draw the animation that follows target2's current one.
        switch (state) {
            case 3:
                if (this.animId == 0x116) {
                    target2.animSet.drawAnimation(Unit.graphics, target2.animId + 1, target2.animStep,
                            this.x2, this.y2, target2.transformFlags & 3);
                }
                break;
            case 20:
                return;
            case 60:
            case 61:
                return;
            case 80:
            case 81:
                target2.animSet.drawAnimation(Unit.graphics, target2.animId + 1, target2.animStep,
                        this.x2, this.y2, target2.transformFlags & 3);
                break;
        }

        if (!Game.focusUnit && effect != null && effect.animId == 0x84) {
            effect.setPosition(this.x2, this.y2);
            effect.draw();
            if (effect.isFinished()) effect = null;
        }
    }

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
            if (startSrcX < MathUtil.clipX) MathUtil.clipX = MathUtil.clipX;
            else               MathUtil.clipX = MathUtil.clipX;
            if (startSrcY < MathUtil.clipY) MathUtil.clipY = MathUtil.clipY;
            drawMagicTrail(startSrcX, startSrcY, MathUtil.clipX, MathUtil.clipY, colored);
            if (hasBloom)
                Game.frames[14].drawAnimation(Unit.graphics, 7, 0, MathUtil.clipX, MathUtil.clipY, 0);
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
                drawMagicTrail(startSrcX1, startSrcY1, MathUtil.clipX, MathUtil.clipY, colored);
                if (hasBloom)
                    Game.frames[14].drawAnimation(Unit.graphics, 7, 0, MathUtil.clipX, MathUtil.clipY, 0);
            } else
                drawMagicTrail(startSrcX1, startSrcY1, endSrcX1, endSrcY1, colored);
        }
    }

    public final void canCastAbility() {
        switch (this.state) {
            case 27: {
                // Beam endpoints come from stored angles and a growing length;
                // a live target replaces the first endpoint.
                if (animSet.getAnchor(this.currentFrame(), 0, Unit.offsets) != null) {
                    int rayCount = animSet.anchorCount(this.currentFrame(), 0);
                    setBeamCount(rayCount);
                    if (this.aborted) {
                        this.counters[5] += 50;
                        if (this.counters[5] >= 560) this.counters[5] = 560;
                    } else {
                        this.aborted = true;
                        this.counters[5] = 50;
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
                        ey1 = ((Unit) target).posY;
                    }
                    int cx1 = x2 + (offsets[0] >> 8);
                    int cy1 = y2 + (offsets[1] >> 8);
                    traceLine(cx1, cy1, toScreenX(ex1, true), toScreenY(ey1, true));
                    drawMagicTrail(cx1, cy1, MathUtil.clipX, MathUtil.clipY, rayCount > 1);

                    if (rayCount > 1) {
                        int gx2 = posX + offsets[2];
                        int gy2 = super.posY + offsets[3];
                        int ex2 = gx2 + MathUtil.cos(this.counters[6]) * this.counters[5];
                        int ey2 = gy2 + MathUtil.sin(this.counters[6]) * this.counters[5];
                        int cx2 = x2 + (offsets[2] >> 8);
                        int cy2 = y2 + (offsets[3] >> 8);
                        traceLine(cx2, cy2, toScreenX(ex2, true), toScreenY(ey2, true));
                        drawMagicTrail(cx2, cy2, MathUtil.clipX, MathUtil.clipY, rayCount > 1);
                    }
                }
                break;
            }
            case 60: {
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
                if (this.phase == 2 && this.animSet.getAnchor(this.currentFrame(), 0, Unit.offsets) != null) {
                    setBeamCount(1);
                    if (this.aborted) {
                        this.counters[5] += 50;
                        if (this.counters[5] >= 560) this.counters[5] = 560;
                    } else {
                        this.aborted = true;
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
                if (this.aborted) {
                    Sprite prevNode = this;
                    boolean hasSprayRays;
                    switch (state) {
                        case 47: case 48:
                            hasSprayRays = true;
                            break;
                        default:
                            hasSprayRays = prevNode.animSet.getAnchor(prevNode.currentFrame(), 1, Unit.offsets) != null;
                            break;
                    }
                    boolean allDone = hasSprayRays;
                    if (loadAnchors(0)) {
                        int rayCount;
                        if ((rayCount = this.animSet.anchorCount(this.currentFrame(), 0)) <= 1) {
                            this.counters[17] = 0;
                        }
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
        if (this.counters[16] > 0 && this.animSet.getAnchor(this.currentFrame(), 0, Unit.offsets) != null) {
            setBeamCount(2);
            drawBeam(this.counters[16], this.counters[17],
                    this.counters[18], this.counters[19],
                    false, true, false, false);
        }
    }


}
