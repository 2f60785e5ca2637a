/*
 * Hosts a web-based reward offer page in a WebView and connects it to native install tracking.
 * onCreate builds the page URL from common parameters plus an optional service or item id. onStart
 * builds the views and starts AppCCloud, and onAppCCloudStarted then loads that URL. Page script
 * calls the methods exposed as "SDK" to fetch install-annotated app lists, report clicks and ask
 * for completion status. A shared static timer polls ComDB and pushes $.update and $.complete
 * calls back into the page, and incentive state saved in the instance bundle lets a recreated
 * activity reopen a recovery page and resume polling.
 */
package net.dravivan.cloud.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.dravivan.cloud.sdk.entity.AppService;
import net.dravivan.cloud.sdk.entity.EntCrossPromotion;
import net.dravivan.cloud.sdk.entity.EntOtherApp;
import net.dravivan.cloud.sdk.entity.EntRewardCPA;
import net.dravivan.cloud.sdk.entity.EntRewardCPI;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also serves as the AppCCloud start listener, so page loading waits for AppCCloud to report
 * success.
 */
public final class AppCRewardActivity extends Activity implements
		AppCCloud.OnAppCCloudStartedListener {

	private Context mContext;

	/**
	 * Milliseconds between timer ticks; callers also pass multiples of it as the first delay, for
	 * example 3000 ms after a click.
	 */
	private static final int _CHECK_TIME = 1000;

	/**
	 * Incentive type values, read from the server's incentive_type field or chosen locally, where
	 * POINT is used only when neither service_id nor item_id was supplied.
	 */
	private static final String _INCENTIVE_TYPE_APP_SERVICE = "0";
	private static final String _INCENTIVE_TYPE_POINT = "1";

	/**
	 * Status strings returned by clickConfirm and sent to $.complete; the NO status means neither
	 * the install target nor a pending reward was found, and it is never sent to $.complete.
	 */
	private static final String _RESULT_STATUS_NO = "";
	private static final String _RESULT_STATUS_PRE_COMPLETE = "pre_complete";
	private static final String _RESULT_STATUS_COMPLETE = "complete";

	/**
	 * Values of click_type in click(); each one also names the nested JSON object holding that
	 * entity, and the first two are sent as ad_type in $.update calls.
	 */
	private static final String _CLICK_TYPE_REWARD_CPA = "reward_point";
	private static final String _CLICK_TYPE_REWARD_CPI = "reward_cpi";
	private static final String _CLICK_TYPE_CROSS_PROMOTION = "cross_promotion";

	private WebView mWebView;
	private ImageView mSplashImageView;
	private ProgressBar mProgressBar;

	private String mUrl;
	/**
	 * Last URL seen by the WebView client; the back key checks it.
	 */
	private String mCurrentUrl;
	private AppCCloud appCCloud;

	/**
	 * True while resuming a saved incentive: editInstallApps then reuses mAppsJsonData and keeps
	 * already-counted entries, and onPageFinished restarts polling. Cleared when the WebView moves
	 * to another reward page.
	 */
	private boolean mRecoverFlg = false;

	private ComReward mComReward;
	private PackageManager mPackageManager;
	
	
	/**
	 * Incentive progress; saveState persists it only when mIncentiveId is non-empty, so these
	 * values survive activity recreation.
	 */
	private boolean mRewardAchivedFlg;
	private int mTargetInstallCount;
	private int mCurrentInstallCount;
	private String mIncentiveId;
	private String mIncentiveType;
	private String mServiceId;
	private String mItemId;
	/**
	 * Last response built by editInstallApps; in recovery it is fed back in as input, which works
	 * because it carries the same reward_app and cross_promotion_* keys that method reads.
	 */
	private String mAppsJsonData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mContext = getApplicationContext();

		appCCloud = new AppCCloud(this);

		mComReward = new ComReward();

		// 復帰取得
		if (savedInstanceState != null) {
			// A saved reward_data bundle with a non-empty incentive id means polling was in
			// progress when the activity was recreated.
			Bundle data = savedInstanceState.getBundle("reward_data");
			if (data != null) {
				// restore
				restoreState(data);

				// The early return below skips initDB, so reward and cross promotion rows written
				// before recreation stay available to the polling timer.
				if (!TextUtils.isEmpty(mIncentiveId)) {
					// 復帰タイマー
					mRecoverFlg = true;

					// The recovery URL carries the incentive id as point_reward_id, plus both ids,
					// and its base is chosen by the restored incentive type.
					ArrayList<NameValuePair> arrayList = new ComParameter()
							.createHttpParamList(mContext);
					arrayList.add(new BasicNameValuePair("point_reward_id",
							mIncentiveId));
					arrayList
							.add(new BasicNameValuePair("service_id", mServiceId));
					arrayList.add(new BasicNameValuePair("item_id", mItemId));

					String query = URLEncodedUtils.format(arrayList, "UTF-8");

					if (mIncentiveType.equals(_INCENTIVE_TYPE_POINT)) {
						mUrl = new StringBuilder()
								.append(Const.URL_REWARD_WEB_POINT_APP)
								.append("?").append(query).toString();
					} else if (mIncentiveType.equals(_INCENTIVE_TYPE_APP_SERVICE)) {
						mUrl = new StringBuilder()
								.append(Const.URL_REWARD_WEB_APP_SERVICE)
								.append("?").append(query).toString();
					}

					checkIncentiveResultTimer(_CHECK_TIME);

					return;
				}
			}
		}
		// Fresh start: reward and cross promotion tables are emptied so counting begins from zero
		// for this session.
		mRecoverFlg = false;

		initDB();

		ComParameter comParameter = new ComParameter();
		ArrayList<NameValuePair> arrayList = comParameter
				.createHttpParamList(mContext);
		Intent intent = getIntent();
		mServiceId = intent.getStringExtra("service_id");
		mItemId = intent.getStringExtra("item_id");
		// Only one id is sent; service_id wins when both extras are present.
		if (!TextUtils.isEmpty(mServiceId)) {
			arrayList.add(new BasicNameValuePair("service_id", mServiceId));
		} else if (!TextUtils.isEmpty(mItemId)) {
			arrayList.add(new BasicNameValuePair("item_id", mItemId));
		}

		String query = URLEncodedUtils.format(arrayList, "UTF-8");
		
		// Example: no extras gives POINT with URL_REWARD_WEB_POINT; an item_id alone gives
		// APP_SERVICE with URL_REWARD_WEB_APP_SERVICE.
		mIncentiveType = TextUtils.isEmpty(mServiceId)&&TextUtils.isEmpty(mItemId)?_INCENTIVE_TYPE_POINT:_INCENTIVE_TYPE_APP_SERVICE;

		if (mIncentiveType.equals(_INCENTIVE_TYPE_POINT)) {
			mUrl = new StringBuilder().append(Const.URL_REWARD_WEB_POINT)
					.append("?").append(query).toString();
		} else if (mIncentiveType.equals(_INCENTIVE_TYPE_APP_SERVICE)) {
			mUrl = new StringBuilder().append(Const.URL_REWARD_WEB_APP_SERVICE)
					.append("?").append(query).toString();
		}

	}

	@Override
	public void onStart() {
		super.onStart();

		// Webviewの設定
		if (mWebView == null) {
			// Views are built only on the first onStart; a later onStart, such as on return from
			// the store or browser, only restarts polling, which does nothing if the timer already
			// runs.
			mWebView = new WebView(this);
			setContentView(mWebView);

			// The splash and spinner are layered over the WebView in the content frame, so they
			// cover the page until CustomWebChromeClient removes them.
			ViewGroup v = (ViewGroup) findViewById(android.R.id.content);

			mSplashImageView = new ImageView(this);
			// In recovery the splash is plain white; otherwise it shows an image only when
			// AppCCloud.mSplashFlg is set and stays empty if not.
			if (mRecoverFlg) {
				// 復帰時
				mSplashImageView
						.setBackgroundColor(Color.WHITE);
			} else if (AppCCloud.mSplashFlg) {
				Drawable drawable = new BitmapDrawable(this.getResources(),
						ComImages.getBitmap(38, false, this));
				mSplashImageView.setImageDrawable(drawable);
			}
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT);
			layoutParams.gravity = Gravity.CENTER;
			v.addView(mSplashImageView, layoutParams);

			mProgressBar = new ProgressBar(this, null,
					android.R.attr.progressBarStyleLarge);
			mProgressBar.setIndeterminate(true);
			mProgressBar.setVisibility(View.VISIBLE);
			layoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER;
			v.addView(mProgressBar, layoutParams);

			mWebView.getSettings().setJavaScriptEnabled(true);
			// Exposes this activity's @JavascriptInterface methods to page script as the object
			// SDK.
			mWebView.addJavascriptInterface(this, "SDK");
			mWebView.setWebViewClient(new CustomWebViewClient());
			mWebView.setWebChromeClient(new CustomWebChromeClient());
			mWebView.setVerticalScrollbarOverlay(true);

			WebSettings webSettings = mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webSettings.setSavePassword(false);
			webSettings.setSaveFormData(true);
			mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

			mWebView.getSettings().setLoadWithOverviewMode(true);

			// The page is loaded later by onAppCCloudStarted, and only if the start succeeds.
			appCCloud.start();

		} else {
			// 戻る際のタイマースタート
			checkIncentiveResultTimer(_CHECK_TIME);
		}

		mWebView.requestFocus();

	}

	@Override
	public void onDestroy() {
		try {
			// Drops the drawables of every view under the content frame before removing them,
			// posted through ComUtils.uiThread.
			ComUtils.uiThread(new Runnable() {
				@Override
				public void run() {
					ViewGroup v = (ViewGroup) findViewById(android.R.id.content);
					clearImage(v);
					v.removeAllViews();
				}
			});
			if (mWebView != null) {
				mWebView.stopLoading();
				mWebView.clearCache(true);
				mWebView.clearHistory();
				mWebView.setWebChromeClient(null);
				mWebView.setWebViewClient(null);
				unregisterForContextMenu(mWebView);
				mWebView.removeAllViews();
				mWebView.destroy();
			}
			// The timer is static, so it has to be stopped here or it would keep ticking against
			// this finished activity; initDB then empties the tables.
			cancelCheckIncentiveResultTimer();
			initDB();
			Thread.sleep(200);
		} catch (Exception e) {
		}
		mUrl = null;
		mCurrentUrl = null;
		mWebView = null;
		mProgressBar = null;
		appCCloud = null;
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// saveState returns null when no incentive is in progress, so no reward_data is stored and
		// onCreate takes the fresh path.
		Bundle data = saveState();
		if (data != null) {
			outState.putBundle("reward_data", saveState());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restoreState(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back closes the activity only on pages under URL_REWARD_WEB_POINT; the key is handled
		// here without calling super, so on other pages it does nothing.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				if (!TextUtils.isEmpty(mCurrentUrl)) {
					if(mCurrentUrl.startsWith(Const.URL_REWARD_WEB_POINT)){
						finish();
					}
				}
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result of the auth flow started by callAuth. When reload_flg is true, the current page
		// is reloaded with fresh common parameters, appended with & or ? depending on whether it
		// already has a query; URL_REWARD_WEB_POINT_MNG is opened instead when the WebView has no
		// URL.
		if (requestCode == AppCCloud.REQUEST_CODE_AUTH) {
			if (resultCode != RESULT_OK)
				return;
			Bundle bundle = data.getExtras();
			boolean reloadFlg = bundle.getBoolean("reload_flg", false);
			if (reloadFlg) {
				ArrayList<NameValuePair> arrayList = new ComParameter()
						.createHttpParamList(mContext);
				String url = URLEncodedUtils.format(arrayList, "UTF-8");
				if (mWebView != null && !TextUtils.isEmpty(mWebView.getUrl())) {
					if (mWebView.getUrl().contains("?")) {
						url = new StringBuilder().append(mWebView.getUrl())
								.append("&").append(url).toString();
					} else {
						url = new StringBuilder().append(mWebView.getUrl())
								.append("?").append(url).toString();
					}
				} else {
					url = new StringBuilder()
							.append(Const.URL_REWARD_WEB_POINT_MNG).append("?")
							.append(url).toString();
				}
				final String reloadUrl = url;
				runOnUiThread(new Runnable() {
					public void run() {
						mWebView.loadUrl(reloadUrl);
					}
				});
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Called from page script; starts AppCCloud's recovery activity, whose result arrives in
	 * onActivityResult.
	 */
	@JavascriptInterface
	public void callAuth() {
		appCCloud.callRecoveryActivity();
	}

	/**
	 * Marks the chosen service (type "0") or item (type "1") with status "1" in ComDB, creating
	 * the row if absent, then hands that id back with RESULT_OK and closes. With neither id, an
	 * empty result is still returned.
	 */
	@JavascriptInterface
	public void clickIncentive() {
		ComDB comDB = new ComDB(mContext);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		if (!TextUtils.isEmpty(mServiceId)) {
			AppService appService = comDB.findAppService(mServiceId,
					"0");
			if(appService==null){
				comDB.createAppService(new AppService(mServiceId, "0","1"));
			}else{
				appService.status = "1";
				comDB.storeAppService(appService);
			}
			bundle.putString("service_id", mServiceId);
		} else if (!TextUtils.isEmpty(mItemId)) {
			AppService appService = comDB.findAppService(mItemId,
					"1");
			if(appService==null){
				comDB.createAppService(new AppService(mItemId, "1","1"));
			}else{
				appService.status = "1";
				comDB.storeAppService(appService);
			}
			bundle.putString("item_id", mItemId);
		}
		intent.putExtras(bundle);
		this.setResult(RESULT_OK, intent);
		this.finish();
	}

	@JavascriptInterface
	public void moveWeb(String url) {
		// The new-task flag is needed because the application context, not the activity, starts
		// the viewer.
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	/**
	 * Expects JSON with click_type and an object under the key of the same name, and passes the
	 * entity to ComReward with the current incentive id and type. Polling then starts after 3000
	 * ms. A parse failure skips the timer, while an unknown type still starts it.
	 */
	@JavascriptInterface
	public void click(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			String clickType = jsonObj.getString("click_type");
			if (clickType.equals(_CLICK_TYPE_REWARD_CPA)) {
				EntRewardCPA entRewardCPA = EntRewardCPA.toEntity(jsonObj
						.getJSONObject(_CLICK_TYPE_REWARD_CPA));
				mComReward.clickRewardCPAMoveOut(mContext, mIncentiveId,
						mIncentiveType, entRewardCPA);
			} else if (clickType.equals(_CLICK_TYPE_REWARD_CPI)) {
				EntRewardCPI entRewardCPI = EntRewardCPI.toEntity(jsonObj
						.getJSONObject(_CLICK_TYPE_REWARD_CPI));
				mComReward.clickRewardCPIMoveOut(mContext, mIncentiveId,
						mIncentiveType, entRewardCPI);
			} else if (clickType.equals(_CLICK_TYPE_CROSS_PROMOTION)) {
				EntCrossPromotion entCrossPromotion = EntCrossPromotion
						.toEntity(jsonObj
								.getJSONObject(_CLICK_TYPE_CROSS_PROMOTION));
				mComReward.clickCrossPromotionMoveOut(mContext, mIncentiveId,
						mIncentiveType, entCrossPromotion);
			}

			checkIncentiveResultTimer(_CHECK_TIME * 3);
		} catch (Exception e) {
		}
	}

	/**
	 * Status check polled by the page; returns JSON such as {"status":"complete"}. Any report sent
	 * by checkIncentiveResultStatus happens as a side effect of this call.
	 */
	@JavascriptInterface
	public String clickConfirm() {
		String status = checkIncentiveResultStatus();
		if (status.equals(_RESULT_STATUS_NO)) {
			mComReward.clearFlg();
		}

		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject();
			jsonObj.put("status", status);
		} catch (Exception e) {
		}

		return jsonObj.toString();
	}

	@JavascriptInterface
	public void close() {
		finish();
	}

	/**
	 * Null when no incentive is in progress, so nothing is persisted.
	 */
	private Bundle saveState() {
		if (TextUtils.isEmpty(mIncentiveId)) {
			return null;
		}
		Bundle bundle = new Bundle();
		bundle.putBoolean("rewardAchivedFlg", mRewardAchivedFlg);
		bundle.putInt("targetInstallCount", mTargetInstallCount);
		bundle.putInt("currentInstallCount", mCurrentInstallCount);
		bundle.putString("incentiveId", mIncentiveId);
		bundle.putString("incentiveType", mIncentiveType);
		bundle.putString("serviceId", mServiceId);
		bundle.putString("itemId", mItemId);
		bundle.putString("appsJsonData", mAppsJsonData);
		return bundle;
	}

	private void restoreState(Bundle bundle) {
		if (TextUtils.isEmpty(bundle.getString("incentiveId"))) {
			return;
		}
		mRewardAchivedFlg = bundle.getBoolean("rewardAchivedFlg");
		mTargetInstallCount = bundle.getInt("targetInstallCount");
		mCurrentInstallCount = bundle.getInt("currentInstallCount");
		mIncentiveId = bundle.getString("incentiveId");
		mIncentiveType = bundle.getString("incentiveType");
		mServiceId = bundle.getString("serviceId");
		mItemId = bundle.getString("itemId");
		mAppsJsonData = bundle.getString("appsJsonData");
	}

	/**
	 * Empties incentive progress, so a later saveState returns null.
	 */
	private void clearState() {
		mRewardAchivedFlg = false;
		mTargetInstallCount = 0;
		mCurrentInstallCount = 0;
		mIncentiveId = "";
		mIncentiveType = "";
		mServiceId = "";
		mItemId = "";
		mAppsJsonData = "";
		super.onSaveInstanceState(new Bundle());
	}

	/**
	 * POINT example: target 2, current 2, flag unset and one reward row in status "0" gives
	 * PRE_COMPLETE and reports CPA. APP_SERVICE example: target 3, current 1 and two rows in
	 * status "0" gives 1 + 2 >= 3, so PRE_COMPLETE; current 3 gives COMPLETE and calls
	 * sendCompleteCPI. Any other type gives NO. Each call that meets a threshold sends its report
	 * again.
	 */
	String checkIncentiveResultStatus() {
		ComDB comDB = new ComDB(mContext);
		if (mIncentiveType.equals(_INCENTIVE_TYPE_POINT)) {
			if (mCurrentInstallCount < mTargetInstallCount) {
				return _RESULT_STATUS_NO;
			} else {
				if (mRewardAchivedFlg) {
					mComReward.sendRegistIncentiveCPA(mContext, mIncentiveId);
					return _RESULT_STATUS_COMPLETE;
				} else {
					ArrayList<String> arrayList = comDB
							.findRewardByIncentiveIdAchieveStatus(mIncentiveId,
									"0");
					if (arrayList != null && !arrayList.isEmpty()) {
						mComReward.sendRegistIncentiveCPA(mContext,
								mIncentiveId);
						return _RESULT_STATUS_PRE_COMPLETE;
					} else {
						return _RESULT_STATUS_NO;
					}
				}
			}
		} else if (mIncentiveType.equals(_INCENTIVE_TYPE_APP_SERVICE)) {
			if (mCurrentInstallCount >= mTargetInstallCount) {
				mComReward.sendCompleteCPI(mContext, mIncentiveId);
				return _RESULT_STATUS_COMPLETE;
			} else {
				ArrayList<String> arrayList = comDB
						.findRewardByIncentiveIdAchieveStatus(mIncentiveId, "0");
				if (mCurrentInstallCount + arrayList.size() >= mTargetInstallCount) {
					return _RESULT_STATUS_PRE_COMPLETE;
				}
			}
		}
		return _RESULT_STATUS_NO;
	}

	/**
	 * Empties the cross promotion and reward tables; runs on a fresh start and on destroy.
	 */
	void initDB() {
		ComDB comDB = new ComDB(mContext);
		comDB.clearCrossPromotion();
		comDB.clearReward();
	}

	/**
	 * Rows in status "1" are handled once each, since each is moved to "2" before anything else
	 * and later ticks skip it. POINT sets the achieved flag, while other types add one install.
	 * The page then gets $.update with the reward id, the ad type and, for installs, the new
	 * count.
	 */
	void checkReward() {
		// RewardDB Check
		ComDB comDB = new ComDB(mContext);
		ArrayList<String> arrayList = comDB
				.findRewardByIncentiveIdAchieveStatus(mIncentiveId, "1");

		for (final String rewardId : arrayList) {
			comDB.storeReward(rewardId, "2");
			if (mIncentiveType.equals(_INCENTIVE_TYPE_POINT)) {
				mRewardAchivedFlg = true;
				final String script = new StringBuilder().append("{")
						.append("'reward_id':'").append(rewardId).append("',")
						.append("'ad_type':'").append(_CLICK_TYPE_REWARD_CPA)
						.append("'}").toString();
				runOnUiThread(new Runnable() {
					public void run() {
						mWebView.loadUrl(new StringBuilder()
								.append("javascript:$.update(").append(script)
								.append(");").toString());
					}
				});
			} else {
				mCurrentInstallCount++;
				final String script = new StringBuilder().append("{")
						.append("'reward_id':'").append(rewardId).append("',")
						.append("'ad_type':'").append(_CLICK_TYPE_REWARD_CPI)
						.append("',").append("'install_count':'")
						.append(mCurrentInstallCount).append("'}").toString();
				runOnUiThread(new Runnable() {
					public void run() {
						mWebView.loadUrl(new StringBuilder()
								.append("javascript:$.update(").append(script)
								.append(");").toString());
					}
				});
			}
		}
	}

	/**
	 * Same pattern for cross promotions. Rows in status "1" become "2" by package, each adds one
	 * install and is reported through ComReward, and the page gets its app id and the running
	 * count.
	 */
	void checkCrossPromotion() {

		final ComDB comDB = new ComDB(mContext);
		ArrayList<EntCrossPromotion> arrayList = comDB.findCrossPromotionByInstallStatus("1");
		
		for (final EntCrossPromotion entCrossPromotion : arrayList) {
			comDB.storeCrossPromotionByPkgName(entCrossPromotion.pkg,"2");
			mCurrentInstallCount++;
			mComReward.sendCrossPromotion(mContext, mIncentiveId,
					mIncentiveType, entCrossPromotion);
			final String script = new StringBuilder().append("{")
					.append("'app_id':'").append(entCrossPromotion.appId)
					.append("',").append("'ad_type':'")
					.append(_CLICK_TYPE_CROSS_PROMOTION).append("',")
					.append("'install_count':'").append(mCurrentInstallCount)
					.append("'}").toString();
			runOnUiThread(new Runnable() {
				public void run() {
					mWebView.loadUrl(new StringBuilder()
							.append("javascript:$.update(").append(script)
							.append(");").toString());
				}
			});
		}
	}

	/**
	 * Runs the status check and calls $.complete only when a status was reached; otherwise
	 * ComReward's flag is cleared.
	 */
	String checkComplete() {
		String status = checkIncentiveResultStatus();
		if (status.equals(_RESULT_STATUS_NO)) {
			mComReward.clearFlg();
		} else {
			final String script = new StringBuilder().append("{")
					.append("'status':'").append(status).append("'}")
					.toString();
			runOnUiThread(new Runnable() {
				public void run() {
					mWebView.loadUrl(new StringBuilder()
							.append("javascript:$.complete(").append(script)
							.append(");").toString());
				}
			});
		}
		return status;
	}

	/**
	 * Static, so one poller exists across activity instances; sCheckHandler is bound to the looper
	 * of the thread that started the timer, so the work of each tick runs there.
	 */
	private static CheckTimerTask sCheckTimerTask;
	private static Timer sCheckTimer;
	private static Handler sCheckHandler;

	/**
	 * Does nothing while a timer exists, so repeated calls never stack and a later call's delay is
	 * ignored. The daemon timer fires first after the delay, then every _CHECK_TIME ms.
	 */
	void checkIncentiveResultTimer(long delay) {
		if (sCheckTimer != null)
			return;
		sCheckTimerTask = new CheckTimerTask();
		sCheckHandler = new Handler();
		sCheckTimer = new Timer(true);
		sCheckTimer.schedule(sCheckTimerTask, delay, _CHECK_TIME);
	}

	/**
	 * Static so onDestroy can stop the shared timer; sCheckHandler is left as it is.
	 */
	static void cancelCheckIncentiveResultTimer() {
		if (sCheckTimer != null) {
			sCheckTimer.cancel();
			sCheckTimer = null;

			sCheckTimerTask.cancel();
			sCheckTimerTask = null;
		}
	}

	final class CheckTimerTask extends TimerTask {

		/**
		 * The tick count chooses the work. Every tick checks cross promotions, every 2nd checks
		 * completion, every 3rd checks rewards and every 7th calls checkRewardsAchieveStatus. Tick
		 * 1 also checks completion and achieve status at once, and tick 6, for example, runs the
		 * cross promotion, reward and completion checks.
		 */
		int count = 0;

		public void run() {

			// The TimerTask runs on the timer's thread; posting moves the work to the handler's
			// thread, where exceptions are swallowed so one failing tick does not stop polling.
			sCheckHandler.post(new Runnable() {
				public void run() {
					try {
						count++;

						try {
							// every 7 ticks
							if (count % 7 == 0) {
								mComReward
										.checkRewardsAchieveStatus(mContext,
												mIncentiveId);
							}

							checkCrossPromotion();

							// every 3 ticks
							if (count % 3 == 0) {
								checkReward();
							}

							if (count == 1) {
								checkComplete();
								mComReward.checkRewardsAchieveStatus(mContext, mIncentiveId);
							}
							// every 2 ticks
							if (count % 2 == 0) {
								checkComplete();
							}

						} catch (Exception e) {
						}

					} catch (Exception e) {
					}
				}
			});

		}
	}
	
	/**
	 * An app counts as installed when PackageManager finds its package; NameNotFoundException
	 * means it is not installed.
	 */
	private boolean isInstall(String pkg){
		boolean installed = false;
		if(mPackageManager==null){
			mPackageManager = getPackageManager();
		}
		try{
			mPackageManager.getApplicationInfo(pkg, 0);
			installed = true;
		}catch(PackageManager.NameNotFoundException e){
			installed = false;
		}
		return installed;
	}

	/**
	 * Takes the server's app list JSON from the page and returns it with install states added and
	 * cross promotions trimmed, caching the result in mAppsJsonData. A failure result gives an
	 * empty string, a missing reward_app for APP_SERVICE gives null, and any exception gives
	 * {"result":"failure"}.
	 */
	@JavascriptInterface
	public String editInstallApps(String json) {
		// In recovery the cached output replaces the page's input. It lacks incentive_id and
		// cross_promotion_ratio, which is fine because those are read only when not recovering.
		if (mRecoverFlg) {
			if(!TextUtils.isEmpty(mAppsJsonData)){
				json = mAppsJsonData ;
			}
		}
		try {
			ComDB comDB = new ComDB(mContext);
			JSONObject jsonObj = new JSONObject(json);
			String result = jsonObj.getString("result");

			if (result.equals("failure")) {
				return "";
			}
			
			if (!mRecoverFlg) {
				mIncentiveId = jsonObj.getString("incentive_id");
				mIncentiveType = jsonObj.getString("incentive_type");
				mTargetInstallCount = jsonObj.getInt("target_install_count");
			}

			// pre_complete means the target is already met: a reward row keyed by the incentive id
			// is ensured, the install count is set to the target and polling starts.
			if (result.equals("pre_complete")) {
				if (!comDB.isReward(mIncentiveId)) {
					comDB.createReward(mIncentiveId, mIncentiveId);
				}
				mCurrentInstallCount = mTargetInstallCount;
				checkIncentiveResultTimer(_CHECK_TIME);
			}

			JSONObject jsonRes = new JSONObject();

			if (mIncentiveType.equals(_INCENTIVE_TYPE_APP_SERVICE)) {
				if (!jsonObj.has("reward_app"))
					return null;
				JSONArray rewardApps = jsonObj.getJSONArray("reward_app");
				ArrayList<EntRewardCPI> entRewardCPIs = EntRewardCPI
						.toEntities(rewardApps);

				for (EntRewardCPI entRewardCPI : entRewardCPIs) {
					if (!TextUtils.isEmpty(entRewardCPI.pkg)) {
						// "1" if installed and "0" if not; in recovery, an installed app whose
						// stored CPI record has status "2" is shown as "2", matching its counted
						// state.
						entRewardCPI.installStatus = isInstall(entRewardCPI.pkg)?"1":"0";
						if(mRecoverFlg){
							if(entRewardCPI.installStatus.equals("1")){
								if(comDB.findRegistCPI(entRewardCPI.pkg).status.equals("2")){
									entRewardCPI.installStatus = "2";
								}
							}
						}
					}
				}

				jsonRes.put("reward_app", EntRewardCPI.toJsons(entRewardCPIs));
			}
			
			JSONArray crossPromotionAs = jsonObj
					.getJSONArray("cross_promotion_a");
			ArrayList<EntCrossPromotion> entCrossPromotionAs = EntCrossPromotion
					.toEntities(crossPromotionAs);
			// Each list is annotated and filtered by editCrossPromotion, which behaves differently
			// in recovery.
			entCrossPromotionAs = editCrossPromotion(entCrossPromotionAs);

			JSONArray crossPromotionBs = jsonObj
					.getJSONArray("cross_promotion_b");
			ArrayList<EntCrossPromotion> entCrossPromotionBs = EntCrossPromotion
					.toEntities(crossPromotionBs);
			entCrossPromotionBs = editCrossPromotion(entCrossPromotionBs);

			JSONArray crossPromotionCs = jsonObj
					.getJSONArray("cross_promotion_c");
			ArrayList<EntCrossPromotion> entCrossPromotionCs = EntCrossPromotion
					.toEntities(crossPromotionCs);
			entCrossPromotionCs = editCrossPromotion(entCrossPromotionCs);

			// Fresh lists are trimmed to the server ratio; recovery returns them whole because the
			// cached lists were already trimmed.
			if (!mRecoverFlg) {
				String ratio = jsonObj.getString("cross_promotion_ratio");
				jsonRes = editCrossPromotionRatio(jsonRes, ratio,
						entCrossPromotionAs, entCrossPromotionBs,
						entCrossPromotionCs);
			} else {
				jsonRes.put("cross_promotion_a",
						EntCrossPromotion.toJsons(entCrossPromotionAs));
				jsonRes.put("cross_promotion_b",
						EntCrossPromotion.toJsons(entCrossPromotionBs));
				jsonRes.put("cross_promotion_c",
						EntCrossPromotion.toJsons(entCrossPromotionCs));
			}

			jsonRes.put("current_install_count", mCurrentInstallCount);
			jsonRes.put("result", "success");
			
			mAppsJsonData = jsonRes.toString();

			// The impression is sent only for a fresh successful response, never for a cached
			// recovery replay.
			if (!mRecoverFlg&&result.equals("success")) {
				mComReward.sendImpression(mContext, jsonRes);
			}
			return mAppsJsonData;
		} catch (Exception e) {
			try {
				return new JSONObject().put("result", "failure").toString();
			} catch (Exception ex) {
				return null;
			}
		}
	}

	/**
	 * Adds installStatus "1" or "0" to each other_app entry; returns null for empty input, a
	 * non-success result, a missing other_app or any exception.
	 */
	@JavascriptInterface
	public String editInstallOtherApps(String json) {
		
		if(TextUtils.isEmpty(json)){
			return null;
		}
		
		try{
			JSONObject jsonObj = new JSONObject(json);
			String result = jsonObj.getString("result");
	
			if (!result.equals("success")) {
				return null;
			}
			
			if (!jsonObj.has("other_app"))
				return null;
			
			JSONArray otherApps = jsonObj.getJSONArray("other_app");
			ArrayList<EntOtherApp> entOtherApps = EntOtherApp.toEntities(otherApps);
			for (EntOtherApp entOtherApp : entOtherApps) {
				entOtherApp.installStatus = isInstall(entOtherApp.pkg)?"1":"0";
			}
			
			JSONObject jsonRes = new JSONObject();
			jsonRes.put("other_app", EntOtherApp.toJsons(entOtherApps));
			
			return jsonRes.toString();
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * Opens the store page for the package with a referrer built from this app's package name;
	 * failures, such as no store app, are ignored.
	 */
	@JavascriptInterface
	public void clickOtherApp(String pkg) {
		try {
			Uri uri = Uri.parse(new StringBuilder()
					.append("market://details?id=").append(pkg)
					.append("&referrer=appC_").append(mContext.getPackageName())
					.toString());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Marks each entry "1" if installed or "0" if not, changing and returning the same list.
	 * Fresh: installed entries are removed so only apps still to install are offered. Recovery:
	 * every entry is kept, and installed ones stored as "2" in ComDB are marked "2".
	 */
	private ArrayList<EntCrossPromotion> editCrossPromotion(
			ArrayList<EntCrossPromotion> entCrossPromotions) {
		
		ComDB comDB = new ComDB(mContext);
		for (EntCrossPromotion entCrossPromotion : entCrossPromotions) {
			entCrossPromotion.installStatus = isInstall(entCrossPromotion.pkg)?"1":"0";
			if(mRecoverFlg){
				if(entCrossPromotion.installStatus.equals("1")){
					EntCrossPromotion storedCrossPromotion = comDB.findCrossPromotionByPkgName(entCrossPromotion.pkg);
					if(storedCrossPromotion!=null&&storedCrossPromotion.installStatus.equals("2")){
						entCrossPromotion.installStatus = "2";
					}
				}
			}
		}

		if (!mRecoverFlg) {
			Iterator<EntCrossPromotion> iterator = entCrossPromotions
					.iterator();
			while (iterator.hasNext()) {
				EntCrossPromotion entCrossPromotion = iterator.next();
				if (entCrossPromotion.installStatus.equals("1")) {
					iterator.remove();
				}
			}
			return entCrossPromotions;
		} else {
			return entCrossPromotions;
		}
	}

	/**
	 * Uses the second, third and fourth comma-separated values of ratio as quotas for A, B and C,
	 * and a shortfall in one list carries over to the next. Example: quotas 2,1,1 with sizes 1,5,3
	 * gives 9 entries, more than 4, so A gives 1 (carry 1), B gives 1+1=2 and C gives 1, for 4 in
	 * all. A shortfall left after C is not filled. When every list fits within the total, the
	 * lists are returned untrimmed.
	 */
	private JSONObject editCrossPromotionRatio(JSONObject jsonRes, String ratio,
			ArrayList<EntCrossPromotion>... entCrossPromotions) {
		String[] ratios = ratio.split(",");

		int countA = Integer.parseInt(ratios[1]);
		int countB = Integer.parseInt(ratios[2]);
		int countC = Integer.parseInt(ratios[3]);
		int countAll = countA + countB + countC;

		ArrayList<EntCrossPromotion> entCrossPromotionAs = entCrossPromotions[0];
		ArrayList<EntCrossPromotion> entCrossPromotionBs = entCrossPromotions[1];
		ArrayList<EntCrossPromotion> entCrossPromotionCs = entCrossPromotions[2];

		// 利用可能な数
		if (entCrossPromotionAs.size() + entCrossPromotionBs.size()
				+ entCrossPromotionCs.size() <= countAll) {
			try {
				jsonRes.put("cross_promotion_a",
						EntCrossPromotion.toJsons(entCrossPromotionAs));
				jsonRes.put("cross_promotion_b",
						EntCrossPromotion.toJsons(entCrossPromotionBs));
				jsonRes.put("cross_promotion_c",
						EntCrossPromotion.toJsons(entCrossPromotionCs));
				return jsonRes;
			} catch (Exception e) {
				return jsonRes;
			}
		}

		int subCount = 0;
		List<EntCrossPromotion> resCrossPromotionAs;
		if (countA <= entCrossPromotionAs.size()) {
			resCrossPromotionAs = entCrossPromotionAs.subList(0, countA);
		} else {
			resCrossPromotionAs = entCrossPromotionAs.subList(0,
					entCrossPromotionAs.size());
			subCount = countA - entCrossPromotionAs.size();
		}

		List<EntCrossPromotion> resCrossPromotionBs;
		if (subCount + countB <= entCrossPromotionBs.size()) {
			resCrossPromotionBs = entCrossPromotionBs.subList(0, subCount
					+ countB);
			subCount = 0;
		} else {
			resCrossPromotionBs = entCrossPromotionBs.subList(0,
					entCrossPromotionBs.size());
			subCount = subCount + countB - entCrossPromotionBs.size();
		}
		List<EntCrossPromotion> resCrossPromotionCs;
		if (subCount + countC <= entCrossPromotionCs.size()) {
			resCrossPromotionCs = entCrossPromotionCs.subList(0, subCount
					+ countC);
			subCount = 0;
		} else {
			resCrossPromotionCs = entCrossPromotionCs.subList(0,
					entCrossPromotionCs.size());
			subCount = subCount + countC - entCrossPromotionCs.size();
		}

		try {
			jsonRes.put("cross_promotion_a",
					EntCrossPromotion.toJsons(resCrossPromotionAs));
			jsonRes.put("cross_promotion_b",
					EntCrossPromotion.toJsons(resCrossPromotionBs));
			jsonRes.put("cross_promotion_c",
					EntCrossPromotion.toJsons(resCrossPromotionCs));
			return jsonRes;
		} catch (Exception e) {
			return jsonRes;
		}
	}

	/**
	 * Recursively removes image, progress, thumb and background drawables from a view tree so
	 * views no longer hold the bitmaps.
	 */
	private static final void clearImage(View v) {
		if (v instanceof ImageButton) {
			((ImageButton) v).setImageDrawable(null);
		} else if (v instanceof ImageView) {
			((ImageView) v).setImageDrawable(null);
		} else if (v instanceof SeekBar) {
			SeekBar seekBar = (SeekBar) v;
			seekBar.setProgressDrawable(null);
			seekBar.setThumb(null);
		}
		v.setBackgroundDrawable(null);
		if (v instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) v;
			final int size = viewGroup.getChildCount();
			for (int i = 0; i < size; i++) {
				clearImage(viewGroup.getChildAt(i));
			}
		}
	}

	class CustomWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap bitmap) {
			// Opening any reward page other than the two recovery pages ends recovery: the timer
			// stops and incentive state is cleared, so a new incentive starts from zero.
			// shouldOverrideUrlLoading applies the same check.
			mCurrentUrl = url;
			if (url.startsWith(Const.URL_REWARD_WEB)
					&& !url.startsWith(Const.URL_REWARD_WEB_POINT_APP)
					&& !url.startsWith(Const.URL_REWARD_WEB_APP_SERVICE)) {
				// 復帰タイマーキャンセル
				mRecoverFlg = false;
				cancelCheckIncentiveResultTimer();
				clearState();
			}
			if (mProgressBar != null
					&& mProgressBar.getVisibility() == View.GONE) {
				mProgressBar.setIndeterminate(true);
				mProgressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			mCurrentUrl = url;
			// Non-server URLs open in an external app and return true so the WebView does not load
			// them; a missing handler is ignored.
			if (!ComUtils.isServerPage(url)) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
				return true;
			}
			if (url.startsWith(Const.URL_REWARD_WEB)
					&& !url.startsWith(Const.URL_REWARD_WEB_POINT_APP)
					&& !url.startsWith(Const.URL_REWARD_WEB_APP_SERVICE)) {
				// 復帰タイマーキャンセル
				mRecoverFlg = false;
				cancelCheckIncentiveResultTimer();
				clearState();
			}
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mCurrentUrl = url;
			if (mProgressBar != null
					&& mProgressBar.getVisibility() == View.VISIBLE) {
				mProgressBar.setIndeterminate(false);
				mProgressBar.setVisibility(View.GONE);
			}
			// In recovery, each finished page restarts polling after 3000 ms; this has no effect
			// while the timer is already running.
			if (mRecoverFlg) {
				checkIncentiveResultTimer(_CHECK_TIME * 3);
			}
		}

	}

	class CustomWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Past 40% the splash fades once; past 70% the spinner is hidden if onPageFinished has
			// not already hidden it.
			if (newProgress > 40 && mSplashImageView.getVisibility() == View.VISIBLE) {
				anim();
			}
			if (newProgress > 70 && mProgressBar != null
					&& mProgressBar.getVisibility() == View.VISIBLE) {
				mProgressBar.setIndeterminate(false);
				mProgressBar.setVisibility(View.GONE);
			}
		}

		/**
		 * A non-null animation means a fade is running, so none is restarted. The 1500 ms fade
		 * with fillAfter keeps the splash transparent until the end callback hides it; once the
		 * view is GONE, onProgressChanged no longer calls anim.
		 */
		private void anim() {
			// アニメーション中以外
			if (mSplashImageView.getAnimation() != null)
				return;
			AlphaAnimation animation = ComImages.getAnimation(1f, 0f, 1500);
			animation.setFillAfter(true);
			animation
					.setAnimationListener(new AnimationAbstract() {
						@Override
						public void onAnimationEnd(Animation anim) {
							new Handler(Looper.getMainLooper())
									.post(new Runnable() {
										@Override
										public void run() {
											mSplashImageView
													.setVisibility(View.GONE);
											mSplashImageView.setAnimation(null);
										}
									});
						}
					});
			mSplashImageView.startAnimation(animation);
		}

		/**
		 * Empty defaults, so the listener only needs to override onAnimationEnd.
		 */
		public abstract class AnimationAbstract implements Animation.AnimationListener {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		}
	}

	/**
	 * Called by AppCCloud after start(); mUrl is loaded only on success. mWebView is checked again
	 * inside the runnable because onDestroy may set it to null before the posted work runs.
	 */
	@Override
	public void onAppCCloudStarted(boolean resultFlg) {
		if (resultFlg) {
			if (mWebView != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mWebView == null)
							return;
						mWebView.resumeTimers();
						mWebView.loadUrl(mUrl);
					}
				});
			}
		}
	}
}
