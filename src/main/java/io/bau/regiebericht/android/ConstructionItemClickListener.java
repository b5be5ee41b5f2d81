/*
 * Forwards a tap on a construction-site row to BaustellenActivity and records the row in its
 * shared selectedPosition field.
 */
package io.bau.regiebericht.android;

import android.view.View;
import android.widget.AdapterView;

/**
 * Öffnet die Regieberichte der angetippten Baustelle
 */
class ConstructionItemClickListener implements AdapterView.OnItemClickListener {
	private final BaustellenActivity activity;
	
	ConstructionItemClickListener(BaustellenActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Kept in step so menu handlers that read selectedPosition later see this row.
		activity.selectedPosition = position;
		activity.openConstruction(position);
	}
}
