/*
 * Reports user actions to TalkingData. Each public method makes one TCAgent.onEvent call that
 * pairs a fixed event id with a fixed label; the call-log detail and login methods also attach a
 * key-value map. Constants are grouped by screen: one event id, then its labels, then the methods
 * that use them. The class holds no state, so any code with a Context can call the methods in any
 * order. The literal strings are sent exactly as written, so editing one changes the id or label
 * recorded for that action.
 */
package com.pingan.pavoipphone.util;

import android.content.Context;

import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * TalkingData数据收集工具类
 */
public class AnalysisUtil {
    /**
     * Map key used only by event_login_login to carry the login outcome.
     */
    private static final String KEY_LOGIN_TAG = "LOGINTAG";
    /**
     * This event id is used only by event_lr_newr.
     */
    private static final String EVENT_ID_LR = "LoginData";
    private static final String LABEL_LR_NEWR = "newlyRegisters";

    public static void event_lr_newr(Context context) {

        TCAgent.onEvent(context, EVENT_ID_LR, LABEL_LR_NEWR);

    }


    /**
     * The CallRecords id is shared by the detail, count, success, failure and hang-up methods
     * below, which differ only in their label.
     */
    private static final String EVENT_ID_CALLLOG = "CallRecords";
    private static final String LABEL_CALLLOG_TIME = "callDetails";
    /**
     * These public key names are not referenced in this class. event_calllog_detail sends whatever
     * keys the caller's map holds.
     */
    public static final String caller = "caller";
    public static final String callee = "callee";
    public static final String startTime = "startTime";
    public static final String duration = "duration";

    public static void event_calllog_detail(Context context, Map<String, Object> map) {
        // The map is passed straight through with no null or content checks.
        TCAgent.onEvent(context, EVENT_ID_CALLLOG, LABEL_CALLLOG_TIME, map);
    }

    private static final String LABEL_CALLLOG_HANGUP_BY_OTHER = "hungupTimes";

    public static void event_calllog_hangup_by_other(Context context) {
        TCAgent.onEvent(context, EVENT_ID_CALLLOG, LABEL_CALLLOG_HANGUP_BY_OTHER);
    }

    private static final String LABEL_CALLLOG_COUNT_DIAL = "callTimes";

    public static void event_calllog_count_dial(Context context) {
        TCAgent.onEvent(context, EVENT_ID_CALLLOG, LABEL_CALLLOG_COUNT_DIAL);
    }

    private static final String LABEL_CALLLOG_CALL_SUCESS = "sucessedTimes";

    public static void event_calllog_call_sucess(Context context) {
        TCAgent.onEvent(context, EVENT_ID_CALLLOG, LABEL_CALLLOG_CALL_SUCESS);
    }

    private static final String LABEL_CALLLOG_CALL_FAILURE = "failedTimes";

    public static void event_calllog_call_failure(Context context) {
        TCAgent.onEvent(context, EVENT_ID_CALLLOG, LABEL_CALLLOG_CALL_FAILURE);
    }

    /**
     * Each label counts on its own under CallRecords. Nothing here ties networkFailedTimes to
     * failedTimes, or networkHangupTimes to turnedHangupTimes. If an action should count under
     * both labels, the caller must call both methods.
     */
    private static final String LABEL_CALLLOG_CALL_FAILURE_NET = "networkFailedTimes";

    public static void event_calllog_call_failure_net(Context context) {
        TCAgent.onEvent(context, EVENT_ID_CALLLOG, LABEL_CALLLOG_CALL_FAILURE_NET);
    }

    private static final String LABEL_CALLLOG_CALL_DROPPED_NET = "networkHangupTimes";

    public static void event_calllog_call_dropped_net(Context context) {
        TCAgent.onEvent(context, EVENT_ID_CALLLOG, LABEL_CALLLOG_CALL_DROPPED_NET);
    }

    private static final String LABEL_CALLLOG_CALL_DROPPED = "turnedHangupTimes";

    public static void event_calllog_call_dropped(Context context) {
        TCAgent.onEvent(context, EVENT_ID_CALLLOG, LABEL_CALLLOG_CALL_DROPPED);
    }

    /**
     * Two labels under the Launch id, one for each launch-screen method below.
     */
    private static final String EVENT_ID_LAUNCH = "Launch";
    private static final String LABEL_LAUNCH_LOGIN = "clickLogin";
    private static final String LABEL_LAUNCH_REGISTER = "clickRegister";

