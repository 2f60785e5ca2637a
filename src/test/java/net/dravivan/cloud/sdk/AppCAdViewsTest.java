/*
 * Robolectric tests for the ad views: cut-in, recommended interstitial, recommended banner, simple
 * view, banner, marquee and moving icon. Each test starts AppCCloud through CloudTestBase, then
 * waits on the main looper until the view fills from the StubServer lists. It then clicks an app,
 * and clickOpensMarket checks that a market Intent opens and that a CPI row appears in ComDB. The
 * helpers walk the view tree depth first, so lookups by index, such as the second ImageButton,
 * depend on child order.
 */
package net.dravivan.cloud.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

public class AppCAdViewsTest extends CloudTestBase {

	@After
	public void resumeFrames() {
		// showCutin pauses Choreographer frames, which is static state; resuming them after every
		// test keeps the pause from reaching the next test.
		ShadowChoreographer.setPaused(false);
	}

	/** Shows the cut-in and waits until it shows its app. */
	private static View showCutin(AppActivity activity, boolean finishFlg) throws Exception {
		// By default the cut-in counts as shown once a plain clickable ImageView, the app's image,
		// is in the tree.
		return showCutin(activity, finishFlg, content -> appImage(content) != null);
	}

	/** Shows the cut-in and waits until the condition holds for the Activity's content. */
	private static View showCutin(AppActivity activity, boolean finishFlg, Predicate<View> shown) throws Exception {
		// The cut-in's arrow animates forever: frames run only as the clock is moved on.
		ShadowChoreographer.setPaused(true);
		// initCutin runs before either call; finishFlg picks callCutinFinish, whose exit button
		// also finishes the Activity, as cutinExitFinishesTheActivityAndCancelDoesNot checks.
		activity.cloud.Ad.initCutin();
		if (finishFlg)
			activity.cloud.Ad.callCutinFinish();
		else
			activity.cloud.Ad.callCutin();
		View content = activity.findViewById(android.R.id.content);
		await(() -> {
			// Each poll moves the main looper clock on by 20 ms, so delayed tasks and paused
			// frames run before the condition is checked again.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return shown.test(content);
		});
		return content;
	}

	@Test
	public void cutinShowsAnAppWhoseClickRegistersItsCPI() throws Exception {
		AppActivity activity = startCloud();
		View content = showCutin(activity, false);

		assertTrue(activity.cloud.Ad.isCutinView());
		clickOpensMarket(appImage(content), null);
	}

	@Test
	public void cutinSkipsAStoreEntryWithoutCid() throws Exception {
		AppActivity activity = startCloud();
		// The first app has store_flag 1 but no cid, so the cut-in must skip it and show the
		// second app, whose market link must name com.example.stub.racer.
		new ComDB(activity).createCPIList("bb", "<result><status>200</status><apps><app><store_flag>1</store_flag><item_id>5</item_id></app>"
				+ "<app><ad_apps_id>102</ad_apps_id><cid>9102</cid><package>com.example.stub.racer</package><store_flag>0</store_flag>"
				+ "<manga_img_url>" + System.getProperty("appc.base_url") + "/images/</manga_img_url></app></apps></result>");
		clickOpensMarket(appImage(showCutin(activity, false)), "com.example.stub.racer");
	}

	@Test
	public void cutinWithACampaignButNoAppWithCidStillShowsItsArrow() throws Exception {
		AppActivity activity = startCloud();
		// The only app has a campaign but no cid, so no app image appears; the wait looks instead
		// for any ImageView with an animation set, the arrow.
		new ComDB(activity).createCPIList("bb", "<result><status>200</status><apps><app><package>com.example.stub.racer</package>"
				+ "<store_flag>0</store_flag><campaign_id>7</campaign_id><campaign_url>http://localhost/c</campaign_url></app></apps></result>");
		showCutin(activity, false, content -> views(content, ImageView.class).stream().anyMatch(image -> image.getAnimation() != null));
	}

	/** An app's Activity that hears the cut-in and the interstitial. */
	public static class HearingActivity extends AppActivity implements AppCCloud.OnCutinListener, AppCCloud.OnRecInterstitialListener {
		/**
		 * Records every callback in order; cut-in and interstitial callbacks append the same
		 * words, so each test reads the sequence of one feature only.
		 */
		String heard = "";

