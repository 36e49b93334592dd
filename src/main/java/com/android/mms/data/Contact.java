package com.android.mms.data;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

import com.android.mms.MmsApp;

import java.util.HashMap;

/**
 * A contact known by its number, cached for the life of the process.
 */
public class Contact {

    private static final HashMap<String, Contact> sCache = new HashMap<String, Contact>();

    private String mNumber;

    private Contact(String number) {
        mNumber = number;
    }

    /**
     * @param canBlock whether the caller may wait while a new contact's number is looked up in
     *        the device's contacts.
     * @return the cached contact for this number, created and cached when new.
     */
    public static Contact get(String number, boolean canBlock) {
        synchronized (sCache) {
            Contact contact = sCache.get(number);
            if (contact == null) {
                contact = new Contact(number);
                if (canBlock) {
                    contact.loadNumber();
                }
                sCache.put(number, contact);
            }
            return contact;
        }
    }

    // Takes the number as the device's contacts hold it, if they do.
    private void loadNumber() {
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mNumber));
        Cursor c = MmsApp.getApplication().getContentResolver().query(uri,
                new String[] { PhoneLookup.NUMBER }, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                mNumber = c.getString(0);
            }
            c.close();
        }
    }

    public String getNumber() {
        return mNumber;
    }
}
