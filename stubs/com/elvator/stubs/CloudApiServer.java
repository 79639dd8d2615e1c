/*
 * Stand-in for the maker's cloud API (http://203.0.113.5:8080/mcloud/api/...), which can't be had
 * here: a small server on loopback. cloud/addorupdateclip.do is a small working replacement that
 * keeps the latest clip of each sign-in token (adds it, or updates what is there); auth/login.do,
 * the maker's sign-in service, is a plain stand-in like CloudSignIn that takes any account name
 * with a password. Both read the url-encoded form AsyncPostDialog posts and answer an ApiResponse
 * JSON: code 200 when done, 401 for a request without a token (or without an account or password).
 * Point the code at it with the system property elvator.cloud.server = getUrl().
 */
package com.elvator.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CloudApiServer {

	private final Map<String, String> clips = new ConcurrentHashMap<>();
	private final HttpServer server;

	public CloudApiServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/mcloud/api/cloud/addorupdateclip.do", exchange -> {
			Map<String, String> form = UpdateMarketServer.form(exchange);
			boolean signedIn = !isEmpty(form.get("token"));
			if (signedIn) {
				clips.put(form.get("token"), String.valueOf(form.get("content")));
			}
			answer(exchange, signedIn);
		});
		server.createContext("/mcloud/api/auth/login.do", exchange -> {
			Map<String, String> form = UpdateMarketServer.form(exchange);
			answer(exchange, !isEmpty(form.get("loginname")) && !isEmpty(form.get("password")));
		});
		server.start();
	}

	/** The base URL, such as http://127.0.0.1:39123, for the property elvator.cloud.server. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The latest clip kept for the token, or null. */
	public String clip(String token) {
		return token == null ? null : clips.get(token);
	}

	public void stop() {
		server.stop(0);
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	private static void answer(HttpExchange exchange, boolean ok) throws IOException {
		UpdateMarketServer.answer(exchange, ok ? "{\"code\":200,\"result\":\"ok\"}" : "{\"code\":401,\"result\":\"not signed in\"}");
	}

	public static void main(String[] args) throws IOException {
		CloudApiServer server = new CloudApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("cloud API stand-in at " + server.getUrl()
				+ " (start the app with -Delvator.cloud.server=" + server.getUrl() + ")");
	}
}
