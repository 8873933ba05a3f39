/*
 * Shows the current stage's name and up to three tabs, each linked to a group of columns in
 * StageData.stageTable, and opens a modal dialog with three options when an enabled tab is
 * pressed. initGame decides how many tabs to enable from the stage's quests that have progress,
 * and fills in the labels and count sprites of the enabled tabs. While the dialog is visible,
 * onTouch handles only the dialog's buttons. Pressing a tab stores its index in
 * GameCanvas.stageTab, and a later option press reads it to pick the item id, set the purchase
 * globals and switch to screen 4.
 */
package app.screen2;

import app.Assets;
import app.GameCanvas;
import app.GameUtil;
import app.screen.Camera;
import app.player.StageData;
import app.input.Input;
import app.sound.SoundManager;

import com.engine.sprite.AnimationData;
import com.engine.sprite.AnimData;
import com.app.map.FrameSprite;
import com.app.map.HudData;
import com.app.map.HudSprite;
import com.app.map.PagedGrid;
import com.app.map.TextBlock;
import com.game.dialog.ItemData;
import com.game.dialog.QuestTask;

import platform.ui.graphics.Graphics;

// 关卡面板：三个标签页，点击后弹出选项对话框
public final class StagePanel extends BoardController {
    /**
     * Not part of the grid, so drawColumns draws it and onTouch tests it directly.
     */
    HudSprite closeButton;
    /**
     * Its active flag serves as the modal state; onTouch ignores the tabs and close button while
     * it is set.
     */
    FrameSprite dialog;
    HudSprite option1Button;
    HudSprite option2Button;
    HudSprite option3Button;
    HudSprite dialogCloseButton;

    public HudSprite tab1Button;
    public HudSprite tab2Button;
    public HudSprite tab3Button;

    public TextBlock titleText;
    public TextBlock tab1Label;
    public TextBlock tab2Label;
    public TextBlock tab3Label;

    /**
     * Each count sprite is switched on and off together with its tab by setTabState.
     */
    public FrameSprite count1;
    public FrameSprite count2;
    public FrameSprite count3;
    /**
     * These stay null unless the matching quest has progress, is not at 100, and has category 0.
     */
    public FrameSprite bonus1;
    public FrameSprite bonus2;
    public FrameSprite bonus3;
    public int selectedTab;
    public int pendingCount;

    public StagePanel() {
        this.bonus1 = null;
        this.bonus2 = null;
        this.bonus3 = null;
        this.pendingCount = 0;
        this.initGame();
    }

    /**
     * n is 1-based (1 to 3); any other value does nothing.
     */
    private void setTabState(final int n, final boolean b) {
        switch (n) {
            case 1: {
                this.tab1Button.setActive(b);
                this.count1.setActive(b);
                break;
            }
            case 2: {
                this.tab2Button.setActive(b);
                this.count2.setActive(b);
                break;
            }
            case 3: {
                this.tab3Button.setActive(b);
                this.count3.setActive(b);
                break;
            }
        }
    }

    /**
     * The dialog frame and its four buttons are always shown or hidden together.
     */
    private void setDialogVisible(final boolean active) {
        this.dialog.setActive(active);
        this.option1Button.setActive(active);
        this.option2Button.setActive(active);
        this.option3Button.setActive(active);
        this.dialogCloseButton.setActive(active);
    }


