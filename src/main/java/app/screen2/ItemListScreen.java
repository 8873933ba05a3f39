/*
 * Runs a two-column list screen: column 0 holds a two-way option list plus five highlight icons,
 * and column 1 holds five stacked text rows that are refilled from list 0 or 1 as the option
 * changes. Touch and key input both move the focus through the cell grids; when the focused cell
 * is a text row with text, MissionTable.findDescription fills a tooltip panel. The confirm button
 * and screen 101 lead out. initGame must run before any touch, draw or update, and releaseColumns
 * drops the panel.
 */
package app.screen2;

import app.GameCanvas;
import app.input.Input;
import app.mission.MissionTable;
import app.sound.SoundManager;

import platform.ui.graphics.Graphics;

import com.app.map.FrameSprite;
import com.app.map.HudSprite;
import com.app.map.OptionList;
import com.app.map.PagedGrid;
import com.app.map.Sprite;
import com.app.map.TextBlock;
import com.app.map.TooltipPanel;

public final class ItemListScreen extends BoardController {
   /**
    * Static, so the last-built instance's option list is the one every instance sees.
    */
   public static OptionList modeToggle;
   public TooltipPanel descriptionPanel;
   FrameSprite[] slotIcons;
   HudSprite confirmButton;

   public ItemListScreen() {
      // The shared mission table is created only on the first build and reused afterwards.
      if (GameCanvas.missionTable == null) {
         GameCanvas.missionTable = new MissionTable();
      }

      this.initGame();
   }

   /**
    * Rebuilds column 1 from the list that matches the option's selection; a selection other than 0
    * or 1 leaves the rows as they are.
    */
   private void applyScrollState(OptionList optionList) {
      switch(optionList.getSelected()) {
      case 0:
         this.columns[1].rebuildItems(0);
         break;
      case 1:
         this.columns[1].rebuildItems(1);
      }

   }

   @Override
   public final void initGame() {
      super.initGame();
      // Column 0 carries the option list and the decoration and highlight sprites; column 1
      // carries the five text rows.
      this.columns = new PagedGrid[2];
      this.columns[0] = new PagedGrid(0, 1, 1, 11);
      this.columns[1] = new PagedGrid(1, 1, 5, 0);
      modeToggle = (OptionList)this.columns[0].addCell(new OptionList(13, 2, 2, 38));
      this.columns[0].addExtra(new FrameSprite(13, 1));
      this.columns[0].addExtra(new FrameSprite(14, 1));
      this.slotIcons = new FrameSprite[5];
      // Row 0 gets its place from the grid; rows 1 to 4 are placed relative to it in the loop.
      TextBlock textBlock = (TextBlock)this.columns[1].setCell(new TextBlock(13, 5, (String)null), 0, 0);
      textBlock.setLayer(0);
      textBlock.setFixedLayout();
      this.slotIcons[0] = (FrameSprite)this.columns[0].addExtra(new FrameSprite(13, 5));
      this.slotIcons[0].setSpriteFrame(1);

      for(int i = 1; i < 5; ++i) {
         textBlock = (TextBlock)this.columns[1].setCell(new TextBlock(13, 5, (String)null), i, 0);
         textBlock.setLayer(0);
         textBlock.setFixedLayout();
         // Row i sits at top0 + i*(height + 9), since 2i + 7i = 9i; with height 40, row 2 lands 98
         // pixels below row 0.
         this.columns[1].cells[i][0].setPosition(this.columns[1].cells[0][0].rect.getLeft(), this.columns[1].cells[0][0].rect.getTop() + this.columns[1].cells[0][0].rect.getHeight() * i + (i << 1) + i * 7);
         this.slotIcons[i] = (FrameSprite)this.columns[0].addExtra(new FrameSprite(13, 5));
         // Each highlight icon takes its row's rectangle, so a touch test on the icon matches a
         // touch on that row.
         this.slotIcons[i].rect.copyFrom(textBlock.rect);
         this.slotIcons[i].setSpriteFrame(1);
      }

      // Both grids are laid out before list 0 is loaded into the rows and before the scrollbar is
      // attached.
      this.columns[0].layoutCells();
      this.columns[1].layoutCells();
      this.columns[1].rebuildItems(0);
      this.columns[1].setScrollbar(13, 4, "scrollbar");
      // Focus starts on the cell at the active column's page row and column.
      currentTile = this.columns[columnIndex].cells[this.columns[columnIndex].pageRow][this.columns[columnIndex].pageColumn];
      this.descriptionPanel = new TooltipPanel(14, 2, 20);
      this.descriptionPanel.borderColor = 12625026;
      this.confirmButton = new HudSprite(1, 15, (byte)0);
      this.confirmButton.setPressSound(SoundManager.SFX_BUTTON);
   }

