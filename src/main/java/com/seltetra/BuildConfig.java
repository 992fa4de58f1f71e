package com.seltetra;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
