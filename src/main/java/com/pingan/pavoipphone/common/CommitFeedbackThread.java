/*
 * Background thread that posts a user's feedback text and contact number, with a signed timestamp
 * and nonce, as a UTF-8 form to the configured feedback URL and reports to the caller's Handler.
 * Context and Handler are held weakly; if either has been collected when run starts, nothing is
 * sent and nothing is reported. A connection error or non-200 status sends TIME_OUT; a 200 reply
 * is parsed as JSON and resultMessage.resultCode picks COMMIT_OK or COMMIT_FAIL.
 */
package com.pingan.pavoipphone.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;
import com.pingan.pavoipphone.util.AccountKeeper;
import com.pingan.pavoipphone.util.PAConfig;
import com.pingan.pavoipphone.util.SignUtil;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CommitFeedbackThread extends Thread{
	private static final String TAG = "CommitFeedbackThread";
	private static final SecureRandom RANDOM = new SecureRandom();
	
	private String number;
	private String content;
	/**
	 * Weak references keep this thread from holding the caller's Handler and Context in memory
	 * while the request runs.
	 */
	private WeakReference<Handler> handlerRef;
	private WeakReference<Context> contextRef;
	
	/**
	 * What-codes the caller's Handler receives; their values differ so one switch can tell them
	 * apart.
	 */
	public static final int COMMIT_OK = 4000;
	public static final int COMMIT_FAIL = 4001;
	public static final int TIME_OUT = 4003;
	
	public CommitFeedbackThread(Context context,Handler handler, String content,String number){
		this.contextRef = new WeakReference<Context>(context);
		this.handlerRef = new WeakReference<Handler>(handler);
		this.content = content;
		this.number = number;
	}
	@Override
	public void run() {
		Looper.prepare();
		Context context = contextRef.get();
		Handler handler = handlerRef.get();
		if(context == null || handler == null){
			return;
		}
		String url = PAConfig.getConfig("feebback_url");
         
		String result = new String();
		
		
		// The timestamp is in milliseconds, and the signed text is timestamp followed by nonce.
		String timeStamp = "" + System.currentTimeMillis();
		// nextInt(900000) returns 0..899999, so the nonce is always six digits, 100000..999999.
		String nonce =    ""+(RANDOM.nextInt(900000) + 100000);
		String sign = timeStamp + nonce;
		//生成签名
		String signature = SignUtil.getHmacSHA1(sign, "YOUR_HMAC_KEY");
		
		// 创建HttpPost对象。
		HttpPost httpRequest = new HttpPost(url);
		//设置连接属性
		HttpParams httpParams = new BasicHttpParams();
        //连接超时
		HttpConnectionParams.setConnectionTimeout(httpParams, 8000);
		
        //请求超时
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
        //设置连接属性
		httpRequest.setParams(httpParams);
		// Post运作传送变量必须用NameValuePair
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// The timestamp and nonce are sent together with the signature built from them.
		params.add(new BasicNameValuePair("timestamp", timeStamp));
		params.add(new BasicNameValuePair("nonce", nonce));
		params.add(new BasicNameValuePair("signature", signature));
		params.add(new BasicNameValuePair("contactInfo", number));
		params.add(new BasicNameValuePair("feedBackinfo", content));
		params.add(new BasicNameValuePair("signNo", "PA"));
		params.add(new BasicNameValuePair("channelCode", "userFeedBack"));
		params.add(new BasicNameValuePair("ordercode", "pa002"));
		params.add(new BasicNameValuePair("smsFlag", "1"));
		params.add(new BasicNameValuePair("os", "Android" + android.os.Build.VERSION.RELEASE));
		// Stays null if the package lookup throws, and is still added as the vpVersion value.
		String versionname = null;
		try {
			versionname = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		params.add(new BasicNameValuePair("vpVersion", versionname));
		String loginaccount = AccountKeeper.getAccount(context);
		params.add(new BasicNameValuePair("phoneNumber", loginaccount));
		Log.e(TAG, "params-->" + params.toString());
		
		 try {
		   // UTF-8 form encoding keeps non-ASCII feedback text intact.
		   httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		   
		   DefaultHttpClient client = new DefaultHttpClient();

		   
		   HttpResponse httpResponse = NBSInstrumentation.execute(client, httpRequest);
		   
		   // 通过状态码判断请求是否成功
		   int statusCode = httpResponse.getStatusLine().getStatusCode();
		   Log.e(TAG, "StatusCode-->" + statusCode);
		   // Only a 200 reply reads the body; any other status sends TIME_OUT and leaves result
		   // empty.
		   if (statusCode == 200) {
		    // 获取返回信息
		    result = EntityUtils.toString(httpResponse.getEntity());
		    Log.e(TAG, "result--->" + result);
		   }else {
			   handler.sendEmptyMessage(TIME_OUT);
		   }
		   client.getConnectionManager().shutdown();
		    
		  } catch (Exception e) {
			  // Any exception here, including a connect timeout after 8000 ms or a read timeout
			  // after 10000 ms, reports TIME_OUT.
			  handler.sendEmptyMessage(TIME_OUT);
		   e.printStackTrace();
		  }
		
		  try{
		   // result is never null here. An empty result makes nextValue throw, and the catch below
		   // sends nothing for it, so no second message is sent; a reply that is not the expected
		   // JSON reports COMMIT_FAIL.
		   if (result != null) {
		    // 解析JSON信息
		    JSONTokener jsonParser = new JSONTokener(result); //此时还未读取任何json文本，直接读取就是一个JSONObject对象。
		    // The cast expects a top-level JSON object; an array or a bare value throws
		    // ClassCastException and lands in the catch, which reports COMMIT_FAIL.
		    JSONObject object = (JSONObject) jsonParser.nextValue();
		    JSONObject resultMessage = (JSONObject)object.get("resultMessage");
		    String status = resultMessage.getString("resultCode");
		    Log.e(TAG, "status-->" + status);
		    // A resultCode other than "0" or "1" sends no message at all.
		    if("0".equals(status)){  //提交成功
		    	
		    	handler.sendEmptyMessage(COMMIT_OK);
		    }else if("1".equals(status)){   //提交失败
		    	
		    	handler.sendEmptyMessage(COMMIT_FAIL);
		    }
		    
		   }
		  }catch (Exception e) {
			  if (result.length() > 0) handler.sendEmptyMessage(COMMIT_FAIL);
			  e.printStackTrace();
		}
		  
		
		  
	}
	

}
