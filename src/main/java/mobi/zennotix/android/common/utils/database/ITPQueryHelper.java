package mobi.zennotix.android.common.utils.database;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Builds one insert-or-replace row at a time from bind calls: prepareForReplace starts a row,
 * bind sets its columns and execute writes it. A row that conflicts with the table's primary key
 * (or another unique column) replaces the stored one.
 */
public class ITPQueryHelper {

	private final SQLiteDatabase database;
	private final String table;
	private ContentValues values = new ContentValues();

	public ITPQueryHelper(SQLiteDatabase inDatabase, String inTable) {
		database = inDatabase;
		table = inTable;
	}

	/**
	 * Starts a new row.
	 *
	 * @param inKeyColumns
	 *            the key columns the replace is based on; the table's own primary key decides
	 */
	public void prepareForReplace(String... inKeyColumns) {
		values = new ContentValues();
	}

	public void bind(String inColumn, String inValue) {
		values.put(inColumn, inValue);
	}

	public void bind(String inColumn, int inValue) {
		values.put(inColumn, inValue);
	}

	public void bind(String inColumn, boolean inValue) {
		values.put(inColumn, inValue);
	}

	/**
	 * @return the row id of the written row, or -1 when it could not be written
	 */
	public long execute() {
		try {
			return database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (SQLException e) {
			return -1;
		}
	}

	public void close() {
		values = new ContentValues();
	}
}
