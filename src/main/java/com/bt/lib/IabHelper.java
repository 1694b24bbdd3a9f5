/*
 * Wraps the Play Store billing service, API version 3, "inapp" type. startSetup binds the service
 * and fills mService, which every later call needs; without it they report RESULT_ERROR. Owned and
 * bought items are kept only if their signature verifies against the RSA public key given to the
 * constructor. A purchase goes launchPurchaseFlow, then the activity's onActivityResult, then
 * handleActivityResult, which share mRequestCode and mPurchaseListener. Query and consume calls do
 * their service calls in an AsyncTask and answer on the main thread.
 */
package com.bt.lib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.*;
import android.os.*;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.security.*;
import java.security.spec.X509EncodedKeySpec;
import java.util.*;

public class IabHelper {
	/**
	 * Index 6 of RESPONSE_DESC is "Error", so getResponseDesc(RESULT_ERROR) gives that text.
	 */
	static final int RESULT_ERROR = 6;
	/**
	 * Indexed by response code 0 to 8; for example code 7 is "Item Already Owned".
	 */
	static final String[] RESPONSE_DESC = ("OK/User Canceled/Unknown/Billing Unavailable/Item unavailable/"
			+ "Developer Error/Error/Item Already Owned/Item not owned").split("/");

	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface OnConsumeMultiFinishedListener { void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results); }

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) { mDebugLog = enable; }

	/**
	 * Every result the helper reports passes through here, so debug logging covers them all.
	 */
	IabResult result(int response, String message) {
		IabResult result = new IabResult(response, message);
		if (mDebugLog) Log.d("IabHelper", result.toString());
		return result;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) { mService = null; }
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response = RESULT_ERROR;
				try {
					// If the call throws, response keeps RESULT_ERROR and the listener still hears
					// once.
					response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
				} catch (Exception e) {
				}
				listener.onIabSetupFinished(result(response, "Setup"));
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When binding fails the listener is told at once, with code 3 ("Billing Unavailable"),
		// and no connection is kept for dispose to unbind.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(result(3, "No billing service"));
		}
	}

	/**
	 * A second call does nothing more, since mServiceConn is already null.
	 */
	public void dispose() {
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
	}

	/**
	 * Checks a SHA1withRSA signature over the UTF-8 bytes of the purchase JSON and returns a
	 * Purchase with only productId and purchaseToken. A bad key, bad Base64, bad JSON or a
	 * signature that fails all give null.
	 */
	Purchase verifiedPurchase(String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(signedData.getBytes("UTF-8"));
			JSONObject o = new JSONObject(signedData);
			return sig.verify(Base64.decode(signature, Base64.DEFAULT)) ? new Purchase(o.getString("productId"), o.getString("purchaseToken")) : null;
		} catch (Exception e) {
			return null;
		}
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new AsyncTask<Void, Void, IabResult>() {
			Inventory inv = new Inventory();

			protected IabResult doInBackground(Void... params) {
				// A null mService or unequal data and signature lists throw here and end as
				// RESULT_ERROR. The listener still gets inv with whatever was added.
				try {
					Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
					List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					for (int i = 0; i < data.size(); i++) {
						Purchase p = verifiedPurchase(data.get(i), signatures.get(i));
						// Purchases that fail verification are left out silently; the overall
						// result stays the bundle's code.
						if (p != null) inv.put(p.getSku(), p);
					}
					// A bundle without RESPONSE_CODE yields 0 (OK) from getInt.
					return result(owned.getInt("RESPONSE_CODE"), "Inventory refresh");
				} catch (Exception e) {
					return result(RESULT_ERROR, "Inventory refresh: " + e);
				}
			}

			protected void onPostExecute(IabResult result) { listener.onQueryInventoryFinished(result, inv); }
		}.execute();
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
			int response = buy.getInt("RESPONSE_CODE");
			// A refused request reaches the listener directly; mRequestCode and mPurchaseListener
			// are left unchanged.
			if (response != 0) {
				listener.onIabPurchaseFinished(result(response, "Unable to buy item"), null);
				return;
			}
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The store's answer comes back through the calling activity's onActivityResult with
			// this requestCode. A bundle without BUY_INTENT throws, and that is reported as
			// RESULT_ERROR below.
			act.startIntentSenderForResult(((PendingIntent) buy.getParcelable("BUY_INTENT")).getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			listener.onIabPurchaseFinished(result(RESULT_ERROR, "Unable to buy item: " + e), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for other request codes, or before any flow was launched, so the caller
		// can handle them itself.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		// A cancelled or data-less result counts as 1 ("User Canceled"). A missing RESPONSE_CODE
		// extra counts as 0, for example RESULT_OK carrying only purchase data and signature.
		int response = resultCode != Activity.RESULT_OK || data == null ? 1 : data.getIntExtra("RESPONSE_CODE", 0);
		Purchase purchase = response != 0 ? null
				: verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
		// An OK response whose purchase fails verification is turned into RESULT_ERROR with a null
		// purchase.
		mPurchaseListener.onIabPurchaseFinished(result(response == 0 && purchase == null ? RESULT_ERROR : response, "Purchase"), purchase);
		return true;
	}

	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		new AsyncTask<Void, Void, List<IabResult>>() {
			protected List<IabResult> doInBackground(Void... params) {
				List<IabResult> results = new ArrayList<IabResult>();
				// One result per purchase, in list order; a failing call gives RESULT_ERROR for
				// that item only and the loop goes on.
				for (Purchase p : purchases) {
					int response = RESULT_ERROR;
					try {
						response = mService.consumePurchase(3, mContext.getPackageName(), p.getToken());
					} catch (Exception e) {
					}
					results.add(result(response, "Consume " + p.getSku()));
				}
				return results;
			}

			protected void onPostExecute(List<IabResult> results) { listener.onConsumeMultiFinished(purchases, results); }
		}.execute();
	}

	public static String getResponseDesc(int code) {
		// Codes outside 0 to 8 give "Error " plus the number, for example 9 gives "Error 9".
		return code >= 0 && code < RESPONSE_DESC.length ? RESPONSE_DESC[code] : "Error " + code;
	}
}
