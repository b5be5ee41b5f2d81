/*
 * Robolectric tests of the report details screen, checking both its views and what the
 * SQLiteAdapter holds afterwards. @Before stores one site with one stakeholder and an employee
 * with a qualification, plus one unit, material and machine. Each test calls open to start the
 * activity with the extras the reports list sends, then drives the widgets directly. open sets the
 * controller and root that every helper reads, and @After tears that controller down. The tests
 * cover a new report, a stored report being edited, adding, editing and deleting entries on the
 * hours, material and machine tabs, and a recreated activity.
 */
package io.bau.regiebericht.android.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import io.bau.regiebericht.android.R;
import io.bau.regiebericht.android.database.SQLiteAdapter;
import io.bau.regiebericht.android.model.Baustelle;
import io.bau.regiebericht.android.model.Regiebericht;
import io.bau.regiebericht.android.model.Workinghours;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Report details (pro.RegieberichteDetails in pro.RegieberichteDetailsActivity) and their entries. */
@RunWith(RobolectricTestRunner.class)
public class ReportDetailsTest {

	/**
	 * Opened for writing in setup and closed in teardown; the same adapter stores the fixtures and
	 * reads back what the activity saved.
	 */
	private final SQLiteAdapter db = new SQLiteAdapter(RuntimeEnvironment.getApplication());
	/**
	 * Row id of the site stored in setup, narrowed from the long that insert returns; it is sent
	 * as the "id" extra and set on every report.
	 */
	private int site;
	private int employee;
	/**
	 * Assigned only by open, and destroy dereferences it, so every test has to call open before it
	 * ends.
	 */
	private ActivityController<RegieberichteDetailsActivity> controller;
	/**
	 * Decor view of the current activity's window; it must be fetched again after a recreate,
	 * because the old view belongs to the destroyed instance.
	 */
	private View root;

	@Before
	public void storeSiteAndMasterData() {
		db.openToWrite();
		// The stakeholder "Max Bauer" is what the commissioner field must offer first as a
		// suggestion.
		site = (int) db.insert("Neubau Halle 3", "Stadtwerke Nord", "K-100",
				new Baustelle.StakeHolder[] { new Baustelle.StakeHolder("Max Bauer", "max@bauer.de", "Bauleiter") });
		// The qualification is inserted first so its id can be given to the employee; "Polier"
		// then appears in the working-hours rows.
		employee = (int) db.insertEmployee("Anna Berg", (int) db.insertQualification("Polier"), "");
		// The only unit, so a material amount is shown as "2.5 m³"; "Beton" and "Bagger" are the
		// single material suggestion and the single machine.
		db.insertUnit("m³");
		db.insertMaterial("Beton");
		db.insertMachine("Bagger");
	}

	@After
	public void destroy() {
		// The activity is taken through pause, stop and destroy before the database is closed.
		controller.pause().stop().destroy();
		db.close();
	}

