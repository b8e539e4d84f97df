// Stand-in for the Urban Airship push SDK, which can't be had here: register makes a push id once
// and announces it with the same broadcast the real service sends, for the app's PushReceiver.
package com.urbanairship.push;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;

public class AirMail {

	private static final AirMail instance = new AirMail();

	private String apid;

	public static AirMail getInstance() {
		return instance;
	}

	public void register(Context context) {
		// A local random UUID here; Urban Airship's servers assign the id.
		if (apid == null)
			apid = UUID.randomUUID().toString();

		Intent intent = new Intent("com.urbanairship.push.REGISTRATION_FINISHED");
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.urbanairship.push.APID", apid);
		context.sendBroadcast(intent);
	}
}
