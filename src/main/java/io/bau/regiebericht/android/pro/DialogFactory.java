/*
 * Builds modal dialogs that record or edit materials, machine hours, photos and working hours for
 * one Regiebericht. Each public add/edit pair forwards to one private builder: a null edit object
 * means a new row is inserted, and a non-null one means its row is updated by its database id.
 * Each builder opens the SQLiteAdapter for reading to fill a spinner or suggestion list, closes it
 * again, and wires a save button that reopens the adapter for writing. After a successful write it
 * calls dialogDone and dismisses the dialog. The photo dialog instead saves on an AsyncTask that
 * shows a progress dialog while the bitmap is written in the background.
 */
package io.bau.regiebericht.android.pro;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import io.bau.regiebericht.android.database.SQLiteAdapter;
import io.bau.regiebericht.android.model.AttachementImage;
import io.bau.regiebericht.android.model.Machinehours;
import io.bau.regiebericht.android.model.Material;
import io.bau.regiebericht.android.model.Regiebericht;
import io.bau.regiebericht.android.model.Workinghours;

import java.util.ArrayList;

public class DialogFactory {

    /**
     * Called after a save has been written so the caller can refresh its lists. The material,
     * machine and working-time dialogs call it only when the adapter returns a non-negative
     * result. Closing a dialog without saving never calls it.
     */
    public static interface IDialogFinishedCallback {
        public void dialogDone();
    }

    /**
     * Passes a null edit object, so the shared builder leaves the fields empty and the save
     * inserts a new material row.
     */
    public static void createAddMaterialDialog(final Context context, final FragmentActivity activity,
                                               final SQLiteAdapter sqLiteAdapter, final Regiebericht regiebericht,
                                               final IDialogFinishedCallback callback) {

        createMaterialDialog(context, activity, sqLiteAdapter, regiebericht, null, callback);

    }

    /**
     * Passes the existing material, so the builder prefills name, amount and unit and the save
     * updates the row with editObject.getDbId().
     */
    public static void createEditMaterialDialog(final Context context, final FragmentActivity activity,
                                                final SQLiteAdapter sqLiteAdapter, final Regiebericht regiebericht,
                                                final Material editObject, final IDialogFinishedCallback callback) {

        createMaterialDialog(context, activity, sqLiteAdapter, regiebericht, editObject, callback);

    }

    /**
     * Fills the unit spinner from a cursor and the name field from all stored material names, then
     * saves or updates on click.
     */
    private static void createMaterialDialog(final Context context, final FragmentActivity activity,
                                             final SQLiteAdapter sqLiteAdapter, final Regiebericht regiebericht,
                                             final Material editObject, final IDialogFinishedCallback callback) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(Settings.MyR.layout.dialog_material);


        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // Caps wide dialogs: a copied width above 400 pixels becomes 300 (for example 720 -> 300),
        // while 400 or less, including the negative MATCH_PARENT and WRAP_CONTENT constants, stays
        // unchanged.
        lp.width = (lp.width > 400) ? 300 : lp.width;
        dialog.getWindow().setAttributes(lp);

        sqLiteAdapter.openToRead();
        // -1 is passed when adding; when editing, the edited unit id is passed.
        final Cursor c = sqLiteAdapter.getAllUnits(editObject == null ? -1 : editObject.getUnitId());
        // The cursor stays bound to the spinner's adapter after this method returns, so it is not
        // closed here; the activity manages it with its lifecycle.
        activity.startManagingCursor(c);
        // Only the "Name" column is displayed. SimpleCursorAdapter also needs an "_id" column in
        // the cursor.
        String[] from = new String[]{"Name"};
        int[] to = new int[]{android.R.id.text1};

        final SimpleCursorAdapter adapter = new SimpleCursorAdapter(activity,
                android.R.layout.simple_dropdown_item_1line, c, from, to);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        final Spinner units = (Spinner) dialog.findViewById(Settings.MyR.id.spnUnit);
        units.setAdapter(adapter);

        sqLiteAdapter.close();
        // Finds the spinner position of the edited unit by comparing column 0 of each row to its
        // unit id. If no row matches, position 0 is selected.
        if (editObject != null) {
            int selected = 0;
            for (int i = 0; i < adapter.getCount(); i++) {
                Cursor cur = (Cursor) adapter.getItem(i);
                if (cur.getInt(0) == editObject.getUnitId()) {
                    selected = i;
                    break;
                }
            }
            units.setSelection(selected);
        }

        final NumberPicker num = (NumberPicker) dialog.findViewById(Settings.MyR.id.npkAmount);

