/*
 * Builds a list dialog from items added in order. Each addItem stores a title, the drawable loaded
 * from its resource and an action id. createMenu wraps the list in an AlertDialog through the
 * inner adapter. A tap dismisses the dialog and then passes the tapped item's action id to the
 * listener. The adapter and the click handler both read the shared item list by position, so the
 * position a tap reports indexes the item that was drawn there.
 */
package io.bau.regiebericht.android.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A context menu shown as a dialog: each item has an icon, a title and an action id, which a tap
 * hands to the listener before the dialog closes.
 */
public class IconContextMenu {

	public interface IconContextMenuOnClickListener {
		void onClick(int menuId);
	}

	private final Activity _activity;
	private final List<Item> _items = new ArrayList<Item>();
	/**
	 * May stay null; a tap then only closes the dialog.
	 */
	private IconContextMenuOnClickListener _listener;

	private static class Item {
		final String title;
		final Drawable icon;
		final int actionId;

		Item(String title, Drawable icon, int actionId) {
			this.title = title;
			this.icon = icon;
			this.actionId = actionId;
		}
	}

	/**
	 * dialogId is the id under which the activity manages the dialog that createMenu returns.
	 */
	public IconContextMenu(Activity activity, int dialogId) {
		_activity = activity;
	}

	public void addItem(Resources res, CharSequence title, int iconRes, int actionId) {
		// The title is turned into a String, so any styling on a CharSequence title is dropped;
		// the icon is resolved here, once per item, not at draw time.
		_items.add(new Item(title.toString(), res.getDrawable(iconRes), actionId));
	}

	public void setOnClickListener(IconContextMenuOnClickListener listener) {
		_listener = listener;
	}

	public Dialog createMenu(String title) {
		return new AlertDialog.Builder(_activity)
				.setTitle(title)
				.setAdapter(new ItemAdapter(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// which is the row's position in _items, the same index getView used to
						// draw the row.
						if (_listener != null)
							_listener.onClick(_items.get(which).actionId);
					}
				})
				.create();
	}

	private class ItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return _items.size();
		}

		@Override
		public Object getItem(int position) {
			return _items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The action id doubles as the row id, so two items with the same action id also share
			// a row id.
			return _items.get(position).actionId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused only if it is a TextView; padding, size, icon and text are
			// all set again below, so nothing from the row's previous item remains.
			TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(_activity);
			Item item = _items.get(position);
			// 12 dp converted to pixels for this screen's density, for example 36 px at a density
			// factor of 3; it is used both around the text and between icon and text.
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
					_activity.getResources().getDisplayMetrics());
			view.setPadding(padding, padding, padding, padding);
			view.setCompoundDrawablePadding(padding);
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			// Icon on the left at its intrinsic size.
			view.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
			view.setText(item.title);
			return view;
		}
	}
}
