/*
 * Confirm-button handler for the overwrite dialog; it starts a new game in
 * SaveSlotScreen.selectedSlot.
 */
package app.screen2;

import android.content.DialogInterface;

final class ConfirmNewGameListener implements DialogInterface.OnClickListener {
   @Override
   public final void onClick(DialogInterface dialog, int which) {
      SaveSlotScreen.startNewGame(SaveSlotScreen.selectedSlot);
   }
}
