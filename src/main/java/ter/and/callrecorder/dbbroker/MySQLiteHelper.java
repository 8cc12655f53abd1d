/*
 * Defines the app's SQLite database file and its three tables: ignore and default_contacts, which
 * share one contact layout, and favorite_calls for saved recordings. SQLiteOpenHelper runs
 * onCreate once when the file does not exist yet, and onUpgrade when the stored version is lower
 * than DATABASE_VERSION.
 */
package ter.and.callrecorder.dbbroker;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper extends SQLiteOpenHelper { 

	// Database creation SQL statement.
	private static final String DATABASE_CREATE = 
			"create table ignore (" +
			"id integer primary key autoincrement, " +
			"name text not null, " +
			"phone text not null, " +
			"image text not null, " +
			"idX text not null" +
			");";
	
	/**
	 * Every column except id is not null, so inserting a recording with a null name, file name,
	 * image or date fails.
	 */
	private static final String DATABASE_CREATE_FAVORITE = 
			"create table favorite_calls (" +
			"id integer primary key autoincrement, " +
			"name text not null, " +
			"recording_name text not null, " +
			"image text not null, " +
			"date text not null" +
			");";
	
	private static final String DATABASE_CREATE_DEFAULTS = 
			"create table default_contacts (" +
			"id integer primary key autoincrement, " +
			"name text not null, " +
			"phone text not null, " +
			"image text not null, " +
			"idX text not null" +
			");";
	
	private static final String DATABASE_NAME = "callrecorder.db";
	/**
	 * Raising this number makes onUpgrade drop and recreate all three tables, losing their rows.
	 */
	private static final int DATABASE_VERSION = 1;
	
	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
		database.execSQL(DATABASE_CREATE_FAVORITE);
		database.execSQL(DATABASE_CREATE_DEFAULTS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(MySQLiteHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS ignore");
		db.execSQL("DROP TABLE IF EXISTS favorite_calls");
		db.execSQL("DROP TABLE IF EXISTS default_contacts");
		onCreate(db);
	}
}
