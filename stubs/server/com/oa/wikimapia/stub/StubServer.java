package com.oa.wikimapia.stub;

import com.oa.wikimapia.AesCipher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Local server for tests, reached through the JVM proxy settings: answers for the places API,
 * the object pages and their photos, the key server and the geocoder from stubs/data/places.txt.
 * https goes through CONNECT on https.proxyPort (else the next port) to a TLS side that answers the
 * same, with the key of target/stub.p12 (made by the build, trusted by the test JVM).
 */
public class StubServer implements HttpHandler {
	static final String DATA_FILE = "stubs/data/places.txt";

	/** A place of the data file; the bounds come from its outline. */
	static class Place {
		int id;
		String name;
		String[] tags;
		String description;
		int photos;
		double[] lon;
		double[] lat;
		double north = -90, south = 90, east = -180, west = 180;

		String url() {
			return "http://wikimapia.org/" + id + "/" + name.replace(' ', '_');
		}

		double centerLon() {
			return (east + west) / 2;
		}

		double centerLat() {
			return (north + south) / 2;
		}
	}

	/** An address of the data file for the geocoder. */
	static class Address {
		String text;
		double lon;
		double lat;
	}

	/** Requests allowed per key before the API answers the key limit error. */
	public int keyLimit = 1000;
	/** Every request URI as received. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** When not 0, the API and the object pages answer this HTTP status. */
	public volatile int failStatus;

	final List<Place> places = new ArrayList<Place>();
	final List<Address> addresses = new ArrayList<Address>();
	// keys handed out, with the number of API requests made with each
	final Map<String, Integer> keys = new HashMap<String, Integer>();
	final AesCipher cipher = new AesCipher();
	final Random random = new Random();
	HttpServer server;
	HttpsServer tlsServer;
	ServerSocket tunnels;
	ExecutorService pool;
	final ExecutorService tunnelPool = Executors.newCachedThreadPool();

	public static StubServer start(int port) throws IOException {
		StubServer stub = new StubServer();
		stub.load(DATA_FILE);
		stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		stub.server.createContext("/", stub);
		stub.pool = Executors.newFixedThreadPool(8);
		stub.server.setExecutor(stub.pool);
		stub.server.start();
		stub.tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		stub.tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
		stub.tlsServer.createContext("/", stub);
		stub.tlsServer.setExecutor(stub.pool);
		stub.tlsServer.start();
		stub.tunnels = new ServerSocket();
		stub.tunnels.setReuseAddress(true);
		stub.tunnels.bind(new InetSocketAddress("127.0.0.1", Integer.getInteger("https.proxyPort", port + 1)));
		stub.tunnelPool.execute(stub::acceptTunnels);
		return stub;
	}

	public void stop() {
		server.stop(0);
		tlsServer.stop(0);
		try {
			tunnels.close();
		} catch (IOException e) {
		}
		pool.shutdownNow();
		tunnelPool.shutdownNow();
	}

