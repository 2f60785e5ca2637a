/*
 * Fetches a list of promoted apps from the cloud service and fills one or more view slots with the
 * first apps that are not installed, using a fixed title and built-in images for any slot left
 * over. Each constructor stores a listener, wraps each view in a MatchApp keyed by its index from
 * 0, and calls load. load starts AppCCloud, and only on success does it run LoadAdInfoTask. That
 * task fills the slots in the background, then sets click handlers and reports the slots to
 * whichever listener was set. mLoadingFlg prevents a second load from starting while one is
 * pending.
 */
package net.dravivan.cloud.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dravivan.cloud.sdk.entity.HttpApp;

// マッチアプリ表示用のAPI
public class AppCMatchApp {
	// カタログ取得
	private final static String MATCH_APP_MODE = "m_app";
	/**
	 * Sent as the "linktag" request parameter and passed again when a click is registered, so both
	 * calls carry the same tag.
	 */
	private final static String LINK_TAG = "m_app";

	// Webカタログ表示時のパラメータ
	private final static String PR_TYPE_WEB = "m_app_web";
	// ディフォルト変数
	private final static String DEFAULT_TITLE = "厳選！無料アプリ特集";
	/**
	 * Sent as the "cache" request parameter, as a string.
	 */
	private final static String CACHE_MINUTES = "1";

	// 変数
	private ConcurrentHashMap<Integer, MatchApp> mMatchAppMap = new ConcurrentHashMap<Integer, MatchApp>();
	private boolean mLoadingFlg = false; // 広告の読み込み中？
	private Context mContext = null;
	/**
	 * Each constructor sets at most one of these two listeners; onPostExecute picks the callback
	 * by which one is non-null.
	 */
	private OnAppCMatchAppListener mOnAppCMatchAppListener = null;
	private OnAppCMatchAppsListener mOnAppCMatchAppsListener = null;

	private AppCCloud mAppCCloud = null;

	// リスナ
	public interface OnAppCMatchAppListener {
		/**
		 * MatchAppが読み込まれた際に呼び出されるメソッド
		 * 
		 * @param appName
		 *            アプリ名
		 * @param description
		 *            アプリの説明文
		 * @param caption
		 *            キャプション
		 * @param iconMatchApp
		 *            アプリのアイコン画像
		 * @param bannerMatchApp
		 *            バナーのBitmap
		 */
		public void onMatchAppCreateLayout(String appName, String description, String caption, Bitmap iconMatchApp,
				Bitmap bannerMatchApp);
	}

	public interface OnAppCMatchAppsListener {
		/**
		 * マッチアプリの情報を渡します。
		 * 
		 * @param matchAppList
		 *            マッチアプリリスト
		 */
		public void onMatchAppsCreateLayout(List<MatchApp> matchAppList);
	}

	// コンストラクタ
	/**
	 * 一つのアップセルの枠を管理します。アップセルの情報に合わせて表示を変更します。
	 * 
	 * @param activity
	 *            OnMatchAppListenerインタフェース用
	 * @param adMatchAppLayout
	 *            表示させたいMatchAppレイアウト
	 */
	public AppCMatchApp(Activity activity, View adMatchAppLayout) {
		// If the activity does not implement the interface, the cast throws and the constructor
		// returns before any slot is added, so nothing is loaded.
		try {
			mOnAppCMatchAppListener = (OnAppCMatchAppListener) activity;
		} catch (Exception e) {
			Log.e("appC", "Activity not implements OnMatchAppListener");
			return;
		}

		if (adMatchAppLayout == null) {
			Log.e("appC", "view empty");
			return;
		}

		// A single slot at key 0 is what lets onPostExecute use the single-app callback, which
		// requires a map size of exactly 1.
		mMatchAppMap.put(0, new MatchApp(adMatchAppLayout));
		mContext = activity.getApplicationContext();
		// 広告情報を読み込み
		load();
	}

