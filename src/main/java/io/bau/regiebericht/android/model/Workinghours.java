/*
 * Records hours worked by one worker under one qualification, tied to a construction id and a
 * working id. The database id is fixed at creation.
 */
package io.bau.regiebericht.android.model;

public class Workinghours {

	private int _dbId;
	private int _constructionId;
	private int _workingId;
	private float _hours;
	private int _workerId;
	private int _qualId;

	/**
	 * Delegates with dbId -1. The arguments are all ints in the order worker then qualification,
	 * so swapping them compiles without complaint.
	 */
	public Workinghours(int cid, int wid, int worker, int qual, float hours) {
		this(-1, cid, wid, worker, qual, hours);
	}

	public Workinghours(int dbId, int cid, int wid, int worker, int qual,
			float hours) {
		this._dbId = dbId;
		this._constructionId = cid;
		this._workingId = wid;
		this._workerId = worker;
		this._qualId = qual;
		this._hours = hours;
	}

	/**
	 * There is no setter, so the -1 from the short constructor stays for the lifetime of this
	 * object.
	 */
	public int getDbId() {
		return _dbId;
	}

	public int getConstructionId() {
		return _constructionId;
	}

	public void setConstructionId(int constructionId) {
		this._constructionId = constructionId;
	}

	public int getWorkingId() {
		return _workingId;
	}

	public void setWorkingId(int workingId) {
		this._workingId = workingId;
	}

	public int getWorkerId() {
		return _workerId;
	}

	public void setWorkerId(int workerId) {
		this._workerId = workerId;
	}

	public int getQualId() {
		return _qualId;
	}

	public void setQualId(int qualId) {
		this._qualId = qualId;
	}

	public float getHours() {
		return _hours;
	}

	public void setHours(float hours) {
		this._hours = hours;
	}

}
