/*
 * Connects every text field it is attached to in BaustelleHinzufuegen to that activity's save
 * button.
 */
package io.bau.regiebericht.android;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Jede Änderung an den Baustellendaten zeigt den Speichern-Button an
 */
class ConstructionTextWatcher implements TextWatcher {
	private final BaustelleHinzufuegen activity;
	
	ConstructionTextWatcher(BaustelleHinzufuegen activity) {
		this.activity = activity;
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// Fires after any edit, even one that restores the old text, so the button shows without a
		// net change.
		activity.showSaveButton();
	}
}
