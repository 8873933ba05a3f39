/*
 * Runs two kinds of world objects, selected by the type code of typeId: code 45 is a dropped
 * pickup and code 52 is a trigger zone that locks the camera. A pickup is set up by reset and
 * spawn. Each frame, render then moves it along a short arc, draws its icon and label, and plays
 * its sound, while think tests it against the lower part of the player's box, where gold is
 * collected at once and items become the player's nearby item. A zone loads its settings once from
 * stats, clamps the camera while the player is inside it, counts linked actors that point at it,
 * then releases through states 4 and 124 and dies. update calls think only after the base update
 * succeeds.
 */
package app.player;

import app.Assets;
import app.GameCanvas;
import app.GameUtil;
import app.screen.Camera;
import app.sound.SoundManager;
import platform.ui.graphics.Graphics;
import com.game.buff.Equipment;
import com.game.buff.GameData;
import com.game.world.map.TileMap;
import com.engine.sprite.AnimSprite;

public final class Enemy extends Sprite {
    /** Respawns still pending in the camera zone; the zone unlocks at 0. */
    int pendingRespawns;
    /**
     * Selects the drop kind in spawn, render and think: 0 reads the skill tables, 1 reads the
     * equipment tables, and 5 is gold.
     */
    public int mode;

    /**
     * Row index into the GameData tables for modes 0 and 1; for mode 5 it is the amount of gold
     * added on pickup.
     */
    public int param;

    /**
     * Extra count rolled only for mode 0 when column 8 of the skill row is 0, and appended to the
     * label in parentheses when positive.
     */
    public int bonus;

    /**
     * Separate animation drawn for modes 0 and 1; gold never gets one, so render moves and draws
     * the main animation for it instead.
     */
    private AnimSprite itemIcon;

    /**
     * Horizontal pixels moved per frame, with its sign giving the direction; render moves it 2
     * toward zero each frame. Example: 7 moves 7, 5, 3 and 1 pixels, after which it is -1 and no
     * longer matches facingRight, so sliding stops after 16 px.
     */
    int speed = 10;

    /**
     * Vertical pixels per frame; it starts negative so the drop first rises, and it grows by one
     * each frame until it reaches jumpLimit.
     */
    int jumpTimer = -7;

    int velX = 0;

    int velY = 0;

    /**
     * Counts arc frames; frame % 4 picks the override frame while the drop is in the air.
     */
    int frame = 0;

    /**
     * jumpTimer value at which the arc ends. With reset's values of -10 and 13 the arc lasts 23
     * frames, and the steps -10 through 12 add up to 23 px net downward.
     */
    int jumpLimit = 0;

    boolean facingRight = true;

    /**
     * Frames the drop stays hidden before it first draws.
     */
    public int spawnDelay = 0;

    /**
     * Same as the lower literal passed to randomInt in reset; reset does not read this field.
     */
    public final int minRange = 5;

    public final int maxRange = 18;

    public int targetIndex = -1;

    /**
     * True while the player's lower box overlaps this drop; render draws the label only then.
     */
    public boolean active = false;

    @Override
    public final void reset()

