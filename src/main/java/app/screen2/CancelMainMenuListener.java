/*
 * Handles the cancel button of the return-to-main-menu dialog by doing nothing.
 */
package app.screen2;

import android.content.DialogInterface;

final class CancelMainMenuListener implements DialogInterface.OnClickListener {
   @Override
   public final void onClick(DialogInterface dialog, int which) {
   }
}
