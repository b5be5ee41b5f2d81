package io.bau.regiebericht.android;

import android.view.View;
import android.widget.AdapterView;

/**
 * Merkt sich die lange angetippte Baustelle und öffnet ihr Auswahlmenü
 */
class ConstructionLongClickListener implements AdapterView.OnItemLongClickListener {
	private final BaustellenActivity activity;
	
	ConstructionLongClickListener(BaustellenActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The position has to be set before showDialog, which reads it for the title.
		activity.selectedPosition = position;
		activity.showDialog(123);
		return true;
	}
}
