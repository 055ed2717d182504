/*
 * Builds a run's history file path under the wiki root: files/testResults/<dotted page
 * path>/<timestamp>_<right>_<wrong>_<ignores>_<exceptions>.xml. The timestamp has 14 digits in the
 * default time zone, so page A.B with counts 2, 2, 0, 0 gives a name ending in _2_2_0_0.xml.
 */
package fitnesse.responders.testHistory;

import fitnesse.FitNesseContext;
import fitnesse.responders.run.TestSummary;
import fitnesse.wiki.PathParser;
import fitnesse.wiki.WikiPage;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PageHistory {
	public static String makePageHistoryFileName(FitNesseContext context, WikiPage page, TestSummary counts, long time) {
		return context.rootPagePath + "/files/testResults/" + PathParser.render(page.getPageCrawler().getFullPath(page))
				+ "/" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(time))
				+ "_" + counts.right + "_" + counts.wrong + "_" + counts.ignores + "_" + counts.exceptions + ".xml";
	}
}
