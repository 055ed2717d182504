/*
 * Collects every output chunk and, when testing completes, writes one XML document holding the
 * page's dotted path, the four counts and the collected text. The destination comes from a
 * WriterFactory that also receives the counts and the finish time, so a factory can name the file
 * after them; the formatter closes the writer itself.
 */
package fitnesse.responders.run.formatters;

import fitnesse.FitNesseContext;
import fitnesse.responders.run.TestSummary;
import fitnesse.wiki.PathParser;
import fitnesse.wiki.WikiPage;

import java.io.Writer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class XmlFormatter extends BaseFormatter {
	public interface WriterFactory {
		Writer getWriter(FitNesseContext context, WikiPage page, TestSummary counts, long time) throws Exception;
	}

	private WriterFactory writerFactory;
	/**
	 * Holds all chunk text until allTestingComplete; nothing is written before then.
	 */
	private StringBuffer content = new StringBuffer();

	public XmlFormatter(FitNesseContext context, WikiPage page, WriterFactory writerFactory) {
		super(context, page);
		this.writerFactory = writerFactory;
	}

	@Override
	public void testOutputChunk(String output) throws Exception {
		content.append(output);
	}

	@Override
	public void allTestingComplete() throws Exception {
		Element counts = new Element("counts");
		counts.addContent(new Element("right").setText(String.valueOf(summary.right)));
		counts.addContent(new Element("wrong").setText(String.valueOf(summary.wrong)));
		counts.addContent(new Element("ignores").setText(String.valueOf(summary.ignores)));
		counts.addContent(new Element("exceptions").setText(String.valueOf(summary.exceptions)));

		Element testResults = new Element("testResults");
		// The dotted path from the root, for example A.B.
		testResults.addContent(new Element("rootPath").setText(PathParser.render(page.getPageCrawler().getFullPath(page))));
		testResults.addContent(counts);
		// setText stores the HTML as character data, so XMLOutputter escapes its markup instead of
		// nesting it as elements.
		testResults.addContent(new Element("content").setText(content.toString()));

		Writer writer = writerFactory.getWriter(context, page, summary, System.currentTimeMillis());
		writer.write(new XMLOutputter().outputString(new Document(testResults)));
		writer.close();
	}
}
