/*
 * Runs the recent-calls screen, which has three parts: a grouped call-log list, a phone-style dial
 * pad that searches contacts as digits are typed, and two rings that show the remaining call
 * duration. Background work reports back through the handler field. GetDurationThread and
 * RechargeThread post duration and bonus results there, and the Timer in updateProgress posts ring
 * steps there. The inputText buffer is the state shared by the dial pad, the title bar, the dial
 * button and the choice of which list-flipper child is shown. onCreate registers the broadcast
 * receivers, and onDestroy unregisters them. onCreateView builds the views and asks for the
 * duration; onResume reloads the key tones and the call log, and the reload work runs through the
 * handler.
 */
package com.pingan.pavoipphone.ui.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.UApplication;
import com.pingan.pavoipphone.common.CommonDialog;
import com.pingan.pavoipphone.common.LastCallDurationDialog;
import com.pingan.pavoipphone.common.LoginGiveDurationDialog;
import com.pingan.pavoipphone.common.RechargeThread;
import com.pingan.pavoipphone.contacts.Contact;
import com.pingan.pavoipphone.contacts.Contact.MatchType;
import com.pingan.pavoipphone.db.DBHelper;
import com.pingan.pavoipphone.model.DurationInfo;
import com.pingan.pavoipphone.model.RecentCallRecord;
import com.pingan.pavoipphone.model.adapter.RecentCallRecord2Contact;
import com.pingan.pavoipphone.services.CallService;
import com.pingan.pavoipphone.ui.activities.CallActivity;
import com.pingan.pavoipphone.ui.activities.MainActivity;
import com.pingan.pavoipphone.ui.activities.PersonalInfoActivity;
import com.pingan.pavoipphone.ui.adapters.CallDurationFromAdapter;
import com.pingan.pavoipphone.ui.adapters.PYListAdapter;
import com.pingan.pavoipphone.ui.views.CircleScoreBar;
import com.pingan.pavoipphone.util.AccountKeeper;
import com.pingan.pavoipphone.util.AnalysisUtil;
import com.pingan.pavoipphone.util.ContactsSearchHelper;
import com.pingan.pavoipphone.util.GetDurationThread;
import com.pingan.pavoipphone.util.NetworkUtil;
import com.pingan.pavoipphone.util.SharePreferenceUtil;
import com.pingan.pavoipphone.util.SystemCallLogHelper;
import com.pingan.pavoipphone.util.Tools;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class RecentCallsFragment extends BaseFragment {
	protected static final String TAG = "RecentCallsFragment";
	public final static String NAME = "RecentCalls";

	/**
	 * Maps each dial-pad key id to its labels. Only the first entry, the digit or symbol, is ever
	 * appended to the input; the letters are not read here.
	 */
	private static final Map<Integer, String[]> keyValueMap = new HashMap<Integer, String[]>();
	/**
	 * Gives each of the twelve pad keys a tone slot from 0 to 11 in row order. The slot indexes
	 * both the music array and RawValueMap.
	 */
	private static final Map<Integer, Integer> MusicValueMap;

	static {

		keyValueMap.put(R.id._1_1, new String[] { "1" });
		keyValueMap.put(R.id._1_2, new String[] { "2", "A", "B", "C" });
		keyValueMap.put(R.id._1_3, new String[] { "3", "D", "E", "F" });
		keyValueMap.put(R.id._2_1, new String[] { "4", "G", "H", "I" });
		keyValueMap.put(R.id._2_2, new String[] { "5", "J", "K", "L" });
		keyValueMap.put(R.id._2_3, new String[] { "6", "M", "N", "O" });
		keyValueMap.put(R.id._3_1, new String[] { "7", "P", "Q", "R", "S" });
		keyValueMap.put(R.id._3_2, new String[] { "8", "T", "U", "V" });
		keyValueMap.put(R.id._3_3, new String[] { "9", "W", "X", "Y", "Z" });
		keyValueMap.put(R.id._4_1, new String[] { "*" });
		keyValueMap.put(R.id._4_2, new String[] { "0" });
		keyValueMap.put(R.id._4_3, new String[] { "#" });

		MusicValueMap = new HashMap<Integer, Integer>();
		MusicValueMap.put(R.id._1_1, 0);
		MusicValueMap.put(R.id._1_2, 1);
		MusicValueMap.put(R.id._1_3, 2);
		MusicValueMap.put(R.id._2_1, 3);
		MusicValueMap.put(R.id._2_2, 4);
		MusicValueMap.put(R.id._2_3, 5);
		MusicValueMap.put(R.id._3_1, 6);
		MusicValueMap.put(R.id._3_2, 7);
		MusicValueMap.put(R.id._3_3, 8);
		MusicValueMap.put(R.id._4_1, 9);
		MusicValueMap.put(R.id._4_2, 10);
		MusicValueMap.put(R.id._4_3, 11);

	}

	/**
	 * Maps tone slot 0..11 to the raw sound resource that poolLoadMusic loads into music[slot].
	 */
	private static final Map<Integer, Integer> RawValueMap;
	static {
		RawValueMap = new HashMap<Integer, Integer>();
		RawValueMap.put(0, R.raw.dtmf01);
		RawValueMap.put(3, R.raw.dtmf04);
		RawValueMap.put(6, R.raw.dtmf07);
		RawValueMap.put(9, R.raw.dtmf011);

		RawValueMap.put(1, R.raw.dtmf02);
		RawValueMap.put(4, R.raw.dtmf05);
		RawValueMap.put(7, R.raw.dtmf08);
		RawValueMap.put(10, R.raw.dtmf00);

		RawValueMap.put(2, R.raw.dtmf03);
		RawValueMap.put(5, R.raw.dtmf06);
		RawValueMap.put(8, R.raw.dtmf09);
		RawValueMap.put(11, R.raw.dtmf010);
	}
	
	private MainActivity activity;

	private View view, tabView;
	private ViewFlipper listFlipper;
	private ViewFlipper tabFlipper;
	private ViewFlipper bottomflipper;
	private View keyboard;
	private ImageButton toggleDialPanel;
	private ImageButton dialButton;

	private ListView recentCallsList;
	private ListView contactsList;
	private RecentCallsAdapter recentCallsAdapter;
	/**
	 * This field is static, so its value is shared by every instance of the fragment.
	 */
	private static boolean isShowingDialPanel = false;

	private PYListAdapter contactsAdapter;
	/**
	 * Stays true until the handler first gets a duration result or falls back to a cached one.
	 * While it is true, onResume shows the loading animation instead of setting the rings
	 * directly.
	 */
	private boolean isfirstInResume = true;
	/**
	 * Holds the digits typed on the pad. It outlives onPause, so onResume can put the title and
	 * search results back.
	 */
	private StringBuffer inputText = new StringBuffer();

	private AudioManager manager;

	/**
	 * Holds the audio mode that was in effect before poolLoadMusic switched to MODE_NORMAL. The
	 * same value is also saved to preferences, so that onStop and onDestroy can restore it.
	 */
	private static int currentmode;

	/**
	 * Holds the group count saved by LoadDataTask. onResume reads it back from preferences to pick
	 * which loading spinner to show.
	 */
	private static int countRecords;

	private ImageView hascall_recentcall_progress;
	private ImageView nocall_recentcall_progress;
	private AnimationDrawable nocall_animationDrawable;
	private AnimationDrawable hascall_animationDrawable;

	private CircleScoreBar circleScoreBar;
	private CircleScoreBar circleScoreBarWithNoRecord;
	/**
	 * Holds the value the ring animation has reached so far. The Timer thread writes it, and
	 * onResume resets it to 0 after a call.
	 */
	int countForCircleProgress;

	public static final int MSG_BEIJING_TIME = 8;

	private LastCallDurationDialog durationDialog;
	private CallDurationFromAdapter durationFromAdapter;

	/**
	 * Holds the last DurationInfo received from GetDurationThread; it may be null.
	 */
	private DurationInfo durationInfo;
	public static final int MSG_UPDATE_COST_DURATION_PROGRESS = 0x41;
	/**
	 * The current ring-animation task, kept so that updateProgress can cancel it before starting a
	 * new one.
	 */
	TimerTask task;

	/**
	 * A no-argument Handler is bound to the Looper of the thread that builds the fragment. All UI
	 * changes requested by the background threads and the Timer therefore run on that thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_UPDATE_COST_DURATION_PROGRESS:
				// The Timer sends the running counter in arg1, and the handler clamps it to
				// lastCallDuration. For example, with a duration of 125 the step is 125/60 = 2,
				// the counter reaches 126 on tick 63, and the rings are set to 125.
				int progress = msg.arg1;
				if (progress < lastCallDuration) {
					circleScoreBar.setProgress(progress);
					circleScoreBarWithNoRecord.setProgress(progress);
				} else {
					circleScoreBarWithNoRecord.setProgress(lastCallDuration);
					circleScoreBar.setProgress(lastCallDuration);
				}
				break;

			// first-login bonus granted
			case RechargeThread.MSG_FIRST_LOGIN_GIVE_DURATION_SUCCESS:
				// Clears the per-account first-login flag, whose preference key is the account
				// plus "firstLogin", so this bonus dialog is not offered again.
				SharePreferenceUtil.setValue(activity, AccountKeeper.getAccount(activity) + "firstLogin", false);
				final LoginGiveDurationDialog firstLoginDialog = new LoginGiveDurationDialog(activity, R.layout.first_login_give_duration_duration_dialog);
				firstLoginDialog.setOkBtnListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						firstLoginDialog.dismiss();
					}
				});
				// Skips showing the dialog while the activity is finishing, since a dialog cannot
				// attach to a window that is going away.
				if(!activity.isFinishing()) {
					firstLoginDialog.showDialog();
				}
				// falls through
			case RechargeThread.MSG_FIRST_LOGIN_HAS_GIVE_DURATION:
				SharePreferenceUtil.setValue(activity, AccountKeeper.getAccount(activity) + "firstLogin", false);
				// falls through
			// remaining duration received
			case GetDurationThread.MSG_DURATION_INFO:
				// Every path that falls through to here ends up showing the ring; a null
				// DurationInfo keeps the previous lastCallDuration.
				isFirstInStall = false;
				durationInfo = (DurationInfo) msg.obj;

				// Hides whichever loading spinner onResume started before the ring is drawn.
				stopAnimition();

				if (durationInfo != null) {
					lastCallDuration = durationInfo.getTotalDuration();
				}

				// When the duration is zero the rings are set straight to 0 with no animation,
				// because updateProgress would have nothing to count toward.
				if (lastCallDuration == 0) {
					circleScoreBar.setProgress(0);
					circleScoreBarWithNoRecord.setProgress(0);
					isfirstInResume = false;
				} else {
					updateProgress();
					isfirstInResume = false;
				}
				break;
			// remaining duration request failed, fall back to the cached value
			case GetDurationThread.MSG_DURATION_EXCEPTION:
				isFirstInStall = false;

				stopAnimition();

				// Falls back to the remaining duration cached under the account plus
				// "remain_duration". A result of -1 means nothing has been cached yet.
				lastCallDuration = (Integer) SharePreferenceUtil.getValue(activity, AccountKeeper.getAccount(activity)
						+ "remain_duration", -1);
				// Unknown mode on the rings changes what a tap does. The click handler then starts
				// a new GetDurationThread instead of opening the duration dialog.
				if (lastCallDuration == -1) {
					circleScoreBar.setUnknownMode(true);
					circleScoreBarWithNoRecord.setUnknownMode(true);
					Toast.makeText(activity, "无法获取剩余时长", 1000).show();
				} else if (lastCallDuration == 0) {
					circleScoreBar.setProgress(0);
					circleScoreBarWithNoRecord.setProgress(0);
					isfirstInResume = false;
				} else {
					updateProgress();
					isfirstInResume = false;
				}
				break;
			// daily login bonus granted
			case RechargeThread.MSG_LOGIN_GIVE_DURATION_SUCCESS:
				// Saves today's date under the account plus "nowDate". onResume compares this
				// against the current date, so the daily bonus request is not repeated on the same
				// day once it has succeeded.
				SharePreferenceUtil.setValue(activity, AccountKeeper.getAccount(activity) + "nowDate",
						Tools.getNowDate());
				final LoginGiveDurationDialog dialog = new LoginGiveDurationDialog(activity, R.layout.login_give_duration_duration_dialog);
				dialog.setOkBtnListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				if(!activity.isFinishing()) {
					dialog.showDialog();
				}
				break;
			default:
				break;
			}
		}
	};


	/**
	 * Animates both rings from countForCircleProgress up to lastCallDuration on a Timer thread,
	 * posting each step to the handler. The counter is not reset here; onResume zeroes it only
	 * after a call, so a later run continues from where the last one stopped. A run still going
	 * is cancelled first, so one timer at a time moves the counter.
	 */
	public void updateProgress() {
		// Cancelling only the task still leaves its Timer thread running; the per-run Timer is
		// cancelled from inside the task once the target is reached.
		if (task != null)
			task.cancel();
		final Timer timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				try {
					// Counting stops when the counter reaches the duration or 10000, whichever
					// comes first.
					if (countForCircleProgress < lastCallDuration && countForCircleProgress < 10000) {
						// The step size is the duration divided by 60, with a minimum of 1, so a
						// run takes about 60 ticks whatever the duration. For example, 30 minutes
						// counts in steps of 1 over 30 ticks, and 600 counts in steps of 10 over
						// 60 ticks.
						int count = 1;
						if (lastCallDuration / 60 >= 1) {
							count = lastCallDuration / 60;
						}
						countForCircleProgress = countForCircleProgress + count;
						Message msg = Message.obtain();
						msg.what = MSG_UPDATE_COST_DURATION_PROGRESS;
						msg.arg1 = countForCircleProgress;
						handler.sendMessage(msg);
					} else {
						timer.cancel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// Starts immediately and then ticks every 40 ms, so about 60 ticks take roughly 2.4
		// seconds.
		timer.schedule(task, 0, 40);
	}

	private OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// One listener serves the tab buttons, the dial-pad keys, the dial, delete and title
			// buttons, and both rings; the view id selects the action.
			switch (v.getId()) {
			case R.id.keyboard:
				Log.e(TAG, "底部导航,最近通话-->拨号");
				AnalysisUtil.event_bottom_dial(activity);
				AnalysisUtil.event_recentcall_dial(activity);
				showDialPanel();
				break;
			case R.id.user:
				Log.e(TAG, "最近通话-->点击联系人");
				AnalysisUtil.event_recentcall_contactsinfo(activity);
				activity.inflateContentWithFragment("Contacts");
				clearInputText();
				break;
			case R.id.setting:
				Log.e(TAG, "最近通话-->点击设置");
				AnalysisUtil.event_recentcall_setting(activity);
				activity.inflateContentWithFragment("Seetings");
				clearInputText();
				break;
			case R.id.toggle_dial_panel:
				Log.e(TAG, "拨号-->收起键盘");
				AnalysisUtil.event_dial_keybord_packup(activity);
				toggleDialPanel();
				break;
			case R.id.dial:
				Log.e(TAG, "dial");
				Log.e(TAG, "拨号-->点击键盘拨打");
				Log.e(TAG, "通话记录-->用户拨打");
				AnalysisUtil.event_calllog_count_dial(activity);
				AnalysisUtil.event_dial_by_keybord(activity);
				// Dials exactly what was typed. A name is passed only when the number map has a
				// contact with a non-empty name; otherwise an empty name is sent.
				String text = inputText.toString();
				Contact contact = getContactByNumberFromApplication(activity, text);
				if (contact == null || TextUtils.isEmpty(contact.getContactName())) {
					makeCall("", text);
				} else {
					makeCall(contact.getContactName(), text);
				}
				break;
			case R.id.delete:
				Log.e(TAG, "拨号-->点击键盘删除");
				AnalysisUtil.event_dial_keybord_delete(activity);
				deleteEndCharacterOfInputText();
				break;
			case R.id.btn_right_title:
				clearInputText();
				break;
			case R.id.circleScorebar:
				Log.e(TAG, "最近通话-->时长说明");
				// A ring in unknown mode means no duration is known yet. Tapping it retries the
				// fetch instead of opening the dialog.
				if (circleScoreBar.isUnknownMode || circleScoreBarWithNoRecord.isUnknownMode) {
					new GetDurationThread(activity, handler).start();
					return;
				}
				// Prevents a second duration dialog from stacking on top of one that is already
				// showing.
				if (durationDialog != null && durationDialog.isShowing())
					return;
				
				AnalysisUtil.event_recentcall_duration(activity);
				if (lastCallDuration == 0) {
					durationDialog.setLastCallDurationText(activity.getResources().getString(
							R.string.last_duration_over_mention));
					durationDialog.showDialog();
				} else {
					String text1 = activity.getResources().getString(R.string.free_call_time_text, lastCallDuration);
					SpannableStringBuilder style = new SpannableStringBuilder(text1);
					int textColor = activity.getResources().getColor(R.color.last_call_duration_dialog_text_color);
					// The highlight starts at character 7 of the formatted free_call_time_text, so
					// that string must place the number at that index. For example, a duration of
					// 125 spans characters 7 to 10 and is drawn in the dialog colour at twice the
					// size.
					int begin = 7;
					int end = begin + String.valueOf(lastCallDuration).length();
					style.setSpan(new ForegroundColorSpan(textColor), begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					style.setSpan(new RelativeSizeSpan(2f), begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					style.setSpan(new StyleSpan(Typeface.NORMAL), begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					// The zero-duration branch does not set the adapter again, so the dialog keeps
					// the one given in initViews.
					durationDialog.setLastCallDurationAdapter(durationFromAdapter);
					durationDialog.setLastCallDurationText(style);
					durationDialog.showDialog();
				}

				break;
			default:
			    // The tone is played with the audio mode set to normal; onStop and onDestroy
			    // switch back to the saved mode.
			    manager.setMode(AudioManager.MODE_NORMAL);
				if (keyValueMap.containsKey(v.getId())) {
					String[] values = keyValueMap.get(v.getId());
					appendCharacterToInputText(values[0]);

					// The pad key maps to a tone slot, and the slot picks the sample id that
					// poolLoadMusic stored for that key.
					int index = MusicValueMap.get(v.getId());
					// SoundPool.play returns 0 when no stream starts, for example when the sample
					// has not finished loading; that case is only logged.
					int play = pool.play(music[index], 1, 1, 0, 0, 1);
					if(play == 0){
						Log.e(TAG, "music[index]-->" + music[index]);
					}
				}
				break;
			}
		}
	};

	private SoundPool pool;
	private int musicIndex;
	private int[] music;

	/**
	 * Only the delete key and the 0 key are registered for long press; returning true for both
	 * stops a normal click from also firing.
	 */
	private OnLongClickListener onLongClickListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			switch (v.getId()) {
			case R.id.delete:
				Log.e(TAG, "拨号-->点击清空");
				AnalysisUtil.event_dial_empty(activity);
				clearInputText();
				break;
			case R.id._4_2:
				// A long press on 0 appends "+" instead of "0", so an international prefix such as
				// "+86" can be typed.
				appendCharacterToInputText("+");
				break;
			}
			return true;
		}
	};

	private OnScrollListener listScrollListener = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Any scroll that is not idle, whether a finger drag or a fling, closes the dial pad
			// so the list can be seen.
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			} else {
				if (keyboard.getVisibility() == View.VISIBLE) {
					toggleDialPanel();
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

	private AlertDialog builder;
	/**
	 * Holds the remaining call duration in minutes. The handler sets it, and the Timer and the
	 * duration dialog read it.
	 */
	private int lastCallDuration;
	/**
	 * These hold the y positions of the last touch-down and touch-up on the list flipper, used to
	 * detect a vertical swipe.
	 */
	private float e1y = 0;
	private float e2y = 0;
	public static final String Getcontactmapreceiveraction = "getcontactmapreceiver";
	private BroadcastReceiver contactMapReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(Getcontactmapreceiveraction.equals(action)){
				// Redraws the rows. getCount reads the application's number-to-contact map again,
				// so names resolve against the updated map.
				recentCallsAdapter.notifyDataSetChanged();
			}
		}
	};
	private TimeReceiver timeReceiver;
	private BroadcastReceiver refreshuiReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String ref = intent.getAction();
			if("refreshui".equals(ref)){
				// Jumps the call-log list back to its first row when a "refreshui" broadcast
				// arrives.
				recentCallsList.setSelection(0);
				recentCallsList.setSelected(true);
			}
			
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 初始化
		activity = (MainActivity)getActivity();

		// 初始化声音空间
		manager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

		// All three receivers are registered here on the activity and unregistered in onDestroy;
		// the two calls must stay paired.
		timeReceiver = new TimeReceiver();

		activity.registerReceiver(timeReceiver, new IntentFilter("UPDATE_TIME"));
		IntentFilter it_con = new IntentFilter(Getcontactmapreceiveraction);
		activity.registerReceiver(contactMapReceiver , it_con);
		activity.registerReceiver(refreshuiReceiver , new IntentFilter("refreshui"));

	}

	@Override
	public void onStop() {
		super.onStop();
		// Restores the audio mode that poolLoadMusic saved, defaulting to MODE_IN_COMMUNICATION
		// when none was stored. It also sets the title size back from the 16 used when a time is
		// shown.
		manager.setMode((Integer)(SharePreferenceUtil.getValue(activity, "current_mode", AudioManager.MODE_IN_COMMUNICATION)));
		activity.getHeadView().setTitleSize(20);

	}

	private void showSearchResult(List<Contact> searchResult) {
		// The list flipper's children are used as 0 = call log, 1 = search matches, 2 = empty call
		// log and 3 = no search matches.
		if (!searchResult.isEmpty()) {
			listFlipper.setDisplayedChild(1);
			// The contacts adapter is built once, on the first non-empty search, and reused after
			// that; each later search only refills it.
			if (contactsAdapter == null) {
				contactsAdapter = new PYListAdapter(activity);
				contactsAdapter.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Contact contact = (Contact) v.getTag();
						PersonalInfoActivity.actionStart(activity, contact);
					}
				});
			}

			if (contactsList.getAdapter() == null) {
				contactsList.setAdapter(contactsAdapter);
			}

			contactsAdapter.init(searchResult);
			contactsAdapter.notifyDataSetChanged();
		} else {
			// An empty search result shows child 3 and leaves the contacts adapter as it was.
			listFlipper.setDisplayedChild(3);
		}
	}

	private List<Contact> getSearchResult(String input) {
		UApplication app = (UApplication) activity.getApplication();
		// Searches the application's contact list for the typed input.
		List<Contact> searchResult = ContactsSearchHelper.getSearchUser(app.getContacts(), input);
		// 如果没有搜索到结果 加"+86" 判断是否为手机号码
		if (searchResult.isEmpty() && Pattern.matches("\\+86\\d+", input)) {
			// Retries without the leading "+86" when the first search finds nothing. For example,
			// "+8612345" is searched again as "12345". A bare "+86" does not match, because the
			// pattern needs at least one digit after the prefix.
			searchResult = ContactsSearchHelper.getSearchUser(app.getContacts(), input.substring(3));
		}

		return searchResult;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The dialog must exist before initViews, because initViews gives it the duration adapter.
		view = inflater.inflate(R.layout.fragment_recent_calls, null);
		durationDialog = new LastCallDurationDialog(activity);
		initViews(view);
		activity.getHeadView().setRightBtnMarginRight(activity, 2);

		// Requests the remaining duration as soon as the view exists; the result comes back
		// through handler as MSG_DURATION_INFO or MSG_DURATION_EXCEPTION.
		new GetDurationThread(activity, handler).start();
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Restores the saved audio mode and frees the tone pool before the receivers from onCreate
		// are unregistered.
		manager.setMode((Integer)(SharePreferenceUtil.getValue(activity, "current_mode", AudioManager.MODE_IN_COMMUNICATION)));
		if (pool != null)
			pool.release();
		activity.unregisterReceiver(timeReceiver);
		activity.unregisterReceiver(contactMapReceiver);
		activity.unregisterReceiver(refreshuiReceiver);

	}

	private void initViews(View view) {
		// These two lines are the items of the "where free time comes from" list shown in the
		// duration dialog.
		List<String> tempList = new ArrayList<String>();
		tempList.add("每天登录赠送20分钟");
		tempList.add("每月1号赠送60分钟");

		durationFromAdapter = new CallDurationFromAdapter(tempList, activity);
		durationDialog.setLastCallDurationAdapter(durationFromAdapter);

		listFlipper = (ViewFlipper) view.findViewById(R.id.list_flipper);
		// Compares the last down and up y values on every touch event. A gap of more than 80 px in
		// either direction calls toggleDialPanel, which only ever hides the pad, so any vertical
		// swipe closes it.
		listFlipper.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					e1y = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					e2y = event.getY();

					break;

				default:
					break;
				}

				if (e2y - e1y > 80) {
					toggleDialPanel();
				}

				// An upward swipe also resets both values; the e2y != 0 check keeps a fresh
				// touch-down, with no up recorded yet, from counting as a swipe.
				if (e2y != 0 && e2y - e1y < -80) {
					toggleDialPanel();
					e2y = 0;
					e1y = 0;
				}
				// Returning true makes the flipper consume the whole gesture.
				return true;
			}
		});
		tabFlipper = (ViewFlipper) view.findViewById(R.id.tab_flipper);
		bottomflipper = (ViewFlipper) view.findViewById(R.id.bottom_flipper);
		tabView = view.findViewById(R.id.tabView);
		tabView.findViewById(R.id.user).setOnClickListener(onClickListener);
		tabView.findViewById(R.id.keyboard).setOnClickListener(onClickListener);
		tabView.findViewById(R.id.setting).setOnClickListener(onClickListener);

		recentCallsList = (ListView) view.findViewById(R.id.recent_calls_list);
		recentCallsList.setOnScrollListener(listScrollListener);
		contactsList = (ListView) view.findViewById(R.id.contacts_list);
		contactsList.setOnScrollListener(listScrollListener);

		View headerView = LayoutInflater.from(activity).inflate(R.layout.list_header_timeview, null);
		circleScoreBar = (CircleScoreBar) headerView.findViewById(R.id.circleScorebar);
		// Both rings use a scale of 60 and always receive the same values. One sits in the list
		// header and the other in the empty-log view, so whichever is visible shows the duration.
		circleScoreBar.setMaxProgress(60);
		circleScoreBar.setOnClickListener(onClickListener);
		hascall_recentcall_progress = (ImageView) headerView.findViewById(R.id.recentcall_progress);

		View emptyListHeader = view.findViewById(R.id.empty_list_header);
		circleScoreBarWithNoRecord = (CircleScoreBar) emptyListHeader.findViewById(R.id.circleScorebar);
		circleScoreBarWithNoRecord.setMaxProgress(60);
		circleScoreBarWithNoRecord.setOnClickListener(onClickListener);
		nocall_recentcall_progress = (ImageView) emptyListHeader.findViewById(R.id.recentcall_progress);

		// The header is added as non-selectable. It shifts adapter positions by one, and the item
		// handlers correct for this.
		recentCallsList.addHeaderView(headerView, null, false);

		recentCallsAdapter = new RecentCallsAdapter();
		recentCallsList.setAdapter(recentCallsAdapter);
		recentCallsList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				Log.e(TAG, "最近通话-->点击联系人拨打电话");
				Log.e(TAG, "通话记录-->用户拨打");
				AnalysisUtil.event_calllog_count_dial(activity);
				AnalysisUtil.event_recentcall_contactdial(activity);
				// position - 1 skips the list header
				RecentCallRecord record = recentCallsAdapter.getItem(position - 1).get(0);
				// The numbers "-1" and "-2" mark records that cannot be dialled, and tapping them
				// only shows a toast.
				if (!"-2".equals(record.number) && !"-1".equals(record.number)) {
					Contact contact = getContactByNumberFromApplication(activity, record.number);
					if (contact == null || TextUtils.isEmpty(contact.getContactName())) {
						// When no contact name is known, the number itself is passed as the
						// display name.
						makeCall(record.number, record.number);
					} else {
						makeCall(contact.getContactName(), record.number);
					}
				} else {
					Toast.makeText(activity, "无法拨号", 1000).show();
				}
			}
		});
		recentCallsList.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Log.e(TAG, "最近通话-->删除通话记录");
				AnalysisUtil.event_recentcall_delete(activity);
				// Long press deletes the whole group that the row stands for, not only its first
				// record; the dialog shows the name and the group size, as in "name (3)".
				final List<RecentCallRecord> records = recentCallsAdapter.getItem(position - 1);
				final CommonDialog commonDialog = new CommonDialog(activity, null);
				UApplication app = (UApplication) activity.getApplication();
				Map<String, Contact> numberContactMap = app.getNumberContactMap();
				Contact c = numberContactMap.get(records.get(0).number);
				if (c != null)
					commonDialog.setContent(String.format("%s (%d)",
							TextUtils.isEmpty(c.getContactName()) ? records.get(0).number : c.getContactName(),
							records.size()));
				else {
					if (records.get(0).number.equals("-1") || records.get(0).number.equals("-2"))
						commonDialog.setContent(String.format("%s (%d)", "未知", records.size()));
					else
						commonDialog.setContent(String.format("%s (%d)", records.get(0).number, records.size()));
				}
				commonDialog.setContent2Gone();
				commonDialog.setOkBtnText(activity.getResources().getString(R.string.delete));
				commonDialog.setOkBtnListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						commonDialog.dismiss();
						// Deletes the group's records through DBHelper, then reloads the list
						// after the usual 100 ms delay.
						DBHelper.getInstance(activity).deleteRecentCallRecords(records);
						refreshRecentCallsData();
					}
				});
				commonDialog.setDefaultCancelBtnListener();
				commonDialog.show();
				return true;
			}
		});
		contactsList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				final Contact record = contactsAdapter.getItem(position);
				// A contact found through one of its numbers is dialled on that number. Otherwise,
				// a contact with several numbers asks which number to use.
				if (record.getMatchType() == MatchType.Number) {
					makeCall(record.getContactName(), record.getMatchNumber());
				} else {
					if (record.getContactNumbers().size() > 1)
						showMultNumbersList(record);
					else
						makeCall(record.getContactName(), record.getContactNumbers().get(0));
				}
			}

			private void showMultNumbersList(final Contact record) {
				// Opens a single-choice list of the contact's numbers with the first one
				// pre-checked. Picking an entry dials that number and closes the dialog.
				builder = new AlertDialog.Builder(activity).setTitle(record.getContactName())
						.setSingleChoiceItems(record.getContactNumbers().toArray(new String[0]), 0,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										makeCall(record.getContactName(), record.getContactNumbers().get(which));
										builder.dismiss();
									}
								})
						.create();

				builder.show();
			}
		});

		// Each of the twelve pad keys goes through onClickListener's default branch, which uses
		// keyValueMap and MusicValueMap.
		view.findViewById(R.id._1_1).setOnClickListener(onClickListener);
		view.findViewById(R.id._1_2).setOnClickListener(onClickListener);
		view.findViewById(R.id._1_3).setOnClickListener(onClickListener);
		view.findViewById(R.id._2_1).setOnClickListener(onClickListener);
		view.findViewById(R.id._2_2).setOnClickListener(onClickListener);
		view.findViewById(R.id._2_3).setOnClickListener(onClickListener);
		view.findViewById(R.id._3_1).setOnClickListener(onClickListener);
		view.findViewById(R.id._3_2).setOnClickListener(onClickListener);
		view.findViewById(R.id._3_3).setOnClickListener(onClickListener);
		view.findViewById(R.id._4_1).setOnClickListener(onClickListener);
		view.findViewById(R.id._4_2).setOnClickListener(onClickListener);
		view.findViewById(R.id._4_3).setOnClickListener(onClickListener);
		view.findViewById(R.id.delete).setOnClickListener(onClickListener);
		view.findViewById(R.id.delete).setOnLongClickListener(onLongClickListener);
		view.findViewById(R.id._4_2).setOnLongClickListener(onLongClickListener);
		keyboard = view.findViewById(R.id.t9_key_board);

		toggleDialPanel = (ImageButton) view.findViewById(R.id.toggle_dial_panel);
		toggleDialPanel.setOnClickListener(onClickListener);

		dialButton = (ImageButton) view.findViewById(R.id.dial);
		dialButton.setOnClickListener(onClickListener);
		// The dial button starts disabled; setTitleWhenInputTextChanged turns it on only while
		// there is input.
		dialButton.setEnabled(false);

		// Tapping the list header while the pad is open closes the pad.
		headerView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (keyboard.getVisibility() == View.VISIBLE) {
					toggleDialPanel();
				}
			}
		});
	}

	/**
	 * Looks the number up in the application's number-to-contact map and returns null when there
	 * is no entry. If the lookup throws, a new Contact is returned instead, and callers still
	 * check its name for emptiness.
	 */
	protected Contact getContactByNumberFromApplication(Context context, String number) {
		Contact contact;
		try {
			UApplication app = (UApplication) context.getApplicationContext();
			contact = app.getNumberContactMap().get(number);
		} catch (Exception e) {
			e.printStackTrace();
			contact = new Contact();
		}

		return contact;
	}

	/**
	 * makeCall disables the three tabs while a call is starting, and onResume enables them again.
	 */
	private void setTabViewEnable(boolean enable) {
		tabView.findViewById(R.id.user).setEnabled(enable);
		tabView.findViewById(R.id.keyboard).setEnabled(enable);
		tabView.findViewById(R.id.setting).setEnabled(enable);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		
		// The default "0" never equals today's date, so an account with no saved date always
		// triggers the daily bonus request.
		String saveDate = (String) SharePreferenceUtil.getValue(activity, AccountKeeper.getAccount(activity) + "nowDate", "0");
		if(!saveDate.equals(Tools.getNowDate())){
			UApplication.isFirstShowLoginGive = true;
			RechargeThread firstLoginThread = new RechargeThread(activity, handler, getResources().getString(R.string.login_tokenKey), getResources().getString(R.string.login_channelCode));
			firstLoginThread.start();
		}
		
		// Rebuilds the tone pool on every resume and saves the current audio mode before switching
		// to normal.
		poolLoadMusic();
		setTabViewEnable(true);

		TCAgent.onResume(activity);
		setTabViewEnable(true);

		// CallService.hasCall means a call ended since the last resume. The counter is reset so
		// the ring animates again from 0 once the new duration arrives, and the flag is cleared so
		// this happens once per call.
		if (CallService.hasCall) {
			countForCircleProgress = 0;

			new GetDurationThread(activity, handler).start();

			CallService.hasCall = false;
		}

		// Uses the group count from the last load, saved in preferences, to choose which spinner
		// covers the wait for the first duration result.
		countRecords = (Integer) SharePreferenceUtil.getValue(activity, "records_count", 0);
		Log.e(TAG, "countRecords-->" + countRecords);

		// The "has records" spinner belongs to the list header and the "no records" spinner to the
		// empty view, so only the spinner of the layout that will show is made visible.
		if (isfirstInResume) {
			if (countRecords != 0) {
				nocall_recentcall_progress.setVisibility(View.GONE);
				hascall_recentcall_progress.setVisibility(View.VISIBLE);
				hascall_animationDrawable = (AnimationDrawable) hascall_recentcall_progress.getBackground();
				hascall_animationDrawable.start();
			} else {
				hascall_recentcall_progress.setVisibility(View.GONE);
				hascall_animationDrawable = (AnimationDrawable) hascall_recentcall_progress.getBackground();
				hascall_animationDrawable.start();

				nocall_recentcall_progress.setVisibility(View.VISIBLE);
				nocall_animationDrawable = (AnimationDrawable) nocall_recentcall_progress.getBackground();
				nocall_animationDrawable.start();
			}
		} else if (!isfirstInResume) {
			// Once a duration is known, the rings are set directly without animating.
			hascall_recentcall_progress.setVisibility(View.INVISIBLE);
			nocall_recentcall_progress.setVisibility(View.INVISIBLE);
			circleScoreBarWithNoRecord.setProgress(lastCallDuration);
			circleScoreBar.setProgress(lastCallDuration);
		}

		// Typed input survives navigation, so the title and search results are restored instead of
		// reloading the call log.
		if (inputText != null && inputText.toString().trim().length() > 0) {
			activity.getHeadView().setTitle(inputText.toString());
			showSearchResult(getSearchResult(inputText.toString().trim()));
		} else {

			// Shows a saved time string as the title in a smaller font when the application has
			// one; otherwise it shows the default title.
			if (UApplication.beijingTime == null) {
				activity.setTitle(activity.getResources().getString(R.string.latest_call));
			} else {
				activity.getHeadView().setTitleSize(16);
				activity.setTitle(UApplication.beijingTime);
			}
			activity.getHeadView().setLeftBtnVisibility(View.GONE);
			activity.getHeadView().setRightBtnBackground(R.drawable.delete3);
			activity.getHeadView().setRightBtnClickListener(onClickListener);
			activity.getHeadView().setRightBtnVisibility(View.GONE);
			// The call log is reloaded on every resume with no input, so calls made elsewhere
			// appear.
			refreshRecentCallsData();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();

		TCAgent.onPause(activity);

	}

	/**
	 * Reads the call log off the main thread. Each inner list is one group of records, and its
	 * first element supplies the row's name, date and type.
	 */
	class LoadDataTask extends AsyncTask<Void, Void, List<List<RecentCallRecord>>> {

		@Override
		protected List<List<RecentCallRecord>> doInBackground(Void... params) {
			// Builds the grouped records with SystemCallLogHelper.
			return SystemCallLogHelper.getGroupedCallRecords(activity);
		}

		@Override
		protected void onPostExecute(List<List<RecentCallRecord>> result) {
			// Saves the group count so the next onResume can choose the right loading spinner.
			countRecords = result.size();
			SharePreferenceUtil.setValue(activity, "records_count", countRecords);

			// An empty log shows the empty view, child 2, which has its own ring; the adapter is
			// still given the empty list so its count drops to 0.
			if (result.isEmpty()) {
				listFlipper.setDisplayedChild(2);
				recentCallsAdapter.init(result);
			} else {
				listFlipper.setDisplayedChild(0);
				recentCallsAdapter.init(result);
				recentCallsAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Posts the reload 100 ms later on handler's thread, so the AsyncTask is always started from
	 * that thread.
	 */
	private void refreshRecentCallsData() {
		if(handler != null)
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				new LoadDataTask().execute();
				
			}
		}, 100);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean handleBackKey() {
		// Back is consumed while the dial pad is open, and closes it. Otherwise it is passed to the
		// base class.
		if (keyboard.getVisibility() == View.VISIBLE) {
			toggleDialPanel();
			return true;
		}

		return super.handleBackKey();
	}

	/**
	 * Caches a row's child views so that recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView nameView;
		ImageView vpIconView;
		TextView durationView;
		ImageView iIconView;
		ImageView callStateView;
		TextView dateView;
		TextView callCountView;
	}

	class RecentCallsAdapter extends BaseAdapter {
		/**
		 * Holds the grouped records from LoadDataTask; each group becomes one row.
		 */
		private List<List<RecentCallRecord>> records;
		/**
		 * The number-to-contact map, fetched again on every getCount call and then used by
		 * getView.
		 */
		private Map<String, Contact> numberMap;
		/**
		 * Opens the contact's detail page from the row's info icon. A number missing from the map
		 * is turned into a Contact from the record itself.
		 */
		private OnClickListener iconClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e(TAG, "最近通话-->点击联系人详情");
				AnalysisUtil.event_recentcall_contactsinfo(activity);

				RecentCallRecord record = (RecentCallRecord) v.getTag();
				// The numbers "-1" and "-2" carry no detail to show.
				if ("-2".equals(record.number) || "-1".equals(record.number)) {
					Toast.makeText(activity, "无法查看信息", 1000).show();
					return;
				}
				UApplication app = (UApplication) activity.getApplication();
				Contact contact = app.getNumberContactMap().get(record.number);
				if (contact != null) {
					PersonalInfoActivity.actionStart(activity, contact);
				} else {
					contact = RecentCallRecord2Contact.convert(record);
					if (contact != null)
						PersonalInfoActivity.actionStart(activity, contact);
				}
			}
		};

		public void init(List<List<RecentCallRecord>> records) {
			this.records = records;
		}

		@Override
		public int getCount() {
			UApplication app = (UApplication) activity.getApplication();
			numberMap = app.getNumberContactMap();
			// Reports zero rows until both the records and the contact map exist. ListView calls
			// this before getView, so numberMap is set by the time rows are built.
			return (numberMap != null && records != null) ? records.size() : 0;
		}

		@Override
		public List<RecentCallRecord> getItem(int position) {
			// Returns an empty list when no records have been loaded yet.
			return records != null ? records.get(position) : new ArrayList<RecentCallRecord>();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.list_item_recent_calls_list, null);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.vpIconView = (ImageView) convertView.findViewById(R.id.vp_icon);
				holder.dateView = (TextView) convertView.findViewById(R.id.date);
				holder.callCountView = (TextView) convertView.findViewById(R.id.call_count);
				holder.callStateView = (ImageView) convertView.findViewById(R.id.call_state);
				holder.durationView = (TextView) convertView.findViewById(R.id.duration);
				holder.iIconView = (ImageView) convertView.findViewById(R.id.i_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			List<RecentCallRecord> recordList = getItem(position);

			// The group's first record stands for the whole row and is tagged onto the info icon
			// for iconClickListener.
			RecentCallRecord record = recordList.get(0);
			holder.iIconView.setTag(record);

			String name;
			Contact contact = numberMap.get(record.number);
			if (contact != null) {
				name = contact.getContactName();
			} else {
				name = "";
			}
			// Falls back from the contact name to the number. An empty number, "-1" or "-2" is
			// shown as unknown.
			if (TextUtils.isEmpty(name)) {
				if (TextUtils.isEmpty(record.number) || "-1".equals(record.number) || "-2".equals(record.number)) {
					holder.nameView.setText(R.string.unknown);
				} else {
					// Writes the number into the record as its name and marks it as having no real
					// name; this changes the shared record object.
					record.name = record.number;
					record.hasName = false;
					holder.nameView.setText(record.number);
				}
			} else {
				if ("-2".equals(name) || "-1".equals(name)) {
					holder.nameView.setText(R.string.unknown);
				} else {
					holder.nameView.setText(name);
				}
			}

			if (record.isCalledByApp) {
				holder.vpIconView.setVisibility(View.VISIBLE);
			} else {
				holder.vpIconView.setVisibility(View.INVISIBLE);
			}

			holder.dateView.setText(record.formatDate);

			String status = record.formatDuration;
			int textColor = activity.getResources().getColor(R.color.white90);

			// A group of more than one record gets a count suffix such as "(3)".
			if (recordList.size() > 1) {
				holder.callCountView.setText(String.format("(%d)", recordList.size()));
				holder.callCountView.setTextColor(textColor);
				holder.callCountView.setVisibility(View.VISIBLE);
			} else {
				holder.callCountView.setVisibility(View.GONE);
			}

			// The call type picks the icon. Missed, voicemail and rejected calls replace the
			// duration text with a missed label and the missed-call colour.
			switch (record.type) {
			case CallLog.Calls.INCOMING_TYPE:
				holder.callStateView.setImageResource(R.drawable.call_in);
				break;
			case CallLog.Calls.OUTGOING_TYPE:
				holder.callStateView.setImageResource(R.drawable.call_out);
				break;
			case CallLog.Calls.MISSED_TYPE:
			case CallLog.Calls.VOICEMAIL_TYPE:
			case CallLog.Calls.REJECTED_TYPE:
				status = "未接";
				textColor = activity.getResources().getColor(R.color.missed_calls);
				holder.callStateView.setImageResource(R.drawable.missed);
				break;
			// Type 10 gets its own status text and the outgoing icon.
			case 10:
				status = "新建";
				holder.callStateView.setImageResource(R.drawable.call_out);
				break;
			}

			holder.durationView.setText(status);
			holder.durationView.setTextColor(textColor);
			holder.iIconView.setOnClickListener(iconClickListener);
			return convertView;
		}
	}

	/**
	 * Starts a call screen for the number. Any exception is caught and printed, so a failure here
	 * leaves the screen unchanged.
	 */
	private void makeCall(String name, String number) {
		try {
			ConnectivityManager conMan = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			State mobile = mobileInfo != null ? mobileInfo.getState() : State.UNKNOWN;
			State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();

			if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {

			} else if (wifi == NetworkInfo.State.CONNECTED) {

			} else if (wifi == NetworkInfo.State.CONNECTING) {

			} else {

			}
			// The typed input is cleared before dialling, which also resets the title and disables
			// the dial button.
			clearInputText();

			// An empty number opens no call screen; it only clears the input.
			if (!number.equals("")) {
				tabFlipper.setDisplayedChild(0);
				bottomflipper.setVisibility(View.GONE);
				keyboard.setVisibility(View.GONE);
				// The tabs are locked only when a call can really start, meaning the network is up
				// and the call service is online; onResume unlocks them.
				if (NetworkUtil.isNetworkAvailable(getActivity()) && !CallService.isOffline()) {
					setTabViewEnable(false);
				}
				CallActivity.actionStart(activity, name, number);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empties the typed input, then shows either the call log or the empty view, depending on
	 * whether the list has more than its header.
	 */
	private void clearInputText() {
		inputText.delete(0, inputText.length());
		recentCallsList.getAdapter().getCount();

		setTitleWhenInputTextChanged(inputText.toString());
		// a count of 1 means only the header view is left
		if (recentCallsList.getAdapter().getCount() == 1) {
			listFlipper.setDisplayedChild(2);
		} else
			listFlipper.setDisplayedChild(0);
	}

	private void deleteEndCharacterOfInputText() {
		if (!inputText.toString().equals("")) {
			// After the last character is removed, the recent list (or the empty-log view when only
			// the header is left) is shown again rather than an empty search.
			inputText.deleteCharAt(inputText.length() - 1);
			if (inputText.length() > 0) {
				showSearchResult(getSearchResult(inputText.toString()));
			} else {
				listFlipper.setDisplayedChild(recentCallsList.getAdapter().getCount() == 1 ? 2 : 0);
			}
		}

		setTitleWhenInputTextChanged(inputText.toString());
	}

	/**
	 * Keeps the title, the clear button and the dial button in step with the input: empty input
	 * hides the clear button and disables dialling, and any input shows it as the title.
	 */
	private void setTitleWhenInputTextChanged(String input) {
		if ("".equals(input)) {
			activity.getHeadView().setRightBtnVisibility(View.GONE);
			activity.getHeadView().setTitle(R.string.latest_call);
			dialButton.setEnabled(false);
		} else {
			activity.getHeadView().setRightBtnVisibility(View.VISIBLE);
			activity.getHeadView().setTitle(input);
			dialButton.setEnabled(true);
		}
	}

	/**
	 * Each key press searches again with the whole input and switches the flipper to the matches
	 * or to the no-match view.
	 */
	private void appendCharacterToInputText(String s) {

		inputText.append(s);
		String input = inputText.toString();

		setTitleWhenInputTextChanged(input);
		showSearchResult(getSearchResult(input));
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Only hides the pad. The keypad animates out and becomes GONE at once; when its animation
	 * ends, the bottom flipper slides out and is hidden too.
	 */
	private void toggleDialPanel() {

		Log.d(NAME, "toggle");
		if (keyboard.getVisibility() == View.VISIBLE) {

			Animation animation = AnimationUtils.loadAnimation(activity, R.anim.dismiss_dial_keybord);
			animation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					keyboard.setAnimation(null);
					Animation animation2 = AnimationUtils.loadAnimation(getActivity(), R.anim.dialphone_slide_right_out);
					bottomflipper.startAnimation(animation2);
					bottomflipper.setVisibility(View.GONE);
				}
			});
			keyboard.startAnimation(animation);
			keyboard.setVisibility(View.GONE);
		}
	}

	/**
	 * Reverses toggleDialPanel. The bottom flipper slides in first, and the keypad animates in and
	 * becomes visible only when that slide ends.
	 */
	private void showDialPanel() {
		if (keyboard.getVisibility() == View.INVISIBLE || keyboard.getVisibility() == View.GONE) {

			Log.d(NAME, "toggle");

			bottomflipper.setVisibility(View.VISIBLE);

			Animation bootomInAnimation = AnimationUtils.loadAnimation(activity, R.anim.dialphone_slide_right_in);
			bootomInAnimation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					bottomflipper.setAnimation(null);
					Animation dialKeybordAnimation = AnimationUtils.loadAnimation(activity, R.anim.show_dial_keybord);
					keyboard.startAnimation(dialKeybordAnimation);
					keyboard.setVisibility(View.VISIBLE);

				}
			});
			bottomflipper.startAnimation(bootomInAnimation);
			bottomflipper.setDisplayedChild(0);

		}
	}

	public void stopAnimition() {
		// Each spinner's drawable is set only in onResume, so either may be null. A spinner is
		// stopped and hidden if it is running or still visible.
		if (hascall_animationDrawable != null
				&& (hascall_animationDrawable.isRunning() || hascall_recentcall_progress.getVisibility() == View.VISIBLE)) {
			hascall_recentcall_progress.setVisibility(View.GONE);
			hascall_animationDrawable.stop();
		}
		if (nocall_animationDrawable != null
				&& (nocall_animationDrawable.isRunning() || nocall_recentcall_progress.getVisibility() == View.VISIBLE)) {
			nocall_recentcall_progress.setVisibility(View.GONE);
			nocall_animationDrawable.stop();
		}

	}

	private boolean isFirstInStall = false;

	private void poolLoadMusic() {
		Log.e(TAG, "看得见我,我就在Load一次");
		// Saves the current audio mode to memory and preferences before switching to MODE_NORMAL;
		// onStop and onDestroy restore it.
		currentmode = manager.getMode();
		SharePreferenceUtil.setValue(activity, "current_mode", currentmode);
	    manager.setMode(AudioManager.MODE_NORMAL);
		if (pool != null)
			pool.release();
		pool = null;
		// The pool allows up to 12 simultaneous streams on STREAM_MUSIC. This runs on every
		// onResume, after the previous pool is released.
		pool = new SoundPool(12, AudioManager.STREAM_MUSIC, 0);
		// Starts the tone chain at slot 0 with a fresh sample-id array; the other slots fill in as
		// the load callbacks arrive.
		musicIndex = 0;
		music = null;
		music = new int[12];
		music[musicIndex] = pool.load(activity, RawValueMap.get(0), 1);
		
		// load the DTMF tones one after another, retrying a failed load
		pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				// Status 0 means the sample loaded, so the next slot is requested. Loads therefore
				// run one at a time, from slot 0 up to slot 11.
				if(status == 0) {
					++musicIndex;
					if(musicIndex <= 11) {
						music[musicIndex] = pool.load(activity, RawValueMap.get(musicIndex), 1);
					} else {
						Log.e(TAG, "pool load complete");
					}
				} else {
					// A failed load is retried for the same slot; the first branch handles slot 0
					// and the second handles every other slot.
					if(musicIndex - 1 == -1) {
						music[0] = pool.load(activity, RawValueMap.get(0), 1);
					} else {
						music[musicIndex] = pool.load(activity, RawValueMap.get(musicIndex), 1);
					}
				}
				
			}
		});

	}

	/**
	 * Receives the "UPDATE_TIME" broadcast registered in onCreate and posts a Runnable to the
	 * activity's UI thread.
	 */
	class TimeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("UPDATE_TIME")) {
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
						}
					});
				}
			}
		}

	}

}
