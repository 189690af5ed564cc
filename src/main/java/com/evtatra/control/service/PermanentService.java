/*
 * Keeps a background Android service that acts on integer commands sent in its start intent:
 * vibrating the phone, starting a heartbeat thread, or checking whether the bound PC can be
 * reached on the local WiFi network. Static accessors start the service when the activity manager
 * does not list it as running. They then hand out upload and download managers that are created
 * once and kept in static fields, so these outlive any one service instance. The heartbeat thread
 * is created on demand and stopped in onDestroy, and a flag on the instance keeps network checks
 * from overlapping.
 */
package com.evtatra.control.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.evtatra.control.model.AppConfig;
import com.evtatra.control.model.Host;
import com.evtatra.control.model.Phone;
import com.evtatra.control.push.HearBeatThread;
import com.evtatra.control.utils.AuthUtil;
import com.evtatra.control.utils.CmdUtil;
import com.evtatra.control.utils.NetworkUtil;
import com.evtatra.control.utils.ParseUtil;

import java.util.List;

public class PermanentService extends Service {
    private HearBeatThread      mPollThread;
    /**
     * Handler passed to each heartbeat thread; its handleMessage only defers to the base class.
     */
    private Handler             mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Starts the service first if it is not running, then creates the download manager on the
     * first call; later calls return that same object even if a different context is passed.
     */
    public static DownloadManager getDownloadManager(Context appContext) {
        if (!isServiceRunning(appContext)) {
            Intent downloadSvr = new Intent(appContext, PermanentService.class);
            appContext.startService(downloadSvr);
        }

        if (DOWNLOAD_MANAGER == null) {
            DOWNLOAD_MANAGER = new DownloadManager(appContext);
        }
        return DOWNLOAD_MANAGER;
    }

    /**
     * Same pattern as getDownloadManager: the service is started if absent, and the upload manager
     * is built once with the first context given and reused afterwards.
     */
    public static UploadManager getUploadManager(Context appContext) {
        if (!isServiceRunning(appContext)) {
            Intent uploadSvr = new Intent(appContext, PermanentService.class);
            appContext.startService(uploadSvr);
        }

        if (UPLOAD_MANAGER == null) {
            UPLOAD_MANAGER = new UploadManager(appContext);
        }
        return UPLOAD_MANAGER;
    }

    /**
     * Static holders shared across service instances; nothing here clears them, so the managers
     * and their task lists survive the service being destroyed.
     */
    private static DownloadManager DOWNLOAD_MANAGER;
    private static UploadManager   UPLOAD_MANAGER;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            // An intent without this extra reads as 0, which returns at once without any action.
            int command = intent.getIntExtra("permanent_sevice_key", 0);

            switch (command) {
                case 0x00:
                    // Command 0 does nothing and asks the system not to recreate the service;
                    // commands 2, 3 and 4 run their action and then return the base class value,
                    // and unknown codes only get that return.
                    return Service.START_NOT_STICKY;
                case 0x02:
                    startVibrator();
                    break;
                case 0x03:
                    startPollServer();
                    break;
                case 0x04:
                    checkWiFiMasterHost();
                    break;
                default:
                    break;
            }

