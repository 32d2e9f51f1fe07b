// Stand-in for the cocos2d-x engine's class: keeps the expansion file's path.
package org.cocos2dx.lib;

public class Cocos2dxMusic {
	public static String obbFile;

	public static void setupObbFile(String obbFile) {
		Cocos2dxMusic.obbFile = obbFile;
	}
}
