/*
 * Robolectric tests that drive the sites list screen and its add and edit form through their real
 * views, with rows seeded directly through SQLiteAdapter. Activities are launched via start(),
 * which records each controller so that destroyActivities can tear it down after the test. The
 * view helpers find views, lay out list rows, long-press rows and pick menu entries by their
 * visible title. After each click the main looper is idled, so posted work has run before the
 * asserts. When the list screen launches the form for a result, the form is started from the
 * intent that screen recorded, and returnResult hands the finished form's result back.
 */
package io.bau.regiebericht.android.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import io.bau.regiebericht.android.R;
import io.bau.regiebericht.android.database.SQLiteAdapter;
import io.bau.regiebericht.android.model.Baustelle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SitesTest {

	/**
	 * Each helper opens this adapter around its own reads or writes and closes it again, so no
	 * connection stays open while the activities use the database.
	 */
	private final SQLiteAdapter db = new SQLiteAdapter(RuntimeEnvironment.getApplication());
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	/** Also closes the managed cursors, which Robolectric's activity keeps to itself on destroy. */
	@After
	public void destroyActivities() {
		for (ActivityController<?> c : started) {
			c.pause().stop().destroy();
			for (Cursor cursor : shadowOf(c.get()).getManagedCursors())
				cursor.close();
		}
	}

	/**
	 * setup() takes the activity through create, start, resume and visible. Idling afterwards runs
	 * anything posted during startup before the caller inspects the views.
	 */
	private <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		started.add(c);
		ShadowLooper.idleMainLooper();
		return c.get();
	}

	/**
	 * Stores a site with a fixed client "Stadtwerke Nord", cost centre "K-100" and no
	 * stakeholders. The row id is narrowed to int because the tests compare it with the int ID
	 * extra.
	 */
	private int storeSite(String name) {
		db.openToWrite();
		int id = (int) db.insert(name, "Stadtwerke Nord", "K-100", new Baustelle.StakeHolder[0]);
		db.close();
		return id;
	}

	/**
	 * Resolves an Activity or Dialog to its decor view so that one findViewById call works on
	 * either. Any other object is cast to View, which lets a list row or an adapter view be passed
	 * directly.
	 */
	private static View root(Object screen) {
		return screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView()
				: screen instanceof Dialog ? ((Dialog) screen).getWindow().getDecorView() : (View) screen;
	}

	private static String text(Object screen, int id) {
		return ((TextView) root(screen).findViewById(id)).getText().toString();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * A ListView only creates child views once it is measured and laid out. A fixed 800 by 2000
	 * area gives room for the few rows these tests create. getChildAt counts visible children,
	 * which equals the adapter position while nothing is scrolled.
	 */
	private static View row(ListView list, int pos) {
		list.measure(800, 2000);
		list.layout(0, 0, 800, 2000);
		return list.getChildAt(pos);
	}

	/**
	 * Builds a fresh view for each adapter entry of the latest alert dialog and collects the texts
	 * shown in menu order.
	 */
	private static List<String> menuTitles() {
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			titles.add(((TextView) items.getAdapter().getView(i, null, items)).getText().toString());
		return titles;
	}

	/** Long-presses a row and picks a menu entry by its title. */
	private static void longPressAndPick(ListView list, int pos, int title) {
		row(list, pos).performLongClick();
		ShadowLooper.idleMainLooper();
		// The title must be one of the menu entries. Otherwise indexOf yields -1 and that index is
		// passed to clickOnItem.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(menuTitles().indexOf(string(title)));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Reads the resource id that the first row's check icon was created from, so tests can tell
	 * checkbox_on_background from checkbox_off_background.
	 */
	private static int checkIcon(ListView list) {
		return shadowOf(((ImageView) row(list, 0).findViewById(R.id.imgChecked)).getDrawable()).getCreatedFromResId();
	}

	/** Taps an entry of the open suggestion list. */
	private static void pickSuggestion(int pos) {
		// The suggestions are shown in a PopupWindow owned by the application shadow. Its content
		// view is the suggestion ListView, and performItemClick passes the row, position and id
		// the same way a real tap does.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView suggestions = (ListView) popup.getContentView();
		suggestions.performItemClick(row(suggestions, pos), pos, suggestions.getItemIdAtPosition(pos));
		ShadowLooper.idleMainLooper();
	}

	private void storeMasterData() {
		db.openToWrite();
		int polier = (int) db.insertQualification("Polier");
		int bauleiter = (int) db.insertQualification("Bauleiter");
		db.insertEmployee("Anna Auer", polier, "anna@bau.at");
		db.insertEmployee("Bernd Berger", bauleiter, "bernd@bau.at");
		db.close();
	}

	/**
	 * setText fires the field's text watchers. This is how the edit form can notice a change and
	 * reveal its save button.
	 */
	private static void type(Object screen, int id, String value) {
		((EditText) root(screen).findViewById(id)).setText(value);
	}

	/** Opens the stakeholder dialog of the form. */
	private static Dialog openStakeholderDialog(BaustelleHinzufuegen form) {
		form.findViewById(R.id.txtAddStakeholder).performClick();
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog();
	}

	private static void saveDialog(Dialog dialog) {
		// The dialog's save button sits inside its included top bar, so it is looked up through
		// incTopbar.
		dialog.findViewById(R.id.incTopbar).findViewById(R.id.btnSave).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Feeds the finished form's result back to the sites screen, which then resumes. */
	private void returnResult(ActivityController<BaustellenActivity> sites, Intent request, Activity form) {
		// The form must already have called finish. Its result code and intent are then delivered
		// to the sites screen, and resuming that screen lets the following asserts see the stored
		// row in its list.
		assertTrue(form.isFinishing());
		shadowOf(sites.get()).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		sites.resume();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Taps the add entry on a fresh sites screen, then starts the form from the intent recorded
	 * for the result.
	 */
	private BaustelleHinzufuegen openAddForm() {
		BaustellenActivity sites = start(BaustellenActivity.class, null);
		sites.findViewById(R.id.txtAdditem).performClick();
		return start(BaustelleHinzufuegen.class, shadowOf(sites).getNextStartedActivityForResult().intent);
	}

	@Test
	public void sitesListMenuViewsTogglesDoneAndDeletes() {
		int id = storeSite("Neubau Halle 3");
		BaustellenActivity sites = start(BaustellenActivity.class, null);
		ListView list = sites.findViewById(R.id.lstBaustellen);

		// A long-press opens a menu titled with the site name, offering view, mark as done, edit
		// and delete in that order.
		row(list, 0).performLongClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Neubau Halle 3", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		List<String> expected = new ArrayList<String>();
		for (int t : new int[] { R.string.VIEW, R.string.MARK_AS_DONE, R.string.EDIT, R.string.DELETE })
			expected.add(string(t));
		assertEquals(expected, menuTitles());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		assertEquals(android.R.drawable.checkbox_off_background, checkIcon(list));
		// Choosing mark as done twice toggles the icon from off to on and back to off.
		longPressAndPick(list, 0, R.string.MARK_AS_DONE);
		assertEquals(android.R.drawable.checkbox_on_background, checkIcon(list));
		longPressAndPick(list, 0, R.string.MARK_AS_DONE);
		assertEquals(android.R.drawable.checkbox_off_background, checkIcon(list));

		// A plain tap opens the report screen and passes the site id under the extra keyed by the
		// R.string.ID text.
		shadowOf(list).performItemClick(0);
		Intent reports = shadowOf(sites).getNextStartedActivity();
		assertEquals(RegieberichtActivity.class.getName(), reports.getComponent().getClassName());
		assertEquals(id, reports.getIntExtra(string(R.string.ID), -1));
		longPressAndPick(list, 0, R.string.VIEW);
		assertEquals(id, shadowOf(sites).getNextStartedActivity().getIntExtra(string(R.string.ID), -1));

		// Delete first asks for confirmation. The row count stays 1 until the positive button is
		// pressed.
		longPressAndPick(list, 0, R.string.DELETE);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.DELETE_QUESTION), shadowOf(confirm).getMessage().toString());
		assertEquals(1, list.getAdapter().getCount());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void addAndEditSiteWithStakeholders() {
		storeMasterData();
		// The controller is built here rather than through start() because the test must pause and
		// resume it itself. It is still added to started so it gets destroyed.
		ActivityController<BaustellenActivity> sites = Robolectric.buildActivity(BaustellenActivity.class).setup();
		started.add(sites);
		ListView list = sites.get().findViewById(R.id.lstBaustellen);

		sites.get().findViewById(R.id.txtAdditem).performClick();
		Intent request = shadowOf(sites.get()).getNextStartedActivityForResult().intent;
		// The list screen is paused before the form starts, the way it would be once the form
		// covers it.
		sites.pause();
		BaustelleHinzufuegen form = start(BaustelleHinzufuegen.class, request);
		assertEquals(string(R.string.ADD_CONSTRUCTION_PROJECT), text(form, R.id.txtTobparLabel));
		type(form, R.id.txtName, "Neubau Halle 3");
		type(form, R.id.txtKostenstelle, "K-100");
		type(form, R.id.txtAuftraggeber, "Stadtwerke Nord");

		Dialog dialog = openStakeholderDialog(form);
		AutoCompleteTextView name = dialog.findViewById(R.id.txtName);
		// Focusing the empty name field opens the suggestions with both stored employees.
		name.requestFocus();
		ShadowLooper.idleMainLooper();
		assertTrue(name.isPopupShowing());
		assertEquals(2, name.getAdapter().getCount());
		// Picking the second suggestion fills the name, mail and role fields from that employee
		// and their qualification.
		pickSuggestion(1);
		assertEquals("Bernd Berger", name.getText().toString());
		assertEquals("bernd@bau.at", text(dialog, R.id.txtMailAddress));
		assertEquals("Bauleiter", text(dialog, R.id.txtRole));
		saveDialog(dialog);
		assertFalse(dialog.isShowing());

		dialog = openStakeholderDialog(form);
		type(dialog, R.id.txtName, "Clara Nord");
		type(dialog, R.id.txtMailAddress, "clara@stadtwerke.de");
		type(dialog, R.id.txtRole, "Bauherr");
		saveDialog(dialog);

		ListView mails = form.findViewById(R.id.lstMail);
		assertEquals(2, mails.getAdapter().getCount());
		// Each stakeholder row shows "name (role)" above the mail address.
		View first = mails.getAdapter().getView(0, null, mails);
		assertEquals("Bernd Berger (Bauleiter)", text(first, android.R.id.text1));
		assertEquals("bernd@bau.at", text(first, android.R.id.text2));

		form.findViewById(R.id.btnSave).performClick();
		returnResult(sites, request, form);
		assertEquals(1, list.getAdapter().getCount());
		View site = row(list, 0);
		assertEquals("Neubau Halle 3", text(site, R.id.txtBaustellenName));
		assertEquals("Stadtwerke Nord", text(site, R.id.txtKunde));
		assertEquals("K-100", text(site, R.id.txtKosten));
		assertEquals(android.R.drawable.checkbox_off_background, checkIcon(list));

		// The form opened through edit shows the edit title and the stored values. Its save button
		// stays invisible until a field changes.
		longPressAndPick(list, 0, R.string.EDIT);
		request = shadowOf(sites.get()).getNextStartedActivityForResult().intent;
		sites.pause();
		form = start(BaustelleHinzufuegen.class, request);
		assertEquals(string(R.string.EDIT_CONSTRUCTION_SITE), text(form, R.id.txtTobparLabel));
		assertEquals("Neubau Halle 3", text(form, R.id.txtName));
		assertEquals("K-100", text(form, R.id.txtKostenstelle));
		View save = form.findViewById(R.id.btnSave);
		assertEquals(View.INVISIBLE, save.getVisibility());
		type(form, R.id.txtAuftraggeber, "Stadtwerke Süd");
		assertEquals(View.VISIBLE, save.getVisibility());

		mails = form.findViewById(R.id.lstMail);
		assertEquals(2, mails.getAdapter().getCount());
		// Deletes Bernd Berger, so only Clara Nord should remain in both the form and the stored
		// site.
		longPressAndPick(mails, 0, R.string.DELETE);
		assertEquals(1, mails.getAdapter().getCount());
		save.performClick();
		returnResult(sites, request, form);
		assertEquals("Stadtwerke Süd", text(row(list, 0), R.id.txtKunde));
		db.openToRead();
		// The list's item id at a position is used as the site id for the database lookup.
		Baustelle stored = db.getConstructionSite((int) list.getItemIdAtPosition(0));
		db.close();
		assertEquals("Stadtwerke Süd", stored.getClient());
		assertEquals(1, stored.getStakeholder().size());
		assertEquals("clara@stadtwerke.de", stored.getStakeholder().get(0)._mailAddress);
	}

	@Test
	public void pickingAFilteredSuggestionFillsThatEmployee() throws InterruptedException {
		storeMasterData();
		Dialog dialog = openStakeholderDialog(openAddForm());
		AutoCompleteTextView name = dialog.findViewById(R.id.txtName);
		name.requestFocus();
		name.setText("Ber");
		// Filtering finishes off the main thread, so the test polls up to 100 times with 20 ms
		// sleeps, about 2 s in all, until exactly one match for "Ber" remains.
		for (int i = 0; i < 100 && name.getAdapter().getCount() != 1; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(1, name.getAdapter().getCount());
		pickSuggestion(0);
		assertEquals("Bernd Berger", name.getText().toString());
		assertEquals("bernd@bau.at", text(dialog, R.id.txtMailAddress));
		assertEquals("Bauleiter", text(dialog, R.id.txtRole));
	}

	@Test
	public void stakeholderWithListedMailIsRefusedAndBlankMailAddsNothing() {
		BaustelleHinzufuegen form = openAddForm();
		Dialog dialog = openStakeholderDialog(form);
		// Saving with only a mail address entered is accepted and leaves one entry. The final
		// count of 1 depends on this.
		type(dialog, R.id.txtMailAddress, "anna@bau.at");
		saveDialog(dialog);

		dialog = openStakeholderDialog(form);
		type(dialog, R.id.txtName, "Anna Zwei");
		type(dialog, R.id.txtMailAddress, "anna@bau.at");
		// Reusing a mail address already in the list shows a toast and keeps the dialog open.
		saveDialog(dialog);
		assertEquals(string(R.string.MAIL_ALREADY_EXISTING), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		// A mail address of spaces is treated as blank. The dialog stays open and the list still
		// holds one entry.
		type(dialog, R.id.txtMailAddress, "  ");
		saveDialog(dialog);
		assertTrue(dialog.isShowing());
		assertEquals(1, ((ListView) form.findViewById(R.id.lstMail)).getAdapter().getCount());
	}

	@Test
	public void backAsksOnlyWithUnsavedChanges() {
		int id = storeSite("Neubau Halle 3");
		BaustellenActivity sites = start(BaustellenActivity.class, null);
		longPressAndPick((ListView) sites.findViewById(R.id.lstBaustellen), 0, R.string.EDIT);
		Intent edit = shadowOf(sites).getNextStartedActivityForResult().intent;
		assertEquals(id, edit.getIntExtra(string(R.string.ID), -1));

		BaustelleHinzufuegen form = start(BaustelleHinzufuegen.class, edit);
		// With nothing changed, back finishes the form at once without asking.
		form.onBackPressed();
		assertTrue(form.isFinishing());

		form = start(BaustelleHinzufuegen.class, edit);
		// After an edit, back shows a confirmation instead. The form only finishes once the
		// positive button is pressed.
		type(form, R.id.txtName, "Neubau Halle 4");
		form.onBackPressed();
		ShadowLooper.idleMainLooper();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.REALLY_WANT_TO_QUIT_WITHOUT_SAVING), shadowOf(ask).getMessage().toString());
		assertFalse(form.isFinishing());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(form.isFinishing());
	}
}
