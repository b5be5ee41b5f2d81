/*
 * Checks SQLiteAdapter's image storage against a real bau.io folder on external storage. A stored
 * picture is written as PNG under a name made of its key and the two numbers it was inserted with.
 * It is listed back with path, id and description in insertion order. When the folder cannot be
 * created, the row is still inserted but getImages leaves it out.
 */
package io.bau.regiebericht.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import io.bau.regiebericht.android.model.AttachementImage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageRulesTest {

	private final SQLiteAdapter db = new SQLiteAdapter(RuntimeEnvironment.getApplication());
	private final File folder = new File(Environment.getExternalStorageDirectory(), "bau.io");

	@Before
	public void open() {
		db.openToWrite();
	}

	@After
	public void close() {
		db.close();
	}

	private static Bitmap picture() {
		return Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void photoStoredAsPngNamedKeySiteReport() throws Exception {
		db.insertImage(3, 2, "erste", picture());
		// The second insert for 3 and 2, so it is the second entry getImages returns.
		long key = db.insertImage(3, 2, "Baugrube Nord", picture());

		// For example, key 7 would give 7_3_2.png.
		File png = new File(folder, key + "_3_2.png");
		// The first four bytes must start the PNG signature; ISO-8859-1 maps each byte to exactly
		// one char.
		assertEquals("\u0089PNG", new String(Files.readAllBytes(png.toPath()), 0, 4, StandardCharsets.ISO_8859_1));
		List<AttachementImage> images = db.getImages(3, 2);
		assertEquals(2, images.size());
		assertEquals(png.getPath(), images.get(1).getFullPath());
		assertEquals((int) key, images.get(1).getId());
		assertEquals("Baugrube Nord", images.get(1).getDescription());
	}

	@Test
	public void rowWithoutStoredFileLeftOut() throws Exception {
		// the image folder cannot be created: the picture is not saved, its row keeps no file name
		assertTrue(folder.getParentFile().mkdirs() || folder.getParentFile().isDirectory());
		// A plain file in the folder's place makes creating the folder fail.
		assertTrue(folder.createNewFile());
		long key = db.insertImage(3, 2, "Baugrube Nord", picture());

		// The row is still inserted and gets a key.
		assertTrue(key > 0);
		assertTrue(db.getImages(3, 2).isEmpty());
	}
}
