/*
 * Answers HTTP requests on the port in appserver.properties with fixed JSON: the form body is
 * URL-decoded into a map, the word after /api/<number>/ picks the answer, login checks user.<name>
 * properties, device ids count up per new device_id, and unknown paths get a 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's server, which can't be had here: it answers the paths that the app calls,
 * from its data file stubs/server/appserver.properties. Run from the project's root:
 * java stubs/server/AppServer.java
 */
public class AppServer {

	private static final Properties data = new Properties();
	private static final Map<String, String> deviceIds = new HashMap<String, String>();

	public static void main(String[] args) throws IOException {
		data.load(new FileReader("stubs/server/appserver.properties"));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(data.getProperty("port"))), 0);
		server.createContext("/", AppServer::handle);
		server.start();
		System.out.println("App server stand-in on port " + data.getProperty("port"));
	}

	private static synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = new HashMap<String, String>();
		for(String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] parts = pair.split("=", 2);
			if(parts.length == 2) {
				form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
			}
		}

		Matcher matcher = Pattern.compile("/api/(\\d+)/(\\w+)").matcher(path);
		String job = matcher.matches() ? matcher.group(2) : path;
		String answer;
		switch(job) {
		case "device":
			deviceIds.putIfAbsent(form.get("device_id"), String.valueOf(deviceIds.size() + 1));
			answer = "{\"id\":" + quote(deviceIds.get(form.get("device_id"))) + "}";
			break;
		case "login":
			String password = data.getProperty("user." + form.get("username"));
			answer = password != null && password.equals(form.get("password"))
					? "{\"user_profile\":{\"username\":" + quote(form.get("username")) + "}}"
					: "{\"message\":\"Wrong username or password.\"}";
			break;
		case "logout":
			answer = "{\"message\":\"Logged out.\"}";
			break;
		case "/api/mailing_list":
			answer = "{\"message\":" + quote("Registered " + form.get("email")) + "}";
			break;
		case "promo":
			answer = "{\"message\":" + quote(data.getProperty("promo." + matcher.group(1), "")) + "}";
			break;
		case "facebook":
			answer = "{\"user_profile\":{\"facebook_token\":" + quote(form.get("token")) + "}}";
			break;
		default:
			answer = null;
		}

		System.out.println(exchange.getRequestMethod() + " " + path + " " + form + " -> " + answer);
		byte[] body = (answer == null ? "{\"message\":\"Not found.\"}" : answer).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		try(OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String quote(String text) {
		return "\"" + String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}
}
