/*
 * Shows a web purchase page inside a dimmed full-screen overlay and connects that page to native
 * purchasing. onCreate builds the start URL, onStart builds the WebView, splash image and progress
 * bar once and creates the ComPurchase helper, and the page only loads when ComPurchase calls
 * onStarted with true. Page script calls the methods exposed under the name "SDK" to order items,
 * request rewards, start authentication or close. Results come back through onActivityResult and
 * resultPurchase, which hands purchase data to the page. The static sActionFlg marks an action in
 * progress, and while it is set close shows a toast instead of finishing.
 */
package net.dravivan.cloud.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.billing.Purchase;

import java.util.ArrayList;

import net.dravivan.cloud.sdk.entity.AppService;
import net.dravivan.cloud.sdk.entity.ItemPurchase;
import net.dravivan.cloud.sdk.resources.Texts;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

public class AppCPurchaseActivity extends Activity implements ComPurchase.OnAppCPurchaseListener {

    /**
     * Static, so it is shared by every instance. It is set true when a purchase or reward result
     * arrives, and in this class it is cleared only by resultReward when the reward item is
     * rejected.
     */
    static public boolean sActionFlg = false;
    private WebView mWebView;
    private ImageView mSplashImageView;
    private ProgressBar mProgressBar;

    private String mUrl;
    private ComPurchase mComPurchase;

    /**
     * Copied from onStarted; orderItem refuses every order while this is false.
     */
    private boolean mPurchaseVerifyFlg = false;


    @SuppressLint("JavascriptInterface")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Context context = getApplicationContext();
        ArrayList<NameValuePair> params = new ComParameter().
                createHttpParamList(context);
        String query = URLEncodedUtils.format(params, "UTF-8");
        // Stored but not loaded here; onStarted loads it once ComPurchase reports ready. For
        // example, parameters a=1 and b=2 give URL_PURCHASE_WEB + "?a=1&b=2".
        mUrl = Const.URL_PURCHASE_WEB + "?" + query;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStart() {
        super.onStart();

        // onStart runs again each time the activity returns from the stopped state, so this guard
        // builds the views only once and avoids stacking a second layout.
        if( mWebView == null ){
            final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // The margin is 5% of the display width, but the division truncates first: a width of
            // 1080 gives 10 * 5 = 50 px, and so does 1099.
            final int margin = (display.getWidth() / 100) * 5;

            // WebViewのインスタンス生成
            mWebView = new WebView(this);

            // レイアウト設定
            final RelativeLayout baseLayout = new RelativeLayout(this);
            // Semi-transparent black shows through the margins around the page.
            baseLayout.setBackgroundColor(Color.parseColor("#88000000"));
            final FrameLayout.LayoutParams baseLayoutLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            final RelativeLayout.LayoutParams webViewLayoutLp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The page is inset by the same margin on all four sides, while the splash below uses
            // twice the margin at top and bottom.
            webViewLayoutLp.setMargins(margin, margin * 1, margin, margin * 1);

            baseLayout.addView(mWebView, webViewLayoutLp);
            setContentView(baseLayout, baseLayoutLp);

            // スプラッシュ画像設定
            mSplashImageView = new ImageView(this);
            // Without the flag the ImageView is still added and stays VISIBLE with no image, so
            // the fade in onProgressChanged still runs on it.
            if(AppCCloud.mSplashFlg){
                mSplashImageView.setImageDrawable(new BitmapDrawable(getResources(),
                        ComImages.getBitmap(38, false, this)));
            }

            final RelativeLayout.LayoutParams splashLayoutLp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            splashLayoutLp.setMargins(margin, margin * 2, margin, margin * 2);
            baseLayout.addView(mSplashImageView, splashLayoutLp);

            // プログレスバー設定
            final ViewGroup contentView = (ViewGroup) this.findViewById(android.R.id.content);
            mProgressBar = new ProgressBar(this, null,android.R.attr.progressBarStyleLarge);
            mProgressBar.setIndeterminate(true);
            mProgressBar.setVisibility(View.VISIBLE);

            final FrameLayout.LayoutParams progressLayoutLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            progressLayoutLp.gravity = Gravity.CENTER;

            // The progress bar goes into the content frame, not baseLayout, so it is centred on
            // the whole screen and not within the margins.
            contentView.addView(mProgressBar, progressLayoutLp);
            mWebView.getSettings().setJavaScriptEnabled(true);

            // Makes this activity's @JavascriptInterface methods callable from page script as the
            // object SDK.
            mWebView.addJavascriptInterface(this, "SDK");

            // WebViewClient, WebChromeClientの設定
            mWebView.setWebViewClient(new CustomWebViewClient());
            mWebView.setWebChromeClient(new CustomWebChromeClient());

            // ScrollBarの設定
            mWebView.setVerticalScrollbarOverlay(true);

            // 各種設定
            final WebSettings settings = mWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setSavePassword(false);
            settings.setSaveFormData(true);
            mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

            // ComPurchase gets this activity as its listener; its onStarted callback starts the
            // first page load.
            mComPurchase = new ComPurchase(this);
        }
        // Runs on every start, so key input goes to the page after each return to the foreground.
        mWebView.requestFocus();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // sActionFlg is set before the result goes to ComPurchase, so a close that comes during
        // processing shows the toast instead of finishing.
        if (requestCode == 5475) {
            sActionFlg = true;
            mComPurchase.isPurchaseResult(requestCode, resultCode, data);
        } else if (requestCode == AppCCloud.REQUEST_CODE_REWARD_SERVICE) {
            // A cancelled reward returns here and leaves sActionFlg as it was.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            // On RESULT_OK the returned Intent must carry extras with the "item_id" key that
            // callReward sent.
            final Bundle bundle = data.getExtras();
            final String productId = bundle.getString("item_id");
            if (!TextUtils.isEmpty(productId)) {
                sActionFlg = true;
                resultReward(productId);
            }
        } else if (requestCode == AppCCloud.REQUEST_CODE_AUTH) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            final Bundle bundle = data.getExtras();
            final boolean reloadFlg = bundle.getBoolean(AppCCloud.KEY_AUTH_RELOAD_FLG,false);
            if(reloadFlg){
                final Context context = getApplicationContext();
                final ArrayList<NameValuePair> params = new ComParameter().
                        createHttpParamList(context);
                final String query = URLEncodedUtils.format(params, "UTF-8");
                final String url;
                if (mWebView != null && !TextUtils.isEmpty(mWebView.getUrl())) {
                    if(mWebView.getUrl().contains("?")){
                        url= mWebView.getUrl() + "&" + query;
                    }else{
                        url= mWebView.getUrl() + "?" + query;
                    }
                } else {
                    url= Const.URL_PURCHASE_WEB + "?" + query;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl(url);
                    }
                });
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The reward goes ahead only when the stored AppService for the id has status "1", and then
     * sActionFlg stays true. A missing or inactive item clears the flag so close works again.
     */
    void resultReward(String itemId) {
        final ComDB db = new ComDB(getApplicationContext());
        final AppService commodity = db.findAppService(itemId,
                "1");
        if (commodity != null && commodity.status.equals("1")) {
            mComPurchase.updateItemForReward(itemId);
        } else {
            sActionFlg = false;
        }
    }

