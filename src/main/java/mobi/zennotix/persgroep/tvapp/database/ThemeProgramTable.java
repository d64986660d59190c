/*
 * Schema for the themeProgram table, which stores pairs of theme and programId keyed by a text
 * _id.
 */
package mobi.zennotix.persgroep.tvapp.database;

import android.database.sqlite.SQLiteDatabase;

public class ThemeProgramTable extends BaseDatabaseTable {

    public static final String TABLE_NAME = "themeProgram";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_THEME = "theme";
    public static final String COLUMN_PROGRAM_ID = "programId";
    private static final String CREATE_TABLE = "create table IF NOT EXISTS " + TABLE_NAME +
            " (" + COLUMN_ID + " text primary key, "
            + COLUMN_THEME + " text, "
            + COLUMN_PROGRAM_ID + " text ); ";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_TABLE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only a database upgraded from version 1 gets the table here, e.g. 1 to 2 creates it; any
        // other old version leaves it untouched, and existing rows are never dropped.
        if (oldVersion == 1) {
            onCreate(database);
        }
    }

    public static void drop(SQLiteDatabase database) {
        dropTable(database, TABLE_NAME);
    }
}
