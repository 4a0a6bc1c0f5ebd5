package com.pingan.pavoipphone.util;

/**
 * 配置中用到的各种常量
 * 
 */
public class PreferenceStr {

	/** 用户名,登录页面输入的号码 */
	public static final String KEY_ACCOUNT = "account";

	/** 密码 */
	public static final String KEY_PASSWORD = "password";

	/** 号码 */
	public static final String KEY_NUMBER = "number";

	/** 用户id */
	public static final String KEY_UID = "uid";

	/** 剩余时长 */
	public static final String KEY_REMAIN_DURATION = "remain_duration";

	/** 可领取的时长 */
	public static final String KEY_REMAIN_DURATION_USER = "can_get_duration";

	/** 是否选择更新版本 */
	public static final String KEY_CHOOSE_TO_UPDATE = "has_update";

	/** 标识更新的版本号 */
	public static final String KEY_UPDATE_VERSION = "has_update_version";

	/** 是否显示通话记录 */
	public static final String KEY_CALL_LOG = "call_log_show";

	/** 当前手机铃声 */
	public static final String KEY_CURRENTRINGERMODE = "current_ringermode";

	/** 当前音量 */
	public static final String KEY_CURRENTMUSICVOLUME = "current_musicvolume";

	/** 当前手机模式 */
	public static final String KEY_CURRENTMODE = "current_mode";
	
	/** 录音计数 */
	public static final String KEY_COUNTRECORDS = "records_count";

}
