/*
 * Shows four gift bundles, lets the player inspect one, and lets them claim it once its spend
 * threshold is met. A gift button calls showGiftDetails, which stores selectedIndex, builds the
 * tooltip text from that gift's four data records and enables the confirm button. Confirm compares
 * GameCanvas.giftPoints with a per-gift threshold and checks the GameCanvas.giftClaimed flag. If
 * both pass, grantGift adds the items to the player and saves the selected slot, and then the
 * claim flag is set and persisted. The banner shows the point total read once during initGame.
 */
package app.screen2;

import app.GameCanvas;
import app.player.Player;
import app.savedata.SaveManager;
import app.sound.SoundManager;

import com.game.buff.Equipment;
import com.game.buff.GameData;
import com.app.map.FrameSprite;
import com.app.map.HudSprite;
import com.app.map.PagedGrid;
import com.app.map.TextBlock;
import com.app.map.TooltipPanel;

import platform.ui.graphics.Graphics;

// 礼包界面：按消费值领取四档礼包
public final class GiftPanel extends BoardController {
    /**
     * The only control added with addCell; the gift and confirm buttons are added with addExtra.
     */
    HudSprite closeButton;
    HudSprite gift1Button;
    HudSprite gift2Button;
    HudSprite gift3Button;
    HudSprite gift4Button;
    public TooltipPanel textBox;
    public HudSprite confirmButton;
    public static TextBlock banner;
    public static FrameSprite backButton;
    /**
     * Index of the first data record. Gift n uses records itemBase + n*4 through itemBase + n*4 +
     * 3, so gift 1 with the base of 71 reads records 75 to 78.
     */
    public short itemBase;
    /**
     * A value of -1 means no gift has been shown yet; confirm then shows a message and grants
     * nothing.
     */
    public int selectedIndex;

    public GiftPanel() {
        this.itemBase = 71;
        this.selectedIndex = -1;
        // Every control is built here, so a new panel is ready to draw as soon as it is
        // constructed.
        this.initGame();
    }

    // 每个礼包由四条记录组成，每条记录最多四组（类型、编号、数量）
    private void grantGift(final int n) {
        // A negative index returns without adding items, showing a message or saving.
        if (n >= 0) {
            // Each of the gift's four consecutive records is mapped through getStageLevel to a row
            // of GameData.skillAux.
            final short stageLevel = GameData.getStageLevel(this.itemBase + n * 4);
            final short stageLevel2 = GameData.getStageLevel(this.itemBase + n * 4 + 1);
            final short stageLevel3 = GameData.getStageLevel(this.itemBase + n * 4 + 2);
            final short stageLevel4 = GameData.getStageLevel(this.itemBase + n * 4 + 3);
            // Record i selects which of the four rows the inner loop walks.
            for (int i = 0; i < 4; ++i) {
                short n2;
                if (i == 0) {
                    n2 = stageLevel;
                } else if (i == 1) {
                    n2 = stageLevel2;
                } else if (i == 2) {
                    n2 = stageLevel3;
                } else {
                    n2 = stageLevel4;
                }
                for (int j = 0; j < 4; ++j) {
                    // A row holds up to four triples of (type, id, count) at offsets j*3, j*3+1
                    // and j*3+2. A triple whose count is zero or negative is skipped.
                    if (GameData.skillAux[n2][j * 3 + 2] > 0) {
                        // Type 0 builds an item with type byte 0, and any other type value builds
                        // one with type byte 1.
                        if (GameData.skillAux[n2][j * 3] == 0) {
                            final Equipment typedItem = Equipment.createTypedItem((byte)0, GameData.skillAux[n2][j * 3 + 1]);
                            // One Equipment is created for each triple and then passed to
                            // Player.addItem count times.
                            for (int k = 0; k < GameData.skillAux[n2][j * 3 + 2]; ++k) {
                                Player.addItem(typedItem);
                            }
                        } else {
                            final Equipment typedItem2 = Equipment.createTypedItem((byte)1, GameData.skillAux[n2][j * 3 + 1]);
                            for (int l = 0; l < GameData.skillAux[n2][j * 3 + 2]; ++l) {
                                Player.addItem(typedItem2);
                            }
                        }
                    }
                }
            }
            GameCanvas.showMessage("恭喜您获得礼包");
            // The slot is saved only after every triple of all four records has been added.
            SaveManager.saveSlot(SaveSlotScreen.selectedSlot);
        }
    }

