/*
 * Records an amount of a named material with a unit id, tied to a construction id and a working
 * id. It also holds a database id that is fixed at creation.
 */
package io.bau.regiebericht.android.model;

public class Material {

	private int _dbId;
	private int _constructionId;
	private int _workingId;
	private int _unitId;
	private float _amount;
	private String _materialName;

	public Material(int dbId, int cid, int wid, String name, int unitId, float amount) {
		this._dbId = dbId;
		this._constructionId = cid;
		this._workingId = wid;
		// The name goes through setMaterialName, so any change to that setter also affects
		// construction.
		this.setMaterialName(name);
		this._unitId = unitId;
		this._amount = amount;
	}

	public Material(int cid, int wid, String name, int unitId, float amount) {
		// Delegates with dbId -1, which stays because no setter changes it.
		this(-1, cid, wid, name, unitId, amount);
	}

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

	public int getUnitId() {
		return _unitId;
	}

	public void setUnitId(int unitId) {
		this._unitId = unitId;
	}

	public float getAmount() {
		return _amount;
	}

	public void setAmount(float amount) {
		this._amount = amount;
	}

	public String getMaterialName() {
		return _materialName;
	}

	public void setMaterialName(String materialName) {
		this._materialName = materialName;
	}

}
