package io.bau.regiebericht.android.util;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileUtils {

	/**
	 * The file path behind a Uri: a file: Uri's own path, for a content: Uri the media store's
	 * DATA column, and the Uri's path where the provider has no such column.
	 */
	public static String getRealPathFromUri(Uri uri, Activity activity) {
		if ("content".equals(uri.getScheme())) {
			Cursor cursor = activity.getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null) {
				try {
					int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					if (column >= 0 && cursor.moveToFirst() && cursor.getString(column) != null)
						return cursor.getString(column);
				} finally {
					cursor.close();
				}
			}
		}
		return uri.getPath();
	}
}
