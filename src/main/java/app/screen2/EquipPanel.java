/*
 * Runs the equipment and bag screen. columns[0] holds the navigation buttons and stat labels,
 * columns[1] the five equipped-slot cards and a refine preview card, columns[2] the bag tab
 * picker, and columns[3] a 4 by 5 paged bag grid filled from one of five item tables. Touch input
 * (onTouch) and key input (update) lead to largely the same actions: selecting a tile builds a
 * context menu from its item kind, and the chosen action changes the player's tables, then
 * refreshes the grid, the slot cards and the stat labels. Modal layers are checked first and
 * swallow input while active: the chest reveal, the sale confirmation, the key menu, the sale
 * quantity stepper, skill settings and the compare view. The labels and slot cards are static
 * fields so that the static helpers can rewrite them.
 */
package app.screen2;

import app.Assets;
import app.Effects;
import app.GameCanvas;
import app.GameUtil;
import app.scene.DelegateScreen;
import app.input.Input;
import app.player.Player;
import app.savedata.SaveManager;
import app.sound.SoundManager;
import platform.ui.graphics.Graphics;

import com.engine.sprite.AnimationData;
import com.engine.sprite.AnimData;
import com.game.buff.BuffAdder;
import com.game.buff.BuffCache;
import com.game.buff.BuffCounter;
import com.game.buff.Equipment;
import com.game.buff.GameData;
import com.game.buff.SkillSlots;
import com.game.buff.StackCache;
import com.app.map.OptionList;
import com.app.map.CardSprite;
import com.app.map.FrameSprite;
import com.app.map.HudSprite;
import com.app.map.OptionBar;
import com.app.map.PagedGrid;
import com.app.map.SpeechBubbles;
import com.app.map.Sprite;
import com.app.map.TextBlock;
import com.app.map.TextLabel;
import com.app.map.TooltipPanel;

import java.util.Hashtable;

public final class EquipPanel extends BoardController
{

    /**
     * Equipped-slot cards, one per slot type 0 to 4. Each is added to columns[1] at the same cell
     * that the equip and unequip branches write for its type, so reading a slot by field or by
     * cell gives the same sprite.
     */
    static CardSprite equipSlot0;
    static CardSprite equipSlot1;
    static CardSprite equipSlot2;
    static CardSprite equipSlot3;
    static CardSprite equipSlot4;
    /**
     * Base labels show player.stats values and delta labels show the selected item's change.
     * refreshBaseStats and refreshStatLabels rewrite them, and a null text leaves a label blank.
     */
    public static TextLabel attackLabel;
    public static TextLabel atkDeltaLabel;
    public static TextLabel defenseLabel;
    public static TextLabel defDeltaLabel;
    public static TextLabel hitLabel;
    public static TextLabel hitDeltaLabel;
    public static TextLabel critLabel;
    public static TextLabel dodgeDeltaLabel;
    public static TextLabel dodgeLabel;
    public static TextLabel critDeltaLabel;
    /**
     * Shows player.stats[14] and is rewritten after every confirmed sale.
     */
    public static TextLabel goldLabel;
    /**
     * Tab picker whose selected index, 0 to 4, tells applyBagFilter which table to load into the
     * bag grid.
     */
    public static OptionList bagTab;
    /**
     * Sale panel widgets. toggleBtn's active flag is the test for the sale layer in both onTouch
     * and update, and setCompareVisible and setSellMode switch it together with its parts.
     */
    static FrameSprite toggleBtn;
    static TextLabel countLabel;
    static TextLabel priceLabel;
    static HudSprite confirmBtn;
    static HudSprite cancelBtn;
    static HudSprite decreaseBtn;
    static HudSprite increaseBtn;
    /**
     * Shows the card being sold while the sale panel is open.
     */
    static CardSprite previewSlot;
    static FrameSprite statPanel;
    /**
     * Center of statPanel, found by halving its width and height with a shift. A panel with left
     * 10 and width 100 gives centerX 60.
     */
    static int centerX;
    static int centerY;
    /**
     * Kind-10 item built by updateRefineTarget and shown in pendingSlot. Both selectItem and the
     * confirm-key handler compare the selected card to it, and neither opens a menu for it.
     */
    static Equipment refineItem;
    /**
     * Sixth card of columns[1], at cells[2][1]. refreshStatLabels shows no deltas for it, and
     * scrollToItem returns at once for its position.
     */
    static CardSprite pendingSlot;
    HudSprite forgeBtn;
    HudSprite bagBtn;
    HudSprite closeBtn;
    HudSprite skillBtn;
    HudSprite statusBtn;
    HudSprite menuBtn;
    /**
     * True while the skill-slot assignment overlay is shown. The "设置" popup label sets it, and
     * closeBtn clears it inside that overlay.
     */
    boolean settingsMode;
    HudSprite equipBtn;
    /**
     * Chest reveal widgets. While chestPanel is active, update runs only the reveal and onTouch
     * ignores every touch.
     */
    public FrameSprite chestPanel;
    public TextBlock chestItemName;
    public FrameSprite chestItemIcon;
    /**
     * Frames since the chest opened. update grants the reward once this reaches 17, the same value
     * as openFrames, although the test there uses the literal.
     */
    public int frameCounter;
    public final int openFrames = 17;
    /**
     * Pre-incremented on every chest frame and reset to 0 after each roll. Starting at 5, it
     * passes the "> 0" test on every frame, so a new candidate is rolled each frame.
     */
    public short tickCounter;
    /**
     * True while the two compare views are shown. The next release touch anywhere hides them and
     * does nothing else.
     */
    public boolean compareMode;
    FrameSprite tooltipPanel;
    /**
     * Units to sell. Stepped between 1 and the stack's getLevel() value, wrapping at both ends,
     * and reset to 1 each time a sale starts.
     */
    int useCount;
    /**
     * Touch context menu. When enabled it is a modal layer in onTouch, and drawColumns dims the
     * screen under it.
     */
    OptionBar popupMenu;
    /**
     * Compare views. The equipped item's view goes against the left edge and the candidate's
     * against the right edge, both centered vertically.
     */
    TooltipPanel equippedView;
    TooltipPanel candidateView;
    /**
     * One-frame offset applied to chestItemIcon in update and taken off again in drawColumns after
     * the draw.
     */
    int shakeX;
    int shakeY;

	/**
	 * Sets the counters and mode flags, then builds every widget through initGame.
	 */
	public EquipPanel()
    {
        useCount = 1;
        tickCounter = 5;
        compareMode = false;
        settingsMode = false;
        shakeX = 0;
        shakeY = 0;
        initGame();
    }

