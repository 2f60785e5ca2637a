/*
 * Shows how an app drives the library: onCreate starts an AppCCloud with three APIs turned on,
 * onAppCCloudStarted takes the start result, writes through those APIs and shows what they read
 * back, and onDestroy finishes the library.
 */
package net.dravivan.cloud.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import net.dravivan.cloud.sdk.AppCCloud;

/**
 * An app's Activity that embeds the library: it starts AppCCloud and, once started, records a
 * play, a score and a value and shows what the library answers.
 */
public class ExampleActivity extends Activity implements AppCCloud.OnAppCCloudStartedListener {

	private AppCCloud mAppCCloud;
	TextView mTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTextView = new TextView(this);
		setContentView(mTextView);
		// Each on call names an API before start, and the object that start returns is kept for
		// the callback and for onDestroy.
		mAppCCloud = new AppCCloud(this).on(AppCCloud.API.GAMERS).on(AppCCloud.API.DATA).on(AppCCloud.API.REWARD).start();
	}

	@Override
	public void onAppCCloudStarted(boolean resultFlg) {
		// A failed start shows only a message and never touches the Gamers, Data or Reward APIs.
		if (!resultFlg) {
			mTextView.setText("AppCCloud did not start");
			return;
		}
		// The play, score and value are written before the text is built, so the reads below show
		// them; the non-empty text is also what ExampleRun waits for.
		mAppCCloud.Gamers.incPlayCount();
		mAppCCloud.Gamers.setLeaderBoard(1, 1200);
		mAppCCloud.Gamers.sendLeaderBoards();
		mAppCCloud.Data.set("title", "Explorer");
		mAppCCloud.Data.sendData();
		mTextView.setText("nickname: " + mAppCCloud.Gamers.getNickname()
				+ "\nplay count: " + mAppCCloud.Gamers.getPlayCount()
				+ "\n" + mAppCCloud.Gamers.getLeaderBoard(1).getName() + ": " + mAppCCloud.Gamers.getLeaderBoard(1).getScore()
				+ "\ntitle: " + mAppCCloud.Data.get("title")
				+ "\nservice premium: " + mAppCCloud.Reward.isService("premium"));
	}

	@Override
	protected void onDestroy() {
		// The library is finished before the platform teardown in super.onDestroy runs.
		mAppCCloud.finish();
		super.onDestroy();
	}
}
