/*
 * Robolectric tests of the photos tab in a report's details. They cover picking an image through
 * the chooser, its preview size and rotation, and storing it as a file plus a database row. They
 * also cover showing a photo fullscreen, editing its description, deleting it and the refusals on
 * a locked report. openPhotos builds the report through SQLiteAdapter and opens the details
 * activity; pick answers the chooser and waits for the photo dialog; stored reads the image rows
 * back. Decoding and saving finish later, off the main thread, so checks after a pick or save go
 * through waitFor, which idles the main looper until the expected state shows up.
 */
package io.bau.regiebericht.android.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import io.bau.regiebericht.android.R;
import io.bau.regiebericht.android.database.SQLiteAdapter;
import io.bau.regiebericht.android.model.AttachementImage;
import io.bau.regiebericht.android.model.Baustelle;
import io.bau.regiebericht.android.model.Regiebericht;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

	/**
	 * Report number used for the stored report, its images and its file names; this is separate
	 * from the tab index 4 used in openPhotos.
	 */
	private static final int REPORT = 4;
	/**
	 * One adapter, shared by openPhotos and stored, opened and closed around each use.
	 */
	private final SQLiteAdapter db = new SQLiteAdapter(RuntimeEnvironment.getApplication());
	/**
	 * Set by openPhotos; tearDown destroys it only when a test got that far.
	 */
	private ActivityController<RegieberichteDetailsActivity> controller;
	private Activity activity;
	private GridView grid;
	/**
	 * Id of the site that openPhotos inserted, needed together with REPORT to look up and name the
	 * images.
	 */
	private int site;

	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/** A saved report (optionally locked, with one stored 600x800 photo), its details opened on the photos tab. */
	private void openPhotos(boolean withPhoto, boolean locked) {
		db.openToWrite();
		// insert returns the new row id, cast to int because the extras and the image calls take
		// an int.
		site = (int) db.insert("Neubau Halle 3", "Stadtwerke Nord", "K-100", new Baustelle.StakeHolder[0]);
		Regiebericht r = new Regiebericht();
		r.setBaustellenId(site);
		r.setNum(REPORT);
		r.setWeather("sonnig");
		db.insertWork(r);
		if (withPhoto)
			db.insertImage(site, REPORT, "Baugrube Nord", Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888));
		db.setRegieberichtLock(site, REPORT, locked);
		db.close();
		// extras as pro.RegieberichtActivity passes them for a tapped report
		Intent i = new Intent(RuntimeEnvironment.getApplication(), RegieberichteDetailsActivity.class)
				.putExtra("id", site).putExtra("new", false).putExtra("rid", REPORT);
		controller = Robolectric.buildActivity(RegieberichteDetailsActivity.class, i).setup();
		activity = controller.get();
		((TabHost) activity.findViewById(R.id.tbhRegiebericht)).getTabWidget().getChildTabViewAt(4).performClick();
		ShadowLooper.idleMainLooper();
		grid = activity.findViewById(R.id.grdPhotos);
	}

	/** Idles the main looper until the condition holds (the app's AsyncTasks run on a background thread). */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds, pass before the final assert fails the
		// test.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	private static File image(String name, int w, int h, Bitmap.CompressFormat format) throws Exception {
		// Written to the app's cache directory, so the file can be read through a file Uri.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Quality 90 only matters for JPEG; PNG is lossless and ignores it.
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(format, 90, out);
		}
		return f;
	}

	/** A 1600x1200 JPEG whose EXIF orientation asks for a turn by 90 degrees. */
	private static File turnedJpeg(String name) throws Exception {
		// Stored 1600 wide and 1200 high; with the EXIF turn, a reader should treat it as 1200 by
		// 1600.
		File jpg = image(name, 1600, 1200, Bitmap.CompressFormat.JPEG);
		ExifInterface exif = new ExifInterface(jpg.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		return jpg;
	}

	/** Taps add photo, returns the Uri from the chooser and waits for the photo dialog (the last dialog). */
	private Dialog pick(File file) throws Exception {
		return pick(Uri.fromFile(file));
	}

	private Dialog pick(Uri uri) throws Exception {
		activity.findViewById(R.id.txtAddPhoto).performClick();
		// Adding a photo starts a chooser for result; the checks pin its content: a gallery pick
		// of any image type, plus camera capture as the first extra choice.
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The dialog showing before the result arrives, so waitFor can tell when a new one has
		// appeared.
		Dialog before = ShadowDialog.getLatestDialog();
		// The result is answered against the chooser intent and carries the picked Uri as its
		// data.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
		// the progress dialog gives way to the photo dialog, or closes alone when the image can't be read
		waitFor(() -> ShadowDialog.getLatestDialog() != before && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
		// Returns the photo dialog, or the closed progress dialog when reading failed.
		return ShadowDialog.getLatestDialog();
	}

	private static String size(ImageView view) {
		Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// Width first, then height: a bitmap half the size of 1600x1200 gives "800x600".
		return b.getWidth() + "x" + b.getHeight();
	}

	private void longPress(int position, int menuItem) {
		// A real row view is built for the position and passed to the listener.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(position, null, grid), position, 0);
		ShadowLooper.idleMainLooper();
		// Menu items as the tests use them: 0 shows the photo fullscreen, 1 edits it and 2 deletes
		// it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(menuItem);
		ShadowLooper.idleMainLooper();
	}

	private List<AttachementImage> stored() {
		// Opens the shared adapter for each read and closes it again, so it is not left open
		// between reads.
		db.openToRead();
		List<AttachementImage> images = db.getImages(site, REPORT);
		db.close();
		return images;
	}

	@Test
	public void addPhotoShowsItInGridThenDelete() throws Exception {
		openPhotos(false, false);
		Dialog d = pick(image("pick.jpg", 1600, 1200, Bitmap.CompressFormat.JPEG));
		assertEquals("Foto hinzufügen", ((TextView) d.findViewById(R.id.txtTobparLabel)).getText().toString());
		// 1600x1200 is scaled until its longer side is 800: halving both sides gives 800x600.
		assertEquals("800x600", size(d.findViewById(R.id.imgImagePreview)));
		// One rotation swaps the sides, which is why the grid then shows 600x800.
		d.findViewById(R.id.btnRotate).performClick();
		((EditText) d.findViewById(R.id.txtImageDesc)).setText("Baugrube Nord");
		d.findViewById(R.id.btnSave).performClick();
		// The save finishes later, so the grid gains its row only then.
		waitFor(() -> grid.getAdapter().getCount() == 1);

		assertEquals("600x800", size(grid.getAdapter().getView(0, null, grid).findViewById(R.id.image)));
		AttachementImage img = stored().get(0);
		assertEquals("Baugrube Nord", img.getDescription());
		File png = new File(img.getFullPath());
		// The file is a PNG under external storage, named from the image id, the site id and
		// REPORT, joined by underscores.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "bau.io/" + img.getId() + "_" + site + "_" + REPORT + ".png"), png);
		assertTrue(png.exists());

		// Item 2 deletes both the database row and the file.
		longPress(0, 2);
		assertEquals(0, grid.getAdapter().getCount());
		assertFalse(png.exists());
		assertTrue(stored().isEmpty());
	}

	@Test
	public void pickedImageTurnedByExifAndScaledToLongerSide800() throws Exception {
		openPhotos(false, false);
		Dialog d = pick(turnedJpeg("exif.jpg"));
		// Turned by the EXIF tag, 1600x1200 becomes 1200x1600, then scaled by 800/1600 to 600x800.
		assertEquals("600x800", size(d.findViewById(R.id.imgImagePreview)));
		// Dismissed so that the next pick can detect a new latest dialog.
		d.dismiss();
		// an image within 800 pixels keeps its size
		d = pick(image("small.png", 400, 300, Bitmap.CompressFormat.PNG));
		// At 400x300 the longer side is already within 800, so the size stays unchanged.
		assertEquals("400x300", size(d.findViewById(R.id.imgImagePreview)));
		d.dismiss();
	}

	/** The system picker's media document Uri is read through the media store row of its id. */
	@Test
	public void mediaDocumentPickResolvedThroughMediaStore() throws Exception {
		openPhotos(false, false);
		File jpg = turnedJpeg("doc.jpg");
		// A fake media store provider: every query returns a cursor with the requested columns. It
		// holds the JPEG's path only for the image table queried by _id with argument 77, the id
		// the document Uri below carries.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor rows = new MatrixCursor(projection);
				if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) && "_id=?".equals(selection) && args[0].equals("77"))
					rows.addRow(new Object[] { jpg.getPath() });
				return rows;
			}

			@Override
			public boolean onCreate() { return true; }
			@Override
			public String getType(Uri uri) { return null; }
			@Override
			public Uri insert(Uri uri, ContentValues values) { return null; }
			@Override
			public int delete(Uri uri, String selection, String[] args) { return 0; }
			@Override
			public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		});
		Uri document = Uri.parse("content://com.android.providers.media.documents/document/image%3A77");
		// Opening the document Uri as a stream also yields the JPEG bytes; a missing file fails
		// the test.
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(document, () -> {
			try {
				return new FileInputStream(jpg);
			} catch (FileNotFoundException e) {
				throw new AssertionError(e);
			}
		});
		Dialog d = pick(document);
		// The Uri resolves to the same turned JPEG, so the preview is again 600x800.
		assertEquals("600x800", size(d.findViewById(R.id.imgImagePreview)));
		((EditText) d.findViewById(R.id.txtImageDesc)).setText("Baugrube Ost");
		d.findViewById(R.id.btnSave).performClick();
		waitFor(() -> grid.getAdapter().getCount() == 1);
		// The stored photo's file exists after a save from a document Uri.
		assertTrue(new File(stored().get(0).getFullPath()).exists());
	}

	@Test
	public void unreadablePickShowsErrorToast() throws Exception {
		openPhotos(false, false);
		// This file is never written, so reading the picked Uri fails.
		Dialog d = pick(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.jpg"));
		// The latest dialog is the progress dialog, closed again, and no photo dialog followed it.
		assertFalse(d.isShowing());
		assertEquals("Es ist ein Fehler aufgetreten.", ShadowToast.getTextOfLatestToast());
		// After the failure, nothing is shown in the grid.
		assertEquals(0, grid.getAdapter().getCount());
	}

	@Test
	public void undecodablePickShowsErrorToast() throws Exception {
		openPhotos(false, false);
		File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.jpg");
		// A readable file whose bytes are text, not image data.
		java.nio.file.Files.write(text.toPath(), "kein Bild".getBytes());
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no bitmap from such data
		Dialog d = pick(text);
		assertFalse(d.isShowing());
		assertEquals("Es ist ein Fehler aufgetreten.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapShowsFullscreenAndEditKeepsFileName() throws Exception {
		// the launcher configures the image loader, as on every start of the app
		Robolectric.buildActivity(BaustellenActivity.class).setup().pause().stop().destroy();
		openPhotos(true, false);
		String path = stored().get(0).getFullPath();

		// A tap on a grid item starts the fullscreen viewer, which is checked by its component
		// class.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Intent full = shadowOf(activity).getNextStartedActivity();
		assertEquals(FullscreenImageActivity.class.getName(), full.getComponent().getClassName());
		ActivityController<FullscreenImageActivity> fc = Robolectric.buildActivity(FullscreenImageActivity.class, full).setup();
		ImageView picture = fc.get().findViewById(R.id.imgFullscreen);
		// The viewer loads the picture asynchronously; until it is loaded, the ImageView holds no
		// BitmapDrawable.
		waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
		assertEquals("600x800", size(picture));
		assertEquals("Baugrube Nord", ((TextView) fc.get().findViewById(R.id.lblFullscreenImageDescription)).getText().toString());
		fc.pause().stop().destroy();

		longPress(0, 0);
		// Item 0 of the long-press menu also opens the viewer, passing the file path as an extra.
		assertEquals(path, shadowOf(activity).getNextStartedActivity().getStringExtra(FullscreenImageActivity.FULLSCREEN_IMAGE_EXTRA));

		longPress(0, 1);
		// The edit dialog appears after a load that is not on the main thread; it is recognised by
		// its description field.
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txtImageDesc) != null);
		Dialog d = ShadowDialog.getLatestDialog();
		EditText desc = d.findViewById(R.id.txtImageDesc);
		assertEquals("Baugrube Nord", desc.getText().toString());
		assertEquals("600x800", size(d.findViewById(R.id.imgImagePreview)));
		// The stored 600x800 picture, turned once, shows as 800x600 in the grid after saving.
		d.findViewById(R.id.btnRotate).performClick();
		desc.setText("Baugrube Süd");
		d.findViewById(R.id.btnSave).performClick();
		waitFor(() -> !d.isShowing());

		AttachementImage img = stored().get(0);
		// Editing keeps the stored path; only the description and the picture change.
		assertEquals(path, img.getFullPath());
		assertEquals("Baugrube Süd", img.getDescription());
		assertEquals("800x600", size(grid.getAdapter().getView(0, null, grid).findViewById(R.id.image)));
	}

	@Test
	public void lockedReportRefusesEditAndDelete() {
		openPhotos(true, true);
		longPress(0, 1);
		longPress(0, 2);
		// Both the edit and the delete attempt show a toast, and the latest one reads as the lock
		// message.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("Der Bericht ist gesperrt.", ShadowToast.getTextOfLatestToast());
		// The photo stays in the grid, and its file stays on disk.
		assertEquals(1, grid.getAdapter().getCount());
		assertTrue(new File(stored().get(0).getFullPath()).exists());
	}
}
