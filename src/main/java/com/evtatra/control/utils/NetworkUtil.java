/*
 * Reports connectivity as one of three int codes, and reads the connected Wi-Fi network's name and
 * DHCP gateway from Android system services. When no context is passed in, it uses the application
 * context from ControlApp.
 */
package com.evtatra.control.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.evtatra.control.common.ControlApp;

public class NetworkUtil {

    public final static int NO_CONNECT = 0;

    public final static int WIFI = 1;

    public final static int MOBILE = 2;

    public static int getNetworkState() {
        return checkNetworkInfo(ControlApp.getCtx());
    }

    /**
     * Tests Wi-Fi before mobile, so WIFI wins when both report CONNECTED. An active network that
     * is neither connected Wi-Fi nor connected mobile, such as Ethernet, also yields NO_CONNECT.
     */
    public static int checkNetworkInfo(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null || !ni.isAvailable()) {
            return NO_CONNECT;
        }

        // getNetworkInfo returns null on devices without Wi-Fi or without a mobile radio.
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED) {
            return WIFI;
        }

        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) {
            return MOBILE;
        }
        return NO_CONNECT;
    }

    public static String getWiFiName() {
        WifiManager wifiManager = (WifiManager) ControlApp.getCtx().getSystemService(
                Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String name = wifiInfo.getSSID();
        // Removes every double-quote character, such as the quotes Android puts around an SSID
        // that decodes as text, so "\"Home\"" becomes Home.
        return name.replaceAll("\"", "");
    }

    public static String getDefaultGateway() {
        WifiManager wifi = (WifiManager) ControlApp.getCtx().getSystemService(
                Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifi.getDhcpInfo();
        
        int gateway = dhcpInfo.gateway;
        
        Log.i("CmdUtil", "" + (gateway & 0xff) + "." + (gateway >> 8 & 0xff) + "."
                + (gateway >> 16 & 0xff) + "." + (gateway >> 24 & 0xff));
        // The gateway int holds the IPv4 address with its first octet in the lowest byte, so
        // octets are read from the low byte upward. For example, 0x0101A8C0 gives 192.168.1.1. The
        // log call above prints the same string.
        return new StringBuilder().append((gateway & 0xff)).append('.')
                .append((gateway >> 8 & 0xff)).append('.')
                .append((gateway >> 16 & 0xff)).append('.')
                .append((gateway >> 24 & 0xff)).toString();
    }
}
