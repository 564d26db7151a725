/* Stand-in for the Tapjoy SDK's log switch (an ad service, not served here). */
package com.tapjoy;

import android.util.Log;

public class TapjoyLog {

	static boolean logging;

	public static void enableLogging(boolean enable) {
		logging = enable;
	}

	static void i(String message) {
		if (logging) {
			Log.i("TapjoyConnect", message);
		}
	}
}
