/*
 * Every reply is built from the query alone: key, language and region are never read, while the
 * real services require a valid key and localise their text.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stands in for the Google Maps web services the app calls (util.GoogleDirections): Directions,
 * Geocoding (forward and reverse), Elevation (all XML) and Street View images, on 127.0.0.1.
 * Same paths and reply shapes, each reply computed from the request: a straight route through
 * origin, waypoints and destination (one step a leg, Google-encoded polyline, haversine distance,
 * a duration from a speed per travel mode, a detour route when alternatives are asked), places
 * from the small list below, an elevation from a rule of its own (never 0), and a plain PNG
 * picture. GET and an empty POST are answered alike.
 */
public class GoogleWebServer {

	/** Formatted address, latitude, longitude. */
	static final Object[][] Places = {
		{ "Athens, Greece", 37.9838, 23.7275 },
		{ "Thessaloniki, Greece", 40.6401, 22.9444 },
		{ "Patras, Greece", 38.2466, 21.7346 },
		{ "Heraklion, Greece", 35.3387, 25.1442 },
		{ "London, UK", 51.5074, -0.1278 },
		{ "Paris, France", 48.8566, 2.3522 },
		{ "Berlin, Germany", 52.52, 13.405 },
		{ "Rome, Italy", 41.9028, 12.4964 },
		{ "New York, NY, USA", 40.7128, -74.006 },
		{ "Athens, GA, USA", 33.9519, -83.3576 },
		{ "Sydney NSW, Australia", -33.8688, 151.2093 },
	};

	public static HttpServer Server = null;

	/** Starts a server on an ephemeral port and returns its base address, e.g. http://127.0.0.1:40123. */
	public static String Start() throws IOException {
		Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		Server.createContext("/maps/api/", GoogleWebServer::Handle);
		Server.start();
		return "http://127.0.0.1:" + Server.getAddress().getPort();
	}

	public static void Stop() {
		if (Server != null) Server.stop(0);
		Server = null;
	}

