/*
 * Shows a shop grid of 4 rows by 5 cards, built from the item tables for ItemData.stageId, and
 * takes the player from selection through the buy menu and quantity panel to a purchase. A first
 * tap on a card shows its text in the start panel and frames the card with infoPanel. A second tap
 * on that same card opens optionMenu, whose "购买" button opens the quantity panel, and confirm
 * passes the chosen count to app.player.Sprite.buy. The static itemTable and the static panel
 * widgets are shared state: SellScreen clears and refills the same table, and initGame builds the
 * widgets, so it runs from the constructor before any touch or draw. onTouch routes each touch by
 * which layer is open, checking the quantity panel first, then the option menu, then the exit
 * button, then the grid.
 */
package app.screen2;

import app.Assets;
import app.GameCanvas;
import app.GameUtil;
import app.sound.SoundManager;
import platform.ui.graphics.Graphics;
import com.app.map.CardSprite;
import com.app.map.FrameSprite;
import com.app.map.HudSprite;
import com.app.map.OptionBar;
import com.app.map.PagedGrid;
import com.app.map.Sprite;
import com.app.map.TextBlock;
import com.app.map.TextLabel;
import com.engine.sprite.AnimationData;
import com.engine.sprite.AnimData;
import com.game.buff.Equipment;
import com.game.buff.GameData;
import com.game.dialog.ItemData;

import java.util.Hashtable;

public final class PurchaseScreen extends BoardController {
   static HudSprite cancelButton;
   static HudSprite confirmButton;
   static FrameSprite countPanel;
   static TextLabel countText;
   static TextLabel totalText;
   static HudSprite decreaseButton;
   static HudSprite increaseButton;
   /**
    * Keyed by String.valueOf(getKey()), so two items with the same key keep only the one put last.
    * It is shared with SellScreen, which clears and refills it from its own loadItems.
    */
   public static Hashtable itemTable;
   static FrameSprite buyLabelPanel;
   static TextLabel coinLabel;
   static HudSprite exitButton;
   static TextBlock sheet;
   OptionBar optionMenu;
   FrameSprite infoPanel;
   /**
    * Number of items to buy, kept within 1..99 by the wrap-around in onTouch and reset to 1 each
    * time the quantity panel opens.
    */
   int quantity = 1;
   int unitPrice = 0;

   /**
    * Drives the two-tap selection. lastTile remembers the card whose text is showing: a tap on a
    * different card replaces that text, and a tap on lastTile again opens the buy menu. Passing
    * null hides infoPanel, the start panel and the menu, and forgets lastTile.
    */
   private void selectItem(Sprite tile) {
      this.currentTile = tile;
      if(tile == null) {
         this.infoPanel.setActive(false);
         this.dismissStartPanel();
         this.optionMenu.setEnabled(false);
         this.lastTile = null;
      } else {
         // Non-card tiles and empty cards reset the selection. clearSelection calls
         // selectItem(null), which leaves currentTile and lastTile both null, so both later
         // branches are skipped and the method ends with nothing selected.
         if(tile.getKind() != 4 || tile.getKind() == 4 && ((CardSprite)tile).getCard() == null) {
            this.infoPanel.setActive(false);
            this.clearSelection();
         }

         // lastTile is only ever set to a card holding an item. A first tap on card A therefore
         // lands here and shows its text, and a second tap on A takes the else branch.
         if(this.currentTile != this.lastTile) {
            if(this.currentTile != null && this.currentTile.getKind() == 4 && ((CardSprite)this.currentTile).getCard() != null) {
               this.infoPanel.setActive(true);
               this.infoPanel.rect.copyFrom(this.currentTile.rect);
               this.lastTile = this.currentTile;
               this.dismissStartPanel();
               // The info popup is anchored at the corner that anchorPoint(3) returns for the
               // tapped card.
               short[] corners = this.currentTile.rect.anchorPoint(3);
               this.startPanel.showAtItem(((CardSprite)this.currentTile).getCard().buildBuyText(), corners[0], corners[1], ((CardSprite)this.currentTile).getCard());
            }
         } else if(this.currentTile != null) {
            // second tap on the same card opens the buy menu
            this.infoPanel.setActive(true);
            this.infoPanel.rect.copyFrom(this.currentTile.rect);
            this.dismissStartPanel();
            if(this.currentTile != null && this.currentTile.getKind() == 4 && ((CardSprite)this.currentTile).getCard() != null) {
               this.optionMenu.setEnabled(true);
               this.dismissStartPanel();
               this.currentTile.rect.anchorPoint(3);
               ((CardSprite)this.currentTile).getCard();
               // onTouch compares the tapped button's label against this same string to open the
               // quantity panel, so the two must stay equal.
               this.optionMenu.layout("购买", this.currentTile);
            }
         }
      }

   }

