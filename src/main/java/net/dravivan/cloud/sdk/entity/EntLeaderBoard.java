/*
 * Builds one EntLeaderBoard per element of a server JSON array, in array order; callers then read
 * and write the public fields directly.
 */
package net.dravivan.cloud.sdk.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * リーダーボードの1件です。lb_typeが"0"ならベストスコア、それ以外は累計です。
 * score_sortが"0"なら大きいほど、"1"なら小さいほど良いスコアです。
 */
public class EntLeaderBoard {

	public int lb_id;
	public String lb_name;
	public String lb_type;
	public int score;
	public String score_sort;
	public String upd_flag;
	public String disp_flag;

	public static ArrayList<EntLeaderBoard> toEntities(JSONArray jsons) throws Exception {
		ArrayList<EntLeaderBoard> entities = new ArrayList<EntLeaderBoard>();
		for (int i = 0; i < jsons.length(); i++) {
			JSONObject json = jsons.getJSONObject(i);
			EntLeaderBoard entity = new EntLeaderBoard();
			// lb_id is the only required key, because getInt throws when it is missing or not a
			// number, which aborts the whole list; the other keys fall back to an empty string, 0
			// or "0".
			entity.lb_id = json.getInt("lb_id");
			entity.lb_name = json.optString("lb_name");
			entity.lb_type = json.optString("lb_type", "0");
			entity.score = json.optInt("score");
			entity.score_sort = json.optString("score_sort", "0");
			entity.upd_flag = json.optString("upd_flag", "0");
			entity.disp_flag = json.optString("disp_flag", "0");
			entities.add(entity);
		}
		return entities;
	}
}
