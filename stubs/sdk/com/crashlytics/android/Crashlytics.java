package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics kit, which no registry serves: the app only hands an instance to
 * Fabric.with. It reports nothing anywhere.
 */
public class Crashlytics {
}
