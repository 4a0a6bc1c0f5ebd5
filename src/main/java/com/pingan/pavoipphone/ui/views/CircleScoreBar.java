/*
 * Draws a square ring gauge: a background ring, a progress arc running clockwise from the top, two
 * thin white circles, a centred number with the unit "分" to its right, and the hint "剩余时长" below.
 * The constructor reads the attributes once, fixing colours, widths, paddings and text sizes.
 * onDraw then sets up the three paints again on every pass from those fields plus progress,
 * maxProgress and isUnknownMode. setProgress leaves unknown mode and redraws, while setUnknownMode
 * switches to showing the towline string in place of the number.
 */
package com.pingan.pavoipphone.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pingan.pavoipphone.R;

public class CircleScoreBar extends View {
	private static final String TAG = "CircleScoreBar";
	/**
	 * Kept for the resource lookups (colour, dimensions, strings) that onDraw makes on every pass.
	 */
	private Context context;

	/**
	 * 背景圆的画笔
	 */
	Paint backgroundPaint;
	/**
	 * 比例圆的画笔
	 */
	Paint progressPaint;
	/**
	 * 白色圆环的画笔
	 */
	Paint whiteCirclePaint;

	/**
	 * 进度最大值
	 */
	private int maxProgress = 100;

	/**
	 * 进度
	 */
	private int progress;

	/**
	 * 进度条背景颜色
	 */
	private int progressBackgroundColor;

	/**
	 * 进度条颜色
	 */
	private int progressColor;

	/**
	 * 字体颜色
	 */
	private int textColor;

	/**
	 * 进度条的宽
	 */
	private float progressBarWidth;

	/**
	 * 内部白色圆和外部白色圆之间距离
	 */
	private float innerCirclePadding;

	/**
	 * 外部白色圆与进度条之间距离
	 */
	private float outterCirclePadding;

	/**
	 * 白色圆的宽度
	 */
	private float whiteCircleWidth;

	/**
	 * 数字字号
	 */
	private float numberTextSize;
	/**
	 * 单位字号
	 */
	private float unitTextSize;
	/**
	 * 提示字号
	 */
	private float hintTextSize;

	/**
	 * 是否处于显示未知状态
	 */
	public boolean isUnknownMode = true;

