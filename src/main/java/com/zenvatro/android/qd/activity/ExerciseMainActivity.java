/*
 * Hosts the mall's web pages in one WebView and connects them to native features. onCreate chooses
 * a locale-setting URL from the language resource, wires the four nav buttons and the WebView
 * clients, and exposes WebAppInterface to page scripts; onPostCreate then starts MainTask, which
 * loads that locale page, and MyWebViewClient.onPageFinished redirects from it to a pending jump
 * page or the home page and sets loadPageFlag. Page scripts call pay and scan, which start
 * PayActivity or CaptureActivity with request codes 10 and 11, and onActivityResult turns their
 * results into the next page load. bindChannel and unbindChannel send HTTP requests on background
 * tasks that are tracked in two maps, and onStop cancels them.
 */
package com.zenvatro.android.qd.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.baidu.android.pushservice.PushManager;
import com.dtr.zxing.activity.CaptureActivity;
import com.google.gson.Gson;
import com.zenvatro.android.qd.R;
import com.zenvatro.utils.CommonUtil;
import com.zenvatro.utils.FileUtil;
import com.zenvatro.utils.PNUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Uses baseApp, preferEditor, actionBar, isUpdating, testUpdateApp, show and the wait and dialog
 * helpers, none of which is declared in this class.
 */
public class ExerciseMainActivity extends DbActivity
{
	
	public WebView getWebView() {
		return webView;
	}

	/**
	 * Only the field changes: the clients, download listener and JS bridge set up in onCreate stay
	 * on the old view, and onDestroy later removes whichever view this field holds.
	 */
	public void setWebView(WebView webView) {
		this.webView = webView;
	}
	/**
	 * Each page URL goes through getUrl before loading; URL_PAY_SUCCESS and URL_PAY_FAIL get query
	 * parameters appended in onActivityResult.
	 */
	public static final String URL_MAIN = "http://www.mall.example/mobilemall/control/index";                      // 商城首页
	public static final String URL_SERVICE = "http://www.mall.example/mobilemall/control/ServiceNews";             // 服务中心
	public static final String URL_SHOP = "http://www.mall.example/mobilemall/control/OnlineOrder";                // 网上下单
	public static final String URL_VIP = "http://www.mall.example/mobilemall/control/VipCenter";                    // VIP会员中心
	public static final String URL_PAY_SUCCESS = "http://www.mall.example/mobilemall/control/ordercomplete";        // 支付成功
	public static final String URL_PAY_FAIL = "http://www.mall.example/mobilemall/control/orderError";              // 支付失败
    public static final String URL_ORDER_LIST = "http://www.mall.example/mobilemall/control/orderList";              // 返回订单列表
	public static final String URL_HELP = "http://www.mall.example/mobilemall/control/AppForAboutUs";                // 帮助
	
	/**
	 * onCreate replaces this value, and onPageFinished compares finished URLs with it by exact
	 * string equality to spot the locale page.
	 */
	public static String URL_MAIN_LANGUAGE="http://www.mall.example/mobilemall/control/index";
	
	private WebView webView;
	private RadioButton navBtn_main;
	private RadioButton navBtn_service;
	private RadioButton navBtn_shop;
	private RadioButton navBtn_pay;
	private LinearLayout webViewLoadingContainer;
	private TextView loadingMsg;
	
	private AlertDialog pushSettingDlg;    // 推送设置对话框

	
	/**
	 * onPageStarted and the retry click reset this to true, onReceivedError sets it to false, and
	 * onPageFinished reads it to hide the retry overlay or show it.
	 */
	private boolean loadSuccessFlag = true;                 // 是否加载成功标记
	/**
	 * Stays false until the locale page has finished once, so onResume leaves an early jump page
	 * for onPageFinished to load after the redirect.
	 */
	private boolean loadPageFlag = false;                 // 是否已加载过语言设置页标记
	
	/**
	 * Keys are random task IDs; entries are added from the JS bridge, removed in each task's
	 * onPostExecute, and cancelled in onStop.
	 */
	private Map<String, BindChannelTask> bindChannelTaskMap;      // 绑定Channel任务列表
	private Map<String, UnbindChannelTask> unbindChannelTaskMap;   // 解绑定Channel任务列表
	
	
	private LinearLayout webLayout;
	
