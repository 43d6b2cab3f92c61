package com.mellario.pay.sdk;

import android.util.Log;

/**
 * Stand-in for the carrier billing service that charges an order; the real
 * service is not rebuilt here. It takes no payment: every charge ends unpaid.
 */
public class Billing {

	private static final String TAG = "Billing";

	public static final int ERROR_UNPAID = 401;

	/** The answer to every charge: an error code, 0 for paid. Only tests change it. */
	static int sAnswer = ERROR_UNPAID;

	public static int charge(String orderInfo, int price) {
		Log.d(TAG, "charge " + orderInfo + " price:" + price + " answer:" + sAnswer);
		return sAnswer;
	}
}
