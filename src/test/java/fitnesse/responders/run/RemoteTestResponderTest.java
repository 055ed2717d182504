/*
 * Drives RemoteTestResponder end to end against a fake device. A daemon thread listening on port
 * 15001 reads two length-prefixed blocks per connection and answers with a canned or test-chosen
 * plist. Each test builds page A/B in a fresh temporary wiki whose MobileDevice property names two
 * hosts, so every run contacts the fake device twice. send pushes a raw HTTP request through a
 * real WikiServer thread and reads until the connection closes. The static fields record what the
 * device saw and are shared by all tests in the class.
 */
package fitnesse.responders.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fit.FitServer;
import fitnesse.FitNesseContext;
import fitnesse.WikiServer;
import fitnesse.http.Request;
import fitnesse.wiki.PageData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RemoteTestResponderTest {
	/**
	 * Three rows: InputText with no lastResult, Verify carrying a lastResult message, and Touch.
	 * Across the two hosts the HTML run reports 2 right and 2 wrong.
	 */
	private static final String ANSWER = "<plist version=\"1.0\"><array>"
			+ "<dict><key>command</key><string>InputText</string><key>className</key><string>UITextField</string>"
			+ "<key>monkeyID</key><string>name</string><key>args</key><array><string>a</string><string>b</string></array></dict>"
			+ "<dict><key>command</key><string>Verify</string><key>className</key><string>UILabel</string>"
			+ "<key>monkeyID</key><string>label</string><key>lastResult</key><string>Expected x</string></dict>"
			+ "<dict><key>command</key><string>Touch</string><key>className</key><string>UIButton</string></dict>"
			+ "</array></plist>";
	private static ServerSocket device;
	/**
	 * volatile because the device thread writes these and the test thread reads them.
	 */
	private static volatile int contacts = 0;
	private static volatile String received;
	/**
	 * A test may swap this before a run but must restore ANSWER afterwards, since every later test
	 * reads it.
	 */
	private static volatile String deviceAnswer = ANSWER;
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File wiki;
	private FitNesseContext context;

	@BeforeClass
	public static void startDevice() throws Exception {
		// Bound once for the whole class; the constructor throws if another process already holds
		// the port.
		device = new ServerSocket(15001);
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					while (true) {
						Socket socket = device.accept();
						contacts++;
						DataInputStream input = new DataInputStream(socket.getInputStream());
						// The first length-prefixed block is read and dropped; only the second,
						// the plist, is kept in received.
						input.readNBytes(input.readInt());
						received = new String(input.readNBytes(input.readInt()), "UTF-8");
						// Closing right after the answer is what lets the sender's readAllBytes
						// return.
						socket.getOutputStream().write(deviceAnswer.getBytes("UTF-8"));
						socket.close();
					}
				} catch (IOException e) {
					// the device is closed after the tests
				}
			}
		};
		// Daemon, so the endless accept loop never keeps the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	@AfterClass
	public static void stopDevice() throws Exception {
		device.close();
	}

	@Before
	public void makeWiki() throws Exception {
		wiki = folder.getRoot();
		File page = new File(wiki, "A/B");
		page.mkdirs();
		// The row holds a non-ASCII cell and an apostrophe, and later tests check that both
		// survive the trip to the device.
		Files.write(new File(page, "content.txt").toPath(), "!|Touch|UIButton|café|it's|\n".getBytes("UTF-8"));
		// Two hosts separated by ';' make each run contact the device twice; both name this
		// machine, so the one fake device answers both.
		Files.write(new File(page, "properties.xml").toPath(),
				"<properties><MobileDevice>127.0.0.1;localhost</MobileDevice></properties>".getBytes("UTF-8"));
		context = new FitNesseContext(wiki.getPath());
	}

	private String send(FitNesseContext context, String request) throws Exception {
		// Port 0 picks a free port; connecting before accept lets accept return at once, and the
		// listener is closed because only this one connection is needed.
		ServerSocket serverSocket = new ServerSocket(0);
		Socket client = new Socket(InetAddress.getLoopbackAddress(), serverSocket.getLocalPort());
		new Thread(new WikiServer(context, serverSocket.accept())).start();
		serverSocket.close();
		client.getOutputStream().write(request.getBytes("UTF-8"));
		// Reading to end of stream works because WikiServer closes the socket after each request.
		String answer = new String(client.getInputStream().readAllBytes(), "UTF-8");
		client.close();
		return answer;
	}

	@Test
	public void htmlRunShowsEachDevicesResultsAndEndsWithTheExitCode() throws Exception {
		// Switched on only for this one run and reset right after it.
		FitServer.enableSmartBox = true;
		String answer = send(context, "GET /A.B?remoteTest HTTP/1.1\r\n\r\n");
		FitServer.enableSmartBox = false;

		// The apostrophe and the é must reach the device exactly as written in the page.
		assertTrue(received.contains("<string>it's</string>") && received.contains("<string>café</string>"));
		assertTrue(received.endsWith("</plist>"));
		// In the hidden contents field the apostrophe appears as §, which the add-keyword script
		// turns back before saving.
		assertTrue(answer.contains("<input type='hidden' name='contents' value='!|Touch|UIButton|café|it§s|"));
		assertTrue(answer.contains("<input type='hidden' name='pageName' value='A.B'/>"));
		assertTrue(answer.contains("<script>VisibleDivLayer();</script>"));
		assertTrue(answer.contains("<H3>Target Device : 127.0.0.1</H3>"));
		assertTrue(answer.contains("<H3>Target Device : localhost</H3>"));
		// The InputText command cell is marked ignore and a class name with no lastResult passes.
		assertTrue(answer.contains("<td class='ignore'>InputText</td><td class='pass'>UITextField</td><td>name</td><td>a,b</td>"));
		// A lastResult marks the class cell failed and is shown after an hr.
		assertTrue(answer.contains("<td class='fail'>UILabel<hr>Expected x</td>"));
		assertTrue(answer.contains("<td class='ignore'>Touch</td><td>UIButton</td></tr>"));
		assertTrue(answer.contains("2 right, 2 wrong"));
		// The chunked body ends with the zero chunk and an Exit-Code trailer, here 2, matching the
		// 2 wrong rows.
		assertTrue(answer.endsWith("0\r\nExit-Code: 2\r\n\r\n"));
	}

	@Test
	public void anUnreadableDeviceAnswerIsShownAsAFailedRow() throws Exception {
		// An empty answer from the device, restored to ANSWER right after the run so later tests
		// see the canned plist again.
		deviceAnswer = "";
		String page = send(context, "GET /A.B?remoteTest HTTP/1.1\r\n\r\n");
		deviceAnswer = ANSWER;

		// With both hosts answering nothing, the run still ends with Exit-Code 2.
		assertTrue(page.contains("<td class='fail'><hr>No readable response from the device</td>"));
		assertTrue(page.endsWith("0\r\nExit-Code: 2\r\n\r\n"));
	}

	@Test
	public void xmlRunGivesTheCounts() throws Exception {
		// format=xml makes the reply text/xml, with the counts document in place of HTML.
		String answer = send(context, "GET /A.B?remoteTest&format=xml HTTP/1.1\r\n\r\n");

		assertTrue(answer.contains("Content-Type: text/xml"));
		assertTrue(answer.contains("<rootPath>A.B</rootPath><counts><right>2</right><wrong>2</wrong>"
				+ "<ignores>0</ignores><exceptions>0</exceptions></counts>"));
		assertTrue(answer.endsWith("Exit-Code: 2\r\n\r\n"));
	}

	@Test
	public void eachRunIsWrittenToThePageHistory() throws Exception {
		send(context, "GET /A.B?remoteTest HTTP/1.1\r\n\r\n");

		// The history lands under the wiki's files/testResults/A.B, named from a 14-digit
		// timestamp and the counts 2_2_0_0.
		String[] history = new File(wiki, "files/testResults/A.B").list();
		// A fresh temporary wiki per test is what makes exactly one history file expected.
		assertEquals(1, history.length);
		assertTrue(history[0].matches("\\d{14}_2_2_0_0\\.xml"));
	}

	@Test
	public void registeredListenersAreNotifiedBeforeTheDevicesAreContacted() throws Exception {
		// An array so that the anonymous listener can write back the count it saw.
		final int[] contactsAtNotify = { -1 };
		// Registered through a static method, not on one responder instance.
		RemoteTestResponder.registerListener(new TestEventListener() {
			@Override
			public void notifyPreTest(TestResponder testResponder, PageData data) throws Exception {
				assertTrue(data.getContent().contains("café"));
				contactsAtNotify[0] = contacts;
			}
		});
		int contactsBefore = contacts;
		send(context, "GET /A.B?remoteTest HTTP/1.1\r\n\r\n");

		// Equal counts show the listener ran before either host was contacted; the total then
		// grows by two, one per host.
		assertEquals(contactsBefore, contactsAtNotify[0]);
		assertEquals(contactsBefore + 2, contacts);
	}

	@Test
	public void debugInputsSetFastTestAndRemoteDebug() throws Exception {
		// Calls makeResponse directly with an in-memory request and discarded output, so no socket
		// or server thread is involved.
		RemoteTestResponder responder = new RemoteTestResponder();
		// debug and remote_debug are bare flags with empty values, which hasInput still sees.
		String request = "GET /A.B?remoteTest&debug&remote_debug HTTP/1.1\r\n\r\n";
		responder.makeResponse(context, new Request(new ByteArrayInputStream(request.getBytes("UTF-8"))),
				new ByteArrayOutputStream());

		assertTrue(responder.isFastTest() && responder.isRemoteDebug());
	}

	@Test
	public void addKeywordSavesThePageAndRunsItAgain() throws Exception {
		// URLEncoder output is ASCII, so the string's length equals its byte count and can serve
		// as Content-Length.
		String body = "pageContent=" + URLEncoder.encode("!|Touch|UIButton|ok|\n!|Shake|UIView|it's|", "UTF-8");
		String answer = send(context, "POST /A.B?responder=saveData HTTP/1.1\r\nContent-Length: " + body.length()
				+ "\r\n\r\n" + body);

		// SaveResponder answers 303 with a Location that reruns the page.
		assertTrue(answer.startsWith("HTTP/1.1 303 See Other\r\nLocation: /A.B?remoteTest\r\n"));
		// content.txt is replaced by the decoded body, with the apostrophe and the newline intact.
		assertEquals("!|Touch|UIButton|ok|\n!|Shake|UIView|it's|",
				new String(Files.readAllBytes(new File(wiki, "A/B/content.txt").toPath()), "UTF-8"));
	}

	@Test
	public void resultsPageScriptsAreServedFromTheWikiFiles() throws Exception {
		// Uses the relative wiki directory instead of the temporary one, so it needs a working
		// directory that holds wiki/files/javascript.
		FitNesseContext shipped = new FitNesseContext("wiki");

		assertTrue(send(shipped, "GET /files/javascript/tooltip.js HTTP/1.1\r\n\r\n").contains("function VisibleDivLayer()"));
		assertTrue(send(shipped, "GET /files/javascript/autoscroll.js HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 200 OK"));
		// A missing file under files/ gets a 404 rather than an error.
		assertTrue(send(shipped, "GET /files/javascript/none.js HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404"));
	}

	@Test
	public void wikiRowsBecomePlistDicts() throws Exception {
		// The plain text line yields no row; only lines starting with !| become dicts.
		String plist = new RemoteTestResponder().convertWikiToXmlAndDecorate(
				"text\n!|InputText|UITextField|name|a,b|\n!|Touch|UIButton|ok| |\n!|Touch|UIButton|ok|\n!|Shake|UIView|\n");

		// Keys come out in alphabetical order, a,b splits into two strings, a blank last cell adds
		// no args, and a row without a monkeyID cell omits that key.
		assertTrue(plist.endsWith("<plist version=\"1.0\"><array>"
				+ "<dict><key>args</key><array><string>a</string><string>b</string></array>"
				+ "<key>className</key><string>UITextField</string><key>command</key><string>InputText</string>"
				+ "<key>monkeyID</key><string>name</string></dict>"
				+ "<dict><key>className</key><string>UIButton</string><key>command</key><string>Touch</string>"
				+ "<key>monkeyID</key><string>ok</string></dict>"
				+ "<dict><key>className</key><string>UIButton</string><key>command</key><string>Touch</string>"
				+ "<key>monkeyID</key><string>ok</string></dict>"
				+ "<dict><key>className</key><string>UIView</string><key>command</key><string>Shake</string></dict>"
				+ "</array></plist>"));
	}
}
