/*
 * Writes HTTP responses two ways: writeSimpleResponse sends a complete fixed-length reply at once,
 * while a Response instance streams its body in chunked encoding. A chunked reply must be finished
 * in order: add calls, then closeChunks, any addTrailingHeader calls, then closeTrailer.
 */
package fitnesse.http;

import java.io.IOException;
import java.io.OutputStream;

public class Response {
	private String format;
	private OutputStream output;

	public Response(String format, OutputStream output) throws IOException {
		this.format = format;
		this.output = output;
		// Headers go out as soon as the object exists, so the status is always 200 and the content
		// type is fixed at construction.
		write("HTTP/1.1 200 OK\r\nContent-Type: " + (isXmlFormat() ? "text/xml" : "text/html")
				+ "; charset=utf-8\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n");
	}

	public static void writeSimpleResponse(OutputStream output, String status, String header, byte[] body) throws IOException {
		output.write(("HTTP/1.1 " + status + "\r\n" + header + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
		output.write(body);
	}

	private void write(String text) throws IOException {
		output.write(text.getBytes("ISO-8859-1"));
	}

	public boolean isXmlFormat() {
		return "xml".equals(format);
	}

	public void add(String text) throws IOException {
		add(text.getBytes("UTF-8"));
	}

	public void add(byte[] bytes) throws IOException {
		// An empty chunk would read as the zero-length end marker, so empty input writes nothing.
		if (bytes.length == 0)
			return;
		// The size line is hexadecimal: a 26-byte chunk starts with 1a.
		write(Integer.toHexString(bytes.length) + "\r\n");
		output.write(bytes);
		write("\r\n");
	}

	public void closeChunks() throws IOException {
		write("0\r\n");
	}

	public void addTrailingHeader(String key, String value) throws IOException {
		write(key + ": " + value + "\r\n");
	}

	public void closeTrailer() throws IOException {
		write("\r\n");
	}

	public void close() throws IOException {
		output.close();
	}
}
