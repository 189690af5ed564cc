/*
 * Turns byte counts into text with a size unit.
 */
package com.evtatra.control.utils;

/**
 * Byte count as text, e.g. 512B, 1.5KB, 2.0MB.
 */
public class UnitUtil_B {
    private static final String[] UNITS = {"B", "KB", "MB", "GB"};

    public static String formatUnit(long size) {
        if (size < 1024) {
            return size + UNITS[0];
        }
        double value = size;
        int i = 0;
        // Stops at GB, so 1536 gives 1.5 in KB while larger sizes keep growing in GB.
        while (value >= 1024 && i < UNITS.length - 1) {
            value /= 1024;
            i++;
        }
        return FormatUtil.FORMAT_0_0.format(value) + UNITS[i];
    }
}
