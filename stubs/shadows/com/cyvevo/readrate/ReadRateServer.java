/*
 * Runs an HTTP server on a system-chosen loopback port and routes each request by path in
 * handle(). A client first gets the /login address from /api/auth, then posts an e-mail and
 * password there and is redirected with a new access token. That token is held in memory with its
 * user and unlocks the network list, network linking and quote posting. getQuotes() returns a copy
 * of the posted quotes.
 */
package com.cyvevo.readrate;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands for the ReadRate service (readrate.com) on loopback: its sign-in pages, book lookup,
 * social network list and quote posting, as the app's com.cyvevo.readrate requests call them.
 * Books, networks and users come from stubs/data/readrate; posted quotes are kept in memory.
 */
public class ReadRateServer {

	/** One posted quote, as the server keeps it. */
	public static class Quote {
		public String bookId, user, quote, comment, socialNetworks;
	}

	private final HttpServer mServer;
	private final String mHost;
	private final JsonArray mBooks, mNetworks, mUsers;
	private final Map<String, JsonObject> mTokens = Collections.synchronizedMap(new HashMap<String, JsonObject>());
	private final List<Quote> mQuotes = Collections.synchronizedList(new ArrayList<Quote>());

	public ReadRateServer(File dataDir) throws IOException {
		mBooks = load(new File(dataDir, "books.json"));
		mNetworks = load(new File(dataDir, "social_networks.json"));
		mUsers = load(new File(dataDir, "users.json"));
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mHost = "http://127.0.0.1:" + mServer.getAddress().getPort();
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/** The server with the data in stubs/data/readrate. */
	public static ReadRateServer start() throws IOException {
		return new ReadRateServer(new File("stubs/data/readrate"));
	}

	public String getHost() {
		return mHost;
	}

	public List<Quote> getQuotes() {
		synchronized (mQuotes) {
			return new ArrayList<Quote>(mQuotes);
		}
	}

	public void stop() {
		mServer.stop(0);
	}

	private static JsonArray load(File file) throws IOException {
		try (Reader r = new FileReader(file)) {
			return new Gson().fromJson(r, JsonArray.class);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = params(ex);
			String path = ex.getRequestURI().getPath();
			boolean post = "POST".equals(ex.getRequestMethod());
			if ("/api/auth".equals(path)) {
				json(ex, 200, obj("url", mHost + "/login"));
			} else if ("/login".equals(path) && post) {
				login(ex, p);
			} else if ("/login".equals(path)) {
				html(ex, 200, loginPage(null));
			} else if ("/login/done".equals(path)) {
				html(ex, 200, "<p>Signed in to ReadRate.</p>");
			} else if ("/logout".equals(path)) {
				mTokens.remove(p.get("access_token"));
				html(ex, 200, "<p>Signed out.</p>");
			} else if ("/api/book_id".equals(path)) {
				JsonObject book = findBook(p);
				if (book == null) {
					json(ex, 404, obj("error", "book not found"));
				} else {
					String id = book.get("id").getAsString();
					JsonObject o = obj("id", id);
					o.addProperty("url", mHost + "/books/" + id);
					json(ex, 200, o);
				}
			} else if (path.startsWith("/books/")) {
				JsonObject book = bookById(path.substring("/books/".length()));
				if (book == null)
					html(ex, 404, "<p>No such book.</p>");
				else
					html(ex, 200, "<h1>" + book.get("title").getAsString() + "</h1><p>"
							+ book.get("authors").getAsString() + "</p>");
			} else if ("/api/social_networks".equals(path)) {
				JsonObject user = mTokens.get(p.get("access_token"));
				if (user == null)
					json(ex, 403, obj("error", "not signed in"));
				else
					json(ex, 200, socialNetworks(user, p.get("access_token")));
			} else if (path.startsWith("/socnet/")) {
				linkNetwork(ex, path.substring("/socnet/".length()), p);
			} else if ("/api/quote".equals(path) && post) {
				postQuote(ex, p);
			} else if ("/".equals(path)) {
				html(ex, 200, "<h1>ReadRate</h1>");
			} else {
				html(ex, 404, "<p>Not found.</p>");
			}
		} finally {
			ex.close();
		}
	}

	/**
	 * A failed sign-in answers 200 with the form and an error line. A success answers 302 with no
	 * body, pointing to /login/done with the new token.
	 */
	private void login(HttpExchange ex, Map<String, String> p) throws IOException {
		for (JsonElement e : mUsers) {
			JsonObject u = e.getAsJsonObject();
			if (u.get("email").getAsString().equalsIgnoreCase(String.valueOf(p.get("email")))
					&& u.get("password").getAsString().equals(p.get("password"))) {
				String token = UUID.randomUUID().toString().replace("-", "");
				mTokens.put(token, u);
				ex.getResponseHeaders().add("Location", mHost + "/login/done?api_login_status=ok&access_token=" + token);
				ex.sendResponseHeaders(302, -1);
				return;
			}
		}
		html(ex, 200, loginPage("Wrong e-mail or password."));
	}

	private static String loginPage(String error) {
		return "<h1>Sign in to ReadRate</h1>" + (error == null ? "" : "<p class=\"error\">" + error + "</p>")
				+ "<form method=\"post\" action=\"/login\"><input name=\"email\"/><input name=\"password\" type=\"password\"/>"
				+ "<input type=\"submit\"/></form>";
	}

	/** ISBN first, then the title, then the file name without its extension, ignoring case. */
	private JsonObject findBook(Map<String, String> p) {
		String isbn = p.get("isbn"), title = p.get("title"), file = p.get("file");
		for (JsonElement e : mBooks) {
			JsonObject b = e.getAsJsonObject();
			if (isbn != null && !isbn.isEmpty() && isbn.replace("-", "").equals(b.get("isbn").getAsString()))
				return b;
		}
		for (JsonElement e : mBooks) {
			JsonObject b = e.getAsJsonObject();
			if (title != null && title.trim().equalsIgnoreCase(b.get("title").getAsString()))
				return b;
		}
		// The file name drops its extension and underscores become spaces, so "My_Book.fb2" is
		// compared as "My Book", ignoring case.
		if (file != null && file.lastIndexOf('.') > 0)
			file = file.substring(0, file.lastIndexOf('.'));
		for (JsonElement e : mBooks) {
			JsonObject b = e.getAsJsonObject();
			if (file != null && file.replace('_', ' ').trim().equalsIgnoreCase(b.get("title").getAsString()))
				return b;
		}
		return null;
	}

	private JsonObject bookById(String id) {
		for (JsonElement e : mBooks)
			if (e.getAsJsonObject().get("id").getAsString().equals(id))
				return e.getAsJsonObject();
		return null;
	}

	/** Every network, active when the user linked it; unlinked ones also under auth_needed. */
	private JsonObject socialNetworks(JsonObject user, String token) throws IOException {
		JsonArray linked = user.getAsJsonArray("linked");
		JsonArray all = new JsonArray(), authNeeded = new JsonArray();
		for (JsonElement e : mNetworks) {
			JsonObject n = e.getAsJsonObject().deepCopy();
			String id = n.get("id").getAsString();
			boolean active = linked.contains(n.get("id"));
			n.addProperty("active", active);
			n.addProperty("icon_active", mHost + "/icons/" + id + "_active.png");
			n.addProperty("icon_inactive", mHost + "/icons/" + id + ".png");
			all.add(n);
			if (!active) {
				JsonObject a = obj("id", id);
				a.addProperty("url", mHost + "/socnet/" + id + "?access_token=" + URLEncoder.encode(token, "UTF-8"));
				authNeeded.add(a);
			}
		}
		JsonObject o = new JsonObject();
		o.add("social_networks", all);
		o.add("auth_needed", authNeeded);
		return o;
	}

	/** The network's sign-in page: opening it links the network and ends on api_login_status=ok. */
	private void linkNetwork(HttpExchange ex, String id, Map<String, String> p) throws IOException {
		JsonObject user = mTokens.get(p.get("access_token"));
		if (user == null) {
			html(ex, 403, "<p>Sign in to ReadRate first.</p>");
			return;
		}
		// This changes the user object shared by mTokens and mUsers, so the link lasts for later
		// tokens of that user until a new server loads the file.
		synchronized (user) {
			JsonArray linked = user.getAsJsonArray("linked");
			if (!linked.contains(new JsonPrimitive(id)))
				linked.add(id);
		}
		ex.getResponseHeaders().add("Location", mHost + "/socnet/done?api_login_status=ok");
		ex.sendResponseHeaders(302, -1);
	}

	private void postQuote(HttpExchange ex, Map<String, String> p) throws IOException {
		JsonObject user = mTokens.get(p.get("access_token"));
		if (user == null) {
			json(ex, 403, obj("error", "not signed in"));
		} else if (bookById(String.valueOf(p.get("book_id"))) == null) {
			json(ex, 404, obj("error", "book not found"));
		} else if (p.get("quote") == null || p.get("quote").trim().isEmpty()) {
			json(ex, 400, obj("error", "empty quote"));
		} else {
			Quote q = new Quote();
			q.bookId = p.get("book_id");
			q.user = user.get("email").getAsString();
			q.quote = p.get("quote");
			q.comment = p.get("comment");
			q.socialNetworks = p.get("social_networks");
			mQuotes.add(q);
			// The id is the quote count after adding, so the first quote gets "1".
			json(ex, 200, obj("id", String.valueOf(mQuotes.size())));
		}
	}

	private static JsonObject obj(String key, String value) {
		JsonObject o = new JsonObject();
		o.addProperty(key, value);
		return o;
	}

	/** Query parameters, then form fields of a POST body. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new LinkedHashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), p);
		if ("POST".equals(ex.getRequestMethod())) {
			InputStream is = ex.getRequestBody();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) > 0)
				bos.write(buf, 0, n);
			parse(bos.toString("UTF-8"), p);
		}
		return p;
	}

	private static void parse(String query, Map<String, String> p) throws IOException {
		if (query == null || query.isEmpty())
			return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			p.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static void json(HttpExchange ex, int code, JsonObject body) throws IOException {
		send(ex, code, "application/json; charset=utf-8", body.toString());
	}

	private static void html(HttpExchange ex, int code, String body) throws IOException {
		send(ex, code, "text/html; charset=utf-8", "<html><body>" + body + "</body></html>");
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
