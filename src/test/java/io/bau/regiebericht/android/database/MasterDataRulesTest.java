/*
 * Checks SQLiteAdapter's master-data rules. Company info and report settings stay a single row
 * that each update overwrites. Deleting a qualification, machine or unit deactivates its row
 * instead of removing it. Employees are listed only with a qualification. rows counts a table
 * through a second read-only connection to the same database file, so its counts bypass the
 * adapter's queries; count and column close each cursor they read.
 */
package io.bau.regiebericht.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import io.bau.regiebericht.android.R;
import io.bau.regiebericht.android.model.Company;
import io.bau.regiebericht.android.model.ReportSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MasterDataRulesTest {

	private SQLiteAdapter db;

	@Before
	public void open() {
		db = new SQLiteAdapter(RuntimeEnvironment.getApplication()).openToWrite();
	}

	@After
	public void close() {
		db.close();
	}

	private long rows(String table) {
		// A separate connection reads the file directly, so the count includes rows the adapter's
		// lists filter out, such as deactivated ones.
		SQLiteDatabase raw = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath(SQLiteAdapter.MYDATABASE_NAME).getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		try {
			return DatabaseUtils.queryNumEntries(raw, table);
		} finally {
			raw.close();
		}
	}

	private static int count(Cursor c) {
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	private static String column(Cursor c, int row, String column) {
		try {
			// Fails the test instead of reading past the result when the row is missing.
			assertTrue(c.moveToPosition(row));
			return c.getString(c.getColumnIndexOrThrow(column));
		} finally {
			c.close();
		}
	}

	@Test
	public void companyAndReportSettingsKeepOneRow() {
		// Before any update: an empty company name, the default disclaimer and all three flags on.
		Company none = db.getCompanyInfo();
		assertEquals("", none.getName());
		ReportSettings defaults = db.getReportSettings();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.DISCLAIMER_WORK_REPORT),
				defaults.getDisclaimer());
		assertTrue(defaults.isShowLogo() && defaults.isShowWeatherInformation() && defaults.isShowAddress());

		// Two updates in a row, and the second overwrites the first.
		db.updateCompanyInfo("Alt GmbH", "Altweg 2", new byte[0]);
		db.updateCompanyInfo("Muster Bau GmbH", "Hauptstr. 1, 12345 Musterstadt", new byte[0]);
		assertEquals(1, rows(SQLiteAdapter.FIRMA_TABLE));
		assertEquals("Muster Bau GmbH", db.getCompanyInfo().getName());
		assertEquals("Hauptstr. 1, 12345 Musterstadt", db.getCompanyInfo().getAddress());

		db.updateReportSettings("Erster Text", true, true, true);
		// Only the first flag is true here, and only address stays on, so the first flag is
		// address and the other two turn off logo and weather.
		db.updateReportSettings("Zweiter Text", true, false, false);
		assertEquals(1, rows(SQLiteAdapter.REPORT_SETTINGS_TABLE));
		ReportSettings s = db.getReportSettings();
		assertEquals("Zweiter Text", s.getDisclaimer());
		assertTrue(s.isShowAddress());
		assertFalse(s.isShowLogo());
		assertFalse(s.isShowWeatherInformation());
	}

	@Test
	public void deleteOnlyDeactivatesTheRow() {
		int polier = (int) db.insertQualification("Polier");
		int bagger = (int) db.insertMachine("Bagger");
		int stueck = (int) db.insertUnit("Stück");
		db.insertEmployee("Max Maier", polier, "max@example.com");
		// Id -1 matches no row, so nothing changes and 0 is returned.
		assertEquals(0, db.deleteGeneral(SQLiteAdapter.GERAETE_TABLE, SQLiteAdapter.GERAETE_ID, -1));
		// Deleting a qualification still given to an employee succeeds and reports one row.
		assertEquals(1, db.deleteGeneral(SQLiteAdapter.QUALIFIKATIONEN_TABLE, SQLiteAdapter.QUALIFIKATIONEN_ID, polier));
		db.deleteGeneral(SQLiteAdapter.GERAETE_TABLE, SQLiteAdapter.GERAETE_ID, bagger);
		db.deleteGeneral(SQLiteAdapter.EINHEITEN_TABLE, SQLiteAdapter.EINHEITEN_ID, stueck);

		// The default lists hide deactivated rows; getAllQualifications(true) includes them and
		// shows FLAG_ACTIVE as "0".
		assertEquals(0, count(db.getAllQualifications()));
		assertEquals("0", column(db.getAllQualifications(true), 0, SQLiteAdapter.FLAG_ACTIVE));
		assertEquals(0, count(db.getAllMachines()));
		// The machine row is still in the table after its delete.
		assertEquals(1, rows(SQLiteAdapter.GERAETE_TABLE));
		assertEquals(0, count(db.getAllUnits()));
		// Asked with the unit's id, getAllUnits still returns the deactivated unit.
		assertEquals("Stück", column(db.getAllUnits(stueck), 0, SQLiteAdapter.CONTENT_NAME));
		// an employee keeps showing the qualification he was given before it was deleted
		assertEquals("Polier", column(db.getAllEmployees(), 0, "qualificationname"));
	}

	@Test
	public void employeeIsListedOnlyWithAQualification() {
		int polier = (int) db.insertQualification("Polier");
		// An employee given qualification -1 does not appear in getAllEmployees.
		db.insertEmployee("Ohne Qualifikation", -1, "");
		int max = (int) db.insertEmployee("Max Maier", polier, "max@example.com");
		assertEquals(1, count(db.getAllEmployees()));
		assertEquals("Max Maier", column(db.getAllEmployees(), 0, "employeename"));

		// Updating id -1 returns -1.
		assertEquals(-1, db.updateEmployee(-1, "Niemand", polier, ""));
		// Qualification -1 in an update keeps the employee's previous qualification, while the
		// mail changes.
		db.updateEmployee(max, "Max Maier", -1, "m.maier@example.com");
		assertEquals(polier, db.getEmployee(max).getQualificationId());
		assertEquals("m.maier@example.com", db.getEmployee(max).getMail());

		// Once deleted, the employee no longer appears in the list.
		db.deleteGeneral(SQLiteAdapter.MITARBEITER_TABLE, SQLiteAdapter.MITARBEITER_ID, max);
		assertEquals(0, count(db.getAllEmployees()));
	}
}
