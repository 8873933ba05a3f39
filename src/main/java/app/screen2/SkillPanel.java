/*
 * Runs the skill screen: a grid of twelve skill cards whose levels the player can raise by
 * spending points, and whose skills can be bound to four assign slots or four quick keys. initGame
 * builds two PagedGrid columns, with tab buttons and labels in column 0 and the skill cards in
 * column 1. It then fills the cards from BuffManager.activeBuffs through refreshSkillSlots and
 * writes their level text through refreshSkillLabels. Touches reach onTouch and keys reach update;
 * both upgrade through Equipment.tryTriggerSkill and then refresh the labels. The widgets are held
 * in static fields, which releaseColumns nulls and the next initGame fills again, so the refresh
 * helpers only work between those two calls.
 */
package app.screen2;

import app.Assets;
import app.Effects;
import app.GameCanvas;
import app.GameUtil;
import app.input.Input;
import app.player.Player;
import app.sound.SoundManager;

import platform.ui.graphics.Graphics;

import com.app.map.CardSprite;
import com.app.map.FrameSprite;
import com.app.map.HudSprite;
import com.app.map.OptionBar;
import com.app.map.PagedGrid;
import com.app.map.SkillSprite;
import com.app.map.TextBlock;
import com.app.map.TextLabel;
import com.app.map.TooltipPanel;
import com.engine.sprite.AnimationData;
import com.engine.sprite.AnimData;
import com.game.buff.BuffManager;
import com.game.buff.Equipment;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Static widget fields are shared by every instance, so building a second SkillPanel replaces the
 * cards and labels the first one points at.
 */
public final class SkillPanel extends BoardController {
    
    /**
     * Twelve skill cards in column 1. Index i pairs with slotLabels[i], and refreshSkillSlots
     * dereferences every entry, so all twelve must be set before it runs.
     */
    static CardSprite[] skillSlots;
    /**
     * Level text for each skill card, at the same index as skillSlots; each label's bounds are
     * taken from its card's rect in initGame.
     */
    static TextLabel[] slotLabels;
    /**
     * Four entries, allocated once in the static block and cleared in releaseColumns.
     */
    static CardSprite[] quickSlots;
    static CardSprite pendingSlot;
    /**
     * Shows player.stats[34] as text and is rewritten by refreshSkillLabels; it is null between
     * releaseColumns and the next initGame.
     */
    public static TextLabel pointsLabel;
    HudSprite statusButton;
    /**
     * Its image is prepared in drawColumns while refreshPending is set, so it must be non-null
     * whenever that flag is true.
     */
    static FrameSprite background;
    HudSprite skillButton;
    HudSprite equipButton;
    HudSprite forgeButton;
    HudSprite menuButton;
    HudSprite bagButton;
    TextBlock nameLabel;
    /**
     * Pop-up menu laid out over the selected card. While enabled it takes every touch in onTouch
     * and dims the screen behind its buttons in drawColumns.
     */
    OptionBar actionMenu;
    /**
     * Large preview whose frame index is picked from the selected skill's template index; its
     * centre is stored in centerX and centerY.
     */
    FrameSprite skillSprite;
    FrameSprite upgradeButton;
    /**
     * Highlight whose rect is copied from the selected tile, and which is hidden whenever the
     * selection is not a filled card.
     */
    FrameSprite selectionFrame;
    /**
     * Tooltip filled with the selected card's buildInfoText; it is created hidden.
     */
    TooltipPanel portrait;
    FrameSprite resetButton;
    HudSprite closeButton;
    /**
     * Only ever set to false in this class, in update when key 1 or 8192 is down.
     */
    boolean waitingForInput = false;
    /**
     * While true, onTouch sends every touch to the assign panel and drawColumns draws that panel
     * over the screen. It is set only by the menu entry "设置" and cleared by the close button.
     */
    boolean settingsMode;
    /**
     * When true, drawColumns prepares the background image each frame; update clears it when a
     * navigation key moves off a filled card.
     */
    static boolean refreshPending;
    public boolean hasSelection;
    /**
     * Centre of skillSprite, computed once in initGame from its rect.
     */
    static int centerX;
    static int centerY;
    TextBlock levelLabel;

    /**
     * initGame does all widget creation; refreshPending is cleared after it so that a pending
     * background refresh never carries over into a new panel.
     */
    public SkillPanel() {
        settingsMode = false;
        hasSelection = false;
        initGame();
        refreshPending = false;
    }

    /**
     * Blank text for a null item. Otherwise the level label reads "upgrades/max", where max is
     * stats[3] cut to an int, e.g. 2 upgrades and a max of 5.0 give "2/5".
     */
    private void updateInfo(final Equipment equip) {
        if (equip == null) {
            nameLabel.setText("");
            levelLabel.setText("");
        }
        else {
            nameLabel.setText(equip.getFullName());
            levelLabel.setText(equip.getUpgradeCount() + "/" + (int)equip.stats[3]);
        }
    }
    
