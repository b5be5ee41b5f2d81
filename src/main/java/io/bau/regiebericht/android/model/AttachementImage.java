/*
 * Holds one image attached to a record, keyed by construction and working ids, along with its file
 * path and description. The bitmap is decoded lazily from the path.
 */
package io.bau.regiebericht.android.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class AttachementImage {

	private int _constructionId;
	private int _workingId;
	private Bitmap bitmap;
	private int _id;
	private final String fullPath;
	private final String description;

	/**
	 * Delegates with id 0.
	 */
	public AttachementImage(int cid, int wid, String path, String description) {
		this(0, cid, wid, path, description);
	}

	public AttachementImage(int id, int cid, int wid, String path, String description) {
		this._id = id;
		this._constructionId = cid;
		this._workingId = wid;
		this.fullPath = path;
		this.description = description;
	}
	
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	/**
	 * Decodes the file on the first call and caches the result. BitmapFactory returns null when
	 * the file cannot be decoded, and then the next call tries again. A bitmap given to setBitmap
	 * is returned without reading the file.
	 */
	public Bitmap getBitmap() {
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeFile(fullPath);
		}
		return bitmap;
	}

	public int getConstructionId() {
		return this._constructionId;
	}

	public void setConstructionId(int constructionId) {
		this._constructionId = constructionId;
	}

	public int getId() {
		return this._id;
	}

	public int getWorkingId() {
		return this._workingId;
	}

	public void setWorkingId(int workingId) {
		this._workingId = workingId;
	}
	
	/**
	 * A null description is reported as an empty string.
	 */
	public String getDescription() {
		return description == null ? "" : description;
	}
	
	public String getFullPath() {
		return fullPath;
	}

}
