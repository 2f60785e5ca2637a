/*
 * Base for the SDK's Robolectric tests. setUpCloud runs before each test, so every test begins
 * with StubServer running, a media key in the manifest metadata, no static status and no config
 * timer. startCloudResult and startCloud then start AppCCloud from a new AppActivity, and await
 * drives the main looper until asynchronous work reports back.
 */
package net.dravivan.cloud.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import net.dravivan.cloud.stub.StubServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Points the library at the stand-in server, gives the test app its media key and resets the
 * library's static load states, which outlive a test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTestBase {

	/** An Activity of the app that embeds the library and hears its start. */
	public static class AppActivity extends Activity implements AppCCloud.OnAppCCloudStartedListener {
		/**
		 * Stays null until the listener runs, which is what the start helpers wait for; after that
		 * it holds the start's result.
		 */
		Boolean started;
		AppCCloud cloud;

		@Override
		public void onAppCCloudStarted(boolean resultFlg) {
			started = resultFlg;
		}
	}

	@Before
	public void setUpCloud() throws Exception {
		StubServer.start();
		setMediaKey("stub-media-key");
		ComAd.sStatus = null;
		ComGamers.sStatus = null;
		ComData.sStatus = null;
		ComID.sStatus = null;
		// The config timer is static too: one still running from an earlier test makes this start skip its loads.
		Method cancelConfig = AppCCloud.class.getDeclaredMethod("cancelConfig");
		Constructor<AppCCloud> constructor = AppCCloud.class.getDeclaredConstructor();
		cancelConfig.setAccessible(true);
		constructor.setAccessible(true);
		// cancelConfig is a private instance method, so a throwaway instance, made through the
		// private no-argument constructor, is used to call it.
		cancelConfig.invoke(constructor.newInstance());
	}

	static void setMediaKey(String mediaKey) {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg);
		// The metadata Bundle is replaced every time, so a key set by an earlier test never
		// survives a null argument.
		info.applicationInfo.metaData = new Bundle();
		if (mediaKey != null) {
			info.applicationInfo.metaData.putString("appc_media_key", mediaKey);
		}
	}

	/** Runs the main looper until the condition holds, failing after 20 seconds. */
	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// Boolean.TRUE.equals treats a null result as not yet met, so a condition may return null
		// while state is unset.
		while (!Boolean.TRUE.equals(condition.call())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			// Each round idles the main looper to run posted work, then sleeps 20 ms so background
			// threads can progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Starts AppCCloud with GAMERS, DATA and REWARD from a new Activity and waits for its result. */
	static AppActivity startCloudResult() throws Exception {
		final AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		AppCCloud cloud = new AppCCloud(activity).on(AppCCloud.API.GAMERS).on(AppCCloud.API.DATA).on(AppCCloud.API.REWARD).start();
		await(() -> activity.started != null);
		// cloud is assigned only after the wait, so while the start runs activity.cloud is still
		// null.
		activity.cloud = cloud;
		return activity;
	}

	/** Starts as {@link #startCloudResult()} does and fails the test unless the start reported true. */
	static AppActivity startCloud() throws Exception {
		AppActivity activity = startCloudResult();
		assertTrue("the start reported false", activity.started);
		return activity;
	}
}
