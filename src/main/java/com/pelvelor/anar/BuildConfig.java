package com.pelvelor.anar;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
