/*
 * Tests the page's pay and scan calls, each expected to start an activity for result.
 * finishStarted builds that activity from the started intent, optionally fills in and submits it,
 * then feeds its result code and data back to the main activity. The WebView's last URL, a started
 * intent or a toast then shows how the result was handled.
 */
package com.zenvatro.android.qd.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dtr.zxing.activity.CaptureActivity;
import com.example.pay.PayService;
import com.zenvatro.android.qd.activity.ExerciseMainActivity.WebAppInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayScanTest
{
	private ExerciseMainActivity activity;
	private WebAppInterface js;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(ExerciseMainActivity.class).setup().get();
		js = (WebAppInterface) shadowOf(activity.getWebView()).getJavascriptInterface("QAndroid");
	}

	@After
	public void tearDown() {
		// Puts back UNPAID so a status chosen in one test is not seen by the next.
		PayService.setAnswer(PayService.UNPAID);
	}

	// 把被启动界面的结果交还给主界面
	private void finishStarted(Class<? extends Activity> type, String qrStr) {
		ShadowActivity main = shadowOf(activity);
		Intent started = main.peekNextStartedActivityForResult().intent;
		assertEquals(type.getName(), started.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(type, started).setup().get();
		if (qrStr != null) {
			// Reaches the scanner's views by position: the content view's first child is the form,
			// whose children 0 and 1 are the text field and the OK button.
			ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
			((EditText) form.getChildAt(0)).setText(qrStr);
			form.getChildAt(1).performClick();
		}
		main.receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private String pay(String status) {
		PayService.setAnswer(status);
		// The order T1 and product P2 travel through PayActivity's result extras into the URLs
		// asserted below.
		js.pay("{\"out_trade_no\":\"T1\",\"productId\":\"P2\"}");
		finishStarted(PayActivity.class, null);
		return shadowOf(activity.getWebView()).getLastLoadedUrl();
	}

	@Test
	public void payResultLeadsToItsPage() {
		assertEquals(ExerciseMainActivity.URL_PAY_FAIL + "?orderId=T1&productId=P2", pay(PayService.UNPAID));
		assertEquals(ExerciseMainActivity.URL_PAY_SUCCESS + "?orderId=T1", pay("9000"));
		assertEquals(ExerciseMainActivity.URL_ORDER_LIST, pay("8000"));
	}

	@Test
	public void scannedLinkIsLoadedOtherTextRefused() {
		js.scan();
		finishStarted(CaptureActivity.class, "https://www.mall.example/p/1");
		assertEquals("https://www.mall.example/p/1", shadowOf(activity.getWebView()).getLastLoadedUrl());

		js.scan();
		// A link to another host is expected to open outside the app. Plain text is expected to be
		// refused with a toast while the last loaded page stays the same.
		finishStarted(CaptureActivity.class, "http://other.example/");
		assertEquals("http://other.example/", shadowOf(activity).getNextStartedActivity().getDataString());

		js.scan();
		finishStarted(CaptureActivity.class, "hello");
		assertEquals("二维码内容不正确！", ShadowToast.getTextOfLatestToast());
		assertEquals("https://www.mall.example/p/1", shadowOf(activity.getWebView()).getLastLoadedUrl());
	}
}
