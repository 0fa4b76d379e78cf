/*
 * What the device gives every app's process and a JVM has not, added when a test run starts
 * (surefire's listener): the "AndroidKeyStore" provider and Android's HTTPS connections.
 */
package stubs.platform;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.net.URL;
import java.security.Security;

public class Install extends RunListener {
	@Override
	public void testRunStarted(Description description) throws Exception {
		if (Security.getProvider("AndroidKeyStore") == null) {
			Security.addProvider(new AndroidKeyStore());
			// Made before the factory is set, so it keeps the JVM's own https handler.
			URL jvmHttps = new URL("https://localhost/");
			URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new AndroidHttps.Handler(jvmHttps) : null);
		}
	}
}
