/*
 * Builds a coloured TextView for a gamers message, fills in the player's name, places it at the
 * top, centre or bottom of a FrameLayout, and removes it from the given parent 3000 ms after it
 * was built.
 */
package net.dravivan.cloud.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.dravivan.cloud.sdk.entity.EntMessage;

/**
 * ゲーマーズのメッセージを表示するViewです。表示から数秒で自身を取り除きます。
 */
final class AppCMessageView {

	/** 表示時間(ミリ秒) */
	private static final long _DISP_TIME = 3000;

	/** メッセージ中の名前を入れる位置 */
	private static final String _NAME_MARK = "%name%";

	private final Activity mActivity;

	AppCMessageView(Activity activity) {
		this.mActivity = activity;
	}

	/**
	 * メッセージのViewを作成します。表示位置は0:上 1:中央 それ以外:下です。
	 */
	View createView(final ViewGroup parent, EntMessage message, String name, String imgUrl) {
		final TextView textView = new TextView(this.mActivity);
		// Every %name% in the text is replaced; a null name leaves those places empty.
		textView.setText(message.msg.replace(_NAME_MARK, name == null ? "" : name));
		textView.setGravity(Gravity.CENTER);
		textView.setPadding(16, 16, 16, 16);
		// Empty or null colours fall back to a black background and white text; other values must
		// parse with Color.parseColor.
		textView.setBackgroundColor(TextUtils.isEmpty(message.skinColor) ? Color.BLACK : Color.parseColor(message.skinColor));
		textView.setTextColor(TextUtils.isEmpty(message.textColor) ? Color.WHITE : Color.parseColor(message.textColor));
		textView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, message.position == 0 ? Gravity.TOP
						: message.position == 1 ? Gravity.CENTER : Gravity.BOTTOM));

		// 数秒後に取り除く
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs on the main thread 3000 ms after createView, not after the caller adds the
				// view to parent, so a view added late shows for less than 3 s.
				parent.removeView(textView);
			}
		}, _DISP_TIME);

		return textView;
	}
}
