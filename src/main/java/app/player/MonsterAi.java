/*
 * An enemy sprite runs as a per-tick state machine. On the tick when flag 1074266112 is set,
 * update() loads combat stats from StatQuery and AI tuning values through readStat, scales them by
 * difficulty, picks a starting state, and then calls think(); on every later tick update() just
 * calls think(). think() trails the displayed hp and handles dodges and received hits. It then
 * re-resolves the target into parentSprite and holds the state machine until the activation
 * condition chosen by aiMode is met. After that it dispatches on state: idle and walk roll among
 * approach, charge, skill, roam and idle; the attack states call strikeTarget or fireProjectile;
 * state 4 plays the exit sequence. The static lastTarget is shared by every instance.
 */
package app.player;

import app.Assets;
import app.ErrorReporter;
import app.GameCanvas;
import app.GameUtil;
import app.screen.Camera;
import app.screen.Result;
import app.sound.SoundManager;
import com.engine.sprite.AnimSprite;
import com.game.action.BuffManager;
import com.game.effect.EffectPlayer;
import com.game.effect.EffectTable;
import com.game.buff.GameData;
import com.game.buff.StatQuery;

/**
 * Every tuning field below is filled by readStat in update(), so its value before the first
 * loading tick is the Java default of zero or false.
 */
public final class MonsterAi extends Sprite {
   /** HP shown by the boss bar; it follows stats[1] down by one per tick. */
   private int displayHp;
   /**
    * Selects the activation check in think(). 7 plays an intro animation. 0 waits until cameraZone
    * equals the homeSlot actor. 3 does the same but needs attackCount extra ticks. 1 waits for the
    * player's box to overlap this sprite's data bounds. 2 waits until the sprite is on screen. 5
    * waits on the assisted actor's hp. Any other value activates at once.
    */
   private short aiMode;
   /**
    * Destination in the same fixed-point units as posX, where a shift right by 8 gives pixels;
    * states 1 and 21 pass it to GameUtil.moveToward.
    */
   private int targetX;
   private int targetY;
   /**
    * Percent compared with randomInt(0, 100); the range is in pixels, and the flag makes the skill
    * use fireProjectile instead of strikeTarget.
    */
   private short skillOneChance;
   private short skillOneRange;
   private boolean skillOneFlag;
   private short skillTwoChance;
   private short skillTwoRange;
   private boolean skillTwoFlag;
   private short skillThreeChance;
   private short skillThreeRange;
   private boolean skillThreeFlag;
   private short skillFourChance;
   /**
    * Written by pickSkill and read in states 3 and 21 to choose between a projectile and a melee
    * strike.
    */
   private boolean useAltAttack;
   private short skillFourRange;
   /**
    * Percent chance that tryRoam acts at all; maxDistance is the pixel reach that counts as close
    * when facing the target, halved when not facing it.
    */
   private short roamChance;
   private short maxDistance;
   /**
    * Percent of close roams that head for a spot 40 pixels beside the target; the rest roll
    * chaseChance for a spot 80 to 120 pixels away.
    */
   private short rangedChance;
   private short chaseChance;
   /**
    * Percent chance, when a dodge state 13 ends, to go to state 14 and strike instead of returning
    * to idle.
    */
   private short callHelpChance;
   /**
    * Number of ticks state 21 may spend moving before it gives up and rolls for the attack.
    */
   private short fleeDelay;
   private short guardChance;
   private short idleChance;
   /**
    * Used twice: as the gate in tryApproach and, in state 21, as the chance of playing attack
    * action 8 rather than going idle.
    */
   private short retreatChance;
   private short stunChance;
   /**
    * Tick counts for state 1 walking, the state 15 wind-up (action 19) and the idle wait in state
    * 0; each is multiplied by getTimeScale() to match stepCounter.
    */
   private short moveDelay;
   private short chargeDelay;
   private short skillDelay;
   /**
    * Step size per tick passed to moveToward during the state 21 approach.
    */
   private int chaseRange;
   /**
    * Index into EffectTable.ids for the projectile that fireProjectile plays.
    */
   private short animIndex;
   /**
    * Copied into stats[28] when activation starts a script or ends the mode 7 intro; it is read
    * from key 16401, the same key as waitTicks.
    */
   private short startTicks;
   /**
    * Actor slot whose actor becomes lastTarget in modes 0 and 3; it is also passed to onHitEnd
    * when hp runs out.
    */
   private short homeSlot;
   private short assistSlot;
   /**
    * Mode 5 fires when the assisted actor's hp is at or below this limit; a limit of 0 instead
    * needs flag -2147483136 on that actor.
    */
   private short assistHpLimit;
   /**
    * Pixels per tick for moveToward in state 1, taken from the current velocity when the walk is
    * chosen.
    */
   private int stepDistance;
   /**
    * Mode 3 counts this down on each tick the zone matches and activates once it drops below zero,
    * so a value of 2 needs three matching ticks.
    */
   private short attackCount;
   private short waitTicks;
   private short attackDelay;
   /**
    * When not -1, parentSprite is looked up from GameCanvas.actors through this slot on every
    * tick, falling back to the player if the slot is empty.
    */
   private short targetSlot;
   /**
    * Once true, the aiMode check is skipped and the state machine runs every tick; a dodge or a
    * received hit also sets it.
    */
   private boolean actionDone;
   /**
    * Static, so whichever instance last resolved its homeSlot actor sets the value that modes 0
    * and 3 of all instances compare against.
    */
   public static Sprite lastTarget;