	/**
	 * 一つのアップセルの枠を管理します。アップセルの情報に合わせて表示を変更します。
	 * 
	 * @param context
	 *            コンテキスト
	 * @param listener
	 *            OnMatchAppListenerインタフェース用
	 * @param adMatchAppLayout
	 *            表示させたいMatchAppレイアウト
	 */
	public AppCMatchApp(Context context, OnAppCMatchAppListener listener, View adMatchAppLayout) {
		try {
			mOnAppCMatchAppListener = listener;
		} catch (Exception e) {
			Log.e("appC", "Activity not implements OnMatchAppListener");
			return;
		}

		// A null view returns before load, so no request is sent and no callback ever fires.
		if (adMatchAppLayout == null) {
			Log.e("appC", "view empty");
			return;
		}

		mMatchAppMap.put(0, new MatchApp(adMatchAppLayout));
		mContext = context;
		// 広告情報を読み込み
		load();
	}

	/**
	 * 複数のアップセルの枠を管理します。アップセルの情報に合わせて表示を変更します。
	 * 
	 * @param activity
	 *            OnMatchAppslListenerインタフェース用
	 * @param adMatchAppLayouts
	 *            表示させたいMatchAppレイアウト
	 */
	public AppCMatchApp(Activity activity, View... adMatchAppLayouts) {
		try {
			mOnAppCMatchAppsListener = (OnAppCMatchAppsListener) activity;
		} catch (Exception e) {
			Log.e("appC", "Activity not implements OnMatchAppsListener");
			return;
		}

		// Calling with no views gives an empty array, which logs and returns without loading.
		if (adMatchAppLayouts == null || adMatchAppLayouts.length <= 0) {
			Log.e("appC", "views empty");
			return;
		}

		int length = adMatchAppLayouts.length;
		// Slot i takes the i-th view, so the first view receives the first uninstalled app.
		for (int i = 0; i < length; i++) {
			mMatchAppMap.put(i, new MatchApp(adMatchAppLayouts[i]));
		}
		mContext = activity.getApplicationContext();
		// 広告情報を読み込み
		load();
	}

	/**
	 * 複数のアップセルの枠を管理します。アップセルの情報に合わせて表示を変更します。
	 * 
	 * @param context
	 *            コンテキスト
	 * @param listener
	 *            OnMatchAppslListenerインタフェース用
	 * @param adMatchAppLayouts
	 *            表示させたいMatchAppレイアウト
	 */
	public AppCMatchApp(Context context, OnAppCMatchAppsListener listener, View... adMatchAppLayouts) {
		// Stored without a check; if it is null, slots are still filled and made clickable, but no
		// callback fires.
		mOnAppCMatchAppsListener = listener;

		if (adMatchAppLayouts == null || adMatchAppLayouts.length <= 0) {
			Log.e("appC", "views empty");
			return;
		}

		int length = adMatchAppLayouts.length;
		for (int i = 0; i < length; i++) {
			mMatchAppMap.put(i, new MatchApp(adMatchAppLayouts[i]));
		}
		mContext = context;
		// 広告情報を読み込み
		load();
	}

	/**
	 * マッチアプリの情報を読み込みます。読み込み中の場合は何もしません。
	 */
	public synchronized void load() {
		// A call made while a load is pending returns at once; the flag is cleared only in the
		// failed-start callback or in onPostExecute.
		if (mLoadingFlg) {
			return;
		}
		mLoadingFlg = true;
		// クラウド系処理（インストール）
		mAppCCloud = new AppCCloud(mContext, new AppCCloud.OnAppCCloudStartedListener() {
			@Override
			public void onAppCCloudStarted(boolean success) {
				if (success) {
					// Only a successful start runs the task; on failure the flag is reset so that
					// load can be called again.
					new LoadAdInfoTask().execute();
				} else {
					mLoadingFlg = false;
				}
			}
		});

		mAppCCloud.start();

	}

	class LoadAdInfoTask extends AsyncTask<Void, Void, Void> // http通信は、subthreadで行う
	{
		private Context context;
		private int appCount;

