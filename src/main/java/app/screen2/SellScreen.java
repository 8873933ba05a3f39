/*
 * Lists items for the stage chosen by selectedIndex across three grids: a header with the coin
 * label and exit button, a category OptionList, and a card grid that loadItems fills through the
 * static PurchaseScreen.itemTable. A touch on the category list reloads the card grid for the
 * selected category and resets the selection. A first tap on a card shows its text, and a second
 * tap opens the quantity panel with no option menu in between. The panel widgets are statics built
 * by initGame, and while mainPanel is active onTouch sends touches to them ahead of everything
 * else.
 */
package app.screen2;

import app.GameCanvas;
import app.sound.SoundManager;
import platform.ui.graphics.Graphics;
import com.app.map.CardSprite;
import com.app.map.FrameSprite;
import com.app.map.HudSprite;
import com.app.map.OptionList;
import com.app.map.PagedGrid;
import com.app.map.Sprite;
import com.app.map.TextLabel;
import com.game.buff.Equipment;
import com.game.buff.GameData;

import java.util.Hashtable;

/**
 * Item screen with a category list and a 5×3 card grid. A second tap on a card opens the quantity
 * panel straight away, and confirm calls app.player.Sprite.buy.
 */
public final class SellScreen extends BoardController {
   HudSprite exitButton;
   FrameSprite infoPanel;
   OptionList itemList;
   /**
    * Refreshed from GameCanvas.player.stats[14] after a successful confirm.
    */
   public static TextLabel coinLabel;
   public final byte mainState = (byte)3;
   public final byte idleState = (byte)0;
   public final byte activeState = (byte)1;
   public final byte hoverState = (byte)1;
   public final byte maxRows = (byte)12;
   public final byte defaultTab = (byte)1;
   public final byte pageSize = (byte)1;
   public final byte iconSize = (byte)1;
   public final byte startIndex = (byte)0;
   public final byte columnCount = (byte)2;
   public final byte rowCount = (byte)5;
   public final byte gridSpacing = (byte)3;
   public final byte emptyState = (byte)0;
   /**
    * Passed to GameData.getStageLevel to pick which stage row of itemEffects and itemLinks
    * loadItems reads.
    */
   public byte selectedIndex = 69;
   /**
    * Number of items, wrapped within 1..99 in onTouch and reset to 1 whenever the panel opens.
    */
   int quantity = 1;
   int unitPrice = 0;
   static FrameSprite mainPanel;
   static TextLabel quantityLabel;
   static TextLabel totalLabel;
   static HudSprite decreaseButton;
   static HudSprite increaseButton;
   static HudSprite cancelButton;
   static HudSprite confirmButton;

   // categories 0..3 filter the items by type; any other value lists everything
   private void loadItems(int category) {
      PurchaseScreen.itemTable.clear();
      // When either array is non-null, it must have a non-null row at index stage, because the
      // loops index that row directly.
      short stage = GameData.getStageLevel(this.selectedIndex);
      int index;
      if(GameData.itemEffects != null) {
         for(index = 0; index < GameData.itemEffects[stage].length; ++index) {
            switch(category) {
            case 0:
               if(GameData.skillStats[GameData.itemEffects[stage][index]][8] != 1) {
                  continue;
               }
               break;
            case 1:
               if(GameData.skillStats[GameData.itemEffects[stage][index]][8] != 8) {
                  continue;
               }
               break;
            case 2:
               if(GameData.skillStats[GameData.itemEffects[stage][index]][8] != 4) {
                  continue;
               }
               break;
            case 3:
               if(GameData.skillStats[GameData.itemEffects[stage][index]][8] != 2 && GameData.skillStats[GameData.itemEffects[stage][index]][8] != 3) {
                  continue;
               }
            }

            // Kept items are built as in PurchaseScreen: type 0 for effects, type 1 for links, and
            // stats[10] set to 1. Because entries are keyed by getKey, a later item with the same
            // key overwrites an earlier one.
            Equipment item = Equipment.createTypedItem((byte)0, GameData.itemEffects[stage][index]);
            item.stats[10] = (short)1;
            PurchaseScreen.itemTable.put(String.valueOf(item.getKey()), item);
         }
      }

      if(GameData.itemLinks != null) {
         for(index = 0; index < GameData.itemLinks[stage].length; ++index) {
            switch(category) {
            case 0:
               if(GameData.equipStats[GameData.itemLinks[stage][index]][7] != 1) {
                  continue;
               }
               break;
            case 1:
               if(GameData.equipStats[GameData.itemLinks[stage][index]][7] != 8) {
                  continue;
               }
               break;
            case 2:
               if(GameData.equipStats[GameData.itemLinks[stage][index]][7] != 4) {
                  continue;
               }
               break;
            case 3:
               if(GameData.equipStats[GameData.itemLinks[stage][index]][7] != 2 && GameData.equipStats[GameData.itemLinks[stage][index]][7] != 3) {
                  continue;
               }
            }

            Equipment item = Equipment.createTypedItem((byte)1, GameData.itemLinks[stage][index]);
            item.stats[10] = (short)1;
            PurchaseScreen.itemTable.put(String.valueOf(item.getKey()), item);
         }
      }

      // Pushes the filtered table into the card grid. The second argument is true here, whereas
      // PurchaseScreen passes false.
      this.columns[2].setItemsFromTable(PurchaseScreen.itemTable, true, false);
   }

