// Stand-in for Unity's player, the host that loads the plug-in
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;

	/**
	 * Prints instead of calling the game object's method, unlike Unity.
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		System.out.println("-> " + gameObject + " " + methodName + " " + message);
	}
}
