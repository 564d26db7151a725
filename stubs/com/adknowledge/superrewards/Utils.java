/* Stand-in for the SuperRewards SDK's Utils (an ad service, not served here). */
package com.adknowledge.superrewards;

import android.content.Context;
import android.provider.Settings;

import java.util.Locale;

public class Utils {

	public static String getDeviceUID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getCountryCode() {
		return Locale.getDefault().getCountry();
	}
}
