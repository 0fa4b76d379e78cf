package com.dorrevex.secureaplus;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in vendor server (stubs/server) as its own process, once per JVM, and lets a
 * test wait for the app's background work.
 */
public final class TestSupport {

	/** The stand-in server's folder, where its data and its working files are. */
	public static final String SERVER = System.getProperty("stub.server.dir", "../stubs/server");

	private TestSupport() {
	}

	public static synchronized void startServer() throws Exception {
		// The address that the hosts file (-Djdk.net.hosts.file) gives the vendor's hosts.
		String address = InetAddress.getByName("service.example").getHostAddress();
		if (listening(address)) {
			return;
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		ProcessBuilder builder = new ProcessBuilder(java, "-cp",
				SERVER + "/target/classes" + File.pathSeparator + SERVER + "/target/lib/*", "stubs.server.StubServer",
				"--port", "443", "--keystore", SERVER + "/target/stub-keystore.p12",
				"--data", SERVER + "/data", "--work", SERVER + "/target/work", "--bind", address);
		builder.redirectErrorStream(true);
		Process process = builder.start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		while ((line = output.readLine()) != null && !line.contains("READY")) {
			System.out.println("[stub server] " + line);
		}
		if (line == null) {
			throw new IllegalStateException("stub server did not start");
		}
		Thread drain = new Thread(() -> {
			try {
				while (output.readLine() != null) {
					// keep the pipe empty
				}
			} catch (IOException ignored) {
			}
		});
		drain.setDaemon(true);
		drain.start();
	}

	private static boolean listening(String address) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(address, 443), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Clicks a dialog button and runs what its handler posted. */
	public static void click(android.app.Dialog dialog, int which) {
		android.view.View button = dialog instanceof android.support.v7.app.AlertDialog
				? ((android.support.v7.app.AlertDialog) dialog).getButton(which)
				: ((android.app.AlertDialog) dialog).getButton(which);
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds, for at most the given seconds.
	 */
	public static void waitFor(BooleanSupplier condition, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in " + seconds + " s");
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
