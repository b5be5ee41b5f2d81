/*
 * Serializable bean for a report. It holds a site id, a number, date, description, a danger int
 * with its text, disposedFrom, location, weather, temperature and a lock flag. There is no
 * constructor of its own, so a new instance starts with zero ints, null strings and isLocked false
 * until setters are called.
 */
package io.bau.regiebericht.android.model;

import java.io.Serializable;

public class Regiebericht implements Serializable {

	/**
	 * The fixed serialVersionUID keeps previously serialized instances readable only while the
	 * field layout stays compatible, so adding or retyping fields needs care.
	 */
	private static final long serialVersionUID = 8818984164284974181L;

	private int _baustellenId;
	private int _num;
	private String _date;
	private String _description;
	private int _danger;
	private String _dangerText;
	private String _disposedFrom;
	private String _location;
	private String _weather;
	private int _temperature;
	/**
	 * Unlike the other fields this one has no underscore prefix. It is read through isLocked() and
	 * written through setIsLocked.
	 */
	private boolean isLocked;

	public int getBaustellenId() {
		return _baustellenId;
	}

	public void setBaustellenId(int _baustellenId) {
		this._baustellenId = _baustellenId;
	}

	public int getNum() {
		return _num;
	}

	public void setNum(int _num) {
		this._num = _num;
	}

	public String getDate() {
		return _date;
	}

	public void setDate(String _date) {
		this._date = _date;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String _description) {
		this._description = _description;
	}

	public int getDanger() {
		return _danger;
	}

	public void setDanger(int _danger) {
		this._danger = _danger;
	}

	public String getDangerText() {
		return _dangerText;
	}

	public void setDangerText(String _dangerText) {
		this._dangerText = _dangerText;
	}

	public String getDisposedFrom() {
		return _disposedFrom;
	}

	public void setDisposedFrom(String _disposedFrom) {
		this._disposedFrom = _disposedFrom;
	}

	public String getLocation() {
		return _location;
	}

	public void setLocation(String _location) {
		this._location = _location;
	}

	public String getWeather() {
		return _weather;
	}

	public void setWeather(String _weather) {
		this._weather = _weather;
	}

	public int getTemperature() {
		return _temperature;
	}

	public void setTemperature(int _temperature) {
		this._temperature = _temperature;
	}
	
	public boolean isLocked() {
		return isLocked;
	}
	
	public void setIsLocked(boolean isLocked) {
		this.isLocked = isLocked;
	}

}
