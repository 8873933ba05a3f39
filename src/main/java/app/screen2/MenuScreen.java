/*
 * Builds the in-game pause menu from two paged grids. Column 0 holds the tab buttons and close
 * button; column 1 holds the return-to-map button, vibration and music switches, the music and
 * effect volume sliders, and two more buttons. onTouch runs a chain of hit tests, and the first
 * match wins: tabs switch panels through WindowManager, the switches and sliders write GameCanvas
 * and SoundManager settings, and two buttons open confirm dialogs whose listeners do the leaving.
 * Releasing saves settings and clears the static caches.
 */
package app.screen2;

import app.GameCanvas;
import app.GameUtil;
import app.effect.EffectData;
import app.scene.DelegateScreen;
import app.scene.HelpScreen;
import app.sound.SoundManager;

import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

import com.game.dialog.ItemData;
import com.app.map.DialogBox;
import com.app.map.FrameSprite;
import com.app.map.HudSprite;
import com.app.map.PagedGrid;
import com.app.map.ProgressBar;
import com.app.map.TextBlock;
import com.app.map.TextLabel;
import com.app.map.ToggleWidget;

public final class MenuScreen extends BoardController {
   public static FrameSprite cachedBitmapA;
   FrameSprite actionButton;
   public static FrameSprite cachedBitmapB;
   public static FrameSprite cachedBitmapC;
   public static FrameSprite cachedBitmapD;
   public static FrameSprite cachedBitmapE;
   public static FrameSprite cachedBitmapF;
   public static FrameSprite cachedBitmapG;
   ToggleWidget vibrationToggle;
   ToggleWidget musicToggle;
   HudSprite returnMapButton;
   public static FrameSprite cachedBitmapH;
   public static FrameSprite cachedBitmapI;
   public static FrameSprite cachedBitmapJ;
   public static FrameSprite cachedBitmapK;
   public static FrameSprite cachedBitmapL;
   public static FrameSprite cachedBitmapM;
   public static FrameSprite cachedBitmapN;
   FrameSprite decorSpriteS;
   FrameSprite decorSpriteT;
   FrameSprite decorSpriteU;
   FrameSprite decorSpriteV;
   FrameSprite decorSpriteW;
   FrameSprite decorSpriteX;
   FrameSprite decorSpriteY;
   static TextBlock cachedTileO;
   static TextLabel cachedTileP;
   /**
    * Stage data row used by ConfirmReturnMapListener when the map is reloaded.
    */
   public static short returnMapIndex = 26;
   static TextBlock cachedTileQ;
   static TextBlock cachedTileR;
   HudSprite statusButton;
   HudSprite equipButton;
   HudSprite skillButton;
   HudSprite forgeButton;
   HudSprite bagButton;
   HudSprite menuButton;
   HudSprite closeButton;
   Image msStripTexture;
   Image soundBarTexture;
   HudSprite returnButton;
   HudSprite mainMenuButton;
   ProgressBar musicSlider;
   ProgressBar soundSlider;

   public MenuScreen() {
      this.initGame();
   }

