/*
 * Part of the stand-in for the vendor's servers: the account portal. Accounts (seeded from
 * data/accounts.txt or created by the app), their sessions, devices, licences, whitelist
 * requests and the contact messages. Requests are "info" envelopes; replies are JSON encrypted
 * with the request's machineId, or "###" for a token that is unknown or ended.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers the portal calls from in-memory accounts, each built by create with the seed licences
 * and whitelist rows meant for it, and from sessions mapping random tokens to accounts. handle
 * runs reply under the Portal lock, so accounts and sessions change one call at a time. reply
 * serves sign-up, sign-in and forgetPassword without a token and every other call only for a known
 * token; otherwise it returns null, and handle answers "###". Device data comes from Machines,
 * detection status from Scans and Facebook users from Graph. contactUs runs outside the lock and
 * writes each message to a new numbered folder.
 */
class Portal {

	static class Account {
		String email;
		String password;
		String name;
		String facebookId;
		boolean loggedIn;
		boolean paid;
		final Map<String, String> devices = new LinkedHashMap<>();
		final List<JsonObject> licenses = new ArrayList<>();
		final List<JsonObject> whitelist = new ArrayList<>();
	}

	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, Account> sessions = new HashMap<>();
	private final List<String[]> licenseSeeds;
	private final List<String[]> whitelistSeeds;
	private final AtomicInteger ids = new AtomicInteger();
	private final SecureRandom random = new SecureRandom();
	private final Path contact;
	private final Machines machines;
	private final Scans scans;
	private final Graph graph;

	Portal(Path data, Path work, Machines machines, Scans scans, Graph graph) throws IOException {
		this.machines = machines;
		this.scans = scans;
		this.graph = graph;
		contact = Files.createDirectories(work.resolve("contact"));
		// owner (an email, or * for every account)|productKey|activationDate|licCount|licUsed|validityPeriod|expiryDate|creationDate|paid
		licenseSeeds = StubServer.rows(data.resolve("licenses.txt"));
		// owner|machineId|machineName|requestUser|filename|filesize|remarks|requestDate|status|sha256|trustLevel|approveRejectDate
		whitelistSeeds = StubServer.rows(data.resolve("whitelist.txt"));
		// email|password|first|last|facebookUserId|machineId;machineId
		for (String[] r : StubServer.rows(data.resolve("accounts.txt"))) {
			Account a = create(r[0], r[1].isEmpty() ? null : r[1], r[2], r[3]);
			a.facebookId = r[4].isEmpty() ? null : r[4];
			for (String id : r[5].split(";")) {
				Machines.Machine m = machines.get(id);
				if (m != null) {
					a.devices.put(id, m.name);
				}
			}
		}
	}

	/**
	 * A new account with the seed licences and whitelist requests meant for every account or
	 * for its email.
	 */
	private Account create(String email, String password, String first, String last) {
		Account a = new Account();
		a.email = email;
		a.password = password;
		a.name = first + " " + last;
		for (String[] r : licenseSeeds) {
			if ("*".equals(r[0]) || r[0].equalsIgnoreCase(email)) {
				a.licenses.add(license(r[1], r[2], Integer.parseInt(r[3]), Integer.parseInt(r[4]),
						Double.parseDouble(r[5]), r[6], r[7]));
				a.paid |= "1".equals(r[8]);
			}
		}
		for (String[] r : whitelistSeeds) {
			if ("*".equals(r[0]) || r[0].equalsIgnoreCase(email)) {
				JsonObject w = new JsonObject();
				w.addProperty("id", ids.incrementAndGet());
				w.addProperty("machineId", r[1]);
				w.addProperty("machineName", r[2]);
				w.addProperty("requestUser", r[3]);
				w.addProperty("filename", r[4]);
				w.addProperty("filesize", Long.parseLong(r[5]));
				w.addProperty("remarks", r[6]);
				w.addProperty("requestDate", r[7]);
				w.addProperty("status", Integer.parseInt(r[8]));
				w.addProperty("sha256", r[9]);
				w.addProperty("trustLevel", Integer.parseInt(r[10]));
				if (r.length > 11 && !r[11].isEmpty()) {
					w.addProperty("approveRejectDate", r[11]);
				}
				a.whitelist.add(w);
			}
		}
		accounts.put(email.toLowerCase(Locale.ROOT), a);
		return a;
	}

