package com.lornenia.enanny;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
