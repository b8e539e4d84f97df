/*
 * Mutable holder pairing a phone number with a push service key. FieldNames gives those two
 * property names as string constants for code that needs them as keys.
 */
package com.jalvito.hoot.api;

public class Hooter {
	
	private String phoneNumber;
	private String pushServiceKey;
	
	public Hooter(String phoneNumber, String pushServiceKey) {
		super();
		this.phoneNumber = phoneNumber;
		this.pushServiceKey = pushServiceKey;
	}
	
	public String getPhoneNumber() {
		return phoneNumber;
	}
	
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getPushServiceKey() {
		return pushServiceKey;
	}
	
	public void setPushServiceKey(String pushServiceKey) {
		this.pushServiceKey = pushServiceKey;
	}
	
	/**
	 * Each constant's value equals the name of the matching field above.
	 */
	public static class FieldNames {
		public static final String phoneNumber = "phoneNumber";
		public static final String pushServiceKey = "pushServiceKey";
	}
	

}
