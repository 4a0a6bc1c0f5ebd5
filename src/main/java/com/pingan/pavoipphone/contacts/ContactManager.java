package com.pingan.pavoipphone.contacts;

import android.content.Context;

import com.pingan.pavoipphone.UApplication;

import java.util.ArrayList;
import java.util.List;

public class ContactManager {
    /**
     * Finds the name that owns the number, then returns the first contact in list order whose name
     * contains that name and that owns the number. Returns null when no number matches.
     */
    public static Contact getContactByNumber(Context context, String number) {
        Contact contact = null;
        String displayName = getDisplayNameByNumber(context, number);
        if (displayName != null) {
            List<Contact> contacts = getContactListByName(context, displayName);
            for (Contact c : contacts) {
                if (c.getContactNumbers().contains(number)) {
                    contact = c;
                    break;
                }
            }
        }
        return contact;
    }

    /**
     * Compares with exact string equality, with no number normalisation. Returns null when no
     * contact has the number.
     */
    public static String getDisplayNameByNumber(Context context, String number) {
        String displayName = null;
        UApplication app = (UApplication) context.getApplicationContext();
        List<Contact> contacts = app.getContacts();
        // stop at the first contact that owns the number
        outer:
        for (Contact contact : contacts) {
            List<String> contactNumbers = contact.getContactNumbers();
            for (String num : contactNumbers) {
                if (num.equals(number)) {
                    displayName = contact.getContactName();
                    break outer;
                }
            }
        }
        return displayName;
    }

    /**
     * Case-sensitive substring match on the name. Every contact in the application list needs a
     * non-null name.
     */
    public static List<Contact> getContactListByName(Context context, CharSequence displayName) {
        UApplication app = (UApplication) context.getApplicationContext();
        List<Contact> contacts = app.getContacts();

        List<Contact> result = new ArrayList<Contact>();

        for (Contact contact : contacts) {
            if (contact.getContactName().contains(displayName)) {
                result.add(contact);
            }
        }

        return result;
    }
}