    /**
     * Builds the tooltip text for one gift and marks it as the pending choice. The text begins
     * with column 1 of skillTexts for the first record's row, then adds one entry per triple with
     * a positive count, read from the same skillAux rows that grantGift uses.
     */
    private void showGiftDetails(final int selectedIndex) {
        this.selectedIndex = selectedIndex;
        final short stageLevel = GameData.getStageLevel(this.itemBase + selectedIndex * 4);
        final short stageLevel2 = GameData.getStageLevel(this.itemBase + selectedIndex * 4 + 1);
        final short stageLevel3 = GameData.getStageLevel(this.itemBase + selectedIndex * 4 + 2);
        final short stageLevel4 = GameData.getStageLevel(this.itemBase + selectedIndex * 4 + 3);
        String s = GameData.skillTexts[stageLevel][1] + "|";
        int n = 0;
        for (int i = 0; i < 4; ++i) {
            short n2;
            if (i == 0) {
                n2 = stageLevel;
            } else if (i == 1) {
                n2 = stageLevel2;
            } else if (i == 2) {
                n2 = stageLevel3;
            } else {
                n2 = stageLevel4;
            }
            for (int j = 0; j < 4; ++j) {
                if (GameData.skillAux[n2][j * 3 + 2] > 0) {
                    // Entries are grouped in pairs by separators. For example, entries 0 and 1 go
                    // in with no separator, entry 2 is preceded by "|", entry 3 has none, and
                    // entry 4 gets another.
                    if (n % 2 == 0 && n != 0) {
                        s += "|";
                    }
                    // Type 0 entries take their icon and name from the skillStats and skillTexts
                    // tables, and other types from equipStats and equipTexts. Each entry ends with
                    // "*" and the count.
                    if (GameData.skillAux[n2][j * 3] == 0) {
                        s = s + "#2,26," + GameData.skillStats[GameData.skillAux[n2][j * 3 + 1]][0] + "#" + GameData.skillTexts[GameData.skillAux[n2][j * 3 + 1]][0] + "*" + GameData.skillAux[n2][j * 3 + 2];
                        ++n;
                    } else {
                        s = s + "#2,26," + GameData.equipStats[GameData.skillAux[n2][j * 3 + 1]][0] + "#" + GameData.equipTexts[GameData.skillAux[n2][j * 3 + 1]][0] + "*" + GameData.skillAux[n2][j * 3 + 2];
                        ++n;
                    }
                }
            }
        }
        this.textBox.setText(s);
        // Confirm becomes active only after some gift has been shown, which matches the -1 check
        // in onTouch.
        this.confirmButton.setActive(true);
    }

    @Override
    public final void initGame() {
        super.initGame();
        (this.columns = new PagedGrid[1])[0] = new PagedGrid(0, 1, 1, 13);
        this.columns[0].addExtra(new FrameSprite(50, 1));
        this.columns[0].addExtra(new FrameSprite(51, 4));
        // The third frame uses image mode 1 and sprite frame 1 in place of its defaults.
        final FrameSprite frame = (FrameSprite) this.columns[0].addExtra(new FrameSprite(51, 8));
        frame.setImageMode(1);
        frame.setSpriteFrame(1);
        this.closeButton = (HudSprite) this.columns[0].addCell(new HudSprite(1, 15, (byte) 0));
        this.closeButton.setPressSound(SoundManager.SFX_BUTTON);
        (this.gift1Button = (HudSprite) this.columns[0].addExtra(new HudSprite(50, 6, (byte) 0))).setPressSound(SoundManager.SFX_BUTTON);
        (this.gift2Button = (HudSprite) this.columns[0].addExtra(new HudSprite(50, 7, (byte) 0))).setPressSound(SoundManager.SFX_BUTTON);
        (this.gift3Button = (HudSprite) this.columns[0].addExtra(new HudSprite(50, 8, (byte) 0))).setPressSound(SoundManager.SFX_BUTTON);
        (this.gift4Button = (HudSprite) this.columns[0].addExtra(new HudSprite(50, 9, (byte) 0))).setPressSound(SoundManager.SFX_BUTTON);
        (this.textBox = new TooltipPanel(51, 9, 20)).borderColor = 12625026;
        (this.confirmButton = (HudSprite) this.columns[0].addExtra(new HudSprite(51, 7, (byte) 0))).setPressSound(SoundManager.SFX_BUTTON);
        // Confirm starts disabled and is enabled by showGiftDetails.
        this.confirmButton.setActive(false);
        this.columns[0].layoutCells();
        // currentTile is read from the grid after layoutCells, at the grid's current page row and
        // column.
        this.currentTile = this.columns[this.columnIndex].cells[this.columns[this.columnIndex].pageRow][this.columns[this.columnIndex].pageColumn];
        (GiftPanel.banner = new TextBlock(50, 11)).rect.setWidth(52);
        // banner and backButton are static, so each new panel replaces them. The point total is
        // turned into text once here and does not refresh while the panel is open.
        GiftPanel.banner.setText(new StringBuilder().append(GameCanvas.giftPoints).toString());
        (GiftPanel.backButton = new FrameSprite(50, 10)).setActive(true);
    }

