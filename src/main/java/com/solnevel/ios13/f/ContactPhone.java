/*
 * Pairs a contact id with a string. ContactRepository fills number with email addresses, not phone
 * numbers.
 */
package com.solnevel.ios13.f;

public class ContactPhone {
    private int contactId;
    private String number;

    ContactPhone(int contactId, String number) {
        this.contactId = contactId;
        this.number = number;
    }

    public int getContactId() {
        return contactId;
    }

    String getNumber() {
        return number;
    }
}
