/*
 * Runs one in-app purchase on its own screen. On creation it starts a purchase through
 * IabManager's helper, using the sku, requestCode and developerPayload extras of its intent. The
 * store's activity result goes back to that helper. A "com.bt.iab.ACTION_FINISH" broadcast from
 * inside this app closes the activity.
 */
package com.bt.iab;

import android.app.Activity;
import android.content.*;
import android.os.Bundle;

public class PurchaseActivity extends Activity {

	private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(mFinishReceiver, new IntentFilter("com.bt.iab.ACTION_FINISH"), RECEIVER_NOT_EXPORTED);

		// The flag is cleared before launching, so a later onCreate (for example a re-created
		// activity) does not start a second flow unless the flag has been set again.
		if (IabManager.sendRequest) {
			IabManager.sendRequest = false;
			Intent i = getIntent();
			// requestCode arrives as a string extra; a missing or non-numeric value throws from
			// parseInt and ends onCreate.
			IabManager.instance.mHelper.launchPurchaseFlow(this, i.getStringExtra("sku"), Integer.parseInt(i.getStringExtra("requestCode")),
					IabManager.instance.mPurchaseFinishedListener, i.getStringExtra("developerPayload"));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		IabManager.instance.mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mFinishReceiver);
		super.onDestroy();
	}
}
