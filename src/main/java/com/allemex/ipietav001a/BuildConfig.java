package com.allemex.ipietav001a;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