            return super.onStartCommand(intent, flags, startId);
        }
        // A null intent, as the system passes when it restarts a sticky service, runs no command.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the heartbeat thread so it does not keep running after the service is gone.
        stopPollServer();
    }

    private void startPollServer() {
        // Polling starts only once a phone has been recorded in the app config; otherwise the
        // command is ignored.
        Phone phone = AppConfig.instance().getPhone();

        if (phone != null) {
            // A thread that exists and is alive is left alone, so repeated command 3 intents do
            // not start a second heartbeat; stopPollServer drops the reference so the next start
            // builds a fresh one.
            if (mPollThread == null) {
                mPollThread = new HearBeatThread(this, mHandler);
            }
            if (!mPollThread.isAlive()) {
                mPollThread.start();
            }
        }
    }

    private void startVibrator() {
        Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        // Android reads this as wait 100 ms, vibrate 400 ms, pause 100 ms, vibrate 400 ms; the -1
        // repeat index plays it once.
        long[] pattern = { 100, 400, 100, 400 };
        vibrator.vibrate(pattern, -1);
    }

    private void stopPollServer() {
        if (mPollThread != null) {
            // The reference is cleared after stopping so startPollServer creates a new thread
            // rather than reusing a stopped one.
            mPollThread.stopClient();
            mPollThread = null;
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; callers reach the service only through start intents and the
        // static methods.
        return null;
    }

    //判断指定的服务是否运行
    public static boolean isServiceRunning(Context context) {
        String serviceName = PermanentService.class.getName();
        ActivityManager myManager = null;
        List<ActivityManager.RunningServiceInfo> runningService = null;
        boolean isRunning = false;

        myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Integer.MAX_VALUE asks for every running service, and the match below is on this
        // service's fully qualified class name.
        runningService = myManager.getRunningServices(Integer.MAX_VALUE);
        // 从服务中循环取出ServiceInfo，判断某个服务是否存活,用getClassName()比较内部类的名称
        if (runningService == null || runningService.size() == 0) {
            return false;
        }
        for (int i = 0; i < runningService.size(); i++) {
            if (runningService.get(i).service.getClassName().equals(serviceName)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    /**
     * Set while a network check is in flight so further command 4 intents are dropped until a
     * result comes back; each completion branch below sets it back to false.
     */
    boolean isCheckNetwork = false;

    public void checkWiFiMasterHost() {
        if (!isCheckNetwork) {
            isCheckNetwork = true;

            try {
                // Only the NetworkUtil.WIFI state leads to a query; any other state is treated as
                // not being on the PC's local network.
                int netState = NetworkUtil.getNetworkState();
                // 1 表示 WiFi 网络
                if (netState == NetworkUtil.WIFI) {
                    CmdUtil.l_queryPCID(new RequestCallBack<String>() {

                        @Override
                        public void onFailure(HttpException arg0, String arg1) {
                            // With the query failed no local hosts are known, so the bound host,
                            // if any, is marked as not reachable locally.
                            AppConfig.instance().setLocHost(null);
                            if (AppConfig.instance().isBindPC()) {
                                Host bindHost = AppConfig.instance().getPhone().getCurHost();
                                bindHost.setLocalNetwork(false);
                            }
                            isCheckNetwork = false;
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> response) {
                            AppConfig.instance().setLocHost(ParseUtil.parseToLocHosts(response.result));
                            if (AppConfig.instance().isBindPC()) {
                                //检查PC当前网路，如果是局域网则可以直接请求
                                Host bindHost = AppConfig.instance().getPhone().getCurHost();
                                // The bound host counts as local only when AuthUtil.isOfflineHost
                                // does not flag it against the host list just parsed from the
                                // reply.
                                if (AuthUtil.isOfflineHost(bindHost, AppConfig.instance().getLocHost())) {
                                    bindHost.setLocalNetwork(false);
                                } else {
                                    bindHost.setLocalNetwork(true);
                                }
                            }
                            isCheckNetwork = false;
                        }
                    });
                } else {
                    // Off WiFi the local host list is cleared and the bound host marked non-local
                    // without any request being made.
                    AppConfig.instance().setLocHost(null);
                    if (AppConfig.instance().isBindPC()) {
                        AppConfig.instance().getPhone().getCurHost().setLocalNetwork(false);
                    }
                    isCheckNetwork = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void startPushService(Activity aty) {
        Intent intent = new Intent(aty, PermanentService.class);
        // Command 0x03 is the one onStartCommand maps to startPollServer.
        intent.putExtra("permanent_sevice_key", 0x03);
        aty.startService(intent);
    }

}
