/*
 * Tests AppCCloud.Data, typed values kept under data ids: get and set, the checks of setDataStore,
 * and a send whose values come back on a fresh start.
 */
package net.dravivan.cloud.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import net.dravivan.cloud.stub.StubServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DataTest extends CloudTestBase {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void sentDataComesBackAfterTheLocalRowsAreCleared() throws Exception {
		AppActivity activity = startCloud();
		assertEquals("Beginner", activity.cloud.Data.<String>get("title"));
		activity.cloud.Data.set("title", "Expert");
		activity.cloud.Data.set("stage", 4);
		assertEquals(4, (int) activity.cloud.Data.<Integer>get("stage"));
		assertEquals("Expert", activity.cloud.Data.getDataStore("title").getText());
		assertEquals(2, activity.cloud.Data.getDataStores().size());

		activity.cloud.Data.sendData();
		final ComDB comDB = new ComDB(context);
		// sendStatus 2 marks a row the server accepted; 1, as seen further down, marks a row not
		// yet sent.
		await(() -> comDB.findDataStoreBySendStatus("2").size() == 2);
		// Wiping the local rows and sStatus makes the next start load again, so the values can
		// only come from what the server kept.
		new ComData().removeDatas(context);
		ComData.sStatus = null;
		activity = startCloud();

		assertEquals("Expert", activity.cloud.Data.<String>get("title"));
		assertEquals(4, (int) activity.cloud.Data.<Integer>get("stage"));
	}

	@Test
	public void setDataStoreRefusesANonNumberForAnIntAndAnUnknownId() throws Exception {
		startCloud();
		ComData comData = new ComData();

		// An int entry takes a numeric string but not "three"; a text entry takes 12 as "12"; an
		// unknown id is refused.
		assertFalse(comData.setDataStore(context, "stage", "three"));
		assertTrue(comData.setDataStore(context, "stage", "3"));
		assertTrue(comData.setDataStore(context, "title", 12));
		assertFalse(comData.setDataStore(context, "missing", "x"));
		assertEquals(3, (int) comData.getDataStore(context, "stage").intVal);
		assertEquals("12", comData.getDataStore(context, "title").textVal);
		assertEquals("1", comData.getDataStore(context, "title").sendStatus);
	}

	@Test
	public void getOfAnUnknownIdIsNull() throws Exception {
		Integer missing = startCloud().cloud.Data.get("missing");
		assertNull(missing);
	}

	@Test
	public void aValueSetWhileItsSendIsInFlightStaysUnsent() throws Exception {
		AppActivity activity = startCloud();
		activity.cloud.Data.set("stage", 2);
		activity.cloud.Data.set("title", "Expert");
		final ComDB comDB = new ComDB(context);
		// The stand-in server answers only once this lock is let go.
		synchronized (StubServer.class) {
			activity.cloud.Data.sendData();
			// The pause lets the send reach the server before stage changes.
			Thread.sleep(500);
			activity.cloud.Data.set("stage", 3);
		}
		// The reply's results are applied to stage before title.
		await(() -> "2".equals(comDB.findDataStoreByDataId("title").sendStatus));
		// stage was set again while its send was pending, so the reply must not mark it sent,
		// whereas title, unchanged, ends at 2.
		assertEquals("1", comDB.findDataStoreByDataId("stage").sendStatus);
	}
}
