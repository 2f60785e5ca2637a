/*
 * Tests AppCCloud.Gamers and ComGamers: best scores kept by a board's sort, totals added up, a
 * capped score history, scores sent and read back after the local rows are cleared, and loadConfig
 * merging local and server scores. createBoard writes a board row straight to ComDB so ComGamers
 * can be driven without a start.
 */
package net.dravivan.cloud.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;

import net.dravivan.cloud.sdk.entity.EntLeaderBoard;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GamersTest extends CloudTestBase {

	private final Context context = RuntimeEnvironment.getApplication();

	private static void awaitSent(final ComDB comDB, final int lbId) throws Exception {
		// upd_flag 0 marks a board with no score waiting to be sent.
		await(() -> "0".equals(comDB.findLBoard(lbId).upd_flag));
	}

	@Test
	public void bestScoreIsSentAndComesBackOnTheNextStart() throws Exception {
		AppActivity activity = startCloud();
		activity.cloud.Gamers.setActiveLeaderBoards(1, 2);
		activity.cloud.Gamers.setLeaderBoard(1, 700);
		activity.cloud.Gamers.setLeaderBoard(2, 12.5f);
		assertEquals(2, new ComDB(context).findActiveLeaderBoardsAll().size());
		assertEquals(700, activity.cloud.Gamers.getLeaderBoard(1).getScore());
		assertEquals(12.5f, activity.cloud.Gamers.getLeaderBoard(2).getTime(), 0.001f);
		// Only boards 1 and 2 are active, yet three come back, so getLeaderBoards is expected to
		// list every configured board.
		assertEquals(3, activity.cloud.Gamers.getLeaderBoards().size());

		activity.cloud.Gamers.sendLeaderBoards();
		awaitSent(new ComDB(context), 1);
		new ComGamers().removeLeaderBoards(context);
		ComGamers.sStatus = null;
		activity = startCloud();

		assertEquals(700, activity.cloud.Gamers.getLeaderBoard(1).getScore());
		// The time board's 12.5 comes back as the score 12500, a thousand times the time.
		assertEquals(12500, activity.cloud.Gamers.getLeaderBoard(2).getScore());
	}

	@Test
	public void playCountAddsUpAndNicknameComesFromTheConfig() throws Exception {
		AppActivity activity = startCloud();
		activity.cloud.Gamers.incPlayCount();
		activity.cloud.Gamers.incPlayCount();

		assertEquals(2, activity.cloud.Gamers.getPlayCount());
		// With no nickname set, the server answers "Gamer " plus the player id, which is expected
		// to be ComPreference's user id.
		assertEquals("Gamer " + ComPreference.getUserId(context), activity.cloud.Gamers.getNickname());
	}

	private EntLeaderBoard createBoard(ComDB comDB, int lbId, String lbType, String scoreSort, int score) {
		EntLeaderBoard lBoard = new EntLeaderBoard();
		lBoard.lb_id = lbId;
		lBoard.lb_name = "board " + lbId;
		lBoard.lb_type = lbType;
		lBoard.score_sort = scoreSort;
		lBoard.score = score;
		lBoard.upd_flag = "0";
		lBoard.disp_flag = "0";
		comDB.createLBoard(lBoard);
		return lBoard;
	}

	@Test
	public void setLeaderBoardKeepsTheBestScoreByItsSortAndAddsUpTotals() {
		ComDB comDB = new ComDB(context);
		ComGamers comGamers = new ComGamers();
		// lb_type 0 keeps the highest score when score_sort is 0 and the lowest when it is 1;
		// lb_type 1 adds every score to a total.
		createBoard(comDB, 1, "0", "0", 0);
		createBoard(comDB, 2, "0", "1", 0);
		createBoard(comDB, 3, "1", "0", 0);

		assertTrue(comGamers.setLeaderBoard(context, 1, 50));
		assertFalse(comGamers.setLeaderBoard(context, 1, 40));
		assertTrue(comGamers.setLeaderBoard(context, 1, 60));
		assertTrue(comGamers.setLeaderBoard(context, 2, 50));
		assertFalse(comGamers.setLeaderBoard(context, 2, 60));
		assertTrue(comGamers.setLeaderBoard(context, 2, 40));
		// A total board answers false on each set yet still adds up, 0 + 5 + 7 = 12, and is left
		// with upd_flag 1 for sending.
		assertFalse(comGamers.setLeaderBoard(context, 3, 5));
		assertFalse(comGamers.setLeaderBoard(context, 3, 7));
		assertFalse(comGamers.setLeaderBoard(context, 9, 7));

		assertEquals(60, comDB.findLBoard(1).score);
		assertEquals(40, comDB.findLBoard(2).score);
		assertEquals(12, comDB.findLBoard(3).score);
		assertEquals("1", comDB.findLBoard(3).upd_flag);
	}

	@Test
	public void scoreHistoryIsKeptBestFirstAndCutAtFifty() {
		ComDB comDB = new ComDB(context);
		ComGamers comGamers = new ComGamers();
		createBoard(comDB, 1, "0", "0", 0);
		createBoard(comDB, 2, "0", "1", 0);
		for (int score = 1; score <= 55; score++) {
			comGamers.setLeaderBoard(context, 1, score);
			comGamers.setLeaderBoard(context, 2, score);
		}

		ArrayList<Integer> high = comGamers.getScoreHistorys(context, 1);
		ArrayList<Integer> low = comGamers.getScoreHistorys(context, 2);
		// Of 55 scores the history keeps 50, best first: 55 down to 6 on the high board, and from
		// 1 upward on the low board.
		assertEquals(50, high.size());
		assertEquals(55, (int) high.get(0));
		assertEquals(6, (int) high.get(49));
		assertEquals(50, low.size());
		assertEquals(1, (int) low.get(0));
	}

	@Test
	public void loadConfigKeepsTheBetterOfLocalAndServerScores() throws Exception {
		AppActivity activity = startCloud();
		activity.cloud.Gamers.setLeaderBoard(1, 300);
		activity.cloud.Gamers.setLeaderBoard(2, 80);
		activity.cloud.Gamers.sendLeaderBoards();
		ComDB comDB = new ComDB(context);
		awaitSent(comDB, 2);
		// storeLBoard puts back local scores worse than the ones sent: 100 against 300 on the high
		// board, 50 against 80 on the low one.
		comDB.storeLBoard(createBoard(comDB, 1, "0", "0", 100));
		comDB.storeLBoard(createBoard(comDB, 2, "0", "1", 50));

		ComGamers.sStatus = null;
		final AppCCloud.Status[] status = new AppCCloud.Status[1];
		new ComGamers().loadConfig(context, new AppCCloud.OnStartedListener() {
			@Override
			public void onStarted(AppCCloud.Status configStatus) {
				status[0] = configStatus;
			}
		});
		await(() -> status[0] != null);

		assertEquals(AppCCloud.Status.SUCCESS, status[0]);
		// loadConfig keeps the better score by each board's sort: the server's 300 over 100, and
		// the local 50 over 80, where lower wins.
		assertEquals(300, comDB.findLBoard(1).score);
		assertEquals(50, comDB.findLBoard(2).score);
	}
}
