// Stand-in for the Flurry analytics SDK, which can't be had here: the members the app calls,
// recording nothing.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {

	/**
	 * Empty here; Flurry's SDK records sessions and events.
	 */
	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void onEvent(String eventId) {
	}

	public static void logEvent(String eventId) {
	}

	public static void onError(String errorId, String message, String errorClass) {
	}

	public static void setReportLocation(boolean reportLocation) {
	}
}
