/*
 * Plain record of a cross-promotion app, converted to and from JSON. toEntity tolerates missing
 * keys, while toJsons writes all four fields back under the same names.
 */
package net.dravivan.cloud.sdk.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 特権画面のクロスプロモーション(相互送客)アプリです。
 * installStatusは 0:未インストール 1:インストール済 2:計上済 です。
 */
public class EntCrossPromotion {

	public String appId;
	public String pkg;
	public String redirectUrl;
	public String installStatus;

	public static EntCrossPromotion toEntity(JSONObject json) {
		EntCrossPromotion entity = new EntCrossPromotion();
		// optString yields an empty string for a missing key; an empty redirect_url makes
		// ComReward fall back to the market page.
		entity.appId = json.optString("app_id");
		entity.pkg = json.optString("pkg");
		entity.redirectUrl = json.optString("redirect_url");
		// A missing install_status counts as not installed.
		entity.installStatus = json.optString("install_status", "0");
		return entity;
	}

	public static ArrayList<EntCrossPromotion> toEntities(JSONArray jsons) throws Exception {
		ArrayList<EntCrossPromotion> entities = new ArrayList<EntCrossPromotion>();
		for (int i = 0; i < jsons.length(); i++) {
			entities.add(toEntity(jsons.getJSONObject(i)));
		}
		return entities;
	}

	public static JSONArray toJsons(List<EntCrossPromotion> entities) throws Exception {
		JSONArray jsons = new JSONArray();
		for (EntCrossPromotion entity : entities) {
			jsons.put(new JSONObject().put("app_id", entity.appId).put("pkg", entity.pkg)
					.put("redirect_url", entity.redirectUrl).put("install_status", entity.installStatus));
		}
		return jsons;
	}
}
