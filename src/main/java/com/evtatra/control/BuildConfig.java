package com.evtatra.control;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
