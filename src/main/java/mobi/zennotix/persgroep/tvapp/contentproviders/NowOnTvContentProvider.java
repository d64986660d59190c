/*
 * Serves the now_on_tv table joined with broadcaster and alert data, split by is_current into a
 * "now" URI and a "next" URI. init must run first to fill the static URIs and UriMatcher.
 * bulkInsert clears the table and writes the new set in one transaction, and query tags cursors
 * with their URI so they are told to reload after rows were written.
 */
package mobi.zennotix.persgroep.tvapp.contentproviders;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

import mobi.zennotix.android.common.utils.Log;
import mobi.zennotix.android.common.utils.database.ITPQueryHelper;
import mobi.zennotix.persgroep.tvapp.database.DatabaseHelper;
import mobi.zennotix.persgroep.tvapp.database.NowOnTvTable;

public class NowOnTvContentProvider extends ContentProvider {
    private static final String LOG_TAG = NowOnTvContentProvider.class.getSimpleName();

    /**
     * The same strings build NOW_ON_TV_URI and LATER_ON_TV_URI and register them with the matcher
     * in init, so the two stay in step.
     */
    public final static String NOW_ON_TV_PATH = "now";
    public final static String LATER_ON_TV_PATH = "next";

    public static String PROVIDER_NAME;

    public static Uri CONTENT_URI;
    public static Uri NOW_ON_TV_URI;
    public static Uri LATER_ON_TV_URI;


    public static final int NOW_ON_TV = 1;
    public static final int LATER_ON_TV = 2;

    private static UriMatcher uriMatcher;

    protected DatabaseHelper databaseHelper;
    protected SQLiteDatabase database;

    public static void init(String inPackageName) {
        PROVIDER_NAME = inPackageName + ".contentproviders.NowOnTvContentProvider";
        CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME + "/");

        NOW_ON_TV_URI = Uri.withAppendedPath(CONTENT_URI, NOW_ON_TV_PATH);
        LATER_ON_TV_URI = Uri.withAppendedPath(CONTENT_URI, LATER_ON_TV_PATH);

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, NOW_ON_TV_PATH, NOW_ON_TV);
        uriMatcher.addURI(PROVIDER_NAME, LATER_ON_TV_PATH, LATER_ON_TV);
    }

    @Override
    public boolean onCreate() {
        databaseHelper = new DatabaseHelper(getContext());
        database = databaseHelper.getWritableDatabase();

        return database != null;
    }

    @Override
    public Cursor query(Uri uri, String[] ignoredProjection, String ignoredSelection,
                        String[] ignoredSelectionArgs, String sortOrder) {
        final SQLiteDatabase database = databaseHelper.getReadableDatabase();
        Cursor cursor = null;

        // The caller's projection and selection are ignored: every now_on_tv column from
        // NowOnTvTable is taken, plus broadcaster logo, name and ordering columns, and the alert
        // type from program_detail.
        final ArrayList<String> listProjection = NowOnTvTable.getAllColumns();
        listProjection.add("broadcasters.broadcaster_logo_url");
        listProjection.add("broadcasters.name");
        listProjection.add("program_detail.alert_type");
        listProjection.add("customPosition");
        listProjection.add("defaultPosition");

        final String[] projection = new String[listProjection.size()];
        listProjection.toArray(projection);

        // The inner join drops programmes whose broadcaster_id has no broadcasters row; the left
        // join keeps programmes with no program_detail row, with alert_type null.
        final String tableName = "now_on_tv JOIN broadcasters ON( now_on_tv.broadcaster_id  = broadcasters._id)"
                + " LEFT JOIN program_detail ON( now_on_tv._id = program_detail._id)";

        // Uses the same ordering as BroadcasterContentProvider's list query, so broadcasters come
        // in the same sequence.
        final String sortImplicitOrder = "broadcasters.customPosition ASC, broadcasters.defaultPosition ASC";

        switch (uriMatcher.match(uri)) {
            case NOW_ON_TV:
                cursor = database.query(tableName, projection, "now_on_tv.is_current = ?",new String[]{"1"}, null, null,
                        sortImplicitOrder);
                break;
            case LATER_ON_TV:
                cursor = database.query(tableName, projection, "now_on_tv.is_current = ?",new String[]{"0"}, null, null,
                        sortImplicitOrder);
                break;
        }

        // An unmatched URI leaves cursor null, which is returned as is.
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI, matched or not, is reported as a directory type.
        return "vnd.android.cursor.dir/" + PROVIDER_NAME;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException(this.getClass().getSimpleName()+".insert() is not implemented, use bulkInsert() instead");
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int insertedRows = 0;
        long id = -1;

        ITPQueryHelper queryHelper = new ITPQueryHelper(database, "now_on_tv");
        // The delete and all inserts share this transaction, so an exception in the loop rolls
        // back the delete too and the old rows stay.
        database.beginTransaction();

        deleteAllRows();

        try {

            for (ContentValues value : values) {
                // Null entries in the array are skipped and not counted.
                if(value != null) {
                    queryHelper.prepareForReplace("_id");

                    // The ten columns are bound by name from value through QueryHelperBinder, with
                    // tip, is_current and is_broadcast going through bindBoolean.
                    QueryHelperBinder queryBinder = new QueryHelperBinder(queryHelper, value);

                    queryBinder.bindString("_id");
                    queryBinder.bindString("broadcaster_id");
                    queryBinder.bindString("title");
                    queryBinder.bindString("description");
                    queryBinder.bindString("start_time");
                    queryBinder.bindString("end_time");
                    queryBinder.bindBoolean("tip");
                    queryBinder.bindBoolean("is_current");
                    queryBinder.bindBoolean("is_broadcast");
                    queryBinder.bindString("short_description");

                    // A -1 result is logged and not counted, but the batch still commits.
                    id = queryHelper.execute();
                    if (id != -1) {
                        insertedRows++;
                    } else {
                        Log.e(LOG_TAG, "Exception during bulkInsert");
                    }
                }
            }
            database.setTransactionSuccessful();
        }
        catch(Exception e){
            Log.e(LOG_TAG, "Exception occured during bulkInsert", e);
            insertedRows = 0;
        }
        finally {
            // Errors from ending the transaction or closing are logged and swallowed, so the count
            // is still returned.
            try {
                database.endTransaction();
                queryHelper.close();
            }
            catch(Exception e){
                Log.e(LOG_TAG, "Exception occured during bulkInsert", e);
            }
        }

        this.notifyDataChanged(uri, insertedRows);
        return insertedRows;
    }

    public void deleteAllRows() {
        if (database != null) {
            // Passing "1" as the where clause deletes every row and still returns the count logged
            // below.
            int deletedRows = database.delete("now_on_tv", "1", null);
            Log.v(LOG_TAG, "Deleted " + deletedRows + " rows from table now_on_tv before bulk insert the current programs.");
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deletedRows = 0;

        if (database != null) {
            switch (uriMatcher.match(uri)) {
                case NOW_ON_TV:
                    // Removes only one half of the table and, unlike bulkInsert, sends no change
                    // notification.
                    deletedRows = database.delete("now_on_tv", "is_current = ?", new String[]{"1"});
                    break;
                case LATER_ON_TV:
                    deletedRows = database.delete("now_on_tv", "is_current = ?", new String[]{"0"});
                    break;
            }
        }

        return deletedRows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        //Not implemented
        return 0;
    }

    /**
     * Notifies only when at least one row was inserted, so a failed or empty batch leaves
     * observers alone.
     */
    private void notifyDataChanged(Uri uri, int rowsAffected){
        if(rowsAffected > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
}
