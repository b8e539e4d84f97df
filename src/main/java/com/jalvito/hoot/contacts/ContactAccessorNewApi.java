/*
 * Implements the contact accessor on top of ContactsContract, so every person id it hands out or
 * accepts is a Contacts row id. Number lookups go through the PhoneLookup filter URI, and lookups
 * by id read the contact's display name and then its preferred phone row. Contact photos come from
 * the contact's photo stream, with a bundled icon when the id is empty or no photo exists. The
 * column getters name the columns in these same tables, so they match cursors built from this API.
 */
package com.jalvito.hoot.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import com.jalvito.hoot.R;
import com.jalvito.hoot.helper.Helper;
import com.jalvito.hoot.logger.Logger;
import com.jalvito.hoot.model.HootUser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Use new contact api.
 */
public class ContactAccessorNewApi extends ContactAccessor {
	
	@Override
	public Intent getContactPickerIntent() {
		// Picking from Contacts.CONTENT_URI returns a whole contact rather than a single phone
		// row.
		Intent intent = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
		
		return intent;
	}

	@Override
	public HootUser getContactByNumber(Context ctx, String phoneNumber) {
		// Inputs shorter than 6 characters return null without querying; for example "12345" gives
		// null.
		if(phoneNumber == null || phoneNumber.length() < 6)
			return null;
		
		Logger.Debug("Looking up contact by number: " + phoneNumber);
        return lookupForNumber(ctx, phoneNumber);
	}

	@Override
	public HootUser getContactById(Context ctx, String personId) {
		if(personId == null || personId.length() < 1)
			return null;
		
		Logger.Debug("Looking up contact by id: " + personId);
		
		// Long.parseLong throws NumberFormatException for a non-numeric id, so the phone query
		// below is only reached with a numeric personId.
		Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(personId));
	    Cursor cursor =  ctx.getContentResolver().query(contactUri, new String[] {Contacts.DISPLAY_NAME}, null, null, null);
	    
	    // The user is created before any row is read, so a contact with no named row still comes
	    // back as a non-null HootUser with name and id unset.
	    HootUser user = new HootUser();
	    
	    // The first row with a non-empty display name fills the name and id, and the loop stops
	    // there.
	    while (cursor.moveToNext()) {
	    	String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
	        if(Helper.hasValue(name))
	        {
	        	user.setName(name);
	        	user.setPersonId(personId);
	        	
	        	cursor.close();
	        	break;
	        }
	    }
	    cursor.close();
	    
	    // Sorting IS_SUPER_PRIMARY descending puts the contact's default number first, so
	    // moveToFirst picks it; with no phone rows the number stays unset.
	    cursor = ctx.getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=" + personId, null, Phone.IS_SUPER_PRIMARY +" DESC");
	    try
	    {
		    if (cursor.moveToFirst()) {
		    	String phone = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
		        // The lookup key is read only for the debug line below.
		        String lookUpKey = cursor.getString(cursor.getColumnIndex(PhoneLookup.LOOKUP_KEY));
		        
		        Logger.Debug("Setting number for user: " + user.getName() + " to: " + phone + " key: " + lookUpKey);
		        
		        user.setNumber(phone);
		    }
		} finally {
			cursor.close();
		}
		return user;
	}
	
	/**
	 * The number is URI-encoded into the filter path, and the first matching row with a non-empty
	 * number wins. PhoneLookup._ID is the contact id, so the returned personId works with
	 * getContactById and getContactImage. When no row has a number, the result is null.
	 */
	private HootUser lookupForNumber(Context ctx, String phoneNumber) {
		if(phoneNumber == null || phoneNumber.length() < 6)
			return null;
		
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		Cursor cursor = ctx.getContentResolver().query(uri, null, null, null, null);
		
		while(cursor.moveToNext())
		{
			String phone = cursor.getString(cursor.getColumnIndex(PhoneLookup.NUMBER));
			String name = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
			String personId = cursor.getString(cursor.getColumnIndex(PhoneLookup._ID));
			
			if(Helper.hasValue(phone))
			{
				HootUser user = new HootUser();
				user.setName(name);
				user.setNumber(phone);
				user.setPersonId(personId);
				
				// The cursor is closed on both the early return and the fall-through path.
				cursor.close();
				return user;
			}
				
		}
		
		cursor.close();
		return null;
	}

	@Override
	public Drawable getContactImage(Context ctx, String personId, int size) {
		
		Drawable drawable;
		
		// A null or empty id skips the provider and uses the bundled icon.
		if(!Helper.hasValue(personId))
		{
			drawable = getDefaultIconPicture(ctx, size);
		}
		else
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.outHeight = size;
			options.outWidth = size;
			
			Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI,Long.parseLong(personId));
			
			// The stream is null when the contact has no photo, which falls back to the bundled
			// icon.
			InputStream input = Contacts.openContactPhotoInputStream(ctx.getContentResolver(), uri);
			if(input == null)
			{		
				Logger.Warn("Could not load InputStream for contact");
				
				drawable = getDefaultIconPicture(ctx, size);
			}
			else
			{
				Bitmap bm = BitmapFactory.decodeStream(input, null, options);
				drawable = new BitmapDrawable(bm);
				try {
					input.close();
				} catch (IOException e) {
					// the photo is already read
				}
			}
		}
		
		return drawable;
	}
	
	/**
	 * Only size 22 gets the small icon; every other size gets the 35 icon. For example, the sizes
	 * 19 and 60 used in Helper both get the 35 version.
	 */
	private Drawable getDefaultIconPicture(Context ctx, int size) {
		if(size == 22)
			return ctx.getResources().getDrawable(R.drawable.ic_contact_picture_22);
		else 
			return ctx.getResources().getDrawable(R.drawable.ic_contact_picture_35);
	}

	/**
	 * Gives the display-name column of the Contacts table.
	 */
	@Override
	public String getNameColumn() {
		return Contacts.DISPLAY_NAME;
	}

	@Override
	public String getPersonIdColumn() {
		// Gives the contact _ID column, the same id that getContactById and getContactImage take.
		return Contacts._ID;
	}

	@Override
	public String getNumberColumn() {
		// The number column comes from the Phone data rows, not from Contacts itself.
		return Phone.NUMBER;
	}

}
