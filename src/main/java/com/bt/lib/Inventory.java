/*
 * getPurchase returns null for a SKU not in the map.
 */
package com.bt.lib;

import java.util.HashMap;

// The purchases owned, by SKU
public class Inventory extends HashMap<String, Purchase> {
	public Purchase getPurchase(String sku) { return get(sku); }
}
