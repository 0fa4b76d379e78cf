/*
 * An HTTPS connection as Android's HTTP stack makes it, on the JVM's own connection: a streaming
 * mode applies only to a request with a body. (Once one is set, the JVM's connection refuses to
 * read the reply to a request without a body, and Facebook's SDK sets one on every Graph request.)
 */
package stubs.platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.Proxy;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * Forwards every call to a JVM HttpsURLConnection, except for chunked streaming. A chunk length
 * set while output is off is held until setDoOutput(true), whereas the JVM class applies it at
 * once.
 */
class AndroidHttps extends HttpsURLConnection {

	static class Handler extends URLStreamHandler {
		private final URL jvmHttps;

		Handler(URL jvmHttps) {
			this.jvmHttps = jvmHttps;
		}

		@Override
		protected URLConnection openConnection(URL u) throws IOException {
			// Resolving the full URL against a URL made with the JVM's https handler makes the
			// inner connection the JVM's own, not another AndroidHttps.
			return new AndroidHttps((HttpsURLConnection) new URL(jvmHttps, u.toExternalForm()).openConnection());
		}

		@Override
		protected URLConnection openConnection(URL u, Proxy p) throws IOException {
			return new AndroidHttps((HttpsURLConnection) new URL(jvmHttps, u.toExternalForm()).openConnection(p));
		}

		@Override
		protected int getDefaultPort() {
			return 443;
		}
	}

	private final HttpsURLConnection c;
	/** A chunk length set before the request was known to have a body. */
	private Integer chunkLength;

	AndroidHttps(HttpsURLConnection c) {
		super(c.getURL());
		this.c = c;
	}

	@Override public void setChunkedStreamingMode(int length) {
		if (c.getDoOutput()) {
			c.setChunkedStreamingMode(length);
		} else {
			// Held, not applied: if setDoOutput(true) never follows, this length is never passed
			// on.
			chunkLength = length;
		}
	}

	@Override public void setDoOutput(boolean doOutput) {
		c.setDoOutput(doOutput);
		// The held length is applied once and then cleared, so turning output off and on again
		// does not reapply it. A call with false leaves a held length waiting.
		if (doOutput && chunkLength != null) {
			c.setChunkedStreamingMode(chunkLength);
			chunkLength = null;
		}
	}

