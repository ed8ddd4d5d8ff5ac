/*
 * Reads and edits device contacts through ContactsContract. The constructor loads every email row
 * once into emailEntries. loadContacts then reads phone rows and folds rows that share a display
 * name into one ContactEntry with several numbers. It attaches the first email for that contact id
 * and returns the entries sorted by name, side-bar initials first. findContactByNumber searches
 * that list, while addContact, updateContact and deleteContact write through the resolver and
 * return false for the exceptions they catch.
 */
package com.solnevel.ios13.f;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.solnevel.ios13.customview.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ContactRepository {

    private static final String[] emailProjection = new String[]{
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.CommonDataKinds.Email.DATA
    };

    private static final String[] contactProjection = new String[]{
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.Contacts.LOOKUP_KEY
    };

    /**
     * This email snapshot is taken in the constructor, so emails added later are not seen by this
     * instance. Each ContactPhone's number field holds an address here.
     */
    private ArrayList<ContactPhone> emailEntries;
    private ContentResolver resolver;
    /**
     * Scratch flag for the partition loop in loadContacts, reset for each contact.
     */
    private boolean hasSideBarLetter = false;

    public ContactRepository(Context context) {
        resolver = context.getContentResolver();
        emailEntries = new ArrayList<>();
        Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, emailProjection, null, null, null);
        // Rows are read by position: 0 is the contact id and 1 is the email address.
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String email = cursor.getString(1);
            emailEntries.add(new ContactPhone(id, email));
        }
        cursor.close();
    }

    public Account findGoogleAccount(AccountManager accountManager) {
        Account[] accounts = accountManager.getAccountsByType("com.google");
        // Returns the first account of type com.google, or null when the device has none.
        return accounts.length > 0 ? accounts[0] : null;
    }

    public ContactEntry findContactByNumber(String incomingNumber) {

        ContactEntry emptyContact = new ContactEntry();
        // All contacts are reloaded on every call, so each lookup costs a full phone query.
        ArrayList<ContactEntry> contacts = loadContacts();

        for (ContactEntry contact : contacts) {
            // Only each entry's first number is compared, using PhoneNumberUtils.compare rather
            // than string equality.
            if (PhoneNumberUtils.compare(incomingNumber, contact.getPhones().get(0))) {
                return contact;
            }
        }
        // With no match, the result is a blank entry with id 0, a null name and the incoming
        // number as its only phone.
        ArrayList<String> phones = new ArrayList<>();
        phones.add(incomingNumber);
        emptyContact.setPhones(phones);
        return emptyContact;
    }

    public ArrayList<ContactEntry> loadContacts() {
        ArrayList<ContactEntry> contactEntries = new ArrayList<>();
        String[] projection = contactProjection;

        Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String photoUri = cursor.getString(1);
            String name = cursor.getString(2);
            // Upper-cases the first character. A null or empty name throws here.
            name = name.substring(0, 1).toUpperCase() + name.substring(1);
            // Dashes and spaces are removed, while other characters such as parentheses or a
            // leading plus stay.
            String phone = cursor.getString(3).replace("-", "").replace(" ", "");
            long dataId = cursor.getLong(4);
            String lookupKey = cursor.getString(5);
            boolean phoneExists = false;
            // Rows are merged by display name, not by contact id. Two contacts with the same name
            // therefore become one entry that keeps the first one's id, photo and email.
            for (ContactEntry contactEntry : contactEntries) {
                if (name.equals(contactEntry.getDisplayName())) {
                    ArrayList<String> newPhones = contactEntry.getPhones();
                    newPhones.add(phone);
                    contactEntry.setPhones(newPhones);
                    phoneExists = true;
                    break;
                }
            }
            if (!phoneExists) {
                ArrayList<String> phones = new ArrayList<>();
                phones.add(phone);
                boolean emailMissing = true;
                // Takes the first email whose contact id matches. A contact without one gets an
                // empty string.
                for (int i = 0; i < emailEntries.size(); i++) {
                    if (id == emailEntries.get(i).getContactId()) {
                        contactEntries.add(new ContactEntry(id, photoUri, name, phones, false, emailEntries.get(i).getNumber(), dataId, lookupKey));
                        emailMissing = false;
                        break;
                    }
                }
                if (emailMissing) {
                    contactEntries.add(new ContactEntry(id, photoUri, name, phones, false, "", dataId, lookupKey));
                }
            }
        }
        cursor.close();
        // Sorts by name without regard to case. The partition below keeps this order within each
        // group.
        Collections.sort(contactEntries, new Comparator<ContactEntry>() {
            @Override
            public int compare(ContactEntry a, ContactEntry b) {
                return a.getDisplayName().compareToIgnoreCase(b.getDisplayName());
            }
        });

        // Contacts starting with a side bar letter first, all others after them
        ArrayList<ContactEntry> filteredEntries = new ArrayList<>();
        ArrayList<ContactEntry> remainingContacts = new ArrayList<>();

        for (ContactEntry contact : contactEntries) {
            hasSideBarLetter = false;
            // Example: names zed, Ann and #1 come out as Ann, zed, #1 when SideBar.LETTERS holds A
            // and Z but not #.
            String firstLetter = contact.getDisplayName().substring(0, 1).toUpperCase();
            for (String letter : SideBar.LETTERS) {
                if (letter.equals(firstLetter)) {
                    filteredEntries.add(contact);
                    hasSideBarLetter = true;
                    break;
                }
            }
            if (!hasSideBarLetter) {
                remainingContacts.add(contact);
            }
        }

        ArrayList<ContactEntry> finalContacts = new ArrayList<>();
        for (ContactEntry c : filteredEntries) {
            finalContacts.add(c);
        }

        for (ContactEntry c : remainingContacts) {
            finalContacts.add(c);
        }

        return finalContacts;
    }

    public boolean deleteContact(int contactId) {

        // The id is joined into the selection. No matching contact means no rows, and the method
        // returns true with nothing deleted.
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, null,
                "_id=" + contactId, null, null);
        while (cursor.moveToNext()) {
            try {
                String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                // The delete goes through the lookup URI built from the contact's lookup key and
                // is still limited to this _id.
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                resolver.delete(uri, "_id=" + contactId, null);
            } catch (Exception e) {
                cursor.close();
                return false;
            }
        }
        cursor.close();
        return true;
    }

    public boolean addContact(ContactEntry contactEntry) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // rawId is 0, the index of the raw-contact insert, so the back references below give each
        // data row the new raw contact's id.
        int rawId = operations.size();
        // A null account type and name create the raw contact with no account set.
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue("account_type", null)
                .withValue("account_name", null).build());
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", rawId)
                .withValue("mimetype", "vnd.android.cursor.item/name").withValue("data1", contactEntry.getDisplayName())
                .build());
        // Only the first phone is inserted, and data2 sets the row's type column.
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", rawId)
                .withValue("mimetype", "vnd.android.cursor.item/phone_v2").withValue("data1", contactEntry.getPhones().get(0))
                .withValue("data2", 2).build());
        // Uses a literal 0 as the back reference, the same index as rawId.
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", 0)
                .withValue("mimetype", "vnd.android.cursor.item/email_v2").withValue("data1", "" + contactEntry.getEmail())
                .withValue("data2", 2).build());

        // All four inserts go in one batch. The two caught exceptions return false, and others
        // propagate.
        try {
            resolver.applyBatch("com.android.contacts", operations);
            return true;
        } catch (RemoteException | OperationApplicationException ex) {
            return false;
        }
    }

    /**
     * Blank fields are skipped. The email and name updates match every Data row of this contact
     * with that mimetype; the number update only the contact's first phone row, so its other
     * numbers stay. Any exception, such as from a null field, returns false.
     */
    public boolean updateContact(ContactEntry contactEntry) {
        boolean isSaved = false;
        try {
            // This is set before the work so that any exception below can flip it to false. If all
            // fields are blank, an empty batch is applied and true is returned.
            isSaved = true;
            String name = contactEntry.getDisplayName().trim();
            String email = contactEntry.getEmail().trim();
            String number = contactEntry.getPhones().get(0).trim();
            String emailMimeType = "vnd.android.cursor.item/email_v2";
            String nameMimeType = "vnd.android.cursor.item/name";
            String email_where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
            String name_where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
            Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone._ID}, ContactsContract.Data.CONTACT_ID + " = ?",
                    new String[]{String.valueOf(contactEntry.getId())}, null);
            // With no phone row the id is empty, so the number update matches no row.
            String firstPhoneId = phoneCursor.moveToFirst() ? phoneCursor.getString(0) : "";
            phoneCursor.close();
            String number_where = ContactsContract.Data._ID + " = ?";
            String[] emailParams = new String[]{String.valueOf(contactEntry.getId()), emailMimeType};
            String[] nameParams = new String[]{String.valueOf(contactEntry.getId()), nameMimeType};
            String[] numberParams = new String[]{firstPhoneId};
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();

            if (!email.equals("")) {
                operations.add(ContentProviderOperation
                        .newUpdate(ContactsContract.Data.CONTENT_URI)
                        .withSelection(email_where, emailParams)
                        .withValue(ContactsContract.Data.DATA1, email).build());
            }
            if (!name.equals("")) {
                operations.add(ContentProviderOperation
                        .newUpdate(ContactsContract.Data.CONTENT_URI)
                        .withSelection(name_where, nameParams)
                        .withValue(ContactsContract.Data.DATA1, name).build());
            }
            if (!number.equals("")) {
                operations.add(ContentProviderOperation
                        .newUpdate(ContactsContract.Data.CONTENT_URI)
                        .withSelection(number_where, numberParams)
                        .withValue(ContactsContract.Data.DATA1, number).build());
            }
            resolver.applyBatch("com.android.contacts", operations);
        } catch (Exception ex) {
            ex.printStackTrace();
            isSaved = false;
        }
        return isSaved;
    }
}
