/*
 * Shows the user's contacts as a checkable, letter-indexed list for choosing people to invite by
 * SMS. refreshUI turns the application's contacts into one row per phone number, inserts a catalog
 * header row before each new catalog, and records each header's position for side-bar jumps. The
 * adapter, the select-all button and the invite button share ContactCheckAdapter's static
 * isSelected flags and its sizeCheck count. mHandler relabels the invite button with the selected
 * count and hides the letter overlay. Contact changes rebuild the list and listeners only between
 * onStart and onStop.
 */
package com.pingan.pavoipphone.ui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.UApplication;
import com.pingan.pavoipphone.contacts.CatalogContract;
import com.pingan.pavoipphone.contacts.Contact;
import com.pingan.pavoipphone.contacts.OnContactsChangedListener;
import com.pingan.pavoipphone.ui.adapters.ContactCheckAdapter;
import com.pingan.pavoipphone.util.LogUtils;
import com.pingan.pavoipphone.util.ToPinYin;
import com.pingan.pavoipphone.util.Tools;
import com.pingan.widget.MySideBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class ContactCheckActivity extends BaseActivity implements
		MySideBar.OnTouchingLetterChangedListener,OnContactsChangedListener {
	
	private int allContactSize;
	private List<Contact> allContacts;
	private ListView lv_contact;
	private ContactCheckAdapter contactCheckAdapter;
	private MySideBar mySideBar;
	private ArrayList<Contact> searchContacts;
	private Button bt_sms_invite;
	private UApplication application;
	/**
	 * Selected count from select-all: all split rows when checked, 0 when cleared.
	 */
	protected int checkNum;
	private boolean isAllCheck;
	/**
	 * Accumulates "number;" pieces during one invite click and is reset to "" afterwards, on
	 * success or failure.
	 */
	private String toNumbers = "";
	private HashMap<Integer, Boolean> isSelected;

	private TextView tvLetter;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Fires 1000 ms after the last side-bar touch, so the overlay fades once sliding
			// stops.
			case MSG_HIDE_OVERLAY:
				if (null != tvLetter)
					tvLetter.setVisibility(View.GONE);
				break;
			case 1:
				// what 1 carries the selected count in arg1: 0 gives the plain label, 3 gives
				// "短信邀请 (3)".
				if (msg.arg1 == 0) {
					bt_sms_invite.setText("短信邀请");
				} else {
					bt_sms_invite.setText(String
							.format("%s (%d)", "短信邀请", msg.arg1));
				}
				break;
			}
		}

	};
	private final int MSG_HIDE_OVERLAY = 1002;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.acitivity_contact_check, null);
		FrameLayout linearLayoutContainer = (FrameLayout) findViewById(R.id.linearlayout_container);
		linearLayoutContainer.addView(view);
		application = (UApplication) getApplication();
		initView();
	}

	@SuppressLint({ "HandlerLeak", "NewApi" })
	private void initView(){
		
		getHeadView().getBtnRight().setBackgroundDrawable(null);
		getHeadView().setRightBtnVisibility(View.VISIBLE);
		getHeadView().setRightBtnText(R.string.all_check);
		getHeadView().setTitle(R.string.check_contacts);
		getHeadView().setRightBtnMarginRight(this, 20);
		getHeadView().setRightBtnMarginTop(this, 6);
		setLeftButtonText("");
		tvLetter = (TextView) findViewById(R.id.tvLetter);
		lv_contact = (ListView) findViewById(R.id.lvShow);
		mySideBar = (MySideBar) findViewById(R.id.mySideBar);
		mySideBar.setOnTouchingLetterChangedListener(this);
		bt_sms_invite = (Button) findViewById(R.id.bt_contact_check);
		mySideBar.setSearch(false);
		mySideBar.setTextColor(Color.BLUE);
		List<Contact> mContacts = refreshUI();
		setListeners(mContacts);
	}

	/**
	 * Called again by onContactsChanged with the rebuilt list, so the click handlers always read
	 * the current list.
	 */
	private void setListeners(final List<Contact> mContacts) {
		bt_sms_invite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try{
					// sizeCheck is the adapter's running selected count; with none selected a
					// toast is shown and no SMS screen opens.
					if (contactCheckAdapter.sizeCheck == 0) {
						Toast.makeText(ContactCheckActivity.this,	"请先选择联系人",Toast.LENGTH_LONG).show();
						return;
					} else {
						for (int i = 0; i < ContactCheckAdapter.isSelected.size(); i++) {
							if ((ContactCheckAdapter.isSelected.get(i))
									&& mContacts.get(i).getPhoneNumber()!=null ) {
								toNumbers = toNumbers
										+ mContacts.get(i).getPhoneNumber()
										+ ";";
							}
						}
					}
					// Drops the trailing separator, so "111;222;" becomes "111;222" for the smsto
					// URI.
					if (!toNumbers.equals(""))
						toNumbers = toNumbers.substring(0,toNumbers.length() - 1);
					
					Intent intent = new Intent();
					Uri smstouri = Uri.parse("smsto:" + toNumbers);
					intent.setAction(Intent.ACTION_SENDTO);
					intent.setData(smstouri);
					intent.putExtra("sms_body","亲，我在VP电话送了你60分钟通话时长，国际/国内漫游全免费，手机座机随便打哦，下载应用填手机号就能用，打电话，不花钱! http://share.example/vp");
					startActivity(intent);
					Tools.openActivityAnimation(ContactCheckActivity.this);
					toNumbers ="";
					finish();
				}catch (Exception e) {
					e.printStackTrace();
					toNumbers ="";
				}
			}
			
		});
	
		
		getHeadView().setRightBtnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// allContactSize counts split rows, so a contact list with no phone numbers shows
				// the empty toast.
				if (allContactSize == 0) {
					Toast.makeText(ContactCheckActivity.this, "无联系人可选",Toast.LENGTH_LONG).show();
					return;
				}
				// isAllCheck flips on each click, toggling every row and sending one count message
				// per row.
				if (!isAllCheck) {
					getHeadView().setRightBtnText(R.string.cancel_all_check);

					for (int i = 0; i < mContacts.size(); i++) {
						isAllCheck = true;
						ContactCheckAdapter.isSelected.set(i, true);
						checkNum = allContactSize;

						Message msg = Message.obtain();
						msg.what = 1;
						msg.arg1 = checkNum;
						contactCheckAdapter.sizeCheck = checkNum;
						mHandler.sendMessage(msg);
					}
				} else {
					isAllCheck = false;
					getHeadView().setRightBtnText(R.string.all_check);

					for (int i = 0; i < mContacts.size(); i++) {
						ContactCheckAdapter.isSelected.set(i, false);
						checkNum = 0;

						Message msg = Message.obtain();
						msg.what = 1;
						msg.arg1 = checkNum;
						contactCheckAdapter.sizeCheck = checkNum;
						mHandler.sendMessage(msg);
					}
				}
				dataChanged();
			}
		});
		
	}

	/**
	 * Returns the same list the adapter holds, which by then also contains the header rows added
	 * by processIndex.
	 */
	private List<Contact>  refreshUI() {
		allContacts = new ArrayList<Contact>();
		allContacts = application.getContacts();
		// A null from the application is treated as no contacts, giving an empty list and
		// allContactSize 0.
		if (allContacts == null){
			allContacts = new ArrayList<Contact>();
		}
		List<Contact> mContacts = new ArrayList<Contact>();
		cheFenContact(mContacts);
		// Taken before processIndex adds header rows, so it counts only real number rows.
		allContactSize = mContacts.size();
		System.out.println("mContacts---" + mContacts.size());
		indexMaps = new HashMap<String, Integer>();
		processIndex(mContacts, indexMaps);
		searchContacts = new ArrayList<Contact>();
		contactCheckAdapter = new ContactCheckAdapter(mContacts, this, mHandler);
		lv_contact.setAdapter(contactCheckAdapter);
		return mContacts;
	}
	private Map<String, Integer> indexMaps ;
	/**
	 * Gives each number of a multi-number contact its own row, copying name, pinyin and index
	 * letters; a contact with no numbers adds nothing. A pinyin failure is only logged and leaves
	 * pinyin unset.
	 */
	private void cheFenContact( List<Contact> mContacts) {
		for (int i = 0; i < allContacts.size(); i++) {
			for (String number : allContacts.get(i).getContactNumbers()) {
				Contact contact = new Contact();
				contact.setContactName(allContacts.get(i).getContactName());
				contact.setPhoneNumber(number);
				try {
					contact.setPinYin(ToPinYin.getPinYin(contact.getContactName()));
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
				contact.setFormattedNumber(allContacts.get(i).getFormattedNumber());
				contact.setFirstLetters(allContacts.get(i).getFirstLetters());
				contact.setFirstLetterNumber(allContacts.get(i).getFirstLetterNumber());
				mContacts.add(contact);
			}
		}
	}
	//为返回的联系人集合打上索引用于快速查询
	private void processIndex(final List<Contact> contacts,
			final Map<String, Integer> indexMaps) {
		// Example: [A1, A2, B1] becomes [hA, A1, A2, hB, B1] with A→0 and B→3; index tracks the
		// growing list, hence the extra ++ after each insert. Only the first row of each catalog
		// gets a header, so catalogs are expected to be contiguous.
		int index = 0;
		List<Contact> tmpContracts = new ArrayList<Contact>();
		tmpContracts.addAll(contacts);
		for (Contact c : tmpContracts) {
			String key = c.getCatalog();

			if (!indexMaps.containsKey(key)) {
				indexMaps.put(key, index);

				if (index - 1 >= 0) {
					// The row just before a new header is the last one of the previous catalog.
					contacts.get(index - 1).setLastOneForCatalog(true);
				}

				CatalogContract catalogContract = new CatalogContract();
				catalogContract.setCatalog(c.getCatalog());
				catalogContract.setForShowCatalog(true);
				contacts.add(index, catalogContract);
				++index;
			}

			++index;
		}
		tmpContracts.clear();
	}

	private void dataChanged() {
		contactCheckAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns the list position of the header for a catalog key, or -1 when the key is unknown or
	 * the list is not built yet.
	 */
	public int alphaIndex(String key) {
		int position = -1;

		if (null != contactCheckAdapter && null != indexMaps) {
			Integer index = indexMaps.get(key);

			if (null != index) {
				position = index.intValue();
			}
		}

		return position;
	}

	@Override
	public void onTouchingLetterChanged(String s) {
		String showText = s.toUpperCase();
		String key = s.toUpperCase();
		// "!" is the side bar's search entry: it shows the search text and jumps to the top
		// instead of a letter.
		if ("!".equals(s)) {
			tvLetter.setText(R.string.text_contact_search);
		} else {
			tvLetter.setText(showText);
		}
		if (null != tvLetter) {
			tvLetter.setVisibility(View.VISIBLE);
		}

		// Dropping any pending hide restarts the 1000 ms timer on every letter change.
		mHandler.removeMessages(MSG_HIDE_OVERLAY);
		mHandler.sendEmptyMessageDelayed(MSG_HIDE_OVERLAY, 1000);

		int position = alphaIndex(key);
		if ("!".equals(s)) {
			lv_contact.setSelection(0);
		} else {
			if (-1 != position) {
				lv_contact.setSelection(position);
			}
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		LogUtils.log("######## restore instace");
		// On a restore after the process was lost, the app is closed and restarted from the splash
		// screen instead of rebuilding this screen.
		exitAll();
		SplashActivity.actionStart(ContactCheckActivity.this);
		ContactCheckActivity.this.finish();
	}
	@Override
	public void onContactsChanged() {
		setListeners(refreshUI());
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Redraws rows so checks changed while the screen was hidden are shown.
		dataChanged();
	}
	@Override
	public void onStart() {
		super.onStart();
		UApplication app = (UApplication)getApplication();
		// Paired with the removal in onStop so contact updates rebuild this list only while it is
		// visible.
		app.addContactsChangedListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		UApplication app = (UApplication)getApplication();
		app.removeContactsChangedListener(this);
	}
	
}