	private static JsonObject license(String key, String activation, int count, int used, double validity, String expiry, String creation) {
		JsonObject l = new JsonObject();
		l.addProperty("productKey", key);
		l.addProperty("activationDate", activation);
		l.addProperty("licCount", count);
		l.addProperty("licUsed", used);
		l.addProperty("validityPeriod", validity);
		l.addProperty("expiryDate", expiry);
		l.addProperty("creationDate", creation);
		return l;
	}

	private Account account(String email) {
		return email == null ? null : accounts.get(email.toLowerCase(Locale.ROOT));
	}

	void handle(String name, Call call) throws Exception {
		if ("contactUs".equals(name)) {
			contactUs(call);
			return;
		}
		JsonObject q = call.info();
		JsonObject reply;
		synchronized (this) {
			reply = reply(name, q);
		}
		if (reply == null) {
			call.plain("###");
		} else {
			call.sealed(reply, Call.str(q, "machineId"));
		}
	}

	/**
	 * The reply to one portal call, or null when the call needs a session and its token has none.
	 */
	private JsonObject reply(String name, JsonObject q) {
		switch (name) {
		case "createAccount": return createAccount(q);
		case "createAccountFb": return createAccountFb(q);
		case "login": return login(q);
		case "loginFb": return loginFb(q);
		case "forgetPassword": return result(account(Call.str(q, "email")) != null ? 1 : 0);
		default: break;
		}
		String token = Call.str(q, "token");
		Account a = token == null ? null : sessions.get(token);
		if (a == null) {
			return null;
		}
		switch (name) {
		case "logout":
			sessions.remove(token);
			return result(0);
		case "getSummary": return summary(a);
		case "getDevices": return devices(a);
		case "getDeviceDetail": return deviceDetail(a, Call.str(q, "selectedMachineId"));
		case "addDevice": return addDevice(a, Call.str(q, "deviceId"), Call.str(q, "deviceName"));
		case "updateDevice":
			String id = Call.str(q, "deviceId");
			if (!a.devices.containsKey(id)) {
				return result(1);
			}
			a.devices.put(id, Call.str(q, "deviceName"));
			return result(0);
		case "deactivateDevice": return result(a.devices.remove(Call.str(q, "deviceId")) != null ? 0 : 1);
		case "getLicenses":
			JsonObject licenses = new JsonObject();
			licenses.add("license", array(a.licenses));
			return licenses;
		case "getRequestWhitelistApproval":
			JsonObject whitelist = new JsonObject();
			whitelist.add("result", array(a.whitelist));
			return whitelist;
		case "getUavDetection":
			JsonObject detection = new JsonObject();
			detection.addProperty("status", scans.status(Call.str(q, "sha256"), q.get("filesize").getAsLong()));
			detection.addProperty("premium", a.paid ? 1 : 0);
			return detection;
		case "approveRequestWhitelist": return approve(a, q);
		case "getVirus": return virus(machines.get(Call.str(q, "selectedMachineId")));
		default: throw new IllegalArgumentException("Unknown portal call " + name);
		}
	}

	private static JsonObject result(int code) {
		JsonObject r = new JsonObject();
		r.addProperty("result", code);
		return r;
	}

	private static JsonArray array(List<JsonObject> list) {
		JsonArray array = new JsonArray();
		for (JsonObject o : list) {
			array.add(o);
		}
		return array;
	}

	/**
	 * result 0 for a new account, 1 when the email is taken.
	 */
	private JsonObject createAccount(JsonObject q) {
		String email = Call.str(q, "email");
		if (email == null || account(email) != null) {
			return result(1);
		}
		create(email, Call.str(q, "password"), Call.str(q, "firstname"), Call.str(q, "lastname"));
		return result(0);
	}

