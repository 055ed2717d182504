// A stand-in for the mobile device's test agent, not the agent itself: it runs the rows that the
// remote test responder sends on a tiny screen model. InputText stores a row's args as the value of
// its monkeyID, Verify fails when its args differ from that value, every other command passes.
// Run: java stubs/DeviceStub.java [port] (default 15001). JDK only.

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceStub {
	// The plist names its DTD by URL and is not XML-escaped: read its few tags without a parser.
	private static final Pattern DICT = Pattern.compile("<dict>(.*?)</dict>", Pattern.DOTALL);
	private static final Pattern ENTRY = Pattern.compile("<key>(.*?)</key>(?:<string>(.*?)</string>|<array>(.*?)</array>)", Pattern.DOTALL);
	private static final Pattern STRING = Pattern.compile("<string>(.*?)</string>", Pattern.DOTALL);

	public static void main(String[] args) throws Exception {
		ServerSocket serverSocket = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 15001);
		System.out.println("Device stand-in listening on port " + serverSocket.getLocalPort());
		while (true) {
			Socket socket = serverSocket.accept();
			try {
				DataInputStream input = new DataInputStream(socket.getInputStream());
				String path = new String(input.readNBytes(input.readInt()), "UTF-8");
				String plist = new String(input.readNBytes(input.readInt()), "UTF-8");
				System.out.println("Running " + path);
				socket.getOutputStream().write(run(plist).getBytes("UTF-8"));
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket.close();
		}
	}

	private static String run(String plist) {
		Map<String, String> screen = new HashMap<String, String>();
		StringBuilder answer = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><array>");
		Matcher dict = DICT.matcher(plist);
		while (dict.find()) {
			Map<String, String> row = new HashMap<String, String>();
			List<String> rowArgs = new ArrayList<String>();
			Matcher entry = ENTRY.matcher(dict.group(1));
			while (entry.find()) {
				if (entry.group(3) == null) {
					row.put(entry.group(1), entry.group(2));
					continue;
				}
				Matcher string = STRING.matcher(entry.group(3));
				while (string.find())
					rowArgs.add(string.group(1));
			}

			String value = String.join(",", rowArgs);
			String shown = screen.getOrDefault(row.get("monkeyID"), "");
			if ("InputText".equals(row.get("command")))
				screen.put(row.get("monkeyID"), value);

			answer.append("<dict>");
			for (String key : new String[] { "command", "className", "monkeyID" }) {
				if (row.containsKey(key))
					answer.append("<key>" + key + "</key><string>" + escape(row.get(key)) + "</string>");
			}
			if (!rowArgs.isEmpty()) {
				answer.append("<key>args</key><array>");
				for (String arg : rowArgs)
					answer.append("<string>" + escape(arg) + "</string>");
				answer.append("</array>");
			}
			if ("Verify".equals(row.get("command")) && !value.equals(shown))
				answer.append("<key>lastResult</key><string>" + escape("Expected '" + value + "' but was '" + shown + "'") + "</string>");
			answer.append("</dict>");
		}
		return answer.append("</array></plist>").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
