/*
 * Obtains and keeps a shared device identifier, the GID, that is used for ad info. It coordinates
 * with other apps through ordered broadcasts and, if none has a GID, asks the control server for
 * one. checkGID is the entry point: under a lock and a static status, it uses the stored
 * permission and GID to decide whether to finish at once or run optin. optin searches other apps
 * by broadcast, may start a background server request, then stores the GID and announces it with a
 * second broadcast. Every path ends in callListeners, which sets the shared status and notifies
 * and removes every registered listener.
 */
package net.dravivan.cloud.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dravivan.cloud.sdk.entity.AdInfo;
import net.dravivan.cloud.sdk.entity.HttpData;

import org.apache.http.NameValuePair;

final class ComID {

	interface OnAppCCloudIDListener {
		void onFinished(AppCCloud.Status status);
	}

	interface OnGetAdInfoListener {
		void onResult(AdInfo adInfo);
	}

	private static final Object _LOCK = new Object();

	/**
	 * Static and keyed by hashCode, so listeners from different instances are all served by the
	 * next callListeners; a listener whose hash is already present is not added again.
	 */
	private static ConcurrentHashMap<Integer, OnAppCCloudIDListener> sOnAppCCloudIDListenerMap = new ConcurrentHashMap<Integer, OnAppCCloudIDListener>();

	/**
	 * SUCCESS makes later checks answer at once. LOADING makes concurrent checks return with no
	 * callback, but their listeners stay in the map until the running check finishes.
	 */
	static AppCCloud.Status sStatus = null;

	ComID() {
		sStatus = (sStatus == null) ? AppCCloud.Status.INIT : sStatus;
	}

	ComID(OnAppCCloudIDListener onAppCCloudIDListener) {
		this();
		setListener(onAppCCloudIDListener);
	}

	/**
	 * GIDを確認し、成否にかかわらず終了時に広告情報を返します。
	 */
	static void createAdInfo(final Context context, final OnGetAdInfoListener listener) {
		new ComID(new OnAppCCloudIDListener() {
			@Override
			public void onFinished(AppCCloud.Status status) {
				// The status is ignored and the stored GID is always reported, so the caller gets
				// an AdInfo even when creation failed.
				listener.onResult(new AdInfo(ComPreference.getGid(context)));
			}
		}).checkGID(context);
	}

	void checkGID(final Context context) {

		synchronized (_LOCK) {

			if (sStatus != null && sStatus == AppCCloud.Status.SUCCESS) {
				callListeners(sStatus);
				return;
			}

			if (sStatus != null && sStatus == AppCCloud.Status.LOADING) {
				return;
			}
			
			sStatus = AppCCloud.Status.LOADING;

			// PERMISSIONを取得
			String permission = ComPreference.getPermission(context);
			// GIDを取得
			String gid = ComPreference.getGid(context);

			// 初回起動時
			if (TextUtils.isEmpty(permission)) {
				// パーミッションＯＮで起動
				// 作成orブロードキャストから取得
				optin(context, null);

				// 既にパーミッション許可
			} else if (permission.equals("1")) {
				// GID存在する場合はイベントログを吐き出す
				if (!TextUtils.isEmpty(gid)) {

					callListeners(AppCCloud.Status.SUCCESS);

				} else {
					// GIDを取得
					// 作成orブロードキャストから取得
					optin(context, null);
				}

				// 既にパーミッション不許可
			} else {
				// GIDが存在する場合はGID削除
				if (!TextUtils.isEmpty(gid)) {
					// Permission denied: a stored GID is cleared to null.
					ComPreference.setGid(context, null);

					callListeners(AppCCloud.Status.SUCCESS);

					// GIDが存在しない場合は既にパーミッションが不許可になった後
					// ということなのでイベント送信しない
				} else {
					// Tells an empty GID from null. An empty GID, as left by a failed creation,
					// restarts optin; null finishes at once.
					if (gid != null) {
						// 作成orブロードキャストから取得
						optin(context, null);
					} else {
						callListeners(AppCCloud.Status.SUCCESS);
					}
				}
			}
		}
	}

