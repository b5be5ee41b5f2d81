package io.bau.regiebericht.android;

import android.graphics.Bitmap;

/**
 * Trägt den aktiven Stammdaten-Tab über eine Konfigurationsänderung. Logo und Sichtbarkeit des
 * Speichern-Buttons setzt nur der Konstruktor für den Firmen-Tab; sonst bleiben sie null und 0
 * (View.VISIBLE) und werden nicht gelesen.
 */
class RetainedState {
	private final TabType tab;
	private Bitmap logo;
	private int saveButtonVisibility;
	
	/**
	 * @param activity Die Stammdaten, deren Zustand erhalten wird
	 * @param tab Aktiver Tab
	 */
	RetainedState(StammdatenActivity activity, TabType tab) {
		this.tab = tab;
	}
	
	/**
	 * @param activity Die Stammdaten, deren Zustand erhalten wird
	 * @param tab Aktiver Tab
	 * @param logo Noch nicht gespeichertes Logo, null für keines
	 * @param saveButtonVisibility Sichtbarkeit des Speichern-Buttons
	 */
	RetainedState(StammdatenActivity activity, TabType tab, Bitmap logo, int saveButtonVisibility) {
		this.tab = tab;
		this.logo = logo;
		this.saveButtonVisibility = saveButtonVisibility;
	}
	
	TabType getTab() {
		return tab;
	}
	
	Bitmap getLogo() {
		return logo;
	}
	
	int getSaveButtonVisibility() {
		return saveButtonVisibility;
	}
}
