/*
 * Reads, inserts, updates and deletes hoot messages through the content provider at
 * Hoot.Hoots.CONTENT_URI, turning cursor rows into HootMessage objects, and holds one lazily
 * created IHoot backend used for user creation. insertHootMessages first calls getAllMessages to
 * match incoming messages against stored unarchived rows by their toString text, so duplicates
 * pick up the stored id and are skipped. getMessageById and getAllMessages both decode rows with
 * extractHootMessageFromCursor and close the cursor before returning.
 */
package com.jalvito.hoot.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import com.jalvito.hoot.Hoot;
import com.jalvito.hoot.api.impl.TestHootApiImpl;
import com.jalvito.hoot.helper.Helper;
import com.jalvito.hoot.logger.Logger;
import com.jalvito.hoot.model.HootMessage;
import com.jalvito.hoot.model.HootMessageProvider;

import java.util.ArrayList;
import java.util.List;

public class HootFactory {

	/**
	 * Static, so the backend built on the first getImpl call is reused by every later caller in
	 * the process.
	 */
	private static IHoot impl;

	public static IHoot getImpl() {
		if (impl == null) {
			// The test backend is the one always built here.
			impl = new TestHootApiImpl();
		}
		return impl;
	}

	/**
	 * Single-message form of insertHootMessages; returns the first Uri that call yields, or null
	 * when it inserted nothing.
	 */
	public static Uri insertHootMessage(Context ctx, HootMessage msg) {
		List<HootMessage> msgs = new ArrayList<HootMessage>();
		msgs.add(msg);
		List<Uri> uris = insertHootMessages(ctx, msgs);
		return uris.isEmpty() ? null : uris.get(0);
	}

	public static List<Uri> insertHootMessages(Context ctx, List<HootMessage> messages) {
		
		// Only unarchived rows are loaded, so an incoming message equal to an archived row is not
		// recognised as a duplicate.
		List<HootMessage> allMessages = getAllMessages(ctx);
		
		// get ids from the db
		for (int i = 0; i < allMessages.size(); i++){
			for (int j = 0; j < messages.size(); j++){
				if (allMessages.get(i).toString().equals(messages.get(j).toString())){
					messages.get(j).setId(allMessages.get(i).getId());
				}
			}
		}
		
		List<Uri> retUris = new ArrayList<Uri>();
		for (HootMessage msg : messages) {
			// An id above zero means the message is already stored, whether set by the caller or
			// matched above. Such messages are logged and left out, so the returned list can be
			// shorter than the input.
			if(msg.getId() > 0){
				Logger.Warn("Message with id: " + msg.getId() + " already exists!");
				continue;
			}
			Logger.Info("Message: " + msg.toString() + " being added");
			ContentValues values = HootMessage.fillValues(ctx, msg);
			Uri uri = ctx.getContentResolver().insert(Hoot.Hoots.CONTENT_URI, values);
			
			// A null Uri means the insert failed; it is logged and skipped, not thrown.
			if (uri != null) {
				Logger.Info("URI: " + uri.toString());
				retUris.add(uri);
			} else {
				Logger.Warn("Failed to insert message");
			}
		}
		return retUris;
	}

	public static void createUser(String number, String userKey) {
		getImpl().createUser(number, userKey);
	}

	public static void update(Context ctx, HootMessage msg) {
		ContentValues values = HootMessage.fillValues(ctx, msg);
		// The row is chosen by _id built into the selection string; any count other than one, such
		// as zero for an unknown id, is only logged.
		if(ctx.getContentResolver().update(
				Hoot.Hoots.CONTENT_URI, 
				values, 
				"_id=" + msg.getId(), 
				null) 
			!= 1){
			Logger.Error("Could not update HootMessage in DB for msg: " + msg.getId());
		}
	}

	public static void deleteAllReadMessages(Context ctx) {
		
		// Removes rows whose isRead is '1' whatever their archived value, then shows the count in
		// a short Toast.
		int deletedItems = ctx.getContentResolver().delete(
				Hoot.Hoots.CONTENT_URI, 
				"isRead=\'1\'", 
				null);
		
		Logger.Info("Deleted " + deletedItems + " read messages");
		Toast.makeText(ctx, "Deleted " + deletedItems + " messages", Toast.LENGTH_SHORT).show();
		
	}
	
