/*
 * A layout that infers the soft keyboard from its own layout bounds and can draw a bitmap behind
 * its children. onLayout keeps the largest bottom edge seen; a bottom more than filterHeight above
 * it is reported as SHOW, and a return to that largest bottom as HIDE, with mState making sure
 * each state is sent only once in a row. dispatchDraw paints the background at the largest width
 * and height ever laid out, so it keeps its size while the keyboard shrinks the layout.
 */
package com.pingan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.pingan.pavoipphone.R;

public class ResizeLayout extends RelativeLayout {

	private boolean mHasInit;
	private boolean mHasKeybord;
	private int mHeight;
	private OnKybdsChangeListener mListener;
	/**
	 * Set from main_footer_height only by the two-argument constructor; the other constructors
	 * leave it 0 until setFilterHeight is called.
	 */
	private int filterHeight;

	public static final byte KEYBOARD_STATE_INIT = -1;
	public static final byte KEYBOARD_STATE_HIDE = -2;
	public static final byte KEYBOARD_STATE_SHOW = -3;
	/**
	 * Starts at 0, which matches none of the three states, so the first INIT report goes through;
	 * a listener set after the first layout never receives INIT.
	 */
	private int mState;
	private BitmapDrawable backgroudDrawable;

	public ResizeLayout(Context context) {
		super(context);
	}

	public ResizeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		filterHeight = getResources().getDimensionPixelSize(
				R.dimen.main_footer_height);
	}

	public ResizeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnkbdStateListener(OnKybdsChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		maxWidth = Math.max(maxWidth, r - l);
		maxHeight = Math.max(maxHeight, b - t);
		if (!mHasInit) {
			mHasInit = true;
			mHeight = b;
			if (mListener != null && mState != KEYBOARD_STATE_INIT) {
				mState = KEYBOARD_STATE_INIT;
				mListener.onKeyBoardStateChange(KEYBOARD_STATE_INIT);
			}
		} else {
			// mHeight only grows, holding the tallest bottom edge seen.
			mHeight = mHeight < b ? b : mHeight;
		}

		// bottom shrank by more than the footer height: keyboard shown
		if (mHasInit && mHeight > filterHeight + b) {
			mHasKeybord = true;
			if (mListener != null && mState != KEYBOARD_STATE_SHOW) {
				mState = KEYBOARD_STATE_SHOW;
				mListener.onKeyBoardStateChange(KEYBOARD_STATE_SHOW);
			}
		}

		// bottom back at full height: keyboard hidden
		if (mHasInit && mHasKeybord && mHeight == b) {
			mHasKeybord = false;
			if (mListener != null && mState != KEYBOARD_STATE_HIDE) {
				mState = KEYBOARD_STATE_HIDE;
				mListener.onKeyBoardStateChange(KEYBOARD_STATE_HIDE);
			}
		}
	}

	private int maxWidth;
	private int maxHeight;

	public void setFilterHeight(int bottomHeight) {
		filterHeight = bottomHeight;
	}

	public static interface OnKybdsChangeListener {
		public void onKeyBoardStateChange(int state);

	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (backgroudDrawable != null) {
			backgroudDrawable.setBounds(0, 0, maxWidth, maxHeight);
			backgroudDrawable.draw(canvas);
		}
		super.dispatchDraw(canvas);
	}

	/**
	 * The previous bitmap is recycled before being replaced, so it must not be drawn anywhere else
	 * afterwards.
	 */
	public void setBackground2(BitmapDrawable drawable) {
		if (backgroudDrawable != null && backgroudDrawable.getBitmap() != null) {
			backgroudDrawable.getBitmap().recycle();
		}
		backgroudDrawable = drawable;
		invalidate();
	}

}
