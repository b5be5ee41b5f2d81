/*
 * Form screen for adding or editing one construction site, with name, cost centre and client
 * fields plus a list of mail addresses. When the launching intent carries an "id" extra, the
 * fields and mail list are filled from the intent extras, text watchers are attached and the save
 * button starts hidden. Otherwise the button is visible from the start. The save button's
 * visibility doubles as the unsaved-changes flag that onBackPressed checks before leaving. Mail
 * entries live in the shared mails list shown through mailAdapter, and dialog 1234 offers deleting
 * the entry at selectedMailIndex.
 */
package io.bau.regiebericht.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import io.bau.regiebericht.android.menu.IconContextMenu;

import java.util.ArrayList;

/**
 * Öffnet als neuen Screen den Baustelle hinzufügen/bearbeiten
 * Dialog.
 */
public class BaustelleHinzufuegen extends Activity {
	
	/**
	 * Intent-Variablen
	 */
	int constructionId;
	private ListView mailList;
	/**
	 * Wraps the same list object as mails, so every change to mails must be followed by
	 * notifyDataSetChanged to show up.
	 */
	ArrayAdapter mailAdapter;
	/**
	 * Raw list that holds only Strings; getMail casts each entry back.
	 */
	ArrayList mails;
	private Button saveButton;
	private IconContextMenu actionMenu;
	/**
	 * Index into mails that dialog 1234 reads for its title; it must point at an existing entry
	 * before that dialog is shown.
	 */
	int selectedMailIndex;
	
	/**
	 * Lange Tap-Listener
	 */
	private AdapterView.OnItemLongClickListener mailLongClickListener =
		new MailLongClickListener(this);
	/**
	 * Text-Change-Listener
	 */
	private TextWatcher constructionTextWatcher = new ConstructionTextWatcher(
			this);	
	
	/**
	 * Gibt die E-Mail-Adresse an der übergebenen Position zurück
	 * @param mailId Position des Mail-Eintrags
	 * @return Mail-Eintrag
	 */
	private String getMail(int mailId) {
		// Throws IndexOutOfBoundsException if mailId is outside 0..size-1.
		return (String)mails.get(mailId);
	}
	