	@SuppressLint("SetJavaScriptEnabled") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		baseApp.setActivityName("ExerciseMainActivity");
		baseApp.setActivityObject(this);
				
		setContentView(R.layout.exercise_main);
		
		actionBar = getSupportActionBar();
		actionBar.hide();        // 默认隐藏actionBar
		
		Log.d("##","#"+getString(R.string.language_type));
		
		// Only the exact resource value "zh" selects the zh_CN locale; any other language, or a
		// missing translation, falls back to en_US.
		if("zh".equals(getString(R.string.language_type))){
			URL_MAIN_LANGUAGE="http://www.mall.example/mobilemall/control/setSessionLocale?newLocale=zh_CN";
		}else{
			URL_MAIN_LANGUAGE="http://www.mall.example/mobilemall/control/setSessionLocale?newLocale=en_US";
		}
		
		navBtn_main=findViewById(R.id.navBtn_main);
		navBtn_service=findViewById(R.id.navBtn_service);
		navBtn_shop=findViewById(R.id.navBtn_shop);
		navBtn_pay=findViewById(R.id.navBtn_pay);
		
		webViewLoadingContainer = findViewById(R.id.webViewLoadingContainer);
		webLayout = findViewById(R.id.webLayout);
		webView = findViewById(R.id.webView);
		loadingMsg = findViewById(R.id.loadingMsg);
		
		bindChannelTaskMap = new ConcurrentHashMap<String, BindChannelTask>();      // JS接口线程写入,UI线程遍历
		unbindChannelTaskMap = new ConcurrentHashMap<String, UnbindChannelTask>();
		
		
		webView.setWebViewClient(new MyWebViewClient());     // 确保商城页面不用系统浏览器
		webView.setWebChromeClient(new WebChromeClient());
		
		webView.setDownloadListener(new MyDownloadListener());
		
