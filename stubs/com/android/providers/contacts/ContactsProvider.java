// Stand-in for the phone's contacts provider (authority com.android.contacts), for the contact picker under
// Robolectric: it holds the contacts that a run adds, a name and its phone numbers, and answers the picker's
// three queries (the contact, its raw contact, its data rows) from them.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsProvider extends ContentProvider {

    private final List<List<String>> mContacts = new ArrayList<>();

    /** Adds a contact, its name first and then its phone numbers; returns its contact URI, as the picker does. */
    public Uri add(String... nameAndPhones) {
        mContacts.add(Arrays.asList(nameAndPhones));
        return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mContacts.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String table = uri.getPathSegments().get(0);
        // contacts/<id>; raw_contacts where contact_id = ?; data where raw_contact_id = ? (a contact has one raw contact)
        long id = table.equals("contacts") ? ContentUris.parseId(uri) : Long.parseLong(selectionArgs[0]);
        if (id < 1 || id > mContacts.size()) {
            return cursor;
        }
        List<String> contact = mContacts.get((int) id - 1);
        if (!table.equals("data")) {
            cursor.newRow().add("_id", id).add("display_name", contact.get(0));
            return cursor;
        }
        cursor.newRow().add("mimetype", CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).add("data1", contact.get(0));
        for (String phone : contact.subList(1, contact.size())) {
            cursor.newRow().add("mimetype", CommonDataKinds.Phone.CONTENT_ITEM_TYPE).add("data1", phone);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
