/*
 * Fragment that lists the reports stored for `selectedId`, loaded from
 * `SQLiteAdapter.getAllWorkings` into a cursor-backed list. A tap checks the row and passes its
 * number to the host activity's `Callbacks`. A long press goes to a listener that opens
 * `actionMenu`, whose handler reads the row at `selectedPosition` to show or delete that report.
 * `twoPane` is set in `onActivityCreated` from the activity's `details` frame, and `showDetails`
 * uses it to choose between replacing that pane and starting `RegieberichteDetailsActivity`. `db`
 * and `listView` exist only after `onCreateView`, so `loadList` and `setSelectedId` must not run
 * before it.
 */
package io.bau.regiebericht.android;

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

import io.bau.regiebericht.android.database.SQLiteAdapter;
import io.bau.regiebericht.android.menu.IconContextMenu;
import io.bau.regiebericht.android.pro.Regieberichte.Callbacks;
import io.bau.regiebericht.android.pro.RegieberichteDetails;

/**
 * List of reports. The hosting activity must implement Callbacks; whether it
 * has a second pane for details is decided in onActivityCreated.
 */
public class Regieberichte extends Fragment {

    /**
     * Holds the shared `noopCallbacks` instance until `onAttach` and again after `onDetach`, so
     * the handlers never call through null; while attached it is the host activity.
     */
    Callbacks callbacks = noopCallbacks;

    /**
     * Row currently shown as checked; `INVALID_POSITION` means none, and only other values are
     * saved in `onSaveInstanceState`.
     */
    private int activatedPosition = ListView.INVALID_POSITION;

    ListView listView;
    SQLiteAdapter db;

    /**
     * Static, so one instance serves every fragment of this class.
     */
    private static Callbacks noopCallbacks = new NoopCallbacks();
    private Cursor cursor;
    /**
     * Report filter passed to `getAllWorkings` and `deleteWork`, and the id sent to the details
     * view by `showDetails`.
     */
    int selectedId;

    /**
     * Row index the action menu and `getSelectedName`/`getSelectedRowId` act on; none of the
     * methods here assign it.
     */
    protected int selectedPosition;

    private AdapterView.OnItemLongClickListener longClickListener = new ItemLongClickHandler(this);
    protected IconContextMenu actionMenu;
    private boolean twoPane;

    /**
     * The list's adapter returns its cursor moved to `position`; column 0 is read as text and
     * parsed, so a non-numeric value throws `NumberFormatException`.
     */
    private int getIdAt(int position) {
        Cursor cursor1 = (Cursor) listView.getItemAtPosition(position);
        return Integer.valueOf(cursor1.getString(0));
    }

    public Regieberichte() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // `attachToRoot` is false because the fragment manager attaches the returned view to
        // `container` itself.
        View view = inflater.inflate(R.layout.regieberichte, container, false);
        this.listView = (ListView)view.findViewById(R.id.lstRegieberichte);

           this.db = new SQLiteAdapter(getActivity().getApplicationContext());
        this.listView.setOnItemClickListener(new ItemClickHandler(this));

        this.listView.setOnItemLongClickListener(this.longClickListener);
        ((Button)view.findViewById(R.id.btnSave)).setVisibility(View.INVISIBLE);
        ((TextView)view.findViewById(R.id.txtTobparLabel)).setText("Regieberichte");

        ((TextView)view.findViewById(R.id.txtAddRegiebericht)).setOnClickListener(
                new AddClickHandler(this));

        final Resources resources = getResources();
        this.actionMenu = new IconContextMenu(getActivity(), 25);
        // The action ids 2 and 1 given here are the cases `RegieberichteMenuHandler.onClick`
        // switches on.
        this.actionMenu.addItem(resources, "Ansehen", android.R.drawable.ic_menu_view, 2);
        this.actionMenu.addItem(resources, "Löschen", android.R.drawable.ic_menu_delete, 1);
        actionMenu.setOnClickListener(new RegieberichteMenuHandler(this));

