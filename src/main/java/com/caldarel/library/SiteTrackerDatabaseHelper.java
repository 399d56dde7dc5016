package com.caldarel.library;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The sites database: one row of table_sites per DVR. site_type picks the source (see
 * PlayViewActivity.connect); site_port is kept as text.
 */
public class SiteTrackerDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "sitetracker.db";
	private static final int DATABASE_VERSION = 1;

	public SiteTrackerDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE table_sites ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "site_name TEXT, "
				+ "site_type INTEGER DEFAULT 0, "
				+ "site_ip TEXT, "
				+ "site_port TEXT, "
				+ "site_userid TEXT, "
				+ "site_userpassword TEXT)");
	}

	/**
	 * There is only version 1, so there is nothing to upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
