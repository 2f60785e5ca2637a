/*
 * Keeps a game's player data (nickname, play count, notice messages and leaderboard scores) in
 * local preferences and a local database, and syncs it with a remote API over HTTP. loadConfig
 * runs once per process. Guarded by a shared lock and the static status, it fetches config and
 * messages with one GET, then play count and leaderboards with a second GET. It merges both into
 * the local store and reports the outcome to the listener. Score writes go to the database with
 * upd_flag set; sendLeaderBoards later posts every board and clears that flag for the boards it
 * sent.
 */
package net.dravivan.cloud.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.dravivan.cloud.sdk.entity.EntLeaderBoard;
import net.dravivan.cloud.sdk.entity.EntMessage;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

final class ComGamers {

	/**
	 * Set once the active-leaderboard table has been cleared, so only the first
	 * createActiveLeaderBoards call with ids in a process wipes it; later calls only add rows.
	 */
	private static boolean resetFlg = false;

	/**
	 * Serialises the status check and the switch to LOADING in loadConfig, so two callers cannot
	 * both start a load.
	 */
	private static final Object _LOCK = new Object();

	/**
	 * Shared by all instances. It is null before any instance exists, then INIT, LOADING, SUCCESS
	 * or FAILURE; loadConfig starts a load only from INIT.
	 */
	public static AppCCloud.Status sStatus = null;

	ComGamers() {
		// Keeps an existing status, so creating another instance after a load does not reset it to
		// INIT.
		sStatus = (sStatus == null) ? AppCCloud.Status.INIT : sStatus;
	}

