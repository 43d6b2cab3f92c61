package com.pelrorel.p.openapi;

import android.content.Context;
import android.util.Log;

import com.pelrorel.statistics.AlarmService;

/** 应用启动时开启推送，和PReceiver开机后做的一样 */
public class PInitializer {

	private static final String TAG = "PInitializer";
	private Context mContext;

	public PInitializer(Context context) {
		mContext = context.getApplicationContext();
	}

	public void initialize() {
		Log.d(TAG, "initialize push");
		// 十分钟后查询推送
		AlarmService.scheduleAlarm(mContext, 10 * 60 * 1000L,
				AlarmService.ACTION_PUSH);
	}
}
