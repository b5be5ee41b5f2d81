/*
 * Shows one Regiebericht of a construction site in a tabbed form and keeps it in step with the
 * database through SQLiteAdapter, opening and closing the adapter around each access. onAttach
 * takes the construction id and record number from the fragment arguments, and onCreateView either
 * loads an existing record or prepares a new one with today's date and the next number the adapter
 * reports. A new record shows only its first tab until the save button inserts it; afterwards
 * change listeners show the save button again after each edit. Tab changes reload working hours,
 * machine hours, material or photos, or run PDFExportBackgroundTask for the report tab, whose
 * callback wires the open, share and mail buttons. Signatures returned by SignatureActivity are
 * kept as byte arrays for the PDF, and once both exist the user is offered to lock the record,
 * which disables the inputs.
 */
package io.bau.regiebericht.android.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.bau.regiebericht.android.R;
import io.bau.regiebericht.android.database.SQLiteAdapter;
import io.bau.regiebericht.android.dataexchange.ReceiverDialogHelper;
import io.bau.regiebericht.android.menu.IconContextMenu;
import io.bau.regiebericht.android.model.AttachementImage;
import io.bau.regiebericht.android.model.Baustelle;
import io.bau.regiebericht.android.model.Machinehours;
import io.bau.regiebericht.android.model.Material;
import io.bau.regiebericht.android.model.Regiebericht;
import io.bau.regiebericht.android.model.Workinghours;
import io.bau.regiebericht.android.pdfexport.PDFExportBackgroundTask;
import io.bau.regiebericht.android.util.BitmapUtils;
import io.bau.regiebericht.android.util.FileUtils;
import io.bau.regiebericht.android.views.ImageAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Holds the form widgets, the edited Regiebericht and both signature byte arrays as fields, shared
 * by the listeners built in onCreateView, the lifecycle callbacks and the inner
 * ImageProcessingTask.
 */
public class RegieberichteDetails extends DialogFragment
{
    /**
     * Set by onAttach for an existing record, by restored state, or in onCreateView.
     * putContentInObject and the unlock button check it for null; the other members read it
     * unchecked and so need onCreateView to have run.
     */
    private Regiebericht _regiebericht;
    private EditText _txtnum;
    private EditText _txtdate;
    private EditText _txtdanger;
    private CheckBox _danger;
    private EditText _txtDescription;
    private EditText _txtDisposedFrom;
    private NumberPicker _npkTemperature;
    private EditText _txtLocation;
    private Spinner _spnWeather;
    private TabHost _tabhost;
    private TextView clientSignatureView;
    private TextView companySignatureView;
    private ListView _workinghours;
    private ListView _machinehours;
    private ListView _material;
    private GridView _gridPhotos;
    private TextView _addWorkingTime;
    private TextView _addMachineHours;
    private TextView _addMaterial;
    private TextView _addPhoto;
    private SQLiteAdapter _sqLiteAdapter;
    /**
     * Both signatures start as empty arrays, so generatePdf can pass them before any signature
     * exists, and the lock check in onActivityResult tests for length > 0 to know that both were
     * captured.
     */
    private byte[] clientSign = new byte[0];
    private byte[] compSign = new byte[0];
    private View view;
    private Button save;
    private Button cancel;
    /**
     * Adapter position of the last long-pressed list row or photo cell. The long-click listeners
     * set it before opening a menu, and the menu handlers and getActiveItemName read it against
     * whichever tab is current.
     */
    protected int activeItem;
    /**
     * Written by ImageProcessingTask.doInBackground on success and read in its onPostExecute,
     * which AsyncTask runs on the main thread after the background work ends.
     */
    private Bitmap selectedBitmap;
    protected IconContextMenu menuWorkingHours;
    protected IconContextMenu menuPhotos;
    /**
     * Target file handed to the camera app. It is set anew on each click of the add-photo link and
     * read by ImageProcessingTask, both to find a camera result when the result Intent is null and
     * to delete that file after decoding.
     */
    private Uri outputFileUri;
    /**
     * Comes from the arguments under the R.string.ID key (-1 when missing) or from saved state,
     * and scopes the construction site lookup, the photo list and the saved record.
     */
    private int _constructionId;
    /**
     * True while the record has not been inserted yet; the save button inserts instead of updating
     * while it is set, and tabs 1 to 5 stay hidden.
     */
    private boolean _newEntry;

    /**
     * Upper bound in pixels for the longer side of an added photo after ImageProcessingTask has
     * scaled it.
     */
    public static final int MAX_IMAGE_DIMENSION = 800;

    /**
     * Bundle keys used by onSaveInstanceState and read back at the start of onCreateView.
     */
    public static final String REGIEBERICHT_ID_KEY = "REGIEBERICHT_ID";
    public static final String CONSTRUCT_ID_KEY = "CONSTRUCT_ID";
    private String mItem;

    /**
     * Dialog ids passed both to IconContextMenu and to the activity's removeDialog and showDialog
     * calls, one for the three hour and material lists and one for the photo grid.
     */
    protected static final int WORKINGHOURS_ID = 25;
    protected static final int WORK_REPORT_IMAGES_ID = 233;

    /**
     * Menu item ids shared by both context menus; their click listeners switch on these values.
     */
    protected static final int MENU_ITEM_DELETE = 1;
    protected static final int MENU_ITEM_VIEW = 2;
    protected static final int MENU_ITEM_EDIT = 3;

    /**
     * Request code for the photo chooser. The signature requests use the literal codes 12345 for
     * the client and 54321 for the company, and onActivityResult matches all three.
     */
    protected static final int TAKE_PICTURE = 7331;

    /**
     * Reads the construction id (default -1), the newEntry flag (default true) and the record
     * number rid (default -1) from the arguments, which must be set since args is used without a
     * null check. For an existing record it builds a stub holding just construction id and number.
     */
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Bundle args = getArguments();
        int id = args.getInt(this.getString(R.string.ID), -1);
        boolean newEntry = args.getBoolean("newEntry", true);
        int rid = args.getInt("rid", -1);
        this._constructionId = id;
        this._newEntry = newEntry;

