/*
 * Runs a forge screen where the player moves cards from a paged grid (column 3) into the
 * equipment, gem and rune slots of column 1, then upgrades the equipment. Each slot change calls
 * Equipment.tryUpgrade as a dry run, and refreshResult shows the returned chance and cost. Touches
 * reach onTouch and key presses reach update, and both share selectSlotItem, placeItem and the
 * slot-filling mapping. A dry run that returns code 5 leads to setProgressFor and setLocked(true).
 * update then fills the bar one step per frame and, when it is full, commits the upgrade by
 * calling tryUpgrade with commit true. The static widgets are shared with the static helpers, and
 * releaseColumns nulls most of them, so initGame must run again before they are touched.
 */
package app.screen2;

import app.GameCanvas;
import app.GameUtil;
import app.sound.SoundManager;
import app.scene.DelegateScreen;
import app.input.Input;
import com.game.buff.BuffAdder;
import com.game.buff.Equipment;
import com.game.buff.GameData;
import com.game.buff.SkillSlots;
import com.game.buff.StackCache;
import com.app.map.CardSprite;
import com.app.map.FrameSprite;
import com.app.map.HudSprite;
import com.app.map.OptionBar;
import com.app.map.OptionList;
import com.app.map.PagedGrid;
import com.app.map.ProgressBar;
import com.app.map.Rect;
import com.app.map.SpeechBubbles;
import com.app.map.Sprite;
import com.app.map.TextLabel;
import com.game.dialog.ItemData;
import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

/**
 * Uses the columns array, columnIndex, currentTile, lastTile, pausePanel, startPanel and
 * starEmitter without declaring them, so they come from BoardController. columns[n] is always
 * indexed by the fixed meaning initGame gives each column.
 */
public final class ForgeScene extends BoardController {

   /**
    * Selection 0, 1 or 2 decides which table populateList loads into the card grid.
    */
   public static OptionList categoryList;
   /**
    * Holds the success chance as text after refreshResult. It is emptied whenever the dry run
    * returns anything but 2 or 5.
    */
   public static TextLabel valueLabel;
   /**
    * Shows the upgrade cost from Equipment.getUpgradeCost, with the same emptying rule as
    * valueLabel.
    */
   public static TextLabel resultLabel;
   /**
    * Column 1 cell [0][0]; drawColumns enables the confirm button only when this slot and gemSlot
    * both hold cards.
    */
   public static CardSprite equipSlot;
   /**
    * Column 1 cell [0][1], filled by kind 8 cards and by kind 4 cards whose effect type is not 6.
    */
   public static CardSprite gemSlot;
   /**
    * Column 1 cell [2][0], filled only by kind 4 cards whose effect type is 6. Its stats[9] is
    * added to the shown chance.
    */
   public static CardSprite runeSlot;
   /**
    * Lives outside every grid and is drawn by drawColumns, which sets its active state each frame
    * from the slot contents.
    */
   public static HudSprite confirmButton;
   /**
    * Mirrors GameCanvas.player.stats[14]; it is rewritten after each committed forge attempt that
    * returns code 3 or 4.
    */
   public static TextLabel countLabel;
   /**
    * Active only while forging; update adds one to its value each frame until the value equals the
    * maximum set by setProgressFor.
    */
   public static ProgressBar progressBar;
   /**
    * Full-screen frame that setLocked toggles together with progressBar. While it is active,
    * onTouch ignores everything except closeButton.
    */
   public static FrameSprite overlay;
   HudSprite statusButton;
   HudSprite equipButton;
   HudSprite skillButton;
   HudSprite forgeButton;
   HudSprite bagButton;
   HudSprite menuButton;
   HudSprite closeButton;
   /**
    * Its touch handler only rejects cursed kind 10 equipment and kind 10 equipment at enhance
    * level 9 or more, each with a message.
    */
   FrameSprite enhanceButton;
   FrameSprite hintPanel;
   FrameSprite tipPanel;
   /**
    * While enabled, onTouch sends every touch to this menu and nothing else, and drawColumns dims
    * the screen beneath it.
    */
   OptionBar contextMenu;
   /**
    * Image mode 1 when both the equipment and gem slots are filled, mode 0 otherwise, set in
    * drawColumns.
    */
   FrameSprite upgradeIcon;
   /**
    * Highlight frame that copies the rect of the selected card tile and is hidden when the
    * selection is cleared.
    */
   FrameSprite dialogPanel;
   /**
    * When true as the bar fills, update calls upgradeToMax on the equipment instead of committing
    * through tryUpgrade. setProgressFor clears it on its non-quick path.
    */
   boolean strengthPending;
   /**
    * Scratch rectangle reused by drawColumns to place the star emitter and avoid a new allocation
    * each frame.
    */
   Rect bounds;
   public Image barImage;


   public ForgeScene() {
      // Created before initGame because drawColumns writes into it once the overlay is showing.
      bounds = new Rect((short)0, (short)0, (short)0, (short)0);
      initGame();
   }

