package com.cisco.cpm.spw.android.wifisupplicant;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
