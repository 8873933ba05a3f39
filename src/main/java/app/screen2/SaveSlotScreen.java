/*
 * Save slot picker for two slots. The constructor reads each saved slot's header from
 * SaveManager.saveBuffers into the level, time and gold labels and the static item ids. It then
 * groups each slot's sprites into a ScrollPanel with a New button, plus a Load button when the
 * slot is saved. onTouch routes New and Load to startNewGame, confirmOverwrite or continueGame,
 * and each of these sets the static selectedSlot that ConfirmNewGameListener reads later.
 * drawColumns paints the title backdrop, the grid, both groups and the item frames, and update
 * advances the groups' scrolling each frame.
 */
package app.screen2;

import app.ErrorReporter;
import app.GameCanvas;
import app.Assets;
import app.player.Player;
import app.savedata.SaveManager;
import app.sound.SoundManager;
import app.scene.TitleScreen;

import com.app.map.DialogBox;
import com.app.map.FrameSprite;
import com.app.map.HudData;
import com.app.map.HudSprite;
import com.app.map.PagedGrid;
import com.app.map.Rect;
import com.app.map.ScrollPanel;
import com.app.map.TextLabel;
import com.engine.sprite.AnimData;
import com.game.buff.GameData;

import platform.ui.graphics.Graphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class SaveSlotScreen extends BoardController {
   /**
    * Item ids from slot 1's save header. drawColumns uses each id that is not below zero as a row
    * of GameData.skillAux and GameData.skillStats. These fields are static, so a value from an
    * earlier screen survives when a header read stops before reaching it.
    */
   public static int slot1Item1;
   public static int slot1Item2;
   public static int slot1Item3;
   public static int slot1Item4;
   public static int slot1Item5;
   /**
    * Slot 2's five item ids, read the same way; drawColumns skips an id only when it equals -1.
    */
   public static int slot2Item1;
   public static int slot2Item2;
   public static int slot2Item3;
   public static int slot2Item4;
   public static int slot2Item5;
   static FrameSprite slot1Button;
   static FrameSprite slot2Button;
   static FrameSprite slot1Panel;
   static FrameSprite slot2Panel;
   static TextLabel slot1LevelLabel;
   static TextLabel slot2LevelLabel;
   static TextLabel slot1TimeLabel;
   static TextLabel slot2TimeLabel;
   static TextLabel slot1GoldLabel;
   static TextLabel slot2GoldLabel;
   static HudSprite slot1NewButton;
   static HudSprite slot1LoadButton;
   static HudSprite slot2NewButton;
   static HudSprite slot2LoadButton;
   /**
    * Slot index (0 or 1) chosen last; ConfirmNewGameListener reads it when the dialog is
    * confirmed, because the slot is not passed to it.
    */
   public static int selectedSlot;
   public static Rect emptyBounds;
   /**
    * Per-slot saved state; drawColumns reads it to decide whether each item frame is filled or
    * hidden.
    */
   boolean[] slotExists;
   HudSprite backButton;
   public int startMode;
   public FrameSprite slot1Frame;
   public FrameSprite slot2Frame;
   ScrollPanel slot1Group;
   ScrollPanel slot2Group;

   static {
      emptyBounds = new Rect(0, 0, 0, 0);
   }

   /**
    * Each construction resets selectedSlot to 0 and rebuilds the static slot buttons, panels and
    * labels.
    */
   public SaveSlotScreen(byte startMode) {
      selectedSlot = 0;
      this.slotExists = new boolean[2];
      this.backButton = new HudSprite(1, 15, (byte)0);
      this.backButton.setPressSound(SoundManager.SFX_BUTTON);
      // Both slot frames below are built with animation 23, so it is loaded from animation.bin,
      // but only when Assets.assetData has no entry for it yet.
      if (Assets.assetData[23] == null) {
         GameCanvas.animIds = null;
         GameCanvas.animIds = new int[1];
         GameCanvas.animIds[0] = 23;
         AnimData.loadAnim("animation.bin", GameCanvas.animIds, Assets.assetData, Assets.assetSizes);
      }

      this.startMode = startMode;
      this.initGame();
      this.columns = new PagedGrid[1];
      this.columns[0] = new PagedGrid(0, 1, 2, 12);
      slot1Button = new FrameSprite(17, 2);
      slot1Button.setPressSound(SoundManager.SFX_BUTTON);
      slot2Button = new FrameSprite(18, 2);
      slot2Button.setPressSound(SoundManager.SFX_BUTTON);
      slot1Panel = new FrameSprite(17, 4);
      slot2Panel = new FrameSprite(18, 3);
      slot1Panel.setSpriteFrame(1);
      slot2Panel.setSpriteFrame(1);
      slot1LevelLabel = new TextLabel(17, 6, GameCanvas.numberFont, 1);
      slot2LevelLabel = new TextLabel(18, 4, GameCanvas.numberFont, 1);
      slot1TimeLabel = new TextLabel(17, 8, GameCanvas.numberFont, 1);
      slot2TimeLabel = new TextLabel(18, 5, GameCanvas.numberFont, 1);
      slot1GoldLabel = new TextLabel(17, 10, GameCanvas.numberFont, 1);
      slot2GoldLabel = new TextLabel(18, 6, GameCanvas.numberFont, 1);
      this.columns[0].layoutCells();
      // The current tile is the cell at the active column's page row and page column, read after
      // layoutCells has laid the grid out.
      this.currentTile = this.columns[this.columnIndex]
              .cells[this.columns[this.columnIndex].pageRow][this.columns[this.columnIndex].pageColumn];
      // Each slot frame uses animation 23 and starts on image frame 5. Its capacity of 5 matches
      // the five item ids per slot, and it is placed on the HUD rect of the panel it overlays
      // (17,4 for slot 1, 18,3 for slot 2).
      this.slot1Frame = new FrameSprite(17, 4, 23, 5);
      this.slot1Frame.pathIndex = 33;
      this.slot1Frame.image.setFrame(5);
      this.slot1Frame.image.setCapacity(5);
      this.slot1Frame.rect.setFromArray(HudData.getRect(17, 4));
      this.slot2Frame = new FrameSprite(18, 3, 23, 5);
      this.slot2Frame.pathIndex = 33;
      this.slot2Frame.image.setFrame(5);
      this.slot2Frame.image.setCapacity(5);
      this.slot2Frame.rect.setFromArray(HudData.getRect(18, 3));

      for(int index = 0; index < this.slotExists.length; ++index) {
         this.slotExists[index] = false;
      }

      // slotExists is replaced by the array SaveManager.loadSlots returns; each savedFlags check
      // below then forces its own entry to true.
      this.slotExists = SaveManager.loadSlots();
      // slot header: level, gold, play time in seconds, then the five item ids
      if(SaveManager.savedFlags[0]) {
         this.slotExists[0] = true;
         // Each header field is a 4-byte int read with DataInputStream, so the eight fields take
         // the first 32 bytes of the buffer.
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(SaveManager.saveBuffers[0]));
         int level = 0;
         int playTime = 0;
         int gold = 0;

         try {
            level = stream.readInt();
            gold = stream.readInt();
            playTime = stream.readInt();
            slot1Item1 = stream.readInt();
            slot1Item2 = stream.readInt();
            slot1Item3 = stream.readInt();
            slot1Item4 = stream.readInt();
            slot1Item5 = stream.readInt();
            stream.close();
         } catch (Exception e) {
            // If a read fails, the error is reported and the labels are still filled. Any of
            // level, gold and playTime not yet read stays 0, and any item id not yet read keeps
            // its earlier static value.
            ErrorReporter.report(e.toString());
         }

         // Play time is split into hours, minutes and seconds with no zero padding. For 3725
         // seconds: hours = 1, minutes = (3725 - 3600) / 60 = 2, seconds = 125 - 120 = 5, shown as
         // 1:2:5.
         int hours = playTime / 3600;
         int minutes = (playTime - hours * 3600) / 60;
         slot1LevelLabel.setText(String.valueOf(level));
         slot1TimeLabel.setText(new StringBuilder(String.valueOf(hours)).append(":").append(minutes).append(":").append(playTime - hours * 3600 - minutes * 60).toString());
         slot1GoldLabel.setText("" + gold);
         // The panel is activated only for a saved slot.
         slot1Panel.setActive(true);
      }

      if(SaveManager.savedFlags[1]) {
         this.slotExists[1] = true;
         // Same header layout as slot 1, written into the slot 2 item fields.
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(SaveManager.saveBuffers[1]));
         int level = 0;
         int playTime = 0;
         int gold = 0;

         try {
            level = stream.readInt();
            gold = stream.readInt();
            playTime = stream.readInt();
            slot2Item1 = stream.readInt();
            slot2Item2 = stream.readInt();
            slot2Item3 = stream.readInt();
            slot2Item4 = stream.readInt();
            slot2Item5 = stream.readInt();
            stream.close();
         } catch (Exception e) {
         }

         // When a read fails here, the exception is dropped without a report. Unread values keep 0
         // or their earlier static item ids, and the time is split as for slot 1.
         int hours = playTime / 3600;
         int minutes = (playTime - hours * 3600) / 60;
         slot2LevelLabel.setText(String.valueOf(level));
         slot2TimeLabel.setText(new StringBuilder(String.valueOf(hours)).append(":").append(minutes).append(":").append(playTime - hours * 3600 - minutes * 60).toString());
         slot2GoldLabel.setText("" + gold);
         slot2Panel.setActive(true);
      }

      // Each group holds its slot's button, panel, three labels and item frame, so they are moved
      // and drawn together. The New and Load buttons are added below according to savedFlags.
      this.slot1Group = new ScrollPanel(1);
      this.slot1Group.addChild(slot1Button);
      this.slot1Group.addChild(slot1Panel);
      this.slot1Group.addChild(slot1LevelLabel);
      this.slot1Group.addChild(slot1TimeLabel);
      this.slot1Group.addChild(slot1GoldLabel);
      this.slot1Group.addChild(this.slot1Frame);
      this.slot2Group = new ScrollPanel(1);
      this.slot2Group.addChild(slot2Button);
      this.slot2Group.addChild(slot2Panel);
      this.slot2Group.addChild(slot2LevelLabel);
      this.slot2Group.addChild(slot2TimeLabel);
      this.slot2Group.addChild(slot2GoldLabel);
      this.slot2Group.addChild(this.slot2Frame);
      if(SaveManager.savedFlags[0]) {
         // A saved slot gets New and Load buttons (HUD ids 12 and 14). An empty slot gets only a
         // New button at id 16 and no Load button is created, which is why onTouch null-checks the
         // Load buttons.
         slot1NewButton = new HudSprite(17, 12, (byte)0);
         slot1LoadButton = new HudSprite(17, 14, (byte)0);
         slot1NewButton.setPressSound(SoundManager.SFX_BUTTON);
         slot1LoadButton.setPressSound(SoundManager.SFX_BUTTON);
         this.slot1Group.addChild(slot1NewButton);
         this.slot1Group.addChild(slot1LoadButton);
      } else {
         slot1NewButton = new HudSprite(17, 16, (byte)0);
         slot1NewButton.setPressSound(SoundManager.SFX_BUTTON);
         this.slot1Group.addChild(slot1NewButton);
      }

      if(SaveManager.savedFlags[1]) {
         // Slot 2 uses HUD ids 7 and 8 when saved and id 9 when empty.
         slot2NewButton = new HudSprite(18, 7, (byte)0);
         slot2LoadButton = new HudSprite(18, 8, (byte)0);
         slot2NewButton.setPressSound(SoundManager.SFX_BUTTON);
         slot2LoadButton.setPressSound(SoundManager.SFX_BUTTON);
         this.slot2Group.addChild(slot2NewButton);
         this.slot2Group.addChild(slot2LoadButton);
      } else {
         slot2NewButton = new HudSprite(18, 9, (byte)0);
         slot2NewButton.setPressSound(SoundManager.SFX_BUTTON);
         this.slot2Group.addChild(slot2NewButton);
      }

      // Each group is given the screen width as its new left value, keeps its top and size, and
      // gets 5 as the last argument. update calls updateScroll on both groups every frame.
      this.slot1Group.moveToRect((short)GameCanvas.WIDTH, this.slot1Group.rect.getTop(), this.slot1Group.rect.getWidth(), this.slot1Group.rect.getHeight(), 5);
      this.slot2Group.moveToRect((short)GameCanvas.WIDTH, this.slot2Group.rect.getTop(), this.slot2Group.rect.getWidth(), this.slot2Group.rect.getHeight(), 5);
      GameCanvas.soundManager.play(SoundManager.SFX_UI_MOVE);
   }

   /**
    * Resets game state and skill slots, clears the player's caches and item tables, and drops the
    * player. It then loads GameData, passes the slot to SaveManager.clearSlot and opens screen 3
    * with nextMode 0; continueGame opens the same screen with nextMode 1.
    */
   public static void startNewGame(int slot) {
      GameCanvas.resetGameState();
      GameCanvas.clearSkillSlots();
      selectedSlot = slot;
      // A new game starts with empty bags, also after exitToMenu dropped the hero, and with a new
      // hero (GameCanvas.createActor builds one when none).
      Player.clearCache();
      Player.clearItemTables();
      GameCanvas.player = null;

      // A new game always begins at levelId 38 with startEntryId 99, spawn index 0 and no
      // missions.
      GameCanvas.levelId = 38;
      GameCanvas.startEntryId = 99;
      GameData.load();
      // The chosen slot is cleared through SaveManager before the screen change. When the slot
      // held a save, onTouch has already asked for confirmation through confirmOverwrite.
      SaveManager.clearSlot(selectedSlot);
      GameCanvas.spawnIndex = 0;
      GameCanvas.clearMissions();
      GameCanvas.nextMode = 0;
      GameCanvas.gotoScreen(3);
   }

   /**
    * Unlike startNewGame, this does not call clearSkillSlots or clearMissions and does not drop
    * the player. It loads GameData, then the slot's save, and opens screen 3 with nextMode 1.
    */
   private static void continueGame(int slot) {
      GameCanvas.resetGameState();
      selectedSlot = slot;
      // The player may be null, for example after startNewGame dropped it, so its cache is cleared
      // only when a player exists.
      if(GameCanvas.player != null) {
         GameCanvas.player.clearCache();
      }

      GameData.load();
      // GameData.load runs before the slot is loaded, the same order startNewGame uses before
      // clearSlot.
      SaveManager.loadSlot(selectedSlot);
      GameCanvas.nextMode = 1;
      GameCanvas.gotoScreen(3);
   }

   /**
    * The dialog's confirm button runs startNewGame on selectedSlot. Cancel leaves the slot as it is.
    */
   private static void confirmOverwrite(int slot) {
      // selectedSlot must be set before the dialog shows, because ConfirmNewGameListener reads it
      // instead of taking the slot as an argument.
      selectedSlot = slot;
      DialogBox dialog = new DialogBox();
      dialog.setTitle("是否确定开始新游戏,存档将被覆盖?");
      dialog.setButton("确定", 0, new ConfirmNewGameListener());
      dialog.setButton("取消", 2, new CancelNewGameListener());
      dialog.show();
   }

   /**
    * Branches are exclusive and tested in this order. Each button is still passed the action, but
    * only action 1 does anything. On a saved slot, New asks before overwriting and Load calls
    * continueGame. On an empty slot, New starts at once.
    */
   @Override
   public final void onTouch(int x, int y, byte action) {
      // Load buttons are created only for saved slots, so they and the New buttons are
      // null-checked before hit testing.
      if(slot1NewButton != null && slot1NewButton.contains(x, y, action)) {
         if(action == 1) {
            if(!SaveManager.savedFlags[0]) {
               startNewGame(0);
            } else {
               confirmOverwrite(0);
            }
         }
      } else if(slot2NewButton != null && slot2NewButton.contains(x, y, action)) {
         if(action == 1) {
            if(!SaveManager.savedFlags[1]) {
               startNewGame(1);
            } else {
               confirmOverwrite(1);
            }
         }
      } else if(this.backButton.contains(x, y, action)) {
         if(action == 1) {
            // Back opens screen 2 without touching any slot.
            GameCanvas.gotoScreen(2);
         }
      } else if(slot1LoadButton != null && slot1LoadButton.contains(x, y, action)) {
         if(action == 1) {
            // Load on an unsaved slot starts a new game in that slot with no prompt.
            if(!SaveManager.savedFlags[0]) {
               startNewGame(0);
            } else {
               continueGame(0);
            }
         }
      } else if(slot2LoadButton != null && slot2LoadButton.contains(x, y, action) && action == 1) {
         if(!SaveManager.savedFlags[1]) {
            startNewGame(1);
         } else {
            continueGame(1);
         }
      }

   }

   @Override
   public final void drawColumns(Graphics graphics) {
      // The title scene is painted first, so the backdrop, grid and slot groups draw over it.
      TitleScreen.drawTitle(graphics);
      // half-transparent black backdrop
      graphics.fillRect(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT, 2130706432);
      super.drawColumns(graphics);
      if(this.slot1Frame != null) {
         // Items are added to each frame on every draw call, for each id that passes the slot's
         // check. A slot without a save has its frame hidden instead.
         if(this.slotExists[0] && this.slot1Frame != null) {
            if(slot1Item1 >= 0 && this.slot1Frame != null) {
               // Each item puts image skillStats column 4 of the id into the part named by the
               // stageInfo row that skillAux column 11 gives, as WarriorInfoScreen.showSkill does.
               this.slot1Frame.image.addItem(GameData.stageInfo[GameData.skillAux[slot1Item1][11]][1], GameData.skillStats[slot1Item1][4]);
            }

            if(slot1Item2 >= 0 && this.slot1Frame != null) {
               this.slot1Frame.image.addItem(GameData.stageInfo[GameData.skillAux[slot1Item2][11]][1], GameData.skillStats[slot1Item2][4]);
            }

            if(slot1Item3 >= 0 && this.slot1Frame != null) {
               this.slot1Frame.image.addItem(GameData.stageInfo[GameData.skillAux[slot1Item3][11]][1], GameData.skillStats[slot1Item3][4]);
            }

            if(slot1Item4 >= 0 && this.slot1Frame != null) {
               this.slot1Frame.image.addItem(GameData.stageInfo[GameData.skillAux[slot1Item4][11]][1], GameData.skillStats[slot1Item4][4]);
            }

            if(slot1Item5 >= 0 && this.slot1Frame != null) {
               this.slot1Frame.image.addItem(GameData.stageInfo[GameData.skillAux[slot1Item5][11]][1], GameData.skillStats[slot1Item5][4]);
            }
         } else {
            this.slot1Frame.setActive(false);
         }
      }

      if(this.slot2Frame != null) {
         if(this.slotExists[1] && this.slot2Frame != null) {
            if(slot2Item1 != -1 && this.slot2Frame != null) {
               this.slot2Frame.image.addItem(GameData.stageInfo[GameData.skillAux[slot2Item1][11]][1], GameData.skillStats[slot2Item1][4]);
            }

            if(slot2Item2 != -1 && this.slot2Frame != null) {
               this.slot2Frame.image.addItem(GameData.stageInfo[GameData.skillAux[slot2Item2][11]][1], GameData.skillStats[slot2Item2][4]);
            }

            if(slot2Item3 != -1 && this.slot2Frame != null) {
               this.slot2Frame.image.addItem(GameData.stageInfo[GameData.skillAux[slot2Item3][11]][1], GameData.skillStats[slot2Item3][4]);
            }

            if(slot2Item4 != -1 && this.slot2Frame != null) {
               this.slot2Frame.image.addItem(GameData.stageInfo[GameData.skillAux[slot2Item4][11]][1], GameData.skillStats[slot2Item4][4]);
            }

            if(slot2Item5 != -1 && this.slot2Frame != null) {
               this.slot2Frame.image.addItem(GameData.stageInfo[GameData.skillAux[slot2Item5][11]][1], GameData.skillStats[slot2Item5][4]);
            }
         } else {
            this.slot2Frame.setActive(false);
         }
      }

      // The groups draw after their frames are filled, then the overlays, then the back button on
      // top.
      this.slot1Group.draw(graphics);
      this.slot2Group.draw(graphics);
      this.drawOverlays(graphics);
      this.backButton.draw(graphics);
   }

   @Override
   public final void releaseColumns() {
      super.releaseColumns();
   }

   @Override
   public final void update() {
      // Both slot groups advance their scroll each frame, and TitleScreen.updateFire runs
      // alongside the TitleScreen.drawTitle call in drawColumns.
      this.slot1Group.updateScroll();
      this.slot2Group.updateScroll();
      TitleScreen.updateFire();
   }
}
