/*
 * Draws one equipment slot as a sprite: an icon frame from sheet 26 placed by a HUD rectangle,
 * with a badge, lock, hint and level overlays chosen from the held Equipment's kind, stats and
 * attrs. The constructors place the slot from HudData.getRect(group, variant). The two positioned
 * constructors also fill the shared font from GameCanvas.numberFont if it is still null. setCard
 * swaps the icon and finish turns off the kind-10 badge. draw reads GameCanvas.player,
 * GameData.unitStats and BuffManager.activeBuffs on every frame, so these must be ready before the
 * first draw.
 */
package com.app.map;

import app.Assets;
import app.Drawing;
import app.GameCanvas;
import com.game.buff.BuffManager;
import com.game.buff.Equipment;
import com.game.buff.GameData;
import com.engine.sprite.AnimationData;
import com.engine.sprite.AnimData;
import com.engine.sprite.AnimSprite;
import com.game.text.GlyphRenderer;
import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

public final class CardSprite extends Sprite
{
    /**
     * Held equipment. When it is null, draw skips every overlay and draws only the image.
     */
    Equipment card;
    public FrameSprite overlay;
    private boolean showName;
    public boolean showOverlay;
    /**
     * Shared by all instances. It is set by the first positioned constructor that runs while it is
     * still null.
     */
    public static GlyphRenderer font;
    /**
     * Set by finish. Once it is true, draw stops drawing the kind-10 rarity badge, and nothing in
     * this class clears it again.
     */
    boolean finished;

    /**
     * No image is built here. draw needs a non-null image, so this slot draws nothing until
     * setCard supplies one.
     */
    public CardSprite()
    {
        showName = true;
        showOverlay = true;
        finished = false;
        card = null;
    }

    public CardSprite(int group, int variant)
    {
        showName = true;
        showOverlay = true;
        finished = false;
        if(font == null)
            font = GameCanvas.numberFont;
        // With no card, frame 109 of sheet 26 is the icon drawn for the slot.
        frame = 109;
        image = new AnimSprite(Assets.sheets[26]);
        image.setFrameId(frame);
        short args[] = HudData.getRect(group, variant);
        rect = new Rect(args);
        pathIndex = 3;
        card = null;
        active = true;
        // altFrame keeps the group. draw uses it through drawFrame only when frame is negative.
        altFrame = group;
        this.variant = variant;
    }

    public CardSprite(int group, int variant, Equipment newCard)
    {
        showName = true;
        showOverlay = true;
        finished = false;
        if(font == null)
            font = GameCanvas.numberFont;
        // With a null card no AnimSprite is built here, and setCard can add one later.
        if(newCard != null)
        {
            frame = newCard.getIconId();
            image = new AnimSprite(Assets.sheets[26]);
            image.setFrameId(frame);
        }
        short args[] = HudData.getRect(group, variant);
        rect = new Rect(args);
        pathIndex = 3;
        card = newCard;
        active = true;
        altFrame = group;
        this.variant = variant;
    }

    @Override
    public void release()
    {
        // Drops the card reference after the base release, so a released slot no longer reads its
        // equipment.
        super.release();
        card = null;
    }

