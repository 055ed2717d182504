/*
 * Walks parent links up to the root, which has no parent and so adds no name; a page at A/B gives
 * the path [A, B].
 */
package fitnesse.wiki;

import java.util.LinkedList;

public class PageCrawler {
	public WikiPagePath getFullPath(WikiPage page) {
		LinkedList<String> names = new LinkedList<String>();
		for (WikiPage current = page; current.getParent() != null; current = current.getParent()) {
			names.addFirst(current.getName());
		}
		return new WikiPagePath(names);
	}
}
