/*
 * Generic envelope holding either a typed result or an ErrorResponse. The public constructors set
 * the isError flag to match, so callers check isError before choosing which getter to use.
 */
package hoot.json.response;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class Response<T extends JsonResponse> implements JsonResponse {

	@JsonProperty private T response;
	@JsonProperty private ErrorResponse errorResponse;
	@JsonProperty("isError") private boolean isError;
	
	public Response(T rsp) {
		this(rsp, null, false);
	}
	
	public Response(ErrorResponse err) {
		this(null, err, true);
	}
	
	/**
	 * Shared by the public constructors so that the payload and the flag are always set together.
	 */
	private Response(T rsp, ErrorResponse err, boolean isErr) {
		response = rsp;
		errorResponse = err;
		isError = isErr;
	}
	
	@SuppressWarnings("unused")
    private Response(){}
	
	public T getResponse() {
		return response;
	}
	public ErrorResponse getErrorResponse() {
		return errorResponse;
	}
	
	@JsonIgnore
	public boolean isError() {
		return isError;
	}
}
