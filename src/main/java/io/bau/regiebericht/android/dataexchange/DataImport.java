package io.bau.regiebericht.android.dataexchange;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import io.bau.regiebericht.android.R;
import io.bau.regiebericht.android.database.SQLiteAdapter;
import io.bau.regiebericht.android.model.Baustelle;
import io.bau.regiebericht.android.model.Company;
import io.bau.regiebericht.android.model.Employee;
import io.bau.regiebericht.android.model.ReportSettings;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a ".bio" file written by MasterDataExport or ConstructionSiteExport from a content: URI or
 * a file path and hands its contents to the callback on the UI thread. Sections missing from the
 * file come back as empty lists, or null for company and settings. A file that cannot be read or
 * parsed gives an error toast and no callback.
 */
public class DataImport extends AsyncTask<Void, Void, Boolean> {
	public interface IDataImportCallback{
		void exportFinished(List<String> units, List<String> qualifications, List<String> materials, List<String> equipment,
				List<Employee> employees, Company company, List<Baustelle> constructionSites, ReportSettings settings);
	}
	private final Context context;
	private final Uri data;
	private ProgressDialog dialog;
	private final IDataImportCallback callback;
	private final List<String> units = new ArrayList<String>(), qualifications = new ArrayList<String>(),
			materials = new ArrayList<String>(), equipment = new ArrayList<String>();
	private final List<Employee> employees = new ArrayList<Employee>();
	private final List<Baustelle> constructionSites = new ArrayList<Baustelle>();
	private Company company;
	private ReportSettings settings;

