package io.bau.regiebericht.android.pro;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import io.bau.regiebericht.android.R;

/**
 * Hosts the Regieberichte list for one construction site. When the layout has a details container,
 * the chosen report opens beside the list; otherwise it opens in RegieberichteDetailsActivity.
 */
public class RegieberichtActivity extends FragmentActivity implements
		Regieberichte.Callbacks {

	private boolean mTwoPane;
	private int _constructionId;
	private RegieberichteDetails fragment;
	private Regieberichte _rb;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		Regieberichte rb = (Regieberichte) getSupportFragmentManager()
				.findFragmentById(R.id.regieberichte);
		
		// Keys are resource strings. onCreate reads the construction id from the intent, not from
		// this bundle.
		outState.putBoolean(getString(R.string.DUALMODE_ID), rb.getDualMode());
		outState.putInt(getString(R.string.CONSTRUCTION_SITE_ID),
				rb.getConstructionId());

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.baustellen_detail);
				
		// Two-pane mode depends only on whether the inflated layout contains R.id.details.
		if (findViewById(R.id.details) != null) {
			
			mTwoPane = true;

			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			((Regieberichte) getSupportFragmentManager().findFragmentById(
					R.id.regieberichte)).setActivateOnItemClick(true);
		}

		// get construction id
		Intent i = getIntent();

		// -1 when the extra is missing. It is passed on unchanged to the list and to the details.
		_constructionId = i.getIntExtra(getString(R.string.ID), -1);
		
		_rb = (Regieberichte) getSupportFragmentManager().findFragmentById(
				R.id.regieberichte);
		// setConstructionId reloads the list at once, so this must run after setContentView has
		// created the fragment's view.
		_rb.setConstructionId(_constructionId);
		
	}

	/**
	 * Callback method from {@link Regieberichte.Callbacks} indicating that
	 * the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(int id) {
	
		if (mTwoPane) {
			
			// 'back' stack immediately
			getSupportFragmentManager().popBackStackImmediate(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
			
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			Bundle args = new Bundle();
			args.putInt(getString(R.string.ID), _constructionId);
			// The two-pane path uses literal keys. RegieberichteDetailsActivity copies the
			// single-pane resource-string extras onto these same keys.
			args.putBoolean("newEntry", false);
			args.putInt("rid", id);

			fragment = new RegieberichteDetails();

			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.details, fragment).addToBackStack(null)
					.commit();
			
		} else {
			
			// In single-pane mode, simply start the detail activity
			// for the selected item ID.
			Intent detailIntent = new Intent(this, RegieberichteDetailsActivity.class);
			detailIntent.putExtra(getString(R.string.ID), _constructionId);
			detailIntent.putExtra(getString(R.string.NEW_ID), false);
			detailIntent.putExtra(getString(R.string.ID_ID), id);
			startActivity(detailIntent);
			
		}
	}
	
	public int getConstructionId() {
		
		return _constructionId;
		
	}

	@Override
	protected Dialog onCreateDialog(final int id) {

		// MENU_WORKING_ID is the list's menu. The other two are the menus of the details fragment
		// shown in the details pane, whether the list opened or added it.
		fragment = (RegieberichteDetails) getSupportFragmentManager().findFragmentById(R.id.details);
		if (id == Regieberichte.MENU_WORKING_ID) {
			
			return _rb.workingMenu.createMenu(_rb.getActiveItemName());
			
		} else if (fragment != null
				&& id == RegieberichteDetails.WORKINGHOURS_ID) {
			
			return fragment.menuWorkingHours.createMenu(fragment
					.getActiveItemName());
			
		} else if (fragment != null && id == RegieberichteDetails.WORK_REPORT_IMAGES_ID) {
			
			return fragment.menuPhotos.createMenu(fragment.getActiveItemName());
			
		}

		return super.onCreateDialog(id);

	}

	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		// Dialogs are reused after their first creation, so the title is refreshed here each time
		// one is shown.
		if (id == Regieberichte.MENU_WORKING_ID) {
			
			dialog.setTitle(_rb.getActiveItemName());
			
		} else if (fragment != null
				&& id == RegieberichteDetails.WORKINGHOURS_ID) {
			
			dialog.setTitle(fragment.getActiveItemName());
			
		} else if (fragment != null && id == RegieberichteDetails.WORK_REPORT_IMAGES_ID) {
			
			dialog.setTitle(fragment.getActiveItemName());
			
		}
	}
}
