/*
 * Checks how SQLiteAdapter numbers reports per site, how hours, material and equipment entries are
 * keyed by site and report number, what deleting a report removes, and when a report's PDF counts
 * as outdated. The adapter runs on the Robolectric application. The setup opens it for writing and
 * seeds two sites plus one qualification, employee, unit and machine, whose ids the helpers reuse;
 * it is closed after each test. report() creates a report, and entries() adds one row of each
 * entry kind, so counts() reads "1 1 1" for a report that got entries() once.
 */
package io.bau.regiebericht.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import io.bau.regiebericht.android.model.Baustelle;
import io.bau.regiebericht.android.model.Machinehours;
import io.bau.regiebericht.android.model.Material;
import io.bau.regiebericht.android.model.Regiebericht;
import io.bau.regiebericht.android.model.Workinghours;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the reports and their entries rest on: numbering, keys, deletion, outdated PDF. */
@RunWith(RobolectricTestRunner.class)
public class ReportRulesTest {

	/**
	 * One adapter per test instance, since JUnit builds a new instance for each test; open() must
	 * run before any query.
	 */
	private final SQLiteAdapter db = new SQLiteAdapter(RuntimeEnvironment.getApplication());
	/**
	 * Row ids returned by the inserts in open(), narrowed from long to int because the adapter's
	 * lookups take int.
	 */
	private int siteA, siteB, employee, qualification, unit, machine;

	@Before
	public void open() {
		db.openToWrite();
		siteA = (int) db.insert("Halle 3", "Stadtwerke", "K-1", new Baustelle.StakeHolder[0]);
		siteB = (int) db.insert("Brücke", "Land", "K-2", new Baustelle.StakeHolder[0]);
		qualification = (int) db.insertQualification("Polier");
		employee = (int) db.insertEmployee("Anna Berg", qualification, "");
		unit = (int) db.insertUnit("m³");
		machine = (int) db.insertMachine("Bagger");
	}

	@After
	public void close() {
		db.close();
	}

	/**
	 * Only site and number are set, which is all these rules need.
	 */
	private void report(int site, int num) {
		Regiebericht rb = new Regiebericht();
		rb.setBaustellenId(site);
		rb.setNum(num);
		db.insertWork(rb);
	}

	/** Adds one entry of each kind, hours / amount = the report number. */
	private void entries(int site, int num) {
		db.insertWorkinghours(new Workinghours(site, num, employee, qualification, num));
		db.insertMaterial(new Material(site, num, "Beton", unit, num));
		db.insertMachinehours(new Machinehours(site, num, machine, num));
	}

	/** Entry counts of a report: hours, material, equipment. */
	private String counts(int site, int num) {
		// The "h" argument is the unit text that the hours query appends, as the hours column
		// reading "2.0 h" below shows.
		return db.getWorkingHours(site, num, "h").getCount() + " " + db.getMaterials(site, num).getCount() + " "
				+ db.getMachineHours(site, num, "h").getCount();
	}

	/**
	 * The cursor must not be empty; column 0 is what these tests pass on as the entry id to the
	 * update and delete calls.
	 */
	private static int firstId(Cursor c) {
		c.moveToFirst();
		return c.getInt(0);
	}

	@Test
	public void nextReportNumberIsHighestOfTheSitePlusOne() {
		// With no report on site A yet, numbering starts at 1.
		assertEquals(1, db.getNextWorkId(siteA));
		report(siteA, 1);
		report(siteA, 2);
		report(siteA, 5);
		report(siteB, 9);
		// Gaps don't matter: site A holds 1, 2 and 5, so its next number is 5 + 1 = 6, and site
		// B's 9 yields 10 without touching site A's count.
		assertEquals(6, db.getNextWorkId(siteA));
		assertEquals(10, db.getNextWorkId(siteB));
	}

	@Test
	public void entriesAreKeyedBySiteAndReportNumber() {
		report(siteA, 1);
		report(siteA, 2);
		report(siteB, 1);
		entries(siteA, 1);
		entries(siteA, 2);
		// Adding the same entries twice to report 2 gives two rows of each kind, not one merged
		// row.
		entries(siteA, 2);
		entries(siteB, 1);
		assertEquals("1 1 1", counts(siteA, 1));
		assertEquals("2 2 2", counts(siteA, 2));
		assertEquals("1 1 1", counts(siteB, 1));
		Cursor hours = db.getWorkingHours(siteA, 2, "h");
		hours.moveToFirst();
		// entries() passes the report number as the hours, so report 2's row shows 2f as "2.0 h".
		assertEquals("2.0 h", hours.getString(hours.getColumnIndex("hours")));
	}

	@Test
	public void deleteWorkRemovesOnlyThatReportWithItsEntries() {
		report(siteA, 1);
		report(siteA, 2);
		report(siteB, 1);
		entries(siteA, 1);
		entries(siteA, 2);
		entries(siteB, 1);
		// Only site A's report 1 goes: site B's report 1 has the same number but keeps its report
		// and entries.
		db.deleteWork(siteA, 1);
		assertEquals(1, db.getAllWorkings(siteA).getCount());
		assertEquals("0 0 0", counts(siteA, 1));
		assertEquals("1 1 1", counts(siteA, 2));
		assertEquals("1 1 1", counts(siteB, 1));
	}

	@Test
	public void everyChangeMarksOnlyItsReportsPdfOutdated() {
		report(siteA, 1);
		report(siteA, 2);
		assertTrue(db.pdfNeedsToBeCreated(siteA, 1)); // a new report has none yet
		entries(siteA, 1);
		// The ids of the single entry of each kind are taken before any change, so the update and
		// delete steps can target them.
		int hours = firstId(db.getWorkingHours(siteA, 1, "h"));
		int material = firstId(db.getMaterials(siteA, 1));
		int machineEntry = firstId(db.getMachineHours(siteA, 1, "h"));
		// The updates of the three entries come before the deletes of the same ids, so each update
		// still finds its row.
		Runnable[] changes = {
			() -> db.insertWorkinghours(new Workinghours(siteA, 1, employee, qualification, 1f)),
			() -> db.insertMaterial(new Material(siteA, 1, "Sand", unit, 1f)),
			() -> db.insertMachinehours(new Machinehours(siteA, 1, machine, 1f)),
			() -> db.updateWorkinghourTime(siteA, 1, hours, 9f),
			() -> db.updateMaterial(siteA, 1, material, "Kies", unit, 3f),
			() -> db.updateMachinehour(siteA, 1, machineEntry, 2f),
			() -> db.deleteWorkinghour(hours),
			() -> db.deleteMaterial(material),
			() -> db.deleteMachinehour(machineEntry),
			() -> { Regiebericht rb = new Regiebericht(); rb.setBaustellenId(siteA); rb.setNum(1); db.updateWork(rb); },
		};
		for (Runnable change : changes) {
			// Both PDFs are marked created again before each change. Each step therefore starts up
			// to date, and the last check shows that a change to report 1 leaves report 2's PDF
			// current.
			db.createPdf(siteA, 1);
			db.createPdf(siteA, 2);
			assertFalse(db.pdfNeedsToBeCreated(siteA, 1));
			change.run();
			assertTrue(db.pdfNeedsToBeCreated(siteA, 1));
			assertFalse(db.pdfNeedsToBeCreated(siteA, 2));
		}
	}
}
