package io.bau.regiebericht.android;

import android.view.View;

/**
 * Legt über die Detailansicht einen neuen Regiebericht an
 */
class AddClickHandler implements View.OnClickListener {
	private final Regieberichte fragment;
	
	AddClickHandler(Regieberichte fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View view) {
		fragment.showDetails(view);
	}
}
