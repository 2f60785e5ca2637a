/*
 * Fetches the SDK's configuration from the server and handles install-tracking (CPI) ads: it
 * registers a pending install, opens the store or redirect page, reports the install once it
 * happens, and fetches the ad list with a local cache. loadConfig drives a shared static status
 * (INIT, LOADING, SUCCESS, FAILURE) and a static map of one-shot listeners. callListeners notifies
 * those listeners and then clears them, and one lock guards both the status and the map. registCPI
 * stores a pending install in ComDB and posts it; sendCPI later finds that row, deletes it and
 * posts the install event. Network work runs in Runnables passed to ComUtils.connThread, and
 * failures end as a FAILURE status, a log line or an empty HttpData rather than an exception.
 */
package net.dravivan.cloud.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dravivan.cloud.sdk.AppCCloud.Status;
import net.dravivan.cloud.sdk.entity.HttpData;
import net.dravivan.cloud.sdk.entity.RegistCPI;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 広告クラス
 */
final class ComAd {

	/** 同期用ロック */
	private static final Object _LOCK = new Object();
    /** 広告ステータス */
    static Status sStatus;

	/** リスナー Map */
	private static ConcurrentHashMap<Integer, OnAppCCloudAdStartedListener> sOnAppCCloudAdStartedListenerMap =
			new ConcurrentHashMap<Integer, OnAppCCloudAdStartedListener>();
	/**
	 * 広告スタートリスナー
	 */
	interface OnAppCCloudAdStartedListener {
		/**
		 * Called with the status passed to callListeners, after which the listener is removed from
		 * the map, so each registration hears one result.
		 */
		void onFinished(Status status);
	}


    /**
	 * コンストラクタ
	 */
    ComAd() {
        // The status is static, so it keeps whatever an earlier instance reached; only the first
        // construction in the process moves it from null to INIT.
        ComAd.sStatus = (ComAd.sStatus == null) ? Status.INIT : ComAd.sStatus;
    }

    /**
	 * コンストラクタ
	 * @param listener 広告スタートリスナー
	 */
    ComAd(OnAppCCloudAdStartedListener listener) {
        // The listener is only queued here; it is notified by a later callListeners, such as the
        // ones loadConfig makes.
        this();
		this.setListener(listener);
    }

	/**
	 * リスナー登録
	 * @param listener リスナー
	 */
	private void setListener(OnAppCCloudAdStartedListener listener) {
		if(listener == null) {return;}
		// Keyed by hashCode, so two distinct listeners with equal hash codes count as one: the
		// second is ignored and never called. Registering the same listener twice also keeps a
		// single entry, so it is notified once.
		int key = listener.hashCode();
		if(!ComAd.sOnAppCCloudAdStartedListenerMap.containsKey(key)) {
			ComAd.sOnAppCCloudAdStartedListenerMap.put(key, listener);
		}
	}

	/**
	 * リスナー呼び出し
	 * @param status ステータス
	 */
	void callListeners(Status status) {
		// The load thread and loadConfig's replay may deliver at once; the lock keeps them apart so
		// that no listener is called before an earlier delivery has removed it.
		synchronized (ComAd._LOCK) {
	        // The status is stored before notifying, so a listener that reads sStatus sees the new
	        // value.
	        ComAd.sStatus = status;
			// Keys are collected and removed after the loop, which makes every listener one-shot;
			// a listener added while the loop runs may or may not be visited, because the map's
			// iterator is weakly consistent.
			ArrayList<Integer> delKeys = new ArrayList<Integer>();
			for (Map.Entry<Integer, OnAppCCloudAdStartedListener> entry : ComAd.sOnAppCCloudAdStartedListenerMap.entrySet()) {
				entry.getValue().onFinished(status);
				delKeys.add(entry.getKey());
			}

			for(Integer key : delKeys) {
				ComAd.sOnAppCCloudAdStartedListenerMap.remove(key);
			}
		}
	}

