/*
 * Robolectric tests of a site's reports list. Reports are opened by tapping the site in
 * BaustellenActivity or by starting RegieberichtActivity with the "id" extra. Each started intent
 * is read from the shadow and built into the next controller by hand. The tests cover listing and
 * adding a report, viewing and deleting one from its long-press menu (its working hours go with
 * it), and the two-pane layout on a wide screen. The database stays open through each test, so
 * hours can count working-hour rows directly.
 */
package io.bau.regiebericht.android.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.DateFormat;
import java.util.Date;

/** The reports of a site (pro.RegieberichtActivity with its pro.Regieberichte list). */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

	private final SQLiteAdapter db = new SQLiteAdapter(RuntimeEnvironment.getApplication());
	private int site;
	private int employee;

	@Before
	public void storeSite() {
		db.openToWrite();
		// No stakeholders are needed here.
		site = (int) db.insert("Neubau Halle 3", "Stadtwerke Nord", "K-100", new Baustelle.StakeHolder[0]);
		employee = (int) db.insertEmployee("Anna Berg", (int) db.insertQualification("Polier"), "");
	}

	@After
	public void closeDb() {
		db.close();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * The position is passed as both position and id. The assertion makes a menu that never opened
	 * stop the test here rather than at the click.
	 */
	private static void longPress(ListView list, int pos, int menuItem) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
		ShadowLooper.idleMainLooper();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(menu.isShowing());
		shadowOf(menu).clickOnItem(menuItem);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Number of working-hour rows stored for report num of the site.
	 */
	private int hours(int num) {
		return db.getWorkingHours(site, num, "h").getCount();
	}

	/**
	 * Stores only the description plus one 8-hour entry, so deleting a report can be checked
	 * through its hours.
	 */
	private void storeReport(int num, String description) {
		Regiebericht rb = new Regiebericht();
		rb.setBaustellenId(site);
		rb.setNum(num);
		rb.setDescription(description);
		db.insertWork(rb);
		db.insertWorkinghours(new Workinghours(site, num, employee, 1, 8f));
	}

	@Test
	public void tapOnSiteListsItsReportsAndAddsOne() {
		ActivityController<BaustellenActivity> sites = Robolectric.buildActivity(BaustellenActivity.class).setup();
		ListView siteList = sites.get().findViewById(R.id.lstBaustellen);
		// Tapping row 0 with the site's id starts the reports activity; its intent is taken from
		// the sites shadow below.
		siteList.performItemClick(null, 0, site);
		ActivityController<RegieberichtActivity> reports = Robolectric
				.buildActivity(RegieberichtActivity.class, shadowOf(sites.get()).getNextStartedActivity()).setup();
		View root = reports.get().getWindow().getDecorView();
		ListView list = root.findViewById(R.id.lstRegieberichte);
		assertEquals("Regieberichte", text(root, R.id.txtTobparLabel));
		// The site has no reports yet.
		assertEquals(0, list.getAdapter().getCount());

		root.findViewById(R.id.txtAddRegiebericht).performClick();
		Intent add = shadowOf(reports.get()).getNextStartedActivity();
		// The add control starts the details activity, checked by its component class.
		assertEquals(RegieberichteDetailsActivity.class.getName(), add.getComponent().getClassName());
		ActivityController<RegieberichteDetailsActivity> details = Robolectric
				.buildActivity(RegieberichteDetailsActivity.class, add).setup();
		((EditText) details.get().findViewById(R.id.txtDescription)).setText("Graben ausheben");
		details.get().findViewById(R.id.btnSave).performClick();
		// The details are closed and the list paused and resumed as when returning from them; the
		// looper is idled before the row is read.
		details.pause().stop().destroy();
		reports.pause().resume();
		ShadowLooper.idleMainLooper();

		View row = list.getAdapter().getView(0, null, list);
		// The row title is built from the report number.
		assertEquals("Regiebericht 1", text(row, R.id.lblWorkingName));
		assertEquals("Graben ausheben", text(row, R.id.lblDescription));
		assertEquals(DateFormat.getDateInstance().format(new Date()), text(row, R.id.lblDate));
		reports.pause().stop().destroy();
		sites.pause().stop().destroy();
	}

	@Test
	public void longPressViewsAndDeletesReport() {
		storeReport(1, "Graben ausheben");
		storeReport(2, "Graben verfüllen");
		Intent open = new Intent(RuntimeEnvironment.getApplication(), RegieberichtActivity.class).putExtra("id", site);
		ActivityController<RegieberichtActivity> reports = Robolectric.buildActivity(RegieberichtActivity.class, open).setup();
		ListView list = reports.get().findViewById(R.id.lstRegieberichte);

		// Menu item 0 on position 1 starts the details of report 2, built from the next started
		// intent.
		longPress(list, 1, 0);
		ActivityController<RegieberichteDetailsActivity> details = Robolectric.buildActivity(
				RegieberichteDetailsActivity.class, shadowOf(reports.get()).getNextStartedActivity()).setup();
		assertEquals("2", text(details.get().getWindow().getDecorView(), R.id.txtNumber));
		assertEquals("Graben verfüllen", text(details.get().getWindow().getDecorView(), R.id.txtDescription));
		details.pause().stop().destroy();

		// Menu item 1 on position 0 deletes report 1.
		longPress(list, 0, 1);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Regiebericht 2", text(list.getAdapter().getView(0, null, list), R.id.lblWorkingName));
		// Report 1's working hours are gone while report 2's remain.
		assertEquals(0, hours(1));
		assertEquals(1, hours(2));
		reports.pause().stop().destroy();
	}

	/** On a wide screen the details open beside the list; their entry menu must act on the report shown. */
	@Test
	@Config(qualifiers = "sw600dp-w1024dp-h768dp")
	public void twoPaneEntryMenuActsOnShownReport() {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), RegieberichtActivity.class).putExtra("id", site);
		ActivityController<RegieberichtActivity> reports = Robolectric.buildActivity(RegieberichtActivity.class, open).setup();
		View pane = reports.get().findViewById(R.id.details);
		// Creates two reports in the pane, saving each and adding one working-hours entry with the
		// dialog's defaults. The first report's menu is only opened and cancelled; for the second,
		// delete is chosen. One entry left for report 1 and none for report 2 shows the delete
		// acted on the report on screen.
		for (int num = 1; num <= 2; num++) {
			reports.get().findViewById(R.id.txtAddRegiebericht).performClick();
			ShadowLooper.idleMainLooper();
			pane.findViewById(R.id.btnSave).performClick();
			((TabHost) pane.findViewById(R.id.tbhRegiebericht)).getTabWidget().getChildTabViewAt(1).performClick();
			pane.findViewById(R.id.txtAddWorkinghours).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.btnSave).performClick();
			ListView entries = pane.findViewById(R.id.lstWorkinghours);
			if (num == 1) {
				entries.getOnItemLongClickListener().onItemLongClick(entries, null, 0, 0);
				assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
				ShadowAlertDialog.getLatestAlertDialog().cancel();
			} else {
				longPress(entries, 0, 1);
			}
		}
		assertEquals(1, hours(1));
		assertEquals(0, hours(2));
		reports.pause().stop().destroy();
	}
}
