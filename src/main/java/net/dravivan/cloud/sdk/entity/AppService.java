/*
 * Plain record of one service or item row; ComPurchase.editItems reads status to mark an item's
 * reward as granted.
 */
package net.dravivan.cloud.sdk.entity;

/**
 * 特権サービス(type "0")とアイテム(type "1")の有効状態です。
 */
public class AppService {

	public String serviceId;
	public String type;
	/** "1"で有効 */
	public String status;

	public AppService(String serviceId, String type, String status) {
		this.serviceId = serviceId;
		this.type = type;
		this.status = status;
	}
}