    @Override
    public final void onTouch(final int n, final int n2, final byte b) {
        // Only touches with b == 1 act. Buttons are tested in order (close, four gifts, confirm),
        // and the first one that contains the point wins.
        if (this.closeButton.contains(n, n2, b) && b == 1) {
            GameCanvas.gotoScreen(39);
        } else if (this.gift1Button.contains(n, n2, b) && b == 1) {
            this.showGiftDetails(0);
        } else if (this.gift2Button.contains(n, n2, b) && b == 1) {
            this.showGiftDetails(1);
        } else if (this.gift3Button.contains(n, n2, b) && b == 1) {
            this.showGiftDetails(2);
        } else if (this.gift4Button.contains(n, n2, b) && b == 1) {
            this.showGiftDetails(3);
        } else if (this.confirmButton.contains(n, n2, b) && b == 1) {
            // This case is reached only if confirm is active while nothing has been selected.
            if (this.selectedIndex == -1) {
                GameCanvas.showMessage("未选择礼包");
            } else {
                // The thresholds for gifts 0 to 3 are 5, 7, 10 and 15 points. For example, 8
                // points can claim gifts 0 and 1 but not gift 2.
                switch (this.selectedIndex) {
                    case 0: {
                        if (GameCanvas.giftPoints >= 5) {
                            // The claim flag is set and persisted only after grantGift returns, so
                            // a claimed gift gets the already-claimed hint on later presses.
                            if (!GameCanvas.giftClaimed[this.selectedIndex]) {
                                this.grantGift(this.selectedIndex);
                                GameCanvas.giftClaimed[this.selectedIndex] = true;
                                GameCanvas.saveGiftState();
                                break;
                            }
                            GameCanvas.showHint("此礼包已经领取过了");
                            break;
                        } else {
                            GameCanvas.showHint("消费值未达到领取此礼包的条件");
                            break;
                        }
                    }
                    case 1: {
                        if (GameCanvas.giftPoints >= 7) {
                            if (!GameCanvas.giftClaimed[this.selectedIndex]) {
                                this.grantGift(this.selectedIndex);
                                GameCanvas.giftClaimed[this.selectedIndex] = true;
                                GameCanvas.saveGiftState();
                                break;
                            }
                            GameCanvas.showHint("此礼包已经领取过了");
                            break;
                        } else {
                            GameCanvas.showHint("消费值未达到领取此礼包的条件");
                            break;
                        }
                    }
                    case 2: {
                        if (GameCanvas.giftPoints >= 10) {
                            if (!GameCanvas.giftClaimed[this.selectedIndex]) {
                                this.grantGift(this.selectedIndex);
                                GameCanvas.giftClaimed[this.selectedIndex] = true;
                                GameCanvas.saveGiftState();
                                break;
                            }
                            GameCanvas.showHint("此礼包已经领取过了");
                            break;
                        } else {
                            GameCanvas.showHint("消费值未达到领取此礼包的条件");
                            break;
                        }
                    }
                    case 3: {
                        if (GameCanvas.giftPoints >= 15) {
                            if (!GameCanvas.giftClaimed[this.selectedIndex]) {
                                this.grantGift(this.selectedIndex);
                                GameCanvas.giftClaimed[this.selectedIndex] = true;
                                GameCanvas.saveGiftState();
                                break;
                            }
                            GameCanvas.showHint("此礼包已经领取过了");
                            break;
                        } else {
                            GameCanvas.showHint("消费值未达到领取此礼包的条件");
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void drawColumns(final Graphics graphics) {
        // textBox, backButton and banner are not in the grid, so they are drawn here after the
        // grid and overlays, which puts them on top.
        super.drawColumns(graphics);
        this.drawOverlays(graphics);
        this.textBox.draw(graphics);
        GiftPanel.backButton.draw(graphics);
        GiftPanel.banner.draw(graphics);
    }

    @Override
    public final void releaseColumns() {
        super.releaseColumns();
    }

    @Override
    public final void update() {
        super.update();
    }
}