   /**
    * Maps a column-1 slot position, given as column then row, to a card category and selects the
    * matching card in the grid. (0,0) is the equipment slot and loads category 0. (1,0) is the gem
    * slot and loads category 2 for a non-kind-4 template, or category 1 otherwise. (0,2) is the
    * rune slot and loads category 1. Any other position returns after only closing the info panel.
    */
   private void placeItem(int col, int row, Equipment template) {
      // Runs before the position check, so even an ignored position closes the start panel.
      dismissStartPanel();
      boolean found;
      if(col == 0 && row == 0) {
         categoryList.select(0);
         populateList(categoryList, false);
         found = false;
      } else if(col == 1 && row == 0) {
         if(template != null && template.getKind() != 4) {
            categoryList.select(2);
         } else {
            categoryList.select(1);
         }

         populateList(categoryList, false);
         found = false;
      } else {
         // Only the rune slot position (0,2) gets past here, and it takes the effect-type-6 search
         // below.
         if(col != 0 || row != 2) {
            return;
         }

         categoryList.select(1);
         populateList(categoryList, false);
         found = true;
      }

      int index;
      if(found) {
         // With no template, the rune path picks the first card whose effect type is 6, or falls
         // back to index 0 when none matches.
         if(template == null) {
            // first item with effect type 6, else the first item
            index = 0;
            for(int i = 0; i < columns[3].items.length; ++i) {
               if(GameData.equipEffects[((CardSprite)columns[3].items[i]).getCard().attrs[1]][0] == 6) {
                  index = i;
                  break;
               }
            }
         } else {
            // Starts at -1 so an unmatched key leaves the grid selection as it was, through the
            // check at the paging step.
            index = -1;
            for(int i = 0; i < columns[3].items.length; ++i) {
               if(((CardSprite)columns[3].items[i]).getCard().getKey() == template.getKey()) {
                  index = i;
                  break;
               }
            }
         }
      } else if(template != null) {
         index = -1;
         for(int i = 0; i < columns[3].items.length; ++i) {
            if(((CardSprite)columns[3].items[i]).getCard().getKey() == template.getKey()) {
               index = i;
               break;
            }
         }
      } else if(GameCanvas.selectedTemplateId != 0) {
         index = 0;
         for(int i = 0; i < columns[3].items.length; ++i) {
            if(((CardSprite)columns[3].items[i]).getCard().getTemplateId()
               == GameCanvas.selectedTemplateId) {
               index = i;
               break;
            }
         }
      } else {
         index = 0;
      }

      // Converts a flat index into a scroll offset in rows and a visible row. For example, with 5
      // columns, 4 rows, 23 items and index 17: column 2, page 3, maxPage = 1 + (4 - 4) = 1, so
      // page clamps to 1 and tileRow = (17 - 5) / 5 = 2.
      if(index != -1) {
         int column = index % columns[3].columns;
         int page = index / columns[3].columns;
         int maxPage = (columns[3].items.length % columns[3].columns == 0?0:1)
            + (columns[3].items.length / columns[3].columns - columns[3].rows);
         // With fewer items than the visible rows hold, the formula goes negative, and the clamp
         // keeps the grid at its first row.
         if(maxPage < 0) {
            maxPage = 0;
         }

         if(page > maxPage) {
            page = maxPage;
         }

         int tileRow = (index - columns[3].columns * page) / columns[3].columns;
         columns[3].pageIndex = page;
         // Refreshes before selectTile so the cells already show the scrolled rows when the cursor
         // lands.
         columns[3].refresh();
         selectTile(3, column, tileRow);
      }

   }

   /**
    * Sets the bar maximum, which is the number of update frames forging lasts, since update adds
    * one per frame. It does nothing unless both cards are present. Quick forge gives 2 frames. A
    * kind 4 gem with effect 0 gives (enhance level + 1) * 10, so level 3 means 40 frames. Effects
    * 1 to 5 give (star level + 1) * 25. A kind 8 gem gives 50. Other gem kinds and effect types
    * keep the previous maximum.
    */
   private void setProgressFor(Equipment equipment, Equipment gem) {
      if(gem != null && equipment != null) {
         if(ItemData.quickForge) {
            progressBar.setMaxValue(2);
         } else {
            // Only this non-quick path clears strengthPending; the quick path leaves it as it was.
            strengthPending = false;
            if(gem.getKind() == 4) {
               byte level;
               switch(GameData.equipEffects[gem.attrs[1]][0]) {
               case 0:
                  level = equipment.getEnhanceLevel();
                  progressBar.setMaxValue((level + 1) * 10);
                  return;
               case 1:
               case 2:
               case 3:
               case 4:
               case 5:
                  level = equipment.getStarLevel();
                  progressBar.setMaxValue((level + 1) * 25);
                  return;
               default:
               }
            } else if(gem.getKind() == 8) {
               progressBar.setMaxValue(50);
            }

         }
      }
   }

   /**
    * The tile's gridId, gridColumn and gridRow hold its column index, page column and page row.
    * Selecting a tile moves the board cursor there. The first touch on a card shows its info
    * panel. A second touch on the same card opens the context menu. Null clears everything.
    */
   private void selectSlotItem(Sprite tile) {
      if(tile != null) {
         columnIndex = tile.gridId;
         columns[tile.gridId].pageColumn = tile.gridColumn;
         columns[tile.gridId].pageRow = tile.gridRow;
      }

      BoardController.currentTile = tile;
      // Null resets lastTile as well, so the next touch on any card counts as a first touch again.
      if(tile == null) {
         dismissStartPanel();
         contextMenu.setEnabled(false);
         lastTile = null;
         dialogPanel.setActive(false);
      } else {
         // A tile with no card re-enters this method through deselect with null, which clears the
         // current and last tile, so the checks below find nothing to do.
         if(tile.getKind() != 4 || tile.getKind() == 4 && ((CardSprite)tile).getCard() == null) {
            deselect();
            dialogPanel.setActive(false);
         }

         // A first touch on a card records it in lastTile and shows its sell text in the start
         // panel at anchor point 3 of the tile.
         if(currentTile != lastTile) {
            if(currentTile != null && currentTile.getKind() == 4 && ((CardSprite)currentTile).getCard() != null) {
               dialogPanel.setActive(true);
               dialogPanel.rect.copyFrom(currentTile.rect);
               lastTile = currentTile;
               dismissStartPanel();
               short[] target = currentTile.rect.anchorPoint((byte)3);
               short x = target[0];
               short y = target[1];
               startPanel.showAtItem(((CardSprite)currentTile).getCard().buildSellText(), x, y, ((CardSprite)currentTile).getCard());
            }
         } else if(currentTile != null) {
            dismissStartPanel();
            if(currentTile != null && currentTile.getKind() == 4 && ((CardSprite)currentTile).getCard() != null) {
               contextMenu.setEnabled(true);
               dismissStartPanel();
               currentTile.rect.anchorPoint((byte)3);
               ((CardSprite)currentTile).getCard();
               if(columnIndex == 1) {
                  contextMenu.layout("\u53d6\u6d88", currentTile);
               } else {
                  switch(((CardSprite)currentTile).getCard().getKind()) {
                  case 4:
                     contextMenu.layout("\u5f3a\u5316", currentTile);
                     break;
                  case 8:
                     contextMenu.layout("\u9576\u5d4c", currentTile);
                  case 9:
                  default:
                     break;
                  case 10:
                     contextMenu.layout("\u5f3a\u5316", currentTile);
                  }
               }
            }

            // Keeps the highlight on the tile even after the menu opens.
            dialogPanel.setActive(true);
            dialogPanel.rect.copyFrom(currentTile.rect);
         }
      }

   }