   @Override
   public final void onTouch(int x, int y, byte action) {
      // On a press (action 0) only the icon under the finger is lit and every other icon is reset.
      if (action == 0) {
         for(int i = 0; i < this.slotIcons.length; ++i) {
            if (this.slotIcons[i].rect.contains(x, y)) {
               this.slotIcons[i].setImageMode(1);
            } else {
               this.slotIcons[i].setImageMode(0);
            }
         }
      }

      // A release (action 1) on the confirm button leaves for screen 101 and skips the other
      // checks.
      if (this.confirmButton.contains(x, y, action) && action == 1) {
         GameCanvas.gotoScreen(101);
      } else {
         // Changing the list clears the tooltip and lastTile, since the old row no longer matches
         // its text.
         if (modeToggle.contains(x, y, action)) {
            this.applyScrollState(modeToggle);
            this.descriptionPanel.hide();
            lastTile = null;
         }

         if (this.columns[1].handleTouch(x, y, action)) {
            this.descriptionPanel.hide();
         }

         // Only a press inside column 1 moves focus; a spot between rows yields null, which resets
         // focus and hides the tooltip.
         if (this.columns[1].bounds.contains(x, y) && action == 0) {
            Sprite touched = this.columns[1].cellAt(x, y);
            currentTile = touched;
            if (touched == null) {
               this.resetFocus();
               this.descriptionPanel.hide();
               lastTile = null;
            } else {
               // The test reduces to kind 6 with non-null text, so empty rows hide the panel
               // instead of looking up a description.
               if (touched.getKind() == 6 && (touched.getKind() != 6 || ((TextBlock)touched).getText() != null)) {
                  this.descriptionPanel.setText(MissionTable.findDescription(((TextBlock)currentTile).text));
               } else {
                  this.descriptionPanel.hide();
               }

               GameCanvas.updateTaskTrace();
            }
         }

      }
   }

   @Override
   public final void drawColumns(Graphics g) {
      super.drawColumns(g);
      this.drawOverlays(g);
      this.descriptionPanel.draw(g);
      this.confirmButton.draw(g);
   }

   @Override
   public final void releaseColumns() {
      super.releaseColumns();
      this.descriptionPanel = null;
   }

   @Override
   public final void update() {
      // while moving, only an option list under the cursor handles the key
      if (Input.isPressed(8) || Input.isPressed(4)) {
         // The focused cell of the active column, read before super.update moves the focus.
         Sprite focused = this.columns[this.columnIndex].cells[this.columns[this.columnIndex].pageRow][this.columns[this.columnIndex].pageColumn];
         if (focused != null && focused.getKind() != 5) {
            return;
         }
      }

      super.update();
      if (Input.isPressed(2) || Input.isPressed(8)) {
         // A null or empty first row means the list is empty, so the rest of this update is
         // skipped and the tooltip is not touched.
         if (this.currentTile.getKind() == 6 && (((TextBlock)this.columns[1].cells[0][0]).text == null || "".equals(((TextBlock)this.columns[1].cells[0][0]).text))) {
            return;
         }

         if (this.currentTile.getKind() == 6) {
            this.descriptionPanel.setText(MissionTable.findDescription(((TextBlock)this.currentTile).text));
         } else {
            this.descriptionPanel.hide();
         }
      }

      // After keys 1 or 4 the tooltip follows the new focus: a description for a text row,
      // otherwise hidden.
      if (Input.isPressed(1) || Input.isPressed(4)) {
         if (this.currentTile.getKind() == 6) {
            this.descriptionPanel.setText(MissionTable.findDescription(((TextBlock)this.currentTile).text));
         } else {
            this.descriptionPanel.hide();
         }
      }

      if (Input.isPressed(4)) {
         ;
      }

      if (Input.isPressed(8)) {
         ;
      }

      if (!Input.isPressed(4) && !Input.isPressed(8) && !Input.isPressed(1)) {
         Input.isPressed(2);
      }

      if (Input.isPressed(20480)) {
         ;
      }

      Sprite cell;
      // With key 4 on an option list the selection advances and the rows are rebuilt; on any other
      // cell the tooltip is refreshed unless the list is empty.
      if (Input.isPressed(4)) {
         cell = this.columns[this.columnIndex].cells[this.columns[this.columnIndex].pageRow][this.columns[this.columnIndex].pageColumn];
         if (cell != null && cell.getKind() == 5) {
            ((OptionList)cell).moveSelection();
            this.applyScrollState((OptionList)cell);
         } else {
            if (this.currentTile.getKind() == 6 && (((TextBlock)this.columns[1].cells[0][0]).text == null || "".equals(((TextBlock)this.columns[1].cells[0][0]).text))) {
               return;
            }

            if (this.currentTile.getKind() == 6) {
               this.descriptionPanel.setText(MissionTable.findDescription(((TextBlock)this.currentTile).text));
            } else {
               this.descriptionPanel.hide();
            }
         }
      }

      // Key 8192 hides the tooltip, guarded because releaseColumns sets the panel to null.
      if (Input.isPressed(8192) && this.descriptionPanel != null) {
         this.descriptionPanel.hide();
      }

      // Key 8 repeats the key-4 handling, but an empty list only skips this step rather than the
      // whole update.
      if (Input.isPressed(8)) {
         cell = this.columns[this.columnIndex].cells[this.columns[this.columnIndex].pageRow][this.columns[this.columnIndex].pageColumn];
         if (cell != null && cell.getKind() == 5) {
            ((OptionList)cell).moveSelection();
            this.applyScrollState((OptionList)cell);
         } else if (this.currentTile.getKind() == 6 && (((TextBlock)this.columns[1].cells[0][0]).text == null || "".equals(((TextBlock)this.columns[1].cells[0][0]).text))) {
            ;
         } else {
            if (this.currentTile.getKind() == 6) {
               this.descriptionPanel.setText(MissionTable.findDescription(((TextBlock)this.currentTile).text));
            } else {
               this.descriptionPanel.hide();
            }
         }
      }

   }
}