	/**
	 * A new account linked to the Facebook user whose access token came as facebookId; it starts
	 * a session. result 1 for an unknown token or a taken email.
	 */
	private JsonObject createAccountFb(JsonObject q) {
		Graph.User user = graph.user(Call.str(q, "facebookId"));
		String email = Call.str(q, "email");
		if (user == null || email == null || account(email) != null) {
			return result(1);
		}
		Account a = create(email, null, Call.str(q, "firstname"), Call.str(q, "lastname"));
		a.facebookId = user.id;
		return session(a);
	}

	/**
	 * result 0 with a session, 1 for a wrong password, 2 for an unknown email.
	 */
	private JsonObject login(JsonObject q) {
		Account a = account(Call.str(q, "email"));
		if (a == null) {
			return result(2);
		}
		if (a.password == null || !a.password.equals(Call.str(q, "password"))) {
			return result(1);
		}
		return session(a);
	}

	/**
	 * result 0 with a session for the account linked to the token's Facebook user, else 2.
	 */
	private JsonObject loginFb(JsonObject q) {
		Graph.User user = graph.user(Call.str(q, "facebookId"));
		for (Account a : accounts.values()) {
			if (user != null && user.id.equals(a.facebookId)) {
				return session(a);
			}
		}
		return result(2);
	}

