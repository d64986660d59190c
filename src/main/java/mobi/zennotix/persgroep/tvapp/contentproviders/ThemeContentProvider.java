/*
 * Serves themes and the programs linked to them through URIs that the static init method builds
 * from a package name. init must run before the other methods because they all switch on the
 * static uriMatcher. Themes live in the theme table and programs in program_detail, and
 * themeProgram links the two by theme and programId. The detail path reads one theme's upcoming
 * programs, and it also updates or deletes that theme row. bulkInsert writes one of the three
 * tables per call, row by row inside one transaction, through a replace statement prepared on an
 * ITPQueryHelper.
 */
package mobi.zennotix.persgroep.tvapp.contentproviders;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;

import mobi.zennotix.android.common.utils.Log;
import mobi.zennotix.android.common.utils.database.ITPQueryHelper;
import mobi.zennotix.persgroep.tvapp.database.DatabaseHelper;
import mobi.zennotix.persgroep.tvapp.database.ProgramDetailTable;
import mobi.zennotix.persgroep.tvapp.utils.DateUtil;

public class ThemeContentProvider extends ContentProvider {

    /**
     * PROGRAMS is the code for "detail/<theme id>" and THEME_PROGRAMS is the code for the bare
     * "programs" path. Each switch below goes by these codes.
     */
    private static final int ALL_THEMES = 1;
    private static final int PROGRAMS = 2;
    private static final int THEME_PROGRAMS = 3;
    public static final String DETAIL_PATH = "detail";
    public static final String PROGRAM_PATH = "programs";

    public static Uri CONTENT_URI;
    public static Uri DETAIL_CONTENT_URI;


    /**
     * Authority string set by init; it stays null until init has run.
     */
    private static String PROVIDER_NAME;

    private static UriMatcher uriMatcher;
    private static final String LOG_TAG = ThemeContentProvider.class.getSimpleName();


    private DatabaseHelper databaseHelper;
    private SQLiteDatabase database;


    public static void init(String inPackageName) {
        PROVIDER_NAME = inPackageName +".contentproviders.ThemeContentProvider";
        CONTENT_URI = Uri.parse("content://"+ PROVIDER_NAME +"/");
        DETAIL_CONTENT_URI = CONTENT_URI.buildUpon().appendPath(DETAIL_PATH).build();

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // A null path registers the bare authority, which lists all themes.
        uriMatcher.addURI(PROVIDER_NAME, null, ALL_THEMES);
        uriMatcher.addURI(PROVIDER_NAME, PROGRAM_PATH, THEME_PROGRAMS);
        uriMatcher.addURI(PROVIDER_NAME,DETAIL_PATH +"/*", PROGRAMS);
    }

    @Override
    public boolean onCreate() {
        databaseHelper = new DatabaseHelper(getContext());

        database = databaseHelper.getWritableDatabase();

        return (database != null);
    }


