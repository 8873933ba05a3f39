/*
 * Handles the confirm button of the return-to-map dialog, which MenuScreen opens. In trial mode it
 * only goes to screen 101.
 */
package app.screen2;

import app.GameCanvas;

import android.content.DialogInterface;

import com.game.buff.GameData;

final class ConfirmReturnMapListener implements DialogInterface.OnClickListener {
   @Override
   public final void onClick(DialogInterface dialog, int which) {
      if (GameCanvas.trialMode) {
         GameCanvas.gotoScreen(101);
      } else {
         // Outside trial mode the player loses 30% of stat 7 in integer math, e.g. 1000 becomes
         // 700 and 5 becomes 4, then stage data row MenuScreen.returnMapIndex is loaded.
         GameCanvas.player.stats[7] -= GameCanvas.player.stats[7] * 30 / 100;
         GameCanvas.nextMode = 2;
         GameCanvas.loadStage(GameData.stageInfo[MenuScreen.returnMapIndex][1]);
      }

   }
}