    /**
     * For each card, writes "level minus one / stats[3]" into the matching label, then writes the
     * point count. Its precondition is that initGame has run and releaseColumns has not, because
     * the labels and pointsLabel are null otherwise.
     */
    private static void refreshSkillLabels() {
        for (int i = 0; i < SkillPanel.skillSlots.length; ++i) {
            if (SkillPanel.skillSlots[i] != null) {
                final Equipment equip = SkillPanel.skillSlots[i].getCard();
                // The nested String.valueOf calls only return the builder's text; e.g. a level of
                // 3 and a max of 5 give "2/5".
                SkillPanel.slotLabels[i].setText(String.valueOf(String.valueOf(new StringBuilder(String.valueOf(equip.getLevel() - 1)).append("/").append(equip.stats[3]))));
            }
        }
        // Point count read straight from the player's stats array, the same value initGame uses to
        // create the label.
        SkillPanel.pointsLabel.setText(Integer.toString(GameCanvas.player.stats[34]));
    }
    
    /**
     * Matches each card to its buff by key and hands that Equipment to the card. A card with no
     * matching entry keeps whatever card it held before, which is null right after initGame
     * creates it.
     */
    private static void refreshSkillSlots() {
        final Hashtable buffs = BuffManager.activeBuffs;
        for (int i = 0; i < SkillPanel.skillSlots.length; ++i) {
            // The key is the skill id shifted left 8 bits and ORed with 0x2000000. For id 3 this
            // is 0x300 | 0x2000000 = 33555200, and the table is looked up with the string
            // "33555200".
            final int key = (SkillSprite.skillId(SkillPanel.skillSlots[i].altFrame, SkillPanel.skillSlots[i].variant) << 8) | 0x2000000;
            if (buffs.containsKey(String.valueOf(key))) {
                final Equipment equip = (Equipment)buffs.get(String.valueOf(key));
                SkillPanel.skillSlots[i].setCard(equip);
            }
        }
    }
    
    /**
     * Walks every active buff, not only the twelve shown, and returns false at the first one whose
     * level minus one is below stats[3]. It returns true when all are at or above their max, and
     * also when the table is empty.
     */
    private static boolean isAllMaxed() {
        final Hashtable buffs = BuffManager.activeBuffs;
        final Enumeration keys = buffs.keys();
        boolean b;
        while (true) {
            while (keys.hasMoreElements()) {
                final Equipment equip = (Equipment)buffs.get((String)keys.nextElement());
                // E.g. level 6 with a max of 5 gives 5 < 5, which is false, so that buff counts as
                // maxed and the loop moves on.
                if (equip.getLevel() - 1 < equip.stats[3]) {
                    b = false;
                }
                else {
                    continue;
                }
                return b;
            }
            b = true;
            return b;
        }
    }
    
    /**
     * Only hides the action menu; the selection frame and the tooltip stay as they are.
     */
    private void closeMenu() {
        this.actionMenu.setEnabled(false);
    }
    