	void optin(final Context context, String gid) {

		// 作成
		if (TextUtils.isEmpty(gid)) {
			salvageGID(context);
		} else {

			// reFlg records whether a GID was already stored, which later picks the relogon log
			// over the logon log.
			boolean reFlg = TextUtils.isEmpty(ComPreference.getGid(context)) ? false
					: true;

			setGID(context, gid, reFlg);
		}
	}

	void optout(final Context context) {

		// 削除要求をブロードキャスト
		Intent intent = new Intent(
				"jp.co.cayto.appc.sdk.android.remote.command.gid.remove");
		// RemoveGIDReceiver runs as the final result receiver after every other receiver, then
		// reports SUCCESS.
		context.sendOrderedBroadcast(intent, null, new RemoveGIDReceiver(),
				null, 0, null, null);
	}

	private void setListener(
			OnAppCCloudIDListener onAppCCloudIDListener) {

		if (onAppCCloudIDListener == null) {
			return;
		}

		int hashCode = onAppCCloudIDListener.hashCode();
		if (!sOnAppCCloudIDListenerMap.containsKey(hashCode)) {
			sOnAppCCloudIDListenerMap.put(hashCode, onAppCCloudIDListener);
		}
	}

	private void callListeners(AppCCloud.Status status) {
		sStatus = status;
		ArrayList<Integer> hashCodes = new ArrayList<Integer>();
		for (Map.Entry<Integer, OnAppCCloudIDListener> entry : sOnAppCCloudIDListenerMap
				.entrySet()) {
			entry.getValue().onFinished(status);
			hashCodes.add(entry.getKey());
		}
		for (Integer hashCode : hashCodes) {
			sOnAppCCloudIDListenerMap.remove(hashCode);
		}
	}

	private void setGID(final Context context, final String gid,
			final boolean reFlg) {

		// PermissionOnを設定
		ComPreference.setGid(context, gid);
		// The GID and permission are saved locally before the broadcast, so they are in place
		// before other apps respond.
		ComPreference.setPermissionOn(context);

		// 要求をブロードキャスト
		Intent intent = new Intent(
				"jp.co.cayto.appc.sdk.android.remote.command.gid.set");
		intent.putExtra("package", context.getPackageName());
		intent.putExtra("gid", gid);
		context.sendOrderedBroadcast(intent, null, new SetGIDReceiver(reFlg),
				null, 0, null, null);
	}

	private void salvageGID(final Context context) {

		String gid = ComPreference.getGid(context);

		// 保存済みのGIDがあれば終了
		if (!TextUtils.isEmpty(gid)) {

			callListeners(AppCCloud.Status.SUCCESS);

			return;
		}

		// すべてのアプリのGIDを検索する
		Intent intent = new Intent(
				"jp.co.cayto.appc.sdk.android.remote.command.gid.search");
		// SearchGIDReceiver reads the result extras gathered by the other receivers once they have
		// all run.
		context.sendOrderedBroadcast(intent, null, new SearchGIDReceiver(),
				null, 0, null, null);
	}

	private HttpData createGIDByServer(final Context context) {

		ComParameter comParameter = new ComParameter();
		ArrayList<NameValuePair> httpParams = comParameter.createHttpParams(
				context, "get_gid");
		httpParams = comParameter.addPermissionHttpParams(context, httpParams);

		try {
			String result = ComHttp.doPost(Const.URL_CTRL_API, httpParams,
					new ArrayList<NameValuePair>(), true);
			HttpData data = comParameter.parseXml(result);

			String resultStatus = data.getValue("status");
			// Status 403 with command 1 is handled as a removal order: optout is broadcast and an
			// empty HttpData is returned, so the caller finds no gid.
			if (resultStatus.equals("403")) {
				if (data.getValue("command").equals("1")) {
					// Command 1 : GID削除要求
					optout(context);
					return new HttpData();
				}
			}
			return data;

		} catch (Exception e) {
			// Any network or parse error also yields an empty HttpData.
			return new HttpData();
		}

	}