		public void onCutinOpen() { heard += "open "; }
		public void onCutinClose() { heard += "close "; }
		public void onCutinFinish() { heard += "finish "; }
		public void onRecInterstitialOpen() { heard += "open "; }
		public void onRecInterstitialClose() { heard += "close "; }
		public void onRecInterstitialFinish() { heard += "finish "; }
	}

	private static HearingActivity startHearing() throws Exception {
		HearingActivity activity = Robolectric.buildActivity(HearingActivity.class).setup().get();
		// The cloud is started with no APIs switched on, unlike startCloud, and is assigned before
		// the wait rather than after.
		activity.cloud = new AppCCloud(activity).start();
		await(() -> activity.started != null);
		assertTrue("the start reported false", activity.started);
		return activity;
	}

	@Test
	public void cutinExitFinishesTheActivityAndCancelDoesNot() throws Exception {
		HearingActivity activity = startHearing();
		View content = showCutin(activity, true);
		// Buttons are found in tree order: index 0 closes the cut-in and leaves the Activity
		// running, while index 1, used below, also finishes it.
		views(content, ImageButton.class).get(0).performClick();
		assertFalse(activity.cloud.Ad.isCutinView());
		assertFalse(activity.isFinishing());

		// The cut-in is shown again into the same content root, so the button lookups below search
		// the same tree.
		showCutin(activity, true);
		views(content, ImageButton.class).get(1).performClick();
		assertFalse(activity.cloud.Ad.isCutinView());
		assertTrue(activity.isFinishing());
		assertTrue(views(content, ImageButton.class).isEmpty());
		// The first show heard open then close; the second heard open then finish, with no close
		// on the exit path.
		assertEquals("open close open finish ", activity.heard);
	}

	@Test
	public void recInterstitialListsTheAppsOverTheActivity() throws Exception {
		AppActivity activity = startCloud();
		activity.cloud.Ad.callRecInterstitial();
		assertTrue(activity.cloud.Ad.isRecInterstitial());

		View content = activity.findViewById(android.R.id.content);
		await(() -> text(content, "Stub Racer") != null);
		clickOpensMarket((View) text(content, "Stub Racer").getParent(), "com.example.stub.racer");
	}

	@Test
	public void aSecondRecInterstitialReplacesTheFirstAndItsExitStaysOnScreenWithALongList() throws Exception {
		HearingActivity activity = startHearing();
		StringBuilder list = new StringBuilder("<result><status>200</status><apps>");
		// Twelve apps make the list long, and the test then checks that the exit button still gets
		// a non-zero height.
		for (int i = 1; i <= 12; i++)
			list.append("<app><package>com.example.long.").append(i).append("</package><app_name>Long App ").append(i).append("</app_name></app>");
		new ComDB(activity).createCPIList("rec_interstitial", list.append("</apps></result>").toString());
		ViewGroup content = activity.findViewById(android.R.id.content);
		activity.cloud.Ad.callRecInterstitial(activity);
		View first = content.getChildAt(0);

		// Calling the finish variant while an interstitial is shown replaces it: content still has
		// exactly one child, but not the first one.
		activity.cloud.Ad.callRecInterstitialFinish(activity);
		assertEquals(1, content.getChildCount());
		assertNotSame(first, content.getChildAt(0));

		await(() -> text(content, "Long App 12") != null);
		// A further 100 ms of looper time lets the list lay out before the exit button's height is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ImageButton exit = views(content, ImageButton.class).get(1);
		assertTrue(exit.getHeight() > 0);
		exit.performClick();
		assertFalse(activity.cloud.Ad.isRecInterstitial());
		// Exit removes the interstitial from content and, because this is the finish variant,
		// finishes the Activity.
		assertEquals(0, content.getChildCount());
		assertTrue(activity.isFinishing());
		// Only open, open, finish is heard: the replacement adds a second open with no close for
		// the first interstitial.
		assertEquals("open open finish ", activity.heard);
	}