   /**
    * Loads the card grid from the table matching the list selection. A selection outside 0 to 2
    * leaves the grid unchanged. Callers pass false after a category change and true after forging
    * or a material shortage, so the grid reloads from tables the forge may have changed.
    */
   private void populateList(OptionList list, boolean items) {
      switch(list.getSelected()) {
      case 0:
         columns[3].setItemsFromTable(SkillSlots.skillTable, items, true);
         break;
      case 1:
         columns[3].setItemsFromTable(StackCache.countTable, items, true);
         break;
      case 2:
         columns[3].setItemsFromTable(BuffAdder.activeBuffs, items, true);
      }

   }

   /**
    * The bar and the overlay always switch together, and the overlay's state is the lock that
    * onTouch and drawColumns test.
    */
   private static void setLocked(boolean locked) {
      progressBar.setActive(locked);
      overlay.setActive(locked);
   }

   /**
    * Empties the rune slot only when its card has level 0; called after each committed attempt
    * that returns code 3 or 4.
    */
   private static void clearRune() {
      if(runeSlot.getCard() != null && runeSlot.getCard().getLevel() == 0) {
         runeSlot.image = null;
         runeSlot.setCard((Equipment)null);
      }

   }

   /**
    * Applies the same level-0 rule as clearRune to the gem slot.
    */
   private static void clearGem() {
      if(gemSlot.getCard().getLevel() == 0) {
         gemSlot.image = null;
         gemSlot.setCard((Equipment)null);
      }

   }

   /**
    * Runs tryUpgrade with commit false, so nothing is consumed, and only codes 2 and 5 fill the
    * labels. The rune's stats[9] is added to the chance from the table. For example, a rune bonus
    * of 5 and an enhanceChance entry of 30 for the current level shows "35".
    */
   private static void refreshResult() {
      Equipment equipment = equipSlot.getCard();
      Equipment gem = gemSlot.getCard();
      Equipment runeCard = runeSlot.getCard();
      int runeBonus = 0;
      if(runeCard != null) {
         runeBonus = 0 + runeCard.stats[9];
      }

      switch(Equipment.tryUpgrade(GameCanvas.player, equipSlot.getCard(), gemSlot.getCard(), false, runeSlot.getCard())) {
      case 0:
      case 1:
      case 3:
      case 4:
      case 6:
      case 7:
      default:
         valueLabel.text = "";
         resultLabel.setText("");
         break;
      case 2:
      case 5:
         // The branch is chosen from the gem's attrs[0], not from getKind.
         int gemKind = gem.attrs[0];
         // Any active state set here is recomputed by drawColumns on the next frame from the slot
         // contents.
         if(confirmButton != null) {
            confirmButton.setActive(true);
         }

         switch(gemKind) {
         case 4: {
            short effectId = GameData.equipEffects[gem.attrs[1]][0];
            // Effect 0 reads the enhance-level chance table; every other effect type reads the
            // star-level table with the star level.
            if(effectId == 0) {
               byte enhanceLevel = equipment.getEnhanceLevel();
               valueLabel.text = String.valueOf(runeBonus + Equipment.enhanceChance[enhanceLevel]);
            } else {
               byte starLevel = equipment.getStarLevel();
               valueLabel.text = String.valueOf(runeBonus + Equipment.starChance[starLevel]);
            }

            int cost = Equipment.getUpgradeCost(equipment, (byte)4, effectId);
            resultLabel.setText(String.valueOf(cost));
            break;
         }
         case 8: {
            int freeSocket = 0;
            // A negative gemSlots entry marks a free socket. Finding one sets freeSocket to 1,
            // which selects socketChance[0].
            if(equipment.gemSlots != null && equipment.gemSlots.length != 0) {
               for(int slot = 0; slot < equipment.gemSlots.length; ++slot) {
                  if(equipment.gemSlots[slot] < 0) {
                     freeSocket = 1;
                     break;
                  }
               }
            }

            valueLabel.text = String.valueOf(runeBonus +
                                             Equipment.socketChance[freeSocket - 1]);
            int cost = Equipment.getUpgradeCost(equipment, (byte)8, 0);
            resultLabel.setText(String.valueOf(cost));
            break;
         }
         default:
         }
      }

   }

   private void deselect() {
      // Closing the menu before the null selection means no path leaves the menu open over a
      // cleared highlight.
      contextMenu.setEnabled(false);
      selectSlotItem((Sprite)null);
   }

