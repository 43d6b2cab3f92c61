/*
 * Broadcast receiver tied to one SkyPayActivity: on any intent it resets that activity's pay info
 * to status 0 with null order info, then passes the activity to finishPay.
 */
package com.mellario.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mellario.pay.sdk.SkyPayActivity;

public class PayResetReceiver extends BroadcastReceiver {
    final SkyPayActivity activity;

    private PayResetReceiver(SkyPayActivity activity) {
        this.activity = activity;
    }

    /**
     * The second argument is ignored; this constructor only forwards the activity to the private
     * one.
     */
    public PayResetReceiver(SkyPayActivity activity, PayResetReceiver unused) {
        this(activity);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Clear the pending payment state
        SkyPayActivity.getPayInfo(activity).setmPayStatus(0);
        SkyPayActivity.getPayInfo(activity).setmOrderInfo(null);
        SkyPayActivity.finishPay(activity);
    }
}
