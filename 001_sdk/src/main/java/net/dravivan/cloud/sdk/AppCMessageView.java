package net.dravivan.cloud.sdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import net.dravivan.cloud.sdk.entity.EntMessage;

final class AppCMessageView {

	AppCMessageView(Activity activity) {
	}

	View createView(ViewGroup parent, EntMessage message, String name, String imgUrl) {
		return null;
	}
}
