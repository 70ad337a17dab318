/*
 * Each request rereads stubs/data.json, so edits apply without a restart. Query and form-body
 * parameters are merged, the body winning on a repeated name. Other paths give a file from stubs
 * or an empty 404, and exceptions a 500 with their text.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's server app.sample-server.example, for tests and the start only: listens on
 * 127.0.0.1:80, answers user/view, is-admin and app-version01 from stubs/data.json in the app's wire
 * format, and serves any other path as a file from stubs/.
 */
public class Server {

	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			server.createContext("/", Server::handle);
			server.start();
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = params(exchange.getRequestURI().getRawQuery() + "&"
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")),
					StandardCharsets.UTF_8));
			JSONObject answer = new JSONObject().put("status", "1").put("msg", "");
			if (path.equals("/apis/user/view")) {
				JSONObject user = data.getJSONObject("users").optJSONObject(params.get("user_id"));
				if (user == null) {
					answer.put("status", "0").put("msg", "用户不存在");
				} else {
					JSONObject company = data.getJSONObject("companies").optJSONObject(user.getString("company"));
					answer.put("result", new JSONObject(user.toString())
							.put("companyname", company == null ? "" : company.getString("name")));
				}
			} else if (path.equals("/apis/common/is-admin")) {
				JSONObject company = data.getJSONObject("companies").optJSONObject(params.get("companyid"));
				JSONArray admins = company == null ? new JSONArray() : company.getJSONArray("admins");
				String isAdmin = "0";
				for (int i = 0; i < admins.length(); i++) {
					isAdmin = admins.getString(i).equals(params.get("userid")) ? "1" : isAdmin;
				}
				answer.put("result", new JSONObject().put("is_admin", isAdmin));
			} else if (path.equals("/apis/common/app-version01")) {
				answer.put("result", data.getJSONObject("version"));
			} else {
				Path file = Paths.get("stubs", path);
				boolean found = Files.isRegularFile(file);
				send(exchange, found ? 200 : 404, found ? Files.readAllBytes(file) : new byte[0]);
				return;
			}
			send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static Map<String, String> params(String form) throws IOException {
		Map<String, String> params = new HashMap<>();
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
		}
		return params;
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
