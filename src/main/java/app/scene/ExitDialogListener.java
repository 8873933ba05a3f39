package app.scene;

import app.GameCanvas;

import android.content.DialogInterface;

final class ExitDialogListener implements android.content.DialogInterface.OnClickListener {		
	// Called when the confirm button of the exit dialog is pressed.
	@Override
	public final void onClick( DialogInterface dialog, int which ) {			
		// Persists whichever button fired, because which is not checked.
		GameCanvas.persistAll();		
	}			
}
