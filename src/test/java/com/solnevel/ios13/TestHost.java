/*
 * Sets up Robolectric content providers for contacts and the call log, then seeds rows into them
 * through the application's ContentResolver. register binds the providers to the authorities
 * "com.android.contacts" and "call_log". addContact and addCall write through that same resolver,
 * so a test calls register, or registers its own provider for the authority, before seeding.
 * addContact builds one raw-contact insert followed by data-row inserts that point back at it, and
 * applies them all as a single batch.
 */
package com.solnevel.ios13;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import host.providers.CallLogProvider;
import host.providers.ContactsProvider;

/** Registers the host's contacts and call-log stand-ins (stubs/) and puts rows in through them. */
public final class TestHost {
    private TestHost() {
    }

    /**
     * Tests that need a different provider for one of these authorities register it after this
     * call, for the same authority, and that later registration is the one they rely on.
     */
    public static ContentResolver register() {
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Adds a contact with a name and a mobile number; email and photoUri may be null. Returns its id. */
    public static long addContact(String name, String number, String email, String photoUri) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // The raw-contact insert must stay operation 0, because every data row back-references
        // index 0 for raw_contact_id and the returned id is parsed from result 0. photo_uri is put
        // even when it is null.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue("photo_uri", photoUri).build());
        ops.add(data("vnd.android.cursor.item/name", name));
        // A null number or email skips its data row, but an empty string still gets one;
        // ContactDetailTest adds "" as a number this way.
        if (number != null) {
            ops.add(data("vnd.android.cursor.item/phone_v2", number));
        }
        if (email != null) {
            ops.add(data("vnd.android.cursor.item/email_v2", email));
        }
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Result 0 belongs to the raw-contact insert, so the id returned is the raw contact's row
        // id, read from the end of its URI.
        return ContentUris.parseId(resolver.applyBatch("com.android.contacts", ops)[0].uri);
    }

    private static ContentProviderOperation data(String mimetype, String value) {
        // raw_contact_id comes from the result of operation 0 in the same batch, so these rows
        // only work inside addContact's list, after the raw-contact insert.
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference("raw_contact_id", 0)
                .withValue("mimetype", mimetype).withValue("data1", value).withValue("data2", 2).build();
    }

    /** Adds a new, unread call; type is CallLog.Calls.*_TYPE. Returns its id. */
    public static long addCall(String name, String number, int type, long date, long duration) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.CACHED_NAME, name);
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, duration);
        // NEW=1 together with IS_READ=0 records the call as new and unread.
        values.put(CallLog.Calls.NEW, 1);
        values.put(CallLog.Calls.IS_READ, 0);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The URI that insert returns ends with the new row id, which parseId reads.
        return ContentUris.parseId(resolver.insert(CallLog.Calls.CONTENT_URI, values));
    }
}
