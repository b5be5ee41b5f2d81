/*
 * Starts activities with Robolectric through start, which records each controller. After each
 * test, destroyAll takes each recorded activity through pause, stop and destroy and closes the
 * cursors it managed. The tests check three things. The sites list keeps a single managed cursor
 * across resumes. A logo returned as a file Uri shows up in the master-data screen. The
 * working-hours entry menu of a report still acts after the activity is recreated.
 */
package io.bau.regiebericht.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import io.bau.regiebericht.android.database.SQLiteAdapter;
import io.bau.regiebericht.android.model.Baustelle;
import io.bau.regiebericht.android.model.Regiebericht;
import io.bau.regiebericht.android.model.Workinghours;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The older screens of the top package, started directly since nothing routes to them. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@After
	public void destroyAll() {
		for (ActivityController<?> c : controllers) {
			c.pause().stop().destroy();
			// Managed cursors are closed after destroy so none stays open into the next test.
			for (Cursor cursor : shadowOf((Activity) c.get()).getManagedCursors())
				cursor.close();
		}
	}

	private <T extends Activity> ActivityController<T> start(ActivityController<T> controller) {
		controllers.add(controller);
		// setup runs create, start, post-create, resume and visible; idling the looper then runs
		// work those steps posted.
		controller.setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	@Test
	public void sitesListKeepsOneCursorAcrossResumes() {
		ActivityController<BaustellenActivity> sites = start(Robolectric.buildActivity(BaustellenActivity.class));
		// Two full pause and resume cycles; afterwards exactly one managed cursor must remain.
		sites.pause().resume();
		sites.pause().resume();
		assertEquals(1, shadowOf(sites.get()).getManagedCursors().size());
	}

	@Test
	public void logoPickedAsFileIsShown() throws Exception {
		StammdatenActivity a = start(Robolectric.buildActivity(StammdatenActivity.class)).get();
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "logo.png");
		try (OutputStream out = new FileOutputStream(file)) {
			// A real 40×20 PNG, so the picked file decodes to an image.
			Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		a.chooseImage(null);
		// chooseImage starts an activity for result; its intent is taken back and answered with
		// RESULT_OK and a file: Uri of the PNG.
		Intent pick = shadowOf((Activity) a).getNextStartedActivityForResult().intent;
		shadowOf((Activity) a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		ShadowLooper.idleMainLooper();
		// Once the image is taken, the logo view shows and the add-logo hint is gone.
		assertEquals(View.VISIBLE, a.findViewById(R.id.imgLogo).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.txtAddLogo).getVisibility());
	}

	/** After a rotation the activity hosts a restored fragment; its entry menu must still open. */
	@Test
	public void recreatedDetailsStillOpenEntryMenu() {
		// Seeds one site, report number 1 for it, a qualification and one working-hours entry of
		// 7.5 for a new employee, so the working-hours list starts with one row.
		SQLiteAdapter db = new SQLiteAdapter(RuntimeEnvironment.getApplication()).openToWrite();
		int site = (int) db.insert("Neubau Halle 3", "Stadtwerke Nord", "K-100", new Baustelle.StakeHolder[0]);
		Regiebericht rb = new Regiebericht();
		rb.setBaustellenId(site);
		rb.setNum(1);
		db.insertWork(rb);
		int qualification = (int) db.insertQualification("Polier");
		db.insertWorkinghours(new Workinghours(site, 1, (int) db.insertEmployee("Anna Berg", qualification, ""),
				qualification, 7.5f));
		db.close();
		// The extras open the existing report 1 of the seeded site rather than a new one.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), RegieberichteDetailsActivity.class)
				.putExtra("id", site).putExtra("new", false).putExtra("rid", 1);
		ActivityController<RegieberichteDetailsActivity> details = start(
				Robolectric.buildActivity(RegieberichteDetailsActivity.class, i));
		// Destroys and rebuilds the activity from saved state, as a rotation does.
		details.recreate();
		View root = details.get().getWindow().getDecorView();
		((TabHost) root.findViewById(R.id.tbhRegiebericht)).setCurrentTab(1);
		ListView list = root.findViewById(R.id.lstWorkinghours);
		// A long press on row 0 opens the entry menu; clicking item 1 of that dialog must leave
		// the list empty.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowLooper.idleMainLooper();
		assertEquals(0, list.getAdapter().getCount());
	}
}
