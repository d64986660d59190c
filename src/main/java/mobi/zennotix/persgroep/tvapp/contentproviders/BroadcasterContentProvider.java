/*
 * Serves the broadcasters table through content URIs: the bare provider URI stands for all
 * broadcasters, and one extra path segment stands for a single broadcaster by _id. init must run
 * first, because it fills the static name, CONTENT_URI and UriMatcher that every method reads.
 * query tags each cursor with its URI, and bulkInsert, update and delete call notifyDataChanged so
 * those cursors reload. bulkInsert reads the stored rows first, so custom positions already saved
 * survive a refresh that lacks them.
 */
package mobi.zennotix.persgroep.tvapp.contentproviders;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.HashMap;

import mobi.zennotix.android.common.utils.database.ITPQueryHelper;
import mobi.zennotix.persgroep.tvapp.database.DatabaseHelper;
import mobi.zennotix.persgroep.tvapp.models.Broadcaster;

public class BroadcasterContentProvider extends ContentProvider {
    public static String PROVIDER_NAME;
    public static Uri CONTENT_URI;

    private static final int ALL_BROADCASTERS = 1;
    private static final int BROADCASTER = 2;

    private static UriMatcher uriMatcher;

    protected DatabaseHelper databaseHelper;
    protected SQLiteDatabase database;

