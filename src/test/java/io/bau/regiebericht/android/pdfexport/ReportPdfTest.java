/*
 * Drives a saved report's details screen under Robolectric with native graphics. The report tab
 * writes the report's PDF and shows its path, and the open, share and send buttons hand that file
 * to other apps. openReport() seeds one report with every kind of entry and a photo, then opens
 * the screen the way the reports list does. reportTab() returns the file named in the path field,
 * and the tests read it back with PdfReader to check page text, page count and embedded images.
 * Further tests cover when the PDF is rewritten, a failing export and the choice of mail
 * receivers.
 */
package io.bau.regiebericht.android.pdfexport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import io.bau.regiebericht.android.R;
import io.bau.regiebericht.android.database.SQLiteAdapter;
import io.bau.regiebericht.android.model.Baustelle;
import io.bau.regiebericht.android.model.Machinehours;
import io.bau.regiebericht.android.model.Material;
import io.bau.regiebericht.android.model.Regiebericht;
import io.bau.regiebericht.android.model.Workinghours;
import io.bau.regiebericht.android.pro.RegieberichteDetailsActivity;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The report tab of a saved report writes its PDF, which is opened, shared and mailed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportPdfTest {

	private ActivityController<RegieberichteDetailsActivity> controller;
	private RegieberichteDetailsActivity activity;
	private int site;

	/**
	 * Master data, a site with two stakeholders and its report 1 with hours, equipment, material
	 * and a photo; then the report's details screen as the reports list opens it.
	 */
	@Before
	public void openReport() {
		// the export task's background part runs right away, so the tests need no waiting
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		SQLiteAdapter db = new SQLiteAdapter(RuntimeEnvironment.getApplication());
		db.openToWrite();
		// A plain blue 40×20 logo, which becomes the first page's one image.
		Bitmap logo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		logo.eraseColor(Color.BLUE);
		db.updateCompanyInfo("Bau GmbH", "Hauptstr. 1", SQLiteAdapter.bitmapToByteArray(logo));
		// All three report setting flags are on, next to the disclaimer text.
		db.updateReportSettings("Haftung nur nach Vertrag", true, true, true);
		int q = (int) db.insertQualification("Maurer");
		int e = (int) db.insertEmployee("Max Muster", q, "");
		// Bert's role is a single blank.
		site = (int) db.insert("Halle 3", "Stadtwerke", "K-100", new Baustelle.StakeHolder[] {
				new Baustelle.StakeHolder("Anna", "anna@x.de", "Bauleiter"),
				new Baustelle.StakeHolder("Bert", "bert@x.de", " ") });
		Regiebericht rb = new Regiebericht();
		rb.setBaustellenId(site);
		rb.setNum(1);
		rb.setDate("01.02.2024");
		rb.setDescription("Wand gemauert");
		rb.setDangerText("");
		rb.setDisposedFrom("Herr Meier");
		rb.setLocation("Nordflügel");
		rb.setWeather("sonnig");
		rb.setTemperature(21);
		db.insertWork(rb);
		db.insertWorkinghours(new Workinghours(site, 1, e, q, 7.5f));
		db.insertMachinehours(new Machinehours(site, 1, (int) db.insertMachine("Bagger"), 3f));
		db.insertMaterial(new Material(site, 1, "Beton", (int) db.insertUnit("m3"), 2.5f));
		Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		db.insertImage(site, 1, "Fundament", photo);
		db.close();

		// id is the site, rid the report number, and new=false marks an existing report, so the
		// screen loads report 1.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), RegieberichteDetailsActivity.class)
				.putExtra("id", site).putExtra("new", false).putExtra("rid", 1);
		controller = Robolectric.buildActivity(RegieberichteDetailsActivity.class, i).setup();
		ShadowLooper.idleMainLooper();
		activity = controller.get();
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
	}

	/** Taps the description tab, then the report tab; returns the PDF whose path it shows. */
	private File reportTab() {
		TabWidget tabs = activity.findViewById(android.R.id.tabs);
		tabs.getChildTabViewAt(0).performClick();
		tabs.getChildTabViewAt(5).performClick();
		ShadowLooper.idleMainLooper();
		// The File comes from the text alone and need not exist, as the failing-export test shows.
		return new File(((TextView) activity.findViewById(R.id.txtPathTo)).getText().toString());
	}

	private static String page(PdfReader reader, int page) throws Exception {
		return new PdfTextExtractor(reader).getTextFromPage(page);
	}

	private static int images(PdfReader reader, int page) {
		// The size of the page's XObject resource dictionary, which is the count of images and
		// other external objects the page draws.
		return reader.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT).size();
	}

	private AlertDialog tapSend() {
		activity.findViewById(R.id.btnSend).performClick();
		ShadowLooper.idleMainLooper();
		// The receiver dialog is the latest alert dialog after the tap.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses the receiver dialog's button; returns the mail intent inside the chooser it starts. */
	private Intent next(AlertDialog receivers) {
		receivers.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The mail intent travels inside the chooser as EXTRA_INTENT.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void reportTabWritesThePdfWhichIsOpenedSharedAndMailed() throws Exception {
		File pdf = reportTab();
		assertTrue(pdf.getPath(), pdf.isFile());
		// Written into a folder named bau.io.
		assertEquals("bau.io", pdf.getParentFile().getName());

		PdfReader reader = new PdfReader(pdf.getPath());
		assertEquals(2, reader.getNumberOfPages());
		// A4 height, within 0.1 point.
		assertEquals(PageSize.A4.getHeight(), reader.getPageSize(1).getHeight(), 0.1);
		String first = page(reader, 1);
		for (String shown : new String[] { "Regiebericht Nr. 1", "Bau GmbH", "Hauptstr. 1", "Baustelle: Halle 3",
				"Auftraggeber: Stadtwerke", "Kostenstelle: K-100", "Ort: Nordflügel", "Angeordnet von: Herr Meier",
				"Wetter: sonnig", "Temperatur (°C): 21", "7.5  Maurer, Max Muster", "3.0  Bagger", "2.5  m3 Beton",
				"Wand gemauert", "Haftung nur nach Vertrag", "01.02.2024" })
			assertTrue(shown + " in\n" + first, first.contains(shown));
		// the logo is the page's one image
		assertEquals(1, images(reader, 1));
		String second = page(reader, 2);
		assertTrue(second, second.contains("Anhang A") && second.contains("Fotos") && second.contains("Fundament"));
		// The photo page holds more images than the first page's single logo.
		assertTrue(images(reader, 2) > images(reader, 1));
		reader.close();

		// Open sends a VIEW intent for the file with the PDF MIME type; share sends a SEND intent
		// with the file as its stream.
		activity.findViewById(R.id.btnOpenPdf).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(pdf), view.getData());
		assertEquals("application/pdf", view.getType());
		activity.findViewById(R.id.btnSharePdf).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(pdf), share.getParcelableExtra(Intent.EXTRA_STREAM));

		AlertDialog receivers = tapSend();
		ListView rows = receivers.getListView();
		assertEquals(2, rows.getAdapter().getCount());
		// Rows read "name (role)".
		assertEquals("Anna (Bauleiter)", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.textPrimary)).getText().toString());
		// Bert's row also starts checked, so both addresses go out unless one is unchecked.
		assertTrue(((CheckedTextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.textSecondary)).isChecked());
		Intent mail = next(receivers);
		// Every checked address is followed by a semicolon, the last one included.
		assertEquals(Uri.parse("mailto:anna@x.de;bert@x.de;"), mail.getData());
		// The subject is the site name, then "Regiebericht Nr." directly followed by the number.
		assertEquals("Halle 3: Regiebericht Nr.1", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Uri.fromFile(pdf), mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void pdfIsRewrittenOnlyAfterAChangeAndALongDescriptionGetsAppendixA() throws Exception {
		File pdf = reportTab();
		// A marker timestamp, which a file that isn't rewritten keeps.
		assertTrue(pdf.setLastModified(1000));
		// Nothing has changed, so the second visit reuses the existing PDF.
		reportTab();
		assertEquals(1000, pdf.lastModified());

		StringBuilder longText = new StringBuilder();
		for (int i = 1; i <= 12; i++)
			longText.append("Zeile ").append(i).append(" der Leistungsbeschreibung\n");
		EditText description = activity.findViewById(R.id.txtDescription);
		description.setText(longText);
		// Saving the longer description marks the PDF outdated, so the next visit rewrites it.
		activity.findViewById(R.id.btnSave).performClick();
		reportTab();
		assertNotEquals(1000, pdf.lastModified());

		PdfReader reader = new PdfReader(pdf.getPath());
		// Twelve lines don't fit on the first page. Page 1 points to appendix A, the text moves to
		// page two, and the photos become appendix B on page three.
		assertEquals(3, reader.getNumberOfPages());
		assertTrue(page(reader, 1).contains("Siehe Anhang A"));
		String appendix = page(reader, 2);
		assertTrue(appendix, appendix.contains("Anhang A") && appendix.contains("Zeile 12 der Leistungsbeschreibung"));
		String photos = page(reader, 3);
		assertTrue(photos, photos.contains("Anhang B") && photos.contains("Fundament"));
		reader.close();
	}

	@Test(timeout = 60000)
	public void aSlashInTheSiteNameAndABlankDisclaimerStillGiveThePdf() throws Exception {
		SQLiteAdapter db = new SQLiteAdapter(activity);
		db.openToWrite();
		// A slash in the site name, and a disclaimer made only of blanks and a line break.
		db.editConstructionZone(site, "Halle 3/4", "Stadtwerke", "K-100", new Baustelle.StakeHolder[0]);
		db.updateReportSettings(" \n ", true, true, true);
		db.close();
		// the export runs on a thread of its own here, so that a hang ends in the timeout
		ShadowPausedAsyncTask.overrideExecutor(r -> new Thread(r).start());
		TextView path = activity.findViewById(R.id.txtPathTo);
		// Taps once, then polls every 50 ms while draining the main looper until the path field
		// gets text; the 60-second timeout ends the test if it never does.
		for (reportTab(); path.length() == 0; ShadowLooper.idleMainLooper())
			Thread.sleep(50);
		File pdf = new File(path.getText().toString());
		assertTrue(pdf.getPath(), pdf.isFile());
		assertEquals("bau.io", pdf.getParentFile().getName());
	}

	@Test
	public void aPdfThatFailsIsNotKeptAndIsWrittenOnceItsPhotoIsBack() throws Exception {
		SQLiteAdapter db = new SQLiteAdapter(activity);
		db.openToRead();
		// Moving the photo file aside leaves the export without its image.
		File photo = new File(db.getImages(site, 1).get(0).getFullPath()), aside = new File(photo.getPath() + ".x");
		assertTrue(photo.renameTo(aside));
		File pdf = reportTab();
		// The failed PDF is not left behind, and the report still counts as outdated.
		assertFalse(pdf.exists());
		assertTrue(db.pdfNeedsToBeCreated(site, 1));
		db.close();
		assertTrue(aside.renameTo(photo));
		// With the photo back, the next visit writes the PDF with it.
		reportTab();
		PdfReader reader = new PdfReader(pdf.getPath());
		assertTrue(page(reader, 2).contains("Fundament"));
		reader.close();
	}

	@Test
	public void onlyCheckedReceiversAreMailedAndOpeningWithoutViewerToasts() {
		reportTab();
		AlertDialog receivers = tapSend();
		// Tapping Bert's row unchecks it, which leaves only Anna.
		shadowOf(receivers).clickOnItem(1);
		assertEquals(Uri.parse("mailto:anna@x.de;"), next(receivers).getData());

		// No activity resolves any more, so opening the PDF finds no viewer.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		activity.findViewById(R.id.btnOpenPdf).performClick();
		assertEquals("Keine App zum Anzeigen von PDF-Dateien gefunden.", ShadowToast.getTextOfLatestToast());
	}
}
