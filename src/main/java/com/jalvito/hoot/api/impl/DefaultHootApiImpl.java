/*
 * HTTP backend that posts JSON to a fixed local server through one Apache HttpClient, set up for
 * browser-compatible cookies sent in a single header. processRequest is the common path: it builds
 * the URL, attaches an optional body, requires status 200, hands the body stream to a
 * ResponseParsingDelegator and then releases the entity.
 */
package com.jalvito.hoot.api.impl;

import com.jalvito.hoot.api.IHoot;
import com.jalvito.hoot.helper.Helper;
import com.jalvito.hoot.logger.Logger;
import com.jalvito.hoot.model.HootMessage;
import com.jalvito.hoot.model.HootUser;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.cookie.params.CookieSpecPNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.map.ObjectMapper;

public class DefaultHootApiImpl implements IHoot {

	private static final String SERVER_URL = "http://localhost:8888/";

	private final static ObjectMapper mapper = new ObjectMapper();

	/**
	 * One client per instance, reused for each request, so cookies it receives carry over between
	 * calls.
	 */
	protected HttpClient client = new DefaultHttpClient();

	public DefaultHootApiImpl() {
		client.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
		client.getParams().setBooleanParameter(CookieSpecPNames.SINGLE_COOKIE_HEADER, true);
	}
	
	public HootUser createUser(String number, String serviceKey) {
		return null;
	}

	public void sendMessage(HootMessage msg) {
	}

	protected <T> T processRequest(String uri, StringEntity se, ResponseParsingDelegator<T> delegator) throws Exception {
		// uri is appended directly to SERVER_URL, so it should not start with a slash; "x" gives
		// SERVER_URL plus "x".
		StringBuffer urlBuffer = new StringBuffer(SERVER_URL)
			.append(uri);

		Logger.Debug("Request to " + urlBuffer.toString());
		HttpPost post = new HttpPost(urlBuffer.toString());
		post.setHeader("Accept", "application/json");
		post.setHeader("Content-type", "application/json");
		HttpResponse response = null;

		try {
			if (se != null) {
				Logger.Debug("Parameters for request: " + se.toString());
				post.setEntity(se);
			}
			response = client.execute(post);
			Logger.Debug("Response Recieved...");
			validateHttpResponseIsOk(response);

			// The delegator must read the stream here, because the finally block consumes it right
			// after.
			return delegator.parseResponse(response.getEntity().getContent());
		} catch (Exception e) {
			// Every failure, including the non-200 error from validateHttpResponseIsOk and parser
			// errors, is rethrown through Helper.runtimeException.
			throw Helper.runtimeException(e);
		} finally {
			// Runs after success or failure so the entity is released; an error here replaces any
			// exception already being thrown.
			try {
				if (response != null && response.getEntity() != null)
					response.getEntity().consumeContent();
			} catch (Exception ie) {
				throw new RuntimeException(ie);
			}
		}
	}

	private void validateHttpResponseIsOk(HttpResponse response) {

		StatusLine status = response.getStatusLine();

		// A missing status line counts as success. Any code other than 200 throws, so 201 or 204
		// also fail.
		if (status != null) {

			Logger.Debug("Response StatusCode: " + status.getStatusCode() + " Reason Phrase: " + status.getReasonPhrase());

			if (status.getStatusCode() != HttpStatus.SC_OK) {
				throw new RuntimeException("HttpResponse Status was :" + status.getStatusCode() + ", reason: " + status.getReasonPhrase());
			}
		}
	}

	public ArrayList<HootMessage> getLatestMessages() {
		return null;
	}

}
