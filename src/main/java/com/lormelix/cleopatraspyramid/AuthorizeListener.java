/*
 * Forwards each outcome of a Facebook authorization dialog to the owning activity's callbacks.
 */
package com.lormelix.cleopatraspyramid;

import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

class AuthorizeListener implements Facebook.DialogListener {
	
	cleopatraspyramid activity;
	
	public AuthorizeListener(cleopatraspyramid _activity){
		activity = _activity;
	}

	@Override
	public void onComplete(Bundle values) {
		// The bundle of returned values is ignored here.
		activity.facebookLoggedIn();
	}

	@Override
	public void onCancel() {		
		activity.facebookCancelled();
	}

	@Override
	public void onError(DialogError e) {		
		activity.facebookError();
	}

	@Override
	public void onFacebookError(FacebookError e) {		
		// Both error kinds reach the same callback and the error detail is discarded.
		activity.facebookError();
	}

}