	@Override public void connect() throws IOException { c.connect(); }
	@Override public void disconnect() { c.disconnect(); }
	@Override public boolean usingProxy() { return c.usingProxy(); }
	@Override public void setConnectTimeout(int timeout) { c.setConnectTimeout(timeout); }
	@Override public int getConnectTimeout() { return c.getConnectTimeout(); }
	@Override public void setReadTimeout(int timeout) { c.setReadTimeout(timeout); }
	@Override public int getReadTimeout() { return c.getReadTimeout(); }
	@Override public URL getURL() { return c.getURL(); }
	@Override public int getContentLength() { return c.getContentLength(); }
	@Override public long getContentLengthLong() { return c.getContentLengthLong(); }
	@Override public String getContentType() { return c.getContentType(); }
	@Override public String getContentEncoding() { return c.getContentEncoding(); }
	@Override public long getExpiration() { return c.getExpiration(); }
	@Override public long getDate() { return c.getDate(); }
	@Override public long getLastModified() { return c.getLastModified(); }
	@Override public String getHeaderField(String name) { return c.getHeaderField(name); }
	@Override public Map<String, List<String>> getHeaderFields() { return c.getHeaderFields(); }
	@Override public int getHeaderFieldInt(String name, int fallback) { return c.getHeaderFieldInt(name, fallback); }
	@Override public long getHeaderFieldLong(String name, long fallback) { return c.getHeaderFieldLong(name, fallback); }
	@Override public long getHeaderFieldDate(String name, long fallback) { return c.getHeaderFieldDate(name, fallback); }
	@Override public String getHeaderFieldKey(int n) { return c.getHeaderFieldKey(n); }
	@Override public String getHeaderField(int n) { return c.getHeaderField(n); }
	@Override public Object getContent() throws IOException { return c.getContent(); }
	@Override public Object getContent(Class<?>[] classes) throws IOException { return c.getContent(classes); }
	@Override public Permission getPermission() throws IOException { return c.getPermission(); }
	@Override public InputStream getInputStream() throws IOException { return c.getInputStream(); }
	@Override public OutputStream getOutputStream() throws IOException { return c.getOutputStream(); }
	@Override public InputStream getErrorStream() { return c.getErrorStream(); }
	@Override public String toString() { return c.toString(); }
	@Override public void setDoInput(boolean doInput) { c.setDoInput(doInput); }
	@Override public boolean getDoInput() { return c.getDoInput(); }
	@Override public boolean getDoOutput() { return c.getDoOutput(); }
	@Override public void setAllowUserInteraction(boolean allow) { c.setAllowUserInteraction(allow); }
	@Override public boolean getAllowUserInteraction() { return c.getAllowUserInteraction(); }
	@Override public void setUseCaches(boolean useCaches) { c.setUseCaches(useCaches); }
	@Override public boolean getUseCaches() { return c.getUseCaches(); }
	@Override public void setIfModifiedSince(long since) { c.setIfModifiedSince(since); }
	@Override public long getIfModifiedSince() { return c.getIfModifiedSince(); }
	@Override public boolean getDefaultUseCaches() { return c.getDefaultUseCaches(); }
	@Override public void setDefaultUseCaches(boolean useCaches) { c.setDefaultUseCaches(useCaches); }
	@Override public void setRequestProperty(String key, String value) { c.setRequestProperty(key, value); }
	@Override public void addRequestProperty(String key, String value) { c.addRequestProperty(key, value); }
	@Override public String getRequestProperty(String key) { return c.getRequestProperty(key); }
	@Override public Map<String, List<String>> getRequestProperties() { return c.getRequestProperties(); }
	@Override public void setFixedLengthStreamingMode(int length) { c.setFixedLengthStreamingMode(length); }
	@Override public void setFixedLengthStreamingMode(long length) { c.setFixedLengthStreamingMode(length); }
	@Override public void setAuthenticator(Authenticator auth) { c.setAuthenticator(auth); }
	@Override public void setInstanceFollowRedirects(boolean follow) { c.setInstanceFollowRedirects(follow); }
	@Override public boolean getInstanceFollowRedirects() { return c.getInstanceFollowRedirects(); }
	@Override public void setRequestMethod(String method) throws ProtocolException { c.setRequestMethod(method); }
	@Override public String getRequestMethod() { return c.getRequestMethod(); }
	@Override public int getResponseCode() throws IOException { return c.getResponseCode(); }
	@Override public String getResponseMessage() throws IOException { return c.getResponseMessage(); }
	@Override public String getCipherSuite() { return c.getCipherSuite(); }
	@Override public Certificate[] getLocalCertificates() { return c.getLocalCertificates(); }
	@Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return c.getServerCertificates(); }
	@Override public Principal getPeerPrincipal() throws SSLPeerUnverifiedException { return c.getPeerPrincipal(); }
	@Override public Principal getLocalPrincipal() { return c.getLocalPrincipal(); }
	@Override public void setHostnameVerifier(HostnameVerifier verifier) { c.setHostnameVerifier(verifier); }
	@Override public HostnameVerifier getHostnameVerifier() { return c.getHostnameVerifier(); }
	@Override public void setSSLSocketFactory(SSLSocketFactory factory) { c.setSSLSocketFactory(factory); }
	@Override public SSLSocketFactory getSSLSocketFactory() { return c.getSSLSocketFactory(); }
	@Override public Optional<SSLSession> getSSLSession() { return c.getSSLSession(); }
}
