package io.bau.regiebericht.android.pdfexport;

import android.content.Context;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import io.bau.regiebericht.android.model.AttachementImage;
import io.bau.regiebericht.android.model.Company;
import io.bau.regiebericht.android.model.ReportSettings;
import io.bau.regiebericht.android.pro.Settings;

import java.io.IOException;
import java.util.List;

public class PdfExportHelper
{
	/**
	 * Indent of the content after keyword
	 */
	public final static int DELTA_CONTENT_X = 115;
	
	/**
	 * Indent of the description text
	 */
	public final static int DELTA_DESC = 90;
	
	/**
	 * Indent of the heading after keyword
	 */
	public final static int DELTA_HEAD = 20;
	
	/**
	 * Indent between a line and the next text
	 */
	public final static int DELTA_LINE = 20;
	
	/**
	 * Name of the application folder for the pdf files
	 */
	public final static String SAVE_FOLDER = "bau.io";

	/**
	 * Characters that storage rejects in a file name, the path separator among them
	 */
	public final static String REJECTED_FILE_NAME_CHARS = "[\\x00-\\x1f\\x7f\"*/:<>?\\\\|]";
	
	/**
	 * X-Position of the first element
	 */
	public final static int TOP_LEFT_X = 50;
	
	/**
	 * Y-Position of the first element
	 */
	public final static int TOP_LEFT_Y = 790;
	
	/**
	 * X-Position of the first right element
	 */
	public final static int TOP_RIGHT_X = 550;
	
	/**
	 * Y-Position of the first right element
	 */
	public final static int TOP_RIGHT_Y = 790;
	
	/**
	 * Adds the header of the pdf with logo, title and other header content
	 */
	public static void addHeader(final ReportSettings settings, final Document document, final PdfContentByte cb, final byte[] logo, final String header, final Company comp) throws DocumentException,
			IOException
	{
		Image logoImage;
		int marginRight = 0;
		
		// The logo must be non-null even when hidden. With no logo, marginRight stays 0 and the
		// name and address align right at x 550.
		if (logo.length > 0 && settings.isShowLogo())
		{
			logoImage = Image.getInstance(logo);
			logoImage.scaleToFit(250, 50);
			
			// This shifts the company block left of the logo. For example, a 100 pt wide scaled
			// logo gives marginRight 110, so the name ends at x 440.
			marginRight = (int) logoImage.getScaledWidth() + 10;
			
			logoImage.setAlignment(Element.ALIGN_TOP | Element.ALIGN_RIGHT);
			float logoY = 800f - logoImage.getScaledHeight();
			// This equals 550 minus the scaled width, so the logo's right edge sits at x 550 and
			// its top at y 800.
			logoImage.setAbsolutePosition(TOP_RIGHT_X - marginRight + 10, logoY);
			document.add(logoImage);
		}
		
		// write header
		BaseFont bf = BaseFont.createFont(BaseFont.TIMES_ROMAN, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
		BaseFont bfBold = BaseFont.createFont(BaseFont.TIMES_BOLD, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
		
		cb.beginText();
		cb.setFontAndSize(bfBold, 14);
		// A baseline at 750 keeps the title just above the separator drawn at 745.
		cb.showTextAligned(PdfContentByte.ALIGN_LEFT, header, TOP_LEFT_X, 750f, 0);
		
		// write company info
		if (settings.isShowAddress())
		{
			cb.setFontAndSize(bfBold, 12);
			cb.showTextAligned(PdfContentByte.ALIGN_RIGHT, comp.getName(), TOP_RIGHT_X - marginRight, TOP_RIGHT_Y, 0);
		}
		
		// The text block must be closed before the line path is drawn.
		cb.endText();
		
		// write separating line
		cb.setLineWidth(0f);
		cb.moveTo(50f, 745f);
		cb.lineTo(550f, 745f);
		cb.stroke();
		
		if (settings.isShowAddress())
		{
			// write address in a column
			ColumnText ct = new ColumnText(cb);
			Font font = new Font(bf, 10);
			Phrase addr = new Phrase(comp.getAddress(), font);
			// The address column spans x 350-marginRight to 550-marginRight and y 740 to 790, with
			// 13 pt leading.
			ct.setSimpleColumn(addr, 350f - marginRight, 740f, TOP_RIGHT_X - marginRight, TOP_LEFT_Y, 13, Element.ALIGN_RIGHT);
			ct.go();
		}
	}
	
	public static void addImageAppendix(final ReportSettings settings, final Document document, final PdfContentByte cb, final Font font, final byte[] logo, final Company comp, final List<AttachementImage> images,
			final String letter, Context ctx) throws DocumentException, IOException
	{
		document.newPage();
		
		// add header
		PdfExportHelper.addHeader(settings, document, cb, logo, ctx.getString(Settings.MyR.string.APPENDIX) +" "+ letter, comp);

		// create a paragraph with the 'Photos' title
		font.setSize(14);
		// Both calls change the caller's font, which stays 14 pt bold after return.
		font.setStyle(Font.BOLD);
		// Leading newlines move the title below the header, which is drawn at absolute positions.
		String temp = "\n\n\n" + ctx.getString(Settings.MyR.string.PHOTOS);
		document.add(new Paragraph(temp, font));
		document.add(new Paragraph("\n", font));
		
		// create a Table with two columns and add images with their descriptions
		PdfPTable imgTable = new PdfPTable(2);
		imgTable.setWidthPercentage(100);
		
		// Each pass adds two rows: two images, then their descriptions beneath them.
		for (int i = 0; i < images.size(); i += 2)
		{
			AttachementImage img = images.get(i);

			Image tempImg = Image.getInstance(img.getFullPath());

			Paragraph descFirst = new Paragraph(img.getDescription());
			PdfPCell descCell1 = new PdfPCell(descFirst);
			PdfPCell cell1 = new PdfPCell(tempImg, true);

			PdfPCell descCell2;
			PdfPCell cell2;

			// check if there is a second column
			if (i + 1 < images.size())
			{
				img = images.get(i + 1);
				tempImg = Image.getInstance(img.getFullPath());

				Paragraph descSecond = new Paragraph(img.getDescription());
				descCell2 = new PdfPCell(descSecond);
				cell2 = new PdfPCell(tempImg, true);
				cell2.setVerticalAlignment(Element.ALIGN_BOTTOM);
				cell2.setPaddingTop(10);
				cell2.setPaddingLeft(10);
				descCell2.setPaddingLeft(10);
			}
			else
			{
				// Blank cells complete the last row when the image count is odd.
				Paragraph emptyDescCell = new Paragraph(" ");
				Paragraph emptyPictureCell = new Paragraph(" ");
				descCell2 = new PdfPCell(emptyDescCell);
				cell2 = new PdfPCell(emptyPictureCell);
			}
				
			// Right padding here and left padding on the second column give a 20 pt gap between
			// the images.
			cell1.setVerticalAlignment(Element.ALIGN_BOTTOM);
			cell1.setPaddingTop(10);
			cell1.setPaddingRight(10);
			descCell1.setPaddingRight(10);

			cell1.setBorder(Rectangle.NO_BORDER);
			cell2.setBorder(Rectangle.NO_BORDER);
			descCell1.setBorder(Rectangle.NO_BORDER);
			descCell2.setBorder(Rectangle.NO_BORDER);

			imgTable.addCell(cell1);
			imgTable.addCell(cell2);
			imgTable.addCell(descCell1);
			imgTable.addCell(descCell2);
		}

		document.add(imgTable);
	}
}
