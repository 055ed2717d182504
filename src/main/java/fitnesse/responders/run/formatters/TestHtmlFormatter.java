/*
 * Turns formatter events into HTML for a subclass to write: the page head, each output chunk
 * unchanged, then a summary div and the page tail.
 */
package fitnesse.responders.run.formatters;

import fitnesse.FitNesseContext;
import fitnesse.html.HtmlPageFactory;
import fitnesse.wiki.WikiPage;

public abstract class TestHtmlFormatter extends BaseFormatter {
	private HtmlPageFactory pageFactory;

	public TestHtmlFormatter(FitNesseContext context, WikiPage page, HtmlPageFactory pageFactory) {
		super(context, page);
		this.pageFactory = pageFactory;
	}

	protected abstract void writeData(String output) throws Exception;

	@Override
	public void writeHead(String title) throws Exception {
		writeData(pageFactory.makeHead(title));
	}

	@Override
	public void testOutputChunk(String output) throws Exception {
		writeData(output);
	}

	@Override
	public void allTestingComplete() throws Exception {
		// With 2 wrong and 0 exceptions, getErrorCount is 2, so the div gets class fail and reads
		// 2 right, 2 wrong, 0 ignored, 0 exceptions.
		writeData("<div id=\"test-summary\" class=\"" + (getErrorCount() == 0 ? "pass" : "fail") + "\">"
				+ summary.right + " right, " + summary.wrong + " wrong, " + summary.ignores + " ignored, "
				+ summary.exceptions + " exceptions</div>\n");
		writeData(pageFactory.makeTail());
	}
}
