package net.dravivan.cloud.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppCCloudStartTest extends CloudTestBase {

	@Test
	public void startLoadsEveryConfigAndTellsTheActivity() throws Exception {
		AppActivity activity = startCloud();

		assertTrue(activity.started);
		assertEquals("Gamer p" + ComPreference.getGid(RuntimeEnvironment.getApplication()), activity.cloud.Gamers.getNickname());
	}

	@Test
	public void startFailsWithoutAMediaKey() throws Exception {
		setMediaKey(null);

		assertFalse(startCloud().started);
	}
}
