package com.cyvevik.databases;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Read-only country list: name, ISO code, calling code with "+" and the national number lengths.
 * The rows come from the asset countries.csv when the database is created.
 */
public class ContryListDbHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "countrydb";

	/**
	 * Raise it when countries.csv changes, so the table is loaded again.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String ASSET_COUNTRIES = "countries.csv";

	public static final String TABLE_COUNTRY = "country";

	public static final String COLUMN_COUNTRY_ENGLISH_NAME = "CountryEnglishName";

	public static final String COLUMN_ISO_CODE = "ISOCode";

	public static final String COLUMN_COUNTRY_CODE = "CountryCode";

	public static final String COLUMN_MAX_NSN = "Max_NSN";

	public static final String COLUMN_MIN_NSN = "Min_NSN";

	private final String CREATE_TABLE_COUNTRY = "CREATE TABLE " + TABLE_COUNTRY + "(" + COLUMN_COUNTRY_ENGLISH_NAME + " TEXT NOT NULL, "
			+ COLUMN_ISO_CODE + " TEXT NOT NULL, " + COLUMN_COUNTRY_CODE + " TEXT NOT NULL, " + COLUMN_MAX_NSN + " INTEGER NOT NULL, "
			+ COLUMN_MIN_NSN + " INTEGER NOT NULL)";

	private static ContryListDbHelper sContryListDbHelper = null;

	private Context mContext;

	private ContryListDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	public static synchronized ContryListDbHelper getInstance(Context context) {
		if (sContryListDbHelper == null) {
			sContryListDbHelper = new ContryListDbHelper(context.getApplicationContext());
		}
		return sContryListDbHelper;
	}

	/**
	 * Creates the table and fills it from the asset. The csv has a header line, then one row per
	 * region: CountryEnglishName,ISOCode,CountryCode,Max_NSN,Min_NSN (no commas inside values).
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_COUNTRY);
		SQLiteStatement statement = db.compileStatement("INSERT INTO " + TABLE_COUNTRY + " (" + COLUMN_COUNTRY_ENGLISH_NAME + ", "
				+ COLUMN_ISO_CODE + ", " + COLUMN_COUNTRY_CODE + ", " + COLUMN_MAX_NSN + ", " + COLUMN_MIN_NSN + ") VALUES (?, ?, ?, ?, ?)");
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(mContext.getAssets().open(ASSET_COUNTRIES), "UTF-8"));
			// skip the header line
			String line = reader.readLine();
			while ((line = reader.readLine()) != null) {
				String[] values = line.split(",");
				if (values.length != 5) {
					continue;
				}
				statement.clearBindings();
				statement.bindString(1, values[0].trim());
				statement.bindString(2, values[1].trim());
				statement.bindString(3, values[2].trim());
				statement.bindLong(4, Long.parseLong(values[3].trim()));
				statement.bindLong(5, Long.parseLong(values[4].trim()));
				statement.executeInsert();
			}
		} catch (IOException e) {
			// Rethrown so the open fails and the next open tries again, instead of keeping an
			// empty table.
			throw new RuntimeException("Country list asset not readable", e);
		} finally {
			statement.close();
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Log.e("ContryListDbHelper", "country list loaded");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The table holds only the asset's data, so it is simply loaded again.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_COUNTRY);
		onCreate(db);
	}

	/**
	 * The returned cursor is already on its first row. The caller must close the cursor.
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

}
