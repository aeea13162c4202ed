/*
 * Handles the push service's broadcasts. A bind result stores a non-blank channel id in BaseApp
 * and saves the bound flag. A notification click stores a non-blank page as BaseApp's jump page
 * and brings the main activity forward.
 */
package com.zenvatro.android.qd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.android.pushservice.PushManager;
import com.zenvatro.android.qd.activity.ExerciseMainActivity;
import com.zenvatro.utils.CommonUtil;
import com.zenvatro.utils.PNUtil;

// 推送消息接收器
public class PushReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {
		BaseApp baseApp = (BaseApp) context.getApplicationContext();
		
		if (PushManager.ACTION_BIND.equals(intent.getAction())) {  // 绑定结果
			String channelId = intent.getStringExtra(PushManager.EXTRA_CHANNEL_ID);
			if (CommonUtil.checkNB(channelId)) {
				baseApp.setChannelId(channelId);
				PNUtil.setBind(context, true);
			}
		} else if (PushManager.ACTION_NOTIFICATION_CLICK.equals(intent.getAction())) {  // 点击通知
			String page = intent.getStringExtra(PushManager.EXTRA_PAGE);
			if (CommonUtil.checkNB(page)) {
				baseApp.setJumpPage(page);
				Intent main = new Intent(context, ExerciseMainActivity.class);
				// NEW_TASK is required to start an activity from a receiver's context, and
				// REORDER_TO_FRONT reuses an existing instance.
				main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				context.startActivity(main);
			}
		}
	}
}
