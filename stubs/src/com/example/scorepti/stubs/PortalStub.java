package com.example.scorepti.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the portal that records out-of-coverage zones, which can't be had here. It serves
 * add_uncover_zone.php and delete_uncover_zone.php over HTTPS on port 443 of this machine
 * (stubs/hosts maps the portal's name here; stubs/portal-key.p12 holds its certificate, which the
 * test JVM trusts through stubs/portal.jks) and keeps the declared zones by device id.
 */
public final class PortalStub {

	/** The declared zones: device id, then the parameters it was declared with. */
	public static final Map<String, Map<String, String>> zones = new ConcurrentHashMap<String, Map<String, String>>();

	private static HttpsServer server;

	public static synchronized void start(String stubsDir) throws Exception {
		if (server != null) {
			return;
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(stubsDir + "/portal-key.p12")) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(factory.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/score_protect/add_uncover_zone.php", exchange -> {
			Map<String, String> zone = query(exchange);
			zones.put(zone.get("mac"), zone);
			answer(exchange, "OK");
		});
		server.createContext("/score_protect/delete_uncover_zone.php", exchange -> {
			answer(exchange, zones.remove(query(exchange).get("mac")) == null ? "UNKNOWN" : "OK");
		});
		server.start();
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static void answer(HttpExchange exchange, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
