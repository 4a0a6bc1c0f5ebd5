/*
 * Pairs a Type tag with a text value and, optionally, a call record.
 */
package com.pingan.pavoipphone.model;

public class ContactDetailItem {

	public Type type;

	public String value;

	public RecentCallRecord call;

	public enum Type {
		NAME, NUMBER, TITLE, DATE, CALL, BLANK
	}

}
