/*
 * JSON body for a sent message: sender id, audio URL, send time, recipient list and length in
 * seconds. The constructor fills each annotated field once, and nothing here changes them
 * afterwards.
 */
package hoot.json.reqest;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonProperty;

public class SendMessageRequest {

	@JsonProperty private Long senderId;
	@JsonProperty private String messageUrl;
	/**
	 * Jackson writes a Date as epoch milliseconds by default.
	 */
	@JsonProperty private Date sentTime;
	@JsonProperty private String[] recipients;
	@JsonProperty private Long seconds;

	/**
	 * Needed by Jackson to deserialize.
	 */
	@SuppressWarnings("unused")
	private SendMessageRequest() {
	}

	public SendMessageRequest(Long senderId, String messageUrl, Date sentTime,
			String[] recipients, Long seconds) {
		this.senderId = senderId;
		this.messageUrl = messageUrl;
		this.sentTime = sentTime;
		this.recipients = recipients;
		this.seconds = seconds;
	}

	public Long getSenderId() {
		return senderId;
	}

	public String getMessageUrl() {
		return messageUrl;
	}

	public Date getSentTime() {
		return sentTime;
	}

	/**
	 * Returns the field's array itself, so a caller's changes to it show in the request.
	 */
	public String[] getRecipients() {
		return recipients;
	}

	public Long getSeconds() {
		return seconds;
	}
}
