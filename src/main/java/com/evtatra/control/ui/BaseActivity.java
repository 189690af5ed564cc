package com.evtatra.control.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens: keeps the live screens so exitApp can close them all, and reports
 * resume/pause to the analytics.
 */
public class BaseActivity extends FragmentActivity {
    /**
     * Static, so it spans every screen; each entry stays listed from onCreate until onDestroy.
     */
    private static final List<Activity> sActivities = new ArrayList<Activity>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added after super.onCreate, so only screens that got this far are listed.
        sActivities.add(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        sActivities.remove(this);
        super.onDestroy();
    }

    /**
     * 退出应用: finishes every open screen.
     */
    protected void exitApp() {
        // finish only schedules destruction, so onDestroy's remove does not run while this loop
        // walks the list.
        for (Activity activity : sActivities) {
            activity.finish();
        }
    }
}
