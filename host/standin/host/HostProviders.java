/*
 * The host's own content providers that the app reads (contacts, call log, SMS outbox), played by
 * stand-in providers from stubs/ and registered with Robolectric here. They start empty; fill them
 * after Host.startStandIns() with ContactsProvider.addContact and CallLogProvider.addCall.
 */
package standin.host;

import android.provider.CallLog;

import org.robolectric.Robolectric;

import standin.providers.CallLogProvider;
import standin.providers.ContactsProvider;
import standin.providers.SmsProvider;

/**
 * Holds only static test setup steps; the private constructor keeps it from being instantiated.
 */
public final class HostProviders {
    private HostProviders() {
    }

    /**
     * Call before test code reads contacts, call log or SMS: each provider class is bound to its
     * authority, then its rows are cleared through static calls, so rows added in an earlier test
     * do not carry over.
     */
    public static void register() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
        Robolectric.setupContentProvider(CallLogProvider.class, CallLogProvider.AUTHORITY);
        Robolectric.setupContentProvider(SmsProvider.class, SmsProvider.AUTHORITY);
        ContactsProvider.clear();
        CallLogProvider.clear();
        SmsProvider.clear();
    }

    /** A few sample contacts (Chinese, Latin and digit names, one with two numbers) and calls. */
    public static void fillSamples() {
        ContactsProvider.addContact("张三", "13800000001");
        ContactsProvider.addContact("李四", "13800000002", "02088880000");
        ContactsProvider.addContact("Tom", "13900000003");
        ContactsProvider.addContact("10086", "10086");
        // Calls are placed one hour, one day and two days before now, with durations 65, 30 and 0
        // for the missed one; each number is a contact's number above, one of them the second
        // number of the two-number contact.
        long now = System.currentTimeMillis();
        CallLogProvider.addCall("13800000001", CallLog.Calls.INCOMING_TYPE, now - 3600000L, 65);
        CallLogProvider.addCall("02088880000", CallLog.Calls.OUTGOING_TYPE, now - 86400000L, 30);
        CallLogProvider.addCall("13900000003", CallLog.Calls.MISSED_TYPE, now - 2 * 86400000L, 0);
    }
}
