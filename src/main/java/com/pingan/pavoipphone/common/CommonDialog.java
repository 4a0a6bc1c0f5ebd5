/*
 * Centered confirm-style dialog inflated from common_dialog, with its width set to
 * commDialog_width but never more than the screen width minus 20 pixels. Setters change the text,
 * color, visibility and click listeners of the content views and of the ok and cancel buttons by
 * looking them up with findViewById. Window attach and detach are forwarded to the DialogInterface
 * as contentShow and contentHide, so callers can react when the dialog appears or goes away.
 */
package com.pingan.pavoipphone.common;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pingan.pavoipphone.R;

public class CommonDialog extends Dialog {
	private static final String TAG = "CommonDialog";
	Context context;
	DialogInterface dialogInterface;
	public CommonDialog(Context context,final DialogInterface dialogInterface) {
		super(context, R.style.MyDialog);
		// A null interface is replaced with one whose callbacks do nothing, so the attach and
		// detach hooks never call through null.
		this.dialogInterface = dialogInterface == null? new DialogInterface() {
			@Override
			public void contentShow() {

			}
			@Override
			public void contentHide() {

			}
		} : dialogInterface;
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.common_dialog,
				null);
		int dialogWidth;
		ViewGroup.LayoutParams params;
		// Display width in pixels, the same unit as getDimensionPixelSize, so the two can be
		// compared directly.
		int width=getWindow().getWindowManager().getDefaultDisplay()
				.getWidth();
		dialogWidth=context.getResources().getDimensionPixelSize(R.dimen.commDialog_width);
		// E.g. screen 720 and dimen 600: 600 is at most 700, so 600 is kept; screen 480 with the
		// same dimen gives 460.
		if(dialogWidth<=(width-20)){
			params=new ViewGroup.LayoutParams(
					context.getResources().getDimensionPixelSize(R.dimen.commDialog_width),
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}else{
			 params = new ViewGroup.LayoutParams(                                                          //初始化弹出框
					width-20,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// The content view is set in the constructor, so the setters below can find their views
		// right after construction.
		setContentView(layout, params);                                                             //添加参数
		getWindow().getAttributes().gravity = Gravity.CENTER;                                       //添加位置
	}
	/**
	 * 设置提示内容
	 */
	public void setContent(String txt){
		TextView tv = (TextView) findViewById(R.id.content);                                    //更改“提示框”内文本
		tv.setText(txt);
	}

	/**
	 * 设置拨打电话框名称
	 */
	public void setContent2(String txt){
		TextView tv = (TextView) findViewById(R.id.phonenum1);                                    //更改“提示框”内文本
		tv.setText(txt);
	}
	
	
	
	public void setOkBtnText(String txt) {
		Button button = (Button) findViewById(R.id.okBtn);
		button.setText(txt);
	}

	public void setCancelBtnText(String txt){
		Button button = (Button) findViewById(R.id.cancelBtn);
		button.setText(txt);
	}

	public void setOkBtnColor(int color) {
		Button button = (Button) findViewById(R.id.okBtn);
		button.setTextColor(color);// 修改“确定”字体颜色
	}
	
	public void setCancelBtnColor(int color){
		Button button = (Button) findViewById(R.id.cancelBtn);
		button.setTextColor(color);// 修改“取消”字体颜色
	}

	public void setCancelBtnListener(View.OnClickListener listener) {
		Button button = (Button) findViewById(R.id.cancelBtn);
		button.setOnClickListener(listener);
	}
	
	/**
	 * GONE also removes the button's space in the layout, leaving the ok button alone.
	 */
	public void setCancelBtnGone() {
		Button button = (Button) findViewById(R.id.cancelBtn);
		button.setVisibility(View.GONE);
	}
	
	public void setOkBtnListener(View.OnClickListener listener){
		Button button = (Button) findViewById(R.id.okBtn);
		button.setOnClickListener(listener);
	}
	
	public void setContent2Gone(){
		TextView button = (TextView) findViewById(R.id.phonenum1);
		button.setVisibility(View.GONE);
	}
	
	public void setContentGone(){
		TextView button = (TextView) findViewById(R.id.content);
		button.setVisibility(View.GONE);
	}


	/**
	 * Runs when the dialog window is attached on show.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(dialogInterface != null) {
			dialogInterface.contentShow();
		}
	}

	/**
	 * Runs when the window is removed, whether through dismiss or cancel.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(dialogInterface != null) {
			dialogInterface.contentHide();
		}
	}


	/**
	 * 取消按钮的默认监听事件：取消dialog
	 */
	public void setDefaultCancelBtnListener(){
		// Dismissing also detaches the window, which in turn calls contentHide.
		setCancelBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	
	public interface DialogInterface {
		void contentShow();
		void contentHide();
	}
}
