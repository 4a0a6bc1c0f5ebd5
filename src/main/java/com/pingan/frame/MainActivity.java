/*
 * Demo screen whose buttons send an upload, a download, an API GET plus POST, and a bitmap fetch
 * through HttpConnector, then report results in toasts. Each request carries the button that sent
 * it as its attached data, and that button is disabled on send. The HttpProgressListener callbacks
 * cast that data back to Button to show progress text, re-enable it and restore its label.
 * onCreate must set up HttpConnector, PAImageFetcher and FileUtil before any request goes out, and
 * onStart/onStop report visibility to the NBS state monitor.
 */
package com.pingan.frame;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.bitmapfun.util.PAImageFetcher;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.pingan.frame.http.HttpConnector;
import com.pingan.frame.http.HttpRequest;
import com.pingan.frame.http.HttpResponse;
import com.pingan.frame.http.action.HttpActionRequest;
import com.pingan.frame.http.action.HttpActionResponse;
import com.pingan.frame.http.bitmap.HttpBitmapRequest;
import com.pingan.frame.http.bitmap.HttpBitmapResponse;
import com.pingan.frame.http.download.HttpDownloadRequest;
import com.pingan.frame.http.download.HttpDownloadResponse;
import com.pingan.frame.http.listener.HttpProgressListener;
import com.pingan.frame.http.upload.HttpUploadContinueRequest;
import com.pingan.frame.http.upload.HttpUploadRequest;
import com.pingan.frame.http.upload.HttpUploadResponse;
import com.pingan.frame.util.AppLog;
import com.pingan.frame.util.FileUtil;
import com.pingan.frame.util.PAHashMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class MainActivity extends Activity implements View.OnClickListener, HttpProgressListener {
	private String TAG = "MainActivity";
	private Button mBtnUpload;
	private Button mBtnDownload;
	private Button mBtnAction;
	private Button mBtnBitmap;
	/**
	 * Created in onCreate on the thread running the activity, then handed to every request through
	 * setHandler.
	 */
	private Handler mHandler;
	private ImageView imageview;

	private EditText mEditText;
	private EditText mEditText1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Library setup runs before initView attaches the click listeners, so no request can be
		// sent before HttpConnector is initialised.
		HttpConnector.init(null);
		PAImageFetcher.init(this, null);
		FileUtil.initTempRootPath(this);
		mHandler = new Handler();
		initView();
	}

	private void initView() {
		mBtnUpload = (Button) findViewById(R.id.btn_http_upload);
		mBtnDownload = (Button) findViewById(R.id.btn_http_download);
		mBtnAction = (Button) findViewById(R.id.btn_http_action);
		mBtnBitmap = (Button) findViewById(R.id.btn_http_bitmap);
		imageview = (ImageView) findViewById(R.id.img_view);

		 mEditText = (EditText)findViewById(R.id.edittext);
		 mEditText1 = (EditText)findViewById(R.id.edittext1);

		mBtnUpload.setOnClickListener(this);
		mBtnDownload.setOnClickListener(this);
		mBtnAction.setOnClickListener(this);
		mBtnBitmap.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each case hands the click to one sender method, which disables its own button until
		// onHttpFinish re-enables it.
		switch (v.getId()) {
		case R.id.btn_http_upload:
			requestHttpUpload();
			break;
		case R.id.btn_http_download:
			requestHttpDownload(this);
			break;
		case R.id.btn_http_action:
			// Both requests attach mBtnAction, so the first one to finish re-enables the button
			// while the other may still be running.
			requestHttpActionByGet();
			requestHttpActionByPost();
			break;
		case R.id.btn_http_bitmap:
			requestHttpBitmap(this);
			break;
		}
	}

	private void requestHttpBitmap(Context context) {
		// Uses the activity itself rather than the context parameter; for the caller here both are
		// the same object.
		String savePath = getAppStorageDir(this);
		String bitmapUrl = getString(R.string.http_bitmap_url);
		HttpBitmapRequest httpRequest = new HttpBitmapRequest(context, bitmapUrl, savePath, null);
		httpRequest.setHandler(mHandler);
		// 设置http监听
		httpRequest.setHttpListener(this);
		// The Button stored here is what onProgress and onHttpFinish cast getData() back to, so
		// every request sent with this listener must carry a Button.
		httpRequest.setData(mBtnBitmap);
		mBtnBitmap.setEnabled(false);

		HttpConnector.sendHttpRequest(httpRequest);
	}

	/**
	 * 请求http请求
	 */
	private void requestHttpActionByGet() {
		String url = getString(R.string.http_action_get_url);
		HttpActionRequest httpRequest = new HttpActionRequest(url, "GET");

		HashMap<String, String> paramsMap = new HashMap<String, String>();
		// 按照百度的格式填写访问参数
		paramsMap.put("lm", "0");
		paramsMap.put("rn", "10");
		paramsMap.put("pn", "0");
		paramsMap.put("fr", "search");
		paramsMap.put("ie", "gbk");
		paramsMap.put("word", "action demo");
		httpRequest.setParamData(paramsMap);
		// 设置监听
		httpRequest.setHttpListener(this);
		// 设置关联数据
		httpRequest.setData(mBtnAction);
		// 设置MainActivity的handler对象
		httpRequest.setHandler(mHandler);
		mBtnAction.setEnabled(false);
		// 发送http请求
		HttpConnector.sendHttpRequest(httpRequest);
	}

	/**
	 * 请求http请求
	 */
	@SuppressWarnings("unchecked")
	private void requestHttpActionByPost() {
		try {
			String url = getString(R.string.http_action_post_url);
			HttpActionRequest httpRequest = new HttpActionRequest(url, "POST");
			// The POST body is a JSONObject, whereas the GET request above passes its parameters
			// as a HashMap.
			JSONObject jsonObejct = new JSONObject();
			jsonObejct.put("operationType", "OP_QUERY_PUBLIC_KEY");
			jsonObejct.put("sessionId", "");
			jsonObejct.put("clientId", "deviceAndroid");
			httpRequest.setParamData(jsonObejct);

			// Tells the server that the body is JSON, matching the JSONObject given to
			// setParamData.
			HashMap<String, Object> headMapObject = new HashMap<String, Object>();
			headMapObject.put("Content-Type", "application/json");
			httpRequest.setHeaderMap(headMapObject);
			// 设置监听
			httpRequest.setHttpListener(this);
			// 设置关联数据
			httpRequest.setData(mBtnAction);
			// 设置MainActivity的handler对象
			httpRequest.setHandler(mHandler);
			mBtnAction.setEnabled(false);
			// 发送http请求
			HttpConnector.sendHttpRequest(httpRequest);
		} catch (JSONException e) {
			// A JSONException is only printed; in that case no request is sent and mBtnAction
			// stays enabled.
			e.printStackTrace();
		}
	}

	/**
	 * 请求http上传
	 */
	private void requestHttpUpload() {
		// BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, and
		// that null is what the request receives.
		String uploadPath = "/mnt/sdcard/bj_02.png";
		Log.i("demouser", "上传图片:" + uploadPath);
		HttpUploadRequest uploadRequest = new HttpUploadRequest(this, "/mnt/sdcard/demouser", BitmapFactory.decodeFile(uploadPath), "1", "1",
				null);
		// 设置MainActivity的handler对象
		uploadRequest.setHandler(mHandler);
		// onHttpBegin and onProgress recognise an upload only when the request is an
		// HttpUploadContinueRequest, while onHttpFinish matches it as an HttpUploadResponse.
		uploadRequest.setHttpListener(this);
		uploadRequest.setData(mBtnUpload);
		mBtnUpload.setEnabled(false);
		HttpConnector.sendHttpRequest(uploadRequest);
	}

	/**
	 * 把文件转为byte数组
	 * 
	 * @param filePath
	 * @return 转换后的文件byte数组
	 */
	public static byte[] getBytes(String filePath) {
		// Reads the file in 1000-byte chunks, so a 2500-byte file takes reads of 1000, 1000 and
		// 500 bytes before read returns -1. Any missing-file or I/O error is printed and null is
		// returned.
		byte[] buffer = null;
		try {
			File file = new File(filePath);
			FileInputStream fis = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
			byte[] b = new byte[1000];
			int n;
			try {
				while ((n = fis.read(b)) != -1) {
					bos.write(b, 0, n);
				}
			} finally {
				// The finally block closes the input stream even when a read throws; closing the
				// ByteArrayOutputStream afterwards has no effect on its contents.
				fis.close();
			}
			bos.close();
			buffer = bos.toByteArray();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return buffer;
	}

	/**
	 * 请求http下载
	 * 
	 * @param context
	 */
	private void requestHttpDownload(Context context) {
		// Downloads are saved in the same directory that the bitmap request uses.
		String savePath = getAppStorageDir(this);
		String downloadUrl = getString(R.string.http_download_url);
		HttpDownloadRequest httpRequest = new HttpDownloadRequest(context, downloadUrl, savePath, null);
		httpRequest.setHandler(mHandler);
		// 设置http监听
		httpRequest.setHttpListener(this);
		httpRequest.setData(mBtnDownload);
		mBtnDownload.setEnabled(false);

		HttpConnector.sendHttpRequest(httpRequest);
	}

	private void responseUpload(HttpResponse response, Button btnView) {
		// http相应code=0表示成功
		if (response.getStateCode() == HttpResponse.STATE_SUCCESS) {
			// 取出相应在线文件路径
			HttpUploadResponse httpResponse = (HttpUploadResponse) response;
			// The cast holds because onHttpFinish only calls this for an HttpUploadResponse.
			String downloadUrl = httpResponse.getDownloadUrl();
			Toast.makeText(MainActivity.this, this.getString(R.string.http_upload_success) + "  生成下载地址为:" + downloadUrl, Toast.LENGTH_SHORT)
					.show();
		} else {
			Toast.makeText(MainActivity.this, R.string.http_upload_faild, Toast.LENGTH_SHORT).show();
		}
		// The label is restored in both branches because onProgress may have replaced it with
		// progress text.
		btnView.setText(R.string.http_upload);
	}

	/**
	 * 请求http接口处理事件
	 * 
	 * @param response
	 * @param btnView
	 */
	@SuppressWarnings("unchecked")
	private void responseAction(HttpResponse response, Button btnView) {
		// http相应code=0表示成功
		if (response.getStateCode() == HttpResponse.STATE_SUCCESS) {
			// 将相应的数据转成HttpActino相应对象
			HttpActionResponse httpResponse = (HttpActionResponse) response;

			// This path expects getResponseData to hold a JSONObject; responseActionXml handles
			// responses parsed into a PAHashMap.
			responseActionJson(httpResponse);

			Toast.makeText(MainActivity.this, R.string.http_action_success, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(MainActivity.this, R.string.http_action_faild, Toast.LENGTH_SHORT).show();
		}
		btnView.setText(R.string.http_action);
	}

	/**
	 * json解析实例
	 * 
	 * @param httpResponse
	 */
	private void responseActionJson(HttpActionResponse httpResponse) {
		// A ClassCastException is thrown here if the response data is not a JSONObject.
		JSONObject jsonObject = (JSONObject) httpResponse.getResponseData();
		Toast.makeText(MainActivity.this, "jsonObject:" + jsonObject.toString(), Toast.LENGTH_SHORT).show();

	}

	/**
	 * xml解析实例
	 * 
	 * @param httpResponse
	 */
	private void responseActionXml(HttpActionResponse httpResponse) {
		PAHashMap<String, Object> xmlMap = (PAHashMap<String, Object>) httpResponse.getResponseData();
		Toast.makeText(MainActivity.this, "xmlMap:" + xmlMap.toString(), Toast.LENGTH_SHORT).show();

	}

	private void responseBitmap(HttpResponse response, Button btnView) {
		// http相应code=0表示成功
		if (response.getStateCode() == HttpResponse.STATE_SUCCESS) {
			HttpBitmapResponse httpResponse = (HttpBitmapResponse) response;
			Bitmap bm = httpResponse.getBitmap();
			// The bitmap is shown from memory, and the toast reports the local path where the
			// library saved it.
			imageview.setImageBitmap(bm);
			// 取出图片本地保存路径
			String saveFilePath = httpResponse.getImageLocalPath();
			Toast.makeText(MainActivity.this, this.getString(R.string.http_bitmap_success) + "  图片保存在:" + saveFilePath, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(MainActivity.this, R.string.http_bitmap_faild, Toast.LENGTH_SHORT).show();
		}
		btnView.setText(R.string.http_bitmap);
	}

	private void responseDownload(HttpResponse response, Button btnView) {
		// http相应code=0表示成功
		if (response.getStateCode() == HttpResponse.STATE_SUCCESS) {
			HttpDownloadResponse httpResponse = (HttpDownloadResponse) response;
			// 取出文件本地保存路径
			String filePath = httpResponse.getFilePath();
			Toast.makeText(MainActivity.this, this.getString(R.string.http_download_success) + "  文件保存在:" + filePath, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(MainActivity.this, R.string.http_download_faild, Toast.LENGTH_SHORT).show();
		}
		btnView.setText(R.string.http_download);
	}

	/**
	 * 设置文件存储路径，推荐存储到sdcard上
	 * 
	 * @param context
	 * @return
	 */
	public String getAppStorageDir(Context context) {
		// Prefers the app-specific external files directory. When that is null (shared storage
		// unavailable), it uses the external storage root plus pingan/<package>/demo if the root
		// is writable, and otherwise the internal cache directory plus /demo. For example, a
		// writable /storage/emulated/0 and package com.pingan.frame give
		// /storage/emulated/0/pingan/com.pingan.frame/demo.
		File dirFile = context.getExternalFilesDir(null);
		String downloadSavesDir = null;
		if (dirFile == null) {
			String storageDirectory = Environment.getExternalStorageDirectory().toString();
			File fDir = new File(storageDirectory);
			if (fDir.canWrite()) {
				storageDirectory += File.separator + "pingan" + File.separator + context.getApplicationInfo().packageName;
				AppLog.i(TAG, "项目存储路径采用sdcard的地址   storageDirectory:" + storageDirectory);
				downloadSavesDir = storageDirectory + "/demo";
			} else {
				AppLog.e(TAG, "没有找到可用的存储路径  采用cachedir");
				downloadSavesDir = context.getCacheDir().toString() + "/demo";
			}
		} else {
			String storageDirectory = dirFile.getAbsolutePath();
			AppLog.i(TAG, "项目存储路径采用系统给的路径地址  storageDirectory:" + storageDirectory);
			downloadSavesDir = storageDirectory + "/demo";
		}

		// Every branch assigns a path, so this is never null; the directory itself is not created
		// here.
		return downloadSavesDir;
	}

	@Override
	public void onHttpBegin(HttpRequest httpRequest) {
		// Only these four request types produce a start toast, and the first matching instanceof
		// branch wins.
		if (httpRequest instanceof HttpUploadContinueRequest) {
			Toast.makeText(this, "上传文件开始", Toast.LENGTH_SHORT).show();
		} else if (httpRequest instanceof HttpBitmapRequest) {
			Toast.makeText(this, "下载图片开始", Toast.LENGTH_SHORT).show();
		} else if (httpRequest instanceof HttpActionRequest) {
			Toast.makeText(this, "请求接口开始", Toast.LENGTH_SHORT).show();
		} else if (httpRequest instanceof HttpDownloadRequest) {
			Toast.makeText(this, "下载文件开始", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onHttpFinish(HttpResponse response) {
		// The button is re-enabled before dispatch, so it becomes usable again whatever the
		// outcome.
		Button btnView = (Button) response.getHttpRequest().getData();
		btnView.setEnabled(true);
		// A response of none of these four types only re-enables the button and keeps whatever
		// text it currently shows.
		if (response instanceof HttpUploadResponse) {
			responseUpload(response, btnView);
		} else if (response instanceof HttpBitmapResponse) {
			responseBitmap(response, btnView);
		} else if (response instanceof HttpActionResponse) {
			responseAction(response, btnView);
		} else if (response instanceof HttpDownloadResponse) {
			responseDownload(response, btnView);
		}
	}

	@Override
	public void onProgress(HttpRequest httpRequest, float percent, long excuteLength, long sumLength) {
		Button btnView = (Button) httpRequest.getData();
		if (httpRequest instanceof HttpBitmapRequest) {
			// percent is shown as passed by the library, without formatting; its scale is set by
			// the caller.
			btnView.setText("图片下载进度:" + percent);
		} else if (httpRequest instanceof HttpDownloadRequest) {
			btnView.setText("文件下载进度:" + percent);
		} else if (httpRequest instanceof HttpUploadContinueRequest) {
			btnView.setText("文件上传进度:" + percent);
		}
	}
	
	@Override
	  protected void onStart() {
	    super.onStart();
	    // The monitor is notified after the framework's own lifecycle call, mirrored in onStop.
	    NBSApplicationStateMonitor.getInstance().activityStarted();
	  }

	@Override
	  protected void onStop() {
	    super.onStop();
	    NBSApplicationStateMonitor.getInstance().activityStopped();
	  }
}
