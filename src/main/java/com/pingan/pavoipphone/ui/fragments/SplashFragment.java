/*
 * Welcome screen with login and register buttons. Each button starts its activity for a result
 * with a request code from FirstActivity, plays the transition animation, then finishes the host
 * activity. Resume and pause report to TCAgent.
 */
package com.pingan.pavoipphone.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.ui.activities.FirstActivity;
import com.pingan.pavoipphone.ui.activities.LoginActivity;
import com.pingan.pavoipphone.ui.activities.RegisterActivity;
import com.pingan.pavoipphone.util.AnalysisUtil;
import com.pingan.pavoipphone.util.NetworkUtil;
import com.pingan.pavoipphone.util.Tools;
import com.tendcloud.tenddata.TCAgent;

public class SplashFragment extends BaseFragment implements View.OnClickListener{
	public static final String NAME = "Seetings";
	public static final String TAG = "SplashFragment";

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

		}
	};
	public Button loginButton;
	public Button registerButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mRootView = inflater.inflate(R.layout.activity_welcome, null);
		initView(mRootView);
		return mRootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		TCAgent.onResume(getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPause(getActivity());
	}

	private void initView(View mRootView) {
		loginButton = (Button) mRootView.findViewById(R.id.login);
		registerButton = (Button) mRootView.findViewById(R.id.register);

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.e(TAG, "启动页-->登录");
				AnalysisUtil.event_launch_login(getActivity());
				Intent intent = new Intent();
				intent.setClass(getActivity(), LoginActivity.class);
				// REQUEST_CODE_LOGIN_RESULT labels this launch as the login flow.
				getActivity().startActivityForResult(intent, FirstActivity.REQUEST_CODE_LOGIN_RESULT);

				Tools.openActivityAnimation(getActivity());
				// Finishing the host takes the welcome screen off the back stack once login opens.
				getActivity().finish();
			}
		});
		
		registerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Log.e(TAG, "启动页-->注册");
				AnalysisUtil.event_launch_register(getActivity());
				boolean isNetWorkAvailable = NetworkUtil
						.isNetworkAvailable(getActivity());
				// A missing network only shows a warning; the register screen still opens.
				if (!isNetWorkAvailable) {
					Toast.makeText(getActivity(), "当前网络链接失败,请检查网络设置",
							Toast.LENGTH_SHORT).show();
				}
				Intent intent = new Intent();
				intent.setClass(getActivity(), RegisterActivity.class);
				// REQUEST_CODE_REGISTER_RESULT labels this launch as the registration flow.
				getActivity().startActivityForResult(intent, FirstActivity.REQUEST_CODE_REGISTER_RESULT);
				Tools.openActivityAnimation(getActivity());
				getActivity().finish();
			}
		});
	}

	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * The buttons use their own listeners set in initView, so this interface method has nothing to
	 * handle.
	 */
	@Override
	public void onClick(View arg0) {

	}

}
