package com.evtatra.control.utils;

import android.content.Context;

import com.evtatra.control.common.ControlApp;

/**
 * Resource look-ups through the application context, for code without a Context at hand.
 */
public class ResUtil {

    public static String getString(int resId) {
        return ControlApp.getCtx().getString(resId);
    }

    public static int dip2px(float dp) {
        // Rounded to the nearest pixel: 10dp at density 1.5 gives 15px, 1dp at 0.75 gives 1px.
        return Math.round(dp * ControlApp.getCtx().getResources().getDisplayMetrics().density);
    }

    /**
     * 0 when no drawable has that name.
     */
    public static int getDrawIdByName(String name) {
        Context ctx = ControlApp.getCtx();
        // Looked up by name at run time, in this app's package only.
        return ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
    }
}