	@Test
	public void recBannerShowsTheFirstApp() throws Exception {
		View view = startCloud().cloud.Ad.loadRecBannerView();

		await(() -> text(view, "Stub Puzzle") != null);
		clickOpensMarket((View) text(view, "Stub Puzzle").getParent(), "com.example.stub.puzzle");
	}

	@Test
	public void simpleViewShowsNameAndDescriptionInTheColoursGiven() throws Exception {
		// The first argument becomes the background colour and the second the text colour, as the
		// asserts on #102030 and #FFEEDD show.
		View view = startCloud().cloud.Ad.loadSimpleView("#102030", "#FFEEDD");

		await(() -> text(view, "A puzzle game of the stand-in list") != null);
		assertEquals(Color.parseColor("#FFEEDD"), text(view, "Stub Puzzle").getCurrentTextColor());
		assertEquals(Color.parseColor("#102030"), ((ColorDrawable) view.getBackground()).getColor());
		clickOpensMarket(view, "com.example.stub.puzzle");
	}

	@Test
	public void bannerViewShowsTheDefaultBannerOfAnAppWithout() throws Exception {
		View view = startCloud().cloud.Ad.loadBannerView();

		// Waits until the first ImageView has a drawable, which is the default banner used for an
		// app that has none of its own.
		await(() -> views(view, ImageView.class).get(0).getDrawable() != null);
		clickOpensMarket(view, "com.example.stub.puzzle");
	}

	@Test
	public void marqueeLinesUpEveryAppName() throws Exception {
		View view = startCloud().cloud.Ad.loadMarqueeView("#FF0000");

		// There is one TextView per app in the list, and index 2 in tree order is the third app,
		// Stub Quiz.
		await(() -> views(view, TextView.class).size() == 3);
		TextView quiz = views(view, TextView.class).get(2);
		assertEquals(Color.RED, quiz.getCurrentTextColor());
		assertTrue(quiz.getText().toString().startsWith("Stub Quiz"));
		clickOpensMarket(quiz, "com.example.stub.quiz");
	}

	@Test
	public void moveIconChangesToTheNextAppOnItsTimer() throws Exception {
		AppActivity activity = startCloud();
		View view = activity.cloud.Ad.loadMoveIconView();
		activity.setContentView(view);

		await(() -> text(view, "Stub Puzzle") != null);
		// Advancing the clock by exactly CHANGE_MILLIS moves the icon from the first app to the
		// second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppCMoveIconView.CHANGE_MILLIS));
		assertTrue(text(view, "Stub Racer") != null);
		clickOpensMarket(view, "com.example.stub.racer");
	}

	/** Clicks the view, checks that the market opens for the package (any of the list's when null) and that its CPI is registered. */
	private static void clickOpensMarket(View view, String pkg) throws Exception {
		// The click must start an ACTION_VIEW Intent with a market URI whose id parameter names
		// the package; when pkg is null, any com.example.stub. package passes, for views that
		// choose their own app.
		view.performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market", intent.getData().getScheme());
		String opened = intent.getData().getQueryParameter("id");
		assertTrue(pkg == null ? opened.startsWith("com.example.stub.") : opened.equals(pkg));
		// Registration completes asynchronously, so the test polls ComDB until a RegistCPI row
		// exists for the package that was opened.
		await(() -> new ComDB(RuntimeEnvironment.getApplication()).findRegistCPI(opened) != null);
	}

	/** The cut-in's clickable image of the app, or null. */
	private static ImageView appImage(View root) {
		for (ImageView image : views(root, ImageView.class)) {
			// The exact class check leaves out ImageView subclasses such as ImageButton, so only
			// the clickable app picture matches.
			if (image.getClass() == ImageView.class && image.hasOnClickListeners())
				return image;
		}
		return null;
	}

	private static TextView text(View root, String text) {
		for (TextView view : views(root, TextView.class)) {
			if (text.equals(view.getText().toString()))
				return view;
		}
		return null;
	}

	/**
	 * Collects the root and every descendant of the given type, depth first in child order; the
	 * loop condition ends at once for a root that is not a ViewGroup.
	 */
	private static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root))
			found.add(type.cast(root));
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
			found.addAll(views(((ViewGroup) root).getChildAt(i), type));
		return found;
	}
}
