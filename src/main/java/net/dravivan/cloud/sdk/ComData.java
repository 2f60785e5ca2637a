/*
 * Keeps a local key-value data store in ComDB in step with the server. loadConfig downloads base
 * and real data once per process, setDataStore changes a value locally and marks it unsent, and
 * sendData uploads unsent or failed values and records each result. A static status guarded by a
 * lock lets loadConfig run the download only from INIT; later calls just report the stored status.
 * The send status values used here are "0" for server-updated, "1" for changed locally, "2" for
 * sent and "3" for failed.
 */
package net.dravivan.cloud.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.dravivan.cloud.sdk.AppCCloud.Status;
import net.dravivan.cloud.sdk.entity.EntDataStore;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * データクラス
 */
final class ComData {
	/** 同期用ロック */
	private static final Object _LOCK = new Object();

	/** データステータス */
    static Status sStatus;

	/**
	 * コンストラクタ
	 */
    ComData() {
        // As in ComAd, the static status survives across instances, and only the first
        // construction sets INIT.
        ComData.sStatus = (ComData.sStatus == null) ? Status.INIT : ComData.sStatus;
    }

	/**
	 * データ利用開始の実行
	 * @param context App.this
	 * @param onStartedListener スタートリスナー
	 */
	void loadConfig(final Context context, final AppCCloud.OnStartedListener onStartedListener) {
		synchronized (ComData._LOCK) {
			// Only INIT starts a download; LOADING, SUCCESS and FAILURE are passed to the listener
			// at once. A failed load is therefore not retried, and a listener that arrives
			// mid-load receives LOADING rather than the final result.
			if(ComData.sStatus != null && ComData.sStatus != Status.INIT) {
				onStartedListener.onStarted(ComData.sStatus);
				return;
			}
			ComData.sStatus = Status.LOADING;

			try {
				ComUtils.connThread(new Runnable() {
					@Override
					public void run() {
						ComDB appDB = new ComDB(context);

						//パラメータ作成
						ComParameter param = new ComParameter();
						ArrayList<NameValuePair> params = param.createHttpParamList(context);
						params.add(new BasicNameValuePair("action", "get_data"));
						params.add(new BasicNameValuePair("latest_store_time", appDB.getDataStoreByLatestStoreTime()));

						//リクエスト作成
						String query = URLEncodedUtils.format(params, "UTF-8");
						JSONObject jsonRes = null;
						try{
							jsonRes = ComHttp.doGet(Const.URL_DATA_STORE_API + "?" + query);
						}catch (Exception e) {
						}

						try {
							// Missing keys or bad entries throw into the empty catch below, which
							// turns any partial sync into FAILURE; rows already written stay.
							if(jsonRes != null && jsonRes.getString("result").equals("success")) {
								// DB登録
								JSONObject dataStores = jsonRes.getJSONObject("data_stores");
								ArrayList<EntDataStore> baseDataStores = EntDataStore.toEntities(dataStores.getJSONArray("base_data"));

								ArrayList<String> baseDataIds = new ArrayList<String>();
								ArrayList<String> localDataIds = appDB.findDataStoreDistinctDataIds();

								//基本データを処理
								for ( EntDataStore baseDataStore : baseDataStores ) {
									// Base data decides which ids exist: ids that are new from the
									// server are inserted, and the next loop deletes local ids the
									// server no longer lists. Worked example: local {a,b} with
									// server base {b,c} inserts c and removes a.
									baseDataIds.add(baseDataStore.dataId);

									//ローカルにデータないもの、サーバーには存在するので基本データをローカルに追加
									if(!localDataIds.contains(baseDataStore.dataId)) {
										appDB.createDataStore(baseDataStore);
									}
								}

								//ローカルにデータあるもの、サーバーには存在しないので基本データを削除
								for ( String localDataId : localDataIds ) {
									if(!baseDataIds.contains(localDataId)) {
										appDB.removeDataStore(localDataId);
									}
								}

								// The ids are read again after the inserts and removals so that
								// real data is matched against the current set; real entries whose
								// id is not local are ignored.
								localDataIds = appDB.findDataStoreDistinctDataIds();
								ArrayList<EntDataStore> realDataStores = EntDataStore.toEntities(dataStores.getJSONArray("real_data"));

								//リアルデータを処理
								for ( EntDataStore realDataStore : realDataStores ) {

									//ローカルにデータあるもの
									if(localDataIds.contains(realDataStore.dataId)) {

										//変更されているもの
										EntDataStore localDataStore = appDB.findDataStoreByDataId(realDataStore.dataId);
										// Store times are compared as strings, which orders them
										// by time only when both use the same fixed-width layout,
										// such as the yyyy-MM-dd HH:mm:ss.SSS that setDataStore
										// writes. An equal or newer local time keeps the local
										// value, including one not yet sent.
										if(localDataStore.storeTime.compareTo(realDataStore.storeTime) < 0) {

											//更新処理
											localDataStore.intVal = realDataStore.intVal;
											localDataStore.textVal = realDataStore.textVal;
											localDataStore.storeTime = realDataStore.storeTime;
											// Status "0" marks the value as taken from the server,
											// so sendData, which picks only "1" and "3", does not
											// upload it back.
											localDataStore.sendStatus = "0";
											appDB.storeDataStore(localDataStore);
										}
									}
								}

	                            //成功
								ComData.sStatus = Status.SUCCESS;
	                            onStartedListener.onStarted(ComData.sStatus);
								return;
							}
						} catch (Exception e) {
						}

	                    //失敗
						ComData.sStatus = Status.FAILURE;
	                    onStartedListener.onStarted(ComData.sStatus);
					}
				});

			} catch (Exception e) {
				return;
			}

		}
	}

