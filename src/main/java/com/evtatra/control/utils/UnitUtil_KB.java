package com.evtatra.control.utils;

/**
 * A value in KB as text, e.g. 300KB, 1.5MB.
 */
public class UnitUtil_KB {

    public static String formatUnit(int kb) {
        if (kb < 1024) {
            return kb + "KB";
        }
        // 1536 gives 1.5MB; there is no GB step, so 2097152 gives 2048.0MB.
        return FormatUtil.FORMAT_0_0.format(kb / 1024d) + "MB";
    }
}
