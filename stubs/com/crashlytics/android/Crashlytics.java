package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics kit (not served here): Fabric.with logs that crash reporting started.
 */
public class Crashlytics {
    @Override
    public String toString() {
        return "Crashlytics crash reporting";
    }
}
