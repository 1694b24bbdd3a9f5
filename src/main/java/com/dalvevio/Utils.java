/*
 * Provides helpers for the DalveVio code: a debug log behind a flag, the device's Android ID, and
 * a SHA-1 digest as hex.
 */
package com.dalvevio;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.*;

final class Utils {

	static void displayMessage(String message, Boolean show) {
		if (show) {
			Log.d("DalveVio", message);
		}
	}

	static String getDeviceID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A missing ID becomes the empty string.
		return id == null ? "" : id;
	}

	static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// BigInteger drops leading zero bytes, so "%040x" pads back to the full 40 hex digits of a
		// 20-byte digest.
		return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))));
	}
}
