/*
 * Carries a new user's id and push service key. Jackson writes both private fields because of
 * their annotations, and the hidden no-argument constructor lets it rebuild the object when
 * reading JSON.
 */
package hoot.json.response;

import org.codehaus.jackson.annotate.JsonProperty;

public class CreateUserResponse implements JsonResponse {
	
	@JsonProperty private Long userId;
	@JsonProperty private String pushServiceKey;
	
	public CreateUserResponse(Long id, String pushServiceKey) {
		this.userId = id;
		this.pushServiceKey = pushServiceKey;
	}
	
	@SuppressWarnings("unused")
    private CreateUserResponse() {
	}
	
	public Long getUserId(){
		return userId;
	}

	public String getPushServiceKey() {
		return pushServiceKey;
	}

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Gives text such as "UserId : 567, PushServiceKey : pushserviceKey".
        sb.append("UserId : ").append(userId).append(", PushServiceKey : ").append(pushServiceKey);
        return sb.toString();
    }
}
