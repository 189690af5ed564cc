/*
 * Holds a shared year-month-day date format.
 */
package com.evtatra.control.utils;

import java.text.SimpleDateFormat;

public class TimeUtil {
    public static final SimpleDateFormat YMD_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
}
