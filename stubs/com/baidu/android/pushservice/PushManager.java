package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Stand-in for the push service's client library (the push service is a server that commands
 * devices and is not rebuilt here). startWork binds at once: it hands the app a channel id through
 * a broadcast to the app's own receiver, as the service would. A tapped notification reaches the
 * receiver as ACTION_NOTIFICATION_CLICK with the page in EXTRA_PAGE.
 */
public class PushManager
{
	public static final String ACTION_BIND = "com.baidu.android.pushservice.action.BIND";
	public static final String ACTION_NOTIFICATION_CLICK = "com.baidu.android.pushservice.action.NOTIFICATION_CLICK";
	public static final String EXTRA_CHANNEL_ID = "channelId";
	public static final String EXTRA_PAGE = "page";

	private static String channelId;   // one channel per app on this device
	private static boolean working;

	public static void startWork(Context context, int loginType, String apiKey) {
		if (channelId == null) {
			channelId = UUID.randomUUID().toString();
		}
		working = true;
		context.sendBroadcast(new Intent(ACTION_BIND).setPackage(context.getPackageName())
				.putExtra(EXTRA_CHANNEL_ID, channelId));
	}

	public static void resumeWork(Context context) {
		working = true;
	}

	public static void stopWork(Context context) {
		working = false;
	}

	public static boolean isWorking() {
		return working;
	}
}