   /**
    * Shows or hides all seven quantity-panel widgets together, after closing the pause, help and
    * start panels. Showing requires currentTile to be a CardSprite holding an item, because it
    * reads that item's buy price. The count resets to 1, so the total starts at one unit price.
    */
   private void setPurchaseMode(boolean show) {
      this.closePausePanel();
      this.closeHelpPanel();
      this.dismissStartPanel();
      countPanel.setActive(show);
      countText.setActive(show);
      totalText.setActive(show);
      decreaseButton.setActive(show);
      increaseButton.setActive(show);
      cancelButton.setActive(show);
      confirmButton.setActive(show);
      if(show) {
         this.quantity = 1;
         countText.setText(String.valueOf(this.quantity));
         this.unitPrice = ((CardSprite)this.currentTile).getCard().getBuyPrice();
         totalText.setText(String.valueOf(this.unitPrice));
      }

   }

   private void clearSelection() {
      this.optionMenu.setEnabled(false);
      this.selectItem(null);
   }

   public PurchaseScreen() {
      // Only the first PurchaseScreen or SellScreen to be built allocates the table, with an
      // initial capacity of 40. Later instances reuse it.
      if(itemTable == null) {
         itemTable = new Hashtable(40);
      }

      this.initGame();
   }

   @Override
   public final void initGame() {
      super.initGame();
      this.columns = new PagedGrid[1];
      this.columns[0] = new PagedGrid(0, 5, 4, 15);
      buyLabelPanel = (FrameSprite)this.columns[0].addExtra(new FrameSprite(15, 1));
      buyLabelPanel.setSpriteFrame(1);
      coinLabel = (TextLabel)this.columns[0].addExtra(new TextLabel(15, 10, GameCanvas.numberFont, Integer.toString(GameCanvas.player.stats[14]), 2));
      exitButton = (HudSprite)this.columns[0].addExtra(new HudSprite(15, 12, (byte)0));
      exitButton.setPressSound(SoundManager.SFX_BUTTON);
      this.columns[0].sortEnabled = false;

      for(int row = 0; row < 4; ++row) {
         for(int col = 0; col < 5; ++col) {
            CardSprite card = (CardSprite)this.columns[0].setCell(new CardSprite(15, 9, (Equipment)null), row, col);
            // Cells are placed from cell [0][0] in whole cell widths and heights. For example, row
            // 1, col 2 sits at left + 2 × width and top + 1 × height.
            this.columns[0].cells[row][col].setPosition(this.columns[0].cells[0][0].rect.getLeft() + this.columns[0].cells[0][0].rect.getWidth() * col, this.columns[0].cells[0][0].rect.getTop() + this.columns[0].cells[0][0].rect.getHeight() * row);
            card.showOverlay = false;
         }
      }

      this.columns[0].layoutCells();
      // Rebuilds the shared table for the current stage. Each loop is skipped when its array is
      // null, shorter than stageId + 1, or holds null for that stage. Effects are created as type
      // 0 and links as type 1, each with stats[10] set to 1. A link whose key matches an effect's
      // key replaces that effect.
      itemTable.clear();
      int index;
      if(GameData.itemEffects != null && GameData.itemEffects.length - 1 >= ItemData.stageId && GameData.itemEffects[ItemData.stageId] != null) {
         for(index = 0; index < GameData.itemEffects[ItemData.stageId].length; ++index) {
            Equipment item = Equipment.createTypedItem((byte)0, GameData.itemEffects[ItemData.stageId][index]);
            item.stats[10] = (short)1;
            itemTable.put(String.valueOf(item.getKey()), item);
         }
      }

      if(GameData.itemLinks != null && GameData.itemLinks.length - 1 >= ItemData.stageId && GameData.itemLinks[ItemData.stageId] != null) {
         for(index = 0; index < GameData.itemLinks[ItemData.stageId].length; ++index) {
            Equipment item = Equipment.createTypedItem((byte)1, GameData.itemLinks[ItemData.stageId][index]);
            item.stats[10] = (short)1;
            itemTable.put(String.valueOf(item.getKey()), item);
         }
      }

      this.columns[0].setItemsFromTable(itemTable, false, false);
      this.columns[0].setScrollbar(15, 11, "scrollbar");
      // Before any touch, currentTile starts on the grid cell at the current page row and column.
      this.currentTile = this.columns[this.columnIndex].cells[this.columns[this.columnIndex].pageRow][this.columns[this.columnIndex].pageColumn];
      // The quantity-panel widgets are created hidden, and setPurchaseMode later toggles them all
      // at once.
      countPanel = new FrameSprite(15, 2);
      countText = new TextLabel(15, 3, GameCanvas.numberFont, 2);
      totalText = new TextLabel(15, 4, GameCanvas.numberFont, 2);
      countPanel.setActive(false);
      countText.setActive(false);
      totalText.setActive(false);
      decreaseButton = new HudSprite(15, 5, (byte)0);
      increaseButton = new HudSprite(15, 6, (byte)0);
      cancelButton = new HudSprite(15, 8, (byte)0);
      confirmButton = new HudSprite(15, 7, (byte)0);
      decreaseButton.setActive(false);
      increaseButton.setActive(false);
      cancelButton.setActive(false);
      confirmButton.setActive(false);
      decreaseButton.setPressSound(SoundManager.SFX_BUTTON);
      increaseButton.setPressSound(SoundManager.SFX_BUTTON);
      cancelButton.setPressSound(SoundManager.SFX_BUTTON);
      confirmButton.setPressSound(SoundManager.SFX_BUTTON);
      this.optionMenu = new OptionBar(GameCanvas.font);
      this.optionMenu.setEnabled(false);
      this.infoPanel = new FrameSprite(3, 21, 33);
      this.infoPanel.setActive(false);
   }

