/*
 * Gathers small UI and string helpers: centred custom toasts, styled toasts, dialogs shown through
 * BlackDialog and CommonDialog, slide transition animations, density conversions and string
 * checks. The one piece of shared state is the static dialog field. showBlackDialogWithoutCloseBtn
 * sets it, and hideNetDialog dismisses whatever it last set, so that show call must come first.
 * The remaining helpers are independent static functions of their arguments.
 */
package com.pingan.pavoipphone.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.common.CommonDialog;
import com.pingan.widget.BlackDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tools {
	/**
	 * 比较两个数组是否相同
	 * 
	 */
	public static boolean isArrayEquals(int[] a1, int[] a2) {
		boolean result = true;

		// Two null arrays count as equal, while a null and a non-null array do not. Otherwise the
		// lengths must match and every element must match.
		if (a1 == null) {
			result = a2 == null;
		} else {
			if (a2 == null || a1.length != a2.length) {
				result = false;
			} else {
				for (int i = 0; i < a1.length; i++) {
					if (a1[i] != a2[i]) {
						result = false;
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * show a Toast in the screen center.
	 * 
	 * @param ctx
	 * @param Content
	 * @param isLong
	 */
	public static void showMidddleToast(Context ctx, String title,
			String Content, boolean isLong) {
		View contentView = LayoutInflater.from(ctx).inflate(
				R.layout.black_toast, null);
		TextView tv = (TextView) contentView.findViewById(R.id.content);
		tv.setText(Content);
		TextView tvTitle = (TextView) contentView.findViewById(R.id.title);
		tvTitle.setText(title);

		Toast toast = new Toast(ctx);
		toast.setView(contentView);
		toast.setGravity(Gravity.CENTER, 0, 0);
		if (isLong)
			toast.setDuration(Toast.LENGTH_LONG);
		else
			toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * 需要两个按钮的Dialog
	 * 
	 * @param ctx
	 * @param content
	 * @param onclickLeftBtn
	 * @param onclickRightBtn
	 */
	public static void showBlackDialog(Context ctx, String content,
			View.OnClickListener onclickLeftBtn,
			View.OnClickListener onclickRightBtn) {
		BlackDialog dialog = new BlackDialog(ctx);
		dialog.setContent(content);
		dialog.setLeftButtonOnclick(onclickLeftBtn);
		dialog.setRightButtonOnclick(onclickRightBtn);
		dialog.show();
	}
	
	public static void showColorfulToast(Context context,String content, String content2, int duration,int costLength){
		View contentView = LayoutInflater.from(context).inflate(R.layout.view_colorful_toast, null);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.commDialog_width), ViewGroup.LayoutParams.WRAP_CONTENT);
		contentView.setLayoutParams(lp);
		TextView tv = (TextView) contentView.findViewById(R.id.content);
		tv.setText(content);
		TextView content2TV= (TextView) contentView.findViewById(R.id.content_second_line);
		SpannableStringBuilder style=new SpannableStringBuilder(content2);
		//设置字体颜色
		style.setSpan(new ForegroundColorSpan(Color.RED), content2.length()-4-costLength, content2.length()-4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		style.setSpan(new RelativeSizeSpan(2.0f), content2.length()-4-costLength, content2.length()-4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		style.setSpan(new StrikethroughSpan(), content2.length()-4-costLength, content2.length()-4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);	
		style.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), content2.length()-4-costLength, content2.length()-4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		content2TV.setText(style);
		
		Toast toast = new Toast(context);
		toast.setView(contentView);
		toast.setGravity(Gravity.CENTER, 0, 0);
		// duration goes straight to Toast, so callers pass Toast.LENGTH_SHORT or
		// Toast.LENGTH_LONG.
		toast.setDuration(duration);
		toast.show();
	}
	
	/**
	 * Holds the dialog from the most recent showBlackDialogWithoutCloseBtn call. Each call
	 * replaces it.
	 */
	static CommonDialog dialog;

	/**
	 * 单个按钮的Dialog
	 * 
	 * @param ctx
	 * @param content
	 * @param onclickRightBtn
	 * @param rightBtnText
	 */
	public static void showBlackDialogWithoutCloseBtn(Context ctx, String content,
			View.OnClickListener onclickRightBtn, String rightBtnText) {
		dialog = new CommonDialog(ctx,null);
		dialog.setContent2(content);
		dialog.setContentGone();
		dialog.setOkBtnListener(onclickRightBtn);
		dialog.setDefaultCancelBtnListener();
		dialog.show();

	}

	/**
	 * 关闭提示对话框
	 */
	public static void hideNetDialog() {
		// Throws NullPointerException if no dialog was shown since the class loaded.
		dialog.dismiss();

	}
	
	public static void openActivityAnimation(Activity context){
		context.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}
	
	public static void finishActivityAnimation(Activity context){
		context.overridePendingTransition(R.anim.slide_left_in,R.anim.slide_right_out);
	}
// 去掉字符串中的空格、回车、换行符、制表符
	public static String replaceBlank(String str) {
		String dest = "";
		if (str != null) {
			// \s* already covers spaces, tabs and line breaks, and it also matches empty strings,
			// which replaceAll replaces with nothing. A null input yields "".
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}
	
//	详细判断字符串中是否包含中文
	public static boolean hasChinese(String c){
		boolean result = false;
		// c must be non-null. Besides ideographs, the check also accepts general punctuation, CJK
		// punctuation and half- or full-width forms, so a string with only a full-width comma
		// returns true.
		char[] charC = c.toCharArray();
		for (char c1 : charC) {
			Character.UnicodeBlock ub = Character.UnicodeBlock.of(c1);
			 if (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS 
					 || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS 
					 || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
					 || ub == Character.UnicodeBlock.GENERAL_PUNCTUATION 				
					 || ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION 
					 || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
		      
				result =  true;
				break;
			}
		}
		return result;
	}
	
	public static void sendServiceLogoutBroadCast(Context context){
		Intent logoutservice = new Intent("com.pingan.pavoipphone.service.exit");
		
		context.sendBroadcast(logoutservice);
	}

	 public static int dip2px(Context context, float dpValue) {  
	        final float scale = context.getResources().getDisplayMetrics().density;  
	        // Adding 0.5 rounds positive results, e.g. 10.3 dp at density 2.0 gives 20.6 + 0.5,
	        // which is 21.
	        return (int) (dpValue * scale + 0.5f);  
	    }  
	       
	    public static int px2dip(Context context, float pxValue) {  
	        final float scale = context.getResources().getDisplayMetrics().density;  
	        return (int) (pxValue / scale + 0.5f);  
	    }
	    @SuppressLint("SimpleDateFormat")
		 public static String getNowDate() {  
				SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				return sDateFormat.format(new Date());
			
		}

	// 截取文件名称
		public static String getFileName(String filePath) {

			if (filePath != null && filePath.length() > 0) {
				// With no '/', lastIndexOf returns -1 and the whole path is returned. A trailing
				// '/' yields "", and "a/b.txt" yields "b.txt".
				int io = filePath.lastIndexOf("/");
				return filePath.substring(io + 1,
						filePath.length());
			} else
				return null;
		}
}
