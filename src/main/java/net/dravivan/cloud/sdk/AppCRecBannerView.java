/*
 * Shows the first not-yet-installed app as one icon-and-name row: the list and icon load through
 * ComUtils.connThread with the given context, and the row from createAppView is added to this view
 * on the UI thread.
 */
package net.dravivan.cloud.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.LinearLayout;

import java.util.ArrayList;

import net.dravivan.cloud.sdk.entity.HttpApp;

/**
 * 推奨アプリ1件のアイコンと名前を表示するバナーです。
 */
public final class AppCRecBannerView extends LinearLayout {

	private static final String _LINK_TAG = "rec_banner";

	AppCRecBannerView(Activity activity) {
		super(activity);
	}

	AppCRecBannerView createView(final Context context) {
		ComUtils.connThread(new Runnable() {
			@Override
			public void run() {
				ArrayList<HttpApp> apps = AppCRecInterstitialView.loadApps(context, _LINK_TAG, _LINK_TAG);
				// With no apps nothing is added and the view stays empty.
				if (apps.isEmpty())
					return;
				final HttpApp app = apps.get(0);
				final Bitmap icon = AppCRecInterstitialView.loadIcon(context, app);
				ComUtils.uiThread(new Runnable() {
					@Override
					public void run() {
						// The row gets black text and the "rec_banner" tag, and its click
						// registers the CPI for that app.
						addView(AppCRecInterstitialView.createAppView(getContext(), app, icon, Color.BLACK, _LINK_TAG));
					}
				});
			}
		});
		return this;
	}
}
