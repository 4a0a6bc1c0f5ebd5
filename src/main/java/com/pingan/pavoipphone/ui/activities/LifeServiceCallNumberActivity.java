/*
 * Lists named phone numbers for one category and lets the user call one by tapping it. On
 * creation, setDiferentAdapter reads the "flag" extra and picks one pair of parallel name/number
 * arrays. It sets the matching header title and binds an adapter built from that pair. setListener
 * then reads the tapped number back through that same adapter field and either starts the in-app
 * CallActivity or the system dialler. setDiferentAdapter runs before setListener in onCreate, so
 * the adapter is in place before any tap arrives.
 */
package com.pingan.pavoipphone.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.ui.adapters.LifeServiceNumberAdapter;
import com.pingan.pavoipphone.util.NetworkUtil;
import com.pingan.pavoipphone.util.Tools;

public class LifeServiceCallNumberActivity extends BaseActivity {
	protected static final String TAG = "LifeServiceActivity";
	private ListView lv_life_service;
	private String flag;
	private LifeServiceNumberAdapter adapter;
	/**
	 * Each *_names array is parallel to its *_numbers array: index i of one pairs with index i of
	 * the other, so both must keep the same length and order when entries are added or removed.
	 */
	private String [] life_service_pingankefu_names = {"个人寿险","团体寿险","产险","健康险","银行","信用卡","证券","一账通","平安网上车险","陆金所","期货","信托","资产管理","年金","VIP俱乐部","万里通","平安大华基金"};
	/**
	 * Numbers containing "95511转" are not dialled as written; the click listener reduces them to
	 * "95511".
	 */
	private String [] life_service_pingankefu_numbers = {"95511转1","95511转6","95511转5","95511转7","95511转3","95511转2","95511转8","95511转4","4008895512","4001666618","4008888933","4008819888","4008866338","95511转6转2","4008895511","4008666666","4008004800"};
	
	private String [] life_service_hotel_names = {"汉庭酒店","7天连锁酒店","如家酒店","锦江之星酒店","速8酒店","格林豪泰酒店","桔子酒店","城市便捷酒店","艺龙旅行网","携程旅行网"};
	private String [] life_service_hotel_numbers = {"4008121121","4008740087","10102020","4008209999","4001840018","4001681681","4008190099","4007007899","4009333333","4000253610"};
	
	private String [] life_service_foods_sell_names= {"麦当劳麦乐送","肯德基宅急送","必胜客宅急送","德克士","海底捞","永和大王","吉野家","真功夫"};
	private String [] life_service_foods_sell_numbers= {"4008517517","4008823823","4008123123","4006309907","4008107107","4000979797","4008197197","4006927927"};
	
	private String [] life_service_dskefu_names= {"支付宝","财付通","淘宝网","天猫","京东商城","亚马逊","苏宁易购","易迅网","国美","当当","凡客诚品","唯品会","聚美优品","乐蜂网","麦包包","优购网","美丽说","拍拍网","1号店","大众点评","酒仙网","顺丰优选","母婴之家","美团网","拉手网","百度糯米","窝窝团"};
	private String [] life_service_dskefu_numbers= {"95188","075586013860","057188158198","4008608608","4006065500","4008105666","4008365365","4008281878","4008708708","01051236699","02161951900","4006789888","4000123888","4000001818","4006528528","4001638888","4000800588","4006560088","4000071111","4008205527","4006179999","4009111111","4008201000","4006605335","4000517317","4006888887","4001055555"};
	
	private String [] life_service_wuliukuaidi_names= {"顺丰速运","申通快递","圆通速递","韵达快递","中国邮政","EMS","中通快递","德邦","宅急送","百世汇通","天天快递","如风达","UPS快运","全峰快递","DHL快递","中铁快运","天地华宇","佳吉快运","联邦快递"};
	private String [] life_service_wuliukuaidi_numbers= {"4008111111","95543","95554","4008216789","11185","11183","4008270270","95353","4006789000","4009565656","4001888888","4000106660","4008208388","4001000001","4008108000","95572","4008086666","4008205566","4008861888"};
	
	private String [] life_service_call_police_names= {"公安报警","医疗救护","交通事故","火警","公安短信报警","水上求救专用","森林火警","红十字会急救台"};
	private String [] life_service_call_police_numbers= {"110","120","122","119","12110","12395","12119","999"};
	
	private String [] life_service_public_service_names= {"火车票订票","天气预报","报时服务","消费者申诉举报","价格监督举报","质量监督电话","环保局监督电话","税务局通用电话","旅游投诉","知识产权举报"};
	private String [] life_service_public_service_numbers= {"95105105","12121","12117","12315","12358","12365","12369","12366","96118","12312"};
	
