/*
 * Reports reward and cross-promotion activity to the reward API and sends the user out to the
 * advertised destination. Each click method first records the reward or promotion in ComDB, then
 * fires a background click, then opens a browser, market page or CPI flow. All traffic goes
 * through send or post, which add the common parameters and an action name to the caller's
 * name/value pairs. Two instance flags make the achievement and completion reports fire once until
 * clearFlg. checkRewardsAchieveStatus later pulls server-side achievements back into the local
 * reward table.
 */
package net.dravivan.cloud.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import net.dravivan.cloud.sdk.entity.EntCrossPromotion;
import net.dravivan.cloud.sdk.entity.EntRewardCPA;
import net.dravivan.cloud.sdk.entity.EntRewardCPI;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 特権クラス
 */
final class ComReward {

	/** CPI登録のリンクタグ */
	private static final String _LINK_TAG = "reward";

	/** 特典CPA登録の送信済みフラグ */
	private boolean mRegistIncentiveCPAFlg = false;
	/** CPI完了の送信済みフラグ */
	private boolean mCompleteCPIFlg = false;

	/**
	 * リワード(CPA)を未達成で登録し、クリックを送信してリダイレクトURLを開く
	 */
	void clickRewardCPAMoveOut(Context context, String incentiveId, String incentiveType, EntRewardCPA entRewardCPA) {
		// The local row is written before leaving the app, so that checkRewardsAchieveStatus can
		// later find it among the pending rewards.
		createReward(context, incentiveId, entRewardCPA.rewardId);
		send(context, "click", "incentive_id", incentiveId, "incentive_type", incentiveType,
				"reward_id", entRewardCPA.rewardId);
		moveOut(context, entRewardCPA.redirectUrl);
	}

	/**
	 * リワード(CPI)を未達成で登録し、クリックを送信してCPI登録＆マーケットを開く
	 */
	void clickRewardCPIMoveOut(Context context, String incentiveId, String incentiveType, EntRewardCPI entRewardCPI) {
		createReward(context, incentiveId, entRewardCPI.rewardId);
		send(context, "click", "incentive_id", incentiveId, "incentive_type", incentiveType,
				"reward_id", entRewardCPI.rewardId, "pkg", entRewardCPI.pkg);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("target_package", entRewardCPI.pkg);
		params.put("ad_apps_id", entRewardCPI.adAppsId);
		params.put("redirect_url", entRewardCPI.redirectUrl);
		// Hands the package, ad id and redirect URL to the CPI component, tagged with _LINK_TAG.
		AppCCloud.CPI.registCPIMoveGooglePlay(context, params, _LINK_TAG);
	}

	/**
	 * クロスプロモーションを未インストールで登録し、クリックを送信してマーケットまたはリダイレクトURLを開く
	 */
	void clickCrossPromotionMoveOut(Context context, String incentiveId, String incentiveType, EntCrossPromotion entCrossPromotion) {
		// Changes the caller's entity, so the stored row always starts as not installed.
		entCrossPromotion.installStatus = "0";
		new ComDB(context).createCrossPromotion(incentiveId, entCrossPromotion);
		send(context, "click", "incentive_id", incentiveId, "incentive_type", incentiveType,
				"app_id", entCrossPromotion.appId, "pkg", entCrossPromotion.pkg);
		String url = entCrossPromotion.redirectUrl;
		if (TextUtils.isEmpty(url)) {
			// An empty redirect URL falls back to the market details page of pkg, with a referrer
			// of appC_ followed by this app's package name.
			url = "market://details?id=" + entCrossPromotion.pkg + "&referrer=appC_" + context.getPackageName();
		}
		moveOut(context, url);
	}

	/**
	 * 送信済みフラグをクリア
	 */
	void clearFlg() {
		mRegistIncentiveCPAFlg = false;
		mCompleteCPIFlg = false;
	}

	/**
	 * 特典(ポイント)の達成を送信(clearFlgまで1回)
	 */
	void sendRegistIncentiveCPA(Context context, String incentiveId) {
		if (mRegistIncentiveCPAFlg) {
			return;
		}
		// The flag is set before the background send and is not reset on failure, so an
		// unsuccessful report is not repeated until clearFlg.
		mRegistIncentiveCPAFlg = true;
		send(context, "regist_incentive_cpa", "incentive_id", incentiveId);
	}

	/**
	 * 特典(サービス)の完了を送信(clearFlgまで1回)
	 */
	void sendCompleteCPI(Context context, String incentiveId) {
		if (mCompleteCPIFlg) {
			return;
		}
		mCompleteCPIFlg = true;
		send(context, "complete_cpi", "incentive_id", incentiveId);
	}

	/**
	 * クロスプロモーションのインストールを送信
	 */
	void sendCrossPromotion(Context context, String incentiveId, String incentiveType, EntCrossPromotion entCrossPromotion) {
		send(context, "cross_promotion", "incentive_id", incentiveId, "incentive_type", incentiveType,
				"app_id", entCrossPromotion.appId, "pkg", entCrossPromotion.pkg);
	}

	/**
	 * 未達成のリワードのうちサーバで達成済みのものを達成("1")にする
	 */
	void checkRewardsAchieveStatus(final Context context, final String incentiveId) {
		final ComDB comDB = new ComDB(context);
		// Pending ids are read on the calling thread; only the network call and the updates run in
		// the background.
		final ArrayList<String> rewardIds = comDB.findRewardByIncentiveIdAchieveStatus(incentiveId, "0");
		ComUtils.connThread(new Runnable() {
			@Override
			public void run() {
				try {
					// A failed request makes post return null, which, like a reply without
					// reward_ids, throws and is swallowed, leaving the table unchanged.
					JSONArray achieved = new JSONObject(post(context, "check_reward", "incentive_id", incentiveId))
							.getJSONArray("reward_ids");
					for (int i = 0; i < achieved.length(); i++) {
						// Server ids with no pending local row are ignored, so a reward never
						// clicked here is not marked achieved.
						if (rewardIds.contains(achieved.getString(i))) {
							comDB.storeReward(achieved.getString(i), "1");
						}
					}
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * 表示したアプリのインプレッションを送信
	 */
	void sendImpression(Context context, JSONObject json) {
		send(context, "impression", "apps", json.toString());
	}

	private void createReward(Context context, String incentiveId, String rewardId) {
		ComDB comDB = new ComDB(context);
		// 登録済みのリワードは達成状態を戻さない
		if (!comDB.isReward(rewardId)) {
			comDB.createReward(incentiveId, rewardId);
		}
	}

	private void moveOut(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The context may be an application context, and starting an activity from a non-Activity
		// context requires a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 特権APIへ名前と値の組を送信し、応答の本文を返す
	 */
	private String post(Context context, String action, String... pairs) {
		ArrayList<NameValuePair> params = new ComParameter().createHttpParamList(context);
		params.add(new BasicNameValuePair("action", action));
		// pairs must alternate name and value, and an odd count throws on the missing value. For
		// example, action check_reward with incentive_id 7 adds action=check_reward&incentive_id=7
		// after the common parameters.
		for (int i = 0; i < pairs.length; i += 2) {
			params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		}
		return ComHttp.doPost(Const.URL_REWARD_API, params, false);
	}

	private void send(final Context context, final String action, final String... pairs) {
		ComUtils.connThread(new Runnable() {
			@Override
			public void run() {
				// The reply is discarded, so a failed send goes unnoticed. Each call runs on its
				// own new thread, with no ordering between sends.
				post(context, action, pairs);
			}
		});
	}
}
