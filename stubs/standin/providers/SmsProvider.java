/*
 * Stand-in: the phone's SMS provider (content://sms) for the Robolectric host. Rows carry _id,
 * address, body, date and type (4 = outbox); content://sms/outbox reads and writes outbox rows.
 * An insert notifies content://sms/outbox/ID, which reaches observers of content://sms.
 */
package standin.providers;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SmsProvider extends StandInProvider {
    public static final String AUTHORITY = "sms";
    public static final Uri OUTBOX = Uri.parse("content://sms/outbox");

    private static SQLiteDatabase db;

    static synchronized SQLiteDatabase database() {
        if (db == null) {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT,"
                    + " date INTEGER, type INTEGER)");
            db.execSQL("CREATE VIEW outbox AS SELECT * FROM sms WHERE type = 4");
        }
        return db;
    }

    @Override
    protected SQLiteDatabase db() {
        return database();
    }

    @Override
    protected String table(Uri uri, boolean write) {
        return uri.getPath().startsWith("/outbox") && !write ? "outbox" : "sms";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        if (uri.getPath().startsWith("/outbox")) {
            values.put("type", 4);
        }
        if (!values.containsKey("date")) {
            values.put("date", System.currentTimeMillis());
        }
        return super.insert(uri, values);
    }

    @Override
    protected void changed(Uri uri) {
        notifyChange(uri);
    }

    /** Removes every message. */
    public static void clear() {
        database().delete("sms", null, null);
    }
}