    public static void event_launch_login(Context context) {
        TCAgent.onEvent(context, EVENT_ID_LAUNCH, LABEL_LAUNCH_LOGIN);
    }

    public static void event_launch_register(Context context) {
        TCAgent.onEvent(context, EVENT_ID_LAUNCH, LABEL_LAUNCH_REGISTER);
    }

    /**
     * One Register label per method. The methods do not check the order in which the steps are
     * reported.
     */
    private static final String EVENT_ID_REGISTER = "Register";
    private static final String LABEL_REGISTER_SET_PHONENUMBER = "setPhonenum";
    private static final String LABEL_REGISTER_GET_VERIFY = "getCode";
    private static final String LABEL_REGISTER_NEXT = "next";
    private static final String LABEL_REGISTER_SET_PASSWORD = "setPassword";
    private static final String LABEL_REGISTER_FINISH = "finishRegister";

    public static void event_register_set_phonenumber(Context context) {
        TCAgent.onEvent(context, EVENT_ID_REGISTER, LABEL_REGISTER_SET_PHONENUMBER);
    }

    public static void event_register_get_verify(Context context) {
        TCAgent.onEvent(context, EVENT_ID_REGISTER, LABEL_REGISTER_GET_VERIFY);
    }

    public static void event_register_next(Context context) {
        TCAgent.onEvent(context, EVENT_ID_REGISTER, LABEL_REGISTER_NEXT);
    }

    public static void event_register_set_password(Context context) {
        TCAgent.onEvent(context, EVENT_ID_REGISTER, LABEL_REGISTER_SET_PASSWORD);
    }

    public static void event_register_finish(Context context) {
        TCAgent.onEvent(context, EVENT_ID_REGISTER, LABEL_REGISTER_FINISH);
    }

    /**
     * Login labels. The SMS-code label is the only non-ASCII label in the class and is sent
     * exactly as written.
     */
    private static final String EVENT_ID_LOGIN = "Login";
    private static final String LABEL_LOGIN_LOGIN = "finishLogin";
    private static final String LABEL_LOGIN_SMSCODELOGIN = "短信验证码登录";
    private static final String LABEL_LOGIN_FORGETPASSWORD = "forgetPassword";

    public static void event_login_login(Context context, String tag) {
        Map<String, Object> map = new HashMap<>();
        // Matching is exact and case-sensitive, including the spelling "sucess". "sucess" sends
        // SUCESS and "failure" sends FAIL. Any other value, null included, leaves the map empty.
        if ("sucess".equals(tag)) {
            map.put(KEY_LOGIN_TAG, "SUCESS");
        } else if ("failure".equals(tag)) {
            map.put(KEY_LOGIN_TAG, "FAIL");
        }
        // The map is sent even when it is empty, so an unmatched tag still records a finishLogin
        // event, but with no outcome.
        TCAgent.onEvent(context, EVENT_ID_LOGIN, LABEL_LOGIN_LOGIN, map);
    }

    public static void event_login_smscode_login(Context context) {
        TCAgent.onEvent(context, EVENT_ID_LOGIN, LABEL_LOGIN_SMSCODELOGIN);
    }

    public static void event_login_forget_password(Context context) {
        TCAgent.onEvent(context, EVENT_ID_LOGIN, LABEL_LOGIN_FORGETPASSWORD);
    }

    /**
     * Several label strings here, such as clickContacts, clickSetting and clickRecentCalls, recur
     * under other event ids. The event id is what keeps their counts apart.
     */
    private static final String EVENT_ID_BOTTOM = "BottomNav";
    private static final String LABEL_BOTTOM_CONTACTS = "clickContacts";
    private static final String LABEL_BOTTOM_DIAL = "clickDialbar";
    private static final String LABEL_BOTTOM_RECENTCALL = "clickRecentCalls";
    private static final String LABEL_BOTTOM_SETTING = "clickSetting";

    public static void event_bottom_contacts(Context context) {
        TCAgent.onEvent(context, EVENT_ID_BOTTOM, LABEL_BOTTOM_CONTACTS);
    }

    public static void event_bottom_dial(Context context) {
        TCAgent.onEvent(context, EVENT_ID_BOTTOM, LABEL_BOTTOM_DIAL);
    }

