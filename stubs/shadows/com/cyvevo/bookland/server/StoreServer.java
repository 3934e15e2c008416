package com.cyvevo.bookland.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stands for the online book store's REST API (CommunicationManager, "/api/store-api/v1/json/{lang}"):
 * a small server on loopback serving the catalogue in stubs/data/store (catalog.json, one text file
 * per book, one cover picture), with accounts, tokens, balances, purchases and rents kept while it
 * runs. Card top-ups always answer "not_paid"; only setBalance, called by a test, gives money.
 */
public class StoreServer {

	private static final String API = "/api/store-api/v1/json/";
	private static final long TOKEN_SECONDS = 3600;

	private final File dataDir;
	private final JsonObject catalog;
	private final Map<String, JsonObject> items = new LinkedHashMap<String, JsonObject>();
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Account> tokens = new HashMap<String, Account>();
	private HttpServer server;
	private final Map<String, String[]> last = new HashMap<String, String[]>(); // API path -> {raw query, body}

	private static class Account {
		String email;
		String password;
		String userId;
		double balance;
		String recoveryCode;
		final Map<String, String[]> owned = new LinkedHashMap<String, String[]>(); // id -> {type, date, expire}
	}

	public StoreServer(File dataDir) throws IOException {
		this.dataDir = dataDir;
		catalog = JsonParser.parseString(read("catalog.json")).getAsJsonObject();
		for (JsonElement e : catalog.getAsJsonArray("items")) {
			items.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
		}
	}

	public StoreServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** Scheme, host and port of the server, e.g. "http://127.0.0.1:40123". */
	public String host() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The test's own top-up: sets the balance of a signed-up account. */
	public synchronized void setBalance(String email, double amount) {
		accounts.get(email).balance = amount;
	}

	public synchronized double getBalance(String email) {
		return accounts.get(email).balance;
	}

	/** Ids of the items the account bought or rented. */
	public synchronized java.util.Set<String> owned(String email) {
		return new java.util.HashSet<String>(accounts.get(email).owned.keySet());
	}

	/** The test's own wait for a rent's end: the account's rent of the item ends now. */
	public synchronized void endRent(String email, String id) {
		accounts.get(email).owned.get(id)[2] = date(System.currentTimeMillis() - 1000);
	}

	/** The raw query and body of the last request to the API path (e.g. "/auth"), or null. */
	public synchronized String[] lastRequest(String path) {
		return last.get(path);
	}