	void loadConfig(final Context context,
			final AppCCloud.OnStartedListener onStartedListener) {

		synchronized (_LOCK) {

			// Any state but INIT ends here. A caller arriving during a load is told LOADING and
			// gets no second callback when the load finishes.
			if (sStatus != null && sStatus != AppCCloud.Status.INIT) {
				onStartedListener.onStarted(sStatus);
				return;
			}

			// Set while the lock is still held and before the network thread starts, so the next
			// caller's check already sees it.
			sStatus = AppCCloud.Status.LOADING;

			// 通信
			ComUtils.connThread(new Runnable() {
				@Override
				public void run() {

					ComParameter comParameter = new ComParameter();
					ComDB comDB = new ComDB(context);

					JSONObject jsonRes = null;
					// 1. データ取得
					{
						ArrayList<NameValuePair> params = comParameter
								.createHttpParamList(context);
						params.add(new BasicNameValuePair("action", "get_config"));
						params.add(new BasicNameValuePair("player_id",
								ComPreference.getUserId(context)));
						params.add(new BasicNameValuePair("nickname", ComPreference
								.getNickname(context)));
						params.add(new BasicNameValuePair("permission",
								ComPreference.getPermission(context)));

						String query = URLEncodedUtils.format(params, "UTF-8");
						try {
							// A network failure ends the whole load as FAILURE; the second request
							// is never made.
							jsonRes = ComHttp
									.doGet(Const.URL_GAMERS_API + "?" + query);
						} catch (Exception e) {
							sStatus = AppCCloud.Status.FAILURE;
							onStartedListener.onStarted(sStatus);
							return;
						}

						// Parse errors in this block are swallowed, so a malformed config response
						// still lets the load go on to the leaderboard request.
						try {
							// NIKNAME
							String nickname = jsonRes.getString("nickname");
							ComPreference.setNickname(context, nickname);
							// ノーティス
							String msgDispType = String.valueOf(jsonRes
									.getInt("msg_disp_flag"));
							ComPreference.setMsgDispType(context, msgDispType);
							// メッセージ
							JSONArray msgsJson = jsonRes.getJSONArray("msg_data");
							ArrayList<EntMessage> messages = new ArrayList<EntMessage>();
							int count = msgsJson.length();
							for (int i = 0; i < count; i++) {

								JSONObject obj = msgsJson.getJSONObject(i);
								messages.add(new EntMessage(obj.getInt("msg_id"),
										obj.getString("msg"), obj
												.getString("skin_color"), obj
												.getString("text_color"), obj
												.getInt("duration"), "1"));
							}

							EntMessage dbMessage = null;
							// Inserts messages new to the database and overwrites stored ones only
							// when the text differs; a change in colour or duration alone is not
							// written. Messages missing from the response stay in the database.
							for (EntMessage message : messages) {
								dbMessage = comDB.getMessage(message.msgId);
								if (dbMessage == null) {
									comDB.createMessage(message);
								} else {
									if (!message.msg.equals(dbMessage.msg)) {
										comDB.storeMessage(message);
									}
								}
							}

						} catch (Exception e) {
						}

					}
					// 2. プレイ回数、リーダーボード取得
					{
						ArrayList<NameValuePair> params = new ComParameter()
								.createHttpParamList(context);
						params.add(new BasicNameValuePair("action", "get_data"));
						params.add(new BasicNameValuePair("player_id",
								ComPreference.getUserId(context)));

						String query = URLEncodedUtils.format(params, "UTF-8");
						try {
							jsonRes = ComHttp
									.doGet(Const.URL_GAMERS_API + "?" + query);
						} catch (Exception e) {
							sStatus = AppCCloud.Status.FAILURE;
							onStartedListener.onStarted(sStatus);
							return;
						}

						try {
							// プレイ回数
							int playCount = jsonRes.getInt("play_count");
							// The play count only grows. A server count of 5 replaces a local 3,
							// but a server 2 leaves the local 3 untouched.
							if (ComPreference.getPlayCount(context) < playCount) {
								ComPreference.setPlayCount(context, playCount);
							}

							JSONArray jsons = jsonRes.getJSONArray("lb_data");
							ArrayList<EntLeaderBoard> leaderBoards = EntLeaderBoard
									.toEntities(jsons);

							// Three passes reconcile the boards: add the ones the server lists but
							// the database lacks, delete local ones the server no longer lists,
							// then merge scores.
							ArrayList<Integer> localLeaderBoardIds = comDB
									.findLeaderBoardDataIds();
							ArrayList<Integer> leaderBoardIds = new ArrayList<Integer>();

							for (EntLeaderBoard leaderBoard : leaderBoards) {

								leaderBoardIds.add(leaderBoard.lb_id);
								if (!localLeaderBoardIds
										.contains(leaderBoard.lb_id)) {
									comDB.createLBoard(leaderBoard);
								}
							}

							// サーバーと未同期のリーダーボードを削除
							for (Integer localId : localLeaderBoardIds) {
								if (!leaderBoardIds.contains(localId)) {
									comDB.removeLeaderBoard(localId);
								}
							}

							// Runs after the inserts, so every server board now has a local row. A
							// freshly inserted row already holds the server score, so the
							// comparisons below leave it as is.
							for (EntLeaderBoard leaderBoard : leaderBoards) {
								EntLeaderBoard localLeaderBoard = comDB
										.findLBoard(leaderBoard.lb_id);

								// 獲得スコアがある場合サーバーのデータを上書き
								if (leaderBoard.score > 0) {
									// スコアは大きいのが良い
									if (leaderBoard.score_sort.equals("0")) {
										if (localLeaderBoard.score < leaderBoard.score) {
											comDB.storeLBoard(leaderBoard);
										}
										// スコアは小さいのが良い
									} else if (leaderBoard.score_sort
											.equals("1")) {

										if (localLeaderBoard.score > leaderBoard.score) {
											comDB.storeLBoard(leaderBoard);
										}

									}
								}
							}
							// SUCCESS is reported only if the whole second response parses; any
							// exception in this block reports FAILURE.
							sStatus = AppCCloud.Status.SUCCESS;
							onStartedListener.onStarted(sStatus);
						} catch (Exception e) {
							sStatus = AppCCloud.Status.FAILURE;
							onStartedListener.onStarted(sStatus);
						}

					}
				}
			});
		}
	}

	EntMessage getMessage(final Context context, final int msgId) {
		ComDB appDB = new ComDB(context);
		return appDB.getMessage(msgId);
	}

	EntLeaderBoard getLeaderBoard(final Context context, final int id) {
		ComDB appDB = new ComDB(context);
		return appDB.findLBoard(id);
	}

	ArrayList<EntLeaderBoard> getLeaderBoards(Context context) {
		ComDB comDB = new ComDB(context);
		return comDB.findLBoardAll();
	}

	void createActiveLeaderBoards(final Context context,
			final Integer... lbIds) {

		// With no ids the method returns before the first-call reset, so the table is not cleared
		// and resetFlg stays false.
		if (lbIds == null || lbIds.length == 0) {
			return;
		}

		ComDB comDB = new ComDB(context);

		// 初回のみＤＢリセット
		if (!resetFlg) {
			comDB.removeActiveLeaderBoards();
			resetFlg = true;
		}

		for (Integer lbId : lbIds) {

			// Skips ids already active, so repeated ids do not create duplicate rows.
			if (!comDB.isActiveLeaderBoardByLbId(lbId)) {
				comDB.createActiveLeaderBoard(lbId);
			}
		}
	}

