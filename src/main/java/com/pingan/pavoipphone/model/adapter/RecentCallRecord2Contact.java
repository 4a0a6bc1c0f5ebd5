/*
 * Builds a new Contact from a RecentCallRecord, copying the record's name and using its number
 * both as an added phone entry and as the contact's phone number.
 */
package com.pingan.pavoipphone.model.adapter;

import com.pingan.pavoipphone.contacts.Contact;
import com.pingan.pavoipphone.model.RecentCallRecord;

/**
 * 适配器: 将RecentCallRecord适配成Contact
 *
 */
public class RecentCallRecord2Contact {

	public static Contact convert(RecentCallRecord record) {
		Contact contact = new Contact();
        contact.setContactName(record.name);
        contact.addPhone(record.number);
        contact.setPhoneNumber(record.number);
		return contact;
	}
}
