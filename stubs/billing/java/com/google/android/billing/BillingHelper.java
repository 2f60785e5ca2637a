/*
 * startSetup() is true only until dispose() drops the Activity; launchPurchaseFlow ignores
 * productId and answers through that Activity's pending result.
 */
package com.google.android.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

/**
 * Stand-in for the billing service's client (billing is a store service, not rebuilt here).
 * It answers unpaid: no store is reached, every purchase flow ends cancelled and nothing is
 * bought. A purchase comes only in a result Intent that a test makes itself ("product_id").
 */
public class BillingHelper {

	private Activity mActivity;

	public BillingHelper(Activity activity) {
		mActivity = activity;
	}

	/** Billing is available here, with nothing owned. */
	public boolean startSetup() {
		return mActivity != null;
	}

	/** Ends the flow at once, unpaid, with the Activity's result for requestCode. */
	public void launchPurchaseFlow(String productId, int requestCode) {
		try {
			mActivity.createPendingResult(requestCode, new Intent(),
					PendingIntent.FLAG_ONE_SHOT).send(Activity.RESULT_CANCELED);
		} catch (PendingIntent.CanceledException e) {
			// the Activity is gone
		}
	}

	/** The bought purchase in a flow's result, or null. */
	public Purchase handleActivityResult(int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("product_id") == null) {
			return null;
		}
		return new Purchase(data.getStringExtra("product_id"));
	}

	public void dispose() {
		mActivity = null;
	}
}
