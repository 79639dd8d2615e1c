/*
 * Stand-in for the update market (the HTTP servers behind UpdateChecker's checkupdate.do and
 * getfullurl.do): a small server on loopback that serves the APK files of one folder. Each file is
 * named <package>_<versionCode>_<versionName>.apk, as the market's records would hold them; an
 * optional <same name>.txt holds the description. Size and MD5 are taken from the file when asked.
 * The form of the last checkupdate.do request is kept, as the market's log would hold it.
 * Point the app at it with the system property elvator.market.server = getUrl().
 */
package com.elvator.stubs;

import com.alibaba.fastjson.JSONObject;
import com.elvator.common.file.Md5Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class UpdateMarketServer {

	private final File apkDir;
	private final HttpServer server;
	private volatile Map<String, String> lastCheck;

	public UpdateMarketServer(File apkDir, int port) throws IOException {
		this.apkDir = apkDir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/komarket/checkupdate.do", exchange -> answer(exchange, checkUpdate(form(exchange))));
		server.createContext("/MarketSite/getfullurl.do", exchange -> answer(exchange, fullUrl(form(exchange))));
		server.createContext("/apk/", this::sendApk);
		server.start();
	}

	/** The base URL, such as http://127.0.0.1:39123, for the property elvator.market.server. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The form of the last checkupdate.do request (name, version, ...), or null. */
	public Map<String, String> lastCheck() {
		return lastCheck;
	}

	/** The newest APK for the app: its package ends with the name the app sends (".kc"). */
	private String checkUpdate(Map<String, String> form) throws IOException {
		lastCheck = form;
		File apk = newest(form.get("name"), false);
		if (apk == null) {
			return "{\"success\":false}";
		}
		String[] parts = parts(apk);
		File descFile = new File(apkDir, apk.getName() + ".txt");
		String desc = descFile.exists() ? new String(Files.readAllBytes(descFile.toPath()), StandardCharsets.UTF_8).trim() : "";
		JSONObject json = new JSONObject();
		json.put("success", true);
		json.put("version", parts[2]);
		json.put("code", Long.parseLong(parts[1]));
		json.put("desc", desc);
		json.put("size", apk.length());
		json.put("md5", Md5Utils.fileMd5(apk.getPath()));
		return json.toJSONString();
	}

	private String fullUrl(Map<String, String> form) {
		File apk = newest(form.get("package"), true);
		JSONObject json = new JSONObject();
		json.put("filePath", apk == null ? "" : apk.getName());
		json.put("mirror", getUrl() + "/apk/");
		return json.toJSONString();
	}

	private File newest(String name, boolean wholePackage) {
		File best = null;
		File[] files = apkDir.listFiles((dir, fileName) -> fileName.endsWith(".apk") && fileName.split("_", 3).length == 3);
		if (name == null || files == null) {
			return null;
		}
		for (File file : files) {
			String pkg = parts(file)[0];
			boolean match = wholePackage ? pkg.equals(name) : pkg.substring(pkg.lastIndexOf('.') + 1).equals(name);
			if (match && (best == null || Long.parseLong(parts(file)[1]) > Long.parseLong(parts(best)[1]))) {
				best = file;
			}
		}
		return best;
	}

	private static String[] parts(File apk) {
		String base = apk.getName().substring(0, apk.getName().length() - 4);
		return base.split("_", 3);
	}

	private void sendApk(HttpExchange exchange) throws IOException {
		String name = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/apk/".length()), "UTF-8");
		File apk = new File(apkDir, name);
		if (name.contains("/") || !apk.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, apk.length());
		try (OutputStream os = exchange.getResponseBody(); InputStream is = new FileInputStream(apk)) {
			is.transferTo(os);
		}
	}

	/** The url-encoded form of a POST request. */
	static Map<String, String> form(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(body);
		Map<String, String> form = new HashMap<>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	/** A JSON answer with status 200. */
	static void answer(HttpExchange exchange, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	/** Runs the market on its own: java ... UpdateMarketServer APK_FOLDER [PORT]. */
	public static void main(String[] args) throws IOException {
		UpdateMarketServer market = new UpdateMarketServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("update market serving " + args[0] + " at " + market.getUrl()
				+ " (start the app with -Delvator.market.server=" + market.getUrl() + ")");
	}
}
