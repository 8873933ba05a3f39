/*
 * Drives the controlled character through a state machine. onKey turns key codes into a request in
 * the static pendingState and often switches state at once. update runs once per tick: it counts
 * down timers, drains energy while invulnerable, and handles death and hit reactions before it
 * calls think, which advances the current state and reads pendingState back. Combo attacks share
 * the statics skillMask, skillStep and skillIndex, and the charged spin shares rageCharge and
 * rageTimer with render, which counts the spin down and draws its charge bar. useItem casts skills
 * from Equipment records into state 16, and the static load and save pairs move the six item
 * tables through count-then-records streams.
 */
package app.player;

import app.Assets;
import app.GameCanvas;
import app.GameUtil;
import app.input.Input;
import app.screen.Camera;
import app.screen2.SaveSlotScreen;
import app.sound.SoundManager;
import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;
import com.game.buff.BuffAdder;
import com.game.buff.BuffCache;
import com.game.buff.BuffCounter;
import com.game.buff.BuffManager;
import com.game.buff.Equipment;
import com.game.buff.GameData;
import com.game.buff.SkillSlots;
import com.game.buff.StackCache;
import com.game.combat.HitZone;
import com.game.combat.SpecialAction;
import com.game.sprite.ParticleEmitter;
import com.engine.sprite.AnimSprite;
import com.game.world.map.MapRenderer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Several paths act on GameCanvas.player rather than on this, so the state checks in onKey and the
 * stat reads in applySuitParts assume this object is the canvas player.
 */
public final class Player extends Sprite {
    /** The action of the skill being cast (24, 25, 28 or 30), -1 none. */
    public int skillAction = -1;
    /** Per-kind counters, created once and shared by all players. */
    static int[] slotCounts;
    /**
     * Set to true in update after a level-up starts state 25.
     */
    private boolean pendingAttack;
    private boolean moving;
    /**
     * The item lying near the player, stored by setNearbyItem. A key 5 press in state 0 or 1
     * starts pickup state 24 only if the item's box overlaps the bottom quarter of the player's
     * box. Otherwise the field is cleared and the same press starts a combo. Think consumes it and
     * clears it at frame flag 4 of state 24.
     */
    public Enemy pickup;
    /**
     * The last sprite a strike connected with. strikeTargets also hands it to
     * GameCanvas.setTarget.
     */
    public Sprite hitTarget;
    /**
     * Created the first time render runs with buffTicks above zero, from animData[68] at frame 8,
     * and reused after that.
     */
    public AnimSprite buffSprite;
    /**
     * Created the first time render runs with healTicks above zero, from animData[68] at frame 7.
     */
    public AnimSprite healSprite;
    /**
     * Ticks left of the heal skill (attack code 8), counted down in update. While it is above
     * zero, a hit no longer switches the player into hit-reaction state 5.
     */
    public int healTicks;
    /**
     * Starting value of healTicks, set together with it in useItem.
     */
    public int healTotal;
    /**
     * Ticks left of the buff skill (attack code 10), counted down in update. While it is above
     * zero, takeDamage cuts each hit by stats[50] percent.
     */
    public int buffTicks;
    /**
     * Grace ticks after invulnerability starts. update drains stats[48] energy per tick only once
     * this reaches zero.
     */
    public int drainTicks;
    /**
     * Set by skill code 9 and cleared in update once stats[3] falls to zero or below. While it is
     * set, addEnergy ignores gains, useItem refuses skills, and struck sprites are marked
     * shielded.
     */
    public boolean invulnerable;
    public AnimSprite invulnAura;
    public int pendingHits;
    /**
     * Overlay drawn over the body when stats[20] selects one. render swaps its anim data between
     * indexes 86, 87 and 88 before each draw.
     */
    AnimSprite levelSprite;
    /**
     * Drawn under the body in render and alone in renderAt. setEffectActive(false) drops it.
     */
    public AnimSprite effectSprite;
    public AnimSprite auraSprite;
    /**
     * The energy-drain delay: addEnergy restarts regenDelay at this value, and think only drains
     * stats[3] once regenDelay reaches zero.
     */
    public short regenDelayMax;
    public short regenDelay;
    /**
     * Countdown between drain steps. When it reaches zero, think reloads it from regenInterval and
     * subtracts regenAmount, so an interval of 1 drains every second tick.
     */
    public short regenTick;
    public short regenInterval;
    public short regenAmount;
    /**
     * Column of STATE_ANIMS row 16 that applyFormFrame uses for the skill state.
     */
    public int formIndex;
    /**
     * One row per combo chain, with 4, 5 and 6 entries to match the lengths of the skillFrames
     * rows. Each entry is the input bit that onKey tests with Input.isPressed at that step; a row
     * whose bit is not held is dropped from skillMask.
     */
    public static final int[][] maskBits = { { 16384, 16384, 16384, 16384 }, { 16384, 16384, 16384, 16384, 16384 },
            { 16384, 16384, 16384, 16384, 16384, 16384 } };
    /**
     * Reused list of on-screen hittable actors, filled by collectNearbyTargets when the hop skill
     * starts. State 16 picks random entries from it for each hop and removes a focused actor once
     * it is in state 4.
     */
    private Vector nearbyTargets;
    /**
     * Per chain row, the action to play at each combo step. advanceSkillStep indexes it with
     * skillIndex and skillStep.
     */
    public static int[][] skillFrames;
    /**
     * Number of combo chain rows, taken from maskBits.length in the static block, which gives 3.
     */
    public static final int skillCount;
    /**
     * Set when the spin reaches action 27. render counts rageTimer down only while this is true,
     * then clears it together with the charge.
     */
    public static boolean skillFinished;
    /**
     * True from the start of the spin until render ends it once rageTimer runs out.
     */
    public static boolean skillActive;
    /**
     * Charge-bar images, loaded on the first spin and kept afterwards. barImageB is drawn once the
     * charge is full.
     */
    public static Image barImageA;
    public static Image barImageB;
    /**
     * Spin charge from 0 up to stats[42]. Each step below full costs stats[44] energy, and render
     * lets it decay by one per frame outside actions 26 and 27.
     */
    private static int rageCharge;
    public static int stateFrames = 5;
    /**
     * Bit i set means combo chain row i may still play its next step. advanceSkillStep clears a
     * row's bit once the row is exhausted.
     */
    static int skillMask;
    /**
     * Index of the next combo step. All rows share it, and think resets it to 0 when comboTimer
     * runs out.
     */
    static byte skillStep;
    /**
     * Row chosen for the next combo step, or -1 for none. advanceSkillStep consumes it and resets
     * it to -1.
     */
    static int skillIndex;
    /** The template index of the skill useItem cast last, whose level and power the state 16 hit adds. */
    static int castSkill;
    /**
     * The request passed from input to think. 0 asks for state 1, 1 for state 2, 3 for skill state
     * 16, 4 for state 17, 5 for spin state 23, 7 for pickup state 24, and 99 for idle state 0. 6
     * steers the spin inside state 23, and 2 is set when a combo starts.
     */
    public static int pendingState;
    /**
     * Sum of the enhance levels of loaded items whose attrs[7] is 1. A nonzero value turns on
     * particle updates in update and particle drawing in render.
     */
    public static int totalCount;
    /**
     * Ticks left to chain the next combo step. It is set to 15 per step and decremented in think,
     * which resets skillStep and skillIndex once it reaches zero.
     */
    int comboTimer;
    /**
     * Spin duration, loaded from stats[43] when the charge fills. render counts it down while
     * action 27 plays and skillFinished is set.
     */
    private static int rageTimer;
    /**
     * Limits the low-energy warning: the text shows only when the count is 0, and the count wraps
     * at 8, so the text appears once per eight refused presses.
     */
    public static int warnCount;

    public Player() {
        this.pickup = null;
        this.hitTarget = null;
        this.healTicks = 0;
        this.healTotal = 0;
        this.buffTicks = 0;
        this.drainTicks = 0;
        this.invulnerable = false;
        this.pendingHits = 0;
        // slotCounts is static, so only the first Player allocates it and later players share that
        // array.
        if (Player.slotCounts == null) {
            Player.slotCounts = new int[5];
        }
        // Dropping the shared templates makes the next reset build all 12 again and register any
        // that BuffManager lacks.
        Player.equipments = null;
        if (this.levelSprite == null) {
            this.levelSprite = new AnimSprite(Assets.animData[86]);
        }
    }

    /**
     * Gathers live actors of kind 1 that carry the flag bits, are not in state 4 or 124, and whose
     * anim box, moved to the sprite's pixel position, overlaps Camera.viewRect. The vector is
     * created once and cleared on each later call, so it holds only this call's results.
     */
    private void collectNearbyTargets() {
        if (this.nearbyTargets == null) {
            this.nearbyTargets = new Vector(20);
        } else {
            this.nearbyTargets.removeAllElements();
        }
        int index = GameCanvas.headIndex;
        // The walk stops at the end of the list, index -1.
        while (index >= 0) {
            // Actors form a linked list: headIndex gives the first slot, and nextIndex[i] gives
            // the slot after i.
            final Sprite sprite = GameCanvas.actors[index];
            if (sprite.isKind(1)) {
                if (sprite.hasFlag(-2147483640)) {
                    if (sprite.state != 4 && sprite.state != 124) {
                        boolean onScreen;
                        // A sprite without an anim has no box to test, so it is treated as off
                        // screen.
                        if (sprite.anim == null) {
                            onScreen = false;
                        } else {
                            // The shared scratch array Sprite.bounds receives the box. Shifting by
                            // 8 turns fixed-point positions into pixels, so a posX of 25600 moves
                            // the box by 100 pixels.
                            System.arraycopy(sprite.anim.partOffsets, 0, Sprite.bounds, 0, 4);
                            GameUtil.offsetBounds(Sprite.bounds, sprite.posX >> 8, sprite.posY >> 8);
                            onScreen = GameUtil.intersects(Camera.viewRect, Sprite.bounds);
                        }
                        if (onScreen) {
                            this.nearbyTargets.addElement(sprite);
                        }
                    }
                }
            }
            index = GameCanvas.nextIndex[index];
        }
    }

