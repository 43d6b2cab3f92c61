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
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.pelrorel.p.models.PConstants;
import com.pelrorel.p.utils.MResource;

import org.cocos2dx.example.HostExample;
import org.cocos2dx.plugin.AnalyticsMine;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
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
		startPService("installMode", "advised.apk", "0");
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
		startPService("downloadMode", "there.apk", "1");
		click("btn_CancelRedownload");

		await("the installer", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertInstaller("there.apk", shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void failedLinkShowsFailure() throws Exception {
		startPService("downloadMode", "missing.apk", "1");

		await("the failure", () -> downloadNotification() != null
				&& "文件下载失败！".equals(downloadNotification().tickerText));
		assertFalse(new File(PConstants.filePath, "missing.apk").exists());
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

	private void startPService(String pushType, String name, String advice) {
		Intent intent = new Intent(app, PService.class).putExtra("pushType", pushType)
				.putExtra("downloadLink", stub.url("/files/" + name))
				.putExtra("iconLink", stub.url("/files/icon.png"))
				.putExtra("title", name).putExtra("advice", advice);
		Robolectric.buildService(PService.class, intent).create().startCommand(0, 1);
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
