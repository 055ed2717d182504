/*
 * Base class for responders that run a page and stream the results back. makeResponse fills the
 * shared fields in a fixed order: it resolves the page from the request's dotted resource under
 * the context root, opens a chunked Response whose content type follows the format input, and only
 * then hands control to doSending. Subclasses define every other step, from formatters and
 * pre-test notification to execution, the fast-test and remote-debug flags, and closing the HTML
 * reply.
 */
package fitnesse.responders.run;

import fitnesse.FitNesseContext;
import fitnesse.authentication.SecureOperation;
import fitnesse.http.Request;
import fitnesse.http.Response;
import fitnesse.wiki.WikiPage;

import java.io.OutputStream;
import java.io.Writer;

public abstract class TestResponder {
	protected FitNesseContext context;
	protected Request request;
	protected Response response;
	protected WikiPage page;
	protected WikiPage root;

	public void makeResponse(FitNesseContext context, Request request, OutputStream output) throws Exception {
		this.context = context;
		this.request = request;
		root = context.root;
		// getChildPage only builds a path, so a resource that names no existing directory still
		// yields a page.
		page = root.getChildPage(request.getResource());
		// A format of xml gives text/xml; any other value, or none, gives text/html.
		response = new Response(request.getInput("format"), output);
		doSending();
	}

	protected abstract void doSending() throws Exception;

	protected abstract void createFormatterAndWriteHead() throws Exception;

	abstract String getTitle();

	protected abstract void addXmlFormatter() throws Exception;

	protected abstract Writer makeResponseWriter();

	abstract void addHtmlFormatter() throws Exception;

	protected abstract void addTestHistoryFormatter() throws Exception;

	protected abstract void sendPreTestNotification() throws Exception;

	protected abstract void performExecution() throws Exception;

	public abstract SecureOperation getSecureOperation();

	public abstract void setFastTest(boolean fastTest);

	public abstract boolean isFastTest();

	public abstract void addToResponse(byte[] output) throws Exception;

	public abstract void addToResponse(String output) throws Exception;

	abstract boolean isClosed();

	abstract void setClosed();

	abstract void closeHtmlResponse(int exitCode) throws Exception;

	abstract void closeHtmlResponse() throws Exception;

	abstract boolean isRemoteDebug();

	public abstract Response getResponse();
}
