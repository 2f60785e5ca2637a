/*
 * Shows one app at a time as an icon with its name below, cycling through the list. Apps and their
 * icons are all loaded through ComUtils.connThread first; then a single runnable on the UI thread
 * shows the current app, points the view's click at it and reposts itself every CHANGE_MILLIS.
 */
package net.dravivan.cloud.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.dravivan.cloud.sdk.entity.HttpApp;

/**
 * アプリのアイコンと、その下に名前を表示するViewです。一定時間ごとに次のアプリに替わります。
 */
public final class AppCMoveIconView extends LinearLayout {

	private static final String _LINK_TAG = "move_icon";
	/** 次のアプリに替わるまでの時間(ミリ秒) */
	static final int CHANGE_MILLIS = 5000;

	AppCMoveIconView(Activity activity) {
		super(activity);
	}

	AppCMoveIconView createView(String backBorderColor, String fontColor) {
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setBackgroundColor(Color.parseColor(backBorderColor != null ? backBorderColor : AppCSimpleView.DEFAULT_BACK_COLOR));
		final ImageView icon = new ImageView(getContext());
		// 48 dp in pixels; at density 2.0 the icon is 96 by 96.
		int size = (int) (48 * getResources().getDisplayMetrics().density);
		addView(icon, new LayoutParams(size, size));
		final TextView name = new TextView(getContext());
		name.setTextColor(Color.parseColor(fontColor != null ? fontColor : AppCSimpleView.DEFAULT_FONT_COLOR));
		addView(name);

		ComUtils.connThread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<HttpApp> apps = AppCRecInterstitialView.loadApps(getContext(), _LINK_TAG, _LINK_TAG);
				final ArrayList<Bitmap> icons = new ArrayList<Bitmap>();
				for (HttpApp app : apps) {
					// icons is filled in list order, so icons.get(i) belongs to apps.get(i).
					icons.add(AppCRecInterstitialView.loadIcon(getContext(), app));
				}
				// With no apps the view keeps an empty icon and name, and no rotation starts.
				if (apps.isEmpty())
					return;
				// 表示中のアプリを替え、次の切り替えを予約する
				ComUtils.uiThread(new Runnable() {
					private int mIndex = 0;

					@Override
					public void run() {
						icon.setImageBitmap(icons.get(mIndex));
						name.setText(apps.get(mIndex).getValue("app_name"));
						AppCRecInterstitialView.setClick(AppCMoveIconView.this, apps.get(mIndex), _LINK_TAG);
						// The index wraps by list size; with three apps it goes 0, 1, 2, 0, so
						// every 5 s the next app is shown and the click listener is replaced with
						// one for that app.
						mIndex = (mIndex + 1) % apps.size();
						postDelayed(this, CHANGE_MILLIS);
					}
				});
			}
		});
		return this;
	}
}
