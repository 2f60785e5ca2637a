/*
 * Tests AppCCloud's start, finish and clear against StubServer. A full start reports true and
 * loads Gamers and Data, a missing media key reports false, and an API switched on after start()
 * still loads.
 */
package net.dravivan.cloud.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppCCloudStartTest extends CloudTestBase {

	@Test
	public void startLoadsEveryConfigAndTellsTheActivity() throws Exception {
		AppActivity activity = startCloud();

		assertTrue(activity.started);
		// The expected nickname is "Gamer p" followed by the gid stored in ComPreference.
		assertEquals("Gamer p" + ComPreference.getGid(RuntimeEnvironment.getApplication()), activity.cloud.Gamers.getNickname());
	}

	@Test
	public void startFailsWithoutAMediaKey() throws Exception {
		setMediaKey(null);

		assertFalse(startCloudResult().started);
	}

	@Test
	public void anApiSwitchedOnAfterStartStartsToo() throws Exception {
		final AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		AppCCloud cloud = new AppCCloud(activity).on(AppCCloud.API.GAMERS).start().on(AppCCloud.API.DATA);
		await(() -> activity.started != null);

		assertTrue(activity.started);
		assertEquals("Beginner", cloud.Data.<String>get("title"));
	}

	@Test
	public void finishSendsTheScoresAndClearRemovesTheLocalRows() throws Exception {
		final AppActivity activity = startCloud();
		activity.cloud.Gamers.setLeaderBoard(1, 42);
		final ComDB comDB = new ComDB(RuntimeEnvironment.getApplication());
		activity.cloud.finish();
		// finish completes asynchronously: the test waits until Gamers is cleared and board 1's
		// upd_flag is back to "0", meaning the score was sent.
		await(() -> activity.cloud.Gamers == null && "0".equals(comDB.findLBoard(1).upd_flag));
		assertNull(activity.cloud.Data);

		AppActivity restarted = startCloud();
		restarted.cloud.clear();

		assertTrue(restarted.cloud.Gamers.getLeaderBoards().isEmpty());
		assertTrue(restarted.cloud.Data.getDataStores().isEmpty());
		// clear only empties local rows, so a fresh start reloads the score 42 that finish sent.
		assertEquals(42, startCloud().cloud.Gamers.getLeaderBoard(1).getScore());
	}
}
