/*
 * Runs one game actor: a position in 8.8 fixed point (posX >> 8 is the pixel), a numeric state
 * whose animation comes from STATE_ANIMS, a stats array, tile collision against the TileMap layer2
 * grid, combat, status effects, loot and scripted track playback. A hit travels from the
 * attacker's tryAttack, which calls receiveHit to fill the victim's hitInfo and sets a flag, to
 * the victim's update, which consumes that flag and calls takeDamage. Each actor is tied to a
 * record in Assets.statData through slot, dataIndex and templateIndex, and writeSlot and readStat
 * keep state, action and flags in step with that record. Fields such as typeId, animId and action
 * have to be set, by initSlot or spawn, before reset, which builds anim and plays the first
 * action; most methods dereference anim afterwards. The static bounds and boxB arrays are scratch
 * boxes shared by every instance, so what they hold is only good until the next call that fills
 * them.
 */
package app.player;

import app.Assets;
import app.ErrorReporter;
import app.GameCanvas;
import app.GameUtil;
import app.SoundPlayer;
import app.event.ScriptEvents;
import app.sound.SoundManager;
import app.screen.Camera;
import app.screen.ScreenEffects;
import com.engine.sprite.AnimData;
import com.engine.sprite.AnimSprite;
import com.engine.gfx.map.MapEffects;
import com.game.world.map.TileMap;
import com.game.buff.BuffManager;
import com.game.buff.GameData;
import com.game.buff.BuffCounter;
import com.game.buff.BuffCache;
import com.game.buff.StackCache;
import com.game.buff.BuffAdder;
import com.game.buff.SkillSlots;
import com.game.buff.Equipment;
import com.engine.script.ScriptManager;
import com.game.dialog.QuestTask;
import com.game.text.BitmapFont;
import platform.ui.graphics.Graphics;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Vector;

public class Sprite
{
    /**
     * Quick-slot equipment refreshed by resetQuickSlots, which touches entries 0 to 11, so a
     * non-null array needs at least 12 elements.
     */
    static Equipment[] equipments;
    /**
     * Lowered by one in onHitEnd when its argument is non-negative and the count is above zero, so
     * it never goes below zero there.
     */
    public static int staggerCount;
    /**
     * When non-null, clampToBounds keeps the player inside the area it is given, except while the
     * player is in state 22.
     */
    public static Sprite cameraZone;
    public static boolean emoteShown;
    /**
     * Camera override read by updateCamera. Byte 0 sets the vertical offset, byte 1 the horizontal
     * lead, and bits 25 to 30 choose locks or a frozen camera. A zero byte falls back to
     * defaultCameraFlags, and updateCamera resets the whole value to 0 whenever no lock or freeze
     * bit is set, so a plain offset lasts one call.
     */
    public static int cameraFlags;
    /**
     * Fixed camera x used while bit 0x2000000 or 0x8000000 of the merged camera mode is set.
     */
    public static int cameraLockX;
    /**
     * Fixed camera y used while bit 0x4000000 or 0x8000000 of the merged camera mode is set.
     */
    public static int cameraLockY;
    public static final int[][] STATE_ANIMS;
    /**
     * Per-step horizontal speed in pixels, indexed by the PathFinder step 0 to 7; think shifts it
     * left by 8 into velX. Straight steps move 4 px and diagonal ones 3 px on each axis.
     */
    static final byte[] DIR_DX;
    /**
     * Vertical counterpart of DIR_DX: step 0 moves up by 4 and step 4 down by 4.
     */
    static final byte[] DIR_DY;
    public static int spawnCount;
    /**
     * Lowered by onStateEnter each time a counted sprite enters state 4, but only while it is 0 or
     * more, so it can reach -1 at the lowest.
     */
    public static int countedRemaining;
    /**
     * Scratch box shared by every Sprite. computeBounds callers such as canHit, tryAttack,
     * overlapsSlot and collide overwrite it, so values read from it are only good until the next
     * such call.
     */
    public static short[] bounds;
    /**
     * Second shared scratch box, filled by fillFrameBounds, computeBounds or readBounds for the
     * check or draw that follows.
     */
    public static short[] boxB;
    /**
     * Row 0 of the table getSkinIds returns.
     */
    public static final byte[] DEFAULT_SKINS;
    /**
     * Shared result of rollDrop: [0] is 0 for equipment or 1 for goods, [1] is the item id. Every
     * call returns this same array, so a caller that keeps it sees the next roll's values.
     */
    static int[] dropResult;
    /**
     * One entry per loot pile in dropLoot: the equipment id dropped for that pile, or -1 for goods
     * or nothing. dropLoot resets all five to -1 first and compares new equipment against earlier
     * piles to avoid repeats.
     */
    public static int[] droppedEquips;
    public static int levelCap;
    public static final short[] DIR_ANGLES;
    /**
     * Result buy returns when stats[14] cannot cover the price times the count.
     */
    public static byte buyFailed;
    /**
     * Result buy returns after paying and applying the item.
     */
    public static byte buyOk;
    /**
     * Scale factors that climb from 1.05 to 1.8 in steps of 0.05 and fall back again, 31 values in
     * all.
     */
    public static float[] zoomPulse;
    /**
     * Zoom sequence handed to GameCanvas.shaker.pulse when a critical hit lands on a sprite other
     * than the player while GameCanvas.critZoomOn is set.
     */
    public static float[] critZoom;
    /**
     * When set, entering state 1 zeroes velocity and acceleration.
     */
    public boolean freezeMotion;
    /**
     * Flat bonuses added in setLevel after the growth curves: [0] to stats[5], [1] to stats[6],
     * [2] to stats[9], [3] to stats[10] and [4] to stats[8].
     */
    public int[] bonusStats;
    public int scriptValue;
    /**
     * Bit 2 marks the sprite as moving for isMoving, collide and updateMovement; setIdle sets it,
     * clearMoveFlag clears it and clearInput zeroes all bits. While bit 8 is also set,
     * updateMovement leaves a moving kind-8 sprite where it is.
     */
    public int moveFlags;
    /**
     * One-tick displacement in fixed point that updateMovement adds on top of velocity and then
     * zeroes; update writes it for kind-8 sprites instead of changing posX directly.
     */
    public int pushX;
    /**
     * Vertical counterpart of pushX.
     */
    public int pushY;
    public int anchorX;
    public int anchorY;
    /**
     * Velocity and acceleration (this field and the three after it) use the same 8.8 fixed point
     * as posX. updateMovement adds acceleration to velocity after the position step, so a change
     * of acceleration shows in the position one tick later.
     */
    public int velX;
    public int velY;
    public int accX;
    public int accY;
    public int spawnParam;
    /**
     * Current state. Values 0 to 26 index STATE_ANIMS; think also handles 98 (patrol route), 121
     * (castAction repeats) and 122 (walk to walkTargetX/Y), and onStateEnter handles 124. Change
     * it through jumpTo or changeState so prevState, stats[25], stats[26] and the stat record stay
     * in step.
     */
    public int state;
    public int animId;
    /**
     * Action being played; changeAnim sets it and writes it to stat key 7. startAction keeps the
     * value it had at reset.
     */
    public int action;
    public int startAction;
    /**
     * Ticks of invulnerability; onEnterFrame counts it down to 0 and takeDamage ignores any hit
     * while it is above 0.
     */
    public int invincibleTime;
    /**
     * While set, rollHit always hits, canHit skips the vertical-row test, takeDamage skips the
     * dodge roll and receiveHit uses hit type 3 with frame 0. onStateEnter clears it on entering
     * most states and sets it on entering state 20.
     */
    public boolean guaranteedHit;
    /**
     * Animation step saved by receiveHit when a hit arrives on a guaranteedHit sprite while
     * anim.mode is 2.
     */
    public int heldFrame;
    public int auxValue;
    /**
     * Bit set tested with hasFlag and changed with setFlag and clearFlagBits, which all drop the
     * top two bits of a mask. die and takeControl write flags & 0x300000ff back to stat key 2, so
     * only bits 0 to 7, 28 and 29 persist in the record.
     */
    public int flags;
    /**
     * Tick counter for waiting on a patrol waypoint in state 98; jumpTo and reset clear it.
     */
    public int stepCounter;
    /**
     * Destination of state 122 in fixed point, handed to PathFinder.nextStep each tick until it
     * returns -1.
     */
    public int walkTargetX;
    public int walkTargetY;
    public int walkSpeed;
    /**
     * Action played by state 121; castPhase 0 means it has not started, -1 that it is playing, and
     * castRepeats counts the finishes still to come.
     */
    public int castAction;
    public int castPhase;
    public int castRepeats;
    /**
     * When set, state 121 ends in changeState(0); otherwise the sprite enters state 0 holding the
     * cast action's last frame.
     */
    public boolean castEndsIdle;
    public int baseX;
    public int baseY;
    /**
     * When set, render draws Assets.nameTexts[nameIndex] above the body if the index is in range
     * and the class state is not 72.
     */
    public boolean showName;
    public int nameIndex;
    public int nameColor;
    public boolean hidden;
    /**
     * Sprite that onHitEnd turns toward when owner is set.
     */
    public Sprite parentSprite;
    public boolean interactive;
    public boolean touched;
    /**
     * Animation player. reset creates it from Assets.animData[animId] when it is null and animId
     * is not -1, and dispose releases it and sets it to null. Most methods here dereference it
     * without a check.
     */
    public AnimSprite anim;
    /**
     * Actor slot held by this sprite, -1 when free; initSlot claims one only while this is
     * negative, and releaseSlot and die work on it.
     */
    public int slot = -1;
    /**
     * Index of this sprite's own record in Assets.statOffsets. When negative, readStat falls back
     * to templateIndex and writeSlot writes nothing.
     */
    public int dataIndex;
    /**
     * Class index into Assets.classIds, Assets.stateTable and Assets.jumpFlags; isKind reads its
     * kind bits.
     */
    public int typeId;
    /**
     * Script started by update through ScriptManager.trigger while it is 0 or more and scriptDone
     * is false.
     */
    public int scriptId;
    /**
     * Row of GameData.monsterStats and GameData.monsterInfo used for drops, experience and
     * inflicted effects.
     */
    public int dataId;
    /**
     * Position in 8.8 fixed point: posX >> 8 is the pixel and a tile is 16 pixels, so (posX >> 8)
     * / 16 is the tile column.
     */
    public int posX;
    public int posY;
    /**
     * Position captured by reset.
     */
    public int spawnX;
    public int spawnY;
    /**
     * Collision results, from this field through hitBottomBack, written by collide for moving
     * kind-8 sprites; front and back follow the facing, not the screen. resetBlocked clears most
     * of them before each test.
     */
    public boolean hitFront;
    public boolean hitFrontSolid;
    public boolean hitFrontTop;
    public boolean hitBack;
    public boolean hitBackSolid;
    public boolean hitTop;
    public boolean hitBottom;
    public boolean hitBottomSolid;
    public boolean hitBottomCenter;
    public boolean hitBottomFront;
    public boolean hitBottomBack;
    /**
     * Last sprite whose hit was taken through receiveHit.
     */
    public Sprite owner;
    /**
     * Direction of the attacker of the last landed hit, copied from hitInfo[4]; changeAnim resets
     * it to 0.
     */
    int knockDir;
    boolean knocked;
    /**
     * Cleared by reset and dispose; dispose also clears the player's target if it points here.
     */
    public Sprite target;
    /**
     * Fixed-point goal PathFinder walks toward in state 98; moved to the next waypoint's position
     * as the route advances.
     */
    public int pathTargetX;
    public int pathTargetY;
    /**
     * Patrol route in groups of five ints per waypoint: actor template of the waypoint, wait
     * action (negative for none), wait ticks, wait direction, and the template of the next
     * waypoint, -1 to end the route. routeIndex points at the start of the current group.
     */
    public int[] patrolRoute;
    /**
     * False while walking to pathTargetX/Y with PathFinder, true once the sprite follows
     * patrolRoute.
     */
    public boolean onRoute;
    public int routeIndex;
    boolean initialized;
    /**
     * Set by updateMoveMask: 0x1000000 for states 6, 16 and 18, 0x10000 otherwise; collide and
     * update test it with isMaskSubsetOf.
     */
    public int moveMask;
    /**
     * Heading: 0 up, 1 down, 2 right, 3 left. setDirection keeps the old value in prevDirection,
     * which think compares to decide when to replay the walk animation.
     */
    public int direction;
    public int prevDirection;
    /**
     * HP value hpDrain is measured against; after each HP change hpDrain is a tenth of the gap
     * between this and stats[1].
     */
    public int trailingHp;
    public int hpDrain;
    /**
     * Per-part values from the animation data, fetched on the first setSuitValue call.
     */
    public short[] suitInfo;
    public int prevState;
    public byte skinIndex;
    /**
     * Track row in Assets.motionTable[GameCanvas.trackGroup] played by followTrack, -1 for none.
     */
    public int scriptTrack;
    public byte[][] routeData;
    public byte[][] routeFlags;
    public short routeLength;
    public byte[] extraData;
    public boolean scriptDone;
    /**
     * Camera bytes used where cameraFlags has a zero byte 0 or byte 1.
     */
    public int defaultCameraFlags;
    /**
     * Camera y kept across calls to updateCamera, which recomputes it only when neither bit
     * 0x10000000 nor 0x20000000 is set.
     */
    int cameraY;
    /**
     * Set by collide when a tile under the sprite has low six bits equal to 6.
     */
    public boolean onSpecialTile;
    /**
     * Emote shown above the sprite; drawEmote drops it and clears the static emoteShown once
     * GameCanvas.drawAnim returns true.
     */
    AnimSprite emote;
    AnimSprite emoteAlt;
    /**
     * Set by takeDamage when a kind-1 sprite avoids a hit through its stats[11] roll.
     */
    public boolean dodged;
    /**
     * When set, takeDamage plays the critical flash, shake and sound and multiplies the damage.
     */
    public boolean critical;
    /**
     * Lets onDeath run its reward step once per reset.
     */
    boolean lootDropped;
    boolean recoiling;
    /**
     * Effect table with one row per effect: [0] chance in percent, [1] duration in ticks, [2]
     * amount per tick. Rows 0 to 4 match statusEffects; the player's rows 5 and 6 also add to item
     * drop and gold chances in onDeath and dropSpecial.
     */
    public short[][] buffTable;
    /**
     * Active effects: [i][0] ticks left and [i][1] amount per tick. The index matches the sound
     * applyStatusFrom plays: 0 SFX_POISON, 1 SFX_ICE, 2 SFX_YUN, 3 SFX_BLOOD, 4 SFX_FIRE. think
     * ticks them.
     */
    public short[][] statusEffects;
    /**
     * Resistance per effect index, subtracted from the attacker's buffTable chance in
     * applyStatusFrom.
     */
    public short[] debuffCooldown;
    /**
     * One animation per statusEffects index, made by ensureEffectAnim and drawn by
     * drawStatusEffects.
     */
    public AnimSprite[] statusAnims;
    public short[][] statusExtra;
    /**
     * True while the index-2 effect holds the sprite.
     */
    public boolean paralyzed = false;
    public short groupId = -1;
    /**
     * -1 or 0 for an ordinary sprite. Ranks 1 and 2 get a label in render and always drop loot in
     * onDeath; rank 1 also gets the aura and a second death sound.
     */
    public byte rank = -1;
    public int score = 0;
    /** Tick counter of the death and exit sequence (state 4). */
    public int deathTicks;
    /** Set once the one-time death or exit step has run. */
    public boolean deathStepDone;
    /**
     * Copied from the template's flag in spawn and read from the record in initSlot; entering
     * state 4 clears it.
     */
    public boolean persistent = false;
    /**
     * Set the same way from its own flag; entering state 4 clears it and lowers countedRemaining.
     */
    public boolean counted = false;
    /**
     * Aura drawn under rank-1 sprites; render creates it on first use.
     */
    public AnimSprite rankAura = null;
    /**
     * Template record used when dataIndex is negative. reset sets it to -1, which is why spawn
     * assigns it only after calling reset.
     */
    public int templateIndex = -1;
    /**
     * Stat values by index. Among those used here: [1] HP and [2] its maximum, [3] and [4] a
     * second pool and its maximum, [5] power added in receiveHit, [6] damage reduction, [7]
     * experience, [8] hit and [9] evasion, [11] dodge chance, [14] gold, [15] experience to the
     * next level, [19] level, [25] and [26] current and previous state.
     */
    public int[] stats = new int[52];
    public int statCount = 0;
    /**
     * Timers and ids indexed up to 42; reset zeroes them all. dropSpecial reads entries 22, 23, 31
     * and 32 as task and item ids.
     */
    public int[] skillTimers = new int[43];
    /**
     * When set, setTarget leaves the facing as it is.
     */
    public boolean fixedFacing = false;
    /**
     * Index of the current key in the followTrack track; followTrack searches from here instead of
     * from the start.
     */
    public int trackIndex = 0;
    public short trackStep = 0;
    public Vector children = new Vector<>();
    /**
     * Last incoming hit: [0] hit type (an index into STATE_ANIMS[5]), [1] animation step to jump
     * to, [3] power, [4] attacker direction. receiveHit zeroes all five first.
     */
    public int[] hitInfo = new int[5];
    /**
     * Percentage of stats[5] added again to this sprite's hit power in receiveHit.
     */
    public int bonusDamagePct = 0;
    /**
     * Pending damage numbers and labels as Object[]{text, age, kind, x, y, phases}, filled by
     * addFloatText and drawn and aged by drawFloatTexts.
     */
    Vector floatTexts = new Vector<>();
    /**
     * Id of the emote asked for last, -1 after it ends.
     */
    public int emoteId = -1;
    /**
     * When set, takeDamage scales the damage by the player's stats[47] percent.
     */
    public boolean shielded = false;
    private short[] tmpBoxA = new short[4];
    private short[] tmpBoxB = new short[4];
    /**
     * Flash played on critical hits; reset creates it once.
     */
    public AnimSprite critFlash = null;
    /**
     * True while critFlash is playing; render clears it once the flash shows flag 4.
     */
    public boolean critFlashOn = false;
    /**
     * Animation shown by showMiss and drawn by drawMiss until it finishes.
     */
    public AnimSprite missAnim = null;
    /**
     * When set, tryAttack rolls hit chance from this sprite's stats and hands the player a hit as
     * if from it.
     */
    public Sprite attackSource = null;

