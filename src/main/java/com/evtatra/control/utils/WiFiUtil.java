/*
 * Wraps WifiManager to read scan results, saved networks, the current connection and whether Wi-Fi
 * is enabled.
 */
package com.evtatra.control.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi state through WifiManager; the lists are read again by init() and are never null.
 */
public class WiFiUtil {
    private WifiManager mWifiManager;
    private List<ScanResult> mWifiList;
    private List<WifiConfiguration> mConfigurations;

    public WiFiUtil(Context ctx) {
        // Taken from the application context, so holding the manager does not keep an Activity
        // alive.
        mWifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        init();
    }

    /**
     * Call again to refresh. The two lists are snapshots until then, while getWifiInfo and isOpen
     * read live state.
     */
    public void init() {
        mWifiList = mWifiManager.getScanResults();
        // WifiManager can return null here. An empty list spares callers a null check.
        if (mWifiList == null) {
            mWifiList = new ArrayList<ScanResult>();
        }
        mConfigurations = mWifiManager.getConfiguredNetworks();
        if (mConfigurations == null) {
            mConfigurations = new ArrayList<WifiConfiguration>();
        }
    }

    public List<ScanResult> getWifiList() {
        return mWifiList;
    }

    public List<WifiConfiguration> getConfigurations() {
        return mConfigurations;
    }

    public WifiInfo getWifiInfo() {
        return mWifiManager.getConnectionInfo();
    }

    public boolean isOpen() {
        return mWifiManager.isWifiEnabled();
    }
}
