/*
 * Screen where the user edits Weibo post text before sending. It is started through actionStart
 * with the title, URL and image URL as intent extras. onCreate reads the extras, inflates the
 * layout into the container, wires the button and character counter in initView, and then creates
 * SinaWeiboShare. Pressing share posts the edited text with the default listener and closes the
 * screen.
 */
package com.pingan.pavoipphone.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.ui.activities.BaseActivity;
import com.pingan.pavoipphone.util.Tools;

public class SinaWeiboShareSendActivity extends BaseActivity{

    public static final String TAG = "share";
    public static int HOME_ARTICLE_MORE_PICTURE_SIZE = -1;
    public static int HOME_ARTICLE_ONE_PICTURE_SIZE = -1;

    private String mTitle;
    private String mImageUrl;
    private String mUrl;

    private Bitmap mShareBitmap;

    private SinaWeiboShare sinaWeiboShare;

    private Button btShare;
    private TextView restTipView;
    private EditText editText;

    /**
     * Character limit from resources, used only for the remaining-count tip.
     */
    private int maxLength;

    public static class WebPageParam {
        public static final String PARAM_TITLE = "title";
        public static final String PARAM_URL = "url";
        public static final String PARAM_IMAGE_URL = "image_url";
    }

    /**
     * Launcher that puts the three share values into the extras that onCreate reads back.
     */
    public static void actionStart(Activity context, String url, String title, String ImageUrl) {
        Intent intent = new Intent(context, SinaWeiboShareSendActivity.class);
        intent.putExtra(WebPageParam.PARAM_TITLE, title);
        intent.putExtra(WebPageParam.PARAM_URL, url);
        intent.putExtra(WebPageParam.PARAM_IMAGE_URL, ImageUrl);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUrl = getIntent().getStringExtra(WebPageParam.PARAM_URL);
        mTitle = getIntent().getStringExtra(WebPageParam.PARAM_TITLE);
        mImageUrl = getIntent().getStringExtra(WebPageParam.PARAM_IMAGE_URL);
        // Read before initView because the text watcher uses it when the initial text is set.
        maxLength = getResources().getInteger(R.integer.sina_weibo_share_max_length);
        View view = getLayoutInflater().inflate(R.layout.sina_weibo_send, null);
        FrameLayout linearlayout = (FrameLayout) findViewById(R.id.linearlayout_container);
        linearlayout.addView(view);

        initView();

        // Created after initView; the click handler only touches it when pressed, by which point
        // it is set.
        sinaWeiboShare = new SinaWeiboShare(this);
    }

    private void initView(){
        btShare = (Button) findViewById(R.id.bt_share);
        btShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String text = editText.getText().toString();
                // Empty text shows a toast and sends nothing.
                if (TextUtils.isEmpty(text)) {
                    Toast.makeText(SinaWeiboShareSendActivity.this, "请填写分享的内容", Toast.LENGTH_SHORT).show();
                } else {
                    // A null listener selects SinaWeiboShare's default listener; the screen
                    // finishes right after the call.
                    sinaWeiboShare.share(text, null, mShareBitmap);
                    finish();
                }
            }
        });

        restTipView = (TextView) findViewById(R.id.rest_tip);
        editText = (EditText) findViewById(R.id.edit_text);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Remaining count is clamped at zero, so a limit of 140 with 150 characters typed
                // shows 0 rather than -10.
                String text = String.format(SinaWeiboShareSendActivity.this.getString(R.string.share_sina_weibo_rest_tip), Math.max(0, maxLength - s.length()));
                restTipView.setText(Html.fromHtml(text));
            }
        });
        // Replaces the URL from the intent with the resource URL before building the initial text.
        mUrl = this.getResources().getString(R.string.share_sina_weibo_url);
        // The watcher is already attached, so setting the initial text also fills the
        // remaining-count tip.
        editText.setText(SinaWeiboShare.createSendText(this, mTitle, mUrl));
        // Places the cursor after the prefilled text.
        editText.setSelection(editText.getText().length());
    }

    @Override
    protected void onResume() {
        super.onResume();
        getHeadView().setBackgroundResource(R.color.title_bar_blue);
        getHeadView().setTitle(R.string.share_sina_title);
        setLeftButtonText("");
        getHeadView().setRightBtnVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Applies the exit animation after finishing.
        Tools.finishActivityAnimation(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycles only when a bitmap was set; share already skips recycled bitmaps.
        if (mShareBitmap != null) {
            mShareBitmap.recycle();
        }
    }

}
