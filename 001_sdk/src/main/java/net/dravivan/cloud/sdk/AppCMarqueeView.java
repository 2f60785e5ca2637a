package net.dravivan.cloud.sdk;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AppCMarqueeView extends LinearLayout {

	AppCMarqueeView(Activity activity) {
		super(activity);
	}

	AppCMarqueeView createView(String marqColor) {
		return this;
	}
}