	/**
	 * 設定を読み込む。
	 * @param context コンテキスト
	 */
    void loadConfig(final Context context) {
		synchronized (ComAd._LOCK) {
			// A successful earlier load is replayed to listeners registered since then, without a
			// new request; Java monitors are reentrant, so calling callListeners while holding the
			// lock does not block.
			if(ComAd.sStatus != null && ComAd.sStatus == Status.SUCCESS) {
				callListeners(ComAd.sStatus);
				return;
			}
			// While a load is running, new listeners wait in the map and get the result from that
			// load's own callListeners.
			if(ComAd.sStatus != null && ComAd.sStatus == Status.LOADING) {
				//実行中
				return;
			}

			// INIT and FAILURE both fall through to here, so a failed load is retried on the next
			// call.
			ComAd.sStatus = Status.LOADING;

			//MEDIA_KEYがない場合は失敗
			String mediaKey = ComPreference.getMediaKey(context);
			// Without a media key nothing is sent, and pending listeners get FAILURE at once.
			if(TextUtils.isEmpty(mediaKey)) {
				callListeners(Status.FAILURE);
				return;
			}

			ComUtils.connThread(new Runnable() {
				@Override
				public void run() {
					try {
						//パラメータ作成
						ComParameter param = new ComParameter();
						ArrayList<NameValuePair> params = param.createHttpParamList(context);
						params.add(new BasicNameValuePair("action", "get_config"));

						// The cast fails for a non-Activity context; that exception is swallowed,
						// so only the saving of the push parameter is skipped and the request
						// still goes out.
						try {
							//インテントのパラメータpがある場合は保存する
							Intent intent = ((Activity)context).getIntent();
							String uid = intent.getStringExtra("p");
							if(!TextUtils.isEmpty(uid)){
								//現在日時とともに保存
								String datetime = ComUtils.getDatetime("yyyy-MM-dd HH:mm:ss");
								ComPreference.addPushParam(context, uid, datetime);
							}

						} catch (Exception e) {
						}

						//パラメータにBOOTパラメータを付与
						String bootParam = ComPreference.getPushParams(context);
						// Worked example: "a-b c*" becomes "a-b+c*" from URLEncoder, then
						// "a%2db%20c%2A" after these replacements; URLEncodedUtils.format below
						// percent-encodes the whole query again, so these % signs are escaped a
						// second time.
						String encode = URLEncoder.encode(bootParam, "UTF-8");
						encode = encode.replace("-", "%2d");
						encode = encode.replace("+", "%20");
						encode = encode.replace("*", "%2A");
						encode = encode.replace("%7E", "~");
						params.add(new BasicNameValuePair("boot", encode));

						//リクエスト作成
						String query = URLEncodedUtils.format(params, "UTF-8");

						JSONObject jsonRes = null;
						try{
							// Any exception from the request leaves jsonRes null, and the next
							// check turns that into FAILURE.
							jsonRes = ComHttp.doGet(Const.URL_INIT + "?" + query);
						}catch (Exception e) {
						}

						// A missing key makes getString throw JSONException, and the outer catch
						// then reports FAILURE. Each field below is therefore required, and the
						// fields read before the missing one have already been saved.
						if(jsonRes == null || !jsonRes.getString("result").equals("success")) {
							//失敗
							callListeners(Status.FAILURE);
							return;
						}

						//ACCOUNT_ID把握
						String accountId = jsonRes.getString("account_id");
						ComPreference.setAccountId(context, accountId);

						//MEDIA_ID把握
						String mediaId = jsonRes.getString("media_id");
						ComPreference.setMediaId(context, mediaId);

						//MEDIA_APPS_ID把握
						String mediaAppsId = jsonRes.getString("media_apps_id");
						ComPreference.setMediaAppsId(context, mediaAppsId);

						//USER_ID把握
						String userId = jsonRes.getString("user_id");
						// An empty user id keeps the one already stored.
						if(!TextUtils.isEmpty(userId)) {
							ComPreference.setUserId(context, userId);
						}

						//CUTIN_TYPE把握
						String cutinType = jsonRes.getString("cutin_type");
						ComPreference.setCutinType(context, cutinType);

						//APP_VERSION把握
						String appVersion = jsonRes.getString("app_version");
						String preAppVersion = ComPreference.getAppVersion(context);
						// The flag is computed before the new version is stored so that it can
						// also reset the notification state below.
						boolean versionChangeFlg = !appVersion.equals(preAppVersion);
						if(versionChangeFlg) {
							ComPreference.setAppVersion(context, appVersion);
						}

						//NOTIF_ID把握
						String notifId = jsonRes.getString("notif_id");
						// An empty notif_id changes nothing; otherwise, a new id or a changed app
						// version stores the id and resets the GCM status to "0".
						if(!TextUtils.isEmpty(notifId)) {
							String preNotifId = ComPreference.getNotifId(context);
							//NOTIF_IDが変わった場合またはバージョンが変わった場合
							if(!notifId.equals(preNotifId) || versionChangeFlg) {
								ComPreference.setNotifId(context, notifId);

								//NOTIF_STATUSをクリア
								ComPreference.setGCMStatus(context, "0");
							}
						}

						//BOOTパラメータ削除
						ComPreference.clearPushParams(context);

						//成功
						callListeners(Status.SUCCESS);

					} catch (Exception e) {

						//失敗
						callListeners(Status.FAILURE);
					}
				}
			});
		}
	}

