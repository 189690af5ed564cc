/*
 * Handles the phone's registration and a two-part PC search. scanHostHttp starts a LAN PC-ID query
 * and, when the phone is registered, a cloud sync. Each answer, success or failure, sets its bit
 * in mState through complete. The caller's searchComplete fires when both bits are set, with the
 * stored authorized hosts and whatever each search found.
 */
package com.evtatra.control.utils;

import android.app.Activity;

import com.evtatra.control.model.AppConfig;
import com.evtatra.control.model.Host;
import com.evtatra.control.model.Phone;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.List;

/**
 * Registers the phone with the cloud and looks for PCs: the saved ones, the one on the LAN and the
 * ones the cloud says this phone controls.
 */
public class SearchUtil {
    /**
     * These are bit flags, so the two answers can arrive in either order: 0x01 | 0x10 = 0x11.
     */
    public static final int SEARCH_LOC_DONE = 0x01;
    public static final int SEARCH_REMOTE_DONE = 0x10;

    public interface SearchCallBack {
        /**
         * state is SEARCH_LOC_DONE | SEARCH_REMOTE_DONE (0x11) once both searches have answered.
         */
        void searchComplete(int state, List<Host> locAuthHosts, List<Host> searchLocHosts, List<Host> searchRemoteHosts);
    }

    /**
     * Shared by the callbacks of the latest scan; each call to scanHostHttp resets them.
     */
    private int mState;
    private List<Host> mLocHosts;
    private List<Host> mRemoteHosts;

    /**
     * Registers, stores the phone, then runs onDone on the main thread, after a failure too.
     */
    public static void registerPhone(Activity activity, final Runnable onDone) {
        CmdUtil.register(new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // A reply that does not parse leaves the stored phone unchanged.
                Phone phone = ParseUtil.parseToPhone(responseInfo.result);
                if (phone != null) {
                    AppConfig.instance().setPhone(phone);
                }
                onDone.run();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                onDone.run();
            }
        });
    }

    public void scanHostHttp(Activity activity, final SearchCallBack callBack) {
        mState = 0;
        // Reset so lists from a previous scan are not returned. A search that fails reports null
        // for its list.
        mLocHosts = null;
        mRemoteHosts = null;
        CmdUtil.l_queryPCID(new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                mLocHosts = ParseUtil.parseToLocHosts(responseInfo.result);
                complete(SEARCH_LOC_DONE, callBack);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                complete(SEARCH_LOC_DONE, callBack);
            }
        });
        // Without registration there is nothing to sync, so the remote bit is set at once and only
        // the LAN answer is awaited.
        if (!AppConfig.instance().isRegisterPhone()) {
            complete(SEARCH_REMOTE_DONE, callBack);
            return;
        }
        CmdUtil.sync(new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                mRemoteHosts = ParseUtil.parseToAuthHosts(responseInfo.result);
                complete(SEARCH_REMOTE_DONE, callBack);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                complete(SEARCH_REMOTE_DONE, callBack);
            }
        });
    }

    private void complete(int done, SearchCallBack callBack) {
        mState |= done;
        // If the LAN answers first, mState becomes 0x01 and nothing is called; when the sync
        // answers it becomes 0x11 and the callback runs. Testing for both bits rather than one
        // means only the second answer triggers it.
        if (mState == (SEARCH_LOC_DONE | SEARCH_REMOTE_DONE)) {
            // The stored hosts are read when the search completes, not when it starts.
            callBack.searchComplete(mState, AuthUtil.getDBAuthHost(), mLocHosts, mRemoteHosts);
        }
    }
}