    public static void event_bottom_recentcalls(Context context) {
        TCAgent.onEvent(context, EVENT_ID_BOTTOM, LABEL_BOTTOM_RECENTCALL);
    }

    public static void event_bottom_settings(Context context) {
        TCAgent.onEvent(context, EVENT_ID_BOTTOM, LABEL_BOTTOM_SETTING);
    }


    /**
     * getTalktime, aboutVP, logout and downApps are each sent under the Setting id by the method
     * that names them.
     */
    private static final String EVENT_ID_SETTING = "Setting";
    private static final String LABEL_SETTING_GETFREE = "getTalktime";
    private static final String LABEL_SETTING_ABOUTVP = "aboutVP";
    private static final String LABEL_SETTING_EXIT = "logout";
    private static final String LABEL_SETTING_DOWNAPPS = "downApps";

    public static void event_setting_aboutvp(Context context) {
        TCAgent.onEvent(context, EVENT_ID_SETTING, LABEL_SETTING_ABOUTVP);
    }

    public static void event_setting_exit(Context context) {
        TCAgent.onEvent(context, EVENT_ID_SETTING, LABEL_SETTING_EXIT);
    }

    public static void event_setting_downapp(Context context) {
        TCAgent.onEvent(context, EVENT_ID_SETTING, LABEL_SETTING_DOWNAPPS);
    }

    public static void event_setting_getfree(Context context) {
        TCAgent.onEvent(context, EVENT_ID_SETTING, LABEL_SETTING_GETFREE);
    }

    /**
     * clickContacts, clickDialbar and clickSetting repeat BottomNav label strings, but here they
     * are recorded under RecentCalls.
     */
    private static final String EVENT_ID_RECENTCALL = "RecentCalls";
    private static final String LABEL_RECENTCALL_CONTACTS = "clickContacts";
    private static final String LABEL_RECENTCALL_DELETE = "delContacts";
    private static final String LABEL_RECENTCALL_DURATION = "clickDuration";
    private static final String LABEL_RECENTCALL_CONTACTDIAL = "dialContacts";
    private static final String LABEL_RECENTCALL_DIAL = "clickDialbar";
    private static final String LABEL_RECENTCALL_CONTACTSINFO = "contactsDetail";
    private static final String LABEL_RECENTCALL_SETTING = "clickSetting";

    public static void event_recentcall_duration(Context context) {
        TCAgent.onEvent(context, EVENT_ID_RECENTCALL, LABEL_RECENTCALL_DURATION);
    }

    public static void event_recentcall_contactdial(Context context) {
        TCAgent.onEvent(context, EVENT_ID_RECENTCALL, LABEL_RECENTCALL_CONTACTDIAL);
    }

    public static void event_recentcall_contactsinfo(Context context) {
        TCAgent.onEvent(context, EVENT_ID_RECENTCALL, LABEL_RECENTCALL_CONTACTSINFO);
    }

    public static void event_recentcall_delete(Context context) {
        TCAgent.onEvent(context, EVENT_ID_RECENTCALL, LABEL_RECENTCALL_DELETE);
    }

    public static void event_recentcall_dial(Context context) {
        TCAgent.onEvent(context, EVENT_ID_RECENTCALL, LABEL_RECENTCALL_DIAL);
    }

    public static void event_recentcall_contacts(Context context) {
        TCAgent.onEvent(context, EVENT_ID_RECENTCALL, LABEL_RECENTCALL_CONTACTS);
    }

    public static void event_recentcall_setting(Context context) {
        TCAgent.onEvent(context, EVENT_ID_RECENTCALL, LABEL_RECENTCALL_SETTING);
    }






    /**
     * contactsDetail is the same string used under RecentCalls. dialContactsDetail is a different
     * label from the dialContacts used there.
     */
    private static final String EVENT_ID_CONTACTS = "Contacts";
    private static final String LABEL_CONTACTS_RECENTCALL = "clickRecentCalls";
    private static final String LABEL_CONTACTS_SETTING = "clickSetting";
    private static final String LABEL_CONTACTS_SEARCH = "clickSearchBox";
    private static final String LABEL_CONTACTS_UNDOSEARCH = "cancelSearch";
    private static final String LABEL_CONTACTS_CONTACTSINFO = "contactsDetail";
    private static final String LABEL_CONTACTS_CONTACTSDIAL = "dialContactsDetail";

