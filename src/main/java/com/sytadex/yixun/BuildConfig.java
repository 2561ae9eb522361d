package com.sytadex.yixun;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