	public static HootMessage getMessageById(Context ctx, long id) {
		// These are the columns extractHootMessageFromCursor reads; if one is left out,
		// getColumnIndex returns -1 for it.
		String[] projection = new String[] { 
				"_id",
				"audioUrl", 
				"isNew",
				"isRead",
				"sender", 
				"senderName",
				"length",
				"timeSent",
				"recipients" };
		// The row URI is the content URI with the id appended as a path segment, e.g. id 42 gives
		// CONTENT_URI/42.
		Uri uri = Uri.withAppendedPath(Hoot.Hoots.CONTENT_URI, id + "");
		Cursor c = ctx.getContentResolver().query(uri, projection, null, null, null);
		
		// An empty cursor means no row has that id, so null is returned.
		if (!c.moveToFirst()) {
			c.close();
			return null;
		}
		HootMessage msg = extractHootMessageFromCursor(c);
		c.close();
		return msg;
	}

	/**
	 * Reads the row at the cursor's current position without moving it. isNew and isRead are stored
	 * as 1 or 0, so only "1" gives true.
	 */
	private static HootMessage extractHootMessageFromCursor(Cursor c) {
		int idCol = c.getColumnIndex("_id");
		int audioUrlCol = c.getColumnIndex("audioUrl");
		int isNewCol = c.getColumnIndex("isNew");
		int isReadCol = c.getColumnIndex("isRead");
		int senderCol = c.getColumnIndex("sender");
		int senderNameCol = c.getColumnIndex("senderName");
		int lengthCol = c.getColumnIndex("length");
		int timeSentCol = c.getColumnIndex("timeSent");
		int recipientsCol = c.getColumnIndex("recipients");
		
		long msgId = c.getLong(idCol);
		String audioUrl = c.getString(audioUrlCol);
		boolean isNew = "1".equals(c.getString(isNewCol));
		boolean isRead = "1".equals(c.getString(isReadCol));
		String sender = c.getString(senderCol);
		long timeSent = c.getLong(timeSentCol);
		String recipientString = c.getString(recipientsCol);
		String senderName = c.getString(senderNameCol);
		long seconds = c.getLong(lengthCol);
		
		// TODO is isDeleted some thing you should be storing in the ContentProvider?
		boolean isDeleted = false;
		HootMessage msg = new HootMessage(
				msgId,
				sender,
				senderName,
				audioUrl,
				isNew,
				isDeleted,
				timeSent,
				null,
				isRead,
				Helper.recipientsAsArray(recipientString),
				false,
				seconds);
		
		return msg;
	}

	public static List<HootMessage> getAllMessages(Context ctx) {
		String selection = "archived=0";
		// Newest first by timeSent, with archived rows excluded.
		Cursor c = ctx.getContentResolver().query(Hoot.Hoots.CONTENT_URI, HootMessageProvider.PROJECTION, selection, null, "timeSent desc");
		if (!c.moveToFirst()) {
			c.close();
			return new ArrayList<HootMessage>();
		}
		ArrayList<HootMessage> ret = new ArrayList<HootMessage>();
		// A do/while loop is used because moveToFirst has already placed the cursor on the first
		// row.
		do {
			HootMessage hm = extractHootMessageFromCursor(c);
			ret.add(hm);
		} while (c.moveToNext());
		c.close();
		
		return ret;
	}

	public static void delete(Context ctx, long msgId) {
		// Any count other than one, such as zero for an unknown id, is logged as a warning.
		int deletedMsgs = ctx.getContentResolver().delete(Hoot.Hoots.CONTENT_URI, "_id=" + msgId, null);
		if(deletedMsgs == 1){
			Logger.Info("Deleted message id: " + msgId);
		} else {
			Logger.Warn("Couldn't delete message with id: " + msgId);
		}
	}

	public static int deleteRead(Context ctx) {
		// Wider than deleteAllReadMessages: a row is removed if it is read or no longer new, so
		// isRead '0' with isNew '0' also goes. The count is returned instead of shown in a Toast.
		int deletedMsgs = ctx.getContentResolver().delete(Hoot.Hoots.CONTENT_URI, "isRead=\'1\' OR isNew=\'0\'", null);
		Logger.Info("Deleted " + deletedMsgs + " read messages");
		return deletedMsgs;
	}

}
