/*
 * Shows a form for adding or editing a site record: name, cost centre and client text fields, plus
 * a list of stakeholders, each with a name, mail address and role. onCreate reads optional
 * employee and qualification extras and an ID extra; the ID extra switches it to edit mode, where
 * the fields are prefilled and the save button stays hidden until saveVisibility runs.
 * Stakeholders are added through a dialog in addStakeholder and deleted from a long-press menu.
 * Both paths mutate the one _stakeholders list that backs the adapter. Saving returns every value
 * to the caller through a RESULT_OK intent.
 */
package io.bau.regiebericht.android.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import io.bau.regiebericht.android.R;
import io.bau.regiebericht.android.menu.IconContextMenu;
import io.bau.regiebericht.android.model.Baustelle;
import io.bau.regiebericht.android.model.Employee;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BaustelleHinzufuegen extends Activity{
	
	/**
	 * Backs _mailAdapter and is sent back on save. It is replaced in edit mode before the adapter
	 * is built, so the adapter always wraps the final instance.
	 */
	private ArrayList<Baustelle.StakeHolder> _stakeholders;

	private ListView _mailAddresses;
	
	private ArrayAdapter<Baustelle.StakeHolder> _mailAdapter;
	
	private static final int CONTEXT_MENU_ID = 1234;
    private static final int MENU_ITEM_DELETE = 1;
	
	private IconContextMenu iconContextMenu;
	
	/**
	 * Position of the most recently long-pressed row. The delete handler, onCreateDialog and
	 * onPrepareDialog all read it.
	 */
	private int listActiveItem;
	
	private Button save;
	
	/**
	 * -1 for a new record, otherwise the ID passed in. It is echoed back unchanged in the result.
	 */
	private int _editId;
	
	private ArrayList<Employee> _employees;
	/**
	 * Maps qualification id to label. It stays null when the qualifications extra is absent, so
	 * every reader checks for null.
	 */
	private HashMap<Integer, String> _qualifications;
	
	/**
	 * Records the row before showing the managed menu dialog. Returning true consumes the long
	 * press, so no normal click follows.
	 */
	private AdapterView.OnItemLongClickListener itemLongClickHandler = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			listActiveItem = position;
			showDialog(CONTEXT_MENU_ID);
			return true;
		}
	};
	
	/**
	 * Only afterTextChanged acts: any edit to a watched field reveals the save button.
	 */
	private TextWatcher txtChangeListener = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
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
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);

		// Orientations other than landscape or portrait leave the current arrangement untouched.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			switchOrientation(true);
		} else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			switchOrientation(false);
		}
	}
	
	/**
	 * In landscape, both panes get width 0 and weight 1, so they split the row equally; in
	 * portrait, they stack at full width.
	 */
	private void switchOrientation(boolean landscape){
		LinearLayout layout = (LinearLayout)findViewById(R.id.lytAddConstruction);
		LinearLayout left = (LinearLayout)findViewById(R.id.lytAddConstructionLeft);
		LinearLayout right = (LinearLayout)findViewById(R.id.lytAddConstructionRight);
		
		if(landscape){
			layout.setOrientation(LinearLayout.HORIZONTAL);
			left.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			right.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		} else {
			layout.setOrientation(LinearLayout.VERTICAL);
			left.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			right.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		layout.invalidate();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baustelle_hinzufuegen);
		
		// Repeats the orientation check at startup, because onConfigurationChanged is not called
		// for the starting configuration.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			switchOrientation(true);
		} else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			switchOrientation(false);
		}
		
		TextView title = (TextView)findViewById(R.id.txtTobparLabel);
		
		Intent intent = getIntent();
		
		_stakeholders = new ArrayList<Baustelle.StakeHolder>();
				
		save = (Button)findViewById(R.id.btnSave);
		
		if(intent.hasExtra("employees")){
			_employees = intent.getParcelableArrayListExtra("employees");
		}
		
		if(intent.hasExtra("qualifications")){
			// Each entry is expected as id, separator, label; for example "3___index___Foreman"
			// becomes key 3 with value "Foreman".
			List<String> qualTemp = intent.getStringArrayListExtra("qualifications");
			_qualifications = new HashMap<Integer, String>();
			
			for(String s : qualTemp){
				String[] ss = s.split("___index___");
				
				// Entries without exactly one separator, or with a non-numeric id, are skipped
				// silently. A repeated id overwrites the earlier label.
				if(ss.length == 2){
					try {
					_qualifications.put(Integer.parseInt(ss[0]), ss[1]);
					} catch (Exception e) { }
				}
			}
		}
		
		// The presence of the ID extra, not its value, selects edit mode.
		if(intent.hasExtra(getString(R.string.ID))){
			
			_editId = intent.getIntExtra(getString(R.string.ID), -1);
			title.setText(R.string.EDIT_CONSTRUCTION_SITE);
			
			EditText name = (EditText)findViewById(R.id.txtName);
			name.setText(intent.getStringExtra(getString(R.string.NAME_ID)));
			// Each watcher is attached after setText, so prefilling a field does not reveal the
			// save button.
			name.addTextChangedListener(txtChangeListener);
			
			EditText cost = (EditText)findViewById(R.id.txtKostenstelle);
			cost.setText(intent.getStringExtra(getString(R.string.COSTS_ID)));
			cost.addTextChangedListener(txtChangeListener);
			
			EditText client = (EditText)findViewById(R.id.txtAuftraggeber);
			client.setText(intent.getStringExtra(getString(R.string.CLIENT_ID)));
			client.addTextChangedListener(txtChangeListener);
			
			save.setVisibility(View.INVISIBLE);
			
			// Replaces the empty default list with the stakeholders being edited.
			_stakeholders = intent.getParcelableArrayListExtra("stakeholders");
		}
		else{
			_editId = -1;
			title.setText(R.string.ADD_CONSTRUCTION_PROJECT);
			save.setVisibility(View.VISIBLE);
		}
		
		save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Fields are read at click time, so the result carries whatever is currently
				// typed.
				TextView name = (TextView)findViewById(R.id.txtName);
				TextView cost = (TextView)findViewById(R.id.txtKostenstelle);
				TextView client = (TextView)findViewById(R.id.txtAuftraggeber);
				
				Intent returnIntent = new Intent();
				returnIntent.putExtra(getString(R.string.ID), _editId);
				returnIntent.putExtra(getString(R.string.NAME_ID), name.getText().toString());
				returnIntent.putExtra(getString(R.string.COSTS_ID), cost.getText().toString());
				returnIntent.putExtra(getString(R.string.CLIENT_ID), client.getText().toString());
				returnIntent.putParcelableArrayListExtra("stakeholders", _stakeholders);
				
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});
		
		_mailAddresses = (ListView)findViewById(R.id.lstMail);
		// Uses the two-line system row: text1 shows the name with an optional role suffix, and
		// text2 shows the mail address.
		_mailAdapter = new ArrayAdapter<Baustelle.StakeHolder>(this, android.R.layout.simple_list_item_2, android.R.id.text1, _stakeholders){
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				
				View v = super.getView(position, convertView, parent);
				TextView text1 = (TextView) v.findViewById(android.R.id.text1);
				TextView text2 = (TextView) v.findViewById(android.R.id.text2);
				
				String suffix = "";
				
				String role = _stakeholders.get(position)._role;
				
				// A null or blank role adds no suffix; for example, name "A" with role "B" shows
				// as "A (B)".
				if(role == null || role.trim().length() <= 0){
					suffix = "";
				}
				else{
					suffix = " (" + role + ")";
				}
				
				text1.setText(_stakeholders.get(position)._name + suffix);
				text2.setText(_stakeholders.get(position)._mailAddress);
				
				return v;
			}
		};
		_mailAddresses.setAdapter(_mailAdapter);
		_mailAddresses.setOnItemLongClickListener(itemLongClickHandler);
		
		// Create menu instance for this list-view and add menu-item
        iconContextMenu = new IconContextMenu(this, CONTEXT_MENU_ID);
        
        iconContextMenu.addItem(getResources(), getString(R.string.DELETE), android.R.drawable.ic_menu_delete, MENU_ITEM_DELETE);
        
        iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener(){
			@Override
			public void onClick(int menuItemId) {
				// MENU_ITEM_DELETE is the only item handled. It removes the long-pressed row,
				// refreshes the list and marks the form as changed.
				switch (menuItemId) {
				case MENU_ITEM_DELETE:
					_stakeholders.remove(listActiveItem);
					_mailAdapter.notifyDataSetChanged();
					saveVisibility();
					break;
				}
				
			}});
	}
	
	/**
	 * Takes a View so it can serve as a click handler; that view's context is used to build the
	 * dialog.
	 */
	public void addStakeholder(View view){
		
		final Dialog dialog = new Dialog(view.getContext());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_stakeholder);
		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	    lp.copyFrom(dialog.getWindow().getAttributes());
	    // A width above 400 is clamped to 300, otherwise it is kept; for example, 500 becomes 300,
	    // while 400 or the negative MATCH_PARENT/WRAP_CONTENT constants stay as they are.
	    lp.width = lp.width > 400 ? 300 : lp.width;
	    dialog.getWindow().setAttributes(lp);
		
		View topbar = dialog.findViewById(R.id.incTopbar);
		Button save = (Button)topbar.findViewById(R.id.btnSave);
		final AutoCompleteTextView tv = (AutoCompleteTextView)dialog.findViewById(R.id.txtName);
		final EditText mail = (EditText)dialog.findViewById(R.id.txtMailAddress);
		final AutoCompleteTextView role = (AutoCompleteTextView)dialog.findViewById(R.id.txtRole);
		
		// Role suggestions are the qualification labels, in map iteration order.
		if(_qualifications != null && _qualifications.size() > 0){
			setupAutoCompleteAdapter(_qualifications.values().toArray(new String[_qualifications.values().size()]), role);
		}
		
		// names is built in employee order, so an index into names is also an index into
		// _employees.
		if(_employees != null && _employees.size() > 0){
			String[] names = new String[_employees.size()];
			for(int i = 0; i < names.length; i++){
				names[i] = _employees.get(i).getName();
			}
			setupAutoCompleteAdapter(names, tv);
			tv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// the picked name's index in the employee list (id is its position in the filtered suggestions)
					int index = java.util.Arrays.asList(names).indexOf(parent.getItemAtPosition(position));
					
					// Stops here if the picked text is not found in the employee names.
					if(index < 0 || index >= _employees.size()){
						return;
					}
					
					// set mail
					mail.setText(_employees.get(index).getMail());
					
					// set qualification
					int qId = _employees.get(index).getQualificationId();
					
					// Fills the role only when the employee's qualification id has a label;
					// otherwise the role field keeps what it had.
					if(_qualifications != null && _qualifications.get(qId) != null){
						role.setText(_qualifications.get(qId));
					}
					
				}
			});
		}
		
		save.setVisibility(View.VISIBLE);
		save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View clicked) {
				
				// Fetches the same dialog fields again, read at click time.
				EditText name = (EditText)dialog.findViewById(R.id.txtName);
				EditText mail = (EditText)dialog.findViewById(R.id.txtMailAddress);
				EditText role = (EditText)dialog.findViewById(R.id.txtRole);
				
				String sName = name.getText().toString();
				String sMail = mail.getText().toString();
				String sRole = role.getText().toString();
				
				// A blank or whitespace-only mail does nothing and leaves the dialog open.
				if(sMail.trim().length() > 0){
					boolean unique = true;
					
					for(Baustelle.StakeHolder s : _stakeholders){
						// Mail addresses are compared exactly and case-sensitively against the
						// existing stakeholders.
						if(s._mailAddress.equals(sMail)){
							unique = false;
						}
					}
					
					// On a duplicate, shows a toast and keeps the dialog open so the input can be
					// corrected.
					if(!unique){
						Toast.makeText(getApplicationContext(), R.string.MAIL_ALREADY_EXISTING, Toast.LENGTH_LONG).show();
						return;
					}
					
					// The name and role may be empty; only the mail address is required.
					_stakeholders.add(new Baustelle.StakeHolder(sName, sMail, sRole));
					
					dialog.dismiss();
					_mailAdapter.notifyDataSetChanged();
					saveVisibility();
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * Opening the dropdown on focus shows every suggestion without typing. This replaces any focus
	 * listener the field already had.
	 */
	private void setupAutoCompleteAdapter(String[] names, final AutoCompleteTextView tv){
	
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		tv.setAdapter(adapter);
		tv.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					tv.showDropDown();
				}
			}});
	}
	
	@Override
	public void onBackPressed() {
		// A visible save button means the form has unsaved changes; a new record always counts as
		// changed.
		if(save.getVisibility() == View.VISIBLE){
			new AlertDialog.Builder(this)
				.setTitle(R.string.CANCEL)
				.setMessage(R.string.REALLY_WANT_TO_QUIT_WITHOUT_SAVING)
				.setNegativeButton(R.string.NO, null)
				.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Calls the Activity's default back handling directly, skipping this
						// override so the prompt does not reappear.
						BaustelleHinzufuegen.super.onBackPressed();
					}
				}).create().show();
		}
		else{
			super.onBackPressed();
		}
	}
	
	private String getMailAddy(int posInListView){
		return _stakeholders.get(posInListView)._mailAddress;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		if(id == CONTEXT_MENU_ID){
			// A managed dialog is created only once per id, so the title given here reflects only
			// the first long-pressed row.
			return iconContextMenu.createMenu(getMailAddy(listActiveItem));
		}
		
		return super.onCreateDialog(id);
	}
	
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if(id == CONTEXT_MENU_ID) {
            // Runs each time the menu is shown and resets the title to the current row's mail
            // address.
            dialog.setTitle(getMailAddy(listActiveItem));
        }
    }
	
	/**
	 * The save button is never hidden again once shown.
	 */
	private void saveVisibility(){
		save.setVisibility(View.VISIBLE);
	}
}
