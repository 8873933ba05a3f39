/*
 * In-game hub menu. initGame adds the background frames, the gift box and eight buttons to a
 * single-column PagedGrid as extras and adds a back button as a cell. It also shows the player's
 * gold in a text block. onTouch maps a touch with action 1 on each button to a screen change, an
 * actionHandler dispatch code or a GameCanvas flag. closeButton and goldLabel are static and are
 * drawn separately, after the grid and overlays.
 */
package app.screen2;

import app.GameCanvas;
import app.player.Player;
import app.sound.SoundManager;

import com.app.map.FrameSprite;
import com.app.map.HudSprite;
import com.app.map.PagedGrid;
import com.app.map.TextBlock;

import platform.ui.graphics.Graphics;

public final class ShopScreen extends BoardController {
   /**
    * Static and rebuilt by each initGame; it is drawn by drawColumns directly, not through the
    * grid.
    */
   public static FrameSprite closeButton;
   public static TextBlock goldLabel;
   HudSprite returnButton;
   HudSprite restartButton;
   HudSprite upgradeButton;
   HudSprite sellButton;
   HudSprite helpButton;
   HudSprite purchaseButton;
   HudSprite inventoryButton;
   HudSprite exitButton;
   HudSprite backToGameButton;
   FrameSprite giftBoxButton;

   public ShopScreen() {
      this.initGame();
   }

   @Override
   public final void initGame() {
      super.initGame();
      this.columns = new PagedGrid[1];
      this.columns[0] = new PagedGrid(0, 1, 1, 13);
      this.columns[0].addExtra(new FrameSprite(46, 1));
      this.columns[0].addExtra(new FrameSprite(47, 1));
      this.columns[0].addExtra(new FrameSprite(48, 1));
      this.giftBoxButton = (FrameSprite)this.columns[0].addExtra(new FrameSprite(52, 3));
      this.returnButton = (HudSprite)this.columns[0].addExtra(new HudSprite(46, 2, (byte)0));
      this.returnButton.setPressSound(SoundManager.SFX_BUTTON);
      this.restartButton = (HudSprite)this.columns[0].addExtra(new HudSprite(46, 3, (byte)0));
      this.restartButton.setPressSound(SoundManager.SFX_BUTTON);
      this.upgradeButton = (HudSprite)this.columns[0].addExtra(new HudSprite(46, 4, (byte)0));
      this.upgradeButton.setPressSound(SoundManager.SFX_BUTTON);
      this.sellButton = (HudSprite)this.columns[0].addExtra(new HudSprite(47, 2, (byte)0));
      this.sellButton.setPressSound(SoundManager.SFX_BUTTON);
      this.helpButton = (HudSprite)this.columns[0].addExtra(new HudSprite(46, 6, (byte)0));
      this.helpButton.setPressSound(SoundManager.SFX_BUTTON);
      this.purchaseButton = (HudSprite)this.columns[0].addExtra(new HudSprite(46, 5, (byte)0));
      this.purchaseButton.setPressSound(SoundManager.SFX_BUTTON);
      this.inventoryButton = (HudSprite)this.columns[0].addExtra(new HudSprite(47, 3, (byte)0));
      this.inventoryButton.setPressSound(SoundManager.SFX_BUTTON);
      this.exitButton = (HudSprite)this.columns[0].addExtra(new HudSprite(47, 4, (byte)0));
      this.exitButton.setPressSound(SoundManager.SFX_BUTTON);
      // The back button is the only sprite placed with addCell; every other button is an extra of
      // the grid.
      this.backToGameButton = (HudSprite)this.columns[0].addCell(new HudSprite(1, 15, (byte)0));
      this.backToGameButton.setPressSound(SoundManager.SFX_BUTTON);
      this.columns[0].layoutCells();
      // currentTile is taken from cells[0][0] after layoutCells.
      this.currentTile = this.columns[0].cells[0][0];
      goldLabel = new TextBlock(46, 8);
      // The gold label and close button are positioned by hand (top 51, left 43) after layout,
      // since neither is added to the grid.
      goldLabel.rect.setTop(51);
      // Gold text is a snapshot of GameCanvas.player.stats[14] taken when initGame runs.
      goldLabel.setText((new StringBuilder(String.valueOf(GameCanvas.player.stats[14]))).toString());
      closeButton = new FrameSprite(46, 7);
      closeButton.rect.setLeft(43);
      closeButton.setActive(true);
   }

