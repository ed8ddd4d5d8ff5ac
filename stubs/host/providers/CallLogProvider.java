/*
 * URIs other than calls throw IllegalArgumentException before any SQL runs.
 */
package host.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stand-in for the host's call-log provider (authority call_log), for running under Robolectric:
 * one in-memory table behind CallLog.Calls.CONTENT_URI with the columns _id, name, number, type,
 * date, duration, new and is_read. Selections, arguments and sort orders pass straight to SQLite.
 */
public class CallLogProvider extends ContentProvider {
    private static final int CALLS = 1;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("call_log", "calls", CALLS);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null name gives an in-memory database, so rows last only while the provider lives,
        // unlike the platform provider, which keeps them on disk.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT,"
                        + " type INTEGER, date INTEGER, duration INTEGER, new INTEGER, is_read INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        check(uri);
        return helper.getReadableDatabase().query("calls", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        check(uri);
        long id = helper.getWritableDatabase().insertOrThrow("calls", null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        check(uri);
        return helper.getWritableDatabase().update("calls", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        check(uri);
        return helper.getWritableDatabase().delete("calls", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Returns no MIME type, where the platform provider reports one for its call URIs.
        return null;
    }

    private static void check(Uri uri) {
        if (MATCHER.match(uri) != CALLS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
}
