/*
 * Splits the view's height into equal rows, one per letter, and maps a touch's y to the row under
 * it. That row is drawn red, and the listener is told its letter; the highlight clears once the
 * gesture leaves DOWN/MOVE. Drawing and hit-testing both read the letters array that setSearch
 * swaps, so the row count always matches between them.
 */
package com.pingan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 联系人列表右侧的字母导引条："#" 和 A-Z，开启搜索时顶部多一个 "!"（搜索入口）。
 * 手指按下和移动时报告手指下的字母。
 */
public class MySideBar extends View {

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}

	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private String[] letters = LETTERS;
	private OnTouchingLetterChangedListener listener;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int textColor = Color.GRAY;
	private int choose = -1;

	public MySideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	public void setSearch(boolean search) {
		if (search) {
			// A fresh array with "!" at index 0 leaves the shared LETTERS untouched; 27 rows
			// become 28.
			letters = new String[LETTERS.length + 1];
			letters[0] = "!";
			System.arraycopy(LETTERS, 0, letters, 1, LETTERS.length);
		} else {
			letters = LETTERS;
		}
		invalidate();
	}

	public void setTextColor(int color) {
		textColor = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Text is 80% of a row's height, and its baseline sits 20% of a row above that row's
		// bottom edge.
		float cell = (float) getHeight() / letters.length;
		paint.setTextSize(cell * 0.8f);
		for (int i = 0; i < letters.length; i++) {
			paint.setColor(i == choose ? Color.RED : textColor);
			float x = (getWidth() - paint.measureText(letters[i])) / 2;
			canvas.drawText(letters[i], x, cell * (i + 1) - cell * 0.2f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (getHeight() == 0) {
				return true;
			}
			// The ratio y/height times the row count picks the row: with 27 rows and a height of
			// 540, y = 45 gives row 2, "B". Clamping keeps touches above or below the view on the
			// first or last row.
			int i = (int) (event.getY() / getHeight() * letters.length);
			i = Math.max(0, Math.min(letters.length - 1, i));
			// A DOWN always reports, even on the same row; a MOVE reports only when the row
			// changes, so sliding within one letter fires once.
			if (event.getAction() == MotionEvent.ACTION_DOWN || i != choose) {
				choose = i;
				if (listener != null) {
					listener.onTouchingLetterChanged(letters[i]);
				}
				invalidate();
			}
			return true;
		// UP, CANCEL and every other action clear the highlight.
		default:
			choose = -1;
			invalidate();
			return true;
		}
	}
}
