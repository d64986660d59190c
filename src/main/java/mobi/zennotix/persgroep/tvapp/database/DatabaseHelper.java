/*
 * Opens the app's SQLite database at version 2 and passes schema creation and upgrades to each
 * table class in turn.
 */
package mobi.zennotix.persgroep.tvapp.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "tvapp";
	/**
	 * SQLiteOpenHelper calls onUpgrade when an existing database has a lower version than this
	 * one.
	 */
	private static final int DATABASE_VERSION = 2;
	
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		BroadcastersTable.onCreate(database);
		ProgramDetailTable.onCreate(database);
		ThemeTable.onCreate(database);
		ThemeProgramTable.onCreate(database);
		NowOnTvTable.onCreate(database);
	}

	/**
	 * Each table decides its own upgrade: the two program tables are dropped and rebuilt, the
	 * theme-program table is created when coming from version 1, and the others keep their data.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		BroadcastersTable.onUpgrade(database, oldVersion, newVersion);
		ProgramDetailTable.onUpgrade(database, oldVersion, newVersion);
		ThemeTable.onUpgrade(database, oldVersion, newVersion);
		ThemeProgramTable.onUpgrade(database, oldVersion, newVersion);
		NowOnTvTable.onUpgrade(database, oldVersion, newVersion);
	}

}
