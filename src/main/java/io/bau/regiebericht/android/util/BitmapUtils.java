package io.bau.regiebericht.android.util;

import android.graphics.BitmapFactory;

public class BitmapUtils {

	/**
	 * The largest power of two that, as a subsampling factor, keeps both sides of the image (read
	 * from options' outWidth / outHeight) at or above the requested size.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		while (options.outHeight / (inSampleSize * 2) >= reqHeight
				&& options.outWidth / (inSampleSize * 2) >= reqWidth) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
