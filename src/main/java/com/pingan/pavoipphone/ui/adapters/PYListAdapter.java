/*
 * Renders contact search results, one row per contact with a name line, a number line and an
 * optional pinyin match line. For a number match, the matched stretch of the number is coloured
 * red. For pinyin, leading-letter or name-part matches, the pinyin is shown with its matched
 * positions passed to ColorfulTextView. The list is supplied through init and the icon listener
 * through setOnClickListener, and both are read when rows are bound.
 */
package com.pingan.pavoipphone.ui.adapters;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.contacts.Contact;
import com.pingan.pavoipphone.ui.views.ColorfulTextView;

import java.util.List;

public class PYListAdapter extends BaseAdapter {

	private List<Contact> list;
	private Activity activity;
	private View.OnClickListener iconClickListener;

	public PYListAdapter(Activity activity) {
		this.activity = activity;
	}

	public void init(List<Contact> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		// getCount and getItem tolerate a list never set by init, and a zero count keeps the list
		// view from asking getView for rows.
		return list != null ? list.size() : 0;

	}

	@Override
	public Contact getItem(int position) {
		return list != null ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.list_item, null);
		}

		AQuery aq = new AQuery(convertView);
		Contact com = list.get(position);
		aq.id(R.id.name).text(com.getContactName());
		// A contact with no name shows its first number in the name line instead, or nothing when
		// it has no number.
		if (TextUtils.isEmpty(com.getContactName())) {
			if (com.getContactNumbers().isEmpty()) {
				aq.id(R.id.name).text("");
			} else {
				aq.id(R.id.name).text(com.getContactNumbers().get(0));
			}
		}
		TextView phoneNumber = (TextView) convertView
				.findViewById(R.id.number);
		ColorfulTextView matchText = (ColorfulTextView) convertView
				.findViewById(R.id.matchText);
		// Hidden on every bind so that a recycled row does not keep an earlier contact's match
		// line.
		matchText.setVisibility(View.GONE);
		phoneNumber.setText(com.getContactNumbers().isEmpty() ? "" : com.getContactNumbers().get(0));
		if (com.getMatchType() == Contact.MatchType.Number) {
			int[] range = com.getMatchNumberPositions();
			if (range != null) {
				String s = com.getMatchNumber();
				SpannableString span = new SpannableString(s);
				// range holds a start and a length: range {2, 3} colours characters 2 to 4 of the
				// matched number red.
				span.setSpan(new ForegroundColorSpan(0xffFF0000), range[0],
						range[0] + range[1],
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				phoneNumber.setText(span);
			} else {
				if (com.getContactNumbers().isEmpty()) {
					phoneNumber.setText("");
				} else {
					phoneNumber.setText(com.getPhoneNumber());
				}
			}
		} else if (com.getMatchType() == Contact.MatchType.PartOfPinyin
				|| com.getMatchType() == Contact.MatchType.LeadingLetter
				|| com.getMatchType() == Contact.MatchType.PartOfContactName) {
			List<Integer> indexes = com.getMatchPositions();
			if (indexes != null) {
				matchText.setVisibility(View.VISIBLE);
				matchText.setText(com.getPinYin(), indexes);
			} else {
				matchText.setVisibility(View.GONE);
			}
		}
		// The icon carries its contact as the view tag, so the shared listener can tell which
		// contact was tapped; rows bound before setOnClickListener keep the listener they had.
		aq.id(R.id.i_icon).tag(com).clicked(iconClickListener);

		return convertView;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.iconClickListener = listener;
	}

}
