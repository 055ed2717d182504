/*
 * Runs a minimal HTTP server over a wiki directory. main opens a listening socket and gives each
 * accepted connection its own thread, which parses one request, routes it and closes the socket.
 * Paths under files/ are served straight from disk, a remoteTest input goes to
 * RemoteTestResponder, responder=saveData goes to SaveResponder, and anything else gets a 404. All
 * handler threads share the one FitNesseContext built at startup.
 */
package fitnesse;

import fitnesse.http.Request;
import fitnesse.http.Response;
import fitnesse.responders.editing.SaveResponder;
import fitnesse.responders.run.RemoteTestResponder;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.file.Files;

public class WikiServer implements Runnable {
	private FitNesseContext context;
	private Socket socket;

	public WikiServer(FitNesseContext context, Socket socket) {
		this.context = context;
		this.socket = socket;
	}

	public static void main(String[] args) throws Exception {
		// args[0] is the port and args[1] the wiki directory; both are required.
		FitNesseContext context = new FitNesseContext(args[1]);
		ServerSocket serverSocket = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("Serving the wiki " + args[1] + " on port " + args[0]);
		while (true) {
			new Thread(new WikiServer(context, serverSocket.accept())).start();
		}
	}

	@Override
	public void run() {
		try {
			Request request = new Request(socket.getInputStream());
			OutputStream output = socket.getOutputStream();
			// The order of checks matters: a files/ path is served as a file even when it also
			// carries remoteTest or responder inputs.
			if (request.getResource().startsWith("files/"))
				sendFile(new File(context.rootPagePath, request.getResource()), output);
			else if (request.hasInput("remoteTest"))
				new RemoteTestResponder().makeResponse(context, request, output);
			else if ("saveData".equals(request.getInput("responder")))
				new SaveResponder().makeResponse(context, request, output);
			else
				sendNotFound(output);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing in finally ends the connection even after a failure, so a client that reads
			// to end of stream is never left waiting.
			try {
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void sendFile(File file, OutputStream output) throws Exception {
		if (!file.isFile()) {
			sendNotFound(output);
			return;
		}
		// guessContentTypeFromName gives null for an unknown extension, so such files go out as
		// text/plain.
		String contentType = URLConnection.guessContentTypeFromName(file.getName());
		Response.writeSimpleResponse(output, "200 OK", "Content-Type: " + (contentType == null ? "text/plain" : contentType),
				Files.readAllBytes(file.toPath()));
	}

	private void sendNotFound(OutputStream output) throws Exception {
		Response.writeSimpleResponse(output, "404 Not Found", "Content-Type: text/plain", "Not Found".getBytes("UTF-8"));
	}
}