    static {
        // Lists action ids per state. Both changeState forms and playStateAnim read element 0.
        // State 3 is indexed by skinIndex, state 4 uses [1] after state 11, and state 5 is
        // indexed by hit type 0..3.
        int[][] anims = new int[27][];
        anims[0] = new int[]{5};
        anims[1] = new int[]{6};
        anims[2] = new int[]{7};
        anims[3] = new int[]{8, 9, 10, 10, 27, 28};
        anims[4] = new int[]{17, 18};
        // Hit type 0 plays action 0; types 1 to 3 play actions 1 to 3.
        int[] hitAnims = new int[4];
        hitAnims[1] = 1;
        hitAnims[2] = 2;
        hitAnims[3] = 3;
        anims[5] = hitAnims;
        anims[6] = new int[0];
        anims[7] = new int[0];
        anims[8] = new int[0];
        anims[9] = new int[0];
        anims[10] = new int[0];
        anims[11] = new int[]{15};
        anims[12] = new int[]{16};
        anims[13] = new int[]{13};
        anims[14] = new int[]{14};
        anims[15] = new int[]{20, 19, 20};
        anims[16] = new int[]{24, 25, 23};
        anims[17] = new int[]{11};
        // Holds the single action 0.
        anims[18] = new int[1];
        anims[19] = new int[]{5};
        anims[20] = new int[]{8, 8, 8, 8, 8, 8};
        anims[21] = new int[]{7, 8};
        anims[22] = new int[0];
        anims[23] = new int[]{26, 27};
        anims[24] = new int[]{32};
        anims[25] = new int[]{31};
        anims[26] = new int[]{35};
        STATE_ANIMS = anims;
        // Indices 0 (up) and 4 (down) have no horizontal part.
        byte[] dx = new byte[8];
        dx[1] = 3;
        dx[2] = 4;
        dx[3] = 3;
        dx[5] = -3;
        dx[6] = -4;
        dx[7] = -3;
        DIR_DX = dx;
        // Indices 2 (right) and 6 (left) have no vertical part.
        byte[] dy = new byte[8];
        dy[0] = -4;
        dy[1] = -3;
        dy[3] = 3;
        dy[4] = 4;
        dy[5] = 3;
        dy[7] = -3;
        DIR_DY = dy;
        spawnCount = 0;
        countedRemaining = 0;
        bounds = new short[4];
        boxB = new short[4];
        DEFAULT_SKINS = new byte[]{2, 3, 8, 9, 7};
        dropResult = new int[2];
        droppedEquips = new int[5];
        // Highest level reachable while GameCanvas.levelCapEnabled is set.
        levelCap = 60;
        // Angles indexed by direction 0-3 (up, down, right, left). The switch in think uses
        // the same values.
        short[] angles = new short[4];
        // angles[2] stays 0 for facing right.
        angles[0] = 192;
        angles[1] = 64;
        angles[3] = 128;
        DIR_ANGLES = angles;
        buyFailed = 0;
        buyOk = 1;
        zoomPulse = new float[]{1.05F, 1.1F, 1.15F, 1.2F, 1.25F, 1.3F, 1.35F, 1.4F, 1.45F, 1.5F, 1.55F, 1.6F, 1.65F, 1.7F,
                1.75F, 1.8F, 1.75F, 1.7F, 1.65F, 1.6F, 1.55F, 1.5F, 1.45F, 1.4F, 1.35F, 1.3F, 1.25F, 1.2F, 1.15F, 1.1F,
                1.05F};
        // Starts at 1.1, peaks at 1.2 and eases back to 1.02 in steps of 0.03.
        critZoom = new float[]{1.1F, 1.2F, 1.17F, 1.14F, 1.11F, 1.08F, 1.05F, 1.02F};
    }

    /**
     * Charges the buyer price × count from stats[14] and applies the item. For example a price of
     * 30 and a count of 2 need at least 60 gold; with 59, nothing changes and buyFailed is
     * returned.
     */
    public static byte buy(Sprite buyer, Equipment item, int count) {
        byte result;
        if (buyer.stats[14] >= item.getBuyPrice() * count) {
            if (buyer == GameCanvas.player) {
                // The player's gold changes through GameCanvas.addGold, while other buyers have
                // stats[14] lowered directly.
                GameCanvas.addGold(-item.getBuyPrice() * count);
            } else {
                int gold = buyer.stats[14] - item.getBuyPrice() * count;
                buyer.stats[14] = gold;
            }
            // Applied after payment for every buyer, not only the player.
            applyItemEffect(item, count);
            result = Sprite.buyOk;
        } else {
            result = buyFailed;
        }
        return result;
    }

    // slowed animations move at a third of the speed
    private int scaleStep(int step) {
        // Integer division truncates toward zero, so steps of 5 and -5 become 1 and -1 and
        // anything from -2 to 2 becomes 0.
        return anim.slowed || AnimSprite.slowMotion ? step / 3 : step;
    }

    /**
     * Turns a stat kind into a value for setLevel. Kinds 0 and 1 multiply a pool by its maximum
     * and divide by a term that grows with level; at level 1, kind 0 gives stats[1] × stats[2] /
     * 300. Kinds 2 to 9 go to calcGrowth, and unknown kinds give 0.
     */
    private int calcStat(int kind, int level) {
        int value = 1;
        switch (kind) {
            case 0:
                value = stats[1] * stats[2] / ((level - 1) * 60 + 300);
                break;
            case 1:
                value = stats[3] * stats[4] / ((level - 1) * 20 + 110);
                break;
            case 2:
                value = calcGrowth(level, 5);
                break;
            case 3:
                value = calcGrowth(level, 6);
                break;
            case 4:
                value = calcGrowth(level, 7);
                break;
            case 5:
                value = calcGrowth(level, 2);
                break;
            case 6:
                value = calcGrowth(level, 4);
                break;
            case 7:
                value = calcGrowth(level, 10);
                break;
            case 8:
                value = calcGrowth(level, 8);
                break;
            case 9:
                value = calcGrowth(level, 9);
                break;
            case 10:
                // Kind 10 keeps the starting value 1, so setLevel adds 1 to stats[34] on every
                // call.
                break;
            default:
                value = 0;
                break;
        }
        return value;
    }

    /**
     * Creates an actor from the template record at templateIndex. Returns null when
     * GameCanvas.allocActor gives none, and frees the new actor through die when the template has
     * no actor index. A posX or posY of -1 takes the template's coordinate.
     */
    public static Sprite spawn(int templateIndex, int posX, int posY, boolean faceLeft) {
        Sprite spawned = null;
        GameCanvas.prepareClass(templateIndex);
        Sprite actor = GameCanvas.allocActor(-1, true);
        if (actor != null) {
            if (GameCanvas.actorIndex[templateIndex] != -1) {
                Sprite template = GameCanvas.actors[GameCanvas.actorIndex[templateIndex]];
                if (posX == -1) {
                    actor.posX = template.posX;
                } else {
                    actor.posX = posX;
                }
                if (posY == -1) {
                    actor.posY = template.posY;
                } else {
                    actor.posY = posY;
                }
                actor.spawnParam = template.spawnParam;
                actor.dataId = template.dataId;
                actor.typeId = template.typeId;
                actor.action = template.action;
                actor.scriptId = template.scriptId;
                // A negative typeId leaves animId at -1, so reset creates no animation.
                actor.animId = actor.typeId < 0 ? -1 : (int) Assets.classIds[actor.typeId];
                if (template.hasFlag(-2147483584)) {
                    actor.persistent = true;
                    actor.setFlag(-2147483584);
                }
                if (template.hasFlag(-2147483520)) {
                    actor.counted = true;
                    actor.setFlag(-2147483520);
                }
                // Facing is set before reset so the action reset plays already points the right
                // way and its motion is mirrored.
                actor.setFacing(faceLeft ? -1 : 1);
                actor.reset();
                // Assigned after reset, which sets templateIndex to -1.
                actor.templateIndex = templateIndex;
                if (actor.action != -1) {
                    actor.changeAnim(actor.action);
                }
                // Sets two flag masks on every spawned actor; followTrack sets and clears the
                // first of them from its key flags.
                actor.setFlag(-2147483640);
                actor.setFlag(-2147483644);
                spawned = actor;
            } else {
                actor.die();
            }
        }
        return spawned;
    }

    /**
     * Queues floating text at the sprite's head. A null text becomes the decimal value. Kinds 0
     * and 1 are digit strings animated per character; kind 2 and above are labels that rise and
     * disappear.
     */
    private void addFloatText(int value, String text, byte kind) {
        if (text == null) {
            text = String.valueOf(value);
        }
        short top = anim.partOffsets[1];
        Integer age = new Integer(0);
        Byte kindObj = new Byte(kind);
        // Digit kinds are centred on posX with a jitter of up to 5 px either way; a
        // three-character string with charWidth 8 shifts left by 3 / 2 × 8 = 8 px, since the
        // integer division drops the half. Labels start at posX.
        Integer x = kind >= 2 ? new Integer((posX >> 8) - Camera.scrollX)
                : new Integer((posX >> 8) - Camera.scrollX - text.length() / 2 * GameUtil.charWidth + GameUtil.randomInt(-5, 5));
        // Kind 1 starts 5 to 15 px higher, other kinds 0 to 5 px; all start one font height above
        // the body top.
        Integer y = kind != 0 && kind < 2 ? new Integer(top + (posY >> 8) - GameUtil.fontHeight - Camera.scrollY + GameUtil.randomInt(-15, -5))
                : new Integer(top + (posY >> 8) - GameUtil.fontHeight - Camera.scrollY + GameUtil.randomInt(-5, 0));
        // One phase per character, -1 meaning not shown yet; drawFloatTexts advances them.
        int[] phases = new int[text.length()];
        for (int i = 0; i < phases.length; i++) {
            phases[i] = -1;
        }
        floatTexts.addElement(new Object[]{text, age, kindObj, x, y, phases});
    }

    /**
     * Writes value, cut to a short, at the key's low byte inside the slot's record; a negative
     * slot writes nothing.
     */
    public static void writeStat(int slot, short key, int value) {
        if (slot >= 0) {
            Assets.statData[(key & 0xff) + Assets.statOffsets[slot]] = (short) value;
        }
    }

