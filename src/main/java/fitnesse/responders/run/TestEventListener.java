/*
 * Callback given the responder and the page data before a page's rows are run.
 */
package fitnesse.responders.run;

import fitnesse.wiki.PageData;

public interface TestEventListener {
	void notifyPreTest(TestResponder testResponder, PageData data) throws Exception;
}
