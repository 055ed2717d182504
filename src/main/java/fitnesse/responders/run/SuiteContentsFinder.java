/*
 * Gives a run's page list as a new one-element list holding the page passed at construction.
 */
package fitnesse.responders.run;

import fitnesse.wiki.WikiPage;

import java.util.ArrayList;
import java.util.List;

public class SuiteContentsFinder {
	private WikiPage page;

	public SuiteContentsFinder(WikiPage page, String filter, WikiPage root) {
		this.page = page;
	}

	public List<WikiPage> makePageListForSingleTest() {
		List<WikiPage> pages = new ArrayList<WikiPage>();
		pages.add(page);
		return pages;
	}
}
