package io.bau.regiebericht.android;

import io.bau.regiebericht.android.database.SQLiteAdapter;
import io.bau.regiebericht.android.menu.IconContextMenu;

/**
 * Löscht den gewählten Eintrag der Liste des aktiven Tabs (Aktion 111) und lädt die Liste neu
 */
class DeleteMenuHandler implements IconContextMenu.IconContextMenuOnClickListener {
	private final StammdatenActivity activity;
	
	DeleteMenuHandler(StammdatenActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(int actionId) {
		if(actionId != 111)
			return;
		// Read before the list is reloaded, while selectedPosition still indexes the pressed row.
		int id = activity.getIdAt(activity.selectedPosition);
		SQLiteAdapter db = activity.db;
		switch(activity.currentTab) {
			case EMPLOYEE:
				db.openToWrite();
				db.deleteGeneral(SQLiteAdapter.MITARBEITER_TABLE, SQLiteAdapter.MITARBEITER_ID, id);
				db.close();
				activity.loadEmployees();
				break;
			case UNITS:
				db.openToWrite();
				db.deleteGeneral(SQLiteAdapter.EINHEITEN_TABLE, SQLiteAdapter.EINHEITEN_ID, id);
				db.close();
				activity.loadUnits();
				break;
			case QUALIFICATIONS:
				db.openToWrite();
				db.deleteGeneral(SQLiteAdapter.QUALIFIKATIONEN_TABLE, SQLiteAdapter.QUALIFIKATIONEN_ID, id);
				db.close();
				activity.loadQualifications();
				break;
			case MACHINES:
				db.openToWrite();
				db.deleteGeneral(SQLiteAdapter.GERAETE_TABLE, SQLiteAdapter.GERAETE_ID, id);
				db.close();
				activity.loadMachines();
				break;
			default:
				break;
		}
	}
}
