/*
 * Sends one plain text SMS through the default SmsManager after logging the number, with no sent
 * or delivery callbacks.
 */
package com.jalvito.hoot.helper;

import android.content.Context;
import android.telephony.SmsManager;

import com.jalvito.hoot.logger.Logger;

public class SmsUtils {

	public static void SendInvitationSms(Context context, String number, String text) {
		Logger.Info("Sending invitation SMS to: " + number);
		SmsManager.getDefault().sendTextMessage(number, null, text, null, null);
	}
}
