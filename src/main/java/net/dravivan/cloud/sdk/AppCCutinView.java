/*
 * Lays a cut-in over the activity's content view and tracks whether it is showing. init must run
 * before show, since show builds its layout through the ICutInView that init creates. show hands
 * three fresh buttons to that view's createLayout and wires each to the view's click hook followed
 * by close; close removes the layout and tells an activity that implements OnCutinListener whether
 * the cut-in was closed or exited.
 */
package net.dravivan.cloud.sdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

/**
 * カットイン広告をActivityの画面の上に表示します。レイアウトはICutInViewが作成します。
 */
final class AppCCutinView {

	/**
	 * Supplies the layout and the reaction to each button; AppCCutinView itself only attaches the
	 * layout, removes it and reports to the listener.
	 */
	interface ICutInView {
		void cancelButtonClick(View v);

		void installButtonClick(View v);

		void otherButtonClick(View v);

		void exitButtonClick(View v);

		FrameLayout createLayout(Activity activity, String cutInType, ImageButton cancelButton, ImageButton otherButton, ImageButton exitButton);
	}

	/** カットインが表示中かのフラグ */
	public boolean dispFlag = false;

	private final Activity mActivity;
	private ICutInView mCutInView;
	private FrameLayout mLayout;

	AppCCutinView(Activity activity) {
		mActivity = activity;
	}

	/**
	 * カットインのレイアウトを用意します。
	 */
	void init() {
		mCutInView = new CutinViewManga(mActivity, null);
	}

	/**
	 * カットインを表示します。
	 * 
	 * @param position 表示位置(finishは終了ボタン付き)
	 * @param cutinType カットインの種類(レイアウトはinitで用意したもの)
	 * @param finishFlg 終了ボタンでActivityを終了するかのフラグ
	 */
	void show(String position, String cutinType, final boolean finishFlg) {
		// dispFlag blocks a second cut-in while one is up; only close clears it.
		if (dispFlag)
			return;

		ImageButton cancelButton = new ImageButton(mActivity);
		ImageButton otherButton = new ImageButton(mActivity);
		ImageButton exitButton = new ImageButton(mActivity);
		// The listeners capture this local view, so they keep calling the one that built this
		// layout.
		final ICutInView cutInView = mCutInView;
		mLayout = cutInView.createLayout(mActivity, position, cancelButton, otherButton, exitButton);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cutInView.cancelButtonClick(v);
				close(false);
			}
		});
		otherButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cutInView.otherButtonClick(v);
				close(false);
			}
		});
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cutInView.exitButtonClick(v);
				close(true);
				// With finishFlg the activity is finished after the exit is reported, so a
				// listener gets onCutinFinish first.
				if (finishFlg)
					mActivity.finish();
			}
		});

		((ViewGroup) mActivity.findViewById(android.R.id.content)).addView(mLayout);
		// The flag is set and the open is reported only after the layout is attached.
		dispFlag = true;
		if (mActivity instanceof AppCCloud.OnCutinListener)
			((AppCCloud.OnCutinListener) mActivity).onCutinOpen();
	}

	/**
	 * カットインを閉じ、ActivityがOnCutinListenerであれば閉じた(終了ボタンでは終了した)ことを通知します。
	 */
	private void close(boolean exitFlg) {
		((ViewGroup) mActivity.findViewById(android.R.id.content)).removeView(mLayout);
		dispFlag = false;
		if (!(mActivity instanceof AppCCloud.OnCutinListener))
			return;
		if (exitFlg)
			((AppCCloud.OnCutinListener) mActivity).onCutinFinish();
		else
			((AppCCloud.OnCutinListener) mActivity).onCutinClose();
	}
}