        View topbar = dialog.findViewById(Settings.MyR.id.incTopbar);
        final TextView label = (TextView) topbar.findViewById(Settings.MyR.id.txtTobparLabel);
        label.setTextSize(18);
        label.setText(Settings.MyR.string.RECORD_MATERIAL);
        View saveTopbar = dialog.findViewById(Settings.MyR.id.incTopbar);
        final Button save = (Button) saveTopbar.findViewById(Settings.MyR.id.btnSave);

        final EditText nameM = (EditText) dialog.findViewById(Settings.MyR.id.txtMaterialname);
        // The txtMaterialname view in the layout must be an AutoCompleteTextView, or this cast
        // fails.
        final AutoCompleteTextView tv = (AutoCompleteTextView) nameM;
        ArrayList<String> materials = new ArrayList<String>();
        Cursor cur;

        // Material names are read once, from column 1, when the dialog opens. Duplicates are kept,
        // and names stored later are not offered until the dialog is rebuilt.
        sqLiteAdapter.openToRead();
        cur = sqLiteAdapter.getAllMaterials();
        // moveToFirst returns false on an empty cursor, so no names are added and the suggestion
        // list is empty.
        for (boolean b = cur.moveToFirst(); b; b = cur.moveToNext()) {
            materials.add(cur.getString(1));
        }
        cur.close();
        sqLiteAdapter.close();
        ArrayAdapter<String> adp = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, materials.toArray(new String[materials.size()]));
        tv.setAdapter(adp);
        // Opens the suggestion list as soon as the field gains focus, so the stored names show
        // before anything is typed.
        tv.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    tv.showDropDown();
                }
            }
        }); // TODO: Hier könnte man jedesmal die Datenbank nach einem Eintrag mit dem eingegebenen String abfragen...

        if (editObject != null) {
            tv.setText(editObject.getMaterialName());
            num.setValue(editObject.getAmount());
        }
        save.setVisibility(View.VISIBLE);
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // With a cursor-backed spinner, the selected item is the cursor moved to the
                // chosen row. It is null when the unit list is empty.
                Cursor unit = (Cursor) units.getSelectedItem();

                // Without a selected unit, unit id 0 and amount 0 are stored, and the picker value
                // is ignored.
                int unitId = 0;
                float amount = 0;
                if (unit != null) {
                    unitId = unit.getInt(unit.getColumnIndex(context.getString(Settings.MyR.string.__ID)));
                    amount = num.getValue();
                }

                String matName = nameM.getText().toString();

                // This object is used only for the insert. The update path passes the same fields
                // directly, together with the edited row's id.
                Material m = new Material(regiebericht.getBaustellenId(), regiebericht.getNum(), matName, unitId, amount);
                sqLiteAdapter.openToWrite();
                long result;
                if (editObject == null)
                    result = sqLiteAdapter.insertMaterial(m);
                else
                    result = sqLiteAdapter.updateMaterial(regiebericht.getBaustellenId(), regiebericht.getNum(), editObject.getDbId(), matName, unitId, amount);
                sqLiteAdapter.close();
                // A negative result is treated as failure: a toast is shown, the dialog stays open
                // for another try, and the callback is not called.
                if (result < 0) Toast.makeText(activity, context.getString(Settings.MyR.string.AN_ERROR_OCCURED), Toast.LENGTH_SHORT).show();
                else {
                    // The callback runs before dismiss, so the caller can refresh while the dialog
                    // is still shown.
                    callback.dialogDone();
                    dialog.dismiss();
                }

            }
        });

        dialog.show();
    }


    /**
     * Passes a null edit object, so all machines are offered and the save inserts a new row.
     */
    public static void createAddMachineHoursDialog(final Context context, final FragmentActivity activity,
                                                   final SQLiteAdapter sqLiteAdapter, final Regiebericht regiebericht,
                                                   final IDialogFinishedCallback callback) {

        createMachineHoursDialog(context, activity, sqLiteAdapter, regiebericht, null, callback);

    }

    /**
     * Passes the existing entry, so only its machine is shown and the save changes only the hours.
     */
    public static void createEditMachineHoursDialog(final Context context, final FragmentActivity activity,
                                                    final SQLiteAdapter sqLiteAdapter, final Regiebericht regiebericht,
                                                    final Machinehours editObject, final IDialogFinishedCallback callback) {


        createMachineHoursDialog(context, activity, sqLiteAdapter, regiebericht, editObject, callback);

    }

    /**
     * Machine entries are edited by hours only. In edit mode the spinner holds just the edited
     * machine and is disabled.
     */
    private static void createMachineHoursDialog(final Context context, final FragmentActivity activity,
                                                 final SQLiteAdapter sqLiteAdapter, final Regiebericht regiebericht,
                                                 final Machinehours editObject, final IDialogFinishedCallback callback) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(Settings.MyR.layout.dialog_machinehours);
        sqLiteAdapter.openToRead();
        final Cursor c;
        // When editing, the cursor holds only the edited machine, so the spinner's single row is
        // already the right selection.
        if (editObject == null)
            c = sqLiteAdapter.getAllMachines();
        else
            c = sqLiteAdapter.getMachine(editObject.getMachineId());
        activity.startManagingCursor(c);
        String[] from = new String[]{"Name"};
        int[] to = new int[]{android.R.id.text1};

        final SimpleCursorAdapter adapter = new SimpleCursorAdapter(activity,
                android.R.layout.simple_dropdown_item_1line, c, from, to);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        final Spinner machines = (Spinner) dialog.findViewById(Settings.MyR.id.spnMachines);
        machines.setAdapter(adapter);

        // The cursor stays bound to the spinner through startManagingCursor after the adapter is
        // closed.
        sqLiteAdapter.close();

        final NumberPicker num = (NumberPicker) dialog.findViewById(Settings.MyR.id.npkMachinetime);

        View topbar = dialog.findViewById(Settings.MyR.id.incTopbar);
        final TextView label = (TextView) topbar.findViewById(Settings.MyR.id.txtTobparLabel);
        label.setTextSize(18);
        label.setText(Settings.MyR.string.RECORD_EQUIPMENT);
        View saveTopbar = dialog.findViewById(Settings.MyR.id.incTopbar);
        final Button save = (Button) saveTopbar.findViewById(Settings.MyR.id.btnSave);


        // Disabling the spinner keeps the machine fixed, matching the update call, which writes
        // only the hours.
        if (editObject != null) {
            machines.setEnabled(false);
            num.setValue(editObject.getHours());
        }
        save.setVisibility(View.VISIBLE);
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // If no machine is selected, machine id 0 and zero hours are stored.
                int machId = 0;
                float hours = 0;
                Cursor machine = (Cursor) machines.getSelectedItem();
                if (machine != null) {
                    machId = machine.getInt(machine.getColumnIndex(context.getString(Settings.MyR.string.__ID)));
                    hours = num.getValue();
                }

                // This object is used only for the insert. The update path writes only the new
                // hours to the row with the edited entry's id.
                Machinehours mh = new Machinehours(regiebericht.getBaustellenId(), regiebericht.getNum(), machId, hours);
                sqLiteAdapter.openToWrite();
                long result;
                if (editObject == null)
                    result = sqLiteAdapter.insertMachinehours(mh);
                else
                    result = sqLiteAdapter.updateMachinehour(regiebericht.getBaustellenId(), regiebericht.getNum(), editObject.getDbId(), hours);
                sqLiteAdapter.close();
                // On a negative result a toast is shown and the dialog stays open; otherwise the
                // callback runs and the dialog closes.
                if (result < 0) Toast.makeText(activity, context.getString(Settings.MyR.string.AN_ERROR_OCCURED), Toast.LENGTH_SHORT).show();
                else {
                    callback.dialogDone();
                    dialog.dismiss();
                }

            }
        });

        dialog.show();
    }


    /**
     * Shows the given bitmap and saves it with a description as a new image row.
     */
    public static void createAddPhotoDialog(final Context context, final FragmentActivity activity,
                                            final SQLiteAdapter sqLiteAdapter, final Regiebericht regiebericht,
                                            final Bitmap bitmap, final IDialogFinishedCallback callback) {

        createPhotoDialog(context, activity, sqLiteAdapter, regiebericht, bitmap, null, callback);

    }

    /**
     * Shows the given bitmap with the existing description, and saves both over the given image
     * entry.
     */
    public static void createEditPhotoDialog(final Context context, final FragmentActivity activity,
                                             final SQLiteAdapter sqLiteAdapter, final Regiebericht regiebericht,
                                             final Bitmap bitmap, final AttachementImage editObject, final IDialogFinishedCallback callback) {
        createPhotoDialog(context, activity, sqLiteAdapter, regiebericht, bitmap, editObject, callback);
    }

    /**
     * The helper object carries the current bitmap between rotate clicks and into the save task,
     * so whatever the preview shows is what gets saved.
     */
    private static void createPhotoDialog(final Context context, final FragmentActivity activity,
                                          final SQLiteAdapter sqLiteAdapter, final Regiebericht regiebericht,
                                          final Bitmap bitmap, final AttachementImage editObject, final IDialogFinishedCallback callback) {
        // Only the bitmap slot of this placeholder image is used. Its ids and strings are never
        // saved.
        final AttachementImage helper = new AttachementImage(0, 0, "", "");
        helper.setBitmap(bitmap);
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(Settings.MyR.layout.dialog_image);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = (lp.width > 400) ? 300 : lp.width;
        dialog.getWindow().setAttributes(lp);

        final ImageView preview = (ImageView) dialog.findViewById(Settings.MyR.id.imgImagePreview);
        final EditText imageDesc = (EditText) dialog.findViewById(Settings.MyR.id.txtImageDesc);

        final ImageButton rotateButton = (ImageButton) dialog.findViewById(Settings.MyR.id.btnRotate);
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                Bitmap bitmap = helper.getBitmap();
                // Rotating by 90 degrees swaps the dimensions: an 800x600 bitmap becomes 600x800.
                // Filtering smooths the result.
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                preview.setImageBitmap(rotatedBitmap);
                helper.setBitmap(rotatedBitmap);
                // The old bitmap is recycled only after the preview and helper point to the
                // rotated copy. The first click therefore recycles the bitmap that the caller
                // passed in.
                if (bitmap != null)
                    bitmap.recycle();
            }
        });

        preview.setImageBitmap(helper.getBitmap());
        View topbar = dialog.findViewById(Settings.MyR.id.incTopbar);
        final TextView title = (TextView) topbar.findViewById(Settings.MyR.id.txtTobparLabel);
        String titleString = context.getString(Settings.MyR.string.ADD_PHOTO);

        // Editing changes only the title and the prefilled description. The image shown is still
        // the bitmap passed by the caller.
        if (editObject != null) {
            titleString = context.getString(Settings.MyR.string.EDIT);
            imageDesc.setText(editObject.getDescription());
        }
        title.setText(titleString);

        View saveTopbar = dialog.findViewById(Settings.MyR.id.incTopbar);
        final Button save = (Button) saveTopbar.findViewById(Settings.MyR.id.btnSave);
        save.setVisibility(View.VISIBLE);
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Save Photo
                ImageSaveTask task = new ImageSaveTask(context, sqLiteAdapter, imageDesc.getText().toString(), callback, dialog, helper, editObject, regiebericht);
                task.execute();
            }
        });

        dialog.show();
    }

    /**
     * Writes the image and its description off the UI thread, then closes both dialogs and reports
     * completion on the UI thread.
     */
    private static class ImageSaveTask extends AsyncTask<Void, Void, Void> {
        private final Context context;
        private final SQLiteAdapter sqLiteAdapter;
        private final String description;
        private final IDialogFinishedCallback callback;
        private final Dialog dialog;
        private final AttachementImage helper;
        private final AttachementImage editObject;
        private final Regiebericht regiebericht;
        /**
         * Created in onPreExecute and dismissed in onPostExecute.
         */
        private ProgressDialog progress;

        public ImageSaveTask(Context context, SQLiteAdapter sqLiteAdapter, String description, IDialogFinishedCallback callback, Dialog dialog, AttachementImage helper, AttachementImage editObject, Regiebericht regiebericht) {
            super();
            this.context = context;
            this.sqLiteAdapter = sqLiteAdapter;
            this.description = description;
            this.callback = callback;
            this.dialog = dialog;
            this.helper = helper;
            this.editObject = editObject;
            this.regiebericht = regiebericht;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // An indeterminate progress dialog that cannot be cancelled, with empty title and
            // message. It covers the photo dialog while the write runs.
            progress = ProgressDialog.show(context, "", "", true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The insert or update result is not checked, so onPostExecute always calls the
            // callback.
            sqLiteAdapter.openToWrite();
            if (editObject == null)
                sqLiteAdapter.insertImage(regiebericht.getBaustellenId(), regiebericht.getNum(), description, helper.getBitmap());
            else
                sqLiteAdapter.updateImage(editObject, description, helper.getBitmap());
            sqLiteAdapter.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progress.dismiss();
            dialog.dismiss();
            callback.dialogDone();
            helper.getBitmap().recycle();
        }
    }

    /**
     * Passes a null edit object, so all employees are offered and the save inserts a new row.
     */
    public static void createAddWorkingTimeDialog(final Context context, final FragmentActivity activity,
                                                  final SQLiteAdapter sqLiteAdapter, final Regiebericht regiebericht,
                                                  final IDialogFinishedCallback callback) {

        createWorkingTimeDialog(context, activity, sqLiteAdapter, regiebericht, null, callback);

    }


    /**
     * Passes the existing entry, so only its employee is shown, the spinner is disabled and the
     * save changes only the hours.
     */
    public static void createEditWorkingTimeDialog(final Context context, final FragmentActivity activity,
                                                   final SQLiteAdapter sqLiteAdapter, final Regiebericht regiebericht,
                                                   final Workinghours editObject, final IDialogFinishedCallback callback) {

        createWorkingTimeDialog(context, activity, sqLiteAdapter, regiebericht, editObject, callback);

    }

    /**
     * Employee rows show name and qualification in a custom row layout. Saving stores both the
     * employee id and the qualification id.
     */
    private static void createWorkingTimeDialog(final Context context, final FragmentActivity activity,
                                                final SQLiteAdapter sqLiteAdapter, final Regiebericht regiebericht, final Workinghours editObject, final IDialogFinishedCallback callback) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(Settings.MyR.layout.dialog_workinghours);

        sqLiteAdapter.openToRead();
        final Cursor c;

        if (editObject == null)
            c = sqLiteAdapter.getAllEmployees();
        else
            c = sqLiteAdapter.getEmployeeCursor(editObject.getWorkerId());

        activity.startManagingCursor(c);
        // Column names come from string resources and are mapped by position: the first column
        // goes to txtEmployeeName and the second to txtQualification.
        String[] from = new String[]{context.getString(Settings.MyR.string.EMPLOYEE_NAME_ID), context.getString(Settings.MyR.string.QUALIFICATION_NAME_ID)};
        int[] to = new int[]{Settings.MyR.id.txtEmployeeName, Settings.MyR.id.txtQualification};

        final SimpleCursorAdapter adapter = new SimpleCursorAdapter(activity,
                Settings.MyR.layout.employee_listrow, c, from, to);
        adapter.setDropDownViewResource(Settings.MyR.layout.employee_listrow);

        final Spinner workers = (Spinner) dialog.findViewById(Settings.MyR.id.spnWorker);
        workers.setAdapter(adapter);
        // In edit mode the cursor holds only the edited employee, and disabling the spinner keeps
        // that employee fixed.
        if (editObject != null)
            workers.setEnabled(false);

        sqLiteAdapter.close();

        final NumberPicker num = (NumberPicker) dialog.findViewById(Settings.MyR.id.npkWorkingtime);

        View topbar = dialog.findViewById(Settings.MyR.id.incTopbar);
        final TextView label = (TextView) topbar.findViewById(Settings.MyR.id.txtTobparLabel);
        label.setTextSize(18);

        if (editObject != null)
            num.setValue(editObject.getHours());
        label.setText(Settings.MyR.string.RECORD_WORK);
        View saveTopbar = dialog.findViewById(Settings.MyR.id.incTopbar);
        final Button save = (Button) saveTopbar.findViewById(Settings.MyR.id.btnSave);
        save.setVisibility(View.VISIBLE);
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // If no worker is selected, employee id 0, qualification id 0 and zero hours are
                // stored.
                int emplId = 0;
                int qualId = 0;
                float hours = 0;
                Cursor worker = (Cursor) workers.getSelectedItem();
                if (worker != null) {
                    emplId = worker.getInt(worker.getColumnIndex(context.getString(Settings.MyR.string.__ID)));
                    // The qualification id is read from the selected employee row, so a new entry
                    // takes the employee's qualification stored in that row.
                    qualId = worker.getInt(worker.getColumnIndex(context.getString(Settings.MyR.string.__QID)));
                    hours = num.getValue();
                }

                Workinghours wh = new Workinghours(regiebericht.getBaustellenId(), regiebericht.getNum(), emplId, qualId, hours);
                sqLiteAdapter.openToWrite();
                long result;
                if (editObject == null)
                    result = sqLiteAdapter.insertWorkinghours(wh);
                else
                    result = sqLiteAdapter.updateWorkinghourTime(regiebericht.getBaustellenId(), regiebericht.getNum(), editObject.getDbId(), hours);
                sqLiteAdapter.close();
                // On a negative result a toast is shown and the dialog stays open; otherwise the
                // callback runs and the dialog closes.
                if (result < 0) Toast.makeText(activity, context.getString(Settings.MyR.string.AN_ERROR_OCCURED), Toast.LENGTH_SHORT).show();
                else {
                    callback.dialogDone();
                    dialog.dismiss();
                }

            }
        });

        dialog.show();
    }
}
