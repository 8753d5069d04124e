package com.pribenix.iduplayer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
