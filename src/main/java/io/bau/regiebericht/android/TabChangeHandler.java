package io.bau.regiebericht.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TabHost;

/**
 * Zeigt den gewählten Stammdaten-Tab an. Wer den Firmen-Tab mit ungespeicherten Änderungen
 * verlässt, wird gefragt, ob sie gespeichert werden sollen.
 */
class TabChangeHandler implements TabHost.OnTabChangeListener {
	private final StammdatenActivity activity;
	
	TabChangeHandler(StammdatenActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onTabChanged(String tabId) {
		// currentTab still names the tab being left, since the show methods below change it.
		if(activity.currentTab == TabType.COMPANY && !tabId.equals("company")
				&& activity.saveButton.getVisibility() == View.VISIBLE) {
			new AlertDialog.Builder(activity)
			.setTitle("Speichern")
			.setMessage("Die Daten wurden nicht gespeichert. Wollen Sie sie speichern?")
			.setNegativeButton("Nein", null)
			.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.saveCompany();
				}
			})
			.create().show();
			// The other tabs have nothing to save, so the button is hidden there.
			activity.saveButton.setVisibility(View.INVISIBLE);
		}
		
		if(tabId.equals("company"))
			activity.showCompanyTab();
		else if(tabId.equals("employees"))
			activity.showEmployeesTab();
		else if(tabId.equals("machines"))
			activity.showMachinesTab();
		else if(tabId.equals("qualifications"))
			activity.showQualificationsTab();
		else if(tabId.equals("units"))
			activity.showUnitsTab();
	}
}