	/**
	 * Each attribute missing from the RoundProgressBar set falls back to the literal default
	 * shown; getDimension defaults are raw pixel values.
	 */
	public CircleScoreBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// 初始化Paint
		progressPaint = new Paint();
		backgroundPaint = new Paint();
		whiteCirclePaint = new Paint();
		// 获取自定义属性
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.RoundProgressBar);
		progressBackgroundColor = typedArray.getColor(R.styleable.RoundProgressBar_Paint_In_Background_Color, 0xFFFFCC00);
		progressColor = typedArray.getColor(R.styleable.RoundProgressBar_Paint_Out_Background_Color, 0xFFFFCC00);
		textColor = typedArray.getColor(R.styleable.RoundProgressBar_Paint_Txt_Color, 0xFFFFCC00);
		progressBarWidth = typedArray.getDimension(R.styleable.RoundProgressBar_Paint_Width, 20);
		innerCirclePadding = typedArray.getDimension(R.styleable.RoundProgressBar_inner_circle_padding, 5);
		outterCirclePadding = typedArray.getDimension(R.styleable.RoundProgressBar_outter_circle_padding, 10);
		whiteCircleWidth = typedArray.getDimension(R.styleable.RoundProgressBar_white_circle_width, 1);
		numberTextSize = typedArray.getDimension(R.styleable.RoundProgressBar_number_text_size, 50);
		unitTextSize = typedArray.getDimension(R.styleable.RoundProgressBar_unit_text_size, 20);
		hintTextSize = typedArray.getDimension(R.styleable.RoundProgressBar_hint_text_size, 40);
		// The TypedArray is returned to its pool here, so every attribute must already be read.
		typedArray.recycle();
		// 默认显示未知时长
		isUnknownMode = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = this.getWidth();// 得到控件的宽與高
		int height = this.getHeight();
		// Both sides become the smaller one, so on a 300x200 view the gauge is a 200x200 square
		// anchored at the top-left corner.
		if (width != height) {
			width = height = Math.min(width, height);
		}

		// 计算环形图正中间的时间表达
		String minuteString = progress + "";
		int center = width / 2; // 获取当前圆心点位置
		canvas.drawColor(Color.TRANSPARENT);

		// 绘制进度条颜色
		progressPaint.setAntiAlias(true); // 消除锯齿
		progressPaint.setStyle(Paint.Style.STROKE);// 描边
		progressPaint.setStrokeWidth(progressBarWidth);// 设置圆弧的宽度
		progressPaint.setColor(progressColor);// 设置圆弧的颜色

		// 绘制背景色
		backgroundPaint.setAntiAlias(true); // 消除锯齿
		backgroundPaint.setStyle(Paint.Style.STROKE);// 描边
		backgroundPaint.setStrokeWidth(progressBarWidth);// 设置圆弧的宽度
		backgroundPaint.setColor(progressBackgroundColor);// 设置背景色

		// 绘制白色圆画笔
		whiteCirclePaint.setAntiAlias(true);
		whiteCirclePaint.setStyle(Paint.Style.STROKE);// 描边
		whiteCirclePaint.setStrokeWidth(whiteCircleWidth);// 设置圆弧的宽度
		whiteCirclePaint.setColor(context.getResources()
				.getColor(R.color.white40));// 设置白色圆颜色

		// A stroke is centred on its path, so insetting by half the bar width plus the outer
		// padding keeps the whole ring inside the square; with the defaults 20 and 10 on a 200px
		// square the oval spans 20 to 180.
		drawArea.left = (progressBarWidth / 2) + outterCirclePadding; // 左上角x
		drawArea.top = drawArea.left; // 左上角y
		drawArea.right = width - drawArea.left; // 右下角x
		// The arcs below start at 270, which is twelve o'clock on an Android canvas, and sweep
		// clockwise, so progress 25 of maxProgress 100 draws 90 degrees ending at three o'clock.
		drawArea.bottom = height - drawArea.left; // 右下角y

		// 绘制背景色
		canvas.drawArc(drawArea, 0, 360, true, backgroundPaint);
		// 根据进度画圆弧
		canvas.drawArc(drawArea, 270, 360 * (progress / (float) maxProgress),
				false, progressPaint);

		// 画圆内部白色圆
		canvas.drawCircle(center, center, (width / 2) - outterCirclePadding
				+ innerCirclePadding, whiteCirclePaint);
		// 画外侧白色圆
		canvas.drawCircle(center, center, width / 2 - (whiteCircleWidth / 2),
				whiteCirclePaint);

		// 先画单位分
		String unitMinuteString = "分";
		// 设置字号大小
		progressPaint.setTextSize(unitTextSize);
		// The unit width is measured now, at unitTextSize, because the paint's text size is
		// changed to the number size next.
		float minuteWidth = progressPaint.measureText(unitMinuteString, 0,
				unitMinuteString.length());
		// 如果大于99分则要减小字号
		// A local copy is reduced, so the configured size comes back once progress drops below 100.
		float numberTextSize = this.numberTextSize;
		// Three-digit values use the last_call_duration_three dimension and four-or-more-digit
		// values use last_call_duration_four, both cut to whole pixels by the int cast; values
		// under 100 keep the attribute size.
		if (progress >= 100 && progress <= 999) {
			numberTextSize = (int) context.getResources().getDimension(
					R.dimen.last_call_duration_three);
		}
		if (progress > 999) {
			numberTextSize = (int) context.getResources().getDimension(
					R.dimen.last_call_duration_four);
		}

		progressPaint.setTextSize(numberTextSize);
		float numberWidth = progressPaint.measureText(minuteString, 0,
				minuteString.length())
				+ minuteWidth;
		// From 1000 up, the width comes from a fixed four-character string, so the centring does
		// not shift with the digits shown.
		if (progress > 999) {
			// 四位及以上数字按固定四位宽度计算
			numberWidth = minuteWidth
					+ progressPaint.measureText("0123", 0, 4);
		}

		// 设置画笔画填充
		progressPaint.setStyle(Paint.Style.FILL);
		// 画笔线宽为1
		progressPaint.setStrokeWidth(1);
		// 设置文字颜色
		progressPaint.setColor(textColor);

		// From 10000 up the text is capped at "9999", and this branch is taken whether or not
		// unknown mode is on.
		if (progress >= 10000) {
			// 超过四位数时显示9999
			minuteString = "9999";
			// The baseline sits a sixth of the text size below centre: with numberTextSize 50 on a
			// 200px square it is at about 108.
			canvas.drawText(minuteString, width / 2 - numberWidth / 2
					,
					height / 2 + numberTextSize / 6, progressPaint);
		} else {
			// In unknown mode the towline string replaces the number and the width is measured
			// again with it; its baseline drops a quarter of the text size below centre instead of
			// a sixth.
			if (isUnknownMode) {
				// 未知状态下进度圆弧为零
				canvas.drawArc(drawArea, 270,
						360 * (0 / (float) maxProgress), false,
						progressPaint);
				// 显示未知时长的文字
				minuteString = getResources().getString(R.string.towline);
				// 先画单位分
				unitMinuteString = "分";
				// 设置字号大小
				progressPaint.setTextSize(unitTextSize);
				minuteWidth = progressPaint.measureText(unitMinuteString, 0,
						unitMinuteString.length());

				progressPaint.setTextSize(numberTextSize);
				numberWidth = progressPaint.measureText(minuteString, 0,
						minuteString.length())
						+ minuteWidth;

				canvas.drawText(minuteString, width / 2 - numberWidth / 2,
						height / 2 + numberTextSize / 4, progressPaint);
			} else {
				canvas.drawText(minuteString, width / 2 - numberWidth / 2,
						height / 2 + numberTextSize / 6, progressPaint);
			}
		}
		// The unit is drawn at its own size, with its baseline a quarter of unitTextSize below
		// centre.
		progressPaint.setTextSize(unitTextSize);
		// The number and unit together are numberWidth wide and centred, so the unit starts
		// where the centred number ends.
		canvas.drawText(
				unitMinuteString,
				width
						/ 2
						+ numberWidth / 2 - minuteWidth, height / 2 + 1
						* unitTextSize / 4, progressPaint);

		// 画下侧提示“剩余时长”
		String hintString = "剩余时长";
		// The hint is centred horizontally with its baseline at two thirds of the height, below
		// the number.
		progressPaint.setTextSize(hintTextSize);
		float hintWidth = progressPaint.measureText(hintString, 0,
				hintString.length());

		// 向下偏移
		canvas.drawText(hintString, width / 2 - hintWidth / 2, height * 2 / 3,
				progressPaint);

	}

	/**
	 * One rectangle is reused by every draw; its bounds are rewritten at the start of each pass.
	 */
	RectF drawArea = new RectF();

	public int getMaxProgress() {
		return maxProgress;
	}

	/**
	 * Does not redraw; the new maximum shows at the next draw.
	 */
	public void setMaxProgress(int maxProgress) {
		this.maxProgress = maxProgress;
	}

	/**
	 * Leaves unknown mode so the number is shown; invalidate must be called on the UI thread.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		isUnknownMode = false;
		invalidate();
	}

	/**
	 * 改变当前是否为未知时长状态
	 */
	public void setUnknownMode(boolean isUnknown) {
		isUnknownMode = isUnknown;
		// postInvalidate queues the redraw, so this setter may be called from any thread.
		postInvalidate();
	}

	/**
	 * 获取当前是否为未知时长状态
	 */
	public boolean isUnknownMode() {
		return isUnknownMode;
	}

}
