/*
 * Maps a wiki page to a directory and a parent link. getChildPage splits a dotted name and builds
 * one new page per part, so A.B under the root becomes root/A/B with parent A. No step checks that
 * the directories exist.
 */
package fitnesse.wiki;

import java.io.File;

public class WikiPage {
	private File directory;
	private WikiPage parent;

	public WikiPage(File directory, WikiPage parent) {
		this.directory = directory;
		this.parent = parent;
	}

	public String getName() {
		return directory.getName();
	}

	public WikiPage getParent() {
		return parent;
	}

	public PageData getData() {
		return new PageData(directory);
	}

	public PageCrawler getPageCrawler() {
		return new PageCrawler();
	}

	public WikiPage getChildPage(String dottedName) {
		WikiPage page = this;
		for (String name : dottedName.split("\\.")) {
			page = new WikiPage(new File(page.directory, name), page);
		}
		return page;
	}
}
