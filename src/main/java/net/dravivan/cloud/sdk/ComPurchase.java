/*
 * Connects a purchase screen to BillingHelper and counts the resulting items through the listener.
 * The listener must be the Activity itself, since the constructor casts it for both the context
 * and the helper. Purchases start with purchase and come back through isPurchaseResult. Like
 * reward grants, they end in result, which asks the listener to add the item and reports a JSON
 * array of product ids and counts. editItems enriches the screen's item list with the same
 * listener counts plus local reward state.
 */
package net.dravivan.cloud.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.billing.BillingHelper;
import com.google.android.billing.Purchase;

import net.dravivan.cloud.sdk.entity.AppService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入画面の課金とアイテムの個数を扱います。
 */
final class ComPurchase {

	/** 課金フローのリクエストコード */
	private static final int REQUEST_CODE_BILLING = 5475;

	interface OnAppCPurchaseListener {
		int addItemCount(Purchase purchase);

		int setItemCount(Purchase purchase);

		int getItemCount(Purchase purchase);

		void resultPurchase(boolean success, String purchases);

		void onStarted(boolean flg);
	}

	private final OnAppCPurchaseListener mListener;
	private final Context mContext;
	private final BillingHelper mHelper;

	/**
	 * 課金の準備とアプリのライセンス(公開鍵)の確認が済んだかをonStartedで伝えます。
	 */
	ComPurchase(OnAppCPurchaseListener listener) {
		mListener = listener;
		mContext = ((Activity) listener).getApplicationContext();
		mHelper = new BillingHelper((Activity) listener);
		// onStarted runs before the constructor returns, so the listener cannot yet reach this
		// instance from inside that callback.
		listener.onStarted(mHelper.startSetup() && ComPreference.isPublicKey(mContext));
	}

	void purchase(String productId) {
		mHelper.launchPurchaseFlow(productId, REQUEST_CODE_BILLING);
	}

	/**
	 * 課金フローの結果を受け、ライセンス確認済みの購入だけを数えます。
	 */
	boolean isPurchaseResult(int requestCode, int resultCode, Intent data) {
		final Purchase purchase = mHelper.handleActivityResult(resultCode, data);
		// A purchase only counts when the helper returned one and ComPreference.isPublicKey also
		// holds.
		final boolean success = purchase != null && ComPreference.isPublicKey(mContext);
		result(success, purchase);
		return success;
	}

	/**
	 * リワードで得たアイテムを数えます。
	 */
	void updateItemForReward(String itemId) {
		// Counted as a success without billing or the key check.
		result(true, new Purchase(itemId));
	}

	/**
	 * 各アイテム(product_id)に所持数(count)とリワード取得済みか(reward)を加えて返します。
	 */
	String editItems(Context context, String itemsJson) {
		final ComDB db = new ComDB(context);
		try {
			final JSONArray items = new JSONArray(itemsJson);
			for (int i = 0; i < items.length(); i++) {
				final JSONObject item = items.getJSONObject(i);
				final String productId = item.getString("product_id");
				final AppService reward = db.findAppService(productId, "1");
				item.put("count", mListener.getItemCount(new Purchase(productId)));
				// reward is true only when a type "1" row exists for the product and its status is
				// "1"; a missing product_id throws and makes the whole method return null.
				item.put("reward", reward != null && reward.status.equals("1"));
			}
			return items.toString();
		} catch (JSONException e) {
			return null;
		}
	}

	void dispose() {
		mHelper.dispose();
	}

	/**
	 * 成功したアイテムを数え、処理中を解いて結果を画面へ渡します。
	 */
	private void result(boolean success, Purchase purchase) {
		final JSONArray purchases = new JSONArray();
		if (success) {
			try {
				purchases.put(new JSONObject().put("product_id", purchase.getProductId())
						.put("count", mListener.addItemCount(purchase)));
			} catch (JSONException e) {
				;// do nothing.
			}
		}
		// The static flag is cleared on failure as well as on success, before the listener hears
		// the result; the array is "[]" when nothing was counted.
		AppCPurchaseActivity.sActionFlg = false;
		mListener.resultPurchase(success, purchases.toString());
	}
}
