// Stand-in for the Crashlytics NDK kit: it does nothing (no crash service is rebuilt).
package com.crashlytics.android.ndk;

public class CrashlyticsNdk {
}