   @Override
   public final void initGame() {
      super.initGame();
      // Column 0 holds the HUD buttons and labels, column 1 the three forge slots, column 2 the
      // category list, and column 3 the card grid.
      columns = new PagedGrid[4];
      columns[0] = new PagedGrid((byte)0, (byte)7, (byte)1, (byte)24);
      columns[1] = new PagedGrid((byte)1, (byte)2, (byte)3, (byte)0);
      columns[2] = new PagedGrid((byte)2, (byte)1, (byte)1, (byte)0);
      columns[3] = new PagedGrid((byte)3, (byte)5, (byte)4, (byte)0);
      columns[0].addExtra(new FrameSprite((byte)10,(byte) 1));
      columns[0].addExtra(new FrameSprite((byte)11, (byte)1));
      columns[0].addExtra(new FrameSprite((byte)10, (byte)15));
      columns[0].addExtra(new FrameSprite((byte)10,(byte) 16));
      columns[0].addExtra(new FrameSprite((byte)10, (byte)17));
      upgradeIcon = (FrameSprite)columns[0].addExtra(new FrameSprite((byte)10, (byte)2));
      columns[0].addExtra(new FrameSprite((byte)10,(byte) 3));
      columns[0].addExtra(new FrameSprite((byte)10,(byte) 4));
      columns[0].addExtra(new FrameSprite((byte)10,(byte) 5));
      // Six tab buttons that onTouch maps to screen switches. forgeButton alone gets override
      // frame 1.
      statusButton = (HudSprite)columns[0].addCell(new HudSprite((byte)0,(byte)2, (byte)0));
      equipButton = (HudSprite)columns[0].addCell(new HudSprite((byte)0,(byte) 3, (byte)0));
      skillButton = (HudSprite)columns[0].addCell(new HudSprite((byte)0, (byte)4,(byte) 0));
      forgeButton = (HudSprite)columns[0].addCell(new HudSprite((byte)1,(byte) 2,(byte) 0));
      forgeButton.setOverrideFrame(1);
      bagButton = (HudSprite)columns[0].addCell(new HudSprite((byte)1, (byte)3, (byte)0));
      menuButton = (HudSprite)columns[0].addCell(new HudSprite((byte)1, (byte)4, (byte)0));
      // Kept out of every grid, so drawColumns draws it separately, and onTouch tests it both for
      // leaving the screen and for dismissing the overlay.
      closeButton = new HudSprite((byte)1, (byte)15, (byte)0);
      closeButton.setPressSound(SoundManager.SFX_BUTTON);
      valueLabel = (TextLabel)columns[0].addExtra(new TextLabel((byte)10, (byte)7, GameCanvas.numberFont, (byte)2));
      resultLabel = (TextLabel)columns[0].addExtra(new TextLabel((byte)10, (byte)6, GameCanvas.numberFont, (byte)2));
      // Starts from player.stats[14]; update rewrites it after forging.
      countLabel = (TextLabel)columns[0].addExtra(new TextLabel((byte)11, (byte)4, GameCanvas.numberFont, Integer.toString(GameCanvas.player.stats[14]), (byte)2));
      // setCell takes row then column here, so the gem slot is cell [0][1] and the rune slot cell
      // [2][0], as the other methods index them.
      equipSlot = (CardSprite)columns[1].setCell(new CardSprite((byte)10,(byte) 12, (Equipment)null), (byte)0, (byte)0);
      gemSlot = (CardSprite)columns[1].setCell(new CardSprite((byte)10,(byte) 13, (Equipment)null), (byte)0, (byte)1);
      runeSlot = (CardSprite)columns[1].setCell(new CardSprite((byte)10,(byte) 11, (Equipment)null), (byte)2, (byte)0);
      confirmButton = new HudSprite((byte)10, (byte)14, (byte)0);
      confirmButton.setActive(false);
      confirmButton.setPressSound(SoundManager.SFX_BUTTON);
      categoryList = (OptionList)columns[2].addCell(new OptionList((byte)11,(byte) 3, (byte)3, (byte)38));

      // Fills a 4 by 5 grid measured from cell [0][0]. That cell is created in the first pass,
      // before any position is read, and keeps its own place. The first index moves tiles down by
      // cell heights and the second moves them across by cell widths, so cells is indexed
      // [row][column].
      for(byte col = 0; col < 4; ++col) {
         for(byte row = 0; row < 5; ++row) {
            columns[3].setCell(new CardSprite((byte)11, (byte)9, (Equipment)null), (byte)col, (byte)row);
            columns[3].cells[col][row].setPosition((short)(columns[3].cells[0][0].rect.getLeft() + columns[3].cells[0][0].rect.getWidth() * row), (short)(columns[3].cells[0][0].rect.getTop() + columns[3].cells[0][0].rect.getHeight() * col));
         }
      }

      enhanceButton = new FrameSprite((byte)10,(byte) 18);
      enhanceButton.setActive(true);
      enhanceButton.setPressSound(SoundManager.SFX_BUTTON);
      // Layout must finish before the grid is filled and the scrollbar attached, which both rely
      // on placed cells.
      columns[0].layoutCells();
      columns[1].layoutCells();
      columns[2].layoutCells();
      columns[3].layoutCells();
      columns[3].setItemsFromTable(SkillSlots.skillTable, false, true);
      columns[3].setScrollbar((byte)11, (byte)8, "scrollbar");
      // Relies on columnIndex having been set by super.initGame before this line.
      currentTile = columns[columnIndex].cells[0][0];
      // Loaded before the bar because the bar's bounds centre it using the image width. For
      // example, a width of 200 gives x = 320 - 100 = 220.
      barImage = GameUtil.loadImage("strenging");
      progressBar = new ProgressBar((byte)4, (byte)17, (short)0, (short)200, barImage);
      progressBar.rect.setBounds((short)(320 - (barImage.getWidth() >> 1)), (short)280, barImage.getWidth(), (short)100);
      overlay = new FrameSprite((byte)12, (byte)1, (byte)26, (byte)126);
      overlay.rect.setBounds((short)0, (short)0, (short)GameCanvas.WIDTH, (short)GameCanvas.HEIGHT);
      // Starts unlocked, with the bar and overlay hidden, so the screen accepts input right away.
      setLocked(false);
      contextMenu = new OptionBar(GameCanvas.font);
      contextMenu.setEnabled(false);
      // The emitter starts with burstCount at maxBurst (25), and drawColumns later sets burstCount
      // to 0 over the overlay's attachment area.
      starEmitter.reset();
      starEmitter.clear();
      starEmitter.spawnPerFrame = (byte)1;
      starEmitter.baseLife = (byte)10;
      starEmitter.setVelocityRange(-15, 15, -15, 15);
      starEmitter.setLifeRange(1, 4);
      starEmitter.setAccelRange(-5, 5);
      starEmitter.spawnArea.setBounds((short)320, (short)180, (short)0, (short)0);
      starEmitter.interval = (byte)3;
      starEmitter.maxBurst = (byte)25;
      starEmitter.burstCount = starEmitter.maxBurst;
      // Hidden until selectSlotItem highlights a card.
      dialogPanel = new FrameSprite((byte)3,(byte) 21, (byte)33);
      dialogPanel.setActive(false);
      hintPanel = new FrameSprite((byte)10, (byte)19);
      tipPanel = new FrameSprite((byte)10,(byte) 20);
   }

