package com.example.mall;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the mall server www.mall.example, serving only what the app itself requests over
 * HTTP: bindChannelId and unBindChannelId (push channel bindings, kept here) and default.jsp (the
 * newest app version and its download link). stubs/hosts points www.mall.example at this machine.
 */
public class MallServer
{
	private final HttpServer server;
	private final Map<String, String> bindings = new ConcurrentHashMap<String, String>();  // channelId -> userId
	private volatile String newestVersion = "{\"versionCode\":1,\"versionName\":\"1.0\","
			+ "\"downloadUrl\":\"http://www.mall.example/mobilemall/download/mall.apk\"}";

	public MallServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/mobilemall/control/bindChannelId", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> params = params(exchange);
				String channelId = params.get("channelId"), userId = params.get("userId");
				boolean ok = channelId != null && userId != null;
				if (ok) {
					bindings.put(channelId, userId);
				}
				answer(exchange, message(ok));
			}
		});
		server.createContext("/mobilemall/control/unBindChannelId", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> params = params(exchange);
				String channelId = params.get("channelId"), userId = params.get("userId");
				answer(exchange, message(channelId != null && userId != null && bindings.remove(channelId, userId)));
			}
		});
		server.createContext("/mobilemall/default.jsp", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange, newestVersion);
			}
		});
		server.start();
	}

	public void setNewestVersion(int versionCode, String versionName, String downloadUrl) {
		newestVersion = "{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionName
				+ "\",\"downloadUrl\":\"" + downloadUrl + "\"}";
	}

	public void stop() {
		server.stop(0);
	}

	public Map<String, String> getBindings() {
		return bindings;
	}

	private static String message(boolean success) {
		return "{\"_EVENT_MESSAGE_\":\"" + (success ? "success" : "error") + "\"}";
	}

	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	private static void answer(HttpExchange exchange, String json) throws IOException {
		byte[] body = json.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
