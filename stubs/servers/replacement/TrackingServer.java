package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the user's own tracking/pursuit web server (the URLs set in internet/Act_Tracking
 * and internet/Act_Pursuit), on 127.0.0.1. Tracking: GET or POST <base>/track?x=lon&y=lat&z=alt&...&id=ID
 * keeps the last fix of that id. Pursuit: GET <base>/pursuit?id=ID answers "lon lat alt" of that id
 * (empty when none arrived), so one device's tracking feeds another's pursuit.
 */
public class TrackingServer {
	/** The last fix per id, as "lon lat alt". */
	public static final Map<String, String> Last = new ConcurrentHashMap<String, String>();
	static HttpServer server;

	/** Starts the server; returns its base URL. */
	public static String Start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track", x -> {
			Map<String, String> q = Query(x);
			if (q.containsKey("id")) Last.put(q.get("id"), q.get("x") + " " + q.get("y") + " " + q.get("z"));
			Reply(x, "OK");
		});
		server.createContext("/pursuit", x -> Reply(x, Last.getOrDefault(Query(x).get("id"), "")));
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public static void Stop() {
		server.stop(0);
		Last.clear();
	}

	static Map<String, String> Query(HttpExchange x) {
		Map<String, String> m = new HashMap<String, String>();
		String q = x.getRequestURI().getRawQuery();
		if (q != null)
			for (String kv : q.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	static void Reply(HttpExchange x, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		x.getRequestBody().readAllBytes();
		x.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(b);
		}
	}
}