    @Override
    public final void initGame() {
        super.initGame();
        (this.columns = new PagedGrid[1])[0] = new PagedGrid(0, 1, 3, 11);
        this.columns[0].addExtra(new FrameSprite(36, 1));
        this.tab1Button = (HudSprite) this.columns[0].setCell(new HudSprite(36, 3, (byte) 0), 0, 0);
        this.tab2Button = (HudSprite) this.columns[0].setCell(new HudSprite(36, 4, (byte) 0), 1, 0);
        this.tab3Button = (HudSprite) this.columns[0].setCell(new HudSprite(36, 5, (byte) 0), 2, 0);
        this.tab1Button.setPressSound(SoundManager.SFX_BUTTON);
        this.tab2Button.setPressSound(SoundManager.SFX_BUTTON);
        this.tab3Button.setPressSound(SoundManager.SFX_BUTTON);
        this.titleText = new TextBlock(36, 2);
        this.tab1Label = new TextBlock(36, 9);
        this.tab2Label = new TextBlock(36, 10);
        this.tab3Label = new TextBlock(36, 11);
        (this.count1 = new FrameSprite(36, 6)).setSpriteFrame(1);
        (this.count2 = new FrameSprite(36, 7)).setSpriteFrame(1);
        (this.count3 = new FrameSprite(36, 8)).setSpriteFrame(1);
        this.dialog = new FrameSprite(40, 1);
        (this.option1Button = new HudSprite(40, 2, (byte) 0)).setPressSound(SoundManager.SFX_BUTTON);
        (this.option2Button = new HudSprite(40, 4, (byte) 0)).setPressSound(SoundManager.SFX_BUTTON);
        (this.option3Button = new HudSprite(40, 3, (byte) 0)).setPressSound(SoundManager.SFX_BUTTON);
        (this.dialogCloseButton = new HudSprite(40, 5, (byte) 0)).setPressSound(SoundManager.SFX_BUTTON);
        // The dialog starts hidden, so the first touches go to the tabs.
        this.setDialogVisible(false);
        (this.closeButton = new HudSprite(1, 15, (byte) 0)).setPressSound(SoundManager.SFX_BUTTON);
        // Without stage data, no title, labels or quest markers are set, and no tab state is
        // changed here.
        if (StageData.hasStageData) {
            final int gemCount = StageData.stageTable[StageData.currentStage][4];
            this.titleText.setText(Assets.labels[StageData.stageTable[StageData.currentStage][0]]);
            // Columns 8, 14 and 20 hold the quest ids of tabs 1 to 3, and -1 means the tab has no
            // quest. Each group of six columns from column 6 also holds the label at offset 0 and
            // the option item id at offset 3.
            final int questIdA = StageData.stageTable[StageData.currentStage][8];
            final int questIdB = StageData.stageTable[StageData.currentStage][14];
            final int questIdC = StageData.stageTable[StageData.currentStage][20];
            int tabCount = 0;
            // A quest counts toward tabCount only if its progress is above zero.
            if (questIdA != -1 && QuestTask.tasks[questIdA].progress > 0) {
                // The bonus marker is created only for a counted quest whose progress is not 100
                // and whose category is 0.
                if (QuestTask.tasks[questIdA].progress != 100 && QuestTask.tasks[questIdA].category == 0) {
                    this.bonus1 = new FrameSprite(36, 12);
                }
                ++tabCount;
            }
            if (questIdB != -1 && QuestTask.tasks[questIdB].progress > 0) {
                if (QuestTask.tasks[questIdB].progress != 100 && QuestTask.tasks[questIdB].category == 0) {
                    this.bonus2 = new FrameSprite(36, 13);
                }
                ++tabCount;
            }
            if (questIdC != -1 && QuestTask.tasks[questIdC].progress > 0) {
                if (QuestTask.tasks[questIdC].progress != 100 && QuestTask.tasks[questIdC].category == 0) {
                    this.bonus3 = new FrameSprite(36, 14);
                }
                ++tabCount;
            }
            // Both branches give tabCount, and tabs are enabled from the first upward by that
            // count. For example, if quests A and C qualify, tabCount is 2, so tabs 1 and 2 are
            // enabled and tab 3 is not.
            switch (gemCount == tabCount ? gemCount : tabCount) {
                case 0: {
                    this.setTabState(1, false);
                    this.setTabState(2, false);
                    this.setTabState(3, false);
                    break;
                }
                case 1: {
                    this.setTabState(1, true);
                    this.setTabState(2, false);
                    this.setTabState(3, false);
                    break;
                }
                case 2: {
                    this.setTabState(1, true);
                    this.setTabState(2, true);
                    this.setTabState(3, false);
                    break;
                }
                case 3: {
                    this.setTabState(1, true);
                    this.setTabState(2, true);
                    this.setTabState(3, true);
                    break;
                }
            }
            // Labels (columns 6, 12, 18) and count image modes (columns 24, 25, 26) are set only
            // for enabled tabs.
            if (this.tab1Button.isActive()) {
                this.tab1Label.setText(Assets.labels[StageData.stageTable[StageData.currentStage][6]]);
                this.count1.setImageMode(StageData.stageTable[StageData.currentStage][24]);
            }
            if (this.tab2Button.isActive()) {
                this.tab2Label.setText(Assets.labels[StageData.stageTable[StageData.currentStage][12]]);
                this.count2.setImageMode(StageData.stageTable[StageData.currentStage][25]);
            }
            if (this.tab3Button.isActive()) {
                this.tab3Label.setText(Assets.labels[StageData.stageTable[StageData.currentStage][18]]);
                this.count3.setImageMode(StageData.stageTable[StageData.currentStage][26]);
            }
        }
        this.columns[0].layoutCells();
        // The selection is reset on every init.
        this.selectedTab = 0;
        // currentTile is read after layoutCells, from the grid's current page row and column.
        this.currentTile = this.columns[this.columnIndex].cells[this.columns[this.columnIndex].pageRow][this.columns[this.columnIndex].pageColumn];
    }

