/*
 * JSON body asking for a user's messages, with a flag for looking for unsent ones. userId is a
 * boxed Long and may be null, unlike the primitive flag, which defaults to false.
 */
package hoot.json.reqest;

import org.codehaus.jackson.annotate.JsonProperty;

public class GetMessagesRequest {

	@JsonProperty private String ver;
	@JsonProperty private Long userId;
	@JsonProperty private boolean lookForUnsent;

	/**
	 * Needed by Jackson to deserialize.
	 */
	@SuppressWarnings("unused")
	private GetMessagesRequest() {
	}

	public GetMessagesRequest(String ver, Long userId, boolean lookForUnsent) {
		this.ver = ver;
		this.userId = userId;
		this.lookForUnsent = lookForUnsent;
	}

	public Long getUserId() {
		return userId;
	}

	public boolean isLookForUnsent() {
		return lookForUnsent;
	}
}
