/*
 * Shows one not-yet-installed app as a banner image: createView adds an empty ImageView at once,
 * loads the app list through ComUtils.connThread, then on the UI thread sets the image and makes
 * the whole view open that app on click.
 */
package net.dravivan.cloud.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import net.dravivan.cloud.sdk.entity.HttpApp;

/**
 * アプリ1件のバナー画像を表示するViewです。バナーが無いアプリは既定のバナーです。
 */
public final class AppCBannerView extends LinearLayout {

	private static final String _LINK_TAG = "banner";

	AppCBannerView(Activity activity) {
		super(activity);
	}

	AppCBannerView createView() {
		final ImageView banner = new ImageView(getContext());
		banner.setAdjustViewBounds(true);
		addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// The tag "banner" is both the list kind and the link tag; when no app comes back the
		// image stays empty and no click is set.
		ComUtils.connThread(new Runnable() {
			@Override
			public void run() {
				ArrayList<HttpApp> apps = AppCRecInterstitialView.loadApps(getContext(), _LINK_TAG, _LINK_TAG);
				if (apps.isEmpty())
					return;
				final HttpApp app = apps.get(0);
				Bitmap bmp = ComImages.getBitmapIcon(app.getValue("banner_url"), getContext());
				// A null bitmap from banner_url falls back to a built-in bitmap.
				final Bitmap bannerBmp = bmp != null ? bmp : ComImages.getBitmap(33, true, getContext());
				ComUtils.uiThread(new Runnable() {
					@Override
					public void run() {
						banner.setImageBitmap(bannerBmp);
						AppCRecInterstitialView.setClick(AppCBannerView.this, app, _LINK_TAG);
					}
				});
			}
		});
		return this;
	}
}
