/*
 * Schema for the theme table, holding a name, an image URL and an integer count for each text _id;
 * the database helper creates it for a new database.
 */
package mobi.zennotix.persgroep.tvapp.database;

import android.database.sqlite.SQLiteDatabase;

public class ThemeTable extends BaseDatabaseTable{
	
	public static final String TABLE_NAME = "theme";

	public static final String COLUMN_ID = "_id"; 
	public static final String COLUMN_NAME = "name"; 
	public static final String COLUMN_IMAGE_URL = "image_url";
	public static final String COLUMN_COUNT = "count";
	
	
	
	/**
	 * IF NOT EXISTS makes running onCreate on an existing table harmless.
	 */
	private static final String CREATE_TABLE = "create table IF NOT EXISTS " + TABLE_NAME + 
											   " (" + COLUMN_ID + " text primary key, "
												    + COLUMN_NAME + " text, "
												    + COLUMN_IMAGE_URL + " text, "
												    + COLUMN_COUNT + " integer );";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE);
	}

	/**
	 * Empty, so upgrades keep the theme table and its rows unchanged.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		
	}
	
	public static void drop(SQLiteDatabase database){
		dropTable(database, TABLE_NAME);
	}
}