	static void Handle(HttpExchange ex) throws IOException {
		byte[] body;
		String type = "text/xml; charset=UTF-8";
		int code = 200;
		try {
			Map<String, String> q = Query(ex.getRequestURI().getRawQuery());
			String p = ex.getRequestURI().getPath();
			// Only the XML forms are served; a /json path gets 404 here, though the real
			// Directions, Geocoding and Elevation services also answer in JSON.
			if (p.equals("/maps/api/directions/xml")) body = Directions(q).getBytes("UTF-8");
			else if (p.equals("/maps/api/geocode/xml")) body = Geocode(q).getBytes("UTF-8");
			else if (p.equals("/maps/api/elevation/xml")) body = Elevation(q).getBytes("UTF-8");
			else if (p.equals("/maps/api/streetview")) { body = StreetView(q); type = "image/png"; }
			else { code = 404; body = "Not Found".getBytes("UTF-8"); type = "text/plain"; }
		} catch (Exception e) {
			code = 400;
			body = String.valueOf(e).getBytes("UTF-8");
			type = "text/plain";
		}
		ex.getRequestBody().readAllBytes();
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream o = ex.getResponseBody()) { o.write(body); }
	}

	static Map<String, String> Query(String raw) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		return m;
	}

	// ---- places

	/** "lat,lng" as given, else the first place matching the address; null when neither. */
	static double[] Point(String s) {
		if (s == null) return null;
		String[] ll = s.split(",");
		try {
			if (ll.length == 2) return new double[] { Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim()) };
		} catch (NumberFormatException e) { }
		ArrayList<Object[]> f = Find(s);
		return f.isEmpty() ? null : new double[] { (Double) f.get(0)[1], (Double) f.get(0)[2] };
	}

	/** Places whose address holds every word of the text, case-insensitively. */
	static ArrayList<Object[]> Find(String text) {
		ArrayList<Object[]> r = new ArrayList<Object[]>();
		String[] words = text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
		for (Object[] p : Places) {
			String a = " " + ((String) p[0]).toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ") + " ";
			boolean all = false;
			for (String w : words) {
				if (w.isEmpty()) continue;
				all = a.contains(" " + w + " ");
				if (!all) break;
			}
			if (all) r.add(p);
		}
		return r;
	}

	static Object[] Nearest(double[] pt) {
		Object[] best = null;
		double bd = Double.MAX_VALUE;
		for (Object[] p : Places) {
			double d = Metres(pt, new double[] { (Double) p[1], (Double) p[2] });
			if (d < bd) { bd = d; best = p; }
		}
		return best;
	}

	/** The nearest place when within 20 km, else the coordinates. */
	static String Name(double[] pt) {
		Object[] p = Nearest(pt);
		if (Metres(pt, new double[] { (Double) p[1], (Double) p[2] }) <= 20000) return (String) p[0];
		return String.format(Locale.ROOT, "%.5f,%.5f", pt[0], pt[1]);
	}

	static double Metres(double[] a, double[] b) {
		double f1 = Math.toRadians(a[0]), f2 = Math.toRadians(b[0]);
		double df = f2 - f1, dl = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(df / 2) * Math.sin(df / 2) + Math.cos(f1) * Math.cos(f2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371000.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	// ---- replies

	static String Geocode(Map<String, String> q) {
		ArrayList<Object[]> found = new ArrayList<Object[]>();
		// With neither latlng nor address this stub answers ZERO_RESULTS where the real service
		// gives INVALID_REQUEST, and a latlng always yields the nearest listed place, however far.
		if (q.containsKey("latlng")) {
			double[] pt = Point(q.get("latlng"));
			if (pt != null) found.add(Nearest(pt));
		} else if (q.containsKey("address"))
			found = Find(q.get("address"));
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<GeocodeResponse>\n");
		b.append(" <status>").append(found.isEmpty() ? "ZERO_RESULTS" : "OK").append("</status>\n");
		for (Object[] p : found)
			b.append(" <result>\n  <type>locality</type>\n  <formatted_address>").append(Esc((String) p[0]))
				.append("</formatted_address>\n  <geometry>\n   ").append(Loc("location", (Double) p[1], (Double) p[2]))
				.append("\n   <location_type>APPROXIMATE</location_type>\n  </geometry>\n </result>\n");
		return b.append("</GeocodeResponse>\n").toString();
	}

	/** Never 0: 10 m plus up to 990 m from a smooth rule of the position. */
	static double Height(double[] p) {
		double h = 10 + 990 * Math.abs(Math.sin(Math.toRadians(p[0] * 7)) * Math.cos(Math.toRadians(p[1] * 5)));
		return Math.round(h * 10) / 10.0;
	}

	static String Elevation(Map<String, String> q) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ElevationResponse>\n");
		String l = q.get("locations");
		ArrayList<double[]> pts = new ArrayList<double[]>();
		// Only locations is read, so a path with samples or an enc: polyline, both taken by the
		// real service, ends as INVALID_REQUEST here.
		if (l != null)
			for (String s : l.split("\\|")) pts.add(Point(s));
		b.append(" <status>").append(pts.isEmpty() || pts.contains(null) ? "INVALID_REQUEST" : "OK").append("</status>\n");
		if (!pts.contains(null))
			for (double[] p : pts)
				b.append(" <result>\n  ").append(Loc("location", p[0], p[1])).append("\n  <elevation>")
					.append(String.format(Locale.ROOT, "%.1f", Height(p))).append("</elevation>\n  <resolution>30.0</resolution>\n </result>\n");
		return b.append("</ElevationResponse>\n").toString();
	}

	static String Directions(Map<String, String> q) {
		ArrayList<double[]> pts = new ArrayList<double[]>();
		pts.add(Point(q.get("origin")));
		// Each waypoint is resolved as a place, so the real prefixes optimize:true and via: are
		// not understood and leave the trip unresolved.
		if (q.get("waypoints") != null)
			for (String s : q.get("waypoints").split("\\|"))
				pts.add(Point(s));
		pts.add(Point(q.get("destination")));
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse>\n");
		// An unresolved or missing point gives ZERO_RESULTS here; the real service answers
		// NOT_FOUND or INVALID_REQUEST.
		if (pts.contains(null))
			return b.append(" <status>ZERO_RESULTS</status>\n</DirectionsResponse>\n").toString();
		b.append(" <status>OK</status>\n");
		String mode = q.containsKey("mode") ? q.get("mode").toLowerCase(Locale.ROOT) : "driving";
		Route(b, pts, mode, "Direct");
		if ("true".equals(q.get("alternatives"))) {
			// The same trip with a detour point beside the middle of the first leg.
			double[] a = pts.get(0), c = pts.get(1);
			double[] d = { (a[0] + c[0]) / 2 + (c[1] - a[1]) / 5, (a[1] + c[1]) / 2 - (c[0] - a[0]) / 5 };
			ArrayList<double[]> alt = new ArrayList<double[]>(pts);
			alt.add(1, d);
			Route(b, alt, mode, "Detour");
		}
		return b.append("</DirectionsResponse>\n").toString();
	}

	static void Route(StringBuilder b, ArrayList<double[]> pts, String mode, String summary) {
		// Any other mode gets 50 km/h and is echoed as given, where the real service rejects it.
		double speed = mode.equals("walking") ? 5 : mode.equals("bicycling") ? 15 : mode.equals("transit") ? 30 : 50; // km/h
		b.append(" <route>\n  <summary>").append(summary).append("</summary>\n");
		for (int i = 0; i + 1 < pts.size(); i++) {
			double[] s = pts.get(i), e = pts.get(i + 1);
			long m = Math.round(Metres(s, e));
			long sec = Math.round(m / (speed / 3.6));
			String to = Name(e);
			String html = "Head <b>" + Heading(s, e) + "</b> toward <b>" + to + "</b>";
			// Always minutes and kilometres: 3900 s shows as 65 mins, where the real service
			// writes 1 hour 5 mins and honours units=imperial.
			String both = Value("duration", sec, (sec / 60) + " mins") + Value("distance", m, String.format(Locale.ROOT, "%.1f km", m / 1000.0));
			b.append("  <leg>\n   <step>\n    <travel_mode>").append(mode.toUpperCase(Locale.ROOT)).append("</travel_mode>\n    ")
				.append(Loc("start_location", s[0], s[1])).append("\n    ").append(Loc("end_location", e[0], e[1]))
				.append("\n    <polyline><points>").append(Poly(s, e)).append("</points></polyline>\n")
				.append("    ").append(both).append("\n    <html_instructions>").append(Esc(html)).append("</html_instructions>\n   </step>\n")
				.append("   ").append(both).append("\n   ").append(Loc("start_location", s[0], s[1])).append("\n   ").append(Loc("end_location", e[0], e[1]))
				.append("\n   <start_address>").append(Esc(Name(s))).append("</start_address>\n   <end_address>")
				.append(Esc(to)).append("</end_address>\n  </leg>\n");
		}
		b.append("  <copyrights>Map data: stand-in server</copyrights>\n  <overview_polyline><points>")
			.append(Poly(pts.toArray(new double[0][]))).append("</points></overview_polyline>\n");
		if (mode.equals("walking") || mode.equals("bicycling"))
			b.append("  <warnings>").append(mode).append(" directions are a straight line. Use caution.</warnings>\n");
		b.append(" </route>\n");
	}

	static String Heading(double[] s, double[] e) {
		double dl = Math.toRadians(e[1] - s[1]), f1 = Math.toRadians(s[0]), f2 = Math.toRadians(e[0]);
		double br = Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(f2), Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl)));
		String[] n = { "north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest" };
		return n[(int) Math.round(((br + 360) % 360) / 45) % 8];
	}

	/** Google's encoded polyline: deltas of 1e-5 degrees, zig-zag signed, 5-bit chunks offset by 63. */
	static String Poly(double[]... pts) {
		StringBuilder b = new StringBuilder();
		long plat = 0, plng = 0;
		for (double[] p : pts) {
			long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
			Enc(b, lat - plat);
			Enc(b, lng - plng);
			plat = lat;
			plng = lng;
		}
		return b.toString();
	}

	static void Enc(StringBuilder b, long v) {
		v = v < 0 ? ~(v << 1) : v << 1;
		while (v >= 0x20) {
			b.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		b.append((char) (v + 63));
	}

	static String Loc(String name, double lat, double lng) {
		return String.format(Locale.ROOT, "<%s><lat>%.7f</lat><lng>%.7f</lng></%s>", name, lat, lng, name);
	}

	static String Value(String name, long v, String text) {
		return "<" + name + "><value>" + v + "</value><text>" + text + "</text></" + name + ">";
	}

	static String Esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A plain picture of the asked size (at most 640 a side, as the real service): sky, ground and a road, tinted by heading. */
	static byte[] StreetView(Map<String, String> q) throws IOException {
		// Location, pitch and fov are ignored, so every place gives the same picture, unlike real
		// imagery.
		String[] sz = q.get("size").split("x");
		int w = Math.max(1, Math.min(640, Integer.parseInt(sz[0]))), h = Math.max(1, Math.min(640, Integer.parseInt(sz[1])));
		int heading = q.containsKey("heading") ? Integer.parseInt(q.get("heading")) : 0;
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(Color.getHSBColor(((heading % 360 + 360) % 360) / 360f, 0.35f, 0.95f));
		g.fillRect(0, 0, w, h / 2);
		g.setColor(new Color(90, 130, 70));
		g.fillRect(0, h / 2, w, h - h / 2);
		g.setColor(Color.DARK_GRAY);
		g.fillPolygon(new int[] { w / 2 - w / 20, w / 2 + w / 20, w * 3 / 4, w / 4 }, new int[] { h / 2, h / 2, h, h }, 4);
		g.dispose();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(im, "png", o);
		return o.toByteArray();
	}
}
