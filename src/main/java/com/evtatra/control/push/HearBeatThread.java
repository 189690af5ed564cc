/*
 * Runs a background polling loop that, while AppConfig has a phone, POSTs the JSON from
 * ECmdUtil.getQuestJson to a sync endpoint and passes each 200 response body through four sync
 * steps in turn. Those steps update shared AppConfig state (the poll interval and the current
 * host's online flag). They post toasts for finished remote commands through the supplied Handler,
 * and send a local broadcast for finished screenshot files. Each pass sleeps for the configured
 * poll interval, whether it succeeded or threw. The loop ends once stopClient clears the running
 * flag and interrupts the sleep.
 */
package com.evtatra.control.push;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.client.HttpRequest;
import com.evtatra.control.R;
import com.evtatra.control.model.AppConfig;
import com.evtatra.control.model.Phone;
import com.evtatra.control.utils.AuthUtil;
import com.evtatra.control.utils.ECmdUtil;
import com.evtatra.control.utils.HttpUtil;
import com.evtatra.control.utils.ParseUtil;
import com.evtatra.control.utils.ResUtil;
import com.evtatra.control.utils.StrUtil;
import com.evtatra.control.utils.UIUtil;

import java.io.IOException;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述 : 轮询请求类
 */

public class HearBeatThread extends Thread {

    private static final String TAG = "HearBeatThread";

    /**
     * Checked only after each pass and its sleep. stopClient clears it and also interrupts the
     * sleep, so the thread does not wait out a full interval.
     */
    private boolean mRunning = true;

    private Context mContext;

    /**
     * Toasts are posted here as Runnables. Their values are read on the polling thread, and the UI
     * call runs on the Handler's thread.
     */
    private Handler mHandler = null;

    public HearBeatThread(Context context, Handler handler) {
        this.mContext = context;
        mHandler = handler;
    }

