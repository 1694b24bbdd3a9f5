/*
 * Holds one verified purchase's SKU and token; the token is what consumption sends.
 */
package com.bt.lib;

public class Purchase {
	String mSku;
	String mToken;

	public Purchase(String sku, String token) {
		mSku = sku;
		mToken = token;
	}
	public String getSku() { return mSku; }
	public String getToken() { return mToken; }
}
