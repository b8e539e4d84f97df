/*
 * Handles two broadcast actions, matched by exact string. A finished registration copies the id
 * extra into Hoot.pushkey and clears Hoot.requestingApid. A received push opens
 * PushReceivedActivity with all of the broadcast's extras copied over. Any other action is
 * ignored.
 */
package com.jalvito.hoot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvito.hoot.activities.PushReceivedActivity;
import com.jalvito.hoot.logger.Logger;

/**
 * Receives the push service's broadcasts: the push id once registration finishes, and pushed
 * messages, which are shown by PushReceivedActivity.
 */
public class PushReceiver extends BroadcastReceiver {

	public static final String ACTION_REGISTRATION_FINISHED = "com.urbanairship.push.REGISTRATION_FINISHED";
	public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
	public static final String EXTRA_APID = "com.urbanairship.push.APID";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// The constant is the receiver of equals, so a null action matches neither branch instead
		// of throwing.
		if (ACTION_REGISTRATION_FINISHED.equals(action)) {
			// If the extra is absent, pushkey becomes null.
			Hoot.pushkey = intent.getStringExtra(EXTRA_APID);
			Hoot.requestingApid = false;
			Logger.Info("Push registration finished. APID: " + Hoot.pushkey);
		}
		else if (ACTION_PUSH_RECEIVED.equals(action)) {
			Logger.Info("Push received");
			// payload, sender, date, audioUrl, recipients and length are all passed on.
			Intent i = new Intent(context, PushReceivedActivity.class);
			// A receiver's context is not an activity, so starting an activity from it needs a new
			// task.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtras(intent.getExtras());
			context.startActivity(i);
		}
	}
}