    {
        super.reset();

        setFlag(0x40080000);

        if (isKind(8)) {
            clearInput();
            resetBlocked();
        }

        // Restarts the arc: an upward velocity of 10 and a default end value of 13, which later
        // lines may move according to the map.
        this.jumpTimer = -10;
        this.jumpLimit = 13;

        // Gold, or a drop made with no player, picks a random direction; otherwise the drop goes
        // right when it spawned right of the player, so it flies away from the player.
        if (GameCanvas.player == null || this.mode == 5) {
            if (GameUtil.randomInt(0, 1) == 0) {
                facingRight = true;
            } else {
                facingRight = false;
            }
        } else if (this.posX > GameCanvas.player.posX) {
            facingRight = true;
        } else {
            facingRight = false;
        }

        // Magnitude between 5 and 18, then given the sign of the chosen direction.
        speed = GameUtil.randomInt(5, 18);

        if (!facingRight) {
            speed = -speed;
        }// min = 5 max = 18

        // With no player the fall keeps its default height.
        if (GameCanvas.player == null) {
            return;
        }

        // Positions are fixed point with 8 fractional bits, so >> 8 gives pixels.
        int distanceY = GameCanvas.player.posY >> 8;

        // Column of 16-pixel tiles under the drop.
        int col = (this.posX >> 8) / 16;
        int c = -1;
        // c stays -1 when no row matches; then 17 * c is negative and the next test fails for any
        // non-negative player Y.
        for (int r = 0; r < TileMap.getInstance().height; r++) {
            if (TileMap.getInstance().layer2[TileMap.getInstance().width * r] + col != 0) {
                c = r;
                break;
            }
        }

        // Example: with c = 5 and a player Y of 60, 85 > 60, so jumpLimit = 85 - 60 + 5 = 30.
        if (distanceY < 17 * c) {
            jumpLimit = 17 * c - (GameCanvas.player.posY >> 8) + 5;
        }

        // This runs last, so when the player is within two rows of the map's bottom it overrides
        // the value set above.
        if (distanceY >= 16 * (TileMap.getInstance().height - 2)) {
            jumpLimit = 16
                    * (TileMap.getInstance().height - 3)
                    - (GameCanvas.player.posY >> 8) + 5;
        }

    }

    public final void spawn(int mode, int param) {
        this.mode = mode;
        this.param = param;
        // Cleared on every spawn so a reused object never carries an old bonus; only mode 0 may
        // roll a new one.
        this.bonus = 0;

        switch (mode) {
            case 0:
                // Item modes draw their own icon at pixel coordinates; render keeps it following
                // the object's position.
                this.itemIcon = new AnimSprite(Assets.animData[65]);

                this.itemIcon.setPosition(posX >> 8, posY >> 8);

                // A value of -1 in column 0 means the row has no icon action, so the drop is
                // removed before it appears.
                if (GameData.skillStats[this.param][0] == -1) {
                    die();
                    clearEffects();
                    return;
                }
                this.itemIcon.playAction(GameData.skillStats[this.param][0]);
                // Quality levels 0 to 5 map to the animation of the same index; any other level
                // falls back to 0.
                switch (Equipment.getQualityLevel(this.param)) {
                    case 0:
                        changeAnim(0);
                        break;
                    case 1:
                        changeAnim(1);
                        break;
                    case 2:
                        changeAnim(2);
                        break;
                    case 3:
                        changeAnim(3);
                        break;
                    case 4:
                        changeAnim(4);
                        break;
                    case 5:
                        changeAnim(5);
                        break;
                    default:
                        changeAnim(0);
                        break;
                }

                // Upper bound of the bonus roll is 2, or 3 on difficulty 1, or 4 on difficulty 2.
                if (GameData.skillStats[this.param][8] == 0) {
                    int r = 2;

                    switch (GameCanvas.difficulty) {
                        case 1:
                            r = 3;

                            break;
                        case 2:
                            r = 4;
                            break;
                    }
                    this.bonus = GameUtil.randomInt(0, r);
                }

                break;
            case 1:
                this.itemIcon = new AnimSprite(Assets.animData[65]);

                this.itemIcon.setPosition(posX >> 8, posY >> 8);
                if (GameData.equipStats[this.param][0] == -1) {
                    die();
                    clearEffects();
                    return;
                }
                this.itemIcon.playAction(GameData.equipStats[this.param][0]);

                changeAnim(0);
                break;
            case 5:
                // Gold has no icon and uses the main animation: an amount of 1 to 14 picks 128, 15
                // to 44 picks 127, and anything else, including 0, picks 126.
                this.anim.setAnimData(Assets.animData[65]);

                if (param > 0 && param < 15) {
                    changeAnim(128);

                    break;
                }
                if (param >= 15 && param < 45) {
                    changeAnim(127);

                    break;
                }

                changeAnim(126);
                break;
        }
    }

