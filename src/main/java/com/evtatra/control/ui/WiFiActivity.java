/*
 * Builds a Wi-Fi screen from WiFiUtil data. On create it reads the current connection, saved
 * network configurations and scan results, then sets the switch and shows the open or closed
 * container depending on whether Wi-Fi is on. initWifi gathers these into mWifiArray, a mixed list
 * of WifiHot entries and header strings with counts: the current network first, then saved
 * networks, then scanned ones that are not saved. A WifiReceiver, registered in onResume and
 * removed in onPause, calls WiFiUtil.init when scan results become available.
 */
package com.evtatra.control.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.trinea.android.common.view.DropDownListView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.evtatra.control.R;
import com.evtatra.control.utils.WiFiUtil;
import com.evtatra.control.view.SwitchButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ContentView(R.layout.wifi)
public class WiFiActivity extends BaseActivity {

    @ViewInject(R.id.wifi_open_container)
    private View mWifiOpenContainer;

    @ViewInject(R.id.wifi_close_container)
    private View mWifiCloseContainer;

    @ViewInject(R.id.wifi_switch)
    private SwitchButton mWifiSwitch;

    @ViewInject(R.id.wifi_list)
    private DropDownListView mWifiListView;
    private WifiAdapater mWifiAdapter;
    /**
     * Mixed list of WifiHot entries and header strings, in the order initWifi appends them.
     */
    private List<Object> mWifiArray;

    private class WifiHot {
        public int netId;
        public int signal;
        public String name;
        public String des;
        public boolean isFree;
        public boolean isConnected;

        public WifiHot() {

        }

        public WifiHot(int netId, int signal, String name, int contents,
                       boolean isFree, boolean isConnected) {

        }

        public WifiHot(int netId, int signal, String name, String des,
                       boolean isFree, boolean isConnected) {
            super();
            this.netId = netId;
            this.signal = signal;
            this.name = name;
            this.des = des;
            this.isFree = isFree;
            this.isConnected = isConnected;
        }

    }

    private class WifiAdapater extends BaseAdapter {

        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            return null;
        }

    }

    private WiFiUtil mWifiUtil;
    private List<ScanResult> mWiFiList;
    private List<WifiConfiguration> mWiFiCfgList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        init();
    }

    private void init() {
        mWifiUtil = new WiFiUtil(this);
        initWifi();
        initView();
    }

    private void initWifi() {
        // Created here during onCreate, before onResume registers it.
        mWifiReceiver = new WifiReceiver();
        mWiFiList = mWifiUtil.getWifiList();
        mWiFiCfgList = mWifiUtil.getConfigurations();
        Map<String, WifiConfiguration> wifiMap = new HashMap<String, WifiConfiguration>();
        // Saved configurations keyed by BSSID, used below to leave saved networks out of the
        // scanned section; entries sharing a BSSID overwrite each other.
        for (WifiConfiguration wifiCfg : mWiFiCfgList) {
            wifiMap.put(wifiCfg.BSSID, wifiCfg);
        }
        // Scan results keyed by BSSID, so each saved network can look up its signal level.
        Map<String, ScanResult> scanMap = new HashMap<String, ScanResult>();
        for (ScanResult sr : mWiFiList) {
            scanMap.put(sr.BSSID, sr);
        }
        mWifiArray = new ArrayList<Object>();

        WifiInfo wifiInfo = mWifiUtil.getWifiInfo();
        // The current connection is always the first entry.
        mWifiArray.add(new WifiHot(wifiInfo.getNetworkId(), wifiInfo.getRssi(), wifiInfo
                .getSSID(), wifiInfo.describeContents(), true, true));

        if (mWiFiCfgList != null && mWiFiCfgList.size() > 0) {
            // Header with the size of the whole configuration list, e.g. three saved networks give
            // "免费的WiFi(3)".
            mWifiArray.add("免费的WiFi(" + mWiFiCfgList.size() + ")");
            for (WifiConfiguration wifiCfg : mWiFiCfgList) {
                // The current network is skipped here because it is already the first entry.
                if (wifiCfg.networkId != wifiInfo.getNetworkId()) {
                    // A saved network out of range has no scan result, so no signal.
                    ScanResult sr = scanMap.get(wifiCfg.BSSID);
                    mWifiArray
                            .add(new WifiHot(wifiCfg.networkId, sr != null ? sr.level : Integer.MIN_VALUE,
                                    wifiCfg.SSID, wifiCfg.describeContents(), false, true));
                }
            }
        }

        if (mWiFiList != null && mWiFiList.size() > 0) {
            // Header with the full scan count, e.g. five results give "需要密码(5)".
            mWifiArray.add("需要密码(" + mWiFiList.size() + ")");
            for (ScanResult sr : mWiFiList) {
                // Scanned networks that are saved are already listed above.
                if (!wifiMap.containsKey(sr.BSSID)) {
                    mWifiArray
                            .add(new WifiHot(-1, sr.level,
                                    sr.SSID, sr.describeContents(), false, false));
                }

            }
        }

    }

    private void initView() {
        // WiFiUtil.isOpen decides which container is visible, and exactly one of the two is.
        mWifiSwitch.setSwitch(mWifiUtil.isOpen());
        mWifiOpenContainer.setVisibility(mWifiUtil.isOpen() ? View.VISIBLE : View.GONE);
        mWifiCloseContainer.setVisibility(!mWifiUtil.isOpen() ? View.VISIBLE : View.GONE);
    }

    private WifiReceiver mWifiReceiver;

    private class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter built in onResume limits this to scan-result broadcasts.
            mWifiUtil.init();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume and removed in onPause, so registrations stay paired;
        // unregistering a receiver that was never registered would throw.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(mWifiReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mWifiReceiver);
    }

}
