/*
 * Posts JSON bodies through one static HttpClient shared by every call and raises an exception for
 * any response that is not 200. The static block sets the cookie settings once, and they apply to
 * every request made through the client.
 */
package com.jalvito.hoot.helper;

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
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class HttpUtils {

	/**
	 * Cookies use the browser-compatible policy and are merged into a single Cookie header.
	 */
	protected static HttpClient client = new DefaultHttpClient();
	
	static {		
		client.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
		client.getParams().setBooleanParameter(CookieSpecPNames.SINGLE_COOKIE_HEADER, true);
	}

	public static HttpResponse processJsonRequest(String baseUrl,String urlPart,String json) throws Exception {
		// The URL is plain concatenation with no separator added, so either baseUrl or urlPart
		// must supply the slash between them.
		HttpPost post = new HttpPost(baseUrl + urlPart);

		// The body is sent as UTF-8 and labelled application/json.
		post.setEntity(new StringEntity(json, "UTF-8"));
		post.setHeader(new BasicHeader("Content-Type", "application/json"));

		HttpResponse response = client.execute(post);
		validateHttpResponseIsOk(response);
		// On success the entity is left unread, so the caller reads the body of the returned
		// response.
		return response;
	}
	
	

	private static void validateHttpResponseIsOk(HttpResponse response) {
		StatusLine status = response.getStatusLine();

		// Any status other than 200 throws, including other 2xx codes, after reading the body so
		// the shared client's connection is free again. A missing status line passes.
		if(status != null && status.getStatusCode() != HttpStatus.SC_OK)
		{
			EntityUtils.consumeQuietly(response.getEntity());
			throw new RuntimeException("HttpResponse Status was :" + status.getStatusCode() + ", reason: " + status.getReasonPhrase());
		} 
	}
}