    @Override
    public final void render(Graphics g) {
        // Only type 45 gets pickup behaviour; every other type just uses the base drawing.
        switch (Assets.typeCodes[this.typeId]) {
            case 45:
                // A positive spawnDelay holds the drop hidden and counts it down. At exactly 0 the
                // pickup sound plays, and setting -1 afterwards keeps it from playing again on
                // later frames.
                if (this.spawnDelay <= 0) {
                    // Gold skips the sound here because it plays its own sound when collected in
                    // think. Kinds from toEquipKind that are not listed stay silent.
                    if (this.mode != 5 && this.spawnDelay == 0) {
                        switch (Equipment.toEquipKind((byte) this.mode,
                                (short) this.param)) {
                            case 1:
                                GameCanvas.soundManager
                                        .play(SoundManager.SFX_DRUG);
                                break;
                            case 4:
                                GameCanvas.soundManager
                                        .play(SoundManager.SFX_JEWEL);
                                break;
                            case 9:
                                GameCanvas.soundManager
                                        .play(SoundManager.SFX_SYMBOL);
                                break;
                            case 8:
                                GameCanvas.soundManager
                                        .play(SoundManager.SFX_SYMBOL);
                                break;
                            case 10:
                                GameCanvas.soundManager
                                        .play(SoundManager.SFX_EQUIP);
                                break;
                            case 3:
                                GameCanvas.soundManager
                                        .play(SoundManager.SFX_SYMBOL);
                                break;
                        }
                    }
                    this.spawnDelay = -1;

                    if (this.itemIcon != null) {
                        // The icon is drawn at the current position before this frame's motion, so
                        // movement shows on the next frame.
                        this.itemIcon.setPosition(posX >> 8, posY >> 8);
                        this.itemIcon.advanceFrame();

                        this.itemIcon.draw(g, null);
                        if (this.mode != 5) {
                            // Horizontal motion runs only while speed still has the sign of
                            // facingRight; once it crosses zero it stops for good until an edge
                            // flips it.
                            if (facingRight) {

                                if (speed > 0) {
                                    velX = 0;
                                    velX += speed;
                                    speed -= 2;
                                    posX += velX << 8;
                                }
                            } else if (speed < 0) {
                                velX = 0;
                                velX += speed;
                                speed += 2;
                                posX += velX << 8;
                            }

                            // After landing, an override of -1 hands frame choice back to the
                            // normal animation.
                            if (jumpTimer < jumpLimit) {
                                velY = 0;
                                velY += jumpTimer;
                                jumpTimer++;
                                posY += velY << 8;
                                frame++;
                                this.itemIcon.overrideFrame = frame % 4;
                            } else {
                                this.itemIcon.overrideFrame = -1;
                            }

                            // Within 5 px of a map edge the direction flips and speed is negated.
                            // Example: a speed of -6 at x = 4 becomes 6 and the drop keeps sliding
                            // right.
                            if ((posX >> 8) - 5 <= 0) {
                                facingRight = true;
                                speed = -speed;
                            }
                            if ((posX >> 8) + 5 >= TileMap.getInstance().pixelWidth) {
                                facingRight = false;
                                speed = -speed;
                            }

                            // Label position in screen space, 10 px below the drop.
                            int textX = (posX >> 8) - Camera.scrollX;
                            int textY = (posY >> 8) - Camera.scrollY + 10;

                            short tier = 0;
                            String content = "";
                            int color = 0;
                            switch (this.mode) {
                                case 0:
                                    if (active) {
                                        content = GameData.skillTexts[param][0];
                                    }
                                    break;
                                case 1:
                                    if (active) {
                                        content = GameData.equipTexts[param][0];
                                    }
                                    break;
                            }

                            // Equipment takes its tier from column 1 of its effect row and skills
                            // take it from their level requirement; tiers outside 0 to 4 leave the
                            // colour at 0.
                            tier = (this.mode == 1) ? (short) GameData.equipEffects[this.param][1]
                                    : (short) Equipment
                                    .getLevelReq(this.param);

                            switch (tier) {
                                case 0:
                                    color = 16777214;
                                    break;
                                case 1:
                                    color = 1172968;
                                    break;
                                case 3:
                                    color = 15770712;
                                    break;
                                case 2:
                                    color = 12660479;
                                    break;
                                case 4:
                                    color = 16745472;
                                    break;
                            }

                            // For skills, column 9 of the aux row overrides the tier colour:
                            // values 1 to 999, exactly 1000 and exactly 1001 each pick their own
                            // colour.
                            if (this.mode != 1) {
                                if (GameData.skillAux[this.param][9] > 0 && GameData.skillAux[this.param][9] < 1000) {
                                    color = 840716;
                                } else if (GameData.skillAux[this.param][9] == 1000) {
                                    color = 6710886;
                                } else if (GameData.skillAux[this.param][9] == 1001) {
                                    color = 16745472;
                                }
                            }

                            // A positive bonus is appended in parentheses after the name.
                            content = (this.bonus > 0) ? (content + "(" + this.bonus + "\u5b54)")
                                    : content;

                            if (active) {
                                GameUtil.drawText(g, content, textX,
                                        textY, 17, color, 0);
                            }
                        }
                    } else {
                        // Gold branch: the same glide and arc as above, but applied to the main
                        // animation.
                        if (facingRight) {

                            if (speed > 0) {
                                velX = 0;
                                velX += speed;
                                speed -= 2;
                                posX += velX << 8;
                            }
                        } else if (speed < 0) {
                            velX = 0;
                            velX += speed;
                            speed += 2;
                            posX += velX << 8;
                        }

                        if (jumpTimer < jumpLimit) {
                            velY = 0;
                            velY += jumpTimer;
                            jumpTimer++;
                            posY += velY << 8;
                            frame++;
                            this.anim.overrideFrame = frame % 4;
                        } else {
                            this.anim.overrideFrame = -1;
                        }

                        if ((posX >> 8) - 5 <= 0) {
                            facingRight = true;
                            speed = -speed;
                        }
                        if ((posX >> 8) + 5 >= TileMap.getInstance().pixelWidth) {
                            facingRight = false;
                            speed = -speed;
                        }
                    }

                    // Both branches finish by drawing the main sprite through the base class.
                    super.render(g);
                } else {
                    // Nothing is drawn while the delay is positive.
                    this.spawnDelay--;
                }
                break;
            default:
                super.render(g);
                break;
        }
    }

