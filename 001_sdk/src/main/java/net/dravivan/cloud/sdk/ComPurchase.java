package net.dravivan.cloud.sdk;

import android.content.Context;
import android.content.Intent;

import com.google.android.billing.Purchase;

final class ComPurchase {

	interface OnAppCPurchaseListener {
		int addItemCount(Purchase purchase);

		int setItemCount(Purchase purchase);

		int getItemCount(Purchase purchase);

		void resultPurchase(boolean success, String purchases);

		void onStarted(boolean flg);
	}

	ComPurchase(OnAppCPurchaseListener listener) {
	}

	void purchase(String productId) {
	}

	boolean isPurchaseResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	void updateItemForReward(String itemId) {
	}

	String editItems(Context context, String itemsJson) {
		return null;
	}

	void dispose() {
	}
}
