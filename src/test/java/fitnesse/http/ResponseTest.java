/*
 * Checks that an empty add leaves the chunked body open: only the header's blank line comes before
 * the 2-byte ab chunk.
 */
package fitnesse.http;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class ResponseTest {
	@Test
	public void anEmptyAddWritesNoChunkThatWouldEndTheBody() throws Exception {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		Response response = new Response(null, output);
		response.add("");
		response.add("ab");

		assertTrue(output.toString("UTF-8").endsWith("\r\n\r\n2\r\nab\r\n"));
	}
}
