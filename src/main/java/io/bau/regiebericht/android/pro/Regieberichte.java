/*
 * Lists the work reports of one construction site, read from SQLite through a cursor, and passes
 * row selections to the host activity through Callbacks. onCreateView must run first: it assigns
 * the list and the database adapter, which loadWorks needs, and builds the long-click menu.
 * setConstructionId and onResume reload the list; the delete action reloads it too. On a long
 * click the row position is stored and the host activity is asked to show dialog MENU_WORKING_ID.
 * The host builds that dialog from workingMenu and titles it with getActiveItemName.
 */
package io.bau.regiebericht.android.pro;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import io.bau.regiebericht.android.R;
import io.bau.regiebericht.android.database.SQLiteAdapter;
import io.bau.regiebericht.android.menu.IconContextMenu;

public class Regieberichte extends Fragment {

	/**
	 * Menu item ids that are registered with workingMenu and handed back to its click listener.
	 */
	protected static final int MENU_ITEM_DELETE = 1;
	protected static final int MENU_ITEM_SHOW = 2;

	/**
	 * Dialog id that RegieberichtActivity.onCreateDialog and onPrepareDialog test for, to build
	 * and title the list's menu.
	 */
	protected static final int MENU_WORKING_ID = 2555;

	/**
	 * Set in onActivityCreated. It is true only when the activity has a details view and that view
	 * is visible.
	 */
	private boolean dualMode;
	private int _constructionId;

	protected IconContextMenu workingMenu;
	/**
	 * List position of the last long-clicked row. getActiveItemName, getActiveId and the menu
	 * actions all read the row at this position.
	 */
	protected int activeItem;
	
	public boolean getDualMode() {
		
		return dualMode;
		
	}
	
	/**
	 * Reloads at once, so it must not be called before onCreateView has set _works and
	 * _sqLiteAdapter.
	 */
	public void setConstructionId(int constructionId) {
		
		_constructionId = constructionId;
		loadWorks();
	}
	
	public int getConstructionId() {
		
		return _constructionId;
		
	}

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(int workNum);
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(int id) {
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
	}

