/* Stand-in for the SuperRewards offer wall SDK (an ad service, not served here): see SuperRewardsImpl. */
package com.adknowledge.superrewards;

import android.app.Activity;

public interface SuperRewards {

	public void showOffers(Activity activity, String appKey, String uid, String country);
}
