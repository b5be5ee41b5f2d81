/*
 * Handles an employee's context menu in StammdatenActivity: edit starts MitarbeiterHinzufuegen for
 * the selected row, and delete goes to a DeleteMenuHandler bound to the same activity.
 */
package io.bau.regiebericht.android;

import android.content.Intent;

import io.bau.regiebericht.android.menu.IconContextMenu;

/**
 * Menü eines Mitarbeiters: 890 öffnet ihn zum Bearbeiten, 111 löscht ihn
 */
class ItemMenuHandler implements IconContextMenu.IconContextMenuOnClickListener {
	private final StammdatenActivity activity;
	private final DeleteMenuHandler deleteHandler;
	
	ItemMenuHandler(StammdatenActivity activity) {
		this.activity = activity;
		this.deleteHandler = new DeleteMenuHandler(activity);
	}
	
	@Override
	public void onClick(int actionId) {
		switch(actionId) {
			case 890:
				Intent intent = new Intent(activity, MitarbeiterHinzufuegen.class);
				// selectedPosition was set by the long click that opened this menu.
				intent.putExtra("id", activity.getIdAt(activity.selectedPosition));
				// Request code 888885 is the update branch of onActivityResult.
				activity.startActivityForResult(intent, 888885);
				break;
			case 111:
				// The id is passed on unchanged, since DeleteMenuHandler ignores every id but 111.
				deleteHandler.onClick(actionId);
				break;
			default:
				break;
		}
	}
}
