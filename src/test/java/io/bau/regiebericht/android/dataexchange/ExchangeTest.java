/*
 * Round-trips data through the .bio exchange files: it exports one site and the master data, reads
 * the files back with DataImport, and stores the result with ImportedDataPersistor. Each test
 * starts a BaustellenActivity and seeds the database with text that needs XML escaping, then the
 * adapter is closed. The tasks get the activity and the adapter and report through callbacks that
 * the helpers capture. run() waits for a task and then drains the main looper, so results are in
 * place when a helper returns. dump() renders the stored state as text, so a restore can be
 * compared with the state before the export.
 */
package io.bau.regiebericht.android.dataexchange;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import io.bau.regiebericht.android.R;
import io.bau.regiebericht.android.database.SQLiteAdapter;
import io.bau.regiebericht.android.model.Baustelle;
import io.bau.regiebericht.android.model.Baustelle.StakeHolder;
import io.bau.regiebericht.android.model.Company;
import io.bau.regiebericht.android.model.Employee;
import io.bau.regiebericht.android.model.ReportSettings;
import io.bau.regiebericht.android.pro.BaustellenActivity;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {
	private ActivityController<BaustellenActivity> controller;
	private BaustellenActivity activity;
	private SQLiteAdapter db;
	private int site;

	/** What DataImport handed to its callback. */
	private static class Imported {
		/**
		 * Each field stays null until the import callback runs, which lets a test see that a
		 * failed read never called it.
		 */
		List<String> units, qualifications, materials, equipment;
		List<Employee> employees;
		Company company;
		List<Baustelle> sites;
		ReportSettings settings;
	}

	@Before
	public void seed() {
		// setup() drives the activity through create, start and resume; the tasks then use it as
		// their context.
		controller = Robolectric.buildActivity(BaustellenActivity.class).setup();
		activity = controller.get();
		db = new SQLiteAdapter(activity);
		db.openToWrite();
		// The name, client and cost center hold <, >, & and a CR LF pair, and the second
		// stakeholder has an empty name and role. This exercises the export's escaping and its
		// empty elements.
		site = (int) db.insert("Neubau Süd <2>", "Stadtwerke & Co", "K-100\r\nLos 2", new StakeHolder[] {
				new StakeHolder("Jörg Müller", "mueller@example.org", "Bauleiter"), new StakeHolder("", "amt@example.org", "") });
		db.insertUnit("m³");
		db.insertUnit("Stk");
		db.insertMaterial("Beton");
		int polier = (int) db.insertQualification("Polier");
		db.insertQualification("Maurer");
		db.insertMachine("Bagger");
		db.insertEmployee("Jörg", polier, "joerg@example.org");
		// Only the middle flag is true; the export shows it as ShowLogo 1 and the other two flags
		// as 0.
		db.updateReportSettings("Haftung \"nur\" für Schäden", false, true, false);
		// A blank 40×30 logo; dump() compares it by width only.
		db.updateCompanyInfo("Bau GmbH", "Hauptstr. 1\n12345 Ort", SQLiteAdapter.bitmapToByteArray(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		// Closed here; dump() opens and closes the adapter around its own reads.
		db.close();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	/**
	 * Waits up to 120 seconds for the background part, then runs what the task posted to the main
	 * looper, where the callbacks fire.
	 */
	private static <T extends AsyncTask<?, ?, ?>> void run(T task) throws Exception {
		task.get(120, SECONDS);
		ShadowLooper.idleMainLooper();
	}

	private File exportSite() throws Exception {
		// A one-element array, so the lambda can hand the file out.
		File[] result = new File[1];
		run(new ConstructionSiteExport(activity, db, site, f -> result[0] = f).execute());
		return result[0];
	}

	private File exportMasterData() throws Exception {
		File[] result = new File[1];
		run(new MasterDataExport(activity, db, f -> result[0] = f).execute());
		return result[0];
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private Imported importFile(Uri uri) throws Exception {
		Imported in = new Imported();
		run(new DataImport(activity, db, uri, (units, qualifications, materials, equipment, employees, company, sites, settings) -> {
			in.units = units; in.qualifications = qualifications; in.materials = materials; in.equipment = equipment;
			in.employees = employees; in.company = company; in.sites = sites; in.settings = settings;
		}).execute());
		return in;
	}

	/** Stores every section, all selected, keyed in the order the sites list offers them. */
	private void persist(Imported in) throws Exception {
		// Position i in this array becomes key i of the mapping, in the section order the sites
		// list offers.
		int[] keys = { R.string.UNITS_ID, R.string.QUALIFICATION_ID, R.string.MATERIAL_ID, R.string.EQUIPMENT_ID, R.string.EMPLOYEES_ID,
				R.string.CONSTRUCTION_SITE_ID, R.string.COMPANY_ID, R.string.SETTINGS_ID };
		Map<Integer, String> mapping = new HashMap<>();
		for (int i = 0; i < keys.length; i++) {
			mapping.put(i, activity.getString(keys[i]));
		}
		boolean[] saved = new boolean[1];
		// Eight flags, one per section and all true, so every imported section is stored.
		run(new ImportedDataPersistor(activity, db, in.units, in.qualifications, in.materials, in.equipment, in.employees, in.sites, in.company,
				new boolean[] { true, true, true, true, true, true, true, true }, mapping, in.settings, () -> saved[0] = true).execute());
		assertTrue(saved[0]);
	}

	/** The stored master data and sites as text, one line per row, without ids. */
	private String dump() {
		db.openToRead();
		StringBuilder out = new StringBuilder();
		for (Cursor c : new Cursor[] { db.getAllUnits(), db.getAllMaterials(), db.getAllQualifications(), db.getAllMachines(),
				db.getAllEmployees(), db.getAllConstructionSites() }) {
			for (boolean row = c.moveToFirst(); row; row = c.moveToNext()) {
				for (int col = 1; col < c.getColumnCount(); col++) {
					// Column 0 and any column whose name starts with "_" are left out, so rows
					// that a restore writes under new keys still compare equal.
					if (!c.getColumnName(col).startsWith("_")) {
						out.append(c.getString(col)).append('|');
					}
				}
				out.append('\n');
			}
			c.close();
		}
		Cursor sites = db.getAllConstructionSites();
		for (boolean row = sites.moveToFirst(); row; row = sites.moveToNext()) {
			for (StakeHolder sh : db.getConstructionSite(sites.getInt(0)).getStakeholder()) {
				out.append(sh._name).append('|').append(sh._mailAddress).append('|').append(sh._role).append('\n');
			}
		}
		sites.close();
		ReportSettings s = db.getReportSettings();
		out.append(s.getDisclaimer()).append(s.isShowAddress()).append(s.isShowLogo()).append(s.isShowWeatherInformation()).append('\n');
		Company company = db.getCompanyInfo();
		// The logo is compared by its width, 40 after seeding.
		out.append(company.getName()).append('|').append(company.getAddress()).append('|').append(company.getLogo().getWidth());
		db.close();
		return out.toString();
	}

	@Test
	public void siteExportWritesSiteWithStakeholders() throws Exception {
		File file = exportSite();
		// CS_, then eight digits, an underscore and six digits, then .bio.
		assertTrue(file.getName(), file.getName().matches("CS_\\d{8}_\\d{6}\\.bio"));
		String xml = read(file);
		// Element text has <, > and & escaped and the CR LF pair written as &#13;&#10;, while the
		// lines of the file itself end in CR LF. The empty name and role still get open and close
		// tags.
		assertTrue(xml, xml.contains("<ConstructionSite>\r\n<Name>Neubau Süd &lt;2&gt;</Name>\r\n<Client>Stadtwerke &amp; Co</Client>\r\n"
				+ "<CostCenter>K-100&#13;&#10;Los 2</CostCenter>\r\n<StakeHolders>\r\n"
				+ "<StakeHolder>\r\n<Name>Jörg Müller</Name>\r\n<Mail>mueller@example.org</Mail>\r\n<Role>Bauleiter</Role>\r\n</StakeHolder>\r\n"
				+ "<StakeHolder>\r\n<Name></Name>\r\n<Mail>amt@example.org</Mail>\r\n<Role></Role>\r\n</StakeHolder>\r\n</StakeHolders>"));
	}

	@Test
	public void masterDataExportWritesAllSections() throws Exception {
		File file = exportMasterData();
		assertTrue(file.getName(), file.getName().matches("MD_\\d{8}_\\d{6}\\.bio"));
		String xml = read(file);
		// Units and qualifications come out in a different order than they were inserted: Stk
		// before m³ and Maurer before Polier. The disclaimer's quotes become &quot; and the
		// address's line break becomes &#10;.
		for (String part : new String[] { "<Units>\r\n<Unit>Stk</Unit>\r\n<Unit>m³</Unit>\r\n</Units>", "<Materials>\r\n<Material>Beton</Material>\r\n",
				"<Qualifications>\r\n<Qualification>Maurer</Qualification>\r\n<Qualification>Polier</Qualification>\r\n</Qualifications>",
				"<Equipments>\r\n<Equipment>Bagger</Equipment>\r\n",
				"<Employee>\r\n<Name>Jörg</Name>\r\n<Mail>joerg@example.org</Mail>\r\n<Qualification>Polier</Qualification>\r\n</Employee>",
				"<Settings>\r\n<ShowWeather>0</ShowWeather>\r\n<ShowLogo>1</ShowLogo>\r\n<ShowCompanyAddress>0</ShowCompanyAddress>\r\n"
						+ "<Disclaimer>Haftung &quot;nur&quot; für Schäden</Disclaimer>",
				"<Company>\r\n<Name>Bau GmbH</Name>\r\n<Address>Hauptstr. 1&#10;12345 Ort</Address>\r\n<Logo>iVBOR" }) {
			assertTrue(part + " in\n" + xml, xml.contains(part));
		}
	}

	@Test
	public void openingABioFileInTheSitesListIsGated() throws Exception {
		// A VIEW intent on an exported master data file, as another app would send it.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(exportMasterData()));
		ActivityController<BaustellenActivity> gated = Robolectric.buildActivity(BaustellenActivity.class, view).setup();
		ShadowLooper.idleMainLooper();
		// The sites list declines the file with the FUNCTION_NOT_AVAILABLE toast instead of
		// importing it.
		assertEquals(activity.getString(R.string.FUNCTION_NOT_AVAILABLE), ShadowToast.getTextOfLatestToast());
		gated.pause().stop().destroy();
	}

	@Test
	public void exportedFilesRestoreAnEmptyDatabaseOnce() throws Exception {
		// Both files are exported before the database is deleted, and the state is dumped for
		// comparison.
		Uri masterData = Uri.fromFile(exportMasterData()), siteFile = Uri.fromFile(exportSite());
		String before = dump();
		assertTrue(activity.deleteDatabase(SQLiteAdapter.MYDATABASE_NAME));
		// The second round imports into the database already restored, so an unchanged dump shows
		// that nothing is stored twice.
		for (int round = 0; round < 2; round++) {
			persist(importFile(masterData));
			persist(importFile(siteFile));
			assertEquals(before, dump());
		}
	}

	@Test
	public void importReadsContentUrisAndToastsOnUnreadableFiles() throws Exception {
		Uri content = Uri.parse("content://mail.attachments/1/export.bio");
		// The content URI is served from a site export through the shadow content resolver, so
		// DataImport reads a stream and not a file path.
		shadowOf(activity.getContentResolver()).registerInputStream(content, new FileInputStream(exportSite()));
		Imported in = importFile(content);
		assertEquals(1, in.sites.size());
		Baustelle site = in.sites.get(0);
		// The escaped characters and the CR LF pair come back as they were stored.
		assertEquals("Neubau Süd <2>|Stadtwerke & Co|K-100\r\nLos 2", site.getName() + "|" + site.getClient() + "|" + site.getCost());
		assertEquals("amt@example.org", site.getStakeHolderArray()[1]._mailAddress);
		// A site file carries no master data: its lists are empty, and its company and settings
		// are null.
		assertTrue(in.units.isEmpty() && in.employees.isEmpty());
		assertNull(in.company);
		assertNull(in.settings);

		File broken = File.createTempFile("broken", ".bio");
		// Truncated XML, in which the Unit element is never closed.
		Files.write(broken.toPath(), "<bauio><Units><Unit>m".getBytes(StandardCharsets.UTF_8));
		// The callback never runs, so units stay null, and the error toast is shown instead.
		assertNull(importFile(Uri.fromFile(broken)).units);
		assertEquals(activity.getString(R.string.AN_ERROR_OCCURED), ShadowToast.getTextOfLatestToast());
	}
}
