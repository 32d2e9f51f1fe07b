// Stand-in for the Crashlytics kit: it does nothing (no crash service is rebuilt).
package com.crashlytics.android;

public class Crashlytics {
}