	/**
	 * The adapter is not used: reading the file needs no database, ImportedDataPersistor writes
	 * the data later.
	 */
	public DataImport(final Context context, final SQLiteAdapter adapter, final Uri data, final IDataImportCallback callback){
		this.context = context;
		this.data = data;
		this.callback = callback;

		dialog  = new ProgressDialog(this.context);
		dialog.setMessage(this.context.getString(R.string.IMPORT));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		InputStream is = null;
		try {
			if(ContentResolver.SCHEME_CONTENT.equals(data.getScheme())){
				is = context.getContentResolver().openInputStream(data);
			}else{
				is = new FileInputStream(new File(data.getPath()));
			}
			if(is == null){
				return Boolean.FALSE;
			}
			final XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			parse(parser);
			return Boolean.TRUE;
		} catch (IOException e) {
			Log.e("XML", "Could not read file " + data, e);
		} catch (XmlPullParserException e) {
			Log.e("XML", "Could not parse file " + data, e);
		} finally {
			if(is != null){
				try { is.close(); } catch (IOException e) {}
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * Elements with children of the same name (Name, Mail, Qualification) are read by the
	 * section readers, so a "Qualification" seen here is always an entry of the Qualifications
	 * list. Containers (bauio, MasterData, Units, ...) and unknown elements are walked through.
	 */
	private void parse(final XmlPullParser parser) throws XmlPullParserException, IOException {
		for(int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()){
			if(event != XmlPullParser.START_TAG){
				continue;
			}
			final String tag = parser.getName();
			if("Unit".equals(tag)){
				units.add(parser.nextText());
			}else if("Material".equals(tag)){
				materials.add(parser.nextText());
			}else if("Qualification".equals(tag)){
				qualifications.add(parser.nextText());
			}else if("Equipment".equals(tag)){
				equipment.add(parser.nextText());
			}else if("Employee".equals(tag)){
				employees.add(readEmployee(parser));
			}else if("Settings".equals(tag)){
				settings = readSettings(parser);
			}else if("Company".equals(tag)){
				company = readCompany(parser);
			}else if("ConstructionSite".equals(tag)){
				constructionSites.add(readConstructionSite(parser));
			}
		}
	}

	/**
	 * Moves to the next start tag inside the element the parser stood on at depth, and returns
	 * its name, or null at that element's end tag.
	 */
	private static String nextChild(final XmlPullParser parser, final int depth) throws XmlPullParserException, IOException {
		for(int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()){
			if(event == XmlPullParser.END_TAG && parser.getDepth() == depth){
				return null;
			}
			if(event == XmlPullParser.START_TAG){
				return parser.getName();
			}
		}
		throw new XmlPullParserException("Unexpected end of document");
	}

	private static Employee readEmployee(final XmlPullParser parser) throws XmlPullParserException, IOException {
		final int depth = parser.getDepth();
		String name = "", mail = "", qualification = null;
		for(String tag = nextChild(parser, depth); tag != null; tag = nextChild(parser, depth)){
			if("Name".equals(tag)){ name = parser.nextText(); }
			else if("Mail".equals(tag)){ mail = parser.nextText(); }
			else if("Qualification".equals(tag)){ qualification = parser.nextText(); }
		}
		// The qualification id has no meaning outside this device. ImportedDataPersistor maps the
		// qualification by its name.
		final Employee employee = new Employee(0, name, -1, mail);
		employee.setQualification(qualification);
		return employee;
	}

	private static ReportSettings readSettings(final XmlPullParser parser) throws XmlPullParserException, IOException {
		final int depth = parser.getDepth();
		String disclaimer = "";
		boolean showWeather = true, showLogo = true, showAddress = true;
		for(String tag = nextChild(parser, depth); tag != null; tag = nextChild(parser, depth)){
			if("ShowWeather".equals(tag)){ showWeather = "1".equals(parser.nextText().trim()); }
			else if("ShowLogo".equals(tag)){ showLogo = "1".equals(parser.nextText().trim()); }
			else if("ShowCompanyAddress".equals(tag)){ showAddress = "1".equals(parser.nextText().trim()); }
			else if("Disclaimer".equals(tag)){ disclaimer = parser.nextText(); }
		}
		return new ReportSettings(disclaimer, showLogo, showWeather, showAddress);
	}

	private static Company readCompany(final XmlPullParser parser) throws XmlPullParserException, IOException {
		final int depth = parser.getDepth();
		String name = "", address = "", logo = "";
		for(String tag = nextChild(parser, depth); tag != null; tag = nextChild(parser, depth)){
			if("Name".equals(tag)){ name = parser.nextText(); }
			else if("Address".equals(tag)){ address = parser.nextText(); }
			else if("Logo".equals(tag)){ logo = parser.nextText(); }
		}
		return new Company(0, name, address, XMLHelper.decodeBase64(logo));
	}

	private static Baustelle readConstructionSite(final XmlPullParser parser) throws XmlPullParserException, IOException {
		final int depth = parser.getDepth();
		final Baustelle site = new Baustelle();
		// StakeHolders is a container: its StakeHolder children are met in the same walk.
		for(String tag = nextChild(parser, depth); tag != null; tag = nextChild(parser, depth)){
			if("Name".equals(tag)){ site.setName(parser.nextText()); }
			else if("Client".equals(tag)){ site.setClient(parser.nextText()); }
			else if("CostCenter".equals(tag)){ site.setCost(parser.nextText()); }
			else if("StakeHolder".equals(tag)){ site.addStakeHolder(readStakeHolder(parser)); }
		}
		return site;
	}

	private static Baustelle.StakeHolder readStakeHolder(final XmlPullParser parser) throws XmlPullParserException, IOException {
		final int depth = parser.getDepth();
		String name = "", mail = "", role = "";
		for(String tag = nextChild(parser, depth); tag != null; tag = nextChild(parser, depth)){
			if("Name".equals(tag)){ name = parser.nextText(); }
			else if("Mail".equals(tag)){ mail = parser.nextText(); }
			else if("Role".equals(tag)){ role = parser.nextText(); }
		}
		return new Baustelle.StakeHolder(name, mail, role);
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if(dialog.isShowing()){
			dialog.dismiss();
		}
		if(success.booleanValue()){
			callback.exportFinished(units, qualifications, materials, equipment, employees, company, constructionSites, settings);
		}else{
			Toast.makeText(context, context.getString(R.string.AN_ERROR_OCCURED), Toast.LENGTH_LONG).show();
		}
	}
}
