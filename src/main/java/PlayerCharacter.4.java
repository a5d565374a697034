final class PlayerCharacter extends Unit {
   private boolean aborted;
   boolean animating;
   boolean charged;
   private boolean flagC;
   boolean finished;
   boolean flagE;
   private int selectedIndex = -1;
   int rotation;
   static int tickCount;
   int baseY;
   int offsetK;
   private Unit linkedUnit;
   Unit partnerUnit;
   Unit auxUnit;
   private Unit savedTarget;
   static int blockedTicks;
   static int lastTicks;
   private static short[][] frameTable = new short[][]{{(short)176, (short)175, (short)27}, {(short)262, (short)261, (short)260}, {(short)259, (short)258, (short)257}, {(short)348, (short)347, (short)346}};

   public final void setState(int newState) {
      if (Game.useBaseBehaviour()) {
         super.setState(newState);
         return;
      } else {
         this.animating = this.chooseRandomDir();
         Unit.moveSprite(false, this);
         this.clearVelocity();
         this.facing = this.state;
         this.state = (byte)newState;
         this.phase = 0;
         this.timer = MathUtil.time;
         if (this.state == 0 || this.configure() || super.posZ == 0 && !this.resetArrays() && !this.updateCanvas() && !this.updateCameraZone()) {
            this.isMobile();
         }

         // states without their own handling play the table animation for the state
         switch(newState) {
         case 0:
            Unit.bossTimer = 100;
            this.counters[21] = 0;
            this.counters[31] = 0;
            this.counters[32] = 0;
            this.charged = false;
            this.aborted = false;
            if (this.target2 == null || this.target2.kind2 != 26) {
               this.target2 = Unit.findNearest(this, true);
            }

            switch(super.kind) {
            case 121:
            case 356:
            case 363:
            case 413:
               break;
            default:
               this.shouldRetreat();
            }
            break;
         case 23:
            this.tryAttack();
         case 1:
         case 36:
            if (this.state != 23) {
               Game.playSound(29);
            }

            this.setAnimation(frequencyTable[newState][0], frequencyTable[newState][1]);
            this.updateFade();
            break;
         case 2:
            this.charged = false;
            this.shouldRetreat();
            break;
         case 3:
            if (super.kind == 120 || super.kind == 445) {
               if (Game.hasAbility(0)) {
                  this.setAnimation(413, 1);
               }
            }

            if (this.linkedUnit == null || !this.linkedUnit.isMinion()) {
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
            if (this.target != null && this.target.kind2 == 15) {
               this.target.becomeBuilding();
            }

            switch(super.kind) {
            case 272:
            case 274:
               break;
            default:
               this.setAnimation(frequencyTable[newState][0], frequencyTable[newState][1]);
            }
            break;
         case 5:
            this.child = null;
            this.leader = null;
            break;
         case 6:
            // correct a height offset that drifted from the fall's base line
            if (super.posY - super.posZ != this.baseY) {
               (new StringBuffer()).append("Wrong Offset InFall:").append(super.posY >> 8).append(",").append(super.posZ >> 8).append(",").append(this.baseY >> 8);
               MathUtil.reportError();
               super.posZ = this.baseY - super.posY;
               int moveResult;
               if ((moveResult = this.moveTowards(this.isFlipped() ? -5120 : 5120, 0, this.stats[11], true)) >= 0 && moveResult <= 4) {
                  super.posX += MathUtil.shiftX;
                  this.updateBox(100);
               }
            }

            this.aborted = false;
            this.setAnimation(frequencyTable[newState][0], frequencyTable[newState][1]);
            break;
         case 7:
         case 16:
            this.aborted = false;
            this.setAnimation(frequencyTable[newState][0], frequencyTable[newState][1]);
            break;
         case 8:
         case 12:
            Game.resetCombo();
            this.aborted = false;
            this.target2 = Unit.findNearest(this, true);
            this.setAnimation(frequencyTable[newState][0], frequencyTable[newState][1]);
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
            this.aborted = false;
            this.target2 = Unit.findNearest(this, true);
            int inputFlags;
            if ((inputFlags = this.counters[21]) != 0 && !Unit.flagSet(inputFlags, 1028)) {
               if (Unit.flagSet(inputFlags, 2304)) {
                  this.setAnimation(149, frequencyTable[newState][1]);
               } else if (Unit.flagSet(inputFlags, 12368)) {
                  this.setAnimation(76, frequencyTable[newState][1]);
               }
            } else {
               this.setAnimation(frequencyTable[newState][0], frequencyTable[newState][1]);
            }

            this.counters[31] = 0;
            this.counters[32] = 0;
            break;
         case 25:
            this.counters[4] = -1;
            this.counters[5] = -1;
            this.setAnimation(frequencyTable[newState][0], frequencyTable[newState][1]);
            break;
         case 14:
         case 15:
            this.leader = null;
            if (newState == 15 && this.target2.stats[11] < 100) {
               Unit.beginCapture();
            }

            if (this.target2.kind2 == 26) {
               this.setAnimation(newState == 14 ? 322 : 323, frequencyTable[newState][1]);
            } else if (this.target2.stats[13] == 2) {
               this.setAnimation(newState == 14 ? 285 : 286, frequencyTable[newState][1]);
            } else if (this.counters[10] == 0) {
               this.aborted = false;
               this.setAnimation(frequencyTable[newState][0], frequencyTable[newState][1]);
            } else {
               this.aborted = false;
               this.setAnimation(frequencyTable[newState][0] + 17 - 11, frequencyTable[newState][1]);
            }
            break;
         case 17:
            if (this.target2.kind2 == 26) {
               this.setAnimation(321, frequencyTable[newState][1]);
            } else if (this.target2.stats[13] == 2) {
               this.setAnimation(284, frequencyTable[newState][1]);
            } else if (this.counters[10] != 0) {
               this.setAnimation(frequencyTable[newState][0] + 17 - 11, frequencyTable[newState][1]);
            } else {
               this.setAnimation(frequencyTable[newState][0], frequencyTable[newState][1]);
            }
            break;
         case 29:
            if (this.target2 != null && this.target2.stats[11] < 100) {
               Unit.beginCapture();
            }
         case 18:
         case 28:
         case 30:
            this.leader = null;
            if (this.counters[9] != 1) {
               this.setAnimation(frequencyTable[newState][0] + 184 - 116, frequencyTable[newState][1]);
            } else {
               this.setAnimation(frequencyTable[newState][0], frequencyTable[newState][1]);
            }
            break;
         case 69:
            this.aborted = false;
            if (this.target2 != null) {
               this.target2.stats[11] = this.stats[11];
            }

            if (this.target2 != null && this.target2.isMinion()) {
               this.setAnimation(265, 1);
               this.updateFade();
               this.target2.setState(48);
               int anchorX = super.posX;
               int anchorY = super.posY;
               if (this.tryAnimation(0)) {
                  anchorX = super.posX + Unit.offsets[0];
                  anchorY = super.posY + Unit.offsets[1];
               }

               this.target2.tryAnimation(0);
               this.target2.posX = anchorX - Unit.offsets[0];
               this.target2.posY = anchorY - Unit.offsets[1];
               this.target2.posZ = 0;
               break;
            }
         case 45:
            this.startWait(0);
         case 19:
         case 21:
         case 46:
         case 47:
         case 48:
         case 71:
            // pick the animation variant from the direction towards the target
            if (this.target2 != null) {
               int direction;
               if ((direction = MathUtil.angle(this.target2.posX - super.posX, this.target2.posY - super.posY)) < 241 && direction > 14 && (direction < 113 || direction > 142)) {
                  if (direction > 142 && direction < 241) {
                     this.setAnimation(frequencyTable[newState][0] + 1, frequencyTable[newState][1]);
                  } else {
                     this.setAnimation(frequencyTable[newState][0] + 2, frequencyTable[newState][1]);
                  }
               } else {
                  this.setAnimation(frequencyTable[newState][0], frequencyTable[newState][1]);
               }
            } else {
               this.setAnimation(frequencyTable[newState][0], frequencyTable[newState][1]);
            }

            if (this.state == 21 && this.target2 != null && this.target2.isMinion()) {
               this.setAnimation(230, frequencyTable[newState][1]);
            }

            this.updateFade();
            break;
         case 20:
            if (this.target.isMinion()) {
               Game.onGrab();
               this.setAnimation(228, 1);
            } else {
               this.counters[31] = 0;
               this.counters[32] = 0;
               this.setAnimation(frequencyTable[newState][0], frequencyTable[newState][1]);
            }
            break;
         case 22:
            this.aborted = false;
            if (this.target2 != null && this.target2.stats[17] != -1) {
               this.setAnimation(this.target2.stats[17], frequencyTable[newState][1]);
            } else {
               this.setAnimation(frequencyTable[newState][0], frequencyTable[newState][1]);
            }
            break;
         case 26:
            this.faceX(this.counters[13]);
            this.setAnimation(frequencyTable[newState][0], frequencyTable[newState][1]);
            break;
         case 27:
            this.leader = null;
            this.faceX(this.counters[13]);
            this.setAnimation(frequencyTable[newState][0], frequencyTable[newState][1]);
            if ((this.finished || this.facing == 70) && this.target.kind2 == 7) {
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

            if (super.posY < this.counters[14]) {
               this.layer = 35;
            }

            this.updateFade();
            break;
         case 32:
            this.isMobile();
            if (this.target2 != null) {
               this.faceTarget(this.target2);
            }

            this.setAnimation(frequencyTable[newState][0], frequencyTable[newState][1]);
            break;
         case 34:
            this.offsetK = MathUtil.random(0, 2);
            this.setAnimation(frameTable[this.offsetK][2], 1);
            break;
         case 39:
            if (this.target2 != null && this.strength() >= this.target2.weight) {
               this.setAnimation(frequencyTable[newState][0] + 1, frequencyTable[newState][1]);
            } else {
               this.setAnimation(frequencyTable[newState][0], frequencyTable[newState][1]);
            }
            break;
         case 40:
         case 44:
         case 67:
         case 101:
         case 102:
            this.setAnimation(frequencyTable[newState][0], frequencyTable[newState][1]);
            // pay the move's energy cost when the ability is available, otherwise give up the move
            int cost = stateCost(this.state, 1);
            if (Game.hasAbility(4) && Resources.energy >= cost) {
               Resources.energy = MathUtil.max(Resources.energy - cost, 0);
            } else {
               this.canAct();
            }
            break;
         case 41:
         case 42:
         case 43:
            this.setAnimation(frequencyTable[newState][0], frequencyTable[newState][1]);
            break;
         case 54:
            this.setFlipped(this.counters[13] < 0);
            this.child = null;
            this.leader = null;
            break;
         case 55:
            if (MathUtil.abs(super.posZ) > Unit.scaleForPerspective(this, 8960) && this.target2 != null) {
               this.setAnimation(256, frequencyTable[newState][1]);
            } else {
               this.setAnimation(frequencyTable[newState][0], frequencyTable[newState][1]);
            }
            break;
         case 60:
            this.phase = 0;
            this.releaseTarget();
            this.target = Game.acquireUnit(268435456, -16777216, 32, 199);
            break;
         case 62:
            super.posY -= super.posZ;
            super.posZ = 0;
            this.setAnimation(frequencyTable[newState][0], frequencyTable[newState][1]);
            break;
         case 64:
            if (super.kind == 166) {
               if (this.target2 == null) {
                  this.startCasting(this.isFlipped() ? super.posX - 30720 : super.posX + 30720, super.posY);
               } else {
                  int distance = Unit.approxDistanceBetween(super.posX, super.posY, this.target2.posX, this.target2.posY);
                  int nearRange = Unit.scaleForPerspective(this, 80);
                  int farRange = Unit.scaleForPerspective(this, 120);
                  if (distance <= nearRange) {
                     this.setAnimation(167, 1);
                     this.startCasting(this.isFlipped() ? this.target2.posX - 15360 : this.target2.posX + 15360, this.target2.posY);
                  } else if (distance <= farRange) {
                     this.startCasting(this.target2.posX, this.target2.posY);
                  } else {
                     int direction = MathUtil.angle(this.target2.posX - super.posX, this.target2.posY - super.posY);
                     this.startCasting(super.posX + MathUtil.cos(direction) * farRange, super.posY + MathUtil.sin(direction) * farRange);
                  }
               }

               this.updateFade();
               int duration = this.counters[12] - this.counters[11];
               this.startCasting((this.counters[13] - this.counters[0]) / duration, (this.counters[14] - this.counters[1]) / duration);
            }
            break;
         case 65:
         case 66:
            this.setAnimation(frameTable[this.offsetK][66 - newState], 1);
            break;
         case 70:
            this.clearVelocity();
            this.startCasting(super.posX, this.target.bounds[1] + (this.target.stats[17] << 8));
            this.setAnimation(this.target.stats[16] - 2, 1);
            break;
         case 75:
            Unit actor;
            (actor = Unit.createActor(0, 0, 27, -1, 25, this.layer - 1, this.stats[11])).posX = super.posX;
            actor.posY = super.posY;
            actor.flags = this.flags | 256 | 512 | 64;
            actor.playAnimation(actor.kind, 1, true);
            this.setAnimation(frequencyTable[newState][0], frequencyTable[newState][1]);
            this.clearVelocity();
            this.updateFade();
            break;
         case 76:
            Game.playSound(27);
            super.posY -= super.posZ;
            super.posZ = 0;
            this.faceTarget(this.target2);
            this.setAnimation(frequencyTable[newState][0], frequencyTable[newState][1]);
            break;
         case 79:
            this.applyCameraZone(true);
            this.setAnimation(frequencyTable[newState][0], frequencyTable[newState][1]);
            this.updateFade();
            break;
         case 80:
            if (this.target != null && this.target.kind2 == 15) {
               this.target.release();
            }

            if (this.target2.isAttacking3()) {
               this.setAnimation(369, frequencyTable[newState][1]);
            } else {
               this.setAnimation(frequencyTable[newState][0], frequencyTable[newState][1]);
            }
            break;
         case 81:
            if (this.target2.isAttacking3()) {
               this.setAnimation(359, frequencyTable[newState][1]);
            } else {
               this.setAnimation(frequencyTable[newState][0], frequencyTable[newState][1]);
            }
            break;
         case 82:
            if (this.target2.isAttacking3()) {
               this.setAnimation(360, frequencyTable[newState][1]);
            } else {
               this.setAnimation(frequencyTable[newState][0], frequencyTable[newState][1]);
            }
            break;
         case 83:
            this.target = this.auxUnit;
            this.auxUnit = null;
            int dx = this.target.posX - super.posX;
            int dy = this.target.posY - super.posY;
            boolean flipped = this.isFlipped();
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

            this.updateFade();
            break;
         case 84:
         case 86:
            this.setAnimation(this.stats[6] + newState - 84, -1);
            break;
         case 85:
         case 87:
         case 88:
            this.setAnimation(this.stats[6] + newState - 84, 1);
            break;
         default:
            this.setAnimation(frequencyTable[newState][0], frequencyTable[newState][1]);
         }
      }

      if (this.updateCameraZone()) {
         this.renderFrame();
      } else if (this.updateCanvas()) {
         tickCount = 0;
      }

      this.flagE |= this.updateCanvas();
      this.flagC = false;
   }

   private boolean chooseRandomDir() {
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

      if (this.updateCameraZone()) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean updateAction() {
      if (Unit.isCarryingTarget()) {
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

   public final boolean updateCameraZone() {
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

   public final void startCasting(int destX, int destY) {
      this.counters[0] = super.posX;
      this.counters[1] = super.posY;
      this.counters[13] = destX;
      this.counters[14] = destY;
   }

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
            if (Game.isKeyHeld(12368)) {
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
         this.canAct();
      }
   }

   private boolean stopMoving() {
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
}
