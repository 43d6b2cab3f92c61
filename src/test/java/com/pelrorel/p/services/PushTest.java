package com.pelrorel.p.services;

import static org.cocos2dx.example.HostExample.await;
import static org.cocos2dx.example.HostExample.downloadNotification;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.pelrorel.p.models.PConstants;
import com.pelrorel.p.utils.MResource;
import com.sun.net.httpserver.HttpServer;

import org.cocos2dx.example.HostExample;
import org.cocos2dx.plugin.AnalyticsMine;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private static final byte[] APK = new byte[20000];

	private StubServer stub;
	private Application app;

	@Before
	public void setUp() throws Exception {
		stub = HostExample.startStub();
		app = HostExample.application();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	@Test
	public void pushedFileIsDownloadedForTheInstaller() throws Exception {
		new AnalyticsMine(app);
		stub.putFile("pushed.apk", APK);
		stub.putPush("{pushType:'downloadMode', downloadLink:'" + stub.url("/files/pushed.apk")
				+ "', iconLink:'" + stub.url("/files/icon.png") + "', title:'Pushed', advice:'1'}");
		HostExample.fireAlarm("com.pelrorel.push.services.PushReceiver");
		await("PService to start", () -> shadowOf(app).peekNextStartedService() != null);
		HostExample.runNextService();

		await("the download", () -> downloadNotification() != null && Intent.ACTION_VIEW.equals(
				shadowOf(downloadNotification().contentIntent).getSavedIntent().getAction()));
		Intent installer = shadowOf(downloadNotification().contentIntent).getSavedIntent();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		File file = new File(installer.getData().getPath());
		assertEquals(new File(PConstants.filePath, "pushed.apk"), file);
		assertEquals(APK.length, file.length());
	}

	@Test
	public void advisedDownloadAsksFirstThenInstalls() throws Exception {
		stub.putFile("advised.apk", APK);
		startPService("installMode", stub.url("/files/advised.apk"), "0");
		click("btn_SureRedownload");

		await("the installer", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertInstaller("advised.apk", shadowOf(app).getNextStartedActivity());
		assertEquals(APK.length, new File(PConstants.filePath, "advised.apk").length());
		// a second completion would follow the first at once: the installer opens once only
		Thread.sleep(1000);
		shadowOf(app.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void fileAlreadyThereOffersRedownload() throws Exception {
		new File(PConstants.filePath).mkdirs();
		assertTrue(new File(PConstants.filePath, "there.apk").createNewFile());
		startPService("downloadMode", stub.url("/files/there.apk"), "1");
		click("btn_CancelRedownload");

		await("the installer", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertInstaller("there.apk", shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void failedDownloadsShowFailure() throws Exception {
		stub.putFile("folder.apk", APK);
		new File(PConstants.filePath, "folder.apk").mkdirs(); // a folder stands where the file goes
		String[] links = { stub.url("/files/missing.apk"), "htp://127.0.0.1/files/typo.apk",
				stub.url("/files/folder.apk") };
		for (String link : links) {
			((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
			startPService("downloadMode", link, "1");
			if (link.endsWith("folder.apk")) {
				click("btn_SureRedownload");
			}
			await("the failure of " + link, () -> downloadNotification() != null
					&& "文件下载失败！".equals(downloadNotification().tickerText));
		}
		assertFalse(new File(PConstants.filePath, "missing.apk").exists());
	}

	@Test
	public void stoppedDownloadOfUnknownLengthFails() throws Exception {
		HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		chunked.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 0); // no Content-Length
			try {
				for (int i = 0; i < 1000; i++) {
					exchange.getResponseBody().write(new byte[1024]);
				}
			} catch (IOException stopped) {
			}
			exchange.close();
		});
		chunked.start();
		ServiceController<PService> service = startPService("downloadMode",
				"http://127.0.0.1:" + chunked.getAddress().getPort() + "/big.apk", "1");
		File file = new File(PConstants.filePath, "big.apk");
		await("the download to start", () -> file.length() > 0);
		service.destroy();

		await("the download to end", () -> downloadNotification() != null
				&& String.valueOf(downloadNotification().tickerText).matches("文件下载失败！|下载完成"));
		chunked.stop(0);
		assertEquals("文件下载失败！", downloadNotification().tickerText);
		assertFalse(file.exists());
	}

	@Test
	public void restartWithoutIntentStops() {
		PService service = Robolectric.buildService(PService.class).create().get();
		service.onStartCommand(null, 0, 1); // the system restarts the killed service
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void bootSchedulesPushAndHeartbeat() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(app.getMainLooper()).idle();

		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		Set<String> actions = new HashSet<String>();
		for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
		}
		assertEquals(2, actions.size());
		assertTrue(actions.contains("com.pelrorel.push.services.PushReceiver"));
		assertTrue(actions.contains("com.pelrorel.statistics.ACTION_HEARTBEAT"));
	}

	private ServiceController<PService> startPService(String pushType, String link, String advice) {
		Intent intent = new Intent(app, PService.class).putExtra("pushType", pushType)
				.putExtra("downloadLink", link)
				.putExtra("iconLink", stub.url("/files/icon.png"))
				.putExtra("title", "Pushed").putExtra("advice", advice);
		return Robolectric.buildService(PService.class, intent).create().startCommand(0, 1);
	}

	private void click(String button) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(MResource.getId(app, button)).performClick();
		assertFalse(dialog.isShowing());
	}

	private static void assertInstaller(String name, Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(new File(PConstants.filePath, name).getPath(), intent.getData().getPath());
	}
}
