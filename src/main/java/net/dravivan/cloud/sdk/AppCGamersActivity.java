/*
 * Shows a full-screen WebView page for the gamers feature and exposes native calls to its script.
 * onCreate picks the signup or main page from the stored player id, permission and nickname, and
 * builds the query URL into mUrl. onStart creates the WebView and a spinner and starts mAppCCloud;
 * mUrl is loaded only when onAppCCloudStarted reports success. Script reaches this activity as
 * "SDK" to read or write preferences, read leaderboard data, filter package lists and open the
 * market or a browser. A market launch records mMovePkgName so that a later onStart reloads the
 * page once that package is installed.
 */
package net.dravivan.cloud.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.dravivan.cloud.sdk.entity.EntLeaderBoard;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <h1>Gamers UI</h1> <br/>
 * Gamers 창의 화면을 띄우는 Activity class. <br/>
 */
public final class AppCGamersActivity extends Activity implements AppCCloud.OnAppCCloudStartedListener {

  /**
   * Centered spinner laid over the WebView in onStart; shown when a page starts and hidden when it
   * finishes or progress passes 80.
   */
  private ProgressBar mProgressBar;
  /**
   * Set each time createCameraIntent builds the chooser, and read in onActivityResult when a
   * camera capture returns no intent.
   */
  private String mCameraFilePath;
  /**
   * The one pending file-chooser callback; while it is non-null, new chooser requests are ignored
   * until onActivityResult answers and clears it.
   */
  private ValueCallback<Uri> mUploadMessage;
  /**
   * Full page URL with encoded player parameters, built once in onCreate and reused for every load
   * and reload.
   */
  private String mUrl;
  /**
   * Package sent to the market by callRegistCpiMoveMarket; empty means no install check is pending
   * on the next onStart.
   */
  private String mMovePkgName;
  /**
   * Must be "gamers" for the page to open; also passed through to the CPI registration.
   */
  private String mPrType;
  private AppCCloud mAppCCloud;
  private ComGamers mComGamers;
  /**
   * Fetched lazily by onStart and editNotInstallApps, and shared by both.
   */
  private PackageManager mPackageManager;
  private WebView mWebView;
  /**
   * Request code that onActivityResult uses to recognise file-chooser results.
   */
  private final static int FILECHOOSER_RESULTCODE = 1;