        return view;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Precondition on the host: attaching to an activity without `Callbacks` fails at once
        // instead of at the first tap.
        if (!(activity instanceof Callbacks))
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        this.callbacks = (Callbacks)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    public void showDetails(View view)
    {
        RegieberichteDetails rd = (RegieberichteDetails)getFragmentManager().findFragmentById(R.id.details);
        // `twoPane` is false until `onActivityCreated` has run, so an earlier call always takes
        // the activity branch.
        if (twoPane) {
            Bundle arguments = new Bundle();
            // The pane gets the id under the key from `R.string.ID`; the activity branch sends it
            // as "id", which `RegieberichteDetailsActivity` copies to that same key.
            arguments.putInt(getString(R.string.ID), selectedId);
            RegieberichteDetails regieberichtDetailFragment = new RegieberichteDetails();
            regieberichtDetailFragment.setArguments(arguments);
            // Only one detail fragment is ever on the stack.
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getFragmentManager().beginTransaction()
            .replace(R.id.details, regieberichtDetailFragment)
            .addToBackStack(null)
            .commit();
        } else {
            // `RegieberichteDetailsActivity` reads "id" with a default of -1 and "new" with a
            // default of true, and this intent sets only "id".
            Intent detailIntent = new Intent(getActivity().getApplicationContext(), RegieberichteDetailsActivity.class);
            detailIntent.putExtra("id", selectedId);
            startActivity(detailIntent);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The key is present only when a row was activated at save time.
        if ((savedInstanceState != null) && (savedInstanceState.containsKey("activated_position")))
            setActivatedPosition(savedInstanceState.getInt("activated_position"));
    }

    public void setSingleSelection(boolean single)
    {
        // `CHOICE_MODE_NONE` also stops rows from showing a checked state.
        this.listView.setChoiceMode(single ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    public boolean isTwoPane() {
        return twoPane;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        this.callbacks = noopCallbacks;
    }

    /**
     * Changing the filter reloads at once, so this needs `onCreateView` to have set `db` and
     * `listView`.
     */
    public void setSelectedId(int id)
    {
        this.selectedId = id;
        loadList();
    }

    public void setActivatedPosition(int position)
    {
        // No selection unchecks the previously activated row.
        if (position == ListView.INVALID_POSITION)
            this.listView.setItemChecked(this.activatedPosition, false);
        else
            this.listView.setItemChecked(position, true);
        // `INVALID_POSITION` is stored too, so the next `INVALID_POSITION` call unchecks
        // `INVALID_POSITION` itself.
        this.activatedPosition = position;
    }

    @Override
    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);

        // In case we have two panes (for large screens)
        View detailsFrame = getActivity().findViewById(R.id.details);
        // Two panes only when the activity layout has a `details` frame and it is visible; a
        // hidden frame counts as one pane.
        twoPane = (detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE);

        if (twoPane) {
            // In two-pane mode, list items can be selected
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // No selection is not stored, so on restore onViewCreated skips the selection.
        if (this.activatedPosition != ListView.INVALID_POSITION)
            outState.putInt("activated_position", this.activatedPosition);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloading on every resume brings in rows added or deleted while another screen was in
        // front.
        loadList();
    }

    public int getSelectedId()
    {
        return this.selectedId;
    }

    /**
     * Opens the database, releases the previous cursor from activity management and closes it,
     * then queries afresh and replaces the adapter. `db` is closed once the adapter holds the new
     * cursor, and the activity manages that cursor from then on.
     */
    public void loadList()
    {
        this.db.openToRead();
        if (this.cursor != null) {
            getActivity().stopManagingCursor(this.cursor);
            this.cursor.close();
        }
        this.cursor = this.db.getAllWorkings(this.selectedId);
        getActivity().startManagingCursor(this.cursor);
        // Column names map by position onto the row view ids: "Name" to `lblWorkingName`,
        // "Bezeichnung" to `lblDescription`, "Datum" to `lblDate`.
        String[] columns = { "Name", "Bezeichnung", "Datum" };
        SimpleCursorAdapter dataAdapter = new SimpleCursorAdapter(getActivity(), R.layout.regiebericht_listrow, this.cursor, columns, new int[] {
                R.id.lblWorkingName, R.id.lblDescription, R.id.lblDate });
        this.listView.setAdapter(dataAdapter);
        this.db.close();
    }

    public String getSelectedName()
    {
        // Reads column 1 of the row at `selectedPosition`, which is the same row the menu acts on.
        Cursor cursor1 = (Cursor) listView.getItemAtPosition(selectedPosition);
        return cursor1.getString(1);
    }

    public int getSelectedRowId()
    {
        Cursor cursor1 = (Cursor) listView.getItemAtPosition(selectedPosition);
        // Column 0 is read with `getInt` here, while `getIdAt` reads the same column as a string
        // and parses it.
        return cursor1.getInt(0);
    }

    /**
     * A tap on a report marks it and hands its number to the activity. Nested because the number
     * is read through the private getIdAt.
     */
    static class ItemClickHandler implements AdapterView.OnItemClickListener {
        private final Regieberichte fragment;

        ItemClickHandler(Regieberichte fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            fragment.setActivatedPosition(position);
            fragment.callbacks.onItemSelected(fragment.getIdAt(position));
        }
    }

    /**
     * Menu of a long-pressed report: 2 shows it, 1 deletes it with all its entries. Nested because
     * the number is read through the private getIdAt.
     */
    static class RegieberichteMenuHandler implements IconContextMenu.IconContextMenuOnClickListener {
        private final Regieberichte fragment;

        RegieberichteMenuHandler(Regieberichte fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(int actionId) {
            // Read before the list is reloaded, while selectedPosition still indexes the pressed row.
            int workNum = fragment.getIdAt(fragment.selectedPosition);
            // Ids 2 and 1 match the items added to `actionMenu` in `onCreateView`; any other id
            // does nothing.
            switch (actionId) {
                case 2:
                    fragment.callbacks.onItemSelected(workNum);
                    break;
                case 1:
                    // The delete needs write access; `loadList` later reopens `db` for reading.
                    fragment.db.openToWrite();
                    fragment.db.deleteWork(fragment.selectedId, workNum);
                    fragment.db.close();
                    // The details pane is closed when it shows the deleted report.
                    RegieberichteDetails details = (RegieberichteDetails) fragment.getFragmentManager()
                            .findFragmentById(R.id.details);
                    // Only a details fragment showing the deleted report is popped; one showing
                    // another report stays.
                    if (details != null && details.getWorkNum() == workNum)
                        fragment.getFragmentManager().popBackStackImmediate(null,
                                FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    // After the reload `selectedPosition` may index a different row, since the
                    // deleted row is gone.
                    fragment.loadList();
                    break;
                default:
                    break;
            }
        }
    }
}
