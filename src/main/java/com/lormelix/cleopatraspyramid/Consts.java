package com.lormelix.cleopatraspyramid;

/**
 * Codes of the store's in-app billing API, in the order the store numbers them.
 */
public class Consts {

	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * This maps a code to a constant by position, so reordering the constants changes every
		 * mapping. An index outside 0..6 throws ArrayIndexOutOfBoundsException.
		 */
		public static ResponseCode valueOf(int index) {
			return ResponseCode.values()[index];
		}
	}

	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED
	}
}
