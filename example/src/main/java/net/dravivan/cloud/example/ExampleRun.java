/*
 * Starts StubServer, builds ExampleActivity under Robolectric, then polls until the activity's
 * text view is filled or 20 seconds pass, prints that text and drives the activity to destroy.
 */
package net.dravivan.cloud.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.dravivan.cloud.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example app under Robolectric (the Android host here) against the stand-in server and
 * prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		System.out.println("stand-in server: " + StubServer.start());
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		// Each pass idles the main looper so work posted to the main thread runs, then sleeps 50
		// ms; the loop ends on the first non-empty text or after 20000 ms, and in the second case
		// an empty text is printed.
		long end = System.currentTimeMillis() + 20000;
		while (controller.get().mTextView.getText().length() == 0 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		System.out.println(controller.get().mTextView.getText());
		// Destroying the activity reaches ExampleActivity.onDestroy and so AppCCloud.finish.
		controller.pause().stop().destroy();
	}
}