    @Override
    public final boolean think()

    {
        // Returns false when the base think stops processing; otherwise true whatever the type
        // did.
        boolean handled = false;

        if (!super.think()) {
            return handled;
        }

        switch (Assets.typeCodes[this.typeId]) {
            case 45:
                computeBounds(1, bounds);
                GameCanvas.player.computeBounds(1, boxB);
                // keep only the lower quarter of the player's box
                boxB[1] += (boxB[3] - boxB[1]) * 3 >> 2;

                // Items mark themselves active and register as the player's nearby item; gold adds
                // param to the player's gold, shows text and a message, then removes itself.
                if (GameUtil.intersects(bounds, boxB)) {
                    switch (this.mode) {
                        case 0:
                            active = true;
                            GameCanvas.player.setNearbyItem(this);
                            break;
                        case 1:
                            active = true;
                            GameCanvas.player.setNearbyItem(this);
                            break;
                        case 5:
                            GameCanvas.soundManager.play(SoundManager.SFX_GET_GOLD);
                            GameCanvas.addGold(this.param);
                            GameCanvas.showText(this.param + "\u91d1\u5e01");
                            GameCanvas.showMessage("\u83b7\u5f97\u91d1\u5e01:" + this.param);
                            die();
                            clearEffects();
                            break;
                    }
                    break;
                }

                // The player's reference is cleared only if it points at this drop, so another
                // drop that now claims it is left alone.
                if (GameCanvas.player.getNearbyItem() == this) {
                    GameCanvas.player.setNearbyItem((Enemy) null);
                }
                active = false;
                break;
            case 52:
                // One-time setup, gated by a flag that is cleared at the end of this block. It
                // disables input and copies consecutive stats into skillTimers: 8 to 11 edge
                // switches, 12 camera mode, 14 countdown, 15 to 19 actor ids.
                if (hasFlag(1074266112)) {
                    GameCanvas.inputEnabled = false;

                    this.skillTimers[0] = readStat(16399);
                    this.skillTimers[1] = readStat(16400);
                    this.skillTimers[2] = readStat(16401);
                    this.skillTimers[3] = readStat(16402);
                    this.skillTimers[8] = readStat(16403);
                    this.skillTimers[9] = readStat(16404);
                    this.skillTimers[10] = readStat(16405);
                    this.skillTimers[11] = readStat(16406);
                    this.skillTimers[12] = readStat(16407);
                    this.skillTimers[13] = readStat(16408);
                    this.skillTimers[14] = readStat(16409);

                    this.skillTimers[15] = readStat(16410);
                    this.skillTimers[16] = readStat(16411);
                    this.skillTimers[17] = readStat(16412);
                    this.skillTimers[18] = readStat(16413);
                    this.skillTimers[19] = readStat(16414);
                    clearFlagBits(1074266112);

                    pendingRespawns = 0;
                }

                // Walks the linked actor list from headIndex through nextIndex until the index
                // goes negative.
                for (int i = GameCanvas.headIndex; i >= 0; i = GameCanvas.nextIndex[i]) {
                    Sprite s = GameCanvas.actors[i];
                    // Marking touched means each actor is examined only once while the flag
                    // stays set, so pendingRespawns counts each matching actor a single time.
                    if (!s.touched && s.isKind(1)) {
                        s.touched = true;

                        switch (Assets.typeCodes[s.typeId]) {
                            case 27:
                            case 20:
                                // When the id is 0 or less, the shared static lastTarget keeps
                                // whatever it held before, possibly from another actor.
                                short id = s.readStat(16399);

                                if (id > 0) {
                                    MonsterAi.lastTarget = GameCanvas.actors[GameCanvas.actorIndex[id]];
                                }

                                if (MonsterAi.lastTarget == this) {
                                    if (!s.hasFlag(-2147483616)
                                            && s.hasFlag(-2147483584)) {
                                        pendingRespawns++;
                                    }

                                }

                                break;

                            case 25:
                                // Type 25 resolves its target through a different stat and the
                                // static sharedTarget, and needs only one flag to be counted.
                                id = s.readStat(16426);

                                if (id > 0) {
                                    Monster.sharedTarget = GameCanvas.actors[GameCanvas.actorIndex[id]];
                                }

                                if (Monster.sharedTarget == this &&
                                        s.hasFlag(-2147483584)) {
                                    pendingRespawns++;
                                }

                                break;
                        }
                    }
                }

                // With no countdown, the zone releases once no linked actor counts toward it while
                // it holds the camera. With a countdown it releases when the countdown reaches 0,
                // whatever the count. Example: a countdown of 3 releases on the third call.
                if (this.skillTimers[14] <= 0) {
                    if (pendingRespawns == 0 && Camera.clamped && this.state != 4 && this.state != 124) {

                        // Release: frees the camera, enters state 4 and zeroes the first two
                        // timers.
                        cameraZone = null;
                        Camera.clamped = false;
                        jumpTo(4);
                        setFlag(1075838976);
                        this.moveFlags = 0;
                        this.skillTimers[0] = 0;
                        this.skillTimers[1] = 0;
                    }
                } else {
                    this.skillTimers[14]--;
                    if (this.skillTimers[14] <= 0) {
                        if (this.state != 4 && this.state != 124) {
                            cameraZone = null;
                            Camera.clamped = false;
                            jumpTo(4);
                            setFlag(1075838976);
                            this.moveFlags = 0;
                            this.skillTimers[0] = 0;
                            this.skillTimers[1] = 0;
                        }
                    }
                }

                if (this.state != 4 && this.state != 124) {

                    // The zone is widened by 640 px to the left when facingSign is 1 and to the
                    // right otherwise, clamped to the map.
                    readBounds(dataIndex, bounds);

                    if (GameCanvas.player.facingSign() == 1) {
                        bounds[0] = (short) (bounds[0] - 640);
                        if (bounds[0] <= 0) {
                            bounds[0] = 0;
                        }
                    } else {
                        bounds[2] = (short) (bounds[2] + 640);
                        if (bounds[2] >= (short) (GameCanvas.mapRenderer.map.pixelWidth - 1)) {
                            bounds[2] = (short) (GameCanvas.mapRenderer.map.pixelWidth - 1);
                        }
                    }

                    GameCanvas.player.computeBounds(1, boxB);

                    // Entry happens only while the camera is free, so only the first zone the
                    // player touches takes the camera.
                    if (!Camera.clamped &&
                            GameUtil.intersects(bounds, boxB)) {
                        cameraZone = this;
                        Camera.clamped = true;

                        this.interactive = true;

                        // After copying, each edge switch that is 0 opens its side out to the map
                        // limit. Example: skillTimers[8] == 0 sets the left bound to 0.
                        System.arraycopy(bounds, 0, Camera.worldBounds, 0, 4);

                        if (this.skillTimers[8] == 0) {
                            Camera.worldBounds[0] = 0;
                        }

                        if (this.skillTimers[9] == 0) {
                            Camera.worldBounds[2] = (short) (GameCanvas.mapRenderer.map.pixelWidth - 1);
                        }

                        if (this.skillTimers[10] == 0) {
                            Camera.worldBounds[1] = 0;
                        }

                        if (this.skillTimers[11] == 0) {
                            Camera.worldBounds[3] = (short) (GameCanvas.mapRenderer.map.pixelHeight - 1);
                        }

                        // A value of 1 in skillTimers[12] passes true to Camera.update; any other
                        // value passes false.
                        if (this.skillTimers[12] == 1) {
                            Camera.update(true);
                        } else {
                            Camera.update(false);
                        }
                    }
                } else if (this.state == 4) {
                    // State 4 handles up to five actor ids, stored in slots 15 to 19; each id that
                    // maps to a live actor gets animation 1 and a flag cleared. Then the zone
                    // moves to state 124.
                    for (int k = 0; k < 5; k++) {
                        if (this.skillTimers[15 + k] > 0) {
                            Sprite actor = null;

                            if (this.skillTimers[15 + k] >= 0

                                    && GameCanvas.actorIndex[this.skillTimers[15 + k]] >= 0) {

                                actor = GameCanvas.actors[GameCanvas.actorIndex[this.skillTimers[15 + k]]];
                            }

                            if (actor != null) {

                                actor.changeAnim(1);
                                actor.clearFlagBits(-2147483616);
                            }

                        }
                    }

                    jumpTo(124);
                } else if (this.state == 124) {

                    // Final state: input is turned back on and the zone removes itself once this
                    // condition holds.
                    if (!GameCanvas.fadeDone || GameCanvas.fadeTimer >= 60) {
                        GameCanvas.inputEnabled = true;
                        die();
                    }

                }

                // Puts animId into the top byte of moveFlags.
                this.moveFlags |= this.animId << 24;
                break;

            default:
                break;
        }

        handled = true;
        return handled;
    }

    @Override
    public final boolean update()

    {
        if (!super.update()) {
            return false;
        }

        // think runs only after a successful base update, and its result is not used.
        think();
        return true;
    }

    @Override
    public final byte[][] getSkinIds() {
        // The default skins paired with an empty second set.
        return new byte[][]{this.DEFAULT_SKINS, new byte[0]};
    }

    /**
     * Dropping itemIcon makes draw take the branch that moves and draws the main animation.
     */
    public final void clearEffects() {
        if (this.itemIcon != null) {
            // spawn and think call this right after die(), so a removed drop no longer holds an
            // icon.
            this.itemIcon = null;
        }
    }

}
