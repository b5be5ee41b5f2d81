/*
 * Exports one construction site as a small XML file on external storage, running as an AsyncTask.
 * The constructor fixes the target folder and a date-stamped file name, creates the folder and
 * shows a horizontal progress dialog, so it has to run on the UI thread. doInBackground reads the
 * site through the shared SQLiteAdapter, builds the whole document in a StringBuilder and writes
 * it in one go, publishing progress as numeric strings. onProgressUpdate moves the dialog, and
 * onPostExecute dismisses it and hands the result to the callback.
 */
package io.bau.regiebericht.android.dataexchange;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import io.bau.regiebericht.android.R;
import io.bau.regiebericht.android.database.SQLiteAdapter;
import io.bau.regiebericht.android.model.Baustelle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Builds an XML snapshot of one construction site with its stakeholders in memory and writes it
 * to a ".bio" file next to the master-data exports. The callback gets null when the site could
 * not be read or the file could not be written.
 */
public class ConstructionSiteExport extends AsyncTask<Void, String, File> {
	private final Context context;
	private final SQLiteAdapter adapter;
	private final int constructionId;
	private ProgressDialog dialog;
	private final IConstructionSiteExportCallback callback;
	private final String _path, _filename;

	/**
	 * Called on the UI thread, because onPostExecute calls it.
	 */
	public interface IConstructionSiteExportCallback{
		void exportFinished(File xmlFileLocation);
	}
	public ConstructionSiteExport(final Context context, final SQLiteAdapter adapter, final int constructionId, final IConstructionSiteExportCallback callback){
		this.context = context;
		this.adapter = adapter;
		this.constructionId = constructionId;
		this.callback = callback;

		final String root = Environment.getExternalStorageDirectory().toString();
		// Same folder as MasterDataExport.
		_path = root + File.separator + "bau.io";
		// The name depends only on XMLHelper.getDateString, so two exports that get the same
		// string write to the same file, and the later one replaces the earlier.
		_filename = "CS_" + XMLHelper.getDateString() + ".bio";

		// mkdirs also creates missing parent folders and leaves an existing folder as it is.
		File myDir = new File(_path);
		myDir.mkdirs();
		// The maximum of 100 matches the percentages doInBackground publishes, and
		// setCancelable(false) keeps the dialog up until onPostExecute dismisses it.
		dialog  = new ProgressDialog(this.context);
		dialog.setMessage(this.context.getString(R.string.EXPORT) + ": " + this.context.getString(R.string.CONSTRUCTION_PROJECT));
		dialog.setIndeterminate(false);
		dialog.setMax(100);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected File doInBackground(Void... params) {
		// Document layout: bauio > ConstructionSites > ConstructionSite > Name, Client, CostCenter,
		// StakeHolders > StakeHolder > Name, Mail, Role. Each element sits on its own line ending
		// in "\r\n".
		final Baustelle site;
		// The adapter is open only for this lookup, and finally closes it whether the lookup
		// returns or throws.
		adapter.openToRead();
		try{
			site = adapter.getConstructionSite(constructionId);
		}catch(RuntimeException e){
			// getConstructionSite throws when the site does not exist.
			Log.e("XML", "Could not read construction site " + constructionId + ".");
			return null;
		}finally{
			adapter.close();
		}
		// Progress travels as a String and is parsed back to an int in onProgressUpdate, so only
		// integer strings may be published.
		publishProgress(Integer.toString(20));

		StringBuilder result = new StringBuilder();
		result.append("<?xml");result.append(' ');result.append("version=\"1.0\"");
		result.append(' ');result.append("encoding=\"utf-8\"");result.append('?');result.append('>');result.append("\r\n");
		result.append('<');result.append("bauio");result.append('>');result.append("\r\n");
		result.append('<');result.append("ConstructionSites");result.append('>');result.append("\r\n");
		result.append('<');result.append("ConstructionSite");result.append('>');result.append("\r\n");
		// Each text value goes through XMLHelper.filterForXML before it is placed between its
		// tags; the element names are fixed literals.
		result.append('<');result.append("Name");result.append('>');result.append(XMLHelper.filterForXML(site.getName()));result.append('<');result.append('/');result.append("Name");result.append('>');result.append("\r\n");
		result.append('<');result.append("Client");result.append('>');result.append(XMLHelper.filterForXML(site.getClient()));result.append('<');result.append('/');result.append("Client");result.append('>');result.append("\r\n");
		result.append('<');result.append("CostCenter");result.append('>');result.append(XMLHelper.filterForXML(site.getCost()));result.append('<');result.append('/');result.append("CostCenter");result.append('>');result.append("\r\n");
		publishProgress(Integer.toString(40));

		//StakeHolders
		result.append('<');result.append("StakeHolders");result.append('>');result.append("\r\n");
		// Progress rises by one per stakeholder from 40 and stops at 90: the first reports 40, the
		// third 42, and from the 51st on each reports 90. With no stakeholders the loop is skipped
		// and an empty StakeHolders element is written.
		int progress = 40;
		for(Baustelle.StakeHolder sh: site.getStakeholder()){
			result.append('<');result.append("StakeHolder");result.append('>');result.append("\r\n");
			result.append('<');result.append("Name");result.append('>');result.append(XMLHelper.filterForXML(sh._name));result.append('<');result.append('/');result.append("Name");result.append('>');result.append("\r\n");
			result.append('<');result.append("Mail");result.append('>');result.append(XMLHelper.filterForXML(sh._mailAddress));result.append('<');result.append('/');result.append("Mail");result.append('>');result.append("\r\n");
			result.append('<');result.append("Role");result.append('>');result.append(XMLHelper.filterForXML(sh._role));result.append('<');result.append('/');result.append("Role");result.append('>');result.append("\r\n");
			result.append('<');result.append('/');result.append("StakeHolder");result.append('>');result.append("\r\n");
			publishProgress(Integer.toString(Math.min(progress++, 90)));
		}
		result.append('<');result.append('/');result.append("StakeHolders");result.append('>');result.append("\r\n");

		result.append('<');result.append('/');result.append("ConstructionSite");result.append('>');result.append("\r\n");
		result.append('<');result.append('/');result.append("ConstructionSites");result.append('>');result.append("\r\n");
		// The root end tag gets no trailing "\r\n", unlike every other line.
		result.append('<');result.append('/');result.append("bauio");result.append('>');
		publishProgress(Integer.toString(95));
		final File file = new File(_path, _filename);
		// Written as UTF-8, the encoding the declaration names. A write error closes the writer.
		try (final Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
			out.write(result.toString());
		} catch (IOException e) {
			Log.e("XML", "Could not write file.");
			return null;
		}
		publishProgress(Integer.toString(100));
		return file;
	}
	@Override
	protected void onProgressUpdate(String... progress) {
		// Runs on the UI thread; progress[0] is always one of the integer strings published in
		// doInBackground.
		dialog.setProgress(Integer.parseInt(progress[0]));
	}
	@Override
	protected void onPostExecute(File file) {
		dialog.dismiss();
		callback.exportFinished(file);
	}
}
