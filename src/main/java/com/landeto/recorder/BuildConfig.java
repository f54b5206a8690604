package com.landeto.recorder;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
