/*
 * Shows the recovery page in a WebView and reports its outcome to the caller. onCreate builds the
 * page URL from ComParameter's request values, onStart creates the WebView once and starts the
 * library, and onAppCCloudStarted loads the URL on the UI thread only after a successful start.
 * The page calls back through the "SDK" JavaScript interface: close finishes with no result,
 * finishAuth finishes with RESULT_OK and the reload flag.
 */
package net.dravivan.cloud.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * リカバリー(認証)画面
 *
 * ページから完了が呼ばれた場合は、呼出元に再読み込みのフラグを付けてRESULT_OKを返す
 */
public final class AppCRecoveryActivity extends Activity implements
		AppCCloud.OnAppCCloudStartedListener {

	// ===========================================================
	// Fields
	// ===========================================================

	/** ロードするURL */
	private String mUrl;

	/** リカバリーページを表示するWeb */
	private WebView mWebView;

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

		// パラメータ生成
		final ArrayList<NameValuePair> params = new ComParameter()
				.createHttpParamList(context);

		final String query = URLEncodedUtils.format(params, "UTF-8");
		// The parameters are form-encoded as UTF-8 and appended as the query, giving
		// URL_RECOVERY_WEB?name=value&....
		this.mUrl = Const.URL_RECOVERY_WEB + "?" + query;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The null check makes setup and start run on the first onStart only; later onStarts just
		// refocus. start comes after mWebView exists because onAppCCloudStarted ignores a start
		// that finds no WebView.
		if (this.mWebView == null) {
			this.mWebView = new WebView(this);
			this.setContentView(this.mWebView);

			// WebView設定
			final WebSettings webSettings = this.mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			// Exposes this activity's @JavascriptInterface methods, close and finishAuth, to the
			// page under the name SDK.
			this.mWebView.addJavascriptInterface(this, "SDK");
			this.mWebView.setWebViewClient(new WebViewClient());

			// SDKの再開処理
			this.appCCloud.start();
		}
		this.mWebView.requestFocus();
	}

	@Override
	public void onDestroy() {
		if (this.mWebView != null) {
			// Loading stops and the client is cleared before the WebView is destroyed.
			this.mWebView.stopLoading();
			this.mWebView.setWebViewClient(null);
			this.mWebView.destroy();
		}

		// Clearing the fields makes a start callback that arrives after destroy do nothing.
		this.mUrl = null;
		this.mWebView = null;
		this.appCCloud = null;

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// ページの履歴があれば戻る、なければ結果なしで閉じる
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_BACK && this.mWebView != null
				&& this.mWebView.canGoBack()) {
			this.mWebView.goBack();
			return true;
		}

		// Without page history, back falls to the default handling, which closes the activity with
		// no result set.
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
		this.finish();
	}

	/**
	 * リカバリー完了。呼出元の画面を再読み込みさせる。
	 */
	@JavascriptInterface
	public void finishAuth() {
		final Intent intent = new Intent();
		intent.putExtra(AppCCloud.KEY_AUTH_RELOAD_FLG, true);
		// The caller sees RESULT_OK with KEY_AUTH_RELOAD_FLG true only on this path; close and
		// back set no result.
		this.setResult(RESULT_OK, intent);
		this.finish();
	}

	@Override
	public void onAppCCloudStarted(final boolean flg) {
		// A failed start, or one before the WebView exists, loads nothing.
		if (!flg || mWebView == null)
			return;

		// SDKの再開処理
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Checked again on the UI thread, since onDestroy may have cleared the WebView
				// after the post.
				if (mWebView == null)
					return;
				mWebView.resumeTimers();
				mWebView.loadUrl(mUrl);
			}
		});
	}
}
