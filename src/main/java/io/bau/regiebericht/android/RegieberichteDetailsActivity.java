package io.bau.regiebericht.android;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import io.bau.regiebericht.android.pro.RegieberichteDetails;

public class RegieberichteDetailsActivity extends FragmentActivity {
	private DetailFragment detailFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_detail);
		// Added only on first creation. After recreation the fragment manager restores the
		// fragment itself.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			Bundle arguments = new Bundle();
			arguments.putString("item_id", getIntent().getStringExtra("item_id"));
			// Defaults when extras are absent are id -1, new true and rid 0.
			arguments.putInt(getString(R.string.ID), intent.getIntExtra("id", -1));
			arguments.putBoolean("newEntry", intent.getBooleanExtra("new", true));
			arguments.putInt("rid", intent.getIntExtra("rid", 0));
			detailFragment = new DetailFragment();
			detailFragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.details, detailFragment)
					.commit();
		}
		else {
			// The fragment manager has restored the fragment; the dialogs below need it.
			detailFragment = (DetailFragment)getSupportFragmentManager().findFragmentById(R.id.details);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 25 matches the dialog id given to the fragment's action menu.
		return id == 25 ? detailFragment.createWorkingHoursMenu() : super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == 25) {
			// Created dialogs are cached per id, so the title is refreshed on each show.
			dialog.setTitle(detailFragment.getActiveItemName());
		}
	}

	/**
	 * The report details of the program. They keep their working hours menu protected and show it
	 * by asking the hosting activity for dialog 25, so this subclass hands the menu out.
	 */
	public static class DetailFragment extends RegieberichteDetails {
		Dialog createWorkingHoursMenu() {
			return menuWorkingHours.createMenu(getActiveItemName());
		}
	}
}
