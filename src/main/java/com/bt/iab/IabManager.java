/*
 * Bridges Unity to in-app billing through IabHelper, with every outcome sent back to the Unity
 * object named by mEventHandler. The constructor records the current activity, splits the
 * comma-separated product ids and starts async setup; on success it queries inventory and reports
 * owned purchases as comma-joined "sku/token" entries. Purchases run in PurchaseActivity, and the
 * purchase listener reports BuySuccess or BuyFail. consume pairs ids with tokens and consumes them
 * on the UI thread, reporting through ConsumeCallBack. The static instance points at the latest
 * manager until dispose clears it.
 */
package com.bt.iab;

import android.app.Activity;
import android.content.Intent;

import com.bt.lib.IabHelper;
import com.bt.lib.IabResult;
import com.bt.lib.Inventory;
import com.bt.lib.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class IabManager {

	/**
	 * Each constructor call sets this to the newest manager, and dispose sets it back to null.
	 */
	public static IabManager instance = null;

	/**
	 * OpenPurchaseActivity sets this to true before it starts PurchaseActivity, and no code in
	 * this class resets it.
	 */
	public static boolean sendRequest;

	private Activity mActivity = null;

	public IabHelper mHelper;

	private String mEventHandler;

	/**
	 * Ids keep the caller's order, and duplicates are kept; the inventory listener looks up only
	 * the ids listed here.
	 */
	private List<String> mProductIDCol = new ArrayList<String>();

	// Listener that's called when we finish querying the items and subscriptions we own
	public IabHelper.QueryInventoryFinishedListener mQueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			String purchase_info = "";

			// Owned purchases with an empty token or sku are skipped. Example: with ids "gem,coin"
			// where only gem is owned with token t1, the result is "gem/t1".
			for (String str : mProductIDCol) {
				Purchase p = inv.getPurchase(str);
				if (p != null) {
					String token = p.getToken();
					if (token == null || token.equals("")) {
						continue;
					}

					String productID = p.getSku();
					if (productID == null || productID.equals("")) {
						continue;
					}

					if (!purchase_info.equals("")) {
						purchase_info += ",";
					}
					String msg = String.format("%s/%s", productID, token);
					purchase_info += msg;
				}
			}

			// Sent even when nothing is owned, so Unity then gets StartIABSetupSuccess with an
			// empty string.
			UnityPlayer.UnitySendMessage(mEventHandler, "StartIABSetupSuccess", purchase_info);
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// send finish broadcast
			Intent intent = new Intent("com.bt.iab.ACTION_FINISH");
			// The broadcast goes out before the result is checked, so ACTION_FINISH receivers hear
			// it on both success and failure.
			mActivity.sendBroadcast(intent);

			if (result.isFailure()) {
				UnityPlayer.UnitySendMessage(mEventHandler, "BuyFail", result.getMessage());
				return;
			}

			UnityPlayer.UnitySendMessage(mEventHandler, "BuySuccess", String.format("%s/%s", purchase.getSku(),
					purchase.getToken()));

		}
	};

	IabHelper.OnConsumeMultiFinishedListener mOnConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
			String result = "";

			// The two lists are read in parallel by index, and pairs where either entry is null
			// are skipped. Example: gem consumed and coin failed gives "true/gem,false/coin".
			for (int i = 0; i < results.size(); i++) {
				IabResult r = results.get(i);
				Purchase p = purchases.get(i);
				if (r != null && p != null) {
					if (!result.equals("")) {
						result += ",";
					}
					String data = String.format("%s/%s", (r.isSuccess()) ? "true" : "false", p.getSku());
					result += data;
				}
			}

			UnityPlayer.UnitySendMessage(mEventHandler, "ConsumeCallBack", result);
		}
	};

	/**
	 * The product ids are split on commas with no trimming, so "a, b" keeps " b" with its leading
	 * space.
	 */
	public IabManager(String base64EncodedPublicKey, String strEventHandler, String productIDCol) {

		instance = this;
		mActivity = UnityPlayer.currentActivity;
		mEventHandler = strEventHandler;

		// split
		String temp[] = productIDCol.split(",");
		mProductIDCol.clear();
		for (int i = 0; i < temp.length; i++) {
			mProductIDCol.add(temp[i]);
		}

		if (mHelper != null) {
			dispose();
		}

		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(mActivity, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					UnityPlayer.UnitySendMessage(mEventHandler, "StartIABSetupFail", result.toString());
					dispose();
					return;
				}
				QueryInventory();
			}
		});
	}

	/**
	 * Releases the helper, then clears both mHelper and the static instance pointer.
	 */
	public void dispose() {
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
		instance = null;
	}

	/*
	 * queryInventoryAsync
	 */
	public void QueryInventory() {
		// Sends a diagnostic JavaMsg with the tracked id count, such as "QueryInventory2" for two
		// ids, before the query starts.
		UnityPlayer.UnitySendMessage(mEventHandler, "JavaMsg", "QueryInventory" + Integer.toString(mProductIDCol.size()));
		mHelper.queryInventoryAsync(mQueryInventoryFinishedListener);
	}

	/**
	 * The SKU, the request code and the payload all go to PurchaseActivity as String extras;
	 * intVal is not parsed here.
	 */
	public void OpenPurchaseActivity(String strSKU, String intVal, String payLoad) {
		IabManager.sendRequest = true;
		Intent i = new Intent(mActivity, PurchaseActivity.class);
		i.putExtra("sku", strSKU);
		i.putExtra("requestCode", intVal);
		i.putExtra("developerPayload", payLoad);
		mActivity.startActivity(i);
	}

	/**
	 * consume product
	 * @param productId 欲消耗的 productID，可為單一/逗號分隔多個ID
	 * @param token 欲消耗的 token，可為單一/逗號分隔多個token
	 */
	public void consume(String productId, String token) {
		String[] productIds = productId.split(",");
		String[] tokens = token.split(",");

		// On mismatched counts this returns without any ConsumeCallBack. Example: "gem,coin" with
		// "t1" is 2 against 1, so it returns.
		if (productIds.length != tokens.length || productIds.length < 1) {
			return;
		}

		List<Purchase> PurchaseCol = new ArrayList<Purchase>();

		for (int i = 0; i < productIds.length; i++) {
			// Each id is paired with the token at the same index.
			Purchase purchase = new Purchase(productIds[i], tokens[i]);
			PurchaseCol.add(purchase);
		}

		if (PurchaseCol.size() > 0) {

			final List<Purchase> aFinalPurchaseCol = PurchaseCol;

			// consumeAsync is started on the UI thread, and its results come back through
			// mOnConsumeMultiFinishedListener.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mHelper.consumeAsync(aFinalPurchaseCol, mOnConsumeMultiFinishedListener);
				}
			});
		}
	}
}
