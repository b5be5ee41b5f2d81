/*
 * Exports all master data to a dated file in a "bau.io" folder under external storage. The
 * constructor fixes the target path and name, creates the folder and shows a progress dialog.
 * doInBackground then reads units, materials, qualifications, equipment, employees, report
 * settings and company info during one read session of the SQLiteAdapter, appending each as nested
 * XML elements, and writes the whole text in one go as UTF-8. Progress numbers and category titles
 * share the string channel of publishProgress, and onPostExecute hands the result to the callback.
 */
package io.bau.regiebericht.android.dataexchange;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import io.bau.regiebericht.android.R;
import io.bau.regiebericht.android.database.SQLiteAdapter;
import io.bau.regiebericht.android.model.Company;
import io.bau.regiebericht.android.model.ReportSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Builds an XML snapshot of all master data in memory and writes it to a ".bio" file. The callback
 * gets null when the file could not be written.
 */
public class MasterDataExport extends AsyncTask<Void, String, File> {
	private final Context context;
	private final SQLiteAdapter adapter;
	private ProgressDialog dialog;
	/**
	 * Called once from onPostExecute, after the dialog has been dismissed.
	 */
	private final IMasterDataExportCallback callback;
	/**
	 * Both are fixed when the task is built, so the date string in the file name is taken at
	 * construction, not when doInBackground runs.
	 */
	private final String _path, _filename;

