/*
 * Base class for whatever receives billing results. BillingService posts its calls through
 * mHandler, so subclass callbacks run on the handler's thread, not the binder's. Subclasses supply
 * all four callbacks, and ResponseCode values arrive already decoded from the reply.
 */
package com.lormelix.cleopatraspyramid;

import android.app.Activity;
import android.os.Handler;

import com.lormelix.cleopatraspyramid.BillingService.RequestPurchase;
import com.lormelix.cleopatraspyramid.BillingService.RestoreTransactions;
import com.lormelix.cleopatraspyramid.Consts.PurchaseState;
import com.lormelix.cleopatraspyramid.Consts.ResponseCode;

/**
 * Gets the answers of the store's billing service; BillingService runs each callback on the handler.
 */
public abstract class PurchaseObserver {

	/**
	 * Set once by the constructor. BillingService posts every callback it makes through this
	 * handler.
	 */
	Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);
}
