/*
 * Stand-in for the Twitter OAuth 1.0a sign-in service (oauth/request_token, oauth/authorize,
 * oauth/access_token) and the Twitter REST API v1.1 (friendships/create, statuses/retweet),
 * which cannot be had here. It answers plainly, building every answer from the request, and
 * prints what it was asked through the content server's log.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accepts any OAuth request without checking oauth_signature, consumer key or token secret, unlike
 * Twitter, which rejects a request whose signature does not verify; only the token and verifier
 * values carried in the Authorization header are compared.
 */
public class TwitterStandIn implements HttpHandler {

	private static final Pattern HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static final AtomicLong counter = new AtomicLong();

	private final ContentServer server;
	private final Map<String, String> callbacks = Collections.synchronizedMap(new HashMap<String, String>());
	private final Map<String, String> verifiers = Collections.synchronizedMap(new HashMap<String, String>());

	public TwitterStandIn(ContentServer server) {
		this.server = server;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Map<String, String> oauth = parse(exchange.getRequestHeaders().getFirst("Authorization"));
		Map<String, String> params = new LinkedHashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			params.putAll(form(query));
		}
		params.putAll(form(new String(readAll(exchange.getRequestBody()), "UTF-8")));

		if (path.endsWith("/oauth/request_token")) {
			String token = "request-" + counter.incrementAndGet();
			callbacks.put(token, oauth.get("oauth_callback"));
			server.log(method + " " + path + " oauth_callback=" + oauth.get("oauth_callback"));
			send(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + token
					+ "-secret&oauth_callback_confirmed=true");
		} else if (path.endsWith("/oauth/authorize")) {
			String token = params.get("oauth_token");
			String callback = callbacks.get(token);
			server.log(method + " " + path + " oauth_token=" + token);
			if (callback == null) {
				send(exchange, 404, "text/plain", "unknown request token " + token);
				return;
			}
			// Twitter's authorize answers with a sign-in page the user must approve; here the
			// redirect to the registered callback, with a fresh verifier, is sent at once.
			String verifier = "verifier-" + counter.incrementAndGet();
			verifiers.put(token, verifier);
			exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
					+ "oauth_token=" + token + "&oauth_verifier=" + verifier);
			send(exchange, 302, "text/plain", "");
		} else if (path.endsWith("/oauth/access_token")) {
			String token = oauth.get("oauth_token");
			String verifier = oauth.get("oauth_verifier");
			server.log(method + " " + path + " oauth_token=" + token + " oauth_verifier=" + verifier);
			if (verifier == null || !verifier.equals(verifiers.get(token))) {
				send(exchange, 401, "text/plain", "verifier " + verifier + " does not belong to " + token);
				return;
			}
			callbacks.remove(token);
			verifiers.remove(token);
			long userId = counter.incrementAndGet();
			send(exchange, 200, "text/plain", "oauth_token=" + userId + "-access&oauth_token_secret=" + userId
					+ "-access-secret&user_id=" + userId + "&screen_name=reader" + userId);
		} else if (path.endsWith("/friendships/create.json")) {
			String name = params.get("screen_name");
			server.log(method + " " + path + " screen_name=" + name);
			// The user returned is built from the name alone, its id the name's hash code with the
			// sign bit cleared, while Twitter returns the stored account and fails for an unknown
			// screen name.
			send(exchange, 200, "application/json", user(name.hashCode() & 0x7fffffffL, name));
		} else if (path.matches(".*/statuses/retweet/\\d+\\.json")) {
			String id = path.replaceAll(".*/(\\d+)\\.json", "$1");
			server.log(method + " " + path + " id=" + id);
			// The retweeting reader is the one the access token names (its user id leads the token).
			String token = oauth.get("oauth_token");
			// Any numeric status id is accepted and every call succeeds, repeated ones included,
			// whereas Twitter answers an unknown status or a second retweet of the same status
			// with an error.
			long userId = token != null && token.matches("\\d+-.*") ? Long.parseLong(token.split("-")[0]) : 0;
			send(exchange, 200, "application/json", "{\"id\":" + counter.incrementAndGet() + ",\"text\":\"RT status "
					+ id + "\",\"created_at\":\"" + now() + "\",\"retweeted\":true,\"retweeted_status\":{\"id\":" + id
					+ ",\"text\":\"status " + id + "\",\"created_at\":\"" + now() + "\"},\"user\":"
					+ user(userId, "reader" + userId) + "}");
		} else {
			server.log(method + " " + path + " " + params);
			send(exchange, 404, "text/plain", "not answered here: " + path);
		}
	}

	private static String user(long id, String screenName) {
		return "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"screen_name\":\"" + screenName + "\",\"name\":\""
				+ screenName + "\",\"following\":true,\"created_at\":\"" + now() + "\"}";
	}

	private static String now() {
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	/** The oauth_* parameters of an OAuth Authorization header, percent-decoded. */
	private static Map<String, String> parse(String header) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (header != null) {
			Matcher m = HEADER_PARAM.matcher(header);
			while (m.find()) {
				map.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
			}
		}
		return map;
	}

	private static Map<String, String> form(String text) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String pair : text.split("&")) {
			if (pair.length() > 0) {
				int eq = pair.indexOf('=');
				map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
