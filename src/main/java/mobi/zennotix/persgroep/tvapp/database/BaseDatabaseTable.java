/*
 * Base for the table classes: drops a named SQLite table, with no error if it is absent.
 */
package mobi.zennotix.persgroep.tvapp.database;

import android.database.sqlite.SQLiteDatabase;

public class BaseDatabaseTable {
	
	protected static void dropTable(SQLiteDatabase database, String tablename) {
		database.execSQL("DROP TABLE IF EXISTS " + tablename);
	}
}
