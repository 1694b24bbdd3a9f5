/*
 * Unity entry point: Unity_Connect_To_DalveVio initializes DalveVio with the application context
 * and submits a mission. The notifier's outcome is forwarded to the Unity object named by handler.
 */
package com.dalvevio;

import android.content.Context;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public final class DalveVio_Unity {
	public static void testConnection() {
		Log.d("DalveVioConnect", "Connect to sdk"); 
	}
	
	public static void Unity_Connect_To_DalveVio(final String MissionKey, final String SecurityKey, String show_DebugLog, final String handler)
	{
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		boolean send_show_DebugLog = false;
		// Only the exact string "true" enables debug logging.
		if(show_DebugLog.equals("true")){
			send_show_DebugLog = true;
		}
		// The test server is always off here, and the return value is ignored. If
		// SubmitMissionComplete returns early, the notifier is never handed to a request, so Unity
		// receives no message.
		DalveVio.Initialize(context, send_show_DebugLog, false);
		DalveVio.Connect.SubmitMissionComplete(context, MissionKey, SecurityKey, new DalveVioNotifier() {
			@Override
			public void connectSuccess() {
				UnityPlayer.UnitySendMessage(handler, "ConnectSuccess", "Success");
			}
			
			@Override
			public void connectFailure() {
				UnityPlayer.UnitySendMessage(handler, "ConnectFailure", "Failure");
			}
		});
	}
}
