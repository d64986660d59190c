/*
 * Schema for the program_detail table: its column names, the create statement and a list of
 * table-qualified column names for projections. The database helper calls onCreate for a new
 * database and onUpgrade on a version change. NowOnTvTable inherits the column constants to build
 * its own reduced table.
 */
package mobi.zennotix.persgroep.tvapp.database;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class ProgramDetailTable extends BaseDatabaseTable {

    public static final String TABLE_NAME = "program_detail";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_BROADCASTER_ID = "broadcaster_id";
    public static final String COLUMN_ASSOCIATED_DAY = "associated_day";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_START_TIME = "start_time";
    public static final String COLUMN_END_TIME = "end_time";
    public static final String COLUMN_TIP = "tip";
    public static final String COLUMN_CHANNEL = "channel";
    public static final String COLUMN_SEASON_ID = "season_id";
    public static final String COLUMN_IMAGE_URL = "image_url";
    public static final String COLUMN_LABEL = "label";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_ALT_TITLE = "alt_title";
    public static final String COLUMN_RATING = "rating";
    public static final String COLUMN_GENRE = "genre";
    public static final String COLUMN_ACTORS = "actors";
    public static final String COLUMN_THEME_ID = "theme_id";
    public static final String COLUMN_SHORT_DESCRIPTION = "short_description";
    public static final String COLUMN_ALERT_TYPE = "alert_type";
    public static final String COLUMN_TAGLINE = "tagline";
    public static final String COLUMN_SYNOPSIS = "synopsis";
    public static final String COLUMN_REVIEW = "review";
    public static final String COLUMN_BROADCAST = "is_broadcast";
    /**
     * Qualified as program_detail.alert_type, so a query joining another table can name this
     * column unambiguously.
     */
    public static final String COLUMN_ALERT_TYPE_PREFIXED = TABLE_NAME + "." + COLUMN_ALERT_TYPE;

    /**
     * All 23 columns. Times, ids and the day are text, while tip, rating and alert_type are
     * integers. is_broadcast defaults to 1 when an insert omits it, and IF NOT EXISTS keeps a
     * second onCreate from failing.
     */
    private static final String CREATE_TABLE = "create table IF NOT EXISTS " + TABLE_NAME +
            " (" + COLUMN_ID + " text primary key, "
            + COLUMN_BROADCASTER_ID + " text, "
            + COLUMN_ASSOCIATED_DAY + " text, "
            + COLUMN_DESCRIPTION + " text, "
            + COLUMN_START_TIME + " text, "
            + COLUMN_END_TIME + " text, "
            + COLUMN_TIP + " integer,"
            + COLUMN_CHANNEL + " text, "
            + COLUMN_SEASON_ID + " text, "
            + COLUMN_IMAGE_URL + " text, "
            + COLUMN_LABEL + " text, "
            + COLUMN_TITLE + " text, "
            + COLUMN_ALT_TITLE + " text, "
            + COLUMN_RATING + " integer, "
            + COLUMN_GENRE + " text, "
            + COLUMN_ACTORS + " text, "
            + COLUMN_THEME_ID + " text,"
            + COLUMN_SHORT_DESCRIPTION + " text,"
            + COLUMN_ALERT_TYPE + " integer,"
            + COLUMN_TAGLINE + " text,"
            + COLUMN_SYNOPSIS + " text,"
            + COLUMN_REVIEW + " text, "
            + COLUMN_BROADCAST + " integer DEFAULT 1);";

    /**
     * Run by DatabaseHelper.onCreate for a new database, and again by onUpgrade after the drop.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_TABLE);
    }

    /**
     * Drops and recreates the table on every version change, e.g. from 1 to 2, so the table starts
     * empty. The order matters: creating first would hit IF NOT EXISTS and keep the old schema.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        drop(database);
        onCreate(database);
    }

    public static void drop(SQLiteDatabase database) {
        dropTable(database, TABLE_NAME);
    }

    /**
     * @return An ArrayList containing the names of the columns, including the ProgramDetailTable prefix
     */
    public static ArrayList<String> getAllColumns() {
        // Returns the 23 columns in create-statement order, each as program_detail.<column>, so a
        // column's list index matches its position in the create statement.
        ArrayList<String> columns = new ArrayList<>();
        columns.add(colName(COLUMN_ID));
        columns.add(colName(COLUMN_BROADCASTER_ID));
        columns.add(colName(COLUMN_ASSOCIATED_DAY));
        columns.add(colName(COLUMN_DESCRIPTION));
        columns.add(colName(COLUMN_START_TIME));
        columns.add(colName(COLUMN_END_TIME));
        columns.add(colName(COLUMN_TIP));
        columns.add(colName(COLUMN_CHANNEL));
        columns.add(colName(COLUMN_SEASON_ID));
        columns.add(colName(COLUMN_IMAGE_URL));
        columns.add(colName(COLUMN_LABEL));
        columns.add(colName(COLUMN_TITLE));
        columns.add(colName(COLUMN_ALT_TITLE));
        columns.add(colName(COLUMN_RATING));
        columns.add(colName(COLUMN_GENRE));
        columns.add(colName(COLUMN_ACTORS));
        columns.add(colName(COLUMN_THEME_ID));
        columns.add(colName(COLUMN_SHORT_DESCRIPTION));
        columns.add(colName(COLUMN_ALERT_TYPE));
        columns.add(colName(COLUMN_TAGLINE));
        columns.add(colName(COLUMN_SYNOPSIS));
        columns.add(colName(COLUMN_REVIEW));
        columns.add(colName(COLUMN_BROADCAST));
        return columns;
    }

    /**
     * Private, so NowOnTvTable cannot inherit it and defines its own colName with the now_on_tv
     * prefix.
     */
    private static String colName(String column) {
        return TABLE_NAME + "." + column;
    }
}
