/*
 * Sends single requests to the store's billing service as raw Binder transactions and hands each
 * result to a PurchaseObserver through the observer's handler. checkBillingSupported binds to the
 * service. onServiceConnected then keeps the binder and asks CHECK_BILLING_SUPPORTED, and
 * restoreTransactions reuses the same binder. mService is the only shared state. While it is null,
 * sendRequest answers RESULT_BILLING_UNAVAILABLE without a transaction, so a request made before
 * the connection or after a disconnect fails at once.
 */
package com.lormelix.cleopatraspyramid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.lormelix.cleopatraspyramid.Consts.ResponseCode;

/**
 * Talks to the store's billing service (IMarketBillingService) and hands each answer to the observer.
 */
public class BillingService implements ServiceConnection {

	public static final Intent MARKET_BILLING = new Intent("com.android.vending.billing.MarketBillingService.BIND")
			.setPackage("com.android.vending");

	public static class RequestPurchase {
		public String mProductId;
	}

	public static class RestoreTransactions {
	}

	Context mContext;
	PurchaseObserver mObserver;
	IBinder mService;

	public BillingService(Context context, PurchaseObserver observer) {
		mContext = context;
		mObserver = observer;
	}

	public void checkBillingSupported() {
		// When binding is refused, the callback is run by hand with a null binder. sendRequest
		// then returns RESULT_BILLING_UNAVAILABLE, so the observer still hears false instead of
		// never hearing back.
		if (!mContext.bindService(MARKET_BILLING, this, Context.BIND_AUTO_CREATE)) {
			onServiceConnected(null, null);
		}
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = service;
		// Only RESULT_OK counts as supported. The flag is final so the posted Runnable can capture
		// it.
		final boolean supported = sendRequest("CHECK_BILLING_SUPPORTED") == ResponseCode.RESULT_OK;
		mObserver.mHandler.post(new Runnable() {
			public void run() {
				mObserver.onBillingSupported(supported);
			}
		});
	}

	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	public void restoreTransactions() {
		final ResponseCode responseCode = sendRequest("RESTORE_TRANSACTIONS");
		mObserver.mHandler.post(new Runnable() {
			public void run() {
				mObserver.onRestoreTransactionsResponse(new RestoreTransactions(), responseCode);
			}
		});
	}

	/**
	 * The Bundle travels as the interface's first transaction. The reply holds an exception
	 * marker, then a Bundle whose RESPONSE_CODE is an ordinal of Consts.ResponseCode; for example,
	 * 3 becomes RESULT_BILLING_UNAVAILABLE.
	 */
	ResponseCode sendRequest(String method) {
		if (mService == null) {
			return ResponseCode.RESULT_BILLING_UNAVAILABLE;
		}
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", mContext.getPackageName());
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("com.android.vending.billing.IMarketBillingService");
			data.writeBundle(request);
			mService.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
			// Rethrows any failure the service wrote into the reply, before the Bundle is read.
			reply.readException();
			return ResponseCode.valueOf(reply.readBundle().getInt("RESPONSE_CODE"));
		} catch (RemoteException e) {
			Log.v("Debug", "Billing service error " + e);
			return ResponseCode.RESULT_SERVICE_UNAVAILABLE;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}
}
