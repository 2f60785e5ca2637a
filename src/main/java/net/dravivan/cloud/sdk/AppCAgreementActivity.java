/*
 * Shows the agreement page, Const.URL_CPI_AGREE plus the common parameters, in a full-screen
 * WebView with a centered progress bar. Page JavaScript can call close, backApp, moveWeb, optin
 * and optout under the name "SDK". onCreate only builds mUrl, and the first onStart builds the
 * views and calls appCCloud.start(). The page loads only once onAppCCloudStarted reports success.
 * The back key steps through WebView history before the default handling, and onDestroy strips
 * drawables and destroys the WebView.
 */
package net.dravivan.cloud.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public final class AppCAgreementActivity extends Activity implements
		AppCCloud.OnAppCCloudStartedListener {

	// ===========================================================
	// Fields
	// ===========================================================

	/** ロードするURL */
	private String mUrl;

	/** 規約を表示するWeb */
	private WebView mWebView;

	/** ローディング中に表示するプログレスバー */
	private ProgressBar mProgressBar;

	/**
	 * Created in onCreate with this activity as its listener, so start() leads back to
	 * onAppCCloudStarted.
	 */
	private AppCCloud appCCloud;

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		final Context context = this.getApplicationContext();

		this.appCCloud = new AppCCloud(context, this);

		// ----------------------------------

		// パラメータ生成
		final ArrayList<NameValuePair> params = new ComParameter()
				.createHttpParamList(context);

		final String query = URLEncodedUtils.format(params, "UTF-8");
		// Only the common parameters are added; this page gets no ad type or tracking parameters.
		this.mUrl = Const.URL_CPI_AGREE + "?" + query;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Views are built only on the first start; later starts just restore focus.
		if (this.mWebView == null) {
			this.mWebView = new WebView(this);
			this.setContentView(this.mWebView);

			// WebView設定
			this.mWebView.getSettings().setJavaScriptEnabled(true);
			// Page scripts reach the @JavascriptInterface methods below under the name "SDK".
			this.mWebView.addJavascriptInterface(this, "SDK");
			this.mWebView.setWebViewClient(new CustomWebViewClient());
			this.mWebView.setWebChromeClient(new CustomWebChromeClient());
			this.mWebView.setVerticalScrollbarOverlay(true);
			
			final WebSettings webSettings = mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webSettings.setSavePassword(false);
			webSettings.setSaveFormData(true);
			this.mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			this.mWebView.getSettings().setLoadWithOverviewMode(true);

			// プログレスバーの設定
			this.mProgressBar = new ProgressBar(this, null,
					android.R.attr.progressBarStyleLarge);
			this.mProgressBar.setIndeterminate(true);
			this.mProgressBar.setVisibility(View.VISIBLE);
			final ViewGroup view = (ViewGroup) this
					.findViewById(android.R.id.content);
			final FrameLayout.LayoutParams progressLayoutLp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			progressLayoutLp.gravity = Gravity.CENTER;
			// Added after setContentView, so the progress bar lies above the WebView in the
			// content frame.
			view.addView(this.mProgressBar, progressLayoutLp);

			// SDKの再開処理
			this.appCCloud.start();
		}
		this.mWebView.requestFocus();
	}

	@Override
	public void onDestroy() {
		// Any exception here is swallowed. The fields are still nulled below because that happens
		// outside the try.
		try {
			ComUtils.uiThread(new Runnable() {
				@Override
				public void run() {
					final ViewGroup view = (ViewGroup) AppCAgreementActivity.this
							.findViewById(android.R.id.content);
					clearImage(view);
					view.removeAllViews();
				}
			});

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

			Thread.sleep(100);
		} catch (Exception t) {

		}

		this.mUrl = null;
		this.mWebView = null;
		this.mProgressBar = null;
		this.appCCloud = null;

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// The labeled while(true) is only a block that can be left with break. Back goes one page
		// back in the WebView history when it can and consumes the key. Every other case reaches
		// super.onKeyDown.
		LOOP01: while (true) {
			if (event.getAction() != KeyEvent.ACTION_DOWN) {
				break LOOP01;
			}
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				if (this.mWebView.canGoBack()) {
					this.mWebView.goBack();
					return true;
				}
			default:
			}
			break LOOP01;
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
		// Opens the URL in another app in a new task, with no server-page check.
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
		@Override
		public void onPageStarted(final WebView view, final String url,
				final Bitmap favicon) {
			// 読み込みが開始されたらプログレスバーを表示する
			if (AppCAgreementActivity.this.mProgressBar != null
					&& AppCAgreementActivity.this.mProgressBar.getVisibility() == View.GONE) {
				// Shows the progress bar again only when it was hidden, so every new page load
				// spins it again.
				AppCAgreementActivity.this.mProgressBar.setIndeterminate(true);
				AppCAgreementActivity.this.mProgressBar
						.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// Server pages return false and load in the WebView. Other URLs go to an ACTION_VIEW
			// intent, return true, and a missing handler is ignored.
			LOOP01: while (true) {
				// サーバのhttpページの場合は、WebView内で表示
				if (ComUtils.isServerPage(url)) {
					break LOOP01;
				}

				// それ以外の場合は、ブラウザ等、他のアプリに譲る(開けるアプリがなければ何もしない)
				final Uri uri = Uri.parse(url);
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					AppCAgreementActivity.this.startActivity(intent);
				} catch (final ActivityNotFoundException e) {
				}

				return true;
			}
			return false;
		}

		/**
		 * ページ読み込みが完了したときに呼ばれる。
		 */
		@Override
		public void onPageFinished(final WebView view, final String url) {
			// 読み込みが終わったらプログレスバーを非表示にする
			if (AppCAgreementActivity.this.mProgressBar != null
					&& AppCAgreementActivity.this.mProgressBar.getVisibility() == View.VISIBLE) {
				// onProgressChanged may already have hidden the bar, so the visibility check
				// avoids hiding it twice.
				AppCAgreementActivity.this.mProgressBar.setIndeterminate(false);
				AppCAgreementActivity.this.mProgressBar.setVisibility(View.GONE);
			}
		}

	}

	class CustomWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(final WebView view, final int progress) {
			// 80%も進んだらプログレスバーの回転は停める
			if (progress > 80 && AppCAgreementActivity.this.mProgressBar != null
					&& AppCAgreementActivity.this.mProgressBar.getVisibility() == View.VISIBLE) {
				// Above 80 the bar is hidden without waiting for onPageFinished.
				AppCAgreementActivity.this.mProgressBar.setIndeterminate(false);
				AppCAgreementActivity.this.mProgressBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onAppCCloudStarted(final boolean flg) {
		// A failed start, or a WebView that is already gone, is ignored. The runnable checks again
		// because onDestroy can null the WebView before it runs.
		if (!flg || mWebView == null)
			return;

		// SDKの再開処理
		this.runOnUiThread(new Runnable() {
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