   @Override
   public final void onTouch(int x, int y, byte eventId) {
      // Closing the overlay also empties and deactivates the progress bar. update therefore never
      // reaches the commit step, and the upgrade is abandoned.
      if(overlay.isActive()) {
         if(closeButton.contains(x, y, eventId) && eventId == 1) {
            progressBar.setValue(0);
            setLocked(false);
         }
      } else {
         // Kind 10 equipment with stats[9] equal to 1000, or with enhance level 9 or more, gets a
         // message and ends the touch. Other cases go on to the handlers below.
         if(enhanceButton.isActive() && enhanceButton.contains(x, y, eventId) && eventId == 1) {
            if(equipSlot.getCard() != null) {
               if(equipSlot.getCard().getKind() == 10 && equipSlot.getCard().stats[9] == 1000) {
                  GameCanvas.showMessage("#Equip_Red#\u8bc5\u5492\u88c5\u5907\u4e0d\u80fd\u8fdb\u884c\u5f3a\u5316\u9576\u5d4c!|#Equip_Red#\u9700\u8981\u51c0\u5316!");
                  return;
               }

               if(equipSlot.getCard().getKind() == 10 && equipSlot.getCard().getEnhanceLevel() >= 9) {
                  GameCanvas.showMessage("#Equip_Red#\u5f3a\u5316\u7b49\u7ea7\u5df2\u6ee1!|#Equip_Red#\u65e0\u6cd5\u5f3a\u5316!");
                  return;
               }

               boolean enhancing = GameCanvas.enhancing;
            } else {
               boolean enhancing = GameCanvas.enhancing;
            }
         }

         // While the menu is open, it takes the whole touch. Release events (eventId 1) either run
         // the hit button's action or close the menu on a miss, and other events are ignored.
         if(contextMenu.isEnabled()) {
            int buttonIndex = contextMenu.hitButton(x, y, eventId);
            if(eventId == 1) {
               if(buttonIndex >= 0) {
                  String label = contextMenu.buttons[buttonIndex].getLabel();
                  if(label == null) {
                     contextMenu.setEnabled(false);
                     selectSlotItem((Sprite)null);
                  } else {
                     Equipment card;
                     // The placing label sends kind 4 cards with effect type 6 to the rune slot,
                     // other kind 4 cards to the gem slot, and kind 10 cards to the equipment
                     // slot. The keyboard path in update uses the same mapping.
                     if(label.equals("\u5f3a\u5316")) {
                        card = ((CardSprite)currentTile).getCard();
                        switch(card.getKind()) {
                        case 4:
                           if(GameData.equipEffects[card.attrs[1]][0] == 6) {
                              columns[1].cells[2][0].image = currentTile.image;
                              ((CardSprite)columns[1].cells[2][0]).setCard(card);
                              // selectTile takes the column before the row, so cell [2][0] is
                              // selected with (0, 2).
                              selectTile(1, (byte)0, (byte)2);
                           } else {
                              columns[1].cells[0][1].image = currentTile.image;
                              ((CardSprite)columns[1].cells[0][1]).setCard(card);
                              selectTile(1, (byte)1, (byte)0);
                           }

                           // The pause panel closes before the labels are recomputed for the new
                           // slot contents.
                           closePausePanel();
                           refreshResult();
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        default:
                           break;
                        case 10:
                           columns[1].cells[0][0].image = currentTile.image;
                           ((CardSprite)columns[1].cells[0][0]).setCard(card);
                           selectTile(1, (byte)0, (byte)0);
                           closePausePanel();
                           refreshResult();
                        }
                     } else if(label.equals("\u9576\u5d4c")) {
                        // This label places only kind 8 cards, always into the gem slot.
                        card = ((CardSprite)currentTile).getCard();
                        switch(card.getKind()) {
                        case 8:
                           columns[1].cells[0][1].image = currentTile.image;
                           ((CardSprite)columns[1].cells[0][1]).setCard(card);
                           selectTile(1, (byte)1, (byte)0);
                           closePausePanel();
                           refreshResult();
                        case 9:
                        case 10:
                        default:
                           break;
                        }
                     } else if(label.equals("\u53d6\u6d88")) {
                        // The removal label is laid out only for tiles in column 1, so this
                        // empties one of the forge slots and then recomputes the labels.
                        CardSprite cardTile = (CardSprite)currentTile;
                        cardTile.setCard((Equipment)null);
                        refreshResult();
                     }

                     deselect();
                  }
               } else {
                  contextMenu.setEnabled(false);
                  selectSlotItem((Sprite)null);
               }
            }
         } else {
            // A release on the active confirm button runs the same dry run as the keyboard path.
            // Unlike that path, code 5 starts forging at once without a confirmation prompt: it
            // closes the panels, sets the bar length and locks the screen.
            if(confirmButton.isActive() && confirmButton.contains(x, y, eventId) && eventId == 1) {
               // Stays -1 for an empty gem slot or a kind 8 gem, so code 6 then shows the second
               // of its two messages.
               short effectType = -1;
               if(gemSlot.getCard() != null) {
                  if(gemSlot.getCard().getKind() == 8) {
                     short[][] auxTable = GameData.skillAux;
                     int[] gemAttrs = gemSlot.getCard().attrs;
                  } else {
                     effectType = GameData.equipEffects[gemSlot.getCard().attrs[1]][0];
                  }
               }

               switch(Equipment.tryUpgrade(GameCanvas.player, equipSlot.getCard(), gemSlot.getCard(), false, runeSlot.getCard())) {
               case 0:
                  GameCanvas.showMessage("#Equip_Red#\u6750\u6599\u4e0d\u8db3!");
                  // Code 0 reloads the grid with true after its message, as it does in the
                  // keyboard path.
                  populateList(categoryList, true);
                  break;
               case 1:
                  GameCanvas.showMessage("#Equip_Red#\u9576\u5d4c\u90e8\u4f4d\u4e0d\u5bf9!");
                  break;
               case 2:
                  // Code 2 leaves this screen's state and sets GameCanvas menu state 2 instead of
                  // showing a message.
                  GameCanvas.showingInfo = false;
                  GameCanvas.showingHint = true;
                  GameCanvas.menuState.setState((byte)2);
               case 3:
               case 4:
               default:
                  break;
               case 5:
                  closePausePanel();
                  dismissStartPanel();
                  setProgressFor(equipSlot.getCard(), gemSlot.getCard());
                  setLocked(true);
                  break;
               case 6:
                  if(effectType == 0) {
                     GameCanvas.showMessage("#Equip_Red#\u5f3a\u5316\u7b49\u7ea7\u5df2\u6ee1!|#Equip_Red#\u65e0\u6cd5\u5f3a\u5316!");
                  } else {
                     GameCanvas.showMessage("#Equip_Red#\u9576\u5d4c\u7b49\u7ea7\u5df2\u6ee1!|#Equip_Red#\u65e0\u6cd5\u9576\u5d4c!");
                  }
                  break;
               case 7:
                  GameCanvas.showMessage("#Equip_Red#\u88c5\u5907\u65e0\u7b26\u6587\u9576\u5d4c\u5b54\u6d1e!|#Equip_Red#\u65e0\u6cd5\u9576\u5d4c!");
                  break;
               case 8:
                  GameCanvas.showMessage("#Equip_Red#\u88c5\u5907\u7b26\u6587\u9576\u5d4c\u5b54\u6d1e\u5df2\u6ee1!|#Equip_Red#\u65e0\u6cd5\u9576\u5d4c!");
                  break;
               case 9:
                  GameCanvas.showMessage("#Equip_Red#\u8bc5\u5492\u88c5\u5907\u4e0d\u80fd\u8fdb\u884c\u5f3a\u5316\u9576\u5d4c!|#Equip_Red#\u9700\u8981\u51c0\u5316!");
               }
            }

            // Tab buttons react only to release events and switch to screens 0, 1, 2, 32 and 3.
            // closeButton goes to screen 101.
            if(statusButton.contains(x, y, eventId) && eventId == 1) {
               DelegateScreen.windowManager.switchScreen((byte)0);
            } else if(equipButton.contains(x, y, eventId) && eventId == 1) {
               DelegateScreen.windowManager.switchScreen((byte)1);
            } else if(skillButton.contains(x, y, eventId) && eventId == 1) {
               DelegateScreen.windowManager.switchScreen((byte)2);
            } else {
               forgeButton.contains(x, y, eventId);
               if(bagButton.contains(x, y, eventId) && eventId == 1) {
                  DelegateScreen.windowManager.switchScreen((byte)32);
               } else if(menuButton.contains(x, y, eventId) && eventId == 1) {
                  DelegateScreen.windowManager.switchScreen((byte)3);
               } else if(closeButton.contains(x, y, eventId) && eventId == 1) {
                  GameCanvas.gotoScreen(101);
               } else {
                  Sprite tile;
                  // Touching the category list reloads the grid from the list's current selection
                  // and closes the info panel and the menu.
                  if(categoryList.contains(x, y, eventId)) {
                     dismissStartPanel();
                     contextMenu.setEnabled(false);
                     populateList(categoryList, false);
                  }

                  // When the grid itself handles the touch, the selection is cleared.
                  if(columns[3].handleTouch(x, y, eventId)) {
                     deselect();
                  }

                  // A press (eventId 0) inside the card grid selects the tile under it, and a null
                  // result clears the selection. In the slot column a null tile is ignored. A
                  // touch outside both areas deselects.
                  if(columns[3].bounds.contains(x, y)) {
                     if(eventId == 0) {
                        tile = columns[3].cellAt(x, y);
                        if(tile != null) {
                           tile.contains(x, y, eventId);
                        }

                        selectSlotItem(tile);
                        refreshResult();
                        GameCanvas.blockInput();
                     }
                  } else if(columns[1].bounds.contains(x, y)) {
                     if(eventId == 0) {
                        tile = columns[1].cellAt(x, y);
                        if(tile != null) {
                           tile.contains(x, y, eventId);
                           selectSlotItem(tile);
                           refreshResult();
                           GameCanvas.blockInput();
                        }
                     }
                  } else {
                     deselect();
                  }
               }
            }
         }
      }

   }

