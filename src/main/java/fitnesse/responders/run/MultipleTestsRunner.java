/*
 * Keeps the shape of a runner API but stores none of its arguments; the setters do nothing and
 * executeTestPages always throws UnsupportedOperationException.
 */
package fitnesse.responders.run;

import fitnesse.FitNesseContext;
import fitnesse.responders.run.formatters.CompositeFormatter;
import fitnesse.wiki.WikiPage;

import java.util.List;

public class MultipleTestsRunner {
	public MultipleTestsRunner(List<WikiPage> pages, FitNesseContext context, WikiPage page, CompositeFormatter formatters) {
	}

	public void setFastTest(boolean fastTest) {
	}

	public void setDebug(boolean debug) {
	}

	public void executeTestPages() {
		throw new UnsupportedOperationException(
				"Running pages in a local test system is not part of this project: the devices run the rows");
	}
}
