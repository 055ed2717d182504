/*
 * Fans each formatter event out to every registered formatter, in the order they were added, so
 * one run can write HTML and XML at once.
 */
package fitnesse.responders.run.formatters;

import fitnesse.responders.run.TestSummary;
import fitnesse.wiki.WikiPage;

import java.util.ArrayList;
import java.util.List;

public class CompositeFormatter {
	private List<BaseFormatter> formatters = new ArrayList<BaseFormatter>();

	public void add(BaseFormatter formatter) {
		formatters.add(formatter);
	}

	public void writeHead(String title) throws Exception {
		for (BaseFormatter formatter : formatters)
			formatter.writeHead(title);
	}

	public void testOutputChunk(String output) throws Exception {
		for (BaseFormatter formatter : formatters)
			formatter.testOutputChunk(output);
	}

	public void testComplete(WikiPage page, TestSummary summary) throws Exception {
		for (BaseFormatter formatter : formatters)
			formatter.testComplete(page, summary);
	}

	public void allTestingComplete() throws Exception {
		for (BaseFormatter formatter : formatters)
			formatter.allTestingComplete();
	}

	public void allTestingCompleteNoRemoveStopElement(TestSummary summary) throws Exception {
		for (BaseFormatter formatter : formatters)
			formatter.allTestingCompleteNoRemoveStopElement(summary);
	}

	/**
	 * Takes the largest count rather than the sum: formatters that saw the same summary report the
	 * same number, so two formatters each seeing 2 wrong and 0 exceptions give 2, not 4.
	 */
	public int getErrorCount() {
		int errorCount = 0;
		for (BaseFormatter formatter : formatters)
			errorCount = Math.max(errorCount, formatter.getErrorCount());
		return errorCount;
	}

	/**
	 * Sent as an ordinary output chunk, so every formatter records it like row output.
	 */
	public void addMessageForBlankHtml() throws Exception {
		testOutputChunk("<p>This page is empty: it has no rows to run.</p>");
	}
}