    @Override
    public void onDestroy() {
        // Order of teardown: first the drawables and views of the content frame are released, then
        // the WebView, then ComPurchase. Any exception is swallowed, so the field resets and
        // super.onDestroy below always run.
        try {
            ComUtils.uiThread(new Runnable() {
                @Override
                public void run() {
                    final ViewGroup contentView = (ViewGroup) AppCPurchaseActivity.this
                            .findViewById(android.R.id.content);
                    clearImage(contentView);
                    contentView.removeAllViews();
                }
            });

            if (mWebView != null) {
                mWebView.stopLoading();
                mWebView.clearCache(true);
                mWebView.clearHistory();
                // The clients are detached before destroy, so no later page callback reaches the
                // progress or splash handling of this activity.
                mWebView.setWebChromeClient(null);
                mWebView.setWebViewClient(null);

                unregisterForContextMenu(mWebView);
                mWebView.removeAllViews();
                mWebView.destroy();
            }

            mComPurchase.dispose();

            Thread.sleep(100L);
        } catch (Exception e) {
            ;// do nothing.
        }

        mUrl = null;
        mWebView = null;
        mProgressBar = null;

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes to close, so a back press while sActionFlg is set shows the toast and
        // the activity stays open; super is not called for it.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    close();
                    return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @JavascriptInterface
    public void moveWeb(final String url) {
        // Opens the given URL outside this activity as a new task, using whatever app handles
        // ACTION_VIEW for it.
        final Uri uri = Uri.parse(url);
        final Intent i = new Intent(Intent.ACTION_VIEW, uri);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    @JavascriptInterface
    public void callAuth() {
        new AppCCloud(this).callRecoveryActivity();
    }

    @JavascriptInterface
    public String editItems(String itemsJson) {
        final Context context = this.getApplicationContext();
        // ComPurchase's string result goes straight back to the calling page script.
        return mComPurchase.editItems(context, itemsJson);
    }

    @JavascriptInterface
    public void orderItem(String productJson) {
        // Orders are dropped with only a log line until onStarted has reported true.
        if (!mPurchaseVerifyFlg) {
            Log.e("appC", "illigale lisence key");
            return;
        }

        try {
            final JSONObject json = new JSONObject(productJson);
            // A null entity or a JSON parse error ends the call quietly, so a malformed order does
            // nothing.
            final ItemPurchase item = ItemPurchase.toEntity(json);
            if (item == null)
                return;

            purchase(item.productId);
        } catch (Exception e) {
            ;// do nothing.
        }

    }

    @JavascriptInterface
    public void callReward(String itemJson) {
        try {
            final JSONObject json = new JSONObject(itemJson);
            // A missing "item_id" throws and starts nothing. The same key is read back in the
            // reward branch of onActivityResult.
            final String itemId = json.getString("item_id");

            final Intent intent = new Intent(this, AppCRewardActivity.class);
            intent.putExtra("item_id", itemId);
            startActivityForResult(intent, AppCCloud.REQUEST_CODE_REWARD_SERVICE);
        } catch (Exception e) {
            ;// do nothing.
        }
    }

    @JavascriptInterface
    public void close() {

        // Called both from page script and from the back key. While an action is in progress only
        // a toast is shown; otherwise the activity finishes with RESULT_OK.
        if( sActionFlg ){
            ComUtils.uiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            new Texts().get.トースト_処理中(),
                            Toast.LENGTH_LONG).show();
                }
            });
        } else {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Recursively drops image, progress, thumb and background drawables, then descends into every
     * child of each ViewGroup.
     */
    private static final void clearImage(View view) {
        if (view instanceof ImageButton) {
            ((ImageButton) view).setImageDrawable(null);
        } else if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        } else if (view instanceof SeekBar) {
            SeekBar seekBar = (SeekBar) view;
            seekBar.setProgressDrawable(null);
            seekBar.setThumb(null);
        }
        view.setBackgroundDrawable(null);

        if (ViewGroup.class.isInstance(view)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0, count = group.getChildCount(); i < count; i++) {
                clearImage(group.getChildAt(i));
            }
        }
    }

    public void purchase(String productId) {
        mComPurchase.purchase(productId);
    }

    private void showProgressBar() {
        // The visibility check skips a redundant post. The bar starts VISIBLE, so the first
        // onPageStarted posts nothing.
        if (mProgressBar != null
                && mProgressBar.getVisibility() == View.GONE) {
            ComUtils.uiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setIndeterminate(true);
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void hideProgressBar() {
        if (mProgressBar != null
                && mProgressBar.getVisibility() == View.VISIBLE) {
            ComUtils.uiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setIndeterminate(false);
                    mProgressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * WebViewClient.
     */
    class CustomWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            showProgressBar();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if ((url.startsWith("http:") || url.startsWith("https:")) && isPurchaseHost(url)) {
                return false;
            }

            final Uri uri = Uri.parse(url);
            final Intent i = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
            }

            return true;
        }

        private boolean isPurchaseHost(String url) {
            final String host = Uri.parse(url).getHost();
            final String baseHost = Uri.parse(Const.URL_PURCHASE_WEB).getHost();
            // Host comparison ignores case; a URL with no host, such as a mailto link, gives null
            // and so is never treated as the purchase host.
            return host != null && host.equalsIgnoreCase(baseHost);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            hideProgressBar();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // The description is joined straight after "network error" with no separator.
            final String message = "network error" + description;
            Toast.makeText(getApplicationContext(), message,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * WebChromeClient.
     */
    class CustomWebChromeClient extends WebChromeClient{

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Past 40% progress the splash starts fading; anim returns early while a fade is
            // already attached. Past 70% the progress bar is hidden, before onPageFinished fires.
            if(newProgress > 40
                    && mSplashImageView.getVisibility() == View.VISIBLE){
                anim();
            }
            if(newProgress > 70){
                hideProgressBar();
            }
        }

        /**
         * Empty start and repeat handlers, so each listener only has to write onAnimationEnd.
         */
        public abstract class AnimationAbstract implements Animation.AnimationListener {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        }

        private void anim(){
            // A non-null animation means a fade is already running; once it ends the view is GONE,
            // so onProgressChanged no longer calls this.
            if( mSplashImageView.getAnimation() != null)
                return;

            final AlphaAnimation alpha = ComImages.getAnimation(1,0,1500);
            // Keeps the faded-out frame after the animation ends, until the posted step below
            // hides the view.
            alpha.setFillAfter(true);
            alpha.setAnimationListener(new AnimationAbstract() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hiding is posted to the main looper, so the view changes outside the
                    // animation callback.
                    new Handler(Looper.getMainLooper()).post(new Runnable(){
                        @Override
                        public void run() {
                            mSplashImageView.setVisibility(View.GONE);
                            mSplashImageView.setAnimation(null);
                        }
                    });
                }
            });
            mSplashImageView.startAnimation(alpha);
        }
    }

    /**
     * The count callbacks keep no counts and always return 0.
     */
    @Override
    public int addItemCount(Purchase purchase) {
        return 0;
    }

    @Override
    public int setItemCount(Purchase purchase) {
        return 0;
    }

    @Override
    public int getItemCount(Purchase purchase) {
        return 0;
    }

    @Override
    public void resultPurchase(boolean success, final String purchases) {
        ComUtils.uiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressBar();
            }
        });
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // purchases is inserted as-is into a javascript: URL as the value of 'purchase',
                // so it must be a valid script expression; the page's $.setNativeData receives it.
                mWebView.loadUrl("javascript:$.setNativeData({'purchase':" + purchases + "});");
            }
        });
    }

    @Override
    public void onStarted(boolean flg) {
        // The flag is stored even when false, so orderItem stays blocked after a failed start. The
        // page loads only on true with a WebView present, and timers are resumed first.
        mPurchaseVerifyFlg = flg;
        if(flg && mWebView != null){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.resumeTimers();
                    mWebView.loadUrl(mUrl);
                }
            });
        }
    }
}
