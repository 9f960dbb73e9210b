/*
 * Stand-in for the Crashlytics kit, which no registry serves: the app only hands an instance to
 * Fabric.with. It reports nothing anywhere.
 */
package com.crashlytics.android;

public class Crashlytics {
}
