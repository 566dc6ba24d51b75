/*
 * Content backend replacement, a stand-in for the content API (SmartContentLauncher.*), the
 * newsflash API (ContentLauncher.*) and the shop sites, which can't be had here. It does the work
 * from the catalogue data file beside it (catalogue.json, files/): sessions with expiry, configs,
 * downloads, device tokens, MSISDN pins, HTML pages, search, preview images and download files.
 *
 * Own program: mvn -q compile exec:java
 * Tests start it in-process with start(PORT, new File(CATALOGUE)).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public class ContentBackend {

	public static final int PORT = 8631;
	public static final String CATALOGUE = "stubs/backend/catalogue.json";

	private static final int ERROR_PIN_INVALID = 107;
	private static final int ERROR_CLIENT_NOT_FOUND = 400;
	private static final int ERROR_SESSION_TOKEN_INVALID = 401;
	private static final int ERROR_SESSION_TOKEN_EXPIRED = 402;
	private static final int ERROR_API_KEY_INVALID = 403;
	private static final int ERROR_ITEM_NOT_FOUND = 404;
	private static final int ERROR_METHOD_UNKNOWN = 405;

	private static final SecureRandom RANDOM = new SecureRandom();

	private final JSONObject catalogue;
	private final File files;
	private final HttpServer server;

	/** Clients by id: their part (shop or newsflash), msisdn, issued pin and device token. */
	private final Map<String, Map<String, String>> clients = new ConcurrentHashMap<String, Map<String, String>>();
	/** Sessions by token: client id and expiry in milliseconds. */
	private final Map<String, Object[]> sessions = new ConcurrentHashMap<String, Object[]>();
	/** While set, API calls wait for it: lets a host run what the app does before the answer. */
	private volatile CountDownLatch gate;

	private ContentBackend(JSONObject catalogue, File files, int port) throws IOException {
		this.catalogue = catalogue;
		this.files = files;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/api/", exchange -> api(exchange, "shop", "apiKey", "SmartContentLauncher."));
		server.createContext("/newsflash/api/", exchange -> api(exchange, "newsflash", "newsflashApiKey", "ContentLauncher."));
		server.createContext("/shop/", exchange -> site(exchange, "shop", "/shop/"));
		server.createContext("/newsflash/", exchange -> site(exchange, "newsflash", "/newsflash/"));
		server.start();
	}

	public static ContentBackend start(int port, File catalogueFile) throws IOException, JSONException {
		String text = new String(Files.readAllBytes(catalogueFile.toPath()), StandardCharsets.UTF_8);
		return new ContentBackend(new JSONObject(text), new File(catalogueFile.getParentFile(), "files"), port);
	}

	public void stop() {
		server.stop(0);
	}

	public void hold() {
		gate = new CountDownLatch(1);
	}

	public void release() {
		if (gate != null) {
			gate.countDown();
			gate = null;
		}
	}

	/** Lets every session run out, as time would. */
	public void expireSessions() {
		for (Object[] session : sessions.values()) {
			session[1] = 0L;
		}
	}

	/** Forgets the clients of a part (shop or newsflash), as a backend reset would. */
	public void forgetClients(String part) {
		clients.values().removeIf(client -> part.equals(client.get("part")));
	}

	public String getDeviceToken(String clientId) {
		Map<String, String> client = clients.get(clientId);
		return client == null ? null : client.get("device_token");
	}

	public String getMsisdn(String clientId) {
		Map<String, String> client = clients.get(clientId);
		return client == null ? null : client.get("msisdn");
	}

	// ---- API ----

	private void api(HttpExchange exchange, String part, String keyName, String prefix) throws IOException {
		JSONObject answer = new JSONObject();
		try {
			CountDownLatch held = gate;
			if (held != null) {
				held.await();
			}
			Map<String, String> params = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String method = params.getOrDefault("method", "");
			if (!catalogue.getString(keyName).equals(params.get("api_key"))) {
				answer.put("errorCode", ERROR_API_KEY_INVALID);
			} else if (method.equals(prefix + "getSession")) {
				getSession(part, params, answer);
			} else if (!method.startsWith(prefix)) {
				answer.put("errorCode", ERROR_METHOD_UNKNOWN);
			} else {
				Object[] session = sessions.get(params.getOrDefault("session_token", ""));
				if (session == null) {
					answer.put("errorCode", ERROR_SESSION_TOKEN_INVALID);
				} else if ((Long) session[1] <= System.currentTimeMillis()) {
					answer.put("errorCode", ERROR_SESSION_TOKEN_EXPIRED);
				} else if (!clients.containsKey((String) session[0])) {
					answer.put("errorCode", ERROR_CLIENT_NOT_FOUND);
				} else {
					authorized(method.substring(prefix.length()), part, (String) session[0], params, answer);
				}
			}
			if (!answer.has("errorCode")) {
				answer.put("ok", 1);
			} else {
				answer.put("ok", 0);
			}
		} catch (JSONException | InterruptedException e) {
			throw new IOException(e);
		}
		send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8), null);
	}

	private void getSession(String part, Map<String, String> params, JSONObject answer) throws JSONException {
		String clientId = params.get("client_id");
		if (clientId == null || !clients.containsKey(clientId) || !part.equals(clients.get(clientId).get("part"))) {
			clientId = UUID.randomUUID().toString();
			clients.put(clientId, new ConcurrentHashMap<String, String>());
			clients.get(clientId).put("part", part);
		}
		String msisdn = params.get("msisdn");
		if (msisdn != null && msisdn.length() > 0) {
			Map<String, String> client = clients.get(clientId);
			client.put("msisdn", msisdn);
			if (!"1".equals(params.get("noverificationpin"))) {
				client.put("pin", String.valueOf(1000 + RANDOM.nextInt(9000)));
			}
		}
		newSession(clientId, answer);
		answer.put("clientId", clientId);
	}

	private void newSession(String clientId, JSONObject answer) throws JSONException {
		String token = UUID.randomUUID().toString();
		long expiry = System.currentTimeMillis() + catalogue.getLong("sessionSeconds") * 1000L;
		sessions.put(token, new Object[] { clientId, expiry });
		answer.put("sessionToken", token);
		answer.put("expiryDate", expiry / 1000L);
	}

	private void authorized(String method, String part, String clientId, Map<String, String> params, JSONObject answer)
			throws JSONException {
		Map<String, String> client = clients.get(clientId);
		if (method.equals("getConfig")) {
			JSONObject shop = catalogue.getJSONObject(part);
			answer.put("main", shop.getJSONObject("main"));
			answer.put("productList", productList(shop));
			if (part.equals("shop")) {
				answer.put("footer", catalogue.getJSONArray("footer"));
				answer.put("links", catalogue.getJSONArray("links"));
				answer.put("market", market(catalogue.getJSONObject("market")));
			}
		} else if (method.equals("getDownload")) {
			JSONObject item = findDownload(params.getOrDefault("download_url", ""));
			if (item == null) {
				answer.put("errorCode", ERROR_ITEM_NOT_FOUND);
			} else {
				answer.put("item", item);
			}
		} else if (method.equals("setDeviceToken")) {
			client.put("device_token", params.getOrDefault("device_token", ""));
		} else if (method.equals("verifyMsisdn")) {
			String pin = client.get("pin");
			if (pin != null && pin.equals(params.get("verification_code"))) {
				client.remove("pin");
				newSession(clientId, answer);
			} else {
				answer.put("errorCode", ERROR_PIN_INVALID);
			}
		} else {
			answer.put("errorCode", ERROR_METHOD_UNKNOWN);
		}
	}

	private static JSONArray productList(JSONObject shop) throws JSONException {
		JSONArray groups = shop.getJSONArray("groups");
		JSONArray list = new JSONArray();
		for (int i = 0; i < groups.length(); i++) {
			JSONObject group = groups.getJSONObject(i);
			JSONObject entry = new JSONObject();
			for (String key : new String[] { "path", "search_path", "path_next", "title", "class_id", "subtype_id", "product_key" }) {
				entry.put(key, group.opt(key));
			}
			JSONArray categories = new JSONArray();
			JSONArray cats = group.getJSONArray("categories");
			for (int j = 0; j < cats.length(); j++) {
				JSONObject category = new JSONObject(cats.getJSONObject(j).toString());
				category.put("path", group.getString("path") + "/" + category.getString("cat_id"));
				categories.put(category);
			}
			entry.put("categories", categories);
			JSONArray items = new JSONArray();
			JSONArray its = group.getJSONArray("items");
			for (int j = 0; j < its.length(); j++) {
				JSONObject it = its.getJSONObject(j);
				items.put(new JSONObject().put("item_id", it.getLong("item_id")).put("interpret", it.get("interpret"))
						.put("identifier", it.getString("identifier")).put("detail", "item/" + it.getLong("item_id"))
						.put("preview", "img/" + it.getString("preview")).put("category_id", it.getString("category_id")));
			}
			entry.put("items", items);
			list.put(entry);
		}
		return list;
	}

	/**
	 * The store login in the form the app's MarketUpdateService reads: delimiter, user, password
	 * and android id as hex, each hex digit behind a filler, read from the end.
	 */
	private static String market(JSONObject market) throws JSONException {
		String plain = ";" + market.getString("user") + ";" + market.getString("password") + ";" + market.getString("androidId");
		StringBuilder hex = new StringBuilder();
		for (byte b : plain.getBytes(StandardCharsets.UTF_8)) {
			hex.append(String.format("%02x", b));
		}
		StringBuilder data = new StringBuilder();
		for (int i = hex.length() - 1; i >= 0; i--) {
			data.append('z').append(hex.charAt(i));
		}
		return data.toString();
	}

	/** The main catalogue's item whose file the url downloads, in getDownload's form. */
	private JSONObject findDownload(String url) throws JSONException {
		String prefix = catalogue.getJSONObject("shop").getJSONObject("main").getString("redirectUrl")
				+ catalogue.getString("downloadPath");
		if (!url.startsWith(prefix)) {
			return null;
		}
		String file = url.substring(prefix.length());
		JSONArray groups = catalogue.getJSONObject("shop").getJSONArray("groups");
		for (int i = 0; i < groups.length(); i++) {
			JSONObject group = groups.getJSONObject(i);
			JSONArray items = group.getJSONArray("items");
			for (int j = 0; j < items.length(); j++) {
				JSONObject it = items.getJSONObject(j);
				if (it.getString("file").equals(file)) {
					return new JSONObject().put("itemId", it.getLong("item_id")).put("detail", "item/" + it.getLong("item_id"))
							.put("detailShare", "item/" + it.getLong("item_id") + "?share=1")
							.put("preview", "img/" + it.getString("preview")).put("classId", group.getInt("class_id"))
							.put("subtypeId", group.getInt("subtype_id")).put("identifier", it.getString("identifier"))
							.put("interpret", it.get("interpret"));
				}
			}
		}
		return null;
	}

	// ---- Site ----

	private void site(HttpExchange exchange, String part, String root) throws IOException {
		try {
			JSONObject shop = catalogue.getJSONObject(part);
			String path = exchange.getRequestURI().getPath().substring(root.length());
			Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
			if (path.startsWith("img/") || path.startsWith(catalogue.getString("downloadPath"))) {
				File file = new File(files, path.substring(path.indexOf('/') + 1));
				if (file.isFile() && file.getParentFile().equals(files)) {
					send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()), null);
					return;
				}
			} else if (catalogue.getJSONObject("pages").has(path) && part.equals("shop")) {
				page(exchange, catalogue.getJSONObject("pages").getString(path), "", null, null, shop);
				return;
			} else {
				JSONObject main = shop.getJSONObject("main");
				JSONArray groups = shop.getJSONArray("groups");
				for (int i = 0; i < groups.length(); i++) {
					JSONObject group = groups.getJSONObject(i);
					JSONArray cats = group.getJSONArray("categories");
					String searchPath = group.optString("search_path", main.getString("searchPath"));
					if (path.equals(searchPath) || path.equals(main.getString("searchPath"))) {
						String q = query.getOrDefault(main.getString("searchParam"), "").toLowerCase(Locale.ROOT);
						page(exchange, "Search: " + q, items(shop, null, null, q), null, null, shop);
						return;
					}
					if (path.equals(group.getString("path")) || path.equals(group.optString("path_next", null))) {
						page(exchange, group.getString("title"), items(shop, group, null, null), mainCategory(cats),
								group.getString("product_key"), shop);
						return;
					}
					for (int j = 0; j < cats.length(); j++) {
						String catId = cats.getJSONObject(j).getString("cat_id");
						if (path.equals(group.getString("path") + "/" + catId)) {
							page(exchange, cats.getJSONObject(j).getString("name"), items(shop, group, catId, null), catId,
									group.getString("product_key"), shop);
							return;
						}
					}
					JSONArray its = group.getJSONArray("items");
					for (int j = 0; j < its.length(); j++) {
						JSONObject it = its.getJSONObject(j);
						if (path.equals("item/" + it.getLong("item_id"))) {
							String download = catalogue.getJSONObject("shop").getJSONObject("main").getString("redirectUrl")
									+ catalogue.getString("downloadPath") + it.getString("file");
							page(exchange, name(it), "<p><a href=\"" + download + "\">Download</a></p>",
									it.getString("category_id"), group.getString("product_key"), shop);
							return;
						}
					}
				}
			}
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private void page(HttpExchange exchange, String title, String body, String catId, String productKey, JSONObject shop)
			throws IOException, JSONException {
		Object[] session = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst(shop.getJSONObject("headers").getString("session"))));
		String greeting = session != null && (Long) session[1] > System.currentTimeMillis() ? "<p>signed in</p>" : "";
		String html = "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + greeting + body + "</body></html>";
		Map<String, String> headers = new HashMap<String, String>();
		if (catId != null) {
			headers.put(shop.getJSONObject("headers").getString("cid"), catId);
			headers.put(shop.getJSONObject("headers").getString("productKey"), productKey);
		}
		send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), headers);
	}

	/** A list of links to the detail pages of a group's (or category's) items, or of the search hits. */
	private static String items(JSONObject shop, JSONObject onlyGroup, String catId, String query) throws JSONException {
		StringBuilder list = new StringBuilder("<ul>");
		JSONArray groups = shop.getJSONArray("groups");
		for (int i = 0; i < groups.length(); i++) {
			JSONObject group = groups.getJSONObject(i);
			if (onlyGroup != null && onlyGroup != group) {
				continue;
			}
			JSONArray its = group.getJSONArray("items");
			for (int j = 0; j < its.length(); j++) {
				JSONObject it = its.getJSONObject(j);
				boolean hit = (catId == null || catId.equals(it.getString("category_id")))
						&& (query == null || name(it).toLowerCase(Locale.ROOT).contains(query));
				if (hit) {
					list.append("<li><a href=\"item/").append(it.getLong("item_id")).append("\">").append(name(it)).append("</a></li>");
				}
			}
		}
		return list.append("</ul>").toString();
	}

	private static String name(JSONObject item) {
		return item.isNull("interpret") ? item.optString("identifier")
				: item.optString("interpret") + " - " + item.optString("identifier");
	}

	private static String mainCategory(JSONArray cats) throws JSONException {
		for (int j = 0; j < cats.length(); j++) {
			if (cats.getJSONObject(j).getInt("main_category") == 1) {
				return cats.getJSONObject(j).getString("cat_id");
			}
		}
		return null;
	}

	private static String contentType(String name) {
		if (name.endsWith(".png")) {
			return "image/png";
		} else if (name.endsWith(".wav")) {
			return "audio/x-wav";
		} else if (name.endsWith(".apk")) {
			return "application/vnd.android.package-archive";
		}
		return "application/octet-stream";
	}

	// ---- HTTP ----

	/** Form or query pairs; the first value of a repeated name counts. */
	private static Map<String, String> parseForm(String form) {
		Map<String, String> params = new HashMap<String, String>();
		if (form != null) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body, Map<String, String> headers)
			throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				exchange.getResponseHeaders().set(header.getKey(), header.getValue());
			}
		}
		exchange.sendResponseHeaders(status, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		start(port, new File(args.length > 1 ? args[1] : CATALOGUE));
		System.out.println("content backend replacement on http://localhost:" + port + "/");
	}
}