   @Override
   public final void initGame() {
      super.initGame();
      this.columns = new PagedGrid[2];
      this.columns[0] = new PagedGrid(0, 7, 1, 21);
      // Both modes get the same column-1 grid.
      if (GameCanvas.trialMode) {
         this.columns[1] = new PagedGrid(1, 2, 7, 0);
      } else {
         this.columns[1] = new PagedGrid(1, 2, 7, 0);
      }

      // Column 0 cells in add order: five tab buttons, the menu button, then the close button.
      this.statusButton = (HudSprite)this.columns[0].addCell(new HudSprite(0, 2, (byte)0));
      this.equipButton = (HudSprite)this.columns[0].addCell(new HudSprite(0, 3, (byte)0));
      this.skillButton = (HudSprite)this.columns[0].addCell(new HudSprite(0, 4, (byte)0));
      this.forgeButton = (HudSprite)this.columns[0].addCell(new HudSprite(1, 2, (byte)0));
      this.bagButton = (HudSprite)this.columns[0].addCell(new HudSprite(1, 3, (byte)0));
      this.menuButton = (HudSprite)this.columns[0].addCell(new HudSprite(1, 4, (byte)0));
      // The menu button is pinned to sprite frame 1.
      this.menuButton.setOverrideFrame(1);
      this.closeButton = (HudSprite)this.columns[0].addCell(new HudSprite(1, 15, (byte)0));
      this.closeButton.setPressSound(SoundManager.SFX_BUTTON);
      this.decorSpriteS = new FrameSprite(7, 1);
      this.columns[0].addExtra(this.decorSpriteS);
      this.decorSpriteT = new FrameSprite(8, 1);
      this.columns[0].addExtra(this.decorSpriteT);
      this.decorSpriteU = new FrameSprite(9, 3);
      this.columns[0].addExtra(this.decorSpriteU);
      this.actionButton = new FrameSprite(9, 4);
      this.columns[0].addExtra(this.actionButton);
      this.decorSpriteV = new FrameSprite(9, 5);
      this.columns[0].addExtra(this.decorSpriteV);
      this.decorSpriteW = new FrameSprite(9, 6);
      this.columns[0].addExtra(this.decorSpriteW);
      this.decorSpriteX = new FrameSprite(9, 9);
      this.columns[0].addExtra(this.decorSpriteX);
      this.decorSpriteY = new FrameSprite(9, 10);
      this.columns[0].addExtra(this.decorSpriteY);
      this.returnMapButton = new HudSprite(9, 13, (byte)0);
      this.columns[1].addCell(this.returnMapButton);
      this.returnMapButton.setPressSound(SoundManager.SFX_BUTTON);
      // Return-to-map stays visible but inactive when GameCanvas forbids it or ItemData locks it.
      if (!GameCanvas.returnMapAllowed || ItemData.returnMapLocked) {
         this.returnMapButton.setActive(false);
      }

      this.vibrationToggle = new ToggleWidget(7);
      this.columns[1].addCell(this.vibrationToggle);
      this.musicToggle = new ToggleWidget(8);
      this.columns[1].addCell(this.musicToggle);
      // The switches mirror the stored GameCanvas flags each time the menu is built.
      if (GameCanvas.musicOn) {
         this.musicToggle.setOn(true);
      } else {
         this.musicToggle.setOn(false);
      }

      if (GameCanvas.vibrationOn) {
         this.vibrationToggle.setOn(true);
      } else {
         this.vibrationToggle.setOn(false);
      }

      // Textures are loaded once per instance; the null checks keep a rebuild on the same instance
      // from loading them again.
      if (this.msStripTexture == null) {
         this.msStripTexture = GameUtil.loadImage("ms_strip");
      }

      if (this.soundBarTexture == null) {
         this.soundBarTexture = GameUtil.loadImage("sound_bar");
      }

      // Sliders are reused on a rebuild, but the overlay, cover and value are set every time.
      if (this.musicSlider == null) {
         this.musicSlider = new ProgressBar(9, 11, 0, 100, this.msStripTexture);
      }

      this.musicSlider.setOverlay(this.soundBarTexture);
      this.musicSlider.enableCover();
      // Volume is kept as a float from 0 to 1 and shown as 0 to 100; the cast truncates, so 0.755
      // shows as 75.
      this.musicSlider.setValue((int)(SoundManager.getInstance().musicVolume * 100.0F));
      if (this.soundSlider == null) {
         this.soundSlider = new ProgressBar(9, 12, 0, 100, this.msStripTexture);
      }

      this.soundSlider.setOverlay(this.soundBarTexture);
      this.soundSlider.enableCover();
      this.soundSlider.setValue((int)(SoundManager.getInstance().effectVolume * 100.0F));
      // Column 1 cell order: return-to-map, vibration, music, the two sliders, then the two
      // buttons below.
      this.columns[1].addCell(this.musicSlider);
      this.columns[1].addCell(this.soundSlider);
      this.mainMenuButton = new HudSprite(9, 1, (byte)0);
      this.columns[1].addCell(this.mainMenuButton);
      this.mainMenuButton.setPressSound(SoundManager.SFX_BUTTON);
      this.returnButton = new HudSprite(9, 2, (byte)0);
      this.columns[1].addCell(this.returnButton);
      this.returnButton.setPressSound(SoundManager.SFX_BUTTON);
      this.columns[0].layoutCells();
      this.columns[1].layoutCells();
      // Focus starts on the cell at the active column's page row and column.
      currentTile = this.columns[columnIndex].cells[this.columns[columnIndex].pageRow][this.columns[columnIndex].pageColumn];
   }

