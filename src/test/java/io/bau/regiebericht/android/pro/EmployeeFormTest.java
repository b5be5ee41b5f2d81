/*
 * Robolectric tests that drive the employee part of the master data screen from end to end. Each
 * test seeds qualifications through SQLiteAdapter, opens the employees tab and starts the add or
 * edit form from the intent the screen asked for. It then fills the form and feeds the form's
 * result back, so the employee list can be checked. Every started activity is recorded in
 * controllers and torn down after each test. The intent of the last started form is kept in
 * started, so startedForm must run before saveInto for each form.
 */
package io.bau.regiebericht.android.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import io.bau.regiebericht.android.R;
import io.bau.regiebericht.android.database.SQLiteAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmployeeFormTest {

	/**
	 * Index of the employees tab among the tab widget's children, counted from zero.
	 */
	private static final int EMPLOYEES_TAB = 2;
	/**
	 * start adds every controller here, so destroyAll can take each one through pause, stop and
	 * destroy after the test.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();
	/**
	 * Intent of the form most recently opened by startedForm; saveInto returns the form's result
	 * against it.
	 */
	private Intent started;

	@After
	public void destroyAll() {
		for (ActivityController<?> c : controllers) {
			// Takes the activity down through its normal lifecycle callbacks before its managed
			// cursors are closed.
			c.pause().stop().destroy();
			// Robolectric keeps the cursors of startManagingCursor to itself and does not close them
			for (Cursor cursor : shadowOf((Activity) c.get()).getManagedCursors())
				cursor.close();
		}
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		controllers.add(controller);
		controller.setup();
		// Runs whatever the activity posted to the main looper while starting, before the caller
		// inspects its views.
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	private static void qualifications(String... names) {
		// Opens a writable connection for each call and closes it after the inserts, so no
		// connection stays open while the activity reads the rows.
		SQLiteAdapter db = new SQLiteAdapter(RuntimeEnvironment.getApplication()).openToWrite();
		for (String name : names)
			db.insertQualification(name);
		db.close();
	}

	/** The master data screen on its employees tab. */
	private StammdatenActivity employeesTab() {
		StammdatenActivity a = start(StammdatenActivity.class, null);
		// Clicking the tab's own view switches tabs as a user would; the idle afterwards lets the
		// switch settle.
		a.getTabWidget().getChildTabViewAt(EMPLOYEES_TAB).performClick();
		ShadowLooper.idleMainLooper();
		return a;
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the first radio button whose label equals name, or null when none matches, which
	 * makes a following performClick fail the test.
	 */
	private static RadioButton radio(Activity form, String name) {
		RadioGroup group = form.findViewById(R.id.rdoQualifications);
		for (int i = 0; i < group.getChildCount(); i++)
			if (((RadioButton) group.getChildAt(i)).getText().toString().equals(name))
				return (RadioButton) group.getChildAt(i);
		return null;
	}

	/** Opens the form the master data screen started, as the system would. */
	private MitarbeiterHinzufuegen startedForm(StammdatenActivity a) {
		// getNextStartedActivityForResult removes the request it returns, so each call sees the
		// next form the screen started.
		started = shadowOf((Activity) a).getNextStartedActivityForResult().intent;
		// Fails early if the screen opened some other activity instead of the employee form.
		assertEquals(MitarbeiterHinzufuegen.class.getName(), started.getComponent().getClassName());
		return start(MitarbeiterHinzufuegen.class, started);
	}

	/** Saves the form and hands its result back to the master data screen. */
	private void saveInto(MitarbeiterHinzufuegen form, StammdatenActivity a) {
		click(form, R.id.btnSave);
		// isFinishing proves the form accepted its input; a refused save leaves it open, as the
		// last test shows.
		assertTrue(form.isFinishing());
		ShadowActivity shadow = shadowOf(form);
		// Delivers the form's result code and data to the master data screen, as the system would
		// on return from the form.
		shadowOf((Activity) a).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	private static void employeeMenu(StammdatenActivity a, int item) {
		ListView list = a.findViewById(R.id.lstEmployees);
		// Calls the list's long-click listener directly for the first row (position 0, id 0) with
		// no row view, instead of dispatching a touch.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowLooper.idleMainLooper();
		// Picks an entry of the dialog the long press opened; the test uses 0 to edit and 1 to
		// delete.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void addEditAndDeleteEmployee() {
		// Two qualifications give the form two radio buttons; with none stored, adding is refused
		// (see addingNeedsAQualificationFirst).
		qualifications("Polier", "Maurer");
		StammdatenActivity a = employeesTab();
		click(a, R.id.txtAddEmployee);
		MitarbeiterHinzufuegen form = startedForm(a);
		// The same form serves add and edit; its title label tells the two modes apart.
		assertEquals(form.getString(R.string.ADD_EMPLOYEE), text(form.getWindow().getDecorView(), R.id.txtTobparLabel));
		assertEquals(2, ((RadioGroup) form.findViewById(R.id.rdoQualifications)).getChildCount());
		((EditText) form.findViewById(R.id.txtName)).setText("Max Maier");
		((EditText) form.findViewById(R.id.txtMail)).setText("max@example.com");
		radio(form, "Polier").performClick();
		saveInto(form, a);

		ListView list = a.findViewById(R.id.lstEmployees);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Max Maier", text(row, R.id.txtEmployeeName));
		assertEquals("Polier", text(row, R.id.txtQualification));
		assertEquals("max@example.com", text(row, R.id.txtMail));

		// Menu item 0 reopens the form for the first row, prefilled with the stored name and
		// qualification.
		employeeMenu(a, 0);
		form = startedForm(a);
		assertEquals(form.getString(R.string.EDIT_EMPLOYEE), text(form.getWindow().getDecorView(), R.id.txtTobparLabel));
		assertEquals("Max Maier", text(form.getWindow().getDecorView(), R.id.txtName));
		assertTrue(radio(form, "Polier").isChecked());
		((EditText) form.findViewById(R.id.txtMail)).setText("m.maier@example.com");
		saveInto(form, a);
		// A fresh row view is built from the adapter, so the check reads the data as it stands
		// after the edit.
		row = list.getAdapter().getView(0, null, list);
		assertEquals("m.maier@example.com", text(row, R.id.txtMail));
		assertEquals("Polier", text(row, R.id.txtQualification));

		// Item 1 deletes; the row leaves the list without any form being opened.
		employeeMenu(a, 1);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void addingNeedsAQualificationFirst() {
		StammdatenActivity a = employeesTab();
		click(a, R.id.txtAddEmployee);
		// With no qualification stored, the screen only shows this toast, and no form request is
		// recorded.
		assertEquals(a.getString(R.string.ADD_EMPLOYEE_QUALIFICATION_ERROR), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf((Activity) a).getNextStartedActivityForResult());
	}

	@Test
	public void formNeedsNameAndQualificationAndHidesInactiveOnes() {
		qualifications("Polier", "Maurer");
		SQLiteAdapter db = new SQLiteAdapter(RuntimeEnvironment.getApplication()).openToWrite();
		// Deletes the second of the two qualifications just inserted, since SQLite row ids count
		// from 1 in the empty table.
		db.deleteGeneral(SQLiteAdapter.QUALIFIKATIONEN_TABLE, SQLiteAdapter.QUALIFIKATIONEN_ID, 2);
		db.close();
		StammdatenActivity a = employeesTab();
		click(a, R.id.txtAddEmployee);
		MitarbeiterHinzufuegen form = startedForm(a);
		assertEquals(View.VISIBLE, radio(form, "Polier").getVisibility());
		// The deleted qualification still has a radio button in the group, only hidden, because
		// radio finds it.
		assertEquals(View.GONE, radio(form, "Maurer").getVisibility());

		((EditText) form.findViewById(R.id.txtName)).setText("Max Maier");
		click(form, R.id.btnSave);
		// Saving with a name but no checked qualification shows this toast and keeps the form
		// open.
		assertEquals(form.getString(R.string.CHOOSE_QUALIFICATION), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());

		((EditText) form.findViewById(R.id.txtName)).setText("  ");
		// With a qualification checked, the name of only spaces set just above still counts as
		// missing.
		radio(form, "Polier").performClick();
		click(form, R.id.btnSave);
		assertEquals(form.getString(R.string.ENTER_A_NAME), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
	}
}
