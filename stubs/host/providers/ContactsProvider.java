/*
 * Every insert or update on data reruns updateDisplayNames over all raw contacts, so display_name
 * follows the data rows. Queries on data/phones and data/emails go through DATA_VIEW. The matching
 * mimetype is put before the caller's selection, and prepend puts its value first among the
 * arguments so the two stay in step.
 */
package host.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the host's contacts provider (authority com.android.contacts), for running under
 * Robolectric. Each raw contact is its own contact (contact_id = raw contact _id). Tables in an
 * in-memory database:
 * raw_contacts (_id, account_type, account_name, lookup, photo_uri, display_name) and
 * data (_id, raw_contact_id, contact_id, mimetype, data1, data2).
 * display_name is the data1 of the contact's first non-empty name row, else phone row, else
 * email row; lookup is "key" + _id unless given.
 * Answers: insert on raw_contacts and data (so ContentProvider's applyBatch with back references
 * works), update on data, query on data/phones and data/emails (data rows joined with their
 * contact's display_name, photo_uri and lookup), on contacts, and on phone_lookup/NUMBER (numbers
 * matched as PhoneNumberUtils.compare does), and delete on contacts/lookup/KEY.
 */
public class ContactsProvider extends ContentProvider {
    private static final String AUTHORITY = "com.android.contacts";
    private static final String NAME_TYPE = "vnd.android.cursor.item/name";
    private static final String PHONE_TYPE = "vnd.android.cursor.item/phone_v2";
    private static final String EMAIL_TYPE = "vnd.android.cursor.item/email_v2";
    private static final String DATA_VIEW = "(SELECT data._id AS _id, data.raw_contact_id AS raw_contact_id,"
            + " data.contact_id AS contact_id, data.mimetype AS mimetype, data.data1 AS data1, data.data2 AS data2,"
            + " raw_contacts.display_name AS display_name, raw_contacts.photo_uri AS photo_uri,"
            + " raw_contacts.lookup AS lookup FROM data JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id)";
    private static final String[] LOOKUP_COLUMNS = {"_id", "display_name", "number", "lookup", "photo_uri"};

    private static final int RAW_CONTACTS = 1;
    private static final int DATA = 2;
    private static final int PHONES = 3;
    private static final int EMAILS = 4;
    private static final int CONTACTS = 5;
    private static final int CONTACT_LOOKUP = 6;
    private static final int PHONE_LOOKUP = 7;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(AUTHORITY, "data", DATA);
        MATCHER.addURI(AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(AUTHORITY, "data/emails", EMAILS);
        MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(AUTHORITY, "contacts/lookup/*", CONTACT_LOOKUP);
        MATCHER.addURI(AUTHORITY, "phone_lookup", PHONE_LOOKUP);
        MATCHER.addURI(AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null database name keeps everything in memory, unlike the platform provider, which
        // keeps contacts on disk.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT,"
                        + " account_name TEXT, lookup TEXT, photo_uri TEXT, display_name TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                        + " contact_id INTEGER, mimetype TEXT, data1 TEXT, data2)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        switch (MATCHER.match(uri)) {
            case PHONES:
                return db.query(DATA_VIEW, projection, withMimetype(selection), prepend(PHONE_TYPE, selectionArgs),
                        null, null, sortOrder);
            case EMAILS:
                return db.query(DATA_VIEW, projection, withMimetype(selection), prepend(EMAIL_TYPE, selectionArgs),
                        null, null, sortOrder);
            case CONTACTS:
                return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONE_LOOKUP:
                return lookupPhone(db, uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : "", projection);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: {
                long id = db.insertOrThrow("raw_contacts", null, values);
                if (values.get("lookup") == null) {
                    ContentValues lookup = new ContentValues();
                    lookup.put("lookup", "key" + id);
                    db.update("raw_contacts", lookup, "_id = ?", new String[]{String.valueOf(id)});
                }
                return ContentUris.withAppendedId(uri, id);
            }
            case DATA: {
                ContentValues row = new ContentValues(values);
                row.put("contact_id", values.getAsLong("raw_contact_id"));
                long id = db.insertOrThrow("data", null, row);
                updateDisplayNames(db);
                return ContentUris.withAppendedId(uri, id);
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only data rows can be updated here, unlike the platform provider, which also updates raw
        // contacts and contacts.
        if (MATCHER.match(uri) != DATA) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = db.update("data", values, selection, selectionArgs);
        updateDisplayNames(db);
        return count;
    }

    /**
     * Deletes the contact with the lookup key in the URI, limited further by the selection on
     * raw_contacts, together with its data rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only the lookup-key URI deletes here, unlike the platform provider, which also deletes
        // raw contacts and data rows through their own URIs.
        if (MATCHER.match(uri) != CONTACT_LOOKUP) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = selection == null ? "lookup = ?" : "lookup = ? AND (" + selection + ")";
        Cursor cursor = db.query("raw_contacts", new String[]{"_id"}, where,
                prepend(uri.getPathSegments().get(2), selectionArgs), null, null, null);
        int count = 0;
        while (cursor.moveToNext()) {
            String[] id = {cursor.getString(0)};
            db.delete("data", "raw_contact_id = ?", id);
            count += db.delete("raw_contacts", "_id = ?", id);
        }
        cursor.close();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Returns no MIME type, where the platform provider gives one for each of these URIs.
        return null;
    }

    /**
     * One row per phone row whose number PhoneNumberUtils.compare matches; _id is the contact id.
     */
    private Cursor lookupPhone(SQLiteDatabase db, String number, String[] projection) {
        String[] columns = projection == null ? LOOKUP_COLUMNS : projection;
        List<String> known = Arrays.asList(LOOKUP_COLUMNS);
        MatrixCursor result = new MatrixCursor(columns);
        Cursor cursor = db.query(DATA_VIEW, new String[]{"contact_id", "display_name", "data1", "lookup", "photo_uri"},
                "mimetype = ?", new String[]{PHONE_TYPE}, null, null, null);
        while (cursor.moveToNext()) {
            if (!PhoneNumberUtils.compare(number, cursor.getString(2))) {
                continue;
            }
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                int index = known.indexOf(columns[i]);
                // The platform phone lookup offers more columns than these five; here any other
                // projected column throws.
                if (index < 0) {
                    cursor.close();
                    throw new IllegalArgumentException("Unknown column " + columns[i]);
                }
                row[i] = cursor.getString(index);
            }
            result.addRow(row);
        }
        cursor.close();
        return result;
    }

    /**
     * Sets each raw contact's display_name to the data1 of its first name row.
     */
    private static void updateDisplayNames(SQLiteDatabase db) {
        db.execSQL("UPDATE raw_contacts SET display_name = (SELECT data1 FROM data WHERE"
                + " data.raw_contact_id = raw_contacts._id AND mimetype IN (?, ?, ?) AND data1 <> ''"
                + " ORDER BY CASE mimetype WHEN ? THEN 0 WHEN ? THEN 1 ELSE 2 END, data._id LIMIT 1)",
                new Object[]{NAME_TYPE, PHONE_TYPE, EMAIL_TYPE, NAME_TYPE, PHONE_TYPE});
    }

    private static String withMimetype(String selection) {
        return selection == null ? "mimetype = ?" : "mimetype = ? AND (" + selection + ")";
    }

    private static String[] prepend(String first, String[] rest) {
        List<String> args = new ArrayList<>();
        args.add(first);
        if (rest != null) {
            args.addAll(Arrays.asList(rest));
        }
        return args.toArray(new String[0]);
    }
}
