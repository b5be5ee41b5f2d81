/*
 * Form screen for adding or editing an employee with name, mail and one qualification. With an
 * "id" extra the employee is loaded from the database, the name and mail fields are filled,
 * watchers are attached and the save button starts hidden. Without it the form starts empty with
 * the button visible. Qualification radio buttons are built from database rows, each using its row
 * id as view id so the employee's stored qualification can be checked directly. Back press with a
 * visible save button asks before discarding.
 */
package io.bau.regiebericht.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import io.bau.regiebericht.android.database.SQLiteAdapter;
import io.bau.regiebericht.android.model.Employee;

/**
 * Screen zum Hinzufügen bzw. Bearbeiten eines Mitarbeiters.
 */
public class MitarbeiterHinzufuegen extends Activity {
	/**
	 * Its visibility also serves as the unsaved-changes flag read by onBackPressed.
	 */
	private Button saveButton;	
	private SQLiteAdapter database;
	/**
	 * -1 stands for a new employee.
	 */
	int employeeId;
	private TextWatcher employeeTextWatcher = new EmployeeTextWatcher(this);
	/**
	 * Holds one radio button per qualification row, each with view id equal to that row's id.
	 */
	RadioGroup qualificationGroup;
	
	/**
	 * Blendet den Speichern-Button ein
	 */
	final void showSaveButton() {
		saveButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Fragt sicherheitshalber nach, ob der Benutzer auch sicher ist, dass man abbrechen will,
	 * wenn Änderungen vorgenommen wurden.
	 */
	@Override
	public void onBackPressed() {
		if(saveButton.getVisibility() == View.VISIBLE) {
			new AlertDialog.Builder(this)
			.setTitle("Abbrechen")
			.setMessage("Wollen Sie wirklich abbrechen, ohne zu speichern?")
			.setNegativeButton("Nein", null)
			.setPositiveButton("Ja", new EmployeeDiscardListener(this))
			.create().show(); 
		}
		else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mitarbeiter_hinzufuegen);		
		
		database = new SQLiteAdapter(this);
		
		//Erzeugt die Views
		TextView txtTobparLabel = (TextView)findViewById(R.id.txtTobparLabel);
				
		final Intent intent = getIntent();
		saveButton = (Button)findViewById(R.id.btnSave);
		qualificationGroup = (RadioGroup)findViewById(R.id.rdoQualifications);
		Employee data = null;
		
		if(intent.hasExtra("id")) {
			employeeId = intent.getIntExtra("id", -1);
			
			txtTobparLabel.setText("Mitarbeiter bearbeiten");
			
			// The database is opened only for this read and closed again before the views are
			// filled.
			database.openToRead();
			data = database.getEmployee(employeeId);
			database.close();
			
			EditText txtName = (EditText)findViewById(R.id.txtName);
			txtName.setText(data.getName());
			txtName.addTextChangedListener(employeeTextWatcher);		
			
			EditText txtMail = (EditText)findViewById(R.id.txtMail);
			txtMail.setText(data.getMail());
			txtMail.addTextChangedListener(employeeTextWatcher);
			
			// Edit mode starts with the button hidden until something changes.
			saveButton.setVisibility(View.INVISIBLE);
		}
		else {
			employeeId = -1;
			txtTobparLabel.setText("Mitarbeiter hinzufügen");
			saveButton.setVisibility(View.VISIBLE);
		}
		
		saveButton.setOnClickListener(new EmployeeSaveClickListener(this));
		
		database.openToRead();
		Cursor qualifications = database.getAllQualifications(true);
		
		// moveToFirst returns false on an empty cursor, so no qualifications means no radio
		// buttons.
		for(boolean hasItem = qualifications.moveToFirst(); 
		hasItem; hasItem = qualifications.moveToNext()) {
			RadioButton qualificationButton = new RadioButton(this);
			String name = qualifications.getString(qualifications.getColumnIndex(
					"Name"));
			// Only the value 1 counts as active; any other value hides the button.
			boolean active = qualifications.getInt(qualifications.getColumnIndex(
					"active")) == 1;
			
			// Inactive buttons are hidden with GONE but stay in the group, so an employee's old
			// qualification can still be checked.
			if(!active) qualificationButton.setVisibility(View.GONE);
			
			qualificationButton.setText(name);
			// Column 0 supplies the id that check(getQualificationId()) later looks up.
			qualificationButton.setId(qualifications.getInt(0));
			
			qualificationGroup.addView(qualificationButton);
		}
		qualifications.close();
		
		database.close();
		
		//Beim Bearbeiten die bestehende Qualifikation auswählen
		if(!(employeeId <= -1 || data == null)) {
			qualificationGroup.check(data.getQualificationId());
			// The listener is attached after check, so the preselection above does not reach it.
			qualificationGroup.setOnCheckedChangeListener(new QualificationCheckListener(this));
		}
	}
	
}
