/*
 * Stand-in: NetworkBench's performance agent. It is set up and started as the app asks, and
 * watches nothing.
 */
package com.networkbench.agent.impl;

import android.content.Context;

public class NBSAppAgent {
    private final String licenseKey;
    private boolean locationServiceEnabled;

    private NBSAppAgent(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public static NBSAppAgent setLicenseKey(String licenseKey) {
        return new NBSAppAgent(licenseKey);
    }

    public NBSAppAgent withLocationServiceEnabled(boolean enabled) {
        locationServiceEnabled = enabled;
        return this;
    }

    public void start(Context context) {
    }
}