    /**
     * Hands the item to the store for its kind: 1 BuffCache, 2 BuffManager, 3 and 9 BuffCounter
     * plus an equipment refresh, 8 BuffAdder, 4 StackCache, 10 SkillSlots.removeSkill. Other kinds
     * change nothing.
     */
    public static void applyItemEffect(Equipment item, int count) {
        switch (item.getKind()) {
            case 1:
                {
                    BuffCache.addBuffCount(item, count);
                    break;
                }
            case 2:
                {
                    BuffManager.addStacks(item, count);
                    break;
                }
            case 3:
            case 9:
                {
                    BuffCounter.applyBuff(item, count);
                    GameCanvas.refreshEquipment();
                    break;
                }
            case 8:
                {
                    BuffAdder.addBuff(item, count);
                    break;
                }
            case 4:
                {
                    StackCache.addCount(item, count);
                    break;
                }
            case 10:
                {
                    SkillSlots.removeSkill(item, count);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Copies the body box offsets (part offsets 0 to 3), relative to the sprite's position and not
     * moved into world pixels.
     */
    private void fillFrameBounds(short[] out) {
        System.arraycopy(anim.partOffsets, 0, out, 0, 4);
    }

    /**
     * Reads the four box values stored at offsets 10 to 13 of the slot's record into out and
     * returns out.
     */
    public static short[] readBounds(int slot, short[] out) {
        System.arraycopy(Assets.statData, Assets.statOffsets[slot] + 10, out, 0, 4);
        return out;
    }

    /**
     * Chooses the growth-curve row for a kind: 2→1, 4→3, 5→4, 6→5, 7→11, 8→10, 9→6, 10→7. Other
     * kinds give 0.
     */
    private static int calcGrowth(int level, int kind) {
        int value;
        switch (kind) {
            case 2:
                value = curveValue(1, level);
                break;
            case 4:
                value = curveValue(3, level);
                break;
            case 5:
                value = curveValue(4, level);
                break;
            case 6:
                value = curveValue(5, level);
                break;
            case 7:
                value = curveValue(11, level);
                break;
            case 8:
                value = curveValue(10, level);
                break;
            case 9:
                value = curveValue(6, level);
                break;
            case 10:
                value = curveValue(7, level);
                break;
            default:
                value = 0;
                break;
        }
        return value;
    }

    /**
     * Makes sure owner.statusAnims holds the animation for kind, taken from Assets.animData[68].
     * Kinds 0, 1 and 2 restart actions 1, 2 and 0, and kind 4 rewinds to step 0. Kind 3 is created
     * once and left running when it already exists.
     */
    private void ensureEffectAnim(Sprite owner, int kind) {
        if (owner.statusAnims == null) {
            owner.statusAnims = new AnimSprite[5];
        }
        switch (kind) {
            case 0:
                if (owner.statusAnims[kind] == null) {
                    owner.statusAnims[kind] = new AnimSprite(Assets.animData[68]);
                } else {
                    owner.statusAnims[kind].setAnimData(Assets.animData[68]);
                }
                owner.statusAnims[kind].playAction(1);
                break;
            case 1:
                if (owner.statusAnims[kind] == null) {
                    owner.statusAnims[kind] = new AnimSprite(Assets.animData[68]);
                } else {
                    owner.statusAnims[kind].setAnimData(Assets.animData[68]);
                }
                owner.statusAnims[kind].playAction(2);
                break;
            case 2:
                if (owner.statusAnims[kind] == null) {
                    owner.statusAnims[kind] = new AnimSprite(Assets.animData[68]);
                } else {
                    owner.statusAnims[kind].setAnimData(Assets.animData[68]);
                }
                owner.statusAnims[kind].playAction(0);
                break;
            case 3:
                if (owner.statusAnims == null) {
                    owner.ensureEffectAnim(owner, kind);
                }
                if (owner.statusAnims != null && owner.statusAnims[kind] == null) {
                    owner.statusAnims[kind] = new AnimSprite(Assets.animData[68]);
                    owner.statusAnims[kind].playAction(3);
                    // Flag 4 cleared and layer 8 set so drawStatusEffects, which stops drawing
                    // slots 3 and 4 once flag 4 is set, shows it.
                    owner.statusAnims[kind].clearFlag(4);
                    owner.statusAnims[kind].setLayer(8);
                }
                break;
            case 4:
                if (owner.statusAnims[kind] == null) {
                    owner.statusAnims[kind] = new AnimSprite(Assets.animData[68]);
                } else {
                    owner.statusAnims[kind].setAnimData(Assets.animData[68]);
                }
                owner.statusAnims[kind].setActionSequenceId(0);
                owner.statusAnims[kind].clearFlag(4);
                owner.statusAnims[kind].setLayer(8);
                break;
            default:
                break;
        }
    }

    /**
     * Applies one unit of the item.
     */
    public static void addItem(Equipment item) {
        applyItemEffect(item, 1);
    }

    /**
     * area is {left, top, right, bottom} in pixels. The player is put back only when at or past an
     * edge and not moving back inward; e.g. a left edge of 0 and a box side of 12 put posX at 12
     * << 8 = 3072.
     */
    private void clampToBounds(short[] area) {
        if (cameraZone != null && GameCanvas.player == this && state != 22) {
            computeBounds(1, bounds);
            short halfWidth;
            // The left box offset counts when facing left (direction 3), the right one otherwise.
            if (direction == 3) {
                halfWidth = anim.partOffsets[0];
            } else {
                halfWidth = anim.partOffsets[2];
            }
            short top;
            // Offset 1 counts when facing up (direction 0), offset 3 otherwise.
            if (direction == 0) {
                top = anim.partOffsets[1];
            } else {
                top = anim.partOffsets[3];
            }
            if (posX <= area[0] + Math.abs(halfWidth) << 8 && velX <= 0) {
                posX = area[0] + Math.abs(halfWidth) << 8;
            }
            if (posX >= area[2] - Math.abs(halfWidth) << 8 && velX >= 0) {
                posX = area[2] - Math.abs(halfWidth) << 8;
            }
            // At or below area[3], posY is held one pixel above it.
            if (posY >= area[3] << 8 && velY >= 0) {
                posY = area[3] - 1 << 8;
            }
            if (posY <= area[1] + Math.abs(top) << 8 && velY <= 0) {
                posY = area[1] + Math.abs(top) + 1 << 8;
            }
        }
    }

    /**
     * Removes the item's entry, keyed by the decimal item key, from the table for its kind. Kind 2
     * has no case here, so BuffManager entries are left in place.
     */
    public static void removeItem(Equipment item) {
        switch (item.getKind()) {
            case 1:
                if (BuffCache.buffTable.containsKey(String.valueOf(item.getKey()))) {
                    BuffCache.buffTable.remove(String.valueOf(item.getKey()));
                }
                break;
            case 3:
            case 9:
                if (BuffCounter.activeBuffs.containsKey(String.valueOf(item.getKey()))) {
                    BuffCounter.activeBuffs.remove(String.valueOf(item.getKey()));
                }
                break;
            case 8:
                if (BuffAdder.activeBuffs.containsKey(String.valueOf(item.getKey()))) {
                    BuffAdder.activeBuffs.remove(String.valueOf(item.getKey()));
                }
                break;
            case 4:
                if (StackCache.countTable.containsKey(String.valueOf(item.getKey()))) {
                    StackCache.countTable.remove(String.valueOf(item.getKey()));
                }
                break;
            case 10:
                if (SkillSlots.skillTable.containsKey(String.valueOf(item.getKey()))) {
                    SkillSlots.skillTable.remove(String.valueOf(item.getKey()));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads a stat from a slot's record at the key's low byte; a negative slot gives 0.
     */
    public static short readStatAt(int key, int slot) {
        return slot < 0 ? (short) 0 : Assets.statData[(key & 0xff) + Assets.statOffsets[slot]];
    }

    /**
     * Keeps the sprite within 320 px of Camera.offsetX on either side, using the box edge on the
     * side it faces. With offsetX 400 and an edge of 10, x stops at 90 px or 710 px, and velocity
     * and acceleration on x are cleared.
     */
    private void clampToScreen() {
        short edge;
        if (facingSign() == 1) {
            edge = anim.partOffsets[0];
        } else {
            edge = anim.partOffsets[2];
        }
        if (posX <= Camera.offsetX - 320 + Math.abs(edge) << 8 && velX <= 0) {
            int left = Camera.offsetX - 320;
            posX = Math.abs(edge) + left << 8;
            accX = 0;
            velX = 0;
        } else if (posX >= Camera.offsetX + 320 - Math.abs(edge) << 8 && velX >= 0) {
            posX = Camera.offsetX + 320 - Math.abs(edge) << 8;
            accX = 0;
            velX = 0;
        }
    }

    /**
     * Only exactly 1 gives 1; 0, 2 and every other value give -1.
     */
    public static int signOf(int value) {
        return value != 1 ? -1 : 1;
    }

    private void clearMoveFlag() {
        moveFlags &= ~2;
    }

    /**
     * Plays newAction. Up and down turn horizontal speed into vertical, e.g. velX -512 with dir 0
     * gives velY -512 and velX 0; left and right keep the velocity.
     */
    private void moveInDirection(int dir, int newAction) {
        switch (dir) {
            case 0:
                changeAnim(newAction);
                velY = -Math.abs(velX);
                velX = 0;
                break;
            case 1:
                changeAnim(newAction);
                velY = Math.abs(velX);
                velX = 0;
                break;
            case 2:
                changeAnim(newAction);
                break;
            case 3:
                changeAnim(newAction);
                break;
            default:
                break;
        }
    }

    /**
     * Evaluates a cubic from row index of the first growth-curve table: a·L³/100 + b·L²/100 +
     * c·L/100 + d/100, each term divided on its own. Row 11 returns the increase from level L - 1
     * to L instead of the total. With {100, 0, 0, 0} and L = 3, other rows give 27 and row 11
     * gives 27 - 8 = 19. Returns -1 when GameData.growthCurves is null.
     */
    private static int curveValue(int index, int level) {
        int value;
        if (GameData.growthCurves != null) {
            short[] curve = GameData.growthCurves[0][index];
            if (index == 11) {
                int current = GameUtil.pow(level, 3) * curve[0] / 100 + GameUtil.pow(level, 2) * curve[1] / 100 + curve[2] * level / 100 + curve[3] / 100;
                int previous = GameUtil.pow(level - 1, 3) * curve[0] / 100 + GameUtil.pow(level - 1, 2) * curve[1] / 100 + (level - 1) * curve[2] / 100;
                value = current - (curve[3] / 100 + previous);
            } else {
                int sum = GameUtil.pow(level, 3) * curve[0] / 100 + GameUtil.pow(level, 2) * curve[1] / 100 + curve[2] * level / 100;
                value = curve[3] / 100 + sum;
            }
        } else {
            value = -1;
        }
        return value;
    }

    private boolean isMoving() {
        return (moveFlags & 2) != 0;
    }

    /**
     * Advances one tick. Moving kind-8 sprites test each axis against the tile they would enter: x
     * in the current row and y in the current column, so a blocked axis stops while the other
     * still moves and the sprite slides along walls. A layer2 value of 0 is open, and while
     * Camera.clamped is set x must also stay inside Camera.worldBounds. Other sprites move with no
     * tile checks.
     */
    private void updateMovement() {
        if (isKind(8) && isMoving()) {
            // With moveFlags bit 8 set, position and velocity stay as they are.
            if ((moveFlags & 8) == 0) {
                int tileX = (posX >> 8) / 16;
                int tileY = (posY >> 8) / 16;
                int stepX = scaleStep(velX + pushX);
                int stepY = scaleStep(velY + pushY);
                int nextX = (posX + stepX >> 8) / 16;
                int nextY = (posY + stepY >> 8) / 16;
                if (nextX >= 0 && nextX < TileMap.getInstance().width && TileMap.getInstance().layer2[tileY * TileMap.getInstance().width + nextX] == 0
                        && (!Camera.clamped || nextX * 16 + (stepX >> 8) >= Camera.worldBounds[0] && nextX * 16 + (stepX >> 8) <= Camera.worldBounds[2])) {
                    posX += stepX;
                }
                if (nextY >= 0 && nextY < TileMap.getInstance().height && TileMap.getInstance().layer2[tileX + TileMap.getInstance().width * nextY] == 0) {
                    posY += stepY;
                }
                velX += scaleStep(accX);
                velY += scaleStep(accY);
            }
        } else {
            posX += scaleStep(velX + pushX);
            posY += scaleStep(velY + pushY);
            velX += scaleStep(accX);
            velY += scaleStep(accY);
        }
        // Pushes last one tick, whichever branch ran.
        pushX = 0;
        pushY = 0;
    }

    /**
     * Mirrors the sprite around its body box. posX moves by left + right pixels so the body stays
     * in place: with left -10 and right 20, posX moves 10 px right and the new offsets -20 and 10
     * cover the same pixels. The attack box (offsets 4 and 6) swaps sides around the new posX,
     * offsets 8 and 9 flip sign, and facing, velX and accX reverse.
     */
    private void reverseDirection() {
        short left = anim.partOffsets[0];
        short right = anim.partOffsets[2];
        posX += left + right << 8;
        anim.setPartOffset(0, -right);
        anim.setPartOffset(2, -left);
        short hitLeft = anim.partOffsets[8];
        short hitRight = anim.partOffsets[9];
        anim.setPartOffset(8, -hitLeft);
        anim.setPartOffset(9, -hitRight);
        short attackLeft = anim.partOffsets[4];
        short attackRight = anim.partOffsets[6];
        anim.setPartOffset(4, -attackRight);
        anim.setPartOffset(6, -attackLeft);
        setFacing(-facingSign());
        velX = -velX;
        accX = -accX;
    }

    /**
     * Hit type of the current frame, read from its palette index; receiveHit stores it in
     * hitInfo[0], and type 2 makes the victim guaranteedHit.
     */
    private int getHitType() {
        return anim.getPaletteIndex(action, anim.getActionSequenceId());
    }

    /**
     * Animation step the victim jumps to when hit, read from the current frame's alpha index.
     */
    private int getHitFrame() {
        return anim.getAlphaIndex(action, anim.getActionSequenceId());
    }

    /**
     * Displacement in pixels that update applies on key frames, read from the current frame's
     * layer value; 0 means none.
     */
    private int getSecondAction() {
        return anim.getLayer(action, anim.getActionSequenceId());
    }

    /**
     * Frame code read from the priority value: 8 and 9 select down or up displacement in update,
     * 10 to 15 trigger screen and map effects there, and receiveHit adds it to hit power.
     */
    private int getActionCode() {
        return anim.getPriority(action, anim.getActionSequenceId());
    }

    /**
     * Keeps HP between 0 and stats[2].
     */
    private void clampHp() {
        if (stats[1] < 0) {
            stats[1] = 0;
        } else if (stats[1] > stats[2]) {
            stats[1] = stats[2];
        }
    }

    /**
     * Picks one drop from the monster's table for the current difficulty. Each entry covers
     * [lower, upper) × 10000 / total of the running weights, equipment first and goods after; e.g.
     * weights 20 and 30 with a total of 100 cover rolls 0 to 1999 and 2000 to 4999. When no entry
     * covers the roll, dropResult keeps the previous call's values.
     */
    public static int[] rollDrop(int dataId) {
        int table;
        switch (GameCanvas.difficulty) {
            case 0:
                // The table index is the monster's base table plus an offset stored per difficulty
                // in columns 11, 13 and 15.
                table = GameData.monsterInfo[dataId][8] + GameData.monsterStats[dataId][11];
                break;
            case 1:
                table = GameData.monsterInfo[dataId][8] + GameData.monsterStats[dataId][13];
                break;
            case 2:
                table = GameData.monsterInfo[dataId][8] + GameData.monsterStats[dataId][15];
                break;
            default:
                table = 0;
                break;
        }
        int weightTotal = GameData.dropTotals[table];
        int roll = GameUtil.randomInt(0, 10000);
        int i = 0;
        int upper = 0;
        int lower = 0;
        while (i < GameData.equipDrops[table].length) {
            upper += GameData.equipTable[GameData.equipDrops[table][i]][8];
            int limit = upper * 10000 / weightTotal;
            if (roll >= lower * 10000 / weightTotal && roll < limit) {
                dropResult[0] = 0;
                dropResult[1] = GameData.equipDrops[table][i];
                return dropResult;
            }
            i++;
            lower = upper;
        }
        int j = 0;
        while (j < GameData.goodsDrops[table].length) {
            upper += GameData.goodsTable[GameData.goodsDrops[table][j]][8];
            int limit = upper * 10000 / weightTotal;
            if (roll >= lower * 10000 / weightTotal && roll < limit) {
                dropResult[0] = 1;
                dropResult[1] = GameData.goodsDrops[table][j];
                return dropResult;
            }
            j++;
            lower = upper;
        }
        return dropResult;
    }

    // drops a quest item when the linked task is active
    private void dropSpecial() {
        int cell = 0;
        // The chance is 50 % plus the player's buffTable[5][0], and only kind-1 sprites
        // qualify. Class states 21, 25 and 26 take the task and item ids from skillTimers[31] and
        // skillTimers[32], others from skillTimers[22] and skillTimers[23]; -1 means none.
        if (GameUtil.randomInt(0, 100) <= GameCanvas.player.buffTable[5][0] + 50 && isKind(1)) {
            if (Assets.stateTable[typeId] != 21 && Assets.stateTable[typeId] != 25 && Assets.stateTable[typeId] != 26) {
                if (skillTimers[22] != -1 && skillTimers[23] != -1 && QuestTask.tasks != null && QuestTask.tasks[skillTimers[22]] != null
                        && (QuestTask.tasks[skillTimers[22]].progress == 1 || QuestTask.tasks[skillTimers[22]].progress == 99)) {
                    int tileX = (posX >> 8) / 16;
                    int tileY = (posY >> 8) / 16;
                    // Clamped to 1 .. size - 2 so the 3 × 3 block around the tile stays inside the
                    // map.
                    if (tileX <= 0) {
                        tileX = 1;
                    } else if (tileX > TileMap.getInstance().width - 2) {
                        tileX = TileMap.getInstance().width - 2;
                    }
                    if (tileY <= 0) {
                        tileY = 1;
                    } else if (tileY > TileMap.getInstance().height - 2) {
                        tileY = TileMap.getInstance().height - 2;
                    }
                    // layer2 values of the 3 × 3 block, row by row, cell 0 being the top-left
                    // neighbour.
                    int[] around = new int[9];
                    for (int row = -1; row < 2; row++) {
                        for (int col = -1; col < 2; col++) {
                            around[(row + 1) * 3 + (col + 1)] = TileMap.getInstance().layer2[(tileY + row) * TileMap.getInstance().width
                                    + (tileX + col)];
                        }
                    }
                    // Stops at the first open cell (value 0) counting from cell 0.
                    for (; around[cell] != 0; cell++, cell %= 9) {}
                    // Cell to fixed-point world position: tile (5, 7) and cell 4, the centre, give
                    // x 80 px and y 112 px, plus one fixed-point unit on y.
                    int x = (cell % 3 + tileX - 1) * 16 << 8;
                    int y = ((tileY + cell / 3 - 1) * 16 << 8) + 1;
                    // The pickup's template comes from the player's stat record; readStat keeps
                    // only the key's low byte. The first argument of the Enemy spawn call matches
                    // the drop kind: 0 equipment, 1 goods, 5 gold in onDeath.
                    Sprite drop = spawn(GameCanvas.player.readStat(16402), x, y, true);
                    if (drop != null) {
                        ((Enemy) drop).spawn(1, skillTimers[23]);
                    }
                    return;
                }
            } else if (skillTimers[31] != -1 && skillTimers[32] != -1 && QuestTask.tasks != null && QuestTask.tasks[skillTimers[31]] != null
                    && (QuestTask.tasks[skillTimers[31]].progress == 1 || QuestTask.tasks[skillTimers[31]].progress == 99)) {
                // Same placement as the branch above, with skillTimers[32] as the item.
                int tileX = (posX >> 8) / 16;
                int tileY = (posY >> 8) / 16;
                if (tileX <= 0) {
                    tileX = 1;
                } else if (tileX > TileMap.getInstance().width - 2) {
                    tileX = TileMap.getInstance().width - 2;
                }
                if (tileY <= 0) {
                    tileY = 1;
                } else if (tileY > TileMap.getInstance().height - 2) {
                    tileY = TileMap.getInstance().height - 2;
                }
                int[] around = new int[9];
                for (int row = -1; row < 2; row++) {
                    for (int col = -1; col < 2; col++) {
                        around[(row + 1) * 3 + (col + 1)] = TileMap.getInstance().layer2[(tileY + row) * TileMap.getInstance().width + (tileX + col)];
                    }
                }
                for (; around[cell] != 0; cell++, cell %= 9) {}
                int x = (cell % 3 + tileX - 1) * 16 << 8;
                int y = ((tileY + cell / 3 - 1) * 16 << 8) + 1;
                Sprite drop = spawn(GameCanvas.player.readStat(16402), x, y, true);
                if (drop != null) {
                    ((Enemy) drop).spawn(1, skillTimers[32]);
                }
                return;
            }
        }
    }

    /**
     * Remaps directions 0→3, 1→2, 2→0, 3→1 and passes other values through. It is not its own
     * inverse: 0 maps to 3 and 3 maps to 1.
     */
    public static int mapDirection(int dir) {
        switch (dir) {
            case 0:
                dir = 3;
                break;
            case 1:
                dir = 2;
                break;
            case 2:
                dir = 0;
                break;
            case 3:
                dir = 1;
                break;
            default:
                break;
        }
        return dir;
    }

    /**
     * Spreads between 1 and GameCanvas.getMaxDrops() piles around the sprite. Each pile rolls its
     * own table entry the same way rollDrop does and lands in the next open cell of the 3 × 3
     * block, and pile n gets a spawnDelay of n × 2.
     */
    protected void dropLoot() {
        for (int i = 0; i < droppedEquips.length; i++) {
            droppedEquips[i] = -1;
        }
        int tileX = (posX >> 8) / 16;
        int tileY = (posY >> 8) / 16;
        if (tileX <= 0) {
            tileX = 1;
        } else if (tileX > TileMap.getInstance().width - 2) {
            tileX = TileMap.getInstance().width - 2;
        }
        if (tileY <= 0) {
            tileY = 1;
        } else if (tileY > TileMap.getInstance().height - 2) {
            tileY = TileMap.getInstance().height - 2;
        }
        int[] around = new int[9];
        for (int row = -1; row < 2; row++) {
            for (int col = -1; col < 2; col++) {
                around[(row + 1) * 3 + (col + 1)] = TileMap.getInstance().layer2[(tileY + row) * TileMap.getInstance().width + (tileX + col)];
            }
        }
        int cell = 0;
        // Drops at least one pile and at most GameCanvas.getMaxDrops(). droppedEquips holds one
        // entry per pile, so that limit must stay within its length of 5.
        int count = GameUtil.randomInt(1, GameCanvas.getMaxDrops());
        for (int pile = 0; pile < count; pile++) {
            int dataId = this.dataId;
            int table = 0;
            switch (GameCanvas.difficulty) {
                case 0:
                    table = GameData.monsterInfo[dataId][8] + GameData.monsterStats[dataId][11];
                    break;
                case 1:
                    table = GameData.monsterInfo[dataId][8] + GameData.monsterStats[dataId][13];
                    break;
                case 2:
                    table = GameData.monsterInfo[dataId][8] + GameData.monsterStats[dataId][15];
                    break;
                default:
                    break;
            }
            int weightTotal = GameData.dropTotals[table];
            int roll = GameUtil.randomInt(0, 10000);
            // Prints the pile count and the roll to standard output.
            System.out.println(" \u6389\u843d\u6570\u91cf:" + count + "\u6389\u843d\u968f\u673a\u6570:" + roll);
            int lower = 0;
            int upper = 0;
            int kind = -1;
            short id = -1;
            int i = 0;
            while (i < GameData.equipDrops[table].length) {
                upper += GameData.equipTable[GameData.equipDrops[table][i]][8];
                int limit = upper * 10000 / weightTotal;
                if (roll >= lower * 10000 / weightTotal && roll < limit) {
                    kind = 0;
                    id = GameData.equipDrops[table][i];
                    droppedEquips[pile] = id;
                    // An equipment id already dropped by an earlier pile is discarded. The goods
                    // scan then starts with lower still at that entry's start, so the roll falls
                    // into the first goods entry when the table has one.
                    for (int j = 0; j < pile; j++) {
                        if (droppedEquips[j] == id) {
                            id = -1;
                            kind = -1;
                            droppedEquips[pile] = -1;
                        }
                    }
                    break;
                }
                i++;
                lower = upper;
            }
            if (kind == -1) {
                int j = 0;
                while (j < GameData.goodsDrops[table].length) {
                    upper += GameData.goodsTable[GameData.goodsDrops[table][j]][8];
                    int limit = upper * 10000 / weightTotal;
                    if (roll >= lower * 10000 / weightTotal && roll < limit) {
                        id = GameData.goodsDrops[table][j];
                        kind = 1;
                        break;
                    }
                    j++;
                    lower = upper;
                }
            }
            // After placing, cell moves on so the next pile searches from the following cell.
            if (kind != -1 && id != -1) {
                for (; around[cell] != 0; cell++, cell %= 9) {}
                int x = (cell % 3 + tileX - 1) * 16 << 8;
                int y = ((cell / 3 + tileY - 1) * 16 << 8) + 1;
                cell++;
                cell %= 9;
                Sprite drop = spawn(GameCanvas.player.readStat(16402), x, y, true);
                if (kind == 0) {
                    // Prints the position and the item's first name column.
                    System.out.println("\u6389\u843d\u88c5\u5907\u5750\u6807:" + (x >> 8) + "  " + (y >> 8)
                            + "\u88c5\u5907\u540d\u79f0 \uff1a" + GameData.equipNames[id][0]);
                } else {
                    System.out.println("\u6389\u843d\u7269\u54c1\u5750\u6807:" + (x >> 8) + "  " + (y >> 8)
                            + "\u88c5\u5907\u540d\u79f0 \uff1a" + GameData.goodsNames[id][0]);
                }
                if (drop != null) {
                    if (kind == 0) {
                        ((Enemy) drop).spawn(0, id);
                        ((Enemy) drop).spawnDelay = pile * 2;
                        continue;
                    }
                    ((Enemy) drop).spawn(1, id);
                    ((Enemy) drop).spawnDelay = pile * 2;
                }
            }
        }
    }

    /**
     * True for an index outside layer2 of the renderer's current map.
     */
    private static boolean isOutOfBounds(int index) {
        return index < 0 || index >= GameCanvas.mapRenderer.map.layer2.length;
    }

    /**
     * Changes HP by amount, negative for damage, then clamps. With trailingHp 120, HP 80 and
     * amount -20, HP becomes 60 and hpDrain 6. Always returns true.
     */
    private boolean addHp(int amount) {
        stats[1] += amount;
        hpDrain = (trailingHp - stats[1]) / 10;
        if (stats[1] <= 0) {
            setFlag(1074790400);
        }
        clampHp();
        return true;
    }

    /**
     * True when every bit of moveMask is also in mask; a moveMask of 0 passes any mask.
     */
    private boolean isMaskSubsetOf(int mask) {
        return (moveMask & mask) == moveMask;
    }

    /**
     * Moves the camera after the sprite. Byte 0 of the mode sets cameraY to the sprite's y minus
     * (byte - 8) × 22 px, so 8 gives the sprite's y and 10 gives y - 44. Byte 1 gives a lead of
     * (byte - 8) × 40 px, so 9 leads by 40 px; the lead flips when the sprite faces left and byte
     * 1 came from defaultCameraFlags.
     */
    public final void updateCamera() {
        // Bits 24 to 31 come from cameraFlags; bytes 0 and 1 come from cameraFlags when non-zero,
        // otherwise from defaultCameraFlags; byte 2 is dropped.
        int mode = ~0xffffff & cameraFlags | ((cameraFlags & 0xff) != 0 ? cameraFlags : defaultCameraFlags) & 0xff
                | ((cameraFlags & 0xff00) != 0 ? cameraFlags : defaultCameraFlags) & 0xff00;
        if ((0x10000000 & mode) == 0 && (mode & 0x20000000) == 0) {
            cameraY = (posY >> 8) - ((mode & 0xff) - 8) * 22;
        }
        int lead = ((mode & 0xff00) - 2048 >> 8) * 40;
        int offset = facingSign() == -1 && (cameraFlags & 0xff00) == 0 ? -lead : lead;
        int cameraX = (posX >> 8) - offset;
        // Locks: 0x2000000 fixes x and keeps the sprite on screen, 0x4000000 fixes y, 0x8000000
        // fixes both and keeps the sprite on screen. Only the first of these found applies.
        if ((mode & 0x2000000) != 0) {
            cameraX = cameraLockX;
            clampToScreen();
        } else if ((mode & 0x4000000) != 0) {
            cameraY = cameraLockY;
        } else if ((mode & 0x8000000) != 0) {
            cameraX = cameraLockX;
            cameraY = cameraLockY;
            clampToScreen();
        }
        // Bits 0x40000000 and 0x20000000 keep the camera where it is.
        if ((0x40000000 & mode) != 0 || (mode & 0x20000000) != 0) {
            cameraX = Camera.offsetX;
            cameraY = Camera.offsetY;
        }
        Camera.setOffset(cameraX, cameraY);
        // With no lock or freeze bit, the override is spent and cameraFlags goes back to 0.
        if ((mode & 0x2000000) == 0 && (mode & 0x4000000) == 0 && (mode & 0x8000000) == 0 && (0x10000000 & mode) == 0
                && (0x40000000 & mode) == 0 && (mode & 0x20000000) == 0) {
            cameraFlags = 0;
        }
    }

    /**
     * Counts invincibility down once per call, stopping at 0.
     */
    public final void onEnterFrame() {
        invincibleTime--;
        if (invincibleTime <= 0) {
            invincibleTime = 0;
        }
    }

    /**
     * Clears all moving bits and any pending push.
     */
    public final void clearInput() {
        moveFlags = 0;
        pushX = 0;
        pushY = 0;
    }

    /**
     * Sets moveFlags bit 2, the bit isMoving tests.
     */
    public final void setIdle() {
        moveFlags |= 2;
    }

    /**
     * Runs only on screen 4. Collision comes first so the bounds clamp sees the position after
     * this tick's move.
     */
    public final void updateCollision() {
        if (GameCanvas.currentScreen == 4) {
            collide();
            clampToBounds(Camera.worldBounds);
        }
    }

    /**
     * True when anim has flag 4, the bit this file's effect animations use to mark a finished
     * play.
     */
    public final boolean canAct() {
        return anim.hasFlags(4);
    }

    /**
     * Tests only the tile one row above (direction 0) or below (direction 1) in the sprite's
     * column and records it in hitTop or hitBottom; the map edge counts as blocked. Directions 2
     * and 3 clear hitFront and return false.
     */
    public final boolean checkBlockedVertical() {
        boolean blocked = false;
        int tileX = (posX >> 8) / 16;
        int tileY = (posY >> 8) / 16;
        switch (direction) {
            case 0:
                if (tileY - 1 >= 0) {
                    byte[] cells = TileMap.getInstance().layer2;
                    tileY--;
                    if (cells[tileX + tileY * TileMap.getInstance().width] == 0) {
                        hitTop = false;
                    } else {
                        hitTop = true;
                    }
                } else {
                    hitTop = true;
                }
                blocked = hitTop;
                break;
            case 1:
                if (tileY + 1 < TileMap.getInstance().height) {
                    byte[] cells = TileMap.getInstance().layer2;
                    tileY++;
                    if (cells[tileX + tileY * TileMap.getInstance().width] == 0) {
                        hitBottom = false;
                    } else {
                        hitBottom = true;
                    }
                } else {
                    hitBottom = true;
                }
                blocked = hitBottom;
                break;
            case 2:
            case 3:
                hitFront = false;
                blocked = hitFront;
                break;
            default:
                break;
        }
        return blocked;
    }

    /**
     * Clears the collision results collide recomputes.
     */
    public final void resetBlocked() {
        onSpecialTile = false;
        hitFront = false;
        hitBack = false;
        hitTop = false;
        hitBottom = false;
        hitBottomCenter = false;
        hitBottomFront = false;
        hitBottomBack = false;
        hitFrontTop = false;
        hitBackSolid = false;
        hitFrontSolid = false;
    }

    /**
     * Jumps this sprite's own animation to the hit frame of its current frame; tryAttack calls it
     * right after a landed hit.
     */
    public final void jumpToHitFrame() {
        int frame = getHitFrame();
        anim.setActionSequenceId(frame);
    }

    public final boolean isAnimReady() {
        // Hit and event checks run only on a key frame, once: on the first tick of that step.
        return anim != null && anim.hasAttachment(action, anim.getActionSequenceId()) && anim.getFrameTick() == 0;
    }

    /**
     * Moves the sprite one tick and fills the collision results. Moving kind-8 sprites test their
     * body box against layer2 tiles on four sides: the column ahead, the row under, the column
     * behind and the row above. Other sprites only move and are pushed back inside the map's pixel
     * area.
     */
    public final void collide() {
        if (isKind(8) && isMoving()) {
            resetBlocked();
            updateMovement();
            computeBounds(1, Sprite.bounds);
            short[] box = Sprite.bounds;
            int dir = this.direction;
            // Keeps only the bottom fifth of the box for the tile tests, e.g. top 100 and bottom
            // 150 become top 140.
            if (isMaskSubsetOf(65536)) {
                box[1] = (short) (box[3] - Math.abs(box[1] - box[3]) / 5);
            }
            int step;
            // Front is the side the sprite faces: right unless direction is 3.
            switch (dir) {
                case 3:
                    step = -1;
                    break;
                default:
                    step = 1;
                    break;
            }
            // Tile tests only run while the box bottom lies inside the map vertically.
            if (box[3] < GameCanvas.mapRenderer.map.pixelHeight - 1 && box[3] > 0) {
                if (box[1] <= 0) {
                    box[1] = 1;
                }
                // A box touching the left or right map edge counts as a solid wall on that side,
                // in front or behind depending on facing.
                if (box[0] <= 1) {
                    if (step > 0) {
                        hitBack = true;
                        hitBackSolid = true;
                    } else {
                        hitFront = true;
                        hitFrontSolid = true;
                        hitFrontTop = true;
                    }
                }
                if (box[2] >= GameCanvas.mapRenderer.map.pixelWidth - 1) {
                    if (step < 0) {
                        hitBack = true;
                        hitBackSolid = true;
                    } else {
                        hitFront = true;
                        hitFrontSolid = true;
                        hitFrontTop = true;
                    }
                }
                // Tile columns and rows of the box; the outer values lie one pixel outside it and
                // pick the tiles just beyond each side.
                int leftCol = box[0] / 16;
                int frontCol = box[2] / 16;
                int top = box[1] / 16;
                int bottom = box[3] / 16;
                int center = (box[0] + box[2]) / 32;
                int outerLeftCol = (box[0] - 1) / 16;
                int aheadCol = (box[2] + 1) / 16;
                int outerTop = (box[1] - 1) / 16;
                int outerBottom = (box[3] + 1) / 16;
                int backCol;
                int behindCol;
                // For left facing the columns swap roles, so frontCol and aheadCol lie on the side
                // of travel and behindCol behind it.
                if (step > 0) {
                    backCol = leftCol;
                    behindCol = outerLeftCol;
                } else {
                    behindCol = aheadCol;
                    aheadCol = outerLeftCol;
                    backCol = frontCol;
                    frontCol = leftCol;
                }
                int topRow = top * GameCanvas.mapRenderer.map.width;
                int bottomRow = bottom * GameCanvas.mapRenderer.map.width;
                int centerIndex = bottomRow + center;
                // A special tile (low six bits 6) under the centre sets onSpecialTile and skips
                // every other test.
                if (!isOutOfBounds(centerIndex)) {
                    if ((GameCanvas.mapRenderer.map.layer2[centerIndex] & 0x3f) == 6) {
                        onSpecialTile = true;
                    } else {
                        int frontIndex = bottomRow + frontCol;
                        if (frontIndex >= 0 && frontIndex < GameCanvas.mapRenderer.map.layer2.length) {
                            byte[] cells = GameCanvas.mapRenderer.map.layer2;
                            // column ahead of the sprite
                            int index = aheadCol + topRow;
                            int row = top - 1;
                            while (row != bottom) {
                                row++;
                                if (isOutOfBounds(index)) {
                                    return;
                                }
                                byte tile = GameCanvas.mapRenderer.map.layer2[index];
                                // Low seven bits of 10 or more block; exactly 10 also marks the
                                // hit solid, and a block in the top row sets hitFrontTop.
                                if ((tile & 0x7f) >= 10 && (tile & 0x7f) != 5) {
                                    hitFront = true;
                                    if ((tile & 0x7f) == 10) {
                                        hitFrontSolid = true;
                                    }
                                    if (row == top) {
                                        hitFrontTop = true;
                                    }
                                }
                                index += GameCanvas.mapRenderer.map.width;
                            }
                            int backRow = top - 1;
                            // row under the sprite
                            int floorIndex = bottomRow + frontCol;
                            // When the pixel under the box falls in the next row, that row is
                            // tested instead.
                            if (outerBottom > bottom) {
                                floorIndex += GameCanvas.mapRenderer.map.width;
                            }
                            // Walks from frontCol to backCol inclusive, against the direction of
                            // travel.
                            int col = frontCol + step;
                            while (col != backCol) {
                                col -= step;
                                if (isOutOfBounds(floorIndex)) {
                                    return;
                                }
                                byte tile = GameCanvas.mapRenderer.map.layer2[floorIndex];
                                if ((tile & 0x7f) >= 10 && (tile & 0x7f) != 5) {
                                    hitBottom = true;
                                    if ((tile & 0x7f) == 10) {
                                        hitBottomSolid = true;
                                    }
                                    if (col == frontCol) {
                                        hitBottomFront = true;
                                    }
                                    if (col == backCol) {
                                        hitBottomBack = true;
                                    }
                                    if (col == center) {
                                        hitBottomCenter = true;
                                    }
                                    if ((tile & 0x3f) == 6) {
                                        onSpecialTile = true;
                                    }
                                }
                                floorIndex -= step;
                            }
                            // column behind the sprite
                            int behindIndex = behindCol + topRow;
                            while (backRow != bottom) {
                                backRow++;
                                if (isOutOfBounds(behindIndex)) {
                                    return;
                                }
                                byte tile = GameCanvas.mapRenderer.map.layer2[behindIndex];
                                // The column behind counts every value of 10 or more.
                                if ((tile & 0x7f) >= 10) {
                                    hitBack = true;
                                }
                                if ((tile & 0x7f) == 10) {
                                    hitBackSolid = true;
                                }
                                behindIndex += GameCanvas.mapRenderer.map.width;
                            }
                            // row above the sprite
                            int ceilingIndex = topRow + frontCol;
                            // When the pixel above the box falls in the previous row, that row is
                            // tested instead.
                            if (outerTop < top) {
                                ceilingIndex -= GameCanvas.mapRenderer.map.width;
                            }
                            int ceilingCol = frontCol + step;
                            while (ceilingCol != backCol) {
                                ceilingCol -= step;
                                if (isOutOfBounds(ceilingIndex)) {
                                    return;
                                }
                                byte tile = GameCanvas.mapRenderer.map.layer2[ceilingIndex];
                                if ((tile & 0x7f) >= 10 && (tile & 0x7f) != 5) {
                                    hitTop = true;
                                }
                                ceilingIndex -= step;
                            }
                            // All four tests are done here.
                            return;
                        }
                    }
                }
            }
        } else {
            updateMovement();
            computeBounds(1, Sprite.bounds);
            short[] box = Sprite.bounds;
            // A box past the map edge puts the frame edge on pixel 1 or on the last pixel but one;
            // a frame left offset of -8 gives posX 9 << 8.
            if (box[0] <= 0) {
                fillFrameBounds(boxB);
                posX = 1 - boxB[0] << 8;
            } else if (box[2] >= GameCanvas.mapRenderer.map.pixelWidth - 1) {
                fillFrameBounds(boxB);
                posX = GameCanvas.mapRenderer.map.pixelWidth - 1 - boxB[2] << 8;
            }
            if (box[1] <= 0) {
                fillFrameBounds(boxB);
                posY = 1 - boxB[1] << 8;
            } else if (box[3] >= GameCanvas.mapRenderer.map.pixelHeight - 1) {
                fillFrameBounds(boxB);
                posY = GameCanvas.mapRenderer.map.pixelHeight - 1 - boxB[3] << 8;
            }
        }
    }

    /**
     * Lets this sprite hit the player. The attack box must be non-empty, the current frame must be
     * a key frame on its first tick, and the box must meet the player's body as canHit requires.
     */
    public final void tryAttack() {
        int hit = 1;
        computeBounds(2, bounds);
        if (bounds[0] != bounds[2] && bounds[1] != bounds[3] && isAnimReady() && canHit(GameCanvas.player)) {
            if (this.attackSource == null) {
                if (rollHit(GameCanvas.player)) {
                    jumpToHitFrame();
                    // The hit is only flagged here; update applies it on the player's
                    // next update.
                    GameCanvas.player.setFlag(1082130432);
                    GameCanvas.player.receiveHit(this);
                } else {
                    GameCanvas.player.showMiss();
                }
            } else {
                Sprite source = this.attackSource;
                Player player = GameCanvas.player;
                // With attackSource set, the chance is the source's stats[8] minus the player's
                // stats[9], and the player's guaranteedHit plays no part; e.g. 80 and 30 need a
                // roll under 50.
                if ((GameUtil.randomInt(0, 100) >= source.stats[8] - player.stats[9] ? 0 : hit) != 0) {
                    jumpToHitFrame();
                    GameCanvas.player.setFlag(1082130432);
                    GameCanvas.player.receiveHit(this.attackSource);
                } else {
                    GameCanvas.player.showMiss();
                }
            }
        }
    }

    public final void computeScreenPos() {
        int x = this.posX;
        int scrollX = Camera.scrollX;
        int y = this.posY;
        int scrollY = Camera.scrollY;
    }

    /**
     * Clamps both pools: stats[3] to 0 .. stats[4] and stats[1] to 0 .. stats[2].
     */
    public final void refreshStats() {
        if (stats[3] < 0) {
            stats[3] = 0;
        } else if (stats[3] > stats[4]) {
            stats[3] = stats[4];
        }
        if (stats[1] < 0) {
            stats[1] = 0;
        } else if (stats[1] > stats[2]) {
            stats[1] = stats[2];
        }
    }

    /**
     * Returns 3 or 1. slowAll or slowMode 1 give 1; slowMode 2 gives 3 only for typeId 0; slowMode
     * 0 gives 3 only for other typeIds; any other slowMode, such as the -1 think sets, gives 3 for
     * every sprite.
     */
    public final int getTimeScale() {
        return ScreenEffects.slowMode != 1 && (ScreenEffects.slowMode == 2 ? typeId == 0 : ScreenEffects.slowMode != 0 || typeId != 0) && !ScreenEffects.slowAll ? 3 : 1;
    }

    /**
     * Rewards the player once per death for kind-128 sprites: experience, gold piles, the quest
     * drop and loot.
     */
    public final void onDeath() {
        if (isKind(128) && !lootDropped) {
            if (isKind(1)) {
                if (GameCanvas.soundPlayer != null) {
                    SoundPlayer.play(SoundPlayer.DEATH);
                }
                if (rank == 1 && GameCanvas.soundPlayer != null) {
                    SoundPlayer.play(SoundPlayer.ELITE_DEATH);
                }
            }
            // With the cap on, experience is added only while the player's level is 59 or lower;
            // doubleExp doubles it, e.g. 25 becomes 50.
            if (GameCanvas.levelCapEnabled && GameCanvas.player.stats[19] <= 59) {
                if (GameCanvas.doubleExp) {
                    GameCanvas.player.stats[7] += stats[7] << 1;
                } else {
                    GameCanvas.player.stats[7] += stats[7];
                }
            }
            if (!GameCanvas.levelCapEnabled) {
                if (GameCanvas.doubleExp) {
                    GameCanvas.player.stats[7] += stats[7] << 1;
                } else {
                    GameCanvas.player.stats[7] += stats[7];
                }
            }
            int dataId = this.dataId;
            int dropChance = GameData.monsterStats[dataId][7];
            ErrorReporter.log("\u6570\u636eID\u4e3a" + dataId + "\u7684\u6389\u843d\u6982\u7387\u4e3a" + dropChance);
            // One roll serves every pile, so either all piles drop gold or none do.
            int roll = GameUtil.randomInt(0, 100);
            // Ranked sprites add 100 points to the chance.
            if (rank != 0 && rank != -1) {
                dropChance += 100;
            }
            // Between 1 and 5 piles.
            int piles = GameUtil.randomInt(1, 5);
            for (int i = 0; i < piles; i++) {
                // GameCanvas.player.buffTable must have at least 7 rows. reset gives 7 rows only
                // to class state 0, while kind-1 sprites get 5.
                if (roll < GameCanvas.player.buffTable[6][0] + dropChance) {
                    int monsterId = this.dataId;
                    short gold = GameData.monsterStats[monsterId][2];
                    ErrorReporter.log("\u6570\u636eID\u4e3a" + monsterId + "\u7684\u6389\u843d\u91d1\u94b1\u4e3a" + (int) gold);
                    // Gold varies by 30 % either side of the base and then gains
                    // buffTable[6][0] percent; e.g. base 100 gives about 70..130 before the
                    // bonus.
                    int spread = gold * 30 / 100;
                    int amount = GameUtil.randomInt(0, spread << 1) - spread + gold;
                    int total = amount + GameCanvas.player.buffTable[6][0] * amount / 100;
                    // Each coin starts up to 10 px to either side and 10 to 15 px above the
                    // sprite.
                    int x = posX + (GameUtil.randomInt(-10, 10) << 8);
                    int y = posY - (GameUtil.randomInt(10, 15) << 8);
                    Sprite coin = spawn(GameCanvas.player.readStat(16402), x, y, true);
                    if (coin != null) {
                        // Gold is split evenly and each pile gets at least 1; 103 over 4 piles
                        // gives 25 each and the remaining 3 are not paid.
                        int share = total / piles;
                        int value = share == 0 ? 1 : share;
                        ((Enemy) coin).spawn(5, value);
                        ((Enemy) coin).spawnDelay = i * 2;
                    }
                }
            }
            dropSpecial();
            int chance = GameCanvas.getDropBonus() + GameCanvas.player.buffTable[5][0];
            int totalChance = GameCanvas.doubleDrop ? chance + GameCanvas.getDropBonus() : chance;
            int drop = GameUtil.randomInt(0, 100) <= totalChance ? 1 : 0;
            // Ranks 1 and 2 always drop items. Other ranks roll against the drop bonus plus
            // buffTable[5][0], with the bonus counted twice under doubleDrop.
            if ((rank == 1 || rank == 2 ? 1 : drop) != 0) {
                dropLoot();
            }
            lootDropped = true;
            return;
        }
    }

    /**
     * Raises the level by one when stats[7] reaches stats[15] and is positive. setLevel sets
     * stats[7] to 0, so excess experience does not carry over and one call raises at most one
     * level.
     */
    public final boolean checkLevelUp() {
        boolean leveled = true;
        if (stats[7] >= stats[15] && stats[7] > 0) {
            setLevel(stats[19] + 1);
            // Checked after setLevel, so it fires when the new level is one below levelCap, e.g.
            // on reaching 59 with a cap of 60.
            if (stats[19] + 1 == levelCap && GameCanvas.levelCapEnabled) {
                GameCanvas.notifier.dispatch((byte) 1);
            }
        } else {
            leveled = false;
        }
        return leveled;
    }

    /**
     * States 6, 16 and 18 get 0x1000000, which makes update's displacement vertical; all others,
     * state 5 included, get 0x10000, which makes collide test only the bottom fifth of the box.
     */
    public final void updateMoveMask() {
        moveMask = 0;
        switch (state) {
            case 5:
                moveMask |= 0x10000;
                break;
            case 6:
            case 16:
            case 18:
                moveMask |= 0x1000000;
                break;
            default:
                moveMask |= 0x10000;
                break;
        }
    }

    /**
     * Shows the miss effect above the sprite. The first call creates it and plays action 9; later
     * calls reload the data and keep the action. clearFlag(15) includes bit 4, which drawMiss
     * checks, so the effect shows again.
     */
    public final void showMiss() {
        if (missAnim == null) {
            missAnim = new AnimSprite(Assets.animData[68]);
            missAnim.playAction(9);
        } else {
            missAnim.setAnimData(Assets.animData[68]);
        }
        missAnim.clearFlag(15);
        missAnim.setLayer(8);
    }

    /**
     * Puts the sprite back to its starting condition: motion, timers, flags, targets and float
     * texts cleared, position saved as spawn point, animation created if needed and the start
     * action played. typeId, animId, action and dataId must already hold their values.
     */
    public void reset() {
        velX = 0;
        velY = 0;
        accX = 0;
        accY = 0;
        invincibleTime = 0;
        stepCounter = 0;
        // Bit 0x400000 makes the changeAnim below load the action's motion into velocity
        // and acceleration.
        setFlag(1077936128);
        spawnX = posX;
        spawnY = posY;
        guaranteedHit = false;
        templateIndex = -1;
        // These ScriptManager counters are static, so resetting any sprite resets them for all.
        ScriptManager.castCount = -1;
        ScriptManager.moveCount = -1;
        lootDropped = false;
        deathTicks = 0;
        deathStepDone = false;
        knocked = false;
        touched = false;
        // An existing anim is kept, so a second reset reuses it.
        if (anim == null && animId != -1) {
            anim = new AnimSprite(Assets.animData[animId], posX >> 8, posY >> 8);
        }
        for (int i = 0; i < skillTimers.length; i++) {
            skillTimers[i] = 0;
        }
        scriptTrack = -1;
        target = null;
        floatTexts.removeAllElements();
        startAction = action;
        changeAnim(action);
        ScriptManager.register(this);
        setFlag(1074266112);
        initialized = true;
        onSpecialTile = false;
        // Class state 0 gets 7-row effect tables once and keeps them through later resets.
        if (Assets.stateTable[typeId] == 0) {
            if (buffTable == null) {
                int[] dims = {7, 3};
                buffTable = (short[][]) Array.newInstance(short.class, dims);
            }
            if (statusEffects == null) {
                int[] dims = {5, 2};
                statusEffects = (short[][]) Array.newInstance(short.class, dims);
            }
            if (debuffCooldown == null) {
                debuffCooldown = new short[5];
            }
        }
        // Kind-1 sprites get fresh 5-row tables on every reset, so effects from an earlier life
        // are gone.
        if (isKind(1)) {
            int[] dims = {5, 3};
            buffTable = (short[][]) Array.newInstance(short.class, dims);
            int[] effectDims = {5, 2};
            statusEffects = (short[][]) Array.newInstance(short.class, effectDims);
            debuffCooldown = new short[5];
        }
        // The monster's inflicted effect: stats column 4 picks the row, column 3 gives the chance,
        // monsterInfo column 1 the duration and column 9 the amount. Stats column 6 picks a
        // resistance row that gets column 5; -1 in either picker means none.
        if (isKind(1) && dataId != -1) {
            short rate = GameData.monsterStats[dataId][3];
            byte kind = (byte) GameData.monsterStats[dataId][4];
            short power = GameData.monsterInfo[dataId][9];
            if (kind != -1) {
                buffTable[kind][0] = (short) rate;
                buffTable[kind][1] = GameData.monsterInfo[dataId][1];
                buffTable[kind][2] = (short) power;
            }
            short resist = GameData.monsterStats[dataId][5];
            byte resistKind = (byte) GameData.monsterStats[dataId][6];
            if (resistKind != -1) {
                debuffCooldown[resistKind] = (short) resist;
            }
        }
        if (critFlash == null) {
            critFlash = new AnimSprite(Assets.animData[78]);
            critFlash.setLayer(8);
        }
    }

    /**
     * Faces other by the sign of the x difference; equal x leaves the facing as it is.
     */
    public final void setTarget(Sprite other) {
        if (!fixedFacing) {
            setFacing(other.posX - posX);
        }
    }

    /**
     * Draws, in order, the aura under the body, the body, the name, the emote, the status effects
     * (except for class state 23), the critical flash, the rank label and the miss effect.
     */
    public void render(Graphics graphics) {
        if (anim != null) {
            short kind = Assets.stateTable[typeId];
            if (isKind(1) && rank == 1) {
                if (rankAura == null) {
                    rankAura = new AnimSprite(Assets.animData[68]);
                    rankAura.playAction(16);
                } else {
                    rankAura.setAnimData(Assets.animData[68]);
                }
                rankAura.setPosition(posX >> 8, posY >> 8);
                rankAura.update();
                rankAura.draw(graphics, null);
            }
            anim.setPosition(posX >> 8, posY >> 8);
            anim.draw(graphics, null);
            int nameIndex = this.nameIndex;
            if (showName && Assets.stateTable[typeId] != 72 && GameCanvas.font != null) {
                int x = (posX >> 8) - Camera.scrollX;
                int y = (posY >> 8) + anim.partOffsets[1] - Camera.scrollY;
                if (Assets.nameTexts != null && nameIndex < Assets.nameTexts.length && nameIndex >= 0) {
                    BitmapFont font = GameCanvas.font;
                    String name = Assets.nameTexts[nameIndex];
                    y -= 10;
                    font.drawTextColored(graphics, name, x, y, 16119760, 33);
                }
            }
            drawEmote(graphics);
            computeScreenPos();
            if (kind != 23) {
                drawStatusEffects(graphics);
            }
            // The flash sits at screen x 160 and 320, one body height above the sprite's screen y;
            // it is drawn twice and advanced once per frame.
            if (critFlash != null && critFlashOn) {
                computeBounds(1, boxB);
                critFlash.setPosition(160, (posY >> 8) - Camera.scrollY - (boxB[3] - boxB[1]));
                critFlash.draw(graphics);
                critFlash.setPosition(320, (posY >> 8) - Camera.scrollY - (boxB[3] - boxB[1]));
                critFlash.draw(graphics);
                critFlash.update();
                if (critFlash.hasFlags(4)) {
                    critFlashOn = false;
                }
            }
            computeBounds(1, boxB);
            if (rank != 0 && rank != -1) {
                // Rank 1 and other ranks get different labels, placed one body height above the
                // sprite.
                GameUtil.drawString(graphics, (rank == 1) ? "精英" : "头领", (posX >> 8) - Camera.scrollX,
                        (posY >> 8) - Camera.scrollY - (boxB[3] - boxB[1]), 3, 16745472, 0);
            }
            drawMiss(graphics);
        }
    }

    /**
     * Writes value into this sprite's own record at the key's low byte; only a non-negative
     * dataIndex leads to a write.
     */
    public final void writeSlot(short key, int value) {
        if (dataIndex < 0) {
            int template = this.templateIndex;
            if (this.templateIndex >= 0 && dataIndex >= 0) {
                Assets.statData[(key & 0xff) + Assets.statOffsets[this.templateIndex]] = (short) template;
            }
        } else if (dataIndex >= 0) {
            Assets.statData[(key & 0xff) + Assets.statOffsets[dataIndex]] = (short) value;
        }
    }

    /**
     * Binds a free sprite to an actor slot and record, then loads class, position, script, data
     * id, flags, action and state from the record. Unless force is set, a record carrying the mask
     * that die and takeControl set is skipped: false comes back and the slot stays free. A
     * negative dataIndex gets a fixed flag value and no record fields.
     */
    public final boolean initSlot(int slot, int dataIndex, boolean force) {
        boolean done = false;
        if (this.slot < 0) {
            this.dataIndex = dataIndex;
            if (this.dataIndex >= 0) {
                flags = readStat(2);
                if (!force && hasFlag(-2147483646)) {
                    return done;
                }
                typeId = readStat(0);
                // Record positions are in pixels and become fixed point here.
                posX = readStat(8) << 8;
                posY = readStat(9) << 8;
                spawnParam = readStat(4);
                scriptId = readStat(5);
                dataId = readStat(14);
                animId = Assets.classIds[typeId];
                persistent = hasFlag(-2147483584);
                counted = hasFlag(-2147483520);
                // Prints two diagnostic lines when verbose and the class's animation data is
                // missing.
                if (ErrorReporter.verbose && hasFlag(-2147483640) && animId > 0 && Assets.animData[animId] == null) {
                    System.out.println("you are a foolish pig");
                    System.out.println("m_classID>>=" + typeId + "   Animationsi's flag is not seleceted");
                }
                action = readStat(7);
                state = readStat(3);
            } else {
                flags = -2147483636;
            }
            this.slot = slot;
            done = true;
        }
        return done;
    }

    /**
     * Starts like the two-argument changeState but calls neither onStateEnter nor updateMoveMask
     * and never mirrors the sprite. Always returns true.
     */
    public final boolean changeState(int newState, int dir, int[][] table) {
        jumpTo(newState);
        playStateAnim(newState, dir, table);
        return true;
    }

    /**
     * Takes the larger of |dx| and |dy| in pixels and requires it to be strictly under range; dx
     * 30 and dy -50 pass for range 51 but not for 50.
     */
    public boolean isInRange(Sprite other, int range) {
        int dx = posX - other.posX >> 8;
        int dy = posY - other.posY >> 8;
        if ((dx < 0 ? -dx : dx) <= (dy < 0 ? -dy : dy)) {
            dx = dy;
        }
        return (dx < 0 ? -dx : dx) < range;
    }

    /**
     * Plays table[index][0] and, for up and down, turns velX into vertical speed the way
     * moveInDirection does.
     */
    public final void playStateAnim(int index, int dir, int[][] table) {
        switch (dir) {
            case 0:
                changeAnim(table[index][0]);
                velY = -Math.abs(velX);
                velX = 0;
                break;
            case 1:
                changeAnim(table[index][0]);
                velY = Math.abs(velX);
                velX = 0;
                break;
            case 2:
                changeAnim(table[index][0]);
                break;
            case 3:
                changeAnim(table[index][0]);
                break;
            default:
                break;
        }
    }

    // which == 1: body box, otherwise attack box, in world pixels
    public final void computeBounds(int which, short[] out) {
        // Offsets 0 to 3 are the body box and 4 to 7 the attack box, both relative to the sprite;
        // offsetBounds moves them to its pixel position.
        int start = which == 1 ? 0 : 4;
        System.arraycopy(anim.partOffsets, start, out, 0, 4);
        GameUtil.offsetBounds(out, posX >> 8, posY >> 8);
    }

    /**
     * Draws and ages float texts once per call. For digits, each call raises the phase of
     * characters 0 through age, so character j starts one call after the one before it; a
     * three-character number is removed on its eighth call, when its last phase reaches 5. Labels
     * rise 2 px per call from age 1 and are removed at age 10.
     */
    public final void drawFloatTexts(Graphics graphics) {
        if (floatTexts.size() != 0) {
            for (int i = 0; i < floatTexts.size(); i++) {
                Object[] entry = (Object[]) floatTexts.elementAt(i);
                Byte kind = (Byte) entry[2];
                String text = (String) entry[0];
                if (kind.byteValue() == 0 || kind.byteValue() == 1) {
                    String digits = (String) entry[0];
                    Integer age = (Integer) entry[1];
                    Byte style = (Byte) entry[2];
                    Integer startX = (Integer) entry[3];
                    Integer startY = (Integer) entry[4];
                    int[] phases = (int[]) entry[5];
                    int x = startX;
                    int y = startY;
                    for (int j = 0; j <= age.intValue(); j++) {
                        if (j < phases.length) {
                            phases[j]++;
                        }
                    }
                    for (int j = 0; j < digits.length(); j++) {
                        // Once the last character reaches phase 5, every character is drawn in the
                        // fade font.
                        if (phases[phases.length - 1] == 5) {
                            GameUtil.drawChar(graphics, GameUtil.fadeFont, digits.charAt(j), x, y, 3);
                        } else if (phases[j] >= 0) {
                            // Phase 1 uses the critical font, 2 the normal font with glow, 3 the
                            // normal font 4 px lower, and 0, 4 and above the normal font. The y
                            // change of phase 3 also lowers later characters of the same text in
                            // that call.
                            switch (phases[j]) {
                                case 1:
                                    GameUtil.drawChar(graphics, GameUtil.critFont, digits.charAt(j), x, y, 3);
                                    if (style.byteValue() == 0) {
                                        GameUtil.drawChar(graphics, GameUtil.critFont, digits.charAt(j), x, y, 3);
                                        break;
                                    }
                                    GameUtil.drawChar(graphics, GameUtil.critFont, digits.charAt(j), x, y, 3);
                                    break;
                                case 2:
                                    GameUtil.drawChar(graphics, GameUtil.normalFont, digits.charAt(j), x, y, 3);
                                    GameUtil.drawChar(graphics, GameUtil.glowFont, digits.charAt(j), x, y, 3);
                                    if (style.byteValue() == 0) {
                                        GameUtil.drawChar(graphics, GameUtil.glowFont, digits.charAt(j), x, y, 3);
                                        break;
                                    }
                                    GameUtil.drawChar(graphics, GameUtil.glowFont, digits.charAt(j), x, y, 3);
                                    break;
                                case 3:
                                    y += 4;
                                    GameUtil.drawChar(graphics, GameUtil.normalFont, digits.charAt(j), x, y, 3);
                                    break;
                                case 4:
                                    GameUtil.drawChar(graphics, GameUtil.normalFont, digits.charAt(j), x, y, 3);
                                    break;
                                default:
                                    GameUtil.drawChar(graphics, GameUtil.normalFont, digits.charAt(j), x, y, 3);
                                    break;
                            }
                        }
                        x += GameUtil.charWidth;
                    }
                    entry[1] = Integer.valueOf("" + (age.intValue() + 1));
                    if (phases[phases.length - 1] >= 5) {
                        floatTexts.removeElementAt(i);
                    }
                } else if (kind.byteValue() >= 2) {
                    Integer age = (Integer) entry[1];
                    Integer x = (Integer) entry[3];
                    Integer y = (Integer) entry[4];
                    if (age.intValue() > 0) {
                        int color;
                        int outline;
                        // Kinds 3, 4 and 5 get their own colours and GameCanvas.font; other label
                        // kinds use a default colour pair.
                        switch (kind) {
                            case 3:
                                color = 65280;
                                outline = 1;
                                break;
                            case 4:
                                color = 16711680;
                                outline = 1;
                                break;
                            case 5:
                                color = 16711680;
                                outline = 1;
                                break;
                            default:
                                color = 15925342;
                                outline = 65450;
                                break;
                        }
                        if (kind.byteValue() != 5 && kind.byteValue() != 3 && kind.byteValue() != 4) {
                            GameUtil.drawString(graphics, text, x.intValue(), y.intValue() - age.intValue() * 2, 33, color, outline);
                        } else {
                            GameUtil.drawString(graphics, GameCanvas.font, 1, text, x.intValue(), y.intValue() - age.intValue() * 2,
                                    33, color, outline);
                        }
                    }
                    if (age.intValue() >= 10) {
                        floatTexts.removeElementAt(i);
                    } else {
                        entry[1] = new Integer(age.intValue() + 1);
                    }
                }
            }
        }
    }

    /**
     * Ticks status effects, then runs the state's behaviour. Returns true for state 98, and for
     * states other than 121 and 122 when no script runs and the flag tested at the end is clear.
     */
    public boolean think() {
        boolean handled = false;
        int frozen;
        statusCheck: {
            if (state != 4 && stats[1] > 0) {
                if (statusEffects != null) {
                    boolean monster = isKind(1);
                    for (int i = 0; i < statusEffects.length; i++) {
                        // An effect with no ticks left loses its amount. Slot 1 without ticks also
                        // sets ScreenEffects.slowMode to -1 and clears anim.slowed on every call.
                        if (statusEffects[i][0] <= 0 && statusEffects[i][1] != 0 || statusEffects[i][0] <= 0 && i == 1) {
                            statusEffects[i][1] = 0;
                            if (i == 1) {
                                ScreenEffects.slowMode = -1;
                                anim.slowed = false;
                            }
                        }
                        if (statusEffects[i][0] > 0) {
                            statusEffects[i][0]--;
                            // Both branches do the same: slot 3 heals by its amount, the others
                            // take it as damage, and slots 0 and 4 show labelled numbers.
                            if (monster) {
                                if (i == 3) {
                                    addHp(statusEffects[i][1]);
                                    addFloatText(statusEffects[i][1], "吸血回复 " + (int) statusEffects[i][1], (byte) 5);
                                } else {
                                    addHp(-statusEffects[i][1]);
                                    if (i == 0) {
                                        addFloatText(-statusEffects[i][1], "毒伤 " + -statusEffects[i][1], (byte) 3);
                                    } else if (i == 4) {
                                        addFloatText(-statusEffects[i][1], "火伤 " + -statusEffects[i][1], (byte) 4);
                                    }
                                }
                            } else if (i == 3) {
                                addHp(statusEffects[i][1]);
                                addFloatText(statusEffects[i][1], "吸血回复 " + (int) statusEffects[i][1], (byte) 5);
                            } else {
                                addHp(-statusEffects[i][1]);
                                if (i == 0) {
                                    addFloatText(-statusEffects[i][1], "毒伤 " + -statusEffects[i][1], (byte) 3);
                                } else if (i == 4) {
                                    addFloatText(-statusEffects[i][1], "火伤 " + -statusEffects[i][1], (byte) 4);
                                }
                            }
                            // While stunned the sprite plays action 5 and, for this tick, skips
                            // its state behaviour and every effect slot after 2; the last tick
                            // returns it to state 0.
                            if (i == 2) {
                                paralyzed = true;
                                anim.playAction(5);
                                if (statusEffects[i][0] == 0) {
                                    jumpTo(0);
                                    paralyzed = false;
                                }
                                frozen = 1;
                                break statusCheck;
                            }
                            // Slot 1 puts monsters in slow mode 2 and other sprites in mode 0 on
                            // every tick it lasts.
                            if (i == 1) {
                                if (monster) {
                                    setSlowMode((byte) 2);
                                } else {
                                    setSlowMode((byte) 0);
                                }
                            }
                        }
                    }
                }
                frozen = 0;
            } else {
                frozen = 0;
            }
        }
        if (frozen == 0) {
            switch (state) {
                case 98:
                    // The sprite first walks to pathTargetX/Y. Once PathFinder returns -1 it follows
                    // patrolRoute.
                    if (!onRoute) {
                        byte step = PathFinder.nextStep(this, pathTargetX, pathTargetY);
                        if (step != -1) {
                            setDirectionFromStep(step);
                            clearMoveFlag();
                            if (direction != prevDirection) {
                                playStateAnim(1, direction, STATE_ANIMS);
                            }
                            velX = DIR_DX[step] << 8;
                            velY = DIR_DY[step] << 8;
                        } else {
                            // Arrived: the step's speed ends here, or the sprite would drift past.
                            velX = 0;
                            velY = 0;
                            onRoute = true;
                        }
                    } else {
                        // The current waypoint is the actor whose template sits at
                        // patrolRoute[routeIndex]; arrival is judged by matching tiles.
                        Sprite waypoint = GameCanvas.actors[GameCanvas.actorIndex[patrolRoute[routeIndex]]];
                        short tileX = (short) ((posX >> 8) / 16);
                        short tileY = (short) ((posY >> 8) / 16);
                        short wayX = (short) ((waypoint.posX >> 8) / 16);
                        short wayY = (short) ((waypoint.posY >> 8) / 16);
                        if ((wayX == tileX && wayY == tileY ? 1 : 0) != 0) {
                            // stepCounter counts ticks on the waypoint tile, and the wait action
                            // and direction are applied on each of them.
                            stepCounter++;
                            int waitAction = patrolRoute[routeIndex + 1];
                            int waitDirection = patrolRoute[routeIndex + 3];
                            int waitTime = patrolRoute[routeIndex + 2];
                            int next = patrolRoute[routeIndex + 4];
                            if (waitAction >= 0) {
                                setDirection(waitDirection);
                                moveInDirection(waitDirection, waitAction);
                            }
                            // After waitTime ticks the route moves to the next group; -1 ends the
                            // patrol in state 0 and the first waypoint's template restarts the
                            // loop.
                            if (stepCounter >= waitTime) {
                                stepCounter = 0;
                                routeIndex += 5;
                                if (next == -1) {
                                    ScriptManager.flags[3] = 0;
                                    changeState(0, direction, STATE_ANIMS);
                                } else if (next == patrolRoute[0]) {
                                    routeIndex = 0;
                                    Sprite first = GameCanvas.actors[GameCanvas.actorIndex[next]];
                                    pathTargetX = first.posX;
                                    pathTargetY = first.posY;
                                } else {
                                    Sprite following = GameCanvas.actors[GameCanvas.actorIndex[next]];
                                    pathTargetX = following.posX;
                                    pathTargetY = following.posY;
                                    // direction -1 makes the next step differ from prevDirection,
                                    // so the walk animation restarts.
                                    direction = -1;
                                }
                            }
                        } else {
                            byte step = PathFinder.nextStep(this, pathTargetX, pathTargetY);
                            if (step != -1) {
                                setDirectionFromStep(step);
                                clearMoveFlag();
                                if (direction != prevDirection) {
                                    playStateAnim(1, direction, STATE_ANIMS);
                                }
                            }
                        }
                        // Kind-1 patrollers look along their heading; seeing the player sets
                        // ScriptManager.flags[1], stops the patrol and puts them in state 0.
                        if (isKind(1)) {
                            int angle;
                            switch (direction) {
                                case 0:
                                    angle = 192;
                                    break;
                                case 1:
                                    angle = 64;
                                    break;
                                case 2:
                                    angle = 0;
                                    break;
                                case 3:
                                    angle = 128;
                                    break;
                                default:
                                    angle = 0;
                                    break;
                            }
                            if (GameUtil.inSight(angle, posX >> 8, posY >> 8, GameCanvas.player.posX >> 8, GameCanvas.player.posY >> 8)) {
                                ScriptManager.flags[1] = 1;
                                changeState(0, direction, STATE_ANIMS);
                                onRoute = false;
                            }
                        }
                    }
                    handled = true;
                    break;
                case 121:
                    // castPhase 0 with a castAction starts the action once; castPhase -1 marks it
                    // as started.
                    if (castAction >= 0 && castPhase == 0) {
                        castPhase = -1;
                        anim.clearFlag(15);
                        moveInDirection(direction, castAction);
                    }
                    // Each finish (flag 4) uses one repeat and, while repeats remain, clearing
                    // flag 4 lets the next finish be counted; castRepeats 3 counts three finishes.
                    if (castRepeats > 0 && anim.hasFlags(4)) {
                        castRepeats--;
                        if (castRepeats > 0) {
                            anim.clearFlag(4);
                        }
                    }
                    if (castRepeats == 0) {
                        castPhase = 0;
                        if (castEndsIdle) {
                            changeState(0, direction, STATE_ANIMS);
                        } else {
                            // Otherwise the sprite enters state 0 but keeps showing the cast
                            // action on its last frame.
                            int lastFrame = anim.getActionLength(action) - 1;
                            jumpTo(0);
                            moveInDirection(direction, action);
                            anim.resetToSequence(action, lastFrame);
                        }
                        if (ScriptManager.castCount > 0) {
                            ScriptManager.castCount--;
                        }
                        // A castCount of -1, as left by reset, also counts as done and switches to
                        // game state 101.
                        if (ScriptManager.castCount <= 0) {
                            GameCanvas.gotoScreen(101);
                        }
                    }
                    break;
                case 122:
                    {
                        byte step = PathFinder.nextStep(this, walkTargetX, walkTargetY);
                        if (step != -1) {
                            setDirectionFromStep(step);
                            clearMoveFlag();
                            if (direction != prevDirection) {
                                playStateAnim(1, direction, STATE_ANIMS);
                            }
                            // The step's speed, as on the way to a patrol (state 98).
                            velX = DIR_DX[step] << 8;
                            velY = DIR_DY[step] << 8;
                            updateMovement();
                            break;
                        }
                        // On arrival the script events run, the sprite idles in state 0 and the
                        // shared moveCount drops; at 0 or below, including the -1 reset leaves,
                        // the game goes to screen 101.
                        ScriptEvents.onArrived();
                        setIdle();
                        changeState(0, direction, STATE_ANIMS);
                        if (ScriptManager.moveCount > 0) {
                            ScriptManager.moveCount--;
                        }
                        if (ScriptManager.moveCount <= 0) {
                            GameCanvas.gotoScreen(101);
                        }
                        break;
                    }
                default:
                    // Other states only report whether they are free: no running script and the
                    // flag clear.
                    if (!ScriptManager.running && !hasFlag(-2147483616)) {
                        handled = true;
                    }
                    break;
            }
        }
        return handled;
    }

    /**
     * Switches state unless newState is -1 and returns whether it did. It writes the state to
     * record key 3, clears the animation's low flags, copies state and previous state into
     * stats[25] and stats[26], and restarts stepCounter; it plays no animation.
     */
    public boolean jumpTo(int newState) {
        boolean changed = false;
        if (newState != -1) {
            writeSlot((short) 3, newState);
            prevState = this.state;
            this.state = newState;
            if (anim != null) {
                anim.clearFlag(15);
            }
            short previous = (short) prevState;
            short current = (short) this.state;
            stats[25] = current;
            stats[26] = previous;
            stepCounter = 0;
            changed = true;
        }
        return changed;
    }

    /**
     * Facing right needs posX below other's; facing left needs posX at or above it, since XOR with
     * -1 flips the sign bit. At equal x the result is true only when facing left.
     */
    public final boolean isFacing(Sprite other) {
        return (posX - other.posX ^ facingSign()) < 0;
    }

    /**
     * Sets the position from pixel coordinates.
     */
    public final void setOffsetPos(int x, int y) {
        posX = x << 8;
        posY = y << 8;
    }

    public final void drawEmote(Graphics graphics) {
        if (emote != null && GameCanvas.drawAnim(graphics, emote)) {
            emote = null;
            emoteId = -1;
            emoteShown = false;
        }
    }

    /**
     * Runs per-frame logic outside screens 2 and 23 and returns false on those screens without
     * doing anything. It starts the sprite's script, applies a pending hit, and on key frames
     * fires frame codes and moves by the frame's displacement.
     */
    public boolean update() {
        int none = 0;
        boolean active = true;
        if (GameCanvas.currentScreen != 2 && GameCanvas.currentScreen != 23) {
            // The script starts only when none is running and the game is not frozen; stats[25]
            // and stats[26] are then set to -1.
            if (scriptId >= 0 && !this.scriptDone && !ScriptManager.running && !GameCanvas.frozen) {
                ScriptManager.trigger(this);
                stats[25] = -1;
                stats[26] = -1;
            }
            // Consumes the hit flagged by tryAttack. Damage is applied first; the knock
            // direction and hit frame follow only if the hit landed.
            if (hasFlag(1082130432)) {
                clearFlagBits(1082130432);
                if (takeDamage(hitInfo[3])) {
                    knockDir = hitInfo[4];
                    anim.setActionSequenceId(hitInfo[1]);
                    knocked = true;
                    clampToBounds(Camera.worldBounds);
                }
            }
            // Codes 10 to 15: 10 shakes the screen, 11 and 12 turn the map effect on and off, 13
            // triggers it, 14 and 15 start a fade and reset the screen effects.
            if (isAnimReady()) {
                if ((getActionCode() != 0 ? 1 : 0) != 0) {
                    switch (getActionCode()) {
                        case 10:
                            ScreenEffects.setShake(2, 500);
                            break;
                        case 11:
                            MapEffects.effectEnabled = true;
                            break;
                        case 12:
                            MapEffects.effectEnabled = false;
                            break;
                        case 13:
                            MapEffects.effectTriggered = true;
                            break;
                        case 14:
                            ScreenEffects.startFade((byte) 1);
                            ScreenEffects.reset();
                            break;
                        case 15:
                            ScreenEffects.startFade((byte) 0);
                            ScreenEffects.reset();
                            break;
                        default:
                            break;
                    }
                }
                // States 4, 5 and 13 move away from the facing direction and all other states
                // toward it. With moveMask 0x1000000 the move is vertical instead: code 9 up, 8
                // down, any other code none. Kind-8 sprites write pushX or pushY so updateMovement
                // applies the move with tile checks; others change posX or posY directly.
                if ((getSecondAction() != 0 ? 1 : none) != 0) {
                    switch (state) {
                        case 4:
                        case 5:
                        case 13:
                            if (isMaskSubsetOf(16777216)) {
                                int code = getActionCode();
                                if (code == 9) {
                                    if (isKind(8)) {
                                        pushY = (getSecondAction() << 8) * -1;
                                        break;
                                    }
                                    posY -= getSecondAction() << 8;
                                    break;
                                }
                                if (code == 8) {
                                    if (isKind(8)) {
                                        pushY = (getSecondAction() << 8) * 1;
                                        break;
                                    }
                                    posY += getSecondAction() << 8;
                                }
                                break;
                            }
                            if (hasFlag(-2147483647)) {
                                if (isKind(8)) {
                                    pushX = getSecondAction() << 8;
                                    break;
                                }
                                posX += getSecondAction() << 8;
                                break;
                            }
                            if (isKind(8)) {
                                pushX = (getSecondAction() << 8) * -1;
                                break;
                            }
                            posX -= getSecondAction() << 8;
                            break;
                        default:
                            if (isMaskSubsetOf(16777216)) {
                                int code = getActionCode();
                                if (code == 9) {
                                    if (isKind(8)) {
                                        pushY = (getSecondAction() << 8) * -1;
                                        break;
                                    }
                                    posY -= getSecondAction() << 8;
                                    break;
                                }
                                if (code == 8) {
                                    if (isKind(8)) {
                                        pushY = (getSecondAction() << 8) * 1;
                                        break;
                                    }
                                    posY += getSecondAction() << 8;
                                }
                                break;
                            }
                            if (hasFlag(-2147483647)) {
                                if (isKind(8)) {
                                    pushX = (getSecondAction() << 8) * -1;
                                    break;
                                }
                                posX -= getSecondAction() << 8;
                                break;
                            }
                            if (isKind(8)) {
                                pushX = getSecondAction() << 8;
                                break;
                            }
                            posX += getSecondAction() << 8;
                            break;
                    }
                }
            }
        } else {
            active = false;
        }
        return active;
    }

    /**
     * Applies a hit of the given power and returns whether it counted. It returns false while
     * invincible, at 0 HP, or when a kind-1 sprite dodges.
     */
    public boolean takeDamage(int power) {
        boolean hit;
        if (invincibleTime <= 0 && stats[1] > 0) {
            if (isKind(1)) {
                int roll = GameUtil.randomInt(0, 100);
                // The dodge roll is skipped while the player is in state 16 or this sprite is
                // guaranteedHit.
                if (GameCanvas.player.state != 16 && roll < stats[11] && !guaranteedHit) {
                    dodged = true;
                    return false;
                }
            }
            int damage = -power;
            if (damage < 0 && invincibleTime <= 0) {
                // The victim's stats[6] and a random 0 .. stats[5] / 10 reduce the damage, and a
                // result of 0 or more becomes -1. For power 50, stats[6] 20 and stats[5] 30,
                // amount lies between -30 and -27.
                int amount = damage + stats[6] + GameUtil.randomInt(0, stats[5] / 10);
                if (amount >= 0) {
                    amount = -1;
                }
                if (this != GameCanvas.player) {
                    // Hit sounds for other sprites: one for criticals, one of three at random
                    // otherwise, or a fifth sound while pendingState is 5 or the player is in
                    // state 17.
                    if (Player.pendingState != 5 && GameCanvas.player.state != 17) {
                        if (critical) {
                            GameCanvas.soundManager.play(SoundManager.SFX_HIT_4);
                        } else {
                            int roll = GameUtil.randomInt(0, 100);
                            if (roll <= 33) {
                                GameCanvas.soundManager.play(SoundManager.SFX_HIT_1);
                            } else if (roll > 33 && roll <= 66) {
                                GameCanvas.soundManager.play(SoundManager.SFX_HIT_2);
                            } else {
                                GameCanvas.soundManager.play(SoundManager.SFX_HIT_3);
                            }
                        }
                    } else {
                        GameCanvas.soundManager.play(SoundManager.SFX_HIT_5);
                    }
                    // Player bonuses apply only when another sprite is hit, and they stack in this
                    // order. First comes enraged x5 or the state-16 skill bonus, then pendingState 5
                    // (x1.5) or pendingState 6 (x2).
                    if (GameCanvas.player.invulnerable) {
                        amount *= 5;
                    } else if (GameCanvas.player.state == 16) {
                        int level = Player.getSkillLevel((byte) Player.castSkill);
                        amount += level * Player.getSkillPower((byte) Player.castSkill) * amount / 100;
                    }
                    if (Player.pendingState == 5) {
                        amount += amount >> 1;
                    }
                    if (Player.pendingState == 6) {
                        amount += amount;
                    }
                }
                if (this == GameCanvas.player) {
                    GameCanvas.soundManager.play(SoundManager.SFX_BEHIT);
                }
                // A critical adds half again; on other sprites the player's stats[41] percent
                // follows, so -40 with stats[41] 20 becomes -60 and then -72. It also shakes,
                // vibrates and flashes.
                if (critical) {
                    critFlashOn = true;
                    critFlash.setActionSequenceId(0);
                    critFlash.clearFlag(15);
                    critFlash.setLayer(8);
                    critFlash.playAction(GameUtil.randomInt(0, 1));
                    GameCanvas.shaker.shake(5, 10, 10);
                    if (this != GameCanvas.player) {
                        if (GameCanvas.critZoomOn) {
                            GameCanvas.shaker.pulse(critZoom);
                        }
                        int boosted = amount + (amount >> 1);
                        amount = boosted + GameCanvas.player.stats[41] * boosted / 100;
                    } else {
                        amount += amount >> 1;
                    }
                    if (this != GameCanvas.player) {
                        ScreenEffects.flash();
                    }
                    GameCanvas.vibrate(300);
                }
                // The factor is the player's stats[47] even when this sprite is not the player.
                if (shielded) {
                    amount = amount * GameCanvas.player.stats[47] / 100;
                }
                // amount is negative, so subtracting it raises both Monster counters by the damage
                // taken.
                if (Assets.stateTable[typeId] == 25 || Assets.stateTable[typeId] == 21 || Assets.stateTable[typeId] == 26) {
                    ((Monster) this).attackCounter -= amount;
                    ((Monster) this).specialCounter -= amount;
                }
                stats[1] += amount;
                // hpDrain is a tenth of the gap to trailingHp; e.g. trailingHp 100 and HP 70 give 3.
                hpDrain = (trailingHp - stats[1]) / 10;
                if (critical) {
                    addFloatText(amount, null, (byte) 1);
                } else {
                    addFloatText(amount, null, (byte) 0);
                }
                // A critical final blow starts the animation shake; the shaking flag is set only
                // for sprites other than the player.
                if (stats[1] <= 0) {
                    if (critical) {
                        if (this != GameCanvas.player) {
                            anim.shaking = true;
                        }
                        anim.shakeStarting = true;
                        GameCanvas.soundManager.play(SoundManager.SFX_HIT_BREAK);
                    }
                    setFlag(1074790400);
                }
                clampHp();
            }
            // Set for every call that passes the first check, even when power is 0 or less and no
            // HP changed; such a call still returns true.
            setFlag(1074790400);
            hit = true;
        } else {
            hit = false;
        }
        return hit;
    }

    /**
     * True when this sprite's attack box overlaps other's body box. Unless other is guaranteedHit,
     * their y values must also be within 24 px (6144 in fixed point). A null other gives false.
     */
    public final boolean canHit(Sprite other) {
        boolean hit = true;
        if (other != null) {
            if (other.guaranteedHit) {
                computeBounds(2, bounds);
                other.computeBounds(1, boxB);
                hit = GameUtil.intersects(bounds, boxB);
            } else {
                computeBounds(2, bounds);
                other.computeBounds(1, boxB);
                boolean overlap = GameUtil.intersects(bounds, boxB);
                int sameRow = Math.abs(other.posY - posY) < 6144 ? 1 : 0;
                if (!overlap || sameRow == 0) {
                    hit = false;
                }
            }
        } else {
            hit = false;
        }
        return hit;
    }

    /**
     * Sets the global ScreenEffects.slowMode and slows this sprite's animation; mode 1 also turns
     * on the global AnimSprite.slowMotion.
     */
    public final void setSlowMode(byte mode) {
        if (mode == 1) {
            AnimSprite.slowMotion = true;
        }
        ScreenEffects.slowMode = mode;
        anim.slowed = true;
    }

    /**
     * Saves the previous direction and takes the new one. Left (3) while facing right, or right
     * (2) while facing left, mirrors the sprite through reverseDirection; up and down keep the
     * horizontal facing.
     */
    public final void setDirection(int newDirection) {
        prevDirection = this.direction;
        this.direction = newDirection;
        if ((this.direction == 3 || this.direction == 2) && (this.direction == 3 && facingSign() == 1 || this.direction == 2 && facingSign() == -1)) {
            reverseDirection();
        }
    }

    /**
     * Fills hitInfo from source for update to apply on this sprite's next call.
     */
    public final void receiveHit(Sprite source) {
        this.owner = source;
        for (int i = 0; i < hitInfo.length; i++) {
            hitInfo[i] = 0;
        }
        if (source == GameCanvas.player) {
            // Damage power is the attacker's current frame action code plus stats[5], plus
            // stats[5] times bonusDamagePct percent. Only the player also adds
            // GameCanvas.bonusDamage.
            hitInfo[3] = source.getActionCode() + source.stats[5] + source.stats[5] * source.bonusDamagePct / 100 + GameCanvas.bonusDamage;
        } else {
            hitInfo[3] = source.getActionCode() + source.stats[5] + source.stats[5] * source.bonusDamagePct / 100;
        }
        hitInfo[4] = source.direction;
        // A guaranteedHit target gets hit type 3 and frame 0 whatever the source's frame says.
        if (guaranteedHit) {
            hitInfo[0] = 3;
            hitInfo[1] = 0;
            if (anim.mode == 2) {
                heldFrame = anim.getActionSequenceId();
            }
        } else {
            hitInfo[1] = source.getHitFrame();
            // Hit type 2 makes this target guaranteedHit, so later hits on it take the branch
            // above until onStateEnter clears the field.
            if (source.getHitType() == 2) {
                guaranteedHit = true;
            }
            hitInfo[0] = source.getHitType();
        }
    }

    /**
     * Slots 0 to 2 are drawn while their ticks or amount are above 0: slot 2 a full body height
     * above posY, the others half that. Slots 3 and 4 are drawn half a body height up until their
     * animation finishes, whatever their counters say. For a body from -40 to 0, slot 2 sits 40 px
     * up and the rest 20 px.
     */
    public final void drawStatusEffects(Graphics graphics) {
        if (statusEffects != null) {
            for (int i = 0; i < statusEffects.length; i++) {
                if (i != 4 && i != 3) {
                    if (statusEffects[i][1] > 0 || statusEffects[i][0] > 0) {
                        int x = posX >> 8;
                        int y = posY >> 8;
                        fillFrameBounds(boxB);
                        int drawY = i == 2 ? y - (boxB[3] - boxB[1]) : y - (boxB[3] - boxB[1] >> 1);
                        if (statusAnims[i] != null) {
                            statusAnims[i].setPosition(x, drawY);
                            statusAnims[i].update();
                            statusAnims[i].draw(graphics, null);
                        }
                    }
                } else if (statusAnims != null && statusAnims[i] != null && !statusAnims[i].hasFlags(4)) {
                    int x = posX >> 8;
                    int y = posY >> 8;
                    fillFrameBounds(boxB);
                    if (i == 3) {
                        y -= boxB[3] - boxB[1] >> 1;
                    } else if (i == 4) {
                        y -= boxB[3] - boxB[1] >> 1;
                    }
                    if (statusAnims[i] != null) {
                        statusAnims[i].setPosition(x, y);
                        statusAnims[i].update();
                        statusAnims[i].draw(graphics, null);
                    }
                }
            }
            return;
        }
    }

    /**
     * Builds a new outer array on each call; its first row is the shared DEFAULT_SKINS itself, so
     * changing that row changes DEFAULT_SKINS.
     */
    public byte[][] getSkinIds() {
        return new byte[][]{DEFAULT_SKINS, new byte[0]};
    }

    /**
     * Stores value in the high byte of a part entry, e.g. 5 becomes 1280; values of 999 or more
     * are ignored.
     */
    public final void setSuitValue(int part, int value) {
        if (suitInfo == null && animId != -1) {
            suitInfo = anim.getData().getSuitInfo();
        }
        if (suitInfo == null) {
            if (ErrorReporter.verbose) {
                System.out.println("setSuit() -> suitInfo = null!!");
            }
        } else if (value < 999) {
            suitInfo[part] = (short) (value << 8 | 0);
        }
    }

    /**
     * Draws the miss effect one body height above posY until it finishes.
     */
    public final void drawMiss(Graphics graphics) {
        if (missAnim != null && !missAnim.hasFlags(4)) {
            int x = posX >> 8;
            int y = posY >> 8;
            fillFrameBounds(boxB);
            int drawY = y - (boxB[3] - boxB[1]);
            missAnim.setPosition(x, drawY);
            missAnim.update();
            missAnim.draw(graphics, null);
        }
    }

    /**
     * True only when all bits of the mask, minus its top two, are set; a mask of 3 needs bits 0
     * and 1 both.
     */
    public final boolean hasFlag(int mask) {
        int bits = 0x3fffffff & mask;
        return (flags & bits) == bits;
    }

    /**
     * Tests other's body box against the box stored in this sprite's record, or in the template's
     * when dataIndex is -1.
     */
    public final boolean overlapsSlot(Sprite other) {
        other.computeBounds(1, bounds);
        if (dataIndex == -1) {
            readBounds(templateIndex, boxB);
        } else {
            readBounds(dataIndex, boxB);
        }
        return GameUtil.intersects(bounds, boxB);
    }

    /**
     * Refreshes entries 0 to 11 of equipments, doing nothing while the array is null.
     */
    public void resetQuickSlots() {
        if (equipments != null) {
            for (int i = 0; i < 12; i++) {
                equipments[i].refresh(1);
            }
            return;
        }
    }

    /**
     * Negative faces left (direction 3, facing bit set), positive faces right (direction 2, bit
     * clear), 0 changes nothing. The animation's play direction follows when there is one.
     */
    public final void setFacing(int sign) {
        if (sign < 0) {
            direction = 3;
            setFlag(-2147483647);
            if (anim != null) {
                anim.setPlayDirection(-1);
            }
        } else if (sign > 0) {
            direction = 2;
            clearFlagBits(-2147483647);
            if (anim != null) {
                anim.setPlayDirection(1);
            }
        }
    }

    /**
     * Switches state and plays its animation for dir, then runs onStateEnter and updateMoveMask,
     * which rely on the prevState jumpTo has just saved.
     */
    public final void changeState(int newState, int dir) {
        jumpTo(newState);
        switch (dir) {
            case 0:
                switch (newState) {
                    case 4:
                        if (prevState == 11) {
                            changeAnim(STATE_ANIMS[newState][1]);
                            break;
                        }
                        changeAnim(STATE_ANIMS[newState][0]);
                        break;
                    default:
                        changeAnim(STATE_ANIMS[newState][0]);
                        break;
                }
                // Up and down turn horizontal speed into vertical: velY becomes -velX for up and
                // velX for down, keeping velX's sign, whereas playStateAnim uses its absolute
                // value.
                velY = -velX;
                velX = 0;
                break;
            case 1:
                switch (newState) {
                    case 4:
                        if (prevState == 11) {
                            changeAnim(STATE_ANIMS[newState][1]);
                            break;
                        }
                        changeAnim(STATE_ANIMS[newState][0]);
                        break;
                    default:
                        changeAnim(STATE_ANIMS[newState][0]);
                        break;
                }
                velY = velX;
                velX = 0;
                break;
            case 2:
                // For dir 2 there is no state-4 case, so state 4 plays element 0 even after state
                // 11.
                switch (newState) {
                    case 3:
                        // skinIndex indexes the six attack animations, so it must be 0..5.
                        changeAnim(STATE_ANIMS[newState][skinIndex]);
                        break;
                    case 5:
                        changeAnim(STATE_ANIMS[newState][hitInfo[0]]);
                        anim.setLayer(8);
                        break;
                    default:
                        changeAnim(STATE_ANIMS[newState][0]);
                        break;
                }
                // Mirrors the sprite when dir disagrees with its facing, as setDirection does, but
                // leaves the direction field as it was.
                if (dir != 3 && dir != 2 || (dir != 3 || facingSign() != 1) && (dir != 2 || facingSign() != -1)) {
                    break;
                }
                reverseDirection();
                break;
            case 3:
                switch (newState) {
                    case 3:
                        changeAnim(STATE_ANIMS[newState][skinIndex]);
                        break;
                    case 4:
                        if (prevState == 11) {
                            changeAnim(STATE_ANIMS[newState][1]);
                            break;
                        }
                        changeAnim(STATE_ANIMS[newState][0]);
                        break;
                    case 5:
                        changeAnim(STATE_ANIMS[newState][hitInfo[0]]);
                        anim.setLayer(8);
                        break;
                    default:
                        changeAnim(STATE_ANIMS[newState][0]);
                        break;
                }
                if (dir != 3 && dir != 2 || (dir != 3 || facingSign() != 1) && (dir != 2 || facingSign() != -1)) {
                    break;
                }
                reverseDirection();
                break;
            default:
                break;
        }
        onStateEnter();
        updateMoveMask();
    }

    /**
     * Hit when target is guaranteedHit or a 0..100 roll falls under this sprite's stats[8] minus
     * target's stats[9]; 70 and 25 give about a 45 % chance, and a difference of 0 or less never
     * hits.
     */
    protected final boolean rollHit(Sprite target) {
        return target.guaranteedHit || GameUtil.randomInt(0, 100) < stats[8] - target.stats[9];
    }

    public final Sprite findNearestEnemy(int x, int y) {
        Sprite nearest = null;
        // Only kind-1 actors within 200 px of (x, y) count, and x and y are fixed point like posX.
        // The walk follows GameCanvas.nextIndex from headIndex until -1.
        int best = 200;
        int index = GameCanvas.headIndex;
        while (index >= 0) {
            Sprite candidate = GameCanvas.actors[index];
            int distance;
            if (candidate.isKind(1)) {
                GameUtil.prepareDistance();
                distance = GameUtil.distance(candidate.posX - x >> 8, candidate.posY - y >> 8);
                // A candidate replaces the best only when strictly nearer, so on a tie the one
                // found first stays; candidates that do not count leave nearest and best as they
                // were.
                if (distance >= best) {
                    distance = best;
                    candidate = nearest;
                }
            } else {
                distance = best;
                candidate = nearest;
            }
            index = GameCanvas.nextIndex[index];
            nearest = candidate;
            best = distance;
        }
        return nearest;
    }

    /**
     * Drops references and releases anim; anim stays null until a reset rebuilds it.
     */
    public void dispose() {
        if (target != null) {
            target = null;
        }
        if (GameCanvas.player.target == this) {
            GameCanvas.player.target = null;
        }
        if (anim != null) {
            anim.release();
            anim = null;
        }
    }

    /**
     * Rolls each of the five effects from source's buffTable against this sprite's resistance; a
     * landed effect overwrites any running one of that index with the source's duration and
     * amount. Sprites in state 4 get nothing. With a rate of 40 and resistance 15 the chance is 25
     * %.
     */
    public final void applyStatusFrom(Sprite source) {
        if (source != null && state != 4 && source.buffTable != null) {
            for (int i = 0; i < 5; i++) {
                // The chance is the attacker's rate minus this sprite's resistance, in percent, so
                // debuffCooldown must be allocated. Each index rolls on its own, so several effects
                // can land from one hit.
                int chance = source.buffTable[i][0] - debuffCooldown[i];
                if (chance > 0 && GameUtil.randomInt(0, 100) < chance) {
                    switch (i) {
                        case 0:
                            GameCanvas.soundManager.play(SoundManager.SFX_POISON);
                            break;
                        case 1:
                            GameCanvas.soundManager.play(SoundManager.SFX_ICE);
                            break;
                        case 2:
                            GameCanvas.soundManager.play(SoundManager.SFX_YUN);
                            break;
                        case 3:
                            GameCanvas.soundManager.play(SoundManager.SFX_BLOOD);
                            break;
                        case 4:
                            GameCanvas.soundManager.play(SoundManager.SFX_FIRE);
                            break;
                        default:
                            break;
                    }
                    // life drain acts on the attacker
                    if (i == 3) {
                        ensureEffectAnim(source, i);
                        source.statusEffects[i][1] = source.buffTable[i][2];
                        source.statusEffects[i][0] = source.buffTable[i][1];
                    } else {
                        ensureEffectAnim(this, i);
                        statusEffects[i][1] = source.buffTable[i][2];
                        statusEffects[i][0] = source.buffTable[i][1];
                    }
                }
            }
        }
    }

    /**
     * Sets the mask's bits, ignoring its top two bits.
     */
    public final void setFlag(int mask) {
        flags |= 0x3fffffff & mask;
    }

    /**
     * Clears the mask's bits, ignoring its top two bits.
     */
    public final void clearFlagBits(int mask) {
        flags &= ~(0x3fffffff & mask);
    }

    /**
     * Class-wide kind bits from Assets.jumpFlags; unlike hasFlag, any one bit of the mask is
     * enough.
     */
    public final boolean isKind(int mask) {
        return (Assets.jumpFlags[typeId] & mask) != 0;
    }

    /**
     * Reads a stat from this sprite's record, or from the template when dataIndex is negative or
     * beyond statOffsets. A key that points past statData gives 0.
     */
    public final short readStat(int key) {
        return dataIndex < 0 ? readStatAt(key, templateIndex)
                : dataIndex > Assets.statOffsets.length ? readStatAt(key, templateIndex)
                : (key & 0xff) + Assets.statOffsets[dataIndex] <= Assets.statData.length - 1 ? Assets.statData[(key & 0xff) + Assets.statOffsets[dataIndex]] : (short) 0;
    }

    /**
     * Restarts only when the action differs; changeAnim itself always restarts.
     */
    public final void setAnim(int newAction) {
        if (action != newAction) {
            changeAnim(newAction);
        }
    }

    /**
     * Plays newAction and writes it to record key 7. With the motion flag set, the action's first
     * four palette bytes become velX, velY, accX and accY in pixels, mirrored on x when facing
     * left: {4, -2, 0, 1} facing left gives -1024, -512, 0 and 256. The flag is set again at the
     * end, so later calls load motion too unless something clears it.
     */
    public final void changeAnim(int newAction) {
        this.action = newAction;
        if (anim != null) {
            writeSlot((short) 7, newAction);
            anim.setPlayDirection(facingSign());
            anim.setPosition(posX >> 8, posY >> 8);
            anim.playAction(newAction);
            if (hasFlag(1077936128)) {
                byte[] motion = anim.getPaletteBytes();
                velX = motion[0] << 8;
                velY = motion[1] << 8;
                accX = motion[2] << 8;
                accY = motion[3] << 8;
                if (hasFlag(-2147483647)) {
                    velX = -velX;
                    accX = -accX;
                }
            }
            setFlag(1077936128);
            knockDir = 0;
        }
    }

    public final void showEmote(int id) {
        // emoteShown is static, so no new emote starts until the shown one ends (drawEmote). Asking
        // again for the current id does nothing.
        if (!emoteShown && this.emoteId != id) {
            this.emoteId = id;
            short emoteAnim = Assets.emoteAnim;
            if (emoteAnim >= 0) {
                AnimData[] data = Assets.animData;
            }
            if (emote == null && emoteAnim == Assets.emoteAnim) {
                // Centred on the body box and 20 px above its top; offsets -10 and 20 put it 5 px
                // right of posX.
                int x = (posX >> 8) + (anim.partOffsets[0] + anim.partOffsets[2]) / 2;
                int y = (posY >> 8) + anim.partOffsets[1] - 20;
                emote = new AnimSprite(Assets.animData[emoteAnim], x, y, this.emoteId);
            } else if (emoteAlt == null && emoteAnim == Assets.emoteAltAnim) {
                emoteAlt = new AnimSprite(Assets.animData[emoteAnim]);
            }
            emoteShown = true;
        }
    }

    /**
     * Even steps map to directions: 0 up, 2 right, 4 down, 6 left. Odd steps leave direction as it
     * is, while DIR_DX and DIR_DY still move the sprite diagonally.
     */
    public final void setDirectionFromStep(int step) {
        switch (step) {
            case 0:
                setDirection(0);
                break;
            case 2:
                setDirection(2);
                break;
            case 4:
                setDirection(1);
                break;
            case 6:
                setDirection(3);
                break;
            default:
                break;
        }
    }

    /**
     * Recomputes stats for level: caps the level when levelCapEnabled, clears experience, fills HP
     * to its new maximum and takes power, reduction, experience need, evasion, stats[10] and hit
     * from growth curves. Bonus stats, active buffs and talents with attrs[7] equal to 1 are added
     * after.
     */
    public final void setLevel(int level) {
        stats[19] = level;
        if (stats[19] >= levelCap && GameCanvas.levelCapEnabled) {
            stats[19] = levelCap;
        }
        stats[7] = 0;
        // Curves take the level argument rather than stats[19] after capping. The experience need
        // comes from curve row 11, the increase over the previous level.
        stats[2] = calcStat(5, level);
        stats[4] = calcStat(6, level);
        stats[1] = stats[2];
        stats[5] = calcStat(2, level);
        stats[6] = calcStat(3, level);
        stats[15] = calcStat(4, level);
        stats[9] = calcStat(9, level);
        stats[10] = calcStat(7, level);
        stats[8] = calcStat(8, level);
        // Level 1 restarts stats[34] at 0 and refreshes the quick slots; each call then adds 1, as
        // calcStat(10) is 1.
        if (level == 1) {
            stats[34] = 0;
            resetQuickSlots();
        }
        stats[34] += calcStat(10, level);
        if (bonusStats != null) {
            stats[5] += bonusStats[0];
            stats[6] += bonusStats[1];
            stats[10] += bonusStats[3];
            stats[8] += bonusStats[4];
            stats[9] += bonusStats[2];
        }
        Enumeration keys = BuffManager.activeBuffs.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            BuffManager.applyStatBonus(this, (Equipment) BuffManager.activeBuffs.get(key));
        }
        if (SkillSlots.skillTable != null) {
            Enumeration talentKeys = SkillSlots.skillTable.keys();
            while (talentKeys.hasMoreElements()) {
                String key = (String) talentKeys.nextElement();
                Equipment talent = (Equipment) SkillSlots.skillTable.get(key);
                // Talent stat index to target: 1 adds to HP and max HP, 3 to both second-pool
                // values, 4 to stats[5], 5 to stats[6], 6 to stats[9], 7 to stats[10], 10 to
                // stats[8].
                if (talent.attrs[7] == 1) {
                    for (int i = 0; i < 11; i++) {
                        switch (i) {
                            case 1:
                                stats[1] += talent.stats[i];
                                stats[2] += talent.stats[i];
                                break;
                            case 3:
                                stats[3] += talent.stats[i];
                                stats[4] += talent.stats[i];
                                break;
                            case 4:
                                stats[5] += talent.stats[i];
                                break;
                            case 5:
                                stats[6] += talent.stats[i];
                                break;
                            case 6:
                                stats[9] += talent.stats[i];
                                break;
                            case 7:
                                stats[10] += talent.stats[i];
                                break;
                            case 10:
                                stats[8] += talent.stats[i];
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            return;
        }
    }

    public final void onHitEnd(int value) {
        recoiling = false;
        // Faces parentSprite when owner is set, otherwise the player, then enters state 4.
        if (owner != null) {
            setTarget(parentSprite);
        } else {
            setTarget(GameCanvas.player);
        }
        changeState(4, direction);
        anim.setLayer(8);
        // Only a non-negative value lowers the shared stagger count.
        if (value >= 0 && staggerCount > 0) {
            staggerCount--;
        }
    }

    public final boolean releaseSlot() {
        boolean released = false;
        // The slot is released unless flag 0x400 is set or both GameCanvas.trackGroup and
        // scriptTrack are non-negative.
        if (slot >= 0 && (GameCanvas.trackGroup < 0 || scriptTrack < 0) && !hasFlag(-2147482624)) {
            slot = -1;
            released = true;
        }
        return released;
    }

    /**
     * Frees the sprite's actor slot if it holds one: sets the death flags, writes the record's
     * flags, releases the actor and disposes it. The next index is read before freeActor so
     * GameCanvas.headIndex can move on when this actor was first in the list.
     */
    public final void die() {
        if (this.slot >= 0) {
            setFlag(-2147483136);
            // The bit releaseSlot checks is cleared here and set again below when the -2147483632
            // mask is present.
            clearFlagBits(-2147482624);
            setFlag(-2147483646);
            velX = 0;
            if (dataIndex >= 0) {
                writeSlot((short) 2, flags & 0x300000ff);
            }
            if (hasFlag(-2147483632)) {
                setFlag(-2147482624);
            }
            int slot = this.slot;
            int next = GameCanvas.nextIndex[slot];
            if (GameCanvas.freeActor(this.slot) != null) {
                dispose();
                if (GameCanvas.headIndex == slot) {
                    GameCanvas.headIndex = next;
                }
            }
            // Written again after the actor is freed; writeSlot skips a negative dataIndex.
            writeSlot((short) 2, flags & 0x300000ff);
        }
    }

    public final int facingSign() {
        // Bit 0 of flags (mask -2147483647) is the facing bit, and set means facing left.
        // setFacing, followTrack and changeAnim all read or write this same bit.
        return hasFlag(-2147483647) ? -1 : 1;
    }

    public final void onStateEnter() {
        // Leaving state 11 drops guaranteedHit and leaving 23 ends the player's whirlwind. Leaving any
        // other state sets moveFlags bit 2 through setIdle.
        switch (prevState) {
            case 11:
                guaranteedHit = false;
                break;
            case 23:
                Player.endWhirlwind();
                break;
            default:
                setIdle();
                break;
        }
        // On entry: 1 stops motion if freezeMotion is set, 4 clears persistent and counted, 5, 6,
        // 16, 18 and 98 keep guaranteedHit, 20 sets it, 21 stops motion, 124 sets a flag, and all
        // others clear guaranteedHit.
        switch (state) {
            case 1:
                if (freezeMotion) {
                    accY = 0;
                    accX = 0;
                    velY = 0;
                    velX = 0;
                }
                break;
            case 4:
                if (hasFlag(-2147483584)) {
                    persistent = false;
                }
                if (hasFlag(-2147483520)) {
                    counted = false;
                    if (countedRemaining >= 0) {
                        countedRemaining--;
                    }
                }
                break;
            case 5:
            case 6:
            case 16:
            case 18:
            case 98:
                break;
            case 20:
                guaranteedHit = true;
                clearMoveFlag();
                break;
            case 21:
                accY = 0;
                accX = 0;
                velY = 0;
                velX = 0;
                break;
            case 124:
                setFlag(1075838976);
                break;
            default:
                guaranteedHit = false;
                break;
        }
    }

    /**
     * Advances anim only when animId is 0 or more.
     */
    public final void updateAnim() {
        if (animId >= 0) {
            anim.update();
        }
    }

    /**
     * Hands track control to this sprite while the player is alive. A different sprite in control
     * loses its track and dies; this sprite gets the same flag die sets, and the track group,
     * record and time are set for followTrack, with trackTime at -1.
     */
    public final void takeControl() {
        if (GameCanvas.player.stats[1] > 0) {
            if (GameCanvas.controlled != null && GameCanvas.controlled != this) {
                GameCanvas.controlled.scriptTrack = -1;
                GameCanvas.controlled.die();
            }
            setFlag(-2147483646);
            if (dataIndex >= 0) {
                writeSlot((short) 2, flags & 0x300000ff);
            }
            GameCanvas.trackGroup = GameCanvas.motionGroup(dataIndex);
            GameCanvas.trackDataIndex = dataIndex;
            GameCanvas.controlled = this;
            GameCanvas.trackTime = -1;
        }
    }

    // each track key is 9 bytes: time, event, x, y and flags
    public final void followTrack() {
        // Reads the track at GameCanvas.trackGroup and scriptTrack, so both must be valid here.
        // releaseSlot keeps the slot while both are non-negative.
        byte[] track = Assets.motionTable[GameCanvas.trackGroup][scriptTrack];
        // Keys are 9 bytes each, so this is the number of keys.
        int keyCount = track.length / 9;
        int offset;
        while (true) {
            // Searches for the key whose time range contains trackTime, moving trackIndex one
            // key back or forward per pass. It stops between two keys or past the last key.
            offset = trackIndex * 9;
            byte keyFlags = track[offset + 8];
            if (GameCanvas.trackTime == GameUtil.readShort(track[offset + 0], track[offset + 0 + 1])) {
                // Key effects run only when trackFrame is a multiple of 3; the interpolation below
                // also counts 3 frames per unit of key time.
                if (GameCanvas.trackFrame % 3 == 0) {
                    // Key flag bits: 2 clears a flag mask and its absence sets it, 1 faces left, 8
                    // ends the track, 4 removes the sprite unless its record is the controlled
                    // one.
                    if ((keyFlags & 2) == 2) {
                        clearFlagBits(-2147483640);
                    } else {
                        setFlag(-2147483640);
                    }
                    if ((keyFlags & 1) == 1) {
                        setFlag(-2147483647);
                    } else {
                        clearFlagBits(-2147483647);
                    }
                    if ((keyFlags & 8) == 8) {
                        scriptTrack = -1;
                        return;
                    }
                    if ((keyFlags & 4) == 4 && dataIndex != GameCanvas.trackDataIndex) {
                        scriptTrack = -1;
                        clearFlagBits(-2147483640);
                        die();
                        return;
                    }
                    // Byte 2 is the action to play and bytes 4 to 7 the pixel position.
                    int event = track[offset + 2] & 0xff;
                    posX = GameUtil.readShort(track[offset + 4], track[offset + 4 + 1]) << 8;
                    posY = GameUtil.readShort(track[offset + 6], track[offset + 6 + 1]) << 8;
                    // Class-state-51 sprites also turn the event byte into screen and map effects;
                    // event 14 ends the level.
                    if (Assets.stateTable[typeId] == 51) {
                        if (event == 0) {
                            ScreenEffects.setMode(3);
                        } else if (event == 1) {
                            ScreenEffects.setPaused(true);
                        } else if (event == 2) {
                            ScreenEffects.setPaused(false);
                        } else if (event == 3) {
                            ScreenEffects.setShake(2, 500);
                        } else if (event == 4) {
                            ScreenEffects.startFade((byte) 1);
                            ScreenEffects.reset();
                        } else if (event == 5) {
                            ScreenEffects.startFade((byte) 0);
                            ScreenEffects.reset();
                        } else if (event == 6) {
                            ScreenEffects.setStageFlag(1, 5);
                        } else if (event == 7) {
                            ScreenEffects.setStageFlag(0, 5);
                        }
                        if (event == 9) {
                            ScreenEffects.setMode(1);
                        } else if (event == 10) {
                            ScreenEffects.setMode(2);
                        } else if (event == 11) {
                            ScreenEffects.setMode(0);
                        } else if (event == 12) {
                            MapEffects.effectEnabled = true;
                        } else if (event == 13) {
                            MapEffects.effectEnabled = false;
                        } else if (event == 14) {
                            GameCanvas.endLevel();
                        }
                    }
                    changeAnim(event);
                }
                break;
            }
            // The search stops when trackTime is past the last key, whose time is read as
            // unsigned, or strictly between this key and the next.
            if (GameCanvas.trackTime > (GameUtil.readShort(track[track.length - 9 + 0], track[track.length - 9 + 0 + 1]) & 0xffff)
                    || GameCanvas.trackTime > GameUtil.readShort(track[offset + 0], track[offset + 0 + 1]) && GameCanvas.trackTime < GameUtil.readShort(track[offset + 0 + 9], track[offset + 0 + 1 + 9])) {
                break;
            }
            // Before the current key the search moves back one; before the first key it clears the
            // flag mask and returns without moving the sprite.
            if (GameCanvas.trackTime < GameUtil.readShort(track[offset + 0], track[offset + 0 + 1])) {
                trackIndex--;
                if (trackIndex < 0) {
                    clearFlagBits(-2147483640);
                    trackIndex = 0;
                    return;
                }
                continue;
            }
            int current = GameCanvas.trackTime;
            byte nextHigh = track[offset + 0 + 9];
            offset += 0;
            // At or past the next key's time the search moves forward one.
            if (current >= GameUtil.readShort(nextHigh, track[offset + 1 + 9])) {
                trackIndex++;
            }
        }
        // Sprites without their own motion are placed on the straight line between two keys. For
        // example, keys at times 10 and 14 with x 100 and 140 at trackFrame 36 give elapsed 6 of
        // span 12, so x is 120.
        if (velX == 0 && velY == 0 && accX == 0 && accY == 0) {
            // interpolate between this key and the next one
            if (trackIndex < --keyCount) {
                // Reached only for keys before the last, which has no successor to move toward.
                short startX = GameUtil.readShort(track[offset + 4], track[offset + 4 + 1]);
                short startY = GameUtil.readShort(track[offset + 6], track[offset + 6 + 1]);
                short endX = GameUtil.readShort(track[offset + 4 + 9], track[offset + 4 + 9 + 1]);
                short endY = GameUtil.readShort(track[offset + 6 + 9], track[offset + 6 + 9 + 1]);
                int span = (GameUtil.readShort(track[offset + 0 + 9], track[offset + 0 + 1 + 9]) - GameUtil.readShort(track[offset + 0], track[offset + 0 + 1])) * 3;
                int frame = GameCanvas.trackFrame;
                byte startHigh = track[offset + 0];
                offset += 0;
                int elapsed = frame - GameUtil.readShort(startHigh, track[offset + 1]) * 3;
                posX = startX + (endX - startX) * elapsed / span << 8;
                posY = elapsed * (endY - startY) / span + startY << 8;
            }
        } else {
            // Sprites with their own motion advance as updateMovement does, but with no tile
            // checks or push.
            velX += scaleStep(accX);
            velY += scaleStep(accY);
            posX += scaleStep(velX);
            posY += scaleStep(velY);
        }
    }
}
