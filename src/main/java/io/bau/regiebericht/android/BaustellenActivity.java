package io.bau.regiebericht.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import io.bau.regiebericht.android.database.SQLiteAdapter;
import io.bau.regiebericht.android.menu.IconContextMenu;
import io.bau.regiebericht.android.model.Baustelle;

/******************************************************************************************
 * 
 * Die Tab/Liste aller Baustellen
 * 
 * Hier wird eine Übersicht aller Baustellen angezeigt. Der Listeninhalt wird auf
 * Basis der Daten der Datenbank generiert. Verlinkt zu den jeweiligen
 * Baustellen-Detailansichten, und verwaltet die Baustellen auch selbst.
 */

public class BaustellenActivity extends Activity {
	SQLiteAdapter database;
	private ListView constructionList;
	private Cursor lstBaustellen;
	
	//Wählt die entsprechende Baustelle nach dem langen tap aus
	int selectedPosition;
	private IconContextMenu actionMenu;	
		
	/**
	 * Lange Tap-Listener
	 */
	private AdapterView.OnItemLongClickListener longClickListener =
		new ConstructionLongClickListener(this);
	
	/**
	 * Tap Listener
	 */
	private AdapterView.OnItemClickListener itemClickListener =
		new ConstructionItemClickListener(this);
	
	/**
	 * Lädt die Baustellenliste aus der Datenbank neu
	 */
	final void reloadList() {
		//Datenbank öffnen
		database.openToRead();
		
		//1. Anfragen-Resultate erhalten
		// The cursor of the previous load is released before the new one is managed.
		if (lstBaustellen != null) {
			stopManagingCursor(lstBaustellen);
			lstBaustellen.close();
		}
		lstBaustellen = database.getAllConstructionSites();
		// Ties the cursor to the activity lifecycle.
		startManagingCursor(lstBaustellen);
		
		//2. Zu bindende Spalten
		String[] columns = new String[] {"Name",
				"Auftraggeber", "Kostenstelle", "Erledigt"};
		
		//3. Resourcen IDs
		int[] names = new int[] {
			R.id.txtBaustellenName,
			R.id.txtKunde,
			R.id.txtKosten,
			R.id.imgChecked
		};
		
		//4. Adapter
		android.support.v4.widget.SimpleCursorAdapter lstBaustellenAdapter =
			new android.support.v4.widget.SimpleCursorAdapter(
				this, R.layout.baustellen_listrow, lstBaustellen, columns, names);
		
		lstBaustellenAdapter.setViewBinder(new ConstructionViewBinder(this));
		constructionList.setAdapter(lstBaustellenAdapter);
		
		database.close();
	}
	
	/**
	 * Öffnet die Regieberichte zu der bestimmten baustelle
	 */
	final void openConstruction(int position) {
		//Intent mit angehängtem Daten-Objekt öffnen
		Intent newIntent = new Intent(BaustellenActivity.this,
				RegieberichtActivity.class);
		newIntent.putExtra("id", getConstructionId(position));
		startActivity(newIntent);
	}
	
	/**
	 * Gibt den Namen einer bestimmten Baustelle zurück
	 * @param position Position des Items
	 * @return Datenbank-Eintrag
	 */
	private String getConstructionName(int position) {
		// Column 1 of the getAllConstructionSites result is taken to be the name.
		return ((Cursor)constructionList.getItemAtPosition(position)).getString(1);
	}
	
	/**
	 * Gibt die ID einer bestimmten Baustelle zurück
	 * @param position Position des Items
	 * @return Datenbank-Eintrag
	 */
	final int getConstructionId(int position) {
		// Column 0 is read as text and parsed to an int. A non-numeric value throws
		// NumberFormatException.
		return Integer.valueOf(((Cursor)(constructionList.getItemAtPosition(position))).getString(0));
	}
	
	/**
	 * Gibt den Erledigt-Status einer bestimmten Baustelle zurück
	 * @param position Position des Items
	 * @return Datenbank-Eintrag
	 */
	final boolean isCompleted(int position) {
		// Column 4 counts as completed for any value above 0, so 1 and 2 both mean done.
		return ((Cursor)constructionList.getItemAtPosition(position)).getInt(4) > 0;
	}
	