	private String [] life_service_air_ticket_names= {"中国旅行社","携程网","艺龙网","去哪儿","同程网","芒果网","中青旅","东方航空","南方航空","吉祥航空","海南航空","山东航空","四川航空","深圳航空","上海航空","厦门航空","重庆航空","春秋航空","成都航空","首都航空","奥凯航空","祥鹏航空","鹰联航空","中国联合航空","西部航空","华夏航空","大新华航空","鲲鹏航空"};
	private String [] life_service_air_ticket_numbers= {"4008116666","4008206666","4009333333","10101234","4007777777","4006640066","4008840086","95530","95539","95520","8008768999","053196777","4008300999","95080","8008201018","8008582666","95539","02195524","02866668888","95071999","02224903464","4008899737","02866668888","4006100099","95071095","08515499684","8008768999","01064594874"};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.acitivity_life_service_call_number,null);
		lv_life_service = (ListView)view.findViewById(R.id.lv_life_service);
		
		setDiferentAdapter();
		
		FrameLayout content = (FrameLayout) findViewById(R.id.linearlayout_container);
		content.addView(view);
		setListener();
		getHeadView().setRightBtnMarginRight(this, 15);
		getHeadView().setRightBtnVisibility(View.VISIBLE);
		getHeadView().setRightBtnMarginRight(this, 30);
		getHeadView().getBtnRight().setBackgroundDrawable(null);
	}
	/**
	 * Flag mapping: "0" uses the pingankefu arrays, "1" call_police, "2" public_service, "3"
	 * dskefu, "4" wuliukuaidi, "5" air_ticket, "6" hotel, "7" foods_sell.
	 */
	private void setDiferentAdapter() {
		// If the extra is missing or is not "0" to "7", no branch matches, adapter stays null, and
		// the list is shown with no rows.
		flag = getIntent().getStringExtra("flag");
		if ("0".equals(flag)) {
			// The title is set only here; onResume does not reset it, so it stays for the life of
			// the screen.
			getHeadView().setTitle("平安客服");
			adapter = new LifeServiceNumberAdapter(LifeServiceCallNumberActivity.this, life_service_pingankefu_names, life_service_pingankefu_numbers);
		}
		if ("1".equals(flag)) {
			getHeadView().setTitle("报警救援");
			adapter = new LifeServiceNumberAdapter(LifeServiceCallNumberActivity.this, life_service_call_police_names, life_service_call_police_numbers);
		}
		if ("2".equals(flag)) {
			getHeadView().setTitle("公共服务");
			adapter = new LifeServiceNumberAdapter(LifeServiceCallNumberActivity.this, life_service_public_service_names, life_service_public_service_numbers);
		}
		if ("3".equals(flag)) {
			getHeadView().setTitle("电商客服");
			adapter = new LifeServiceNumberAdapter(LifeServiceCallNumberActivity.this, life_service_dskefu_names, life_service_dskefu_numbers);
		}
		if ("4".equals(flag)) {
			getHeadView().setTitle("物流快递");
			adapter = new LifeServiceNumberAdapter(LifeServiceCallNumberActivity.this, life_service_wuliukuaidi_names, life_service_wuliukuaidi_numbers);
		}
		if ("5".equals(flag)) {
			getHeadView().setTitle("航空票务");
			adapter = new LifeServiceNumberAdapter(LifeServiceCallNumberActivity.this, life_service_air_ticket_names, life_service_air_ticket_numbers);
		}
		if ("6".equals(flag)) {
			getHeadView().setTitle("酒店预订");
			adapter = new LifeServiceNumberAdapter(LifeServiceCallNumberActivity.this, life_service_hotel_names, life_service_hotel_numbers);
		}
		if ("7".equals(flag)) {
			getHeadView().setTitle("美食外卖");
			adapter = new LifeServiceNumberAdapter(LifeServiceCallNumberActivity.this, life_service_foods_sell_names, life_service_foods_sell_numbers);
		}
		
		lv_life_service.setAdapter(adapter);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		Tools.finishActivityAnimation(LifeServiceCallNumberActivity.this);
	}
	private void setListener() {
		getHeadView().setLeftBtnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				Tools.finishActivityAnimation(LifeServiceCallNumberActivity.this);
			}
		});
		lv_life_service.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// The listener treats the adapter item at this position as the number string, so
				// it relies on the adapter returning the number rather than the name.
				String phoneNumber = (String) adapter.getItem(position);
				// Null or empty numbers are ignored, so the tap does nothing.
				if (phoneNumber != null && !phoneNumber.equals("")) {
					// With a network connection, any "95511转…" entry is collapsed to "95511" and
					// handed to CallActivity with an empty name. For example "95511转6转2" becomes
					// "95511" and the extension digits are dropped.
					if (phoneNumber.contains("95511转") && NetworkUtil.isNetworkAvailable(LifeServiceCallNumberActivity.this)) {
						phoneNumber = "95511";
						CallActivity.actionStart(LifeServiceCallNumberActivity.this, "", phoneNumber);
					} else {
						// Without a network the same collapse is applied before falling back to
						// the dialler. Numbers such as "110" always take this dialler path, even
						// when a network is available.
						if (phoneNumber.contains("95511转")) {
							phoneNumber = "95511";
						}
						// ACTION_DIAL only opens the dialler with the number filled in; the user
						// still has to press call.
						Intent intent = new Intent(Intent.ACTION_DIAL ,Uri.parse("tel:" + phoneNumber));//调用拨号程序
						startActivity(intent);
					}
				}
			}
		});
	}
	@Override
	public void onResume() {
		super.onResume();
		// Unlike the category grid, this onResume does not set a title, so the one chosen from the
		// flag stays in place.
		getHeadView().setBackgroundResource(R.color.title_bar_blue);
		setLeftButtonText("");
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
