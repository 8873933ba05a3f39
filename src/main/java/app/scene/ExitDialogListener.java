package app.scene;

import app.GameCanvas;

import android.content.DialogInterface;

final class ExitDialogListener implements android.content.DialogInterface.OnClickListener {		
	// Called when the confirm button of the exit dialog is pressed.
	@Override
	public final void onClick( DialogInterface dialog, int which ) {			
		// Saves everything and closes the app; only the confirm button has this listener.
		GameCanvas.persistAll();		
	}			
}
