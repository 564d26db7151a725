/* Stand-in for the Facebook Android SDK's Util (see Facebook.java): parseJson only. */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {

	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			throw new FacebookError(json.getJSONObject("error").getString("message"));
		}
		return json;
	}
}