   /**
    * Counts down in state 4 while the animation reports flag 4; only the first decrement, from 20,
    * slows the animation and plays the exit effect.
    */
   int exitCountdown = 20;
   boolean firstRun = true;
   public AnimSprite pendingEffect;

   /**
    * Tries skills one, two and three in that order with a fresh roll each, and the first one in
    * range and under its chance wins. For example, with chances 30 and 50, a first roll of 45
    * fails; a second roll of 20 then picks skill two, setting skinIndex 1. It returns false when
    * none is picked.
    */
   private boolean pickSkill() {
      boolean picked = true;
      int rand = GameUtil.randomInt(0, 100);
      if (isInRange(super.parentSprite, skillOneRange) && rand < skillOneChance) {
         super.skinIndex = 0;
         useAltAttack = skillOneFlag;
      } else {
         rand = GameUtil.randomInt(0, 100);
         if (isInRange(super.parentSprite, skillTwoRange) && rand < skillTwoChance) {
            super.skinIndex = 1;
            useAltAttack = skillTwoFlag;
         } else {
            rand = GameUtil.randomInt(0, 100);
            if (isInRange(super.parentSprite, skillThreeRange) && rand < skillThreeChance) {
               super.skinIndex = 2;
               useAltAttack = skillThreeFlag;
            } else {
               picked = false;
            }
         }
      }

      return picked;
   }

   /**
    * Returns a point 10240 units (40 pixels) from other, on the side this sprite is on. If other
    * is at 20480 and this sprite is at 0, the result is 10240. Equal positions choose the right
    * side.
    */
   private int approachX(Sprite other) {
      int destX = other.posX;
      if (other.posX > this.posX) {
         destX = other.posX - 10240;
      } else if (other.posX <= this.posX) {
         destX = other.posX + 10240;
      }

      return destX;
   }

   /**
    * Rolls roamChance once. When that roll passes, it returns true whatever the inner branches do,
    * even if the chaseChance roll fails and no move is set, and the caller then enters state 1.
    */
   private boolean tryRoam() {
      boolean acted = false;
      if (GameUtil.randomInt(0, 100) < roamChance) {
         Sprite target = super.parentSprite;
         short reach = maxDistance;
         boolean facing = isFacing(target);
         // Shifting by 8 turns the fixed-point gap into pixels, so it can be compared with
         // maxDistance.
         int distance = Math.abs(super.posX - target.posX) >> 8;
         boolean close;
         if (facing) {
            close = distance <= reach;
         } else {
            // Targets behind the sprite must be twice as close: with maxDistance 100, a target 70
            // pixels behind is not close and the sprite wanders instead.
            close = distance <= reach / 2;
         }

         if (close) {
            if (GameUtil.randomInt(0, 100) < rangedChance) {
               this.changeAnim(6);
               this.setTarget(super.parentSprite);
               this.targetX = this.approachX(super.parentSprite);
               this.targetY = super.parentSprite.posY;
               // The walk speed comes from the current velocity, preferring x; freezeMotion then
               // sends state 1 down its moveToward branch.
               this.stepDistance = super.velX != 0 ? Math.abs(super.velX) >> 8 : Math.abs(super.velY) >> 8;
               super.freezeMotion = true;
            } else {
               if (GameUtil.randomInt(0, 100) < chaseChance) {
                  acted = true;
               }

               if (acted) {
                  this.changeAnim(6);
                  this.setTarget(super.parentSprite);
                  Sprite chased = super.parentSprite;
                  int destX = chased.posX;
                  // A standoff of 80 to 120 pixels, shifted by 8 into fixed-point units before
                  // being added to the target's x.
                  int offset = GameUtil.randomInt(80, 120);
                  if (chased.posX > super.posX) {
                     destX = chased.posX - (offset << 8);
                  } else if (chased.posX <= super.posX) {
                     destX = chased.posX + (offset << 8);
                  }

                  this.targetX = destX;
                  this.targetY = super.parentSprite.posY;
                  this.stepDistance = super.velX != 0 ? Math.abs(super.velX) >> 8 : Math.abs(super.velY) >> 8;
                  super.freezeMotion = true;
               }
            }
         } else {
            // Not close: a random direction. chooseDirection itself sets state 1, or state 0 for a
            // value outside 0 to 3.
            this.chooseDirection(GameUtil.randomInt(0, 4));
         }

         acted = true;
      }

      return acted;
   }

   private void strikeTarget(Sprite victim) {
      // No hit lands on a victim in state 98 or higher, in state 4, or still invincible, nor
      // before the animation is ready and canHit allows it.
      if (victim.state < 98 && victim.state != 4 && victim.invincibleTime <= 0 && this.isAnimReady() && this.canHit(victim)) {
         if (this.rollHit(victim)) {
            if (victim == GameCanvas.player) {
               // A successful hit on the player adds stats[40] to the player's energy before the
               // hit flag is set.
               GameCanvas.player.addEnergy(GameCanvas.player.stats[40]);
            }

            // The hit applies only when rollHit returns true. Otherwise the player shows a miss
            // and nothing is applied.
            victim.setFlag(1082130432);
            victim.receiveHit(this);
         } else {
            // The miss is always shown through GameCanvas.player, whichever sprite was the victim.
            GameCanvas.player.showMiss();
         }
      }

   }

