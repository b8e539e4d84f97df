/*
 * Holds one voice message: its sender, audio location, read and ownership flags, send time,
 * recipients and length. It is built either from stored column values through the full constructor
 * or from a message received from the server. fillValues turns it back into ContentValues keyed by
 * the Properties column names, which HootMessageProvider uses for its table. The static reply,
 * replyAll and delete helpers act on a message by its row id alone, so they never need a loaded
 * instance.
 */
package com.jalvito.hoot.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.jalvito.hoot.activities.SendActivity;
import com.jalvito.hoot.api.HootFactory;
import com.jalvito.hoot.contacts.ContactAccessor;
import com.jalvito.hoot.helper.Helper;
import com.jalvito.hoot.logger.Logger;

import hoot.json.response.ReceivedMessage;

import java.util.Date;

public class HootMessage {

	/**
	 * Column names of the Messages table; HootMessageProvider builds its CREATE TABLE statement
	 * and projection maps from these same constants, so renaming one renames the stored column.
	 */
	public static final class Properties {
		
		public static final String TABLE_NAME = "Messages";
		public static final String _ID = "_id";
		public static final String audioUrl = "audioUrl";
		public static final String senderNumber = "sender";
		public static final String senderName = "senderName";
		public static final String isNew = "isNew";
		public static final String isOwn = "isOwn";
		/**
		 * The Java name parent maps to the stored column parentId, which holds the parent
		 * message's row id.
		 */
		public static final String parent = "parentId";
		public static final String isRead = "isRead";
		public static final String timeSent = "timeSent";
		public static final String length = "length";
		public static final String recipients = "recipients";
		public static final String archived = "archived";
	}
	
	private long id;
	private String senderNumber;
	private String senderName;
	private String audioUrl;
	private boolean isNew;
	private boolean isOwn;
	private boolean isRead;
	private long timeSent;
	private HootMessage parent;
	
	private HootUser sender;
	private boolean archived;
	private String[] recipients;
	/**
	 * Boxed so that null can mean "length unknown"; the ReceivedMessage constructor leaves it
	 * null, and fillValues then writes no length.
	 */
	private Long seconds;
	private Date date;

	/**
	 * Full constructor, used when every column is already known; length is boxed into seconds, and
	 * date is derived once from timeSent.
	 */
	public HootMessage(long id, String senderNum, String senderName, String urlOfSound, boolean isNew, boolean isOwn,
			long timeSent, HootMessage parent, boolean isRead, String[] recipients, boolean archived, long length) {

		this.senderNumber = senderNum;
		this.senderName = senderName;
		this.audioUrl = urlOfSound;
		this.isNew = isNew;
		this.isOwn = isOwn;
		this.timeSent = timeSent;
		this.parent = parent;
		this.id = id;
		this.isRead = isRead;
		this.archived = archived;
		this.recipients = recipients;
		this.date =  new Date(this.timeSent);
		this.seconds = length;
	}

	/**
	 * Fields not set here keep Java defaults: id 0, isOwn false, archived false, parent null and
	 * seconds null, so fillValues omits parent and length for such a message.
	 */
	public HootMessage(Context ctx, ReceivedMessage message) {

		this.senderNumber = message.getSenderPhoneNumber();
		this.audioUrl = message.getMessageUrl();
		// Converts the server's sent time to epoch milliseconds; date below is derived from this
		// same value.
		this.timeSent = message.getSentTime().getTime();
		this.recipients = message.getPhoneNumsOfOtherRecipients();
			
		this.isNew = true;
		this.isRead = false;
		
		// A sender who is no contact keeps an empty name, and the list shows the number instead.
		HootUser sender = ContactAccessor.getInstance().getContactByNumber(ctx, this.senderNumber);
		if (sender != null)
			this.senderName = sender.getName();
		this.date =  new Date(this.timeSent);
	}
	
	@Override
	public String toString() {
		// Uses Date.getHours and getMinutes in the device's time zone; minutes are not
		// zero-padded, so 9:05 prints as 9:5.
		return this.senderName + "|" + this.senderNumber + "|" + this.date.getHours() + ":" + this.date.getMinutes() ;
	}
	
	public long getId() {
		return id;
	}

