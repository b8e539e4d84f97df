/*
 * Backend that returns fixed data with no network: getLatestMessages gives one message stamped
 * with the current time, sendMessage does nothing, and createUser returns a HootUser holding only
 * the given number.
 */
package com.jalvito.hoot.api.impl;

import com.jalvito.hoot.api.IHoot;
import com.jalvito.hoot.model.HootMessage;
import com.jalvito.hoot.model.HootUser;

import java.util.ArrayList;

public class TestHootApiImpl implements IHoot {

	@Override
	public ArrayList<HootMessage> getLatestMessages() {
		// Each call builds a new list whose single message has id 1, so every call carries a fresh
		// send time.
		ArrayList<HootMessage> newMessages = new ArrayList<HootMessage>();
		long sentMilliseconds = System.currentTimeMillis();
		String audioUrl = "http://hoot-audio.example/hoot-555-555-0101-1290712946700?AWSAccessKeyId=YOUR_AWS_ACCESS_KEY_ID&Expires=1326903169&Signature=YOUR_SIGNATURE";
		newMessages.add(new HootMessage(1L, "555-555-0100", "Test User", audioUrl, true, false, sentMilliseconds, null, false, new String[]{"555-555-0102"}, false,10L));
		return newMessages;
	}

	@Override
	public void sendMessage(HootMessage msg) {
	}

	@Override
	public HootUser createUser(String number, String serviceKey) {
		HootUser h = new HootUser();
		h.setNumber(number);
		return h;
	}

}
