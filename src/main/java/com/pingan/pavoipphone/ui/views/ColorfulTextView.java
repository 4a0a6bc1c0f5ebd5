/*
 * Draws a single line of text one character at a time, colouring each index listed in
 * matchedPositions with the highlight colour and the rest with the basic colour. setText stores
 * the text and positions and measures a width for each character. onSizeChanged repeats that
 * measurement because it is skipped while the view has no size. onDraw cuts text wider than the
 * view, appends the ellipsis string, then advances x by the stored widths and stops at the right
 * edge.
 */
package com.pingan.pavoipphone.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.pingan.pavoipphone.R;

import java.util.List;

public class ColorfulTextView extends View {
	private static final String TAG = "ColorfulTextView";
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Indices into the drawn string, looked up with contains; null means nothing is highlighted.
	 */
	private List<Integer> matchedPositions; // 标识搜索关键字在原始属性中被匹配到的关键字下标
	private int basicTextColor = Color.WHITE; // 文本中非搜索关键字出现代的颜色
	private int highlightTextColor = Color.RED; // 文本中搜索关键字的颜色
	private float textSize;// 文本的字号

	public ColorfulTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ColorfulText);
		basicTextColor = a.getColor(R.styleable.ColorfulText_textColor, Color.WHITE);
		highlightTextColor = a.getColor(R.styleable.ColorfulText_heightColor, Color.RED);
		textSize = a.getDimension(R.styleable.ColorfulText_textSize, 20);
		a.recycle();
		initialize();
	}

	private void initialize() {
		mPaint.setTextSize(textSize);
		mPaint.setColor(basicTextColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int width = getWidth();
		final int height = getHeight();
		if (width == 0 || height == 0 || mText == null)
			return;
		String text = null;
		// 计算文本的宽度
		float textwidth = mPaint.measureText(mText);

		String suoluehao = getResources().getString(R.string.ellipsis);// 代表省略号。
		float sluehaolength = mPaint.measureText(suoluehao);// 省略号的长度

		if (textwidth <= width) {
			text = mText;
		} else if (textwidth > width) {
			// breakText counts the leading characters that fit in the width left after the
			// ellipsis: on a 200px view with a 15px ellipsis, up to 185px of text is kept.
			int number = mPaint.breakText(mText, true, width - sluehaolength,
					null);
			text = mText.substring(0, number);
			text = text + getResources().getString(R.string.ellipsis);
		}

		char[] strText = text.toCharArray();// 将String转换城数组
		float x = 0;
		// 逐个字符绘制文本
		for (int i = 0; i < strText.length; i++) {
			if (matchedPositions != null && matchedPositions.contains(i)) {
				mPaint.setColor(highlightTextColor);
			} else {
				mPaint.setColor(basicTextColor);
			}
			// The baseline is (height + text size) / 2: a 60px view with size 20 puts it at 40.
			canvas.drawText(strText, i, 1, x, (height + mPaint.getTextSize())
					/ 2f, mPaint);
			// x advances by widths measured on mText, indexed by the position in the drawn string.
			x += widths[i];
			if (x >= width)
				break;
		}
	}

	private String mText; // 用来显示的文本
	private float[] widths; // 存放文本中各个字符所占的长度

	public void setText(String text, List<Integer> matchedPositions) {
		mText = text;
		this.matchedPositions = matchedPositions;
		calculateTextPositions();
		invalidate();
	}

	// 当布局大小发生变化的时候，这个函数会被调用
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// 重新计算text中的字符分别所占的长度
		calculateTextPositions();
	}

	private void calculateTextPositions() {
		int width = getWidth();
		int height = getHeight();
		if (width == 0 || height == 0 || mText == null)
			return;
		// One float per character of mText, replaced on each call.
		widths = new float[mText.length()];
		mPaint.getTextWidths(mText, widths);
	}
}
