/*
 * Lazily picks one contacts implementation by the device's SDK level and keeps it for every later
 * call. It also declares the lookups that callers use: a picker intent, a user by number or by id,
 * a photo at a given size, and the column names.
 */
package com.jalvito.hoot.contacts;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.jalvito.hoot.model.HootUser;

/**
 * Access to the phone's contacts. The new contacts API exists from SDK 5 on; older phones use the
 * old one.
 */
public abstract class ContactAccessor {

	private static ContactAccessor instance;

	public static ContactAccessor getInstance() {
		if (instance == null) {
			// ECLAIR is API level 5, the level the class comment gives for the newer API.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
				instance = new ContactAccessorNewApi();
			else
				instance = new ContactAccessorOldApi();
		}
		return instance;
	}

	public abstract Intent getContactPickerIntent();

	public abstract HootUser getContactByNumber(Context ctx, String phoneNumber);

	public abstract HootUser getContactById(Context ctx, String personId);

	public abstract Drawable getContactImage(Context ctx, String personId, int size);

	public abstract String getNameColumn();

	public abstract String getPersonIdColumn();

	public abstract String getNumberColumn();
}
