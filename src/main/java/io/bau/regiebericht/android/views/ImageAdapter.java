/*
 * Feeds a list of attachment images to a grid, one cell per image in list order. Each cell is
 * inflated from gridview_image or recycled, and its image view gets that image's bitmap. The list
 * is held by reference, so changes the caller makes to it show once the grid refreshes.
 */
package io.bau.regiebericht.android.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import io.bau.regiebericht.android.R;
import io.bau.regiebericht.android.model.AttachementImage;

import java.util.List;

/**
 * Grid adapter for the photos of a report: each cell shows the picture, getItem returns the image.
 */
public class ImageAdapter extends BaseAdapter {

	private final Context _context;
	private final List<AttachementImage> _images;

	public ImageAdapter(Context context, List<AttachementImage> images) {
		_context = context;
		_images = images;
	}

	@Override
	public int getCount() {
		return _images.size();
	}

	@Override
	public Object getItem(int position) {
		return _images.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The image's own id serves as the row id.
		return _images.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell has its bitmap replaced below, so no earlier picture stays in it.
		View cell = convertView != null ? convertView
				: LayoutInflater.from(_context).inflate(R.layout.gridview_image, parent, false);
		((ImageView) cell.findViewById(R.id.image)).setImageBitmap(_images.get(position).getBitmap());
		return cell;
	}
}
