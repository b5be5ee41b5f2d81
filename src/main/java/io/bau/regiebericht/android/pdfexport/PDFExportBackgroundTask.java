/*
 * Builds the PDF for one work report and hands the result to a callback as an AsyncTask.
 * onPreExecute runs on the UI thread: it opens the adapter, reads the company, site, hours,
 * materials, images and settings, and creates the WorkReportExporter. doInBackground generates the
 * document only when recreate was set, then closes the adapter. onPostExecute passes the
 * construction site and the exporter's path to the callback that was given to execute. The fields
 * pdf, constructionSite, recreate and dialog carry state between these three steps.
 */
package io.bau.regiebericht.android.pdfexport;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import io.bau.regiebericht.android.database.SQLiteAdapter;
import io.bau.regiebericht.android.model.AttachementImage;
import io.bau.regiebericht.android.model.Baustelle;
import io.bau.regiebericht.android.model.Company;
import io.bau.regiebericht.android.model.Regiebericht;
import io.bau.regiebericht.android.model.ReportSettings;
import io.bau.regiebericht.android.pro.Settings;

import java.util.List;

/**
 * All three generic types are the callback type; the callback given to execute is simply returned
 * as the result.
 */
public class PDFExportBackgroundTask extends
		AsyncTask<PDFExportBackgroundTask.IOnFinishCallback, PDFExportBackgroundTask.IOnFinishCallback,  PDFExportBackgroundTask.IOnFinishCallback>
{
	private final byte[] _clientSign;
	private final byte[] _compSign;
	private final Regiebericht _regiebericht;
	private final SQLiteAdapter _sqLiteAdapter;
	private final Context context;
	private Baustelle constructionSite;
	private ProgressDialog dialog;
	private final boolean forceRenew;
	private WorkReportExporter pdf;
	private boolean recreate;
	
	public PDFExportBackgroundTask(final Context _ctx, final SQLiteAdapter _adapter, final Regiebericht _report, final byte[] _compsign,
			final byte[] _clientsign, final boolean forceRenew)
	{
		this.context = _ctx;
		this._sqLiteAdapter = _adapter;
		this._regiebericht = _report;
		this._compSign = _compsign;
		this._clientSign = _clientsign;
		this.forceRenew = forceRenew;
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		
		final int baustellenId = this._regiebericht.getBaustellenId();
		final int VrNum = this._regiebericht.getNum();
		final Company comp;
		final Cursor machines;
		final Cursor work;
		final Cursor materials;
		final ReportSettings settings;
		
		// The adapter stays open from here until doInBackground closes it, even when no document
		// is generated.
		this._sqLiteAdapter.openToRead();
		
		// aufbereiteten Daten sammeln
		comp = this._sqLiteAdapter.getCompanyInfo();
		this.constructionSite = this._sqLiteAdapter.getConstructionSite(this._regiebericht.getBaustellenId());
		machines = this._sqLiteAdapter.getMachineHours(baustellenId, VrNum, "");
		work = this._sqLiteAdapter.getWorkingHours(baustellenId, VrNum, "");
		materials = this._sqLiteAdapter.getMaterialsSplitted(baustellenId, VrNum);
		final List<AttachementImage> images = this._sqLiteAdapter.getImages(this._regiebericht.getBaustellenId(), this._regiebericht.getNum());
		
		// PDF-Exporter vorbereiten
		settings = this._sqLiteAdapter.getReportSettings();
		this.pdf = new WorkReportExporter(settings, this._regiebericht, comp, this.constructionSite, machines, work, materials, this._clientSign, this._compSign, images, this.context);
		
		// Creation of the PDF requires some time,
		// but only do so if the PDF is not already existing in a current version
		if (this.pdf.shouldRecreate(this._sqLiteAdapter, this.forceRenew) && !this._regiebericht.isLocked())
		{
			// Set only when the exporter asks for regeneration and the report is not locked.
			// Otherwise the callback still receives the exporter's path, but nothing is generated.
			this.recreate = true;
			// The indeterminate progress dialog appears only when work will actually run in the
			// background.
			this.dialog = ProgressDialog.show(this.context, this.context.getString(Settings.MyR.string.GENERATING), this.context.getString(Settings.MyR.string.PLEASE_WAIT), true);
		}
	}
	
	@Override
	protected IOnFinishCallback doInBackground(final IOnFinishCallback... params)
	{
		if (this.recreate)
		{
			this.pdf.generateDoc(this._sqLiteAdapter, this.forceRenew);
		}
		this._sqLiteAdapter.close();
		
		// execute must be passed at least one callback, or this indexing throws.
		return params[0];
	}
	
	@Override
	protected void onPostExecute(final IOnFinishCallback result)
	{
		super.onPostExecute(result);
		// The callback runs before the dialog is dismissed.
		result.finished(this.constructionSite, this.pdf.getPath());
		
		// The dialog is null whenever no regeneration was started.
		if (this.dialog != null)
		{
			this.dialog.dismiss();
		}
	}
	
	// callback to export the file
	public interface IOnFinishCallback
	{
		public void finished(Baustelle baustelle, String path);
	}
}
