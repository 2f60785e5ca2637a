/*
 * Shows the first not-yet-installed app as a bold name over its description on a coloured
 * background; the list loads through ComUtils.connThread, and on the UI thread the texts are set
 * and the whole view is made to open that app on click.
 */
package net.dravivan.cloud.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.dravivan.cloud.sdk.entity.HttpApp;

/**
 * アプリ1件の名前と説明を文字で表示するViewです。
 */
public final class AppCSimpleView extends LinearLayout {

	private static final String _LINK_TAG = "simple";
	/** 既定の背景色 */
	static final String DEFAULT_BACK_COLOR = "#333333";
	/** 既定の文字色 */
	static final String DEFAULT_FONT_COLOR = "#FFFFFF";

	AppCSimpleView(Activity activity) {
		super(activity);
	}

	AppCSimpleView createView(String backBorderColor, String fontColor) {
		setOrientation(VERTICAL);
		// A null colour takes the default; any value must parse with Color.parseColor, and these
		// defaults are shared with AppCMoveIconView.
		setBackgroundColor(Color.parseColor(backBorderColor != null ? backBorderColor : DEFAULT_BACK_COLOR));
		int color = Color.parseColor(fontColor != null ? fontColor : DEFAULT_FONT_COLOR);
		final TextView name = new TextView(getContext());
		name.setTextColor(color);
		name.setTypeface(Typeface.DEFAULT_BOLD);
		addView(name);
		final TextView description = new TextView(getContext());
		description.setTextColor(color);
		addView(description);

		ComUtils.connThread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<HttpApp> apps = AppCRecInterstitialView.loadApps(getContext(), _LINK_TAG, _LINK_TAG);
				ComUtils.uiThread(new Runnable() {
					@Override
					public void run() {
						// With no apps both texts stay empty and the view gets no click.
						if (apps.isEmpty())
							return;
						name.setText(apps.get(0).getValue("app_name"));
						description.setText(apps.get(0).getValue("app_description"));
						AppCRecInterstitialView.setClick(AppCSimpleView.this, apps.get(0), _LINK_TAG);
					}
				});
			}
		});
		return this;
	}
}
