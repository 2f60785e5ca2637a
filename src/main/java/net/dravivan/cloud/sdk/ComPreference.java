/*
 * Central store for SDK settings. Small values live in one private SharedPreferences file per
 * package, and read-only data comes from manifest metadata and package info. Every stored value
 * passes through getPrefs and setPrefs as a string, so numbers and flags are converted on the way
 * in and out. Each getter supplies its own default when the key is absent or the read fails.
 * Writes share one class-level lock and are committed synchronously. Push parameters are kept as
 * one JSON array string that addPushParam reads, extends and writes back.
 */
package net.dravivan.cloud.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import net.dravivan.cloud.sdk.entity.EntBoot;

import org.json.JSONArray;

/**
 * <p>
 * プリファレンス・マニフェストのデータを一元管理します。
 * </p>
 */
final class ComPreference {

	/**
	 * The file name is this prefix plus the package name, for example
	 * "APPC_CPISDK_INF_X1_com.example.app", so each host app has its own file.
	 */
	private static final String PREFS_FILE_NAME_PREFIX = "APPC_CPISDK_INF_X1_";
	private static final String PREFS_NAME_PERMISSION = "log_permission";
	private static final String PREFS_NAME_GID = "gid";
	private static final String PREFS_NAME_PLAY_COUNT = "play_count";
	private static final String PREFS_NAME_CLICK_DATE = "click_date";
	private static final String PREFS_NAME_PLAYER_ID = "player_id";
	private static final String PREFS_NAME_NICKNAME = "nickname";
	private static final String PREFS_NAME_ACCOUNT_ID = "account_id";
	private static final String PREFS_NAME_MEDIA_ID = "media_id";
	private static final String PREFS_NAME_MEDIA_APPS_ID = "media_apps_id";
	private static final String PREFS_NAME_APP_VERSION = "app_version";
	private static final String PREFS_NAME_GCM_ICON_ID = "gcm_icon";
	private static final String PREFS_NAME_GCM_ACTIVITY = "gcm_activity";
	private static final String PREFS_NAME_GCM_STATUS = "gcm_status";
	private static final String PREFS_NAME_PUBLIC_KEY_STATE = "public_key_state";
	private static final String PREFS_NAME_MODEL = "model";
	private static final String PREFS_NAME_MSG_DISP_TYPE = "msg_disp_type";
	private static final String PREFS_NAME_CUTIN_TYPE = "cutin_type";
	private static final String PREFS_NAME_NOTIF_ID = "notif_id";
	private static final String PREFS_NAME_PUSH_PARAM = "push_param";

	/**
	 * A meta-data key read from the application manifest, not from preferences.
	 */
	private static final String MANIFEST_MEDIA_KEY_NAME = "appc_media_key";

	/**
	 * Holds the local time of the last permission change, written by setPermissionOn and
	 * setPermissionOff as "yyyy-MM-dd HH:mm:ss" in the default time zone.
	 */
	private static final String PREFS_NAME_UPDATETIME = "update_datetime";

	/**
	 * ロケール取得
	 */
	static String getLocale(Context con) {
		// con is unused; the result is the JVM default locale, for example "ja_JP".
		return Locale.getDefault().toString();
	}

	/**
	 * Prefs保存から許諾状態を取得
	 * @param con
	 * @return
	 */
	static String getPermission(Context con) {
		return getPrefs(con, PREFS_NAME_PERMISSION, "");
	}

	/**
	 * Prefs保存に許諾状態をセット
	 * @param con
	 */
	@SuppressLint("SimpleDateFormat")
	static void setPermissionOn(Context con) {
		// The flag is written before the timestamp. The two writes are separate commits, not one
		// atomic update.
		setPrefs(con, PREFS_NAME_PERMISSION, "1");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.format(new java.util.Date());
		setPrefs(con, PREFS_NAME_UPDATETIME, sdf.format(new java.util.Date()));
	}

	/**
	 * Prefs保存に許諾解除をセット
	 * @param con
	 */
	@SuppressLint("SimpleDateFormat")
	static void setPermissionOff(Context con) {
		setPrefs(con, PREFS_NAME_PERMISSION, "0");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.format(new java.util.Date());
		setPrefs(con, PREFS_NAME_UPDATETIME, sdf.format(new java.util.Date()));
	}

	/**
	 * Prefs保存から許諾状態を取得(1:許諾 or 1以外:非許諾)
	 * @param con
	 * @return
	 */
	static boolean isPermission(Context con) {
		String perm = null;
		perm = getPermission(con);
		// Only the exact string "1" counts as granted; absent, "", "0" or any other value gives
		// false.
		if (TextUtils.isEmpty(perm) || !perm.equals("1")) {
			return false;
		}
		return true;
	}

