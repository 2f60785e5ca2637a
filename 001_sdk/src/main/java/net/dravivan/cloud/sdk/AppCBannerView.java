package net.dravivan.cloud.sdk;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AppCBannerView extends LinearLayout {

	AppCBannerView(Activity activity) {
		super(activity);
	}

	AppCBannerView createView() {
		return this;
	}
}