	/** Opens the details as the reports list does: a site id alone for a new report, else also the number. */
	private void open(Integer num) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), RegieberichteDetailsActivity.class).putExtra("id", site);
		// Without "new" false and "rid", the activity treats the intent as a new report for the
		// site.
		if (num != null)
			i.putExtra("new", false).putExtra("rid", num.intValue());
		// setup runs create, start and resume; idling the main looper then runs posted work so
		// views are filled before the test reads them.
		controller = Robolectric.buildActivity(RegieberichteDetailsActivity.class, i).setup();
		ShadowLooper.idleMainLooper();
		root = controller.get().getWindow().getDecorView();
	}

	/**
	 * Loads by site and number; assertTrue makes a missing row stop the test instead of returning
	 * an empty report.
	 */
	private Regiebericht stored(int num) {
		Regiebericht rb = new Regiebericht();
		rb.setBaustellenId(site);
		rb.setNum(num);
		assertTrue(db.loadRegiebericht(rb));
		return rb;
	}

	private String text(int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void type(View parent, int id, String s) {
		((EditText) parent.findViewById(id)).setText(s);
	}

	/** Types into the field of a NumberPicker. */
	private static void typeNumber(View parent, int pickerId, String s) {
		((EditText) ((ViewGroup) parent.findViewById(pickerId)).getChildAt(1)).setText(s);
	}

	/**
	 * The most recently shown dialog, which is the add or edit entry dialog the previous click
	 * just opened.
	 */
	private static View latestDialog() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/**
	 * The tests use tab 0 for report data, 1 for working hours, 2 for material and 3 for machines.
	 */
	private View tab(int index) {
		return ((TabHost) root.findViewById(R.id.tbhRegiebericht)).getTabWidget().getChildTabViewAt(index);
	}

	/** The non-empty texts of a list's rows: "|" between texts, a line break between rows. */
	private static String rows(ListView list) {
		// For example, a row holding "Anna Berg", "Polier" and "7.5 h" builds "|Anna
		// Berg|Polier|7.5 h" and keeps it without the first bar. Each row needs at least one
		// non-empty text for substring(1); an empty adapter yields "".
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			StringBuilder sb = new StringBuilder();
			// A null convertView inflates a fresh row from the adapter's data, independent of
			// which rows the ListView has laid out.
			collect(list.getAdapter().getView(i, null, list), sb);
			rows.add(sb.substring(1));
		}
		return String.join("\n", rows);
	}

	/**
	 * Walks the view tree depth first, a parent's text before its children's, in child order.
	 */
	private static void collect(View v, StringBuilder sb) {
		// Empty TextViews are skipped so blank labels add no "||".
		if (v instanceof TextView && ((TextView) v).length() > 0)
			sb.append('|').append(((TextView) v).getText());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			collect(((ViewGroup) v).getChildAt(i), sb);
	}

	/** Long-presses the first entry and picks an item of its menu: 0 edit, 1 delete. */
	private static void longPressFirst(ListView list, int menuItem) {
		// Calls the listener directly with a null view and position 0, so the listener must work
		// from the position alone.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// clickOnItem takes the menu index; idling lets the dismissal and list refresh run before
		// the list is read.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(menuItem);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Sets every field, so storedReportFillsFormAndSavesChanges can check each of them; danger 1
	 * is what shows the checkbox as checked.
	 */
	private void storeReport(int num) {
		Regiebericht rb = new Regiebericht();
		rb.setBaustellenId(site);
		rb.setNum(num);
		rb.setDate("3. März 2025");
		rb.setDescription("Graben ausheben");
		rb.setDisposedFrom("Max Bauer");
		rb.setLocation("Halle 3");
		rb.setWeather("Regen");
		rb.setTemperature(12);
		rb.setDanger(1);
		rb.setDangerText("Kran");
		db.insertWork(rb);
	}

	@Test
	public void newReportGetsNextNumberAndTodayAndSaves() {
		// With only report 3 stored the expected number is 4, the highest plus one; counting the
		// existing reports would give 2.
		storeReport(3);
		open(null);
		assertEquals("4", text(R.id.txtNumber));
		// Uses the same default-locale formatter as the expectation, so the check does not depend
		// on the locale.
		assertEquals(DateFormat.getDateInstance().format(new Date()), text(R.id.txtDate));
		// Before the first save only the data tab is visible; the five entry tabs stay hidden.
		assertEquals(View.VISIBLE, tab(0).getVisibility());
		for (int i = 1; i < 6; i++)
			assertEquals(View.GONE, tab(i).getVisibility());

		type(root, R.id.txtDescription, "Schalung stellen");
		AutoCompleteTextView commissioner = root.findViewById(R.id.txtDisposedFrom);
		// The suggestions come from the site's stakeholders.
		assertEquals("Max Bauer", commissioner.getAdapter().getItem(0));
		commissioner.setText("Max Bauer");
		type(root, R.id.txtLocation, "Halle 3");
		((Spinner) root.findViewById(R.id.spnWeather)).setSelection(2);
		typeNumber(root, R.id.npkTemperature, "-4");
		assertEquals(View.GONE, root.findViewById(R.id.txtDangerText).getVisibility());
		// The click toggles the checkbox and reveals the danger text field.
		root.findViewById(R.id.ckbDanger).performClick();
		assertEquals(View.VISIBLE, root.findViewById(R.id.txtDangerText).getVisibility());
		type(root, R.id.txtDangerText, "Kran schwenkt");
		root.findViewById(R.id.btnSave).performClick();

		// After saving, the entry tabs appear, the number can no longer be edited and the save
		// button hides until the next change.
		for (int i = 1; i < 6; i++)
			assertEquals(View.VISIBLE, tab(i).getVisibility());
		assertFalse(root.findViewById(R.id.txtNumber).isEnabled());
		assertEquals(View.INVISIBLE, root.findViewById(R.id.btnSave).getVisibility());
		Regiebericht rb = stored(4);
		assertEquals(DateFormat.getDateInstance().format(new Date()), rb.getDate());
		// Joining every field with "|" checks them in one assertion and shows them all in a
		// failure message.
		assertEquals("Schalung stellen|Max Bauer|Halle 3|bewölkt|-4|1|Kran schwenkt",
				rb.getDescription() + "|" + rb.getDisposedFrom() + "|" + rb.getLocation() + "|" + rb.getWeather()
						+ "|" + rb.getTemperature() + "|" + rb.getDanger() + "|" + rb.getDangerText());
	}

	@Test
	public void editAfterFirstSaveOfNewReportIsSaved() {
		// A new report saved with defaults gets number 1. A later edit must bring the save button
		// back, and the second save must update that row.
		open(null);
		root.findViewById(R.id.btnSave).performClick();
		type(root, R.id.txtLocation, "Halle 4");
		assertEquals(View.VISIBLE, root.findViewById(R.id.btnSave).getVisibility());
		root.findViewById(R.id.btnSave).performClick();
		assertEquals("Halle 4", stored(1).getLocation());
	}

	@Test
	public void storedReportFillsFormAndSavesChanges() {
		storeReport(1);
		open(1);
		assertEquals("1|3. März 2025|Graben ausheben|Max Bauer|Halle 3|Kran",
				text(R.id.txtNumber) + "|" + text(R.id.txtDate) + "|" + text(R.id.txtDescription) + "|"
						+ text(R.id.txtDisposedFrom) + "|" + text(R.id.txtLocation) + "|" + text(R.id.txtDangerText));
		assertEquals("Regen", ((Spinner) root.findViewById(R.id.spnWeather)).getSelectedItem());
		// The picker value is a float compared with a delta of 0.
		assertEquals(12f, ((NumberPicker) root.findViewById(R.id.npkTemperature)).getValue(), 0f);
		assertTrue(((CheckBox) root.findViewById(R.id.ckbDanger)).isChecked());
		assertEquals(View.VISIBLE, root.findViewById(R.id.txtDangerText).getVisibility());
		assertFalse(root.findViewById(R.id.txtNumber).isEnabled());
		assertEquals(View.INVISIBLE, root.findViewById(R.id.btnSave).getVisibility());

		// Any typed change makes the save button visible again; after saving it hides.
		type(root, R.id.txtLocation, "Halle 4");
		assertEquals(View.VISIBLE, root.findViewById(R.id.btnSave).getVisibility());
		root.findViewById(R.id.btnSave).performClick();
		assertEquals(View.INVISIBLE, root.findViewById(R.id.btnSave).getVisibility());
		assertEquals("Halle 4", stored(1).getLocation());
	}

	@Test
	public void workingHoursAddEditDelete() {
		storeReport(1);
		open(1);
		tab(1).performClick();
		ListView list = root.findViewById(R.id.lstWorkinghours);
		// The add dialog already has the only employee selected, so only the hours are typed.
		root.findViewById(R.id.txtAddWorkinghours).performClick();
		typeNumber(latestDialog(), R.id.npkWorkingtime, "7.5");
		latestDialog().findViewById(R.id.btnSave).performClick();
		assertEquals("Anna Berg|Polier|7.5 h", rows(list));
		longPressFirst(list, 0);
		assertEquals(7.5f, ((NumberPicker) latestDialog().findViewById(R.id.npkWorkingtime)).getValue(), 0f);
		typeNumber(latestDialog(), R.id.npkWorkingtime, "8");
		latestDialog().findViewById(R.id.btnSave).performClick();
		// The hours are shown as a float, so "8" is shown as "8.0 h".
		assertEquals("Anna Berg|Polier|8.0 h", rows(list));
		longPressFirst(list, 1);
		// After the delete the adapter is empty, which rows reports as "".
		assertEquals("", rows(list));
	}

	@Test
	public void materialAndEquipmentAddEditDelete() {
		storeReport(1);
		open(1);
		tab(2).performClick();
		ListView materials = root.findViewById(R.id.lstMaterial);
		root.findViewById(R.id.txtAddMaterial).performClick();
		AutoCompleteTextView name = latestDialog().findViewById(R.id.txtMaterialname);
		// Suggestions come from the material master list, but free text such as "Beton C25" is
		// accepted.
		assertEquals("Beton", name.getAdapter().getItem(0));
		name.setText("Beton C25");
		typeNumber(latestDialog(), R.id.npkAmount, "2.5");
		latestDialog().findViewById(R.id.btnSave).performClick();
		assertEquals("Beton C25|2.5 m³", rows(materials));
		longPressFirst(materials, 0);
		assertEquals("Beton C25", ((TextView) latestDialog().findViewById(R.id.txtMaterialname)).getText().toString());
		typeNumber(latestDialog(), R.id.npkAmount, "3");
		latestDialog().findViewById(R.id.btnSave).performClick();
		assertEquals("Beton C25|3.0 m³", rows(materials));
		longPressFirst(materials, 1);
		assertEquals(0, materials.getAdapter().getCount());

		tab(3).performClick();
		ListView machines = root.findViewById(R.id.lstMachinehours);
		root.findViewById(R.id.txtAddMachinehours).performClick();
		typeNumber(latestDialog(), R.id.npkMachinetime, "4");
		latestDialog().findViewById(R.id.btnSave).performClick();
		assertEquals("Bagger|4.0 h", rows(machines));
		longPressFirst(machines, 0);
		// When editing, the machine spinner is disabled, so only the time can change.
		assertFalse(latestDialog().findViewById(R.id.spnMachines).isEnabled());
		typeNumber(latestDialog(), R.id.npkMachinetime, "6.5");
		latestDialog().findViewById(R.id.btnSave).performClick();
		assertEquals("Bagger|6.5 h", rows(machines));
		longPressFirst(machines, 1);
		assertEquals(0, machines.getAdapter().getCount());
	}

	/** After a rotation the activity hosts a restored fragment; its entry menu must still open. */
	@Test
	public void recreatedDetailsStillOpenEntryMenu() {
		storeReport(1);
		// The entry is stored directly so the hours tab has a row to long-press after the
		// rotation.
		db.insertWorkinghours(new Workinghours(site, 1, employee, 1, 7.5f));
		open(1);
		// recreate destroys the activity and builds a new one from its saved state, so root has to
		// be read again.
		controller.recreate();
		root = controller.get().getWindow().getDecorView();
		tab(1).performClick();
		// The delete only takes effect if the restored fragment's menu still acts, which the empty
		// adapter then proves.
		longPressFirst((ListView) root.findViewById(R.id.lstWorkinghours), 1);
		assertEquals(0, ((ListView) root.findViewById(R.id.lstWorkinghours)).getAdapter().getCount());
	}
}
