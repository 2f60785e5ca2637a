/*
 * Entry point of an Android client library. A constructor stores the Context (and the Activity, if
 * given) and registers a start listener in a static map. on() adds APIs to a static set, and
 * start() builds the matching facades and requests ad info; the ad-info callback loads the ad
 * config through ComAd. When the ad config finishes, an Activity-started instance loads the other
 * APIs and starts a timer that polls the pending-API set until it empties (success) or the retries
 * run out (failure), then notifies and drops listeners. The facades _Ad, _Gamers, _Data and
 * _Reward wrap lazily created helpers, and the screen-opening calls need the stored Activity, so
 * on() must come before start().
 */
package net.dravivan.cloud.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import net.dravivan.cloud.sdk.entity.AdInfo;
import net.dravivan.cloud.sdk.entity.AppService;
import net.dravivan.cloud.sdk.entity.EntDataStore;
import net.dravivan.cloud.sdk.entity.EntLeaderBoard;
import net.dravivan.cloud.sdk.entity.EntMessage;
import net.dravivan.cloud.sdk.entity.HttpData;

/**
 * AppCサービス:クラウド ライブラリの入口となるクラス
 */
public final class AppCCloud {

	/**
	 * 使用するAPIの定義
	 */
	public static enum API {
		/**
		 * Each value added with on() stays in sAPISet until its config load succeeds, so the set
		 * doubles as the list of loads still pending; an empty set means every load has finished.
		 */
		AD, GAMERS, DATA, REWARD
	}

	/** ライブラリ利用状況のステータス */
	static enum Status {
		/**
		 * Shared with ComAd, ComGamers and ComData through their sStatus fields; in callListeners
		 * only SUCCESS is reported to listeners as true.
		 */
		INIT, SUCCESS, FAILURE, LOADING;
	}
	
	/**
	 * Guards the facade creation in start() and the check-and-null of the timer in cancelConfig().
	 */
	private static final Object _LOCK = new Object();
	
	/**
	 * A listener's map key is one of these prefixes plus its hashCode. callListeners with the
	 * "all_" prefix notifies every entry; any other prefix notifies only keys that start with it.
	 */
	private static final String _LISTENER_PREFIX_ALL = "all_";
	private static final String _LISTENER_PREFIX_ACTIVITY = "activity_";
	private static final String _LISTENER_PREFIX_CONTEXT = "context_";
	
	/**
	 * 購入のリクエストコード
	 */
	public static final int REQUEST_CODE_PURCHASE = 33581;
	/**
	 * {@link _Reward#callRewardServiceActivity(String)}で使用するリクエストコード
	 */
	public static final int REQUEST_CODE_REWARD_SERVICE = 33582;

	/**
	 * {@link #callRecoveryActivity()}で使用するリクエストコード
	 */
	static final int REQUEST_CODE_AUTH = 33583;

	/**
	 * 購入アイテムIDを受け渡すためのKEY
	 */
	public static final String KEY_PURCHASE_ITEM_ID = "item_id";
	/**
	 * 特権サービスIDを受け渡すためのKEY
	 */
	public static final String KEY_REWARD_SERVICE_ID = "service_id";
	static final String KEY_AUTH_RELOAD_FLG = "reload_flg";
	/**
	 * Built in the static initializer from a hidden instance, so its methods use that hidden
	 * instance's mComAd, not the one of an instance the app constructs. finish() nulls it, and the
	 * next init() re-creates it from the new instance.
	 */
	static _CPI CPI;
	/**
	 * Static, so listeners registered by every instance share it; an entry is removed once its
	 * callback returns without throwing.
	 */
	private static ConcurrentHashMap<String, OnAppCCloudStartedListener> sOnAppCCloudStartedListenerMap = new ConcurrentHashMap<String, OnAppCCloudStartedListener>();
	
	/** 広告機能にアクセスするためのフィールド */
	public _Ad Ad;
	/** ゲーマーズ機能にアクセスするためのフィールド */
	public _Gamers Gamers;
	/** シンプルデータ機能にアクセスするためのフィールド */
	public _Data Data;
	/** 特権特典機能にアクセスするためのフィールド */
	public _Reward Reward;
	/** 使用するAPIのリスト */
	private static EnumSet<API> sAPISet = EnumSet.noneOf(API.class);
	
	private static CheckConfigTimerTask sCheckConfigTimerTask;
	private static Timer sConfigTimer;
	/**
	 * Handler() with no arguments binds to the Looper of the thread that first loads this class,
	 * so the timer's checks and the listener calls posted to it run on that thread.
	 */
	private static Handler sConfigHandler = new Handler();

	static {
		// CPI機能はインスタンス生成前から利用できるようにする
		CPI = new AppCCloud().new _CPI();
	}

	/** 画面の呼び出しに利用するActivityインスタンス */
	private Activity mActivity;
	/** 各機能で利用するcontextインスタンス */
	private Context mContext;
	/**
	 * Created either by loadAd() with the ad-started listener or by _CPI.init() without one, then
	 * reused by later calls on the same instance.
	 */
	private ComAd mComAd;
	/** Activityで開始したかのフラグ */
	private boolean mExecConfigsFlg = false;
	/** 起動画面をAppCCloudが設定するフラグ */
	static boolean mSplashFlg = true;

	/**
	 * Used only by the static initializer to give CPI an outer instance.
	 */
	private AppCCloud() {
	}

	/**
	 * AppCCloud機能ライブラリを開始します。ActivityがOnAppCCloudStartedListenerを実装していればリスナーとして登録します。
	 * 
	 * @param activity
	 */
	public AppCCloud(Activity activity) {
		try {
			// The cast is evaluated before init is entered, so a non-listener Activity throws
			// before any state is set and init then runs exactly once on the fallback path.
			init(activity, activity.getApplicationContext(), (OnAppCCloudStartedListener) activity);
		} catch (Exception e) {
			// Activityがリスナーを実装していない場合はリスナーなしで初期化
			init(activity, activity.getApplicationContext(), null);
		}
	}

