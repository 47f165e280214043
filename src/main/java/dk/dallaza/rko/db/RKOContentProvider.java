/*
 * Content provider that stores remix records in one SQLite table, reached through a URI for the
 * whole collection or for a single row by numeric rko_id. The URI matcher decides whether an id
 * condition is added to queries, updates and deletes. Each write notifies observers of the
 * affected URI, and each query cursor is registered against its URI, so open cursors learn of
 * later changes. Inserts replace any row with the same id. The nested helper creates and upgrades
 * the schema that the column-index and key constants describe.
 */
package dk.dallaza.rko.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import timber.log.Timber;

public class RKOContentProvider extends ContentProvider {

    /**
     * Indexes into a row of the full table, in the order the columns are created in
     * DATABASE_CREATE; they hold only for queries with a null projection.
     */
    public final static int COLUMN_RKO_ID = 0;
    public final static int COLUMN_SUB_TUNE = 1;
    public final static int COLUMN_DOWNLOAD_URL = 2;
    public final static int COLUMN_TRACK_TITLE = 3;
    public final static int COLUMN_PUBLISH_DATE = 4;
    public final static int COLUMN_ARRANGER = 5;
    public final static int COLUMN_COMPOSER = 6;
    public final static int COLUMN_ARRANGER_SITE = 7;
    public final static int COLUMN_RATING = 8;
    public final static int COLUMN_BOX64_ID = 9;
    public final static int COLUMN_SID_PATH = 10;
    public final static int COLUMN_DURATION = 11;
    public final static int COLUMN_DOWNLOAD_COUNT = 12;
    public final static int COLUMN_RANKING = 13;
    public final static int COLUMN_LOCAL_FILE_NAME = 14;


    /**
     * Column names, shared with RKOQueryHelper through a static import.
     */
    public static final String KEY_RKO_ID = "rko_id";
    public static final String KEY_SUB_TUNE = "sub_tune";
    public static final String KEY_DOWNLOAD_URL = "download_url";
    public static final String KEY_TRACK_TITLE = "track_title";
    public static final String KEY_PUBLISH_DATE = "publish_date";
    public static final String KEY_ARRANGER = "arranger";
    public static final String KEY_COMPOSER = "composer";
    public static final String KEY_ARRANGER_SITE = "arranger_site";
    public static final String KEY_RATING = "rating";
    public static final String KEY_BOX64_ID = "box_64_id";
    public static final String KEY_SID_PATH = "sid_path";
    public static final String KEY_DURATION = "duration";
    public static final String KEY_DOWNLOAD_COUNT = "download_count";
    public static final String KEY_RANKING = "ranking";
    public static final String KEY_LOCAL_FILE_NAME = "local_file_name";

    /**
     * Codes returned by uriMatcher: one for the whole table, and one for a single row whose id is
     * the last path segment.
     */
    private static final int REMIXES = 1;
    private static final int REMIX_BY_RKO_ID = 2;

    public static final Uri CONTENT_URI = Uri.parse("content://dk.dallaza.provider.rko/remixes");

