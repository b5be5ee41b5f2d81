/*
 * Edits master data in one tabbed screen: company name, address and logo, report settings, and
 * lists of employees, equipment, qualifications, materials and units. All of it is read from and
 * written to the database through one SQLiteAdapter, which each step opens just before its own
 * query or update and closes right after. Switching tabs runs the matching init method, which
 * binds the views, loads the rows and sets _state. Long-click handlers, context menus and the row
 * name and ID lookups all branch on _state, so it must match the visible tab. Company and settings
 * edits only reveal the save button, and leaving such a tab with the button visible asks whether
 * to save. ConfigData carries the tab, logo and save-button state into the new instance after a
 * configuration change, and the export button writes the master data to a file that can then be
 * mailed or shared.
 */
package io.bau.regiebericht.android.pro;

import static io.bau.regiebericht.android.pro.Settings.MyR;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import io.bau.regiebericht.android.database.SQLiteAdapter;
import io.bau.regiebericht.android.dataexchange.MasterDataExport;
import io.bau.regiebericht.android.dataexchange.ReceiverDialogHelper;
import io.bau.regiebericht.android.menu.IconContextMenu;
import io.bau.regiebericht.android.model.Company;
import io.bau.regiebericht.android.model.ReportSettings;
import io.bau.regiebericht.android.util.BitmapUtils;
import io.bau.regiebericht.android.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The layout set in onCreate has to contain every tab's content view, because addTab passes each
 * content ID and the init methods look up their views with findViewById in that one layout.
 */
public class StammdatenActivity extends TabActivity {
	/**
	 * Set in onCreate before any tab is added. The save button's handler compares its current tab
	 * tag against the company and settings tags to decide what to write.
	 */
	private TabHost _tabhostTop;

	/**
	 * Request codes for startActivityForResult. onActivityResult switches on them, so each must
	 * differ from the others.
	 */
	private static final int RESULT_ADD_EMPLOYEE = 12345;
	private static final int RESULT_EDIT_EMPLOYEE = 888885;
	/**
	 * Item IDs of the logo menu. Its click handler maps MENU_ITEM_DELETE to clearing the logo and
	 * MENU_ITEM_EDIT to picking a new image.
	 */
	private static final int MENU_ITEM_DELETE = Menu.FIRST;
	private static final int MENU_ITEM_EDIT = Menu.FIRST + 1;
	/**
	 * The delete item (Menu.FIRST + 110) is shared by the employee menu and the general list menu,
	 * and each click handler checks for it.
	 */
	private static final int CONTEXT_MENU_DELETE = MENU_ITEM_DELETE + 110;
	/**
	 * Dialog IDs passed to showDialog. onCreateDialog and onPrepareDialog compare against these
	 * together with CONTEXT_IMAGE_MENU to pick the menu.
	 */
	private static final int CONTEXT_MENU_ID = 1234;
	private static final int CONTEXT_MENU_EMPL_ID = 122234;
	private static final int CONTEXT_MENU_EDIT = 890;
	private static final int CONTEXT_IMAGE_MENU = 111;
	private static final int RESULT_PICK_PHOTO = 1001;
	/** Side in pixels that a picked logo is subsampled to at least; reports fit it into 250 x 50 pt. */
	private static final int LOGO_SIZE = 500;

	/**
	 * Opened and closed around each read or write in this activity. The cursors it returns while
	 * open are kept in fields and handed to the activity's cursor management.
	 */
	private SQLiteAdapter _sqlAdapter;

	// Company Form Controls
	private EditText _name;
	private EditText _address;
	private TextView _logoTxt;
	private ImageView _logo;

	// Settings Controls
	private CheckBox _chbShowLogo;
	private CheckBox _chbShowWeather;
	private CheckBox _chbShowAddress;
	private EditText _txtDisclaimer;

	private Button _save;
	private ImageButton _export;
	/**
	 * Logo bitmap the company form shows now. setCompanyLogo keeps it in step with the ImageView,
	 * and saveCompanyData stores it as bytes, so it is null after the logo was deleted.
	 */
	private Bitmap _currentLogo;

	// Employee Form Controls
	private Cursor _employeeCursor;
	private TextView _addEmployee;
	private ListView _employees;

	// Context Menu
	private IconContextMenu imageContextMenu;
	private IconContextMenu iconContextMenu;

	// Employee ContextMemu
	private IconContextMenu emplContextMenu;

	// Qualification From Controls
	private EditText _txtQualification;
	private ListView _qualifications;
	/**
	 * Each list's cursor field holds the cursor of its last load, so the next load can release it
	 * before fetching a new one.
	 */
	private Cursor _qualificationCursor;

	// Units From Controls
	private EditText _txtUnits;
	private ListView _units;
	private Cursor _unitsCursor;

	// Machines From Controls
	private EditText _txtMachines;
	private ListView _machines;
	private Cursor _machinesCursor;

	// Materials From Controls
	private EditText _txtMaterials;
	private ListView _materials;
	private Cursor _materialsCursor;

	/**
	 * Names the active tab form. Both the init methods and the tab change listener set it, and it
	 * stays null until the first init method runs.
	 */
	private FormState _state;

	/**
	 * Adapter position of the last long-clicked row. It is resolved to that row's ID or name only
	 * later, when the menu opens or is clicked, through the list that _state selects.
	 */
	private int listActiveItem;

	/**
	 * The object returned by onRetainNonConfigurationInstance of the previous instance, or null on
	 * a fresh start. onCreate uses it to pick the starting tab, and onPostCreate uses it to
	 * restore the company logo and the save button.
	 */
	private ConfigData _savedData;

	

