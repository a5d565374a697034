final class PlayerCharacter extends Unit
{
    private boolean aborted;
    boolean animating;
    boolean charged;
    boolean finished;
    private int activeSlot = -1;
    private int cooldown2;
    static int tickCount;
    private Unit pendingTarget;
    Unit backupTarget;
    Unit auxUnit;
    private Unit cachedEntity;
    private static short[][] altFrameTable;

    private boolean updateApproach() {
        Unit best = null;
        int bestDist = 1000;
        for (int i = 0; i < spriteCount; ++i) {
            if (allSprites[i].kind2 != 14 || allSprites[i].stats[13] != 2 || !allSprites[i].isInState(7)) continue;
            final int d = approxDistanceBetween(this.posX, this.posY, allSprites[i].posX, allSprites[i].posY);
            if (d >= bestDist) continue;
            bestDist = d;
            best = allSprites[i];
        }
        if (best == null) {
            return false;
        }
        if (best.stats[13] == 2) {
            if (best.target == null || best.target.kind2 != 4) {
                return false;
            }
            if (((Sprite)best).kind != best.stats[6]) {
                return false;
            }
            if (this.target2 != null && this.target2.isMinion()) {
                final int n = approxDistanceBetween(this.posX, this.posY, this.target2.posX, this.target2.posY);
                if (n < 30) {
                    return false;
                }
            }
            if (Input.isPressed(16416)) {
                this.target = best;
                this.target.loadOffsets(0, 0);
                if (this.posX == this.target.posX + PlayerCharacter.offsets[0] && this.posY == this.target.posY + PlayerCharacter.offsets[1]) {
                    this.setState(25);
                }
                else {
                    this.startCasting(this.target.posX + PlayerCharacter.offsets[0], this.target.posY + PlayerCharacter.offsets[1]);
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
    
    private void shouldAttackTarget() {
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
            if (this.leader != null && findBestTarget(this.rangeBox, this) == 0 && focus != this.leader) {
                this.leader = null;
            }
            final boolean flipped = this.isFlipped();
            if (this.activeSlot < 0) {
                this.activeSlot = 19;
            }
            // diagonals first, then single directions
            if (Input.isDown(2) || Input.isDownBoth(4112, 1028)) {
                this.addFlags(1);
                this.setVelocity(-n4, -n2);
                this.counters[21] = 0;
            }
            else if (Input.isDown(128) || Input.isDownBoth(4112, 2304)) {
                this.addFlags(1);
                this.setVelocity(-n4, n2);
                this.counters[21] = 0;
            }
            else if (Input.isDown(8) || Input.isDownBoth(8256, 1028)) {
                this.clearFlags(1);
                this.setVelocity(n4, -n2);
                this.counters[21] = 0;
            }
            else if (Input.isDown(512) || Input.isDownBoth(8256, 2304)) {
                this.clearFlags(1);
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
                this.addFlags(1);
                this.setVelocity(-n4, 0);
                this.counters[21] = 4112;
            }
            else if (Input.isDown(8256)) {
                this.clearFlags(1);
                this.setVelocity(n4, 0);
                this.counters[21] = 8256;
            }
            if (this.counters[27] != 0) {
                this.setVelocity(this.counters[27], this.velY);
            }
            final boolean b = flipped != this.isFlipped() && this.counters[27] == 0;
            if (b) {
                this.clearVelocity();
                this.target2 = findTarget(this, -1, true);
            }
            else {
                this.shouldRetreat();
            }
            this.dispatchAction(this.rangeBox, true);
            return;
        }
        if (Input.isReleased(4242)) {
            this.addFlags(1);
        }
        else if (Input.isReleased(8776)) {
            this.clearFlags(1);
        }
        this.setState(0);
    }
    
    public final void isSpecialType() {
        this.startWait(0);
    }
    
    private boolean updateAI() {
        if (this.counters[8] != 0) {
            return true;
        }
        return false;
    }
    
    private void startWait(final int n) {
        this.counters[8] = n;
    }
    
    private final int getAction() {
        return this.counters[8];
    }
    
    public final void isFrozen() {
        this.isMobile();
        this.counters[16] = 0;
        this.counters[17] = 0;
        this.leader = null;
        this.child = null;
        this.layer = 100;
    }
    
    public final void canAct() {
        if (health <= 0) {
            return;
        }
        if (Input.isBlocked()) {
            return;
        }
        this.aborted = false;
        this.backupTarget = null;
        this.resetActions();
        if (this.target != null && this.target.kind2 == 7001) {
            this.target.release();
        }
        this.target = null;
        if (this.posZ != 0) {
            if (this.posZ >= 0) {
                this.isMobile();
            }
            else {
                if (Engine.abs(this.posZ) > 8960) {
                    this.setState(6);
                    return;
                }
                this.posY -= this.posZ;
                this.isMobile();
            }
        }
        else {
            this.isMobile();
        }
        if (!armed) {
            this.setState(0);
            return;
        }
        final int n = findBestTarget(this.rangeBox, this);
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
                if (Input.hasOption(6) && Input.isDown(16416) && Input.holdFrames >= 5 && this.target2 != null && (this.target2.isMinion() || this.target2.isStatic()) && this.target2.stats[11] == this.stats[11]) {
                    this.setState(74);
                    break;
                }
                if (((Sprite)this).kind != 188 && (Input.isPressed(16350) || Input.isDown(16350))) {
                    this.setState(2);
                    break;
                }
                this.setAnimation(PlayerCharacter.frameTable[0][0], PlayerCharacter.frameTable[0][1]);
                this.setState(0);
                break;
            }
        }
        this.animating = false;
    }
    
    private void clearKind() {
        this.clearVelocity();
        final int kind = ((Sprite)this).kind;
        final int frame = this.frameIndex;
        if (frame == this.cooldown2) {
            return;
        }
        if (this.state == 103) {
            int n = this.anims.frameX(kind, frame);
            int n2 = this.anims.frameX(kind, this.cooldown2);
            final int partA = this.anims.frameId(kind, frame);
            final int partB = this.anims.frameId(kind, this.cooldown2);
            // for these kinds some frames are measured from the part's centre
            switch (kind) {
                case 396: {
                    if (frame == 30 || frame == 32 || frame == 33) {
                        n += this.anims.partX(partA) + this.anims.partWidth(partA) / 2;
                    }
                    else if (n < 0) {
                        n += 256;
                    }
                    if (this.cooldown2 == 30 || this.cooldown2 == 32 || this.cooldown2 == 33) {
                        n2 += this.anims.partX(partB) + this.anims.partWidth(partB) / 2;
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
                        n += this.anims.partX(partA) + this.anims.partWidth(partA) / 2;
                    }
                    else if (n < 0) {
                        n += 256;
                    }
                    if (this.cooldown2 == 22 || this.cooldown2 == 24 || this.cooldown2 == 25) {
                        n2 += this.anims.partX(partB) + this.anims.partWidth(partB) / 2;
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
                        n += this.anims.partX(partA) + this.anims.partWidth(partA) / 2;
                    }
                    else if (n < 0) {
                        n += 256;
                    }
                    if (this.cooldown2 == 22 || this.cooldown2 == 24 || this.cooldown2 == 25) {
                        n2 += this.anims.partX(partB) + this.anims.partWidth(partB) / 2;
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
            this.velX = this.anims.frameX(kind, frame) - this.anims.frameX(kind, this.cooldown2);
        }
        if (kind == 413 && frame > 0 && frame < this.anims.frameCount(kind)) {
            this.velX = AnimTables.offsets[frame];
        }
        this.velY = this.anims.frameY(kind, frame) - this.anims.frameY(kind, this.cooldown2);
        this.cooldown2 = frame;
        this.velX <<= 8;
        this.velY <<= 8;
        if (this.isFlipped()) {
            this.velX = -this.velX;
        }
        this.velX = scaleForPerspective(this, this.velX);
        this.velY = scaleForPerspective(this, this.velY);
    }
    
    private void updateHealthBar() {
        this.charged = false;
    }
    
    public final void isHeldByPlayer() {
        if (!this.charged && Input.isDown(12368) && Input.holdFrames >= 10) {
            this.charged = true;
        }
    }
    
    public final boolean isTargetableType() {
        return this.charged;
    }
    
    final void setAnimation(int startFrame, final int n) {
        if (Input.isBlocked()) {
            super.setAnimation(startFrame, n);
            return;
        }
        boolean b = false;
        if (startFrame != ((Sprite)this).kind) {
            this.cooldown2 = 0;
        }
        b = (startFrame >= 0 && ((Sprite)this).kind >= 0 && (this.isAnimating() || startFrame != ((Sprite)this).kind));
        super.setAnimation(startFrame, n);
        if (b) {
            this.startFrame = Engine.frameTime;
            this.animating = this.chooseRandomDir();
            if (this.animating) {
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
    
    private void updateFade() {
        final int countFrames = this.countFrames();
        this.counters[11] = -1;
        this.counters[12] = -1;
        final int kind = ((Sprite)this).kind;
        int n = 0;
        for (int i = 0; i < countFrames; ++i) {
            n = this.anims.frameId(kind, i);
            if (this.counters[11] == -1 && this.anims.partFlag(n, 2) > 0) {
                this.counters[11] = i;
            }
            if (this.counters[12] == -1 && this.anims.partFlag(n, 3) > 0) {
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
    
    private void renderFrame() {
        final int countFrames = this.countFrames();
        this.counters[24] = countFrames;
        final int kind = ((Sprite)this).kind;
        int n = 0;
        for (int i = 0; i < countFrames; ++i) {
            n = this.anims.frameId(kind, i);
            if (this.anims.partFlag(n, 7) > 0) {
                this.counters[24] = i;
                break;
            }
        }
    }

    private void setPhase(final int n) {
        if (n == 75) {
            this.startCasting(this.posX + scaleForPerspective(this, this.isFlipped() ? -20480 : 20480), this.posY);
            this.setDirection(55, 0);
            return;
        }
        if (this.target2 != null) {
            if (this.target2.kind2 == 24) {
                this.startCasting(scaleForPerspective(this, (this.posX < this.target2.posX) ? -60 : 60), this.target2.posY);
            }
            else {
                this.startCasting(scaleForPerspective(this, (this.posX < this.target2.posX) ? -60 : 60), this.target2.posY);
            }
            if (n == 38) {
                this.posZ = -scaleForPerspective(this, this.anims.frameY(193, this.anims.frameCount(193) - 1) << 8);
            }
            this.setDirection(55, n);
        }
        else {
            this.startCasting(this.posX + scaleForPerspective(this, this.isFlipped() ? -20480 : 20480), this.posY);
            this.setDirection(55, 0);
        }
    }

    private boolean updateApproach2() {
        if (this.counters[30] == 1) {
            return false;
        }
        if (this.target2 != null) {
            if ((screenY > 0 && !this.target2.isMinion()) || !this.target2.isStatic()) {
                this.target2 = findTarget(this, -1, true);
            }
            if (this.target2 != null) {
                if (!isInsideRect(this.target2.posX, this.target2.posY, cameraBounds)) {
                    return false;
                }
                if (this.target2.isMinion()) {
                    boolean b = true;
                    switch (this.target2.state) {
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
                            if (this.target2.isInState(21)) {
                                b = false;
                            }
                            else if (this.target2.health <= 0) {
                                b = false;
                            }
                            else if (this.target2.stats[11] != PlayerCharacter.player.stats[11]) {
                                b = false;
                            }
                            else if (!this.target2.canBeAttacked()) {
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
                else if (!this.target2.isStatic()) {
                    return false;
                }
                else if (!this.target2.isAttacking()) {
                    return false;
                }
                if (this.target2.isTargetable()) {
                    return false;
                }
                if (this.stats[11] != this.target2.stats[11]) {
                    return false;
                }
                if (this.target2.kind2 == 19 && !this.target2.isInState(5)) {
                    return false;
                }
                if (Engine.abs(this.posZ) > 8960) {
                    return true;
                }
                final int n = approxDistanceBetween(this.posX, this.posY, this.target2.posX, this.target2.posY);
                final int scaleForPerspective = scaleForPerspective(this, 60);
                final int scaleForPerspective2 = scaleForPerspective(this, 180);
                if (n >= scaleForPerspective && n <= scaleForPerspective2) {
                    int n2 = (this.posX < this.target2.posX) ? -60 : 60;
                    n2 <<= 8;
                    if (this.target2.stats[11] != 100) {
                        n2 = scaleForPerspective(this.target2, n2);
                    }
                    // probe the spot beside the target, then restore the position
                    final int posX = this.posX;
                    final int posY = this.posY;
                    this.posX = this.target2.posX + n2;
                    this.posY = this.target2.posY;
                    this.updateBox(100);
                    final int bestTarget = findBestTarget(this.rangeBox, this);
                    this.posX = posX;
                    this.posY = posY;
                    this.updateBox(100);
                    if (bestTarget < 0) {
                        return false;
                    }
                    final int b2 = Engine.angleTo(this.target2.posX - this.posX, this.target2.posY - this.posY);
                    if (b2 <= 57 || b2 >= 199 || (b2 >= 71 && b2 <= 185)) {
                        return true;
                    }
                    return false;
                }
            }
        }
        return false;
    }
    
    private boolean faceTowardPlayer() {
        if (this.target2 != null && this.target2.isMinion()) {
            if (!this.updateApproach2()) {
                return false;
            }
            if (!Unit.contains(this.rangeBox, Input.activeRect)) {
                return false;
            }
            int n = this.anims.frameY(193, this.anims.frameCount(193) - 1) << 8;
            if (isFlipped()) {
                n = -n;
            }
            Unit.scratchBox[0] = this.target2.rangeBox[0] + n;
            Unit.scratchBox[2] = this.target2.rangeBox[2] + n;
            Unit.scratchBox[1] = this.target2.rangeBox[1];
            Unit.scratchBox[3] = this.target2.rangeBox[3];
            final int bestTarget = findBestTarget(Unit.scratchBox, this);
            if (bestTarget == 0) {
                return true;
            }
            return false;
        }
        return false;
    }
    
    private void spawnCenterEffect() {
        this.insertSorted(this.target2);
    }

    private void insertSorted(final Unit target2) {
        if (target2 == null) {
            return;
        }
        if (this.aborted) {
            this.counters[5] += 50;
            if (target2.isMinion()) {
                if (target2.state == 71) {
                    target2.anims.readAnchor(target2.anims.frameId(((Sprite)target2).kind, PlayerCharacter.player.frameIndex), 0, PlayerCharacter.offsets);
                    target2.scaleOffsets(1);
                }
                else if (target2.bounds[2] - target2.bounds[0] <= target2.bounds[3] - target2.bounds[1] || target2.isAttacking3()) {
                    PlayerCharacter.offsets[0] = scaleForPerspective(target2, target2.isFlipped() ? -2560 : 2560);
                    PlayerCharacter.offsets[1] = scaleForPerspective(target2, -10240);
                }
                else {
                    PlayerCharacter.offsets[0] = scaleForPerspective(target2, target2.isFlipped() ? -2560 : 2560);
                    PlayerCharacter.offsets[1] = scaleForPerspective(target2, 2560);
                }
                this.counters[2] = target2.posX + PlayerCharacter.offsets[0];
                this.counters[3] = target2.posY + PlayerCharacter.offsets[1];
                this.counters[17] = target2.posX + PlayerCharacter.offsets[0];
                this.counters[19] = target2.posY + PlayerCharacter.offsets[1];
            }
            else {
                this.counters[2] = target2.posX;
                this.counters[3] = target2.posY;
                this.counters[17] = target2.posX;
                this.counters[19] = target2.posY;
                if (target2.kind2 == 24) {
                    if (target2.tryAnimation(3)) {
                        this.counters[2] += PlayerCharacter.offsets[0];
                        this.counters[3] += PlayerCharacter.offsets[1];
                        this.counters[17] += PlayerCharacter.offsets[2];
                        this.counters[19] += PlayerCharacter.offsets[3];
                    }
                }
                else if (target2.tryAnimation(0)) {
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
            if (target2.kind2 == 12) {
                target2.attemptAnimation(0, true);
            }
            else if (target2.isMinion()) {
                PlayerCharacter.offsets[0] = scaleForPerspective(target2, target2.isFlipped() ? -2560 : 2560);
                PlayerCharacter.offsets[1] = scaleForPerspective(target2, -10240);
                PlayerCharacter.offsets[2] = PlayerCharacter.offsets[0];
                PlayerCharacter.offsets[3] = PlayerCharacter.offsets[1];
            }
            else if (target2.kind2 == 24) {
                target2.tryAnimation(3);
            }
            else {
                target2.tryAnimation(0);
            }
            this.counters[2] = target2.posX + PlayerCharacter.offsets[0];
            this.counters[3] = target2.posY + PlayerCharacter.offsets[1];
            this.counters[17] = target2.posX + PlayerCharacter.offsets[2];
            this.counters[19] = target2.posY + PlayerCharacter.offsets[3];
            this.counters[4] = Engine.angleTo(this.counters[2] - this.counters[0], this.counters[3] - this.counters[1]);
            this.counters[5] = 50;
            this.aborted = true;
            this.counters[28] = 0;
        }
    }

    private void shouldRetreat() {
        if (this.counters[27] != 0) {
            if (Input.isAltMode()) {
                this.setAnimation(362, -1);
            }
            else {
                this.setAnimation(PlayerCharacter.frameTable[2][0], -1);
            }
            return;
        }
        if (this.finished && this.target != null && this.target.kind2 == 7) {
            final SpriteData spriteData = SpriteData.findByKind(this.target.stats[15]);
            int posY = this.posY;
            if (spriteData != null) {
                posY = spriteData.y;
            }
            else {
                final Unit sprite = findSprite(0, this.target.stats[15]);
                if (sprite != null) {
                    posY = sprite.posY;
                }
            }
            this.setAnimation((this.posY >= posY) ? (PlayerCharacter.frameTable[this.state][0] + 1) : (PlayerCharacter.frameTable[this.state][0] + 2), PlayerCharacter.frameTable[this.state][1]);
            return;
        }
        this.setAnimation(PlayerCharacter.frameTable[this.state][0], PlayerCharacter.frameTable[this.state][1]);
    }
    
    static {
        PlayerCharacter.altFrameTable = new short[][] { { 176, 175, 27 }, { 262, 261, 260 }, { 259, 258, 257 }, { 348, 347, 346 } };
    }
}
