/*
 * Implements the contact accessor against the older android.provider.Contacts People and Phones
 * tables. Number lookup matches the Phones NUMBER_KEY column by prefix and retries with shorter
 * keys until a contact is found. Photos load through People.loadContactPhoto, with a bundled
 * default image. Lookup by id returns null here.
 */
package com.jalvito.hoot.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Contacts;

import com.jalvito.hoot.R;
import com.jalvito.hoot.helper.Helper;
import com.jalvito.hoot.logger.Logger;
import com.jalvito.hoot.model.HootUser;

/**
 * Use old contact api.
 */
@SuppressWarnings({ "deprecation", "static-access" })
public class ContactAccessorOldApi extends ContactAccessor {

	@Override
	public Intent getContactPickerIntent() {
		// Setting the Phones content type on a People pick makes the picker return a phone entry.
		Intent i = new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
	    i.setType(Contacts.Phones.CONTENT_TYPE);
	    
	    return i;
	}

	@Override
	public Drawable getContactImage(Context ctx, String personId, int size) {
		// The id is encoded and appended to the People URI; ic_contact_picture is the image
		// loadContactPhoto falls back to.
		Uri myPersonUri = Uri.withAppendedPath(Contacts.People.CONTENT_URI, Uri.encode(personId));

	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.outHeight = size;
	    options.outWidth = size;
	    
	    Bitmap bitmap = Contacts.People.loadContactPhoto(ctx, myPersonUri, R.drawable.ic_contact_picture, options);

	    return new BitmapDrawable(bitmap);
	}

	/**
	 * Looks up the number key, dropping trailing digits until a contact matches.
	 * */
	@Override
	public HootUser getContactByNumber(Context ctx, String normalizedPhoneNumber) {
		HootUser user;
		// Each pass drops the last character of the key. A 10-character key is tried at lengths
		// 10, 9, 8 and 7, then the loop stops once the length reaches 6. A key of 7 or fewer
		// characters gets exactly one attempt.
		do
		{
			Logger.Debug("Looking up contact by number key: " + normalizedPhoneNumber);
			user = lookupForNumber(ctx, normalizedPhoneNumber);
            normalizedPhoneNumber = normalizedPhoneNumber.substring(0, normalizedPhoneNumber.length() -1);
           
		}
		while(user == null && normalizedPhoneNumber.length() > 6);
		
		return user;
	}

	private HootUser lookupForNumber(Context ctx, String normalizedPhoneNumber) {
		// The key is passed as a bound LIKE argument with a trailing "%", so any stored NUMBER_KEY
		// starting with it matches.
		Cursor phones =ctx. getContentResolver().query(Contacts.Phones.CONTENT_URI, null, Contacts.Phones.NUMBER_KEY + " LIKE ?", new String[] { normalizedPhoneNumber + "%" }, null);

		while(phones.moveToNext()){
			String phoneNumber = phones.getString(phones.getColumnIndex(Contacts.Phones.NUMBER));
			String name = phones.getString(phones.getColumnIndex(Contacts.Phones.NAME));
			String numberKey = phones.getString(phones.getColumnIndex(Contacts.Phones.NUMBER_KEY));
			// Only a row with both a number and a name is accepted. The user gets a number key but
			// no person id.
			if(Helper.hasValue(phoneNumber) && Helper.hasValue(name))
			{
				HootUser user = new HootUser();
				user.setNumber(phoneNumber);
				user.setName(name);
				user.setNumberKey(numberKey);
				phones.close();
				return user;
			}
		}
		phones.close();
		return null;
	}

	
	@Override
	public String getNameColumn() {
		// These columns come from the Phones table, so the person id column here is
		// Phones.PERSON_ID.
		return Contacts.Phones.NAME;
	}

	@Override
	public String getPersonIdColumn() {
		return Contacts.Phones.PERSON_ID;
	}

	@Override
	public String getNumberColumn() {
		return Contacts.Phones.NUMBER;
	}

	@Override
	public HootUser getContactById(Context ctx, String personId) {
		return null;
	}

}
