// Stand-in for the app's API server, which can't be had here: answers the app's commands,
// keeping users in memory. Start: ApiServer <port> [debug]
package com.lornenia.enanny.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONObject;

public class ApiServer {

	static class User {
		String pass, ticket, sipPass = UUID.randomUUID().toString().substring(0, 8);
		double funds;
		boolean connection;
		int child, parent;
		Set<String> bought = new HashSet<>();
	}

	private final HttpServer http;
	private final boolean debug;
	private final Map<String, User> users = new HashMap<>();
	private int counter;

	private ApiServer(int port, boolean debug) throws IOException {
		this.debug = debug;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool());
	}

	public static ApiServer start(int port, boolean debug) throws IOException {
		ApiServer s = new ApiServer(port, debug);
		s.http.start();
		return s;
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args.length > 1 && args[1].equals("debug"));
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null)
			for (String p : s.split("&")) {
				int i = p.indexOf('=');
				if (i > 0)
					m.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		boolean buy = path.equals("/android_product_buy");
		JSONObject a = new JSONObject();
		try {
			// defaults, kept when the request can't be answered
			a.put("command", buy ? "product_buy" : path.substring(1)).put("status", 0).put("message", "")
					.put("data", buy ? new JSONObject().put("status_play", "error") : "");
			if (debug)
				a.put("debug", 1);
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			synchronized (this) {
				answer(path, q, a);
			}
		} catch (Exception e) {
		}
		byte[] b = a.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(b);
		}
	}

	private void answer(String path, Map<String, String> q, JSONObject a) throws Exception {
		String name = q.getOrDefault("user", "");
		User u = users.get(name);
		if (u != null && !u.pass.equals(q.get("pass")))
			u = null;
		if (path.equals("/register")) {
			if (name.isEmpty() || users.containsKey(name)) {
				a.put("message", name.isEmpty() ? "Enter a user name." : "This user name is taken.");
				return;
			}
			u = new User();
			u.pass = q.getOrDefault("pass", "");
			u.child = 1000 + 2 * counter;
			u.parent = 1001 + 2 * counter++;
			users.put(name, u);
			a.put("status", 1);
			return;
		}
		if (u == null) {
			a.put("message", "Wrong user name or password.<br>Not registered yet? Register first.");
			return;
		}
		int funded = u.funds > 0 ? 1 : 3;
		switch (path) {
		case "/login", "/relogin" -> a.put("status", funded);
		case "/relogin_b4_connectionRecive", "/relogin_b4_connectionSend" -> {
			a.put("status", funded);
			if (funded == 3)
				return;
			boolean recv = path.endsWith("Recive");
			a.put("data", new JSONObject().put("domain", "sip.localhost")
					.put("userid", "" + (recv ? u.child : u.parent)).put("pass", u.sipPass)
					.put("tel_nr", "" + (recv ? u.parent : u.child)).put("connection", u.connection ? "on" : "off"));
			if (recv)
				u.connection = true;
		}
		case "/relogin_b4_connectionEndRecive" -> {
			u.connection = false;
			a.put("status", 1);
		}
		case "/android_product_list" -> a.put("status", funded).put("data", new JSONObject().put("product", products()));
		case "/get_ticket" -> a.put("status", 1).put("data", u.ticket = UUID.randomUUID().toString());
		case "/android_product_buy" -> {
			JSONObject p = null, o = new JSONObject(q.get("OriginalJson"));
			JSONArray all = products();
			for (int i = 0; i < all.length(); i++)
				if (all.getJSONObject(i).getString("type").equals("store")
						&& all.getJSONObject(i).getString("id").equals(o.optString("productId")))
					p = all.getJSONObject(i);
			if (p == null)
				return;
			String id = o.optString("orderId");
			if (u.bought.add(id.isEmpty() ? o.optString("purchaseToken") : id))
				u.funds += Double.parseDouble(p.getString("price"));
			a.put("status", 1).put("data", new JSONObject().put("status_play", "ok").put("sku", p.getString("id")));
		}
		default -> a.put("message", "Unknown command.");
		}
	}

	private static JSONArray products() throws Exception {
		return new JSONArray(Files.readString(Paths.get("stubs/products.json")));
	}
}
