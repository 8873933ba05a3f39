/*
 * Character info screen with four skill cards in a 2x2 grid. initGame loads animation 26 if needed
 * and builds each skill's icon, name text and five component ids from GameData. It then lays out
 * the cards, a scrolling intro text and a description label, and shows skill 0 on the portrait.
 * update maps the current tile to a skill index and, on input codes 1, 2, 4 or 8, refreshes the
 * description and portrait. drawColumns steps the portrait through cycleFrames whenever its image
 * raises flag 4, and releaseColumns drops the portrait and skill arrays, so initGame must run
 * again before another draw.
 */
package app.screen2;

import app.Assets;
import app.GameCanvas;
import app.input.Input;

import com.app.map.CardSprite;
import com.app.map.FrameSprite;
import com.app.map.PagedGrid;
import com.app.map.TextBlock;
import com.engine.sprite.AnimData;
import com.game.buff.Equipment;
import com.game.buff.GameData;

import platform.ui.graphics.Graphics;

import java.lang.reflect.Array;

public final class WarriorInfoScreen extends BoardController {
   public CardSprite[] cellButtons;
   public FrameSprite portraitFrame;
   /**
    * skillIndexes[s] holds five skillAux columns of skill s; showSkill uses them as rows of
    * skillStats and skillAux.
    */
   public short[][] skillIndexes;
   public String[] skillNames;
   public TextBlock descriptionLabel;
   public int selectedIndex = 0;
   public Equipment[] skillIcons = new Equipment[4];
   /**
    * Portrait image frames shown in turn; after the sixth (23), drawColumns wraps back to 8.
    */
   public int[] cycleFrames = new int[]{8, 9, 10, 21, 22, 23};

   public WarriorInfoScreen() {
      this.initGame();
   }

   /**
    * Each of the skill's five entries shows its part on the portrait: image skillStats column 4 in
    * the part that the stageInfo row named by skillAux column 11 gives.
    */
   private void showSkill(int skill) {
      for(int index = 0; index < this.skillIndexes[skill].length; ++index) {
         short statValue = GameData.skillStats[this.skillIndexes[skill][index]][4];
         short stageIndex = GameData.skillAux[this.skillIndexes[skill][index]][11];
         this.portraitFrame.image.addItem(GameData.stageInfo[stageIndex][1], statValue);
      }

   }

   @Override
   public final void initGame() {
      if(Assets.assetData[26] == null) {
         GameCanvas.animIds = null;
         GameCanvas.animIds = new int[1];
         GameCanvas.animIds[0] = 26;
         AnimData.loadAnim("animation.bin", GameCanvas.animIds, Assets.assetData, Assets.assetSizes);
      }

      int[] dimensions = new int[]{4, 5};
      // Array.newInstance with {4, 5} builds a short[4][5]: four skills with five entries each.
      this.skillIndexes = (short[][])Array.newInstance(Short.TYPE, dimensions);
      this.skillNames = new String[4];

      int index;
      for(int skill = 0; skill < this.skillIndexes.length; ++skill) {
         byte type = 0;
         // Skill s takes its id from column 1 of stageInfo row s + 21, so the four skills use rows
         // 21 to 24.
         short skillId = GameData.stageInfo[skill + 21][1];
         this.skillIcons[skill] = Equipment.createTypedItem(type, skillId);
         // The name text is skillTexts column 0, then the separator |-|, then column 1.
         this.skillNames[skill] = (new StringBuilder(String.valueOf(GameData.skillTexts[skillId][0]))).append("|-|").append(GameData.skillTexts[skillId][1]).toString();

         for(index = 0; index < this.skillIndexes[skill].length; ++index) {
            // The first five skillAux columns of the skill id become its component ids.
            this.skillIndexes[skill][index] = GameData.skillAux[skillId][index];
         }
      }

      // super.initGame runs after the skill data is built and before the grid is created.
      super.initGame();
      this.cellButtons = new CardSprite[4];
      this.columns = new PagedGrid[1];
      this.columns[0] = new PagedGrid(0, 2, 2, 10);
      this.columns[0].addExtra(new FrameSprite(21, 1));
      TextBlock intro = (TextBlock)this.columns[0].addExtra(new TextBlock(21, 4, "拥有巨大的体型和惊人的力量,|可以使用大剑,锤子和斧子等普通战士难以挥动的重型武器.|怒气是野蛮人的力量来源,受到伤害越多怒气增长的越快,|不断的攻击也可迅速提高怒气."));
      intro.enableAutoScroll();
      intro.setScrollStep();
      intro.pauseScroll();
      this.descriptionLabel = (TextBlock)this.columns[0].addExtra(new TextBlock(21, 6));
      this.cellButtons[0] = (CardSprite)this.columns[0].setCell(new CardSprite(21, 5, this.skillIcons[0]), 0, 0);
      this.cellButtons[1] = (CardSprite)this.columns[0].setCell(new CardSprite(21, 5, this.skillIcons[1]), 0, 1);
      // Cards 1 to 3 are placed from card 0's rect: one column right is left + width + 22, and one
      // row down is top + height + 21. With card 0 at left 10 and width 60, card 1 sits at left
      // 92.
      this.cellButtons[1].rect.setBounds(this.cellButtons[0].rect.getLeft() + this.cellButtons[0].rect.getWidth() + 22, this.cellButtons[0].rect.getTop(), this.cellButtons[0].rect.getWidth(), this.cellButtons[0].rect.getHeight());
      this.cellButtons[2] = (CardSprite)this.columns[0].setCell(new CardSprite(21, 5, this.skillIcons[2]), 1, 0);
      this.cellButtons[2].rect.setBounds(this.cellButtons[0].rect.getLeft(), this.cellButtons[0].rect.getTop() + this.cellButtons[0].rect.getHeight() + 21, this.cellButtons[0].rect.getWidth(), this.cellButtons[0].rect.getHeight());
      this.cellButtons[3] = (CardSprite)this.columns[0].setCell(new CardSprite(21, 5, this.skillIcons[3]), 1, 1);
      this.cellButtons[3].rect.setBounds(this.cellButtons[0].rect.getLeft() + this.cellButtons[0].rect.getWidth() + 22, this.cellButtons[0].rect.getTop() + this.cellButtons[0].rect.getHeight() + 21, this.cellButtons[0].rect.getWidth(), this.cellButtons[0].rect.getHeight());

      for(index = 0; index < this.cellButtons.length; ++index) {
         this.cellButtons[index].finish();
      }

      this.portraitFrame = new FrameSprite(0, 3, 23, 5);
      this.portraitFrame.pathIndex = 33;
      this.portraitFrame.setSpriteFrame(8);
      // The portrait starts on cycleFrames[selectedIndex], which is frame 8 when selectedIndex is
      // 0, and has capacity for five items, one per skill component.
      this.portraitFrame.image.setFrame(this.cycleFrames[this.selectedIndex]);
      this.portraitFrame.image.setCapacity(5);
      this.columns[0].layoutCells();
      // currentTile starts on cell (0,0), which setCell filled with card 0, so the description and
      // showSkill(0) both match it.
      this.currentTile = this.columns[0].cells[0][0];
      this.dismissStartPanel();
      this.showSkill(0);
      this.descriptionLabel.setText(((CardSprite)this.currentTile).getCard().getSubtitle());
   }

