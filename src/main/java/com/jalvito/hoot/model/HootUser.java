/*
 * Holds one contact's name, phone number, number key, person id and push key, set field by field
 * through its setters. toString renders the contact as "name (formatted number)", and getPhoto
 * loads the contact's picture through ContactAccessor using the person id.
 */
package com.jalvito.hoot.model;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.jalvito.hoot.contacts.ContactAccessor;
import com.jalvito.hoot.helper.Helper;
import com.jalvito.hoot.helper.PhoneUtils;

public class HootUser {

	private String name;
	private String number;
	private String numberKey;
	private String personId;
	private String pushKey;
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getNumber() {
		return number;
	}
	
	public void setNumber(String number) {
		this.number = number;
	}
	
	public String getNumberKey() {
		return numberKey;
	}
	
	public void setNumberKey(String numberKey) {
		this.numberKey = numberKey;
	}

	public String getPersonId() {
		return personId;
	}
	
	public void setPersonId(String personId) {
		this.personId = personId;
	}

	public String getPushKey() {
		return pushKey;
	}
	
	public void setPushKey(String pushKey) {
		this.pushKey = pushKey;
	}
	
	@Override
	public String toString() {

		String out = "";
		// Returns an empty string unless both name and number have values; for name "Ann" it gives
		// "Ann (" plus PhoneUtils.formatNumber of the number plus ")".
		if (Helper.hasValue(this.name) && Helper.hasValue(this.number)) {
			
			String correctNumber = PhoneUtils.formatNumber(this.number);
			out = this.name + " (" + correctNumber + ")";
		}
		return out;
	}

	public BitmapDrawable getPhoto(Context ctx, int size){
		
		// Whatever getContactImage returns must be a BitmapDrawable or null, otherwise the cast
		// throws ClassCastException; size is passed through unchanged.
		return (BitmapDrawable) ContactAccessor.getInstance().getContactImage(ctx, this.personId, size);
	}
}
