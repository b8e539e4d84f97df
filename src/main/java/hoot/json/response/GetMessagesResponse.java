/*
 * Holds an array of received messages for JSON output and reading, and joins their text for
 * logging.
 */
package hoot.json.response;

import org.codehaus.jackson.annotate.JsonProperty;

public class GetMessagesResponse implements JsonResponse {
	
	@JsonProperty private ReceivedMessage[] messages;
	
	@SuppressWarnings("unused")
    private GetMessagesResponse(){}

	public GetMessagesResponse(ReceivedMessage[] messages) {
		this.messages = messages;
	}
	
	public ReceivedMessage[] getMessages() {
		return messages;
	}
	
	@Override
	public String toString(){
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for(ReceivedMessage msg: messages){
            // Each entry starts with its 1-based position and has no separator, e.g. "1sentTime:
            // ..." followed by "2sentTime: ...".
            sb.append(++i + msg.toString());
        }
        return sb.toString();
	}
}