	/**
	 * CPI登録＆インストールさせる
	 *
	 * CPIを登録し、リダイレクトURLまたはマーケットを開く
	 *
	 * @param context App.this
	 * @param params パラメータマップ
	 * @param tag リンクタグ
	 */
	void registCPIMoveMarket(final Context context, final HashMap<String, String> params, String tag) {

		// registCPI only hands its work to ComUtils.connThread, or returns when there is no
		// permission, so the store opens without waiting for the registration.
		this.registCPI(context, params, tag);

		String target = params.get("target_package");
		String url = params.get("redirect_url");

		//起動アクションを作成
		Uri uri = null;

		//リダイレクトURLが指定されている場合はそれで実行
		if(!TextUtils.isEmpty(url)) {
			uri = Uri.parse(url);
		} else {
			//デフォルトのリダイレクトURL
			uri = Uri.parse("market://details?id=" + target + "&referrer=appC_" + context.getPackageName());
		}

		//起動
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Starting an activity from a context that is not an Activity requires a new task, and the
		// context here may be any Context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A failure such as no app handling the URI is caught, and one more attempt is made with
		// the same intent; a second failure is ignored.
		try {
			context.startActivity(intent);
		} catch(Exception e) {
			//失敗時は再度起動を試みる
			try {
				context.startActivity(intent);
			} catch(Exception e1) {
			}
		}
	}

