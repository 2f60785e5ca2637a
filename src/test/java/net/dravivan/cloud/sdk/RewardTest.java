/*
 * Tests AppCRewardActivity, the reward screen started by AppCCloud.Reward, which shows a page in a
 * WebView; the page's calls (editInstallApps, click, clickIncentive and clickConfirm) are made
 * here directly. open builds the screen from the intent the app started and waits for its page
 * URL, lastUrl reads that URL from the WebView, and incentive, app and apps build the JSON of
 * incentive i1 that the page would pass.
 */
package net.dravivan.cloud.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Arrays;

import net.dravivan.cloud.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RewardTest extends CloudTestBase {

	@After
	public void stopCheckTimer() {
		// Cancels the check timer a reward screen may start, so it does not carry on into the next
		// test.
		AppCRewardActivity.cancelCheckIncentiveResultTimer();
	}

	@Test
	public void pointScreenLoadsItsPageOnceStarted() throws Exception {
		AppActivity app = startCloud();
		app.cloud.Reward.callRewardPointActivity();

		AppCScreensTest.checkLinks(open(app, Const.URL_REWARD_WEB_POINT));
	}

	@Test
	public void serviceIncentiveAnswersEachAppsInstallStateAndSendsAnImpression() throws Exception {
		AppActivity app = startCloud();
		app.cloud.Reward.callRewardServiceActivity("svc1");
		// The service screen is started for a result under REQUEST_CODE_REWARD_SERVICE, which
		// clickIncentive later answers.
		assertEquals(AppCCloud.REQUEST_CODE_REWARD_SERVICE, shadowOf(app).peekNextStartedActivityForResult().requestCode);
		AppCRewardActivity reward = open(app, Const.URL_REWARD_WEB_APP_SERVICE);
		assertTrue(lastUrl(reward).contains("service_id=svc1"));
		String own = app.getPackageName();

		// The own package counts as installed: reward app r1 gets install_status 1 and r2 gets 0,
		// while the installed promotion c1 is dropped and c2 kept.
		JSONObject res = new JSONObject(reward.editInstallApps(incentive("0", 2, new JSONArray().put(app("r1", own))
				.put(app("r2", "com.example.new")), new JSONArray().put(app("c1", own)).put(app("c2", "com.example.c2")),
				new JSONArray(), new JSONArray(), "0,1,1,1")));

		assertEquals("1", res.getJSONArray("reward_app").getJSONObject(0).getString("install_status"));
		assertEquals("0", res.getJSONArray("reward_app").getJSONObject(1).getString("install_status"));
		assertEquals(1, res.getJSONArray("cross_promotion_a").length());
		assertEquals("c2", res.getJSONArray("cross_promotion_a").getJSONObject(0).getString("app_id"));
		final String gid = ComPreference.getGid(app);
		// Showing the incentive also posts an impression, with the gid as uid.
		await(() -> StubServer.posts("impression").stream().anyMatch(p -> gid.equals(p.get("uid"))));
	}

	@Test
	public void rewardCpiClickRegistersTheCpiAndOpensTheMarket() throws Exception {
		AppActivity app = startCloud();
		app.cloud.Reward.callRewardServiceActivity("svc1");
		AppCRewardActivity reward = open(app, Const.URL_REWARD_WEB_APP_SERVICE);
		reward.editInstallApps(incentive("0", 1, new JSONArray().put(app("r2", "com.example.new")), new JSONArray(),
				new JSONArray(), new JSONArray(), "0,1,1,1"));

		reward.click(new JSONObject().put("click_type", "reward_cpi").put("reward_cpi", app("r2", "com.example.new")).toString());

		assertEquals("market://details?id=com.example.new&referrer=appC_" + app.getPackageName(),
				shadowOf(app).getNextStartedActivity().getDataString());
		final ComDB comDB = new ComDB(app);
		// The reward_cpi click records r2 under incentive i1 as not achieved (0); the CPI
		// registration reaches ComDB later, hence the await.
		assertEquals(Arrays.asList("r2"), comDB.findRewardByIncentiveIdAchieveStatus("i1", "0"));
		await(() -> comDB.findRegistCPI("com.example.new") != null);
	}

	@Test
	public void clickIncentiveReturnsTheServiceWhichIsThenOnUntilCleared() throws Exception {
		AppActivity app = startCloud();
		app.cloud.Reward.callRewardServiceActivity("svc1");
		AppCRewardActivity reward = open(app, Const.URL_REWARD_WEB_APP_SERVICE);

		reward.clickIncentive();

		assertEquals(Activity.RESULT_OK, shadowOf(reward).getResultCode());
		assertEquals("svc1", shadowOf(reward).getResultIntent().getStringExtra(AppCCloud.KEY_REWARD_SERVICE_ID));
		assertTrue(reward.isFinishing());
		// After clickIncentive the id stays on until clearService; other ids and the empty id are
		// off.
		assertTrue(app.cloud.Reward.isService("svc1"));
		assertFalse(app.cloud.Reward.isService("svc2"));
		assertFalse(app.cloud.Reward.isService(""));
		app.cloud.Reward.clearService("svc1");
		assertFalse(app.cloud.Reward.isService("svc1"));
	}

	@Test
	public void promotionsBeyondTheRatioAreCutAndAShortGroupPassesItsShareOn() throws Exception {
		AppActivity app = startCloud();
		app.cloud.Reward.callRewardPointActivity();
		AppCRewardActivity reward = open(app, Const.URL_REWARD_WEB_POINT);

		// The counts fit shares of 2, 1 and 1 for a, b and c from the last three ratio numbers: a
		// has one app, so its spare slot goes to b, which shows 2 of its 3, and c shows 1 of its
		// 2.
		JSONObject res = new JSONObject(reward.editInstallApps(incentive("1", 1, null, apps("a", 1), apps("b", 3), apps("c", 2), "0,2,1,1")));

		assertEquals(1, res.getJSONArray("cross_promotion_a").length());
		assertEquals(2, res.getJSONArray("cross_promotion_b").length());
		assertEquals(1, res.getJSONArray("cross_promotion_c").length());
	}

	@Test
	public void installOfAPromotedAppIsCountedOnce() throws Exception {
		AppActivity app = startCloud();
		app.cloud.Reward.callRewardServiceActivity("svc1");
		final AppCRewardActivity reward = open(app, Const.URL_REWARD_WEB_APP_SERVICE);
		reward.editInstallApps(incentive("0", 2, new JSONArray(), apps("p", 1), new JSONArray(), new JSONArray(), "0,1,1,1"));
		reward.click(new JSONObject().put("click_type", "cross_promotion").put("cross_promotion", app("p1", "com.example.p1")).toString());
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.p1"));

		new AppCPkgReceiver().onReceive(app.getApplicationContext(), added);
		// The page learns install_count from the URL it loads, here '1' after the first broadcast.
		await(() -> lastUrl(reward).contains("'install_count':'1'"));
		new AppCPkgReceiver().onReceive(app.getApplicationContext(), added);
		// The same package added again must not count twice; the wait gives a second count 1.5 s
		// to appear if one were made.
		final long ticked = System.currentTimeMillis() + 1500;
		await(() -> System.currentTimeMillis() > ticked);

		assertTrue(lastUrl(reward).contains("'install_count':'1'"));
		// With 1 of the 2 target installs, clickConfirm is expected to answer with an empty
		// status.
		assertEquals("", new JSONObject(reward.clickConfirm()).getString("status"));
	}

	/** Opens the reward screen that the app asked for and waits until it loads the page at url. */
	private static AppCRewardActivity open(AppActivity app, String url) throws Exception {
		final AppCRewardActivity reward = Robolectric.buildActivity(AppCRewardActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		// The URL must start with the page address and a question mark, so a load of another page
		// or one without a query does not count.
		await(() -> lastUrl(reward) != null && lastUrl(reward).startsWith(url + "?"));
		return reward;
	}

	private static String lastUrl(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The WebView is expected to be the first child of the content view.
		return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
	}

	private static JSONObject app(String id, String pkg) throws Exception {
		return new JSONObject().put("reward_id", id).put("app_id", id).put("pkg", pkg);
	}

	private static JSONArray apps(String prefix, int count) throws Exception {
		JSONArray apps = new JSONArray();
		for (int i = 1; i <= count; i++) {
			apps.put(app(prefix + i, "com.example." + prefix + i));
		}
		return apps;
	}

	/** The incentive "i1" as the reward page hands it to editInstallApps. */
	private static String incentive(String type, int target, JSONArray rewardApps, JSONArray a, JSONArray b, JSONArray c,
			String ratio) throws Exception {
		return new JSONObject().put("result", "success").put("incentive_id", "i1").put("incentive_type", type)
				.put("target_install_count", target).put("reward_app", rewardApps).put("cross_promotion_a", a)
				.put("cross_promotion_b", b).put("cross_promotion_c", c).put("cross_promotion_ratio", ratio).toString();
	}
}
