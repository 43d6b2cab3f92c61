package com.pelrorel.statistics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.pelrorel.p.services.PService;

import org.json.JSONException;
import org.json.JSONObject;

/** 定时任务：会话过期上报、心跳、查询推送 */
public class AlarmService extends Service {

	private static final String TAG = "AlarmService";

	public static final String ACTION_SESSION_EXPIRED = "com.yyg.mine.APPLICATION_SESSION_EXPIRED";
	public static final String ACTION_HEARTBEAT = "com.pelrorel.statistics.ACTION_HEARTBEAT";
	public static final String ACTION_PUSH = "com.pelrorel.push.services.PushReceiver";

	private static final String[] PUSH_EXTRAS = { "pushType", "downloadLink",
			"iconLink", "title", "advice" };

	public static void scheduleAlarm(Context context, long delayMillis, String action) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis,
				getOperation(context, action));
	}

	public static void cancelAlarm(Context context, String action) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(getOperation(context, action));
	}

	private static PendingIntent getOperation(Context context, String action) {
		Intent intent = new Intent(context, AlarmService.class);
		intent.setAction(action);
		return PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		Log.d(TAG, "onStartCommand action:" + action);
		if (ACTION_SESSION_EXPIRED.equals(action)) {
			if (MineAgent.isSessionExpired(this)) {
				MineAgent.onSessionExpired(this);
			}
		} else if (ACTION_HEARTBEAT.equals(action)) {
			MineAgent.sendHeartbeat(this);
		} else if (ACTION_PUSH.equals(action)) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					requestPush();
				}
			}).start();
		}
		return START_NOT_STICKY;
	}

	/** 向推送服务器查询推送消息，有消息则启动PService下载 */
	private void requestPush() {
		String url = System.getProperty("pelrorel.push.url",
				"http://report.example:28472/mine-server/push");
		String res = HttpCaller.doPost(url, getPackageName().getBytes());
		Log.d(TAG, "push result:" + res);
		if (!TextUtils.isEmpty(res)) {
			try {
				JSONObject message = new JSONObject(res);
				Intent intent = new Intent(this, PService.class);
				for (String name : PUSH_EXTRAS) {
					intent.putExtra(name, message.optString(name));
				}
				startService(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		stopSelf();
	}
}
