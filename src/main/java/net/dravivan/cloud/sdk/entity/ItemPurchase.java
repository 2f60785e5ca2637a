/*
 * Reads an ordered item from JSON; a missing or empty product_id yields null, so callers must
 * check before use.
 */
package net.dravivan.cloud.sdk.entity;

import org.json.JSONObject;

/**
 * 購入画面から注文されたアイテムです。
 */
public class ItemPurchase {

	public String productId;

	/**
	 * product_idが無い場合はnullを返します。
	 */
	public static ItemPurchase toEntity(JSONObject json) {
		String productId = json.optString("product_id");
		if (productId.isEmpty()) {
			return null;
		}
		ItemPurchase item = new ItemPurchase();
		item.productId = productId;
		return item;
	}
}
