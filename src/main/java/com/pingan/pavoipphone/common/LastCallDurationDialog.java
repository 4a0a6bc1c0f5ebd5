/*
 * Dialog showing the last call's free-call duration text and a list fed by a caller's adapter. The
 * close view only dismisses; the earn view dismisses, then opens EarnTelephoneFareActivity with
 * the shared transition animation. showDialog applies the window animation and enables cancel on
 * an outside touch before showing.
 */
package com.pingan.pavoipphone.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.ui.activities.EarnTelephoneFareActivity;
import com.pingan.pavoipphone.util.Tools;

public class LastCallDurationDialog extends Dialog {
	Context context;

	public LastCallDurationDialog(final Context context) {
		super(context, R.style.MyDialog);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.last_call_duration_dialog,
				null);
		// Width is fixed at commDialog_width, with no clamp to the screen width as in
		// CommonDialog.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				context.getResources().getDimensionPixelSize(R.dimen.commDialog_width),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		setContentView(layout, params);
		getWindow().getAttributes().gravity = Gravity.CENTER;
		findViewById(R.id.close_last_callDuration).setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				dismiss();
				
			}
		});
		
		findViewById(R.id.tv_earn_telephone_fare).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				Intent intent = new Intent(context,EarnTelephoneFareActivity.class);
				context.startActivity(intent);
				// The context is cast to Activity, so the dialog must be built with an Activity;
				// any other Context throws ClassCastException on this click.
				Tools.openActivityAnimation((Activity)context);
			}
		});
	}
	
	/**
	 * Going through showDialog rather than show() is what applies the animation and outside-touch
	 * cancel, and both are set before the window appears.
	 */
	public void showDialog() {
		windowDeploy();
		setCanceledOnTouchOutside(true);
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
	 * Adds to the current text: setting "10" and then appending " min" shows "10 min".
	 */
	public void setLastCallDurationTextAppend(CharSequence seq){
		TextView tv = (TextView) findViewById(R.id.tv_free_call_time);
		tv.append(seq);
	}
	
	public void setLastCallDurationAdapter(BaseAdapter adapter) {
		ListView tv = (ListView) findViewById(R.id.lv_call_duration_from);
		tv.setAdapter(adapter);
	}
	
}