	/**
	 * 指定のデータを取得
	 * @param context App.this
	 * @param dataId データID
	 * @return データ
	 */
	EntDataStore getDataStore(Context context, String dataId) {
		ComDB comDb = new ComDB(context);
		return comDb.findDataStoreByDataId(dataId);
	}

	/**
	 * データの全件取得
	 * @param context App.this
	 */
	ArrayList<EntDataStore> getDataStores(Context context) {
		ComDB comDb = new ComDB(context);
		return comDb.findDataStoreAll();
	}

	/**
	 * データの格納
	 * @param context App.this
	 * @param dataId データID
	 * @param value 変更値
	 * @return 成功可否 ※int型の場合に指定するデータ型にてエラーが発生すると失敗となる
	 */
	boolean setDataStore(Context context, String dataId, Object value) {
		ComDB comDb = new ComDB(context);
		EntDataStore dataStore = comDb.findDataStoreByDataId(dataId);
		// Unknown ids are rejected; this method never creates a row.
		if(dataStore == null) {
			return false;
		}

		//送信ステータスを未送信に変更
		dataStore.sendStatus = "1";

		//整数の場合
		if(dataStore.valType.equals("0")) {
			try {
				// For integer data (valType "0"), the text of value must parse: 12 or "12" pass,
				// while "1.5" or null fail and leave the stored row untouched.
				dataStore.intVal = Integer.parseInt(value.toString());
			} catch(Exception e) {
				//必ず数値を指定する指定となるので失敗とする
				return false;
			}
		} else {
			//文字列の場合
			dataStore.textVal = String.valueOf(value);
		}

		//データの変更日時を作成
		dataStore.storeTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()).toString();
		// This millisecond timestamp is what loadConfig compares against server times and what
		// sendData records in order to match results.
		comDb.storeDataStore(dataStore);
		return true;
	}

	/**
	 * データのサーバー送信
	 * @param context App.this
	 */
	void sendData(Context context) {
		this.sendData(context, true);
	}

	/**
	 * データのサーバー送信
	 * @param context App.this
	 * @param retryFlg 再送フラグ
	 */
	void sendData(final Context context, final boolean retryFlg) {
		String mediaKey = ComPreference.getMediaKey(context);
		boolean isPermission = ComPreference.isPermission(context);

		// Nothing is sent without a media key or permission, and unsent rows keep status 1 or 3
		// for a later call.
		if(TextUtils.isEmpty(mediaKey) || !isPermission) {
			return;
		}

		ComUtils.connThread(new Runnable() {
			@Override
			public void run() {
				ComDB appDB = new ComDB(context);

				//パラメータ作成
				ComParameter param = new ComParameter();
				JSONObject jsonReq = param.createHttpParamJSON(context);

				JSONObject jsonRes = null;
				//送信した値の変更日時
				HashMap<String, String> timeMap = new HashMap<String, String>();
				try {

					//送信データ取得 送信ステータスが「未送信」または「送信失敗」のもの
					ArrayList<EntDataStore> targetDatas = appDB.findDataStoreBySendStatus("1");
					// Rows marked 1 and 3 are sent together, so a failed value is retried on each
					// call until the server accepts it.
					targetDatas.addAll(appDB.findDataStoreBySendStatus("3"));
					for (EntDataStore targetData : targetDatas) {
						// The store time is captured now because the row may change before the
						// response arrives.
						timeMap.put(targetData.dataId, targetData.storeTime);
					}

					//送信データを紐づけ
					JSONArray jsonDataStores = EntDataStore.toJsons(targetDatas);

					//送信データ紐づけ
					jsonReq.put("data_stores", jsonDataStores);
					jsonReq.put("player_id", ComPreference.getUserId(context));

				} catch (Exception e) {
					return;
				}

				// Any failure to build, send or read the exchange returns quietly and leaves every
				// send status as it was.
				try {
					//リクエスト
					jsonRes = ComHttp.doPost(Const.URL_DATA_STORE_API, jsonReq);
				} catch (Exception e) {
					return;
				}

				try {
					JSONArray results = jsonRes.getJSONArray("status");
					int count = results.length();
					HashMap<String, String> resMap = new HashMap<String, String>();
					for(int index = 0; index < count; index++) {
						JSONObject jsonStatus = results.getJSONObject(index);
						// If the response lists one data_id twice, the later result wins.
						resMap.put(jsonStatus.getString("data_id"), jsonStatus.getString("result"));
					}

					//結果処理
					for (Map.Entry<String, String> entry : resMap.entrySet()) {
					    // Data ids missing from the response keep their current send status, and so
					    // does a value changed since it was sent, which stays unsent.
					    if(entry.getValue().equals("success")) {
							//送信成功
							appDB.storeDataStoreBySendStatus(entry.getKey(), timeMap.get(entry.getKey()), "2");
					    } else {
							//送信失敗
							appDB.storeDataStoreBySendStatus(entry.getKey(), timeMap.get(entry.getKey()), "3");
					    }
					}

				} catch (Exception e) {
					return;
				}
			}
		});
	}

	/**
	 * データの削除
	 * @param context App.this
	 */
	void removeDatas(Context context) {
		ComDB comDb = new ComDB(context);
		comDb.removeDataStores();
	}

}
