/*
 * Converts the other-app list between JSON arrays and EntOtherApp objects, using app_id, pkg and
 * install_status in both directions so that a written list reads back unchanged.
 */
package net.dravivan.cloud.sdk.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 特権画面のその他のアプリです。installStatusは 0:未インストール 1:インストール済 です。
 */
public class EntOtherApp {

	public String appId;
	public String pkg;
	public String installStatus;

	public static ArrayList<EntOtherApp> toEntities(JSONArray jsons) throws Exception {
		ArrayList<EntOtherApp> entities = new ArrayList<EntOtherApp>();
		for (int i = 0; i < jsons.length(); i++) {
			JSONObject json = jsons.getJSONObject(i);
			EntOtherApp entity = new EntOtherApp();
			entity.appId = json.optString("app_id");
			entity.pkg = json.optString("pkg");
			// A missing install_status counts as "0", not installed.
			entity.installStatus = json.optString("install_status", "0");
			entities.add(entity);
		}
		return entities;
	}

	public static JSONArray toJsons(ArrayList<EntOtherApp> entities) throws Exception {
		JSONArray jsons = new JSONArray();
		for (EntOtherApp entity : entities) {
			// A null field leaves its key out, because org.json's put removes a key given null;
			// reading the array back then gives an empty string, or "0" for install_status.
			jsons.put(new JSONObject().put("app_id", entity.appId).put("pkg", entity.pkg)
					.put("install_status", entity.installStatus));
		}
		return jsons;
	}
}
