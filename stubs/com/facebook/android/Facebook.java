/*
 * Stand-in for the Facebook Android SDK (a sign-in service that cannot be reached here), with only the
 * members the game calls. Login signs in as the graph's "me" user (a test's own call may set loginAnswer
 * to "cancel" or "error"); requests are answered from a small in-memory graph of users, their friends
 * and the feed items posted, which the start loads from its input and a test fills itself.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

	public interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}

	public static String me;
	public static String loginAnswer = "complete";
	public static HashMap<String, String> names = new HashMap<String, String>();
	public static HashMap<String, ArrayList<String>> friends = new HashMap<String, ArrayList<String>>();
	public static ArrayList<Bundle> feed = new ArrayList<Bundle>();

	String session;

	public Facebook(String appId) {
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		if (loginAnswer.equals("cancel")) {
			listener.onCancel();
		} else if (loginAnswer.equals("error") || me == null) {
			listener.onFacebookError(new FacebookError("login failed"));
		} else {
			session = me;
			listener.onComplete(new Bundle());
		}
	}

	public boolean isSessionValid() {
		return session != null;
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		// authorize() answers at once here, so no dialog result ever comes back
	}

	public String request(String path) throws MalformedURLException, IOException {
		return request(path, new Bundle(), "GET");
	}

	/**
	 * Answered from the static in-memory graph with no network call, unlike the SDK, which sends
	 * the request to the Graph API over HTTP.
	 */
	public String request(String path, Bundle params, String method) throws MalformedURLException, IOException {
		String[] parts = path.replaceFirst("^/", "").split("/");
		String uid = parts[0].equals("me") ? session : parts[0];
		try {
			if (names.containsKey(uid)) {
				if (parts.length == 1) {
					return user(uid).toString();
				}
				if (parts[1].equals("friends")) {
					JSONArray data = new JSONArray();
					for (String friend : friends.getOrDefault(uid, new ArrayList<String>())) {
						data.put(user(friend));
					}
					return new JSONObject().put("data", data).toString();
				}
				if (parts[1].equals("feed") && method.equals("POST")) {
					params.putString("from", uid);
					feed.add(params);
					return new JSONObject().put("id", uid + "_" + feed.size()).toString();
				}
			}
			return new JSONObject().put("error", new JSONObject().put("type", "GraphMethodException")
					.put("message", "Unsupported " + method + " request: " + path)).toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	static JSONObject user(String uid) throws JSONException {
		return new JSONObject().put("id", uid).put("name", names.get(uid));
	}
}
