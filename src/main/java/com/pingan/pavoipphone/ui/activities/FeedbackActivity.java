/*
 * Collects a feedback message and an optional contact number and sends them through
 * CommitFeedbackThread, whose result messages arrive at handler. A draft of the message is kept in
 * the private "feedback" preferences under the key "content". The draft is restored into the field
 * in onCreate, saved when the commit times out or fails, and blanked after a successful commit.
 * While a commit is in flight, startProgress shows an animated image and disables the button, and
 * every result path calls stopProgress to undo that.
 */
package com.pingan.pavoipphone.ui.activities;

import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.common.CommitFeedbackThread;
import com.pingan.pavoipphone.common.CommonDialog;
import com.pingan.pavoipphone.util.Tools;

public class FeedbackActivity extends BaseActivity {

    protected static final String TAG = "FeedbackActivity";
    private EditText feedback_number, feedback_content;
    private ImageView progressBar;
    private AnimationDrawable animationDrawable;
    private Button feedback_commit;
    private String number, content;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences are opened before initView so they are ready. getOldContent then fills
        // the message field that initView blanked.
        preferences = getSharedPreferences("feedback", MODE_PRIVATE);
        View view = getLayoutInflater().inflate(R.layout.activity_setting_feedback,
                null);
        FrameLayout f = (FrameLayout) findViewById(R.id.linearlayout_container);
        f.addView(view);
        initView();
        getOldContent();
    }

    public void initView() {

        feedback_number = (EditText) findViewById(R.id.feedback_number);
        feedback_content = (EditText) findViewById(R.id.feedback_content);
        feedback_content.setText("");
        progressBar = (ImageView) findViewById(R.id.feedback_progress);
        feedback_commit = (Button) findViewById(R.id.feedback_commit);
        feedback_commit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Progress starts before validation, so each early return must call stopProgress,
                // or the button stays disabled.
                startProgress();
                content = feedback_content.getText().toString().trim();
                number = feedback_number.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    Toast.makeText(FeedbackActivity.this, getResources().getString(R.string.feedback_nocontent), Toast.LENGTH_SHORT).show();
                    stopProgress();
                    return;
                }
                // The limit counts the characters of the trimmed text: 600 passes and 601 is
                // rejected.
                if (content.length() > 600) {
                    Toast.makeText(FeedbackActivity.this, getResources().getString(R.string.feedback_more600), Toast.LENGTH_SHORT).show();
                    stopProgress();
                    return;
                }
                Log.e(TAG, "number-->" + number);
                // content stays in a field so that saveContent can store exactly this text if the
                // commit fails or times out.
                new CommitFeedbackThread(FeedbackActivity.this, handler, content, number).start();
            }
        });
        feedback_number.addTextChangedListener(new TextWatcher() {
            // Holds the latest text, set in onTextChanged and checked in afterTextChanged.
            String temp;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                temp = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text longer than 30 characters is cut to its first 30, with the cursor moved to
                // the end; pasting 35 characters, for example, keeps the first 30. setText runs
                // this watcher again with 30 characters, which passes the check, so it does not
                // loop.
                if (!TextUtils.isEmpty(temp) && temp.length() > 30) {
                    number = temp.substring(0, 30);
                    feedback_number.setText(number);
                    feedback_number.setSelection(number.length());
                    Toast.makeText(FeedbackActivity.this, getResources().getString(R.string.feedback_more30), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        });
        this.getHeadView().setRightBtnVisibility(View.INVISIBLE);
        this.getHeadView().setTitle(getResources().getString(R.string.setting_feedback));
        this.setLeftButtonText("");
        this.getHeadView().setLeftBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Tools.finishActivityAnimation(FeedbackActivity.this);
            }
        });
    }

    /**
     * Created during activity construction on the main thread, so the view updates made inside are
     * on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CommitFeedbackThread.TIME_OUT:
                    stopProgress();
                    Toast.makeText(FeedbackActivity.this, getResources().getString(R.string.feedback_timeout), Toast.LENGTH_SHORT)
                            .show();
                    // On failure the input stays on screen and is also saved as a draft for the
                    // next visit.
                    saveContent();
                    break;
                case CommitFeedbackThread.COMMIT_FAIL:
                    stopProgress();
                    Toast.makeText(FeedbackActivity.this, getResources().getString(R.string.feedback_commitfail), Toast.LENGTH_SHORT)
                            .show();
                    saveContent();
                    break;
                case CommitFeedbackThread.COMMIT_OK:
                    stopProgress();
                    showSucessDialog(getResources().getString(R.string.feedback_commitok));
                    // On success both the fields and the stored draft are blanked, so nothing is
                    // restored next time.
                    clearET();
                    clearContent();
                    break;
                default:
                    break;
            }
        }
    };

    public void showSucessDialog(String str) {
        // If the activity is finishing, no dialog is built and the message is shown as a toast
        // instead.
        if (!this.isFinishing()) {
            final CommonDialog dialog = new CommonDialog(this,
                    new CommonDialog.DialogInterface() {

                        @Override
                        public void contentShow() {

                        }

                        @Override
                        public void contentHide() {
                        }
                    });
            dialog.setContent(getResources().getString(R.string.feedback_dialogtitle));
            // The title text is set and then hidden, leaving only the content2 message and the OK
            // button visible.
            dialog.setContentGone();
            dialog.setCancelBtnGone();
            dialog.setContent2(str);
            dialog.setOkBtnText(getResources().getString(R.string.feedback_dialogok));
            dialog.setOkBtnListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            clearET();
                            dialog.dismiss();

                            // The dialog is dismissed before closeFeedback so that it ends before
                            // the activity finishes.
                            closeFeedback();
                        }
                    });
            dialog.setDefaultCancelBtnListener();
            dialog.show();
        } else {
            Toast.makeText(FeedbackActivity.this, str, Toast.LENGTH_SHORT)
                    .show();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        Tools.finishActivityAnimation(this);
    }

    public void stopProgress() {
        // Acts only while the image is visible and its animation is running, so repeated calls do
        // nothing. animationDrawable is assigned by startProgress, which the commit path calls
        // before any result can arrive.
        if (progressBar.getVisibility() == View.VISIBLE && animationDrawable.isRunning()) {
            progressBar.setVisibility(View.GONE);
            animationDrawable.stop();
            feedback_commit.setText(getResources().getString(R.string.feedback_commit));
            feedback_commit.setEnabled(true);
        }
    }

    public void startProgress() {
        progressBar.setVisibility(View.VISIBLE);
        // The image's background must be an AnimationDrawable, or the cast throws. It is fetched
        // again on each start.
        animationDrawable = (AnimationDrawable) progressBar.getBackground();
        animationDrawable.start();
        feedback_commit.setEnabled(false);
        feedback_commit.setText("");
    }

    public void saveContent() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("content", content);
        // commit writes to storage synchronously on the calling thread.
        editor.commit();
    }

    public void clearContent() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("content", "");
        editor.commit();
    }

    public void getOldContent() {
        // A missing key yields an empty string, so on first use the field is just blanked.
        String oldcontent = preferences.getString("content", "");
        feedback_content.setText(oldcontent);
    }

    public void clearET() {

        feedback_number.setText("");
        feedback_number.clearFocus();
        feedback_content.setText("");
        feedback_content.requestFocus();
        feedback_content.setHint(getResources().getString(R.string.feedback_ccontenthint));
        feedback_number.setHint(getResources().getString(R.string.feedback_numberhint));

    }

    public void closeFeedback() {
        finish();
        Tools.finishActivityAnimation(this);
    }

}
