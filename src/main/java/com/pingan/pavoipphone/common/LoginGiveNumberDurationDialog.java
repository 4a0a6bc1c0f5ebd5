/*
 * Centered dialog inflated from login_give_number_duration_dialog, showing free-call duration text
 * and a list fed by a caller's adapter. showDialog applies the window animation before showing.
 */
package com.pingan.pavoipphone.common;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pingan.pavoipphone.R;

public class LoginGiveNumberDurationDialog extends Dialog {
	Context context;

	public LoginGiveNumberDurationDialog(final Context context) {
		super(context, R.style.MyDialog);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.login_give_number_duration_dialog,
				null);
		// No layout params are passed, so the size comes from the window's default content
		// parameters rather than commDialog_width.
		setContentView(layout);
		getWindow().getAttributes().gravity = Gravity.CENTER;
	}
	
	/**
	 * Cancel on an outside touch is not set here, so the dialog keeps its default for that.
	 */
	public void showDialog() {
		windowDeploy();
		show();
	}

	private void windowDeploy() {
		Window window = getWindow(); // 得到对话框
		window.setWindowAnimations(R.style.dialogWindowAnim); // 设置窗口弹出动画
		WindowManager.LayoutParams wl = window.getAttributes();
		window.setAttributes(wl);
	}
	
	public void setLastCallDurationText(CharSequence seq){
		TextView tv = (TextView) findViewById(R.id.tv_free_call_time);
		tv.setText(seq);
	}
	
	public void setLastCallDurationTextColor(int color){
		TextView tv = (TextView) findViewById(R.id.tv_free_call_time);
		tv.setTextColor(color);
	}
	
	/**
	 * Adds to the current text instead of replacing it; e.g. "5" followed by " min" shows "5 min".
	 */
	public void setLastCallDurationTextAppend(CharSequence seq){
		TextView tv = (TextView) findViewById(R.id.tv_free_call_time);
		tv.append(seq);
	}
	
	/**
	 * The layout must contain lv_call_duration_from as a ListView, otherwise this lookup returns
	 * null and the call throws.
	 */
	public void setLastCallDurationAdapter(BaseAdapter adapter) {
		ListView tv = (ListView) findViewById(R.id.lv_call_duration_from);
		tv.setAdapter(adapter);
	}
	
}
