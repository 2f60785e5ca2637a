/*
 * Holds an interstitial that lists not-yet-installed apps over the activity's content, plus static
 * helpers the other ad views share. The constructor builds and shows the overlay at once, reports
 * the open, then loads the list and icons through ComUtils.connThread and adds one row per app on
 * the UI thread. loadApps fetches a CPI list and keeps only apps whose package is not installed;
 * loadIcon, createAppView and setClick turn an app into a row that registers the CPI on click.
 */
package net.dravivan.cloud.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.dravivan.cloud.sdk.entity.HttpApp;

/**
 * 推奨アプリ(未インストール)の一覧をActivityの画面の上に表示するインタースティシャルです。
 * CPI一覧の取得とクリック時の処理は各広告Viewでも使用します。
 */
final class AppCRecInterstitialView {

	private static final String _LINK_TAG = "rec_interstitial";

	/** インタースティシャルが表示中かのフラグ */
	public boolean dispFlag = false;

	private final Activity mActivity;
	private final FrameLayout mLayout;

	/**
	 * Same as the three-argument form with no listener, so open, close and finish go unreported.
	 */
	AppCRecInterstitialView(Activity activity, boolean finishFlg) {
		this(activity, finishFlg, null);
	}

	AppCRecInterstitialView(final Activity activity, boolean finishFlg, final AppCCloud.OnRecInterstitialListener listener) {
		mActivity = activity;

		// 全画面(下の画面には触れさせない)
		mLayout = new FrameLayout(activity);
		// A half-transparent black layer that is itself clickable takes every touch, so the screen
		// beneath cannot be used while it shows.
		mLayout.setBackgroundColor(Color.argb(128, 0, 0, 0));
		mLayout.setClickable(true);
		LinearLayout panel = new LinearLayout(activity);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(Color.WHITE);
		mLayout.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		// 閉じるボタン
		LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		closeParams.gravity = Gravity.RIGHT;
		panel.addView(createButton(4, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing only removes the overlay; the activity keeps running.
				onInit();
				if (listener != null)
					listener.onRecInterstitialClose();
			}
		}), closeParams);

		// アプリ一覧(ボタンの間に収まらない分はスクロール)
		final LinearLayout appsLayout = new LinearLayout(activity);
		appsLayout.setOrientation(LinearLayout.VERTICAL);
		ScrollView scrollView = new ScrollView(activity);
		scrollView.addView(appsLayout);
		// Height 0 with weight 1 gives the list whatever space the buttons leave, and the
		// ScrollView scrolls the rest.
		panel.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		// 終了ボタン
		if (finishFlg) {
			// Only with finishFlg is there a finish button; it removes the overlay, reports the
			// finish, then finishes the activity.
			panel.addView(createButton(14, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onInit();
					if (listener != null)
						listener.onRecInterstitialFinish();
					activity.finish();
				}
			}));
		}

		((ViewGroup) activity.findViewById(android.R.id.content)).addView(mLayout);
		// dispFlag goes true once the overlay is attached and back to false only in onInit.
		dispFlag = true;
		if (listener != null)
			listener.onRecInterstitialOpen();

		// The application context is used for the load, while rows are built with the activity.
		final Context context = activity.getApplicationContext();
		ComUtils.connThread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<HttpApp> apps = loadApps(context, _LINK_TAG, _LINK_TAG);
				final ArrayList<Bitmap> icons = new ArrayList<Bitmap>();
				for (HttpApp app : apps) {
					icons.add(loadIcon(context, app));
				}
				ComUtils.uiThread(new Runnable() {
					@Override
					public void run() {
						// Rows follow list order and take the icon of the same index.
						for (int i = 0; i < apps.size(); i++) {
							appsLayout.addView(createAppView(activity, apps.get(i), icons.get(i), Color.BLACK, _LINK_TAG));
						}
					}
				});
			}
		});
	}

	/**
	 * 表示中のインタースティシャルを画面から取り除きます。
	 */
	void onInit() {
		((ViewGroup) mActivity.findViewById(android.R.id.content)).removeView(mLayout);
		dispFlag = false;
	}

	private ImageButton createButton(int imageId, View.OnClickListener listener) {
		ImageButton button = new ImageButton(mActivity);
		button.setImageBitmap(ComImages.getBitmap(imageId, true, mActivity));
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setOnClickListener(listener);
		return button;
	}

	/**
	 * CPI一覧から未インストールのアプリを取得します。通信のスレッドで呼び出します。
	 * 
	 * @param m 一覧の種類(キャッシュのキー)
	 * @param linktag リンクタグ
	 */
	static ArrayList<HttpApp> loadApps(Context context, String m, String linktag) {
		// Returns a new list on every call; an empty list is how every caller learns there is
		// nothing to show.
		ArrayList<HttpApp> apps = new ArrayList<HttpApp>();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("m", m);
		params.put("linktag", linktag);
		try {
			PackageManager pm = context.getPackageManager();
			// m and linktag go into the request as given; the views pass the same tag for both,
			// for example "marquee" and "marquee".
			for (HttpApp app : AppCCloud.CPI.getCPIList(context, params).getApps()) {
				if (TextUtils.isEmpty(app.getValue("package")))
					continue;
				try {
					// getApplicationInfo succeeds for an installed package, so only the
					// NameNotFoundException case adds the app and installed apps are left out.
					pm.getApplicationInfo(app.getValue("package"), 0);
				} catch (PackageManager.NameNotFoundException e) {
					apps.add(app);
				}
			}
		} catch (Exception e) {
		}
		// Any exception in the fetch or loop ends it early; the apps gathered before it are still
		// returned.
		return apps;
	}

	/**
	 * アプリのアイコンを取得します。取得できない場合は既定のアイコンです。
	 */
	static Bitmap loadIcon(Context context, HttpApp app) {
		Bitmap icon = ComImages.getBitmapIcon(app.getValue("icon_url"), context);
		// A null bitmap from icon_url falls back to a built-in bitmap.
		return icon != null ? icon : ComImages.getBitmap(37, true, context);
	}

	/**
	 * アイコンの横にアプリ名を並べたViewを作成します。
	 */
	static LinearLayout createAppView(Context context, HttpApp app, Bitmap icon, int fontColor, String linktag) {
		LinearLayout appView = new LinearLayout(context);
		appView.setGravity(Gravity.CENTER_VERTICAL);
		ImageView iconView = new ImageView(context);
		iconView.setImageBitmap(icon);
		// Icon size is 48 dp in pixels, as in AppCMoveIconView.
		int size = (int) (48 * context.getResources().getDisplayMetrics().density);
		appView.addView(iconView, new LinearLayout.LayoutParams(size, size));
		TextView name = new TextView(context);
		name.setText(app.getValue("app_name"));
		name.setTextColor(fontColor);
		appView.addView(name);
		setClick(appView, app, linktag);
		return appView;
	}

	/**
	 * クリックでCPIを登録し、マーケットを開きます。
	 */
	static void setClick(View view, final HttpApp app, final String linktag) {
		// The values are read from app when the click happens, and the link tag is passed along
		// with them.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("target_package", app.getCnvValue("package"));
				params.put("ad_apps_id", app.getValue("ad_apps_id"));
				params.put("redirect_url", app.getCnvValue("redirect_url"));
				params.put("cid", app.getCnvValue("cid"));
				AppCCloud.CPI.registCPIMoveGooglePlay(v.getContext(), params, linktag);
			}
		});
	}
}
