package io.bau.regiebericht.android;

import io.bau.regiebericht.android.pro.Regieberichte.Callbacks;

/**
 * Nimmt Auswahlen entgegen, solange die Regieberichte-Liste an keiner Activity hängt, und tut
 * nichts damit
 */
class NoopCallbacks implements Callbacks {
	@Override
	public void onItemSelected(int workNum) {
	}
}
