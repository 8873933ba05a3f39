/*
 * Handles the cancel button of the new-game dialog; onClick has an empty body, so no game state
 * changes.
 */
package app.screen2;

import android.content.DialogInterface;

/**
 * Cancelling keeps the saved slot: no new game starts and the slot screen stays open.
 */
final class CancelNewGameListener implements DialogInterface.OnClickListener {
   @Override
   public final void onClick(DialogInterface dialog, int which) {
   }
}
