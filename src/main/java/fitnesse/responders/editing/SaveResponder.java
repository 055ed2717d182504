/*
 * Overwrites the requested page's content.txt with the pageContent input, then redirects the
 * browser to rerun that page with remoteTest.
 */
package fitnesse.responders.editing;

import fitnesse.FitNesseContext;
import fitnesse.http.Request;
import fitnesse.http.Response;

import java.io.OutputStream;

public class SaveResponder {
	public void makeResponse(FitNesseContext context, Request request, OutputStream output) throws Exception {
		context.root.getChildPage(request.getResource()).getData().setContent(request.getInput("pageContent"));
		// The 303 makes the browser follow up with a GET.
		Response.writeSimpleResponse(output, "303 See Other",
				"Location: /" + request.getResource() + "?remoteTest", new byte[0]);
	}
}
