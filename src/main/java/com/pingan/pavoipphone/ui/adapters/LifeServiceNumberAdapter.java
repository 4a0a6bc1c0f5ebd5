package com.pingan.pavoipphone.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pingan.pavoipphone.R;

/**
 * 生活黄页的号码列表：names 与 numbers 按下标成对，每行一个名称和号码；getItem 返回号码。
 */
public class LifeServiceNumberAdapter extends BaseAdapter {
	private Context context;
	private String[] names;
	private String[] numbers;

	public LifeServiceNumberAdapter(Context context, String[] names, String[] numbers) {
		this.context = context;
		this.names = names;
		this.numbers = numbers;
	}

	@Override
	public int getCount() {
		return names.length;
	}

	@Override
	public Object getItem(int position) {
		return numbers[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.life_service_call_number_item, null);
		}
		((TextView) convertView.findViewById(R.id.name)).setText(names[position]);
		((TextView) convertView.findViewById(R.id.number)).setText(numbers[position]);
		return convertView;
	}
}
