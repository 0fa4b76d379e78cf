/*
 * Part of the stand-in for the vendor's servers: one request and its reply, with the body
 * readers the app's encodings need (form, encrypted "info" envelope, multipart).
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The whole request body is read in the constructor, so each reader below parses the same bytes
 * and the exchange's stream is not read again.
 */
class Call {
	final HttpExchange exchange;
	final byte[] body;

	Call(HttpExchange exchange) throws IOException {
		this.exchange = exchange;
		this.body = exchange.getRequestBody().readAllBytes();
	}

	String path() {
		return exchange.getRequestURI().getPath();
	}

	String text() {
		return new String(body, StandardCharsets.UTF_8);
	}

	/**
	 * An application/x-www-form-urlencoded body as name → value.
	 */
	Map<String, String> form() {
		return parse(text());
	}

	static Map<String, String> parse(String text) {
		Map<String, String> map = new LinkedHashMap<>();
		if (text == null) {
			return map;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	/**
	 * The JSON inside an "info=<ciphertext>" body.
	 */
	JsonObject info() throws Exception {
		return open(form().get("info"));
	}

	static JsonObject open(String ciphertext) throws Exception {
		return new JsonParser().parse(Crypto.open(ciphertext)).getAsJsonObject();
	}

	Multipart multipart() {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		return new Multipart(body, boundary);
	}

	void send(int status, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// HttpServer takes length -1 as no body; 0 would mean a chunked body of unknown length.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	void plain(String text) throws IOException {
		send(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	void json(JsonElement json) throws IOException {
		send(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A JSON reply encrypted with key SHA-256(machineId), as the app's AesCrypt.decrypt reads it.
	 */
	void sealed(JsonObject json, String machineId) throws Exception {
		plain(Crypto.seal(json.toString(), machineId == null ? "" : machineId));
	}

	static String str(JsonObject json, String name) {
		JsonElement e = json.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}
}
