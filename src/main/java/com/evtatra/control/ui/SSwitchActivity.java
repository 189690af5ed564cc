/*
 * Shows the host-switch screen, a swipeable list of hosts grouped under section title strings and
 * filled from a network search. onCreate injects views and handlers, then initView wires the
 * adapter to mHostArray and calls safeScanHost, which registers the phone if needed before
 * scanning. Scan results come back through updateUI, which rebuilds mHostArray in place and
 * notifies the adapter. Tapping a host makes it current and opens WHomeActivity, shows the
 * host_no_line toast, or opens ApplyActivity. On the first app run a hint popup points at the
 * Wi-Fi button for three seconds.
 */
package com.evtatra.control.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.implments.SwipeItemMangerImpl;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.umeng.analytics.MobclickAgent;
import com.evtatra.control.R;
import com.evtatra.control.adapter.HostAdapter;
import com.evtatra.control.model.AppConfig;
import com.evtatra.control.model.Host;
import com.evtatra.control.service.PermanentService;
import com.evtatra.control.utils.AuthUtil;
import com.evtatra.control.utils.ResUtil;
import com.evtatra.control.utils.SearchUtil;
import com.evtatra.control.utils.StrUtil;
import com.evtatra.control.utils.UIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@ContentView(R.layout.sswitch)
public class SSwitchActivity extends BaseActivity {
    @ViewInject(R.id.header_title)
    private TextView mTitle;
    @ViewInject(R.id.sswitch_wifi)
    private Button mSwitchWiFi;
    @ViewInject(R.id.sswitch_list)
    private ListView mHostList;
    /**
     * Shared by reference with mHostAdapter; it mixes section title strings and Host items, so
     * readers must check each element's class.
     */
    private List<Object> mHostArray;
    private HostAdapter mHostAdapter;
    /**
     * Created with the activity on the main thread, so posted runnables run there; it also holds
     * the hint timers that onDestroy clears.
     */
    private Handler mHandler = new Handler();
    private PopupWindow mPopupWindow;
    private SearchUtil mSearchUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds the @ContentView layout, the @ViewInject fields and the @OnClick/@OnItemClick
        // handlers; it must run before initView, which reads mTitle, mHostList and mSwitchWiFi.
        ViewUtils.inject(this);
        initView();
    }

    private void initView() {
        mSearchUtil = new SearchUtil();


        mTitle.setText(R.string.switch_host);
        mHostArray = new ArrayList<Object>();
        mHostAdapter = new HostAdapter(this, mHostArray, mHandler);
        // Single mode lets only one row be swiped open at a time.
        mHostAdapter.setMode(SwipeItemMangerImpl.Mode.Single);
        mHostList.setAdapter(mHostAdapter);
        if (AppConfig.instance().isFristApp()) {
            // After a one-second delay the popup is created once, then shown under the Wi-Fi
            // button.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPopupWindow == null) {
                        mPopupWindow = UIUtil.createPopupWindow(SSwitchActivity.this,
                                ResUtil.getString(R.string.prompt_wifi_prompt));
                    }
                    // Scheduled before the show call, but both run on the main thread, so the
                    // dismissal comes three seconds after the popup appears.
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            mPopupWindow.dismiss();
                        }
                    }, 3 * 1000);
                    if (!mPopupWindow.isShowing()) {
                        mPopupWindow.showAsDropDown(mSwitchWiFi, 0, ResUtil.dip2px(-30));
                    }
                }
            }, 1000);
        }
        // The first scan starts straight away, independent of the hint.
        safeScanHost();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The first-run hint is not shown on, nor left over, a closed screen.
        mHandler.removeCallbacksAndMessages(null);
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
    }

    @OnClick(R.id.header_return_container)
    public void returnClick(View v) {
        finish();
        overridePendingTransition(R.anim.no_change, R.anim.out_right);
    }

    @OnClick(R.id.sswitch_wifi)
    public void switchWiFiClick(View v) {
        MobclickAgent.onEvent(this, "event_sswitch_switch_wifi");
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        overridePendingTransition(R.anim.in_right, R.anim.out_left);
    }

    @OnClick(R.id.container_header_search)
    public void searchClick(View v) {
        MobclickAgent.onEvent(getApplicationContext(), "event_sswitch_search");
        // Rescans directly, without the registration check that safeScanHost does first.
        scanHostHttp();
    }

    @OnItemClick(R.id.sswitch_list)
    public void onHostItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = mHostArray.get(position);
        // The exact class match skips the section title strings, and would also skip any Host
        // subclass.
        if (item.getClass() != Host.class) {
            return;
        }
        Host host = (Host) item;
        // Three outcomes: authorized and isLineHost makes it current and WHomeActivity replaces
        // this screen; authorized without isLineHost only shows a toast; not authorized opens
        // ApplyActivity on top, leaving this screen in place.
        if (host.isAuth()) {
            if (host.isLineHost()) {
                if (host.isLocalNetwork()) {
                    MobclickAgent.onEvent(getApplicationContext(), "event_sswitch_loc_host");
                } else {
                    MobclickAgent.onEvent(getApplicationContext(), "event_sswitch_remote_host");
                }

                // Stored before WHomeActivity starts, so the next screen can find it.
                AppConfig.instance().getPhone().setCurHost(host);
                Intent it = new Intent(getApplicationContext(), WHomeActivity.class);
                startActivity(it);
                overridePendingTransition(R.anim.in_right, R.anim.out_left);
                finish();
            } else {
                MobclickAgent.onEvent(getApplicationContext(), "event_sswitch_noline_host");
                UIUtil.toast(getApplicationContext(), R.string.host_no_line);
            }
        } else {
            MobclickAgent.onEvent(getApplicationContext(), "event_sswitch_apply_auth");
            Intent it = new Intent(this, ApplyActivity.class);
            // Host goes in as an Intent extra, so it must be Serializable or Parcelable.
            it.putExtra("host", host);
            startActivity(it);
            overridePendingTransition(R.anim.in_right, R.anim.out_left);
        }
    }

    @OnClick(R.id.sswitch_container)
    private void homeContainerClick(View v) {
        // Tapping the background closes every swiped-open row; null and empty lists are skipped.
        List<SwipeLayout> swipeLayoutList = mHostAdapter.getOpenLayouts();
        if (swipeLayoutList != null && swipeLayoutList.size() > 0) {
            for (SwipeLayout swipeLayout : swipeLayoutList) {
                swipeLayout.close();
            }
        }
    }

    /**
     * Registration comes first: when the phone is not registered, registerPhone runs with a
     * callback that calls this method again to re-check the flag; once registered it starts the
     * push service and scans.
     */
    public void safeScanHost() {
        if (!AppConfig.instance().isRegisterPhone()) {
            SearchUtil.registerPhone(this, new Runnable() {
                @Override
                public void run() {
                    safeScanHost();
                }
            });
        } else {
            PermanentService.startPushService(this);
            scanHostHttp();
        }
    }

    /**
     * Results arrive through SearchCallBack, and all four lists go unchanged to updateUI.
     */
    public void scanHostHttp() {

        mSearchUtil.scanHostHttp(this, new SearchUtil.SearchCallBack() {
            @Override
            public void searchComplete(int state, List<Host> locAuthHosts,
                                       List<Host> searchLocHosts, List<Host> searchRemoteHosts) {
                updateUI(state, locAuthHosts, searchLocHosts, searchRemoteHosts);
            }
        });
    }

    /**
     * synchronized so that overlapping results, such as the first scan and a search tap, do not
     * interleave while mHostArray is cleared and refilled.
     */
    private synchronized void updateUI(int state, List<Host> locAuthHosts,
                                       List<Host> searchLocHosts, List<Host> searchRemoteHosts) {

        // Runs before any of the lists is read below.
        AuthUtil.initAuth_Network_Line_Host(locAuthHosts, searchRemoteHosts, searchLocHosts);
        // Derived before curHost is taken out of locAuthHosts below, so that removal does not
        // affect it.
        List<Host> locUnauthHosts = AuthUtil.getLocUnauthHost(locAuthHosts, searchLocHosts);

        // Rebuilt in place because the adapter holds this same list.
        mHostArray.clear();
        // Example: auth hosts [C, A, B] with B current and unauth [D] give [current title, B, auth
        // title, A, C, unauth title, D] if Host sorts A before C; if B were the only auth host,
        // the auth title is skipped because the list is empty after removal.
        if (AppConfig.instance().isBindPC() && !StrUtil.isEmpty(locAuthHosts)) {
            mHostArray.add(ResUtil.getString(R.string.current_host));
            final Host curHost = AuthUtil.getLocAuthHost(locAuthHosts, AppConfig.instance()
                    .getPhone().getCurHost());
            // The looked-up host is written back as current, replacing the stored one.
            AppConfig.instance().getPhone().setCurHost(curHost);
            mHostArray.add(curHost);
            if (locAuthHosts.contains(curHost)) {
                // Removed so the current host is not listed again under the authorized title; this
                // changes the list the callback passed in.
                locAuthHosts.remove(curHost);
            }
        }

        if (!StrUtil.isEmpty(locAuthHosts)) {
            mHostArray.add(ResUtil.getString(R.string.auth_pc));
            // Sorts in place by Host's natural order.
            Collections.sort(locAuthHosts);
            mHostArray.addAll(locAuthHosts);
        }

        if (!StrUtil.isEmpty(locUnauthHosts)) {
            mHostArray.add(ResUtil.getString(R.string.unauth_pc));
            Collections.sort(locUnauthHosts);
            mHostArray.addAll(locUnauthHosts);
        }
        mHostAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes open swipe rows, then leaves with the same exit animation as the return
        // button; returning true consumes the key so the default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            List<SwipeLayout> swipeLayoutList = mHostAdapter.getOpenLayouts();
            if (swipeLayoutList != null && swipeLayoutList.size() > 0) {
                for (SwipeLayout swipeLayout : swipeLayoutList) {
                    swipeLayout.close();
                }
            }
            finish();
            overridePendingTransition(R.anim.no_change, R.anim.out_right);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
