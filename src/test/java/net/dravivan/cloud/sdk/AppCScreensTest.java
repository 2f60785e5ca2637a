/*
 * Tests the web screens (ad list, agreement, gamers and recovery) and the gamers in-app messages.
 * Each test asks the app's Activity to open a screen; open then checks the started Intent's target
 * and builds that screen from it. loadedUrl waits until the screen's WebView, the first child of
 * its content, has loaded a URL. checkLinks asserts the link rules every screen's WebViewClient
 * must keep.
 */
package net.dravivan.cloud.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;

import net.dravivan.cloud.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class AppCScreensTest extends CloudTestBase {

	/** Checks that the app's Activity started the screen, and starts it. */
	private static <T extends Activity> T open(Activity app, Class<T> screen) {
		// Takes the next Intent the app started, which must name the expected screen class.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static String loadedUrl(Activity screen) throws Exception {
		final WebView web = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		await(() -> shadowOf(web).getLastLoadedUrl() != null);
		return shadowOf(web).getLastLoadedUrl();
	}

	/** Checks that the screen keeps only the server's pages, ignores a link that no app opens and saves no password. */
	static void checkLinks(Activity screen) {
		WebView web = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertFalse(web.getSettings().getSavePassword());
		// A link under Const.BASE_URL returns false, so the WebView loads it itself.
		assertFalse(client.shouldOverrideUrlLoading(web, Const.BASE_URL + "/web/next"));
		// Any other link returns true and is handed to an Activity as a view Intent carrying the
		// same URL.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://example.com/page"));
		assertEquals("http://example.com/page", shadowOf(screen).getNextStartedActivity().getDataString());
		// With checkActivities on, starting an Intent that no Activity resolves would throw, so
		// returning true without throwing shows that the screen copes with such a link. Checking
		// is switched off again so it does not affect later starts.
		shadowOf(screen.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(web, "unknown-app:open"));
		shadowOf(screen.getApplication()).checkActivities(false);
	}

	@Test
	public void adListLoadsTheCustomListAndRegistersAClickedAd() throws Exception {
		AppActivity app = startCloud();
		app.cloud.Ad.callWebActivity(true);
		AppCAdActivity screen = open(app, AppCAdActivity.class);

		assertTrue(app.cloud.Ad.isWebActivity());
		// The ad list loads URL_CPI_CUSTOM_WEB with a query string.
		assertTrue(loadedUrl(screen).startsWith(Const.URL_CPI_CUSTOM_WEB + "?"));
		String pkg = screen.getPackageName();
		// editNotInstallApps drops the entry for the host app's own package, which is installed,
		// and keeps com.example.adlist.
		assertEquals("[{\"pkg_name\":\"com.example.adlist\"}]",
				screen.editNotInstallApps("[{\"pkg_name\":\"" + pkg + "\"},{\"pkg_name\":\"com.example.adlist\"}]"));
		screen.clickAd("com.example.adlist", "");
		// The market link carries a referrer of appC_ followed by the host package.
		assertEquals("market://details?id=com.example.adlist&referrer=appC_" + pkg, shadowOf(screen).getNextStartedActivity().getDataString());
		// The click also posts regist_cpi to StubServer with target_package set; the post is
		// asynchronous, so the test waits for it.
		await(() -> StubServer.posts("regist_cpi").stream().anyMatch(p -> "com.example.adlist".equals(p.get("target_package"))));
		checkLinks(screen);
	}

	@Test
	public void agreementLoadsItsPageAndOptsIn() throws Exception {
		AppActivity app = startCloud();
		app.cloud.Ad.callAgreementActivity();
		AppCAgreementActivity screen = open(app, AppCAgreementActivity.class);

		assertTrue(loadedUrl(screen).startsWith(Const.URL_CPI_AGREE + "?"));
		// optin stores the given gid in ComPreference.
		screen.optin("stub-gid-agreed");
		assertEquals("stub-gid-agreed", ComPreference.getGid(screen));
		checkLinks(screen);
	}

	@Test
	public void gamersLoadsTheTopPageAndAnswersTheHistoryBestFirst() throws Exception {
		AppActivity app = startCloud();
		app.cloud.Gamers.callGamersActivity();
		final AppCGamersActivity screen = open(app, AppCGamersActivity.class);

		assertTrue(loadedUrl(screen).startsWith(Const.URL_GAMERS_WEB + "?"));
		app.cloud.Gamers.setLeaderBoard(1, 30);
		app.cloud.Gamers.setLeaderBoard(1, 50);
		app.cloud.Gamers.setLeaderBoard(1, 40);
		// The three scores for board 1 come back from getScoreHistorys sorted best first: 50, 40,
		// 30.
		assertEquals("[{\"score\":50},{\"score\":40},{\"score\":30}]", screen.getScoreHistorys(1));
		// The board's JSON holds 50, the best score, because lb_type "0" keeps the best score
		// rather than a total.
		assertTrue(screen.getLbData().contains("{\"lb_id\":1,\"lb_name\":\"High score\",\"lb_type\":\"0\",\"score\":50,"));
		assertEquals("[]", screen.getAcvData());
		app.cloud.Gamers.incPlayCount();
		app.cloud.Gamers.incPlayCount();
		// getPlayCount answers as a string equal to the count Gamers holds after the two
		// increments.
		assertEquals(String.valueOf(app.cloud.Gamers.getPlayCount()), screen.getPlayCount());
		checkLinks(screen);
		screen.setPlayerId("p-gamers");
		// setPlayerId stores the user id and sends pending scores; the wait ends when board 1's
		// upd_flag returns to "0".
		await(() -> "0".equals(new ComDB(screen).findLBoard(1).upd_flag));
		assertEquals("p-gamers", ComPreference.getUserId(screen));
	}

	@Test
	public void gamersWithoutNicknameLoadsTheSignupPage() throws Exception {
		AppActivity app = startCloud();
		// An empty nickname makes the gamers screen load the signup page instead of the top page.
		ComPreference.setNickname(app, "");
		app.cloud.Gamers.callGamersActivity();

		assertTrue(loadedUrl(open(app, AppCGamersActivity.class)).startsWith(Const.URL_GAMERS_WEB_SIGNUP + "?"));
	}

	@Test
	public void recoveryReturnsTheReloadFlagOnlyWhenFinished() throws Exception {
		AppActivity app = startCloud();
		app.cloud.callRecoveryActivity();
		ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
		// Recovery is started for a result with request code 33583.
		assertEquals(33583, started.requestCode);
		assertEquals(AppCRecoveryActivity.class.getName(), started.intent.getComponent().getClassName());
		AppCRecoveryActivity screen = Robolectric.buildActivity(AppCRecoveryActivity.class, started.intent).setup().get();

		assertTrue(loadedUrl(screen).startsWith(Const.URL_RECOVERY_WEB + "?"));
		// finishAuth returns RESULT_OK with reload_flg set to true.
		screen.finishAuth();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("reload_flg", false));

		// A second screen closed without authentication returns RESULT_CANCELED and no result
		// Intent.
		AppCRecoveryActivity closed = Robolectric.buildActivity(AppCRecoveryActivity.class, started.intent).setup().get();
		closed.close();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());
		assertNull(shadowOf(closed).getResultIntent());
	}

	@Test
	public void messagesShowTheNameInTheirColoursAndGo() throws Exception {
		AppActivity app = startCloud();
		ViewGroup content = app.findViewById(android.R.id.content);
		app.cloud.Gamers.callWelcomeMessage();
		// Idling runs the posted message, which is added as content's first child.
		shadowOf(Looper.getMainLooper()).idle();

		TextView shown = (TextView) content.getChildAt(0);
		assertEquals("Welcome, " + app.cloud.Gamers.getNickname() + "!", shown.getText().toString());
		assertEquals(Color.parseColor("#1A237E"), ((ColorDrawable) shown.getBackground()).getColor());
		assertEquals(Color.WHITE, shown.getCurrentTextColor());
		assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) shown.getLayoutParams()).gravity);
		// After 3 seconds of looper time, the message has been removed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(0, content.getChildCount());

		app.cloud.Gamers.callMessage("");
		// After callMessage with an empty string, a new best of 50 on board 1 shows a message that
		// names the board.
		app.cloud.Gamers.setLeaderBoard(1, 50);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, content.getChildCount());
		assertEquals("New best score in High score!", ((TextView) content.getChildAt(0)).getText().toString());
	}
}
