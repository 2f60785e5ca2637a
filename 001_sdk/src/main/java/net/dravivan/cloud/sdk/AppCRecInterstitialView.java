package net.dravivan.cloud.sdk;

import android.app.Activity;

final class AppCRecInterstitialView {

	public boolean dispFlag = false;

	AppCRecInterstitialView(Activity activity, boolean finishFlg) {
	}

	AppCRecInterstitialView(Activity activity, boolean finishFlg, AppCCloud.OnRecInterstitialListener listener) {
	}

	void onInit() {
	}
}
