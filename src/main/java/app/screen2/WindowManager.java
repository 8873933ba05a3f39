/*
 * Keeps one active panel for the in-game menu system and routes touch, draw and update calls to
 * it. switchScreen maps a screen id to a newly built panel: ids 3 and 105 share MenuScreen, and
 * 102 to 104 build SaveSlotScreen with 2, 1 or 0. It releases the old panel only when the id
 * changes. A shared arrow cursor is retargeted to BoardController.currentTile after each update. A
 * screen must be switched in before the dispatch methods run, since they call currentScreen
 * without a null check.
 */
package app.screen2;

import com.app.map.FollowTrail;

import platform.ui.graphics.Graphics;

public final class WindowManager {
   static StatusPanel screen0;
   static EquipPanel screen1;
   static SkillPanel screen2;
   static MenuScreen screen3;
   public static ForgeScene screen4;
   static ItemPanel screen32;
   static StagePanel screen36;
   static SellScreen screen45;
   static ShopScreen screen46;
   static ItemListScreen screen100;
   static PurchaseScreen screen101;
   static SaveSlotScreen screenGroup;
   static WarriorInfoScreen screen106;
   static MiscScreen screen107;
   public static EquipSuitPanel screen108;
   static GiftPanel screen109;
   public static BoardController currentScreen;
   public static int previousScreenId;
   public static int currentScreenId = 0;
   /**
    * Built once and shared; later constructors only re-initialise it.
    */
   public static FollowTrail arrowCursor;

   public WindowManager() {
      if (arrowCursor == null) {
         arrowCursor = new FollowTrail("myarrow");
         arrowCursor.triggerDelay();
      }

      // -1 marks that no panel is open yet, so the next switch will not release anything.
      previousScreenId = -1;
      arrowCursor.init();
   }

   /**
    * Releases and forgets the active panel; a second call does nothing.
    */
   public static void releaseCurrentScreen() {
      if (currentScreen != null) {
         currentScreen.releaseColumns();
         currentScreen = null;
      }
   }

   public static void switchScreen(int screenId) {
      // The new id is stored even when no case below matches it; in that case currentScreen stays
      // as it was.
      previousScreenId = currentScreenId;
      currentScreenId = screenId;
      // Switching to the same id builds a new panel without releasing the old one.
      if (screenId != previousScreenId && previousScreenId != -1 && currentScreen != null) {
         currentScreen.releaseColumns();
      }

      switch(currentScreenId) {
      case 0:
         screen0 = null;
         screen0 = new StatusPanel();
         currentScreen = screen0;
         break;
      case 1:
         screen1 = null;
         screen1 = new EquipPanel();
         currentScreen = screen1;
         break;
      case 2:
         screen2 = null;
         screen2 = new SkillPanel();
         currentScreen = screen2;
         break;
      case 3:
      case 105:
         screen3 = null;
         screen3 = new MenuScreen();
         currentScreen = screen3;
         break;
      case 4:
         screen4 = null;
         screen4 = new ForgeScene();
         currentScreen = screen4;
         break;
      case 32:
         screen32 = null;
         screen32 = new ItemPanel();
         currentScreen = screen32;
         break;
      case 36:
         screen36 = null;
         screen36 = new StagePanel();
         currentScreen = screen36;
         break;
      case 45:
         screen45 = null;
         screen45 = new SellScreen();
         currentScreen = screen45;
         break;
      case 46:
         screen46 = null;
         screen46 = new ShopScreen();
         currentScreen = screen46;
         break;
      case 100:
         screen100 = null;
         screen100 = new ItemListScreen();
         currentScreen = screen100;
         break;
      case 101:
         screen101 = null;
         screen101 = new PurchaseScreen();
         currentScreen = screen101;
         break;
      case 102:
         screenGroup = null;
         screenGroup = new SaveSlotScreen((byte)2);
         currentScreen = screenGroup;
         break;
      case 103:
         screenGroup = null;
         screenGroup = new SaveSlotScreen((byte)1);
         currentScreen = screenGroup;
         break;
      case 104:
         screenGroup = null;
         screenGroup = new SaveSlotScreen((byte)0);
         currentScreen = screenGroup;
         break;
      case 106:
         screen106 = null;
         screen106 = new WarriorInfoScreen();
         currentScreen = screen106;
         break;
      case 107:
         screen107 = null;
         screen107 = new MiscScreen();
         currentScreen = screen107;
         break;
      case 108:
         screen108 = null;
         screen108 = new EquipSuitPanel();
         currentScreen = screen108;
         break;
      case 109:
         screen109 = null;
         screen109 = new GiftPanel();
         currentScreen = screen109;
      }

   }

   public static void dispatchTouch(int x, int y, byte action) {
      currentScreen.onTouch(x, y, action);
   }

   public static void drawScreen(Graphics g) {
      currentScreen.drawColumns(g);
   }

   public static void updateScreen() {
      currentScreen.update();
      // The cursor takes the tile the panel's update left focused.
      arrowCursor.setTarget(BoardController.currentTile);
   }
}
