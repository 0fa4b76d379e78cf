/*
 * Part of the stand-in for the vendor's servers: reads a multipart/form-data body as the app's
 * upload tasks write it (boundaries "*****" and "GH2030…", file parts with or without a type).
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a multipart body by scanning its bytes for the CRLF-prefixed delimiter. Each part keeps
 * the name and filename from its header and the bytes up to the next delimiter, and part or value
 * returns the first part with a given name.
 */
class Multipart {
	private static final Pattern NAME = Pattern.compile("(?<![A-Za-z])name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	static class Part {
		String name;
		String filename;
		byte[] data;
	}

	final List<Part> parts = new ArrayList<>();

	Multipart(byte[] body, String boundary) {
		// With a CRLF in front, every delimiter, the first one included, is "\r\n--" + boundary.
		byte[] b = new byte[body.length + 2];
		b[0] = '\r';
		b[1] = '\n';
		System.arraycopy(body, 0, b, 2, body.length);
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

		int pos = indexOf(b, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') {
				break;
			}
			start += 2;
			int next = indexOf(b, delimiter, start);
			int headEnd = indexOf(b, blank, start);
			if (next < 0 || headEnd < 0) {
				break;
			}
			String head = new String(b, start, headEnd - start, StandardCharsets.ISO_8859_1);
			Part part = new Part();
			part.name = find(NAME, head);
			part.filename = find(FILENAME, head);
			part.data = Arrays.copyOfRange(b, Math.min(headEnd + 4, next), next);
			parts.add(part);
			pos = next;
		}
	}

	Part part(String name) {
		for (Part part : parts) {
			if (name.equals(part.name)) {
				return part;
			}
		}
		return null;
	}

	String value(String name) {
		Part part = part(name);
		return part == null ? null : new String(part.data, StandardCharsets.UTF_8);
	}

	private static String find(Pattern pattern, String head) {
		Matcher m = pattern.matcher(head);
		return m.find() ? m.group(1) : null;
	}

	static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
