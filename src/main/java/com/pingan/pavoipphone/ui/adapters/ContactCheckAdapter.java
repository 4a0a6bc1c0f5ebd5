/*
 * Binds a list of contacts, mixed with catalog header entries, to rows that each carry a check
 * box, and tracks which rows are checked. Checked state lives in the static isSelected list, one
 * Boolean per position, and the running count of checked rows lives in the static sizeCheck. Both
 * are reset whenever a new adapter is built, so only the latest instance's state is kept. Every
 * toggle, from the box or from a tap on the row, updates both and sends a what=1 message to the
 * supplied handler with the count in arg1. Other code reads a row's state through getIsSelected.
 */
package com.pingan.pavoipphone.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.contacts.CatalogContract;
import com.pingan.pavoipphone.contacts.Contact;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ContactCheckAdapter extends BaseAdapter {

	List<Contact> mContacts = null;
	Context mContext = null;

	private Handler handler;
	public static LinkedList<Boolean> isSelected;
	public static int sizeCheck=0;

	class ContactHolder {
		public TextView contactName;
		public CheckBox box;
		public TextView number;
		public ImageView divider;
	}

	class ContactCatalogHolder {
		public TextView label;
	}

	@SuppressLint("UseSparseArrays")
	public ContactCheckAdapter(List<Contact> contacts, Context context,
			Handler handler) {
		// The count starts at zero because every entry of the freshly built isSelected list is
		// unchecked.
		sizeCheck = 0;
		mContext = context;
		// A null list is replaced by an empty one, giving a count of zero.
		if (contacts == null) {
			contacts = new ArrayList<Contact>();
		}
		isSelected = new LinkedList<Boolean>();
		mContacts = contacts;
		this.handler = handler;
		initDate();
	}

	private void initDate() {
		for (int i = 0; i < mContacts.size(); i++) {
			isSelected.add(i, false);
		}
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Type 0 is a catalog header and type 1 a contact row, matching the two layouts getView
	 * inflates, so the list view only hands back a recycled row of the same kind.
	 */
	@Override
	public int getItemViewType(int position) {
		int t = 0;
		if (mContacts != null) {
			Contact contract = mContacts.get(position);
			if (!(contract instanceof CatalogContract)) {
				t = 1;
			}
		}

		return t;
	}

	@Override
	public int getCount() {
		return mContacts.size();
	}

	@Override
	public Contact getItem(int location) {
		return mContacts.get(location);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewgroup) {
		final Contact contract = this.mContacts.get(position);
		if (view == null) {
			if (contract instanceof CatalogContract) {
				view = LayoutInflater.from(this.mContext).inflate(
						R.layout.contact_item_catalog, null);
				ContactCatalogHolder holder = new ContactCatalogHolder();
				holder.label = (TextView) view
						.findViewById(R.id.contact_label);
				view.setTag(holder);
			} else {
				view = LayoutInflater.from(this.mContext).inflate(
						R.layout.contact_check_item, null);
				ContactHolder holder = new ContactHolder();
				holder.contactName = (TextView) view
						.findViewById(R.id.tv_contact_name);
				holder.number = (TextView) view
						.findViewById(R.id.tv_contact_number);
				holder.box = (CheckBox) view
						.findViewById(R.id.cb_contact_check);
				view.setTag(holder);
			}
		}

		// Catalog entries take the label holder, shown only when flagged for display; every other
		// entry takes the contact holder.
		if (contract instanceof CatalogContract) {
			ContactCatalogHolder holder = (ContactCatalogHolder) view
					.getTag();
			holder.label.setText(contract.getCatalog());
			holder.label.setVisibility(((CatalogContract) contract)
					.isForShowCatalog() ? View.VISIBLE : View.GONE);
		} else {
			final ContactHolder item = (ContactHolder) view.getTag();
			item.contactName.setText(contract.getContactName(), null);
			// Listeners are reattached on every bind so that a recycled row reports its current
			// position, not the one it was first built for.
			item.box.setChecked(isSelected.get(position));
			item.number.setText(contract.getPhoneNumber());
			item.box.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The check box has already flipped its own state by the time this runs, so
					// isChecked() is the new value; for example, checking two boxes and then
					// unchecking one sends arg1 = 1.
					isSelected.set(position, item.box.isChecked());
					if (item.box.isChecked()) {
						sizeCheck++;
					} else {
						sizeCheck--;
					}
					Message message = Message.obtain();
					message.arg1 = sizeCheck;
					message.what = 1;
					handler.sendMessage(message);
				}
			});
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap elsewhere on the row flips the box by hand, then does the same
					// bookkeeping and sends the same message as the box listener.
					item.box.setChecked((!item.box.isChecked()));
					isSelected.set(position, item.box.isChecked());
					if (item.box.isChecked()) {
						sizeCheck++;
					} else {
						sizeCheck--;
					}
					Message message = Message.obtain();
					message.arg1 = sizeCheck;
					message.what = 1;
					handler.sendMessage(message);
				}
			});
		}

		return view;
	}

	/**
	 * 获取某条数据是否被选中
	 */
	public static boolean getIsSelected(int location) {
		return isSelected.get(location);
	}

}
