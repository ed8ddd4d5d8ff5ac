/*
 * Serializable holder for one contact's id, photo URI, display name, phone list and email.
 * ContactRepository builds it and reads it back when adding or updating a contact.
 */
package com.solnevel.ios13.f;

import java.io.Serializable;
import java.util.ArrayList;

public class ContactEntry implements Serializable {
    private int id;
    private String photoUri;
    private String displayName;
    private ArrayList<String> phones;
    private String email;

    public ContactEntry() {}

    /**
     * Keeps id, photoUri, displayName, phones and email. The phones list is stored itself, not
     * copied.
     */
    public ContactEntry(int id, String photoUri, String displayName, ArrayList<String> phones, boolean isStarred, String email, long lastTimeContacted, String lookupKey) {
        this.email = email;
        this.id = id;
        this.photoUri = photoUri;
        this.displayName = displayName;
        this.phones = phones;
    }

    public int getId() {
        return id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhones(ArrayList<String> phones) {
        this.phones = phones;
    }

    public String getEmail() {
        return email;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the stored list itself, and loadContacts appends numbers to it in place.
     */
    public ArrayList<String> getPhones() {
        return phones;
    }

    public String getPhotoUri() {
        return photoUri;
    }
}
