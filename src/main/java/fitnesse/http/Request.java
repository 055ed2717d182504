/*
 * Parses one HTTP request from a raw stream. The request line gives the resource, the query string
 * and the body give name-value inputs, and headers are scanned only for Content-Length. Query and
 * body inputs share one map, so a body value replaces a query value of the same name.
 */
package fitnesse.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class Request {
	private String resource;
	private Map<String, String> inputs = new HashMap<String, String>();

	public Request(InputStream input) throws IOException {
		// The second space-separated token of the request line is the URI; its leading slash is
		// dropped, so /A.B?remoteTest yields resource A.B.
		String uri = readLine(input).split(" ")[1];
		int query = uri.indexOf('?');
		if (query < 0) {
			resource = URLDecoder.decode(uri.substring(1), "UTF-8");
		} else {
			resource = URLDecoder.decode(uri.substring(1, query), "UTF-8");
			parseInputs(uri.substring(query + 1));
		}

		int contentLength = 0;
		// Headers end at the first empty line; a stream that ends early also gives an empty line,
		// which stops the loop.
		for (String header = readLine(input); header.length() > 0; header = readLine(input)) {
			if (header.toLowerCase().startsWith("content-length:"))
				contentLength = Integer.parseInt(header.substring(15).trim());
		}
		// With no Content-Length, zero bytes are read, and the empty string adds no inputs.
		parseInputs(new String(input.readNBytes(contentLength), "UTF-8"));
	}

	private String readLine(InputStream input) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = input.read(); c != -1 && c != '\n'; c = input.read()) {
			if (c != '\r')
				line.write(c);
		}
		return line.toString("UTF-8");
	}

	private void parseInputs(String query) throws IOException {
		for (String pair : query.split("&")) {
			if (pair.length() == 0)
				continue;
			int equals = pair.indexOf('=');
			// A name without '=' is still recorded with an empty value, so hasInput sees bare
			// flags such as remoteTest or debug.
			if (equals < 0)
				inputs.put(URLDecoder.decode(pair, "UTF-8"), "");
			else
				inputs.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
						URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
		}
	}

	public String getResource() {
		return resource;
	}

	public boolean hasInput(String name) {
		return inputs.containsKey(name);
	}

	public String getInput(String name) {
		return inputs.get(name);
	}
}
