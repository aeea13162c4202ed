/*
 * Static push helpers. BIND_FLAG in default shared preferences records whether the push service
 * has bound and is false until set. getMetaValue reads an application meta-data string and gives
 * null when there is none or the lookup fails.
 */
package com.zenvatro.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

// 推送通知工具
public class PNUtil
{
	// 推送服务是否已绑定本应用
	public static boolean hasBind(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("BIND_FLAG", false);
	}

	// 记录绑定状态
	public static void setBind(Context context, boolean flag) {
		// commit writes at once, so a following hasBind sees the new value.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("BIND_FLAG", flag).commit();
	}

	// 取得manifest中application的meta-data值
	public static String getMetaValue(Context context, String metaKey) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			return metaData == null ? null : metaData.getString(metaKey);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
