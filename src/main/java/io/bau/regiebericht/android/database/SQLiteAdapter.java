/*
 * Stores construction sites, their numbered daily reports and each report's entries (worker hours,
 * machine hours, materials, image files) in one SQLite database, along with lookup lists, company
 * data and report settings. Callers construct the adapter with a Context and call openToRead or
 * openToWrite before any other instance method, because every query goes through the database
 * field those methods set; close ends the session. Inserting, updating or deleting a single entry
 * calls renewPdf, which sets the report's active column to 0; createPdf sets it back to 1 with a
 * UTC timestamp, and pdfNeedsToBeCreated reads that flag. Company and settings writes mark all
 * reports outdated. The inner helper creates the tables on first open and applies schema changes
 * for specific version pairs on upgrade.
 */
package io.bau.regiebericht.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.bau.regiebericht.android.R;
import io.bau.regiebericht.android.model.AttachementImage;
import io.bau.regiebericht.android.model.Baustelle;
import io.bau.regiebericht.android.model.Company;
import io.bau.regiebericht.android.model.Employee;
import io.bau.regiebericht.android.model.Machinehours;
import io.bau.regiebericht.android.model.Material;
import io.bau.regiebericht.android.model.Regiebericht;
import io.bau.regiebericht.android.model.ReportSettings;
import io.bau.regiebericht.android.model.Workinghours;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SQLiteAdapter
{
	/**
	 * Database file name passed to the helper on each open.
	 */
	public static final String MYDATABASE_NAME = "bau.io-Regiebericht";
	public static final String BAUSTELLEN_TABLE = "Baustellen";
	/**
	 * WORK_TABLE and REGIEBERICHTE_TABLE hold the same name; the methods in this class use
	 * WORK_TABLE for the reports table.
	 */
	public static final String WORK_TABLE = "Regieberichte";
	public static final String REGIEBERICHTE_TABLE = "Regieberichte";
	public static final String REPORT_SETTINGS_TABLE = "ReportSettings";
	
	/**
	 * Default disclaimer written into the settings table script; the helper constructor swaps it
	 * for the localized disclaimer before any table is created.
	 */
	public static final String DISCLAIMER_PLACEHOLDER = "<Enter Disclaimer>";

	/**
	 * Site id in the site table; together with KEY_NR it is the key of a report, and the mail,
	 * hours, material and image tables carry these columns to point at their site or report.
	 */
	public static final String KEY_ID = "_id";
	/**
	 * Report number within one site; getNextWorkId hands out the next one, starting at 1.
	 */
	public static final String KEY_NR = "_nr";

	public static final String CONTENT_CLIENT = "Auftraggeber";
	public static final String CONTENT_COSTS = "Kostenstelle";
	public static final String CONTENT_DESCRIPTION = "Bezeichnung";
	public static final String CONTENT_DATE = "Datum";
	public static final String CONTENT_NAME = "Name";
	public static final String CONTENT_DONE = "Erledigt";
	public static final String CONTENT_DANGER = "Gefahr";
	public static final String CONTENT_DANGER_TEXT = "GefahrText";
	public static final String CONTENT_ADDRESS = "Adresse";
	public static final String CONTENT_CITY = "Ort";
	public static final String CONTENT_WEATHER = "Wetter";
	public static final String CONTENT_TEMPERATURE = "Temperatur";
	public static final String CONTENT_HOURS = "Stunden";
	public static final String CONTENT_AMOUNT = "Menge";
	public static final String CONTENT_IMAGE = "Bild";
	public static final String CONTENT_MAIL = "Mailadresse";
	public static final String CONTENT_ROLE = "Role";

	/**
	 * updated is stamped by createPdf; locked is a 0/1 flag written by setRegieberichtLock and
	 * read by loadRegiebericht.
	 */
	public static final String CONTENT_UPDATED = "updated";
	public static final String CONTENT_LOCKED = "locked";

	/**
	 * Each lookup table's id column name is reused as the foreign-key column in the tables that
	 * reference it, which lets the join queries below use a.X = b.X.
	 */
	public static final String QUALIFIKATIONEN_TABLE = "Qualifikationen";
	public static final String QUALIFIKATIONEN_ID = "_qid";

	public static final String MITARBEITER_TABLE = "Mitarbeiter";
	public static final String MITARBEITER_ID = "_eid";

	public static final String GERAETE_TABLE = "Geraete";
	public static final String GERAETE_ID = "_gid";

	public static final String EINHEITEN_TABLE = "Einheiten";
	public static final String EINHEITEN_ID = "_uid";

	public static final String MATERIAL_TABLE = "Material";
	public static final String MATERIAL_ID = "_matid";

	/**
	 * The three registration tables and the image table link their rows to a report through _id
	 * and _nr.
	 */
	public static final String GER_REG_TABLE = "Ger_Reg";
	public static final String GERREG_ID = "_grid";

	public static final String MAT_REG_TABLE = "Mat_Reg";
	public static final String MATREG_ID = "_marid";

	public static final String MIT_REG_TABLE = "Mit_Reg";
	public static final String MITREG_ID = "_mrid";

	public static final String MAIL_TABLE = "Mail";
	public static final String MAIL_ID = "_mid";
	
	public static final String IMG_REG_TABLE = "Img_Reg";
	public static final String IMGREG_ID  = "_imgid";
	
	
	public static final String FIRMA_TABLE = "Firma";
	public static final String FIRMA_ID = "_fid";
	
	/**
	 * Settings columns; the three Show flags are stored as 0 or 1.
	 */
	public static final String REPORT_SETTINGS_ID ="RepID";
	public static final String DISCLAIMER_TEXT = "DiscText";
	public static final String SHOW_WEATHER = "ShowWeather";
	public static final String SHOW_LOGO = "ShowLogo";
	public static final String SHOW_COMP_ADDRESS = "ShowAddr";
	
	/**
	 * Used in two ways: in lookup tables 1 marks a selectable row and 0 a soft-deleted one (see
	 * deleteGeneral); in the reports table 1 marks the PDF as current and 0 as needing a rebuild.
	 */
	public static final String FLAG_ACTIVE = "active";
	
	/**
	 * Passed to SQLiteOpenHelper; raising it makes an existing install run onUpgrade with the
	 * stored and the new number.
	 */
	public static final int MYDATABASE_VERSION = 16;

	/**
	 * Reports are keyed by site id plus number, so two sites can each have a report 1; a duplicate
	 * pair for the same site makes an insert fail. locked starts at 0.
	 */
	private static final String SCRIPT_CREATE_WORKDATABASE = "create table " + WORK_TABLE + " ( "
			+ KEY_ID + " integer not null, " + KEY_NR + " integer not null, " + CONTENT_DATE + " text, "
			+ CONTENT_DESCRIPTION + " text, " + CONTENT_DANGER + " integer, " + CONTENT_DANGER_TEXT
			+ " text, " + CONTENT_NAME + " text, " + CONTENT_CITY + " text, " + CONTENT_WEATHER + " text, "
			+ CONTENT_TEMPERATURE + " text, " + CONTENT_UPDATED + " datetime, " + CONTENT_LOCKED
			+ " integer DEFAULT 0, " + FLAG_ACTIVE + " integer," + " PRIMARY KEY (" + KEY_ID + ", " + KEY_NR
			+ "), FOREIGN KEY  (" + KEY_ID + ") REFERENCES " + BAUSTELLEN_TABLE + " (" + KEY_ID + " ));";

	/**
	 * Erledigt is 0 or 1 when set; insert leaves it NULL, and getAllConstructionSites sorts by it
	 * ascending.
	 */
	private static final String SCRIPT_CREATE_DATABASE = "create table " + BAUSTELLEN_TABLE
			+ " (_id integer primary key autoincrement, Name text not null, " + CONTENT_CLIENT
			+ " text, " + CONTENT_COSTS + " text, " + CONTENT_DONE + " integer );";

	/**
	 * Stakeholder rows for a site, matched to the site by _id; only the mail address is required.
	 */
	private static final String SCRIPT_CREATE_MAILDATABASE = "create table " + MAIL_TABLE + " (" + MAIL_ID
			+ " integer primary key autoincrement, " + KEY_ID + " integer, " + CONTENT_MAIL
			+ " text not null, " + CONTENT_NAME + " text, " + CONTENT_ROLE + " text, "
			+ " FOREIGN KEY (_id) REFERENCES " + BAUSTELLEN_TABLE + " (_id ));";

	/**
	 * Holds the company record; updateCompanyInfo inserts only while the table is empty and
	 * otherwise updates all rows.
	 */
	private static final String SCRIPT_CREATE_FIRMADATABASE = "create table " + FIRMA_TABLE + " ("
			+ FIRMA_ID + " integer primary key autoincrement, " + CONTENT_NAME + " text , "
			+ CONTENT_ADDRESS + " text , " + CONTENT_IMAGE + " blob );";

	private static final String SCRIPT_CREATE_QUALIFICATIONDATABASE = "create table " + QUALIFIKATIONEN_TABLE
			+ " ( " + QUALIFIKATIONEN_ID + " integer primary key autoincrement, " + CONTENT_NAME
			+ " text not null, " + FLAG_ACTIVE + " integer );";

	private static final String SCRIPT_CREATE_UNITDATABASE = "create table " + EINHEITEN_TABLE + " ( "
			+ EINHEITEN_ID + " integer primary key autoincrement, " + CONTENT_NAME + " text not null, "
			+ FLAG_ACTIVE + " integer );";

	/**
	 * An employee points at a qualification by id; the column is left NULL when insertEmployee
	 * gets a negative id.
	 */
	private static final String SCRIPT_CREATE_EMPLOYEEDATABASE = "create table " + MITARBEITER_TABLE + " ( "
			+ MITARBEITER_ID + " integer primary key autoincrement, " + CONTENT_NAME + " text not null , "
			+ QUALIFIKATIONEN_ID + " integer, " + FLAG_ACTIVE + " integer, " + CONTENT_MAIL + " text , "
			+ " FOREIGN KEY (" + QUALIFIKATIONEN_ID + ") REFERENCES " + QUALIFIKATIONEN_TABLE + " ("
			+ QUALIFIKATIONEN_ID + " ));";

	private static final String SCRIPT_CREATE_MACHINEDATABASE = "create table " + GERAETE_TABLE + " ( "
			+ GERAETE_ID + " integer primary key autoincrement, " + CONTENT_NAME + " text not null, "
			+ FLAG_ACTIVE + " integer );";
	
	private static final String SCRIPT_CREATE_MATERIALDATABASE = "create table " + MATERIAL_TABLE + " ( "
			+ MATERIAL_ID + " integer primary key autoincrement, " + CONTENT_NAME + " text not null, "
			+ FLAG_ACTIVE + " integer );";

	/**
	 * Worker-hour rows: hours are stored as real, and the composite foreign key ties each row to
	 * one report.
	 */
	private static final String SCRIPT_CREATE_MITREGTABLE = "create table " + MIT_REG_TABLE + " ( "
			+ MITREG_ID + " integer primary key autoincrement, " + KEY_ID + " integer, " + KEY_NR
			+ " integer, " + MITARBEITER_ID + " integer, " + QUALIFIKATIONEN_ID + " integer, "
			+ CONTENT_HOURS + " real, " + "FOREIGN KEY (" + KEY_ID + ", " + KEY_NR + ") REFERENCES "
			+ WORK_TABLE + "(" + KEY_ID + ", " + KEY_NR + ")," + "FOREIGN KEY (" + QUALIFIKATIONEN_ID
			+ ") REFERENCES " + QUALIFIKATIONEN_TABLE + "(" + QUALIFIKATIONEN_ID + "))";

	private static final String SCRIPT_CREATE_GERREGTABLE = "create table " + GER_REG_TABLE + " ( " + GERREG_ID
			+ " integer primary key autoincrement, " + KEY_ID + " integer, " + KEY_NR + " integer, "
			+ GERAETE_ID + " integer, " + CONTENT_HOURS + " real, " + "FOREIGN KEY (" + KEY_ID + ", "
			+ KEY_NR + ") REFERENCES " + WORK_TABLE + "(" + KEY_ID + ", " + KEY_NR + ")," + "FOREIGN KEY ("
			+ GERAETE_ID + ") REFERENCES " + GERAETE_TABLE + "(" + GERAETE_ID + "))";

	/**
	 * Material rows store the material name as text rather than an id from the material list; the
	 * unit is referenced by id.
	 */
	private static final String SCRIPT_CREATE_MATREGTABLE = "create table " + MAT_REG_TABLE + " ( "
			+ MATREG_ID + " integer primary key autoincrement, " + KEY_ID + " integer, " + KEY_NR
			+ " integer, " + CONTENT_NAME + " text not null, " + CONTENT_AMOUNT + " real, " + EINHEITEN_ID
			+ " integer, " + "FOREIGN KEY (" + EINHEITEN_ID + ") REFERENCES " + EINHEITEN_TABLE + " ("
			+ EINHEITEN_ID + "))";

	/**
	 * Image rows hold only the file name, relative to the image store; it stays empty until the
	 * bitmap file has been written.
	 */
	private static final String SCRIPT_CREATE_IMGREGTABLE = "create table " + IMG_REG_TABLE + " ( "
			+ IMGREG_ID + " integer primary key autoincrement, " + KEY_ID + " integer, " + KEY_NR
			+ " integer, " + CONTENT_NAME + " text not null, " + CONTENT_DESCRIPTION + " text )";
	
	/**
	 * The ALTER scripts are used only by onUpgrade, to add columns that onCreate already includes
	 * for new installs.
	 */
	private static final String SCRIPT_ALTER_WORKDATABASE1 = "alter table " + WORK_TABLE + " ADD COLUMN "
			+ CONTENT_UPDATED + " datetime; ";

	private static final String SCRIPT_ALTER_WORKDATABASE2 = "alter table " + WORK_TABLE + " ADD COLUMN "
			+ FLAG_ACTIVE + " integer; ";

	private static final String SCRIPT_ALTER_MAILTABLE = "alter table " + MAIL_TABLE + " ADD COLUMN "
			+ CONTENT_NAME + " text; ";

	private static final String SCRIPT_ALTER_MITARBEITERTABLE = "alter table " + MITARBEITER_TABLE + " ADD COLUMN "
			+ CONTENT_MAIL + " text; ";

	private static final String SCRIPT_ALTER_WORKDATABASE3 = "alter table " + WORK_TABLE + " ADD COLUMN "
			+ CONTENT_LOCKED + " integer DEFAULT 0; ";
	
	private static final String SCRIPT_ALTER_MAIL_TABLE_ADD_ROLE = "alter table " + MAIL_TABLE + " ADD COLUMN "
			+ CONTENT_ROLE + " text; ";

	
	/**
	 * An instance field rather than a constant, because the helper constructor rewrites the
	 * placeholder default in it; once replaced, later replace calls find no placeholder and leave
	 * it unchanged.
	 */
	private String SCRIPT_CREATE_REPORT_SETTINGS = "create table " + REPORT_SETTINGS_TABLE + " ("
			+ REPORT_SETTINGS_ID + " integer primary key autoincrement, " + DISCLAIMER_TEXT 
			+ " text DEFAULT '" + DISCLAIMER_PLACEHOLDER + "', "+ SHOW_WEATHER +" integer DEFAULT 1, "
			+ SHOW_LOGO + " integer DEFAULT 1, " + SHOW_COMP_ADDRESS + " integer DEFAULT 1);";
	

	/**
	 * Set by openToRead or openToWrite; null until one of them has run.
	 */
	private SQLiteHelper sqLiteHelper;

	private SQLiteDatabase sqLiteDatabase;

	private Context context;

	/**
	 * Only keeps the context; no database is opened here.
	 */
	public SQLiteAdapter(Context ctx)
	{
		context = ctx;
	}

	/**
	 * Builds a new helper on each call; getReadableDatabase creates or upgrades the schema when
	 * needed. Returns this so the call can be chained.
	 */
	public SQLiteAdapter openToRead() throws SQLException
	{
		sqLiteHelper = new SQLiteHelper(context, MYDATABASE_NAME, null, MYDATABASE_VERSION);
		sqLiteDatabase = sqLiteHelper.getReadableDatabase();
		return this;
	}

	/**
	 * Same as openToRead but asks for a writable database, which the insert, update and delete
	 * methods need.
	 */
	public SQLiteAdapter openToWrite() throws SQLException
	{
		sqLiteHelper = new SQLiteHelper(context, MYDATABASE_NAME, null, MYDATABASE_VERSION);
		sqLiteDatabase = sqLiteHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closes the helper and its database; it must follow an open call, since the helper is only
	 * created there.
	 */
	public void close()
	{
		sqLiteHelper.close();
	}

	/**
	 * Returns -1 for a negative id without touching the table, otherwise the number of site rows
	 * updated, e.g. id 4 with isDone true writes Erledigt = 1 and returns 1, or 0 if site 4 does
	 * not exist.
	 */
	public int checkConstructionZoneDone(int id, boolean isDone)
	{
		int key = -1;
		if (id > -1)
		{
			String strFilter = KEY_ID + "=" + id;
			int done = 0;
			if (isDone)
				done = 1;
			ContentValues contentValues = new ContentValues();
			contentValues.put(CONTENT_DONE, done);
			key = sqLiteDatabase.update(BAUSTELLEN_TABLE, contentValues, strFilter, null);
		}
		return key;
	}

	/**
	 * Inserts the site, then one mail row per stakeholder using the new site id as _id; mails must
	 * not be null, and an empty array adds only the site. Returns the site row id from
	 * SQLiteDatabase.insert.
	 */
	public long insert(String name, String client, String number, Baustelle.StakeHolder[] mails)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put(CONTENT_NAME, name);
		contentValues.put(CONTENT_CLIENT, client);
		contentValues.put(CONTENT_COSTS, number);
		long key = sqLiteDatabase.insert(BAUSTELLEN_TABLE, null, contentValues);
		for (int i = 0; i < mails.length; i++)
		{
			ContentValues mailValues = new ContentValues();
			mailValues.put(CONTENT_MAIL, mails[i]._mailAddress);
			mailValues.put(CONTENT_NAME, mails[i]._name);
			mailValues.put(CONTENT_ROLE, mails[i]._role);
			mailValues.put(KEY_ID, key);
			sqLiteDatabase.insert(MAIL_TABLE, null, mailValues);
		}
		return key;
	}

	/**
	 * New qualifications start active; returns the new row id, or -1 when the insert fails.
	 */
	public long insertQualification(String qualification)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put(CONTENT_NAME, qualification);
		contentValues.put(FLAG_ACTIVE, 1);
		long key = sqLiteDatabase.insert(QUALIFIKATIONEN_TABLE, null, contentValues);
		return key;
	}

	/**
	 * New units start active; returns the new row id, or -1 on failure.
	 */
	public long insertUnit(String unit)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put(CONTENT_NAME, unit);
		contentValues.put(FLAG_ACTIVE, 1);
		long key = sqLiteDatabase.insert(EINHEITEN_TABLE, null, contentValues);
		return key;
	}

	/**
	 * New machines start active; returns the new row id, or -1 on failure.
	 */
	public long insertMachine(String machine)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put(CONTENT_NAME, machine);
		contentValues.put(FLAG_ACTIVE, 1);
		long key = sqLiteDatabase.insert(GERAETE_TABLE, null, contentValues);
		return key;
	}
	
	/**
	 * Adds a name to the material list and starts it active; insertMaterial(Material) instead adds
	 * a material entry to a report.
	 */
	public long insertMaterial(String name)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put(CONTENT_NAME, name);
		contentValues.put(FLAG_ACTIVE, 1);
		long key = sqLiteDatabase.insert(MATERIAL_TABLE, null, contentValues);
		return key;
	}

	/**
	 * A negative qualiId leaves the qualification column NULL; such an employee is then dropped by
	 * the INNER JOIN in getAllEmployees and getEmployeeCursor.
	 */
	public long insertEmployee(String name, int qualiId, String mail)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put(CONTENT_NAME, name);
		contentValues.put(CONTENT_MAIL, mail);
		if (qualiId > -1)
			contentValues.put(QUALIFIKATIONEN_ID, qualiId);
		contentValues.put(FLAG_ACTIVE, 1);
		long key = sqLiteDatabase.insert(MITARBEITER_TABLE, null, contentValues);
		return key;
	}

	/**
	 * Inserts the row, then marks the owning report's PDF outdated; returns the new row id.
	 */
	public long insertWorkinghours(Workinghours wh)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_ID, wh.getConstructionId());
		contentValues.put(KEY_NR, wh.getWorkingId());
		contentValues.put(MITARBEITER_ID, wh.getWorkerId());
		contentValues.put(QUALIFIKATIONEN_ID, wh.getQualId());
		contentValues.put(CONTENT_HOURS, wh.getHours());
		long key = sqLiteDatabase.insert(MIT_REG_TABLE, null, contentValues);
		renewPdf(wh.getConstructionId(), wh.getWorkingId());
		return key;
	}

	/**
	 * The row is found by its own id; cId and wId serve only to mark the report outdated. Returns
	 * the number of rows updated.
	 */
	public long updateWorkinghourTime(int cId, int wId, int id, float hours)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put(CONTENT_HOURS, hours);
		long key = sqLiteDatabase.update(MIT_REG_TABLE, contentValues, MITREG_ID + "=?",
				new String[] { id + "" });
		renewPdf(cId, wId);
		return key;
	}

	/**
	 * Inserts the row and marks its report outdated; returns the new row id.
	 */
	public long insertMachinehours(Machinehours mh)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_ID, mh.getConstructionId());
		contentValues.put(KEY_NR, mh.getWorkingId());
		contentValues.put(GERAETE_ID, mh.getMachineId());
		contentValues.put(CONTENT_HOURS, mh.getHours());
		long key = sqLiteDatabase.insert(GER_REG_TABLE, null, contentValues);
		renewPdf(mh.getConstructionId(), mh.getWorkingId());
		return key;
	}

	/**
	 * Updates hours by row id dbid and marks report cid/wid outdated; returns the rows updated.
	 */
	public long updateMachinehour(int cid, int wid, int dbid, float hours)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put(CONTENT_HOURS, hours);
		long key = sqLiteDatabase.update(GER_REG_TABLE, contentValues, GERREG_ID + "=?", new String[] { dbid
				+ "" });
		renewPdf(cid, wid);
		return key;
	}
	
	
	
	/**
	 * The row is inserted first with an empty name to obtain its id, which is part of the file
	 * name: key 7, cid 3, wid 2 gives "7_3_2.png". The name is written only when the insert
	 * succeeded and the file was saved, so a failed save leaves an empty name that getImages
	 * skips.
	 */
	public long insertImage(int cid, int wid, String description, Bitmap image)
	{
		
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_ID, cid);
		contentValues.put(KEY_NR, wid);
		contentValues.put(CONTENT_DESCRIPTION, description);
		contentValues.put(CONTENT_NAME, "");
		long key = sqLiteDatabase.insert(IMG_REG_TABLE, null, contentValues);
		String name = key + "_" + cid + "_" + wid + ".png";
		if(key >= 0 && saveBitmap(image, name ))
		{
			contentValues.clear();
			contentValues.put(CONTENT_NAME, name);
			sqLiteDatabase.update(IMG_REG_TABLE, contentValues, IMGREG_ID + "=?", new String[] { key
					+ "" });
		}
		renewPdf(cid, wid);
		return key;
	}

	
	/**
	 * Updates the description, then overwrites the image file under its existing name. The
	 * ImageLoader caches are cleared because the path does not change, so a cached copy would
	 * otherwise still be shown. Returns the rows updated.
	 */
	public long updateImage(AttachementImage old, String description, Bitmap image)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put(CONTENT_DESCRIPTION, description);
		long key = sqLiteDatabase.update(IMG_REG_TABLE, contentValues, IMGREG_ID + "=?", new String[] { old.getId()
				+ "" });
		saveBitmap(image, new File(old.getFullPath()).getName());
		ImageLoader.getInstance().clearDiskCache();
		ImageLoader.getInstance().clearMemoryCache();
		
		renewPdf(old.getConstructionId(), old.getWorkingId());
		return key;
	}
	
	/**
	 * Folder "bau.io" under external storage; with withLocation true a trailing separator is added
	 * so a file name can be appended directly.
	 */
	private String getImageStoreLocation(boolean withLocation)
	{
		String root = Environment.getExternalStorageDirectory().toString();
		String path = root + File.separator + "bau.io" + (withLocation ? File.separator : "");
		return path;
	}
	
	
	/**
	 * Creates the folder if needed and writes the bitmap as PNG. Returns false when opening or
	 * compressing throws; an error while closing is only printed and the result stays true.
	 */
	private boolean saveBitmap(Bitmap image, String name)
	{
		FileOutputStream out = null;
		String path = getImageStoreLocation( false );
		File myDir = new File(path);
		myDir.mkdirs();
		
        try {
            out = new FileOutputStream( new File( path + File.separator+ name));
           image.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
           return false;
        } finally {
	           try{
	               if (out != null) {
	               out.close();
	               }
	           } catch(IOException e) {
	        	   e.printStackTrace();
	           }
	        }
        return true;
	}
	
	
	/**
	 * Adds a material entry to a report and marks that report outdated; returns the new row id.
	 */
	public long insertMaterial(Material material)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_ID, material.getConstructionId());
		contentValues.put(KEY_NR, material.getWorkingId());
		contentValues.put(CONTENT_NAME, material.getMaterialName());
		contentValues.put(EINHEITEN_ID, material.getUnitId());
		contentValues.put(CONTENT_AMOUNT, material.getAmount());
		long key = sqLiteDatabase.insert(MAT_REG_TABLE, null, contentValues);
		renewPdf(material.getConstructionId(), material.getWorkingId());
		return key;
	}

	/**
	 * Rewrites name, unit and amount of entry mId and marks report cId/wId outdated; returns the
	 * rows updated.
	 */
	public long updateMaterial(int cId, int wId, int mId, String name, int unitId, float amount)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put(CONTENT_NAME, name);
		contentValues.put(EINHEITEN_ID, unitId);
		contentValues.put(CONTENT_AMOUNT, amount);
		long key = sqLiteDatabase.update(MAT_REG_TABLE, contentValues, MATREG_ID + "=?", new String[] { mId
				+ "" });
		renewPdf(cId, wId);
		return key;
	}

	/**
	 * True only when the report row exists and its active value is 0; a missing report gives
	 * false.
	 */
	public boolean pdfNeedsToBeCreated(int conId, int workNum)
	{
		Cursor cursor = sqLiteDatabase.rawQuery("SELECT " + FLAG_ACTIVE + " FROM " + WORK_TABLE + " WHERE "
				+ KEY_ID + "=" + conId + " AND " + KEY_NR + " = " + workNum + " ", null);
		boolean needed = cursor.moveToFirst() && cursor.getInt(0) == 0;
		cursor.close();
		return needed;
	}

	// active = 0 marks the report's PDF as outdated
	public long renewPdf(int conId, int workNum)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put(FLAG_ACTIVE, 0);

		// Returns the number of report rows updated, 0 when the report does not exist.
		String strFilter = KEY_ID + "=" + conId + " AND " + KEY_NR + " = " + workNum + " ";
		long key = sqLiteDatabase.update(WORK_TABLE, contentValues, strFilter, null);
		return key;
	}

	/**
	 * The empty filter adds no WHERE clause, so every report row gets active 0.
	 */
	public void renewAllPdf()
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put(FLAG_ACTIVE, 0);
		sqLiteDatabase.update(WORK_TABLE, contentValues, "", null);
	}

	/**
	 * Marks the report's PDF as current and stamps the update time; returns the rows updated.
	 */
	public long createPdf(int conId, int workNum)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put(FLAG_ACTIVE, 1);
		// UTC in SQLite's datetime('now') form, as ContentValues cannot hold an SQL function.
		SimpleDateFormat now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		now.setTimeZone(TimeZone.getTimeZone("UTC"));
		contentValues.put(CONTENT_UPDATED, now.format(new Date()));

		String strFilter = KEY_ID + "=" + conId + " AND " + KEY_NR + " = " + workNum + " ";
		long key = sqLiteDatabase.update(WORK_TABLE, contentValues, strFilter, null);
		return key;
	}

	/**
	 * A new report starts with active 0, so pdfNeedsToBeCreated returns true for it; locked takes
	 * its column default 0. Returns -1 if the site id and number pair already exists.
	 */
	public long insertWork(Regiebericht rb)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_ID, rb.getBaustellenId());
		contentValues.put(KEY_NR, rb.getNum());
		contentValues.put(CONTENT_DATE, rb.getDate());
		contentValues.put(CONTENT_DESCRIPTION, rb.getDescription());
		contentValues.put(CONTENT_DANGER, rb.getDanger());
		contentValues.put(CONTENT_DANGER_TEXT, rb.getDangerText());
		contentValues.put(CONTENT_NAME, rb.getDisposedFrom());
		contentValues.put(CONTENT_CITY, rb.getLocation());
		contentValues.put(CONTENT_WEATHER, rb.getWeather());
		contentValues.put(CONTENT_TEMPERATURE, rb.getTemperature());
		contentValues.put(FLAG_ACTIVE, 0);
		long key = sqLiteDatabase.insert(WORK_TABLE, null, contentValues);
		return key;
	}

	/**
	 * Returns -1 for null or a negative site id or number; otherwise rewrites the report fields
	 * and resets active to 0 so the PDF is rebuilt. Returns the rows updated.
	 */
	public long updateWork(Regiebericht rb)
	{
		if (rb == null || rb.getBaustellenId() <= -1 || rb.getNum() <= -1)
			return -1;
		String strFilter = KEY_ID + "=" + rb.getBaustellenId() + " AND " + KEY_NR + " = " + rb.getNum() + " ";
		ContentValues contentValues = new ContentValues();
		contentValues.put(CONTENT_DATE, rb.getDate());
		contentValues.put(CONTENT_DESCRIPTION, rb.getDescription());
		contentValues.put(CONTENT_DANGER, rb.getDanger());
		contentValues.put(CONTENT_DANGER_TEXT, rb.getDangerText());
		contentValues.put(CONTENT_NAME, rb.getDisposedFrom());
		contentValues.put(CONTENT_CITY, rb.getLocation());
		contentValues.put(CONTENT_WEATHER, rb.getWeather());
		contentValues.put(CONTENT_TEMPERATURE, rb.getTemperature());
		contentValues.put(FLAG_ACTIVE, 0);
		long key = sqLiteDatabase.update(WORK_TABLE, contentValues, strFilter, null);
		return key;
	}

	/**
	 * Only id -1 is rejected; a negative qualiId keeps the stored qualification because the column
	 * is not written.
	 */
	public long updateEmployee(int id, String name, int qualiId, String mail)
	{
		if (id == -1)
			return -1;
		String strFilter = MITARBEITER_ID + "=" + id;
		ContentValues contentValues = new ContentValues();
		contentValues.put(CONTENT_NAME, name);
		contentValues.put(CONTENT_MAIL, mail);
		if (qualiId > -1)
			contentValues.put(QUALIFIKATIONEN_ID, qualiId);
		long key = sqLiteDatabase.update(MITARBEITER_TABLE, contentValues, strFilter, null);
		return key;
	}

	/**
	 * Updates the site fields, then syncs its mail rows by address: stored a and b with new b and
	 * c deletes a and inserts c. Returns -1 for id -1, otherwise the site rows updated.
	 */
	public int editConstructionZone(int id, String name, String client, String number,
			Baustelle.StakeHolder[] mails)
	{
		int key = -1;
		if (id != -1)
		{

			String strFilter = KEY_ID + "=" + id;
			ContentValues contentValues = new ContentValues();
			contentValues.put(CONTENT_NAME, name);
			contentValues.put(CONTENT_CLIENT, client);
			contentValues.put(CONTENT_COSTS, number);
			key = sqLiteDatabase.update(BAUSTELLEN_TABLE, contentValues, strFilter, null);

			// Mail rows are matched by address only; a kept address keeps its stored name and
			// role.
			String[] mailcol = new String[] { MAIL_ID, KEY_ID, CONTENT_MAIL };
			Cursor mailcursor = sqLiteDatabase.query(MAIL_TABLE, mailcol, " " + KEY_ID + "=" + id, null,
					null, null, MAIL_ID + " asc");

			// First pass deletes each stored row whose address is not in the new array.
			for (boolean hasItem = mailcursor.moveToFirst(); hasItem; hasItem = mailcursor.moveToNext())
			{
				String mail = mailcursor.getString(2);
				boolean found = false;
				for (int i = 0; i < mails.length && !found; i++)
				{
					if (mails[i]._mailAddress.equals(mail))
						found = true;
				}
				if (!found)
					sqLiteDatabase.delete(MAIL_TABLE, MAIL_ID + "=?",
							new String[] { mailcursor.getInt(0) + "" });
			}
			// Second pass inserts each new stakeholder whose address is not among the rows read by
			// the cursor.
			for (int i = 0; i < mails.length; i++)
			{
				boolean found = false;
				for (boolean hasItem = mailcursor.moveToFirst(); hasItem && !found; hasItem = mailcursor
						.moveToNext())
				{
					String mail = mailcursor.getString(2);
					if (mail.equals(mails[i]._mailAddress))
						found = true;
				}
				if (!found)
				{
					ContentValues mailValues = new ContentValues();
					mailValues.put(CONTENT_MAIL, mails[i]._mailAddress);
					mailValues.put(CONTENT_NAME, mails[i]._name);
					mailValues.put(CONTENT_ROLE, mails[i]._role);
					mailValues.put(KEY_ID, id);
					sqLiteDatabase.insert(MAIL_TABLE, null, mailValues);
				}
			}
			mailcursor.close();
		}
		return key;
	}

	/**
	 * Inserts when the table is empty, otherwise updates all its rows through the empty filter.
	 * Either way all reports are marked outdated. Returns the new row id for an insert, the
	 * updated row count for an update, or -1 when the count query yields no cursor.
	 */
	public long updateCompanyInfo(String name, String address, byte[] logo)
	{
		long key = -1;

		Cursor cur = sqLiteDatabase.rawQuery("SELECT COUNT(*) FROM " + FIRMA_TABLE, null);
		if (cur != null)
		{
			cur.moveToFirst();
			int rows = cur.getInt(0);
			cur.close();
			if (rows == 0)
			{
				ContentValues cv = new ContentValues();
				cv.put(CONTENT_NAME, name);
				cv.put(CONTENT_ADDRESS, address);
				cv.put(CONTENT_IMAGE, logo);
				key = sqLiteDatabase.insert(FIRMA_TABLE, null, cv);
			}
			else
			{
				String strFilter = "";
				ContentValues contentValues = new ContentValues();
				contentValues.put(CONTENT_NAME, name);
				contentValues.put(CONTENT_ADDRESS, address);
				contentValues.put(CONTENT_IMAGE, logo);
				key = sqLiteDatabase.update(FIRMA_TABLE, contentValues, strFilter, null);

			}
			renewAllPdf();
		}
		return key;
	}
	
	/**
	 * Same insert-or-update scheme as updateCompanyInfo, storing each flag as 1 or 0, then marks
	 * all reports outdated.
	 */
	public long updateReportSettings(String disclaimer, boolean showAddress, boolean showLogo, boolean showWeather)
	{
		long key = -1;
		
		Cursor cur = sqLiteDatabase.rawQuery("SELECT COUNT(*) FROM " + REPORT_SETTINGS_TABLE, null);
		if (cur != null)
		{
			cur.moveToFirst();
			int rows = cur.getInt(0);
			cur.close();
			if (rows == 0)
			{
				ContentValues cv = new ContentValues();
				cv.put(DISCLAIMER_TEXT, disclaimer);
				cv.put(SHOW_COMP_ADDRESS, (showAddress ? 1 : 0));
				cv.put(SHOW_WEATHER, (showWeather ? 1 : 0));
				cv.put(SHOW_LOGO, (showLogo ? 1 : 0));
				key = sqLiteDatabase.insert(REPORT_SETTINGS_TABLE, null, cv);
			}
			else
			{
				String strFilter = "";
				ContentValues cv = new ContentValues();
				cv.put(DISCLAIMER_TEXT, disclaimer);
				cv.put(SHOW_COMP_ADDRESS, (showAddress ? 1 : 0));
				cv.put(SHOW_WEATHER, (showWeather ? 1 : 0));
				cv.put(SHOW_LOGO, (showLogo ? 1 : 0));
				key = sqLiteDatabase.update(REPORT_SETTINGS_TABLE, cv, strFilter, null);

			}
			renewAllPdf();
		}
		return key;
	}

	/**
	 * The bitmap is drawn over a white background before JPEG compression, since JPEG has no
	 * alpha, so transparent pixels come out white. A null bitmap yields an empty array.
	 */
	public static byte[] bitmapToByteArray(Bitmap b)
	{
		byte[] image = new byte[0];

		if (b != null)
		{
			Bitmap newBitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), b.getConfig());
			Canvas canvas = new Canvas();
			canvas.setBitmap(newBitmap);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(b, 0, 0, null);
		    ByteArrayOutputStream stream = new ByteArrayOutputStream();
		    newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		    image = stream.toByteArray();
		}
		return image;
	}

	/**
	 * An empty array, as bitmapToByteArray returns for a null bitmap, gives null.
	 */
	public static Bitmap byteArraytoBitmap(byte[] bitmap)
	{
		Bitmap b = null;
		if (bitmap.length != 0)
		{
			b = BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);
		}
		return b;
	}

	/**
	 * Deletes rows of the site table only; returns the number removed.
	 */
	public int deleteAll()
	{
		return sqLiteDatabase.delete(BAUSTELLEN_TABLE, null, null);
	}

	/**
	 * Deletes only the site row; its reports, entries and mail rows remain in their tables.
	 */
	public int deleteConstructionSite(int id)
	{
		return sqLiteDatabase.delete(BAUSTELLEN_TABLE, KEY_ID + "=?", new String[] { String.valueOf(id) });
	}

	/**
	 * Removes the report and every entry row keyed to the same site id and report number, and the
	 * report's image files.
	 */
	public void deleteWork(int conId, int num)
	{
		// The files are removed first because getImages reads their names from the image rows
		// deleted below.
		for (AttachementImage image : getImages(conId, num))
			new File(image.getFullPath()).delete();
		sqLiteDatabase.delete(WORK_TABLE, KEY_ID + "=? AND " + KEY_NR + "=?", new String[] {
				String.valueOf(conId), String.valueOf(num) });
		sqLiteDatabase.delete(MIT_REG_TABLE, KEY_ID + "=? AND " + KEY_NR + "=?", new String[] {
				String.valueOf(conId), String.valueOf(num) });
		sqLiteDatabase.delete(GER_REG_TABLE, KEY_ID + "=? AND " + KEY_NR + "=?", new String[] {
				String.valueOf(conId), String.valueOf(num) });
		sqLiteDatabase.delete(MAT_REG_TABLE, KEY_ID + "=? AND " + KEY_NR + "=?", new String[] {
				String.valueOf(conId), String.valueOf(num) });
		sqLiteDatabase.delete(IMG_REG_TABLE, KEY_ID + "=? AND " + KEY_NR + "=?", new String[] {
				String.valueOf(conId), String.valueOf(num) });
	}

	/**
	 * Builds a display cursor for one report, with the row id aliased as _id as CursorAdapter
	 * expects. hours is the value rounded to two places joined with the unit, e.g. 7.5 and "h"
	 * give "7.5 h". The INNER JOINs drop rows whose employee or qualification row is missing.
	 * Sorted by employee name.
	 */
	public Cursor getWorkingHours(int constId, int workId, String unit)
	{
		Cursor cursor = sqLiteDatabase
				.rawQuery(
						"SELECT a."
								+ MITREG_ID
								+ " as _id, b.Name as employeename, c.Name as qualificationname, round(a."
								+ CONTENT_HOURS
								+ ", 2)  || ' ' || '"
								+ unit
								+ "' as hours FROM "
								+ MIT_REG_TABLE
								+ " as a INNER JOIN "
								+ MITARBEITER_TABLE
								+ " as b ON a."
								+ MITARBEITER_ID
								+ " = b."
								+ MITARBEITER_ID
								+ " INNER JOIN "
								+ QUALIFIKATIONEN_TABLE
								+ " as c ON a."
								+ QUALIFIKATIONEN_ID
								+ " = c."
								+ QUALIFIKATIONEN_ID
								+ " WHERE a."
								+ KEY_ID
								+ " = "
								+ constId
								+ " AND a."
								+ KEY_NR
								+ " = "
								+ workId
								+ " ORDER BY employeename asc;", null);
		return cursor;
	}

	/**
	 * Returns null when no row has this id; the columns are passed in the order the Workinghours
	 * constructor takes them.
	 */
	public Workinghours getWorkingHour(int dbId)
	{
		Cursor cursor = sqLiteDatabase.rawQuery("SELECT " + MITREG_ID + ", " + KEY_ID + ", " + KEY_NR + ", "
				+ MITARBEITER_ID + ", " + QUALIFIKATIONEN_ID + ", " + CONTENT_HOURS + " FROM " + MIT_REG_TABLE
				+ " WHERE " + MITREG_ID + " = " + dbId, null);
		Workinghours wh = null;
		if (cursor.moveToFirst())
		{
			wh = new Workinghours(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3),
					cursor.getInt(4), cursor.getFloat(5));
		}
		cursor.close();
		return wh;
	}
	
	
	/**
	 * Returns null when no row matches; the constructor takes the name (index 4) before the unit
	 * id (index 3).
	 */
	public Material getMaterial(int mId)
	{
		
		Cursor cursor = sqLiteDatabase.rawQuery("SELECT " + MATREG_ID + ", " + KEY_ID + ", " + KEY_NR + ", "
				+ EINHEITEN_ID + ", " + CONTENT_NAME + ", " + CONTENT_AMOUNT + " FROM " + MAT_REG_TABLE
				+ " WHERE " + MATREG_ID + " = " + mId, null);
		Material material = null;
		if (cursor.moveToFirst())
		{
			material = new Material(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(4),
					cursor.getInt(3), cursor.getFloat(5));
		}
		cursor.close();
		return material;
	}
	
	
	/**
	 * Returns null when no row matches.
	 */
	public Machinehours getMachinehours(int mId)
	{
		Cursor cursor = sqLiteDatabase.rawQuery("SELECT " + GERREG_ID + ", " + KEY_ID + ", " + KEY_NR + ", "
				+ GERAETE_ID + ", " + CONTENT_HOURS + " FROM " + GER_REG_TABLE
				+ " WHERE " + GERREG_ID + " = " + mId, null);
		Machinehours mh = null;
		if (cursor.moveToFirst())
		{
			mh = new Machinehours(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3),
					cursor.getFloat(4));
		}
		cursor.close();
		return mh;
		
	}
	
	

	/**
	 * Reads the report key before deleting so renewPdf can mark that report; returns -1 when no
	 * row matches, otherwise the rows deleted.
	 */
	public int deleteWorkinghour(int id)
	{
		Cursor cursor = sqLiteDatabase.rawQuery("SELECT " + KEY_ID + ", " + KEY_NR + " FROM " + MIT_REG_TABLE
				+ " WHERE " + MITREG_ID + " = " + id + ";", null);
		if (cursor.moveToFirst())
		{
			int bid = cursor.getInt(0);
			int wid = cursor.getInt(1);
			cursor.close();
			renewPdf(bid, wid);
			return sqLiteDatabase.delete(MIT_REG_TABLE, MITREG_ID + "=?", new String[] { String.valueOf(id) });
		}
		cursor.close();
		return -1;
	}

	/**
	 * Same display format as getWorkingHours with the machine name, ordered by entry id, so in
	 * insertion order.
	 */
	public Cursor getMachineHours(int constId, int workId, String unit)
	{
		Cursor cursor = sqLiteDatabase.rawQuery("SELECT a." + GERREG_ID + " as _id" + ", b." + CONTENT_NAME
				+ " as machinename" + ", round(a." + CONTENT_HOURS + ", 2) || ' ' || '"
				+ unit + "' as hours FROM " + GER_REG_TABLE + " as a INNER JOIN "
				+ GERAETE_TABLE + " as b ON a." + GERAETE_ID + " = b." + GERAETE_ID + " WHERE a." + KEY_ID
				+ " = " + constId + " AND a." + KEY_NR + " = " + workId + " ORDER BY " + GERREG_ID
				+ " asc;", null);
		return cursor;
	}

	/**
	 * Same order as deleteWorkinghour: read the report key, mark it outdated, then delete; -1 when
	 * not found.
	 */
	public int deleteMachinehour(int id)
	{
		Cursor cursor = sqLiteDatabase.rawQuery("SELECT " + KEY_ID + ", " + KEY_NR + " FROM " + GER_REG_TABLE
				+ " WHERE " + GERREG_ID + " = " + id + ";", null);
		if (cursor.moveToFirst())
		{
			int bid = cursor.getInt(0);
			int wid = cursor.getInt(1);
			cursor.close();
			renewPdf(bid, wid);
			return sqLiteDatabase.delete(GER_REG_TABLE, GERREG_ID + "=?", new String[] { String.valueOf(id) });
		}
		cursor.close();
		return -1;
	}
	
	
	/**
	 * amount joins the rounded value with the unit name, e.g. 2.5 and "kg" give "2.5 kg"; rows
	 * whose unit id has no unit row are dropped by the join.
	 */
	public Cursor getMaterials(int constId, int workId)
	{
		Cursor cursor = sqLiteDatabase.rawQuery("SELECT a." + MATREG_ID + " as _id" + ", a." + CONTENT_NAME
				+ " as materialname, round(a." + CONTENT_AMOUNT + ", 2) || ' ' || b." + CONTENT_NAME
				+ " as amount FROM " + MAT_REG_TABLE + " as a INNER JOIN "
				+ EINHEITEN_TABLE + " as b ON a." + EINHEITEN_ID + " = b." + EINHEITEN_ID + " WHERE a." + KEY_ID
				+ " = " + constId + " AND a." + KEY_NR + " = " + workId + " ORDER BY " + MATREG_ID
				+ " asc;", null);
		return cursor;
	}
	
	
	/**
	 * Rows with a NULL or empty name, left by a failed save in insertImage, are skipped; each full
	 * path is the store folder plus the stored file name.
	 */
	public List<AttachementImage> getImages(int constId, int workId)
	{
		Cursor cursor = sqLiteDatabase.rawQuery("SELECT a." + IMGREG_ID + " as _id" + ", a." + CONTENT_NAME
				+ " as path, " + CONTENT_DESCRIPTION  + " as description FROM " + IMG_REG_TABLE + " as a WHERE a." + KEY_ID
				+ " = " + constId + " AND a." + KEY_NR + " = " + workId + " AND IFNULL(a." + CONTENT_NAME + ", '') != '' ORDER BY " + IMGREG_ID
				+ " asc;", null);
		List<AttachementImage> result = new ArrayList<AttachementImage>();
		
		for(boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext())
		{
			String path = getImageStoreLocation(true) + cursor.getString(1);
			result.add(new AttachementImage(cursor.getInt(0), constId, workId, path, cursor.getString(2)));
		}
		cursor.close();
	
		return result;
	}
	
	
	/**
	 * Like getMaterials, but amount holds only the rounded value and a trailing space, and the
	 * unit name comes in its own column value.
	 */
	public Cursor getMaterialsSplitted(int constId, int workId)
	{
		Cursor cursor = sqLiteDatabase.rawQuery("SELECT a." + MATREG_ID + " as _id" + ", a." + CONTENT_NAME
				+ " as materialname, round(a." + CONTENT_AMOUNT + ", 2) || ' ' as amount, b." + CONTENT_NAME
				+ " as value FROM " + MAT_REG_TABLE + " as a INNER JOIN "
				+ EINHEITEN_TABLE + " as b ON a." + EINHEITEN_ID + " = b." + EINHEITEN_ID + " WHERE a." + KEY_ID
				+ " = " + constId + " AND a." + KEY_NR + " = " + workId + " ORDER BY " + MATREG_ID
				+ " asc;", null);
		return cursor;
	}
	
	
	
	/**
	 * Marks the report outdated before deleting; returns -1 when no row matches.
	 */
	public int deleteMaterial(int id)
	{
		Cursor cursor = sqLiteDatabase.rawQuery("SELECT " + KEY_ID + ", " + KEY_NR + " FROM " + MAT_REG_TABLE
				+ " WHERE " + MATREG_ID + " = " + id + ";", null);
		if (cursor.moveToFirst())
		{
			int bid = cursor.getInt(0);
			int wid = cursor.getInt(1);
			cursor.close();
			renewPdf(bid, wid);
			return sqLiteDatabase.delete(MAT_REG_TABLE, MATREG_ID + "=?", new String[] { String.valueOf(id) });
		}
		cursor.close();
		return -1;
	}
	
	/**
	 * Deletes the file, marks the report outdated, then deletes the row; -1 when no row matches.
	 */
	public int deleteImage(int id)
	{
		Cursor cursor = sqLiteDatabase.rawQuery("SELECT " + KEY_ID + ", " + KEY_NR + ", " + CONTENT_NAME + " FROM " + IMG_REG_TABLE
				+ " WHERE " + IMGREG_ID + " = " + id + ";", null);
		if (cursor.moveToFirst())
		{
			int bid = cursor.getInt(0);
			int wid = cursor.getInt(1);
			// the table only holds the file name, the file lives in the image store
			File imageFile = new File(getImageStoreLocation(true) + cursor.getString(2));
			// The cursor is closed once the key and file name have been read, before the file and
			// row are removed.
			cursor.close();
			imageFile.delete();
			renewPdf(bid, wid);
			return sqLiteDatabase.delete(IMG_REG_TABLE, IMGREG_ID + "=?", new String[] { String.valueOf(id) });
		}
		cursor.close();
		return -1;
	}
	
	

	/**
	 * Open sites come first, newest first within each group; sites with a NULL Erledigt, as insert
	 * leaves them, sort ahead of both, since SQLite orders NULL lowest.
	 */
	public Cursor getAllConstructionSites()
	{
		String[] columns = new String[] { KEY_ID, CONTENT_NAME, CONTENT_CLIENT, CONTENT_COSTS, CONTENT_DONE };
		Cursor cursor = sqLiteDatabase.query(BAUSTELLEN_TABLE, columns, null, null, null, null, CONTENT_DONE
				+ " asc, " + KEY_ID + " desc");
		return cursor;
	}

	/**
	 * The report number is aliased as _id, and Name becomes a label such as "Regiebericht 3".
	 */
	public Cursor getAllWorkings(int constructionId)
	{
		Cursor cursor = sqLiteDatabase
				.rawQuery(
						"SELECT "
								+ KEY_NR
								+ " as _id, 'Regiebericht ' || "
								+ KEY_NR
								+ " as "
								+ CONTENT_NAME
								+ ", "
								+ CONTENT_DESCRIPTION
								+ ", "
								+ CONTENT_DATE
								+ ", "
								+ CONTENT_LOCKED
								+ " FROM "
								+ WORK_TABLE
								+ " WHERE "
								+ KEY_ID
								+ " = "
								+ constructionId
								+ " ORDER BY " + KEY_NR + " asc;", null);
		return cursor;
	}
	
	
	/**
	 * Returns active employees only; an employee without a qualification row is excluded by the
	 * INNER JOIN, while the qualification itself need not be active.
	 */
	public Cursor getAllEmployees()
	{
		Cursor cursor = sqLiteDatabase.rawQuery(
				"SELECT " + MITARBEITER_ID + " as _id, a." + CONTENT_NAME + " as employeename"
						+ ", b." + CONTENT_NAME + " as qualificationname, b." + QUALIFIKATIONEN_ID
						+ " as " + QUALIFIKATIONEN_ID + ", " + " a." + FLAG_ACTIVE + ", a." + CONTENT_MAIL + " as mail" + " FROM " 
						+ MITARBEITER_TABLE + " as a " +
						"INNER JOIN " + QUALIFIKATIONEN_TABLE + " as b " +
						"ON a." + QUALIFIKATIONEN_ID +
						" = b." + QUALIFIKATIONEN_ID +
						" WHERE a." + FLAG_ACTIVE + " = 1" +
						" ORDER BY a." + CONTENT_NAME + ";", null);
		
		return cursor;
	}
	
	
	/**
	 * Same columns as getAllEmployees for one id, without the active filter.
	 */
	public Cursor getEmployeeCursor(int id)
	{
		Cursor cursor = sqLiteDatabase.rawQuery(
				"SELECT " + MITARBEITER_ID + " as _id, a." + CONTENT_NAME + " as employeename"
						+ ", b." + CONTENT_NAME + " as qualificationname, b." + QUALIFIKATIONEN_ID
						+ " as " + QUALIFIKATIONEN_ID + ", " + " a." + FLAG_ACTIVE + ", a." + CONTENT_MAIL + " as mail" + " FROM " 
						+ MITARBEITER_TABLE + " as a " +
						"INNER JOIN " + QUALIFIKATIONEN_TABLE + " as b " +
						"ON a." + QUALIFIKATIONEN_ID +
						" = b." + QUALIFIKATIONEN_ID +
						" WHERE a." + MITARBEITER_ID + " = " + id +
						" ORDER BY a." + CONTENT_NAME + ";", null);
		
		return cursor;
	}

	
	/**
	 * With loadDeleted true the WHERE clause is dropped and soft-deleted rows are included.
	 */
	public Cursor getAllQualifications(boolean loadDeleted)
	{
		String loadAll = "";
		if(!loadDeleted)
			loadAll = " WHERE " + FLAG_ACTIVE + " = 1 ";
		Cursor cursor = sqLiteDatabase.rawQuery(
				"SELECT " + QUALIFIKATIONEN_ID + " as _id, " + CONTENT_NAME + ", " + FLAG_ACTIVE + " FROM "
						+ QUALIFIKATIONEN_TABLE + loadAll + " ORDER BY " + CONTENT_NAME + ";", null);
		return cursor;
	}

	/**
	 * Active qualifications only.
	 */
	public Cursor getAllQualifications()
	{
		return getAllQualifications(false);
	}

	/**
	 * -1 matches no unit, so only active units are returned.
	 */
	public Cursor getAllUnits()
	{
		return getAllUnits(-1);
	}
	
	/**
	 * Returns active units plus the one with id loadDeletedId even when it is soft-deleted, so an
	 * entry that still points at a removed unit can show it.
	 */
	public Cursor getAllUnits(int loadDeletedId)
	{
		Cursor cursor = sqLiteDatabase.rawQuery(
				"SELECT " + EINHEITEN_ID + " as _id, " + CONTENT_NAME + ", " + FLAG_ACTIVE + " FROM "
						+ EINHEITEN_TABLE + " WHERE " + FLAG_ACTIVE + " = 1 OR "+EINHEITEN_ID+" == "+loadDeletedId +" ORDER BY " + CONTENT_NAME + ";", null);
		return cursor;
	}

	/**
	 * Active machines only, sorted by name.
	 */
	public Cursor getAllMachines()
	{
		Cursor cursor = sqLiteDatabase.rawQuery(
				"SELECT " + GERAETE_ID + " as _id, " + CONTENT_NAME + ", " + FLAG_ACTIVE + " FROM "
						+ GERAETE_TABLE + " WHERE " + FLAG_ACTIVE + " = 1 ORDER BY " + CONTENT_NAME + ";",
				null);
		return cursor;
	}
	
	/**
	 * Returns the machine regardless of its active flag; the cursor is empty when the id does not
	 * exist.
	 */
	public Cursor getMachine(int dbId)
	{
		Cursor cursor = sqLiteDatabase.rawQuery(
				"SELECT " + GERAETE_ID + " as _id, " + CONTENT_NAME + ", " + FLAG_ACTIVE + " FROM "
						+ GERAETE_TABLE + " WHERE " + GERAETE_ID + " = " + dbId + ";",
				null);
		return cursor;
	}
	
	/**
	 * Active material names only, sorted by name.
	 */
	public Cursor getAllMaterials()
	{
		Cursor cursor = sqLiteDatabase.rawQuery(
				"SELECT " + MATERIAL_ID + " as _id, " + CONTENT_NAME + ", " + FLAG_ACTIVE + " FROM "
						+ MATERIAL_TABLE + " WHERE " + FLAG_ACTIVE + " = 1 ORDER BY " + CONTENT_NAME + ";",
				null);
		return cursor;
	}

	/**
	 * Takes the highest stored number plus one, or 1 when the site has no reports: numbers 1, 2
	 * and 5 give 6, so gaps are not reused.
	 */
	public int getNextWorkId(int constructionId)
	{
		Cursor cursor = sqLiteDatabase.rawQuery("SELECT " + KEY_ID + ", " + KEY_NR + "  FROM " + WORK_TABLE
				+ " WHERE " + KEY_ID + " = " + constructionId + " ORDER BY " + KEY_NR + " asc;", null);
		int next = 1;
		if (cursor != null && cursor.moveToLast())
			next = cursor.getInt(1) + 1;
		cursor.close();
		return next;
	}

	/**
	 * The site must exist: moveToFirst is not checked, so reading a missing row fails.
	 * Stakeholders are added in mail-row id order, with name, address and role taken from columns
	 * 3, 2 and 4.
	 */
	public Baustelle getConstructionSite(int id)
	{
		String[] columns = new String[] { KEY_ID, CONTENT_NAME, CONTENT_CLIENT, CONTENT_COSTS };
		Cursor cursor = sqLiteDatabase.query(BAUSTELLEN_TABLE, columns, " " + KEY_ID + "=" + id, null, null,
				null, KEY_ID + " desc");
		cursor.moveToFirst();
		Baustelle site = new Baustelle(id, cursor.getString(1), cursor.getString(2), cursor.getString(3));
		cursor.close();

		String[] mailcol = new String[] { MAIL_ID, KEY_ID, CONTENT_MAIL, CONTENT_NAME, CONTENT_ROLE };
		Cursor mailcursor = sqLiteDatabase.query(MAIL_TABLE, mailcol, " " + KEY_ID + "=" + id, null, null,
				null, MAIL_ID + " asc");

		for (boolean hasItem = mailcursor.moveToFirst(); hasItem; hasItem = mailcursor.moveToNext())
			site.addStakeHolder(new Baustelle.StakeHolder(mailcursor.getString(3), mailcursor.getString(2), mailcursor.getString(4)));
		mailcursor.close();
		return site;
	}
	
	
	/**
	 * The employee must exist, since moveToFirst is not checked before reading.
	 */
	public Employee getEmployee(int id)
	{
		String[] columns = new String[] { MITARBEITER_ID, CONTENT_NAME, QUALIFIKATIONEN_ID, CONTENT_MAIL};
		Cursor cursor = sqLiteDatabase.query(MITARBEITER_TABLE, columns, " " + MITARBEITER_ID + "=" + id, null, null,
				null, MITARBEITER_ID + " desc");
		cursor.moveToFirst();
		Employee employee = new Employee(id, cursor.getString(1), cursor.getInt(2), cursor.getString(3));
		cursor.close();
		return employee;
	}

	/**
	 * Removes all company rows, so getCompanyInfo falls back to an empty company.
	 */
	public void deleteCompany()
	{
		sqLiteDatabase.delete(FIRMA_TABLE, null, null);
	}

	/**
	 * Fills rb in place from the row matching its site id and number; returns false and leaves rb
	 * unchanged when no such report exists.
	 */
	public boolean loadRegiebericht(Regiebericht rb)
	{
		boolean loaded = true;
		String[] columns = new String[] { KEY_ID, KEY_NR, CONTENT_DATE, CONTENT_DESCRIPTION, CONTENT_DANGER,
				CONTENT_DANGER_TEXT, CONTENT_NAME, CONTENT_CITY, CONTENT_WEATHER, CONTENT_TEMPERATURE,
				CONTENT_LOCKED };
		Cursor cursor = sqLiteDatabase.query(WORK_TABLE, columns, " " + KEY_ID + "=" + rb.getBaustellenId()
				+ " AND " + KEY_NR + " = " + rb.getNum() + "", null, null, null, KEY_NR + " desc");
		if (cursor.moveToFirst())
		{
			rb.setDate(cursor.getString(2));
			rb.setDescription(cursor.getString(3));
			rb.setDanger(cursor.getInt(4));
			rb.setDangerText(cursor.getString(5));
			rb.setDisposedFrom(cursor.getString(6));
			rb.setLocation(cursor.getString(7));
			rb.setWeather(cursor.getString(8));
			rb.setTemperature(cursor.getInt(9));
			rb.setIsLocked(cursor.getInt(10) == 1);
		}
		else
			loaded = false;
		cursor.close();

		return loaded;
	}

	/**
	 * Rows are sorted by id descending and moveToLast is taken, so with several rows the one with
	 * the smallest id is used; an empty table gives a Company with id 0, empty strings and no
	 * logo.
	 */
	public Company getCompanyInfo()
	{
		Company company;
		String[] columns = new String[] { FIRMA_ID, CONTENT_NAME, CONTENT_ADDRESS, CONTENT_IMAGE };
		String whereClause = "";

		Cursor cursor = sqLiteDatabase.query(FIRMA_TABLE, columns, whereClause, null, null, null, FIRMA_ID
				+ " desc");
		if (cursor.moveToLast())
		{
			company = new Company(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
					SQLiteAdapter.byteArraytoBitmap(cursor.getBlob(3)));
		}
		else
			company = new Company(0, "", "", null);
		cursor.close();
		return company;
	}
	
	
	/**
	 * Starts from the localized disclaimer with all flags true and replaces it with the stored
	 * row, again the one with the smallest id. The constructor takes disclaimer, logo, weather,
	 * address, which differs from the parameter order of updateReportSettings.
	 */
	public ReportSettings getReportSettings()
	{
		ReportSettings settings;
		String[] columns = new String[] { REPORT_SETTINGS_ID, SHOW_LOGO, SHOW_COMP_ADDRESS, SHOW_WEATHER, DISCLAIMER_TEXT };
		String whereClause = "";

		Cursor cursor = sqLiteDatabase.query(REPORT_SETTINGS_TABLE, columns, whereClause, null, null, null, REPORT_SETTINGS_ID
				+ " desc");
		settings = new ReportSettings(context.getString(R.string.DISCLAIMER_WORK_REPORT), true, true, true);

		if (cursor.moveToLast())
		{
			settings = new ReportSettings(
					cursor.getString(4), 
					cursor.getInt(1) == 1, 
					cursor.getInt(3) == 1,
					cursor.getInt(2) == 1);
		}
		cursor.close();
		return settings;
	}


	/**
	 * Writes only the locked flag; the PDF flag is left as it is.
	 */
	public void setRegieberichtLock(int conId, int workNum, boolean lock)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put(CONTENT_LOCKED, lock ? 1 : 0);

		String strFilter = KEY_ID + "=" + conId + " AND " + KEY_NR + " = " + workNum + " ";
		sqLiteDatabase.update(WORK_TABLE, contentValues, strFilter, null);
	}

	/**
	 * Soft delete: sets active to 0 for the row whose id_name column equals id in the given table,
	 * and returns the rows updated, or 0 for id -1.
	 */
	public int deleteGeneral(String table, String id_name, int id)
	{
		int key = 0;
		if (id != -1)
		{
			String strFilter = id_name + "=" + id;
			ContentValues contentValues = new ContentValues();
			contentValues.put(FLAG_ACTIVE, 0);
			key = sqLiteDatabase.update(table, contentValues, strFilter, null);
		}
		return key;
	}

	/**
	 * An inner class rather than a static one, since its constructor rewrites the adapter's
	 * settings script.
	 */
	public class SQLiteHelper extends SQLiteOpenHelper
	{
		public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
		{
			super(context, name, factory, version);
			
			// Applied before onCreate or onUpgrade can run, so the settings table's disclaimer
			// default is the localized text.
			SCRIPT_CREATE_REPORT_SETTINGS = SCRIPT_CREATE_REPORT_SETTINGS.replace(DISCLAIMER_PLACEHOLDER, context.getString(R.string.DISCLAIMER_WORK_REPORT));
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Each referenced table is created before the tables that point at it: sites before
			// mail, qualifications before employees, reports before the entry tables.
			db.execSQL(SCRIPT_CREATE_DATABASE);
			db.execSQL(SCRIPT_CREATE_MAILDATABASE);
			db.execSQL(SCRIPT_CREATE_FIRMADATABASE);
			db.execSQL(SCRIPT_CREATE_QUALIFICATIONDATABASE);
			db.execSQL(SCRIPT_CREATE_EMPLOYEEDATABASE);
			db.execSQL(SCRIPT_CREATE_UNITDATABASE);
			db.execSQL(SCRIPT_CREATE_MACHINEDATABASE);
			db.execSQL(SCRIPT_CREATE_MATERIALDATABASE);
			db.execSQL(SCRIPT_CREATE_WORKDATABASE);
			db.execSQL(SCRIPT_CREATE_MITREGTABLE);
			db.execSQL(SCRIPT_CREATE_GERREGTABLE);
			db.execSQL(SCRIPT_CREATE_MATREGTABLE);
			db.execSQL(SCRIPT_CREATE_IMGREGTABLE);
			db.execSQL(SCRIPT_CREATE_REPORT_SETTINGS);
		}

		/**
		 * Only the listed version pairs change the schema; any other pair below 15 does nothing.
		 * For a target of 15 or 16 the method first calls itself for the previous version, so 13
		 * to 16 runs the 13-to-14 branch, then adds the mail role column, then creates the image
		 * table.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			if (oldVersion == 1 && newVersion == 2)
				db.execSQL(SCRIPT_CREATE_FIRMADATABASE);
			else if (oldVersion == 2 && newVersion == 3)
			{
				db.execSQL(SCRIPT_CREATE_QUALIFICATIONDATABASE);
				db.execSQL(SCRIPT_CREATE_EMPLOYEEDATABASE);
				db.execSQL(SCRIPT_CREATE_UNITDATABASE);
				db.execSQL(SCRIPT_CREATE_MACHINEDATABASE);
			}
			else if (oldVersion == 3 && newVersion == 4)
			{
				db.execSQL(SCRIPT_CREATE_WORKDATABASE);
			}
			else if (oldVersion == 5 && newVersion == 6)
			{
				db.execSQL(SCRIPT_CREATE_MITREGTABLE);
			}
			else if (oldVersion == 6 && newVersion == 7)
			{
				// The table is dropped and rebuilt with the new layout, so its existing rows are
				// discarded.
				db.execSQL("DROP TABLE IF EXISTS " + MIT_REG_TABLE + ";");
				db.execSQL(SCRIPT_CREATE_MITREGTABLE);
				db.execSQL(SCRIPT_CREATE_GERREGTABLE);
			}
			else if (oldVersion == 7 && newVersion == 8)
			{
				db.execSQL(SCRIPT_CREATE_MATREGTABLE);
			}
			else if (oldVersion == 9 && newVersion == 10)
			{
				// Adds the updated and active columns to the reports table.
				db.execSQL(SCRIPT_ALTER_WORKDATABASE1);
				db.execSQL(SCRIPT_ALTER_WORKDATABASE2);
			}
			else if (oldVersion == 9 && newVersion == 11)
			{
				db.execSQL(SCRIPT_ALTER_WORKDATABASE1);
				db.execSQL(SCRIPT_ALTER_WORKDATABASE2);
				db.execSQL(SCRIPT_ALTER_MAILTABLE);
			}
			else if (oldVersion == 10 && newVersion == 11)
			{
				db.execSQL(SCRIPT_ALTER_MAILTABLE);
			}
			else if (oldVersion == 11 && newVersion == 12)
			{
				db.execSQL(SCRIPT_ALTER_MITARBEITERTABLE);
			}
			else if (oldVersion == 10 && newVersion == 12)
			{
				db.execSQL(SCRIPT_ALTER_MAILTABLE);
				db.execSQL(SCRIPT_ALTER_MITARBEITERTABLE);
			}
			else if (oldVersion == 12 && newVersion == 13)
			{
				db.execSQL(SCRIPT_CREATE_MATERIALDATABASE);
			}
			else if (oldVersion == 11 && newVersion == 13)
			{
				db.execSQL(SCRIPT_ALTER_MITARBEITERTABLE);
				db.execSQL(SCRIPT_CREATE_MATERIALDATABASE);
			}
			else if (oldVersion == 10 && newVersion == 13)
			{
				db.execSQL(SCRIPT_ALTER_MAILTABLE);
				db.execSQL(SCRIPT_ALTER_MITARBEITERTABLE);
				db.execSQL(SCRIPT_CREATE_MATERIALDATABASE);
			}
			else if (oldVersion == 13 && newVersion == 14)
			{
				// Creates the settings table and adds the locked column to reports.
				db.execSQL(SCRIPT_CREATE_REPORT_SETTINGS);
				db.execSQL(SCRIPT_ALTER_WORKDATABASE3);
			}
			else if (oldVersion == 12 && newVersion == 14)
			{
				db.execSQL(SCRIPT_CREATE_MATERIALDATABASE);
				db.execSQL(SCRIPT_CREATE_REPORT_SETTINGS);
				db.execSQL(SCRIPT_ALTER_WORKDATABASE3);
			}
			else if (oldVersion == 11 && newVersion == 14)
			{
				db.execSQL(SCRIPT_ALTER_MITARBEITERTABLE);
				db.execSQL(SCRIPT_CREATE_MATERIALDATABASE);
				db.execSQL(SCRIPT_CREATE_REPORT_SETTINGS);
				db.execSQL(SCRIPT_ALTER_WORKDATABASE3);
			}
			else if (oldVersion == 10 && newVersion == 14)
			{
				db.execSQL(SCRIPT_ALTER_MAILTABLE);
				db.execSQL(SCRIPT_ALTER_MITARBEITERTABLE);
				db.execSQL(SCRIPT_CREATE_MATERIALDATABASE);
				db.execSQL(SCRIPT_CREATE_REPORT_SETTINGS);
				db.execSQL(SCRIPT_ALTER_WORKDATABASE3);
			}
			else if (oldVersion == 9 && newVersion == 14)
			{
				db.execSQL(SCRIPT_ALTER_WORKDATABASE1);
				db.execSQL(SCRIPT_ALTER_WORKDATABASE2);
				db.execSQL(SCRIPT_ALTER_MAILTABLE);
				db.execSQL(SCRIPT_ALTER_MITARBEITERTABLE);
				db.execSQL(SCRIPT_CREATE_MATERIALDATABASE);
				db.execSQL(SCRIPT_CREATE_REPORT_SETTINGS);
				db.execSQL(SCRIPT_ALTER_WORKDATABASE3);
			}
			else if (newVersion == 15)
			{
				// From 14 only the role column is added; from an older version the matching path
				// to 14 runs first, e.g. 9 to 15 runs the 9-to-14 branch.
				if(oldVersion < 14)
					onUpgrade(db, oldVersion, 14);
				db.execSQL(SCRIPT_ALTER_MAIL_TABLE_ADD_ROLE);
			}
			else if (newVersion == 16)
			{
				// Brings the schema to 15 first unless it is already there, then adds the image
				// table, so 15 to 16 creates only that table.
				if(oldVersion < 15)
					onUpgrade(db, oldVersion, 15);
				db.execSQL(SCRIPT_CREATE_IMGREGTABLE);
			}
				
		}
	}
}
