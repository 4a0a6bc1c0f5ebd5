/*
 * Stand-in: the phone's call log provider (content://call_log/calls) for the Robolectric host.
 * Rows carry _id, number, date (ms), duration (s), type (1 in, 2 out, 3 missed) and name, the
 * cached contact name. Tests and the start fill it with addCall.
 */
package standin.providers;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

public class CallLogProvider extends StandInProvider {
    public static final String AUTHORITY = CallLog.AUTHORITY;

    private static SQLiteDatabase db;

    static synchronized SQLiteDatabase database() {
        if (db == null) {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
                    + " duration INTEGER, type INTEGER, name TEXT, new INTEGER DEFAULT 1)");
        }
        return db;
    }

    @Override
    protected SQLiteDatabase db() {
        return database();
    }

    @Override
    protected String table(Uri uri, boolean write) {
        return uri.getPath().startsWith("/calls") ? "calls" : null;
    }

    @Override
    protected void changed(Uri uri) {
        notifyCalls();
    }

    private static void notifyCalls() {
        notifyChange(CallLog.Calls.CONTENT_URI);
    }

    /** Adds a call; the name is cached from the contacts stand-in, as the phone does. */
    public static long addCall(String number, int type, long date, long durationSeconds) {
        ContentValues call = new ContentValues();
        call.put("number", number);
        call.put("type", type);
        call.put("date", date);
        call.put("duration", durationSeconds);
        call.put("name", ContactsProvider.nameOf(number));
        long id = database().insert("calls", null, call);
        notifyCalls();
        return id;
    }

    /** Removes every call. */
    public static void clear() {
        database().delete("calls", null, null);
        notifyCalls();
    }
}
