package com.brivolix.android_ebay;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