   @Override
   public final void onTouch(int x, int y, byte action) {
      // Each tab reacts only on release (action 1) and asks WindowManager for its panel id: 0, 1,
      // 2, 4 or 32.
      if (this.statusButton.contains(x, y, action) && action == 1) {
         WindowManager.switchScreen(0);
      } else if (this.equipButton.contains(x, y, action) && action == 1) {
         WindowManager.switchScreen(1);
      } else if (this.skillButton.contains(x, y, action) && action == 1) {
         WindowManager.switchScreen(2);
      } else if (this.forgeButton.contains(x, y, action) && action == 1) {
         WindowManager.switchScreen(4);
      } else if (this.bagButton.contains(x, y, action) && action == 1) {
         WindowManager.switchScreen(32);
      } else {
         // The menu button's hit test runs but its result is unused, so control always falls
         // through to the close button check.
         this.menuButton.contains(x, y, action);
         if (this.closeButton.contains(x, y, action) && action == 1) {
            GameCanvas.gotoScreen(101);
         } else if (this.returnMapButton != null && this.returnMapButton.contains(x, y, action)) {
            if (action == 1) {
               DialogBox dialog = new DialogBox();
               // The trial title leaves out the 30% experience warning, in line with
               // ConfirmReturnMapListener, which makes no deduction in trial mode.
               if (GameCanvas.trialMode) {
                  dialog.setTitle("是否确定返回大地图?");
               } else {
                  dialog.setTitle("是否确定返回大地图?(将扣除人物当前等级经验的30%)");
               }

               // Confirm uses button slot 0 and cancel uses slot 2; the listeners do the work
               // after the user chooses.
               dialog.setButton("确定", 0, new ConfirmReturnMapListener());
               dialog.setButton("取消", 2, new CancelReturnMapListener());
               dialog.show();
            }
         } else if (this.vibrationToggle != null && this.vibrationToggle.contains(x, y, action)) {
            if (action == 1) {
               // The switch's state, read after the hit test, is copied into
               // GameCanvas.vibrationOn.
               if (this.vibrationToggle.isOn()) {
                  GameCanvas.vibrationOn = true;
                  // Each switch to on gives a 300 ms vibration as a sample.
                  GameCanvas.vibrate(300);
               } else {
                  GameCanvas.vibrationOn = false;
               }
            }
         } else if (this.musicToggle != null && this.musicToggle.contains(x, y, action)) {
            if (action == 1) {
               if (this.musicToggle.isOn()) {
                  GameCanvas.musicOn = true;
                  // Turning music on also rebuilds the cell mask from EffectData.pulseScales and
                  // centres the cursor on the switch: left 100 and width 60 give x = 130.
                  GameCanvas.instance.buildCellMask(EffectData.pulseScales);
                  GameCanvas.instance.setCursorPosition(this.musicToggle.rect.getLeft() + this.musicToggle.rect.getWidth() / 2, this.musicToggle.rect.getTop() + this.musicToggle.rect.getHeight() / 2);
               } else {
                  GameCanvas.musicOn = false;
               }
               // The sound manager is told the new music flag on every release, whether on or off.
               GameCanvas.soundManager.setMusicEnabled(GameCanvas.musicOn);
            }
         } else if (this.musicSlider != null && this.musicSlider.contains(x, y, action)) {
            // Music volume follows every non-press action, so it changes while dragging; a value
            // of 50 out of 100 sets 0.5.
            if (action != 0) {
               GameCanvas.soundManager.setMusicVolume((float)this.musicSlider.getValue() / (float)this.musicSlider.getMaxValue());
            }
         } else if (this.soundSlider != null && this.soundSlider.contains(x, y, action)) {
            // Effect volume changes only on release, then plays a sample effect at the new level.
            if (action == 1) {
               GameCanvas.soundManager.setEffectVolume((float)this.soundSlider.getValue() / (float)this.soundSlider.getMaxValue());
               GameCanvas.soundManager.play(SoundManager.SFX_AXE_1);
            }
         } else if (this.mainMenuButton != null && this.mainMenuButton.contains(x, y, action)) {
            if (action == 1) {
               // HelpScreen.pendingScreen is set to 31 before switching to screen 9.
               HelpScreen.pendingScreen = 31;
               GameCanvas.gotoScreen(9);
            }
         } else if (this.returnButton != null && this.returnButton.contains(x, y, action) && action == 1) {
            DialogBox dialog = new DialogBox();
            dialog.setTitle("是否确定返回主菜单?");
            dialog.setButton("确定", 0, new ConfirmMainMenuListener());
            dialog.setButton("取消", 2, new CancelMainMenuListener());
            dialog.show();
         }
      }
   }

   @Override
   public final void drawColumns(Graphics g) {
      // Drawing order puts the overlays above the columns and the close button above both.
      super.drawColumns(g);
      this.drawOverlays(g);
      this.closeButton.draw(g);
   }

   @Override
   public final void releaseColumns() {
      // The cached sprites and tiles are static. Releasing any instance clears them for every
      // instance. The switches and sliders are kept, as the title's settings page keeps them.
      super.releaseColumns();
      // Settings are saved on every release, after the switch and slider changes made while the
      // menu was open.
      GameCanvas.saveSettings();
      cachedBitmapA = null;
      cachedBitmapB = null;
      cachedBitmapC = null;
      cachedBitmapD = null;
      cachedBitmapE = null;
      cachedBitmapF = null;
      cachedBitmapG = null;
      cachedBitmapH = null;
      cachedBitmapI = null;
      cachedBitmapJ = null;
      cachedBitmapK = null;
      cachedBitmapL = null;
      cachedBitmapM = null;
      cachedBitmapN = null;
      cachedTileO = null;
      cachedTileP = null;
      cachedTileR = null;
      cachedTileQ = null;
   }

   @Override
   public final void update() {
      if (GameCanvas.getScreenId() != 7) {
         ;
      }
   }
}
