/*
 * Stand-in: the base of the host's stand-in providers (contacts, call log, SMS). Each keeps its
 * rows in an in-memory SQLite database, answers a URI path from one table or view with the
 * caller's own selection, arguments and sort order, and notifies observers when rows change.
 */
package standin.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public abstract class StandInProvider extends ContentProvider {
    /** The host app's context, kept by the providers once created, for their notices. */
    private static Context context;

    /** The database of this provider's rows. */
    protected abstract SQLiteDatabase db();

    /** The table or view that answers the URI's path, for reading or for writing. */
    protected abstract String table(Uri uri, boolean write);

    /** Tells the observers that the rows under uri changed. */
    protected abstract void changed(Uri uri);

    @Override
    public boolean onCreate() {
        context = getContext();
        return true;
    }

    /** Tells the observers of each URI that its rows changed, once a provider has been created. */
    protected static void notifyChange(Uri... uris) {
        if (context != null) {
            for (Uri uri : uris) {
                context.getContentResolver().notifyChange(uri, null);
            }
        }
    }

    /**
     * No permission is checked here; the phone's providers refuse callers without READ_CONTACTS,
     * READ_CALL_LOG or READ_SMS.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri, false);
        if (table == null) {
            return null;
        }
        if (uri.getPathSegments().size() > 1 && isId(uri.getLastPathSegment())) {
            selection = "_id = " + uri.getLastPathSegment() + (selection == null ? "" : " AND (" + selection + ")");
        }
        return db().query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db().insert(table(uri, true), null, values);
        Uri row = ContentUris.withAppendedId(uri, id);
        changed(row);
        return row;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int n = db().delete(table(uri, true), selection, selectionArgs);
        if (n > 0) {
            changed(uri);
        }
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int n = db().update(table(uri, true), values, selection, selectionArgs);
        if (n > 0) {
            changed(uri);
        }
        return n;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; the phone's contacts, call log and SMS providers give a MIME type for
        // their URIs.
        return null;
    }

    private static boolean isId(String segment) {
        return segment != null && segment.matches("\\d+");
    }
}
