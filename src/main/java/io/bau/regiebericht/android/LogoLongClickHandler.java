package io.bau.regiebericht.android;

import android.view.View;

/**
 * Öffnet das Menü zum Ändern oder Entfernen des Firmenlogos
 */
class LogoLongClickHandler implements View.OnLongClickListener {
	private final StammdatenActivity activity;
	
	LogoLongClickHandler(StammdatenActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onLongClick(View view) {
		activity.showDialog(111);
		return true;
	}
}