	/**
	 * 公開鍵の状態を取得.
	 * @param con
	 * @return
	 */
	static boolean isPublicKey(Context con) {
		// The "0" default means false until a state of "1" has been stored.
		String state = getPrefs(con, PREFS_NAME_PUBLIC_KEY_STATE, "0");
		return state.equals("1");
	}

	/**
	 * 公開鍵の状態を変更
	 * @param con
	 * @param state
	 */
	static void setPublicKeyState(Context con, String state) {
		setPrefs(con, PREFS_NAME_PUBLIC_KEY_STATE, state);
	}

	/**
	 * gid取得
	 * @param con
	 * @return
	 */
	static String getGid(Context con) {
		// A null default lets callers see that no gid exists. createHttpParamList turns that null
		// into "", and addPermissionHttpParams sends it as is.
		return getPrefs(con, PREFS_NAME_GID, null);
	}

	/**
	 * gid保存
	 * @param con
	 * @param gid
	 */
	static void setGid(Context con, String gid) {
		setPrefs(con, PREFS_NAME_GID, gid);
	}

	/**
	 * アプリバージョン番号取得
	 * @param con
	 * @return
	 */
	static String getAppVersion(Context con) {
		return getPrefs(con, PREFS_NAME_APP_VERSION, "");
	}

	/**
	 * アプリバージョン番号保存
	 * @param con
	 * @param app_version
	 */
	static void setAppVersion(Context con, String app_version) {
		setPrefs(con, PREFS_NAME_APP_VERSION, app_version);
	}

	static String getGCMStatus(Context con) {
		return getPrefs(con, PREFS_NAME_GCM_STATUS, "0");
	}

	static void setGCMStatus(Context con, String status) {
		// A null or empty status is ignored, so the previously stored value stays.
		if (!TextUtils.isEmpty(status)) {
			setPrefs(con, PREFS_NAME_GCM_STATUS, status);
		}
	}

	static String getGCMActivity(Context con) {
		return getPrefs(con, PREFS_NAME_GCM_ACTIVITY, null);
	}

	static void setGCMActivity(Context con, String act) {
		// A null or empty activity name is ignored and the previous value is kept.
		if (!TextUtils.isEmpty(act)) {
			setPrefs(con, PREFS_NAME_GCM_ACTIVITY, act);
		}
	}

	static void setGCMIconId(Context con, int id) {
		setPrefs(con, PREFS_NAME_GCM_ICON_ID, String.valueOf(id));
	}

	static int getGCMIconId(Context con) {
		// Only setGCMIconId writes this key, and it stores String.valueOf(int), so the parse sees
		// a number; when the key is unset the "0" default gives 0.
		return Integer.parseInt(getPrefs(con, PREFS_NAME_GCM_ICON_ID, "0"));
	}

	static String getModel(Context con) {
		return getPrefs(con, PREFS_NAME_MODEL, "");
	}

	static void setModel(Context con, String model) {
		setPrefs(con, PREFS_NAME_MODEL, model);
	}

	/**
	 * 再生回数取得
	 * @param con
	 * @return
	 */
	static int getPlayCount(Context con) {
		// When nothing is stored, playCount is null. parseInt then throws, and the catch returns
		// 0. A non-numeric stored value also gives 0.
		String playCount = getPrefs(con, PREFS_NAME_PLAY_COUNT, null);
		try {
			return Integer.parseInt(playCount);
		} catch(Exception e) {
			return 0;
		}
	}

	/**
	 * 再生回数保存
	 * @param con
	 * @param playCount
	 */
	static void setPlayCount(Context con, int playCount) {
		setPrefs(con, PREFS_NAME_PLAY_COUNT, String.valueOf(playCount));
	}

	/**
	 * インフォメーションクリック日取得
	 * @param con
	 * @return
	 */
	static String getClickDate(Context con) {
		return getPrefs(con, PREFS_NAME_CLICK_DATE, null);
	}

	/**
	 * クリック日保存
	 * @param con
	 * @param clickDate
	 */
	static void setClickDate(Context con, String clickDate) {
		setPrefs(con, PREFS_NAME_CLICK_DATE, clickDate);
	}

	/**
	 * gid削除
	 * @param con
	 */
	static void removeGid(Context con) {
		// Android's Editor treats putString with null as removing the key, so getGid returns null
		// afterwards.
		setPrefs(con, PREFS_NAME_GID, null);
	}


	/**
	 * Prefs保存からアカウントid取得
	 * @param con
	 * @return
	 */
	static String getAccountId(Context con) {
		return getPrefs(con, PREFS_NAME_ACCOUNT_ID, "");
	}

