/*
 * Holds static, process-wide user state that the other classes share: PushReceiver writes pushkey
 * and clears requestingApid, and the tests reset each field before every case.
 */
package com.jalvito.hoot;

import android.net.Uri;

/**
 * App-wide state of the current user and the server base URL.
 */
public class Hoot {

	/**
	 * The server; callers append "json/..." paths. Same as DefaultHootApiImpl's SERVER_URL.
	 */
	public static final String BASE_URL = "http://localhost:8888/";

	public static long userId;
	public static String username, userNumber, pushkey;
	public static boolean registered, requestingApid, isPaid;

	public static final class Hoots {
		public static final Uri CONTENT_URI = Uri.parse("content://com.jalvito.hoot.Hoot/messages");
	}
}
