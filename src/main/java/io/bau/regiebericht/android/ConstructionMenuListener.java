package io.bau.regiebericht.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import io.bau.regiebericht.android.menu.IconContextMenu;
import io.bau.regiebericht.android.model.Baustelle;

/**
 * Führt die Aktion aus, die im Auswahlmenü einer Baustelle gewählt wurde:
 * 1 löschen, 2 ansehen, 3 erledigt umschalten, 4 bearbeiten
 */
class ConstructionMenuListener implements IconContextMenu.IconContextMenuOnClickListener {
	private final BaustellenActivity activity;
	
	ConstructionMenuListener(BaustellenActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(int actionId) {
		// The id is read now, while selectedPosition still indexes the list that was pressed.
		final int constructionId = activity.getConstructionId(activity.selectedPosition);
		switch(actionId) {
			case 1:
				new AlertDialog.Builder(activity)
				.setTitle("Löschen")
				.setMessage("Wollen Sie die Baustelle wirklich löschen?")
				.setIcon(android.R.drawable.ic_menu_delete)
				.setNegativeButton("Nein", null)
				.setPositiveButton("Löschen", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.database.openToWrite();
						activity.database.deleteConstructionSite(constructionId);
						activity.database.close();
						activity.reloadList();
					}
				})
				.create().show();
				break;
			case 2:
				activity.openConstruction(activity.selectedPosition);
				break;
			case 3:
				activity.database.openToWrite();
				activity.database.checkConstructionZoneDone(constructionId,
						!activity.isCompleted(activity.selectedPosition));
				activity.database.close();
				activity.reloadList();
				break;
			case 4:
				activity.database.openToRead();
				Baustelle construction = activity.database.getConstructionSite(constructionId);
				activity.database.close();
				
				// These extras are the ones BaustelleHinzufuegen reads in edit mode.
				Intent intent = new Intent(activity, BaustelleHinzufuegen.class);
				intent.putExtra("id", construction.getId());
				intent.putExtra("name", construction.getName());
				intent.putExtra("client", construction.getClient());
				intent.putExtra("cost", construction.getCost());
				intent.putExtra("mails", construction.getMailArray());
				// Request code 346 is the update branch of onActivityResult.
				activity.startActivityForResult(intent, 346);
				break;
		}
	}
}
