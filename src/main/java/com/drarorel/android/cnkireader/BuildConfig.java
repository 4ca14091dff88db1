package com.drarorel.android.cnkireader;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
