/*
 * Stand-in: NetworkBench's agent hears of activities starting and stopping; this stand-in
 * counts them and does nothing else.
 */
package com.networkbench.agent.impl.background;

public class NBSApplicationStateMonitor {
    private static final NBSApplicationStateMonitor INSTANCE = new NBSApplicationStateMonitor();
    private int started;

    public static NBSApplicationStateMonitor getInstance() {
        return INSTANCE;
    }

    public void activityStarted() {
        started++;
    }

    public void activityStopped() {
        started--;
    }
}
