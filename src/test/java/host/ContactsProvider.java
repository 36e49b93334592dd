/*
 * Answers contact queries from one in-memory SQLite table of name, address and kind rows, filled
 * only through add. For query, the first path segment picks the mode and the last segment is
 * either the number to look up or the kind to filter on. A phone lookup scans every phone row and
 * loosely matches it against the number, returning just the stored numbers. Any other URI becomes
 * a filtered table query that combines the kind with the caller's selection. Inserting, updating
 * and deleting through the resolver are unsupported.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

/**
 * The device's contacts for the tests, in an in-memory SQLite table: phone numbers and e-mail
 * addresses (data/phones, data/emails) and the phone number lookup (phone_lookup/<number>).
 * Register it with Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 */
public class ContactsProvider extends ContentProvider {

    /**
     * Null until onCreate runs, so add must not be called before the provider is set up.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, whose rows are lost with this provider
        // instance.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (display_name TEXT, data1 TEXT, kind TEXT)");
        return true;
    }

    /** Adds a contact's phone number (kind "phones") or e-mail address (kind "emails"). */
    public void add(String name, String address, String kind) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("data1", address);
        values.put("kind", kind);
        db.insert("data", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // In a phone lookup this is the number; otherwise it is the kind, for example "phones" for
        // data/phones.
        String kind = uri.getLastPathSegment();
        if (uri.getPathSegments().get(0).equals("phone_lookup")) {
            MatrixCursor found = new MatrixCursor(new String[] { ContactsContract.PhoneLookup.NUMBER });
            Cursor c = db.query("data", new String[] { "data1" }, "kind = 'phones'", null, null, null, null);
            while (c.moveToNext()) {
                // A loose match that ignores formatting, so "15551234444" matches a stored "+1
                // 555-123-4444".
                if (PhoneNumberUtils.compare(c.getString(0), kind)) {
                    // Returns the number as stored, with its formatting, not as it was asked for.
                    found.addRow(new Object[] { c.getString(0) });
                }
            }
            c.close();
            return found;
        }
        // The caller's selection is wrapped in parentheses so that an OR inside it cannot bypass
        // the kind filter.
        String where = "kind = ?" + (selection == null ? "" : " AND (" + selection + ")");
        // The kind's placeholder comes first, so the caller's arguments shift up one place; ["x"]
        // becomes [kind, "x"].
        String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        args[0] = kind;
        for (int i = 1; i < args.length; i++) {
            args[i] = selectionArgs[i - 1];
        }
        // A null projection returns every column, including kind.
        return db.query("data", projection, where, args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