   @Override
   public final void drawColumns(Graphics graphics) {
      super.drawColumns(graphics);
      this.portraitFrame.draw(graphics);
      // When the image sets flag 4, clearFlag(15), setFlag(8) and mode 0 are applied and the next
      // cycle frame is chosen. From index 5 (frame 23), it wraps to index 0 (frame 8).
      if(this.portraitFrame.image.hasFlag(4)) {
         this.portraitFrame.image.clearFlag(15);
         this.portraitFrame.image.setFlag(8);
         this.portraitFrame.image.setMode(0);
         ++this.selectedIndex;
         if(this.selectedIndex >= this.cycleFrames.length) {
            this.selectedIndex = 0;
         }

         this.portraitFrame.image.setFrame(this.cycleFrames[this.selectedIndex]);
      }

      // The arrow cursor draws over the portrait and before the overlays.
      WindowManager.arrowCursor.draw(graphics);
      this.drawOverlays(graphics);
   }

   @Override
   public final void releaseColumns() {
      // The start panel is dismissed before the base release, and the portrait is released before
      // its field is nulled.
      this.dismissStartPanel();
      super.releaseColumns();
      this.portraitFrame.release();
      this.portraitFrame = null;
      this.skillNames = null;
      this.skillIndexes = null;
   }

   @Override
   public final void update() {
      // Input 8192 is checked before super.update, so that press leaves for screen 16 without grid
      // navigation. Input 16384 is checked only after super.update has run.
      if(Input.isPressed(8192)) {
         this.dismissStartPanel();
         GameCanvas.gotoScreen(16);
      } else {
         super.update();
         if(Input.isPressed(16384)) {
            GameCanvas.gotoScreen(3);
         } else {
            int selected;
            // The current tile is matched against the four cards; any other tile counts as skill
            // 0.
            if(this.currentTile == this.cellButtons[0]) {
               selected = 0;
            } else if(this.currentTile == this.cellButtons[1]) {
               selected = 1;
            } else if(this.currentTile == this.cellButtons[2]) {
               selected = 2;
            } else if(this.currentTile == this.cellButtons[3]) {
               selected = 3;
            } else {
               selected = 0;
            }

            // The refresh runs only on input codes 1, 2, 4 or 8, and after super.update, so it
            // uses the current tile as super.update left it.
            if(Input.isPressed(1) || Input.isPressed(2) || Input.isPressed(4) || Input.isPressed(8)) {
               this.descriptionLabel.setText(((CardSprite)this.currentTile).getCard().getSubtitle());
               this.showSkill(selected);
            }

         }
      }
   }
}
