/*
 * Feeds a list of contacts into an Android list view. CatalogContract entries are drawn as section
 * labels and all other entries as contact rows. Two view types let the list recycle each layout
 * separately, and every inflated row keeps its holder in its tag so later binds skip findViewById.
 * For contact rows, the match type set by a search decides which extra text is shown and which
 * characters are highlighted.
 */
package com.pingan.pavoipphone.contacts;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.ui.views.ColorfulTextView;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends BaseAdapter {

	List<Contact> mContacts;
	Context mContext;

	/**
	 * A null list is replaced by an empty one so getCount returns 0; otherwise the caller's list
	 * is kept as given, so the caller's later edits to it are what the adapter shows.
	 */
	public ContactAdapter(List<Contact> contacts, Context context) {
		mContext = context;
		if (contacts == null) {
			contacts = new ArrayList<Contact>();
		}
		mContacts = contacts;
	}

	@Override
	public int getViewTypeCount() {
		// Has to agree with getItemViewType, which returns 0 for headers and 1 for contacts.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		if(mContacts != null) {
			Contact contact = mContacts.get(position);
			if(contact instanceof CatalogContract){
				return 0;
			}
			return 1;
		}
		return 0;
	}
	
	@Override
	public int getCount() {
		return mContacts.size();
	}

	@Override
	public Contact getItem(int position) {
		return mContacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so it changes when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Contact contact = mContacts.get(position);

		// The list hands back only views of the same view type, so a recycled view's tag already
		// holds the matching holder.
		if (convertView == null) {
			if(contact instanceof CatalogContract){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.contact_item_catalog, null);
				ContactCatalogHolder holder = new ContactCatalogHolder();
				holder.label = (TextView)convertView.findViewById(R.id.contact_label);
				convertView.setTag(holder);
			} else {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.contact_item, null);
				ContactHolder holder = new ContactHolder();
				holder.contactName = (ColorfulTextView) convertView.findViewById(R.id.contact_name);
				holder.number = (TextView) convertView.findViewById(R.id.number);
				holder.matchText = (ColorfulTextView) convertView.findViewById(R.id.matchText);
				holder.divider = (ImageView) convertView.findViewById(R.id.contact_divider);
				holder.sim = (ImageView)convertView.findViewById(R.id.sim);
				convertView.setTag(holder);
			
			}
		} 
		if(contact instanceof CatalogContract && ((CatalogContract)contact).isForShowCatalog()){
			ContactCatalogHolder holder = (ContactCatalogHolder)convertView.getTag();
			holder.label.setText(contact.getCatalog());
		} else {
			ContactHolder holder = (ContactHolder)convertView.getTag();
			// The optional views are hidden and the name is unhighlighted first, because a
			// recycled row may still show a previous row's match.
			holder.matchText.setVisibility(View.GONE);
            holder.number.setVisibility(View.GONE);
            holder.contactName.setText(contact.getContactName(), null);
            if(contact.getMatchType() != null) {
                switch (contact.getMatchType()) {
                    case PartOfContactName:
                        holder.contactName.setText(contact.getContactName(),
                                contact.getMatchPositions());
                        break;
                    case LeadingLetter:
                    case PartOfPinyin:
                        holder.matchText.setVisibility(View.VISIBLE);
                        holder.matchText.setText(contact.getPinYin(),
                                contact.getMatchPositions());
                        break;
                    case Number:
                        // 处理匹配号码
                        int[] matches = contact.getMatchNumberPositions();
                        SpannableString updatedStr;

                        holder.number.setVisibility(View.VISIBLE);
                        updatedStr = new SpannableString(contact.getMatchNumber());
                        // matches[0] is the start and matches[1] the length; for matchNumber
                        // "13812345678" and {3, 4}, the characters at indices 3 to 6, "1234", turn
                        // red.
                        updatedStr.setSpan(new ForegroundColorSpan(
                                Color.RED), matches[0], matches[0] + matches[1], Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        holder.number.setText(updatedStr);
                        break;
                }
            }
			holder.contactName.setVisibility(View.VISIBLE);
			// The last contact in a section drops its divider.
			if(contact.isLastOneForCatalog()){
				holder.divider.setVisibility(View.GONE);
			} else {
				holder.divider.setVisibility(View.VISIBLE);
			}
			if(contact.isSimCardContact()){
				holder.sim.setVisibility(View.VISIBLE);
			} else {
				holder.sim.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	class ContactHolder {
		public ColorfulTextView contactName;
		public TextView number;
		public ColorfulTextView matchText;
		public ImageView divider;
		public ImageView sim;
	}
	class ContactCatalogHolder {
		public TextView label;
	}

}
