package io.bau.regiebericht.android;

import android.view.View;
import android.widget.AdapterView;

/**
 * Merkt sich den lange angetippten Listeneintrag und öffnet sein Menü: Mitarbeiter können
 * bearbeitet und gelöscht werden, alle anderen Einträge nur gelöscht
 */
class TabListLongClickHandler implements AdapterView.OnItemLongClickListener {
	private final StammdatenActivity activity;
	
	TabListLongClickHandler(StammdatenActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Set before showDialog, since the dialog and its handler read the selected row.
		activity.selectedPosition = position;
		if(activity.currentTab == TabType.EMPLOYEE)
			activity.showDialog(122234);
		else
			activity.showDialog(1234);
		return true;
	}
}
