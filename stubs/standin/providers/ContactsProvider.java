/*
 * Stand-in: the phone's contacts provider (com.android.contacts) for the Robolectric host.
 * content://com.android.contacts/contacts (_id, display_name), .../data (contact_id, mimetype,
 * data1 = number, data2 = type) and .../data/phones (phone rows with display_name). Tests and the
 * start fill it with addContact; a change notifies the Contacts and Phone URIs, as the phone does.
 */
package standin.providers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

public class ContactsProvider extends StandInProvider {
    public static final String AUTHORITY = ContactsContract.AUTHORITY;

    private static SQLiteDatabase db;

    static synchronized SQLiteDatabase database() {
        if (db == null) {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                    + " mimetype TEXT, data1 TEXT, data2 INTEGER)");
            db.execSQL("CREATE VIEW phones AS SELECT data.*, display_name FROM data JOIN contacts"
                    + " ON contacts._id = contact_id WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
        }
        return db;
    }

    @Override
    protected SQLiteDatabase db() {
        return database();
    }

    @Override
    protected String table(Uri uri, boolean write) {
        String path = uri.getPath();
        if (path.startsWith("/data/phones")) {
            // Writes to data/phones fill contact_id directly; the phone's provider takes data rows
            // only with raw_contact_id and fills contact_id itself.
            return write ? "data" : "phones";
        }
        if (path.startsWith("/data")) {
            return "data";
        }
        if (path.startsWith("/contacts")) {
            return "contacts";
        }
        return null;
    }

    @Override
    protected void changed(Uri uri) {
        notifyContacts();
    }

    private static void notifyContacts() {
        notifyChange(Contacts.CONTENT_URI, Phone.CONTENT_URI);
    }

    /** Adds a contact with its mobile numbers and returns its id. */
    public static long addContact(String name, String... numbers) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        long id = database().insert("contacts", null, contact);
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put("contact_id", id);
            phone.put("mimetype", Phone.CONTENT_ITEM_TYPE);
            phone.put("data1", number);
            phone.put("data2", Phone.TYPE_MOBILE);
            database().insert("data", null, phone);
        }
        notifyContacts();
        return id;
    }

    /** The name of the contact that has this number, or null. */
    static String nameOf(String number) {
        // Compares data1 exactly, so a number with another format or prefix finds no name; the
        // phone's caller lookup compares numbers loosely.
        Cursor c = database().query("phones", new String[] {"display_name"}, "data1 = ?", new String[] {number},
                null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** Removes every contact. */
    public static void clear() {
        database().delete("data", null, null);
        database().delete("contacts", null, null);
        notifyContacts();
    }
}
