/*
 * Tabbed activity for master data: the company (name, address, logo), employees, machines,
 * qualifications and units. Each `showXTab` sets `currentTab`, looks up that tab's views and loads
 * its cursor into the list. `getNameAt` and `getIdAt` switch on `currentTab`, and the menus use
 * them with `selectedPosition` to name and address the pressed row. Additions write through `db`
 * opened and closed around each call, then reload the list. Employees come back from other
 * activities through `onActivityResult`. Across configuration changes `RetainedState` carries the
 * tab, and for the company tab also the logo and the save button's visibility.
 */
package io.bau.regiebericht.android;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import io.bau.regiebericht.android.database.SQLiteAdapter;
import io.bau.regiebericht.android.menu.IconContextMenu;
import io.bau.regiebericht.android.model.Company;
import io.bau.regiebericht.android.util.FileUtils;

public class StammdatenActivity extends TabActivity {
	/**
	 * Null on a fresh start; otherwise the object returned by `onRetainNonConfigurationInstance`
	 * before the restart.
	 */
	private RetainedState retainedState;
	SQLiteAdapter db;
	TabHost tabHost;
	/**
	 * Null until a `showXTab` method runs; switching on it in `getNameAt` or `getIdAt` before that
	 * throws `NullPointerException`.
	 */
	TabType currentTab;

	/**
	 * Visible only while the company tab has changes not yet written by `saveCompany`.
	 */
	Button saveButton;

	private IconContextMenu logoMenu;
	private IconContextMenu employeeMenu;
    private IconContextMenu editMenu;

    /**
     * The logo `saveCompany` writes; null means no logo.
     */
    private Bitmap logoBitmap;

	// company tab
	private ImageView logoView;
	private TextView addLogoHint;
	private EditText nameEdit;
	private EditText addressEdit;

	// employee tab
	private ListView employeeList;
	private TextView addEmployeeView;
	private Cursor employeeCursor;

	// qualification tab
	private EditText qualificationEdit;
	private ListView qualificationList;
	private Cursor qualificationCursor;

	// units tab
	private EditText unitEdit;
	private ListView unitList;
	private Cursor unitCursor;

	// machines tab
	private EditText machineEdit;
	private ListView machineList;
	private Cursor machineCursor;

	private TextWatcher textWatcher = new NameTextWatcher(this);
    private AdapterView.OnItemLongClickListener longClickListener = new TabListLongClickHandler(this);
	/**
	 * Row the employee and edit menus act on and whose name titles their dialogs.
	 */
	int selectedPosition;

	/**
	 * Column 1 of the pressed row in the current tab's list; the company tab has no list and
	 * yields " ".
	 */
	private String getNameAt(int position) {
		switch (currentTab) {
			case COMPANY:
				break;
			case EMPLOYEE:
				return  ((Cursor) employeeList.getItemAtPosition(position)).getString(1);
			case UNITS:
				return  ((Cursor) unitList.getItemAtPosition(position)).getString(1);
			case QUALIFICATIONS:
				return  ((Cursor) qualificationList.getItemAtPosition(position)).getString(1);
			case MACHINES:
				return  ((Cursor) machineList.getItemAtPosition(position)).getString(1);
			default:
				break;
		}
		return " ";
	}

	/**
	 * Every call, including one with null, shows the save button, so a changed or removed logo
	 * counts as unsaved.
	 */
	private void setLogo(Bitmap logoBitmap) {
		showSaveButton();
		if (logoBitmap != null) {
			logoView.setImageBitmap(logoBitmap);
			logoView.setVisibility(View.VISIBLE);
			addLogoHint.setVisibility(View.GONE);
			this.logoBitmap = logoBitmap;
		} else {
			logoView.setImageBitmap(null);
			logoView.setVisibility(View.GONE);
			addLogoHint.setVisibility(View.VISIBLE);
			this.logoBitmap = null;
		}
	}

