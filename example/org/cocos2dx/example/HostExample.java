package org.cocos2dx.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.cocos2dx.plugin.IAPListener;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import stub.StubServer;

/**
 * Stands in for the cocos2d-x engine, which is not here: under Robolectric it creates the game's
 * Activity, loads the plug-ins by class name as the engine does, calls them, and plays the game's
 * native side (IAPListener.nativePayResultToCPP). Android's part (alarms, services) is played by
 * the helpers below. Run: mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	@Test
	public void run() throws Exception {
		final StubServer stub = startStub();
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// the phone's SIM, which the report's head carries
		TelephonyManager phone = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setSubscriberId("460001234567890");
		shadowOf(phone).setDeviceId("867530901234567");
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");

		// 统计插件
		Object analytics = loadPlugin("org.cocos2dx.plugin.AnalyticsMine", game);
		call(analytics, "onAppStartEvent");
		call(analytics, "setDebugMode", true);
		call(analytics, "setChannel", "example");
		call(analytics, "setSessionContinueMillis", 30000);
		call(analytics, "startSession", "devkey");
		call(analytics, "logEvent", "start_game");
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("level", "3");
		call(analytics, "logEvent", "enter_level", params);
		call(analytics, "logTimedEventBegin", "loading");
		call(analytics, "logTimedEventEnd", "loading");
		callJson(analytics, "logEventWithLabel", "{Param1:'shop', Param2:'open'}");
		callJson(analytics, "logEventWithDurationLabel", "{Param1:'fight', Param2:1200, Param3:'boss'}");
		callJson(analytics, "logEventWithDurationParams", "{Param1:'race', Param2:800, Param3:{car:'red'}}");
		callJson(analytics, "logEventWithDuration", "{Param1:'menu', Param2:300}");
		callJson(analytics, "logTimedEventWithLabelBegin", "{Param1:'video', Param2:'ad'}");
		callJson(analytics, "logTimedEventWithLabelEnd", "{Param1:'video', Param2:'ad'}");
		callJson(analytics, "logTimedKVEventBegin", "{Param1:'quest', Param2:'won', Param3:{result:'playing'}}");
		callJson(analytics, "logTimedKVEventEnd", "{Param1:'quest', Param2:'won'}");
		call(analytics, "getPluginVersion");
		call(analytics, "onAppExitEvent");
		call(analytics, "stopSession");
		fireAlarm("com.yyg.mine.APPLICATION_SESSION_EXPIRED");
		await("the report", () -> !stub.getReports().isEmpty());
		System.out.println("report server got: " + stub.getReports().get(0).getJSONArray("evt").length() + " events");

		// 推送下载
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		stub.putFile("game.apk", new byte[64 * 1024]);
		stub.putPush("{pushType:'downloadMode', downloadLink:'" + stub.url("/files/game.apk")
				+ "', iconLink:'" + stub.url("/files/icon.png") + "', title:'New game', advice:'1'}");
		fireAlarm("com.pelrorel.push.services.PushReceiver");
		await("PService to start", () -> shadowOf(application()).peekNextStartedService() != null);
		runNextService();
		await("the download", () -> downloadNotification() != null && Intent.ACTION_VIEW.equals(
				shadowOf(downloadNotification().contentIntent).getSavedIntent().getAction()));
		System.out.println("notification: " + downloadNotification().tickerText + ", opens "
				+ shadowOf(downloadNotification().contentIntent).getSavedIntent());

		// 支付插件，游戏的原生部分收到结果
		Object iap = loadPlugin("org.cocos2dx.plugin.IAPSkyPay", game);
		final int[] result = { -1 };
		call(iap, "setListener", new IAPListener() {
			@Override
			public void nativePayResultToCPP(int ret) {
				System.out.println("game native side got pay result " + ret);
				result[0] = ret;
			}
		});
		Hashtable<String, String> product = new Hashtable<String, String>();
		product.put("price", "600");
		product.put("orderInfo", "order-1");
		call(iap, "payForProduct", product);
		Robolectric.buildActivity(Class.forName("com.mellario.pay.sdk.SkyPayActivity").asSubclass(Activity.class),
				shadowOf(game).getNextStartedActivity()).setup();
		shadowOf(Looper.getMainLooper()).idle();
		await("the pay error report", () -> !stub.getPayReports().isEmpty());
		System.out.println("pay result " + result[0] + ", pay report: " + stub.getPayReports().get(0));
		stub.stop();
	}

	/** Starts the stub servers and points the SDK's addresses at them. */
	public static StubServer startStub() throws Exception {
		StubServer stub = StubServer.start(0);
		System.setProperty("mine.report.url", stub.url("/mine-server/report"));
		System.setProperty("pelrorel.push.url", stub.url("/mine-server/push"));
		System.setProperty("mellario.report.url", stub.url("/pay/report?type=payError"));
		return stub;
	}

	public static Object loadPlugin(String className, Context context) throws Exception {
		Object plugin = Class.forName(className).getConstructor(Context.class).newInstance(context);
		System.out.println("loaded " + className);
		return plugin;
	}

	/** Calls a plug-in's public method as the engine does, by name. */
	public static Object call(Object plugin, String name, Object... args) throws Exception {
		for (Method method : plugin.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				Object ret = method.invoke(plugin, args);
				System.out.println(name + " -> " + ret);
				return ret;
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Calls a plug-in's protected JSONObject method by reflection, as the engine does. */
	public static void callJson(Object plugin, String name, String json) throws Exception {
		Method method = plugin.getClass().getDeclaredMethod(name, JSONObject.class);
		method.setAccessible(true);
		method.invoke(plugin, new JSONObject(json));
		System.out.println(name + " " + json);
	}

	/** Android's part: fires the alarm set for this action and runs the service it starts. */
	public static Service fireAlarm(String action) {
		AlarmManager am = (AlarmManager) application().getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				shadowOf(am).fireAlarm(alarm);
				System.out.println("alarm fired: " + action);
				return runNextService();
			}
		}
		throw new AssertionError("no alarm for " + action);
	}

	/** Android's part: creates and starts the service that was last asked for. */
	public static Service runNextService() {
		Intent intent = shadowOf(application()).getNextStartedService();
		try {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Service.class);
			return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public static Notification downloadNotification() {
		NotificationManager nm = (NotificationManager) application()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(0x002);
	}

	/** Waits up to 20 s for a background thread's work, idling the main looper. */
	public static void await(String what, Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	public static Application application() {
		return RuntimeEnvironment.getApplication();
	}
}
