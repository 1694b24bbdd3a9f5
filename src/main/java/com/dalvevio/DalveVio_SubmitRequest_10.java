/*
 * Posts a mission's keys and member ID as a form to the DalveVio server off the main thread. It
 * reads the first line of the reply. Only an exact "YES" counts as connected. Success is recorded
 * in the app's shared preferences before connectSuccess is called; any other reply or any
 * exception leads to connectFailure.
 */
package com.dalvevio;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

final class DalveVio_SubmitRequest_10 extends AsyncTask<Void, Void, Boolean> {

	private final Context context;
	private final DalveVioNotifier notifier;
	private final Boolean showDebugLog;
	private final String server, missionKey, form;

	DalveVio_SubmitRequest_10(Context context, DalveVioNotifier notifier, Boolean isTestServer, Boolean showDebugLog,
			String missionKey, String securityKey, String memberID) {
		this.context = context;
		this.notifier = notifier;
		this.showDebugLog = showDebugLog;
		// The URL comes from a system property. When the property is unset, server is null and new
		// URL throws, which ends as a failure.
		this.server = System.getProperty(isTestServer ? "dalvevio.testServer" : "dalvevio.server");
		this.missionKey = missionKey;
		// Each value is URI-encoded, so an '&' or '=' inside a key cannot split the form into
		// extra fields.
		this.form = "MissionKey=" + Uri.encode(missionKey) + "&SecurityKey=" + Uri.encode(securityKey) + "&MemberID=" + Uri.encode(memberID);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			URLConnection connection = new URL(server).openConnection();
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.getBytes("UTF-8"));
			// Only the first line counts; an empty body throws NoSuchElementException and is
			// reported as a failure.
			String answer = new Scanner(connection.getInputStream()).nextLine();
			Utils.displayMessage("SubmitMissionComplete - " + answer, showDebugLog);
			return "YES".equals(answer);
		} catch (Exception e) {
			Utils.displayMessage("SubmitMissionComplete - request failed: " + e, showDebugLog);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean connected) {
		if (connected) {
			// Stored under "DalveVioConnected" plus the mission key, for example
			// "DalveVioConnectedmission1" = "YES".
			context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString("DalveVioConnected" + missionKey, "YES").apply();
			notifier.connectSuccess();
		} else {
			notifier.connectFailure();
		}
	}
}