	/**
	 * Builds the tab indicator from the `tab_indicator` layout with the given title and icon; the
	 * tab content is a view id inside the `stammdaten` layout.
	 */
	private void addTab(String title, String tag, String description,
						int screen, int resourceId) {
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);
		TextView titleTextView = (TextView) tabIndicator.findViewById(R.id.title);
		titleTextView.setText(title);
		ImageView iconImageView = (ImageView) tabIndicator.findViewById(R.id.icon);
		iconImageView.setImageResource(resourceId);
		tabSpec.setIndicator(tabIndicator);
		tabSpec.setContent(screen);
		tabHost.addTab(tabSpec);
	}

	/**
	 * Column 0 of the pressed row as an int, or -1 on the company tab.
	 */
	final int getIdAt(int position) {
        switch (currentTab) {
            case COMPANY:
                break;
            case EMPLOYEE:
                return  ((Cursor) employeeList.getItemAtPosition(position)).getInt(0);
            case UNITS:
                return  ((Cursor) unitList.getItemAtPosition(position)).getInt(0);
            case QUALIFICATIONS:
                return  ((Cursor) qualificationList.getItemAtPosition(position)).getInt(0);
            case MACHINES:
                return  ((Cursor) machineList.getItemAtPosition(position)).getInt(0);
            default:
                break;
        }
        return -1;
    }

	/**
	 * Views are looked up and the listener set again on each visit to the tab, and the list is
	 * reloaded each time.
	 */
	final void showMachinesTab() {
		currentTab = TabType.MACHINES;
		machineEdit = (EditText) findViewById(R.id.txtMachineAdd);
		machineList = (ListView) findViewById(R.id.lstMachines);
		loadMachines();
		machineList.setOnItemLongClickListener(this.longClickListener);
	}

	/**
	 * Stops managing and closes the cursor of a list's previous load, if there was one.
	 */
	private void releaseCursor(Cursor cursor) {
		if (cursor != null) {
			stopManagingCursor(cursor);
			cursor.close();
		}
	}

	/**
	 * Each load queries afresh and replaces the adapter. The activity manages the new cursor and
	 * releases the one of the previous load.
	 */
	final void loadMachines() {
		db.openToRead();
		releaseCursor(machineCursor);
		machineCursor = db.getAllMachines();
		startManagingCursor(machineCursor);
		// The "Name" column maps to the `txtName` view of each `simple_listrow`.
		String[] columns = { "Name" };
		int[] cols = { R.id.txtName };
		SimpleCursorAdapter dataAdapter = new SimpleCursorAdapter(this, R.layout.simple_listrow, machineCursor, columns, cols);
		machineList.setAdapter(dataAdapter);
		db.close();
	}

	final void showUnitsTab() {
		currentTab = TabType.UNITS;
		unitEdit = (EditText) findViewById(R.id.txtUnitAdd);
		unitList = (ListView) findViewById(R.id.lstUnits);
		loadUnits();
		unitList.setOnItemLongClickListener(this.longClickListener);
	}

	final void loadUnits() {
		db.openToRead();
		releaseCursor(unitCursor);
		unitCursor = db.getAllUnits();
		startManagingCursor(unitCursor);
		String[] columns = { "Name" };
		int[] cols = { R.id.txtName };
		SimpleCursorAdapter dataAdapter = new SimpleCursorAdapter(this, R.layout.simple_listrow, unitCursor, columns, cols);
		unitList.setAdapter(dataAdapter);
		db.close();
	}

	final void showQualificationsTab() {
		currentTab = TabType.QUALIFICATIONS;
		qualificationEdit = (EditText) findViewById(R.id.txtQualificationAdd);
		qualificationList = (ListView) findViewById(R.id.lstQualifications);
		loadQualifications();
        qualificationList.setOnItemLongClickListener(this.longClickListener);
	}

	final void loadQualifications() {
		db.openToRead();
		releaseCursor(qualificationCursor);
		qualificationCursor = db.getAllQualifications();
		startManagingCursor(qualificationCursor);
		String[] columns = { "Name" };
		int[] cols = { R.id.txtName };
		SimpleCursorAdapter dataAdapter = new SimpleCursorAdapter(this, R.layout.simple_listrow, qualificationCursor, columns, cols);
		qualificationList.setAdapter(dataAdapter);
		db.close();
	}

	final void showEmployeesTab() {
		currentTab = TabType.EMPLOYEE;
		addEmployeeView = (TextView) findViewById(R.id.txtAddEmployee);
		employeeList = (ListView) findViewById(R.id.lstEmployees);
		loadEmployees();
        employeeList.setOnItemLongClickListener(this.longClickListener);
	}

	final void loadEmployees() {
		db.openToRead();
		releaseCursor(employeeCursor);
		employeeCursor = db.getAllEmployees();
		startManagingCursor(employeeCursor);
		// Two columns map by position to the employee name and qualification views of each row.
		String[] columns = { "employeename", "qualificationname" };
		SimpleCursorAdapter dataAdapter = new SimpleCursorAdapter(this,
				R.layout.employee_listrow, employeeCursor, columns, new int[] {
						R.id.txtEmployeeName, R.id.txtQualification });
		employeeList.setAdapter(dataAdapter);
		db.close();
	}

	final void showCompanyTab() {
		currentTab = TabType.COMPANY;
		addLogoHint = (TextView) findViewById(R.id.txtAddLogo);
		logoView = (ImageView) findViewById(R.id.imgLogo);
		nameEdit = (EditText) findViewById(R.id.txtName);
		addressEdit = (EditText) findViewById(R.id.txtAddress);
		nameEdit.addTextChangedListener(this.textWatcher);
		addressEdit.addTextChangedListener(this.textWatcher);
		logoView.setOnLongClickListener(new LogoLongClickHandler(this));
		// Action ids 2 and 1 here are the cases `LogoMenuHandler.onClick` switches on.
		logoMenu = new IconContextMenu(this, 111);
		logoMenu.addItem(getResources(), "Bearbeiten", android.R.drawable.ic_menu_edit, 2);
		logoMenu.addItem(getResources(), "Löschen", android.R.drawable.ic_menu_delete, 1);
		logoMenu.setOnClickListener(new LogoMenuHandler(this));

		db.openToRead();
		Company company = db.getCompanyInfo();
		// Null means nothing is stored yet, and the fields keep what the layout gives them.
		if (company != null) {
			nameEdit.setText(company.getName());
			addressEdit.setText(company.getAddress());
			setLogo(company.getLogo());
		}
		// `setLogo` shows the button, so hiding it after loading keeps stored data from counting
		// as unsaved.
		this.saveButton.setVisibility(Button.INVISIBLE);
		saveButton.setOnClickListener(new SaveClickHandler(this));
		db.close();
	}


	final void saveCompany() {
		// A blank or whitespace-only name is refused with a message and focus on the field;
		// nothing is written.
		if (this.nameEdit.getText().toString().trim().length() == 0) {
			Toast.makeText(getApplicationContext(),
					"Geben Sie einen Firmennamen ein", Toast.LENGTH_LONG).show();
			this.nameEdit.requestFocus();
		} else {
			db.openToWrite();
			db.updateCompanyInfo(this.nameEdit.getText()
					.toString(), this.addressEdit.getText().toString(),
					SQLiteAdapter.bitmapToByteArray(this.logoBitmap));
			db.close();
			saveButton.setVisibility(Button.INVISIBLE);
		}
	}

	final void showSaveButton() {
		// Called on each change, so it only switches the button when it is still hidden.
		if (this.saveButton.getVisibility() == Button.INVISIBLE)
			this.saveButton.setVisibility(Button.VISIBLE);
	}

	public void addEmployee(View view) {
		Intent intent = new Intent(this, MitarbeiterHinzufuegen.class);
		// Request code 12345 is the employee-added case in `onActivityResult`.
		startActivityForResult(intent, 12345);
	}

	public void addMachine(View view) {
		// Whitespace-only input is ignored; other input is stored as typed, without trimming, and
		// the field is emptied.
		if (this.machineEdit.getText().toString().trim().length() > 0) {
			this.db.openToWrite();
			this.db.insertMachine(this.machineEdit.getText().toString());
			this.db.close();
			this.machineEdit.setText("");
			loadMachines();
		}
	}

	public void addQualification(View view) {
		if (this.qualificationEdit.getText().toString().trim().length() > 0) {
			db.openToWrite();
			db.insertQualification(this.qualificationEdit.getText().toString());
			db.close();
			this.qualificationEdit.setText("");
			loadQualifications();
		}
	}

	public void addUnit(View view) {
		if (this.unitEdit.getText().toString().trim().length() > 0) {
			db.openToWrite();
			db.insertUnit(unitEdit.getText().toString());
			db.close();
			this.unitEdit.setText("");
			loadUnits();
		}
	}

	public void chooseImage(View view) {
		Intent imageIntent = new Intent(Intent.ACTION_PICK);
		imageIntent.setType("image/*");
		// Request code 1001 is the image case in `onActivityResult`.
		startActivityForResult(imageIntent, 1001);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each case matches the request code of the activity that was started.
		switch (requestCode) {
		case 1001:
			if (resultCode == RESULT_OK) {
				Uri selectedImage = data.getData();
				// The URI is resolved to a file path, for the media store through its DATA column.
				String picturePath = FileUtils.getRealPathFromUri(selectedImage, this);
				// `decodeFile` returns null for an unreadable file, and `setLogo(null)` then shows
				// the add-logo hint instead.
				Bitmap logoBitmap = BitmapFactory.decodeFile(picturePath);
                setLogo(logoBitmap);
			}
            break;
		case 12345:
			// A cancelled result also reloads the list, so the adapter gets a fresh cursor either
			// way.
			if (resultCode == RESULT_OK) {
				this.db.openToWrite();
				this.db.insertEmployee(
						data.getStringExtra("name"),
						data.getIntExtra("qualificationId", -1),
						data.getStringExtra("mail"));
				this.db.close();
				loadEmployees();
			} else
				loadEmployees();
			break;
		// Edit results carry the employee's row under "id", with -1 when absent.
		case 888885:
			if (resultCode == RESULT_OK) {
				this.db.openToWrite();
				this.db.updateEmployee(data.getIntExtra("id", -1),
                        data.getStringExtra("name"),
						data.getIntExtra("qualificationId", -1),
						data.getStringExtra("mail"));
				this.db.close();
				loadEmployees();
			} else
				loadEmployees();
			break;
        default:
            break;
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before the views are built, because `onCreate` picks the initial tab from it.
		retainedState = (RetainedState) getLastNonConfigurationInstance();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stammdaten);
		this.saveButton = (Button) findViewById(R.id.btnSave);
		this.saveButton.setVisibility(Button.INVISIBLE);
		this.db = new SQLiteAdapter(this);
		((TextView) findViewById(R.id.txtTobparLabel)).setText("Stammdaten");
        // Dialog ids 1234 and 122234 route to these menus in `onCreateDialog`; item id 111 is
        // delete and 890 is edit, as passed to the handlers' `onClick`.
        employeeMenu = new IconContextMenu(this, 1234);
        editMenu = new IconContextMenu(this, 122234);
        employeeMenu.addItem(getResources(), "Löschen", android.R.drawable.ic_menu_delete, 111);
        editMenu.addItem(getResources(), "Bearbeiten", android.R.drawable.ic_menu_edit, 890);
        editMenu.addItem(getResources(), "Löschen", android.R.drawable.ic_menu_delete, 111);
        editMenu.setOnClickListener(new ItemMenuHandler(this));
        employeeMenu.setOnClickListener(new DeleteMenuHandler(this));
		tabHost = getTabHost();

		addTab("Firma", "company", "Company", R.id.companyId,
				android.R.drawable.ic_menu_info_details);
		addTab("Mitarbeiter", "employees", "Employees", R.id.employeesId,
				android.R.drawable.ic_menu_more);
		addTab("Geräte", "machines", "Machines", R.id.devicesId,
				android.R.drawable.ic_menu_manage);
		addTab("Qualifikationen", "qualifications", "Qualifications",
				R.id.qualificationsId,
				android.R.drawable.ic_menu_myplaces);
		addTab("Einheiten", "units", "Units", R.id.unitsId,
				android.R.drawable.ic_menu_recent_history);

		// 100 dp in pixels for this screen; at density 2.0 this gives 200 px per tab.
		int tabWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 100, getResources()
						.getDisplayMetrics());
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			tabHost.getTabWidget().getChildAt(i).setMinimumWidth(tabWidth);
		}
		this.tabHost.setOnTabChangedListener(new TabChangeHandler(this));

		// With no retained state, or a retained company tab, the first tab opens; otherwise the
		// retained tab is selected by its tag and filled.
		if (retainedState == null) {
			this.tabHost.setCurrentTab(0);
			showCompanyTab();
		} else {
			if (retainedState.getTab() == TabType.COMPANY) {
				this.tabHost.setCurrentTab(0);
				showCompanyTab();
			} else {
				if (retainedState.getTab() == TabType.EMPLOYEE) {
					this.tabHost.setCurrentTabByTag("employees");
					showEmployeesTab();
				} else if (retainedState.getTab() == TabType.QUALIFICATIONS) {
					this.tabHost.setCurrentTabByTag("qualifications");
					showQualificationsTab();
				} else if (retainedState.getTab() == TabType.UNITS) {
					this.tabHost.setCurrentTabByTag("units");
					showUnitsTab();
				} else if (retainedState.getTab() == TabType.MACHINES) {
					this.tabHost.setCurrentTabByTag("machines");
					showMachinesTab();
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids 111, 1234 and 122234 choose the logo, employee and edit menus; the last two take
		// their title from the row at `selectedPosition`.
		return id == 111 ? logoMenu.createMenu("Logo")
                : (id == 1234 ? employeeMenu.createMenu(getNameAt(selectedPosition)) :
                (id == 122234 ? editMenu.createMenu(getNameAt(selectedPosition)) : super.onCreateDialog(id)));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// `onCreate` has already filled the company tab from the database and hidden the button;
		// the unsaved logo and button state from before the restart are put back over that.
		if (retainedState != null && retainedState.getTab() == TabType.COMPANY) {
			setLogo(retainedState.getLogo());
			saveButton.setVisibility(retainedState.getSaveButtonVisibility());
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Managed dialogs are built once per id, so the title is refreshed here on each show to
		// name the row pressed now.
		if (id == 1234)
            dialog.setTitle(getNameAt(selectedPosition));
        if (id == 122234)
            dialog.setTitle(getNameAt(selectedPosition));
	}


	@Override
	public Object onRetainNonConfigurationInstance() {
		// Only the company tab keeps its logo and button visibility; other tabs reload from the
		// database.
		return currentTab == TabType.COMPANY ? new RetainedState(this, currentTab, logoBitmap, saveButton.getVisibility()) : new RetainedState(this, currentTab);
	}

	/**
	 * Handles the logo menu: 2 picks a new logo, 1 removes it. Nested because the logo is set
	 * through the private setLogo.
	 */
	static class LogoMenuHandler implements IconContextMenu.IconContextMenuOnClickListener {
		private final StammdatenActivity activity;

		LogoMenuHandler(StammdatenActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(int actionId) {
			// Ids match the items added to `logoMenu` in `showCompanyTab`.
			switch (actionId) {
			case 1:
				// Removing the logo is an unsaved change, which setLogo shows.
				activity.setLogo(null);
				break;
			case 2:
				// `chooseImage` does not use its view argument, so null is passed.
				activity.chooseImage(null);
				break;
			default:
				break;
			}
		}
	}
}
