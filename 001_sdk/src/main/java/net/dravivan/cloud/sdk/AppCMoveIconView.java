package net.dravivan.cloud.sdk;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AppCMoveIconView extends LinearLayout {

	AppCMoveIconView(Activity activity) {
		super(activity);
	}

	AppCMoveIconView createView(String backBorderColor, String fontColor) {
		return this;
	}
}