   @Override
   public final void onTouch(int x, int y, byte action) {
      // While the quantity panel is open, every touch goes to its four buttons and to nothing
      // beneath them. Each button acts only on action 1, and the four checks are independent
      // rather than exclusive.
      if(countPanel.isActive()) {
         Equipment item;
         if(decreaseButton.contains(x, y, action) && action == 1) {
            item = ((CardSprite)this.currentTile).getCard();
            --this.quantity;
            // Wraps downward: at quantity 1 a decrease gives 0, which becomes 99. The total is
            // recomputed from the item's buy price, so a price of 30 at quantity 99 shows 2970.
            if(this.quantity <= 0) {
               this.quantity = 99;
            }

            countText.setText(Integer.toString(this.quantity));
            TextLabel label = totalText;
            int count = this.quantity;
            label.setText(Integer.toString(item.getBuyPrice() * count));
         }

         if(increaseButton.contains(x, y, action) && action == 1) {
            item = ((CardSprite)this.currentTile).getCard();
            ++this.quantity;
            // Wraps upward: 99 + 1 becomes 1, so the count cycles through 1..99 in both
            // directions.
            if(this.quantity > 99) {
               this.quantity = 1;
            }

            countText.setText(Integer.toString(this.quantity));
            TextLabel label = totalText;
            int count = this.quantity;
            label.setText(Integer.toString(item.getBuyPrice() * count));
         }

         if(cancelButton.contains(x, y, action) && action == 1) {
            this.setPurchaseMode(false);
            this.clearSelection();
         }

         if(confirmButton.contains(x, y, action) && action == 1) {
            // Any result other than buyOk is reported as not enough coins. The coin label is
            // refreshed only on success, and the panel closes either way.
            if(app.player.Sprite.buy(GameCanvas.player, item = ((CardSprite)this.currentTile).getCard(), this.quantity) == app.player.Sprite.buyOk) {
               coinLabel.setText(Integer.toString(GameCanvas.player.stats[14]));
               GameCanvas.showMessage("物品购买成功");
            } else {
               GameCanvas.showMessage("金币不足");
            }

            this.setPurchaseMode(false);
            this.clearSelection();
         }
      } else {
         int buttonIndex;
         // With the option menu open, only action 1 has any effect. A hit on "购买" opens the
         // quantity panel. A hit on any other label, a button with a null label, or a miss closes
         // the menu and clears the selection.
         if(this.optionMenu.isEnabled()) {
            buttonIndex = this.optionMenu.hitButton(x, y, action);
            if(action == 1) {
               if(buttonIndex >= 0) {
                  String buttonLabel = this.optionMenu.buttons[buttonIndex].getLabel();
                  if(buttonLabel == null) {
                     this.optionMenu.setEnabled(false);
                     this.selectItem(null);
                     return;
                  }

                  if(!buttonLabel.equals("购买")) {
                     this.clearSelection();
                     return;
                  }

                  this.setPurchaseMode(true);
                  return;
               }

               this.optionMenu.setEnabled(false);
               this.selectItem(null);
               return;
            }
         } else if(exitButton.contains(x, y, action) && action == 1) {
            GameCanvas.gotoScreen(101);
         } else {
            // When the grid handles the touch itself, the selection is dropped, but the bounds
            // check below still runs for the same touch.
            if(this.columns[0].handleTouch(x, y, action)) {
               this.clearSelection();
            }

            if(this.columns[0].bounds.contains(x, y)) {
               // Cards are selected on action 0 only. touched.contains runs before selectItem so
               // the cell also receives the touch.
               if(action == 0) {
                  Sprite touched;
                  if(null != (touched = this.columns[0].cellAt(x, y))) {
                     touched.contains(x, y, action);
                  }

                  this.selectItem(touched);
                  GameCanvas.blockInput();
                  return;
               }
            } else {
               this.clearSelection();
               return;
            }
         }
      }

   }

