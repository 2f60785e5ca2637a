/*
 * Plain record of launch parameters and their timestamp, converted to and from JSON under the
 * short keys p and time.
 */
package net.dravivan.cloud.sdk.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 起動時のパラメータとその日時です。
 */
public class EntBoot {

	public String params;
	public String time;

	public EntBoot(String params, String time) {
		this.params = params;
		this.time = time;
	}

	public static ArrayList<EntBoot> toEntities(JSONArray jsons) throws Exception {
		ArrayList<EntBoot> entities = new ArrayList<EntBoot>();
		for (int i = 0; i < jsons.length(); i++) {
			JSONObject json = jsons.getJSONObject(i);
			// getString throws on a missing key, so one incomplete element fails the whole
			// conversion through the declared exception.
			entities.add(new EntBoot(json.getString("p"), json.getString("time")));
		}
		return entities;
	}

	public static JSONArray toJsons(ArrayList<EntBoot> entities) throws Exception {
		JSONArray jsons = new JSONArray();
		for (EntBoot entity : entities) {
			// Writes the same keys toEntities reads, so the two methods round-trip a list.
			jsons.put(new JSONObject().put("p", entity.params).put("time", entity.time));
		}
		return jsons;
	}
}