    @Override
    public Cursor query(Uri inUri, String[] inProjection, String inSelection, String[] inSelectionArgs, String inSortOrder) {

        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = null;

        switch (uriMatcher.match(inUri)) {
            case ALL_THEMES:
                // The caller's projection, selection, arguments and sort order pass straight
                // through to the theme table.
                cursor = db.query("theme", inProjection, inSelection, inSelectionArgs, null, null, inSortOrder);
                break;
            case PROGRAMS:
                String themeId = inUri.getLastPathSegment();

                // The caller's projection is replaced by all program_detail columns plus the
                // broadcaster name from the join.
                ArrayList<String> list = ProgramDetailTable.getAllColumns();
                list.add("name");
                String[] projection = new String[list.size()];
                list.toArray(projection);
                // Each matching themeProgram row yields one result row, so a program linked to the
                // theme twice appears twice.
                String containerName = "program_detail"
                        + " JOIN broadcasters ON( program_detail.broadcaster_id  = broadcasters._id)"
                        + " JOIN themeProgram ON( program_detail._id = themeProgram.programId)";
                // A null or empty sort order falls back to ascending start_time.
                String sortOrder = TextUtils.isEmpty(inSortOrder)?"start_time ASC":inSortOrder;

                // only programs of this theme that start after now
                cursor = db.query(
                        containerName, projection,
                        "themeProgram.theme = ? AND program_detail.start_time > ?",
                        new String[]{themeId, DateUtil.iso8601StringFromDate(new Date())},
                        null,
                        null,
                        sortOrder);
                break;
        }

        // An unmatched URI, including the bare "programs" path, leaves the cursor null.
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), inUri);
        }
        return cursor;
    }


    @Override
    public String getType(Uri inUri) {
        String resultType = null;
        switch (uriMatcher.match(inUri)) {
            case ALL_THEMES:
            case PROGRAMS:
            case THEME_PROGRAMS:
                // All three URI kinds report a directory type, the single-theme detail path
                // included.
                resultType = "vnd.android.cursor.dir/" + PROVIDER_NAME;
                break;
        }
        return resultType;
    }


    @Override
    public Uri insert(Uri inUri, ContentValues inValues) {
        // Single-row inserts always throw, so callers must use bulkInsert.
        throw new UnsupportedOperationException(getClass().getSimpleName()+".insert() is not implemented, use bulkInsert() instead");
    }

    @Override
    public int bulkInsert(Uri inUri, ContentValues[] inValues) {

        int insertedRowsCount = 0;

        switch (uriMatcher.match(inUri)) {
            case ALL_THEMES:
                ITPQueryHelper themeHelper = new ITPQueryHelper(database, "theme");

                database.beginTransaction();
                // The delete runs after beginTransaction, so it is rolled back together with the
                // inserts if the transaction does not succeed.
                deleteAllRows();

                // There is no catch block, so an exception ends the transaction unsuccessfully,
                // closes the helper and propagates without the notification below.
                try {
                    for (ContentValues value : inValues) {
                        // The statement is prepared again for each row, keyed on _id, before that
                        // row's values are bound.
                        themeHelper.prepareForReplace("_id");

                        QueryHelperBinder queryHelperBinder = new QueryHelperBinder(themeHelper,value );

                        queryHelperBinder.bindString("_id");
                        queryHelperBinder.bindString("name");
                        queryHelperBinder.bindString("image_url");
                        queryHelperBinder.bindInteger("count");

                        // execute returns -1 for a failed row, and that row is not counted. For
                        // example, three rows with one failure return 2.
                        long returnNumber = themeHelper.execute();
                        if (returnNumber != -1) {
                            insertedRowsCount++;
                        }
                    }

                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                    themeHelper.close();
                }
                break;
            // Unlike themes, existing program rows are not cleared first; each row is written by
            // the replace statement.
            case PROGRAMS:
                ITPQueryHelper detailHelper = new ITPQueryHelper(database, "program_detail");

                database.beginTransaction();

                try {
                    for (ContentValues value : inValues) {
                        detailHelper.prepareForReplace("_id");

                        ProgramDetailContentProvider.bindProgramDetailFields(detailHelper,value);


                        long returnNumber = detailHelper.execute();
                        if (returnNumber != -1) {
                            insertedRowsCount++;
                        }
                    }

                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                    detailHelper.close();
                }
                break;
            case THEME_PROGRAMS:
                ITPQueryHelper themeProgramHelper = new ITPQueryHelper(database, "themeProgram");

                database.beginTransaction();

                try {
                    for (ContentValues value : inValues) {
                        // This replace statement is prepared with no key column.
                        themeProgramHelper.prepareForReplace();

                        QueryHelperBinder queryHelperBinder = new QueryHelperBinder(themeProgramHelper,value );

                        queryHelperBinder.bindString("theme");
                        queryHelperBinder.bindString("programId");


                        long returnNumber = themeProgramHelper.execute();
                        if (returnNumber != -1) {
                            insertedRowsCount++;
                        }
                    }

                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                    themeProgramHelper.close();
                }
                break;
        }

        // Notifies only the input URI and only when at least one row was counted. An unmatched URI
        // returns 0 without a notification.
        notifyDataChanged(inUri, insertedRowsCount);

        return insertedRowsCount;
    }

    public void deleteAllRows() {
        if (database != null) {
            // A where clause of "1" matches every row and makes delete return the number removed,
            // which is then logged.
            int rows = database.delete("theme", "1", null);
            Log.v(LOG_TAG, "Deleted " + rows + " rows from table themes before bulk insert a new list of themes.");
        }
    }




    @Override
    public int delete(Uri inUri, String inWhere, String[] inSelectionArgs) {
        int rowsDeleted = 0;

        switch (uriMatcher.match(inUri)) {
            case PROGRAMS:
                String themeId = inUri.getLastPathSegment();
                // The path id names a theme, so this removes the theme row; its program_detail and
                // themeProgram rows stay.
                rowsDeleted = database.delete("theme", "_id = ?", new String[]{themeId});
                notifyDataChanged(inUri, rowsDeleted);
                break;
            case THEME_PROGRAMS:
                // The caller's where clause picks the link rows to remove, and no notification is
                // sent for them.
                rowsDeleted = database.delete("themeProgram", inWhere, inSelectionArgs);

                break;
        }

        return rowsDeleted;
    }


    @Override
    public int update(Uri inUri, ContentValues inValues, String inSelection, String[] inSelectionArgs) {
        int rowsUpdated = 0;

        switch (uriMatcher.match(inUri)) {
            case PROGRAMS:
                String themeId = inUri.getLastPathSegment();
                // The path id names a theme, and the values are applied to that theme row.
                rowsUpdated = database.update("theme", inValues, "_id = ?", new String[]{themeId});
                notifyDataChanged(inUri, rowsUpdated);
                break;
        }

        return rowsUpdated;
    }

    private void notifyDataChanged(Uri inUri, int rowsUpdated) {
        // Skips the notification when no rows changed.
        if (rowsUpdated > 0) {
            getContext().getContentResolver().notifyChange(inUri, null);
        }
    }

}
