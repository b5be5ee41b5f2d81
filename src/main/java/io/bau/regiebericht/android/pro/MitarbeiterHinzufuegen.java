/*
 * Collects an employee's name, mail address and qualification on an Android screen and hands them
 * back to the calling activity in a result Intent. onCreate picks add mode or edit mode from
 * whether the ID extra is present. It loads the stored employee and the qualification list through
 * SQLiteAdapter and adds one radio button per qualification. In edit mode the save button starts
 * hidden and saveVisibility reveals it after any edit, while onBackPressed treats a visible save
 * button as unsaved input.
 */
package io.bau.regiebericht.android.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import io.bau.regiebericht.android.R;
import io.bau.regiebericht.android.database.SQLiteAdapter;
import io.bau.regiebericht.android.model.Employee;

public class MitarbeiterHinzufuegen extends Activity {

	private RadioGroup qualifications;	// Container für die Qualifikationen
	private SQLiteAdapter mySQLiteAdapter;
	/**
	 * Sent back as the ID extra, so a result from add mode carries -1.
	 */
	private int editId;						// > -1 when editing, otherwise -1
	private Button save;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Settings.MyR.layout.mitarbeiter_hinzufuegen);

        mySQLiteAdapter = new SQLiteAdapter(MitarbeiterHinzufuegen.this);

        final TextView title = (TextView) findViewById(Settings.MyR.id.txtTobparLabel); 
		final Intent intent = getIntent();
		save = (Button) findViewById(Settings.MyR.id.btnSave);
		qualifications = (RadioGroup) findViewById(Settings.MyR.id.rdoQualifications);
		
		Employee employee = null;
		if(intent.hasExtra(getString(Settings.MyR.string.ID))) {
			editId = intent.getIntExtra(getString(Settings.MyR.string.ID), -1);
			title.setText(Settings.MyR.string.EDIT_EMPLOYEE);
			// The adapter is opened only around this one read; the employee is dereferenced right
			// below, so edit mode expects the ID to match a stored employee.
			mySQLiteAdapter.openToRead();
			employee = mySQLiteAdapter.getEmployee(editId);
			mySQLiteAdapter.close();
			final EditText name = (EditText) findViewById(Settings.MyR.id.txtName);
			name.setText(employee.getName());
			// The watchers are attached after setText, so filling in the stored values does not
			// reveal the save button.
			name.addTextChangedListener(txtChangeListener);
			final EditText mailAddress = (EditText) findViewById(Settings.MyR.id.txtMail);
			mailAddress.setText(employee.getMail());
			mailAddress.addTextChangedListener(txtChangeListener);
			save.setVisibility(View.INVISIBLE);
		} else {
			editId = -1;
			title.setText(Settings.MyR.string.ADD_EMPLOYEE);
			save.setVisibility(View.VISIBLE);
		}
		
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final TextView name = (TextView) findViewById(Settings.MyR.id.txtName);
				final TextView mailAddress = (TextView) findViewById(Settings.MyR.id.txtMail);
				// A whitespace-only name is refused first, then a missing qualification; only when
				// both checks pass is RESULT_OK set and the activity finished, otherwise a toast
				// is shown and the screen stays open.
				if(name.getText().toString().trim().length() > 0) {
					final Intent returnIntent = new Intent();
					returnIntent.putExtra(getString(
							Settings.MyR.string.ID), editId);
					returnIntent.putExtra(getString(
							Settings.MyR.string.NAME_ID),
							name.getText().toString());
					returnIntent.putExtra(getString(
							Settings.MyR.string.MAIL_ADDRESS),
							mailAddress.getText().toString());
					if(qualifications.getCheckedRadioButtonId() == -1) {
						Toast.makeText(getApplicationContext(), Settings.MyR.string.CHOOSE_QUALIFICATION,
				        		Toast.LENGTH_LONG).show();
					} else {
						returnIntent.putExtra(getString(
								Settings.MyR.string.QUALIFICATION_ID),
								qualifications.getCheckedRadioButtonId());
						setResult(RESULT_OK, returnIntent);
						MitarbeiterHinzufuegen.this.finish();
					}
				} else {
					Toast.makeText(getApplicationContext(), Settings.MyR.string.ENTER_A_NAME,
			        		Toast.LENGTH_LONG).show();
				}
			}
		});
		
		mySQLiteAdapter.openToRead();
		Cursor cursor = mySQLiteAdapter.getAllQualifications(true);
		if(cursor.moveToFirst()) {
        	do {
        		RadioButton radioButton = new RadioButton(this);
                String qualification = cursor.getString(cursor.getColumnIndex("Name"));
                boolean active = (cursor.getInt(cursor.getColumnIndex("active")) == 1);
        		// Inactive qualifications still get a hidden button, so an employee whose stored
        		// qualification is inactive still has it checked in edit mode.
        		if(!active)
        			radioButton.setVisibility(View.GONE);
                radioButton.setText(qualification);
                // Column 0 becomes the view id, which ties each button to its database row for
                // check() and the result extra.
                radioButton.setId(cursor.getInt(0));
                qualifications.addView(radioButton);
        	} while(cursor.moveToNext());
        }
		cursor.close();
		mySQLiteAdapter.close();
		
		if(editId > -1 && employee != null) {
			qualifications.check(employee.getQualificationId());
			// Registered after check(), so the preselection made from the stored employee does not
			// show the save button.
			qualifications.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					saveVisibility();
				}
			});
		}
		
	}

	private TextWatcher txtChangeListener = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			saveVisibility();
		}
	};
	
	@Override
	public void onBackPressed() {
		// A visible save button means add mode or edited values, so leaving asks for confirmation;
		// No dismisses the dialog, and Yes calls the superclass method to leave without this
		// check.
		if(save.getVisibility() == View.VISIBLE) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					MitarbeiterHinzufuegen.this);
				alertDialog.setTitle(getString(Settings.MyR.string.CANCEL))
				.setMessage(getString(Settings.MyR.string.REALLY_WANT_TO_QUIT_WITHOUT_SAVING))
				.setNegativeButton(getString(android.R.string.no), null)
				.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int whichButton) {
						MitarbeiterHinzufuegen.super.onBackPressed();
					}
				}).create().show();
		} else {
			super.onBackPressed();
		}
	}
	
	private void saveVisibility() {
		save.setVisibility(View.VISIBLE);
	}

}
