// Stand-in for Fabric's crash reporting set-up (no crash service is rebuilt): it keeps the kits.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
	public static Object[] kits;

	public static void with(Context context, Object... kits) {
		Fabric.kits = kits;
	}
}