	/**
	 * Detect changes within the forms and activate the save button
	 */
	private TextWatcher txtChangeListener = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			// A change in any watched field makes the save button visible. saveVisibility switches
			// it only when it is INVISIBLE, so further keystrokes change nothing.
			saveVisibility();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

	};

	/**
	 * Detect check changes (checkboxes) within the forms and activate the save
	 * button
	 */
	private CheckBox.OnCheckedChangeListener chbChangeListener = new CheckBox.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Checkbox toggles count as edits the same way text changes do.
			saveVisibility();
		}

	};

	/**
	 * detect long click within a list and display the context menu
	 */
	private AdapterView.OnItemLongClickListener itemLongClickHandler = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The position is stored rather than the row ID. getActiveListId and getActiveListName
			// turn it into the row's ID or name through the list adapter.
			listActiveItem = position;
			// Employees get a menu with edit and delete, while every other list offers only
			// delete.
			if (_state == FormState.EMPLOYEE) {
				showDialog(CONTEXT_MENU_EMPL_ID);
			} else {
				showDialog(CONTEXT_MENU_ID);
			}
			// Returning true consumes the long click, so no normal item click follows.
			return true;
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (_state == FormState.COMPANY) {
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// For the company tab, the unsaved logo bitmap and the save button's visibility are handed
		// over too. Otherwise the new instance would reload the stored logo and hide the button,
		// losing the pending edit.
		if (_state == FormState.COMPANY){
			return new ConfigData(_state,_currentLogo,_save.getVisibility());
		}
		else {
			return new ConfigData(_state);
		}
	}
	
	@Override
	protected void onPostCreate(Bundle icicle) {
		super.onPostCreate(icicle);
		// Runs after onCreate has already called initCompanyForm, which loaded the stored logo and
		// hid the save button, so the retained values override those. setCompanyLogo calls
		// saveVisibility itself, so the explicit visibility set afterwards decides the final
		// state.
		if (_savedData != null && _savedData.getState() == FormState.COMPANY){
			setCompanyLogo(_savedData.getLogo());
			setSaveButtonVisibility(_savedData.getSaveVisibility());
		}		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate. It is null on a first launch and on any start that is not a
		// configuration change.
		_savedData = (ConfigData)getLastNonConfigurationInstance();
		super.onCreate(savedInstanceState);
		setContentView(MyR.layout.stammdaten);		
		_save = (Button) findViewById(MyR.id.btnSave);
		_save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The save button is shared by the company and settings tabs, and the current tab
				// tag picks which form is written.
				if (_tabhostTop.getCurrentTabTag().equals(
						getString(MyR.string.COMPANY_ID)))
					saveCompanyData();
				if (_tabhostTop.getCurrentTabTag().equals(
						getString(MyR.string.SETTINGS_ID)))
					saveReportSettings();
			}
		});
		_export = (ImageButton)findViewById(MyR.id.btnExport);
		_export.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				exportMasterData();
			}
		});
		// Start with the save button hidden. When the export feature is enabled, this shows the
		// export button instead.
		setSaveButtonVisibility(View.INVISIBLE);
		_sqlAdapter = new SQLiteAdapter(this);
		// set the title
		TextView labelTitle = (TextView) findViewById(MyR.id.txtTobparLabel);
		labelTitle.setText(MyR.string.MASTER_DATA);

		// Create the Contextmenu
		iconContextMenu = new IconContextMenu(this, CONTEXT_MENU_ID);

		// Create the context menu for the employee list
		emplContextMenu = new IconContextMenu(this, CONTEXT_MENU_EMPL_ID);
		// The employee menu offers edit and delete, while the general list menu created above gets
		// only delete.
		emplContextMenu.addItem(getResources(), getString(MyR.string.EDIT),
				android.R.drawable.ic_menu_edit, CONTEXT_MENU_EDIT);
		emplContextMenu.addItem(getResources(), getString(MyR.string.DELETE),
				android.R.drawable.ic_menu_delete, CONTEXT_MENU_DELETE);

		// delete the selected list item
		iconContextMenu.addItem(getResources(), getString(MyR.string.DELETE),
				android.R.drawable.ic_menu_delete, CONTEXT_MENU_DELETE);

		// Set the on click listener for the employee context menu
		emplContextMenu
				.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {

					@Override
					public void onClick(int menuId) {
						switch (menuId) {
						case CONTEXT_MENU_DELETE: {
							// Deletes the row of the Mitarbeiter table whose _eid equals the
							// clicked row's ID, then reloads the list so the adapter gets a fresh
							// cursor without that row.
							_sqlAdapter.openToWrite();
							_sqlAdapter.deleteGeneral("Mitarbeiter", "_eid",
									getActiveListId(listActiveItem));
							_sqlAdapter.close();
							loadEmployees();
							break;
						}
						case CONTEXT_MENU_EDIT: {
							// Sends the row's ID under the ID extra. onActivityResult reads it
							// back from the returned intent under RESULT_EDIT_EMPLOYEE to update
							// that row.
							Intent i = new Intent(StammdatenActivity.this,
									MitarbeiterHinzufuegen.class);
							i.putExtra(getString(MyR.string.ID),
									getActiveListId(listActiveItem));
							startActivityForResult(i, RESULT_EDIT_EMPLOYEE);
							break;
						}
						}
					}
				});

		// Set the on click listener for the context menu list
		iconContextMenu
				.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
					public void onClick(int menuId) {
						switch (menuId) {
						// _state tells which list was long-clicked. Each case deletes by that
						// table's ID column and reloads only that list, and any other state
						// deletes nothing.
						case CONTEXT_MENU_DELETE: {
							// Delete the selected item
							switch (_state) {
							case UNITS: {
								_sqlAdapter.openToWrite();
								_sqlAdapter.deleteGeneral("Einheiten", "_uid",
										getActiveListId(listActiveItem));
								_sqlAdapter.close();
								loadUnits();
								break;
							}
							case MATERIALS: {
								_sqlAdapter.openToWrite();
								_sqlAdapter.deleteGeneral("Material",
										"_matid", getActiveListId(listActiveItem));
								_sqlAdapter.close();
								loadMaterials();
								break;
							}
							case QUALIFICATIONS: {
								_sqlAdapter.openToWrite();
								_sqlAdapter.deleteGeneral("Qualifikationen",
										"_qid", getActiveListId(listActiveItem));
								_sqlAdapter.close();
								loadQualifications();
								break;
							}
							case MACHINES: {
								_sqlAdapter.openToWrite();
								_sqlAdapter.deleteGeneral("Geraete", "_gid",
										getActiveListId(listActiveItem));
								_sqlAdapter.close();
								loadMachines();
								break;
							}
							}

							break;
						}
						}
					}
				});

		// Must be fetched before addTab runs, because addTab adds to it.
		_tabhostTop = getTabHost();

		
		// Company tab
		addTab(getString(MyR.string.COMPANY), getString(MyR.string.COMPANY_ID),
				getString(MyR.string.COMPANY),MyR.id.companyId, android.R.drawable.ic_menu_info_details);

		// Settings tab
		addTab(getString(MyR.string.SETTINGS),
				getString(MyR.string.SETTINGS_ID),
				getString(MyR.string.SETTINGS),MyR.id.settingsId, android.R.drawable.ic_menu_edit);

		// Employees tab
		addTab(getString(MyR.string.EMPLOYEES),
				getString(MyR.string.EMPLOYEES_ID),
				getString(MyR.string.EMPLOYEES),MyR.id.employeesId, android.R.drawable.ic_menu_more);

		// Equipment tab
		addTab(getString(MyR.string.EQUIPMENT_PLURAL),
				getString(MyR.string.EQUIPMENT_ID),
				getString(MyR.string.EQUIPMENT_PLURAL),MyR.id.devicesId, android.R.drawable.ic_menu_manage);

		// Qualifications tab
		addTab(getString(MyR.string.QUALIFICATIONS),
				getString(MyR.string.QUALIFICATIONS_ID),
				getString(MyR.string.QUALIFICATIONS),MyR.id.qualificationsId,
				android.R.drawable.ic_menu_myplaces);

		// Materials tab
		addTab(getString(MyR.string.MATERIALS), "materials",
				getString(MyR.string.MATERIALS),MyR.id.materialsId, android.R.drawable.ic_menu_compass);

		// Units tab
		addTab(getString(MyR.string.UNITS), getString(MyR.string.UNITS_ID),
				getString(MyR.string.UNITS),MyR.id.unitsId, android.R.drawable.ic_menu_recent_history);

		// Resize the tabs
		int minWidthDp = 100;
		// Converts 100 dp to pixels for this display, so at a density of 2.0 each tab is at least
		// 200 px wide.
		int minWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, minWidthDp, getResources()
						.getDisplayMetrics());
		// The minimum width is set on each tab indicator.
		for (int i = 0; i < _tabhostTop.getTabWidget().getChildCount(); i++) {
			View v = _tabhostTop.getTabWidget().getChildAt(i);
			v.setMinimumWidth(minWidth);
			
		}

		// Set the tab change listener
		_tabhostTop.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {

				// Leaving the company or settings tab with visible unsaved edits asks whether to
				// save. The dialog does not block, so the code below runs right away; a later YES
				// saves from the views of the tab being left.
				if (_state == FormState.COMPANY
						&& !tabId.equals(getString(MyR.string.COMPANY_ID))
						&& _save.getVisibility() == View.VISIBLE) {
					new AlertDialog.Builder(StammdatenActivity.this)
							.setTitle(MyR.string.SAVE)
							.setMessage(MyR.string.DATA_NOT_SAVED_SAVE_QUESTION)
							.setNegativeButton(getString(MyR.string.NO), null)
							.setPositiveButton(getString(MyR.string.YES),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											saveCompanyData();
										}
									}).create().show();
					// Hidden before any answer is given. Answering NO therefore drops the edits,
					// since the tab's init method reloads the stored values the next time the tab
					// opens.
					setSaveButtonVisibility(View.INVISIBLE);

				}
				if (_state == FormState.SETTINGS
						&& !tabId.equals(getString(MyR.string.SETTINGS_ID))
						&& _save.getVisibility() == View.VISIBLE) {
					new AlertDialog.Builder(StammdatenActivity.this)
							.setTitle(MyR.string.SAVE)
							.setMessage(MyR.string.DATA_NOT_SAVED_SAVE_QUESTION)
							.setNegativeButton(getString(MyR.string.NO), null)
							.setPositiveButton(getString(MyR.string.YES),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											saveReportSettings();
										}
									}).create().show();
					setSaveButtonVisibility(View.INVISIBLE);
				}

				// This comes after the unsaved-edits checks, because they need _state to still
				// name the tab being left.
				if (tabId.equals(getString(MyR.string.COMPANY_ID))) {
					initCompanyForm();
					_state = FormState.COMPANY;
				} else if (tabId.equals(getString(MyR.string.SETTINGS_ID))) {
					initSettingsForm();
					_state = FormState.SETTINGS;
				} else if (tabId.equals(getString(MyR.string.EMPLOYEES_ID))) {
					initEmployeeForm();
					_state = FormState.EMPLOYEE;
				} else if (tabId.equals(getString(MyR.string.QUALIFICATIONS_ID))) {
					initQualificationForm();
					_state = FormState.QUALIFICATIONS;
				} else if (tabId.equals(getString(MyR.string.UNITS_ID))) {
					initUnitsForm();
					_state = FormState.UNITS;
				} else if (tabId.equals(getString(MyR.string.EQUIPMENT_ID))) {
					initMachinesForm();
					_state = FormState.MACHINES;
				} else if (tabId.equals("materials")) {
					initMaterialsForm();
					_state = FormState.MATERIALS;
				}

			}
		});

		// Reopens the tab that was active before a configuration change, or the company tab on a
		// fresh start. Each branch also calls its init method directly, so the form is set up
		// whether or not the tab change listener fires.
		if (_savedData == null){
			_tabhostTop.setCurrentTab(0);
			initCompanyForm();		
		}
		else if (_savedData.getState() == FormState.COMPANY){
			_tabhostTop.setCurrentTab(0);
			initCompanyForm();
		}
		else if (_savedData.getState() == FormState.SETTINGS){
			_tabhostTop.setCurrentTabByTag(getString(MyR.string.SETTINGS_ID));
			initSettingsForm();
		}
		else if (_savedData.getState() == FormState.EMPLOYEE){
			_tabhostTop.setCurrentTabByTag(getString(MyR.string.EMPLOYEES_ID));
			initEmployeeForm();
		}		
		else if (_savedData.getState() == FormState.QUALIFICATIONS){
			_tabhostTop.setCurrentTabByTag(getString(MyR.string.QUALIFICATIONS_ID));
			initQualificationForm();
		}
		else if (_savedData.getState() == FormState.UNITS){
			_tabhostTop.setCurrentTabByTag(getString(MyR.string.UNITS_ID));
			initUnitsForm();
		}	
		else if (_savedData.getState() == FormState.MACHINES){
			_tabhostTop.setCurrentTabByTag(getString(MyR.string.EQUIPMENT_ID));
			initMachinesForm();
		}	
		else if (_savedData.getState() == FormState.MATERIALS){
			_tabhostTop.setCurrentTabByTag("materials");
			initMaterialsForm();
		}	
	

	}

	/*
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads each list whose tab has been opened at least once, since a ListView field is set
		// only by its init method. Rows changed in another activity, such as an edited employee,
		// show up after returning.
		if (_tabhostTop != null) {
			if (_employees != null)
				loadEmployees();
			if (_materials != null)
				loadMaterials();
			if (_units != null)
				loadUnits();
			if (_qualifications != null)
				loadQualifications();
			if (_machines != null)
				loadMachines();
		}
	}
	
	/* 
	 * @see android.app.Activity#onPostResume()
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();
	}
	
	/**
	 * Export master data
	 */
	private void exportMasterData(){
		// Does nothing unless Settings reports the export feature. After confirmation,
		// MasterDataExport calls exportFinished; a null file ends the flow silently, otherwise
		// SEND leads to sendExportedDataMail and SAVE to shareExportedData.
		if (Settings.hasExportMasterDataFeature(this)){
			new AlertDialog.Builder(this).setTitle(getString(MyR.string.EXPORT)).setMessage(MyR.string.EXPORT_MASTER_DATA_QUESTION).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new MasterDataExport(StammdatenActivity.this,_sqlAdapter,new MasterDataExport.IMasterDataExportCallback() {
						@Override
						public void exportFinished(final File file) {
							if (file != null){
								new AlertDialog.Builder(StammdatenActivity.this).setTitle(getString(MyR.string.EXPORT)).setMessage(MyR.string.EXPORT_FINISHED_MAIL_OR_SHARE).setPositiveButton(MyR.string.SEND, new DialogInterface.OnClickListener() {							
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();		
										sendExportedDataMail(file);										
									}
								}).setNegativeButton(MyR.string.SAVE, new DialogInterface.OnClickListener() {							
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										shareExportedData(file);										
									}
								}).setIcon(MyR.drawable.ic_menu_export).show();
							}
						}})
					.execute();							
				}
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();					
				}
			}).setIcon(MyR.drawable.ic_menu_export).show();
		}
	}

	/**
	 * Initialize the Machines Form
	 */
	private void initMachinesForm() {
		// Fetches the views on every call, then loads the rows and attaches the shared long-click
		// handler, which relies on _state being set first.
		_state = FormState.MACHINES;
		_txtMachines = (EditText) findViewById(MyR.id.txtMachineAdd);
		_machines = (ListView) findViewById(MyR.id.lstMachines);

		loadMachines();
		_machines.setOnItemLongClickListener(itemLongClickHandler);
	}

	/**
	 * Initialize the Materials Form
	 */
	private void initMaterialsForm() {
		_state = FormState.MATERIALS;
		_txtMaterials = (EditText) findViewById(MyR.id.txtMaterialAdd);
		_materials = (ListView) findViewById(MyR.id.lstMaterials);

		loadMaterials();
		_materials.setOnItemLongClickListener(itemLongClickHandler);
	}

	/**
	 * Stops managing and closes the cursor of a list's previous load, if there was one.
	 */
	private void releaseCursor(Cursor cursor) {
		// Management is stopped before closing, so the activity does not try to requery a closed
		// cursor later.
		if (cursor != null) {
			stopManagingCursor(cursor);
			cursor.close();
		}
	}

	/**
	 * Load all machines in the formular
	 */
	private void loadMachines() {
		// The database is open only while the cursor is fetched. startManagingCursor hands the
		// cursor's lifecycle to the activity, which deactivates and requeries it as the activity
		// stops and restarts. The cursor of the previous load is released first.
		_sqlAdapter.openToRead();
		releaseCursor(_machinesCursor);
		_machinesCursor = _sqlAdapter.getAllMachines();
		startManagingCursor(_machinesCursor);
		// Only the Name column is shown. getActiveListId and getActiveListName read columns 0 and
		// 1 of this same cursor, so the query is relied on to return the ID first and the name
		// second.
		String[] from = new String[] { "Name" };
		int[] to = new int[] { MyR.id.txtName };
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				MyR.layout.simple_listrow, _machinesCursor, from, to);

		_machines.setAdapter(adapter);
		_sqlAdapter.close();
	}

	/**
	 * Load all materials in the formular
	 */
	private void loadMaterials() {
		// Follows the same sequence as loadMachines: open the database, release the old cursor,
		// fetch and manage the new one, bind it, then close the database.
		_sqlAdapter.openToRead();
		releaseCursor(_materialsCursor);
		_materialsCursor = _sqlAdapter.getAllMaterials();
		startManagingCursor(_materialsCursor);
		String[] from = new String[] { "Name" };
		int[] to = new int[] { MyR.id.txtName };
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				MyR.layout.simple_listrow, _materialsCursor, from, to);

		_materials.setAdapter(adapter);
		_sqlAdapter.close();
	}

	/**
	 * Initialize the Units Form
	 */
	private void initUnitsForm() {
		_state = FormState.UNITS;
		_txtUnits = (EditText) findViewById(MyR.id.txtUnitAdd);
		_units = (ListView) findViewById(MyR.id.lstUnits);

		loadUnits();
		_units.setOnItemLongClickListener(itemLongClickHandler);
	}

	/**
	 * load all units in the formular
	 */
	private void loadUnits() {
		// Follows the same sequence as loadMachines, for the units list.
		_sqlAdapter.openToRead();
		releaseCursor(_unitsCursor);
		_unitsCursor = _sqlAdapter.getAllUnits();
		startManagingCursor(_unitsCursor);
		String[] from = new String[] { "Name" };
		int[] to = new int[] { MyR.id.txtName };
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				MyR.layout.simple_listrow, _unitsCursor, from, to);

		_units.setAdapter(adapter);
		_sqlAdapter.close();
	}

	/**
	 * Initialize the Qualification Form
	 */
	private void initQualificationForm() {
		_state = FormState.QUALIFICATIONS;
		_txtQualification = (EditText) findViewById(MyR.id.txtQualificationAdd);
		_qualifications = (ListView) findViewById(MyR.id.lstQualifications);
		loadQualifications();
		_qualifications.setOnItemLongClickListener(itemLongClickHandler);
	}

	/**
	 * Load all qualifications in the formular
	 */
	private void loadQualifications() {
		// Follows the same sequence as loadMachines. addEmployee also runs getAllQualifications to
		// count the rows.
		_sqlAdapter.openToRead();
		releaseCursor(_qualificationCursor);
		_qualificationCursor = _sqlAdapter.getAllQualifications();
		startManagingCursor(_qualificationCursor);
		String[] from = new String[] { "Name" };
		int[] to = new int[] { MyR.id.txtName };
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				MyR.layout.simple_listrow, _qualificationCursor, from, to);

		_qualifications.setAdapter(adapter);
		_sqlAdapter.close();
	}

	/**
	 * Initialize the Report Settings Form
	 */
	private void initSettingsForm() {
		_state = FormState.SETTINGS;
		_chbShowLogo = (CheckBox) findViewById(MyR.id.showLogo);
		_chbShowWeather = (CheckBox) findViewById(MyR.id.showWeather);
		_chbShowAddress = (CheckBox) findViewById(MyR.id.showAddress);
		_txtDisclaimer = (EditText) findViewById(MyR.id.txtDisclaimer);
		// The stored values are loaded before the listeners are attached, so filling them in on
		// the first visit does not count as an edit. If getReportSettings returns null, the views
		// keep what they already show.
		_sqlAdapter.openToRead();
		ReportSettings c = _sqlAdapter.getReportSettings();
		if (c != null) {
			_chbShowAddress.setChecked(c.isShowAddress());
			_chbShowLogo.setChecked(c.isShowLogo());
			_chbShowWeather.setChecked(c.isShowWeatherInformation());
			_txtDisclaimer.setText(c.getDisclaimer());
		}
		_sqlAdapter.close();
		_txtDisclaimer.addTextChangedListener(txtChangeListener);
		_chbShowWeather.setOnCheckedChangeListener(chbChangeListener);
		_chbShowLogo.setOnCheckedChangeListener(chbChangeListener);
		_chbShowAddress.setOnCheckedChangeListener(chbChangeListener);
		// Hidden last because on a later visit the listeners attached earlier are still registered
		// and fire while the stored values are set.
		setSaveButtonVisibility(View.INVISIBLE);
	}

	/**
	 * Intialize the employee form
	 */
	private void initEmployeeForm() {
		_state = FormState.EMPLOYEE;
		_addEmployee = (TextView) findViewById(MyR.id.txtAddEmployee);
		_employees = (ListView) findViewById(MyR.id.lstEmployees);

		loadEmployees();
		_employees.setOnItemLongClickListener(itemLongClickHandler);

	}

	/**
	 * Load all employees in the formular
	 */
	private void loadEmployees() {
		// Binds three columns, the name and qualification columns named by string resources and
		// mail, into employee_listrow. getActiveListName reads column 1 of this cursor for the
		// menu title.
		_sqlAdapter.openToRead();
		releaseCursor(_employeeCursor);
		_employeeCursor = _sqlAdapter.getAllEmployees();
		startManagingCursor(_employeeCursor);
		String[] from = new String[] { getString(MyR.string.EMPLOYEE_NAME_ID),
				getString(MyR.string.QUALIFICATION_NAME_ID), "mail" };
		int[] to = new int[] { MyR.id.txtEmployeeName, MyR.id.txtQualification, MyR.id.txtMail };
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				MyR.layout.employee_listrow, _employeeCursor, from, to);

		_employees.setAdapter(adapter);
		_sqlAdapter.close();
	}

	

	/**
	 * Initialize the company form
	 */
	private void initCompanyForm() {
		_state = FormState.COMPANY;
		_logoTxt = (TextView) findViewById(MyR.id.txtAddLogo);
		_logo = (ImageView) findViewById(MyR.id.imgLogo);
		_name = (EditText) findViewById(MyR.id.txtName);
		_address = (EditText) findViewById(MyR.id.txtAddress);
		_name.addTextChangedListener(txtChangeListener);
		_address.addTextChangedListener(txtChangeListener);
		_logo.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				showDialog(CONTEXT_IMAGE_MENU);
				return false;
			}
		});
		// The logo menu's edit item starts the image picker and its delete item clears the logo.
		// Either change shows the save button through setCompanyLogo.
		imageContextMenu = new IconContextMenu(this, CONTEXT_IMAGE_MENU);
		imageContextMenu.addItem(getResources(), getString(MyR.string.EDIT),
				android.R.drawable.ic_menu_edit, MENU_ITEM_EDIT);
		imageContextMenu.addItem(getResources(), getString(MyR.string.DELETE),
				android.R.drawable.ic_menu_delete, MENU_ITEM_DELETE);
		imageContextMenu
				.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
					public void onClick(int menuId) {
						switch (menuId) {
						case MENU_ITEM_DELETE: {
							setCompanyLogo(null);
							break;
						}
						case MENU_ITEM_EDIT: {
							chooseImage(null);
							break;
						}
						}

					}
				});
		_sqlAdapter.openToRead();
		Company c = _sqlAdapter.getCompanyInfo();
		// Without a company row, the fields and the logo keep whatever they show.
		if (c != null) {
			_name.setText(c.getName());
			_address.setText(c.getAddress());
			setCompanyLogo(c.getLogo());
		}
		// Hidden after filling in, because setText and setCompanyLogo trigger the watchers and
		// saveVisibility.
		setSaveButtonVisibility(View.INVISIBLE);
		_sqlAdapter.close();
	}

	/**
	 * Save the company data
	 */
	private void saveCompanyData() {
		// A name made only of whitespace counts as empty. In that case a toast asks for the name,
		// focus moves to the field, nothing is written and the save button stays visible;
		// otherwise name and address are stored untrimmed.
		if (_name.getText().toString().trim().length() == 0) {
			Toast.makeText(getApplicationContext(),
					MyR.string.PLEASE_ENTER_COMPANY_NAME, Toast.LENGTH_LONG)
					.show();
			_name.requestFocus();
		} else {
			_sqlAdapter.openToWrite();
			_sqlAdapter.updateCompanyInfo(_name.getText().toString(), _address
					.getText().toString(), SQLiteAdapter
					.bitmapToByteArray(_currentLogo));
			_sqlAdapter.close();
			setSaveButtonVisibility(View.INVISIBLE);
		}
	}

	/**
	 * save the report settings
	 */
	private void saveReportSettings() {
		// Writes all four settings at once from the current views, so initSettingsForm must have
		// bound them first.
		_sqlAdapter.openToWrite();
		_sqlAdapter.updateReportSettings(_txtDisclaimer.getText().toString(),
				_chbShowAddress.isChecked(), _chbShowLogo.isChecked(),
				_chbShowWeather.isChecked());
		_sqlAdapter.close();
		setSaveButtonVisibility(View.INVISIBLE);
	}

	/**
	 * Choose the logo image Method within the gui definition
	 * 
	 * @param v
	 */
	public void chooseImage(View v) {
		// Asks any app that can pick the configured image MIME type. The chosen image comes back
		// to onActivityResult under RESULT_PICK_PHOTO.
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType(getString(MyR.string.IMAGE_MIME_TYPE_ID));
		startActivityForResult(photoPickerIntent, RESULT_PICK_PHOTO);
	}

	/**
	 * Take gallery images folder
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case RESULT_PICK_PHOTO:

			// The picked image's file path is resolved (for the media store through its DATA
			// column) and decoded subsampled to about the logo size. If the file cannot be decoded,
			// decodeFile returns null and the logo is cleared.
			if (resultCode == RESULT_OK) {
				Uri selectedImage = data.getData();
				String filePath = FileUtils.getRealPathFromUri(selectedImage, this);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode only reads the image's size into options, and the second
				// decodes the pixels with the sample size computed from it. For example, with an
				// inSampleSize of 2 each side is halved, so a 2000 x 1500 image decodes to 1000 x
				// 750.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filePath, options);
				options.inSampleSize = BitmapUtils.calculateInSampleSize(options, LOGO_SIZE, LOGO_SIZE);
				options.inJustDecodeBounds = false;
				Bitmap logoBmp = BitmapFactory.decodeFile(filePath, options);
				setCompanyLogo(logoBmp);

			}
			break;
		case RESULT_ADD_EMPLOYEE: {
			// The new employee is inserted here from the returned extras: name, qualification ID
			// (-1 if missing) and mail. The list is reloaded on any result, including a cancel.
			if (resultCode == RESULT_OK) {
				// the new employee
				_sqlAdapter.openToWrite();
				_sqlAdapter
						.insertEmployee(
								data
										.getStringExtra(getString(MyR.string.NAME_ID)),
								data.getIntExtra(
										getString(MyR.string.QUALIFICATION_ID),
										-1),
								data.getStringExtra(getString(MyR.string.MAIL_ADDRESS)));
				_sqlAdapter.close();
				loadEmployees();

			} else {
				loadEmployees();
			}
			break;
		}
		case RESULT_EDIT_EMPLOYEE: {
			// change employee data
			if (resultCode == RESULT_OK) {
				_sqlAdapter.openToWrite();
				_sqlAdapter
						.updateEmployee(
								data.getIntExtra(
										getString(MyR.string.ID), -1),
								data
										.getStringExtra(getString(MyR.string.NAME_ID)),
								data.getIntExtra(
										getString(MyR.string.QUALIFICATION_ID),
										-1),
								data.getStringExtra(getString(MyR.string.MAIL_ADDRESS)));
				_sqlAdapter.close();
				loadEmployees();
			} else {
				loadEmployees();
			}
			break;
		}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The first showDialog for each ID creates the dialog here. Later showings reuse it, which
		// is why onPrepareDialog sets the list menus' titles again.
		Dialog dialog;
		if (id == CONTEXT_IMAGE_MENU) {
			dialog = imageContextMenu.createMenu(getString(MyR.string.LOGO));
		} else if (id == CONTEXT_MENU_ID) {
			dialog = iconContextMenu
					.createMenu(getActiveListName(listActiveItem));
		} else if (id == CONTEXT_MENU_EMPL_ID) {
			dialog = emplContextMenu
					.createMenu(getActiveListName(listActiveItem));
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Sets the menu title to the long-clicked row's name each time it opens, since one created
		// dialog serves every row.
		if (id == CONTEXT_MENU_ID) {
			String itemName = getActiveListName(listActiveItem);
			dialog.setTitle(itemName);
		}
		if (id == CONTEXT_MENU_EMPL_ID) {

			String itemName = getActiveListName(listActiveItem);
			dialog.setTitle(itemName);
		}
	}

	/**
	 * find the item name of the current active list
	 * 
	 * @param position
	 * @return
	 */
	private String getActiveListName(int position) {
		// Reads column 1 of the cursor row that the list adapter returns for the position. For the
		// company and settings states it returns a single space.
		String titleText;
		Cursor c;
		switch (_state) {
		case UNITS:
			c = (Cursor) _units.getItemAtPosition(position);
			titleText = c.getString(1);
			break;
		case QUALIFICATIONS:
			c = (Cursor) _qualifications.getItemAtPosition(position);
			titleText = c.getString(1);
			break;
		case EMPLOYEE:
			c = (Cursor) _employees.getItemAtPosition(position);
			titleText = c.getString(1);
			break;
		case MACHINES:
			c = (Cursor) _machines.getItemAtPosition(position);
			titleText = c.getString(1);
			break;
		case MATERIALS:
			c = (Cursor) _materials.getItemAtPosition(position);
			titleText = c.getString(1);
			break;
		default: {
			titleText = " ";
		}
		;
		}
		return titleText;
	}

	/**
	 * get the ID of the active item
	 * 
	 * @param position
	 * @return
	 */
	private int getActiveListId(int position) {
		// Works like getActiveListName but reads column 0 as an int. The result is -1 for the
		// company and settings states, which no delete case uses.
		int id;
		Cursor c;
		switch (_state) {
		case UNITS:
			c = (Cursor) _units.getItemAtPosition(position); // list
			// context
			id = c.getInt(0);
			break;
		case QUALIFICATIONS:
			c = (Cursor) _qualifications.getItemAtPosition(position); // list
			// context
			id = c.getInt(0);
			break;
		case EMPLOYEE:
			c = (Cursor) _employees.getItemAtPosition(position); // list
			// context
			id = c.getInt(0);
			break;
		case MACHINES:
			c = (Cursor) _machines.getItemAtPosition(position); // list
			// context
			id = c.getInt(0);
			break;
		case MATERIALS:
			c = (Cursor) _materials.getItemAtPosition(position); // list
			// context
			id = c.getInt(0);
			break;
		default: {
			id = -1;
		}
		}
		return id;
	}

	/**
	 * Set the logo of the company
	 * 
	 * @param b
	 */
	private void setCompanyLogo(Bitmap b) {
		// Marks the form as changed first, so setting and clearing the logo both show the save
		// button. The image view and _logoTxt swap visibility so that only one of them is shown.
		saveVisibility();
		if (b != null) {
			_logo.setImageBitmap(b);
			_logo.setVisibility(View.VISIBLE);
			_logoTxt.setVisibility(View.GONE);
			_currentLogo = b;
		} else {
			_logo.setImageBitmap(null);
			_logo.setVisibility(View.GONE);
			_logoTxt.setVisibility(View.VISIBLE);
			_currentLogo = null;
		}

	}

	/**
	 * Detect a change and show the save button
	 */
	private void saveVisibility() {
		// Only INVISIBLE is switched, so a button set to GONE stays GONE.
		if (_save.getVisibility() == View.INVISIBLE)
			setSaveButtonVisibility(View.VISIBLE);
	}

	/**
	 * Set the visibility
	 * 
	 * @param v
	 */
	private void setSaveButtonVisibility(int v) {
		_save.setVisibility(v);
		// the export button is only shown while the save button is hidden
		if ((v == View.INVISIBLE || v == View.GONE ) && Settings.hasExportMasterDataFeature(this))
			_export.setVisibility(View.VISIBLE);
		else
			_export.setVisibility(View.GONE);
	}

	/**
	 * Add a new employee
	 * 
	 * @param v
	 */
	public void addEmployee(View v) {
		// The qualification cursor is closed right after counting, before the database is closed.
		// With zero qualifications a toast is shown instead of opening the employee form, which
		// returns a qualification ID.
		_sqlAdapter.openToRead();
		Cursor qualifications = _sqlAdapter.getAllQualifications();
		int count = qualifications.getCount();
		qualifications.close();
		_sqlAdapter.close();
		if (count <= 0) {
			Toast.makeText(this,getString(MyR.string.ADD_EMPLOYEE_QUALIFICATION_ERROR),Toast.LENGTH_SHORT).show();
		}
		else {
			Intent i = new Intent(this, MitarbeiterHinzufuegen.class);
			startActivityForResult(i, RESULT_ADD_EMPLOYEE);
		}
	}

	/**
	 * Add a new qualification
	 * 
	 * @param v
	 */
	public void addQualification(View v) {
		// Blank or whitespace-only input is ignored. Otherwise the untrimmed text is inserted, the
		// field is cleared and the list is reloaded.
		if (_txtQualification.getText().toString().trim().length() > 0) {
			_sqlAdapter.openToWrite();
			_sqlAdapter.insertQualification(_txtQualification.getText()
					.toString());
			_sqlAdapter.close();
			_txtQualification.setText("");
			loadQualifications();
		}
	}

	/**
	 * Add a new unit
	 * 
	 * @param v
	 */
	public void addUnit(View v) {
		// Works like addQualification, for units.
		if (_txtUnits.getText().toString().trim().length() > 0) {
			_sqlAdapter.openToWrite();
			_sqlAdapter.insertUnit(_txtUnits.getText().toString());
			_sqlAdapter.close();
			_txtUnits.setText("");
			loadUnits();
		}
	}

	/**
	 * Add a new machine
	 * 
	 * @param v
	 */
	public void addMachine(View v) {
		// Works like addQualification, for machines.
		if (_txtMachines.getText().toString().trim().length() > 0) {
			_sqlAdapter.openToWrite();
			_sqlAdapter.insertMachine(_txtMachines.getText().toString());
			_sqlAdapter.close();
			_txtMachines.setText("");
			loadMachines();
		}
	}

	
	/**
	 * Add a new material
	 * 
	 * @param v
	 */
	public void addMaterial(View v) {
		// Works like addQualification, for materials.
		if (_txtMaterials.getText().toString().trim().length() > 0) {
			_sqlAdapter.openToWrite();
			_sqlAdapter.insertMaterial(_txtMaterials.getText().toString());
			_sqlAdapter.close();
			_txtMaterials.setText("");
			loadMaterials();
		}
	}

	/**
	 * Add a new tab
	 * 
	 * @param label
	 *            Tab label
	 * @param tag
	 *            Tab tag
	 * @param name
	 *            Tab name
	 * @param content
	 *            content id
	 * @param drawable
	 *            Icon
	 */
	private void addTab(String label, String tag, String name, int content ,int drawable) {
		// The tag is what the tab change listener and setCurrentTabByTag compare against. The
		// label becomes the indicator's text.
		TabHost.TabSpec spec = _tabhostTop.newTabSpec(tag);

		// get the layout for the tab
		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated with the tab widget as its parent for layout parameters but not attached,
		// because the TabHost attaches the indicator when the spec is added.
		View tabIndicator = inflater.inflate(MyR.layout.tab_indicator,
				getTabWidget(), false);

		TextView title = (TextView) tabIndicator.findViewById(MyR.id.title);
		title.setText(label);

		ImageView icon = (ImageView) tabIndicator.findViewById(MyR.id.icon);
		icon.setImageResource(drawable);
		spec.setIndicator(tabIndicator);
		spec.setContent(content);
		_tabhostTop.addTab(spec);
	}
	
	/**
	 * Send an automatic mail containing a master data file
	 * @param file	Master data file
	 */
	private void sendExportedDataMail(final File file){					
		// Collects each employee with a non-blank mail, taking name, qualification and mail from
		// columns 1, 2 and 5. With at least one such employee the user picks receivers, whose
		// addresses are joined into one string; with none, the mail opens without receivers.
		List<ReceiverDialogHelper.Receiver> allReceivers = new ArrayList<ReceiverDialogHelper.Receiver>();
		_sqlAdapter.openToRead();
		Cursor c = _sqlAdapter.getAllEmployees();
		boolean notEmpty = c.moveToFirst();		
		while(notEmpty){
			String mail = c.getString(5);
			String name = c.getString(1);
			String qualification = c.getString(2);
			if (mail != null && mail.trim().length() > 0){
				allReceivers.add(ReceiverDialogHelper.employeeToReceiver(name,qualification,mail,false));
			}
			notEmpty = c.moveToNext();
		}		
		c.close();		
		_sqlAdapter.close();
		if (allReceivers.size() >= 1){
			ReceiverDialogHelper rd = new ReceiverDialogHelper(this,allReceivers,new ReceiverDialogHelper.IReceiverDialogCallback() {		
				@Override
				public void receiversChoosen(String[] mailsList) {
					String mails = ReceiverDialogHelper.mailArrayToMailString(mailsList);
					shareExportData(file, mails);							
				}
			});
			rd.showDialog();
		}
		else {
			shareExportData(file, "");
		}
	}
	
	/**
	 * Share the export data
	 * @param file
	 * @param mails
	 */
	private void shareExportData(File file,String mails){
		// Builds a mailto intent for the given addresses, with a subject, body text and the file
		// attached as EXTRA_STREAM. If the file is missing or cannot be read, only a toast is
		// shown.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setType(getString(MyR.string.TEXT_PLAIN_MIME_TYPE));
		emailIntent.setData(Uri.parse("mailto:"+mails.toString()));
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,getString(MyR.string.APPLICATION_NAME_MAIN) + ": " + getString(MyR.string.MASTER_DATA));
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(MyR.string.SEE_ATTACHEMENT));
        if (file.exists() && file.canRead()) {
            Uri uri = Uri.fromFile(file);
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);           
            startActivity(Intent.createChooser(emailIntent,getString(MyR.string.EXPORT)));	
        }
        else {
        	Toast.makeText(this, getString(MyR.string.ATTACHEMENT_ERROR), Toast.LENGTH_SHORT).show();
        }
	}
	
	/**
	 * Share exported data
	 * @param file	Export to share
	 */
	private void shareExportedData(File file){		
		// If no app handles the share intent, an error toast is shown.
		if (file.exists()) {
			// A missing file is ignored without any message.
			Uri path = Uri.fromFile(file);
			// Start share activity
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_STREAM, path);
			try {
				startActivity(i);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(this, getString(MyR.string.AN_ERROR_OCCURED), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Carries the tab state between instances across a configuration change. The one-argument
	 * constructor leaves the logo null and the visibility 0, and onPostCreate reads those two only
	 * for the company state, which uses the three-argument constructor.
	 */
	public static class ConfigData {
		private Bitmap _currentLogo;
		private FormState _state;
		private int _saveVisibility;
		
		public ConfigData(FormState state){
			_state = state;
			
		}
		
		public ConfigData(FormState state,Bitmap logo, int saveVisibility){
			_state = state;
			_currentLogo = logo;
			_saveVisibility = saveVisibility;
		}
		
		public FormState getState(){
			return _state;
		}
		
		public Bitmap getLogo(){
			return _currentLogo;
		}
		
		public int getSaveVisibility(){
			return _saveVisibility;
		}
	}
	
	/**
	 * The different form states ui definitions
	 */
	private enum FormState {
		COMPANY, SETTINGS, EMPLOYEE, UNITS, QUALIFICATIONS, MACHINES, MATERIALS
	}

}