    /**
     * Creation order matters: the cards must exist before the loop that sizes the labels from
     * their rects, and before refreshSkillSlots, which dereferences all twelve of them.
     */
    @Override
    public final void initGame() {
        super.initGame();
        // Column 0 holds the tab buttons and text; column 1 is the card grid, whose cells are
        // placed by the last two setCell arguments.
        super.columns = new PagedGrid[2];
        super.columns[0] = new PagedGrid(0, 7, 1, 19);
        super.columns[1] = new PagedGrid(1, 4, 5, 0);
        super.columns[0].addExtra(new FrameSprite(6, 1));
        super.columns[0].addExtra(new FrameSprite(5, 1));
        this.nameLabel = (TextBlock)super.columns[0].addExtra(new TextBlock(6, 7));
        this.levelLabel = (TextBlock)super.columns[0].addExtra(new TextBlock(6, 8));
        SkillPanel.pointsLabel = (TextLabel)super.columns[0].addExtra(new TextLabel(5, 14, GameCanvas.numberFont, Integer.toString(GameCanvas.player.stats[34]), 2));
        this.statusButton = (HudSprite)super.columns[0].addCell(new HudSprite(0, 2, (byte)0));
        this.equipButton = (HudSprite)super.columns[0].addCell(new HudSprite(0, 3, (byte)0));
        (this.skillButton = (HudSprite)super.columns[0].addCell(new HudSprite(0, 4, (byte)0))).setOverrideFrame(1);
        this.forgeButton = (HudSprite)super.columns[0].addCell(new HudSprite(1, 2, (byte)0));
        this.bagButton = (HudSprite)super.columns[0].addCell(new HudSprite(1, 3, (byte)0));
        this.menuButton = (HudSprite)super.columns[0].addCell(new HudSprite(1, 4, (byte)0));
        // The close button is not added to a column, so grid navigation never reaches it; onTouch
        // tests it and drawColumns draws it directly.
        this.closeButton = new HudSprite(1, 15, (byte)0);
        this.closeButton.setPressSound(SoundManager.SFX_BUTTON);
        // The positions passed here are replaced by the bounds loop below, so only the font and
        // the last argument carry over.
        SkillPanel.slotLabels[0] = (TextLabel)super.columns[0].addExtra(new TextLabel(2, 17, GameCanvas.numberFont, 2));
        SkillPanel.slotLabels[1] = (TextLabel)super.columns[0].addExtra(new TextLabel(2, 18, GameCanvas.numberFont, 2));
        SkillPanel.slotLabels[2] = (TextLabel)super.columns[0].addExtra(new TextLabel(2, 19, GameCanvas.numberFont, 2));
        SkillPanel.slotLabels[3] = (TextLabel)super.columns[0].addExtra(new TextLabel(2, 20, GameCanvas.numberFont, 2));
        SkillPanel.slotLabels[4] = (TextLabel)super.columns[0].addExtra(new TextLabel(2, 21, GameCanvas.numberFont, 2));
        SkillPanel.slotLabels[5] = (TextLabel)super.columns[0].addExtra(new TextLabel(2, 22, GameCanvas.numberFont, 2));
        SkillPanel.slotLabels[6] = (TextLabel)super.columns[0].addExtra(new TextLabel(2, 27, GameCanvas.numberFont, 2));
        SkillPanel.slotLabels[7] = (TextLabel)super.columns[0].addExtra(new TextLabel(2, 28, GameCanvas.numberFont, 2));
        SkillPanel.slotLabels[8] = (TextLabel)super.columns[0].addExtra(new TextLabel(2, 28, GameCanvas.numberFont, 2));
        SkillPanel.slotLabels[9] = (TextLabel)super.columns[0].addExtra(new TextLabel(2, 28, GameCanvas.numberFont, 2));
        SkillPanel.slotLabels[10] = (TextLabel)super.columns[0].addExtra(new TextLabel(2, 28, GameCanvas.numberFont, 2));
        SkillPanel.slotLabels[11] = (TextLabel)super.columns[0].addExtra(new TextLabel(2, 28, GameCanvas.numberFont, 2));
        // The array index, not the grid position, is the one shared with slotLabels and both
        // refresh helpers. Index 2, for example, sits at grid position (1, 1).
        SkillPanel.skillSlots[0] = (CardSprite)super.columns[1].setCell(new CardSprite(5, 2, null), 0, 0);
        SkillPanel.skillSlots[1] = (CardSprite)super.columns[1].setCell(new CardSprite(5, 3, null), 0, 1);
        SkillPanel.skillSlots[2] = (CardSprite)super.columns[1].setCell(new CardSprite(5, 4, null), 1, 1);
        SkillPanel.skillSlots[3] = (CardSprite)super.columns[1].setCell(new CardSprite(5, 5, null), 1, 2);
        SkillPanel.skillSlots[4] = (CardSprite)super.columns[1].setCell(new CardSprite(5, 6, null), 1, 3);
        SkillPanel.skillSlots[5] = (CardSprite)super.columns[1].setCell(new CardSprite(5, 9, null), 2, 0);
        SkillPanel.skillSlots[6] = (CardSprite)super.columns[1].setCell(new CardSprite(5, 8, null), 2, 1);
        SkillPanel.skillSlots[7] = (CardSprite)super.columns[1].setCell(new CardSprite(5, 7, null), 2, 2);
        SkillPanel.skillSlots[8] = (CardSprite)super.columns[1].setCell(new CardSprite(5, 10, null), 3, 0);
        SkillPanel.skillSlots[9] = (CardSprite)super.columns[1].setCell(new CardSprite(5, 13, null), 3, 1);
        SkillPanel.skillSlots[10] = (CardSprite)super.columns[1].setCell(new CardSprite(5, 11, null), 4, 0);
        SkillPanel.skillSlots[11] = (CardSprite)super.columns[1].setCell(new CardSprite(5, 12, null), 4, 1);
        // Place each level label in the lower part of its skill slot
        for (int i = 0; i < SkillPanel.skillSlots.length; ++i) {
            final short x = SkillPanel.skillSlots[i].rect.getLeft();
            final short y = SkillPanel.skillSlots[i].rect.getTop();
            final short width = SkillPanel.skillSlots[i].rect.getWidth();
            final short height = SkillPanel.skillSlots[i].rect.getHeight();
            // E.g. a card at left 100, top 50, size 40x40 gives a label at (110, 82), 20 wide and
            // 10 high.
            SkillPanel.slotLabels[i].rect.setBounds(x + 10, y + height - 8, width >> 1, height >> 2);
        }
        super.columns[0].layoutCells();
        super.columns[1].layoutCells();
        final Player player = GameCanvas.player;
        refreshSkillSlots();
        refreshSkillLabels();
        // Starts with the cell at the active column's page row and page column selected, so
        // currentTile is non-null before the first input.
        super.currentTile = super.columns[super.columnIndex].cells[super.columns[super.columnIndex].pageRow][super.columns[super.columnIndex].pageColumn];
        (this.actionMenu = new OptionBar(GameCanvas.font)).setEnabled(false);
        (this.portrait = new TooltipPanel(6, 3, 3)).borderColor = 12625026;
        this.portrait.setActive(false);
        (this.skillSprite = new FrameSprite(6, 9, 23, 5)).pathIndex = 33;
        this.skillSprite.setColors(GameCanvas.player.suitInfo);
        // E.g. a left edge of 20 and a width of 60 give centerX = 20 + 30 = 50.
        SkillPanel.centerX = this.skillSprite.rect.getLeft() + (this.skillSprite.rect.getWidth() >> 1);
        SkillPanel.centerY = this.skillSprite.rect.getTop() + (this.skillSprite.rect.getHeight() >> 1);
        (this.selectionFrame = new FrameSprite(3, 21, 33)).setActive(false);
        (this.upgradeButton = new FrameSprite(5, 18)).setPressSound(SoundManager.SFX_BUTTON);
        (this.resetButton = new FrameSprite(6, 11)).setPressSound(SoundManager.SFX_BUTTON);
        // Both are active from the start, so onTouch tests them before any tab button.
        this.upgradeButton.setActive(true);
        this.resetButton.setActive(true);
    }
    
