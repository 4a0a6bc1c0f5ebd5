/*
 * Centered dialog whose layout id the caller passes in, sized to commDialog_width; showDialog
 * enables cancel on an outside touch and shows it. setOkBtnListener casts the view
 * tv_earn_telephone_fare to Button, so any layout passed must contain that id as a Button.
 */
package com.pingan.pavoipphone.common;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.pingan.pavoipphone.R;

public class LoginGiveDurationDialog extends Dialog {
	Context context;

	public LoginGiveDurationDialog(final Context context,int layoutId) {
		super(context, R.style.MyDialog);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the params given to setContentView decide the dialog's size.
		View layout = inflater.inflate(layoutId,
				null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				context.getResources().getDimensionPixelSize(R.dimen.commDialog_width),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		setContentView(layout, params);
		getWindow().getAttributes().gravity = Gravity.CENTER;
	}

	public void showDialog() {
		setCanceledOnTouchOutside(true);
		show();
	}

	private void windowDeploy() {
		Window window = getWindow(); // 得到对话框
		window.setWindowAnimations(R.style.dialogWindowAnim); // 设置窗口弹出动画
		WindowManager.LayoutParams wl = window.getAttributes();
		window.setAttributes(wl);
	}
	public void setOkBtnListener(View.OnClickListener listener){
		Button button = (Button) findViewById(R.id.tv_earn_telephone_fare);
		button.setOnClickListener(listener);
	}

	
}
