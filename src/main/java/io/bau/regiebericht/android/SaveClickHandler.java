/*
 * Connects the company tab's save button in StammdatenActivity to its saveCompany method.
 */
package io.bau.regiebericht.android;

import android.view.View;

/**
 * Speichert die Firmendaten
 */
class SaveClickHandler implements View.OnClickListener {
	private final StammdatenActivity activity;
	
	SaveClickHandler(StammdatenActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		activity.saveCompany();
	}
}
