/*
 * Shows an ad list page in a full-screen WebView and lets that page's JavaScript call back into
 * the activity through a bridge named "SDK". onCreate only builds mUrl from intent extras and
 * common parameters. On the first onStart the WebView, splash image and progress bar are built and
 * appCCloud.start() is called; the page itself is loaded only when onAppCCloudStarted reports
 * success. onPageFinished keeps mCurrentUrl and mReturnUrlFlg, and onKeyDown reads them to decide
 * what the back key does. clickAd stores mMovePkgName, so a later onStart reloads mUrl once that
 * package is installed.
 */
package net.dravivan.cloud.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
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
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CPIの広告画面を制御する画面
 *
 * また、SDKのJavaScriptからSDKの実行権を実行させるための画面もこの画面である
 */
public final class AppCAdActivity extends Activity implements
		AppCCloud.OnAppCCloudStartedListener {

	// ===========================================================
	// Fields
	// ===========================================================

	/** 直前がECページだったかどうかのフラグ */
	private boolean mReturnUrlFlg = false;

	/** 広告タイプ */
	private String mPrType;

	/** ロードするURL */
	private String mUrl;

	/**
	 * 現在表示しているURL<br>
	 * onKeyDownでよくガードされる
	 */
	private String mCurrentUrl;

	/** パッケージ操作に使うオブジェクト */
	private PackageManager mPackageManager;

	/** インストールを促すアプリのパッケージ名 */
	private String mMovePkgName;

	/** 広告を表示するWeb */
	private WebView mWebView;

	/** ローディング中に表示するプログレスバー */
	private ProgressBar mProgressBar;

	/** スプラッシュ画像 */
	private ImageView mSplashImageView;

	/**
	 * Created in onCreate with this activity as its listener, so start() leads back to
	 * onAppCCloudStarted; Ad.showAdListFlg is raised here for the activity's lifetime and lowered
	 * again in onDestroy.
	 */
	private AppCCloud appCCloud;

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before any content is set; setContentView is called only
		// later, in onStart.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// VIEWタイプ,
		// 広告URL,
		// 子供向けの審査済みリストを使用するフラグ
		final Intent intent = getIntent();
		// The ad type is sent both as pr_type and as utm_term, and is passed along with every ad
		// click in clickAd.
		this.mPrType = intent.getStringExtra("pr_type");
		String firstUrl = intent.getStringExtra("first_url");
		final boolean customFlg = intent.getBooleanExtra("custom_flg", false);
		final Context context = this.getApplicationContext();

		appCCloud = new AppCCloud(context, this);
		appCCloud.Ad.showAdListFlg = true;

		// ----------------------------------

		String baseUrl = "";
		// A non-empty first_url always wins; only when it is missing or empty does custom_flg
		// choose the constant. For example, no first_url with custom_flg true gives
		// Const.URL_CPI_CUSTOM_WEB.
		if (TextUtils.isEmpty(firstUrl)) {
			if (customFlg) {
				// 子供向け審査済みリストを確認する
				baseUrl = Const.URL_CPI_CUSTOM_WEB;
			} else {
				baseUrl = Const.URL_CPI_WEB;
			}
		} else {
			baseUrl = firstUrl;
		}

		// パラメータ生成
		final ArrayList<NameValuePair> params = new ComParameter()
				.createHttpParamList(context);
		params.add(new BasicNameValuePair("media_pn", this.getPackageName()));
		params.add(new BasicNameValuePair("pr_type", this.mPrType));

		// GA用パラメータ
		params.add(new BasicNameValuePair("utm_source", "appC cloud"));
		params.add(new BasicNameValuePair("utm_medium", "android"));
		params.add(new BasicNameValuePair("utm_term", this.mPrType));
		params.add(new BasicNameValuePair("utm_content", "textlink"));
		params.add(new BasicNameValuePair("utm_campaign", "1.1.7"));

		// The pairs are URL-encoded as UTF-8 and joined with '&', so the space in the utm_source
		// value becomes '+'.
		final String query = URLEncodedUtils.format(params, "UTF-8");

		// onKeyDown compares mCurrentUrl with this exact string to tell when the first page is
		// showing.
		this.mUrl = baseUrl + "?" + query;
		// An empty mCurrentUrl means no page has finished loading yet, so the first onPageFinished
		// leaves mReturnUrlFlg unchanged, and the back key falls through to the default handling.
		this.mCurrentUrl = "";
		this.mReturnUrlFlg = false;
		this.mMovePkgName = "";

	}

	@Override
	public void onStart() {
		super.onStart();

		// The WebView is null only on the first start. Later starts, such as returning from
		// another app, take the else branch and keep the current page.
		if (this.mWebView == null) {
			this.mWebView = new WebView(this);
			this.setContentView(this.mWebView);

			// スプラッシュとプログレスバーの設定
			final ViewGroup view = (ViewGroup) this
					.findViewById(android.R.id.content);

			// スプラッシュ
			this.mSplashImageView = new ImageView(this);
			// When the flag is off, the ImageView is still added without an image and still goes
			// through the fade-out in onProgressChanged.
			if (AppCCloud.mSplashFlg) {
				this.mSplashImageView.setImageDrawable(new BitmapDrawable(this
						.getResources(), ComImages.getBitmap(
						38, false, this)));
			}
			FrameLayout.LayoutParams splashFLayout = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			splashFLayout.gravity = Gravity.CENTER;
			// The order of addView sets the stacking: the WebView is the content view, the splash
			// lies above it, and the progress bar is added last, so it shows on top.
			view.addView(this.mSplashImageView, splashFLayout);

			// プログレスバー
			this.mProgressBar = new ProgressBar(this, null,
					android.R.attr.progressBarStyleLarge);
			this.mProgressBar.setIndeterminate(true);
			this.mProgressBar.setVisibility(View.VISIBLE);
			FrameLayout.LayoutParams progressFLayout = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			progressFLayout.gravity = Gravity.CENTER;
			view.addView(this.mProgressBar, progressFLayout);

			// WebView設定
			this.mWebView.getSettings().setJavaScriptEnabled(true);
			// Page scripts reach the @JavascriptInterface methods below under the name "SDK".
			this.mWebView.addJavascriptInterface(this, "SDK");
			this.mWebView.setWebViewClient(new CustomWebViewClient());
			this.mWebView.setWebChromeClient(new CustomWebChromeClient());

			mWebView.setVerticalScrollbarOverlay(true);

			final WebSettings webSettings = this.mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			// With LOAD_NO_CACHE every load goes to the network, so the ad list is fetched fresh
			// each time mUrl is reloaded.
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webSettings.setSavePassword(false);
			webSettings.setSaveFormData(true);
			this.mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

			this.mWebView.getSettings().setLoadWithOverviewMode(true);

			// SDKの再開処理
			appCCloud.start();
		}
		// SDK以外の画面から戻ってくる場合
		else {
			// インストール誘導のために他のアプリを開いていたかチェックする
			if (!TextUtils.isEmpty(this.mMovePkgName)) {
				// getApplicationInfo throws NameNotFoundException while the package is still not
				// installed. In that case mMovePkgName is kept, so the check repeats on every
				// later start until the package is found. Then mUrl is reloaded once and the name
				// is cleared.
				try {
					// タイミング的にパッケージマネージャーを生成していなければ生成
					if (this.mPackageManager == null) {
						this.mPackageManager = this.getPackageManager();
					}

					this.mPackageManager.getApplicationInfo(this.mMovePkgName,
							0);

					// SDKの再開処理
					this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// resumeTimers restarts JavaScript timers, which the WebView class
							// handles globally rather than for one WebView.
							AppCAdActivity.this.mWebView.resumeTimers();
							AppCAdActivity.this.mWebView
									.loadUrl(AppCAdActivity.this.mUrl);
						}
					});
					this.mMovePkgName = "";
				} catch (final PackageManager.NameNotFoundException e) {
				}
			}
		}

		// Runs on both paths, so the WebView gets focus back after every start.
		mWebView.requestFocus();
	}

	@Override
	public void onDestroy() {
		try {
			// clearImage drops drawables from the whole content tree before its children are
			// removed.
			ComUtils.uiThread(new Runnable() {
				@Override
				public void run() {
					final ViewGroup view = (ViewGroup) AppCAdActivity.this
							.findViewById(android.R.id.content);
					clearImage(view);
					view.removeAllViews();
				}
			});

			// destroy() comes last because the WebView must not be used after it; the clients are
			// detached first so no callbacks reach this activity during teardown.
			if (this.mWebView != null) {
				final WebView webView = this.mWebView;
				webView.stopLoading();
				webView.clearCache(true);
				webView.clearHistory();
				webView.setWebChromeClient(null);
				webView.setWebViewClient(null);
				unregisterForContextMenu(webView);
				webView.removeAllViews();
				webView.destroy();
			}

			// Any exception in this block is swallowed, so super.onDestroy() is always reached.
			// Fields after the failing step keep their values.
			Thread.sleep(100);

			this.mPrType = null;
			this.mUrl = null;
			this.mCurrentUrl = null;
			this.mWebView = null;
			this.mProgressBar = null;
			this.appCCloud.Ad.showAdListFlg = false;
			this.appCCloud = null;
		} catch (Exception t) {

		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		// Back-key order: an empty mCurrentUrl or the first page falls through to the default
		// handling. An EC entry page reloads mUrl. EC fix and error pages ignore the key.
		// mReturnUrlFlg blocks going back into a non-EC page. Otherwise the key goes back one page
		// in the WebView history if it can.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				if (TextUtils.isEmpty(this.mCurrentUrl)) {
					break;
				}
				// 最初のURLのときは、履歴をクリアだけする
				else if (this.mCurrentUrl.equals(this.mUrl)) {
					// History is cleared and the key still goes to super.onKeyDown, so the default
					// back handling runs.
					this.mWebView.clearHistory();
					break;
				} else if (this.mCurrentUrl.startsWith(Const.URL_EC + "?media_")) {
					this.mWebView.clearHistory();
					this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AppCAdActivity.this.mWebView
									.loadUrl(AppCAdActivity.this.mUrl);
						}
					});
					return true;
				} else if (this.mCurrentUrl.startsWith(Const.URL_EC
						+ "process/API/fix/")) {
					// 何もしない
					return true;
				} else if (this.mCurrentUrl.startsWith(Const.URL_EC + "error/")) {
					// 何もしない
					return true;
				}
				// 直前がECページだったら、広告URLにに戻る禁止
				else if (this.mReturnUrlFlg) {
					// onPageFinished sets this flag after a move from a non-EC page into an EC
					// page.
					return true;
				}
				// それ以外の場合は、戻ってよし
				else if (this.mWebView.canGoBack()) {
					this.mWebView.goBack();
					return true;
				}
				break;
			default:
				break;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	// ===========================================================
	// Methods
	// ===========================================================

	/***************************************
	 * WebViewのJS SDKコールバック *
	 ***************************************/
	@JavascriptInterface
	public void clickAd(final String pkgName, final String redirectUrl) {
		// The package name is stored before the click is registered, so the next onStart can
		// detect the install and reload the list.
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("target_package", pkgName);
		params.put("redirect_url", redirectUrl);
		this.mMovePkgName = pkgName;
		AppCCloud.CPI.registCPIMoveGooglePlay(this, params, this.mPrType);
	}

	@JavascriptInterface
	public void close() {
		// close and backApp both just finish the activity.
		this.finish();
	}

	@JavascriptInterface
	public void backApp() {
		this.finish();
	}

	@JavascriptInterface
	public void moveWeb(final String url) {
		// Opens the URL in another app in a new task; unlike shouldOverrideUrlLoading, this method
		// does not check the URL first.
		final Uri uri = Uri.parse(url);
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(intent);
	}

	@JavascriptInterface
	public void optin(String gid) {
		// A null or empty gid is ignored.
		if (TextUtils.isEmpty(gid))
			return;

		new ComID().optin(this.getApplicationContext(), gid);
	}

	@JavascriptInterface
	public void optout() {
		new ComID().optout(this.getApplicationContext());
	}

	@JavascriptInterface
	public String editNotInstallApps(final String pkgNames) {
		// Takes a JSON array of objects with "pkg_name" and returns those that are not installed,
		// in the same form. For example, [{"pkg_name":"a"},{"pkg_name":"b"}] with only b installed
		// returns [{"pkg_name":"a"}]. Empty or null input returns "" rather than "[]".
		if (TextUtils.isEmpty(pkgNames))
			return "";

		if (this.mPackageManager == null) {
			this.mPackageManager = this.getPackageManager();
		}

		// JSONからパッケージ名を取り出す
		final ArrayList<String> pkgs = new ArrayList<String>();
		// A parse error stops the loop; packages read before the bad element are still checked.
		try {
			final JSONArray pkgsJson = new JSONArray(pkgNames);
			final int count = pkgsJson.length();
			for (int i = 0; i < count; i++) {
				final JSONObject obj = pkgsJson.getJSONObject(i);
				pkgs.add(obj.getString("pkg_name"));
			}
		} catch (final Exception e) {
		}

		final JSONArray notInsPkgsJson = new JSONArray();

		// 整形
		for (final String pkgName : pkgs) {
			try {
				// The lookup succeeds only for installed packages; NameNotFoundException adds the
				// name to the result.
				this.mPackageManager.getApplicationInfo(pkgName, 0);
			} catch (final PackageManager.NameNotFoundException e) {
				try {
					final JSONObject obj = new JSONObject();
					obj.put("pkg_name", pkgName);

					// リストへ格納
					notInsPkgsJson.put(obj);
				} catch (final Exception e1) {
				}
			}
		}

		return notInsPkgsJson.toString();
	}

	/******************************* その他のメソッド *******************************/

	private static final void clearImage(final View v) {
		// Recursively drops image, progress, thumb and background drawables from the view and all
		// of its descendants.
		if (v instanceof ImageButton) {
			((ImageButton) v).setImageDrawable(null);
		} else if (v instanceof ImageView) {
			((ImageView) v).setImageDrawable(null);
		} else if (v instanceof SeekBar) {
			((SeekBar) v).setProgressDrawable(null);
			((SeekBar) v).setThumb(null);
		}
		v.setBackgroundDrawable(null);

		if (v instanceof ViewGroup) {
			final ViewGroup viewGroup = (ViewGroup) v;
			final int size = viewGroup.getChildCount();
			for (int i = 0; i < size; i++) {
				clearImage(viewGroup.getChildAt(i));
			}
			return;
		}
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================
	class CustomWebViewClient extends WebViewClient {
		/**
		 * Shows the progress bar again only when it was hidden; the null check covers callbacks
		 * that arrive after onDestroy.
		 */
		@Override
		public void onPageStarted(final WebView view, final String url,
				final Bitmap favicon) {
			// 読み込みが開始されたらプログレスバーを表示する
			if (AppCAdActivity.this.mProgressBar != null
					&& AppCAdActivity.this.mProgressBar.getVisibility() == View.GONE) {
				AppCAdActivity.this.mProgressBar.setIndeterminate(true);
				AppCAdActivity.this.mProgressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView webView,
				final String url) {
			// The while(true) with a label is only a block that can be left with break. Server
			// pages return false, so the WebView loads them. Any other URL goes to an ACTION_VIEW
			// intent and returns true, and the missing-handler case is ignored.
			LOOP01: while (true) {
				// サーバのhttpページの場合は、WebView内で表示
				if (ComUtils.isServerPage(url)) {
					break LOOP01;
				}

				// それ以外の場合は、ブラウザ等、他のアプリに委譲(開けるアプリがなければ何もしない)
				final Uri uri = Uri.parse(url);
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					AppCAdActivity.this.startActivity(intent);
				} catch (final ActivityNotFoundException e) {
				}

				return true;
			}
			return false;
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			// mCurrentUrl still holds the previous page here and is updated only after this block.
			// From a non-EC page to a URL starting with Const.URL_EC the flag becomes true, for
			// example from mUrl to an EC item page. From an EC page it becomes false, and with no
			// previous page it stays as it was.
			LOOP01: while (true) {
				// 直前のURLがなければ処理は終了
				if (TextUtils.isEmpty(AppCAdActivity.this.mCurrentUrl)) {
					break LOOP01;
				}

				// 既にECページが表示されていた場合は、ECページからECページへの遷移
				if (AppCAdActivity.this.mCurrentUrl.startsWith(Const.URL_EC)) {
					AppCAdActivity.this.mReturnUrlFlg = false;
					break LOOP01;
				} else if (url.startsWith(Const.URL_EC)) {
					// 今回リロードされるページがECページだったなら、戻るをキャンセル
					AppCAdActivity.this.mReturnUrlFlg = true;
					break LOOP01;
				}
				AppCAdActivity.this.mReturnUrlFlg = false;
				break LOOP01;
			}

			// 現在表示しているURLを更新
			AppCAdActivity.this.mCurrentUrl = url;

			// プログレスバーを非表示にする
			if (AppCAdActivity.this.mProgressBar != null
					&& AppCAdActivity.this.mProgressBar.getVisibility() == View.VISIBLE) {
				AppCAdActivity.this.mProgressBar.setIndeterminate(false);
				AppCAdActivity.this.mProgressBar.setVisibility(View.GONE);
			}
		}

	}

	class CustomWebChromeClient extends WebChromeClient {
		/**
		 * Above 40 the splash starts fading, at most once. Above 70 the progress bar is hidden
		 * without waiting for onPageFinished.
		 */
		@Override
		public void onProgressChanged(final WebView view, final int progress) {
			// 40%を超えたらスプラッシュ画像の自然消滅アニメーションを開始
			if (progress > 40
					&& AppCAdActivity.this.mSplashImageView.getVisibility() == View.VISIBLE) {
				fadeOutSplash();
			}

			// プログレスバーの回転は70%くらいで停める
			if (progress > 70 && AppCAdActivity.this.mProgressBar != null
					&& AppCAdActivity.this.mProgressBar.getVisibility() == View.VISIBLE) {
				AppCAdActivity.this.mProgressBar.setIndeterminate(false);
				AppCAdActivity.this.mProgressBar.setVisibility(View.GONE);
			}
		}

		/**
		 * A non-null animation means a fade is already running. When it ends, the image is set to
		 * GONE, so the visibility check in onProgressChanged stops any new fade.
		 */
		private void fadeOutSplash() {
			// 重複を回避
			if (AppCAdActivity.this.mSplashImageView.getAnimation() != null) {
				return;
			}

			// スプラッシュを自然消滅させる
			final AlphaAnimation animation = ComImages.getAnimation(1.0f, 0.0f,
					1500);
			// setFillAfter keeps the image transparent until the end listener sets it to GONE.
			animation.setFillAfter(true);
			animation.setAnimationListener(new AnimationAbstract() {
				@Override
				public void onAnimationEnd(final Animation animation) {
					ComUtils.uiThread(new Runnable() {
						@Override
						public void run() {
							AppCAdActivity.this.mSplashImageView
									.setVisibility(View.GONE);
							AppCAdActivity.this.mSplashImageView
									.setAnimation(null);
						}
					});
				}
			});
			AppCAdActivity.this.mSplashImageView.startAnimation(animation);

		}

		/**
		 * Supplies empty start and repeat handlers, so fadeOutSplash only has to write
		 * onAnimationEnd.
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
	 * Only here is the page first loaded. A failed start, or a WebView that is already gone, is
	 * ignored. The check is repeated inside the runnable because onDestroy can null the WebView
	 * before the runnable runs.
	 */
	@Override
	public void onAppCCloudStarted(final boolean flg) {
		if (!flg || mWebView == null)
			return;

		// SDKの再開処理
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (AppCAdActivity.this.mWebView == null)
					return;
				AppCAdActivity.this.mWebView.resumeTimers();
				AppCAdActivity.this.mWebView.loadUrl(AppCAdActivity.this.mUrl);
			}
		});
	}
}
