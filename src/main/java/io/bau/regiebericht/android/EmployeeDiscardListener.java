package io.bau.regiebericht.android;

import android.content.DialogInterface;

/**
 * Verlässt den Mitarbeiter-Screen, ohne zu speichern, nachdem der Benutzer das Abbrechen
 * bestätigt hat
 */
class EmployeeDiscardListener implements DialogInterface.OnClickListener {
	private final MitarbeiterHinzufuegen activity;
	
	EmployeeDiscardListener(MitarbeiterHinzufuegen activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// finish() is what the back key does by default. The result stays RESULT_CANCELED.
		activity.finish();
	}
}
