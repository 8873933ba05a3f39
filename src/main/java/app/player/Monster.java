/*
 * Drives enemy sprites of types 21, 25 and 26 and a falling-object type 22 on top of the base
 * Sprite update and think steps. update() lets Sprite update first. When a load flag is set, it
 * fills stats and skillTimers from lookups, scales them for the current difficulty and sums the
 * action weights into totalWeight, and it then runs one think() tick. think() reacts to dodges and
 * hits and drains the trailing HP bar. It then runs a state machine in which the default state
 * rolls a weighted action and enters a dash, ranged, teleport, summon, drop or walk state, most of
 * which hand back to state 0 once canAct() reports true. Positions are 8.8 fixed point, so a shift
 * by 8 converts to pixels, and the static slotFlags array is scratch space shared by every
 * instance.
 */
package app.player;

import app.Assets;
import app.GameCanvas;
import app.GameUtil;
import app.screen.Result;
import app.sound.SoundManager;
import app.screen.Camera;
import com.engine.sprite.AnimSprite;
import com.game.buff.GameData;
import com.game.buff.StatQuery;
import com.game.effect.EffectPlayer;
import com.game.effect.EffectTable;
import platform.ui.graphics.Graphics;

public final class Monster extends Sprite
{
    /**
     * Sum of the nine action weights loaded in update(). think() divides each weight by it to size
     * that action's slice of the roll, so it must be nonzero before the default state rolls.
     */
    public int totalWeight;
    /**
     * Gate for the summon action: its slice counts only once this reaches skillTimers[10], and
     * choosing a summon resets it to 0.
     */
    public int attackCounter;
    /**
     * Gate for the drop action in state 103, compared with skillTimers[41] and reset to 0 when
     * that action is chosen.
     */
    public int specialCounter;
    /**
     * Holds a copy of direction, refreshed at the start of each successful update().
     */
    public int savedTimer;
    public static Sprite sharedTarget;
    /**
     * State handed to onHitEnd when a hit leaves HP at or below zero; it is loaded from
     * readStat(16426) in update() and stays -1 until then.
     */
    private short fallbackState = -1;
    /**
     * Three drop-slot markers shared by every Monster. State 103 refills the array before each
     * use, so no value carries over from another instance's drop.
     */
    public static short[] slotFlags;

    /** Random roll for the weighted action selection in think() */
    private int roll = 0;
    /** Cumulative start offset for weight comparison in think() */
    private int rollBase = 0;

    /**
     * totalWeight stays 0 until update() runs its loading block, so think() must not reach the
     * weighted roll before that.
     */
    public Monster() {
        this.totalWeight = 0;
        this.attackCounter = 0;
        this.specialCounter = 0;
    }

    /**
     * Returns an x that lies 80 pixels (20480 in 8.8 fixed point) from the sprite, on the side
     * facing this monster, as a stop point beside it. Example: monster at 100 px, sprite at 300
     * px: the sprite is to the right, so the result is 300 - 80 = 220 px. When both x values are
     * equal, the point lands on the right side.
     */
    private int wrapTowards(final Sprite sprite) {
        int n = sprite.posX;
        if (sprite.posX > this.posX) {
            n = sprite.posX - 20480;
        }
        else if (n <= this.posX) {
            n = sprite.posX + 20480;
        }
        return n;
    }

    /**
     * After the base reset, only sprites for which isKind(8) holds get their input cleared, their
     * blocked state reset and the two movement bits set; every other kind keeps the plain Sprite
     * reset.
     */
    @Override
    public final void reset() {
        super.reset();
        if (isKind(8)) {
            clearInput();
            resetBlocked();
            moveFlags |= 0x2;
            moveMask |= 0x10000;
        }
    }

    /**
     * For type 25, setFacing(-10) is applied on every frame, right before the base draw.
     */
    @Override
    public final void render(final Graphics graphics) {
        if (Assets.typeIds[typeId] == 25) {
            setFacing(-10);
        }
        super.render(graphics);
    }

