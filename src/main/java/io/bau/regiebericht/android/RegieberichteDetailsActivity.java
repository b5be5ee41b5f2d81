package io.bau.regiebericht.android;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class RegieberichteDetailsActivity extends FragmentActivity {
	private RegieberichtDetailFragment detailFragment;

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
			detailFragment = new RegieberichtDetailFragment(intent.getIntExtra("id", -1), intent.getBooleanExtra("new", true), intent.getIntExtra("rid", 0));
			detailFragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.details, detailFragment)
					.commit();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 25 matches the dialog id given to the fragment's action menu.
		return id == 25 ? detailFragment.actionMenu.create(detailFragment.getSelectedName()) : super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == 25) {
			// Created dialogs are cached per id, so the title is refreshed on each show.
			dialog.setTitle(detailFragment.getSelectedName());
		}
	}

}
