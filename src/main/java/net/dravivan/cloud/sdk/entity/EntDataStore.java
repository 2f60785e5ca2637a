/*
 * Plain record of one stored value, converted to and from JSON. toEntity fills each field with a
 * default when its key is missing, and toJsons writes the same keys except send_status.
 */
package net.dravivan.cloud.sdk.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * データストアの1件です。valTypeが"0"なら数値、それ以外は文字列です。
 */
public class EntDataStore {

	public String dataId;
	public String valType;
	public Integer intVal;
	public String textVal;
	public String storeTime;
	/** 0:受信済 1:未送信 2:送信済 3:送信失敗 */
	public String sendStatus;

	public static EntDataStore toEntity(JSONObject json) {
		EntDataStore entity = new EntDataStore();
		entity.dataId = json.optString("data_id");
		entity.valType = json.optString("val_type", "0");
		// optInt gives 0 for a missing or non-numeric int_val, so intVal is never null after
		// parsing.
		entity.intVal = json.optInt("int_val");
		entity.textVal = json.optString("text_val");
		entity.storeTime = json.optString("store_time");
		entity.sendStatus = json.optString("send_status", "0");
		return entity;
	}

	public static ArrayList<EntDataStore> toEntities(JSONArray jsons) throws Exception {
		ArrayList<EntDataStore> entities = new ArrayList<EntDataStore>();
		for (int i = 0; i < jsons.length(); i++) {
			entities.add(toEntity(jsons.getJSONObject(i)));
		}
		return entities;
	}

	public static JSONArray toJsons(ArrayList<EntDataStore> entities) throws Exception {
		JSONArray jsons = new JSONArray();
		for (EntDataStore entity : entities) {
			JSONObject json = new JSONObject();
			// send_status is not written, so an entity serialized here and read back by toEntity
			// gets status "0".
			json.put("data_id", entity.dataId);
			json.put("val_type", entity.valType);
			json.put("int_val", entity.intVal);
			json.put("text_val", entity.textVal);
			json.put("store_time", entity.storeTime);
			jsons.put(json);
		}
		return jsons;
	}
}
