package com.mellario.pay.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import com.mellario.pay.ReportTask;

import org.cocos2dx.example.HostExample;
import org.cocos2dx.plugin.IAPListener;
import org.cocos2dx.plugin.IAPSkyPay;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

	private StubServer stub;
	private Activity game;
	private IAPSkyPay iap;
	/** What the game's native side got. */
	private final List<Integer> results = new ArrayList<Integer>();
	private final IAPListener listener = new IAPListener() {
		@Override
		public void nativePayResultToCPP(int ret) {
			results.add(ret);
		}
	};

	@Before
	public void setUp() throws Exception {
		stub = HostExample.startStub();
		game = Robolectric.buildActivity(Activity.class).setup().get();
		iap = new IAPSkyPay(game);
		iap.setListener(listener);
	}

	@After
	public void tearDown() {
		Billing.sAnswer = Billing.ERROR_UNPAID;
		stub.stop();
	}

	@Test
	public void unpaidPayFailsAndIsReported() throws Exception {
		pay();
		assertEquals("[1]", results.toString());

		HostExample.await("the pay report", () -> !stub.getPayReports().isEmpty());
		String report = stub.getPayReports().get(0);
		assertTrue(report, report.contains("errCode=401&errMsg=pay failed&"));
		assertTrue(report, report.contains("&packageName=org.cocos2dx.plugin&pluginVersion=1.0&"));
	}

	@Test
	public void chineseErrorMessageArrivesDecoded() {
		new ReportTask(game, stub.url("/pay/report?type=payError"), 23, "余额 不足", "com.example.game").run();
		String report = stub.getPayReports().get(0);
		assertTrue(report, report.contains("errCode=23&errMsg=余额 不足&"));
	}

	@Test
	public void paidPaySucceeds() throws Exception {
		Billing.sAnswer = 0;
		pay();
		assertEquals("[0]", results.toString());
	}

	@Test
	public void otherMessageCodeFails() {
		Message msg = Message.obtain(listener, 1000, "msg_code=110&error_code=7");
		listener.handleMessage(msg);
		assertEquals("[1]", results.toString());
	}

	@Test
	public void resetClearsPendingPay() {
		SkyPayActivity activity = pay();
		activity.sendBroadcast(new Intent(SkyPayActivity.ACTION_PAY_RESET));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, SkyPayActivity.getPayInfo(activity).mPayStatus);
		assertNull(SkyPayActivity.getPayInfo(activity).mOrderInfo);
	}

	private SkyPayActivity pay() {
		Hashtable<String, String> product = new Hashtable<String, String>();
		product.put("price", "600");
		product.put("orderInfo", "order-1");
		iap.payForProduct(product);
		SkyPayActivity activity = Robolectric.buildActivity(SkyPayActivity.class,
				shadowOf(game).getNextStartedActivity()).create().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("order-1", SkyPayActivity.getPayInfo(activity).mOrderInfo);
		return activity;
	}
}