		/**
		 * Context and slot count are captured once; appCount limits how many uninstalled apps are
		 * collected and which indices get filled.
		 */
		public LoadAdInfoTask() {
			context = mContext;
			appCount = mMatchAppMap.size();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The outer catch swallows any error, so slots keep whatever was already set, and
			// onPostExecute still runs and sets click handlers.
			try {
				// 広告リクエストを送信
				HashMap<String, String> param_get = new HashMap<String, String>();
				param_get.put("m", MATCH_APP_MODE);
				param_get.put("cache", CACHE_MINUTES);
				param_get.put("linktag", LINK_TAG);
				ArrayList<HttpApp> httpappList = null;
				try {
					// 取得
					httpappList = AppCCloud.CPI.getCPIList(context, param_get).getApps();
				} catch (Exception e) {
					httpappList = null;
				}

				// 取得したリストが無いか
				if (httpappList == null || httpappList.isEmpty()) {
					// ディフォルトデータを設定
					for (Map.Entry<Integer, MatchApp> matchAppEntry : mMatchAppMap.entrySet()) {
						editDefaultMatchApp(matchAppEntry.getValue());
					}

					return null;
				}

				// 取得したリストにインストール済みが漏れていないかチェック
				ArrayList<HttpApp> appList = new ArrayList<HttpApp>();
				PackageManager pm = context.getPackageManager();
				String pkgName = null;
				// Keeps apps in server order when the package lookup throws NameNotFoundException,
				// meaning the app is not installed. Example: 3 slots and 5 entries where only the
				// 2nd is installed gives entries 1, 3 and 4, and the loop then stops.
				for (HttpApp httpApp : httpappList) {
					pkgName = httpApp.getValue("package");
					// パッケージ名の無いものを省く
					if (TextUtils.isEmpty(pkgName)) {
						continue;
					}

					try {
						// アプリのインストール確認
						pm.getApplicationInfo(pkgName, 0);
					} catch (PackageManager.NameNotFoundException e) {
						// 未インストールなのでリストに追加
						appList.add(httpApp);

						if (appList.size() == appCount) {
							break;
						}
					}
				}

				// 未インストールがあるなら渡す
				if (!appList.isEmpty()) {
					int appSize = appList.size();

					// Example: appCount 3 and appSize 1 gives slot 0 that app, while slots 1 and 2
					// get the defaults.
					for (int i = 0; i < appCount; i++) {
						if (i < appSize) {
							// 未インストールアプリをセット
							cnvMatchApp(mMatchAppMap.get(i), appList.get(i));
						} else {
							// 未インストールアプリ分をディフォルト項目に
							editDefaultMatchApp(mMatchAppMap.get(i));
						}
					}
				} else {
					// If every listed app is installed or has no package, every slot shows the
					// default title and images.
					for (Map.Entry<Integer, MatchApp> matchAppEntry : mMatchAppMap.entrySet()) {
						editDefaultMatchApp(matchAppEntry.getValue());
					}
				}
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// プレビュー要素の編集完了後、クリックイベントをセット
				for (Map.Entry<Integer, MatchApp> matchAppEntry : mMatchAppMap.entrySet()) {
					addOnClick(matchAppEntry.getValue());
				}

				// Cleared after the handlers are set but before the callback is posted, so a load
				// started from inside the callback is not ignored.
				mLoadingFlg = false;

				ComUtils.uiThread(new Runnable() {
					@Override
					public void run() {
						// The single-app callback needs exactly one slot. Otherwise the multi-app
						// listener receives the slots in index order 0..appCount-1.
						if (mOnAppCMatchAppListener != null && mMatchAppMap.size() == 1) {
							MatchApp matchApp = mMatchAppMap.get(0);
							mOnAppCMatchAppListener.onMatchAppCreateLayout(matchApp.appName, matchApp.description,
									matchApp.caption, matchApp.icon, matchApp.banner);
						} else if (mOnAppCMatchAppsListener != null && mMatchAppMap.size() > 0) {
							List<MatchApp> matchAppList = new ArrayList<MatchApp>();
							for (int i = 0; i < appCount; i++) {
								matchAppList.add(mMatchAppMap.get(i));
							}
							mOnAppCMatchAppsListener.onMatchAppsCreateLayout(matchAppList);
						}
					}
				});
			} catch (Exception e) {
			}
		}

