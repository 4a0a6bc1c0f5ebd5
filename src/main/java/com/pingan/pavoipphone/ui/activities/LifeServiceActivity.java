/*
 * Shows a grid of service categories inside the base activity's container frame. Tapping a cell
 * opens LifeServiceCallNumberActivity with a "flag" extra naming the category. onCreate builds and
 * mounts the grid before it wires the listeners, and onResume sets the title bar colour and title
 * each time the screen comes back. Both the back key and the header's left button finish the
 * screen with the exit animation.
 */
package com.pingan.pavoipphone.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.ui.adapters.LifeYellowPageAdapter;
import com.pingan.pavoipphone.util.Tools;

public class LifeServiceActivity extends BaseActivity {
	protected static final String TAG = "LifeServiceActivity";
	private GridView gv_life_yellow_page;
	private LifeYellowPageAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = getLayoutInflater();
		// Inflated with no parent; the view is attached to the base layout's container further
		// down.
		View view = inflater.inflate(R.layout.acitivity_life_yellow_page,null);
		gv_life_yellow_page = (GridView)view.findViewById(R.id.gv_life_yellow_page);
		adapter = new LifeYellowPageAdapter(LifeServiceActivity.this);
		
		gv_life_yellow_page.setAdapter(adapter);
		
		// Looked up on the activity's own content, so this relies on super.onCreate having already
		// set the layout that holds this frame.
		FrameLayout content = (FrameLayout) findViewById(R.id.linearlayout_container);
		content.addView(view);
		// Must run after gv_life_yellow_page is assigned, since setListener registers the item
		// listener on it.
		setListener();
		getHeadView().setRightBtnMarginRight(this, 15);
		getHeadView().setRightBtnVisibility(View.VISIBLE);
		getHeadView().setRightBtnMarginRight(this, 30);
		getHeadView().getBtnRight().setBackgroundDrawable(null);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		Tools.finishActivityAnimation(LifeServiceActivity.this);
	}
	private void setListener() {
		getHeadView().setLeftBtnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				Tools.finishActivityAnimation(LifeServiceActivity.this);
			}
		});
		gv_life_yellow_page.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Intent intet = new Intent(LifeServiceActivity.this, LifeServiceCallNumberActivity.class);
				// Positions 0 to 7 each become the same digit as a string, e.g. position 3 gives
				// flag "3", which the target screen uses to pick its number list.
				if (position == 0) {
					intet.putExtra("flag", "0");
				}
				if (position == 1) {
					intet.putExtra("flag", "1");
				}
				if (position == 2) {
					intet.putExtra("flag", "2");
				}
				if (position == 3) {
					intet.putExtra("flag", "3");
				}
				if (position == 4) {
					intet.putExtra("flag", "4");
				}
				if (position == 5) {
					intet.putExtra("flag", "5");
				}
				if (position == 6) {
					intet.putExtra("flag", "6");
				}
				if (position == 7) {
					intet.putExtra("flag", "7");
				}
				// Position 8 starts nothing; any other position launches the target screen.
				if (position != 8) {
					startActivity(intet);
					Tools.openActivityAnimation(LifeServiceActivity.this);
				}
			}
		});
	}
	@Override
	public void onResume() {
		super.onResume();
		// Title and colour are reapplied on every resume, not only at creation.
		getHeadView().setBackgroundResource(R.color.title_bar_blue);
		getHeadView().setTitle(R.string.life_yellow_page);
		setLeftButtonText("");
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
