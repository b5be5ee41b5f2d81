/*
 * Robolectric tests of the master data screen, reached as a user reaches it, from the button on
 * the sites screen. They cover the company tab, the report settings and the list tabs for
 * machines, qualifications, materials and units. Each test types into fields, saves and switches
 * tabs, then reads the values back, either from a second opening of the screen or from
 * SQLiteAdapter through company() and settings(). The sites activity is created once per test and
 * reused by open(). Every controller is collected, so destroyAll tears it down and closes the
 * cursors it manages.
 */
package io.bau.regiebericht.android.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import io.bau.regiebericht.android.R;
import io.bau.regiebericht.android.database.SQLiteAdapter;
import io.bau.regiebericht.android.model.Company;
import io.bau.regiebericht.android.model.ReportSettings;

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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MasterDataTest {

	/**
	 * Tab indexes counted from zero; the list test also uses 4, 5 and 6 for qualifications,
	 * materials and units.
	 */
	private static final int SETTINGS = 1, EQUIPMENT = 3;
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();
	/**
	 * The sites screen, built on the first open() and reused, so every later opening starts from
	 * the same launcher.
	 */
	private BaustellenActivity sites;

	@After
	public void destroyAll() {
		for (ActivityController<?> c : controllers) {
			c.pause().stop().destroy();
			// Robolectric keeps the cursors of startManagingCursor to itself and does not close them
			for (Cursor cursor : shadowOf((Activity) c.get()).getManagedCursors())
				cursor.close();
		}
	}

	/** Opens the master data the way a user does: the control on the sites screen. */
	private StammdatenActivity open() {
		if (sites == null)
			sites = start(Robolectric.buildActivity(BaustellenActivity.class));
		// The button starts the master data screen for result; the intent is taken from the shadow
		// and used to build the real activity.
		sites.findViewById(R.id.btnStammdaten).performClick();
		Intent intent = shadowOf(sites).getNextStartedActivityForResult().intent;
		assertEquals(StammdatenActivity.class.getName(), intent.getComponent().getClassName());
		// A second open() builds a new master data activity, so the values it shows must come from
		// storage, not from the first instance's views.
		return start(Robolectric.buildActivity(StammdatenActivity.class, intent));
	}

	private <T extends Activity> T start(ActivityController<T> controller) {
		controllers.add(controller);
		controller.setup();
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void tab(StammdatenActivity a, int index) {
		a.getTabWidget().getChildTabViewAt(index).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void chooseMenuItem(int index) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Reads the txtName view of every row the adapter builds; rows on all four list tabs use this
	 * id.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtName))
					.getText().toString());
		return names;
	}

	private static void longPress(ListView list, int position) {
		// Calls the listener directly, with no view and the position passed again as the row id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void masterDataTabsSaveAndComeBack() {
		StammdatenActivity a = open();
		type(a, R.id.txtName, "Muster Bau GmbH");
		type(a, R.id.txtAddress, "Hauptstr. 1, 12345 Musterstadt");
		// Each tab is saved with its own save button before switching, so no unsaved-data question
		// comes up.
		click(a, R.id.btnSave);

		tab(a, SETTINGS);
		type(a, R.id.txtDisclaimer, "Alle Angaben ohne Gewähr.");
		((CheckBox) a.findViewById(R.id.showWeather)).performClick();
		// The weather box starts checked (see the defaults test), so the single click above turned
		// it off before this save.
		click(a, R.id.btnSave);

		tab(a, EQUIPMENT);
		type(a, R.id.txtMachineAdd, "Radlader");
		click(a, R.id.btnMachineAdd);
		type(a, R.id.txtMachineAdd, "Bagger");
		click(a, R.id.btnMachineAdd);
		// Entries come back sorted by name, not in the order they were added: the one added second
		// is shown first.
		assertEquals(List.of("Bagger", "Radlader"), names(a.findViewById(R.id.lstMachines)));

		StammdatenActivity again = open();
		assertEquals("Muster Bau GmbH", text(again, R.id.txtName));
		assertEquals("Hauptstr. 1, 12345 Musterstadt", text(again, R.id.txtAddress));
		tab(again, SETTINGS);
		assertEquals("Alle Angaben ohne Gewähr.", text(again, R.id.txtDisclaimer));
		// Only the clicked box changed; the logo and address boxes keep their default.
		assertFalse(((CheckBox) again.findViewById(R.id.showWeather)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.showLogo)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.showAddress)).isChecked());
		tab(again, EQUIPMENT);
		assertEquals(List.of("Bagger", "Radlader"), names(again.findViewById(R.id.lstMachines)));
	}

	private static Company company() {
		SQLiteAdapter db = new SQLiteAdapter(RuntimeEnvironment.getApplication()).openToRead();
		try {
			// finally closes the connection even when the getter throws; the returned object is
			// used after closing.
			return db.getCompanyInfo();
		} finally {
			db.close();
		}
	}

	private static ReportSettings settings() {
		SQLiteAdapter db = new SQLiteAdapter(RuntimeEnvironment.getApplication()).openToRead();
		try {
			return db.getReportSettings();
		} finally {
			db.close();
		}
	}

	/** An image in the media store, as the gallery returns it. */
	private static Uri galleryImage(Activity a) throws Exception {
		ContentValues image = new ContentValues();
		image.put(MediaStore.Images.Media.DISPLAY_NAME, "logo.png");
		image.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		// Inserting into the media store gives a content Uri and a row whose DATA column holds a
		// file path.
		Uri picked = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
		File file;
		try (Cursor c = a.getContentResolver().query(picked, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
			c.moveToFirst();
			file = new File(c.getString(0));
		}
		// The row only names a file; the folders and the image bytes are written here, so decoding
		// the picked Uri finds a real image.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// The image is 2000 by 1500 pixels, and the logo check below expects a width of 1000,
			// half of this.
			Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return picked;
	}

	@Test
	public void companyNeedsNameAndLogoIsPickedRemovedAndKept() throws Exception {
		StammdatenActivity a = open();
		// A name of only spaces is refused with a toast, and nothing is written.
		type(a, R.id.txtName, "  ");
		click(a, R.id.btnSave);
		assertEquals(a.getString(R.string.PLEASE_ENTER_COMPANY_NAME), ShadowToast.getTextOfLatestToast());
		// Before any save, the company record reads back with an empty name rather than null.
		assertEquals("", company().getName());

		Uri picked = galleryImage(a);
		click(a, R.id.txtAddLogo);
		Intent pick = shadowOf((Activity) a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Answers the pick request as the gallery would, with the image Uri as the result data.
		shadowOf((Activity) a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		ShadowLooper.idleMainLooper();
		ImageView logo = a.findViewById(R.id.imgLogo);
		assertEquals(View.VISIBLE, logo.getVisibility());
		// The add-logo text and the logo image take turns: while one is visible, the other is
		// gone.
		assertEquals(View.GONE, a.findViewById(R.id.txtAddLogo).getVisibility());
		// a photo is read subsampled to about the logo's size, not at full size
		assertEquals(1000, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());

		type(a, R.id.txtName, "Muster Bau GmbH");
		click(a, R.id.btnSave);
		assertNotNull(company().getLogo());

		StammdatenActivity again = open();
		logo = again.findViewById(R.id.imgLogo);
		assertEquals(View.VISIBLE, logo.getVisibility());
		// Long-pressing the logo opens a menu; item 1 removes the logo from the screen.
		logo.performLongClick();
		ShadowLooper.idleMainLooper();
		chooseMenuItem(1);
		assertEquals(View.GONE, logo.getVisibility());
		assertEquals(View.VISIBLE, again.findViewById(R.id.txtAddLogo).getVisibility());
		// The removal reaches storage only with this save, as the null logo afterwards shows.
		click(again, R.id.btnSave);
		assertNull(company().getLogo());
	}

	@Test
	public void settingsHaveDefaultsAndLeavingUnsavedTabsAsksToSave() {
		StammdatenActivity a = open();
		// The name is typed but not saved, so leaving the tab is caught.
		type(a, R.id.txtName, "Muster Bau GmbH");
		tab(a, SETTINGS);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.DATA_NOT_SAVED_SAVE_QUESTION), shadowOf(question).getMessage());
		// The positive button saves the company before the tab changes.
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Muster Bau GmbH", company().getName());

		// Fresh settings show the default disclaimer resource and all three boxes checked.
		assertEquals(a.getString(R.string.DISCLAIMER_WORK_REPORT), text(a, R.id.txtDisclaimer));
		for (int id : new int[] { R.id.showLogo, R.id.showWeather, R.id.showAddress })
			assertTrue(((CheckBox) a.findViewById(id)).isChecked());
		((CheckBox) a.findViewById(R.id.showLogo)).performClick();
		// An unsaved change on the settings tab brings up the same question when leaving for the
		// equipment tab.
		tab(a, EQUIPMENT);
		question = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(question.isShowing());
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(settings().isShowLogo());
	}

	@Test
	public void settingsSavedAfterRotationOnTheirTab() {
		open();
		// The controller added last by open() belongs to the master data screen, which recreate
		// needs.
		ActivityController<?> controller = controllers.get(controllers.size() - 1);
		tab((StammdatenActivity) controller.get(), SETTINGS);
		// recreate destroys the activity and builds a new one, as on rotation; get() then returns
		// the new instance, whose save below must still store the disclaimer.
		controller.recreate();
		StammdatenActivity a = (StammdatenActivity) controller.get();
		type(a, R.id.txtDisclaimer, "Ohne Gewähr.");
		click(a, R.id.btnSave);
		assertEquals("Ohne Gewähr.", settings().getDisclaimer());
	}

	@Test
	public void listTabsAddNonBlankSortedAndDeleteByLongPress() {
		StammdatenActivity a = open();
		int[][] tabs = { // tab, text field, add button, list
				{ EQUIPMENT, R.id.txtMachineAdd, R.id.btnMachineAdd, R.id.lstMachines },
				{ 4, R.id.txtQualificationAdd, R.id.btnQualificationAdd, R.id.lstQualifications },
				{ 5, R.id.txtMaterialAdd, R.id.btnMaterialAdd, R.id.lstMaterials },
				{ 6, R.id.txtUnitAdd, R.id.btnUnitAdd, R.id.lstUnits } };
		for (int[] t : tabs) {
			tab(a, t[0]);
			// The blank entry in the middle is ignored, so each list ends up with two entries.
			for (String text : new String[] { "Radlader", "   ", "Bagger" }) {
				type(a, t[1], text);
				click(a, t[2]);
			}
			ListView list = a.findViewById(t[3]);
			assertEquals(List.of("Bagger", "Radlader"), names(list));
			// Long-presses the first row, the one sorted first, and chooses item 0 to delete it.
			longPress(list, 0);
			chooseMenuItem(0);
			assertEquals(List.of("Radlader"), names(list));
		}
	}
}
