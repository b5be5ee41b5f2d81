/*
 * Copies imported master data into the local database on a background thread, skipping entries
 * already stored. doInBackground walks the selection flags by index, looks up each index's
 * category key in selectionsMapping and handles each selected category in turn. For most
 * categories it reads the existing rows through the shared SQLiteAdapter, closes it, reopens it
 * for writing and inserts only what is missing. Plain string lists go through saveSimpleObjects,
 * which finds the adapter's read and insert methods by name, while employees, construction sites,
 * company info and report settings have their own branches. Progress numbers and dialog text both
 * travel as strings through publishProgress, and onPostExecute dismisses the dialog before calling
 * the callback.
 */
package io.bau.regiebericht.android.dataexchange;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import io.bau.regiebericht.android.R;
import io.bau.regiebericht.android.database.SQLiteAdapter;
import io.bau.regiebericht.android.model.Baustelle;
import io.bau.regiebericht.android.model.Company;
import io.bau.regiebericht.android.model.Employee;
import io.bau.regiebericht.android.model.ReportSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportedDataPersistor extends AsyncTask<Void, String, Void> {
	/**
	 * Called on the UI thread once the whole import loop has finished, after the progress dialog
	 * is dismissed.
	 */
	public interface IImportedDataPersistorCallback{
		void saved();	
	}
	/**
	 * Flag i says whether the category whose key selectionsMapping holds at index i should be
	 * imported.
	 */
	private boolean[] selections;
	private List<String>units, qualifications, materials, equipment;
	private List<Employee>employees;
	private List<Baustelle>constructionSites;
	private Map<Integer, String> selectionsMapping;
	private final Context context;
	private ProgressDialog dialog;
	private Company company;
	private final ReportSettings settings;
	private final IImportedDataPersistorCallback callback;
	private final SQLiteAdapter adapter;
	/**
	 * The dialog is shown here, as soon as the task is built and before execute() runs. It cannot
	 * be cancelled and is dismissed only in onPostExecute.
	 */
	public ImportedDataPersistor(final Context context, final SQLiteAdapter adapter,
			final List<String>units, final List<String>qualifications, final List<String>materials, final List<String>equipment,
			final List<Employee>employees, final List<Baustelle>constructionSites, final Company company,
			final boolean[] selections, final Map<Integer, String> selectionsMapping, final ReportSettings settings,
			final IImportedDataPersistorCallback callback){
		this.context = context;
		this.adapter = adapter;
		this.callback = callback;
		this.units = units;
		this.qualifications = qualifications;
		this.materials = materials;
		this.company = company;
		this.equipment = equipment;
		this.employees = employees;
		this.constructionSites = constructionSites;
		this.selections = selections;
		this.selectionsMapping = selectionsMapping;
		this.settings = settings;

		dialog  = new ProgressDialog(this.context);
		dialog.setMessage(this.context.getString(R.string.SAVE));
		dialog.setIndeterminate(false);
		dialog.setMax(100);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCancelable(false);
		dialog.show();
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	@Override
	protected Void doInBackground(Void... params) {
		// The loop stops at the shorter of the map size and the flag array. An index missing from
		// the map gives a null key, which matches no branch, so that pass only publishes progress.
		for(int i = 0; i < selectionsMapping.size() && i < selections.length; i++){
			final String selectionKey = selectionsMapping.get(new Integer(i));
			// The bar shows the absolute value last published, so each pass first sets it to 5 and
			// a matched category then sets its own fixed value. Only the final 100 after the loop
			// marks completion.
			publishProgress(Integer.toString(5));
			if(selections[i] && context.getString(R.string.UNITS_ID).equals(selectionKey)){
				saveSimpleObjects(R.string.UNITS, units, "getAllUnits", "insertUnit");
				publishProgress(Integer.toString(Math.min(100, 15)));
			}
			else if(selections[i] && context.getString(R.string.MATERIAL_ID).equals(selectionKey)){
				saveSimpleObjects(R.string.MATERIALS, materials, "getAllMaterials", "insertMaterial");
				publishProgress(Integer.toString(Math.min(100, 15)));
			}
			else if(selections[i] && context.getString(R.string.EQUIPMENT_ID).equals(selectionKey)){
				saveSimpleObjects(R.string.EQUIPMENT, equipment, "getAllMachines", "insertMachine");
				publishProgress(Integer.toString(Math.min(100, 15)));
			}
			else if(selections[i] && context.getString(R.string.QUALIFICATION_ID).equals(selectionKey)){
				saveSimpleObjects(R.string.QUALIFICATIONS, qualifications, "getAllQualifications", "insertQualification");
				publishProgress(Integer.toString(Math.min(100, 15)));
			}
			else if(selections[i] && context.getString(R.string.EMPLOYEES_ID).equals(selectionKey)){
				// Qualifications are keyed by name because imported employees carry the
				// qualification name, while insertEmployee needs the local row id from column 0.
				final Map<String, Integer> qualMap = new HashMap<String, Integer>();
				final List<String> emplNames = new ArrayList<String>();
				this.adapter.openToRead();
				final Cursor qualCursors = this.adapter.getAllQualifications();
				for(boolean hasRow = qualCursors.moveToFirst(); hasRow; hasRow = qualCursors.moveToNext()){
					String name = qualCursors.getString(1);
					Integer id = new Integer(qualCursors.getInt(0));
					qualMap.put(name, id);
				}
				qualCursors.close();
				final Cursor emplCursor = this.adapter.getAllEmployees();
				for(boolean hasRow = emplCursor.moveToFirst(); hasRow; hasRow = emplCursor.moveToNext()){
					emplNames.add(emplCursor.getString(1));
				}
				emplCursor.close();
				this.adapter.close();
				this.adapter.openToWrite();
				// An employee is inserted only if no stored employee has the same name and its
				// qualification name exists locally; otherwise it is skipped without notice.
				// emplNames is not extended here, so two imported employees sharing a new name are
				// both inserted.
				for(Employee e:employees){
					if(!emplNames.contains(e.getName()) && qualMap.get(e.getQualification()) != null){
						adapter.insertEmployee(e.getName(), qualMap.get(e.getQualification()).intValue(), e.getMail());
					}
				}
				this.adapter.close();
				publishProgress(Integer.toString(Math.min(100, 15)));
			}
			else if(selections[i] && context.getString(R.string.COMPANY_ID).equals(selectionKey) && this.company != null){
				this.adapter.openToWrite();
				this.adapter.updateCompanyInfo(company.getName(), company.getAddress(), SQLiteAdapter.bitmapToByteArray(company.getLogo()));
				publishProgress(Integer.toString(Math.min(100, 25)));
				this.adapter.close();
			}
			else if(selections[i] && context.getString(R.string.SETTINGS_ID).equals(selectionKey) && this.settings != null){
				this.adapter.openToWrite();
				this.adapter.updateReportSettings(settings.getDisclaimer(), settings.isShowAddress(), settings.isShowLogo(), settings.isShowWeatherInformation());
				publishProgress(Integer.toString(Math.min(100, 10)));
				this.adapter.close();
			}
			else if(selections[i] && context.getString(R.string.CONSTRUCTION_SITE_ID).equals(selectionKey)){
				final List<String> comps = new ArrayList<String>();
				this.adapter.openToRead();
				final Cursor constCursor = this.adapter.getAllConstructionSites();
				for(boolean hasRow = constCursor.moveToFirst(); hasRow; hasRow = constCursor.moveToNext()){
					final String[] data = new String[]{constCursor.getString(1),constCursor.getString(2)};
					// Sites are matched on name and client joined by "DELIM", so name "Hall A"
					// with client "City" gives "Hall ADELIMCity". A site with the same name but
					// another client counts as new and is inserted.
					comps.add(data[0] + "DELIM" + data[1]);
				}
				constCursor.close();
				this.adapter.close();
				this.adapter.openToWrite();
				for(Baustelle site: constructionSites){
					if(!comps.contains(site.getName() + "DELIM" + site.getClient())){
						this.adapter.insert(site.getName(), site.getClient(), site.getCost(), site.getStakeHolderArray());
					}
				}
				this.adapter.close();
				publishProgress(Integer.toString(Math.min(100, 15)));
			}
		}
		publishProgress(Integer.toString(100));
		return null;
	}
	/**
	 * Reads existing values through the no-argument method named methodNameToGetAll, taking column
	 * 1 of its Cursor. It then calls the one-String-argument method methodNameToSave for every new
	 * value not already stored; getMethod finds public methods only. If the getter fails, the
	 * error is printed and the stored list stays empty, so every value is offered to the saver.
	 * Repeats inside newObjects are each inserted, since persistedObjects is not updated.
	 */
	private void saveSimpleObjects(final int dialogTitle, final List<String>newObjects, final String methodNameToGetAll, final String methodNameToSave){
		setDialogTitle(dialogTitle);
		final List<String> persistedObjects = new ArrayList<String>();
		this.adapter.openToRead();
		try {	
			final Method getter = this.adapter.getClass().getMethod(methodNameToGetAll);
			final Cursor c = (Cursor) getter.invoke(this.adapter);
			for(boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()){
				persistedObjects.add(c.getString(1));
			}
			c.close();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// The adapter is closed after reading and reopened for writing, the same read-then-write
		// order that the multi-step branches of doInBackground follow.
		this.adapter.close();
		this.adapter.openToWrite();
		try{
			final Method saver = this.adapter.getClass().getMethod(methodNameToSave, String.class);
			for(String object: newObjects){
				if(!persistedObjects.contains(object)){
					saver.invoke(this.adapter, object);
				}
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		this.adapter.close();
	}
	private String readFile(Uri data){
		String content = null;
		InputStream is = null;
		String scheme = data.getScheme();
		try {
			if(ContentResolver.SCHEME_CONTENT.equals(scheme)){
				ContentResolver resolver = context.getContentResolver();
				is = resolver.openInputStream(data);
			}else{
				File file = new File(data.getPath());
				is = new FileInputStream(file);
			}
			if(is != null){
				final StringBuffer buf = new StringBuffer();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				String str;
				if (is!=null) {
					while ((str = reader.readLine()) != null) 
						buf.append(str+"\n");
				}
				is.close();
				content = buf.toString();
			}
		} catch (IOException e) {}
		return content;
	}
	@Override
	protected void onProgressUpdate(String... progress) {
		try{
			// Numeric strings move the bar; any other string, such as the category title from
			// setDialogTitle, replaces the dialog message instead.
			dialog.setProgress(Integer.parseInt(progress[0]));
		}catch(NumberFormatException e){
			dialog.setMessage(progress[0]);
		}
	}
	@Override
	protected void onPostExecute(Void result) {
		dialog.dismiss();
		// Runs after doInBackground returns, once every selected category has been processed.
		callback.saved();
	}
	private void setDialogTitle(final int strResource){
		publishProgress(context.getString(R.string.IMPORT) + ": " + this.context.getString(strResource));
	}
}