    /**
     * Plays the combo step queued in skillIndex and returns whether one was queued. If the shared
     * step has run past the row's length, the row's bit is cleared and the chain restarts at step
     * 0; with row 0 at step 4, for example, it replays action 8. Each step plays its sound,
     * switches to the row's action, gives comboTimer 15 more ticks, and moves skillStep on.
     * skillIndex goes back to -1, so a further step needs a fresh queue.
     */
    private boolean advanceSkillStep() {
        boolean played = false;
        if (Player.skillIndex >= 0) {
            if (Player.skillStep >= Player.skillFrames[Player.skillIndex].length) {
                // Shift binds tighter than XOR, so this clears bit skillIndex alone. For row 1, a
                // mask of 7 becomes 5.
                Player.skillMask &= 0xFFFFFFFF ^ 1 << Player.skillIndex;
                Player.skillStep = 0;
            }
            played = true;
            // skillStep is below the row length here and rows hold at most 6 actions, so steps 0
            // to 5 cover every sound.
            switch (Player.skillStep) {
                case 0: {
                    GameCanvas.soundManager.play(SoundManager.SFX_AXE_1);
                    break;
                }
                case 1: {
                    GameCanvas.soundManager.play(SoundManager.SFX_AXE_2);
                    break;
                }
                case 2: {
                    GameCanvas.soundManager.play(SoundManager.SFX_AXE_3);
                    break;
                }
                case 3: {
                    GameCanvas.soundManager.play(SoundManager.SFX_AXE_4);
                    break;
                }
                case 4: {
                    GameCanvas.soundManager.play(SoundManager.SFX_AXE_5);
                    break;
                }
                case 5: {
                    GameCanvas.soundManager.play(SoundManager.SFX_AXE_6);
                    break;
                }
            }
            this.changeAnim(Player.skillFrames[Player.skillIndex][Player.skillStep]);
            this.comboTimer = 15;
            ++Player.skillStep;
            Player.skillIndex = -1;
        }
        return played;
    }

