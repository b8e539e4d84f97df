/*
 * Carries the sign-up fields sent to the server as JSON. Every private field is annotated, so
 * Jackson reads and writes it without setters. Getters exist only for the push key, phone number
 * and user name.
 */
package hoot.json.reqest;

import org.codehaus.jackson.annotate.JsonProperty;

public class CreateUserRequest {

	@JsonProperty private String ver;
	@JsonProperty private String pushServiceKey;
	@JsonProperty private String phoneNumber;
	@JsonProperty private String userName;
	@JsonProperty private String platform;
	@JsonProperty private String platformVersion;

	/**
	 * Needed by Jackson to deserialize.
	 */
	@SuppressWarnings("unused")
	private CreateUserRequest() {
	}

	/**
	 * Stores every value as given; none is checked for null.
	 */
	public CreateUserRequest(String ver, String pushServiceKey, String phoneNumber,
			String userName, String platform, String platformVersion) {
		this.ver = ver;
		this.pushServiceKey = pushServiceKey;
		this.phoneNumber = phoneNumber;
		this.userName = userName;
		this.platform = platform;
		this.platformVersion = platformVersion;
	}

	public String getPushServiceKey() {
		return pushServiceKey;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getUserName() {
		return userName;
	}
}
