package io.bau.regiebericht.android;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Verlässt den Screen, ohne zu speichern, nachdem der Benutzer das Abbrechen bestätigt hat
 */
class DiscardConfirmListener implements DialogInterface.OnClickListener {
	private final Activity activity;
	
	DiscardConfirmListener(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// finish() is what the back key does by default. The result stays RESULT_CANCELED, so
		// nothing is written.
		activity.finish();
	}
}
