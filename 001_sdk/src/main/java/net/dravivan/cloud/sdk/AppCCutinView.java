package net.dravivan.cloud.sdk;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

final class AppCCutinView {

	interface ICutInView {
		void cancelButtonClick(View v);

		void installButtonClick(View v);

		void otherButtonClick(View v);

		void exitButtonClick(View v);

		FrameLayout createLayout(Activity activity, String cutInType, ImageButton cancelButton, ImageButton otherButton, ImageButton exitButton);
	}

	public boolean dispFlag = false;

	AppCCutinView(Activity activity) {
	}

	void init() {
	}

	void show(String position, String cutinType, boolean finishFlg) {
	}
}
