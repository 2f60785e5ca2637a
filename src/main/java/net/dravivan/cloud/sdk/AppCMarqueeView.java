/*
 * Scrolls a row of app names from right to left: createView wraps a padded row in a
 * HorizontalScrollView with no scrollbar, fills the row on the UI thread once the list loads
 * through ComUtils.connThread, and starts a self-reposting tick that moves the scroll 2 px every
 * 30 ms.
 */
package net.dravivan.cloud.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.dravivan.cloud.sdk.entity.HttpApp;

/**
 * アプリ名を1行で右から左へ流すViewです。名前ごとにクリックできます。
 */
public final class AppCMarqueeView extends LinearLayout {

	private static final String _LINK_TAG = "marquee";
	/** 流す間隔(ミリ秒) */
	private static final int _SCROLL_MILLIS = 30;

	AppCMarqueeView(Activity activity) {
		super(activity);
	}

	AppCMarqueeView createView(String marqColor) {
		// A null colour means black; any other value must parse with Color.parseColor.
		final int color = marqColor != null ? Color.parseColor(marqColor) : Color.BLACK;
		final HorizontalScrollView scroll = new HorizontalScrollView(getContext());
		scroll.setHorizontalScrollBarEnabled(false);
		addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		final LinearLayout line = new LinearLayout(getContext());
		// 画面の幅の余白から流れ始め、余白へ流れ切る
		int width = getResources().getDisplayMetrics().widthPixels;
		// Padding of one screen width on each side lets the text start off the right edge and
		// scroll fully off the left.
		line.setPadding(width, 0, width, 0);
		scroll.addView(line);

		ComUtils.connThread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<HttpApp> apps = AppCRecInterstitialView.loadApps(getContext(), _LINK_TAG, _LINK_TAG);
				ComUtils.uiThread(new Runnable() {
					@Override
					public void run() {
						for (HttpApp app : apps) {
							TextView name = new TextView(getContext());
							// A full-width space trails each name to keep neighbours apart.
							name.setText(app.getValue("app_name") + "　");
							name.setTextColor(color);
							name.setSingleLine(true);
							AppCRecInterstitialView.setClick(name, app, _LINK_TAG);
							line.addView(name);
						}
					}
				});
			}
		});

		scroll.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The tick returns to 0 once the scroll reaches its maximum, row width minus view
				// width; with a 1080 px screen and view and 500 px of names the row is 2660 px and
				// the maximum 1580, reached after 790 ticks, about 24 s. Before names arrive the
				// row is only its padding, so it scrolls through blank space.
				if (scroll.getScrollX() >= line.getWidth() - scroll.getWidth()) {
					scroll.scrollTo(0, 0);
				} else {
					scroll.scrollBy(2, 0);
				}
				scroll.postDelayed(this, _SCROLL_MILLIS);
			}
		}, _SCROLL_MILLIS);
		return this;
	}
}
