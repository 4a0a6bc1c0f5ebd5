/*
 * Settings page shown inside MainActivity. It displays the saved account number and wires each row
 * to open another activity with the shared transition animation. The host is cast in onCreate, so
 * the view setup and every click handler rely on it being MainActivity. Taps on the user and
 * keyboard views go to this fragment's own onClick, which swaps the main content to another
 * fragment by name. Resume and pause report to TCAgent, and resume also resets the shared header
 * title.
 */
package com.pingan.pavoipphone.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.ui.activities.AboutActivity;
import com.pingan.pavoipphone.ui.activities.EarnTelephoneFareActivity;
import com.pingan.pavoipphone.ui.activities.FeedbackActivity;
import com.pingan.pavoipphone.ui.activities.ForgetPwdActivity;
import com.pingan.pavoipphone.ui.activities.LifeServiceActivity;
import com.pingan.pavoipphone.ui.activities.MainActivity;
import com.pingan.pavoipphone.util.AccountKeeper;
import com.pingan.pavoipphone.util.AnalysisUtil;
import com.pingan.pavoipphone.util.Tools;
import com.pingan.widget.PAHeadView;
import com.tendcloud.tenddata.TCAgent;

public class SettingsFragment extends BaseFragment implements View.OnClickListener{
	public static final String TAG = "SettingsFragment";
	/**
	 * getName returns this value, which SplashFragment also uses as its NAME.
	 */
	public static final String NAME = "Seetings";
	private RelativeLayout getItemInput;
	private RelativeLayout input_item;
	private RelativeLayout life_yellow_page_item;
	private RelativeLayout feedback_item;
	private RelativeLayout about;
	private MainActivity activity;
	private String phoneNumber;
	private TextView tvPhoneNumber;
	private RelativeLayout rlPhoneInput;
	private PAHeadView mHeadView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires MainActivity as the host; any other host throws ClassCastException.
		// onCreateView and the listeners use this field, so it must be set before the view is
		// built.
		activity = (MainActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mRootView = inflater.inflate(R.layout.fragment_setting, null);
		// The account is read again each time the view is created, so the displayed number follows
		// the currently saved account.
		phoneNumber = AccountKeeper.getAccount(activity);
		
		initView(mRootView);
		return mRootView;
	}

	private void initView(View v) {
		// The header belongs to the host activity's layout, not to this fragment's view, so it is
		// looked up through the activity.
		mHeadView = (PAHeadView) activity.findViewById(R.id.headview);
		tvPhoneNumber = (TextView) v.findViewById(R.id.tvNumber);
		
		// With no saved account, the number TextView keeps whatever text the layout gives it.
		if(phoneNumber!=null){
			tvPhoneNumber.setText(phoneNumber);
		}
		
		getItemInput = (RelativeLayout) v.findViewById(R.id.get_item);
		input_item = (RelativeLayout) v.findViewById(R.id.input_item);
		about = (RelativeLayout) v.findViewById(R.id.about);
		feedback_item = (RelativeLayout) v.findViewById(R.id.feedback_item);
		life_yellow_page_item = (RelativeLayout) v.findViewById(R.id.rl_life_yellow_page);
		
		AQuery aq = new AQuery(v);
		aq.id(R.id.user).clicked(this);
		aq.id(R.id.keyboard).clicked(this);

		 getItemInput.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 Intent intent = new Intent();
				 intent.setClass(activity, EarnTelephoneFareActivity.class);
				 activity.startActivity(intent);
				 Tools.openActivityAnimation(activity);
			 }
		 });

		 about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e(TAG, "设置-->关于");
				AnalysisUtil.event_setting_aboutvp(activity);
				Intent intent = new Intent();
				intent.setClass(activity, AboutActivity.class);
				activity.startActivity(intent);
				Tools.openActivityAnimation(activity);

			}
		});

		input_item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Log.e(TAG, "设置-->重置密码");
				Intent intent = new Intent();
				intent.setClass(activity, ForgetPwdActivity.class);
				// The intent carries this fragment's TAG under activityFlag, marking settings as
				// the caller.
				intent.putExtra("activityFlag", TAG);
				activity.startActivity(intent);
				Tools.openActivityAnimation(activity);
			}
		});

		feedback_item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Log.e(TAG, "设置-->意见反馈");
				Intent intent = new Intent();
				intent.setClass(activity, FeedbackActivity.class);
				activity.startActivity(intent);
				Tools.openActivityAnimation(activity);
			}
		});
		
		life_yellow_page_item.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Log.e(TAG, "设置-->意见反馈");
				Intent intent = new Intent();
				intent.setClass(activity, LifeServiceActivity.class);
				activity.startActivity(intent);
				Tools.openActivityAnimation(activity);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with TCAgent.onResume below, so the analytics page session matches this
		// fragment's visible time.
		TCAgent.onPause(activity);
	}

	@Override
	public void onResume() {
		super.onResume();
		TCAgent.onResume(activity);
		// The header is shared with other fragments of the host, so its title is reset on every
		// resume.
		activity.getHeadView().setTitle(R.string.setting);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void onClick(View v) {
		// Only the user and keyboard views are registered with this listener. Each swaps the
		// host's content to the fragment named by the string passed.
		switch (v.getId()) {
		case R.id.user:
			activity.inflateContentWithFragment("Contacts");
			break;
		case R.id.keyboard:
			activity.inflateContentWithFragment("RecentCalls");

		}
	}
}