    @Override
    public final void onTouch(final int n, final int n2, final byte b) {
        // Default item column for stageTab 0, replaced by 15 for tab 1 and 21 for tab 2. For
        // example, after pressing tab 2 the option reads column 15 of the current stage row.
        int n3 = 9;
        // While the dialog is up, only its four buttons respond, and a touch outside them is
        // ignored.
        if (this.dialog.isActive()) {
            if (this.option1Button.contains(n, n2, b)) {
                if (b == 1) {
                    // With player stat 14 below 200, the notifier gets event 12 and no purchase
                    // starts.
                    if (GameCanvas.player.stats[14] < 200) {
                        GameCanvas.notifier.dispatch((byte)12);
                    } else {
                        final int pageRow = this.columns[0].pageRow;
                        switch (GameCanvas.stageTab) {
                            case 1: {
                                n3 = 15;
                                break;
                            }
                            case 2: {
                                n3 = 21;
                                break;
                            }
                        }
                        final int itemId = StageData.stageTable[StageData.currentStage][n3];
                        // An item id of -1 leaves the dialog open and changes nothing.
                        if (itemId != -1) {
                            GameCanvas.purchasing = true;
                            // pickIndex records which option was chosen: 0, 1 and 2 for options 1
                            // to 3.
                            GameCanvas.pickIndex = 0;
                            ItemData.itemIds[1] = (short)itemId;
                            // After the screen switch, HudData is reset, the map renderer selects
                            // at the camera scroll position, and the loadPending and busy flags
                            // are cleared.
                            GameCanvas.gotoScreen(4);
                            HudData.reset();
                            GameCanvas.mapRenderer.select(Camera.scrollX, Camera.scrollY, true);
                            GameCanvas.loadPending = false;
                            GameCanvas.busy = false;
                        }
                    }
                }
            } else if (this.option2Button.contains(n, n2, b)) {
                if (b == 1) {
                    if (GameCanvas.player.stats[14] < 200) {
                        GameCanvas.notifier.dispatch((byte)12);
                    } else {
                        final int pageRow2 = this.columns[0].pageRow;
                        switch (GameCanvas.stageTab) {
                            case 1: {
                                n3 = 15;
                                break;
                            }
                            case 2: {
                                n3 = 21;
                                break;
                            }
                        }
                        final int itemId2 = StageData.stageTable[StageData.currentStage][n3];
                        if (itemId2 != -1) {
                            GameCanvas.purchasing = true;
                            GameCanvas.pickIndex = 1;
                            ItemData.itemIds[1] = (short)itemId2;
                            GameCanvas.gotoScreen(4);
                            HudData.reset();
                            GameCanvas.mapRenderer.select(Camera.scrollX, Camera.scrollY, true);
                            GameCanvas.loadPending = false;
                            GameCanvas.busy = false;
                        }
                    }
                }
            } else if (this.option3Button.contains(n, n2, b)) {
                if (b == 1) {
                    if (GameCanvas.player.stats[14] < 200) {
                        GameCanvas.notifier.dispatch((byte)12);
                    } else {
                        final int pageRow3 = this.columns[0].pageRow;
                        switch (GameCanvas.stageTab) {
                            case 1: {
                                n3 = 15;
                                break;
                            }
                            case 2: {
                                n3 = 21;
                                break;
                            }
                        }
                        final int itemId3 = StageData.stageTable[StageData.currentStage][n3];
                        if (itemId3 != -1) {
                            GameCanvas.purchasing = true;
                            GameCanvas.pickIndex = 2;
                            ItemData.itemIds[1] = (short)itemId3;
                            GameCanvas.gotoScreen(4);
                            HudData.reset();
                            GameCanvas.mapRenderer.select(Camera.scrollX, Camera.scrollY, true);
                            GameCanvas.loadPending = false;
                            GameCanvas.busy = false;
                        }
                    }
                }
            } else if (this.dialogCloseButton.contains(n, n2, b)) {
                if (b == 1) {
                    this.setDialogVisible(false);
                }
            }
        } else if (this.tab1Button.isActive() && this.tab1Button.contains(n, n2, b)) {
            if (b == 1) {
                // The tab index is stored globally because the option handlers read
                // GameCanvas.stageTab, not this panel's fields.
                GameCanvas.stageTab = 0;
                final byte[][] tabTable = GameCanvas.tabTable;
                final int tabCount = GameCanvas.tabCount;
                final int stageTab = GameCanvas.stageTab;
                this.selectedTab = 0;
                this.setDialogVisible(true);
            }
        } else if (this.tab2Button.isActive() && this.tab2Button.contains(n, n2, b)) {
            if (b == 1) {
                GameCanvas.stageTab = 1;
                final byte[][] tabTable2 = GameCanvas.tabTable;
                final int tabCount2 = GameCanvas.tabCount;
                final int stageTab2 = GameCanvas.stageTab;
                this.setDialogVisible(true);
            }
        } else if (this.tab3Button.isActive() && this.tab3Button.contains(n, n2, b)) {
            if (b == 1) {
                GameCanvas.stageTab = 2;
                final byte[][] tabTable3 = GameCanvas.tabTable;
                final int tabCount3 = GameCanvas.tabCount;
                final int stageTab3 = GameCanvas.stageTab;
                this.setDialogVisible(true);
            }
        } else if (this.closeButton.contains(n, n2, b)) {
            if (b == 1) {
                GameCanvas.gotoScreen(101);
            }
        }
    }

