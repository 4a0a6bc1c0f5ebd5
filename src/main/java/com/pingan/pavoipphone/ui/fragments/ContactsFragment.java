/*
 * Shows the phone's contacts as a list grouped under catalog headers, with a side letter bar to
 * jump between groups and a search box that filters the list as the user types. Each result set,
 * whether the full list or a search match, goes through refreshUI. refreshUI inserts the headers,
 * records each header's position in indexMaps and swaps the contents of searchContacts, the list
 * the ContactAdapter was built on. The fragment listens for contact changes only between onStart
 * and onStop, and on a change it reruns the current query. Typed search text is saved in onPause
 * and restored when the view is rebuilt.
 */
package com.pingan.pavoipphone.ui.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.androidquery.AQuery;
import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.UApplication;
import com.pingan.pavoipphone.contacts.CatalogContract;
import com.pingan.pavoipphone.contacts.Contact;
import com.pingan.pavoipphone.contacts.ContactAdapter;
import com.pingan.pavoipphone.contacts.OnContactsChangedListener;
import com.pingan.pavoipphone.ui.activities.MainActivity;
import com.pingan.pavoipphone.ui.activities.PersonalInfoActivity;
import com.pingan.pavoipphone.util.AnalysisUtil;
import com.pingan.pavoipphone.util.CommonMethod;
import com.pingan.pavoipphone.util.ContactsSearchHelper;
import com.pingan.pavoipphone.util.LogUtils;
import com.pingan.widget.MySideBar;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsFragment extends BaseFragment implements
		View.OnClickListener, TextWatcher, MySideBar.OnTouchingLetterChangedListener,
		AdapterView.OnItemClickListener, OnContactsChangedListener {

	private static final String TAG = "ContactsFragment";
	public static final String NAME = "Contacts";

	private MainActivity activity;
	private UApplication application;
	private MySideBar mySideBar;
	private TextView tvLetter;
	protected Handler mHandler = null;
	private ListView lvContent;
	private EditText etSearch;
	private ContactAdapter adapter;
	private ViewFlipper editFlipper;
	private ViewFlipper listFlipper;
	private List<Contact> searchContacts;
	private String etText;
	/**
	 * Posted with a one-second delay after each letter touch to hide the letter overlay.
	 */
	private static final int MSG_HIDE_OVERLAY = 1002;
	/**
	 * Maps each catalog key to the list position of its header; it is rebuilt by each non-empty
	 * refreshUI.
	 */
	private Map<String, Integer> indexMaps;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (MainActivity) getActivity();
		application = (UApplication) activity.getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_contacts, null);
		// listFlipper has to be set before initView, which attaches a touch listener to it and
		// calls refreshUI, which flips it.
		listFlipper = (ViewFlipper) v.findViewById(R.id.list_flipper);
		initView(v);
		// Setting the saved text fires onTextChanged, so the restored search runs again and the
		// list shows its matches.
		if (!TextUtils.isEmpty(etText)) {
			editFlipper.setDisplayedChild(1);
			etSearch.requestFocus();
			etSearch.setText(etText);
		}
		initHandler();
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		TCAgent.onPause(activity);
		// Saved so that onCreateView can restore the search when the view is rebuilt.
		etText = etSearch.getText().toString();
	}

	@Override
	public void onResume() {
		super.onResume();
		TCAgent.onResume(activity);
		activity.getHeadView().setTitle(R.string.contact);
		activity.getHeadView().setRightBtnVisibility(View.GONE);
	}

	@Override
	public void onStart() {
		super.onStart();
		UApplication application = (UApplication) activity.getApplication();
		application.addContactsChangedListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		UApplication application = (UApplication) activity.getApplication();
		application.removeContactsChangedListener(this);
	}

	/**
	 * 刷新联系人，完成以后，刷新列表
	 */
	private void refreshUI(List<Contact> result) {
		// Child 0 of listFlipper shows the list; child 1 is shown when there is nothing to list.
		if (result != null && !result.isEmpty()) {
			listFlipper.setDisplayedChild(0);
			List<Contact> mContacts = new ArrayList<Contact>();
			mContacts.addAll(result);
			indexMaps = new HashMap<String, Integer>();

			processIndex(mContacts, indexMaps);
			if (mContacts != null && mContacts.size() > 0) {
				// The contents are swapped in place because the adapter holds this very list
				// object.
				searchContacts.clear();
				searchContacts.addAll(mContacts);
				adapter.notifyDataSetChanged();
			}
		} else {
			listFlipper.setDisplayedChild(1);
		}
	}

	/**
	 * Inserts a CatalogContract header before the first contact of each catalog and marks the
	 * contact just before each new header as the last of its group. index follows the position in
	 * the growing list: for catalogs A, A, B it maps A to 0 and B to 3, yielding hA, A1, A2, hB,
	 * B1 with A2 marked last. Only a catalog's first appearance gets a header, so contacts must
	 * arrive grouped by catalog.
	 */
	private void processIndex(List<Contact> contacts,
			Map<String, Integer> indexMaps) {
		int index = 0;
		// The loop walks a copy because headers are inserted into contacts while iterating.
		List<Contact> tmpContracts = new ArrayList<Contact>();
		tmpContracts.addAll(contacts);
		for (Contact c : tmpContracts) {
			String key = c.getCatalog();

			if (!indexMaps.containsKey(key)) {
				indexMaps.put(key, index);

				if((index-1)>=0){
					contacts.get(index-1).setLastOneForCatalog(true);
				}
				
				CatalogContract catalogContract = new CatalogContract();
				catalogContract.setCatalog(c.getCatalog());
				catalogContract.setForShowCatalog(true);
				contacts.add(index, catalogContract);
				index++;
			}
			index++;

		}
		tmpContracts.clear();
	}

	private void initView(View v) {
		if (v != null) {
			// Compares the y of touch-down and touch-up: a swipe of more than 80 pixels either way
			// hides the keyboard, and an upward swipe also resets both positions. Returning true
			// claims every touch on the flipper.
			listFlipper.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						e1y = event.getY();
						break;
					case MotionEvent.ACTION_UP:
						e2y = event.getY();
						break;
					}

					if ((e2y - e1y) > 80) {
						CommonMethod.HideKeyboard(v);
					}
					if (e2y != 0) {
						if ((e2y - e1y) < -80) {
							CommonMethod.HideKeyboard(v);
							e2y = 0;
							e1y = 0;
						}
					}
					return true;
				}
			});

			AQuery aq = new AQuery(v);
			// 通讯录内容列表
			lvContent = (ListView) v.findViewById(R.id.lvShow);
			// 右侧导引条
			mySideBar = (MySideBar) v.findViewById(R.id.mySideBar);
			mySideBar.setSearch(false);
			// 设置每个条目文字颜色
			mySideBar.setTextColor(0xffffffff);
			// 设置条目标签点击事件
			mySideBar.setOnTouchingLetterChangedListener(this);
			// 点击按钮显示当前点击标签
			tvLetter = (TextView) v.findViewById(R.id.tvLetter);

			// 为列表项设置点击事件
			lvContent.setOnItemClickListener(this);
			lvContent.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					CommonMethod.HideKeyboard(view);
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
			});

			// 搜索框
			etSearch = (EditText) v.findViewById(R.id.etSearch);
			// 输入框绑定文本输入事件
			etSearch.addTextChangedListener(this);
			etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						CommonMethod.HideKeyboard(etSearch);
					}
				}
			});

			searchContacts = new ArrayList<Contact>();
			adapter = new ContactAdapter(searchContacts, activity);
			lvContent.setAdapter(adapter);
			editFlipper = (ViewFlipper) v.findViewById(R.id.edit_flipper);
			aq.id(R.id.keyboard).clicked(onClickListener);
			aq.id(R.id.setting).clicked(onClickListener);
			aq.id(R.id.fake_edit).clicked(onClickListener);
			aq.id(R.id.cancel_edit).clicked(onClickListener);

			// The first fill uses the application's full contact list.
			List<Contact> allContacts = application.getContacts();
			refreshUI(allContacts);
		}
	}

	@SuppressLint("HandlerLeak")
	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_HIDE_OVERLAY:
					if (tvLetter != null) {
						tvLetter.setVisibility(View.GONE);
					}
					break;
				}
			}
		};
	}

	@Override
	public String getName() {
		return NAME;
	}

	private float e1y = 0, e2y = 0;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.e(TAG, "联系人-->查看联系人详情");
		AnalysisUtil.event_contacts_contactsinfo(activity);
		Contact contact = adapter.getItem(position);
		// Only headers flagged for display are skipped; the analytics event above is still
		// recorded for them.
		if (!isCatalogItem(contact)) {
			CommonMethod.HideKeyboard(view);
			PersonalInfoActivity.actionStart(activity, contact);
		}
	}

	private boolean isCatalogItem(Contact contact) {
		boolean flag = false;
		if (contact instanceof CatalogContract) {
			flag = ((CatalogContract) contact).isForShowCatalog();
		}
		return flag;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		try {
			// An empty query with no contacts at all shows the empty page (child 1), and a query
			// with no matches shows child 2. Exceptions from the search are printed and swallowed,
			// which leaves the list as it was.
			if (application.getContacts().isEmpty() && s.length() == 0) {
				listFlipper.setDisplayedChild(1);
			} else {
				List<Contact> contacts = ContactsSearchHelper.matchContacts(
						activity, s.toString());
				if (contacts != null && !contacts.isEmpty()) {
					listFlipper.setDisplayedChild(0);
					refreshUI(contacts);
				} else {
					listFlipper.setDisplayedChild(2);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onTouchingLetterChanged(String s) {
		String showText = s.toUpperCase();
		String key = s.toUpperCase();

		// "!" is the search entry of the side bar: it shows the search label and scrolls to the
		// first row.
		if ("!".equals(s)) {
			tvLetter.setText(R.string.text_contact_search);
		} else {
			tvLetter.setText(showText);
		}
		if (tvLetter != null) {
			tvLetter.setVisibility(View.VISIBLE);
		}

		// Removing the pending hide first restarts the one-second timer, so the overlay stays up
		// while the finger keeps moving across letters.
		mHandler.removeMessages(MSG_HIDE_OVERLAY);
		mHandler.sendEmptyMessageDelayed(MSG_HIDE_OVERLAY, 1000);

		// The lookup uses the uppercased letter, so it only finds catalogs stored in upper case;
		// an unknown letter returns -1 and leaves the list where it is.
		int position = alphaIndex(key);
		if ("!".equals(s)) {
			lvContent.setSelection(0);
		} else if (-1 != position) {
			lvContent.setSelection(position);
		}

	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.keyboard:
				Log.e(TAG, "联系人-->点击最近通话");
				AnalysisUtil.event_contacts_recentcall(activity);
				activity.inflateContentWithFragment("RecentCalls");
				break;
			case R.id.fake_edit:
				Log.e(TAG, "联系人-->点击搜索");
				AnalysisUtil.event_contacts_search(activity);
				editFlipper.setDisplayedChild(1);
				etSearch.requestFocus();
				// Clears the swipe positions so that the next touch on the list is measured
				// afresh.
				e1y = 0;
				e2y = 0;
				CommonMethod.ShowKeyboard(etSearch);
				break;
			case R.id.cancel_edit:
				Log.e(TAG, "联系人-->取消搜索");
				AnalysisUtil.event_contacts_undosearch(activity);
				editFlipper.setDisplayedChild(0);
				// Clearing the text fires onTextChanged, which reruns the search with an empty
				// query.
				etSearch.setText("");
				CommonMethod.HideKeyboard(etSearch);
				break;
			case R.id.setting:
				Log.e(TAG, "联系人-->点击设置");
				AnalysisUtil.event_contacts_setting(activity);
				activity.inflateContentWithFragment("Seetings");
				break;
			}
		}
	};

	/**
	 * 获取索引字母在列表中的位置
	 * 
	 * @return 该字母对应条目的位置，未找到时返回-1
	 */
	public int alphaIndex(String s) {
		// 条目的位置
		int position = -1;
		Log.i(TAG, "key"+s);
		// Returns -1 until the adapter exists and refreshUI has built indexMaps, and also for any
		// key with no header.
		if (adapter != null && indexMaps != null) {
			Integer index = indexMaps.get(s);
			Log.i(TAG, "index"+index);
			if (index != null) {
				position = index;
			}
		}
		Log.i(TAG, "alphaIndex:position"+position);
		return position;
	}

	@Override
	public void onContactsChanged() {
		LogUtils.log("on contacts changed");
		// Reruns the current search text rather than showing the full list, so an active filter
		// survives a contacts update; an empty result shows child 1 through refreshUI.
		List<Contact> contacts = ContactsSearchHelper.matchContacts(activity, etSearch.getEditableText().toString());
		refreshUI(contacts);
	}
}
