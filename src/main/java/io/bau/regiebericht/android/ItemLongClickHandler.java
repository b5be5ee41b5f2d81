package io.bau.regiebericht.android;

import android.view.View;
import android.widget.AdapterView;

/**
 * Merkt sich den lange angetippten Regiebericht und öffnet sein Menü über die Activity
 */
class ItemLongClickHandler implements AdapterView.OnItemLongClickListener {
	private final Regieberichte fragment;
	
	ItemLongClickHandler(Regieberichte fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Set before showDialog, since the activity's dialog reads the selected name.
		fragment.selectedPosition = position;
		// Dialog id 25 is the one the hosting activity maps to the fragment's action menu.
		fragment.getActivity().showDialog(25);
		return true;
	}
}
