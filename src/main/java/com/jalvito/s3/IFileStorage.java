package com.jalvito.s3;

import java.io.File;

import com.jalvito.hoot.model.HootMessage;

/**
 * Storage for the audio of messages.
 */
public interface IFileStorage {

	/**
	 * Uploads a recording and returns its URL.
	 */
	String saveMessage(File file) throws Exception;

	/**
	 * Downloads a message's audio to a local file.
	 */
	File getMessage(HootMessage msg) throws Exception;
}
