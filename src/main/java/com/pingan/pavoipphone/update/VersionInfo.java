/*
 * Plain holder filled by VersionInfoParser and carried in update messages; absent elements keep
 * Java defaults.
 */
package com.pingan.pavoipphone.update;

public class VersionInfo {
	/**
	 * 客户端版本名称
	 */
	public String versionName;
	/**
	 * 客户端版本code
	 */
	public int versionCode;
	/**
	 * 对新版本的改进说明
	 */
	public String versionLog;
	/**
	 * 新版本的下载地址
	 */
	public String versionAddress;

	/**
	 * 是否强制升级
	 */
	public boolean isForceUpdate;
}
