// Stand-in for the phone's contacts provider (ContactsContract.AUTHORITY), which Robolectric
// doesn't have: it holds the contacts a test or the start adds, and answers the queries the app
// makes. Tests and the start register it with
// Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY).
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PhoneContactsProvider extends ContentProvider {

	private static final int CONTACT = 1;
	private static final int CONTACT_PHOTO = 2;
	private static final int PHONES = 3;
	private static final int PHONE_LOOKUP = 4;

	private static final String ID = Contacts._ID;
	private static final String DISPLAY_NAME = Contacts.DISPLAY_NAME;
	// The phones table keeps its number in "data1"; phone_lookup calls it "number".
	private static final String PHONE_NUMBER = Phone.NUMBER;
	private static final String LOOKUP_NUMBER = PhoneLookup.NUMBER;
	private static final String LOOKUP = Phone.LOOKUP_KEY;
	private static final String CONTACT_ID = Phone.CONTACT_ID;
	private static final String IS_SUPER_PRIMARY = Phone.IS_SUPER_PRIMARY;

	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		matcher.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
		matcher.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
		matcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		matcher.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
	}

	private static class Contact {
		final long id;
		final String name;
		final String number;

		Contact(long id, String name, String number) {
			this.id = id;
			this.name = name;
			this.number = number;
		}
	}

	private final Map<Long, Contact> contacts = new LinkedHashMap<Long, Contact>();

	/** Adds (or replaces) a contact with one phone number. */
	public void addContact(long id, String name, String number) {
		contacts.put(id, new Contact(id, name, number));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		switch (matcher.match(uri)) {
		case CONTACT: {
			String[] columns = columns(projection, ID, DISPLAY_NAME);
			MatrixCursor cursor = new MatrixCursor(columns);
			Contact c = contacts.get(Long.parseLong(uri.getPathSegments().get(1)));
			if (c != null)
				addRow(cursor, columns, c);
			return cursor;
		}
		case CONTACT_PHOTO:
			// Always empty here; the platform provider returns the contact's photo when it has
			// one.
			return new MatrixCursor(projection != null ? projection : new String[] {Contacts.Photo.PHOTO});
		case PHONES: {
			String[] columns = columns(projection, PHONE_NUMBER, LOOKUP, CONTACT_ID, IS_SUPER_PRIMARY);
			MatrixCursor cursor = new MatrixCursor(columns);
			// The app asks with "contact_id=<id>".
			if (selection != null && selection.trim().startsWith(CONTACT_ID)) {
				// Only a contact_id=<id> selection is read, and selectionArgs and sortOrder are
				// ignored; the platform runs any SQL selection and returns every phone without
				// one.
				String id = selection.substring(selection.indexOf('=') + 1).trim();
				Contact c = contacts.get(Long.parseLong(id));
				if (c != null && c.number != null)
					addRow(cursor, columns, c);
			}
			return cursor;
		}
		case PHONE_LOOKUP: {
			String[] columns = columns(projection, LOOKUP_NUMBER, DISPLAY_NAME, ID);
			MatrixCursor cursor = new MatrixCursor(columns);
			String number = uri.getLastPathSegment();
			for (Contact c : contacts.values()) {
				if (c.number != null && PhoneNumberUtils.compare(c.number, number))
					addRow(cursor, columns, c);
			}
			return cursor;
		}
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/** The requested columns this table knows, or all of them when no projection is given. */
	private static String[] columns(String[] projection, String... known) {
		if (projection == null)
			return known;
		List<String> result = new ArrayList<String>();
		for (String p : projection) {
			for (String k : known) {
				if (k.equals(p) && !result.contains(p))
					result.add(p);
			}
		}
		return result.toArray(new String[result.size()]);
	}

	private static void addRow(MatrixCursor cursor, String[] columns, Contact c) {
		Object[] row = new Object[columns.length];
		for (int i = 0; i < columns.length; i++) {
			String col = columns[i];
			// IS_SUPER_PRIMARY is always 1 here, while the platform sets it only on a chosen
			// default number.
			if (ID.equals(col) || CONTACT_ID.equals(col))
				row[i] = c.id;
			else if (DISPLAY_NAME.equals(col))
				row[i] = c.name;
			else if (PHONE_NUMBER.equals(col) || LOOKUP_NUMBER.equals(col))
				row[i] = c.number;
			else if (LOOKUP.equals(col))
				row[i] = "lookup-" + c.id;
			else if (IS_SUPER_PRIMARY.equals(col))
				row[i] = 1;
		}
		cursor.addRow(row);
	}

	@Override
	public String getType(Uri uri) {
		// Null here; the platform provider gives a MIME type for each of these URIs.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Insert, update and delete throw here; the platform provider writes contacts through
		// them.
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
