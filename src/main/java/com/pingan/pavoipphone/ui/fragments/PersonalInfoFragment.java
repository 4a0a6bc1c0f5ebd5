/*
 * Shows one contact's details as a single list: a name row, one row per phone number, a
 * call-records title, then the contact's call history grouped into rows. The contact comes from
 * the serialized "user" argument in onCreateView. Each onResume rebuilds the list of
 * ContactDetailItem in prepareData and hands it to the inner adapter, which inflates one layout
 * per item type. The adapter also reads the fragment's contactNumbers to decide when number text
 * and per-call numbers appear. Tapping a NUMBER row starts CallActivity with the contact's name
 * and that number.
 */
package com.pingan.pavoipphone.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.contacts.Contact;
import com.pingan.pavoipphone.db.DBHelper;
import com.pingan.pavoipphone.model.ContactDetailItem;
import com.pingan.pavoipphone.model.RecentCallRecord;
import com.pingan.pavoipphone.ui.activities.CallActivity;
import com.pingan.pavoipphone.ui.activities.PersonalInfoActivity;
import com.pingan.pavoipphone.util.AnalysisUtil;
import com.pingan.pavoipphone.util.ContactDetailHelper;
import com.pingan.pavoipphone.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class PersonalInfoFragment extends BaseFragment {
	protected static final String TAG = "PersonalInfoFragment";
	public static final String NAME = PersonalInfoFragment.class
			.getSimpleName();
	/**
	 * Set in initView and used as the context for DBHelper when loading call records.
	 */
	private Context mcontext;

	private PersonalInfoActivity activity;
	private Contact contact;
	private ListView lvCallLog;
	/**
	 * The same list object is handed to the adapter, so clearing and refilling it in prepareData
	 * changes what the adapter shows.
	 */
	private List<ContactDetailItem> contactDetailItems = new ArrayList<ContactDetailItem>();
	/**
	 * Call records from every stored number, gathered before ContactDetailHelper groups them into
	 * rows.
	 */
	private List<RecentCallRecord> records = new ArrayList<RecentCallRecord>();
	/**
	 * Read by the adapter while binding rows, so it must be set in prepareData before the adapter
	 * gets its data.
	 */
	private List<String> contactNumbers;
	private CallLogAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast means this fragment works only inside PersonalInfoActivity; any other host
		// throws ClassCastException. The activity supplies the header and the resources used
		// later.
		activity = (PersonalInfoActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mRootView = inflater.inflate(R.layout.personal_activity, null);
		// getArguments() must be non-null and hold a Contact under "user", or this line throws.
		contact = (Contact) getArguments().getSerializable("user");

		initView(mRootView);
		return mRootView;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		activity.getHeadView().setTitle(R.string.detail);
		// Runs on every resume, so the list is rebuilt with any calls made while the screen was
		// away, such as after returning from CallActivity.
		prepareData(contact);
	}

	private void initView(View rootView) {
		mcontext = getActivity();

		lvCallLog = (ListView) rootView.findViewById(R.id.calllog_list);
		adapter = new CallLogAdapter();
		lvCallLog.setAdapter(adapter);
		lvCallLog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter's getItem returns the element at the same index, so position maps
				// straight into contactDetailItems.
				ContactDetailItem item = (ContactDetailItem) parent
						.getItemAtPosition(position);

				Log.e(TAG, "联系人详情-->item.type:" + item.type);
				// Only NUMBER rows react to taps; NAME, TITLE, DATE and CALL rows are ignored.
				switch (item.type) {
				case NUMBER:
					Log.e(TAG, "联系人详情-->拨打电话");
					AnalysisUtil.event_contacts_contactsdial(getActivity());
					// A null or empty number shows a toast instead of starting a call.
					if (null == item.value) {
						Toast.makeText(getActivity(), "号码不能为空", 1000).show();
					} else if (item.value.equals("")) {
						Toast.makeText(getActivity(), "号码不能为空", 1000).show();
					} else {
						String phoneNumber = item.value;
						CallActivity.actionStart(getActivity(),
								contact.getContactName(), phoneNumber);
					}

					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Builds the rows in a fixed order. Example: a named contact with two stored numbers and three
	 * past calls gives a name row, two NUMBER rows, the title row, then the grouped DATE and CALL
	 * rows.
	 */
	private void prepareData(Contact contact) {
		if (null == contact)
			Toast.makeText(getActivity(), "null == contact", Toast.LENGTH_SHORT)
					.show();
		else {
			// Both lists are cleared first, so repeated onResume calls do not add duplicate rows.
			records.clear();
			contactDetailItems.clear();

			ContactDetailItem nameItem = new ContactDetailItem();
			nameItem.type = ContactDetailItem.Type.NAME;
			nameItem.value = contact.getContactName();

			// The displayed name falls back from the contact name to the phone number, then to the
			// unknown string. "-1" counts as missing at each step, so a name of "-1" with an empty
			// phone number shows the unknown string.
			if (TextUtils.isEmpty(nameItem.value)
					|| "-1".equals(nameItem.value)) {// 如果联系人没有命名，则以号码作为联系人名称
				if (TextUtils.isEmpty(nameItem.value)
						|| "-1".equals(nameItem.value)) {
					nameItem.value = contact.getPhoneNumber();
				} else {
					nameItem.value = contact.getPhoneNumber();
				}
				if (TextUtils.isEmpty(nameItem.value)
						|| "-1".equals(nameItem.value)) {
					nameItem.value = activity.getResources().getString(
							R.string.unknown);
				}
			}
			contactDetailItems.add(nameItem);

			// 获取电话簿中存储的号码
			contactNumbers = contact.getContactNumbers();
			// With no stored numbers, one NUMBER row is built from getPhoneNumber, so the list
			// always has at least one number row.
			if (contactNumbers.isEmpty()) {
				ContactDetailItem item = new ContactDetailItem();
				item.type = ContactDetailItem.Type.NUMBER;
				item.value = contact.getPhoneNumber();
				if ("-1".equals(item.value)) {
					item.value = activity.getResources().getString(
							R.string.unknown);
				}
				contactDetailItems.add(item);
			} else {
				for (String str : contactNumbers) {
					ContactDetailItem item = new ContactDetailItem();
					item.type = ContactDetailItem.Type.NUMBER;
					item.value = str;
					if ("-1".equals(item.value)) {
						item.value = activity.getResources().getString(
								R.string.unknown);
					}
					contactDetailItems.add(item);
				}
			}

			ContactDetailItem callRecordsItem = new ContactDetailItem();
			callRecordsItem.type = ContactDetailItem.Type.TITLE;
			callRecordsItem.value = getResources().getString(
					R.string.call_records);
			contactDetailItems.add(callRecordsItem);

			// 获取联系人各号码的通话记录
			for (String number : contact.getContactNumbers()) {
				records.addAll(DBHelper.getInstance(mcontext)
						.getAllRecentCallsByNumber(number));
			}

			List<ContactDetailItem> items = ContactDetailHelper
					.groupRecentCallRecords(records);
			contactDetailItems.addAll(items);

			// The adapter keeps this list reference, and notifyDataSetChanged makes the ListView
			// redraw from it.
			adapter.init(contactDetailItems);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Maps each ContactDetailItem to a layout chosen by its type. It returns no rows until init
	 * supplies a list.
	 */
	class CallLogAdapter extends BaseAdapter {
		private List<ContactDetailItem> items;

		public void init(List<ContactDetailItem> obj) {
			items = obj;
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items == null ? null : items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// The enum ordinal is the view type. getViewTypeCount returns the enum size, so every
			// ordinal falls in the range the ListView needs to recycle views per type.
			return items == null ? 0 : items.get(position).type.ordinal();
		}

		@Override
		public int getViewTypeCount() {
			return ContactDetailItem.Type.values().length;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ContactDetailItem item = items.get(position);

			// A recycled convertView comes from the pool for the same view type, so it already has
			// the layout matching item.type.
			if (convertView == null) {
				switch (item.type) {
				case NAME:
					convertView = LayoutInflater.from(getActivity()).inflate(
							R.layout.contact_detail_name, null);
					break;
				case BLANK:
					convertView = LayoutInflater.from(getActivity()).inflate(
							R.layout.contract_detail_blank, null);
					break;
				case NUMBER:
					convertView = LayoutInflater.from(getActivity()).inflate(
							R.layout.contact_detail_phone_item, null);
					break;
				case TITLE:
					convertView = LayoutInflater.from(getActivity()).inflate(
							R.layout.contact_detail_title, null);
					break;
				case DATE:
					convertView = LayoutInflater.from(getActivity()).inflate(
							R.layout.contact_detail_call_log_item_date, null);
					break;
				case CALL:
					convertView = LayoutInflater.from(getActivity()).inflate(
							R.layout.contact_detail_call_log_item_call, null);
					break;
				default:
					break;
				}
			}

			AQuery aq = new AQuery(convertView);
			switch (item.type) {
			case NAME:
				aq.id(R.id.contact_name).text(item.value);
				break;
			case NUMBER:
				// 如果联系人拥有一个以上的号码，或没有存储号码，则显示
				if (contactNumbers.size() != 1) {
					aq.id(R.id.itemText).text(item.value);
				}
				if (contactNumbers.size() == 1) {
					if (contactNumbers.get(0).equals("")) {
						aq.id(R.id.itemText).gone();
						aq.id(R.id.itemIcon).gone();
					} else
						aq.id(R.id.itemText).text(item.value);
				}
				break;
			case DATE:
				aq.id(R.id.date).text(item.value);
				break;
			case CALL:
				// The vp marker appears for calls flagged as made by the app. invisible rather
				// than gone keeps the row layout fixed.
				if (item.call.isCalledByApp)
					aq.id(R.id.vp).visible();
				else {
					aq.id(R.id.vp).invisible();
				}
				aq.id(R.id.time).text(TimeUtil.generateTime(item.call.date));
				// Incoming and outgoing calls show their duration. Missed, voicemail and rejected
				// calls share the missed icon and missed text. Any other type leaves these views
				// as they are.
				switch (item.call.type) {
				case CallLog.Calls.INCOMING_TYPE:
					aq.id(R.id.type).image(R.drawable.call_in);
					aq.id(R.id.duration)
							.textColor(
									getResources().getColor(
											R.color.contact_calltime))
							.text(TimeUtil.generateDuration(item.call.duration));
					break;
				case CallLog.Calls.OUTGOING_TYPE:
					aq.id(R.id.duration)
							.textColor(
									getResources().getColor(
											R.color.contact_calltime))
							.text(TimeUtil.generateDuration(item.call.duration));
					aq.id(R.id.type).image(R.drawable.call_out);
					break;
				case CallLog.Calls.MISSED_TYPE:
					aq.id(R.id.type).image(R.drawable.missed);
					aq.id(R.id.duration).textColor(
							getResources().getColor(R.color.contact_calltime))
							.text(R.string.missed);
					break;
				case CallLog.Calls.VOICEMAIL_TYPE:
					aq.id(R.id.type).image(R.drawable.missed);
					aq.id(R.id.duration).textColor(
							getResources().getColor(R.color.contact_calltime))
							.text(R.string.missed);
					break;
				case CallLog.Calls.REJECTED_TYPE:
					aq.id(R.id.type).image(R.drawable.missed);
					aq.id(R.id.duration).textColor(
							getResources().getColor(R.color.contact_calltime))
							.text(R.string.missed);
					break;
				default:
					break;
				}
				// A call's own number is shown only when the contact has more than one number, so
				// the user can tell which line was used.
				if (contactNumbers.size() > 1) {
					aq.id(R.id.number).visible().text(item.call.number);
				} else {
					aq.id(R.id.number).gone();
				}

				break;
			default:
				break;
			}
			return convertView;
		}
	}
}