		private MatchApp cnvMatchApp(MatchApp matchApp, HttpApp httpApp) {

			// Any exception here, including one from image loading, replaces the whole slot with
			// defaults through the catch below.
			try {
				// アプリのデータを取得
				matchApp.adAppsId = httpApp.getValue("ad_apps_id");
				matchApp.pkgName = httpApp.getCnvValue("package");
				matchApp.redirectUrl = httpApp.getCnvValue("redirect_url");
				matchApp.appName = httpApp.getValue("app_name");
				matchApp.description = httpApp.getValue("app_description");
				// キャンペーンIDを変換して使用する
				matchApp.caption = (TextUtils.isEmpty(httpApp.getValue("campaign_id")) ? "" : httpApp.getValue("campaign_id").replaceAll("\\[r\\]", "\n")
						.replaceAll("\\[R\\]", "\n"));

				// プレビューに設定する
				String url = null;

				// Cleared first, so that an empty URL or a failed download falls back to the same
				// built-in images that editDefaultMatchApp uses.
				matchApp.icon = null;
				matchApp.banner = null;
				// アイコンの取得
				url = httpApp.getValue("icon_url");
				if (!TextUtils.isEmpty(url)) {
					matchApp.icon = ComImages.getBitmapIcon(url, context);
				}
				if (matchApp.icon == null) {
					matchApp.icon = ComImages.getBitmap(37, true, context);
				}

				// May be scaled for dense, large screens; see editIcon.
				matchApp.icon = editIcon(matchApp.icon);

				// バナーの取得
				url = httpApp.getValue("banner_url");
				if (!TextUtils.isEmpty(url)) {
					matchApp.banner = ComImages.getBitmapIcon(url, context);
				}
				if (matchApp.banner == null) {
					matchApp.banner = ComImages.getBitmap(33, true, context);
				}

				matchApp.banner = editBanner(matchApp.banner);
			} catch (Exception e) {
				// エラー発生時は、ディフォルトを設定する
				matchApp = editDefaultMatchApp(matchApp);
			}
			return matchApp;
		}

		/**
		 * マッチアプリをディフォルト項目に変更する
		 */
		private MatchApp editDefaultMatchApp(MatchApp matchApp) {
			// アプリの情報を削除する
			matchApp.adAppsId = "";
			// The empty adAppsId is what makes a click open the catalog instead of the store. The
			// shared title is what isDefault tests.
			matchApp.pkgName = "";
			matchApp.redirectUrl = "";
			// マッチアプリのディフォルト情報をセットする
			matchApp.appName = DEFAULT_TITLE;
			matchApp.description = DEFAULT_TITLE;
			matchApp.caption = DEFAULT_TITLE;
			matchApp.icon = ComImages.getBitmap(37, true, context);
			matchApp.banner = ComImages.getBitmap(33, true, context);

			return matchApp;
		}

