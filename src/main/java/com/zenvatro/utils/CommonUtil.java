/*
 * Static string helpers used across the app.
 */
package com.zenvatro.utils;

import java.util.UUID;

public class CommonUtil
{
	// 不为null且不为空白
	public static boolean checkNB(String str) {
		return str != null && str.trim().length() > 0;
	}

	// null转为空字符串
	public static String N2B(String str) {
		return str == null ? "" : str;
	}

	// 生成UUID
	public static String getUUID() {
		// A UUID string has 36 characters with four hyphens, so 32 hex characters remain.
		return UUID.randomUUID().toString().replace("-", "");
	}
}
