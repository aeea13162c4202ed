/*
 * Base activity for the app's screens: onCreate caches BaseApp and a preferences editor for
 * subclasses, and helpers show one reusable wait dialog, toasts, and the exit, alert and about
 * dialogs. testUpdateApp sets the static isUpdating flag and runs UpdateTask, which fetches JSON
 * off the main thread and, back on it, offers the download when the reply's versionCode is above
 * the installed one.
 */
package com.zenvatro.android.qd.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.zenvatro.android.qd.BaseApp;
import com.zenvatro.android.qd.R;
import com.zenvatro.utils.FileUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

// Activity基类:应用对象、偏好设置、等待框、提示框与升级检查
public class DbActivity extends AppCompatActivity
{
	/**
	 * Static, so one value is shared by every subclass instance for the life of the process; this
	 * class only ever sets it to true.
	 */
	protected static boolean isUpdating = false;        // 是否已进行过升级检查
	
	protected BaseApp baseApp;
	protected ActionBar actionBar;
	/**
	 * Changes made through this editor are saved only when commit or apply is called on it.
	 */
	protected SharedPreferences.Editor preferEditor;
	
	private ProgressDialog waitDialog;                  // 等待框
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		baseApp = (BaseApp) getApplication();
		preferEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
	}
	
	public void makeWaitDialog() {
		makeWaitDialog(R.string.alert_info_loading);
	}
	
	// 显示等待框
	public void makeWaitDialog(int msgId) {
		// Built once and reused, so repeated calls only change the message rather than stacking
		// dialogs.
		if (waitDialog == null) {
			waitDialog = new ProgressDialog(this);
			waitDialog.setCancelable(true);
		}
		waitDialog.setMessage(getString(msgId));
		// A finishing activity's window may already be going away, and the isShowing check avoids
		// showing the same dialog twice.
		if (!waitDialog.isShowing() && !isFinishing()) {
			waitDialog.show();
		}
	}
	
	// 关闭等待框
	public void unWait() {
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
	}
	
	public void show(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	public void show(int msgId) {
		show(getString(msgId));
	}
	
	// 退出对话框
	public void makeExitDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(R.string.exit_message)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}
	
	public void makeAlertDialog(String msg) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(msg)
				.setPositiveButton(R.string.confirm, null)
				.show();
	}
	
	// 关于对话框:应用名称与版本
	public void makeAboutDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.about)
				.setMessage(getString(R.string.app_name) + " " + getString(R.string.version) + " " + getPackageInfo().versionName)
				.setPositiveButton(R.string.confirm, null)
				.show();
	}
	
	private PackageInfo getPackageInfo() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// The app looks up its own package here, so a failure is unexpected and is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}
	
	// 检查新版本,有新版本时提示升级
	public void testUpdateApp(String url, String mode) {
		isUpdating = true;
		new UpdateTask().execute(url);
	}
	
	// 升级检查任务
	private class UpdateTask extends AsyncTask<String, Integer, JSONObject> {
		
		@Override
		protected JSONObject doInBackground(String... params) {
			HttpGet httpGet = new HttpGet(params[0]);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			try {
				// This key sets the Apache client's connect timeout only; no limit is set here for
				// reading the response.
				httpclient.getParams().setParameter("http.connection.timeout", 10000); // 10秒超时
				HttpResponse response = httpclient.execute(httpGet);
				
				// Any other status, or any exception including bad JSON, ends in null, which
				// onPostExecute treats as no update.
				if (response.getStatusLine().getStatusCode() == 200) {  // 正常响应
					byte[] respBytes = EntityUtils.toByteArray(response.getEntity());
					int start = 0;
					// 如果json的数据带了BOM字符，是要去除的
					if (respBytes.length >= 3 && respBytes[0] == FileUtil.UTF8BOM[0] && respBytes[1] == FileUtil.UTF8BOM[1] && respBytes[2] == FileUtil.UTF8BOM[2]) {
						// For a 20-byte body starting with the BOM, start is 3 and the remaining
						// 17 bytes are decoded.
						start = 3;
					}
					return JSONObject.parseObject(new String(respBytes, start, respBytes.length - start, "UTF-8"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on success, failure and early return alike, so the connection is always
				// released.
				httpGet.abort();
				httpclient.getConnectionManager().shutdown();  // 关闭连接
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(final JSONObject result) {
			// getIntValue gives 0 for a missing versionCode, so such a reply never offers an
			// update; with version 1 installed, a reply of 2 shows the dialog and a reply of 1
			// returns quietly.
			if (result == null || isFinishing() || result.getIntValue("versionCode") <= getPackageInfo().versionCode) {
				return;  // 无法连接或已是最新版本
			}
			new AlertDialog.Builder(DbActivity.this)
					.setTitle(R.string.app_name)
					.setMessage(getString(R.string.update_message, result.getString("versionName")))
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(result.getString("downloadUrl"))));
							} catch (ActivityNotFoundException e) {  // 没有能打开的程序
								e.printStackTrace();
							}
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.show();
		}
	}
}
