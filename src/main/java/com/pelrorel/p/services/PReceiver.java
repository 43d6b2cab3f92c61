package com.pelrorel.p.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelrorel.statistics.AlarmService;

public class PReceiver extends BroadcastReceiver {

	private static final String ACTION_PUSH = "com.pelrorel.push.services.PushReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Context appContext = context.getApplicationContext();
		String action = intent.getAction();

		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {// 重启后，会收到这条广播
			// 通知AlarmService 开始service后台输出了
			AlarmManager am = (AlarmManager) appContext
					.getSystemService(Context.ALARM_SERVICE);

			// 十分钟
			long interval = 10 * 60 * 1000L;

			// push
			Intent i = new Intent(appContext, AlarmService.class);
			i.setAction(ACTION_PUSH);
			PendingIntent operation = PendingIntent.getService(context, 0, i,
					PendingIntent.FLAG_UPDATE_CURRENT);
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, operation);

			// 心跳
			i = new Intent(appContext, AlarmService.class);
			i.setAction("com.pelrorel.statistics.ACTION_HEARTBEAT");// 心跳暗号
			operation = PendingIntent.getService(appContext, 0, i, 0);
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, operation);
		}
	}
}
