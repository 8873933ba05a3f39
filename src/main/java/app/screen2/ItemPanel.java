/*
 * Runs the bag screen: a column of tab buttons and a scrolling column of six text rows filled from
 * Effects.items, with a tooltip showing details for the touched row. initGame builds both columns
 * and is called by the constructor before any touch, draw or update. onTouch sends tab taps to
 * other screens and otherwise selects list rows, update handles keys, and drawColumns layers the
 * tooltip and close button over the grid.
 */
package app.screen2;

import app.Effects;
import app.GameCanvas;
import app.input.Input;
import app.sound.SoundManager;

import com.game.dialog.ItemData;
import com.app.map.FrameSprite;
import com.app.map.HudSprite;
import com.app.map.PagedGrid;
import com.app.map.Sprite;
import com.app.map.TextBlock;
import com.app.map.TooltipPanel;

import platform.ui.graphics.Graphics;

public final class ItemPanel extends BoardController {
    HudSprite statusButton;
    HudSprite equipButton;
    HudSprite skillButton;
    HudSprite forgeButton;
    HudSprite bagButton;
    HudSprite menuButton;
    HudSprite exitButton;
    public TooltipPanel detailPanel;
    FrameSprite[] slotButtons;
    FrameSprite closeButton;
    /**
     * Grid row whose details are shown, or -1 when none is selected.
     */
    int selectedIndex = -1;

    public ItemPanel() {
        initGame();
    }

    @Override
    public final void initGame() {
        // Clearing this keeps closeButton hidden, since drawColumns activates it only while the
        // flag is set.
        Effects.enabled = false;
        this.columns = new PagedGrid[2];
        this.columns[0] = new PagedGrid(0, 8, 1, 14);
        this.columns[1] = new PagedGrid(1, 1, 6, 0);
        this.columns[0].addExtra(new FrameSprite(32, 2));
        this.columns[0].addExtra(new FrameSprite(33, 1));
        this.statusButton = (HudSprite)this.columns[0].addCell(new HudSprite(0, 2, (byte)0));
        this.equipButton = (HudSprite)this.columns[0].addCell(new HudSprite(0, 3, (byte)0));
        this.skillButton = (HudSprite)this.columns[0].addCell(new HudSprite(0, 4, (byte)0));
        this.forgeButton = (HudSprite)this.columns[0].addCell(new HudSprite(1, 2, (byte)0));
        this.bagButton = (HudSprite)this.columns[0].addCell(new HudSprite(1, 3, (byte)0));
        // Frame 1 marks the bag tab as the current screen.
        this.bagButton.setFrame(1);
        this.menuButton = (HudSprite)this.columns[0].addCell(new HudSprite(1, 4, (byte)0));
        this.exitButton = (HudSprite)this.columns[0].addCell(new HudSprite(1, 15, (byte)0));
        this.exitButton.setPressSound(SoundManager.SFX_BUTTON);
        this.slotButtons = new FrameSprite[6];

        TextBlock firstBlock = (TextBlock)this.columns[1].setCell(new TextBlock(32, 3, null), 0, 0);
        // Each row gets a FrameSprite in column 0's extras that acts as its highlight, switched in
        // onTouch.
        this.slotButtons[0] = (FrameSprite)this.columns[0].addExtra(new FrameSprite(32, 3));
        this.slotButtons[0].setSpriteFrame(1);
        firstBlock.enableCentering();

        // stack each further row below the first one
        for(int row = 1; row < 6; ++row) {
            TextBlock block = (TextBlock)this.columns[1].setCell(new TextBlock(32, 3, null), row, 0);
            block.enableCentering();
            // Rows are spaced by their height plus 11: top + height*row + 2*row + 9*row. With a
            // height of 20, row 2 lands at top + 62.
            this.columns[1].cells[row][0].setPosition(this.columns[1].cells[0][0].rect.getLeft(),
                    this.columns[1].cells[0][0].rect.getTop() + this.columns[1].cells[0][0].rect.getHeight()
                    * row + (row << 1) + row * 9);
            this.slotButtons[row] = (FrameSprite)this.columns[0].addExtra(new FrameSprite(32, 3));
            // The highlight copies the row's rectangle after the row has been moved, so it covers
            // the placed row.
            this.slotButtons[row].rect.copyFrom(block.rect);
            this.slotButtons[row].setSpriteFrame(1);
        }

        this.columns[0].layoutCells();
        this.columns[1].layoutCells();
        this.columns[1].setItemsFromVector(Effects.items);
        this.currentTile = this.columns[this.columnIndex].cells
                [this.columns[this.columnIndex].pageRow][this.columns[this.columnIndex].pageColumn];
        this.columns[1].setScrollbar(32, 10, "scrollbar");
        this.detailPanel = new TooltipPanel(33, 2, 20);
        this.detailPanel.frameColor = 12625026;
        this.closeButton = new FrameSprite(33, 7);
        this.closeButton.setActive(false);
    }

