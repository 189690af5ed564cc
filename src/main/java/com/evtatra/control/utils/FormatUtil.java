/*
 * Shared DecimalFormat patterns: one decimal place (3.14 becomes "3.1") and whole numbers.
 */
package com.evtatra.control.utils;

import java.text.DecimalFormat;

public class FormatUtil {
	public static final DecimalFormat FORMAT_0_0 = new DecimalFormat("0.0");
	public static final DecimalFormat FORMAT_0 = new DecimalFormat("0");

}
