/*
 * Base for result formatters. Every event hook is a no-op here except testComplete, which keeps
 * the summary that later calls read.
 */
package fitnesse.responders.run.formatters;

import fitnesse.FitNesseContext;
import fitnesse.responders.run.TestSummary;
import fitnesse.wiki.WikiPage;

public abstract class BaseFormatter {
	protected FitNesseContext context;
	protected WikiPage page;
	protected TestSummary summary;

	public BaseFormatter(FitNesseContext context, WikiPage page) {
		this.context = context;
		this.page = page;
	}

	public void writeHead(String title) throws Exception {
	}

	public void testOutputChunk(String output) throws Exception {
	}

	public void testComplete(WikiPage page, TestSummary summary) throws Exception {
		this.summary = summary;
	}

	public void allTestingComplete() throws Exception {
	}

	/**
	 * Records the summary before allTestingComplete, so subclasses that print the counts can see
	 * them.
	 */
	public void allTestingCompleteNoRemoveStopElement(TestSummary summary) throws Exception {
		testComplete(page, summary);
		allTestingComplete();
	}

	/**
	 * Errors are wrong plus exception rows; ignored rows never count. testComplete must have run
	 * first.
	 */
	public int getErrorCount() {
		return summary.wrong + summary.exceptions;
	}
}
