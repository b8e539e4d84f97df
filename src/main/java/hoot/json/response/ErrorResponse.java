/*
 * Wraps one error message, which Jackson writes under the key "msg" and can read back through the
 * private constructor.
 */
package hoot.json.response;

import org.codehaus.jackson.annotate.JsonProperty;

public class ErrorResponse implements JsonResponse {
	
	@JsonProperty private String msg;
	
	public ErrorResponse(String errorMsg) {
		msg = errorMsg;
	}
	
	@SuppressWarnings("unused")
    private ErrorResponse() {
	}
	
	public String getMsg() {
		return msg;
	}
}
