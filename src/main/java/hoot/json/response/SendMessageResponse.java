/*
 * Reports a sent message's id together with a set of phone numbers, turned into an array for JSON
 * output. The private constructor lets Jackson read it back.
 */
package hoot.json.response;

import java.util.Arrays;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonProperty;

public class SendMessageResponse implements JsonResponse {

	public SendMessageResponse(String msgId, Set<String> set){
		this.messageId = msgId;
		phNumsNotInSystem = new String[set.size()];
		// toArray fills the pre-sized array in the set's iteration order, so the element order
		// depends on the Set implementation.
		phNumsNotInSystem = set.toArray(phNumsNotInSystem);
	}
	
	@JsonProperty private String messageId;
	@JsonProperty private String[] phNumsNotInSystem;
	
	@SuppressWarnings("unused")
	private SendMessageResponse(){}
	
	public String getMessageId() {
		return messageId;
	}

	public String[] getPhNumsNotInSystem() {
		return phNumsNotInSystem;
	}
	
	@Override
	public String toString(){
		return "MessageId : " + messageId + "PhNumbers not in our db: " + Arrays.toString(phNumsNotInSystem);
	}
}