	/**
	 * A new session token. An account's first sign-in also gets a trial licence (trialLicense).
	 */
	private JsonObject session(Account a) {
		StringBuilder token = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			token.append(String.format(Locale.ROOT, "%08x", random.nextInt()));
		}
		sessions.put(token.toString(), a);
		JsonObject r = result(0);
		r.addProperty("name", a.name);
		r.addProperty("token", token.toString());
		r.addProperty("photoId", "default.png");
		r.addProperty("email", a.email);
		if (!a.loggedIn) {
			a.loggedIn = true;
			String now = StubServer.now();
			a.licenses.add(license(String.format(Locale.ROOT, "TRIAL-%08X", random.nextInt()), now, 1, 1, 1,
					StubServer.stamp(LocalDateTime.now().plusMonths(1)), now));
			r.addProperty("trialLicense", true);
		}
		return r;
	}

	private JsonObject summary(Account a) {
		int infected = 0, mobile = 0, cleanMobile = 0, infectedMobile = 0;
		int[] editions = new int[3];
		for (String id : a.devices.keySet()) {
			Machines.Machine m = machines.get(id);
			int sick = m.infected();
			infected += sick;
			editions[m.licEdition]++;
			if (m.deviceType == 1) {
				mobile++;
				cleanMobile += 1 - sick;
				infectedMobile += sick;
			}
		}
		JsonObject r = new JsonObject();
		r.addProperty("device", String.valueOf(a.devices.size()));
		r.addProperty("infected", String.valueOf(infected));
		r.addProperty("clean", String.valueOf(a.devices.size() - infected));
		r.addProperty("mobile", String.valueOf(mobile));
		r.addProperty("pro", String.valueOf(editions[2]));
		r.addProperty("essentials", String.valueOf(editions[1]));
		r.addProperty("lite", String.valueOf(editions[0]));
		r.addProperty("cleanMobile", String.valueOf(cleanMobile));
		r.addProperty("infectedMobile", String.valueOf(infectedMobile));
		return r;
	}

	private JsonObject devices(Account a) {
		JsonArray list = new JsonArray();
		for (Map.Entry<String, String> d : a.devices.entrySet()) {
			Machines.Machine m = machines.get(d.getKey());
			JsonObject o = new JsonObject();
			o.addProperty("prodId", m.prodId);
			o.addProperty("machineId", m.id);
			o.addProperty("name", d.getValue());
			o.addProperty("licEdition", m.licEdition);
			o.addProperty("infected", m.infected());
			o.addProperty("deviceType", m.deviceType);
			list.add(o);
		}
		JsonObject r = new JsonObject();
		r.add("device", list);
		return r;
	}

	private JsonObject deviceDetail(Account a, String id) {
		if (!a.devices.containsKey(id)) {
			return result(1);
		}
		Machines.Machine m = machines.get(id);
		JsonObject r = new JsonObject();
		r.addProperty("deviceType", m.deviceType);
		r.addProperty("licEdition", m.licEdition);
		r.addProperty("machineName", a.devices.get(id));
		r.addProperty("productKey", m.productKey);
		r.addProperty("policyName", m.policyName);
		r.addProperty("avStatus", m.avStatus);
		r.addProperty("uavStatus", m.uavStatus);
		r.addProperty("expiryDate", m.expiryDate);
		r.addProperty("lastCheckInDate", m.lastCheckInDate);
		r.addProperty("infected", m.infected());
		return r;
	}

	/**
	 * result 1 for an unknown device id, 0 for a device already in an account, 2 when added
	 * (with type, infected, deviceType and prodId).
	 */
	private JsonObject addDevice(Account a, String id, String name) {
		Machines.Machine m = machines.get(id);
		if (m == null) {
			return result(1);
		}
		for (Account other : accounts.values()) {
			if (other.devices.containsKey(id)) {
				return result(0);
			}
		}
		a.devices.put(id, name == null || name.isEmpty() ? m.name : name);
		JsonObject r = result(2);
		r.addProperty("type", m.licEdition);
		r.addProperty("infected", m.infected());
		r.addProperty("deviceType", m.deviceType);
		r.addProperty("prodId", m.prodId);
		return r;
	}

	/**
	 * result 0 when a paid account decides one of its pending requests (status 1 approved, 3
	 * rejected); 1 for an account without a paid licence, 2 for an unknown request.
	 */
	private JsonObject approve(Account a, JsonObject q) {
		if (!a.paid) {
			return result(1);
		}
		for (JsonObject w : a.whitelist) {
			if (w.get("id").getAsLong() == q.get("id").getAsLong()) {
				w.addProperty("status", q.get("approve").getAsBoolean() ? 1 : 3);
				w.addProperty("approveRejectDate", StubServer.now());
				w.addProperty("approveRemarks", Call.str(q, "remarks"));
				return result(0);
			}
		}
		return result(2);
	}

	private static JsonObject virus(Machines.Machine m) {
		JsonObject r = new JsonObject();
		if (m == null) {
			r.addProperty("threatDetected", 0);
			r.addProperty("potentialThreatDetected", 0);
			return r;
		}
		synchronized (m) {
			r.addProperty("threatDetected", m.threats.isEmpty() ? 0 : 1);
			r.addProperty("potentialThreatDetected", m.potentialThreats.isEmpty() ? 0 : 1);
			r.add("threatList", array(m.threats));
			r.add("potentialThreatList", array(m.potentialThreats));
		}
		return r;
	}

	/**
	 * contactUs: multipart with "info" (the envelope without "info="), noOfFiles and file0…; the
	 * message and its files are kept under the work folder.
	 */
	private void contactUs(Call call) throws Exception {
		Multipart form = call.multipart();
		JsonObject q;
		try {
			q = Call.open(form.value("info"));
		} catch (Exception e) {
			call.plain("###");
			return;
		}
		// messages kept from earlier runs in the same work folder stay as they are
		Path dir;
		do {
			dir = contact.resolve(String.valueOf(ids.incrementAndGet()));
		} while (Files.exists(dir));
		Files.createDirectories(dir);
		Files.write(dir.resolve("message.json"), q.toString().getBytes(StandardCharsets.UTF_8));
		for (Multipart.Part part : form.parts) {
			if (part.filename != null) {
				Files.write(dir.resolve(part.name + "_" + Path.of(part.filename).getFileName()), part.data);
			}
		}
		call.sealed(result(0), Call.str(q, "machineId"));
	}
}
