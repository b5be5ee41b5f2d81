/*
 * Builds an overall report for one construction site as a PDF or CSV file on a background thread,
 * while a progress dialog is shown. The constructor reads the site and report settings, fixes the
 * output path and shows the dialog. doInBackground then loads the company and every work report of
 * the site and sums employee hours, machine hours and material amounts into OverallReportGroup
 * buckets chosen by the report type. It hands the buckets to createPdfFile or createCsvFile, which
 * publish progress from 10 to 100 through onProgressUpdate. onPostExecute dismisses the dialog and
 * passes the written file, or null when writing failed, to the callback.
 */
package io.bau.regiebericht.android.pdfexport;

import static io.bau.regiebericht.android.pro.Settings.MyR;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import io.bau.regiebericht.android.database.SQLiteAdapter;
import io.bau.regiebericht.android.model.AttachementImage;
import io.bau.regiebericht.android.model.Baustelle;
import io.bau.regiebericht.android.model.Company;
import io.bau.regiebericht.android.model.Regiebericht;
import io.bau.regiebericht.android.model.ReportSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OverallReportExporter extends AsyncTask<Void, String, File> {

	/**
	 * Joins two column values into one map key, so that rows must agree on both parts before their
	 * amounts are added; the writers split the key back on it. A value that itself holds this
	 * marker splits into more than two parts, and its row is not written.
	 */
	private static final String DELIMITER = "__DELIM__";
	
	/**
	 * Page coordinates in PDF points, measured from the bottom-left corner of the A4 page, so a
	 * row further down has a smaller y. TOP_LEFT_X also serves as every page margin.
	 */
	private static final int TOP_LEFT_X = 50;
	private static final int TOP_LEFT_Y = 790;

	/**
	 * Right edge of every box and rule, so boxes span x 50 to 550.
	 */
	private static final int TOP_RIGHT_X = 550;
	private static final int TOP_RIGHT_Y = 790;

	private static final int DELTA_DESC = 90;
	/**
	 * Height of one text row or box; every add...BoxText call lowers top by this amount.
	 */
	private static final int DELTA_HEAD = 20;
	private static final int DELTA_LINE = 20;
	/**
	 * Offset of the value column in the site header, which places values at x 165.
	 */
	private static final int DELTA_CONTENT_X = 115;

	/**
	 * CRLF line ends for every row of both CSV variants.
	 */
	private static final String LINE_FEED = "\r\n";

	private final Context context;
	private ProgressDialog dialog;
	private final String _filename;
	private final String _path;
	private final IOverallReportExporterCallback callback;

	private Company company;
	/**
	 * Column separator for the CSV output, set in the constructor from the file type.
	 */
	private String CSV_SEPARATOR = ";";

	private final SQLiteAdapter adapter;
	private final int constSiteId;
	private final OverallReportType type;
	private final OverallReportFileType fileType;
	private final boolean includeImages;

	/**
	 * Buckets filled by doInBackground and read by the writers, in the order the groups were
	 * created.
	 */
	private final List<OverallReportGroup> reportGroup;

	private final ReportSettings _settings;

	/**
	 * Report numbers of the site in cursor order; reused by the image appendix after grouping.
	 */
	private ArrayList<Integer> workReportIds;
	/**
	 * Maps each report number to the disposed-from value of that report, which is the key for
	 * commissioner grouping.
	 */
	private final Map<Integer, String> idToCommissionerGroup;

	private Baustelle constructionSite;

	/**
	 * Runs the reads that the writers need later and creates and shows the progress dialog, which
	 * stays up until onPostExecute dismisses it.
	 */
	public OverallReportExporter(Context context, SQLiteAdapter adapter, int constructionSiteID, OverallReportType type, OverallReportFileType fileType,
			boolean includeImages, IOverallReportExporterCallback callback) {
		this.context = context;
		this.adapter = adapter;
		this.callback = callback;
		this.constSiteId = constructionSiteID;
		this.type = type;
		this.fileType = fileType;
		this.includeImages = includeImages;
		reportGroup = new ArrayList<OverallReportExporter.OverallReportGroup>();
		idToCommissionerGroup = new HashMap<Integer, String>();
		
		// Plain CSV uses ';'; PDF and CSV_LINUX get ',', which only the CSV writer reads.
		if(fileType == OverallReportFileType.CSV) {
			CSV_SEPARATOR = ";";
		} else {
			CSV_SEPARATOR = ",";
		}

		// Output directory bau.io on external storage; mkdirs leaves an existing directory as it
		// is.
		String path = Environment.getExternalStorageDirectory().toString();
		_path = path + File.separator + "bau.io";
		File myDir = new File(_path);
		myDir.mkdirs();

		// The adapter is opened only for these two reads and closed right after them.
		adapter.openToRead();
		constructionSite = adapter.getConstructionSite(constructionSiteID);
		_settings = adapter.getReportSettings();
		adapter.close();

		// Type label appended to the file name; SUM_REPORT keeps the default text.
		String reportTypeName = context.getString(MyR.string.SUM_REPORT);
		if (type == OverallReportType.GROUPED_BY_WORK_REPORT) {
			reportTypeName = context.getString(MyR.string.GROUPED_BY_REPORT);
		}
		if (type == OverallReportType.GROUPED_BY_COMMISSIONER) {
			reportTypeName = context.getString(MyR.string.GROUPED_BY_COMMISSIONED_BY);
		}
		reportTypeName = "_" + reportTypeName.replace(" ", "_");

		// Example: for site "Main Street" and type text "Sum report", the name is the abbreviation
		// followed by "_Main_Street_Sum_report.pdf". The same site, type and format always map to
		// the same file, so a new export overwrites the old one. Characters that storage rejects in
		// a name, the path separator among them, become "_" as well.
		_filename = context.getString(MyR.string.OVERALL_REPORT_ABBR) + "_" + constructionSite.getName().replace(".", "_").replace(" ", "_")
				.replaceAll(PdfExportHelper.REJECTED_FILE_NAME_CHARS, "_") + reportTypeName
				+ (fileType == OverallReportFileType.PDF ? ".pdf" : ".csv");

		// Determinate bar from 0 to 100 that the user cannot cancel, so it stays until
		// onPostExecute.
		dialog = new ProgressDialog(context);
		dialog.setMessage(context.getString(MyR.string.OVERALL_REPORT));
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
	protected File doInBackground(Void... data) {
		// Rebuilt on each run; column 0 of the cursor holds the report number.
		workReportIds = new ArrayList<Integer>();

		// get workreport ids
		adapter.openToRead();
		// The company is needed later for the PDF logo, header and metadata.
		company = adapter.getCompanyInfo();
		Cursor all = adapter.getAllWorkings(constSiteId);
		for (boolean hasOne = all.moveToFirst(); hasOne; hasOne = all.moveToNext()) {
			workReportIds.add(new Integer(all.getInt(0)));
			// Also save for every workreport just the name of the commissioner
			Regiebericht rb = new Regiebericht();
			rb.setBaustellenId(constSiteId);
			rb.setNum(all.getInt(0));
			adapter.loadRegiebericht(rb);
			idToCommissionerGroup.put(new Integer(all.getInt(0)), rb.getDisposedFrom());
		}
		all.close();

		// execute logic depending on enum type
		switch (type) {
		case SUM_REPORT:
			// All three loops add into the same group, so a key seen in several reports ends with
			// the sum of its amounts; for example 4.0 and 3.5 hours for the same employee key give
			// 7.5.
			OverallReportGroup reportGroup = new OverallReportGroup();
			// everything is in one group
			reportGroup.groupName = "";
			for (Integer reportId : workReportIds) {
				groupEmployees(reportGroup, reportId);
			}
			for (Integer reportId : workReportIds) {
				groupMachines(reportGroup, reportId);
			}
			for (Integer reportId : workReportIds) {
				groupMaterials(reportGroup, reportId);

			}
			this.reportGroup.add(reportGroup);
			break;
		case GROUPED_BY_WORK_REPORT:
			for (Integer reportId : workReportIds) {
				// everything for one report number is in one group
				OverallReportGroup workReportGroup = new OverallReportGroup();
				// One group per report, named by the report-number label followed by a space and
				// the number, for example the label plus " 12".
				workReportGroup.groupName = (context.getString(MyR.string.WORK_REPORT_NUMBER)) + " " + reportId.intValue();
				groupEmployees(workReportGroup, reportId);
				groupMachines(workReportGroup, reportId);
				groupMaterials(workReportGroup, reportId);
				this.reportGroup.add(workReportGroup);
			}
			break;
		case GROUPED_BY_COMMISSIONER:
			// Groups are matched by their generated name through a linear search, so reports with
			// the same disposed-from value share one group and their amounts add up. A null value
			// becomes the text "null" in the name and groups those reports together. Groups keep
			// the order in which their first report appears.
			for (Integer reportId : workReportIds) {
				OverallReportGroup workReportGroup = null;
				String commissionerName = idToCommissionerGroup.get(reportId);
				for (OverallReportGroup o : this.reportGroup) {
					if (o.groupName.equals(generateCommissionerGroupName(commissionerName))) {
						workReportGroup = o;
						break;
					}
				}
				if (workReportGroup == null) {
					workReportGroup = new OverallReportGroup();
					workReportGroup.groupName = generateCommissionerGroupName(commissionerName);
					this.reportGroup.add(workReportGroup);
				}
				groupEmployees(workReportGroup, reportId);
				groupMachines(workReportGroup, reportId);
				groupMaterials(workReportGroup, reportId);

			}
			break;
		}

		// fresh data is in list
		adapter.close();
		File file = null;

		// CSV and CSV_LINUX go to the CSV writer, PDF to the PDF writer.
		if (fileType == OverallReportFileType.CSV || fileType == OverallReportFileType.CSV_LINUX) {
			file = createCsvFile();
		} else {
			file = createPdfFile();
		}
		return file;
	}

	private String generateCommissionerGroupName(String commissionerName) {
		// The same text serves for lookup and for naming a new group, so matching depends on this
		// format staying fixed.
		return context.getString(MyR.string.COMMISSIONED_BY) + ": " + commissionerName;
	}

	/**
	 * Cursor columns 1 and 3 form the key, which the writers label name and unit, and column 2 is
	 * the amount. A value that Float.parseFloat rejects, such as an empty string, skips that row
	 * without stopping the loop.
	 */
	private void groupMaterials(OverallReportGroup reportGroup, Integer reportId) {
		Cursor mats = adapter.getMaterialsSplitted(constSiteId, reportId);
		for (boolean hasOne = mats.moveToFirst(); hasOne; hasOne = mats.moveToNext()) {
			try {
				String key = mats.getString(1) + DELIMITER + mats.getString(3);
				Float amount = new Float(Float.parseFloat(mats.getString(2)));
				// get returns null for a new key, so the first amount is stored and later ones are
				// added to it.
				if (reportGroup.matGroup.get(key) == null) {
					reportGroup.matGroup.put(key, amount);
				} else {
					Float old = reportGroup.matGroup.get(key);
					reportGroup.matGroup.put(key, new Float(old.floatValue() + amount.floatValue()));
				}
			} catch (NumberFormatException e) {
				// throw away, it is not number
			}
		}
		mats.close();
	}

	/**
	 * The key is the text in column 1 alone, and column 2 holds the hours.
	 */
	private void groupMachines(OverallReportGroup reportGroup, Integer reportId) {
		Cursor mach = adapter.getMachineHours(constSiteId, reportId, "");
		for (boolean hasOne = mach.moveToFirst(); hasOne; hasOne = mach.moveToNext()) {
			try {
				String key = mach.getString(1);
				Float amount = new Float(Float.parseFloat(mach.getString(2)));
				if (reportGroup.machGroup.get(key) == null) {
					reportGroup.machGroup.put(key, amount);
				} else {
					Float old = reportGroup.machGroup.get(key);
					reportGroup.machGroup.put(key, new Float(old.floatValue() + amount.floatValue()));
				}
			} catch (NumberFormatException e) {
				// throw away, it is not number
			}
		}
		mach.close();
	}

	/**
	 * The key joins column 2 and column 1. The PDF shows them as "column 1, column 2", while the
	 * CSV writes column 2 under the qualification heading and column 1 under the name heading.
	 * Column 3 holds the hours.
	 */
	private void groupEmployees(OverallReportGroup reportGroup, Integer reportId) {
		Cursor empl = adapter.getWorkingHours(constSiteId, reportId, "");
		for (boolean hasOne = empl.moveToFirst(); hasOne; hasOne = empl.moveToNext()) {
			try {
				String key = empl.getString(2) + DELIMITER + empl.getString(1);
				Float amount = new Float(Float.parseFloat(empl.getString(3)));
				if (reportGroup.emplGroup.get(key) == null) {
					reportGroup.emplGroup.put(key, amount);
				} else {
					Float old = reportGroup.emplGroup.get(key);
					reportGroup.emplGroup.put(key, new Float(old.floatValue() + amount.floatValue()));
				}
			} catch (NumberFormatException e) {
				// throw away, it is not number
			}
		}
		empl.close();
	}

	private File createPdfFile() {

		// A4 with 50-point margins on all sides; the content below is placed at absolute
		// coordinates on the direct content layer.
		Document document = new Document(PageSize.A4, TOP_LEFT_X, TOP_LEFT_X, TOP_LEFT_X, TOP_LEFT_X);
		try {
			// Opening the stream overwrites a file left by an earlier export with the same name.
			PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(getPath()));

			document.open();
			addMetaData(document);

			PdfContentByte cb = writer.getDirectContent();

			// The logo is converted once and used again for the image appendix.
			byte[] logo = SQLiteAdapter.bitmapToByteArray(company.getLogo());
			String title = context.getString(MyR.string.OVERALL_REPORT) + " " + constructionSite.getName();
			PdfExportHelper.addHeader(_settings, document, cb, logo, title, company);
			// Standard Times fonts, not embedded, with text encoded as CP1252.
			BaseFont bf = BaseFont.createFont(BaseFont.TIMES_ROMAN, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
			BaseFont bfBold = BaseFont.createFont(BaseFont.TIMES_BOLD, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);

			cb.setFontAndSize(bfBold, 11);

			// content starts at a fixed position below the header
			int top = 740 - DELTA_HEAD;

			// Project
			cb.beginText();
			// Labels are bold 11 at x 50 and values regular 12 at x 165; top drops by 20 per row,
			// from 720 to 700 and then 680.
			cb.showTextAligned(PdfContentByte.ALIGN_LEFT, context.getString(MyR.string.CONSTRUCTION_PROJECT) + ":", TOP_LEFT_X, top, 0);
			cb.setFontAndSize(bf, 12);
			// Line breaks become ", " so that a multi-line field stays on one text row.
			cb.showTextAligned(PdfContentByte.ALIGN_LEFT, constructionSite.getName().replace("\n", ", "), TOP_LEFT_X + DELTA_CONTENT_X, top, 0);

			// Client
			cb.setFontAndSize(bfBold, 11);
			top = top - DELTA_HEAD;
			cb.showTextAligned(PdfContentByte.ALIGN_LEFT, context.getString(MyR.string.CLIENT) + ":", TOP_LEFT_X, top, 0);
			cb.setFontAndSize(bf, 12);
			cb.showTextAligned(PdfContentByte.ALIGN_LEFT, constructionSite.getClient().replace("\n", ", "), TOP_LEFT_X + DELTA_CONTENT_X, top, 0);

			// Cost centre
			cb.setFontAndSize(bfBold, 11);
			top = top - DELTA_HEAD;
			cb.showTextAligned(PdfContentByte.ALIGN_LEFT, context.getString(MyR.string.COST_CENTRE) + ":", TOP_LEFT_X, top, 0);
			cb.setFontAndSize(bf, 12);
			cb.showTextAligned(PdfContentByte.ALIGN_LEFT, constructionSite.getCost().replace("\n", ", "), TOP_LEFT_X + DELTA_CONTENT_X, top, 0);
			cb.setFontAndSize(bfBold, 11);

			top = top - DELTA_HEAD;

			cb.endText();

			// horizontal line
			cb.setLineWidth(0);
			cb.moveTo(TOP_LEFT_X, top);
			cb.lineTo(TOP_RIGHT_X, top);
			cb.stroke();

			// After the rule at 660, the first group starts 40 points lower, at 620.
			top = top - DELTA_HEAD - DELTA_LINE;

			publishProgress(Integer.toString(10));

			int i = 0;
			// Progress after each group is (i + 1) * 80 / groups + 10 with integer division, so it
			// reaches 90 after the last group.
			for (OverallReportGroup ors : reportGroup) {

				// A section start needs more room than a plain row, so header is true before each
				// section and false before each data row.
				top = checkPageBreak(top, document, cb, true);

				// if not default group show header
				if (ors.groupName != null && ors.groupName.trim().length() > 0) {
					// General Headline
					cb.beginText();

					cb.setFontAndSize(bfBold, 12);
					cb.showTextAligned(PdfContentByte.ALIGN_LEFT, ors.groupName, TOP_LEFT_X, top, 0);
					top = top - DELTA_HEAD;
					cb.endText();

					// horizontal line
					cb.setLineWidth(0);
					cb.moveTo(TOP_LEFT_X, top);
					cb.lineTo(TOP_RIGHT_X, top);
					cb.stroke();
				}

				// Numbers in the PDF follow the device locale, for example 7,5 or 7.5.
				Locale defaultLocale = Locale.getDefault();

				float hours = 0.0f;

				/****************************************************/
				/* WORKING HOURS */
				/****************************************************/
				fillBox(top, document, cb);
				cb.setFontAndSize(bfBold, 10);
				// Each title and header row is a grey fill from fillBox with the text and outline
				// drawn on top at the same top, so the fill matches the box.
				top = addOneColumnBoxText(context.getString(MyR.string.WORK_HOURS), top, document, cb);
				fillBox(top, document, cb);
				top = addTwoColumnBoxText(context.getString(MyR.string.NAME), context.getString(MyR.string.HOURS_ABBR), top, document, cb);

				// actual data
				cb.setFontAndSize(bf, 10);
				// Rows come in HashMap order, not sorted. A key whose second part is empty splits
				// into one element and is neither listed nor summed.
				for (String key : ors.emplGroup.keySet()) {
					String[] parts = key.split(DELIMITER);
					if (parts.length == 2) {
						// Checked before each row, so no row is started below y 75; the font is
						// set again after the check, which may have started a new page.
						top = checkPageBreak(top, document, cb, false);
						cb.setFontAndSize(bf, 10);
						top = addTwoColumnBoxText(parts[1] + ", " + parts[0], String.format(defaultLocale, "%.1f", ors.emplGroup.get(key).floatValue()), top, document,
								cb);
						hours += ors.emplGroup.get(key).floatValue();
					}
				}
				cb.setFontAndSize(bfBold, 10);
				// Sum row in bold; subtracting DELTA_HEAD leaves a blank row before the next
				// section.
				top = addTwoColumnBoxText(context.getString(MyR.string.SUM), String.format(defaultLocale, "%.1f", hours), top, document, cb) - DELTA_HEAD;
				// Reset so that machine hours are summed apart from employee hours.
				hours = 0.0f;

				/****************************************************/
				/* EQUIPMENT */
				/****************************************************/
				top = checkPageBreak(top, document, cb, true);
				cb.setFontAndSize(bfBold, 10);
				fillBox(top, document, cb);
				top = addOneColumnBoxText(context.getString(MyR.string.EQUIPMENT_PLURAL), top, document, cb);
				fillBox(top, document, cb);
				top = addTwoColumnBoxText(context.getString(MyR.string.DESCRIPTION_WORK), context.getString(MyR.string.HOURS_ABBR), top, document, cb);

				cb.setFontAndSize(bf, 10);
				// Machine keys are plain names, so no split is needed and every entry is listed.
				for (String key : ors.machGroup.keySet()) {
					top = checkPageBreak(top, document, cb, false);
					cb.setFontAndSize(bf, 10);
					top = addTwoColumnBoxText(key, String.format(defaultLocale, "%.1f", ors.machGroup.get(key).floatValue()), top, document, cb);
					hours += ors.machGroup.get(key).floatValue();
				}
				cb.setFontAndSize(bfBold, 10);
				top = addTwoColumnBoxText(context.getString(MyR.string.SUM), String.format(defaultLocale, "%.1f", hours), top, document, cb) - DELTA_HEAD;

				top = checkPageBreak(top, document, cb, true);

				/****************************************************/
				/* MATERIALS */
				/****************************************************/
				cb.setFontAndSize(bfBold, 10);
				// Materials are listed by name and unit with their amounts, and this section has
				// no sum row.
				fillBox(top, document, cb);
				top = addOneColumnBoxText(context.getString(MyR.string.ADDITIONAL_STUFF_THIRD_PARTY_SERVICES_AND_MORE), top, document, cb);
				fillBox(top, document, cb);
				top = addThreeColumnBoxText(context.getString(MyR.string.NAME), context.getString(MyR.string.UNIT), context.getString(MyR.string.AMOUNT), top, document,
						cb);

				cb.setFontAndSize(bf, 10);
				for (String key : ors.matGroup.keySet()) {
					String[] parts = key.split(DELIMITER);
					if (parts.length == 2) {
						top = checkPageBreak(top, document, cb, false);
						cb.setFontAndSize(bf, 10);
						top = addThreeColumnBoxText(parts[0], parts[1], String.format(defaultLocale, "%.1f", ors.matGroup.get(key).floatValue()), top, document, cb);
					}
				}

				// blank
				top -= DELTA_HEAD;

				// Inform caller over progress
				publishProgress(Integer.toString((i++ + 1) * 80 / reportGroup.size() + 10));
			}

			// Inform caller over progress
			publishProgress(Integer.toString(10 + 80));

			/** Add document ending */
			addFooter(document, cb);

			/** Add optional page with Images */
			if (includeImages) {
				// Reopened because doInBackground closed the adapter after grouping; the images of
				// all reports are gathered in report order.
				adapter.openToRead();

				// get all the images... for all reports
				List<AttachementImage> aiList = new ArrayList<AttachementImage>();
				for (Integer reportId : workReportIds) {
					aiList.addAll(adapter.getImages(constSiteId, reportId));
				}
				adapter.close();

				String appendixLetter = "A";
				Font fDefault = new Font(bf, 11);

				PdfExportHelper.addImageAppendix(_settings, document, cb, fDefault, logo, company, aiList, appendixLetter, context);
			}

			// / final command for PDF
			cb.sanityCheck();
			// The document is closed before the writer; only after both closes is 100 published
			// and the file returned.
			document.close();
			writer.close();

			// Inform caller over progress
			publishProgress(Integer.toString(10 + 90));

			return new File(getPath());
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A failed document is closed, which releases its file, and the partial file is removed.
		document.close();
		new File(getPath()).delete();
		return null;
	}

	/**
	 * Example: with header true the limit is 100, so top 90 draws a footer, starts a new page and
	 * restarts at 770. With header false, 90 is still above 75 and drawing goes on. Rows reach
	 * down to top - 10, which keeps them clear of the footer text at y 20.
	 */
	private int checkPageBreak(int top, Document document, PdfContentByte cb, boolean header) throws IOException, DocumentException {
		// space needed above the bottom margin before a new page is started
		int minTop = (header ? 50 : 25) + 50;

		// go back to top in PDF and make a new page if necessary
		if (top < minTop) {
			addFooter(document, cb);
			document.newPage();
			document.setPageCount(document.getPageNumber() + 1);
			top = TOP_LEFT_Y - DELTA_HEAD;
		}
		return top;
	}

	/**
	 * Draws at y 20 the credit text right-aligned at 550, the document's page number plus one at
	 * 50, and today's date in the device's default format centred at 300. It is called before each
	 * page break and once after the last group.
	 */
	private void addFooter(Document document, PdfContentByte cb) throws IOException, DocumentException {
		cb.beginText();

		BaseFont bf = BaseFont.createFont(BaseFont.TIMES_ROMAN, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
		cb.setFontAndSize(bf, 10);
		cb.showTextAligned(PdfContentByte.ALIGN_RIGHT, context.getString(MyR.string.CREATED_WITH_BAU_IO), TOP_RIGHT_X, 20, 0);
		cb.showTextAligned(PdfContentByte.ALIGN_LEFT, Integer.toString(document.getPageNumber() + 1), TOP_LEFT_X, 20, 0);

		String date = DateFormat.getDateInstance().format(new Date());
		cb.showTextAligned(PdfContentByte.ALIGN_CENTER, date, (TOP_RIGHT_X + TOP_LEFT_X) / 2, 20, 0);
		cb.endText();
	}

	/**
	 * Method drawing a box and inserting a two column text.
	 * 
	 * @return the position of the next line
	 */
	private int addTwoColumnBoxText(String name, String contents, int top, Document document, PdfContentByte cb) {
		// The text baseline is 6 below top, inside a 20-high box from top - 10 to top + 10; the
		// divider at x 500 leaves a 50-point column for the value, right-aligned at 547.
		cb.beginText();
		cb.showTextAligned(PdfContentByte.ALIGN_LEFT, name, TOP_LEFT_X + 3, top - 6, 0);
		cb.showTextAligned(PdfContentByte.ALIGN_RIGHT, contents, TOP_RIGHT_X - 3, top - 6, 0);
		cb.endText();
		// draw just one rectangle
		cb.setLineWidth(1);
		cb.moveTo(TOP_LEFT_X, top - 10);
		cb.lineTo(TOP_RIGHT_X, top - 10);
		cb.lineTo(TOP_RIGHT_X, top + 10);
		cb.lineTo(TOP_LEFT_X, top + 10);
		cb.lineTo(TOP_LEFT_X, top - 10);
		cb.stroke();
		// draw line
		cb.setLineWidth(1);
		cb.moveTo(TOP_RIGHT_X - 50, top - 10);
		cb.lineTo(TOP_RIGHT_X - 50, top + 10);
		cb.stroke();

		return top - DELTA_HEAD;
	}

	/**
	 * Method drawing a box and inserting a three column text.
	 * 
	 * @return the position of the next line
	 */
	private int addThreeColumnBoxText(String name, String unit, String contents, int top, Document document, PdfContentByte cb) {
		// Dividers at x 400 and 500 make the unit column 100 wide, centred at 450, and the amount
		// column 50 wide.
		cb.beginText();
		cb.showTextAligned(PdfContentByte.ALIGN_LEFT, name, TOP_LEFT_X + 3, top - 6, 0);
		cb.showTextAligned(PdfContentByte.ALIGN_CENTER, unit, TOP_RIGHT_X - 100, top - 6, 0);
		cb.showTextAligned(PdfContentByte.ALIGN_RIGHT, contents, TOP_RIGHT_X - 3, top - 6, 0);
		cb.endText();
		// draw just one rectangle
		cb.setLineWidth(1);
		cb.moveTo(TOP_LEFT_X, top - 10);
		cb.lineTo(TOP_RIGHT_X, top - 10);
		cb.lineTo(TOP_RIGHT_X, top + 10);
		cb.lineTo(TOP_LEFT_X, top + 10);
		cb.lineTo(TOP_LEFT_X, top - 10);
		cb.stroke();
		//draw lines
		cb.setLineWidth(1);
		cb.moveTo(TOP_RIGHT_X - 150, top - 10);
		cb.lineTo(TOP_RIGHT_X - 150, top + 10);
		cb.stroke();
		cb.setLineWidth(1);
		cb.moveTo(TOP_RIGHT_X - 50, top - 10);
		cb.lineTo(TOP_RIGHT_X - 50, top + 10);
		cb.stroke();

		return top - DELTA_HEAD;
	}

	/**
	 * Method drawing the background of a new box.
	 */
	private void fillBox(int top, Document document, PdfContentByte cb) {
		// saveState and restoreState keep the grey fill colour from carrying over to later text
		// and lines.
		cb.saveState();
		cb.setRGBColorFill(200, 200, 200);
		// Covers x 50 to 550 and top - 10 to top + 10, the same area as the outlined box.
		cb.rectangle(TOP_LEFT_X, top - 10, TOP_RIGHT_X - TOP_LEFT_X, DELTA_HEAD);
		cb.fill();
		cb.restoreState();
	}

	/**
	 * Method drawing a box without background and adding text into it.
	 * 
	 * @return the top
	 */
	private int addOneColumnBoxText(String name, int top, Document document, PdfContentByte cb) {
		return addOneColumnBoxText(false, name, top, document, cb);
	}

	/**
	 * Method drawing a box, optionally with a background, and adding text into it.
	 * 
	 * @return the top
	 */
	private int addOneColumnBoxText(boolean shadowed, String name, int top, Document document, PdfContentByte cb) {
		if (shadowed) {
			fillBox(top, document, cb);
		}
		cb.beginText();
		cb.showTextAligned(PdfContentByte.ALIGN_LEFT, name, TOP_LEFT_X + 3, top - 6, 0);
		cb.endText();
		cb.setLineWidth(1);
		cb.moveTo(TOP_LEFT_X, top - 10);
		cb.lineTo(TOP_RIGHT_X, top - 10);
		cb.lineTo(TOP_RIGHT_X, top + 10);
		cb.lineTo(TOP_LEFT_X, top + 10);
		cb.lineTo(TOP_LEFT_X, top - 10);
		cb.stroke();

		return top - DELTA_HEAD;
	}

	/**
	 * The same location that createCsvFile builds with new File(_path, _filename).
	 */
	private String getPath() {
		return _path + File.separator + _filename;
	}

	/**
	 * Relies on company, which doInBackground loads, so this must run after it.
	 */
	private void addMetaData(Document document) {
		document.addTitle(context.getString(MyR.string.OVERALL_REPORT) + " " + constructionSite.getName());
		document.addSubject(context.getString(MyR.string.OVERALL_REPORT) + " " + constructionSite.getName());
		document.addKeywords("");
		document.addAuthor(company.getName());
		document.addCreator(company.getName());
	}

	/**
	 * Builds the whole file in memory and then writes it at once. Each group yields a title row,
	 * then work hours and machines, each with a title, a column header, data rows and a sum row,
	 * then a materials list. Sum and machine rows put two separators after the first cell, so the
	 * value lands in the third column under the hours heading.
	 */
	private File createCsvFile() {
		
		Locale defaultLocale = Locale.getDefault();
		// CSV_LINUX uses English formatting, so 7.5 hours is written as 7.5 whatever the device
		// locale.
		if(fileType == OverallReportFileType.CSV_LINUX) {
			defaultLocale = Locale.ENGLISH;
		}
		
		StringBuilder result = new StringBuilder();

		// print head information
		result.append(filterForCsvValue(context.getString(MyR.string.CONSTRUCTION_PROJECT)) + CSV_SEPARATOR + filterForCsvValue(constructionSite.getName()) + LINE_FEED);
		result.append(filterForCsvValue(context.getString(MyR.string.CLIENT)) + CSV_SEPARATOR + filterForCsvValue(constructionSite.getClient()) + LINE_FEED);
		result.append(filterForCsvValue(context.getString(MyR.string.COST_CENTRE)) + CSV_SEPARATOR + filterForCsvValue(constructionSite.getCost()) + LINE_FEED);
		result.append(LINE_FEED);

		// Inform caller over progress
		publishProgress(Integer.toString(10));
		int i = 0;
		
		for (OverallReportGroup ors : reportGroup) {
			String value = ors.groupName;

			// Group name row, which is an empty quoted cell for SUM_REPORT.
			result.append(filterForCsvValue(value) + LINE_FEED);
			float hours = 0.0f;

			// employee
			value = context.getString(MyR.string.WORK_HOURS);
			// Title rows end with a separator, which gives them a second, empty cell.
			result.append(filterForCsvValue(value) + CSV_SEPARATOR + LINE_FEED);
			value = context.getString(MyR.string.QUALIFICATION);
			result.append(filterForCsvValue(value) + CSV_SEPARATOR);
			value = context.getString(MyR.string.NAME);
			result.append(filterForCsvValue(value) + CSV_SEPARATOR);
			value = context.getString(MyR.string.HOURS_ABBR);
			result.append(filterForCsvValue(value) + LINE_FEED);

			for (String key : ors.emplGroup.keySet()) {
				String[] parts = key.split(DELIMITER);
				if (parts.length == 2) {
					result.append(filterForCsvValue(parts[0]) + CSV_SEPARATOR);
					result.append(filterForCsvValue(parts[1]) + CSV_SEPARATOR);
					result.append(filterForCsvValue(String.format(defaultLocale, "%.1f", ors.emplGroup.get(key).floatValue())) + LINE_FEED);
					hours += ors.emplGroup.get(key).floatValue();
				}
			}

			value = context.getString(MyR.string.SUM);
			result.append(filterForCsvValue(value) + CSV_SEPARATOR + CSV_SEPARATOR);
			result.append(filterForCsvValue(String.format(defaultLocale, "%.1f", hours)) + LINE_FEED);
			result.append(LINE_FEED);

			hours = 0.0f;

			// machine
			value = context.getString(MyR.string.EQUIPMENT_PLURAL);
			result.append(filterForCsvValue(value) + CSV_SEPARATOR + LINE_FEED);
			value = context.getString(MyR.string.DESCRIPTION_WORK);
			result.append(filterForCsvValue(value) + CSV_SEPARATOR + CSV_SEPARATOR);
			value = context.getString(MyR.string.HOURS_ABBR);
			result.append(filterForCsvValue(value) + LINE_FEED);

			for (String key : ors.machGroup.keySet()) {
				result.append(filterForCsvValue(key) + CSV_SEPARATOR + CSV_SEPARATOR);
				result.append(filterForCsvValue(String.format(defaultLocale, "%.1f", ors.machGroup.get(key).floatValue())) + LINE_FEED);
				hours += ors.machGroup.get(key).floatValue();
			}

			value = context.getString(MyR.string.SUM);
			result.append(filterForCsvValue(value) + CSV_SEPARATOR + CSV_SEPARATOR);
			result.append(filterForCsvValue(String.format(defaultLocale, "%.1f", hours)) + LINE_FEED);
			result.append(LINE_FEED);

			// materials
			value = context.getString(MyR.string.ADDITIONAL_STUFF_THIRD_PARTY_SERVICES_AND_MORE);
			result.append(filterForCsvValue(value) + CSV_SEPARATOR + LINE_FEED);
			value = context.getString(MyR.string.NAME);
			result.append(filterForCsvValue(value) + CSV_SEPARATOR);
			value = context.getString(MyR.string.UNIT);
			result.append(filterForCsvValue(value) + CSV_SEPARATOR);
			value = context.getString(MyR.string.AMOUNT);
			result.append(filterForCsvValue(value) + LINE_FEED);

			for (String key : ors.matGroup.keySet()) {
				String[] parts = key.split(DELIMITER);
				if (parts.length == 2) {
					result.append(filterForCsvValue(parts[0]) + CSV_SEPARATOR);
					result.append(filterForCsvValue(parts[1]) + CSV_SEPARATOR);
					result.append(filterForCsvValue(String.format(defaultLocale, "%.1f", ors.matGroup.get(key).floatValue())) + LINE_FEED);
				}
			}

			// blank
			result.append(LINE_FEED);

			// Inform caller over progress
			publishProgress(Integer.toString((i++ + 1) * 80 / reportGroup.size() + 10));
		}

		// Inform caller over progress
		publishProgress(Integer.toString(90));

		File file = new File(_path, _filename);
		// The file is written as ISO-8859-1, and characters outside it are written as the
		// encoder's replacement character. Any write failure closes the writer and returns null,
		// which then reaches the callback.
		try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), "ISO-8859-1")) {
			out.write(result.toString());
		} catch (IOException e) {
			Log.e("CSV", "Could not write file.");
			return null;
		}

		// Inform caller over progress
		publishProgress(Integer.toString(100));

		return file;
	}

	/**
	 * Every value is wrapped in double quotes, so separators and line breaks inside it stay in one
	 * cell. Inner double quotes become single quotes, so no quote escaping is needed; for example,
	 * a 12" pipe is written as "a 12' pipe".
	 */
	private String filterForCsvValue(String value) {
		if(value.contains("\"")) {
			return "\"" + value.replace("\"", "'") + "\"";
		}
		return "\"" + value + "\"";
	}

	/**
	 * Numbers from 0 to 100 move the bar, whose maximum is 100; any other text, such as the text
	 * setDialogTitle sends, replaces the dialog message.
	 */
	@Override
	protected void onProgressUpdate(String... progress) {
		try {
			dialog.setProgress(Integer.parseInt(progress[0]));
		} catch (NumberFormatException e) {
			dialog.setMessage(progress[0]);
		}
	}

	@Override
	protected void onPostExecute(File file) {
		dialog.dismiss();
		callback.exportFinished(file);
	}

	/**
	 * Method sending a message to the UI thread that is shown in the progress dialog.
	 * 
	 * @param strResource
	 *            string resource appended to the message
	 */
	private void setDialogTitle(int strResource) {
		// The text is not a number, so onProgressUpdate shows it as the message instead of moving
		// the bar.
		publishProgress(context.getString(MyR.string.WORK_REPORT) + ": " + context.getString(strResource));
	}

	/**
	 * Chooses how doInBackground splits reports into groups: one group, one group per report, or
	 * one group per disposed-from value.
	 */
	public enum OverallReportType {
		SUM_REPORT, GROUPED_BY_WORK_REPORT, GROUPED_BY_COMMISSIONER
	}

	/**
	 * PDF is written by createPdfFile; both CSV kinds are written by createCsvFile and differ in
	 * separator and number locale.
	 */
	public enum OverallReportFileType {
		PDF, CSV, CSV_LINUX
	}

	/**
	 * Receives the finished file, or null when the PDF or CSV could not be written.
	 */
	public interface IOverallReportExporterCallback {
		public void exportFinished(File f);
	}

	/**
	 * Holds one group's sums, each map going from a key built by the matching group method to the
	 * summed amount; groupName is empty for SUM_REPORT.
	 */
	private class OverallReportGroup {

		String groupName;
		Map<String, Float> emplGroup = new HashMap<String, Float>();
		Map<String, Float> machGroup = new HashMap<String, Float>();
		Map<String, Float> matGroup = new HashMap<String, Float>();

	}
}
