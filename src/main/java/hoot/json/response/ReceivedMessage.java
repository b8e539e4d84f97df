/*
 * Describes one message delivered to a user: sender, other recipients, send time, message URL and
 * a seconds value. All of these are written to and read from JSON through annotated private
 * fields.
 */
package hoot.json.response;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonProperty;

public class ReceivedMessage implements JsonResponse {

	@JsonProperty private String senderPhoneNumber;
	@JsonProperty private String[] phoneNumsOfOtherRecipients;
	@JsonProperty private Date sentTime;
	@JsonProperty private String messageUrl;
	@JsonProperty private Long seconds;
	
	@SuppressWarnings("unused")
    private ReceivedMessage(){}
	
	public ReceivedMessage(String senderPhoneNumber,
			String[] phoneNumsOfOtherRecipients, Date sentTime,
			String messageUrl, Long seconds) {
		super();
		this.senderPhoneNumber = senderPhoneNumber;
		// The caller's array is stored as is, so later changes to it show through this object and
		// its getter.
		this.phoneNumsOfOtherRecipients = phoneNumsOfOtherRecipients;
		this.sentTime = sentTime;
		this.messageUrl = messageUrl;
		this.seconds = seconds;
	}
	public String getSenderPhoneNumber() {
		return senderPhoneNumber;
	}
	public String[] getPhoneNumsOfOtherRecipients() {
		return phoneNumsOfOtherRecipients;
	}
	public Date getSentTime() {
		return sentTime;
	}
	public String getMessageUrl() {
		return messageUrl;
	}
	public Long getSeconds() {
		return seconds;
	}
	
	@Override
	public String toString(){
        StringBuilder sb = new StringBuilder();
        // Only the time, seconds and sender appear; the recipients and URL are left out of this
        // text.
        sb.append("sentTime: ").append(sentTime).append(" seconds: ")
          .append(seconds).append(" sender: ").append(senderPhoneNumber);
        return sb.toString();
	}
}
