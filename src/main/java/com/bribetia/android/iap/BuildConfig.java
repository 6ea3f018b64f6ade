package com.bribetia.android.iap;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