    /**
     * Returns false and does nothing further when the base think() returns false. Otherwise it
     * runs the death latch, the HP bar drain, the hit reaction and the state machine for this
     * type, then clears initialized and returns true.
     */
    @Override
    public final boolean think() {
        if (super.think()) {
            // Once deathStepDone is latched, every tick forces state 4 so the death sequence runs to its
            // end.
            if (!deathStepDone) {
                onEnterFrame();
            }
            else {
                jumpTo(4);
            }
            // The trailing HP bar drops by hpDrain per tick until one step would pass stats[1], then
            // snaps to it. Example: 100, 90, 80, then 70 with hpDrain 10 and HP 70.
            if (trailingHp > stats[1] + hpDrain) {
                trailingHp -= hpDrain;
            }
            else {
                trailingHp = stats[1];
            }
            // Types 21, 25 and 26 share the combat AI below and differ only where typeIds is
            // tested again. Type 22 has its own fall-and-expire machine, and any other type gets
            // only the shared steps above.
            switch (Assets.typeIds[typeId]) {
                case 21:
                case 25:
                case 26: {
                    // Hit and dodge reactions apply only outside death (4), the dodge (13) and
                    // states of 100 and up, so those sequences are not cut short by a new hit.
                    if (state != 4 && state != 13 && state < 100) {
                        if (dodged) {
                            switch (Assets.typeIds[typeId]) {
                                case 20: {
                                    GameCanvas.soundManager.play(SoundManager.SFX_ENEMY_DEFEND);
                                    break;
                                }
                                case 21:
                                case 25:
                                case 26:
                                case 27: {
                                    GameCanvas.soundManager.play(SoundManager.SFX_AXE_4);
                                    break;
                                }
                            }
                        }
                        // A dodge aims at the retaliation target and enters state 13. That target
                        // is parentSprite when owner is set, and the player otherwise.
                        if (dodged) {
                            if (owner != null) {
                                setTarget(parentSprite);
                            }
                            else {
                                setTarget(GameCanvas.player);
                            }
                            changeState(13, direction);
                        }
                        else {
                            // The hit flag is cleared before the owner's status is applied, so one
                            // setting of the flag is handled on one tick. Hits whose owner is the
                            // player also raise the canvas hit count.
                            if (hasFlag(1074790400)) {
                                clearFlagBits(1074790400);
                                applyStatusFrom(owner);
                                if (owner == GameCanvas.player) {
                                    GameCanvas.addHitCount();
                                }
                                // HP at or below zero goes to onHitEnd with fallbackState instead
                                // of entering the hit-stun state 5.
                                if (stats[1] <= 0) {
                                    onHitEnd(this.fallbackState);
                                }
                                else {
                                    if (owner != null) {
                                        setTarget(parentSprite);
                                    }
                                    else {
                                        setTarget(GameCanvas.player);
                                    }
                                    changeState(5, direction);
                                }
                            }
                            // critical and shielded are cleared on every tick that reaches this
                            // point, whether or not a hit arrived, so neither carries into the
                            // next tick.
                            critical = false;
                            shielded = false;
                        }
                    }
                    switch (state) {
                        // Walk state. stepCounter grows by getTimeScale() each tick, and the state
                        // ends at skillTimers[12] * getTimeScale(), which is skillTimers[12] ticks
                        // at a steady scale. Example: scale 2 and skillTimers[12] 15 end once
                        // stepCounter reaches 30, after 15 ticks.
                        case 1: {
                            this.stepCounter += getTimeScale();
                            final Player player = GameCanvas.player;
                            if (this.checkBlockedVertical()) {
                                this.changeState(0, direction);
                                break;
                            }
                            // freezeMotion is set by the approach pick in the default state. The
                            // monster then steers to skillTimers[6], skillTimers[7] at speed
                            // skillTimers[16], and it re-aims at the player whenever it stops
                            // facing them.
                            if (this.freezeMotion) {
                                GameUtil.moveToward(this, skillTimers[6], skillTimers[7], skillTimers[16]);
                                if (!isFacing(player)) {
                                    this.setTarget(player);
                                }
                                // freezeMotion is cleared together with the exit, so a later plain
                                // walk pick does not steer.
                                if (this.stepCounter >= skillTimers[12] * this.getTimeScale()) {
                                    this.changeState(0, direction);
                                    this.freezeMotion = false;
                                }
                                break;
                            }
                            if (this.stepCounter >= skillTimers[12] * this.getTimeScale()) {
                                this.changeState(0, direction);
                            }
                            break;
                        }
                        case 2: {
                            break;
                        }
                        // Ranged attack, entered with skinIndex 0, 1, 4 or 5 as chosen by the
                        // weighted roll. Each index has its own enable value in skillTimers (27,
                        // 28, 37 and 38), and any other index plays no effect.
                        case 3: {
                            boolean hasEffect = false;
                            switch (skinIndex) {
                                case 0: {
                                    hasEffect = (skillTimers[27] > 0);
                                    break;
                                }
                                case 1: {
                                    hasEffect = (skillTimers[28] > 0);
                                    break;
                                }
                                case 4: {
                                    hasEffect = (skillTimers[37] > 0);
                                    break;
                                }
                                case 5: {
                                    hasEffect = (skillTimers[38] > 0);
                                    break;
                                }
                            }
                            // The effect id comes from skillTimers[17] and spawns at bounds point
                            // 2 with the attack stat. It fires on every tick on which
                            // isAnimReady() holds and the enable value is positive.
                            if (hasEffect && this.isAnimReady()) {
                                this.computeBounds(2, this.bounds);
                                EffectPlayer.play(EffectTable.ids[skillTimers[17]], this.bounds[0], this.bounds[1], direction, (short)stats[5], this);
                            }
                            if (this.canAct()) {
                                this.changeState(0, direction);
                            }
                            // tryAttack runs on every tick of this state, including the tick that
                            // returns to state 0.
                            this.tryAttack();
                            break;
                        }
                        // deathTicks is used as a tick counter. Team 2 plays a colour sequence over its
                        // first ticks, and at tick 30 it may end the stage. Other teams jump
                        // straight to 30, so they finish at once.
                        case 4: {
                            // Only rank 2 publishes its dataId as the result reward and plays the
                            // sequence. Tick 0 turns on slow mode and pulses the shaker. Ticks 0,
                            // 1, 4 and 5 use one colour and ticks 2, 3, 6 and 7 the other, and
                            // after that the colour is left alone until tick 30.
                            if (rank == 2) {
                                Result.rewardId = dataId;
                                if (deathTicks == 0) {
                                    setSlowMode((byte)1);
                                    GameCanvas.shaker.pulse(zoomPulse);
                                    GameCanvas.drawColor = 16711680;
                                    GameCanvas.drawColor = 16711680;
                                }
                                else if (deathTicks == 1) {
                                    GameCanvas.drawColor = 16711680;
                                }
                                else if (deathTicks == 2 || deathTicks == 3 || deathTicks == 6 || deathTicks == 7) {
                                    GameCanvas.drawColor = 16777215;
                                }
                                else if (deathTicks == 4 || deathTicks == 5) {
                                    GameCanvas.drawColor = 16711680;
                                }
                                else if (deathTicks == 30) {
                                    // deathTicks keeps rising past 30, so this branch runs on one
                                    // tick only.
                                    AnimSprite.slowMotion = false;
                                    // A stats[38] of 1001 is the same value that set bossMode in
                                    // update(). Such a monster marks the canvas for exit and, when
                                    // skillTimers[30] is positive, loads that stage.
                                    if (stats[38] == 1001) {
                                        GameCanvas.setExitPending();
                                        if (skillTimers[30] > 0) {
                                            GameCanvas.loadStage(skillTimers[30]);
                                        }
                                    }
                                }
                            }
                            else {
                                deathTicks = 30;
                            }
                            ++deathTicks;
                            // The kill bookkeeping (flag, loot, kill count) waits for canAct() and
                            // then runs once, because deathStepDone latches it. think() then
                            // forces state 4 on every tick, so the next pass with deathTicks at 30
                            // or more calls die(). Example for another rank: deathTicks becomes 31
                            // on the first tick, the latch happens then if canAct() holds, and
                            // die() follows on the next tick.
                            if (!deathStepDone) {
                                if (this.canAct() && deathTicks >= 30) {
                                    setFlag(1075838976);
                                    deathStepDone = true;
                                    dropLoot();
                                    clearFlagBits(-2147483640);
                                    GameCanvas.player.countKill();
                                }
                                break;
                            }
                            if (deathTicks >= 30) {
                                die();
                                break;
                            }
                            break;
                        }
                        // Hit stun from a non-lethal hit; it ends only when canAct() reports true.
                        case 5: {
                            if (this.canAct()) {
                                this.changeState(0, direction);
                            }
                            break;
                        }
                        case 13: {
                            // invincibleTime is refilled to 2 on every tick spent in the dodge.
                            invincibleTime = 2;
                            if (this.canAct()) {
                                // On leaving, a roll below skillTimers[29] out of randomInt(0,
                                // 100) turns the dodge into the counterattack state 14, aimed at
                                // parentSprite. dodged is cleared only when the dodge ends.
                                if (GameUtil.randomInt(0, 100) < skillTimers[29]) {
                                    this.changeState(14, direction);
                                    this.setTarget(parentSprite);
                                }
                                else {
                                    this.changeState(0, direction);
                                }
                                this.dodged = false;
                                break;
                            }
                            break;
                        }
                        // Counterattack: calls tryAttack on each tick until canAct() returns it to
                        // state 0.
                        case 14: {
                            this.tryAttack();
                            if (this.canAct()) {
                                this.changeState(0, direction);
                                break;
                            }
                            break;
                        }
                        // Dash toward the point set by the roll (skillTimers[6], skillTimers[7])
                        // at speed skillTimers[8]. Animation 9 marks the strike that may follow,
                        // and while it plays the state only attacks and waits for canAct().
                        case 21: {
                            if (action == 9) {
                                if (this.canAct()) {
                                    this.changeState(0, direction);
                                }
                                this.tryAttack();
                                break;
                            }
                            stepCounter += this.getTimeScale();
                            // Movement continues while moveToward returns false and the elapsed
                            // time is within skillTimers[2] ticks. Reaching the point or running
                            // out of time leads to the roll below.
                            if (!GameUtil.moveToward(this, skillTimers[6], skillTimers[7], skillTimers[8]) && this.stepCounter <= skillTimers[2] * this.getTimeScale()) {
                                break;
                            }
                            // A roll below skillTimers[9] starts animation 9 and stays in state 21
                            // for the strike; otherwise the dash ends without one.
                            if (GameUtil.randomInt(0, 100) < skillTimers[9]) {
                                this.changeAnim(9);
                                break;
                            }
                            this.changeState(0, direction);
                            break;
                        }
                        // Teleport strike, run as the animation chain 25, then 26, then 9, then
                        // state 0, with each step waiting for canAct().
                        case 101: {
                            final Player player = GameCanvas.player;
                            if (action == 25) {
                                if (this.canAct()) {
                                    // The monster reappears 80 pixels from the player, on the side
                                    // facing its old x, and at the player's y. The point is also
                                    // stored in skillTimers[42] and skillTimers[11].
                                    this.posX = skillTimers[42] = this.wrapTowards(player);
                                    this.posY = skillTimers[11] = player.posY;
                                    this.setTarget(player);
                                    this.changeAnim(26);
                                }
                                break;
                            }
                            if (action == 26) {
                                if (this.canAct()) {
                                    this.changeAnim(9);
                                }
                                break;
                            }
                            if (action == 9) {
                                if (this.canAct()) {
                                    this.changeState(0, direction);
                                }
                                this.tryAttack();
                                break;
                            }
                            break;
                        }
                        case 102: {
                            final Player player = GameCanvas.player;
                            // Summon. In animation 25 or 26, type 25 skips the repositioning and
                            // at once picks animation 8 or 10 with even odds.
                            if (Assets.typeIds[typeId] == 25 && (action == 25 || action == 26)) {
                                if (GameUtil.randomInt(0, 100) < 50) {
                                    this.changeAnim(8);
                                    break;
                                }
                                this.changeAnim(10);
                                break;
                            }
                            else if (action == 25) {
                                // When the entry animation ends, the player-side point goes to
                                // skillTimers[42] and the monster's own y to skillTimers[11]. The
                                // monster then jumps to 60 pixels inside the left or right edge of
                                // the camera view; the addition binds before the shift, so x is
                                // (viewRect[0] + 60) << 8.
                                if (this.canAct()) {
                                    skillTimers[42] = this.wrapTowards(player);
                                    skillTimers[11] = this.posY;
                                    if (GameUtil.randomInt(0, 100) < 50) {
                                        this.posX = Camera.viewRect[0] + 60 << 8;
                                    }
                                    else {
                                        this.posX = Camera.viewRect[2] - 60 << 8;
                                    }
                                    this.changeAnim(26);
                                    this.setTarget(player);
                                }
                                break;
                            }
                            else {
                                if (action == 26) {
                                    // Animation 26 ends by choosing animation 8 or 10 with even
                                    // odds.
                                    if (this.canAct()) {
                                        this.setTarget(player);
                                        if (GameUtil.randomInt(0, 100) < 50) {
                                            this.changeAnim(8);
                                        }
                                        else {
                                            this.changeAnim(10);
                                        }
                                    }
                                    break;
                                }
                                // At the ready frame, type 26 attacks directly while the other
                                // types play effect ids[0] at bounds point 2.
                                if (action == 8) {
                                    if (this.isAnimReady()) {
                                        if (Assets.typeIds[typeId] == 26) {
                                            this.tryAttack();
                                        }
                                        else {
                                            this.computeBounds(2, this.bounds);
                                            EffectPlayer.play(EffectTable.ids[0], this.bounds[0], this.bounds[1], direction, (short)stats[5], this);
                                        }
                                    }
                                    if (this.canAct()) {
                                        this.changeState(0, direction);
                                    }
                                    break;
                                }
                                if (action == 10) {
                                    // At the ready frame, one creature with id skillTimers[20]
                                    // appears 2 pixels (512) above the player, and 2 to 4 more
                                    // appear around that spot. Each spawn that comes back non-null
                                    // is marked with this monster as its attackSource.
                                    if (this.isAnimReady()) {
                                        final int summonX = GameCanvas.player.posX;
                                        final int summonY = GameCanvas.player.posY - 512;
                                        Sprite sprite = this.spawn(skillTimers[20], summonX, GameCanvas.player.posY - 512, false);
                                        if (sprite != null) {
                                            sprite.attackSource = this;
                                        }
                                        for (int extra = GameUtil.randomInt(2, 4), i = 0; i < extra; ++i) {
                                            int sign;
                                            if (GameUtil.randomInt(0, 1) == 1) {
                                                sign = -1;
                                            }
                                            else {
                                                sign = 1;
                                            }
                                            // Offsets grow with i: each is a fresh 40 to 60 pixel
                                            // step times i times the shared sign, so i 0 reuses
                                            // the first spot. Example: i 2, step 50 and sign -1
                                            // move x by -100 pixels, while y moves by its own 40
                                            // to 60 pixel step times -2.
                                            int x = summonX + (GameUtil.randomInt(40, 60) * i * sign << 8);
                                            int y = summonY + (GameUtil.randomInt(40, 60) * i * sign << 8);
                                            // A pixel y of 360 or more is moved to 330 pixels past
                                            // Camera.scrollY, and a pixel y of 210 or less to 225
                                            // pixels past it. The tests read the raw y, while the
                                            // replacements add the scroll.
                                            if (y >> 8 >= 360) {
                                                y = Camera.scrollY + 330 << 8;
                                            }
                                            if (y >> 8 <= 210) {
                                                y = Camera.scrollY + 225 << 8;
                                            }
                                            sprite = this.spawn(skillTimers[20], x, y, false);
                                            if (sprite != null) {
                                                sprite.attackSource = this;
                                            }
                                        }
                                    }
                                    if (this.canAct()) {
                                        this.changeState(0, direction);
                                        break;
                                    }
                                    break;
                                }
                                break;
                            }
                        }
                        case 103: {
                            // Drop: at the ready frame, one of up to three item ids (skillTimers
                            // 13, 14 and 15) is picked at random among those above zero and
                            // spawned. When none is above zero, nothing spawns.
                            if (this.isAnimReady()) {
                                // slotFlags is shared, so it is reset to -1 first; a 1 marks an id
                                // that may be picked.
                                for (int j = 0; j < Monster.slotFlags.length; ++j) {
                                    Monster.slotFlags[j] = -1;
                                }
                                final int offset = GameUtil.randomInt(0, 50);
                                boolean noSlot;
                                if (skillTimers[13] > 0) {
                                    noSlot = false;
                                    Monster.slotFlags[0] = 1;
                                }
                                else {
                                    noSlot = true;
                                }
                                if (skillTimers[14] > 0) {
                                    noSlot = false;
                                    Monster.slotFlags[1] = 1;
                                }
                                if (skillTimers[15] > 0) {
                                    noSlot = false;
                                    Monster.slotFlags[2] = 1;
                                }
                                // pick is drawn from randomInt(0, 2) and redrawn until it lands on
                                // a marked slot.
                                int pick = GameUtil.randomInt(0, 2);
                                if (!noSlot) {
                                    // noSlot false means at least one slot was set to 1, which is what
                                    // lets this retry loop end.
                                    while (Monster.slotFlags[pick] == -1) {
                                        pick = GameUtil.randomInt(0, 2);
                                    }
                                    switch (pick) {
                                        case 0: {
                                            // offset lies between 0 and 50, so the drop lands up to
                                            // 25 pixels to either side of this monster.
                                            this.spawn(skillTimers[13], this.posX + (offset - 25 << 8), -1, false);
                                            break;
                                        }
                                        case 1: {
                                            this.spawn(skillTimers[14], this.posX + (offset - 25 << 8), -1, false);
                                            break;
                                        }
                                        case 2: {
                                            this.spawn(skillTimers[15], this.posX + (offset - 25 << 8), -1, false);
                                            break;
                                        }
                                    }
                                }
                            }
                            if (this.canAct()) {
                                this.changeState(0, direction);
                                break;
                            }
                            break;
                        }
                        // Idle, and any state not listed above. After skillTimers[0] ticks, scaled
                        // as in state 1, one roll picks an action by walking the slices in a fixed
                        // order: dash, ranged 0, 1, 4 and 5, teleport, summon, drop, approach. For
                        // the other types a roll that matches none ends in the walk state.
                        default: {
                            final Player player = GameCanvas.player;
                            this.stepCounter += this.getTimeScale();
                            if (this.stepCounter < skillTimers[0] * this.getTimeScale()) {
                                break;
                            }
                            // Weighted pick: every action owns a slice of [0, 10000) sized by its weight share
                            this.roll = GameUtil.randomInt(0, 10000);
                            // Slices are whole numbers, so rounding can leave a small tail that no
                            // action owns. Example: weights of 10 for dash, 30 for ranged 0, 20
                            // for teleport, 20 for summon, 10 for drop, 10 for approach and 0 for
                            // the rest give a total of 100 and slices of 1000, 3000, 0, 0, 0,
                            // 2000, 2000, 1000 and 1000. Roll 4500 passes dash [0,1000) and ranged
                            // 0 [1000,4000), meets three empty slices at 4000 and lands in
                            // teleport [4000,6000).
                            this.rollBase = 0;
                            boolean dash = false;
                            // Type 25 never dashes, teleports or approaches. Those slices are
                            // skipped without advancing rollBase, yet their weights stay in
                            // totalWeight, so for this type they only widen the tail that no
                            // action owns.
                            if (Assets.typeIds[typeId] != 25) {
                                final int dashSlice = 10000 * skillTimers[1] / this.totalWeight;
                                final int dashStart = this.rollBase;
                                this.rollBase += dashSlice;
                                // A dash needs the player at least 213 pixels away, and its goal
                                // is the point 80 pixels short of the player on this side.
                                if (this.roll >= dashStart && this.roll < dashSlice + dashStart
                                        && GameUtil.distance(player.posX - this.posX >> 8, player.posY - this.posY >> 8) >= 213) {
                                    skillTimers[6] = this.wrapTowards(GameCanvas.player);
                                    skillTimers[7] = player.posY;
                                    dash = true;
                                }
                            }
                            if (dash) {
                                this.changeState(21, direction);
                                this.setTarget(player);
                                this.velY = 0;
                                this.velX = 0;
                            }
                            else {
                                // The ranged checks measure range to parentSprite, which is set to
                                // the player when unset.
                                if (this.parentSprite == null) {
                                    this.parentSprite = GameCanvas.player;
                                }
                                boolean ranged = false;
                                final int slice0 = 10000 * skillTimers[23] / this.totalWeight;
                                final int start0 = this.rollBase;
                                this.rollBase += slice0;
                                // A roll inside a slice whose extra condition fails has still
                                // moved rollBase past that slice, so no later slice can match it
                                // and the pick falls through to the end.
                                if (this.roll >= start0 && this.roll < slice0 + start0 && this.isInRange(this.parentSprite, skillTimers[25])) {
                                    ranged = true;
                                    this.skinIndex = 0;
                                }
                                else {
                                    final int slice1 = 10000 * skillTimers[24] / this.totalWeight;
                                    final int start1 = this.rollBase;
                                    this.rollBase += slice1;
                                    if (this.roll >= start1 && this.roll < slice1 + start1 && this.isInRange(this.parentSprite, skillTimers[26])) {
                                        ranged = true;
                                        this.skinIndex = 1;
                                    }
                                    else {
                                        final int slice4 = 10000 * skillTimers[33] / this.totalWeight;
                                        final int start4 = this.rollBase;
                                        this.rollBase += slice4;
                                        if (skillTimers[33] != 0 && this.roll >= start4 && this.roll < slice4 + start4 && this.isInRange(this.parentSprite, skillTimers[35])) {
                                            ranged = true;
                                            this.skinIndex = 4;
                                        }
                                        else {
                                            final int slice5 = 10000 * skillTimers[34] / this.totalWeight;
                                            final int start5 = this.rollBase;
                                            this.rollBase += slice5;
                                            if (skillTimers[34] != 0 && this.roll >= start5 && this.roll < slice5 + start5 && this.isInRange(this.parentSprite, skillTimers[36])) {
                                                ranged = true;
                                                this.skinIndex = 5;
                                            }
                                        }
                                    }
                                }
                                // A ranged pick enters state 3 with the chosen skinIndex; type 25
                                // keeps its current target.
                                if (ranged) {
                                    this.changeState(3, direction);
                                    if (Assets.typeIds[typeId] != 25) {
                                        this.setTarget(player);
                                    }
                                }
                                else {
                                    boolean teleport = false;
                                    if (Assets.typeIds[typeId] != 25) {
                                        GameUtil.randomInt(0, 100);
                                        final int teleportSlice = 10000 * skillTimers[3] / this.totalWeight;
                                        final int teleportStart = this.rollBase;
                                        this.rollBase += teleportSlice;
                                        if (this.roll >= teleportStart && this.roll < teleportSlice + teleportStart) {
                                            this.setTarget(player);
                                            teleport = true;
                                        }
                                    }
                                    // A teleport enters state 101 with animation 25, and state 101
                                    // then walks the 25, 26, 9 chain.
                                    if (teleport) {
                                        this.jumpTo(101);
                                        if (Assets.typeIds[typeId] != 25) {
                                            this.setTarget(player);
                                        }
                                        this.changeAnim(25);
                                    }
                                    else {
                                        boolean summon = false;
                                        final int summonSlice = 10000 * skillTimers[4] / this.totalWeight;
                                        final int summonStart = this.rollBase;
                                        this.rollBase += summonSlice;
                                        // A summon is skipped while attackCounter is below
                                        // skillTimers[10], even when the roll falls in its slice.
                                        if (this.attackCounter >= skillTimers[10] && this.roll >= summonStart && this.roll < summonSlice + summonStart) {
                                            this.setTarget(player);
                                            this.attackCounter = 0;
                                            summon = true;
                                        }
                                        if (summon) {
                                            this.jumpTo(102);
                                            this.changeAnim(25);
                                            if (Assets.typeIds[typeId] != 25) {
                                                this.setTarget(player);
                                            }
                                        }
                                        else {
                                            boolean special = false;
                                            final int specialSlice = 10000 * skillTimers[5] / this.totalWeight;
                                            final int specialStart = this.rollBase;
                                            this.rollBase += specialSlice;
                                            // The drop action enters state 103 with animation 24
                                            // and is gated by specialCounter against
                                            // skillTimers[41].
                                            if (this.specialCounter >= skillTimers[41] && this.roll >= specialStart && this.roll < specialSlice + specialStart) {
                                                this.specialCounter = 0;
                                                special = true;
                                            }
                                            if (special) {
                                                this.jumpTo(103);
                                                this.changeAnim(24);
                                            }
                                            else if (Assets.typeIds[typeId] != 25) {
                                                final int approachSlice = 10000 * skillTimers[22] / this.totalWeight;
                                                final int approachStart = this.rollBase;
                                                this.rollBase += approachSlice;
                                                if (this.roll >= approachStart && this.roll < approachSlice + approachStart) {
                                                    this.jumpTo(1);
                                                    this.changeAnim(6);
                                                    skillTimers[6] = this.wrapTowards(GameCanvas.player);
                                                    skillTimers[7] = player.posY;
                                                    // The approach speed is the current horizontal speed
                                                    // in pixels, or the vertical one when velX is 0.
                                                    // freezeMotion then makes state 1 steer to
                                                    // skillTimers[6], skillTimers[7].
                                                    skillTimers[16] = ((this.velX != 0) ? (Math.abs(this.velX) >> 8) : (Math.abs(this.velY) >> 8));
                                                    this.freezeMotion = true;
                                                    this.setTarget(player);
                                                }
                                                else {
                                                    // The fallback is state 1 without freezeMotion,
                                                    // which ends on its skillTimers[12] timer or on a
                                                    // vertical block.
                                                    this.changeState(1, direction);
                                                    this.setTarget(player);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                // Falling object: waits in state 0, travels in state 1 until it reaches its
                // landing y, then attacks in state 4 until canAct() lets it die.
                case 22: {
                    switch (state) {
                        case 0: {
                            stepCounter += getTimeScale();
                            // When the wait ends, the current y becomes the landing y in
                            // skillTimers[11]. The motion values load from skillTimers 18, 19, 39
                            // and 40, shifted into 8.8 fixed point.
                            if (stepCounter >= skillTimers[0] * getTimeScale()) {
                                jumpTo(1);
                                changeAnim(1);
                                skillTimers[11] = posY;
                                velY = skillTimers[18] << 8;
                                accY = skillTimers[19] << 8;
                                velX = skillTimers[39] << 8;
                                accX = skillTimers[40] << 8;
                                if (velY != 0 && accY != 0) {
                                    // With vertical motion, the object restarts at a y equal to
                                    // minus the size of part offset 1 and falls toward the landing
                                    // y.
                                    posY = -Math.abs(anim.partOffsets[1]) << 8;
                                    int fallY = posY >> 8;
                                    final int landY = skillTimers[11] >> 8;
                                    if (velX != 0 && accX != 0) {
                                        int fallSpeed = velY >> 8;
                                        int frames = 0;
                                        // The loop counts the frames the fall takes, adding the
                                        // acceleration before each move. Example: start -20,
                                        // landing 0, speed 4, acceleration 1: speeds of 5, 6, 7
                                        // and 8 give y values of -15, -9, -2 and 6, so 4 frames.
                                        while (fallY < landY) {
                                            fallSpeed += accY >> 8;
                                            fallY += fallSpeed;
                                            ++frames;
                                        }
                                        // The same frame count drives the horizontal travel, and x
                                        // is moved back by that amount so that, under this model,
                                        // the object lands at its starting x. Example: speed 2 and
                                        // acceleration 0 over 4 frames give 8 pixels.
                                        int stepX = velX >> 8;
                                        int travel = 0;
                                        for (int k = 0; k < frames; ++k) {
                                            travel += stepX;
                                            stepX += accX >> 8;
                                        }
                                        posX -= travel << 8;
                                        break;
                                    }
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        case 1: {
                            // Without vertical motion, the object holds state 1 until canAct().
                            // Otherwise it snaps to the landing y on reaching it, so it never ends
                            // past that line.
                            if (velY == 0 && accY == 0) {
                                if (canAct()) {
                                    jumpTo(4);
                                    changeAnim(2);
                                }
                            }
                            else if (posY >= skillTimers[11]) {
                                posY = skillTimers[11];
                                jumpTo(4);
                                changeAnim(2);
                            }
                            tryAttack();
                            break;
                        }
                        case 4: {
                            // tryAttack runs on every tick of states 1 and 4, so the object can
                            // hit while falling and after landing.
                            tryAttack();
                            if (canAct()) {
                                die();
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
            }
            // initialized is cleared after every handled tick, for every type.
            initialized = false;
            return true;
        }
        return false;
    }

    /**
     * Returns false when the base update() does. Otherwise it runs the loading block for this type
     * if its flag is set, then one think() tick, and returns true. The loading block runs before
     * think() in the same call, so that tick already sees the loaded weights.
     */
    @Override
    public final boolean update() {
        if (super.update()) {
            this.savedTimer = direction;
            switch (Assets.typeIds[typeId]) {
                case 21:
                case 25:
                case 26: {
                    // The load flag is cleared at once, so the block runs once per setting of the
                    // flag.
                    if (hasFlag(1074266112)) {
                        clearFlagBits(1074266112);
                        // A dataId of -1 keeps whatever base stats the sprite already has; the
                        // behaviour values below load in either case.
                        if (this.dataId != -1) {
                            // stats[1], the HP that a lethal hit tests, and stats[2] both take the
                            // looked-up HP.
                            stats[2] = (stats[1] = StatQuery.getHp(this.dataId));
                            stats[5] = StatQuery.getAttack(this.dataId);
                            stats[6] = StatQuery.getDefense(this.dataId);
                            stats[8] = StatQuery.getHit(this.dataId);
                            stats[9] = StatQuery.getDodge(this.dataId);
                            stats[10] = StatQuery.getCrit(this.dataId);
                            stats[7] = StatQuery.getDropExp(this.dataId);
                        }
                        // Behaviour values go from readStat codes into fixed skillTimers slots
                        // that think() reads. Slot 0 is the idle wait and 12 the walk time. Slots
                        // 1, 3, 4, 5, 22, 23, 24, 33 and 34 hold action weights; 25, 26, 35 and 36
                        // hold ranges; 27, 28, 37 and 38 hold effect enables; 13 to 15 hold drop
                        // ids; and 20 holds the summon id.
                        skillTimers[0] = this.readStat(16406);
                        skillTimers[12] = this.readStat(16418);
                        skillTimers[2] = this.readStat(16408);
                        skillTimers[1] = this.readStat(16407);
                        skillTimers[8] = this.readStat(16409);
                        skillTimers[9] = this.readStat(16410);
                        skillTimers[10] = this.readStat(16417);
                        skillTimers[3] = this.readStat(16411);
                        skillTimers[4] = this.readStat(16412);
                        skillTimers[5] = this.readStat(16413);
                        skillTimers[13] = this.readStat(16414);
                        skillTimers[14] = this.readStat(16415);
                        skillTimers[15] = this.readStat(16416);
                        skillTimers[10] = this.readStat(16417);
                        skillTimers[20] = this.readStat(16420);
                        skillTimers[30] = this.readStat(16423);
                        skillTimers[17] = this.readStat(16419);
                        skillTimers[31] = this.readStat(16425);
                        skillTimers[32] = this.readStat(16424);
                        skillTimers[29] = this.readStat(16405);
                        skillTimers[22] = this.readStat(16428);
                        skillTimers[21] = this.readStat(16427);
                        stats[11] = skillTimers[21];
                        skillTimers[23] = this.readStat(16404);
                        skillTimers[24] = this.readStat(16401);
                        skillTimers[25] = this.readStat(16402);
                        skillTimers[26] = this.readStat(16400);
                        skillTimers[27] = this.readStat(16403);
                        skillTimers[28] = this.readStat(16399);
                        skillTimers[33] = this.readStat(16432);
                        skillTimers[34] = this.readStat(16435);
                        skillTimers[35] = this.readStat(16431);
                        skillTimers[36] = this.readStat(16433);
                        skillTimers[37] = this.readStat(16430);
                        skillTimers[38] = this.readStat(16434);
                        skillTimers[41] = this.readStat(16429);
                        this.fallbackState = (short)this.readStat(16426);
                        stats[38] = this.readStat(16422);
                        // The value 1001 switches the canvas to boss mode here and, at the end of
                        // the death sequence, triggers the stage exit.
                        if (stats[38] == 1001) {
                            GameCanvas.bossMode = true;
                        }
                        // A rank of 2 is what selects the long death sequence in think().
                        rank = (byte)this.readStat(16421);
                        this.changeState(0, direction);
                        // Difficulty 1 scales with column 3 of stageInfo rows 42 to 58, and
                        // difficulty 2 with column 1; any other difficulty keeps the loaded
                        // values.
                        switch (GameCanvas.difficulty) {
                            case 1: {
                                // Most values grow by a percentage, x += x * p / 100, using
                                // integer division. Example: a weight of 20 with p 50 becomes 30,
                                // and p 0 leaves it unchanged.
                                skillTimers[3] += skillTimers[3] * GameData.stageInfo[42][3] / 100;
                                skillTimers[4] += skillTimers[4] * GameData.stageInfo[43][3] / 100;
                                skillTimers[5] += skillTimers[5] * GameData.stageInfo[44][3] / 100;
                                skillTimers[23] += skillTimers[23] * GameData.stageInfo[45][3] / 100;
                                skillTimers[24] += skillTimers[24] * GameData.stageInfo[46][3] / 100;
                                skillTimers[33] += skillTimers[33] * GameData.stageInfo[47][3] / 100;
                                skillTimers[34] += skillTimers[34] * GameData.stageInfo[48][3] / 100;
                                // HP is scaled once, and the scaled value goes to both stats[1]
                                // and stats[2].
                                stats[2] = (stats[1] += stats[1] * GameData.stageInfo[49][3] / 100);
                                stats[5] += stats[5] * GameData.stageInfo[50][3] / 100;
                                stats[6] += stats[6] * GameData.stageInfo[51][3] / 100;
                                // Unlike the others, skillTimers[21] is replaced by p percent of
                                // itself rather than raised by it: 40 with p 50 becomes 20. It is
                                // then copied into stats[11] again.
                                skillTimers[21] = skillTimers[21] * GameData.stageInfo[52][3] / 100;
                                stats[11] = skillTimers[21];
                                skillTimers[29] += skillTimers[29] * GameData.stageInfo[53][3] / 100;
                                stats[8] += stats[8] * GameData.stageInfo[54][3] / 100;
                                stats[9] += stats[9] * GameData.stageInfo[55][3] / 100;
                                stats[10] += stats[10] * GameData.stageInfo[56][3] / 100;
                                stats[7] += stats[7] * GameData.stageInfo[57][3] / 100;
                                if (this.dataId != -1) {
                                    // Column 4 of the weapon row for dataId names a buff slot, and
                                    // a slot of -1 means there is no buff to scale.
                                    final byte buffSlot = (byte)GameData.weaponStats[this.dataId][4];
                                    if (buffSlot != -1) {
                                        final short[] buff = buffTable[buffSlot];
                                        final short base = buff[0];
                                        buff[0] = (short)(buffTable[buffSlot][0] * GameData.stageInfo[58][3] / 100 + base);
                                        // These breaks leave only the difficulty switch, so
                                        // totalWeight below is still computed.
                                        break;
                                    }
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                skillTimers[3] += skillTimers[3] * GameData.stageInfo[42][1] / 100;
                                skillTimers[4] += skillTimers[4] * GameData.stageInfo[43][1] / 100;
                                skillTimers[5] += skillTimers[5] * GameData.stageInfo[44][1] / 100;
                                skillTimers[23] += skillTimers[23] * GameData.stageInfo[45][1] / 100;
                                skillTimers[24] += skillTimers[24] * GameData.stageInfo[46][1] / 100;
                                skillTimers[33] += skillTimers[33] * GameData.stageInfo[47][1] / 100;
                                skillTimers[34] += skillTimers[34] * GameData.stageInfo[48][1] / 100;
                                stats[2] = (stats[1] += stats[1] * GameData.stageInfo[49][1] / 100);
                                stats[5] += stats[5] * GameData.stageInfo[50][1] / 100;
                                stats[6] += stats[6] * GameData.stageInfo[51][1] / 100;
                                skillTimers[21] = skillTimers[21] * GameData.stageInfo[52][1] / 100;
                                stats[11] = skillTimers[21];
                                skillTimers[29] += skillTimers[29] * GameData.stageInfo[53][1] / 100;
                                stats[8] += stats[8] * GameData.stageInfo[54][1] / 100;
                                stats[9] += stats[9] * GameData.stageInfo[55][1] / 100;
                                stats[10] += stats[10] * GameData.stageInfo[56][1] / 100;
                                stats[7] += stats[7] * GameData.stageInfo[57][1] / 100;
                                if (this.dataId != -1) {
                                    final byte buffSlot = (byte)GameData.weaponStats[this.dataId][4];
                                    if (buffSlot != -1) {
                                        final short[] buff = buffTable[buffSlot];
                                        final short base = buff[0];
                                        buff[0] = (short)(buffTable[buffSlot][0] * GameData.stageInfo[58][1] / 100 + base);
                                        break;
                                    }
                                    break;
                                }
                                break;
                            }
                        }
                        // totalWeight is summed after the difficulty scaling, so the slices in
                        // think() use the scaled weights.
                        this.totalWeight = skillTimers[1] + skillTimers[23] + skillTimers[24] + skillTimers[33] + skillTimers[34] + skillTimers[3] + skillTimers[4] + skillTimers[5] + skillTimers[22];
                        break;
                    }
                    break;
                }
                // Falling-object setup: clears the load flag and two other flag sets, loads its
                // wait and motion values, and restarts in state 0 with animation 0.
                case 22: {
                    if (hasFlag(1074266112)) {
                        clearFlagBits(1074266112);
                        if (hasFlag(-2147483632)) {
                            clearFlagBits(-2147483632);
                        }
                        // The second flag set is cleared only for sprites whose templateIndex is
                        // not -1.
                        if (templateIndex != -1) {
                            clearFlagBits(-2147483616);
                        }
                        // Slot 0 is the wait before falling. Slots 18, 19, 39 and 40 hold the
                        // vertical speed, vertical acceleration, horizontal speed and horizontal
                        // acceleration in pixels, and they are shifted into 8.8 when state 0 ends.
                        skillTimers[0] = this.readStat(16399);
                        skillTimers[18] = this.readStat(16400);
                        skillTimers[19] = this.readStat(16401);
                        skillTimers[39] = this.readStat(16402);
                        skillTimers[40] = this.readStat(16403);
                        this.jumpTo(0);
                        this.changeAnim(0);
                        break;
                    }
                    break;
                }
            }
            // Each update call that passes the base update drives exactly one think() tick.
            this.think();
            return true;
        }
        return false;
    }

    static {
        // One marker per drop id slot: skillTimers 13, 14 and 15.
        Monster.slotFlags = new short[3];
    }
}
