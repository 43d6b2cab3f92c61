package com.mellario.pay.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.mellario.pay.PayResetReceiver;
import com.mellario.pay.ReportTask;

/** 支付界面：向计费服务下单，把结果发给支付监听，失败时上报错误 */
public class SkyPayActivity extends Activity {

	private static final String TAG = "SkyPayActivity";

	public static final String ACTION_PAY_RESET = "com.mellario.pay.ACTION_PAY_RESET";
	public static final String EXTRA_PRICE = "price";
	public static final String EXTRA_ORDER_INFO = "orderInfo";
	public static final String EXTRA_MESSENGER = "messenger";

	private static final int MSG_PAY_RESULT = 1000;
	private static final int PAY_STATUS_PENDING = 1;
	private static final int PAY_STATUS_FAILED = 101;
	private static final int PAY_STATUS_SUCCESS = 102;

	private PayInfo mPayInfo = new PayInfo();
	private PayResetReceiver mResetReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mPayInfo.setmOrderInfo(intent.getStringExtra(EXTRA_ORDER_INFO));
		mPayInfo.setmPayStatus(PAY_STATUS_PENDING);

		mResetReceiver = new PayResetReceiver(this, null);
		registerReceiver(mResetReceiver, new IntentFilter(ACTION_PAY_RESET));

		pay(intent.getIntExtra(EXTRA_PRICE, 0),
				(Messenger) intent.getParcelableExtra(EXTRA_MESSENGER));
	}

	private void pay(int price, Messenger messenger) {
		int errorCode = Billing.charge(mPayInfo.mOrderInfo, price);
		int payStatus = errorCode == 0 ? PAY_STATUS_SUCCESS : PAY_STATUS_FAILED;
		mPayInfo.setmPayStatus(payStatus);
		Log.d(TAG, "pay " + mPayInfo.mOrderInfo + " price:" + price + " status:" + payStatus);

		Message msg = Message.obtain();
		msg.what = MSG_PAY_RESULT;
		msg.obj = "msg_code=100&pay_status=" + payStatus + "&pay_price=" + price
				+ "&error_code=" + errorCode;
		try {
			messenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		if (errorCode != 0) {
			String url = System.getProperty("mellario.report.url",
					"http://pay.example:28472/pay/report?type=payError");
			new Thread(new ReportTask(this, url, errorCode, "pay failed",
					getPackageName())).start();
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mResetReceiver);
		super.onDestroy();
	}

	/** 待支付的状态 */
	public static PayInfo getPayInfo(SkyPayActivity activity) {
		return activity.mPayInfo;
	}

	/** 结束界面上待支付的订单 */
	public static void finishPay(SkyPayActivity activity) {
		activity.finish();
	}

	public static class PayInfo {
		int mPayStatus;
		String mOrderInfo;

		public void setmPayStatus(int payStatus) {
			mPayStatus = payStatus;
		}

		public void setmOrderInfo(String orderInfo) {
			mOrderInfo = orderInfo;
		}
	}
}
