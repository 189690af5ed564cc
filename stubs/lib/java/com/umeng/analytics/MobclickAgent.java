/**
 * Stand-in for Umeng analytics (com.umeng.analytics): events are only recorded in memory, nothing
 * is sent.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {
    /** Event ids in the order they were reported. */
    private static final List<String> EVENTS = new ArrayList<String>();

    public static void onEvent(Context context, String eventId) {
        EVENTS.add(eventId);
    }

    /** Sessions are not tracked. */
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    /** No online parameters exist here. */
    public static void updateOnlineConfig(Context context) {
    }
}
