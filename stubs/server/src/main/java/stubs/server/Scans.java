/*
 * Part of the stand-in for the vendor's servers: the cloud scan. It knows the files of
 * data/known_files.txt and every file uploaded and scanned since it started, keeps the uploads
 * under the work folder, answers the status lookups, the scan polls, the engine names and the
 * false-positive reports.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

class Scans {
	static final int CLEAN = 0;
	static final int INFECTED = 1;
	static final int UNKNOWN = 2;

	private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

	/** A verdict: the status and, when infected, engine → virus name pairs. */
	static class Verdict {
		int status;
		final List<String[]> viruses = new ArrayList<>();
		String lastScan;
		String scanTime;

		JsonArray virusJson() {
			JsonArray list = new JsonArray();
			for (String[] v : viruses) {
				JsonObject virus = new JsonObject();
				virus.addProperty("Engine", v[0]);
				virus.addProperty("Name", v[1]);
				virus.addProperty("LastScan", lastScan);
				virus.addProperty("ScanTime", scanTime);
				list.add(virus);
			}
			return list;
		}
	}

	private static class Scan {
		String id;
		Verdict verdict;
		final AtomicInteger polls = new AtomicInteger();
	}

	private final List<String> engines = new ArrayList<>();
	private final Map<String, Verdict> files = new ConcurrentHashMap<>();
	private final Map<String, Scan> scans = new ConcurrentHashMap<>();
	private final AtomicInteger ids = new AtomicInteger();
	private final Path uploads;
	private final Path reports;
	private final Machines machines;

	Scans(Path data, Path work, Machines machines) throws IOException {
		this.machines = machines;
		for (String[] r : StubServer.rows(data.resolve("engines.txt"))) {
			engines.add(r[0].trim());
		}
		// SHA256HEX|size|status|Engine:VirusName;Engine:VirusName
		for (String[] r : StubServer.rows(data.resolve("known_files.txt"))) {
			Verdict v = new Verdict();
			v.status = Integer.parseInt(r[2]);
			if (r.length > 3 && !r[3].isEmpty()) {
				for (String virus : r[3].split(";")) {
					v.viruses.add(virus.split(":", 2));
				}
			}
			v.lastScan = StubServer.now();
			v.scanTime = "0";
			files.put(key(r[0], Long.parseLong(r[1])), v);
		}
		uploads = Files.createDirectories(work.resolve("uploads"));
		reports = Files.createDirectories(work.resolve("falsepositive"));
	}

	private static String key(String hash, long size) {
		return hash.toUpperCase(Locale.ROOT) + "_" + size;
	}

	/**
	 * CLEAN, INFECTED or UNKNOWN for a file by its hash and size.
	 */
	int status(String hash, long size) {
		Verdict v = hash == null ? null : files.get(key(hash, size));
		return v == null ? UNKNOWN : v.status;
	}

	/**
	 * GetOnDemandStatusList_v3.php: form files = JSON list (quotes escaped as \") of {filehash,
	 * filesize, packageName}; each comes back with its status and, when infected, its viruses.
	 */
	void lookup(Call call) throws IOException {
		String list = call.form().getOrDefault("files", "[]").replace("\\\"", "\"");
		JsonArray result = new JsonArray();
		for (JsonElement e : new JsonParser().parse(list).getAsJsonArray()) {
			JsonObject file = e.getAsJsonObject();
			String hash = Call.str(file, "filehash");
			long size = file.has("filesize") ? file.get("filesize").getAsLong() : 0;
			Verdict v = hash == null ? null : files.get(key(hash, size));
			file.addProperty("status", v == null ? UNKNOWN : v.status);
			if (v != null && v.status == INFECTED) {
				file.add("virus", v.virusJson());
			}
			result.add(file);
		}
		JsonObject reply = new JsonObject();
		reply.add("av", engineJson());
		reply.add("result", result);
		call.json(reply);
	}

	/**
	 * UploadScan.php: keeps the file, scans it and answers the scan id to poll.
	 */
	void upload(Call call) throws Exception {
		Multipart form = call.multipart();
		Multipart.Part file = form.part("file");
		if (file == null) {
			call.send(400, "text/plain", "No file".getBytes(StandardCharsets.UTF_8));
			return;
		}
		long start = System.nanoTime();
		StringBuilder hash = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(file.data)) {
			hash.append(String.format(Locale.ROOT, "%02X", b));
		}
		String key = key(hash.toString(), file.data.length);
		Files.write(uploads.resolve(key), file.data);

		Verdict known = files.get(key);
		Verdict v = new Verdict();
		if (new String(file.data, StandardCharsets.ISO_8859_1).contains(EICAR)) {
			for (String engine : engines) {
				v.viruses.add(new String[] {engine, "EICAR-Test-File"});
			}
		} else if (known != null && known.status == INFECTED) {
			v.viruses.addAll(known.viruses);
		}
		v.status = v.viruses.isEmpty() ? CLEAN : INFECTED;
		v.lastScan = StubServer.now();
		v.scanTime = String.format(Locale.ROOT, "%.3f", (System.nanoTime() - start) / 1e9);
		files.put(key, v);
		if (v.status == INFECTED) {
			machines.addThreat(form.value("machine_id"), false, file.filename, v.viruses, v.lastScan);
		}

		Scan scan = new Scan();
		scan.id = String.valueOf(ids.incrementAndGet());
		scan.verdict = v;
		scans.put(scan.id, scan);

		JsonObject reply = new JsonObject();
		reply.addProperty("id", scan.id);
		reply.addProperty("Result", "OK");
		reply.addProperty("TotalEngine", engines.size());
		call.json(reply);
	}

	/**
	 * GetScanResult.php: "In Progress" on the first poll of a scan, then "OK" with VirusName when
	 * infected; an id never issued times out.
	 */
	void poll(Call call) throws IOException {
		Scan scan = scans.get(call.form().getOrDefault("id", ""));
		JsonObject reply = new JsonObject();
		if (scan == null) {
			reply.addProperty("Result", "Timeout");
		} else {
			reply.addProperty("id", scan.id);
			reply.addProperty("TotalEngine", engines.size());
			if (scan.polls.getAndIncrement() == 0) {
				reply.addProperty("Result", "In Progress");
			} else {
				reply.addProperty("Result", "OK");
				if (scan.verdict.status == INFECTED) {
					reply.add("VirusName", scan.verdict.virusJson());
				}
			}
		}
		call.json(reply);
	}

	/**
	 * GetAvNames.php: one engine name a line.
	 */
	void avNames(Call call) throws IOException {
		call.plain(String.join("\n", engines));
	}

	private JsonArray engineJson() {
		JsonArray av = new JsonArray();
		for (String engine : engines) {
			av.add(engine);
		}
		return av;
	}

	/**
	 * falsepositive_mobile/upload/index.php: keeps the report (fields and file) in its own folder
	 * and answers its id.
	 */
	void reportUpload(Call call) throws IOException {
		Multipart form = call.multipart();
		int id = ids.incrementAndGet();
		Path dir = Files.createDirectories(reports.resolve(String.valueOf(id)));
		String text = "email=" + form.value("email") + "\ndescription=" + form.value("description")
				+ "\nfileName=" + form.value("fileName") + "\n";
		Files.write(dir.resolve("report.txt"), text.getBytes(StandardCharsets.UTF_8));
		Multipart.Part file = form.part("files");
		JsonObject entry = new JsonObject();
		entry.addProperty("id", id);
		if (file != null) {
			Files.write(dir.resolve(Path.of(file.filename).getFileName()), file.data);
			entry.addProperty("name", file.filename);
			entry.addProperty("size", file.data.length);
		}
		JsonArray list = new JsonArray();
		list.add(entry);
		JsonObject reply = new JsonObject();
		reply.add("files", list);
		call.json(reply);
	}

	/**
	 * falsepositive_mobile/upload/SendEmail.php: marks the report with that id sent.
	 */
	void reportSend(Call call) throws IOException {
		String id = call.multipart().value("id");
		Path dir = id == null || !id.matches("\\d+") ? null : reports.resolve(id);
		JsonObject reply = new JsonObject();
		if (dir != null && Files.isDirectory(dir)) {
			Files.write(dir.resolve("sent"), StubServer.now().getBytes(StandardCharsets.UTF_8));
			reply.addProperty("result", 0);
		} else {
			reply.addProperty("result", 1);
		}
		call.json(reply);
	}
}