	ArrayList<Integer> getActiveLeaderBoards(final Context context) {
		ComDB comDB = new ComDB(context);
		return comDB.findActiveLeaderBoardsAll();
	}

	ArrayList<Integer> getScoreHistorys(final Context context, final int id) {
		ComDB appDB = new ComDB(context);
		EntLeaderBoard lBoard = appDB.findLBoard(id);
		// The sort order is read from the board row and passed on to the history query; an id with
		// no row reaches lBoard.score_sort as null.
		return appDB.findScoreHistorys(id, lBoard.score_sort);
	}

	/**
	 * リーダーボードにスコアの書き込み
	 */
	boolean setLeaderBoard(final Context context, final int id, final int score) {
		// Returns true only when the stored best of a type "0" board was replaced. An unknown id
		// returns false without writing anything.
		ComDB appDB = new ComDB(context);

		boolean bestFlg = false;

		EntLeaderBoard dbLBoard = appDB.findLBoard(id);
		if (dbLBoard == null) {
			return false;
		}

		// lb_type "0" keeps a best score plus a history. Any other type accumulates: each call
		// adds score to the total and returns false.
		if (dbLBoard.lb_type.equals("0")) {
			// 初回送信時はスコアは無条件で保存
			if (dbLBoard.score == 0) {
				dbLBoard.score = score;
				// upd_flag "1" marks the row for upload by sendLeaderBoards, which clears it after
				// a successful post.
				dbLBoard.upd_flag = "1";
				dbLBoard.disp_flag = "1";
				appDB.storeLBoard(dbLBoard);
				bestFlg = true;

				// スコアは大きいのが良い
			} else if (dbLBoard.score_sort.equals("0")) {

				if (dbLBoard.score < score) {
					dbLBoard.score = score;
					dbLBoard.upd_flag = "1";
					dbLBoard.disp_flag = "1";
					appDB.storeLBoard(dbLBoard);
					bestFlg = true;
				}
				// スコアは小さいのが良い
			} else if (dbLBoard.score_sort.equals("1")) {

				if (dbLBoard.score > score) {
					dbLBoard.score = score;
					dbLBoard.upd_flag = "1";
					dbLBoard.disp_flag = "1";
					appDB.storeLBoard(dbLBoard);
					bestFlg = true;
				}

			}
			// 履歴の保存
			appDB.createScoreHistory(dbLBoard.lb_id, score);

			// 保存履歴50件以上の場合規定以下の履歴を削除
			List<Integer> scoreHistorys = appDB.findScoreHistorys(
					dbLBoard.lb_id, dbLBoard.score_sort);

			// Every submission goes into the history, best or not. Once there are more than 50
			// entries, entry 50 of the list from findScoreHistorys is the cut-off. Lower-is-better
			// boards drop scores above it; other boards drop scores below it.
			int maxHistoryCount = 50;
			if (scoreHistorys.size() > maxHistoryCount) {
				if (dbLBoard.score_sort.equals("1")) {
					appDB.removeScoreHistorysByUpperScore(
							Integer.valueOf(dbLBoard.lb_id),
							scoreHistorys.get(maxHistoryCount));
				} else {
					appDB.removeScoreHistorysByLowerScore(
							Integer.valueOf(dbLBoard.lb_id),
							scoreHistorys.get(maxHistoryCount));
				}
			}

		} else {
			// Cumulative boards: a stored 30 plus a submission of 5 becomes 35, and the row is
			// flagged for upload.
			dbLBoard.score += score;
			dbLBoard.upd_flag = "1";
			dbLBoard.disp_flag = "1";
			appDB.storeLBoard(dbLBoard);
		}

		return bestFlg;
	}

	public void incPlayCount(Context context) {
		int playCount = ComPreference.getPlayCount(context);
		playCount += 1;
		ComPreference.setPlayCount(context, playCount);
	}

	public void setPlayCount(Context context, int playCount) {
		ComPreference.setPlayCount(context, playCount);
	}

	public int getPlayCount(Context context) {
		return ComPreference.getPlayCount(context);
	}

	public void setNickname(Context context, String nickname) {
		ComPreference.setNickname(context, nickname);
	}

	public String getNickname(Context context) {
		return ComPreference.getNickname(context);
	}