	/**
	 * CPI登録
	 *
	 * 対象アプリが未インストールの場合、CPI情報をDBに登録しサーバ側へ送信する
	 *
	 * @param context App.this
	 * @param params パラメータマップ
	 * @param tag リンクタグ
	 */
	void registCPI(final Context context, final HashMap<String,String> params, final String tag) {

		// Nothing is registered or sent unless the user has granted permission.
		boolean isOptIn = ComPreference.isPermission(context);
		if(!isOptIn) {
			return;
		}

		ComUtils.connThread(new Runnable() {
			@Override
			public void run() {

				//端末に既にインストールされていないか
				String targetPkName = params.get("target_package");
				String targetAdAppsId = params.get("ad_apps_id");

				try {
					//APKがインストールされているかどうかチェック
					PackageManager packageManager = context.getPackageManager();
					// getApplicationInfo throws NameNotFoundException when the package is absent,
					// and only that path registers the CPI, so an installed target ends without
					// any request.
					packageManager.getApplicationInfo(targetPkName, PackageManager.GET_META_DATA);

				} catch (PackageManager.NameNotFoundException e) {
					//APKがインストールされていない場合

					ComParameter compa = new ComParameter();
					// httpParams holds the common request fields; the per-ad values go into
					// httpOptionParams, which both the DB row and the POST use.
					ArrayList<NameValuePair> httpParams = compa.createHttpParams(context, "regist_cpi");
					httpParams = compa.addPermissionHttpParams(context, httpParams);

					// 任意のパラメータ
					ArrayList<NameValuePair> httpOptionParams = new ArrayList<NameValuePair>();
					// A missing ad_apps_id defaults to "0" and the other values default to empty
					// strings; the one-argument URLEncoder.encode uses the platform default
					// charset.
					httpOptionParams.add(new BasicNameValuePair("ad_apps_id",
							URLEncoder.encode(targetAdAppsId != null ? targetAdAppsId : "0")));
					httpOptionParams.add(new BasicNameValuePair("target_package",
							URLEncoder.encode(targetPkName != null ? targetPkName : "")));
					httpOptionParams.add(new BasicNameValuePair("linktag",
							URLEncoder.encode((tag != null) ? tag : "")));
					httpOptionParams.add(new BasicNameValuePair("target_package_exist", URLEncoder.encode("0")));
					httpOptionParams.add(new BasicNameValuePair("cid",
							URLEncoder.encode(params.containsKey("cid") ? params.get("cid") : "")));

					try {
						//CPI登録
						ComDB comDb = new ComDB(context);
						HashMap<String, String> paramMap = new HashMap<String, String>();
						for(NameValuePair nameValuePair : httpOptionParams) {
							paramMap.put(nameValuePair.getName(), nameValuePair.getValue());
						}
						// The row is keyed by target package, which sendCPI later looks up, and
						// removeRegistCPI then prunes older rows. A DB failure is only logged, and
						// the POST still goes out.
						comDb.createRegistCPI(targetPkName, paramMap);

						//古いCPI登録を削除
						comDb.removeRegistCPI();

					} catch(Exception e1) {
						Log.e("appC", "registCPI", e1);
					}

					String result = null;
					try {
						//送信
						result = ComHttp.doPost(Const.URL_CTRL_API, httpParams, httpOptionParams, true);
						HttpData data = compa.parseXml(result);
						String status = data.getValue("status");
						// A 403 status with command 1 opts the user out. If status is absent, the
						// equals call throws, and that exception is logged like any send failure.
						if(status.equals("403") && data.getValue("command").equals("1")) {
							ComID comId = new ComID();
							comId.optout(context);
						}
					} catch(Exception e1) {
						Log.e("appC", "registCPI", e1);
					}

				}
			}
		});
	}

	/**
	 * CPI送信ステップ:
	 * 登録済みのCPIであればサーバ側へ送信またCPIリストから削除
	 *
	 * @param context App.this
	 * @param targetPkName ターゲットパッケージ名
	 */
	void sendCPI(final Context context, final String targetPkName) {

		try {
			//APKがインストールされているかどうかチェック
			PackageManager packageManager = context.getPackageManager();
			packageManager.getApplicationInfo(targetPkName, PackageManager.GET_META_DATA);
		}
		catch (PackageManager.NameNotFoundException e) {
		}

		ComDB appDB = new ComDB(context);
		try {
			// Only packages with a pending row from registCPI are reported; a DB error is treated
			// as if there were no row.
			if(!appDB.isRegistCPI(targetPkName)) {
				return;
			}
		} catch(Exception e) {
			return;
		}

		// The row is read and deleted here, before the send starts, so each registration is
		// reported at most once even if the POST fails.
		final RegistCPI cpi = appDB.findRegistCPI(targetPkName);
		//送信が成功失敗にかかわらずテーブルから削除する
		appDB.removeRegistCPIByPkgName(targetPkName);

		//非同期で実行
		ComUtils.connThread(new Runnable() {
			@Override
			public void run() {
				//パラメータ作成
				ComParameter compa = new ComParameter();
				ArrayList<NameValuePair> httpParams = compa.createHttpParams(context, "logging_change");
				if(ComPreference.isPermission(context)) {
					httpParams = compa.addPermissionHttpParams(context, httpParams);
				}
				// Worked example: package "com.example.app" gives
				// apps=com.example.app::PACKAGE_ADD;.
				httpParams.add(new BasicNameValuePair("apps", targetPkName + "::" + "PACKAGE_ADD" + ";"));
				if(cpi != null && cpi.params != null) {
					// The cid saved by registCPI ties the install to its ad; it is left out when
					// the stored row has no params.
					httpParams.add(new BasicNameValuePair("cid", cpi.params.get("cid")));
				}

				//請求
				ComHttp.doPost(Const.URL_CTRL_API, httpParams, true);
			}
		});
	}