	/**
	 * AppCCloud機能ライブラリを指定したリスナーで開始します。
	 * 
	 * @param activity
	 * @param onAppCCloudStartedListener
	 */
	public AppCCloud(Activity activity, OnAppCCloudStartedListener onAppCCloudStartedListener) {
		// The listener may be null; setListener ignores a null listener.
		init(activity, activity.getApplicationContext(), onAppCCloudStartedListener);
	}
	
	/**
	 * AppCCloud機能ライブラリをActivityなしで開始します。
	 * 
	 * @param context
	 * @param onAppCCloudStartedListener
	 */
	AppCCloud(Context context, OnAppCCloudStartedListener onAppCCloudStartedListener) {
		// With no Activity, mExecConfigsFlg stays false, so only the ad config result is reported
		// (to "context_" listeners) and the other APIs are never loaded.
		init(null, context, onAppCCloudStartedListener);
	}

	/**
	 * The null checks re-create Ad and CPI after finish() has nulled them, so a fresh instance
	 * works again.
	 */
	private void init(Activity activity, Context context, OnAppCCloudStartedListener onAppCCloudStartedListener) {
		mContext = context;
		if (Ad == null)
			Ad = new _Ad();
		if (CPI == null)
			CPI = new _CPI();
		if (sAPISet == null)
			sAPISet = EnumSet.noneOf(API.class);
		if (sConfigHandler == null)
			sConfigHandler = new Handler();

		// Activityで開始したかのフラグ
		mExecConfigsFlg = activity != null;
		if (mExecConfigsFlg)
			mActivity = activity;
		
		// リスナーをセット
		setListener(mExecConfigsFlg ? _LISTENER_PREFIX_ACTIVITY : _LISTENER_PREFIX_CONTEXT, onAppCCloudStartedListener);
	}

	/**
	 * 利用するAPIを設定します。
	 * 
	 * @param api 利用したいAPI
	 * @return AppCCloudインスタンス
	 */
	public AppCCloud on(API api) {
		// The set is static, so an API switched on through any instance is loaded by whichever
		// instance runs loadConfigs; adding it twice has no effect.
		sAPISet.add(api);
		return this;
	}

	/**
	 * スプラッシュをAppCCloudが表示するかのフラグ設定値です。デフォルトは表示する(true)です。
	 * 
	 * @param flg スプラッシュを表示するかのフラグ
	 * @return AppCCloudインスタンス
	 */
	public AppCCloud onSplash(boolean flg) {
		// Static, so the last value set by any instance applies to all of them.
		mSplashFlg = flg;
		return this;
	}

	/**
	 * Only APIs switched on by the time start() or the config load runs get a facade; the other
	 * fields stay null. Ad always exists from init.
	 */
	private void create() {
		if (sAPISet.contains(API.GAMERS) && Gamers == null)
			Gamers = new _Gamers();
		if (sAPISet.contains(API.DATA) && Data == null)
			Data = new _Data();
		if (sAPISet.contains(API.REWARD) && Reward == null)
			Reward = new _Reward();
	}

	/**
	 * 設定済みのAPIを開始します。
	 * 
	 * @return AppCCloudインスタンス
	 */
	public AppCCloud start() {
		// The lock makes create()'s null-check-then-assign and the ad-info request a single step
		// when start() is called from several threads.
		synchronized (_LOCK) {
			create();
			createAdInfo();
		}
		return this;
	}

	private void createAdInfo() {
		// The AdInfo delivered to the callback is ignored; loadAd runs whatever it holds.
		ComID.createAdInfo(mContext, new ComID.OnGetAdInfoListener() {
			@Override
			public void onResult(AdInfo adInfo) {
				loadAd();
			}
		});
	}

	private void loadAd() {

		// Adding AD keeps the pending set non-empty while the ad config loads; the callback
		// removes it whatever the outcome.
		sAPISet.add(API.AD);
		
		// The listener is attached only when this instance first creates mComAd, so a ComAd made
		// earlier by _CPI.init() on this instance has no ad-started listener.
		if (mComAd == null) {
			mComAd = new ComAd(new ComAd.OnAppCCloudAdStartedListener() {
				@Override
				public void onFinished(Status status) {
					sAPISet.remove(API.AD);
					
					// Activityで開始した場合は他のAPIの設定読み込みへ進み、Contextの場合は広告の結果のみ通知する
					if (mExecConfigsFlg) {
						// An ad failure is reported to the Activity listeners at once and the
						// other APIs are skipped. Otherwise checkLoadConfigs starts polling after
						// 500 ms, or does nothing if a timer is already running.
						if (status == Status.FAILURE) {
							callListeners(_LISTENER_PREFIX_ACTIVITY, status);
						} else {
							checkLoadConfigs(500);
						}
					} else {
						callListeners(_LISTENER_PREFIX_CONTEXT, status);
					}
				}
			});
		}

		// The Activity is preferred when present, and the application Context is used otherwise.
		if (mActivity != null) {
			mComAd.loadConfig(mActivity);
		} else {
			mComAd.loadConfig(mContext);
		}
	}

