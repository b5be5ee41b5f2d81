/*
 * Records the hours a machine was used, tied to a construction id and a working id. The dbId is
 * fixed at creation.
 */
package io.bau.regiebericht.android.model;

public class Machinehours {

	private int _dbId;
	private int _constructionId;
	private int _workingId;
	private int _machineId;
	private float _hours;

	/**
	 * Delegates with dbId -1. No setter changes dbId, so it stays -1 for this object.
	 */
	public Machinehours(int cid, int wid, int machine, float hours) {
		this(-1, cid, wid, machine, hours);
	}

	public Machinehours(int dbId, int cid, int wid, int machine, float hours) {
		this._dbId = dbId;
		this._constructionId = cid;
		this._workingId = wid;
		this._machineId = machine;
		this._hours = hours;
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

	public int getMachineId() {
		return _machineId;
	}

	public void setMachineId(int machineId) {
		this._machineId = machineId;
	}

	public float getHours() {
		return _hours;
	}

	public void setHours(float hours) {
		this._hours = hours;
	}

	public int getDbId() {
		return _dbId;
	}

}
