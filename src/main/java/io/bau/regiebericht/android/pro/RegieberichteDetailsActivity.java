package io.bau.regiebericht.android.pro;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import io.bau.regiebericht.android.R;

/**
 * An activity showing the details of a single work report in its own screen.
 * It only hosts a {@link RegieberichteDetails} fragment.
 */
public class RegieberichteDetailsActivity extends FragmentActivity {

	private RegieberichteDetails fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_item_detail);

		// On recreation the fragment manager restores the fragment.
		if (savedInstanceState == null) {
			
			Intent i = getIntent();

			Bundle arguments = new Bundle();
			arguments.putString(getString(R.string.ITEM_ID_ID),
					getIntent().getStringExtra(getString(R.string.ITEM_ID_ID)));

			arguments.putInt(getString(R.string.ID),
					i.getIntExtra(getString(R.string.ID), -1));

			
			// Maps intent extras onto the keys used by the two-pane path. A missing NEW_ID means a
			// new report, and a missing ID_ID gives rid 0.
			arguments.putBoolean("newEntry",
					i.getBooleanExtra(getString(R.string.NEW_ID), true));

			arguments.putInt("rid",
					i.getIntExtra(getString(R.string.ID_ID), 0));

			fragment = new RegieberichteDetails();

			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.details, fragment).commit();
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {

		// The same menus as in RegieberichtActivity. The fragment is looked up, as a recreated
		// activity did not assign the field.
		fragment = (RegieberichteDetails) getSupportFragmentManager().findFragmentById(R.id.details);
		if (id == RegieberichteDetails.WORKINGHOURS_ID) {
			
			return fragment.menuWorkingHours.createMenu(fragment
					.getActiveItemName());
			
		} else if (id == RegieberichteDetails.WORK_REPORT_IMAGES_ID) {
			
			return fragment.menuPhotos.createMenu(fragment.getActiveItemName());
			
		}

		return super.onCreateDialog(id);

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		if (id == RegieberichteDetails.WORKINGHOURS_ID) {
			
			dialog.setTitle(fragment.getActiveItemName());
			
		} else if (id == RegieberichteDetails.WORK_REPORT_IMAGES_ID) {
			
			dialog.setTitle(fragment.getActiveItemName());
			
		}
	}
}