	/**
	 * Blendet den Speichern-Button ein
	 */
	final void showSaveButton() {
		// Besides showing the button, this marks the form as changed for onBackPressed.
		saveButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Ordnet das Layout entsprechend der Bildschirm-Ausrichtung an
	 * @param landscape True, wenn das Display quer gehalten ist
	 */
	private void updateLayoutOrientation(boolean landscape) {
		LinearLayout lytAddConstruction = (LinearLayout)findViewById(
				R.id.lytAddConstruction);
		LinearLayout lytAddConstructionLeft = (LinearLayout)findViewById(
				R.id.lytAddConstructionLeft);
		LinearLayout lytAddConstructionRight = (LinearLayout)findViewById(
				R.id.lytAddConstructionRight);		
		
		// Both halves get width 0 and weight 1, so they share the row equally, each taking half of
		// the width.
		if(landscape) {
			//Breitensumme: 1
			lytAddConstruction.setOrientation(LinearLayout.HORIZONTAL);
			lytAddConstructionLeft.setLayoutParams(new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			lytAddConstructionRight.setLayoutParams(new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		else {
			// Portrait stacks both halves, each spanning the full width.
			lytAddConstruction.setOrientation(LinearLayout.VERTICAL);
			lytAddConstructionLeft.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			lytAddConstructionRight.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		
		// Requests a redraw so the new orientation and parameters take effect.
		lytAddConstruction.invalidate();
	}
	
	/**
	 * Fügt die eingegebene E-Mail-Adresse zur Auswahlliste hinzu.
	 */
	public void addMail(View view) {
		TextView txtMailAdd = (TextView) findViewById(R.id.txtMailAdd);
		// Empty or whitespace-only input is ignored, e.g. "   " trims to length 0 and returns with
		// the field unchanged.
		if(txtMailAdd.getText().toString() == "" || txtMailAdd.getText().length() <= 0
				|| txtMailAdd.getText().toString().trim().length() <= 0) {
			return; //ignore empty or whitespace lines
		}
		
		if(!mails.contains(txtMailAdd.getText().toString())) {
			mails.add(txtMailAdd.getText().toString());
			// The field is cleared only after a successful add; on a duplicate the typed text
			// stays.
			txtMailAdd.setText("");
			
			mailAdapter.notifyDataSetChanged();
			
			// Adding a mail counts as a change, so leaving now asks for confirmation.
			showSaveButton();
		}
		else {
			Toast.makeText(getApplicationContext(),
					"E-Mail-Adresse bereits vorhanden", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Sobald der Benutzer zum vorherigen Bildschirm zurückkehren
	 * wollte, wird eine Abfrage eingeblendet.
	 */
	@Override
	public void onBackPressed() {
		// For a new site the button is visible from onCreate, so back always asks; in edit mode it
		// asks only after a change.
		if(saveButton.getVisibility() == View.VISIBLE) {
			new AlertDialog.Builder(this)
			.setTitle("Abbrechen")
			.setMessage("Wollen Sie wirklich abbrechen, ohne zu speichern?")
			.setNegativeButton("Nein", null)
			.setPositiveButton("Ja", new DiscardConfirmListener(this))
			.create().show(); 
		}
		else {
			// Nothing to lose, so the screen closes without a prompt.
			super.onBackPressed();
		}
	}
	
	/**
	 * Ordnet die Bildschirm-Elemente bei der Änderung der
	 * Bildschirm-Ausrichtung neu an
	 */
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		// Android calls this only when the activity handles orientation changes itself; otherwise
		// the activity is recreated and onCreate applies the layout.
		super.onConfigurationChanged(configuration);		
		
		// Orientations other than landscape and portrait leave the layout as it is.
		if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE){
			updateLayoutOrientation(true);
		}
		else if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			updateLayoutOrientation(false);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view must be set before updateLayoutOrientation and the findViewById calls
		// below.
		setContentView(R.layout.baustelle_hinzufuegen);
		
		//Richtet die Elemente an der Display-Orientierung aus
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			updateLayoutOrientation(true);
		}
		else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			updateLayoutOrientation(false);
		}
		
		TextView txtTobparLabel = (TextView)findViewById(R.id.txtTobparLabel);
		
		//Baustellendaten wurden übergeben => Ändern
		final Intent intent = getIntent();
		// Created before the extras are copied in and before the adapter is built, so both work on
		// this one list.
		mails = new ArrayList();
		
		saveButton = (Button)findViewById(R.id.btnSave);		
		// The presence of "id" alone decides between edit mode and add mode.
		if(intent.hasExtra("id")) {
			constructionId = intent.getIntExtra("id", -1);
			
			txtTobparLabel.setText("Baustelle bearbeiten");
			EditText txtName = (EditText)findViewById(R.id.txtName);
			txtName.setText(intent.getStringExtra("name"));
			txtName.addTextChangedListener(constructionTextWatcher);
			
			EditText txtKostenstelle = (EditText)findViewById(R.id.txtKostenstelle);
			txtKostenstelle.setText(intent.getStringExtra("cost"));
			txtKostenstelle.addTextChangedListener(constructionTextWatcher);
			
			EditText txtAuftraggeber = (EditText)findViewById(R.id.txtAuftraggeber);
			txtAuftraggeber.setText(intent.getStringExtra("client"));
			txtAuftraggeber.addTextChangedListener(constructionTextWatcher);
			
			// In edit mode the button stays hidden until a change makes it visible.
			saveButton.setVisibility(View.INVISIBLE);
			
			//Mails übertragen
			String[] nMails = intent.getStringArrayExtra("mails");
			// Copies the passed addresses in their original order into the shared list.
			for(int i = 0; i < nMails.length; i++) {
				mails.add(nMails[i]);
			}
		}
		else {
			// -1 marks a site that does not exist yet.
			constructionId = -1;
			
			txtTobparLabel.setText("Baustelle hinzufügen");
			saveButton.setVisibility(View.VISIBLE);
		}
		
		saveButton.setOnClickListener(new SaveClickListener(this));
		TextView txtMailAdd = (TextView)findViewById(R.id.txtMailAdd);
		txtMailAdd.setOnEditorActionListener(new MailEditorActionListener(this));
		
		//Mail-Liste
		mailList = (ListView)findViewById(R.id.lstMail);		
		//Adapter erstellen
		mailAdapter = new ArrayAdapter<String>(this, R.layout.single_listview_row,
				mails);
		mailList.setAdapter(mailAdapter);
		mailList.setOnItemLongClickListener(mailLongClickListener);
		
		//Erstellt den GUI-Dialog zum Löschen einer E-Mail aus der Liste
		actionMenu = new IconContextMenu(this, 1234);
		actionMenu.addItem(getResources(), "Löschen", android.R.drawable.ic_menu_delete, 1);
		actionMenu.setOnClickListener(new MailDeleteListener(this));
	}
	
	/**
	 * Generiert ein Dialogfenster
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// 1234 is the same id handed to the IconContextMenu above. Android builds a managed dialog
		// once and reuses it, so the title given here is refreshed in onPrepareDialog.
		if(id == 1234)
			//Rückgabe ActionMenu, Auswahlliste-Index wird in Titel ausgelesen
			return actionMenu.createMenu(getMail(selectedMailIndex));
		return super.onCreateDialog(id);
	}
	
	/**
	 * Setzt den Titel des Auswahlmenüs (ActionSelector)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Retitles the reused dialog with the mail currently at selectedMailIndex.
		if(id == 1234)
			dialog.setTitle(getMail(selectedMailIndex));
	}	
}