	private void sendLogThread(final Context context, final String sendType) {

		ComUtils.connThread(new Runnable() {

			@Override
			public void run() {

				ComParameter comParameter = new ComParameter();

				ArrayList<NameValuePair> httpParams = comParameter
						.createHttpParams(context, sendType);
				// Permission parameters are added only while permission is on.
				if (ComPreference.isPermission(context)) {
					httpParams = comParameter.addPermissionHttpParams(context,
							httpParams);
				}

				try {
					String result = ComHttp.doPost(Const.URL_CTRL_API,
							httpParams, new ArrayList<NameValuePair>(), true);

					HttpData data = comParameter.parseXml(result);
					String resultStatus = data.getValue("status");
					if (resultStatus.equals("403")
							&& data.getValue("command").equals("1")) {
						optout(context);
					}

				} catch (Exception e) {
					// No action
				}
			}
		});
	}

	private final class CreateGIDTask extends AsyncTask<Void, Void, String> {

		private Context context;
		private boolean reFlg;

		public CreateGIDTask(Context context, boolean reFlg) {
			this.context = context;
			this.reFlg = reFlg;
		}

		@Override
		protected String doInBackground(Void... params) {
			HttpData data = null;

			try {
				data = createGIDByServer(context);
				// A missing gid or any exception gives null, which onPostExecute handles as
				// failure.
				return data.getValue("gid");
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String gid) {

			// GIDの生成に失敗した場合
			if (TextUtils.isEmpty(gid)) {

				// Failure stores an empty GID rather than null and turns permission off.
				ComPreference.setGid(context, "");
				ComPreference.setPermissionOff(context);

				// 生成に失敗した場合はスタートログなし
				callListeners(AppCCloud.Status.FAILURE);

			} else {

				setGID(context, gid, reFlg);
			}

		}
	}

	private final class SearchGIDReceiver extends BroadcastReceiver {

		public Bundle bundle;

		public SearchGIDReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String localGid = ComPreference.getGid(context);

			// false means no bundle is created when none exists, hence the fallback below.
			bundle = getResultExtras(false);

			if (bundle == null) {
				bundle = new Bundle();
			}

			ArrayList<String> gids = bundle
					.getStringArrayList("gid_search_result");

			// 他アプリにgidが設定されていれば送信して終わり
			if (gids != null && !gids.isEmpty()) {

				// The first non-empty GID wins. It overwrites the local one only if they differ,
				// and permission is turned on.
				for (String gid : gids) {

					if (!TextUtils.isEmpty(gid)) {
						// GIDとアプリ内のGIDに差があれば上書き
						if (!gid.equals(localGid)) {
							ComPreference.setGid(context, gid);
							ComPreference.setPermissionOn(context);
						}
						// スタートログ送信
						callListeners(AppCCloud.Status.SUCCESS);
						return;
					}
				}
			}

			// gidがない場合は新しくgidを生成
			boolean reFlg = TextUtils.isEmpty(localGid) ? false : true;

			// No app has a GID, so one is requested from the server off the main thread; reFlg
			// notes whether a GID was stored locally.
			new CreateGIDTask(context, reFlg).execute();
		}
	}

	private final class SetGIDReceiver extends BroadcastReceiver {

		private boolean reFlg;

		public SetGIDReceiver(boolean reFlg) {
			this.reFlg = reFlg;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			// The log send runs on its own thread, and its outcome does not affect the SUCCESS
			// reported next.
			if (reFlg) {
				// Logon確認
				sendLogThread(context, "send_relogon");
			} else {
				// オプトイン確認
				sendLogThread(context, "send_logon");
			}
			callListeners(AppCCloud.Status.SUCCESS);
		}
	}

	private final class RemoveGIDReceiver extends BroadcastReceiver {

		public RemoveGIDReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Removal always reports SUCCESS; the locally stored GID is not changed here.
			callListeners(AppCCloud.Status.SUCCESS);
		}
	}

}
