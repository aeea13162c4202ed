/*
 * Tests against a MallServer started on port 80 once for the whole class, covering push channel
 * binds and unbinds and the update offer. startApp clears the update flag, builds the main
 * activity and waits for its background work. Requests have then finished and their results have
 * run on the main thread before the asserts.
 */
package com.zenvatro.android.qd.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.example.mall.MallServer;
import com.zenvatro.android.qd.activity.ExerciseMainActivity.WebAppInterface;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

// 应用经 stubs/hosts 访问本机80端口上的商城服务器替身
@RunWith(RobolectricTestRunner.class)
public class MallServerTest
{
	private static MallServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new MallServer(80);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	// 等到已提交的后台任务(依次执行)全部完成,再执行它们交给主线程的结果
	private static void finishTasks() throws InterruptedException {
		// Serial executor tasks run one after another, so this marker runs only after every task
		// queued before it. The 20-second wait bounds a hang, and idling the main looper then runs
		// their onPostExecute.
		final CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() { done.countDown(); }
		});
		assertTrue(done.await(20, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ExerciseMainActivity startApp() throws InterruptedException {
		DbActivity.isUpdating = false;
		ExerciseMainActivity activity = Robolectric.buildActivity(ExerciseMainActivity.class).setup().get();
		finishTasks();
		return activity;
	}

	@Test
	public void bindAndUnbindReachServerAndBlankUserSendsNothing() throws Exception {
		ExerciseMainActivity activity = startApp();
		WebAppInterface js = (WebAppInterface) shadowOf(activity.getWebView()).getJavascriptInterface("QAndroid");
		String channelId = js.getChannel_id();

		js.bindChannel("u1");
		finishTasks();
		assertEquals("u1", server.getBindings().get(channelId));

		// Blank and empty users are expected to send nothing, so only the u1 unbind reaches the
		// server and the bindings end empty.
		js.bindChannel(" ");
		js.unbindChannel("");
		js.unbindChannel("u1");
		finishTasks();
		assertTrue(server.getBindings().isEmpty());
	}

	@Test
	public void newerVersionIsOfferedAndSameVersionIsNot() throws Exception {
		server.setNewestVersion(1, "1.0", "http://www.mall.example/mobilemall/mall-1.apk");
		startApp();
		// An equal version code offers nothing, so the latest dialog is still the wait dialog.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);  // 只有等待框

		server.setNewestVersion(2, "1.1", "http://www.mall.example/mobilemall/mall-2.apk");
		ExerciseMainActivity activity = startApp();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(offer).getMessage().toString().contains("1.1"));
		// The confirm click is delivered through the main looper, which is idled before the
		// download intent is checked.
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://www.mall.example/mobilemall/mall-2.apk", download.getDataString());
	}
}
