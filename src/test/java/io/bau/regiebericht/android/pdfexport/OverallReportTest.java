/*
 * Checks a site's overall report in three groupings (sums, per commissioner, per report), written
 * as a PDF or in two CSV formats. seed() builds one site with three reports whose hours, equipment
 * and material overlap, so each grouping yields different sums; it adds two photos and a company
 * logo. export() runs an OverallReportExporter to completion and returns the file its callback
 * received. The PDF tests read page text with PdfReader, and the CSV tests read the raw bytes.
 * Tests set the default locale to fix the number format, and tearDown puts it back.
 */
package io.bau.regiebericht.android.pdfexport;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import io.bau.regiebericht.android.R;
import io.bau.regiebericht.android.database.SQLiteAdapter;
import io.bau.regiebericht.android.model.Baustelle;
import io.bau.regiebericht.android.model.Machinehours;
import io.bau.regiebericht.android.model.Material;
import io.bau.regiebericht.android.model.Regiebericht;
import io.bau.regiebericht.android.model.Workinghours;
import io.bau.regiebericht.android.pdfexport.OverallReportExporter.OverallReportFileType;
import io.bau.regiebericht.android.pdfexport.OverallReportExporter.OverallReportType;
import io.bau.regiebericht.android.pro.BaustellenActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OverallReportTest {
	private ActivityController<BaustellenActivity> controller;
	private SQLiteAdapter db;
	private int site;
	/**
	 * The default locale at construction, restored after each test because the tests change it.
	 */
	private final Locale locale = Locale.getDefault();

	/** Site with three reports: 1 and 3 commissioned by Huber, 2 by Meier. */
	@Before
	public void seed() {
		controller = Robolectric.buildActivity(BaustellenActivity.class).setup();
		db = new SQLiteAdapter(controller.get());
		db.openToWrite();
		site = (int) db.insert("Neubau Halle 3", "Stadtwerke \"Nord\"", "K-100; Los 2", new Baustelle.StakeHolder[0]);
		int polier = (int) db.insertQualification("Polier"), maurer = (int) db.insertQualification("Maurer");
		int anna = (int) db.insertEmployee("Anna", polier, ""), bernd = (int) db.insertEmployee("Bernd", maurer, "");
		int bagger = (int) db.insertMachine("Bagger"), kran = (int) db.insertMachine("Kran");
		int m3 = (int) db.insertUnit("m³"), t = (int) db.insertUnit("t");
		// Index 0 is unused, so by[nr] is the commissioner of report nr.
		String[] by = { null, "Huber", "Meier", "Huber" };
		for (int nr = 1; nr <= 3; nr++) {
			Regiebericht rb = new Regiebericht();
			rb.setBaustellenId(site);
			rb.setNum(nr);
			rb.setDisposedFrom(by[nr]);
			db.insertWork(rb);
		}
		db.insertWorkinghours(new Workinghours(site, 1, anna, polier, 8f));
		db.insertWorkinghours(new Workinghours(site, 1, bernd, maurer, 6.5f));
		db.insertWorkinghours(new Workinghours(site, 2, anna, polier, 4f));
		db.insertWorkinghours(new Workinghours(site, 3, bernd, maurer, 2f));
		db.insertMachinehours(new Machinehours(site, 1, bagger, 3f));
		db.insertMachinehours(new Machinehours(site, 2, bagger, 1.5f));
		db.insertMachinehours(new Machinehours(site, 3, kran, 2f));
		// Material rows are inserted out of report order, and the same material appears with two
		// units, m³ and t.
		db.insertMaterial(new Material(site, 1, "Beton", m3, 2.5f));
		db.insertMaterial(new Material(site, 3, "Beton", m3, 1f));
		db.insertMaterial(new Material(site, 2, "Beton", t, 4f));
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		db.insertImage(site, 1, "Aushub", photo);
		db.insertImage(site, 3, "Decke", photo);
		db.updateCompanyInfo("Bau GmbH", "Hauptstr. 1", SQLiteAdapter.bitmapToByteArray(photo));
		db.close();
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
		controller.pause().stop().destroy();
	}

	/**
	 * images decides whether a photo appendix is added.
	 */
	private File export(OverallReportType type, OverallReportFileType fileType, boolean images) throws Exception {
		File[] result = new File[1];
		// get() waits up to 120 seconds; idling the main looper afterwards lets the callback store
		// the file.
		new OverallReportExporter(controller.get(), db, site, type, fileType, images, f -> result[0] = f).execute().get(120, SECONDS);
		ShadowLooper.idleMainLooper();
		return result[0];
	}

	/**
	 * PdfReader numbers pages from 1, so array slot i holds page i + 1.
	 */
	private static String[] pdfPages(File file) throws Exception {
		PdfReader reader = new PdfReader(file.getPath());
		String[] pages = new String[reader.getNumberOfPages()];
		for (int i = 0; i < pages.length; i++) {
			pages[i] = new PdfTextExtractor(reader).getTextFromPage(i + 1);
		}
		reader.close();
		return pages;
	}

	private static String csv(File file) throws Exception {
		// Read as ISO-8859-1: the ³ and ä in the assertions match only if the exporter writes
		// Latin-1 bytes.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
	}

	private static void assertHas(String text, String... parts) {
		for (String part : parts) {
			assertTrue("missing " + part + " in\n" + text, text.contains(part));
		}
	}

	@Test
	public void sumReportPdfWithPhotos() throws Exception {
		Locale.setDefault(Locale.ENGLISH);
		File pdf = export(OverallReportType.SUM_REPORT, OverallReportFileType.PDF, true);
		// The name is GB_, then the site name with its spaces turned into underscores, then the
		// report type's label.
		assertEquals("GB_Neubau_Halle_3_Summenbericht.pdf", pdf.getName());
		String[] pages = pdfPages(pdf);
		assertEquals(2, pages.length);
		// Sums over all three reports: Anna 8 + 4 = 12.0 and Bernd 6.5 + 2 = 8.5, together 20.5.
		// Bagger 3 + 1.5 = 4.5 and Kran 2.0 give 6.5. Beton is summed per unit: 2.5 + 1 = 3.5 m³,
		// while the 4 t stay a line of their own.
		assertHas(pages[0], "Gesamtbericht Neubau Halle 3", "Bau GmbH", "Auftraggeber: Stadtwerke \"Nord\"", "Kostenstelle: K-100; Los 2",
				"Anna, Polier 12.0", "Bernd, Maurer 8.5", "Summe 20.5", "Bagger 4.5", "Kran 2.0", "Summe 6.5", "Beton m³ 3.5", "Beton t 4.0");
		// The photos land on page two as appendix A, with both captions.
		assertHas(pages[1], "Anhang A", "Fotos", "Aushub Decke");
	}

	@Test
	public void commissionerGroupsMergeTheirReports() throws Exception {
		Locale.setDefault(Locale.ENGLISH);
		File pdf = export(OverallReportType.GROUPED_BY_COMMISSIONER, OverallReportFileType.PDF, false);
		assertEquals("GB_Neubau_Halle_3_Nach_Anordnendem.pdf", pdf.getName());
		String all = String.join("", pdfPages(pdf));
		// Exported without images, so there is no photo appendix.
		assertFalse(all.contains("Fotos"));
		// Splitting at Meier's heading leaves Huber's group before it and Meier's after it, two
		// parts in all.
		String[] groups = all.split("Angeordnet von: Meier");
		assertEquals(2, groups.length);
		// Huber commissioned reports 1 and 3: Anna 8.0 and Bernd 6.5 + 2 = 8.5, sum 16.5; Bagger
		// 3.0 and Kran 2.0, sum 5.0; Beton 2.5 + 1 = 3.5 m³.
		assertHas(groups[0], "Angeordnet von: Huber", "Anna, Polier 8.0", "Bernd, Maurer 8.5", "Summe 16.5", "Bagger 3.0", "Kran 2.0",
				"Summe 5.0", "Beton m³ 3.5");
		assertFalse(groups[0].contains("Beton t"));
		// Meier's group is report 2 alone: Anna 4.0, Bagger 1.5 and the 4 t of Beton.
		assertHas(groups[1], "Anna, Polier 4.0", "Summe 4.0", "Bagger 1.5", "Summe 1.5", "Beton t 4.0");
		assertFalse(groups[1].contains("Bernd"));
	}

	@Test
	public void linuxCsvByReportUsesCommaAndEnglishNumbers() throws Exception {
		// German locale, yet this format writes decimal points and comma separators.
		Locale.setDefault(Locale.GERMANY);
		File file = export(OverallReportType.GROUPED_BY_WORK_REPORT, OverallReportFileType.CSV_LINUX, false);
		assertEquals("GB_Neubau_Halle_3_Nach_Regiebericht.csv", file.getName());
		// Splitting at each "Regiebericht Nr. n" line gives the site header plus one part per
		// report, four in all.
		String[] groups = csv(file).split("\"Regiebericht Nr. \\d\"\r\n");
		assertEquals(4, groups.length);
		// The client's double quotes become single quotes inside the quoted cell.
		assertHas(groups[0], "\"Baustelle\",\"Neubau Halle 3\"\r\n", "\"Auftraggeber\",\"Stadtwerke 'Nord'\"\r\n",
				"\"Kostenstelle\",\"K-100; Los 2\"\r\n");
		// Report 1 alone: 8 + 6.5 = 14.5 hours, and the equipment rows leave the middle cell
		// empty.
		assertHas(groups[1], "\"Polier\",\"Anna\",\"8.0\"\r\n", "\"Maurer\",\"Bernd\",\"6.5\"\r\n", "\"Summe\",,\"14.5\"\r\n",
				"\"Bagger\",,\"3.0\"\r\n", "\"Summe\",,\"3.0\"\r\n", "\"Beton\",\"m³\",\"2.5\"\r\n");
		assertHas(groups[2], "\"Polier\",\"Anna\",\"4.0\"\r\n", "\"Bagger\",,\"1.5\"\r\n", "\"Beton\",\"t\",\"4.0\"\r\n");
		assertHas(groups[3], "\"Maurer\",\"Bernd\",\"2.0\"\r\n", "\"Kran\",,\"2.0\"\r\n", "\"Beton\",\"m³\",\"1.0\"\r\n");
	}

	@Test
	public void csvSumUsesSemicolonAndLocaleNumbers() throws Exception {
		// With the German locale this CSV uses semicolons and decimal commas, such as 12,0 for
		// Anna.
		Locale.setDefault(Locale.GERMANY);
		File file = export(OverallReportType.SUM_REPORT, OverallReportFileType.CSV, false);
		assertEquals("GB_Neubau_Halle_3_Summenbericht.csv", file.getName());
		// The cost center's own semicolon stays inside its quoted cell.
		assertHas(csv(file), "\"Auftraggeber\";\"Stadtwerke 'Nord'\"\r\n", "\"Kostenstelle\";\"K-100; Los 2\"\r\n",
				"\"Qualifikation\";\"Name\";\"h\"\r\n", "\"Polier\";\"Anna\";\"12,0\"\r\n", "\"Maurer\";\"Bernd\";\"8,5\"\r\n",
				"\"Summe\";;\"20,5\"\r\n", "\"Geräte\";\r\n", "\"Bagger\";;\"4,5\"\r\n", "\"Summe\";;\"6,5\"\r\n",
				"\"Beton\";\"m³\";\"3,5\"\r\n", "\"Beton\";\"t\";\"4,0\"\r\n");
	}

	/** Behind the gate: the site menu's overall report dialog, whose view button finds no viewer for the PDF. */
	@Test
	public void viewWithoutViewerShowsToast() throws Exception {
		// overallReport is private, so it is called through reflection with the site id.
		Method overallReport = BaustellenActivity.class.getDeclaredMethod("overallReport", int.class);
		overallReport.setAccessible(true);
		overallReport.invoke(controller.get(), site);
		// Clicks btnSend in the dialog that overallReport just opened, which starts the export.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnSend).performClick();
		// the export runs in the background behind a progress dialog, then its result dialog opens
		for (int i = 0; i < 2000 && (ShadowAlertDialog.getLatestAlertDialog() == null
				|| ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); i++) {
			// The loop stops after at most 2000 rounds of 10 ms, about 20 seconds.
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		// With this flag, Robolectric makes starting an activity that nothing can handle throw, as
		// on a device without a PDF viewer.
		shadowOf(controller.get().getApplication()).checkActivities(true);
		// The neutral button of the result dialog is the view button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertEquals(controller.get().getString(R.string.NO_APPLICATION_AVAILABLE_FOR_PDF), ShadowToast.getTextOfLatestToast());
	}
}