    @Override
    public void run() {
        // The exit test sits after the finally block, so every pass, including one that threw,
        // closes the stream and sleeps before mRunning is read.
        while (true) {
            ResponseStream responseStream = null;
            try {
                Phone phone = AppConfig.instance().getPhone();
                // With no phone configured, no request is made and the pass goes straight to
                // sleep.
                if (phone != null) {
                    HttpUtils httpUtils = HttpUtil.getHttpUtils();
                    StringEntity stringEntity = new StringEntity(ECmdUtil.getQuestJson().toString(), "UTF-8");
                    stringEntity.setContentType("application/json");
                    RequestParams requestParams = new RequestParams();
                    requestParams.setBodyEntity(stringEntity);

                    // Blocking call on this thread. A network failure throws into the catch below,
                    // and the loop still sleeps and tries again.
                    responseStream = httpUtils.sendSync(HttpRequest.HttpMethod.POST, "http://heartbeat.example:10002/sync", requestParams);
                    // Non-200 responses are dropped unread. Each sync step parses the same body on
                    // its own, and three of them catch their own errors. syncHostLine has no
                    // catch, so an exception there skips the command and file steps and lands in
                    // the outer catch.
                    if (responseStream.getStatusCode() == 200) {
                        String resultJson = StrUtil.getStringOfStream(responseStream);
                        // 同步心跳时间
                        syncHearBeatTime(resultJson);

                        // 同步主机在线状态
                        syncHostLine(resultJson);

                        // 同步并执行命令
                        syncCmdExecute(resultJson);

                        // 同步文件数据
                        syncFile(resultJson);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Null when the pass failed before or inside sendSync; otherwise the stream is
                // closed here whatever the outcome.
                if (responseStream != null) {
                    try {
                        responseStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                sleepRun();
            }

            if (!mRunning) {
                break;
            }
        }
    }

    /**
     * Reads next_get_time as seconds and stores milliseconds, so 30 makes sleepRun wait 30000 ms.
     * If the key is missing or not an int, the previous interval stays.
     */
    private void syncHearBeatTime(String resultJson) {
        try {
            JSONObject jsonObject = new JSONObject(resultJson);
            int next_get_time = jsonObject.getInt("next_get_time");
            AppConfig.instance().setPollTimeInterval(next_get_time * 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when a PC is bound. The current host is marked offline only if AuthUtil finds it
     * offline against both the host list parsed from the response and the local host. For example,
     * remote offline but local online gives setLineHost(true).
     */
    private void syncHostLine(String resultJson) {
        if (AppConfig.instance().isBindPC()) {
            boolean isRemoteOffline = AuthUtil.isOfflineHost(AppConfig.instance().getPhone().getCurHost(), ParseUtil.parseToLineHosts(resultJson));
            boolean isLocOffline = AuthUtil.isOfflineHost(AppConfig.instance().getPhone().getCurHost(), AppConfig.instance().getLocHost());
            if (isRemoteOffline && isLocOffline) {
                AppConfig.instance().getPhone().getCurHost().setLineHost(false);
            } else {
                AppConfig.instance().getPhone().getCurHost().setLineHost(true);
            }
        }
    }

    /**
     * Acts only on bodies with code 1000 and a non-null files array. Each entry's param is itself
     * a JSON string, parsed again for cmd_state and event_id. Only state 4 with event 17 leads to
     * a broadcast. Any exception abandons the remaining entries.
     */
    private void syncFile(String resultJson) {
        try {
            JSONObject jsonObject = new JSONObject(resultJson);
            int code = jsonObject.getInt("code");

            if (code == 1000) {
                if (!jsonObject.isNull("files")) {
                    JSONArray beanArray = jsonObject.getJSONArray("files");
                    int beanLen = beanArray.length();
                    JSONObject beanObject, cmdJsonObject;
                    int cmd_state, event_id;

                    if (beanLen > 0) {
                        for (int i = 0; i < beanLen; i++) {
                            beanObject = beanArray.getJSONObject(i);
                            cmdJsonObject = new JSONObject(beanObject.getString("param"));
                            cmd_state = cmdJsonObject.getInt("cmd_state");
                            if (cmd_state == 4) {
                                event_id = cmdJsonObject.getInt("event_id");
                                switch (event_id) {
                                    case 17:

                                        // Local receivers of broadcast.screenshot get the file
                                        // name, file type and size under broadcast_key1 to
                                        // broadcast_key3; the size is put as an int.
                                        Intent intent = new Intent("broadcast.screenshot");
                                        intent.putExtra("broadcast_key1", beanObject.getString("file_name"));
                                        intent.putExtra("broadcast_key2", cmdJsonObject.getString("cmd_fileType"));
                                        intent.putExtra("broadcast_key3", cmdJsonObject.getInt("cmd_fileSize"));
                                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                                        break;
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips the step when ParseUtil returns null. Each command with cmd_state 4 goes by event_id
     * to handleShutdown (1), handleShutdownPCDisplayer (15), handleGameUpdate (16) or
     * handleScreenShot (17); other ids are ignored. A JSONException on one command ends the loop,
     * so later commands in the same response go unhandled.
     */
    private void syncCmdExecute(String resultJson) {
        try {
            JSONArray cmdArray = ParseUtil.parseToRemoteCmd(resultJson);
            if (cmdArray != null) {
                int cmdLen = cmdArray.length();
                JSONObject cmdJson;
                int cmd_state, event_id;

                for (int i = 0; i < cmdLen; i++) {
                    cmdJson = cmdArray.getJSONObject(i);
                    cmd_state = cmdJson.getInt("cmd_state");

                    if (cmd_state == 4) {
                        event_id = cmdJson.getInt("event_id");

                        switch (event_id) {
                            case 1:
                                handleShutdown(cmdJson);
                                break;
                            case 15:
                                handleShutdownPCDisplayer(cmdJson);
                                break;
                            case 16:
                                handleGameUpdate(cmdJson);
                                break;
                            case 17:
                                handleScreenShot(cmdJson);
                                break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles event_type 0 and 1, and other types do nothing. Each toasts only when cmd_message
     * equals succeed. Type 0 shows toast_message from the nested param JSON; type 1 shows
     * pc_cancel_shutdown.
     */
    private void handleShutdown(JSONObject cmdJson) throws JSONException {
        int event_type = cmdJson.getInt("event_type");
        switch (event_type) {
            case 0: {
                // Values are captured in final locals so the anonymous Runnable can use them.
                // Parse errors therefore surface here on the polling thread, not on the Handler's
                // thread.
                final String result = cmdJson.getString("cmd_message");
                JSONObject jsonObject = new JSONObject(cmdJson.getString("param"));
                final String message = jsonObject.getString("toast_message");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if ("succeed".equals(result)) {
                            UIUtil.toast(mContext, message);
                        }
                    }
                });
                break;
            }

            case 1: {
                final String result_cancel = cmdJson.getString("cmd_message");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if ("succeed".equals(result_cancel)) {
                            UIUtil.toast(mContext, R.string.pc_cancel_shutdown);
                        }
                    }
                });
                break;
            }
        }
    }

    /**
     * Only event_type 0 is handled, toasting shutdown_displayer_success when cmd_message is
     * succeed.
     */
    private void handleShutdownPCDisplayer(JSONObject cmdJson) throws JSONException {
        int event_type = cmdJson.getInt("event_type");
        switch (event_type) {
            case 0: {
                final String result = cmdJson.getString("cmd_message");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if ("succeed".equals(result)) {
                            UIUtil.toast(mContext, R.string.shutdown_displayer_success);
                        }
                    }
                });
                break;
            }

        }
    }

    /**
     * Formats the game name from the nested param JSON into one of three strings. succeed maps to
     * success, fileNotExisted or regeditFailed to the uninstall message, and otherFailed to
     * failure. Any other message shows nothing. event_type is not read here.
     */
    private void handleGameUpdate(JSONObject cmdJson) throws JSONException {
        final String result = cmdJson.getString("cmd_message");
        JSONObject paramJson = new JSONObject(cmdJson.getString("param"));
        final String gameName = paramJson.getString("name");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if ("succeed".equals(result)) {
                    UIUtil.toast(mContext, String.format(ResUtil.getString(R.string.game_update_success), gameName));
                } else if ("fileNotExisted".equals(result) || "regeditFailed".equals(result)) {
                    UIUtil.toast(mContext, String.format(ResUtil.getString(R.string.game_update_uninstall), gameName));
                } else if ("otherFailed".equals(result)) {
                    UIUtil.toast(mContext, String.format(ResUtil.getString(R.string.game_update_fail), gameName));
                }
            }
        });
    }

    private void handleScreenShot(JSONObject cmdJson) throws JSONException {
        int event_type = cmdJson.getInt("event_type");
        switch (event_type) {
            case 0: {
                String cmd_message = cmdJson.getString("cmd_message");
                JSONObject jsonObject = new JSONObject(cmdJson.getString("param"));
                break;
            }
        }
    }


    /**
     * Sleeps for the interval last stored by syncHearBeatTime, or AppConfig's own value before any
     * response. An interrupt from stopClient is caught here, cutting the sleep short so run
     * reaches its mRunning check.
     */
    private void sleepRun() {
        try {
            Thread.sleep(AppConfig.instance().getPollTimeInterval());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止心跳线程
     */
    public void stopClient() {
        // The flag is cleared before the interrupt, so when the interrupted sleep returns, run
        // sees false and breaks.
        mRunning = false;
        interrupt();
    }

    /**
     * Turns false as soon as stopClient is called, possibly while run is still finishing its
     * current pass.
     */
    public boolean isRun() {
        return mRunning;
    }

    private int getSleepTime() {
        return 10000;
    }
}
