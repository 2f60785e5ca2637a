/*
 * Runs an HTTP server inside the JVM with one handler per API path. Each handler parses query and
 * form pairs into one map, keeps a JSON body whole under json, and answers from files under
 * stubs/server/data and from static maps. Nothing in this class clears those maps, so posts,
 * scores, play counts, data rows and reward clicks build up across every test of a run. All
 * handlers but init and image are static synchronized, so a request holds StubServer.class for its
 * whole answer, and code synchronized on that class holds their replies back.
 */
package net.dravivan.cloud.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the ad and game server, which is not rebuilt here: a plain server on loopback that
 * answers the library's API calls well enough for its code to run, and serves the plain placeholder
 * images of data/images that the ad list names. It keeps what it is sent in
 * memory. {@link #start()} starts it once on a free port and points the library at it through the
 * system property appc.base_url.
 */
public final class StubServer {

	private static final String DATA_DIR = "stubs/server/data/";
	private static HttpServer sServer;
	private static final AtomicInteger sGidCount = new AtomicInteger();
	/** Form posts to the control, list and reward APIs, in the order they came. */
	private static final List<Map<String, String>> sPosts = new ArrayList<>();
	private static final Map<String, JSONObject> sLeaderBoards = new HashMap<>();
	private static final Map<String, Integer> sPlayCounts = new HashMap<>();
	private static final Map<String, Map<String, JSONObject>> sDataStores = new HashMap<>();
	/** Reward clicks per user and incentive: reward id to the package to install, "" for a CPA. */
	private static final Map<String, Map<String, String>> sRewardClicks = new HashMap<>();

	private StubServer() {
	}

	/** Starts the server unless it runs, and returns its base URL. */
	public static synchronized String start() throws Exception {
		if (sServer == null) {
			sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			sServer.createContext("/api/init", StubServer::init);
			sServer.createContext("/api/ctrl", StubServer::ctrl);
			sServer.createContext("/api/list", StubServer::list);
			sServer.createContext("/api/gamers", StubServer::gamers);
			sServer.createContext("/api/data_store", StubServer::dataStore);
			sServer.createContext("/api/reward", StubServer::reward);
			sServer.createContext("/images/", StubServer::image);
			sServer.start();
			System.setProperty("appc.base_url", "http://127.0.0.1:" + sServer.getAddress().getPort());
		}
		return System.getProperty("appc.base_url");
	}

	/** The form posts with the given act, or to the reward API with that action. */
	public static synchronized List<Map<String, String>> posts(String act) {
		List<Map<String, String>> posts = new ArrayList<>();
		for (Map<String, String> post : sPosts) {
			if (act.equals(post.get("act")) || act.equals(post.get("action"))) {
				posts.add(post);
			}
		}
		return posts;
	}

	private static JSONObject config() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_DIR + "config.json")), StandardCharsets.UTF_8));
	}

	private static Map<String, String> params(HttpExchange exchange) throws Exception {
		String query = exchange.getRequestURI().getRawQuery();
		String form = "POST".equals(exchange.getRequestMethod()) ? body(exchange) : "";
		Map<String, String> params = new LinkedHashMap<>();
		for (String source : new String[] { query, form }) {
			if (source == null || source.startsWith("{")) {
				continue;
			}
			for (String pair : source.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		if (form.startsWith("{")) {
			params.put("json", form);
		}
		return params;
	}

	private static String body(HttpExchange exchange) throws Exception {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange exchange, Object body) throws java.io.IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static void init(HttpExchange exchange) throws java.io.IOException {
		try {
			Map<String, String> params = params(exchange);
			JSONObject res = new JSONObject();
			if (!"get_config".equals(params.get("action")) || params.getOrDefault("media_key", "").isEmpty()) {
				reply(exchange, res.put("result", "failure"));
				return;
			}
			reply(exchange, res.put("result", "success").put("account_id", "1").put("media_id", "2")
					.put("media_apps_id", "3").put("user_id", "p" + params.getOrDefault("uid", ""))
					.put("cutin_type", "manga").put("app_version", "1").put("notif_id", ""));
		} catch (Exception e) {
			reply(exchange, "{\"result\":\"failure\"}");
		}
	}

	private static synchronized void ctrl(HttpExchange exchange) throws java.io.IOException {
		try {
			Map<String, String> params = params(exchange);
			sPosts.add(params);
			String gid = "get_gid".equals(params.get("act")) ? "<gid>stub-gid-" + sGidCount.incrementAndGet() + "</gid>" : "";
			reply(exchange, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><status>200</status>" + gid + "</result>");
		} catch (Exception e) {
			reply(exchange, "<result><status>500</status></result>");
		}
	}

	private static synchronized void list(HttpExchange exchange) throws java.io.IOException {
		try {
			Map<String, String> params = params(exchange);
			sPosts.add(params);
			// Image URLs in the list name this server as {base_url}.
			reply(exchange, new String(Files.readAllBytes(Paths.get(DATA_DIR + "cpi_list.xml")), StandardCharsets.UTF_8)
					.replace("{base_url}", System.getProperty("appc.base_url")));
		} catch (Exception e) {
			reply(exchange, "<result><status>500</status></result>");
		}
	}

	/** Serves the files of data/images by name, or 404. */
	private static void image(HttpExchange exchange) throws java.io.IOException {
		java.nio.file.Path file = Paths.get(DATA_DIR + "images").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
		if (!Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = Files.readAllBytes(file);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static synchronized void gamers(HttpExchange exchange) throws java.io.IOException {
		try {
			Map<String, String> params = params(exchange);
			JSONObject config = config();
			if (params.containsKey("json")) {
				JSONObject req = new JSONObject(params.get("json"));
				String player = req.getString("player_id");
				JSONArray lbData = req.getJSONArray("lb_data");
				for (int i = 0; i < lbData.length(); i++) {
					JSONObject lb = lbData.getJSONObject(i);
					sLeaderBoards.put(player + ":" + lb.getInt("lb_id"), lb);
				}
				sPlayCounts.put(player, req.optInt("play_count"));
				reply(exchange, new JSONObject().put("result", "true"));
			} else if ("get_config".equals(params.get("action"))) {
				String nickname = params.getOrDefault("nickname", "");
				reply(exchange, new JSONObject().put("nickname", nickname.isEmpty() ? "Gamer " + params.get("player_id") : nickname)
						.put("msg_disp_flag", 1).put("msg_data", config.getJSONArray("msg_data")));
			} else {
				String player = params.get("player_id");
				JSONArray lbData = config.getJSONArray("lb_data");
				for (int i = 0; i < lbData.length(); i++) {
					JSONObject kept = sLeaderBoards.get(player + ":" + lbData.getJSONObject(i).getInt("lb_id"));
					if (kept != null) {
						lbData.getJSONObject(i).put("score", kept.getInt("score"));
					}
				}
				reply(exchange, new JSONObject().put("play_count", sPlayCounts.getOrDefault(player, 0)).put("lb_data", lbData));
			}
		} catch (Exception e) {
			reply(exchange, "{\"result\":\"false\"}");
		}
	}

	private static synchronized void dataStore(HttpExchange exchange) throws java.io.IOException {
		try {
			Map<String, String> params = params(exchange);
			JSONArray baseData = config().getJSONArray("base_data");
			List<String> ids = new ArrayList<>();
			for (int i = 0; i < baseData.length(); i++) {
				ids.add(baseData.getJSONObject(i).getString("data_id"));
			}
			if (params.containsKey("json")) {
				JSONObject req = new JSONObject(params.get("json"));
				Map<String, JSONObject> kept = sDataStores.computeIfAbsent(req.getString("user_id"), k -> new LinkedHashMap<>());
				JSONArray data = req.getJSONArray("data_stores");
				JSONArray status = new JSONArray();
				for (int i = 0; i < data.length(); i++) {
					JSONObject one = data.getJSONObject(i);
					boolean known = ids.contains(one.getString("data_id"));
					if (known) {
						kept.put(one.getString("data_id"), one);
					}
					status.put(new JSONObject().put("data_id", one.getString("data_id")).put("result", known ? "success" : "failure"));
				}
				reply(exchange, new JSONObject().put("status", status));
			} else {
				Map<String, JSONObject> kept = sDataStores.getOrDefault(params.get("user_id"), new HashMap<>());
				reply(exchange, new JSONObject().put("result", "success").put("data_stores",
						new JSONObject().put("base_data", baseData).put("real_data", new JSONArray(kept.values()))));
			}
		} catch (Exception e) {
			reply(exchange, "{\"result\":\"failure\"}");
		}
	}

	/**
	 * Keeps the reward clicks and reports. A clicked CPA counts as achieved, a clicked CPI once
	 * the same user's install of its package came to the control API.
	 */
	private static synchronized void reward(HttpExchange exchange) throws java.io.IOException {
		try {
			Map<String, String> params = params(exchange);
			sPosts.add(params);
			String uid = params.get("uid");
			Map<String, String> clicks = sRewardClicks.computeIfAbsent(uid + ":" + params.get("incentive_id"), k -> new LinkedHashMap<>());
			JSONObject res = new JSONObject().put("status", 200);
			if ("click".equals(params.get("action")) && params.containsKey("reward_id")) {
				clicks.put(params.get("reward_id"), params.getOrDefault("pkg", ""));
			} else if ("check_reward".equals(params.get("action"))) {
				JSONArray achieved = new JSONArray();
				for (Map.Entry<String, String> click : clicks.entrySet()) {
					boolean installed = click.getValue().isEmpty();
					for (Map<String, String> post : posts("logging_change")) {
						installed |= uid.equals(post.get("sid")) && post.getOrDefault("apps", "").startsWith(click.getValue() + "::");
					}
					if (installed) {
						achieved.put(click.getKey());
					}
				}
				res.put("reward_ids", achieved);
			}
			reply(exchange, res);
		} catch (Exception e) {
			reply(exchange, "{\"status\":500}");
		}
	}
}
