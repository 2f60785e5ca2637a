/*
 * Drives the CPI ad flow against the server of startCloud: a click that registers a target package
 * and opens its market page, the install broadcast that reports and forgets it, the cached CPI
 * list, and the match-app view that picks an app for a listener. MatchAppActivity records each
 * listener call as one slash-joined string so a single assert can check it.
 */
package net.dravivan.cloud.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import java.util.HashMap;

import net.dravivan.cloud.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CpiTest extends CloudTestBase {

	private final Context context = RuntimeEnvironment.getApplication();

	public static class MatchAppActivity extends AppActivity implements AppCMatchApp.OnAppCMatchAppListener {
		String appName;

		@Override
		public void onMatchAppCreateLayout(String appName, String description, String caption, Bitmap icon, Bitmap banner) {
			// Images are kept only as present or not, giving for example "Plain/A plain
			// app/true/true".
			this.appName = appName + "/" + description + "/" + (icon != null) + "/" + (banner != null);
		}
	}

	@Test
	public void aClickRegistersTheCpiAndItsInstallIsSentOnce() throws Exception {
		startCloud();
		final ComDB comDB = new ComDB(context);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("target_package", "com.example.stub.racer");
		params.put("ad_apps_id", "102");
		params.put("cid", "9102");
		// The server's posts build up over the whole run, so each test counts them first and then
		// awaits one more.
		int registered = StubServer.posts("regist_cpi").size();
		AppCCloud.CPI.registCPIMoveGooglePlay(context, params, "test");

		await(() -> StubServer.posts("regist_cpi").size() > registered);
		assertTrue(comDB.isRegistCPI("com.example.stub.racer"));
		assertEquals(Uri.parse("market://details?id=com.example.stub.racer&referrer=appC_" + context.getPackageName()),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());

		int changes = StubServer.posts("logging_change").size();
		// The receiver is expected to match the added package against the registered CPI, post
		// logging_change once with its cid and then forget the registration.
		new AppCPkgReceiver().onReceive(context,
				new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.stub.racer")));
		await(() -> StubServer.posts("logging_change").size() > changes);
		assertEquals("9102", StubServer.posts("logging_change").get(changes).get("cid"));
		assertFalse(comDB.isRegistCPI("com.example.stub.racer"));
	}

	@Test
	public void aClickWithNoMarketAppDoesNotCrash() {
		// With checkActivities(true), Robolectric throws when no activity resolves a started
		// intent, so this passes only if registCPIMoveMarket copes with a missing market app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("target_package", "com.example.stub.racer");

		new ComAd().registCPIMoveMarket(context, params, "test");
	}

	@Test
	public void theCpiListIsKeptForItsCacheMinutes() throws Exception {
		startCloud();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("m", "cache_test");
		params.put("cache", "5");
		int lists = StubServer.posts("get_cpi_list").size();

		// Both calls list three apps but only one get_cpi_list post is added, since cache 5 keeps
		// the first reply.
		assertEquals(3, AppCCloud.CPI.getCPIList(context, params).getApps().size());
		assertEquals(3, AppCCloud.CPI.getCPIList(context, params).getApps().size());
		assertEquals(lists + 1, StubServer.posts("get_cpi_list").size());
	}

	@Test
	public void aMatchAppShowsAnUninstalledAppAndItsClickOpensTheMarket() throws Exception {
		final MatchAppActivity activity = Robolectric.buildActivity(MatchAppActivity.class).setup().get();
		new AppCCloud(activity).on(AppCCloud.API.GAMERS).start();
		await(() -> activity.started != null);
		View view = new View(activity);
		// The match-app view is set only after a GAMERS start has finished, on a fresh AppCCloud
		// in the activity's cloud field.
		activity.cloud = new AppCCloud(activity);
		activity.cloud.Ad.setMatchAppView(view);

		await(() -> activity.appName != null);
		assertEquals("Stub Puzzle/A puzzle game of the stand-in list/true/true", activity.appName);
		view.performClick();
		assertEquals("market", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().getScheme());
	}

	@Test
	public void aMatchAppShowsTheDefaultsWhenNoListedAppCanBeShown() throws Exception {
		// An app with no package cannot be shown, so the listener is expected to get the default
		// texts, still with both images.
		assertTrue(matchApp("<app><app_name>No Package</app_name></app>").endsWith("/true/true"));
	}

	@Test
	public void aMatchAppShowsAnAppWithoutCampaign() throws Exception {
		assertEquals("Plain/A plain app/true/true", matchApp("<app><ad_apps_id>104</ad_apps_id><package>com.example.plain</package>"
				+ "<app_name>Plain</app_name><app_description>A plain app</app_description></app>"));
	}

	/** Sets a match app view over a list of the given apps and returns what its listener heard. */
	private static String matchApp(String apps) throws Exception {
		final MatchAppActivity activity = Robolectric.buildActivity(MatchAppActivity.class).setup().get();
		// Stores the list in ComDB under m_app before the view is set, so the view chooses among
		// these apps.
		new ComDB(activity).createCPIList("m_app", "<result><status>200</status><apps>" + apps + "</apps></result>");
		activity.cloud = new AppCCloud(activity);
		activity.cloud.Ad.setMatchAppView(new View(activity));
		await(() -> activity.appName != null);
		return activity.appName;
	}
}
