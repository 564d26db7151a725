/* Stand-in for the Facebook Android SDK's error of the Graph (see Facebook.java); unchecked. */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
