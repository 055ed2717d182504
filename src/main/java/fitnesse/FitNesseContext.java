/*
 * Shared per-server state: the wiki's directory path, a root page on it with no parent, and one
 * HTML page factory.
 */
package fitnesse;

import fitnesse.html.HtmlPageFactory;
import fitnesse.wiki.WikiPage;

import java.io.File;

public class FitNesseContext {
	public WikiPage root;
	public String rootPagePath;
	public HtmlPageFactory htmlPageFactory = new HtmlPageFactory();

	public FitNesseContext(String rootPagePath) {
		this.rootPagePath = rootPagePath;
		this.root = new WikiPage(new File(rootPagePath), null);
	}
}
