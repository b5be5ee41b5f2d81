package io.bau.regiebericht.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An employee with the id of its qualification. The qualification's name is only carried where
 * the id means nothing, as in imported data.
 */
public class Employee implements Parcelable {

	private int _id, _qualificationId;
	private String _name, _mail, _qualification;

	public Employee(int id, String name, int qualificationId, String mail) {
		_id = id;
		_name = name;
		_qualificationId = qualificationId;
		_mail = mail;
	}

	public String getName() {
		return _name;
	}

	public String getMail() {
		return _mail;
	}

	public int getQualificationId() {
		return _qualificationId;
	}

	public String getQualification() {
		return _qualification;
	}

	public void setQualification(String qualification) {
		_qualification = qualification;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match the reads in CREATOR.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(_id);
		dest.writeString(_name);
		dest.writeInt(_qualificationId);
		dest.writeString(_mail);
		dest.writeString(_qualification);
	}

	public static final Parcelable.Creator<Employee> CREATOR = new Parcelable.Creator<Employee>() {
		public Employee createFromParcel(Parcel in) {
			Employee e = new Employee(in.readInt(), in.readString(), in.readInt(), in.readString());
			e.setQualification(in.readString());
			return e;
		}

		public Employee[] newArray(int size) {
			return new Employee[size];
		}
	};
}