    @Override
    public final void onTouch(int x, int y, byte action) {
        int i;
        // On action 0 the slot under the point shows frame 1 and every other slot frame 0, so at
        // most one is lit.
        if (action == 0) {
            for(i = 0; i < this.slotButtons.length; ++i) {
                if (this.slotButtons[i].rect.contains(x, y)) {
                    this.slotButtons[i].setFrameIndex(1);
                } else {
                    this.slotButtons[i].setFrameIndex(0);
                }
            }
        }

        // A tab switches screens only on action 1; on any other action the chain falls through to
        // the next check.
        if (this.statusButton.contains(x, y, action) && action == 1) {
            WindowManager.switchScreen(0);
        } else if (this.equipButton.contains(x, y, action) && action == 1) {
            WindowManager.switchScreen(1);
        } else if (this.skillButton.contains(x, y, action) && action == 1) {
            WindowManager.switchScreen(2);
        } else if (this.forgeButton.contains(x, y, action) && action == 1) {
            WindowManager.switchScreen(4);
        } else {
            // The bag tab leads nowhere from here, so its result is ignored and the touch goes on
            // to the remaining checks.
            this.bagButton.contains(x, y, action);
            if (this.menuButton.contains(x, y, action) && action == 1) {
                WindowManager.switchScreen(3);
            } else if (this.exitButton.contains(x, y, action) && action == 1) {
                GameCanvas.gotoScreen(101);
            } else {
                if (this.columns[1].handleTouch(x, y, action)) {
                    this.detailPanel.hide();
                }

                if (this.columns[1].bounds.contains(x, y)) {
                    if (action == 0) {
                        if (this.selectedIndex != -1) {
                            this.selectedIndex = -1;
                        }

                        // Empty space in the list dismisses every panel and forgets lastTile; a
                        // cell of kind 6 is a text row.
                        Sprite touched = this.columns[1].cellAt(x, y);
                        this.currentTile = touched;
                        if (touched == null) {
                            this.dismissStartPanel();
                            this.detailPanel.hide();
                            this.lastTile = null;
                            this.closeButton.setActive(false);
                        } else {
                            if (touched.getKind() == 6) {
                                if (touched.getKind() == 6 && ((TextBlock)touched).getText() == null) {
                                    this.detailPanel.hide();
                                } else {
                                    // gridRow becomes the selection, and the row text is passed to
                                    // Effects.getDetails to build the tooltip text.
                                    this.selectedIndex = touched.gridRow;
                                    String icon = Effects.getDetails(((TextBlock)this.currentTile).text);
                                    this.detailPanel.setText(icon);
                                }
                            } else {
                                this.detailPanel.hide();
                            }

                            GameCanvas.blockInput();
                        }
                    }
                } else if (action == 0) {
                    this.dismissStartPanel();
                    this.detailPanel.hide();
                    this.closeButton.setActive(false);
                }
            }
        }
    }

    @Override
    public final void drawColumns(Graphics g) {
        // Tooltip and close button are drawn last so they lie on top; the close button's active
        // state follows Effects.enabled each frame.
        super.drawColumns(g);
        this.drawOverlays(g);
        this.detailPanel.draw(g);
        if (Effects.enabled) {
            this.closeButton.setActive(true);
        } else {
            this.closeButton.setActive(false);
        }

        this.closeButton.draw(g);
    }

    @Override
    public final void releaseColumns() {
        super.releaseColumns();
    }

    @Override
    public final void update() {
        // The frame is skipped when key 8 or 4 is pressed while the focused cell exists and is not
        // of kind 5; otherwise the base update runs, then the shortcuts.
        if ((!Input.isPressed(8) && !Input.isPressed(4)) ||
                this.columns[this.columnIndex].cells
                [this.columns[this.columnIndex].pageRow][this.columns[this.columnIndex].pageColumn] == null
                || this.columns[this.columnIndex].cells
                [this.columns[this.columnIndex].pageRow][this.columns[this.columnIndex].pageColumn].getKind() == 5) {
            super.update();
            // Keys change screens only while column 0 is focused. Where key 8 leads depends on
            // ItemData.firstTabEnabled.
            if (Input.isPressed(4) && this.columnIndex == 0) {
                WindowManager.switchScreen(4);
            } else if (Input.isPressed(8) && this.columnIndex == 0) {
                if (ItemData.firstTabEnabled) {
                    WindowManager.switchScreen(0);
                } else {
                    WindowManager.switchScreen(3);
                }
            }
        }

    }
}
