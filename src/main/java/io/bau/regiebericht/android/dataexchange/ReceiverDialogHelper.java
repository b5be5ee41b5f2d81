/*
 * Builds a multi-choice Android dialog that lists mail receivers and reports which addresses are
 * still checked. Static helpers turn stakeholders or employees into Receiver entries, adding the
 * role or qualification in parentheses to each label. showDialog binds the shared receivers list
 * to ReceiverAdapter. Tapping an item flips that Receiver's isChecked flag, and the positive
 * button runs postProcess, which reads the same flags and passes the chosen mails to the callback.
 * The list is not copied, so whoever holds it sees the flags changed here.
 */
package io.bau.regiebericht.android.dataexchange;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import io.bau.regiebericht.android.R;
import io.bau.regiebericht.android.model.Baustelle;

import java.util.ArrayList;
import java.util.List;

public class ReceiverDialogHelper {

	private final Context context;
	private final List<Receiver> receivers;
	private final IReceiverDialogCallback callback;

	/**
	 * Appends a semicolon after every entry, so {"a", "b"} gives "a;b;" and an empty array gives
	 * an empty string.
	 */
	public static String mailArrayToMailString(String[] mails) {
		StringBuilder mailString = new StringBuilder();
		for (int i = 0; i < mails.length; i++) {
			mailString.append(mails[i] + ";");
		}
		return mailString.toString();
	}
	
	/**
	 * A role that is null or only whitespace adds no suffix, so name "A" with role "foreman"
	 * becomes "A (foreman)" while role "  " leaves just "A". Every receiver starts with the given
	 * selection.
	 */
	public static List<Receiver> stakeHolderToReceiver(List<Baustelle.StakeHolder> shs, boolean selectedByDefault) {
		List<Receiver> receivers = new ArrayList<Receiver>();
		for (Baustelle.StakeHolder sh : shs) {
			String suffix = "";
			if (sh._role != null && sh._role.trim().length() > 0) {
				suffix = " (" + sh._role + ")";
			}
			Receiver r = new Receiver(sh. _name + suffix, sh._mailAddress);
			r.isChecked = selectedByDefault;
			receivers.add(r);
		}
		return receivers;
	}
	
	/**
	 * Applies the same labeling rule as stakeHolderToReceiver to a single employee, using the
	 * qualification as the suffix.
	 */
	public static Receiver employeeToReceiver(String name, String qualification, String mail, boolean selected) {
		String suffix = "";
		if (qualification != null && qualification.trim().length() > 0) {
			suffix = " (" + qualification + ")";
		}
		Receiver r = new Receiver(name + suffix, mail);
		r.isChecked = selected;
		return r;
	}
	
	/**
	 * The callback may be null, in which case postProcess drops the selection.
	 */
	public ReceiverDialogHelper(Context context, List<Receiver> receivers, IReceiverDialogCallback callback) {
		this.context = context;
		this.receivers = receivers;
		this.callback = callback;
	}

	public void showDialog() {

		boolean[] selections = new boolean[receivers.size()];
		for (int i = 0; i < selections.length; i++) {
			selections[i] = true;
		}

		final ReceiverAdapter adapter = new ReceiverAdapter();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The adapter is passed with a null click listener because taps are handled by the list
		// view listener set below, and that listener can only be attached once create has produced
		// the dialog's list view.
		final AlertDialog dialog = builder.setTitle(context.getString(R.string.MAIL_ADDRESSES)).setAdapter(adapter, null)
				.setPositiveButton(context.getString(R.string.NEXT), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								postProcess();
							}
						}).create();

		dialog.getListView().setItemsCanFocus(false);
		dialog.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		dialog.getListView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {

						// toggle the receiver's selection and update its check mark
						Receiver r = (Receiver) adapter.getItem(position);
						CheckedTextView t = (CheckedTextView) view
								.findViewById(R.id.textSecondary);
						// The model flag changes first and the view mirrors it. getView re-reads
						// isChecked, so recycled rows keep the right mark.
						r.isChecked = !r.isChecked;
						t.setChecked(r.isChecked);

					}

				});

		dialog.show();
	}

	private void postProcess() {
		// Collects the mail of each checked receiver in list order. If none is checked, the
		// callback gets an empty array.
		List<String> mails = new ArrayList<String>();
		for (int i = 0; i < receivers.size(); i++) {
			if (receivers.get(i).isChecked) {
				mails.add(receivers.get(i).mail);
			}
		}
		if (callback != null) {
			callback.receiversChoosen(mails.toArray(new String[mails.size()]));
		}
	}

	private String[] getMailArray() {
		String[] result = new String[receivers.size()];
		for (int i = 0; i < receivers.size(); i++) {
			result[i] = receivers.get(i).mail;
		}
		return result;
	}

	/**
	 * Adapts the outer receivers list, using list indices as both positions and item ids.
	 */
	class ReceiverAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return receivers.size();
		}

		@Override
		public Object getItem(int position) {
			return receivers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A row is inflated only when no recycled view is supplied, and either way every field
			// is rewritten below. textSecondary is a CheckedTextView, so it carries both the mail
			// text and the check mark.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.dialog_receiver_item, null);
			}

			((TextView) convertView.findViewById(R.id.textPrimary))
					.setText(receivers.get(position).name);
			((TextView) convertView.findViewById(R.id.textSecondary))
					.setText(receivers.get(position).mail);
			((CheckedTextView) convertView.findViewById(R.id.textSecondary))
					.setChecked(receivers.get(position).isChecked);

			return convertView;

		}

	}

	/**
	 * Pairs a label and a mail with a selection flag. A new receiver starts checked until a helper
	 * or a tap changes that.
	 */
	public static class Receiver {

		public String name;
		public String mail;
		private boolean isChecked;

		public Receiver(String name, String mail) {
			this.name = name;
			this.mail = mail;
			this.isChecked = true;
		}

	}

	/**
	 * Receives the mail addresses that are checked when the positive button is pressed.
	 */
	public interface IReceiverDialogCallback {
		public void receiversChoosen(String[] mailAdresses);
	}

}