	/**
	 * CPIリストを取得
	 * @param context App.this
	 * @param params HTTPパラメータマップ
	 * @return レスポンスデータ
	 */
	HttpData getCPIList(final Context context, final HashMap<String, String> params) {

		String m = params.get("m");
		String cache = params.get("cache");
		String linktag = params.get("linktag");

		String body = "";
		// The cache value defaults to 15 when the parameter is absent or is not an integer: "30"
		// gives 30, while "abc" gives 15.
		int cacheInt = 15;
		ComDB appDB = new ComDB(context);

		if(TextUtils.isEmpty(cache)) {
			cacheInt = 15;
		} else {
			try {
				cacheInt = Integer.parseInt(cache);
			} catch(Exception e) {
				cacheInt = 15;
			}
		}

		//DB取得
		try {
			// A DB error leaves body empty, which sends the request to the server below.
			body = appDB.findCPIList(m, cacheInt);
		} catch(Exception e) {
		}

		// A body counts as usable only if it contains both <apps> and <app>; anything else,
		// including an empty list, triggers a server fetch.
		try {
			//DBデータが無い場合
			if(TextUtils.isEmpty(body) || !body.contains("<apps>") || !body.contains("<app>")) {
				ComParameter compa = new ComParameter();
				ArrayList<NameValuePair> httpParams = compa.createHttpParams(context, "get_cpi_list");
				if(ComPreference.isPermission(context)) {
					httpParams = compa.addPermissionHttpParams(context, httpParams);
				}

				// 任意のパラメータ
				ArrayList<NameValuePair> httpOptionParams = new ArrayList<NameValuePair>();
				httpOptionParams.add(new BasicNameValuePair("m", URLEncoder.encode(m != null ? m : "")));
				httpOptionParams.add(new BasicNameValuePair("cache", URLEncoder.encode(cache != null ? cache : "")));
				httpOptionParams.add(new BasicNameValuePair("linktag", URLEncoder.encode(linktag != null ? linktag : "")));

				// Only a usable response is cached. Otherwise the list stored within the last day
				// is used instead, and if that lookup throws, body keeps the server response.
				body = ComHttp.doPost(Const.URL_LIST_API, httpParams, httpOptionParams, true);

				//レスポンス取得
				if(!TextUtils.isEmpty(body) && body.contains("<apps>") && body.contains("<app>")) {
					// DBに登録
					try {
						appDB.createCPIList(m, body);
					} catch(Exception e) {
					}
				}
				//異常時で１日以内のデータがある場合
				else {
					try {
						body = appDB.findCPIListOneDay(m);
					} catch(Exception e) {
					}
				}
			}

			ComParameter cp = new ComParameter();
			HttpData data = cp.parseXml(body);

			// ステータスが403かつcommandが1の場合はopt-out処理を行う
			String status = data.getValue("status");
			// This check applies to cached and fresh data alike; a missing status or command
			// throws, and the method then returns an empty HttpData instead of the parsed one.
			if(status.equals("403") && data.getValue("command").equals("1")) {
				ComID comId = new ComID();
				comId.optout(context);
			}

			return data;
		} catch(Exception e) {
		}
		// Any failure in fetching or parsing ends here, so callers always receive a non-null
		// HttpData.
		return new HttpData();
	}

}
