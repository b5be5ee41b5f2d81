package io.bau.regiebericht.android;

import android.view.View;
import android.widget.AdapterView;

/**
 * Merkt sich die lange angetippte Mailadresse und öffnet das Menü zum Löschen
 */
class MailLongClickListener implements AdapterView.OnItemLongClickListener {
	private final BaustelleHinzufuegen activity;
	
	MailLongClickListener(BaustelleHinzufuegen activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Set before showDialog, since the dialog takes its title from this index.
		activity.selectedMailIndex = position;
		activity.showDialog(1234);
		return true;
	}
}
