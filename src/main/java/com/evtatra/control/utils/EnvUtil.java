/*
 * Collects device, OS-version and own-package details into three static holder objects, each
 * filled on the first call to its getter and returned unchanged afterwards. The small getters
 * below read single fields from those holders. Class initialization dereferences the context from
 * ControlApp.getCtx(), so that context must already exist when EnvUtil is first used.
 */
package com.evtatra.control.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.evtatra.control.common.ControlApp;

public class EnvUtil {
	/**
	 * These static fields are initialized in declaration order, so mCtx is set before the
	 * telephony and package managers are fetched from it.
	 */
	private static Context mCtx = ControlApp.getCtx();
	private static TelephonyManager mTelMgr = (TelephonyManager) mCtx
			.getSystemService(Context.TELEPHONY_SERVICE);
	private static PackageManager mPackMgr = mCtx.getPackageManager();

	/**
	 * Each cache stays null until its getter runs, and is then reused for the life of the process.
	 */
	private static VersionInfo mVerInfo;
	private static PhoneInfo mPhoneInfo;
	private static PackInfo mPackInfo;

	/*
	 * 设备信息
	 */
	public static class PhoneInfo {
		public String mDeviceId;
		public int mType;
		public String mVendorName;
		public String mModelName;
	}

	/*
	 * 版本信息
	 */
	public static class VersionInfo {
		public String mSoftVer;
		public String mSDKVer;
		public int mSDKVerInt;
	}

	public static class PackInfo {
		public String mSelfPackName;
		public String mSelfVerName;
		public int mSelfVerCode;
	}

	public static PhoneInfo getPhoneInfo() {
		if (mPhoneInfo == null) {
			mPhoneInfo = new PhoneInfo();
			// A null device ID is stored as an empty string, so callers of getIMEI never see null.
			mPhoneInfo.mDeviceId = mTelMgr.getDeviceId() != null
					&& !mTelMgr.getDeviceId().equals("") ? mTelMgr.getDeviceId()
					: "";
			mPhoneInfo.mType = mTelMgr.getPhoneType();
			mPhoneInfo.mVendorName = android.os.Build.MANUFACTURER;
			mPhoneInfo.mModelName = android.os.Build.MODEL;
		}
		return mPhoneInfo;
	}

	public static VersionInfo getVersionInfo() {
		if (mVerInfo == null) {
			mVerInfo = new VersionInfo();
			mVerInfo.mSoftVer = mTelMgr.getDeviceSoftwareVersion();
			mVerInfo.mSDKVer = android.os.Build.VERSION.RELEASE;
			mVerInfo.mSDKVerInt = android.os.Build.VERSION.SDK_INT;
		}
		return mVerInfo;
	}

	/**
	 * If the own package cannot be found, the version name stays null and the code stays 0. That
	 * partly filled object is still cached, so later calls never retry.
	 */
	public static PackInfo getPackInfo() {
		if (mPackInfo == null) {
			mPackInfo = new PackInfo();
			mPackInfo.mSelfPackName = mCtx.getPackageName();
			PackageInfo pi;
			try {
				pi = mPackMgr.getPackageInfo(mPackInfo.mSelfPackName,
						PackageManager.GET_UNINSTALLED_PACKAGES);
				mPackInfo.mSelfVerCode = pi.versionCode;
				mPackInfo.mSelfVerName = pi.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return mPackInfo;
	}

	public static String getPackName() {
		return EnvUtil.getPackInfo().mSelfPackName;
	}

	public static String getVersionName() {
		return EnvUtil.getPackInfo().mSelfVerName;
	}

	public static String getSDKVer() {
		return EnvUtil.getVersionInfo().mSDKVer;
	}

	public static String getIMEI() {
		return EnvUtil.getPhoneInfo().mDeviceId;
	}
	
	/**
	 * 获取手机硬件的mac地址
	 */
	public static String getMac(Context context) {
		WifiManager wifiMgr = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		return wifiInfo.getMacAddress();
	}

	/**
	 * Returns true only for the exact MEDIA_MOUNTED state, so a read-only mount counts as absent.
	 */
	public static boolean existSDCard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public static String getSDCardDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