        // A non-null stub sends onCreateView into its branch that loads the full record from the
        // database; for a new entry the field stays null here.
        if (!this._newEntry)
        {
            this._regiebericht = new Regiebericht();
            this._regiebericht.setBaustellenId(this._constructionId);
            this._regiebericht.setNum(rid);
        }
    }

    /**
     * Saves the construction id and the whole Regiebericht as Serializable. onCreateView detects
     * saved state through the id, using -1337 as the sentinel, so a stored id equal to -1337 reads
     * as nothing saved.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(CONSTRUCT_ID_KEY, this._constructionId);
        outState.putSerializable(REGIEBERICHT_ID_KEY, _regiebericht);
    }

    public boolean getNew()
    {
        return this._newEntry;
    }

    public Regiebericht getRegiebericht()
    {
        return this._regiebericht;
    }

    /**
     * Copies every form field into _regiebericht, doing nothing when it is null. An empty number
     * field is stored as 0; Integer.valueOf throws NumberFormatException for other non-digit text
     * such as "12a". The danger checkbox is stored as 1 or 0 and the weather as the spinner item's
     * text.
     */
    public void putContentInObject()
    {
        if (_regiebericht != null)
        {
            _regiebericht.setBaustellenId(this._constructionId);
            _regiebericht.setNum(Integer.valueOf(_txtnum.getText().toString().isEmpty() ? "0" : _txtnum.getText().toString()));
            _regiebericht.setDangerText(_txtdanger.getText().toString());
            _regiebericht.setDanger(_danger.isChecked() ? 1 : 0);
            _regiebericht.setDate(_txtdate.getText().toString());
            _regiebericht.setDescription(_txtDescription.getText().toString());
            _regiebericht.setDisposedFrom(_txtDisposedFrom.getText().toString());
            _regiebericht.setTemperature((int) _npkTemperature.getValue());
            _regiebericht.setLocation(_txtLocation.getText().toString());
            // getSelectedItem is dereferenced directly, so the weather spinner needs a selected
            // item at this point.
            _regiebericht.setWeather(_spnWeather.getSelectedItem().toString());
        }
    }

    /**
     * Reverse of putContentInObject: writes the record's values into the widgets and hides the
     * save button, since the form now matches what is stored. Only a danger value of exactly 1
     * checks the box; the weather is chosen by matching its text in the spinner adapter.
     */
    public void fillFormWithData()
    {
        _txtdanger.setText(_regiebericht.getDangerText());
        _txtnum.setText(_regiebericht.getNum() + "");
        _txtdate.setText(_regiebericht.getDate());
        _txtDescription.setText(_regiebericht.getDescription());
        _txtDisposedFrom.setText(_regiebericht.getDisposedFrom());
        _txtLocation.setText(_regiebericht.getLocation());
        _danger.setChecked(_regiebericht.getDanger() == 1 ? true : false);

        setSpinnerText(_regiebericht.getWeather());
        _npkTemperature.setValue(_regiebericht.getTemperature());

        save.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds the whole screen: restores saved state, finds the widgets, picks one of three ways to
     * obtain the record, adds the six tabs and wires every button, list and menu. Without a
     * container it returns null at once, and no widget field is set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Restore the state saved by onSaveInstanceState() when the fragment is recreated.
        if (container == null)
        {
            return null;
        }
        // -1337 marks "no saved id". Only when a saved id is found is the serialized Regiebericht
        // restored, and it replaces the stub created by onAttach.
        int savedId = -1337;
        if (savedInstanceState != null)
        {
            savedId = savedInstanceState.getInt(CONSTRUCT_ID_KEY, -1337);
        }
        if (savedId != -1337)
        {
            _constructionId = savedId;
            _regiebericht = (Regiebericht) savedInstanceState.getSerializable(REGIEBERICHT_ID_KEY);
        }

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.regiebericht_detail, container, false);
        if (mItem != null)
        {
            ((TextView) view.findViewById(R.id.txtDate)).setText(mItem);
        }

        // Save starts visible; the cancel button is reused as the unlock button, hidden until
        // updateViewAccordingToLockStatus finds the record locked.
        save = (Button) view.findViewById(R.id.btnSave);
        save.setVisibility(View.VISIBLE);
        cancel = (Button) view.findViewById(R.id.btnCancel);
        cancel.setVisibility(View.INVISIBLE);
        cancel.setText(getString(R.string.UNLOCK));
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Acts only on a locked record; for an unlocked one a click does nothing.
                if (_regiebericht != null && _regiebericht.isLocked())
                {
                    unlockReport();
                }
            }
        });

        save.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // First save: the form is copied into the object before insertWork so the new row
                // holds the entered values. Then the number field is disabled, the entry counts as
                // stored, change listeners are attached so later edits show save again, and the
                // hidden tabs are revealed.
                if (_newEntry)
                {
                    putContentInObject();
                    _sqLiteAdapter.openToWrite();
                    _sqLiteAdapter.insertWork(_regiebericht);
                    _sqLiteAdapter.close();
                    _txtnum.setEnabled(false);
                    _newEntry = false;
                    setupOnChangeListeners();
                    extendView();

                    // Refreshes the Regieberichte list fragment when the same fragment manager
                    // holds one under R.id.regieberichte, so the new record appears there; without
                    // it nothing else happens.
                    FragmentManager fragmentManager = RegieberichteDetails.this.getFragmentManager();
                    Regieberichte fragment = (Regieberichte) fragmentManager.findFragmentById(R.id.regieberichte);
                    if (fragment != null)
                    {
                        fragment.loadWorks();
                    }
                }
                else
                {
                    // Later saves write the current form values over the stored record through
                    // updateWork.
                    putContentInObject();
                    _sqLiteAdapter.openToWrite();
                    _sqLiteAdapter.updateWork(_regiebericht);
                    _sqLiteAdapter.close();
                }
                // Hidden after either path; the change listeners attached for stored records show
                // it again on the next edit.
                save.setVisibility(View.INVISIBLE);
            }
        });


        TextView label = (TextView) view.findViewById(R.id.txtTobparLabel);
        label.setTextSize(18);
        label.setText(R.string.DETAILS);
        _tabhost = (TabHost) view.findViewById(R.id.tbhRegiebericht);
        // TabHost.setup() must run before addTab when the TabHost comes from a layout rather than
        // a TabActivity.
        _tabhost.setup();
        // One adapter shared by all members, built on the application context; each use opens it
        // for reading or writing and closes it again.
        _sqLiteAdapter = new SQLiteAdapter(getActivity().getApplicationContext());

        _danger = ((CheckBox) view.findViewById(R.id.ckbDanger));
        _txtdanger = (EditText) view.findViewById(R.id.txtDangerText);
        _txtdate = (EditText) view.findViewById(R.id.txtDate);
        _txtnum = (EditText) view.findViewById(R.id.txtNumber);
        _txtDescription = (EditText) view.findViewById(R.id.txtDescription);
        _txtDisposedFrom = (EditText) view.findViewById(R.id.txtDisposedFrom);
        _npkTemperature = (NumberPicker) view.findViewById(R.id.npkTemperature);
        _txtLocation = (EditText) view.findViewById(R.id.txtLocation);
        _spnWeather = (Spinner) view.findViewById(R.id.spnWeather);
        clientSignatureView = (TextView) view.findViewById(R.id.txtAddClientSign);
        companySignatureView = (TextView) view.findViewById(R.id.txtAddCompanySign);
        _workinghours = (ListView) view.findViewById(R.id.lstWorkinghours);
        _machinehours = (ListView) view.findViewById(R.id.lstMachinehours);
        _material = (ListView) view.findViewById(R.id.lstMaterial);
        _gridPhotos = (GridView) view.findViewById(R.id.grdPhotos);

        _addWorkingTime = (TextView) view.findViewById(R.id.txtAddWorkinghours);
        _addMachineHours = (TextView) view.findViewById(R.id.txtAddMachinehours);
        _addMaterial = (TextView) view.findViewById(R.id.txtAddMaterial);
        _addPhoto = (TextView) view.findViewById(R.id.txtAddPhoto);

        // The layout must provide txtDisposedFrom as an AutoCompleteTextView, otherwise this cast
        // throws ClassCastException.
        final AutoCompleteTextView tv = (AutoCompleteTextView) _txtDisposedFrom;

        // The suggestions are the construction site's name array, read once per view creation;
        // getConstructionSite's result is used without a null check.
        this._sqLiteAdapter.openToRead();
        Baustelle cs = _sqLiteAdapter.getConstructionSite(_constructionId);
        String[] names = cs.getNameArray();
        this._sqLiteAdapter.close();


        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names);
        tv.setAdapter(adapter);

        // Opens the suggestion list as soon as the field gains focus, so the names show without
        // typing.
        tv.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    tv.showDropDown();
                }
            }
        });

        // Keeps the danger text visible only while the checkbox is checked, including when
        // fillFormWithData checks it.
        _danger.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {

                if (isChecked)
                {
                    _txtdanger.setVisibility(View.VISIBLE);
                }
                else
                {
                    _txtdanger.setVisibility(View.GONE);
                }
            }
        });


        // Three cases: a stub from onAttach or a restored object goes to the loading branch below;
        // otherwise the arguments either carry a prepared object under OBJECT_ID or a blank record
        // is started.
        if (_regiebericht == null)
        {
            Bundle args = getArguments();
            // getBoolean yields false when the NEW_ID key is missing, which selects the blank
            // record.
            if (args.getBoolean(this.getString(R.string.NEW_ID)))
            {
                // onAttach leaves _regiebericht null only for a new entry, so _newEntry is still
                // true and the first save inserts this prefilled object as a new row.
                _regiebericht = (Regiebericht) args.getSerializable(this.getString(R.string.OBJECT_ID));
                fillFormWithData();
            }
            else
            {
                _regiebericht = new Regiebericht();
                // Today's date in the default locale's date format; it is kept as text and
                // putContentInObject copies it unchanged.
                String currentDateTimeString = DateFormat.getDateInstance().format(new Date());
                _txtdate.setText(currentDateTimeString);

                this._sqLiteAdapter.openToRead();
                //naechste auftragsnummer holen
                int nextId = _sqLiteAdapter.getNextWorkId(this._constructionId);
                this._sqLiteAdapter.close();
                _txtnum.setText(Integer.toString(nextId));
                _newEntry = true;
            }
            _txtdanger.setVisibility(View.GONE);

            // Visible so the blank or prefilled record can be inserted.
            save.setVisibility(View.VISIBLE);
        }
        else
        {
            // Existing record: read it through the adapter, fill the form, then attach the change
            // listeners. The listeners come after filling so that the setText calls of
            // fillFormWithData do not show the save button again; the danger text is hidden first
            // and reappears when a checked box triggers the listener set above.
            _sqLiteAdapter.openToRead();
            _sqLiteAdapter.loadRegiebericht(_regiebericht);
            _sqLiteAdapter.close();
            _txtdanger.setVisibility(View.GONE);
            // The number is fixed once the record exists, since construction id plus number
            // identify it in the lock, list and photo queries.
            _txtnum.setEnabled(false);

            fillFormWithData();
            save.setVisibility(View.INVISIBLE);
            setupOnChangeListeners();
            updateViewAccordingToLockStatus();
        }

        // Tab order matters: indices 1 to 5 are hidden for a new entry below and shown again by
        // extendView, while index 0 stays visible. The tags from the *_ID strings are what the tab
        // listener, onResume and the menus compare against.
        addTab(this.getString(R.string.DESCRIPTION), this.getString(R.string.DESCRIPTION_ID), this.getString(R.string.DESCRIPTION), R.id.leistungsbeschreibungId, android.R.drawable.ic_menu_info_details);
        addTab(this.getString(R.string.WORK), this.getString(R.string.WORK_ID), this.getString(R.string.WORK), R.id.workingId, android.R.drawable.ic_menu_more);
        addTab(this.getString(R.string.MATERIAL), this.getString(R.string.MATERIAL_ID), this.getString(R.string.MATERIAL), R.id.materialId, android.R.drawable.ic_menu_compass);
        addTab(this.getString(R.string.EQUIPMENT), this.getString(R.string.EQUIPMENT_ID), this.getString(R.string.EQUIPMENT), R.id.machinesId, android.R.drawable.ic_menu_preferences);
        addTab(this.getString(R.string.PHOTOS), this.getString(R.string.PHOTOS_ID), this.getString(R.string.PHOTOS), R.id.photosId, android.R.drawable.ic_menu_gallery);
        addTab(this.getString(R.string.REPORT), this.getString(R.string.REPORT_ID), this.getString(R.string.REPORT), R.id.formId, android.R.drawable.ic_menu_send);

        // At first btnSend starts the client signature capture; once generatePdf's callback runs
        // it replaces this listener with the mail action, since a view keeps one click listener.
        final Button sig = (Button) view.findViewById(R.id.btnSend);

        sig.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(view.getContext(), SignatureActivity.class);
                startActivityForResult(i, 12345);
            }
        });

        clientSignatureView.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Client and company signatures use the same activity; only the request code,
                // 12345 or 54321, tells onActivityResult which array to fill.
                Intent i = new Intent(view.getContext(), SignatureActivity.class);
                startActivityForResult(i, 12345);
            }
        });
        companySignatureView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(view.getContext(), SignatureActivity.class);
                startActivityForResult(i, 54321);
            }
        });

        Resources res = getActivity().getResources();
        // All three lists share one long-click listener that records only the position; the menu
        // handler decides which list it means from the current tab.
        _workinghours.setOnItemLongClickListener(this.workinghoursLongClick);

        _machinehours.setOnItemLongClickListener(this.workinghoursLongClick);

        _material.setOnItemLongClickListener(this.workinghoursLongClick);

        _gridPhotos.setOnItemClickListener(this.photoClickListener);
        _gridPhotos.setLongClickable(true);
        _gridPhotos.setOnItemLongClickListener(this.photoLongClickListener);

        // Edit and delete menu for working hours, machine hours and material rows.
        menuWorkingHours = new IconContextMenu(getActivity(), WORKINGHOURS_ID);
        menuWorkingHours.addItem(res, this.getString(R.string.EDIT), android.R.drawable.ic_menu_edit, MENU_ITEM_EDIT);
        menuWorkingHours.addItem(res, this.getString(R.string.DELETE), android.R.drawable.ic_menu_delete, MENU_ITEM_DELETE);

        menuWorkingHours.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener()
        {
            @Override
            public void onClick(int menuId)
            {
                // Each action first refuses locked records with a toast. Edit reads the row id
                // from column 0 of the list cursor at activeItem, loads that entity, opens the
                // matching DialogFactory edit dialog and reloads the same list when the dialog
                // reports done.
                switch (menuId)
                {
                    case MENU_ITEM_EDIT:
                    {
                        if (_regiebericht.isLocked())
                        {
                            Toast.makeText(getContext(), getString(R.string.LOCKED), Toast.LENGTH_SHORT).show();
                            break;
                        }
                        if (_tabhost.getCurrentTabTag().equals(RegieberichteDetails.this.getString(R.string.WORK_ID)))
                        {
                            RegieberichteDetails.this._sqLiteAdapter.openToRead();
                            final Workinghours wh = RegieberichteDetails.this._sqLiteAdapter.getWorkingHour(RegieberichteDetails.this.getWorkinghoursId(activeItem));
                            RegieberichteDetails.this._sqLiteAdapter.close();
                            DialogFactory.createEditWorkingTimeDialog(RegieberichteDetails.this.getContext(), RegieberichteDetails.this.getActivity(), RegieberichteDetails.this._sqLiteAdapter, RegieberichteDetails.this._regiebericht, wh, new DialogFactory.IDialogFinishedCallback()
                            {
                                @Override
                                public void dialogDone()
                                {
                                    RegieberichteDetails.this.loadWorkinghours();
                                }
                            });
                        }
                        else if (_tabhost.getCurrentTabTag().equals(RegieberichteDetails.this.getString(R.string.MATERIAL_ID)))
                        {
                            RegieberichteDetails.this._sqLiteAdapter.openToRead();
                            final Material material = RegieberichteDetails.this._sqLiteAdapter.getMaterial(RegieberichteDetails.this.getMaterialId(activeItem));
                            RegieberichteDetails.this._sqLiteAdapter.close();
                            DialogFactory.createEditMaterialDialog(RegieberichteDetails.this.getContext(), RegieberichteDetails.this.getActivity(), RegieberichteDetails.this._sqLiteAdapter, RegieberichteDetails.this._regiebericht, material, new DialogFactory.IDialogFinishedCallback()
                            {
                                @Override
                                public void dialogDone()
                                {
                                    RegieberichteDetails.this.loadMaterial();
                                }
                            });
                        }
                        else if (_tabhost.getCurrentTabTag().equals(RegieberichteDetails.this.getString(R.string.EQUIPMENT_ID)))
                        {
                            RegieberichteDetails.this._sqLiteAdapter.openToRead();
                            final Machinehours mh = RegieberichteDetails.this._sqLiteAdapter.getMachinehours(RegieberichteDetails.this.getMachinehoursId(activeItem));
                            RegieberichteDetails.this._sqLiteAdapter.close();
                            DialogFactory.createEditMachineHoursDialog(RegieberichteDetails.this.getContext(), RegieberichteDetails.this.getActivity(), RegieberichteDetails.this._sqLiteAdapter, RegieberichteDetails.this._regiebericht, mh, new DialogFactory.IDialogFinishedCallback()
                            {
                                @Override
                                public void dialogDone()
                                {
                                    RegieberichteDetails.this.loadMachinehours();
                                }
                            });
                        }
                        break;
                    }
                    case MENU_ITEM_DELETE:
                    {
                        if (_regiebericht.isLocked())
                        {
                            Toast.makeText(getContext(), getString(R.string.LOCKED), Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // The writable adapter is opened before the tab is checked; each branch
                        // deletes the row whose id sits in column 0 at activeItem, closes the
                        // adapter and reloads its list.
                        RegieberichteDetails.this._sqLiteAdapter.openToWrite();
                        if (_tabhost.getCurrentTabTag().equals(RegieberichteDetails.this.getString(R.string.WORK_ID)))
                        {
                            RegieberichteDetails.this._sqLiteAdapter.deleteWorkinghour(RegieberichteDetails.this.getWorkinghoursId(activeItem));
                            RegieberichteDetails.this._sqLiteAdapter.close();
                            loadWorkinghours();
                        }
                        else if (_tabhost.getCurrentTabTag().equals(RegieberichteDetails.this.getString(R.string.EQUIPMENT_ID)))
                        {
                            RegieberichteDetails.this._sqLiteAdapter.deleteMachinehour(RegieberichteDetails.this.getMachinehoursId(activeItem));
                            RegieberichteDetails.this._sqLiteAdapter.close();
                            loadMachinehours();
                        }
                        else if (_tabhost.getCurrentTabTag().equals(RegieberichteDetails.this.getString(R.string.MATERIAL_ID)))
                        {
                            RegieberichteDetails.this._sqLiteAdapter.deleteMaterial(RegieberichteDetails.this.getMaterialId(activeItem));
                            RegieberichteDetails.this._sqLiteAdapter.close();
                            loadMaterial();
                        }
                    }
                    break;


                }
            }
        });

        // Photo menu with view, edit and delete; view is the one action still allowed on a locked
        // record.
        menuPhotos = new IconContextMenu(getActivity(), WORK_REPORT_IMAGES_ID);
        menuPhotos.addItem(res, this.getString(R.string.VIEW), android.R.drawable.ic_menu_view, MENU_ITEM_VIEW);
        menuPhotos.addItem(res, this.getString(R.string.EDIT), android.R.drawable.ic_menu_edit, MENU_ITEM_EDIT);
        menuPhotos.addItem(res, this.getString(R.string.DELETE), android.R.drawable.ic_menu_delete, MENU_ITEM_DELETE);

        menuPhotos.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener()
        {
            @Override
            public void onClick(int menuId)
            {
                switch (menuId)
                {
                    case MENU_ITEM_DELETE:
                    {
                        if (_regiebericht.isLocked())
                        {
                            Toast.makeText(getContext(), getString(R.string.LOCKED), Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // The item comes from the grid adapter at activeItem; a null item skips
                        // the deletion and the reload.
                        AttachementImage item = (AttachementImage) _gridPhotos.getAdapter().getItem(activeItem);

                        if (item != null)
                        {
                            _sqLiteAdapter.openToWrite();
                            _sqLiteAdapter.deleteImage(item.getId());
                            _sqLiteAdapter.close();
                            RegieberichteDetails.this.loadPhotos();
                        }
                        break;
                    }
                    case MENU_ITEM_VIEW:
                    {
                        showImageFullscreen(activeItem);
                        break;
                    }
                    case MENU_ITEM_EDIT:
                    {
                        if (_regiebericht.isLocked())
                        {
                            Toast.makeText(getContext(), getString(R.string.LOCKED), Toast.LENGTH_SHORT).show();
                            break;
                        }
                        final AttachementImage ai = (AttachementImage) _gridPhotos.getAdapter().getItem(activeItem);
                        final ProgressDialog progress = ProgressDialog.show(getContext(), "", "", true, false);

                        ImageLoader.getInstance().loadImage("file://" + ai.getFullPath(), new ImageLoadingListener()
                        {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {}

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                progress.dismiss();
                                Toast.makeText(getContext(), getString(R.string.AN_ERROR_OCCURED), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                progress.dismiss();
                                DialogFactory.createEditPhotoDialog(getContext(), getActivity(), _sqLiteAdapter, _regiebericht, loadedImage, ai, new DialogFactory.IDialogFinishedCallback()
                                {
                                    @Override
                                    public void dialogDone()
                                    {
                                        RegieberichteDetails.this.loadPhotos();
                                    }
                                });
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                progress.dismiss();
                                Toast.makeText(getContext(), getString(R.string.AN_ERROR_OCCURED), Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    }
                }
            }
        });

        // Builds a chooser that offers gallery picking through ACTION_GET_CONTENT plus camera
        // capture as an extra initial intent. The camera writes to a new file such as img_<current
        // millis>_image.jpg in a bau.io folder on external storage, created by mkdirs if needed,
        // and outputFileUri keeps that location for ImageProcessingTask.
        _addPhoto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final Intent pickIntent = new Intent();
                pickIntent.setType("image/*");
                pickIntent.setAction(Intent.ACTION_GET_CONTENT);

                File root = new File(Environment.
                        getExternalStorageDirectory()
                        + File.separator + "bau.io" + File.separator);
                root.mkdirs();
                final String fname = "img_" + System.currentTimeMillis() + "_image.jpg";
                final File sdImageMainDirectory = new File(root, fname);
                outputFileUri = Uri.fromFile(sdImageMainDirectory);

                final Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

                String pickTitle = getString(R.string.SELECT_IMAGE);
                Intent chooserIntent = Intent.createChooser(pickIntent, pickTitle);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});
                chooserIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                startActivityForResult(chooserIntent, TAKE_PICTURE);
            }
        });


        // The add links open DialogFactory dialogs for the current record and reload their list
        // once the dialog reports done.
        _addMaterial.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DialogFactory.createAddMaterialDialog(RegieberichteDetails.this.getContext(), RegieberichteDetails.this.getActivity(), RegieberichteDetails.this._sqLiteAdapter, RegieberichteDetails.this._regiebericht, new DialogFactory.IDialogFinishedCallback()
                {
                    @Override
                    public void dialogDone()
                    {
                        RegieberichteDetails.this.loadMaterial();
                    }
                });
            }
        });
        _addMachineHours.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DialogFactory.createAddMachineHoursDialog(RegieberichteDetails.this.getContext(), RegieberichteDetails.this.getActivity(), RegieberichteDetails.this._sqLiteAdapter, RegieberichteDetails.this._regiebericht, new DialogFactory.IDialogFinishedCallback()
                {
                    @Override
                    public void dialogDone()
                    {
                        RegieberichteDetails.this.loadMachinehours();
                    }
                });

            }
        });
        _addWorkingTime.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DialogFactory.createAddWorkingTimeDialog(RegieberichteDetails.this.getContext(), RegieberichteDetails.this.getActivity(), RegieberichteDetails.this._sqLiteAdapter, RegieberichteDetails.this._regiebericht, new DialogFactory.IDialogFinishedCallback()
                {
                    @Override
                    public void dialogDone()
                    {
                        RegieberichteDetails.this.loadWorkinghours();
                    }
                });
            }
        });
        // Each tab change hides the soft keyboard, then reloads the data of the tab shown. The
        // report tab regenerates the PDF without forcing a rebuild; the description tab loads
        // nothing.
        _tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            @Override
            public void onTabChanged(String tabId)
            {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(_tabhost.getApplicationWindowToken(), 0);

                if (tabId.equals(RegieberichteDetails.this.getString(R.string.WORK_ID)))
                {
                    loadWorkinghours();
                }
                else if (tabId.equals(RegieberichteDetails.this.getString(R.string.EQUIPMENT_ID)))
                {
                    loadMachinehours();
                }
                else if (tabId.equals(RegieberichteDetails.this.getString(R.string.MATERIAL_ID)))
                {
                    loadMaterial();
                }
                else if (tabId.equals(RegieberichteDetails.this.getString(R.string.REPORT_ID)))
                {
                    generatePdf(false);
                }
                else if (tabId.equals(RegieberichteDetails.this.getString(R.string.PHOTOS_ID)))
                {
                    loadPhotos();
                }
            }
        });

        // A new entry sees only the description tab until the first save runs extendView; child
        // indices 1 to 5 are the tabs added after it, in addTab order.
        if (_newEntry)
        {
            _tabhost.getTabWidget().getChildAt(1).setVisibility(View.GONE);
            _tabhost.getTabWidget().getChildAt(2).setVisibility(View.GONE);
            _tabhost.getTabWidget().getChildAt(3).setVisibility(View.GONE);
            _tabhost.getTabWidget().getChildAt(4).setVisibility(View.GONE);
            _tabhost.getTabWidget().getChildAt(5).setVisibility(View.GONE);
        }
        else
        {
            save.setVisibility(View.INVISIBLE);
        }
        return view;

    }

    /**
     * Asks for confirmation; yes clears the lock flag in the database for this construction id and
     * number, clears it on the object and enables the inputs again, no just closes the dialog.
     */
    private void unlockReport()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.UNLOCK_REPORT_TITLE));
        builder.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                _sqLiteAdapter.openToWrite();
                _sqLiteAdapter.setRegieberichtLock(_regiebericht.getBaustellenId(), _regiebericht.getNum(), false);
                _regiebericht.setIsLocked(false);
                _sqLiteAdapter.close();
                dialog.dismiss();
                updateViewAccordingToLockStatus();
            }
        });

        builder.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Runs PDFExportBackgroundTask with the current signature arrays; forceRenew is true after a
     * new signature arrives. The callback receives the construction site and the PDF path, shows
     * the path and wires open, share and mail, so on each run those buttons use the newest path.
     */
    private void generatePdf(boolean forceRenew)
    {
        PDFExportBackgroundTask task = new PDFExportBackgroundTask(getContext(), this._sqLiteAdapter, _regiebericht, compSign, clientSign, forceRenew);
        task.execute(new PDFExportBackgroundTask.IOnFinishCallback()
        {
            @Override
            public void finished(final Baustelle b, final String pdfpath)
            {
                TextView path = (TextView) view.findViewById(R.id.txtPathTo);
                path.setText(pdfpath);

                ImageButton imgb = (ImageButton) view.findViewById(R.id.btnOpenPdf);

                imgb.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Richtige Applikation starten um auf Android, PDF anzuzeigen
                        File file = new File(pdfpath);
                        // If the file is missing nothing happens; a missing PDF viewer app gives a
                        // toast instead of a crash.
                        if (file.exists())
                        {
                            Uri path = Uri.fromFile(file);

                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(path, getString(R.string.APPLICATION_PDF_MIME_TYPE));
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            try
                            {
                                RegieberichteDetails.this.startActivity(intent);
                            }
                            catch (ActivityNotFoundException ex)
                            {
                                Toast.makeText(getActivity(), R.string.NO_APPLICATION_AVAILABLE_FOR_PDF, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
                ImageButton share = (ImageButton) view.findViewById(R.id.btnSharePdf);

                share.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Share the PDF with another application
                        File file = new File(pdfpath);
                        if (file.exists())
                        {
                            final Uri path = Uri.fromFile(file);
                            final Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("application/pdf");
                            intent.putExtra(Intent.EXTRA_STREAM, path);

                            try
                            {
                                RegieberichteDetails.this.startActivity(intent);
                            }
                            catch (ActivityNotFoundException ex)
                            {
                                Toast.makeText(getActivity(), R.string.AN_ERROR_OCCURED, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
                Button send = (Button) view.findViewById(R.id.btnSend);
                send.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Send the PDF by mail to the stakeholders of the construction site.

                        final List<ReceiverDialogHelper.Receiver> receivers = ReceiverDialogHelper.stakeHolderToReceiver(b.getStakeholder(), true);

                        // With more than one receiver, let the user choose.
                        if (receivers.size() > 1)
                        {
                            final ReceiverDialogHelper dialogHelper = new ReceiverDialogHelper(getContext(), receivers, new ReceiverDialogHelper.IReceiverDialogCallback()
                            {
                                @Override
                                public void receiversChoosen(String[] mails)
                                {
                                    final String mailAddress = ReceiverDialogHelper.mailArrayToMailString(mails);
                                    startMailIntent(mailAddress, b, pdfpath);
                                }
                            });
                            dialogHelper.showDialog();
                        }
                        else
                        {
                            // With exactly one recipient that mail is used directly; with none the
                            // mail address is empty, so the mail app opens without a recipient.
                            startMailIntent(((receivers.size() == 1) ? receivers.get(0).mail : ""), b, pdfpath);
                        }

                    }
                });
            }
        });
    }

    /**
     * Opens a mail chooser with subject "<site name>: " + the report-number label + the number,
     * for example "Site A: " + label + "7" for record 7, and the PDF attached. When the file is
     * missing or unreadable only an error toast is shown and no mail is started.
     */
    private void startMailIntent(String mailString, final Baustelle b, final String pdfpath)
    {
        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("application/pdf");
        intent.setData(Uri.parse("mailto:" + mailString.toString()));
        intent.putExtra(Intent.EXTRA_SUBJECT, b.getName() + ": " + getString(R.string.WORK_REPORT_NUMBER) + _regiebericht.getNum());
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.SEE_ATTACHEMENT));

        final File file = new File(pdfpath);
        if ((file.exists() && file.canRead()) == false)
        {
            Toast.makeText(getActivity(), getString(R.string.ATTACHEMENT_ERROR), Toast.LENGTH_SHORT).show();
        }
        else
        {
            Uri uri = Uri.fromFile(file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, getString(R.string.SEND_WORK_REPORT)));
        }

    }


    /**
     * Reloads the list of the current tab so rows changed while the fragment was paused show up;
     * the photo and report tabs are left as they are. _tabhost must exist, so a view must have
     * been built.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (_tabhost.getCurrentTabTag().equals(this.getString(R.string.WORK_ID)))
        {
            loadWorkinghours();
        }
        else if (_tabhost.getCurrentTabTag().equals(this.getString(R.string.MATERIAL_ID)))
        {
            loadMaterial();
        }
        else if (_tabhost.getCurrentTabTag().equals(this.getString(R.string.EQUIPMENT_ID)))
        {
            loadMachinehours();
        }
    }

    /**
     * Queries machine hours by construction id and number, passing the localized hours
     * abbreviation, hands the cursor to the activity's startManagingCursor and binds the name and
     * hours columns to the row layout. Column 0 of this cursor is read as the row id by
     * getMachinehoursId.
     */
    private void loadMachinehours()
    {

        this._sqLiteAdapter.openToRead();
        Cursor c = this._sqLiteAdapter.getMachineHours(_regiebericht.getBaustellenId(), _regiebericht.getNum(), getString(R.string.HOURS_ABBR));
        getActivity().startManagingCursor(c);
        String[] from = new String[]
                {this.getString(R.string.MACHINE_NAME_ID), this.getString(R.string.HOURS_ID)}; // Felder aus der DB
        int[] to = new int[]
                {R.id.txtName, R.id.txtHoursList}; // GUI Felder
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), R.layout.simple_listrow, c, from, to);
        _machinehours.setAdapter(adapter);

        this._sqLiteAdapter.close();
    }

    /**
     * Same pattern for material: name and amount columns go to the row's name and value views, and
     * column 0 serves as the id in getMaterialId.
     */
    private void loadMaterial()
    {
        this._sqLiteAdapter.openToRead();

        Cursor c = this._sqLiteAdapter.getMaterials(_regiebericht.getBaustellenId(), _regiebericht.getNum());
        getActivity().startManagingCursor(c);

        String[] from = new String[]
                {this.getString(R.string.MATERIAL_NAME_ID), this.getString(R.string.AMOUNT_ID)}; // Felder aus der DB
        int[] to = new int[]
                {R.id.txtName, R.id.txtHoursList}; // GUI Felder
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), R.layout.simple_listrow, c, from, to);
        _material.setAdapter(adapter);

        this._sqLiteAdapter.close();
    }

    /**
     * Loads the images for this construction id and number into a new ImageAdapter; grid positions
     * equal list indices, which is what activeItem and showImageFullscreen rely on.
     */
    private void loadPhotos()
    {
        this._sqLiteAdapter.openToRead();

        List<AttachementImage> images = this._sqLiteAdapter.getImages(_constructionId, _regiebericht.getNum());

        ImageAdapter imgAdapter = new ImageAdapter(getContext(), images);
        _gridPhotos.setAdapter(imgAdapter);

        this._sqLiteAdapter.close();
    }

    /**
     * Same pattern for working hours, binding employee name, qualification and hours to the
     * employee row layout; column 0 is the id for getWorkinghoursId and column 1 the label for
     * getWorkingHoursItem.
     */
    private void loadWorkinghours()
    {
        this._sqLiteAdapter.openToRead();
        Cursor c = this._sqLiteAdapter.getWorkingHours(_regiebericht.getBaustellenId(), _regiebericht.getNum(), getString(R.string.HOURS_ABBR));
        getActivity().startManagingCursor(c);
        String[] from = new String[]
                {this.getString(R.string.EMPLOYEE_NAME_ID), this.getString(R.string.QUALIFICATION_NAME_ID), this.getString(R.string.HOURS_ID)}; // Felder aus der DB
        int[] to = new int[]
                {R.id.txtEmployeeName, R.id.txtQualification, R.id.txtWorkinghoursList}; // GUI Felder
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), R.layout.employee_listrow, c, from, to);
        _workinghours.setAdapter(adapter);
        this._sqLiteAdapter.close();
    }

    /**
     * The spinner must use an ArrayAdapter; the entry equal to the text is selected, and
     * getPosition yields -1 when the text is not in the list.
     */
    private void setSpinnerText(String text)
    {
        ArrayAdapter myAdap = (ArrayAdapter) _spnWeather.getAdapter();
        int spinnerPosition = myAdap.getPosition(text);
        _spnWeather.setSelection(spinnerPosition);
    }

    /**
     * Shows every tab from index 1 to the last, undoing the hiding done in onCreateView for a new
     * entry.
     */
    private void extendView()
    {
        for (int i = 1; i < _tabhost.getTabWidget().getChildCount(); i++)
        {
            _tabhost.getTabWidget().getChildAt(i).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds a tab whose indicator is inflated from tab_indicator with the given label and icon and
     * a minimum width of 60 pixels; content is the id of a view inside the TabHost layout, and
     * tabSpec becomes the tag that tab checks compare against.
     */
    private void addTab(String label, String tabSpec, String name, int content, int drawableId)
    {
        TabHost.TabSpec spec = _tabhost.newTabSpec(tabSpec);

        LayoutInflater inflater = LayoutInflater.from(view.getContext());
        View tabIndicator = inflater.inflate(R.layout.tab_indicator, (TabWidget) view.findViewById(android.R.id.tabs), false);
        tabIndicator.setMinimumWidth(60);
        TextView title = (TextView) tabIndicator.findViewById(R.id.title);
        title.setText(label);
        ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
        icon.setImageResource(drawableId);
        spec.setIndicator(tabIndicator);
        spec.setContent(content);
        _tabhost.addTab(spec);
    }

    /**
     * A plain tap on a photo cell opens it full screen, whatever the lock state.
     */
    private AdapterView.OnItemClickListener photoClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            showImageFullscreen(position);
        }
    };

    /**
     * Returns true so the long press is consumed and not also delivered as a normal click.
     */
    private AdapterView.OnItemLongClickListener photoLongClickListener = new AdapterView.OnItemLongClickListener()
    {
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
        {
            activeItem = position;
            // activeItem must be set before the menu opens, since the menu actions read it. The
            // host's kept dialog may belong to a details fragment it showed before: build anew.
            RegieberichteDetails.this.getActivity().removeDialog(WORK_REPORT_IMAGES_ID);
            RegieberichteDetails.this.getActivity().showDialog(WORK_REPORT_IMAGES_ID);
            return true;
        }
    };

    /**
     * Shared by the working hours, machine hours and material lists; like the photo version it
     * stores the position, rebuilds the menu dialog and consumes the event.
     */
    private AdapterView.OnItemLongClickListener workinghoursLongClick = new AdapterView.OnItemLongClickListener()
    {
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
        {
            activeItem = position;
            RegieberichteDetails.this.getActivity().removeDialog(WORKINGHOURS_ID);
            RegieberichteDetails.this.getActivity().showDialog(WORKINGHOURS_ID);
            return true;
        }
    };

    /**
     * Opens FullscreenImageActivity for the image at that grid position, passing its description
     * and stored full path as extras.
     */
    private void showImageFullscreen(int positionInGridView)
    {
        AttachementImage item = (AttachementImage) _gridPhotos.getAdapter().getItem(positionInGridView);
        Intent full = new Intent(getContext(), FullscreenImageActivity.class);
        full.putExtra("FULLSCREEN_IMAGE_DESCRIPTION", item.getDescription());
        full.putExtra("FULLSCREEN_IMAGE", item.getFullPath());
        startActivity(full);
    }

    /**
     * Returns a label for the long-pressed item of the current tab: column 1 of the row for the
     * three lists, the description for a photo, and an empty string on the description and report
     * tabs.
     */
    public String getActiveItemName()
    {
        String item = "";

        if (_tabhost.getCurrentTabTag().equals(this.getString(R.string.WORK_ID)))
        {
            item = getWorkingHoursItem(activeItem);
        }
        else if (_tabhost.getCurrentTabTag().equals(this.getString(R.string.EQUIPMENT_ID)))
        {
            item = getMachinesHoursItem(activeItem);
        }
        else if (_tabhost.getCurrentTabTag().equals(this.getString(R.string.MATERIAL_ID)))
        {
            item = getMaterialsItem(activeItem);
        }
        else if (_tabhost.getCurrentTabTag().equals(this.getString(R.string.PHOTOS_ID)))
        {
            item = getPhotoItem(activeItem);
        }
        return item;
    }

    /**
     * getItemAtPosition on a cursor-backed list returns the shared cursor moved to that row, so
     * the value must be read right away.
     */
    public String getWorkingHoursItem(int active)
    {
        Cursor c1 = (Cursor) _workinghours.getItemAtPosition(active);
        return c1.getString(1);
    }

    public String getMachinesHoursItem(int active)
    {
        Cursor c1 = (Cursor) _machinehours.getItemAtPosition(active);
        return c1.getString(1);
    }

    public String getMaterialsItem(int active)
    {
        Cursor c1 = (Cursor) _material.getItemAtPosition(active);
        return c1.getString(1);
    }

    public String getPhotoItem(int active)
    {
        AttachementImage item = (AttachementImage) _gridPhotos.getAdapter().getItem(active);
        return item.getDescription();
    }

    /**
     * Row ids for the edit and delete actions come from column 0 of the list's cursor at the given
     * position.
     */
    public int getWorkinghoursId(int active)
    {
        Cursor c1 = (Cursor) _workinghours.getItemAtPosition(active);
        return c1.getInt(0);
    }

    public int getMachinehoursId(int active)
    {
        Cursor c1 = (Cursor) _machinehours.getItemAtPosition(active);
        return c1.getInt(0);
    }

    public int getMaterialId(int active)
    {
        Cursor c1 = (Cursor) _material.getItemAtPosition(active);
        return c1.getInt(0);
    }

    private void saveVisibility()
    {
        save.setVisibility(View.VISIBLE);
    }

    /**
     * Called for reports loaded from the database, and for new entries once their first insert has
     * hidden the save button, so that later edits show it again.
     */
    private void setupOnChangeListeners()
    {
        _txtnum.addTextChangedListener(txtChangeListener);
        _txtdate.addTextChangedListener(txtChangeListener);
        _txtdanger.addTextChangedListener(txtChangeListener);
        _txtDisposedFrom.addTextChangedListener(txtChangeListener);
        _txtDescription.addTextChangedListener(txtChangeListener);
        // The value listener only shows save; it does not copy the value, which putContentInObject
        // does when saving.
        _npkTemperature.setOnValueChangeListener(new NumberPicker.ValueChangeListener()
        {
            @Override
            public void onNumberPickerValueChange(NumberPicker picker, float value)
            {
                saveVisibility();
            }
        });
        // A click listener leaves the checked-change listener from onCreateView in place, which
        // setting a new checked-change listener would replace.
        _danger.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveVisibility();
            }
        });
        _txtLocation.addTextChangedListener(txtChangeListener);
        // Deferred through post so the selection listener is set only after work already queued on
        // the main thread, including the layout in which the spinner reports the selection made by
        // fillFormWithData; that report then does not show the save button right after loading.
        _spnWeather.post(new Runnable()
        {
            @Override
            public void run()
            {
                _spnWeather.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {
                        saveVisibility();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {
                    }
                });
            }
        });
    }

    /**
     * One watcher shared by every text field; any change, typed or set by code after the listeners
     * are attached, shows the save button.
     */
    private TextWatcher txtChangeListener = new TextWatcher()
    {
        @Override
        public void afterTextChanged(Editable s)
        {
            saveVisibility();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            return;
        }

    };

    /**
     * Photo results start ImageProcessingTask; signature results count only with the result code
     * 200 sent by SignatureActivity, store the bytes and force a new PDF. Example: the client
     * signed earlier, then the company returns 200 with bytes, so the PDF is rebuilt and the lock
     * dialog follows.
     */
    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case TAKE_PICTURE:
                if (resultCode == Activity.RESULT_OK)
                {
                    // data may be null for a camera capture written to outputFileUri; the task
                    // then reads that file.
                    final RegieberichteDetails.ImageProcessingTask task = new RegieberichteDetails.ImageProcessingTask(data);
                    task.execute();
                }
                break;
            case 12345:
            {
                if (resultCode == 200)
                {
                    // getByteArrayExtra returns null when the extra is absent; the check below
                    // then keeps the lock dialog closed, and the null array is what the PDF task
                    // receives.
                    clientSign = data.getByteArrayExtra(this.getString(R.string.SIGNATURE_ID));
                    generatePdf(true);
                }
                break;
            }
            case 54321:
            {
                if (resultCode == 200)
                {
                    compSign = data.getByteArrayExtra(this.getString(R.string.SIGNATURE_ID));
                    generatePdf(true);
                }
                break;
            }
        }
        if (
                (requestCode == 12345 || requestCode == 54321) &&
                        resultCode == 200 &&
                        compSign != null &&
                        (clientSign != null) &&
                        compSign.length > 0 &&
                        (clientSign.length > 0))
        {
            // Both signatures present: offer to lock the report
            showLockDialog();
        }
    }

    /**
     * A locked record disables all inputs and shows the unlock button as
     * Settings.getUnlockVisibility() decides; an unlocked one hides it and enables everything. The
     * number field is not touched and stays disabled for stored records.
     */
    private void updateViewAccordingToLockStatus()
    {
        boolean enable = true;

        if (_regiebericht.isLocked())
        {
            enable = false;
            cancel.setVisibility(Settings.getUnlockVisibility());
        }
        else
        {
            cancel.setVisibility(View.INVISIBLE);
        }

        _txtdate.setEnabled(enable);
        clientSignatureView.setEnabled(enable);
        companySignatureView.setEnabled(enable);
        _danger.setEnabled(enable);
        _txtdanger.setEnabled(enable);
        _txtDescription.setEnabled(enable);
        _txtDisposedFrom.setEnabled(enable);
        _txtLocation.setEnabled(enable);
        _spnWeather.setEnabled(enable);
        _npkTemperature.setEnabled(enable);
        _addWorkingTime.setEnabled(enable);
        _addMachineHours.setEnabled(enable);
        _addMaterial.setEnabled(enable);
        _addPhoto.setEnabled(enable);
    }

    /**
     * Yes sets the lock flag in the database for this construction id and number and on the
     * object, then disables the inputs; no only closes the dialog.
     */
    private void showLockDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.LOCK_REPORT_TITLE));
        builder.setMessage(getString(R.string.LOCK_REPORT_TEXT));
        builder.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                _sqLiteAdapter.openToWrite();
                _sqLiteAdapter.setRegieberichtLock(_regiebericht.getBaustellenId(), _regiebericht.getNum(), true);
                _regiebericht.setIsLocked(true);
                _sqLiteAdapter.close();
                dialog.dismiss();
                updateViewAccordingToLockStatus();
            }
        });

        builder.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public int getWorkNum()
    {
        return _regiebericht.getNum();
    }

    /**
     * Shows a progress dialog in onPreExecute, decodes and shapes the image in doInBackground, and
     * opens the add-photo dialog in onPostExecute; the bitmap passes between them through the
     * outer selectedBitmap field.
     */
    private class ImageProcessingTask extends AsyncTask<Void, Void, Void>
    {
        private final Intent data;
        private ProgressDialog progress;
        // Set when the image can't be read. onPostExecute then shows the error toast on the main
        // thread instead of the photo dialog.
        private boolean failed;

        public ImageProcessingTask(Intent data)
        {
            this.data = data;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Indeterminate and not cancelable, so it stays up until onPostExecute dismisses it.
            progress = ProgressDialog.show(RegieberichteDetails.this.getContext(), "", "", true, false);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Load the picked or captured image, rotate it according to its EXIF orientation
            // and scale it down to at most MAX_IMAGE_DIMENSION.
            Bitmap orientedBitmap = null;
            InputStream stream = null;
            try
            {
                ExifInterface exif;
                // A gallery result carries a content Uri: the stream comes from the
                // ContentResolver and EXIF is read from the file path that FileUtils resolves for
                // it. A camera result has no data and both come from outputFileUri's file.
                if (data != null)
                {
                    stream = getContext().getContentResolver().openInputStream(data.getData());
                    Uri selectedImage = data.getData();
                    String imagePath = FileUtils.getRealPathFromUri(selectedImage, getActivity());
                    exif = new ExifInterface(imagePath);
                }
                else if (outputFileUri.getPath().length() > 0)
                {
                    stream = new FileInputStream(new File(outputFileUri.getPath()));
                    exif = new ExifInterface(outputFileUri.getPath());
                }
                else
                {
                    failed = true;
                    return null;
                }
                // Missing EXIF orientation counts as normal. Only the three pure rotations are
                // handled, so for example ORIENTATION_ROTATE_90 gives rotate 90, while mirrored
                // orientations keep rotate 0.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                int rotate = 0;
                switch (orientation)
                {
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;
                }

                // The first decode with inJustDecodeBounds reads only the dimensions, without
                // pixels, to pick an inSampleSize aiming at about 1000 by 1000.
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(stream, null, options);

                final BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inSampleSize = BitmapUtils.calculateInSampleSize(
                        options, 1000, 1000);

                // The bounds pass has consumed the stream, so it is closed and reopened from the
                // same source for the real decode.
                stream.close();
                if (data != null)
                {
                    stream = getContext().getContentResolver().openInputStream(data.getData());
                }
                else
                {
                    stream = new FileInputStream(new File(outputFileUri.getPath()));
                }
                final Bitmap fullsizeImage = BitmapFactory.decodeStream(stream, null, opt);


                // Rotation happens only for a nonzero angle, building a filtered copy and
                // recycling the unrotated bitmap to free its memory at once.
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);
                orientedBitmap = fullsizeImage;
                if (rotate != 0)
                {
                    orientedBitmap = Bitmap.createBitmap(fullsizeImage, 0, 0, fullsizeImage.getWidth(), fullsizeImage.getHeight(), matrix, true);
                    fullsizeImage.recycle();
                }

                // File.length() is 0 for a file that does not exist, so only a capture the camera
                // actually wrote counts; that file is deleted once decoded, whichever source the
                // picture came from.
                boolean isCamera = new File(outputFileUri.getPath()).length() > 0;

                if (isCamera)
                    new File(outputFileUri.getPath()).delete();

                // A failed decode yields null here, which onPostExecute reports like a read error.
                if (orientedBitmap == null || orientedBitmap.getWidth() <= 0 || orientedBitmap.getHeight() <= 0)
                {
                    failed = true;
                    return null;
                }
                // Scales so the longer side becomes 800 with integer division for the other side.
                // Example: 1000x750 gives 800 x 750*800/1000 = 600; 750x1000 gives 600x800; a
                // square 1000x1000 takes the second branch and gives 800x800.
                if (orientedBitmap.getWidth() > MAX_IMAGE_DIMENSION || orientedBitmap.getHeight() > MAX_IMAGE_DIMENSION)
                {
                    Bitmap oldBitmap = orientedBitmap;
                    if (orientedBitmap.getWidth() > MAX_IMAGE_DIMENSION && orientedBitmap.getWidth() > orientedBitmap.getHeight())
                    {
                        orientedBitmap = Bitmap.createScaledBitmap(orientedBitmap, MAX_IMAGE_DIMENSION, orientedBitmap.getHeight() * MAX_IMAGE_DIMENSION / orientedBitmap.getWidth(), true);
                        oldBitmap.recycle();
                    }
                    else
                    {
                        orientedBitmap = Bitmap.createScaledBitmap(orientedBitmap, orientedBitmap.getWidth() * MAX_IMAGE_DIMENSION / orientedBitmap.getHeight(), MAX_IMAGE_DIMENSION, true);
                        oldBitmap.recycle();
                    }
                }
                // Only reached after a successful decode, so onPostExecute gets a bitmap whenever
                // failed is false.
                selectedBitmap = orientedBitmap;
            }
            catch (IOException e)
            {
                // An IOException, for example from an unreadable stream or EXIF file, marks
                // failure; the finally block still closes the stream.
                failed = true;
            }
            finally
            {
                // Closes whichever stream is open at this point, ignoring errors on close.
                if (stream != null)
                {
                    try
                    {
                        stream.close();
                    }
                    catch (Exception e)
                    {

                    }
                }
            }
            return null;
        }

        /**
         * Runs on the main thread: dismisses the progress dialog, then shows an error toast on
         * failure or opens the add-photo dialog with the processed bitmap, reloading the grid when
         * that dialog reports done.
         */
        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            progress.dismiss();
            if (failed)
            {
                Toast.makeText(getContext(), R.string.AN_ERROR_OCCURED, Toast.LENGTH_SHORT).show();
                return;
            }
            DialogFactory.createAddPhotoDialog(getContext(), getActivity(), _sqLiteAdapter, _regiebericht, selectedBitmap, new DialogFactory.IDialogFinishedCallback()
            {
                @Override
                public void dialogDone()
                {
                    RegieberichteDetails.this.loadPhotos();
                }
            });
        }
    }
}
