// Stand-in for the Play Store's billing service v3, answering as a store where nothing is paid
package com.android.vending.billing;

import android.os.*;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {
	default int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	default Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 1); // user canceled
		return bundle;
	}

	default Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return bundle;
	}

	default int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return 8; // item not owned
	}

	class Stub extends Binder implements IInAppBillingService {
		public Stub() {
			attachInterface(this, "IInAppBillingService");
		}

		/**
		 * Only a local binder is cast; another binder gives null here, whereas the AIDL stub wraps
		 * it in a proxy.
		 */
		public static IInAppBillingService asInterface(IBinder binder) {
			return (IInAppBillingService) binder.queryLocalInterface("IInAppBillingService");
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
