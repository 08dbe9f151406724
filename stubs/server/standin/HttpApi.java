// Stand-in for the maker's cloud HTTP service (not the real service): HTTP on 127.0.0.1:80 with the
// register, password recovery, unbind and app log endpoints the app calls. Requests carry JSON in
// their body (even a GET); answers are JSON objects. Accounts and bindings are the Cloud's.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HttpApi {

	public static final int PORT = 80;

	/** The JSON text of every log the app posted to /ucm/servlet/AppLogServlet, in order. */
	public final List<String> logs = new CopyOnWriteArrayList<String>();

	private final Cloud cloud;
	private HttpServer server;

	public HttpApi(Cloud cloud) {
		this.cloud = cloud;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
		server.createContext("/ucm/servlet/OpenNewUserServlet", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				JsonObject in = read(exchange);
				String account = text(in, "account");
				String password = text(in, "password");
				String result;
				if (account == null || account.isEmpty() || password == null || password.isEmpty()) {
					result = "1";
				} else if (cloud.passwords.putIfAbsent(account, password) != null) {
					result = "007";
				} else {
					String mobile = text(in, "mobile");
					cloud.phones.put(account, mobile == null ? "" : mobile);
					result = "0";
				}
				answerResult(exchange, result);
			}
		});
		server.createContext("/ucm/servlet/BackPasswordServlet", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				JsonObject in = read(exchange);
				String account = text(in, "account");
				String phone = account == null ? null : cloud.phones.get(account);
				answerResult(exchange, phone != null && phone.equals(text(in, "mobile")) ? "0" : "1");
			}
		});
		server.createContext("/uom/servlet/UnBindSerialServlet", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				JsonObject in = read(exchange);
				String account = text(in, "account");
				String serial = text(in, "serial");
				JsonObject status = new JsonObject();
				if (!cloud.checkResponse(account, text(in, "response"))) {
					status.addProperty("result", "1");
					status.addProperty("reason", "wrong account or password");
				} else if (serial == null || !cloud.bindings.remove(serial, account)) {
					status.addProperty("result", "1");
					status.addProperty("reason", "not bound to this account");
				} else {
					status.addProperty("result", "0");
					status.addProperty("reason", "ok");
				}
				JsonObject out = new JsonObject();
				out.add("status", status);
				answer(exchange, out);
			}
		});
		server.createContext("/ucm/servlet/AppLogServlet", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				logs.add(body(exchange));
				answerResult(exchange, "0");
			}
		});
		server.start();
	}

	public void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	private static String body(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The request body as a JSON object; an empty object when it is not one. */
	private static JsonObject read(HttpExchange exchange) throws IOException {
		String text = body(exchange);
		try {
			JsonObject json = new Gson().fromJson(text, JsonObject.class);
			return json == null ? new JsonObject() : json;
		} catch (RuntimeException e) {
			return new JsonObject();
		}
	}

	private static String text(JsonObject json, String name) {
		JsonElement e = json.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	/** {"result": result} */
	private static void answerResult(HttpExchange exchange, String result) throws IOException {
		JsonObject out = new JsonObject();
		out.addProperty("result", result);
		answer(exchange, out);
	}

	private static void answer(HttpExchange exchange, JsonObject json) throws IOException {
		byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		exchange.sendResponseHeaders(200, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}
}