   /**
    * Follows the same two-tap rule as PurchaseScreen, with two differences: null leaves the
    * quantity panel alone, and a repeat tap opens the panel at once. A non-card or empty tile
    * hides the info and start panels but stays in currentTile. Since lastTile only ever holds a
    * card with an item, neither later branch runs for such a tile.
    */
   private void selectItem(Sprite tile) {
      this.currentTile = tile;
      if(tile == null) {
         this.infoPanel.setActive(false);
         this.dismissStartPanel();
         this.lastTile = null;
      } else {
         if(tile.getKind() != 4 || tile.getKind() == 4 && ((CardSprite)tile).getCard() == null) {
            this.infoPanel.setActive(false);
            this.dismissStartPanel();
         }

         if(this.currentTile != this.lastTile) {
            if(this.currentTile != null && this.currentTile.getKind() == 4 && ((CardSprite)this.currentTile).getCard() != null) {
               this.infoPanel.setActive(true);
               this.infoPanel.rect.copyFrom(this.currentTile.rect);
               this.lastTile = this.currentTile;
               this.dismissStartPanel();
               short[] corners = this.currentTile.rect.anchorPoint(3);
               this.startPanel.showAtItem(((CardSprite)this.currentTile).getCard().buildBuyText(), corners[0], corners[1], ((CardSprite)this.currentTile).getCard());
            }
         } else if(this.currentTile != null) {
            // second tap on the same card opens the quantity panel
            this.infoPanel.setActive(true);
            this.infoPanel.rect.copyFrom(this.currentTile.rect);
            this.dismissStartPanel();
            // setSellMode reads the card's buy price, which relies on lastTile having been set
            // only for a CardSprite with an item.
            this.setSellMode(true);
         }
      }

   }

   /**
    * Shows or hides the seven panel widgets together. Showing requires currentTile to be a card
    * holding an item, and starts the total at one unit price.
    */
   private void setSellMode(boolean show) {
      this.closePausePanel();
      this.closeHelpPanel();
      this.dismissStartPanel();
      mainPanel.setActive(show);
      quantityLabel.setActive(show);
      totalLabel.setActive(show);
      decreaseButton.setActive(show);
      increaseButton.setActive(show);
      cancelButton.setActive(show);
      confirmButton.setActive(show);
      if(show) {
         this.quantity = 1;
         quantityLabel.setText(String.valueOf(this.quantity));
         this.unitPrice = ((CardSprite)this.currentTile).getCard().getBuyPrice();
         totalLabel.setText(String.valueOf(this.unitPrice));
      }

   }

   public SellScreen() {
      this.initGame();
   }

   @Override
   public final void initGame() {
      // Creates the shared table with capacity 40 if no screen has created it yet.
      if(PurchaseScreen.itemTable == null) {
         PurchaseScreen.itemTable = new Hashtable(40);
      }

      PurchaseScreen.itemTable.clear();
      super.initGame();
      // Grid 0 holds the header sprites and the exit button, grid 1 the category list, and grid 2
      // the card grid of 5 columns by 3 rows.
      this.columns = new PagedGrid[3];
      this.columns[0] = new PagedGrid(0, 1, 1, 12);
      this.columns[1] = new PagedGrid(1, 1, 1, 0);
      this.columns[2] = new PagedGrid(2, 5, 3, 0);
      this.columns[0].addExtra(new FrameSprite(46, 1));
      this.columns[0].addExtra(new FrameSprite(47, 1));
      this.columns[0].addExtra(new FrameSprite(45, 1));
      coinLabel = (TextLabel)this.columns[0].addExtra(new TextLabel(45, 6, GameCanvas.numberFont, Integer.toString(GameCanvas.player.stats[14]), 2));
      this.exitButton = (HudSprite)this.columns[0].addCell(new HudSprite(45, 3, (byte)0));
      this.exitButton.setPressSound(SoundManager.SFX_BUTTON);
      this.itemList = (OptionList)this.columns[1].addCell(new OptionList(45, 2, 4, 63));
      this.columns[2].sortEnabled = false;

      for(int row = 0; row < 3; ++row) {
         for(int col = 0; col < 5; ++col) {
            CardSprite card = (CardSprite)this.columns[2].setCell(new CardSprite(45, 4, (Equipment)null), row, col);
            // Cells are offset from cell [0][0] in whole cell sizes, so row 2, col 4 sits at left
            // + 4 × width and top + 2 × height.
            this.columns[2].cells[row][col].setPosition(this.columns[2].cells[0][0].rect.getLeft() + this.columns[2].cells[0][0].rect.getWidth() * col, this.columns[2].cells[0][0].rect.getTop() + this.columns[2].cells[0][0].rect.getHeight() * row);
            card.showOverlay = false;
         }
      }

      this.columns[0].layoutCells();
      this.columns[1].layoutCells();
      this.columns[2].layoutCells();
      // The card grid opens on category 0.
      this.loadItems(0);
      this.columns[2].setScrollbar(45, 5, "scrollbar");
      this.currentTile = this.columns[0].cells[0][0];
      // The panel widgets use the same sheet and frame ids as PurchaseScreen's quantity panel, and
      // they start hidden.
      mainPanel = new FrameSprite(15, 2);
      quantityLabel = new TextLabel(15, 3, GameCanvas.numberFont, 2);
      totalLabel = new TextLabel(15, 4, GameCanvas.numberFont, 2);
      mainPanel.setActive(false);
      quantityLabel.setActive(false);
      totalLabel.setActive(false);
      this.infoPanel = new FrameSprite(3, 21, 33);
      this.infoPanel.setActive(false);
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
   }

