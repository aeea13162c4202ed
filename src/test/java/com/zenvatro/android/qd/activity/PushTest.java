/*
 * Tests the push setting and notification taps against a started main activity. setPush opens the
 * push setting dialog from the menu, sets its switch, closes it with the negative button and idles
 * the looper so any broadcast the change causes is delivered.
 */
package com.zenvatro.android.qd.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Switch;

import com.baidu.android.pushservice.PushManager;
import com.zenvatro.android.qd.R;
import com.zenvatro.android.qd.activity.ExerciseMainActivity.WebAppInterface;
import com.zenvatro.utils.PNUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
	private ActivityController<ExerciseMainActivity> controller;
	private ExerciseMainActivity activity;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(ExerciseMainActivity.class).setup();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();  // the bind broadcast of the start
	}

	private void setPush(boolean on) {
		shadowOf(activity).clickMenuItem(R.id.pushSetting);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((Switch) dlg.findViewById(R.id.pushSwitch)).setChecked(on);
		dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startBindsAndSwitchStopsAndResumes() {
		String channelId = activity.baseApp.getChannelId();
		assertNotNull(channelId);
		assertEquals(channelId, ((WebAppInterface) shadowOf(activity.getWebView())
				.getJavascriptInterface("QAndroid")).getChannel_id());

		// Turning push off is expected to stop the push manager, clear BaseApp's flag and save
		// false; turning it on again restarts it and keeps the same channel id.
		setPush(false);
		assertFalse(PushManager.isWorking());
		assertFalse(activity.baseApp.getReceiveNotifyFlag());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("RECEIVE_NOTIFY", true));

		setPush(true);
		assertTrue(PushManager.isWorking());
		assertTrue(activity.baseApp.getReceiveNotifyFlag());
		assertEquals(channelId, activity.baseApp.getChannelId());
	}

	@Test
	public void savedChoiceIsReadAtStartAndSwitchOnBindsWhenUnbound() {
		setPush(false);
		// With the bind flag and channel id cleared and false saved, rerunning BaseApp.onCreate
		// must not bind; switching on must then bind again.
		PNUtil.setBind(activity, false);
		activity.baseApp.setChannelId(null);
		activity.baseApp.onCreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.baseApp.getReceiveNotifyFlag());
		assertNull(activity.baseApp.getChannelId());

		setPush(true);
		assertTrue(PNUtil.hasBind(activity));
		assertNotNull(activity.baseApp.getChannelId());
	}

	@Test
	public void tappedNotificationLoadsItsPage() {
		// Finishes the first page as a normal start would, before the tap arrives.
		shadowOf(activity.getWebView()).getWebViewClient().onPageFinished(activity.getWebView(), ExerciseMainActivity.URL_MAIN_LANGUAGE);
		String page = "http://www.mall.example/mobilemall/control/news?id=9";
		activity.sendBroadcast(new Intent(PushManager.ACTION_NOTIFICATION_CLICK)
				.setPackage(activity.getPackageName()).putExtra(PushManager.EXTRA_PAGE, page));
		shadowOf(Looper.getMainLooper()).idle();

		Intent front = shadowOf(activity).getNextStartedActivity();
		assertEquals(ExerciseMainActivity.class.getName(), front.getComponent().getClassName());
		// The jump page is expected to load when the brought-forward activity resumes, so a pause
		// and resume come before the check.
		controller.pause().resume();
		assertEquals(page, shadowOf(activity.getWebView()).getLastLoadedUrl());
	}
}
