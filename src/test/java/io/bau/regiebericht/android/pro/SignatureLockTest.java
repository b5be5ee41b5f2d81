/*
 * Tests the signature pad and report locking. The first test stores one report with a
 * working-hours entry and opens its PDF tab. It signs as client and as company through
 * SignatureActivity and checks that each signature reaches the PDF page and that the lock dialog
 * shows after the second one. After locking it checks that controls are disabled, entry edits are
 * refused, and the PDF is not rewritten when company data changes. The second test checks pixels
 * of the returned signature bitmap. Native graphics mode makes drawing produce real pixels.
 */
package io.bau.regiebericht.android.pro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lowagie.text.pdf.PdfReader;

import io.bau.regiebericht.android.R;
import io.bau.regiebericht.android.database.SQLiteAdapter;
import io.bau.regiebericht.android.model.Baustelle;
import io.bau.regiebericht.android.model.Regiebericht;
import io.bau.regiebericht.android.model.Workinghours;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Client and company sign on the pad, the PDF shows both, and the report gets locked. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureLockTest {

	/**
	 * The down time is 0 and the meta state 0; recycle returns the event to the pool after
	 * dispatch.
	 */
	private static void touch(View pad, int action, long time, float x, float y) {
		MotionEvent e = MotionEvent.obtain(0, time, action, x, y, 0);
		pad.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Starts the pad, shows its first frame and draws a stroke through (20,20), (120,60), (200,60). */
	private static ActivityController<SignatureActivity> padWithStroke(Intent start) {
		ActivityController<SignatureActivity> c = Robolectric.buildActivity(SignatureActivity.class, start).setup();
		View pad = c.get().findViewById(R.id.signatureView);
		// the frame the screen shows before a finger can touch it
		pad.draw(new Canvas(Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888)));
		touch(pad, MotionEvent.ACTION_DOWN, 0, 20, 20);
		touch(pad, MotionEvent.ACTION_MOVE, 40, 120, 60);
		touch(pad, MotionEvent.ACTION_UP, 80, 200, 60);
		return c;
	}

	/** Saves the pad; returns the result it hands back with code 200. */
	private static Intent save(ActivityController<SignatureActivity> c) {
		SignatureActivity a = c.get();
		a.findViewById(R.id.btnSaveSignature).performClick();
		// The pad finishes itself with result code 200, the same code the details activity
		// receives through receiveResult below.
		assertTrue(a.isFinishing());
		assertEquals(200, shadowOf(a).getResultCode());
		c.pause().stop().destroy();
		// The shadow keeps the result intent after the activity is destroyed.
		return shadowOf(a).getResultIntent();
	}

	private static Bitmap signature(Intent result) {
		// The "signature" extra holds encoded image bytes, decoded back into a bitmap.
		byte[] bytes = result.getByteArrayExtra("signature");
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	private static String pageContent(File pdf) throws Exception {
		PdfReader reader = new PdfReader(pdf.getPath());
		// ISO-8859-1 maps each byte to one char, so binary content survives and ASCII operators
		// can be searched for.
		String content = new String(reader.getPageContent(1), "ISO-8859-1");
		reader.close();
		return content;
	}

	@Test
	public void clientAndCompanySignThenTheReportIsLocked() throws Exception {
		// Runs AsyncTasks on the calling thread, so work such as writing the PDF finishes within
		// the click that starts it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A separate adapter stores the fixtures and is closed before the activity opens; it is
		// reopened later to change company data.
		SQLiteAdapter db = new SQLiteAdapter(RuntimeEnvironment.getApplication());
		db.openToWrite();
		int q = (int) db.insertQualification("Maurer");
		int e = (int) db.insertEmployee("Max Muster", q, "");
		int site = (int) db.insert("Halle 3", "Stadtwerke", "K-100", new Baustelle.StakeHolder[0]);
		Regiebericht rb = new Regiebericht();
		rb.setBaustellenId(site);
		rb.setNum(1);
		rb.setDate("01.02.2024");
		rb.setDescription("Wand");
		rb.setDangerText("");
		rb.setDisposedFrom("");
		rb.setLocation("");
		rb.setWeather("sonnig");
		db.insertWork(rb);
		db.insertWorkinghours(new Workinghours(site, 1, e, q, 7.5f));
		db.close();

		Intent i = new Intent(RuntimeEnvironment.getApplication(), RegieberichteDetailsActivity.class)
				.putExtra("id", site).putExtra("new", false).putExtra("rid", 1);
		ActivityController<RegieberichteDetailsActivity> c = Robolectric.buildActivity(RegieberichteDetailsActivity.class, i).setup();
		ShadowLooper.idleMainLooper();
		RegieberichteDetailsActivity a = c.get();
		TabWidget tabs = a.findViewById(android.R.id.tabs);
		// Tab 5 shows the report's PDF, and txtPathTo shows the file's path.
		tabs.getChildTabViewAt(5).performClick();
		ShadowLooper.idleMainLooper();
		File pdf = new File(((TextView) a.findViewById(R.id.txtPathTo)).getText().toString());
		// " 50 cm" is common to both expected placements, so it must be absent before anyone
		// signs.
		assertFalse(pageContent(pdf).contains(" 50 cm"));

		// the client's signature goes to the left foot of the page, the company's to the right
		String[] place = { " 53 50 cm", " 447 50 cm" };
		// Same order as place, so the k-th control's signature is looked for at the k-th
		// placement.
		int[] controls = { R.id.txtAddClientSign, R.id.txtAddCompanySign };
		for (int k = 0; k < 2; k++) {
			a.findViewById(controls[k]).performClick();
			ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
			assertEquals(SignatureActivity.class.getName(), started.intent.getComponent().getClassName());
			// The pad is run against the very intent the details activity started, and its result
			// is fed back with code 200.
			shadowOf(a).receiveResult(started.intent, 200, save(padWithStroke(started.intent)));
			ShadowLooper.idleMainLooper();
			assertTrue(place[k], pageContent(pdf).contains(place[k]));
			// the lock dialog comes only once both have signed
			AlertDialog lock = ShadowAlertDialog.getLatestAlertDialog();
			// The latest dialog is titled "Bericht sperren" only after the second signature (k
			// equal to 1).
			assertEquals(k == 1, "Bericht sperren".equals(String.valueOf(shadowOf(lock).getTitle())));
		}
		AlertDialog lock = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button confirms the lock.
		lock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The resource entry name is the failure message, so a control left enabled is named.
		for (int id : new int[] { R.id.txtAddClientSign, R.id.txtAddCompanySign, R.id.txtAddWorkinghours,
				R.id.txtAddMaterial, R.id.txtAddMachinehours, R.id.txtAddPhoto, R.id.txtDescription, R.id.txtDate })
			assertFalse(a.getResources().getResourceEntryName(id), a.findViewById(id).isEnabled());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.btnCancel).getVisibility());

		tabs.getChildTabViewAt(1).performClick();
		ListView hours = a.findViewById(R.id.lstWorkinghours);
		// Item 0 is edit and item 1 delete; both must be refused with the same toast, reset so
		// each iteration reads its own.
		for (int item = 0; item < 2; item++) { // edit, delete
			hours.getOnItemLongClickListener().onItemLongClick(hours, hours.getChildAt(0), 0, hours.getItemIdAtPosition(0));
			ShadowLooper.idleMainLooper();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
			assertEquals("Der Bericht ist gesperrt.", ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
		// The entry survives the refused delete.
		assertEquals(1, hours.getAdapter().getCount());

		// changed master data marks every PDF outdated, but a locked report's PDF stays
		pdf.setLastModified(1000);
		// A modification time of 1000 ms serves as a marker; any rewrite of the file would change
		// it.
		db.openToWrite();
		db.updateCompanyInfo("Bau GmbH", "", new byte[0]);
		db.close();
		tabs.getChildTabViewAt(5).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1000, pdf.lastModified());
		c.pause().stop().destroy();
	}

	/**
	 * Strokes show as a dark red channel (below 100) and the background as a light one (above
	 * 200).
	 */
	private static int red(Bitmap b, int x, int y) {
		return Color.red(b.getPixel(x, y));
	}

	@Test
	public void strokesTapsAndResetEndInTheReturnedSignature() {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), SignatureActivity.class);
		ActivityController<SignatureActivity> c = padWithStroke(start);
		View pad = c.get().findViewById(R.id.signatureView);
		// A down and up at the same point and time is a tap, which must leave a dot.
		touch(pad, MotionEvent.ACTION_DOWN, 100, 250, 100);
		touch(pad, MotionEvent.ACTION_UP, 100, 250, 100);
		Bitmap signature = signature(save(c));
		// The returned bitmap has the pad's width.
		assertEquals(pad.getWidth(), signature.getWidth());
		assertTrue(red(signature, 70, 40) < 100);   // on the first segment
		assertTrue(red(signature, 160, 60) < 100);  // on the second segment
		assertTrue(red(signature, 250, 100) < 100); // the tap's dot
		assertTrue(red(signature, 70, 60) > 200);   // beside the stroke
		assertTrue(red(signature, 20, 150) > 200);

		// A new pad gets the same stroke and is then cleared, so the first segment's pixel must be
		// light again.
		c = padWithStroke(start);
		c.get().findViewById(R.id.btnClearCanvas).performClick();
		signature = signature(save(c));
		assertTrue(red(signature, 70, 40) > 200);
	}
}
