/*
 * Holds the server endpoints the SDK calls and loads, each built by concatenation onto BASE_URL.
 * The constants are computed once when the class initializes, so the appc.base_url property must
 * be set before any of them is first read; later changes have no effect. The API URLs feed the
 * HTTP calls. The web URLs name the pages shown in the SDK's screens, which ComUtils.isServerPage
 * accepts only on BASE_URL's host.
 */
package net.dravivan.cloud.sdk;

/**
 * サーバのURL定数です。全てシステムプロパティ appc.base_url のURLを基にします。
 */
final class Const {

	/** 接続先(テストとサンプルはスタンドインサーバを指定します) */
	static final String BASE_URL = System.getProperty("appc.base_url", "https://cloud.dravivan.net");

	// API
	static final String URL_INIT = BASE_URL + "/api/init";
	static final String URL_CTRL_API = BASE_URL + "/api/ctrl";
	static final String URL_LIST_API = BASE_URL + "/api/list";
	static final String URL_DATA_STORE_API = BASE_URL + "/api/data_store";
	static final String URL_GAMERS_API = BASE_URL + "/api/gamers";
	static final String URL_REWARD_API = BASE_URL + "/api/reward";

	// 広告
	static final String URL_CPI_WEB = BASE_URL + "/web/cpi/list";
	static final String URL_CPI_CUSTOM_WEB = BASE_URL + "/web/cpi/custom";
	static final String URL_CPI_AGREE = BASE_URL + "/web/cpi/agreement";
	static final String URL_EC = BASE_URL + "/web/ec/";

	// ゲーマーズ
	static final String URL_GAMERS_WEB = BASE_URL + "/web/gamers/top";
	static final String URL_GAMERS_WEB_SIGNUP = BASE_URL + "/web/gamers/signup";
	static final String URL_GAMERS_WEB_LBOARD = BASE_URL + "/web/gamers/leaderboard";

	// 認証(リカバリー)
	static final String URL_RECOVERY_WEB = BASE_URL + "/web/auth/recovery";

	// 購入
	static final String URL_PURCHASE_WEB = BASE_URL + "/web/purchase/items";

	// 特権(URL_REWARD_WEBは特権画面の全ページの先頭部分)
	static final String URL_REWARD_WEB = BASE_URL + "/web/reward/";
	/**
	 * URL_REWARD_WEB already ends in a slash, so page names are appended without one: the point
	 * page is the reward prefix plus point.
	 */
	static final String URL_REWARD_WEB_POINT = URL_REWARD_WEB + "point";
	static final String URL_REWARD_WEB_POINT_APP = URL_REWARD_WEB + "point_app";
	static final String URL_REWARD_WEB_POINT_MNG = URL_REWARD_WEB + "point_mng";
	static final String URL_REWARD_WEB_APP_SERVICE = URL_REWARD_WEB + "app_service";

	private Const() {
	}
}