    /**
     * Resolves one tick of hits with the current attack box, box kind 2. It does nothing when the
     * box has zero width or height or the anim is not ready. Each eligible actor in the list is
     * then tested, so a wide box can strike several sprites in one tick. A hit sets flags on both
     * sides, snaps this anim to its hit frame, hands the target to receiveHit, and rolls a
     * critical.
     */
    private void strikeTargets() {
        this.computeBounds(2, Sprite.bounds);
        if (Sprite.bounds[0] != Sprite.bounds[2] && Sprite.bounds[1] != Sprite.bounds[3] && this.isAnimReady()) {
            HitZone.setAttackBox(Sprite.bounds);
            for (int index = GameCanvas.headIndex; index != -1; index = GameCanvas.nextIndex[index]) {
                final Sprite sprite = GameCanvas.actors[index];
                if ((Assets.typeFlags[sprite.typeId] & 0x1) != 0x0 && sprite.invincibleTime <= 0
                        && sprite.hasFlag(-2147483640) && sprite.state != 4 && sprite.state != 124
                        && this.canHit(sprite) && sprite.state < 98) {
                    // A target in state 11 ends the whole pass, so actors later in the list are
                    // not struck this tick.
                    if (sprite.state == 11) {
                        return;
                    }
                    // In skill state 16 the hit roll is skipped, so skill strikes always connect;
                    // other states may show a miss instead.
                    if (this.state != 16 && !this.rollHit(sprite)) {
                        sprite.showMiss();
                    }
                    else {
                        this.setFlag(1073807360);
                        this.jumpToHitFrame();
                        this.hitTarget = sprite;
                        GameCanvas.setTarget(this.hitTarget);
                        sprite.setFlag(1082130432);
                        // Only combo hits in state 3 against these type codes refill energy, by
                        // stats[39] per hit, and that call also restarts the drain delay.
                        if (this.state == 3) {
                            switch (Assets.typeCodes[sprite.typeId]) {
                                case 20:
                                case 21:
                                case 25:
                                case 26:
                                case 27: {
                                    this.addEnergy(this.stats[39]);
                                    break;
                                }
                            }
                        }
                        sprite.receiveHit(this);
                        // The target records this player as its parent before it is added to the
                        // canvas actor list.
                        sprite.parentSprite = this;
                        GameCanvas.addActor(sprite);
                        // A roll at or below stats[10] is a critical. The canvas player also adds
                        // GameCanvas.luckBonus, so stats[10] of 50 with a bonus of 20 crits on any
                        // roll up to 70.
                        final int randomInt = GameUtil.randomInt(0, 1000);
                        boolean critical;
                        if (this == GameCanvas.player) {
                            if (randomInt <= this.stats[10] + GameCanvas.luckBonus) {
                                critical = true;
                            }
                            else {
                                critical = false;
                            }
                        }
                        else if (randomInt <= this.stats[10]) {
                            critical = true;
                        }
                        else {
                            critical = false;
                        }
                        if (critical) {
                            sprite.critical = true;
                        }
                        if (this.invulnerable) {
                            sprite.shielded = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces SkillSlots.skillTable with records read as: an int count, then per record an int
     * array, a short array, an enhance byte, a star byte, a gem count byte and that many shorts.
     * Records are keyed by getKey as a string, so duplicate keys keep the last record and the
     * table can end up smaller than the count. totalCount is rebuilt from the enhance levels of
     * records whose attrs[7] is 1.
     */
    public static void loadItems(final DataInputStream dataInputStream) throws IOException {
        final int count = dataInputStream.readInt();
        SkillSlots.skillTable.clear();
        Player.totalCount = 0;
        int equippedEnhance = 0;
        for (int i = 0; i < count; ++i) {
            final Equipment equipment = new Equipment();
            equipment.attrs = GameUtil.readIntArray(dataInputStream);
            equipment.stats = GameUtil.readShortArray(dataInputStream);
            equipment.setEnhanceLevel(dataInputStream.readByte());
            equipment.setStarLevel(dataInputStream.readByte());
            final byte gemCount = dataInputStream.readByte();
            if (gemCount == 0) {
                // A zero gem count gives an empty array rather than null. saveItems writes a count
                // of 0 for either case.
                equipment.gemSlots = new short[0];
            }
            else {
                equipment.gemSlots = new short[gemCount];
                for (int j = 0; j < equipment.gemSlots.length; ++j) {
                    equipment.gemSlots[j] = dataInputStream.readShort();
                }
            }
            // Records with attrs[8] of 1 use a looked-up name. Others join the first text of three
            // skillTexts rows, chosen by tier, variant and attrs[1].
            if (equipment.attrs[8] == 1) {
                equipment.setName(equipment.lookupName());
            }
            else {
                equipment.setName(new StringBuilder(String.valueOf(GameData.skillTexts[equipment.getTier()][0])).append(GameData.skillTexts[equipment.getVariant()][0]).append(GameData.skillTexts[equipment.attrs[1]][0]).toString());
            }
            equipment.setSubtitle(equipment.lookupSubtitle());
            equipment.setDescription(equipment.lookupDescription());
            if (equipment.attrs[7] == 1) {
                equippedEnhance += equipment.getEnhanceLevel();
            }
            SkillSlots.skillTable.put(new StringBuilder(String.valueOf(equipment.getKey())).toString(), equipment);
        }
        // totalCount was zeroed above, so it ends up equal to the sum of the equipped enhance
        // levels.
        Player.totalCount += equippedEnhance;
    }

    /**
     * Writes skillTable in the layout loadItems reads. Records follow the Hashtable's key order,
     * which need not match load order; loading does not depend on order.
     */
    public static void saveItems(final DataOutputStream dataOutputStream) throws IOException {
        final Hashtable skillTable = SkillSlots.skillTable;
        final Enumeration<String> keys = skillTable.keys();
        dataOutputStream.writeInt(skillTable.size());
        while (keys.hasMoreElements()) {
            final Equipment equipment = (Equipment) skillTable.get(keys.nextElement());
            GameUtil.write(equipment.attrs, dataOutputStream);
            GameUtil.write(equipment.stats, dataOutputStream);
            dataOutputStream.writeByte(equipment.getEnhanceLevel());
            dataOutputStream.writeByte(equipment.getStarLevel());
            if (equipment.gemSlots != null) {
                dataOutputStream.writeByte(equipment.gemSlots.length);
                int i = 0;
                while (i < equipment.gemSlots.length) {
                    dataOutputStream.writeShort(equipment.gemSlots[i]);
                    ++i;
                }
            }
            else {
                dataOutputStream.writeByte(0);
            }
        }
    }

    /**
     * With equipments null, the next reset rebuilds the templates and getSkillLevel and
     * getSkillPower cannot be used until then.
     */
    public static void clearCache() {
        Player.equipments = null;
    }

    /**
     * Reads one of the 12 templates built by reset, so slot must be 0 to 11 and reset must have
     * run.
     */
    public static int getSkillLevel(final byte slot) {
        return Player.equipments[slot].getUpgradeCount();
    }

    /**
     * Layout shared by the potion, stone, goods, gem and skill tables: an int count, then only attrs
     * and stats per record. Names and texts are rebuilt from lookups on load.
     */
    public static void loadPotions(final DataInputStream dataInputStream) throws IOException {
        // The table is cleared before reading, so a load replaces its contents instead of merging.
        // Names and texts are not stored and come from lookups.
        final int count = dataInputStream.readInt();
        BuffCache.buffTable.clear();
        for (int i = 0; i < count; ++i) {
            final Equipment equipment = new Equipment();
            equipment.attrs = GameUtil.readIntArray(dataInputStream);
            equipment.stats = GameUtil.readShortArray(dataInputStream);
            equipment.setName(equipment.lookupName());
            equipment.setSubtitle(equipment.lookupSubtitle());
            equipment.setDescription(equipment.lookupDescription());
            BuffCache.buffTable.put(new StringBuilder(String.valueOf(equipment.getKey())).toString(), equipment);
        }
    }

    /**
     * Writes only attrs and stats per record, exactly what loadPotions reads back.
     */
    public static void savePotions(final DataOutputStream dataOutputStream) throws IOException {
        final Hashtable buffTable = BuffCache.buffTable;
        final Enumeration<String> keys = buffTable.keys();
        dataOutputStream.writeInt(buffTable.size());
        while (keys.hasMoreElements()) {
            final Equipment equipment = (Equipment) buffTable.get(keys.nextElement());
            GameUtil.write(equipment.attrs, dataOutputStream);
            GameUtil.write(equipment.stats, dataOutputStream);
        }
    }

    /**
     * Returns entry 4 of the template's stats, with the same precondition as getSkillLevel.
     */
    public static int getSkillPower(final byte slot) {
        return Player.equipments[slot].stats[4];
    }

    /**
     * Same layout as loadPotions, filling StackCache.countTable.
     */
    public static void loadStones(final DataInputStream dataInputStream) throws IOException {
        final int count = dataInputStream.readInt();
        StackCache.countTable.clear();
        for (int i = 0; i < count; ++i) {
            final Equipment equipment = new Equipment();
            equipment.attrs = GameUtil.readIntArray(dataInputStream);
            equipment.stats = GameUtil.readShortArray(dataInputStream);
            equipment.setName(equipment.lookupName());
            equipment.setSubtitle(equipment.lookupSubtitle());
            equipment.setDescription(equipment.lookupDescription());
            StackCache.countTable.put(new StringBuilder(String.valueOf(equipment.getKey())).toString(), equipment);
        }
    }

    /**
     * Writes StackCache.countTable in the layout loadStones reads.
     */
    public static void saveStones(final DataOutputStream dataOutputStream) throws IOException {
        final Hashtable countTable = StackCache.countTable;
        final Enumeration<String> keys = countTable.keys();
        dataOutputStream.writeInt(countTable.size());
        while (keys.hasMoreElements()) {
            final Equipment equipment = (Equipment) countTable.get(keys.nextElement());
            GameUtil.write(equipment.attrs, dataOutputStream);
            GameUtil.write(equipment.stats, dataOutputStream);
        }
    }

    /**
     * Same layout as loadPotions, filling BuffCounter.activeBuffs.
     */
    public static void loadGoods(final DataInputStream dataInputStream) throws IOException {
        final int count = dataInputStream.readInt();
        BuffCounter.activeBuffs.clear();
        for (int i = 0; i < count; ++i) {
            final Equipment equipment = new Equipment();
            equipment.attrs = GameUtil.readIntArray(dataInputStream);
            equipment.stats = GameUtil.readShortArray(dataInputStream);
            equipment.setName(equipment.lookupName());
            equipment.setSubtitle(equipment.lookupSubtitle());
            equipment.setDescription(equipment.lookupDescription());
            BuffCounter.activeBuffs.put(new StringBuilder(String.valueOf(equipment.getKey())).toString(), equipment);
        }
    }

    /**
     * Writes BuffCounter.activeBuffs in the layout loadGoods reads.
     */
    public static void saveGoods(final DataOutputStream dataOutputStream) throws IOException {
        final Hashtable activeBuffs = BuffCounter.activeBuffs;
        final Enumeration<String> keys = activeBuffs.keys();
        dataOutputStream.writeInt(activeBuffs.size());
        while (keys.hasMoreElements()) {
            final Equipment equipment = (Equipment) activeBuffs.get(keys.nextElement());
            GameUtil.write(equipment.attrs, dataOutputStream);
            GameUtil.write(equipment.stats, dataOutputStream);
        }
    }

    /**
     * Same layout as loadPotions, filling BuffAdder.activeBuffs.
     */
    public static void loadGems(final DataInputStream dataInputStream) throws IOException {
        final int count = dataInputStream.readInt();
        BuffAdder.activeBuffs.clear();
        for (int i = 0; i < count; ++i) {
            final Equipment equipment = new Equipment();
            equipment.attrs = GameUtil.readIntArray(dataInputStream);
            equipment.stats = GameUtil.readShortArray(dataInputStream);
            equipment.setName(equipment.lookupName());
            equipment.setSubtitle(equipment.lookupSubtitle());
            equipment.setDescription(equipment.lookupDescription());
            BuffAdder.activeBuffs.put(new StringBuilder(String.valueOf(equipment.getKey())).toString(), equipment);
        }
    }

    /**
     * Writes BuffAdder.activeBuffs in the layout loadGems reads.
     */
    public static void saveGems(final DataOutputStream dataOutputStream) throws IOException {
        final Hashtable activeBuffs = BuffAdder.activeBuffs;
        final Enumeration<String> keys = activeBuffs.keys();
        dataOutputStream.writeInt(activeBuffs.size());
        while (keys.hasMoreElements()) {
            final Equipment equipment = (Equipment) activeBuffs.get(keys.nextElement());
            GameUtil.write(equipment.attrs, dataOutputStream);
            GameUtil.write(equipment.stats, dataOutputStream);
        }
    }

    /**
     * The table is cleared before the count is read. Records go through BuffManager.addStacks with
     * 0 instead of a direct put, so the key handling is left to BuffManager.
     */
    public static void loadSkills(final DataInputStream dataInputStream) throws IOException {
        BuffManager.activeBuffs.clear();
        final int count = dataInputStream.readInt();
        for (int i = 0; i < count; ++i) {
            final Equipment equipment = new Equipment();
            equipment.attrs = GameUtil.readIntArray(dataInputStream);
            equipment.stats = GameUtil.readShortArray(dataInputStream);
            equipment.setName(equipment.lookupName());
            equipment.setSubtitle(equipment.lookupSubtitle());
            equipment.setDescription(equipment.lookupDescription());
            BuffManager.addStacks(equipment, 0);
        }
    }

    /**
     * Writes BuffManager.activeBuffs in the layout loadSkills reads, which also covers templates
     * reset registered there.
     */
    public static void saveSkills(final DataOutputStream dataOutputStream) throws IOException {
        final Hashtable activeBuffs = BuffManager.activeBuffs;
        final Enumeration<String> keys = activeBuffs.keys();
        dataOutputStream.writeInt(activeBuffs.size());
        while (keys.hasMoreElements()) {
            final Equipment equipment = (Equipment) activeBuffs.get(keys.nextElement());
            GameUtil.write(equipment.attrs, dataOutputStream);
            GameUtil.write(equipment.stats, dataOutputStream);
        }
    }

    /**
     * Empties all six tables and drops equipments so the next reset() rebuilds them.
     */
    public static void clearItemTables() {
        Player.equipments = null;
        BuffCache.buffTable.clear();
        StackCache.countTable.clear();
        BuffCounter.activeBuffs.clear();
        SkillSlots.skillTable.clear();
        BuffManager.activeBuffs.clear();
        BuffAdder.activeBuffs.clear();
    }

    /**
     * Acts on the canvas player, not on this. Both branches end with freshly zeroed arrays:
     * buffTable 7×3, statusEffects 5×2, debuffCooldown 5.
     */
    public static void resetStatusTables() {
        final Player player = GameCanvas.player;
        if (player.buffTable == null) {
            final int[] array = { 7, 3 };
            player.buffTable = (short[][]) Array.newInstance(Short.TYPE, array);
        }
        else {
            player.buffTable = null;
            final int[] array = { 7, 3 };
            player.buffTable = (short[][]) Array.newInstance(Short.TYPE, array);
        }
        if (player.statusEffects == null) {
            final int[] array = { 5, 2 };
            player.statusEffects = (short[][]) Array.newInstance(Short.TYPE, array);
        }
        else {
            player.statusEffects = null;
            final int[] array = { 5, 2 };
            player.statusEffects = (short[][]) Array.newInstance(Short.TYPE, array);
        }
        if (player.debuffCooldown == null) {
            player.debuffCooldown = new short[5];
        }
        else {
            player.debuffCooldown = null;
            player.debuffCooldown = new short[5];
        }
    }

    public static void getAnimFrameCount() {
    }

    public static void getAnimFrameOffset() {
    }

    /**
     * Marks the spin as finished only when a charge exists. render then counts rageTimer down
     * during action 27 and clears the spin state at zero.
     */
    public static void endWhirlwind() {
        if (Player.rageCharge > 0) {
            Player.skillFinished = true;
        }
    }

    /**
     * Switches state only if newState differs from prevState, but always resets the anim. State 16
     * uses the form column; directions 0 to 3 use column 0 of the state's row; any other direction
     * keeps the current anim. It always returns true.
     */
    private boolean applySkillState(final int newState) {
        if (this.prevState != newState) {
            this.jumpTo(newState);
        }
        // jumpTo already runs onStateEnter and updateMoveMask, so a state change runs them twice
        // here, and a repeat of the same state runs them once.
        if (newState == 16) {
            this.applyFormFrame(newState);
        }
        else {
            switch (this.direction) {
                case 0: {
                    this.setAnim(Player.STATE_ANIMS[newState][0]);
                    break;
                }
                case 1: {
                    this.setAnim(Player.STATE_ANIMS[newState][0]);
                    break;
                }
                case 2: {
                    this.setAnim(Player.STATE_ANIMS[newState][0]);
                    break;
                }
                case 3: {
                    this.setAnim(Player.STATE_ANIMS[newState][0]);
                    break;
                }
            }
        }
        this.onStateEnter();
        this.updateMoveMask();
        return true;
    }

    /**
     * Needs formIndex to be a valid column of STATE_ANIMS row 16.
     */
    private void applyFormFrame(final int newState) {
        this.changeAnim(Player.STATE_ANIMS[newState][this.formIndex]);
    }

    /**
     * speed is pixels per tick in position units: 8 gives 2048. Direction 3 moves along negative X, 2
     * along positive X, 0 along negative Y, 1 along positive Y. Other values keep the previous
     * step.
     */
    private void setMoveDirection(final int speed) {
        if (this.direction == 3 || this.direction == 2) {
            int stepX = -speed << 8;
            if (this.direction != 3) {
                stepX = speed << 8;
            }
            this.velX = stepX;
            this.velY = 0;
        }
        else if (this.direction == 0) {
            this.velX = 0;
            this.velY = -speed << 8;
        }
        else if (this.direction == 1) {
            this.velX = 0;
            this.velY = speed << 8;
        }
    }

    /**
     * Leaves skillMask equal to rowMask, or all bits when rowMask is -1. onKey passes 1, 2 or 4
     * for stats[36] values 0, 1 and 2, so only the chain row of that index stays eligible.
     * stats[36] of 1, for example, keeps row 1, the five-step chain.
     */
    private void resetSkillState(final int rowMask) {
        this.comboTimer = 15;
        Player.skillIndex = -1;
        Player.skillMask = 0;
        if (rowMask == -1) {
            Player.skillMask = -1;
        }
        else {
            Player.skillMask |= rowMask;
        }
    }

    /**
     * Sets the sprite up for play: camera follow, a stored facing, idle state 0, the shared skill
     * templates and the energy-drain defaults. A facing from readStat is copied into prevDirection
     * as well, so no turn is seen on the first tick.
     */
    @Override
    public final void reset() {
        super.reset();
        Camera.setTarget(this);
        this.prevDirection = this.direction = this.readStat(16400);
        this.setDirection(this.direction);
        this.setIdle();
        this.startAction(0, -1);
        // equipments is built only when null. The constructor, clearCache and clearItemTables null it.
        // Each of the 12 templates is registered in BuffManager only if its key is missing.
        if (Player.equipments == null) {
            Player.equipments = new Equipment[12];
            for (int i = 0; i < 12; ++i) {
                // Each template is built from kind 2 with the loop index as its id, so
                // equipments[i] is template i.
                Player.equipments[i] = Equipment.createFromTemplate((byte)2, (short)i, (short)0);
                if (!BuffManager.activeBuffs.containsKey(String.valueOf(Player.equipments[i].getKey()))) {
                    BuffManager.incrementCount(Player.equipments[i]);
                }
            }
        }
        this.onSpecialTile = false;
        // With these values, after 100 ticks without addEnergy think subtracts 1 energy every
        // second tick: a tick with regenTick 0 drains and reloads it to 1, and the next tick only
        // counts it down.
        this.regenDelayMax = 100;
        this.regenTick = 0;
        this.regenInterval = 1;
        this.regenDelay = 0;
        this.regenAmount = 1;
    }

    /**
     * Handles one key code by current state. In states 0 and 1: key 6 starts the spin, key 5 picks
     * up or starts a combo, keys 1 to 4 walk, keys 7 to 10 dash, and key 0 stops a walk. State 2
     * maps key 5 to pickup or the dash attack and re-dashes on any direction key. State 11 turns
     * on keys 1 and 2 and starts state 26 on key 5. State 23 charges and steers the spin. Keys 1,
     * 7 face direction 3, 2 and 8 face 2, 3 and 9 face 0, 4 and 10 face 1.
     */
    public final void onKey(final byte key) {
        switch (this.state) {
            case 0:
            case 1: {
                // The state check lets the spin start only from idle state 0, not while walking.
                if (key == 6 && this.state != 1) {
                    if (this.stats[37] <= 0) {
                        break;
                    }
                    // Starting needs enough energy for a full charge, stats[44] times stats[42];
                    // at 5 per step and 10 steps that is 50. stats[37] of zero or below blocks the
                    // spin silently.
                    if (this.stats[3] < this.stats[44] * this.stats[42]) {
                        if (Player.warnCount == 0) {
                            GameCanvas.showText("\u6012\u6c14\u4e0d\u8db3,\u65e0\u6cd5\u91ca\u653e\u65cb\u98ce\u65a9!");
                        }
                        if (++Player.warnCount >= 8) {
                            Player.warnCount = 0;
                        }
                        break;
                    }
                    GameCanvas.soundManager.play(SoundManager.SFX_XUANFENG);
                    // The spin enters state 23 at once and pendingState 5 marks charging, which
                    // think and the state 23 key handler both read.
                    Player.pendingState = 5;
                    this.applySkillState(23);
                    Player.skillActive = true;
                    Player.skillFinished = false;
                    if (Player.barImageA == null) {
                        Player.barImageA = GameUtil.loadImage("bar1");
                    }
                    if (Player.barImageB == null) {
                        Player.barImageB = GameUtil.loadImage("bar2");
                        break;
                    }
                    break;
                }
                else if (key == 5) {
                    if (this.pickup != null) {
                        this.pickup.computeBounds(1, Sprite.bounds);
                        this.computeBounds(1, Sprite.boxB);
                        // The compound assignment adds 3 * height >> 2, so the top edge drops
                        // three quarters of the way down. A box from 10 to 50 becomes 40 to 50,
                        // and the pickup must touch the player's feet.
                        Sprite.boxB[1] += 3 * (Sprite.boxB[3] - Sprite.boxB[1]) >> 2;
                        if (GameUtil.intersects(Sprite.bounds, Sprite.boxB)) {
                            Player.pendingState = 7;
                            this.startAction(24, -1);
                        }
                        else {
                            // Without overlap the pickup is forgotten, so the same press falls
                            // through to the combo below.
                            this.pickup = null;
                        }
                    }
                    if (this.pickup == null) {
                        // A combo starts only when the canvas player is not already in combo state
                        // 3. Further steps come from later presses in state 0 or 1 while
                        // comboTimer runs.
                        if (GameCanvas.player.state != 3) {
                            GameCanvas.player.startAction(3, 8);
                            Player.pendingState = 2;
                            if (this.stats[36] == 0) {
                                this.resetSkillState(1);
                            }
                            else if (this.stats[36] == 1) {
                                this.resetSkillState(2);
                            }
                            else if (this.stats[36] == 2) {
                                this.resetSkillState(4);
                            }
                            // resetSkillState has just set comboTimer to 15, so this block always
                            // runs. It queues the lowest eligible row and drops other rows whose
                            // input bit is not held or whose chain is at its last step.
                            if (this.comboTimer > 0) {
                                for (int i = 0; i < Player.skillCount; ++i) {
                                    if ((Player.skillMask & 1 << i) != 0x0) {
                                        Player.skillIndex = i;
                                        for (int j = 0; j < Player.skillCount; ++j) {
                                            if (i != j && (Player.skillMask & 1 << j) != 0x0) {
                                                if (!Input.isPressed(Player.maskBits[j][Player.skillStep]) || Player.skillStep >= Player.maskBits[j].length - 1) {
                                                    Player.skillMask &= 0xFFFFFFFF ^ 1 << j;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                            // skillStep is not reset on a new combo. think zeroes it only when
                            // comboTimer runs out, so a press before then plays the next step of
                            // the chain.
                            this.advanceSkillStep();
                            break;
                        }
                        break;
                    }
                    break;
                }
                else {
                    if (key == 1 && (GameCanvas.player.state == 0 || GameCanvas.player.state == 1)) {
                        Player.pendingState = 0;
                        this.setDirection(3);
                        this.applySkillState(1);
                        break;
                    }
                    if (key == 2 && (GameCanvas.player.state == 0 || GameCanvas.player.state == 1)) {
                        Player.pendingState = 0;
                        this.setDirection(2);
                        this.applySkillState(1);
                        break;
                    }
                    if (key == 3 && (GameCanvas.player.state == 0 || GameCanvas.player.state == 1)) {
                        Player.pendingState = 0;
                        this.setDirection(0);
                        this.applySkillState(1);
                        break;
                    }
                    if (key == 4 && (GameCanvas.player.state == 0 || GameCanvas.player.state == 1)) {
                        Player.pendingState = 0;
                        this.setDirection(1);
                        this.applySkillState(1);
                        break;
                    }
                    // Dash keys also accept state 2, but this branch only runs in states 0 and 1;
                    // state 2 presses go to the case below.
                    if (key == 7 && (GameCanvas.player.state == 0 || GameCanvas.player.state == 1 || GameCanvas.player.state == 2)) {
                        Player.pendingState = 1;
                        this.setDirection(3);
                        this.applySkillState(2);
                        break;
                    }
                    if (key == 10 && (GameCanvas.player.state == 0 || GameCanvas.player.state == 1 || GameCanvas.player.state == 2)) {
                        Player.pendingState = 1;
                        this.setDirection(1);
                        this.applySkillState(2);
                        break;
                    }
                    if (key == 8 && (GameCanvas.player.state == 0 || GameCanvas.player.state == 1 || GameCanvas.player.state == 2)) {
                        Player.pendingState = 1;
                        this.setDirection(2);
                        this.applySkillState(2);
                        break;
                    }
                    if (key != 9 || (GameCanvas.player.state != 0 && GameCanvas.player.state != 1 && GameCanvas.player.state != 2)) {
                        // Key 0 ends a walk from state 1 and requests idle with pendingState 99.
                        if (key == 0 && GameCanvas.player.state == 1) {
                            Player.pendingState = 99;
                            this.startAction(0, -1);
                            break;
                        }
                        break;
                    }
                    else {
                        Player.pendingState = 1;
                        this.setDirection(0);
                        this.applySkillState(2);
                        break;
                    }
                }
            }
            case 2: {
                // In state 2 a known pickup starts state 24 without the overlap test used in
                // states 0 and 1. Otherwise the dash becomes attack state 17, and touch input is
                // unlocked.
                if (key == 5) {
                    if (this.pickup != null) {
                        Player.pendingState = 7;
                        this.startAction(24, -1);
                        break;
                    }
                    GameCanvas.soundManager.play(SoundManager.SFX_AXE_4);
                    Player.pendingState = 4;
                    this.applySkillState(17);
                    GameCanvas.touchInput.locked = false;
                    break;
                }
                else if ((key != 7 && key != 1) || (GameCanvas.player.state != 0 && GameCanvas.player.state != 1 && GameCanvas.player.state != 2)) {
                    if ((key == 10 || key == 4) && (GameCanvas.player.state == 0 || GameCanvas.player.state == 1 || GameCanvas.player.state == 2)) {
                        Player.pendingState = 1;
                        this.setDirection(1);
                        this.applySkillState(2);
                        break;
                    }
                    if ((key == 8 || key == 2) && (GameCanvas.player.state == 0 || GameCanvas.player.state == 1 || GameCanvas.player.state == 2)) {
                        Player.pendingState = 1;
                        this.setDirection(2);
                        this.applySkillState(2);
                        break;
                    }
                    if ((key == 9 || key == 3) && (GameCanvas.player.state == 0 || GameCanvas.player.state == 1 || GameCanvas.player.state == 2)) {
                        Player.pendingState = 1;
                        this.setDirection(0);
                        this.applySkillState(2);
                        break;
                    }
                    break;
                }
                else {
                    Player.pendingState = 1;
                    this.setDirection(3);
                    this.applySkillState(2);
                    break;
                }
            }
            case 11: {
                // Keys 1 and 2 only turn the player in this state. Key 5 starts state 26, whose
                // strikes think resolves until the anim ends.
                if (key == 1) {
                    this.setDirection(3);
                }
                else if (key == 2) {
                    this.setDirection(2);
                }
                if (key == 5) {
                    GameCanvas.soundManager.play(SoundManager.SFX_LIGHTING);
                    GameCanvas.soundManager.play(SoundManager.SFX_AXE_3);
                    this.startAction(26, -1);
                    break;
                }
                break;
            }
            case 23: {
                switch (Player.pendingState) {
                    // Key charging here mirrors the held-input charging in think. Direction keys
                    // cancel into walk or dash without resetting rageCharge, which then decays in
                    // render.
                    case 5: {
                        // Each key 6 press below full charge costs stats[44] energy. The press
                        // that reaches stats[42] clamps the charge and loads rageTimer from
                        // stats[43]; with stats[42] of 3, the third press does both.
                        if (key == 6 && this.action != 27) {
                            if (Player.rageCharge < this.stats[42]) {
                                this.stats[3] -= this.stats[44];
                            }
                            if (++Player.rageCharge >= this.stats[42]) {
                                Player.rageCharge = this.stats[42];
                                Player.rageTimer = this.stats[43];
                            }
                        }
                        else if (Player.rageCharge >= this.stats[42] && this.action != 27) {
                            this.changeAnim(27);
                            Player.skillFinished = true;
                        }
                        // Key 0 goes idle but does not return, so the direction checks below still
                        // run and match nothing for key 0.
                        if (key == 0) {
                            Player.pendingState = 99;
                            this.startAction(0, -1);
                        }
                        if (key == 1) {
                            Player.pendingState = 0;
                            this.setDirection(3);
                            this.applySkillState(1);
                            return;
                        }
                        if (key == 2) {
                            Player.pendingState = 0;
                            this.setDirection(2);
                            this.applySkillState(1);
                            return;
                        }
                        if (key == 3) {
                            Player.pendingState = 0;
                            this.setDirection(0);
                            this.applySkillState(1);
                            return;
                        }
                        if (key == 4) {
                            Player.pendingState = 0;
                            this.setDirection(1);
                            this.applySkillState(1);
                            return;
                        }
                        if (key == 7) {
                            Player.pendingState = 1;
                            this.setDirection(3);
                            this.applySkillState(2);
                            return;
                        }
                        if (key == 10) {
                            Player.pendingState = 1;
                            this.setDirection(1);
                            this.applySkillState(2);
                            return;
                        }
                        if (key == 8) {
                            Player.pendingState = 1;
                            this.setDirection(2);
                            this.applySkillState(2);
                            return;
                        }
                        if (key == 9) {
                            Player.pendingState = 1;
                            this.setDirection(0);
                            this.applySkillState(2);
                            return;
                        }
                        break;
                    }
                    case 6: {
                        // The spin sound plays on the first action sequence. Direction keys steer
                        // the moving spin without leaving state 23.
                        if (GameCanvas.player.anim.getActionSequenceId() == 0) {
                            GameCanvas.soundManager.play(SoundManager.SFX_XUANFENG);
                        }
                        if (key == 1) {
                            Player.pendingState = 6;
                            this.setDirection(3);
                            break;
                        }
                        if (key == 2) {
                            Player.pendingState = 6;
                            this.setDirection(2);
                            break;
                        }
                        if (key == 3) {
                            Player.pendingState = 6;
                            this.setDirection(0);
                            break;
                        }
                        if (key == 4) {
                            Player.pendingState = 6;
                            this.setDirection(1);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * While invulnerable, gains are ignored but zero or negative changes still apply. Every call
     * restarts the drain delay in think.
     */
    public final void addEnergy(final int amount) {
        if (!this.invulnerable) {
            this.stats[3] += amount;
        }
        else if (amount <= 0) {
            this.stats[3] += amount;
        }
        // A call with amount 0 changes no energy but still refreshes stats and postpones the
        // drain.
        this.refreshStats();
        this.regenDelay = this.regenDelayMax;
    }

    public final void setNearbyItem(final Enemy pickup) {
        this.pickup = pickup;
    }

    /**
     * Copies position and stats from another player, then places every BuffManager entry into
     * equipments at its template id. equipments must already exist, and the source stats must be
     * at least as long as this.stats. A null argument does nothing.
     */
    public final void copyFrom(final Player player) {
        if (player != null) {
            this.posX = player.posX;
            this.posY = player.posY;
            System.arraycopy(player.stats, 0, this.stats, 0, this.stats.length);
            final Enumeration<String> keys = BuffManager.activeBuffs.keys();
            while (keys.hasMoreElements()) {
                final Equipment equipment = (Equipment) BuffManager.activeBuffs.get(keys.nextElement());
                Player.equipments[equipment.getTemplateId()] = equipment;
            }
        }
    }

    /**
     * Draws in order: emote, effect sprite, the body with suitInfo, the spin charge bar, auras,
     * status icons, misses, particles, then the equipped-level overlay. It also advances the spin
     * counters, so rageCharge and rageTimer change once per render call, not per think.
     */
    @Override
    public final void render(final Graphics graphics) {
        if (this.anim != null) {
            this.drawEmote(graphics);
            if (this.effectSprite != null) {
                this.effectSprite.setPosition(this.posX >> 8, this.posY >> 8);
                this.effectSprite.update();
                this.effectSprite.draw(graphics, null);
            }
            this.anim.setPosition(this.posX >> 8, this.posY >> 8);
            this.anim.draw(graphics, this.suitInfo);
            // During spin action 27 the timer runs only after skillFinished is set. When it
            // reaches zero, charge, timer and both flags reset, and think's state 23 then returns
            // to idle.
            if (Player.rageTimer > 0 && this.action == 27) {
                if (Player.skillFinished && --Player.rageTimer <= 0) {
                    Player.rageTimer = (Player.rageCharge = 0);
                    Player.skillFinished = false;
                    Player.skillActive = false;
                }
            }
            else if (Player.rageCharge > 0 && this.action == 26) {
                this.computeBounds(1, Sprite.bounds);
                // The bar is centred over the sprite's top edge, 15 pixels above it, in screen
                // coordinates after subtracting the camera scroll.
                final int barX = (Sprite.bounds[0] + Sprite.bounds[2]) / 2 - Camera.scrollX;
                final int barY = Sprite.bounds[1] - 15 - Camera.scrollY;
                if (Player.rageCharge >= this.stats[42]) {
                    graphics.drawImage(Player.barImageB, barX - 10, barY, 3);
                }
                else {
                    graphics.drawImage(Player.barImageA, barX - 10, barY, 3);
                }
                // Fill is proportional to the charge over 38 pixels: 3 of 5 gives 22. The clip
                // starts 2 pixels left of the lines, so 20 of the three coloured rows show.
                final int fillWidth = Player.rageCharge * 38 / this.stats[42];
                graphics.setClip(barX - 30, barY - 3, fillWidth, 5);
                graphics.setColor(8782081);
                graphics.drawLine(barX - 28, barY - 1, barX - 28 + fillWidth, barY - 1);
                graphics.setColor(12517890);
                graphics.drawLine(barX - 28, barY, barX - 28 + fillWidth, barY);
                graphics.setColor(16711680);
                graphics.drawLine(barX - 28, barY + 1, barX - 28 + fillWidth, barY + 1);
                // Restores the full 640×360 clip, the same view size think uses for random
                // landings.
                graphics.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
            }
            else {
                // Outside actions 26 and 27, any leftover charge and timer drain by one per frame.
                if (Player.rageCharge > 0 && --Player.rageCharge < 0) {
                    Player.rageCharge = 0;
                }
                if (Player.rageTimer > 0 && --Player.rageTimer < 0) {
                    Player.rageTimer = 0;
                }
            }
            // Screen position is refreshed before the overlays that follow the body.
            this.computeScreenPos();
            if (this.invulnerable) {
                // Created at frame 6 on first use. Later frames only reload the anim data and
                // follow the body's play direction.
                if (this.invulnAura == null) {
                    (this.invulnAura = new AnimSprite(Assets.animData[68])).setFrame(6);
                }
                else {
                    this.invulnAura.setAnimData(Assets.animData[68]);
                }
                this.invulnAura.setPlayDirection(this.anim.getPlayDirection());
                this.invulnAura.update();
                this.invulnAura.setPosition(this.posX >> 8, this.posY >> 8);
                this.invulnAura.draw(graphics, null);
            }
            if (this.buffTicks > 0) {
                if (this.buffSprite == null) {
                    (this.buffSprite = new AnimSprite(Assets.animData[68])).setFrame(8);
                }
                else {
                    this.buffSprite.setAnimData(Assets.animData[68]);
                }
                this.buffSprite.setPlayDirection(this.anim.getPlayDirection());
                this.buffSprite.setPosition(this.posX >> 8, this.posY >> 8);
                this.buffSprite.update();
                this.buffSprite.draw(graphics, null);
            }
            if (this.healTicks > 0) {
                if (this.healSprite == null) {
                    (this.healSprite = new AnimSprite(Assets.animData[68])).setFrame(7);
                }
                else {
                    this.healSprite.setAnimData(Assets.animData[68]);
                }
                this.healSprite.setPlayDirection(this.anim.getPlayDirection());
                this.healSprite.setPosition(this.posX >> 8, this.posY >> 8);
                this.healSprite.update();
                this.healSprite.draw(graphics, null);
            }
            this.drawStatusEffects(graphics);
            this.drawMiss(graphics);
            // Particles draw only when totalCount is nonzero, the same condition under which
            // update advances the emitter.
            if (Player.totalCount != 0) {
                final ParticleEmitter emitter = GameCanvas.emitter;
                if (emitter.particles != null) {
                    for (int i = 0; i < emitter.particles.length; ++i) {
                        if (emitter.particles[i] != null) {
                            emitter.particles[i].draw(graphics);
                        }
                    }
                }
            }
            if (this.stats[20] > 0) {
                // The overlay row is taken from bits 8 to 23 of the worn item id: 0x0305 gives row
                // 3. Column 9 of 1000 or 1001 forces overlay 1. Otherwise column 2 of 2 gives 3, 3
                // gives 2, 4 or more gives 1, and anything else draws nothing.
                final int auxRow = (this.stats[20] & 0xFFFF00) >> 8;
                int overlay;
                if (GameData.skillAux[auxRow][9] != 1000 && GameData.skillAux[auxRow][9] != 1001) {
                    if (GameData.skillAux[auxRow][2] == 2) {
                        overlay = 3;
                    }
                    else {
                        overlay = 0;
                    }
                    if (GameData.skillAux[auxRow][2] == 3) {
                        overlay = 2;
                    }
                    if (GameData.skillAux[auxRow][2] >= 4) {
                        overlay = 1;
                    }
                }
                else {
                    overlay = 1;
                }
                if (overlay > 0) {
                    int animIndex = 0;
                    switch (overlay) {
                        case 1: {
                            animIndex = 86;
                            break;
                        }
                        case 2: {
                            animIndex = 87;
                            break;
                        }
                        case 3: {
                            animIndex = 88;
                            break;
                        }
                    }
                    this.levelSprite.setAnimData(Assets.animData[animIndex]);
                    // The overlay is drawn only for body actions 0 to 7, and it copies their frame
                    // and sequence so it stays in step with the body.
                    if (this.anim.getActionId() <= 7) {
                        this.levelSprite.setPlayDirection(this.anim.getPlayDirection());
                        this.levelSprite.setFrame(this.anim.getActionId());
                        this.levelSprite.setActionSequenceId(this.anim.getActionSequenceId());
                        this.levelSprite.setPosition(this.posX >> 8, this.posY >> 8);
                        this.levelSprite.draw(graphics, null);
                    }
                }
            }
        }
    }

    /**
     * Draws only the effect sprite at the given pixel position, without the body or any overlays.
     */
    public final void renderAt(final Graphics graphics, final int x, final int y) {
        if (this.effectSprite != null) {
            this.effectSprite.setPosition(x, y);
            this.effectSprite.update();
            this.effectSprite.draw(graphics);
        }
    }

    /**
     * Kind 1 items are consumables: their effects apply to the canvas player and
     * GameCanvas.savePayData runs for the selected slot. Any other item casts a skill by its
     * attack code, after refusing while invulnerable, while paralyzed, when energy is short, or
     * when isDepleted is false. Code 9 needs full energy, stats[3] at least stats[4], and costs
     * nothing up front because update drains it later. Other codes pay getPowerBonus and refresh
     * durability.
     */
    public final void useItem(final Equipment equipment) {
        if (equipment == null) {
            return;
        }
        if (equipment.getKind() == 1) {
            BuffCache.applyBuffEffects(GameCanvas.player, equipment);
            GameCanvas.soundManager.play(SoundManager.SFX_USE_DRUG);
            GameCanvas.savePayData(SaveSlotScreen.selectedSlot);
            return;
        }
        final short attack = (short)equipment.getAttack();
        if (this.invulnerable) {
            GameCanvas.effects.show(3, 2, 0);
            GameCanvas.showText("#Equip_Common#\u72c2\u5316\u4e2d,\u65e0\u6cd5\u4f7f\u7528\u6280\u80fd");
            return;
        }
        if (this.paralyzed) {
            GameCanvas.effects.show(3, 2, 0);
            GameCanvas.showText("#Equip_Common#\u7729\u6655\u4e2d,\u65e0\u6cd5\u4f7f\u7528\u6280\u80fd!");
            return;
        }
        final int powerBonus = equipment.getPowerBonus();
        if (attack != 9) {
            if (this.stats[3] < powerBonus) {
                GameCanvas.effects.show(3, 2, 0);
                GameCanvas.showText("#Equip_Common#\u6012\u6c14\u4e0d\u8db3!");
                return;
            }
        }
        else if (this.stats[3] < this.stats[4]) {
            GameCanvas.effects.show(3, 2, 0);
            GameCanvas.showText("#Equip_Common#\u6012\u6c14\u672a\u6ee1,\u4e0d\u80fd\u91ca\u653e\u72c2\u5316\u6280\u80fd!");
            return;
        }
        if (attack != 9) {
            if (!equipment.isDepleted()) {
                GameCanvas.effects.show(3, 2, 0);
                GameCanvas.showText("#Equip_Common#\u6280\u80fd\u51b7\u5374\u4e2d,\u8bf7\u7a0d\u540e!");
                return;
            }
            this.stats[3] -= powerBonus;
            equipment.refreshDurability();
        }
        this.bonusDamagePct = 0;
        // Each cast rolls a fresh damage bonus for its strikes, and think's combo state 3 zeroes
        // it again.
        this.bonusDamagePct = equipment.getRandomBonus();
        Player.castSkill = equipment.getTemplateIndex();
        switch (attack) {
            case 1: {
                // Codes 1 and 2 enter state 16 with strike actions 24 and 25. There, think returns
                // to idle once the anim can act, and strikeTargets runs without a hit roll.
                Player.pendingState = 3;
                this.skillAction = 24;
                this.jumpTo(16);
                if (this.skillAction != -1) {
                    this.changeAnim(this.skillAction);
                }
                GameCanvas.soundManager.play(SoundManager.SFX_SKILL_1);
                break;
            }
            case 2: {
                Player.pendingState = 3;
                this.skillAction = 25;
                this.jumpTo(16);
                if (this.skillAction != -1) {
                    this.changeAnim(this.skillAction);
                }
                GameCanvas.soundManager.play(SoundManager.SFX_AXE_4);
                break;
            }
            case 8: {
                Player.pendingState = 3;
                this.skillAction = 30;
                // The heal duration comes from the refined value. While healTicks is positive,
                // update skips the hit reaction.
                this.healTicks = (this.healTotal = equipment.getRefinedValue());
                this.jumpTo(16);
                if (this.skillAction != -1) {
                    this.changeAnim(this.skillAction);
                }
                GameCanvas.soundManager.play(SoundManager.SFX_STRENG);
                GameCanvas.effects.show(4, 15, 15);
                break;
            }
            case 10: {
                Player.pendingState = 3;
                this.skillAction = 30;
                this.buffTicks = equipment.getRefinedValue();
                this.jumpTo(16);
                if (this.skillAction != -1) {
                    this.changeAnim(this.skillAction);
                }
                GameCanvas.soundManager.play(SoundManager.SFX_STRENG);
                GameCanvas.effects.show(4, 15, 15);
                break;
            }
            case 4: {
                Player.pendingState = 3;
                this.skillAction = 28;
                // Hop count for the state 16 strike, counted down in think.
                this.skillTimers[2] = 5;
                // Code 4 is the hop skill: action 28 ends in a jump to a target, then action 29
                // repeats, with hops counted by skillTimers[2].
                GameCanvas.loadAnimation();
                this.jumpTo(16);
                if (this.skillAction != -1) {
                    this.changeAnim(this.skillAction);
                }
                GameCanvas.soundManager.play(SoundManager.SFX_STRENG);
                break;
            }
            case 9: {
                GameCanvas.loadAnimation();
                Player.pendingState = 3;
                this.skillAction = 30;
                // Code 9 turns on invulnerability with stats[46] grace ticks before update starts
                // draining stats[48] energy per tick. It ends at zero energy.
                this.invulnerable = true;
                this.drainTicks = this.stats[46];
                this.jumpTo(16);
                if (this.skillAction != -1) {
                    this.changeAnim(this.skillAction);
                }
                GameCanvas.soundManager.play(SoundManager.SFX_STRENG);
                break;
            }
        }
    }

    /**
     * Passing true leaves the current effect sprite as it is.
     */
    public final void setEffectActive(final boolean effectActive) {
        if (!effectActive) {
            this.effectSprite = null;
        }
    }

    /**
     * Unlike applySkillState, this always switches state, so the state's entry effects rerun even
     * for the current state. A frameOffset other than -1 is passed to anim.setFlag before the anim
     * is chosen by state and direction. It always returns true.
     */
    public final boolean startAction(final int newState, final int frameOffset) {
        this.jumpTo(newState);
        if (frameOffset != -1) {
            this.anim.setFlag(frameOffset);
        }
        if (newState == 16) {
            this.applyFormFrame(newState);
        }
        else {
            this.playStateAnim(newState, this.direction, Player.STATE_ANIMS);
        }
        this.onStateEnter();
        this.updateMoveMask();
        return true;
    }

    /**
     * Runs one tick after super.think agrees and returns false otherwise. It runs the energy
     * drain, the trailing HP display, the combo timer, the idle push for the canvas player,
     * auto-use, then the per-state logic that acts on pendingState.
     */
    @Override
    public final boolean think() {
        boolean handled = false;
        if (super.think()) {
            // Energy drains only after the addEnergy delay has run out and only while stats[3] is
            // positive. See regenTick for the pacing.
            if (this.regenDelay > 0) {
                --this.regenDelay;
            }
            else {
                this.regenDelay = 0;
                if (this.stats[3] > 0) {
                    if (this.regenTick > 0) {
                        --this.regenTick;
                    }
                    else {
                        this.regenTick = this.regenInterval;
                        this.stats[3] -= this.regenAmount;
                        this.refreshStats();
                    }
                }
            }
            // Shown HP slides down by hpDrain per tick and snaps once it is within one step,
            // or when HP rose. Going from 100 toward 70 in steps of 10 shows 90, 80, then 70.
            if (this.trailingHp > this.stats[1] + this.hpDrain) {
                this.trailingHp -= this.hpDrain;
            }
            else {
                this.trailingHp = this.stats[1];
            }
            // When the chain window closes, the next combo press starts again from step 0.
            if (this.comboTimer <= 0) {
                Player.skillStep = 0;
                Player.skillIndex = -1;
            }
            else {
                --this.comboTimer;
            }
            // For the canvas player, idle and walking are pushed back to state 0 with pendingState
            // 99 on every tick with no direction held. This runs before the switch below reads pendingState.
            if (!GameCanvas.directionHeld && (GameCanvas.player.state == 1 || GameCanvas.player.state == 0)) {
                Player.pendingState = 99;
                this.applySkillState(0);
            }
            this.onEnterFrame();
            if (GameCanvas.autoUse && this.state != 4) {
                // Both thresholds are 30 percent of the maximum: with 200 max HP, HP at or below
                // 60 counts as low. Integer division rounds down.
                final boolean lowHp = this.stats[1] <= this.stats[2] * 30 / 100;
                final boolean lowEnergy = this.stats[3] <= this.stats[4] * 30 / 100;
                if (lowHp || lowEnergy) {
                    // First means first in Hashtable key order, which is not the order the potions
                    // were loaded.
                    final Enumeration<String> keys = (Enumeration<String>)BuffCache.buffTable.keys();
                    // uses the first potion that restores HP
                    while (keys.hasMoreElements()) {
                        final Equipment kind = (Equipment) BuffCache.buffTable.get(keys.nextElement());
                        if (lowHp) {
                            if (kind.stats[0] > 0 || kind.stats[2] > 0) {
                                BuffCache.applyBuffEffects(GameCanvas.player, kind);
                                GameCanvas.showText("\u81ea\u52a8\u4f7f\u7528:" + kind.getDisplayName());
                                break;
                            }
                        }
                    }
                }
            }
            switch (this.state) {
                case 0: {
                    switch (Player.pendingState) {
                        case 0: {
                            this.startAction(1, -1);
                            break;
                        }
                        case 1: {
                            this.startAction(2, -1);
                            break;
                        }
                        case 3: {
                            this.jumpTo(16);
                            if (this.skillAction != -1) {
                                this.changeAnim(this.skillAction);
                            }
                            break;
                        }
                        case 4: {
                            this.startAction(17, -1);
                            break;
                        }
                        case 5: {
                            this.startAction(23, -1);
                            break;
                        }
                        case 7: {
                            this.startAction(24, -1);
                            break;
                        }
                    }
                    break;
                }
                case 1: {
                    // Walking sets velocity from the facing at speed 8, 2048 position units per
                    // tick, on every tick of state 1.
                    this.setMoveDirection(8);
                    switch (Player.pendingState) {
                        case 1: {
                            this.startAction(2, -1);
                            break;
                        }
                        case 3: {
                            this.jumpTo(16);
                            if (this.skillAction != -1) {
                                this.changeAnim(this.skillAction);
                            }
                            break;
                        }
                        case 5: {
                            this.startAction(23, -1);
                            break;
                        }
                        case 7: {
                            this.startAction(24, -1);
                            break;
                        }
                        case 99: {
                            this.startAction(0, -1);
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    // Dashing moves at speed 10. Post-increment compares the old count, so a count
                    // starting at 0 ends the dash on the 17th tick where canAct holds; ticks where
                    // canAct fails do not count.
                    this.setMoveDirection(10);
                    switch (Player.pendingState) {
                        case 3: {
                            this.jumpTo(16);
                            if (this.skillAction != -1) {
                                this.changeAnim(this.skillAction);
                            }
                            break;
                        }
                        case 4: {
                            if (this.action != 11) {
                                this.startAction(17, -1);
                                break;
                            }
                            break;
                        }
                    }
                    if (this.state == 2 && this.canAct() && this.stepCounter++ > 15) {
                        this.startAction(0, -1);
                    }
                    break;
                }
                case 3: {
                    // Combo hits carry no skill bonus, so any bonus left by useItem is dropped.
                    this.bonusDamagePct = 0;
                    // Frame 4 closes each combo strike. The queued step plays, or the player goes
                    // idle when no key queued one. The hit flags set by strikeTargets are cleared
                    // here.
                    if (this.anim.hasFlag(4)) {
                        if (!this.advanceSkillStep()) {
                            this.startAction(0, -1);
                        }
                        this.clearFlagBits(1073807360);
                    }
                    this.strikeTargets();
                    break;
                }
                case 4: {
                    // Death state: once the anim can act, the game moves to screen 23 and clears
                    // input.
                    if (this.canAct()) {
                        GameCanvas.gotoScreen(23);
                        Input.clear();
                    }
                    break;
                }
                case 5: {
                    if (this.canAct()) {
                        boolean knockedDown = false;
                        // Hit actions 2, 3 and 4 lead to knockdown state 11, then state 12, then
                        // idle. Other hit actions return to idle directly.
                        if (this.state == 5 && (this.action == 3 || this.action == 4 || this.action == 2)) {
                            knockedDown = true;
                        }
                        if (knockedDown) {
                            this.startAction(11, -1);
                            break;
                        }
                        this.startAction(0, -1);
                        break;
                    }
                    break;
                }
                case 11: {
                    if (this.canAct()) {
                        this.startAction(12, -1);
                        break;
                    }
                    break;
                }
                case 12: {
                    if (this.canAct()) {
                        this.changeState(0, this.direction);
                        break;
                    }
                    break;
                }
                case 16: {
                    // Strike actions 24, 25 and 30 go idle once their anim can act. Only the hop
                    // actions 28 and 29 stay in state 16.
                    if (this.action != 28 && this.action != 29 && this.canAct()) {
                        Player.pendingState = 99;
                        this.startAction(0, -1);
                    }
                    if (this.action == 28) {
                        if (this.canAct()) {
                            GameCanvas.soundManager.play(SoundManager.SFX_AXE_6);
                            this.collectNearbyTargets();
                            if (this.nearbyTargets.size() > 0) {
                                final Sprite sprite = (Sprite)this.nearbyTargets.elementAt(GameUtil.randomInt(0, this.nearbyTargets.size() - 1));
                                // The start point is saved so the last hop can bring the player
                                // back. Landing 256 units below a target places the player one
                                // pixel under it.
                                this.skillTimers[0] = this.posX;
                                this.skillTimers[1] = this.posY;
                                this.posX = sprite.posX;
                                this.posY = sprite.posY + 256;
                                this.changeAnim(29);
                            }
                            else {
                                this.skillTimers[0] = this.posX;
                                this.skillTimers[1] = this.posY;
                                final int scrollX = Camera.scrollX;
                                // With no visible target, the landing is random within the view: x
                                // between scroll plus 20 and plus 620, y between scroll plus 225
                                // and plus 340.
                                final int maxX = Camera.scrollX + 640 - 20;
                                final int minY = Camera.scrollY + 225;
                                final int maxY = Camera.scrollY + 360 - 20;
                                this.posX = GameUtil.randomInt(scrollX + 20, maxX) << 8;
                                this.posY = GameUtil.randomInt(minY, maxY) << 8;
                                this.changeAnim(29);
                            }
                        }
                    }
                    else if (this.action == 29 && this.skillTimers[3] == 0) {
                        if (this.canAct()) {
                            GameCanvas.soundManager.play(SoundManager.SFX_AXE_6);
                            // Starting from 5, this counts 4, 3, 2, 1, 0 with a hop each time,
                            // then returns at -1, so one cast makes six hops in all.
                            --this.skillTimers[2];
                            if (this.skillTimers[2] < 0) {
                                this.changeAnim(29);
                                this.posX = this.skillTimers[0];
                                this.posY = this.skillTimers[1];
                                // Marks the return hop. When that anim can act, the next branch
                                // goes idle and clears the marker.
                                this.skillTimers[3] = 1;
                                break;
                            }
                            if (GameCanvas.focusActor != null && GameCanvas.focusActor.state == 4) {
                                this.nearbyTargets.removeElement(GameCanvas.focusActor);
                            }
                            if (this.nearbyTargets.size() > 0) {
                                final Sprite sprite = (Sprite)this.nearbyTargets.elementAt(GameUtil.randomInt(0, this.nearbyTargets.size() - 1));
                                this.posX = sprite.posX;
                                this.posY = sprite.posY + 256;
                                this.changeAnim(29);
                            }
                            else {
                                final int scrollX = Camera.scrollX;
                                final int maxX = Camera.scrollX + 640 - 20;
                                final int minY = Camera.scrollY + 225;
                                final int maxY = Camera.scrollY + 360 - 20;
                                this.posX = GameUtil.randomInt(scrollX + 20, maxX) << 8;
                                this.posY = GameUtil.randomInt(minY, maxY) << 8;
                                this.changeAnim(29);
                            }
                        }
                    }
                    else if (this.action == 29 && this.skillTimers[3] == 1 && this.canAct()) {
                        Player.pendingState = 99;
                        this.startAction(0, -1);
                        this.posX = this.skillTimers[0];
                        this.posY = this.skillTimers[1];
                        this.skillTimers[3] = 0;
                    }
                    // Strikes run every tick of state 16, and the hit roll is skipped in this
                    // state.
                    this.strikeTargets();
                    break;
                }
                case 17: {
                    if (this.canAct()) {
                        Player.pendingState = 99;
                        this.startAction(0, -1);
                    }
                    // The dash attack strikes on every tick until its anim can act.
                    this.strikeTargets();
                    break;
                }
                case 22: {
                    if (this.stats[31] == -1) {
                        SpecialAction.trigger(this);
                        break;
                    }
                    break;
                }
                case 23: {
                    switch (Player.pendingState) {
                        case 5: {
                            // Holding the charge bit adds charge like key 6 in onKey: stats[44]
                            // energy per step below full, and a clamp with rageTimer loaded at
                            // full.
                            if (Input.isKeyDown(16384) && !Input.isHeld() && this.action != 27) {
                                if (Player.rageCharge < this.stats[42]) {
                                    this.stats[3] -= this.stats[44];
                                }
                                if (++Player.rageCharge >= this.stats[42]) {
                                    Player.rageCharge = this.stats[42];
                                    Player.rageTimer = this.stats[43];
                                }
                                break;
                            }
                            // Once full, the spin starts and pendingState 6 hands control to the
                            // moving-spin branch.
                            if (Player.rageCharge >= this.stats[42] && this.action != 27) {
                                this.changeAnim(27);
                                Player.pendingState = 6;
                                Player.skillFinished = true;
                                GameCanvas.loadAnimation();
                                break;
                            }
                            break;
                        }
                        case 6: {
                            if (Player.rageTimer >= this.stats[43] && this.action != 27) {
                                this.changeAnim(27);
                                Player.skillFinished = true;
                            }
                            if (this.action == 27) {
                                // The spin keeps moving at speed 8 in the current facing and
                                // strikes every tick. onKey changes the facing.
                                this.setMoveDirection(8);
                                this.strikeTargets();
                                break;
                            }
                            break;
                        }
                        case 99: {
                            // After a stop request, a full charge still starts the spin. Without
                            // one, an action 27 in progress stops moving and action 26 goes idle.
                            if (Player.rageCharge >= this.stats[42]) {
                                if (this.action != 27) {
                                    this.changeAnim(27);
                                    Player.skillFinished = true;
                                    break;
                                }
                                break;
                            }
                            else if (this.action == 27 && Player.rageCharge < this.stats[42]) {
                                this.velX = 0;
                                this.velY = 0;
                                break;
                            }
                            else if (this.action == 26 && Player.rageCharge < this.stats[42]) {
                                this.startAction(0, -1);
                                break;
                            }
                            break;
                        }
                    }
                    // The spin ends when render has counted rageTimer down to zero.
                    if (this.action == 27) {
                        if (Player.rageTimer <= 0) {
                            this.startAction(0, -1);
                            break;
                        }
                        break;
                    }
                    else if (this.action == 6) {
                        Player.pendingState = 99;
                        this.startAction(0, -1);
                        break;
                    }
                    break;
                }
                case 24: {
                    if (this.anim.hasFlag(4)) {
                        if (this.pickup != null) {
                            // The item is built from the pickup's mode, param and bonus, applied,
                            // then the pickup dies and is forgotten. The state goes idle at frame
                            // flag 4 even with no pickup.
                            final Equipment item = Equipment.createItemByKind((byte)this.pickup.mode, (short)this.pickup.param, (short)this.pickup.bonus);
                            GameCanvas.showText("\u83b7\u5f97:" + item.getDisplayName());
                            Sprite.applyItemEffect(item, 1);
                            this.pickup.die();
                            this.pickup.clearEffects();
                            this.pickup = null;
                            GameCanvas.soundManager.play(SoundManager.SFX_GET_ITEM);
                        }
                        this.startAction(0, -1);
                        break;
                    }
                    break;
                }
                case 25: {
                    // Level-up state 25 strikes on every tick until frame flag 4.
                    if (this.anim.hasFlag(4)) {
                        this.startAction(0, -1);
                    }
                    this.strikeTargets();
                    break;
                }
                case 26: {
                    // The state 11 attack strikes until its anim can act, then changeState returns
                    // to state 0.
                    if (this.canAct()) {
                        this.changeState(0, this.direction);
                        break;
                    }
                    this.strikeTargets();
                    break;
                }
            }
            handled = true;
        }
        return handled;
    }

    @Override
    public final boolean jumpTo(final int newState) {
        super.jumpTo(newState);
        // Every state change resets defaultCameraFlags to 2056 and reapplies state effects.
        this.defaultCameraFlags = 2056;
        // startAction and applySkillState also call these two after jumpTo, so a change made
        // through them runs them twice.
        this.onStateEnter();
        this.updateMoveMask();
        return true;
    }

    /**
     * Per tick, before super.update: emitter, heal and buff countdowns, and the invulnerability
     * drain. Only when super.update succeeds: death, or a hit reaction, then think, then the
     * level-up check. A false super.update skips think and returns false.
     */
    @Override
    public final boolean update() {
        boolean active = true;
        if (Player.totalCount != 0) {
            GameCanvas.emitter.update();
        }
        if (this.healTicks > 0) {
            --this.healTicks;
        }
        if (this.buffTicks > 0) {
            --this.buffTicks;
        }
        // After drainTicks grace ticks, stats[48] energy is lost per tick. With 30 grace ticks, 2
        // per tick and 100 energy, invulnerability ends on the 80th update.
        if (this.invulnerable) {
            if (this.drainTicks > 0) {
                --this.drainTicks;
            }
            else {
                this.stats[3] -= this.stats[48];
            }
            if (this.stats[3] <= 0) {
                this.invulnerable = false;
            }
        }
        if (super.update()) {
            // onSpecialTile leads to death as well as zero HP. The state 4 check keeps this to a
            // single trigger.
            if ((this.stats[1] <= 0 || this.onSpecialTile) && this.state != 4) {
                MapRenderer.hidden = false;
                this.jumpTo(4);
                this.playStateAnim(4, this.hitInfo[4], Player.STATE_ANIMS);
                // Death costs 200 from GameCanvas.penalty and clears the hit flags so no hit
                // reaction follows.
                GameCanvas.penalty -= 200;
                GameCanvas.onPlayerDeath();
                this.clearFlagBits(1074790400);
                this.knocked = false;
            }
            else if (this.hasFlag(1074790400)) {
                MapRenderer.hidden = false;
                // While the heal is running, hits skip the stagger but still count, apply status
                // and clear the flag.
                if (this.healTicks <= 0) {
                    this.jumpTo(5);
                    this.playStateAnim(5, this.direction, Player.STATE_ANIMS);
                    this.changeAnim(this.hitInfo[0]);
                }
                ++GameCanvas.tickCount;
                this.applyStatusFrom(this.owner);
                this.clearFlagBits(1074790400);
                this.knocked = false;
            }
            this.think();
            // A level-up interrupts the current state with state 25. The sound plays only when the
            // anim is on sequence 0.
            if (this.checkLevelUp()) {
                this.startAction(25, -1);
                if (this.anim.actionSequenceId == 0) {
                    GameCanvas.soundManager.play(SoundManager.SFX_LEVEL_UP);
                }
                this.pendingAttack = true;
            }
        }
        else {
            active = false;
        }
        return active;
    }

    /**
     * The buff removes stats[50] percent of the hit, rounded down: 200 at 30 percent becomes 140,
     * and 7 becomes 5.
     */
    @Override
    public final boolean takeDamage(int power) {
        if (this.buffTicks > 0) {
            power -= this.stats[50] * power / 100;
        }
        return super.takeDamage(power);
    }

    /**
     * Builds a new array on each call, whose second row is empty.
     */
    @Override
    public final byte[][] getSkinIds() {
        return new byte[][] { this.DEFAULT_SKINS, new byte[0] };
    }

    public final Enemy getNearbyItem() {
        return this.pickup;
    }

    /**
     * Refreshes all 12 templates and unequips quick slots 0 to 3. It does nothing before reset has
     * built the templates.
     */
    @Override
    public final void resetQuickSlots() {
        if (Player.equipments != null) {
            for (int i = 0; i < 12; ++i) {
                Player.equipments[i].refresh(1);
            }
            for (int j = 0; j < 4; ++j) {
                GameCanvas.unequipSlot(j);
            }
        }
    }

    /**
     * Zeroes every stat, then lets setLevel refill whatever depends on level 1.
     */
    public final void clearStats() {
        for (int i = 0; i < this.stats.length; ++i) {
            this.stats[i] = 0;
        }
        this.setLevel(1);
    }

    public final boolean isMoving() {
        return this.moving;
    }

    /**
     * stats[20] to stats[24] hold the keys of worn items. Each positive key found in skillTable is
     * equipped through SkillSlots.equipSkill, and unknown keys are skipped.
     */
    public final void equipWornItems() {
        if (this.stats[20] > 0 && SkillSlots.skillTable.containsKey(String.valueOf(this.stats[20]))) {
            SkillSlots.equipSkill(this, (Equipment) SkillSlots.skillTable.get(String.valueOf(this.stats[20])));
        }
        if (this.stats[21] > 0 && SkillSlots.skillTable.containsKey(String.valueOf(this.stats[21]))) {
            SkillSlots.equipSkill(this, (Equipment) SkillSlots.skillTable.get(String.valueOf(this.stats[21])));
        }
        if (this.stats[22] > 0 && SkillSlots.skillTable.containsKey(String.valueOf(this.stats[22]))) {
            SkillSlots.equipSkill(this, (Equipment) SkillSlots.skillTable.get(String.valueOf(this.stats[22])));
        }
        if (this.stats[23] > 0 && SkillSlots.skillTable.containsKey(String.valueOf(this.stats[23]))) {
            SkillSlots.equipSkill(this, (Equipment) SkillSlots.skillTable.get(String.valueOf(this.stats[23])));
        }
        if (this.stats[24] > 0 && SkillSlots.skillTable.containsKey(String.valueOf(this.stats[24]))) {
            SkillSlots.equipSkill(this, (Equipment) SkillSlots.skillTable.get(String.valueOf(this.stats[24])));
        }
    }

    /**
     * The kill count stops at 10. Reaching 10 while no tutorial target exists marks the tutorial
     * shown and resets the camera, once per session flag.
     */
    public final void countKill() {
        if (this.stats[33] < 10) {
            ++this.stats[33];
        }
        if (!GameCanvas.tutorialShown && this.stats[33] == 10 && GameCanvas.tutorialTarget == null) {
            GameCanvas.tutorialShown = true;
            GameCanvas.resetCamera();
        }
    }

    /**
     * Writes suit parts for the canvas player. A worn slot, 0 or above, sets the part named by its
     * template's aux column 11 to stats column 4. Any empty slot clears the fixed parts of every
     * empty slot: rows 61, 63, 65, 62 and 64 for slots 20 to 24.
     */
    public final void applySuitParts() {
        for (int i = 20; i <= 24; ++i) {
            if (this.stats[i] >= 0) {
                final int templateId = Equipment.extractTemplateId(this.stats[i]);
                final short partValue = GameData.skillStats[templateId][4];
                final short partRow = GameData.skillAux[templateId][11];
                GameCanvas.player.setSuitValue(GameData.stageInfo[partRow][1], partValue);
            }
            else {
                if (this.stats[20] < 0) {
                    GameCanvas.player.setSuitValue(GameData.stageInfo[61][1], 0);
                }
                if (this.stats[21] < 0) {
                    GameCanvas.player.setSuitValue(GameData.stageInfo[63][1], 0);
                }
                if (this.stats[22] < 0) {
                    GameCanvas.player.setSuitValue(GameData.stageInfo[65][1], 0);
                }
                if (this.stats[23] < 0) {
                    GameCanvas.player.setSuitValue(GameData.stageInfo[62][1], 0);
                }
                if (this.stats[24] < 0) {
                    GameCanvas.player.setSuitValue(GameData.stageInfo[64][1], 0);
                }
            }
        }
    }

    /**
     * Zeroes the skill stats 36, 37 and 39 to 48, plus 50. Entries 38 and 49 keep their values.
     */
    public final void clearSkillStats() {
        this.stats[36] = 0;
        this.stats[36] = 0;
        this.stats[37] = 0;
        this.stats[42] = 0;
        this.stats[43] = 0;
        this.stats[44] = 0;
        this.stats[45] = 0;
        this.stats[46] = 0;
        this.stats[47] = 0;
        this.stats[48] = 0;
        this.stats[50] = 0;
        this.stats[39] = 0;
        this.stats[40] = 0;
        this.stats[41] = 0;
    }

    /**
     * Needs statusEffects allocated with 5 rows, as resetStatusTables does.
     */
    public final void clearStatusEffects() {
        // Drops the status animations and zeroes both columns of all five effect rows.
        this.statusAnims = null;
        for (int i = 0; i < 5; ++i) {
            this.statusEffects[i][1] = 0;
            this.statusEffects[i][0] = 0;
        }
    }

    static {
        // Row lengths 4, 5 and 6 match the maskBits rows, so a row and its input bits are indexed
        // by the same step.
        skillFrames = new int[][] { { 8, 9, 10, 21 }, { 8, 9, 10, 21, 23 }, { 8, 9, 10, 21, 23, 22 } };
        skillCount = Player.maskBits.length;
        Player.warnCount = 0;
    }
}