   @Override
   public final void onTouch(int x, int y, byte action) {
      // While mainPanel is active, touches go only to its four buttons, and each button acts on
      // action 1 only.
      if(mainPanel.isActive()) {
         if(decreaseButton.contains(x, y, action) && action == 1) {
            Equipment item = ((CardSprite)this.currentTile).getCard();
            --this.quantity;
            // At quantity 1 a decrease gives 0, which becomes 99, and on increase 99 wraps back to
            // 1. A price of 12 at quantity 5 shows a total of 60.
            if(this.quantity <= 0) {
               this.quantity = 99;
            }

            quantityLabel.setText(Integer.toString(this.quantity));
            TextLabel label = totalLabel;
            int count = this.quantity;
            label.setText(Integer.toString(item.getBuyPrice() * count));
         }

         if(increaseButton.contains(x, y, action) && action == 1) {
            Equipment item = ((CardSprite)this.currentTile).getCard();
            ++this.quantity;
            if(this.quantity > 99) {
               this.quantity = 1;
            }

            quantityLabel.setText(Integer.toString(this.quantity));
            TextLabel label = totalLabel;
            int count = this.quantity;
            label.setText(Integer.toString(item.getBuyPrice() * count));
         }

         // Cancel closes the panel and clears the selection, so the next tap on any card shows its
         // text first.
         if(cancelButton.contains(x, y, action) && action == 1) {
            this.setSellMode(false);
            this.selectItem(null);
         }

         // On failure, showPrompt and promptResult are set and sound 2 plays in place of a
         // message. The panel closes either way, but the selection is kept, so lastTile still
         // holds this card and tapping it again reopens the quantity panel directly.
         if(confirmButton.contains(x, y, action) && action == 1) {
            Equipment item = ((CardSprite)this.currentTile).getCard();
            if(app.player.Sprite.buy(GameCanvas.player, item, this.quantity) == app.player.Sprite.buyOk) {
               coinLabel.setText(Integer.toString(GameCanvas.player.stats[14]));
               GameCanvas.showMessage("物品购买成功");
            } else {
               GameCanvas.showPrompt = true;
               GameCanvas.promptResult = false;
               GameCanvas.soundManager.play((byte)2);
            }

            this.setSellMode(false);
         }
      } else if(this.exitButton.contains(x, y, action) && action == 1) {
         GameCanvas.gotoScreen(39);
      } else {
         // A touch on the category list reloads the grid for getSelected and drops the selection.
         // The grid checks below still run for the same touch.
         if(this.itemList.contains(x, y, action)) {
            this.dismissStartPanel();
            this.loadItems(this.itemList.getSelected());
            this.selectItem(null);
         }

         // When the grid handles the touch itself, only the start panel is dismissed, and the
         // selection and lastTile stay as they are.
         if(this.columns[2].handleTouch(x, y, action)) {
            this.dismissStartPanel();
         }

         // Cards are selected on action 0 only. A touch outside the grid, on any action, just
         // dismisses the start panel.
         if(this.columns[2].bounds.contains(x, y)) {
            if(action == 0) {
               Sprite touched;
               if(null != (touched = this.columns[2].cellAt(x, y))) {
                  touched.contains(x, y, action);
               }

               this.selectItem(touched);
               GameCanvas.blockInput();
            }
         } else {
            this.dismissStartPanel();
         }
      }
   }

   @Override
   public final void drawColumns(Graphics g) {
      // Draws the grids, the info frame and the overlays, then the quantity panel on top. No scene
      // and no option menu are drawn here.
      super.drawColumns(g);
      this.infoPanel.draw(g);
      this.drawOverlays(g);
      mainPanel.draw(g);
      quantityLabel.draw(g);
      totalLabel.draw(g);
      decreaseButton.draw(g);
      increaseButton.draw(g);
      cancelButton.draw(g);
      confirmButton.draw(g);
   }

   @Override
   public final void releaseColumns() {
      // The static panel widgets and coinLabel are left in place, and the next initGame assigns
      // new ones.
      super.releaseColumns();
   }

   @Override
   public final void update() {
      super.update();
   }
}
