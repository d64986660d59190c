/*
 * Serves the program_detail table through a content provider whose URIs exist only after the
 * static init method has built them from a package name. init must run before query, getType,
 * delete or update, because each of them switches on the static uriMatcher. Reads pick a filter by
 * URI kind: one broadcaster's programs by start time, one program joined with its broadcaster, a
 * theme's programs, or programs with an alert set. bulkInsert updates or inserts rows by _id
 * inside one transaction, while delete and update notify observers only when rows changed.
 * bindProgramDetailFields copies program columns into a query helper, and ThemeContentProvider
 * uses it for its own program rows.
 */
package mobi.zennotix.persgroep.tvapp.contentproviders;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

import mobi.zennotix.android.common.utils.Log;
import mobi.zennotix.android.common.utils.database.ITPQueryHelper;
import mobi.zennotix.persgroep.tvapp.database.DatabaseHelper;
import mobi.zennotix.persgroep.tvapp.database.ProgramDetailTable;

public class ProgramDetailContentProvider extends ContentProvider {


    /**
     * Authority string set by init; it stays null until init has run.
     */
    public static String PROVIDER_NAME;

    /**
     * Codes returned by uriMatcher. ALL_PROGRAMS is registered but no switch here handles it, so
     * for the bare authority query returns null, getType returns null, and delete and update
     * return 0.
     */
    private static final int ALL_PROGRAMS = 1;
    private static final int PROGRAM_BY_DATE = 2;
    private static final int PROGRAM_DETAIL = 3;
    private static final int THEME_PROGRAMS = 4;
    private static final int ALL_PROGRAMS_WITH_ALERTS = 5;

    private static final String BY_DATE_PATH = "broadcaster";
    public static final String DETAIL_PATH = "detail";
    public static final String THEME_PATH = "theme";
    public static final String ALERT_PATH = "alert";

    public static Uri CONTENT_URI;
    public static Uri BROADCASTER_CONTENT_URI;

    public static Uri DETAIL_CONTENT_URI;

    private static UriMatcher uriMatcher;

    private static final String LOG_TAG = ProgramDetailContentProvider.class.getSimpleName();


    protected DatabaseHelper databaseHelper;
    protected SQLiteDatabase database;


    public static void init(String inPackageName) {
        PROVIDER_NAME = inPackageName +".contentproviders.ProgramDetailContentProvider";
        CONTENT_URI = Uri.parse("content://"+ PROVIDER_NAME +"/");
        BROADCASTER_CONTENT_URI = CONTENT_URI.buildUpon().appendPath(BY_DATE_PATH).build();
        DETAIL_CONTENT_URI = CONTENT_URI.buildUpon().appendPath(DETAIL_PATH).build();

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // A null path registers the bare authority itself.
        uriMatcher.addURI(PROVIDER_NAME, null, ALL_PROGRAMS);
        uriMatcher.addURI(PROVIDER_NAME, BY_DATE_PATH, PROGRAM_BY_DATE);
        // Both "broadcaster" and "broadcaster/<id>" map to PROGRAM_BY_DATE. The query takes the
        // last path segment as the broadcaster id.
        uriMatcher.addURI(PROVIDER_NAME,BY_DATE_PATH +"/*", PROGRAM_BY_DATE);
        uriMatcher.addURI(PROVIDER_NAME, DETAIL_PATH+"/*", PROGRAM_DETAIL);
        uriMatcher.addURI(PROVIDER_NAME,THEME_PATH +"/*", THEME_PROGRAMS);
        // No wildcard here, so only the exact "alert" path matches.
        uriMatcher.addURI(PROVIDER_NAME,ALERT_PATH, ALL_PROGRAMS_WITH_ALERTS);

    }


    @Override
    public boolean onCreate() {
        databaseHelper = new DatabaseHelper(getContext());

        // Writes use this long-lived writable handle. query fetches a readable one on each call.
        database = databaseHelper.getWritableDatabase();

        return (database != null);
    }


