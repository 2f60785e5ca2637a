package net.dravivan.cloud.sdk;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

public final class AppCRecBannerView extends LinearLayout {

	AppCRecBannerView(Activity activity) {
		super(activity);
	}

	AppCRecBannerView createView(Context context) {
		return this;
	}
}
