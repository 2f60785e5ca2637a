/*
 * Checks two pieces that need no server: ComParameter.parseXml, whose HttpData keeps result-level
 * values apart from the per-app entries, and ComPreference's push params, kept as a JSON array
 * string that grows with each add until cleared.
 */
package net.dravivan.cloud.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import net.dravivan.cloud.sdk.entity.HttpData;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComParameterTest {

	@Test
	public void parseXmlReadsTheStatusAndEachApp() throws Exception {
		HttpData data = new ComParameter().parseXml("<?xml version=\"1.0\"?><result><status>200</status><apps>"
				+ "<app><package>com.example.one</package><app_name>One</app_name></app>"
				+ "<app><package>com.example.two</package><redirect_url>http%3A%2F%2Fx%2Fy</redirect_url></app>"
				+ "</apps></result>");

		assertEquals("200", data.getValue("status"));
		assertEquals(2, data.getApps().size());
		assertEquals("One", data.getApps().get(0).getValue("app_name"));
		// package occurs only inside app elements, so the result-level lookup is expected to give
		// null, not the first app's value.
		assertNull(data.getValue("package"));
		assertEquals("http://x/y", data.getApps().get(1).getCnvValue("redirect_url"));
	}

	@Test
	public void parseXmlOfAnEmptyReplyIsEmpty() throws Exception {
		// An empty reply is expected to give an empty HttpData rather than throw: no status and no
		// apps.
		HttpData data = new ComParameter().parseXml("");

		assertNull(data.getValue("status"));
		assertTrue(data.getApps().isEmpty());
	}

	@Test
	public void pushParamsAddUpUntilCleared() throws Exception {
		Context context = RuntimeEnvironment.getApplication();

		ComPreference.addPushParam(context, "uid-1", "2026-12-15 10:00:00");
		ComPreference.addPushParam(context, "uid-2", "2026-12-15 11:00:00");
		JSONArray saved = new JSONArray(ComPreference.getPushParams(context));

		assertEquals(2, saved.length());
		// Entries keep the order they were added in, with the uid under key p.
		assertEquals("uid-2", saved.getJSONObject(1).getString("p"));
		ComPreference.clearPushParams(context);
		assertEquals("", ComPreference.getPushParams(context));
	}
}