    /**
     * Handles touches in a fixed priority: settings panel, then action menu, then the upgrade and
     * reset buttons, then tabs and close, then the card grid; only the first branch that matches
     * runs. Actions fire on phase 1, while selection in the grid happens on phase 0.
     */
    @Override
    public final void onTouch(final int x, final int y, final byte phase) {
        // settingsMode is only turned on from the action menu, and that menu is only enabled while
        // currentTile is a CardSprite holding a card, so the casts below see a card tile.
        if (this.settingsMode) {
            // The refresh button is tested first, and the else keeps that same release from also
            // landing on an assign button.
            if (GameCanvas.refreshButton.contains(x, y, phase) && phase == 1) {
                GameCanvas.switchSlotSet();
            }
            else {
                if (GameCanvas.assignBtnA.contains(x, y, phase) && phase == 1) {
                    // slotSet 0 picks the primary A to D slots and any other value picks the
                    // alternate set; drawColumns makes the same choice when it draws them.
                    if (GameCanvas.slotSet == 0) {
                        GameCanvas.assignSkill(GameCanvas.skillSlotA, ((CardSprite)super.currentTile).getCard());
                    }
                    else {
                        GameCanvas.assignSkill(GameCanvas.altSkillSlotA, ((CardSprite)super.currentTile).getCard());
                    }
                }
                if (GameCanvas.assignBtnB.contains(x, y, phase) && phase == 1) {
                    if (GameCanvas.slotSet == 0) {
                        GameCanvas.assignSkill(GameCanvas.skillSlotB, ((CardSprite)super.currentTile).getCard());
                    }
                    else {
                        GameCanvas.assignSkill(GameCanvas.altSkillSlotB, ((CardSprite)super.currentTile).getCard());
                    }
                }
                if (GameCanvas.assignBtnC.contains(x, y, phase) && phase == 1) {
                    if (GameCanvas.slotSet == 0) {
                        GameCanvas.assignSkill(GameCanvas.skillSlotC, ((CardSprite)super.currentTile).getCard());
                    }
                    else {
                        GameCanvas.assignSkill(GameCanvas.altSkillSlotC, ((CardSprite)super.currentTile).getCard());
                    }
                }
                if (GameCanvas.assignBtnD.contains(x, y, phase) && phase == 1) {
                    if (GameCanvas.slotSet == 0) {
                        GameCanvas.assignSkill(GameCanvas.skillSlotD, ((CardSprite)super.currentTile).getCard());
                    }
                    else {
                        GameCanvas.assignSkill(GameCanvas.altSkillSlotD, ((CardSprite)super.currentTile).getCard());
                    }
                }
                if (this.closeButton.contains(x, y, phase) && phase == 1) {
                    this.settingsMode = false;
                    // Closing the settings panel saves the current loadout.
                    GameCanvas.saveSkillSetup(SaveSlotScreen.selectedSlot);
                }
            }
        }
        else if (this.actionMenu.isEnabled()) {
            // A negative index means the touch missed every button; a release there closes the
            // menu.
            final int hitButton = this.actionMenu.hitButton(x, y, phase);
            if (phase == 1) {
                if (hitButton >= 0) {
                    final String label = this.actionMenu.buttons[hitButton].getLabel();
                    if (label == null) {
                        this.actionMenu.setEnabled(false);
                    }
                    else if (label.equals("设置")) {
                        this.settingsMode = true;
                        this.actionMenu.setEnabled(false);
                    }
                    else {
                        if (label.equals("升级")) {
                            final Equipment equip = ((CardSprite)super.currentTile).getCard();
                            // Result codes: 3 is success; 1, 2, 4 and 5 each show their own
                            // message; 0 shows its message; other values do nothing. Code 1 is
                            // only reported when showTips is set.
                            switch (Equipment.tryTriggerSkill(GameCanvas.player, equip)) {
                                case 0: {
                                    GameCanvas.showMessage("低级bug,检查");
                                    break;
                                }
                                case 1: {
                                    if (GameCanvas.showTips) {
                                        GameCanvas.showMessage("技能点不足!");
                                    }
                                    break;
                                }
                                case 2: {
                                    GameCanvas.showMessage("技能升级失败,技能已达最大等级!");
                                    break;
                                }
                                case 3: {
                                    refreshSkillLabels();
                                    // The effect only plays when GameCanvas.effects exists, and
                                    // only after the labels already show the new level.
                                    if (isAllMaxed() && GameCanvas.effects != null) {
                                        Effects.play(Effects.ALL_SKILLS_MAXED);
                                    }
                                    break;
                                }
                                case 4: {
                                    GameCanvas.showMessage("技能升级失败,所需英雄等级不足!");
                                    break;
                                }
                                case 5: {
                                    GameCanvas.showMessage("技能升级失败,所需前置技能等级不足!");
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        // Runs after every label other than "设置", so the menu also closes after a
                        // failed upgrade.
                        this.closeMenu();
                    }
                }
                else {
                    this.actionMenu.setEnabled(false);
                }
            }
        }
        else if (this.upgradeButton.isActive() && this.upgradeButton.contains(x, y, phase)) {
            // Any touch phase inside this button re-reads the cards from the active buffs and
            // rewrites the labels.
            if (phase == 1) {
                final boolean showTips = GameCanvas.showTips;
            }
            final Player player = GameCanvas.player;
            refreshSkillSlots();
            refreshSkillLabels();
        }
        else if (this.resetButton.isActive() && this.resetButton.contains(x, y, phase)) {
            // Same refresh as the upgrade button, on any touch phase.
            if (phase == 1) {
                final boolean showTips = GameCanvas.showTips;
            }
            final Player player = GameCanvas.player;
            refreshSkillSlots();
            refreshSkillLabels();
        }
        else if (this.statusButton.contains(x, y, phase) && phase == 1) {
            // The first tab (key 4 in update goes to the previous one); forgeButton matches key 8.
            WindowManager.switchScreen(0);
        }
        else if (this.equipButton.contains(x, y, phase) && phase == 1) {
            // Each tab passes its own screen id; forge, bag and menu below use ids 4, 32 and 3.
            WindowManager.switchScreen(1);
        }
        else {
            this.skillButton.contains(x, y, phase);
            if (this.forgeButton.contains(x, y, phase) && phase == 1) {
                WindowManager.switchScreen(4);
            }
            else if (this.bagButton.contains(x, y, phase) && phase == 1) {
                WindowManager.switchScreen(32);
            }
            else if (this.menuButton.contains(x, y, phase) && phase == 1) {
                WindowManager.switchScreen(3);
            }
            else if (this.closeButton.contains(x, y, phase) && phase == 1) {
                // Close leaves through gotoScreen(101), not switchScreen, so this screen is left
                // entirely rather than only changing tab.
                GameCanvas.gotoScreen(101);
            }
            else if (super.columns[1].bounds.contains(x, y)) {
                if (phase == 0) {
                    // cellAt gives null over empty space, which drops the selection and resets the
                    // preview to frame 5, the same frame used for templates 3 to 5.
                    super.currentTile = super.columns[1].cellAt(x, y);
                    if (super.currentTile == null) {
                        this.hasSelection = false;
                        this.dismissStartPanel();
                        this.actionMenu.setEnabled(false);
                        super.lastTile = null;
                        this.updateInfo(null);
                        this.portrait.setActive(false);
                        this.skillSprite.setFrameIndex(5);
                        this.skillSprite.image.clearFlag(15);
                        this.selectionFrame.setActive(false);
                    }
                    else {
                        // Any tile that is not a filled card hides the highlight and the menu but
                        // still counts as a selection.
                        if (super.currentTile.getKind() != 4 || (super.currentTile.getKind() == 4 && ((CardSprite)super.currentTile).getCard() == null)) {
                            this.selectionFrame.setActive(false);
                            this.closeMenu();
                        }
                        if (super.currentTile.getKind() == 4) {
                            final Equipment equip = ((CardSprite)super.currentTile).getCard();
                        }
                        this.hasSelection = true;
                        // Two-step selection: the first press on a new filled card records it in
                        // lastTile and shows its info, and a second press on the same tile opens
                        // the action menu. Pressing an empty slot leaves lastTile as it was.
                        if (super.currentTile != super.lastTile) {
                            if (super.currentTile != null && super.currentTile.getKind() == 4 && ((CardSprite)super.currentTile).getCard() != null) {
                                this.selectionFrame.setActive(true);
                                this.selectionFrame.rect.copyFrom(super.currentTile.rect);
                                super.lastTile = super.currentTile;
                                this.dismissStartPanel();
                                this.portrait.setText(((CardSprite)super.currentTile).getCard().buildInfoText());
                                final Equipment equip = ((CardSprite)super.currentTile).getCard();
                                this.updateInfo(equip);
                                // The template index picks the preview frame: 0 gives 23, 1 gives
                                // 22, 2 gives 27 with flag 15 cleared instead of sprite frame 8, 3
                                // to 5 give 5, 6 gives 24, 7 gives 25, 8 gives 29 and 9 to 11 give
                                // 30. Any other index keeps the previous frame.
                                switch (equip.getTemplateIndex()) {
                                    case 0: {
                                        this.skillSprite.setFrameIndex(23);
                                        this.skillSprite.setSpriteFrame(8);
                                        break;
                                    }
                                    case 1: {
                                        this.skillSprite.setFrameIndex(22);
                                        this.skillSprite.setSpriteFrame(8);
                                        break;
                                    }
                                    case 2: {
                                        this.skillSprite.setFrameIndex(27);
                                        this.skillSprite.image.clearFlag(15);
                                        break;
                                    }
                                    case 3:
                                    case 4:
                                    case 5: {
                                        this.skillSprite.setFrameIndex(5);
                                        this.skillSprite.setSpriteFrame(8);
                                        break;
                                    }
                                    case 6: {
                                        this.skillSprite.setFrameIndex(24);
                                        this.skillSprite.setSpriteFrame(8);
                                        break;
                                    }
                                    case 7: {
                                        this.skillSprite.setFrameIndex(25);
                                        this.skillSprite.setSpriteFrame(8);
                                        break;
                                    }
                                    case 8: {
                                        this.skillSprite.setFrameIndex(29);
                                        this.skillSprite.setSpriteFrame(8);
                                        break;
                                    }
                                    case 9:
                                    case 10:
                                    case 11: {
                                        this.skillSprite.setFrameIndex(30);
                                        this.skillSprite.setSpriteFrame(8);
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            }
                            else {
                                this.selectionFrame.setActive(false);
                            }
                        }
                        else if (super.currentTile != null) {
                            this.selectionFrame.setActive(true);
                            this.selectionFrame.rect.copyFrom(super.currentTile.rect);
                            this.dismissStartPanel();
                            if (super.currentTile.getKind() == 4 && ((CardSprite)super.currentTile).getCard() != null) {
                                this.actionMenu.setEnabled(true);
                                this.dismissStartPanel();
                                final short[] points = super.currentTile.rect.anchorPoint(3);
                                final Equipment equip = ((CardSprite)super.currentTile).getCard();
                                // Category 2 only offers "升级". Categories 0 and 1 also offer "设置"
                                // once the skill has at least one upgrade. Any other category
                                // enables the menu without laying it out again.
                                switch (equip.getCategory()) {
                                    case 2: {
                                        this.actionMenu.layout("升级", super.currentTile);
                                        break;
                                    }
                                    case 0:
                                    case 1: {
                                        if (equip.getUpgradeCount() > 0) {
                                            this.actionMenu.layout("升级|设置", super.currentTile);
                                            break;
                                        }
                                        this.actionMenu.layout("升级", super.currentTile);
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Called after every press that lands inside the grid, whatever it selected.
                    GameCanvas.blockInput();
                }
            }
            else {
                this.closeMenu();
            }
        }
    }
    
    /**
     * Draws in layers: base columns, the background refresh, highlight, preview and tooltip, then
     * the dimmed action menu, the overlays and the settings panel. The close button goes last so
     * it stays visible over both.
     */
    @Override
    public final void drawColumns(final Graphics graphics) {
        GameCanvas.needsRedraw = false;
        graphics.setColor(0);
        graphics.clipRect(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
        super.drawColumns(graphics);
        if (SkillPanel.refreshPending) {
            // The swap below leaves AnimData.activeSet as it was, so only these prepare calls use
            // the skill animations.
            SkillPanel.background.image.prepare();
            // AnimData.activeSet is global. It is swapped to the skill set only for the prepare
            // call and then put back, so other screens keep their own animations.
            final AnimationData[] animations = AnimData.activeSet;
            SkillPanel.background.image.prepare();
            AnimData.activeSet = Assets.skillAnimations;
            SkillPanel.background.image.prepare();
            AnimData.activeSet = animations;
        }
        this.selectionFrame.draw(graphics);
        this.skillSprite.draw(graphics);
        final boolean showTips = GameCanvas.showTips;
        this.portrait.draw(graphics);
        if (this.actionMenu.isEnabled()) {
            // The dimming is drawn before the menu buttons so that they stay bright above it.
            GameUtil.fillRect(graphics, 0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT, -2063597568);
        }
        this.actionMenu.drawButtons(graphics);
        this.drawOverlays(graphics);
        // The settings panel is drawn over everything except the close button, which is drawn last
        // because it also closes this panel.
        if (this.settingsMode) {
            GameUtil.fillRect(graphics, 0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT, -1526726656);
            // Same slotSet rule as onTouch, so the slots drawn are the ones the assign buttons
            // write to.
            if (GameCanvas.slotSet == 0) {
                GameCanvas.skillSlotA.draw(graphics);
                GameCanvas.skillSlotB.draw(graphics);
                GameCanvas.skillSlotC.draw(graphics);
                GameCanvas.skillSlotD.draw(graphics);
            }
            else {
                GameCanvas.altSkillSlotA.draw(graphics);
                GameCanvas.altSkillSlotB.draw(graphics);
                GameCanvas.altSkillSlotC.draw(graphics);
                GameCanvas.altSkillSlotD.draw(graphics);
            }
            GameCanvas.assignBtnA.draw(graphics);
            GameCanvas.assignBtnB.draw(graphics);
            GameCanvas.assignBtnC.draw(graphics);
            GameCanvas.assignBtnD.draw(graphics);
            GameCanvas.refreshButton.draw(graphics);
        }
        this.closeButton.draw(graphics);
    }
    
    /**
     * Nulls the static widget references while keeping the arrays themselves, which the static
     * block allocates once and the next initGame fills again.
     */
    @Override
    public final void releaseColumns() {
        super.releaseColumns();
        SkillPanel.pointsLabel = null;
        for (byte i = 0; i < SkillPanel.skillSlots.length; ++i) {
            SkillPanel.skillSlots[i] = null;
        }
        for (byte i = 0; i < SkillPanel.slotLabels.length; ++i) {
            SkillPanel.slotLabels[i] = null;
        }
        for (byte i = 0; i < SkillPanel.quickSlots.length; ++i) {
            SkillPanel.quickSlots[i] = null;
        }
        SkillPanel.background = null;
        SkillPanel.pendingSlot = null;
    }
    
    /**
     * Key path: the pop-up panel gets first claim on input; a confirm key on its selection in
     * column 1 upgrades or binds a quick key. Only when nothing was handled does the base update
     * run, followed by tab keys, the idle tooltip and opening the pop-up menu.
     */
    @Override
    public final void update() {
        final boolean skipInput = false;
        // When the preview image has both flag 4 and flag 8, it gets flag 5 and loses flag 15, the
        // same flag the touch path clears when the selection is dropped.
        if (this.skillSprite.image.hasFlag(4) && this.skillSprite.image.hasFlag(8)) {
            this.skillSprite.image.setFlag(5);
            this.skillSprite.image.clearFlag(15);
        }
        boolean handled = skipInput;
        // Input the pop-up panel consumes is marked handled, which skips the base update and
        // navigation below.
        if (pausePanel.handleInput()) {
            handled = true;
        }
        else if (pausePanel.active && Input.isKeyDown(20480)) {
            final Equipment equip = ((CardSprite)super.currentTile).getCard();
            if (super.columnIndex == 1) {
                final String input = pausePanel.getSelectedText();
                // Compares only the first two characters, so an entry that starts with "升级"
                // matches even with text after it; every entry checked here therefore needs at
                // least two characters.
                if (input.substring(0, 2).equals("升级")) {
                    handled = true;
                    // Same result codes as the touch path, except that code 1 is always reported
                    // and code 3 also shows a success message.
                    switch (Equipment.tryTriggerSkill(GameCanvas.player, equip)) {
                        case 0: {
                            GameCanvas.showMessage("低级bug,检查");
                            break;
                        }
                        case 1: {
                            GameCanvas.showMessage("技能点不足!");
                            break;
                        }
                        case 2: {
                            GameCanvas.showMessage("技能已达最大等级!");
                            break;
                        }
                        case 3: {
                            GameCanvas.showMessage("技能升级成功!");
                            refreshSkillLabels();
                            if (isAllMaxed() && GameCanvas.effects != null) {
                                Effects.play(Effects.ALL_SKILLS_MAXED);
                            }
                            break;
                        }
                        case 4: {
                            GameCanvas.showMessage("英雄等级不足");
                            break;
                        }
                        case 5: {
                            GameCanvas.showMessage("所需前置技能等级不足");
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    pausePanel.hide();
                }
                else if (input.equals("1键")) {
                    handled = true;
                    if (GameCanvas.quickKeys[0].getCard() != null) {
                        GameCanvas.quickKeys[0].setCard(((CardSprite)super.currentTile).getCard());
                        GameCanvas.showMessage("覆盖快捷键成功!");
                    }
                    else {
                        GameCanvas.quickKeys[0].setCard(((CardSprite)super.currentTile).getCard());
                        GameCanvas.showMessage("设置快捷键成功!");
                    }
                    pausePanel.hide();
                }
                else if (input.equals("3键")) {
                    handled = true;
                    if (GameCanvas.quickKeys[1].getCard() != null) {
                        GameCanvas.quickKeys[1].setCard(((CardSprite)super.currentTile).getCard());
                        GameCanvas.showMessage("覆盖快捷键成功!");
                    }
                    else {
                        GameCanvas.quickKeys[1].setCard(((CardSprite)super.currentTile).getCard());
                        GameCanvas.showMessage("设置快捷键成功!");
                    }
                    pausePanel.hide();
                }
                else if (input.equals("7键")) {
                    handled = true;
                    if (GameCanvas.quickKeys[2].getCard() != null) {
                        GameCanvas.quickKeys[2].setCard(((CardSprite)super.currentTile).getCard());
                        GameCanvas.showMessage("覆盖快捷键成功!");
                    }
                    else {
                        GameCanvas.quickKeys[2].setCard(((CardSprite)super.currentTile).getCard());
                        GameCanvas.showMessage("设置快捷键成功!");
                    }
                    pausePanel.hide();
                }
                else if (input.equals("9键")) {
                    handled = true;
                    if (GameCanvas.quickKeys[3].getCard() != null) {
                        GameCanvas.quickKeys[3].setCard(((CardSprite)super.currentTile).getCard());
                        GameCanvas.showMessage("覆盖快捷键成功!");
                    }
                    else {
                        GameCanvas.quickKeys[3].setCard(((CardSprite)super.currentTile).getCard());
                        GameCanvas.showMessage("设置快捷键成功!");
                    }
                    pausePanel.hide();
                }
            }
        }
        // The base update runs only when neither the pop-up panel nor a confirmed entry used the
        // input.
        if (!handled) {
            super.update();
            // Keys 4 and 8 only switch screens while column 0 is active, so in the grid they are
            // left to navigation.
            if (Input.isKeyDown(4) && super.columnIndex == 0) {
                WindowManager.switchScreen(1);
            }
            else if (Input.isKeyDown(8) && super.columnIndex == 0) {
                WindowManager.switchScreen(4);
            }
            else {
                // Shows the detail panel only on the tick where idleTicks equals 10, only with the
                // start panel closed, and only for a filled card in column 1; it opens at the
                // tile's anchor point 3.
                if (super.idleTicks == 10 && !this.startPanel.active && super.currentTile != null && super.currentTile.getKind() == 4 && ((CardSprite)super.currentTile).getCard() != null && super.columnIndex == 1) {
                    final short[] points = super.currentTile.rect.anchorPoint(3);
                    this.startPanel.showAtItem(((CardSprite)super.currentTile).getCard().buildDetailText(), points[0], points[1], ((CardSprite)super.currentTile).getCard());
                }
                // A navigation key pressed while the selection is not a filled card in column 1
                // stops the background refresh in drawColumns.
                if ((Input.isKeyDown(4) || Input.isKeyDown(8) || Input.isKeyDown(1) || Input.isKeyDown(2)) && (super.currentTile.getKind() != 4 || ((CardSprite)super.currentTile).getCard() == null || super.columnIndex != 1)) {
                    SkillPanel.refreshPending = false;
                }
                // The confirm key on a filled card in column 1 closes the detail panel and opens
                // the pop-up menu at the tile's anchor point.
                if (Input.isKeyDown(20480) && super.currentTile != null && super.currentTile.getKind() == 4 && ((CardSprite)super.currentTile).getCard() != null && super.columnIndex == 1) {
                    this.dismissStartPanel();
                    final short[] points = super.currentTile.rect.anchorPoint(3);
                    final Equipment equip = ((CardSprite)super.currentTile).getCard();
                    // Category 2 only offers upgrade and cancel. Categories 0 and 1 add the
                    // quick-key section once the skill has upgrades. Other categories open
                    // nothing.
                    switch (equip.getCategory()) {
                        case 2: {
                            pausePanel.showCompact("@升级|@取消", points[0], points[1]);
                            break;
                        }
                        case 0:
                        case 1: {
                            if (equip.getUpgradeCount() > 0) {
                                // Build the quick-key menu, showing the skill already bound to each key
                                String s = "#设置快捷键";
                                // One entry per quick key, followed by the bound skill's icon and
                                // name. E.g. with key 0 bound to icon 7 named X, the text so far
                                // is "#设置快捷键|@1键#2,26,7#X".
                                for (int i = 0; i < GameCanvas.quickKeys.length; ++i) {
                                    switch (i) {
                                        case 0: {
                                            s = String.valueOf(s) + "|@1键";
                                            break;
                                        }
                                        case 1: {
                                            s = String.valueOf(s) + "|@3键";
                                            break;
                                        }
                                        case 2: {
                                            s = String.valueOf(s) + "|@7键";
                                            break;
                                        }
                                        case 3: {
                                            s = String.valueOf(s) + "|@9键";
                                            break;
                                        }
                                    }
                                    if (GameCanvas.quickKeys[i].getCard() != null) {
                                        final Equipment bound = GameCanvas.quickKeys[i].getCard();
                                        s = String.valueOf(String.valueOf(String.valueOf(s) + "#2,26," + bound.getIconId() + "#" + bound.getFullName()));
                                    }
                                }
                                final String menu = String.valueOf(s) + "|-|@取消";
                                // The full menu is the upgrade entry, a separator, the
                                // "#Equip_Common" block, the quick-key list, a separator and
                                // cancel.
                                pausePanel.showCompact("@升级|-|#Equip_Common" + menu, points[0], points[1]);
                                break;
                            }
                            pausePanel.showCompact("@升级|@取消", points[0], points[1]);
                            break;
                        }
                    }
                }
                else if (Input.isKeyDown(1) || Input.isKeyDown(8192)) {
                    this.waitingForInput = false;
                }
            }
        }
    }
    
    static {
        // Fixed sizes: twelve cards and twelve labels, matching indices 0 to 11 set in initGame,
        // plus four entries in quickSlots. The loops elsewhere rely on these lengths.
        SkillPanel.skillSlots = new CardSprite[12];
        SkillPanel.slotLabels = new TextLabel[12];
        SkillPanel.quickSlots = new CardSprite[4];
        SkillPanel.pendingSlot = null;
    }
}
