/* Stand-in for the Tapjoy SDK's connection (an ad service, not served here): one connection per app (its application context). */
package com.tapjoy;

import android.content.Context;

public class TapjoyConnect {

	static TapjoyConnect instance;
	Context context;

	public static TapjoyConnect getTapjoyConnectInstance(Context context) {
		if (instance == null || instance.context != context) {
			instance = new TapjoyConnect();
			instance.context = context;
			TapjoyLog.i("connected " + context.getPackageName());
		}
		return instance;
	}

	public void finalize() {
		if (instance == this) {
			instance = null;
			TapjoyLog.i("disconnected");
		}
	}
}