    @Override
    public Cursor query(Uri inUri, String[] inProjection, String inSelection, String[] inSelectionArgs, String inSortOrder) {

        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = null;

        switch (uriMatcher.match(inUri)) {
            case PROGRAM_BY_DATE:
                String broadcasterId = inUri.getLastPathSegment();
                String queryString = "broadcaster_id = ? ";
                String order = "start_time ASC";
                // The broadcaster id is placed in front of the caller's arguments so it fills the
                // first "?". For example, two caller args give an array of length 3: the id at 0
                // and the caller's values at 1 and 2.
                String[] args = new String[1+( (inSelectionArgs != null) ? inSelectionArgs.length : 0)];
                args[0] = broadcasterId;
                if(inSelectionArgs != null){
                    System.arraycopy(inSelectionArgs, 0, args, 1, args.length-1);
                }

                if (inSelection != null) {
                    // The trailing space in queryString keeps the join valid. A selection
                    // "start_time > ?" yields "broadcaster_id = ? AND (start_time > ?)", so the
                    // caller's placeholders line up after the id.
                    queryString += "AND ("+inSelection+")";
                }
                // The caller's sort order is ignored here, and rows always come back by ascending
                // start_time.
                cursor = db.query("program_detail", inProjection, queryString, args, null, null, order);
                break;
            case PROGRAM_DETAIL:
                String tvProgramId = inUri.getLastPathSegment();
                // The caller's projection is replaced by every program_detail column plus the
                // broadcaster's name and position columns taken from the join.
                ArrayList<String> list = ProgramDetailTable.getAllColumns();
                list.add("name");
                list.add("defaultPosition");
                list.add("customPosition");
                String[] projection = new String[list.size()];
                list.toArray(projection);
                String containerName = "program_detail JOIN broadcasters ON( program_detail.broadcaster_id  = broadcasters._id)";
                // The _id filter is qualified with the table name because the join also brings in
                // broadcasters._id.
                cursor = db.query(
                        containerName, projection,
                        "program_detail._id = ?",
                        new String[]{tvProgramId},
                        null,
                        null,
                        "customPosition ASC, defaultPosition ASC");
                break;
            // Filters on program_detail's own theme_id column. The caller's selection and
            // arguments are not used, but the projection and sort order are.
            case THEME_PROGRAMS:
                String themeId = inUri.getLastPathSegment();
                cursor = db.query(
                        "program_detail",
                        inProjection,
                        "theme_id = ?",
                        new String[]{themeId},
                        null,
                        null,
                        inSortOrder);
                break;
            case ALL_PROGRAMS_WITH_ALERTS:
                // The caller's selection and arguments are ignored, so every row whose alert_type
                // is 0 or more is returned.
                queryString = "alert_type >= 0";
                cursor = db.query("program_detail", inProjection, queryString, null, null, null, inSortOrder);
                break;
        }

        // An unmatched URI leaves the cursor null. A matched one watches the requested URI, so a
        // notifyChange on that URI or on one of its ancestors reaches it.
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), inUri);
        }
        return cursor;
    }


    @Override
    public String getType(Uri inUri) {
        // Only the broadcaster and detail paths have a MIME type; every other URI gets null.
        String resultType = null;
        switch (uriMatcher.match(inUri)) {
            case PROGRAM_BY_DATE:
                resultType = "vnd.android.cursor.dir/" + PROVIDER_NAME;
                break;
            case PROGRAM_DETAIL:
                resultType = "vnd.android.cursor.item/" + PROVIDER_NAME;
                break;
        }
        return resultType;
    }


    @Override
    public Uri insert(Uri inUri, ContentValues inValues) {
        // Single-row inserts always throw, so callers must use bulkInsert.
        throw new UnsupportedOperationException(this.getClass().getSimpleName()+".insert() is not implemented, use bulkInsert() instead");
    }

    @Override
    public int bulkInsert(Uri inUri, ContentValues[] inValues) {

        int insertedRowsCount = 0;

        // All rows share one transaction on the writable handle. A SQLException on any row skips
        // setTransactionSuccessful, so endTransaction rolls back every row and 0 is returned.
        database.beginTransaction();
        try {
            for (ContentValues value : inValues) {
                boolean doInsert = true;

                // update an existing row first; insert only when no row was updated
                if (value.containsKey("_id")) {
                    String whereClause = "_id = ?";
                    String id = value.getAsString("_id");
                    String[] whereArgs = new String[]{id};

                    // The update writes every key in the values, _id included, to the row with
                    // that _id.
                    int updateCount = database.update("program_detail", value, whereClause, whereArgs);
                    // Only an update count of exactly 1 skips the insert. A count of 0 falls
                    // through to insertOrThrow, and rows without an _id are always inserted.
                    if (updateCount == 1) {
                        doInsert = false;
                    }
                }

                // perform the insertion
                if (doInsert) {
                    long returnNumber = database.insertOrThrow("program_detail", null, value);
                    // insertOrThrow returns the new row id. A value of 0 or less is treated as a
                    // failure and rolls back the batch through the catch.
                    if (returnNumber <= 0) {
                        throw new SQLException("Failed to insert row into " + inUri);
                    }
                }
            }

            database.setTransactionSuccessful();

            // The change notification goes to the input URI before endTransaction commits.
            if (getContext() != null && getContext().getContentResolver() != null) {
                getContext().getContentResolver().notifyChange(inUri, null);
            }

            // The full array length is reported whether a row was updated or inserted. An empty
            // array commits, notifies and returns 0.
            insertedRowsCount = inValues.length;
        } catch (SQLException exception) {
            Log.e(LOG_TAG, "SQLException occurred during bulkInsert", exception);
        } finally {
            database.endTransaction();
        }

        return insertedRowsCount;
    }

    /**
     * Binds only the keys present in values: tip and is_broadcast as booleans and every other
     * listed column, alert_type included, as a string. The caller prepares the helper's statement
     * before this call and executes it afterwards.
     */
    public static void bindProgramDetailFields(ITPQueryHelper queryHelper, ContentValues values){
        QueryHelperBinder queryHelperBinder = new QueryHelperBinder(queryHelper,values );

        queryHelperBinder.bindString("broadcaster_id");
        queryHelperBinder.bindString("associated_day");
        queryHelperBinder.bindString("_id");
        queryHelperBinder.bindString("description");
        queryHelperBinder.bindString("start_time");
        queryHelperBinder.bindString("end_time");
        queryHelperBinder.bindBoolean("tip");
        queryHelperBinder.bindBoolean("is_broadcast");
        queryHelperBinder.bindString("channel");
        queryHelperBinder.bindString("season_id");
        queryHelperBinder.bindString("image_url");
        queryHelperBinder.bindString("label");
        queryHelperBinder.bindString("title");
        queryHelperBinder.bindString("rating");
        queryHelperBinder.bindString("tagline");
        queryHelperBinder.bindString("synopsis");
        queryHelperBinder.bindString("genre");
        queryHelperBinder.bindString("theme_id");
        queryHelperBinder.bindString("actors");
        queryHelperBinder.bindString("short_description");
        queryHelperBinder.bindString("alert_type");
    }

    @Override
    public int delete(Uri inUri, String inWhere, String[] inSelectionArgs) {
        int rowsDeleted = 0;

        switch (uriMatcher.match(inUri)) {
            case PROGRAM_BY_DATE:
                // The broadcaster id in the path is not used here; the caller's where clause
                // decides which rows go, and no notification is sent.
                rowsDeleted = database.delete("program_detail", inWhere, inSelectionArgs);
                break;
            case PROGRAM_DETAIL:
                String programDetailId = inUri.getLastPathSegment();
                // Deletes the single program named by the path id and notifies only if a row was
                // removed.
                rowsDeleted = database.delete("program_detail", "_id = ?", new String[]{programDetailId});
                notifyDataChanged(inUri, rowsDeleted);
                break;
        }

        return rowsDeleted;
    }


    @Override
    public int update(Uri inUri, ContentValues inValues, String inSelection, String[] inSelectionArgs) {
        int rowsUpdated = 0;

        switch (uriMatcher.match(inUri)) {
            // Only the detail path supports updates; any other URI returns 0 without touching the
            // table.
            case PROGRAM_DETAIL:
                String programDetailId = inUri.getLastPathSegment();
                rowsUpdated = database.update("program_detail", inValues, "_id = ?", new String[]{programDetailId});
                notifyDataChanged(inUri, rowsUpdated);
                // Observers of the later-on-TV URI and of the channel-day URIs are told too, under
                // the same rows > 0 rule.
                notifyDataChanged(NowOnTvContentProvider.LATER_ON_TV_URI, rowsUpdated);
                // Cursors opened on "broadcaster/<id>" are descendants of this URI, so they are
                // notified as well.
                notifyDataChanged(BROADCASTER_CONTENT_URI, rowsUpdated);
                break;
        }

        return rowsUpdated;
    }

    /**
     * Skips the notification when no rows changed, so observers do not re-query for nothing.
     */
    private void notifyDataChanged(Uri inUri, int rowsUpdated) {
        if (rowsUpdated > 0) {
            getContext().getContentResolver().notifyChange(inUri, null);
        }
    }


}