	/**
	 * Opens the database, swaps in a new cursor of the site's work reports and binds it to the
	 * list through a SimpleCursorAdapter. The database adapter is closed again once the list
	 * adapter is set.
	 */
	public void loadWorks() {
		
		_sqLiteAdapter.openToRead();
		// Releases the previous cursor, so the activity manages only the current one.
		if (_workCursor != null) {
			getActivity().stopManagingCursor(_workCursor);
			_workCursor.close();
		}
		_workCursor = _sqLiteAdapter.getAllWorkings(_constructionId);
		getActivity().startManagingCursor(_workCursor);
		// Paired by index with the view ids below, for example column "Datum" fills R.id.lblDate
		// and "locked" drives R.id.imgLocked.
		String[] from = new String[] { "Name", "Bezeichnung",
				"Datum", "locked" };
		int[] to = new int[] { R.id.lblWorkingName, R.id.lblDescription,R.id.lblDate,R.id.imgLocked};
		
		// create cursor adapter and link it to cursor
		SimpleCursorAdapter worksCursorAdapter = new SimpleCursorAdapter(getActivity(),
				R.layout.regiebericht_listrow, _workCursor,from, to);
		
		// Handles only the lock icon. For every other view it returns false, so the adapter binds
		// that text itself.
		worksCursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

				final int viewId = view.getId();
				
				boolean res = true;
				
				if (viewId == R.id.imgLocked) {

					final int locked = cursor.getInt(columnIndex);
				
					// Only the value 1 shows the icon. Any other value, for example 0, hides it
					// with INVISIBLE, which keeps its space in the row.
					if (locked == 1) {
					
						view.setVisibility(View.VISIBLE);
					
					} else {
						
						view.setVisibility(View.INVISIBLE);
						
					}
				
				} else {
					res = false;
				}

				return res;
			}
		});
		
		_works.setAdapter(worksCursorAdapter);
		_sqLiteAdapter.close();
		
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		
		_works.setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
				: ListView.CHOICE_MODE_NONE);
	}

	/**
	 * INVALID_POSITION unchecks the previously stored row instead of a new one. The position is
	 * kept for onSaveInstanceState.
	 */
	public void setActivatedPosition(int position) {
		
		if (position == ListView.INVALID_POSITION) {
			
			_works.setItemChecked(mActivatedPosition, false);
			
		} else {
			
			_works.setItemChecked(position, true);
			
		}

		mActivatedPosition = position;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			// Fails fast, because clicks and menu actions call mCallbacks.onItemSelected on the
			// host.
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);

		// Both checks are needed: a details view that exists but is hidden counts as single-pane.
		dualMode = getActivity().findViewById(R.id.details) != null
				&& getActivity().findViewById(R.id.details).getVisibility() == ListView.VISIBLE;

		if (this.dualMode) {
			_works.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}

	}

	public void onResume() {
		
		super.onResume();
		// Reloading on resume shows reports added or changed in RegieberichteDetailsActivity after
		// returning from it.
		loadWorks();
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		// Saves nothing while no row is activated, so onViewCreated restores nothing.
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
			
		}
	}
	
	private AdapterView.OnItemLongClickListener workingLongClick = new AdapterView.OnItemLongClickListener(){

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
				long id) {
							
			// Must be stored before showDialog, because the activity's dialog callbacks read the
			// title through getActiveItemName.
			activeItem = pos;
			getActivity().showDialog(MENU_WORKING_ID);

			return true;
		}
		
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View workingView = inflater.inflate(R.layout.regieberichte,
				container, false);

		_works = (ListView) workingView
				.findViewById(R.id.lstRegieberichte);
		_sqLiteAdapter = new SQLiteAdapter(getActivity().getApplicationContext());

		
		_works.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
								
				// Checks the row, then reports the id from cursor column 0, not the list position.
				_works.setItemChecked(pos, true);
				mCallbacks.onItemSelected(getRid(pos));
				
			}
		});
		
		_works.setOnItemLongClickListener(workingLongClick);

		
		Button button = (Button) workingView.findViewById(R.id.btnSave);
		// The layout's save button is not used in the list, so it is hidden.
		button.setVisibility(View.INVISIBLE);

		TextView tobpar = (TextView) workingView.findViewById(R.id.txtTobparLabel);

		tobpar.setText(R.string.WORK_REPORTS);

		TextView add = (TextView) workingView.findViewById(R.id.txtAddRegiebericht);
		add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addRegiebericht(v);
			}
		});

		
		Resources r = getResources();
		
		// Built here but shown by the activity: its onCreateDialog calls workingMenu.createMenu
		// for MENU_WORKING_ID.
		workingMenu = new IconContextMenu(getActivity(), MENU_WORKING_ID);
		
		workingMenu.addItem(r,
				getString(R.string.VIEW), android.R.drawable.ic_menu_view, MENU_ITEM_SHOW);
		workingMenu.addItem(r,
				getString(R.string.DELETE), android.R.drawable.ic_menu_delete, MENU_ITEM_DELETE);

		
		workingMenu
				.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
					@Override
					public void onClick(int menuId) {
						switch (menuId) {
						case MENU_ITEM_SHOW:
							mCallbacks
									.onItemSelected(getRid(activeItem));
							
							break;
						case MENU_ITEM_DELETE:
							// Deletes the report of the long-clicked row, closes the details pane
							// if it shows that report, then reloads the list.
							int workId = getActiveId();

							_sqLiteAdapter.openToWrite();
							_sqLiteAdapter.deleteWork(_constructionId, workId);
							
							RegieberichteDetails details = (RegieberichteDetails) getFragmentManager().findFragmentById(R.id.details);
							
							// close the details if they show the deleted report
							if (details != null && details.getWorkNum() == getActiveId()) {
								// A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack
								// entry, which removes the details fragment.
								getFragmentManager().popBackStackImmediate(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
							}
							
							_sqLiteAdapter.close();
							loadWorks();

							break;
						}
					}
				});
		
		return workingView;
	}

	/**
	 * Reads column 0 as text and parses it, for example "12" gives 12. Text that is not a number
	 * throws NumberFormatException.
	 */
	private int getRid(int posInListView) {
		
		Cursor c = (Cursor) _works.getItemAtPosition(posInListView);
	
		return Integer.valueOf(c.getString(0));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		super.onViewCreated(view, savedInstanceState);
		
		// Restore the previously serialized activated item position.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			
			setActivatedPosition(savedInstanceState
					.getInt(STATE_ACTIVATED_POSITION));	
			
		}
	}

	public void addRegiebericht(View v) {

		RegieberichteDetails details = (RegieberichteDetails) getFragmentManager().findFragmentById(R.id.details);
		
		// A new report gets only the construction id, with no "rid" or "newEntry". In single-pane
		// mode RegieberichteDetailsActivity then defaults newEntry to true, because the NEW_ID
		// extra is absent.
		if (dualMode) {
			
			// add new working
			Bundle args = new Bundle();
			args.putInt(getString(R.string.ID), _constructionId);

			RegieberichteDetails fragment = new RegieberichteDetails();

			fragment.setArguments(args);
			
			// Clears earlier details entries first, so the back stack holds at most this one.
			getFragmentManager().popBackStackImmediate(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
			
			getFragmentManager().beginTransaction()
					.replace(R.id.details, fragment).addToBackStack(null)
					.commit();

		} else {

			// ruft die Activity mit der Detail-Ansicht auf
			Intent detailIntent = new Intent(getActivity().getApplicationContext(),
					RegieberichteDetailsActivity.class);
			detailIntent.putExtra(getString(R.string.ID), _constructionId);
			startActivity(detailIntent);
		
		}
	}

	/**
	 * Title of the long-clicked row, taken from cursor column 1.
	 */
	public String getActiveItemName() {
		
		Cursor c = (Cursor) _works.getItemAtPosition(activeItem);
		return c.getString(1);
		
	}

	public int getActiveId() {
		
		Cursor c = (Cursor) _works.getItemAtPosition(activeItem);
		return c.getInt(0);
		
	}

	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * Starts as the no-op implementation and is reset to it in onDetach, so a click while detached
	 * does nothing.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * INVALID_POSITION means no row is activated.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;
	private SQLiteAdapter _sqLiteAdapter;
	private Cursor _workCursor;
	private ListView _works;
}