   @Override
   public final void drawColumns(Graphics g) {
      // draw the canvas with the UI animation set, then restore the previous set
      AnimationData[] savedAnims = AnimData.activeSet;
      AnimData.activeSet = Assets.uiAnims;
      GameCanvas.drawScene(g);
      AnimData.activeSet = savedAnims;
      super.drawColumns(g);
      this.infoPanel.draw(g);
      this.drawOverlays(g);
      // The full-screen fill is drawn after the grid, info frame and overlays but before the menu
      // buttons, so the buttons sit on top of it.
      if(this.optionMenu.isEnabled()) {
         GameUtil.fillRect(g, 0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT, -2063597568);
      }

      this.optionMenu.drawButtons(g);
      // The quantity-panel widgets are drawn last, so they appear above the menu and the grid.
      countPanel.draw(g);
      countText.draw(g);
      totalText.draw(g);
      decreaseButton.draw(g);
      increaseButton.draw(g);
      cancelButton.draw(g);
      confirmButton.draw(g);
   }

   /**
    * After the base release, drops six of the static widget references. The buttons and exitButton
    * keep theirs until the next initGame assigns new ones.
    */
   @Override
   public final void releaseColumns() {
      super.releaseColumns();
      buyLabelPanel = null;
      sheet = null;
      coinLabel = null;
      countPanel = null;
      countText = null;
      totalText = null;
   }

   @Override
   public final void update() {
      super.update();
   }
}
