/*
 * Converts CPI reward apps between JSON and EntRewardCPI objects; toEntities reuses toEntity for
 * each element, and toJsons writes the same five keys back so a round trip keeps the values.
 */
package net.dravivan.cloud.sdk.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 特権画面のリワード(CPI)アプリです。installStatusは 0:未インストール 1:インストール済 2:計上済 です。
 */
public class EntRewardCPI {

	public String rewardId;
	public String adAppsId;
	public String pkg;
	public String redirectUrl;
	public String installStatus;

	public static EntRewardCPI toEntity(JSONObject json) {
		EntRewardCPI entity = new EntRewardCPI();
		entity.rewardId = json.optString("reward_id");
		entity.adAppsId = json.optString("ad_apps_id");
		entity.pkg = json.optString("pkg");
		entity.redirectUrl = json.optString("redirect_url");
		// A missing install_status defaults to "0", not installed; the other four keys become
		// empty strings.
		entity.installStatus = json.optString("install_status", "0");
		return entity;
	}

	public static ArrayList<EntRewardCPI> toEntities(JSONArray jsons) throws Exception {
		ArrayList<EntRewardCPI> entities = new ArrayList<EntRewardCPI>();
		for (int i = 0; i < jsons.length(); i++) {
			// getJSONObject throws when an element is not an object, so the whole list fails
			// rather than skipping that element.
			entities.add(toEntity(jsons.getJSONObject(i)));
		}
		return entities;
	}

	public static JSONArray toJsons(ArrayList<EntRewardCPI> entities) throws Exception {
		JSONArray jsons = new JSONArray();
		for (EntRewardCPI entity : entities) {
			jsons.put(new JSONObject().put("reward_id", entity.rewardId).put("ad_apps_id", entity.adAppsId)
					.put("pkg", entity.pkg).put("redirect_url", entity.redirectUrl)
					.put("install_status", entity.installStatus));
		}
		return jsons;
	}
}
