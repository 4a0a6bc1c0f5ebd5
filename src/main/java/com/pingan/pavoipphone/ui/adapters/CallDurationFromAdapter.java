/*
 * Adapter that lists plain strings, one per row, writing each string into the tv_give_time text of
 * a row inflated from lv_call_duration_from_item.
 */
package com.pingan.pavoipphone.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.pingan.pavoipphone.R;

import java.util.List;

public class CallDurationFromAdapter extends BaseAdapter {
	List<String> durationItems;
	Context context;

	public CallDurationFromAdapter(List<String> durationItems, Context context) {
		this.durationItems = durationItems;
		this.context = context;
	}

	@Override
	public int getCount() {
		return durationItems.size();
	}

	@Override
	public String getItem(int pos) {
		return durationItems.get(pos);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// A row is inflated only when the list has no recycled view to offer; a recycled row just
		// gets its text overwritten below.
		if (null == convertView) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(
					R.layout.lv_call_duration_from_item, null);
		}
		String itemName = durationItems.get(pos);
		AQuery aq = new AQuery(convertView);
		aq.id(R.id.tv_give_time).text(itemName);
		return convertView;
	}
}
