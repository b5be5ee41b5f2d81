package io.bau.regiebericht.android.model;

import android.graphics.Bitmap;

/**
 * The company's master data: name, address and logo (null when none is stored).
 */
public class Company {

	private int _id;
	private String _name, _address;
	private Bitmap _logo;

	public Company(int id, String name, String address, Bitmap logo) {
		_id = id;
		_name = name;
		_address = address;
		_logo = logo;
	}

	public String getName() {
		return _name;
	}

	public String getAddress() {
		return _address;
	}

	public Bitmap getLogo() {
		return _logo;
	}
}
