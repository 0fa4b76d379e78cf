/*
 * A stand-in for the vendor's servers (and Facebook's Graph host) that the app talks to, for
 * tests only: one HTTPS listener on 127.0.0.1 answers every host name, routed by path.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Runs one HTTPS server that answers each request by its path. main reads flag/value pairs, loads
 * the PKCS12 keystore into a TLS context, and starts the server on the bind address with a cached
 * thread pool, printing READY once it has started. The constructor builds the Machines, Scans,
 * Graph and Portal handlers over the data and work directories, handing the same Machines to Scans
 * and Portal. serve sends each request to whatever route returns: exact paths first, then prefixes
 * and the Graph pattern, with 404 for anything unmatched and 500 carrying the exception text when
 * a handler throws.
 */
public class StubServer {

	interface Handler {
		void handle(Call call) throws Exception;
	}

	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final Machines machines;
	private final Scans scans;
	private final Graph graph;
	private final Portal portal;
	private final Path photos;
	private final Path supportPage;

	StubServer(Path data, Path work) throws IOException {
		machines = new Machines(data);
		scans = new Scans(data, work, machines);
		graph = new Graph(data);
		portal = new Portal(data, work, machines, scans, graph);
		photos = data.resolve("photos");
		supportPage = data.resolve("support.html");
	}

	/**
	 * Usage: --port 443 --keystore stub-keystore.p12 [--storepass changeit] --data DIR --work DIR [--bind 127.0.0.1]
	 */
	public static void main(String[] args) throws Exception {
		int port = 443;
		String keystore = null, storepass = "changeit", data = "data", work = "work", bind = "127.0.0.1";
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
			case "--port": port = Integer.parseInt(args[i + 1]); break;
			case "--keystore": keystore = args[i + 1]; break;
			case "--storepass": storepass = args[i + 1]; break;
			case "--data": data = args[i + 1]; break;
			case "--work": work = args[i + 1]; break;
			case "--bind": bind = args[i + 1]; break;
			default: throw new IllegalArgumentException(args[i]);
			}
		}
		Path workDir = Paths.get(work);
		Files.createDirectories(workDir);
		StubServer stub = new StubServer(Paths.get(data), workDir);

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get(keystore))) {
			ks.load(in, storepass.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, storepass.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(bind), port), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", stub::serve);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("READY");
		System.out.flush();
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			Call call = new Call(exchange);
			Handler handler = route(call.path());
			if (handler == null) {
				call.send(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			} else {
				handler.handle(call);
			}
		} catch (Exception e) {
			e.printStackTrace();
			byte[] msg = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(500, msg.length);
			exchange.getResponseBody().write(msg);
		} finally {
			exchange.close();
		}
	}

	private Handler route(String path) {
		switch (path) {
		case "/portal/api/checkPhone": return machines::checkPhone;
		case "/Referral/GetMachineId.php": return machines::issue;
		case "/Referral/GetExpiryDate.php": return machines::expiry;
		case "/GetOnDemandStatusList_v3.php": return scans::lookup;
		case "/UploadScan.php": return scans::upload;
		case "/GetScanResult.php": return scans::poll;
		case "/GetAvNames.php": return scans::avNames;
		case "/falsepositive_mobile/upload/index.php": return scans::reportUpload;
		case "/falsepositive_mobile/upload/SendEmail.php": return scans::reportSend;
		case "/support": return call -> call.send(200, "text/html; charset=utf-8", Files.readAllBytes(supportPage));
		default: break;
		}
		if (path.startsWith("/portal/api/") || path.startsWith("/api/")) {
			String name = path.substring(path.lastIndexOf('/') + 1);
			return call -> portal.handle(name, call);
		}
		if (path.startsWith("/portal/protected/runtime/photo/")) {
			return this::photo;
		}
		// The SDK joins its version and the app's path as given: "/v3.2//me/permissions/".
		if (path.matches("(/v\\d+(\\.\\d+)?)?/+me(/permissions)?/?")) {
			return graph::handle;
		}
		return null;
	}

	private void photo(Call call) throws IOException {
		Path file = photos.resolve(Paths.get(call.path()).getFileName().toString());
		if (Files.isRegularFile(file)) {
			call.send(200, "image/png", Files.readAllBytes(file));
		} else {
			call.send(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * The rows of a '|'-separated data file; blank lines and lines starting with '#' are skipped.
	 */
	static List<String[]> rows(Path file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		if (Files.exists(file)) {
			for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
				if (!line.trim().isEmpty() && !line.startsWith("#")) {
					rows.add(line.split("\\|", -1));
				}
			}
		}
		return rows;
	}

	static String now() {
		return stamp(LocalDateTime.now());
	}

	static String stamp(LocalDateTime time) {
		return time.format(STAMP);
	}
}