  /**
   * onCreate
   * 
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must be requested before any content is set, which happens later in onStart.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);

    // Created here but started only in onStart, after the WebView exists, so the started callback
    // has a view to load into.
    mAppCCloud = new AppCCloud(this);

    // 페이지 결정
    final Intent intent = getIntent();
    mPrType = intent.getStringExtra("pr_type");
    // Any other pr_type finishes the activity, but finish() does not leave this method, so the URL
    // below is still built.
    if (TextUtils.isEmpty(mPrType)
        || !mPrType.equals("gamers")) {
      finish();
    }

    final Context context = this.getApplicationContext();

    mComGamers = new ComGamers();

    // 현재 저장된 플레이어 정보를 가져온다.
    final String playerId = ComPreference.getUserId(context);
    final String permission = ComPreference.getPermission(context);
    final String nickname = ComPreference.getNickname(context);
    String targetUrl = null;// Gamers 페이지 결정

    // The main page needs all three: a non-empty player id, a permission other than "0" and a
    // non-empty nickname. For example, id "123" with permission "0" goes to signup.
    if (!TextUtils.isEmpty(playerId) && !"0".equals(permission)
        && !TextUtils.isEmpty(nickname)) {
      targetUrl = Const.URL_GAMERS_WEB; // 로그인 후 첫 페이지
    } else {
      // 회원 가입 페이지
      targetUrl = Const.URL_GAMERS_WEB_SIGNUP;
    }

    // The shared base parameters come first and the player fields are appended; permission and
    // nickname are read again from preferences rather than taken from the locals.
    final ArrayList<NameValuePair> params = new ComParameter().createHttpParamList(context);

    // 플레이어 정보 추가
    params.add(new BasicNameValuePair("player_id", playerId));
    params.add(new BasicNameValuePair("permission",
        ComPreference.getPermission(context)));
    params.add(new BasicNameValuePair("nickname",
        ComPreference.getNickname(context)));
    final ArrayList<Integer> activeLeaderBoards = mComGamers
        .getActiveLeaderBoards(context);
    // Joins the ids with commas, e.g. [3, 7, 12] gives "3,7,12"; a null or empty list leaves it
    // empty, so active_lbs is still sent with an empty value.
    final StringBuilder activeLbs = new StringBuilder();
    if (activeLeaderBoards != null && !activeLeaderBoards.isEmpty()) {
      boolean isFirst = true;

      String curId = null;
      for (final Integer id : activeLeaderBoards) {
        curId = String.valueOf(id);
        if (isFirst) {
          activeLbs.append(curId);
          isFirst = false;
        } else {
          activeLbs.append(",").append(curId);
        }
      }
    }

    // active_lbs
    params.add(new BasicNameValuePair("active_lbs", activeLbs
        .toString().replace(",_EOD_", "")));
    // URI
    final String paramValues = URLEncodedUtils.format(params, "UTF-8");
    // URLEncodedUtils.format joins the pairs with & and form-encodes them in UTF-8, so a nickname
    // "a b" is sent as nickname=a+b.
    this.mUrl = targetUrl + "?" + paramValues;

    // An empty value means no market return is awaited.
    this.mMovePkgName = "";
  }

  /**
   * onStart
   * 
   * @see android.app.Activity#onStart()
   */
  @Override
  public void onStart() {
    super.onStart();

    // The first start builds the whole view; later starts, e.g. returning from the market, only
    // check the pending package.
    if (mWebView == null) {
      mWebView = new WebView(this);

      final WebSettings settingsInit = mWebView.getSettings();
      // JavaScript must be on before script can call the interface added next under the name SDK.
      settingsInit.setJavaScriptEnabled(true);

      // Javascript->Android Native
      mWebView.addJavascriptInterface(this, "SDK");

      // The view client drives the spinner and sends non-server links out; the chrome client also
      // handles file uploads.
      mWebView.setWebViewClient(new CustomWebViewClient());
      mWebView.setWebChromeClient(new CustomWebChromeClient());

      mWebView.setVerticalScrollbarOverlay(true);

      // setting options
      final WebSettings settings = mWebView.getSettings();
      settings.setJavaScriptEnabled(true);
      // Each load goes to the network instead of the cache.
      settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
      settings.setSavePassword(false);
      settings.setSaveFormData(true);
      mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

      // The WebView becomes the content frame's child; the spinner is then added to the same
      // frame, so it is drawn above the page, centered.
      setContentView(mWebView);

      // 로딩바 설정
      mProgressBar = new ProgressBar(this, null,
          android.R.attr.progressBarStyleLarge);
      mProgressBar.setIndeterminate(true);
      mProgressBar.setVisibility(View.VISIBLE);

      final ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
      final FrameLayout.LayoutParams lay = new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      lay.gravity = Gravity.CENTER;
      // The page is not loaded here; loading waits for onAppCCloudStarted after the start call
      // below.
      contentView.addView(mProgressBar, lay);

      // 서버 접속 시도
      mAppCCloud.start();

    } else {
      // 마켓에서 복귀했을 때 이동한 앱이 설치되어 있으면 페이지를 다시 읽는다.
      if (!TextUtils.isEmpty(mMovePkgName)) {
        // getApplicationInfo throws NameNotFoundException when the package is absent, so the
        // reload and the clearing run only once it is installed; otherwise the name stays set and
        // is checked again on the next onStart.
        try {
          if (mPackageManager == null) {
            mPackageManager = getPackageManager();
          }
          mPackageManager.getApplicationInfo(mMovePkgName, 0);
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              mWebView.loadUrl(mUrl);
            }
          });
          mMovePkgName = "";
        } catch (final PackageManager.NameNotFoundException e) {
        }
      }
    }

    // Reached on both paths so key input goes to the page.
    mWebView.requestFocus();
  }

  /**
   * onDestroy
   * 
   * @see android.app.Activity#onDestroy()
   */
  @Override
  public void onDestroy() {
    // The broad catch means the fields below are always released and super.onDestroy always runs,
    // even if teardown throws.
    try {
      // Before the views are removed, clearImage walks the content tree and drops every drawable
      // it finds.
      ComUtils.uiThread(new Runnable() {

        @Override
        public void run() {
          final ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
          clearImage(contentView);
          contentView.removeAllViews();
        }
      });

      // The clients are detached before destroy, so late page events do not reach the inner
      // classes that touch this activity's fields.
      if (mWebView != null) {
        mWebView.stopLoading();
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.setWebChromeClient(null);
        mWebView.setWebViewClient(null);

        unregisterForContextMenu(mWebView);

        mWebView.removeAllViews();

        mWebView.destroy();
        mWebView = null;
      }

      Thread.sleep(100);

    } catch (final Exception e) {
    }
    mUploadMessage = null;
    mComGamers = null;
    mAppCCloud = null;
    mPackageManager = null;
    mUrl = null;
    mPrType = null;
    mProgressBar = null;
    super.onDestroy();
  }

  /**
   * onKeyDown
   * 
   * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    // Only the back key's ACTION_DOWN is handled here; every other key goes to super.
    switch (event.getAction()) {
    case KeyEvent.ACTION_DOWN:
      switch (event.getKeyCode()) {
      case KeyEvent.KEYCODE_BACK:
        try {
          if (mWebView != null) {
            // On the signup or leaderboard pages, back closes the activity. Elsewhere it steps
            // back through page history, and at the first page it is consumed and does nothing.
            // Any exception, such as getUrl returning null before a page has loaded, also finishes
            // the activity.
            if (mWebView.getUrl().startsWith(
                Const.URL_GAMERS_WEB_SIGNUP)) {
              finish();
            } else if (mWebView.getUrl().startsWith(
                Const.URL_GAMERS_WEB_LBOARD)) {
              finish();
            } else if (mWebView.canGoBack()) {
              mWebView.goBack();
              return true;
            } else {
              return true;
            }
          }
        } catch (final Exception e) {
          finish();
        }
        break;
      }
      break;
    }

    return super.onKeyDown(keyCode, event);
  }

  /**
   * JS에서 마켓 이동 요청 (CPI 등록)
   * 
   * @param pkgName
   * @param redirectUrl
   */
  @JavascriptInterface
  public void callRegistCpiMoveMarket(String pkgName, String redirectUrl) {
    final HashMap<String, String> param = new HashMap<String, String>();
    param.put("target_package", pkgName);
    param.put("redirect_url", redirectUrl);
    // Recorded so that onStart, on return from the market, can reload the page if the package was
    // installed.
    this.mMovePkgName = pkgName;
    AppCCloud.CPI.registCPIMoveGooglePlay(this, param, this.mPrType);
  }

  @JavascriptInterface
  public void moveWeb(final String url) {
    final Uri uri = Uri.parse(url);
    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    // NEW_TASK opens the external viewer in its own task.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }

  @JavascriptInterface
  public String getPlayerId() {

    return ComPreference.getUserId(getApplicationContext());
  }

  @JavascriptInterface
  public void setPlayerId(String playerId) {

    Context context = getApplicationContext();
    // Stores the id and then, with a new ComGamers instance, sends the leaderboards for it.
    ComPreference.setUserId(context, playerId);

    new ComGamers().sendLeaderBoards(context);
  }

  @JavascriptInterface
  public String getNickname() {

    return ComPreference.getNickname(getApplicationContext());
  }

  @JavascriptInterface
  public void setNickname(String nickname) {
    ComPreference.setNickname(getApplicationContext(), nickname);

  }

  @JavascriptInterface
  public String getUid() {

    // Returns the stored gid under the name uid that script uses.
    return ComPreference.getGid(getApplicationContext());
  }

  @JavascriptInterface
  public String getPermission() {

    return ComPreference.getPermission(getApplicationContext());
  }

  @JavascriptInterface
  public String getLbData() {

    // Builds an array of objects with lb_id, lb_name, lb_type, score and score_sort; an entry
    // whose put throws is left out.
    JSONArray lbDataJson = new JSONArray();
    for (EntLeaderBoard lBoard : mComGamers.getLeaderBoards(getApplicationContext())) {
      try {
        JSONObject obj = new JSONObject();
        obj.put("lb_id", lBoard.lb_id);
        obj.put("lb_name", lBoard.lb_name);
        obj.put("lb_type", lBoard.lb_type);
        obj.put("score", lBoard.score);
        obj.put("score_sort", lBoard.score_sort);
        lbDataJson.put(obj);
      } catch (Exception e) {
      }
    }
    return lbDataJson.toString();
  }

  /**
   * <pre>
   * 업적은 단말에 저장하지 않으므로 서버로 보내는 acv_data 처럼 빈 JSON 배열을 돌려준다.
   * </pre>
   */
  @JavascriptInterface
  public String getAcvData() {

    return new JSONArray().toString();
  }

  @JavascriptInterface
  public String getPlayCount() {

    return String.valueOf(mComGamers.getPlayCount(getApplicationContext()));
  }

  /**
   * <pre>
   * 리더보드의 최근 기록 정보를 JSON 형식으로 돌려준다.
   * </pre>
   * 
   * @param leaderboardId
   */
  @JavascriptInterface
  public String getScoreHistorys(int leaderboardId) {

    // Scores [120, 95] give [{"score":120},{"score":95}]; any failure outside the loop returns ""
    // instead of an array, so script must accept both forms.
    try {
      ArrayList<Integer> scoreHistorys = mComGamers.getScoreHistorys(
          getApplicationContext(), leaderboardId);

      JSONArray scoreHistorysJson = new JSONArray();
      for (Integer score : scoreHistorys) {
        try {
          JSONObject obj = new JSONObject();
          obj.put("score", score);
          scoreHistorysJson.put(obj);
        } catch (Exception e) {
        }
      }
      return scoreHistorysJson.toString();
    } catch (Exception e) {
    }

    return "";
  }

  @JavascriptInterface
  public String optin(String uid) {

    final Context context = getApplicationContext();
    // A stored gid is returned as is and no opt-in is made; otherwise ComID.optin runs and the
    // passed uid is returned.
    final String gid = ComPreference.getGid(context);
    if (TextUtils.isEmpty(gid)) {
      new ComID().optin(context, uid);
    } else {
      // 이미 등록된경우
      return gid;
    }
    return uid;
  }

  @JavascriptInterface
  public void close() {
    finish();
  }

  @JavascriptInterface
  public void callAgreement() {
  }

  /**
   * 설치되지 않은 앱의 패키지명 목록을 돌려준다.
   * 
   * @param jsonString
   */
  @JavascriptInterface
  public String editNotInstallApps(String jsonString) {

    // Empty input returns "" rather than "[]".
    if (TextUtils.isEmpty(jsonString)) {
      return "";
    }
    if (mPackageManager == null) {
      mPackageManager = this.getPackageManager();
    }
    ArrayList<String> pkgs = new ArrayList<String>();
    // Reads pkg_name from each object; a parse error stops reading but keeps the names read so
    // far.
    try {
      JSONArray pkgsJson = new JSONArray(jsonString);
      JSONObject obj = null;
      for (int i = 0, size = pkgsJson.length(); i < size; i++) {
        obj = pkgsJson.getJSONObject(i);
        pkgs.add(obj.getString("pkg_name"));
      }
    } catch (Exception e) {
    }

    JSONArray notInsPkgsJson = new JSONArray();
    for (String pkgName : pkgs) {
      try {
        // A package that resolves is skipped; only lookups that throw NameNotFoundException go
        // into the result. For example, with "a" installed and "b" not, the result is
        // [{"pkg_name":"b"}].
        mPackageManager.getApplicationInfo(pkgName, 0);

      } catch (PackageManager.NameNotFoundException e) {
        // 설치되어 있지 않음
        try {
          JSONObject obj = new JSONObject();
          obj.put("pkg_name", pkgName);
          notInsPkgsJson.put(obj);
        } catch (Exception ex) {
        }
      }
    }

    return notInsPkgsJson.toString();
  }

  private static final void clearImage(View view) {
    // ImageButton is tested before ImageView because it is a subclass of it; group children are
    // cleared by recursion after the view's own background.
    if (view instanceof ImageButton) {
      ((ImageButton) view).setImageDrawable(null);
    } else if (view instanceof ImageView) {
      ((ImageView) view).setImageDrawable(null);
    } else if (view instanceof SeekBar) {
      ((SeekBar) view).setProgressDrawable(null);
      ((SeekBar) view).setThumb(null);
    }
    view.setBackgroundDrawable(null);

    if (view instanceof ViewGroup) {
      ViewGroup viewGroup = (ViewGroup) view;
      for (int i = 0, count = viewGroup.getChildCount(); i < count; i++) {
        clearImage(viewGroup.getChildAt(i));
      }
    }
  }

  /**
   * WebViewClient
   */
  class CustomWebViewClient extends WebViewClient {
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // 로딩바 표시
      if (mProgressBar != null
          && mProgressBar.getVisibility() == View.GONE) {
        // The spinner is shown again only if it was hidden, so a page start does not restart one
        // that is already visible.
        mProgressBar.setIndeterminate(true);
        mProgressBar.setVisibility(View.VISIBLE);
      }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
      // Server pages stay inside the WebView; any other URL goes to an external ACTION_VIEW
      // activity, and true is returned even if none is found, so the WebView never loads it.
      if (ComUtils.isServerPage(url)) {
        return false;
      }

      final Uri uri = Uri.parse(url);
      final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      try {
        startActivity(intent);
      } catch (ActivityNotFoundException e) {
      }
      return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // 로딩바 정지
      if (mProgressBar != null
          && mProgressBar.getVisibility() == View.VISIBLE) {
        mProgressBar.setIndeterminate(false);
        mProgressBar.setVisibility(View.GONE);
      }
    }

    @Override
    public void onReceivedError(final WebView view, int errorCode,
        String description, String failingUrl) {
      final Context context = getApplicationContext();
      // The description is added straight after "network error" with no separator, and close()
      // then finishes the activity on any load error.
      Toast.makeText(context, "network error" + description,
          Toast.LENGTH_LONG).show();

      close();
    }
  }

  /**
   * WebChromeClient
   */
  class CustomWebChromeClient extends WebChromeClient {
    @Override
    public void onProgressChanged(WebView view, int progress) {
      // Hides the spinner once progress passes 80, often before onPageFinished runs.
      if (progress > 80) {
        // 로딩바 정지
        if (mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE) {
          mProgressBar.setIndeterminate(false);
          mProgressBar.setVisibility(View.GONE);
        }
      }
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg,
        String acceptType, String capture) {
      // The capture value is dropped; the call is handled as the two-argument form.
      openFileChooser(uploadMsg, acceptType);
    }

    @SuppressWarnings("unused")
    public void openFileChooser(ValueCallback<Uri> uploadMsg,
        String acceptType) {
      // A request made while another is pending is ignored, and its callback is never answered.
      if (mUploadMessage != null)
        return;
      mUploadMessage = uploadMsg;
      startActivityForResult(createDefaultOpenableIntent(), FILECHOOSER_RESULTCODE);
    }

    @SuppressWarnings("unused")
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
      // This form opens only a gallery picker without the camera, so mCameraFilePath is not
      // refreshed.
      if (mUploadMessage != null)
        return;
      mUploadMessage = uploadMsg;
      Intent i = new Intent(Intent.ACTION_GET_CONTENT);
      i.addCategory(Intent.CATEGORY_OPENABLE);
      i.setType("image/*");
      startActivityForResult(i, FILECHOOSER_RESULTCODE);

    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode,
      Intent intent) {
    // Other request codes, or a result with no pending callback, are ignored.
    if (requestCode != FILECHOOSER_RESULTCODE
        || mUploadMessage == null) {
      return;
    }

    // The result is null when the user cancels or no intent comes back.
    Uri result = intent == null || resultCode != RESULT_OK ? null : intent
        .getData();

    // if there is not data, then we may have taken a photo
    if (result == null && intent == null && resultCode == RESULT_OK) {
      File cameraFile = new File(mCameraFilePath);
      if (cameraFile.exists()) {
        result = Uri.fromFile(cameraFile);
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
            result));
      }
    }

    // The callback is always answered, even with null, and then cleared so that another chooser
    // can open.
    mUploadMessage.onReceiveValue(result);

    mUploadMessage = null;
  }

  /**
   * The gallery picker is the chooser's main intent, and the camera capture is offered as an extra
   * choice.
   */
  private Intent createDefaultOpenableIntent() {
    // Create and return a chooser with the default OPENABLE
    // action and the camera.
    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
    i.addCategory(Intent.CATEGORY_OPENABLE);
    i.setType("image/*");
    Intent chooser = createChooserIntent(createCameraIntent());
    chooser.putExtra(Intent.EXTRA_INTENT, i);
    return chooser;
  }

  private Intent createChooserIntent(Intent... intents) {
    Intent chooser = new Intent(Intent.ACTION_CHOOSER);
    // The varargs array becomes the chooser's initial intents.
    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
    chooser.putExtra(Intent.EXTRA_TITLE, "File Chooser");
    return chooser;
  }

  private Intent createCameraIntent() {
    Intent cameraIntent = new Intent(
        android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
    // The target file is DCIM/browser-photos/<current millis>.jpg; mkdirs leaves an existing
    // folder as it is.
    File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    File cameraDataDir = new File(externalDataDir.getAbsolutePath()
        + File.separator + "browser-photos");

    cameraDataDir.mkdirs();
    mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator
        + System.currentTimeMillis() + ".jpg";
    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
        Uri.fromFile(new File(mCameraFilePath)));
    return cameraIntent;
  }

  @Override
  public void onAppCCloudStarted(boolean isCloudStarted) {
    // A false start does nothing, so the page stays blank with the spinner showing. On success the
    // load runs on the UI thread and checks mWebView again, since the view may have been destroyed
    // by then.
    if (isCloudStarted) {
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
