/*
 * Single SQLite store for chats, contacts, drafts and pending read receipts, built on
 * SQLiteOpenHelper. Callers get the one shared helper from getInstance, then use the generic
 * insert, update, raw-query and delete wrappers with the table and column constants declared here.
 * Table schemas live in final string fields that onCreate runs in turn. onUpgrade and
 * clearDatabase both drop the same eight tables and call onCreate, so either one wipes every row.
 * A static method can also copy the database file to a second file in the same directory.
 */
package com.cyvevik.databases;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The constructor is private, so every caller goes through getInstance and shares one open
 * database.
 */
public class AppDbHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "pinmsgdb";

	/**
	 * Schema version. Raise it only when the tables change, since onUpgrade drops them all.
	 */
	private static final int DATABASE_VERSION = 1;

	// ########## Table Name #############
	public static final String TABLE_CHAT_INFO_MASTER = "chat_info_master";

	public static final String TABLE_PIN_CONTACTS = "pin_contacts";

	public static final String TABLE_PHONE_CONTACTS = "phone_contacts";

	public static final String TABLE_CHAT_ONE_TO_ONE = "chat_one_to_one";
	
	public static final String TABLE_CHAT_GROUP = "chat_group";
	
	public static final String TABLE_CHAT_GROUP_MESSAGE = "chat_group_to_group";

	public static final String TABLE_DRAFT_MESSAGE = "draft_message";

	public static final String TABLE_WAITING_READ_STATUS = "waiting_read_satus";

	// chat info, contact and draft columns
	public static final String COLUMN_PRESENCE = "presence";
	
	public static final String COLUMN_ID = "_id";

	public static final String COLUMN_GROUP_OR_CHAT_ID = "group_or_chat_id";

	public static final String COLUMN_NAME = "name";

	public static final String COLUMN_PIN = "pin";

	public static final String COLUMN_CONVERSATION_TYPE = "conversation_type";

	public static final String COLUMN_LAST_MESSAGE = "last_message";

	public static final String COLUMN_TIME_LAST_MODIFIED = "time_last_modified";

	public static final String COLUMN_H_COUNT = "h_count";

	public static final String COLUMN_IMAGE_URL = "image_url";
	
	public static final String COLUMN_AUTO_DELETE = "auto_delete";

	public static final String COLUMN_USER_ID = "user_id";

	public static final String COLUMN_STATUS_MESSAGE = "status_message";

	public static final String COLUMN_CONTACT_ID = "contact_id";

	public static final String COLUMN_NUMBER = "number";
	
	public static final String COLUMN_IS_DELETE = "is_delete";
	
	public static final String COLUMN_IS_NEW = "is_new";

	public static final String COLUMN_FAVOURITES = "favourite";
	
	public static final String COLUMN_INVITATION_STATUS = "invitation_status";

	// message columns
	public static final String COLUMN_MESSAGE_ID = "message_id";

	public static final String COLUMN_MESSAGE = "message";

	public static final String COLUMN_MESSAGE_STATUS = "message_status";

	public static final String COLUMN_MESSAGE_TYPE = "message_type";

	public static final String COLUMN_XEP_MESSAGE_TYPE = "xep_message_type";

	public static final String COLUMN_MESSAGE_TIME = "message_time";

	public static final String COLUMN_TIME_SEEN = "time_seen";

	/**
	 * The stored column name is attachment_path, and both message tables declare it BLOB.
	 */
	public static final String COLUMN_FILE_AS_BYTES = "attachment_path";

	public static final String COLUMN_FILE_TYPE = "file_type";

	public static final String COLUMN_TIME_SENT_RECEIVED = "time_sent_received";

	public static final String COLUMN_CHAT_TYPE = "chat_type";

	public static final String COLUMN_DISTANCE = "distance";
	
	public static final String COLUMN_MESSAGE_SENDER = "group_message_sender";

	public static final String COLUMN_FILE_SERVER_URL = "server_file_url";

	public static final String COLUMN_FILE_DURATION = "file_duration";

	public static final String COLUMN_FILE_DOWNLOAD_PERCENT = "file_download_percent";

	public static final String COLUMN_XMPP_MESSAGE = "xmpp_message";

	public static final String COLUMN_BROADCAST_MESSAGE = "broadcast_message";
	
	//table chat_group
	public static final String COLUMN_GROUP_NAME = "group_name";

	/**
	 * Written only inside the synchronized getInstance, so two threads cannot build two helpers.
	 */
	private static AppDbHelper sAppDbHelper = null;
	/**
	 * Number is both column-UNIQUE and table-UNIQUE with ON CONFLICT REPLACE. Inserting an
	 * existing number deletes the old row and inserts a new one with a fresh _id. Omitted flags
	 * default to is_delete 0, is_new 0 and invitation_status 4.
	 */
	private final String CREATE_TABLE_PHONE_CONTACTS = "CREATE TABLE " + TABLE_PHONE_CONTACTS + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_CONTACT_ID + " INTEGER" + " , " + COLUMN_NAME + " VARCHAR" + " , " + COLUMN_NUMBER + " VARCHAR" + " UNIQUE" + ", "
			+ COLUMN_STATUS_MESSAGE + " VARCHAR" + " , " + COLUMN_USER_ID + " VARCHAR" + " ," + COLUMN_IMAGE_URL + " VARCHAR" + " , "
			+ COLUMN_PIN + " VARCHAR" + " , " + COLUMN_FAVOURITES + " INTEGER"+ " " + " ," + COLUMN_IS_DELETE + " INTEGER" + " " + " DEFAULT 0," + COLUMN_IS_NEW + " INTEGER" + " " + " DEFAULT 0,"
			+ COLUMN_INVITATION_STATUS + " INTEGER" + " " + " DEFAULT 4,UNIQUE(" + COLUMN_NUMBER + ") ON CONFLICT REPLACE" + ")";

	/**
	 * One row per user_id; a repeat insert replaces the earlier row. A row inserted without
	 * contact_id gets -1.
	 */
	private final String CREATE_TABLE_PIN_CONTACTS = "CREATE TABLE " + TABLE_PIN_CONTACTS + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_NAME + " VARCHAR" + " , " + COLUMN_CONTACT_ID + " INTEGER" + " DEFAULT -1" + " , " + COLUMN_NUMBER + " VARCHAR" + " , " + COLUMN_STATUS_MESSAGE
			+ " VARCHAR" + " , " + COLUMN_USER_ID + " VARCHAR" + " , " + COLUMN_PIN + " VARCHAR" + ", " + COLUMN_IMAGE_URL + " VARCHAR" + " , "
			+ COLUMN_INVITATION_STATUS + " INTEGER" + " " + " DEFAULT 4,"+COLUMN_FAVOURITES + " INTEGER" +" , UNIQUE(" + COLUMN_USER_ID + ") ON CONFLICT REPLACE" + ")";

	/**
	 * Keyed on group_or_chat_id with replace-on-conflict, so each conversation keeps one summary
	 * row. SQLite reads DEFAULT+0 as a signed number, so presence defaults to 0.
	 */
	private final String CREATE_TABLE_CHAT_INFO_MASTER = "CREATE TABLE " + TABLE_CHAT_INFO_MASTER + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_GROUP_OR_CHAT_ID + " VARCHAR" + " , " + COLUMN_CONTACT_ID + " INTEGER" + " DEFAULT -1" + " , " + COLUMN_LAST_MESSAGE + " VARCHAR" + " , "
			+ COLUMN_NAME + " VARCHAR" + " , " + COLUMN_PIN + " VARCHAR" + " , " + COLUMN_CONVERSATION_TYPE + " INTEGER" + " , " + COLUMN_TIME_LAST_MODIFIED
			+ " INTEGER" + ", " + COLUMN_PRESENCE + " INTEGER" + " DEFAULT+0" + ", " + COLUMN_IMAGE_URL + " VARCHAR" + " , " + "UNIQUE(" + COLUMN_GROUP_OR_CHAT_ID
			+ ") ON CONFLICT REPLACE" + ")";

	/**
	 * message_id is NOT NULL UNIQUE with no conflict clause, so SQLite aborts a duplicate insert
	 * instead of replacing the row. Timestamps default to 0 when omitted.
	 */
	private final String CREATE_TABLE_CHAT_ONE_TO_ONE = "CREATE TABLE " + TABLE_CHAT_ONE_TO_ONE + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_GROUP_OR_CHAT_ID + " VARCHAR" + " , " + COLUMN_MESSAGE_ID + " VARCHAR NOT NULL UNIQUE" + ", " + COLUMN_MESSAGE + " VARCHAR " + " DEFAULT NULL"
			+ ", " + COLUMN_MESSAGE_STATUS + " INTEGER" + " , " + COLUMN_CONVERSATION_TYPE + " INTEGER" + " , " + COLUMN_MESSAGE_TYPE + " INTEGER" + " , "
			+ COLUMN_MESSAGE_SENDER + " VARCHAR" + ", " + COLUMN_TIME_SENT_RECEIVED + " INTEGER DEFAULT 0" + ", " + COLUMN_TIME_SEEN + " INTEGER DEFAULT 0" + ", "
			+ COLUMN_FILE_AS_BYTES + " BLOB" + " ," + COLUMN_FILE_TYPE + " VARCHAR" + ", " + COLUMN_CHAT_TYPE + " VARCHAR" + ", " + COLUMN_FILE_SERVER_URL
			+ " VARCHAR" + ", " + COLUMN_FILE_DOWNLOAD_PERCENT + " INTEGER" + ", " + COLUMN_FILE_DURATION + " INTEGER" + " )";
	
	/**
	 * Same columns as the one-to-one table minus group_message_sender and chat_type, with the same
	 * abort-on-duplicate rule for message_id.
	 */
	private final String CREATE_TABLE_CHAT_GROUP_MESSAGE = "CREATE TABLE " + TABLE_CHAT_GROUP_MESSAGE + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_GROUP_OR_CHAT_ID + " VARCHAR" + " , " + COLUMN_MESSAGE_ID + " VARCHAR NOT NULL UNIQUE" + ", " + COLUMN_MESSAGE + " VARCHAR " + " DEFAULT NULL"
			+ ", " + COLUMN_MESSAGE_STATUS + " INTEGER" + " , " + COLUMN_CONVERSATION_TYPE + " INTEGER" + " , " + COLUMN_MESSAGE_TYPE + " INTEGER" + " , "
			+ COLUMN_TIME_SENT_RECEIVED + " INTEGER DEFAULT 0" + ", " + COLUMN_TIME_SEEN + " INTEGER DEFAULT 0" + ", "
			+ COLUMN_FILE_AS_BYTES + " BLOB" + " ," + COLUMN_FILE_TYPE + " VARCHAR" + ", " + COLUMN_FILE_SERVER_URL
			+ " VARCHAR" + ", " + COLUMN_FILE_DOWNLOAD_PERCENT + " INTEGER" + ", " + COLUMN_FILE_DURATION + " INTEGER" + " )";
	
	/**
	 * No unique constraint, so repeated inserts for one group_or_chat_id leave several rows.
	 */
	private final String CREATE_TABLE_GROUP = "CREATE TABLE " + TABLE_CHAT_GROUP + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_GROUP_OR_CHAT_ID + " VARCHAR" + " , " + COLUMN_GROUP_NAME + " VARCHAR" +  " , "+ COLUMN_IMAGE_URL + " VARCHAR" + " )" ;
	
	/**
	 * Pairs a message id with stored XMPP text; nothing stops duplicate message ids.
	 */
	private final String CREATE_TABLE_WAITING_READ_STATUS = "CREATE TABLE " + TABLE_WAITING_READ_STATUS + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_MESSAGE_ID + " VARCHAR" + 
			" , " + COLUMN_XMPP_MESSAGE + " VARCHAR )";
	
	
	/**
	 * At most one draft per user_id, since a new insert for that user replaces the old row.
	 */
	private final String CREATE_TABLE_DRAFT_MESSAGE = "CREATE TABLE " + TABLE_DRAFT_MESSAGE + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_MESSAGE + " VARCHAR" + " , " + COLUMN_USER_ID + " VARCHAR" + " ,"+AppDbHelper.COLUMN_AUTO_DELETE+" INTEGER" + " ,UNIQUE(" + AppDbHelper.COLUMN_USER_ID + ") ON CONFLICT REPLACE" +")";

	private AppDbHelper(Context context, int version) {
		super(context, DATABASE_NAME, null, version);
	}

	/**
	 * Lazily builds one shared helper. The schema version is DATABASE_VERSION, not the app's
	 * versionCode, so an app update keeps the stored data; the versionCode is only logged.
	 */
	public static synchronized AppDbHelper getInstance(Context context) {
		if (sAppDbHelper == null) {
			// Fallback used only in the log line when the package lookup fails.
			int version_code = 1;
			try {
				version_code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {

				e.printStackTrace();
			}
			Log.e("AppDbHelper", "version code : " + version_code);
			// The schema version comes from the constant, so the stored tables are unaffected by
			// the app's versionCode.
			sAppDbHelper = new AppDbHelper(context, DATABASE_VERSION);
		}
		return sAppDbHelper;
	}

	/**
	 * Runs once, when the database file is first created. No table references another, so the
	 * statement order is free.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)  {
		db.execSQL(CREATE_TABLE_PHONE_CONTACTS);
		db.execSQL(CREATE_TABLE_PIN_CONTACTS);
		db.execSQL(CREATE_TABLE_CHAT_INFO_MASTER);
		db.execSQL(CREATE_TABLE_CHAT_ONE_TO_ONE);
		db.execSQL(CREATE_TABLE_WAITING_READ_STATUS);
		db.execSQL(CREATE_TABLE_DRAFT_MESSAGE);
		db.execSQL(CREATE_TABLE_GROUP);
		db.execSQL(CREATE_TABLE_CHAT_GROUP_MESSAGE);
	}

	/**
	 * Drops all eight tables and rebuilds them empty, so a version rise loses all stored rows. IF
	 * EXISTS lets a partly built schema be dropped without error.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT_ONE_TO_ONE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT_INFO_MASTER);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT_GROUP);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT_GROUP_MESSAGE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DRAFT_MESSAGE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHONE_CONTACTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PIN_CONTACTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_WAITING_READ_STATUS);
		onCreate(db);
	}

	

	/**
	 * Returns the new row id, or -1. insert() itself reports a constraint failure as -1, and any
	 * other exception is caught here, so the declared SQLException never reaches the caller.
	 * Example: a second insert of the same number into phone_contacts succeeds through REPLACE and
	 * returns a new id.
	 */
	public long insertQuery(ContentValues contentValues, String tablename) throws SQLException {
		long val = -1;
		try {
			SQLiteDatabase sqLiteDatabase = getWritableDatabase();
			val = sqLiteDatabase.insert(tablename, null, contentValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return val;
	}

	/**
	 * insertOrThrow raises on a constraint failure, such as a duplicate message_id, but the catch
	 * only prints it. The caller gets no result and cannot tell success from failure. Replacement
	 * happens only through the tables' own ON CONFLICT REPLACE clauses.
	 */
	public void insertReplaceQuery(ContentValues contentValues, String tablename) throws SQLException {
		try {
			SQLiteDatabase sqLiteDatabase = getWritableDatabase();
			sqLiteDatabase.insertOrThrow(tablename, null, contentValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the number of rows changed, 0 when the where clause matches nothing, and -1 when an
	 * exception was caught.
	 */
	public int updateQuery(ContentValues contentValues, String tableName, String whereClause, String[] whereArgs) {
		int val = -1;
		try {
			SQLiteDatabase myDatabase = getWritableDatabase();
			val = myDatabase.update(tableName, contentValues, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return val;
	}

	/**
	 * Unlike the writes, errors from rawQuery propagate. The cursor is already on its first row,
	 * and moveToFirst leaves it unpositioned when the result is empty, so check the row count
	 * before reading. The caller must close the cursor.
	 */
	public Cursor fetchQuery(String query) {
		Cursor cursor;
		SQLiteDatabase sqLiteDatabase = getReadableDatabase();
		cursor = sqLiteDatabase.rawQuery(query, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Each value in selectionArgs binds, in order, to a ? placeholder in the query.
	 */
	public Cursor fetchQuery(String query, String[] selectionArgs) {
		Cursor cursor;
		SQLiteDatabase sqLiteDatabase = getReadableDatabase();
		cursor = sqLiteDatabase.rawQuery(query, selectionArgs);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Removes every row but keeps the table. Exceptions propagate to the caller.
	 */
	public void delete(String table) {
		SQLiteDatabase myDatabase = getWritableDatabase();
		myDatabase.delete(table, null, null);
	}

	/**
	 * Returns the number of rows deleted; a null where clause deletes every row.
	 */
	public int delete(String table, String whereClause, String[] selectionArgs) {
		SQLiteDatabase myDatabase = getWritableDatabase();
		return myDatabase.delete(table, whereClause, selectionArgs);
	}
	
	/**
	 * Copies the database file byte for byte to a fixed path in the app's own private databases
	 * folder, which other apps cannot read. The source path is built from a fixed package
	 * directory plus DATABASE_NAME.
	 */
	@SuppressLint("SdCardPath")
	public static void copyDatabaseToPrivateFolder() throws IOException {
		// The target file sits in the same directory as the source DATABASE_NAME file.
		String outFileName = Environment.getDataDirectory().getAbsolutePath() + "/data/com.cyvevik/databases/pinmsg.sqlite";
		String DB_PATH = Environment.getDataDirectory().getAbsolutePath() + "/data/com.cyvevik/databases/";
		Log.e("",Environment.getDataDirectory().getAbsolutePath() + "/data/com.cyvevik/databases/");
		InputStream myInput;
		// The output is opened, and truncated, before the source check. A missing source still
		// leaves an empty target file.
		OutputStream myOutput = new FileOutputStream(outFileName);
		byte[] buffer = new byte[1024];
		int length;
		if (new File(DB_PATH + DATABASE_NAME).exists()) {
			myInput = new FileInputStream(DB_PATH + DATABASE_NAME);
			// Copies in 1024-byte chunks until read returns -1 at end of file.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myInput.close();
		}
		myOutput.flush();
		myOutput.close();
	}
	
	/**
	 * Does on demand what onUpgrade does: every table is dropped and recreated empty. The delete
	 * methods, by contrast, keep each table's structure.
	 */
	public void clearDatabase(){
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT_ONE_TO_ONE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT_INFO_MASTER);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT_GROUP);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT_GROUP_MESSAGE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DRAFT_MESSAGE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHONE_CONTACTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PIN_CONTACTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_WAITING_READ_STATUS);
		onCreate(db);
	}
}
