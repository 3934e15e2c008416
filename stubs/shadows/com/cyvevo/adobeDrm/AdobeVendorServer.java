package com.cyvevo.adobeDrm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stands for Adobe's activation service information (adeactivate.adobe.com) on loopback: answers
 * /adept/AuthenticationServiceInfo with the sign-in methods (vendors) of
 * stubs/data/adrm/AuthenticationServiceInfo.xml. The app reaches it when its setting
 * pref.adrm.vendorsHost names this server's host:port.
 */
public class AdobeVendorServer {
	private final HttpServer mServer;
	private final File mInfo;

	public AdobeVendorServer(File info) throws IOException {
		mInfo = info;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/adept/AuthenticationServiceInfo", this::handle);
		mServer.start();
	}

	public static AdobeVendorServer start() throws IOException {
		return new AdobeVendorServer(new File("stubs/data/adrm/AuthenticationServiceInfo.xml"));
	}

	/** host:port, the value of the app's pref.adrm.vendorsHost setting that points at this server. */
	public String host() {
		return "127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] body = Files.readAllBytes(mInfo.toPath());
		ex.getResponseHeaders().set("Content-Type", "application/xml");
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
		ex.close();
	}
}
