package com.zenvatro.android.qd;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