	/**
	 * Öffnet den Intent/Screen zum Hinzufügen einer Baustelle
	 * @param view The 'view'/GUI Element der Aktivität
	 */
	public void addConstructionSite(View view) {
		// Request code 345 means a new construction site and is handled by the insert branch of
		// onActivityResult.
		startActivityForResult(new Intent(this, BaustelleHinzufuegen.class), 345);
	}
	
	/**
	 * Speischert/erstellt die neuen bzw. modifizierten Datebankeinträge
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 345 inserts a new site and 346 updates an existing one. Any other code, including 347
		// from openStammdaten, only goes to super.
		if(requestCode == 345) {
			//Aus BaustelleHinzufuegen
			if (resultCode == RESULT_OK) {
				// Writing happens only for RESULT_OK. A cancelled screen leaves the database as it
				// is.
				database.openToWrite();
				database.insert(data.getStringExtra("name"),
					data.getStringExtra("client"), data.getStringExtra("cost"), toStakeHolders(data.getStringArrayExtra("mail")));
				database.close();
			}
		}
		else if(requestCode == 346) {
			//Bearbeitete Baustelle
			if (resultCode == RESULT_OK) {
				database.openToWrite();
				// If the result carries no "id", -1 is passed to editConstructionZone.
				database.editConstructionZone(data.getIntExtra("id", -1), data.getStringExtra("name"),
						data.getStringExtra("client"), data.getStringExtra("cost"),
						toStakeHolders(data.getStringArrayExtra("mail")));
				database.close();
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Macht aus den Mailadressen des Formulars Beteiligte ohne Namen und Rolle
	 * @param mails Mailadressen, null steht für keine
	 * @return Beteiligte in derselben Reihenfolge
	 */
	private static Baustelle.StakeHolder[] toStakeHolders(String[] mails) {
		if(mails == null)
			return new Baustelle.StakeHolder[0];
		Baustelle.StakeHolder[] stakeholders = new Baustelle.StakeHolder[mails.length];
		for(int i = 0; i < mails.length; i++)
			stakeholders[i] = new Baustelle.StakeHolder("", mails[i], "");
		return stakeholders;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Erzeugt die Views und das Auswahlmenü und lädt die Liste
	 */	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		database = new SQLiteAdapter(this);
		
		//Alle Views erzeugen
		constructionList = (ListView)findViewById(R.id.lstBaustellen);
		Resources r = getResources();
		constructionList.setOnItemLongClickListener(longClickListener);
		constructionList.setOnItemClickListener(itemClickListener);
		
		//Erzeugt den GUI-Dialog zum Auswählen des Action-Menüs auf einem
		//Baustellen-Item
		actionMenu = new IconContextMenu(this, 123);
		actionMenu.addItem(r ,"Ansehen", android.R.drawable.ic_menu_view, 2);
		actionMenu.addItem(r, "Als erledigt markieren", android.R.drawable.ic_menu_manage, 3);
		actionMenu.addItem(r, "Bearbeiten", android.R.drawable.ic_menu_edit, 4);
		actionMenu.addItem(r, "Löschen", android.R.drawable.ic_menu_delete, 1);
		actionMenu.setOnClickListener(new ConstructionMenuListener(this));
		
		// onResume reloads as well, so on first start the list is loaded twice.
		reloadList();
	}
	
	/**
	 * Generiert ein Dialogfenster
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if(id == 123)
			//Rückgabe ActionMenu, Auswahlliste-Index wird in Titel ausgelesen
			return actionMenu.createMenu(getConstructionName(selectedPosition));
		return super.onCreateDialog(id);
	}
	
	/**
	 * Setzt den Titel des Auswahlmenüs (ActionSelector)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if(id == 123)
			dialog.setTitle(getConstructionName(selectedPosition));
	}
	
	/**
	 * Aktualisiere die Daten in der Liste, wenn man zur Activity zurückkommt
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// onActivityResult runs before onResume, so rows inserted or updated there are already
		// shown after this reload.
		reloadList();
	}
	
	/**
	 * Wechsle zu den Stammdaten
	 */
	public void openStammdaten(View v) {
		startActivityForResult(new Intent(this, StammdatenActivity.class), 347);
	} 
}
