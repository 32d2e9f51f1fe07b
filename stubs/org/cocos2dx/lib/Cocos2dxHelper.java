// Stand-in for the cocos2d-x engine's helper: it keeps the path handed to the native side.
package org.cocos2dx.lib;

public class Cocos2dxHelper {
	public static String apkPath;

	public static void nativeSetApkPath(String apkPath) {
		Cocos2dxHelper.apkPath = apkPath;
	}
}
