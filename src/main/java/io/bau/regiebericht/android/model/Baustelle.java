/*
 * Serializable model of a construction site with a name, client, cost and id, plus a list of
 * stakeholders. Each StakeHolder carries a name, mail and role and can travel either as
 * Serializable or through a Parcel. The array getters project the list into arrays that can differ
 * in length.
 */
package io.bau.regiebericht.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Baustelle implements Serializable {

	private static final long serialVersionUID = -5027317893198890754L;

	private String _name, _client, _cost;
	private int _id;
	private ArrayList<StakeHolder> _stakeholders;

	public Baustelle(int id, String name, String client, String cost) {
		_id = id;
		_name = name;
		_client = client;
		_cost = cost;
		_stakeholders = new ArrayList<StakeHolder>();
	}

	/**
	 * Uses id 0 and empty strings, so a default instance returns no null strings unless a setter
	 * is given null.
	 */
	public Baustelle() {
		this(0, "", "", "");
	}

	public void addStakeHolder(StakeHolder sh) {
		_stakeholders.add(sh);
	}

	/**
	 * Returns the internal list itself, so changes made by callers alter this site's stakeholders.
	 */
	public ArrayList<StakeHolder> getStakeholder() {
		return _stakeholders;
	}

	public String getName() {
		return _name;
	}

	public void setName(String _name) {
		this._name = _name;
	}

	public String getClient() {
		return _client;
	}

	public void setClient(String _client) {
		this._client = _client;
	}

	public String getCost() {
		return _cost;
	}

	public void setCost(String _cost) {
		this._cost = _cost;
	}

	public StakeHolder[] getStakeHolderArray() {
		return _stakeholders.toArray(new StakeHolder[_stakeholders.size()]);
	}

	/**
	 * Gives one entry per stakeholder, null mails included, in list order.
	 */
	public String[] getMailArray() {
		List<String> result = new ArrayList<String>();
		for (StakeHolder s : _stakeholders) {
			result.add(s._mailAddress);
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Skips null or blank names, so three stakeholders where one has name "  " yield two entries,
	 * and the indices no longer match getMailArray.
	 */
	public String[] getNameArray() {
		List<String> result = new ArrayList<String>();
		for (StakeHolder s : _stakeholders) {
			if (s._name != null && !"".equals(s._name.trim())) {
				result.add(s._name);
			}
		}
		return result.toArray(new String[result.size()]);
	}

	public int getId() {
		return _id;
	}

	/**
	 * ReceiverDialogHelper reads these public fields directly to build receiver labels.
	 */
	public static class StakeHolder implements Parcelable, Serializable {

		private static final long serialVersionUID = 1L;

		public String _name;
		public String _mailAddress;
		public String _role;

		public StakeHolder(String name, String mail, String role) {
			this._name = name;
			this._mailAddress = mail;
			this._role = role;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Writes name, mail and role in that order, which must match the read order in the Parcel
		 * constructor because Parcel values are read back by position.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this._name);
			dest.writeString(this._mailAddress);
			dest.writeString(this._role);
		}

		/**
		 * Android looks up this static CREATOR field to rebuild StakeHolder instances from a
		 * Parcel.
		 */
		public static final Parcelable.Creator<StakeHolder> CREATOR = new Parcelable.Creator<StakeHolder>() {
			public StakeHolder createFromParcel(Parcel in) {
				return new StakeHolder(in);
			}

			public StakeHolder[] newArray(int size) {
				return new StakeHolder[size];
			}
		};

		public StakeHolder(Parcel in) {
			_name = in.readString();
			_mailAddress = in.readString();
			_role = in.readString();
		}

	}

}