    private static UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("dk.dallaza.provider.rko", "remixes", REMIXES);
        // "#" matches only digits, so the segment later concatenated into SQL for item URIs is
        // always a number.
        uriMatcher.addURI("dk.dallaza.provider.rko", "remixes/#", REMIX_BY_RKO_ID);

    }

    private SQLiteDatabase rkoDb;
    private static final String DATABASE_NAME = "rkoremixes.db";
    /**
     * Raising this makes RKODatabaseHelper.onUpgrade run on existing databases the next time they
     * are opened.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String RKO_TABLE = "remixes";

    @Override
    public boolean onCreate() {
        Context context = getContext();
        RKODatabaseHelper dbHelper = new RKODatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening the database here creates or upgrades it when the provider starts.
        rkoDb = dbHelper.getWritableDatabase();
        return rkoDb != null;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(RKO_TABLE);

        if (uriMatcher.match(uri) == REMIX_BY_RKO_ID) {
            // The path segments are "remixes" and the id, so get(1) is the id. For example,
            // remixes/42 adds rko_id=42, which SQLiteQueryBuilder combines with AND with any
            // selection from the caller.
            qb.appendWhere(KEY_RKO_ID + "=" + uri.getPathSegments().get(1));
        }

        // Callers that give no order get rows sorted by publish date ascending, since ascending is
        // SQL's default direction.
        String effectiveSortOrder = TextUtils.isEmpty(sortOrder) ? KEY_PUBLISH_DATE : sortOrder;

        Cursor cursor = qb.query(rkoDb, projection, selection, selectionArgs, null, null, effectiveSortOrder);


        // Lets observers of this cursor be told when notifyChange is later called for this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case REMIX_BY_RKO_ID:
                return "vnd.android.cursor.item/vnd.impact.remixes";
            case REMIXES:
                return "vnd.android.cursor.dir/vnd.impact.remixes";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // replace removes any row with the same rko_id before inserting, so inserting a remix
        // again overwrites it; on failure it returns -1, which leads to the exception below.
        long rowID = rkoDb.replace(RKO_TABLE, null, values);
        if (rowID > 0) {
            // Because rko_id is the integer primary key, it is also the row id, so the returned
            // URI ends in the remix's own id.
            Uri _uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
            getContext().getContentResolver().notifyChange(_uri, null);
            return _uri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int retVal;
        switch (uriMatcher.match(uri)) {

            case REMIX_BY_RKO_ID:
                String segment = uri.getPathSegments().get(1);
                // Example: remixes/42 with selection "rating > 3" deletes where "rko_id=42 AND
                // (rating > 3)"; with no selection, only the id condition applies.
                retVal = rkoDb.delete(RKO_TABLE, KEY_RKO_ID + "=" + segment + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            case REMIXES:
                // A null selection deletes every row.
                retVal = rkoDb.delete(RKO_TABLE, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // Observers of the given URI are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return retVal;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        int retVal;
        switch (uriMatcher.match(uri)) {

            case REMIX_BY_RKO_ID:
                String segment = uri.getPathSegments().get(1);

                // Combines the id with the caller's selection the same way delete does.
                retVal = rkoDb.update(RKO_TABLE, values, KEY_RKO_ID + "=" + segment + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            case REMIXES:
                retVal = rkoDb.update(RKO_TABLE, values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return retVal;
    }

    private static class RKODatabaseHelper extends SQLiteOpenHelper {

        /**
         * Declaring rko_id as integer primary key makes it the SQLite row id; the column order
         * here defines the COLUMN_ indexes.
         */
        private static final String DATABASE_CREATE =
                "create table " + RKO_TABLE +
                        " (" +
                        KEY_RKO_ID + " integer primary key, " +
                        KEY_SUB_TUNE + " INTEGER, " +
                        KEY_DOWNLOAD_URL + " TEXT, " +
                        KEY_TRACK_TITLE + " TEXT, " +
                        KEY_PUBLISH_DATE + " INTEGER, " +
                        KEY_ARRANGER + " TEXT, " +
                        KEY_COMPOSER + " TEXT, " +
                        KEY_ARRANGER_SITE + " TEXT, " +
                        KEY_RATING + " INTEGER, " +
                        KEY_BOX64_ID + " INTEGER, " +
                        KEY_SID_PATH + " TEXT, " +
                        KEY_DURATION + " TEXT, " +
                        KEY_DOWNLOAD_COUNT + " INTEGER, " +
                        KEY_RANKING + " INTEGER, " +
                        KEY_LOCAL_FILE_NAME + " TEXT" +
                        ");";

        public RKODatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs when no database file exists yet, and from onUpgrade after the old table has
            // been dropped.
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            Timber.tag(LOG_TAG).w("Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data.");

            // A database from before version 2 is dropped and recreated with the current layout,
            // losing all data; a version 2 database only gets the column added in version 3.
            if (oldVersion < 2) {
                db.execSQL("DROP TABLE IF EXISTS " + RKO_TABLE);
                onCreate(db);
            } else if (oldVersion < 3) {
                // ADD COLUMN appends at the end, so an upgraded table keeps local_file_name at
                // index 14, just like a freshly created one.
                db.execSQL("ALTER TABLE " + RKO_TABLE + " ADD COLUMN " + KEY_LOCAL_FILE_NAME + " TEXT");
            }
        }
    }

    private static final String LOG_TAG = "RKOContentProvider";
}