    public static void event_contacts_setting(Context context) {
        TCAgent.onEvent(context, EVENT_ID_CONTACTS, LABEL_CONTACTS_SETTING);
    }

    public static void event_contacts_recentcall(Context context) {
        TCAgent.onEvent(context, EVENT_ID_CONTACTS, LABEL_CONTACTS_RECENTCALL);
    }

    public static void event_contacts_search(Context context) {
        TCAgent.onEvent(context, EVENT_ID_CONTACTS, LABEL_CONTACTS_SEARCH);
    }

    public static void event_contacts_undosearch(Context context) {
        TCAgent.onEvent(context, EVENT_ID_CONTACTS, LABEL_CONTACTS_UNDOSEARCH);
    }

    public static void event_contacts_contactsinfo(Context context) {
        TCAgent.onEvent(context, EVENT_ID_CONTACTS, LABEL_CONTACTS_CONTACTSINFO);
    }

    public static void event_contacts_contactsdial(Context context) {
        TCAgent.onEvent(context, EVENT_ID_CONTACTS, LABEL_CONTACTS_CONTACTSDIAL);
    }

    /**
     * There are two hang-up labels: unturnedHungup for event_call_hangup_accessfail and
     * turnedHangup for event_call_hangup_calling. Spellings such as clickKeybord are part of the
     * sent label.
     */
    private static final String EVENT_ID_CALL = "Call";
    private static final String LABEL_CALL_MUTE = "clickMute";
    private static final String LABEL_CALL_SPEAKER = "clickSpeaker";
    private static final String LABEL_CALL_KEYBORD = "clickKeybord";
    private static final String LABEL_CALL_RECENTCALL = "clickRecentCalls";
    private static final String LABEL_CALL_HANGUP_ACCESSFAIL = "unturnedHungup";
    private static final String LABEL_CALL_HANGUP_CALLING = "turnedHangup";

    public static void event_call_mute(Context context) {
        TCAgent.onEvent(context, EVENT_ID_CALL, LABEL_CALL_MUTE);
    }

    public static void event_call_speaker(Context context) {
        TCAgent.onEvent(context, EVENT_ID_CALL, LABEL_CALL_SPEAKER);
    }

    public static void event_call_keybord(Context context) {
        TCAgent.onEvent(context, EVENT_ID_CALL, LABEL_CALL_KEYBORD);
    }

    public static void event_call_recentcall(Context context) {
        TCAgent.onEvent(context, EVENT_ID_CALL, LABEL_CALL_RECENTCALL);
    }

    public static void event_call_hangup_accessfail(Context context) {
        TCAgent.onEvent(context, EVENT_ID_CALL, LABEL_CALL_HANGUP_ACCESSFAIL);
    }

    public static void event_call_hangup_calling(Context context) {
        TCAgent.onEvent(context, EVENT_ID_CALL, LABEL_CALL_HANGUP_CALLING);
    }

    /**
     * Dial keypad labels. dial goes with event_dial_by_keybord, and foldKeybord, delNum and
     * clearNum go with the other three keypad methods.
     */
    private static final String EVENT_ID_DIAL = "Dial";

    private static final String LABEL_DIAL_KEYBORD_PACKUP = "foldKeybord";
    private static final String LABEL_DIAL_KEYBORD_DELETE = "delNum";
    private static final String LABEL_DIAL_EMPTY = "clearNum";
    private static final String LABEL_DIAL_BY_KEYBORD = "dial";

    public static void event_dial_keybord_packup(Context context) {
        TCAgent.onEvent(context, EVENT_ID_DIAL, LABEL_DIAL_KEYBORD_PACKUP);
    }

    public static void event_dial_keybord_delete(Context context) {
        TCAgent.onEvent(context, EVENT_ID_DIAL, LABEL_DIAL_KEYBORD_DELETE);
    }

    public static void event_dial_empty(Context context) {
        TCAgent.onEvent(context, EVENT_ID_DIAL, LABEL_DIAL_EMPTY);
    }

    public static void event_dial_by_keybord(Context context) {
        TCAgent.onEvent(context, EVENT_ID_DIAL, LABEL_DIAL_BY_KEYBORD);
    }

}