		/**
		 * MatchAppのクリックイベントをセットする
		 */
		private void addOnClick(final MatchApp matchApp) {
			// A slot with an adAppsId registers the click with its package, id and redirect URL
			// under LINK_TAG. A default slot opens AppCAdActivity in web catalog mode.
			matchApp.view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 対象が存在するか
					if (!TextUtils.isEmpty(matchApp.adAppsId)) {
						// 計測を通知してからマーケットへ
						HashMap<String, String> param = new HashMap<String, String>();
						param.put("target_package", matchApp.pkgName);
						param.put("ad_apps_id", matchApp.adAppsId);
						param.put("redirect_url", matchApp.redirectUrl);
						AppCCloud.CPI.registCPIMoveGooglePlay(context, param, LINK_TAG);
					} else {
						// 対象アプリが見つからない時、カタログへ促す
						Intent intent = new Intent(context, AppCAdActivity.class);
						intent.putExtra("type", "pr_list");
						intent.putExtra("pr_type", PR_TYPE_WEB);
						// Required because the stored context may be the application context, not
						// an Activity, and starting an activity from a non-Activity context needs
						// a new task.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}
			});
		}
	}

	/**
	 * Scales to 192x192 only when density is above 2 and the display's longer side is above 1280
	 * px; any exception returns the icon unchanged.
	 */
	private Bitmap editIcon(Bitmap icon) {
		try {
			Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

			DisplayMetrics metrics = new DisplayMetrics();
			try {
				((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
			} catch (Exception e) {
			}

			float density = mContext.getResources().getDisplayMetrics().density;

			int width = display.getWidth();
			int height = display.getHeight();
			int displaySize;
			// Takes the longer side, so 1080x1920 and 1920x1080 both give 1920, whatever the
			// orientation.
			if (width < height) {
				displaySize = display.getHeight();
			} else {
				displaySize = display.getWidth();
			}

			// With density 3.0 on a 1080x1920 screen, the icon is scaled to 192x192. Otherwise the
			// bitmap is returned unchanged.
			if (density > 2 && displaySize > 1280) {
				// xxxhdpi端末のiconのみ192pxとする
				return resizeBitmapToSpecifiedSize(icon, 192, 192);
			}
		} catch (Exception e) {
		}
		return icon;
	}

	/**
	 * Uses the same density and size test as editIcon but targets 960x150; density 2.0 on
	 * 1440x2560 fails the test and returns the banner unchanged.
	 */
	private Bitmap editBanner(Bitmap banner) {
		try {
			Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

			DisplayMetrics metrics = new DisplayMetrics();
			try {
				((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
			} catch (Exception e) {
			}

			float density = mContext.getResources().getDisplayMetrics().density;

			int width = display.getWidth();
			int height = display.getHeight();
			int displaySize;
			if (width < height) {
				displaySize = display.getHeight();
			} else {
				displaySize = display.getWidth();
			}

			if (density > 2 && displaySize > 1280) {
				// xxxhdpi端末のbannerのみ960x150pxとする
				return resizeBitmapToSpecifiedSize(banner, 960, 150);
			}
		} catch (Exception e) {
		}
		return banner;
	}

	// 指定のWxHピクセルにリサイズ
	private Bitmap resizeBitmapToSpecifiedSize(Bitmap bitmap, int width, int height) {

		// Null input returns null. A bitmap that is already the target size is returned as is.
		// Otherwise a filtered scaled copy is made, and if scaling throws, the input is returned.
		Bitmap resizedBitmap = null;

		if (bitmap == null) {
			return null;
		}
		try {
			// resize
			if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
				// リサイズの必要なし
				resizedBitmap = bitmap;
			} else {
				resizedBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
				bitmap = null;
			}
			return resizedBitmap;
		} catch (Exception e) {
			return bitmap;
		}
	}

	/**
	 * アップセルの情報を保持するクラスです。getでアクセスすることで値にアクセスできます。
	 * 
	 */
	public class MatchApp {
		/**
		 * Package-private fields are written by the task on its background thread and read by
		 * listeners through the getters.
		 */
		View view = null;
		String adAppsId = "";
		String pkgName = "";
		String redirectUrl = "";
		String appName = "";
		String description = "";
		String caption = "";
		Bitmap icon = null;
		Bitmap banner = null;

		MatchApp(View view) {
			this.view = view;
		}

		/**
		 * アプリのタイトル（アプリ名）
		 * 
		 * @return アプリ名
		 */
		public String getAppName() {
			return appName;
		}

		/**
		 * アプリの装飾されていない説明文
		 * 
		 * @return アプリの説明文
		 */
		public String getDescription() {
			return description;
		}

		/**
		 * アプリの装飾された説明文
		 * 
		 * @return アプリの説明文
		 */
		public String getCaption() {
			return caption;
		}

		/**
		 * アプリアイコンのBitmap
		 * 
		 * @return アイコンのBitmap
		 */
		public Bitmap getIcon() {
			return icon;
		}

		/**
		 * アプリのバナーBitmap
		 * 
		 * @return バナーのBitmap
		 */
		public Bitmap getBanner() {
			return banner;
		}

		/**
		 * マッチアプリのview
		 * 
		 * @return view
		 */
		public View getView() {
			return view;
		}

		/**
		 * デフォルトの項目か
		 */
		public boolean isDefault() {
			// True for slots filled by editDefaultMatchApp, and also for a server app whose name
			// exactly matches DEFAULT_TITLE.
			return DEFAULT_TITLE.equals(appName);
		}
		
	}
}
