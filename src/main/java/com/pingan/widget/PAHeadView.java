/*
 * A title bar built from layout_head: a title with optional icon, a left button, a right button
 * inside a right-side layout, and a left close button. Only the (Context, AttributeSet)
 * constructor calls initView; the other two leave every child field null, so initView must run
 * before any setter. Setters forward to the child views, and the background and text resource
 * setters also record the ids so callers can read them back through the getters, with -1 meaning
 * none was set.
 */
package com.pingan.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pingan.pavoipphone.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PAHeadView extends LinearLayout {
	private Drawable icon;
	private LinearLayout rightLayout;

	/**
	 * These stay -1 until a matching background setter runs.
	 */
	private int mBtnLeftBGResource = -1;
	private int mBtnRightBGResource = -1;

	private int mBtnLeftTextResource = -1;
	private int mBtnRightTextResource = -1;

	private TextView mTextViewTitle;
	private TextView mTitleIcon;

	private Button mBtnLeft;
	private Button mBtnRight;
	private Button mBtnLeftClose;

	private View mHeadView;

	/**
	 * Does not inflate the header; initView(context) must be called before use.
	 */
	public PAHeadView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public PAHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public PAHeadView(Context context) {
		super(context);
	}

	public int getRightBtnTextResource() {
		return this.mBtnRightTextResource;
	}

	public int getLeftBtnTextResource() {
		return this.mBtnLeftTextResource;
	}

	/**
	 * Inflating with a null root means the root's layout_ attributes from the XML are not applied;
	 * each call adds one more header, so call this once.
	 */
	public void initView(Context context) {
		mHeadView = LayoutInflater.from(context).inflate(
				R.layout.layout_head, null);
		addView(mHeadView);
		mTextViewTitle = ((TextView) mHeadView.findViewById(R.id.headerView));
		mTitleIcon = ((TextView) mHeadView.findViewById(R.id.title_icon));
		mBtnLeft = ((Button) mHeadView.findViewById(R.id.btn_left_title));
		mBtnRight = ((Button) mHeadView.findViewById(R.id.btn_right_title));
		icon = getResources().getDrawable(R.drawable.notify_icon);
		mBtnLeftClose = ((Button) mHeadView.findViewById(R.id.btn_close_title));

		// Looked up through this view, which now holds the inflated header.
		rightLayout = (LinearLayout) findViewById(R.id.linearlayout_right_title); // 右边布局
	}

	public int getLeftBtnBGResource() {
		return this.mBtnLeftBGResource;
	}

	public void setLeftBtnVisibility(int visible) {
		this.mBtnLeft.setVisibility(visible);
	}

	public void setLeftBtnBackground(int resource) {
		setLeftBtnBackground(resource, -1);
	}
	public CharSequence getLeftBtnText() {
		return this.mBtnLeft.getText();
	}

	/**
	 * A text id of 0 or below clears the label instead of keeping the old one; the id is recorded
	 * either way.
	 */
	public void setLeftBtnBackground(int resource, int text) {
		this.mBtnLeft.setBackgroundResource(resource);
		this.mBtnLeftBGResource = resource;
		this.mBtnLeftTextResource = text;
		if (text > 0)
			this.mBtnLeft.setText(text);
		else
			this.mBtnLeft.setText("");
	}

	/**
	 * A negative background or color id skips that change, but the background id is still recorded
	 * as passed; textColor is a color resource id resolved through getColor.
	 */
	public void setLeftBtnBackground(int resource, int text, int textColor) {
		if (resource >= 0)
			this.mBtnLeft.setBackgroundResource(resource);
		if (textColor >= 0)
			this.mBtnLeft.setTextColor(getResources().getColor(textColor));
		this.mBtnLeftBGResource = resource;
		this.mBtnLeftTextResource = text;
		if (text > 0)
			this.mBtnLeft.setText(text);
		else
			this.mBtnLeft.setText("");
	}

	public void setLeftBtnTextColor(int textColor) {
		if (textColor >= 0)
			this.mBtnLeft.setTextColor(getResources().getColor(textColor));
	}

	public void setLeftBtnText(String text) {
		this.mBtnLeft.setText(text);
	}

	public void setLeftBtnClickListener(View.OnClickListener clickListener) {
		this.mBtnLeft.setOnClickListener(clickListener);
	}

	public void setRightBtnVisibility(int visible) {
		this.mBtnRight.setVisibility(visible);
	}
	
	public void setRightBtnMarginRight(Context context, int r){
		// New params replace any the button had, so weight or gravity set elsewhere is lost;
		// margins are in pixels, for example r = 20 gives 0, 5, 20, 5.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		param.setMargins(0, 5, r, 5);
		this.mBtnRight.setLayoutParams(param);
	}
	
	public void setRightBtnMarginTop(Context context, int t){
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Right margin is fixed at 20 and bottom at 5 pixels; only the top varies.
		param.setMargins(0, t, 20, 5);
		this.mBtnRight.setLayoutParams(param);
	}
	
	public void setRightLLVisibility(int visible) {
		this.rightLayout.setVisibility(visible);
	}

	public void setRightBtnBackground(int resource) {
		setRightBtnBackground(resource, -1);
	}

	public void setRightBtnBackground(int resource, int text) {
		this.mBtnRight.setBackgroundResource(resource);
		this.mBtnRightBGResource = resource;
		this.mBtnRightTextResource = text;
		if (text > 0)
			this.mBtnRight.setText(text);
		else
			this.mBtnRight.setText("");
	}

	/**
	 * Unlike the int variants, a null text keeps the current label, and the text id is reset to -1
	 * since no resource was used.
	 */
	public void setRightBtnBackground(int resource, String text) {
		this.mBtnRight.setBackgroundResource(resource);
		this.mBtnRightBGResource = resource;
		this.mBtnRightTextResource = -1;
		if (text != null)
			this.mBtnRight.setText(text);
	}

	public void setRightBtnBackground(int resource, int text, int textColor) {
		if (resource >= 0)
			this.mBtnRight.setBackgroundResource(resource);
		if (textColor >= 0)
			this.mBtnRight.setTextColor(getResources().getColor(textColor));
		this.mBtnRightBGResource = resource;
		this.mBtnRightTextResource = text;
		if (text > 0)
			this.mBtnRight.setText(text);
		else
			this.mBtnRight.setText("");
	}

	public void setRightBtnTextColor(int textColor) {
		if (textColor >= 0)
			this.mBtnRight.setTextColor(getResources().getColor(textColor));
	}

	public void setRightBtnText(int resid) {
		this.mBtnRight.setText(resid);
	}

	public void setRightBtnDesc(String desc) {
		this.mBtnRight.setContentDescription(desc);
	}

	public void setRightBtnClickListener(View.OnClickListener clickListener) {
		this.mBtnRight.setOnClickListener(clickListener);
	}

	public int getRightBtnBGResource() {
		return this.mBtnRightBGResource;
	}
	public void setTitle(int resource) {
		this.mTextViewTitle.setText(resource);
	}

	/**
	 * TextView.setTextSize(float) takes sp units, so size is scaled by the user's font setting.
	 */
	public void setTitleSize(int size) {
		this.mTextViewTitle.setTextSize(size);
	}
	public void setTitleLayout(){
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		this.mTextViewTitle.setLayoutParams(layoutParams);
	}

	/**
	 * A negative id hides the icon view and also removes any compound drawables from the title.
	 */
	public void setTitleIcon(int resource) {
		if (resource >= 0) {
			this.mTitleIcon.setBackgroundResource(resource);
			this.mTitleIcon.setVisibility(View.VISIBLE);
		} else {
			this.mTextViewTitle.setCompoundDrawablesWithIntrinsicBounds(null,
					null, null, null);
			this.mTitleIcon.setVisibility(View.GONE);
		}

	}

	public void setTitle(String title) {
		this.mTextViewTitle.setText(title);
	}

	/**
	 * Takes a color value, not a resource id, unlike the button text color setters.
	 */
	public void setTitleColor(int color) {
		this.mTextViewTitle.setTextColor(color);
	}

	public Button getBtnLeft() {
		return this.mBtnLeft;
	}

	public Button getBtnRight() {
		return this.mBtnRight;
	}

	/**
	 * Takes a color value, applied to the inflated header rather than to this layout.
	 */
	public void setHeadBackground(int color) {
		this.mHeadView.setBackgroundColor(color);
	}
	
	public void setLeftCloseBtnVisibility(int visible) {
		this.mBtnLeftClose.setVisibility(visible);
	}
	
	public void setLeftCloseBtnClickListener(View.OnClickListener clickListener) {
		this.mBtnLeftClose.setOnClickListener(clickListener);
	}
}