    @Override
    public void draw(Graphics g)
    {
        if(active && image != null)
        {
            // Paired with commitMove at the end of this block, so each drawn frame opens and
            // closes one movement step.
            interpolate();
            if(card != null && !finished && card.getKind() == 10)
            {
                Image icon = null;
                int iconColor;
                // stats[9] picks the badge first: 1 to 999 picks rarityIcons[5], and exactly 1000
                // or 1001 picks rarityIcons[3]. Zero, negative values and values above 1001 fall
                // through to the requirement switch.
                if(card.stats[9] > 0 && card.stats[9] < 1000)
                {
                    iconColor = 0x0cd40c;
                    icon = GameCanvas.rarityIcons[5];
                } else if(card.stats[9] == 1000)
                {
                    iconColor = 0x666666;
                    icon = GameCanvas.rarityIcons[3];
                } else if(card.stats[9] == 1001)
                {
                    iconColor = 0xff8400;
                    icon = GameCanvas.rarityIcons[3];
                } else
                {
                    switch(card.getRequirement())
                    {
                    case 0:
                        iconColor = 0xfffffe;
                        icon = GameCanvas.rarityIcons[0];
                        break;

                    case 1:
                        iconColor = 0x11e5e8;
                        icon = GameCanvas.rarityIcons[1];
                        break;

                    case 2:
                        iconColor = 0xc12eff;
                        icon = GameCanvas.rarityIcons[2];
                        break;

                    case 3:
                        iconColor = 0xf0a458;
                        icon = GameCanvas.rarityIcons[4];
                        break;

                    case 4:
                        iconColor = 0xff8400;
                        icon = GameCanvas.rarityIcons[3];
                        break;

                    // An unknown requirement leaves icon null, so no badge is drawn even though a
                    // colour is set.
                    default:
                        iconColor = 0xff8400;
                        break;
                    }
                }
                if(iconColor != -1)
                {
                    // The badge is drawn before the icon at the same anchor, so the icon covers it
                    // where they overlap.
                    short fp[] = rect.anchorPoint(3);
                    if(icon != null)
                        g.drawImage(icon, fp[0], fp[1], 3);
                }
            }
            image.getData();
            // AnimData.activeSet is global; it is swapped to Assets.defaultSet for this draw and
            // restored afterwards.
            AnimationData previousSet[] = AnimData.activeSet;
            image.getData();
            AnimData.activeSet = Assets.defaultSet;
            short spt[] = rect.anchorPoint(pathIndex);
            image.setPosition(spt[0], spt[1]);
            // The sheet is set again on each draw, so the icon comes from sheet 26 even if another
            // caller switched it.
            image.setSheet(Assets.sheets[26]);
            // A non-negative frame is reset and drawn as an animation. Otherwise the group stored
            // in altFrame is drawn as a single frame.
            if(frame >= 0)
            {
                image.reset();
                image.draw(g);
            } else if(altFrame >= 0)
            {
                image.drawFrame(g, altFrame);
            }
            image.getData();
            // Restoring here, after both drawing branches, gives later sprites back the set they
            // had before.
            AnimData.activeSet = previousSet;
            // attrs[7] equal to 1 adds the mark icon 10 pixels in from the slot's top-left corner.
            if(card != null && card.attrs[7] == 1)
                g.drawImage(GameCanvas.markIcon, rect.left + 10, rect.top + 10, 0);
            // Kind 2 cards get the lock or hint overlays. The level text and the corner overlay
            // below both exclude kind 2.
            if(card != null && card.getKind() == 2)
            {
                boolean locked = false;
                // Locked when the template's unitStats entry [2] is positive and above the
                // player's stats[19]. Example: requirement 20 and player 15 locks the card, while
                // requirement 0 never locks here.
                if(GameData.unitStats[card.getTemplateId()][2] > 0 && GameCanvas.player.stats[19] < GameData.unitStats[card.getTemplateId()][2])
                    locked = true;
                // A non-negative stats[11] names a class card. Its key in activeBuffs is 0x2000000
                // with the id shifted left by 8, written in decimal. Example: id 3 gives 33554432
                // + 768, so the key is "33555200". The entry must exist, because its result is
                // used without a null check.
                if(card.stats[11] >= 0)
                {
                    int cardId = 0x2000000 | card.stats[11] << 8;
                    Equipment classCard = (Equipment)BuffManager.activeBuffs.get(String.valueOf(cardId));
                    int reqUpgrades = card.stats[8];
                    // A class card with fewer upgrades than stats[8] also locks this card.
                    if(classCard.getUpgradeCount() < reqUpgrades)
                        locked = true;
                }
                if(locked)
                {
                    // Halving with a shift gives the slot's centre, so the lock is drawn at the
                    // middle of the slot.
                    g.drawImage(GameCanvas.lockIcon, rect.getLeft() + (rect.getWidth() >> 1), rect.getTop() + (rect.getHeight() >> 1), 3);
                } else
                {
                    // With hints on, a power bonus above the player's stats[3] draws cooldownImage
                    // at the slot centre.
                    if(card.getPowerBonus() > GameCanvas.player.stats[3] && GameCanvas.hintsEnabled)
                        g.drawImage(Equipment.cooldownImage, rect.getLeft() + (rect.getWidth() >> 1), rect.getTop() + (rect.getHeight() >> 1), 3);
                    if(card.attrs[9] > 0 && GameCanvas.hintsEnabled)
                    {
                        // attrs[9] scales the bar height against the maximum in
                        // unitStats[attrs[1]][8], so that maximum must be non-zero. Example:
                        // attrs[9] 5 of a maximum of 20, with slot height 80, gives a height of
                        // 20.
                        int h = card.attrs[9] * rect.height / GameData.unitStats[card.attrs[1]][8];
                        // The region starts at the image's top-left corner. It is drawn at the
                        // slot's horizontal middle, 10 pixels above the slot's bottom.
                        Drawing.drawRegion(g, Equipment.cooldownImage, 0, 0, rect.width, h, rect.left + (rect.width >> 1), (rect.top + rect.height) - 10, 33, 0);
                    }
                }
            }
            // The level number is drawn 15 pixels in from the left and 20 pixels above the bottom,
            // for every kind other than 10 and 2.
            if(showName && card != null && card.getKind() != 10 && card.getKind() != 2)
                font.drawString(g, String.valueOf(card.getLevel()), rect.left + 15, rect.bottom - 20, 0);
            // The overlay appears only while attrs[10] is 0. contains sets attrs[10] to 1, so a
            // touched slot stops showing it.
            if(showOverlay && card != null && card.getKind() != 2 && card.attrs[10] == 0)
            {
                // Created on first need and then reused. Each draw places it 10 pixels right of
                // and below the slot, so it follows the slot when the slot moves.
                if(overlay == null)
                {
                    overlay = new FrameSprite(12, 1, 26, 128);
                    overlay.pathIndex = 20;
                    overlay.rect.setBounds(rect.left + 10, rect.top + 10, rect.width, rect.height);
                } else
                {
                    overlay.image.setSheet(Assets.sheets[26]);
                    overlay.rect.setBounds(rect.left + 10, rect.top + 10, rect.width, rect.height);
                }
                overlay.draw(g);
            }
            commitMove();
        }
    }

    /**
     * A null card clears the image so that draw skips the slot, and leaves active as it was. A
     * non-null card sets active and builds a new AnimSprite on sheet 26 at the card's icon frame.
     */
    public void setCard(Equipment newCard)
    {
        card = newCard;
        if(card == null)
        {
            image = null;
        } else
        {
            active = true;
            image = null;
            image = new AnimSprite(Assets.sheets[26]);
            frame = card.getIconId();
            image.setFrameId(frame);
        }
    }

    /**
     * Does not look at x, y or state. It marks the held card by setting attrs[10] to 1, which
     * hides its overlay in draw, and it returns false in every case.
     */
    @Override
    public boolean contains(int x, int y, byte state)
    {
        if(card != null)
            card.attrs[10] = 1;
        return false;
    }

    @Override
    public int getKind()
    {
        return 4;
    }

    public void setShowName(boolean show)
    {
        showName = show;
    }

    public Equipment getCard()
    {
        return card;
    }

    public void finish()
    {
        finished = true;
    }
}
