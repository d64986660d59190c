/*
 * Schema for the now_on_tv table, a reduced copy of the program-detail columns plus is_current. It
 * extends ProgramDetailTable only to reuse that class's column constants. Its own static
 * TABLE_NAME, onCreate, drop and colName hide the parent's, so the unqualified calls made inside
 * this class act on now_on_tv and not on program_detail.
 */
package mobi.zennotix.persgroep.tvapp.database;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class NowOnTvTable extends ProgramDetailTable {

    public static final String TABLE_NAME = "now_on_tv";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_IS_CURRENT = "is_current";
    public static final String COLUMN_IS_CURRENT_PREFIXED = TABLE_NAME + "." + COLUMN_IS_CURRENT;
    /**
     * Holds ten of the program columns; is_broadcast defaults to 1 when an insert leaves it out.
     */
    private static final String CREATE_TABLE = "create table IF NOT EXISTS " + TABLE_NAME +
            " (" + COLUMN_ID + " text primary key, "
            + COLUMN_BROADCASTER_ID + " text,"
            + COLUMN_TITLE + " text,"
            + COLUMN_DESCRIPTION + " text, "
            + COLUMN_START_TIME + " text, "
            + COLUMN_END_TIME + " text, "
            + COLUMN_TIP + " integer,"
            + COLUMN_IS_CURRENT + " integer,"
            + COLUMN_SHORT_DESCRIPTION + " text,"
            + COLUMN_BROADCAST + " integer DEFAULT 1);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_TABLE);
    }

    /**
     * Drops and recreates the table on every version change, so its rows are discarded; drop must
     * run first, because IF NOT EXISTS would otherwise keep the old table.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        drop(database);
        onCreate(database);
    }

    public static void drop(SQLiteDatabase database) {
        dropTable(database, TABLE_NAME);
    }

    /**
     * @return An ArrayList containing the names of the columns, including the NowOnTvTable prefix
     */
    public static ArrayList<String> getAllColumns() {
        // Returns the same ten columns in the order of the create statement, each qualified, e.g.
        // now_on_tv.title.
        ArrayList<String> columns = new ArrayList<>();
        columns.add(colName(COLUMN_ID));
        columns.add(colName(COLUMN_BROADCASTER_ID));
        columns.add(colName(COLUMN_TITLE));
        columns.add(colName(COLUMN_DESCRIPTION));
        columns.add(colName(COLUMN_START_TIME));
        columns.add(colName(COLUMN_END_TIME));
        columns.add(colName(COLUMN_TIP));
        columns.add(colName(COLUMN_IS_CURRENT));
        columns.add(colName(COLUMN_SHORT_DESCRIPTION));
        columns.add(colName(COLUMN_BROADCAST));
        return columns;
    }

    public static String colName(String colName) {
        return TABLE_NAME + "." + colName;
    }
}
