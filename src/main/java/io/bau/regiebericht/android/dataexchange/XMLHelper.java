package io.bau.regiebericht.android.dataexchange;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the ".bio" exports and the import.
 */
public class XMLHelper {

	/**
	 * The current time as used in export file names, for example "20240315_143005". It holds no
	 * characters that are unsafe in a file name.
	 */
	public static String getDateString() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
	}

	/**
	 * Escapes text for the content of an element. Markup characters become entities, and line
	 * breaks become character references, so every element stays on its own line and a parser
	 * gives back the exact text (a raw "\r\n" would be read as "\n"). Null is written as "".
	 */
	public static String filterForXML(String text) {
		if (text == null) {
			return "";
		}
		final StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			switch (c) {
			case '&': result.append("&amp;"); break;
			case '<': result.append("&lt;"); break;
			case '>': result.append("&gt;"); break;
			case '"': result.append("&quot;"); break;
			case '\'': result.append("&apos;"); break;
			case '\r': result.append("&#13;"); break;
			case '\n': result.append("&#10;"); break;
			default: result.append(c);
			}
		}
		return result.toString();
	}

	/**
	 * The image as PNG in Base64 on a single line. No image gives "".
	 */
	public static String encodeTobase64(Bitmap image) {
		if (image == null) {
			return "";
		}
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * Inverse of encodeTobase64. Empty or undecodable text gives null.
	 */
	public static Bitmap decodeBase64(String input) {
		if (input == null || input.trim().length() == 0) {
			return null;
		}
		try {
			final byte[] bytes = Base64.decode(input, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