    /**
     * The authority is the package name plus a fixed suffix; for package "a.b" it is
     * "a.b.contentproviders.BroadcasterContentProvider", and CONTENT_URI ends in "/".
     */
    public static void init(String inPackageName)
    {
        PROVIDER_NAME = inPackageName + ".contentproviders.BroadcasterContentProvider";
        CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME + "/");

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // A null path matches a URI with no path segments, such as CONTENT_URI, whose lone "/"
        // yields none; the wildcard below matches one segment, which the methods read as the _id.
        uriMatcher.addURI(PROVIDER_NAME, null, ALL_BROADCASTERS);
        uriMatcher.addURI(PROVIDER_NAME, "/*", BROADCASTER);
    }

    @Override
    public boolean onCreate() {
        // The writable database kept here is the field that bulkInsert, update and delete use;
        // returning false on null reports a failed start.
        databaseHelper = new DatabaseHelper(getContext());
        database = databaseHelper.getWritableDatabase();

        return database != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // This local shadows the field, so reads take the helper's readable database.
        final SQLiteDatabase database = databaseHelper.getReadableDatabase();
        Cursor cursor = null;
        String broadcastId;

        switch (uriMatcher.match(uri)) {
            case ALL_BROADCASTERS:
                // The caller's sort order is replaced: rows come by customPosition, and ties, such
                // as every row left at Integer.MAX_VALUE, fall back to defaultPosition.
                sortOrder = "customPosition ASC, defaultPosition ASC";
                cursor = database.query("broadcasters", projection, selection, selectionArgs, null,
                        null, sortOrder);
                break;
            case BROADCASTER:
                // Only the _id filter applies here; the caller's selection and arguments are
                // ignored.
                broadcastId = uri.getLastPathSegment();
                cursor = database.query("broadcasters", projection, "_id = ?", new String[]{broadcastId}, null, null,
                        sortOrder);
                break;
        }

        if (cursor != null) {
            // Registering the URI lets the notifyChange in notifyDataChanged reach this cursor's
            // observers.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String type = null;

        switch (uriMatcher.match(uri)) {
            case ALL_BROADCASTERS:
                type = "vnd.android.cursor.dir/" + PROVIDER_NAME;
                break;
            case BROADCASTER:
                type = "vnd.android.cursor.item/" + PROVIDER_NAME;
                break;
            default:
                type = null;
                break;
        }

        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("BroadcasterContentProvider.insert() is not implemented, use bulkInsert() instead");
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int insertedRows = 0;
        long id = -1;

        ITPQueryHelper queryHelper = new ITPQueryHelper(database, "broadcasters");

        switch (uriMatcher.match(uri)) {
            case ALL_BROADCASTERS:
                //Copy all custom positions from previously loaded broadcasters order list
                final HashMap<String, Integer> prevCustomPositions = new HashMap<String, Integer>();
                // Reuses query on CONTENT_URI to read the stored rows; a custom position below
                // Integer.MAX_VALUE is remembered by _id, while MAX_VALUE means none was set.
                Cursor broadcastersCursor = query(CONTENT_URI, null, null, null, null);
                while(broadcastersCursor.moveToNext()){
                    Broadcaster broadcaster = new Broadcaster();
                    broadcaster.setValuesFromCursor(broadcastersCursor);
                    if(broadcaster.getCustomPosition() < Integer.MAX_VALUE){
                        prevCustomPositions.put(broadcaster.getId(), broadcaster.getCustomPosition());
                    }
                }
                broadcastersCursor.close();
                // Started after the read cursor is closed, so every row is bound inside one
                // transaction; if execute throws, endTransaction runs without
                // setTransactionSuccessful and nothing from this batch is kept.
                database.beginTransaction();

                try {
                    for (ContentValues value : values) {
                        queryHelper.prepareForReplace("_id");

                        final String broadcasterId = value.getAsString("_id");
                        // customPosition and defaultPosition are unboxed to int, so each
                        // ContentValues must carry both.
                        int customPosition = value.getAsInteger("customPosition");

                        queryHelper.bind("_id",
                                broadcasterId);
                        queryHelper.bind("name",
                                value.getAsString("name"));
                        queryHelper.bind("broadcaster_logo_url",
                                value.getAsString("broadcaster_logo_url"));
                        queryHelper.bind("defaultPosition",
                                value.getAsInteger("defaultPosition").intValue());

                        // An incoming MAX_VALUE gives way to the stored position: stored 3 with
                        // incoming MAX_VALUE binds 3, while incoming 5 binds 5 whatever was
                        // stored.
                        if(prevCustomPositions.containsKey(broadcasterId)){
                            if(customPosition == Integer.MAX_VALUE){
                                customPosition = prevCustomPositions.get(broadcasterId);
                            }
                        }
                        queryHelper.bind("customPosition", customPosition);

                        id = queryHelper.execute();

                        // A result of -1 is not counted, so insertedRows can be below
                        // values.length while the batch still commits.
                        if(id != -1) {
                            insertedRows++;
                        }
                    }

                    database.setTransactionSuccessful();
                }
                finally {
                    database.endTransaction();
                    queryHelper.close();
                }

                break;
        }

        // An unmatched URI leaves insertedRows at 0, so no notification fires.
        this.notifyDataChanged(uri, insertedRows);

        return insertedRows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deletedRows = 0;
        String broadcastId;

        switch (uriMatcher.match(uri)) {
            case BROADCASTER:
                broadcastId = uri.getLastPathSegment();
                // Other URIs, including CONTENT_URI, delete nothing and return 0.
                deletedRows = database.delete("broadcasters", "_id = ?", new String[]{broadcastId});
                this.notifyDataChanged(uri, deletedRows);
                break;
        }

        return deletedRows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int updatedRows = 0;
        String broadcastId;

        switch (uriMatcher.match(uri)) {
            case BROADCASTER:
                broadcastId = uri.getLastPathSegment();
                // Selection and its arguments are ignored; only the row whose _id is the last path
                // segment changes.
                updatedRows = database.update("broadcasters", values, "_id = ?",
                        new String[]{broadcastId});
                this.notifyDataChanged(uri, updatedRows);
                break;
        }

        return updatedRows;
    }

    /**
     * notifyChange is skipped when nothing changed, so observers re-query only after at least one
     * row was written or removed.
     */
    private void notifyDataChanged(Uri uri, int rowsAffected){
        if(rowsAffected > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
}
