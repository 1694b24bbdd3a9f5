/*
 * Single-method callback taking an activity result's request code, result code and intent.
 */
package com.bt.iab;

import android.content.Intent;

// Callback for activity results
public interface cbEvent {
	public boolean cbEvent(int requestCode, int resultCode, Intent data);
}
