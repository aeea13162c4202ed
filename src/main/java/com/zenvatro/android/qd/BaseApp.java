/*
 * Keeps app-wide state shared by the activities and PushReceiver: the current activity, the page a
 * tapped notification should open, the notification choice and the bound push channel id. onCreate
 * reads the RECEIVE_NOTIFY preference, which is true when never saved, and starts the push service
 * only when it is true.
 */
package com.zenvatro.android.qd;

import android.app.Activity;
import android.app.Application;
import android.preference.PreferenceManager;

import com.baidu.android.pushservice.PushManager;
import com.zenvatro.utils.PNUtil;

public class BaseApp extends Application
{
	private String activityName;            // 当前Activity名称
	private Activity activityObject;        // 当前Activity对象
	private String jumpPage;                // 推送消息要打开的页面
	private boolean receiveNotifyFlag;      // 是否接收推送消息
	private String channelId;               // 推送服务绑定的channel_id
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		receiveNotifyFlag = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("RECEIVE_NOTIFY", true);
		
		if(receiveNotifyFlag){  // 启动推送服务
			// The API key is read from manifest meta-data; if it is missing, getMetaValue gives
			// null and that null is passed on.
			PushManager.startWork(this, 0, PNUtil.getMetaValue(this, "com.baidu.lbsapi.API_KEY"));
		}
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public void setActivityObject(Activity activityObject) {
		this.activityObject = activityObject;
	}

	public String getJumpPage() {
		return jumpPage;
	}

	public void setJumpPage(String jumpPage) {
		this.jumpPage = jumpPage;
	}

	public boolean getReceiveNotifyFlag() {
		return receiveNotifyFlag;
	}

	public void setReceiveNotifyFlag(boolean receiveNotifyFlag) {
		this.receiveNotifyFlag = receiveNotifyFlag;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}
}
