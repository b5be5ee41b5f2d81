/*
 * Shows the reports of one construction site, whose id comes from the intent's "id" extra and is
 * passed to the list fragment. A layout that contains R.id.details runs in two-pane mode, where
 * picking a report replaces the details fragment in place. Otherwise a separate details activity
 * is started with the same data as extras. Dialog 25 is built from the list fragment's action menu
 * and titled with its selected name.
 */
package io.bau.regiebericht.android;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import io.bau.regiebericht.android.pro.Regieberichte.Callbacks;
import io.bau.regiebericht.android.pro.RegieberichteDetails;

public class RegieberichtActivity extends FragmentActivity
	implements Callbacks {
	/**
	 * True only when the loaded layout contains the details container.
	 */
	private boolean dualPane;
	private Regieberichte regieberichteFragment;
	private int constructionId;
	
	@Override
	public void onItemSelected(int revision) {
		if(dualPane) {
			//Wähle das neue Fragment
			getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			Bundle arguments = new Bundle();
			// The construction id key comes from a string resource here, while the single-pane
			// intent uses the literal "id".
			arguments.putInt(getString(R.string.ID), constructionId);
			arguments.putBoolean("newEntry", false);
			arguments.putInt("rid", revision);
			RegieberichteDetails details = new RegieberichteDetails();
			details.setArguments(arguments);
			
			// Adding to the back stack lets back remove the details fragment again.
			getSupportFragmentManager().beginTransaction().replace(R.id.details, details)
					.addToBackStack(null).commit();
		}
		else {
			//Intent erzeugen
			Intent intent = new Intent(this, RegieberichteDetailsActivity.class);
			intent.putExtra("id", constructionId); //Baustellen ID
			intent.putExtra("new", false); //Bearbeiteter Regiebericht
			intent.putExtra("rid", revision); //ID des Regieberichts
			
			startActivity(intent);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baustellen_detail);
		
		//Prüft, ob zwei Fenster genutzt werden können
		if(findViewById(R.id.details) != null) {
			dualPane = true;
			
			Regieberichte listFragment = (Regieberichte)getSupportFragmentManager()
				.findFragmentById(R.id.regieberichte);
			
			// In two-pane mode the list keeps only one selected item at a time.
			listFragment.setSingleSelection(true);
		}
		
		final Intent intent = getIntent();
		// Falls back to -1 when the intent carries no "id".
		constructionId = intent.getIntExtra("id", -1);
		
		regieberichteFragment = (Regieberichte)getSupportFragmentManager()
			.findFragmentById(R.id.regieberichte);
		
		// Must follow reading constructionId, since the fragment receives that value.
		regieberichteFragment.setSelectedId(constructionId);
	}
	
	/**
	 * Generiert ein Dialogfenster
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Reads name and menu from the fragment, so a selection must exist there before dialog 25
		// is shown.
		if(id == 25)
			//Rückgabe ActionMenu, Auswahlliste-Index wird in Titel ausgelesen
			return regieberichteFragment.actionMenu.createMenu(
				regieberichteFragment.getSelectedName());
		return super.onCreateDialog(id);
	}
	
	/**
	 * Setzt den Titel des Auswahlmenüs (ActionSelector)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if(id == 25)
			dialog.setTitle(regieberichteFragment.getSelectedName());
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		Regieberichte listFragment = (Regieberichte)getSupportFragmentManager()
			.findFragmentById(R.id.regieberichte);
		
		// Stores the fragment's pane mode and selected id under "dualmode" and "constructionid".
		outState.putBoolean("dualmode", listFragment.isTwoPane());
		outState.putInt("constructionid", listFragment.getSelectedId());
	}
}
