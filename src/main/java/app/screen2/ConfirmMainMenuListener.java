/*
 * Handles the confirm button of the return-to-main-menu dialog: it switches to screen 2, then
 * calls GameCanvas.exitToMenu with true.
 */
package app.screen2;

import app.GameCanvas;

import android.content.DialogInterface;

final class ConfirmMainMenuListener implements DialogInterface.OnClickListener {
   @Override
   public final void onClick(DialogInterface dialog, int which) {
      GameCanvas.gotoScreen(2);
      GameCanvas.exitToMenu(true);
   }
}