	public void setId(long _id) {
		this.id = _id;
	}

	public String getSenderNumber() {
		return senderNumber;
	}

	public void setSenderNumber(String senderNumber) {
		this.senderNumber = senderNumber;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public boolean getIsOwn() {
		return isOwn;
	}

	public boolean getIsRead() {
		return isRead;
	}
	
	public void setIsOwn(boolean isOwn) {
		this.isOwn = isOwn;
	}
	
	public void setIsRead(boolean isRead) {
		this.isRead = isRead;
	}

	public long getTimeSent() {
		return timeSent;
	}

	public void setTimeSent(long timeSent) {
		// date is only derived in the constructors, so toString keeps showing the time given at
		// construction after this setter runs.
		this.timeSent = timeSent;
	}

	public HootMessage getParent() {
		return parent;
	}

	public void setParent(HootMessage parent) {
		this.parent = parent;
	}

	public void setIsNew(boolean b) {
		this.isNew = b;
	}
	
	public void setSeconds(Long sec) {
		this.seconds = sec;
	}
	
	public boolean getArchived() {

		return this.archived;
	}
	
	public void setArchived(boolean b) {
		this.archived = b;
	}
	
	public void setRecipients(String[] to) {
		this.recipients = to;
	}
	
	public String[] getRecipients() {
		return this.recipients;
	}

	public Long getSeconds() {
		
		return this.seconds;
	}
	
	
	/**
	 * Only keys that carry a value are put, so any column left out keeps its stored value on
	 * update or gets HootMessageProvider.insert's default on insert; the boolean flags and
	 * recipients are always written.
	 */
	public static ContentValues fillValues(Context ctx, HootMessage _msg) {

		ContentValues cv = new ContentValues();
		if (Helper.hasValue(_msg.audioUrl) )
			cv.put(HootMessage.Properties.audioUrl, _msg.audioUrl);
		if (Helper.hasValue(_msg.getSenderNumber()))
			cv.put(HootMessage.Properties.senderNumber, _msg.senderNumber);
		if (Helper.hasValue(_msg.getSenderName()))
			cv.put(HootMessage.Properties.senderName, _msg.senderName);
		cv.put(HootMessage.Properties.isNew, _msg.isNew);
		cv.put(HootMessage.Properties.isOwn, _msg.isOwn);
		cv.put(HootMessage.Properties.isRead, _msg.isRead);
		cv.put(HootMessage.Properties.archived, _msg.archived);
		
		// Example: seconds null or 0 puts no length key, and insert then stores length 0.
		if (_msg.getSeconds() != null && _msg.getSeconds() > 0)
			cv.put(HootMessage.Properties.length, _msg.seconds);
		if (_msg.parent != null)
			cv.put(HootMessage.Properties.parent, _msg.parent.id);
		// A timeSent of 0 or 1 is left out, so insert stamps the row with the current time
		// instead.
		if (_msg.timeSent > 1)
			cv.put(HootMessage.Properties.timeSent, _msg.timeSent);
		cv.put(HootMessage.Properties.recipients, Helper.recipientsAsString(_msg.recipients));

		return cv;
	}

	/**
	 * Opens SendActivity with category REPLY and the row id in extra message_id;
	 * FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity.
	 */
	public static void reply(Context ctx, long id){
		Logger.Debug("Reply to sender for message : " + id);
    	Intent reply = new Intent(ctx, SendActivity.class);
    	reply.addCategory("REPLY");
    	reply.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reply.putExtra("message_id", id);
        ctx.startActivity(reply);
	}
	
	/**
	 * Same as reply except for category REPLY_ALL, which is the only thing that tells SendActivity
	 * to answer every recipient rather than just the sender.
	 */
	public static void replyAll(Context ctx, long id){
		Logger.Debug("Reply-All to all recipients of message : " + id);
    	Intent replyAll = new Intent(ctx, SendActivity.class);
    	replyAll.addCategory("REPLY_ALL");
    	replyAll.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	replyAll.putExtra("message_id", id);
    	ctx.startActivity(replyAll);
	}

	public static void delete(Context ctx, long id){
		HootFactory.delete(ctx, id);
	}
}
