/*
 * Shows the save button in MitarbeiterHinzufuegen whenever a different qualification is checked.
 */
package io.bau.regiebericht.android;

import android.widget.RadioGroup;

/**
 * Eine andere Qualifikation zeigt den Speichern-Button an
 */
class QualificationCheckListener implements RadioGroup.OnCheckedChangeListener {
	private final MitarbeiterHinzufuegen activity;
	
	QualificationCheckListener(MitarbeiterHinzufuegen activity) {
		this.activity = activity;
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		activity.showSaveButton();
	}
}