   private boolean rollCharge() {
      // The random value is drawn before the range test, so each call uses up one roll even when
      // the target is out of range.
      int rand = GameUtil.randomInt(0, 100);
      return isInRange(super.parentSprite, skillFourRange) && rand < skillFourChance;
   }

   private void fireProjectile(Sprite victim) {
      if (this.isAnimReady()) {
         // Bounds slot 2 gives the spawn point of the effect. The vertical check uses
         // parentSprite, while the hit goes to victim; every caller passes parentSprite, so the
         // two agree.
         this.computeBounds(2, super.bounds);
         Sprite target = super.parentSprite;
         // only deal damage when the target is roughly on the same row
         int damage = Math.abs(super.posY - target.posY) <= 6144 ? super.stats[5] : 0;
         EffectPlayer.play(EffectTable.ids[animIndex], super.bounds[0], super.bounds[1], super.direction, (short) damage, this);
         // receiveHit runs even when damage is 0 because the target is off the row.
         victim.receiveHit(this);
      }

   }

   private boolean tryApproach() {
      boolean moved = false;
      // Needs the retreatChance roll, a target without guaranteedHit, and a gap of at least 213
      // pixels. Subtraction binds tighter than the shift, so each difference is shifted as a
      // whole. A target 300 pixels away passes the distance test.
      if (GameUtil.randomInt(0, 100) < retreatChance && !super.parentSprite.guaranteedHit
            && GameUtil.distance(super.parentSprite.posX - super.posX >> 8, super.parentSprite.posY - super.posY >> 8) >= 213) {
         // On success the caller enters state 21, which moves to this point beside the target.
         this.targetX = this.approachX(super.parentSprite);
         this.targetY = super.parentSprite.posY;
         moved = true;
      }

      return moved;
   }

   private boolean rollIdle() {
      return GameUtil.randomInt(0, 100) < idleChance;
   }

   @Override
   public final void reset() {
      // Only kind 8 sprites also clear input and blocked state and set the extra move bits.
      super.reset();
      if (isKind(8)) {
         this.clearInput();
         this.resetBlocked();
         super.moveFlags |= 2;
         super.moveMask |= 65536;
      }

   }

   @Override
   public final boolean isInRange(Sprite sprite, int dist) {
      // The x gap is compared in pixels, while the y gap stays in raw units against 6144 (24
      // pixels). With dist 50, a target 12800 units away on the same row is in range.
      int dx = Math.abs(super.posX - sprite.posX) >> 8;
      int dy = Math.abs(super.posY - sprite.posY);
      return dx <= dist && dy <= 6144;
   }

