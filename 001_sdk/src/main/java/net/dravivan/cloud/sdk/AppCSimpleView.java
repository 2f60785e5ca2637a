package net.dravivan.cloud.sdk;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AppCSimpleView extends LinearLayout {

	AppCSimpleView(Activity activity) {
		super(activity);
	}

	AppCSimpleView createView(String backBorderColor, String fontColor) {
		return this;
	}
}
