/*
 * Keeps the library's local state in one SQLite database: leader boards with score history and
 * active ids, messages, stored data values, CPI registrations and cached CPI lists, app services,
 * rewards and cross promotions. Every instance works through one shared connection, opened by the
 * first constructor and reopened only when closed or for another path. Most create methods
 * insert-or-replace, so an existing key loses its whole row, while update-based store methods
 * change nothing for a missing row. Several updates also match a value sent earlier, so a change
 * made meanwhile is not marked as sent.
 */
package net.dravivan.cloud.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.dravivan.cloud.sdk.entity.AppService;
import net.dravivan.cloud.sdk.entity.EntCrossPromotion;
import net.dravivan.cloud.sdk.entity.EntDataStore;
import net.dravivan.cloud.sdk.entity.EntLeaderBoard;
import net.dravivan.cloud.sdk.entity.EntMessage;
import net.dravivan.cloud.sdk.entity.RegistCPI;

import org.json.JSONObject;

/**
 * ライブラリのローカルDBです。全インスタンスで1つの接続を共有します。
 */
final class ComDB extends SQLiteOpenHelper {

	private static final String DB_NAME = "appc_cloud.db";
	private static final int DB_VERSION = 1;
	/**
	 * MINUTE is 60,000 ms and DAY is 86,400,000 ms.
	 */
	private static final long MINUTE = 60 * 1000L;
	private static final long DAY = 24 * 60 * MINUTE;

	/**
	 * _LOCK guards sDb so two threads constructing at once do not both open a connection.
	 */
	private static final Object _LOCK = new Object();
	private static SQLiteDatabase sDb;

	/**
	 * Fixed at construction; if sDb is later replaced, older instances keep the connection they
	 * took.
	 */
	private final SQLiteDatabase mDb;

	ComDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		synchronized (_LOCK) {
			String path = context.getDatabasePath(DB_NAME).getPath();
			// A new connection is opened only when none exists, it was closed, or it points at
			// another file; otherwise mDb shares the existing one. getWritableDatabase runs
			// onCreate when the file is new.
			if (sDb == null || !sDb.isOpen() || !path.equals(sDb.getPath())) {
				sDb = getWritableDatabase();
			}
			mDb = sDb;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Flags and statuses are stored as text codes such as "0" or "1", not as integers.
		db.execSQL("CREATE TABLE leader_board (lb_id INTEGER PRIMARY KEY, lb_name TEXT, lb_type TEXT, score INTEGER, score_sort TEXT, upd_flag TEXT, disp_flag TEXT)");
		db.execSQL("CREATE TABLE active_leader_board (lb_id INTEGER PRIMARY KEY)");
		db.execSQL("CREATE TABLE score_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, lb_id INTEGER, score INTEGER)");
		db.execSQL("CREATE TABLE message (msg_id INTEGER PRIMARY KEY, msg TEXT, skin_color TEXT, text_color TEXT, position INTEGER, disp_flag TEXT)");
		db.execSQL("CREATE TABLE data_store (data_id TEXT PRIMARY KEY, val_type TEXT, int_val INTEGER, text_val TEXT, store_time TEXT, send_status TEXT)");
		db.execSQL("CREATE TABLE regist_cpi (pkg TEXT PRIMARY KEY, params TEXT, status TEXT, regist_time INTEGER)");
		db.execSQL("CREATE TABLE cpi_list (m TEXT PRIMARY KEY, body TEXT, create_time INTEGER)");
		db.execSQL("CREATE TABLE app_service (service_id TEXT, type TEXT, status TEXT, PRIMARY KEY (service_id, type))");
		db.execSQL("CREATE TABLE reward (reward_id TEXT PRIMARY KEY, incentive_id TEXT, achieve_status TEXT)");
		db.execSQL("CREATE TABLE cross_promotion (pkg TEXT PRIMARY KEY, app_id TEXT, incentive_id TEXT, install_status TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Reads column 0 of every row as a string in cursor order; no rows give an empty list.
	 */
	private ArrayList<String> findStrings(String sql, String... args) {
		ArrayList<String> values = new ArrayList<String>();
		Cursor c = mDb.rawQuery(sql, args);
		while (c.moveToNext()) {
			values.add(c.getString(0));
		}
		c.close();
		return values;
	}

	/**
	 * Each value goes through Integer.valueOf, so the column must hold whole numbers.
	 */
	private ArrayList<Integer> findInts(String sql, String... args) {
		ArrayList<Integer> values = new ArrayList<Integer>();
		for (String value : findStrings(sql, args)) {
			values.add(Integer.valueOf(value));
		}
		return values;
	}

	private boolean exists(String sql, String... args) {
		return !findStrings(sql, args).isEmpty();
	}

	// ===========================================================
	// リーダーボード
	// ===========================================================

	private ContentValues toValues(EntLeaderBoard lBoard) {
		ContentValues values = new ContentValues();
		values.put("lb_id", lBoard.lb_id);
		values.put("lb_name", lBoard.lb_name);
		values.put("lb_type", lBoard.lb_type);
		values.put("score", lBoard.score);
		values.put("score_sort", lBoard.score_sort);
		values.put("upd_flag", lBoard.upd_flag);
		values.put("disp_flag", lBoard.disp_flag);
		return values;
	}

	/**
	 * A null where returns every row; rows always come ordered by lb_id.
	 */
	private ArrayList<EntLeaderBoard> findLBoards(String where, String... args) {
		ArrayList<EntLeaderBoard> lBoards = new ArrayList<EntLeaderBoard>();
		Cursor c = mDb.query("leader_board", null, where, args, null, null, "lb_id");
		while (c.moveToNext()) {
			EntLeaderBoard lBoard = new EntLeaderBoard();
			lBoard.lb_id = c.getInt(c.getColumnIndex("lb_id"));
			lBoard.lb_name = c.getString(c.getColumnIndex("lb_name"));
			lBoard.lb_type = c.getString(c.getColumnIndex("lb_type"));
			lBoard.score = c.getInt(c.getColumnIndex("score"));
			lBoard.score_sort = c.getString(c.getColumnIndex("score_sort"));
			lBoard.upd_flag = c.getString(c.getColumnIndex("upd_flag"));
			lBoard.disp_flag = c.getString(c.getColumnIndex("disp_flag"));
			lBoards.add(lBoard);
		}
		c.close();
		return lBoards;
	}

	void createLBoard(EntLeaderBoard lBoard) {
		// Insert-or-replace, so an existing lb_id is overwritten in full.
		mDb.insertWithOnConflict("leader_board", null, toValues(lBoard), SQLiteDatabase.CONFLICT_REPLACE);
	}

	void storeLBoard(EntLeaderBoard lBoard) {
		// Update only: with no row for lb_id nothing is written.
		mDb.update("leader_board", toValues(lBoard), "lb_id = ?", new String[] { String.valueOf(lBoard.lb_id) });
	}

	EntLeaderBoard findLBoard(int lbId) {
		ArrayList<EntLeaderBoard> lBoards = findLBoards("lb_id = ?", String.valueOf(lbId));
		// null when no board has this id.
		return lBoards.isEmpty() ? null : lBoards.get(0);
	}

	ArrayList<EntLeaderBoard> findLBoardAll() {
		return findLBoards(null);
	}

	ArrayList<Integer> findLeaderBoardDataIds() {
		return findInts("SELECT lb_id FROM leader_board ORDER BY lb_id");
	}

	void removeLeaderBoard(Integer lbId) {
		// The board's score history is deleted with it.
		mDb.delete("leader_board", "lb_id = ?", new String[] { String.valueOf(lbId) });
		mDb.delete("score_history", "lb_id = ?", new String[] { String.valueOf(lbId) });
	}

	void removeLeaderBoards() {
		mDb.delete("leader_board", null, null);
		mDb.delete("score_history", null, null);
	}

	/**
	 * スコアが送信した値のままの場合のみ更新フラグを下ろします。
	 */
	void storeLBoardByUpdFlagOff(int lbId, int score) {
		ContentValues values = new ContentValues();
		values.put("upd_flag", "0");
		// Matching on score means a score stored after the send keeps its flag; with 1200 sent and
		// then 1300 stored, no row matches and upd_flag stays as it was.
		mDb.update("leader_board", values, "lb_id = ? AND score = ?", new String[] { String.valueOf(lbId), String.valueOf(score) });
	}

	void createActiveLeaderBoard(Integer lbId) {
		ContentValues values = new ContentValues();
		values.put("lb_id", lbId);
		// CONFLICT_IGNORE makes adding an id already present a no-op.
		mDb.insertWithOnConflict("active_leader_board", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	boolean isActiveLeaderBoardByLbId(Integer lbId) {
		return exists("SELECT lb_id FROM active_leader_board WHERE lb_id = ?", String.valueOf(lbId));
	}

	void removeActiveLeaderBoards() {
		mDb.delete("active_leader_board", null, null);
	}

	ArrayList<Integer> findActiveLeaderBoardsAll() {
		return findInts("SELECT lb_id FROM active_leader_board ORDER BY lb_id");
	}

	void createScoreHistory(int lbId, int score) {
		ContentValues values = new ContentValues();
		values.put("lb_id", lbId);
		values.put("score", score);
		// Each call adds a row, even for a repeated score; _id records insertion order.
		mDb.insert("score_history", null, values);
	}

	/**
	 * スコア履歴を良い順に返します。score_sortが"1"なら小さい順、それ以外は大きい順です。
	 */
	ArrayList<Integer> findScoreHistorys(int lbId, String scoreSort) {
		String order = "1".equals(scoreSort) ? "ASC" : "DESC";
		// Ties keep insertion order through _id; scores 50, 30, 70 give 30, 50, 70 for "1" and 70,
		// 50, 30 otherwise. scoreSort is only compared and never placed in the SQL.
		return findInts("SELECT score FROM score_history WHERE lb_id = ? ORDER BY score " + order + ", _id",
				String.valueOf(lbId));
	}

	/**
	 * 指定スコア以上の履歴を削除します。
	 */
	void removeScoreHistorysByUpperScore(Integer lbId, Integer score) {
		// Inclusive: a history score equal to score is deleted too.
		mDb.delete("score_history", "lb_id = ? AND score >= ?", new String[] { String.valueOf(lbId), String.valueOf(score) });
	}

	/**
	 * 指定スコア以下の履歴を削除します。
	 */
	void removeScoreHistorysByLowerScore(Integer lbId, Integer score) {
		// Also inclusive: a history score equal to score is deleted.
		mDb.delete("score_history", "lb_id = ? AND score <= ?", new String[] { String.valueOf(lbId), String.valueOf(score) });
	}

	// ===========================================================
	// メッセージ
	// ===========================================================

	EntMessage getMessage(int msgId) {
		EntMessage message = null;
		// Columns are read by position in this SELECT order; null is returned when msgId has no
		// row.
		Cursor c = mDb.rawQuery("SELECT msg, skin_color, text_color, position, disp_flag FROM message WHERE msg_id = ?",
				new String[] { String.valueOf(msgId) });
		if (c.moveToNext()) {
			message = new EntMessage(msgId, c.getString(0), c.getString(1), c.getString(2), c.getInt(3), c.getString(4));
		}
		c.close();
		return message;
	}

	void createMessage(EntMessage message) {
		ContentValues values = new ContentValues();
		values.put("msg_id", message.msgId);
		values.put("msg", message.msg);
		values.put("skin_color", message.skinColor);
		values.put("text_color", message.textColor);
		values.put("position", message.position);
		values.put("disp_flag", message.dispFlag);
		// Replacing by msg_id makes storeMessage the same write as createMessage.
		mDb.insertWithOnConflict("message", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	void storeMessage(EntMessage message) {
		createMessage(message);
	}

	// ===========================================================
	// データストア
	// ===========================================================

	private ArrayList<EntDataStore> findDataStores(String where, String... args) {
		ArrayList<EntDataStore> dataStores = new ArrayList<EntDataStore>();
		// A null where returns every row; rows always come ordered by data_id.
		Cursor c = mDb.query("data_store", null, where, args, null, null, "data_id");
		while (c.moveToNext()) {
			EntDataStore dataStore = new EntDataStore();
			dataStore.dataId = c.getString(c.getColumnIndex("data_id"));
			dataStore.valType = c.getString(c.getColumnIndex("val_type"));
			dataStore.intVal = c.getInt(c.getColumnIndex("int_val"));
			dataStore.textVal = c.getString(c.getColumnIndex("text_val"));
			dataStore.storeTime = c.getString(c.getColumnIndex("store_time"));
			dataStore.sendStatus = c.getString(c.getColumnIndex("send_status"));
			dataStores.add(dataStore);
		}
		c.close();
		return dataStores;
	}

	void createDataStore(EntDataStore dataStore) {
		ContentValues values = new ContentValues();
		values.put("data_id", dataStore.dataId);
		values.put("val_type", dataStore.valType);
		values.put("int_val", dataStore.intVal);
		values.put("text_val", dataStore.textVal);
		values.put("store_time", dataStore.storeTime);
		values.put("send_status", dataStore.sendStatus);
		// Replacing by data_id makes storeDataStore the same write as createDataStore.
		mDb.insertWithOnConflict("data_store", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	void storeDataStore(EntDataStore dataStore) {
		createDataStore(dataStore);
	}

	/**
	 * 変更日時が送信した値のままの場合のみ送信ステータスを更新します。
	 */
	void storeDataStoreBySendStatus(String dataId, String storeTime, String sendStatus) {
		ContentValues values = new ContentValues();
		values.put("send_status", sendStatus);
		// Matching on store_time means a value changed after the send keeps its status; only the
		// version that was sent gets the new status.
		mDb.update("data_store", values, "data_id = ? AND store_time = ?", new String[] { dataId, storeTime });
	}

	EntDataStore findDataStoreByDataId(String dataId) {
		ArrayList<EntDataStore> dataStores = findDataStores("data_id = ?", dataId);
		return dataStores.isEmpty() ? null : dataStores.get(0);
	}

	ArrayList<EntDataStore> findDataStoreAll() {
		return findDataStores(null);
	}

	ArrayList<EntDataStore> findDataStoreBySendStatus(String sendStatus) {
		return findDataStores("send_status = ?", sendStatus);
	}

	ArrayList<String> findDataStoreDistinctDataIds() {
		return findStrings("SELECT DISTINCT data_id FROM data_store ORDER BY data_id");
	}

	/**
	 * 最も新しい更新日時を返します。無い場合は空文字です。
	 */
	String getDataStoreByLatestStoreTime() {
		ArrayList<String> times = findStrings("SELECT MAX(store_time) FROM data_store");
		// MAX over an empty table yields one row holding null, hence the null check. store_time is
		// TEXT, so MAX compares the times as text.
		return times.isEmpty() || times.get(0) == null ? "" : times.get(0);
	}

	void removeDataStore(String dataId) {
		mDb.delete("data_store", "data_id = ?", new String[] { dataId });
	}

	void removeDataStores() {
		mDb.delete("data_store", null, null);
	}

	// ===========================================================
	// CPI
	// ===========================================================

	/**
	 * 未計測("1")のCPIを登録します。
	 */
	void createRegistCPI(String pkg, HashMap<String, String> params) {
		ContentValues values = new ContentValues();
		values.put("pkg", pkg);
		// The params map is stored as a JSON object string and parsed back by findRegistCPI.
		values.put("params", new JSONObject(params).toString());
		values.put("status", "1");
		values.put("regist_time", System.currentTimeMillis());
		// Replacing by pkg resets status to "1" and regist_time to now when a package is
		// registered again.
		mDb.insertWithOnConflict("regist_cpi", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	RegistCPI findRegistCPI(String pkg) {
		RegistCPI cpi = null;
		Cursor c = mDb.rawQuery("SELECT params, status, regist_time FROM regist_cpi WHERE pkg = ?", new String[] { pkg });
		if (c.moveToNext()) {
			cpi = new RegistCPI();
			cpi.pkg = pkg;
			cpi.params = new HashMap<String, String>();
			try {
				// A parse failure leaves params with whatever entries were read before it,
				// possibly none; status and time are still read.
				JSONObject json = new JSONObject(c.getString(0));
				for (Iterator<String> keys = json.keys(); keys.hasNext();) {
					String key = keys.next();
					cpi.params.put(key, json.getString(key));
				}
			} catch (Exception e) {
			}
			cpi.status = c.getString(1);
			// regist_time is stored as epoch milliseconds and returned here in string form.
			cpi.registTime = c.getString(2);
		}
		c.close();
		return cpi;
	}

	boolean isRegistCPI(String pkg) {
		return exists("SELECT pkg FROM regist_cpi WHERE pkg = ?", pkg);
	}

	/**
	 * 1日より前に登録したCPIを削除します。
	 */
	void removeRegistCPI() {
		// Rows registered more than 86,400,000 ms before now are deleted; one registered exactly a
		// day ago stays.
		mDb.delete("regist_cpi", "regist_time < ?", new String[] { String.valueOf(System.currentTimeMillis() - DAY) });
	}

	void removeRegistCPIByPkgName(String pkg) {
		mDb.delete("regist_cpi", "pkg = ?", new String[] { pkg });
	}

	private String findCPIListSince(String m, long since) {
		// A null m is looked up as "", matching how createCPIList stores it, so null and "" share
		// one cached list.
		ArrayList<String> bodies = findStrings("SELECT body FROM cpi_list WHERE m = ? AND create_time >= ?",
				m == null ? "" : m, String.valueOf(since));
		// null when the list is missing or was saved before since.
		return bodies.isEmpty() ? null : bodies.get(0);
	}

	/**
	 * 指定分以内に保存したリストを返します。無い場合はnullです。
	 */
	String findCPIList(String m, int minutes) {
		// minutes is widened to long in the product; 30 looks back 1,800,000 ms.
		return findCPIListSince(m, System.currentTimeMillis() - minutes * MINUTE);
	}

	/**
	 * 1日以内に保存したリストを返します。無い場合はnullです。
	 */
	String findCPIListOneDay(String m) {
		return findCPIListSince(m, System.currentTimeMillis() - DAY);
	}

	void createCPIList(String m, String body) {
		ContentValues values = new ContentValues();
		values.put("m", m == null ? "" : m);
		values.put("body", body);
		values.put("create_time", System.currentTimeMillis());
		// One cached body per m: saving again replaces the body and resets create_time.
		mDb.insertWithOnConflict("cpi_list", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	// ===========================================================
	// 特権サービス
	// ===========================================================

	AppService findAppService(String serviceId, String type) {
		// service_id and type together form the key, so one service id holds a status per type;
		// null when the pair has no row.
		ArrayList<String> statuses = findStrings("SELECT status FROM app_service WHERE service_id = ? AND type = ?",
				serviceId, type);
		return statuses.isEmpty() ? null : new AppService(serviceId, type, statuses.get(0));
	}

	void createAppService(AppService appService) {
		ContentValues values = new ContentValues();
		values.put("service_id", appService.serviceId);
		values.put("type", appService.type);
		values.put("status", appService.status);
		mDb.insertWithOnConflict("app_service", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	void storeAppService(AppService appService) {
		createAppService(appService);
	}

	// ===========================================================
	// リワード (achieve_status 0:未達成 1:達成 2:反映済)
	// ===========================================================

	void createReward(String incentiveId, String rewardId) {
		ContentValues values = new ContentValues();
		values.put("reward_id", rewardId);
		values.put("incentive_id", incentiveId);
		values.put("achieve_status", "0");
		// Replacing by reward_id sets achieve_status back to "0" when a reward is created again.
		mDb.insertWithOnConflict("reward", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	boolean isReward(String rewardId) {
		return exists("SELECT reward_id FROM reward WHERE reward_id = ?", rewardId);
	}

	void storeReward(String rewardId, String achieveStatus) {
		ContentValues values = new ContentValues();
		values.put("achieve_status", achieveStatus);
		// Update only; an unknown reward_id changes nothing.
		mDb.update("reward", values, "reward_id = ?", new String[] { rewardId });
	}

	ArrayList<String> findRewardByIncentiveIdAchieveStatus(String incentiveId, String achieveStatus) {
		// A null incentiveId is looked up as the empty string.
		return findStrings("SELECT reward_id FROM reward WHERE incentive_id = ? AND achieve_status = ?",
				incentiveId == null ? "" : incentiveId, achieveStatus);
	}

	void clearReward() {
		mDb.delete("reward", null, null);
	}

	// ===========================================================
	// クロスプロモーション (install_status 0:未インストール 1:インストール済 2:計上済)
	// ===========================================================

	void createCrossPromotion(String incentiveId, EntCrossPromotion crossPromotion) {
		ContentValues values = new ContentValues();
		values.put("pkg", crossPromotion.pkg);
		values.put("app_id", crossPromotion.appId);
		values.put("incentive_id", incentiveId);
		values.put("install_status", crossPromotion.installStatus);
		// Replacing by pkg overwrites app id, incentive id and status when a package is added
		// again.
		mDb.insertWithOnConflict("cross_promotion", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private ArrayList<EntCrossPromotion> findCrossPromotions(String where, String... args) {
		ArrayList<EntCrossPromotion> crossPromotions = new ArrayList<EntCrossPromotion>();
		// incentive_id is not read back; rows come ordered by pkg.
		Cursor c = mDb.query("cross_promotion", new String[] { "pkg", "app_id", "install_status" }, where, args, null, null, "pkg");
		while (c.moveToNext()) {
			EntCrossPromotion crossPromotion = new EntCrossPromotion();
			crossPromotion.pkg = c.getString(0);
			crossPromotion.appId = c.getString(1);
			crossPromotion.installStatus = c.getString(2);
			crossPromotions.add(crossPromotion);
		}
		c.close();
		return crossPromotions;
	}

	ArrayList<EntCrossPromotion> findCrossPromotionByInstallStatus(String installStatus) {
		return findCrossPromotions("install_status = ?", installStatus);
	}

	EntCrossPromotion findCrossPromotionByPkgName(String pkg) {
		ArrayList<EntCrossPromotion> crossPromotions = findCrossPromotions("pkg = ?", pkg);
		return crossPromotions.isEmpty() ? null : crossPromotions.get(0);
	}

	boolean isCrossPromotionByPkgNameInstallStatus(String pkg, String installStatus) {
		return !findCrossPromotions("pkg = ? AND install_status = ?", pkg, installStatus).isEmpty();
	}

	void storeCrossPromotionByPkgName(String pkg, String installStatus) {
		ContentValues values = new ContentValues();
		values.put("install_status", installStatus);
		// Update only; an unknown pkg changes nothing.
		mDb.update("cross_promotion", values, "pkg = ?", new String[] { pkg });
	}

	void clearCrossPromotion() {
		mDb.delete("cross_promotion", null, null);
	}
}