		webAppInterface=new WebAppInterface(this);
		// Page scripts reach the bridge as the global object QAndroid, and only methods marked
		// @JavascriptInterface are callable from them.
		webView.addJavascriptInterface(webAppInterface, "QAndroid");
		
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);  // 设置能够解析Javascript
		webSettings.setAllowFileAccess(true);    // 设置允许访问文件数据
		
		
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);  // 使用默认缓存模式
		webSettings.setDomStorageEnabled(true);   // 启用DOM存储
		
		webSettings.setDatabaseEnabled(true);
		
		
		webViewLoadingContainer.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// 点击后重新加载页面
				loadSuccessFlag = true;
				// Resetting the flag before reload means the overlay hides on the next
				// onPageFinished unless a new error arrives first.
				loadingMsg.setText(R.string.alert_info_loading);
				webView.reload();
			}
		});
		// The overlay only accepts taps after onPageFinished has seen a failed load and made it
		// clickable.
		webViewLoadingContainer.setClickable(false);
		
		
		
		navBtn_main.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The wait dialog is dismissed before each navigation; the new page's
				// onPageStarted opens it again.
				unWait();
				webView.loadUrl(getUrl(URL_MAIN));
			}
		});

		navBtn_service.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				unWait();
				webView.loadUrl(getUrl(URL_SERVICE));
			}
		});
		
		navBtn_shop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				unWait();
				webView.loadUrl(getUrl(URL_SHOP));
			}
		});
		
		navBtn_pay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				unWait();
				webView.loadUrl(getUrl(URL_VIP));
			}
		});
		
  
		// The update check runs only when no update is already in progress.
		if (!isUpdating) {
			testUpdateApp("http://www.mall.example/mobilemall/default.jsp", "0");
		}
		
	}
	
	/**
	 * Runs after onCreate has set MyWebViewClient, so the locale page that MainTask loads triggers
	 * the redirect in onPageFinished.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// 执行首页加载任务
		new MainTask().execute();  // 异步方式执行
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Both codes must be 10, so PayActivity has to return result code 10. Status "9000" loads
		// the success page with orderId=out_trade_no; "8000" loads the order list; any other
		// value, null included since TextUtils.equals accepts null, loads the failure page with
		// orderId and productId.
		if (requestCode == 10 && resultCode == 10) {  // 支付返回
            
			Bundle data = intent.getExtras();
            String payResultStatus = data.getString("payResultStatus");
            String out_trade_no = data.getString("out_trade_no");
            
            String productId = CommonUtil.N2B(data.getString("productId"));
            
                if (TextUtils.equals(payResultStatus, "9000")) {  // 支付成功,转向商品订单成功页面
                    unWait();
                    webView.loadUrl(getUrl(URL_PAY_SUCCESS+"?orderId="+out_trade_no));
                } else {  // 支付失败
                    if (TextUtils.equals(payResultStatus, "8000")){  // 转向订单列表
                    	unWait();
                        webView.loadUrl(getUrl(URL_ORDER_LIST));
                    }else{  // 支付错误,转向订单错误页面
                    	unWait();
                        webView.loadUrl(getUrl(URL_PAY_FAIL+"?orderId="+out_trade_no+"&productId="+productId));
                    }
                }
			
		}else if (requestCode == 11 && resultCode == 11) {  // 扫描返回
			
			Bundle data = intent.getExtras();
			
			String qrStr=data.getString("qrStr");
			
			// 验证二维码
			if(CommonUtil.checkNB(qrStr)&&(qrStr.toLowerCase().startsWith("http://")||qrStr.toLowerCase().startsWith("https://"))){
				
				unWait();
				openUrl(qrStr);
				
			}else{
				
				show("二维码内容不正确！");
			
			}
            
		}

		
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Before the locale page has finished, a pending jump page is left for onPageFinished,
		// which loads it after the locale redirect.
		if(loadPageFlag){
			String url = baseApp.getJumpPage();
			if(CommonUtil.checkNB(url)){
				webView.loadUrl(getUrl(url));
				baseApp.setJumpPage(null);
			}
		}
		
	}

	
	@Override
	protected void onDestroy() {
		if(webView!=null){
			// The view is detached from webLayout before destroy(), and the null check covers a
			// view that was never found.
			webLayout.removeView(webView);
			webView.removeAllViews();
			webView.clearCache(true);
			webView.destroy();
		}
		super.onDestroy();
	}
	

	@Override
	protected void onStop() {
		
		// cancel(true) may interrupt a running HTTP call; a task cancelled this way gets
		// onCancelled instead of onPostExecute.
		Set<String> set = null;

		// 清除绑定Channel任务
		set = bindChannelTaskMap.keySet();
		for (String key : set) {
			BindChannelTask task = bindChannelTaskMap.get(key);
			if (task != null) {
				task.cancel(true);
			}
		}
		
		// 清除解绑定Channel任务
		set = unbindChannelTaskMap.keySet();
		for (String key : set) {
			UnbindChannelTask task = unbindChannelTaskMap.get(key);
			if (task != null) {
				task.cancel(true);
			}
		}
		
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			WebBackForwardList webBackForwardList = webView.copyBackForwardList();
			// On the usual start-up path history entry 0 is the locale page and entry 1 the page
			// it redirected to. With history locale(0), home(1), product(2), Back from index 2
			// returns to home, and Back at index 1 opens the exit dialog.
			if (webView.canGoBack() && webBackForwardList.getCurrentIndex() > 1) {  // 返回web首页外的上一页
				webView.goBack();
			} else {  // 退出
				makeExitDialog();
			}
		}
			break;
		default:
			// Other keys go to the superclass, while Back always returns true to mark it consumed.
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	// 建立选项菜单
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}
	
	// 选项菜单在准备就绪后触发
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// pushSetting opens the push dialog; about loads the help page inside the WebView.
		case R.id.pushSetting:
			makePushSettingDialog();
			break;
		case R.id.about:
			unWait();
			webView.loadUrl(getUrl(URL_HELP));
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	/**
	 * Returns its argument unchanged; every page load in this class passes through it.
	 */
	public String getUrl(String url){  // 获取Url
		return url;
	}
	
	/**
	 * The prefix test runs on a lowercased copy but loads the URL in its original case. A link to
	 * the mall host over http or https stays in this WebView; any other scheme or host goes to an
	 * ACTION_VIEW intent through MyDownloadListener, where only the URL argument is used.
	 */
	public void openUrl(String url){  // 商城页面在应用内打开,其他页面交给系统程序(不带JS接口)
		String lowerUrl = url.toLowerCase();
		if(lowerUrl.startsWith("http://www.mall.example/")||lowerUrl.startsWith("https://www.mall.example/")){
			webView.loadUrl(getUrl(url));
		}else{
			new MyDownloadListener().onDownloadStart(url, null, null, null, 0);
		}
	}
	
	// 推送设置对话框
	public void makePushSettingDialog() {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.dlg_push_setting, null);
		dlgBuilder.setView(layout);
		dlgBuilder.setIcon(R.drawable.menu_config);
		dlgBuilder.setTitle(R.string.pushSetting);
		dlgBuilder.setCancelable(true);
		
		Switch pushSwitch = layout.findViewById(R.id.pushSwitch);
		// The switch starts from the stored flag, so it shows the last saved setting each time the
		// dialog opens.
		pushSwitch.setChecked(baseApp.getReceiveNotifyFlag());

		// 设置“确定”按钮事件
		dlgBuilder.setNegativeButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// The listener runs after create(), so it finds the switch through
						// pushSettingDlg instead of the builder's layout.
						Switch pushSwitch = pushSettingDlg.findViewById(R.id.pushSwitch);

						
						boolean isChecked_old = baseApp.getReceiveNotifyFlag();
						boolean isChecked = pushSwitch.isChecked();
						
						// The push service changes only when the choice differs: enabling starts
						// work with the manifest API key if no binding exists and otherwise
						// resumes, and disabling stops work.
						if(isChecked!=isChecked_old){  // 服务状态不一致
							if(isChecked){
								if(!PNUtil.hasBind(getApplicationContext())){  // 重新绑定
									PushManager.startWork(getApplicationContext(),
											0, 
											PNUtil.getMetaValue(getApplicationContext(), "com.baidu.lbsapi.API_KEY"));
								}else{  // 已经绑定的情况下重启服务
									PushManager.resumeWork(getApplicationContext());
								}
							}else{
								PushManager.stopWork(getApplicationContext());
							}
						}

						// The preference is written on every confirm, even when unchanged;
						// commit() writes synchronously before the flag in baseApp is updated.
						preferEditor.putBoolean("RECEIVE_NOTIFY", isChecked);
						preferEditor.commit();

						baseApp.setReceiveNotifyFlag(isChecked);
						
						pushSettingDlg.cancel();
					}
				});
		
		pushSettingDlg = dlgBuilder.create();
		pushSettingDlg.show();
	}
	
	//=====================================以下私有类=================================
	
	
	private class MainTask extends AsyncTask<Object, Integer, String> {
		private final static int PROGRESS_SET_FIELD = 1001;
		
		/**
		 * task启动前，运行在UI线程中，通常用来做描述信息的初始化
		 */
		@Override
		protected void onPreExecute() {
			// doInBackground returns at once, so onPostExecute's unWait follows soon; the locale
			// page's own onPageStarted shows the wait dialog again.
			webView.loadUrl(getUrl(URL_MAIN_LANGUAGE));
			makeWaitDialog();
		}
		
		/**
		 * 后台任务处理，运行在另外一个线程中
		 */
		@Override
		protected String doInBackground(Object... params) {
			return "success";
		}

		/**
		 * 该方法运行在UI线程中
		 */
		@Override
		protected void onProgressUpdate(Integer... progresses) {
		}

		/**
		 * doInBackground方法执行结束之后在运行在UI线程当中,后台处理结果通过该方法传递到UI线程
		 */
		@Override
		protected void onPostExecute(String result) {
			
			unWait();
			
		}
	}
	
	
	/**
	 * Hands the URL to any app that handles ACTION_VIEW; when none exists the exception is only
	 * logged and nothing else happens.
	 */
	public class MyDownloadListener implements DownloadListener {
	     
	    public void onDownloadStart(String url, String userAgent,
	            String contentDisposition, String mimetype, long contentLength) {
	        // 打开系统下载程序  
	        Uri uri = Uri.parse(url);  
	        Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
	        try {
	        	startActivity(intent);
	        } catch (ActivityNotFoundException e) {  // 没有能打开的程序
	        	e.printStackTrace();
	        }
	 
	    }
	     
	}
	
	private class MyWebViewClient extends WebViewClient{

		//重写shouldOverrideUrlLoading方法，使点击商城链接后不使用其他的浏览器打开。
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			openUrl(url);
			return true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			
			Log.d("#加载",url);
			
			loadSuccessFlag = true;  // 新页面重新记录是否加载成功
			
			makeWaitDialog(R.string.alert_info_loading);
			
			super.onPageStarted(view, url, favicon);
			
		}
		
		@Override
		public void onPageFinished(WebView view, String url){
			// Exact string match: if the server changes the final URL, this branch is skipped and
			// the page is treated as an ordinary one.
			if(URL_MAIN_LANGUAGE.equals(url)){  // 语言设置页加载完成后跳转
				
				String _url = baseApp.getJumpPage();
				
				if(CommonUtil.checkNB(_url)){
					webView.loadUrl(getUrl(_url));
					baseApp.setJumpPage(null);
				}else{
					webView.loadUrl(getUrl(URL_MAIN));
				}
				
				// The wait dialog is left open here; the redirected page's onPageStarted and
				// onPageFinished handle it.
				loadPageFlag=true;
			
			}else{
				
				unWait();
				
				if(loadSuccessFlag){
					webViewLoadingContainer.setVisibility(View.GONE);
					webViewLoadingContainer.setClickable(false);
					loadingMsg.setText(R.string.alert_info_loading);
				}else{
					// A failed load shows a tappable overlay whose click handler resets the flag
					// and reloads.
					webViewLoadingContainer.setVisibility(View.VISIBLE);
					webViewLoadingContainer.setClickable(true);
					loadingMsg.setText(R.string.alert_info_click_to_load);
					show(R.string.alert_info_load_error);
				}
				
				
				super.onPageFinished(view, url);
			
			}
			
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
	    	super.onLoadResource(view, url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			
			// This four-argument callback sets the flag, so the onPageFinished that follows shows
			// the retry overlay.
			unWait();
			
			super.onReceivedError(view, errorCode, description, failingUrl);
			
			loadSuccessFlag=false;
			
		}
		
	}
	
	// JS接口
	private WebAppInterface webAppInterface;
	
	/**
	 * WebView calls these methods on its own background thread, not the UI thread, which is why
	 * the task maps are concurrent.
	 */
	public class WebAppInterface {
		
	    Context mContext;
	
	    WebAppInterface(Context c) {
	        mContext = c;
	    }
	 
	    @JavascriptInterface
	    public void showToast(String toast) {  // 显示Toast信息
	        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	    }
	
	    @JavascriptInterface
        public void alert(String toast) {  // 显示alert信息
            makeAlertDialog(toast);
        }
	    
	    @JavascriptInterface
	    public void about() {  // 显示about信息
	        makeAboutDialog();
	    }
	    
	    @JavascriptInterface
        public void pay(String jsonString){  // 支付信息
            
            // Gson fills a raw HashMap, so JSON numbers arrive as Double values; the map is passed
            // to PayActivity under "payMap".
            HashMap<String, Object> payMap = new Gson().fromJson(jsonString, HashMap.class);
            
            Bundle data = new Bundle();
            data.putSerializable("payMap", payMap);
            Intent intent = new Intent(ExerciseMainActivity.this,
            		PayActivity.class);
            intent.putExtras(data);
            
            // onActivityResult handles the result only when PayActivity returns result code 10 as
            // well.
            startActivityForResult(intent, 10);  // 请求码固定为10
            
            overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_slide_left_out);  // 进入动画和返回动画
            
	    }
	    
	    // 控制台输出
	    @JavascriptInterface
	    public void log(String msg) {
	        Log.d("#log", "#"+msg);
	    }
	    
	    @JavascriptInterface
	    public void scan() {  // 扫描
	    	
	    	Intent intent = new Intent(ExerciseMainActivity.this,
					CaptureActivity.class);
	    	
	    	// onActivityResult reads the scanned text from the "qrStr" extra only when the result
	    	// code is also 11.
	    	startActivityForResult(intent, 11);  // 请求码固定为11
	    	
	    }
	    
	    @JavascriptInterface
	    public String getChannel_id(){
	    	// Returns the channel ID stored in baseApp to the page script.
	    	return baseApp.getChannelId();
	    }
	    
	    // 绑定channel_id
	    @JavascriptInterface
	    public void bindChannel(String userId) {
	    	
	    	// 随机生成任务ID
	    	String taskId = CommonUtil.getUUID();
	    	String channelId = baseApp.getChannelId();
	    	
	    	// 输入请求参数
	    	Log.d("#bind","#"+taskId+":"+channelId);
	    	
	    	// When either value is blank, nothing is sent and the page gets no callback.
	    	if(CommonUtil.checkNB(userId)&&CommonUtil.checkNB(channelId))
	    	{
	    		// 异步提交绑定请求
	    		BindChannelTask task = new BindChannelTask();
	    		bindChannelTaskMap.put(taskId, task);
	    		// The task ID is passed as the first parameter, so the task can remove its own map
	    		// entry when it finishes.
	    		task.execute(taskId, userId, channelId);
	    	}
	    	
	    }

	    // 解绑定channel_id
	    @JavascriptInterface
	    public void unbindChannel(String userId) {
	    	
	    	// 随机生成任务ID
	    	String taskId = CommonUtil.getUUID();
	    	String channelId = baseApp.getChannelId();
	    	
	    	// 输入请求参数
	    	Log.d("#unbind","#"+taskId+":"+channelId);
	    	
	    	if(CommonUtil.checkNB(userId)&&CommonUtil.checkNB(channelId))
	    	{
	    		// 异步提交解绑定请求
	    		UnbindChannelTask task = new UnbindChannelTask();
	    		unbindChannelTaskMap.put(taskId, task);
	    		task.execute(taskId, userId, channelId);
	    	}
	    	
	    }
	    
	}
	
	
	// 绑定Channel任务
	private class BindChannelTask extends AsyncTask<Object,Integer,String>{
		private String taskId;
	
		/**
		 * task启动前，运行在UI线程中，通常用来做描述信息的初始化
		 */
		@Override
		protected void onPreExecute() {
			
		}
	
		/**
		 * 后台任务处理，运行在另外一个线程中
		 */
		@Override
		protected String doInBackground(Object... params) {
			
			// Only a 200 response whose JSON field _EVENT_MESSAGE_ equals "success" gives
			// "success"; any other status or message, and any exception, keeps "error".
			String result = "error";
			
			taskId=(String) params[0]; // 取得任务ID
			
			String userId=(String) params[1]; // 取得user_id
			
			String channelId=(String) params[2]; // 取得channel_id
			
			if(CommonUtil.checkNB(userId)&&CommonUtil.checkNB(channelId)){
				
				HttpGet httpGet = null;
				DefaultHttpClient upHttpclient = null;
				try{
					
					// Both values are URL-encoded as UTF-8, so characters such as '&' in a user ID
					// cannot split the query.
					httpGet = new HttpGet(
							"http://www.mall.example/mobilemall/control/bindChannelId?channelId="
									+ URLEncoder.encode(channelId, "UTF-8") + "&userId=" + URLEncoder.encode(userId, "UTF-8"));
					
					upHttpclient = new DefaultHttpClient();
					upHttpclient.getParams().setParameter(
							"http.connection.timeout", 10000); // 10秒超时
					HttpResponse upResponse = upHttpclient.execute(httpGet);
					
					if (upResponse.getStatusLine().getStatusCode() == 200) {  // 正常响应
						
						byte[] respBytes = EntityUtils.toByteArray(upResponse.getEntity());
						upResponse.getEntity().consumeContent();
						
						String respStr;
						
						// 如果json的数据带了BOM字符，是要去除的
						
						if(respBytes.length>=3&&respBytes[0]==FileUtil.UTF8BOM[0]&&respBytes[1]==FileUtil.UTF8BOM[1]&&respBytes[2]==FileUtil.UTF8BOM[2]){
							respStr = new String(respBytes,3,respBytes.length-3,"UTF-8");
						}else{
							respStr = new String(respBytes,"UTF-8");
						}
						
						// A body that is not a JSON object throws here; the catch block logs it
						// and the result stays "error".
						String message=JSONObject.parseObject(respStr).getString("_EVENT_MESSAGE_");
						
						if(CommonUtil.checkNB(message)&&"success".equals(message)){
							result = "success";
						}
						
					}
					
					upResponse.getEntity().consumeContent();
					
				}catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The finally block runs after success as well, so the request is aborted and
					// the client shut down on every path.
					if (httpGet != null) {  // 网络断开等,会起到释放异常的类
						httpGet.abort();
					}
					if (upHttpclient != null) {  // 关闭连接
						upHttpclient.getConnectionManager().shutdown();
					}
				}
				
				
			}
			
			return result;
		}
	
		/**
		 * 该方法运行在UI线程中
		 */
		@Override
		protected void onProgressUpdate(Integer... progresses) {
		}
	
		/**
		 * doInBackground方法执行结束之后在运行在UI线程当中,后台处理结果通过该方法传递到UI线程
		 */
		@Override
		protected void onPostExecute(String result) {
			// 从异步任务队列中删除当前任务
			BindChannelTask task = bindChannelTaskMap.get(taskId);
			
			if (task != null) {
				bindChannelTaskMap.remove(taskId);
			}
		}
	}
	
	// 解绑定Channel任务
	private class UnbindChannelTask extends AsyncTask<Object,Integer,String>{
		private String taskId;
	
		/**
		 * task启动前，运行在UI线程中，通常用来做描述信息的初始化
		 */
		@Override
		protected void onPreExecute() {
			
			
			
		}
	
		/**
		 * 后台任务处理，运行在另外一个线程中
		 */
		@Override
		protected String doInBackground(Object... params) {
			
			String result = "error";
			
			// Works like BindChannelTask but calls the unBindChannelId endpoint.
			taskId=(String) params[0]; // 取得任务ID
			
			String userId=(String) params[1]; // 取得user_id
			
			String channelId=(String) params[2]; // 取得channel_id
			
			if(CommonUtil.checkNB(userId)&&CommonUtil.checkNB(channelId)){
				
				HttpGet httpGet = null;
				DefaultHttpClient upHttpclient = null;
				try{
					
					httpGet = new HttpGet(
							"http://www.mall.example/mobilemall/control/unBindChannelId?channelId="
									+ URLEncoder.encode(channelId, "UTF-8") + "&userId=" + URLEncoder.encode(userId, "UTF-8"));
					
					upHttpclient = new DefaultHttpClient();
					upHttpclient.getParams().setParameter(
							"http.connection.timeout", 10000); // 10秒超时
					HttpResponse upResponse = upHttpclient.execute(httpGet);
					
					if (upResponse.getStatusLine().getStatusCode() == 200) {  // 正常响应
						
						byte[] respBytes = EntityUtils.toByteArray(upResponse.getEntity());
						upResponse.getEntity().consumeContent();
						
						String respStr;
						
						// 如果json的数据带了BOM字符，是要去除的
						
						if(respBytes.length>=3&&respBytes[0]==FileUtil.UTF8BOM[0]&&respBytes[1]==FileUtil.UTF8BOM[1]&&respBytes[2]==FileUtil.UTF8BOM[2]){
							respStr = new String(respBytes,3,respBytes.length-3,"UTF-8");
						}else{
							respStr = new String(respBytes,"UTF-8");
						}
						
						// The result stays "error" unless _EVENT_MESSAGE_ is exactly "success";
						// parse failures land in the catch below.
						String message=JSONObject.parseObject(respStr).getString("_EVENT_MESSAGE_");
						
						if(CommonUtil.checkNB(message)&&"success".equals(message)){
							result = "success";
						}
						
					}
					
					upResponse.getEntity().consumeContent();
					
				}catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (httpGet != null) {  // 网络断开等,会起到释放异常的类
						httpGet.abort();
					}
					if (upHttpclient != null) {  // 关闭连接
						upHttpclient.getConnectionManager().shutdown();
					}
				}
				
				
			}
			
			return result;
		}
	
		/**
		 * 该方法运行在UI线程中
		 */
		@Override
		protected void onProgressUpdate(Integer... progresses) {
		}
	
		/**
		 * doInBackground方法执行结束之后在运行在UI线程当中,后台处理结果通过该方法传递到UI线程
		 */
		@Override
		protected void onPostExecute(String result) {
			// 从异步任务队列中删除当前任务
			UnbindChannelTask task = unbindChannelTaskMap.get(taskId);
			
			if (task != null) {
				unbindChannelTaskMap.remove(taskId);
			}
			
		}
	}
	
}
