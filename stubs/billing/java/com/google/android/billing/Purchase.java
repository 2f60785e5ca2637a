/*
 * Carries only the product id.
 */
package com.google.android.billing;

/**
 * Stand-in for the billing library's purchase record (billing is a store service, not rebuilt here).
 */
public class Purchase {

	private final String mProductId;

	public Purchase(String productId) {
		mProductId = productId;
	}

	public String getProductId() {
		return mProductId;
	}
}