	public interface IMasterDataExportCallback{
		void exportFinished(File xmlFileLocation);
	}
	public MasterDataExport(final Context context, final SQLiteAdapter adapter, final IMasterDataExportCallback callback){
		this.context = context;
		this.adapter = adapter;
		this.callback = callback;

		final String root = Environment.getExternalStorageDirectory().toString();
		_path = root + File.separator + "bau.io";
		_filename = "MD_" + XMLHelper.getDateString() + ".bio";

		File myDir = new File(_path);
		// The folder must exist before FileOutputStream can create the file in doInBackground. The
		// result of mkdirs is not checked, so a failure only shows up later as the IOException
		// handled there.
		myDir.mkdirs();
		dialog  = new ProgressDialog(this.context);
		dialog.setMessage(this.context.getString(R.string.EXPORT));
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
	protected File doInBackground(Void... params) {
		// Elements are closed in reverse order of opening: bauio, then MasterData, then one
		// section per category. Text values pass through XMLHelper.filterForXML; the numeric flags
		// and the base64 logo do not.
		StringBuilder result = new StringBuilder();
		result.append("<?xml");result.append(' ');result.append("version=\"1.0\"");
		result.append(' ');result.append("encoding=\"utf-8\"");result.append('?');result.append('>');result.append("\r\n");
		result.append('<');result.append("bauio");result.append('>');result.append("\r\n");
		result.append('<');result.append("MasterData");result.append('>');result.append("\r\n");
		
		//Units
		result.append('<');result.append("Units");result.append('>');result.append("\r\n");
		setDialogTitle(R.string.UNITS);
		int progress = 0;
		// The adapter stays open for reading across all sections and is closed only after the
		// company section.
		adapter.openToRead();
		Cursor c = adapter.getAllUnits();
		for(boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()){
			result.append('<');result.append("Unit");result.append('>');result.append(XMLHelper.filterForXML(c.getString(1)));result.append('<');result.append('/');result.append("Unit");result.append('>');result.append("\r\n");
			// progress++ is capped per section. Units start at 0, so rows publish 0, 1, 2 and so
			// on, holding at 10 from the eleventh row. Afterward progress is reset to the
			// section's end value so the next section starts there: materials publish 10, 11 and
			// up, capped at 20.
			publishProgress(Integer.toString(Math.min(progress++, 10)));
		}
		result.append('<');result.append('/');result.append("Units");result.append('>');result.append("\r\n");
		progress = 10;
		publishProgress(Integer.toString(10));
		c.close();
		
		//Materials
		result.append('<');result.append("Materials");result.append('>');result.append("\r\n");
		setDialogTitle(R.string.MATERIALS);
		c = adapter.getAllMaterials();
		for(boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()){
			result.append('<');result.append("Material");result.append('>');result.append(XMLHelper.filterForXML(c.getString(1)));result.append('<');result.append('/');result.append("Material");result.append('>');result.append("\r\n");
			publishProgress(Integer.toString(Math.min(progress++, 20)));
		}
		result.append('<');result.append('/');result.append("Materials");result.append('>');result.append("\r\n");
		progress = 20;
		publishProgress(Integer.toString(20));
		c.close();
		
		//Qualifications
		result.append('<');result.append("Qualifications");result.append('>');result.append("\r\n");
		setDialogTitle(R.string.QUALIFICATIONS);
		c = adapter.getAllQualifications();
		for(boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()){
			result.append('<');result.append("Qualification");result.append('>');result.append(XMLHelper.filterForXML(c.getString(1)));result.append('<');result.append('/');result.append("Qualification");result.append('>');result.append("\r\n");
			publishProgress(Integer.toString(Math.min(progress++, 30)));
		}
		result.append('<');result.append('/');result.append("Qualifications");result.append('>');result.append("\r\n");
		progress = 30;
		publishProgress(Integer.toString(30));
		c.close();
		
		//Equipments
		result.append('<');result.append("Equipments");result.append('>');result.append("\r\n");
		setDialogTitle(R.string.EQUIPMENT);
		c = adapter.getAllMachines();
		for(boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()){
			result.append('<');result.append("Equipment");result.append('>');result.append(XMLHelper.filterForXML(c.getString(1)));result.append('<');result.append('/');result.append("Equipment");result.append('>');result.append("\r\n");
			publishProgress(Integer.toString(Math.min(progress++, 40)));
		}
		result.append('<');result.append('/');result.append("Equipments");result.append('>');result.append("\r\n");
		progress = 40;
		publishProgress(Integer.toString(40));
		c.close();
		
		//Employees
		result.append('<');result.append("Employees");result.append('>');result.append("\r\n");
		setDialogTitle(R.string.EMPLOYEES);
		// Employee rows are read by column: 1 for the name, 5 for the mail and 2 for the
		// qualification, and are written in Name, Mail, Qualification order.
		c = adapter.getAllEmployees();
		for(boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()){
			result.append('<');result.append("Employee");result.append('>');result.append("\r\n");
			result.append('<');result.append("Name");result.append('>');result.append(XMLHelper.filterForXML(c.getString(1)));result.append('<');result.append('/');result.append("Name");result.append('>');result.append("\r\n");
			result.append('<');result.append("Mail");result.append('>');result.append(XMLHelper.filterForXML(c.getString(5)));result.append('<');result.append('/');result.append("Mail");result.append('>');result.append("\r\n");
			result.append('<');result.append("Qualification");result.append('>');result.append(XMLHelper.filterForXML(c.getString(2)));result.append('<');result.append('/');result.append("Qualification");result.append('>');result.append("\r\n");
			result.append('<');result.append('/');result.append("Employee");result.append('>');result.append("\r\n");
			// Unlike the earlier sections, progress is not reset after employees. It is not used
			// again, since the remaining steps publish the fixed values 65, 90, 95 and 100.
			publishProgress(Integer.toString(Math.min(progress++, 60)));
		}
		result.append('<');result.append('/');result.append("Employees");result.append('>');result.append("\r\n");
		publishProgress(Integer.toString(60));
		c.close();
		
		//Settings
		ReportSettings reportSettings = adapter.getReportSettings();
		result.append('<');result.append("Settings");result.append('>');result.append("\r\n");
		// Each boolean setting is written as 1 or 0 rather than true or false.
		result.append('<');result.append("ShowWeather");result.append('>');result.append(reportSettings.isShowWeatherInformation() ? 1 : 0);result.append('<');result.append('/');result.append("ShowWeather");result.append('>');result.append("\r\n");
		result.append('<');result.append("ShowLogo");result.append('>');result.append(reportSettings.isShowLogo() ? 1 : 0);result.append('<');result.append('/');result.append("ShowLogo");result.append('>');result.append("\r\n");
		result.append('<');result.append("ShowCompanyAddress");result.append('>');result.append(reportSettings.isShowAddress() ? 1 : 0);result.append('<');result.append('/');result.append("ShowCompanyAddress");result.append('>');result.append("\r\n");
		result.append('<');result.append("Disclaimer");result.append('>');result.append(XMLHelper.filterForXML(reportSettings.getDisclaimer()));result.append('<');result.append('/');result.append("Disclaimer");result.append('>');result.append("\r\n");
		result.append('<');result.append('/');result.append("Settings");result.append('>');result.append("\r\n");
		
		//Company
		result.append('<');result.append("Company");result.append('>');result.append("\r\n");
		setDialogTitle(R.string.DETAILS);
		Company company = adapter.getCompanyInfo();
		result.append('<');result.append("Name");result.append('>');result.append(XMLHelper.filterForXML(company.getName()));result.append('<');result.append('/');result.append("Name");result.append('>');result.append("\r\n");
		result.append('<');result.append("Address");result.append('>');result.append(XMLHelper.filterForXML(company.getAddress()));result.append('<');result.append('/');result.append("Address");result.append('>');result.append("\r\n");
		publishProgress(Integer.toString(65));
		// The logo is written as base64 text from XMLHelper.encodeTobase64, and the bar jumps from
		// 65 before it to 90 after it.
		result.append('<');result.append("Logo");result.append('>');result.append(XMLHelper.encodeTobase64(company.getLogo()));result.append('<');result.append('/');result.append("Logo");result.append('>');result.append("\r\n");
		publishProgress(Integer.toString(90));
		result.append('<');result.append('/');result.append("Company");result.append('>');result.append("\r\n");
		adapter.close();

		result.append('<');result.append('/');result.append("MasterData");result.append('>');result.append("\r\n");
		// The root closing tag gets no trailing line break, unlike every other line.
		result.append('<');result.append('/');result.append("bauio");result.append('>');
		publishProgress(Integer.toString(95));
		// A write error closes the writer and returns null, as ConstructionSiteExport does.
		final File file = new File(_path, _filename);
		try (final Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
			out.write(result.toString());
		} catch (IOException e) {
			Log.e("XML", "Could not write file.");
			return null;
		}
		// 100 is published only after a successful write; on failure the bar stays at 95 until the
		// dialog is dismissed.
		publishProgress(Integer.toString(100));
		return file;
	}
	/**
	 * Numeric strings move the bar; any other string, such as a section title from setDialogTitle,
	 * replaces the dialog message instead.
	 */
	@Override
	protected void onProgressUpdate(String... progress) {
		try{
			dialog.setProgress(Integer.parseInt(progress[0]));
		}catch(NumberFormatException e){
			dialog.setMessage(progress[0]);
		}
	}
	@Override
	protected void onPostExecute(File file) {
		dialog.dismiss();
		// file is null when the write failed, otherwise it is the written file in the "bau.io"
		// folder.
		callback.exportFinished(file);
	}
	private void setDialogTitle(final int strResource){
		// The published text is not numeric, so onProgressUpdate shows it as the dialog message:
		// the export label, a colon and the section's text resource.
		publishProgress(context.getString(R.string.EXPORT) + ": " + this.context.getString(strResource));
	}
}