    @Override
    public final void drawColumns(final Graphics graphics) {
        // 临时切换动画表以绘制关卡背景
        final AnimationData[] draw = AnimData.activeSet;
        // drawScene reads AnimData.activeSet, so the stage animations are swapped in just for
        // that call. The previous table is restored before anything else draws.
        AnimData.activeSet = Assets.stageAnims;
        GameCanvas.drawScene(graphics);
        AnimData.activeSet = draw;
        // A full-screen fill covers the stage scene before the grid and labels are drawn on top.
        GameUtil.fillRect(graphics, 0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT, -2063597568);
        super.drawColumns(graphics);
        this.titleText.draw(graphics);
        this.tab1Label.draw(graphics);
        this.tab2Label.draw(graphics);
        this.tab3Label.draw(graphics);
        this.count1.draw(graphics);
        this.count2.draw(graphics);
        this.count3.draw(graphics);
        // Bonus markers are drawn only when initGame created them.
        if (this.bonus1 != null) {
            this.bonus1.draw(graphics);
        }
        if (this.bonus2 != null) {
            this.bonus2.draw(graphics);
        }
        if (this.bonus3 != null) {
            this.bonus3.draw(graphics);
        }
        this.drawOverlays(graphics);
        this.closeButton.draw(graphics);
        // The dialog and its buttons are drawn last, so they appear above the whole panel even
        // when hidden sprites are skipped.
        this.dialog.draw(graphics);
        this.option1Button.draw(graphics);
        this.option2Button.draw(graphics);
        this.option3Button.draw(graphics);
        this.dialogCloseButton.draw(graphics);
    }

    @Override
    public final void releaseColumns() {
        // Every text and frame field is released and set to null, so initGame must run again
        // before this panel is drawn. The bonus sprites are null-checked because they may never
        // have been created.
        super.releaseColumns();
        this.titleText.release();
        this.titleText = null;
        this.tab1Label.release();
        this.tab1Label = null;
        this.tab2Label.release();
        this.tab2Label = null;
        this.tab3Label.release();
        this.tab3Label = null;
        this.count1.release();
        this.count1 = null;
        this.count2.release();
        this.count2 = null;
        this.count3.release();
        this.count3 = null;
        if (this.bonus1 != null) {
            this.bonus1.release();
        }
        this.bonus1 = null;
        if (this.bonus2 != null) {
            this.bonus2.release();
        }
        this.bonus2 = null;
        if (this.bonus3 != null) {
            this.bonus3.release();
        }
        this.bonus3 = null;
    }

    @Override
    public final void update() {
        // The overlay updates before the base class update on every frame.
        GameCanvas.updateOverlay();
        super.update();
        if (this.columns != null && this.columns[0] != null && this.columns[0].pageRow != 0 && this.columns[0].pageRow != 1) {
            final int pageRow = this.columns[0].pageRow;
        }
        Input.isPressed(16384);
        // Key code 8192 leaves this panel for screen 4 whatever the dialog state is.
        if (Input.isPressed(8192)) {
            GameCanvas.gotoScreen(4);
        }
    }


}
