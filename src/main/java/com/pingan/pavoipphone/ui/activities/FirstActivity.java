/*
 * Acts as the splash host: it hides the base title and buttons and shows SplashFragment in the
 * content area. actionStart launches it with FLAG_ACTIVITY_NO_HISTORY, so it is dropped from the
 * back stack once the user leaves it. onActivityResult finishes it when a login or register
 * screen, started with the matching request code, returns its OK code.
 */
package com.pingan.pavoipphone.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pingan.pavoipphone.services.CallService;
import com.pingan.pavoipphone.ui.fragments.SplashFragment;

public class FirstActivity extends BaseActivity {
    protected static final String TAG = "SplashActivity";
    public static final int REQUEST_CODE_LOGIN_RESULT = 1003;
    public static final int REQUEST_CODE_REGISTER_RESULT = 1004;
    public static final int RESULT_CODE_LOGIN_OK = 1001;
    public static final int RESULT_CODE_REGISTER_OK = 1002;
    public static boolean isGotoCallActivity = false;
    public static boolean isLogins = false;
    private CallService service = null;

    /*
     * 启动欢迎界面
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "on create");

        this.setTitle("一键登录");
        this.showRightButton(false);
        this.showBackButton(false);
        this.showTitle(false);
        SplashFragment fLogin = new SplashFragment();
        this.showFragment(getContendId(), fLogin);
    }

    /**
     * Starts splash activity with appropriated flags
     *
     * @param context
     */
    public static void actionStart(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.setClass(context, FirstActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each check pairs one request code with its own OK code. Any other pair, such as a login
        // request that returns the register OK code, leaves the activity open.
        if (requestCode == REQUEST_CODE_LOGIN_RESULT
                && resultCode == RESULT_CODE_LOGIN_OK) {
            finish();
        }
        if (requestCode == REQUEST_CODE_REGISTER_RESULT
                && resultCode == RESULT_CODE_REGISTER_OK) {
            finish();
        }
    }
}
