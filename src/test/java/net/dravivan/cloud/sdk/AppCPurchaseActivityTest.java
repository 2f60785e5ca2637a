/*
 * Tests AppCPurchaseActivity through ItemActivity, which records each counted product and reports
 * fixed counts. open starts the app's purchase Intent, resets the static sActionFlg, which
 * outlives tests, and builds the screen from that Intent. lastUrl reads the URL last loaded into
 * the WebView, which the screen nests as the first child of its content's first child; results are
 * posted back to the page as javascript: URLs.
 */
package net.dravivan.cloud.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.billing.Purchase;

import java.util.ArrayList;

import net.dravivan.cloud.sdk.entity.AppService;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class AppCPurchaseActivityTest extends CloudTestBase {

	/** An app's purchase screen that counts its items. */
	public static class ItemActivity extends AppCPurchaseActivity {
		final ArrayList<String> added = new ArrayList<String>();
		Boolean success;

		@Override
		public int addItemCount(Purchase purchase) {
			// Returns the running number of counted items, so the first counted purchase reports
			// count 1.
			added.add(purchase.getProductId());
			return added.size();
		}

		@Override
		public int getItemCount(Purchase purchase) {
			// The count is the product id's length, which gives 3 for gem and 4 for coin in
			// editItemsAnswersCountsAndStoredRewards.
			return purchase.getProductId().length();
		}

		@Override
		public void resultPurchase(boolean success, String purchases) {
			this.success = success;
			super.resultPurchase(success, purchases);
		}
	}

	private static ItemActivity open() throws Exception {
		AppActivity app = startCloud();
		app.startActivityForResult(new Intent(app, ItemActivity.class), AppCCloud.REQUEST_CODE_PURCHASE);
		// sActionFlg is static, so a value left by an earlier test is cleared before the screen is
		// built.
		AppCPurchaseActivity.sActionFlg = false;
		return Robolectric.buildActivity(ItemActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	private static String lastUrl(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		return shadowOf((WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getLastLoadedUrl();
	}

	@Test
	public void withoutVerifiedLicenceThePageIsNotLoadedAndNoOrderCounts() throws Exception {
		ItemActivity activity = open();
		// Without a verified licence the page is never loaded, so no URL has been loaded.
		assertNull(lastUrl(activity));

		activity.orderItem("{\"product_id\":\"gem\"}");
		// The order is refused, and the refusal is logged under the tag appC with the message
		// checked here.
		assertTrue(ShadowLog.getLogsForTag("appC").stream().anyMatch(l -> l.msg.equals("illigale lisence key")));

		// A purchase result with request code 5475 still reports failure, counts nothing and posts
		// an empty purchase list to the page.
		activity.onActivityResult(5475, Activity.RESULT_OK, new Intent().putExtra("product_id", "gem"));
		assertFalse(activity.success);
		assertTrue(activity.added.isEmpty());
		assertEquals("javascript:$.setNativeData({'purchase':[]});", lastUrl(activity));
		assertFalse(AppCPurchaseActivity.sActionFlg);
	}

	@Test
	public void editItemsAnswersCountsAndStoredRewards() throws Exception {
		ItemActivity activity = open();
		// A stored AppService for gem makes editItems report reward true for gem and false for
		// coin.
		new ComDB(activity).createAppService(new AppService("gem", "1", "1"));

		JSONArray items = new JSONArray(activity.editItems("[{\"product_id\":\"gem\"},{\"product_id\":\"coin\"}]"));
		assertEquals(3, items.getJSONObject(0).getInt("count"));
		assertTrue(items.getJSONObject(0).getBoolean("reward"));
		assertEquals(4, items.getJSONObject(1).getInt("count"));
		assertFalse(items.getJSONObject(1).getBoolean("reward"));
	}

	@Test
	public void anItemEarnedByRewardIsCounted() throws Exception {
		ItemActivity activity = open();
		// callReward must open AppCRewardActivity for a result with REQUEST_CODE_REWARD_SERVICE.
		activity.callReward("{\"item_id\":\"gem\"}");
		ShadowActivity.IntentForResult reward = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(AppCRewardActivity.class.getName(), reward.intent.getComponent().getClassName());
		assertEquals(AppCCloud.REQUEST_CODE_REWARD_SERVICE, reward.requestCode);

		shadowOf(activity).receiveResult(reward.intent, Activity.RESULT_OK, new Intent().putExtra("item_id", "gem"));
		// Without a stored AppService for gem, the reward result counts nothing.
		assertTrue(activity.added.isEmpty());

		new ComDB(activity).createAppService(new AppService("gem", "1", "1"));
		// Once the service is stored, the same result counts gem once, reports success and posts
		// the purchase with count 1, the value addItemCount returned.
		shadowOf(activity).receiveResult(reward.intent, Activity.RESULT_OK, new Intent().putExtra("item_id", "gem"));
		assertEquals("[gem]", activity.added.toString());
		assertTrue(activity.success);
		assertEquals("javascript:$.setNativeData({'purchase':[{\"product_id\":\"gem\",\"count\":1}]});", lastUrl(activity));
		assertFalse(AppCPurchaseActivity.sActionFlg);
	}

	@Test
	public void closeReturnsOkUnlessAnActionRuns() throws Exception {
		ItemActivity activity = open();
		AppCPurchaseActivity.sActionFlg = true;
		// While an action runs, close only shows a toast and leaves the screen open.
		activity.close();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertFalse(activity.isFinishing());

		AppCPurchaseActivity.sActionFlg = false;
		// With no action running, close finishes the screen with RESULT_OK.
		activity.close();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}
}
