/*
 * Opens a configured download page in a WebView and hands that page's file downloads to the system
 * DownloadManager. The page address comes from the config key "txt_download_url", and a custom
 * suffix is appended to the WebView's user agent. Download requests from the page go to
 * MyWebViewDownLoadListener, which enqueues only URLs that pass its scheme and host check. The
 * back button and back key close the screen with an exit animation, and onStart and onStop report
 * the activity lifecycle to the monitoring agent.
 */
package com.pingan.pavoipphone.ui.activities;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.util.PAConfig;
import com.pingan.pavoipphone.util.Tools;

@NBSInstrumented
public class DownLoadTXTActivity extends FragmentActivity {

	protected static final String TAG = "DownLoadTXTActivity";
	Button bt_back;
	private WebView webView;
	/**
	 * Appended to the default user agent with no separator between them.
	 */
	private final String mUserAgent = "patxt";
	private String txtDownloadUrl;
	Button download_txt_btn;
	
	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.acitivity_download_txt);
		bt_back = (Button)findViewById(R.id.download_left_title);

		webView = (WebView) findViewById(R.id.webView_download_txt);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Uses cached copies even when expired and only goes to the network when nothing is
		// cached.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		String ua = webSettings.getUserAgentString();
		webSettings.setUserAgentString(ua+mUserAgent);
		webView.setWebViewClient(new MyWebViewClient());
		webView.setWebChromeClient(new WebChromeClient());
		// 加载需要显示的网页
		webView.loadUrl(PAConfig.getConfig("txt_download_url"));
		webView.setDownloadListener(new MyWebViewDownLoadListener());
		setListener();
	}
	
	private void setListener() {
	
		bt_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				Tools.finishActivityAnimation(DownLoadTXTActivity.this);
			}
		});
	}

	private class MyWebViewDownLoadListener implements DownloadListener {

		@SuppressLint("NewApi")
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Only https downloads from the trusted download host are enqueued
			try{
			Uri downloadUri = Uri.parse(url);
			// Scheme and host are compared case-insensitively; any other link is ignored with no
			// message to the user.
			if("https".equalsIgnoreCase(downloadUri.getScheme())
					&& "download.example".equalsIgnoreCase(downloadUri.getHost())){
				DownloadManager downloadManager;  
				   String apkUrl=url;  
				   downloadManager=(DownloadManager) getSystemService(DOWNLOAD_SERVICE);  
				   DownloadManager.Request request =new DownloadManager.Request(Uri.parse(apkUrl));  
				   // Saves under the public "download" directory with the file name Tools derives
				   // from the URL.
				   request.setDestinationInExternalPublicDir(  
				           "download", Tools.getFileName(apkUrl));  
				   // Keeps a notification while downloading and after it completes.
				   request.setNotificationVisibility(   
				           DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);  
				   downloadManager.enqueue(request);  
			}
			}catch (Exception e) {
				// Any failure, such as parsing or enqueueing, is only logged and the page stays
				// open.
				e.printStackTrace();
			}
			
		}

	}

	// Web视图
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 返回键
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		Tools.finishActivityAnimation(this);
	}

	public static void actionStart(Context context) {
		Intent it = new Intent(context, DownLoadTXTActivity.class);
		// If an instance is already in the task, the activities above it are cleared instead of a
		// second copy being stacked.
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(it);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		NBSApplicationStateMonitor.getInstance().activityStarted();
	}

	@Override
	protected void onStop() {
		super.onStop();
		NBSApplicationStateMonitor.getInstance().activityStopped();
	}

}
