/*
 * Shows a three-page swipe tutorial only while the stored "isFirstIn" value is true; otherwise it
 * forwards straight to SplashActivity. The pager's dot row follows the selected page. Leaving the
 * last page with a drag that does not settle clears isFirstIn and opens SplashActivity, so later
 * launches skip the guide. The register and login buttons open those screens with this class's tag
 * as the "flag" extra, and they are hidden when both an account and a password are already stored.
 */
package com.pingan.pavoipphone.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.ui.adapters.GuideAdapter;
import com.pingan.pavoipphone.util.AccountKeeper;
import com.pingan.pavoipphone.util.SharePreferenceUtil;
import com.pingan.pavoipphone.util.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导界面
 *
 */
public class GuideActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * 启动注册、登录界面时作为"flag"传递的来源标识
	 */
	public static final String guideActivityTag = "GuideActivity";

	// 声明ViewPager
	private ViewPager pager;
	// 声明适配器
	private GuideAdapter adapter;
	// 声明一个集合存放布局文件
	private List<View> list;
	// 声明存放下的点的数组
	private ImageView[] ivs;
	// 声明存放点的资源id
	private int[] ids = new int[] { R.id.iv1, R.id.iv2, R.id.iv3 };
	// 注册和登录按钮
	private Button register;
	/**
	 * The two ids for these buttons are the ones matched in onClick.
	 */
	private Button login;
	
	
	private LinearLayout ll_register_login;
	// 判断是否是第一次进入软件
	private boolean isFirstIn = false;
	private final int GOHOME = 9000;
	private final int GOGUIDE = 9001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 获得第一次进入软件
		isFirstIn = (Boolean) SharePreferenceUtil.getValue(GuideActivity.this, "isFirstIn", true);
		if (isFirstIn) {

			setContentView(R.layout.guide);

			// 初始化集合
			initview();

			// 初始化点ivs的集合
			inittvs();
		}else {
            // No layout is set on this path. The activity only forwards and finishes.
            Intent intnet = new Intent(GuideActivity.this, SplashActivity.class);
            startActivity(intnet);
            finish();
        }
	

	}
	
 
	/**
	 * 初始化集合
	 */
	public void initview() {
		// 转化成布局文件，并声明为view
		LayoutInflater lf = LayoutInflater.from(this);

		// The page order here decides which page counts as last in onPageScrollStateChanged.
		list = new ArrayList<View>();

		list.add(lf.inflate(R.layout.g1, null));
		list.add(lf.inflate(R.layout.g2, null));
		list.add(lf.inflate(R.layout.g3, null));
		adapter = new GuideAdapter(list, GuideActivity.this);
		register = (Button) findViewById(R.id.register);
		login = (Button) findViewById(R.id.login);
		ll_register_login = (LinearLayout) findViewById(R.id.ll_register_login_button1);
		String phone =  AccountKeeper.getAccount(GuideActivity.this);
		String password = AccountKeeper.getPassword(GuideActivity.this);
		// With both values stored, the register/login row is hidden and the user leaves only by
		// swiping past the end.
		if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(password)) {
		    ll_register_login.setVisibility(View.GONE);
		}
		register.setOnClickListener(this);
		login.setOnClickListener(this);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Clears every dot, then marks only the selected one. The loop bound is
				// ids.length, so ivs must hold one dot per id.
				for (int i = 0; i < ids.length; i++) {
					ivs[i].setBackgroundResource(R.drawable.dian_empty);
				}
				ivs[position].setBackgroundResource(R.drawable.dian);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
				System.out.println("arg0---" + arg0);
				System.out.println("arg1---" + arg1);
				System.out.println("arg2---" + arg2);
			}

			// True after a swipe settles onto a page, false while a drag is in progress. IDLE on
			// the last page exits only when it is false.
			private boolean flag;

			@Override
			public void onPageScrollStateChanged(int arg0) {
				System.out.println("onPageScrollStateChanged-arg0" + arg0);
				switch (arg0) {
				case ViewPager.SCROLL_STATE_IDLE:
					// 是否到及最后一页
					if (pager.getCurrentItem() == (pager.getAdapter()
							.getCount() - 1) && !flag) {
						SharePreferenceUtil.setValue(GuideActivity.this, "isFirstIn", false);
						SplashActivity.actionStart(GuideActivity.this);
						
						finish();
					}
					break;
				case ViewPager.SCROLL_STATE_SETTLING:
					flag = true;
					break;
				case ViewPager.SCROLL_STATE_DRAGGING: // 手势滑动中
					flag = false;
					break;
				}
			}
		});

	}

	/**
	 * 初始化ivs数组
	 */
	public void inittvs() {
		// Must run after initview, since it sizes the dot array from list. list may not be longer
		// than ids, or ids[i] goes out of range.
		ivs = new ImageView[list.size()];
		for (int i = 0; i < list.size(); i++) {
			ivs[i] = (ImageView) findViewById(ids[i]);
		}
		ivs[0].setBackgroundResource(R.drawable.dian);
	}


	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.register:
			// 默认用户在此页选择注册,走注册流程
			intent = new Intent();
			intent.putExtra("flag", GuideActivity.guideActivityTag);
			intent.setClass(this, RegisterActivity.class);
			// Uses FirstActivity's request codes for the register and login results.
			startActivityForResult(intent, FirstActivity.REQUEST_CODE_REGISTER_RESULT);
			Tools.openActivityAnimation(this); // 普通跳转特效
			break;
		case R.id.login:
			// 点击登录按钮,进入登录流程
			intent = new Intent();
			intent.putExtra("flag", guideActivityTag);
			intent.setClass(this, LoginActivity.class);
			startActivityForResult(intent, FirstActivity.REQUEST_CODE_LOGIN_RESULT);
			Tools.openActivityAnimation(this); // 普通跳转特效
			break;

		default:
			break;
		}
	}
	
}