	public void sendLeaderBoards(Context context) {
		// The default entry point allows one resend after the server rejects the data.
		sendLeaderBoards(context, true);
	}

	public void sendLeaderBoards(final Context context,
			final boolean retryFlg) {

		// 端末登録キーチェック
		String mediaKey = ComPreference.getMediaKey(context);
		boolean optFlg = ComPreference.isPermission(context);
		String playerId = ComPreference.getUserId(context);

		// Nothing is sent without a media key, a player id and granted permission.
		if (TextUtils.isEmpty(mediaKey) || TextUtils.isEmpty(playerId)
				|| !optFlg) {
			return;
		}

		// 通信
		ComUtils.connThread(new Runnable() {
			@Override
			public void run() {

				JSONObject jsonRes = null;

				// HttpParams
				JSONObject jsonReq = new ComParameter()
						.createHttpParamJSON(context);

				int sumLB = 0;
				int sumACV = 0;
				String nextModel = null;
				try {
					jsonReq.put("action", "put_data");
					jsonReq.put("player_id",
							ComPreference.getUserId(context));

					ComDB appDB = new ComDB(context);
					ArrayList<EntLeaderBoard> leaderBoards = appDB
							.findLBoardAll();

					JSONArray lbArray = new JSONArray();
					boolean lBSendFlg = false;
					// Every board goes into the array, but the array is sent only if at least one
					// board has upd_flag "1". Otherwise an empty list is sent and the score sum is
					// reset to 0.
					for (EntLeaderBoard lBoard : leaderBoards) {

						lBSendFlg |= lBoard.upd_flag.equals("1") ? true
								: false;

						// The sum of all board scores, plus sumACV (always 0 here), feeds the
						// check value below.
						sumLB += lBoard.score;
						JSONObject lb = new JSONObject();
						lb.put("lb_id", lBoard.lb_id);
						lb.put("lb_type", lBoard.lb_type);
						lb.put("lb_name", lBoard.lb_name);
						lb.put("score", lBoard.score);
						lb.put("score_sort", lBoard.score_sort);
						lb.put("upd_flag", lBoard.upd_flag);
						lbArray.put(lb);
					}

					if (lBSendFlg) {
						jsonReq.put("lb_data", lbArray);
					} else {
						sumLB = 0;
						jsonReq.put("lb_data", new JSONArray());
					}
					jsonReq.put("acv_data", new JSONArray());

					int playCount = ComPreference.getPlayCount(context);
					jsonReq.put("play_count", playCount);

					String model = ComPreference.getModel(context);
					model = (TextUtils.isEmpty(model)) ? "3385" : model;
					// The check value is the last four characters of the MD5 of the score sum
					// followed by the stored model, or a fixed default when none is stored. For a
					// sum of 35 the hashed text is "35" followed by the model. It is saved only
					// after the server accepts, so each post builds on the last accepted one.
					nextModel = ComUtils
							.createMD5(String.valueOf(sumLB + sumACV)
									+ String.valueOf(model));
					nextModel = nextModel.substring(nextModel.length() - 4);
					jsonReq.put("model", nextModel);

				} catch (Exception e) {
					// An error while building the request drops the send silently; the flags stay
					// set for a later call.
					return;
				}

				try {
					jsonRes = ComHttp.doPost(Const.URL_GAMERS_API, jsonReq);
				} catch (Exception e) {
					jsonRes = null;
				}

				if (jsonRes == null) {
					return;
				}

				try {
					String result = jsonRes.getString("result");
					if (!TextUtils.isEmpty(result) && result.equals("true")) {

						ComDB appDB = new ComDB(context);
						// 送信したスコアのままのものだけ送信済みにする
						JSONArray lbArray = jsonReq.getJSONArray("lb_data");
						for (int i = 0; i < lbArray.length(); i++) {
							appDB.storeLBoardByUpdFlagOff(lbArray.getJSONObject(i).getInt("lb_id"),
									lbArray.getJSONObject(i).getInt("score"));
						}
						ComPreference.setModel(context, nextModel);

					} else {
						// 送信失敗時に一回だけ再送信
						if (retryFlg) {
							// Blanking the stored model makes the retry hash with the default.
							// Passing false stops any further resend.
							ComPreference.setModel(context, "");
							sendLeaderBoards(context, false);
						}
					}
				} catch (Exception e) {
				}
			}
		});
	}

	void removeLeaderBoards(Context context) {
		ComDB comDB = new ComDB(context);
		comDB.removeLeaderBoards();
	}
}