	/**
	 * Prefs保存にアカウントid保存
	 * @param con
	 * @param account_id
	 */
	static void setAccountId(Context con, String account_id) {
		setPrefs(con, PREFS_NAME_ACCOUNT_ID, account_id);
	}

	/**
	 * Prefs保存からメディアid取得
	 * @param con
	 * @return
	 */
	static String getMediaId(Context con) {
		return getPrefs(con, PREFS_NAME_MEDIA_ID, "");
	}

	/**
	 * Prefs保存にメディアid保存
	 * @param con
	 * @param media_id
	 */
	static void setMediaId(Context con, String media_id) {
		setPrefs(con, PREFS_NAME_MEDIA_ID, media_id);
	}

	/**
	 * Prefs保存からメディアアプリケーションid取得
	 * @param con
	 * @return
	 */
	static String getMediaAppsId(Context con) {
		return getPrefs(con, PREFS_NAME_MEDIA_APPS_ID, "");
	}

	/**
	 * Prefs保存にメディアアプリケーションid保存
	 * @param con
	 * @param media_apps_id
	 */
	static void setMediaAppsId(Context con, String media_apps_id) {
		setPrefs(con, PREFS_NAME_MEDIA_APPS_ID, media_apps_id);
	}

	/**
	 * Prefs保存からプレイヤーid取得
	 * @param con
	 * @return
	 */
	static String getUserId(Context con) {
		return getPrefs(con, PREFS_NAME_PLAYER_ID, "");
	}

	/**
	 * Prefs保存にプレイヤーid保存
	 * @param con
	 * @param player_id
	 */
	static void setUserId(Context con, String player_id) {
		setPrefs(con, PREFS_NAME_PLAYER_ID, player_id);
	}

	/**
	 * ニックネーム取得
	 * @param con
	 * @return
	 */
	static String getNickname(Context con) {
		return getPrefs(con, PREFS_NAME_NICKNAME, "");
	}

	/**
	 * ニックネーム保存
	 * @param con
	 * @param nickname
	 */
	static void setNickname(Context con, String nickname) {
		setPrefs(con, PREFS_NAME_NICKNAME, nickname);
	}

	/**
	 * ニックネーム削除
	 * @param con
	 */
	static void removeNickName(Context con) {
		// Stores "" rather than removing the key; getNickname returns "" either way.
		setPrefs(con, PREFS_NAME_NICKNAME, "");
	}

	/**
	 * カットインのタイプを取得
	 * @return
	 */
	static String getCutinType(Context con) {
		return getPrefs(con, PREFS_NAME_CUTIN_TYPE, "");
	}

	/**
	 * プッシュ通知のid取得
	 * @param con
	 * @return
	 */
	static String getNotifId(Context con) {
		return getPrefs(con, PREFS_NAME_NOTIF_ID, "");
	}

	/**
	 * プッシュ通知のid設定
	 */
	static void setNotifId(Context con, String notifId) {
		setPrefs(con, PREFS_NAME_NOTIF_ID, notifId);
	}

	/**
	 * カットインのタイプ選択
	 * @param con
	 */
	static void setCutinType(Context con, String cutinSelect) {
		setPrefs(con, PREFS_NAME_CUTIN_TYPE, cutinSelect);
	}

	/**
	 * メッセージ表示タイプ取得
	 * @param con
	 * @return
	 */
	static String getMsgDispType(Context con) {
		// Returns "1" when no type has been stored.
		return getPrefs(con, PREFS_NAME_MSG_DISP_TYPE, "1");
	}

	/**
	 * メッセージ表示タイプ設定
	 */
	static void setMsgDispType(Context con, String msgDispType) {
		setPrefs(con, PREFS_NAME_MSG_DISP_TYPE, msgDispType);
	}

	/**
	 * 保存されている起動時のパラメータを取得します。
	 */
	static String getPushParams(Context con) {
		return getPrefs(con, PREFS_NAME_PUSH_PARAM, "");
	}


	/**
	 * パラメータ値を削除。
	 */
	static void clearPushParams(Context con) {
		setPrefs(con, PREFS_NAME_PUSH_PARAM, "");
	}

