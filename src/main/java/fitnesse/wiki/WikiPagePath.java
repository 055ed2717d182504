/*
 * Wraps a root-first list of page names, keeping the given list itself.
 */
package fitnesse.wiki;

import java.util.List;

public class WikiPagePath {
	private List<String> names;

	public WikiPagePath(List<String> names) {
		this.names = names;
	}

	public List<String> getNames() {
		return names;
	}
}