   @Override
   public final boolean think() {
      boolean ok = false;
      // All AI work runs only when the base think() succeeds; otherwise the method returns false
      // without touching any state.
      if (super.think()) {
         // Types 20 and 27 call onEnterFrame on every tick until the exit sequence marks
         // deathStepDone.
         if (!deathStepDone && (Assets.typeTable[super.typeId] == 20 || Assets.typeTable[super.typeId] == 27)) {
            onEnterFrame();
         }

         if (displayHp != super.stats[1]) {
            --displayHp;
         }

         // the trailing hp bar shrinks towards the current hp
         if (super.trailingHp > super.stats[1] + super.hpDrain) {
            // For example, with trailingHp 100, hp 70 and hpDrain 10, the bar goes 90, 80, then snaps to
            // 70 once it is no longer more than one step above hp.
            super.trailingHp -= super.hpDrain;
         } else {
            super.trailingHp = super.stats[1];
         }

         // Types 20, 23 and 27 run the full AI; type 24 only strikes the player and loops state 3.
         switch (Assets.typeTable[super.typeId]) {
         case 20:
         case 23:
         case 27:
            if (super.state != 4 && super.state != 13 && super.state < 100) {
               if (super.dodged) {
                  // Of the outer types, 20 plays the defend sound and 27 plays SFX_AXE_4; type 23
                  // plays nothing.
                  switch (Assets.typeTable[super.typeId]) {
                  case 20:
                     GameCanvas.soundManager.play(SoundManager.SFX_ENEMY_DEFEND);
                     break;
                  case 21:
                  case 25:
                  case 26:
                  case 27:
                     GameCanvas.soundManager.play(SoundManager.SFX_AXE_4);
                     break;
                  default:
                     break;
                  }
               }

               // A dodge counts as activation, faces the current target (the player when there is
               // no owner) and enters dodge state 13.
               if (super.dodged) {
                  actionDone = true;
                  if (super.owner != null) {
                     this.setTarget(super.parentSprite);
                  } else {
                     this.setTarget(GameCanvas.player);
                  }

                  this.changeState(13, super.direction);
               } else {
                  // Flag 1074790400 marks a received hit; clearing it makes sure each hit is
                  // handled on one tick only.
                  if (hasFlag(1074790400)) {
                     actionDone = true;
                     clearFlagBits(1074790400);
                     if (super.owner != null) {
                        // Status comes from the owner's attackSource when it has one, otherwise
                        // from the owner itself.
                        if (super.owner.attackSource == null) {
                           this.applyStatusFrom(super.owner);
                        } else {
                           this.applyStatusFrom(super.owner.attackSource);
                        }
                     }

                     // Only hits whose owner is the player add to the combo counter.
                     if (super.owner == GameCanvas.player) {
                        GameCanvas.addHitCount();
                     }

                     // At zero hp the defeat path runs through onHitEnd; otherwise the sprite
                     // turns to its target and plays hit reaction state 5.
                     if (super.stats[1] <= 0) {
                        this.onHitEnd(homeSlot);
                     } else {
                        if (super.owner != null) {
                           this.setTarget(super.parentSprite);
                        } else {
                           this.setTarget(GameCanvas.player);
                        }

                        this.changeState(5, super.direction);
                     }
                  }

                  // These two flags are cleared on every tick that has no dodge, hit or not.
                  critical = false;
                  shielded = false;
               }
            }

            if (targetSlot != -1) {
               if (GameCanvas.actorIndex[targetSlot] >= 0) {
                  super.parentSprite = GameCanvas.actors[GameCanvas.actorIndex[targetSlot]];
                  if (super.parentSprite == null) {
                     super.parentSprite = GameCanvas.player;
                  }
               } else {
                  super.parentSprite = GameCanvas.player;
               }
            } else if (super.parentSprite == null) {
               super.parentSprite = GameCanvas.player;
            }

            // true while the activation condition of the ai mode is not met yet
            boolean waiting;
            // waiting is true until the mode's condition fires; while it is true the state switch
            // below is skipped.
            if (actionDone) {
               waiting = false;
            } else if (aiMode == 7) {
               setFlag(-2147483640);
               clearFlagBits(-2147483616);
               // The one-time intro setup plays action 15, switches to the template's animation
               // and sets speed 8; after that the mode just waits for flag 4 on the animation.
               if (firstRun) {
                  firstRun = false;
                  super.anim.playAction(15);
                  this.changeAnim(readStatAt(1, super.templateIndex));
                  readStatAt(14, super.templateIndex);
                  super.anim.setSpeed(8);
               }

               if (super.anim.hasFlag(4)) {
                  super.stats[28] = startTicks;
                  super.stats[32] = super.state;
                  this.changeState(0, super.direction);
                  actionDone = true;
               }

               // Even the tick that ends the intro keeps waiting true, so state 0 starts running
               // on the next tick.
               waiting = true;
            } else if (aiMode == 0) {
               if (homeSlot > 0 && GameCanvas.actorIndex[homeSlot] != -1) {
                  lastTarget = GameCanvas.actors[GameCanvas.actorIndex[homeSlot]];
               }

               // Mode 0 activates when cameraZone is the actor found through homeSlot.
               if (super.cameraZone != null && super.cameraZone == lastTarget) {
                  actionDone = true;
                  setFlag(-2147483640);
                  clearFlagBits(-2147483616);
                  // stats[27] holds a script id, and a negative value means no script. Mode 0 has
                  // no else branch, so without a script it keeps its current state.
                  if (super.stats[27] >= 0) {
                     super.stats[28] = startTicks;
                     super.stats[32] = super.state;
                     BuffManager.startScript(this, super.stats[27]);
                     this.jumpTo(22);
                  }

                  waiting = false;
               } else {
                  waiting = true;
               }
            } else if (aiMode == 3) {
               if (homeSlot > 0 && GameCanvas.actorIndex[homeSlot] != -1) {
                  lastTarget = GameCanvas.actors[GameCanvas.actorIndex[homeSlot]];
               }

               if (super.cameraZone == null || super.cameraZone != lastTarget) {
                  waiting = true;
               } else {
                  --attackCount;
                  if (attackCount < 0) {
                     actionDone = true;
                     setFlag(-2147483640);
                     clearFlagBits(-2147483616);
                     if (super.stats[27] >= 0) {
                        super.stats[28] = startTicks;
                        super.stats[32] = super.state;
                        BuffManager.startScript(this, super.stats[27]);
                        this.jumpTo(22);
                     } else {
                        this.changeState(0, super.direction);
                     }

                     waiting = false;
                  } else {
                     waiting = true;
                  }
               }
            } else if (aiMode == 1) {
               // Mode 1 compares this sprite's data bounds with the player's box 1, so it
               // activates when the player walks into that area.
               this.readBounds(super.dataIndex, super.bounds);
               GameCanvas.player.computeBounds(1, super.boxB);
               if (GameUtil.intersects(super.bounds, super.boxB)) {
                  actionDone = true;
                  setFlag(-2147483640);
                  clearFlagBits(-2147483616);
                  if (super.stats[27] >= 0) {
                     super.stats[28] = startTicks;
                     super.stats[32] = super.state;
                     BuffManager.startScript(this, super.stats[27]);
                     this.jumpTo(22);
                  } else {
                     this.changeState(0, super.direction);
                  }

                  waiting = false;
               } else {
                  waiting = true;
               }
            } else if (aiMode == 2) {
               this.readBounds(super.dataIndex, super.bounds);
               if (GameUtil.intersects(super.bounds, Camera.viewRect)) {
                  actionDone = true;
                  setFlag(-2147483640);
                  clearFlagBits(-2147483616);
                  // Unlike the other modes, mode 2 keeps waiting true after starting a script, so
                  // the switch first runs on the next tick, in state 22.
                  if (super.stats[27] < 0) {
                     this.changeState(0, super.direction);
                     waiting = false;
                  } else {
                     super.stats[28] = startTicks;
                     super.stats[32] = super.state;
                     BuffManager.startScript(this, super.stats[27]);
                     this.jumpTo(22);
                     waiting = true;
                  }
               } else {
                  waiting = true;
               }
            } else if (aiMode != 5) {
               actionDone = true;
               this.changeState(0, super.direction);
               waiting = false;
            } else {
               Sprite assisted = null;
               if (assistSlot > 0 && GameCanvas.actorIndex[assistSlot] != -1) {
                  assisted = GameCanvas.actors[GameCanvas.actorIndex[assistSlot]];
               }

               // The test reduces to: the assisted actor exists, lacks flag 1074266112, is kind 1,
               // and has hp at or below assistHpLimit (or the limit is 0 and it has flag
               // -2147483136). With limit 50, an ally at 40 hp activates this sprite.
               if ((assisted == null || !assisted.hasFlag(1074266112)) && assisted != null && assisted.isKind(1)
                     && (assisted.stats[1] <= assistHpLimit || assistHpLimit == 0 && assisted.hasFlag(-2147483136))) {
                  actionDone = true;
                  setFlag(-2147483640);
                  clearFlagBits(-2147483616);
                  if (super.stats[27] >= 0) {
                     super.stats[28] = startTicks;
                     super.stats[32] = super.state;
                     BuffManager.startScript(this, super.stats[27]);
                     this.jumpTo(22);
                  } else {
                     this.changeState(0, super.direction);
                  }

                  waiting = false;
               } else {
                  waiting = true;
               }
            }

            if (!waiting) {
               // When the level is ending, an attack in progress drops back to idle before the
               // dispatch.
               if (super.state == 3 && GameCanvas.levelEnding) {
                  this.changeState(0, super.direction);
               }

               switch (super.state) {
               case 0:
                  // stepCounter grows by getTimeScale() per tick, and the threshold is scaled by
                  // the same factor. The delay is therefore counted in ticks: with a side value of
                  // 2 and skillDelay 10, the counter hits 20 after 10 ticks.
                  super.stepCounter += getTimeScale();
                  if (this.canAct() && super.stepCounter >= skillDelay * getTimeScale()) {
                     // The first roll that succeeds decides the next state: approach, then charge,
                     // then skill, then roam, then idle.
                     if (this.tryApproach()) {
                        this.changeState(21, super.direction);
                        this.setTarget(super.parentSprite);
                        super.velY = 0;
                        super.velX = 0;
                        break;
                     } else if (this.rollCharge()) {
                        this.setTarget(super.parentSprite);
                        this.changeState(15, super.direction);
                        break;
                     } else if (this.pickSkill()) {
                        this.changeState(3, super.direction);
                        this.setTarget(super.parentSprite);
                        break;
                     } else if (this.tryRoam()) {
                        this.changeState(1, super.direction);
                        break;
                     } else if (this.rollIdle()) {
                        this.changeState(0, super.direction);
                     }
                  }
                  break;
               case 1:
                  super.stepCounter += getTimeScale();
                  // A vertical block ends the walk at once, whichever branch would have run.
                  if (this.checkBlockedVertical()) {
                     this.changeState(0, super.direction);
                     break;
                  } else if (super.freezeMotion) {
                     // Moves stepDistance pixels per tick toward the point chosen in tryRoam.
                     // The move ends after moveDelay ticks, once the animation allows.
                     GameUtil.moveToward(this, targetX, targetY, stepDistance);
                     if (!isFacing(super.parentSprite)) {
                        this.setTarget(super.parentSprite);
                     }

                     if (super.stepCounter >= moveDelay * getTimeScale() && this.canAct()) {
                        this.changeState(0, super.direction);
                        super.freezeMotion = false;
                     }
                     break;
                  } else if (this.canAct() && super.stepCounter >= moveDelay * getTimeScale()) {
                     super.stepCounter = 0;
                     if (this.tryApproach()) {
                        this.changeState(21, super.direction);
                        this.setTarget(super.parentSprite);
                        super.velY = 0;
                        super.velX = 0;
                        break;
                     } else if (this.rollCharge()) {
                        this.setTarget(super.parentSprite);
                        this.changeState(15, super.direction);
                        break;
                     } else if (this.pickSkill()) {
                        this.changeState(3, super.direction);
                        this.setTarget(super.parentSprite);
                        break;
                     } else if (this.tryRoam()) {
                        this.changeState(1, super.direction);
                        break;
                     } else if (this.rollIdle()) {
                        this.changeState(0, super.direction);
                     }
                  }
                  break;
               case 3:
                  // The attack runs until the animation allows action; then skinIndex goes back to
                  // 0 and the sprite idles.
                  if (this.canAct()) {
                     super.skinIndex = 0;
                     this.changeState(0, super.direction);
                  } else if (useAltAttack) {
                     this.fireProjectile(super.parentSprite);
                  } else {
                     this.strikeTarget(super.parentSprite);
                  }
                  break;
               case 4:
                  // State 4 runs the exit sequence, using deathTicks as a tick counter. Team 2 walks
                  // through the tick-based steps. Other teams jump straight to 30, so after the
                  // increment they are already past the threshold.
                  if (super.rank != 0) {
                     GameCanvas.showMessage(GameCanvas.pendingText);
                  }

                  if (super.rank == 2) {
                     // Rank 2 flashes the screen: ticks 0, 1, 4 and 5 set 0xFF0000 and ticks 2, 3,
                     // 6 and 7 set 0xFFFFFF. Tick 30 ends slow motion and, for stats[38] 1001,
                     // requests the exit and loads the stage held in skillTimers[21] when it is
                     // positive.
                     Result.rewardId = super.dataId;
                     if (super.deathTicks == 0) {
                        GameCanvas.shaker.pulse(super.zoomPulse);
                        setSlowMode((byte)1);
                        GameCanvas.drawColor = 16711680;
                     } else if (super.deathTicks == 1) {
                        GameCanvas.drawColor = 16711680;
                     } else if (super.deathTicks != 2 && super.deathTicks != 3 && super.deathTicks != 6 && super.deathTicks != 7) {
                        if (super.deathTicks == 4 || super.deathTicks == 5) {
                           GameCanvas.drawColor = 16711680;
                        } else if (super.deathTicks == 30) {
                           AnimSprite.slowMotion = false;
                           if (super.stats[38] == 1001) {
                              GameCanvas.setExitPending();
                              if (super.skillTimers[21] > 0) {
                                 GameCanvas.loadStage(super.skillTimers[21]);
                              }
                           }
                        }
                     } else {
                        GameCanvas.drawColor = 16777215;
                     }
                  } else {
                     // Other ranks skip the flashing by jumping the counter straight to the
                     // threshold.
                     super.deathTicks = 30;
                  }

                  ++super.deathTicks;
                  if (super.anim != null && super.anim.hasFlag(4)) {
                     if (exitCountdown-- == 20) {
                        super.anim.slowed = true;
                        playExitEffect();
                     }

                     super.anim.playAction(15);
                     super.anim.setSpeed(1);
                     // The first pass marks deathStepDone. A later tick with deathTicks still at or above 30
                     // then removes the sprite.
                     if (exitCountdown <= 0 && !deathStepDone && super.deathTicks >= 30) {
                        setFlag(1075838976);
                        deathStepDone = true;
                        clearFlagBits(-2147483640);
                        GameCanvas.player.countKill();
                     } else if (super.deathTicks >= 30) {
                        this.die();
                        pendingEffect = null;
                     }
                  } else if (!deathStepDone) {
                     if (this.canAct() && super.deathTicks >= 30) {
                        setFlag(1075838976);
                        deathStepDone = true;
                        playExitEffect();
                        clearFlagBits(-2147483640);
                        GameCanvas.player.countKill();
                     }
                  } else if (super.deathTicks >= 30) {
                     this.die();
                     pendingEffect = null;
                  }
                  break;
               case 5:
                  if (this.canAct()) {
                     // Hit actions 2 and 4 lead to state 11. With guaranteedHit, action 3 holds
                     // heldFrame on animation 2. Anything else returns to idle once the animation
                     // allows.
                     if (super.state == 5 && (super.action == 2 || super.action == 4)) {
                        this.changeState(11, super.direction);
                     } else if (guaranteedHit && super.action == 3) {
                        this.changeAnim(2);
                        super.anim.setActionSequenceId(heldFrame);
                     } else {
                        this.changeState(0, super.direction);
                     }
                  }
                  break;
               case 11:
                  if (this.canAct()) {
                     // When the recovery ends, hp at or below zero takes the defeat path;
                     // otherwise state 12 follows.
                     if (super.stats[1] <= 0) {
                        this.onHitEnd(homeSlot);
                     } else {
                        this.changeState(12, super.direction);
                     }
                  }
                  break;
               case 12:
                  // Invincibility is refreshed to 2 on every tick, so it stays on for the whole
                  // state while the counterstrike runs.
                  super.invincibleTime = 2;
                  if (this.canAct()) {
                     this.changeState(0, super.direction);
                  }

                  this.strikeTarget(super.parentSprite);
                  break;
               case 13:
                  // The dodge keeps the sprite invincible; the dodged flag is cleared only when
                  // the animation ends, which is what lets think() see later dodges.
                  super.invincibleTime = 2;
                  if (this.canAct()) {
                     if (GameUtil.randomInt(0, 100) < callHelpChance) {
                        this.changeState(14, super.direction);
                        this.setTarget(super.parentSprite);
                     } else {
                        this.changeState(0, super.direction);
                     }

                     super.dodged = false;
                  }
                  break;
               case 14:
                  this.strikeTarget(super.parentSprite);
                  if (this.canAct()) {
                     this.changeState(0, super.direction);
                  }
                  break;
               case 15:
                  // The charge runs action 20, then 19 held for chargeDelay ticks, then 21, and
                  // then idle; only action 19 advances stepCounter.
                  if (super.action == 20) {
                     if (this.canAct()) {
                        this.changeAnim(19);
                     }
                  } else if (super.action == 19) {
                     super.stepCounter += getTimeScale();
                     if (this.canAct() && super.stepCounter >= chargeDelay * getTimeScale()) {
                        this.changeAnim(21);
                     }
                  } else if (super.action == 21 && this.canAct()) {
                     this.changeState(0, super.direction);
                  }
                  break;
               case 18:
                  // baseY serves as the landing y here. The predicted next y is checked so
                  // the sprite snaps onto it instead of passing through.
                  if (super.posY + super.velY + super.accY + super.pushY >= baseY) {
                     // The landing switches to state 11 with its animation before the position and
                     // all vertical motion are zeroed on baseY.
                     this.jumpTo(11);
                     playStateAnim(11, super.direction, super.STATE_ANIMS);
                     super.posY = baseY;
                     super.pushY = 0;
                     super.accY = 0;
                     super.velY = 0;
                  }
                  break;
               case 21:
                  // Action 8 is the attack: it hits on each tick and ends once the animation
                  // allows.
                  if (super.action == 8) {
                     if (this.canAct()) {
                        this.changeState(0, super.direction);
                     }

                     if (useAltAttack) {
                        this.fireProjectile(super.parentSprite);
                     } else {
                        this.strikeTarget(super.parentSprite);
                     }
                  } else {
                     super.stepCounter += getTimeScale();
                     // The approach ends on arrival or after fleeDelay ticks, and a retreatChance
                     // roll then picks attack action 8 over idling.
                     if (GameUtil.moveToward(this, targetX, targetY, chaseRange) || super.stepCounter > fleeDelay * getTimeScale()) {
                        if (GameUtil.randomInt(0, 100) < retreatChance) {
                           this.changeAnim(8);
                        } else {
                           this.changeState(0, super.direction);
                        }
                     }
                  }
                  break;
               case 22:
                  // The script only steps while stats[31] is -1.
                  if (super.stats[31] == -1) {
                     BuffManager.runScript(this);
                  }
                  break;
               default:
                  break;
               }
            }
            break;
         case 24:
            // Type 24 strikes the player until its animation allows action, then restarts attack
            // state 3 with skin 0.
            if (this.canAct()) {
               super.skinIndex = 0;
               this.changeState(3, super.direction);
            } else {
               this.strikeTarget(GameCanvas.player);
            }
            break;
         default:
            break;
         }

         // initialized is cleared after every successful tick, so it holds only for the tick on
         // which it was set.
         super.initialized = false;
         ok = true;
      }

      return ok;
   }

