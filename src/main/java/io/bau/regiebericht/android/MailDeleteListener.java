package io.bau.regiebericht.android;

import io.bau.regiebericht.android.menu.IconContextMenu;

/**
 * Entfernt die gewählte Mailadresse aus der Liste (Aktion 1 des Menüs)
 */
class MailDeleteListener implements IconContextMenu.IconContextMenuOnClickListener {
	private final BaustelleHinzufuegen activity;
	
	MailDeleteListener(BaustelleHinzufuegen activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(int actionId) {
		if(actionId == 1) {
			// The list changes first, then the adapter is told. Removing counts as an unsaved
			// change.
			activity.mails.remove(activity.selectedMailIndex);
			activity.mailAdapter.notifyDataSetChanged();
			activity.showSaveButton();
		}
	}
}
