package io.bau.regiebericht.android.util;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class FileUtils {

	/**
	 * The file path behind a Uri: a file: Uri's own path, for a content: Uri the media store's
	 * DATA column (for a media document Uri that of its image's row), and the Uri's path where
	 * the provider has no such column.
	 */
	public static String getRealPathFromUri(Uri uri, Activity activity) {
		if ("content".equals(uri.getScheme())) {
			String selection = null;
			String[] selectionArgs = null;
			if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
				selection = MediaStore.Images.Media._ID + "=?";
				selectionArgs = new String[] { DocumentsContract.getDocumentId(uri).split(":")[1] };
				uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			}
			Cursor cursor = activity.getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, selection, selectionArgs, null);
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