   @Override
   public final void onTouch(int x, int y, byte action) {
      // Each branch tests action == 1 inside its condition. A touch with another action on one
      // button therefore falls through and is tested against the later buttons, in this order.
      if(this.backToGameButton.contains(x, y, action) && action == 1) {
         GameCanvas.gotoScreen(101);
      } else if(this.giftBoxButton.contains(x, y, action) && action == 1) {
         // When giftBought is set, the same message goes to both statusText and showMessage;
         // otherwise dispatch code 11 is sent.
         if(GameCanvas.giftBought) {
            GameCanvas.statusText = "您已购买该礼包！";
            GameCanvas.showMessage("您已购买该礼包！");
         } else {
            GameCanvas.actionHandler.dispatch((byte)11);
         }
      } else if(this.returnButton.contains(x, y, action) && action == 1) {
         GameCanvas.gotoScreen(38);
      } else if(this.restartButton.contains(x, y, action) && action == 1) {
         // Both gift flags are cleared before action 2 is dispatched.
         GameCanvas.giftOpened = false;
         GameCanvas.giftPending = false;
         GameCanvas.actionHandler.dispatch((byte)2);
      } else if(this.upgradeButton.contains(x, y, action) && action == 1) {
         // The upgrade and purchase buttons both dispatch action 1. buyConfirmed is true only
         // here, when hasGift is set and player stat 19 has reached Player.levelCap. Otherwise
         // action 3 is dispatched instead.
         if(GameCanvas.hasGift && GameCanvas.player.stats[19] >= Player.levelCap) {
            GameCanvas.buyConfirmed = true;
            GameCanvas.actionHandler.dispatch((byte)1);
         } else {
            GameCanvas.actionHandler.dispatch((byte)3);
         }
      } else if(this.helpButton.contains(x, y, action) && action == 1) {
         // This button only raises shouldExit; update reads it and closes the hub to the level.
         GameCanvas.shouldExit = true;
      } else if(this.purchaseButton.contains(x, y, action) && action == 1) {
         // Here buyConfirmed is set false before action 1; without hasGift, only a hint is shown.
         if(GameCanvas.hasGift) {
            GameCanvas.buyConfirmed = false;
            GameCanvas.actionHandler.dispatch((byte)1);
         } else {
            GameCanvas.showHint("已购买过,无需再次购买");
         }
      } else if(this.inventoryButton.contains(x, y, action) && action == 1) {
         GameCanvas.actionHandler.dispatch((byte)7);
      } else if(this.exitButton.contains(x, y, action) && action == 1) {
         GameCanvas.gotoScreen(40);
      } else if(this.sellButton.contains(x, y, action) && action == 1) {
         // The gift panel (37); it closes back to this hub.
         GameCanvas.gotoScreen(37);
      }

   }

   @Override
   public final void drawColumns(Graphics graphics) {
      // The grid and overlays are drawn first; closeButton and goldLabel are painted on top.
      super.drawColumns(graphics);
      this.drawOverlays(graphics);
      closeButton.draw(graphics);
      goldLabel.draw(graphics);
   }

   @Override
   public final void update() {
      // super.update runs first. A pending shouldExit is then cleared before leaving for screen
      // 101, so returning to the hub does not trigger a second exit.
      super.update();
      if(GameCanvas.shouldExit) {
         GameCanvas.shouldExit = false;
         GameCanvas.gotoScreen(101);
      }
   }
}
