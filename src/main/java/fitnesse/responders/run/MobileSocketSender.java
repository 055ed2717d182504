/*
 * Sends a list of values to a device over one TCP connection on its own thread and keeps whatever
 * the device writes back before closing. Integers go out as 4-byte big-endian ints; strings go
 * through writeBytes, which keeps only the low byte of each char.
 */
package fitnesse.responders.run;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.List;

public class MobileSocketSender extends Thread {
	private String host;
	private int port;
	private List<Object> sendListData;
	private String socketResponse = null;

	public MobileSocketSender(String host, int port, List<Object> sendListData) {
		this.host = host;
		this.port = port;
		this.sendListData = sendListData;
	}

	@Override
	public void run() {
		try (Socket socket = new Socket(host, port)) {
			DataOutputStream output = new DataOutputStream(socket.getOutputStream());
			for (Object data : sendListData) {
				if (data instanceof Integer)
					output.writeInt((Integer) data);
				else
					output.writeBytes((String) data);
			}
			output.flush();
			// readAllBytes blocks until the device closes its side; getSocketResponse stays null
			// until then, and after any IOException, so join the thread before reading it.
			socketResponse = new String(socket.getInputStream().readAllBytes(), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getSocketResponse() {
		return socketResponse;
	}
}
