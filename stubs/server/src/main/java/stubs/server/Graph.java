/*
 * Part of the stand-in servers: Facebook's Graph host for the calls the app's Facebook SDK makes
 * (GET /vX.Y/me and DELETE /vX.Y/me/permissions), with the users of data/facebook_users.txt.
 */
package stubs.server;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

class Graph {

	static class User {
		String token;
		String id;
		String email;
		String firstName;
		String lastName;
	}

	private final Map<String, User> users = new HashMap<>();

	Graph(Path data) throws IOException {
		// token|id|email|first|last
		for (String[] r : StubServer.rows(data.resolve("facebook_users.txt"))) {
			User u = new User();
			u.token = r[0];
			u.id = r[1];
			u.email = r[2];
			u.firstName = r[3];
			u.lastName = r[4];
			users.put(u.token, u);
		}
	}

	/**
	 * The user an access token belongs to, or null.
	 */
	User user(String token) {
		return token == null ? null : users.get(token);
	}

	void handle(Call call) throws IOException {
		// A token in the query wins over one in the Authorization header.
		String token = Call.parse(call.exchange.getRequestURI().getRawQuery()).get("access_token");
		String auth = call.exchange.getRequestHeaders().getFirst("Authorization");
		if (token == null && auth != null) {
			token = auth.substring(auth.indexOf(' ') + 1).trim();
		}
		User u = user(token);
		String method = call.exchange.getRequestMethod();
		boolean permissions = call.path().matches(".*/me/permissions/?");
		if (u == null) {
			error(call, 400, "Invalid OAuth access token.", "OAuthException", 190);
		} else if (permissions && "DELETE".equals(method)) {
			JsonObject reply = new JsonObject();
			reply.addProperty("success", true);
			call.json(reply);
		} else if (!permissions && "GET".equals(method)) {
			// These four fields are returned whatever the request's fields parameter asks.
			// Facebook's Graph gives only id and name by default.
			JsonObject me = new JsonObject();
			me.addProperty("id", u.id);
			me.addProperty("email", u.email);
			me.addProperty("first_name", u.firstName);
			me.addProperty("last_name", u.lastName);
			call.json(me);
		} else {
			error(call, 400, "Unsupported request.", "GraphMethodException", 100);
		}
	}

	private static void error(Call call, int status, String message, String type, int code) throws IOException {
		JsonObject error = new JsonObject();
		error.addProperty("message", message);
		error.addProperty("type", type);
		error.addProperty("code", code);
		JsonObject reply = new JsonObject();
		reply.add("error", error);
		call.send(status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
	}
}
