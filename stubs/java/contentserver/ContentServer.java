/*
 * Stand-in for the app's content servers (JSON documents, feeds, images, app-code login, the
 * tweet list, statistics and form posts), which cannot be reached here. It answers only from
 * a folder of files and prints every request it gets. Plain Java 8, bound to 127.0.0.1.
 * Usage: java contentserver.ContentServer <port> <folder>
 */
package contentserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ContentServer {

	private final File folder;
	private final List<String> requests = new ArrayList<String>();
	private HttpServer server;

	public ContentServer(File folder) {
		this.folder = folder;
	}

	/** Starts serving on 127.0.0.1; port 0 takes any free port. Returns the port. */
	public int start(int port) {
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		TwitterStandIn twitter = new TwitterStandIn(this);
		server.createContext("/oauth/", twitter);
		server.createContext("/twitter/", twitter);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	public synchronized void log(String line) {
		System.out.println(line);
		requests.add(line);
	}

	private void answer(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String path = uri.getPath();
		if ("POST".equals(exchange.getRequestMethod())) {
			String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
			StringBuilder fields = new StringBuilder();
			for (String pair : body.isEmpty() ? new String[0] : body.split("&")) {
				fields.append(fields.length() == 0 ? "" : "&").append(URLDecoder.decode(pair, "UTF-8"));
			}
			log("POST " + path + " " + fields);
			send(exchange, 200, "text/plain", "OK".getBytes("UTF-8"));
			return;
		}
		log(exchange.getRequestMethod() + " " + path + (uri.getQuery() == null ? "" : "?" + uri.getQuery()));
		Map<String, String> query = form(uri.getRawQuery());
		File file;
		if (path.equals("/login")) {
			Properties codes = new Properties();
			File codesFile = new File(folder, "codes.properties");
			if (codesFile.isFile()) {
				InputStream in = new FileInputStream(codesFile);
				try {
					codes.load(in);
				} finally {
					in.close();
				}
			}
			String appCode = query.get("appCode");
			String userId = appCode == null ? "0" : codes.getProperty(appCode, "0");
			send(exchange, 200, "text/plain", userId.getBytes("UTF-8"));
			return;
		} else if (path.equals("/tweets")) {
			file = new File(folder, "tweets_" + query.get("userName") + ".json");
		} else if (path.startsWith("/json/")) {
			file = new File(folder, path.substring("/json/".length()) + ".json");
		} else {
			file = new File(folder, path.substring(1));
		}
		if (path.contains("..") || !file.isFile()) {
			send(exchange, 404, "text/plain", ("not found: " + path).getBytes("UTF-8"));
			return;
		}
		send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
	}

	private static String contentType(String name) {
		String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		if (extension.equals("json")) return "application/json";
		if (extension.equals("xml") || extension.equals("rss")) return "application/rss+xml";
		if (extension.equals("png")) return "image/png";
		if (extension.equals("jpg") || extension.equals("jpeg")) return "image/jpeg";
		if (extension.equals("mp3")) return "audio/mpeg";
		if (extension.equals("html")) return "text/html";
		return "application/octet-stream";
	}

	/** Decodes "name=value&..." (a query string or a form body) in order. */
	private static Map<String, String> form(String text) throws IOException {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		if (text == null || text.isEmpty()) {
			return fields;
		}
		for (String pair : text.split("&")) {
			int equals = pair.indexOf('=');
			String name = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);
			fields.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return fields;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body)
			throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) {
		File folder = new File(args[1]);
		int port = new ContentServer(folder).start(Integer.parseInt(args[0]));
		System.out.println("Serving " + folder + " on http://127.0.0.1:" + port + "/");
	}
}