   @Override
   public final void drawColumns(Graphics g) {
      super.drawColumns(g);
      dialogPanel.draw(g);
      // Confirm availability is recomputed every frame from the equipment and gem slots alone,
      // because the rune slot is optional.
      if(((CardSprite)columns[1].cells[0][0]).getCard() == null || ((CardSprite)columns[1].cells[0][1]).getCard() == null) {
         upgradeIcon.image.setMode(0);
         confirmButton.setActive(false);
      } else {
         upgradeIcon.image.setMode(1);
         confirmButton.setActive(true);
      }

      confirmButton.draw(g);
      boolean enhancing = GameCanvas.enhancing;
      hintPanel.draw(g);
      tipPanel.draw(g);
      drawOverlays(g);
      // The dim layer is drawn before the menu buttons so only the buttons stay bright.
      if(contextMenu.isEnabled()) {
         GameUtil.fillRect(g, (short)0, (short)0, (short)GameCanvas.WIDTH, (short)GameCanvas.HEIGHT, -2063597568);
      }

      contextMenu.drawButtons(g);
      if(overlay.isActive()) {
         GameUtil.fillRect(g, (short)0, (short)0, (short)GameCanvas.WIDTH, (short)GameCanvas.HEIGHT, -989855744);
         // On each frame where the overlay's current action frame carries an attachment, part
         // table 2 is read into bounds and offset by (320, 180). The star emitter is then moved
         // there and its burstCount zeroed, the screen shakes, a 200-frame wait is requested and
         // the forge sound plays.
         if(overlay.image.hasAttachment(overlay.image.actionId, overlay.image.actionSequenceId)) {
            bounds.setFromArray(overlay.image.loadPartTable((byte)2, overlay.image.actionId, overlay.image.actionSequenceId));
            bounds.setBounds(bounds.getLeft() + 320, bounds.getTop() + 180, bounds.getWidth(), bounds.getHeight());
            this.starEmitter.spawnArea.copyFrom(bounds);
            this.starEmitter.burstCount = 0;
            GameCanvas.shaker.shake(5, 0, 20);
            GameCanvas.waitFrames(200);
            GameCanvas.soundManager.play(SoundManager.SFX_STRENG);
         }
      }

      // Bar, close button and particles are drawn after the overlay so they sit above its dimming.
      overlay.draw(g);
      progressBar.draw(g);
      closeButton.draw(g);
      starEmitter.drawParticles(g);
   }

   @Override
   public final void releaseColumns() {
      // Nulls the static widgets after the superclass releases its columns. runeSlot and
      // confirmButton keep their references until the next initGame replaces them.
      super.releaseColumns();
      categoryList = null;
      valueLabel = null;
      resultLabel = null;
      equipSlot = null;
      gemSlot = null;
      countLabel = null;
      progressBar = null;
      overlay = null;
   }

