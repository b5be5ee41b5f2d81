/*
 * Connects the employee form's text fields in MitarbeiterHinzufuegen to its save button, so any
 * edit marks the form as changed.
 */
package io.bau.regiebericht.android;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Jede Änderung an den Mitarbeiterdaten zeigt den Speichern-Button an
 */
class EmployeeTextWatcher implements TextWatcher {
	private final MitarbeiterHinzufuegen activity;
	
	EmployeeTextWatcher(MitarbeiterHinzufuegen activity) {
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
		// Fires even when an edit restores the old text.
		activity.showSaveButton();
	}
}
