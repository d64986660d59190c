/*
 * Schema for the broadcasters table: its column names, table-qualified variants and the create
 * statement, applied through static hooks that the database helper calls when the database is
 * created or upgraded.
 */
package mobi.zennotix.persgroep.tvapp.database;

import android.database.sqlite.SQLiteDatabase;

public class BroadcastersTable extends BaseDatabaseTable {
    public static final String TABLE_NAME = "broadcasters";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_IMAGE_URL = "broadcaster_logo_url";
    public static final String COLUMN_DEFAULT_POSITION = "defaultPosition";
    public static final String COLUMN_CUSTOM_POSITION = "customPosition";

    /**
     * Qualified as broadcasters.name and so on, so a query joining tables that share column names
     * such as name or image_url can name these unambiguously.
     */
    public static final String COLUMN_NAME_PREFIXED = TABLE_NAME + "." + COLUMN_NAME;
    public static final String COLUMN_IMAGE_URL_PREFIXED = TABLE_NAME + "." + COLUMN_IMAGE_URL;
    public static final String COLUMN_DEFAULT_POSITION_PREFIXED = TABLE_NAME + "." + COLUMN_DEFAULT_POSITION;
    public static final String COLUMN_CUSTOM_POSITION_PREFIXED = TABLE_NAME + "." + COLUMN_CUSTOM_POSITION;

    /**
     * IF NOT EXISTS makes a repeated onCreate harmless; _id is a text key, so ids are stored as
     * strings.
     */
    private static final String CREATE_TABLE = "create table IF NOT EXISTS " + TABLE_NAME +
            " (" + COLUMN_ID + " text primary key, "
            + COLUMN_NAME + " text, "
            + COLUMN_IMAGE_URL + " text, "
            + COLUMN_DEFAULT_POSITION + " integer, "
            + COLUMN_CUSTOM_POSITION + " integer);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_TABLE);
    }

    /**
     * Empty, so a version change leaves this table and its rows as they are.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    public static void drop(SQLiteDatabase database) {
        dropTable(database, TABLE_NAME);
    }

}
