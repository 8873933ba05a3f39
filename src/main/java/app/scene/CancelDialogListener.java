/*
 * Dismisses the exit dialog and does nothing else, so the screen beneath it keeps running.
 */
package app.scene;

import android.content.DialogInterface;

/** The cancel button of the exit dialog: closes the dialog, the title stays. */
final class CancelDialogListener implements android.content.DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
