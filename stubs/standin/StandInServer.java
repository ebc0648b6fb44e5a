/*
 * Stand-in for the app's game/API servers (which are not rebuilt), written for this project from
 * the app's callers (SplashActivity, GCMIntentService, StartActivity). A small JDK HttpServer on
 * 127.0.0.1 that serves the settings JSON, the start/upgrade/guest check-in pages, device token
 * registration, the in-app billing request, the location and guest check-in posts, and a PNG
 * for notification images. Run alone with: java standin.StandInServer [port]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StandInServer {

	static {
		System.setProperty("java.awt.headless", "true");
	}

	private static final String JSON = "application/json; charset=utf-8";
	private static final String HTML = "text/html; charset=utf-8";

	private final HttpServer server;
	private final ExecutorService executor = Executors.newFixedThreadPool(4);
	/** deviceToken by mainToken. */
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

	private StandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					dispatch(ex);
				} finally {
					ex.close();
				}
			}
		});
		server.setExecutor(executor);
		server.start();
	}

	/** Starts a server on 127.0.0.1:port (0 = any free port). */
	public static StandInServer start(int port) {
		try {
			return new StandInServer(port);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + getPort() + path;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** A copy of the registered device tokens, by mainToken. */
	public Map<String, String> deviceTokens() {
		return new HashMap<String, String>(tokens);
	}

	private void dispatch(HttpExchange ex) throws IOException {
		String key = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
		if (key.equals("GET /settings")) {
			send(ex, 200, JSON, settings());
		} else if (key.equals("GET /start")) {
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			if (cookie == null || !(";" + cookie.replace(" ", "")).contains(";sid=")) {
				ex.getResponseHeaders().add("Set-Cookie", "sid=" + UUID.randomUUID().toString().replace("-", "") + "; Path=/");
			}
			send(ex, 200, HTML, page("Start", "<p><a href=\"/guest/checkin\">Guest check-in</a></p>"));
		} else if (key.equals("GET /upgrade")) {
			send(ex, 200, HTML, page("Upgrade", "<p>Please update the app.</p>"));
		} else if (key.equals("GET /guest/checkin")) {
			send(ex, 200, HTML, page("Guest check-in", "<button onclick=\"document.getElementById('r').textContent="
					+ "android.doGuestCheckin('1','guest',String(Math.floor(Date.now()/1000)),'YOUR_HASH')\">Check in</button>"
					+ "<p id=\"r\"></p>"));
		} else if (key.equals("POST /device/register")) {
			Map<String, String> f = form(ex);
			String main = f.get("mainToken"), device = f.get("deviceToken");
			boolean ok = !isEmpty(main) && !isEmpty(device);
			if (ok) {
				tokens.put(main, device);
			}
			send(ex, 200, JSON, ok ? "{\"code\":\"100\"}" : "{\"code\":\"400\"}");
		} else if (key.equals("POST /device/delete")) {
			String main = form(ex).get("mainToken");
			boolean had = main != null && tokens.remove(main) != null;
			send(ex, 200, JSON, had ? "{\"code\":\"100\"}" : "{\"code\":\"404\"}");
		} else if (key.equals("POST /billing/request")) {
			Map<String, String> f = form(ex);
			boolean ok = !isEmpty(f.get("mainToken")) && !isEmpty(f.get("itemId"));
			send(ex, 200, JSON, ok ? "{\"code\":100,\"itemId\":" + quote(f.get("itemId")) + "}" : "{\"code\":401}");
		} else if (key.equals("POST /guest/checkin/post")) {
			send(ex, 200, JSON, guestCheckin(form(ex)));
		} else if (key.equals("POST /location")) {
			StringBuilder sb = new StringBuilder("<ul>");
			for (Map.Entry<String, double[]> e : fixes(form(ex)).entrySet()) {
				double[] v = e.getValue();
				sb.append("<li>").append(escape(e.getKey())).append(": ").append(v[0]).append(", ").append(v[1])
						.append(" (accuracy ").append(v[2]).append(" m, time ").append((long) v[3]).append(")</li>");
			}
			send(ex, 200, HTML, page("Locations", sb.append("</ul>").toString()));
		} else if (key.equals("GET /image.png")) {
			Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
			send(ex, 200, "image/png", png(size(q.get("w")), size(q.get("h"))));
		} else {
			send(ex, 404, "text/plain; charset=utf-8", "Not Found");
		}
	}

	private String settings() {
		String[][] urls = { { "start", "/start" }, { "upgrade", "/upgrade" }, { "base", "/" },
				{ "guestCheckInPage", "/guest/checkin" }, { "guestCheckInPost", "/guest/checkin/post" },
				{ "inAppBillingRequest", "/billing/request" }, { "inAppBillingSuccess", "/billing/success" },
				{ "notificationDevicePost", "/device/register" }, { "notificationDeviceDelete", "/device/delete" } };
		StringBuilder sb = new StringBuilder("{\"cookieDomain\":\"127.0.0.1\",\"session\":{\"name\":\"sid\"},"
				+ "\"requiredVersionCode\":1,\"locationCheckKey\":\"YOUR_LOCATION_CHECK_KEY\",\"urls\":{");
		for (int i = 0; i < urls.length; i++) {
			sb.append(i == 0 ? "" : ",").append(quote(urls[i][0])).append(':').append(quote(url(urls[i][1])));
		}
		return sb.append("}}").toString();
	}

	/** Answers a guest check-in with the most accurate of the posted fixes. */
	private static String guestCheckin(Map<String, String> f) {
		if (isEmpty(f.get("aid")) || isEmpty(f.get("guid"))) {
			return "{\"result\":\"NG\",\"reason\":\"aid or guid missing\"}";
		}
		Map<String, double[]> fixes = fixes(f);
		if (fixes.isEmpty()) {
			return "{\"result\":\"NG\",\"reason\":\"no locations\"}";
		}
		double[] best = null;
		for (double[] v : fixes.values()) {
			if (best == null || v[2] < best[2]) {
				best = v;
			}
		}
		return "{\"result\":\"OK\",\"aid\":" + quote(f.get("aid")) + ",\"guid\":" + quote(f.get("guid"))
				+ ",\"count\":" + fixes.size() + ",\"latitude\":" + best[0] + ",\"longitude\":" + best[1]
				+ ",\"accuracy\":" + best[2] + "}";
	}

	/** The fixes posted as lat_P, lng_P, acc_P, time_P: {lat, lng, acc, time} by provider P; incomplete ones are left out. */
	private static Map<String, double[]> fixes(Map<String, String> f) {
		Map<String, double[]> fixes = new TreeMap<String, double[]>();
		for (String k : f.keySet()) {
			if (k.startsWith("lat_")) {
				String p = k.substring(4);
				try {
					fixes.put(p, new double[] { Double.parseDouble(f.get(k)), Double.parseDouble(f.get("lng_" + p)),
							Double.parseDouble(f.get("acc_" + p)), Double.parseDouble(f.get("time_" + p)) });
				} catch (RuntimeException e) {
					// missing or not a number: not a fix
				}
			}
		}
		return fixes;
	}

	private static byte[] png(int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x3366CC));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static int size(String s) {
		try {
			int n = Integer.parseInt(s);
			return n > 0 ? n : 96;
		} catch (NumberFormatException e) {
			return 96;
		}
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		return parse(new String(buf.toByteArray(), StandardCharsets.UTF_8));
	}

	private static Map<String, String> parse(String s) {
		Map<String, String> map = new HashMap<String, String>();
		if (s != null) {
			for (String pair : s.split("&")) {
				if (!pair.isEmpty()) {
					int i = pair.indexOf('=');
					map.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
				}
			}
		}
		return map;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
				+ title + "</h1>" + body + "</body></html>";
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A JSON string literal. */
	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	public static void main(String[] args) {
		StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Settings: " + s.url("/settings"));
	}
}
