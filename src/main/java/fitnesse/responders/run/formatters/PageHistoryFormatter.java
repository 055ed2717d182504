/*
 * An XmlFormatter under another name that adds no behavior of its own.
 */
package fitnesse.responders.run.formatters;

import fitnesse.FitNesseContext;
import fitnesse.wiki.WikiPage;

public class PageHistoryFormatter extends XmlFormatter {
	public PageHistoryFormatter(FitNesseContext context, WikiPage page, WriterFactory writerFactory) {
		super(context, page, writerFactory);
	}
}
