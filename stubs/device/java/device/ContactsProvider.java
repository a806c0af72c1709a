// Stands in for the phone's contacts provider: the "com.android.contacts" authority's contacts, a few of them, read by id and given options such as a custom ringtone.
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.List;

/**
 * Only these two contacts exist: the table holds no phone numbers, raw contacts or other data rows
 * behind them.
 */
public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase db;

    static ContactsProvider create(Context context) {
        ContactsProvider provider = new ContactsProvider();
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        provider.attachInfo(context, info);
        return provider;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER,"
                + " custom_ringtone TEXT)");
        db.execSQL("INSERT INTO contacts (_id, display_name, has_phone_number) VALUES (1, 'Ada Brook', 1), (2, 'Ben Carter', 1)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("contacts", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    /** As on a phone, an update of a contact keeps only its options (here the custom ringtone); other columns are ignored. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only the custom ringtone is written; the phone's provider also updates options such as
        // starred and send-to-voicemail.
        ContentValues options = new ContentValues();
        if (values.containsKey(ContactsContract.Contacts.CUSTOM_RINGTONE)) {
            options.put(ContactsContract.Contacts.CUSTOM_RINGTONE, values.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
        }
        return options.size() == 0 ? 0 : db.update("contacts", options, where(uri, selection), selectionArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Insert not supported on " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Refused here; the phone's provider deletes a contact with its raw contacts.
        throw new UnsupportedOperationException("Delete not supported on " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return where(uri, null) == null ? ContactsContract.Contacts.CONTENT_TYPE : ContactsContract.Contacts.CONTENT_ITEM_TYPE;
    }

    /** contacts, contacts/ID or contacts/lookup/KEY/ID: null for all contacts, else the row with that id. */
    private static String where(Uri uri, String selection) {
        List<String> path = uri.getPathSegments();
        if (path.isEmpty() || !path.get(0).equals("contacts") || path.size() == 3 || path.size() > 4
                || (path.size() == 4 && !path.get(1).equals("lookup"))) {
            throw new IllegalArgumentException("Unknown URL: " + uri);
        }
        if (path.size() == 1) {
            return selection;
        }
        // In a lookup URI only the trailing id picks the row; the phone's provider resolves the
        // lookup key itself.
        long id = Long.parseLong(path.get(path.size() - 1));
        return "_id=" + id + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }
}
