// Stand-in for tamir7 Contacts' Query: reads the phone numbers in ContactsContract, grouped by contact.
package com.github.tamir7.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    private final Context context;

    Query(Context context) { this.context = context; }

    /** Only contacts with a phone number are read anyway. */
    public Query hasPhoneNumber() { return this; }

    public List<Contact> find() {
        Map<Long, Contact> contacts = new LinkedHashMap<>();
        if (context == null) return new ArrayList<>();
        // Reads only the contact ID, display name and number columns, so any other contact fields
        // the library fills stay unset here.
        try (Cursor c = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, null)) {
            while (c != null && c.moveToNext()) {
                Contact contact = contacts.get(c.getLong(0));
                if (contact == null) contacts.put(c.getLong(0), contact = new Contact(c.getString(1)));
                contact.numbers.add(new PhoneNumber(c.getString(2)));
            }
        } catch (SecurityException e) {
            contacts.clear();
        }
        return new ArrayList<>(contacts.values());
    }
}
