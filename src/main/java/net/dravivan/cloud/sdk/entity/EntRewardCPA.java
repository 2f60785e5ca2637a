/*
 * Reads one CPA reward from JSON; reward_id and redirect_url become empty strings when absent,
 * never null.
 */
package net.dravivan.cloud.sdk.entity;

import org.json.JSONObject;

/**
 * 特権画面のリワード(CPA)です。クリックでredirectUrlを開きます。
 */
public class EntRewardCPA {

	public String rewardId;
	public String redirectUrl;

	public static EntRewardCPA toEntity(JSONObject json) {
		EntRewardCPA entity = new EntRewardCPA();
		entity.rewardId = json.optString("reward_id");
		entity.redirectUrl = json.optString("redirect_url");
		return entity;
	}
}
