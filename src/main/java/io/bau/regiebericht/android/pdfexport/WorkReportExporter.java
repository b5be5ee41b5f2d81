/*
 * Builds a one-page A4 PDF for a work report from its report record, construction site, company,
 * three cursors (employee hours, machine hours, material), two signature images and optional
 * attachment images, and saves it under a fixed folder on external storage. The constructor fixes
 * the output path. shouldRecreate weighs file presence against a database flag. generateDoc draws
 * the page at absolute coordinates on the direct content and, if the description overflows its
 * box, repeats it on an appendix page before any image appendix. The cursors are only read forward
 * from where the caller left them, so they must be positioned before their first row.
 */
package io.bau.regiebericht.android.pdfexport;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;

import io.bau.regiebericht.android.R;
import io.bau.regiebericht.android.database.SQLiteAdapter;
import io.bau.regiebericht.android.model.AttachementImage;
import io.bau.regiebericht.android.model.Baustelle;
import io.bau.regiebericht.android.model.Company;
import io.bau.regiebericht.android.model.Regiebericht;
import io.bau.regiebericht.android.model.ReportSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class WorkReportExporter {
	/**
	 * Coordinates are PDF points measured from the lower-left corner, so x 50 to 550 spans the
	 * page width inside the 50-point margins the document is created with.
	 */
	private static final int TOP_LEFT_X = 50;
	private static final int TOP_LEFT_Y = 790;
	private static final int TOP_RIGHT_X = 550;
	private static final int TOP_RIGHT_Y = 790;

	/**
	 * Used once, to place the first header row at 740 - 20 = 720.
	 */
	private static final int DELTA_HEAD = 20;
	private static final int DELTA_LINE = 20;
	private static final int DELTA_CONTENT_X = 115;
	/**
	 * Vertical step between header rows; with it the rows fall at 720, 704 (danger), then 690,
	 * 676, 662 and 648.
	 */
	private static final int DELTA_LINE_HEADER = 14;
	private static final int DELTA_DESC = 90;

	/**
	 * Encoded image bytes. An empty array means no signature is drawn; the arrays must not be
	 * null, because their length is read.
	 */
	private byte[] _signClient, _signComp;
	private Baustelle _constructionZone;
	private Company _company;
	private Regiebericht _regiebericht;
	/**
	 * Read by column index only. Employees use columns 3, then 2 and 1 joined by a comma; machines
	 * use 2 then 1; material uses 2, 3 then 1.
	 */
	private Cursor _material, _emplHours, _machineHours;
	private final List<AttachementImage> _images;
	private final Context _context;
	private final ReportSettings _settings;
	private String _filename, _path;

	public WorkReportExporter(ReportSettings settings, Regiebericht regiebericht,
							  Company comp, Baustelle con, Cursor machine, Cursor empl, Cursor material, byte[] signClient, byte[] signComp,
							  List<AttachementImage> images, Context context) {
		_regiebericht = regiebericht;
		_company = comp;
		_constructionZone = con;
		_machineHours = machine;
		_emplHours = empl;
		_material = material;
		_signClient = signClient;
		_signComp = signComp;
		_context = context;
		_settings = settings;
		_images = images;
		String root = Environment.getExternalStorageDirectory().toString();
		_path = root + File.separator + "bau.io";
		// Id and name are joined without a separator. The file is stored in the "bau.io" folder
		// under external storage; characters that storage rejects in a name, the path separator
		// among them, become "_".
		_filename = _constructionZone.getId()+_constructionZone.getName().replaceAll(PdfExportHelper.REJECTED_FILE_NAME_CHARS, "_") + _context.getString(R.string.WORK_REPORT_FILE_PREFIX)
				+_regiebericht.getNum() + ".pdf";
	}

	/**
	 * Used both to open the output stream and to delete a failed file, so both always act on the
	 * same path.
	 */
	public String getPath() {
		return _path + File.separator + _filename;
	}

	/**
	 * Short-circuits: the database is only asked when the file exists and no renewal is forced.
	 */
	public boolean shouldRecreate(SQLiteAdapter openSqlAdapter, boolean forceRenew) {
		File file = new File(_path, _filename);
		return !file.exists() || forceRenew
				|| openSqlAdapter.pdfNeedsToBeCreated(_constructionZone.getId(), _regiebericht.getNum());
	}

	public void generateDoc(SQLiteAdapter openSqlAdapter, boolean forceRenew) {
		final Document document = new Document(PageSize.A4, 50, 50, 50, 50);
		boolean written = false;
		try {
			File folder = new File(_path);
			// The result of mkdirs is ignored; if the folder is still missing, the
			// FileOutputStream below throws FileNotFoundException, an IOException, and the
			// partial-file cleanup runs.
			folder.mkdirs();
			final String path = getPath();
			// The writer must be attached before open(), so that everything added afterwards goes
			// to this file.
			final PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(path));
			document.open();
			addMetaData(document);
			final PdfContentByte cb = writer.getDirectContent();
            // Converted once and reused for the header of the main page and of every appendix
            // page.
            final byte[] logo = SQLiteAdapter.bitmapToByteArray(_company.getLogo());
			PdfExportHelper.addHeader(_settings, document, cb, logo, (_context.getString(R.string.WORK_REPORT_NUMBER)+" "+_regiebericht.getNum()), _company);

			BaseFont bf = BaseFont.createFont(BaseFont.TIMES_ROMAN, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
			BaseFont bold = BaseFont.createFont(BaseFont.TIMES_BOLD, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
			cb.setFontAndSize(bold, 11);

			// left top info
			int y = 740 - DELTA_HEAD;
			// Labels use bold 11 and values regular 12, so the font is switched before and after
			// each value.
			cb.beginText();
			cb.showTextAligned(Element.ALIGN_LEFT, _context.getString(R.string.CONSTRUCTION_PROJECT) + ":", TOP_LEFT_X, y, 0);
			cb.setFontAndSize(bf, 12);
			cb.showTextAligned(Element.ALIGN_LEFT, _constructionZone.getName().replace("\n", ", "),	TOP_LEFT_X + DELTA_CONTENT_X, y, 0);
			cb.setFontAndSize(bold, 11);
			y -= 16;
			cb.showTextAligned(Element.ALIGN_LEFT, _context.getString(R.string.IMMINENT_DANGER) + ":", TOP_LEFT_X + 15, y, 0);
			cb.endText();

			// Builds the outline of a 10 by 10 box from y = 704 up to 714 beside the danger label;
			// it is stroked in one of the two branches below.
			cb.moveTo(50, y);
			cb.lineTo(60, y);
			cb.lineTo(60, 714);
			cb.lineTo(50, 714);
			cb.lineTo(50, y);

			// A danger value of 1 adds both diagonals to the same path, so the box is stroked with
			// an X; any other value strokes the empty box.
			if (_regiebericht.getDanger() == 1) {
				cb.moveTo(50, y);
				cb.lineTo(60, 714);
				cb.lineTo(50, 714);
				cb.lineTo(60, y);
				cb.stroke();
				cb.setFontAndSize(bf, 12);

				cb.beginText();
				cb.showTextAligned(Element.ALIGN_LEFT, _regiebericht.getDangerText().replace("\n", ", "),
						TOP_LEFT_X + DELTA_CONTENT_X, y, 0);
				cb.setFontAndSize(bold, 11);
				cb.endText();
			}
			else cb.stroke();
			cb.beginText();

			y = y - DELTA_LINE_HEADER;
			cb.showTextAligned(Element.ALIGN_LEFT, _context.getString(R.string.CLIENT) + ":", TOP_LEFT_X, y, 0);
			cb.setFontAndSize(bf, 12);
			cb.showTextAligned(Element.ALIGN_LEFT, _constructionZone.getClient().replace("\n", ", "),
					TOP_LEFT_X + DELTA_CONTENT_X, y, 0);
			cb.setFontAndSize(bold, 11);
			y = y - DELTA_LINE_HEADER;
			cb.showTextAligned(Element.ALIGN_LEFT, _context.getString(R.string.COST_CENTRE) + ":", TOP_LEFT_X, y, 0);
			cb.setFontAndSize(bf, 12);
			cb.showTextAligned(Element.ALIGN_LEFT, _constructionZone.getCost().replace("\n", ", "),
					TOP_LEFT_X + DELTA_CONTENT_X, y, 0);
			cb.setFontAndSize(bold, 11);
			y = y - DELTA_LINE_HEADER;
			cb.showTextAligned(Element.ALIGN_LEFT, _context.getString(R.string.LOCATION)+ ":", TOP_LEFT_X, y, 0);
			cb.setFontAndSize(bf, 12);
			cb.showTextAligned(Element.ALIGN_LEFT, _regiebericht.getLocation().replace("\n", ", "),
					TOP_LEFT_X + DELTA_CONTENT_X, y, 0);
			cb.setFontAndSize(bold, 11);
			y = y - DELTA_LINE_HEADER;
			cb.showTextAligned(Element.ALIGN_LEFT, _context.getString(R.string.COMMISSIONED_BY) + ":", TOP_LEFT_X,	y, 0);
			cb.setFontAndSize(bf, 12);
			cb.showTextAligned(Element.ALIGN_LEFT, _regiebericht.getDisposedFrom().replace("\n", ", "), TOP_LEFT_X + DELTA_CONTENT_X, y, 0);
			cb.setFontAndSize(bold, 11);

            // Shares the commissioned-by row (y = 648). Labels are right-aligned to end at x 370
            // and 530, the weather value starts at 380 and the temperature is right-aligned to
            // 550.
            if(_settings.isShowWeatherInformation()){
                cb.showTextAligned(Element.ALIGN_RIGHT, _context.getString(R.string.WEATHER) + ":", TOP_RIGHT_X - 180, y, 0);
                cb.setFontAndSize(bf, 12);
                cb.showTextAligned(Element.ALIGN_LEFT, _regiebericht.getWeather(), TOP_RIGHT_X - 170, y, 0);
                cb.setFontAndSize(bold, 11);
                cb.showTextAligned(Element.ALIGN_RIGHT, _context.getString(R.string.TEMPERATURE) + ":",
                        TOP_RIGHT_X - 20, y, 0);
                cb.setFontAndSize(bf, 12);
                cb.showTextAligned(Element.ALIGN_RIGHT, "" + _regiebericht.getTemperature(), TOP_RIGHT_X, y, 0);
                cb.setFontAndSize(bold, 11);
            }
			cb.endText();

			// With the fixed steps above, bottom is always 638.
			y -= 10;

			// draw empty table for signatures, work times and materials
			final int bottom = y;
			// Height used to space the eleven rows of the hours tables: 638 - 455 = 183, about
			// 16.6 points per row.
			final float lineLen = bottom - 455f;
			cb.setLineWidth(1f);
			// Outer frame: one box from bottom down to 548 holds the description, and a second
			// from 548 down to 120 holds the tables and the disclaimer.
			cb.moveTo(TOP_LEFT_X, bottom);
			cb.lineTo(TOP_RIGHT_X, bottom);
			cb.lineTo(TOP_RIGHT_X, 548);
			cb.lineTo(TOP_LEFT_X, 548);
			cb.lineTo(TOP_LEFT_X, bottom);
			cb.moveTo(TOP_LEFT_X, 548);
			cb.lineTo(TOP_LEFT_X, 120);
			cb.lineTo(TOP_RIGHT_X, 120);
			cb.lineTo(TOP_RIGHT_X, 548);
			cb.stroke();
			cb.beginText();
			cb.showTextAligned(Element.ALIGN_LEFT, _context.getString(R.string.WORK_HOURS), 53f, 534, 0);

			cb.showTextAligned(Element.ALIGN_LEFT, _context.getString(R.string.EQUIPMENT_PLURAL), 303f, 534, 0);
			cb.showTextAligned(Element.ALIGN_LEFT, _context.getString(R.string.ADDITIONAL_STUFF_THIRD_PARTY_SERVICES_AND_MORE), 53f, 316, 0);
			cb.endText();
			// Horizontal rules at 330 and 180 split the lower frame into the hours tables (330 to
			// 548), the material table (180 to 330) and the disclaimer band (120 to 180).
			cb.moveTo(TOP_LEFT_X, 180f);
			cb.lineTo(TOP_RIGHT_X, 180f);
			cb.moveTo(TOP_LEFT_X, 330f);
			cb.lineTo(TOP_RIGHT_X, 330f);

			cb.moveTo(300f, 330f);
			cb.lineTo(300f, 548);
			cb.stroke();

			// Three signature lines at y = 60: client 50 to 150, date 250 to 350, contractor 450
			// to 550; their labels sit just below, at y = 50.
			cb.setLineWidth(0);
			cb.moveTo(TOP_LEFT_X, 60f);
			cb.lineTo(TOP_LEFT_X + 100, 60f);
			cb.moveTo(550f, 60f);
			cb.lineTo(TOP_LEFT_X + 400, 60f);
			cb.moveTo(200f + 50f, 60f);
			cb.lineTo(200f + 150f, 60f);
			cb.stroke();

			cb.beginText();
			cb.setFontAndSize(bf, 11);
            cb.showTextAligned(Element.ALIGN_LEFT, _context.getString(R.string.CLIENT), 53f, 50f, 0);
			cb.showTextAligned(Element.ALIGN_RIGHT, _context.getString(R.string.CONTRACTOR), 547f, 50f, 0);
			cb.showTextAligned(Element.ALIGN_CENTER, _context.getString(R.string.DATE), 300f, 50f, 0);
			cb.showTextAligned(Element.ALIGN_CENTER, _regiebericht.getDate(), 300f, 65f, 0);
			cb.showTextAligned(Element.ALIGN_RIGHT, _context.getString(R.string.CREATED_WITH_BAU_IO), 560f, 20, 0);
			cb.endText();

			// Each image is scaled to fit 100 by 80 and placed with its lower-left corner on its
			// signature line area: client at x 53, contractor at 550 - 103 = 447.
			if(_signClient.length > 0 ){
                Image png = Image.getInstance(_signClient);
                png.scaleToFit(100, 80);
                png.setAlignment(Image.ALIGN_CENTER);
                png.setAbsolutePosition(53f, 50f);
                document.add(png);
            }
            if(_signComp.length > 0 ) {
                Image png = Image.getInstance(_signComp);
                png.scaleToFit(100, 80);
                png.setAlignment(Image.ALIGN_CENTER);
                png.setAbsolutePosition(TOP_RIGHT_X - 103, 50f);
                document.add(png);
            }

			// data
			cb.moveTo(300f, 310f);
			cb.lineTo(300f, 180f);
			cb.moveTo(50f, 310f);
			cb.lineTo(550f, 310f);
			cb.moveTo(50f, 528f);
			cb.lineTo(550f, 528f);
			cb.moveTo(50f, 513f);
			cb.lineTo(550f, 513f);
			cb.moveTo(50f + 47f, 528f);
			cb.lineTo(50f + 47f, 330f);
			cb.moveTo(350f - 3f, 528f);
			cb.lineTo(350f - 3f, 330f);
			// 115 / 7 is about 16.43, so seven rows exactly fill the 115 points between 295 and
			// 180.
			float stepHeight = 115f / 7f;
			for (int i = 0; i < 7; i++) {
				cb.moveTo(50f, 295f - (stepHeight * i));
				cb.lineTo(550f, 295f - (stepHeight * i));
			}
			// Eleven row lines start at 513 and step down by lineLen / 11.
			for (int i = 0; i < 11; i++) {
				cb.moveTo(50f, 513f - (i * ((lineLen) / 11)));
				cb.lineTo(550f, 513f - (i * ((lineLen) / 11)));
			}
			cb.stroke();

			cb.setFontAndSize(bf, 11);
			cb.beginText();
			// Each table shows at most eleven cursor rows; further rows are not drawn. Text
			// baselines sit at 500 - i × spacing, 13 points below each row line.
			for (int i = 0; i < 11; i++) {
				if (_emplHours.moveToNext()) {
					cb.showTextAligned(Element.ALIGN_LEFT, _emplHours.getString(3), 53f, 500 - (i * ((lineLen) / 11)),
							0);
					cb.showTextAligned(Element.ALIGN_LEFT, _emplHours.getString(2) + ", " + _emplHours.getString(1),
							50f + 50f, 500 - (i * ((lineLen) / 11)), 0);
				}
			}
			for (int i = 0; i < 11; i++) {
				if (_machineHours.moveToNext()) {
					cb.showTextAligned(Element.ALIGN_LEFT, _machineHours.getString(2), 300 + 3f,
							500 - (i * ((lineLen) / 11)), 0);
					cb.showTextAligned(Element.ALIGN_LEFT, _machineHours.getString(1), 300 + 50f,
							500 - (i * ((lineLen) / 11)), 0);
				}
			}
			// materials fill two columns of seven rows each
			for (int i = 0; i < 14; i++) {
				if (_material.moveToNext()) {
					// Rows 0 to 6 go to the left column and 7 to 13 to the right. For i = 7:
					// column = 1, tempx = 250 and y = 282 - 7 × 16.43 + 115 = 282, which is back
					// on the top row.
					int column = i / 7;
					int tempx = column * 250;
					cb.showTextAligned(Element.ALIGN_LEFT, _material.getString(2), 50f + 3 + tempx, (282f - i * stepHeight) + column * 115, 0);
					cb.showTextAligned(Element.ALIGN_LEFT, _material.getString(3), 50f + 50 + tempx, (282f - i * stepHeight +column * 115), 0);
					cb.showTextAligned(Element.ALIGN_LEFT, _material.getString(1), 50f + 90f + tempx, (282f - i * stepHeight+column * 115), 0);
				}
			}
			cb.endText();
			// column lines of the material table
			cb.setFontAndSize(bold, 11);

			cb.moveTo(TOP_LEFT_X + 297, 180f);
			cb.lineTo(TOP_LEFT_X + 297, 310f);
			cb.moveTo(TOP_LEFT_X + 297 + 40, 180f);
			cb.lineTo(TOP_LEFT_X + 297 + 40, 310f);
			cb.moveTo(TOP_LEFT_X + 47, 180f);
			cb.lineTo(TOP_LEFT_X + 47, 310f);
			cb.moveTo(TOP_LEFT_X + 47 + 40, 180f);
			cb.lineTo(TOP_LEFT_X + 47 + 40, 310f);
			cb.stroke();

			cb.beginText();
			cb.setFontAndSize(bf, 11);
			// Column headings sit at 517, between the rules at 528 and 513; material headings sit
			// at 299, above the first row line at 295.
			cb.showTextAligned(Element.ALIGN_LEFT, _context.getString(R.string.HOURS), 50 + 250 + 3, 517, 0);
			cb.showTextAligned(Element.ALIGN_LEFT, _context.getString(R.string.DESCRIPTION_WORK), 300 + 50f, 517, 0);
			cb.showTextAligned(Element.ALIGN_LEFT, _context.getString(R.string.HOURS), 53f, 517, 0);
			cb.showTextAligned(Element.ALIGN_LEFT, _context.getString(R.string.EMPLOYEES), 50f + 50f, 517, 0);
			cb.showTextAligned(Element.ALIGN_LEFT, _context.getString(R.string.AMOUNT), 53f, 299f, 0);
			cb.showTextAligned(Element.ALIGN_LEFT, _context.getString(R.string.UNIT_SHORT), 50f + 50f, 299f, 0);
			cb.showTextAligned(Element.ALIGN_LEFT, _context.getString(R.string.DESCRIPTION_WORK), 50f + 90f, 299f, 0);
			cb.showTextAligned(Element.ALIGN_LEFT, _context.getString(R.string.AMOUNT), 50f + 250f + 3, 299f, 0);
			cb.showTextAligned(Element.ALIGN_LEFT, _context.getString(R.string.UNIT_SHORT), 50f + 300f, 299f, 0);
			cb.showTextAligned(Element.ALIGN_LEFT, _context.getString(R.string.DESCRIPTION_WORK), 50f + 340f, 299f, 0);
			cb.setFontAndSize(bold, 11);
			// Placed just above the description box, which spans y 558 to 625.
			cb.showTextAligned(Element.ALIGN_LEFT, _context.getString(R.string.TERMS_OF_REFERENCE),
					53f, 627, 0);
			cb.endText();

            ColumnText desc = new ColumnText(cb);
            Font f = new Font(bf, 10);
            String description = _regiebericht.getDescription();
            Phrase descText = new Phrase(description, f);
            // Leading 13 inside a box 492 wide and 67 high; go() writes only what fits and reports
            // in its status whether text is left over.
            desc.setSimpleColumn(descText, TOP_LEFT_X +4, 558, TOP_RIGHT_X - 4, 625, 13, Element.ALIGN_LEFT);
            int status = desc.go();
            boolean addAppendix = false;
            String appendixSuffix = "A";
            // On overflow the page keeps only the part that fit. A grey tag spanning x 450 to 550
            // and y 548 to 560 points to the appendix, which repeats the whole description.
            if(ColumnText.hasMoreText(status)){
                // saveState/restoreState keep the grey fill and 0.5 line width from affecting
                // anything drawn later.
                cb.saveState();
                cb.setLineWidth(0.5f);
                cb.setGrayFill(0.9f);
                cb.rectangle(450f, 548, 100f, 12f);
                cb.setColorStroke(Color.black);
                cb.rectangle(450f, 548, 100f, 12f);
                cb.fillStroke();
                cb.restoreState();
                cb.beginText();
                cb.setFontAndSize(bf, 10);
                cb.showTextAligned(Element.ALIGN_CENTER, _context.getString(R.string.SEE_APPENDIX) + " " + appendixSuffix, 500f, 550, 0);
                cb.endText();
                addAppendix = true;
            }

			// Must run before newPage(), because the direct content is page-bound and would
			// otherwise land on the appendix page.
			addDisclaimer(_settings.getDisclaimer(),bf, cb);
			if (addAppendix) {
				// The appendix restarts the description from its beginning rather than from the
				// overflow point.
				document.newPage();
				PdfExportHelper.addHeader(_settings, document, cb, logo, _context.getString(R.string.APPENDIX)
                        + " "+appendixSuffix, _company);
				// The same Font object is changed in place and ends as 11-point normal, which is
				// what the image appendix receives.
				f.setSize(14f);
                f.setStyle(Font.BOLD);
                String termsText = "\n\n\n" + _context.getString(R.string.TERMS_OF_REFERENCE);
				document.add(new Paragraph(termsText, f));
                f.setStyle(Font.NORMAL);
                f.setSize(11f);
                String description1 = _regiebericht.getDescription();
                document.add(new Paragraph(description1, f));
                // Moves the suffix on to "B", so that an image appendix following the description
                // appendix is lettered after it; without a description appendix it stays "A".
                appendixSuffix = increaseAppendixSuffix(appendixSuffix);
            }
            // A null or empty image list adds no image appendix.
            if(_images != null && _images.size()>0) {
                PdfExportHelper.addImageAppendix(_settings, document, cb, f, logo, _company, _images, appendixSuffix, _context);
                increaseAppendixSuffix(appendixSuffix);
            }
			cb.sanityCheck();
			written = true;
		} catch (DocumentException de) {
			System.err.println(de.getMessage());
		} catch (IOException ioe) {
			System.err.println(ioe.getMessage());
		}
		// Runs on success and on failure alike, so the output stream is released before the file
		// is recorded or deleted.
		document.close();
		// Only a finished file marks the PDF as current. A file that failed part way is removed, so
		// the caller finds no PDF and the next call writes it again.
		if (written)
			openSqlAdapter.createPdf(_constructionZone.getId(), _regiebericht.getNum());
		else
			new File(getPath()).delete();
	}

    /**
     * Maps "A" to "B" and "B" to "C"; any other input yields an empty string.
     */
    private String increaseAppendixSuffix(String old) {
        return "A".equals(old) ? "B" : ("B".equals(old) ? "C" : "");
    }

    /**
     * Fits the text into a box 492 wide (550 - 50 - 8) and 66 high (114 to 180), using the same
     * 1.25 leading factor that was used to size the font.
     */
    private void addDisclaimer(String text, BaseFont bf, PdfContentByte cb) throws DocumentException {
        final float fontSize = getMaxFontSize(bf, text, 1.25f, TOP_RIGHT_X - TOP_LEFT_X - 8, 66);
        Font f = new Font(bf, fontSize);
        ColumnText disclaimer = new ColumnText(cb);
        Phrase discText = new Phrase(text, f);
        disclaimer.setSimpleColumn(discText, TOP_LEFT_X +4, 114, TOP_RIGHT_X -4, 180, fontSize * 1.25f, Element.ALIGN_LEFT);
        disclaimer.go();
    }

    /**
     * Starts at 4 points and grows by 0.2 while the estimated block height fits, then steps back
     * 0.4 as a margin; the result is capped at 12. If even 4 points does not fit, the result is
     * 3.6. Empty or null text returns 0.
     */
    private float getMaxFontSize(BaseFont bf, String text, float leadingFactor, int width, int height){
        if(TextUtils.isEmpty(text))return 0f;
        float fontSize = 4f;
        String[] lines = text.split("\n");
        boolean fit = true;
        while (fit){
            float h = measureHeight(bf, text, fontSize);
            // Starts at 1, and each newline-separated line adds the number of box widths it needs.
            // For example, two short lines give 1 + 1 + 1 = 3, while an empty line adds 0.
            int linesCount = 1;
            for(String line : lines){
                float w = bf.getWidthPoint(line, fontSize);
                linesCount+= (int)Math.ceil(w/width);
            }

            // Blank text has no glyph and measures 0 high, so it backs off at once.
            if(h > 0 && h * leadingFactor * linesCount < height) {
                fontSize += 0.2f;
                continue;
            }
            fontSize -= 0.4f;
            fit = false;
        }

        return Math.min(12f, fontSize);
    }

    private float measureHeight(BaseFont baseFont, String text, float fontSize){
        // Ascent and descent are taken from the glyphs actually present in the text. Descent is
        // usually negative, so the difference is the full glyph height.
        float ascend = baseFont.getAscentPoint(text, fontSize);
        float descend = baseFont.getDescentPoint(text, fontSize);
        return ascend - descend;
    }

	/**
	 * Title and subject are identical; author and creator are both set to the company name.
	 */
	private void addMetaData(Document document) {
		document.addTitle(_context.getString(R.string.WORK_REPORT) + " " + _regiebericht.getNum());
		document.addSubject(_context.getString(R.string.WORK_REPORT) + " " + _regiebericht.getNum());
		document.addKeywords("");
		document.addAuthor(_company.getName());
		document.addCreator(_company.getName());
	}
}
