/*
 * A dialog with a content line, left and right buttons and a close control, inflated from
 * dialog_layout in the constructor so the setters work before show(). Button clicks all pass
 * through onClick, which runs the stored listener for the left or right button and then dismisses;
 * the close control only dismisses.
 */
package com.pingan.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pingan.pavoipphone.R;

public class BlackDialog extends Dialog implements View.OnClickListener {

	private TextView tvContent;
	private Button btLeftButton;
	private Button btRightButton;
	private TextView tvClose;
	private View.OnClickListener onClickRightButton;
	private View.OnClickListener onClickLeftButton;

	public BlackDialog(Context context) {
		super(context);
		init();
	}

	@SuppressWarnings("deprecation")
	private void init() {
		// The theme is set on the context before setContentView so that the inflated layout is
		// styled with it.
		getContext().setTheme(android.R.style.Theme_InputMethod);
		super.setContentView(R.layout.dialog_layout);
		tvContent = (TextView) findViewById(R.id.content);
		btLeftButton = (Button) findViewById(R.id.leftButton);
		btRightButton = (Button) findViewById(R.id.rightButton);
		tvClose = (TextView) findViewById(R.id.close);
		tvClose.setOnClickListener(this);
		btLeftButton.setOnClickListener(this);
		btRightButton.setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void setContent(String content) {
		tvContent.setText(content);
	}
	public void hideCloseBtn() {
		tvClose.setVisibility(View.GONE);
	}

	public void setRightButtonText(String text) {
		btRightButton.setText(text);
	}
	public void setLeftButtonText(String text) {
		btLeftButton.setText(text);
	}

	public void setRightButtonOnclick(View.OnClickListener onclick) {
		onClickRightButton = onclick;
	}

	public void setLeftButtonOnclick(View.OnClickListener onclick) {
		onClickLeftButton = onclick;
	}

	/**
	 * With true, this replaces any earlier left listener and resets the left text to the cancel
	 * string; with false, nothing changes.
	 */
	public void setLeftButtonCancel(boolean isLeftCancel) {
		if (isLeftCancel) {
			btLeftButton.setText(R.string.cancel);
			onClickLeftButton = new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			};
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			// A null listener is allowed; the button then only closes the dialog.
			if (onClickLeftButton != null)
				onClickLeftButton.onClick(v);
			// dismiss() runs after the listener, so listeners need not close the dialog
			// themselves.
			dismiss();
			break;

		case R.id.rightButton:
			if (onClickRightButton != null)
				onClickRightButton.onClick(v);
			dismiss();
			break;

		case R.id.close:
			dismiss();
			break;
		}
	}

}
