/*
 * Part of the stand-in for the vendor's servers: the machines it knows (seeded from
 * data/machines.txt and data/infections.txt, plus every id GetMachineId.php issues), the
 * phone → machine id record of checkPhone, and each machine's expiry date and infections.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class Machines {

	static class Machine {
		String id;
		int licEdition;
		int deviceType;
		int infected;
		String name;
		String prodId;
		String productKey;
		String policyName;
		int avStatus;
		int uavStatus;
		String expiryDate;
		String lastCheckInDate;
		String deviceInfo;
		final List<JsonObject> threats = new ArrayList<>();
		final List<JsonObject> potentialThreats = new ArrayList<>();

		synchronized int infected() {
			return infected == 1 || !threats.isEmpty() ? 1 : 0;
		}
	}

	private final Map<String, Machine> machines = new ConcurrentHashMap<>();
	private final Map<String, String> phones = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();

	Machines(Path data) throws IOException {
		// id|licEdition|deviceType|infected|name|prodId|productKey|policyName|avStatus|uavStatus|expiryDate|lastCheckInDate
		for (String[] r : StubServer.rows(data.resolve("machines.txt"))) {
			Machine m = new Machine();
			m.id = r[0];
			m.licEdition = Integer.parseInt(r[1]);
			m.deviceType = Integer.parseInt(r[2]);
			m.infected = Integer.parseInt(r[3]);
			m.name = r[4];
			m.prodId = r[5];
			m.productKey = r[6];
			m.policyName = r[7];
			m.avStatus = Integer.parseInt(r[8]);
			m.uavStatus = Integer.parseInt(r[9]);
			m.expiryDate = r[10];
			m.lastCheckInDate = r[11];
			machines.put(m.id, m);
		}
		// machineId|potential (0/1)|filename|lastScan|Engine:Name;Engine:Name
		for (String[] r : StubServer.rows(data.resolve("infections.txt"))) {
			List<String[]> viruses = new ArrayList<>();
			for (String v : r[4].split(";")) {
				viruses.add(v.split(":", 2));
			}
			addThreat(r[0], "1".equals(r[1]), r[2], viruses, r[3]);
		}
	}

	Machine get(String id) {
		return id == null ? null : machines.get(id);
	}

	/**
	 * Records a file found infected on a machine; an unknown machine keeps nothing.
	 */
	void addThreat(String machineId, boolean potential, String filename, List<String[]> viruses, String lastScan) {
		Machine m = get(machineId);
		if (m == null) {
			return;
		}
		JsonArray list = new JsonArray();
		for (String[] v : viruses) {
			JsonObject virus = new JsonObject();
			virus.addProperty("engine", v[0]);
			virus.addProperty("name", v[1]);
			virus.addProperty("lastScan", lastScan);
			list.add(virus);
		}
		JsonObject threat = new JsonObject();
		threat.addProperty("filename", filename);
		threat.add("virus", list);
		synchronized (m) {
			(potential ? m.potentialThreats : m.threats).add(threat);
		}
	}

	/**
	 * checkPhone: {uniqueId, machineId?} → plain JSON. With a machineId the pair is recorded
	 * ({"result":0}); without, a recorded phone gets {"result":1,"machineId":…}, others
	 * {"result":0}.
	 */
	void checkPhone(Call call) throws Exception {
		JsonObject q = call.info();
		String uniqueId = Call.str(q, "uniqueId");
		String machineId = Call.str(q, "machineId");
		JsonObject r = new JsonObject();
		if (uniqueId != null && machineId != null) {
			phones.put(uniqueId, machineId);
			r.addProperty("result", 0);
		} else if (uniqueId != null && phones.containsKey(uniqueId)) {
			r.addProperty("result", 1);
			r.addProperty("machineId", phones.get(uniqueId));
		} else {
			r.addProperty("result", 0);
		}
		call.json(r);
	}

	/**
	 * GetMachineId.php: issues a new mobile machine (lite, clean) and answers its id as plain text.
	 */
	void issue(Call call) throws IOException {
		Map<String, String> form = call.form();
		Machine m = new Machine();
		do {
			m.id = String.format(Locale.ROOT, "%016X", random.nextLong());
		} while (machines.containsKey(m.id));
		String cpu = form.getOrDefault("CPU", "");
		m.name = cpu.contains("(") && cpu.endsWith(")") ? cpu.substring(cpu.indexOf('(') + 1, cpu.length() - 1) : "Android";
		m.deviceType = 1;
		m.prodId = "MOBILE";
		m.productKey = "";
		m.policyName = "";
		m.expiryDate = StubServer.stamp(LocalDateTime.now().plusYears(1));
		m.lastCheckInDate = "null";
		m.deviceInfo = call.text();
		machines.put(m.id, m);
		call.plain(m.id);
	}

	/**
	 * GetExpiryDate.php: the machine's expiry date as plain text ("0" for an unknown id); the call
	 * counts as the machine's check-in.
	 */
	void expiry(Call call) throws IOException {
		Machine m = get(call.form().get("MachineID"));
		if (m == null) {
			call.plain("0");
			return;
		}
		m.lastCheckInDate = StubServer.now();
		call.plain(m.expiryDate);
	}
}
