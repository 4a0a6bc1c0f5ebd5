package com.pingan.pavoipphone;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