	static SSLContext tls() throws IOException {
		try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub.p12"))) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, "stubpass".toCharArray());
			KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			factory.init(keys, "stubpass".toCharArray());
			SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
			context.init(factory.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	void acceptTunnels() {
		while (true) {
			try {
				Socket client = tunnels.accept();
				tunnelPool.execute(() -> tunnel(client));
			} catch (Exception e) {
				return;
			}
		}
	}

	// Answers a CONNECT and then passes the bytes both ways between the client and the TLS side
	void tunnel(Socket client) {
		try (Socket c = client; Socket target = new Socket("127.0.0.1", tlsServer.getAddress().getPort())) {
			InputStream in = c.getInputStream();
			int b, end = 0;
			// the request head ends with an empty line
			while (end < 4 && (b = in.read()) != -1)
				end = (b == (end % 2 == 0 ? '\r' : '\n')) ? end + 1 : (b == '\r' ? 1 : 0);
			c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			tunnelPool.execute(() -> {
				try {
					target.getInputStream().transferTo(c.getOutputStream());
				} catch (IOException e) {
				}
				try {
					c.close();
				} catch (IOException e) {
				}
			});
			in.transferTo(target.getOutputStream());
		} catch (Exception e) {
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
		start(port);
		System.out.println("StubServer on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}

	void load(String file) throws IOException {
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|");
			if (f[0].equals("place")) {
				Place p = new Place();
				p.id = Integer.parseInt(f[1]);
				p.name = f[2];
				p.tags = f[3].split(",");
				p.description = f[4];
				p.photos = Integer.parseInt(f[5]);
				String[] points = f[6].split(";");
				p.lon = new double[points.length];
				p.lat = new double[points.length];
				for (int i = 0; i < points.length; i++) {
					String[] xy = points[i].trim().split(" ");
					p.lon[i] = Double.parseDouble(xy[0]);
					p.lat[i] = Double.parseDouble(xy[1]);
					p.north = Math.max(p.north, p.lat[i]);
					p.south = Math.min(p.south, p.lat[i]);
					p.east = Math.max(p.east, p.lon[i]);
					p.west = Math.min(p.west, p.lon[i]);
				}
				places.add(p);
			} else if (f[0].equals("address")) {
				Address a = new Address();
				a.text = f[1];
				a.lon = Double.parseDouble(f[2]);
				a.lat = Double.parseDouble(f[3]);
				addresses.add(a);
			}
		}
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost();
			if (host == null) {
				host = ex.getRequestHeaders().getFirst("Host");
				if (host != null && host.indexOf(':') >= 0) host = host.substring(0, host.indexOf(':'));
			}
			requests.add(ex instanceof HttpsExchange ? "https://" + host + uri : uri.toString());
			Map<String, String> q = query(uri.getRawQuery());
			String path = uri.getPath() == null ? "" : uri.getPath();
			if ("apikey.example".equals(host) && path.equals("/jdmcd.php"))
				keyServer(ex, q);
			else if ("api.wikimapia.org".equals(host))
				api(ex, q);
			else if ("wikimapia.org".equals(host))
				page(ex, path);
			else if ("photos.wikimapia.org".equals(host))
				photo(ex, path);
			else if ("geocode-maps.yandex.ru".equals(host) && path.startsWith("/1.x"))
				geocode(ex, q);
			else
				send(ex, 404, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, null, null);
		} finally {
			ex.close();
		}
	}

	void keyServer(HttpExchange ex, Map<String, String> q) throws IOException {
		String id = cipher.decode(value(q, "id"));
		String t = cipher.decode(value(q, "t"));
		if (id.equals("") || t.equals("")) {
			send(ex, 400, null, null);
			return;
		}
		String key = "k" + Long.toHexString(random.nextLong());
		synchronized (keys) {
			keys.put(key, 0);
		}
		send(ex, 200, "text/plain", cipher.encode(key));
	}

	void api(HttpExchange ex, Map<String, String> q) throws IOException {
		if (failStatus != 0) {
			send(ex, failStatus, null, null);
			return;
		}
		Integer used;
		synchronized (keys) {
			used = keys.get(value(q, "key"));
			if (used != null) keys.put(value(q, "key"), used + 1);
		}
		String function = value(q, "function");
		String json;
		if (used == null)
			json = "{\"debug\":{\"code\":1001,\"message\":\"Invalid key\"}}";
		else if (used >= keyLimit)
			json = "{\"debug\":{\"code\":1004,\"message\":\"Key limit reached\"}}";
		else if (function.equals("box"))
			json = box(q);
		else if (function.equals("place.getbyarea"))
			json = byArea(q);
		else if (function.equals("place.search"))
			json = search(q);
		else {
			send(ex, 400, null, null);
			return;
		}
		send(ex, 200, "application/json; charset=utf-8", json);
	}

	// Objects of function=box: bounds as numbers, the outline last so that "]}" follows it
	String box(Map<String, String> q) {
		List<Place> found = inBox(q);
		int count = number(q, "count", 100);
		StringBuilder sb = new StringBuilder("{\"folder\":[");
		for (int i = 0; i < found.size() && i < count; i++) {
			Place p = found.get(i);
			if (i > 0) sb.append(',');
			sb.append("{\"id\":\"").append(p.id).append("\",\"name\":\"").append(p.name)
					.append("\",\"url\":\"").append(p.url()).append("\",").append(bounds(p))
					.append(",\"polygon\":").append(polygon(p)).append('}');
		}
		return sb.append("],\"found\":\"").append(found.size()).append("\"}").toString();
	}

	// One page of function=place.getbyarea, after the number found in the whole box
	String byArea(Map<String, String> q) {
		List<Place> found = inBox(q);
		int page = Math.max(1, number(q, "page", 1));
		int count = number(q, "count", 100);
		StringBuilder sb = new StringBuilder("{\"version\":\"1.0\",\"language\":\"en\",\"page\":" + page
				+ ",\"count\":" + count + ",\"found\":\"" + found.size() + "\",\"places\":[");
		for (int i = (page - 1) * count; i < found.size() && i < page * count; i++) {
			Place p = found.get(i);
			if (i > (page - 1) * count) sb.append(',');
			sb.append("{\"id\":").append(p.id)
					.append(",\"urlhtml\":\"<a class=\\\"place-link\\\" href=\\\"").append(p.url())
					.append("\\\">").append(p.name).append("<\\/a>\",\"title\":\"").append(p.name)
					.append("\",\"polygon\":").append(polygon(p)).append(",\"location\":{").append(bounds(p))
					.append(",\"lon\":").append(fmt(p.centerLon())).append(",\"lat\":").append(fmt(p.centerLat()))
					.append(",\"zoom\":17}}");
		}
		return sb.append("]}").toString();
	}

	// function=place.search: name or tag contains q, nearest to lat/lon first
	String search(Map<String, String> q) {
		String text = value(q, "q").toLowerCase();
		final double lat = Double.parseDouble(value(q, "lat"));
		final double lon = Double.parseDouble(value(q, "lon"));
		List<Place> found = new ArrayList<Place>();
		for (Place p : places) {
			boolean match = p.name.toLowerCase().contains(text);
			for (String tag : p.tags)
				match |= tag.toLowerCase().contains(text);
			if (match) found.add(p);
		}
		found.sort(Comparator.comparingInt((Place p) -> distance(lat, lon, p.centerLat(), p.centerLon())));
		int page = Math.max(1, number(q, "page", 1));
		int count = number(q, "count", 50);
		StringBuilder sb = new StringBuilder("{\"version\":\"1.0\",\"language\":\"en\",\"page\":" + page
				+ ",\"count\":" + count + ",\"found\":" + found.size() + ",\"places\":[");
		for (int i = (page - 1) * count; i < found.size() && i < page * count; i++) {
			Place p = found.get(i);
			if (i > (page - 1) * count) sb.append(',');
			sb.append("{\"id\":").append(p.id).append(",\"title\":\"").append(p.name).append("\",\"tags\":[");
			for (int j = 0; j < p.tags.length; j++) {
				// Tag ids are made here from the hash of the tag title, kept below 10000, rather
				// than being Wikimapia's own category ids, so two places with the same tag title
				// always show the same id.
				sb.append(j > 0 ? "," : "").append("{\"id\":").append(Math.abs(p.tags[j].hashCode()) % 10000)
						.append(",\"title\":\"").append(p.tags[j]).append("\"}");
			}
			sb.append("],\"distance\":").append(distance(lat, lon, p.centerLat(), p.centerLon()))
					.append(",\"location\":{\"lon\":").append(fmt(p.centerLon())).append(",\"lat\":")
					.append(fmt(p.centerLat())).append(",\"zoom\":17}}");
		}
		return sb.append("]}").toString();
	}

	// The object page: description and photo thumbnails between the marks the app cuts at
	void page(HttpExchange ex, String path) throws IOException {
		if (failStatus != 0) {
			send(ex, failStatus, null, null);
			return;
		}
		String[] parts = path.split("/");
		Place p = parts.length > 1 ? place(parts[1]) : null;
		if (p == null) {
			send(ex, 404, null, null);
			return;
		}
		StringBuilder sb = new StringBuilder("<html><head><title>" + p.name + "</title></head><body>\n"
				+ "<div id=\"header\">Map of the world - search - log in</div>\n"
				+ "<div id=\"placeinfo\">\n<h1>" + p.name + "</h1>\n<!-- Place description -->\n"
				+ "<p>" + p.description + "</p>\n<div id=\"place-photos\">\n");
		for (int i = 0; i < p.photos; i++) {
			sb.append("<img class=\"photo-thumbnail\" src=\"http://photos.wikimapia.org/p/00/00/")
					.append(p.id).append('/').append(i).append("_big.jpg\">\n");
		}
		sb.append("</div>\n<div id=\"comments\">No comments yet.</div>\n<!-- comments end -->\n</div>\n"
				+ "<div id=\"footer\">About - Terms - Help</div>\n</body></html>\n");
		send(ex, 200, "text/html; charset=utf-8", sb.toString());
	}

	// /p/00/00/<id>/<n>_big.jpg: an 8x8 JPEG whose colour depends on id and n
	void photo(HttpExchange ex, String path) throws IOException {
		String[] parts = path.split("/");
		Place p = parts.length == 6 && parts[1].equals("p") ? place(parts[4]) : null;
		int n = p != null && parts[5].endsWith("_big.jpg") ? number(parts[5].substring(0, parts[5].length() - 8), -1) : -1;
		if (n < 0 || n >= p.photos) {
			send(ex, 404, null, null);
			return;
		}
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++)
				image.setRGB(x, y, (p.id * 40503 + n * 9973 + x * 16 + y * 4096) & 0xffffff);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", bytes);
		send(ex, 200, "image/jpeg", bytes.toByteArray());
	}

	// Addresses containing the query, nearest to ll first, as name and "lon lat" pairs
	void geocode(HttpExchange ex, Map<String, String> q) throws IOException {
		String text = value(q, "geocode").toLowerCase();
		String[] ll = value(q, "ll").split(",");
		final double lon = ll.length == 2 ? Double.parseDouble(ll[0]) : 0;
		final double lat = ll.length == 2 ? Double.parseDouble(ll[1]) : 0;
		List<Address> found = new ArrayList<Address>();
		for (Address a : addresses) {
			if (!text.equals("") && a.text.toLowerCase().contains(text)) found.add(a);
		}
		found.sort(Comparator.comparingInt((Address a) -> distance(lat, lon, a.lat, a.lon)));
		StringBuilder sb = new StringBuilder("{\"response\":{\"GeoObjectCollection\":{\"metaDataProperty\":"
				+ "{\"GeocoderResponseMetaData\":{\"found\":\"" + found.size() + "\"}},\"featureMember\":[");
		for (int i = 0; i < found.size(); i++) {
			Address a = found.get(i);
			// Every address gets the same fixed description, Moscow, Russia, while the Yandex
			// geocoder gives each object its own description.
			sb.append(i > 0 ? "," : "").append("{\"GeoObject\":{\"name\":\"").append(a.text)
					.append("\",\"description\":\"Moscow, Russia\",\"Point\":{\"pos\":\"")
					.append(fmt(a.lon)).append(' ').append(fmt(a.lat)).append("\"}}}");
		}
		send(ex, 200, "application/json; charset=utf-8", sb.append("]}}}").toString());
	}

	// Places whose bounds meet the box of lon_min, lon_max, lat_min, lat_max; a box may cross
	// the date line (lon_min > lon_max)
	List<Place> inBox(Map<String, String> q) {
		double lonMin = wrap(Double.parseDouble(value(q, "lon_min")));
		double lonMax = wrap(Double.parseDouble(value(q, "lon_max")));
		double latMin = Double.parseDouble(value(q, "lat_min"));
		double latMax = Double.parseDouble(value(q, "lat_max"));
		List<Place> found = new ArrayList<Place>();
		for (Place p : places) {
			boolean lonIn = lonMin <= lonMax ? p.east >= lonMin && p.west <= lonMax
					: p.east >= lonMin || p.west <= lonMax;
			if (lonIn && p.north >= latMin && p.south <= latMax) found.add(p);
		}
		return found;
	}

	Place place(String id) {
		for (Place p : places) {
			if (String.valueOf(p.id).equals(id)) return p;
		}
		return null;
	}

	static String bounds(Place p) {
		return "\"north\":" + fmt(p.north) + ",\"south\":" + fmt(p.south) + ",\"east\":" + fmt(p.east)
				+ ",\"west\":" + fmt(p.west);
	}

	static String polygon(Place p) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < p.lon.length; i++) {
			sb.append(i > 0 ? "," : "").append("{\"x\":").append(fmt(p.lon[i])).append(",\"y\":")
					.append(fmt(p.lat[i])).append('}');
		}
		return sb.append(']').toString();
	}

	static String fmt(double value) {
		return String.valueOf(Math.round(value * 1e6) / 1e6);
	}

	static double wrap(double lon) {
		if (lon > 180) return lon - 360;
		if (lon < -180) return lon + 360;
		return lon;
	}

	// Great circle distance in metres
	static int distance(double lat1, double lon1, double lat2, double lon2) {
		double r = Math.PI / 180;
		double a = Math.pow(Math.sin((lat2 - lat1) * r / 2), 2)
				+ Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.pow(Math.sin((lon2 - lon1) * r / 2), 2);
		return (int)Math.round(2 * 6371000 * Math.asin(Math.sqrt(a)));
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			q.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	static String value(Map<String, String> q, String name) {
		String v = q.get(name);
		return v == null ? "" : v;
	}

	static int number(Map<String, String> q, String name, int fallback) {
		return number(value(q, name), fallback);
	}

	static int number(String text, int fallback) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	static void send(HttpExchange ex, int status, String type, Object body) throws IOException {
		byte[] bytes = body instanceof String ? ((String)body).getBytes(StandardCharsets.UTF_8) : (byte[])body;
		if (bytes == null || bytes.length == 0) {
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
