/*
 * Backend contract for creating a user, sending a message and fetching the latest messages.
 */
package com.jalvito.hoot.api;

import com.jalvito.hoot.model.HootMessage;
import com.jalvito.hoot.model.HootUser;

import java.util.ArrayList;

public interface IHoot {

	HootUser createUser(String phoneNumber, String service);

	void sendMessage(HootMessage msg);

	ArrayList<HootMessage> getLatestMessages();
}
