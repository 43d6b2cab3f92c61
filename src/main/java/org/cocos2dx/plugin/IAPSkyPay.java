package org.cocos2dx.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Messenger;
import android.util.Log;

import com.mellario.pay.sdk.SkyPayActivity;

import java.util.Hashtable;

/** 支付插件：引擎用Context创建，支付结果经IAPListener交给游戏 */
public class IAPSkyPay {

	protected static String TAG = "IAPSkyPay";

	private static IAPListener sListener;
	private Context mContext;

	public IAPSkyPay(Context context) {
		mContext = context;
		sListener = new IAPListener();
	}

	/** 换成引擎原生部分的监听 */
	public void setListener(IAPListener listener) {
		sListener = listener;
	}

	/** productInfo: price(分), orderInfo */
	public void payForProduct(Hashtable<String, String> productInfo) {
		Log.d(TAG, "payForProduct " + productInfo);
		Intent intent = new Intent(mContext, SkyPayActivity.class);
		intent.putExtra(SkyPayActivity.EXTRA_PRICE,
				Integer.parseInt(productInfo.get("price")));
		intent.putExtra(SkyPayActivity.EXTRA_ORDER_INFO, productInfo.get("orderInfo"));
		intent.putExtra(SkyPayActivity.EXTRA_MESSENGER, new Messenger(sListener));
		mContext.startActivity(intent);
	}

	public static void payResult(int ret, String msg) {
		Log.d(TAG, "payResult ret:" + ret + " msg:" + msg);
		sListener.nativePayResultToCPP(ret);
	}
}
