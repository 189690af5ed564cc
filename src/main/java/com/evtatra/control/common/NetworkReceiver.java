/*
 * Handles every broadcast delivered to it by logging and starting PermanentService with an integer
 * request code in the intent.
 */
package com.evtatra.control.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evtatra.control.service.PermanentService;

public class NetworkReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("NetworkReceiver", "网络改变");
        checkWiFiMasterHost(context);
    }

    private void checkWiFiMasterHost(Context ctx){
        // 启动常驻服务检查WiFiMaster主机
        Intent serviceIntent = new Intent(ctx, PermanentService.class);
        // The key spelling and the value 4 must match what PermanentService reads. startService
        // delivers the intent to a running instance or creates one.
        serviceIntent.putExtra("permanent_sevice_key", 4);
        ctx.startService(serviceIntent);
    }
}