   @Override
   public final boolean update() {
      boolean ok = true;
      if (super.update()) {
         // Flag 1074266112 triggers a single load; clearing it keeps the stats from being reloaded
         // and rescaled on later ticks.
         if (hasFlag(1074266112)) {
            if (Assets.typeTable[super.typeId] == 24) {
               super.fixedFacing = true;
            }

            clearFlagBits(1074266112);
            if (super.dataId != -1) {
               // hp fills current hp, max hp and the displayed hp, so the bar starts full.
               int hp = StatQuery.getHp(super.dataId);
               super.stats[1] = hp;
               super.stats[2] = hp;
               displayHp = hp;
               super.stats[5] = StatQuery.getAttack(super.dataId);
               super.stats[6] = StatQuery.getDefense(super.dataId);
               super.stats[8] = StatQuery.getHit(super.dataId);
               super.stats[9] = StatQuery.getDodge(super.dataId);
               super.stats[10] = StatQuery.getCrit(super.dataId);
               super.stats[7] = StatQuery.getDropExp(super.dataId);
            } else {
               // A sprite with no data id is reported and keeps its previous combat stats, while
               // the AI values below are still read.
               ErrorReporter.report("对应怪物DATAID=-1, m_actorID=" + super.dataIndex);
            }

            // stats[27] is the script id that activation starts; a negative value means activation
            // only switches to idle.
            super.stats[27] = readStat(16400);
            skillOneChance = readStat(16410);
            skillOneFlag = readStat(16408) == 1;
            skillTwoChance = readStat(16412);
            skillTwoFlag = readStat(16411) == 1;
            skillThreeChance = readStat(16416);
            skillThreeFlag = readStat(16414) == 1;
            roamChance = readStat(16418);
            rangedChance = readStat(16419);
            chaseChance = readStat(16420);
            skillFourChance = readStat(16417);
            super.stats[11] = readStat(16421);
            callHelpChance = readStat(16422);
            attackDelay = readStat(16423);
            guardChance = readStat(16426);
            idleChance = readStat(16425);
            stunChance = readStat(16424);
            moveDelay = readStat(16428);
            chargeDelay = readStat(16429);
            skillDelay = readStat(16430);
            maxDistance = readStat(16406);
            skillOneRange = readStat(16409);
            skillTwoRange = readStat(16413);
            skillThreeRange = readStat(16415);
            skillFourRange = readStat(16407);
            assistHpLimit = readStat(16405);
            assistSlot = readStat(16404);
            waitTicks = readStat(16401);
            animIndex = readStat(16427);
            retreatChance = readStat(16432);
            fleeDelay = readStat(16433);
            homeSlot = readStat(16399);
            aiMode = readStat(16402);
            attackCount = readStat(16403);
            startTicks = readStat(16401);
            chaseRange = readStat(16431);
            super.stats[38] = readStat(16436);
            // The value 1001 marks a boss. It turns on bossMode here, and state 4 uses the same
            // value to request the stage exit.
            if (super.stats[38] == 1001) {
               GameCanvas.bossMode = true;
            }

            super.rank = (byte)readStat(16435);
            // Taken before difficulty scaling. If scaling raises hp, think() snaps trailingHp to it on
            // the next tick because trailingHp is not above hp.
            super.trailingHp = super.stats[1];
            // Flag -2147483647 faces the sprite with direction 3; without it the direction is 2.
            if (hasFlag(-2147483647)) {
               super.direction = 3;
            } else {
               super.direction = 2;
            }

            // Type 24 starts in attack state 3, type 23 starts idle, and every other type also
            // calls setIdle.
            if (Assets.typeTable[super.typeId] == 24) {
               this.changeState(3, super.direction);
            } else if (Assets.typeTable[super.typeId] == 23) {
               this.changeState(0, super.direction);
            } else {
               this.changeState(0, super.direction);
               this.setIdle();
            }

            super.skillTimers[21] = readStat(16437);
            super.skillTimers[22] = readStat(16439);
            super.skillTimers[23] = readStat(16438);

            // Difficulty 1 scales by column 3 of stageInfo and difficulty 2 by column 1; any other
            // difficulty leaves the values unscaled. Each value grows by its percent with integer
            // division. For example, skillOneChance 40 with a percent of 25 becomes 40 + 40 * 25 /
            // 100 = 50.
            switch(GameCanvas.difficulty) {
            case 1: {
               skillOneChance += skillOneChance * GameData.stageInfo[27][3] / 100;
               skillTwoChance += skillTwoChance * GameData.stageInfo[28][3] / 100;
               skillThreeChance += skillThreeChance * GameData.stageInfo[29][3] / 100;
               super.stats[11] += super.stats[11] * GameData.stageInfo[30][3] / 100;
               callHelpChance += callHelpChance * GameData.stageInfo[31][3] / 100;
               super.stats[5] += super.stats[5] * GameData.stageInfo[32][3] / 100;
               super.stats[6] += super.stats[6] * GameData.stageInfo[33][3] / 100;
               if (super.dataId != -1) {
                  byte buffSlot = (byte)GameData.weaponStats[super.dataId][4];
                  if (buffSlot != -1) {
                     // The buff row is changed in place. A base of 200 with a percent of 50
                     // becomes 200 * 50 / 100 + 200 = 300.
                     short[] buff = buffTable[buffSlot];
                     short base = buff[0];
                     buff[0] = (short)(buffTable[buffSlot][0] * GameData.stageInfo[34][3] / 100 + base);
                  }
               }

               // Scaled hp goes into current hp, max hp and displayed hp alike, so the sprite
               // still starts at full health.
               int hp = super.stats[1] + super.stats[1] * GameData.stageInfo[35][3] / 100;
               super.stats[1] = hp;
               super.stats[2] = hp;
               displayHp = hp;
               super.stats[8] += super.stats[8] * GameData.stageInfo[36][3] / 100;
               super.stats[9] += super.stats[9] * GameData.stageInfo[37][3] / 100;
               super.stats[10] += super.stats[10] * GameData.stageInfo[38][3] / 100;
               super.stats[7] += super.stats[7] * GameData.stageInfo[39][3] / 100;
               break;
            }
            case 2: {
               skillOneChance += skillOneChance * GameData.stageInfo[27][1] / 100;
               skillTwoChance += skillTwoChance * GameData.stageInfo[28][1] / 100;
               skillThreeChance += skillThreeChance * GameData.stageInfo[29][1] / 100;
               super.stats[11] += super.stats[11] * GameData.stageInfo[30][1] / 100;
               callHelpChance += callHelpChance * GameData.stageInfo[31][1] / 100;
               super.stats[5] += super.stats[5] * GameData.stageInfo[32][1] / 100;
               super.stats[6] += super.stats[6] * GameData.stageInfo[33][1] / 100;
               if (super.dataId != -1) {
                  byte buffSlot = (byte)GameData.weaponStats[super.dataId][4];
                  if (buffSlot != -1) {
                     short[] buff = buffTable[buffSlot];
                     short base = buff[0];
                     buff[0] = (short)(buffTable[buffSlot][0] * GameData.stageInfo[34][1] / 100 + base);
                  }
               }

               int hp = super.stats[1] + super.stats[1] * GameData.stageInfo[35][1] / 100;
               super.stats[1] = hp;
               super.stats[2] = hp;
               displayHp = hp;
               super.stats[8] += super.stats[8] * GameData.stageInfo[36][1] / 100;
               super.stats[9] += super.stats[9] * GameData.stageInfo[37][1] / 100;
               super.stats[10] += super.stats[10] * GameData.stageInfo[38][1] / 100;
               super.stats[7] += super.stats[7] * GameData.stageInfo[39][1] / 100;
               break;
            }
            default:
               break;
            }
         }

         // think() also runs on the loading tick, so the starting state takes effect at once.
         this.think();
      } else {
         ok = false;
      }

      return ok;
   }

