package com.mellario.pay;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/** 以GET请求发送上报 */
public class PayReporter {

	private static final String TAG = "PayReporter";
	private final Context mContext;

	public PayReporter(Context context) {
		mContext = context;
	}

	public void report(String url) {
		HttpURLConnection conn = null;
		try {
			// 参数里可能有空格和中文，先编码
			URL u = new URL(url);
			u = new URL(new URI(u.getProtocol(), null, u.getHost(), u.getPort(),
					u.getPath(), u.getQuery(), null).toASCIIString());
			conn = (HttpURLConnection) u.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			Log.d(TAG, mContext.getPackageName() + " report " + u + " code:" + conn.getResponseCode());
		} catch (IOException ex) {
			Log.d(TAG, "report failed:" + ex);
		} catch (java.net.URISyntaxException ex) {
			Log.d(TAG, "report failed:" + ex);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