	/**
	 * 【パラメータの追加】
	 * <PRE><B>Description : </B>
	 *	 起動時のパラメータを、既存の保存データ(JSON配列)に追加してプリファレンスに保存します。
	 * </PRE>
	 * @param con コンテキスト
	 */
	static void addPushParam(Context con, String params, String time) {
		// Does a read-modify-write of the stored JSON array: it parses the current entries into
		// EntBoot objects, appends the new one and saves the whole array again. For example, one
		// stored entry becomes a two-element array. Any exception, such as stored text that is not
		// a JSON array, abandons the add and leaves the stored value unchanged.
		try {
			//データのベース
			ArrayList<EntBoot> base = null;
			String pushParams = ComPreference.getPushParams(con);
			//現在の保存データ
			if (TextUtils.isEmpty(pushParams)) {
				base = new ArrayList<EntBoot>();
			} else {
				JSONArray current = new JSONArray(pushParams);
				base = EntBoot.toEntities(current);
			}
			//今回のデータをEntityで作成
			EntBoot entBoot = new EntBoot(params, time);
			//エンティティを追加
			base.add(entBoot);
			//保存
			ComPreference.setPrefs(con, PREFS_NAME_PUSH_PARAM, EntBoot.toJsons(base).toString());
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * アプリ名取得
	 * @param context
	 * @return
	 */
	static String getAppLabel(Context context) {
		String appName = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			// If the package lookup fails, the label stays "".
			appName = (String) packageInfo.applicationInfo.loadLabel(context.getPackageManager());
		} catch (PackageManager.NameNotFoundException e) {
		}
		return appName == null ? "" : appName;
	}

	/**
	 * パッケージのバージョン名取得
	 * @param context
	 * @return
	 */
	static String getAppVersionName(Context context) {
		String appVersion = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			// If the lookup fails, the result stays "", and the parameter builders send that.
			appVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return appVersion;
	}

	/**
	 * パッケージのバージョンコード取得
	 * @param context
	 * @return
	 */
	static int getAppVersionCode(Context context) {
		int appVersionCode = 0;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			// If the lookup fails, the code stays 0, so the parameter builders send "0".
			appVersionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return appVersionCode;
	}

	/**
	 * マニフェストデータの値を取得
	 * @param context
	 * @return
	 */
	static String getMediaKey(Context context) {
		// A missing or empty manifest entry logs an error and returns "". Callers still get a
		// non-null string.
		String mediaKey = ComPreference.loadManifestMetaData(context, MANIFEST_MEDIA_KEY_NAME, "");
		if (TextUtils.isEmpty(mediaKey)) {
			Log.e("appC", "mediaKey empty!");
		}
		return mediaKey;
	}
	/**
	 * マニフェストデータの特定の文字列を取得
	 * @param con
	 * @param key
	 * @return
	 */
	static String loadManifestMetaData(Context con, String key, String defaultData) {
		String data = null;
		ApplicationInfo ai = null; 
		try {  
			ai = con.getPackageManager().getApplicationInfo(con.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			// Any failure is swallowed and defaultData is returned. This includes an app with no
			// meta-data bundle, where metaData is null. Bundle.getString also yields null for a
			// value of another type, which falls back the same way.
			data = metaData.getString(key);
		} catch(Exception e) {  
		}
		return data == null ? defaultData : data;
	}
	/**
	 * マニフェストデータの特定のINTを取得
	 * @param con
	 * @param key
	 * @return
	 */
	static int loadManifestMetaData(Context con, String key, int defaultData) {
		Integer data = null;
		ApplicationInfo ai = null; 
		try {  
			ai = con.getPackageManager().getApplicationInfo(con.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			// Bundle.getInt returns 0 for a missing key. The return below therefore treats 0 as
			// absent, so a manifest value of 0 also yields defaultData.
			data = metaData.getInt(key);
		} catch(Exception e) {  
		}
		return data == null || data == 0 ? defaultData : data;
	}
	/**
	 * @param context コンテキスト
	 * @param key プリファレンス・キー
	 * @return プリファレンス・データ
	 */
	private static String getPrefs(Context context, String key, String defaultData) {
		SharedPreferences sp = null;
		String prefsData = null;
		try {
			// A missing key or any exception yields defaultData, which can itself be null, as in
			// getGid.
			sp = context.getSharedPreferences((PREFS_FILE_NAME_PREFIX + context.getPackageName()), Context.MODE_PRIVATE);
			prefsData = sp.getString(key, null);
		} catch (Exception e) {
		}
		return prefsData != null ? prefsData : defaultData;
	}

	/**
	 * @param context コンテキスト
	 * @param key プリファレンス・キー
	 * @param value プリファレンス・データ
	 */
	private static synchronized void setPrefs(Context context, String key, String value) {
		SharedPreferences sp = null;
		try {
			// The lock is on the class, so writes from different threads run one at a time. commit
			// writes before returning, so an immediate getPrefs sees the new value. Exceptions are
			// swallowed, so a failed write leaves the old value with no signal to the caller.
			sp = context.getSharedPreferences((PREFS_FILE_NAME_PREFIX + context.getPackageName()), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(key, value);
			editor.commit();
		} catch (Exception e) {
		}
	}
}