   @Override
   public final byte[][] getSkinIds() {
      // Two rows: the default skins and an empty second set.
      return new byte[][]{super.DEFAULT_SKINS, new byte[0]};
   }

   /**
    * Walks 64 pixels in direction dir (0 up, 1 down, 2 right, 3 left) at its walking speed; any
    * other value keeps it idle.
    */
   private void chooseDirection(int dir) {
      if (dir < 0 || dir > 3) {
         this.changeState(0, super.direction);
         return;
      }
      // Directions 0, 1, 2 and 3 map to entries 0, 4, 2 and 6 of DIR_DX and DIR_DY, which are
      // scaled by 16 and shifted into fixed-point units.
      int step = dir == 0 ? 0 : dir == 1 ? 4 : dir == 2 ? 2 : 6;
      this.targetX = super.posX + (DIR_DX[step] * 16 << 8);
      this.targetY = super.posY + (DIR_DY[step] * 16 << 8);
      this.stepDistance = super.velX != 0 ? Math.abs(super.velX) >> 8 : Math.abs(super.velY) >> 8;
      // A sprite standing still would get a zero step, so it falls back to 2 pixels per tick.
      if (this.stepDistance <= 0) {
         this.stepDistance = 2;
      }
      super.freezeMotion = true;
      // freezeMotion makes state 1 follow moveToward to this point, and the new facing is the
      // chosen direction.
      this.changeState(1, dir);
   }

   /** The boss's exit: the screen shakes and the elite death sound plays. */
   private void playExitEffect() {
      GameCanvas.shaker.shake(6, 6, 20);
      app.SoundPlayer.play(app.SoundPlayer.ELITE_DEATH);
   }
}
