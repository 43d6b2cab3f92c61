package com.pelrorel.statistics;

import static org.cocos2dx.example.HostExample.await;
import static org.cocos2dx.example.HostExample.fireAlarm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelrorel.statistics.json.StatisticUtils;
import com.sun.net.httpserver.HttpServer;

import org.cocos2dx.example.HostExample;
import org.cocos2dx.plugin.AnalyticsMine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	private StubServer stub;
	private Activity game;
	private AnalyticsMine analytics;

	@Before
	public void setUp() throws Exception {
		restartProcess();
		stub = HostExample.startStub();
		game = Robolectric.buildActivity(Activity.class).setup().get();
		analytics = new AnalyticsMine(game);
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	@Test
	public void expiredSessionPostsEventsAndClearsCache() throws Exception {
		analytics.onAppStartEvent();
		analytics.startSession("key");
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("level", "3");
		analytics.logEvent("enter_level", params);
		for (int i = 0; i < 2; i++) {
			analytics.logTimedEventBegin("loading");
			analytics.logTimedEventEnd("loading");
		}
		analytics.onAppExitEvent();
		expireSession();
		JSONObject report = stub.getReports().get(0);
		assertEquals("org.cocos2dx.plugin", report.getJSONObject("head").getString("pkg"));
		JSONObject event = findEvent(report, "enter_level");
		assertEquals("3", event.getString("level"));
		assertEquals(2, Collections.frequency(ids(report), "loading")); // each timed event once
		assertTrue(ids(report).containsAll(Arrays.asList("application", "app_interval")));
		await("the cache to be cleared", () -> !cache().contains("enter_level"));
	}

	@Test
	public void resumedSessionDoesNotExpire() throws Exception {
		analytics.startSession("key");
		analytics.stopSession();
		analytics.startSession("key");
		AlarmManager am = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
		assertEquals(1, shadowOf(am).getScheduledAlarms().size()); // the push alarm alone

		Intent expired = new Intent(game, AlarmService.class)
				.setAction("com.yyg.mine.APPLICATION_SESSION_EXPIRED");
		Robolectric.buildService(AlarmService.class, expired).create().startCommand(0, 1);
		assertEquals(1, shadowOf(am).getScheduledAlarms().size()); // no heartbeat
	}

	@Test
	public void cachedEventsAreReadBackAfterRestart() throws Exception {
		analytics.logEvent("before_restart");
		await("the cache", () -> cache().contains("before_restart"));

		restartProcess();
		analytics = new AnalyticsMine(game);
		analytics.startSession("key");
		expireSession();
		assertTrue(ids(stub.getReports().get(0)).contains("before_restart"));
	}

	@Test
	public void brokenCacheStillStarts() throws Exception {
		FileOutputStream out = new FileOutputStream(cacheFile());
		out.write("{\"evt\":[{\"id\":\"broken".getBytes("UTF-8"));
		out.close();

		restartProcess();
		analytics = new AnalyticsMine(game);
		analytics.logEvent("after_broken");
		expireSession();
		assertEquals(2, ids(stub.getReports().get(0)).size()); // after_broken, application
	}

	@Test
	public void failedPostKeepsEventsForTheHeartbeat() throws Exception {
		System.setProperty("mine.report.url", stub.url("/missing"));
		analytics.logEvent("kept");
		analytics.stopSession();
		fireAlarm("com.yyg.mine.APPLICATION_SESSION_EXPIRED");
		await("the failed post", () -> ShadowLog.getLogsForTag(MineAgent.TAG).stream()
				.anyMatch(item -> item.msg.equals("doPost result:null")));
		assertTrue(cache().contains("kept"));

		System.setProperty("mine.report.url", stub.url("/mine-server/report"));
		fireAlarm("com.pelrorel.statistics.ACTION_HEARTBEAT");
		await("the heartbeat", () -> !stub.getReports().isEmpty());
		JSONObject report = stub.getReports().get(0);
		assertTrue(ids(report).contains("kept"));
		assertEquals("devinfo", report.getJSONArray("state").getJSONObject(0).getString("id"));
		await("the cache to be cleared", () -> !cache().contains("kept"));
	}

	@Test
	public void eventDuringUploadIsSentNextTime() throws Exception {
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", exchange -> {
			analytics.logEvent("during_upload"); // the game goes on while the server answers
			exchange.sendResponseHeaders(200, 7);
			exchange.getResponseBody().write("success".getBytes("UTF-8"));
			exchange.close();
		});
		slow.start();
		System.setProperty("mine.report.url", "http://127.0.0.1:" + slow.getAddress().getPort() + "/");
		analytics.logEvent("before_upload");
		analytics.stopSession();
		fireAlarm("com.yyg.mine.APPLICATION_SESSION_EXPIRED");
		await("the upload", () -> ShadowLog.getLogsForTag("AlarmService").stream()
				.anyMatch(item -> item.msg.equals("上传数据成功,清除数据")));
		slow.stop(0);

		System.setProperty("mine.report.url", stub.url("/mine-server/report"));
		analytics.startSession("key");
		expireSession();
		List<String> ids = ids(stub.getReports().get(0));
		assertTrue(ids.toString(), ids.contains("during_upload"));
		assertFalse(ids.contains("before_upload"));
	}

	@Test
	public void crashIsCachedBeforeTheProcessEnds() throws Exception {
		final List<String> cachedAtExit = new ArrayList<String>();
		Thread main = Looper.getMainLooper().getThread();
		Thread.UncaughtExceptionHandler system = main.getUncaughtExceptionHandler();
		main.setUncaughtExceptionHandler((thread, ex) -> { // the system's, which ends the process
			try {
				cachedAtExit.add(cache());
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		restartProcess();
		analytics = new AnalyticsMine(game);
		analytics.logEvent("before_crash");
		await("the cache", () -> cache().contains("before_crash"));

		main.getUncaughtExceptionHandler().uncaughtException(main, new IllegalStateException("crash"));
		main.setUncaughtExceptionHandler(system);
		assertTrue(cachedAtExit.get(0).contains("apperror"));
	}

	@Test
	public void failedEncryptionGivesNoRequestId() {
		assertNull(StatisticUtils.getDESEncryptString("460001234567890", 1234L)); // DES needs an 8-byte key
	}

	/** The game goes to the background, its session expires and the report arrives. */
	private void expireSession() throws Exception {
		analytics.stopSession();
		fireAlarm("com.yyg.mine.APPLICATION_SESSION_EXPIRED");
		await("the report", () -> !stub.getReports().isEmpty());
	}

	/** Leaves MineAgent as a new process of the app finds it; its files stay. */
	private static void restartProcess() throws Exception {
		set("sInstance", null);
		set("sInited", false);
		set("sApplicationLauncherTime", -1L);
		set("sCurrentActivity", null);
		set("sDeviceInfo", null);
		set("sKVEventList", new ArrayList<Object>());
		set("tKVEventList", new ArrayList<Object>());
	}

	private static void set(String name, Object value) throws Exception {
		Field field = MineAgent.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private File cacheFile() {
		return new File(game.getFilesDir(), "mine_" + game.getPackageName());
	}

	private String cache() throws Exception {
		return new String(Files.readAllBytes(cacheFile().toPath()), "UTF-8");
	}

	private static List<String> ids(JSONObject report) throws Exception {
		List<String> ids = new ArrayList<String>();
		JSONArray events = report.getJSONArray("evt");
		for (int i = 0; i < events.length(); i++) {
			ids.add(events.getJSONObject(i).getString("id"));
		}
		return ids;
	}

	private static JSONObject findEvent(JSONObject report, String id) throws Exception {
		JSONArray events = report.getJSONArray("evt");
		for (int i = 0; i < events.length(); i++) {
			if (id.equals(events.getJSONObject(i).getString("id"))) {
				return events.getJSONObject(i);
			}
		}
		throw new AssertionError("no event " + id + " in " + report);
	}
}
