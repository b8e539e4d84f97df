/*
 * Reads a whole response stream into a string and parses it with org.json into a HootUser, taking
 * userId as the number and pushServiceKey as the push key.
 */
package com.jalvito.hoot.api.json;

import com.jalvito.hoot.logger.Logger;
import com.jalvito.hoot.model.HootUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponseParser {
	
	public HootUser parseCreateUserResponse(InputStream in) {
		String json = convertStreamToString(in);
		
		HootUser h = null;
		try {
			JSONObject responseJSON = new JSONObject(json);
			
			String number = responseJSON.getString("userId");
			String key = responseJSON.getString("pushServiceKey");
			
			h = new HootUser();
			h.setNumber(number);
			h.setPushKey(key);
		} catch (JSONException e) {
			Logger.Error("Error parsing JSON: " + e.getMessage());
			e.printStackTrace();
		}
		return h;
	}
	
	private static String convertStreamToString(InputStream is) {
    	// Decodes with the platform default charset.
    	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    	StringBuilder sb = new StringBuilder();
    	String line = null;
    	try {
    		// readLine strips line endings, so "\n" is added back after each line. A read error
    		// keeps the text read so far, and the stream is closed in finally either way.
    		while ((line = reader.readLine()) != null) {
    			sb.append(line + "\n");
    		}
    	} catch (IOException e) {
    		e.printStackTrace();
    	} finally {
    		try {
    			is.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	return sb.toString();
    }


}
