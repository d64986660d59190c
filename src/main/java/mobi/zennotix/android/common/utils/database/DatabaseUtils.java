/*
 * Every getter finds its column with columnIndex, a case-insensitive scan of the cursor's column
 * names, and reads the current row only when a column is found. getBoolean maps any nonzero int to
 * true.
 */
package mobi.zennotix.android.common.utils.database;

import android.database.Cursor;

/**
 * Reads values from the cursor's current row by column name. A table name, when given, is tried
 * first as "table.column"; a column the cursor lacks reads as null, 0 or false.
 */
public class DatabaseUtils {

	public static String getString(Cursor inCursor, String inColumn) {
		return getString(inCursor, inColumn, null);
	}

	public static String getString(Cursor inCursor, String inColumn, String inTable) {
		int index = columnIndex(inCursor, inColumn, inTable);
		return index >= 0 ? inCursor.getString(index) : null;
	}

	public static int getInt(Cursor inCursor, String inColumn) {
		return getInt(inCursor, inColumn, null);
	}

	public static int getInt(Cursor inCursor, String inColumn, String inTable) {
		int index = columnIndex(inCursor, inColumn, inTable);
		return index >= 0 ? inCursor.getInt(index) : 0;
	}

	public static boolean getBoolean(Cursor inCursor, String inColumn) {
		return getBoolean(inCursor, inColumn, null);
	}

	public static boolean getBoolean(Cursor inCursor, String inColumn, String inTable) {
		return getInt(inCursor, inColumn, inTable) != 0;
	}

	/**
	 * A null or already closed cursor is skipped.
	 */
	public static void close(Cursor inCursor) {
		if (inCursor != null && !inCursor.isClosed()) {
			inCursor.close();
		}
	}

	/**
	 * With table "shows" and column "id", "shows.id" is looked for first and then "id". The first
	 * match in column order wins, so of two columns named id the leftmost is used.
	 */
	private static int columnIndex(Cursor inCursor, String inColumn, String inTable) {
		String[] names = inCursor.getColumnNames();
		if (inTable != null) {
			String qualified = inTable + "." + inColumn;
			for (int i = 0; i < names.length; i++) {
				if (qualified.equalsIgnoreCase(names[i])) {
					return i;
				}
			}
		}
		for (int i = 0; i < names.length; i++) {
			if (inColumn.equalsIgnoreCase(names[i])) {
				return i;
			}
		}
		return -1;
	}
}
