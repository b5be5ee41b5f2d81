/*
 * Binds the done flag of a construction-site cursor row to the checkbox image in the list and
 * leaves every other view to the adapter.
 */
package io.bau.regiebericht.android;

import android.app.Activity;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;

/**
 * Zeigt die Spalte "Erledigt" einer Baustelle als Häkchen an, alle anderen
 * Spalten bindet der Adapter selbst als Text
 */
class ConstructionViewBinder implements SimpleCursorAdapter.ViewBinder {
	private final Activity activity;
	
	ConstructionViewBinder(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// Returning false makes SimpleCursorAdapter bind this view itself, as text.
		if(view.getId() != R.id.imgChecked)
			return false;
		
		ImageView imageView = (ImageView)view;
		// 0 shows an empty box, and any other value, for example 1, shows a checked one.
		if(cursor.getInt(columnIndex) == 0)
			imageView.setImageDrawable(activity.getResources().getDrawable(
					android.R.drawable.checkbox_off_background));
		else
			imageView.setImageDrawable(activity.getResources().getDrawable(
					android.R.drawable.checkbox_on_background));
		return true;
	}
}
