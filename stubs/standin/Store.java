/*
 * Stand-in for the app store's billing service (a host that is not here), bound like the store's
 * IMarketBillingService. It answers unpaid: billing is supported, a restore is answered RESULT_OK with
 * no purchases, and any other request (a purchase) is refused with RESULT_ERROR.
 */
package standin;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

public class Store extends Binder {

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
		data.enforceInterface("com.android.vending.billing.IMarketBillingService");
		String request = data.readBundle().getString("BILLING_REQUEST");
		Bundle response = new Bundle();
		boolean answered = request.equals("CHECK_BILLING_SUPPORTED") || request.equals("RESTORE_TRANSACTIONS");
		response.putInt("RESPONSE_CODE", answered ? 0 : 6);
		reply.writeNoException();
		reply.writeBundle(response);
		return true;
	}
}
