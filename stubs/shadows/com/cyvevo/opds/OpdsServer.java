/*
 * Runs an HTTP server on a loopback port the system picks and serves files from one folder.
 * handle() answers each request by its path: a 401 for private/ paths without a matching Basic
 * credential, a search feed, or the file itself.
 */
package com.cyvevo.opds;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands for an OPDS catalog server on loopback. Serves the files of stubs/data/opds (Atom feeds,
 * OpenSearch description, icon, books) and answers /search?q= with a feed of the book entries of
 * those feeds whose title or author contains the terms. Everything under /private/ needs Basic
 * auth by a login:password line of private/users.txt and answers 401 otherwise.
 */
public class OpdsServer {
	private static final Pattern ENTRY = Pattern.compile("<entry>.*?</entry>", Pattern.DOTALL);
	private static final Pattern TITLE_OR_AUTHOR = Pattern.compile("<title>(.*?)</title>|<name>(.*?)</name>");

	private final HttpServer mServer;
	private final File mDir;

	public OpdsServer(File dir) throws IOException {
		mDir = dir;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/** The server with the data in stubs/data/opds. */
	public static OpdsServer start() throws IOException {
		return new OpdsServer(new File("stubs/data/opds"));
	}

	/** Address of a path on this server, e.g. url("root.xml"). */
	public String url(String path) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + path;
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(1);
			if (path.startsWith("private/") && !authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Members\"");
				send(ex, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("search")) {
				String query = ex.getRequestURI().getRawQuery();
				// Only a query whose first parameter is q is read. Any other query searches for
				// the empty string, whose single empty term matches every book entry.
				String terms = query != null && query.startsWith("q=") ? URLDecoder.decode(query.substring(2), "UTF-8") : "";
				send(ex, 200, "application/atom+xml;profile=opds-catalog", search(terms).getBytes(StandardCharsets.UTF_8));
			} else {
				File f = new File(mDir, path);
				if (path.contains("..") || !f.isFile() || f.getName().equals("users.txt"))
					send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				else
					send(ex, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
			}
		} finally {
			ex.close();
		}
	}

	private boolean authorized(String header) throws IOException {
		if (header == null || !header.startsWith("Basic "))
			return false;
		String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		for (String line : Files.readAllLines(new File(mDir, "private/users.txt").toPath()))
			if (line.trim().equals(pair))
				return true;
		return false;
	}

	/** A feed of the book entries (those with an acquisition link) matching every term. */
	private String search(String terms) throws IOException {
		String[] words = terms.toLowerCase(Locale.ROOT).trim().split("\\s+");
		List<String> found = new ArrayList<String>();
		File[] feeds = mDir.listFiles((d, name) -> name.endsWith(".xml"));
		java.util.Arrays.sort(feeds);
		for (File feed : feeds) {
			String xml = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
			Matcher m = ENTRY.matcher(xml);
			while (m.find()) {
				String entry = m.group();
				if (!entry.contains("http://opds-spec.org/acquisition"))
					continue;
				StringBuilder text = new StringBuilder();
				Matcher t = TITLE_OR_AUTHOR.matcher(entry);
				while (t.find())
					text.append(t.group(1) != null ? t.group(1) : t.group(2)).append(' ');
				String haystack = text.toString().toLowerCase(Locale.ROOT);
				boolean all = true;
				for (String w : words)
					all &= haystack.contains(w);
				if (all)
					found.add(entry);
			}
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:dc=\"http://purl.org/dc/terms/\">\n"
				+ "<id>urn:loopback:search</id><title>Search: " + escape(terms) + "</title>\n");
		for (String entry : found)
			sb.append(entry).append('\n');
		return sb.append("</feed>\n").toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String contentType(String name) {
		if (name.equals("opensearch.xml"))
			return "application/opensearchdescription+xml";
		if (name.endsWith(".xml"))
			return "application/atom+xml;profile=opds-catalog";
		if (name.endsWith(".png"))
			return "image/png";
		if (name.endsWith(".html"))
			return "text/html";
		if (name.endsWith(".txt"))
			return "text/plain";
		if (name.endsWith(".zip"))
			return "application/zip";
		return "application/octet-stream";
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