    /**
     * Builds the four grids and every widget, in an order that matters. statPanel must exist
     * before clearEquipSlots sets its colors. pendingSlot and equipSlot1 must exist before
     * clearEquipSlots calls updateRefineTarget. The bag grid must hold the skill table before
     * clearEquipSlots reads equipped flags from its items. setPanelOpen(false) runs before
     * popupMenu is created, so hidePopup has to accept a null popupMenu.
     */
    @Override
    public final void initGame()
    {
        super.initGame();
        columns = new PagedGrid[4];
        columns[0] = new PagedGrid(0, 7, 1, 13);
        columns[1] = new PagedGrid(1, 2, 3, 0);
        columns[2] = new PagedGrid(2, 1, 1, 0);
        columns[3] = new PagedGrid(3, 5, 4, 0);
        // statusBtn is the first cell of columns[0]. The later assignment of
        // columns[0].cells[0][0] to currentTile therefore starts the focus on it.
        statusBtn = (HudSprite)columns[0].addCell(new HudSprite(0, 2, (byte) 0));
        equipBtn = (HudSprite)columns[0].addCell(new HudSprite(0, 3, (byte) 0));
        equipBtn.setOverrideFrame(1);
        skillBtn = (HudSprite)columns[0].addCell(new HudSprite(0, 4, (byte) 0));
        forgeBtn = (HudSprite)columns[0].addCell(new HudSprite(1, 2, (byte) 0));
        bagBtn = (HudSprite)columns[0].addCell(new HudSprite(1, 3, (byte) 0));
        menuBtn = (HudSprite)columns[0].addCell(new HudSprite(1, 4, (byte) 0));
        closeBtn = new HudSprite(1, 15, (byte)0);
        closeBtn.setPressSound(SoundManager.SFX_BUTTON);
        columns[0].addExtra(new FrameSprite(2, 1));
        columns[0].addExtra(new FrameSprite(3, 1));
        // Base labels read player.stats 5, 6, 8 and 9 as integers and stats[10] as a percent. In
        // creation order each base label is followed by one empty delta label, so dodgeDeltaLabel
        // follows the percent label critLabel and, like it, is later filled with a percent.
        attackLabel = (TextLabel)columns[0].addExtra(new TextLabel(2, 8, GameCanvas.numberFont, Integer.toString(GameCanvas.player.stats[5]), 2));
        atkDeltaLabel = (TextLabel)columns[0].addExtra(new TextLabel(2, 9, GameCanvas.numberFont, 2));
        defenseLabel = (TextLabel)columns[0].addExtra(new TextLabel(2, 10, GameCanvas.numberFont, Integer.toString(GameCanvas.player.stats[6]), 2));
        defDeltaLabel = (TextLabel)columns[0].addExtra(new TextLabel(2, 11, GameCanvas.numberFont, 2));
        hitLabel = (TextLabel)columns[0].addExtra(new TextLabel(2, 12, GameCanvas.numberFont, Integer.toString(GameCanvas.player.stats[8]), 2));
        hitDeltaLabel = (TextLabel)columns[0].addExtra(new TextLabel(2, 13, GameCanvas.numberFont, 2));
        dodgeLabel = (TextLabel)columns[0].addExtra(new TextLabel(2, 14, GameCanvas.numberFont, Integer.toString(GameCanvas.player.stats[9]), 2));
        critDeltaLabel = (TextLabel)columns[0].addExtra(new TextLabel(2, 15, GameCanvas.numberFont, 2));
        // Puts a decimal point before the last digit of stats[10]. For example, 123 becomes
        // "12.3%", and a single digit 7 takes the "0." prefix and becomes "0.7%".
        String s = Integer.toString(GameCanvas.player.stats[10]);
        String percent = "0." + s + "%";
        if(s.length() > 1)
            percent = s.substring(0, s.length() - 1) + "." + s.substring(s.length() - 1, s.length()) + "%";
        critLabel = (TextLabel)columns[0].addExtra(new TextLabel(2, 16, GameCanvas.numberFont, percent, 2));
        dodgeDeltaLabel = (TextLabel)columns[0].addExtra(new TextLabel(2, 17, GameCanvas.numberFont, 2));
        goldLabel = (TextLabel)columns[0].addExtra(new TextLabel(3, 7, GameCanvas.numberFont, Integer.toString(GameCanvas.player.stats[14]), 2));
        statPanel = new FrameSprite(2, 18, 23, 5);
        statPanel.pathIndex = 33;
        centerX = statPanel.rect.getLeft() + (statPanel.rect.getWidth() >> 1);
        centerY = statPanel.rect.getTop() + (statPanel.rect.getHeight() >> 1);
        // The add order pairs with the slot-type mapping used everywhere else. Type 0 goes to
        // cells[0][0], 3 to [0][1], 1 to [1][0], 4 to [1][1], 2 to [2][0], and pendingSlot to
        // [2][1]. The compare branch reads equipSlot0..4 by slot type while equipping writes the
        // cells, so both must name the same sprite. Reordering these adds breaks that.
        equipSlot0 = (CardSprite)columns[1].addCell(new CardSprite(2, 2, null));
        equipSlot0.showOverlay = false;
        equipSlot3 = (CardSprite)columns[1].addCell(new CardSprite(2, 3, null));
        equipSlot3.showOverlay = false;
        equipSlot1 = (CardSprite)columns[1].addCell(new CardSprite(2, 7, null));
        equipSlot1.showOverlay = false;
        equipSlot4 = (CardSprite)columns[1].addCell(new CardSprite(2, 4, null));
        equipSlot4.showOverlay = false;
        equipSlot2 = (CardSprite)columns[1].addCell(new CardSprite(2, 5, null));
        equipSlot2.showOverlay = false;
        pendingSlot = (CardSprite)columns[1].addCell(new CardSprite(2, 6, null));
        pendingSlot.showOverlay = false;
        bagTab = (OptionList)columns[2].addCell(new OptionList(3, 9, 5, 38));
        // Fills the bag grid with 4 rows by 5 columns of empty cards, each placed whole cell sizes
        // away from cells[0][0]. The first pass replaces cells[0][0] and then places it against
        // itself, so it keeps its constructed position and anchors the rest. With cells[0][0] at
        // (20, 40) and 30 by 30 cells, cells[2][3] lands at (110, 100).
        for(int i = 0; i < 4; i++)
        {
            for(int j = 0; j < 5; j++)
            {
                columns[3].setCell(new CardSprite(3, 5, null), i, j);
                columns[3].cells[i][j].setPosition(columns[3].cells[0][0].rect.getLeft() + columns[3].cells[0][0].rect.getWidth() * j, columns[3].cells[0][0].rect.getTop() + columns[3].cells[0][0].rect.getHeight() * i);
            }
        }

        columns[0].layoutCells();
        columns[1].layoutCells();
        columns[2].layoutCells();
        columns[3].layoutCells();
        // Fills the grid from SkillSlots.skillTable, the table applyBagFilter uses for tab 0, so
        // that clearEquipSlots can read equipped flags from the grid items.
        Hashtable hashtable = SkillSlots.skillTable;
        columns[3].setItemsFromTable(hashtable, false, true);
        clearEquipSlots();
        columns[3].setScrollbar(3, 6, "scrollbar");
        currentTile = columns[0].cells[0][0];
        // The sale panel widgets are built here and hidden by the setCompareVisible(false, null)
        // call that follows.
        toggleBtn = new FrameSprite(4, 2);
        countLabel = new TextLabel(4, 7, GameCanvas.numberFont, 0);
        decreaseBtn = new HudSprite(4, 3, (byte)0);
        increaseBtn = new HudSprite(4, 4, (byte)0);
        decreaseBtn.setPressSound(SoundManager.SFX_BUTTON);
        increaseBtn.setPressSound(SoundManager.SFX_BUTTON);
        priceLabel = new TextLabel(4, 8, GameCanvas.numberFont, 0);
        previewSlot = new CardSprite(4, 6, null);
        confirmBtn = new HudSprite(4, 9, (byte)0);
        cancelBtn = new HudSprite(4, 5, (byte)0);
        confirmBtn.setPressSound(SoundManager.SFX_BUTTON);
        cancelBtn.setPressSound(SoundManager.SFX_BUTTON);
        // The chest frame and the rolled icon both cover the whole screen. setPanelOpen(false)
        // rewinds the chest image and leaves the chest inactive.
        chestPanel = new FrameSprite(2, 26, 129);
        chestPanel.rect.setBounds(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
        chestPanel.setSpriteFrame(1);
        chestItemName = new TextBlock(1, 31);
        chestItemIcon = new FrameSprite(0, 0, 26, 0);
        chestItemIcon.rect.setBounds(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
        setPanelOpen(false);
        chestItemIcon.setActive(false);
        // Disabled until a second tap on the same tile enables it in selectItem.
        popupMenu = new OptionBar(GameCanvas.font);
        popupMenu.setEnabled(false);
        setCompareVisible(false, null);
        tooltipPanel = new FrameSprite(3, 21, 33);
        tooltipPanel.setActive(false);
        equippedView = new TooltipPanel((byte)0, 6);
        equippedView.setTextStyle((byte)1);
        candidateView = new TooltipPanel((byte)0, 6);
        candidateView.setTextStyle((byte)1);
    }

    /**
     * Touch goes to the first active layer: compare view, sell panel, skill settings, popup menu,
     * navigation buttons, then the grids. Actions fire when action is 1, and grid selection when
     * action is 0.
     */
    @Override
    public final void onTouch(int i, int j, byte action)
    {
        // While the chest panel is open, touches are ignored as keys are (update).
        if(chestPanel.isActive())
            return;
        // Only a release touch closes compare mode. A press while it is open does nothing.
        if(compareMode)
        {
            if(action == 1)
            {
                equippedView.hide();
                candidateView.hide();
                compareMode = false;
            }
        } else
        if(toggleBtn.isActive())
        {
            // Minus and plus step useCount through 1 to the stack count, wrapping at both ends,
            // and the price label shows the unit price times the count. With a price of 12 and a
            // stack of 3, minus from 1 wraps to 3 and shows 36, and plus from 3 wraps to 1 and
            // shows 12.
            if(decreaseBtn.contains(i, j, action) && action == 1)
            {
                Equipment equipment = ((CardSprite)currentTile).getCard();
                int l = equipment.getLevel();
                useCount--;
                if(useCount <= 0)
                    useCount = l;
                countLabel.setText(Integer.toString(useCount));
                priceLabel.setText(Integer.toString(equipment.getSellPrice() * useCount));
            }
            if(increaseBtn.contains(i, j, action) && action == 1)
            {
                Equipment selected = ((CardSprite)currentTile).getCard();
                useCount++;
                int level = ((CardSprite)currentTile).getCard().getLevel();
                if(useCount > level)
                    useCount = 1;
                countLabel.setText(Integer.toString(useCount));
                priceLabel.setText(Integer.toString(selected.getSellPrice() * useCount));
            }
            if(cancelBtn.contains(i, j, action) && action == 1)
                setCompareVisible(false, null);
            // Sells useCount units through reduceCount, then rewrites gold from stats[14] and
            // reloads the current tab. The slot cards are rebuilt only when tab 0 is showing,
            // because clearEquipSlots reads equipped flags from the grid items, which come from
            // the skill table only on that tab.
            if(confirmBtn.contains(i, j, action) && action == 1)
            {
                Equipment.reduceCount(GameCanvas.player, ((CardSprite)currentTile).getCard(), useCount);
                goldLabel.setText(String.valueOf(GameCanvas.player.stats[14]));
                applyBagFilter(bagTab, true);
                if(bagTab.getSelected() == 0)
                    clearEquipSlots();
                refreshGrid();
                refreshStatLabels();
                setCompareVisible(false, null);
                hidePopup();
                GameCanvas.refreshStats();
                GameCanvas.updateTaskTrace();
            }
        } else
        if(settingsMode)
        {
            // In the settings overlay, refreshButton swaps between the main and alternate slot
            // sets. Each assign button puts the current card into its slot of the set that slotSet
            // picks, where 0 means the main set.
            if(GameCanvas.refreshButton.contains(i, j, action) && action == 1)
            {
                GameCanvas.switchSlotSet();
            } else
            {
                if(GameCanvas.assignBtnA.contains(i, j, action) && action == 1)
                    if(GameCanvas.slotSet == 0)
                        GameCanvas.assignSkill(GameCanvas.skillSlotA, ((CardSprite)currentTile).getCard());
                    else
                        GameCanvas.assignSkill(GameCanvas.altSkillSlotA, ((CardSprite)currentTile).getCard());
                if(GameCanvas.assignBtnB.contains(i, j, action) && action == 1)
                    if(GameCanvas.slotSet == 0)
                        GameCanvas.assignSkill(GameCanvas.skillSlotB, ((CardSprite)currentTile).getCard());
                    else
                        GameCanvas.assignSkill(GameCanvas.altSkillSlotB, ((CardSprite)currentTile).getCard());
                if(GameCanvas.assignBtnC.contains(i, j, action) && action == 1)
                    if(GameCanvas.slotSet == 0)
                        GameCanvas.assignSkill(GameCanvas.skillSlotC, ((CardSprite)currentTile).getCard());
                    else
                        GameCanvas.assignSkill(GameCanvas.altSkillSlotC, ((CardSprite)currentTile).getCard());
                if(GameCanvas.assignBtnD.contains(i, j, action) && action == 1)
                    if(GameCanvas.slotSet == 0)
                        GameCanvas.assignSkill(GameCanvas.skillSlotD, ((CardSprite)currentTile).getCard());
                    else
                        GameCanvas.assignSkill(GameCanvas.altSkillSlotD, ((CardSprite)currentTile).getCard());
                // Leaving settings saves the skill setup into the save slot chosen on the save
                // screen.
                if(closeBtn.contains(i, j, action) && action == 1)
                {
                    settingsMode = false;
                    GameCanvas.saveSkillSetup(SaveSlotScreen.selectedSlot);
                }
            }
        } else
        if(popupMenu.isEnabled())
        {
            // hitButton returns the touched button's index, or a negative value when no button is
            // touched. Actions run only on release, and a release off every button closes the menu
            // and clears the selection.
            int buttonIndex = popupMenu.hitButton(i, j, action);
            if(action == 1)
            {
                if(buttonIndex >= 0)
                {
                    String label = popupMenu.buttons[buttonIndex].getLabel();
                    if(label == null)
                    {
                        popupMenu.setEnabled(false);
                        selectItem(null);
                    } else
                    if(label.equals("装备"))
                    {
                        // On success the card and its image go into the slot cell for its slot
                        // type, and focus moves there. Then the refine preview is updated, the
                        // suit value for the item's category is set from skillStats column 4, and
                        // statPanel is recolored. On failure a message is shown and the bubble and
                        // key menu close.
                        Equipment selected = ((CardSprite)currentTile).getCard();
                        if(SkillSlots.equipSkill(GameCanvas.player, selected))
                        {
                            // Slot types 0, 1 and 2 map to column 0, rows 0 to 2 of columns[1],
                            // and types 3 and 4 to column 1, rows 0 and 1. selectTile takes grid,
                            // column and row, so selectTile(1, 1, 0) focuses the cell that type 3
                            // fills.
                            switch(selected.getSlotType())
                            {
                            case 0:
                                columns[1].cells[0][0].image = currentTile.image;
                                ((CardSprite)columns[1].cells[0][0]).setCard(selected);
                                selectTile(1, 0, 0);
                                closePausePanel();
                                break;

                            case 1:
                                columns[1].cells[1][0].image = currentTile.image;
                                ((CardSprite)columns[1].cells[1][0]).setCard(selected);
                                selectTile(1, 0, 1);
                                closePausePanel();
                                break;

                            case 2:
                                columns[1].cells[2][0].image = currentTile.image;
                                ((CardSprite)columns[1].cells[2][0]).setCard(selected);
                                selectTile(1, 0, 2);
                                closePausePanel();
                                break;

                            case 3:
                                columns[1].cells[0][1].image = currentTile.image;
                                ((CardSprite)columns[1].cells[0][1]).setCard(selected);
                                selectTile(1, 1, 0);
                                closePausePanel();
                                break;

                            case 4:
                                columns[1].cells[1][1].image = currentTile.image;
                                ((CardSprite)columns[1].cells[1][1]).setCard(selected);
                                selectTile(1, 1, 1);
                                closePausePanel();
                                break;

                            default:
                                break;
                            }
                            updateRefineTarget(GameCanvas.player);
                            short suitValue = GameData.skillStats[selected.getTemplateId()][4];
                            short categoryId = GameData.skillAux[selected.getTemplateId()][11];
                            GameCanvas.player.setSuitValue(GameData.categoryTable[categoryId][1], suitValue);
                            statPanel.setColors(GameCanvas.player.suitInfo);
                        } else
                        {
                            dismissStartPanel();
                            closePausePanel();
                            GameCanvas.showMessage("\u4E0D\u7B26\u5408\u88C5\u5907\u6761\u4EF6!");
                        }
                        hidePopup();
                    } else
                    if(label.equals("对比"))
                    {
                        // candidateView is placed from its bubble slots. Slot 1 is set to the
                        // screen width minus slot 3, slot 2 to half the height left over by slot
                        // 4, and the text origin sits 3 pixels inside. A 100 by 120 bubble on a
                        // 240 by 320 screen goes to (140, 100), with origin (143, 103).
                        compareMode = true;
                        Equipment candidate = ((CardSprite)currentTile).getCard();
                        candidateView.showAtItem(candidate.buildSellText(), 0, 0, candidate);
                        int candidateBubble = candidateView.backgroundId;
                        int candidateWidth = SpeechBubbles.getSlotValue(candidateBubble, (byte)3);
                        int candidateHeight = SpeechBubbles.getSlotValue(candidateBubble, (byte)4);
                        SpeechBubbles.setSlotValue(candidateBubble, (byte)1, GameCanvas.WIDTH - candidateWidth);
                        SpeechBubbles.setSlotValue(candidateBubble, (byte)2, (GameCanvas.HEIGHT - candidateHeight) >> 1);
                        SpeechBubbles.setSlotValue(candidateBubble, (byte)12, 0);
                        candidateView.originX = SpeechBubbles.getSlotValue(candidateBubble, (byte)1) + 3;
                        candidateView.originY = SpeechBubbles.getSlotValue(candidateBubble, (byte)2) + 3;
                        Equipment equipped;
                        // The equipped counterpart is looked up in equipSlot0..4 by the
                        // candidate's slot type. If the slot is empty or the type is out of range,
                        // only the candidate's view is shown.
                        switch(candidate.getSlotType())
                        {
                        case 0:
                            equipped = equipSlot0.getCard();
                            break;

                        case 1:
                            equipped = equipSlot1.getCard();
                            break;

                        case 2:
                            equipped = equipSlot2.getCard();
                            break;

                        case 3:
                            equipped = equipSlot3.getCard();
                            break;

                        case 4:
                            equipped = equipSlot4.getCard();
                            break;

                        default:
                            equipped = null;
                            break;
                        }
                        // Same placement as the candidate's view, except that slot 1 is set to 0,
                        // which puts this view against the left edge.
                        if(equipped != null)
                        {
                            equippedView.showAtItem(equipped.buildSellText(), 0, 0, equipped);
                            int equippedBubble = equippedView.backgroundId;
                            SpeechBubbles.getSlotValue(equippedBubble, (byte)3);
                            int equippedHeight = SpeechBubbles.getSlotValue(equippedBubble, (byte)4);
                            SpeechBubbles.setSlotValue(equippedBubble, (byte)1, 0);
                            SpeechBubbles.setSlotValue(equippedBubble, (byte)2, (GameCanvas.HEIGHT - equippedHeight) >> 1);
                            SpeechBubbles.setSlotValue(equippedBubble, (byte)12, 0);
                            equippedView.originX = SpeechBubbles.getSlotValue(equippedBubble, (byte)1) + 3;
                            equippedView.originY = SpeechBubbles.getSlotValue(equippedBubble, (byte)2) + 3;
                        }
                    } else
                    if(label.equals("卸下"))
                    {
                        // A successful unequip empties the cell for the slot type, sets the
                        // category's suit value to 0 and recolors statPanel. The refine preview
                        // update and hidePopup run whether or not the unequip succeeded.
                        Equipment selected = ((CardSprite)currentTile).getCard();
                        if(SkillSlots.unequipSkill(GameCanvas.player, selected))
                        {
                            switch(selected.getSlotType())
                            {
                            case 0:
                                columns[1].cells[0][0].image = null;
                                ((CardSprite)columns[1].cells[0][0]).setCard(null);
                                closePausePanel();
                                break;

                            case 1:
                                columns[1].cells[1][0].image = null;
                                ((CardSprite)columns[1].cells[1][0]).setCard(null);
                                closePausePanel();
                                break;

                            case 2:
                                columns[1].cells[2][0].image = null;
                                ((CardSprite)columns[1].cells[2][0]).setCard(null);
                                closePausePanel();
                                break;

                            case 3:
                                columns[1].cells[0][1].image = null;
                                ((CardSprite)columns[1].cells[0][1]).setCard(null);
                                closePausePanel();
                                break;

                            case 4:
                                columns[1].cells[1][1].image = null;
                                ((CardSprite)columns[1].cells[1][1]).setCard(null);
                                closePausePanel();
                                break;

                            default:
                                break;
                            }
                            short statTable[][] = GameData.skillStats;
                            selected.getTemplateId();
                            short categoryId = GameData.skillAux[selected.getTemplateId()][11];
                            GameCanvas.player.setSuitValue(GameData.categoryTable[categoryId][1], 0);
                            statPanel.setColors(GameCanvas.player.suitInfo);
                        }
                        updateRefineTarget(GameCanvas.player);
                        hidePopup();
                    } else
                    if(label.equals("设置"))
                    {
                        // Only the popup closes. currentTile stays set, so the assign buttons in
                        // the settings overlay use this card.
                        settingsMode = true;
                        popupMenu.setEnabled(false);
                    } else
                    if(label.equals("出售"))
                    {
                        // Opens the sale panel for this card with a count of 1 and its unit price.
                        setCompareVisible(true, ((CardSprite)currentTile).getCard());
                    } else
                    if(!label.equals("取消"))
                    {
                        if(label.equals("使用"))
                        {
                            // k is read before applyBuffEffects runs, so it reflects the stack
                            // count before the call. The bag tab is reloaded only when that count
                            // was 1.
                            Equipment selected = ((CardSprite)currentTile).getCard();
                            int k = 0;
                            if(selected.getLevel() == 1)
                                k = 1;
                            BuffCache.applyBuffEffects(GameCanvas.player, selected);
                            if(k != 0)
                            {
                                applyBagFilter(bagTab, true);
                                refreshGrid();
                            }
                            closePausePanel();
                            dismissStartPanel();
                            refreshBaseStats();
                            GameCanvas.updateTaskTrace();
                            hidePopup();
                        } else
                        if(label.equals("开启"))
                        {
                            // Starts the chest reveal, which update runs from here on while
                            // onTouch ignores touches.
                            setPanelOpen(true);
                        } else
                        {
                            if(label.equals("净化"))
                            {
                                // Purifying uses one stone of the type listed for the selected
                                // category and marks the item by writing 1001 to stats[9]. The
                                // success message embeds the stone's icon and name and the count
                                // left under the same table key, which is 0 once the stack has
                                // been removed.
                                Equipment equipment = ((CardSprite)currentTile).getCard();
                                closePausePanel();
                                short stoneId = GameData.categoryTable[GameCanvas.selectedItem][1];
                                if(consumeRefineStone(equipment))
                                {
                                    if(GameCanvas.effects != null)
                                    {
                                        Effects effects = GameCanvas.effects;
                                        Effects.play(Effects.PURIFY);
                                    }
                                    BuffCache.buffTable.get(String.valueOf(stoneId));
                                    String stoneKey = String.valueOf(0x1000000 | GameData.categoryTable[GameCanvas.selectedItem][1] << 8);
                                    int remaining = BuffCache.buffTable.containsKey(stoneKey) ? ((Equipment)BuffCache.buffTable.get(stoneKey)).getLevel() : 0;
                                    GameCanvas.showMessage((new StringBuilder("\u51C0\u5316\u6210\u529F|-|#2,26,")).append((int)GameData.itemIcons[GameData.categoryTable[GameCanvas.selectedItem][1]][0]).append("#").append(GameData.itemNames[GameData.categoryTable[GameCanvas.selectedItem][1]][0]).append("|\u5269\u4F59:").append(remaining).append("\u4E2A").toString());
                                } else
                                {
                                    GameCanvas.showMessage((new StringBuilder("\u51C0\u5316\u5931\u8D25|\u7F3A\u5C11")).append(GameData.itemNames[GameData.categoryTable[GameCanvas.selectedItem][1]][0]).toString());
                                }
                            }
                            hidePopup();
                        }
                    } else
                    {
                        hidePopup();
                    }
                    // Runs after any button hit, so the base labels reflect whatever the chosen
                    // action changed.
                    refreshBaseStats();
                } else
                {
                    popupMenu.setEnabled(false);
                    selectItem(null);
                }
            }
        } else
        if(statusBtn.contains(i, j, action) && action == 1)
        {
            // The navigation buttons pass a screen id to the static WindowManager.switchScreen.
            // Only the close button uses GameCanvas.gotoScreen instead.
            WindowManager windowManager = DelegateScreen.windowManager;
            WindowManager.switchScreen(0);
        } else
        {
            equipBtn.contains(i, j, action);
            if(skillBtn.contains(i, j, action) && action == 1)
            {
                WindowManager windowManager = DelegateScreen.windowManager;
                WindowManager.switchScreen(2);
            } else
            if(forgeBtn.contains(i, j, action) && action == 1)
            {
                WindowManager windowManager = DelegateScreen.windowManager;
                WindowManager.switchScreen(4);
            } else
            if(bagBtn.contains(i, j, action) && action == 1)
            {
                WindowManager windowManager = DelegateScreen.windowManager;
                WindowManager.switchScreen(32);
            } else
            if(menuBtn.contains(i, j, action) && action == 1)
            {
                WindowManager windowManager = DelegateScreen.windowManager;
                WindowManager.switchScreen(3);
            } else
            if(closeBtn.contains(i, j, action) && action == 1)
            {
                GameCanvas.gotoScreen(101);
            } else
            {
                // A touch on the tab picker reloads the grid from the newly selected table without
                // the reload flag, and closes the info bubble and popup.
                if(bagTab.contains(i, j, action))
                {
                    dismissStartPanel();
                    popupMenu.setEnabled(false);
                    applyBagFilter(bagTab, false);
                }
                // When the bag grid reports the touch as its own, the popup closes.
                if(columns[3].handleTouch(i, j, action))
                    hidePopup();
                // A tap on a bag or slot cell selects it on the press. selectItem shows the item's
                // info bubble on the first tap and opens the popup when the same tile is tapped
                // again.
                if(columns[3].bounds.contains(i, j))
                {
                    // Grid cells are selected on action 0; the popup that follows is acted on at
                    // action 1.
                    if(action == 0)
                    {
                        Sprite sprite = columns[3].cellAt(i, j);
                        if(sprite != null)
                            sprite.contains(i, j, action);
                        selectItem(sprite);
                        refreshStatLabels();
                        GameCanvas.blockInput();
                    }
                } else
                if(columns[1].bounds.contains(i, j))
                {
                    if(action == 0)
                    {
                        Sprite sprite1 = columns[1].cellAt(i, j);
                        if(sprite1 != null)
                            sprite1.contains(i, j, action);
                        selectItem(sprite1);
                        refreshStatLabels();
                        GameCanvas.blockInput();
                    }
                } else
                {
                    // A touch outside every grid and button closes the popup and clears the
                    // selection.
                    hidePopup();
                }
            }
        }
    }

    /**
     * Draws in layers, each later draw covering the earlier ones. The order is: stat panel and
     * tooltip frame, the popup over a dimming fill, overlays, the sale panel, the chest over its
     * own dim, the settings overlay, closeBtn, and last the compare views.
     */
    @Override
    public final void drawColumns(Graphics graphics)
    {
        super.drawColumns(graphics);
        AnimationData savedSet[] = AnimData.activeSet;
        AnimData.activeSet = Assets.spriteSheets;
        AnimData.activeSet = savedSet;
        statPanel.draw(graphics);
        tooltipPanel.draw(graphics);
        if(popupMenu.isEnabled())
            GameUtil.fillRect(graphics, 0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT, -2063597568);
        popupMenu.drawButtons(graphics);
        drawOverlays(graphics);
        toggleBtn.draw(graphics);
        countLabel.draw(graphics);
        previewSlot.draw(graphics);
        decreaseBtn.draw(graphics);
        increaseBtn.draw(graphics);
        priceLabel.draw(graphics);
        confirmBtn.draw(graphics);
        cancelBtn.draw(graphics);
        if(chestPanel.isActive())
            GameUtil.fillRect(graphics, 0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT, -2063597568);
        chestPanel.draw(graphics);
        chestItemIcon.draw(graphics);
        // update adds shakeX/shakeY to chestItemIcon just before drawing. This undoes it after the
        // draw, so each offset lasts one frame and the panel never drifts from its base position.
        if(shakeX != 0)
        {
            chestItemIcon.rect.setLeft(chestItemIcon.rect.getLeft() - shakeX);
            shakeX = 0;
        }
        if(shakeY != 0)
        {
            chestItemIcon.rect.setTop(chestItemIcon.rect.getTop() - shakeY);
            shakeY = 0;
        }
        // The settings overlay draws the four slots of whichever set slotSet picks, followed by
        // the assign buttons and the set switch button.
        if(settingsMode)
        {
            GameUtil.fillRect(graphics, 0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT, -1526726656);
            if(GameCanvas.slotSet == 0)
            {
                GameCanvas.skillSlotA.draw(graphics);
                GameCanvas.skillSlotB.draw(graphics);
                GameCanvas.skillSlotC.draw(graphics);
                GameCanvas.skillSlotD.draw(graphics);
            } else
            {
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
        closeBtn.draw(graphics);
        if(compareMode)
        {
            GameUtil.fillRect(graphics, 0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT, -1526726656);
            equippedView.draw(graphics);
            candidateView.draw(graphics);
        }
    }

    /**
     * Closes the bubble and popup before the superclass releases the grids. The static fields
     * outlive this instance, so they are cleared here. The chest sprites are released and nulled,
     * and update checks chestPanel for null before using it.
     */
    @Override
    public final void releaseColumns()
    {
        dismissStartPanel();
        popupMenu.setEnabled(false);
        super.releaseColumns();
        attackLabel = null;
        atkDeltaLabel = null;
        defenseLabel = null;
        defDeltaLabel = null;
        hitLabel = null;
        hitDeltaLabel = null;
        critLabel = null;
        dodgeDeltaLabel = null;
        dodgeLabel = null;
        critDeltaLabel = null;
        goldLabel = null;
        bagTab = null;
        toggleBtn = null;
        countLabel = null;
        refineItem = null;
        pendingSlot = null;
        equipSlot1 = null;
        chestPanel.release();
        chestPanel = null;
        chestItemName.release();
        chestItemName = null;
        chestItemIcon.release();
        chestItemIcon = null;
    }

    /**
     * Handles keys by priority. resultPanel skips straight to super.update. Otherwise the checks
     * run in order: chest reveal, sale confirmation (helpPanel), key menu (pausePanel), sale
     * stepper, tab-picker keys and the confirm key. A layer that takes the key returns early, so
     * grid navigation in super.update runs only when none did.
     */
    @Override
    public final void update()
    {
        if(!resultPanel.active)
        {
            boolean chestOpen = false;
            if(chestPanel != null && chestPanel.isActive())
            {
                frameCounter++;
                int kind;
                short rolledId;
                Equipment equipment;
                if(++tickCounter > 0)
                {
                    // shake the reveal panel and roll a random candidate to show
                    shakeX = GameUtil.randomInt(0, 8) - 4;
                    shakeY = GameUtil.randomInt(0, 8) - 4;
                    tickCounter = 0;
                    equipment = ((CardSprite)currentTile).getCard();
                    short lootId = equipment.stats[0];
                    // The lower bound is 0 only when equipLoot has entries, and the upper bound is
                    // 1 only when itemLoot has entries. With both lists filled the roll picks
                    // either list, with only equipment it gives 0, and with only items it gives 1.
                    kind = GameUtil.randomInt(GameData.equipLoot[lootId] != null && GameData.equipLoot[lootId].length > 0 ? 0 : 1, GameData.itemLoot[lootId] != null && GameData.itemLoot[lootId].length > 0 ? 1 : 0);
                    if(kind == 0)
                    {
                        rolledId = GameData.equipLoot[lootId][GameUtil.randomInt(0, GameData.equipLoot[lootId].length - 1)];
                        chestItemIcon.setFrame(GameData.skillStats[rolledId][0]);
                        chestItemName.setText(GameData.equipNames[rolledId][0]);
                    } else
                    {
                        rolledId = GameData.itemLoot[lootId][GameUtil.randomInt(0, GameData.itemLoot[lootId].length - 1)];
                        chestItemIcon.setFrame(GameData.itemIcons[rolledId][0]);
                        chestItemName.setText(GameData.itemNames[rolledId][0]);
                    }
                    // Shifts the icon by this frame's offset. drawColumns subtracts the same
                    // offset after drawing.
                    chestItemIcon.rect.setLeft(chestItemIcon.rect.getLeft() + shakeX);
                    chestItemIcon.rect.setTop(chestItemIcon.rect.getTop() + shakeY);
                } else
                {
                    equipment = null;
                    kind = 0;
                    rolledId = 0;
                }
                // The sound and chest action 1 start only on the first reveal frame.
                if(frameCounter == 1)
                {
                    GameCanvas.soundManager.play(SoundManager.SFX_OPEN_CHEST);
                    chestPanel.image.playAction(1);
                }
                if(frameCounter >= 17)
                {
                    // kind and rolledId come from the roll made earlier in this same frame, so the
                    // item granted is the candidate shown last.
                    Equipment reward = Equipment.createTypedItem((byte)kind, (short)rolledId);
                    Player player = GameCanvas.player;
                    Player.addItem(reward);
                    // Closing resets frameCounter to 0 and deactivates chestPanel, so the grant,
                    // removal and save happen once per opening.
                    setPanelOpen(false);
                    // equipment was read from currentTile earlier in this frame.
                    // setPanelOpen(false) calls hidePopup, which clears currentTile through
                    // selectItem(null), so the chest is decremented through the saved reference
                    // before the bag tab reloads.
                    if(equipment != null)
                    {
                        BuffCounter.decrementBuff(equipment);
                        applyBagFilter(bagTab, true);
                    }
                    Integer.toHexString(reward.getColor());
                    // Saves the selected slot after the reward is added and the chest consumed, so
                    // both changes are stored together.
                    SaveManager.saveSlot(SaveSlotScreen.selectedSlot);
                    GameCanvas.showMessage((new StringBuilder("\u606D\u559C\u60A8\u83B7\u5F97:|")).append(reward.getDisplayName()).toString());
                }
                chestOpen = true;
            }
            if(chestOpen)
                return;
            boolean confirmHandled = false;
            // In the sale confirmation, key codes 1 and 2 move the selection, and 4 and 8 are
            // swallowed. 8192 closes it. 20480 closes on the last entry and, on entry 0, sells
            // useCount units and refreshes the same way the touch confirm does. On any other entry
            // the key falls through.
            if(helpPanel.active)
            {
                if(Input.isPressed(1))
                {
                    helpPanel.selectPrevious();
                    confirmHandled = true;
                } else
                if(Input.isPressed(2))
                {
                    helpPanel.selectNext();
                    confirmHandled = true;
                } else
                if(Input.isPressed(4))
                {
                    confirmHandled = true;
                } else
                if(Input.isPressed(8))
                {
                    confirmHandled = true;
                } else
                if(Input.isPressed(8192))
                {
                    helpPanel.active = false;
                    SpeechBubbles.resetSlot(pausePanel.backgroundId);
                    confirmHandled = true;
                } else
                if(Input.isPressed(20480))
                {
                    if(helpPanel.selectableCount - 1 == helpPanel.selectionIndex)
                    {
                        helpPanel.active = false;
                        SpeechBubbles.resetSlot(pausePanel.backgroundId);
                        confirmHandled = true;
                    } else
                    if(helpPanel.selectionIndex == 0)
                    {
                        Equipment.reduceCount(GameCanvas.player, ((CardSprite)currentTile).getCard(), useCount);
                        helpPanel.active = false;
                        SpeechBubbles.resetSlot(pausePanel.backgroundId);
                        goldLabel.setText(String.valueOf(GameCanvas.player.stats[14]));
                        applyBagFilter(bagTab, true);
                        if(bagTab.getSelected() == 0)
                            clearEquipSlots();
                        refreshGrid();
                        refreshStatLabels();
                        confirmHandled = true;
                    }
                }
            }
            if(confirmHandled)
                return;
            boolean menuHandled = false;
            // The key menu uses the same navigation keys. Confirming on its last entry always
            // closes it; on any other entry the action depends on the focused item's kind.
            if(pausePanel.active)
            {
                if(Input.isPressed(1))
                {
                    pausePanel.selectPrevious();
                    menuHandled = true;
                } else
                if(Input.isPressed(2))
                {
                    pausePanel.selectNext();
                    menuHandled = true;
                } else
                if(Input.isPressed(4))
                {
                    menuHandled = true;
                } else
                if(Input.isPressed(8))
                {
                    menuHandled = true;
                } else
                if(Input.isPressed(8192))
                {
                    pausePanel.active = false;
                    SpeechBubbles.resetSlot(pausePanel.backgroundId);
                    menuHandled = true;
                } else
                if(Input.isPressed(20480))
                {
                    if(pausePanel.selectableCount - 1 == pausePanel.selectionIndex)
                    {
                        pausePanel.active = false;
                        SpeechBubbles.resetSlot(pausePanel.backgroundId);
                        menuHandled = true;
                    } else
                    {
                        switch(((CardSprite)currentTile).getCard().getKind())
                        {
                        case 1:
                        {
                            Equipment item = ((CardSprite)currentTile).getCard();
                            if(item.getTemplateId() == GameData.categoryTable[GameCanvas.selectedItem][1])
                            {
                                // Kind-1 items are handled by entry position. When the template
                                // matches the selected category's listed id, the menu offers only
                                // sell at entry 0.
                                switch(pausePanel.selectionIndex)
                                {
                                case 0:
                                    setSellMode(true);
                                    break;

                                default:
                                    break;
                                }
                            } else
                            {
                                switch(pausePanel.selectionIndex)
                                {
                                case 0:
                                {
                                    // Same as the touch "使用" path: the stack count is read before
                                    // applyBuffEffects, and the grid reloads only if it was 1.
                                    int k = 0;
                                    if(item.getLevel() == 1)
                                        k = 1;
                                    BuffCache.applyBuffEffects(GameCanvas.player, item);
                                    if(k != 0)
                                    {
                                        applyBagFilter(bagTab, true);
                                        refreshGrid();
                                    }
                                    closePausePanel();
                                    dismissStartPanel();
                                    refreshBaseStats();
                                    break;
                                }

                                case 1:
                                    setSellMode(true);
                                    break;

                                default:
                                    break;
                                }
                            }
                            menuHandled = true;
                            break;
                        }

                        // Kinds 3, 4, 8 and 9 are handled by the label of the selected entry, so
                        // the entry order in the built menu does not matter here.
                        case 3:
                        case 4:
                        case 8:
                        case 9:
                        {
                            ((CardSprite)currentTile).getCard();
                            currentTile.rect.anchorPoint(3);
                            String s = pausePanel.getSelectedText();
                            if(s.equals("出售"))
                                setSellMode(true);
                            else
                            if(s.equals("开启"))
                                setPanelOpen(true);
                            menuHandled = true;
                            break;
                        }

                        case 10:
                        {
                            Equipment selected = ((CardSprite)currentTile).getCard();
                            short anchor[] = currentTile.rect.anchorPoint(3);
                            String choice = pausePanel.getSelectedText();
                            // Replace moves the bag view to the equipped item's own entry, found
                            // by key, after switching to tab 0 if needed.
                            if(choice.equals("替换"))
                            {
                                scrollToItem(columns[1].pageColumn, columns[1].pageRow, selected);
                                closePausePanel();
                            } else
                            if(choice.equals("装备"))
                            {
                                // Equip is entry 0 in every menu that offers it. Success breaks
                                // out after updating the slot cell, and failure falls through to
                                // the message.
                                switch(pausePanel.selectionIndex)
                                {
                                case 0:
                                    if(SkillSlots.equipSkill(GameCanvas.player, selected))
                                    {
                                        switch(selected.getSlotType())
                                        {
                                        case 0:
                                            columns[1].cells[0][0].image = currentTile.image;
                                            ((CardSprite)columns[1].cells[0][0]).setCard(selected);
                                            selectTile(1, 0, 0);
                                            closePausePanel();
                                            break;

                                        case 1:
                                            columns[1].cells[1][0].image = currentTile.image;
                                            ((CardSprite)columns[1].cells[1][0]).setCard(selected);
                                            selectTile(1, 0, 1);
                                            closePausePanel();
                                            break;

                                        case 2:
                                            columns[1].cells[2][0].image = currentTile.image;
                                            ((CardSprite)columns[1].cells[2][0]).setCard(selected);
                                            selectTile(1, 0, 2);
                                            closePausePanel();
                                            break;

                                        case 3:
                                            columns[1].cells[0][1].image = currentTile.image;
                                            ((CardSprite)columns[1].cells[0][1]).setCard(selected);
                                            selectTile(1, 1, 0);
                                            closePausePanel();
                                            break;

                                        case 4:
                                            columns[1].cells[1][1].image = currentTile.image;
                                            ((CardSprite)columns[1].cells[1][1]).setCard(selected);
                                            selectTile(1, 1, 1);
                                            closePausePanel();
                                            break;

                                        default:
                                            break;
                                        }
                                        updateRefineTarget(GameCanvas.player);
                                        short suitValue = GameData.skillStats[selected.getTemplateId()][4];
                                        short categoryId = GameData.skillAux[selected.getTemplateId()][11];
                                        GameCanvas.player.setSuitValue(GameData.categoryTable[categoryId][1], suitValue);
                                        statPanel.setColors(GameCanvas.player.suitInfo);
                                        break;
                                    }
                                    dismissStartPanel();
                                    closePausePanel();
                                    GameCanvas.showMessage("\u4E0D\u7B26\u5408\u88C5\u5907\u6761\u4EF6!");
                                    break;

                                default:
                                    break;
                                }
                            } else
                            if(choice.equals("卸下"))
                            {
                                // After unequipping, the bag view jumps to the item's entry, so
                                // the focus stays on the same item.
                                if(SkillSlots.unequipSkill(GameCanvas.player, selected))
                                {
                                    switch(selected.getSlotType())
                                    {
                                    case 0:
                                        columns[1].cells[0][0].image = null;
                                        ((CardSprite)columns[1].cells[0][0]).setCard(null);
                                        closePausePanel();
                                        break;

                                    case 1:
                                        columns[1].cells[1][0].image = null;
                                        ((CardSprite)columns[1].cells[1][0]).setCard(null);
                                        closePausePanel();
                                        break;

                                    case 2:
                                        columns[1].cells[2][0].image = null;
                                        ((CardSprite)columns[1].cells[2][0]).setCard(null);
                                        closePausePanel();
                                        break;

                                    case 3:
                                        columns[1].cells[0][1].image = null;
                                        ((CardSprite)columns[1].cells[0][1]).setCard(null);
                                        closePausePanel();
                                        break;

                                    case 4:
                                        columns[1].cells[1][1].image = null;
                                        ((CardSprite)columns[1].cells[1][1]).setCard(null);
                                        closePausePanel();
                                        break;

                                    default:
                                        break;
                                    }
                                    short statTable[][] = GameData.skillStats;
                                    selected.getTemplateId();
                                    short categoryId = GameData.skillAux[selected.getTemplateId()][11];
                                    GameCanvas.player.setSuitValue(GameData.categoryTable[categoryId][1], 0);
                                    statPanel.setColors(GameCanvas.player.suitInfo);
                                }
                                updateRefineTarget(GameCanvas.player);
                                scrollToItem(columns[1].pageColumn, columns[1].pageRow, selected);
                            } else
                            if(choice.equals("出售"))
                            {
                                // Kind-10 sales skip the stepper. useCount is reset to 1 before
                                // the confirmation opens, so helpPanel's entry 0 sells exactly one
                                // unit.
                                closePausePanel();
                                useCount = 1;
                                helpPanel.showCompact((new StringBuilder("确定出售:|")).append(selected.getDisplayName()).append("|\u4EF7\u683C:").append(selected.getSellPrice()).append("|@是|@\u5426").toString(), anchor[0], anchor[1]);
                            } else
                            if(choice.equals("净化"))
                            {
                                // Same purify sequence as the touch path. The failure message here
                                // also embeds the stone's icon.
                                closePausePanel();
                                short stoneId = GameData.categoryTable[GameCanvas.selectedItem][1];
                                if(consumeRefineStone(selected))
                                {
                                    if(GameCanvas.effects != null)
                                    {
                                        Effects effects = GameCanvas.effects;
                                        Effects.play(Effects.PURIFY);
                                    }
                                    BuffCache.buffTable.get(String.valueOf(stoneId));
                                    String stoneKey = String.valueOf(0x1000000 | GameData.categoryTable[GameCanvas.selectedItem][1] << 8);
                                    int remaining = BuffCache.buffTable.containsKey(stoneKey) ? ((Equipment)BuffCache.buffTable.get(stoneKey)).getLevel() : 0;
                                    GameCanvas.showMessage((new StringBuilder("净化成功|-|#2,26,")).append((int)GameData.itemIcons[GameData.categoryTable[GameCanvas.selectedItem][1]][0]).append("#").append(GameData.itemNames[GameData.categoryTable[GameCanvas.selectedItem][1]][0]).append("|\u5269\u4F59:").append(remaining).append("\u4E2A").toString());
                                } else
                                {
                                    GameCanvas.showMessage((new StringBuilder("净化失败|-|缺少 #2,26,")).append((int)GameData.itemIcons[GameData.categoryTable[GameCanvas.selectedItem][1]][0]).append("#").append(GameData.itemNames[GameData.categoryTable[GameCanvas.selectedItem][1]][0]).toString());
                                }
                            }
                            // Refreshes both the base labels and the deltas after any kind-10
                            // action, including ones that failed.
                            refreshBaseStats();
                            refreshStatLabels();
                            menuHandled = true;
                            break;
                        }

                        default:
                            break;
                        }
                    }
                }
            }
            if(menuHandled)
                return;
            boolean countHandled = false;
            // Key codes 1 and 2 are swallowed. 4 and 8 step useCount on a press or while held,
            // wrapping like the touch buttons: with a stack of 3, 4 from 1 gives 3 and 8 from 3
            // gives 1. 8192 closes. 20480 closes and opens the confirmation with the count and
            // total price. Every other input is swallowed while the stepper is open.
            if(toggleBtn.isActive())
            {
                if(Input.isPressed(1))
                    countHandled = true;
                else
                if(Input.isPressed(2))
                    countHandled = true;
                else
                if(Input.isPressed(4) || Input.isKeyDown(4))
                {
                    Equipment selected = ((CardSprite)currentTile).getCard();
                    int level = selected.getLevel();
                    useCount--;
                    if(useCount <= 0)
                        useCount = level;
                    countLabel.setText(String.valueOf(useCount));
                    countHandled = true;
                } else
                if(Input.isPressed(8) || Input.isKeyDown(8))
                {
                    useCount++;
                    int level = ((CardSprite)currentTile).getCard().getLevel();
                    if(useCount > level)
                        useCount = 1;
                    countLabel.setText(String.valueOf(useCount));
                    countHandled = true;
                } else
                if(Input.isPressed(8192))
                {
                    setSellMode(false);
                    countHandled = true;
                } else
                {
                    if(Input.isPressed(20480))
                    {
                        setSellMode(false);
                        Equipment selected = ((CardSprite)currentTile).getCard();
                        short anchor[] = currentTile.rect.anchorPoint(3);
                        helpPanel.showCompact((new StringBuilder("确定出售:|")).append(selected.getDisplayName()).append("|\u51FA\u552E\u6570\u91CF:").append(useCount).append("\u4E2A|\u4EF7\u683C:").append(selected.getSellPrice() * useCount).append("|@是|@\u5426").toString(), anchor[0], anchor[1]);
                    }
                    countHandled = true;
                }
            }
            if(countHandled)
                return;
            // Key codes 4 and 8 act only when the focused cell is a tab picker (kind 5). In
            // columns[0] they switch to screens 0 and 2. Elsewhere they move the tab and reload
            // the grid without the reload flag.
            if(Input.isPressed(4))
            {
                Sprite sprite = columns[columnIndex].cells[columns[columnIndex].pageRow][columns[columnIndex].pageColumn];
                if(sprite != null && sprite.getKind() == 5)
                {
                    if(columnIndex == 0)
                    {
                        WindowManager windowManager = DelegateScreen.windowManager;
                        WindowManager.switchScreen(0);
                        return;
                    }
                    ((OptionList)sprite).moveSelection();
                    applyBagFilter((OptionList)sprite, false);
                }
            }
            if(Input.isPressed(8))
            {
                Sprite sprite = columns[columnIndex].cells[columns[columnIndex].pageRow][columns[columnIndex].pageColumn];
                if(sprite != null && sprite.getKind() == 5)
                {
                    if(columnIndex == 0)
                    {
                        WindowManager windowManager = DelegateScreen.windowManager;
                        WindowManager.switchScreen(2);
                        return;
                    }
                    ((OptionList)sprite).moveSelection();
                    applyBagFilter((OptionList)sprite, false);
                }
            }
            // The confirm key builds the key menu for the focused card. Entries depend on its kind
            // and equipped state, each menu ends with a cancel entry, and the refine preview item
            // gets no menu.
            if(Input.isPressed(20480))
            {
                if(currentTile != null && currentTile.getKind() == 4 && ((CardSprite)currentTile).getCard() != null)
                {
                    dismissStartPanel();
                    short anchor[] = currentTile.rect.anchorPoint(3);
                    Equipment selected = ((CardSprite)currentTile).getCard();
                    if(selected != refineItem)
                    {
                        // Items whose set bonus is 1000 get only the purify choice, whatever their
                        // kind.
                        if(selected.getSetBonus() == 1000)
                        {
                            pausePanel.showCompact("@净化|@取消", anchor[0], anchor[1]);
                            return;
                        }
                        switch(((CardSprite)currentTile).getCard().getKind())
                        {
                        case 1:
                            // Kind-1 entries are handled by position in the pausePanel handler,
                            // not by label. Entry 0 is the sale here, and in the three-entry menu
                            // below, 0 is use and 1 is sale. Keep this order in step with the
                            // switch on pausePanel.selectionIndex.
                            if(selected.getTemplateId() == GameData.categoryTable[GameCanvas.selectedItem][1])
                            {
                                pausePanel.showCompact("@出售|@取消", anchor[0], anchor[1]);
                                return;
                            }
                            pausePanel.showCompact("@使用|@出售|@取消", anchor[0], anchor[1]);
                            return;

                        case 3:
                        case 4:
                        case 8:
                            pausePanel.showCompact("@出售|@取消", anchor[0], anchor[1]);
                            return;

                        case 9:
                            pausePanel.showCompact("@开启|@出售|@取消", anchor[0], anchor[1]);
                            return;

                        // When tradeMode is 10000, kind-10 menus offer no sale. An equipped item
                        // focused in the slot column also offers replace.
                        case 10:
                            if(GameCanvas.tradeMode == 10000)
                            {
                                if(Equipment.isEquippedIn(GameCanvas.player, selected))
                                {
                                    if(columnIndex == 1)
                                    {
                                        pausePanel.showCompact("@替换|@卸下|@取消", anchor[0], anchor[1]);
                                        return;
                                    }
                                    pausePanel.showCompact("@卸下|@取消", anchor[0], anchor[1]);
                                    return;
                                }
                                pausePanel.showCompact("@装备|@取消", anchor[0], anchor[1]);
                                return;
                            }
                            if(Equipment.isEquippedIn(GameCanvas.player, selected))
                            {
                                if(columnIndex == 1)
                                {
                                    pausePanel.showCompact("@替换|@卸下|@取消", anchor[0], anchor[1]);
                                    return;
                                }
                                pausePanel.showCompact("@卸下|@出售|@取消", anchor[0], anchor[1]);
                                return;
                            }
                            pausePanel.showCompact("@装备|@出售|@取消", anchor[0], anchor[1]);
                            return;

                        default:
                            return;
                        }
                    }
                    return;
                }
                // Confirming on an empty slot card moves the bag view to the first item whose slot
                // type matches that cell.
                if(columnIndex == 1 && currentTile != null && currentTile.getKind() == 4 && ((CardSprite)currentTile).getCard() == null)
                    scrollToItem(columns[1].pageColumn, columns[1].pageRow, null);
                return;
            }
        }
        // After the superclass moves the focus with key codes 1, 2, 4 or 8, the deltas are
        // recomputed for the newly focused tile.
        super.update();
        if(Input.isPressed(4))
            refreshStatLabels();
        if(Input.isPressed(8))
            refreshStatLabels();
        if(Input.isPressed(1))
            refreshStatLabels();
        if(Input.isPressed(2))
            refreshStatLabels();
    }

    /**
     * Puts the bag grid's rebuilt list into its cells again and moves the focus onto the cell
     * now under the cursor.
     */
    private void refreshGrid()
    {
        columns[3].refresh();
        if(columnIndex == 3)
            refreshCurrentTile();
    }

    /**
     * Closes the popup, clears the selection and blanks the delta labels. popupMenu is null when
     * initGame's setPanelOpen(false) reaches here, so the whole step is skipped then.
     */
    private void hidePopup()
    {
        if(popupMenu != null)
        {
            popupMenu.setEnabled(false);
            selectItem(null);
            refreshStatLabels();
        }
    }

    /**
     * Maps the tab index to a table: 0 skills, 1 BuffCache, 2 BuffAdder, 3 StackCache, 4
     * BuffCounter. Any other index leaves the grid as it is. Callers pass reload true after a
     * table's contents have changed and false for a plain tab switch.
     */
    private void applyBagFilter(OptionList boardlistpicker, boolean reload)
    {
        switch(boardlistpicker.getSelected())
        {
        case 0:
        {
            Hashtable hashtable = SkillSlots.skillTable;
            columns[3].setItemsFromTable(hashtable, reload, true);
            break;
        }

        case 1:
        {
            Hashtable hashtable = BuffCache.buffTable;
            columns[3].setItemsFromTable(hashtable, reload, true);
            break;
        }

        case 2:
        {
            Hashtable hashtable = BuffAdder.activeBuffs;
            columns[3].setItemsFromTable(hashtable, reload, true);
            break;
        }

        case 3:
        {
            Hashtable hashtable = StackCache.countTable;
            columns[3].setItemsFromTable(hashtable, reload, true);
            break;
        }

        case 4:
        {
            Hashtable hashtable = BuffCounter.activeBuffs;
            columns[3].setItemsFromTable(hashtable, reload, true);
            break;
        }

        default:
            break;
        }
    }

    /**
     * Opening resets the frame count and activates the chest. Closing also puts the chest image
     * back in mode 1 at frame 0, so the next opening starts from the beginning, and hides the
     * popup. Either way the key menu, confirmation and info bubble are closed.
     */
    private void setPanelOpen(boolean open)
    {
        if(open)
        {
            frameCounter = 0;
            chestPanel.setActive(open);
        } else
        {
            chestPanel.image.setMode(1);
            chestPanel.image.setFrame(0);
            frameCounter = 0;
            chestPanel.setActive(open);
            hidePopup();
        }
        closePausePanel();
        closeHelpPanel();
        dismissStartPanel();
    }

    /**
     * Shows or hides every part of the sale panel. When shown with an item, the count starts at 1,
     * the price shows one unit's price and the preview shows the item. A null item only changes
     * visibility.
     */
    private void setCompareVisible(boolean visible, Equipment equipment)
    {
        toggleBtn.setActive(visible);
        countLabel.setActive(visible);
        decreaseBtn.setActive(visible);
        increaseBtn.setActive(visible);
        priceLabel.setActive(visible);
        confirmBtn.setActive(visible);
        cancelBtn.setActive(visible);
        previewSlot.setActive(visible);
        if(visible && equipment != null)
        {
            useCount = 1;
            countLabel.setText(Integer.toString(useCount));
            int i = equipment.getSellPrice();
            priceLabel.setText(Integer.toString(i));
            previewSlot.setCard(equipment);
        }
    }

    /**
     * Builds the stone's table key as 0x1000000 OR (id << 8), because the shift binds tighter than
     * the OR. For id 5 that is 0x1000500, the key "16778496". One unit is taken, the stack is
     * removed once it reaches 0, and the item is marked with 1001 in stats[9]. With no stack,
     * nothing changes and false is returned.
     */
    private static boolean consumeRefineStone(Equipment equipment)
    {
        // table key of the purifying stone for the selected category
        String s = String.valueOf(0x1000000 | GameData.categoryTable[GameCanvas.selectedItem][1] << 8);
        if(BuffCache.buffTable.containsKey(s))
        {
            Equipment stoneStack = (Equipment)BuffCache.buffTable.get(s);
            stoneStack.setLevel(stoneStack.getLevel() - 1);
            if(stoneStack.getLevel() <= 0)
                BuffCache.buffTable.remove(s);
            equipment.stats[9] = 1001;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Key-driven counterpart of setCompareVisible. It switches only the frame and count label and
     * resets the count to 1 when opening, after closing every bubble.
     */
    private void setSellMode(boolean active)
    {
        closePausePanel();
        closeHelpPanel();
        dismissStartPanel();
        toggleBtn.setActive(active);
        countLabel.setActive(active);
        if(active)
        {
            useCount = 1;
            countLabel.setText(String.valueOf(useCount));
        }
    }

    /**
     * 0 blanks the label. A positive value gets color 3 and a "+" prefix, so 7 shows "+7". A
     * negative value gets color 4 and keeps its own minus sign, so -3 shows "-3".
     */
    private static void setSignedValue(TextLabel textlabel, int i)
    {
        if(i == 0)
            textlabel.text = null;
        else
        if(i > 0)
        {
            textlabel.color = 3;
            String s = "+".concat(Integer.toString(i));
            textlabel.text = s;
        } else
        {
            textlabel.color = 4;
            String text = Integer.toString(i);
            textlabel.text = text;
        }
    }

    /**
     * Formats a value with one decimal, as for the crit base label. 15 shows "+1.5%" and 5 shows
     * "+0.5%".
     */
    private static void setPercentValue(TextLabel textlabel, int i)
    {
        if(i == 0)
            textlabel.text = null;
        else
        if(i > 0)
        {
            String s = Integer.toString(i);
            String percent = "0." + s + "%";
            if(s.length() > 1)
                percent = s.substring(0, s.length() - 1) + "." + s.substring(s.length() - 1, s.length()) + "%";
            textlabel.color = 3;
            String text = "+".concat(percent);
            textlabel.text = text;
        } else
        {
            // For negatives the minus sign counts as a digit. "-5" has length 2 and becomes
            // "-0.5%", while "-15" has length 3 and becomes "-1.5%".
            String digits = Integer.toString(i);
            String percent = "-0." + digits.substring(1, 2) + "%";
            if(digits.length() > 2)
                percent = digits.substring(0, digits.length() - 1) + "." + digits.substring(digits.length() - 1, digits.length()) + "%";
            textlabel.color = 4;
            textlabel.text = percent;
        }
    }

    private static void setPositiveText(TextLabel textlabel, String s)
    {
        textlabel.color = 3;
        String text = "+".concat(s);
        textlabel.text = text;
    }

    /**
     * Rewrites only the base labels, from the same stats indices and percent format as initGame.
     */
    private static void refreshBaseStats()
    {
        attackLabel.text = Integer.toString(GameCanvas.player.stats[5]);
        defenseLabel.text = Integer.toString(GameCanvas.player.stats[6]);
        hitLabel.text = Integer.toString(GameCanvas.player.stats[8]);
        String digits = Integer.toString(GameCanvas.player.stats[10]);
        String percent = "0." + digits + "%";
        if(digits.length() > 1)
            percent = digits.substring(0, digits.length() - 1) + "." + digits.substring(digits.length() - 1, digits.length()) + "%";
        critLabel.text = percent;
        dodgeLabel.text = Integer.toString(GameCanvas.player.stats[9]);
    }

    /**
     * Shows deltas only for a kind-10 card that is not the refine preview, compared with the card
     * in the same slot type. With nothing equipped there, the candidate's own values are shown.
     * For a different equipped item the differences are shown: candidate 30 against equipped 25 in
     * stats[4] gives "+5". Every other case blanks all five labels.
     */
    private void refreshStatLabels()
    {
        if(currentTile != null && currentTile.getKind() == 4 && ((CardSprite)currentTile).getCard() != null && currentTile != pendingSlot)
        {
            Equipment equipment = ((CardSprite)currentTile).getCard();
            if(equipment.getKind() != 10)
                return;
            short candidateStats[] = equipment.getStats();
            Equipment equipped;
            switch(equipment.getSlotType())
            {
            case 0:
                equipped = ((CardSprite)columns[1].cells[0][0]).getCard();
                break;

            case 1:
                equipped = ((CardSprite)columns[1].cells[1][0]).getCard();
                break;

            case 2:
                equipped = ((CardSprite)columns[1].cells[2][0]).getCard();
                break;

            case 3:
                equipped = ((CardSprite)columns[1].cells[0][1]).getCard();
                break;

            case 4:
                equipped = ((CardSprite)columns[1].cells[1][1]).getCard();
                break;

            default:
                equipped = null;
                break;
            }
            // A value of 1000 in stats[9] hides the numbers behind "???". consumeRefineStone
            // writes 1001 there, which ends that.
            if(equipment.stats[9] == 1000)
            {
                setPositiveText(atkDeltaLabel, "???");
                setPositiveText(defDeltaLabel, "???");
                setPositiveText(hitDeltaLabel, "???");
                setPositiveText(dodgeDeltaLabel, "???");
                setPositiveText(critDeltaLabel, "???");
                return;
            }
            if(equipped == null)
            {
                setSignedValue(atkDeltaLabel, candidateStats[4]);
                setSignedValue(defDeltaLabel, candidateStats[5]);
                setSignedValue(hitDeltaLabel, candidateStats[10]);
                setPercentValue(dodgeDeltaLabel, candidateStats[7]);
                setSignedValue(critDeltaLabel, candidateStats[6]);
                return;
            }
            // When the equipped card has the same key, the item is already equipped, and it falls
            // through to the blank labels.
            if(equipped.getKey() != equipment.getKey())
            {
                short equippedStats[] = equipped.getStats();
                setSignedValue(atkDeltaLabel, candidateStats[4] - equippedStats[4]);
                setSignedValue(defDeltaLabel, candidateStats[5] - equippedStats[5]);
                setSignedValue(hitDeltaLabel, candidateStats[10] - equippedStats[10]);
                setPercentValue(dodgeDeltaLabel, candidateStats[7] - equippedStats[7]);
                setSignedValue(critDeltaLabel, candidateStats[6] - equippedStats[6]);
                return;
            }
        }
        atkDeltaLabel.text = null;
        defDeltaLabel.text = null;
        hitDeltaLabel.text = null;
        dodgeDeltaLabel.text = null;
        critDeltaLabel.text = null;
    }

    /**
     * Rebuilds the slot cards rather than only clearing them: the five cells are emptied, then
     * each bag card flagged in attrs[7] with 1 is placed in the cell for its slot type. This is
     * valid only while the grid holds the skill table.
     */
    private void clearEquipSlots()
    {
        ((CardSprite)columns[1].cells[0][0]).image = null;
        ((CardSprite)columns[1].cells[0][0]).setCard(null);
        ((CardSprite)columns[1].cells[0][0]).setActive(true);
        ((CardSprite)columns[1].cells[1][0]).image = null;
        ((CardSprite)columns[1].cells[1][0]).setCard(null);
        ((CardSprite)columns[1].cells[1][0]).setActive(true);
        ((CardSprite)columns[1].cells[2][0]).image = null;
        ((CardSprite)columns[1].cells[2][0]).setCard(null);
        ((CardSprite)columns[1].cells[2][0]).setActive(true);
        ((CardSprite)columns[1].cells[0][1]).image = null;
        ((CardSprite)columns[1].cells[0][1]).setCard(null);
        ((CardSprite)columns[1].cells[0][1]).setActive(true);
        ((CardSprite)columns[1].cells[1][1]).image = null;
        ((CardSprite)columns[1].cells[1][1]).setCard(null);
        ((CardSprite)columns[1].cells[1][1]).setActive(true);
        if(columns[3].items != null)
        {
            for(int i = 0; i < columns[3].items.length; i++)
            {
                // The kind check guards the cast, since only kind-4 sprites are read as cards.
                if(columns[3].items[i].getKind() != 4)
                    continue;
                Equipment equipment = ((CardSprite)columns[3].items[i]).getCard();
                if(equipment.attrs[7] != 1)
                    continue;
                switch(equipment.getSlotType())
                {
                case 0:
                    columns[1].cells[0][0].image = columns[3].items[i].image;
                    ((CardSprite)columns[1].cells[0][0]).setCard(((CardSprite)columns[3].items[i]).getCard());
                    closePausePanel();
                    break;

                case 1:
                    columns[1].cells[1][0].image = columns[3].items[i].image;
                    ((CardSprite)columns[1].cells[1][0]).setCard(((CardSprite)columns[3].items[i]).getCard());
                    closePausePanel();
                    break;

                case 2:
                    columns[1].cells[2][0].image = columns[3].items[i].image;
                    ((CardSprite)columns[1].cells[2][0]).setCard(((CardSprite)columns[3].items[i]).getCard());
                    closePausePanel();
                    break;

                case 3:
                    columns[1].cells[0][1].image = columns[3].items[i].image;
                    ((CardSprite)columns[1].cells[0][1]).setCard(((CardSprite)columns[3].items[i]).getCard());
                    closePausePanel();
                    break;

                case 4:
                    columns[1].cells[1][1].image = columns[3].items[i].image;
                    ((CardSprite)columns[1].cells[1][1]).setCard(((CardSprite)columns[3].items[i]).getCard());
                    closePausePanel();
                    break;

                default:
                    break;
                }
                short statTable[][] = GameData.skillStats;
                equipment.getTemplateId();
                short auxTable[][] = GameData.skillAux;
                equipment.getTemplateId();
                statPanel.setColors(GameCanvas.player.suitInfo);
            }

        }
        // After the cells are rebuilt, the equip state and the refine preview are refreshed from
        // the player.
        SkillSlots.updateEquipState(GameCanvas.player, -1);
        updateRefineTarget(GameCanvas.player);
    }

    /**
     * Finds a bag entry and brings it into view. Column and row of columns[1] give a slot type:
     * column 0, rows 0 to 2 give types 0 to 2, and column 1, rows 0 and 1 give types 3 and 4. The
     * refine preview cell returns at once. With no item, the first entry of that slot type is
     * found; otherwise the entry with the same key.
     */
    private void scrollToItem(int i, int j, Equipment equipment)
    {
        int k = 1;
        int topRow = 0;
        int slot;
        switch(i)
        {
        case 0:
            switch(j)
            {
            case 0:
                slot = 0;
                break;

            case 1:
                slot = 1;
                break;

            case 2:
                slot = 2;
                break;

            default:
                slot = -1;
                break;
            }
            break;

        case 1:
            switch(j)
            {
            case 0:
                slot = 3;
                break;

            case 1:
                slot = 4;
                break;

            case 2:
                return;

            default:
                slot = -1;
                break;
            }
            break;

        default:
            slot = -1;
            break;
        }
        // Switches to tab 0 first so the search runs over the skill table's entries.
        if(bagTab.getSelected() != 0)
        {
            bagTab.select(0);
            applyBagFilter(bagTab, false);
        }
        int index;
        if(equipment == null)
        {
            index = 0;
            do
            {
                if(index >= columns[3].items.length)
                {
                    index = -1;
                    break;
                }
                if(((CardSprite)columns[3].items[index]).getCard().getSlotType() == slot)
                    break;
                index++;
            } while(true);
        } else
        {
            index = 0;
            do
            {
                if(index >= columns[3].items.length)
                {
                    index = -1;
                    break;
                }
                if(((CardSprite)columns[3].items[index]).getCard().getKey() == equipment.getKey())
                    break;
                index++;
            } while(true);
        }
        if(index != -1)
        {
            // Puts the found item into view. itemColumn is its column and itemRow its row in the
            // full list. lastTopRow starts as the last top row that still fills the page. The top
            // row becomes itemRow, capped at that limit and floored at 0. Example with 5 columns, 4
            // rows, 23 items and index 17: itemColumn = 2, itemRow = 3, partialRow = 1, lastTopRow
            // = 4 - 4 + 1 = 1. So the page starts at row 1, and visibleRow = (17 - 5) / 5 = 2.
            int itemColumn = index % columns[3].columns;
            int itemRow = index / columns[3].columns;
            int partialRow = columns[3].items.length % columns[3].columns == 0 ? 0 : k;
            int lastTopRow = columns[3].items.length / columns[3].columns - columns[3].rows + partialRow;
            if(itemRow <= lastTopRow)
                lastTopRow = itemRow;
            if(lastTopRow >= 0)
                topRow = lastTopRow;
            int visibleRow = (index - columns[3].columns * topRow) / columns[3].columns;
            columns[3].pageIndex = topRow;
            columns[3].refresh();
            selectTile(3, itemColumn, visibleRow);
            refreshStatLabels();
            dismissStartPanel();
        }
    }

    /**
     * When actor.stats[35] is 1, pendingSlot shows a kind-10 item whose template is skillAux
     * column 9 of the card in equipSlot1, and it is rebuilt only when that template changes. This
     * assumes equipSlot1 holds a card in that case. Otherwise pendingSlot is hidden.
     */
    private static void updateRefineTarget(Player actor)
    {
        if(actor.stats[35] == 1)
        {
            if(refineItem == null)
            {
                int i = Equipment.extractTemplateId(equipSlot1.getCard().getKey());
                refineItem = Equipment.createTypedItem((byte)10, GameData.skillAux[i][9]);
                pendingSlot.setCard(refineItem);
            } else
            {
                Equipment equipment = equipSlot1.getCard();
                if(Equipment.extractTemplateId(refineItem.getKey()) != GameData.skillAux[Equipment.extractTemplateId(equipment.getKey())][9])
                {
                    refineItem = null;
                    refineItem = Equipment.createTypedItem((byte)10, GameData.skillAux[Equipment.extractTemplateId(equipment.getKey())][9]);
                    pendingSlot.setCard(refineItem);
                }
            }
            pendingSlot.setActive(true);
        } else
        {
            pendingSlot.setActive(false);
        }
    }

    /**
     * Works in two taps. A new tile shows its info bubble and becomes lastTile, and tapping the
     * same tile again opens the popup with labels chosen by kind. A null sprite, or a tile with no
     * card, closes everything.
     */
    private void selectItem(Sprite sprite)
    {
        currentTile = sprite;
        if(sprite == null)
        {
            dismissStartPanel();
            popupMenu.setEnabled(false);
            lastTile = null;
            tooltipPanel.setActive(false);
            return;
        }
        if(sprite.getKind() != 4 || sprite.getKind() == 4 && ((CardSprite)sprite).getCard() == null)
        {
            tooltipPanel.setActive(false);
            hidePopup();
        }
        if(currentTile != lastTile)
        {
            if(currentTile != null && currentTile.getKind() == 4 && ((CardSprite)currentTile).getCard() != null)
            {
                tooltipPanel.setActive(true);
                tooltipPanel.rect.copyFrom(currentTile.rect);
                lastTile = currentTile;
                dismissStartPanel();
                short anchor[] = currentTile.rect.anchorPoint(3);
                startPanel.showAtItem(((CardSprite)currentTile).getCard().buildSellText(), anchor[0], anchor[1], ((CardSprite)currentTile).getCard());
            }
        } else
        if(currentTile != null)
        {
            tooltipPanel.setActive(true);
            tooltipPanel.rect.copyFrom(currentTile.rect);
            dismissStartPanel();
            if(currentTile != null && currentTile.getKind() == 4 && ((CardSprite)currentTile).getCard() != null)
            {
                popupMenu.setEnabled(true);
                dismissStartPanel();
                currentTile.rect.anchorPoint(3);
                Equipment selected = ((CardSprite)currentTile).getCard();
                // The refine preview item opens no popup, and clearing lastTile makes the next tap
                // on it count as a first tap again.
                if(selected == refineItem)
                {
                    dismissStartPanel();
                    popupMenu.setEnabled(false);
                    lastTile = null;
                } else
                if(selected.getSetBonus() == 1000)
                {
                    popupMenu.layout("净化", currentTile);
                } else
                {
                    // The popup labels, joined with "|", match the strings onTouch compares
                    // against. Kind 1 also offers "设置" for skill slot assignment, which the key
                    // menu does not.
                    switch(((CardSprite)currentTile).getCard().getKind())
                    {
                    case 1:
                        if(selected.getTemplateId() == GameData.categoryTable[GameCanvas.selectedItem][1])
                        {
                            popupMenu.layout("出售", currentTile);
                            break;
                        }
                        popupMenu.layout("使用|设置|出售", currentTile);
                        break;

                    case 3:
                    case 4:
                    case 8:
                        popupMenu.layout("出售", currentTile);
                        break;

                    case 9:
                        popupMenu.layout("开启|出售", currentTile);
                        break;

                    // As in the key menu, tradeMode 10000 removes the sale label. Only unequipped
                    // kind-10 items get "对比" for the compare view.
                    case 10:
                        if(GameCanvas.tradeMode == 10000)
                        {
                            if(Equipment.isEquippedIn(GameCanvas.player, selected))
                            {
                                if(columnIndex == 1)
                                {
                                    popupMenu.layout("卸下", currentTile);
                                    break;
                                }
                                popupMenu.layout("卸下", currentTile);
                                break;
                            }
                            popupMenu.layout("装备", currentTile);
                            break;
                        }
                        if(Equipment.isEquippedIn(GameCanvas.player, selected))
                        {
                            if(columnIndex == 1)
                            {
                                popupMenu.layout("卸下", currentTile);
                                break;
                            }
                            popupMenu.layout("卸下|出售", currentTile);
                            break;
                        }
                        popupMenu.layout("装备|出售|对比", currentTile);
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }
}
