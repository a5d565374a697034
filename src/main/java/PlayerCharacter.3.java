final class PlayerCharacter extends Unit {
    private boolean toggled;
    boolean attackReady;
    boolean finished;
    private int activeSlot = -1;
    private int cooldown2;
    static int tickCount;
    private static short[][] frameTable = {{176, 175, 27}, {262, 261, 260}, {259, 258, 257}, {348, 347, 346}};
    int offsetK;
    int moveCount;
    Unit backupTarget;
    Unit auxUnit;
    static int blockedTicks;
    static int lastTicks;

    public final int dispatchAction(int[] inputs, boolean keepIdle) {
        int attackResult;
        switch (attackResult = Unit.findBestTarget(inputs, this)) {
            case 8: {
                this.clearVelocity();
                this.child = null;
                this.setState(60);
                break;
            }
            case 4: {
                if (this.isCharging()) break;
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
                this.setFlipped(attackResult == 1);
                this.setState(8);
                break;
            }
            case 0: {
                if (this.leader == null && this.focus != null && this.focus.kind2 == 26) {
                    this.leader = this.focus;
                }
                if (keepIdle && this.child == null) break;
                this.clearVelocity();
                this.child = null;
                this.setState(7);
                break;
            }
        }
        return attackResult;
    }

    private boolean startEffect() {
        if (gameVars[27] != 0 || gameVars[30] == 1) {
            return false;
        }
        if (this.boss == null || !this.boss.canBeAttacked()) {
            if (this.screenY <= 0) {
                return false;
            }
        }
        if (Game.isKeyPressed(1028)) {
            this.setAnimation(168, 1);
            this.setState(64);
            return true;
        }
        if (Game.isKeyPressed(2304)) {
            this.setAnimation(169, 1);
            this.setState(64);
            return true;
        }
        if (Game.isKeyPressed(4112)) {
            this.setAnimation(this.isFlipped() ? 166 : 165, 1);
            this.setState(64);
            return true;
        }
        if (Game.isKeyPressed(8256)) {
            this.setAnimation(this.isFlipped() ? 165 : 166, 1);
            this.setState(64);
            return true;
        }
        return false;
    }

    private boolean placeNearPlayer() {
        if (!(Game.gameStarted && Game.gameTicks >= 240 && this.isReadyToStrike())) {
            return false;
        }
        if (!Game.isKeyTyped(65536) || gameVars[27] != 0 || this.active != null) {
            return false;
        }
        // The selected skill is used if it is free or enough points are left to pay for it
        if (Game.options[10] || Skills.selected == 2 && Skills.points >= PlayerCharacter.lookupStat(23, 1) || Skills.selected == 5 && Skills.points >= PlayerCharacter.lookupStat(1, 1) || Skills.selected == 8 && Skills.points >= PlayerCharacter.lookupStat(36, 1)) {
            this.focusUnit.reset();
            Game.playSound(46);
            this.armed = true;
            this.stats[9] = (short)this.layer;
            if (Skills.selected == 2) {
                Skills.points = MathUtil.max(Skills.points - PlayerCharacter.lookupStat(23, 1), 0);
                this.setState(23);
            } else if (Skills.selected == 5) {
                Skills.points = MathUtil.max(Skills.points - PlayerCharacter.lookupStat(1, 1), 0);
                this.setState(1);
            } else {
                Skills.points = MathUtil.max(Skills.points - PlayerCharacter.lookupStat(36, 1), 0);
                this.setState(36);
            }
            return true;
        }
        return false;
    }

    private boolean seekTarget() {
        if (this.placeNearPlayer()) {
            return true;
        }
        if (Game.isKeyHeld(16416) && gameVars[27] == 0) {
            if (this.target != null && this.target.kind2 == 40) {
                gameVars[13] = this.target.posX;
                gameVars[14] = this.target.posY;
                this.setState(26);
                return true;
            }
            if (Game.isFeatureUnlocked(6) && Skills.points >= PlayerCharacter.lookupStat(75, 1) && Game.keyHoldTicks >= 5 && this.target2 != null && this.target2.stats[11] == this.stats[11] && !this.target2.isTargetable() && (this.target2.isMinion() || this.target2.isStatic())) {
                Skills.points = MathUtil.max(Skills.points - PlayerCharacter.lookupStat(75, 1), 0);
                this.setState(74);
                return true;
            }
            if (this.backupTarget != null && this.moveCount < 7) {
                this.target2 = this.backupTarget;
                this.backupTarget = null;
                this.setState(76);
                return true;
            }
            return false;
        }
        if (gameVars[27] == 0 && Game.isKeyReleased(16416) && Game.keyHoldTicks <= 5) {
            this.startWait(0);
            if (this.backupTarget != null && this.moveCount < 7) {
                this.target2 = this.backupTarget;
                this.backupTarget = null;
                this.setState(76);
                return true;
            }
            if (this.target2 == null) {
                this.target2 = Unit.findTarget(this, -1, true);
            }
            if (this.target2 == null || !this.target2.isMinion() && !this.target2.isStatic()) {
                Unit nearestSkipping = Unit.findNearestSkipping(this);
                if (nearestSkipping != null && (nearestSkipping.isMinion() || nearestSkipping.isStatic())) {
                    if (nearestSkipping.isCloseEnoughToPlayer()) {
                        this.target2 = nearestSkipping;
                        this.setState(56);
                        return true;
                    }
                    Game.clearKeys();
                    this.toggleFlip();
                }
            }
            if (this.target2 != null && this.target2.isBuilding() && this.target2.isTooClose()) {
                Game.playSound(29);
                this.setState(69);
                this.target2.attachTo(this, this.target2.posX, this.target2.posY + this.target2.posZ, 0);
                return true;
            }
            if (this.updateApproach()) {
                this.setPhase(32);
                return true;
            }
            this.setState(32);
            return true;
        }
        Unit nearestSkipping;
        if (gameVars[27] == 0 && (Game.isKeyTyped(4112) && !this.isFlipped() || Game.isKeyTyped(8256) && this.isFlipped()) && (nearestSkipping = Unit.findNearestSkipping(this)) != null && (nearestSkipping.isMinion() || nearestSkipping.isStatic()) && nearestSkipping.isCloseEnoughToPlayer()) {
            this.target2 = nearestSkipping;
            this.setState(56);
            return true;
        }
        if (!Game.isKeyTyped(1) && gameVars[27] == 0) {
            return false;
        }
        this.startWait(0);
        if (this.finished) {
            if (gameVars[27] != 0 && this.target.kind2 == 7) {
                Game.playSound(37);
                this.setState(70);
                return true;
            }
            if (this.target.kind2 == 7) {
                Game.playSound(37);
                this.setState(70);
                return true;
            }
        }
        if (gameVars[27] != 0) {
            return false;
        }
        if (this.target2 == null) {
            this.target2 = Unit.findTarget(this, -1, true);
        }
        if (this.target2 != null) {
            if (this.target2.isBuilding()) {
                if (this.target2.isWithinStrikeRange()) {
                    this.target2.attach(this, this.target2.posX, this.target2.posY + this.target2.posZ, 0);
                    this.startWait(0);
                    this.setState(19);
                    return true;
                }
                if (this.stats[11] == this.target2.stats[11]) {
                    Game.playSound(29);
                    this.setState(69);
                    this.target2.attachTo(this, this.target2.posX, this.target2.posY + this.target2.posZ, 0);
                    return true;
                }
            } else {
                if (this.target2.isMinion() && this.target2.isIdleState() && this.target2.isTooClose()) {
                    Game.playSound(29);
                    this.setState(69);
                    return true;
                }
                if (this.target2.kind2 == 24 && this.target2.isInState(21)) {
                    this.target2.setFlipped(this.isFlipped());
                    this.setState(98);
                    return true;
                }
            }
        }
        if (this.screenY > 0 || this.screenX > 0 || this.bossCount > 0 || this.leader != null || this.boss != null && this.boss.canBeAttacked()) {
            this.setState(45);
            return true;
        }
        this.startWait(0);
        this.setState(103);
        this.renderFrame();
        return true;
    }

    private boolean approachFriend() {
        if (gameVars[27] != 0) {
            return true;
        }
        switch (this.state) {
            case 2: {
                return true;
            }
        }
        return false;
    }

    public final boolean canJump() {
        return this.attackReady;
    }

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
                if (((GameObject) this).imageId == 443) {
                    return false;
                }
            }
        }
        return true;
    }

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
                if (((GameObject) this).imageId == 443) {
                    return true;
                }
            }
        }
        return false;
    }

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

    public final boolean configure() {
        switch (this.state) {
            case 0: 
            case 2: 
            case 20: {
                return true;
            }
        }
        return false;
    }

    public final boolean moveScaled() {
        switch (this.state) {
            case 8: 
            case 9: {
                return true;
            }
        }
        return false;
    }

    public final boolean drawSprite() {
        switch (this.state) {
            case 10: 
            case 11: {
                return true;
            }
        }
        return false;
    }

    public final boolean isCharging() {
        switch (this.state) {
            case 12: 
            case 13: {
                return true;
            }
        }
        return false;
    }

    public final boolean updateAi() {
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

    public final boolean runAction() {
        switch (this.state) {
            case 1: 
            case 36: {
                return this.tryAnimation(0);
            }
            case 24: {
                if (this.boss == null || !this.boss.hasFlag(32768)) break;
                return true;
            }
        }
        return false;
    }

    public final boolean clampChildPosition() {
        switch (this.state) {
            case 3: 
            case 64: {
                return true;
            }
        }
        return false;
    }
}
