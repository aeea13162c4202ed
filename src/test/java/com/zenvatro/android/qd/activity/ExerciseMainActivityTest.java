/*
 * Robolectric tests of the main activity's WebView shell that drive its WebViewClient, download
 * listener, menu, back key and QAndroid JavaScript interface by hand. They check the last loaded
 * URL, dialogs, toasts and logs. setUp builds a fresh activity per test and caches the WebView,
 * its shadow and its client; the URL constants come from the activity by static import.
 */
package com.zenvatro.android.qd.activity;

import static com.zenvatro.android.qd.activity.ExerciseMainActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zenvatro.android.qd.R;
import com.zenvatro.android.qd.activity.ExerciseMainActivity.WebAppInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ExerciseMainActivityTest
{
	static final String CONTROL = "http://www.mall.example/mobilemall/control/";
	private ExerciseMainActivity activity;
	private WebView webView;
	private ShadowWebView shadowWebView;
	private WebViewClient client;

	@Before
	public void setUp() {
		// The flag is static and an earlier test leaves it true, so without this reset the
		// isUpdating assertion would pass whatever the start did.
		DbActivity.isUpdating = false;
		activity = Robolectric.buildActivity(ExerciseMainActivity.class).setup().get();
		webView = activity.getWebView();
		shadowWebView = shadowOf(webView);
		client = shadowWebView.getWebViewClient();
	}

	private String lastUrl() { return shadowWebView.getLastLoadedUrl(); }

	@Test
	public void openShopLoadsLanguagePageThenHomeOrJumpPage() {
		assertFalse(activity.getSupportActionBar().isShowing());
		assertTrue(DbActivity.isUpdating);
		assertEquals(CONTROL + "setSessionLocale?newLocale=en_US", lastUrl());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// Finishing the language page is expected to load the home page, or the jump page when one
		// is set, which is then cleared.
		client.onPageFinished(webView, URL_MAIN_LANGUAGE);
		assertEquals(URL_MAIN, lastUrl());

		activity.baseApp.setJumpPage(CONTROL + "news?id=7");
		client.onPageFinished(webView, URL_MAIN_LANGUAGE);
		assertEquals(CONTROL + "news?id=7", lastUrl());
		assertNull(activity.baseApp.getJumpPage());
	}

	@Test
	@Config(qualifiers = "zh")
	public void chineseLocaleLoadsChineseSession() {
		assertEquals(CONTROL + "setSessionLocale?newLocale=zh_CN", lastUrl());
	}

	@Test
	public void tabsLoadTheirPages() {
		int[] tabs = {R.id.navBtn_main, R.id.navBtn_service, R.id.navBtn_shop, R.id.navBtn_pay};
		String[] urls = {URL_MAIN, URL_SERVICE, URL_SHOP, URL_VIP};
		for (int i = 0; i < tabs.length; i++) {
			activity.findViewById(tabs[i]).performClick();
			assertEquals(urls[i], lastUrl());
		}
	}

	@Test
	public void loadErrorShowsPanelWhoseTapReloads() {
		// Simulates a failed load: start shows the wait dialog, then an error followed by finish
		// is expected to hide it and show the tap-to-load panel and an error toast.
		client.onPageStarted(webView, URL_SHOP, null);
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		client.onReceivedError(webView, -2, "net error", URL_SHOP);
		client.onPageFinished(webView, URL_SHOP);
		assertFalse(wait.isShowing());

		View panel = activity.findViewById(R.id.webViewLoadingContainer);
		TextView msg = activity.findViewById(R.id.loadingMsg);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(activity.getString(R.string.alert_info_click_to_load), msg.getText().toString());
		assertEquals(activity.getString(R.string.alert_info_load_error), ShadowToast.getTextOfLatestToast());

		// A tap on the panel reloads once, and the next finish without an error hides the panel.
		panel.performClick();
		assertEquals(1, shadowWebView.getReloadInvocations());
		client.onPageFinished(webView, URL_SHOP);
		assertEquals(View.GONE, panel.getVisibility());

		// A second error followed by a tab switch checks that the error state does not carry over
		// to a page that loads cleanly.
		client.onReceivedError(webView, -2, "net error", URL_SHOP);
		client.onPageFinished(webView, URL_SHOP);
		activity.findViewById(R.id.navBtn_main).performClick();  // 出错后换页,新页面正常加载
		client.onPageStarted(webView, URL_MAIN, null);
		client.onPageFinished(webView, URL_MAIN);
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void linksStayInAppAndDownloadsOpenViewer() {
		// A true result means the WebView does not load the URL itself. The in-app page is still
		// loaded by the activity, while the outside page goes to a view intent and leaves the last
		// URL unchanged.
		assertTrue(client.shouldOverrideUrlLoading(webView, CONTROL + "item"));
		assertEquals(CONTROL + "item", lastUrl());
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://other.example/x"));  // 外部页面不进应用的WebView
		assertEquals(CONTROL + "item", lastUrl());
		assertEquals("http://other.example/x", shadowOf(activity).getNextStartedActivity().getDataString());

		// A download is expected to become an ACTION_VIEW intent for its URL, not a fetch inside
		// the app.
		shadowWebView.getDownloadListener().onDownloadStart("http://www.mall.example/a.pdf", "ua", "", "application/pdf", 10);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.mall.example/a.pdf", intent.getDataString());
	}

	@Test
	public void backGoesBackThroughPagesThenAsksToExit() {
		shadowWebView.pushEntryToHistory(URL_MAIN_LANGUAGE);
		shadowWebView.pushEntryToHistory(URL_MAIN);
		shadowWebView.pushEntryToHistory(URL_SHOP);
		// Three entries leave the shop page current, so the first back is expected to call goBack
		// and open no new dialog.
		Dialog before = ShadowDialog.getLatestDialog();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(1, shadowWebView.getGoBackInvocations());
		assertSame(before, ShadowDialog.getLatestDialog());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);  // 已回到首页
		assertEquals(1, shadowWebView.getGoBackInvocations());
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Dialog button clicks reach their listener through a posted message, so the looper is
		// idled before isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aboutFromMenuAndFromPage() {
		shadowOf(activity).clickMenuItem(R.id.about);
		assertEquals(URL_HELP, lastUrl());

		((WebAppInterface) shadowWebView.getJavascriptInterface("QAndroid")).about();
		// The page's about call is expected to open a dialog whose message holds the version 1.0.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("1.0"));
	}

	@Test
	public void pageMessagesShowToastAlertAndLog() {
		WebAppInterface js = (WebAppInterface) shadowWebView.getJavascriptInterface("QAndroid");
		js.showToast("added to cart");
		assertEquals("added to cart", ShadowToast.getTextOfLatestToast());

		js.alert("out of stock");
		assertEquals("out of stock", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		js.log("hello");
		// log is expected to write its text with a leading # under the tag #log.
		assertEquals("#hello", ShadowLog.getLogsForTag("#log").get(0).msg);
	}
}
