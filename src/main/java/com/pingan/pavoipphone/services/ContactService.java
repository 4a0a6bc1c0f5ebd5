/*
 * Keeps an in-memory list of the device's phone contacts and hands it, sorted and indexed, to the
 * application object. onCreate registers observers on the phone-number URI and a SIM URI, and each
 * change posts MSG_CONTACTS_CHANGED to the handler, which calls loadContacts. onStartCommand also
 * calls loadContacts while the application reports loading incomplete. loadContacts stops the
 * previous LoadPhoneContactTask, replaces the shared list under lock, and starts an asynchronous
 * query for contact ids and names whose cursor goes to a new task. The task reads each contact's
 * numbers, builds pinyin and keypad-digit keys, appends the contacts to the shared list and then
 * calls checkLoadContactsFinished.
 */
package com.pingan.pavoipphone.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.pingan.pavoipphone.UApplication;
import com.pingan.pavoipphone.contacts.Contact;
import com.pingan.pavoipphone.util.LogUtils;
import com.pingan.pavoipphone.util.ToPinYin;
import com.pingan.pavoipphone.util.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class ContactService extends Service {
	protected static final int MSG_CONTACTS_CHANGED = 0;
	private static final String TAG = "ContactService";
	private ArrayList<Contact> contacts;
	private ContentResolver cr;
	/**
	 * Guards replacement of the contacts field and the task's append and finish steps.
	 */
	private Object lock = new Object();
	/**
	 * Reset by loadContacts; set true only by a task that was not stopped, and checked by
	 * checkLoadContactsFinished before publishing.
	 */
	private boolean loadPhoneContactsFinished = false;
	private LoadPhoneContactTask loadPhoneContactTask;

	/**
	 * Built with a null Handler, so the reload is posted to handler rather than run inside this
	 * callback.
	 */
	private ContentObserver simContactsObserver = new ContentObserver(null) {
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			LogUtils.log("sim contacts change");
			handler.sendEmptyMessage(MSG_CONTACTS_CHANGED);
		};
	};

	private ContentObserver phoneContactsObserver = new ContentObserver(null) {
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			LogUtils.log("phone contacts change");
			handler.sendEmptyMessage(MSG_CONTACTS_CHANGED);
		};
	};

	@Override
	public void onCreate() {
		cr = getContentResolver();
		getContentResolver().registerContentObserver(Phone.CONTENT_URI, true,
				phoneContactsObserver);
		// This URI only triggers a reload; the load itself queries just Contacts.CONTENT_URI and
		// the Data rows.
		getContentResolver().registerContentObserver(
				Uri.parse("content://icc/adn"), true, simContactsObserver);
	}

	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(phoneContactsObserver);
		getContentResolver().unregisterContentObserver(simContactsObserver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtils.log("contact service start");

		UApplication app = (UApplication) getApplication();
		// Skips the load once the application says loading is complete; START_NOT_STICKY means the
		// system does not recreate the service with this intent after killing it.
		if (!app.isLoadContactTasksAllComplete()) {
			LogUtils.logToDefaultFile(this, "============load contact start");
			loadContacts();
		}
		return START_NOT_STICKY;
	}

	/**
	 * Created with no Looper argument, so it binds to the thread constructing the service and
	 * loadContacts runs there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CONTACTS_CHANGED:
				loadContacts();
				break;
			}

			super.handleMessage(msg);
		}
	};

	private void loadContacts() {
		LogUtils.log("load contacts");
		// Only flags the old task, which may still be waiting for its query; when it later runs it
		// sees the flag and skips its append and finish steps.
		if (loadPhoneContactTask != null) {
			loadPhoneContactTask.stop();
		}
		loadPhoneContactsFinished = false;

		synchronized (lock) {
			contacts = new ArrayList<Contact>();
		}

		loadPhoneContacts();
	}

	private void loadPhoneContacts() {
		System.out.println("load phone contacts");
		loadPhoneContactTask = new LoadPhoneContactTask();
		MyAsyncQueryHandler asyncQuery = new MyAsyncQueryHandler(
				getContentResolver(), loadPhoneContactTask);
		Uri uri = Contacts.CONTENT_URI; // 联系人的Uri
		String[] projection = { // 查询的列
		Contacts._ID, Contacts.DISPLAY_NAME };
		// Null selection returns every contact; token and cookie are not read, and the cursor
		// arrives in onQueryComplete.
		asyncQuery.startQuery(0, null, uri, projection,
				null, null, null);
	}

	@SuppressLint("HandlerLeak")
	private class MyAsyncQueryHandler extends AsyncQueryHandler {
		private AsyncTask<Cursor, Void, Void> task;

		public MyAsyncQueryHandler(ContentResolver cr,
				AsyncTask<Cursor, Void, Void> task) {
			super(cr);
			this.task = task;
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// An AsyncTask can execute only once, which is why each load pairs a new task with a
			// new query handler.
			task.execute(cursor);
		}
	}

	private class LoadPhoneContactTask extends AsyncTask<Cursor, Void, Void> {
		private boolean isStopped;

		@Override
		protected Void doInBackground(Cursor... params) {
			Cursor cursor = null;
			try {

				cursor = params[0];
				ArrayList<Contact> contacts = new ArrayList<Contact>();
				if (cursor != null) {
					System.out.println("load contacts count: "
							+ cursor.getCount());
					if (cursor.getCount() > 0) {
						// A task stopped before it starts returns here; the finally block still
						// closes the cursor and skips publishing.
						if (isStopped) {
							return null;
						}
						try {
							int contactIdIndex = cursor
									.getColumnIndex(Contacts._ID);
							cursor.moveToFirst();
							// Rechecking isStopped lets a replaced task quit mid-scan instead of
							// reading every row.
							for (int i = 0; i < cursor.getCount()
									&& !isStopped; i++) {
								cursor.moveToPosition(i);
								String name = Tools.replaceBlank(cursor
										.getString(cursor
												.getColumnIndex(Contacts.DISPLAY_NAME)));
								long contactId = cursor.getLong(contactIdIndex);
								Contact contact = new Contact();
								contact.setContactID(contactId);
								int contact_id = cursor.getInt(cursor
										.getColumnIndex(Contacts._ID));
								// Runs one blocking Data query per contact on this background
								// thread.
								addPhones(contact_id, contact);
								contact.setContactName(name);
								// Contacts with a null or empty name, or no numbers, are dropped.
								// For pinyin "ZhangSan" the formatted number is "94264726", the
								// first letters "ZS" and their number "97".
								if (name != null && !name.equals("")
										&& !contact.getContactNumbers().isEmpty()) {
									contact.setPinYin(ToPinYin.getPinYin(contact
											.getContactName()));
									contact.setFormattedNumber(getNameNum(contact
											.getPinYin()));
									contact.setFirstLetters(getFirstLettersFromPinyin(contact
											.getPinYin()));
									contact.setFirstLetterNumber(getNameNum(contact
											.getFirstLetters()));
									contacts.add(contact);
								}

							}
						} catch (BadHanyuPinyinOutputFormatCombination e) {
							// A pinyin error ends the scan, but contacts gathered before it are
							// still appended below.
							e.printStackTrace();
						}
					}
					cursor.close();
				}
				if (!isStopped) {
					synchronized (lock) {
						ContactService.this.contacts.addAll(contacts);
					}
				}

				return null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				// A stopped task leaves the list to the task that replaced it. Under the lock, a
				// replacement seen here has already stopped this task.
				synchronized (lock) {
					if (!isStopped) {
						loadPhoneContactsFinished = true;
						LogUtils.log("load phone contacts finished");
						// Runs on the background thread while holding the lock.
						checkLoadContactsFinished();
					}
				}
			}
		}

		public void stop() {
			// Only sets a flag the running task polls; the AsyncTask itself is not cancelled.
			isStopped = true;
		}
	}

	/**
	 * Merges by name, with two null names counted as equal: the first contact with the same name
	 * gains the new contact's number if it lacks it, otherwise the contact is appended.
	 */
	private void combineContact(List<Contact> contacts, Contact contact) {
		String name = contact.getContactName();
		for (Contact c : contacts) {
			if (!TextUtils.equals(c.getContactName(), name)) {
				continue;
			}

			if (!c.getContactNumbers().contains(contact.getPhoneNumber())) {
				c.addPhone(contact.getPhoneNumber());
			}
			return;
		}

		contacts.add(contact);
	}

	private void checkLoadContactsFinished() {
			// Sorts the shared list in place by Contact's natural order, then passes that same
			// list and both indexes to the application; a later load assigns a fresh list rather
			// than clearing this one.
			if (loadPhoneContactsFinished) {
				UApplication app = (UApplication) getApplication();
				if (contacts != null) {
					Collections.sort(contacts);
					Map<String,List<Contact>> map = generateIndex(contacts);
					Map<String,Contact> numberMap = generateNumberIndex(contacts);
					app.setContacts(contacts, map, numberMap);
			}

		}
	}

	/**
	 * A number held by two contacts maps to whichever comes later in sorted order.
	 */
	private Map<String, Contact> generateNumberIndex(
			ArrayList<Contact> contacts) {
		Map<String,Contact> numberMap = new HashMap<String, Contact>();
		for (Contact c : contacts) {
			for (String numbner : c.getContactNumbers()) {
				numberMap.put(numbner, c);
			}
		}
		return numberMap;
	}

	/**
	 * Groups contacts by exact display name, so duplicate names share one list.
	 */
	private Map<String, List<Contact>> generateIndex(List<Contact> contacts) {
		Map<String,List<Contact>> nameMap = new HashMap<String, List<Contact>>();
		try {
			for (Contact c : contacts) {
				List<Contact> cs = nameMap.get(c.getContactName());
				if (cs == null) {
					cs = new ArrayList<Contact>();
					nameMap.put(c.getContactName(), cs);
				}
				cs.add(c);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nameMap;
	}

	/**
	 * Maps each character to its keypad digit, keeping the length; null or empty input gives "".
	 */
	private String getNameNum(String name) {
		String result = "";
		if (name != null && name.length() != 0) {
			String name_temp = name.toLowerCase();
			int nameLen = name_temp.length();
			char[] name_num = new char[nameLen];
			for (int i = 0; i < nameLen; i++) {
				name_num[i] = getOneNumFromAlpha(name_temp.charAt(i));
			}

			result = new String(name_num);
		}
		return result;
	}

	/**
	 * Keeps only uppercase characters, so for "LiSi" the result is "LS"; null gives "".
	 */
	public String getFirstLettersFromPinyin(String pinYin) {
		String result = "";
		if (pinYin == null) {
			result = "";
		} else {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < pinYin.length(); i++) {
				if (Character.isUpperCase(pinYin.charAt(i))) {
					sb.append(pinYin.charAt(i));
				}
			}

			result = sb.toString();
		}

		return result;
	}

	/**
	 * Follows the telephone keypad letter groups; expects lowercase input, and any other
	 * character, such as a digit or space, becomes '0'.
	 */
	private char getOneNumFromAlpha(char firstAlpha) {
		char num;
		switch (firstAlpha) {
		case 'a':
		case 'b':
		case 'c':
			num = '2';
			break;
		case 'd':
		case 'e':
		case 'f':
			num = '3';
			break;
		case 'g':
		case 'h':
		case 'i':
			num = '4';
			break;
		case 'j':
		case 'k':
		case 'l':
			num = '5';
			break;
		case 'm':
		case 'n':
		case 'o':
			num = '6';
			break;
		case 'p':
		case 'q':
		case 'r':
		case 's':
			num = '7';
			break;
		case 't':
		case 'u':
		case 'v':
			num = '8';
			break;
		case 'w':
		case 'x':
		case 'y':
		case 'z':
			num = '9';
			break;
		default:
			num = '0';
		}
		return num;
	}

	public static void actionStart(Context context) {
		Intent it = new Intent(context, ContactService.class);
		context.startService(it);
	}

	/**
	 * Selects the Data rows of the phone MIME type for this contact id and adds every number in
	 * cursor order, including repeats.
	 */
	private void addPhones(int contact_id, Contact contact) {
		Uri uri = Data.CONTENT_URI;
		// 查询的字段
		String[] projection = { Phone.NUMBER, Phone.TYPE };
		// 条件
		String selection = Data.CONTACT_ID + "=?" + " and " + Data.MIMETYPE
				+ "=?";
		// 条件值
		String[] selectionArgs = { contact_id + "", Phone.CONTENT_ITEM_TYPE };
		Cursor phone = cr.query(uri, projection, selection, selectionArgs,
				null);
		if (phone != null) {
			while (phone.moveToNext()) {
				String number = phone.getString(phone
						.getColumnIndex(Phone.NUMBER));
				contact.addPhone(number);
			}
			phone.close();
		}

	}
}