	/**
	 * 使用したAPIを後処理し、AppCCloudで使用したリソースを解放します。
	 */
	public void finish() {
		try {
			// All teardown runs inside the Runnable given to ComUtils.connThread, and every
			// exception is swallowed, so a failing step skips the steps after it without telling
			// the caller.
			ComUtils.connThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Cancelling first stops further timer ticks before the listener map is
						// cleared.
						cancelConfig();
						sOnAppCCloudStartedListenerMap.clear();
						// The statuses are set to null here, while clear() resets them to INIT.
						ComAd.sStatus = null;
						ComData.sStatus = null;
						ComGamers.sStatus = null;
						
						if (Ad != null) {
							Ad.clear();
						}
						if (Gamers != null) {
							// Pending leaderboards and data are sent before their helpers are
							// dropped, because clear() nulls the helper that holds them.
							Gamers.sendLeaderBoards();
							Gamers.clear();
						}
						if (Data != null) {
							Data.sendData();
							Data.clear();
						}
						if (sAPISet != null)
							sAPISet.clear();
						if (sOnAppCCloudStartedListenerMap != null) {
							sOnAppCCloudStartedListenerMap.clear();
						}
						
						// After this the instance's facade fields are null; constructing a new
						// instance runs init again, which re-creates Ad and CPI.
						Ad = null;
						CPI = null;
						Gamers = null;
						Data = null;
						Reward = null;
						mActivity = null;
						mContext = null;
						mComAd = null;
					} catch (Exception e) {
					}
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * 設定されている全ての機能を内部状態まで含めてクリアします。</br>
	 * 広告表示状態や各種ログデータなどを全てクリアします。</br>
	 */
	public void clear() {
		try {
			if (Gamers != null) {
				Gamers.sendLeaderBoards();
				Gamers.clear();
			}
			if (Data != null) {
				Data.sendData();
				Data.clear();
			}
			
			// Runs on the calling thread, so the caller is blocked for 3000 ms after the sends are
			// issued and before the local stores are removed.
			Thread.sleep(3000);
			// ゲーマーズ
			ComAd.sStatus = Status.INIT;
			// Unlike finish(), the statuses go back to INIT, and the stored leaderboards and data
			// are deleted through fresh helpers using mContext.
			ComGamers.sStatus = Status.INIT;
			new ComGamers().removeLeaderBoards(mContext);
			// データストア
			ComData.sStatus = Status.INIT;
			new ComData().removeDatas(mContext);
			// 広告
			if (Ad != null) {
				Ad.clear();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * リカバリー画面を呼び出します。
	 */
	public void callRecoveryActivity() {
		try {
			// When the instance was started from a Context, mActivity is null; the resulting
			// exception is swallowed and nothing opens. The result arrives in the Activity's
			// onActivityResult with REQUEST_CODE_AUTH.
			Intent intent = new Intent(mActivity, AppCRecoveryActivity.class);
			mActivity.startActivityForResult(intent, REQUEST_CODE_AUTH);
		} catch (Exception e) {
		}
	}

	/**
	 * Package-private pass-throughs to ComAd; each method first makes sure mComAd exists, using
	 * ComAd's no-argument constructor.
	 */
	final class _CPI {

		void registCPIMoveGooglePlay(Context context, HashMap<String, String> params, String google_referrer) {
			init();
			mComAd.registCPIMoveMarket(context, params, google_referrer);
		}

		HttpData getCPIList(Context context, HashMap<String, String> params) {
			init();
			return mComAd.getCPIList(context, params);
		}

		void sendCPI(Context context, String target_bundle) {
			init();
			mComAd.sendCPI(context, target_bundle);
		}

		private void init() {
			if (mComAd == null)
				mComAd = new ComAd();
		}
	}

	/** 広告機能を持ったClass */
	public final class _Ad {

		/** 広告リストが表示中かのフラグ */
		public static boolean showAdListFlg = false;
		
		// 広告
		private AppCCutinView mAppCutInView;
		/**
		 * At most one interstitial is held, because every callRecInterstitial variant disposes of
		 * the current one before it builds the next.
		 */
		private AppCRecInterstitialView mAppCRecInterstitialView;
		/**
		 * Grows with every setMatchApp call and is not emptied by clear(), so refreshMatchApp
		 * reloads every view ever registered on this facade.
		 */
		private ArrayList<AppCMatchApp> matchApps;

		/**
		 * AppCPr　広告リストを表示する
		 */
		public void callWebActivity() {
			callWebActivity(false);
		}

		/**
		 * AppCPr　広告リストを表示する
		 * 
		 * @param customFlg 広告リスト画面に渡すカスタムフラグ
		 */
		public void callWebActivity(boolean customFlg) {
			// Needs mActivity; the list screen receives "pr_type" set to "pr_list" and the custom
			// flag.
			Intent intent = new Intent(mActivity, AppCAdActivity.class);
			intent.putExtra("pr_type", "pr_list");
			intent.putExtra("custom_flg", customFlg);
			mActivity.startActivity(intent);
		}

		/**
		 * AppCPrウェブリストが呼び出し中かの状態を返却
		 */
		public boolean isWebActivity() {
			// Reads a static flag, so the value is shared by every _Ad; clear() resets it to
			// false.
			return showAdListFlg;
		}

		/**
		 * AppCPr利用規約への画面表示
		 */
		public void callAgreementActivity() {
			Intent intent = new Intent(mActivity, AppCAgreementActivity.class);
			mActivity.startActivity(intent);
		}

		
		/**
		 * [カットイン]カットインの事前初期化です。カットインを表示する前に呼び出してください。
		 */
		public void initCutin() {
			// The view is created once per facade and re-initialised on every call; callCutin does
			// nothing until this has run.
			if (mAppCutInView == null)
				mAppCutInView = new AppCCutinView(mActivity);
			mAppCutInView.init();
		}

		/**
		 * [カットイン]カットイン広告を表示します。
		 */
		public void callCutin() {
			callCutin("anywhere", false);
		}
		/**
		 * [カットイン]終了時用のカットイン広告を表示します。[表示位置]finish [アプリ終了フラグ]true
		 */
		public void callCutinFinish() {
			callCutin("finish", true);
		}

		/**
		 * [カットイン]終了時用のカットイン広告を表示します。
		 * 
		 * @param finishFlg 終了フラグ
		 */
		public void callCutinFinish(boolean finishFlg) {
			callCutin("finish", finishFlg);
		}

		/**
		 * [カットイン]カットインが起動しているかのフラグを取得します。
		 * 
		 * @return 起動状態のフラグ
		 */
		public boolean isCutinView() {
			if (mAppCutInView == null)
				return false;
			return mAppCutInView.dispFlag;
		}

		/**
		 * position is "anywhere" or "finish" from the public wrappers, and "select" is always
		 * passed as the second argument to show.
		 */
		private void callCutin(String position, boolean finishFlg) {
			if (mAppCutInView == null) {
				Log.w("appC", "cutin not Initialize.");
				return;
			}
			mAppCutInView.show(position, "select", finishFlg);
		}
		
		/**
		 * [推奨/バナー]推奨バナーを取得
		 */
		public AppCRecBannerView loadRecBannerView() {
			AppCRecBannerView appCRecBannerView = new AppCRecBannerView(mActivity);
			// The view is built with the Activity, but createView receives the application
			// Context.
			return appCRecBannerView.createView(mActivity.getApplicationContext());
		}
		
		/**
		 * [推奨/インタースティシャル]表示中のインタースティシャルを破棄します。
		 */
		public void initRecInterstitial() {
			// Calls onInit on the held interstitial and drops it, so a later isRecInterstitial
			// returns false until a new one is built.
			if (mAppCRecInterstitialView != null) {
				mAppCRecInterstitialView.onInit();
				mAppCRecInterstitialView = null;
			}
		}

		/**
		 * Each variant builds a new view from mActivity; the boolean argument is true only for the
		 * Finish variants, and the listener is optional.
		 */
		public void callRecInterstitial() {
			initRecInterstitial();
			mAppCRecInterstitialView = new AppCRecInterstitialView(mActivity, false);
		}

		public void callRecInterstitial(OnRecInterstitialListener onRecInterstitialListener) {
			initRecInterstitial();
			mAppCRecInterstitialView = new AppCRecInterstitialView(mActivity, false, onRecInterstitialListener);
		}

		public void callRecInterstitialFinish() {
			initRecInterstitial();
			mAppCRecInterstitialView = new AppCRecInterstitialView(mActivity, true);
		}
		
		public void callRecInterstitialFinish(OnRecInterstitialListener onRecInterstitialListener) {
			initRecInterstitial();
			mAppCRecInterstitialView = new AppCRecInterstitialView(mActivity, true, onRecInterstitialListener);
		}

		/**
		 * [推奨/インタースティシャル]インタースティシャルが起動しているかのフラグを取得します。
		 * 
		 * @return 起動状態のフラグ
		 */
		public boolean isRecInterstitial() {
			if (mAppCRecInterstitialView == null)
				return false;
			return mAppCRecInterstitialView.dispFlag;
		}

		
		public AppCSimpleView loadSimpleView() {
			AppCSimpleView appCSimpleView = new AppCSimpleView(mActivity);
			// Omitted colour arguments are passed to createView as null.
			return appCSimpleView.createView(null, null);
		}

		public AppCSimpleView loadSimpleView(String backBorderColor) {
			AppCSimpleView appCSimpleView = new AppCSimpleView(mActivity);
			return appCSimpleView.createView(backBorderColor, null);
		}

		public AppCSimpleView loadSimpleView(String backBorderColor, String fontColor) {
			AppCSimpleView appCSimpleView = new AppCSimpleView(mActivity);
			return appCSimpleView.createView(backBorderColor, fontColor);
		}
		

		/**
		 * [バナー]バナーを取得します。
		 */
		public AppCBannerView loadBannerView() {
			AppCBannerView appCBannerView = new AppCBannerView(mActivity);
			return appCBannerView.createView();
		}
		
		/**
		 * [マーキー]マーキーを取得します。
		 */
		public AppCMarqueeView loadMarqueeView() {
			AppCMarqueeView appCMarqueeView = new AppCMarqueeView(mActivity);
			return appCMarqueeView.createView(null);
		}

		/**
		 * [マーキー]マーキーを取得します。
		 * 
		 * @param marqColor 文字色
		 */
		public AppCMarqueeView loadMarqueeView(String marqColor) {
			AppCMarqueeView appCMarqueeView = new AppCMarqueeView(mActivity);
			return appCMarqueeView.createView(marqColor);
		}

		/**
		 * [アイコン]アイコンを取得します。
		 */
		public AppCMoveIconView loadMoveIconView() {
			AppCMoveIconView appCMoveIconView = new AppCMoveIconView(mActivity);
			return appCMoveIconView.createView(null, null);
		}

		/**
		 * [アイコン]アイコンを取得します。
		 * 
		 * @param backBorderColor スキン色
		 */
		public AppCMoveIconView loadMoveIconView(String backBorderColor) {
			AppCMoveIconView appCMoveIconView = new AppCMoveIconView(mActivity);
			return appCMoveIconView.createView(backBorderColor, null);
		}

		/**
		 * [アイコン]アイコンを取得します。
		 * 
		 * @param backBorderColor スキン色
		 * @param fontColor 文字色
		 */
		public AppCMoveIconView loadMoveIconView(String backBorderColor, String fontColor) {
			AppCMoveIconView appCMoveIconView = new AppCMoveIconView(mActivity);
			return appCMoveIconView.createView(backBorderColor, fontColor);
		}

		/** マッチアプリ広告を表示するViewを設定します。 */
		public void setMatchAppView(View view) {
			initMatchApp();
			// Each call appends a new AppCMatchApp, so registering the same view twice keeps two
			// entries.
			matchApps.add(new AppCMatchApp(mActivity, view));
		}

		/** マッチアプリ広告を表示するViewを設定します。 */
		public void setMatchAppViews(List<? extends View> views) {
			// The list is copied into an array and handled by the varargs overload.
			setMatchAppViews(views.toArray(new View[views.size()]));
		}

		/** マッチアプリ広告を表示するViewを設定します。 */
		public void setMatchAppViews(View... views) {
			initMatchApp();
			matchApps.add(new AppCMatchApp(mActivity, views));
		}

		/** マッチアプリ広告を表示するViewを設定します。 */
		public void setMatchAppView(Context context, AppCMatchApp.OnAppCMatchAppListener onAppCMatchAppListener, View view) {
			initMatchApp();
			matchApps.add(new AppCMatchApp(context, onAppCMatchAppListener, view));
		}

		/** マッチアプリ広告を表示するViewを設定します。 */
		public void setMatchAppViews(Context context, AppCMatchApp.OnAppCMatchAppsListener onAppCMatchAppsListener, List<? extends View> views) {
			setMatchAppViews(context, onAppCMatchAppsListener, views.toArray(new View[views.size()]));
		}

		/** マッチアプリ広告を表示するViewを設定します。 */
		public void setMatchAppViews(Context context, AppCMatchApp.OnAppCMatchAppsListener onAppCMatchAppsListener, View... views) {
			initMatchApp();
			matchApps.add(new AppCMatchApp(context, onAppCMatchAppsListener, views));
		}

		/** 設定されたマッチアプリ広告を再読み込みする */
		public void refreshMatchApp() {

			// With nothing registered the call is a no-op.
			if (matchApps == null || matchApps.isEmpty())
				return;

			for (AppCMatchApp appCMatchApp : matchApps) {
				appCMatchApp.load();
			}
		}

		void initMatchApp() {
			if (matchApps == null)
				matchApps = new ArrayList<AppCMatchApp>();
		}

		/**
		 * Resets the shared list flag and drops the view references; the registered match apps are
		 * kept.
		 */
		void clear() {
			showAdListFlg = false;
			mAppCutInView = null;
			mAppCRecInterstitialView = null;
		}
	}

	/** ゲーマーズ機能を持ったClass */
	public final class _Gamers {

		/**
		 * Message ids passed to ComGamers.getMessage for the welcome and best-score messages.
		 */
		private static final int MSG_ID_WELCOME = 10;
		private static final int MSG_ID_BEST_SCORE = 11;

		/**
		 * Created lazily by init(); every public method calls init() first, so the facade keeps
		 * working after clear() has nulled it.
		 */
		private ComGamers comGamers;

		/**
		 * [ゲーマーズ]有効なランキングを設定します。
		 * 
		 * @param lbIds 有効状態とするランキングID
		 */
		public void setActiveLeaderBoards(Integer... lbIds) {
			init();
			comGamers.createActiveLeaderBoards(mContext, lbIds);
		}

		public class LeaderBoard {

			/**
			 * These defaults (id 0, name "", score 0, time 0) are what getLeaderBoard returns for
			 * an unknown id.
			 */
			private int id = 0;
			private String name = "";
			private int score = 0;
			private float time = 0;

			LeaderBoard() {
			}

			LeaderBoard(EntLeaderBoard entLeaderBoard) {
				this.id = entLeaderBoard.lb_id;
				this.name = entLeaderBoard.lb_name;
				this.score = entLeaderBoard.score;
				// The score is read as milliseconds: 12345 gives a time of 12.345f. A zero score
				// gives 0.
				this.time = entLeaderBoard.score != 0 ? (float) entLeaderBoard.score / 1000 : 0;
			}

			public int getId() {
				return id;
			}

			public String getName() {
				return name;
			}

			public int getScore() {
				return score;
			}

			public float getTime() {
				return time;
			}
		}

		/**
		 * Called from loadConfigs; the listener receives the config status, and only SUCCESS
		 * clears GAMERS from the pending set.
		 */
		void start(OnStartedListener onStartedListener) {
			init();
			comGamers.loadConfig(mContext, onStartedListener);
		}

		/**
		 * [ゲーマーズ]ユーザのニックネームを取得します。
		 * 
		 * @return ニックネーム
		 */
		public String getNickname() {
			init();
			return comGamers.getNickname(mContext);
		}

		/**
		 * [ゲーマーズ]ユーザのプレイ回数を+1します。
		 */
		public void incPlayCount() {
			init();
			comGamers.incPlayCount(mContext);
		}

		/**
		 * [ゲーマーズ]ユーザのプレイ回数を取得します。
		 * 
		 * @return プレイ回数
		 */
		public int getPlayCount() {
			init();
			return comGamers.getPlayCount(mContext);
		}

		/**
		 * [ゲーマーズ]指定したIDのランキング情報を取得します。
		 * 
		 * @param id ランキングID
		 * @return ランキング情報
		 */
		public LeaderBoard getLeaderBoard(int id) {

			init();
			EntLeaderBoard lBoard = comGamers.getLeaderBoard(mContext, id);
			// An unknown id gives an empty LeaderBoard, never null.
			if (lBoard == null)
				return new LeaderBoard();
			else
				return new LeaderBoard(lBoard);
		}

		/**
		 * [ゲーマーズ]設定されているランキングを全て取得します。
		 * 
		 * @return ランキングリスト
		 */
		public ArrayList<LeaderBoard> getLeaderBoards() {

			init();
			ArrayList<LeaderBoard> leaderBoards = new ArrayList<LeaderBoard>();
			ArrayList<EntLeaderBoard> entLeaderBoards = comGamers.getLeaderBoards(mContext);
			for (EntLeaderBoard entLeaderBoard : entLeaderBoards) {
				leaderBoards.add(new LeaderBoard(entLeaderBoard));
			}

			return leaderBoards;
		}

		/**
		 * [ゲーマーズ]指定したIDのランキングにタイム情報をセットします。タイムはミリ秒単位のスコアに変換されます。
		 * 
		 * @param id ランキングID
		 * @param time タイム
		 */
		@SuppressLint("DefaultLocale")
		public void setLeaderBoard(int id, float time) {

			init();
			// Locale.US fixes '.' as the separator, so removing it turns seconds into
			// milliseconds: 0.5 gives "0.500", then "0500", then 500, and 12.3456 rounds to
			// "12.346", giving 12346. Times above 2147483.647 s, or NaN, make parseInt throw
			// NumberFormatException.
			String formattedTime = String.format(Locale.US, "%.3f", time);
			int score = Integer.parseInt(formattedTime.replace(".", ""));

			setLeaderBoard(id, score);
		}

		/**
		 * [ゲーマーズ]指定したIDのランキングにスコア情報をセットします。ベストスコアの場合はメッセージを表示します。
		 * 
		 * @param id ランキングID
		 * @param score スコア
		 */
		public void setLeaderBoard(int id, int score) {

			init();
			boolean bestFlg = comGamers.setLeaderBoard(mContext, id, score);
			// The best-score message is shown only when ComGamers reports a new best and the
			// stored display type is "1".
			if (bestFlg && "1".equals(ComPreference.getMsgDispType(mContext))) {
				EntLeaderBoard lBoard = comGamers.getLeaderBoard(mContext, id);
				callMessage(MSG_ID_BEST_SCORE, lBoard);
			}
		}

		/**
		 * [ゲーマーズ]ゲーマーズを利用する画面を呼び出します。
		 */
		public void callGamersActivity() {

			init();

			// While ComGamers is LOADING the call does nothing; otherwise leaderboards are sent
			// before the screen opens, with "pr_type" set to "gamers".
			if (ComGamers.sStatus != Status.LOADING) {
				comGamers.sendLeaderBoards(mContext);
				Intent intent = new Intent(mActivity, AppCGamersActivity.class);
				intent.putExtra("pr_type", "gamers");
				mActivity.startActivity(intent);
			}
		}

		public void callWelcomeMessage() {
			init();
			EntMessage message = comGamers.getMessage(mContext, MSG_ID_WELCOME);
			// Reads the nickname through mActivity, so this call needs an Activity-started
			// instance.
			callMessage(message, ComPreference.getNickname(mActivity.getApplicationContext()), null);
		}

		public void callMessage(String message) {
			// Uses default colours (null) and position 2.
			callMessage(message, null, null, 2);
		}

		public void callMessage(String message, String backColor, String fontColor, int position) {

			if (TextUtils.isEmpty(message))
				return;

			init();

			// Message id 0 and display flag "1", so the check in the UI Runnable lets it through.
			EntMessage entMessage = new EntMessage(0, message, backColor, fontColor, position, "1");
			callMessage(entMessage, null, null);
		}

		private void callMessage(int msgId, EntLeaderBoard lBoard) {

			// A missing leaderboard shows no message.
			if (lBoard == null)
				return;

			init();
			EntMessage message = comGamers.getMessage(mContext, msgId);
			callMessage(message, lBoard.lb_name, null);
		}

		private void callMessage(final EntMessage message, final String name, final String imgUrl) {

			init();

			try {
				// The view is added on the UI thread to the Activity's android.R.id.content root.
				// A null message, or one whose display flag is "0", is skipped, and any exception
				// raised while posting is swallowed.
				ComUtils.uiThread(new Runnable() {
					@Override
					public void run() {
						if (message == null || message.dispFlag.equals("0"))
							return;

						ViewGroup view = (ViewGroup) mActivity.findViewById(android.R.id.content);
						view.addView(new AppCMessageView(mActivity).createView(view, message, name, imgUrl));
					}
				});
			} catch (Exception e) {

			}
		}

		/**
		 * [ゲーマーズ]ランキング情報をサーバに送信します。
		 */
		public void sendLeaderBoards() {
			init();
			comGamers.sendLeaderBoards(mContext);
		}

		private void init() {
			if (comGamers == null)
				comGamers = new ComGamers();
		}

		void clear() {
			comGamers = null;
		}
	}

	/** シンプルデータ機能を持ったClass */
	public final class _Data {

		private ComData appCDataStore;

		/**
		 * A valType of "0" marks an integer entry, and any other value marks text. For a missing
		 * id, id is "" and every value is null.
		 */
		public class DataStore {

			private String id = "";
			private Integer val = null;
			private String text = null;
			private Object data;

			DataStore() {
			}

			DataStore(EntDataStore entDataStore) {
				this.id = entDataStore.dataId;
				// Only the field matching the type is filled and the other stays null; data holds
				// the same value for the untyped getData.
				if ("0".equals(entDataStore.valType)) {
					this.val = entDataStore.intVal;
				} else {
					this.text = entDataStore.textVal;
				}
				this.data = "0".equals(entDataStore.valType) ? entDataStore.intVal : entDataStore.textVal;
			}

			public String getId() {
				return this.id;
			}

			public Integer getVal() {
				return this.val;
			}

			public String getText() {
				return this.text;
			}

			@SuppressWarnings("unchecked")
			public <E> E getData() {
				// The cast is unchecked, so a wrong E only fails where the caller uses the result.
				return (E) data;
			}
		}

		/**
		 * Called from loadConfigs; only a SUCCESS status clears DATA from the pending set.
		 */
		void start(OnStartedListener onStartedListener) {
			init();
			appCDataStore.loadConfig(mContext, onStartedListener);
		}

		/**
		 * [データストア]指定したIDの文字列データストアをセットします。
		 * 
		 * @param dataId データストアのID
		 * @param textVal 設定する文字列の値
		 */
		public void set(String dataId, String textVal) {
			init();
			appCDataStore.setDataStore(mContext, dataId, textVal);
		}

		/**
		 * [データストア]指定したIDの数値データストアをセットします。
		 * 
		 * @param dataId データストアのID
		 * @param intVal 設定する数値の値
		 */
		public void set(String dataId, int intVal) {
			init();
			appCDataStore.setDataStore(mContext, dataId, intVal);
		}

		/**
		 * [データストア]AppCCloudのサーバへデータストアを送信する
		 */
		public void sendData() {
			init();
			appCDataStore.sendData(mContext);
		}

		/**
		 * [データストア]指定したIDのデータ値(数値or文字列)を取得します。
		 * 
		 * @param dataId データストアのID
		 * @return 設定されていたデータ値
		 */
		public <E> E get(String dataId) {
			init();
			// A valType of "0" returns intVal, and any other value returns textVal.
			EntDataStore entDataStore = appCDataStore.getDataStore(mContext, dataId);
			// A missing id yields null.
			if (entDataStore == null)
				return null;

			boolean intTypeFlg = entDataStore.valType.equals("0");
			try {
				if (intTypeFlg) {
					return (E) entDataStore.intVal;
				} else {
					return (E) entDataStore.textVal;
				}
			} catch (ClassCastException e) {
				return null;
			}
		}

		/**
		 * [データストア]指定したIDのデータストア情報を取得します。
		 * 
		 * @param dataId データストアのID
		 * @return データストア情報
		 */
		public DataStore getDataStore(String dataId) {

			init();
			EntDataStore entDataStore = appCDataStore.getDataStore(mContext, dataId);
			// An unknown id gives an empty DataStore, never null.
			if (entDataStore == null)
				return new DataStore();
			else
				return new DataStore(entDataStore);
		}

		/**
		 * [データストア]登録されたデータストア情報をすべてを取得します。
		 * 
		 * @return データストア情報
		 */
		public ArrayList<DataStore> getDataStores() {

			init();
			ArrayList<DataStore> dataStores = new ArrayList<DataStore>();
			ArrayList<EntDataStore> entDataStores = appCDataStore.getDataStores(mContext);
			// Each stored entry becomes a DataStore, in the order ComData returns them.
			for (EntDataStore entDataStore : entDataStores) {
				dataStores.add(new DataStore(entDataStore));
			}

			return dataStores;
		}

		private void init() {
			if (appCDataStore == null)
				appCDataStore = new ComData();
		}

		void clear() {
			appCDataStore = null;
		}
	}

	/** 特権特典機能を持ったClass */
	public final class _Reward {

		/**
		 * [リワード]アプリにおけるリワードポイントの画面呼出。
		 */
		public void callRewardPointActivity() {
			Intent intent = new Intent(mActivity, AppCRewardActivity.class);
			mActivity.startActivity(intent);
		}

		/**
		 * [リワード]アプリにおけるServiceIdの画面呼出。
		 * 
		 * @param serviceId サービスID
		 */
		public void callRewardServiceActivity(String serviceId) {
			Intent intent = new Intent(mActivity, AppCRewardActivity.class);
			intent.putExtra(KEY_REWARD_SERVICE_ID, serviceId);
			// The result comes back to the Activity's onActivityResult with
			// REQUEST_CODE_REWARD_SERVICE, and the service id is passed under
			// KEY_REWARD_SERVICE_ID.
			mActivity.startActivityForResult(intent, REQUEST_CODE_REWARD_SERVICE);
		}

		/**
		 * [リワード]指定したIDのサービスが有効になっているかを返します。
		 */
		public boolean isService(String serviceId) {

			if (TextUtils.isEmpty(serviceId))
				return false;

			ComDB comDB = new ComDB(mContext);

			// The record is looked up with serviceId and "0". The service counts as enabled only
			// when its status is "1"; an empty id or a missing record gives false.
			AppService as = comDB.findAppService(serviceId, "0");
			if (as != null) {
				return as.status.equals("1");
			} else {
				return false;
			}
		}

		/**
		 * [リワード]引数で指定したIDのDBでの連携結果をクリアします。
		 */
		public void clearService(String serviceId) {

			if (TextUtils.isEmpty(serviceId))
				return;
			ComDB comDB = new ComDB(mContext);
			AppService as = comDB.findAppService(serviceId, "0");
			if (as != null) {
				// Resetting the status to "0" makes isService return false for this id; a missing
				// record is left alone.
				as.status = "0";
				comDB.storeAppService(as);
			}
		}
	}

	private void checkLoadConfigs(long delay) {

		// 設定情報の検索を行う、すでに起動済みの場合は何もしない
		if (sConfigTimer != null) {
			// Returning here also skips loadConfigs, so a second ad completion while polling does
			// not reload the configs.
			return;
		}

		sCheckConfigTimerTask = new CheckConfigTimerTask();
		sConfigTimer = new Timer(true);
		// The first check runs after delay ms, then every 500 ms. Called with 500, the 31st
		// tick at about 15.5 s sees retryCount at 30 and reports FAILURE. Timer(true) runs on a
		// daemon thread.
		sConfigTimer.schedule(sCheckConfigTimerTask, delay, 500);

		// Loads start right after scheduling, so the first tick (500 ms later) sees whatever the
		// load callbacks have already removed from the set.
		loadConfigs();

	}

	private void cancelConfig() {
		// The timer and its task are always set and nulled together. After this, checkLoadConfigs
		// may start a new timer. finish() and the timer's handler may cancel at once, so the check
		// and the nulling are done under the lock.
		synchronized (_LOCK) {
			if (sConfigTimer != null) {
				sConfigTimer.cancel();
				sConfigTimer = null;
				sCheckConfigTimerTask.cancel();
				sCheckConfigTimerTask = null;
			}
		}
	}
	
	private void setListener(String listenerPrefix, OnAppCCloudStartedListener onAppCCloudStartedListener) {
		if (onAppCCloudStartedListener == null)
			return;
		
		// Keys are prefix plus hashCode. The same listener registered twice under one prefix is
		// stored once, but under both prefixes it is stored twice. A different listener whose
		// hashCode collides with a stored one under the same prefix is dropped.
		String id = listenerPrefix + onAppCCloudStartedListener.hashCode();
		if (!sOnAppCCloudStartedListenerMap.containsKey(id)) {
			sOnAppCCloudStartedListenerMap.put(id, onAppCCloudStartedListener);
		}
	}
	
	/**
	 * Example: with keys "activity_1" and "context_2", the "activity_" prefix calls and removes
	 * only the first, while "all_" calls both. A listener that throws is kept and will be called
	 * again on the next notification.
	 */
	void callListeners(String listenerPrefix, Status status) {
		boolean resultFlg = status == Status.SUCCESS;
		boolean allFlg = listenerPrefix.equals(_LISTENER_PREFIX_ALL);
		ArrayList<String> ids = new ArrayList<String>();
		
		Iterator<Map.Entry<String,OnAppCCloudStartedListener>> iterator = sOnAppCCloudStartedListenerMap.entrySet().iterator();
		
		while(iterator.hasNext()) {
			Map.Entry<String,OnAppCCloudStartedListener> entry = iterator.next();
			
			if (allFlg || entry.getKey().startsWith(listenerPrefix)) {
				
				try {
					entry.getValue().onAppCCloudStarted(resultFlg);
					
					ids.add(entry.getKey());
				} catch (Exception e) {
				}
			}
		}
		
		for (String id : ids) {
			sOnAppCCloudStartedListenerMap.remove(id);
		}
	}
	
	private void loadConfigs() {
		
		try {
			
			String userId = ComPreference.getUserId(mContext);
			// Without a stored user id nothing loads, so the pending APIs stay in the set and the
			// timer reports FAILURE once its retries run out.
			if (TextUtils.isEmpty(userId))
				return;

			// An API switched on after start() or through another instance gets its facade here.
			create();
			if (sAPISet.contains(API.GAMERS)) {
				Gamers.start(new OnStartedListener() {
					@Override
					public void onStarted(Status configStatus) {
						// Only SUCCESS clears GAMERS; any other status leaves it pending until the
						// timer gives up.
						if (configStatus == Status.SUCCESS) {
							sAPISet.remove(API.GAMERS);
						}
					}
				});
			}
			if (sAPISet.contains(API.DATA)) {
				Data.start(new OnStartedListener() {
					@Override
					public void onStarted(Status configStatus) {
						if (configStatus == Status.SUCCESS) {
							sAPISet.remove(API.DATA);
						}
					}
				});
			}
			if (sAPISet.contains(API.REWARD)) {
				// Reward needs no remote load: its local reward and cross-promotion records are
				// cleared, and the API is marked done immediately.
				ComDB comDB = new ComDB(mContext);
				comDB.clearReward();
				comDB.clearCrossPromotion();

				sAPISet.remove(API.REWARD);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A new instance is made for each timer, so retryCount starts at 0 each time. The check itself
	 * is posted to sConfigHandler, so it runs on the handler's thread rather than the timer's
	 * daemon thread.
	 */
	final class CheckConfigTimerTask extends TimerTask {

		private static final int RETRY_MAX_COUNT = 30;
		private int retryCount = 0;

		@Override
		public void run() {
			sConfigHandler.post(new Runnable() {
				@Override
				public void run() {

					try {

						if (sAPISet.isEmpty()) {
							sAPISet.clear();
							cancelConfig();
							callListeners(_LISTENER_PREFIX_ALL, Status.SUCCESS);
						} else if (retryCount >= RETRY_MAX_COUNT) {
							sAPISet.clear();
							cancelConfig();
							callListeners(_LISTENER_PREFIX_ALL, Status.FAILURE);
						} else {
							retryCount++;
						}

					} catch (Exception e) {
						// Any exception during the check is reported to every listener as a
						// failure.
						callListeners(_LISTENER_PREFIX_ALL, Status.FAILURE);
					}
				}
			});
		}
	}

	/**
	 * Internal callback that ComGamers and ComData use to report their config load status to
	 * loadConfigs.
	 */
	interface OnStartedListener {
		void onStarted(Status configStatus);
	}
	
	/**
	 * ライブラリの開始結果を通知するリスナー
	 * 
	 * <p>引数がtrueであれば開始に成功した事を示し、falseの場合は失敗した事を示す</br>
	 */
	public interface OnAppCCloudStartedListener {
		/**
		 * resultFlg is true only when callListeners receives Status.SUCCESS.
		 */
		void onAppCCloudStarted(boolean resultFlg);
	}

	/** カットインの状態を通知するリスナー */
	public interface OnCutinListener {
		/** カットインが表示された */
		void onCutinOpen();
		/** カットインが閉じられた */
		void onCutinClose();
		/** カットインが終了した */
		void onCutinFinish();
	}

	/** インタースティシャルの状態を通知するリスナー */
	public interface OnRecInterstitialListener {
		/** インタースティシャルが表示された */
		void onRecInterstitialOpen();
		/** インタースティシャルが閉じられた */
		void onRecInterstitialClose();
		/** インタースティシャルが終了した */
		void onRecInterstitialFinish();
	}

}
