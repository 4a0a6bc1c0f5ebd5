package com.pingan.pavoipphone.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pingan.pavoipphone.R;

/**
 * 生活黄页的九宫格：八个服务（图标+名称），第九格留空。
 * 位置 0~7 与 LifeServiceCallNumberActivity 的 flag "0"~"7" 一一对应。
 */
public class LifeYellowPageAdapter extends BaseAdapter {
	private static final int[] ICONS = { R.drawable.pingankefu, R.drawable.baojingjiuyuan, R.drawable.gonggongfuwu,
			R.drawable.dianshangkefu, R.drawable.wuliukuaidi, R.drawable.hangkongpiaofu, R.drawable.jiudianyuding,
			R.drawable.meishiwaimai };
	private static final String[] TITLES = { "平安客服", "报警救援", "公共服务", "电商客服", "物流快递", "航空票务", "酒店预订", "美食外卖" };

	private Context context;

	public LifeYellowPageAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return 9;
	}

	@Override
	public Object getItem(int position) {
		return position < TITLES.length ? TITLES[position] : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.life_yellow_gv_item, null);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		TextView text = (TextView) convertView.findViewById(R.id.text);
		if (position < TITLES.length) {
			image.setImageResource(ICONS[position]);
			text.setText(TITLES[position]);
		} else {
			image.setImageDrawable(null);
			text.setText("");
		}
		return convertView;
	}
}