   @Override
   public final void update() {
      // Particles advance every frame, even while the screen is locked.
      starEmitter.update();
      if(progressBar.isActive()) {
         progressBar.setValue(progressBar.getValue() + 1);
         // An equality test, so the maximum from setProgressFor must be at least 1. With quick
         // forge (2), the commit happens on the second frame.
         if(progressBar.getValue() == progressBar.getMaxValue()) {
            progressBar.setValue(0);
            setLocked(false);
            if(strengthPending) {
               if(equipSlot.getCard().getKind() == 10 && equipSlot.getCard().stats[9] == 1000) {
                  GameCanvas.showMessage("#Equip_Red#\u8bc5\u5492\u88c5\u5907\u4e0d\u80fd\u8fdb\u884c\u5f3a\u5316\u9576\u5d4c!|#Equip_Red#\u9700\u8981\u51c0\u5316!");
               } else {
                  equipSlot.getCard().upgradeToMax();
                  GameCanvas.showMessage("#Equip_Green#\u5f3a\u5316\u6210\u529f!");
               }
            } else {
               // The committed call (true) applies the upgrade. Code 3 and code 4 both reload the
               // grid, clear level-0 gem and rune cards, recompute the labels and refresh the
               // count. Code 4 also returns the cursor to the equipment slot. Codes 0 and 9 only
               // show messages.
               switch(Equipment.tryUpgrade(GameCanvas.player, equipSlot.getCard(), gemSlot.getCard(), true, runeSlot.getCard())) {
               case 0:
                  GameCanvas.showMessage("#Equip_Red#\u6750\u6599\u4e0d\u8db3!");
                  break;
               case 1:
               case 2:
               case 5:
               case 6:
               case 7:
               case 8:
               default:
                  break;
               case 3:
                  populateList(categoryList, true);
                  ForgeScene.clearGem();
                  ForgeScene.clearRune();
                  ForgeScene.refreshResult();
                  countLabel.setText(String.valueOf(GameCanvas.player.stats[14]));
                  GameCanvas.showMessage("#Equip_Red#\u5f3a\u5316\u9576\u5d4c\u5931\u8d25!");
                  break;
               case 4:
                  GameCanvas.showMessage("#Equip_Green#\u5f3a\u5316\u6210\u529f!");
                  populateList(categoryList, true);
                  selectTile((byte)1, (byte)0, (byte)0);
                  ForgeScene.clearGem();
                  ForgeScene.clearRune();
                  ForgeScene.refreshResult();
                  countLabel.setText(String.valueOf(GameCanvas.player.stats[14]));
                  break;
               case 9:
                  GameCanvas.showMessage("#Equip_Red#\u8bc5\u5492\u88c5\u5907\u4e0d\u80fd\u8fdb\u884c\u5f3a\u5316\u9576\u5d4c!|#Equip_Red#\u9700\u8981\u51c0\u5316!");
               }
            }
         }
      } else {
         // With the bar idle, an open pause panel gets the keys first. Keys 1 and 2 move its
         // selection. Keys 4 and 8 are swallowed. Key 8192 closes it but leaves handled false, so
         // board handling still runs in the same frame.
         boolean handled = false;
         if(pausePanel.active) {
            if(Input.isPressed(1)) {
               pausePanel.selectPrevious();
               handled = true;
            } else if(Input.isPressed(2)) {
               pausePanel.selectNext();
               handled = true;
            } else if(Input.isPressed(4)) {
               handled = true;
            } else if(Input.isPressed(8)) {
               handled = true;
            } else {
               if(Input.isPressed(8192)) {
                  pausePanel.active = false;
                  SpeechBubbles.resetSlot(pausePanel.backgroundId);
                  handled = false;
               } else if(Input.isPressed(20480)) {
                  // Confirming the last selectable entry only closes the panels.
                  if(pausePanel.selectableCount - 1 == pausePanel.selectionIndex) {
                     this.closePausePanel();
                     dismissStartPanel();
                     handled = true;
                  } else if(this.columnIndex == 1) {
                     this.closePausePanel();
                     dismissStartPanel();
                     setProgressFor(equipSlot.getCard(), gemSlot.getCard());
                     setLocked(true);
                     handled = true;
                  } else {
                     // Elsewhere, confirming places the selected card by kind with the touch
                     // menu's mapping. Kind 1 is swallowed, and other kinds fall through to board
                     // handling.
                     Equipment card = ((CardSprite)BoardController.currentTile).getCard();
                     switch(card.getKind()) {
                     case 0:
                     case 2:
                     case 3:
                     case 5:
                     case 6:
                     case 7:
                     case 9:
                     default:
                        break;
                     case 1:
                        handled = true;
                        break;
                     case 4:
                        if(GameData.equipEffects[card.attrs[1]][0] == 6) {
                           columns[1].cells[2][0].image = BoardController.currentTile.image;
                           ((CardSprite)columns[1].cells[2][0]).setCard(card);
                           this.selectTile((byte)1, (byte)0, (byte)2);
                        } else {
                           columns[1].cells[0][1].image = BoardController.currentTile.image;
                           ((CardSprite)columns[1].cells[0][1]).setCard(card);
                           this.selectTile((byte)1, (byte)1, (byte)0);
                        }

                        this.closePausePanel();
                        ForgeScene.refreshResult();
                        handled = true;
                        break;
                     case 8:
                        columns[1].cells[0][1].image = BoardController.currentTile.image;
                        ((CardSprite)columns[1].cells[0][1]).setCard(card);
                        this.selectTile((byte)1, (byte)1, (byte)0);
                        this.closePausePanel();
                        ForgeScene.refreshResult();
                        handled = true;
                        break;
                     case 10:
                        columns[1].cells[0][0].image = BoardController.currentTile.image;
                        ((CardSprite)columns[1].cells[0][0]).setCard(card);
                        this.selectTile((byte)1, (byte)0, (byte)0);
                        this.closePausePanel();
                        ForgeScene.refreshResult();
                        handled = true;
                     }
                  }
               }
            }
         }

         // Board handling runs only when the panel did not consume the key. The cursor tile is
         // read as cells[pageRow][pageColumn], matching the [row][column] layout.
         if(!handled) {
            super.update();
            Sprite tile;
            if(Input.isPressed(4)) {
               tile = columns[columnIndex].cells[columns[columnIndex].pageRow][columns[columnIndex].pageColumn];
               // Keys 4 and 8 on an option-list tile (kind 5) switch screens in column 0: key 4
               // goes to screen 2, and key 8 goes to 0 or 3 depending on ItemData.firstTabEnabled.
               // Elsewhere they advance the list and reload the grid.
               if(tile != null && tile.getKind() == 5) {
                  if(columnIndex == 0) {
                     DelegateScreen.windowManager.switchScreen((byte)2);
                     return;
                  }

                  ((OptionList)tile).moveSelection();
                  populateList((OptionList)tile, false);
               }
            }

            if(Input.isPressed(8)) {
               tile = columns[columnIndex].cells[columns[columnIndex].pageRow][columns[columnIndex].pageColumn];
               if(tile != null && tile.getKind() == 5) {
                  if(columnIndex == 0) {
                     if(ItemData.firstTabEnabled) {
                        DelegateScreen.windowManager.switchScreen((byte)0);
                     } else {
                        DelegateScreen.windowManager.switchScreen((byte)3);
                     }

                     return;
                  }

                  ((OptionList)tile).moveSelection();
                  populateList((OptionList)tile, false);
               }
            }

            if(Input.isPressed(20480) && currentTile != null) {
               // Cell (0,1) of column 1, page column 1 of row 0, is the gem slot set up in initGame.
               // The dry run either reports why forging cannot happen or, on code 5, asks for
               // confirmation, which is answered through the dialog branch above.
               if(columnIndex == 1 && currentTile.gridColumn == 1 && currentTile.gridRow == 0) {
                  // gemType and effectType choose among the prompt and message texts. Both stay -1
                  // when the gem slot is empty.
                  short effectType = -1;
                  int gemType = -1;
                  if(gemSlot.getCard() != null) {
                     gemType = gemSlot.getCard().getKind();
                     if(gemType == 8) {
                        short[][] template = GameData.skillAux;
                        int[] itemCard = gemSlot.getCard().attrs;
                     } else {
                        effectType = GameData.equipEffects[gemSlot.getCard().attrs[1]][0];
                     }
                  }

                  switch(Equipment.tryUpgrade(GameCanvas.player, equipSlot.getCard(), gemSlot.getCard(), false, runeSlot.getCard())) {
                  case 0:
                     GameCanvas.showMessage("#Equip_Red#\u6750\u6599\u4e0d\u8db3!");
                     populateList(categoryList, true);
                     return;
                  case 1:
                     GameCanvas.showMessage("#Equip_Red#\u9576\u5d4c\u90e8\u4f4d\u4e0d\u5bf9!");
                     return;
                  case 2:
                     GameCanvas.showMessage("#Equip_Red#\u91d1\u94b1\u4e0d\u8db3");
                     return;
                  case 3:
                  case 4:
                  default:
                     return;
                  case 5:
                     // A kind 8 gem gets one prompt, and the last two branches set the same text.
                     if(gemType == 8) {
                        pausePanel.setText("\u662f\u5426\u9576\u5d4c?|@\u662f|@\u5426");
                     } else if(effectType == 0) {
                        pausePanel.setText("\u662f\u5426\u5f3a\u5316?|@\u662f|@\u5426");
                     } else {
                        pausePanel.setText("\u662f\u5426\u5f3a\u5316?|@\u662f|@\u5426");
                     }
                     return;
                  case 6:
                     if(effectType == 0) {
                        GameCanvas.showMessage("\u5f3a\u5316\u7b49\u7ea7\u5df2\u6ee1|\u65e0\u6cd5\u5f3a\u5316");
                     } else {
                        GameCanvas.showMessage("\u9576\u5d4c\u7b49\u7ea7\u5df2\u6ee1|\u65e0\u6cd5\u9576\u5d4c");
                     }
                     return;
                  case 7:
                     GameCanvas.showMessage("#Equip_Red#\u88c5\u5907\u65e0\u7b26\u6587\u9576\u5d4c\u5b54\u6d1e|#Equip_Red#\u65e0\u6cd5\u9576\u5d4c");
                     return;
                  case 8:
                     GameCanvas.showMessage("#Equip_Red#\u88c5\u5907\u7b26\u6587\u9576\u5d4c\u5b54\u6d1e\u5df2\u6ee1|#Equip_Red#\u65e0\u6cd5\u9576\u5d4c");
                     return;
                  case 9:
                     GameCanvas.showMessage("#Equip_Red#\u8bc5\u5492\u88c5\u5907\u4e0d\u80fd\u8fdb\u884c\u5f3a\u5316\u9576\u5d4c!|#Equip_Red#\u9700\u8981\u51c0\u5316!");
                     return;
                  }
               } else if(currentTile.getKind() == 4 && ((CardSprite)currentTile).getCard() != null) {
                  dismissStartPanel();
                  short[] anchor = currentTile.rect.anchorPoint((byte)3);
                  Equipment card = ((CardSprite)currentTile).getCard();
                  if(columnIndex == 1) {
                     placeItem(columns[1].pageColumn, columns[1].pageRow, card);
                  } else {
                     switch(((CardSprite)currentTile).getCard().getKind()) {
                     case 4:
                        pausePanel.showCompact("@\u653e\u7f6e\u5b9d\u77f3\u7b26\u77f3\u680f|@\u53d6\u6d88", anchor[0], anchor[1]);
                        break;
                     case 8:
                        pausePanel.showCompact("@\u653e\u7f6e\u5b9d\u77f3\u7b26\u77f3\u680f|@\u53d6\u6d88", anchor[0], anchor[1]);
                     case 9:
                     default:
                        break;
                     case 10:
                        pausePanel.showCompact("@\u653e\u7f6e\u88c5\u5907\u680f|@\u53d6\u6d88", anchor[0], anchor[1]);
                     }
                  }
               } else if(columnIndex == 1 && currentTile.getKind() == 4 && ((CardSprite)currentTile).getCard() == null) {
                  placeItem(columns[1].pageColumn, columns[1].pageRow, (Equipment)null);
               }
            }

            Input.isPressed(4);
            Input.isPressed(8);
            Input.isPressed(1);
            Input.isPressed(2);
         }

      }
   }

}
