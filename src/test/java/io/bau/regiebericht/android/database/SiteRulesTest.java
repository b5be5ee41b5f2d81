/*
 * Checks construction-site rules in SQLiteAdapter: editing a site's fields and stakeholder list,
 * Java serialization of a loaded site, and the done flag with its effect on the order of the sites
 * list. Each test opens the adapter for writing first and closes it afterwards. mails() and
 * listed() turn stored data into plain strings, so the assertions compare whole lists.
 */
package io.bau.regiebericht.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import io.bau.regiebericht.android.model.Baustelle;
import io.bau.regiebericht.android.model.Baustelle.StakeHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SiteRulesTest {

	private final SQLiteAdapter db = new SQLiteAdapter(RuntimeEnvironment.getApplication());

	@Before
	public void open() {
		db.openToWrite();
	}

	@After
	public void close() {
		db.close();
	}

	/**
	 * Every stakeholder here gets the role "Polier"; only the name and the mail address vary.
	 */
	private static StakeHolder sh(String name, String mail) {
		return new StakeHolder(name, mail, "Polier");
	}

	/**
	 * Formats each stakeholder of the freshly loaded site as "name <mail>", in the order
	 * getStakeholder() returns them.
	 */
	private List<String> mails(int id) {
		List<String> result = new ArrayList<String>();
		for (StakeHolder s : db.getConstructionSite(id).getStakeholder())
			result.add(s._name + " <" + s._mailAddress + ">");
		return result;
	}

	@Test
	public void editConstructionZoneDeletesDroppedMailsAndAddsNewOnes() {
		int id = (int) db.insert("Halle", "Stadtwerke", "K-1",
				new StakeHolder[] { sh("Anna", "anna@bau.at"), sh("Bernd", "bernd@bau.at") });
		// A second site that has the same address as Anna, to show that editing the first site
		// leaves another site's stakeholders alone.
		int other = (int) db.insert("Brücke", "Land", "K-2", new StakeHolder[] { sh("Anna", "anna@bau.at") });

		// The edit drops Anna, keeps Bernd and adds Clara, and returns 1.
		assertEquals(1, db.editConstructionZone(id, "Halle 3", "Stadtwerke Nord", "K-100",
				new StakeHolder[] { sh("Bernd", "bernd@bau.at"), sh("Clara", "clara@bau.at") }));

		Baustelle site = db.getConstructionSite(id);
		assertEquals("Halle 3", site.getName());
		assertEquals("Stadtwerke Nord", site.getClient());
		assertEquals("K-100", site.getCost());
		assertEquals(List.of("Bernd <bernd@bau.at>", "Clara <clara@bau.at>"), mails(id));
		assertEquals(List.of("Anna <anna@bau.at>"), mails(other));

		// An empty array removes every remaining stakeholder of the site.
		db.editConstructionZone(id, "Halle 3", "Stadtwerke Nord", "K-100", new StakeHolder[0]);
		assertEquals(List.of(), mails(id));
	}

	@Test
	public void siteWithStakeholdersSerializes() throws Exception {
		int id = (int) db.insert("Halle", "Stadtwerke", "K-1", new StakeHolder[] { sh("Anna", "anna@bau.at") });
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Writes the loaded site, stakeholders included, through standard Java serialization; this
		// throws if any part of the object graph isn't serializable.
		new ObjectOutputStream(bytes).writeObject(db.getConstructionSite(id));

		Baustelle copy = (Baustelle) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("Halle", copy.getName());
		assertEquals("anna@bau.at", copy.getStakeHolderArray()[0]._mailAddress);
		assertEquals("Polier", copy.getStakeHolderArray()[0]._role);
	}

	@Test
	public void doneFlagTogglesAndDoneSitesListLast() {
		db.insert("Halle", "Stadtwerke", "K-1", new StakeHolder[0]);
		int second = (int) db.insert("Brücke", "Land", "K-2", new StakeHolder[0]);
		assertEquals(List.of("Brücke:0", "Halle:0"), listed());

		// Setting the flag on the second site returns 1 and moves it behind the open site.
		assertEquals(1, db.checkConstructionZoneDone(second, true));
		assertEquals(List.of("Halle:0", "Brücke:1"), listed());
		db.checkConstructionZoneDone(second, false);
		// After the reset only the flag is checked, not the position.
		assertTrue(listed().contains("Brücke:0"));
	}

	/** The sites list as "name:done" in its order. */
	private List<String> listed() {
		List<String> rows = new ArrayList<String>();
		Cursor c = db.getAllConstructionSites();
		while (c.moveToNext())
			rows.add(c.getString(1) + ":" + c.getInt(4));
		c.close();
		return rows;
	}
}