	/** The code a password recovery sent to the user's mail. */
	public synchronized String recoveryCode(String email) {
		return accounts.get(email).recoveryCode;
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			String body = "POST".equals(ex.getRequestMethod()) ? new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8) : "";
			q.putAll(params(body));
			if (path.startsWith("/covers/")) {
				send(ex, 200, "image/png", Files.readAllBytes(new File(dataDir, "cover.png").toPath()), null);
				return;
			}
			if (!path.startsWith(API)) {
				status(ex, 404, "not_found", "Unknown path");
				return;
			}
			path = path.substring(API.length());
			path = path.substring(path.indexOf('/'));
			last.put(path, new String[] { ex.getRequestURI().getRawQuery(), body });
			Account user = tokens.get(q.get("access_token"));
			route(ex, ex.getRequestMethod(), path, q, user);
		} catch (RuntimeException e) {
			status(ex, 500, "error", String.valueOf(e));
		}
	}

	private void route(HttpExchange ex, String method, String path, Map<String, String> q, Account user) throws IOException {
		if (path.equals("/startpage")) {
			JsonObject o = new JsonObject();
			if (user != null) {
				o.addProperty("username", user.email);
				o.add("balance", money(user.balance));
			}
			o.add("content_languages", catalog.get("languages"));
			o.add("categories", catalog.get("categories"));
			JsonArray lists = new JsonArray();
			for (JsonElement l : catalog.getAsJsonArray("lists")) {
				lists.add(bookList(l.getAsJsonObject(), q, user));
			}
			o.add("lists", lists);
			o.addProperty("terms_url", host() + "/terms");
			o.addProperty("privacy_policy_url", host() + "/privacy");
			json(ex, 200, o);
		} else if (path.startsWith("/lists/")) {
			for (JsonElement l : catalog.getAsJsonArray("lists")) {
				if (l.getAsJsonObject().get("path").getAsString().equals(path)) {
					json(ex, 200, bookList(l.getAsJsonObject(), q, user));
					return;
				}
			}
			status(ex, 404, "not_found", "List not found");
		} else if (path.equals("/categories")) {
			JsonObject o = new JsonObject();
			o.add("categories", catalog.get("categories"));
			json(ex, 200, o);
		} else if (path.startsWith("/books")) {
			JsonObject cat = findCategory(catalog.getAsJsonArray("categories"), path);
			if (cat == null) {
				status(ex, 404, "not_found", "Category not found");
				return;
			}
			List<JsonObject> found = new ArrayList<JsonObject>();
			for (JsonObject item : items.values()) {
				if (item.get("category").getAsString().startsWith(path)) {
					found.add(item);
				}
			}
			final int dir = "desc".equals(q.get("sortDirection")) ? -1 : 1;
			found.sort((a, b) -> dir * Double.compare(a.get("price").getAsDouble(), b.get("price").getAsDouble()));
			JsonObject o = cat.deepCopy();
			o.add("items", page(found, q, user));
			json(ex, 200, o);
		} else if (path.equals("/search")) {
			String query = q.containsKey("query") ? q.get("query").toLowerCase(Locale.ROOT) : "";
			List<JsonObject> found = new ArrayList<JsonObject>();
			for (JsonObject item : items.values()) {
				String text = (item.get("title").getAsString() + " " + item.get("author").getAsString()).toLowerCase(Locale.ROOT);
				if (query.length() > 0 && text.contains(query)) {
					found.add(item);
				}
			}
			JsonObject o = new JsonObject();
			o.addProperty("label", q.get("query"));
			o.add("items", page(found, q, user));
			json(ex, 200, o);
		} else if (path.startsWith("/items/")) {
			JsonObject item = items.get(path.substring("/items/".length()));
			if (item == null) {
				status(ex, 404, "not_found", "Item not found");
			} else {
				json(ex, 200, item(item, user));
			}
		} else if (path.equals("/purchase") || path.equals("/rent")) {
			if (!authorized(ex, user, method, "POST")) {
				return;
			}
			JsonObject item = items.get(q.get("item"));
			if (item == null || (path.equals("/rent") && !item.has("rent"))) {
				status(ex, 404, "not_found", "Item not found");
				return;
			}
			boolean rent = path.equals("/rent");
			double price = item.get(rent ? "rent" : "price").getAsDouble();
			if (user.balance < price) {
				status(ex, 403, "error", "Insufficient funds");
				return;
			}
			user.balance = Math.round((user.balance - price) * 100) / 100.0;
			long now = System.currentTimeMillis();
			String expire = rent ? date(now + item.get("rent_days").getAsLong() * 24 * 3600 * 1000) : null;
			user.owned.put(item.get("id").getAsString(), new String[] { rent ? "rent" : "purchase", date(now), expire });
			json(ex, 201, item(item, user));
		} else if (path.equals("/account/purchased-items")) {
			if (!authorized(ex, user, method, "GET")) {
				return;
			}
			String type = q.get("type");
			List<JsonObject> found = new ArrayList<JsonObject>();
			for (Map.Entry<String, String[]> e : user.owned.entrySet()) {
				boolean rent = "rent".equals(e.getValue()[0]);
				boolean expired = expired(e.getValue());
				if ("owned".equals(type) || type == null
						|| ("purchased".equals(type) && !rent)
						|| ("rented".equals(type) && rent && !expired)
						|| ("expired".equals(type) && expired)) {
					found.add(items.get(e.getKey()));
				}
			}
			JsonObject o = new JsonObject();
			o.addProperty("label", type);
			o.add("items", page(found, q, user));
			json(ex, 200, o);
		} else if (path.equals("/account")) {
			if (!authorized(ex, user, method, "GET")) {
				return;
			}
			JsonObject o = new JsonObject();
			o.addProperty("username", user.email);
			o.add("balance", money(user.balance));
			json(ex, 200, o);
		} else if (path.equals("/auth")) {
			Account a = accounts.get(q.get("user"));
			if (a == null) {
				status(ex, 404, "error", "User " + q.get("user") + " not found");
			} else if (!a.password.equals(q.get("password"))) {
				status(ex, 403, "error", "Wrong password");
			} else {
				json(ex, 200, token(a));
			}
		} else if (path.equals("/register")) {
			String email = q.get("email");
			if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
				status(ex, 400, "error", "Email " + email + " has invalid format");
			} else if (accounts.containsKey(email)) {
				status(ex, 409, "error", "User with email " + email + " already exists");
			} else {
				Account a = new Account();
				a.email = email;
				a.password = UUID.randomUUID().toString().substring(0, 8);
				a.userId = String.valueOf(1000 + accounts.size());
				accounts.put(email, a);
				JsonObject o = token(a);
				o.addProperty("password", a.password);
				json(ex, 200, o);
			}
		} else if (path.startsWith("/recover-password")) {
			Account a = accounts.get(q.get("email"));
			if (q.get("email") == null || !q.get("email").contains("@")) {
				status(ex, 400, "error", "Incorrect email");
			} else if (a == null) {
				status(ex, 403, "error", "Unknown email");
			} else if (path.equals("/recover-password")) {
				a.recoveryCode = String.valueOf(100000 + (int) (Math.random() * 900000));
				json(ex, 200, new JsonObject());
			} else if (a.recoveryCode == null || !a.recoveryCode.equals(q.get("token"))) {
				status(ex, 403, "error", "Incorrect code");
			} else if (path.equals("/recover-password/check-token")) {
				json(ex, 200, new JsonObject());
			} else {
				a.password = q.get("password");
				a.recoveryCode = null;
				json(ex, 200, token(a));
			}
		} else if (path.equals("/drmauth")) {
			if (!authorized(ex, user, method, "POST")) {
				return;
			}
			JsonObject o = new JsonObject();
			o.addProperty("dev_priv_key", UUID.randomUUID().toString());
			o.addProperty("serv_pub_key", UUID.randomUUID().toString());
			o.addProperty("xor_dev_priv_key_pass", UUID.randomUUID().toString());
			o.addProperty("user_id", user.userId);
			json(ex, 200, o);
		} else if (path.startsWith("/account/payment/cards")) {
			if (!authorized(ex, user, method, method)) {
				return;
			}
			if ("DELETE".equals(method)) {
				status(ex, 200, "error", "Card not found");
			} else {
				JsonObject o = new JsonObject();
				o.add("cards", new JsonArray());
				json(ex, 200, o);
			}
		} else if (path.equals("/account/payment/currencies")) {
			if (!authorized(ex, user, method, "GET")) {
				return;
			}
			JsonObject cur = new JsonObject();
			cur.addProperty("id", catalog.get("currency").getAsString());
			cur.addProperty("exchangeRate", 1.0);
			JsonObject o = new JsonObject();
			JsonArray list = new JsonArray();
			list.add(cur);
			o.add("currencies", list);
			o.add("userCurrency", cur);
			o.addProperty("fallbackCurrency", catalog.get("currency").getAsString());
			json(ex, 200, o);
		} else if (path.equals("/account/payment/orders")) {
			if (!authorized(ex, user, method, "POST")) {
				return;
			}
			JsonObject o = new JsonObject();
			o.addProperty("status", "not_paid");
			o.addProperty("error_code", 1);
			o.addProperty("status_text", "Payment declined");
			json(ex, 200, o);
		} else if (path.startsWith("/files/") || path.startsWith("/samples/")) {
			boolean sample = path.startsWith("/samples/");
			JsonObject item = items.get(path.substring(path.lastIndexOf('/') + 1));
			if (item == null) {
				status(ex, 404, "not_found", "File not found");
			} else if (!sample && item.get("price").getAsDouble() > 0 && owned(user, item.get("id").getAsString()) == null) {
				status(ex, 403, "error", "Item is not acquired");
			} else {
				String name = item.get("file").getAsString();
				byte[] body = Files.readAllBytes(new File(dataDir, name).toPath());
				if (sample) {
					name = "sample-" + name;
					body = java.util.Arrays.copyOf(body, Math.min(body.length, 60));
				}
				send(ex, 200, "text/plain", body, name);
			}
		} else {
			status(ex, 404, "not_found", "Unknown path");
		}
	}

	private boolean authorized(HttpExchange ex, Account user, String method, String expected) throws IOException {
		if (!method.equals(expected)) {
			status(ex, 405, "error", "Method not allowed");
			return false;
		}
		if (user == null) {
			status(ex, 401, "error", "Invalid access token");
			return false;
		}
		return true;
	}

	/** What the user holds of the item: a purchase or a rent not yet over; null for none. */
	private static String[] owned(Account user, String id) {
		String[] owned = user == null ? null : user.owned.get(id);
		return owned == null || expired(owned) ? null : owned;
	}

	private static boolean expired(String[] owned) {
		return "rent".equals(owned[0]) && parse(owned[2]) < System.currentTimeMillis();
	}

	private JsonObject token(Account a) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, a);
		JsonObject o = new JsonObject();
		o.addProperty("access_token", token);
		o.addProperty("expires_in", TOKEN_SECONDS);
		o.addProperty("user_id", a.userId);
		return o;
	}

	private JsonObject bookList(JsonObject list, Map<String, String> q, Account user) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonElement id : list.getAsJsonArray("items")) {
			found.add(items.get(id.getAsString()));
		}
		JsonObject o = new JsonObject();
		o.add("label", list.get("label"));
		o.add("path", list.get("path"));
		o.add("items", page(found, q, user));
		return o;
	}

	private JsonObject page(List<JsonObject> found, Map<String, String> q, Account user) {
		int offset = q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 0;
		int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 50;
		JsonArray arr = new JsonArray();
		for (int i = offset; i < Math.min(found.size(), offset + limit); i++) {
			arr.add(itemShort(found.get(i), user));
		}
		JsonObject o = new JsonObject();
		o.add("items", arr);
		o.addProperty("limit", limit);
		o.addProperty("offset", offset);
		o.addProperty("sort", q.containsKey("sort") ? q.get("sort") : "price");
		o.addProperty("total_count", found.size());
		return o;
	}

	private JsonObject itemShort(JsonObject item, Account user) {
		String id = item.get("id").getAsString();
		String[] owned = owned(user, id);
		boolean free = item.get("price").getAsDouble() == 0;
		JsonObject o = new JsonObject();
		o.addProperty("id", id);
		o.add("title", item.get("title"));
		o.add("publisher", item.get("publisher"));
		o.add("price", money(item.get("price").getAsDouble()));
		if (item.has("rent")) {
			JsonObject r = new JsonObject();
			r.add("price", item.get("rent"));
			r.add("currency", catalog.get("currency"));
			r.add("duration", item.get("rent_days"));
			o.add("renting", r);
		}
		JsonArray contributors = new JsonArray();
		JsonObject c = new JsonObject();
		c.add("name", item.get("author"));
		c.addProperty("role", "Author");
		c.addProperty("role_onix", "A01");
		contributors.add(c);
		o.add("contributors", contributors);
		JsonObject f = new JsonObject();
		f.addProperty("id", Long.parseLong(id));
		f.addProperty("size", new File(dataDir, item.get("file").getAsString()).length());
		f.add("filename", item.get("file"));
		f.addProperty("caption", "TXT");
		JsonObject format = new JsonObject();
		format.addProperty("id", "txt");
		format.addProperty("name", "TXT");
		format.addProperty("short_name", "txt");
		f.add("format", format);
		String url = host() + API + "tur/files/" + id;
		if (owned != null || free) {
			f.addProperty("url", url);
		}
		if (free) {
			f.addProperty("direct_download_url", url);
		}
		JsonArray files = new JsonArray();
		files.add(f);
		o.add("files", files);
		o.addProperty("picture_list", host() + "/covers/" + id + ".png");
		JsonObject size = new JsonObject();
		size.addProperty("width", 60);
		size.addProperty("height", 90);
		o.add("picture_list_size", size);
		boolean rented = owned != null && "rent".equals(owned[0]);
		o.addProperty("acquired", owned != null && !rented);
		o.addProperty("rented", rented);
		if (owned != null) {
			o.addProperty(rented ? "rent_date" : "acquiring_date", owned[1]);
			o.addProperty("acquiring_type", owned[0]);
			if (rented) {
				o.addProperty("access_expire_date", owned[2]);
			}
		}
		return o;
	}

	private JsonObject item(JsonObject item, Account user) {
		JsonObject o = itemShort(item, user);
		JsonArray langs = new JsonArray();
		langs.add(catalog.getAsJsonArray("languages").get(0));
		o.add("languages", langs);
		o.addProperty("rentable", item.has("rent"));
		o.addProperty("sellable", true);
		o.add("description", item.get("description"));
		o.addProperty("picture_details", host() + "/covers/" + item.get("id").getAsString() + "-big.png");
		o.addProperty("sample", host() + API + "tur/samples/" + item.get("id").getAsString());
		o.add("publication_year", item.get("year"));
		o.add("number_of_pages", item.get("pages"));
		o.addProperty("cyvevo_drm", false);
		JsonArray cats = new JsonArray();
		JsonObject cat = findCategory(catalog.getAsJsonArray("categories"), item.get("category").getAsString());
		JsonObject catShort = new JsonObject();
		catShort.add("name", cat.get("name"));
		catShort.add("path", cat.get("path"));
		cats.add(catShort);
		o.add("categories", cats);
		return o;
	}

	private JsonObject findCategory(JsonArray cats, String path) {
		if (cats == null) {
			return null;
		}
		for (JsonElement e : cats) {
			JsonObject c = e.getAsJsonObject();
			if (c.get("path").getAsString().equals(path)) {
				return c;
			}
			JsonObject sub = findCategory(c.getAsJsonArray("subcategories"), path);
			if (sub != null) {
				return sub;
			}
		}
		return null;
	}

	private JsonObject money(double amount) {
		JsonObject m = new JsonObject();
		m.addProperty("amount", amount);
		m.add("currency", catalog.get("currency"));
		return m;
	}

	private static SimpleDateFormat format() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'", Locale.ROOT); // the API's form, in UTC
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	private static String date(long millis) {
		return format().format(new Date(millis));
	}

	private static long parse(String date) {
		try {
			return format().parse(date).getTime();
		} catch (java.text.ParseException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> params(String query) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (query == null || query.isEmpty()) {
			return map;
		}
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return map;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		return in.readAllBytes();
	}

	private void status(HttpExchange ex, int code, String status, String description) throws IOException {
		JsonObject o = new JsonObject();
		o.addProperty("status", status);
		o.addProperty("status_description", description);
		o.addProperty("status_text", description);
		json(ex, code, o);
	}

	private void json(HttpExchange ex, int code, JsonObject o) throws IOException {
		send(ex, code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8), null);
	}

	private void send(HttpExchange ex, int code, String type, byte[] body, String fileName) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (fileName != null) {
			ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + fileName);
		}
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
